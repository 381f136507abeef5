/*
 * Shows a selectable month chip whose background, label color and uppercased short month name
 * reload whenever the month or the selected flag changes. A tap toggles selection through select,
 * which notifies the listener only when the chip becomes selected. markSelected changes the look
 * without any callback.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.filter.FilterMonth;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class MonthItemControl extends LinearLayout {
    /**
     * Short month-name pattern shared by all chips.
     */
    private static DateTimeFormatter patternFormat = new DateTimeFormatterBuilder().appendPattern("MMM").toFormatter();


    public MonthItemControl(Context context) {
        super(context);
        init();
    }

    public MonthItemControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MonthItemControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    View rootView;
    TextView monthLabel;
    private boolean selected;
    MonthItemControlListener listener;

    public void setListener(MonthItemControlListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws at once; reload does nothing until a month is set, so the chip takes its look only
     * after this call.
     */
    public void setMonth(FilterMonth month) {
        this.month = month;
        reload();
    }

    FilterMonth month;

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.control_month_item, this);
        rootView = findViewById(R.id.rootView);
        monthLabel = findViewById(R.id.monthLabel);


        rootView.setOnClickListener((view) -> {
            this.select(!selected);
        });
    }


    /**
     * Deselecting, by a second tap or a call with false, updates the look but sends no callback.
     */
    public void select(boolean selected) {
        markSelected(selected);
        if (listener != null && selected)
            listener.onMonthSelected(this);

    }

    public void markSelected(boolean selected) {
        this.selected = selected;
        reload();
    }

    /**
     * With a null month the views stay as inflated, so markSelected before setMonth only records
     * the flag.
     */
    private void reload() {
        if (month != null) {
            rootView.setBackgroundResource(selected ? R.drawable.rounded_corners_month_selected : R.drawable.rounded_corners_month);
            monthLabel.setTextColor(Color.parseColor(selected ? "#FFFFFF" : "#aaaaaa"));
            monthLabel.setText(month.getDate().toString(patternFormat).toUpperCase());
        }
    }

    public FilterMonth getMonth() {
        return month;
    }

    public interface MonthItemControlListener {
        void onMonthSelected(MonthItemControl sender);
    }
}
