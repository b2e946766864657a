/*
 * Shows the signed-in user's conferences in a pull-to-refresh list, or a single login entry when
 * the app-wide guest flag is set. It takes the guest flag and the user from static fields on
 * Application, not from fragment arguments, and always sends the private request carrying the
 * user's id. onViewCreated also removes any pending myShareContent value from the userValue
 * preferences. onResume chooses between fetching and the guest entry; fetchConferences posts
 * through the shared Volley queue, and parseConferences rebuilds the list, the adapter and the
 * dial-on-tap handler.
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

public class VoiceChatFragment extends Fragment
{    
	private Activity activity;
	
	/**
	 * Holds the rows behind the adapter. Guest loads and parses that find conferences replace it;
	 * any other parse keeps it, so a failed refresh still shows the earlier rows.
	 */
	private ArrayList<Conference> conferencesList = new ArrayList<Conference>();

	private SwipeRefreshLayout ptrCalls;
	
	private ListView listCalls;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
       final View rootView = inflater.inflate(R.layout.fragment_voicechat, container, false);
       return rootView;
    }

	//----------------------------------------------------------------------------------------------
	@Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        this.ptrCalls = (SwipeRefreshLayout)view.findViewById(R.id.ptrCalls);
        this.listCalls = (ListView)view.findViewById(R.id.listCalls);
        
        // Check if the user shared anything
        final SharedPreferences userValue = getActivity().getSharedPreferences("userValue",Context.MODE_PRIVATE); 
        final SharedPreferences.Editor userValueDataEditor = userValue.edit();
        // A null result means no shared content is stored, so nothing is written.
        final String content = userValue.getString("myShareContent", null);
        if (content != null)
        {        
        	// Storing null through the editor removes the key, so the content is consumed once and
        	// a later view creation finds none; commit writes synchronously on the main thread.
        	userValueDataEditor.putString("myShareContent", null);
        	userValueDataEditor.commit();
        }
    }
	
	//----------------------------------------------------------------------------------------------
	@Override
    public void onResume()
    {
		super.onResume();
		
	    this.ptrCalls.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
	    {			
			@Override
			public void onRefresh() 
			{
				// Application.isGuest is read on each pull, so a change made since the last resume
				// takes effect on the next refresh.
				if (!Application.isGuest)
                {
					fetchConferences();
                }
                else
                {
                	handleGuestPrivateStreams();
                }		
			}
		});
		
		this.ptrCalls.setColorSchemeResources( R.color.text_blue, R.color.text_orange, R.color.text_blue,  R.color.text_orange);
		
		// Hidden until a load path shows it again; the guest path, the parse and the network error
		// path all set it back to VISIBLE.
		this.listCalls.setVisibility(View.GONE);
		
		// Runs on every resume, so returning to this screen reloads the list.
		if (!Application.isGuest)
        {
			fetchConferences();
        }
        else
        {
        	handleGuestPrivateStreams();
        }
    }

	//----------------------------------------------------------------------------------------------
	void handleGuestPrivateStreams()
	{
		// Spinner on and off within one call, since the placeholder list is built at once with no
		// network wait.
		this.ptrCalls.setRefreshing(true);
		this.listCalls.setVisibility(View.GONE);

		// Single placeholder entry that leads to the login screen
		final Conference conference = new Conference();
		conference.id = "0";
		conference.fullDialString = null;
		conference.name = "Login to View Private Streams";
		
		this.conferencesList = new ArrayList<Conference>();

		this.conferencesList.add(conference);
		this.listCalls.setAdapter(new ConferencesListAdapter(getActivity(), this.conferencesList));
    	// Any row opens LoginActivity and replaces the dial listener set by an earlier parse;
    	// AUTO_GO goes out both as the action and as a false extra.
    	this.listCalls.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    	    @Override
    	    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) 
    	    {
                final Intent loginActivityIntent = new Intent();              
                loginActivityIntent.setClass(getActivity(), LoginActivity.class);
                loginActivityIntent.putExtra("AUTO_GO", false);
                loginActivityIntent.setAction("AUTO_GO");
                startActivity(loginActivityIntent);
    	    }
    	});

		this.ptrCalls.setRefreshing(false);
		this.listCalls.setVisibility(View.VISIBLE);
	}

	//----------------------------------------------------------------------------------------------
	void fetchConferences()
	{   	
    	final JsonObject jsonConferenceRequest = new JsonObject(); 
    	
    	// The spinner stays on until parseConferences or onErrorResponse turns it off.
    	this.ptrCalls.setRefreshing(true);

    	String url;
    	// Application.user must be set whenever Application.isGuest is false, since its id is read
    	// here; the body becomes {"userID":<id>,"function":"getConferences"}.
    	jsonConferenceRequest.addProperty("userID", Application.user.id);
    	url = WebServiceAPI.fetchConferenceUrl();
    	
    	jsonConferenceRequest.addProperty("function", "getConferences");
    	final String conferenceRequestBody = jsonConferenceRequest.toString();

        final JsonRequest conferenceRequest = new JsonRequest(Request.Method.POST, url, conferenceRequestBody, new Response.Listener<String>() 
        {
            @Override
            public void onResponse(final String response)
            {          	
            	Log.v("fetchConferences", response);
            	parseConferences(response);            
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(final VolleyError error)
            {
                // The list shows what it had, and the spinner stops so a pull can try again.
                VoiceChatFragment.this.listCalls.setVisibility(View.VISIBLE);
                VoiceChatFragment.this.ptrCalls.setRefreshing(false);
                // getActivity() returns null once the fragment is detached, so the dialog is shown
                // only while it is attached.
                if (isAdded())
                {
                    ShowDialog.showDialog(" Connection failed.", getActivity(), "ok");
                }
            }
        }) 
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError 
            {
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                return params;
            }
            
			@Override
			protected Response parseNetworkResponse(final NetworkResponse response) 
			{
				com.android.volley.Response result;
                try 
                {
                	// Uses the charset from the response headers; an unsupported charset name
                	// becomes a ParseError and is delivered to onErrorResponse.
                	final String stringResponse = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
                    result = com.android.volley.Response.success(stringResponse,HttpHeaderParser.parseCacheHeaders(response));
                } 
                catch (final UnsupportedEncodingException e) 
                {
                    result = com.android.volley.Response.error(new ParseError(e));
                }
                return result;
			}
        };
        MyVolley.getRequestQueue().add(conferenceRequest); 
	}	
	
	void parseConferences(final String conferences)
	{
		// Only Conference fields marked @Expose are filled; serializeNulls affects only output and
		// changes nothing in fromJson.
		final GsonBuilder builder  = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls();
		final Gson gson = builder.create();
		final JsonParser jsonParser = new JsonParser();
		final JsonObject jsonResult = jsonParser.parse(conferences).getAsJsonObject();

    	// Expects {"result":..., "response":{"conferences":[...]}}; another result string or an
    	// empty array leaves conferencesList as it was.
    	if (jsonResult.get("result").getAsString().contentEquals("SUCCESSFUL_GET_ALL_CONFERENCES"))
    	{
        	final JsonArray jsonConferences = jsonResult.get("response").getAsJsonObject().get("conferences").getAsJsonArray();

            if (jsonConferences.size() > 0)
            {
            	this.conferencesList = new ArrayList<Conference>();
                
            	for (final JsonElement json_conference : jsonConferences) 
            	{ 
                	final Conference conference = gson.fromJson(json_conference, Conference.class);                	
                	this.conferencesList.add(conference);
            	}
            }            	
    	}

    	// A new adapter and a new tap listener are set on each parse, undoing the login listener
    	// from a guest load.
    	this.listCalls.setAdapter(new ConferencesListAdapter(getActivity(), this.conferencesList));
    	this.listCalls.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    	    @Override
    	    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) 
    	    {
    	    	// Reads the row back through the adapter at the tapped position; placeholder rows
    	    	// have a null fullDialString, so tapping them does nothing.
    	    	final Conference conference = (Conference)VoiceChatFragment.this.listCalls.getAdapter().getItem(position);
    	    	if (conference.fullDialString != null)
    	    	{
    	    		Application.callNumber(getActivity(), conference.fullDialString);
    	    	}
    	    }
    	});
    	
    	// Added to the list object the adapter already holds. A later empty parse then finds the
    	// list non-empty and adds no second copy.
    	if (this.conferencesList.isEmpty())
    	{
        	final Conference conference = new Conference();
        	conference.id = "0";
        	conference.fullDialString = null;
    		conference.name = "No Results Pull To Refresh";
    		this.conferencesList.add(conference);
    	}

    	this.listCalls.setVisibility(View.VISIBLE);

    	// Guarded so the spinner is turned off only while it is showing.
    	if (this.ptrCalls.isRefreshing())
    	{
    		this.ptrCalls.setRefreshing(false);
    	}
	}

}
