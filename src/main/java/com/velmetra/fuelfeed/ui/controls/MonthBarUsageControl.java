/*
 * Draws one month's bar in a spending chart: an amount label with the currency symbol, a bar whose
 * height is the month's share of maxAmount, and the spaced-out month name. setReport stores the
 * report, month and scale, and fillViews redraws everything from those fields plus selected. When
 * selected, the bar also shows three fills split by each vehicle type's share of the month total.
 * A click sets the bar selected, redraws it and tells the listener. setReport must have been
 * called first, since fillViews reads month even when the report is null.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.filter.FilterMonth;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.DriverVehicle;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.ReportForMonthFC;
import com.velmetra.hydip.wear.shared.network.messages.SumByVehicleFC;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class MonthBarUsageControl extends LinearLayout {
    /**
     * Short month-name formatter shared by every bar; fillViews uppercases its output.
     */
    public static DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder().appendPattern("MMM").toFormatter();

    public MonthBarUsageControl(Context context) {
        super(context);
        init();
    }

    public MonthBarUsageControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MonthBarUsageControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    MonthBarUsageControlListener listener;
    TextView monthView;
    TextView amountView;
    CardView barCardBase;
    View fillRoad;
    View fillAviation;
    View fillMarine;

    /**
     * Read once in init from shared preferences; only its currency symbol is used, as the amount
     * prefix.
     */
    NetworkInfoResponse networkInfo;
    ReportForMonthFC report;
    FilterMonth month;
    /**
     * Divisor for the bar height, so it must be non-null whenever report is non-null.
     */
    Double maxAmount;
    boolean selected;


    /**
     * Bar height in dp for a month whose amount equals maxAmount.
     */
    static final double MAX_DP_CHART_HEIGHT = 110;

    private void init() {
        networkInfo = SharedPrefsStorage.getInstance(getContext()).getNetworkInfo();

        View v = LayoutInflater.from(getContext()).inflate(R.layout.control_month_bar_usage, this);

        // A tap only ever selects; deselecting happens only through setBarSelected(false).
        v.setOnClickListener(v1 -> {
            setBarSelected(true);
            if (listener != null) listener.onMonthBarSelected(this);
        });

        amountView = v.findViewById(R.id.amountView);
        barCardBase = v.findViewById(R.id.barCardBase);
        monthView = v.findViewById(R.id.monthView);
        fillRoad = v.findViewById(R.id.fillRoad);
        fillAviation = v.findViewById(R.id.fillAviation);
        fillMarine = v.findViewById(R.id.fillMarine);
    }

    public void setReport(ReportForMonthFC report, FilterMonth month, Double maxAmount) {
        this.report = report;
        this.month = month;
        this.maxAmount = maxAmount;

        fillViews();
    }

    private void fillViews() {

        // The fills start hidden on every redraw, so they show only on a selected bar that has a
        // per-type breakdown.
        fillRoad.setVisibility(View.GONE);
        fillAviation.setVisibility(View.GONE);
        fillMarine.setVisibility(View.GONE);

        // With no report, the label shows a zero amount and the bar a fixed 10 dp stub.
        if (report == null) {
            amountView.setText(networkInfo.getCurrencySymbol() + "0");
            LayoutParams params = (LayoutParams) barCardBase.getLayoutParams();
            params.height = (int) ViewUtils.convertDpToPixel(10, getContext());
            barCardBase.setLayoutParams(params);
        } else {
            if (selected && report.getAmountSumByVehicleType() != null) {
                fillRoad.setVisibility(View.VISIBLE);
                fillAviation.setVisibility(View.VISIBLE);
                fillMarine.setVisibility(View.VISIBLE);

                LayoutParams paramsRoad = (LayoutParams) fillRoad.getLayoutParams();
                LayoutParams paramsMarine = (LayoutParams) fillMarine.getLayoutParams();
                LayoutParams paramsAviation = (LayoutParams) fillAviation.getLayoutParams();

                // Weights reset on each redraw, so a type missing from this report doesn't keep a
                // share from an earlier one.
                paramsRoad.weight = paramsMarine.weight = paramsAviation.weight = 0;
                // E.g. a road sum of 30 in a month totalling 120 gives weight 0.25, and a marine
                // sum of 90 gives 0.75.
                for (SumByVehicleFC fc : report.getAmountSumByVehicleType()) {

                    // Share of the month total, used as a layout weight; a zero month total gives
                    // no share.
                    double percent = report.getAmountSum() == 0 ? 0 : fc.getAmountSum() / report.getAmountSum();

                    // Vehicle types: 0 road, 1 marine, 2 aviation; types missing from the list
                    // get no weight.
                    if ( fc.getVehicleType() == DriverVehicle.VEHICLE_TYPE_CAR )
                        paramsRoad.weight = (float)percent;

                    if ( fc.getVehicleType() == DriverVehicle.VEHICLE_TYPE_PLANE )
                        paramsAviation.weight = (float)percent;

                    if ( fc.getVehicleType() == DriverVehicle.VEHICLE_TYPE_BOAT )
                        paramsMarine.weight = (float)percent;
                }

                // Reassigning the params requests a new layout, so the changed weights take
                // effect.
                fillRoad.setLayoutParams(paramsRoad);
                fillMarine.setLayoutParams(paramsMarine);
                fillAviation.setLayoutParams(paramsAviation);
            }

            amountView.setText(networkInfo.getCurrencySymbol() + Formats.getFC_FORMAT().format(report.getAmountSum()));
            // E.g. month order 3 gives "monthAmountLabel31".
            amountView.setContentDescription("monthAmountLabel" + month.getOrder() + "1");
            LayoutParams params = (LayoutParams) barCardBase.getLayoutParams();

            // E.g. amount 50 against a maxAmount of 200 gives 0.25; with 110 dp at density 2 (220
            // px), the bar is 55 px tall.
            double percentage = report.getAmountSum() / maxAmount;

            int maxHeight = (int) ViewUtils.convertDpToPixel((float) MAX_DP_CHART_HEIGHT, getContext());

            params.height = (int) (percentage * maxHeight);
            barCardBase.setLayoutParams(params);
        }

        String monthTextOriginal = dateFormatter.print(month.getDate()).toUpperCase();
        // split("") yields single characters, so "JAN" becomes "J A N".
        String monthText = TextUtils.join(" ", monthTextOriginal.split("")); // "M O N T H";

        monthView.setText(monthText);
    }

    public boolean isBarSelected() {
        return selected;
    }

    public void setListener(MonthBarUsageControlListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws at once; the listener is not called here, only on a click.
     */
    public void setBarSelected(boolean checked) {
        this.selected = checked;
        fillViews();
    }

    public ReportForMonthFC getReport() {
        return report;
    }

    public FilterMonth getMonth() {
        return month;
    }


    public interface MonthBarUsageControlListener {
        void onMonthBarSelected(MonthBarUsageControl sender);
    }


}
