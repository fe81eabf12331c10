/*
 * Stand-in for a library not served by the registry: ElasticViews
 * (com.skydoves.elasticviews). Only what this app uses is here: a plain button, without the
 * elastic click animation.
 */
package com.skydoves.elasticviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ElasticButton extends Button {

    public ElasticButton(Context context) {
        super(context);
    }

    public ElasticButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
