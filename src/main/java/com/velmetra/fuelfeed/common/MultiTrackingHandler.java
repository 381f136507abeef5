package com.velmetra.fuelfeed.common;

import com.facebook.appevents.AppEventsLogger;
import com.singular.sdk.Singular;
import com.velmetra.dataplicity.core.common.CoreApplication;

/**
 * Sends one analytics event to each tracker the app uses (Singular and Facebook, both set up by
 * the splash screen). Both SDKs queue events, so any thread may call it.
 */
public class MultiTrackingHandler {

    public static void sendEvent(String eventName) {
        Singular.event(eventName);
        // A logger is made per event on the application context, so no screen is held by it.
        AppEventsLogger.newLogger(CoreApplication.getCoreAppInstance()).logEvent(eventName);
    }
}
