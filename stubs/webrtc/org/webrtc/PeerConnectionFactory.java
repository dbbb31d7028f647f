// Stand-in for org.webrtc (native Android code that cannot run here): connects peers inside one JVM.
package org.webrtc;

public class PeerConnectionFactory {

    /**
     * The configuration is ignored here, unlike WebRTC.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
