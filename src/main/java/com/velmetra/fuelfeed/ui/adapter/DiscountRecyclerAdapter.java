/*
 * Shows a mixed list in a RecyclerView: each String in data becomes a bold header row, and every
 * other item is treated as a DiscountGroup and rendered as an HTML text block. getItemViewType
 * picks the row kind from the item's class. onCreateViewHolder builds a plain padded TextView
 * styled for that kind, and onBindViewHolder fills it, using describe for groups. setData swaps
 * the whole list and redraws every row.
 */
package com.velmetra.fuelfeed.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velmetra.dataplicity.core.common.HandlerViewHolder;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroupProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The discounts list: String section headers ("Featured Promotions", "Active") and the
 * DiscountGroup rows under them, in the order DiscountCategory.reformatPlainWithTitles gives.
 */
public class DiscountRecyclerAdapter extends RecyclerView.Adapter<HandlerViewHolder> {
    static final int TYPE_HEADER = 0;
    static final int TYPE_GROUP = 1;

    private Context context;
    /**
     * Items other than String must be DiscountGroup, or the cast in onBindViewHolder throws
     * ClassCastException.
     */
    List<Object> data = new ArrayList<>();

    public DiscountRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Object> data) {
        // The caller's list is kept as the same reference, so later changes to it show only after
        // another setData or notify call.
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position) instanceof String ? TYPE_HEADER : TYPE_GROUP;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public HandlerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        int padding = (int) ViewUtils.convertDpToPixel(12, context);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (viewType == TYPE_HEADER) {
            // Only header rows get this styling; group rows keep the TextView's default size and
            // typeface. RecyclerView recycles views per view type, so the two styles never mix.
            view.setTextSize(18);
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return new HandlerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HandlerViewHolder holder, int position) {
        holder.position = position;
        Object item = data.get(position);
        TextView view = (TextView) holder.itemView;
        if (item instanceof String) {
            view.setText((String) item);
        } else {
            view.setText(HtmlCompat.fromHtml(describe((DiscountGroup) item), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * The group's name, one line per product discount, the fill goal of a frequent-refill group
     * and the expiry date, as HTML.
     */
    static String describe(DiscountGroup group) {
        // The name and product labels are HTML-escaped, so a name like "A&B" becomes
        // "<b>A&amp;B</b>", and a null name shows as the text "null" through String.valueOf.
        // Descriptions and the prompt label go in unescaped, so any markup in them is rendered by
        // fromHtml.
        StringBuilder text = new StringBuilder("<b>").append(TextUtils.htmlEncode(String.valueOf(group.getName()))).append("</b>");
        if (group.getProductDiscounts() != null) {
            for (DiscountGroupProduct product : group.getProductDiscounts()) {
                text.append("<br>").append(TextUtils.htmlEncode(String.valueOf(product.getProductLabel())))
                        .append(": ").append(product.getDescription());
            }
        }
        if (group.isAchievement()) {
            text.append("<br>").append(group.getPromptLabel());
        }
        if (group.getExpiryDate() != null) {
            text.append("<br>Exp ").append(TextUtils.htmlEncode(group.getExpiryDate()));
        }
        return text.toString();
    }
}
