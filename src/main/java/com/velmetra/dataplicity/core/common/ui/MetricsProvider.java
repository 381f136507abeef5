/*
 * Reads the display size once at construction and answers size, orientation and tablet questions
 * from it and from the current resources. Width and height are stored in portrait terms. The
 * getters can map them back to the current orientation by reading the configuration at call time.
 * Tablet flags come from integer resources. The popup horizontal padding is worked out once from
 * the window width and cached in a static field that all instances share.
 */
package com.velmetra.dataplicity.core.common.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velmetra.dataplicity.core.R;

public class MetricsProvider {
    Resources resources;
    private int windowHeight;
    private int windowWidth;
    /**
     * Computed on first use by getPopupHorizontalPaddings and shared across instances. Once set,
     * it keeps its value.
     */
    private static Integer POPUP_HORIZONTAL_PADDINGS;

    public static Integer POPUP_VERTICAL_PADDINGS = 100;

    public MetricsProvider(Context context) {
        resources = context.getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        int orientation = resources.getConfiguration().orientation;
        // In landscape, width and height are stored swapped so they keep their portrait meaning.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            windowHeight = displayMetrics.widthPixels;
            windowWidth = displayMetrics.heightPixels;
        } else {
            windowHeight = displayMetrics.heightPixels;
            windowWidth = displayMetrics.widthPixels;
        }
    }

    public int getOrientation() {
        return resources.getConfiguration().orientation;
    }

    public Integer getPopupHorizontalPaddings(Context context, MetricsProvider metricsProvider) {
        if (POPUP_HORIZONTAL_PADDINGS == null) {
            // A phone 1080 px wide in portrait gives (int)(1080 * 0.23) = 248.
            float scalingValue = isTablet() ? 0.32f : 0.23f;
            POPUP_HORIZONTAL_PADDINGS = (int) (getWindowWidth(true) * scalingValue);
        }

        return POPUP_HORIZONTAL_PADDINGS;
    }

    public boolean isTablet() {
        try {
            // The value 1 means tablet. Any other value, or a missing resource, gives false.
            int isTablet = resources.getInteger(R.integer.tablet);
            if (isTablet == 1) return true;
        } catch (Resources.NotFoundException e) {
            // return false
        }
        return false;
    }

    public boolean isLargeTablet() {
        try {
            // Same rule as isTablet, applied to the large_tablet resource.
            int isLargeTablet = resources.getInteger(R.integer.large_tablet);
            if (isLargeTablet == 1) return true;
        } catch (Resources.NotFoundException e) {
            // return false
        }
        return false;
    }

    public int getWindowHeight(boolean adjustToOrientation) {
        if (adjustToOrientation) {
            // In landscape the stored width is returned as the height, so the result follows the
            // current orientation. Passing false returns the portrait-oriented value.
            return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? windowWidth
                    : windowHeight;
        } else {
            return windowHeight;

        }
    }

    public int getWindowWidth(boolean adjustToOrientation) {
        if (adjustToOrientation) {
            return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? windowHeight
                    : windowWidth;
        } else {
            return windowWidth;

        }
    }

}
