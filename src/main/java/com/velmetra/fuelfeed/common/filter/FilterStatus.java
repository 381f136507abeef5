/*
 * Holds the user's current filter choices in one lazily created process-wide instance: two numeric
 * range bounds, the selected merchants and profiles, and a start and end month. Setters return the
 * instance so calls can be chained. Getters turn the choices into request parameters, namely
 * merchant UIDs and API-formatted dates. clear() drops the instance, so the next getCurrent()
 * starts from an empty filter.
 */
package com.velmetra.fuelfeed.common.filter;

import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.FuelMerchant;

import java.util.ArrayList;
import java.util.List;

public class FilterStatus {

    private static FilterStatus _current;

    public static void clear() {
        _current = null;
    }

    public static FilterStatus getCurrent() {
        if(_current == null) {
            _current = new FilterStatus();
        }
        return _current;
    }

    Double selectedRange1;
    Double selectedRange2;
    List<FuelMerchant> selectedMerchants = new ArrayList<>();
    List<String> selectedProfiles = new ArrayList<>();

    public boolean isDateFilterSet() {
        // True when either bound month is set. Range, merchant and profile choices are not
        // considered.
        return month1!=null || month2!=null;
    }

    /**
     * Returns null, not an empty list, when no merchant is selected. Otherwise it returns the UIDs
     * with every "-1" entry dropped, so selecting only the "-1" merchant yields an empty list. A
     * merchant whose UID is null makes the equals call throw.
     */
    public List<String> getMerchantsUIDs() {
        if(!selectedMerchants.isEmpty()) {
            List<String> UIDs = new ArrayList<>();
            for (FuelMerchant fuelMerchant : selectedMerchants) {
                if(!fuelMerchant.getUid().equals("-1")) {
                    UIDs.add(fuelMerchant.getUid());
                }
            }
            return UIDs;
        } else {
            return null;
        }
    }

    public Double getSelectedRange1() {
        return selectedRange1;
    }

    public FilterStatus setSelectedRange1(Double selectedRange1) {
        this.selectedRange1 = selectedRange1;
        return this;
    }

    public Double getSelectedRange2() {
        return selectedRange2;
    }

    public FilterStatus setSelectedRange2(Double selectedRange2) {
        this.selectedRange2 = selectedRange2;
        return this;
    }

    public List<FuelMerchant> getSelectedMerchants() {
        return selectedMerchants;
    }

    /**
     * Stores the caller's list by reference. Passing null makes getMerchantsUIDs throw on isEmpty.
     */
    public FilterStatus setSelectedMerchants(List<FuelMerchant> selectedMerchants) {
        this.selectedMerchants = selectedMerchants;
        return this;
    }

    public List<String> getSelectedProfiles() {
        return selectedProfiles;
    }

    public FilterStatus setSelectedProfiles(List<String> selectedProfiles) {
        this.selectedProfiles = selectedProfiles;
        return this;
    }

    FilterMonth month1;
    FilterMonth month2;

    public FilterMonth getMonth1() {
        return month1;
    }

    public FilterStatus setMonth1(FilterMonth month1) {
        this.month1 = month1;
        return this;
    }

    public FilterMonth getMonth2() {
        return month2;
    }

    public FilterStatus setMonth2(FilterMonth month2) {
        this.month2 = month2;
        return this;
    }

    /**
     * Formats the first day of month1 with the shared API formatter, or returns null when no start
     * month is set.
     */
    public String getDate1AsParam() {
        return month1 != null ? Formats.apiDateFormatter.print(month1.getDate()) : null;
    }

    public String getDate2AsParam() {
        return month2 != null ? Formats.apiDateFormatter.print(month2.getDate()) : null;
    }

}
