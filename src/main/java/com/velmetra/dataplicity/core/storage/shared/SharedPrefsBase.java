package com.velmetra.dataplicity.core.storage.shared;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base preference store: the session token and the dev-mode flag, plus a full wipe. Every
 * instance, and the app's own store built on this class, uses the same preferences file.
 */
public class SharedPrefsBase {
    static final String PREFS_NAME = "app_settings";
    static final String CONFIG_AUTH_TOKEN = "auth_token";
    static final String CONFIG_DEV_MODE = "dev_mode";

    private static SharedPrefsBase _instance;

    protected SharedPreferences prefs;

    public static SharedPrefsBase getInstance(Context context) {
        if (_instance == null) {
            _instance = new SharedPrefsBase(context);
        }
        return _instance;
    }

    public SharedPrefsBase(Context context) {
        // Android returns one SharedPreferences object per file name, so every instance sees the
        // others' writes.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when signed out.
     */
    public String getAuthToken() {
        return prefs.getString(CONFIG_AUTH_TOKEN, null);
    }

    public void setAuthToken(String token) {
        // Passing null removes the key, which signs out. apply() updates memory at once and disk
        // later, so a read right after sees the new value.
        prefs.edit().putString(CONFIG_AUTH_TOKEN, token).apply();
    }

    public boolean getDevMode() {
        return prefs.getBoolean(CONFIG_DEV_MODE, false);
    }

    public void setDevMode(boolean state) {
        prefs.edit().putBoolean(CONFIG_DEV_MODE, state).apply();
    }

    /**
     * Removes every key, the token and the mode flags included.
     */
    public void clearUserData() {
        // Also drops every key the app's own store keeps in this file.
        prefs.edit().clear().apply();
    }
}
