/*
 * Runs a drawer-navigated screen where tapping a utility tile opens a payment dialog, checks the
 * account with a server request and then confirms and sends a bill payment. selUtilItem maps the
 * tapped tile to a type string for Utility, which builds the dialog, sets per-type visibility and
 * merchID, wires its buttons through payUtilityBill and fills the account spinner. Validation and
 * payment both go through requestHandler.get, whose replies come back to onResponse tagged
 * "ValUtilAcc" or "PayUTL". The dialog views, selUtilType and merchID are shared fields rewritten
 * on each Utility call, so every handler works on the most recently opened dialog.
 */
package com.galtalor.shoppersMenu;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.galtalor.recursiveClasses.RequestHandler;
import com.galtalor.recursiveClasses.SuccessDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ShoppersUtilities extends BaseAct implements NavigationView.OnNavigationItemSelectedListener, RequestHandler.ResponseListener {

    AllMethods allMethods;
    RequestHandler requestHandler;
    private DrawerLayout drawer;
    /**
     * dialog is rebuilt on each Utility call, while confirmDialog is built once in onCreate and
     * reused for each payment confirmation.
     */
    Dialog dialog, confirmDialog;
    RadioGroup rgKplc, rgZuku;
    RadioButton radKplcNone, radKPostPaid, radKPrePaid, radZukuNone, radTriple, radSatellite, radZPhone;
    LinearLayout popKPLC, lay_after_val;
    ImageView utilImageView;
    TextView tvUtilType, txtMessage, yesBTN, noBTN;
    /**
     * selUtilType picks the reply parser in onResponse; merchID is set per type in Utility and can
     * be overwritten by the radio choices in the button handlers.
     */
    String selUtilType, merchID;
    EditText edtUtilAccNo, edtUtilAccName, edtBillAmt, edtPIN;
    TextInputEditText edtAmtDue, edtDueDate;
    Spinner spnFosaAcc;
    TextInputLayout lay_acc_name, lay_edtAmtDue, lay_edtDueDate;
    Button btnValidate, btnPayBill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoppers_utilities);

        allMethods = new AllMethods(this);
        requestHandler = new RequestHandler(this);
        drawer = findViewById(R.id.drawer);

        NavigationView navigationView = findViewById(R.id.nav_View);
        Toolbar toolbar = findViewById(R.id.toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Syncs the toolbar icon with the drawer's current open or closed state.
        toggle.syncState();
        drawer.addDrawerListener(toggle);

        // A toolbar navigation click toggles the drawer instead of only opening it.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerVisible(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
                else drawer.openDrawer(GravityCompat.START);
            }
        });

        navigationView.setNavigationItemSelectedListener(this);

        // Built once here so that getOtherDetails can reuse txtMessage, yesBTN and noBTN for every
        // payment.
        loadConfirmDialog();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int selected = item.getItemId();
        // The item id and this activity are handed to AllMethods; returning true marks the item as
        // selected.
        allMethods.Menu_Item_Clicked(this, selected);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise it finishes the activity directly, without
        // calling the superclass.
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
        else finish();
    }

    public void openMenuDrawer(View view) {
        drawer.openDrawer(GravityCompat.START);
    }

    public void logout(View view) {
        allMethods.out();
    }

    /**
     * Maps the tapped tile's id to a type string for Utility; the lay_saf tile only shows a
     * snackbar, and ids not listed do nothing.
     */
    public void selUtilItem(View v) {
        switch (v.getId()) {
            case R.id.lay_kplc:
                Utility("KPLC");
                break;
            case R.id.lay_dstv:
                Utility("DSTV");
                break;
            case R.id.lay_zuku:
                Utility("ZUKU");
                break;
            case R.id.lay_startimes:
                Utility("STARTIMES");
                break;
            case R.id.lay_gotv:
                Utility("GOTV");
                break;
            case R.id.lay_saf:
                Snackbar.make(v, "Service unavailable", Snackbar.LENGTH_SHORT).show();
                break;
            case R.id.lay_water:
                Utility("NAIROBI-WATER");
                break;
            case R.id.lay_jtl:
                Utility("JTL-FAIBA");
                break;
            case R.id.lay_airtel:
                Utility("AIRTEL");
                break;
            case R.id.lay_telkom:
                Utility("TELKOM");
                break;
        }
    }

    /**
     * Creates a fresh dialog on each call, hides every optional field, then per type sets the
     * title, logo, merchID and which of btnValidate, lay_after_val and the radio groups appear.
     * Types that never touch lay_after_val keep it as the layout defines it, and types without
     * btnValidate have no way to validate.
     */
    public void Utility(String utilType) {
        selUtilType = utilType;
        dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_utility_popups);

        popKPLC = dialog.findViewById(R.id.popKPLC);
        popKPLC.setVisibility(View.VISIBLE);
        rgKplc = dialog.findViewById(R.id.rgKplc);
        radKplcNone = dialog.findViewById(R.id.radKplcNone);
        radKPostPaid = dialog.findViewById(R.id.radKPostPaid);
        radKPrePaid = dialog.findViewById(R.id.radKPrePaid);

        rgZuku = dialog.findViewById(R.id.rgZuku);
        radZukuNone = dialog.findViewById(R.id.radZukuNone);
        radTriple = dialog.findViewById(R.id.radTriple);
        radSatellite = dialog.findViewById(R.id.radSatellite);
        radZPhone = dialog.findViewById(R.id.radZPhone);

        utilImageView = dialog.findViewById(R.id.utilImageView);
        tvUtilType = dialog.findViewById(R.id.tvUtilType);

        edtUtilAccNo = dialog.findViewById(R.id.edtUtilAccNo);
        lay_acc_name = dialog.findViewById(R.id.lay_acc_name);
        edtUtilAccName = dialog.findViewById(R.id.edtUtilAccName);
        lay_edtAmtDue = dialog.findViewById(R.id.lay_edtAmtDue);
        edtAmtDue = dialog.findViewById(R.id.edtAmtDue);
        lay_edtDueDate = dialog.findViewById(R.id.lay_edtDueDate);
        edtDueDate = dialog.findViewById(R.id.edtDueDate);

        btnValidate = dialog.findViewById(R.id.btnValidate);

        lay_after_val = dialog.findViewById(R.id.lay_after_val);
        spnFosaAcc = dialog.findViewById(R.id.spnFosaAcc);
        edtBillAmt = dialog.findViewById(R.id.edtBillAmt);
        edtPIN = dialog.findViewById(R.id.edtPIN);
        btnPayBill = dialog.findViewById(R.id.btnPayBill);


        // Everything revealed only after validation starts hidden, along with the validate button,
        // which the branches below re-show per type.
        lay_acc_name.setVisibility(View.GONE);
        lay_edtAmtDue.setVisibility(View.GONE);
        lay_edtDueDate.setVisibility(View.GONE);
        btnValidate.setVisibility(View.GONE);

        rgKplc.setVisibility(View.GONE);
        rgZuku.setVisibility(View.GONE);

        // This type gets no merchID here; it is taken from the rgKplc radio choice when a button
        // is pressed.
        if (utilType.equals("KPLC")) {
            tvUtilType.setText(R.string.kplc_);
            utilImageView.setImageResource(R.drawable.kenyapower);
            btnValidate.setVisibility(View.VISIBLE);
            lay_after_val.setVisibility(View.GONE);
            rgKplc.setVisibility(View.VISIBLE);
        } else if (utilType.equals("NAIROBI-WATER")) {
            tvUtilType.setText(R.string.nai_water);
            utilImageView.setImageResource(R.drawable.nairobiwater);
            merchID = "007001003";
            btnValidate.setVisibility(View.VISIBLE);
            lay_after_val.setVisibility(View.GONE);
        } else if (utilType.equals("DSTV")) {
            tvUtilType.setText(R.string.dstv_);
            utilImageView.setImageResource(R.drawable.dstv);
            merchID = "007001001";
            btnValidate.setVisibility(View.VISIBLE);
            lay_after_val.setVisibility(View.GONE);
        } else if (utilType.equals("ZUKU")) {
            tvUtilType.setText(R.string.zuku_);
            utilImageView.setImageResource(R.drawable.zuku);
            rgZuku.setVisibility(View.VISIBLE);
        } else if (utilType.equals("GOTV")) {
            tvUtilType.setText(R.string.gotv_);
            btnValidate.setVisibility(View.VISIBLE);
            utilImageView.setImageResource(R.drawable.gotv);
            lay_after_val.setVisibility(View.GONE);
            merchID = "007001014";
        } else if (utilType.equals("STARTIMES")) {
            tvUtilType.setText(R.string.startimes_);
            utilImageView.setImageResource(R.drawable.startimes);
            merchID = "007001015";
        } else if (utilType.equals("JTL-FAIBA")) {
            tvUtilType.setText(R.string.faiba);
            utilImageView.setImageResource(R.drawable.faiba);
            merchID = "007001013";
        } else if (utilType.equals("SAFARICOM")) {
            tvUtilType.setText(R.string.saf_postpaid);
            utilImageView.setImageResource(R.drawable.safaricom);
        } else if (utilType.equals("AIRTEL")) {
            tvUtilType.setText(R.string.airtel_postpaid);
            utilImageView.setImageResource(R.drawable.airtel);
            merchID = "007001007";
        } else if (utilType.equals("TELKOM")) {
            tvUtilType.setText(R.string.telkom_postpaid);
            utilImageView.setImageResource(R.drawable.telkom);
            merchID = "007001008";
        }

        // Listeners are attached before showing and capture utilType; both calls need the views
        // found above.
        payUtilityBill(utilType);
        getBankAccounts();
        dialog.show();
    }

    public void loadConfirmDialog() {
        confirmDialog = new Dialog(ShoppersUtilities.this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.setContentView(R.layout.shopppers_confirm_dialog);
        txtMessage = confirmDialog.findViewById(R.id.dialog_message);
        noBTN = confirmDialog.findViewById(R.id.noBTN);
        yesBTN = confirmDialog.findViewById(R.id.yesBTN);

    }

    public void getBankAccounts() {
        // Items are the stored account aliases; getOtherDetails treats an item equal to "Select
        // account" as no choice.
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, requestHandler.ps.getAliases());
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnFosaAcc.setAdapter(arrayAdapter);
    }

    public void payUtilityBill(String utilType) {
        // Requires an account number, then sends a validation request with the merchID for the
        // type.
        btnValidate.setOnClickListener(v -> {
            String accNum = edtUtilAccNo.getText().toString().trim();
            if (accNum.length() == 0) {
                edtUtilAccNo.setError("Enter account number");
            } else if (utilType.equals("KPLC")) {
                if (radKplcNone.isChecked()) {
                    Toast.makeText(ShoppersUtilities.this, "Select Postpaid or Prepaid", Toast.LENGTH_SHORT).show();
                } else if (radKPostPaid.isChecked()) {
                    merchID = "007001002";
                    validateUtilAcc(utilType, merchID, accNum);
                } else if (radKPrePaid.isChecked()) {
                    merchID = "007001012";
                    validateUtilAcc(utilType, merchID, accNum);
                }
            } else {
                validateUtilAcc(utilType, merchID, accNum);
            }
        });

        // Repeats the radio choice at pay time, so a change made after validation decides the
        // merchant used; getOtherDetails then checks the inputs. Any exception thrown here is
        // swallowed, and the click then has no visible effect.
        btnPayBill.setOnClickListener(v -> {
            try {
                if (utilType.equals("KPLC")) {
                    if (radKplcNone.isChecked()) {
                        Toast.makeText(ShoppersUtilities.this, "Select Postpaid or Prepaid", Toast.LENGTH_SHORT).show();
                    } else if (radKPostPaid.isChecked()) {
                        merchID = "007001002";
                        getOtherDetails(utilType, merchID);
                    } else if (radKPrePaid.isChecked()) {
                        merchID = "007001012";
                        getOtherDetails(utilType, merchID);
                    }
                } else if (utilType.equals("ZUKU")) {
                    if (radZukuNone.isChecked()) {
                        Toast.makeText(ShoppersUtilities.this, "Select Zuku option", Toast.LENGTH_SHORT).show();
                    } else if (radTriple.isChecked()) {
                        merchID = "ZUKUTRIPLEPLAY";
                        getOtherDetails(utilType, merchID);
                    } else if (radSatellite.isChecked()) {
                        merchID = "ZUKUSATELLITE";
                        getOtherDetails(utilType, merchID);
                    } else if (radZPhone.isChecked()) {
                        merchID = "ZUKUPHONE";
                        getOtherDetails(utilType, merchID);
                    }
                } else {
                    getOtherDetails(utilType, merchID);
                }
            } catch (Exception ignore) {
            }
        });
    }

    public void validateUtilAcc(String utilType, String merchID, String accNum) {
        // Builds a colon-delimited key:value request; for example merchID "007001003" with account
        // "12345" gives
        // "FORMID:M-:MERCHANTID:007001003:ACCOUNTID:12345:UNIQUEID:<uuid>:ACTION:GETNAME:". The
        // reply comes back to onResponse tagged "ValUtilAcc".
        requestHandler.request = "FORMID:M-:MERCHANTID:" + merchID + ":ACCOUNTID:" + accNum + ":UNIQUEID:"
                + requestHandler.ps.randomUuid() + ":ACTION:GETNAME:";
        requestHandler.get(ShoppersUtilities.this, requestHandler.request, getString(R.string.validating), "ValUtilAcc");
    }


    /**
     * Checks account, spinner choice, amount and PIN in that order and stops at the first missing
     * one. Otherwise it fills the confirm text and replaces the yes and no listeners, so the
     * captured values belong to this attempt only.
     */
    public void getOtherDetails(String utilType, String mrchID) {
        String utilityAccNo = edtUtilAccNo.getText().toString().trim();
        String fosaAcc = spnFosaAcc.getSelectedItem().toString();
        String utilBillAmt = edtBillAmt.getText().toString().trim();
        String pin = edtPIN.getText().toString().trim();

        if (utilityAccNo.length() == 0) edtUtilAccNo.setError("Enter Account Number");
        else if (fosaAcc.equals("Select account"))
            Toast.makeText(ShoppersUtilities.this, "Select Fosa account", Toast.LENGTH_SHORT).show();
        else if (utilBillAmt.length() == 0) edtBillAmt.setError("Enter Amount");
        else if (pin.length() == 0) edtPIN.setError("Enter PIN");
        else {

            // The text joins string resources with the typed amount, the type string and the
            // account number.
            String message = getString(R.string.pay) + " " + getString(R.string.kes) + " " + utilBillAmt
                    + getString(R.string._00) + getString(R.string.to) + " " + utilType + getString(R.string.for_acc) + " " + utilityAccNo;
            txtMessage.setText(message);

            noBTN.setOnClickListener(v -> confirmDialog.dismiss());

            // Yes sends the PAYBILL request with the PIN and closes both dialogs at once, without
            // waiting for the reply tagged "PayUTL".
            yesBTN.setOnClickListener(v -> {
                requestHandler.request = "FORMID:M-:MERCHANTID:" + mrchID + ":BANKACCOUNTID:" + fosaAcc + ":ACCOUNTID:"
                        + utilityAccNo + ":UNIQUEID:" + requestHandler.ps.randomUuid()
                        + ":AMOUNT:" + utilBillAmt + ":MESSAGE:V:TMPIN:" + pin + ":ACTION:PAYBILL:";
                requestHandler.get(this, requestHandler.request, getString(R.string.paying_wait), "PayUTL");
                dialog.dismiss();
                confirmDialog.dismiss();
            });
            confirmDialog.show();
        }
    }

    @Override
    public void onResponse(String response, String what) {
        try {
            switch (what) {
                case "ValUtilAcc":
                    // "|" becomes ":" and the fields are read by position: 0 account, 1 name, 2
                    // amount due, 3 optional due date. For example "123|NAME|450" splits into
                    // three fields, so the due date stays empty; fewer than three fields throws
                    // and ends in the alert below.
                    if (selUtilType.equals("GOTV")) {

                        String[] fields = response.replace("|", ":").split(":");
                        String accNum = fields[0];
                        String accName = fields[1];
                        String amtDue = fields[2];
                        String dueDate = "";
                        if (fields.length == 4) {
                            dueDate = fields[3];
                        }

                        edtUtilAccNo.setText(accNum);
                        edtUtilAccNo.setEnabled(false);
                        edtUtilAccName.setText(accName);
                        lay_acc_name.setVisibility(View.VISIBLE);
                        btnValidate.setVisibility(View.GONE);
                        lay_after_val.setVisibility(View.VISIBLE);

                        edtUtilAccNo.setText(accNum);
                        edtUtilAccNo.setEnabled(false);
                        edtUtilAccName.setText(accName);
                        edtAmtDue.setText(amtDue);
                        edtDueDate.setText(dueDate);

                        lay_acc_name.setVisibility(View.VISIBLE);
                        lay_edtAmtDue.setVisibility(View.VISIBLE);
                        lay_edtDueDate.setVisibility(View.VISIBLE);
                        btnValidate.setVisibility(View.GONE);
                        lay_after_val.setVisibility(View.VISIBLE);
                    } else {
                        // Other replies are read at odd positions: 1 account, 3 name, 5 amount
                        // due, 7 due date. For example "A:111:N:NAME:D:200" has six fields, so the
                        // due date stays empty; only exactly eight fields fill it.
                        String[] fields = response.replace("|", ":").split(":");
                        String accNum = fields[1];
                        String accName = fields[3];
                        // An empty account field leaves the dialog unchanged.
                        if (!accNum.equals("")) {
                            // The prepaid path shows only the name and the pay section.
                            // radKPrePaid exists in every dialog but is checked only when chosen,
                            // so all other types take the branch below.
                            if (radKPrePaid.isChecked()) {

                                edtUtilAccNo.setText(accNum);
                                edtUtilAccNo.setEnabled(false);
                                edtUtilAccName.setText(accName);
                                lay_acc_name.setVisibility(View.VISIBLE);
                                btnValidate.setVisibility(View.GONE);
                                lay_after_val.setVisibility(View.VISIBLE);

                            } else {
                                String amtDue = fields[5];
                                String dueDate = "";
                                if (fields.length == 8) {
                                    dueDate = fields[7];
                                }

                                edtUtilAccNo.setText(accNum);
                                edtUtilAccNo.setEnabled(false);
                                edtUtilAccName.setText(accName);
                                edtAmtDue.setText(amtDue);
                                edtDueDate.setText(dueDate);
                                lay_acc_name.setVisibility(View.VISIBLE);
                                lay_edtAmtDue.setVisibility(View.VISIBLE);
                                lay_edtDueDate.setVisibility(View.VISIBLE);
                                btnValidate.setVisibility(View.GONE);
                                lay_after_val.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                case "PayUTL":
                    // Only the text before the first ':' is passed to SuccessDialog.
                    String message = response.split(":")[0];
                    dialog.dismiss();
                    // The flag is saved as false through saveMissTrx before leaving for the
                    // success screen.
                    requestHandler.ps.saveMissTrx(false);
                    startActivity(new Intent(getApplicationContext(), SuccessDialog.class).putExtra("message", message));
                    break;
            }
        } catch (Exception e) {
            // Logs the exception message and shows a try-later alert instead of updating the
            // dialog.
            requestHandler.gm.LogThis("Format Error SU\u25BA " + e.getMessage());
            requestHandler.gm.myDialog(this, getString(R.string.alert), getString(R.string.tryLater));
        }
    }
}
