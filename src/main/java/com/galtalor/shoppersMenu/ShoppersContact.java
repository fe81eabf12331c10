/*
 * Contact screen whose four buttons show contact details as their own text and act on that text.
 * The two phone buttons ask for confirmation before calling. The email button opens a mail-client
 * chooser addressed to its text, and the web button opens its text as an https link. contOption
 * dispatches on the clicked view id, and confirmNo builds the confirmation dialog.
 */
package com.galtalor.shoppersMenu;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.recursiveClasses.BaseAct;
import com.skydoves.elasticviews.ElasticButton;

public class ShoppersContact extends BaseAct {
    ElasticButton btnCont1;
    ElasticButton btnCont2;
    ElasticButton btnEmail;
    ElasticButton btnWeb;
    Dialog dialog, confirmDialog;
    TextView txtMessage, noBTN, yesBTN;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts);
        btnCont1 = findViewById(R.id.btnCont1);
        btnCont2 = findViewById(R.id.btnCont2);
        btnEmail = findViewById(R.id.btnEmail);
        btnWeb = findViewById(R.id.btnWeb);
    }

    public void contOption(View view) {
        switch (view.getId()){
            case R.id.btnCont1: //call 1
                // The number comes from the button's label, trimmed, and is stored in number
                // before the dialog is built.
                number = btnCont1.getText().toString().trim();
                confirmNo(number);
                break;
            case R.id.btnCont2: //call 2
                number = btnCont2.getText().toString().trim();
                confirmNo(number);
                break;

            case R.id.btnEmail: //email
                try {
                    String email = btnEmail.getText().toString().trim();
                    // The chooser lets the user pick a mail app for a message/rfc822 message. If
                    // no app can handle it, ActivityNotFoundException is answered with an alert.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_EMAIL, new String[]{email}).putExtra(Intent.EXTRA_TEXT, "Greetings").setType("message/rfc822"), getString(R.string.chooseClient)));
                } catch (ActivityNotFoundException e) {
                    am.myDialog(this, getString(R.string.alert), getString(R.string.errorEclient));
                }
                break;
            case R.id.btnWeb: //web
                String website = btnWeb.getText().toString().trim();
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + website));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    am.myDialog(this, getString(R.string.alert), getString(R.string.linkfailed));
                }
                break;
        }
    }


    /**
     * A new dialog is built on every call; the number parameter is used only in the message text,
     * since callNumber takes no argument.
     */
    public void confirmNo(String number){
        confirmDialog = new Dialog(this);
        // The no-title feature must be requested before setContentView, and the transparent
        // background lets the dialog layout's own shape show.
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.setContentView(R.layout.cont_confirm_dialog);
        txtMessage = confirmDialog.findViewById(R.id.dialog_message);
        noBTN = confirmDialog.findViewById(R.id.noBTN);
        yesBTN = confirmDialog.findViewById(R.id.yesBTN);
        txtMessage.setText(getString(R.string.call) + " " + number);
        noBTN.setOnClickListener(view -> confirmDialog.dismiss());
        // Yes dismisses the dialog and then calls callNumber; No only dismisses it.
        yesBTN.setOnClickListener(view -> {
            confirmDialog.dismiss();
            callNumber();
        });
        confirmDialog.show();
    }

}
