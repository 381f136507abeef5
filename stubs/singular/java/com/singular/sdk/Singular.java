// Stand-in for the Singular SDK (attribution; its servers can't be had): init reads the link that
// opened the app and hands its parameters to the link handler on the main thread, the deep link
// from the "_dl" query parameter (else the link itself) and the passthrough from "_p"; events are
// written to the log when the config enables logging. Deferred links come from the attribution
// server, so every link here is direct.
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Singular {
    private static final String TAG = "Singular";
    private static SingularConfig config;

    private Singular() {
    }

    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        log("init, key " + singularConfig.apiKey);
        Uri link = singularConfig.linkIntent != null ? singularConfig.linkIntent.getData() : null;
        SingularLinkHandler handler = singularConfig.linkHandler;
        if (link != null && handler != null) {
            String deeplink = link.isHierarchical() && link.getQueryParameter("_dl") != null
                    ? link.getQueryParameter("_dl") : link.toString();
            String passthrough = link.isHierarchical() ? link.getQueryParameter("_p") : null;
            SingularLinkParams params = new SingularLinkParams(deeplink, passthrough, false);
            new Handler(Looper.getMainLooper()).post(() -> handler.onResolved(params));
        }
        return true;
    }

    /** Logs the event (the attribution server can't be had); false before init. */
    public static boolean event(String name) {
        if (config == null) {
            return false;
        }
        log("event " + name);
        return true;
    }

    private static void log(String message) {
        if (config.loggingEnabled && config.logLevel <= Log.INFO) {
            Log.i(TAG, message);
        }
    }
}
