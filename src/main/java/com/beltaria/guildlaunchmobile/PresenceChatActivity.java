/*
 * Runs one guild's chat screen over a Pusher presence channel named "presence-chat-" plus the
 * guild id. onCreate picks the guild from the user's guild list by the POSITION extra, subscribes
 * with an HTTP authorizer, wires sending through a GET web service and loads the newest stored
 * rows of the local presence table into the list adapter. The socket itself is opened by a timer
 * that onResume starts and onPause cancels, and every connection state change calls connect again.
 * Incoming chat_message events are saved to the database and appended to the shared list, while
 * scrolling to the top pages older rows back in below lastIndex. Text waiting under myShareContent
 * in the userValue preferences is sent once the subscription succeeds.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltaria.guildlaunchmobile.adapters.PublicAdapter;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.core.WebServiceAPI;
import com.beltaria.guildlaunchmobile.database.MyQuery;
import com.beltaria.guildlaunchmobile.geterseter.Presence_geterseter;
import com.beltaria.guildlaunchmobile.webservice.WebServiceCallUsingGet;
import com.beltaria.guildlaunchmobile.webservice.WebServiceListenerGet;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for connection state, list scrolling and presence-channel events, so
 * every Pusher and scroll callback lands on this instance and works on its fields.
 */
public class PresenceChatActivity extends Activity implements ConnectionEventListener, AbsListView.OnScrollListener, PresenceChannelEventListener {

    private ImageView btnSend, ivBack;
    private EditText etMsg;
    private ImageView imageUserPic;
    private TextView textUsername;
    private LinearLayout llHeader, llMsg, llParent, llRootView;
    private Pusher pusher;
    private ListView listView;
    /**
     * guildid goes into the channel name, both request URLs and every database read and insert as
     * the guild filter.
     */
    public String guildid, guildname;
    private ScrollView scrollView;
    private ConnectionDetector cd;
    private String api_Key;
    private ImageView ivLine;
    private PublicAdapter publicAdapter;
    public MyQuery query;
    private LinearLayout.LayoutParams params;
    private String userId;
    /**
     * The same list object is handed to PublicAdapter, so rows added here appear on screen once
     * the adapter is notified.
     */
    private ArrayList<Presence_geterseter> arr_presence_geterseter;
    private ProgressDialog pDialog;
    /**
     * Set only in onSubscriptionSucceeded; onDestroy reads it to decide whether to unsubscribe.
     */
    private boolean isSubscribe = false;
    /**
     * Created in initView so the first onResume has a timer, and replaced in onPause because a
     * cancelled Timer accepts no new task.
     */
    private Timer timer;
    private ImageView pen_icon;
    private String GUILD_CHANNEL_NAME = "";
    /**
     * Index into Application.user.guilds, taken from the intent's POSITION extra.
     */
    private int pos;
    /**
     * Lowest database id already loaded into the list; a value of 1 means nothing older is left,
     * and onScroll then stops paging back.
     */
    public int lastIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_presence_chat);
        // Must run before the adapter is built below, because it creates the list the adapter
        // wraps, plus the query helper and the timer that later steps use.
        initView();
        RegisterActivity.register(this);

        api_Key = Application.user.api_Token;
        pos = getIntent().getExtras().getInt("POSITION");
        guildid = Application.user.guilds.get(pos).guild_id;
        guildname = Application.user.guilds.get(pos).guild_name;
        userId = Application.user.id;
        // The "presence-" prefix marks the channel as a Pusher presence channel, which the library
        // subscribes only after the authorizer approves it.
        GUILD_CHANNEL_NAME = "presence-chat-" + guildid;
        // Shown while the subscription is pending and not cancellable, so the user waits until
        // onSubscriptionSucceeded or a failure path dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(false);
        pDialog.setMessage("Please Wait...");
        cd = new ConnectionDetector(getApplicationContext());
        publicAdapter = new PublicAdapter(this, arr_presence_geterseter);
        listView.setAdapter(publicAdapter);

        // Offline at start: no Pusher object is created, pusher stays null, and onResume then
        // schedules no reconnect task.
        if (!cd.isConnectingToInternet()) {
            ShowDialog.showDialog("There was an error connecting to the network.", PresenceChatActivity.this, "closeChatroom");
        } else {
            pDialog.show();
            try {
                // The authorizer calls this endpoint with the guild id, channel name and API token
                // during the presence subscription; the server's answer decides whether the
                // channel is joined.
                String url = WebServiceAPI.baseUrl("https://www.portal.example/") + "guild/recruiting/pusher_auth.php?gid=" + guildid + "&channel_name=" + GUILD_CHANNEL_NAME + "&api_token=" + api_Key;
                HttpAuthorizer authorizer = new HttpAuthorizer(url);
                // Pusher's own host is reached over TLS, unless the pusher.* settings name another.
                PusherOptions options = WebServiceAPI.pusherOptions().setAuthorizer(authorizer);

                pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
                pusher.getConnection().bind(ConnectionState.ALL, this);
                // Subscribing only registers the channel and binds chat_message events to onEvent;
                // the socket is opened by connect, which the timer in onResume runs with zero
                // delay right after onCreate.
                pusher.subscribePresence(GUILD_CHANNEL_NAME, this, "chat_message");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                if (pDialog != null || pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // Offers a retry that unsubscribes, subscribes again and connects, or closes the
                // screen; the dialog can't be dismissed any other way.
                AlertDialog.Builder b = new AlertDialog.Builder(PresenceChatActivity.this)
                        .setTitle("ERROR")
                        .setMessage("here was an error connecting to the network. Do you want to attempt to reconnect?")
                        .setPositiveButton("YES",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        pusher.unsubscribe(GUILD_CHANNEL_NAME);
                                        pusher.subscribePresence(GUILD_CHANNEL_NAME, PresenceChatActivity.this, "chat_message");
                                        pusher.connect();
                                    }
                                }

                        )
                        .setNegativeButton("NO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        finish();
                                    }
                                }
                        );
                AlertDialog dialog = b.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        }


        // Sends the typed text through the chat endpoint; the text field is cleared only when the
        // reply parses as a JSON object.
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (cd.isConnectingToInternet()) {
                        // The check trims whitespace, but the text sent is the untrimmed field
                        // content, URL-encoded as UTF-8.
                        if (!etMsg.getText().toString().trim().equals("")) {
                            // Disabled while a request is in flight so a double tap can't send the
                            // message twice; the callback below enables it again.
                            btnSend.setClickable(false);
                            new WebServiceCallUsingGet(
                                    WebServiceAPI.baseUrl("https://www.portal.example/") + "guild/communication/chat/ajax/pusher_chat.php?gid=" + guildid + "&chat_info="
                                            + URLEncoder.encode(etMsg.getText().toString(), "UTF-8") + "&api_token=" + api_Key + "&channel_name=" + GUILD_CHANNEL_NAME, new WebServiceListenerGet() {
                                @Override
                                public void getWebServiceListenerGet(
                                        final String response) {
                                    System.out.println("response::: " + response);
                                    // A null response skips both the success and the failure
                                    // handling, leaving the text in place, though the button still
                                    // becomes clickable.
                                    if (response != null) {
                                        try {
                                            // The parsed object is discarded: parsing is the only
                                            // test of success, so any JSON reply counts as sent
                                            // and any other reply shows the failure dialog.
                                            new JSONObject(response);
                                            System.out.println("Valid Json");
                                            etMsg.setText("");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            System.out.println("Invalid Json");
                                            ShowDialog.showDialog("Mesage failed to send.", PresenceChatActivity.this, "ok");
                                        }

                                    }
                                    btnSend.setClickable(true);
                                }

                            }, getApplicationContext());
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShowDialog.showDialog("Message cannot be blank", PresenceChatActivity.this, "ok");
                                }
                            });
                        }
                    } else {
                        ShowDialog.showDialog("There was an error connecting to the network.", PresenceChatActivity.this, "closeChatroom");
                    }
                } catch (Exception e) {
                    // Any exception thrown while building or starting the request discards the
                    // typed text and shows no message.
                    etMsg.setText("");
                }
            }
        });

        setsize();
        setUpNavigation();

        // Loads the newest stored rows on open. For example, last id 50 sets lastIndex to 30 and
        // reads ids 30 through 50, 21 rows; with last id 12, lastIndex stays 1 and ids 1 through
        // 12 are read.
        if (query.databaseRowCount("presence") > 0) {

            int dbLastId = query.getLastId("presence");

            if (dbLastId > 20) {
                lastIndex = dbLastId - 20;
            }

            for (int i = lastIndex; i <= dbLastId; i++) {
                String[] row = query.getData(i, "presence", guildid);
                // Rows whose message field comes back empty are skipped, so fewer than 21 rows may
                // appear while lastIndex still moves to the lower id.
                if (!row[0].equals("")) {
                    Presence_geterseter presence_geterseter = new Presence_geterseter();
                    presence_geterseter.setArr_Message(row[0]);
                    presence_geterseter.setArr_guildId(row[1]);
                    presence_geterseter.setArr_senderName(row[2]);
                    presence_geterseter.setArr_createdTime(row[3]);
                    presence_geterseter.setArr_image(row[4]);
                    arr_presence_geterseter.add(presence_geterseter);
                }
            }

            // onCreate already runs on the UI thread, so this runs at once rather than later.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publicAdapter.notifyDataSetChanged();
                }
            });
            // Paging through onScroll is attached only when stored rows exist here, or later when
            // the first event arrives.
            scroll();
        }
        // Posted so it runs after the list has laid out the loaded rows and getCount reflects
        // them.
        listView.post(new Runnable() {

            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                listView.setSelection(listView.getCount() - 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pusher != null) {
            // First run is immediate and then every 20 seconds; each run calls connect, which
            // reopens the socket if it has dropped.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    achieveExpectedConnectionState();
                }

            }, 0, 20000);
        }
    }

    @Override
    protected void onPause() {
        // Cancels the reconnect task that onResume scheduled. A cancelled Timer takes no new task,
        // so the next onResume schedules on a new one.
        timer.cancel();
        timer = new Timer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // isSubscribe is set only in onSubscriptionSucceeded, so the channel is removed only
        // after a subscription has been made.
        if (isSubscribe) {
            pusher.unsubscribe(GUILD_CHANNEL_NAME);
        }
        // The connection closes even when the subscription failed. This activity is unbound first,
        // or onConnectionStateChange would connect again.
        if (pusher != null) {
            pusher.getConnection().unbind(ConnectionState.ALL, this);
            pusher.disconnect();
        }
        if (pDialog != null || pDialog.isShowing()) {
            pDialog.dismiss();
        }
        RegisterActivity.registerArayList.remove(RegisterActivity.getLastActivity());
        super.onDestroy();
    }


    /**
     * Attaches this activity as the scroll listener; repeated calls simply set the same listener
     * again.
     */
    private void scroll() {
        listView.setOnScrollListener(this);
    }


    private void initView() {
        imageUserPic = (ImageView) findViewById(R.id.ivProfileImage);
        textUsername = (TextView) findViewById(R.id.tvProfileName);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        llRootView = (LinearLayout) findViewById(R.id.llRootView);
        llParent = (LinearLayout) findViewById(R.id.llParent);
        llHeader = (LinearLayout) findViewById(R.id.llHeader);
        pen_icon = (ImageView) findViewById(R.id.pen_icon);
        etMsg = (EditText) findViewById(R.id.etMsg);
        btnSend = (ImageView) findViewById(R.id.btnSend);
        listView = (ListView) findViewById(R.id.listView);
        query = new MyQuery(this);
        timer = new Timer();

        arr_presence_geterseter = new ArrayList<>();
    }


    /**
     * Hides the soft keyboard for whichever view holds focus, and does nothing when no view has
     * focus.
     */
    private void hideKey() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Returns every substring, in order of appearance, that starts with one of the listed schemes,
     * a colon and one or more "//" or "\\" runs, then continues over the allowed characters;
     * matching ignores case. Text with no match gives an empty list.
     */
    public static List<String> extractUrls(String image) {
        List<String> containedUrls = new ArrayList<String>();
        String regex = "((https?|ftp|gopher|telnet|file|www):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(image);
        while (urlMatcher.find()) {
            containedUrls.add(image.substring(urlMatcher.start(0), urlMatcher.end(0)));
            System.out.println(containedUrls);
            System.out.println(image);
        }
        return containedUrls;
    }

    /**
     * A guest always sees "Guest"; a signed-in user sees the guild name only when a handle is set,
     * otherwise the layout's own text stays.
     */
    private void setUpNavigation() {
        if (!Application.isGuest) {
            if (Application.user.info.handle != null) {
                textUsername.setText(guildname);
            }
        } else {
            textUsername.setText("Guest");
        }
    }

    /**
     * Sizes header and input views as percentages of the screen size stored in MainActivity, using
     * integer division. For example, width 1080 gives the profile image 108 pixels and a left
     * margin of 32, since 1080*3/100 truncates 32.4; a 5.5 inch screen gives text size 22.
     */
    private void setsize() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MainActivity.width * 10 / 100, MainActivity.height * 6 / 100);
        layoutParams.setMargins(MainActivity.width * 3 / 100, 0, 0, 0);
        imageUserPic.setLayoutParams(layoutParams);

        textUsername.setTextSize((float) (MainActivity.screenInches * 4.0));

        // The guild name in the header works as a second back button next to ivBack.
        textUsername.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(MainActivity.width * 10 / 100,
                MainActivity.height * 5 / 100);
        layoutParam.setMargins(MainActivity.width * 6 / 100, 0, 0, 0);
        ivBack.setPadding(MainActivity.width * 5 / 100, 0, 0, 0);
        ivBack.setLayoutParams(layoutParam);


        LinearLayout.LayoutParams layoutParamBtn = new LinearLayout.LayoutParams(MainActivity.width * 37 / 100,
                MainActivity.height * 8 / 100);
        btnSend.setPadding(MainActivity.width * 6 / 100, 0, MainActivity.width * 3 / 100, 0);
        btnSend.setScaleType(ImageView.ScaleType.FIT_XY);
        btnSend.setLayoutParams(layoutParamBtn);

        LinearLayout.LayoutParams layoutParamPenIcon = new LinearLayout.LayoutParams(MainActivity.width * 15 / 100,
                MainActivity.height * 4 / 100);
        pen_icon.setLayoutParams(layoutParamPenIcon);
        etMsg.setTextSize((float) (MainActivity.screenInches * 4.0));

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayout.LayoutParams layoutParamPenIcon1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.height * 10 / 100);
        llParent.setLayoutParams(layoutParamPenIcon1);

        LinearLayout.LayoutParams layoutParamPenIcon2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.height * 7 / 100);
        llHeader.setLayoutParams(layoutParamPenIcon2);
    }

    /**
     * Called from both the timer and every connection state change.
     */
    private void achieveExpectedConnectionState() {
        pusher.connect();
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        achieveExpectedConnectionState();
    }

    @Override
    public void onError(String message, String code, Exception e) {
        System.out.println("ErrorMessage.............................." + message + "code" + code + e);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        System.out.println("ListView.............................." + listView);

        try {
            if (listView != null) {
                // At the top of the list: load up to ten older stored messages
                if (firstVisibleItem == 0) {
                    // With no child view the offset counts as 0; otherwise the first row must sit
                    // exactly at the top edge, so a partly scrolled first row loads nothing.
                    View v = listView.getChildAt(0);
                    int offset = (v == null) ? 0 : v.getTop();
                    if (offset == 0) {
                        if (lastIndex != 1) {
                            // Steps back at most ten ids, never below 1. For example, lastIndex 30
                            // reads ids 29 down to 20 and leaves lastIndex at 20. With lastIndex
                            // 5, it reads 4 down to 1.
                            int temp = lastIndex - 10;
                            if (temp < 1) {
                                temp = 1;
                            }
                            // Walking ids downward and inserting each at index 0 leaves the new
                            // rows in ascending order above the old ones. For example, from
                            // lastIndex 30, id 29 goes in first and id 20 last, giving 20, 21 …
                            // 29, then 30 onward.
                            for (int i = lastIndex - 1; i >= temp; i--) {
                                String[] row = query.getData(i, "presence", guildid);
                                if (!row[0].equals("")) {
                                    Presence_geterseter presence_geterseter = new Presence_geterseter();
                                    presence_geterseter.setArr_Message(row[0]);
                                    presence_geterseter.setArr_guildId(row[1]);
                                    presence_geterseter.setArr_senderName(row[2]);
                                    presence_geterseter.setArr_createdTime(row[3]);
                                    presence_geterseter.setArr_image(row[4]);
                                    arr_presence_geterseter.add(0, presence_geterseter);

                                }
                            }
                            lastIndex = temp;
                            publicAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (listView.getChildCount() == 0 && (listView.getFirstVisiblePosition() == 0
                        || listView.getChildAt(0).getTop() < listView.getListPaddingTop())) {
                    // Reached only when the list has no child views; getChildAt then returns null
                    // for this index, so offset is 0.
                    View v = listView.getChildAt(totalItemCount - 1);
                    int offset = (v == null) ? 0 : v.getTop();
                    if (offset == 0) {
                        if (lastIndex != 1) {
                            int temp = lastIndex - 10;
                            if (temp < 1) {
                                temp = 1;
                            }
                            // This walk starts at lastIndex itself and appends at the end, so ids
                            // come in descending order and up to eleven are read. For example,
                            // lastIndex 15 reads 15 down to 5 and leaves lastIndex at 5; the
                            // adapter isn't notified here.
                            for (int i = lastIndex; i >= temp; i--) {
                                String[] row = query.getData(i, "presence", guildid);
                                if (!row[0].equals("")) {
                                    Presence_geterseter presence_geterseter = new Presence_geterseter();
                                    presence_geterseter.setArr_Message(row[0]);
                                    presence_geterseter.setArr_guildId(row[1]);
                                    presence_geterseter.setArr_senderName(row[2]);
                                    presence_geterseter.setArr_createdTime(row[3]);
                                    presence_geterseter.setArr_image(row[4]);
                                    arr_presence_geterseter.add(presence_geterseter);

                                }
                            }
                            lastIndex = temp;
                        }
                    }
                }
            }
        } catch (NullPointerException exception) {
            // A NullPointerException raised while paging is printed, and the callback returns
            // normally.
            System.out.println(exception);
        }
    }

    @Override
    public void onUsersInformationReceived(String channelName, Set<com.pusher.client.channel.User> users) {
        System.out.println("userSubscribed" + channelName);
    }

    @Override
    public void userSubscribed(String channelName, com.pusher.client.channel.User user) {
        System.out.println("userSubscribed" + channelName);

    }

    @Override
    public void userUnsubscribed(String channelName, com.pusher.client.channel.User user) {
        System.out.println("userSubscribed" + channelName);
    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
        // The dialog is built on the UI thread because this callback comes from Pusher, not from
        // the main thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder b = new AlertDialog.Builder(PresenceChatActivity.this)
                        .setTitle("ERROR")
                        .setMessage("There was an error subscribing to the channel.Do you want to attempt to reconnect?")
                        .setPositiveButton("YES",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // Connectivity is checked again at the moment of the
                                        // retry; with no network the progress dialog is dismissed
                                        // and the screen offers to close.
                                        if (!cd.isConnectingToInternet()) {
                                            pDialog.dismiss();
                                            ShowDialog.showDialog("There was an error connecting to the network.", PresenceChatActivity.this, "closeChatroom");
                                        } else {
                                            // Unsubscribing first clears the failed channel so the
                                            // new subscribePresence can register it afresh; the
                                            // progress dialog then waits for
                                            // onSubscriptionSucceeded.
                                            pusher.unsubscribe(GUILD_CHANNEL_NAME);
                                            pusher.subscribePresence(GUILD_CHANNEL_NAME, PresenceChatActivity.this, "chat_message");
                                            pusher.connect();
                                            pDialog.show();
                                        }
                                    }
                                }

                        )
                        .setNegativeButton("NO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        finish();
                                    }
                                }
                        );
                AlertDialog dialog = b.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
                // Dismissed after the retry dialog appears, so only one dialog waits for the user.
                pDialog.dismiss();
            }
        });

        // Chat Part Clear Data...
        SharedPreferences userValue = getSharedPreferences("userValue", Context.MODE_PRIVATE);
        // When shared content is pending, clear() empties the whole userValue file, not only
        // myShareContent, and commit writes it synchronously, so the failed channel never sends
        // that text.
        final SharedPreferences.Editor userValueDataEditor = userValue.edit();
        final String content = userValue.getString("myShareContent", null);
        if (content != null) {
            userValueDataEditor.clear();
            userValueDataEditor.commit();
        }
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
        System.out.println("channelName::: " + channelName);
        Log.v("channelName::: ", channelName);
        // Marks the channel as joined so onDestroy will unsubscribe it.
        isSubscribe = true;
        if (pDialog != null || pDialog.isShowing()) {
            pDialog.dismiss();
        }
        // The pending shared text is read before the preferences are cleared, and the local copy
        // is what gets sent.
        SharedPreferences userValue = getSharedPreferences("userValue", Context.MODE_PRIVATE);
        final SharedPreferences.Editor userValueDataEditor = userValue.edit();
        final String content = userValue.getString("myShareContent", null);

        // Chat Part Clear Data...
        userValueDataEditor.clear();
        // Clearing before sending means a later resubscription finds nothing and can't post the
        // same text again; apply updates memory at once and writes to disk in the background.
        userValueDataEditor.apply();
        if (content != null) {
            String chatInfo;
            try {
                // The fallback percent-encodes only spaces, and other characters pass through as
                // they are.
                chatInfo = URLEncoder.encode(content, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                chatInfo = content.replace(" ", "%20");
            }
            // Posts the shared text through the same endpoint the send button uses; the reply is
            // only logged and the input field cleared.
            new WebServiceCallUsingGet(WebServiceAPI.baseUrl("https://www.portal.example/") + "guild/communication/chat/ajax/pusher_chat.php?gid=" + guildid + "&chat_info="
                    + chatInfo + "&api_token=" + api_Key + "&channel_name=" + GUILD_CHANNEL_NAME, new WebServiceListenerGet() {

                @Override
                public void getWebServiceListenerGet(String response) {
                    System.out.println("response::: " + response);
                    etMsg.setText("");
                }
            }, getApplicationContext());
        }
    }

    @Override
    public void onEvent(String channelName, String eventName, String data) {

        System.out.println("data" + data);
        try {
            Presence_geterseter presence_geterseter = new Presence_geterseter();
            // Fields read with optString become empty strings when absent; actor is read as a
            // nested object holding the sender's name, image and user id.
            JSONObject obj = new JSONObject(data);
            String id = obj.optString("id");
            String body = obj.optString("body");
            obj.optString("published");
            obj.optString("type");
            String time_sent = obj.optString("time_sent");
            JSONObject objActor = obj.optJSONObject("actor");
            String displayName = objActor.optString("displayName");
            objActor.optString("objectType");
            String image = objActor.optString("image");
            String gl_user_id = objActor.optString("gl_user_id");

            // When the image text holds several URLs the loop keeps only the last one, with the
            // literal "u0027" removed; with none, an empty string is stored.
            List<String> extractedUrls = extractUrls(image);
            String finalUrl = "";
            String ReplaceUrl = "";
            for (String url : extractedUrls) {
                System.out.println(url);
                ReplaceUrl = url.replace("u0027", "");
                System.out.println(ReplaceUrl);
                finalUrl = ReplaceUrl;
            }
            // Saved first so the message is in the presence table that onCreate reloads the next
            // time this chat opens.
            query.insertIntoDB(id, displayName, body, time_sent, gl_user_id, "presence", finalUrl, guildid);
            int count = query.getLastId("presence");
            query.getData(count, "presence", guildid);
            presence_geterseter.setArr_Message(body);
            presence_geterseter.setArr_guildId(gl_user_id);
            presence_geterseter.setArr_senderName(displayName);
            presence_geterseter.setArr_createdTime(time_sent);
            presence_geterseter.setArr_image(finalUrl);
            // Pusher delivers events off the main thread, and the adapter's list must change, and
            // the adapter be notified and paging attached, on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    arr_presence_geterseter.add(presence_geterseter);
                    publicAdapter.notifyDataSetChanged();
                    scroll();
                }
            });

            // Any pending shared text is dropped once a live message arrives, using the same
            // whole-file clear as the failure path.
            SharedPreferences userValue = getSharedPreferences("userValue", Context.MODE_PRIVATE);
            final SharedPreferences.Editor userValueDataEditor = userValue.edit();
            final String content = userValue.getString("myShareContent", null);
            System.out.println("Value" + content);
            if (content != null) {
                userValueDataEditor.clear();
                userValueDataEditor.commit();
            }

        } catch (JSONException e1) {

        }

        // Runs even when the payload failed to parse, and is queued on the UI thread after the add
        // above, so the selected last row includes the new message.
        listView.post(new Runnable() {

            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                listView.setSelection(listView.getCount() - 1);
            }
        });
    }
}
