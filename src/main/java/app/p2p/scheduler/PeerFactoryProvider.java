/*
 * Lazily creates one shared PeerConnectionFactory on the first getInstance call; the synchronized
 * check keeps concurrent first callers from building two providers.
 */
package app.p2p.scheduler;

import org.webrtc.PeerConnectionFactory;

/**
 * Holds the one PeerConnectionFactory that every RtcPeer uses.
 */
class PeerFactoryProvider {

    private static PeerFactoryProvider instance;
    /**
     * Built together with the provider, so the factory exists as soon as getInstance first
     * returns.
     */
    private final PeerConnectionFactory factory = new PeerConnectionFactory();

    static synchronized PeerFactoryProvider getInstance() {
        if (instance == null) {
            instance = new PeerFactoryProvider();
        }
        return instance;
    }

    PeerConnectionFactory getPeerConnectionFactory() {
        return factory;
    }
}
