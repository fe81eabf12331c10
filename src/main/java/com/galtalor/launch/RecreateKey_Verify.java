/*
 * Verifies a recreated key: the verify view submits the entered key in a VERIFYRECREATEKEY request
 * tagged "RV", and RequestHandler answers through onResponse. The phone number, app name and
 * device identifier come from allMethods rather than from input on this screen. On code 000 the
 * returned message is saved as the customer ID and Login opens; any other code shows the server's
 * message in a dialog.
 */
package com.galtalor.launch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalor.R;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.RequestHandler;
import com.galtalor.shoppersMenu.ShoppersContact;

public class RecreateKey_Verify extends AppCompatActivity implements RequestHandler.ResponseListener{

    private EditText eTKey;
    private AllMethods  allMethods;
    private Prefs prefs;
    RequestHandler requestHandler;
    private String request = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        allMethods = new AllMethods(this);
        prefs = new Prefs(this);
        requestHandler = new RequestHandler(this);

        allMethods.disableScreenShot(this);

        setContentView(R.layout.activity_recreate_key_v);

        eTKey = findViewById(R.id.eTKey);

        AllMethods.deleteCache(this);
    }


    public void textWatcher(){

        eTKey.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if ( eTKey.getText().toString().trim().length() >= 6) {
                    startActivity(new Intent(RecreateKey_Verify.this,Login.class));
                    request = "FORMID:VERIFYRECREATEKEY:MOBILENUMBER:"+allMethods.getUserPhone()+":KEY:"+eTKey.getText().toString().trim()+":APPNAME:"+allMethods.getAppName()+":DEVICEID:"+allMethods.getIMEI()+
                            ":UNIQUEID:"+allMethods.randomUuid()+":";

                    requestHandler.get(RecreateKey_Verify.this, requestHandler.request,getString(R.string.verifying),"RV");
                }
            }

            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Click handler shared by the verify and contactUs views; other ids do nothing.
     */
    public void verification(View v){

        switch (v.getId()){

            case R.id.verify:

                // A key shorter than 6 trimmed characters is flagged on the field itself, and
                // nothing is sent.
                if (eTKey.getText().toString().trim().length() < 6) {
                    eTKey.setError(getString(R.string.invalidInput));
                }
                else {
                    requestHandler.request = "FORMID:VERIFYRECREATEKEY:MOBILENUMBER:"+allMethods.getUserPhone()+":KEY:"+eTKey.getText().toString().trim()+":APPNAME:"+allMethods.getAppName()+":DEVICEID:"+allMethods.getIMEI()+
                            ":UNIQUEID:"+allMethods.randomUuid()+":APPNAME:"+requestHandler.ps.getAppName()+":VERSION:"+requestHandler.ps.version()+":CODEBASE:ANDROID:TRXSOURCE:APP:";
                    // The "RV" tag routes the reply into onResponse's only branch; replies with
                    // any other tag are ignored there.
                    requestHandler.get(this, requestHandler.request,getString(R.string.verifying),"RV");
                }
                break;

            case  R.id.contactUs:
                startActivity(new Intent(this, ShoppersContact.class));
                break;
        }
    }


    @Override
    protected void onResume() {
        // Cleared on each resume so a key from an earlier attempt is not left in the field.
        eTKey.setText("");
        super.onResume();
    }


    @Override
    protected void onDestroy() {

        if(allMethods.mDialog != null){
            allMethods.mDialog.dismiss();
        }

        allMethods.progressDialog("0");

        super.onDestroy();
    }



    @Override
    public void onResponse(String response, String type) {

        if ("RV".equals(type)) {
            // Same reply layout as RecreateKey_Send: code at index 1 and message at index 3, e.g.
            // "A:000:B:42" gives code "000" and message "42".
            String[] fields = response.split(":");
            String responseCode = fields[1];
            String message = fields[3];

            switch (responseCode) {
                case "000":

                    requestHandler.ps.saveCustomerID(message.trim());

                    // finish before startActivity removes this screen from the back stack, so Back
                    // from Login does not return here.
                    finish();
                    startActivity(new Intent(getApplicationContext(), Login.class));

                    break;
                // 091 falls through to default and gets the same dialog as any other failure code.
                case "091":

                default:
                    allMethods.myDialog(this,"VERIFY RESPONSE",message);
                    break;
            }
        }
    }
}
