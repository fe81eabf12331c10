package com.galtalor.recursiveClasses;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalor.R;

/**
 * Base of the signed-in screens. onCreate builds the helpers the screens use (am, rh, ps) and
 * registers the idle-logout listener of ps with ForegroundCheck; onDestroy removes it again.
 */
public class BaseAct extends AppCompatActivity {

    public AllMethods am;
    public RequestHandler rh;
    public Prefs ps;
    // Number to dial, set by the screen before it calls callNumber
    public String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        am = new AllMethods(this);
        rh = new RequestHandler(this);
        // The same Prefs as rh, so rh.progressDialog clears this screen's pending idle logout
        ps = rh.ps;
        // Log out when the app stays in the background longer than the idle time
        ForegroundCheck.get(this).addListener(ps.fore_Back_Listener);
    }

    @Override
    protected void onDestroy() {
        if (ps != null) {
            ForegroundCheck.get(this).removeListener(ps.fore_Back_Listener);
            ps.idleHandler.removeCallbacks(ps.idleRunnable);
        }
        super.onDestroy();
    }

    // Leaves the signed-in area, as the logout buttons do
    public void escape() {
        am.out();
    }

    // Opens the dialler on number
    public void callNumber() {
        if (number == null || number.trim().length() == 0) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim())));
        } catch (ActivityNotFoundException e) {
            am.myDialog(this, getString(R.string.alert), getString(R.string.linkfailed));
        }
    }
}
