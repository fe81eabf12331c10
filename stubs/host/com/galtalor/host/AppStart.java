/*
 * Stand-in for the phone: starts the app under Robolectric, the host here, as Android would.
 * Run by the README's start command (mvn test -Dtest=AppStart). It starts the bank-server
 * stand-in, points the app at it, prints each SMS the server sends, and plays the device's part
 * (phone-state permission granted, an ANDROID_ID set), launches the manifest's launcher activity,
 * writes a PNG of the screen to target/screen.png and prints the texts the screen shows.
 * -Dsteps="click btnSkip; type eTPin 1234; click login" drives the screens (and a dialog showing) by
 * view id, typing key by key; each step follows the activity the app starts and prints the screen again.
 * "start <activity class>" starts an activity by an Intent, as a phone's shell can; "back" presses Back.
 */
package com.galtalor.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import bankserver.BankServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // the bank-server stand-in on this machine, and the setting that points the app at it
        BankServer bank = BankServer.start();
        System.setProperty("galtalor.authUrl", bank.authUrl());
        bank.onSms(sms -> System.out.println("   SMS to " + sms.phone() + ": " + sms.text()));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host0device0001");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        show(screen);
        Deque<Activity> back = new ArrayDeque<>();
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] word = step.trim().split(" ", 3);
            if (word[0].isEmpty()) continue;
            Intent next = null;
            if (word[0].equals("start")) next = new Intent().setClassName(app, word[1]);
            else if (word[0].equals("back")) {
                screen.onBackPressed();
                settle();
            } else {
                int id = app.getResources().getIdentifier(word[1], "id", app.getPackageName());
                Dialog dialog = ShadowDialog.getLatestDialog();
                View view = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog.findViewById(id) : screen.findViewById(id);
                if (word[0].equals("type")) {
                    ((EditText) view).setText("");
                    for (char key : (word.length > 2 ? word[2] : "").toCharArray()) ((EditText) view).append(String.valueOf(key));
                } else view.performClick();
                settle();
            }
            // follows each activity the app starts; when the screen finishes, the one below it shows again
            if (next == null) next = shadowOf(screen).getNextStartedActivity();
            while (next != null) {
                back.push(screen);
                screen = open(next);
                next = shadowOf(screen).getNextStartedActivity();
            }
            while (screen.isFinishing() && !back.isEmpty()) screen = back.pop();
            show(screen);
        }
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // as on a device, an activity that finishes in onCreate is neither started nor resumed
        if (controller.get().isFinishing()) return open(shadowOf(controller.get()).getNextStartedActivity());
        controller.start().postCreate(null).resume().visible();
        settle();
        return controller.get();
    }

    /** Lets the app's replies, delivered on the main looper, arrive. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (picture: target/screen.png)");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   -- dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
