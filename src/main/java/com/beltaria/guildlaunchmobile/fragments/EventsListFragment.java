/*
 * Shows a pull-to-refresh list of events for the user passed in the fragment arguments; tapping an
 * event that has a url opens it through Application.browserToURL. For a signed-in user,
 * fetchEvents builds a JSON request holding the user id, device UUID, function name and API_KEY.
 * It then encrypts that request with a fixed RSA public key and posts it. The response string goes
 * to parseEvents, which rebuilds eventsList and sets a new adapter and click handler. Guests skip
 * the network: showGuestList shows a single entry that opens LoginActivity when tapped. The list
 * is hidden before each load and shown again, with the spinner stopped, by the parser, the guest
 * path or the error listener.
 */
package com.beltaria.guildlaunchmobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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

public class EventsListFragment extends Fragment {

    private static final String TAG = "EventListFrag";
    /**
     * Sent as the "p" property of the request JSON, so it is inside the encrypted block rather
     * than beside it.
     */
    private static final String API_KEY ="YOUR_API_KEY";
    /**
     * Hex digits of the RSA modulus, parsed with radix 16 in fetchEvents. Its 256 hex digits give
     * a 128-byte key, so with PKCS#1 padding at most 128 - 11 = 117 bytes of request JSON can be
     * encrypted.
     */
    private static final String EVENTS_KEY_MODULUS="91DC0873F3F2FF64511A6882E17EC439CD05381A39009EB2C73B5D6961AAF4A65EF6F32C59F5E1341B542146A6E62DF8847C11A0214A482424D0A2F8CE38666D4055908265DBCA6E017DD4FA75CE7F112279063947FDFBA342D80FF274D7550533E62D5568CE9F8EFE7753336F82A76338855622631A655DF4BD965AAD0732EF";
    /**
     * The public exponent, also read as hexadecimal.
     */
    private static final String EVENTS_KEY_EXPONENT="010001";
    private SwipeRefreshLayout ptrEvents;
    private ListView listEvents;
    private User user;
    private final Date oneWeekPrior = new Date(System.currentTimeMillis() - 1000*60*60*24*7);
    /**
     * Read from the "IS_GUEST" argument; on every load it decides between fetchEvents and
     * showGuestList.
     */
    private boolean isGuest;
    /**
     * Replaced by a new list on each successful non-empty parse; otherwise it keeps its previous
     * entries between loads.
     */
    ArrayList<Event> eventsList = new ArrayList<>();

    public static EventsListFragment newInstance(Bundle args) {
        EventsListFragment fragment = new EventsListFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments such as those newInstance sets. user is used only on the non-guest
        // path, where fetchEvents reads user.id.
        user = getArguments().getParcelable("USER");
        isGuest = getArguments().getBoolean("IS_GUEST");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ptrEvents = (SwipeRefreshLayout) view.findViewById(R.id.ptrEvents);
        listEvents = (ListView) view.findViewById(R.id.listEvents);
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pull-to-refresh repeats the same guest or non-guest choice as the load in onResume
        // below, hiding the list first.
        ptrEvents.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    listEvents.setVisibility(View.GONE);
                    if (!isGuest)
                        fetchEvents();
                    else
                        showGuestList();
                } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        ptrEvents.setColorSchemeResources(R.color.text_blue, R.color.text_orange, R.color.text_blue, R.color.text_orange);

        try {
            listEvents.setVisibility(View.GONE);
            if (!isGuest)
                fetchEvents();
            else
                showGuestList();

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one placeholder event with type and id "3", no url, and created_at set to the current
     * local time as year-month-day and 24-hour hour:minute. No request is made, so the spinner is
     * turned on and off within this call.
     */
    void showGuestList(){
        ptrEvents.setRefreshing(true);
        listEvents.setVisibility(View.GONE);
        Event empty_event = new Event();
        empty_event.eventTypeID = "3";
        empty_event.url = null;
        empty_event.eventID = "3";
        empty_event.details = "Must be logged in for Notifications";
        Time now = new Time();
        now.setToNow();
        empty_event.created_at = now.format("%Y-%m-%d %H:%M");
        Log.v("TIME", empty_event.created_at);
        eventsList = new ArrayList<>();
        eventsList.add(empty_event);
        listEvents.setAdapter(new EventsListAdapter(getActivity(), eventsList));
        listEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent loginActivityIntent = new Intent();
                loginActivityIntent.setClass(getActivity(), LoginActivity.class);
                // The extra and the action both carry "AUTO_GO", with the extra set to false, so
                // LoginActivity receives it either way.
                loginActivityIntent.putExtra("AUTO_GO",false);
                loginActivityIntent.setAction("AUTO_GO");
                startActivity(loginActivityIntent);
            }
        });
        ptrEvents.setRefreshing(false);
        listEvents.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters: the plain JSON is built first, then turned into bytes and encrypted, and only
     * the wrapped ciphertext is queued. Any of the declared exceptions leaves nothing queued.
     */
    void fetchEvents() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {

        ptrEvents.setRefreshing(true);
        JsonObject jsonEventsRequest = new JsonObject();

        // user.id is read here, so user must be set for a non-guest load.
        jsonEventsRequest.addProperty("userID", user.id);
        jsonEventsRequest.addProperty("UUID", Application.UUID);
        jsonEventsRequest.addProperty("function", "getEvents");
        jsonEventsRequest.addProperty("p", API_KEY);

        String eventsRequestBody = jsonEventsRequest.toString();

        // The request body is RSA-encrypted with the server's public key and sent as {"q": ...}
        byte[] eventBytes = eventsRequestBody.getBytes();
        final BigInteger modulus = new BigInteger(EVENTS_KEY_MODULUS, 16);
        final BigInteger exponent = new BigInteger(EVENTS_KEY_EXPONENT, 16);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
        RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);
        // PKCS#1 v1.5 padding adds random bytes, so the same request encrypts to a different
        // ciphertext each time. A body longer than 117 bytes makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // The 128-byte ciphertext becomes 172 Base64 characters, and Base64.DEFAULT also inserts
        // line breaks. URL-encoding then turns '+', '/', '=' and those line breaks into %-escapes,
        // so the resulting string holds no quote or backslash and can be placed between the JSON
        // quotes without further escaping.
        String encryptedEventsRequestBody = "{\"q\":\"" + URLEncoder.encode(Base64.encodeToString(cipher.doFinal(eventBytes), Base64.DEFAULT), "UTF-8") + "\"}";
        JsonRequest eventsRequest = new JsonRequest(Request.Method.POST, WebServiceAPI.fetchEventUrl(), encryptedEventsRequestBody
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("EventListFrag", response);
                parseEvents(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The list shows what it had, and the spinner stops so a pull can try again.
                listEvents.setVisibility(View.VISIBLE);
                ptrEvents.setRefreshing(false);
                // Guards against showing a dialog after the fragment has been detached, when
                // getActivity() would be null.
                if (isAdded()) {
                    ShowDialog.showDialog(" Connection failed.", getActivity(), "ok");
                }
            }

        }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                return params;
            }
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                Response	parsed;
                try {
                    String stringResponse = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    parsed = Response.success(stringResponse,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    parsed = Response.error(new ParseError(e));
                }
                return parsed;
            }
        };

        MyVolley.getRequestQueue().add(eventsRequest);

    }

    /**
     * Unlike the conference parser, this treats every result other than "GET_EVENT_UNSUCCESSFUL"
     * as success, so such a response must contain response.events as an array.
     */
    void parseEvents(String events) {

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();
        JsonParser jsonParser = new JsonParser();
        JsonArray jsonEvents;
        JsonObject jsonResult = jsonParser.parse(events).getAsJsonObject();
        if(!jsonResult.get("result").getAsString().contentEquals("GET_EVENT_UNSUCCESSFUL")) {
            jsonEvents = jsonResult.get("response").getAsJsonObject().get("events").getAsJsonArray();
            Log.v(TAG, Integer.toString(jsonEvents.size()));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.ENGLISH);
            // An empty events array leaves the earlier eventsList in place instead of clearing it.
            if (jsonEvents.size() > 0) {
                eventsList = new ArrayList<>();
                for (JsonElement json_event : jsonEvents) {
                    Event event = gson.fromJson(json_event, Event.class);
                    eventsList.add(event);
                }
            }
        }
        listEvents.setAdapter(new EventsListAdapter(getActivity(), eventsList));
        listEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder events have a null url, so tapping them does nothing here.
                Event event = (Event) listEvents.getAdapter().getItem(position);
                if(event.url != null) {
                    Application.browserToURL(getActivity(), event.url);
                }
            }
        });
        // Reached only when no events have been loaded so far; the placeholder mirrors the guest
        // entry but says to pull to refresh.
        if(eventsList.isEmpty()) {
            Event empty_event = new Event();
            empty_event.eventTypeID = "3";
            empty_event.url = null;
            empty_event.eventID = "3";
            empty_event.details = "No Results Pull To Refresh";
            Time now = new Time();
            now.setToNow();
            empty_event.created_at = now.format("%Y-%m-%d %H:%M");
            Log.v("TIME", empty_event.created_at);
            eventsList.add(empty_event);
        }
        listEvents.setVisibility(View.VISIBLE);
        ptrEvents.setRefreshing(false);
    }
}
