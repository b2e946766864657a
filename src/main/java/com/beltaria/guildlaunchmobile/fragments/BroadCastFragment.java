/*
 * Shows a pull-to-refresh list of conferences fetched from a web service; tapping an entry that
 * has a dial string places a call through Application.callNumber. Each fetch posts
 * {"function":"getConferences"} to the conference URL with "?public=1" added, and the Volley
 * response string goes to parseConferences. That method rebuilds conferencesList and sets a new
 * adapter and click handler. The list view is hidden while a load runs and is shown again, with
 * the spinner stopped, by either the parser or the error listener. handleGuestPrivateStreams
 * instead puts in a single entry that opens LoginActivity when tapped.
 */
package com.beltaria.guildlaunchmobile.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.beltaria.guildlaunchmobile.ConnectionDetector;
import com.beltaria.guildlaunchmobile.LoginActivity;
import com.beltaria.guildlaunchmobile.R;
import com.beltaria.guildlaunchmobile.ShowDialog;
import com.beltaria.guildlaunchmobile.adapters.ConferencesListAdapter;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.core.MyVolley;
import com.beltaria.guildlaunchmobile.core.WebServiceAPI;
import com.beltaria.guildlaunchmobile.models.Conference;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BroadCastFragment extends Fragment{
    private ListView listCalls;
    private SwipeRefreshLayout ptrCalls;
    private Activity context;

    /**
     * Kept between fetches: a response that is not a success, or has an empty conference array,
     * leaves the previous entries in place.
     */
    private ArrayList<Conference> conferencesList = new ArrayList<>();
    public BroadCastFragment () {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_broadcast, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ptrCalls = (SwipeRefreshLayout) view.findViewById(R.id.ptrCalls);
        listCalls = (ListView) view.findViewById(R.id.listCalls);

        SharedPreferences userValue = this.getActivity().getSharedPreferences("userValue", Context.MODE_PRIVATE);
        final SharedPreferences.Editor userValueDataEditor = userValue.edit();


        // The stored value is read only to test whether it exists; if it does, it is overwritten
        // with null, so the key is cleared each time the view is created.
        String content= userValue.getString("myShareContent",null) ;

        if(content!= null){
              userValueDataEditor.putString("myShareContent", null);
            userValueDataEditor.commit();

        }
        // The connectivity check guards only this fetch. onResume, which runs after this, starts
        // its own fetch without the check, and so does pull-to-refresh.
        final ConnectionDetector cd =new ConnectionDetector(getActivity().getApplicationContext());

        // Check if Internet present
        if (cd.isConnectingToInternet()) {

            fetchConference();
        }
        else {
            ShowDialog.showDialog(" Connection failed.",getActivity(),"ok");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume; each call replaces the previous listener rather than adding
        // one.
        ptrCalls.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchConference();
            }
        });
        ptrCalls.setColorSchemeResources(R.color.text_blue, R.color.text_orange, R.color.text_blue, R.color.text_orange);
        // Kept hidden until parseConferences, or a failed request, makes it visible again.
        listCalls.setVisibility(View.GONE);
        fetchConference();
    }
    void launchLogin(Boolean autoGo) {
        Intent loginActivityIntent = new Intent();
        startActivity(loginActivityIntent);
    }
    /**
     * Replaces the list with one entry that has id "0" and no dial string, and attaches a handler
     * that opens LoginActivity for a tap on any row. The spinner is started and stopped within
     * this one call, because no request is made.
     */
    void handleGuestPrivateStreams() {
        ptrCalls.setRefreshing(true);
        listCalls.setVisibility(View.GONE);
        Conference conference = new Conference();
        conference.id = "0";
        conference.fullDialString = null;
        conference.name = "Login to View Private Streams";
        conferencesList = new ArrayList<>();
        conferencesList.add(conference);
        listCalls.setAdapter(new ConferencesListAdapter(getActivity(), conferencesList));
        listCalls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent loginActivityIntent = new Intent();
                loginActivityIntent.setClass(getActivity(), LoginActivity.class);
                startActivity(loginActivityIntent);
            }
        });
        ptrCalls.setRefreshing(false);
        listCalls.setVisibility(View.VISIBLE);
    }

    /**
     * The body is a JSON object whose only property is the function name. The response string
     * reaches parseConferences through the listener, and any failure ends in the error listener.
     */
    void fetchConference() {

        JsonObject jsonConferenceRequest = new JsonObject();

        ptrCalls.setRefreshing(true);

        String url = WebServiceAPI.fetchConferenceUrl() + "?public=1";
        jsonConferenceRequest.addProperty("function", "getConferences");


        String conferenceRequestBody = jsonConferenceRequest.toString();
        JsonRequest conferenceRequest = new JsonRequest(Request.Method.POST,url, conferenceRequestBody
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("fetchConferences", response);
                parseConferences(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The list shows what it had, and the spinner stops so a pull can try again.
                listCalls.setVisibility(View.VISIBLE);
                ptrCalls.setRefreshing(false);
                // The error can arrive after the fragment has been detached, when getActivity()
                // returns null and no dialog can be shown.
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

        MyVolley.getRequestQueue().add(conferenceRequest);
    }

    /**
     * Expects {"result": ..., "response": {"conferences": [...]}}. Only the result
     * "SUCCESSFUL_GET_ALL_CONFERENCES" together with a non-empty array replaces conferencesList;
     * every other case reuses the list already held.
     */
    void parseConferences(String conferences) {

        // Gson fills only the Conference fields marked @Expose, and any others stay at their
        // defaults.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();
        JsonParser jsonParser = new JsonParser();
        JsonArray jsonConferences;
        JsonObject jsonResult = jsonParser.parse(conferences).getAsJsonObject();
        if(jsonResult.get("result").getAsString().contentEquals("SUCCESSFUL_GET_ALL_CONFERENCES")) {
            jsonConferences = jsonResult.get("response").getAsJsonObject().get("conferences").getAsJsonArray();
            if(jsonConferences.size() > 0) {
                conferencesList = new ArrayList<>();
                for(JsonElement json_conference : jsonConferences) {
                    Conference conference = gson.fromJson(json_conference, Conference.class);
                    conferencesList.add(conference);
                }
            }
        }
        listCalls.setAdapter(new ConferencesListAdapter(getActivity(), conferencesList));
        listCalls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the entry from the adapter at the tapped position; entries with a null
                // fullDialString, such as the placeholder, do nothing.
                Conference conference = (Conference) listCalls.getAdapter().getItem(position);
                if(conference.fullDialString != null) {
                    Application.callNumber(getActivity(), conference.fullDialString);
                }
            }
        });
        // Reached only when nothing has been loaded so far. One "No Results Pull To Refresh" entry
        // with id "0" and no dial string is added, so tapping it does nothing.
        if(conferencesList.isEmpty()) {
            Conference conference = new Conference();
            conference.id = "0";
            conference.fullDialString = null;
            conference.name = "No Results Pull To Refresh";
            conferencesList.add(conference);
        }
        listCalls.setVisibility(View.VISIBLE);
        // Covers both the first load and a pull-to-refresh, since fetchConference turned the
        // spinner on in either case.
        if(ptrCalls.isRefreshing()) {
            ptrCalls.setRefreshing(false);
        }
    }



}
