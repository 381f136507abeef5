/*
 * Robolectric tests drive the launch screen through AppHost against the test server held by the
 * AppBackend rule. The first test walks the first-run path twice, once granting and once denying
 * location, and expects ActivitySignupStart both times. The second stores a token and clears the
 * first-launch flag, then expects the splash to go straight to SiteSearchActivity with that
 * driver's profile loaded. Both tests depend on the SharedPrefsStorage singleton, so each one sets
 * the flags it relies on.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import com.velmetra.AppBackend;
import com.velmetra.AppHost;
import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: splash, intro and the location permission, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own AppBackend
     * and server store.
     */
    @Rule public final AppBackend backend = new AppBackend();

    @Test
    public void startThenAllowAsksForLocationAndGoesToSignUpGrantedOrNot() throws Exception {
        // The same flow runs once for each permission result, because sign-up must follow whether
        // location was granted or not.
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            Activity splash = AppHost.launch().get();
            View start = splash.findViewById(R.id.startButton);
            // AppHost.await polls the condition, so the click happens only once the splash has
            // made the button visible.
            AppHost.await(() -> start.getVisibility() == View.VISIBLE);
            start.performClick();
            View allow = splash.findViewById(R.id.allowButton);
            AppHost.await(() -> allow.getVisibility() == View.VISIBLE);
            allow.performClick();

            // Robolectric records the permission request but never answers it, so the test checks
            // the request code here and then hands back the result itself.
            assertEquals(UserLocationProvider.TAG_CODE_PERMISSION_LOCATION, shadowOf(splash).getLastRequestedPermission().requestCode);
            splash.onRequestPermissionsResult(UserLocationProvider.TAG_CODE_PERMISSION_LOCATION,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{result});
            assertEquals(ActivitySignupStart.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            // Putting the first-launch flag back to true makes the second pass of the loop see the
            // first-run flow again.
            SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication()).setFirstLaunch(true);
        }
    }

    @Test
    public void laterLaunchWithAStoredTokenOpensHome() throws Exception {
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        // The token belongs to a driver created in the store with this phone number, so a profile
        // fetched with it must carry that number.
        prefs.setAuthToken(backend.server.store.newToken(backend.server.store.driver("+61400000020")));
        prefs.setFirstLaunch(false);
        Activity splash = AppHost.launch().get();
        // The splash finishes itself once it has routed elsewhere, and only then is its started
        // activity read.
        AppHost.await(splash::isFinishing);
        assertEquals(SiteSearchActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("+61400000020", prefs.getDriverProfile().getPhoneNumber());
    }
}
