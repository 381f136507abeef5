package com.velmetra.fuelfeed.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.stripe.android.googlepaylauncher.GooglePayEnvironment;
import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import java.util.List;

/**
 * Google Pay through Stripe's payment-method launcher. The paying screen registers itself in its
 * onCreate; the launcher then says whether Google Pay is ready, and a payment hands back a
 * payment method whose id the screen pays with. Until a launcher has answered, Google Pay counts
 * as not ready.
 */
public class GooglePayHandler {

    /**
     * Both calls come from the launcher that was registered together with this callback.
     */
    public interface GPResultCallback {
        void onGooglePayReady(boolean isReady);

        void onGooglePayResult(GooglePayPaymentMethodLauncher.Result result);
    }

    private static GooglePayHandler instance;

    private Context appContext;
    private GooglePayPaymentMethodLauncher launcher;
    /**
     * Volatile, because the readiness callback writes it and readers such as fillWithGooglePay may
     * run on other threads.
     */
    private volatile boolean ready;

    public static synchronized GooglePayHandler getInstance() {
        if (instance == null) {
            instance = new GooglePayHandler();
        }
        return instance;
    }

    /**
     * Must run before registerPayingActivity, which reads dev mode through this context.
     */
    public void init(Context appContext) {
        this.appContext = appContext;
    }

    /** Runs one of the two on the main thread, after what the last launcher answered. */
    public void isReadyToPayAsync(Runnable onReady, Runnable onNotReady) {
        // The flag is read now, not when the runnable runs. Posting means neither runnable runs
        // before this call returns.
        new Handler(Looper.getMainLooper()).post(ready ? onReady : onNotReady);
    }

    public void registerPayingActivity(ComponentActivity activity, GPResultCallback cb) {
        // Dev mode pays in Google Pay's test environment.
        GooglePayEnvironment environment = SharedPrefsStorage.getInstance(appContext).getDevMode()
                ? GooglePayEnvironment.Test : GooglePayEnvironment.Production;
        // Each registration replaces the launcher, so payments always go through the screen
        // registered last.
        launcher = new GooglePayPaymentMethodLauncher(activity,
                new GooglePayPaymentMethodLauncher.Config(environment, "AU", activity.getString(R.string.app_name)),
                isReady -> {
                    // Stored before the screen is told, so fillWithGooglePay already sees the new
                    // state inside the screen's callback.
                    ready = isReady;
                    cb.onGooglePayReady(isReady);
                },
                cb::onGooglePayResult);
    }

    /**
     * Shows Google Pay for the network's currency; the amount is left open (0), since the pump
     * sets it. The result reaches the registered callback.
     */
    public void invokePayment(Activity activity) {
        // A screen must have been registered first, because the launcher is null until then.
        launcher.present(SharedPrefsStorage.getInstance(activity).getNetworkInfo().getCurrency(), 0);
    }

    /** Adds one Google Pay entry to the cards when Google Pay is ready and none is there. */
    public static List<DriverCard> fillWithGooglePay(List<DriverCard> cards) {
        // The list is changed in place and returned, so it must be mutable. When Google Pay is not
        // ready, it comes back as given.
        if (getInstance().ready) {
            for (DriverCard card : cards) {
                if (card.isGooglePay()) {
                    return cards;
                }
            }
            DriverCard googlePay = new DriverCard();
            googlePay.setGooglePay(true);
            cards.add(googlePay);
        }
        return cards;
    }
}
