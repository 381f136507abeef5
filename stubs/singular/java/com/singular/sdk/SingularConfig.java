// Stand-in for the Singular SDK (attribution; not served): the app's key and secret, and the
// launching intent whose link Singular.init reads, and whether the SDK writes to the log (from
// which android.util.Log priority up).
package com.singular.sdk;

import android.content.Intent;
import android.util.Log;

public class SingularConfig {
    final String apiKey;
    final String secret;
    Intent linkIntent;
    SingularLinkHandler linkHandler;
    boolean loggingEnabled;
    int logLevel = Log.INFO;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
        this.linkIntent = intent;
        this.linkHandler = handler;
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        loggingEnabled = true;
        return this;
    }

    public SingularConfig withLogLevel(int level) {
        logLevel = level;
        return this;
    }
}
