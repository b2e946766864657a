/*
 * Checks the alert settings screen: loading saved choices, sending a new choice, error reporting,
 * help and back, and NetworkReceiver. open builds a fully set-up SettingsActivity for a user, and
 * shown reads the four spinner positions in SPINNERS order. Loading and sending are asynchronous,
 * so the tests confirm a sent choice by repeatedly opening a fresh screen until one loads the new
 * value. Choices are kept by the shared portal between tests, so they persist for the rest of the
 * run.
 */
package com.beltaria.guildlaunchmobile;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Spinner;

import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.core.NetworkReceiver;
import com.beltaria.guildlaunchmobile.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the alert settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The order fixes the index used in shown: 0 is urgent, 1 important, 2 standard and 3 low.
     */
    private static final int[] SPINNERS = {R.id.spinnerSettingsUrgent, R.id.spinnerSettingsImportant,
            R.id.spinnerSettingsStandard, R.id.spinnerSettingsLow};

    private static SettingsActivity open(User user) {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("USER", user)).setup().get();
    }

    /**
     * Before the load finishes these are the spinners' default positions, which is why the tests
     * wait for particular values.
     */
    private static int[] shown(SettingsActivity settings) {
        int[] positions = new int[4];
        for (int i = 0; i < 4; i++) {
            positions[i] = ((Spinner) settings.findViewById(SPINNERS[i])).getSelectedItemPosition();
        }
        return positions;
    }

    /**
     * This account's saved choices load as [1, 1, 3, 3]. Setting low to 0 must reach the portal,
     * which a later screen confirms.
     */
    @Test
    public void savedChoicesLoadAndANewChoiceIsSentAndKept() throws Exception {
        Stubs.mainAs("boromir", "gondor");
        final SettingsActivity settings = open(Application.user);
        Stubs.await(() -> shown(settings)[0] == 1 && shown(settings)[2] == 3);
        assertEquals("[1, 1, 3, 3]", java.util.Arrays.toString(shown(settings)));

        ((Spinner) settings.findViewById(R.id.spinnerSettingsLow)).setSelection(0);
        final SettingsActivity[] again = new SettingsActivity[1];
        // Every poll opens a new screen and so loads again. The one-element array lets the lambda
        // store the screen it opened.
        Stubs.await(() -> shown(again[0] = open(Application.user))[3] == 0);
    }

    /**
     * The screen is built without visible(), and urgent is set to 4 before the load arrives. A
     * later screen, once its low spinner shows the saved 4, must still show urgent at 0, so the
     * early choice was never sent.
     */
    @Test
    public void choicesBeforeTheLoadAreNotSent() throws Exception {
        Stubs.mainAs("arwen", "evenstar");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("USER", Application.user)).create().start().resume().get();
        ((Spinner) settings.findViewById(R.id.spinnerSettingsUrgent)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        final SettingsActivity again = open(Application.user);
        Stubs.await(() -> shown(again)[3] == 4);
        assertEquals(0, shown(again)[0]);
    }

    /**
     * An unknown user id and a portal that does not answer must both report that the settings
     * could not be loaded. before makes the second wait need a new dialog.
     */
    @Test
    public void settingsThatCannotBeLoadedOrComeWithoutTheirKeysAreReported() throws Exception {
        Stubs.mainAs("arwen", "evenstar");
        User unknown = new User();
        unknown.id = "999";
        open(unknown);
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Alert settings could not be loaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        final android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Stubs.whilePortalIsDown(() -> {
            open(Application.user);
            Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        });
        assertEquals("Alert settings could not be loaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * An earlier screen is told the network dropped and is then destroyed, and the network is
     * restored. A new screen must load (urgent at 4), and its choice of 0 must reach the portal,
     * which a reopened screen confirms.
     */
    @Test
    public void aNewSettingsScreenSendsChoicesAfterAnEarlierOneSawTheNetworkDrop() throws Exception {
        Stubs.mainAs("galadriel", "nenya");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so it can be restored later. Setting it to null affects the application's
        // connectivity manager for every screen.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        ActivityController<SettingsActivity> earlier = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("USER", Application.user)).setup();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Reaches the receivers the earlier screen registered; idling the looper delivers the
        // broadcast before the screen is torn down.
        earlier.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        earlier.pause().stop().destroy();
        shadowOf(connectivity).setActiveNetworkInfo(network);

        final SettingsActivity settings = open(Application.user);
        Stubs.await(() -> shown(settings)[0] == 4);
        ((Spinner) settings.findViewById(R.id.spinnerSettingsUrgent)).setSelection(0);
        final SettingsActivity[] again = new SettingsActivity[1];
        Stubs.await(() -> shown(again[0] = open(Application.user))[0] == 0);
    }

    /**
     * The help menu item must show a dialog. Back must start a LOG_IN intent carrying the user
     * with id "101", returning to the main screen signed in.
     */
    @Test
    public void helpShowsTheDialogAndBackReturnsSignedIn() throws Exception {
        Stubs.mainAs("arwen", "evenstar");
        SettingsActivity settings = open(Application.user);
        shadowOf(settings).clickMenuItem(R.id.action_help);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        settings.onBackPressed();
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals("LOG_IN", main.getAction());
        assertEquals("101", ((User) main.getParcelableExtra("USER")).id);
    }

    /**
     * The receiver is built with a null argument and driven directly. refreshDisplay is false
     * while no network is active and true again once it is restored.
     */
    @Test
    public void networkReceiverFollowsConnectivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkReceiver receiver = new NetworkReceiver(null);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(receiver.refreshDisplay);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(receiver.refreshDisplay);
    }
}
