/*
 * Background job that refreshes the site list shown by the home-screen widget. enqueueWork
 * schedules an intent under one fixed job id. onHandleWork runs it on JobIntentService's worker
 * thread, which is why blocking calls are fine there. For ACTION_UPDATE it waits 1.5 s, fetches
 * sites by region or by network id depending on the build flavour, and stores the list only if the
 * response is valid. It then always tells QPAppWidgetProvider to redraw.
 */
package com.velmetra.fuelfeed.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.fuelfeed.BuildConfig;
import com.velmetra.fuelfeed.common.FlavourResourceProvider;
import com.velmetra.fuelfeed.ui.widget.QPAppWidgetProvider;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import java.util.List;

public class UpdateIntentService extends JobIntentService implements LocationListener {

    public static String ACTION_UPDATE = "com.velmetra.fuelfeed.services.update";


    /**
     * JobIntentService requires every enqueue for a service class to use the same job id.
     */
    public static final int JOB_UPDATE_WIDGET = 1;


    public static void enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, UpdateIntentService.class, JOB_UPDATE_WIDGET, work);
            Log.e(UpdateIntentService.class.getSimpleName(), "widget job enqueueWork");
        } catch (SecurityException e) {
            Log.e(UpdateIntentService.class.getSimpleName(), "widget job enqueueWork", e);
        }
    }

    public UpdateIntentService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.e(this.getClass().getName(), "widget job onHandleWork");
        // Only ACTION_UPDATE does anything. A null intent or any other action finishes the job
        // with no effect.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_UPDATE)) {
                // The last known location is read only to be logged.
                Log.e(this.getClass().getName(), "widget job ACTION_UPDATE " +
                        UserLocationProvider.getInstance(this).getLastKnownLocation(this));


                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                try {
                    // Blocks this worker thread for 1.5 s before the request. If interrupted, it
                    // logs the trace and goes on to fetch anyway.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WsHTTPResponse response;
                // BuildConfig.FLAVOR is fixed at build time, so each build always uses the same
                // one of the two calls.
                if ("productFuelCharge".equals(BuildConfig.FLAVOR)) {
                    response = DataplicityServiceImpl.getInstance(this).getSitesForRegion(FlavourResourceProvider
                            .getInstance().getFCRegion(), null);
                } else {
                    response = DataplicityServiceImpl.getInstance(this).getSitesForNetwork(FlavourResourceProvider
                            .getInstance().getNetworkId(this), null);
                }
                // On an invalid response the stored sites stay as they were, and the redraw below
                // uses the older list.
                if (response.isValid()) {

                    Log.e(this.getClass().getName(), "widget job loaded : " + response.getExpectedResponse());
                    // Raw List cast, so element types are not checked here.
                    SharedPrefsStorage.getInstance(this).setSites((List) response.getExpectedResponse());
                }
                // Explicit intent, so only the widget provider receives the redraw request.
                Intent updateIntent = new Intent(this, QPAppWidgetProvider.class);
                updateIntent.setAction(QPAppWidgetProvider.ACTION_UPDATE_VIEWS);
                this.sendBroadcast(updateIntent);


            }
        }

    }

    @Override
    public void onLocationChanged(@NonNull Location location) {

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
}
