/*
 * Application subclass that, once created, exposes itself through a static instance together with
 * an API object built by APIImpl from shared preferences. It also keeps a static list of visible
 * task ids. getCoreAppInstance returns null until onCreate has run, and _instance is assigned only
 * after api has been built.
 */
package com.velmetra.dataplicity.core.common;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.velmetra.dataplicity.core.network.ws.API;
import com.velmetra.dataplicity.core.network.ws.APIImpl;
import com.velmetra.dataplicity.core.storage.shared.SharedPrefsBase;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Core functionality implemented here includes:
 *  Retrieving application instance
 *  Retrieving API interface
 *  Adding to and removing tasks from active visible tasks list.
 */

public class CoreApplication extends MultiDexApplication {

    protected static CoreApplication _instance;

    protected API api;

    public static List<Integer> _visibleTasks = new ArrayList<>();

    public static CoreApplication getCoreAppInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        api = APIImpl.getInstance(this, SharedPrefsBase.getInstance(this));
        _instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex before any other startup code, so classes outside the primary dex can
        // load on platforms without built-in multidex support.
        MultiDex.install(base);
    }

    /**
     * Keeps each task id at most once; adding an id that is already present does nothing.
     */
    public static void registerSelfAsVisibleTask(boolean visible, int taskId) {
        if (visible) {
            if (!_visibleTasks.contains(taskId)) {
                _visibleTasks.add(taskId);
            }
        }
        else {
            // Boxing the id makes this call List.remove(Object), which removes the id value rather
            // than the element at index taskId.
            _visibleTasks.remove(new Integer(taskId));
        }

        Log.e("", "wakeful visible activities:" + _visibleTasks.size());
    }

    public static boolean isAnyTaskVisible()
    {
        Log.e("", "wakeful visible activities:" + _visibleTasks.size());
        return _visibleTasks.size() > 0;
    }

    public String getAppUseragent() {
        return "";
    }

    public API getApi() { return api; }


}
