/*
 * Covers the app's session flow under Robolectric: onboarding, navigation from the main menu,
 * drawer and service menu, and the ways to log out. It also tests idle logout driven by the
 * configured idle time, the result screen and its encrypted log, network-loss prompts, the contact
 * screen's intents and the carry-over of a stored customer ID. Navigation is checked by popping
 * started intents with assertStarted. Where a screen must also open cleanly, that activity is
 * built from the popped intent. Time-based behaviour is driven by advancing the main looper's
 * clock with idleFor. Prefs is read back after each step to see what a logout keeps or clears.
 */
package com.galtalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galtalor.launch.AppSettings;
import com.galtalor.launch.Login;
import com.galtalor.launch.OnBoardScreen;
import com.galtalor.launch.RecreateKey_Send;
import com.galtalor.recursiveClasses.AllMethods;
import com.galtalor.recursiveClasses.Crypt;
import com.galtalor.recursiveClasses.DataBaseClass;
import com.galtalor.recursiveClasses.Encryption;
import com.galtalor.recursiveClasses.ForegroundCheck;
import com.galtalor.recursiveClasses.Prefs;
import com.galtalor.recursiveClasses.SuccessDialog;
import com.galtalor.shoppersMenu.AboutUs;
import com.galtalor.shoppersMenu.Payments;
import com.galtalor.shoppersMenu.ShoppersContact;
import com.galtalor.shoppersMenu.ShoppersMainMenu;
import com.galtalor.shoppersMenu.ShoppersMobileMoney;
import com.galtalor.shoppersMenu.StandingOrder;
import com.galtalor.shoppersMenu.Statement;
import com.galtalor.shoppersMenu.StopPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends Harness {

    @Test
    public void onboardingDotFollowsThePageAndSkipOpensLogin() {
        OnBoardScreen board = open(OnBoardScreen.class);
        ViewPager pager = board.findViewById(R.id.slideViewPager);
        // The screen's own dots, below the pager (each slide holds a dotsLayout of its own too)
        LinearLayout dots = (LinearLayout) ((ViewGroup) pager.getParent()).getChildAt(1);
        assertEquals(R.id.dotsLayout, dots.getId());
        // Page 1 comes last, after page 2, so the check also covers moving backwards, where the
        // highlight must leave dot 2.
        for (int page : new int[]{0, 1, 2, 1}) {
            pager.setCurrentItem(page);
            idle();
            assertEquals(3, dots.getChildCount());
            for (int i = 0; i < 3; i++) {
                // Only the dot at the current page is white; the other two are light gray.
                int colour = board.getColor(i == page ? R.color.white : R.color.light_gray);
                assertEquals(colour, ((TextView) dots.getChildAt(i)).getCurrentTextColor());
            }
        }
        click(board, R.id.btnSkip);
        // Skip goes straight to Login.
        assertStarted(board, Login.class);
    }

    @Test
    public void mainMenuTilesDrawerAndServiceMenuOpenTheirScreens() {
        ShoppersMainMenu menu = signIn("25400002", "1234");
        int[] tiles = {R.id.lay_payments, R.id.lay_spayments, R.id.lay_orders, R.id.lay_statements, R.id.lay_settings, R.id.lay_mobile_money};
        Class<?>[] screens = {Payments.class, StopPayment.class, StandingOrder.class, Statement.class, AppSettings.class, ShoppersMobileMoney.class};
        // Each started intent is also used to build and set up its screen, so a screen that fails
        // while being created breaks the test.
        for (int i = 0; i < tiles.length; i++) {
            click(menu, tiles[i]);
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), assertStarted(menu, screens[i])).setup();
        }
        // Instant loans starts nothing and only shows the coming-soon toast.
        click(menu, R.id.lay_instant_loans);
        assertComingSoon(menu);

        int[] drawer = {R.id.settings, R.id.contacUs, R.id.aboutUs};
        Class<?>[] drawerScreens = {AppSettings.class, ShoppersContact.class, AboutUs.class};
        for (int i = 0; i < drawer.length; i++) {
            // Drawer items are fed straight to the navigation listener without opening the drawer.
            menu.onNavigationItemSelected(new RoboMenuItem(drawer[i]));
            Robolectric.buildActivity(drawerScreens[i].asSubclass(Activity.class), assertStarted(menu, drawerScreens[i])).setup();
        }
        // The ATM item opens an https page with a VIEW intent instead of an in-app screen.
        menu.onNavigationItemSelected(new RoboMenuItem(R.id.atm_Locations));
        Intent atm = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, atm.getAction());
        assertEquals("https", atm.getData().getScheme());

        click(menu, R.id.lay_payments);
        Payments payments = follow(menu, Payments.class);
        // The service menu on Payments includes home and its own entry. Each selection is checked
        // only for the screen it starts, without building it.
        int[] services = {R.id.action_home, R.id.action_payments, R.id.action_spayment, R.id.action_standing_orders, R.id.action_statements, R.id.action_settings, R.id.action_mobile_money};
        Class<?>[] serviceScreens = {ShoppersMainMenu.class, Payments.class, StopPayment.class, StandingOrder.class, Statement.class, AppSettings.class, ShoppersMobileMoney.class};
        for (int i = 0; i < services.length; i++) {
            payments.onNavigationItemSelected(new RoboMenuItem(services[i]));
            assertStarted(payments, serviceScreens[i]);
        }
        payments.onNavigationItemSelected(new RoboMenuItem(R.id.action_loans));
        assertComingSoon(payments);
    }

    @Test
    public void logoutByButtonsDrawerAndBackKeepsCustomerIdAndLoginAsksForPin() {
        // Each way returns the activity it logged out from, since the started Login intent and the
        // finishing check must be read from that activity.
        List<Function<ShoppersMainMenu, Activity>> ways = new ArrayList<>();
        ways.add(menu -> {
            clickLabel(menu, "Log out");
            return menu;
        });
        ways.add(menu -> {
            menu.onNavigationItemSelected(new RoboMenuItem(R.id.logOut));
            return menu;
        });
        ways.add(menu -> {
            menu.onBackPressed();
            return menu;
        });
        ways.add(menu -> {
            // The fourth way logs out from a screen one level below the main menu, to cover the
            // log-out button there.
            click(menu, R.id.lay_payments);
            Payments payments = follow(menu, Payments.class);
            clickLabel(payments, "Log out");
            return payments;
        });
        for (Function<ShoppersMainMenu, Activity> way : ways) {
            // Each way signs in afresh, because the previous way has already logged out.
            Activity screen = way.apply(signIn("25400002", "1234"));
            Intent toLogin = assertStarted(screen, Login.class);
            assertTrue(screen.isFinishing());
            // The default passed is true, so this passes only when the intent carries Hide_Login
            // set to false.
            assertFalse(toLogin.getBooleanExtra("Hide_Login", true));
            Prefs prefs = new Prefs(app);
            // Logout clears the name and the aliases, which read back as a single empty entry. It
            // keeps the customer ID, device ID and idle time of 120000 ms, so the next login asks
            // only for the PIN.
            assertEquals("", prefs.getUserName());
            assertEquals(List.of(""), prefs.getAliases());
            assertEquals("25400002", prefs.getCustomerID());
            assertEquals("test0device0001", prefs.getIMEI());
            assertEquals(120000, prefs.getIdleTime());
            // Login opened with that intent stays open and shows its PIN field.
            Login login = open(Login.class, toLogin);
            assertFalse(login.isFinishing());
            assertNotNull(login.findViewById(R.id.eTPin));
        }
    }

    @Test
    public void settingsIdleTimeDrivesIdleLogoutInTheBackgroundOnly() {
        // The controller is kept so the test can send the menu through stop and restart.
        ActivityController<ShoppersMainMenu> controller = signInKeepingMenu();
        ShoppersMainMenu menu = controller.get();
        click(menu, R.id.lay_settings);
        AppSettings settings = follow(menu, AppSettings.class);
        assertEquals("120000", text(settings, R.id.edtIdleTime));
        // An empty idle time is refused with the field's error and the screen stays open; a valid
        // value is saved and the screen closes.
        type(settings, R.id.edtIdleTime, "");
        click(settings, R.id.btnSaveSettings);
        assertEquals(settings.getString(R.string.settings_idle_time_required), ((EditText) settings.findViewById(R.id.edtIdleTime)).getError().toString());
        assertFalse(settings.isFinishing());
        type(settings, R.id.edtIdleTime, "60000");
        click(settings, R.id.btnSaveSettings);
        assertTrue(settings.isFinishing());
        assertEquals(60000, new Prefs(app).getIdleTime());

        // Back in the foreground before the idle time: nothing happens
        controller.pause().stop();
        // 59000 ms past the check delay is 1000 ms short of the new 60000 idle time.
        idleFor(ForegroundCheck.CHECK_DELAY + 59000);
        controller.restart().resume();
        // Once back in the foreground, even 300000 ms of waiting starts nothing and keeps the
        // user's name.
        idleFor(300000);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("JOHN KAMAU", new Prefs(app).getUserName());

        // In the background longer than the idle time: logged out, Login started hidden
        controller.pause().stop();
        idleFor(ForegroundCheck.CHECK_DELAY + 59000);
        // At 59000 ms past the check delay nothing has started; the next 1000 ms reaches the 60000
        // idle time.
        assertNull(shadowOf(menu).getNextStartedActivity());
        idleFor(1000);
        Intent toLogin = assertStarted(menu, Login.class);
        // Idle logout passes Hide_Login as true, unlike the manual logouts above.
        assertTrue(toLogin.getBooleanExtra("Hide_Login", false));
        Prefs prefs = new Prefs(app);
        assertEquals("", prefs.getUserName());
        // Joining the two values checks in one assertion that both the merchant ID and the e-mail
        // are empty.
        assertEquals("", prefs.getMerchantID() + prefs.getUserEmail());
        assertEquals("25400002", prefs.getCustomerID());
        assertNotNull(open(Login.class, toLogin).findViewById(R.id.eTPin));
    }

    @Test
    public void resultScreenShowsLogsAndClosesOrOpensSettingsAfterFirstLogin() {
        // First login: the welcome, and OK leads to the settings
        new Prefs(app).saveCustomerID("25400003");
        // With this customer ID stored, signing in with the PIN counts as a first login. It shows
        // the welcome joined by a newline to the first-login note.
        Login login = open(Login.class);
        type(login, R.id.eTPin, "4321");
        click(login, R.id.login);
        SuccessDialog welcome = follow(login, SuccessDialog.class);
        String welcomeText = login.getText(R.string.welcome) + "\n" + login.getString(R.string.firstLogin);
        assertEquals(welcomeText, text(welcome, R.id.messageText));
        assertEquals(R.drawable.shopperslogo, picture(welcome));
        // OK on the first-login welcome closes the result screen and opens the settings.
        click(welcome, R.id.okBTN);
        assertTrue(welcome.isFinishing());
        assertStarted(welcome, AppSettings.class);

        // A missed transaction: the fail picture, and OK closes
        ShoppersMainMenu menu = signIn("25400002", "1234");
        click(menu, R.id.lay_orders);
        StandingOrder order = follow(menu, StandingOrder.class);
        select(order, R.id.spnFosaAcc, 1);
        // The date picker is confirmed with its preset date; only a date being set matters here.
        click(order, R.id.edtEffDate);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        select(order, R.id.spnFreq, 1);
        // An amount of 0 fails the standing order's check, which is shown on a result screen with
        // the fail picture.
        type(order, R.id.edtSOAmt, "0");
        type(order, R.id.edtComment, "rent");
        clickLabel(order, "Send");
        SuccessDialog missed = follow(order, SuccessDialog.class);
        assertEquals("Enter a valid amount", text(missed, R.id.messageText));
        assertEquals(R.drawable.fail, picture(missed));
        click(missed, R.id.okBTN);
        assertTrue(missed.isFinishing());
        // OK on a failed result only closes the screen and starts nothing else.
        assertNull(shadowOf(missed).getNextStartedActivity());

        // Messages are stored encrypted, so each row is decrypted with Crypt's D_T before
        // comparing. Ordering by _id gives the order they were written.
        List<String> logged = new ArrayList<>();
        try (Cursor rows = new DataBaseClass(app).getReadableDatabase().rawQuery("SELECT message FROM trx_log ORDER BY _id", null)) {
            while (rows.moveToNext()) logged.add(crypt().D_T(rows.getString(0)));
        }
        // Exactly two entries: the first-login welcome and the failed standing order.
        assertEquals(List.of(welcomeText, "Enter a valid amount"), logged);
    }

    @Test
    public void networkLossPromptsOnLoginAndRecreateKeyAndItsReturnDismisses() {
        new Prefs(app).saveCustomerID("25400002");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so each loop pass can restore it.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        for (Class<? extends Activity> type : List.of(Login.class, RecreateKey_Send.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            // Removing the active network and broadcasting the change, with its no-connectivity
            // flag and reason, reaches the screen's receiver. The toast then repeats the reason.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)
                    .putExtra(ConnectivityManager.EXTRA_REASON, "Network lost"));
            idle();
            assertEquals("Network lost", ShadowToast.getTextOfLatestToast());
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            // The prompt is a standard dialog whose text sits in the platform's
            // android.R.id.message view.
            assertEquals(app.getString(R.string.internetEnable), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

            shadowOf(connectivity).setActiveNetworkInfo(network);
            // Restoring the network and broadcasting again makes the screen dismiss the prompt
            // with no user action.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertFalse(prompt.isShowing());
            screen.pause();
        }
    }

    @Test
    public void contactUsDialsMailsAndBrowses() {
        RecreateKey_Send recreate = open(RecreateKey_Send.class);
        click(recreate, R.id.contactUs);
        ShoppersContact contact = follow(recreate, ShoppersContact.class);

        // Call first asks for confirmation in a dialog built from the call string and the number.
        // Only its yes button starts the dialer, with ACTION_DIAL, which opens the dialer without
        // placing the call.
        click(contact, R.id.btnCont1);
        assertEquals(contact.getString(R.string.call) + " 0700000001", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBTN).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0700000001", dial.getDataString());

        // E-mail goes through a chooser wrapping the SEND intent, so the address list is read from
        // the chooser's EXTRA_INTENT.
        click(contact, R.id.btnEmail);
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The web button opens the site with a VIEW intent.
        click(contact, R.id.btnWeb);
        Intent web = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com", web.getDataString());
    }

    @Test
    public void customerIdOfEarlierVersionIsCarriedOverOnFirstRun() throws Exception {
        // Both stored forms of an ID must read back as plain digits: the PBE-encrypted Base64 text
        // from oldVersionValue and plain Base64 of the digits.
        String[] stored = {oldVersionValue("25400002"), android.util.Base64.encodeToString("25400004".getBytes(), android.util.Base64.NO_WRAP)};
        String[] expected = {"25400002", "25400004"};
        // the preferences file AllMethods.getCustomerIdLaunch reads, named as the app names it
        Field file = AllMethods.class.getDeclaredField("APP_PREFS");
        // The name is private, so reflection reads it and the test writes to exactly the file that
        // is read at launch.
        file.setAccessible(true);
        String appPrefs = (String) file.get(new AllMethods(app));
        for (int i = 0; i < stored.length; i++) {
            // Each pass clears the file and stores one form under CUSTOMERID, with commit so the
            // write is finished before Login reads it.
            app.getSharedPreferences(appPrefs, Context.MODE_PRIVATE).edit().clear().putString("CUSTOMERID", stored[i]).commit();
            Login login = open(Login.class);
            assertFalse(login.isFinishing());
            assertNotNull(login.findViewById(R.id.eTPin));
            // Prefs then holds the ID as plain digits for either stored form, while Login stays on
            // its PIN screen.
            assertEquals(expected[i], new Prefs(app).getCustomerID());
        }
        // The carried-over member signs in with the PIN
        app.getSharedPreferences(appPrefs, Context.MODE_PRIVATE).edit().clear().putString("CUSTOMERID", stored[0]).commit();
        // Signing in with the carried-over ID and its PIN reaches the main menu.
        Login login = open(Login.class);
        type(login, R.id.eTPin, "1234");
        click(login, R.id.login);
        follow(login, ShoppersMainMenu.class);
    }

    // ---- helpers

    /** Signs in as John through Login and keeps the main menu's controller, to drive its lifecycle. */
    private ActivityController<ShoppersMainMenu> signInKeepingMenu() {
        new Prefs(app).saveCustomerID("25400002");
        Login login = open(Login.class);
        type(login, R.id.eTPin, "1234");
        click(login, R.id.login);
        // A one-element array lets the lambda keep the intent it finds, since locals captured by a
        // lambda must be effectively final.
        Intent[] next = new Intent[1];
        // Polls until Login starts the next screen, which happens only after the sign-in reply is
        // handled.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        // The controller is returned, not just the activity, so callers can pause, stop, restart
        // and resume it.
        return Robolectric.buildActivity(ShoppersMainMenu.class, next[0]).setup();
    }

    /** A customer ID as the earlier version stored it: Encryption's DES scheme run forwards, Base64 text. */
    private static String oldVersionValue(String customerId) throws Exception {
        // The salt and iteration count are static fields read from Encryption with get(null), so
        // this runs the same scheme with the same parameters.
        Field salt = Encryption.class.getDeclaredField("SALT");
        Field rounds = Encryption.class.getDeclaredField("ITERATIONS");
        salt.setAccessible(true);
        rounds.setAccessible(true);
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec("".toCharArray())),
                new PBEParameterSpec((byte[]) salt.get(null), rounds.getInt(null)));
        // NO_WRAP keeps the Base64 text on one line.
        return android.util.Base64.encodeToString(cipher.doFinal(customerId.getBytes()), android.util.Base64.NO_WRAP);
    }

    /**
     * Wraps Crypt's checked constructor exception so it can be called inside the cursor loop
     * without a throws clause.
     */
    private static Crypt crypt() {
        try {
            return new Crypt();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls check starts in
     * order. The intent is returned so callers can build the screen or read its extras.
     */
    private static Intent assertStarted(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * A coming-soon item must show the toast and start nothing.
     */
    private static void assertComingSoon(Activity screen) {
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Idles so the spinner's selection listener, delivered through the main looper, runs before
     * the next step.
     */
    private static void select(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
        idle();
    }

    /**
     * Advances the main looper's clock by the given time, running each delayed task that falls
     * due, so idle timeouts are reached without real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
