/*
 * Lets the user either submit a key they type for verification (the bank option) or request a new
 * one with their login PIN (the sendMe option). rKeySend validates the phone number and the chosen
 * option, then either posts a VERIFYRECREATEKEY request tagged "RV" or hands off to sendIt, which
 * confirms in a dialog and posts a RECREATEKEY request tagged "RS". RequestHandler answers through
 * onResponse, which uses the tag to pick a branch and, on code 000, saves data through
 * requestHandler.ps before opening Login or RecreateKey_Verify. rKeySend will not go on while
 * allMethods.getIMEI() is empty; it reruns readDevice, which drives the READ_PHONE_STATE
 * permission flow and calls prefs.genIMEI.
 */
package com.galtalor.launch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galtalor.R;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.RequestHandler;
import com.galtalor.shoppersMenu.ShoppersContact;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

public class RecreateKey_Send extends AppCompatActivity implements RequestHandler.ResponseListener {

    private AllMethods allMethods;
    private String request = "";
    /**
     * Holds whichever dialog was shown last, either the permission alert from readDevice or the
     * confirmation from sendIt, so onPause can dismiss it without knowing which.
     */
    private Dialog dialog;
    private TextInputEditText edtCountryCode,eTPhone,eTKey,eTPin;
    TextInputLayout lay_eTPIn,lay_eTKey;
    private RadioButton bank,sendMe;
    RequestHandler requestHandler;
    Prefs prefs;
    /**
     * Digits-only number built in rKeySend; sendIt shows and sends it, and onResponse saves it on
     * success, so it must be set before either runs.
     */
    String phoneNo;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to pick
     * out this permission's answer.
     */
    private static final int M_PHONE_STATE = 778;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        allMethods = new AllMethods(this);
        requestHandler = new RequestHandler(this);
        prefs = new Prefs(this);
        allMethods.disableScreenShot(this);

        setContentView(R.layout.activity_recreate_key_send);
        edtCountryCode = findViewById(R.id.edtCountryCode);
        eTPhone = findViewById(R.id.eTPhone);
        lay_eTPIn = findViewById(R.id.lay_eTPIn);
        lay_eTKey = findViewById(R.id.lay_eTKey);
        eTPin = findViewById(R.id.eTPIn);
        eTKey = findViewById(R.id.eTKey);

        RadioGroup group = findViewById(R.id.gKey);
        bank =  findViewById(R.id.bank);
        sendMe =  findViewById(R.id.sendMe);

        AllMethods.deleteCache(this);

        // Both inputs start hidden; the radio listener reveals one of them once an option is
        // checked, and neither shows until then.
        lay_eTPIn.setVisibility(View.GONE);
        lay_eTKey.setVisibility(View.GONE);

        // Checks the buttons directly rather than the checked id i; bank shows the key input and
        // sendMe shows the PIN input.
        group.setOnCheckedChangeListener((radioGroup, i) -> {
            if (bank.isChecked()) {
                lay_eTPIn.setVisibility(View.GONE);
                lay_eTKey.setVisibility(View.VISIBLE);
            } else if (sendMe.isChecked()) {
                lay_eTPIn.setVisibility(View.VISIBLE);
                lay_eTKey.setVisibility(View.GONE);
            }
        });

        // Pasting into the PIN field is rejected: a multi-character insert clears the field.
        eTPin.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // after is the length of the incoming text, so a single keystroke (after 1) passes
                // and only a multi-character insert, such as a paste, raises the warning.
                if(after > 1){
                    allMethods.myDialog(RecreateKey_Send.this,getString(R.string.alert),getString(R.string.copyPaste));
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing here calls the watcher again with an insert of zero characters, so it
                // neither loops nor shows the warning a second time.
                if (count > 1) {
                    eTPin.setText("");
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        readDevice();
    }


    public void rKeySend(View v){
        switch (v.getId()){

            case R.id.continue1:
                // Checks run in order and stop at the first failure: device identifier, a phone
                // number of at least 5 characters after trimming, then one option chosen.
                if(allMethods.getIMEI().equals("")){
                    readDevice();
                }
                else if(Objects.requireNonNull(eTPhone.getText()).toString().trim().length() < 5){
                    allMethods.myDialog(this,getString(R.string.alert),getString(R.string.invalidMobileNumber));
                }
                else if(!bank.isChecked() && !sendMe.isChecked()){
                    allMethods.myDialog(this,getString(R.string.alert),getString(R.string.select1Option));
                }
                else {
                    // Country code and number are joined, then plus signs and spaces are removed;
                    // for example "+254" and "712 345678" give "+254712 345678", then
                    // "254712345678".
                    phoneNo = Objects.requireNonNull(edtCountryCode.getText()).toString().trim()+ eTPhone.getText().toString().trim();
                    phoneNo = phoneNo.replace("+", "");
                    phoneNo = phoneNo.replace(" ", "");

                    if(bank.isChecked()){

                        // The typed key needs at least 6 characters after trimming; a shorter key
                        // stops here with a dialog and nothing is sent.
                        if(Objects.requireNonNull(eTKey.getText()).toString().trim().length() < 6) {
                            allMethods.myDialog(this,getString(R.string.alert),getString(R.string.enter_valid_key));
                        }
                        else {
                            // Builds a colon-separated list of name/value pairs; the "RV" tag
                            // passed on the next line routes the reply to the verify branch of
                            // onResponse.
                            requestHandler.request="FORMID:VERIFYRECREATEKEY:MOBILENUMBER:"+phoneNo+":KEY:"+eTKey.getText().toString().trim()+":DEVICEID:"+requestHandler.ps.getIMEI()+":UNIQUEID:"+requestHandler.ps.randomUuid()+":APPNAME:"+
                                    requestHandler.ps.getAppName()+":VERSION:"+requestHandler.ps.version()+":CODEBASE:ANDROID:TRXSOURCE:APP:";
                            requestHandler.get(this, requestHandler.request,getString(R.string.verifying),"RV");
                        }
                    }else {
                        sendIt();
                    }
                }
                break;

            case  R.id.contactUs:
                startActivity(new Intent(getApplicationContext(), ShoppersContact.class));
                break;
        }
    }



    /**
     * Requires a PIN of at least 4 trimmed characters, then asks the user to confirm the number in
     * a dialog; the request is sent only when Yes is tapped.
     */
    private  void sendIt(){
        if(Objects.requireNonNull(eTPin.getText()).toString().trim().length() < 4) {
            allMethods.myDialog(this,getString(R.string.alert),getString(R.string.enter_pin));
        }
        else {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirm);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            TextView dialogMessage = dialog.findViewById(R.id.dialog_message);
            TextView buttonNo = dialog.findViewById(R.id.noBTN);
            TextView buttonYes = dialog.findViewById(R.id.yesBTN);

            dialogMessage.setText(String.format("%s  %s.", getText(R.string.smsKey), phoneNo));

            buttonNo.setOnClickListener(v -> dialog.dismiss());

            buttonYes.setOnClickListener(v -> {
                requestHandler.request="FORMID:RECREATEKEY:MOBILENUMBER:"+phoneNo+":LOGINMPIN:"+eTPin.getText().toString().trim()+
                        ":DEVICEID:"+requestHandler.ps.getIMEI()+":UNIQUEID:"+requestHandler.ps.randomUuid()+":APPNAME:"+
                        requestHandler.ps.getAppName()+":VERSION:"+requestHandler.ps.version()+":CODEBASE:ANDROID:TRXSOURCE:APP:";

                // The PIN is read into the request before the field is cleared, so it does not
                // stay on screen while the request runs.
                eTPin.setText("");
                dialog.dismiss();
                requestHandler.get(this, requestHandler.request,getString(R.string.processingReq),"RS");
            });

            dialog.show();
        }
    }

    @SuppressLint("HardwareIds")
    private void readDevice(){

        // Only a granted permission with no rationale pending generates the identifier directly;
        // any other state first shows an explanation that cannot be cancelled.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            prefs.genIMEI();
        }
        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.permissionDevice).setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                // OK asks for the permission, and the answer arrives in
                // onRequestPermissionsResult; Cancel finishes the activity, so the form cannot be
                // used without the permission.
                ActivityCompat.requestPermissions(RecreateKey_Send.this, new String[]{Manifest.permission.READ_PHONE_STATE}, M_PHONE_STATE);
                dialogInterface.dismiss();
            }).setNegativeButton("Cancel", (dialogInterface, i) -> finish());

            dialog = alert.show();
        }

    }

    @Override
    protected void onResume() {

        // Cleared on each resume so a PIN typed earlier is not still showing after the user
        // returns.
        eTPin.setText("");

        // Registered here and unregistered in onPause so each receiver is active only while the
        // screen is in front; the two lists must stay paired, since unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerReceiver(noConnection, new IntentFilter("OFF"));
        registerReceiver(thereIsConnection, new IntentFilter("ON"));
        registerReceiver(allMethods.Network, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        super.onResume();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == M_PHONE_STATE) {

            // Denied closes the screen; granted reruns readDevice, which now takes the generate
            // branch; an empty result with no rationale sends the user to app settings; anything
            // else generates the identifier anyway.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
            }
            else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                readDevice();
            }
            else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", getPackageName(), null)));
                allMethods.ToastMessageLong(this,getString(R.string.enablePhone));
            }
            else {
                prefs.genIMEI();
            }
        }
    }

    @Override
    public void onPause() {
        if (dialog != null) {
            dialog.dismiss();
        }

        if(allMethods.net != null){
            allMethods.net.dismiss();
        }
        unregisterReceiver(allMethods.Network);
        unregisterReceiver(thereIsConnection);
        unregisterReceiver(noConnection);
        super.onPause();
    }


    @Override
    protected void onDestroy() {

        if (allMethods.mDialog != null) {
            allMethods.mDialog.dismiss();
        }

        allMethods.progressDialog("0");

        super.onDestroy();
    }

    @Override
    public void onResponse(String response, String type) {
        switch (type) {
            case "RS":
                // Reply fields are split on colons, with the code at index 1 and the message at
                // index 3; e.g. "A:000:B:Sent" gives code "000" and message "Sent". Fewer than
                // four fields throws ArrayIndexOutOfBoundsException.
                String[] sendFields = response.split(":");
                String sendCode = sendFields[1];
                String sendMessage = sendFields[3];

                switch (sendCode) {
                    case "000":
                        allMethods.ToastMessageLong(this,sendMessage);
                        // The number is stored before moving on, and finish comes before
                        // startActivity so Back does not return to this form.
                        requestHandler.ps.saveUserPhone(phoneNo);
                        finish();
                        startActivity(new Intent(getApplicationContext(), RecreateKey_Verify.class));

                        break;
                    // 092 has no body of its own and falls through to default, showing the same
                    // dialog as any other code that is not 000.
                    case "092":

                    default:
                        allMethods.myDialog(this,"KEY RESPONSE",sendMessage);
                        break;
                }
                break;

            case "RV":
                String[] verifyFields = response.split(":");
                String responseCode = verifyFields[1];
                String message = verifyFields[3];

                switch (responseCode) {
                    case "000":

                        // On success the message field is taken as the customer ID and saved
                        // trimmed, together with the phone number, before Login opens.
                        requestHandler.ps.saveCustomerID(message.trim());
                        requestHandler.ps.saveUserPhone(phoneNo);
                        finish();
                        startActivity(new Intent(getApplicationContext(), Login.class));

                        break;
                    case "091":

                    default:
                        allMethods.myDialog(this,"VERIFY RESPONSE",message);
                        break;
                }
                break;
        }
    }


    /**
     * Fires on broadcasts with action "OFF"; it calls promptUser only when allMethods.net is
     * absent or not showing, so the user is not prompted again while a prompt is already up.
     */
    private final BroadcastReceiver noConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(allMethods.net == null || !allMethods.net.isShowing()) {
                allMethods.promptUser(RecreateKey_Send.this);
            }
        }
    };

    /**
     * Fires on broadcasts with action "ON"; it closes the connection prompt if one was ever
     * created.
     */
    private final BroadcastReceiver thereIsConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(allMethods.net != null){
                allMethods.net.dismiss();
            }
        }
    };
}
