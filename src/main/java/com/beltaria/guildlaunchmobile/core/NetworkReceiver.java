/*
 * A BroadcastReceiver that re-checks connectivity on each broadcast it gets and keeps the answer
 * in the public refreshDisplay flag.
 */
package com.beltaria.guildlaunchmobile.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltaria.guildlaunchmobile.ConnectionDetector;

/**
 * Follows connectivity changes: refreshDisplay is true while the device is connected.
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Starts true, so it reads as connected until the first broadcast arrives.
     */
    public boolean refreshDisplay = true;

    public NetworkReceiver(Activity activity) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast is answered by asking ConnectionDetector again, regardless of what the
        // Intent carries.
        refreshDisplay = new ConnectionDetector(context).isConnectingToInternet();
    }
}
