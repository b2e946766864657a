/*
 * Drives the events screen in both of its hosts: as the main menu's fourth entry, a
 * Notification_Fragment, and as an EventsListFragment built from an arguments Bundle. Each test
 * opens the screen and waits in loaded until the list is filled. It then reads rows through row
 * and clicks them, checking which activity, if any, gets started. A signed-in user must see three
 * events, and a guest sees one placeholder row that opens the login screen. A failed request shows
 * an alert and leaves the list visible.
 */
package com.beltaria.guildlaunchmobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.LoginActivity;
import com.beltaria.guildlaunchmobile.MainActivity;
import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.Stubs;
import com.beltaria.guildlaunchmobile.core.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: Notification_Fragment and EventsListFragment. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Returns only once the list is visible and has an adapter, so callers can read rows without
     * racing the load.
     */
    private static ListView loaded(View root) throws InterruptedException {
        final ListView list = (ListView) root.findViewById(R.id.listEvents);
        Stubs.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        return list;
    }

    private static String row(ListView list, int position, int iconRes) {
        // Passing null as the convertView makes the adapter build a fresh row for each position,
        // so no row is reused between calls.
        View row = list.getAdapter().getView(position, null, list);
        // getCreatedFromResId is Robolectric's record of which drawable resource the ImageView was
        // given, so the icon is checked by resource id rather than by pixels.
        assertEquals(iconRes, shadowOf(((ImageView) row.findViewById(R.id.imageEventIcon)).getDrawable()).getCreatedFromResId());
        // The result joins date and description with " / ", for example "Thu, Dec 03 11:45 AM /
        // New forum post".
        return ((TextView) row.findViewById(R.id.textEventDate)).getText() + " / "
                + ((TextView) row.findViewById(R.id.textEventDescription)).getText();
    }

    private static void assertEvents(ListView list) {
        // Rows are checked by position, so this fixes the order as well as the content, and that
        // order is not by date (Dec 03, Dec 02, Dec 18); each kind of event also carries its own
        // icon.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Thu, Dec 03 11:45 AM / New forum post", row(list, 0, R.drawable.notifications_no_text));
        assertEquals("Wed, Dec 02 00:30 PM / Message from Boromir", row(list, 1, R.drawable.privatemessagelisticon));
        assertEquals("Fri, Dec 18 08:00 AM / Raid at eight", row(list, 2, R.drawable.calendarllisticon));
    }

    @Test
    public void signedInTheEncryptedRequestListsTheEventsAndAUrlOpensTheBrowser() throws Exception {
        // Signs in first, then clicks menu position 3 to open the events screen.
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        ((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, 3, 3);
        // The menu click only schedules the fragment change; without running pending transactions,
        // findFragmentById could still find nothing.
        main.getFragmentManager().executePendingTransactions();
        Notification_Fragment fragment = (Notification_Fragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = loaded(fragment.getView());
        assertEvents(list);
        // Row 1 is a private message, and clicking it must start no activity; row 2, a calendar
        // event, must start one whose data string is its URL.
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        list.performItemClick(null, 2, 2);
        assertEquals("https://www.portal.example/calendar/1", shadowOf(main).getNextStartedActivity().getDataString());

        // Posts a q that is not one 128-byte Base64 block, so events.php answers
        // GET_EVENT_UNSUCCESSFUL; parsing that answer must leave the three rows in place.
        HttpURLConnection bad = (HttpURLConnection) new URL(Stubs.portal.url() + "api/mobile/events.php").openConnection();
        bad.setDoOutput(true);
        try (OutputStream body = bad.getOutputStream()) {
            body.write("{\"q\":\"not-a-block\"}".getBytes());
        }
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response body as one token.
        String unsuccessful = new Scanner(bad.getInputStream()).useDelimiter("\\A").next();
        fragment.parseEvents(unsuccessful);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void aGuestIsAskedToLogInWithoutAutoGo() throws Exception {
        // No sign-in happens before the activity is built, so it runs as the guest this test
        // checks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, 3, 3);
        main.getFragmentManager().executePendingTransactions();
        ListView list = loaded(main.getFragmentManager().findFragmentById(R.id.content_frame).getView());
        String placeholder = row(list, 0, R.drawable.privatemessagelisticon);
        // The placeholder's date is the current time, so only its shape is matched; passing the
        // text as the message puts the actual row into the failure report.
        assertTrue(placeholder, placeholder.matches("\\w{3}, \\w{3} \\d{2} \\d{2}:\\d{2} [AP]M / Must be logged in for Notifications"));
        list.performItemClick(null, 0, 0);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // With true as the default, this check proves that AUTO_GO is present and false, not
        // merely absent.
        assertEquals(false, login.getBooleanExtra("AUTO_GO", true));
    }

    @Test
    public void eventsListFragmentDoesTheSameFromItsArguments() throws Exception {
        Stubs.mainAs("arwen", "evenstar");
        Bundle args = new Bundle();
        // Application.user holds the user from the sign-in above, and the fragment gets that user
        // through its arguments here.
        args.putParcelable("USER", Application.user);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventsListFragment events = EventsListFragment.newInstance(args);
        // commitNow attaches the fragment synchronously, so its view can be read on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, events).commitNow();
        assertEvents(loaded(events.getView()));

        // The same Bundle is reused, and each putBoolean overwrites IS_GUEST for the instance
        // built after it.
        args.putBoolean("IS_GUEST", true);
        EventsListFragment guest = EventsListFragment.newInstance(args);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, guest).commitNow();
        ListView list = loaded(guest.getView());
        list.performItemClick(null, 0, 0);
        assertEquals(false, shadowOf(host).getNextStartedActivity().getBooleanExtra("AUTO_GO", true));

        args.putBoolean("IS_GUEST", false);
        final EventsListFragment failed = EventsListFragment.newInstance(args);
        // While the portal is down the load must fail. The wait ends only once an alert is showing
        // and the pull-to-refresh spinner has stopped, so the checks below see the finished state.
        Stubs.whilePortalIsDown(() -> {
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, failed).commitNow();
            Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !((SwipeRefreshLayout) failed.getView().findViewById(R.id.ptrEvents)).isRefreshing());
        });
        assertEquals(View.VISIBLE, failed.getView().findViewById(R.id.listEvents).getVisibility());
        // The expected message begins with a space and must match exactly.
        assertEquals(" Connection failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
