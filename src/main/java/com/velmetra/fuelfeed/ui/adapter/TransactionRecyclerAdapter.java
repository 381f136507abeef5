/*
 * Shows a transaction history in a RecyclerView where month header entries and individual
 * transactions are mixed in one list. Every position uses the same layout, which contains both a
 * header section and a transaction section. Each bind shows one section and hides the other based
 * on the item's class. Both sections forward clicks to an optional
 * TransactionItemSelectionListener, and amounts are prefixed with the currency symbol from the
 * NetworkInfoResponse passed in at construction.
 */
package com.velmetra.fuelfeed.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.FuelTransactionFilteredEntry;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentFC;
import com.velmetra.hydip.wear.shared.network.messages.TransactionFC;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class TransactionRecyclerAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;

    /**
     * Holds FuelTransactionFilteredEntry headers and TransactionFC rows in display order. Items of
     * any other type leave a recycled holder showing whatever it was last bound to.
     */
    List<Object> data = new ArrayList<>();

    DriverProfile profile;
    NetworkInfoResponse ni;
    /**
     * Renders a month header as the full month name followed by the four-digit year.
     */
    private static DateTimeFormatter headerDateFormat = (new DateTimeFormatterBuilder()).appendPattern("MMMM yyyy").toFormatter();
    /**
     * Renders a transaction as the full weekday name followed by the two-digit day of the month.
     */
    private static DateTimeFormatter transactionDateFormat = (new DateTimeFormatterBuilder()).appendPattern("EEEE dd").toFormatter();
    /**
     * May stay null; both click handlers check it before calling.
     */
    TransactionItemSelectionListener listener;

    public TransactionRecyclerAdapter(Context context, DriverProfile profile, NetworkInfoResponse ni) {
        this.inflater = LayoutInflater.from(context);
        this.profile = profile;
        this.ni = ni;
    }

    public void setListener(TransactionItemSelectionListener listener) {
        this.listener = listener;
    }

    public void setData(List<Object> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return data.get(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A single layout serves both item kinds, so the viewType argument is not used.
        View view = inflater.inflate(R.layout.adapter_transaction_fc, parent, false);
        ViewHolder holder = new ViewHolder(view);

        holder.parent = view;
        holder.transactionHeaderView = view.findViewById(R.id.transactionHeaderView);
        holder.headerDateLabel = view.findViewById(R.id.headerDateLabel);
        holder.headerPurchasesLabel = view.findViewById(R.id.headerPurchasesLabel);
        holder.headerSumLabel = view.findViewById(R.id.headerSumLabel);
        holder.headerUsualLabel = view.findViewById(R.id.headerUsualLabel);
        holder.transactionView = view.findViewById(R.id.transactionView);
        holder.siteLogoView = view.findViewById(R.id.siteLogoView);
        holder.transactionDateLabel = view.findViewById(R.id.transactionDateLabel);
        holder.transactionPlaceLabel = view.findViewById(R.id.transactionPlaceLabel);
        holder.transactionStatusView = view.findViewById(R.id.transactionStatusView);
        holder.transactionStatusLabel = view.findViewById(R.id.transactionStatusLabel);
        holder.transactionAmountView = view.findViewById(R.id.transactionAmountView);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {

        if(h!=null){
            Object item = data.get(position);

            ViewHolder holder = (ViewHolder) h;
            if (item instanceof FuelTransactionFilteredEntry) {
                FuelTransactionFilteredEntry monthEntry = ((FuelTransactionFilteredEntry) item);
                holder.transactionHeaderView.setVisibility(View.VISIBLE);
                holder.transactionView.setVisibility(View.GONE);

                // Keeps the current time of day but moves the date to the first of the entry's
                // month; only the month and year are printed.
                DateTime dt = (new DateTime()).withDate(monthEntry.getYear(), monthEntry.getMonth(), 1);
                holder.headerDateLabel.setText(headerDateFormat.print(dt));
                // The count is the size of the entry's transaction list, so 3 transactions print
                // "3 Purchases".
                holder.headerPurchasesLabel.setText(monthEntry.getTransactions().size() + " Purchases");
                if (monthEntry.getMonthSum() != null) {
                    holder.headerSumLabel.setVisibility(View.VISIBLE);
                    holder.headerSumLabel.setText(ni.getCurrencySymbol() + Formats.getFC_FORMAT().format(monthEntry.getMonthSum()));
                } else {
                    // INVISIBLE keeps the header's layout stable when a month has no total.
                    holder.headerSumLabel.setVisibility(View.INVISIBLE);
                }

                // Register for on item click
                holder.transactionHeaderView.setOnClickListener(view -> {
                    if (listener != null) listener.onItemSelected(monthEntry);
                });

                // Set the background
                holder.parent.setBackgroundColor(ContextCompat.getColor(holder.parent.getContext(), R.color.transaction_simple_cell_bkg));

            } else if (item instanceof TransactionFC) {
                TransactionFC trans = (TransactionFC) item;

                holder.transactionHeaderView.setVisibility(View.GONE);
                holder.transactionView.setVisibility(View.VISIBLE);


                DateTime transDt = trans.getDatetime();
                if (transDt != null) {
                    holder.transactionDateLabel.setVisibility(View.VISIBLE);
                    holder.transactionDateLabel.setText(transactionDateFormat.print(transDt));
                } else {
                    // Hidden but still taking up space, so the place label keeps its position.
                    holder.transactionDateLabel.setVisibility(View.INVISIBLE);
                }

                // Set the images
                if (trans.getLogoBitmap() != null) {
                    holder.siteLogoView.setImageBitmap(trans.getLogoBitmap());
                } else {
                    // Clearing the image stops a recycled holder from keeping the logo of a
                    // previously bound transaction.
                    holder.siteLogoView.setImageDrawable(null);
                }

                if (trans.getSite() != null && trans.getSite().getName() != null) {
                    holder.transactionPlaceLabel.setText("at " + trans.getSite().getName());
                    holder.transactionPlaceLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.transactionPlaceLabel.setVisibility(View.INVISIBLE);
                }


                if (trans.getGrossValue() != null) {
                    double amount = trans.getGrossValue();

                    // Get sum of discounts
                    if (trans.getDiscountTotal() != null) {
                        // The shown amount is the gross value minus any discount total; for
                        // example, a gross of 50.00 with 2.50 discounted shows 47.50.
                        amount = amount - trans.getDiscountTotal().doubleValue();
                    }
                    holder.transactionAmountView.setText(ni.getCurrencySymbol() + Formats.getFC_FORMAT().format(amount));
                    holder.transactionAmountView.setVisibility(View.VISIBLE);
                } else {
                    holder.transactionAmountView.setVisibility(View.INVISIBLE);
                }

                // Check if there are any payments made which has failed
                if (trans.getPayments() != null && !trans.getPayments().isEmpty()) {

                    // Check the debit payments status if its rejected
                    PaymentFC debitPayment = trans.getPayments().get(0);
                    if (debitPayment.getStatus().equals("denied")) {
                        holder.transactionStatusView.setVisibility(View.VISIBLE);
                    } else {
                        holder.transactionStatusView.setVisibility(View.GONE);
                    }
                } else {
                    holder.transactionStatusView.setVisibility(View.GONE);
                }

                // Register for on item click
                holder.transactionView.setOnClickListener(view -> {
                    // Captures this bind's transaction so that clicks on a recycled row report the
                    // current item.
                    if (listener != null) listener.onItemSelected(trans);
                });
                holder.parent.setBackgroundColor(ContextCompat.getColor(holder.parent.getContext(), R.color.usual_bkg));
            }

        }
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Receives the clicked item, either a month entry or a transaction, so callers check its type.
     */
    public interface TransactionItemSelectionListener {
        void onItemSelected(Object item);
    }

    /**
     * Caches the views of both sections so that each bind only toggles visibility and fills
     * fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View parent;
        TextView headerDateLabel;
        TextView headerPurchasesLabel;
        TextView headerSumLabel;
        TextView headerUsualLabel;
        View transactionHeaderView;
        View transactionView;
        ImageView siteLogoView;
        TextView transactionDateLabel;
        TextView transactionPlaceLabel;
        View transactionStatusView;
        TextView transactionStatusLabel;
        TextView transactionAmountView;

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }
}
