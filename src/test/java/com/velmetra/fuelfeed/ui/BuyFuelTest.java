/*
 * Drives the fuel purchase journey in Robolectric against the server that the AppBackend rule
 * provides. Each test signs a driver in through openPumps and opens the pump screen of site s-101.
 * It then walks the pump, amount, review, unlocking and summary screens, clicking their views and
 * building each next screen from the Intent the previous one fired, via next. Tests change the
 * server's Store (hose status, cards, discount groups, sites) while holding a lock on its sites
 * array, which the backend thread also waits on. AppHost.await polls for results that arrive
 * asynchronously. The driver and prefs fields are set by openPumps and then used by the test body,
 * so openPumps must run before either is read.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmetra.AppBackend;
import com.velmetra.AppHost;
import com.velmetra.backend.PurchaseApi;
import com.velmetra.backend.Store;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/** J6: buying fuel, from the pump screen as Home opens it for a site, to the receipt or the refusal. */
@RunWith(RobolectricTestRunner.class)
public class BuyFuelTest {
    /**
     * JUnit builds a new instance of the class for each test method, so each test gets its own
     * AppBackend object, and every test reaches the server's data through backend.server.store.
     */
    @Rule public final AppBackend backend = new AppBackend();

    /**
     * The server-side record of the driver that openPumps signed in. Tests edit its cards,
     * discountGroups and transactions directly to change what the server answers. It stays null
     * until openPumps runs.
     */
    private Store.Driver driver;
    /**
     * The app's stored preferences, set by openPumps. Tests read them to check what the app saved,
     * such as the value limit of the stored driver profile.
     */
    private SharedPrefsStorage prefs;

    /** Signs a driver with a default Visa in, keeps what the app keeps after its start, and opens the pump screen of the site as Home does. */
    private SelectPumpActivity openPumps(String phone) {
        Context app = RuntimeEnvironment.getApplication();
        driver = backend.server.store.driver(phone);
        // The card's URL is built on the server's own domain and the card is marked default, so
        // the review screen later shows it as the card in use, masked to its last four digits.
        driver.cards.add(JsonParser.parseString("{\"url\": \"https://" + backend.server.domain()
                + "/cards/c1/\", \"brand\": \"Visa\", \"last_four\": \"4242\", \"default\": true}"));
        prefs = SharedPrefsStorage.getInstance(app);
        // Storing a token that the store issued for this driver makes the app act as signed in
        // without going through the sign-up screens.
        prefs.setAuthToken(backend.server.store.newToken(driver));
        DataplicityServiceImpl service = DataplicityServiceImpl.getInstance(app);
        // This fetch stores the region's network info in prefs. The test that clears it with
        // setNetworkInfo(null) relies on it being there.
        service.getNetworkInfoFuelcharge("australia");
        // The fetched profile is saved so that later screens read the driver's limits from it; the
        // first test watches its value limit change.
        prefs.setDriverProfile(service.getProfile().getExpectedResponse());
        // get() throws if the server no longer lists s-101, so a test that edits the sites must
        // keep that uid.
        FuelSite site = service.getSitesForRegion("australia", null).getExpectedResponse().stream()
                .filter(s -> s.getUid().equals("s-101")).findFirst().get();
        // The site travels serialized under EXTRA_SITE, the form in which the pump screen reads
        // it.
        Intent intent = new Intent(app, SelectPumpActivity.class).putExtra(SelectPumpActivity.EXTRA_SITE, site.serialize());
        // setup() runs create, start, resume and makes the activity visible, so the pump screen is
        // already resumed when it is returned.
        return Robolectric.buildActivity(SelectPumpActivity.class, intent).setup().get();
    }

    /** The screen the activity started, paused as the system pauses it. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the recorded start, so a second call for the same screen
        // returns a later start or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // This fails when the screen started something else instead, such as a refusal or error
        // screen.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // A screen that finished itself is left alone. One that stays open behind the new screen
        // is given onPause, as the system would pause it, so its pause handling runs before the
        // next screen is built.
        if (!from.isFinishing()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        }
        // The next screen is built from the exact Intent that was fired, so its extras are the
        // ones the previous screen put in.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static View hose(Activity pumps, String name) {
        ArrayList<View> found = new ArrayList<>();
        // Pump buttons are found by their content description, "select pump number " plus the hose
        // name. get(0) below throws when no view matches.
        pumps.getWindow().getDecorView().findViewsWithText(found, "select pump number " + name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static View tier(Activity amount, int index) {
        // This returns the clickable background of a tier card by its position in tiersHolder. In
        // these tests position 1 is $40; position 5 is the other-amount card when presets exist,
        // and position 0 is that card when the driver has no preset choices.
        return ((ViewGroup) amount.findViewById(R.id.tiersHolder)).getChildAt(index).findViewById(R.id.wrappingBackgroundView);
    }

    private JsonObject siteAtServer(String uid) {
        // PurchaseApi.find picks the site whose "uid" field matches, from the store's sites array.
        // Callers hold the array's lock when they change the result.
        return PurchaseApi.find(backend.server.store.sites, "uid", uid);
    }

    private JsonObject hoseAtServer(String uid) {
        // Every site's hoses are searched for the uid while holding the sites lock, so the backend
        // can't change the array mid-search. get() throws if no hose has the uid.
        synchronized (backend.server.store.sites) {
            return backend.server.store.sites.asList().stream().flatMap(s -> s.getAsJsonObject().getAsJsonArray("hoses").asList().stream())
                    .map(h -> h.getAsJsonObject()).filter(h -> h.get("uid").getAsString().equals(uid)).findFirst().get();
        }
    }

    @Test
    public void aFreePumpATierAndADiscountUnlockThePumpAndEndOnThePaidSummary() throws Exception {
        SelectPumpActivity pumps = openPumps("+61400000030");
        // The expiry is set 30 days ahead so both discount groups are still valid when the amount
        // screen loads them.
        String expiry = LocalDate.now().plusDays(30).toString();
        driver.discountGroups.add(JsonParser.parseString("{\"uid\": \"g-ulp\", \"name\": \"ULP 10c off\", \"expiry_date\": \"" + expiry
                + "\", \"discounts\": [{\"product_code\": 4, \"value_cpl\": 10.0}]}"));
        // The diesel group (product 2) does not apply to Pump 1. Only the ULP group and the
        // no-discount card reach the adapter, as the size-2 check below shows.
        driver.discountGroups.add(JsonParser.parseString("{\"uid\": \"g-diesel\", \"name\": \"Diesel 8c off\", \"expiry_date\": \"" + expiry
                + "\", \"discounts\": [{\"product_code\": 2, \"value_cpl\": 8.0}]}"));

        // The poll shows a hose taken meanwhile, and a busy hose can't be taken
        synchronized (backend.server.store.sites) {
            // The server marks hose h-101-2 busy, and the app learns of it only from its next
            // poll, hence the await.
            hoseAtServer("h-101-2").addProperty("status", "busy");
        }
        AppHost.await(() -> !hose(pumps, "Pump 2").isEnabled());
        hose(pumps, "Pump 1").performClick();

        SelectAmountActivity amount = next(pumps, SelectAmountActivity.class);
        // The discount is chosen asynchronously after the screen loads, so it stays null until
        // then.
        AppHost.await(() -> amount.getSelectedDiscount() != null);
        assertEquals("ULP 10c off", amount.getSelectedDiscount().getName());
        assertEquals(2, amount.getAdapterGroups().size()); // and the "no discount" card
        // Tier 1 is the $40 choice. Clicking it saves 40 as the driver's value limit, both in the
        // stored profile and on the server, which the next two lines check.
        tier(amount, 1).performClick();
        // Double.valueOf(40.0).equals(...) is simply false while the stored limit is still null,
        // so the await needs no null check.
        AppHost.await(() -> Double.valueOf(40.0).equals(prefs.getDriverProfile().getValueLimitDouble()));
        // The server keeps the limit as a string with two decimals.
        assertEquals("40.00", driver.profile.get("value_limit").getAsString());
        amount.findViewById(R.id.continueCard).performClick();

        ReviewOrderActivity review = next(amount, ReviewOrderActivity.class);
        assertTrue(AppHost.texts(review).containsAll(List.of("Hose Pump 1 - 189.9 cpl ", "$40.00", "10%",
                "Discount \u2015 10.0 cpl", "\u00B7\u00B7\u00B7\u00B7 4242")));
        // Continuing from review starts the unlock on the server with the default Visa.
        review.findViewById(R.id.continueCard).performClick();

        PumpUnlockingActivity unlocking = next(review, PumpUnlockingActivity.class);
        TextView state = unlocking.findViewById(R.id.unlockingLabel);
        // The label reaches "Pump Unlocked" once the server's unlock completes, and by then the
        // server has marked the hose busy.
        AppHost.await(() -> state.getText().toString().equals("Pump Unlocked"));
        assertEquals("busy", hoseAtServer("h-101-1").get("status").getAsString());
        // The unlocking screen finishes by itself when the sale ends, and then starts the summary.
        AppHost.await(unlocking::isFinishing);

        // $40 at 189.9 - 10 cpl: 22.23 L; GST is a eleventh of the total
        PurchaseSummaryActivity summary = next(unlocking, PurchaseSummaryActivity.class);
        // The figures come from 40 / 1.799 = 22.234 L and 40 / 11 = 3.636, both shown to two
        // places.
        assertTrue(AppHost.texts(summary).containsAll(List.of("You\u2019re\nall done!", "22.23 L", "$40.00", "$3.64",
                "Visa\u00B7\u00B7\u00B74242", "-10.0 cpl")));
        // Reaching the summary closes every earlier screen of the purchase, not only the unlocking
        // one.
        AppHost.await(() -> pumps.isFinishing() && amount.isFinishing() && review.isFinishing());
        // Once the sale ends, the server puts the hose back to free.
        assertEquals("free", hoseAtServer("h-101-1").get("status").getAsString());

        ((RatingBar) summary.findViewById(R.id.ratingBar)).setRating(4);
        // Setting the rating sends it to the server, which adds it to the single transaction of
        // this sale; after that the summary finishes itself.
        AppHost.await(() -> driver.transactions.size() == 1 && driver.transactions.get(0).getAsJsonObject().has("rating"));
        assertEquals(4, driver.transactions.get(0).getAsJsonObject().get("rating").getAsInt());
        assertTrue(summary.isFinishing());
    }

    @Test
    public void aRefusedPaymentShowsTheServersReasonThenTheCardChoice() throws Exception {
        SelectPumpActivity pumps = openPumps("+61400000031");
        // Pump 2 is free here, because only the first test marks it busy.
        hose(pumps, "Pump 2").performClick();
        SelectAmountActivity amount = next(pumps, SelectAmountActivity.class);
        // No tier is clicked, so continuing takes the preselected amount, which the review shows
        // as $60.00.
        amount.findViewById(R.id.continueCard).performClick();
        ReviewOrderActivity review = next(amount, ReviewOrderActivity.class);
        assertTrue(AppHost.texts(review).containsAll(List.of("$60.00", "\u00B7\u00B7\u00B7\u00B7 4242")));

        // The card is removed from the account on another phone
        driver.cards.remove(0);
        // The server now has no card, while the review still shows the card the app loaded
        // earlier.
        review.findViewById(R.id.continueCard).performClick();
        PumpUnlockingActivity unlocking = next(review, PumpUnlockingActivity.class);
        AppHost.await(unlocking::isFinishing);

        PurchaseSummaryNotAuthorizedActivity refused = next(unlocking, PurchaseSummaryNotAuthorizedActivity.class);
        // The refusal screen shows the server's message word for word.
        assertTrue(AppHost.texts(refused).contains("There is no payment card on your account. Add a card and try again."));
        assertEquals("free", hoseAtServer("h-101-2").get("status").getAsString());
        // The refusal frees the hose and records no payment.
        assertTrue(driver.payments.isEmpty());
        // Done on the refusal screen opens the payment card choice.
        refused.findViewById(R.id.doneButtonLabel).performClick();
        next(refused, PaymentSelectionDialog.class);
    }

    @Test
    public void anOtherAmountIsCheckedAgainstTheDailyLimitLeftTheTopTierAndTheMinimumCharge() throws Exception {
        // $380 of ULP bought today: $120 of the $500 daily limit is left
        backend.server.store.driver("+61400000032").transactions.add(JsonParser.parseString("{\"uid\": \"t0\", \"product_code\": 4, \"gross_value\": 380.0, \"discount_total\": 0.0,"
                + " \"volume\": 200.0, \"timestamp\": \"" + LocalDateTime.now(ZoneOffset.UTC).withNano(0) + "\"}"));
        // The transaction is added before openPumps, so the app sees today's $380 when it loads. A
        // UTC timestamp taken now, without nanoseconds, counts as today.
        SelectPumpActivity pumps = openPumps("+61400000032");
        hose(pumps, "Pump 1").performClick();
        SelectAmountActivity amount = next(pumps, SelectAmountActivity.class);
        // Tier 5 is the other-amount card, and clicking it shows the free input field.
        tier(amount, 5).performClick();
        EditText input = amount.findViewById(R.id.tierInputView);
        TextView error = amount.findViewById(R.id.tierInputErrorView);
        View go = amount.findViewById(R.id.continueCard);

        // Each case hits one check: 125 exceeds the $120 left today (500 − 380); 110 is within
        // that but above the $100 top tier; 3 is below the $5 minimum charge. The error text
        // updates on each setText, with no wait.
        String[][] cases = {{"125", "Daily limit remaining $120.0"}, {"110", "Error : maximum value is $100.00"},
                {"3", "Error : minimum charge is $5.00"}};
        for (String[] c : cases) {
            input.setText(c[0]);
            assertEquals(c[1], error.getText().toString());
            // Continue stays disabled while any error is shown.
            assertFalse(go.isEnabled());
        }
        input.setText("30");
        assertTrue(go.isEnabled());
        // No discount applies here, so 30 / 1.899 = 15.797 L, which is shown as 15.80.
        assertEquals("15.80 L", ((TextView) amount.findViewById(R.id.tierInputAmountView)).getText().toString());
    }

    @Test
    public void aSitesOnlyHoseWithoutAStatusIsShownNotTaken() throws Exception {
        synchronized (backend.server.store.sites) {
            // Site s-101 is cut down to its first hose, and that hose loses its status field.
            JsonArray hoses = siteAtServer("s-101").getAsJsonArray("hoses");
            // Index 2 is removed before index 1, so index 1 still points at the original second
            // hose.
            hoses.remove(2);
            hoses.remove(1);
            hoses.get(0).getAsJsonObject().remove("status");
        }
        SelectPumpActivity pumps = openPumps("+61400000033");
        assertTrue(hose(pumps, "Pump 1").isShown());
        // The lone hose is shown, but the screen does not move on to the amount screen by itself.
        assertNull(shadowOf(pumps).getNextStartedActivity());
        // The screen is paused the way next pauses a screen left behind.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(pumps);
    }

    @Test
    public void aPumpScreenPausedAndResumedWhileItsPollIsOutKeepsOnePoll() throws Exception {
        SelectPumpActivity pumps = openPumps("+61400000034");
        // The site's polls wait at the server meanwhile, each poll chain with one request
        synchronized (backend.server.store.sites) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(pumps);
            // The pause and resume happen while the first poll is still out at the server.
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(pumps);
            // Five rounds of 200 ms of real sleep plus 200 ms of looper time give both the
            // background requests and the main-thread timers a second to start any extra poll.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            // Exactly one blocked "backend" thread means a single poll chain is running; a resume
            // that started a second chain would show two.
            assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("backend") && t.getState() == Thread.State.BLOCKED).count());
        }
        // The screen is paused after the lock is released, so the waiting poll can complete.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(pumps);
    }

    @Test
    public void theAmountScreenComesBackWithItsDiscountAfterARotation() throws Exception {
        SelectPumpActivity pumps = openPumps("+61400000039");
        driver.discountGroups.add(JsonParser.parseString("{\"uid\": \"g-ulp\", \"name\": \"ULP 10c off\", \"expiry_date\": \""
                + LocalDate.now().plusDays(30) + "\", \"discounts\": [{\"product_code\": 4, \"value_cpl\": 10.0}]}"));
        hose(pumps, "Pump 1").performClick();
        // The screen is built through a controller instead of next so the test can call recreate,
        // which destroys and rebuilds the activity as a rotation does.
        ActivityController<SelectAmountActivity> amount = Robolectric.buildActivity(SelectAmountActivity.class,
                shadowOf(pumps).getNextStartedActivity()).setup();
        AppHost.await(() -> amount.get().getSelectedDiscount() != null);
        // recreate() makes a new activity instance, which amount.get() then returns, and that
        // instance selects its discount again asynchronously.
        amount.recreate();
        AppHost.await(() -> amount.get().getSelectedDiscount() != null);
        assertEquals("ULP 10c off", amount.get().getSelectedDiscount().getName());
    }

    @Test
    public void withNoPresetAmountsAnOtherAmountIsTakenAtASiteWithAProductWithoutCode() throws Exception {
        synchronized (backend.server.store.sites) {
            // asList() is a live view, so add(0, ...) puts the product without product_code first
            // in the stored array, ahead of the real products.
            siteAtServer("s-101").getAsJsonArray("products").asList().add(0, JsonParser.parseString("{\"product_name\": \"AdBlue\", \"price\": 999.0}"));
        }
        // Removing value_limit_choices before sign-in leaves the driver with no preset amounts, so
        // tier 0 is the other-amount card.
        backend.server.store.driver("+61400000035").profile.remove("value_limit_choices");
        SelectPumpActivity pumps = openPumps("+61400000035");
        hose(pumps, "Pump 1").performClick();
        SelectAmountActivity amount = next(pumps, SelectAmountActivity.class);
        tier(amount, 0).performClick();
        ((EditText) amount.findViewById(R.id.tierInputView)).setText("30");
        assertTrue(amount.findViewById(R.id.continueCard).isEnabled());
        amount.findViewById(R.id.continueCard).performClick();
        // The typed amount reaches the review screen in the extra_custom_amount extra.
        assertEquals(30.0, next(amount, ReviewOrderActivity.class).getIntent().getDoubleExtra("extra_custom_amount", 0), 0);
    }

    @Test
    public void withoutStoredNetworkInfoTheOrderGoesOnToTheUnlockingAndAReviewWithoutItsTemplateCloses() throws Exception {
        SelectPumpActivity pumps = openPumps("+61400000036");
        hose(pumps, "Pump 1").performClick();
        // The stored network info is cleared after the pump is chosen, so the amount and review
        // screens run without it.
        prefs.setNetworkInfo(null);
        SelectAmountActivity amount = next(pumps, SelectAmountActivity.class);
        amount.findViewById(R.id.continueCard).performClick();
        // peekNextStartedActivity leaves the start in place for next below. This copy lacks
        // extra_product_template, and a review built from it finishes at once with a toast.
        Intent partial = new Intent(shadowOf(amount).peekNextStartedActivity());
        partial.removeExtra("extra_product_template");
        assertTrue(Robolectric.buildActivity(ReviewOrderActivity.class, partial).setup().get().isFinishing());
        assertEquals("Error identifying product, hose or site", ShadowToast.getTextOfLatestToast());

        // The real Intent still carries the template, so this review opens and the order goes on.
        ReviewOrderActivity review = next(amount, ReviewOrderActivity.class);
        assertTrue(AppHost.texts(review).containsAll(List.of("Hose Pump 1 - 189.9 cpl ", "60.00")));
        review.findViewById(R.id.continueCard).performClick();
        PumpUnlockingActivity unlocking = next(review, PumpUnlockingActivity.class);
        // The unlocking screen shows the same 60.00 amount that came through the review.
        assertEquals("60.00", ((TextView) unlocking.findViewById(R.id.amountLabel)).getText().toString());
    }

    @Test
    public void anUnlockingScreenDestroyedUnfinishedStopsPolling() throws Exception {
        // The server takes 60 s to unlock, so the screen is still polling when it is destroyed.
        backend.server.store.unlockMillis = 60000;
        SelectPumpActivity pumps = openPumps("+61400000037");
        hose(pumps, "Pump 1").performClick();
        SelectAmountActivity amount = next(pumps, SelectAmountActivity.class);
        amount.findViewById(R.id.continueCard).performClick();
        ReviewOrderActivity review = next(amount, ReviewOrderActivity.class);
        review.findViewById(R.id.continueCard).performClick();
        ActivityController<PumpUnlockingActivity> unlocking = Robolectric.buildActivity(PumpUnlockingActivity.class,
                shadowOf(review).getNextStartedActivity()).setup();
        // A transaction in process is stored once the unlock has started.
        AppHost.await(() -> prefs.getFullTransactionInProcess() != null);
        // Pending background tasks are run out before the task count is taken.
        AppHost.awaitTasks();

        unlocking.pause().stop().destroy();
        // 3 s of looper time lets any poll that was already scheduled run; the count is taken only
        // after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.awaitTasks();
        long started = AppHost.tasks().getTaskCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppHost.awaitTasks();
        // The count must not grow over 6 more seconds. It would grow if the destroyed screen kept
        // scheduling polls.
        assertEquals(started, AppHost.tasks().getTaskCount());
    }

    @Test
    public void aFailedPaymentsSummaryShowsWithoutStoredNetworkInfo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        backend.signIn("+61400000038");
        SharedPrefsStorage.getInstance(app).setDriverProfile(DataplicityServiceImpl.getInstance(app).getProfile().getExpectedResponse());
        // The transaction extra carries only a uid and a denied status, and this driver has no
        // stored network info, yet the summary must still show its failed state.
        Intent intent = new Intent(app, PurchaseSummaryActivity.class)
                .putExtra(PurchaseSummaryActivity.EXTRA_TRANSACTION, "{\"uid\": \"t1\", \"status\": {\"code\": \"denied\"}}");
        PurchaseSummaryActivity summary = Robolectric.buildActivity(PurchaseSummaryActivity.class, intent).setup().get();
        assertTrue(AppHost.texts(summary).containsAll(List.of("Transaction\nFailed", "Try again")));
    }
}
