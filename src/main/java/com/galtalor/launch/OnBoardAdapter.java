/*
 * Supplies three onboarding pages to a ViewPager. Each page is inflated from slide_layout and
 * filled with the image and description at its position in parallel arrays.
 */
package com.galtalor.launch;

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

public class OnBoardAdapter extends PagerAdapter {
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * The three arrays must stay the same length: getCount reads slide_headings, but
     * instantiateItem indexes all three arrays by position.
     */
    private int[] slide_images = {
        // first image
            R.drawable.onboarding_i,
        //second Image
            R.drawable.shopperslogo,
        //Third Image
            R.drawable.splash
    };
    private String[] slide_headings = {
        //first slide heading
            "EXAMPLE COOPERATIVE",
        //second slide heading
            "EXAMPLE COOPERATIVE",
        //Third slide heading
            "EXAMPLE COOPERATIVE",
    };
    private String[] slide_desc = {
            //first slide desc
            "Welcome to Example Cooperative",
            //second slide desc
            "Prosperity everyday",
            //Third slide desc
            "Prosperity everyday",
    };

    OnBoardAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        return slide_headings.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key returned by instantiateItem is the page view itself, so a page matches only
        // itself.
        return view == (LinearLayout) object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(R.layout.slide_layout, container, false);

        ImageView slideImageView = view.findViewById(R.id.slideImageView);
        TextView tvSlideHeading = view.findViewById(R.id.tvSlideHeading);
        TextView tvSlideDesc = view.findViewById(R.id.tvSlideDesc);
        LinearLayout dotsLayout = view.findViewById(R.id.dotsLayout);

        slideImageView.setImageResource(slide_images[position]);
        tvSlideHeading.setText(slide_headings[position]);
        // The heading is set but hidden, so each page shows only its image and description.
        tvSlideHeading.setVisibility(View.GONE);
        tvSlideDesc.setText(slide_desc[position]);

        // The page must be added to the container here, and the returned view becomes the key
        // passed later to isViewFromObject and destroyItem.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        // The cast needs slide_layout's root to be a LinearLayout; any other root type throws
        // ClassCastException here and in isViewFromObject.
        container.removeView((LinearLayout)object);
    }
}
