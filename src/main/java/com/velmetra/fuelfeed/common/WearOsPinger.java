package com.velmetra.fuelfeed.common;

import android.content.Context;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.velmetra.dataplicity.core.common.CoreApplication;
import com.velmetra.hydip.wear.shared.common.RpcMessages;

/**
 * Tells the paired watches that the phone's session changed (login, sign-out), so they ask for
 * the token and profile again through the data layer.
 */
public class WearOsPinger {
    private static WearOsPinger instance;

    public static synchronized WearOsPinger getInstance() {
        if (instance == null) {
            instance = new WearOsPinger();
        }
        return instance;
    }

    /** Sends the refresh message to every connected node; without a watch nothing is sent. */
    public void pingRefreshData() {
        Context context = CoreApplication.getCoreAppInstance();
        // Only success is listened for. If the node lookup fails, nothing is sent and nothing is
        // reported.
        Wearable.getNodeClient(context).getConnectedNodes().addOnSuccessListener(nodes -> {
            for (Node node : nodes) {
                // The message path alone carries the meaning, so no payload goes with it, and
                // delivery is not awaited.
                Wearable.getMessageClient(context).sendMessage(node.getId(), RpcMessages.MESSAGE_REFRESH_REQUIRED, null);
            }
        });
    }
}
