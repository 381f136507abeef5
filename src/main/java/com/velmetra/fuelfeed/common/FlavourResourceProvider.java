package com.velmetra.fuelfeed.common;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.velmetra.dataplicity.core.common.CoreApplication;
import com.velmetra.dataplicity.core.receivers.ActivityReceiver;
import com.velmetra.dataplicity.core.receivers.ActivityReceiverCoreDef;
import com.velmetra.fuelfeed.BuildConfig;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.common.FCRegions;

/**
 * What differs between the app's flavours: the region and network it signs up in and lists sites
 * for, the company whose networks the user may pick from (none: no selector), and the splash and
 * notification images. The flavour is the build's (BuildConfig.FLAVOR). Callers share one
 * instance, dropped by reset() when the session or the mode changes.
 */
public class FlavourResourceProvider implements ActivityReceiver.ActivityReceiverListener {

    public enum AppFlavour {
        // Both flavours use the FuelCharge art: the app holds no other.
        APP_FC("productFuelCharge", FCRegions.REGION_FC_AUSTRALIA, "fuelcharge", null),
        APP_IOR("productIor", FCRegions.REGION_FC_AUSTRALIA, "ior", null);

        private final String flavourName;
        private final String region;
        private final String networkId;
        private final String companyId;

        AppFlavour(String flavourName, String region, String networkId, String companyId) {
            this.flavourName = flavourName;
            this.region = region;
            this.networkId = networkId;
            this.companyId = companyId;
        }

        public String getFlavourName() {
            return flavourName;
        }
    }

    private static FlavourResourceProvider instance;

    private final AppFlavour flavour;

    private FlavourResourceProvider() {
        // An unknown flavour name falls back to APP_FC instead of failing.
        AppFlavour found = AppFlavour.APP_FC;
        for (AppFlavour f : AppFlavour.values()) {
            // The match is exact, case included.
            if (f.flavourName.equals(BuildConfig.FLAVOR)) {
                found = f;
            }
        }
        flavour = found;
    }

    /**
     * Synchronized with reset(), so a caller gets either the old instance or a new one, never a
     * half-made one.
     */
    public static synchronized FlavourResourceProvider getInstance() {
        if (instance == null) {
            instance = new FlavourResourceProvider();
        }
        return instance;
    }

    public static synchronized void reset() {
        // The next getInstance builds a new instance. A caller still holding the old one keeps
        // using it.
        instance = null;
    }

    /**
     * Listens for the app's activity events, so a sign-out drops the instance even when no screen
     * is there to do it.
     */
    public void initializeReceiver() {
        Context context = CoreApplication.getCoreAppInstance();
        // Registered on the application context, so the receiver lives as long as the process.
        ActivityReceiver receiver = new ActivityReceiver(this);
        IntentFilter filter = new IntentFilter(ActivityReceiver.ACTION_ACTIVITY);
        // From API 33 a runtime receiver must say whether it is exported. NOT_EXPORTED keeps other
        // apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33, only senders holding this package-named permission can reach the
            // receiver.
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onEvent(int eventType, Object... params) {
        // Only sign-out drops the instance here. Any other event leaves it in place, so a mode
        // change needs its own reset().
        if (eventType == ActivityReceiverCoreDef.EVENT_SIGNOUT) {
            reset();
        }
    }

    public String getNetworkId(Context context) {
        return flavour.networkId;
    }

    public String getFCRegion() {
        return flavour.region;
    }

    public String getCompanyId() {
        return flavour.companyId;
    }

    public int getLogoResource() {
        return R.drawable.fc_notification_logo;
    }

    public int getSplashImageResource() {
        return R.drawable.fc_splash_logo;
    }

    /** Reports a completed sign-up to Facebook. */
    public void fbTrackSignup() {
        // Uses the application context, so the event is logged even when no screen is open.
        AppEventsLogger.newLogger(CoreApplication.getCoreAppInstance()).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
    }
}
