/*
 * Builds the portal's endpoint URLs and the Pusher connection options. Every fetch URL is the base
 * address from baseUrl plus a fixed path, and pusherOptions chooses between Pusher's own TLS host
 * and a configured host.
 */
package com.beltaria.guildlaunchmobile.core;

import com.pusher.client.PusherOptions;

/**
 * The portal's endpoints. The system properties guild.portal, pusher.host and pusher.port point
 * the app at another portal and Pusher server; without them the addresses named in the code stand.
 */
public class WebServiceAPI {

    private static final String PORTAL_URL = "https://www.portal.example/";

    /** The portal's address from the guild.portal setting, else the given default. */
    public static String baseUrl(String defaultUrl) {
        // Paths are appended directly, so a guild.portal value must end with "/"; fetchLoginUrl,
        // for example, adds api/mobile/login.php to it.
        return System.getProperty("guild.portal", defaultUrl);
    }

    /** Options for Pusher's own host over TLS, or for the host and port of the pusher.* settings. */
    public static PusherOptions pusherOptions() {
        String host = System.getProperty("pusher.host");
        if (host == null) {
            return new PusherOptions().setEncrypted(true);
        }
        // With pusher.host set, the connection uses plain ws on pusher.port, 80 when unset. A port
        // value that is not a number makes parseInt throw NumberFormatException.
        return new PusherOptions().setHost(host)
                .setWsPort(Integer.parseInt(System.getProperty("pusher.port", "80")))
                .setEncrypted(false);
    }

    public static String fetchLoginUrl() {
        return baseUrl(PORTAL_URL) + "api/mobile/login.php";
    }

    public static String fetchConferenceUrl() {
        return baseUrl(PORTAL_URL) + "api/mobile/conferences.php";
    }

    public static String fetchEventUrl() {
        return baseUrl(PORTAL_URL) + "api/mobile/events.php";
    }

    public static String fetchEventResponseUrl() {
        return baseUrl(PORTAL_URL) + "api/mobile/eventresponse.php";
    }
}
