/*
 * Lets a signed-in user start a mobile-money deposit, withdrawal or airtime top-up from a screen
 * with a navigation drawer. Tapping an option calls mMOption, which builds a fresh popup dialog,
 * binds every form field, shows only the chosen section and wires that section's submit button
 * through deposit, withdraw or airtimeTopUp. Each submit validates the inputs, fills a shared
 * confirmation dialog and, on yes, sends a colon-delimited request string through RequestHandler,
 * tagged MMDEP, MMWDRW or MMAIR. onResponse matches that tag, clears the fields, calls
 * saveMissTrx(false) and replaces this activity with SuccessDialog. getAccounts runs in onCreate
 * so that all three spinners share a ready adapter.
 */
package com.galtalor.shoppersMenu;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galtalor.R;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.BaseAct;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.RequestHandler;
import com.galtalor.recursiveClasses.SuccessDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Acts as the drawer's item listener and as the RequestHandler response listener, so replies to
 * rh.get arrive in onResponse with the tag passed to that call.
 */
public class ShoppersMobileMoney extends BaseAct implements NavigationView.OnNavigationItemSelectedListener, RequestHandler.ResponseListener {
    AllMethods am;
    RequestHandler rh;
    /**
     * Both dialogs are rebuilt on every mMOption call, and confirmDialog's message and yes/no
     * listeners are overwritten on every valid submit, so yes only ever sends the most recently
     * confirmed request.
     */
    Dialog dialog, confirmDialog;
    Prefs ps;
    /**
     * One adapter instance backs the deposit, withdrawal and top-up spinners. It is built once, in
     * getAccounts.
     */
    ArrayAdapter<String> adapter;
    LinearLayout popDeposit, popWithdraw, popAirtime;
    RadioGroup rgDeposit, rgISP, rgAirtime, rgNo;
    RadioButton radNoneDeposit, radMyFosaAcc, radOtherFosaAcc, radISPNone, radMpesa, radAirtelM;
    RadioButton radAirtimeNone, radSaf, radAirtel, radTelkom, radMyNo, radOtherNo;
    EditText edtOtherFosaAcc, edtDepPhone, edtDepositAmt, edtTopupPhone;
    EditText edtTopupAmt, edtTopupPIN;
    com.google.android.material.textfield.TextInputEditText edtWdwPhone;
    com.google.android.material.textfield.TextInputEditText edtWdwAmt;
    com.google.android.material.textfield.TextInputEditText edtWdwPIN;
    TextInputLayout lay_other_fosa_acc;
    LinearLayout layOtherNo, lay_my_accounts;
    Spinner spnFosaAcc, spnWdwFosaAcc, spnTopupAcc;
    TextView tvMyNo, txtMessage, yesBTN, noBTN;
    Button btnDepositNow, btnWithdrawNow, btnTopupNow;
    /**
     * These are fields rather than locals because the yes-button lambdas read them after the
     * submit handler returns. Each keeps the value from its most recent assignment until it is
     * assigned again.
     */
    String merchID, airMerchID, depAccNo, wdwPhone;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoppers_mobile_money);
        am = new AllMethods(this);
        rh = new RequestHandler(this);
        ps = new Prefs(this);
        drawer = findViewById(R.id.drawer);
        NavigationView navigationView = findViewById(R.id.nav_View);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Ties the drawer to the toolbar's navigation icon. The overridden callbacks only delegate
        // to the base class.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Triggered once a drawer has moved to a fully closed state.
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Triggered once a drawer has moved to a fully opened state.
                super.onDrawerOpened(drawerView);
            }
        };
        // syncState matches the indicator to the drawer's current state, and registering the
        // toggle as a listener keeps it in step as the drawer slides.
        toggle.syncState();
        drawer.addDrawerListener(toggle);
        // Replaces the default toolbar click handling. isDrawerVisible is also true for a partly
        // open drawer, so a tap while it is sliding closes it.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerVisible(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
        navigationView.setNavigationItemSelectedListener(this);
        // Runs before any option can be tapped, because mMOption attaches the adapter field to its
        // spinners.
        getAccounts();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Navigation for the chosen id is delegated to AllMethods. The drawer is then closed, and
        // returning true marks the item as handled.
        am.Menu_Item_Clicked(this, id);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise it finishes this activity directly instead
        // of calling the default back handling.
        if (drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START);
        }else {
            finish();
        }
    }

    /**
     * Takes a View so it can serve as a click handler that opens the drawer from the start edge.
     */
    public void openMenuDrawer(View view) {
        drawer.openDrawer(GravityCompat.START);
    }

    public void logout(View view) {
        am.out();
    }

    public void getAccounts() {
        // Spinner entries come from the stored aliases. The submit handlers treat the entry
        // "Select account" as meaning no account was chosen.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rh.ps.getAliases());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    public void mobileMoneyOption(View view) {
        // Maps the tapped tile's id to the option string that mMOption compares. Any other id does
        // nothing.
        switch (view.getId()) {
            case R.id.lay_deposit:
                mMOption("DEPOSIT");
                break;
            case R.id.lay_withdraw:
                mMOption("WITHDRAW");
                break;
            case R.id.lay_airtime:
                mMOption("AIRTIME-TOP-UP");
                break;
        }
    }

    public void mMOption(String option) {
        // A new Dialog is inflated on each call, so every form field reference below is replaced
        // and no input carries over from an earlier popup.
        dialog = new Dialog(this);
        // The transparent window background lets the layout's own shape show, and the no-title
        // feature is requested before setContentView.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_mobile_money_popup);
        // The confirmation dialog is rebuilt here too, so txtMessage, yesBTN and noBTN point at a
        // dialog that belongs to this popup.
        loadConfirmDialog();
        popDeposit = dialog.findViewById(R.id.popDeposit);
        popWithdraw = dialog.findViewById(R.id.popWithdraw);
        popAirtime = dialog.findViewById(R.id.popAirtime);

        //Deposit
        rgDeposit = dialog.findViewById(R.id.rgDeposit);
        radNoneDeposit = dialog.findViewById(R.id.radNoneDeposit);
        radMyFosaAcc = dialog.findViewById(R.id.radMyFosaAcc);
        radOtherFosaAcc = dialog.findViewById(R.id.radOtherFosaAcc);
        lay_my_accounts = dialog.findViewById(R.id.lay_my_accounts);
        lay_other_fosa_acc = dialog.findViewById(R.id.lay_other_fosa_acc);
        spnFosaAcc = dialog.findViewById(R.id.spnFosaAcc);
        edtOtherFosaAcc = dialog.findViewById(R.id.edtOtherFosaAcc);
        edtDepPhone = dialog.findViewById(R.id.edtDepPhone);
        edtDepositAmt = dialog.findViewById(R.id.edtDepositAmt);
        btnDepositNow = dialog.findViewById(R.id.btnDepositNow);
        // Both deposit account inputs stay hidden until a radio choice in deposit() reveals one of
        // them.
        lay_my_accounts.setVisibility(View.GONE);
        lay_other_fosa_acc.setVisibility(View.GONE);
        // The deposit phone is preset from the stored user phone and disabled, so the user cannot
        // edit it directly.
        edtDepPhone.setText(rh.ps.getUserPhone());
        edtDepPhone.setEnabled(false);
        spnFosaAcc.setAdapter(adapter);

        //Withdraw
        spnWdwFosaAcc = dialog.findViewById(R.id.spnWdwFosaAcc);
        rgISP = dialog.findViewById(R.id.rgISP);
        radISPNone = dialog.findViewById(R.id.radISPNone);
        radMpesa = dialog.findViewById(R.id.radMpesa);
        radAirtelM = dialog.findViewById(R.id.radAirtelM);
        // The Airtel Money choice is hidden, which leaves Mpesa as the only visible provider
        // besides the none option.
        radAirtelM.setVisibility(View.GONE);
        edtWdwPhone = dialog.findViewById(R.id.edtWdwPhone);
        edtWdwAmt = dialog.findViewById(R.id.edtWdwAmt);
        edtWdwPIN = dialog.findViewById(R.id.edtWdwPIN);
        btnWithdrawNow = dialog.findViewById(R.id.btnWithdrawNow);
        rgNo = dialog.findViewById(R.id.rgNo);
        radMyNo = dialog.findViewById(R.id.radMyNo);
        radOtherNo = dialog.findViewById(R.id.radOtherNo);
        tvMyNo = dialog.findViewById(R.id.tvMyNo);
        layOtherNo = dialog.findViewById(R.id.layOtherNo);
        // The user's own number is shown as text. The field for another number stays hidden until
        // radOtherNo is chosen.
        tvMyNo.setText(ps.getUserPhone());
        layOtherNo.setVisibility(View.GONE);
        spnWdwFosaAcc.setAdapter(adapter);

        //Topup
        rgAirtime = dialog.findViewById(R.id.rgAirtime);
        radAirtimeNone = dialog.findViewById(R.id.radAirtimeNone);
        radSaf = dialog.findViewById(R.id.radSaf);
        radAirtel = dialog.findViewById(R.id.radAirtel);
        radTelkom = dialog.findViewById(R.id.radTelkom);
        edtTopupPhone = dialog.findViewById(R.id.edtTopupPhone);
        edtTopupAmt = dialog.findViewById(R.id.edtTopupAmt);
        edtTopupPIN = dialog.findViewById(R.id.edtTopupPIN);
        spnTopupAcc = dialog.findViewById(R.id.spnTopupAcc);
        btnTopupNow = dialog.findViewById(R.id.btnTopupNow);
        spnTopupAcc.setAdapter(adapter);

        // All three sections live in one layout. Only the matching section is shown, and only its
        // method wires listeners, so the buttons in hidden sections have none.
        if (option.equals("DEPOSIT")) {
            popDeposit.setVisibility(View.VISIBLE);
            popWithdraw.setVisibility(View.GONE);
            popAirtime.setVisibility(View.GONE);
            deposit();
        } else if (option.equals("WITHDRAW")) {
            popDeposit.setVisibility(View.GONE);
            popWithdraw.setVisibility(View.VISIBLE);
            popAirtime.setVisibility(View.GONE);
            withdraw();
        } else if (option.equals("AIRTIME-TOP-UP")) {
            popDeposit.setVisibility(View.GONE);
            popWithdraw.setVisibility(View.GONE);
            popAirtime.setVisibility(View.VISIBLE);
            airtimeTopUp();
        }
        // The dialog is shown last, after the chosen section's listeners are in place.
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fills all three phone fields from a returned content URI, without checking requestCode
        // or resultCode. Null data and a null URI each show a different toast.
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                Cursor c = null;
                try {
                    // The projection asks for the number and type, but only column 0, the number,
                    // is read.
                    c = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,}, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        String number = c.getString(0);
                        // Worked example: "+254 712-345" becomes "254 712-345" after the replace
                        // and trim, and stripSeparators then gives "254712345".
                        number = number.replace("+", "").trim();
                        edtDepPhone.setText(PhoneNumberUtils.stripSeparators(number));
                        edtWdwPhone.setText(PhoneNumberUtils.stripSeparators(number));
                        edtTopupPhone.setText(PhoneNumberUtils.stripSeparators(number));
                    }
                } finally {
                    // Closing the cursor in finally releases it even if reading the row throws.
                    if (c != null) {
                        c.close();
                    }
                }
            } else {
                am.ToastMessage(getApplicationContext(), getString(R.string.plstryAgn));
            }
        } else {
            am.ToastMessage(getApplicationContext(), getString(R.string.errRetrievingPhone));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the yes/no confirmation dialog and caches its message and button views, which the
     * three submit handlers fill later.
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

    public void deposit() {
        try {
            // Swaps between the own-account spinner and the free-text account field. If the none
            // option is chosen, neither branch runs and the current visibility stays as it is.
            rgDeposit.setOnCheckedChangeListener((group, checkedId) -> {
                if (radMyFosaAcc.isChecked()) {
                    lay_my_accounts.setVisibility(View.VISIBLE);
                    lay_other_fosa_acc.setVisibility(View.GONE);
                } else if (radOtherFosaAcc.isChecked()) {
                    lay_my_accounts.setVisibility(View.GONE);
                    lay_other_fosa_acc.setVisibility(View.VISIBLE);
                    edtOtherFosaAcc.requestFocus();
                }
            });
            btnDepositNow.setOnClickListener(v -> {
                try {
                    // The whole click body sits inside a try with an empty catch, so any exception
                    // while reading or validating the form ends the click silently.
                    int checkedId = rgDeposit.getCheckedRadioButtonId();
                    RadioButton checkedButton = rgDeposit.findViewById(checkedId);
                    String selectedDepositAcc = checkedButton.getText().toString();
                    String selectedFosaAcc = spnFosaAcc.getSelectedItem().toString();
                    String otherFosaAcc = edtOtherFosaAcc.getText().toString();
                    String depPhone = edtDepPhone.getText().toString();
                    String depAmount = edtDepositAmt.getText().toString();
                    // The checks run in order, and the first one that fails reports and stops. For
                    // example, with radMyFosaAcc checked and the spinner still on "Select
                    // account", only the "Select Fosa account" toast appears.
                    if (radNoneDeposit.isChecked()) {
                        Toast.makeText(this, "Deposit account required", Toast.LENGTH_SHORT).show();
                    } else if (radMyFosaAcc.isChecked() && selectedFosaAcc.equals("Select account")) {
                        Toast.makeText(this, "Select Fosa account", Toast.LENGTH_SHORT).show();
                    } else if (radOtherFosaAcc.isChecked() && otherFosaAcc.length() == 0) {
                        edtOtherFosaAcc.setError("Enter Fosa account");
                    } else if (depPhone.length() == 0) {
                        edtDepPhone.setError("Enter mobile number");
                    } else if (depAmount.length() == 0) {
                        edtDepositAmt.setError("Enter amount");
                    } else {
                        // The earlier checks have already passed, so whichever account radio is
                        // checked supplies a non-empty depAccNo here.
                        if (radMyFosaAcc.isChecked() && !selectedFosaAcc.equals("Select account")) {
                            depAccNo = selectedFosaAcc;
                        } else if (radOtherFosaAcc.isChecked() && otherFosaAcc.length() != 0) {
                            depAccNo = otherFosaAcc;
                        }
                        // Joins the localized pieces with the entered amount, phone and account
                        // into the text shown for confirmation.
                        String message = getString(R.string.deposit) + " " + getString(R.string.kes) + " " + depAmount + getString(R.string._00) + getString(R.string.from) + " " + depPhone + getString(R.string.to) + " " + depAccNo;
                        txtMessage.setText(message);
                        // Both listeners are replaced on every valid submit, so the values
                        // captured here are the ones sent.
                        noBTN.setOnClickListener(view -> confirmDialog.dismiss());
                        yesBTN.setOnClickListener(view -> {
                            // Uses a fixed merchant id and action DEPOSIT. ps.randomUuid() is
                            // called each time yes is pressed, so every send carries a new unique
                            // id.
                            rh.request = "FORMID:" + "M-:" + "MERCHANTID:" + "006001015:" + "ACCOUNTID:" + depAccNo + ":AMOUNT:" + depAmount + ":DEVICEID:" + ps.getIMEI() + ":UNIQUEID:" + ps.randomUuid() + ":ACTION:DEPOSIT:INFOFIELD2:DMpesa:";
                            // The MMDEP tag routes the reply to the deposit branch of onResponse.
                            // Both dialogs close at once, without waiting for that reply.
                            rh.get(this, rh.request, getString(R.string.depositing_wait), "MMDEP");
                            confirmDialog.dismiss();
                            dialog.dismiss();
                        });
                        confirmDialog.show();
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void withdraw() {
        try {
            // Choosing my number clears any typed other number. Choosing another number reveals
            // its field and focuses it.
            rgNo.setOnCheckedChangeListener((group, checkedId) -> {
                if (radMyNo.isChecked()) {
                    tvMyNo.setVisibility(View.VISIBLE);
                    layOtherNo.setVisibility(View.GONE);
                    edtWdwPhone.setText("");
                } else if (radOtherNo.isChecked()) {
                    tvMyNo.setVisibility(View.GONE);
                    layOtherNo.setVisibility(View.VISIBLE);
                    edtWdwPhone.requestFocus();
                }
            });
            btnWithdrawNow.setOnClickListener(v -> {
                String bankAccount = spnWdwFosaAcc.getSelectedItem().toString();
                int checkedId = rgISP.getCheckedRadioButtonId();
                RadioButton radISP = rgISP.findViewById(checkedId);
                String isp = radISP.getText().toString();
                // Only an other-number entry is normalized. For example, "0712345678" drops its
                // leading 0 and becomes "254712345678", while a number not starting with 0 is kept
                // as typed.
                if (radMyNo.isChecked()) {
                    wdwPhone = tvMyNo.getText().toString().trim();
                } else if (radOtherNo.isChecked()) {
                    wdwPhone = edtWdwPhone.getText().toString().trim();
                    if (wdwPhone.startsWith("0")) {
                        wdwPhone = wdwPhone.substring(1);
                        wdwPhone = "254" + wdwPhone;
                    }
                }
                String amount = edtWdwAmt.getText().toString().trim();
                String pin = edtWdwPIN.getText().toString().trim();
                if (bankAccount.equals("Select account")) {
                    Toast.makeText(this, "Select bank account", Toast.LENGTH_SHORT).show();
                } else if (radISPNone.isChecked()) {
                    Toast.makeText(this, "Select Mpesa", Toast.LENGTH_SHORT).show();
                } else if (wdwPhone.length() == 0) {
                    edtWdwPhone.setError("Enter mobile number");
                } else if (radOtherNo.isChecked() && (edtWdwPhone.getText().toString().trim().length() < 10)) {
                    edtWdwPhone.setError("Mobile number must be 10 digits");
                    Toast.makeText(this, "Mobile number must be 10 digits", Toast.LENGTH_SHORT).show();
                } else if (amount.length() == 0) {
                    edtWdwAmt.setError("Enter amount");
                } else if (pin.length() == 0) {
                    edtWdwPIN.setError("Enter PIN");
                } else {
                    // The merchant id is chosen by matching the provider radio's visible label
                    // exactly.
                    if (isp.equals("Mpesa"))
                        merchID = "006001001";
                    else if (isp.equals("Airtel Money"))
                        merchID = "";
                    String message = getString(R.string.withdraw) + " " + getString(R.string.kes) + " " + amount + getString(R.string._00) + getString(R.string.from) + " " + bankAccount + getString(R.string.to) + " " + wdwPhone;
                    txtMessage.setText(message);
                    noBTN.setOnClickListener(view -> confirmDialog.dismiss());
                    yesBTN.setOnClickListener(view -> {
                        // Sent as a PAYBILL action: the spinner account goes in BANKACCOUNTID, the
                        // target phone in ACCOUNTID, and the entered PIN in TMPIN.
                        rh.request = "FORMID:" + "M-:" + "MERCHANTID:" + merchID + ":BANKACCOUNTID:" + bankAccount + ":ACCOUNTID:" + wdwPhone + ":AMOUNT:" + amount + ":MESSAGE:Q:TMPIN:" + pin + ":DEVICEID:" + ps.getIMEI() + ":UNIQUEID:" + ps.randomUuid() + ":ACTION:PAYBILL:";
                        // The MMWDRW tag routes the reply to the withdrawal branch of onResponse.
                        rh.get(this, rh.request, getString(R.string.withdrawing_wait), "MMWDRW");
                        confirmDialog.dismiss();
                        dialog.dismiss();
                    });
                    confirmDialog.show();
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void airtimeTopUp() {
        try {
            btnTopupNow.setOnClickListener(v -> {
                int checkedId = rgAirtime.getCheckedRadioButtonId(); //Selected radio
                RadioButton radProvider = rgAirtime.findViewById(checkedId); //Selected radio button
                String provider = radProvider.getText().toString(); // Selected radio button text

                // The top-up phone is trimmed but not rewritten, unlike the withdrawal number.
                String airNo = edtTopupPhone.getText().toString().trim();
                String fosaAccNo = spnTopupAcc.getSelectedItem().toString(); // Selected spinner Item
                String airAmt = edtTopupAmt.getText().toString().trim();
                String pin = edtTopupPIN.getText().toString().trim();

                // The checks run in order: provider, then phone, account, amount and PIN. The
                // first one that fails reports and stops.
                if (radAirtimeNone.isChecked()) {
                    Toast.makeText(this, "Select service provider", Toast.LENGTH_SHORT).show();
                } else if (airNo.length() == 0) {
                    edtTopupPhone.setError("Enter mobile number");
                } else if (fosaAccNo.equals("Select account")) {
                    Toast.makeText(this, "Select Fosa account", Toast.LENGTH_SHORT).show();
                } else if (airAmt.length() == 0) {
                    edtTopupAmt.setError("Enter amount to topup");
                } else if (pin.length() == 0) {
                    edtTopupPIN.setError("Enter PIN");
                } else {
                    // Maps the exact provider label to airMerchID. A label matching none of the
                    // three leaves the previous value in place.
                    if (provider.equals("Safaricom"))
                        airMerchID = "CSSAFCOMKE";
                    else if (provider.equals("Airtel"))
                        airMerchID = "CSAIRTELKE";
                    else if (provider.equals("Telkom"))
                        airMerchID = "CSORANGEKE";
                    String message = getString(R.string.buy) + " " + getString(R.string.kes) + " " + airAmt + getString(R.string._00) + " " + getString(R.string.airtime) + getString(R.string.to) + " " + airNo + getString(R.string.from) + " " + fosaAccNo;
                    txtMessage.setText(message);
                    noBTN.setOnClickListener(view -> confirmDialog.dismiss());
                    yesBTN.setOnClickListener(view -> {
                        // Has the same PAYBILL shape as a withdrawal, but with MESSAGE set to True
                        // and the top-up phone as ACCOUNTID.
                        rh.request = "FORMID:" + "M-:" + "MERCHANTID:" + airMerchID + ":BANKACCOUNTID:" + fosaAccNo + ":ACCOUNTID:" + airNo + ":AMOUNT:" + airAmt + ":MESSAGE:True:TMPIN:" + pin + ":DEVICEID:" + ps.getIMEI() + ":UNIQUEID:" + ps.randomUuid() + ":ACTION:PAYBILL:";
                        // The MMAIR tag routes the reply to the top-up branch of onResponse.
                        rh.get(this, rh.request, getString(R.string.buying_airtime_wait), "MMAIR");
                        confirmDialog.dismiss();
                        dialog.dismiss();
                    });
                    confirmDialog.show();
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResponse(String response, String from) {
        try {
            // Keeps only the text before the first colon. For example, "Success:ref" gives
            // "Success", and a response with no colon is kept whole.
            String msg = response.split(":")[0];
            // These cases match the tags passed to rh.get. Any other tag falls through with no
            // action.
            switch (from) {
                case "MMDEP":
                    edtOtherFosaAcc.setText("");
                    edtDepPhone.setText("");
                    edtDepositAmt.setText("");
                    // Each successful branch calls saveMissTrx(false) before leaving the screen.
                    rh.ps.saveMissTrx(false);
                    // finish only schedules this activity's destruction, so startActivity still
                    // runs from it, and SuccessDialog shows msg.
                    finish();
                    startActivity(new Intent(getApplicationContext(), SuccessDialog.class).putExtra("message", msg));
                    break;
                case "MMWDRW":
                    edtWdwPhone.setText("");
                    edtWdwAmt.setText("");
                    edtWdwPIN.setText("");
                    rh.ps.saveMissTrx(false);
                    finish();
                    startActivity(new Intent(getApplicationContext(), SuccessDialog.class).putExtra("message", msg));
                    break;
                case "MMAIR":
                    edtTopupPhone.setText("");
                    edtTopupAmt.setText("");
                    edtTopupPIN.setText("");
                    rh.ps.saveMissTrx(false);
                    finish();
                    startActivity(new Intent(getApplicationContext(), SuccessDialog.class).putExtra("message", msg));
                    break;
            }
        } catch (Exception e) {
            // A null response, or a failure in any branch, is logged through rh.gm, and an alert
            // dialog asks the user to try later.
            rh.gm.LogThis("Format Error ► " + e.getMessage());
            rh.gm.myDialog(this, getString(R.string.alert), getString(R.string.tryLater));
        }
    }
}
