/*
 * Drives PeerConnection directly with hand-built protocol events and no real remote peer,
 * recording each load result as "failed <message>" or "loaded <byte count>". The tests check
 * request failure, chunked piece assembly, stale timeouts and the live have-bitmap.
 */
package app.p2p.scheduler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.sdk.P2pConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;

/**
 * Runs under Robolectric, so the Android classes the code under test uses work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionTest {

    private static SegmentLoaderCallback recording(List<String> results) {
        return new SegmentLoaderCallback() {
            @Override
            public void onFailure(String message) {
                results.add("failed " + message);
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                results.add("loaded " + data.length);
            }
        };
    }

    @Test
    public void wrongSizeAndPieceNotFoundFailTheLoadAndBitmapForgetsOldSns() {
        PeerConnection peer = new PeerConnection("me", "them", false, new P2pConfig(), null, true);
        List<String> results = new ArrayList<>();
        SegmentLoaderCallback callback = recording(results);
        // A 60000 ms timeout keeps the timer out of this test; each failure must come from the
        // events.
        peer.requestPiece("0-7", 7, callback, 60000);
        peer.handleEvent(JSON.parseObject("{\"event\":\"PIECE_NOT_FOUND\",\"seg_id\":\"0-7\",\"sn\":7}"));
        peer.requestPiece("0-8", 8, callback, 60000);
        // Declares 100 bytes in one attachment, but the single chunk below has 50, so the load
        // fails with the segment id as its message.
        peer.handleEvent(JSON.parseObject("{\"event\":\"PIECE\",\"seg_id\":\"0-8\",\"sn\":8,\"size\":100,\"attachments\":1}"));
        peer.onPieceData(ByteBuffer.allocate(50));
        assertEquals(Arrays.asList("failed 0-7", "failed 0-8"), results);

        // Live mode (last constructor argument true): after 70 is marked, 10 is no longer
        // reported, while 70 is.
        peer.markHave(10L);
        peer.markHave(70L);
        assertFalse(peer.hasPiece(10L));
        assertTrue(peer.hasPiece(70L));
        peer.close();
        peer.dispose();
    }

    @Test
    public void requestOutlivesStaleTimeoutAndOtherSegmentsPieceAndKeepsBufferedBytes() throws Exception {
        PeerConnection peer = new PeerConnection("me", "them", false, new P2pConfig(), null, false);
        List<String> results = new ArrayList<>();
        SegmentLoaderCallback callback = recording(results);
        // The 200 ms timer belongs to the request for 7, which fails at once; after the 500 ms
        // sleep it must not fail the later request for 8.
        peer.requestPiece("0-7", 7, callback, 200);
        peer.handleEvent(JSON.parseObject("{\"event\":\"PIECE_NOT_FOUND\",\"seg_id\":\"0-7\",\"sn\":7}"));
        peer.requestPiece("0-8", 8, callback, 60000);
        Thread.sleep(500);
        // A piece for sn 6 arrives while 8 is pending and must add no result.
        peer.handleEvent(JSON.parseObject("{\"event\":\"PIECE\",\"seg_id\":\"0-6\",\"sn\":6,\"size\":10,\"attachments\":1}"));
        peer.onPieceData(ByteBuffer.allocate(10));

        // 70000 bytes in two chunks, 65536 then 4464; after the first chunk the buffered bytes
        // equal exactly what arrived.
        peer.handleEvent(JSON.parseObject("{\"event\":\"PIECE\",\"seg_id\":\"0-8\",\"sn\":8,\"size\":70000,\"attachments\":2}"));
        byte[] first = new byte[65536];
        Arrays.fill(first, (byte) 8);
        peer.onPieceData(ByteBuffer.wrap(first));
        assertArrayEquals(first, peer.getBufferedBytes());
        peer.onPieceData(ByteBuffer.allocate(70000 - 65536));
        assertEquals(Arrays.asList("failed 0-7", "loaded 70000"), results);
        peer.close();
        peer.dispose();
    }

    @Test
    public void textThatIsNoJsonObjectIsDropped() {
        PeerConnection peer = new PeerConnection("me", "them", false, new P2pConfig(), null, false);
        RtcPeer rtcPeer = new RtcPeer("me-them", false, new P2pConfig(), peer);
        // ICE is marked connected before the messages are fed in; the test passes as long as
        // neither text throws.
        rtcPeer.onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState.CONNECTED);
        for (String text : new String[] {"not json", ""}) {
            rtcPeer.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes()), false));
        }
        peer.dispose();
    }
}
