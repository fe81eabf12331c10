/*
 * Payments menu screen with the same drawer setup as the loans screen. onCreate binds the drawer,
 * the toolbar toggle and the navigation view, and menu selections go to
 * AllMethods.Menu_Item_Clicked. Back closes the drawer before finishing, and paymentsOption sends
 * the funds-transfer and utilities tiles to their activities.
 */
package com.galtalor.shoppersMenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galtalor.R;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.BaseAct;
import com.google.android.material.navigation.NavigationView;

public class Payments extends BaseAct implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawer;
    AllMethods allMethods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);
        allMethods = new AllMethods(this);
        drawer = findViewById(R.id.drawer);
        NavigationView navigationView = findViewById(R.id.nav_View);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Links the toolbar's navigation icon to the drawer; the overridden open and close
        // callbacks only defer to the superclass.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);
            }
            @Override
            public void onDrawerOpened(View v) {
                super.onDrawerOpened(v);
            }
        };
        toggle.syncState();
        drawer.addDrawerListener(toggle);
        // A click on the navigation icon closes the drawer while any part of it is visible and
        // opens it otherwise.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (drawer.isDrawerVisible(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * The item id is passed unchanged to AllMethods for navigation; the drawer then closes, and
     * returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        allMethods.Menu_Item_Clicked(this,id);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * An open drawer takes the first back press; only when it is closed does back finish the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    public void openMenuDrawer(View view) {
        drawer.openDrawer(GravityCompat.START);
    }

    public void logout(View view) {
        allMethods.out();

    }

    /**
     * Only the funds-transfer and utilities ids start an activity; a click from any other view
     * does nothing.
     */
    public void paymentsOption(View view) {
        switch (view.getId()){
            case R.id.lay_funds_transfer:
                startActivity(new Intent(this, ShoppersFundsTransfer.class));
                break;
            case R.id.lay_utilities:
                startActivity(new Intent(this, ShoppersUtilities.class));
                break;

        }
    }
}
