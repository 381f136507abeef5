/*
 * The delete button starts DeleteAccountTask, which shows the overlay and runs both service calls
 * off the main thread. It then either finishes with RESULT_OK or shows the error and leaves the
 * screen open for another try. The task's fields are written in doInBackground and read in
 * onPostExecute.
 */
package com.velmetra.fuelfeed.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velmetra.dataplicity.core.network.ws.WsHTTPError;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.DeleteAccountRequestResult;

/**
 * Asks before deleting the account, then deletes it in the service's two steps. RESULT_OK tells
 * the caller the account is gone, so it signs out; anything else leaves the session alone.
 */
public class DeleteAccountDialog extends ModalActivity {
    View loadingOverlay;
    TextView errorLabel;

    @Override
    protected String getPageName() {
        return "DeleteAccountPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_account);
        // Set first, so that cancel, back, or leaving after a failed attempt all report
        // RESULT_CANCELED; only a confirmed delete replaces it.
        setResult(RESULT_CANCELED);

        loadingOverlay = findViewById(R.id.loadingOverlay);
        errorLabel = findViewById(R.id.errorLabel);

        findViewById(R.id.cancelButton).setOnClickListener(v -> finish());
        findViewById(R.id.deleteButton).setOnClickListener(v -> new DeleteAccountTask().execute());
    }

    private class DeleteAccountTask extends AsyncTaskEx<Void, Void, Void> {
        boolean deleted;
        /**
         * Error of the call that ended the attempt; it may be null even when deleting failed.
         */
        WsHTTPError error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingOverlay.setVisibility(View.VISIBLE);
            // Hides the message left by an earlier failed attempt.
            errorLabel.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DataplicityServiceImpl srvc = DataplicityServiceImpl.getInstance(DeleteAccountDialog.this);
            WsHTTPResponse<DeleteAccountRequestResult> request = srvc.deleteAccountRequest();
            // If the first call fails, deleted stays false and the confirming call is never made.
            if (!request.isValid()) {
                error = request.getError();
                return null;
            }
            // This result carries the secret and its signature, which the confirming call sends
            // back.
            DeleteAccountRequestResult requestResult = request.getExpectedResponse();
            // The signature goes first and the secret second.
            WsHTTPResponse<AbstractMessage> confirm = srvc.deleteAccountRequest(requestResult.getSecretSignature(), requestResult.getSecret());
            deleted = confirm.isValid();
            // Copied even when the delete succeeded, but it is read only when deleted is false.
            error = confirm.getError();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingOverlay.setVisibility(View.GONE);
            if (deleted) {
                setResult(RESULT_OK);
                finish();
            } else {
                // With no error, or an error without a message, the fixed text is shown: a confirm
                // call that fails with a null error shows "Your account could not be deleted".
                errorLabel.setText(error != null && error.getMessage() != null ? error.getMessage() : "Your account could not be deleted");
                errorLabel.setVisibility(View.VISIBLE);
            }
        }
    }
}
