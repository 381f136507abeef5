package com.velmetra.fuelfeed.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.services.WidgetService;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickPayWidgetTest {
    @Test
    public void widgetShowsTheSiteNearestTheServiceLocation() {
        Application app = RuntimeEnvironment.getApplication();
        List<FuelSite> sites = AbstractMessage.fromJsonString("["
                + "{\"name\":\"North\",\"latitude\":-33.70,\"longitude\":151.10,\"products\":[{\"product_name\":\"ULP\",\"price\":1899.0}]},"
                + "{\"name\":\"South\",\"latitude\":-34.00,\"longitude\":151.10,\"products\":[{\"product_name\":\"Diesel\",\"price\":1859.0}]}]",
                new TypeToken<List<FuelSite>>() {}.getType());
        SharedPrefsStorage.getInstance(app).setSites(sites);
        UserLocationProvider.serviceLocation = null;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(QPAppWidgetProvider.class, R.layout.widget_quick_pay);

        Location nearSouth = new Location("gps");
        nearSouth.setLatitude(-33.95);
        nearSouth.setLongitude(151.10);
        Robolectric.setupService(WidgetService.class).onLocationChanged(nearSouth);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("South", ((TextView) widgets.getViewFor(widget).findViewById(R.id.widgetSiteName)).getText().toString());
        assertEquals("Diesel  185.9 cpl", ((TextView) widgets.getViewFor(widget).findViewById(R.id.widgetPrices)).getText().toString());

        // Without a location a widget shows the site found last
        UserLocationProvider.serviceLocation = null;
        int another = widgets.createWidget(QPAppWidgetProvider.class, R.layout.widget_quick_pay);
        assertEquals("South", ((TextView) widgets.getViewFor(another).findViewById(R.id.widgetSiteName)).getText().toString());
    }
}
