/*
 * Callback for WebServiceCallUsingGet; receives the response body, or null on failure.
 */
package com.beltaria.guildlaunchmobile.webservice;

public interface WebServiceListenerGet {
    void getWebServiceListenerGet(String response);
}
