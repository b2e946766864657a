/*
 * Signs the user in against the portal and hands the result to MainActivity. onCreate wires the
 * form and, when the "login" preferences hold a username, calls signIn with the saved pair
 * straight away. The Sign in button checks the fields and calls the same signIn. signIn posts a
 * JSON body through the shared Volley queue. A SUCCESSFUL_LOGIN answer saves the pair, passes the
 * parsed User to MainActivity under action LOG_IN and closes this screen; any other answer or a
 * network error only shows a dialog and leaves the form up.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltaria.guildlaunchmobile.core.Application;
import com.beltaria.guildlaunchmobile.core.MyVolley;
import com.beltaria.guildlaunchmobile.core.WebServiceAPI;
import com.beltaria.guildlaunchmobile.models.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Sign-in form, and the launcher. A sign-in saved earlier is used at once unless the extra
 * AUTO_GO is false; Guest goes on without one.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText etUsername;
    private EditText etPassword;
    private SharedPreferences login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = (EditText) findViewById(R.id.etUsername);
        etPassword = (EditText) findViewById(R.id.etPassword);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.btnGuest).setOnClickListener(this);

        // The "login" preferences hold username and password. signIn writes both together, only
        // after the portal accepts them, and MainActivity.logOut clears them.
        login = getSharedPreferences("login", MODE_PRIVATE);
        String username = login.getString("username", null);
        // AUTO_GO defaults to true, so a plain launch with a saved username signs in again at
        // once; logOut passes false so the form stays. The form remains on screen while that
        // request runs.
        if (getIntent().getBooleanExtra("AUTO_GO", true) && username != null) {
            signIn(username, login.getString("password", ""));
        }
    }

    @Override
    public void onClick(View v) {
        // Without the LOG_IN action MainActivity treats the session as a guest; finish keeps Back
        // from returning to this form.
        if (v.getId() == R.id.btnGuest) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // Only the username is trimmed: a name of spaces counts as empty and is refused, while
        // spaces in the password are sent as typed.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (username.equals("") || password.equals("")) {
            ShowDialog.showDialog("User name and password are required.", this, "ok");
        } else {
            signIn(username, password);
        }
    }

    /**
     * Posts {"username","password","UUID","function":"login"}; the portal answers SUCCESSFUL_LOGIN
     * with response.user, or refuses.
     */
    private void signIn(final String username, final String password) {
        final JsonObject jsonLogin = new JsonObject();
        jsonLogin.addProperty("username", username);
        jsonLogin.addProperty("password", password);
        // Application.onCreate sets UUID before any activity starts, so it is filled by the time a
        // sign-in is built.
        jsonLogin.addProperty("UUID", Application.UUID);
        jsonLogin.addProperty("function", "login");

        StringRequest loginRequest = new StringRequest(Request.Method.POST, WebServiceAPI.fetchLoginUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonObject jsonResult = new JsonParser().parse(response).getAsJsonObject();
                        // Any result other than SUCCESSFUL_LOGIN counts as a refusal: nothing is
                        // saved, and the user stays on the form.
                        if (!jsonResult.get("result").getAsString().contentEquals("SUCCESSFUL_LOGIN")) {
                            ShowDialog.showDialog("Login failed. Check your user name and password.", LoginActivity.this, "ok");
                            return;
                        }
                        User user = new Gson().fromJson(jsonResult.get("response").getAsJsonObject().get("user"), User.class);
                        // Saving only after success means a refused pair is never retried
                        // automatically on the next launch; commit writes it before this screen
                        // goes away.
                        login.edit().putString("username", username).putString("password", password).commit();

                        Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                        // MainActivity needs both this action and the USER extra to treat the
                        // session as signed in; User is Parcelable so it can travel in the Intent.
                        mainActivityIntent.setAction("LOG_IN");
                        mainActivityIntent.putExtra("USER", user);
                        startActivity(mainActivityIntent);
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Covers both HTTP errors and no network; the saved pair, if any, is left
                        // as it was.
                        ShowDialog.showDialog("There was an error connecting to the network.", LoginActivity.this, "ok");
                    }
                }) {
            // A POST StringRequest would otherwise send form-encoded parameters. Overriding both
            // the content type and getBody sends the JSON text itself as the request body.
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                return jsonLogin.toString().getBytes();
            }
        };
        // The queue comes from MyVolley, which Application.onCreate builds. Volley delivers the
        // listeners above on the main thread, so they can show dialogs and start activities
        // directly.
        MyVolley.getRequestQueue().add(loginRequest);
    }
}
