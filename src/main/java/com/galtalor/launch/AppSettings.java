package com.galtalor.launch;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalor.R;
import com.galtalor.recursiveClasses.AllMethods;

/**
 * Settings screen. It is opened from Login before sign-in as well as from the signed-in menus, so
 * it keeps its own AllMethods instead of extending BaseAct. The one setting is the idle logout
 * time in milliseconds, the value Prefs' idle logout reads.
 */
public class AppSettings extends AppCompatActivity {

    private AllMethods allMethods;
    private EditText edtIdleTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        allMethods = new AllMethods(this);

        edtIdleTime = findViewById(R.id.edtIdleTime);
        int idleTime = allMethods.getIdleTime();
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
        allMethods.saveIdleTime(value);
        allMethods.ToastMessage(this, getString(R.string.settings_saved));
        finish();
    }
}
