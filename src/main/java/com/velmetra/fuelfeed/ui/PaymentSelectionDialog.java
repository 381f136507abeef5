package com.velmetra.fuelfeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.CommonTasks;
import com.velmetra.fuelfeed.ui.adapter.CardAdapter;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;

/**
 * The saved cards: a tap makes one the default, a long press deletes one, and "Add a card" opens
 * the card form. Opened with extraMakeDefault (from the order review), it closes as soon as a new
 * default is in place, so the caller picks it up on return.
 */
public class PaymentSelectionDialog extends ModalActivity implements CommonTasks.SimpleTaskListener {
    private static final int ADD_CARD_REQUEST = 81;

    View loadingOverlay;
    CardAdapter adapter;
    boolean extraMakeDefault;
    // Set when a default was picked, so the screen closes once the refreshed cards arrive
    boolean closeWhenLoaded;

    @Override
    protected String getPageName() {
        return "PaymentSelectionPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_payment_selection);
        // Passed on to the card form, which then makes a newly added card the default.
        extraMakeDefault = getIntent().getBooleanExtra(AddCardDetailsActivity.EXTRA_MAKE_DEFAULT, false);

        loadingOverlay = findViewById(R.id.loadingOverlay);
        ListView cardListView = findViewById(R.id.cardListView);
        adapter = new CardAdapter(this);
        cardListView.setAdapter(adapter);

        cardListView.setOnItemClickListener((parent, view, position, id) -> {
            DriverCard card = (DriverCard) adapter.getItem(position);
            // A tap arms the close only when the screen was opened with extraMakeDefault; deleting
            // a card never arms it.
            closeWhenLoaded = extraMakeDefault;
            if (card.isGooglePay()) {
                // Google Pay needs no server call. The choice is stored locally, and
                // setLoading(false) refreshes the list and closes the screen if armed.
                prefs.setDefaultGooglePay(true);
                setLoading(false);
            } else {
                new CommonTasks.SetDefaultCardTask(card, this, this).execute();
            }
        });
        // Google Pay is not a saved card, so it cannot be deleted
        cardListView.setOnItemLongClickListener((parent, view, position, id) -> {
            DriverCard card = (DriverCard) adapter.getItem(position);
            if (card.isGooglePay()) {
                return false;
            }
            new AlertDialog.Builder(this)
                    .setMessage("Delete the card ending " + card.getLastFourDigits() + "?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete", (dialog, which) -> new CommonTasks.DeleteCardTask(card, this, this).execute())
                    .show();
            return true;
        });

        findViewById(R.id.addCardView).setOnClickListener(v -> {
            Intent intent = new Intent(this, AddCardDetailsActivity.class);
            intent.putExtra(AddCardDetailsActivity.EXTRA_MAKE_DEFAULT, extraMakeDefault);
            startActivityForResult(intent, ADD_CARD_REQUEST);
        });
        findViewById(R.id.closeView).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a card added in the card form shows at once.
        adapter.setData(prefs.getCards());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The card form has already made the new card the default when asked to
        if (requestCode == ADD_CARD_REQUEST && resultCode == RESULT_OK && extraMakeDefault) {
            finish();
        }
    }

    /**
     * The card tasks report here: true while they run, false once the refreshed cards are stored.
     */
    @Override
    public void setLoading(boolean loading) {
        loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (!loading) {
            // The list is redrawn from the stored cards, which the task has refreshed by now.
            adapter.setData(prefs.getCards());
            if (closeWhenLoaded) {
                finish();
            }
        }
    }
}
