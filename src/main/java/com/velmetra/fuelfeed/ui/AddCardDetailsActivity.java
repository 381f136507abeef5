/*
 * Collects a payment card's holder name, number, expiry and CVC, turns the digits into a Stripe
 * card token, and registers that token with the backend as a personal or business card. Every edit
 * to a field runs through its TextWatcher into handleButtonValidState, which rebuilds
 * currentCardParams and enables or disables the confirm button. Pressing confirm runs sendCard,
 * which asks Stripe for a token and passes it to SendTokenTask, which adds the card, refreshes the
 * stored card list and optionally makes the new card the default. A shared Espresso counter is
 * raised when sending starts and lowered on every exit path, so UI tests can wait for the round
 * trip.
 */
package com.velmetra.fuelfeed.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardBrand;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.ExpirationDate;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardNumberEditText;
import com.stripe.android.view.CvcEditText;
import com.stripe.android.view.ExpiryDateEditText;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.MultiTrackingHandler;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;

import java.util.List;
import java.util.regex.Pattern;

public class AddCardDetailsActivity extends AbstractActivity {

    /**
     * Card security code rule: three or four digits and nothing else, so "123" and "1234" match
     * while "12" or "12a" do not.
     */
    private final String patternCCV = "[0-9]{3,4}";

    private final String patternDate = "[0-9]{2}\\/[0-9]{2}";

    /**
     * Last card parameters built from a form that passed the number, date and CVC checks; sendCard
     * does nothing while this is still null.
     */
    CardParams currentCardParams;

    /**
     * Card type chosen with the personal/business buttons, read by SendTokenTask when it registers
     * the card.
     */
    boolean formCardTypeBusiness;

    private final int MAX_FORMATTED_CARD_NUMBER_LENGTH = 19; // 4x4 with spaces

    private final int MAX_FORMATTED_DATE_LENGTH = 5; // 2x2 with slash

    /**
     * CVC length for every brand except American Express, which the CVC watcher allows four
     * digits.
     */
    private final int MAX_FORMATTED_CVC_LENGTH = 3;

    EditText inputName;

    CardNumberEditText inputCardNumber;

    CardView confirmCard;

    ExpiryDateEditText inputDate;

    CvcEditText inputCCV;

    View backView;

    LinearLayout buttonPersonal;

    ImageView buttonImagePersonal;

    LinearLayout buttonBusiness;

    ImageView buttonImageBusiness;

    ScrollView mainScroll;

    View loadingOverlay;

    ImageView cardImageView;

    ImageView cardPhotoImageView;

    TextView ccvErrorView;

    TextView dateErrorView;

    TextView nameErrorView;

    TextView cardErrorView;

    TextView sendErrorView;

    TextView buttonLabelPersonal;

    TextView buttonLabelBusiness;

    View titleWrapper;

    public static final String EXTRA_SITE = "site";

    public static final String EXTRA_MAKE_DEFAULT = "extraMakeDefault";

    /**
     * Site parsed from the EXTRA_SITE JSON; when present, a successful add opens the pump
     * selection screen for it.
     */
    FuelSite siteToRedirectTo;

    /**
     * When true, the newly added card is made the default after it is registered.
     */
    boolean extraMakeDefault = false;

    /**
     * Natural height of the scroll view, recorded once after layout and used as the base when the
     * keyboard shrinks it.
     */
    int scrollMeasuredHeight;

    @Override
    protected String getPageName() {
        return "AddCardPage";
    }

    /**
     * Static, so every instance of this screen and the test code share one busy counter.
     */
    private static CountingIdlingResource idlingResource;

    /**
     * Creates the counter lazily on first use, named after this class, and then always returns the
     * same instance.
     */
    public static CountingIdlingResource getIdlingResource() {
        if (idlingResource == null) {
            idlingResource = new CountingIdlingResource(AddCardDetailsActivity.class.getName(), true);
        }
        return idlingResource;
    }

    /**
     * Decrement the idling resource if it is busy
     */
    private void calmIdlingResources() {
        // Lowers the counter only while it is busy, so an extra call cannot push it below zero.
        if (!getIdlingResource().isIdleNow()) {
            getIdlingResource().decrement();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card_details);

        // Both extras are optional; without them no site is stored and the make-default flag stays
        // false.
        if (getIntent() != null && getIntent().getExtras() != null) {
            String siteRawData = getIntent().getExtras().getString(EXTRA_SITE);
            extraMakeDefault = getIntent().getExtras().getBoolean(EXTRA_MAKE_DEFAULT, false);
            siteToRedirectTo = FuelSite.fromJsonString(siteRawData, FuelSite.class);
        }

        loadingOverlay = findViewById(R.id.loadingOverlay);

        ccvErrorView = findViewById(R.id.ccvErrorView);
        dateErrorView = findViewById(R.id.dateErrorView);
        nameErrorView = findViewById(R.id.nameErrorView);
        cardErrorView = findViewById(R.id.cardErrorView);
        sendErrorView = findViewById(R.id.sendErrorView);
        buttonLabelPersonal = findViewById(R.id.buttonLabelPersonal);
        buttonLabelBusiness = findViewById(R.id.buttonLabelBusiness);
        backView = findViewById(R.id.backView);
        inputName = findViewById(R.id.inputName);
        inputCardNumber = findViewById(R.id.inputCardNumber);
        inputDate = findViewById(R.id.inputDate);
        inputCCV = findViewById(R.id.inputCCV);
        buttonPersonal = findViewById(R.id.buttonPersonal);
        buttonImagePersonal = findViewById(R.id.buttonImagePersonal);
        buttonBusiness = findViewById(R.id.buttonBusiness);
        buttonImageBusiness = findViewById(R.id.buttonImageBusiness);
        confirmCard = findViewById(R.id.confirmCard);
        mainScroll = findViewById(R.id.mainScroll);
        cardImageView = findViewById(R.id.cardImageView);
        cardPhotoImageView = findViewById(R.id.cardPhotoImageView);
        titleWrapper = findViewById(R.id.titleWrapper);

        // Shows the generic card icon until the number watcher can detect a brand.
        cardImageView.setImageResource(CardBrand.Unknown.getIcon());

        backView.setOnClickListener(v -> finish());

        inputName.addTextChangedListener(nameWatcher);
        inputCardNumber.addTextChangedListener(cardNumberWatcher);
        inputDate.addTextChangedListener(dateWatcher);
        inputCCV.addTextChangedListener(ccvWatcher);

        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        inputCardNumber.setTypeface(fontRegular);
        inputDate.setTypeface(fontRegular);
        inputCCV.setTypeface(fontRegular);

        // The tag holds the button's last shown validity. Starting it as true means the first
        // validity check, on an empty form, sees a change and animates the button into its faded,
        // disabled look.
        confirmCard.setTag(Boolean.valueOf(true));
        confirmCard.post(() -> {
            // Initially make the button "disabled"
            handleButtonValidState();
        });

        // Calculate the scroll's height
        mainScroll.measure(0, 0);
        // Measuring with a zero spec, which is the UNSPECIFIED mode, gives the views their
        // unconstrained content height rather than a size fitted to the screen.
        titleWrapper.measure(0, 0);

        // Save the measured height
        mainScroll.post(() -> {
            // Read inside post so the value is taken after the view has been measured; the
            // keyboard handler below depends on it.
            scrollMeasuredHeight = mainScroll.getMeasuredHeight();
        });
        // Find height change on keyboard open / close and adjust the scroll's height accordingly
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Reused on every layout pass; it receives the part of the window not covered
                    // by the keyboard or system bars.
                    private final Rect windowVisibleDisplayFrame = new Rect();
                    // Zero until the first layout pass, so that first pass only records a height
                    // and never resizes the scroll view.
                    private int lastVisibleDecorViewHeight;

                    @Override
                    public void onGlobalLayout() {
                        // A smaller visible frame than last time means the keyboard opened; a
                        // larger one means it closed; an equal height leaves the layout alone.
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                        final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
                        if (lastVisibleDecorViewHeight != 0) {
                            if (lastVisibleDecorViewHeight > visibleDecorViewHeight) {
                                // calculate keyboard height
                                mainScroll.post(() -> {
                                    // The keyboard height is the part of the decor view below the
                                    // visible frame, for example a 2000 px decor view whose
                                    // visible frame ends at 1200 gives 800.
                                    final int currentKeyboardHeight = getWindow().getDecorView().getHeight() - windowVisibleDisplayFrame.bottom;
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mainScroll.getLayoutParams();
                                    // Shrinks the scroll so its content stays reachable above the
                                    // keyboard. For example, a natural height of 1500, an 800 px
                                    // keyboard and a 200 px title give 1500 - 800 + 200 = 900.
                                    layoutParams.height = scrollMeasuredHeight - currentKeyboardHeight + titleWrapper.getMeasuredHeight();
                                    mainScroll.setLayoutParams(layoutParams);
                                });
                            } else if (lastVisibleDecorViewHeight < visibleDecorViewHeight) {
                                mainScroll.post(() -> {
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mainScroll.getLayoutParams();
                                    // Once the keyboard closes the scroll view again fills its
                                    // parent instead of keeping the reduced keyboard-open height.
                                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                                    mainScroll.setLayoutParams(layoutParams);
                                });
                            }
                        }
                        lastVisibleDecorViewHeight = visibleDecorViewHeight;
                    }
                });

        // Both buttons route through setCardType, which keeps the field, the backgrounds, the
        // tints and the accessibility labels in step.
        buttonPersonal.setOnClickListener(v -> setCardType(false));
        buttonPersonal.setContentDescription("Personal, selected");
        buttonBusiness.setOnClickListener(v -> setCardType(true));
        buttonPersonal.setContentDescription("Business");

        // The keyboard is shown only if the name field really took focus.
        if (inputName.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputName, InputMethodManager.SHOW_IMPLICIT);
        }

        confirmCard.setOnClickListener(v -> sendCard());
        // Applies the default personal selection to the buttons before the user touches them, then
        // hides all error labels.
        setCardType(false);
        clearErrors();
    }

    private void setLoading(boolean toggle) {
        // Skips view changes once the activity is closing, since the callbacks that call this can
        // arrive after finish.
        if (isFinishing()) {
            return;
        }

        loadingOverlay.setVisibility(toggle ? View.VISIBLE : View.GONE);

    }

    /**
     * Stores the chosen type and restyles both buttons as a pair: the selected one gets the filled
     * background, a white icon tint and white label, the other the bordered background, no tint
     * and the normal text colour.
     */
    private void setCardType(boolean business) {
        formCardTypeBusiness = business;
        buttonPersonal.setBackgroundResource(business ? R.drawable.fc_rounded_border_button : R.drawable.fc_rounded_border_button_selected);


        if (!business) {
            buttonPersonal.setContentDescription("Personal, selected");
            buttonBusiness.setContentDescription("Business");
            buttonImagePersonal.setColorFilter(ContextCompat.getColor(this, R.color.white),
                    android.graphics.PorterDuff.Mode.SRC_ATOP);
            buttonPersonal.announceForAccessibility("Selected personal");
        } else {
            buttonPersonal.setContentDescription("Personal");
            buttonBusiness.setContentDescription("Business, selected");
            buttonBusiness.announceForAccessibility("Selected business");
            buttonImagePersonal.setColorFilter(null);
        }
        buttonLabelPersonal.setTextColor(ContextCompat.getColor(this, business ? R.color.usual_text_color : R.color.white));
        buttonBusiness.setBackgroundResource(business ? R.drawable.fc_rounded_border_button_selected : R.drawable.fc_rounded_border_button);

        if (business) {
            buttonImageBusiness.setColorFilter(ContextCompat.getColor(this, R.color.white),
                    android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            buttonImageBusiness.setColorFilter(null);
        }
        buttonLabelBusiness.setTextColor(ContextCompat.getColor(this, !business ? R.color.usual_text_color : R.color.white));
    }

    private void sendCard() {
        // With no parameters built yet there is nothing to tokenise, so the press is ignored.
        if (currentCardParams != null) {
            // The counter is raised here and lowered again after the backend result is handled, or
            // right away if creating the Stripe client or the token fails.
            getIdlingResource().increment();
            NetworkInfoResponse configuration = prefs.getNetworkInfo();
            // The publishable key comes from the stored network configuration; with no
            // configuration or no key it is null.
            String apiKey = configuration != null && configuration.getStripePublicKey() != null ? configuration.getStripePublicKey() : null;
            try {
                // Building the Stripe client or requesting the token can throw
                // IllegalArgumentException, for example with a missing key, and the catch below
                // handles that case.
                Stripe stripe = new Stripe(this, apiKey);
                confirmCard.announceForAccessibility("Adding new card, please wait");
                setLoading(true);
                stripe.createCardToken(currentCardParams, new ApiResultCallback<Token>() {
                    @Override
                    public void onSuccess(Token token) {
                        // The backend call happens in SendTokenTask, which lowers the test counter
                        // when it finishes, so this success path leaves the counter raised.
                        new SendTokenTask(token).execute();
                    }

                    @Override
                    public void onError(Exception error) {
                        // Lowered before the finishing check so the counter is released even if
                        // the screen has already closed.
                        calmIdlingResources();
                        if (isFinishing()) {
                            return;
                        }

                        // Any earlier backend error is hidden because the Stripe message is shown
                        // as a toast instead.
                        sendErrorView.setVisibility(View.INVISIBLE);
                        Toast.makeText(AddCardDetailsActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        setLoading(false);
                    }
                });
            } catch (IllegalArgumentException ex) {
                // Same clean-up as the token error callback, but with a fixed error string rather
                // than Stripe's message.
                calmIdlingResources();
                if (isFinishing()) {
                    return;
                }

                sendErrorView.setVisibility(View.INVISIBLE);
                Toast.makeText(AddCardDetailsActivity.this, getString(R.string.stripe_token_error), Toast.LENGTH_LONG).show();
                setLoading(false);
            }
        }
    }

    private void clearErrors() {
        ccvErrorView.setVisibility(View.INVISIBLE);
        dateErrorView.setVisibility(View.INVISIBLE);
        nameErrorView.setVisibility(View.INVISIBLE);
        cardErrorView.setVisibility(View.INVISIBLE);
        sendErrorView.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs after every field edit and once after the first layout. It returns true only when the
     * number passes Stripe's check, the CVC matches patternCCV, the date is valid and the name is
     * not blank, and it leaves the button's look, its enabled state and currentCardParams in line
     * with that result.
     */
    private boolean handleButtonValidState() {
        clearErrors();

        // Values are trimmed, so a name made only of spaces counts as empty.
        String fullCardNumber = inputCardNumber.getText().toString().trim();
        String ccv = inputCCV.getText().toString().trim();
        String cardName = inputName.getText().toString().trim();

        boolean cardParamsBuilt;

        boolean
                isValid = inputCardNumber.isCardNumberValid() && Pattern.compile(patternCCV).matcher(ccv).matches() && inputDate.isDateValid() && !cardName.isEmpty();

        int[] datePieces;

        // The parsed expiry, or null when the text cannot be read as a date.
        ExpirationDate.Validated validatedDate = inputDate.getValidatedDate();

        if (validatedDate != null) {
            datePieces = new int[2];
            datePieces[0] = validatedDate.component1();
            datePieces[1] = validatedDate.component2();
        } else {
            datePieces = null;
        }

        // The card parameters need only the number, the date and the CVC, so they are built even
        // while the name is still empty; that case shows the name error while the button stays
        // disabled.
        if (datePieces != null && Pattern.compile(patternCCV).matcher(ccv).matches() &&
                inputCardNumber.isCardNumberValid() && inputDate.isDateValid()) {
            cardParamsBuilt = true;
            // Strips the grouping spaces, so "4242 4242 4242 4242" becomes "4242424242424242".
            fullCardNumber = fullCardNumber.replace(" ", "");

            // The first and second components of the parsed date are passed as month and year.
            currentCardParams = new CardParams(
                    fullCardNumber.replace(" ", ""), datePieces[0], datePieces[1], ccv);

            if (cardName.isEmpty()) {
                nameErrorView.announceForAccessibility(nameErrorView.getText());
                nameErrorView.setVisibility(View.VISIBLE);
            }

        } else {
            cardParamsBuilt = false;
        }

        if (cardParamsBuilt && !inputCardNumber.isCardNumberValid()) {
            cardErrorView.announceForAccessibility(cardErrorView.getText());
            cardErrorView.setVisibility(View.VISIBLE);
            isValid = false;
        }

        if (cardParamsBuilt && !inputDate.isDateValid()) {
            dateErrorView.announceForAccessibility(dateErrorView.getText());
            dateErrorView.setVisibility(View.VISIBLE);
            isValid = false;
        }

        // Compares the button's previous validity with the new one so the animations run only when
        // the state flips, not on every keystroke.
        Object tag = confirmCard.getTag();

        if (tag instanceof Boolean && ((Boolean) tag).booleanValue() != isValid) {
            int validColor = Color.parseColor("#00D1CC");
            int invalidColor = Color.parseColor("#B4B4B4");

            // Becoming valid fades from 0.4 to full opacity, and becoming invalid fades the other
            // way; setFillAfter keeps the final opacity once the 400 ms animation ends.
            float start = isValid ? 0.4f : 1.0f;
            float end = isValid ? 1.0f : 0.4f;

            AlphaAnimation fadeAnimation = new AlphaAnimation(start, end);

            fadeAnimation.setDuration(400);
            fadeAnimation.setFillAfter(true);

            // Blends the card background between the two colours over the same 400 ms, in the same
            // direction as the fade.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), isValid ? invalidColor : validColor, isValid ? validColor : invalidColor);

            colorAnimation.setDuration(400); // milliseconds
            colorAnimation.addUpdateListener(animator -> confirmCard.setCardBackgroundColor((int)animator.getAnimatedValue()));


            confirmCard.startAnimation(fadeAnimation);
            colorAnimation.start();
        }
        // Records the new validity for the next comparison; disabling the button also stops
        // sendCard from running on an incomplete form.
        confirmCard.setTag(isValid);
        confirmCard.setEnabled(isValid);
        return isValid;
    }

    /**
     * Only the finished text matters, so every change to the name simply rechecks the form.
     */
    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            handleButtonValidState();
        }
    };

    private final TextWatcher cardNumberWatcher = new TextWatcher() {
        boolean isDelete;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            isDelete = before > count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Swaps the icon beside the number to the brand Stripe detects from the digits typed
            // so far.
            CardBrand brand = inputCardNumber.getCardBrand();

            if (brand != null) {
                cardImageView.setImageResource(brand.getIcon());
            }

            // A complete, valid number moves focus on to the expiry date.
            if (inputCardNumber.isCardNumberValid()) {
                inputDate.requestFocus();
            }
            handleButtonValidState();
        }
    };

    /**
     * Limits the CVC to the length of the detected brand, closes the keyboard when the code is
     * complete, and then rechecks the form.
     */
    private final TextWatcher ccvWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // American Express cards have a four-digit code, other brands three.
            int maxCvcLength = inputCardNumber.getCardBrand() == CardBrand.AmericanExpress ? 4 : MAX_FORMATTED_CVC_LENGTH;
            // Once all the CVC digits are entered, the keyboard is hidden because this is the last
            // field.
            if (s.length() == maxCvcLength) {
                inputCCV.clearFocus();
                hideKeyboard();
            }

            // Longer input is cut to the code's length. The setText call fires this watcher again
            // with the shortened text.
            if (s.length() > maxCvcLength) {
                inputCCV.setText(s.toString().substring(0, maxCvcLength));
            }
            handleButtonValidState();
        }
    };

    /**
     * Moves focus to the CVC once the expiry is complete, cuts anything longer than "MM/YY" and
     * rechecks the form.
     */
    private final TextWatcher dateWatcher = new TextWatcher() {
        boolean isDelete;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            isDelete = before > count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Five characters is the full "MM/YY" form, so focus moves on even if the date is not
            // valid.
            if (s.length() >= MAX_FORMATTED_DATE_LENGTH) {
                inputCCV.requestFocus();
            }

            // Cuts extra input, for example "12/345" to "12/34"; setText runs this watcher again
            // with the shorter text.
            if (s.length() > MAX_FORMATTED_DATE_LENGTH) {
                inputDate.setText(s.toString().substring(0, MAX_FORMATTED_DATE_LENGTH));
            }

            // A valid date also moves focus, which covers input that is complete in fewer than
            // five characters.
            if (inputDate.isDateValid()) {
                inputCCV.requestFocus();
            }
            handleButtonValidState();
        }
    };

    /**
     * Registers one Stripe token with the backend and keeps the backend response so onPostExecute
     * can decide between leaving the screen and showing the error.
     */
    private class SendTokenTask extends AsyncTaskEx<Void, Void, Void> {

        Token token;

        WsHTTPResponse<DriverCard> response;

        public SendTokenTask(Token token) {
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends only the token id and the chosen card type; the card details themselves stay
            // with Stripe.
            response = service.addCard(token.getId(), formCardTypeBusiness ? DriverCard.CARD_TYPE_BUSINESS : DriverCard.CARD_TYPE_PERSONAL);

            if (response.isValid()) {
                // Track only successfully added cards
                MultiTrackingHandler.sendEvent("paymentInformation");
                // After a successful add the full card list is fetched and stored, so other
                // screens see the new card.
                WsHTTPResponse<List<DriverCard>> cardsResponse = service.getCards();

                if (cardsResponse.isValid()) {
                    List<DriverCard> cards = cardsResponse.getExpectedResponse();
                    prefs.setCards(cards);
                    // The default is set only when the caller asked for it and the list fetch
                    // succeeded.
                    if (extraMakeDefault) {
                        for (DriverCard card : cards) {
                            // The new card is found by matching its last four digits against the
                            // token's; the first card whose digits contain them is the one chosen.
                            if (card.getLastFourDigits() != null && card.getLastFourDigits().contains(token.getCard().getLast4())) {
                                service.setDefaultCard(card);
                                // Reload the cards so the stored list reflects the new default
                                WsHTTPResponse<List<DriverCard>> refreshedCards = service.getCards();
                                if (refreshedCards.isValid()) {
                                    prefs.setCards(refreshedCards.getExpectedResponse());
                                }
                                // Stops after the first match so at most one card is made the
                                // default.
                                break;
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The last step of a send, so the test counter raised in sendCard is lowered here.
            calmIdlingResources();
            if (response.isValid()) {
                // With a site passed in, the pump selection screen opens for that site before this
                // screen closes.
                if (siteToRedirectTo != null) {
                    Intent intent = new Intent(AddCardDetailsActivity.this, SelectPumpActivity.class);
                    intent.putExtra(EXTRA_SITE, siteToRedirectTo.serialize());
                    startActivity(intent);
                }

                confirmCard.announceForAccessibility("New card has been added successfully, going back to previous page");
                // Callers get RESULT_OK, and the screen closes whether or not a site redirect was
                // started.
                setResult(RESULT_OK);
                finish();

            } else {
                // On failure the backend's error message is shown and read out, and the overlay is
                // removed so the user can try again.
                sendErrorView.setVisibility(View.VISIBLE);
                sendErrorView.setText(response.getError().getMessage());
                sendErrorView.announceForAccessibility(sendErrorView.getText());
                setLoading(false);
            }
        }
    }
}
