/*
 * Runs the screen where a user confirms their phone number with the code sent by SMS, and then
 * moves them into the app. On create it starts the Play Services SMS Retriever and, once that
 * succeeds, registers an SmsListener whose onTextReceived writes the incoming text into the code
 * input. Entering six characters, or tapping the verify card with six, runs VerifyTask. VerifyTask
 * checks the code off the main thread and, on success, stores the profile, cards and discount
 * groups in prefs before onCredentialsManaged picks the next screen. The static DISCOUNT_CODE is
 * sent with the Fuelcharge verify call, and the result stored in DISCOUNT_CODE_RESPONSE is
 * forwarded to the next screen.
 */
package com.velmetra.fuelfeed.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.util.Strings;
import com.google.android.gms.tasks.Task;
import com.velmetra.dataplicity.core.common.SpannablePart;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.receivers.ActivityReceiver;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.BuildConfig;
import com.velmetra.fuelfeed.FuelApp;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.broadcast.SmsListener;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.FlavourResourceProvider;
import com.velmetra.fuelfeed.common.GooglePayHandler;
import com.velmetra.fuelfeed.common.basic.ActivityReceiverDef;
import com.velmetra.fuelfeed.common.WearOsPinger;
import com.velmetra.fuelfeed.services.FCFirebaseMessagingService;
import com.velmetra.fuelfeed.services.UpdateIntentService;
import com.velmetra.fuelfeed.ui.controls.FCCodeInput;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.ApplyCodeResponse;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.FuelMerchant;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.VerifyCodeResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SignupPhoneConfirmActivity extends AbstractActivity implements SmsListener.Listener {
    private static final int SMS_PERMISSION_CODE = 188;
    /**
     * Intent extra key for the raw phone number; onCreate reads it, formats it and shows it in
     * confirmationInfoPhone.
     */
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
    String extraPhoneNumber;
    FCCodeInput fcCodeView;
    View loadingOverlay;
    TextView termsPrompt;
    TextView errorView;
    CardView verifyCard;
    View noCodeView;
    View backButton;
    View editLine;
    TextView confirmationInfoPhone;

    @Override
    protected String getPageName() {
        return "SignupCodePage";
    }

    /**
     * Static, so it outlives this activity instance. It is sent only by the Fuelcharge verify
     * call, and when it is non-null a valid verify response also sets DISCOUNT_CODE_RESPONSE.
     */
    public static String DISCOUNT_CODE = null;
    /**
     * Resolved from the verify response; onCredentialsManaged adds it to the next screen's intent
     * only when it is non-null.
     */
    static Integer DISCOUNT_CODE_RESPONSE = null;
    /**
     * The terms or privacy dialog on screen, kept so the next link tap hides it before showing
     * another.
     */
    AlertDialog currentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_phone_confirm);
        // Without extras extraPhoneNumber stays null, and the phone label keeps whatever the
        // layout gives it.
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            extraPhoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
        }
        fcCodeView = (FCCodeInput) findViewById(R.id.fcCodeView);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        termsPrompt = (TextView) findViewById(R.id.termsPrompt);
        errorView = (TextView) findViewById(R.id.errorView);
        verifyCard = (CardView) findViewById(R.id.verifyCard);
        noCodeView = findViewById(R.id.noCodeView);
        backButton = findViewById(R.id.backButton);
        editLine = findViewById(R.id.editLine);
        confirmationInfoPhone = ((TextView) findViewById(R.id.confirmationInfoPhone));
        if (extraPhoneNumber != null) {
            // Formats using the default locale's country as the region for numbers written without
            // an international prefix.
            String phone = PhoneNumberUtils.formatNumber(extraPhoneNumber, Locale.getDefault().getCountry());
            confirmationInfoPhone.setText(phone);
        }
        // The receiver is registered only inside the success listener, so if starting the
        // retriever fails, receiver stays null and onDestroy must check it.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(aVoid -> {
            receiver = new SmsListener(SignupPhoneConfirmActivity.this);
            // On Android O and later the overload with flags is used and the receiver is marked
            // exported, because the broadcast comes from Play Services; SEND_PERMISSION limits
            // delivery to senders that hold it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED);
            } else {
                registerReceiver(receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null);
            }
        });
        task.addOnFailureListener(e -> {
        });
        task.addOnCompleteListener(task1 -> {
        });
        // Shared by both code callbacks. replace("", " ") puts a space before, between and after
        // each character, so "123" is described as " 1 2 3 " and the digits are read separately.
        Runnable updateAccess = () -> {
            fcCodeView.setContentDescription("SMS code input view. " + (fcCodeView.getCode().isEmpty() ? "Empty." : fcCodeView.getCode().replace("", " ")));
            handleButtonValidState();
            errorView.setVisibility(View.INVISIBLE);
        };
        // Verification starts by itself once at least six characters are present. updateAccess
        // then refreshes the button and the accessibility text for the new code.
        fcCodeView.setOnCodeEntered(() -> {
            errorView.setVisibility(View.INVISIBLE);
            if (fcCodeView.getCode().length() >= 6) {
                new VerifyTask().execute();
            }
            updateAccess.run();
        });
        fcCodeView.setOnCodeChanged(updateAccess);
        backButton.setOnClickListener(v -> onBackPressed());
        // Manual path: fewer than six characters shows the invalid-code error and makes no server
        // call.
        verifyCard.setOnClickListener(v -> {
            if (fcCodeView.getCode().length() >= 6) {
                new VerifyTask().execute();
            } else {
                errorView.setText(R.string.phone_confirm_invalid_code);
                errorView.setVisibility(View.VISIBLE);
            }
        });
        noCodeView.setOnClickListener(v -> finish());
        editLine.setOnClickListener(v -> finish());
        // The tag holds the last validity state. Seeding it with true means the first check,
        // posted to run after layout with an empty code, animates the card from enabled to greyed.
        verifyCard.setTag(true);
        verifyCard.post(this::handleButtonValidState);
        fcCodeView.customFocus();
        linkifyTerms();
    }

    /**
     * The card counts as valid once the code has one or more characters, a lower bar than the six
     * that verification needs. The animation runs only when validity differs from the Boolean tag:
     * alpha fades 0.4 to 1.0 or back, and the background blends grey to teal or back, both over
     * 400 ms. setFillAfter keeps the final alpha. The tag is written afterwards so the next call
     * compares against this state.
     */
    private void handleButtonValidState(){
        if(fcCodeView.getCode() == null){
            return;
        }
        boolean valid = fcCodeView.getCode().length() > 0;
        if (verifyCard.getTag() instanceof Boolean) {
            boolean currentFullValid = (Boolean) verifyCard.getTag();
            if (currentFullValid != valid) {
                AlphaAnimation animation = new AlphaAnimation(valid ? 0.4F : 1.0F, valid ? 1.0F : 0.4F);
                animation.setDuration(400L);
                animation.setFillAfter(true);
                int grayColor = Color.parseColor("#B4B4B4");
                int tealColor = Color.parseColor("#00D1CC");
                ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), valid ? grayColor : tealColor, valid ? tealColor : grayColor);
                animator.setDuration(400L);
                animator.addUpdateListener(animation1 -> verifyCard.setCardBackgroundColor(((int) animation1.getAnimatedValue())));
                verifyCard.startAnimation(animation);
                animator.start();
            }
        }
        verifyCard.setTag(valid);
        verifyCard.setEnabled(valid);
        errorView.setVisibility(View.INVISIBLE);
    }

    private void linkifyTerms() {
        // Builds the footer from five parts, two of them teal and clickable. Each click reads the
        // cached network info before starting a refresh, so the dialog shows the previously cached
        // copy. If nothing is cached yet, that tap shows no dialog, and only the refresh runs,
        // which stores the info for the next tap.
        SpannablePart part1 = new SpannablePart(getString(R.string.signup_footer1) + " ", null);
        SpannablePart part2 = new SpannablePart(Color.parseColor("#00D1CC"), getString(R.string.signup_footer2), new Runnable() {
            @Override
            public void run() {
                NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
                new GetNetworkInfoTask(GetNetworkInfoTask.TYPE_PRIVACY).execute();
                if (currentDialog != null && currentDialog.isShowing()) {
                    currentDialog.hide();
                    currentDialog = null;
                }
                if (networkInfo != null) {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(SignupPhoneConfirmActivity.this);
                    // The dialog body is the privacy policy text, because the later setMessage
                    // replaces the string resource set just before it.
                    currentDialog =
                            dlgBuilder.setMessage(R.string.signup_footer2).setNegativeButton(R.string.general_ok, null).setMessage(networkInfo.getPrivacyPolicy()).show();
                }
            }
        });
        SpannablePart part3 = new SpannablePart(" " + getString(R.string.signup_footer3) + " ", null);
        SpannablePart part4 = new SpannablePart(Color.parseColor("#00D1CC"), getString(R.string.signup_footer4), () -> {
            NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
            new GetNetworkInfoTask(GetNetworkInfoTask.TYPE_TERMS).execute();
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.hide();
                currentDialog = null;
            }
            if (networkInfo != null) {
                // As with privacy, the later setMessage wins, so the body is the terms of business
                // text.
                currentDialog = new AlertDialog.Builder(SignupPhoneConfirmActivity.this).setMessage(R.string.signup_footer4).setNegativeButton(R.string.general_ok, null).setMessage(networkInfo.getTermsOfBusiness()).show();
            }
        });
        SpannablePart part5 = new SpannablePart(getString(R.string.signup_footer5), null);
        ViewUtils.linkifyView(false, termsPrompt, part1, part2, part3, part4, part5);
    }

    /**
     * Assigned only in the retriever success callback; null until then.
     */
    SmsListener receiver;

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so a
        // null receiver is skipped.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    private void setLoading(boolean loading) {
        loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoginDone() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onTextReceived(String text) {
        fcCodeView.setCode(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onCredentialsManaged();
    }

    /**
     * Runs in this order: enqueue the update service work, set up Firebase messaging, broadcast
     * EVENT_LOGIN_DONE, then start the next screen and finish. The next screen is
     * SiteSearchActivity unless a stored profile has an empty or whitespace first name, last name
     * or email, which sends the user to SignupOnboardingActivity. A null profile keeps
     * SiteSearchActivity.
     */
    private void onCredentialsManaged() {
        Intent intent = new Intent(this, UpdateIntentService.class);

        intent.setAction(UpdateIntentService.ACTION_UPDATE);

        UpdateIntentService.enqueueWork(this, intent);
        FCFirebaseMessagingService.setupFirebaseMessaging(this);

        Intent loginDoneBroadcast = new Intent(ActivityReceiver.ACTION_ACTIVITY);
        loginDoneBroadcast.putExtra("eventType", ActivityReceiverDef.EVENT_LOGIN_DONE);
        sendBroadcast(loginDoneBroadcast);

        Intent next = new Intent(this, SiteSearchActivity.class);
        DriverProfile driverProfile = prefs.getDriverProfile();
        if (driverProfile != null) {
            if (Strings.isEmptyOrWhitespace(driverProfile.getFirstName()) || Strings.isEmptyOrWhitespace(driverProfile.getLastName()) || Strings.isEmptyOrWhitespace(driverProfile.getEmail())) {
                next = new Intent(this, SignupOnboardingActivity.class);
            }
        }
        if(DISCOUNT_CODE_RESPONSE != null){
            next.putExtra(SiteSearchActivity.EXTRA_DISCOUNT_CODE_RESULT, DISCOUNT_CODE_RESPONSE);
        }
        startActivity(next);
        finish();
    }

    /**
     * Loads network info off the main thread, using the Fuelcharge region endpoint or the
     * network-id endpoint depending on the build flavour. It downloads merchant logos during the
     * background step and stores the info in prefs in onPostExecute. While it runs, the loading
     * overlay covers the screen.
     */
    private class GetNetworkInfoTask extends AsyncTaskEx<Void, Void, Void> {
        WsHTTPResponse<NetworkInfoResponse> response;
        static final int TYPE_TERMS = 1;
        static final int TYPE_PRIVACY = 2;
        int type;


        public GetNetworkInfoTask(int type) {
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... args) {
            if ("productFuelCharge".equals(BuildConfig.FLAVOR)) {
                response = service.getNetworkInfoFuelcharge(FlavourResourceProvider.getInstance().getFCRegion());
            } else {
                response = service.getNetworkInfo(FlavourResourceProvider.getInstance().getNetworkId(SignupPhoneConfirmActivity.this));
            }
            if (response.getExpectedResponse() != null) {
                if (response.getExpectedResponse().getMerchants() != null) {
                    for (FuelMerchant merchant : response.getExpectedResponse().getMerchants()) {
                        if (merchant.getLogoUrl() == null) {
                            continue;
                        }
                        String logoUrl = merchant.getLogoUrl().replace("http:/", "https:/");
                        CommonTasks.downloadAndStoreImage(logoUrl, logoUrl.replace("/", ""));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setLoading(false);
            // Only a valid response replaces the cached info. A failure shows a toast, and in dev
            // mode also shows the server's error message.
            if (response.isValid()) {
                prefs.setNetworkInfo(response.getExpectedResponse());
            } else {
                Toast.makeText(SignupPhoneConfirmActivity.this, R.string.signup_error_loading_ni, Toast.LENGTH_SHORT).show();
                if (response.getError() != null) {
                    if (prefs.getDevMode()) {
                        ViewUtils.showToastDark(SignupPhoneConfirmActivity.this, response.getError().getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    private class VerifyTask extends AsyncTaskEx<Void, Void, Void> {

        WsHTTPResponse<VerifyCodeResult> response;
        private String smsCode;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
            fcCodeView.announceForAccessibility("Verifying code, please wait");
            // The code is read on the main thread before background work starts, so doInBackground
            // never touches the view.
            this.smsCode = fcCodeView.getCode();
        }

        @Override
        protected Void doInBackground(Void... args) {

            // Both endpoints take the signed phone and secret signature from prefs. Fuelcharge
            // also sends its region and DISCOUNT_CODE, while other flavours send the network id
            // and no discount code.
            if ("productFuelCharge".equals(BuildConfig.FLAVOR)) {
                response = service.verifyCodeFuelcharge(prefs.getSignedPhone(), smsCode, prefs.getSecretSignature(), FlavourResourceProvider.getInstance().getFCRegion(), DISCOUNT_CODE);
            } else {
                response = service.verifyCode(prefs.getSignedPhone(), smsCode, prefs.getSecretSignature(), FlavourResourceProvider.getInstance().getNetworkId(SignupPhoneConfirmActivity.this));
            }
            if (response.isValid()) {
                if (response.getExpectedResponse().getNewDriver() != null) {
                    response.getExpectedResponse().getNewDriver().booleanValue();
                }
                FlavourResourceProvider.getInstance().fbTrackSignup();
                // After a successful verify, the profile, cards and discount groups are each
                // fetched in turn and stored only if valid. A failure in any of them is ignored,
                // and verification still counts as a success.
                WsHTTPResponse<DriverProfile> profileResponse = service.getProfile();
                if (profileResponse.isValid()) {
                    DriverProfile profile = profileResponse.getExpectedResponse();
                    prefs.setDriverProfile(profile);
                }
                WsHTTPResponse<List<DriverCard>> cardsResponse = service.getCards();
                if (cardsResponse.isValid()) {
                    List<DriverCard> cards = cardsResponse.getExpectedResponse();
                    // A null card list is treated as empty before Google Pay entries are added.
                    if (cards == null) {
                        cards = new ArrayList<>();
                    }
                    cards = GooglePayHandler.fillWithGooglePay(cards);
                    prefs.setCards(cards);
                }
                WsHTTPResponse<ArrayList<DiscountGroup>> discountGroupsResponse = DataplicityServiceImpl.getInstance(getApplication()).getDiscountGroups(null, null);
                if(discountGroupsResponse.isValid()) {
                    prefs.setDiscountGroups(discountGroupsResponse.getExpectedResponse());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // DISCOUNT_CODE_RESPONSE is written only when a code was sent and the verify call
            // succeeded; otherwise it keeps any earlier value.
            if(DISCOUNT_CODE != null) {
                if(response.isValid()) {
                    DISCOUNT_CODE_RESPONSE = ApplyCodeResponse.resolveLoginResponse(response.getExpectedResponse());
                    if (prefs.getServiceMode()) {
                        Toast.makeText(FuelApp.getCoreAppInstance(), "Code " + DISCOUNT_CODE + " applied : " + response.getExpectedResponse().getCampaignCodeApplied(), Toast.LENGTH_LONG).show();
                    }
                }
            }
            // On success the Wear OS side is pinged and onCredentialsManaged moves on and finishes
            // this screen. On failure the inputs are cleared and the server message, or a generic
            // invalid-phone text, is shown, unless the activity is already finishing.
            if (response.isValid()) {
                if (prefs.getServiceMode()) {
                    Toast.makeText(FuelApp.getCoreAppInstance(), "New user:" + response.getExpectedResponse().getNewDriver(), Toast.LENGTH_LONG).show();
                }
                WearOsPinger.getInstance().pingRefreshData();
                onCredentialsManaged();
            } else {
                if (!isFinishing()) {
                    fcCodeView.clearInputs();
                    if (response.getError() != null) {
                        errorView.setText(response.getError().getMessage());
                        errorView.announceForAccessibility(errorView.getText());
                    } else {
                        errorView.setText(R.string.phone_confirm_invalid_phone);
                    }
                    errorView.setVisibility(View.VISIBLE);
                }
            }
            // Once finishing, the overlay is left visible rather than hidden.
            if (isFinishing()) {
                return;
            }
            setLoading(false);
        }
    }
}
