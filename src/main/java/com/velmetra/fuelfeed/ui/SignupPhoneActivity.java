/*
 * Runs the phone-number step of signup. It picks a country from the SIM, falling back to the
 * device locale, and prefills the number from the device line when a phone or SMS permission is
 * granted. It checks the number with libphonenumber on every edit and animates the verify button
 * between enabled and disabled. On submit, a background task registers the full international
 * number and opens the confirmation screen. Each start re-fetches company networks and offers a
 * selector when more than one exists. In service mode, developer controls clear user data, switch
 * between DEV and PROD or set the DEV domain, and relaunch this screen; all tasks share the stored
 * prefs and one loading overlay.
 */
package com.velmetra.fuelfeed.ui;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.hbb20.CountryCodePicker;
import com.utils.FEditText;
import com.velmetra.dataplicity.core.common.SpannablePart;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.receivers.ActivityReceiver;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.BuildConfig;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.FlavourResourceProvider;
import com.velmetra.fuelfeed.common.PhoneNumberFormattingTextWatcher;
import com.velmetra.fuelfeed.common.basic.ActivityReceiverDef;
import com.velmetra.fuelfeed.common.basic.AppSignatureHelper;
import com.velmetra.fuelfeed.common.keychain.CredentialsHandler;
import com.velmetra.fuelfeed.common.views.PopupWindowHelper;
import com.velmetra.fuelfeed.common.views.PopupWindowOption;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.RegisterPhoneResult;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SignupPhoneActivity extends AbstractActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    @Override
    protected String getPageName() {
        // Name this screen reports to the base activity.
        return "SignupPhonePage";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not only on create, so the cached company network list is refreshed
        // each time the screen comes back.
        new UpdateNetworks().execute();
    }



    private CredentialsHandler credentialsHandler;

    /**
     * Developer-only controls, made visible in onCreate only when service mode is on.
     */
    View devInfoHolder;
    TextView devInfoLabel;
    Button devInfoButton;

    View mainScroll;
    View networkCard;
    TextView networkView;
    View networkArea;
    View backButton;
    View modeSwitchArea;
    CardView showcaseSwitchButton;
    TextView showcaseSwitchLabel;


    TextView termsPrompt;

    EditText phoneNumberView;
    EditText phoneNumberVirtualView;
    TextView smsInstructionLabel;

    CardView modeSwitchButton;
    TextView modeSwitchLabel;

    CardView verifyCard;
    CountryCodePicker countryPicker;

    TextView errorView;

    View loadingOverlay;
    TextView loadingText;

    /**
     * The network selector popup while it is shown. It is reset to null on close, which lets the
     * card's click handler toggle between opening and closing it.
     */
    private PopupWindow pop;

    private static CountingIdlingResource idlingResource;
    /**
     * Creates one process-wide counter on first call and returns it to tests and this activity.
     * Because it is static, every instance of the screen shares the same count.
     */
    public static CountingIdlingResource
            getIdlingResource() {
        if (idlingResource== null) {
            idlingResource= new CountingIdlingResource(ReportsActivity.class.getName(), true);
        }
        return idlingResource;
    }

    /**
     * Decrements only when the counter is above zero. CountingIdlingResource throws if its count
     * goes negative, so an unmatched decrement must be avoided.
     */
    private void calmIdlingResources(){
        if(!getIdlingResource().isIdleNow()) {
            getIdlingResource().decrement();
        }
    }


    /**
     * Gates the validation listener: while false, edits to the phone field do not re-evaluate the
     * verify button.
     */
    boolean phoneWatcherCanProceed = true;
    private PhoneNumberFormattingTextWatcher phoneTextWatcher;
    /**
     * The terms or privacy dialog currently open. Keeping it lets a click on the other link close
     * it before opening a new one.
     */
    AlertDialog currentDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup_phone);

        networkCard = findViewById(R.id.networkCard);
        networkView = (TextView) findViewById(R.id.networkView);
        networkArea = findViewById(R.id.networkArea);
        phoneNumberView = (EditText) findViewById(R.id.phoneNumberView);
        modeSwitchButton = (CardView) findViewById(R.id.modeSwitchButton);
        modeSwitchLabel = (TextView) findViewById(R.id.modeSwitchLabel);
        verifyCard = (CardView) findViewById(R.id.verifyCard);
        countryPicker = (CountryCodePicker) findViewById(R.id.countryPicker);
        smsInstructionLabel = (TextView) findViewById(R.id.smsInstructionLabel);
        errorView = (TextView) findViewById(R.id.errorView);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        loadingText = (TextView) findViewById(R.id.loadingText);
        mainScroll = findViewById(R.id.mainScroll);
        backButton = findViewById(R.id.backButton);
        termsPrompt = (TextView) findViewById(R.id.termsPrompt);
        devInfoHolder = findViewById(R.id.devInfoHolder);
        devInfoLabel = (TextView) findViewById(R.id.devInfoLabel);
        devInfoButton = (Button) findViewById(R.id.devInfoButton);
        modeSwitchLabel = (TextView) findViewById(R.id.modeSwitchLabel);
        modeSwitchArea = findViewById(R.id.modeSwitchArea);
        showcaseSwitchButton = (CardView) findViewById(R.id.showcaseSwitchButton);
        showcaseSwitchLabel = (TextView) findViewById(R.id.showcaseSwitchLabel);

        phoneNumberVirtualView = new FEditText(this);
        phoneNumberVirtualView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Service mode decides whether any developer controls exist; without it their areas are
        // removed from layout and no listeners are attached.
        if(!prefs.getServiceMode()) {
            modeSwitchArea.setVisibility(View.GONE);
            devInfoHolder.setVisibility(View.GONE);
        }
        else {
            modeSwitchArea.setVisibility(View.VISIBLE);
            devInfoHolder.setVisibility(View.VISIBLE);
            modeSwitchButton.setOnClickListener(v -> {
                new ModeSwitchTask().execute();
            });
            // Labels show the mode the button switches to, read from stored prefs, so a press on
            // "Switch to DEV" means DEV is off now.
            modeSwitchLabel.setText(SharedPrefsStorage.getInstance(this).getDevMode() ? "Switch to PROD" : "Switch to DEV");
            showcaseSwitchLabel.setText(SharedPrefsStorage.getInstance(this).getShowcaseMode() ? "Disable\nshowcase" : "Enable\nshowcase");

            devInfoLabel.setText("DEV branch: \n" + prefs.getDevDomain());
            devInfoButton.setOnClickListener(v -> triggerBranchChangeDialog());

            showcaseSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the stored showcase flag in place, with no task or restart, and then
                    // refreshes the label from storage.
                    boolean current = prefs.getShowcaseMode();

                    prefs.setShowcaseMode(!current);

                    showcaseSwitchLabel.setText(SharedPrefsStorage.getInstance(SignupPhoneActivity.this).getShowcaseMode() ? "Disable\nshowcase" : "Enable\nshowcase");
                }
            });
        }
        loadingOverlay.setVisibility(View.GONE);

        backButton.setOnClickListener(v -> onBackPressed());

        // The default country comes from the SIM's ISO code; for example "gb" selects the United
        // Kingdom. Only when that is null or empty does the locale's country code take its place.
        TelephonyManager telephonyManager =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountryIso = telephonyManager.getSimCountryIso();
        if(!Strings.isNullOrEmpty(simCountryIso))
            countryPicker.setDefaultCountryUsingNameCode(simCountryIso);
        else
        {
            Locale locale = getResources().getConfiguration().locale;
            if(locale != null)
                countryPicker.setDefaultCountryUsingNameCode(locale.getCountry());
        }
        // Moves the selection to the default just set, so the name code read next is the SIM or
        // locale country and not the picker's own start value.
        countryPicker.resetToDefaultCountry();
        String cc = countryPicker.getSelectedCountryNameCode();

        phoneTextWatcher = new PhoneNumberFormattingTextWatcher(cc);
        String phone = null;
        try
        {
            // Any one of the three permissions is enough to try reading the line number. A failure
            // is logged and leaves phone null, so nothing is prefilled.
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                phone = telephonyManager.getLine1Number();
        } catch(Exception e)
        {
            // handle permission exception
            Log.e(this.getClass().getName(), "Permission exception", e);
        }
        // The device may report the number with "+" or "00" and the country code;
        // clearOutPhoneNumber strips these so the field holds only the national part.
        if(!Strings.isNullOrEmpty(phone))
        {
            // a bit of string manipulation
            String clipped = clearOutPhoneNumber(phone, countryPicker.getDefaultCountryCode());
            phoneNumberView.setText(clipped);
        }

        phoneNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-validates after each edit, which also hides any earlier error text.
                if(phoneWatcherCanProceed)
                    handleButtonValidState();


            }
        });
        // Attaches the formatter for the selected country, added after the validation listener
        // above.
        updatePhoneTextWatcher();

        phoneNumberView.setImeActionLabel("Verify", KeyEvent.KEYCODE_ENTER);

        phoneNumberView.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Enter from a hardware key fires on ACTION_DOWN only, so one press does not start two
            // signups; a soft keyboard's Enter comes with no key event. The Done action submits
            // only if the text matches the generic phone pattern.
            // Returning false lets the default editor handling go on.
            if ((actionId == EditorInfo.IME_NULL && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN))
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                if(Patterns.PHONE.matcher(phoneNumberView.getText().toString()).matches())
                    new SignupTask().execute();
            }
            return false;
        });

        // Starts by assuming the button is valid. The posted check then runs after layout and
        // animates it to gray if the prefilled number, or an empty field, is not valid.
        verifyCard.setTag(true);
        verifyCard.post(SignupPhoneActivity.this::handleButtonValidState);
        // The click submits without the pattern check used by the keyboard action; an invalid
        // number is blocked only because handleButtonValidState disables the card.
        verifyCard.setOnClickListener(view -> new SignupTask().execute());
        setupNetworks();
        linkifyTerms();

        // Changing country swaps in a formatter for that country, since formatting rules differ
        // per region.
        countryPicker.setOnCountryChangeListener(this::updatePhoneTextWatcher);
    }

    private void triggerBranchChangeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter your DEV branch (no http(s)://)");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint("New DEV domain");
        input.setText(prefs.getDevDomain());
        builder.setView(input);

        // Stores the trimmed domain, then runs a mode switch with justReset set. That clears user
        // data and relaunches the screen while keeping the current DEV or PROD choice.
        builder.setPositiveButton("OK", (dialog, which) -> {
            String domain = input.getText().toString().trim();
            prefs.setDevDomain(domain);

            ModeSwitchTask modeSwitchTask = new ModeSwitchTask();
            modeSwitchTask.justReset = true;
            modeSwitchTask.execute();

            dialog.cancel();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        builder.show();

        // put horizontal margins on the input
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) input.getLayoutParams();
        lp.leftMargin = (int) ViewUtils.convertDpToPixel(20, this);
        lp.rightMargin = (int) ViewUtils.convertDpToPixel(20, this);

        input.setLayoutParams(lp);
    }

    /**
     * Removes the current formatter before adding a new one for the selected country. Without the
     * removal, two formatters for different countries would both rewrite the text.
     */
    private void updatePhoneTextWatcher()
    {
        String cc = countryPicker.getSelectedCountryNameCode();
        if(phoneTextWatcher != null)
            phoneNumberView.removeTextChangedListener(phoneTextWatcher);
        phoneTextWatcher = new PhoneNumberFormattingTextWatcher(cc);
        phoneNumberView.addTextChangedListener(phoneTextWatcher);
    }

    private void linkifyTerms()
    {
        // The footer sentence is built from five parts. The second and fourth are teal and
        // clickable, and open the privacy policy and the terms.
        SpannablePart part1 = new SpannablePart(getString(R.string.signup_footer1)+" ", null);
        SpannablePart part2 = new SpannablePart(Color.parseColor("#00D1CC"), getString(R.string.signup_footer2), new Runnable() {
            @Override
            public void run() {
                // The dialog shows the network info already stored; the task started next fetches
                // a fresh copy into prefs for later clicks. With nothing stored yet, no dialog
                // opens on this click.
                NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
                new GetNetworkInfoTask(GetNetworkInfoTask.TYPE_PRIVACY).execute();

                // Closes a dialog still open from the other link, so at most one footer dialog is
                // tracked at a time.
                if(currentDialog != null && currentDialog.isShowing())
                {
                    currentDialog.hide();
                    currentDialog = null;
                }

                if(networkInfo != null)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SignupPhoneActivity.this);
                    currentDialog = builder.setMessage(R.string.signup_footer2)
                            .setNegativeButton(R.string.general_ok, null)
                            .setMessage(networkInfo.getPrivacyPolicy())
                            .show();
                }
            }
        });
        SpannablePart part3 = new SpannablePart(" "+getString(R.string.signup_footer3)+" ", null);
        SpannablePart part4 = new SpannablePart(Color.parseColor("#00D1CC"), getString(R.string.signup_footer4), () -> {
            NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
            new GetNetworkInfoTask(GetNetworkInfoTask.TYPE_TERMS).execute();

            if(currentDialog != null && currentDialog.isShowing())
            {
                currentDialog.hide();
                currentDialog = null;
            }

            if(networkInfo != null)
            {
                currentDialog = new AlertDialog.Builder(SignupPhoneActivity.this)
                        .setMessage(R.string.signup_footer4)
                        .setNegativeButton(R.string.general_ok, null)
                        .setMessage(networkInfo.getTermsOfBusiness())
                        .show();
            }

        });
        SpannablePart part5 = new SpannablePart(getString(R.string.signup_footer5), null);
        ViewUtils.linkifyView(false, termsPrompt, part1, part2, part3, part4, part5);
    }

    /**
     * Parses the text with the selected country as the default region, so "7911123456" with "GB"
     * is checked as a British number. A parse failure is logged and counts as invalid.
     */
    private void handleButtonValidState()
    {
        if(phoneNumberView.getText() != null) // you never know
        {
            String phoneNumber = phoneNumberView.getText().toString();
            String cc = countryPicker.getSelectedCountryNameCode();

            boolean valid = false;
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try
            {
                PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber, cc);
                valid = phoneUtil.isValidNumber(parsedNumber);
            } catch (NumberParseException e) {
                Log.e(this.getClass().getName(), "error parsing", e);
            }

            // The tag holds the last validity shown. The fade and color change run only when that
            // changes, so typing inside a valid or invalid state does not restart the animation.
            Object tag = verifyCard.getTag();
            if(tag instanceof Boolean && ((Boolean)tag) != valid)
            {
                int startColor, endColor;
                int start, end;

                int lightGray = Color.parseColor("#B4B4B4");
                int lightBlue = Color.parseColor("#00D1CC");
                // Becoming valid fades alpha from 40 to 100, that is 0.4 to 1.0 after the division
                // below, and turns gray into teal. Becoming invalid runs the same pair of
                // animations the other way.
                start = valid ? 40 : 100;
                end = valid ? 100 : 40;
                startColor = valid ? lightGray : lightBlue;
                endColor = valid ? lightBlue : lightGray;


                AlphaAnimation alpha = new AlphaAnimation(start/100f, end/100f);
                alpha.setDuration(400);
                alpha.setFillAfter(true); // Tell it to persist after the animation ends

                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
                colorAnimation.setDuration(400); // milliseconds
                colorAnimation.addUpdateListener(animator -> verifyCard.setCardBackgroundColor((int) animator.getAnimatedValue()));

                verifyCard.startAnimation(alpha);
                colorAnimation.start();
            }

            // Records the new state for the next comparison and disables the card when invalid.
            // Any earlier submit error is also hidden once the user edits.
            verifyCard.setTag(valid);
            verifyCard.setEnabled(valid);
            errorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Persists the choice as well as showing its name, so the stored company network always
     * matches the label.
     */
    private void setSelectedNetwork(NetworkInfoResponse network){
        prefs.setCompanySelectedNetworkInfo(network);
        networkView.setText(network.getName());
    }

    /**
     * Hides the network area when there is no company id, no stored networks, or exactly one.
     * Whenever at least one network exists, the first is selected and stored as the default.
     */
    private void setupNetworks() {
        if(FlavourResourceProvider.getInstance().getCompanyId() == null)
        {
            networkArea.setVisibility(View.GONE);
            return;
        }

        List<NetworkInfoResponse> networks = prefs.getCompanyNetworks();
        if(networks == null || networks.isEmpty())
        {
            networkArea.setVisibility(View.GONE);
            return;
        }

        setSelectedNetwork(networks.get(0));

        if(networks.size() == 1)
        {
            networkArea.setVisibility(View.GONE);
            return;
        }

        // else, if multiple company networks exist, pop a selector to choose between them

        networkArea.setVisibility(View.VISIBLE);
        // Measures with unspecified specs so the card has a measured width before layout; the
        // popup below uses that width.
        networkCard.measure(0, 0);
        networkCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A second click on the card while the popup is open closes it instead of opening
                // another.
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                    pop = null;
                } else {
                    ViewGroup list = PopupWindowHelper.createLayout(SignupPhoneActivity.this);
                    pop = new PopupWindow(list,
                            networkCard.getMeasuredWidth(),
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    pop.setOnDismissListener(() -> {

                    });

                    // Each option's tag carries its network; a click stores that network, then
                    // closes the popup in any case.
                    View.OnClickListener onClick = v1 -> {
                        if (v1.getTag() instanceof NetworkInfoResponse) {
                            NetworkInfoResponse option = (NetworkInfoResponse) v1.getTag();
                            setSelectedNetwork(option);
                        }

                        pop.dismiss();
                    };

                    for (NetworkInfoResponse opt : networks)
                        list.addView(PopupWindowHelper.createItem(SignupPhoneActivity.this, new PopupWindowOption(opt.getName(), opt), onClick));

                    pop.setBackgroundDrawable(new BitmapDrawable());

                    try {
                        // Showing the popup can throw BadTokenException if the activity window is
                        // no longer valid; that is logged instead of crashing.
                        pop.showAsDropDown(networkCard);
                    } catch (WindowManager.BadTokenException e) {
                        Log.e(this.getClass().getName(), e.toString());
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts the cursor back in the phone field every time the screen resumes.
        phoneNumberView.requestFocus();

    }

    /**
     * Strips international prefixes and then the given country code. For example, with countryCode
     * "44", "0044791" loses "00" to give "44791", then "44" to give "791". "+44791" has every "+"
     * removed, then any leading "00", and ends as "791".
     */
    private String clearOutPhoneNumber(String phone, String countryCode) {
        // some clearing out needs to be done
        if (phone.startsWith("00")) {
            phone = phone.replaceFirst("00", "");
        }
        if (phone.startsWith("+")) {
            phone = phone.replace("+", "").replaceFirst("^00", "");
        }
        if (countryCode != null && phone.startsWith(countryCode)) {
            phone = phone.replaceFirst(countryCode, "");
        }
        return phone;
    }

    private void requestHint() {


        HintRequest hintRequest = new HintRequest.Builder().
                setPhoneNumberIdentifierSupported(true)
                .build();
        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                credentialsHandler.getClient(), hintRequest);
        try {
            startIntentSenderForResult(intent.getIntentSender(), RESOLVE_HINT, null, 0, 0, 0);
        } catch (
                Exception e)

        {
            e.printStackTrace();
        }
    }

    /**
     * Request code that matches the hint picker's result in onActivityResult.
     */
    private int RESOLVE_HINT = 111;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The hint result's first three characters are taken as the dialing code; for
        // "+447911123456", "+44" parses to 44. Integer.parseInt accepts the leading plus. Any
        // failure in parsing or in setting the country is logged and leaves the field unchanged.
        if (requestCode == RESOLVE_HINT) {
            if (resultCode == RESULT_OK) {
                Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                String phoneNumber = credential.getId();

                if (!Strings.isNullOrEmpty(phoneNumber) && phoneNumber.startsWith("+")) {
                    // split the leading country code from the rest of the number
                    String cc = phoneNumber.substring(0, 3);
                    String number = phoneNumber.substring(3);

                    try
                    {
                        int phoneCode = Integer.parseInt(cc);

                        // Selecting the country from the code, then resetting to it, keeps the
                        // picker and the formatter's country in step with the hinted number.
                        countryPicker.setDefaultCountryUsingPhoneCode(phoneCode);
                        countryPicker.resetToDefaultCountry();
                        String clipped = clearOutPhoneNumber(number, countryPicker.getDefaultCountryCode());
                        phoneNumberView.setText(clipped);
                    } catch(Exception e)
                    {
                        Log.e(getClass().getName(), e.toString());
                    }


                }
            }
        }
        else if(requestCode == CredentialsHandler.REQUEST_SIGN_IN_REQUIRED) {
            if (resultCode == RESULT_OK) {

                if(data != null && data.hasExtra("com.google.android.gms.credentials.Credential")) {
                    Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    credential.getPassword();
                    Log.e(getClass().getName(), "check");
                }
                Log.e("", "");
            }
        }
    }

    /**
     * Showing the overlay hides the keyboard first. Hiding it fades out over 300 ms and sets GONE
     * only in the fade's end callback, so the overlay stays visible through the fade.
     */
    private void setLoading(boolean loading)
    {
        if(loading)
            hideKeyboard();
        if(loading)
        {
            loadingOverlay.setVisibility(View.VISIBLE);
            ViewUtils.applyFadeAnimation(true, loadingOverlay, 300);
        }
        else
        {
            ViewUtils.applyFadeAnimation(loading, loadingOverlay, 300, () -> loadingOverlay.setVisibility(View.GONE), 0);
        }
    }

    /**
     * Refreshes the company network list before the network selector is built. The overlay is
     * shown with its text hidden during the refresh.
     */
    private class UpdateNetworks extends AsyncTaskEx<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingText.setVisibility(View.GONE);
            setLoading(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // re-request the company networks
            String companyId = FlavourResourceProvider.getInstance().getCompanyId();
            // Without a company id there is nothing to fetch. An invalid response leaves the
            // cached list as it was, and setupNetworks then uses that older list.
            if (companyId != null) {

                WsHTTPResponse<List<NetworkInfoResponse>> companyNetworks = DataplicityServiceImpl.getInstance(SignupPhoneActivity.this)
                        .getCompanyNetworks(FlavourResourceProvider.getInstance().getCompanyId());

                if (companyNetworks.isValid()) {
                    SharedPrefsStorage.getInstance(SignupPhoneActivity.this).setCompanyNetworks(companyNetworks.getExpectedResponse());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Skips all UI work if the screen is already closing while the request ran.
            if(isFinishing())
                return;

            setupNetworks();
            setLoading(false);

            // The loading text returns after 300 ms, the same length as the overlay's fade, so it
            // is not seen during the fade-out.
            loadingText.postDelayed(() -> loadingText.setVisibility(View.VISIBLE), 300);

            phoneNumberView.requestFocus();
            // Shows the keyboard in a posted runnable, after the focus request has been applied to
            // the field.
            phoneNumberView.post(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneNumberView, InputMethodManager.SHOW_IMPLICIT);
            });
        }
    }

    /**
     * Fetches the network info whose privacy policy and terms the footer dialogs show, and stores
     * it in prefs on success.
     */
    private class GetNetworkInfoTask extends AsyncTaskEx<Void, Void, Void>
    {
        WsHTTPResponse<NetworkInfoResponse> response;

        static final int TYPE_TERMS = 1;
        static final int TYPE_PRIVACY = 2;

        int type;
        public GetNetworkInfoTask(int type)
        {
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The fuel-charge flavour looks network info up by region; every other flavour looks
            // it up by network id.
            if("productFuelCharge".equals(BuildConfig.FLAVOR))
            {
                response = service.getNetworkInfoFuelcharge(FlavourResourceProvider.getInstance().getFCRegion());
            } else {
                response = service.getNetworkInfo(FlavourResourceProvider.getInstance().getNetworkId(SignupPhoneActivity.this));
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

            // On failure a short toast always appears; the server's own message is shown as well
            // only in DEV mode.
            if(response.isValid())
            {
                prefs.setNetworkInfo(response.getExpectedResponse());
            } else{
                Toast.makeText(SignupPhoneActivity.this, R.string.signup_error_loading_ni, Toast.LENGTH_SHORT).show();

                if(response.getError() != null)
                {
                    if(prefs.getDevMode())
                    {
                        ViewUtils.showToastDark(SignupPhoneActivity.this, response.getError().getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }


        }
    }

    /**
     * Submits the number for registration. The number and app signature are read on the UI thread
     * before the request runs in the background.
     */
    private class SignupTask extends AsyncTaskEx<Void, Void, Void> {

        private String appHash;
        private String phoneNumber;
        private String prefix;

        WsHTTPResponse<RegisterPhoneResult> response;

        @Override
        protected void onPreExecute() {

            verifyCard.announceForAccessibility("Loading, please wait");
            super.onPreExecute();
            setLoading(true);

            AppSignatureHelper helper = new AppSignatureHelper(SignupPhoneActivity.this);

            List<String> signatures = helper.getAppSignatures();

            // Uses the first app signature hash when one exists; otherwise appHash stays null and
            // is sent that way.
            if(signatures != null && !signatures.isEmpty())
            {
                appHash = signatures.get(0);
            }

            // Removes dashes, pluses and spaces and then prefixes the selected dialing code. For
            // example, "7911 123-456" with "+44" becomes "+447911123456".
            phoneNumber = phoneNumberView.getText().toString().trim();
            phoneNumber = phoneNumber.replace("-", "");
            phoneNumber = phoneNumber.replace("+", "");
            phoneNumber = phoneNumber.replace(" ", "");

            prefix = countryPicker.getSelectedCountryCodeWithPlus();

            phoneNumber = prefix + phoneNumber;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if("productFuelCharge".equals(BuildConfig.FLAVOR))
            {
                response = service.registerPhoneFuelcharge(phoneNumber, FlavourResourceProvider.getInstance().getFCRegion(), appHash);
            } else {
                response = service.registerPhone(phoneNumber, FlavourResourceProvider.getInstance().getNetworkId(SignupPhoneActivity.this), appHash);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // On success the confirmation screen receives the same full number that was sent. On
            // failure the server message is shown, or a fixed message if there is none, and it is
            // announced for accessibility.
            if(response.isValid()) {
                Intent intent = new Intent(SignupPhoneActivity.this, SignupPhoneConfirmActivity.class);
                intent.putExtra(SignupPhoneConfirmActivity.EXTRA_PHONE_NUMBER, phoneNumber);
                startActivity(intent);

            } else {

                if(response.getError() != null) errorView.setText(response.getError().getMessage());
                else
                {
                    errorView.setText("Error validating phone number.");
                }

                errorView.announceForAccessibility(errorView.getText());
                errorView.setVisibility(View.VISIBLE);
            }

            // The overlay is hidden only if this screen is not finishing, including after the
            // confirmation screen has been opened over it.
            if(isFinishing()) return;

            setLoading(false);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLoginDone() {
        // Closes this screen once the base activity reports that login has finished.
        finish();
    }

    /**
     * Clears user data while keeping the developer settings, either flipping or keeping DEV mode,
     * and reloads network info. It then broadcasts a sign-out and relaunches this screen.
     */
    private class ModeSwitchTask extends AsyncTaskEx<Void, Void, Void> {

        ProgressDialog progress;
        /**
         * When true, the task only resets and keeps the current DEV or PROD mode; otherwise it
         * flips the mode.
         */
        boolean justReset=false;

        @Override
        protected void onPreExecute() {

            // Recorded before the background work starts, so the two-second minimum below counts
            // from the moment the switch begins.
            timeStarted = new Date();
            super.onPreExecute();

            if(!isFinishing()) {
                progress = ViewUtils.showIndeterminateProgressDialog(SignupPhoneActivity.this, getString(R.string.profile_logging_out), false);
            }
        }

        Date timeStarted;
        @Override
        protected Void doInBackground(Void... voids) {
            // Reads the four developer settings before clearUserData wipes them, then writes them
            // back afterwards so they survive the reset.
            boolean currentDevMode = prefs.getDevMode();
            boolean currentServiceMode = prefs.getServiceMode();
            boolean currentShowcaseMode = prefs.getShowcaseMode();
            String currentDomain = prefs.getDevDomain();

            prefs.clearUserData();
            if(justReset)
                prefs.setDevMode(currentDevMode);
            else
                prefs.setDevMode(!currentDevMode);

            prefs.setServiceMode(currentServiceMode);

            prefs.setDevDomain(currentDomain);
            prefs.setShowcaseMode(currentShowcaseMode);

            // re-get network info for UI flavour
            WsHTTPResponse<NetworkInfoResponse> response;
            // Network info is fetched again after the mode changes, so the stored info matches the
            // newly selected mode.
            if ("productFuelCharge".equals(BuildConfig.FLAVOR)) {
                response = service.getNetworkInfoFuelcharge(FlavourResourceProvider.getInstance().getFCRegion());
            } else {
                response = service.getNetworkInfo(FlavourResourceProvider.getInstance().getNetworkId(SignupPhoneActivity.this));
            }

            if(response.isValid())
            {
                SharedPrefsStorage.getInstance(SignupPhoneActivity.this).setNetworkInfo(response.getExpectedResponse());
            } else if(response.getError() != null && prefs.getDevMode()) {
                    ViewUtils.showToastDark(SignupPhoneActivity.this, response.getError().getMessage(), Toast.LENGTH_LONG);
            }

            // wait at least 2 seconds in total
            long msToWait = 2000 - (new Date().getTime() - timeStarted.getTime());
            // If the work took 500 ms, msToWait is 1500 and the task sleeps that long. If it took
            // 2000 ms or more, the value is zero or negative and no sleep happens.
            if(msToWait > 0)
                try {
                    Thread.sleep(msToWait);
                } catch (InterruptedException e) {
                    Log.e(this.getClass().getName(), e.toString());
                }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The progress dialog may be null if the screen was already finishing when the task
            // started.
            if(!isFinishing() && progress != null) {
                progress.dismiss();
            }

            // Resets the flavour provider after the new mode and network info are stored and
            // before this screen relaunches.
            FlavourResourceProvider.reset();

            // Broadcasts a sign-out event through the activity receiver action, so other listening
            // screens can react to the cleared user data.
            Intent logoutBroadcast = new Intent(ActivityReceiver.ACTION_ACTIVITY);
            logoutBroadcast.putExtra("eventType", ActivityReceiverDef.EVENT_SIGNOUT);
            sendBroadcast(logoutBroadcast);

            // Starts a fresh copy of this screen and finishes the current one, so the new instance
            // reads the switched mode from prefs.
            Intent intent = new Intent(SignupPhoneActivity.this, SignupPhoneActivity.class);

            startActivity(intent);
            finish();
        }
    }
}
