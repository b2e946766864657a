/*
 * Drives the conference list screens (voice chat, broadcasts and StreamsListFragment) and reads
 * their rows back from the list adapter. A screen is opened either through the main menu (choose)
 * or by putting a fragment straight into content_frame (show). Both then go through loaded, which
 * polls the main looper until the portal's answer has filled the list. rows turns every adapter
 * position into a "name / user count" string, so each assertion compares a whole list. Every test
 * except the guest one signs in through Stubs.mainAs first, and later steps reuse the
 * Application.user it leaves behind.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.fragments.BroadCastFragment;
import com.beltaria.guildlaunchmobile.fragments.StreamsListFragment;
import com.beltaria.guildlaunchmobile.fragments.VoiceChatFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: Voice Chat, Broadcasts and StreamsListFragment. */
@RunWith(RobolectricTestRunner.class)
public class ConferencesTest {

    /**
     * commitNow runs the transaction at once, so the fragment's view exists before loaded looks up
     * listCalls in it.
     */
    private static ListView show(MainActivity main, Fragment fragment) throws InterruptedException {
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        return loaded(fragment);
    }

    /**
     * The list fills asynchronously, so this waits until it is both visible and has an adapter.
     * Stubs.await fails the test if that takes longer than about ten seconds.
     */
    private static ListView loaded(Fragment fragment) throws InterruptedException {
        final ListView list = (ListView) fragment.getView().findViewById(R.id.listCalls);
        Stubs.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        return list;
    }

    /**
     * The row index is passed as both position and id. Running the pending transactions makes
     * findFragmentById return the fragment the menu just opened, not the one it replaced.
     */
    private static ListView choose(MainActivity main, int row) throws InterruptedException {
        ((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, row, row);
        main.getFragmentManager().executePendingTransactions();
        return loaded(main.getFragmentManager().findFragmentById(R.id.content_frame));
    }

    /**
     * Each row is inflated fresh with a null convertView. For example, a conference with three
     * callers gives "Raid Night / 3 Users in Call". An empty adapter gives an empty list.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textCallName)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.textCallUserCount)).getText());
        }
        return rows;
    }

    /**
     * Menu row 1 lists the signed-in user's conferences in the portal's order. Clicking row 0 must
     * start ACTION_DIAL with that conference's number.
     */
    @Test
    public void voiceChatListsTheUsersConferencesAndDialsARow() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        ListView list = choose(main, 1);
        assertEquals("[Raid Night / 3 Users in Call, Officers / 1 User in Call, Town Hall / No Users in Call]",
                rows(list).toString());
        list.performItemClick(null, 0, 0);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());

        // Clearing the adapter lets the later wait see a new load and not the old one. mListener
        // is a private field of SwipeRefreshLayout, so reflection is used to call the fragment's
        // refresh listener as a pull gesture would.
        list.setAdapter(null);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.ptrCalls))).onRefresh();
        final ListView reloaded = list;
        Stubs.await(() -> reloaded.getAdapter() != null);
        assertEquals(3, reloaded.getAdapter().getCount());
    }

    /**
     * Broadcasts (row 2) show only the public conference. A voice chat list with no conferences
     * shows one placeholder row, and clicking that row starts nothing.
     */
    @Test
    public void broadcastsListPublicConferencesAndAnEmptyAnswerSaysPullToRefresh() throws Exception {
        MainActivity main = Stubs.mainAs("galadriel", "nenya");
        assertEquals("[Town Hall / No Users in Call]", rows(choose(main, 2)).toString());
        ListView empty = choose(main, 1);
        assertEquals("[No Results Pull To Refresh / No Users in Call]", rows(empty).toString());
        empty.performItemClick(null, 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());

        // With no active network, opening broadcasts again must raise the failure dialog; the
        // expected message includes its leading space.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, 2, 2);
        main.getFragmentManager().executePendingTransactions();
        assertEquals(" Connection failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Runs each of the three fragments against the address where no portal answers. Each one must
     * stop its refresh spinner, show the list and raise a failure dialog.
     */
    @Test
    public void aFailedRequestStopsTheSpinnerShowsTheListAndSaysSo() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        Bundle args = new Bundle();
        args.putParcelable("USER", Application.user);
        Stubs.whilePortalIsDown(() -> {
            for (Fragment fragment : new Fragment[]{new VoiceChatFragment(), new BroadCastFragment(), StreamsListFragment.newInstance(args)}) {
                // Taken separately for each fragment, so the wait needs a new dialog and cannot be
                // satisfied by the previous fragment's dialog.
                final android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                main.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
                final View root = fragment.getView();
                Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                        && !((SwipeRefreshLayout) root.findViewById(R.id.ptrCalls)).isRefreshing());
                assertEquals(View.VISIBLE, root.findViewById(R.id.listCalls).getVisibility());
                assertEquals(" Connection failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
        });
    }

    /**
     * A guest's voice chat list starts with a login row. Clicking it opens LoginActivity with
     * AUTO_GO false, so the login form stays up.
     */
    @Test
    public void aGuestIsAskedToLogIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = choose(main, 1);
        assertEquals("Login to View Private Streams", rows(list).get(0).split(" / ")[0]);
        list.performItemClick(null, 0, 0);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(false, login.getBooleanExtra("AUTO_GO", true));
    }

    /**
     * The same Bundle is changed between calls, so keys add up. USER alone gives the private list,
     * adding IS_PUBLIC and IS_GUEST gives only the public conference, and then turning IS_PUBLIC
     * off with IS_GUEST still true gives the login row.
     */
    @Test
    public void streamsListFragmentGivesTheSameListsFromItsArguments() throws Exception {
        MainActivity main = Stubs.mainAs("boromir", "gondor");
        Bundle args = new Bundle();
        args.putParcelable("USER", Application.user);
        assertEquals("[Raid Night / 3 Users in Call, Town Hall / No Users in Call]",
                rows(show(main, StreamsListFragment.newInstance(args))).toString());
        args.putBoolean("IS_PUBLIC", true);
        args.putBoolean("IS_GUEST", true);
        assertEquals("[Town Hall / No Users in Call]", rows(show(main, StreamsListFragment.newInstance(args))).toString());
        args.putBoolean("IS_PUBLIC", false);
        assertEquals("[Login to View Private Streams / No Users in Call]",
                rows(show(main, StreamsListFragment.newInstance(args))).toString());
    }
}
