/*
 * Declares a single callback, communicate, that hands a Bundle to its implementer.
 */
package com.galtalor.recursiveClasses;

import android.os.Bundle;

public interface fragmentToActivity {
    void communicate(Bundle data);
}
