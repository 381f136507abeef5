package com.velmetra.dataplicity.core.network.ws;

import android.content.Context;

import com.velmetra.dataplicity.core.storage.shared.SharedPrefsBase;

/**
 * Process-wide holder of the API state, created by CoreApplication with the base preference store.
 */
public class APIImpl implements API {

    /**
     * Told when the device goes offline or comes back online.
     */
    public interface ConnectionChangeListener {
        void changed(boolean online);
    }

    private static APIImpl _instance;

    protected final Context context;
    protected final SharedPrefsBase prefs;

    /**
     * The first call fixes the instance; later calls return it.
     */
    public static APIImpl getInstance(Context context, SharedPrefsBase prefs) {
        // Later calls ignore both arguments, so a different prefs store passed later has no
        // effect.
        if (_instance == null) {
            // The application context, so the process-wide instance keeps no activity alive.
            _instance = new APIImpl(context.getApplicationContext(), prefs);
        }
        return _instance;
    }

    private APIImpl(Context context, SharedPrefsBase prefs) {
        this.context = context;
        this.prefs = prefs;
    }
}
