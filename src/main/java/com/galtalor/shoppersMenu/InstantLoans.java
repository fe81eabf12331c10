/*
 * Loan services screen built around a navigation drawer. onCreate wires the drawer, the toolbar
 * toggle and the navigation view. When a customer number is stored in prefs, onCreate also calls
 * getLoanAccs, which sends a colon-delimited LOANDETAIL request. onResponse parses the reply: on
 * OK it saves the loan account list to prefs, and otherwise it opens SuccessDialog with the
 * message. Menu items are handed to AllMethods, and the four loan tiles open LoanOptions with an
 * option extra naming the action.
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
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.RequestHandler;
import com.galtalor.recursiveClasses.SuccessDialog;
import com.google.android.material.navigation.NavigationView;

public class InstantLoans extends BaseAct implements NavigationView.OnNavigationItemSelectedListener, RequestHandler.ResponseListener {
    private DrawerLayout drawer;
    AllMethods allMethods;
    Prefs prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instant_loans);
        allMethods = new AllMethods(this);
        prefs = new Prefs(this);
        drawer = findViewById(R.id.drawer);
        NavigationView navigationView = findViewById(R.id.nav_View);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toggle ties the toolbar's navigation icon to the drawer; both overrides only call
        // the superclass, so they add nothing to ActionBarDrawerToggle's behaviour.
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
        // Clicking the navigation icon closes the drawer while any part of it is visible and opens
        // it otherwise.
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
        // The loan-account request runs only when a customer number is stored; otherwise the
        // screen opens without it.
        if(prefs.getCustNo() !=null){
            getLoanAccs();
        }

    }

    /**
     * Passes the tapped item's id to AllMethods and closes the drawer; returning true marks the
     * item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        allMethods.Menu_Item_Clicked(this,item.getItemId());
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back closes an open drawer first and finishes the activity only when the drawer is already
     * closed.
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
     * Builds alternating key and value fields joined by ':', with the first alias as BANKACCOUNTID
     * and prefs.randomUuid() as UNIQUEID, then passes the request with the tag LOAN-ACCS. Any
     * exception here, such as get(0) on an empty alias list, is caught and ends the method
     * silently.
     */
    public void getLoanAccs() {
        try {
            String primaryAccount = rh.ps.getAliases().get(0);
            rh.request = "FORMID:B-:MERCHANTID:LOANDETAIL:BANKACCOUNTID:" + primaryAccount + ":INFOFIELD1:"
                    + prefs.getUserIDNumber() + ":INFOFIELD2:"
                    + prefs.getUserPhone() + ":INFOFIELD3:"
                    + prefs.getCustNo() + ":INFOFIELD4:"
                    + prefs.getUserEmail() + ":DEVICEID:"
                    + prefs.getIMEI() + ":UNIQUEID:"
                    + prefs.randomUuid() + ":";

            rh.get(this, rh.request, getString(R.string.proc), "LOAN-ACCS");

        } catch (Exception e) {
        }

    }


    @Override
    public void onResponse(String response, String tag) {
        try {
            // Turning '|' into ':' lets one split handle both separators. For "A|091|B|Denied",
            // parts[1] is "091" and parts[3] is "Denied".
            String[] parts = response.replace("|", ":").split(":");

            switch (parts[1]) {
                case "OK":
                    // On OK the account list is the text after the first '~'. For
                    // "X:OK:~ACC1,ACC2~", accounts[1] is "ACC1,ACC2", and that same string goes to
                    // both prefs setters.
                    String[] accounts = response.split("~");
                    String gotLoanAccs = accounts[1];
                    prefs.setLoanAccs(gotLoanAccs);
                    prefs.setLoanAccsOnly(gotLoanAccs);

                    break;
                // "091" and every other non-OK code do the same thing: set the saveMissTrx flag
                // and show parts[3] in SuccessDialog.
                case "091":
                    String errorMessage = parts[3];
                    rh.ps.saveMissTrx(true);
                    startActivity(new Intent(this, SuccessDialog.class)
                            .putExtra("message", errorMessage));
                    break;



                default:
                    String message = parts[3];
                    rh.ps.saveMissTrx(true);
                    startActivity(new Intent(this, SuccessDialog.class)
                            .putExtra("message", message));

            }


        } catch (Exception e) {
            rh.gm.LogThis("Format Error ► " + e.getMessage());
            rh.gm.myDialog(this, getString(R.string.alert), getString(R.string.tryLater));
        }
    }

    /**
     * Maps each loan tile to an option code for LoanOptions; a view with any other id opens
     * nothing.
     */
    public void loanOption(View view) {
        switch (view.getId()){
            case R.id.lay_loan_apply:
                startActivity(new Intent(this, LoanOptions.class).putExtra("option", "LOAN-APPLY"));
                break;
            case R.id.lay_loan_lmt:
                startActivity(new Intent(this, LoanOptions.class).putExtra("option", "LOAN-LIMIT"));
                break;
            case R.id.lay_loan_info:
                startActivity(new Intent(this, LoanOptions.class).putExtra("option", "LOAN-INFO"));
                break;
            case R.id.lay_loan_pay:
                startActivity(new Intent(this, LoanOptions.class).putExtra("option", "LOAN-PAY"));
                break;
        }
    }
}
