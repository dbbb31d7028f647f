package app.signal;

import com.alibaba.fastjson.JSONObject;

/**
 * Events of the signaling connection.
 */
public interface SignalerListener {

    void onOpen();

    /**
     * Each message arrives already parsed as a JSON object.
     */
    void onMessage(JSONObject message);

    void onClose();
}
