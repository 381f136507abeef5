package com.velmetra.fuelfeed.common.keychain;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Owns the GoogleApiClient with the Credentials API, through which the sign-up screen asks Smart
 * Lock for phone number hints and saved credentials.
 */
public class CredentialsHandler {
    /** Request code of a credential request that needs the user to sign in first. */
    public static final int REQUEST_SIGN_IN_REQUIRED = 112;

    private final GoogleApiClient client;

    public CredentialsHandler(FragmentActivity activity, GoogleApiClient.ConnectionCallbacks callbacks,
                              GoogleApiClient.OnConnectionFailedListener failedListener) {
        // enableAutoManage connects and disconnects the client with the activity's lifecycle. An
        // activity can hold only one auto-managed client, so create one handler per activity.
        client = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(callbacks)
                .enableAutoManage(activity, failedListener)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    public GoogleApiClient getClient() {
        return client;
    }
}
