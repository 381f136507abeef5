package com.velmetra;

import com.velmetra.backend.Backend;
import com.velmetra.backend.PurchaseApi;
import com.velmetra.backend.Store;
import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import android.graphics.Bitmap;

import androidx.core.app.JobIntentService;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Starts the backend stand-in for one test and points the app at it the way a developer would:
 * dev mode on, dev domain = the backend's host:port. The app's store and service singletons are
 * dropped first (and the location source's), so they bind to this test's application.
 * Use: {@code @Rule public final AppBackend backend = new AppBackend();} then backend.server.
 */
public class AppBackend extends ExternalResource {
    public Backend server;

    @Override
    protected void before() throws Exception {
        // Started first, because the dev domain written below needs its host and port.
        server = Backend.start();
        for (Class<?> c : new Class<?>[]{SharedPrefsStorage.class, DataplicityServiceImpl.class, UserLocationProvider.class}) {
            // Each class must keep a static field named "_instance"; renaming one breaks every
            // test at setup.
            Field instance = c.getDeclaredField("_instance");
            instance.setAccessible(true);
            // null as target because the field is static.
            instance.set(null, null);
        }
        // JobIntentService keeps each service's job queue with the first test's JobScheduler
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // Built fresh after the reset, so the storage binds to this test's application.
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        prefs.setDevMode(true);
        prefs.setDevDomain(server.domain());
        // Providers start last, once the prefs point at the backend, as on a process start.
        AppHost.startProviders();
    }

    /** A driver of the backend whose session the app holds, as after sign-up (the intro already seen). */
    public Store.Driver signIn(String phone) {
        Store.Driver driver = server.store.driver(phone);
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        // The token comes from the store, so the backend accepts it on the first request.
        prefs.setAuthToken(server.store.newToken(driver));
        prefs.setFirstLaunch(false);
        return driver;
    }

    /** Gives the site a network logo that the app's image cache already holds, as after an earlier download. */
    public void siteLogo(String uid) throws Exception {
        String url = "https://logos.test/" + uid + ".png";
        // The backend's threads read the same list, so it is changed under its lock.
        synchronized (server.store.sites) {
            PurchaseApi.find(server.store.sites, "uid", uid).addProperty("network_logo", url);
        }
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images/" + url.replace("/", ""));
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // A 4×4 blank PNG: only the file's presence and that it decodes matter.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Override
    protected void after() {
        // One backend per test, stopped whether the test passed or failed.
        server.stop();
    }
}
