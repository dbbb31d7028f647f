// Stand-in for org.webrtc (native Android code that cannot run here): connects peers inside one JVM.
// Messages reach the paired channel's observer in order, on the stand-in's own thread.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
        public boolean negotiated;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    DataChannel partner;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public void dispose() {
        // nothing native to free inside one JVM
    }

    /**
     * Delivery is queued at once with nothing buffered, so this stub never calls
     * onBufferedAmountChange, whereas the library reports buffered-amount changes through it.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] copy = new byte[data.remaining()];
        data.get(copy);
        Buffer delivered = new Buffer(ByteBuffer.wrap(copy), buffer.binary);
        DataChannel to = partner;
        PeerConnection.post(() -> {
            if (to.observer != null) {
                to.observer.onMessage(delivered);
            }
        });
        return true;
    }

    void changeState(State newState) {
        state = newState;
        PeerConnection.post(() -> {
            if (observer != null) {
                observer.onStateChange();
            }
        });
    }
}
