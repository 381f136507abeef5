package com.velmetra.dataplicity.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The in-app event bus: each broadcast on ACTION_ACTIVITY reaches the listener as its "eventType"
 * extra, with the intent's extras Bundle as the first param.
 */
public class ActivityReceiver extends BroadcastReceiver {
    public static final String ACTION_ACTIVITY = "com.velmetra.dataplicity.core.ACTION_ACTIVITY";

    public interface ActivityReceiverListener {
        void onEvent(int eventType, Object... params);
    }

    private final ActivityReceiverListener listener;

    public ActivityReceiver(ActivityReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing eventType arrives as 0. The first param is the extras Bundle, which may be
        // null when the intent has no extras.
        listener.onEvent(intent.getIntExtra("eventType", 0), intent.getExtras());
    }
}
