/*
 * Shows a pull-to-refresh list of notification events fetched from the web service, or a single
 * sign-in row for guests. onResume installs the refresh listener and loads once. fetchEvents
 * builds a small JSON payload, RSA-encrypts it with a fixed public key, Base64- and URL-encodes
 * the ciphertext and posts it through the shared Volley queue. The raw string reply goes to
 * parseEvents, which rebuilds eventsList, binds it to the ListView and stops the spinner. Each
 * load hides the list and starts the spinner; parseEvents, showGuestList or the error listener
 * make them visible and idle again.
 */
package com.beltaria.guildlaunchmobile.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beltaria.guildlaunchmobile.LoginActivity;
import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.ShowDialog;
import com.beltaria.guildlaunchmobile.adapters.EventsListAdapter;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.core.MyVolley;
import com.beltaria.guildlaunchmobile.core.WebServiceAPI;
import com.beltaria.guildlaunchmobile.models.Event;
import com.beltaria.guildlaunchmobile.models.User;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Notification_Fragment extends Fragment {
    private ListView listEvents;
    /**
     * Sent as the "p" field, and only inside the encrypted payload built in fetchEvents.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    //Events Keys
    private static final String EVENTS_KEY_MODULUS = "91DC0873F3F2FF64511A6882E17EC439CD05381A39009EB2C73B5D6961AAF4A65EF6F32C59F5E1341B542146A6E62DF8847C11A0214A482424D0A2F8CE38666D4055908265DBCA6E017DD4FA75CE7F112279063947FDFBA342D80FF274D7550533E62D5568CE9F8EFE7753336F82A76338855622631A655DF4BD965AAD0732EF";
    /**
     * Both key parts are hex strings parsed with radix 16 in fetchEvents; a non-hex character
     * would make BigInteger throw NumberFormatException.
     */
    private static final String EVENTS_KEY_EXPONENT = "010001";
    //Events variables
    private SwipeRefreshLayout ptrEvents;
    private User user;
    /**
     * One week before the moment this fragment is constructed, not before each refresh.
     */
    private final Date oneWeekPrior = new Date(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS);
    /**
     * Rows currently bound to the list. Only a guest display or a non-empty server reply replaces
     * it with a new list, so an empty or unsuccessful reply keeps the previous rows.
     */
    ArrayList<Event> eventsList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates here; view lookups wait for onViewCreated so they run against this
        // fragment's own hierarchy.
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every load path uses these two views, and onViewCreated runs before onResume, so they
        // are set before the first load.
        ptrEvents = (SwipeRefreshLayout) view.findViewById(R.id.ptrEvents);
        listEvents = (ListView) view.findViewById(R.id.listEvents);
        SharedPreferences userValue;
        SharedPreferences.Editor userValueDataEditor;
        // Opening this screen removes any pending share content, which PublicChatFragment checks
        // to show its share view.
        userValue = getActivity().getSharedPreferences("userValue", Context.MODE_PRIVATE);
        userValueDataEditor = userValue.edit();
        // putString with null removes the key, and the write runs only when a value exists, so an
        // absent key costs no commit.
        String content = userValue.getString("myShareContent", null);
        if (content != null) {
            userValueDataEditor.putString("myShareContent", null);
            userValueDataEditor.commit();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is replaced on every resume and a load then runs at once, so each return to
        // this screen refreshes the list.
        ptrEvents.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                try {
                    // The list stays hidden until a load path shows it again; guests get the local
                    // sign-in row instead of a network call.
                    listEvents.setVisibility(View.GONE);
                    if (!Application.isGuest) {
                    fetchEvents();
                    }else{
                        showGuestList();
                    }
                } catch (NoSuchAlgorithmException | InvalidKeySpecException
                        | NoSuchPaddingException | InvalidKeyException
                        | BadPaddingException | IllegalBlockSizeException
                        | UnsupportedEncodingException e) {
                    // Only key setup and encryption in fetchEvents throw these checked exceptions,
                    // and in that case the request is never queued.
                    e.printStackTrace();
                }
            }
        });
        // Four colors alternate blue and orange in the refresh spinner's animation.
        ptrEvents.setColorSchemeResources(R.color.text_blue,
                R.color.text_orange, R.color.text_blue, R.color.text_orange);
        try {
            listEvents.setVisibility(View.GONE);
            if (!Application.isGuest) {
                fetchEvents();
            }else{
                showGuestList();
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException
                | NoSuchPaddingException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException
                | UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Builds a one-row list locally with no network call, so the spinner started on entry is
     * cleared before the method returns.
     */
    void showGuestList(){
        ptrEvents.setRefreshing(true);
        listEvents.setVisibility(View.GONE);
        // Placeholder row with no url; tapping it opens the login screen through the listener
        // below rather than a browser.
        final Event empty_event = new Event();
        empty_event.eventTypeID = "3";
        empty_event.url = null;
        empty_event.eventID = "3";
        empty_event.details = "Must be logged in for Notifications";
        Time now = new Time();
        now.setToNow();
        // Time.format takes strftime patterns, so this gives a 24-hour year-month-day hour:minute
        // stamp for the current local time.
        empty_event.created_at = now.format("%Y-%m-%d %H:%M");
        Log.v("TIME",empty_event.created_at);
        // A fresh list replaces any events from an earlier signed-in load.
        eventsList = new ArrayList<Event>();
        eventsList.add(empty_event);
        listEvents.setAdapter(new EventsListAdapter(getActivity(), eventsList));
        // Every row tap, whatever its position, opens LoginActivity with the AUTO_GO extra set to
        // false and the action set to AUTO_GO.
        listEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {
                Intent loginActivityIntent = new Intent();
                loginActivityIntent.setClass(getActivity(), LoginActivity.class);
                loginActivityIntent.putExtra("AUTO_GO", false);
                loginActivityIntent.setAction("AUTO_GO");
                startActivity(loginActivityIntent);
            }
        });
        ptrEvents.setRefreshing(false);
        listEvents.setVisibility(View.VISIBLE);
    }

    /************
     * Events
     *************/
    void fetchEvents() throws NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, UnsupportedEncodingException {
        // The spinner starts before any work, so it also shows during key setup; parseEvents or
        // the error listener turn it off.
        ptrEvents.setRefreshing(true);
        // The plaintext holds the device UUID, the function name getEvents and the key in field p;
        // the whole object is encrypted, so the request body carries only ciphertext.
        JsonObject json = new JsonObject();
        json.addProperty("UUID", Application.UUID);
        json.addProperty("function", "getEvents");
        json.addProperty("p", API_KEY);
        String jsonString = json.toString();
        byte[] eventBytes = jsonString.getBytes();
        // The key is rebuilt from the hex constants on every fetch.
        BigInteger modulus = new BigInteger(EVENTS_KEY_MODULUS, 16);
        BigInteger exponent = new BigInteger(EVENTS_KEY_EXPONENT, 16);
        // create public key
        KeyFactory fact = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec pubKeyspec = new RSAPublicKeySpec(modulus, exponent);
        RSAPublicKey pubKey = (RSAPublicKey) fact.generatePublic(pubKeyspec);
        // PKCS#1 v1.5 padding allows at most the modulus length in bytes minus 11 bytes of
        // plaintext per doFinal, so a longer JSON payload makes doFinal throw
        // IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        byte[] encVal = cipher.doFinal(eventBytes);
        String query = Base64.encodeToString(encVal, Base64.DEFAULT);

        // Base64.DEFAULT inserts line breaks and its alphabet includes '+', '/' and '=', so
        // URL-encoding turns them into %0A, %2B, %2F and %3D before the text is wrapped as
        // {"q":"..."}.
        query = "{\"q\":\"" + URLEncoder.encode(query, "UTF-8") + "\"}";

        // The hand-built JSON string is the request body; the listener is typed String because
        // parseNetworkResponse below hands back the raw text.
        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST,
                WebServiceAPI.fetchEventUrl(), query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Notification_Fragment.this.parseEvents(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // The list shows what it had, and the spinner stops so a pull can try again.
                        listEvents.setVisibility(View.VISIBLE);
                        ptrEvents.setRefreshing(false);
                        // getActivity is null once the fragment has been detached, so the dialog
                        // is skipped if the reply arrives after that.
                        if (isAdded()) {
                            ShowDialog.showDialog(" Connection failed.", getActivity(), "ok");
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The body is JSON, so only the Content-Type header is sent.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                Response response1;
                try {
                    // Decodes with the charset named in the Content-Type header, falling back to
                    // Volley's default when none is given, and keeps the cache headers for the
                    // queue.
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    response1 = Response.success(jsonString,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name becomes a ParseError, which Volley routes to the
                    // error listener above.
                    response1 = Response.error(new ParseError(e));
                }

                return response1;
            }
        };

        MyVolley.getRequestQueue().add(jsonRequest);

    }

    /**
     * Expects {"result": ..., "response": {"events": [...]}}; any result other than
     * GET_EVENT_UNSUCCESSFUL is treated as success.
     */
    void parseEvents(String events) {

        // Only Event fields marked @Expose are read from each element; others stay at their
        // defaults.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls().create();

        JsonParser jsonParser = new JsonParser();
        JsonObject jsonResult = jsonParser.parse(events).getAsJsonObject();
        if (!jsonResult.get("result").getAsString()
                .contentEquals("GET_EVENT_UNSUCCESSFUL")) {
            JsonArray jsonEvents = jsonResult.get("response").getAsJsonObject()
                    .get("events").getAsJsonArray();

            final SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd hh:mm", Locale.ENGLISH);

            // An empty array leaves eventsList as it was, so if the last load listed two events, a
            // successful but empty reply still shows those two.
            if (jsonEvents.size() > 0) {
                eventsList = new ArrayList<Event>();
                for (JsonElement json_event : jsonEvents) {
                    final Event event = gson.fromJson(json_event, Event.class);
                    eventsList.add(event);
                }
            }


        }
        listEvents.setAdapter(new EventsListAdapter(getActivity(), eventsList));
        // Rows with a url open it in the browser; placeholder rows have a null url, so taps on
        // them do nothing.
        listEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {

                final Event event = (Event) listEvents.getAdapter().getItem(position);
                if (event.url != null) {
                    Application.browserToURL(getActivity(), event.url);
                }
            }
        });
        // When neither this nor an earlier load produced events, a single placeholder row asking
        // for a pull is appended.
        if (eventsList.isEmpty()){
            final Event empty_event = new Event();
            empty_event.eventTypeID = "3";
            empty_event.url = null;
            empty_event.eventID = "3";
            empty_event.details = "No Results Pull To Refresh";
            Time now = new Time();
            now.setToNow();
            empty_event.created_at = now.format("%Y-%m-%d %H:%M");
            Log.v("TIME",empty_event.created_at);
            eventsList.add(empty_event);
        }
        // Visibility and spinner are restored last, after the list is bound.
        listEvents.setVisibility(View.VISIBLE);
        ptrEvents.setRefreshing(false);
    }
}
