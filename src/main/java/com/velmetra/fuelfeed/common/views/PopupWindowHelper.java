package com.velmetra.fuelfeed.common.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;

/**
 * Builds the content of the app's drop-down PopupWindows: a vertical list of clickable text rows.
 * Each row carries in its tag what the click listener reads back.
 */
public class PopupWindowHelper {

    public static ViewGroup createLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        return layout;
    }

    /**
     * A row labelled with the profile's display name, tagged with the profile (a null profile
     * gives an empty, untagged row).
     */
    public static View createItem(Context context, PaymentProfile item, View.OnClickListener listener) {
        // Listeners for these rows read a PaymentProfile back from the tag.
        return createRow(context, item != null ? item.getDisplayName() : "", item, listener);
    }

    /**
     * A row labelled with the option's name, tagged with the option's value.
     */
    public static View createItem(Context context, PopupWindowOption option, View.OnClickListener listener) {
        // Here the tag is the option's value, not the option, so a listener must cast to the
        // value's type.
        return createRow(context, option.getDisplayName(), option.getValue(), listener);
    }

    /**
     * A row labelled with the option's name, tagged with the option itself.
     */
    public static View createItemWithOption(Context context, PopupWindowOption option, View.OnClickListener listener) {
        // Listeners read the tag back as a PopupWindowOption.
        return createRow(context, option.getDisplayName(), option, listener);
    }

    private static View createRow(Context context, String text, Object tag, View.OnClickListener listener) {
        TextView row = new TextView(context);
        // 12 dp converted to pixels and truncated. At a density of 2.0 this is 24 px on every
        // side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        row.setTextColor(ContextCompat.getColor(context, R.color.usual_text_color));
        row.setTag(tag);
        row.setOnClickListener(listener);
        // Full width, so a tap anywhere across the row reaches the listener.
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
