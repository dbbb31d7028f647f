package app.p2p.scheduler;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;

/**
 * Events of one RtcPeer: signals to forward, data channel state and the messages it receives.
 */
public interface RtcPeerListener {

    void forwardSignal(JSONObject message);

    void onOpen(String channelId);

    void onClosed(String channelId);

    void onFailed(String channelId);

    /**
     * Binary messages; a preceding PIECE event announces how many belong to one piece.
     */
    void onPieceData(ByteBuffer buffer);

    void handleEvent(JSONObject dictionary);

    void onChoke();
}
