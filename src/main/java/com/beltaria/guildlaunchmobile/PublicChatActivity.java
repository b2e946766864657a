/*
 * Runs a public chat room screen. On start it loads up to 21 of the newest stored "public" rows
 * from the local database into the list, then subscribes to a presence channel through the Pusher
 * client, which authorises over HTTP. Every "chat_message" event is saved to the database and
 * appended to the list. Text is sent by a GET web call that carries the URL-encoded message, and
 * scrolling to the top pages older rows back in from the database. A 20-second timer and every
 * connection state change both call connect(). A message waiting in the "userValue" preferences
 * under "myShareContent" is sent once the subscription succeeds.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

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
 * Acts as its own connection listener, list scroll listener and presence channel listener. The
 * Pusher callbacks arrive on the client's thread, so any UI work in them is pushed through
 * runOnUiThread.
 */
public class PublicChatActivity extends Activity implements ConnectionEventListener, AbsListView.OnScrollListener,
        PresenceChannelEventListener {

    private ImageView btnSend;
    private EditText etMsg;
    private LinearLayout llRootView, llParent;
    private ListView listView;
    private ConnectionDetector cd;
    private ProgressDialog pDialog;
    private boolean isSubscribe = false;
    private String api_Key, userId;
    private ScrollView scrollView;
    private LinearLayout llMsg;
    /**
     * A fresh Timer is created on every onResume. onPause and onDestroy cancel it, so at most one
     * should be running while the screen is in the foreground.
     */
    private Timer timer;
    /**
     * The "presence-" prefix makes this a presence channel for the Pusher client. The same name
     * goes into the authoriser URL and into every send URL.
     */
    private static final String PUBLIC_CHANNEL_NAME = "presence-open_chat";
    private PublicAdapter publicAdapter;
    /**
     * This is the adapter's backing list, in ascending database id order. onCreate, onEvent
     * (through the UI thread) and onScroll all change it, and each change needs
     * notifyDataSetChanged to show.
     */
    private ArrayList<Presence_geterseter> arr_presence_geterseter;
    public MyQuery query;
    /**
     * Holds the lowest database id already loaded into the list. A value of 1 means nothing older
     * is left, and it stops paging in onScroll.
     */
    public int lastIndex = 1;
    private Pusher pusher;
    private LinearLayout llHeader;
    private ImageView pen_icon, ivBack;
    private ImageView imageUserPic;
    private TextView textUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_public_chat);
        System.out.println("Started...........................");

        cd = new ConnectionDetector(getApplicationContext());

        // initView creates both query and arr_presence_geterseter. It must run before the adapter
        // is built and before the database read further down, which both use them.
        initView();

        //for ondestroy
        RegisterActivity.register(this);

        // get saved APIkey and userId
        api_Key = Application.user.api_Token;
        userId = Application.user.id;

        // Set Adapter
        publicAdapter = new PublicAdapter(this, arr_presence_geterseter);
        // The adapter keeps the same list object, so later code only adds rows and calls
        // notifyDataSetChanged instead of setting a new adapter.
        listView.setAdapter(publicAdapter);

        // Create ProgressDialog
        pDialog = new ProgressDialog(PublicChatActivity.this);
        pDialog.setCanceledOnTouchOutside(false);
        // The progress dialog cannot be dismissed by the user. Only the subscription callbacks,
        // the error paths and onDestroy dismiss it.
        pDialog.setCancelable(false);
        pDialog.setMessage("Please Wait...");

        // Check if the device have internet connection or not
        if (!cd.isConnectingToInternet()) {
            // When there is no network, pusher is never created and stays null. onResume then
            // starts no timer, and onDestroy skips the unbind and disconnect.
            ShowDialog.showDialog("There was an error connecting to the network",
                    PublicChatActivity.this, "closeChatroom");
        } else {
            pDialog.show();
            // Pusher calls the authoriser URL to sign the presence subscription. The URL carries
            // the channel name and the user's api token as query parameters.
            try {
                // Initialize Pusher for channel subscription
                HttpAuthorizer authorizer = new HttpAuthorizer(
                        WebServiceAPI.baseUrl("https://www.chatservice.example/") + "guild/recruiting/pusher_auth.php?gid=" + "535" + "&channel_name=" + PUBLIC_CHANNEL_NAME + "&api_token=" + api_Key);

                PusherOptions options = WebServiceAPI.pusherOptions().setAuthorizer(authorizer);
                // With these settings, after 20000 ms without traffic the client pings the server.
                // If no pong arrives within 10000 ms, the connection counts as lost.
                options.setActivityTimeout(20000);
                options.setPongTimeout(10000);
                pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
                // Binding to every state means each transition reaches onConnectionStateChange,
                // which calls connect again.
                pusher.getConnection().bind(ConnectionState.ALL, this);
                // Binds the "chat_message" event to onEvent. No connect happens here; the first
                // connect comes from the timer started in onResume, whose first run has no delay.
                pusher.subscribePresence(PUBLIC_CHANNEL_NAME, this, "chat_message");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                if (pDialog != null || pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                // show a dialog with message
                final AlertDialog.Builder b = new AlertDialog.Builder(PublicChatActivity.this)
                        .setTitle("ERROR")
                        .setMessage(
                                "There was an error connecting to the network.Do you want to attempt to reconnect?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The retry order is: drop the old channel, subscribe again with
                                // the same event binding, reconnect, then block the screen with
                                // the progress dialog until a subscription callback dismisses it.
                                pusher.unsubscribe(PUBLIC_CHANNEL_NAME);
                                pusher.subscribePresence(PUBLIC_CHANNEL_NAME, PublicChatActivity.this, "chat_message");
                                pusher.connect();
                                pDialog.show();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
                AlertDialog dialog = b.create();
                dialog.show();
            }
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cd.isConnectingToInternet()) {
                        // Check if message is blank or not
                        if (!etMsg.getText().toString().trim().equals("")) {
                            // The button stays unclickable until the web callback turns it back
                            // on, so a second tap cannot queue the same text twice. It is
                            // re-enabled whether or not the response was null or valid JSON.
                            btnSend.setClickable(false);
                            // The text is URL-encoded with Uri.encode so that spaces, '&' and '='
                            // in the message cannot break the query string.
                            new WebServiceCallUsingGet(
                                    WebServiceAPI.baseUrl("https://www.chatservice.example/") + "guild/communication/chat/ajax/pusher_chat.php?gid="
                                            + "535" + "&chat_info="
                                            + Uri.encode(etMsg.getText().toString()) + "&api_token="
                                            + api_Key
                                            + "&channel_name=presence-open_chat",
                                    new WebServiceListenerGet() {
                                        @Override
                                        public void getWebServiceListenerGet(String response) {
                                            // output response
                                            System.out.println("Response to tab Send Button::: " + response);
                                            if (response != null) {
                                                // Check if response is valid JSON or not
                                                try {
                                                    // Only checks that the response parses as JSON; no
                                                    // field is read. A valid response clears the input.
                                                    // This path never adds the message to the list; rows
                                                    // are only added in onEvent.
                                                    new JSONObject(response);
                                                    System.out.println("Valid Json");
                                                    etMsg.setText("");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    System.out.println("Invalid Json");
                                                    ShowDialog.showDialog("Mesage failed to send.", PublicChatActivity.this,
                                                            "ok");

                                                }
                                            }
                                            btnSend.setClickable(true);
                                        }
                                    }, getApplicationContext());
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShowDialog.showDialog("Message cannot be blank", PublicChatActivity.this, "ok");
                                }
                            });
                        }
                    } else {
                        ShowDialog.showDialog("There was an error connecting to the network.",
                                PublicChatActivity.this, "closeChatroom");
                    }
                } catch (Exception e) {
                    // Any exception thrown while building or starting the send call shows the same
                    // failure message as an invalid response.
                    ShowDialog.showDialog("Mesage failed to send.", PublicChatActivity.this,
                            "ok");
                }
            }
        });
        // Runs after initView, because it sizes and wires the views found there.
        setsize();

        //Check data in database if exist retrieve it's content
        if (query.databaseRowCount("public") > 0) {
            // Restores at most 21 rows. For example, a last id of 50 sets lastIndex to 30 and
            // reads ids 30 to 50, while a last id of 12 keeps lastIndex at 1 and reads 1 to 12.
            int dbLastId = query.getLastId("public");
            if (dbLastId > 20)
                lastIndex = dbLastId - 20;
            // Retrieve the latest messages saved in SQLite DB
            for (int i = lastIndex; i <= dbLastId; i++) {
                String[] str = query.getData(i, "public", "");
                // An empty message means no row was found for that id, so gaps in the ids are
                // skipped. The array order is message, guild id, sender name, created time, image.
                if (!str[0].equals("")) {
                    Presence_geterseter presence_geterseter = new Presence_geterseter();
                    presence_geterseter.setArr_Message(str[0]);
                    presence_geterseter.setArr_guildId(str[1]);
                    presence_geterseter.setArr_senderName(str[2]);
                    presence_geterseter.setArr_createdTime(str[3]);
                    presence_geterseter.setArr_image(str[4]);
                    arr_presence_geterseter.add(presence_geterseter);
                    System.out.println("Message:: " + str[0]);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publicAdapter.notifyDataSetChanged();
                }
            });

            // Attaches the scroll listener only when rows were restored. Otherwise it is first
            // attached by onEvent.
            scroll();
        }
        // Posting waits until the list has laid out, so getCount includes the restored rows and
        // the last one is selected.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getCount() - 1);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pusher != null) {
            timer = new Timer();
            // The task runs on the Timer's own thread, immediately and then every 20000 ms,
            // calling connect on the Pusher client.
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
        // onResume starts a new timer each time, so the running one is cancelled here.
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            // purge drops the cancelled tasks from the timer's queue once it has been cancelled.
            timer.purge();
        }
        // Only removes the channel if a subscription ever succeeded, because isSubscribe is set
        // only in onSubscriptionSucceeded.
        if (isSubscribe) {
            pusher.unsubscribe(PUBLIC_CHANNEL_NAME);
        }
        // The connection closes even when the subscription failed. This activity is unbound first,
        // or onConnectionStateChange would connect again.
        if (pusher != null) {
            pusher.getConnection().unbind(ConnectionState.ALL, this);
            pusher.disconnect();
        }

        if (pDialog != null || pDialog.isShowing()) {
            // Dismissing here keeps the progress dialog from outliving the activity's window.
            pDialog.dismiss();
        }

        //for ondestroy
        RegisterActivity.registerArayList.remove(RegisterActivity.getLastActivity());
        super.onDestroy();
    }

    /**
     * Presence member lists are logged only; the screen does not show who is in the channel.
     */
    @Override
    public void onUsersInformationReceived(String channelName, Set<User> users) {
        System.out.println("onUsersInformationReceived:: " + users);
    }

    @Override
    public void userSubscribed(String channelName, User user) {
        System.out.println("userSubscribed:: " + channelName);
    }

    @Override
    public void userUnsubscribed(String channelName, User user) {
        // Logs the leaving user's id and info, then closes the progress dialog if one is open.
        Log.d("pusher-service",
                String.format("userUnsubscribed: A user left channel [%s]: %s %s", channelName, user.getId(),
                        user.getInfo()));
        System.out.println("userUnsubscribed:: " + channelName);
        if (pDialog != null || pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onAuthenticationFailure(String s, Exception e) {
        // Called when the authoriser rejects the subscription. The dialog is built on the UI
        // thread and cannot be cancelled, so the user must choose to retry or leave.
        System.out.println("onAuthenticationFailure:: " + e + " ::message:: " + s);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final AlertDialog.Builder b = new AlertDialog.Builder(PublicChatActivity.this)
                        .setTitle("ERROR")
                        .setMessage("There was an error subscribing to the channel.Do you want to attempt to reconnect?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // reconnect pusher
                                if (!cd.isConnectingToInternet()) {
                                    pDialog.dismiss();
                                    ShowDialog.showDialog(
                                            "There was an error connecting to the network.",
                                            PublicChatActivity.this, "closeChatroom");
                                } else {
                                    pusher.unsubscribe(PUBLIC_CHANNEL_NAME);
                                    pusher.subscribePresence(PUBLIC_CHANNEL_NAME, PublicChatActivity.this,
                                            "chat_message");
                                    pusher.connect();
                                    pDialog.show();
                                }
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
                AlertDialog dialog = b.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
                // The progress dialog is closed right after the error dialog appears, so only the
                // error dialog is shown.
                pDialog.dismiss();
            }

        });

        // Clear the saved message preference
        SharedPreferences userValue = getSharedPreferences("userValue",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor userValueDataEditor = userValue.edit();
        String content = userValue.getString("myShareContent", null);
        // clear() empties the whole "userValue" file, not only "myShareContent", and commit()
        // writes it at once. A pending shared message is therefore dropped when authentication
        // fails.
        if (content != null) {
            userValueDataEditor.clear();
            userValueDataEditor.commit();
        }

    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
        System.out.println("onSubscriptionSucceeded::: " + channelName);
        Log.v("channelName::: ", channelName);
        // This is the only place isSubscribe becomes true.
        isSubscribe = true;

        // Dismiss dialog on subscription succeeded
        if (pDialog != null || pDialog.isShowing()) {
            pDialog.dismiss();
        }

        // Take the saved message out of the preferences
        SharedPreferences userValue = getSharedPreferences("userValue",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor userValueDataEditor = userValue.edit();
        // The pending text is read before the file is cleared. apply() then writes the empty file
        // in the background, so the message is sent at most once even if the subscription succeeds
        // again.
        String content = userValue.getString("myShareContent", null);
        userValueDataEditor.clear();
        userValueDataEditor.apply();

        // Unlike the send button, this path does not check the response. It only logs the response
        // and empties the input box.
        if (content != null) {
            // send the saved message
            new WebServiceCallUsingGet(
                    WebServiceAPI.baseUrl("https://www.chatservice.example/") + "guild/communication/chat/ajax/pusher_chat.php?gid="
                            + "535" + "&chat_info="
                            + Uri.encode(content) + "&api_token=" + api_Key
                            + "&channel_name=presence-open_chat",
                    new WebServiceListenerGet() {
                        @Override
                        public void getWebServiceListenerGet(String response) {
                            // output response
                            System.out
                                    .println("Response on onSubscriptionSucceeded::: " + response);
                            etMsg.setText("");
                        }
                    }, getApplicationContext());
        }
    }

    @Override
    public void onEvent(String channelName, String eventName, final String data) {
        System.out.println("onEvent:: " + data);

        try {

            Presence_geterseter presence_geterseter = new Presence_geterseter();

            // A payload that is not a JSON object throws JSONException, which leads to the
            // reconnect dialog below.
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
            // Keeps only the last URL found in the actor's image string, with the literal "u0027"
            // removed from it. For example, two matches give the second one, and no match leaves
            // finalUrl as "".
            List<String> extractedUrls = extractUrls(image);
            String finalUrl = "";
            for (String url : extractedUrls) {
                String ReplaceUrl = url.replace("u0027", "");
                finalUrl = ReplaceUrl;
            }

            // The row is stored under type "public" before it is shown, so a later restore or
            // page-up in onCreate or onScroll can read it back.
            query.insertIntoDB(id, displayName, body, time_sent, gl_user_id,
                    "public", finalUrl, "");

            System.out.println("Message Saved" + body);

            int dbLastId = query.getLastId("public");

            query.getData(dbLastId, "public", "");

            presence_geterseter.setArr_Message(body);
            presence_geterseter.setArr_guildId(gl_user_id);
            presence_geterseter.setArr_senderName(displayName);
            presence_geterseter.setArr_createdTime(time_sent);
            presence_geterseter.setArr_image(finalUrl);

            // onEvent runs on the Pusher thread, so the row is added, the adapter notified and
            // paging attached on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    arr_presence_geterseter.add(presence_geterseter);
                    publicAdapter.notifyDataSetChanged();
                    scroll();
                }
            });

            //deleting the message in preference if automatically sent
            SharedPreferences userValue = getSharedPreferences("userValue", Context.MODE_PRIVATE);
            SharedPreferences.Editor userValueDataEditor = userValue.edit();

            String content = userValue.getString("myShareContent", null);
            if (content != null) {
                userValueDataEditor.clear();
                userValueDataEditor.commit();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            // Still on the Pusher thread, which has no looper: the dialog is built on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new AlertDialog.Builder(PublicChatActivity.this)
                            .setTitle("ERROR")
                            .setMessage(
                                    "There was an error connecting to the network.Do you want to attempt to reconnect?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    pusher.unsubscribe(PUBLIC_CHANNEL_NAME);
                                    pusher.subscribePresence(PUBLIC_CHANNEL_NAME, PublicChatActivity.this,
                                            "chat_message");
                                    pusher.connect();
                                    pDialog.show();
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).create().show();
                    pDialog.dismiss();
                }
            });
        }
        // Runs whether parsing succeeded or not, jumping the list to its last row after the next
        // layout pass.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getCount() - 1);
            }
        });

    }

    /**
     * Finds the views in activity_public_chat and creates the database helper and the empty
     * backing list. Views that are found here but not sized in setsize are not used anywhere else
     * in this class.
     */
    private void initView() {
        imageUserPic = (ImageView) findViewById(R.id.ivProfileImage);
        textUsername = (TextView) findViewById(R.id.tvProfileName);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        pen_icon = (ImageView) findViewById(R.id.pen_icon);

        llRootView = (LinearLayout) findViewById(R.id.llRootView);
        llParent = (LinearLayout) findViewById(R.id.llParent);
        llHeader = (LinearLayout) findViewById(R.id.llHeader);
        listView = (ListView) findViewById(R.id.listView);
        etMsg = (EditText) findViewById(R.id.etMsg);
        btnSend = (ImageView) findViewById(R.id.btnSend);
        query = new MyQuery(this);
        arr_presence_geterseter = new ArrayList<>();
    }

    /**
     * Registers this activity as the list's scroll listener. Calling it again just sets the same
     * listener.
     */
    private void scroll() {
        listView.setOnScrollListener(this);
    }

    private void hideKey() {
        // Hides the soft keyboard for the view that has focus. It does nothing when no view is
        // focused.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static List<String> extractUrls(String image) {
        List<String> containedUrls = new ArrayList<String>();
        // The pattern needs one of the listed schemes, then ':', then one or more "//" or "\\",
        // then a run of characters from the class. Inside the class, "\+-=" is a range from '+' to
        // '=', so it takes in the digits, ',', '-', '.', '/', ':', ';' and '<'. A match stops at a
        // space or a quote.
        String urlRegex = "((https?|ftp|gopher|telnet|file|www):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(image);

        while (urlMatcher.find()) {
            containedUrls.add(image.substring(urlMatcher.start(0),
                    urlMatcher.end(0)));
        }
        return containedUrls;
    }

    /**
     * Called from the timer thread and from every state change. It always asks the client to
     * connect and does not check the current state first.
     */
    private void achieveExpectedConnectionState() {
        pusher.connect();
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        // Every transition triggers a connect call, so a drop to DISCONNECTED is answered with a
        // new connection attempt. This is why onDestroy unbinds before it disconnects.
        System.out.println("State changed to:: " + change.getCurrentState() + " ::from:: " + change.getPreviousState());
        achieveExpectedConnectionState();

    }

    @Override
    public void onError(String message, String code, Exception e) {
        // Connection errors are logged only; reconnecting is left to the timer and the state
        // change handler.
        System.out.println("onError:: " + e);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Paging up. When the first row sits exactly at the top (offset 0), older rows are read from
     * lastIndex - 1 down to lastIndex - 10, clamped at 1. For example, lastIndex 30 reads ids 29..20
     * and lastIndex 5 reads 4..1. Each row is inserted at position 0 while the ids count down, so
     * the list stays in ascending id order.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


        try {
            int offset = 0;
            if (listView != null) {
                if (firstVisibleItem == 0) {
                    // With no child view, offset stays 0 and the page-up still runs. A first row
                    // that is only partly scrolled off has a negative top, which blocks loading.
                    View v = listView.getChildAt(0);
                    if (v != null)
                        offset = v.getTop();

                    if (offset == 0) {
                        if (lastIndex != 1) {
                            int temp = lastIndex - 10;
                            if (temp < 1)
                                temp = 1;
                            for (int i = lastIndex - 1; i >= temp; i--) {
                                String[] str = query.getData(i, "public", "");
                                // Ids with no row are skipped, but lastIndex still moves down to
                                // temp, so a gap never stops paging.
                                if (!str[0].equals("")) {
                                    Presence_geterseter presence_geterseter = new Presence_geterseter();
                                    presence_geterseter.setArr_Message(str[0]);
                                    presence_geterseter.setArr_guildId(str[1]);
                                    presence_geterseter.setArr_senderName(str[2]);
                                    presence_geterseter.setArr_createdTime(str[3]);
                                    presence_geterseter.setArr_image(str[4]);

                                    arr_presence_geterseter.add(0, presence_geterseter);

                                }
                            }
                            // For example, lastIndex 30 becomes 20 after reading ids 29 to 20. The
                            // next page-up then starts at 19.
                            lastIndex = temp;
                            publicAdapter.notifyDataSetChanged();
                        }
                    }

                } else {
                    // This branch only acts when the list has no child views. A null from
                    // getChildAt ends the pass through the NullPointerException catch below.
                    if ((listView.getChildCount() == 0)) {
                        if (listView.getFirstVisiblePosition() == 0
                                || (listView.getChildAt(0).getTop() < listView
                                .getListPaddingTop())) {
                            View v = listView.getChildAt(totalItemCount - 1);
                            if (v != null)
                                offset = v.getTop();

                            if (offset == 0) {
                                if (lastIndex != 1) {
                                    int temp = lastIndex - 10;
                                    if (temp < 1)
                                        temp = 1;
                                    // Unlike the top branch, this range includes lastIndex itself,
                                    // and the rows are appended at the end without an adapter
                                    // notify.
                                    for (int i = lastIndex; i >= temp; i--) {
                                        String[] str = query.getData(i, "public", "");
                                        if (!str[0].equals("")) {
                                            Presence_geterseter presence_geterseter = new Presence_geterseter();
                                            presence_geterseter.setArr_Message(str[0]);
                                            presence_geterseter.setArr_guildId(str[1]);
                                            presence_geterseter.setArr_senderName(str[2]);
                                            presence_geterseter.setArr_createdTime(str[3]);
                                            presence_geterseter.setArr_image(str[4]);

                                            arr_presence_geterseter.add(presence_geterseter);
                                        }
                                    }
                                    lastIndex = temp;
                                }
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            //Do nothing
        }

    }

    /**
     * Sizes views as whole-number percentages of MainActivity.width and height. For a 1080-pixel
     * width, 10 percent is 108 and 3 percent is 32, because integer division truncates 3240/100.
     */
    private void setsize() {

        //imageUserPic
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MainActivity.width * 10 / 100, (MainActivity.height) * 6 / 100);
        layoutParams.setMargins(MainActivity.width * 3 / 100, 0, 0, 0);
        imageUserPic.setLayoutParams(layoutParams);
        // setTextSize(float) uses sp. A screenInches of 5.0 gives 20 sp, and etMsg uses the same
        // formula.
        textUsername.setTextSize((float) (MainActivity.screenInches * 4));

        textUsername.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the user name goes back, just as the back arrow does.
                onBackPressed();
            }
        });
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(MainActivity.width * 10 / 100, (MainActivity.height) * 5 / 100);
        layoutParam.setMargins(MainActivity.width * 6 / 100, 0, 0, 0);
        ivBack.setPadding(MainActivity.width * 5 / 100, 0, 0, 0);
        ivBack.setLayoutParams(layoutParam);

        // The send image takes 37 percent of the width and 8 percent of the height, and FIT_XY
        // stretches it to fill those bounds.
        LinearLayout.LayoutParams layoutParamBtn = new LinearLayout.LayoutParams(MainActivity.width * 37 / 100, MainActivity.height * 8 / 100);
        btnSend.setPadding(MainActivity.width * 6 / 100, 0, MainActivity.width * 3 / 100, 0);
        btnSend.setScaleType(ImageView.ScaleType.FIT_XY);
        btnSend.setLayoutParams(layoutParamBtn);

        LinearLayout.LayoutParams layoutParamPenIcon = new LinearLayout.LayoutParams(MainActivity.width * 15 / 100, MainActivity.height * 4 / 100);
        pen_icon.setLayoutParams(layoutParamPenIcon);

        etMsg.setTextSize((float) (MainActivity.screenInches * 4));

        ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }

        });
        // The input bar gets 10 percent of the screen height and the header 7 percent, both at
        // full width.
        LinearLayout.LayoutParams layoutParamPenIcon1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.height * 10 / 100);
        llParent.setLayoutParams(layoutParamPenIcon1);

        LinearLayout.LayoutParams layoutParamPenIcon2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.height * 7 / 100);
        llHeader.setLayoutParams(layoutParamPenIcon2);

    }
}
