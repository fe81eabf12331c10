/*
 * Drives the sign-up screens end to end under Robolectric against the in-process bank that Harness
 * provides as `bank`, asserting on screens, saved preferences and the bank's own state. The tests
 * cover four flows: registering for mobile banking, recreating a key by SMS, entering a key issued
 * at a branch, and opening an account. Each test depends on members seeded in the bank's data, so
 * the customer IDs, phones, ID numbers and keys used here must match that data.
 */
package com.galtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.galtalor.launch.Login;
import com.galtalor.launch.RecreateKey_Send;
import com.galtalor.launch.RecreateKey_Verify;
import com.galtalor.launch.RegisterActivate;
import com.galtalor.mbankingreg.BM;
import com.galtalor.mbankingreg.RegisterMBanking;
import com.galtalor.mbankingreg.RegisterMBankingVerify;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.shoppersMenu.ShoppersMainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends Harness {

    @Test
    public void registerForMobileBankingSavesCustomerIdAndOpensLogin() {
        RegisterActivate start = open(RegisterActivate.class);
        click(start, R.id.btnRegisterMBanking);
        RegisterMBanking form = follow(start, RegisterMBanking.class);
        type(form, R.id.edtPhone, "711222333");
        type(form, R.id.edtIdNo, "56789012");
        type(form, R.id.edtMemberNo, "4567");
        type(form, R.id.edtEmail, "alice.mutua@mail.example");
        click(form, R.id.btnProceed);
        // The account-number field is still empty at this point, so the form shows a snackbar
        // instead of sending a request.
        assertEquals("Enter account number", snackbar(form));

        type(form, R.id.edtAccNo, "1000000000007");
        // The bank's selfRegister checks the ID number first and refuses with a reason containing
        // "ID number", which is the text the dialog is checked for.
        type(form, R.id.edtIdNo, "99999999");
        click(form, R.id.btnProceed);
        confirm();
        assertTrue(dialogMessage().contains("ID number"));

        type(form, R.id.edtIdNo, "56789012");
        click(form, R.id.btnProceed);
        confirm();
        follow(form, Login.class);
        // On success selfRegister replies with the member's customer ID as the message, and that
        // is the value the app is expected to save.
        assertEquals("25400005", new Prefs(app).getCustomerID());
        assertTrue(bank.isRegistered("25400005"));
        // Bank.normalizePhone turns a nine-digit number starting with 7 into the 254 form, so
        // "711222333" becomes "254711222333". The SMS that carries the new PIN is stored under
        // that number.
        assertTrue(bank.lastSmsTo("254711222333").text().contains("PIN"));
    }

    @Test
    public void newKeyBySmsVerifiedOnVerifyScreenLeadsToLogin() {
        RecreateKey_Send send = open(RecreateKey_Send.class);
        type(send, R.id.eTPhone, "712345678");
        click(send, R.id.sendMe);
        type(send, R.id.eTPIn, "1234");
        click(send, R.id.continue1);
        confirm();
        RecreateKey_Verify verify = follow(send, RecreateKey_Verify.class);
        // recreateKey sends "activation key is <key>." and this pattern captures the key, stopping
        // before the full stop.
        Matcher sms = Pattern.compile("key is (\\w+)").matcher(bank.lastSmsTo("254712345678").text());
        assertTrue(sms.find());

        type(verify, R.id.eTKey, "ABC12");
        click(verify, R.id.verify);
        // A rejected key must set the field's error, and no Login screen is followed.
        assertEquals(app.getString(R.string.invalidInput), ((EditText) verify.findViewById(R.id.eTKey)).getError().toString());

        // The bank clears a key once verifyKey accepts it, so it works only once.
        type(verify, R.id.eTKey, sms.group(1));
        click(verify, R.id.verify);
        follow(verify, Login.class);
        assertEquals("25400002", new Prefs(app).getCustomerID());
    }

    @Test
    public void keyFromTheBranchLeadsToLogin() {
        RecreateKey_Send send = open(RecreateKey_Send.class);
        type(send, R.id.eTPhone, "733444555");
        click(send, R.id.bank);
        type(send, R.id.eTKey, "739164");
        click(send, R.id.continue1);
        follow(send, Login.class);
        assertEquals("25400004", new Prefs(app).getCustomerID());
    }

    @Test
    public void openAnAccountRegistersTheMemberAndOpensMainMenu() {
        // Login needs a saved customer ID, so one is stored before the screen opens.
        new Prefs(app).saveCustomerID("25400002");
        Login login = open(Login.class);
        click(login, R.id.btnOpenAc);
        BM form = follow(login, BM.class);
        String[] values = {"Ms", "Grace", "Wanjiru", "700000001", "member@mail.example", "Nairobi", "1000000000001", "Nairobi", "10000001", "National ID"};
        int[] fields = {R.id.edtTitle, R.id.edtFName, R.id.edtLName, R.id.edtPhone, R.id.edtEmail, R.id.edtCity, R.id.edtAccID, R.id.edtBranchID, R.id.edtIdNo, R.id.edtIdType};
        // The two arrays pair by index, so they must keep the same length and order.
        for (int i = 0; i < fields.length; i++) type(form, fields[i], values[i]);
        click(form, R.id.btnOpenAccount);
        RegisterMBankingVerify verify = follow(form, RegisterMBankingVerify.class);
        assertEquals("Grace", text(verify, R.id.edtFName));

        // What the screen shows is what it sends: an ID number edited there is the one the bank checks
        type(verify, R.id.edtIdNo, "10000009");
        click(verify, R.id.btnRegisterAcc);
        assertTrue(dialogMessage().contains("ID number"));
        // The refusal must leave the member unregistered, which proves the edited ID number was
        // the one sent.
        assertFalse(bank.isRegistered("25400001"));
        type(verify, R.id.edtIdNo, "10000001");
        click(verify, R.id.btnRegisterAcc);
        follow(verify, ShoppersMainMenu.class);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.lay_mbanking_success).getVisibility());
        assertTrue(bank.isRegistered("25400001"));
    }
}
