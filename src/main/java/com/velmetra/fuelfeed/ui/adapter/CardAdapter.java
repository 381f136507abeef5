/*
 * Binds a list of DriverCard entries to list rows, showing either a Google Pay section or a
 * regular card section in each row. getView inflates a row only when the list hands it no view to
 * reuse, caching the row's child views in a ViewHolder stored as the row's tag. prepareView then
 * fills that holder from the card. Whether a row shows a "default" badge depends both on the
 * card's own flag and on the default-Google-Pay preference read from SharedPrefsStorage on every
 * bind. setData swaps the whole list and asks the list to redraw.
 */
package com.velmetra.fuelfeed.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.common.base.Strings;
import com.velmetra.dataplicity.core.common.HandlerViewHolder;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import java.util.ArrayList;
import java.util.List;

public class CardAdapter extends BaseAdapter {

    /**
     * Replaced wholesale by setData and possibly null; getCount reports 0 in that case so the list
     * asks for no rows.
     */
    List<DriverCard> data = new ArrayList<>();
    private LayoutInflater inflater;


    public CardAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }


    public void setData(List<DriverCard> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        View rowView = null;

        // The card is read before the holder is resolved, so an out-of-range position fails here
        // rather than after inflating a row.
        final DriverCard item = data.get(position);
        ViewHolder holder = null;
        // A null view means the list has nothing to recycle; otherwise the reused row already
        // carries its holder in its tag.
        if (v == null) {
            rowView = inflater.inflate(R.layout.adapter_card, parent, false);

            holder = new ViewHolder(rowView);
            holder.parent = rowView;
            holder.cardNumberView = rowView.findViewById(R.id.cardNumberView);
            holder.lastFourView = rowView.findViewById(R.id.lastFourView);
            holder.defaultHolder = rowView.findViewById(R.id.defaultHolder);
            holder.expiryView = rowView.findViewById(R.id.expiryView);
            holder.wrappingCardView = rowView.findViewById(R.id.wrappingCardView);
            holder.cardBrandView = rowView.findViewById(R.id.cardBrandView);

            // Google pay
            holder.googlePayCardHolder = rowView.findViewById(R.id.googlePayCardHolder);
            holder.regularCardHolder = rowView.findViewById(R.id.regularCardHolder);
            holder.defaultGPayHolder = rowView.findViewById(R.id.defaultGPayHolder);

            // Storing the holder as the tag is what lets the else branch skip all the findViewById
            // lookups on reuse.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
            rowView = v;
        }

        // prepareView returns holder.parent, which is the same row as rowView in both branches.
        return prepareView(position, item, holder);
    }

    private View prepareView(int position, DriverCard item, ViewHolder holder) {

        holder.lastFourView.setText(item.getLastFourDigits());
        holder.position = position - 1;

        // Check if its google pay method
        if (item.isGooglePay()) {
            // Google Pay card
            holder.googlePayCardHolder.setVisibility(View.VISIBLE);
            // For Google Pay rows the badge follows the stored preference alone, not the card's
            // own default flag.
            holder.regularCardHolder.setVisibility(View.GONE);

            // Show/Hide the default flag
            if (SharedPrefsStorage.getInstance(holder.defaultGPayHolder.getContext()).getDefaultGooglePay()
            ) {
                holder.defaultGPayHolder.setVisibility(View.VISIBLE);
            } else {
                holder.defaultGPayHolder.setVisibility(View.GONE);
            }
        } else {
            // Regular Card
            holder.googlePayCardHolder.setVisibility(View.GONE);
            holder.regularCardHolder.setVisibility(View.VISIBLE);

            // getDefaultCard is a Boolean, so a null value counts as not default rather than
            // failing on unboxing.
            if (item.getDefaultCard() != null && item.getDefaultCard()) {

                // The regular-card badge is suppressed when Google Pay is the stored default, so
                // the two badges never show together.
                if (!SharedPrefsStorage.getInstance(holder.defaultHolder.getContext())
                        .getDefaultGooglePay()) {
                    holder.defaultHolder.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space, so rows line up whether
                    // or not they are the default.
                    holder.defaultHolder.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.defaultHolder.setVisibility(View.INVISIBLE);
            }


            // Set the expiry date
            if (!Strings.isNullOrEmpty(item.getExpMonth()) && !Strings.isNullOrEmpty(item.getExpYear())) {

                String year = item.getExpYear();
                // Keeps the last two characters, so a four-character year is shown as its final
                // two digits, while a one-character year is shown unchanged.
                if (year.length() >= 2) {
                    year = year.substring(year.length() - 2, year.length());
                }
                holder.expiryView.setText("Exp. " + item.getExpMonth() + " / " + year);
                holder.expiryView.setVisibility(View.VISIBLE);
            } else {
                holder.expiryView.setVisibility(View.GONE);
            }

            if (!Strings.isNullOrEmpty(item.getBrand())) {
                holder.cardBrandView.setVisibility(View.VISIBLE);
                // The brand string is mapped to a drawable by DriverCard.resolveCardResource; an
                // empty or null brand hides the icon instead.
                holder.cardBrandView.setImageResource(DriverCard.resolveCardResource(item.getBrand()));
            } else {
                holder.cardBrandView.setVisibility(View.GONE);
            }
        }

        return holder.parent;
    }


    /**
     * Holds the row's child views. It is filled once in getView and reused for every later bind of
     * the same row.
     */
    public class ViewHolder extends HandlerViewHolder {
        ImageView cardNumberView;
        ImageView cardBrandView;
        TextView lastFourView;
        TextView expiryView;
        View defaultHolder;
        CardView wrappingCardView;
        View googlePayCardHolder;
        View regularCardHolder;
        View defaultGPayHolder;

        View parent;

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

}
