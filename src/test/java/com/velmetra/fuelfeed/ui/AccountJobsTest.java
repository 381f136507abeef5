/*
 * Drives the Account screen and the screens it opens through whole jobs: cards, billing addresses,
 * the profile names and the profile email. Each test starts signed in on a resumed
 * AccountActivity. A tap records the next started intent, open turns that intent into a running
 * screen, and backToAccount pauses and resumes Account and waits until its reload shows the
 * expected text. Outcomes are checked on screen, in the prefs and in the server store's driver
 * record, which the tests also change directly.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmetra.AppBackend;
import com.velmetra.AppHost;
import com.velmetra.backend.Store;
import com.velmetra.fuelfeed.R;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9-J11 from the Account screen: cards, billing addresses, the profile and its email. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule public final AppBackend backend = new AppBackend();

    /**
     * Set fresh by signIn before every test and shared by the helpers and the tests.
     */
    private SharedPrefsStorage prefs;
    private Store.Driver driver;
    private ActivityController<AccountActivity> account;

    /** Signed in as sign-up leaves the app (a token and the network info), on the Account screen. */
    @Before
    public void signIn() throws Exception {
        prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        driver = backend.server.store.driver("+61400000030");
        // The store issues a token for this driver, and it is saved in the prefs as sign-up would
        // leave it.
        prefs.setAuthToken(backend.server.store.newToken(driver));
        // Called only so that the network info ends up in the prefs; the response itself is not
        // used.
        DataplicityServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getNetworkInfoFuelcharge("australia");
        account = Robolectric.buildActivity(AccountActivity.class).setup();
        // The card row is filled by the screen's first load, so any text there shows that the load
        // has finished.
        AppHost.await(() -> text(account.get(), R.id.cardNumberView).length() > 0);
    }

    /**
     * These two overloads read a TextView's text, one from a whole activity and one from a single
     * list row.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The screen the activity just started, asserted to be the expected one. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        // Pops the next intent started from the activity and fails unless it targets the expected
        // screen. The screen is then built with that intent and run up to resumed.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Comes back to the Account screen, which reloads (its idling resource tells when done). */
    private void backToAccount(int id, String shown) throws InterruptedException {
        // Pausing and resuming makes Account reload. The test waits for the idling resource as
        // well as the text, because the old text alone could already match before the reload is
        // done.
        account.pause().resume();
        AppHost.await(() -> AccountActivity.getIdlingResource().isIdleNow() && text(account.get(), id).equals(shown));
    }

    /**
     * Fills every card field except the number with valid values. The expiry is typed as 1239 and
     * is later shown as Exp 12/2039.
     */
    private static void fillCard(AddCardDetailsActivity form, String number) {
        form.inputName.setText("Ann Lee");
        form.inputCardNumber.setText(number);
        form.inputDate.setText("1239");
        form.inputCCV.setText("123");
    }

    @Test
    public void cardAddedMadeDefaultAndDeleted() throws Exception {
        assertEquals("Add a bank card", text(account.get(), R.id.cardNumberView));
        account.get().currentCardHolder.performClick();
        AddCardDetailsActivity form = open(account.get(), AddCardDetailsActivity.class).get();
        fillCard(form, "4242424242424242");
        form.confirmCard.performClick();
        // The form finishes only after the server has taken the card.
        AppHost.await(form::isFinishing);
        // The first card is the default one
        backToAccount(R.id.cardNumberView, "**** 4242");
        assertEquals("Exp 12/2039", text(account.get(), R.id.cardExpiryView));

        account.get().currentCardHolder.performClick();
        ActivityController<PaymentSelectionDialog> pickerController = open(account.get(), PaymentSelectionDialog.class);
        PaymentSelectionDialog picker = pickerController.get();
        picker.findViewById(R.id.addCardView).performClick();
        AddCardDetailsActivity second = open(picker, AddCardDetailsActivity.class).get();
        // A number typed with spaces still completes the form.
        fillCard(second, "5555 5555 5555 4444");
        // Marking the card as business shows up at the end as card_type 1 in the store.
        second.buttonBusiness.performClick();
        second.confirmCard.performClick();
        AppHost.await(second::isFinishing);
        // Resuming the picker reloads its list, which now holds both cards.
        pickerController.pause().resume();
        ListView list = picker.findViewById(R.id.cardListView);
        assertEquals(2, list.getCount());
        // Tapping position 1 makes the second card the default, which the test waits for in the
        // prefs.
        list.performItemClick(null, 1, 1);
        AppHost.await(() -> prefs.getCards().get(1).getDefaultCard());
        // A long press on position 0 asks to delete the first card, and the dialog's positive
        // button confirms it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> prefs.getCards().size() == 1);
        picker.findViewById(R.id.closeView).performClick();

        // Only the second card is left, so Account shows its last four digits.
        backToAccount(R.id.cardNumberView, "**** 4444");
        JsonObject card = driver.cards.get(0).getAsJsonObject();
        assertEquals(1, driver.cards.size());
        assertEquals("MasterCard", card.get("brand").getAsString());
        assertEquals(1, card.get("card_type").getAsInt());
        assertTrue(card.get("default").getAsBoolean());
    }

    @Test
    public void anAmericanExpressCardTakesItsFourDigitCode() throws Exception {
        account.get().currentCardHolder.performClick();
        AddCardDetailsActivity form = open(account.get(), AddCardDetailsActivity.class).get();
        // A 15-digit number. Its four-digit security code must stay whole, and the brand stored
        // afterwards shows that the number's card type was recognised.
        fillCard(form, "378282246310005");
        form.inputCCV.setText("1234");
        assertEquals("1234", form.inputCCV.getText().toString());
        form.confirmCard.performClick();
        AppHost.await(form::isFinishing);
        assertEquals("American Express", driver.cards.get(0).getAsJsonObject().get("brand").getAsString());
    }

    @Test
    public void cardChoiceStopsLoadingWhenTheServerCannotBeReached() throws Exception {
        // The card is written straight into the store as JSON, and Account then reloads to pick it
        // up.
        driver.cards.add(JsonParser.parseString("{\"url\": \"https://" + backend.server.domain() + "/cards/c1/\", \"brand\": \"Visa\", \"last_four\": \"4242\", \"default\": true}"));
        backToAccount(R.id.cardNumberView, "**** 4242");
        account.get().currentCardHolder.performClick();
        PaymentSelectionDialog picker = open(account.get(), PaymentSelectionDialog.class).get();
        // The server is stopped after the picker has opened, so the list is shown but the request
        // from the tap fails.
        backend.server.stop();
        ((ListView) picker.findViewById(R.id.cardListView)).performItemClick(null, 0, 0);
        // The loading overlay must hide again after the failure, and the card in the prefs is left
        // as it was.
        AppHost.await(() -> picker.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE);
        assertEquals("4242", prefs.getCards().get(0).getLastFourDigits());
    }

    private static void fillAddress(AccountBillingAddressActivity form, String street, String city, String postcode) {
        form.addressInputView.setText(street);
        form.cityInputView.setText(city);
        form.postcodeInputView.setText(postcode);
    }

    @Test
    public void addressAddedEditedMadeDefaultAndDeleted() throws Exception {
        account.get().billingInfoView.performClick();
        AccountBillingAddressActivity form = open(account.get(), AccountBillingAddressActivity.class).get();
        // No state is picked here. The saved address still shows NSW on Account, and the edit
        // below changes it.
        fillAddress(form, "1 Main St", "Sydney", "2000");
        form.aptInputView.setText("Unit 5");
        form.saveButton.performClick();
        AppHost.await(form::isFinishing);
        backToAccount(R.id.addressLine2View, "Sydney, NSW 2000");

        // With a default address the row opens the list, where the first one is marked
        account.get().billingInfoView.performClick();
        ActivityController<AccountBillingActivity> listController = open(account.get(), AccountBillingActivity.class);
        AccountBillingActivity list = listController.get();
        // The rows can only be read once the list has loaded.
        AppHost.await(() -> list.loadingOverlay.getVisibility() == View.GONE);
        View row = list.addressesHolder.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.defaultView).getVisibility());
        row.findViewById(R.id.editView).performClick();
        AccountBillingAddressActivity edit = open(list, AccountBillingAddressActivity.class).get();
        // The edit form opens already filled with the saved address.
        assertEquals("1 Main St", edit.addressInputView.getText().toString());
        edit.addressInputView.setText("2 High St");
        edit.aptInputView.setText("");
        // Opening the state popup and clicking its child at index 2 selects VIC.
        edit.stateInputView.performClick();
        ((ViewGroup) edit.statePop.getContentView()).getChildAt(2).performClick();
        assertEquals("VIC", edit.stateInputView.getText().toString());
        edit.saveButton.performClick();
        AppHost.await(edit::isFinishing);

        list.addAddressView.performClick();
        AccountBillingAddressActivity another = open(list, AccountBillingAddressActivity.class).get();
        fillAddress(another, "9 Side Rd", "Perth", "6000");
        another.saveButton.performClick();
        AppHost.await(another::isFinishing);
        // Resuming the list reloads it with both addresses, the edited one first.
        listController.pause().resume();
        AppHost.await(() -> list.addressesHolder.getChildCount() == 2 && list.loadingOverlay.getVisibility() == View.GONE);
        View first = list.addressesHolder.getChildAt(0);
        assertEquals("2 High St", text(first, R.id.address1View));
        assertEquals("Sydney, VIC 2000", text(first, R.id.address2View));
        // The newly added address is not the default.
        assertEquals(View.GONE, list.addressesHolder.getChildAt(1).findViewById(R.id.defaultView).getVisibility());

        // A tap makes the second one the default; the first is then deleted with two taps on its bin
        list.addressesHolder.getChildAt(1).performClick();
        AppHost.await(() -> list.addressesHolder.getChildAt(1).findViewById(R.id.defaultView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.addressesHolder.getChildAt(0).findViewById(R.id.defaultView).getVisibility());
        View bin = list.addressesHolder.getChildAt(0).findViewById(R.id.binHolder);
        bin.performClick();
        bin.performClick();
        // The delete reaches the store: only the Perth address is left, and it is the default.
        AppHost.await(() -> list.addressesHolder.getChildCount() == 1);
        assertEquals(1, driver.addresses.size());
        assertEquals("Perth", driver.addresses.get(0).getAsJsonObject().get("city").getAsString());
        assertTrue(driver.addresses.get(0).getAsJsonObject().get("default").getAsBoolean());
        list.finish();
        // The remaining address was saved without picking a state, so Account shows NSW for it.
        backToAccount(R.id.addressLine2View, "Perth, NSW 6000");
    }

    @Test
    public void formsShowTheirErrorsAndSaveNothingWrong() throws Exception {
        // A good card without a name: the name error, and the button stays off until it is typed
        AddCardDetailsActivity card = Robolectric.setupActivity(AddCardDetailsActivity.class);
        fillCard(card, "4242424242424242");
        card.inputName.setText("");
        assertEquals(View.VISIBLE, card.nameErrorView.getVisibility());
        assertFalse(card.confirmCard.isEnabled());
        card.inputName.setText("Ann Lee");
        assertTrue(card.confirmCard.isEnabled());
        // This number differs from the valid one only in its last digit, which makes the standard
        // card check digit fail, so confirm turns off again.
        card.inputCardNumber.setText("4242424242424241");
        assertFalse(card.confirmCard.isEnabled());

        // A postcode must be four digits, and is required
        AccountBillingAddressActivity address = Robolectric.setupActivity(AccountBillingAddressActivity.class);
        // A three-digit postcode and an empty one each keep the form open, each with its own
        // message.
        for (String postcode : new String[]{"200", ""}) {
            fillAddress(address, "1 Main St", "Sydney", postcode);
            address.saveButton.performClick();
            assertEquals(View.VISIBLE, address.postcodeInputViewError.getVisibility());
            assertEquals(postcode.isEmpty() ? "Postcode field is required" : "Invalid postcode", address.postcodeInputViewError.getText().toString());
        }
        assertFalse(address.isFinishing());
        // Neither failed attempt sent an address to the store.
        assertEquals(0, driver.addresses.size());

        // Without an answer from the server the card form shows why it stayed open
        card.inputCardNumber.setText("4242424242424242");
        backend.server.stop();
        card.confirmCard.performClick();
        // Waits for the send error that follows the failed request.
        AppHost.await(() -> card.sendErrorView.getVisibility() == View.VISIBLE);
        assertEquals("No connection to the server", card.sendErrorView.getText().toString());
        assertFalse(card.isFinishing());
    }

    @Test
    public void aCancelledAccountSignInIsNotOfferedAgainOnReturn() throws Exception {
        // The permissions are granted first so the profile screen can start its sign-in request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        account.get().accountInfoView.performClick();
        ActivityController<AccountProfileActivity> profile = open(account.get(), AccountProfileActivity.class);
        // Lets the profile screen's start-up work finish before the intents it started are read.
        AppHost.awaitTasks();
        ShadowActivity.IntentForResult signIn = shadowOf(profile.get()).getNextStartedActivityForResult();
        // The sign-in comes back canceled. Pausing and resuming the screen then checks that the
        // return does not start it again.
        shadowOf(profile.get()).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        profile.pause().resume();
        AppHost.awaitTasks();
        // The next one started for a result, if any, is not the sign-in (Account opened the profile before it)
        ShadowActivity.IntentForResult next = shadowOf(profile.get()).getNextStartedActivityForResult();
        assertTrue(next == null || next.requestCode != signIn.requestCode);
    }

    @Test
    public void namesSavedEmailSetWithItsCodeAndRemoved() throws Exception {
        account.get().accountInfoView.performClick();
        AccountProfileActivity profile = open(account.get(), AccountProfileActivity.class).get();
        // The phone number appears once the profile has loaded.
        AppHost.await(() -> text(profile, R.id.phoneNumberView).length() > 0);
        profile.userFirstNameView.setText("Ann");
        profile.userLastNameView.setText("Lee");
        profile.saveButton.performClick();
        AppHost.await(profile::isFinishing);
        // The save confirms with a toast, and Account then shows the joined name.
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
        backToAccount(R.id.userNameView, "Ann Lee");

        account.get().accountInfoView.performClick();
        AccountProfileActivity again = open(account.get(), AccountProfileActivity.class).get();
        // A wrong code sets nothing; a new code is asked for, and that one sets the email
        for (boolean right : new boolean[]{false, true}) {
            // Keeps the dialog that was shown before the tap so the wait below can see a new one
            // appear.
            Object shown = ShadowDialog.getLatestDialog();
            again.emailAddressView.performClick();
            AppHost.await(() -> ShadowDialog.getLatestDialog() != shown);
            // The first answer gives the email address. The second gives either the code the
            // server emailed or a wrong one.
            AppHost.answer("ann@example.com", true);
            AppHost.answer(right ? backend.server.emailCode("ann@example.com") : "1", false);
            AppHost.await(() -> again.loadingOverlay.getVisibility() == View.GONE);
            // The store holds an email only after the right code.
            assertEquals(right, driver.profile.has("email"));
        }
        // The wrong code's toast is still the latest one, so the right code raised no toast of its
        // own.
        assertEquals("The code is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("ann@example.com", text(again, R.id.emailAddressView));
        assertEquals("ann@example.com", driver.profile.get("email").getAsString());

        // Removing the email asks for confirmation. The positive button sends the removal, and the
        // delete icon hides once the email is gone.
        again.emailDeleteImage.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> again.emailDeleteImage.getVisibility() == View.GONE);
        assertFalse(driver.profile.has("email"));
    }
}
