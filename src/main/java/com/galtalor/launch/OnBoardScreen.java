/*
 * Shows the onboarding ViewPager with a row of three dot indicators. Each page change rebuilds the
 * dots with the current page's dot highlighted and records the page in currentScreen. Skip opens
 * Login. Both the page listener and the nested OnBoardingAdapter call addDotsIndicator, which
 * draws into whatever view dotsLayout currently points at. So loadDotLay and
 * OnBoardingAdapter.instantiateItem, which reassign dotsLayout, change where later dots appear.
 */
package com.galtalor.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galtalor.R;

public class OnBoardScreen extends AppCompatActivity {
    Context context = this;
    ViewPager slideViewPager;
    LinearLayout dotsLayout;
    OnBoardAdapter onBoardAdapter;
    TextView[] dots;
    int currentScreen;

    Button btnNext, btnPrev, btnSkip;

    /**
     * Only page selection is handled: it redraws the dots for the new page and stores the index.
     */
    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            addDotsIndicator(position);
            currentScreen = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_board_screen);

        dotsLayout = findViewById(R.id.dotsLayout);

        //adapter for the slides
        onBoardAdapter = new OnBoardAdapter(this);

        slideViewPager = findViewById(R.id.slideViewPager);
        btnSkip = findViewById(R.id.btnSkip);

        // Draws the dots for the first page, because the listener is added after setAdapter and
        // only reports later selections.
        addDotsIndicator(0);

        slideViewPager.setAdapter(onBoardAdapter);
        slideViewPager.addOnPageChangeListener(viewListener);

        btnSkip.setOnClickListener(v -> {
            startActivity(new Intent(OnBoardScreen.this, Login.class));
        });
    }

    public View loadDotLay(LayoutInflater inflater, ViewGroup container){

        // Points dotsLayout at the dots row of a newly inflated slide and draws first-page dots
        // there, so later addDotsIndicator calls draw into that view.
        View v = inflater.inflate(R.layout.slide_layout, container, false);
        dotsLayout = v.findViewById(R.id.dotsLayout);

        addDotsIndicator(0);

        return v;
    }


    /**
     * Always builds three dots to match the three slides, so position must be 0 to 2 or the array
     * index throws. For position 1 the first and third dots are light gray and the second is
     * white.
     */
    public void addDotsIndicator(int position) {
        //create dot indicator
        dots = new TextView[3];
        // Removing the old dots first keeps repeated calls from adding more dots to the row.
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226"));
            dots[i].setTextSize(50);
            dots[i].setTextColor(getResources().getColor(R.color.light_gray));

            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            dots[position].setTextColor(getResources().getColor(R.color.white));
        }

    }


    /**
     * An inner class, so it can reach the activity's dotsLayout and addDotsIndicator. It shows the
     * same three images as OnBoardAdapter, with a different first description and the heading left
     * visible.
     */
    public class OnBoardingAdapter extends PagerAdapter {
        Context context;
        LayoutInflater layoutInflater;

        public int[] slide_images = {
                // first image
                R.drawable.onboarding_i,
                //second Image
                R.drawable.shopperslogo,
                //Third Image
                R.drawable.splash
        };
        public String[] slide_headings = {
                //first slide heading
                "EXAMPLE COOPERATIVE",
                //second slide heading
                "EXAMPLE COOPERATIVE",
                //Third slide heading
                "EXAMPLE COOPERATIVE",
        };
        public String[] slide_desc = {
                //first slide desc
                "First time onboarding instructions",
                //second slide desc
                "Prosperity everyday",
                //Third slide desc
                "Prosperity everyday",
        };

        public OnBoardingAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return slide_headings.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == (LinearLayout) object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

            View view = layoutInflater.inflate(R.layout.slide_layout, container, false);

            ImageView slideImageView = view.findViewById(R.id.slideImageView);
            TextView tvSlideHeading = view.findViewById(R.id.tvSlideHeading);
            TextView tvSlideDesc = view.findViewById(R.id.tvSlideDesc);

            // Each new page repoints the activity's dotsLayout to that page's own row. The call
            // below then draws first-page dots into it, whatever this page's position is.
            dotsLayout = view.findViewById(R.id.dotsLayout);

            slideImageView.setImageResource(slide_images[position]);
            tvSlideHeading.setText(slide_headings[position]);
            tvSlideDesc.setText(slide_desc[position]);

            container.addView(view);

            addDotsIndicator(0);

            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            // Same cast rule as isViewFromObject: the page root must be a LinearLayout.
            container.removeView((LinearLayout) object);
        }

    }
}
