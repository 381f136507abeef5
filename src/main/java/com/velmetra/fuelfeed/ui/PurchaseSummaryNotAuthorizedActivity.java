/*
 * Shows the screen for a payment that was not authorised. onCreate puts an optional error message
 * from the intent into the detail label, and the done button opens PaymentSelectionDialog and
 * closes this screen.
 */
package com.velmetra.fuelfeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;

public class PurchaseSummaryNotAuthorizedActivity extends AbstractActivity {
    public final static String EXTRA_ERROR = "extraError";
    View problemsLabel;
    View doneButtonLabel;
    TextView detailedErrorLabel;

    String extraError;

    @Override
    protected String getPageName() {
        return "PurchaseSummaryNotAuthorizedPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            extraError = getIntent().getStringExtra(EXTRA_ERROR);
        }
        setContentView(R.layout.activity_purchase_summary_not_authorized);
        problemsLabel = findViewById(R.id.problemsLabel);
        doneButtonLabel = findViewById(R.id.doneButtonLabel);
        detailedErrorLabel = findViewById(R.id.detailedErrorLabel);
        // Without the error extra, the label keeps the text set in the layout.
        if (extraError != null) {
            detailedErrorLabel.setText(extraError);
        }

        doneButtonLabel.setOnClickListener((v) -> {
            // The payment selection screen is started before this activity finishes, so it takes
            // this screen's place.
            this.startActivity(new Intent(this, PaymentSelectionDialog.class));
            finish();
        });
    }
}
