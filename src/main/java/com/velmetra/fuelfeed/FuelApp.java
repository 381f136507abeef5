/*
 * On process start, the application syncs the widget service with its saved on/off setting and
 * prepares formats, the flavour receiver, Firebase messaging, Google Pay and the Maps renderer. It
 * then counts one more app open. It also logs the Maps renderer actually chosen through
 * onMapsSdkInitialized and builds the user-agent string from the installed version.
 */
package com.velmetra.fuelfeed;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.velmetra.dataplicity.core.common.CoreApplication;
import com.velmetra.dataplicity.core.network.ws.messages.AndroidVersionData;
import com.velmetra.fuelfeed.common.FlavourResourceProvider;
import com.velmetra.fuelfeed.common.GooglePayHandler;
import com.velmetra.fuelfeed.services.FCFirebaseMessagingService;
import com.velmetra.fuelfeed.services.WidgetService;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

public class FuelApp extends CoreApplication implements OnMapsSdkInitializedCallback {
    public static boolean instantiated = false;

    @Override
    public void onCreate() {
        // Set before super.onCreate, so code run during CoreApplication's setup already sees true.
        instantiated = true;

        super.onCreate();

        // Widget failures are logged and swallowed, so the rest of startup still runs.
        try {
            Intent intent = new Intent(this, WidgetService.class);
            boolean serviceOn = SharedPrefsStorage.getInstance(this).getWidgetServiceOn();
            if (serviceOn) {
                startService(intent);
            } else {
                stopService(intent);
            }
        }
        catch (Exception e) {
            Log.e(getClass().getName(), "Widget error", e);
        }

        Formats.updateFormat();

        FlavourResourceProvider.getInstance().initializeReceiver();

        FCFirebaseMessagingService.setupFirebaseMessaging(this);

        GooglePayHandler.getInstance().init(this);
        // Readiness is only logged: the first Runnable runs when pay is ready, the second when it
        // is not.
        GooglePayHandler.getInstance().isReadyToPayAsync(new Runnable() {
            @Override
            public void run() {
                Log.i(getClass().getName(), "can pay");
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.i(getClass().getName(), "cannot pay");
            }
        });

        // Requests the LATEST renderer; the SDK reports the renderer it actually used through
        // onMapsSdkInitialized on this object.
        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, this);

        // Read, increment, write: a stored 4 becomes 5.
        long counter = SharedPrefsStorage.getInstance(this).getOpenCounter();
        counter++;
        SharedPrefsStorage.getInstance(this).setOpenCounter(counter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("Maps SDK", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("Maps SDK", "The legacy version of the renderer is used.");
                break;
        }
    }

    @Override
    public String getAppUseragent() {
        AndroidVersionData versionData = AndroidVersionData.getCurrentVersion(this);
        // For example, version code 12 and name 1.2 give "FuelCharge 12 (1.2)".
        return "FuelCharge " + versionData.getVersionCode() + " (" + versionData.getVersionName() + ")";
    }
}
