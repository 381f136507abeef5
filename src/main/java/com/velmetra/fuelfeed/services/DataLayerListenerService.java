/*
 * Answers requests from a paired wearable node over the Wearable data layer. A changed data item
 * on "/get-token" is acknowledged by messaging the node that created it on "/data-item-received",
 * with the item's URI as the payload. A "/start-activity" message opens the splash screen. Any
 * message whose path starts with "/request-data" is answered to its sender on the same path, with
 * bytes read from SharedPrefsStorage. Every send is asynchronous, and its completion listener only
 * logs the outcome.
 */
package com.velmetra.fuelfeed.services;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.velmetra.fuelfeed.ui.SplashActivity;
import com.velmetra.hydip.wear.shared.network.messages.DriverProfile;
import com.velmetra.hydip.wear.shared.network.messages.NetworkInfoResponse;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import java.util.List;

public class DataLayerListenerService extends WearableListenerService {
    private static final String TAG = "DataLayerService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onConnectedNodes(List<Node> connectedNodes) {
        super.onConnectedNodes(connectedNodes);

    }

    @Override
    public void onPeerConnected(@NonNull Node peer) {
        super.onPeerConnected(peer);
    }

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEventBuffer) {
        // Logged at error level so it shows under the default log filter. The buffer's events are
        // only valid inside this callback.
        Log.e(TAG, "onDataChanged: " + dataEventBuffer);

        for (DataEvent event : dataEventBuffer) {
            Uri uri = event.getDataItem().getUri();
            String path = uri.getPath();
            // Paths other than "/get-token" are ignored. The event type is not checked, so a
            // changed or a deleted item on this path both trigger the reply.
            if ("/get-token".equals(path)) {
                // Get the node id of the node that created the data item from the host portion of
                // the uri.
                String nodeId = uri.getHost();
                // Set the data of the message to be the bytes of the Uri.
                byte[] payload = uri.toString().getBytes();

                // Send the rpc
                Task<Integer> sendMessageTask =
                        Wearable.getMessageClient(this)
                                .sendMessage(nodeId, "/data-item-received", payload);

                // The task result only says whether the message left this device, not whether the
                // node handled it. Either way it is just logged.
                sendMessageTask.addOnCompleteListener(new OnCompleteListener<Integer>() {
                    @Override
                    public void onComplete(Task<Integer> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Message sent successfully");
                        } else {
                            Log.d(TAG, "Message failed.");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMessageReceived(@NonNull MessageEvent messageEvent) {
        Log.e(TAG, "onMessageReceived: " + messageEvent);

        if (messageEvent.getPath().equals("/start-activity")) {
            Intent intent = new Intent(this, SplashActivity.class);
            // This is a Service context with no activity task, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from here. Without it startActivity
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (messageEvent.getPath().startsWith("/request-data")) {

            // The empty default means every request still gets a reply. An unknown subpath such as
            // "/request-data/other", or a missing token, profile or network info, is answered with
            // zero bytes.
            byte[] payload = new byte[0];
            // The original path is reused for the reply so the requester can match the answer to
            // what it asked for.
            String requestPath = messageEvent.getPath();
            if (messageEvent.getPath().equals("/request-data/auth-token")) {
                String token = SharedPrefsStorage.getInstance(this).getAuthToken();
                if (token != null) {
                    // String.getBytes uses the platform default charset, which is UTF-8 on
                    // Android.
                    payload = token.getBytes();
                }
            } else if (messageEvent.getPath().equals("/request-data/user")) {
                DriverProfile driverProfile = SharedPrefsStorage.getInstance(this).getDriverProfile();
                if (driverProfile != null) {
                    payload = driverProfile.serialize().getBytes();
                }
            } else if (messageEvent.getPath().equals("/request-data/dev")) {
                // Dev mode always has a value, so this path never gets an empty reply, only the
                // single ASCII byte "1" or "0".
                payload = SharedPrefsStorage.getInstance(this).getDevMode() ? "1".getBytes() : "0".getBytes();
            } else if (messageEvent.getPath().equals("/request-data/network-info")) {

                NetworkInfoResponse networkInfoResponse = SharedPrefsStorage.getInstance(this).getNetworkInfo();
                if (networkInfoResponse != null) {
                    payload = networkInfoResponse.serialize().getBytes();
                }
            }

            // The reply goes only to the node that sent the request, not to every connected node.
            String sourceNodeId = messageEvent.getSourceNodeId();

            // Reply to the requesting node on the same path
            Task<Integer> sendMessageTask =
                    Wearable.getMessageClient(this)
                            .sendMessage(sourceNodeId, requestPath, payload);

            // Fire-and-forget. A failed reply is logged and not retried, so the requester gets
            // nothing back.
            sendMessageTask.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Message sent successfully");
                } else {
                    Log.d(TAG, "Message failed.");
                }
            });
        }

    }
}
