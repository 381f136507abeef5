/*
 * Service that keeps the home-screen widget current while it runs. onCreate subscribes to location
 * updates if fine location is granted, and tries to go foreground with a low-importance
 * notification. It also registers UpdateReceiver for screen-on, user-present and connectivity
 * broadcasts, plus a network callback, and both enqueue UpdateIntentService refreshes. Each
 * location fix is stored in UserLocationProvider.serviceLocation before the widget is asked to
 * redraw. Same-process clients can bind to reach the instance through LocalBinder. onDestroy
 * removes the receiver, the location listener and the network callback registered in onCreate.
 */
package com.velmetra.fuelfeed.services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.fuelfeed.common.FlavourResourceProvider;
import com.velmetra.fuelfeed.ui.widget.QPAppWidgetProvider;

import java.util.Timer;
import java.util.TimerTask;

public class WidgetService extends Service implements LocationListener {

    /**
     * Used both for the builder and for the channel created in onCreate; the two must match for
     * the notification to be accepted on API 26+.
     */
    final String channelId = "qp_channel";


    /**
     * Returns this same object, so only clients in the same process can use the binder.
     */
    public class LocalBinder extends Binder {
        public WidgetService getServiceInstance() {
            return WidgetService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    class UpdateTask extends TimerTask {
        @Override
        public void run() {
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // The fix is stored in a static field first, so it is in place when the widget redraws in
        // response to the broadcast below.
        UserLocationProvider.serviceLocation = location;

        Intent updateIntent = new Intent(WidgetService.this, QPAppWidgetProvider.class);
        updateIntent.setAction(QPAppWidgetProvider.ACTION_UPDATE_VIEWS);
        WidgetService.this.sendBroadcast(updateIntent);
        Log.e(this.getClass().getName(), "widget SERVICE onLocationChanged : " + location.getLatitude() + " " + location.getLongitude());

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {

    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {

    }


    public WidgetService() {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Log.e(this.getClass().getName(), "widget service onStart");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(this.getClass().getName(), "widget service onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without fine location permission no listener is added, and the widget only gets
        // network-triggered refreshes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            UserLocationProvider.getInstance(this).addLocationListener(this);
            new Timer().scheduleAtFixedRate(new UpdateTask(), 0, 3000);
        }

        NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);

        // Setting the channel id on the builder is what ties the notification to the channel
        // created below. Below API 26 it is ignored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
                .setChannelId(channelId);
        builder.setSmallIcon(FlavourResourceProvider.getInstance().getLogoResource());
        // The channel must exist before startForeground on API 26+, or the system rejects the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel widgetChannel = new NotificationChannel(channelId,
                    "QuickPay", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(widgetChannel);
        }
        // startForeground can throw, for example when a foreground start is not allowed from the
        // background. The error is logged, and the service carries on as a plain background
        // service.
        try {
            startForeground(1, builder.build());
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "NOT ALLOWED widget to start service foreground service");
        }

        Log.e(this.getClass().getName(), "widget service onCreate");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new UpdateReceiver();
        // The registerReceiver overload that takes flags exists only from API 26, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The callback is kept in a field so onDestroy can unregister this exact instance.
        // onAvailable also fires for a network that already matches at registration, which gives
        // an initial refresh.
        connectivityManager.registerNetworkCallback(requestBuilder.build(), networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Here this is the anonymous callback, so the logged class name is the callback's,
                // not the service's.
                Log.e(this.getClass().getName(), "widget service on network available");
                Intent updateIntent = new Intent(WidgetService.this, UpdateIntentService.class);
                updateIntent.setAction(UpdateIntentService.ACTION_UPDATE);
                UpdateIntentService.enqueueWork(WidgetService.this, updateIntent);
            }

            @Override
            public void onLost(Network network) {
                Log.e(this.getClass().getName(), "widget service on network lost");
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(this.getClass().getName(), "widget service onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e(this.getClass().getName(), "widget service onTaskRemoved");

    }

    /**
     * Set in onCreate and null-checked in onDestroy before unregistering.
     */
    private UpdateReceiver receiver;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onDestroy() {

        Log.e(this.getClass().getName(), "widget service onDestroy");
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Removing the listener here lets location updates stop once the service is gone.
        UserLocationProvider.getInstance(this).removeLocationListener(this);
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);

        super.onDestroy();
    }
}
