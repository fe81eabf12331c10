/*
 * Shows a registration form prefilled from Intent extras, lets the user edit it, and submits it as
 * a colon-separated self-registration request through RequestHandler. It switches between an input
 * layout, a success layout and a failure layout according to the reply. onCreate hides the two
 * result layouts and copies the extras into the fields. registerAcc re-reads every field and sends
 * the request, and onResponse parses the reply and swaps the layouts. The two Okay handlers open
 * Login and restore the input layout. registerAcc reads the views directly, so the request does
 * not depend on the phone and email values kept by the watchers.
 */
package com.galtalor.mbankingreg;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalor.R;
import com.galtalor.launch.Login;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.RequestHandler;
import com.galtalor.recursiveClasses.oldVolleyResponse;
import com.galtalor.shoppersMenu.ShoppersMainMenu;

/**
 * Implements RequestHandler.ResponseListener; onResponse receives the reply to the request sent by
 * registerAcc.
 */
public class RegisterMBankingVerify extends AppCompatActivity implements RequestHandler.ResponseListener {

    EditText edtTitle, edtCountryCode, edtPhone, edtEmail;
    EditText edtFName, edtLName, edtCity, edtAccID, edtBranchID, edtIdNo, edtIdType;
    /**
     * These fields start as the Intent extras and are overwritten from the views by registerAcc.
     * custPhone first holds the "phone" extra and later the normalised number. phone is written
     * only by the phone watcher.
     */
    String phone, email, title, firstname, lastname, city, accNo, branchName, idNo, idType, custPhone;
    RequestHandler requestHandler;
    AllMethods allMethods;

    //  declare layout  with message for mbanking
    LinearLayout lay_mbanking_success, lay_mbanking_fail;
    /**
     * After any reply, onResponse leaves exactly one of these three layouts visible.
     */
    ScrollView lay_mbanking_inputs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_mbanking_verify);

        // define xml ids here for mbanking Success and error responses
        lay_mbanking_inputs = findViewById(R.id.lay_mbanking_inputs);
        lay_mbanking_success = findViewById(R.id.lay_mbanking_success);
        lay_mbanking_fail = findViewById(R.id.lay_mbanking_fail);

        // Only the two result layouts are hidden here; the input ScrollView keeps whatever
        // visibility the layout file gives it.
        lay_mbanking_success.setVisibility(View.GONE);
        lay_mbanking_fail.setVisibility(View.GONE);


        edtTitle = findViewById(R.id.edtTitle);
        edtFName = findViewById(R.id.edtFName);
        edtLName = findViewById(R.id.edtLName);
        edtCountryCode = findViewById(R.id.edtCountryCode);
        edtPhone = findViewById(R.id.edtPhone);
        edtEmail = findViewById(R.id.edtEmail);
        edtCity = findViewById(R.id.edtCity);
        edtAccID = findViewById(R.id.edtAccID);
        edtBranchID = findViewById(R.id.edtBranchID);
        edtIdNo = findViewById(R.id.edtIdNo);
        edtIdType = findViewById(R.id.edtIdType);


        allMethods = new AllMethods(this);


        requestHandler = new RequestHandler(this);

        /*
         *CALL INTENT
         * */

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, and setText(null) shows an empty field.
        // The "phone" extra goes into edtPhone only; edtCountryCode keeps its layout value.
        title = intent.getStringExtra("title");
        firstname = intent.getStringExtra("firstname");
        lastname = intent.getStringExtra("lastname");
        custPhone = intent.getStringExtra("phone");
        email = intent.getStringExtra("email");
        city = intent.getStringExtra("city");
        accNo = intent.getStringExtra("accNo");
        branchName = intent.getStringExtra("branchName");
        idNo = intent.getStringExtra("idNo");
        idType = intent.getStringExtra("idType");

        edtTitle.setText(title);
        edtFName.setText(firstname);
        edtLName.setText(lastname);
        edtPhone.setText(custPhone);
        edtEmail.setText(email);
        edtCity.setText(city);
        edtAccID.setText(accNo);
        edtBranchID.setText(branchName);
        edtIdNo.setText(idNo);
        edtIdType.setText(idType);

    }

    /**
     * PHONE NUMBER CHECKER START HERE
     */
    private void PhoneChecker() {
        // Revalidates on both onTextChanged and afterTextChanged, so every edit runs the check
        // twice, and the last run decides the value of phone.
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

            // Sets phone to the country code joined with the trimmed number while Patterns.PHONE
            // matches the whole text. An empty or non-matching field shows an error and sets phone
            // to null.
            public void Is_Valid_Phone(EditText editText) {
                if (editText.getText().toString() == null) {
                    editText.setError("Invalid phone number");
                    phone = null;
                } else if (isPhoneValid(editText.getText().toString()) == false) {
                    editText.setError("Invalid phone number");
                    phone = null;
                } else {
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
        // Same scheme for email: it holds the trimmed address while Patterns.EMAIL_ADDRESS matches
        // the untrimmed text, and is null otherwise.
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
     * Click handler for the register button. It reads every view again, so edits made after
     * prefilling are sent.
     */
    public void registerAcc(View view) {
        try {
            title = edtTitle.getText().toString().trim();
            firstname = edtFName.getText().toString().trim();
            lastname = edtLName.getText().toString().trim();
            city = edtCity.getText().toString().trim();
            accNo = edtAccID.getText().toString().trim();
            branchName = edtBranchID.getText().toString().trim();
            idNo = edtIdNo.getText().toString().trim();
            idType = edtIdType.getText().toString().trim();
            // Joins the country code and number, then removes '+' and spaces. For example, "+254"
            // and "700 123 456" give "254700123456". Dashes, dots and parentheses are kept here,
            // unlike in RegisterMBanking.
            custPhone = (edtCountryCode.getText().toString().trim() + edtPhone.getText().toString().trim()).replace("+", "").replace(" ", "");
            email = edtEmail.getText().toString().trim();
            //  registration variables upload

            String userID = requestHandler.ps.getCustomerID();

            // Same key and value layout as the request in RegisterMBanking, except that INFOFIELD3
            // is the fixed value 0000000001, BANKID is added, and CUSTOMERID is the ID stored by
            // requestHandler.ps.
            requestHandler.request = "FORMID:B-:MERCHANTID:SELFREG:BANKACCOUNTID:"+accNo+":INFOFIELD1:"+idNo+":INFOFIELD2:"+custPhone+":INFOFIELD3:0000000001:INFOFIELD4:"+email+":BANKID:"+requestHandler.ps.getBankID()+":DEVICEID:" + requestHandler.ps.getIMEI() + ":UNIQUEID:" + requestHandler.ps.randomUuid() + ":CUSTOMERID:"+userID+":APPNAME:" + requestHandler.ps.getAppName() + ":VERSION:" + requestHandler.ps.version()+":TRXSOURCE:APP:";

            // Sends with the tag "REG-M-BANKING-VERIFY" and shows the verifying message while the
            // request runs.
            requestHandler.get(this, requestHandler.request, getString(R.string.verifying_wait), "REG-M-BANKING-VERIFY");
        }catch (Exception ex){

        }
    }

    /**
     * Holds a handler with the same status handling as onResponse. The differences are that it
     * does not switch to the failure layout first, and a reply it cannot parse leaves the screen
     * unchanged.
     */
    private final oldVolleyResponse oldVolleyResponse = (response, reqID) -> {
        try {
            String[] parts = response.split(":");
            String statusCode = parts[1];

            // Set status default message
            String statusCodeDescription = parts[3];

            switch (statusCode) {
                case "102":
                    allMethods.myDialog(this, "Alert", "Verificaton failed try later");
                    //  display error layout message
                    lay_mbanking_inputs.setVisibility(View.GONE);
                    lay_mbanking_success.setVisibility(View.GONE);
                    lay_mbanking_fail.setVisibility(View.VISIBLE);
                    break;
                case "OK":
                    startActivity(new Intent(this, ShoppersMainMenu.class));

                    //  clear inputs
                    edtPhone.setText("");
                    edtIdNo.setText("");
                    edtTitle.setText("");
                    edtFName.setText("");
                    edtLName.setText("");
                    edtPhone.setText("");
                    edtEmail.setText("");
                    edtCity.setText("");
                    edtAccID.setText("");
                    edtBranchID.setText("");
                    edtIdNo.setText("");
                    edtIdType.setText("");
                    //  display success layout
                    lay_mbanking_inputs.setVisibility(View.GONE);
                    lay_mbanking_success.setVisibility(View.VISIBLE);
                    lay_mbanking_fail.setVisibility(View.GONE);
                    break;
                default:
                    allMethods.myDialog(this, "Alert", statusCodeDescription);
                    break;
            }
        } catch (Exception ignored) {

        }
    };

    /**
     * Switches to the failure layout before parsing. As a result, an unparseable reply, status
     * 102, or any status other than OK leaves the failure layout showing; only OK replaces it with
     * the success layout.
     */
    @Override
    public void onResponse(String response, String tag) {
        try {


            lay_mbanking_inputs.setVisibility(View.GONE);
            lay_mbanking_success.setVisibility(View.GONE);
            lay_mbanking_fail.setVisibility(View.VISIBLE);

            // Index 1 is the status and index 3 the description. For example, "A:102:B:text" gives
            // status "102". Fewer than four parts throws, and the catch logs the message and shows
            // the try-later alert.
            String[] parts = response.split(":");
            String statusCode = parts[1];

            // Set status default message
            String statusCodeDescription = parts[3];

            switch (statusCode) {
                // Status 102 shows a fixed message rather than the server's description.
                case "102":
                    allMethods.myDialog(this, "Alert", "Verificaton failed try later");
                    //  display error layout message
                    lay_mbanking_inputs.setVisibility(View.GONE);
                    lay_mbanking_success.setVisibility(View.GONE);
                    lay_mbanking_fail.setVisibility(View.VISIBLE);
                    break;
                case "OK":
                    // Starts ShoppersMainMenu and then clears every field and shows the success
                    // layout. This activity is not finished here.
                    startActivity(new Intent(this, ShoppersMainMenu.class));

                    //  clear inputs
                    edtPhone.setText("");
                    edtIdNo.setText("");
                    edtTitle.setText("");
                    edtFName.setText("");
                    edtLName.setText("");
                    edtPhone.setText("");
                    edtEmail.setText("");
                    edtCity.setText("");
                    edtAccID.setText("");
                    edtBranchID.setText("");
                    edtIdNo.setText("");
                    edtIdType.setText("");
                    //  display success layout
                    lay_mbanking_inputs.setVisibility(View.GONE);
                    lay_mbanking_success.setVisibility(View.VISIBLE);
                    lay_mbanking_fail.setVisibility(View.GONE);
                    break;
                default:
                    // Any other status shows the server's description in an alert over the failure
                    // layout.
                    allMethods.myDialog(this, "Alert", statusCodeDescription);
                    break;
            }
        } catch (Exception e) {
            requestHandler.gm.LogThis("Format Error ► " + e.getMessage());
            requestHandler.gm.myDialog(this, getString(R.string.alert), getString(R.string.tryLater));
        }

    }

    /**
     * Opens Login and puts the layouts back to the input state. Because an OK reply cleared the
     * fields, the form shown here is then empty.
     */
    public void mBankingSuccessOkay(View view) {
        startActivity(new Intent(this, Login.class));
        lay_mbanking_success.setVisibility(View.GONE);
        lay_mbanking_fail.setVisibility(View.GONE);
        lay_mbanking_inputs.setVisibility(View.VISIBLE);
    }

    /**
     * Same steps as mBankingSuccessOkay. After a failure the fields are not cleared, so they still
     * hold the submitted values.
     */
    public void mBankingFailOkay(View view) {
        startActivity(new Intent(this, Login.class));
        lay_mbanking_success.setVisibility(View.GONE);
        lay_mbanking_fail.setVisibility(View.GONE);
        lay_mbanking_inputs.setVisibility(View.VISIBLE);
    }
}
