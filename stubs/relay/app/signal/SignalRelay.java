// Stand-in for the signaling server, which is not part of the project: a WebSocket relay on
// loopback. A client connects with ?id=<peerId>; {"to_peer_id":X,"action":"signal","data":D}
// reaches X as {"action":"signal","from_peer_id":<sender>,"data":D}.
package app.signal;

import com.alibaba.fastjson.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SignalRelay extends WebSocketServer {

    private final Map<String, WebSocket> peers = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public SignalRelay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public void startAndWait() throws InterruptedException {
        start();
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String query = handshake.getResourceDescriptor();
        String id = query.substring(query.indexOf("id=") + 3);
        conn.setAttachment(id);
        peers.put(id, conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn.getAttachment() != null) {
            peers.remove(conn.<String>getAttachment(), conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject msg = JSONObject.parseObject(message);
        WebSocket to = peers.get(msg.getString("to_peer_id"));
        if ("signal".equals(msg.getString("action")) && to != null) {
            JSONObject out = new JSONObject();
            out.put("action", "signal");
            out.put("from_peer_id", conn.getAttachment());
            out.put("data", msg.get("data"));
            to.send(out.toJSONString());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
