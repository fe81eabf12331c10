/*
 * Checks the first-run path: the launcher intent resolves to OnBoardScreen, which shows three
 * slides, and Skip starts Login. Login at once finishes and starts RegisterActivate. This test
 * does not extend Harness, so no bank is started and nothing is saved beforehand.
 */
package com.galtalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.galtalor.launch.Login;
import com.galtalor.launch.OnBoardScreen;
import com.galtalor.launch.RegisterActivate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsSlidesAndSkipHandsNewUserToRegistration() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(OnBoardScreen.class.getName(), launch.getComponent().getClassName());

        OnBoardScreen onBoard = Robolectric.buildActivity(OnBoardScreen.class, launch).setup().get();
        assertEquals(3, ((ViewPager) onBoard.findViewById(R.id.slideViewPager)).getAdapter().getCount());

        // The click is not followed by idling, and the started activity is read straight away.
        onBoard.findViewById(R.id.btnSkip).performClick();
        Intent toLogin = shadowOf(onBoard).getNextStartedActivity();
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());

        // Only create is run. Login is already finishing by then, and RegisterActivate is the next
        // activity it started.
        Login login = Robolectric.buildActivity(Login.class, toLogin).create().get();
        assertTrue(login.isFinishing());
        assertEquals(RegisterActivate.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
