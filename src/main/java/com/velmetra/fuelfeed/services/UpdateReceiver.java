/*
 * Starts a widget data refresh on screen-on, user-present and connectivity-change broadcasts, but
 * only when an active network is connected. It enqueues UpdateIntentService with ACTION_UPDATE.
 */
package com.velmetra.fuelfeed.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.velmetra.fuelfeed.ui.widget.QPAppWidgetProvider;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(this.getClass().getName(), "widget receiver onReceive : " + intent);
        if (intent != null && intent.getAction() != null) {
            // Screen-on, user-present and connectivity changes all lead to the same refresh,
            // subject to the network check below.
            if (intent.getAction() == Intent.ACTION_SCREEN_ON || intent.getAction() == ConnectivityManager.CONNECTIVITY_ACTION ||
                    intent.getAction() == Intent.ACTION_USER_PRESENT) {
                Log.e(this.getClass().getName(), "widget receiver broadcast: " + intent.getAction());
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A device with no connected network gets no job, since the fetch would have
                // nothing to reach.
                if (activeNetwork != null && activeNetwork.isConnected()) {

                    Intent updateIntent = new Intent(context, UpdateIntentService.class);
                    updateIntent.setAction(UpdateIntentService.ACTION_UPDATE);
                    UpdateIntentService.enqueueWork(context, updateIntent);
                }
            }


            // Checked separately from the actions above. ACTION_SERVICE_RELOAD is only logged.
            if (intent.getAction().equals(QPAppWidgetProvider.ACTION_SERVICE_RELOAD)) {
                Log.e(this.getClass().getName(), "widget receiver ACTION_SERVICE_RELOAD");
            }
        }
    }
}
