/*
 * Signs in through Login against the seeded bank and checks three outcomes of entering a PIN: the
 * main menu, a welcome dialog, or a refusal.
 */
package com.galtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.galtalor.launch.AppSettings;
import com.galtalor.launch.Login;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.SuccessDialog;

import com.galtalor.shoppersMenu.ShoppersMainMenu;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Harness {

    @Test
    public void pinLoginOpensMainMenuWithMembersNamePhoneAndNumber() {
        ShoppersMainMenu menu = signIn("25400002", "1234");
        View header = ((NavigationView) menu.findViewById(R.id.shoppers_nav_View)).getHeaderView(0);
        assertEquals("JOHN KAMAU", ((android.widget.TextView) header.findViewById(R.id.userName)).getText().toString());
        // The header's second line joins the phone and a second number with a newline.
        assertEquals("254712345678\n0000001234", ((android.widget.TextView) header.findViewById(R.id.userNumber)).getText().toString());
    }

    @Test
    public void firstLoginWelcomesInSuccessDialogWhoseOkOpensSettings() {
        // Customer 25400003 gets a SuccessDialog that starts with the welcome string instead of
        // the main menu, and its OK button opens AppSettings.
        new Prefs(app).saveCustomerID("25400003");
        Login login = open(Login.class);
        type(login, R.id.eTPin, "4321");
        click(login, R.id.login);
        SuccessDialog welcome = follow(login, SuccessDialog.class);
        assertTrue(text(welcome, R.id.messageText).startsWith(app.getString(R.string.welcome)));
        click(welcome, R.id.okBTN);
        follow(welcome, AppSettings.class);
    }

    @Test
    public void wrongOrShortPinIsRefused() {
        new Prefs(app).saveCustomerID("25400002");
        Login login = open(Login.class);
        // A two-digit PIN is rejected with pleaseTPin set as the error on the PIN field.
        type(login, R.id.eTPin, "12");
        click(login, R.id.login);
        assertEquals(app.getString(R.string.pleaseTPin), ((EditText) login.findViewById(R.id.eTPin)).getError().toString());

        // A four-digit but wrong PIN is refused in a dialog instead.
        type(login, R.id.eTPin, "9999");
        click(login, R.id.login);
        assertEquals("Incorrect PIN. Please try again", dialogMessage());
    }
}
