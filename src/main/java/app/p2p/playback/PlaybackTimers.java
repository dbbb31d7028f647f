package app.p2p.playback;

/**
 * Timers of the playback; the buffer timer tells how many seconds of media are buffered ahead.
 */
public class PlaybackTimers {

    /**
     * One shared timer for the whole process; every caller gets this same instance.
     */
    private static final BufferTimer bufferTimer = new BufferTimer();

    public static BufferTimer getBufferTimer() {
        return bufferTimer;
    }

    /**
     * Buffered seconds fall with the real time passed since the last reset, never below 0.
     */
    public static class BufferTimer {
        private float bufferTime;
        private long resetAt = System.currentTimeMillis();

        public synchronized void addDuration(float duration) {
            bufferTime += duration;
        }

        public synchronized void setBufferTime(float bufferTime) {
            this.bufferTime = bufferTime;
        }

        public synchronized void reset() {
            // Only restarts the clock. The stored seconds stay as they are, so the next read
            // counts down from the full value again.
            resetAt = System.currentTimeMillis();
        }

        public synchronized float getBufferTime() {
            // Example: 10 s stored and 4000 ms since the last reset give 6 s; 12000 ms give 0.
            float left = bufferTime - (System.currentTimeMillis() - resetAt) / 1000f;
            return Math.max(left, 0);
        }
    }
}
