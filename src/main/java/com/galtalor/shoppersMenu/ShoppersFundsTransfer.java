/*
 * Runs the funds-transfer screen. onCreate sets up the navigation drawer and builds one
 * confirmation dialog, and tapping the internal-transfer tile opens a popup dialog. That popup's
 * views are looked up into fields and its listeners are wired before it is shown. Tapping Transfer
 * checks the inputs and fills the shared confirmation dialog. Tapping Yes there builds a
 * colon-delimited request and sends it through requestHandler tagged "IFT", and the reply comes
 * back to onResponse, which dispatches on that tag. The confirmation dialog must exist before any
 * transfer listener runs, because the listener writes into its message and buttons.
 */
package com.galtalor.shoppersMenu;

import android.annotation.SuppressLint;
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
import com.google.android.material.textfield.TextInputLayout;

public class ShoppersFundsTransfer extends BaseAct implements NavigationView.OnNavigationItemSelectedListener,
        RequestHandler.ResponseListener {
    /**
     * dialog holds whichever transfer popup was opened last and is replaced on each open;
     * confirmDialog is built once and reused, with its Yes/No listeners replaced on every
     * submission.
     */
    Dialog dialog, confirmDialog;
    private DrawerLayout drawer;
    TextInputLayout lay_other_fosa_acc;
    LinearLayout lay_my_accounts, popInterFundTransfer, popTransferToOtherBanks, lay_input_fields;
    EditText edtOtherFosaAcc, edtTransferAmt, edtPIN, edtEFTAccNo, edtEFTTransferAmt, edtEFTPIN;
    RadioGroup rgIFT, rgBanks;
    RadioButton radNone, radOtherFosaAcc, radMyFosaAcc, radRTGS, radEFT, radBNone;
    Button btnTransferNow, btnExtTransferNow;
    String recvAcc;
    TextView yesBTN, noBTN, txtMessage;
    Spinner spnFosaAcc, spnBanks, spnBranches;
    AllMethods allMethods;
    /**
     * Built with this activity as its listener, so replies arrive in onResponse carrying the job
     * string that was passed to get.
     */
    RequestHandler requestHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoppers_funds_transfer);

        allMethods = new AllMethods(this);
        requestHandler = new RequestHandler(this);

        drawer = findViewById(R.id.drawer);
        NavigationView navigationView = findViewById(R.id.nav_View);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Links the drawer to the toolbar icon; the overridden open/close callbacks only defer to
        // the superclass.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Makes the toolbar indicator match the drawer's current open or closed state before the
        // toggle starts listening.
        toggle.syncState();
        drawer.addDrawerListener(toggle);
        // A toolbar navigation tap toggles the drawer rather than only opening it.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerVisible(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
        navigationView.setNavigationItemSelectedListener(this);

        // Built here, ahead of any popup, because the Transfer click handler writes into
        // txtMessage, noBTN and yesBTN from this dialog.
        loadConfirmDialog();


    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The menu id is handed to allMethods to act on, and the drawer is then closed; returning
        // true shows the item as selected.
        allMethods.Menu_Item_Clicked(this, id);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second press finishes the activity, and
        // super.onBackPressed is not called.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    public void openMenuDrawer(View view) {
        drawer.openDrawer(GravityCompat.START);
    }

    public void logout(View view) {
        allMethods.out();
    }

    /**
     * Dispatches on the tapped tile's id. The other-banks tile only shows a snackbar, and any
     * other id does nothing.
     */
    public void transferOption(View view) {
        switch (view.getId()) {
            case R.id.lay_internal_funds_transfer:
                internalFundsTransfer();
                break;
            case R.id.lay_to_other_banks:
                Snackbar.make(view, "Service unavailable",
                        Snackbar.LENGTH_SHORT).show();
                break;
        }
    }

    public void internalFundsTransfer() {
        // A new Dialog is created on each call, so the field and every view field below point at
        // the newest popup.
        dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features must be requested before setContentView adds content, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_transfer_popup);

        popInterFundTransfer = dialog.findViewById(R.id.popInterFundTransfer);
        popTransferToOtherBanks = dialog.findViewById(R.id.popTransferToOtherBanks);

        // Both panels live in one layout, so the internal flow shows its own panel and hides the
        // other-banks panel.
        popInterFundTransfer.setVisibility(View.VISIBLE);
        popTransferToOtherBanks.setVisibility(View.GONE);

        rgIFT = dialog.findViewById(R.id.rgIFT);
        radNone = dialog.findViewById(R.id.radNone);
        radMyFosaAcc = dialog.findViewById(R.id.radMyFosaAcc);
        radOtherFosaAcc = dialog.findViewById(R.id.radOtherFosaAcc);

        lay_my_accounts = dialog.findViewById(R.id.lay_my_accounts);
        spnFosaAcc = dialog.findViewById(R.id.spnFosaAcc);


        lay_other_fosa_acc = dialog.findViewById(R.id.lay_other_fosa_acc);
        edtOtherFosaAcc = dialog.findViewById(R.id.edtOtherFosaAcc);
        edtTransferAmt = dialog.findViewById(R.id.edtTransferAmt);
        edtPIN = dialog.findViewById(R.id.edtPIN);
        btnTransferNow = dialog.findViewById(R.id.btnTransferNow);

        // These calls depend on the view fields just assigned, and the listeners are attached
        // before show so the first tap is handled.
        options();
        getBankAccounts();
        transferNow();

        dialog.show();

    }

    /**
     * Spinner items come from requestHandler.ps.getAliases(). The chosen string becomes
     * fromAccount, and transferNow treats the entry "Select account" as no choice.
     */
    public void getBankAccounts() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.
                simple_spinner_item, requestHandler.ps.getAliases());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnFosaAcc.setAdapter(adapter);
    }

    /**
     * Same construction as internalFundsTransfer, but with the other-banks panel visible and its
     * own fields and listeners wired.
     */
    public void externalFundsTransfer() {
        dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_transfer_popup);

        popInterFundTransfer = dialog.findViewById(R.id.popInterFundTransfer);
        popTransferToOtherBanks = dialog.findViewById(R.id.popTransferToOtherBanks);

        popInterFundTransfer.setVisibility(View.GONE);
        popTransferToOtherBanks.setVisibility(View.VISIBLE);

        rgBanks = dialog.findViewById(R.id.rgBanks);
        radBNone = dialog.findViewById(R.id.radBNone);
        radEFT = dialog.findViewById(R.id.radEFT);
        radRTGS = dialog.findViewById(R.id.radRTGS);
        spnBanks = dialog.findViewById(R.id.spnBanks);
        spnBranches = dialog.findViewById(R.id.spnBranches);


        edtEFTAccNo = dialog.findViewById(R.id.edtEFTAccNo);
        edtEFTTransferAmt = dialog.findViewById(R.id.edtEFTTransferAmt);
        edtEFTPIN = dialog.findViewById(R.id.edtEFTPIN);
        btnExtTransferNow = dialog.findViewById(R.id.btnExtTransferNow);

        externalOptions();
        extTransferNow();

        dialog.show();

    }

    /**
     * Fills the bank spinner from allMethods.getAliases(); extTransferNow treats the entry "Select
     * bank" as no selection.
     */
    public void getBankNames() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.
                simple_spinner_item, allMethods.getAliases());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnBanks.setAdapter(adapter);
    }

    public void getBankBranches() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.
                simple_spinner_item, allMethods.getAliases());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnBranches.setAdapter(adapter);
    }

    /**
     * Shows the account spinner or the typed-account field, depending on which radio is checked;
     * checking radNone leaves both layouts as they were.
     */
    public void options() {
        rgIFT.setOnCheckedChangeListener((radioGroup, id) -> {
            if (radMyFosaAcc.isChecked()) {
                lay_my_accounts.setVisibility(View.VISIBLE);
                lay_other_fosa_acc.setVisibility(View.GONE);
            } else if (radOtherFosaAcc.isChecked()) {
                lay_my_accounts.setVisibility(View.GONE);
                lay_other_fosa_acc.setVisibility(View.VISIBLE);

                edtOtherFosaAcc.requestFocus();
            }
        });
    }

    public void externalOptions() {
        rgBanks.setOnCheckedChangeListener((radioGroup, id) -> {
            if (radEFT.isChecked()) {

            } else if (radRTGS.isChecked()) {

            }
        });
    }

    /**
     * Caches the message view and both buttons in fields so the two submit handlers can refill and
     * rewire the same dialog.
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
     * Only attaches the click listener; every value is read and checked at click time, not when
     * the popup opens.
     */
    @SuppressLint("SetTextI18n")
    public void transferNow() {
        try {
            btnTransferNow.setOnClickListener(v -> {
                try {
                    // With no radio checked the id is -1, findViewById returns null and getText
                    // throws; the catch below turns that into the snackbar.
                    int checkedId = rgIFT.getCheckedRadioButtonId();
                    RadioButton checkedButton = rgIFT.findViewById(checkedId);
                    String transferType = checkedButton.getText().toString();
                    // getSelectedItem returns null on an empty spinner, which also ends in the
                    // catch block.
                    String fromAccount = spnFosaAcc.getSelectedItem().toString();
                    String toAccount = edtOtherFosaAcc.getText().toString().trim();
                    String amount = edtTransferAmt.getText().toString().trim();
                    String pin = edtPIN.getText().toString().trim();

                    // Checks run in order and stop at the first failure; for example, an empty
                    // amount with PIN "1234" flags only the amount field. toAccount is required
                    // whichever radio is checked.
                    if (fromAccount.equals("Select account")) {
                        Toast.makeText(this, "Select your Fosa account", Toast.LENGTH_SHORT).show();
                    } else if (toAccount.length() == 0) {
                        edtOtherFosaAcc.setError("Enter Fosa Account");
                    } else if (amount.length() == 0) {
                        edtTransferAmt.setError("Enter amount to transfer");
                    } else if (pin.length() == 0) {
                        edtPIN.setError("Please enter PIN");
                    } else {
                        // Confirmation text joins the transfer, currency and "_00" string
                        // resources with the typed amount and both account strings.
                        String message = getString(R.string.transfer) + " " + getString(R.string.kes)
                                + " " + (amount) + getString(R.string._00)
                                + getString(R.string.from) + " " + fromAccount
                                + getString(R.string.to) + " " + toAccount;

                        txtMessage.setText(message);
                        // The listeners are replaced on each submission, so the Yes lambda sends
                        // the values captured at the most recent valid click.
                        noBTN.setOnClickListener(view -> confirmDialog.dismiss());
                        yesBTN.setOnClickListener(view -> {
                            // Request fields are colon-separated key:value pairs. UNIQUEID draws a
                            // fresh random id each time Yes is tapped.
                            requestHandler.request = "FORMID:B-:MERCHANTID:TRANSFER:BANKACCOUNTID:" + fromAccount + ":"
                                    + "TOACCOUNT:" + toAccount + ":" + "UNIQUEID:" + requestHandler.ps.randomUuid() + ":"
                                    + "AMOUNT:" + amount + ":" + "MESSAGE:Y:" + "TMPIN:" + pin + ":";
                            // The "IFT" tag makes onResponse treat the reply as an internal
                            // transfer; both dialogs close without waiting for that reply.
                            requestHandler.get(this, requestHandler.request, getString(R.string.transfering_funds), "IFT");
                            dialog.dismiss();
                            confirmDialog.dismiss();
                        });
                        confirmDialog.show();
                    }
                } catch (Exception e) {
                    // Every exception in the handler, whatever its cause, is reported with this
                    // one message.
                    Snackbar.make(v, "Please select Internal Funds Transfer option",
                            Snackbar.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SetTextI18n")
    public void extTransferNow() {
        try {
            btnExtTransferNow.setOnClickListener(v -> {
                try {
                    int checkedId = rgBanks.getCheckedRadioButtonId();
                    RadioButton checkedButton = rgBanks.findViewById(checkedId);
                    String transferType = checkedButton.getText().toString();
                    String bankName = spnBanks.getSelectedItem().toString();
                    String branchName = spnBranches.getSelectedItem().toString();
                    String accountNum = edtEFTAccNo.getText().toString().trim();
                    String transferAmt = edtEFTTransferAmt.getText().toString().trim();
                    String pin = edtEFTPIN.getText().toString().trim();


                    // transferType is the checked radio's label text. Bank, branch, account,
                    // amount and PIN are then checked in order, and the first failure stops the
                    // rest.
                    if (transferType.equals("None")) {
                        Toast.makeText(this, "Please select EFT or RTGS", Toast.LENGTH_SHORT).show();
                    } else if (bankName.equals("Select bank")) {
                        Toast.makeText(this, "Please select bank", Toast.LENGTH_SHORT).show();
                    } else if (branchName.equals("Select branch")) {
                        Toast.makeText(this, "Please select branch", Toast.LENGTH_SHORT).show();
                    } else if (accountNum.length() == 0) {
                        edtEFTAccNo.setError("Enter Fosa account");
                    } else if (transferAmt.length() == 0) {
                        edtEFTTransferAmt.setError("Enter amount");
                    } else if (pin.length() == 0) {
                        edtEFTPIN.setError("Enter PIN");
                    } else {
                        // Reuses the shared confirmation dialog, replacing the text and both
                        // listeners set by any earlier submission.
                        txtMessage.setText("Transfer " + transferAmt + "\nto " + accountNum);
                        noBTN.setOnClickListener(view -> confirmDialog.dismiss());
                        yesBTN.setOnClickListener(view -> {
                            String request = "FORMID:" + "BANK-FUNDS-TRANSFER:"
                                    + "TRANSFER-TYPE:" + transferType + ":"
                                    + "BANK-NAME:" + bankName + ":"
                                    + "BRANCH-NAME: " + branchName + ":"
                                    + "ACCOUNT:" + accountNum + ":"
                                    + "AMOUNT:" + transferAmt + ":"
                                    + "PIN:" + pin + ":"

                                    + "APPNAME:" + allMethods.getAppName() + ":"
                                    + "DEVICEID:" + allMethods.getIMEI() + ":";
                            dialog.dismiss();
                            confirmDialog.dismiss();
                        });

                        confirmDialog.show();
                    }
                } catch (Exception e) {
                    // A missing radio or an empty spinner throws before validation and lands here.
                    Snackbar.make(v, "All fields required", Snackbar.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ignored) {
        }

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResponse(String response, String job) {
        // A null job makes the string switch throw, and the catch below handles that too.
        try {
            // Only the text before the first colon is kept; for example, "Done:OK" yields "Done",
            // and a reply with no colon is kept whole.
            String data = response.split(":")[0];
            switch (job) {
                case "IFT":
                    // saveMissTrx(false) runs before SuccessDialog is opened with the reply text
                    // as its "message" extra; any job other than "IFT" or "EFT" is ignored.
                    requestHandler.ps.saveMissTrx(false);
                    startActivity(new Intent(getApplicationContext(), SuccessDialog.class).putExtra("message", data));
                    break;
                case "EFT":
                    requestHandler.gm.myDialog(this, getString(R.string.alert), data);
                    break;
            }
        } catch (Exception e) {
            // Any parse or dispatch failure is logged and the user sees the generic try-later
            // alert.
            requestHandler.gm.LogThis("Format Error ► " + e.getMessage());
            requestHandler.gm.myDialog(this, getString(R.string.alert), getString(R.string.tryLater));
        }
    }
}
