package com.velmetra;

import com.velmetra.backend.Backend;
import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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
        server = Backend.start();
        for (Class<?> c : new Class<?>[]{SharedPrefsStorage.class, DataplicityServiceImpl.class, UserLocationProvider.class}) {
            Field instance = c.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        prefs.setDevMode(true);
        prefs.setDevDomain(server.domain());
        AppHost.startProviders();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
