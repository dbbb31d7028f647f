// Stand-in for org.webrtc (native Android code that cannot run here): connects peers inside one JVM.
// A description's text names its connection; once both sides hold each other's description and
// candidate, ICE turns CONNECTED, the answerer gets the offerer's channel paired and both open.
package org.webrtc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState {}

    public enum IceGatheringState {}

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        /**
         * The URL is ignored here, unlike the library's builder, which keeps it for the ICE
         * server.
         */
        public static Builder builder(String url) {
            return new Builder();
        }

        public static class Builder {
            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        /**
         * The server list is dropped; the library uses it for connectivity checks.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private static final String PREFIX = "stand-in ";
    private static final AtomicInteger counter = new AtomicInteger();
    private static final Map<String, PeerConnection> connections = new ConcurrentHashMap<>();
    private static final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final String name = "pc" + counter.incrementAndGet();
    private final Observer observer;
    private SessionDescription remoteDescription;
    private PeerConnection remote;
    private DataChannel channel;
    private boolean candidateAdded;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
        connections.put(name, this);
    }

    static void post(Runnable callback) {
        callbacks.execute(callback);
    }

    /**
     * Init is ignored, so ordered and maxRetransmits never change delivery, which is always
     * ordered and reliable here.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        channel = new DataChannel(label);
        return channel;
    }

    /**
     * Constraints are ignored and creation always succeeds with text naming this connection
     * instead of the SDP the library generates.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, PREFIX + name)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, PREFIX + name)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            sdpObserver.onSetSuccess();
            // Exactly one candidate is reported right after the local description is set, and
            // onIceGatheringChange is never called, unlike the library's asynchronous gathering.
            observer.onIceCandidate(new IceCandidate("data", 0, PREFIX + name));
        });
    }

    /**
     * This never calls onSetFailure: text naming an unknown connection just leaves remote null,
     * where the library rejects a description it cannot parse.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        synchronized (PeerConnection.class) {
            remoteDescription = description;
            remote = connections.get(description.description.substring(PREFIX.length()));
        }
        post(sdpObserver::onSetSuccess);
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void addIceCandidate(IceCandidate candidate) {
        synchronized (PeerConnection.class) {
            candidateAdded = remote != null && candidate.sdp.equals(PREFIX + remote.name);
            PeerConnection other = remote;
            if (candidateAdded && other.candidateAdded && other.remote == this && !connected) {
                connected = other.connected = true;
                PeerConnection offerer = channel != null ? this : other;
                PeerConnection answerer = offerer == this ? other : this;
                answerer.channel = new DataChannel(offerer.channel.label());
                answerer.channel.partner = offerer.channel;
                offerer.channel.partner = answerer.channel;
                post(() -> {
                    offerer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                    answerer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                    answerer.observer.onDataChannel(answerer.channel);
                });
                offerer.channel.changeState(DataChannel.State.OPEN);
                answerer.channel.changeState(DataChannel.State.OPEN);
            }
        }
    }

    /**
     * This side gets ICE CLOSED; the other side, whose partner went away, a closed channel, then
     * ICE DISCONNECTED and FAILED.
     */
    public void close() {
        connections.remove(name);
        synchronized (PeerConnection.class) {
            post(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
            if (connected) {
                connected = remote.connected = false;
                channel.changeState(DataChannel.State.CLOSED);
                remote.channel.changeState(DataChannel.State.CLOSED);
                post(() -> {
                    remote.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
                    remote.observer.onIceConnectionChange(IceConnectionState.FAILED);
                });
            }
        }
    }

    public void dispose() {
        // nothing native to free inside one JVM
    }
}
