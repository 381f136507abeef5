/*
 * Lets the user pick filters for fuel results: a month span, payment profiles, merchants and a
 * price range. These are shown as controls built from the network info stored in prefs. onCreate
 * builds every control first, sets the slider maximum, and then restores the saved state from
 * FilterStatus into those controls and into the selection fields. Control listeners and click
 * handlers update the selection fields as the user works. Leaving by the back view or the back key
 * writes the fields into FilterStatus through saveFilters, while the clear view wipes FilterStatus
 * and leaves without saving.
 */
package com.velmetra.fuelfeed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.filter.FilterMonth;
import com.velmetra.fuelfeed.common.filter.FilterStatus;
import com.velmetra.fuelfeed.ui.controls.MonthItemControl;
import com.velmetra.fuelfeed.ui.controls.NewProfileFilterControl;
import com.velmetra.hydip.wear.shared.network.messages.FuelMerchant;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;
import com.velmetra.hydip.wear.shared.network.messages.PriceTierFC;

import it.sephiroth.android.library.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;

public class RefineResultsActivity extends AbstractActivity implements NewProfileFilterControl.NewProfileFilterControlListener,
                                                                       MonthItemControl.MonthItemControlListener {

    ViewGroup profileHolder;
    RangeSeekBar rangeSeekBar;
    TextView rangeLabel;
    View clearFiltersView;
    FlexboxLayout datesFlexBox;
    ViewGroup datesHolder;
    View backView;
    ViewGroup merchantHolder;



    /**
     * Currently ticked merchants, including the "All" entry; a merchant's check mark is visible
     * only while it is in this list.
     */
    List<FuelMerchant> selectedMerchants = new ArrayList<>();

    /**
     * Lower price bound, taken from the slider's start progress each time updateRangeLabels runs.
     */
    Double selectedRange1;

    /**
     * Upper price bound, taken from the slider's end progress each time updateRangeLabels runs.
     */
    Double selectedRange2;

    List<NewProfileFilterControl> profileControls = new ArrayList<NewProfileFilterControl>();
    List<MonthItemControl> monthControls = new ArrayList<MonthItemControl>();

    List<String> selectedProfileUuids;

    /**
     * Start and end of the month span; the end stays null until a later month is tapped after the
     * start.
     */
    MonthItemControl selectedMonth1;
    MonthItemControl selectedMonth2;

    NetworkInfoResponse networkInfo;

    @Override
    protected String getPageName() {
        return "RefineResultsPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refine_results);

        networkInfo = prefs.getNetworkInfo();

        selectedProfileUuids = new ArrayList<>();

        datesHolder = findViewById(R.id.datesHolder);
        profileHolder = findViewById(R.id.profileHolder);
        rangeSeekBar = findViewById(R.id.rangeSeekBar);
        rangeLabel = findViewById(R.id.rangeLabel);
        datesFlexBox = findViewById(R.id.datesFlexBox);
        merchantHolder = findViewById(R.id.merchantHolder);
        backView = findViewById(R.id.backView);

        clearFiltersView = findViewById(R.id.clearFiltersView);
        // Clearing finishes without calling saveFilters, so the emptied FilterStatus is what the
        // next screen sees.
        clearFiltersView.setOnClickListener((view)-> {
            FilterStatus.clear();
            finish();
        });
        backView.setOnClickListener((view)-> {
            saveFilters();
            finish();
        });
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onProgressChanged(RangeSeekBar rangeSeekBar, int start, int end, boolean fromUser) {
                updateRangeLabels();
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar rangeSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar rangeSeekBar) {

            }
        });

        // Controls must exist before checkAndShowCurrentFilters runs, because restoring works by
        // finding and selecting the matching controls.
        fillProfiles();
        fillDates();

        updateRangeLabels();
        fillMerchants();

        // the slider's maximum is the highest price tier
        List<PriceTierFC>tiers = prefs.getDriverProfile().getValueLimitChoices();
        if(tiers != null && !tiers.isEmpty()){
            // Starts from the first tier and keeps any with a larger value, so a single tier is
            // its own maximum.
            PriceTierFC highest = tiers.get(0);


            for(PriceTierFC tier : tiers){
                if(tier.getValue() > highest.getValue()){
                    highest = tier;
                }
            }
            // The maximum is set before filters are restored, so a saved range above the default
            // maximum is not clipped by the bar.
            rangeSeekBar.setMax(highest.getValue().intValue());
        }

        checkAndShowCurrentFilters();
    }

    private void checkAndShowCurrentFilters(){

        if(FilterStatus.getCurrent().getMonth1() != null){
            for(MonthItemControl control : monthControls){
                // Months are matched by month-of-year number only, so every control with that
                // number is selected.
                if(control.getMonth().getMonthOfTheYear() == FilterStatus.getCurrent().getMonth1().getMonthOfTheYear()){
                    control.select(true);
                }
            }
        }

        // The end month is restored only together with a start month.
        if(FilterStatus.getCurrent().getMonth1() != null && FilterStatus.getCurrent().getMonth2() != null){
            for(MonthItemControl control : monthControls){
                if(control.getMonth().getMonthOfTheYear() == FilterStatus.getCurrent().getMonth2().getMonthOfTheYear()){
                    control.select(true);
                }
            }
        }

        // Only profiles present in the current network info and backed by a control can be
        // reselected; saved UUIDs without one are ignored.
        if(FilterStatus.getCurrent().getSelectedProfiles() != null){
            for(PaymentProfile profile : networkInfo.getPaymentProfiles()) {
                if(FilterStatus.getCurrent().getSelectedProfiles().contains(profile.getUuid())){

                    for(NewProfileFilterControl control : profileControls){
                        if(control.getProfile().getUuid().equals(profile.getUuid())){
                            control.select(true);
                        }
                    }
                }
            }
        }

        // The saved list replaces the default one, which holds only "All", and the check marks are
        // redrawn to match.
        if(!FilterStatus.getCurrent().getSelectedMerchants().isEmpty()){
            selectedMerchants = FilterStatus.getCurrent().getSelectedMerchants();
            updateMerchants();
        }

        if((FilterStatus.getCurrent().getSelectedRange1()!= null) && (FilterStatus.getCurrent().getSelectedRange2() != null)){

            selectedRange1 = FilterStatus.getCurrent().getSelectedRange1();
            selectedRange2 = FilterStatus.getCurrent().getSelectedRange2();

            // updateRangeLabels then reads the values back from the bar, so the fields hold what
            // the bar actually accepted.
            rangeSeekBar.setProgress(selectedRange1.intValue(), selectedRange2.intValue());
            updateRangeLabels();
        }
    }

    private void saveFilters(){

        // Clearing first means nothing from the old state survives; every field is rewritten from
        // this screen's selections, and null month fields are stored as null.
        FilterStatus.clear();

        FilterStatus.getCurrent()
                .setMonth1(selectedMonth1 != null ? selectedMonth1.getMonth() : null)
                .setMonth2(selectedMonth2 !=null ? selectedMonth2.getMonth() : null)
                .setSelectedProfiles(selectedProfileUuids)
                .setSelectedMerchants(selectedMerchants)
                .setSelectedRange1(selectedRange1)
                .setSelectedRange2(selectedRange2);
    }

    @Override
    public void onBackPressed() {

        // Saved before super.onBackPressed so the filters are written before the activity closes.
        saveFilters();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void fillDates(){

        datesFlexBox.removeAllViews();
        monthControls.clear();
        // One control per month returned by FilterMonth.generateMonthSpan, each reporting taps
        // back to onMonthSelected.
        List<FilterMonth>spanList = FilterMonth.generateMonthSpan();

        for(FilterMonth month : spanList){
            MonthItemControl control = new MonthItemControl(this);
            control.setListener(this);
            control.setMonth(month);
            monthControls.add(control);

            datesFlexBox.addView(control);
        }

    }

    private void fillMerchants(){

        merchantHolder.removeAllViews();
        List<FuelMerchant>merchants = new ArrayList<>();
        // A pseudo-merchant with uid "-1" stands for "All". It is placed first and starts
        // selected, so with no saved merchants the screen opens with only "All" ticked.
        FuelMerchant all = new FuelMerchant();
        all.setName("All");
        all.setUid("-1");
        merchants.add(all);
        merchants.addAll(networkInfo.getMerchants());
        selectedMerchants.add(all);

        for (final FuelMerchant m : merchants) {

            final View v = LayoutInflater.from(this).inflate(R.layout.control_merchant, null);
            // The tag carries the merchant so the click handler and updateMerchants can find it
            // from the row view.
            v.setTag(m);
            TextView nameView = v.findViewById(R.id.merchantNameView);
            final View checkView = v.findViewById(R.id.merchantCheckView);

            nameView.setText(m.getName());

            merchantHolder.addView(v);

            v.setOnClickListener((View view)-> {
                FuelMerchant merchant = (FuelMerchant)view.getTag();
                // Tapping "All" drops every other choice and leaves it as the only selection.
                if(merchant.getUid().equals("-1")){
                    selectedMerchants.clear();
                    selectedMerchants.add(merchant);
                    updateMerchants();
                    return;
                }
                else{
                    // Picking a specific merchant first unticks "All", then toggles that merchant.
                    // The visibility of its own check mark tells whether it is currently selected.
                    if(selectedMerchants.contains(all)){
                        onMerchantSelected(all, false);
                    }

                    if(checkView.getVisibility() == View.VISIBLE){
                        onMerchantSelected(merchant, false);
                    }
                    else{
                        onMerchantSelected(merchant, true);
                    }
                }

            });

            // Redraws check marks for the rows added so far, so after the last pass every row
            // reflects selectedMerchants.
            updateMerchants();
        }
    }

    /**
     * Adds or removes one merchant, then redraws every row. List membership and removal depend on
     * FuelMerchant's equals.
     */
    private void onMerchantSelected(FuelMerchant merchant, boolean selected){
        if(selected){
            selectedMerchants.add(merchant);
        }
        else{
            selectedMerchants.remove(merchant);
        }
        updateMerchants();
    }

    private void updateMerchants(){
        for(int i=0; i< merchantHolder.getChildCount(); i++){
            View v = merchantHolder.getChildAt(i);
            FuelMerchant merchant = (FuelMerchant)v.getTag();
            View checkView = v.findViewById(R.id.merchantCheckView);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not it is
            // checked.
            checkView.setVisibility( selectedMerchants.contains(merchant) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateRangeLabels(){

        // With currency symbol "£", start 10 and end 90, the label reads "£10 - £90".
        String rangeText = networkInfo.getCurrencySymbol() + rangeSeekBar.getProgressStart() + " - " + networkInfo.getCurrencySymbol() + rangeSeekBar.getProgressEnd();
        rangeLabel.setText(rangeText);
        // The integer progress values are copied into the range fields here, so every slider move
        // also updates what saveFilters stores.
        this.selectedRange1 = new Double(rangeSeekBar.getProgressStart());
        this.selectedRange2 = new Double(rangeSeekBar.getProgressEnd());
    }

    private void fillProfiles() {

        profileHolder.removeAllViews();
        profileControls.clear();

        // Each control gets an equal share of the row, for example 0.25 with four profiles. With
        // no profiles the float division gives infinity, but the loop never runs, so the value is
        // unused.
        float itemWeight = 1f / networkInfo.getPaymentProfiles().size();

        for (PaymentProfile profile : networkInfo.getPaymentProfiles()) {

            NewProfileFilterControl control = new NewProfileFilterControl(this);
            profileControls.add(control);
            control.setPaymentProfile(profile);
            control.setListener(this);
            profileHolder.addView(control);

            // override its weight here
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) control.getLayoutParams();

            // Zero width lets LinearLayout split the row by weight alone.
            params.width = 0;
            params.weight = itemWeight;
            params.leftMargin = (int)ViewUtils.convertDpToPixel(4f, this);
            params.rightMargin = (int)ViewUtils.convertDpToPixel(4f, this);

            control.setLayoutParams(params);
        }
    }

    @Override
    public void onProfileSelected(PaymentProfile profile, boolean selected) {
        if(selected){
            // The contains check keeps each UUID in the list at most once, so a single remove
            // fully deselects it.
            if(!selectedProfileUuids.contains(profile.getUuid())){
                selectedProfileUuids.add(profile.getUuid());
            }
        }
        else {
            selectedProfileUuids.remove(profile.getUuid());
        }
    }

    @Override
    public void onMonthSelected(MonthItemControl monthItem) {
        // The first tap sets the start month. A second tap on a later month-of-year sets the end.
        // Any other tap clears both months and all marks.
        if(selectedMonth1 == null && selectedMonth2 == null){
            selectedMonth1 = monthItem;
        }
        else if (selectedMonth2 == null){
            // Months are compared by month-of-year number, so a span across a year end, such as
            // November then February (11 vs 2), clears instead of selecting.
            if(selectedMonth1.getMonth().getMonthOfTheYear() < monthItem.getMonth().getMonthOfTheYear()){
                selectedMonth2 = monthItem;

                for(MonthItemControl control : monthControls){
                    // With start 3 and end 6, months 3, 4 and 5 are marked; the end month is not
                    // marked by this loop.
                    if((control.getMonth().getMonthOfTheYear() >= selectedMonth1.getMonth().getMonthOfTheYear()) &&
                            (control.getMonth().getMonthOfTheYear() < selectedMonth2.getMonth().getMonthOfTheYear())){
                        control.markSelected(true);
                    }
                }
            }
            else{
                clearMonthSelection();
            }

        }
        else{
            clearMonthSelection();
        }
    }

    /**
     * Unmarks every month control and resets both ends, so the next tap starts a new span.
     */
    private void clearMonthSelection(){
        for(MonthItemControl control : monthControls){
                        control.markSelected(false);

        }
        selectedMonth1 = null;
        selectedMonth2 = null;
    }
}
