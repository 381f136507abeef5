/*
 * Shows an order review screen before fuelling, built from site, hose, product, price template,
 * optional custom amount and optional discount that arrive as JSON strings on the launching
 * intent. onCreate parses them, fills the product, hose price, total, tax and discount views, and
 * wires the buttons. onResume looks up the saved default card each time the screen comes back and
 * enables the continue button only when one exists. Continue either starts Google Pay through a
 * shared handler, whose result callback opens the pump unlocking screen with a payment token, or
 * opens that screen directly without a token.
 */
package com.velmetra.fuelfeed.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.GooglePayHandler;
import com.velmetra.fuelfeed.ui.controls.FCTextView;
import com.velmetra.hydip.wear.shared.common.ColorUtils;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.network.messages.FuelHose;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.SiteProduct;

public class ReviewOrderActivity extends AbstractActivity {
    public static final String EXTRA_SITE = "extra_site";
    public static final String EXTRA_PUMP = "extra_pump";
    public static final String EXTRA_PRODUCT = "extra_product";
    public static final String EXTRA_PRODUCT_TEMPLATE = "extra_product_template";
    public static final String EXTRA_CUSTOM_AMOUNT = "extra_custom_amount";
    public static final String EXTRA_DISCOUNT = "extra_discount";

    /**
     * View references are looked up once in onCreate and read later by onResume, so onCreate must
     * have run first.
     */
    View backView;
    FCTextView productNameView;
    TextView hoseInfoView;
    ImageView cardImageView;
    TextView cardNumberView;
    View currentCardHolder;
    ImageView cardTypeView;
    TextView currencyView;
    TextView totalView;
    TextView gstView;
    TextView gstLabel;
    TextView discountInfoView;

    TextView termsView;
    CardView continueCard;

    /**
     * Recomputed on every resume from the saved cards; null means no card is marked default.
     */
    DriverCard defaultCard;
    /**
     * Kept so a second tap on the terms link can hide the dialog already showing before opening a
     * new one.
     */
    AlertDialog currentDialog;

    /**
     * Raw intent strings are kept after parsing because the custom amount and discount are
     * forwarded to the unlocking screen exactly as received, not re-serialized.
     */
    String extraSelectedSite;
    String extraSelectedPump;
    String extraSelectedProduct;
    String extraSelectedProductTemplate;
    String extraSelectedDiscount;
    /**
     * Stays null when the extra is absent, which is how the rest of the class tells "no custom
     * amount" from a given value.
     */
    Double extraCustomAmount;

    FuelSite selectedSite;
    FuelHose selectedHose;
    SiteProduct selectedProduct;
    SiteProduct selectedProductTemplate;
    DiscountGroup selectedDiscount;

    /**
     * The amount shown as the order total: the custom amount when supplied, otherwise the driver
     * profile's value limit.
     */
    Double selectedAmount;

    @Override
    protected String getPageName() {
        return "ReviewOrderPage";
    }

    @Override
    public void requestCloseActivities(Class[] activities) {
        super.requestCloseActivities(activities);

        for(Class clazz : activities) {
            if (this.getClass().equals(clazz)) {
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_order);

        backView = findViewById(R.id.backView);
        productNameView = findViewById(R.id.productNameView);
        hoseInfoView = findViewById(R.id.hoseInfoView);
        cardImageView = findViewById(R.id.cardImageView);
        cardNumberView = findViewById(R.id.cardNumberView);
        currentCardHolder = findViewById(R.id.currentCardHolder);

        cardTypeView = findViewById(R.id.cardTypeView);
        currencyView = findViewById(R.id.currencyView);
        totalView = findViewById(R.id.totalView);
        gstView = findViewById(R.id.gstView);
        gstLabel = findViewById((R.id.gstLabel));
        termsView = findViewById(R.id.termsView);
        continueCard = findViewById(R.id.continueCard);
        discountInfoView = findViewById(R.id.discountInfoView);

        // Each extra is read only when present, so a missing extra leaves its field null rather
        // than a default value.
        if (getIntent() != null) {
            if (getIntent().hasExtra(EXTRA_SITE)) {
                extraSelectedSite = getIntent().getExtras().getString(EXTRA_SITE);
            }
            if (getIntent().hasExtra(EXTRA_PUMP)) {
                extraSelectedPump = getIntent().getExtras().getString(EXTRA_PUMP);
            }
            if (getIntent().hasExtra(EXTRA_PRODUCT)) {
                extraSelectedProduct = getIntent().getExtras().getString(EXTRA_PRODUCT);
            }
            if (getIntent().hasExtra(EXTRA_PRODUCT_TEMPLATE)) {
                extraSelectedProductTemplate = getIntent().getExtras().getString(EXTRA_PRODUCT_TEMPLATE);
            }
            if (getIntent().hasExtra(EXTRA_CUSTOM_AMOUNT)) {
                extraCustomAmount = getIntent().getExtras().getDouble(EXTRA_CUSTOM_AMOUNT);
            }
            if (getIntent().hasExtra(EXTRA_DISCOUNT)) {
                extraSelectedDiscount = getIntent().getExtras().getString(EXTRA_DISCOUNT);
            }
        }

        selectedSite = FuelSite.fromJsonString(extraSelectedSite, FuelSite.class);
        selectedHose = FuelHose.fromJsonString(extraSelectedPump, FuelHose.class);
        selectedProduct = SiteProduct.fromJsonString(extraSelectedProduct, SiteProduct.class);
        selectedProductTemplate = SiteProduct.fromJsonString(extraSelectedProductTemplate, SiteProduct.class);
        // Discount is optional, unlike the four required objects checked below, so it is parsed
        // only when supplied.
        if (extraSelectedDiscount != null) {
            selectedDiscount = DiscountGroup.fromJsonString(extraSelectedDiscount, DiscountGroup.class);
        }
        // The tax rate line is shown only when both the network info and its tax regime are known;
        // otherwise label and value are hidden together.
        if (prefs.getNetworkInfo() != null && prefs.getNetworkInfo().getTaxRegime() != null) {
            gstLabel.setVisibility(View.VISIBLE);
            gstView.setText(prefs.getNetworkInfo().getTaxRegime().getTaxRateDisplay());
            gstView.setVisibility(View.VISIBLE);
        } else {
            gstLabel.setVisibility(View.GONE);
            gstView.setVisibility(View.GONE);
        }

        // Exits before any field is read, because every later step dereferences product, product
        // template, site and hose. The tax label above is set first, so it is configured even on
        // this path.
        if (selectedProduct == null || selectedProductTemplate == null || selectedSite == null || selectedHose == null) {
            Toast.makeText(this, "Error identifying product, hose or site", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
        // A custom amount from the previous screen takes priority over the driver's profile limit.
        // For example, an extra of 50.0 shows a total of 50.0 whatever the profile limit is.
        if (extraCustomAmount != null) {
            selectedAmount = extraCustomAmount;
        } else {
            selectedAmount = prefs.getDriverProfile().getValueLimitDouble();
        }

        // The text is drawn in the product's resolved colour with a one-dp outline in a colour
        // contrasting with it.
        int productColor = ColorUtils.resolveColor(selectedProduct.getProductCode(),selectedProduct.getProductColour());
        int productContrastingColor = ViewUtils.createContrastingColor(productColor);

        productNameView.strokeWidth = ViewUtils.convertDpToPixel(1,this);
        productNameView.strokeColor = productContrastingColor;

        productNameView.setTextColor(productColor);
        productNameView.setText(selectedProduct.getProductName());

        // Like the tax block above, this allows the network info to be missing.
        if (networkInfo != null) {
            String volumeUnit = networkInfo.getVolumeUnit().getUnitLabel();
            volumeUnit = volumeUnit.toLowerCase().substring(0, volumeUnit.length() - 1);
        }
        // The template price is divided by ten before formatting as cents per litre, so a stored
        // price of 1899 shows as "189.9 cpl". Price comes from the template, not the selected
        // product.
        String price = Formats.getDefaultCPLCurrencyFormat().format(selectedProductTemplate.getPrice().doubleValue() / 10.0);
        price += " cpl ";
        hoseInfoView.setText("Hose " + selectedHose.getName() + " - " + price);

        // The currency symbol is left blank when network info is missing; the number itself always
        // uses the Australian currency format.
        totalView.setText((networkInfo != null ? networkInfo.getCurrencySymbol() : "") + Formats.getDefaultAUCurrencyFormat().format(selectedAmount));

        // The discount line shows the group's cents-per-litre value, formatted like the hose price
        // but without the divide by ten; when that value is null the line still shows, with no
        // number before "cpl".
        if (selectedDiscount != null) {
            discountInfoView.setVisibility(View.VISIBLE);
            String discountPrice = "";
            if (selectedDiscount.getValueCpl()!=null){
                discountPrice = Formats.getDefaultCPLCurrencyFormat().format(selectedDiscount.getValueCpl().doubleValue());
            }
            discountInfoView.setText("Discount \u2015 " + discountPrice + " cpl");
        } else {
            discountInfoView.setVisibility(View.GONE);
        }

        backView.setOnClickListener(view -> {
            finish();
        });

        // With no saved cards the tap goes straight to adding a card; otherwise it opens the card
        // selector asking for the chosen card to become default, which onResume then picks up.
        currentCardHolder.setOnClickListener(v -> {
            if (prefs.getCards().isEmpty()) {
                startActivity(new Intent(this, AddCardDetailsActivity.class));
            } else {
                Intent selector = new Intent(this, PaymentSelectionDialog.class);
                selector.putExtra(AddCardDetailsActivity.EXTRA_MAKE_DEFAULT, true);
                startActivity(selector);
            }
        });

        termsView.setOnClickListener(v-> {
            showTerms();
        });


        // Registered once here, so the Google Pay result arrives through this callback rather than
        // as a return value of pay(); the unlocking screen is started from here on that path.
        GooglePayHandler.getInstance().registerPayingActivity(this, new GooglePayHandler.GPResultCallback() {
            @Override
            public void onGooglePayReady(boolean isReady) {
                Log.e(this.getClass().getName(),"onGooglePayReady : " + isReady);
            }

            @Override
            public void onGooglePayResult(GooglePayPaymentMethodLauncher.Result result) {
                // Only a completed payment moves on; canceled and failed results are logged and
                // leave the user on this screen to try again.
                if (result instanceof GooglePayPaymentMethodLauncher.Result.Completed) {
                    // Google Pay ok
                    GooglePayPaymentMethodLauncher.Result.Completed done = (GooglePayPaymentMethodLauncher.Result.Completed) result;
                    // The payment method id from Google Pay is passed on as the token; the card
                    // path in pay() sends no token extra.
                    String token = done.getPaymentMethod().id;
                    Intent unlock = new Intent(ReviewOrderActivity.this, PumpUnlockingActivity.class);
                    unlock.putExtra(PumpUnlockingActivity.EXTRA_SITE, selectedSite.serialize());
                    unlock.putExtra(PumpUnlockingActivity.EXTRA_PRODUCT, selectedProduct.serialize());
                    unlock.putExtra(PumpUnlockingActivity.EXTRA_HOSE, selectedHose.serialize());
                    unlock.putExtra(PumpUnlockingActivity.EXTRA_TOKEN, token);
                    // Same optional forwarding rule as in pay(): custom amount and discount are
                    // added only when they came in with the launching intent.
                    if (extraCustomAmount != null){
                        unlock.putExtra(PumpUnlockingActivity.EXTRA_CUSTOM_AMOUNT,extraCustomAmount);
                    }
                    if (extraSelectedDiscount != null) {
                        unlock.putExtra(PumpUnlockingActivity.EXTRA_DISCOUNT,extraSelectedDiscount);
                    }
                    startActivity(unlock);
                } else if (result instanceof GooglePayPaymentMethodLauncher.Result.Canceled) {
                    // Google Pay canceled
                    Log.e(this.getClass().getName(),"GooglePayPaymentMethodLauncher.Result.Canceled : ");
                } else if (result instanceof GooglePayPaymentMethodLauncher.Result.Failed) {
                    // Error
                    Log.e(this.getClass().getName(),"GooglePayPaymentMethodLauncher.Result.Failed : ");
                }
            }
        });

        continueCard.setOnClickListener(v -> {
            pay();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        defaultCard = null;

        // The first card whose default flag is true wins; a null flag counts as not default.
        for (DriverCard card : prefs.getCards()) {
            if (card.getDefaultCard() != null && card.getDefaultCard()) {
                defaultCard = card;
                break;
            }
        }

        // TODO : move these into resources
        int silverColor = Color.parseColor("#B4B4B4");
        int fcTurquoise = Color.parseColor("#00D1CC");

        // The continue button is enabled only when a default card exists, so pay() cannot run
        // without one even when Google Pay is the preferred method.
        if (defaultCard != null) {
            cardImageView.setImageResource(DriverCard.resolveCardResource(defaultCard.getBrand()));
            // Shows four middle dots followed by the card's last four digits.
            cardNumberView.setText("\u00B7\u00B7\u00B7\u00B7 " + defaultCard.getLastFourDigits());

            continueCard.setCardBackgroundColor(fcTurquoise);

            continueCard.setEnabled(true);
        } else {
            // Without a default card the row becomes an add-payment prompt, and tapping it follows
            // the empty-cards branch above when no cards are saved.
            cardImageView.setImageResource(R.drawable.fc_add_card);
            cardNumberView.setText("Add Payment");

            continueCard.setCardBackgroundColor(silverColor);
            continueCard.setEnabled(false);

        }


    }

    /**
     * Chooses the payment path from the saved Google Pay preference: the Google Pay branch only
     * starts the sheet and returns, while the other branch opens the unlocking screen at once.
     */
    private void pay() {
        if (prefs.getDefaultGooglePay()) {
            GooglePayHandler.getInstance().invokePayment(this);
        } else {
            // The site, product and hose passed on are the parsed objects serialized again, while
            // the discount goes as the original JSON string.
            Intent unlock = new Intent(this, PumpUnlockingActivity.class);
            unlock.putExtra(PumpUnlockingActivity.EXTRA_SITE, selectedSite.serialize());
            unlock.putExtra(PumpUnlockingActivity.EXTRA_PRODUCT, selectedProduct.serialize());
            unlock.putExtra(PumpUnlockingActivity.EXTRA_HOSE, selectedHose.serialize());

            if (extraCustomAmount != null){
                unlock.putExtra(PumpUnlockingActivity.EXTRA_CUSTOM_AMOUNT,extraCustomAmount);
            }

            if (extraSelectedDiscount != null) {
                unlock.putExtra(PumpUnlockingActivity.EXTRA_DISCOUNT,extraSelectedDiscount);
            }
            startActivity(unlock);
        }
    }

    /**
     * Opens a dialog with the network's terms of business; the later setMessage call replaces the
     * earlier one, so the terms text is what shows.
     */
    private void showTerms() {

        NetworkInfoResponse info = prefs.getNetworkInfo();

        // Hides any terms dialog still showing so repeated taps do not stack dialogs.
        if (currentDialog!=null && currentDialog.isShowing()) {
            currentDialog.hide();
            currentDialog = null;
        }

        // Without network info no dialog is shown and the tap has no visible effect.
        if (info != null) {
            currentDialog = new AlertDialog.Builder(this).setMessage(R.string.signup_footer4)
                    .setNegativeButton(R.string.general_ok, null)
                    .setMessage(info.getTermsOfBusiness())
                    .show();
        }

    }

}
