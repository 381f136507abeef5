/*
 * Shows the details of one fuel transaction, passed in as a JSON string extra, and lets the driver
 * request a tax receipt for it. onCreate parses the extra into a TransactionFC and closes with a
 * toast if it is missing or cannot be parsed. It then binds every view and calls fillViews, which
 * reads the stored driver profile and network info to label the site, payment, product, date,
 * volume, price, discount, total and tax. A ReceiptRetriever built from the transaction uid runs
 * when the tax card is tapped, and its delegate callbacks show and hide the loading overlay around
 * that work.
 */
package com.velmetra.fuelfeed.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.util.Strings;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.common.ReceiptRetriever;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentFC;
import com.velmetra.hydip.wear.shared.network.messages.SiteFC;
import com.velmetra.hydip.wear.shared.network.messages.TransactionFC;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * It's a fuel feed transaction details dialog.
 */
public class TransactionDetailsDialog extends ModalActivity implements ReceiptRetriever.ReceiptRetrieverDelegate
{
    /**
     * Shared formatter for the transaction date: abbreviated weekday, two-digit day, full month
     * name and year, then a 12-hour clock with the AM/PM marker directly after the minutes.
     */
    private static DateTimeFormatter patternFormat = new DateTimeFormatterBuilder()
            .appendPattern("EEE dd MMMM yyyy, hh:mmaa")
            .toFormatter();

    TextView discountLabel;


    TextView currencyLabel;




    TextView totalAmountLabel;


    TextView totalPaidLabel;



    @Override
    protected String getPageName() {
        return "TransactionDetailsPage";
    }

    /**
     * Intent extra key under which the caller puts the transaction serialized as JSON; onCreate
     * reads it once.
     */
    public static final String EXTRA_TRANSACTION = "transaction";
    private String extraTransactionString;

    View loadingOverlay;
    View paymentWrapperView;

    View backView;
    TextView labelTotalAmount;
    TextView labelDiscountTitle;
    TextView labelTotalPaid;

    TextView transactionDateLabel;

    ImageView siteLogoView;
    TextView siteNameLabel;
    TextView transactionPlaceLabel;

    ImageView paymentProfileImageView;
    TextView fuelTypeLabel;

    TextView quantityLabel;
    TextView costPerUnitLabel;

    TextView unitPriceLabel;

    ImageView cardImageView;
    TextView cardNumberView;

    View transactionStatusView;
    TextView transactionStatusLabel;

    View sendTaxCard;
    TextView gstAmountLabel;

    ReceiptRetriever retriever;


    /**
     * Parsed from the intent extra in onCreate; later methods dereference it without checks
     * because onCreate returns before reaching them when parsing fails.
     */
    private TransactionFC transaction;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_transaction_details);

        if (getIntent() != null && getIntent().hasExtra(EXTRA_TRANSACTION)) {
            extraTransactionString = getIntent().getExtras().getString(EXTRA_TRANSACTION);
        }


        // A missing, empty or blank extra counts as invalid before any parsing is tried.
        boolean invalidTransaction = Strings.isEmptyOrWhitespace(extraTransactionString);

        if (! invalidTransaction) {
            try {
                // Any exception from deserialization marks the transaction invalid instead of
                // crashing the screen.
                this.transaction = TransactionFC.fromJsonString(extraTransactionString, TransactionFC.class);
            }
            catch (Exception e) {
                // Can't reconstruct transaction object
                invalidTransaction = true;
            }
        }


        // Returning here matters because the retriever and fillViews below both dereference
        // transaction.
        if (invalidTransaction) {
            errorAndBail();
            return;
        }


        // The retriever is tied to this transaction's uid and reports progress back through the rr
        // callbacks at the end of the class.
        retriever = new ReceiptRetriever(transaction.getUid(), this);
        retriever.setDelegate(this);


        // Links to object holders
        loadingOverlay = findViewById(R.id.loadingOverlay);
        paymentWrapperView = findViewById(R.id.paymentWrapperView);

        backView = findViewById(R.id.backView);
        transactionDateLabel = (TextView) findViewById(R.id.transactionDateLabel);


        siteLogoView = (ImageView) findViewById(R.id.siteLogoView);
        siteNameLabel = (TextView) findViewById(R.id.siteNameLabel);
        transactionPlaceLabel = (TextView) findViewById(R.id.transactionPlaceLabel);

        paymentProfileImageView = (ImageView) findViewById(R.id.paymentProfileImageView);
        fuelTypeLabel = (TextView) findViewById(R.id.fuelTypeLabel);

        quantityLabel = (TextView) findViewById(R.id.quantityLabel);
        costPerUnitLabel = (TextView) findViewById(R.id.costPerUnitLabel);

        unitPriceLabel = (TextView) findViewById(R.id.unitPriceLabel);

        cardImageView = (ImageView) findViewById(R.id.cardImageView);
        cardNumberView = (TextView) findViewById(R.id.cardNumberView);

       transactionStatusView = findViewById(R.id.transactionStatusView);
        transactionStatusLabel = (TextView) findViewById(R.id.transactionStatusLabel);

        currencyLabel = findViewById(R.id.currencyLabel);
        gstAmountLabel = findViewById(R.id.gstAmountLabel);

        sendTaxCard = findViewById(R.id.sendTaxCard);
        discountLabel = (TextView) findViewById(R.id.discountLabel);
        labelDiscountTitle = findViewById(R.id.labelDiscountTitle);
        labelTotalPaid = findViewById(R.id.labelTotalPaid);
        totalAmountLabel = findViewById(R.id.totalAmountLabel);
        totalPaidLabel = findViewById(R.id.totalPaidLabel);
        labelTotalAmount = findViewById(R.id.labelTotalAmount);



        // Wire click listeners
        backView.setOnClickListener(v -> finish());

        // Tapping the tax card starts receipt retrieval; rrWillLoad and rrDidLoad then toggle the
        // loading overlay around it.
        sendTaxCard.setOnClickListener(v -> retriever.retrieve());

        // Runs only after every view field has been bound, because it writes to all of them.
        fillViews();
    }


    /**
     * Copies transaction fields into the bound views and hides each row whose source value is
     * absent. It depends on the driver profile and network info held in prefs; the network info
     * supplies the unit names and currency for the labels.
     */
    private void fillViews() {

        DriverProfile driverProfile = prefs.getDriverProfile();
        NetworkInfoResponse networkInfoResponse = prefs.getNetworkInfo();

        // Without a driver profile nothing is shown: a toast appears and the activity closes
        // before any view is filled.
        if (driverProfile == null) {
            Toast.makeText(this, R.string.general_profile_load_error, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        if (transaction.getSite() != null) {
            SiteFC site = transaction.getSite();

            // A blank site name hides its label with INVISIBLE, so the label keeps its space; a
            // blank address collapses its row with GONE.
            if (com.google.common.base.Strings.isNullOrEmpty(site.getName())) {
                siteNameLabel.setVisibility(View.INVISIBLE);
            } else {
                siteNameLabel.setText(site.getName());
            }


            if (!com.google.common.base.Strings.isNullOrEmpty(transaction.getSite().getAddress())) {
                transactionPlaceLabel.setText(transaction.getSite().getAddress());
            } else {
                transactionPlaceLabel.setVisibility(View.GONE);
            }



        }


        if (transaction.getPayments() != null && !transaction.getPayments().isEmpty()) {

            // Only the first payment drives the status badge and the card row; any later entries
            // are ignored.
            PaymentFC payment = transaction.getPayments().get(0);

            // Only the exact string "paid" gets the green badge. Any other status, including a
            // different capitalisation of paid, gets the red cancelled style, and the text is
            // shown upper-cased either way.
            if (payment.getStatus().equals("paid")) {
                transactionStatusLabel.setTextColor(Color.parseColor("#64A80F"));
                transactionStatusView.setBackgroundResource(R.drawable.rounded_corners_fc_paid);
            } else {
                transactionStatusLabel.setTextColor(Color.parseColor("#EA5050"));
                transactionStatusView.setBackgroundResource(R.drawable.rounded_corners_fc_cancelled);
            }

            transactionStatusLabel.setText(payment.getStatus().toUpperCase());
            transactionStatusView.setVisibility(View.VISIBLE);

            if (payment.getCardDetails() != null) {

                // Masks the card as dots followed by its last four digits, e.g. last4 "4242" shows
                // as "···· 4242".
                cardNumberView.setText("···· " + payment.getCardDetails().getLast4());
                paymentWrapperView.setVisibility(View.VISIBLE);


                // The brand picks the card icon through DriverCard.resolveCardResource; without a
                // brand the icon is hidden but the masked number stays.
                if (!com.google.common.base.Strings.isNullOrEmpty(payment.getCardDetails().getBrand())) {
                    cardImageView.setVisibility(View.VISIBLE);
                    cardImageView.setImageResource(DriverCard.resolveCardResource(payment.getCardDetails().getBrand()));
                } else {
                    cardImageView.setVisibility(View.GONE);
                }

            } else {
                paymentWrapperView.setVisibility(View.GONE);
            }

        } else {
            // With no payments at all, the status badge is hidden but keeps its space, and the
            // card row collapses.
            transactionStatusView.setVisibility(View.INVISIBLE);
            paymentWrapperView.setVisibility(View.GONE);
        }


        String productName = transaction.getProductName();

        if (!Strings.isEmptyOrWhitespace(productName)) {
            fuelTypeLabel.setText(productName);
        } else {
            fuelTypeLabel.setVisibility(View.GONE);
        }


        if (transaction.getSite() != null && transaction.getSite().getVehicleType() != null) {
            int vehicleType = transaction.getSite().getVehicleType();

            // Vehicle type 1 shows a boat icon and 2 a plane icon; any other value leaves whatever
            // icon the layout set.
            if (vehicleType == 1) {
                paymentProfileImageView.setImageResource(R.drawable.profile_white_boat);
            } else if (vehicleType == 2) {
                paymentProfileImageView.setImageResource(R.drawable.profile_white_plane);
            }
        }


        if (!Strings.isEmptyOrWhitespace(transaction.getTimestamp())){
            // The timestamp string only decides whether this branch runs; the displayed date comes
            // from getFormattedLocalTime rendered with patternFormat.
            String dateFormatted = transaction.getFormattedLocalTime().toString(patternFormat);

            // The zone name comes from the device's current default zone, not from the
            // transaction, in its long standard-time form.
            String timezoneLong = Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.LONG);

            String [] words = timezoneLong.split(" ");

            // Abbreviate the time zone name from the first letter of each word
            String timeZoneShortValue = "";

            // For example, "Australian Eastern Standard Time" becomes "AEST". Two adjacent spaces
            // produce an empty word, which makes substring throw; the exception is logged and the
            // letters gathered so far are still used.
            try {
                for (String s : words) {

                    timeZoneShortValue += s.substring(0, 1);
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "", e);
            }



            String formattedDateWithShortTimeZone = dateFormatted + " " + timeZoneShortValue;
            transactionDateLabel.setText(formattedDateWithShortTimeZone);
            transactionDateLabel.setVisibility(View.VISIBLE);
        } else {
            transactionDateLabel.setVisibility(View.GONE);
        }

        String cplSuffix = "cpl";
        String costPerUnitString = "Cost per ";

        // The cost-per label drops the unit label's last character and lowercases the rest, e.g.
        // "Litres" becomes "litre" and the label reads "Cost per litre".
        String unitName = networkInfoResponse.getVolumeUnit().getUnitLabel();
        unitName = unitName.substring(0, unitName.length() - 1  );
        unitName = unitName.toLowerCase();
        costPerUnitString += unitName;

        costPerUnitLabel.setText(costPerUnitString);



        if (transaction.getPricePerVolume() != null) {

            unitPriceLabel.setVisibility(View.VISIBLE);
            // The price per volume is multiplied by 100 before formatting, so 1.859 per unit is
            // formatted from 185.9 and suffixed with "cpl".
            String pricePerVolumeString = Formats.getDefaultCPLCurrencyFormat().format(transaction.getPricePerVolume().doubleValue() * 100) + " " + cplSuffix;

            unitPriceLabel.setText(pricePerVolumeString);
        } else {
            unitPriceLabel.setVisibility(View.INVISIBLE);
        }





        if (transaction.getVolume() != null) {
            // The quantity uses the network's unit, while the cost-per label above is built from
            // the longer unit label.
            String quantityString = Formats.getFC_FORMAT().format(transaction.getVolume().doubleValue()) + " " + networkInfoResponse.getVolumeUnit().getUnit();
            quantityLabel.setText(quantityString);
        } else {
            quantityLabel.setVisibility(View.INVISIBLE);
        }

        // Starts at 0, so a transaction without a gross value shows zero paid, less any discount.
        double amountPaid = 0;


        if (transaction.getGrossValue() != null) {
            amountPaid = transaction.getGrossValue();
        }

        //Possible discount. if Yes, then show
        if (transaction.getDiscountTotal() != null && transaction.getDiscountTotal() > 0 ) {
            // Only a positive discount shows the extra rows: the gross as total amount, the
            // discount negated, and a reduced paid figure. For example, gross 60.00 with discount
            // 4.00 shows 60.00, -4.00 and paid 56.00.
            discountLabel.setVisibility(View.VISIBLE);
            labelDiscountTitle.setVisibility(View.VISIBLE);
            labelTotalAmount.setVisibility(View.VISIBLE);
            totalAmountLabel.setVisibility(View.VISIBLE);


            totalAmountLabel.setText((networkInfoResponse.getCurrencySymbol() + Formats.getFC_FORMAT().format(amountPaid)));

            discountLabel.setText(("-" + networkInfoResponse.getCurrencySymbol() + Formats.getFC_FORMAT().format(transaction.getDiscountTotal().doubleValue())));

            amountPaid = amountPaid - transaction.getDiscountTotal();

        } else {
            discountLabel.setVisibility(View.GONE);
            labelDiscountTitle.setVisibility(View.GONE);
            labelTotalAmount.setVisibility(View.GONE);
            totalAmountLabel.setVisibility(View.GONE);
        }

        // The currency code goes in brackets beside the totals, while the amounts themselves carry
        // only the currency symbol.
        currencyLabel.setText("(" + networkInfoResponse.getCurrency() + ")");

        String amountPaidString = networkInfoResponse.getCurrencySymbol() + Formats.getFC_FORMAT().format(amountPaid);
        totalPaidLabel.setText(amountPaidString);


        // Without tax information the GST row reads "N/A" instead of being hidden.
        if (transaction.getTax() != null) {

            String formatted =  networkInfoResponse.getCurrencySymbol() + Formats.getFC_FORMAT().format(transaction.getTax().getAmount().doubleValue());
            gstAmountLabel.setText(formatted);
        } else {
            gstAmountLabel.setText("N/A");
        }


        //Site logo

        if (transaction.getSite() != null) {
            // The logo loads in the background. The callback sets it only when the result is a
            // Bitmap, so any other result leaves the layout's default image in place.
            CommonTasks.LoadSiteImage loadSiteImage = new CommonTasks.LoadSiteImage(transaction.getSite().getMerchantLogo(), new CommonTasks.CommonTaskListener() {
                @Override
                public void onPreExecute() {}

                @Override
                public void onPostExecute(Object result) {
                    if (result instanceof Bitmap) {


                        Bitmap bitmap = (Bitmap) result;
                                    siteLogoView.setImageBitmap(bitmap);
                    }

                }

            }, false);


            loadSiteImage.execute();
        }


    }

    /**
     * Shows the full-screen overlay while a receipt request runs and removes it from the layout
     * afterwards.
     */
    private void setLoading(boolean isLoading, boolean animate) {
        this.loadingOverlay.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Used when the intent carried no usable transaction; finish() leaves the screen without
     * showing any details.
     */
    private void errorAndBail() {
        Toast.makeText(this, "Error receiving transaction info", Toast.LENGTH_LONG).show();
        finish();
    }


    @Override
    public void rrWillLoad() {
        setLoading(true, true);
    }

    @Override
    public void rrDidLoad() {
        setLoading(false, true);
    }

    @Override
    public void rrFinishedSendingCode() {

    }

    @Override
    public void rrWillDiaplyCodeDialog(AlertDialog codeDialog) {

    }
}
