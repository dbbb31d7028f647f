/*
 * Loads the origin's index.m3u8, then builds a Tracker with a fresh cache directory and this
 * object as statistics listener. The tracker's callbacks then add to the counters and replace the
 * peer list. Tests play segments in sequence order with play, poll conditions such as a connected
 * peer with await, and print the figures through toString.
 */
package com.galvilor.core.tracking;

import com.galvilor.core.m3u8.PlaylistLoader;
import com.galvilor.core.segment.Segment;
import com.galvilor.sdk.P2pConfig;
import com.galvilor.sdk.P2pStatisticsListener;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Test helper: one viewer of the origin's playlist, with its tracker and its traffic figures (KB).
 */
public class Viewer implements P2pStatisticsListener {

    public final PlaylistLoader playlist;
    public final Tracker tracker;
    /**
     * Atomic counters accept reports from any thread without locking.
     */
    public final AtomicLong http = new AtomicLong();
    public final AtomicLong p2pDownloaded = new AtomicLong();
    public final AtomicLong p2pUploaded = new AtomicLong();
    /**
     * onPeers replaces the whole list and never changes it in place; volatile makes the new list
     * visible to a polling thread such as await's caller.
     */
    public volatile List<String> peers = new ArrayList<>();

    public Viewer(String peerId, LocalOrigin origin, P2pConfig config) throws Exception {
        playlist = new PlaylistLoader(origin.url("index.m3u8"));
        // The playlist is loaded before the Tracker is made, so the tracker receives it already
        // parsed.
        playlist.load();
        tracker = new Tracker(peerId, playlist, Files.createTempDirectory("cache").toFile(), config, this);
    }

    public List<Segment> segments() {
        List<Segment> segments = new ArrayList<>(playlist.getSegments().values());
        // getSegments is a map whose order is not relied on, so the copy is sorted by sequence
        // number to play in order.
        segments.sort(Comparator.comparingLong(Segment::getSN));
        return segments;
    }

    /**
     * Loads a segment as a player does, waiting until the scheduler wakes it.
     */
    public Segment play(Segment segment) throws InterruptedException {
        // Holding the segment's monitor before loadSegment means a notify from the scheduler
        // cannot arrive before wait starts and be lost.
        synchronized (segment) {
            tracker.getScheduler().loadSegment(segment, null);
            // Returns on a notify or after 20 s, whichever comes first; a timeout is not
            // signalled, so callers get the segment in whatever state it is in.
            segment.wait(20000);
        }
        return segment;
    }

    /**
     * Waits up to 10 s for the condition.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 checks at 50 ms make the 10 s; the condition is tested once more after the loop, so
        // the last sleep still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Override
    public String toString() {
        return String.format("http %d KB, p2p downloaded %d KB, p2p uploaded %d KB, peers %s",
                http.get(), p2pDownloaded.get(), p2pUploaded.get(), peers);
    }

    @Override
    public void onHttpDownloaded(long value) {
        http.addAndGet(value);
    }

    @Override
    public void onP2pDownloaded(long value) {
        p2pDownloaded.addAndGet(value);
    }

    @Override
    public void onP2pUploaded(long value) {
        p2pUploaded.addAndGet(value);
    }

    @Override
    public void onPeers(List<String> peers) {
        this.peers = peers;
    }
}
