/*
 * Fetches a URL with an HTTP GET off the main thread and hands the body text to a listener. The
 * constructor starts the AsyncTask right away, so creating the object is the request.
 * doInBackground reads the response, and onPostExecute passes it on the main thread to the
 * listener's single callback.
 */
package com.beltaria.guildlaunchmobile.webservice;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebServiceCallUsingGet {

    private String url;
    private WebServiceListenerGet webServiceListenerGet;

    public WebServiceCallUsingGet(String url, WebServiceListenerGet webServiceListenerGet, Context context) {
        this.url = url;
        this.webServiceListenerGet = webServiceListenerGet;
        new GetResponse().execute(url);
    }

    private class GetResponse extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            URL linkUrl;
            HttpURLConnection linkConnection = null;
            InputStream linkingStream;
            String jsonString = null;
            try {
                // The address comes from the url field set in the constructor, not from the
                // execute argument.
                linkUrl = new URL(url);
                linkConnection = (HttpURLConnection) linkUrl
                        .openConnection();
                // Only a 200 status reads the body; any other status or any exception leaves
                // jsonString null, so the listener receives null.
                if (linkConnection.getResponseCode() == 200) {
                    linkingStream = linkConnection.getInputStream();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    int b;
                    while ((b = linkingStream.read()) != -1) {
                        baos.write(b);
                    }

                    byte[] data = baos.toByteArray();
                    // The bytes are decoded with the platform default charset.
                    jsonString = new String(data);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (linkConnection != null) {
                    linkConnection.disconnect();
                }
            }
            return jsonString;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            webServiceListenerGet.getWebServiceListenerGet(result);
        }

    }

}
