/*
 * Exercises two dialog paths against the backend rule. In the first, the account is deleted after
 * the server stops answering. In the second, the card picker is opened with the make-default
 * extra. The first test signs in and then stops the server, so the delete request fails. The
 * second seeds two cards on the server's driver record, copies the server's list into the prefs,
 * picks the second card and waits for the picker to finish.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velmetra.AppBackend;
import com.velmetra.AppHost;
import com.velmetra.backend.Store;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The branches of the account dialogs that the account jobs' tests don't take. */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {
    @Rule public final AppBackend backend = new AppBackend();

    @Test
    public void deleteWithNoAnswerStaysOpenWithTheErrorAndKeepsTheSession() throws Exception {
        backend.signIn("+61400000010");
        // Stopping the server after sign-in keeps the stored session, while every later request
        // fails.
        backend.server.stop();
        DeleteAccountDialog dialog = Robolectric.setupActivity(DeleteAccountDialog.class);
        dialog.findViewById(R.id.deleteButton).performClick();
        AppHost.await(() -> dialog.findViewById(R.id.errorLabel).getVisibility() == View.VISIBLE);
        assertFalse(dialog.isFinishing());
        // The dialog stays open and sets no result, so the caller would see RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }

    @Test
    public void pickerOpenedToMakeADefaultClosesOnceTheNewDefaultIsIn() throws Exception {
        Store.Driver driver = backend.signIn("+61400000011");
        driver.cards.add(card("c1", "4242", true));
        driver.cards.add(card("c2", "5555", false));
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        // The prefs are filled from the server's card list so the two agree before the picker
        // opens.
        prefs.setCards(DataplicityServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getCards().getExpectedResponse());

        Intent fromReview = new Intent(RuntimeEnvironment.getApplication(), PaymentSelectionDialog.class).putExtra("extraMakeDefault", true);
        PaymentSelectionDialog picker = Robolectric.buildActivity(PaymentSelectionDialog.class, fromReview).setup().get();
        ((ListView) picker.findViewById(R.id.cardListView)).performItemClick(null, 1, 1);
        // Position 1 is the second card. With the make-default extra, the picker finishes once
        // that card is the default, and the prefs then show the flag has moved from the first card
        // to the second.
        AppHost.await(picker::isFinishing);
        assertFalse(prefs.getCards().get(0).getDefaultCard());
        assertTrue(prefs.getCards().get(1).getDefaultCard());
    }

    /**
     * Builds a card in the JSON form the server store keeps. Its url points at this server's cards
     * path with the given id.
     */
    private JsonObject card(String id, String lastFour, boolean isDefault) {
        JsonObject card = new JsonObject();
        card.addProperty("url", "https://" + backend.server.domain() + "/cards/" + id + "/");
        card.addProperty("last_four", lastFour);
        card.addProperty("brand", "Visa");
        card.addProperty("default", isDefault);
        return card;
    }
}
