/*
 * Walks sign-up end to end under Robolectric against a test backend: the start screen, phone
 * entry, an SMS code confirmation with one wrong code and one delivered by broadcast, then
 * onboarding and Home. Further tests cover a number prefilled from the SIM and sent with the
 * keyboard's Enter, and onboarding saves with and without a cached profile. A Robolectric shadow
 * of SmsRetriever returns completed tasks, so the confirm screen goes on to register its SMS
 * receiver. The next helper follows each screen's started intent into the following activity.
 * Shared state lives in SharedPrefsStorage and in SignupPhoneConfirmActivity's static discount
 * fields, which the first test resets at its end.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;
import com.velmetra.AppBackend;
import com.velmetra.AppHost;
import com.velmetra.backend.Store;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.ui.controls.FCCodeInput;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** J2 sign-up by phone and SMS code, J3 onboarding. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignUpTest.PlayServicesSmsRetriever.class)
public class SignUpTest {
    /**
     * Backend rule whose server issues the SMS codes and whose store holds the drivers and tokens
     * used below.
     */
    @Rule public final AppBackend backend = new AppBackend();

    private SharedPrefsStorage prefs;

    @Before
    public void prefs() {
        // Fetches the preferences singleton of the test application before each test.
        prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Plays Google Play services: the SMS retriever starts, so the screen registers its SmsListener. */
    @Implements(SmsRetriever.class)
    public static class PlayServicesSmsRetriever {
        /**
         * Every start call on the returned client yields an already finished task with a null
         * result, so the screen sees the retriever as started.
         */
        @Implementation
        protected static SmsRetrieverClient getClient(Activity activity) {
            return new SmsRetrieverClient(activity) {
                @Override
                public Task<Void> startSmsRetriever() {
                    return Tasks.forResult(null);
                }

                @Override
                public Task<Void> startSmsUserConsent(String sender) {
                    return Tasks.forResult(null);
                }
            };
        }
    }

    /**
     * Asserts that the next activity started from a screen is of the expected class, then builds
     * that class with the same intent so its extras carry over. If nothing was started, the intent
     * is null and reading its component throws.
     */
    private static <T extends Activity> T next(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    @Test
    public void newNumberSignsUpWithTheSmsCodeAfterAWrongOneAndGoesHome() throws Exception {
        // This static field is read during confirmation, and it is cleared along with
        // DISCOUNT_CODE_RESPONSE at the end of the test.
        SignupPhoneConfirmActivity.DISCOUNT_CODE = "WELCOME4"; // as a Singular link leaves it
        Activity start = Robolectric.setupActivity(ActivitySignupStart.class);
        // The start screen loads network info from the backend, and the footer is only read once
        // that is stored.
        AppHost.await(() -> prefs.getNetworkInfo() != null);
        // the privacy link is drawn bold and larger than the text around it
        Spanned footer = (Spanned) ((TextView) start.findViewById(R.id.footerText)).getText();
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        // The first clickable span is applied to a paint set to 20, and the next line checks that
        // it raised the size to 22.
        footer.getSpans(0, footer.length(), ClickableSpan.class)[0].updateDrawState(paint);
        assertEquals(22, paint.getTextSize(), 0);
        start.findViewById(R.id.signUpButton).performClick();
        Activity phone = next(start, SignupPhoneActivity.class);

        ((CountryCodePicker) phone.findViewById(R.id.countryPicker)).setCountryForNameCode("AU");
        EditText number = phone.findViewById(R.id.phoneNumberView);
        View verify = phone.findViewById(R.id.verifyCard);
        // A partial Australian number keeps the verify card disabled, while the full number with
        // spaces enables it.
        number.setText("0412 345");
        assertFalse(verify.isEnabled());
        number.setText("0412 345 678");
        assertTrue(verify.isEnabled());
        verify.performClick();
        // Verification runs asynchronously, so the test waits until the phone screen has started
        // its next activity.
        AppHost.await(() -> shadowOf(phone).peekNextStartedActivity() != null);
        Activity confirm = next(phone, SignupPhoneConfirmActivity.class);

        // A wrong code typed: the server's refusal shows and the code can be entered again
        String code = backend.server.smsCode("+61412345678");
        TextView error = confirm.findViewById(R.id.errorView);
        EditText handler = confirm.findViewById(R.id.inputHandler);
        // Chooses six digits that cannot equal the real code, all twos if the code starts with 1
        // and all ones otherwise, and appends them one at a time as typing would.
        for (char digit : (code.startsWith("1") ? "222222" : "111111").toCharArray()) {
            handler.append(String.valueOf(digit));
        }
        // The refusal comes back from the server asynchronously, so the test waits for the error
        // view to appear.
        AppHost.await(() -> error.getVisibility() == View.VISIBLE);
        // the typed digits are not written to the log
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.tag.startsWith(FCCodeInput.class.getName()) && log.msg.matches(".*\\d.*")));
        assertEquals("The code is not valid", error.getText().toString());
        // No auth token is stored after a refused code.
        assertNull(prefs.getAuthToken());

        // The SMS, as Play services hands it to the receiver the screen registered
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is " + code);
        // Delivers the intent straight to each receiver registered for it, with the confirm screen
        // as context; this is how the real code reaches the form.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sms)) {
            receiver.onReceive(confirm, sms);
        }
        AppHost.await(confirm::isFinishing);
        // Signing in closes the earlier screens too, not only the confirm screen.
        assertTrue(start.isFinishing() && phone.isFinishing());
        assertEquals("+61412345678", prefs.getDriverProfile().getPhoneNumber());
        // The discount code set at the top was applied during sign-up, so the first stored
        // discount group is its offer.
        assertEquals("Welcome offer", prefs.getDiscountGroups().get(0).getName());

        // No name or email yet: onboarding, whose back goes on to Home with the code's result
        Activity onboarding = next(confirm, SignupOnboardingActivity.class);
        onboarding.onBackPressed();
        Intent home = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(SiteSearchActivity.class.getName(), home.getComponent().getClassName());
        // The extra defaults to 0 here, so reading 1 shows that the code's result was passed
        // through onboarding to Home.
        assertEquals(1, home.getIntExtra("extraDiscountCodeResult", 0));
        // Clears the static discount state so that later tests start without it.
        SignupPhoneConfirmActivity.DISCOUNT_CODE = null;
        SignupPhoneConfirmActivity.DISCOUNT_CODE_RESPONSE = null;
    }

    @Test
    public void simNumberIsPrefilledWithoutItsCountryCodeAndSentWithTheKeyboardsEnter() throws Exception {
        // The controller is built but not yet set up, so the SIM values and the permission are in
        // place before the screen's creation reads them.
        ActivityController<SignupPhoneActivity> controller = Robolectric.buildActivity(SignupPhoneActivity.class);
        ShadowTelephonyManager sim = shadowOf(controller.get().getSystemService(TelephonyManager.class));
        sim.setSimCountryIso("au");
        sim.setLine1Number("+61400123456");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        EditText number = controller.setup().get().findViewById(R.id.phoneNumberView);
        // +61400123456 with SIM country au is shown without the +61; formatting spaces are removed
        // before the comparison.
        assertEquals("400123456", number.getText().toString().replace(" ", ""));
        number.onEditorAction(EditorInfo.IME_NULL); // a soft keyboard's Enter: no key event
        // Starting the confirm screen shows that Enter sent the number.
        AppHost.awaitStarted(controller.get(), SignupPhoneConfirmActivity.class);
    }

    @Test
    public void onboardingSavesNamesAndEmailThenOpensHome() throws Exception {
        // A driver in the backend store, with a token for it saved locally so that onboarding's
        // calls run as that driver.
        Store.Driver driver = backend.server.store.driver("+61412345679");
        prefs.setAuthToken(backend.server.store.newToken(driver));
        // Caches a full profile before launch, which the closing checks compare against after the
        // save.
        prefs.setDriverProfile(DataplicityServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getProfile().getExpectedResponse());
        SignupOnboardingActivity onboarding = Robolectric.setupActivity(SignupOnboardingActivity.class);

        // Contacts allowed, but the owner's card is empty: Google sign-in is offered; no account is chosen
        String[] perms = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS};
        // On launch the screen requests both the accounts and the contacts permission in one
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
        assertArrayEquals(perms, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // Replaying a granted result after granting both in the shadow leads the screen to start
        // the Google sign-in activity.
        onboarding.onRequestPermissionsResult(request.requestCode, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult signIn = shadowOf(onboarding).getNextStartedActivityForResult();
        // Cancelling sign-in leaves the fields empty for manual entry.
        shadowOf(onboarding).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);

        View save = onboarding.findViewById(R.id.verifyCard);
        ((EditText) onboarding.findViewById(R.id.userFirstNameView)).setText("Ada");
        ((EditText) onboarding.findViewById(R.id.userLastNameView)).setText("Lovelace");
        // Save stays disabled until all three fields are filled; the names alone are not enough.
        assertFalse(save.isEnabled());
        ((EditText) onboarding.findViewById(R.id.userEmailView)).setText("ada@example.com");
        assertTrue(save.isEnabled());
        save.performClick();
        AppHost.await(onboarding::isFinishing);
        assertEquals(SiteSearchActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        // The backend store's record for this driver, which the save updated.
        JsonObject profile = driver.profile;
        assertEquals("Ada Lovelace ada@example.com", profile.get("first_name").getAsString() + " "
                + profile.get("last_name").getAsString() + " " + profile.get("email").getAsString());
        // Only names and email were sent: the rest of the profile stays, and the cache is the server's
        assertEquals(List.of("pp-car"), prefs.getDriverProfile().getVehicleTypes());
        assertEquals("Lovelace", prefs.getDriverProfile().getLastName());
    }

    /**
     * The same save with no cached profile, showing that onboarding can save without one.
     */
    @Test
    public void onboardingSavesNamesAndEmailWhenNoProfileIsStored() throws Exception {
        Store.Driver driver = backend.server.store.driver("+61412345670");
        prefs.setAuthToken(backend.server.store.newToken(driver));
        // Only a token is set here; no driver profile is cached before launch.
        SignupOnboardingActivity onboarding = Robolectric.setupActivity(SignupOnboardingActivity.class);
        ((EditText) onboarding.findViewById(R.id.userFirstNameView)).setText("Ada");
        ((EditText) onboarding.findViewById(R.id.userLastNameView)).setText("Lovelace");
        ((EditText) onboarding.findViewById(R.id.userEmailView)).setText("ada@example.com");
        onboarding.findViewById(R.id.verifyCard).performClick();
        AppHost.await(onboarding::isFinishing);
        // The last name reached the backend record.
        assertEquals("Lovelace", driver.profile.get("last_name").getAsString());
    }
}
