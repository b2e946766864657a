/*
 * Shared helpers for every test class. start creates one GuildPortalStub for the whole run and
 * publishes its URL and pusher port as system properties the app reads. await polls the main
 * looper; signIn and mainAs drive the sign-in form. portal is static and is never stopped, so
 * changes one test makes, such as saved settings, stay visible to later tests.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.GuildPortalStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-ins once, points the app at them, and waits for their answers. */
public final class Stubs {

    /**
     * Null until start runs. whilePortalIsDown reads it in its finally block, so start must have
     * run first.
     */
    public static GuildPortalStub portal;

    /**
     * Synchronized with a null check, so at most one portal is ever created and the properties are
     * set once.
     */
    public static synchronized GuildPortalStub start() throws Exception {
        if (portal == null) {
            portal = new GuildPortalStub(0, 0);
            System.setProperty("guild.portal", portal.url());
            System.setProperty("pusher.host", "localhost");
            System.setProperty("pusher.port", String.valueOf(portal.pusher.getPort()));
        }
        return portal;
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the app pointed at an address where no portal answers, then back at the stand-in. */
    public static void whilePortalIsDown(Step step) throws Exception {
        // Nothing answers on port 1, so requests fail. The finally block puts the real address
        // back even if the step throws or an assertion fails, so later tests are not left pointing
        // at the dead address.
        System.setProperty("guild.portal", "http://localhost:1/");
        try {
            step.run();
        } finally {
            System.setProperty("guild.portal", portal.url());
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idle plus a 10 ms sleep. Each idle runs results that background
        // threads posted. The final assertion fails the test instead of returning quietly when the
        // condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Fills the sign-in form, taps Login, and answers the activity that the form started, or null. */
    static Intent signIn(Activity login, String username, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // An array because the lambda cannot assign a local. Once set, the short-circuit keeps it,
        // since getNextStartedActivity removes the intent it returns. A dialog ends the wait too,
        // leaving null, so an existing dialog must be cleared beforehand.
        final Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(login).getNextStartedActivity()) != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return next[0];
    }

    /** Signs in from the launcher and opens the main screen. */
    public static MainActivity mainAs(String username, String password) throws Exception {
        start();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The intent that sign-in started becomes the main screen's intent, so MainActivity sees
        // the same extras the login form sent.
        return Robolectric.buildActivity(MainActivity.class, signIn(login, username, password)).setup().get();
    }
}
