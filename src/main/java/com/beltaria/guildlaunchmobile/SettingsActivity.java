/*
 * Lets a user pick a behavior for each of four alert importance levels and keeps those choices on
 * the server. onCreate takes the User from the intent and asks the web service for the saved
 * settings. The reply moves each spinner to its saved position, and only then is settings_loaded
 * set. When the receiver's refreshDisplay flag is true, onResume attaches spinner listeners that
 * post one update per selection change, but only once settings_loaded is true. A network receiver
 * is registered in onResume and unregistered in onPause, and Back restarts MainActivity in a new
 * task carrying the same User.
 */
package com.beltaria.guildlaunchmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beltaria.guildlaunchmobile.adapters.SettingsSpinnerAdapter;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.core.MyVolley;
import com.beltaria.guildlaunchmobile.core.NetworkReceiver;
import com.beltaria.guildlaunchmobile.core.WebServiceAPI;
import com.beltaria.guildlaunchmobile.models.User;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends ActionBarActivity{

    private static final String TAG = "SettingsActivity";

    /**
     * Comes from the "USER" intent extra. Its id goes into every request body, and the same object
     * is handed back to MainActivity on Back.
     */
    private User user;

    /**
     * One spinner per importance level. A selected position p stands for behavior ID p + 1.
     */
    private Spinner spinnerSettingsUrgent;
    private Spinner spinnerSettingsImportant;
    private Spinner spinnerSettingsStandard;
    private Spinner spinnerSettingsLow;

    /**
     * Each instance has its own receiver, created lazily in its first onResume and reused after
     * that.
     */
    private NetworkReceiver networkReceiver = null;

    /**
     * Stays false until a settings reply has been applied in full. While it is false, selection
     * events are ignored rather than sent to the server.
     */
    private boolean settings_loaded = false;

    /**
     * Importance IDs sent as importanceID, in the same order as the spinners and the reply keys:
     * urgent, important, standard, low.
     */
    private final int IMPORTANCE_URGENT = 1;
    private final int IMPORTANCE_IMPORTANT = 2;
    private final int IMPORTANCE_STANDARD = 3;
    private final int IMPORTANCE_LOW = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // getParcelableExtra gives null when the extra is missing, and fetchUserSettings reads
        // user.id soon after, so callers must supply it.
        user = getIntent().getParcelableExtra("USER");

        spinnerSettingsUrgent = (Spinner) findViewById(R.id.spinnerSettingsUrgent);
        spinnerSettingsImportant = (Spinner) findViewById(R.id.spinnerSettingsImportant);
        spinnerSettingsStandard = (Spinner) findViewById(R.id.spinnerSettingsStandard);
        spinnerSettingsLow = (Spinner) findViewById(R.id.spinnerSettingsLow);

        // The adapters must be in place before the settings reply arrives, because the reply calls
        // setSelection on these spinners.
        spinnerSettingsUrgent.setAdapter(new SettingsSpinnerAdapter(this));
        spinnerSettingsImportant.setAdapter(new SettingsSpinnerAdapter(this));
        spinnerSettingsStandard.setAdapter(new SettingsSpinnerAdapter(this));
        spinnerSettingsLow.setAdapter(new SettingsSpinnerAdapter(this));

        // settings_loaded starts false for each new instance, so a freshly created activity always
        // asks the server for its saved settings.
        if (!settings_loaded)
        {
            fetchUserSettings();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Created once per instance, so the same receiver object is registered on each resume and
        // unregistered on each pause.
        if (networkReceiver == null) {
            networkReceiver = new NetworkReceiver(this);
        }

        // Register BroadcastReceiver to track connection changes.
        IntentFilter networkConnectivityIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        networkConnectivityIntentFilter.addAction("android.intent.action.AIRPLANE_MODE");

        // Must be matched by the unregisterReceiver in onPause; without it Android reports the
        // receiver as leaked when the activity is destroyed.
        registerReceiver(networkReceiver, networkConnectivityIntentFilter);

        // Listeners are attached only while the receiver's refreshDisplay flag is true. Each such
        // resume replaces the previous listeners instead of adding more.
        if (networkReceiver.refreshDisplay) {
            // Position p is sent as behavior ID p + 1, so choosing the first item saves behavior 1
            // for importance 1.
            spinnerSettingsUrgent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (settings_loaded)
                        updateUserSetting(IMPORTANCE_URGENT, position+1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerSettingsImportant.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (settings_loaded)
                        updateUserSetting(IMPORTANCE_IMPORTANT, position+1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerSettingsStandard.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (settings_loaded)
                        updateUserSetting(IMPORTANCE_STANDARD, position+1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerSettingsLow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (settings_loaded)
                        updateUserSetting(IMPORTANCE_LOW, position+1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so MainActivity becomes the
        // only one there. It receives the LOG_IN action and the same User.
        Intent mainActivityIntent = new Intent();
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainActivityIntent.setAction("LOG_IN");
        mainActivityIntent.setClass(SettingsActivity.this, MainActivity.class);
        mainActivityIntent.putExtra("USER", user);
        startActivity(mainActivityIntent);
        // The base call finishes this activity after MainActivity has been started.
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume. The null check covers a pause when no receiver
        // was ever created.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only the help item is handled here. It shows the help layout in a dialog whose Dismiss
        // button just closes it; any other item goes to the base class.
        if (item.getItemId() == R.id.action_help) {
            AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
            helpDialog.setView(getLayoutInflater().inflate(R.layout.help_dialog, null))
                    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = helpDialog.create();
            alertDialog.show();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    void fetchUserSettings() {
        // The body is a JSON object with userID, UUID and function "pullSavedSetting". It is
        // posted to the same endpoint that updateUserSetting uses.
        JsonObject jsonFetchUserSettings = new JsonObject();
        jsonFetchUserSettings.addProperty("userID", user.id);
        jsonFetchUserSettings.addProperty("UUID", Application.UUID);
        jsonFetchUserSettings.addProperty("function", "pullSavedSetting");

        String fetchUserSettingsRequestBody = jsonFetchUserSettings.toString();

        JsonRequest userSettingsRequest = new JsonRequest(
                Request.Method.POST,
                WebServiceAPI.fetchEventResponseUrl(),
                fetchUserSettingsRequestBody,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, ":pulledSavedSettings" + response);

                        // A reply that is not JSON, lacks a level, or holds a setting that is not a
                        // number leaves the settings unloaded, and the user is told.
                        try
                        {
                            updateSettingsSpinners(response);
                        }
                        catch (RuntimeException e)
                        {
                            e.printStackTrace();
                            // The "ok" name makes ShowDialog only close the dialog and leave this
                            // activity open. Spinner changes still go unsent because
                            // settings_loaded stays false.
                            ShowDialog.showDialog("Alert settings could not be loaded.", SettingsActivity.this, "ok");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A VolleyError may carry no underlying cause, so the cause is checked
                        // before it is printed.
                        if (error.getCause() != null) {
                            error.getCause().printStackTrace();
                        }
                        ShowDialog.showDialog("Alert settings could not be loaded.", SettingsActivity.this, "ok");
                    }
                }
        )
        {
            // Sets only the Content-Type header, marking the body as JSON.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        // The request runs asynchronously and settings_loaded stays false until its listener has
        // applied the reply.
        MyVolley.getRequestQueue().add(userSettingsRequest);
    }

    /**
     * Walks response then eventresponse in the reply and sets each spinner whose key is present
     * and not JSON null; a missing or null key leaves that spinner as it is. A saved value v
     * selects position v - 1, so {"urgent": 3} shows the third item. A missing step throws
     * NullPointerException and a step that is not an object throws IllegalStateException; either
     * reaches the caller's catch.
     */
    void updateSettingsSpinners(String settings_response) throws IllegalStateException
    {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonSettingsResponse =
                jsonParser
                        .parse(settings_response)
                        .getAsJsonObject()
                        .get("response")
                        .getAsJsonObject()
                        .get("eventresponse")
                        .getAsJsonObject();

        if (jsonSettingsResponse != null) {
            if (jsonSettingsResponse.get("urgent") != null &&
                    !jsonSettingsResponse.get("urgent").isJsonNull()) {
                spinnerSettingsUrgent.setSelection(jsonSettingsResponse.get("urgent").getAsInt() - 1);
            }

            if (jsonSettingsResponse.get("important") != null &&
                    !jsonSettingsResponse.get("important").isJsonNull()) {
                spinnerSettingsImportant.setSelection(jsonSettingsResponse.get("important").getAsInt() - 1);
            }

            if (jsonSettingsResponse.get("standard") != null &&
                    !jsonSettingsResponse.get("standard").isJsonNull()) {
                spinnerSettingsStandard.setSelection(jsonSettingsResponse.get("standard").getAsInt() - 1);
            }

            if (jsonSettingsResponse.get("low") != null &&
                    !jsonSettingsResponse.get("low").isJsonNull()) {
                spinnerSettingsLow.setSelection(jsonSettingsResponse.get("low").getAsInt() - 1);
            }
        }

        // Set last, so a failure earlier in this method leaves the settings unloaded and spinner
        // changes unsent.
        settings_loaded = true;
    }

    /**
     * Saves one level's behavior. importanceID is 1 to 4 from the constants, and behaviorID is the
     * spinner position plus one. Picking the second item of the Low spinner sends importanceID 4
     * and behaviorID 2. Each selection change makes its own request, and a success is only logged.
     */
    void updateUserSetting(int importanceID, int behaviorID) {
        JsonObject jsonUpdateUserSettings = new JsonObject();
        jsonUpdateUserSettings.addProperty("userID", user.id);
        jsonUpdateUserSettings.addProperty("UUID", Application.UUID);
        jsonUpdateUserSettings.addProperty("function", "updateSetting");
        jsonUpdateUserSettings.addProperty("importanceID", importanceID);
        jsonUpdateUserSettings.addProperty("behaviorID", behaviorID);

        String updateUserSettingRequestBody = jsonUpdateUserSettings.toString();

        JsonRequest updateUserSettingsRequest = new JsonRequest(
                Request.Method.POST,
                WebServiceAPI.fetchEventResponseUrl(),
                updateUserSettingRequestBody,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG + ":update", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // After a failed save the spinner still shows the new choice; this dialog
                        // is the only sign that it was not stored. The "ok" name keeps the
                        // activity open.
                        ShowDialog.showDialog("Alert setting could not be saved.", SettingsActivity.this, "ok");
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
                String parsed;
                try {
                    parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        MyVolley.getRequestQueue().add(updateUserSettingsRequest);
    }
}
