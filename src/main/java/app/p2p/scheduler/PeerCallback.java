package app.p2p.scheduler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * What a PeerConnection reports to the one who made it: signals to carry and channel state.
 */
public interface PeerCallback {

    /**
     * Every call names the remote peer by its id, so one callback can serve many connections.
     */
    void onSignal(String peerId, JSONObject message);

    void onDataChannelOpen(String peerId);

    void onDataChannelClose(String peerId);

    void onDataChannelFail(String peerId);

    void onBitField(String peerId, JSONArray field);
}
