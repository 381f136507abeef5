/*
 * Exercises the quick pay home-screen widget under Robolectric. The widget is created through the
 * shadow AppWidgetManager, configured through WidgetConfigActivity, given a GPS fix through
 * WidgetService, and redrawn when UpdateIntentService's work runs.
 * UserLocationProvider.serviceLocation is static state read and written across the service, the
 * update and the widget, so each test clears it before relying on it. The second test checks that
 * destroying the service leaves no location updates or network callbacks behind.
 */
package com.velmetra.fuelfeed.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.velmetra.AppBackend;
import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.services.UpdateIntentService;
import com.velmetra.fuelfeed.services.WidgetService;
import com.velmetra.fuelfeed.ui.WidgetConfigActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Method;

/** J15: the widget placed, configured, following the location and redrawn after the sites update. */
@RunWith(RobolectricTestRunner.class)
public class QuickPayWidgetTest {
    /**
     * Backend rule that serves the sites and prices the update job fetches.
     */
    @Rule public final AppBackend backend = new AppBackend();

    @Test
    public void configuredWidgetShowsTheSiteNearestTheServiceLocationAfterTheUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears any static location left by an earlier test, so the new widget starts with none.
        UserLocationProvider.serviceLocation = null;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The shadow inflates the layout for a new widget id; with no location yet it shows the
        // searching text.
        int widget = widgets.createWidget(QPAppWidgetProvider.class, R.layout.widget_quick_pay);
        assertEquals("Looking for the nearest site", text(widgets, widget, R.id.widgetSiteName));

        // the host opens the configuration for the new widget
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // Opened with the configure action and the widget id, as a launcher host would open it.
        Activity config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        config.findViewById(R.id.serviceSwitchButton).performClick();
        config.findViewById(R.id.saveButton).performClick();
        // A host keeps a configured widget only when the result is OK and carries the same widget
        // id.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(widget, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // the system starts the service, the GPS gives a fix, then the queued update job runs
        Robolectric.buildService(WidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Location harbour = new Location(LocationManager.GPS_PROVIDER);
        harbour.setLatitude(-33.8610);
        harbour.setLongitude(151.2010);
        // The simulated fix reaches the running service's location listener.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(harbour);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The location change has queued the widget update job.
        assertNotNull(jobs.getPendingJob(UpdateIntentService.JOB_UPDATE_WIDGET));
        // onHandleWork is protected in JobIntentService, so reflection calls it directly with the
        // update action instead of waiting for the scheduler.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(UpdateIntentService.class), new Intent(UpdateIntentService.ACTION_UPDATE));
        // Drains the main looper so the widget redraw posted by the work is applied.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Harbour St Fuel", text(widgets, widget, R.id.widgetSiteName));
        // Prices come as one text, with each product followed by two spaces and its price, and a
        // newline between products.
        assertEquals("ULP  189.9 cpl\nDiesel  195.9 cpl", text(widgets, widget, R.id.widgetPrices));

        // without a location a widget shows the site found last
        UserLocationProvider.serviceLocation = null;
        // A widget created after the location is cleared still shows the last site found.
        assertEquals("Harbour St Fuel", text(widgets, widgets.createWidget(QPAppWidgetProvider.class, R.layout.widget_quick_pay), R.id.widgetSiteName));

        // screen on queues the next update
        jobs.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(jobs.getPendingJob(UpdateIntentService.JOB_UPDATE_WIDGET));
    }

    @Test
    public void aDestroyedServiceNoLongerFollowsTheLocationNorTheNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The service is created, started and destroyed in one chain, before any location arrives.
        Robolectric.buildService(WidgetService.class).create().startCommand(0, 1).destroy();
        UserLocationProvider.serviceLocation = null;
        // A fix sent after destroy must leave the static location null, so no listener remains.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UserLocationProvider.serviceLocation);
        // No network callback remains registered with the connectivity shadow.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    /**
     * Reads the text of one view in the widget's inflated layout; it throws if the id is missing
     * from that layout.
     */
    private static String text(ShadowAppWidgetManager widgets, int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }
}
