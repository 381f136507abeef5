/*
 * Robolectric tests of the Activity tab's transactions and report views, a transaction's details
 * screen with its tax invoice, and the refine filters. Setup signs a driver in, makes four
 * purchases through the service against the AppBackend server, and backdates the first purchase
 * into last month. It then opens ReportsActivity and waits for the six flat rows. Setup and the
 * tests share FilterStatus, which is static state, and each test reads the filters back through
 * it.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmetra.AppBackend;
import com.velmetra.AppHost;
import com.velmetra.backend.Store;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.filter.FilterStatus;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.FuelTransactionFilteredEntry;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.PriceTierFC;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** J8: the Activity tab's reports and transactions, a transaction's details and tax invoice, the refine filters. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @Rule public final AppBackend backend = new AppBackend();

    /**
     * The controller is kept, not just the activity, so a test can pause and resume it to reload
     * the list.
     */
    private ActivityController<ReportsActivity> reports;

    /** A driver who bought $60 of diesel last month, then $20 of ULP, $50 of diesel at the marina and $40 of ULP with the welcome code; on the Activity tab. */
    @Before
    public void buyFuelThenOpenActivity() throws Exception {
        // FilterStatus is static, so a filter left over from another test would hide rows here.
        FilterStatus.clear();
        // Only site s-101 gets a logo; the marina site s-201 has none.
        backend.siteLogo("s-101");
        Context app = RuntimeEnvironment.getApplication();
        Store.Driver driver = backend.signIn("+61400000050");
        driver.cards.add(JsonParser.parseString("{\"brand\": \"Visa\", \"last_four\": \"4242\", \"default\": true}"));
        // With the store's unlock and fuel delays at zero, each purchase is recorded without
        // waiting.
        backend.server.store.unlockMillis = 0;
        backend.server.store.fuelMillis = 0;
        DataplicityServiceImpl service = DataplicityServiceImpl.getInstance(app);
        service.getNetworkInfoFuelcharge("australia");
        // The fetched profile is stored so that later screens read this driver's profile.
        SharedPrefsStorage.getInstance(app).setDriverProfile(service.getProfile().getExpectedResponse());
        service.applyDiscountCode("WELCOME4");
        // This is the uid of the discount group that WELCOME4 added. It is passed only with the
        // $40 purchase.
        String code = driver.discountGroups.get(0).getAsJsonObject().get("uid").getAsString();
        String[][] buys = {{"h-101-2", "s-101", "60"}, {"h-101-1", "s-101", "20"}, {"h-201-1", "s-201", "50"}, {"h-101-1", "s-101", "40"}};
        for (String[] buy : buys) {
            int bought = driver.transactions.size();
            service.payFuelcharge(buy[0], buy[1], Double.valueOf(buy[2]), null, buy[2].equals("40") ? code : null);
            // Waiting for each purchase to be recorded keeps the store's order, so index 0 is the
            // $60 diesel.
            AppHost.await(() -> driver.transactions.size() > bought);
        }
        JsonObject first = driver.transactions.get(0).getAsJsonObject();
        // Moving the $60 purchase back one month splits the list into two months.
        first.addProperty("timestamp", LocalDateTime.parse(first.get("timestamp").getAsString()).minusMonths(1).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));

        reports = Robolectric.buildActivity(ReportsActivity.class).setup();
        // Six rows are two month headers plus four transactions.
        AppHost.await(() -> reports.get().getLoadedFlatResultsForTests().size() == 6);
    }

    @Test
    public void theMonthsTransactionsAndReportShowAndARowsDetailsSendTheTaxInvoice() throws Exception {
        ReportsActivity activity = reports.get();
        String month = YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()));
        // $170.00 is 60+20+50+40, and this month's $110.00 is 20+50+40 over 3 purchases. $110.86
        // equals 20 + 50 + 40.86.
        assertTrue(AppHost.texts(activity).containsAll(List.of("$170.00", "$110.00 this month", month, "3 Purchases", "$110.86")));

        // the newest, the $40 one
        activity.transactionRecyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.transactionView).performClick();
        TransactionDetailsDialog details = Robolectric.buildActivity(TransactionDetailsDialog.class,
                shadowOf((Activity) activity).getNextStartedActivity()).setup().get();
        // $40.86 less the $0.86 discount leaves $40.00 paid, and $3.64 is one eleventh of that
        // $40.00.
        assertTrue(AppHost.texts(details).containsAll(List.of("Harbour St Fuel", "ULP", "21.52 L", "189.9 cpl", "PAID",
                "$40.86", "-$0.86", "$40.00", "$3.64")));
        // No email yet: it is asked for and confirmed with its code, then the invoice is sent
        details.sendTaxCard.performClick();
        AppHost.answer("ann@example.com", true);
        // The second prompt is answered with the code the server issued for that email address.
        AppHost.answer(backend.server.emailCode("ann@example.com"), false);
        AppHost.await(() -> "The tax invoice has been sent to your email".equals(ShadowToast.getTextOfLatestToast()));

        activity.segmentedTabButtonReports.performClick();
        int day = LocalDate.now().getDayOfMonth();
        // The daily average is $110 divided by today's day of the month; on the 1st the label
        // reads "1 day".
        AppHost.await(() -> AppHost.texts(activity).containsAll(List.of("$110.00", "55.76 L", String.format(Locale.ROOT, "$%.2f", 110.0 / day),
                "3 refuellings in " + day + (day == 1 ? " day" : " days"), "Harbour St Fuel", "12 Harbour St")));

        // a month's header row is selectable as its transactions are
        List<Object> picked = new ArrayList<>();
        // Replacing the adapter's listener lets the test collect whatever a row click selects.
        activity.adapter.setListener(picked::add);
        activity.segmentedTabButtonTransactions.performClick();
        activity.transactionRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.transactionHeaderView).performClick();
        // A header click selects a FuelTransactionFilteredEntry, exactly once.
        assertTrue(picked.size() == 1 && picked.get(0) instanceof FuelTransactionFilteredEntry);
    }

    @Test
    public void aVehicleTypeChosenOnRefineLeavesThatTypesTransactions() throws Exception {
        ReportsActivity activity = reports.get();
        // The test waits for Harbour St's logo to load into row 1 before filtering.
        AppHost.await(() -> AppHost.logo(activity.transactionRecyclerView, 1) != null);
        assertEquals(View.VISIBLE, activity.filterButton.getVisibility());
        activity.filterButton.performClick();
        RefineResultsActivity refine = Robolectric.buildActivity(RefineResultsActivity.class,
                shadowOf((Activity) activity).getNextStartedActivity()).setup().get();
        refine.profileControls.get(1).getRootView().performClick(); // Boat
        refine.backView.performClick();
        // Pausing and resuming makes the activity reload its list with the chosen filter.
        reports.pause().resume();
        // Two rows are one month header plus the marina purchase.
        AppHost.await(() -> activity.getLoadedFlatResultsForTests().size() == 2);
        assertTrue(AppHost.texts(activity).containsAll(List.of("$50.00", "at Marina Fuel Dock")));
        // the marina has no logo, and its row shows none of Harbour St's
        AppHost.awaitTasks();
        // After the list reloads, row 1 is the marina's, and it must not keep Harbour St's logo.
        assertNull(AppHost.logo(activity.transactionRecyclerView, 1));
    }

    @Test
    public void aSavedPriceRangeAboveTheBarsFirstMaximumComesBackWhole() throws Exception {
        // the driver's top preset amount is $150 now
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        DriverProfile profile = prefs.getDriverProfile();
        // The profile is saved with a new $150 tier, so the refine screen reads the raised
        // maximum.
        profile.getValueLimitChoices().add(new PriceTierFC("150", 150.0));
        prefs.setDriverProfile(profile);
        FilterStatus.getCurrent().setSelectedRange1(20.0).setSelectedRange2(140.0);
        reports.get().filterButton.performClick();
        RefineResultsActivity refine = Robolectric.buildActivity(RefineResultsActivity.class,
                shadowOf((Activity) reports.get()).getNextStartedActivity()).setup().get();
        // The saved range 20 to 140 is shown as it was saved.
        assertTrue(AppHost.texts(refine).contains("$20 - $140"));
        refine.backView.performClick();
        // Leaving the refine screen must leave the upper bound at 140 exactly.
        assertEquals(140.0, FilterStatus.getCurrent().getSelectedRange2(), 0);
    }
}
