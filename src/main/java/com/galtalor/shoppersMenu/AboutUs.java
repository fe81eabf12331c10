/*
 * Shows the about screen: on creation the activity inflates its layout and does nothing else.
 */
package com.galtalor.shoppersMenu;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalor.R;

public class AboutUs extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_us);




    }


}
