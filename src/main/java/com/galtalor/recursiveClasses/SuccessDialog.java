/*
 * Shows the outcome message that connect passes in the message extra, and switches to the fail
 * image when rh.ps.getMissTrx() is true. When extras exist, the current date-time and the message
 * are each passed through am.E_P and written with DataBaseClass.InsertLog. The OK button calls
 * am.out with a toast when the change-PIN flag is set without the transaction-PIN flag. Otherwise
 * it finishes the screen, first opening AppSettings for a first-time user. onDestroy clears both
 * PIN-change flags through am.
 */
package com.galtalor.recursiveClasses;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.galtalor.R;
import com.galtalor.launch.AppSettings;

import java.text.DateFormat;
import java.util.Calendar;

public class SuccessDialog extends BaseAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_dialog_page);
        DataBaseClass dbc = new DataBaseClass(SuccessDialog.this);
        ImageView successImage = findViewById(R.id.successImage);
        TextView message = findViewById(R.id.messageText);
        TextView okBTN = findViewById(R.id.okBTN);
        if (rh.ps.getMissTrx())
            successImage.setImageResource(R.drawable.fail);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            message.setText(extras.getString("message"));
            //save message
            String time = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
            // The logged message is read back from the TextView and trimmed, so it matches what
            // the screen shows.
            dbc.InsertLog(am.E_P(time), am.E_P(message.getText().toString().trim()));
        }
        YoYo.with(Techniques.BounceInDown)
                .duration(1900)
                .playOn(successImage);

        YoYo.with(Techniques.FadeInRight)
                .duration(1900)
                .playOn(findViewById(R.id.messageText));

        YoYo.with(Techniques.SlideInUp)
                .duration(1900)
                .playOn(findViewById(R.id.okBTN));

        okBTN.setOnClickListener(view -> {
            if (ps.getChangePin() && !ps.getChangeTrxPin()) {
                am.out();
                am.ToastMessageLong(getApplicationContext(), getString(R.string.loginNpin));
            } else {
                if (am.getFirstTimeUser()) {
                    finish();
                    startActivity(new Intent(getApplicationContext(), AppSettings.class));
                } else
                    finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        am.saveChangePin(false);
        am.saveChangeTrxPin(false);
        super.onDestroy();
    }
}
