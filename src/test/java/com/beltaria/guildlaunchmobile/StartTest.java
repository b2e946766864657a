/*
 * Follows the guest path: the launcher's guest button must start MainActivity, which shows the
 * full eight-row menu with "Guest" in the header. The main screen is built from the exact intent
 * the button produced, so it gets the same extras.
 */
package com.beltaria.guildlaunchmobile;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void guestReachesMainActivityFromTheLauncher() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnGuest).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView menu = (ListView) main.findViewById(R.id.listMenu);
        assertEquals(8, menu.getAdapter().getCount());
        assertEquals("Guest", ((TextView) main.findViewById(R.id.textUsername)).getText().toString());
    }
}
