package com.velmetra.fuelfeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.common.PermissionHandler;

/**
 * Asks the user to let the app use location: the permission first, then the device's location
 * setting. It closes once both are on. "Skip" closes it and keeps its caller from opening it
 * again in this process: the map (the "mapRequest" extra) or the site search.
 */
public class EnableLocationActivity extends AbstractActivity {
    public static final String EXTRA_MAP_REQUEST = "mapRequest";

    PermissionHandler permissionHandler = new PermissionHandler();

    @Override
    protected String getPageName() {
        return "EnableLocationPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_location);

        findViewById(R.id.enableLocationButton).setOnClickListener(v -> {
            if (!permissionHandler.canUseGps(this)) {
                // Once refused, the system asks no more, so the app settings are the way back
                if (permissionHandler.shouldShowRationale(this)) {
                    permissionHandler.displayManualPermissionDialog(this, null);
                } else {
                    permissionHandler.request(this);
                }
            } else {
                // The permission is held but device location is off, so its settings are opened;
                // onResume checks again on return.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        findViewById(R.id.skipButton).setOnClickListener(v -> {
            // The flag is static in the calling screen and lasts until the process ends.
            if (getIntent().getBooleanExtra(EXTRA_MAP_REQUEST, false)) {
                SitesActivity.locationSkipped = true;
            } else {
                SiteSearchActivity.locationSkipped = true;
            }
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the return from the settings screens, where the user may have turned things on.
        closeIfLocationOn();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refused for good: the system would not ask again
        if (!permissionHandler.canUseGps(this) && !permissionHandler.shouldShowRationale(this)) {
            permissionHandler.displayManualPermissionDialog(this, null);
        }
        // Granting the permission alone does not close the screen while device location is off;
        // the next tap opens that setting.
        closeIfLocationOn();
    }

    private void closeIfLocationOn() {
        if (permissionHandler.canUseGps(this) && permissionHandler.isDeviceGpsModuleOn(this)) {
            finish();
        }
    }
}
