/*
 * Drives the payments screens end to end under Robolectric. Each test signs in, walks from tile to
 * screen, fills a popup dialog or form and confirms. It then checks the result screen's message
 * and picture, and the balances or records held by the `bank` fixture. The dialog helpers (put,
 * pick, tap, text) act on the dialog Robolectric saw last, so a popup must be opened before its
 * fields are touched. tap and pick run the main looper after acting, so posted UI work and replies
 * land before the next assertion. Each test starts with SAVINGS at 50000.00 and CURRENT at
 * 12500.00, as the arithmetic below traces.
 */
package com.galtalor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtalor.recursiveClasses.SuccessDialog;
import com.galtalor.shoppersMenu.Payments;
import com.galtalor.shoppersMenu.ShoppersFundsTransfer;
import com.galtalor.shoppersMenu.ShoppersMainMenu;
import com.galtalor.shoppersMenu.ShoppersMobileMoney;
import com.galtalor.shoppersMenu.ShoppersUtilities;
import com.galtalor.shoppersMenu.StandingOrder;
import com.galtalor.shoppersMenu.Statement;
import com.galtalor.shoppersMenu.StopPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

/** Transfers, balance and statement, bills, mobile money, stop payment, standing orders. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends Harness {

    @Test
    public void fundsTransferMovesMoneyAndRefusesMoreThanTheBalance() {
        // The signed-in customer owns SAVINGS, account 1000000000002 and the spinners' default
        // entry, and CURRENT, account 1000000000003 and entry 1.
        ShoppersMainMenu menu = signIn("25400002", "1234");
        ShoppersFundsTransfer screen = tile(tile(menu, R.id.lay_payments, Payments.class),
                R.id.lay_funds_transfer, ShoppersFundsTransfer.class);
        // Transfers to other banks are refused with a snackbar on the screen itself rather than a
        // popup, so the snackbar is looked up from the tile.
        click(screen, R.id.lay_to_other_banks);
        assertEquals("Service unavailable", snackbar(screen.findViewById(R.id.lay_to_other_banks)));

        click(screen, R.id.lay_internal_funds_transfer);
        Dialog popup = ShadowDialog.getLatestDialog();
        pick(popup, R.id.spnFosaAcc, 1); // CURRENT
        put(popup, R.id.edtOtherFosaAcc, "1000000000005");
        put(popup, R.id.edtTransferAmt, "2500");
        put(popup, R.id.edtPIN, "1234");
        // Pressing Transfer before a destination radio is chosen only raises a snackbar and keeps
        // the filled fields, so the retry needs just the radio tap.
        tap(popup, R.id.btnTransferNow);
        assertEquals("Please select Internal Funds Transfer option", snackbar(popup.findViewById(R.id.btnTransferNow)));
        tap(popup, R.id.radOtherFosaAcc);
        tap(popup, R.id.btnTransferNow);
        // The confirmation formats the amount with two decimals, so 2500 is shown as 2500.00.
        confirm("Transfer KES 2500.00 from CURRENT to 1000000000005");
        SuccessDialog done = follow(screen, SuccessDialog.class);
        assertEquals("Transfer of KES 2500.00 from CURRENT to 1000000000005 was successful. Ref FT000001. New balance KES 10000.00",
                text(done, R.id.messageText));
        assertEquals(R.drawable.shopperslogo, picture(done));
        // CURRENT started at 12500.00 and the target at 8000.00: 12500 - 2500 = 10000 and 8000 +
        // 2500 = 10500.
        assertEquals(new BigDecimal("10000.00"), bank.balance("1000000000003"));
        assertEquals(new BigDecimal("10500.00"), bank.balance("1000000000005"));

        // The popup is opened afresh, so its account spinner is back on its first entry, SAVINGS,
        // and no pick is needed.
        click(screen, R.id.lay_internal_funds_transfer);
        popup = ShadowDialog.getLatestDialog();
        tap(popup, R.id.radOtherFosaAcc);
        put(popup, R.id.edtOtherFosaAcc, "1000000000003");
        put(popup, R.id.edtTransferAmt, "60000");
        put(popup, R.id.edtPIN, "1234");
        tap(popup, R.id.btnTransferNow);
        // 60000 is more than the 50000.00 in SAVINGS, yet the confirmation still appears; the
        // refusal comes afterwards as a result screen.
        confirm("Transfer KES 60000.00 from SAVINGS to 1000000000003");
        SuccessDialog refused = follow(screen, SuccessDialog.class);
        assertEquals("Insufficient funds in SAVINGS. Available balance KES 50000.00", text(refused, R.id.messageText));
        assertEquals(R.drawable.fail, picture(refused));
        // The refused transfer leaves SAVINGS at its starting amount.
        assertEquals(new BigDecimal("50000.00"), bank.balance("1000000000002"));
    }

    @Test
    public void balanceCardAndMiniStatementShowTheAccount() {
        // Sends one 1200 transfer out of SAVINGS straight to the bank in its colon-separated
        // request format, so the balance reads 50000 - 1200 = 48800 and the statement gains a
        // newest row.
        bank.handle("FORMID:B-:MERCHANTID:TRANSFER:BANKACCOUNTID:SAVINGS:TOACCOUNT:1000000000005:AMOUNT:1200:TMPIN:1234:CUSTOMERID:25400002:");
        Statement screen = tile(signIn("25400002", "1234"), R.id.lay_statements, Statement.class);
        click(screen, R.id.btnShowBal);
        Dialog popup = ShadowDialog.getLatestDialog();
        tap(popup, R.id.btnCheckAccBal);
        // The balance card only becomes visible once the reply is handled, so the test waits for
        // it instead of asserting at once.
        waitFor(() -> screen.findViewById(R.id.cardBal).getVisibility() == View.VISIBLE);
        assertEquals("48800.00 KES", text(screen, R.id.tvAvailBal));
        assertEquals("Hi JOHN KAMAU your available balance is", text(screen, R.id.tvLoggedUser));

        click(screen, R.id.btnShowStmt);
        tap(ShadowDialog.getLatestDialog(), R.id.btnCheckAccStmt);
        waitFor(() -> screen.findViewById(R.id.lay_recent_trx).getVisibility() == View.VISIBLE);
        ListView list = screen.findViewById(R.id.lstRecentTxt);
        // Six rows, newest first: the 1200 transfer sits at position 0 and the salary credit at
        // position 5.
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Transfer to 1000000000005", ((TextView) row.findViewById(R.id.tvDesc)).getText().toString());
        // Debits are shown with a leading minus and two decimals.
        assertEquals("-1200.00", ((TextView) row.findViewById(R.id.tvTxtAmt)).getText().toString());
        row = list.getAdapter().getView(5, null, list);
        assertEquals("2025-05-01", ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
        assertEquals("Salary credit", ((TextView) row.findViewById(R.id.tvDesc)).getText().toString());
    }

    @Test
    public void billIsValidatedAndPaidFromAnAccount() {
        ShoppersUtilities screen = tile(tile(signIn("25400002", "1234"), R.id.lay_payments, Payments.class),
                R.id.lay_utilities, ShoppersUtilities.class);
        // validated stops once the bill's details are shown, which leaves the payment fields to
        // this test.
        Dialog popup = validated(screen, R.id.lay_water, "5500123");
        assertEquals("JOHN KAMAU", text(popup, R.id.edtUtilAccName));
        assertEquals("980.00", text(popup, R.id.edtAmtDue));
        assertEquals("2025-07-10", text(popup, R.id.edtDueDate));
        put(popup, R.id.edtBillAmt, "500");
        put(popup, R.id.edtPIN, "1234");
        tap(popup, R.id.btnPayBill);
        confirm("Pay KES 500.00 to NAIROBI-WATER for account 5500123");
        SuccessDialog done = follow(screen, SuccessDialog.class);
        assertEquals("KES 500.00 paid to Nairobi Water for account 5500123. Ref BP000001. Amount still due KES 480.00",
                text(done, R.id.messageText));
        // The amount due drops by the payment, 980 - 500 = 480, and SAVINGS drops by the same 500
        // to 49500.
        assertEquals(new BigDecimal("480.00"), bank.billDue("007001003", "5500123"));
        assertEquals(new BigDecimal("49500.00"), bank.balance("1000000000002"));
    }

    @Test
    public void billersReadTheirOwnRepliesAndRefuseUnknownAccounts() {
        ShoppersUtilities screen = tile(tile(signIn("25400002", "1234"), R.id.lay_payments, Payments.class),
                R.id.lay_utilities, ShoppersUtilities.class);
        // A second biller fills the same name, due and date fields from its own reply.
        Dialog gotv = validated(screen, R.id.lay_gotv, "2087654321");
        assertEquals("JOHN KAMAU", text(gotv, R.id.edtUtilAccName));
        assertEquals("1349.00", text(gotv, R.id.edtAmtDue));
        assertEquals("2025-07-09", text(gotv, R.id.edtDueDate));

        click(screen, R.id.lay_kplc);
        Dialog kplc = ShadowDialog.getLatestDialog();
        put(kplc, R.id.edtUtilAccNo, "37100000001");
        // This biller needs a postpaid or prepaid choice first; validating without one only raises
        // a toast and leaves the dialog usable for the retry.
        tap(kplc, R.id.btnValidate);
        assertEquals("Select Postpaid or Prepaid", ShadowToast.getTextOfLatestToast());
        tap(kplc, R.id.radKPrePaid);
        tap(kplc, R.id.btnValidate);
        waitFor(() -> kplc.findViewById(R.id.lay_after_val).getVisibility() == View.VISIBLE);
        assertEquals("JOHN KAMAU", text(kplc, R.id.edtUtilAccName));
        // After a prepaid validation the account name is filled, but the amount-due row is hidden.
        assertEquals(View.GONE, kplc.findViewById(R.id.lay_edtAmtDue).getVisibility());

        click(screen, R.id.lay_dstv);
        Dialog dstv = ShadowDialog.getLatestDialog();
        put(dstv, R.id.edtUtilAccNo, "7000000000");
        tap(dstv, R.id.btnValidate);
        // An unknown bill account is reported on a result screen with the fail picture, not inside
        // the biller's dialog.
        SuccessDialog refused = follow(screen, SuccessDialog.class);
        assertEquals("Account 7000000000 was not found at DSTV", text(refused, R.id.messageText));
        assertEquals(R.drawable.fail, picture(refused));
    }

    @Test
    public void mobileMoneyDepositsWithdrawsAndBuysAirtime() {
        ShoppersMainMenu menu = signIn("25400002", "1234");
        ShoppersMobileMoney screen = tile(menu, R.id.lay_mobile_money, ShoppersMobileMoney.class);
        click(screen, R.id.lay_deposit);
        Dialog popup = ShadowDialog.getLatestDialog();
        // The deposit goes to the member's own account chosen in the spinner, where entry 1 is
        // CURRENT.
        tap(popup, R.id.radMyFosaAcc);
        pick(popup, R.id.spnFosaAcc, 1);
        put(popup, R.id.edtDepositAmt, "1000");
        tap(popup, R.id.btnDepositNow);
        // The source is the profile's phone number, shown with 254 in place of its leading 0, as
        // the airtime result below also shows for 0712345678.
        confirm("Deposit KES 1000.00 from 254712345678 to CURRENT");
        assertEquals("Deposit of KES 1000.00 to account CURRENT has been received. Ref MD000001",
                text(follow(screen, SuccessDialog.class), R.id.messageText));
        // 12500 + 1000 = 13500.
        assertEquals(new BigDecimal("13500.00"), bank.balance("1000000000003"));

        // Each operation reopens the mobile money screen from the menu before clicking its tile.
        screen = tile(menu, R.id.lay_mobile_money, ShoppersMobileMoney.class);
        click(screen, R.id.lay_withdraw);
        popup = ShadowDialog.getLatestDialog();
        tap(popup, R.id.radMpesa);
        put(popup, R.id.edtWdwAmt, "700");
        put(popup, R.id.edtWdwPIN, "1234");
        tap(popup, R.id.btnWithdrawNow);
        confirm("Withdraw KES 700.00 from SAVINGS to 254712345678");
        follow(screen, SuccessDialog.class);
        // With no account pick the withdrawal comes from SAVINGS: 50000 - 700 = 49300.
        assertEquals(new BigDecimal("49300.00"), bank.balance("1000000000002"));

        screen = tile(menu, R.id.lay_mobile_money, ShoppersMobileMoney.class);
        click(screen, R.id.lay_withdraw);
        popup = ShadowDialog.getLatestDialog();
        tap(popup, R.id.radMpesa);
        // With the other-number radio the typed phone becomes the destination: 0722000333 appears
        // as 254722000333. The withdrawal reference counter reads 2 and the balance is 49300 - 300
        // = 49000.
        tap(popup, R.id.radOtherNo);
        put(popup, R.id.edtWdwPhone, "0722000333");
        put(popup, R.id.edtWdwAmt, "300");
        put(popup, R.id.edtWdwPIN, "1234");
        tap(popup, R.id.btnWithdrawNow);
        confirm("Withdraw KES 300.00 from SAVINGS to 254722000333");
        assertEquals("KES 300.00 has been sent from SAVINGS to M-Pesa 254722000333. Ref MW000002. New balance KES 49000.00",
                text(follow(screen, SuccessDialog.class), R.id.messageText));

        screen = tile(menu, R.id.lay_mobile_money, ShoppersMobileMoney.class);
        click(screen, R.id.lay_airtime);
        popup = ShadowDialog.getLatestDialog();
        put(popup, R.id.edtTopupPhone, "0712345678");
        put(popup, R.id.edtTopupAmt, "100");
        put(popup, R.id.edtTopupPIN, "1234");
        tap(popup, R.id.btnTopupNow);
        // Buying airtime without a provider only raises a toast; the retry goes through after a
        // provider and the CURRENT account are picked.
        assertEquals("Select service provider", ShadowToast.getTextOfLatestToast());
        tap(popup, R.id.radAirtel);
        pick(popup, R.id.spnTopupAcc, 1);
        tap(popup, R.id.btnTopupNow);
        // The confirmation shows the phone as typed, while the result shows it in its 254 form.
        confirm("Buy KES 100.00 airtime to 0712345678 from CURRENT");
        assertEquals("Airtel airtime of KES 100.00 for 254712345678 bought from CURRENT. Ref AT000001. New balance KES 13400.00",
                text(follow(screen, SuccessDialog.class), R.id.messageText));
        // 13500 - 100 = 13400, so the airtime came out of the CURRENT balance left by the deposit.
        assertEquals(new BigDecimal("13400.00"), bank.balance("1000000000003"));
    }

    @Test
    public void stopPaymentIsRecorded() {
        StopPayment form = tile(signIn("25400002", "1234"), R.id.lay_spayments, StopPayment.class);
        // DatePickerDialog months count from 0, so month 7 appears as 8 in the recorded message.
        pickDate(form, 2025, 7, 15);
        type(form, R.id.edtSPAmt, "2500");
        type(form, R.id.edtComment, "Lost cheque: no 12");
        // The first Send, with no transaction type chosen, only shows a snackbar; the same button
        // is clicked again once entry 1 is selected.
        View send = clickLabel(form, "Send");
        assertEquals("Select transaction type", snackbar(send));
        ((Spinner) form.findViewById(R.id.spnToStop)).setSelection(1);
        send.performClick();
        // With no account chosen the stop payment lands on SAVINGS, and its reference counter
        // starts at 1.
        assertEquals("Stop payment SP000001 of Cheque for KES 2500.00 on account SAVINGS effective 15/8/2025 has been recorded",
                text(follow(form, SuccessDialog.class), R.id.messageText));
        // The stored comment drops the colon typed into the form; the bank's request format above
        // also uses colons to separate fields.
        assertEquals("Lost cheque no 12", bank.stopCheques().get(0).comment());
    }

    @Test
    public void standingOrderIsRecorded() {
        StandingOrder form = tile(signIn("25400002", "1234"), R.id.lay_orders, StandingOrder.class);
        ((Spinner) form.findViewById(R.id.spnFosaAcc)).setSelection(1);
        // With the zero-based month, 8 shows as 9 in the result message.
        pickDate(form, 2025, 8, 1);
        type(form, R.id.edtSOAmt, "1500");
        type(form, R.id.edtComment, "Rent: June");
        View send = clickLabel(form, "Send");
        // Sending with no frequency only shows a snackbar; entry 4 of the frequency spinner is
        // Monthly.
        assertEquals("Select frequency", snackbar(send));
        ((Spinner) form.findViewById(R.id.spnFreq)).setSelection(4);
        send.performClick();
        assertEquals("Standing order SO000001 of KES 1500.00 Monthly from account CURRENT effective 1/9/2025 has been recorded",
                text(follow(form, SuccessDialog.class), R.id.messageText));
        // Spinner entry 1 maps to account 1000000000003, and the comment loses its colon as in the
        // stop payment.
        assertEquals("1000000000003", bank.standingOrders().get(0).accountId());
        assertEquals("Rent June", bank.standingOrders().get(0).comment());
    }

    // ---- helpers

    /** Opens a biller's popup from its tile and validates the bill account, up to the bill's details. */
    private static Dialog validated(ShoppersUtilities screen, int tile, String account) {
        click(screen, tile);
        Dialog popup = ShadowDialog.getLatestDialog();
        put(popup, R.id.edtUtilAccNo, account);
        tap(popup, R.id.btnValidate);
        // The details section becomes visible only after the validation reply is handled, so this
        // waits rather than returning at once.
        waitFor(() -> popup.findViewById(R.id.lay_after_val).getVisibility() == View.VISIBLE);
        return popup;
    }

    /**
     * Clicks a tile and returns the screen it started, so calls nest to walk down menu levels, as
     * in tile(tile(menu, ...), ...).
     */
    private static <T extends Activity> T tile(Activity from, int id, Class<T> type) {
        click(from, id);
        return follow(from, type);
    }

    /**
     * Runs the main looper after the click so handlers and posted replies finish before the caller
     * asserts.
     */
    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * No looper run is needed here because setText takes effect at once.
     */
    private static void put(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /**
     * Idles after selecting because spinner selection listeners are delivered through the main
     * looper.
     */
    private static void pick(Dialog dialog, int id, int index) {
        ((Spinner) dialog.findViewById(id)).setSelection(index);
        idle();
    }

    /**
     * Reads any TextView, so it also works for EditText fields filled in from a biller's reply.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so a pending Snackbar is showing, then searches from the root view, since the
     * Snackbar sits in a parent container rather than in the view passed; null means none is
     * shown.
     */
    private static String snackbar(View shownFrom) {
        idle();
        TextView shown = shownFrom.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        return shown == null ? null : shown.getText().toString();
    }

    /**
     * Opens the date field's picker, sets the date with a zero-based month and presses the
     * positive button. It then idles so the form's date listener fills the field.
     */
    private static void pickDate(Activity form, int year, int month, int day) {
        click(form, R.id.edtEffDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

}
