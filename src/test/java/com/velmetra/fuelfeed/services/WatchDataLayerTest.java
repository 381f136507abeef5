/*
 * Drives DataLayerListenerService with messages that appear to come from a watch node and checks
 * what it sends back through Mockito-recorded Wearable clients. A token issued by the server store
 * is saved in the prefs. An auth-token request must send that token back to the source node on the
 * same path, and a start-activity message must launch SplashActivity. A ping from WearOsPinger
 * must then reach the connected node on the refresh path with no payload.
 */
package com.velmetra.fuelfeed.services;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;
import com.velmetra.AppBackend;
import com.velmetra.fuelfeed.common.WearOsPinger;
import com.velmetra.fuelfeed.ui.SplashActivity;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * J16: the test plays the watch and Play services. Without Play services the real Wearable
 * clients never send, so the Wearable factories hand out recording clients and the test reads
 * what the app gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDataLayerTest {
    @Rule public final AppBackend backend = new AppBackend();

    @Test
    public void watchGetsTheTokenOnItsRequestPathAndIsPingedOnSessionChange() {
        String token = backend.server.store.newToken(backend.server.store.driver("+61400000040"));
        SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication()).setAuthToken(token);
        MessageClient messages = mock(MessageClient.class);
        // sendMessage returns a task that has already completed, so any continuation the app
        // attaches can run without Play services.
        when(messages.sendMessage(any(), any(), any())).thenReturn(Tasks.forResult(1));
        NodeClient nodes = mock(NodeClient.class);
        Node watch = mock(Node.class);
        when(watch.getId()).thenReturn("watch-1");
        // There is one connected node, and its id matches the source node id of the test messages.
        when(nodes.getConnectedNodes()).thenReturn(Tasks.forResult(List.of(watch)));
        // The static mock holds only inside this block, so the service has to be created and used
        // here to get the recording clients.
        try (MockedStatic<Wearable> wearable = mockStatic(Wearable.class)) {
            wearable.when(() -> Wearable.getMessageClient(any(Context.class))).thenReturn(messages);
            wearable.when(() -> Wearable.getNodeClient(any(Context.class))).thenReturn(nodes);
            DataLayerListenerService service = Robolectric.setupService(DataLayerListenerService.class);

            service.onMessageReceived(message("/request-data/auth-token"));
            // The reply goes to the source node and reuses the request path. Its payload is the
            // token's bytes in the platform default charset.
            verify(messages).sendMessage("watch-1", "/request-data/auth-token", token.getBytes());
            service.onMessageReceived(message("/start-activity"));
            assertEquals(SplashActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());

            WearOsPinger.getInstance().pingRefreshData();
            // Idling the main looper before verifying lets any work the ping queued there finish.
            shadowOf(Looper.getMainLooper()).idle();
            verify(messages).sendMessage("watch-1", "/refresh-required", null);
        }
    }

    /**
     * Builds a minimal MessageEvent from the watch node with the given path, a fixed request id of
     * 1 and an empty payload.
     */
    private static MessageEvent message(String path) {
        return new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return path;
            }

            public String getSourceNodeId() {
                return "watch-1";
            }

            public byte[] getData() {
                return new byte[0];
            }
        };
    }
}
