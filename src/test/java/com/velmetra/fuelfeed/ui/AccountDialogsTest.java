package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.velmetra.AppBackend;
import com.velmetra.backend.Store;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {
    @Rule public final AppBackend backend = new AppBackend();

    private SharedPrefsStorage prefs;

    private Store.Driver signIn(String phone) {
        prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        Store.Driver driver = backend.server.store.driver(phone);
        prefs.setAuthToken(backend.server.store.newToken(driver));
        return driver;
    }

    /** Runs the main looper, where the screens' tasks answer, until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void deleteAccountConfirmsWithTheServersPairAndAnswersOk() throws Exception {
        signIn("+61400000010");
        DeleteAccountDialog dialog = Robolectric.setupActivity(DeleteAccountDialog.class);
        dialog.findViewById(R.id.deleteButton).performClick();
        await(dialog::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertFalse(backend.server.store.drivers.containsKey("+61400000010"));

        // No answer: the dialog stays open with the error, and the caller keeps the session
        backend.server.stop();
        DeleteAccountDialog failing = Robolectric.setupActivity(DeleteAccountDialog.class);
        failing.findViewById(R.id.deleteButton).performClick();
        await(() -> failing.findViewById(R.id.errorLabel).getVisibility() == View.VISIBLE);
        assertFalse(failing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failing).getResultCode());
    }

    @Test
    public void cardsAreMadeDefaultAndDeletedOnTheServer() throws Exception {
        Store.Driver driver = signIn("+61400000011");
        driver.cards.add(card("c1", "4242", true));
        driver.cards.add(card("c2", "5555", false));
        prefs.setCards(DataplicityServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getCards().getExpectedResponse());

        // From the order review (extraMakeDefault) the picker closes once the new default is in
        Intent fromReview = new Intent(RuntimeEnvironment.getApplication(), PaymentSelectionDialog.class).putExtra("extraMakeDefault", true);
        PaymentSelectionDialog picker = Robolectric.buildActivity(PaymentSelectionDialog.class, fromReview).setup().get();
        ListView list = picker.findViewById(R.id.cardListView);
        list.performItemClick(null, 1, 1);
        await(picker::isFinishing);
        List<DriverCard> cards = prefs.getCards();
        assertFalse(cards.get(0).getDefaultCard());
        assertTrue(cards.get(1).getDefaultCard());

        PaymentSelectionDialog account = Robolectric.setupActivity(PaymentSelectionDialog.class);
        ListView accountList = account.findViewById(R.id.cardListView);
        accountList.getOnItemLongClickListener().onItemLongClick(accountList, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> prefs.getCards().size() == 1);
        assertEquals("5555", prefs.getCards().get(0).getLastFourDigits());
        assertEquals(1, driver.cards.size());
        assertFalse(account.isFinishing());
    }

    private JsonObject card(String id, String lastFour, boolean isDefault) {
        JsonObject card = new JsonObject();
        card.addProperty("url", "https://" + backend.server.domain() + "/cards/" + id + "/");
        card.addProperty("last_four", lastFour);
        card.addProperty("brand", "Visa");
        card.addProperty("default", isDefault);
        return card;
    }
}
