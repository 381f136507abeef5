/*
 * Builds the home-screen widget from stored data. On each update it finds the stored site nearest
 * to the location UserLocationProvider last recorded for the service and saves it as the widget's
 * site. When no site can be chosen, it falls back to the site saved before. The same RemoteViews,
 * holding the site name, a price list and a tap intent that opens SplashActivity, is pushed to
 * every widget id. onReceive turns the custom ACTION_UPDATE_VIEWS broadcast into a full onUpdate
 * over all placed widgets.
 */
package com.velmetra.fuelfeed.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.RemoteViews;

import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.ui.SplashActivity;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.SiteProduct;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import java.util.List;

/**
 * The QuickPay home-screen widget: the stored site nearest to the widget service's last location,
 * with its prices. Without a location it keeps showing the site it found last. WidgetService and
 * UpdateIntentService ask for a redraw with ACTION_UPDATE_VIEWS; a tap opens the app.
 */
public class QPAppWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_UPDATE_VIEWS = "com.velmetra.fuelfeed.widget.UPDATE_VIEWS";
    public static final String ACTION_SERVICE_RELOAD = "com.velmetra.fuelfeed.widget.SERVICE_RELOAD";

    @Override
    public void onReceive(Context context, Intent intent) {
        // super handles the standard widget broadcasts, including APPWIDGET_UPDATE, before the
        // custom action is checked.
        super.onReceive(context, intent);
        if (ACTION_UPDATE_VIEWS.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // The ids of every placed instance of this provider are looked up here rather than
            // read from the intent.
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, QPAppWidgetProvider.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(context);
        FuelSite site = nearestSite(prefs.getSites(), UserLocationProvider.serviceLocation);
        if (site != null) {
            // Saving the site lets a later update without a location still show it.
            prefs.setWidgetSite(site);
        } else {
            site = prefs.getWidgetSite();
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_pay);
        if (site == null) {
            views.setTextViewText(R.id.widgetSiteName, "Looking for the nearest site");
            views.setTextViewText(R.id.widgetPrices, "");
        } else {
            views.setTextViewText(R.id.widgetSiteName, site.getName());
            StringBuilder prices = new StringBuilder();
            if (site.getProducts() != null) {
                for (SiteProduct product : site.getProducts()) {
                    if (prices.length() > 0) {
                        // The newline goes only between entries, so two products give "ULP  1.89
                        // cpl\nDiesel  1.95 cpl" with no trailing break.
                        prices.append("\n");
                    }
                    prices.append(product.getProductName()).append("  ").append(product.getPriceDisplay()).append(" cpl");
                }
            }
            views.setTextViewText(R.id.widgetPrices, prices);
        }
        Intent open = new Intent(context, SplashActivity.class);
        // Request code 0 with an unchanged intent yields the same PendingIntent on every update.
        // FLAG_IMMUTABLE stops the receiver of the PendingIntent from altering the intent.
        views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * The site with coordinates closest to the location, or null without a location.
     */
    static FuelSite nearestSite(List<FuelSite> sites, Location location) {
        if (location == null) {
            return null;
        }
        FuelSite nearest = null;
        // Starting at Float.MAX_VALUE lets the first site with coordinates win, and the strict <
        // keeps the earlier site on a tie. The list must be non-null; an empty list, or one with
        // no coordinates, gives null.
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (FuelSite site : sites) {
            if (!site.hasCoords()) {
                continue;
            }
            // Writes the distance in metres into distance[0], and the one array is reused for
            // every site.
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), site.getLatitude(), site.getLongitude(), distance);
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = site;
            }
        }
        return nearest;
    }
}
