/*
 * Runs a fuel purchase from the moment the pump is asked to unlock until the purchase ends.
 * onCreate reads the JSON-encoded site, hose, product and optional discount from the intent, plus
 * an optional amount, and fills in the purchase details. It then starts StartPurchaseTask, which
 * sends the pay request off the main thread and stores an accepted transaction in prefs.
 * updateTransactionStatus then polls that stored transaction every two seconds through
 * CheckPaymentTask. An "awaiting_fuel" status plays the unlocked animation, a final status opens
 * the summary screen, and a rejected or failed request opens the not-authorised screen. A shared
 * counting idling resource stays busy from the pay request until one of those screens is opened.
 */
package com.velmetra.fuelfeed.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.receivers.ActivityReceiver;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.BuildConfig;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.MultiTrackingHandler;
import com.velmetra.fuelfeed.common.basic.ActivityReceiverDef;
import com.velmetra.hydip.wear.shared.common.ColorUtils;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.FuelHose;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.FuelTransaction;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentResponse;
import com.velmetra.hydip.wear.shared.network.messages.SiteProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen shown after the order is confirmed, while the payment is authorised and the pump is
 * unlocked.
 */
public class PumpUnlockingActivity extends AbstractActivity {

    /**
     * Created lazily and shared by every instance, so tests can wait on it without holding a
     * reference to the activity.
     */
    private static CountingIdlingResource idlingResource;

    /**
     * Raw intent extras; the String ones hold JSON that onCreate parses into the selected objects
     * below.
     */
    String extraToken;
    public static final String EXTRA_TOKEN = "token";
    String extraSite;
    public static final String EXTRA_SITE = "site";
    String extraHose;
    public static final String EXTRA_HOSE = "hose";
    String extraProduct;
    public static final String EXTRA_PRODUCT = "product";
    String extraDiscount;
    public static final String EXTRA_DISCOUNT = "discount";
    Double extraCustomAmount;
    public static final String EXTRA_CUSTOM_AMOUNT = "custom_amount";

    /**
     * Last error message from a pay or check call, passed to the not-authorised screen.
     */
    String currentExtraError;

    FuelSite selectedSite;
    FuelHose selectedHose;
    SiteProduct selectedProduct;
    DiscountGroup selectedDiscount;

    /**
     * Amount shown on screen, either the custom amount or the driver profile's value limit.
     */
    Double selectedAmount;

    /**
     * Becomes true the first time the unlocked state runs, so later polls do not repeat the
     * animation.
     */
    boolean unlockedState;

    View progressFrame;
    CircularProgressBar circularProgressBar;
    ImageView unlockingImageView;
    TextView unlockingLabel;
    TextView startFuellingLabel;

    View purchaseDetailsHolder;
    ImageView unlockedImageView;

    TextView amountHeader;
    TextView amountLabel;
    TextView typeHeader;
    TextView typeLabel;
    TextView hoseHeader;
    TextView hoseLabel;

    TextView leavePhoneLabel;

    View helpHolder;
    TextView problemsLabel;
    TextView getInTouchLabel;

    ImageView noPhoneImageViewPrefuel;

    View rootView;

    /**
     * Every label whose text colour is animated to contrast with the product colour once the pump
     * unlocks.
     */
    List<TextView> labelsOfColor = new ArrayList<>();

    /**
     * The second constructor argument turns on debug counting, so each increment and decrement is
     * logged under the class name.
     */
    public static CountingIdlingResource getIdlingResource() {
        if (idlingResource == null) {
            idlingResource = new CountingIdlingResource(PumpUnlockingActivity.class.getName(), true);
        }
        return idlingResource;
    }

    /**
     * Decrements only while the counter is busy, so calling it from more than one exit path never
     * drives the count below zero.
     */
    private void calmIdlingResources() {
        if (!getIdlingResource().isIdleNow()) {
            getIdlingResource().decrement();
        }
    }

    @Override
    protected String getPageName() {
        return "PumpUnlockingPage";
    }

    /**
     * Parses the extras, checks that the required objects are present, shows the purchase details
     * and starts the pay request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pump_unlocking);

        // Each extra is read only if present, so a missing one leaves its field null.
        if (getIntent() != null) {
            if (getIntent().hasExtra(EXTRA_SITE)) {
                extraSite = getIntent().getExtras().getString(EXTRA_SITE);
            }
            if (getIntent().hasExtra(EXTRA_HOSE)) {
                extraHose = getIntent().getExtras().getString(EXTRA_HOSE);
            }
            if (getIntent().hasExtra(EXTRA_PRODUCT)) {
                extraProduct = getIntent().getExtras().getString(EXTRA_PRODUCT);
            }
            if (getIntent().hasExtra(EXTRA_CUSTOM_AMOUNT)) {
                extraCustomAmount = getIntent().getExtras().getDouble(EXTRA_CUSTOM_AMOUNT);
            }
            if (getIntent().hasExtra(EXTRA_TOKEN)) {
                extraToken = getIntent().getExtras().getString(EXTRA_TOKEN);
            }
            if (getIntent().hasExtra(EXTRA_DISCOUNT)) {
                extraDiscount = getIntent().getExtras().getString(EXTRA_DISCOUNT);
            }
        }

        selectedSite = FuelSite.fromJsonString(extraSite, FuelSite.class);
        selectedHose = FuelHose.fromJsonString(extraHose, FuelHose.class);
        selectedProduct = SiteProduct.fromJsonString(extraProduct, SiteProduct.class);

        // The discount is optional and stays null when it was not passed.
        if (extraDiscount != null) {
            selectedDiscount = DiscountGroup.fromJsonString(extraDiscount, DiscountGroup.class);
        }

        // A passed custom amount takes priority over the profile limit.
        if (extraCustomAmount != null) {
            selectedAmount = extraCustomAmount;
        } else {
            selectedAmount = prefs.getDriverProfile().getValueLimitDouble();
        }


        // All three objects are needed for the pay call and the labels; without them the screen
        // closes before any view is bound or any request is sent.
        if (selectedProduct == null || selectedSite == null || selectedHose == null) {
            Toast.makeText(this, "Error identifying product, hose or site", Toast.LENGTH_SHORT).show();

            finish();
            return;
        }

        initViews();


        NetworkInfoResponse info = prefs.getNetworkInfo();

        // With no stored network info the currency prefix is empty and only the formatted amount
        // is shown.
        amountLabel.setText((info != null ? info.getCurrencySymbol() : "")+Formats.getDefaultAUCurrencyFormat().format(selectedAmount));
        typeLabel.setText(selectedProduct.getProductName());
        hoseLabel.setText(selectedHose.getName());

        // Starts the pay request; its result decides whether polling begins.
        new StartPurchaseTask().execute();
    }

    /**
     * Binds the views and collects the labels that change colour when the pump unlocks.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);

        progressFrame = findViewById(R.id.progressFrame);

        circularProgressBar = findViewById(R.id.circularProgressBar);
        unlockingImageView = findViewById(R.id.unlockingImageView);

        unlockingLabel = findViewById(R.id.unlockingLabel);
        startFuellingLabel = findViewById(R.id.startFuellingLabel);


        purchaseDetailsHolder = findViewById(R.id.purchaseDetailsHolder);

        unlockedImageView = findViewById(R.id.unlockedImageView);

        amountHeader = findViewById(R.id.amountHeader);
        amountLabel = findViewById(R.id.amountLabel);
        typeHeader = findViewById(R.id.typeHeader);
        typeLabel = findViewById(R.id.typeLabel);
        hoseHeader = findViewById(R.id.hoseHeader);
        hoseLabel = findViewById(R.id.hoseLabel);

        leavePhoneLabel = findViewById(R.id.leavePhoneLabel);

        helpHolder = findViewById(R.id.helpHolder);
        problemsLabel = findViewById(R.id.problemsLabel);
        getInTouchLabel = findViewById(R.id.getInTouchLabel);

        noPhoneImageViewPrefuel = findViewById(R.id.noPhoneImageViewPrefuel);

        // Eleven labels are listed here; textColorAnimator recolours each of them on every frame.
        labelsOfColor.add(unlockingLabel);
        labelsOfColor.add(amountHeader);
        labelsOfColor.add(amountLabel);
        labelsOfColor.add(typeHeader);
        labelsOfColor.add(typeLabel);
        labelsOfColor.add(startFuellingLabel);
        labelsOfColor.add(hoseHeader);
        labelsOfColor.add(hoseLabel);
        labelsOfColor.add(leavePhoneLabel);
        labelsOfColor.add(problemsLabel);
        labelsOfColor.add(getInTouchLabel);


    }

    /**
     * Switches the screen to the unlocked look: details slide down, the background fades to the
     * product colour and the text fades to a contrasting colour.
     */
    private void setPumpUnlockedState() {
        // Polling calls this on every "awaiting_fuel" result, roughly every two seconds, so the
        // guard lets the animation run only once.
        if (unlockedState) {
            return;
        }

        unlockedState = true;

        unlockingLabel.setText("Pump Unlocked");

        unlockingLabel.announceForAccessibility(unlockingLabel.getText());
        startFuellingLabel.announceForAccessibility(startFuellingLabel.getText());

        int initialBkg = ContextCompat.getColor(this, R.color.usual_bkg);
        int destination = Color.parseColor("#014e9a");

        // The product code and colour give the target background colour; the text and icon use a
        // colour derived to contrast with it.
        int selectedColor = ColorUtils.resolveColor(selectedProduct.getProductCode(),
                selectedProduct.getProductColour());

        int contrasting = ViewUtils.createContrastingColor(selectedColor);


        purchaseDetailsHolder.setVisibility(View.VISIBLE);

        ValueAnimator backgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),initialBkg,selectedColor);
        backgroundAnimator.setDuration(600);
        backgroundAnimator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            // Moves the ring from 75 to 100 percent as the animation runs; at fraction 0.5 the
            // progress is 75 + 25 × 0.5 = 87.5.
            circularProgressBar.setProgress(75+(100-75)*fraction);

            // Slides the details down by up to 30 dp, converted to pixels for this screen's
            // density.
            purchaseDetailsHolder.setTranslationY(fraction * ViewUtils.convertDpToPixel(30,PumpUnlockingActivity.this));

            rootView.setBackgroundColor((int)animation.getAnimatedValue());
        });

        // Runs for the same 600 ms as the background animation, so text and background change
        // colour together.
        ValueAnimator textColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                Color.BLACK,contrasting);

        textColorAnimator.setDuration(600);
        textColorAnimator.addUpdateListener(animation -> {
            for (TextView textView : labelsOfColor) {
                textView.setTextColor((int)animation.getAnimatedValue());
            }
        });


        // The unlocked icon takes the contrasting colour at once instead of being animated.
        unlockedImageView.setColorFilter(contrasting, PorterDuff.Mode.SRC_ATOP);

        // In the same 600 ms the leave-phone and start-fuelling labels fade in and the unlocking
        // and no-phone images fade out.
        ViewUtils.applyFadeAnimation(true,leavePhoneLabel,600);

        startFuellingLabel.setVisibility(View.VISIBLE);
        ViewUtils.applyFadeAnimation(true,startFuellingLabel,600);

        ViewUtils.applyFadeAnimation(false,unlockingImageView,600);
        ViewUtils.applyFadeAnimation(false,noPhoneImageViewPrefuel,600);

        // Both animators start together, so the colour change, ring progress and slide stay in
        // step.
        textColorAnimator.start();
        backgroundAnimator.start();
    }

    /**
     * Releases the idling resource and records a failed authorisation, then replaces this screen
     * with the not-authorised one and passes the last error, which may be null.
     */
    private void goToUnauthorized() {
        calmIdlingResources();

        MultiTrackingHandler.sendEvent("failedAuthorisations");

        Intent next = new Intent(this, PurchaseSummaryNotAuthorizedActivity.class);
        next.putExtra(PurchaseSummaryNotAuthorizedActivity.EXTRA_ERROR,currentExtraError);
        startActivity(next);
        finish();
    }

    /**
     * Sends the pay request once, stores an accepted transaction in prefs and notes whether the
     * server denied it.
     */
    private class StartPurchaseTask extends AsyncTaskEx<Void, Void, Void> {

        WsHTTPResponse<PaymentResponse> response;
        boolean denied;
        WsHTTPResponse<FuelTransaction> transactionResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Marks the screen busy for tests until it is released on the not-authorised or
            // summary path.
            getIdlingResource().increment();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The running build's flavour picks the pay call; only the payFuelcharge branch sends
            // the custom amount and discount uid.
            if ("productFuelCharge".equals(BuildConfig.FLAVOR)) {
                response = service.payFuelcharge(selectedHose.getUid(), selectedSite.getUid(),
                        extraCustomAmount, extraToken, selectedDiscount != null ? selectedDiscount.getUid() : null);
            } else {
                response = service.pay(selectedHose.getUid(), selectedSite.getUid(),
                        null, extraToken);
            }

            // An invalid response skips this branch and leaves denied false; onPostExecute then
            // routes it by validity alone.
            if (response.isValid()) {
                PaymentResponse res = response.getExpectedResponse();

                // The error message is stored only when both the error and its message are
                // present.
                if (res.getError() != null && res.getErrorMessage() != null) {
                    currentExtraError = res.getErrorMessage();

                    if (getPrefs().getDevMode()) {
                        ViewUtils.showToastDark(PumpUnlockingActivity.this, currentExtraError, Toast.LENGTH_LONG);
                    }
                }

                // A missing status counts as denied, as does the status code "denied"; any other
                // code is treated as accepted.
                if (res.getStatus() != null && !res.getStatus().getCode().equals("denied")) {

                    // Links the selected hose to the stored transaction before it is saved.
                    res.setHoseObject(selectedHose);

                    prefs.setTransactionInProcess(res);

                    // Fetches the full transaction once right away; polling fetches it again
                    // later.
                    transactionResponse = service.checkPayment(res.getUid());

                    if (transactionResponse.isValid()) {
                        prefs.setFullTransactionInProcess(transactionResponse.getExpectedResponse());
                    }
                } else {
                    denied = true;
                }
            } else {
                if (response.getError() != null) {
                    currentExtraError = response.getError().getMessage();
                    if (getPrefs().getDevMode()) {
                        ViewUtils.showToastDark(PumpUnlockingActivity.this, currentExtraError, Toast.LENGTH_LONG);
                    }
                }
            }


            return null;
        }

        /**
         * Only a valid response whose code is not 200 and that was not denied starts polling;
         * every other outcome opens the not-authorised screen.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The screen may already be closing, for example after back was pressed, so no
            // navigation is started from a stale instance.
            if (isFinishing()) {
                return;
            }

            if (response.isValid()) {
                if (response.getCode() == 200) {
                    goToUnauthorized();
                } else {
                    if (denied) {
                        goToUnauthorized();
                    } else {
                        updateTransactionStatus();
                    }
                }
            } else {
                goToUnauthorized();
            }
        }
    }

    /**
     * Before the default back handling, asks the receiver to close the pump, amount and review
     * screens, so back does not return to the order flow.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
        intent.putExtra("eventType", ActivityReceiverDef.EVENT_CLOSE_SPECIFIED_ACTIVITIES);
        intent.putExtra(ActivityReceiverDef.EXTRA_ACTIVITIES_TO_CLOSE,new Class[]{ReviewOrderActivity.class, SelectPumpActivity.class, SelectAmountActivity.class});

        sendBroadcast(intent);

        super.onBackPressed();
    }

    /**
     * Set by finish() and onDestroy() and read by the polling loop; isFinishing() guards the async
     * callbacks instead.
     */
    boolean finished;

    /**
     * Sets the flag before the default finish so the next scheduled poll does not reschedule
     * itself.
     */
    @Override
    public void finish() {
        finished = true;
        super.finish();
    }

    /**
     * Covers a destroy that happens without finish(), so the polling loop still stops.
     */
    @Override
    protected void onDestroy() {
        finished = true;
        super.onDestroy();
    }

    // Polls the transaction in process every two seconds until the activity finishes or is destroyed
    private void updateTransactionStatus() {
        // Reads prefs on each call, so once a final status clears the stored transaction, later
        // ticks start no task.
        PaymentResponse incompleteTransaction = prefs.getTransactionInProcess();

        if (incompleteTransaction != null) {
            new CheckPaymentTask(incompleteTransaction.getUid()).execute();
        }

        // Each call schedules the next one two seconds later until finish() or onDestroy() sets the
        // flag. A check task starts only while a transaction is stored in prefs.
        if (!finished) {
            // The handler is created here with no arguments, so it posts to the main thread's
            // looper, since this runs from onPostExecute on the main thread.
            new Handler().postDelayed(() -> updateTransactionStatus(), 2000);
        }

    }

    /**
     * Fetches the status of one transaction by uid and moves the screen on according to the
     * returned code.
     */
    private class CheckPaymentTask extends AsyncTaskEx<Void, Void, Void> {

        String uid;
        WsHTTPResponse<FuelTransaction> response;

        public CheckPaymentTask(String uid) {
            this.uid = uid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {


            // Runs off the main thread; each poll tick creates a new task with the same uid.
            response = service.checkPayment(uid);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A poll tick can finish after the screen has begun closing, and this check stops it
            // from acting again.
            if (isFinishing()) {
                return;
            }

            if (response.isValid()) {
                FuelTransaction fullResponse = response.getExpectedResponse();

                if (fullResponse != null) {
                    if (fullResponse.getStatus() != null && fullResponse.getStatus().getCode() != null) {
                        // Any of these four codes ends the purchase; other codes, apart from
                        // "awaiting_fuel", leave the screen as it is until the next poll.
                        if (fullResponse.getStatus().getCode().equals("denied") ||
                                fullResponse.getStatus().getCode().equals("paid") ||
                                fullResponse.getStatus().getCode().equals("refunded") ||
                                fullResponse.getStatus().getCode().equals("uninitialised")) {
                            // Both stored transactions are cleared first, so later ticks and the
                            // next screen do not treat this purchase as still in progress.
                            prefs.setFullTransactionInProcess(null);
                            prefs.setTransactionInProcess(null);

                            Intent summary = new Intent(PumpUnlockingActivity.this, PurchaseSummaryActivity.class);
                            summary.putExtra(PurchaseSummaryActivity.EXTRA_TRANSACTION, fullResponse.serialize());
                            if (selectedDiscount != null) {
                                summary.putExtra(PurchaseSummaryActivity.EXTRA_DISCOUNT, selectedDiscount.serialize());
                            }
                            startActivity(summary);
                            // Releases the idling resource before finish(), which also stops the
                            // polling loop.
                            calmIdlingResources();
                            finish();

                        } else if (fullResponse.getStatus().getCode().equals("awaiting_fuel")) {
                            setPumpUnlockedState();
                        }
                    }
                }
            } else {
                // A failed check only records the error message, and polling goes on.
                if (response.getError() != null) {
                    currentExtraError = response.getError().getMessage();
                    if (getPrefs().getDevMode()) {
                        ViewUtils.showToastDark(PumpUnlockingActivity.this, currentExtraError, Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }
}
