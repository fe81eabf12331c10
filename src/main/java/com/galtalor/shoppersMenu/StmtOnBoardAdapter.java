/*
 * Supplies the three slider pages for Statement's ViewPager, each inflated from the same layout
 * and filled from parallel arrays of image, heading and description.
 */
package com.galtalor.shoppersMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.galtalor.R;

public class StmtOnBoardAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater layoutInflater;

    StmtOnBoardAdapter(Context context) {
        this.context = context;

    }


    /**
     * The three arrays are read at the same index, so each needs at least getCount entries.
     */
    private int[] slide_images = {
            R.drawable.dashboardnotices,
            R.drawable.shopperslogo,
            R.drawable.splash
    };

    private String[] slide_headings = {
            "Example Credit Union",
            "Example Credit Union",
            "Example Credit Union"
    };

    private String[] slide_desc = {
            "Notice Board",
            "Prosperity everyday",
            "Prosperity everyday"
    };


    @Override
    public int getCount() {
        // The page count follows the heading array, and it matches the three dots that Statement
        // draws.
        return slide_headings.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Pages are matched by identity, and the cast means every page object must be the
        // LinearLayout root returned by instantiateItem.
        return view == (LinearLayout) o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Inflated without attaching and then added by hand below, since instantiateItem is where
        // the page must be put into the container before it is returned.
        View view = layoutInflater.inflate(R.layout.stmt_slide_layout, container, false);

        ImageView slideImageView = view.findViewById(R.id.slideImageView);
        TextView slideHeading = view.findViewById(R.id.tvSlideHeading);
        TextView slideDesc = view.findViewById(R.id.tvSlideDesc);
        LinearLayout layoutDots = view.findViewById(R.id.dotsLayout);


        slideImageView.setImageResource(slide_images[position]);
        slideHeading.setText(slide_headings[position]);
        slideDesc.setText(slide_desc[position]);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the page added in instantiateItem; the cast again expects a LinearLayout root.
        container.removeView((LinearLayout)object);
    }
}
