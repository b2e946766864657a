/*
 * Drives the chat screens end to end under Robolectric, with the portal and Pusher server that
 * Stubs.portal serves. Each test signs in through Stubs.mainAs and opens chats by clicking rows of
 * listCalls. It then drives them with send and postAsBoromir, or by inserting rows through
 * MyQuery, and reads results back through freshly built adapter rows. Much of the work happens on
 * other threads, so checks wait through Stubs.await or the main looper before asserting. Every
 * chat opened with open is torn down after each test.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.database.MyQuery;
import com.pusher.java_websocket.WebSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 7: the channel list, both chats, their rows and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Chats built by open; closeChats walks them through pause, stop and destroy after every test,
     * so their sockets and timers do not carry into the next test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeChats() {
        for (ActivityController<?> chat : opened) {
            chat.pause().stop().destroy();
        }
    }

    static List<String> channels(Activity screen) {
        // The list is read through its adapter rather than on-screen children, so it works before
        // any layout pass has run.
        ListView list = (ListView) screen.findViewById(R.id.listCalls);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a new row each time, so every
            // name comes from its own view.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvGroupName)).getText().toString());
        }
        return names;
    }

    private Activity open(Activity screen, int row) throws InterruptedException {
        ((ListView) screen.findViewById(R.id.listCalls)).performItemClick(null, row, row);
        // The click only queues the start; the Intent is taken from the shadow and the chat is
        // built by hand.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The POSITION extra marks a guild channel, which opens PresenceChatActivity; without it
        // the open channel's PublicChatActivity is built.
        ActivityController<?> chat = intent.hasExtra("POSITION")
                ? Robolectric.buildActivity(PresenceChatActivity.class, intent).setup()
                : Robolectric.buildActivity(PublicChatActivity.class, intent).setup();
        opened.add(chat);
        // Returns only once the newest dialog is no longer showing, so the chat's start-up dialog
        // has closed before the test sends or reads.
        Stubs.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return chat.get();
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMsg)).setText(text);
        // The text goes in the same way a user would type it, and the button click runs the chat's
        // own send path.
        chat.findViewById(R.id.btnSend).performClick();
    }

    private static View row(Activity chat, int position) {
        ListView list = (ListView) chat.findViewById(R.id.listView);
        // A fresh row view for the position, built whether or not that row is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity chat, int position, int id) {
        return ((TextView) row(chat, position).findViewById(id)).getText().toString();
    }

    /** Starts VideoActivity with the intent and answers the url its WebView loaded. */
    private static String played(Intent video) {
        Activity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        // VideoActivity sets its WebView as the content view, so it is the only child of
        // android.R.id.content.
        return shadowOf((android.webkit.WebView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    /** Boromir, another member, posts text to the channel through the portal. */
    private static void postAsBoromir(String gid, String channel, String text) throws Exception {
        // The query string is built without encoding, so text must be plain words such as "Hi".
        // The message reaches the chat through Pusher, not through this reply.
        InputStream reply = new URL(Stubs.portal.url() + "guild/communication/chat/ajax/pusher_chat.php?gid=" + gid
                + "&chat_info=" + text + "&api_token=token-boromir&channel_name=" + channel).openStream();
        // The request is sent when the stream opens; the reply body is never read.
        reply.close();
    }

    /** The stand-in's open sockets that were not open before. */
    private static Set<WebSocket> opened(Set<WebSocket> before) {
        // A copy, so removeAll leaves the server's own connection set unchanged.
        Set<WebSocket> now = new HashSet<>(Stubs.portal.pusher.connections());
        now.removeAll(before);
        return now;
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number, so this counts the live Timer
     * threads in the process.
     */
    private static int timers() {
        int timers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                timers++;
            }
        }
        return timers;
    }

    private static int count(Activity chat) {
        return ((ListView) chat.findViewById(R.id.listView)).getAdapter().getCount();
    }

    /**
     * Checks the channel list: the main screen lists the open channel first and then the user's
     * guilds. SiteChannelActivity lists "open" exactly once even when built a second time, and a
     * guest main screen shows the expected header views.
     */
    @Test
    public void theChannelListShowsOpenChannelOnceThenTheGuilds() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame,
                new com.beltaria.guildlaunchmobile.fragments.PublicChatFragment()).commitNow();
        assertEquals("[Open Channel, Night Watch, Grey Company]", channels(main).toString());

        // A first SiteChannelActivity is built and dropped, so the one checked next shows whether
        // building the screen again repeats the open channel.
        Robolectric.buildActivity(SiteChannelActivity.class).setup();
        Activity site = Robolectric.buildActivity(SiteChannelActivity.class).setup().get();
        assertEquals("open", channels(site).get(0));
        assertEquals(1, java.util.Collections.frequency(channels(site), "open"));
        assertTrue(channels(site).contains("Grey Company"));
        ((ListView) site.findViewById(R.id.listCalls)).performItemClick(null, 2, 2);
        // Row 2 is a guild, so the click starts PresenceChatActivity.
        assertEquals(PresenceChatActivity.class.getName(), shadowOf(site).getNextStartedActivity().getComponent().getClassName());

        // Built with no LOG_IN action, this main screen runs as a guest.
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.logoutView).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.loginView).getVisibility());
    }

    /**
     * A message sent on the open channel comes back as one row with the input cleared and "Me" as
     * the sender. A guild message is stored under its own group only. Reopening the open channel
     * rebuilds its row from the database.
     */
    @Test
    public void aSentMessageComesBackStoredAndShownAndReopensFromSQLite() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        final Activity open = open(main, 0);
        send(open, "Hello all");
        Stubs.await(() -> count(open) == 1 && ((EditText) open.findViewById(R.id.etMsg)).getText().length() == 0);
        assertEquals("Hello all", text(open, 0, R.id.tvMsg));
        assertEquals("Me", text(open, 0, R.id.tvName));

        final Activity guild = open(main, 1);
        send(guild, "Night Watch only");
        Stubs.await(() -> count(guild) == 1);
        // The first entry read back for group "7" is the message, while group "9"'s is empty, so a
        // guild message is filed under only its own group.
        assertEquals("Night Watch only", new MyQuery(main).getData(1, "presence", "7")[0]);
        assertEquals("", new MyQuery(main).getData(1, "presence", "9")[0]);

        Activity again = open(main, 0);
        // The new chat rebuilds its list from the stored history, so the earlier message is there
        // before anything new arrives.
        assertEquals(1, count(again));
        assertEquals("Hello all", text(again, 0, R.id.tvMsg));
    }

    /**
     * A message posted by another member through the portal arrives over Pusher and shows that
     * member's name, not "Me".
     */
    @Test
    public void anotherMembersMessageShowsTheirName() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        final Activity chat = open(main, 1);
        postAsBoromir("7", "presence-chat-7", "Hi");
        Stubs.await(() -> count(chat) == 1);
        assertEquals("Boromir", text(chat, 0, R.id.tvName));
    }

    /**
     * Live messages must reach the list adapter on the UI thread, even while a layout is half
     * done. A Pusher event that is not JSON must show the reconnect dialog.
     */
    @Test
    public void liveMessagesJoinTheListOnTheUiThreadAndOneThatIsNotJsonShowsItsDialog() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        MyQuery query = new MyQuery(main);
        // One earlier row is stored in each table, so each chat opens with one row and the live
        // message must become the second.
        query.insertIntoDB("101", "Arwen", "earlier", "Wed,16 Dec 2026 12:00:00 +0000", "101", "public", "http://localhost/avatar.png", "");
        query.insertIntoDB("101", "Arwen", "earlier", "Wed,16 Dec 2026 12:00:00 +0000", "101", "presence", "http://localhost/avatar.png", "7");
        // Each entry is the table to poll, the gid passed to the portal, and the Pusher channel of
        // row 0 and row 1.
        String[][] chats = {{"public", "535", "presence-open_chat"}, {"presence", "7", "presence-chat-7"}};
        for (int row = 0; row < 2; row++) {
            Activity chat = open(main, row);
            ListView list = (ListView) chat.findViewById(R.id.listView);
            // A layout pass that the message reaches between its measure and its layout.
            list.requestLayout();
            // After requestLayout and measure but before layout, the list is partway through a
            // layout pass when the message arrives.
            list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
            postAsBoromir(chats[row][1], chats[row][2], "Hi");
            // The loop polls up to 1000 times at 10 ms, about 10 s, until the table's last id
            // moves past 1, which means the message has been stored.
            for (int i = 0; i < 1000 && query.getLastId(chats[row][0]) == 1; i++) {
                Thread.sleep(10);
            }
            // The extra 200 ms lets any adapter change from the Pusher thread land inside the
            // half-done layout.
            Thread.sleep(200);
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            // Running the main looper applies whatever the chat posted to the UI thread, and the
            // list must then hold both rows.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, count(chat));
            assertEquals("Boromir", text(chat, 1, R.id.tvName));
        }

        Stubs.portal.pusher.trigger("presence-open_chat", "chat_message", "not json");
        // The dialog text must match exactly, as the two literals join with no space between them.
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ("There was an error connecting to the network."
                + "Do you want to attempt to reconnect?").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * For a valid token and an "expired" one, each chat must open exactly one new socket. Repeated
     * pause and resume must leave at most one extra Timer thread. Destroying the chat must close
     * its socket and keep it closed.
     */
    @Test
    public void pausingAndClosingAChatReleaseItsTimerAndItsConnectionSubscribedOrRefused() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        // Application.user is static, so changing api_Token here changes the token the chats built
        // in this loop subscribe with.
        for (String token : new String[]{Application.user.api_Token, "expired"}) {
            Application.user.api_Token = token;
            for (int row = 0; row < 2; row++) {
                // Sockets and timers are counted before the click, so only what this chat adds is
                // compared.
                final Set<WebSocket> before = new HashSet<>(Stubs.portal.pusher.connections());
                final int running = timers();
                ((ListView) main.findViewById(R.id.listCalls)).performItemClick(null, row, row);
                Intent intent = shadowOf(main).getNextStartedActivity();
                ActivityController<?> chat = row == 0 ? Robolectric.buildActivity(PublicChatActivity.class, intent).setup()
                        : Robolectric.buildActivity(PresenceChatActivity.class, intent).setup();
                // The wait ends once exactly one new socket is open and no progress dialog is
                // still up.
                Stubs.await(() -> opened(before).size() == 1 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                        && ShadowDialog.getLatestDialog().isShowing()));
                // Three pause and resume rounds would leave three or more extra timers if resuming
                // started one without the pause stopping the last.
                for (int i = 0; i < 3; i++) {
                    chat.pause().resume();
                }
                Stubs.await(() -> timers() <= running + 1);

                chat.pause().stop().destroy();
                Stubs.await(() -> opened(before).isEmpty());
                // The 300 ms pause and the second check catch a socket that closes and is then
                // opened again.
                Thread.sleep(300);
                assertTrue(opened(before).isEmpty());
            }
        }
    }

    /**
     * A parseable stored time is shown reformatted even with a German default locale. Text that
     * does not parse is shown as it came, and rows from sender id 101 show "Me".
     */
    @Test
    public void aRowShowsItsTimeInAnyLocaleAndATimeThatDoesNotParseAsItCame() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        MyQuery query = new MyQuery(main);
        query.insertIntoDB("101", "Arwen", "on time", "Wed,16 Dec 2026 12:00:00 +0000", "101", "public", "http://localhost/avatar.png", "");
        query.insertIntoDB("101", "Arwen", "some time", "soon", "101", "public", "http://localhost/avatar.png", "");
        Locale locale = Locale.getDefault();
        // The default locale is changed for the whole JVM, so it is put back in the finally block
        // whatever the asserts do.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity chat = open(main, 0);
            // Only the clock part is checked; it shows the stored time parsed and written out
            // again.
            assertTrue(text(chat, 0, R.id.tvTime).contains("17:30:00"));
            // formatDateFromString answers "" for text it cannot parse, yet the row shows "soon",
            // so the chat falls back to the stored text.
            assertEquals("soon", text(chat, 1, R.id.tvTime));
            assertEquals("Me", text(chat, 1, R.id.tvName));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Guild history holds only its own group's rows, in order. The open channel opens scrolled to
     * its newest message, and scrolling up pages in older rows until all 45 are present once each,
     * in insertion order.
     */
    @Test
    public void historyReachesEveryStoredRowOfItsChannelOnceInOrder() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        MyQuery query = new MyQuery(main);
        // Rows 1 and 2 go to group "7" and the other 22 to group "9", so the guild on row 1 must
        // show exactly two.
        for (int i = 1; i <= 24; i++) {
            query.insertIntoDB("101", "Arwen", "guild message " + i, "Wed,16 Dec 2026 12:00:00 +0000", "101", "presence",
                    "http://localhost/avatar.png", i <= 2 ? "7" : "9");
        }
        final Activity guild = open(main, 1);
        Stubs.await(() -> count(guild) == 2);
        assertEquals("guild message 1", text(guild, 0, R.id.tvMsg));
        assertEquals("guild message 2", text(guild, 1, R.id.tvMsg));

        for (int i = 1; i <= 45; i++) {
            query.insertIntoDB("m" + i, "Boromir", "message " + i, "Wed,16 Dec 2026 12:00:00 +0000", "102", "public",
                    "http://localhost/avatar.png", "");
        }
        final Activity chat = open(main, 0);
        final ListView list = (ListView) chat.findViewById(R.id.listView);
        // Not every stored row is loaded at first, so positions come from count; the last row must
        // be the last visible one.
        assertEquals(count(chat) - 1, list.getLastVisiblePosition());
        assertEquals("message 45", text(chat, count(chat) - 1, R.id.tvMsg));
        // The newest row's time is shown in the chat's own display format.
        assertEquals("Wed,16 Dec 2026 17:30:00 PM", text(chat, count(chat) - 1, R.id.tvTime));

        // Scrolling to the top is repeated inside the wait until lastIndex reaches 1, that is,
        // until every earlier page has been loaded.
        Stubs.await(() -> {
            list.setSelection(0);
            return ((PublicChatActivity) chat).lastIndex == 1;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45, count(chat));
        // Row i must hold "message i+1", so no row is missing, repeated or out of order after
        // paging.
        for (int i = 0; i < 45; i++) {
            assertEquals("message " + (i + 1), text(chat, i, R.id.tvMsg));
        }
    }

    /**
     * A blank send shows its own dialog. A refused subscription still lets a send fail with a
     * dialog, and answering "NO" to the reconnect prompt closes the chat. Opening a chat with no
     * network shows the network error, and its button closes the chat.
     */
    @Test
    public void blankExpiredAndOfflineSendsShowTheirDialogs() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        Activity chat = open(main, 0);
        // Three spaces count as blank, so the text is trimmed before it is checked.
        send(chat, "   ");
        assertEquals("Message cannot be blank", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With this token the next chat's subscription is refused.
        Application.user.api_Token = "expired";
        ((ListView) main.findViewById(R.id.listCalls)).performItemClick(null, 0, 0);
        final Activity refused = Robolectric.buildActivity(PublicChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // -2 is DialogInterface.BUTTON_NEGATIVE; the wait ends once the reconnect prompt with its
        // "NO" button is up.
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(-2) != null
                && ShadowAlertDialog.getLatestAlertDialog().getButton(-2).getText().equals("NO"));
        android.app.AlertDialog reconnect = ShadowAlertDialog.getLatestAlertDialog();
        send(refused, "Hello");
        // The failure dialog replaces the reconnect prompt as the latest dialog, while the prompt
        // itself is kept to be answered below.
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != reconnect);
        assertEquals("Mesage failed to send.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        reconnect.getButton(-2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectionDetector answer false for every later check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((ListView) main.findViewById(R.id.listCalls)).performItemClick(null, 1, 1);
        Activity offline = Robolectric.buildActivity(PresenceChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("There was an error connecting to the network.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // -1 is DialogInterface.BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
    }

    /**
     * Each kind of sent message gets its own bubble: a page link gets text, a .png an image, a
     * portal .gif a gif, and YouTube links a thumbnail. The checks cover a .gif on another host
     * loaded in a WebView, own rows right-aligned with the divider below the content, a text link
     * opening the browser, and YouTube links playing in VideoActivity.
     */
    @Test
    public void eachKindOfMessageGetsItsBubbleAndItsLinksOpen() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        final Activity chat = open(main, 0);
        // The links point at the portal, YouTube with and without a scheme, and another host, one
        // message per bubble kind checked below.
        String[] messages = {"see " + Stubs.portal.url() + "page", "look " + Stubs.portal.url() + "cat.png",
                "fun " + Stubs.portal.url() + "dance.gif", "watch https://youtu.be/abc123",
                "also www.youtube.com/watch?v=def456", "fun https://www.example.com/dance.gif"};
        // Each message is sent only after the previous one shows, so rows keep the order of this
        // array.
        for (final String message : messages) {
            final int before = count(chat);
            send(chat, message);
            Stubs.await(() -> count(chat) == before + 1);
        }
        // The bubble ids expected for rows 0 to 3, in the order the messages were sent.
        int[] bubbles = {R.id.llText, R.id.llImage, R.id.llGifImage, R.id.thumbnil_layout};
        for (int i = 0; i < 4; i++) {
            assertTrue(row(chat, i).findViewById(bubbles[i]) != null);
            assertEquals("Me", text(chat, i, R.id.tvName));
        }
        // The user's own row is aligned to the right.
        assertEquals(android.view.Gravity.RIGHT, ((android.widget.LinearLayout) row(chat, 0)).getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
        View text = row(chat, 0);
        // A real measure and layout at screen width is needed before view positions mean anything.
        text.measure(MeasureSpec.makeMeasureSpec(MainActivity.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        text.layout(0, 0, MainActivity.width, text.getMeasuredHeight());
        // The divider must sit below both the message text and the image, whichever ends lower.
        assertTrue(text.findViewById(R.id.ivLine).getTop() >= Math.max(text.findViewById(R.id.tvMsg).getBottom(),
                text.findViewById(R.id.ivImage).getBottom()));
        WebView gif = (WebView) ((android.view.ViewGroup) row(chat, 5).findViewById(R.id.llWeb)).getChildAt(0);
        assertEquals("https://www.example.com/dance.gif", shadowOf(gif).getLastLoadedUrl());

        // Clicking the text opens the link alone, without the word before it.
        row(chat, 0).findViewById(R.id.tvMsg).performClick();
        Intent browser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Stubs.portal.url() + "page", browser.getDataString());

        row(chat, 3).findViewById(R.id.ivYoutubeIcon).performClick();
        Intent video = shadowOf(chat).getNextStartedActivity();
        assertEquals("https://youtu.be/abc123", video.getStringExtra("url"));
        assertEquals("https://youtu.be/abc123", played(video));
        row(chat, 4).findViewById(R.id.ivYoutubeIcon).performClick();
        assertEquals("http://www.youtube.com/watch?v=def456", played(shadowOf(chat).getNextStartedActivity()));
    }

    /**
     * Sharing a message closes the chat and keeps its text in the "userValue" preferences, which
     * the chat list shows as pending. The next guild opened receives it as an image row, and
     * choosing voice chat from the menu drops it.
     */
    @Test
    public void aSharedMessageIsPostedToTheNextChannelUnlessVoiceChatDropsIt() throws Exception {
        MainActivity main = Stubs.mainAs("arwen", "evenstar");
        final Activity open = open(main, 0);
        // An image link, so the receiving chat must show it as an image bubble.
        final String shared = "look " + Stubs.portal.url() + "cat.png";
        send(open, shared);
        Stubs.await(() -> count(open) == 1);
        row(open, 0).findViewById(R.id.ivShare).performClick();
        // Tapping share closes the chat at once and stores the text under "myShareContent".
        assertTrue(open.isFinishing());
        assertEquals(shared, main.getSharedPreferences("userValue", 0).getString("myShareContent", null));
        // The fragment is rebuilt so it reads the pending share and shows shareVideoView.
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame,
                new com.beltaria.guildlaunchmobile.fragments.PublicChatFragment()).commitNow();
        assertEquals(View.VISIBLE, main.findViewById(R.id.shareVideoView).getVisibility());

        // Opening row 2 delivers the pending share, and it arrives as that guild's first row.
        final Activity guild = open(main, 2);
        Stubs.await(() -> count(guild) == 1);
        assertTrue(row(guild, 0).findViewById(R.id.llImage) != null);

        // The share is written back by hand to check that menu row 1, which selectItem maps to
        // VoiceChatFragment, clears it.
        main.getSharedPreferences("userValue", 0).edit().putString("myShareContent", shared).commit();
        ((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, 1, 1);
        // executePendingTransactions runs the fragment replace at once, so the preference is
        // checked after the voice chat screen has started.
        main.getFragmentManager().executePendingTransactions();
        assertEquals(null, main.getSharedPreferences("userValue", 0).getString("myShareContent", null));
    }
}
