package com.galtalor;

import static org.junit.Assert.assertEquals;

import android.view.View;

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
        assertEquals("254712345678\n0000001234", ((android.widget.TextView) header.findViewById(R.id.userNumber)).getText().toString());
    }
}
