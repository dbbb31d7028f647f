/*
 * Keeps the WebSocket connection to the signaling server, identified by the peer id in the query
 * string. Each incoming text message is parsed as JSON and passed to the SignalerListener;
 * outgoing signals are wrapped in an envelope naming the target peer. After an abnormal close it
 * schedules ReconnectTask with a growing delay until the delay passes 64 seconds.
 */
package app.signal;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class SignalerClient extends WebSocketClient {

    /**
     * Package-visible so that ReconnectTask can cancel it and set it to null after it fires.
     */
    Timer reconnectTimer;
    private int reconnectDelay;
    private SignalerListener listener;

    public SignalerClient(String peerId, P2pConfig config) throws URISyntaxException {
        // The peer id is appended as the id query parameter, e.g. peer p1 gives the configured
        // address followed by ?id=p1.
        super(new URI(String.format(config.getWsSignalerAddr() + "?id=%s", peerId)), new Draft_6455());
        Logger.d("请求的websocket地址：%s", this.getURI());
    }

    public void setListener(SignalerListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        // Cancelling a pending reconnect keeps a deliberate close from being undone by
        // ReconnectTask.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        super.close();
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        Logger.i("signaler websocket connection opened");
        // A successful open resets the backoff, so the next abnormal close retries at once.
        reconnectDelay = 0;
        if (listener != null) {
            listener.onOpen();
        }
    }

    @Override
    public void onMessage(String msg) {
        Logger.i("signaler onMessage");
        Logger.i(msg);
        JSONObject resp = JSONObject.parseObject(msg);
        if (listener != null) {
            listener.onMessage(resp);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Logger.w("signaler connection closed, code:%d, reason:%s", code, reason);
        if (listener != null) {
            listener.onClose();
        }
        // Normal closes never reconnect. Otherwise the delays run 0, 2, 4, 8, 16, 32 and 64
        // seconds; after the 64-second attempt the delay becomes 128, and the next close returns
        // here.
        if (code == CloseFrame.NORMAL || reconnectDelay > 64) {
            return;
        }
        reconnectTimer = new Timer();
        reconnectTimer.schedule(new ReconnectTask(this), reconnectDelay * 1000);
        if (reconnectDelay == 0) {
            reconnectDelay = 2;
        } else {
            reconnectDelay *= 2;
        }
    }

    @Override
    public void onError(Exception ex) {
        Logger.e("signaler connection failed, reason: " + ex.getMessage());
    }

    public void sendSignal(String toPeerId, JSONObject message) {
        JSONObject msgObject = new JSONObject();
        msgObject.put("to_peer_id", toPeerId);
        msgObject.put("action", "signal");
        msgObject.put("data", message);
        // The signal is dropped with only a log entry when the socket is not open.
        if (this.isOpen())
            this.send(msgObject.toJSONString());
        else
            Logger.e("signaler send msg failed");
    }
}
