/*
 * Collects an account number, phone, ID number, member number and email for mobile banking
 * self-registration, and sends one colon-separated request after the user accepts a summary
 * dialog. onCreate attaches live validators to the phone and email fields and builds the reusable
 * confirm dialog. proceedMBanking reads the fields, normalises the member number and phone, fills
 * the dialog and binds its buttons. confirm then sends the request through RequestHandler, and
 * onResponse handles the reply. The phone and email fields are shared with the validators and stay
 * null until a validator sees a valid value, so submitting depends on the user having typed valid
 * text into both.
 */
package com.galtalor.mbankingreg;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalor.R;
import com.galtalor.launch.Login;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.RequestHandler;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

/**
 * Implements RequestHandler.ResponseListener; onResponse receives the server reply to the
 * registration request sent by confirm.
 */
public class RegisterMBanking extends AppCompatActivity implements RequestHandler.ResponseListener {

    TextInputEditText edtAccNo, edtCountryCode, edtPhone, edtEmail, edtMemberNo, edtIdNo;
    /**
     * accNo, IdNo and memberNo are read on each submit. phone and email are written only by the
     * text watchers and are null until valid input arrives. custPhone and custNo hold the
     * normalised values that the dialog shows and confirm sends.
     */
    String accNo, phone, IdNo, memberNo,custPhone,custNo, email;
    RequestHandler requestHandler;
    AllMethods allMethods;
    Dialog dialog, confirmDialog;
    TextView txtMessage, noBTN, yesBTN;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_mbanking);

        edtAccNo = findViewById(R.id.edtAccNo);
        edtCountryCode = findViewById(R.id.edtCountryCode);
        edtPhone = findViewById(R.id.edtPhone);
        edtIdNo = findViewById(R.id.edtIdNo);
        edtMemberNo = findViewById(R.id.edtMemberNo);
        edtEmail = findViewById(R.id.edtEmail);
        // AllMethods shows the alert dialogs and stores the customer ID when the reply is OK.
        allMethods = new AllMethods(this);


        requestHandler = new RequestHandler(this);



        /**
         * CALL PHONE AND EMAIL CHECKERS START HERE
         */
        PhoneChecker();
        EmailChecker();
        // Must run before any submit, because proceedMBanking writes into txtMessage and binds
        // yesBTN and noBTN, which are only found here.
        loadConfirmDialog();
    }


    /**
     * PHONE NUMBER CHECKER START HERE
     */
    private void PhoneChecker() {
        // Revalidates in both onTextChanged and afterTextChanged, so every edit runs the check
        // twice. The last run leaves phone either null with an error shown, or set to the joined
        // number.
        edtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Call this whenever characters change within a text
                Is_Valid_Phone(edtPhone); //Executed every time we character change
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Call this at the end after entering characters within a text
                Is_Valid_Phone(edtPhone);//Executed every time we character change
            }

            // Patterns.PHONE must match the whole text: digits with an optional leading + and
            // optional spaces, dashes, dots and parentheses. An empty field fails the match, so
            // clearing it sets phone back to null.
            void Is_Valid_Phone(EditText editText) {
                if (editText.getText().toString() == null) {
                    editText.setError("Invalid phone number");
                    phone = null;
                } else if (isPhoneValid(editText.getText().toString()) == false) {
                    editText.setError("Invalid phone number");
                    phone = null;
                } else {
                    // Country code and number are joined as typed, e.g. "+254" and "700 123" give
                    // "+254700 123". proceedMBanking joins them again on submit.
                    phone = edtCountryCode.getText().toString().trim() + editText.getText().toString().trim();
                }
            }

            boolean isPhoneValid(CharSequence phone) {
                return Patterns.PHONE.matcher(phone).matches();
            }
        });
    }


    /**
     * EMAIL CHECKER ACTIVITY
     * This is where we check for valid email before registering
     * **/

    private void EmailChecker() {
        // Same scheme as the phone watcher: email holds the trimmed address only while
        // Patterns.EMAIL_ADDRESS matches the whole text, and is null otherwise, including when the
        // field is empty.
        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Is_Valid_Email(edtEmail);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Is_Valid_Email(edtEmail);
            }

            // Matching uses the untrimmed text, so an address typed with a trailing space counts
            // as invalid and email becomes null.
            public void Is_Valid_Email(EditText edtMail) {
                if (edtMail.getText().toString() == null) {
                    edtMail.setError("Invalid email address");
                    email = null;
                } else if (isEmailValid(edtMail.getText().toString()) == false) {
                    edtMail.setError("Invalid email address");
                    email = null;
                } else {
                    email = edtMail.getText().toString().trim();
                }
            }

            boolean isEmailValid(CharSequence email) {
                return Patterns.EMAIL_ADDRESS.matcher(email).matches();
            }
        });
    }

    /**
     * Built once and reused on every submit. It has no title bar and a transparent window
     * background, so only the layout's own content shows.
     */
    public void loadConfirmDialog() {
        confirmDialog = new Dialog(this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.setContentView(R.layout.shopppers_confirm_dialog);
        txtMessage = confirmDialog.findViewById(R.id.dialog_message);
        noBTN = confirmDialog.findViewById(R.id.noBTN);
        yesBTN = confirmDialog.findViewById(R.id.yesBTN);
    }

    /**
     * Click handler for the submit button. It checks the fields in a fixed order (account, phone,
     * ID, member number, email) and stops at the first empty one with a snackbar. If phone or
     * email is still null, the length check throws, and the catch shows "all fields required"
     * instead.
     */
    public void proceedMBanking(View view) {
        try {
            accNo  = Objects.requireNonNull(edtAccNo.getText()).toString().trim();
            IdNo  = Objects.requireNonNull(edtIdNo.getText()).toString().trim();
            memberNo  = Objects.requireNonNull(edtMemberNo.getText()).toString().trim();
            // A valid number is joined again with the country code as it stands now
            if (phone != null) phone = Objects.requireNonNull(edtCountryCode.getText()).toString().trim() + Objects.requireNonNull(edtPhone.getText()).toString().trim();

          if (accNo.length()==0) {
                Snackbar.make(view, "Enter account number", Snackbar.LENGTH_SHORT).show();
            } else  if (phone.length()==0) {
                Snackbar.make(view, "Enter phone number", Snackbar.LENGTH_SHORT).show();
            } else if (IdNo.length()==0) {
                Snackbar.make(view, "Enter Id number", Snackbar.LENGTH_SHORT).show();
            } else if (memberNo.length()==0) {
                Snackbar.make(view, "Enter member number", Snackbar.LENGTH_SHORT).show();
            } else if (email.length()==0) {
                Snackbar.make(view, "Enter email address", Snackbar.LENGTH_SHORT).show();
            } else {
                // pad the member number with leading zeros to 10 digits
                StringBuilder prefixZeros = new StringBuilder();
                // Left-pads the member number to 10 characters. For example, "4521" has length 4,
                // so the loop appends 6 zeros and custNo becomes "0000004521". A member number of
                // 10 or more characters is used unchanged.
                int limit = 10;
                int memberNoLength = memberNo.length();
                for(int i = memberNoLength; i < limit; i++){
                    prefixZeros.append("0");
                }
                custNo = prefixZeros.toString()+memberNo;
                // Removes the characters Patterns.PHONE lets through, so "+254 (700) 123-456"
                // becomes "254700123456".
                custPhone = phone.replace("+","");
                custPhone = custPhone.replaceAll("[-.()]","");
                custPhone = custPhone.replace(" ","");
                // The summary shows the normalised phone and the padded member number, the same
                // values that confirm sends.
                String message = "Account "+accNo+"\nPhone "+custPhone+"\n" +
                        "ID No "+IdNo+"\nMember No "+custNo+"\nEmail "+email;
                txtMessage.setText(message);
                // dismiss dialog
                noBTN.setOnClickListener((v) -> {
                    confirmDialog.dismiss();
                });

                // post registration request
                yesBTN.setOnClickListener((v) -> {
                    // Dismisses the dialog before sending. Both listeners are replaced on every
                    // submit, so the yes button always sends the values from the latest
                    // proceedMBanking call.
                    confirmDialog.dismiss();
                    confirm();
                });
                confirmDialog.show();
            }
            } catch(Exception x){
                Snackbar.make(view, "all fields required", Snackbar.LENGTH_SHORT).show();
            }
        }


    /**
     * Builds one string of alternating keys and values separated by ':'. It carries the bank
     * account, the ID number in INFOFIELD1, the phone in INFOFIELD2, the padded member number in
     * INFOFIELD3 and the email in INFOFIELD4. It adds the device ID, a fresh random UUID, the
     * stored user phone, the app name and the version from requestHandler.ps. The request is
     * stored on requestHandler and then passed to get with the tag "REG-M-BANKING".
     */
    private void confirm() {
        // mobile banking registration request
        requestHandler.request = "FORMID:B-:MERCHANTID:SELFREG:BANKACCOUNTID:"+accNo+":INFOFIELD1:"+IdNo+":INFOFIELD2:"+custPhone+":INFOFIELD3:"+custNo+":INFOFIELD4:"+email+":DEVICEID:"+ requestHandler.ps.getIMEI() + ":UNIQUEID:"+ requestHandler.ps.randomUuid() + ":CUSTOMERID:" + requestHandler.ps.getUserPhone() + ":APPNAME:" + requestHandler.ps.getAppName() + ":VERSION:" + requestHandler.ps.version()+":TRXSOURCE:APP:";
        requestHandler.get(this, requestHandler.request, getString(R.string.reg_for_m_banking), "REG-M-BANKING");
    }

    /**
     * Splits the reply on ':' and reads the status from index 1 and the description from index 3.
     * For example, "A:OK:B:12345" gives status "OK" and description "12345". A reply with fewer
     * than four parts throws, and the catch logs the message and shows the try-later alert.
     */
    @Override
    public void onResponse(String response, String reqID) {
        try {
            String[] parts = response.split(":");
            String statusCode = parts[1];

            // Set status default message
            String statusCodeDescription = parts[3];

            switch (statusCode) {
                // Status 091 and the default branch act the same: the server's description is
                // shown in an alert, and the form stays open for another attempt.
                case "091":
                    allMethods.myDialog(this, getString(R.string.alert), statusCodeDescription);
                    break;
                // On OK, the trimmed description is taken as the customer ID and stored through
                // both requestHandler.ps and AllMethods. This screen then closes and Login opens.
                case "OK":
                    requestHandler.ps.saveCustomerID(statusCodeDescription.trim());
                    allMethods.saveCustomerID(statusCodeDescription.trim());
                    finish();
                    startActivity(new Intent(this, Login.class));
                    break;
                default:
                    allMethods.myDialog(this, getString(R.string.alert), statusCodeDescription);
                    break;
            }
        } catch (Exception e) {
            requestHandler.gm.LogThis("Format Error ► " + e.getMessage());
            requestHandler.gm.myDialog(this, getString(R.string.alert), getString(R.string.tryLater));
        }

    }
}
