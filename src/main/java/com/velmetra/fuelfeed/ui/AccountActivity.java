/*
 * Shows the signed-in driver's account page: profile name and email, the default payment card, the
 * default billing address, and links to settings, legal text, help and sign-out. onCreate binds
 * the views and wires the click handlers once. Each onResume fills the fields right away from the
 * cached data in prefs, then starts a background load of profile and cards and fills them again
 * when it finishes. The defaultCard and defaultAddress fields are set during filling and read by
 * the click handlers. A static counting idling resource is raised before that load and lowered
 * after it, so UI tests wait for the refresh.
 */
package com.velmetra.fuelfeed.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.google.android.gms.common.util.Strings;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.MultiTrackingHandler;
import com.velmetra.fuelfeed.ui.controls.FCTextView;
import com.velmetra.fuelfeed.ui.controls.MenuBarControl;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.DriverBillingAddress;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;

import java.util.List;

public class AccountActivity extends AbstractActivity {
    public static String URL_MAIN_LINK = "https://mainsite.example";
    public static String URL_SUPPORT_LINK = "https://docs.helpsite.example";

    /**
     * Request code for the delete-account dialog; onActivityResult matches on it to tell that
     * result apart from others.
     */
    private final static int DELETE_ACCOUNT_REQUEST = 80;

    TextView versionLabel;
    AlertDialog currentDialog;

    MenuBarControl menuBar;

    View accountInfoView;
    TextView userNameView;
    TextView userEmailView;
    View completeProfileView;
    View completeProfileViewHolder;
    TextView userPlaceholderView;

    View currentCardHolder;
    ImageView cardMoreView;
    ImageView cardImageView;
    TextView cardNumberView;
    TextView cardExpiryView;

    View billingInfoView;
    FCTextView addressLine1View;
    TextView addressLine2View;
    ImageView addressMoreView;

    View whatIsFCView;
    View vehicleTypesView;
    View helpCentreView;
    View termsView;
    View privacyView;
    View logoutView;

    View loadingOverlay;
    View deleteAccountView;
    View notificationsView;
    View myDiscountsView;

    TextView devInfoLabel;

    /**
     * Both are recomputed on every fillProfileFields call; null means no default was found, which
     * switches the card and address rows to their "add" state.
     */
    DriverCard defaultCard;
    DriverBillingAddress defaultAddress;

    /**
     * Static, so every instance of this activity shares one counter; tests get it through
     * getIdlingResource.
     */
    private static CountingIdlingResource idlingResource;

    /**
     * Creates the resource lazily on first use; the true argument turns on the resource's debug
     * logging of counter changes.
     */
    public static CountingIdlingResource getIdlingResource() {
        if (idlingResource == null) {
            idlingResource = new CountingIdlingResource(AccountActivity.class.getName(), true);
        }
        return idlingResource;
    }

    /**
     * Lowers the counter only when it is above zero. CountingIdlingResource throws if decremented
     * below zero, so a post-execute with no matching increment cannot crash.
     */
    private void calmIdlingResources() {
        if (!getIdlingResource().isIdleNow()) {
            getIdlingResource().decrement();
        }
    }

    @Override
    protected String getPageName() {
        return "AccountPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        menuBar = (MenuBarControl) findViewById(R.id.menuBar);

        accountInfoView = findViewById(R.id.accountInfoView);
        userNameView = (TextView) findViewById(R.id.userNameView);
        userEmailView = (TextView) findViewById(R.id.userEmailView);
        cardMoreView = (ImageView) findViewById(R.id.cardMoreView);
        userPlaceholderView = (TextView) findViewById(R.id.userPlaceholderView);
        completeProfileView = findViewById(R.id.completeProfileView);
        completeProfileViewHolder = findViewById(R.id.completeProfileViewHolder);

        vehicleTypesView = findViewById(R.id.vehicleTypesView);

        currentCardHolder = findViewById(R.id.currentCardHolder);

        addressMoreView = (ImageView) findViewById(R.id.addressMoreView);
        cardImageView = (ImageView) findViewById(R.id.cardImageView);
        cardNumberView = (TextView) findViewById(R.id.cardNumberView);
        cardExpiryView = (TextView) findViewById(R.id.cardExpiryView);
        billingInfoView = findViewById(R.id.billingInfoView);
        addressLine1View = (FCTextView) findViewById(R.id.addressLine1View);
        addressLine2View = (TextView) findViewById(R.id.addressLine2View);

        whatIsFCView = findViewById(R.id.whatIsFCView);

        helpCentreView = findViewById(R.id.helpCentreView);
        termsView = findViewById(R.id.termsView);
        privacyView = findViewById(R.id.privacyView);
        logoutView = findViewById(R.id.logoutView);

        versionLabel = (TextView) findViewById(R.id.versionLabel);

        loadingOverlay = findViewById(R.id.loadingOverlay);

        devInfoLabel = (TextView) findViewById(R.id.devInfoLabel);

        deleteAccountView = findViewById(R.id.deleteAccountView);
        notificationsView = findViewById(R.id.notificationsView);
        myDiscountsView = findViewById(R.id.myDiscountsView);

        // Label reads the localized "version" prefix, a space, then the formatted app version.
        versionLabel.setText(getString(R.string.menu_version) + " " + ViewUtils.getFormattedVersion(this));

        // Shows the loading overlay before sign-out starts; the sign-out task is given this
        // activity and handles what follows.
        logoutView.setOnClickListener((v) -> {
            loadingOverlay.setVisibility(View.VISIBLE);
            new CommonTasks.SignoutTask(this).execute();
        });

        notificationsView.setOnClickListener((v) -> {
            Intent intent = new Intent(this, NotificationsActivity.class);
            startActivity(intent);
        });

        myDiscountsView.setOnClickListener((v) -> {
            Intent intent = new Intent(this, MyDiscountsActivity.class);
            startActivity(intent);
        });

        // Started for a result so onActivityResult can sign out only when the user confirms
        // deletion.
        deleteAccountView.setOnClickListener((v) -> {
            Intent intent = new Intent(this, DeleteAccountDialog.class);
            startActivityForResult(intent, DELETE_ACCOUNT_REQUEST);
        });

        View.OnClickListener goToProfile = (v) -> startActivity(new Intent(this, AccountProfileActivity.class));
        accountInfoView.setOnClickListener(goToProfile);
        completeProfileView.setOnClickListener(goToProfile);

        // With a default billing address, the user goes to the billing screen; with none, straight
        // to the screen that creates an address. The choice uses whatever defaultAddress held at
        // the last fill.
        billingInfoView.setOnClickListener((v) -> {
            Intent intent;
            if (defaultAddress != null) {
                intent = new Intent(this, AccountBillingActivity.class);
            } else {
                intent = new Intent(this, AccountBillingAddressActivity.class);
            }
            startActivity(intent);
        });

        // Reads the saved cards at click time. Null or empty opens card entry; one or more opens
        // the card picker.
        currentCardHolder.setOnClickListener((v) -> {
            Intent intent;
            boolean haveCards = prefs.getCards() != null && !prefs.getCards().isEmpty();
            if (haveCards) {
                intent = new Intent(this, PaymentSelectionDialog.class);
            } else {
                intent = new Intent(this, AddCardDetailsActivity.class);
            }
            startActivity(intent);
        });

        // Closes any terms or privacy dialog still open so at most one is tracked in
        // currentDialog. Without network info in prefs, nothing is shown.
        termsView.setOnClickListener((v) -> {
            NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.hide();
                currentDialog = null;
            }
            if (networkInfo != null) {
                // The second setMessage replaces the first, so the dialog shows the network's
                // terms-of-business text with a single OK button that just closes it.
                currentDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.signup_footer4)
                        .setNegativeButton(R.string.general_ok, null)

                        .setMessage(networkInfo.getTermsOfBusiness())
                        .show();
            }
        });

        privacyView.setOnClickListener((v) -> {
            NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.hide();
                currentDialog = null;
            }
            if (networkInfo != null) {
                // Same pattern as the terms dialog: the later setMessage wins, so the network's
                // privacy policy text is shown.
                currentDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.signup_footer2)
                        .setNegativeButton(R.string.general_ok, null)

                        .setMessage(networkInfo.getPrivacyPolicy())
                        .show();
            }
        });

        whatIsFCView.setOnClickListener((v) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(URL_MAIN_LINK));
            startActivity(intent);
        });

        helpCentreView.setOnClickListener((v) -> {
            MultiTrackingHandler.sendEvent("helpCentre");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(URL_SUPPORT_LINK));
            startActivity(intent);
        });

        vehicleTypesView.setOnClickListener((v) -> startActivity(new Intent(this, VehicleSelectionActivity.class)));

        // In service mode the label shows "DEV" or "PRODUCTION" from the dev-mode flag, plus the
        // API domain, e.g. "Service mode DEV\nBranch: <domain>". Outside service mode it is
        // hidden.
        if (prefs.getServiceMode()) {
            devInfoLabel.setVisibility(View.VISIBLE);

            String mode = prefs.getDevMode() ? "DEV" : "PRODUCTION";

            String apiDomain = DataplicityServiceImpl.getInstance(this).getApiDomain();
            String text = "Service mode " + mode + "\nBranch: " + apiDomain;
            devInfoLabel.setText(text);
        } else {
            devInfoLabel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled dialog, is ignored; only a confirmed deletion
        // signs out, with the same overlay and task as the logout row.
        if (requestCode == DELETE_ACCOUNT_REQUEST && resultCode == Activity.RESULT_OK) {
            loadingOverlay.setVisibility(View.VISIBLE);
            new CommonTasks.SignoutTask(this).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so data changed on the profile, card or address
        // screens shows up here.
        menuBar.markProfile();

        // Incremented before the task starts and decremented in onPostExecute, so tests stay
        // blocked until the refreshed data is drawn.
        getIdlingResource().increment();
        new CommonTasks.LoadProfileAndCardsTask(this, new CommonTasks.CommonTaskListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Object param) {
                calmIdlingResources();
                fillProfileFields();
            }
        }).execute();

        // Fills from the cached prefs at once, so the page is not blank while the task runs; the
        // callback above fills again with the loaded data.
        fillProfileFields();
    }

    /**
     * Reads profile, cards and billing addresses from prefs and sets text, visibility and colours.
     * It can run more than once per resume, so every branch sets its views fully.
     */
    private void fillProfileFields() {
        // Cleared before the profile check, so a missing profile still leaves defaultAddress null
        // and the billing row opens address creation.
        defaultAddress = null;

        DriverProfile driverProfile = prefs.getDriverProfile();
        if (driverProfile == null) {
            return;
        }

        boolean isProfileFilled = true;

        // Joins the non-blank names with one space only when both are present: "Ann" + "Lee" gives
        // "Ann Lee"; a blank first name with "Lee" gives "Lee"; both blank shows the placeholder
        // instead.
        String username = "";
        if (!Strings.isEmptyOrWhitespace(driverProfile.getFirstName())) {
            username = username + driverProfile.getFirstName();
        }
        if (!Strings.isEmptyOrWhitespace(driverProfile.getLastName())) {
            String separator = username.isEmpty() ? "" : " ";
            username = username + separator + driverProfile.getLastName();
        }
        if (!Strings.isEmptyOrWhitespace(username)) {
            userNameView.setText(username);
            userNameView.setVisibility(View.VISIBLE);
            userPlaceholderView.setVisibility(View.GONE);
        } else {
            userNameView.setVisibility(View.GONE);
            userPlaceholderView.setVisibility(View.VISIBLE);
            isProfileFilled = false;
        }
        if (!Strings.isEmptyOrWhitespace(driverProfile.getEmail())) {
            userEmailView.setText(driverProfile.getEmail());
            userEmailView.setVisibility(View.VISIBLE);
        } else {
            userEmailView.setVisibility(View.GONE);
            isProfileFilled = false;
        }

        // Profile counts as filled only if name, email and phone are all non-blank; otherwise the
        // complete-profile prompt is shown.
        isProfileFilled = isProfileFilled && !Strings.isEmptyOrWhitespace(driverProfile.getPhoneNumber());

        completeProfileViewHolder.setVisibility(isProfileFilled ? View.GONE : View.VISIBLE);

        defaultCard = null;
        List<DriverCard> cards = prefs.getCards();
        if (cards != null) {
            for (DriverCard card : cards) {
                // Checks for null before unboxing the Boolean flag, so cards without the flag are
                // skipped instead of throwing. The first card marked default wins.
                if (card.getDefaultCard() != null && card.getDefaultCard()) {
                    defaultCard = card;
                    break;
                }
            }
        }

        if (defaultCard != null) {
            int resourceId = DriverCard.resolveCardResource(defaultCard.getBrand());
            cardImageView.setImageResource(resourceId);
            // Shows only the last four digits behind a mask, and expiry as month/year as stored,
            // e.g. "Exp 7/27".
            cardNumberView.setText("**** " + defaultCard.getLastFourDigits());
            cardNumberView.setTextColor(getResources().getColor(R.color.usual_text_color));

            cardExpiryView.setText("Exp " + defaultCard.getExpMonth() + "/" + defaultCard.getExpYear());

            // Clears the tint left by the "add card" state so the brand image shows its own
            // colours.
            cardImageView.setColorFilter(null);
            cardMoreView.setColorFilter(getResources().getColor(R.color.usual_text_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            // No default card: the icon, chevron and text take a fixed highlight colour and the
            // row invites the user to add a card, with the expiry text emptied.
            cardImageView.setColorFilter(Color.parseColor("#00D1CC"), PorterDuff.Mode.SRC_ATOP);
            cardMoreView.setColorFilter(Color.parseColor("#00D1CC"), PorterDuff.Mode.SRC_ATOP);
            cardNumberView.setTextColor(Color.parseColor("#00D1CC"));

            cardImageView.setImageResource(R.drawable.fc_add_card);
            cardNumberView.setText("Add a bank card");
            cardExpiryView.setText("");
        }

        List<DriverBillingAddress> addresses = prefs.getBillingAddresses();
        if (addresses != null) {
            for (DriverBillingAddress address : addresses) {
                // Same rule as for cards: a null flag is skipped and the first address marked
                // default is used.
                if (address.getDefaultAddress() != null && address.getDefaultAddress()) {
                    defaultAddress = address;
                    break;
                }
            }
        }

        if (defaultAddress != null) {
            // Line one is apartment, a space, then street; a null apartment leaves a leading
            // space. "4B" and "1 High St" give "4B 1 High St".
            String addressLine1 = (defaultAddress.getApartmentNo() != null ? defaultAddress.getApartmentNo() : "") + " " +
                    defaultAddress.getStreetAddress();
            // Line two drops the city and its comma when city is null. City "Leeds", state "WY",
            // postcode "LS1" gives "Leeds, WY LS1".
            String addressLine2 = (defaultAddress.getCity() != null ? defaultAddress.getCity() + ", " : "") +
                    defaultAddress.getState() + " " + defaultAddress.getPostcode();

            addressLine1View.setText(addressLine1);
            addressLine2View.setText(addressLine2);
            addressLine1View.setVisibility(View.VISIBLE);
            addressLine2View.setVisibility(View.VISIBLE);

            // Restores the font, size and colour that the "add an address" branch changes, since
            // the same view serves both states.
            addressLine1View.setBlackFont();
            addressLine1View.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            addressLine1View.setTextColor(getResources().getColor(R.color.usual_text_color));

            addressMoreView.setColorFilter(getResources().getColor(R.color.usual_text_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            addressLine1View.setText("Add an address");
            // Loads the typeface from the app's assets on each call in this state and uses a
            // smaller size, so the placeholder looks different from a real address.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");
            addressLine1View.setTypeface(typeface);
            addressLine1View.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            addressLine1View.setTextColor(Color.parseColor("#00D1CC"));
            addressLine2View.setVisibility(View.GONE);

            addressMoreView.setColorFilter(Color.parseColor("#00D1CC"), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Builds the same first-line text as fillProfileFields: apartment or empty, a space, then
     * street.
     */
    public static String getAddress1Line(DriverBillingAddress address) {
        return (address.getApartmentNo() != null ? address.getApartmentNo() : "") + " " +
                address.getStreetAddress();
    }

    /**
     * Builds the same second-line text as fillProfileFields: "City, " only when city is non-null,
     * then state, a space and postcode.
     */
    public static String getAddress2Line(DriverBillingAddress address) {
        return (address.getCity() != null ? address.getCity() + ", " : "") +
                address.getState() + " " + address.getPostcode();
    }
}
