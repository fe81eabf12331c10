/*
 * Runs the shoppers main menu. onCreate sets up the toolbar, drawer and header from Prefs, and
 * onResume restarts the tile animation and reloads the profile picture. Tile taps open other
 * screens by view id. getLoanLmt and getCustNumber send colon-delimited requests through rh with
 * the job tags "LOAN-LMT" and "CUST-NO", and onResponse uses the tag to decide whether the reply
 * goes into prefs as a customer number or a loan limit.
 */
package com.galtalor.shoppersMenu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.galtalor.R;
import com.galtalor.launch.AppSettings;
import com.galtalor.launch.Login;
import com.galtalor.recursiveClasses.BaseAct;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.RequestHandler;
import com.google.android.material.navigation.NavigationView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ShoppersMainMenu extends BaseAct implements NavigationView.OnNavigationItemSelectedListener, RequestHandler.ResponseListener {
    private DrawerLayout drawer;
    private LinearLayout layHome, layPayments, layInstantLoans,
            laySPayments, layOrders, layStatements, laySpare, laySettings, layMobileMoney;
    private CircleImageView userPic;
    ImageView menuImage;
    /**
     * Supplies the header's name, phone and customer number and most loan-limit request fields;
     * onResponse writes the customer number and loan limit back into it.
     */
    Prefs prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoppers_main_menu);
        // Created before the header is filled, because the header reads its user details from
        // prefs.
        prefs = new Prefs(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before the drawer toggle attaches to it.
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer);
        layHome = findViewById(R.id.lay_home);
        layPayments = findViewById(R.id.lay_payments);
        layInstantLoans = findViewById(R.id.lay_instant_loans);
        laySPayments = findViewById(R.id.lay_spayments);
        layOrders = findViewById(R.id.lay_orders);
        layStatements = findViewById(R.id.lay_statements);
        laySettings = findViewById(R.id.lay_settings);
        layMobileMoney = findViewById(R.id.lay_mobile_money);
        NavigationView navigationView = findViewById(R.id.shoppers_nav_View);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };
        toggle.syncState();
        drawer.addDrawerListener(toggle);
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

        // The name goes on one line, and phone and customer number share a second line separated
        // by a newline.
        View headerView = navigationView.getHeaderView(0);
        TextView userName = headerView.findViewById(R.id.userName);
        TextView userNumber = headerView.findViewById(R.id.userNumber);
        userPic = headerView.findViewById(R.id.userPic);
        userName.setText(prefs.getUserName());
        userNumber.setText(prefs.getUserPhone() + "\n" + prefs.getCustNo());

        userPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    protected void onResume() {
        // The list is rebuilt on every resume, so the eight tiles are passed to the animation each
        // time the screen returns.
        List<LinearLayout> items = new ArrayList<>();
        items.add(layHome);
        items.add(layPayments);
        items.add(layInstantLoans);
        items.add(laySPayments);
        items.add(layOrders);
        items.add(layStatements);
        items.add(laySettings);
        items.add(layMobileMoney);

        am.Set_Items_2_Animate(items);
        try {
            // An empty stored picture falls back to the bundled image. A null value or bad Base64
            // throws instead, and the catch only logs it.
            if (!am.getUserPic().equals("")) {
                Glide.with(this).load(Base64.decode(am.getUserPic(), Base64.DEFAULT)).into(userPic);

            } else {
                userPic.setImageResource(R.drawable.profilepic);
            }
        } catch (Exception ex) {
            am.LogThis("pic ►" + ex.getMessage());
        }
        // super.onResume runs last, after the tiles and picture are set.
        super.onResume();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The item id is passed to am to act on; the drawer is then closed and the item shown as
        // selected.
        am.Drawer_Item_Clicked(this, id);

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and otherwise calls escape instead of the default back
        // behaviour.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            escape();
        }
    }

    /**
     * Maps each tile id to an activity; the Home tile opens Login, and the instant-loans tile only
     * shows a toast.
     */
    public void selMenuItem(View view) {
        switch (view.getId()) {
            case R.id.lay_home:
                startActivity(new Intent(this, Login.class));
                break;
            case R.id.lay_payments:
                startActivity(new Intent(this, Payments.class));
                break;
            case R.id.lay_instant_loans:
                Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show();
                break;
            case R.id.lay_spayments:
                startActivity(new Intent(this, StopPayment.class));
                break;
            case R.id.lay_orders:
                startActivity(new Intent(this, StandingOrder.class));
                break;
            case R.id.lay_statements:
                startActivity(new Intent(this, Statement.class));
                break;
            case R.id.lay_settings:
                startActivity(new Intent(this, AppSettings.class));
                break;
            case R.id.lay_mobile_money:
                startActivity(new Intent(this, ShoppersMobileMoney.class));
                break;
        }
    }

    public void openDrawer(View view) {
        drawer.openDrawer(GravityCompat.START);

    }

    public void logout(View view) {
        am.out();
    }

    public void getLoanLmt() {
        // Uses the first alias. An empty list throws here, and getLoanLmt does not catch it.
        String accountId = rh.ps.getAliases().get(0);
        rh.request = "FORMID:B-:MERCHANTID:LOANLIMIT:BANKACCOUNTID:" + accountId + ":"
                + "INFOFIELD1:" + prefs.getUserIDNumber() + ":"
                + "INFOFIELD2:" + prefs.getUserPhone() + ":"
                + "INFOFIELD3:" + prefs.getCustNo() + ":"
                + "INFOFIELD4:" + prefs.getUserEmail() + ":"
                + "DEVICEID:" + prefs.getIMEI() + ":"
                + "UNIQUEID:" + prefs.randomUuid() + ":";
        // The "LOAN-LMT" tag sends the reply to the loan-limit branch of onResponse.
        rh.get(this, rh.request, getString(R.string.processing_), "LOAN-LMT");

    }

    public void getCustNumber() {
        try {
            // Here an empty alias list or any other failure is caught silently, so no request is
            // sent.
            String accountId = rh.ps.getAliases().get(0);
            rh.request = "FORMID:B-:MERCHANTID:VALIDATEACCOUNT:BANKACCOUNTID:" + accountId + ":"
                    + "INFOFIELD1:" + rh.ps.getUserIDNumber() + ":"
                    + "INFOFIELD2:" + rh.ps.getUserPhone() + ":"
                    + "INFOFIELD4:" + rh.ps.getUserEmail() + ":"
                    + "DEVICEID:" + rh.ps.getIMEI() + ":"
                    + "UNIQUEID:" + rh.ps.randomUuid() + ":";
            rh.get(this, rh.request, getString(R.string.proc), "CUST-NO");
        } catch (Exception ignored) {
        }
    }

    /**
     * A "CUST-NO" reply stores the customer number; every other reply is a loan-limit reply.
     */
    @Override
    public void onResponse(String response, String job) {
        try {
            // Pipes become colons before splitting, so "A|OK|x" gives ["A","OK","x"] and the
            // status is "OK".
            String data[] = response.replace("|", ":").split(":");
            String statusCode = data[1];
            if (job.equals("CUST-NO")) {
                // RequestHandler leaves the progress dialog to this reply, and field 6 is the
                // customer number, as in Login
                rh.progressDialog("0");
                if (statusCode.equals("OK")) prefs.setCustNo(data[6]);
                return;
            }
            // Only "OK" stores field 10 as the limit; any other status resets the limit to "0.00".
            switch (statusCode) {
                case "OK":
                    prefs.setAccLoanLmt(data[10]);
                    break;
                default:
                    prefs.setAccLoanLmt("0.00");
                    // Reading field 3 throws when the reply has fewer than four fields, which
                    // reaches the catch after "0.00" was already stored.
                    String desc = data[3];
                    break;
            }
        } catch (Exception e) {
            // Short or malformed replies end here: the error is logged and the try-later alert is
            // shown.
            rh.gm.LogThis("Format Error ► " + e.getMessage());
            rh.gm.myDialog(this, getString(R.string.alert), getString(R.string.tryLater));
        }
    }
}
