package com.galtalor.launch;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalor.R;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.Prefs;

/**
 * Settings screen. It is opened from Login before sign-in as well as from the signed-in menus, so
 * it keeps its own AllMethods and Prefs instead of extending BaseAct. The one setting is the idle
 * logout time in milliseconds, kept in both AllMethods and Prefs.
 */
public class AppSettings extends AppCompatActivity {

    private AllMethods allMethods;
    private Prefs prefs;
    private EditText edtIdleTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        allMethods = new AllMethods(this);
        prefs = new Prefs(this);

        edtIdleTime = findViewById(R.id.edtIdleTime);
        int idleTime = allMethods.getIdleTime();
        if (idleTime == 0) {
            idleTime = prefs.getIdleTime();
        }
        if (idleTime > 0) {
            edtIdleTime.setText(String.valueOf(idleTime));
        }
    }

    // Save button onClick
    public void saveSettings(View view) {
        String value = edtIdleTime.getText().toString().trim();
        if (value.length() == 0) {
            edtIdleTime.setError(getString(R.string.settings_idle_time_required));
            return;
        }
        int idleTime;
        try {
            idleTime = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            idleTime = 0;
        }
        if (idleTime <= 0) {
            edtIdleTime.setError(getString(R.string.settings_idle_time_invalid));
            return;
        }
        allMethods.saveIdleTime(String.valueOf(idleTime));
        prefs.saveIdleTime(String.valueOf(idleTime));
        allMethods.ToastMessage(this, getString(R.string.settings_saved));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (allMethods.mDialog != null) {
            allMethods.mDialog.dismiss();
        }
        super.onDestroy();
    }
}
