/*
 * Shows the outcome of a fuel purchase. onCreate reads a transaction and an optional discount as
 * JSON strings from the launching intent and binds the layout's views. fillTransactionViews then
 * fills the date, price, site, hose, card, volume, tax and discount rows from the transaction, the
 * stored driver profile and the network info. A paid status shows a success screen with a rating
 * bar and broadcasts a request to close the review, pump and amount screens; any other non-null
 * status shows a failure screen with zeroed totals. Changing the rating starts RateTask and closes
 * the screen.
 */
package com.velmetra.fuelfeed.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.receivers.ActivityReceiver;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.MultiTrackingHandler;
import com.velmetra.fuelfeed.common.basic.ActivityReceiverDef;
import com.velmetra.fuelfeed.ui.controls.FCTextView;
import com.velmetra.hydip.wear.shared.common.ColorUtils;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.FuelTransaction;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class PurchaseSummaryActivity extends AbstractActivity {
    @Override
    protected String getPageName() {
        return "PurchaseSummaryPage";
    }

    /**
     * Intent extra keys; both extras carry JSON strings, which onCreate parses into a
     * FuelTransaction and a DiscountGroup.
     */
    public final static String EXTRA_TRANSACTION = "transaction";
    public final static String EXTRA_DISCOUNT = "extra_discount";

    ImageView resultImage;
    TextView resultLabel;
    TextView receiptSentLabel;
    TextView visaChargeStatus1;
    TextView visaChargeStatus2;
    TextView emailLabel;
    TextView transactionDateLabel;
    ImageView siteLogoView;
    TextView siteNameView;
    FCTextView fuelTypeLabel;
    TextView amountUnitLabel;
    TextView amountLabel;
    TextView hoseNumberLabel;
    TextView totalPriceLabel;
    TextView gstLabel;
    TextView cardInfoLabel;
    RatingBar ratingBar;
    View doneCard;
    TextView doneButtonLabel;
    View ratingHolder;
    View problemsHolder;
    TableRow discountRow;
    TextView discountLabel;
    /**
     * Shared Joda formatter giving the weekday abbreviation, two-digit day, month abbreviation,
     * then 12-hour time with an AM/PM marker; fillTransactionViews appends a time zone
     * abbreviation to its output.
     */
    private static DateTimeFormatter patternFormat = new DateTimeFormatterBuilder().appendPattern("EEE dd MMM, hh:mm a").toFormatter();


    FuelTransaction transaction;
    DiscountGroup selectedDiscount;
    /**
     * Raw JSON taken from the intent extras; these strings are kept unparsed, and the parsed
     * objects are held in the two fields above.
     */
    String extraTransaction;
    String extraSelectedDiscount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            if (getIntent().hasExtra(EXTRA_TRANSACTION)) {
                extraTransaction = getIntent().getExtras().getString(EXTRA_TRANSACTION);
            }
            if (getIntent().hasExtra(EXTRA_DISCOUNT)) {
                extraSelectedDiscount = getIntent().getExtras().getString(EXTRA_DISCOUNT);
            }
        }
        // First parse of the transaction, done before the views exist; the same extra is parsed
        // again below when the intent has extras, and that result replaces this one.
        transaction = FuelTransaction.fromJsonString(extraTransaction, FuelTransaction.class);

        setContentView(R.layout.activity_purchase_summary);

        resultImage = findViewById(R.id.resultImage);
        resultLabel = findViewById(R.id.resultLabel);
        receiptSentLabel = findViewById(R.id.receiptSentLabel);
        visaChargeStatus1 = findViewById(R.id.visaChargeStatus1);
        visaChargeStatus2 = findViewById(R.id.visaChargeStatus2);
        emailLabel = findViewById(R.id.emailLabel);
        transactionDateLabel = findViewById(R.id.transactionDateLabel);
        siteLogoView = findViewById(R.id.siteLogoView);
        siteNameView = findViewById(R.id.siteNameView);
        fuelTypeLabel = findViewById(R.id.fuelTypeLabel);
        amountUnitLabel = findViewById(R.id.amountUnitLabel);
        amountLabel = findViewById(R.id.amountLabel);
        hoseNumberLabel = findViewById(R.id.hoseNumberLabel);
        totalPriceLabel = findViewById(R.id.totalPriceLabel);
        gstLabel = findViewById(R.id.gstLabel);
        cardInfoLabel = findViewById(R.id.cardInfoLabel);
        ratingBar = findViewById(R.id.ratingBar);
        doneCard = findViewById(R.id.doneCard);
        doneButtonLabel = findViewById(R.id.doneButtonLabel);
        ratingHolder = findViewById(R.id.ratingHolder);
        problemsHolder = findViewById(R.id.problemsHolder);
        discountRow = findViewById(R.id.discountRow);
        discountLabel = findViewById(R.id.discountLabel);

        // Re-reads the transaction extra and overwrites the earlier parse only when the string is
        // non-null, so a missing extra keeps whatever the first parse produced.
        if (getIntent() != null && getIntent().getExtras() != null) {
            String transactionString = getIntent().getExtras().getString(EXTRA_TRANSACTION);
            if (transactionString != null) {
                transaction = FuelTransaction.fromJsonString(transactionString, FuelTransaction.class);
            }
        }
        if (extraSelectedDiscount != null) {
            selectedDiscount = DiscountGroup.fromJsonString(extraSelectedDiscount, DiscountGroup.class);
        }

        // Started before the null check below, so the sites task runs even when the activity is
        // about to finish.
        new CommonTasks.GetSitesTask(this, null, null).execute();

        // Everything after this point dereferences transaction, including the rating listener and
        // fillTransactionViews, so a null transaction ends the screen here.
        if (transaction == null) {
            finish();
            return;
        }

        problemsHolder.setOnClickListener((v) -> {
        });
        // The float rating is cast to int, which truncates, so 3.5 stars sends 3. The activity
        // finishes right after starting the task, and the task keeps running afterwards.
        ratingBar.setOnRatingBarChangeListener((ratingBarView, rating, fromUser) -> {
            new RateTask(transaction.getUid(), (int) rating).execute();
            finish();
        });

        fillTransactionViews();
    }

    /**
     * Sends one transaction rating in the background; the response is kept in a field so that
     * onPostExecute can inspect it on the UI thread.
     */
    private class RateTask extends AsyncTaskEx<Void, Void, Void> {
        String uid;
        Integer rating;
        WsHTTPResponse<String> response;

        public RateTask(String uid, Integer rating) {
            this.uid = uid;
            this.rating = rating;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = service.rateTransaction(uid, rating);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Errors are only surfaced as a toast in dev mode; otherwise a failed rating passes
            // silently. The response is assumed non-null here.
            if (!response.isValid() && response.getError() != null && getPrefs().getDevMode()) {
                ViewUtils.showToastDark(PurchaseSummaryActivity.this, response.getError().getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Requires a non-null transaction, which onCreate guarantees. Rows whose data is missing are
     * hidden or left at their layout defaults rather than filled with placeholders.
     */
    void fillTransactionViews() {
        DriverProfile driverProfile = prefs.getDriverProfile();
        NetworkInfoResponse networkInfo = prefs.getNetworkInfo();
        if (!Strings.isNullOrEmpty(transaction.getDate())) {
            String dateString = transaction.getFormattedLocalTime().toString(patternFormat);
            String zoneAbbreviation = "";
            // Uses the device's default zone and its standard-time long name, not a zone carried
            // by the transaction.
            String zoneName = Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.LONG);
            // Abbreviate the time zone name from the first letter of each word
            String zoneWords[] = zoneName.split(" ");
            // Takes the first letter of each word, so "Australian Eastern Standard Time" becomes
            // "AEST". Consecutive spaces yield an empty word whose substring throws; the error is
            // logged and the letters gathered up to that point are kept.
            try {
                for (String word : zoneWords) {
                    zoneAbbreviation += word.substring(0, 1);
                }
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "", e);
            }

            transactionDateLabel.setText(dateString + " " + zoneAbbreviation);
            transactionDateLabel.setVisibility(View.VISIBLE);
        } else {
            transactionDateLabel.setVisibility(View.GONE);
        }

        // The total needs tax info, price info and the network's currency symbol. INVISIBLE,
        // unlike GONE, keeps the label's space in the layout.
        if (transaction.getTaxInfo() != null && transaction.getTaxInfo().getPriceInfo() != null && networkInfo != null) {
            totalPriceLabel.setVisibility(View.VISIBLE);
            totalPriceLabel.setText(networkInfo.getCurrencySymbol() + transaction.getTaxInfo().getPriceInfo().getGrossDisplay());
        } else {
            totalPriceLabel.setVisibility(View.INVISIBLE);
        }
        // This check comes after the date and price are set; a missing profile shows a toast and
        // finishes, leaving the later rows unfilled.
        if (driverProfile == null) {
            Toast.makeText(this, R.string.general_profile_load_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (Strings.isNullOrEmpty(driverProfile.getEmail())) {
            emailLabel.setVisibility(View.GONE);
            receiptSentLabel.setVisibility(View.GONE);
        } else {
            emailLabel.setText(driverProfile.getEmail());
            emailLabel.setVisibility(View.VISIBLE);
            receiptSentLabel.setVisibility(View.VISIBLE);
        }
        if (transaction.getSite() != null) {
            FuelSite site = transaction.getSite();
            if (Strings.isNullOrEmpty(site.getName())) {
                siteNameView.setVisibility(View.GONE);
            } else {
                siteNameView.setText(site.getName());
            }
            // The logo loads asynchronously and becomes visible only when a non-null bitmap
            // arrives, so a failed load leaves the view in its layout state.
            if (site.getNetworkLogo() != null)
                new CommonTasks.LoadSiteImage(site.getNetworkLogo(), new CommonTasks.CommonTaskListener() {
                    @Override
                    public void onPreExecute() {

                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if (result != null) {
                            Bitmap bitmap = (Bitmap) result;
                            siteLogoView.setImageBitmap(bitmap);
                            siteLogoView.setVisibility(View.VISIBLE);
                        }
                    }
                }, false).execute();
            if (!Strings.isNullOrEmpty(transaction.getSite().getName()))
                siteNameView.setText(transaction.getSite().getName());
            else
                siteNameView.setVisibility(View.GONE);
        }
        // The hose and fuel labels need both a hose and a product code; otherwise both labels are
        // hidden.
        if (transaction.getHose() != null && transaction.getHose().getProductCode() != null) {
            ColorUtils.resolveColor(transaction.getHose().getProductCode(), transaction.getHose().getProductColour());
            hoseNumberLabel.setText(transaction.getHose().getName());
            fuelTypeLabel.setText(transaction.getHose().getProduct());
        } else {
            fuelTypeLabel.setVisibility(View.GONE);
            hoseNumberLabel.setVisibility(View.GONE);
        }

        // With a null status, the result image, labels and done button keep their layout defaults
        // and get no click handler.
        if (transaction.getStatus() != null) {
            // The comparison is case-sensitive against "paid" and assumes the status code is
            // non-null.
            if (transaction.getStatus().getCode().equals("paid")) {
                MultiTrackingHandler.sendEvent("transactionSuccessful");
                resultImage.setImageResource(R.drawable.fc_summary_success);
                resultLabel.setText("You\u2019re\nall done!");
                visaChargeStatus1.setText("Paid by card ending ");
                visaChargeStatus2.setText("");
                ratingHolder.setVisibility(View.VISIBLE);
                problemsHolder.setVisibility(View.GONE);
                doneButtonLabel.setText("Done");
                // In the success case the whole done card is clickable.
                doneCard.setOnClickListener((v) -> {
                    finish();
                });

                // Broadcasts ActivityReceiver.ACTION_ACTIVITY with the close-specified event,
                // listing the review, pump and amount activities as the ones to close.
                Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
                intent.putExtra("eventType", ActivityReceiverDef.EVENT_CLOSE_SPECIFIED_ACTIVITIES);
                intent.putExtra(ActivityReceiverDef.EXTRA_ACTIVITIES_TO_CLOSE, new Class[]{ReviewOrderActivity.class, SelectPumpActivity.class, SelectAmountActivity.class});
                sendBroadcast(intent);
            } else {
                MultiTrackingHandler.sendEvent("failedAuthorisations");
                resultImage.setImageResource(R.drawable.fc_summary_fail);
                resultLabel.setText("Transaction\nFailed");
                visaChargeStatus1.setText("Your ");
                visaChargeStatus2.setText(" card hasn’t been charged");
                doneButtonLabel.setText("Try again");
                ratingHolder.setVisibility(View.GONE);
                // On failure, totals are shown as zero, in the network's currency when it is known.
                if (networkInfo != null) {
                    totalPriceLabel.setText(networkInfo.getCurrencySymbol() + "0");
                    gstLabel.setText(networkInfo.getCurrencySymbol() + "0");
                }
                // In the failure case only the button label gets the click handler, not the done
                // card.
                doneButtonLabel.setOnClickListener(v -> {
                    finish();
                });
            }
        }
        if (transaction.getCard() != null) {
            // Shows the brand, a "···" separator and the last four digits, for example
            // "Visa···1234".
            cardInfoLabel.setText(transaction.getCard().getBrand() + "···" + transaction.getCard().getLastFourDigits());
        }
        if (transaction.getTransaction() != null) {
            // Falls back to an empty string when the units or their value are missing, so the
            // amount text then ends with a trailing space.
            String unitValue = transaction.getTransaction().getUnits() != null && transaction.getTransaction().getUnits().getValue() != null ?
                    transaction.getTransaction().getUnits().getValue() : "";
            String unitName = transaction.getTransaction().getUnits() != null && transaction.getTransaction().getUnits().getDisplay() != null ?
                    transaction.getTransaction().getUnits().getDisplay() : "";

            if (transaction.getTransaction().getVolume() != null) {
                amountLabel.setText(transaction.getTransaction().getVolumeDisplay() + " " + unitValue);
            }

            // GST is shown only when the tax amount and the tax rate display are both present, and
            // it needs the network info for the currency symbol.
            if (transaction.getTaxInfo() != null && networkInfo != null && transaction.getTaxInfo().getPriceInfo() != null && transaction.getTaxInfo().getPriceInfo().getTax() != null && transaction.getTaxInfo().getTaxRateDisplay() != null) {
                gstLabel.setText(networkInfo.getCurrencySymbol() + transaction.getTaxInfo().getPriceInfo().getTaxDisplay());
            }
        }
        // The discount is shown as a negative cents-per-litre amount, the minus sign followed by
        // the formatted valueCpl and " cpl". A null valueCpl leaves only " cpl" in the label.
        if (selectedDiscount != null) {
            discountRow.setVisibility(View.VISIBLE);
            String discountString = "";
            if (selectedDiscount.getValueCpl() != null) {
                DecimalFormat decimalFormat = Formats.getDefaultCPLCurrencyFormat();
                discountString = "-" + decimalFormat.format(selectedDiscount.getValueCpl().doubleValue());
            }
            discountLabel.setText(discountString + " cpl");
        } else {
            discountRow.setVisibility(View.GONE);
        }
    }
}
