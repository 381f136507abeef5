/*
 * Checks price and currency formatting and the report filters, using Robolectric only for the
 * application the preferences store needs. The price checks depend on the network info saved in
 * SharedPrefsStorage, so they run in a fixed order: no info, then AUD, then usd. FilterStatus
 * keeps one current instance, so the filter test clears it before use and checks that clearing
 * replaces it.
 */
package com.velmetra.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velmetra.dataplicity.core.common.NumberFormatting;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.fuelfeed.common.filter.FilterMonth;
import com.velmetra.fuelfeed.common.filter.FilterStatus;
import com.velmetra.hydip.wear.shared.common.Formats;
import com.velmetra.hydip.wear.shared.network.messages.FuelMerchant;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormatsAndFiltersTest {

    @Test
    public void pricesAndAmounts() {
        // The stored value is ten times the shown price, so 1599.0 shows as 159.9; null gives an
        // empty string.
        assertEquals("159.9", Formats.getPriceDisplayStandard(1599.0));
        assertEquals("", Formats.getPriceDisplayStandard(null));
        assertEquals("1,234.50", Formats.getDefaultAUCurrencyFormat().format(1234.5));
        // The no-digit format drops trailing zeros, so 2.50 prints as 2.5.
        assertEquals("2.5", Formats.getDefaultAUNoDigitCurrencyFormat().format(2.50));
        assertEquals("3.10", NumberFormatting.DefaultAUCurrencyFormat.format(3.1));

        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        // With no network info saved, no CPL text is made at all.
        assertNull(Formats.getPriceDisplayCPL(1599.0));
        prefs.setNetworkInfo(AbstractMessage.fromJsonString("{\"currency\":\"AUD\"}", NetworkInfoResponse.class));
        // The unit follows the saved currency: AUD gives cents per litre, and the lower-case usd
        // is still recognised and gives cents per gallon on a different scale.
        assertEquals("159.90 cpl", Formats.getPriceDisplayCPL(1599.0));
        prefs.setNetworkInfo(AbstractMessage.fromJsonString("{\"currency\":\"usd\"}", NetworkInfoResponse.class));
        assertEquals("3.50 cpg", Formats.getPriceDisplayCPL(3500.0));
    }

    @Test
    public void reportFilters() {
        // Asking for three months gives three entries, ordered from 0, with month 3 as the third
        // entry.
        List<FilterMonth> months = FilterMonth.generateMonthSpanUntil(3);
        assertEquals(3, months.size());
        assertEquals(0, months.get(0).getOrder());
        assertEquals(3, months.get(2).getMonthOfTheYear());
        // Zero months gives an empty list, while the default span has twelve.
        assertTrue(FilterMonth.generateMonthSpanUntil(0).isEmpty());
        assertEquals(12, FilterMonth.generateMonthSpan().size());

        FilterStatus.clear();
        FilterStatus filter = FilterStatus.getCurrent();
        assertFalse(filter.isDateFilterSet());
        assertNull(filter.getMerchantsUIDs());
        assertNull(filter.getDate1AsParam());
        // The merchant with uid -1 is the all-merchants choice and is left out of the UIDs, so
        // only m1 remains.
        FuelMerchant all = AbstractMessage.fromJsonString("{\"uid\":\"-1\"}", FuelMerchant.class);
        FuelMerchant one = AbstractMessage.fromJsonString("{\"uid\":\"m1\"}", FuelMerchant.class);
        filter.setSelectedMerchants(Arrays.asList(all, one)).setMonth1(new FilterMonth(1, 2));
        assertEquals(Arrays.asList("m1"), filter.getMerchantsUIDs());
        assertTrue(filter.isDateFilterSet());
        // FilterMonth(1, 2) selects month 2, and its date parameter is the first of that month in
        // the current year.
        assertEquals(DateTime.now().getYear() + "-02-01", filter.getDate1AsParam());
        assertTrue(FilterStatus.getCurrent() == filter);
        // Clearing replaces the current instance, so the old filter is no longer returned.
        FilterStatus.clear();
        assertFalse(FilterStatus.getCurrent() == filter);
    }
}
