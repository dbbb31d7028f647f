/*
 * Wraps one WebRTC peer connection and its single data channel, exchanging signalling messages
 * with a listener and delivering data-channel traffic to it. The initiator opens the channel and
 * creates an offer. The other side receives the offer through handleSignalingMessage, answers it
 * and gets the channel through onDataChannel. Local SDP and ICE candidates are handed to the
 * listener's forwardSignal. Remote ones come back through handleSignalingMessage. The connected
 * flag is shared by the ICE and data-channel callbacks and gates incoming messages. Binary frames
 * go to onPieceData and text frames are parsed as JSON for handleEvent.
 */
package app.p2p.scheduler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Acts as its own observer for SDP operations, peer-connection events and data-channel events, so
 * every asynchronous result arrives back in this one object.
 */
public class RtcPeer implements SdpObserver, PeerConnection.Observer, DataChannel.Observer {

    /**
     * These constraints are empty and are reused for both createOffer and createAnswer.
     */
    private MediaConstraints offerConstraints = new MediaConstraints();
    private RtcPeerListener listener;

    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private String channelName;
    /**
     * Set by data-channel OPEN and ICE CONNECTED; cleared by ICE DISCONNECTED, FAILED, CLOSED and
     * by close(). onMessage drops frames while it is false.
     */
    private boolean connected;

    private final String[] iceServerUrls = new String[] {
            "stun:stun.l.google.com:19302",
            "stun:global.stun.twilio.com:3478?transport=udp",
    };
    /**
     * Filled only when the config supplies no RTCConfiguration of its own.
     */
    private List<PeerConnection.IceServer> iceServers;

    public RtcPeer(String channelName, boolean initiator, P2pConfig p2pConfig, RtcPeerListener listener) {
        this.channelName = channelName;
        PeerConnection.RTCConfiguration rtcConfig;
        // A caller-supplied RTCConfiguration takes precedence; otherwise one is built from the two
        // STUN URLs above.
        if (p2pConfig.getWebRTCConfig() != null) {
            rtcConfig = p2pConfig.getWebRTCConfig();
        } else {
            iceServers = new ArrayList<>();
            for (String url: iceServerUrls) {
                PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(url).createIceServer();
                iceServers.add(iceServer);
            }
            rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        }

        this.peerConnection = PeerFactoryProvider.getInstance().getPeerConnectionFactory().createPeerConnection(rtcConfig, this);
        this.listener = listener;
        // Only the initiator creates the channel and the offer, and only if the factory returned a
        // connection. The answering side gets its channel later in onDataChannel.
        if (initiator && peerConnection != null) {

            Logger.i(this.channelName + " create offer");

            DataChannel.Init init = new DataChannel.Init();
            // Not pre-negotiated, so the channel is announced in-band and the remote side sees it
            // through onDataChannel. Delivery is ordered, with at most 30 retransmissions per
            // message.
            init.negotiated = false;
            init.ordered = true;
            init.maxRetransmits = 30;

            this.dataChannel = peerConnection.createDataChannel(this.channelName, init);
            this.dataChannel.registerObserver(this);

            // The resulting offer arrives asynchronously in onCreateSuccess.
            peerConnection.createOffer(this, offerConstraints);
        }

    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Closing the peer connection is expected to raise ICE CLOSED, which then calls
     * the listener's onClosed.
     */
    public void close() {
        if (dataChannel != null) {
            dataChannel.unregisterObserver();
            dataChannel.dispose();
            dataChannel = null;
        }
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
        connected = false;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Logger.i("create sdp success", sessionDescription.description);
        JSONObject smsg = null;
        try {
            // Serializes the description as {"type","sdp"}, for example
            // {"type":"offer","sdp":"v=0..."}. Offers and answers both come through here, because
            // createOffer and createAnswer share this observer.
            smsg = new JSONObject();
            smsg.put("type", sessionDescription.type.canonicalForm());
            smsg.put("sdp", sessionDescription.description);
            if (listener == null) {
                Logger.e("listener is null");
                return;
            }
            // The description is forwarded before it is applied locally. If the listener is null,
            // it is neither sent nor set.
            listener.forwardSignal(smsg);
            // The outcome is reported to onSetSuccess or onSetFailure, which do nothing.
            this.peerConnection.setLocalDescription(this, sessionDescription);
        } catch (JSONException e) {
            Logger.e("onCreateSuccess error:", e.getMessage());
            return;
        }
    }

    /**
     * These SDP callbacks are empty, so a failed create or set step produces no log line or
     * listener call.
     */
    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String s) {
    }

    @Override
    public void onSetFailure(String s) {
    }


    @Override
    public void onBufferedAmountChange(long l) {
        
    }

    @Override
    public void onStateChange() {
        Logger.d("onDataChannel onStateChange:" + dataChannel.state());
        // Only OPEN changes state: it marks the peer connected and notifies the listener with the
        // channel name.
        switch(dataChannel.state()) {
            case CLOSING:
                break;
            case CLOSED:
                Logger.d("DataChannel 关闭");
                break;
            case OPEN:
                connected = true;
                listener.onOpen(channelName);
                Logger.d("DataChannel 通道打开");
                break;
            case CONNECTING:
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Frames that arrive before OPEN or ICE CONNECTED, or after a disconnect, are discarded.
        if (!connected) {
            return;
        }
        ByteBuffer data = buffer.data;
        // Copies the remaining bytes into a fresh array, so the listener receives a heap buffer
        // that does not share the DataChannel's buffer.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);

        if (buffer.binary) {
            if (listener != null) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                listener.onPieceData(byteBuffer);
            }
        } else {
            JSONObject jsonMessage;
            try {
                // Decodes with the platform default charset, matching the getBytes() call in
                // sendJsonMessage.
                jsonMessage = JSON.parseObject(new String(bytes));
            } catch (JSONException e) {
                Logger.e("onMessage error:", e.getMessage());
                return;
            }
            // A null parse result or a missing listener means the message is dropped silently.
            if (listener != null && jsonMessage != null) {
                listener.handleEvent(jsonMessage);
            }
        }

    }

    // PeerConnection.Observer implementation.

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Logger.i("onIceConnectionChange : " + newState.name());
        // DISCONNECTED only clears the flag, because ICE may reconnect. FAILED and CLOSED also
        // tell the listener, and CLOSED is the path by which close() reaches onClosed.
        if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
            connected = false;
            Logger.d("IceConnectionState.DISCONNECTED");
        } else if (newState == PeerConnection.IceConnectionState.FAILED) {
            connected = false;
            listener.onFailed(channelName);
        } else if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            connected = true;
        } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
            connected = false;
            listener.onClosed(channelName);
            Logger.d("IceConnectionState.CLOSED");
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Produces {"candidate":{"sdpMLineIndex","sdpMid","candidate"}} with no "type" key.
        // handleSignalingMessage treats a missing type as a candidate.
        JSONObject amsg = null;
        JSONObject cmsg = null;
        try {
            cmsg = new JSONObject();
            amsg = new JSONObject();
            cmsg.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            cmsg.put("sdpMid", iceCandidate.sdpMid);
            cmsg.put("candidate", iceCandidate.sdp);
            amsg.put("candidate", cmsg);
            if (listener == null) {
                Logger.e("listener is null");
                return;
            }
            listener.forwardSignal(amsg);
        } catch (JSONException e) {
            Logger.e("onIceCandidate error:", e.getMessage());
            return;
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Logger.i("didOpenDataChannel label:" + dataChannel.label());
        // On the answering side this is where the channel field is first set. From here on its
        // state and messages come to this object's DataChannel callbacks.
        this.dataChannel = dataChannel;
        this.dataChannel.registerObserver(this);
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
    }

    public boolean sendJsonMessage(JSONObject jsonMessage) {
        String string = jsonMessage.toJSONString();
        // Sent as a text frame, so the receiver's onMessage parses it as JSON.
        DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(string.getBytes()), false);
        // Returns false before any channel exists, for example on the answering side before
        // onDataChannel, or after close().
        if (dataChannel == null) {
            Logger.e("sendJsonMessage err: dataChannel is null");
            return false;
        }
        boolean res = dataChannel.send(buffer);
        if (!res) {
            Logger.e("sendJsonMessage err");
        }
        return res;
    }

    public boolean sendBinaryMessage(ByteBuffer byteBuffer) {
        // Sent as a binary frame; the receiver hands it to onPieceData without parsing.
        DataChannel.Buffer buffer = new DataChannel.Buffer(byteBuffer, true);
        if (dataChannel == null) {
            Logger.e("sendBinaryMessage err:dataChannel is null");
            return false;
        }
        boolean res =  dataChannel.send(buffer);
        if (!res) {
            Logger.e("sendJsonMessage err");
        }
        return res;
    }

    public void handleSignalingMessage(JSONObject message) {
        String type = message.getString("type");
        // A blank or absent type is routed as a candidate. For example, {"candidate":{...}} from
        // onIceCandidate ends up in the "candidate" branch.
        if (type == null || "".equals(type.trim())) {
            type = "candidate";
        }

        switch (type) {
            case "offer":
                try {
                    String offerType = message.getString("type");
                    String offerSdp = message.getString("sdp");
                    // The type string is read again and mapped through fromCanonicalForm, so
                    // "offer" becomes SessionDescription.Type.OFFER.
                    SessionDescription sdpOffer = new SessionDescription(SessionDescription.Type.fromCanonicalForm(offerType), offerSdp);
                    this.peerConnection.setRemoteDescription(this, sdpOffer);
                    // The answer is reported through onCreateSuccess, which forwards it to the
                    // listener and then sets it as the local description.
                    this.peerConnection.createAnswer(this, offerConstraints);
                } catch (JSONException e) {
                    Logger.e("onReceiveOffer error:", e.getMessage());
                }
                break;
            case "answer":
                try {
                    String answerType = message.getString("type");
                    String answerSdp = message.getString("sdp");
                    SessionDescription sdpAnswer = new SessionDescription(SessionDescription.Type.fromCanonicalForm(answerType), answerSdp);
                    // On the initiator this completes the offer/answer exchange; ICE checks can
                    // then succeed and lead to CONNECTED.
                    this.peerConnection.setRemoteDescription(this, sdpAnswer);

                } catch (Exception e) {
                    Logger.e("onReceiveAnswer error:", e.getMessage());
                }
                break;
            case "candidate":
                try {
                    JSONObject candidate = message.getJSONObject("candidate");
                    String sdp = candidate.getString("candidate");
                    int sdpMLineIndex = candidate.getIntValue("sdpMLineIndex");
                    String sdpMid = candidate.getString("sdpMid");

                    // A candidate that arrives before any remote description is logged and
                    // discarded, not queued for later.
                    if (peerConnection.getRemoteDescription() != null) {
                        IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                        peerConnection.addIceCandidate(iceCandidate);
                    } else {
                        Logger.e("addIceCandidate error");
                    }
                } catch (Exception e) {
                    Logger.e("onReceiveCandidate error:", e.getMessage());
                }
                break;
            default:
                break;
        }
    }
}
