/*
 * Wraps API 26 calls behind @RequiresApi so callers can guard them with a version check: building
 * a NotificationChannel and registering a receiver with flags. The three registerReceiver
 * overloads differ only in the context type they accept, and each forwards to that context's
 * registerReceiver(receiver, filter, flags).
 */
package com.velmetra.fuelfeed;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.velmetra.fuelfeed.services.WidgetService;
import com.velmetra.fuelfeed.ui.SignupPhoneConfirmActivity;

public final class ApiCompat {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Intent registerReceiver(AbstractActivity context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Flags such as Context.RECEIVER_NOT_EXPORTED decide whether other apps' broadcasts can
        // reach the receiver.
        return context.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Intent registerReceiver(WidgetService context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Intent registerReceiver(SignupPhoneConfirmActivity context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}
