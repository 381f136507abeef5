package com.velmetra.fuelfeed.common;

import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.common.base.Strings;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.hydip.wear.shared.network.DataplicityService;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;

/**
 * Gets the tax invoice of a payment emailed, and sets the user's email on the way: the email
 * dialog sends the address (the server emails a code), the code dialog confirms it. Each network
 * step is wrapped in rrWillLoad/rrDidLoad so the host can show its loading overlay.
 */
public class ReceiptRetriever {

    public interface ReceiptRetrieverDelegate {
        void rrWillLoad();

        void rrDidLoad();

        void rrWillDiaplyCodeDialog(AlertDialog dialog);

        void rrFinishedSendingCode();
    }

    private final String paymentUid;
    private final AbstractActivity activity;
    /**
     * Must be set before retrieve or either dialog is used, since every step calls it without a
     * check.
     */
    private ReceiptRetrieverDelegate delegate;

    /** paymentUid is null where only the email is set. */
    public ReceiptRetriever(String paymentUid, AbstractActivity activity) {
        this.paymentUid = paymentUid;
        this.activity = activity;
    }

    public void setDelegate(ReceiptRetrieverDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Requests the invoice when the profile has an email; otherwise asks for one first, and the
     * invoice follows its confirmation.
     */
    public void retrieve() {
        // An email already in the stored profile skips confirmation altogether.
        DriverProfile profile = activity.getPrefs().getDriverProfile();
        if (profile != null && !Strings.isNullOrEmpty(profile.getEmail())) {
            // With no email and no code, only the invoice is requested.
            new Step(null, null).execute();
        } else {
            showEmailDialog(null);
        }
    }

    public AlertDialog showEmailDialog(String prefillEmail) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint("Email address");
        // A null prefill leaves the field empty.
        input.setText(prefillEmail);
        return new AlertDialog.Builder(activity)
                .setTitle("Your email address")
                .setMessage("We will email you a code to confirm it.")
                .setView(input)
                .setPositiveButton("Send code", (d, w) -> new Step(input.getText().toString().trim(), null).execute())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showCodeDialog(String email) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("Code");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Enter the code sent to " + email)
                .setView(input)
                .setPositiveButton("Confirm", (d, w) -> new Step(email, input.getText().toString().trim()).execute())
                .setNegativeButton("Cancel", null)
                .create();
        // The delegate gets the dialog before it is shown, so it can still change it.
        delegate.rrWillDiaplyCodeDialog(dialog);
        dialog.show();
    }

    /**
     * One network step: an email alone is sent to get a code; an email with its code is verified
     * (and stored in the profile), then the invoice is requested; neither requests the invoice.
     */
    private class Step extends AsyncTaskEx<Void, Void, Void> {
        final String email;
        final String code;
        WsHTTPResponse<String> response;
        boolean verified;

        Step(String email, String code) {
            this.email = email;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            delegate.rrWillLoad();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DataplicityService service = activity.getService();
            // An email without a code only sends the address; the code dialog follows in
            // onPostExecute.
            if (email != null && code == null) {
                response = service.setEmail(email);
                return null;
            }
            if (email != null) {
                response = service.verifyEmail(email, code);
                verified = response.isValid();
                DriverProfile profile = activity.getPrefs().getDriverProfile();
                // The email is stored only when verified and a profile exists; otherwise nothing
                // is saved.
                if (verified && profile != null) {
                    profile.setEmail(email);
                    activity.getPrefs().setDriverProfile(profile);
                }
            }
            // No invoice is requested when the code was refused, and response then keeps the
            // verification's failure.
            if (paymentUid != null && (email == null || verified)) {
                // This replaces the verification's response, so a failed invoice request is what
                // gets reported.
                response = service.requestReceipt(paymentUid);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Called before the finishing check, so the host always hides its overlay.
            delegate.rrDidLoad();
            if (activity.isFinishing()) {
                return;
            }
            if (!response.isValid()) {
                String message = response.getError() != null ? response.getError().getMessage() : "The request failed";
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            } else if (code == null && email != null) {
                showCodeDialog(email);
            } else if (paymentUid != null) {
                Toast.makeText(activity, "The tax invoice has been sent to your email", Toast.LENGTH_LONG).show();
            }
            // Reported on verification alone, even when the invoice request that followed failed.
            if (verified) {
                delegate.rrFinishedSendingCode();
            }
        }
    }
}
