/*
 * Starts Main in a new task whenever a broadcast reaches this receiver and the "autostart"
 * preference that Main.setAutostart writes is true.
 */
package com.brivetor.vsaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

// starts Main at boot when the page has turned autostart on
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autostart", false)) {
            Intent start = new Intent(context, Main.class);
            // Required because a receiver's context is not an activity.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start);
        }
    }
}
