/*
 * Drives the instant-loan screens against the bank seeded for each test and checks what the
 * screens show and, through bank, the loans and balances the server holds. Most tests reach
 * LoanOptions through loanOptions, which signs in as 25400002 with PIN 1234 on first use and then
 * clicks an InstantLoans tile. Shown amounts are compared as text, and server state as two-decimal
 * BigDecimal.
 */
package com.galtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.galtalor.launch.Login;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.SuccessDialog;
import com.galtalor.shoppersMenu.InstantLoans;
import com.galtalor.shoppersMenu.LoanOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import bankserver.BankServer;

@RunWith(RobolectricTestRunner.class)
public class LoansTest extends Harness {

    /**
     * Null until loansMenu runs, which is how loanOptions knows whether it must sign in first.
     */
    private InstantLoans loans;

    @Test
    public void loansMenuStoresTheMembersLoansAndItsTilesOpenLoanOptions() {
        loansMenu("25400002", "1234");
        // Once the menu loads, Prefs holds each loan as account, amount and product joined by
        // semicolons, and the account-only list starts with the spinner prompt.
        assertEquals(Arrays.asList("LN0000001;8000.00;Instant Loan"), new Prefs(app).getLoanAccs());
        assertEquals(Arrays.asList("Select loan account", "LN0000001"), new Prefs(app).getLoanAccsOnly());
        int[] tiles = {R.id.lay_loan_apply, R.id.lay_loan_lmt, R.id.lay_loan_info, R.id.lay_loan_pay};
        String[] options = {"LOAN-APPLY", "LOAN-LIMIT", "LOAN-INFO", "LOAN-PAY"};
        // tiles and options are parallel, so each tile must start LoanOptions with the option
        // extra at the same index.
        for (int i = 0; i < tiles.length; i++) {
            click(loans, tiles[i]);
            assertEquals(options[i], shadowOf(loans).getNextStartedActivity().getStringExtra("option"));
        }
    }

    @Test
    public void loanLimitCheckShowsTheLimitAndNameThenOnTheApplicationPanel() {
        LoanOptions options = loanOptions(R.id.lay_loan_lmt);
        // The limit panel opens with its result card hidden until the server answers.
        assertTrue(visible(options, R.id.lay_limit) && !visible(options, R.id.cardLoanLimit));
        click(options, R.id.btnGetLoanLimit);
        waitFor(() -> visible(options, R.id.cardLoanLimit));
        assertEquals("KES 109000.00", text(options, R.id.tvLoanLmtAmt));
        assertEquals("Congratulations JOHN KAMAU", text(options, R.id.tvUsername));
        // Apply carries the fetched limit over to the application panel, which replaces the limit
        // panel.
        click(options, R.id.btnLoanApply);
        assertTrue(visible(options, R.id.lay_apply) && !visible(options, R.id.lay_limit));
        assertEquals("KES 109000.00", text(options, R.id.tvLLmt));
    }

    @Test
    public void loanLimitIsRefusedWhenLoansOutweighSavings() {
        // Customer 25400004 has KES 45000.00 outstanding against KES 8000.00 savings, so the limit
        // request ends in a SuccessDialog with the refusal and the card stays hidden.
        loansMenu("25400004", "2468");
        LoanOptions options = loanOptions(R.id.lay_loan_lmt);
        click(options, R.id.btnGetLoanLimit);
        SuccessDialog refusal = follow(options, SuccessDialog.class);
        assertEquals("You do not qualify for a loan at the moment. Savings KES 8000.00, loans outstanding KES 45000.00",
                text(refusal, R.id.messageText));
        assertTrue(!visible(options, R.id.cardLoanLimit));
    }

    @Test
    public void memberWithNoLoanChecksTheLimitAndTakesAFirstLoan() {
        // Signs in by hand rather than through signIn, because this member's login goes to a
        // welcome SuccessDialog instead of the main menu.
        new Prefs(app).saveCustomerID("25400003");
        Login login = open(Login.class);
        type(login, R.id.eTPin, "4321");
        click(login, R.id.login);
        follow(login, SuccessDialog.class);
        loans = open(InstantLoans.class);
        assertEquals("You have no running loans", text(follow(loans, SuccessDialog.class), R.id.messageText));
        LoanOptions options = loanOptions(R.id.lay_loan_lmt);
        click(options, R.id.btnGetLoanLimit);
        waitFor(() -> visible(options, R.id.cardLoanLimit));
        assertEquals("KES 6000.00", text(options, R.id.tvLoanLmtAmt));
        click(options, R.id.btnLoanApply);
        type(options, R.id.edtLoanAmt, "5000");
        click(options, R.id.chkAccept);
        click(options, R.id.btnApplyLoan);
        confirm("You are requesting a loan of\nKES 5000 .00 for account SAVINGS");
        waitFor(() -> visible(options, R.id.lay_loan_apply_success));
        // The first loan is index 0 of the member's loans, and account 1000000000004 is expected
        // to stand at 8000.00 afterwards.
        assertEquals(new BigDecimal("5000.00"), bank.loans("25400003").get(0).principal());
        assertEquals(new BigDecimal("8000.00"), bank.balance("1000000000004"));
    }

    @Test
    public void calculateShowsTheChargesOfTheLoanTheMemberQualifiesFor() {
        LoanOptions options = loanOptions(R.id.lay_loan_apply);
        // An empty amount is refused with a Snackbar.
        click(options, R.id.calculate);
        assertEquals("Amount required", snackbar(options));
        type(options, R.id.edtLoanAmt, "5000");
        click(options, R.id.calculate);
        waitFor(() -> text(options, R.id.tvRepayment).contains("KES"));
        // The charges are asserted on the 109000.00 limit, not on the 5000 typed: interest is
        // 10900.00 (10%), the fee is 2180.00 (2%), and 109000 + 10900 + 2180 = 122080.00.
        assertEquals("Amount: KES 109000.00", text(options, R.id.tvAmt));
        assertEquals("Interest: KES 10900.00", text(options, R.id.tvInterest));
        assertEquals("Fee: KES 2180.00", text(options, R.id.tvFee));
        assertEquals("Repayment: KES 122080.00", text(options, R.id.tvRepayment));
    }

    @Test
    public void applyingWithinTheLimitOpensALoanAndCreditsTheChosenAccount() {
        LoanOptions options = loanOptions(R.id.lay_loan_lmt);
        ((Spinner) options.findViewById(R.id.spnLoanLmtFosaAcc)).setSelection(1);
        click(options, R.id.btnGetLoanLimit);
        waitFor(() -> visible(options, R.id.cardLoanLimit));
        click(options, R.id.btnLoanApply);
        type(options, R.id.edtLoanAmt, "20000");
        click(options, R.id.chkAccept);
        click(options, R.id.btnApplyLoan);
        confirm("You are requesting a loan of\nKES 20000 .00 for account CURRENT");
        waitFor(() -> visible(options, R.id.lay_loan_apply_success));
        assertTrue(!visible(options, R.id.lay_apply) && !visible(options, R.id.lay_loan_apply_fail));
        List<BankServer.LoanInfo> held = bank.loans("25400002");
        // The member already held LN0000001, so the new loan is second. Its balance of 22400.00 is
        // the 20000.00 principal plus 12%, matching the 10% interest and 2% fee above.
        assertEquals(2, held.size());
        assertEquals(new BigDecimal("20000.00"), held.get(1).principal());
        assertEquals(new BigDecimal("22400.00"), bank.loanBalance(held.get(1).loanAccount()));
        assertEquals(new BigDecimal("32500.00"), bank.balance("1000000000003"));
    }

    @Test
    public void applyingWithoutTheTermsOrOverTheLimitOpensNoLoan() {
        LoanOptions options = loanOptions(R.id.lay_loan_apply);
        // 110000 is just over the 109000.00 limit. The first attempt, with the terms box
        // unchecked, only gets a Snackbar.
        type(options, R.id.edtLoanAmt, "110000");
        click(options, R.id.btnApplyLoan);
        assertEquals("You must accept terms and conditions", snackbar(options));
        click(options, R.id.chkAccept);
        click(options, R.id.btnApplyLoan);
        confirm("You are requesting a loan of\nKES 110000 .00 for account SAVINGS");
        // After the confirm, the fail panel shows, the member still holds one loan, and account
        // 1000000000002 stays at 50000.00.
        waitFor(() -> visible(options, R.id.lay_loan_apply_fail));
        assertTrue(!visible(options, R.id.lay_apply) && !visible(options, R.id.lay_loan_apply_success));
        assertEquals(1, bank.loans("25400002").size());
        assertEquals(new BigDecimal("50000.00"), bank.balance("1000000000002"));
    }

    @Test
    public void repayingByMpesaOrFromOwnAccountLowersTheLoan() {
        LoanOptions options = loanOptions(R.id.lay_loan_pay);
        assertTrue(visible(options, R.id.lay_repayment) && !visible(options, R.id.tvLoanBal));
        // Opening the repayment panel shows a dialog with an OK button, which is pressed before
        // paying.
        Dialog pick = ShadowDialog.getLatestDialog();
        assertTrue(pick.isShowing() && pick.findViewById(R.id.btnSelectOk) != null);
        pick.findViewById(R.id.btnSelectOk).performClick();
        click(options, R.id.btnMpesaLoanPayment);
        // Paying before a loan account is chosen is refused with a toast that shows the spinner
        // prompt.
        assertEquals("Select loan account", ShadowToast.getTextOfLatestToast());
        selectLoan(options);
        assertEquals("KES 8000.00", text(options, R.id.tvLoanBal));
        assertEquals("Product: Instant Loan", text(options, R.id.tvPdtName));

        click(options, R.id.btnMpesaLoanPayment);
        // M-Pesa payment takes no PIN, so pin is null. 8000.00 - 1500.00 leaves 6500.00.
        pay("1500", null, "Pay KES 1500.00 from M-Pesa number 254712345678 to LN0000001");
        waitFor(() -> visible(options, R.id.lay_payment_success));
        assertTrue(text(options, R.id.tvLoanPaymentSuccess).contains("payment of KES 1500.00"));
        assertEquals(new BigDecimal("6500.00"), bank.loanBalance("LN0000001"));

        // A fresh LoanOptions handles the own-account payment with PIN 1234: 6500.00 - 2500.00
        // leaves 4000.00, and savings goes from 50000.00 to 47500.00.
        LoanOptions again = loanOptions(R.id.lay_loan_pay);
        selectLoan(again);
        click(again, R.id.btnFosaLoanPayment);
        pay("2500", "1234", "Pay KES 2500.00 from account SAVINGS to LN0000001");
        waitFor(() -> visible(again, R.id.lay_payment_success));
        assertTrue(text(again, R.id.tvLoanPaymentSuccess).contains("payment of KES 2500.00"));
        assertEquals(new BigDecimal("4000.00"), bank.loanBalance("LN0000001"));
        assertEquals(new BigDecimal("47500.00"), bank.balance("1000000000002"));
    }

    @Test
    public void loanInformationTileOpensTheInformationPanel() {
        // The information tile shows only its own panel, and the limit, apply and repayment panels
        // stay hidden.
        LoanOptions options = loanOptions(R.id.lay_loan_info);
        assertTrue(visible(options, R.id.lay_loan_info));
        for (int panel : new int[]{R.id.lay_limit, R.id.lay_apply, R.id.lay_repayment}) {
            assertTrue(!visible(options, panel));
        }
    }

    /** Signs in and starts InstantLoans by an Intent, as nothing in the app opens it; waits for the member's loans. */
    private void loansMenu(String customerId, String pin) {
        signIn(customerId, pin);
        loans = open(InstantLoans.class);
        // Loading counts as done once the latest dialog stops showing, so the member's loans have
        // arrived before any tile is clicked.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private LoanOptions loanOptions(int tile) {
        // Reuses the menu a test has already opened, so a second call, as in the repayment test,
        // only clicks the tile again.
        if (loans == null) loansMenu("25400002", "1234");
        click(loans, tile);
        return follow(loans, LoanOptions.class);
    }

    private static boolean visible(Activity screen, int id) {
        // isShown is false when the view or any of its parents is not visible, so a panel inside a
        // hidden container counts as hidden.
        return screen.findViewById(id).isShown();
    }

    private static void selectLoan(LoanOptions options) {
        ((Spinner) options.findViewById(R.id.spnLoanBalFosaAcc)).setSelection(1);
        // Idling delivers the selection before the balance and product fields are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Fills the payment popup, then checks the confirm message and says yes. */
    private static void pay(String amount, String pin, String message) {
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edtRepayAmt)).setText(amount);
        // The PIN is filled only when one is given, as for an own-account payment. confirm then
        // reads the newest dialog, the one Pay Now opens.
        if (pin != null) ((EditText) popup.findViewById(R.id.edtRepayPIN)).setText(pin);
        popup.findViewById(R.id.btnLoanPayNow).performClick();
        confirm(message);
    }
}
