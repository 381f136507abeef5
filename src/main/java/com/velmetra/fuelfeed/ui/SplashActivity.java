/*
 * Runs the app's splash screen: it sets up Facebook app-event logging and Singular attribution,
 * then starts a background task that refreshes the driver profile and discount groups when an auth
 * token is stored, and then posts startNextActivity to the main thread. On first launch the user
 * taps the start button to fade from scene1 to scene2, then taps the allow button to go through
 * the location permission step. Either the permission result or the button on the manual
 * permission dialog clears the first-launch flag and calls goAhead. Later launches skip both
 * scenes and call goAhead directly. prefs and service come from AbstractActivity and are shared by
 * every path here, including the Singular link handler.
 */
package com.velmetra.fuelfeed.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;
import com.velmetra.dataplicity.core.common.UserLocationProvider;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.dataplicity.core.threading.ProgressAware;
import com.velmetra.dataplicity.core.threading.ProgressAwareTask;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.FuelApp;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.FlavourResourceProvider;
import com.velmetra.fuelfeed.common.MultiTrackingHandler;
import com.velmetra.fuelfeed.services.FCFirebaseMessagingService;
import com.velmetra.hydip.wear.shared.common.PermissionHandler;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.ApplyCodeResponse;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;

import java.util.ArrayList;

public class SplashActivity extends AbstractActivity {
    View scene1, scene2;
    View rootLayout;
    ImageView logoImage;
    View startButton;
    TextView startTextView;
    TextView permissionInfoView;
    ImageView logoImage2;
    View allowButton;
    TextView allowTextView;

    /**
     * Its shouldShowRationale check decides whether the allow button shows the manual dialog or
     * issues the system permission request.
     */
    PermissionHandler permissionHandler = new PermissionHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        FCFirebaseMessagingService.investigateBundle(getIntent().getExtras());

        logoImage = findViewById(R.id.logoImage);
        startButton = findViewById(R.id.startButton);
        startTextView = findViewById(R.id.startTextView);

        scene1 = findViewById(R.id.scene1);
        scene2 = findViewById(R.id.scene2);

        rootLayout = findViewById(R.id.rootLayout);

        logoImage2 = findViewById(R.id.logoImage2);

        allowButton = findViewById(R.id.allowButton);
        allowTextView = findViewById(R.id.allowTextView);
        permissionInfoView = findViewById(R.id.permissionInfoView);
        // Both buttons start hidden until startNextActivity or the start button reveals them; the
        // text views are INVISIBLE rather than GONE so they keep their layout space before they
        // slide in.
        startButton.setVisibility(View.GONE);
        allowButton.setVisibility(View.GONE);
        startTextView.setVisibility(View.INVISIBLE);
        allowTextView.setVisibility(View.INVISIBLE);
        scene2.setVisibility(View.GONE);
        scene1.setVisibility(View.VISIBLE);

        // Both scenes show the same flavour-specific splash image, so the crossfade between them
        // does not change the logo.
        logoImage.setImageResource(FlavourResourceProvider.getInstance().getSplashImageResource());
        logoImage2.setImageResource(FlavourResourceProvider.getInstance().getSplashImageResource());

        // These Facebook settings are applied before activateApp so that the activation event is
        // logged with them in effect.
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        AppEventsLogger.activateApp(FuelApp.getCoreAppInstance());

        Singular.init(this, getSingularConfig());

        // installSent makes the install event go out once, and firstLaunch is cleared after the
        // permission step, so any later launch never sends it.
        if (!prefs.getInstallSent() && prefs.getFirstLaunch()) {
            MultiTrackingHandler.sendEvent("mobile_install");
            prefs.setInstallSent(true);
        }

        // With a null parent, the task runs launchStartupAsyncTasks off the main thread.
        new StartupTask(this, null).execute();

        // The scene2 fade takes a completion callback: once it ends, scene1 is removed and the
        // allow button fades in over 200 ms, and 200 ms after that its label slides in.
        startButton.setOnClickListener(v -> {

            ViewUtils.applyFadeAnimation(false, scene1, 400);
            ViewUtils.applyFadeAnimation(true, scene2, 400, () -> {
                allowButton.setVisibility(View.VISIBLE);
                scene1.setVisibility(View.GONE);
                ViewUtils.applyFadeAnimation(true, allowButton, 200);
                allowButton.postDelayed(() -> {
                    allowTextView.setVisibility(View.VISIBLE);
                    // The label starts 90% of the parent's width to the left of its laid-out
                    // position and slides to it over 500 ms; with fillAfter it stays at the end
                    // position.
                    TranslateAnimation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.9f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                    slideAnim.setDuration(500);
                    slideAnim.setFillAfter(true);
                    slideAnim.setInterpolator(new DecelerateInterpolator());
                    allowTextView.startAnimation(slideAnim);
                }, 200);
            }, 0f);

            // scene2 is made visible right after its fade-in starts, so the animation runs on a
            // view that is shown.
            scene2.setVisibility(View.VISIBLE);
        });

        // With a rationale, the dialog's button counts as finishing the permission step; otherwise
        // the system request's answer arrives in onRequestPermissionsResult.
        allowButton.setOnClickListener(v -> {
            if (permissionHandler.shouldShowRationale(this)) {
                permissionHandler.displayManualPermissionDialog(this, (dialog, which) -> {
                    prefs.setFirstLaunch(false);
                    goAhead();
                });
            } else {
                permissionHandler.request(this);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the Singular config from the launch intent, so a link that opened the app is resolved
     * with onResolved as its handler.
     */
    SingularConfig getSingularConfig() {
        SingularConfig config = new SingularConfig("YOUR_SINGULAR_API_KEY", "YOUR_SINGULAR_SECRET")
                .withSingularLink(getIntent(), new SingularLinkHandler() {
                    @Override
                    public void onResolved(SingularLinkParams params) {
                        String deeplink = params.getDeeplink();
                        String passthrough = params.getPassthrough();
                        boolean isDeferred = params.isDeferred();
                        String linkInfo = "Deep link passthrough:" + passthrough + "\r\n"
                                + "Deferred:" + isDeferred;
                        Log.e(getClass().getName(), linkInfo);
                        // A logged-in user gets the passthrough applied as a discount code right away
                        if (prefs.getAuthToken() != null && passthrough != null) {
                            // The code is applied off the main thread, and SiteSearchActivity is
                            // then opened with the outcome whether the call succeeded or not;
                            // REORDER_TO_FRONT brings an existing SiteSearchActivity forward
                            // instead of stacking a new one.
                            new AsyncTaskEx<Void, Void, Void>() {
                                WsHTTPResponse<ApplyCodeResponse> response;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    response = service.applyDiscountCode(passthrough);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    Intent intent = new Intent(SplashActivity.this, SiteSearchActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    // A valid response passes the server's resolved status; any
                                    // failure passes DISCOUNT_CODE_RESULT_ERROR, so the extra is
                                    // set on both branches.
                                    if (response.isValid()) {
                                        ApplyCodeResponse codeResponse = response.getExpectedResponse();
                                        // The diagnostic toasts appear only in service mode.
                                        if (prefs.getServiceMode()) {
                                            Toast.makeText(FuelApp.getCoreAppInstance(), "Code " + passthrough + " applied : " + codeResponse.getCampaignCodeApplied() + " status: " + codeResponse.getCodeApplicationResult(), Toast.LENGTH_LONG).show();
                                        }
                                        intent.putExtra(SiteSearchActivity.EXTRA_DISCOUNT_CODE_RESULT, codeResponse.getResolvedStatus());
                                    } else {
                                        if (prefs.getServiceMode()) {
                                            Toast.makeText(FuelApp.getCoreAppInstance(), "Code application failed : " + response.getError().getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                        intent.putExtra(SiteSearchActivity.EXTRA_DISCOUNT_CODE_RESULT, ApplyCodeResponse.DISCOUNT_CODE_RESULT_ERROR);
                                    }
                                    startActivity(intent);
                                }
                            }.execute();
                        } else {
                            // Without a token, or with a null passthrough, the value is stored in
                            // SignupPhoneConfirmActivity's static field, so a null passthrough
                            // resets it to null.
                            SignupPhoneConfirmActivity.DISCOUNT_CODE = passthrough;
                        }
                        if (prefs.getServiceMode()) {
                            Toast.makeText(FuelApp.getCoreAppInstance(), linkInfo, Toast.LENGTH_LONG).show();
                            Toast.makeText(FuelApp.getCoreAppInstance(), deeplink, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        config.withLoggingEnabled();
        config.withLogLevel(1);
        return config;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request code moves on, and it does so whether permission was granted
        // or denied.
        if (requestCode == UserLocationProvider.TAG_CODE_PERMISSION_LOCATION) {
            prefs.setFirstLaunch(false);
            goAhead();
        }

    }

    /**
     * Runs on the main thread after the startup work. On first launch it shows the start button
     * with the same fade-and-slide sequence that scene2 uses for the allow button; otherwise it
     * leaves at once.
     */
    protected void startNextActivity() {
        if (prefs.getFirstLaunch()) {
            startButton.setVisibility(View.VISIBLE);
            ViewUtils.applyFadeAnimation(true, startButton, 200);
            startButton.postDelayed(() -> {

                startTextView.setVisibility(View.VISIBLE);
                TranslateAnimation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.9f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                slideAnim.setDuration(500);
                slideAnim.setFillAfter(true);
                slideAnim.setInterpolator(new DecelerateInterpolator());
                startTextView.startAnimation(slideAnim);
            }, 200);
        } else {

            goAhead();
        }
    }

    /**
     * Chooses the next screen by whether an auth token is stored, and finishes the splash so that
     * Back does not return to it.
     */
    private void goAhead() {
        startActivity(prefs.getAuthToken() != null ? new Intent(this, SiteSearchActivity.class) : new Intent(this, ActivitySignupStart.class));
        finish();
    }

    /**
     * Called on StartupTask's worker thread, so anything it runs may block on network calls.
     */
    protected void runStartupInBackground(Application applicationContext) {
        launchStartupAsyncTasks(applicationContext);
    }

    private class StartupTask extends ProgressAwareTask<Void, Void, Void> {
        public StartupTask(Activity activity, ProgressAware parent) {
            super(activity, parent);
        }

        @Override
        protected Void doInBackground(Void... params) {

            runStartupInBackground(getApplication());

            try {
                // This pause comes after startNextActivity has already been posted, so it does not
                // hold back navigation.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Runs on the worker thread. The profile is fetched synchronously there, while discount groups
     * load in a separate task that navigation does not wait for.
     */
    private void launchStartupAsyncTasks(Application applicationContext) {

        if (prefs.getAuthToken() != null) {

            WsHTTPResponse<DriverProfile> profileResponse = service.getProfile();

            // An invalid response leaves the stored profile untouched.
            if (profileResponse.isValid()) {
                DriverProfile profile = profileResponse.getExpectedResponse();
                prefs.setDriverProfile(profile);
            }

            new AsyncTaskEx<Void, Void, Void>() {

                WsHTTPResponse<ArrayList<DiscountGroup>> response;

                @Override
                protected Void doInBackground(Void... params) {
                    // The result is saved to prefs only if valid; nothing reads it back in this
                    // class.
                    response = DataplicityServiceImpl.getInstance(getApplication()).getDiscountGroups(null, null);
                    if (response.isValid()) {
                        prefs.setDiscountGroups(response.getExpectedResponse());
                    }
                    return null;
                }
            }.execute();
        }

        // startNextActivity changes views, so it is posted to the main looper instead of being
        // called from the worker thread.
        new Handler(getMainLooper()).post(() -> {
            startNextActivity();
        });
    }
}
