/*
 * Covers sign-in through LoginActivity: a good sign-in, form errors, and the automatic reuse of a
 * saved sign-in controlled by AUTO_GO. Each test signs in through Stubs, which fills the form and
 * waits for either a started activity or an alert dialog.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.core.MyVolley;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: sign-in, its errors, and AUTO_GO. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * After signing in, the user is not a guest, the header shows the display name, and menu row 7
     * reads LogOut. The wait ends once the user's icon is in Volley's image cache, checked with
     * zero width and height.
     */
    @Test
    public void signInOpensMainActivitySignedIn() throws Exception {
        final MainActivity main = Stubs.mainAs("arwen", "evenstar");
        assertFalse(Application.isGuest);
        assertEquals("Arwen", ((TextView) main.findViewById(R.id.textUsername)).getText().toString());
        ListView menu = (ListView) main.findViewById(R.id.listMenu);
        TextView row7 = (TextView) menu.getAdapter().getView(7, null, menu).findViewById(R.id.tvName);
        assertEquals("LogOut", row7.getText().toString());
        Stubs.await(() -> MyVolley.getImageLoader().isCached(Application.user.iconURL, 0, 0));
    }

    /**
     * Stubs.start is called directly because mainAs, which would start the portal, is not used
     * here. An empty password and a wrong password must each raise their own message and keep the
     * form open.
     */
    @Test
    public void anEmptyFieldOrAWrongPasswordShowsAnErrorAndStaysOnTheForm() throws Exception {
        Stubs.start();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(Stubs.signIn(login, "arwen", ""));
        assertEquals("User name and password are required.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // signIn stops waiting as soon as any dialog exists, so the first dialog is cleared first.
        // Otherwise the second attempt would return before its own answer came.
        ShadowAlertDialog.reset();
        assertNull(Stubs.signIn(login, "arwen", "wrong"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Login failed"));
        assertFalse(login.isFinishing());
    }

    /**
     * Once signed in, a new LoginActivity must start LOG_IN on its own. With AUTO_GO false,
     * nothing must start.
     */
    @Test
    public void aSavedSignInIsUsedAtOnceUnlessAutoGoIsFalse() throws Exception {
        Stubs.mainAs("arwen", "evenstar");
        final Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Stubs.await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("LOG_IN", shadowOf(again).getNextStartedActivity().getAction());

        Intent form = new Intent(Intent.ACTION_MAIN).putExtra("AUTO_GO", false);
        Activity shown = Robolectric.buildActivity(LoginActivity.class, form).setup().get();
        // Leaves time for background work to post an automatic sign-in before idle runs it, so the
        // null check is meaningful.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(shown).getNextStartedActivity());
    }
}
