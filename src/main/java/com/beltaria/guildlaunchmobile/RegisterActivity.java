/*
 * Tracks chat activities in a static list shared across the app: register appends in start order,
 * and getLastActivity answers the newest one.
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the open chat activities in the order they were started.
 */
public class RegisterActivity {

    public static ArrayList<Activity> registerArayList = new ArrayList<Activity>();

    public static void register(Activity activity) {
        registerArayList.add(activity);
    }

    public static Activity getLastActivity() {
        // An empty list answers null rather than throwing.
        return registerArayList.isEmpty() ? null : registerArayList.get(registerArayList.size() - 1);
    }
}
