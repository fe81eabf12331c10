/*
 * Runs the PIN login screen. On create it seeds default settings, then either sends a user with no
 * stored customer ID to registration or shows the PIN form. A login tap builds a colon-delimited
 * request and hands it to RequestHandler, whose reply arrives in onResponse. A successful reply is
 * parsed by userDetails into Prefs and starts a second request, getCustNumber, whose reply, tagged
 * "CUST-NO", opens the main menu. Login needs a stored device ID first, so readDevice and
 * onRequestPermissionsResult run the phone-state permission flow. Network receivers are registered
 * in onResume and unregistered in onPause, and the two must stay paired.
 */
package com.galtalor.launch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galtalor.R;
import com.galtalor.mbankingreg.BM;
import com.galtalor.mbankingreg.RegisterMBanking;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.CreateRandomKey;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.RequestHandler;
import com.galtalor.recursiveClasses.SuccessDialog;
import com.galtalor.shoppersMenu.ShoppersMainMenu;

public class Login extends AppCompatActivity implements RequestHandler.ResponseListener {
    Prefs prefs;
    private AllMethods allMethods;
    private EditText ETPin;
    /**
     * Request code passed to requestPermissions in readDevice; onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    private static final int M_PHONE_STATE = 778;
    /**
     * Holds the permission dialog from readDevice so onPause can dismiss it while the activity is
     * hidden.
     */
    private AlertDialog dialog;
    /**
     * MESSAGE field from the latest userDetails call, shown by the "102" branch of onResponse.
     */
    String message;
    /**
     * Sends the requests and supplies the ps (prefs) and gm (helper) objects used throughout; its
     * replies reach onResponse because this class implements its ResponseListener.
     */
    private RequestHandler requestHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        allMethods = new AllMethods(this);
        requestHandler = new RequestHandler(this);
        prefs = new Prefs(this);

        //this is to prevent screen capture
        allMethods.disableScreenShot(this);

        //check whether they are saved from the start
        if (allMethods.getIdleTime() == 0) {
            // A stored idle time of 0 counts as never set, so this default is written once and
            // later launches keep whatever is saved.
            allMethods.saveIdleTime("120000");
        }
        //bank id
        if (prefs.getBankID().equals("")) {
            prefs.saveBankID();
        }

        //app name
        if (prefs.getAppName().equals("")) {
            prefs.saveAppName();
        }

        //country
        if (prefs.getCountry().equals("")) {
            prefs.saveCountry("KENYA");
        }

        //on first download, mark it as done
        if (allMethods.getIfFirstDownload().equals("")) {
            // Marking the first download stops this block from running again. A customer ID saved
            // during launch is copied into Prefs so the check below finds it.
            allMethods.saveIsFirstDownload();

            //carry over a customer id saved at launch, if any
            if (!allMethods.getCustomerIdLaunch().equals("")) {
                prefs.saveCustomerID(allMethods.getCustomerIdLaunch());
            }
        }

        //check whether there is a customer ID saved
        if (prefs.getCustomerID().equals("")) {
            // For a user with no customer ID the rest of onCreate is skipped, so the PIN form is
            // never built.
            finish(); //close this page so back does not return to it
            startActivity(new Intent(this, RegisterActivate.class));
        } else {
            //there is a customer ID saved, so proceed

            //hide the login page when asked to
            boolean hideLogin = getIntent().getBooleanExtra("Hide_Login", false);
            if (hideLogin) {
                // The task goes to the background but the layout is still built below, so the
                // screen is ready when the user returns to it.
                moveTaskToBack(true); //hide the login page
            }

            //creating layout for login - first init its view
            setContentView(R.layout.activity_login);

            //init screen items here... main LOGO
            ImageView mainLOGO = findViewById(R.id.mainLOGO);

            //clear cache
            AllMethods.deleteCache(this);

            mainLOGO.setImageBitmap(AllMethods.decodeSampledBitmapFromResource(getResources(), R.drawable.shoppers_logo, this));

            //PIN EditText; pasting is blocked
            ETPin = findViewById(R.id.eTPin);
            // Blocks multi-character input such as a paste. Pasting "1234" reports after = 4
            // before the change and count = 4 after it, so the alert shows and the field is
            // cleared. Typing one digit gives 1 in both places and passes through.
            ETPin.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (after > 1) {
                        allMethods.myDialog(Login.this, getString(R.string.alert), getString(R.string.copyPaste));
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (count > 1) {
                        // Clearing fires this watcher again with count 0, so the clear does not
                        // loop.
                        ETPin.setText("");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            //read the saved device id from prefs
            // Asks for the device ID only when none is stored. Login repeats this check.
            if (prefs.getIMEI().equals("")) {
                readDevice();
            }
        }
    }

    /**
     * Each of these takes a View so it can act as a click handler, and opens one screen while
     * leaving login on the back stack.
     */
    public void openAc(View v) {
        startActivity(new Intent(this, BM.class));
    }

    public void becomeMember(View v) {
        startActivity(new Intent(this, AppSettings.class));
    }

    public void registerForMBanking(View v) {
        startActivity(new Intent(this, RegisterMBanking.class));
    }

    public void activation(View v) {
        startActivity(new Intent(this, RecreateKey_Send.class));
    }

    public void signup(View v) {

    }

    public void createPref() {
    }

    //login
    public void loginPage(View v) {
        // Only the login button id is handled; a click from any other view does nothing.
        switch (v.getId()) {
            case R.id.login:
                //check first if phone details have been obtained
                if (prefs.getIMEI().equals("")) {
                    // Without a device ID the permission flow starts and this tap sends nothing,
                    // so the user has to tap login again.
                    readDevice();
                    return;
                }

                //validate login
                if (ETPin.getText().toString().trim().length() < 4) {
                    ETPin.setError(getString(R.string.pleaseTPin));
                    return;
                }

                //send login details to api
                allMethods.saveRandomKey(new CreateRandomKey().GetKey());
                // The request is a chain of NAME:value pairs ending in ":". The PIN is trimmed to
                // match the length check above.
                requestHandler.request = "FORMID:LOGIN:DEVICEID:" + requestHandler.ps.getIMEI() + ":UNIQUEID:" + requestHandler.ps.randomUuid() + ":LOGINMPIN:" + ETPin.getText().toString().trim()
                        + ":BANKID:"+prefs.getBankID()+":";
                // The empty tag sends the reply to the login branch of onResponse, not the
                // "CUST-NO" branch.
                requestHandler.get(this, requestHandler.request, getString(R.string.loggingIn),"");

                //clear textview after api call
                ETPin.setText("");
                break;
        }
    }
    /**
     * Asks for the customer number using the first alias; the reply comes back tagged "CUST-NO".
     * If building the request throws, nothing is sent: the progress dialog closes and the generic
     * alert shows.
     */
    public void getCustNumber() {
        try {
            String firstAlias = requestHandler.ps.getAliases().get(0);
            requestHandler.request = "FORMID:B-:MERCHANTID:VALIDATEACCOUNT:BANKACCOUNTID:" + firstAlias + ":INFOFIELD1:"+prefs.getUserIDNumber()+":INFOFIELD2:"+prefs.getUserPhone()
                        +":INFOFIELD4:"+prefs.getUserEmail()+":DEVICEID:" + prefs.getIMEI() + ":UNIQUEID:" + prefs.randomUuid() + ":";
                requestHandler.get(this, requestHandler.request, getString(R.string.processing_), "CUST-NO");
            } catch (Exception ignore) {
                requestHandler.progressDialog("0");
                requestHandler.gm.myDialog(this, getString(R.string.alert), getString(R.string.tryLater));
            }
    }

    @Override
    public void onResponse(String response, String from) {
        // The tag picks the branch: an empty tag means a login reply and "CUST-NO" means a
        // customer-number reply. A reply with too few tokens throws on the array index and lands
        // in the catch below.
        try {
            if (!from.equals("CUST-NO")) {
                String[] parts = response.split(":");
                // The code and message are the 2nd and 4th colon tokens, so "A:000:B:Hello" gives
                // code "000" and message "Hello".
                String errorCode = parts[1];
                String errorMessage = parts[3];
                switch (errorCode) {
                    // "000", "OK" and "197" take the same steps. The progress dialog stays open
                    // because getCustNumber starts another request, and the CUST-NO reply closes
                    // it.
                    case "000":
                        userDetails(response, true);
                        requestHandler.ps.saveFirstTimeUser(false);
                        requestHandler.ps.saveDoneTrx(true);
                        getCustNumber();
                        break;
                    // "101" stores the user's details but flags a first-time user and skips the
                    // customer-number request. Only the welcome dialog opens.
                    case "101":
                        //first login: show the welcome message
                        requestHandler.progressDialog("0");
                        userDetails(response, true);
                        requestHandler.ps.saveFirstTimeUser(true);
                        Intent welcomeIntent = new Intent(this, SuccessDialog.class);
                        welcomeIntent.putExtra("message", getText(R.string.welcome) + "\n" + getString(R.string.firstLogin));
                        startActivity(welcomeIntent);
                        break;
                    case "OK":
                        userDetails(response, true);
                        requestHandler.ps.saveFirstTimeUser(false);
                        requestHandler.ps.saveDoneTrx(true);
                        getCustNumber();
                        break;
                    case "197":
                        userDetails(response, true);
                        requestHandler.ps.saveFirstTimeUser(false);
                        requestHandler.ps.saveDoneTrx(true);
                        getCustNumber();
                        break;
                case "102":
                    //show the message sent with the response
                    requestHandler.progressDialog("0");
                    // Passing false skips every save and only refreshes message, which the next
                    // line shows.
                    userDetails(response, false);
                    requestHandler.gm.myDialog(Login.this, getString(R.string.alert), message);
                    break;
                default:
                    requestHandler.progressDialog("0");
                    // Any other code shows the reply's own fourth token as the alert text.
                    requestHandler.gm.myDialog(Login.this, getString(R.string.alert), errorMessage);
                }
            } else {
                // Pipes become colons so pipe-joined subfields become separate tokens. For
                // example, "A:OK:B:Done:C:x|12345" splits into seven tokens, and parts[6] is
                // "12345".
                String[] parts = response.replace("|", ":").split(":");
                String errorCode = parts[1];
                String errorMessage = parts[3];
                switch (errorCode) {
                    case "OK":
                        prefs.setCustNo(parts[6]);
                        // The number is read back from Prefs, and only a non-null value closes the
                        // dialog and opens the main menu.
                        if (prefs.getCustNo() != null) {
                            requestHandler.progressDialog("0");
                            Intent mainMenuIntent = new Intent(this, ShoppersMainMenu.class);
                            // With CLEAR_TOP, if the main menu is already in the task, the
                            // activities above it are removed instead of stacking a second copy.
                            mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainMenuIntent);
                        }
                        break;
                    // "091" and the default case do the same thing: set the missed-transaction
                    // flag and show the reply text followed by the try_after string.
                    case "091":
                        //missed trx
                        requestHandler.progressDialog("0");
                        errorMessage = parts[3];
                        requestHandler.ps.saveMissTrx(true);
                        Intent missedTrx = new Intent(this, SuccessDialog.class);
                        missedTrx.putExtra("message", errorMessage + getString(R.string.try_after));
                        startActivity(missedTrx);
                        break;
                    default:
                        requestHandler.progressDialog("0");
                        errorMessage = parts[3];
                        requestHandler.ps.saveMissTrx(true);
                        Intent other = new Intent(this, SuccessDialog.class);
                        other.putExtra("message", errorMessage + getString(R.string.try_after));
                        startActivity(other);
                }
            }
        } catch (Exception ex) {
            // Any parse or index error closes the progress dialog, logs the exception text and
            // shows the generic try-later alert.
            requestHandler.progressDialog("0");
            requestHandler.gm.LogThis("Format Error ► " + ex.getMessage());
            requestHandler.gm.myDialog(this, getString(R.string.alert), getString(R.string.tryLater));
        }
    }

    private void userDetails(String response, Boolean getDetails) {
        //data
        String[] fields = response.split(":");
        // The arrays are sized for alternating NAME:value tokens. "CUSTOMERID:7:COUNTRY:KE" has 4
        // tokens, so each array holds 2. An odd count rounds down, so 5 tokens also give 2.
        String[] fieldNames = new String[fields.length / 2];
        String[] fieldValues = new String[fields.length / 2];
        requestHandler.gm.separate(response, ":", fieldNames, fieldValues);
        // Only a full login reply saves the profile fields. With false the method only updates
        // message.
        if (getDetails) {
            //saving customer id
            requestHandler.ps.saveCustomerID(requestHandler.gm.FindInArray(fieldNames, fieldValues, "CUSTOMERID"));
            //save country
            requestHandler.ps.saveCountry(requestHandler.gm.FindInArray(fieldNames, fieldValues, "COUNTRY"));
            //save my name
            requestHandler.ps.saveFName(((String.valueOf(requestHandler.gm.FindInArray(fieldNames, fieldValues, "FIRSTNAME").charAt(0))).toUpperCase()) + (requestHandler.gm.FindInArray(fieldNames, fieldValues, "FIRSTNAME").substring(1)).toLowerCase());
            // The full user name keeps the server's casing and joins first and last names with one
            // space.
            requestHandler.ps.saveUserName((requestHandler.gm.FindInArray(fieldNames, fieldValues, "FIRSTNAME")) + " " + (requestHandler.gm.FindInArray(fieldNames, fieldValues, "LASTNAME")));
            //save bank name
            requestHandler.ps.saveBankName(requestHandler.gm.FindInArray(fieldNames, fieldValues, "BANKNAME"));
            //then save accounts and aliases
            String accountIds = "";
            String aliases = "";
            String accountsReceived = requestHandler.gm.FindInArray(fieldNames, fieldValues, "ACCOUNTS").trim();
            // Each comma entry is split at "-" into account ID and alias. "123-Savings,456" gives
            // IDs "123,456," and aliases "Savings:456:". Both strings keep a trailing separator.
            String[] accountEntries = accountsReceived.split(",");
            for (String accountEntry : accountEntries) {
                String[] idSplit = accountEntry.split("-");
                // With more than one dash only the first two pieces count, so "1-A-B" gives ID "1"
                // and alias "A".
                if (idSplit.length > 1) {
                    accountIds = String.format("%s%s,", accountIds, idSplit[0]);
                    aliases = String.format("%s%s:", aliases, idSplit[1]);
                } else {
                    // An entry with no dash serves as both the account ID and the alias.
                    accountIds += accountEntry + ",";
                    aliases += accountEntry + ":";
                }
            }
            requestHandler.ps.saveAccountIDS(accountIds);
            requestHandler.ps.saveAliases(aliases);
            //save phone number
            requestHandler.ps.saveUserPhone(requestHandler.gm.FindInArray(fieldNames, fieldValues, "MOBILENUMBER"));
            //save email address
            requestHandler.ps.saveUserEmail(requestHandler.gm.FindInArray(fieldNames, fieldValues, "EMAIL"));
            //save id number
            requestHandler.ps.saveUserIDNumber(requestHandler.gm.FindInArray(fieldNames, fieldValues, "IDNUMBER"));
            //save limit status
            requestHandler.ps.saveLimitStatus(requestHandler.gm.FindInArray(fieldNames, fieldValues, "LIMITSTATUS"));
            //save limit amount
            requestHandler.ps.saveLimitAmount(requestHandler.gm.FindInArray(fieldNames, fieldValues, "LIMITAMOUNT"));
            //save limit message
            requestHandler.ps.saveLimitMessage(requestHandler.gm.FindInArray(fieldNames, fieldValues, "LIMITMESSAGE"));
            // save date
            requestHandler.ps.saveDate(requestHandler.gm.FindInArray(fieldNames, fieldValues, "CURRDATE"));
        }
        // Runs on every call, including getDetails false, so the "102" branch always has the
        // latest MESSAGE.
        message = requestHandler.gm.FindInArray(fieldNames, fieldValues, "MESSAGE");
    }


    /**
     * Generates the device ID only when the phone-state permission is granted and no rationale is
     * due. Otherwise it shows a dialog explaining the request.
     */
    @SuppressLint("HardwareIds")
    private void readDevice() {
        //request permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_PHONE_STATE)) {
            //call prefs class to generate imei
            prefs.genIMEI();
        } else {
            //ask for phone permission
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.permissionDevice)
                    .setPositiveButton(getString(R.string.ok), (dialogInterface, id) -> {
                        // The request code routes the user's answer to onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, M_PHONE_STATE);
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton("Cancel", (dialogInterface, id) -> finish());
            // Saved so onPause can dismiss it and it does not outlive the hidden window.
            dialog = builder.show();
        }
    }

    /**
     * The PIN is cleared whenever the screen returns. The two custom-action receivers and the
     * connectivity receiver registered here must all be unregistered in onPause; unregistering one
     * that was never registered throws IllegalArgumentException.
     */
    @Override
    protected void onResume() {
        //clear textview on resume
        ETPin.setText("");
        //start listening for network connection changes
        registerReceiver(noConnection, new IntentFilter("OFF"));
        registerReceiver(thereIsConnection, new IntentFilter("ON"));
        registerReceiver(allMethods.Network,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResume();
    }

    /**
     * The no-network prompt shows only when none exists or the current one is hidden, so repeated
     * broadcasts do not stack dialogs.
     */
    private final BroadcastReceiver noConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //show net dialog
            if (allMethods.net == null || !allMethods.net.isShowing()) {
                allMethods.promptUser(Login.this);
            }
        }
    };

    private final BroadcastReceiver thereIsConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //dismiss net dialog
            if (allMethods.net != null) {
                allMethods.net.dismiss();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == M_PHONE_STATE) {
            // A denial closes the login screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Once granted, readDevice takes its first branch and generates the ID.
                readDevice();
            } else {
                //user checked neverAskAgain
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    // This branch runs only when grantResults is empty. If no rationale is due,
                    // the app's system settings page opens so the user can grant access there;
                    // otherwise the ID is generated directly.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    allMethods.ToastMessageLong(this, getString(R.string.enablePhone));
                } else {
                    //call prefs class to generate imei
                    prefs.genIMEI();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Open dialogs are dismissed so they do not stay attached to a paused window. Then the
        // three receivers from onResume are unregistered.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (allMethods.net != null) {
            allMethods.net.dismiss();
        }
        unregisterReceiver(allMethods.Network); //stop listening for connection
        unregisterReceiver(thereIsConnection); //stop listening for connection
        unregisterReceiver(noConnection);//stop listening for connection
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes any dialogs still open before the activity is destroyed.
        if (allMethods.mDialog != null) {
            allMethods.mDialog.dismiss();
        }
        allMethods.progressDialog("0");
        super.onDestroy();
    }
}
