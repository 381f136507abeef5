/*
 * Tests discount codes on MyDiscountsActivity and codes brought by a deep link into
 * SplashActivity. The first test types codes into the add dialog one by one, checking whether the
 * dialog closes or shows an error, then checks the server's discount groups and the list. The
 * second runs the splash twice with the same link. Signed out, the code waits in the static
 * SignupPhoneConfirmActivity.DISCOUNT_CODE; signed in, it is applied and its result reaches Home
 * in an Intent extra.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.velmetra.AppBackend;
import com.velmetra.AppHost;
import com.velmetra.backend.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J7: discount codes typed on My Discounts or brought by a deep link, and the discounts list. */
@RunWith(RobolectricTestRunner.class)
public class DiscountsTest {
    @Rule public final AppBackend backend = new AppBackend();

    @Test
    public void aCodeIsAddedOnceAndRefusedAgainAndTheListShowsItUnderTheFeaturedPromotion() throws Exception {
        Store.Driver driver = backend.signIn("+61400000040");
        MyDiscountsActivity discounts = Robolectric.setupActivity(MyDiscountsActivity.class);
        // The list loads asynchronously, and the overlay turning GONE marks the end of loading.
        AppHost.await(() -> discounts.loadingOverlay.getVisibility() == View.GONE);
        List<String> shown = AppHost.texts(discounts);
        assertTrue(shown.contains("Featured Promotions") && !shown.contains("Active"));
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("Frequent filler") && s.contains("Fill your tank 3 times before")));

        // A null message means the code is accepted and the dialog closes. The first code has a
        // leading space and lower case and is still accepted; the same code in capitals is then
        // refused as already applied.
        String[][] cases = {{" welcome4", null}, {"WELCOME4", "Discount already applied to account"},
                {"SUMMER8", "Expired code"}, {"NOPE1", "Invalid code"}};
        for (String[] c : cases) {
            discounts.addDiscountCard.performClick();
            discounts.currentDialogInputView.setText(c[0]);
            // The last case is submitted through onEditorAction instead of the dialog button.
            if (c == cases[cases.length - 1]) { // a soft keyboard's enter, which comes with no key event
                discounts.currentDialogInputView.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
            } else {
                discounts.addDiscountDialogButton.performClick();
            }
            AppHost.await(() -> discounts.dialogProgressView.getVisibility() != View.VISIBLE);
            // The dialog closes only on success; on an error it stays open and shows the message,
            // then the test dismisses it.
            assertEquals(c[1] == null, !discounts.currentDialog.isShowing());
            if (c[1] != null) {
                assertEquals(c[1], discounts.currentDialogErrorLabel.getText().toString());
                discounts.currentDialog.dismiss();
            }
        }
        // Only the first code added a discount group on the server.
        assertEquals(1, driver.discountGroups.size());
        assertEquals("Discount added!", ShadowToast.getTextOfLatestToast());
        AppHost.await(() -> AppHost.texts(discounts).contains("Active"));
        assertTrue(AppHost.texts(discounts).stream().anyMatch(s -> s.startsWith("Welcome offer\nDiesel: 4c off per litre up to 100 litres\nExp ")));
        assertEquals(5, discounts.adapter.getItemCount()); // and a row for the offer's ULP
    }

    @Test
    public void aDeepLinksCodeIsAppliedAtStartWhenSignedInAndKeptForTheSignUpOtherwise() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent link = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setData(Uri.parse("https://links.example/open?_dl=app%3A%2F%2Fhome&_p=WELCOME4"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        AppHost.await(() -> "WELCOME4".equals(SignupPhoneConfirmActivity.DISCOUNT_CODE));
        // The field is static, so it is reset to keep it from carrying over into the signed-in run
        // below.
        SignupPhoneConfirmActivity.DISCOUNT_CODE = null;

        Store.Driver driver = backend.signIn("+61400000041");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        Intent[] home = new Intent[1];
        AppHost.await(() -> {
            // Started Intents are drained until one carries extraDiscountCodeResult, which is the
            // start of Home; any other start of the splash is skipped.
            for (Intent i; home[0] == null && (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
                home[0] = i.hasExtra("extraDiscountCodeResult") ? i : null;
            }
            return home[0] != null;
        });
        assertEquals(1, driver.discountGroups.size());
        // Signed in, the code is applied at once and is not kept for sign-up.
        assertNull(SignupPhoneConfirmActivity.DISCOUNT_CODE);
        SiteSearchActivity search = Robolectric.buildActivity(SiteSearchActivity.class, home[0]).setup().get();
        assertTrue(AppHost.texts(search).stream().anyMatch(s -> s.startsWith("Discount added!")));
    }
}
