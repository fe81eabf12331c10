/*
 * Runs the loan screens of the shopper menu. One activity swaps four scroll layouts (limit, apply,
 * repayment, info) according to the "option" intent extra, and it sends loan requests through a
 * RequestHandler. onCreate binds the views, fills the account spinners and wires the navigation
 * drawer, and only then calls checkLoanOption, which builds the shared confirm dialog and picks
 * the layout. The apply and repay actions each fill that one confirm dialog with a message and
 * fresh yes/no listeners; the yes listener writes a colon-delimited string into
 * requestHandler.request and calls get with a section tag. onResponse splits the reply, switches
 * on that tag and on the status in field 1, then shows a result panel or opens SuccessDialog; the
 * result buttons finish the activity and open ShoppersMainMenu.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galtalor.R;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.BaseAct;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.RequestHandler;
import com.galtalor.recursiveClasses.SuccessDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * Activity for four loan screens: limit, apply, pay and info. The "option" intent extra picks the
 * screen. Requests are built as colon-delimited strings in requestHandler.request, and replies come
 * back through onResponse keyed by a section tag.
 */
public class LoanOptions extends BaseAct
        implements NavigationView.OnNavigationItemSelectedListener, RequestHandler.ResponseListener {

    /**
     * tvLoanLmtAmt sits inside cardLoanLimit, which stays hidden until a LOAN-LMT reply comes back
     * with status OK.
     */
    TextView tvLoanOption, tvLoanLmtAmt;
    CardView cardLoanLimit;
    /**
     * Charge lines filled from the fields of a LOAN-CAL reply in onResponse.
     */
    TextView tvInterest, tvAmt, tvFee, tvRepayment;
    CheckBox chkAccept;
    /**
     * lay_fosa_acc belongs to the payment popup and is reassigned each time loanRepaymentOpt
     * builds one; the result layouts start hidden in onCreate and onResponse reveals them.
     */
    LinearLayout lay_fosa_acc, lay_apply_lmt, popLoanPayment, lay_loan_apply_success, lay_loan_apply_fail,
            lay_payment_success, lay_payment_fail;
    TextView tvPdtName, tvBalLbl, tvLoanBal;
    /**
     * spnLoanLmtFosaAcc and spnPayFosaAcc list the stored aliases, while spnLoanBalFosaAcc lists
     * loan accounts only; spnPayFosaAcc lives in the payment popup, not the activity layout.
     */
    Spinner spnLoanLmtFosaAcc, spnLoanBalFosaAcc, spnPayFosaAcc;

    /**
     * edtRepayAmt, edtRepayPIN and btnPayLoanNow are rebound to the newest payment popup by
     * loanRepaymentOpt, so they always refer to the popup built last.
     */
    EditText edtLoanAmt, edtRepayAmt, edtRepayPIN;
    Button btnApplyLoan, btnPayLoanNow, btnLoanApply;

    /**
     * The four screens; the view-switching methods show one of them and hide the others.
     */
    ScrollView lay_apply, lay_limit,
            lay_loan_info, lay_repayment;

    DrawerLayout drawer;

    /**
     * option is the screen key from the intent; selAccNo is the loan account last picked in the
     * balance spinner and is read by loanPaymentOption.
     */
    String option, loanAcc, selAccNo;

    AllMethods allMethods;
    RequestHandler requestHandler;
    Prefs prefs;

    /**
     * dialog is shared: it holds whichever was built last, the pick-an-account popup or the
     * payment popup, and the payment yes listeners dismiss it. confirmDialog is built in
     * loadConfirmDialog and reused by the apply flow and both payment flows.
     */
    Dialog dialog, confirmDialog;
    /**
     * txtMessage, noBTN and yesBTN belong to confirmDialog; each flow overwrites the message and
     * both listeners before showing it, so the flow that set them last decides what yes sends.
     */
    TextView txtMessage, noBTN, yesBTN, tvLoanPaymentSuccess, tvLLmt, tvUsername, tvPaymentLbl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_options);
        tvLoanOption = findViewById(R.id.tvLoanOption);

        cardLoanLimit = findViewById(R.id.cardLoanLimit);
        // Hidden until a limit check succeeds; onResponse makes it visible.
        cardLoanLimit.setVisibility(View.GONE);
        tvLoanLmtAmt = findViewById(R.id.tvLoanLmtAmt);
        tvUsername = findViewById(R.id.tvUsername);
        allMethods = new AllMethods(this);
        requestHandler = new RequestHandler(this);
        prefs = new Prefs(this);

        spnLoanLmtFosaAcc = findViewById(R.id.spnLoanLmtFosaAcc);

        lay_limit = findViewById(R.id.lay_limit);
        lay_apply = findViewById(R.id.lay_apply);
        edtLoanAmt = findViewById(R.id.edtLoanAmt);
        tvAmt = findViewById(R.id.tvAmt);
        tvInterest = findViewById(R.id.tvInterest);
        tvFee = findViewById(R.id.tvFee);
        tvRepayment = findViewById(R.id.tvRepayment);
        chkAccept = findViewById(R.id.chkAccept);
        btnApplyLoan = findViewById(R.id.btnApplyLoan);
        lay_loan_apply_success = findViewById(R.id.lay_loan_apply_success);
        lay_loan_apply_fail = findViewById(R.id.lay_loan_apply_fail);
        lay_payment_success = findViewById(R.id.lay_payment_success);
        tvLoanPaymentSuccess = findViewById(R.id.tvLoanPaymentSuccess);
        lay_payment_fail = findViewById(R.id.lay_payment_fail);
        // All result panels start hidden; onResponse reveals the one matching the reply status.
        lay_loan_apply_success.setVisibility(View.GONE);
        lay_loan_apply_fail.setVisibility(View.GONE);
        lay_payment_success.setVisibility(View.GONE);
        lay_payment_fail.setVisibility(View.GONE);


        spnLoanBalFosaAcc = findViewById(R.id.spnLoanBalFosaAcc);
        lay_repayment = findViewById(R.id.lay_repayment);
        tvBalLbl = findViewById(R.id.tvBalLbl);
        tvLoanBal = findViewById(R.id.tvLoanBal);
        tvPdtName = findViewById(R.id.tvPdtName);
        lay_apply_lmt = findViewById(R.id.lay_apply_lmt);
        tvLLmt = findViewById(R.id.tvLLmt);
        btnLoanApply = findViewById(R.id.btnLoanApply);
        // The apply button under the limit card appears only after a successful limit check.
        btnLoanApply.setVisibility(View.GONE);

        lay_loan_info = findViewById(R.id.lay_loan_info);

        // Screen key read by checkLoanOption; a missing extra leaves option null, and a switch on
        // a null String throws NullPointerException.
        option = getIntent().getStringExtra("option");

        // Adapters are set before checkLoanOption runs, because the LOAN-PAY path attaches a
        // listener to spnLoanBalFosaAcc and the later limit and apply actions read the spinners'
        // selected items.
        getBankAccounts();

        //Navigation Drawer
        drawer = findViewById(R.id.drawer);

        NavigationView navigationView = findViewById(R.id.nav_View);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The overridden drawer callbacks only call super, so the toggle behaves like the standard
        // one.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // syncState matches the toolbar icon to the drawer's current state; registering the toggle
        // afterwards lets it follow later slides.
        toggle.syncState();
        drawer.addDrawerListener(toggle);
        // Tapping the toolbar navigation button closes the drawer when any part of it is visible
        // and opens it otherwise.
        toggle.setToolbarNavigationClickListener(view -> {
            if (drawer.isDrawerVisible(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
        });
        navigationView.setNavigationItemSelectedListener(this);

        // Runs last so that every view, adapter and the drawer are ready before a screen is
        // chosen.
        checkLoanOption();

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Navigation goes to AllMethods by item id; the drawer closes afterwards, and returning
        // true marks the item as handled.
        allMethods.Menu_Item_Clicked(this, item.getItemId());

        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it finishes the activity directly without
        // calling super.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    public void openMenuDrawer(View v) {
        drawer.openDrawer(GravityCompat.START);
    }

    public void logout(View v) {
        allMethods.out();
    }

    /**
     * Builds the confirm dialog, shows any saved limit, then shows the layout for option; a value
     * matching none of the four keys changes no layout.
     */
    public void checkLoanOption() {

        // Must run before any apply or payment action, since those write into txtMessage, noBTN
        // and yesBTN.
        loadConfirmDialog();

        // A limit saved by an earlier OK reply, e.g. 5000, shows as the kes string, a space, then
        // 5000.
        if (prefs.getAccLoanLmt() != null) {
            tvLLmt.setText(getString(R.string.kes) + " " + prefs.getAccLoanLmt());
        }

        switch (option) {
            case "LOAN-LIMIT":
                tvLoanOption.setText(getString(R.string.your_loan_info));
                lay_limit.setVisibility(View.VISIBLE);
                lay_apply.setVisibility(View.GONE);
                lay_loan_apply_success.setVisibility(View.GONE);
                lay_loan_apply_fail.setVisibility(View.GONE);
                lay_repayment.setVisibility(View.GONE);
                lay_loan_info.setVisibility(View.GONE);
                // Replaces the title set at the start of this case, so this screen shows
                // loan_lmt_.
                tvLoanOption.setText(R.string.loan_lmt_);

                break;
            case "LOAN-APPLY":
                tvLoanOption.setText(R.string.loan_app);
                loanApplyView();
                break;
            case "LOAN-PAY":
                tvLoanOption.setText(R.string.loan_payment);
                lay_limit.setVisibility(View.GONE);
                lay_apply.setVisibility(View.GONE);
                lay_repayment.setVisibility(View.VISIBLE);
                lay_loan_apply_success.setVisibility(View.GONE);
                lay_loan_apply_fail.setVisibility(View.GONE);
                lay_loan_info.setVisibility(View.GONE);
                // Only attaches the balance spinner listener; balances are read from prefs when an
                // account is picked.
                checkLoanBalance();
                break;
            case "LOAN-INFO":
                loanInfoView();
                break;
        }
    }

    public void showLoanInfo(View view) {
        loanInfoView();
    }

    /**
     * Also reached from the limit screen's apply button, which sets the title itself.
     */
    public void loanApplyView() {
        lay_limit.setVisibility(View.GONE);
        lay_apply.setVisibility(View.VISIBLE);
        lay_loan_apply_success.setVisibility(View.GONE);
        lay_loan_apply_fail.setVisibility(View.GONE);
        lay_repayment.setVisibility(View.GONE);
        lay_loan_info.setVisibility(View.GONE);
    }

    private void loanInfoView() {
        // The title is hidden on this screen, so the text set next is stored but not displayed.
        tvLoanOption.setVisibility(View.GONE);
        tvLoanOption.setText(getString(R.string.loan_info_));
        lay_limit.setVisibility(View.GONE);
        lay_apply.setVisibility(View.GONE);
        lay_repayment.setVisibility(View.GONE);
        lay_loan_apply_success.setVisibility(View.GONE);
        lay_loan_apply_fail.setVisibility(View.GONE);
        lay_loan_info.setVisibility(View.VISIBLE);
    }

    /**
     * Shared click handler for the limit screen, dispatched by view id; tvTC only shows a toast.
     */
    public void loanLimitOptions(View view) {
        //check loan limit
        switch (view.getId()) {
            case R.id.btnGetLoanLimit:
                checkLoanLimit("CHECK-LOAN-LIMIT");
                break;

            case R.id.btnLoanApply:
                loanApplyView();
                tvLoanOption.setText(getString(R.string.loan_app));
                break;

            case R.id.tvTC:
                Toast.makeText(this, "Terms and conditions", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void checkLoanLimit(String section) {

        // The section argument is not used; any exception while building or sending the request,
        // such as a null selection from an empty spinner, is caught and ignored, so no request
        // goes out and nothing is shown.
        try {
            getLoanLmt();

        } catch (Exception ex) {

        }
    }

    public void getLoanLmt() {

        // Uses the account chosen in the loan-limit spinner, which lists the aliases.
        String account = spnLoanLmtFosaAcc.getSelectedItem().toString();

        // Each key is followed by its value and a colon, with a trailing colon after the last
        // value; e.g. alias A1 gives
        // FORMID:B-:MERCHANTID:LOANLIMIT:BANKACCOUNTID:A1:INFOFIELD1:... and so on.
        requestHandler.request = "FORMID:" + "B-" + ":MERCHANTID:" + "LOANLIMIT"
                + ":BANKACCOUNTID:" + account
                + ":INFOFIELD1:" + prefs.getUserIDNumber()
                + ":INFOFIELD2:" + prefs.getUserPhone()
                + ":INFOFIELD3:" + prefs.getCustNo()
                + ":INFOFIELD4:" + prefs.getUserEmail()
                + ":DEVICEID:" + prefs.getIMEI()
                + ":UNIQUEID:" + prefs.randomUuid() + ":";

        // The third argument is the progress text; the LOAN-LMT tag routes the reply to the first
        // case of onResponse.
        requestHandler.get(this, requestHandler.request, getString(R.string.checking_loan_limit), "LOAN-LMT");
    }

    /**
     * Apply screen handler: calculate asks for the charges, and btnApplyLoan starts the confirm
     * flow.
     */
    public void applyLoansOption(View view) {
        switch (view.getId()) {
            case R.id.calculate:
                calcLoanCharges(view, "CALCULATE-LOAN-CHARGES");
                break;

            case R.id.btnApplyLoan:
                applyLoan(view, "APPLY-LOAN");
                break;
        }
    }

    public void calcLoanCharges(View view, String section) {
        try {
            String amount = edtLoanAmt.getText().toString();

            // An empty amount field shows a snackbar and sends nothing; otherwise a LOAN-CAL
            // request is sent.
            if (amount.length() == 0) {
                Snackbar.make(view, "Amount required", Snackbar.LENGTH_SHORT).show();
            } else {
                requestHandler.request = "FORMID:" + "M-"
                        + ":MERCHANTID:" + "MOBILELENDING"
                        + ":INFOFIELD1:" + "LOANENQUIRY"
                        + ":MOBILENUMBER:" + requestHandler.ps.getUserPhone()
                        + ":INFOFIELD9:" + requestHandler.ps.getUserPhone()
                        + ":ACCOUNTID:" + "1011030012175"
                        + ":BANKID:" + requestHandler.ps.getBankID()
                        + ":ACTION:" + "GETNAME" + ":";
                // The reply fills the four charge text views in onResponse.
                requestHandler.get(this, requestHandler.request, getString(R.string.proc), "LOAN-CAL");
            }
        } catch (Exception ex) {

        }
    }

    public void applyLoan(View view, String section) {
        try {
            String amount = edtLoanAmt.getText().toString();


            // Checks run in order, amount first and then the terms box, and only the first failure
            // is reported; nothing is sent until yes is tapped in the confirm dialog.
            if (amount.length() == 0) {
                Snackbar.make(view, "Amount required", Snackbar.LENGTH_SHORT).show();
            } else if (!chkAccept.isChecked()) {
                Snackbar.make(view, "You must accept terms and conditions", Snackbar.LENGTH_SHORT).show();
            } else {

                // The lambda captures acc and amount, so the request uses exactly the values shown
                // in the confirm message. acc is the account chosen in the loan-limit spinner.
                String acc = spnLoanLmtFosaAcc.getSelectedItem().toString();

                String amountMsg = getString(R.string.req_loan_amt) + "\n"
                        + getString(R.string.kes) + " " + amount + " "
                        + getString(R.string._00) + getString(R.string.for_acc) + " " + acc;
                // Both listeners are replaced so the shared dialog's buttons act on this
                // application only.
                txtMessage.setText(amountMsg);
                noBTN.setOnClickListener(view1 -> {
                    confirmDialog.dismiss();
                });

                yesBTN.setOnClickListener(view1 -> {

                    requestHandler.request = "FORMID:" + "B-"
                            + ":MERCHANTID:" + "LOANAPPLICATION"
                            + ":BANKACCOUNTID:" + acc
                            + ":INFOFIELD1:" + prefs.getUserIDNumber()
                            + ":INFOFIELD2:" + prefs.getUserPhone()
                            + ":INFOFIELD3:" + prefs.getCustNo()
                            + ":INFOFIELD4:" + prefs.getUserEmail()
                            + ":INFOFIELD5:" + amount
                            + ":DEVICEID:" + prefs.getIMEI()
                            + ":UNIQUEID:" + prefs.randomUuid() + ":";

                    // A LOAN-APPLY reply makes onResponse show the success or fail panel or open
                    // SuccessDialog.
                    requestHandler.get(this, requestHandler.request, getString(R.string.req_loan_wait), "LOAN-APPLY");

                    confirmDialog.dismiss();
                });
                confirmDialog.show();

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Fills the two screen spinners from the stored lists; checkLoanBalance treats the item
     * "Select loan account" as no choice.
     */
    public void getBankAccounts() {
        //Any Account
        ArrayAdapter<String> accAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, requestHandler.ps.getAliases());
        accAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnLoanLmtFosaAcc.setAdapter(accAdapter);

        //Loan Only Accounts
        ArrayAdapter<String> loanAccAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, requestHandler.ps.getLoanAccsOnly());
        loanAccAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnLoanBalFosaAcc.setAdapter(loanAccAdapter);
    }

    public void checkLoanBalance() {
        // The try covers only attaching the listener; an exception thrown later inside
        // onItemSelected is not caught by it.
        try {
            spnLoanBalFosaAcc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Kept for the payment buttons, which compare it against the same placeholder
                    // text.
                    selAccNo = spnLoanBalFosaAcc.getSelectedItem().toString();
                    if (selAccNo.equals("Select loan account")) {
                        tvBalLbl.setVisibility(View.GONE);
                        tvLoanBal.setVisibility(View.GONE);
                        tvPdtName.setVisibility(View.GONE);

                        // Ask the user to pick a valid loan account
                        dialog = new Dialog(LoanOptions.this);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // requestWindowFeature has to run before setContentView, otherwise Android
                        // throws.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.lay_select_acc_popup);
                        Button btnSelectOk = dialog.findViewById(R.id.btnSelectOk);
                        btnSelectOk.setOnClickListener(v -> dialog.dismiss());
                        dialog.show();
                    } else {
                        reqLoanBal("LOAN-BAL", selAccNo);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Looks the balance up locally in prefs.getLoanAccs(), so no request is sent and section is
     * not used. Each entry must split on ';' into at least three fields (account, balance, product
     * name), or the indexing below throws.
     */
    public void reqLoanBal(String section, String account) {
        List<String> loanAccs = prefs.getLoanAccs();
        for (int x = 0; x < loanAccs.size(); x++) {
            String loanAcc = loanAccs.get(x);
            String[] loanAccFields = loanAcc.split(";");
            String loanAccNo = loanAccFields[0];
            String loanBalAmt = loanAccFields[1];
            String pdtName = getString(R.string.pdt_name) + " " + loanAccFields[2];

            // Matches when the account text appears anywhere in the whole entry, not only in its
            // first field; if several entries match, the last one's values stay. Example: entry
            // 123;4500;Salary with account 123 shows the kes string and 4500, and the product line
            // ends in Salary.
            if (loanAcc.contains(account)) {
                tvLoanBal.setText(getString(R.string.kes) + " " + loanBalAmt);
                tvPdtName.setText(pdtName);
                tvPdtName.setVisibility(View.VISIBLE);
                tvBalLbl.setVisibility(View.VISIBLE);
                tvLoanBal.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both payment buttons need a real loan account in selAccNo, which only the balance spinner
     * listener sets.
     */
    public void loanPaymentOption(View view) {
        switch (view.getId()) {
            case R.id.btnMpesaLoanPayment:
                if (selAccNo.equals("Select loan account")) {
                    Toast.makeText(this, "Select loan account", Toast.LENGTH_SHORT).show();
                } else {
                    loanRepaymentOpt("MPESA-PAYMENT", selAccNo);
                }
                break;

            case R.id.btnFosaLoanPayment:
                if (selAccNo.equals("Select loan account")) {
                    Toast.makeText(this, "Select loan account", Toast.LENGTH_SHORT).show();
                } else {
                    loanRepaymentOpt("FOSA-PAYMENT", selAccNo);
                }
                break;
            case R.id.tvViewMyPayments:
                Toast.makeText(this, "View my payments", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Builds a fresh payment popup each time and rebinds the popup fields to it, so later clicks
     * act only on the newest popup.
     */
    public void loanRepaymentOpt(String section, String loanAcc) {

        dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lay_loan_payment_popup);
        spnPayFosaAcc = dialog.findViewById(R.id.spnPayFosaAcc);
        tvPaymentLbl = dialog.findViewById(R.id.tvPaymentLbl);
        lay_fosa_acc = dialog.findViewById(R.id.lay_fosa_acc);
        edtRepayAmt = dialog.findViewById(R.id.edtRepayAmt);
        edtRepayPIN = dialog.findViewById(R.id.edtRepayPIN);
        btnPayLoanNow = dialog.findViewById(R.id.btnLoanPayNow);

        // Has to come after spnPayFosaAcc is bound above, because it sets that spinner's adapter.
        getFosaAccounts();

        // The MPESA path hides the account picker and the PIN field; the FOSA path shows the
        // picker and leaves the PIN field as laid out. Any other section wires no pay button.
        if (section.equals("MPESA-PAYMENT")) {
            lay_fosa_acc.setVisibility(View.GONE);
            tvPaymentLbl.setText(R.string.mpesa_ac_pay);
            edtRepayPIN.setVisibility(View.GONE);
            mpesaLoanPayment(section, loanAcc);
        } else if (section.equals("FOSA-PAYMENT")) {
            lay_fosa_acc.setVisibility(View.VISIBLE);
            tvPaymentLbl.setText(R.string.fosa_ac_pay);
            fosaLoanPayment(section, loanAcc);
        }
        dialog.show();
    }

    /**
     * Lists the same aliases as the limit spinner; fosaLoanPayment treats "Select account" as no
     * choice.
     */
    public void getFosaAccounts() {
        ArrayAdapter<String> accAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, requestHandler.ps.getAliases());
        accAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnPayFosaAcc.setAdapter(accAdapter);
    }

    public void loadConfirmDialog() {
        confirmDialog = new Dialog(LoanOptions.this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window background is made transparent so only the layout's own shape shows; the
        // three views below are looked up once and reused by every confirm flow.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.setContentView(R.layout.shopppers_confirm_dialog);
        txtMessage = confirmDialog.findViewById(R.id.dialog_message);
        noBTN = confirmDialog.findViewById(R.id.noBTN);
        yesBTN = confirmDialog.findViewById(R.id.yesBTN);
    }

    public void mpesaLoanPayment(String section, String loanAcc) {

        // Only sets the pay button listener; the amount is read when the button is tapped, not
        // when the popup opens.
        btnPayLoanNow.setOnClickListener(view -> {
            String amount = edtRepayAmt.getText().toString().trim();

            // The amount is trimmed, so a field of spaces counts as empty; this path asks for no
            // PIN.
            if (amount.length() == 0) {
                edtRepayAmt.setError("Amount required");
            } else {
                // E.g. amount 500 joins the pay and kes strings, 500, then _00, from_mpesa_no, the
                // phone, to and the loan account, in that order.
                String amtMsg = getString(R.string.pay) + " "
                        + getString(R.string.kes) + " "
                        + amount + getString(R.string._00)
                        + getString(R.string.from_mpesa_no)
                        + " " + prefs.getUserPhone()
                        + getString(R.string.to) + " " + loanAcc;
                txtMessage.setText(amtMsg);
                noBTN.setOnClickListener(view1 -> {
                    confirmDialog.dismiss();
                });

                yesBTN.setOnClickListener(view1 -> {

                    // Email, unique id and device id come from requestHandler.ps here, while the
                    // FOSA and apply requests read them from prefs; MESSAGE is sent with an empty
                    // value.
                    requestHandler.request = "FORMID:" + "M-"
                            + ":MERCHANTID:" + "006001015"
                            + ":INFOFIELD2:" + "DMpesa"
                            + ":ACCOUNTID:" + loanAcc
                            + ":AMOUNT:" + amount
                            + ":MESSAGE:"
                            + ":QUICKPAY:" + "NO"
                            + ":INFOFIELD4:" + requestHandler.ps.getUserEmail()
                            + ":UNIQUEID:" + requestHandler.ps.randomUuid()
                            + ":DEVICEID:" + requestHandler.ps.getIMEI()
                            + ":ACTION:" + "DEPOSIT" + ":";

                    // The confirm dialog and the payment popup both close right after the request
                    // is handed off; onResponse shows the outcome in the result panels.
                    requestHandler.get(this, requestHandler.request, getString(R.string.paying_loan_wait), "LOAN-PAY-MPESA");

                    confirmDialog.dismiss();
                    dialog.dismiss();
                });
                confirmDialog.show();
            }
        });

    }

    public void fosaLoanPayment(String section, String loanAcc) {
        btnPayLoanNow.setOnClickListener(view -> {

            // Checks run in order (account, amount, PIN) and only the first failure is reported,
            // as a toast or a field error.
            String fosaAcc = spnPayFosaAcc.getSelectedItem().toString();
            String amount = edtRepayAmt.getText().toString().trim();
            String pin = edtRepayPIN.getText().toString().trim();

            if (fosaAcc.equals("Select account")) {
                Toast.makeText(this, "Select Fosa account", Toast.LENGTH_SHORT).show();
            } else if (amount.length() == 0) {
                edtRepayAmt.setError("Amount required");
            } else if (pin.length() == 0) {
                edtRepayPIN.setError("PIN required");
            } else {
                String accPayMsg = getString(R.string.pay)
                        + " " + getString(R.string.kes) + " "
                        + amount + getString(R.string._00)
                        + getString(R.string.from_acc)
                        + fosaAcc
                        + getString(R.string.to) + " " + loanAcc;
                txtMessage.setText(accPayMsg);

                noBTN.setOnClickListener(view1 -> {
                    confirmDialog.dismiss();
                });

                yesBTN.setOnClickListener(view1 -> {

                    // The amount goes in INFOFIELD5 and the PIN in TMPIN; the reply comes back
                    // tagged LOAN-PAY-FOSA.
                    requestHandler.request = "FORMID:" + "B-"
                            + ":MERCHANTID:" + "LOANREPAYMENT"
                            + ":BANKACCOUNTID:" + loanAcc
                            + ":INFOFIELD1:" + prefs.getUserIDNumber()
                            + ":INFOFIELD2:" + prefs.getUserPhone()
                            + ":INFOFIELD3:" + prefs.getCustNo()
                            + ":INFOFIELD4:" + prefs.getUserEmail()
                            + ":INFOFIELD5:" + amount
                            + ":TMPIN:" + pin
                            + ":DEVICEID:" + prefs.getIMEI()
                            + ":UNIQUEID:" + prefs.randomUuid() + ":";

                    requestHandler.get(this, requestHandler.request, getString(R.string.paying_loan_wait), "LOAN-PAY-FOSA");

                    confirmDialog.dismiss();
                    dialog.dismiss();
                });

                confirmDialog.show();
            }

        });
    }

    @Override
    public void onResponse(String response, String section) {
        // Any exception while handling a reply, such as an index past the end of a short reply,
        // lands in the catch below.
        try {
            switch (section) {
                case "LOAN-LMT":
                    // Pipes become colons so both separators split alike; e.g. X|OK|... yields X,
                    // OK, ... and field 1 holds the status. A status other than OK or 091 does
                    // nothing here.
                    String[] loanLmt = response.replace("|", ":").split(":");
                    String loanLmtResponse = loanLmt[1];

                    switch (loanLmtResponse) {
                        case "OK":

                            // Saved to prefs so that the next checkLoanOption shows it in tvLLmt.
                            String amount = loanLmt[10];
                            prefs.setAccLoanLmt(amount);
                            String loanLimitAmt = getString(R.string.kes) + " " + amount;
                            String congrat = getString(R.string.congrat) + " " + requestHandler.ps.getUserName();
                            tvUsername.setText(congrat);
                            tvLoanLmtAmt.setText(loanLimitAmt);
                            tvLLmt.setText(loanLimitAmt);
                            cardLoanLimit.setVisibility(View.VISIBLE);
                            btnLoanApply.setVisibility(View.VISIBLE);

                            break;

                        case "091":
                            // A 091 status takes its text from field 3 and opens SuccessDialog
                            // with it as the message extra.
                            String loanLimitMsg = loanLmt[3];
                            requestHandler.ps.saveMissTrx(true);
                            startActivity(new Intent(this, SuccessDialog.class)
                                    .putExtra("message", loanLimitMsg));
                            break;
                    }

                    break;

                case "LOAN-CAL":
                    // Reads the sixth, eighth, tenth and twelfth colon-separated fields; a reply
                    // with fewer than twelve fields throws and reaches the catch.
                    String[] charges = response.split(":");
                    tvAmt.setText("Amount: " + getString(R.string.kes) + " " + charges[5]);
                    tvInterest.setText("Interest: " + getString(R.string.kes) + " " + charges[7]);
                    tvFee.setText("Fee: " + getString(R.string.kes) + " " + charges[9]);
                    tvRepayment.setText("Repayment: " + getString(R.string.kes) + " " + charges[11]);
                    break;

                case "LOAN-APPLY":
                    // Unlike the other replies, pipes are not turned into colons here, so only
                    // colons separate fields.
                    String[] loanApply = response.split(":");
                    String loanApplyResponse = loanApply[1];

                    switch (loanApplyResponse) {
                        case "OK":
                            lay_limit.setVisibility(View.GONE);
                            lay_apply.setVisibility(View.GONE);
                            lay_loan_apply_success.setVisibility(View.VISIBLE);
                            lay_loan_apply_fail.setVisibility(View.GONE);
                            lay_repayment.setVisibility(View.GONE);
                            break;

                        case "091":
                            String loanApplyMsg = loanApply[3];
                            requestHandler.ps.saveMissTrx(true);
                            startActivity(new Intent(this, SuccessDialog.class)
                                    .putExtra("message", loanApplyMsg));
                            break;

                        // Any status other than OK or 091 counts as a failed application.
                        default:
                            lay_limit.setVisibility(View.GONE);
                            lay_apply.setVisibility(View.GONE);
                            lay_loan_apply_success.setVisibility(View.GONE);
                            lay_loan_apply_fail.setVisibility(View.VISIBLE);
                            lay_repayment.setVisibility(View.GONE);
                            break;

                    }

                    break;

                case "LOAN-PAY-MPESA":
                    // After pipes become colons, the status is field 1 and the paid amount is
                    // field 12.
                    String[] loanPayArr = response.replace("|", ":").split(":");
                    String mpesaPaymentResponse = loanPayArr[1];

                    switch (mpesaPaymentResponse) {
                        case "OK":
                            String amt = loanPayArr[12];

                            String msgSuccess = "\nThank you " + requestHandler.ps.getUserName() + ""
                                    + ", We have received your\npayment of KES "
                                    + amt + "\nkindly check your current loan balance.\n\n\n";

                            // Hides the repayment screen so only the success panel with the
                            // thank-you text remains.
                            lay_repayment.setVisibility(View.GONE);
                            tvLoanPaymentSuccess.setText(msgSuccess);
                            lay_payment_success.setVisibility(View.VISIBLE);
                            break;

                        case "091":
                            String message2 = loanPayArr[3];
                            requestHandler.ps.saveMissTrx(true);
                            startActivity(new Intent(this, SuccessDialog.class)
                                    .putExtra("message", message2));
                            break;

                        default:
                            lay_repayment.setVisibility(View.GONE);
                            lay_payment_success.setVisibility(View.GONE);
                            lay_payment_fail.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;

                case "LOAN-PAY-FOSA":
                    // Parsed and shown exactly like the MPESA reply: same field positions, message
                    // and panels.
                    String[] loanPayArr2 = response.replace("|", ":").split(":");
                    String fosaPaymentResponse = loanPayArr2[1];

                    switch (fosaPaymentResponse) {
                        case "OK":
                            String amt = loanPayArr2[12];

                            String msgSuccess = "\nThank you " + requestHandler.ps.getUserName() + ""
                                    + ", We have received your\npayment of KES "
                                    + amt + "\nkindly check your current loan balance.\n\n\n";

                            lay_repayment.setVisibility(View.GONE);
                            tvLoanPaymentSuccess.setText(msgSuccess);
                            lay_payment_success.setVisibility(View.VISIBLE);
                            break;

                        case "091":
                            String msg3 = loanPayArr2[3];
                            requestHandler.ps.saveMissTrx(true);
                            startActivity(new Intent(this, SuccessDialog.class)
                                    .putExtra("message", msg3));
                            break;

                        default:
                            lay_repayment.setVisibility(View.GONE);
                            lay_payment_success.setVisibility(View.GONE);
                            lay_payment_fail.setVisibility(View.VISIBLE);
                            break;
                    }

                    break;

            }

        } catch (Exception ex) {
            // Logs the exception message and shows the alert/tryLater dialog instead of letting
            // the error escape.
            requestHandler.gm.LogThis("Format Error ► " + ex.getMessage());
            requestHandler.gm.myDialog(this, (getString(R.string.alert)),
                    (getString(R.string.tryLater)));

        }
    }

    /**
     * Each result button hides the panels, finishes this activity and opens ShoppersMainMenu;
     * finish only schedules the teardown, so startActivity still works from this context.
     */
    public void requestResponse(View view) {
        switch (view.getId()) {
            case R.id.loanApplySuccessOkay:
                lay_apply.setVisibility(View.GONE);
                lay_loan_apply_success.setVisibility(View.GONE);
                lay_loan_apply_fail.setVisibility(View.GONE);
                finish();
                startActivity(new Intent(this, ShoppersMainMenu.class));
                break;

            case R.id.loanApplyFailOkay:
                lay_apply.setVisibility(View.GONE);
                lay_loan_apply_success.setVisibility(View.GONE);
                lay_loan_apply_fail.setVisibility(View.GONE);
                lay_payment_success.setVisibility(View.GONE);
                lay_payment_fail.setVisibility(View.GONE);
                finish();
                startActivity(new Intent(this, ShoppersMainMenu.class));
                break;

            case R.id.loanPaymentSuccessOkay:
                lay_apply.setVisibility(View.GONE);
                lay_loan_apply_success.setVisibility(View.GONE);
                lay_loan_apply_fail.setVisibility(View.GONE);
                lay_payment_success.setVisibility(View.GONE);
                lay_payment_fail.setVisibility(View.GONE);
                finish();
                startActivity(new Intent(this, ShoppersMainMenu.class));
                break;

            case R.id.loanPaymentFailOkay:
                lay_apply.setVisibility(View.GONE);
                lay_loan_apply_success.setVisibility(View.GONE);
                lay_loan_apply_fail.setVisibility(View.GONE);
                lay_payment_success.setVisibility(View.GONE);
                lay_payment_fail.setVisibility(View.GONE);
                finish();
                startActivity(new Intent(this, ShoppersMainMenu.class));
                break;
        }
    }
}
