/*
 * Runs two Viewers against a local origin and a signal relay through the real tracker, scheduler
 * and data channel code. The tests check when a segment comes from the peer, over HTTP or from the
 * cache, and how failures and teardown behave. Each test sets the shared playback buffer timer
 * itself before playing.
 */
package app.p2p.scheduler;

import static com.galvilor.core.tracking.Viewer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.LocalOrigin;
import com.galvilor.core.tracking.Viewer;
import com.galvilor.sdk.P2pConfig;

import app.p2p.playback.PlaybackTimers;
import app.signal.SignalRelay;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Viewer B is connected to viewer A, whose disk tier holds two segments: A has played 1 to 3 and
 * its disk evicted 1, so B knows A has 2 and 3.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerSchedulerTest {

    private LocalOrigin origin;
    private SignalRelay relay;
    private Viewer a;
    private Viewer b;
    private PeerConnection bToA;

    @Before
    public void connectTwoViewers() throws Exception {
        origin = new LocalOrigin(10, 100 * 1024);
        relay = new SignalRelay(0);
        relay.startAndWait();
        P2pConfig config = new P2pConfig();
        config.setWsSignalerAddr("ws://127.0.0.1:" + relay.getPort());
        // A is built while the limit is 250 KB, room for two 100 KB segments, so playing three
        // evicts the first; B is built after it is set to 0, turning its disk tier off.
        config.setMaxBufferSize(250 * 1024);
        a = new Viewer("A", origin, config);
        config.setMaxBufferSize(0);
        b = new Viewer("B", origin, config);
        b.tracker.connect("A");
        assertTrue(await(() -> a.peers.size() == 1 && b.peers.size() == 1));
        for (Segment segment : a.segments().subList(0, 3)) {
            a.play(segment);
            assertTrue(await(() -> a.http.get() == 100 * segment.getSN()));
        }
        bToA = b.tracker.getScheduler().peers.get("A");
        // Waits until B's view of A shows sn 3 and no longer sn 1, the eviction announced by A.
        await(() -> bToA.hasPiece(3L) && !bToA.hasPiece(1L));
    }

    @After
    public void tearDown() throws Exception {
        b.tracker.destroy();
        a.tracker.destroy();
        origin.close();
        relay.stop();
    }

    private static void buffered(float seconds) {
        // Reset comes first, so the countdown of the given seconds starts now.
        PlaybackTimers.getBufferTimer().reset();
        PlaybackTimers.getBufferTimer().setBufferTime(seconds);
    }

    @Test
    public void connectingOpensChannelOnBothSides() {
        assertEquals(Collections.singletonList("B"), a.peers);
        assertEquals(Collections.singletonList("A"), b.peers);
        assertTrue(bToA.opened && a.tracker.getScheduler().peers.get("B").opened);
    }

    @Test
    public void segmentComesFromPeerWhenBufferHoldsMoreThanFiveSeconds() throws Exception {
        // Twenty buffered seconds send the request for sn 2 to A, which holds it; no HTTP bytes
        // may be counted on B.
        buffered(20);
        Segment segment = b.play(b.segments().get(1));
        assertArrayEquals(origin.files.get("seg2.ts"), segment.getBuffer());
        assertTrue(await(() -> b.p2pDownloaded.get() == 100 && a.p2pUploaded.get() == 100));
        assertEquals(0, b.http.get());
    }

    @Test
    public void sharingAnnouncesHaveAndLostAndPrefetches() throws Exception {
        assertTrue(bToA.hasPiece(2L) && bToA.hasPiece(3L) && !bToA.hasPiece(1L));
        // With no buffer B loads sn 1 itself; A then supplies sn 3 as a prefetch, seen as 100 KB
        // over P2P and sn 3 among B's cached sns.
        buffered(0);
        b.play(b.segments().get(0));
        assertTrue(await(() -> b.tracker.getScheduler().cachedSns.contains(3L) && b.p2pDownloaded.get() == 100));

        // LOST and PIECE_NOT_FOUND for a peer already removed from the scheduler must be handled
        // without throwing.
        b.tracker.getScheduler().removePeer("A");
        bToA.handleEvent(JSON.parseObject("{\"event\":\"LOST\",\"sn\":2}"));
        bToA.handleEvent(JSON.parseObject("{\"event\":\"PIECE_NOT_FOUND\",\"seg_id\":\"0-2\",\"sn\":2}"));
    }

    @Test
    public void loadGoesToPeerOnlyWithBufferAndAPeerThatHasTheSn() throws Exception {
        buffered(10);
        b.play(b.segments().get(0));
        assertTrue(await(() -> b.tracker.getScheduler().cachedSns.contains(1L)));
        // The second play of sn 1 comes from B's cache; the check expects the plays to have raised
        // the buffer timer above 15 seconds.
        b.play(b.segments().get(0));
        assertTrue(PlaybackTimers.getBufferTimer().getBufferTime() > 15);
        buffered(0);
        // With no buffer, sn 2 goes over HTTP although A has it, bringing B's HTTP total to 200
        // KB.
        b.play(b.segments().get(1));
        assertTrue(await(() -> b.http.get() == 200));
        assertEquals(0, b.p2pDownloaded.get());

        Segment missing = new Segment("0-99");
        missing.setUrl(origin.url("missing.ts"));
        // A url the origin lacks still ends with the segment completed, just with no bytes.
        b.play(missing);
        assertTrue(missing.isCompleted());
        assertNull(missing.getBuffer());
    }

    @Test
    public void failedOrTimedOutPeerLoadIsCompletedOverHttp() throws Exception {
        // A's segment cache is cleared while B still believes A has sn 2, so the peer answers not
        // found and the load is done over HTTP.
        a.tracker.getScheduler().segmentCache.clear();
        buffered(20);
        Segment notFound = b.play(b.segments().get(1));
        assertArrayEquals(origin.files.get("seg2.ts"), notFound.getBuffer());
        assertTrue(await(() -> b.http.get() == 100));

        PeerConnection stalled = new PeerConnection("B", "C", false, new P2pConfig(), null, false);
        Segment segment = b.segments().get(4);
        byte[] data = origin.files.get("seg5.ts");
        // A peer with no channel: 300 ms timeout, 102400 bytes announced in two chunks, only the
        // first 65536 delivered; the timeout's failure must still end with the whole file, the
        // peer's 65536 bytes plus an HTTP range load of the rest.
        stalled.requestPiece("0-5", 5, new PeerRequestCallback(b.tracker.getScheduler(), stalled, 5, segment, null), 300);
        stalled.handleEvent(JSON.parseObject("{\"event\":\"PIECE\",\"seg_id\":\"0-5\",\"sn\":5,\"size\":102400,\"attachments\":2}"));
        stalled.onPieceData(ByteBuffer.wrap(Arrays.copyOf(data, 65536)));
        assertTrue(await(() -> segment.getBuffer() != null));
        assertArrayEquals(data, segment.getBuffer());
        stalled.dispose();
    }

    @Test
    public void destroyClosesPeersAndCache() throws Exception {
        // Destroying A must empty both peer lists and drop A's segment cache.
        a.tracker.destroy();
        assertTrue(await(() -> b.peers.isEmpty()));
        assertTrue(a.peers.isEmpty());
        assertNull(a.tracker.getScheduler().segmentCache);
    }
}
