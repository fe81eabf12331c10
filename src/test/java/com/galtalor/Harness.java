package com.galtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalor.launch.Login;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.shoppersMenu.ShoppersMainMenu;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import bankserver.BankServer;

/** Runs each test against a freshly seeded bank-server stand-in, on a device as the start plays it. */
public abstract class Harness {
    protected BankServer bank;
    protected Application app;

    @Before
    public void startBank() throws Exception {
        bank = BankServer.start();
        System.setProperty("galtalor.authUrl", bank.authUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test0device0001");
    }

    @After
    public void stopBank() {
        bank.stop();
    }

    /** Idles the main looper, where the server's replies arrive, until done holds. */
    protected static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for the app");
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent());
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity that from starts, checks its class and opens it. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return open(type, next[0]);
    }

    /** Types key by key, as Login's PIN field refuses pasted text. */
    protected static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.setText("");
        for (char key : text.toCharArray()) field.append(String.valueOf(key));
    }

    protected static void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The message of the dialog last shown, once one with a message shows. */
    protected static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    /** The text of the Snackbar that screen shows, once it shows. */
    protected static String snackbar(Activity screen) {
        View root = screen.getWindow().getDecorView();
        waitFor(() -> root.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) root.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** Checks the confirmation the app asks for and says yes. */
    protected static void confirm(String message) {
        assertEquals(message, dialogMessage());
        confirm();
    }

    /** Answers yes in the confirm dialog showing now. */
    protected static void confirm() {
        click(ShadowDialog.getLatestDialog().findViewById(R.id.yesBTN));
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** Clicks the one view that shows label (views the layouts wire by onClick alone, without an id). */
    protected static View clickLabel(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        click(found.get(0));
        return found.get(0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picture SuccessDialog shows. */
    protected static int picture(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.successImage)).getDrawable()).getCreatedFromResId();
    }

    /** Signs in through Login with the PIN, as a member whose customer ID is saved, up to the main menu. */
    protected ShoppersMainMenu signIn(String customerId, String pin) {
        new Prefs(app).saveCustomerID(customerId);
        Login login = open(Login.class);
        type(login, R.id.eTPin, pin);
        click(login, R.id.login);
        return follow(login, ShoppersMainMenu.class);
    }
}
