/*
 * Tests SignalerClient against a SignalRelay on loopback. The first test sends a signal from A to
 * B and checks the envelope B receives. It then restarts the relay on the same port and waits for
 * B to reconnect by itself. The second test calls onClose directly and reads the private back-off
 * delay by reflection, so no server is needed.
 */
package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.sdk.P2pConfig;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.framing.CloseFrame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalerClientTest {

    private static P2pConfig config(int port) {
        P2pConfig config = new P2pConfig();
        config.setWsSignalerAddr("ws://127.0.0.1:" + port);
        return config;
    }

    @Test
    public void signalReachesPeerAndClientReconnectsWhenRelayReturns() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports it after startAndWait, so
        // the restarted relay can bind the same one.
        SignalRelay relay = new SignalRelay(0);
        relay.startAndWait();
        int port = relay.getPort();
        SignalerClient a = new SignalerClient("A", config(port));
        SignalerClient b = new SignalerClient("B", config(port));
        BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        b.setListener(new SignalerListener() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onMessage(JSONObject message) {
                inbox.add(message);
            }

            @Override
            public void onClose() {
            }
        });
        // Both connects block until the handshake ends; otherwise the signal could reach the relay
        // before B is registered, and the relay would drop it.
        assertTrue(a.connectBlocking() && b.connectBlocking());
        JSONObject data = new JSONObject();
        data.put("sdp", "offer");
        a.sendSignal("B", data);
        // poll gives null after five seconds without a message, and the next line then fails with
        // a NullPointerException instead of an assertion.
        JSONObject received = inbox.poll(5, TimeUnit.SECONDS);
        assertEquals("A", received.getString("from_peer_id"));
        assertEquals("offer", received.getJSONObject("data").getString("sdp"));

        relay.stop();
        // A new relay on the old port models the server coming back; setReuseAddr in SignalRelay
        // lets it bind again right after stop.
        relay = new SignalRelay(port);
        relay.startAndWait();
        // Up to 100 checks at 100 ms give B about ten seconds to reconnect on its own.
        for (int i = 0; i < 100 && !b.isOpen(); i++) {
            Thread.sleep(100);
        }
        assertTrue(b.isOpen());
        a.close();
        b.close();
        relay.stop();
    }

    @Test
    public void normalCloseStaysClosedAndBackOffDoublesUntilPast64SecondsAndRestartsOnOpen() throws Exception {
        SignalerClient client = new SignalerClient("C", config(1));
        Field delay = SignalerClient.class.getDeclaredField("reconnectDelay");
        delay.setAccessible(true);
        // A normal close that the remote side did not start must schedule nothing, so
        // reconnectTimer stays null.
        client.onClose(CloseFrame.NORMAL, "", false);
        assertNull(client.reconnectTimer);

        // Each abnormal close doubles the delay read after it: 2, 4, 8 up to 64, then 128 once
        // past 64, and a further close keeps 128.
        for (int expected : new int[] {2, 4, 8, 16, 32, 64, 128, 128}) {
            client.onClose(CloseFrame.ABNORMAL_CLOSE, "", true);
            assertEquals(expected, delay.getInt(client));
        }
        // onOpen, even with a null handshake, resets the delay, so the next failure starts again
        // at 2.
        client.onOpen(null);
        client.onClose(CloseFrame.ABNORMAL_CLOSE, "", true);
        assertEquals(2, delay.getInt(client));
        client.close();
    }
}
