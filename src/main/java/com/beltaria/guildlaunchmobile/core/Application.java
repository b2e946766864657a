/*
 * Sets up process-wide state before any activity runs. onCreate builds MyVolley's queue and loads
 * or creates the device UUID, which LoginActivity sends with every sign-in. The static user and
 * isGuest fields are written by MainActivity and read across the app. The static helpers reformat
 * date text and open the dialer or a browser.
 */
package com.beltaria.guildlaunchmobile.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.beltaria.guildlaunchmobile.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holds the signed-in user, the guest flag and this device's UUID, made once and kept.
 */
public class Application extends android.app.Application {

    public static User user;
    public static boolean isGuest = true;
    public static String UUID;

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run first, because every request in the app goes through MyVolley's queue,
        // which is null until init.
        MyVolley.init(this);

        SharedPreferences device = getSharedPreferences("device", MODE_PRIVATE);
        UUID = device.getString("UUID", null);
        // The first launch creates a random UUID and commits it; later launches read the same
        // value back, so it stays fixed until the app's data is cleared.
        if (UUID == null) {
            UUID = java.util.UUID.randomUUID().toString();
            device.edit().putString("UUID", UUID).commit();
        }
    }

    /**
     * Reads text in inputFormat and writes it in outputFormat; text it cannot parse gives "".
     */
    public static String formatDateFromString(String inputFormat, String outputFormat, String text) {
        try {
            // Locale.ENGLISH fixes the month and day names both ways, so the result does not
            // change with the device language.
            SimpleDateFormat in = new SimpleDateFormat(inputFormat, Locale.ENGLISH);
            SimpleDateFormat out = new SimpleDateFormat(outputFormat, Locale.ENGLISH);
            return out.format(in.parse(text));
        } catch (ParseException | NullPointerException e) {
            return "";
        }
    }

    public static void callNumber(Activity activity, String number) {
        // Uri.encode escapes characters such as spaces or # so the number survives inside the tel:
        // URI; ACTION_DIAL opens the dialer without placing the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
    }

    public static void browserToURL(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
