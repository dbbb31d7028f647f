package app.p2p.scheduler;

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

@RunWith(RobolectricTestRunner.class)
public class PeerConnectionTest {

    @Test
    public void wrongSizeAndPieceNotFoundFailTheLoadAndBitmapForgetsOldSns() {
        PeerConnection peer = new PeerConnection("me", "them", false, new P2pConfig(), null, true);
        List<String> results = new ArrayList<>();
        SegmentLoaderCallback callback = new SegmentLoaderCallback() {
            @Override
            public void onFailure(String message) {
                results.add("failed " + message);
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                results.add("loaded");
            }
        };
        peer.requestPiece("0-7", 7, callback, 60000);
        peer.handleEvent(JSON.parseObject("{\"event\":\"PIECE_NOT_FOUND\",\"seg_id\":\"0-7\",\"sn\":7}"));
        peer.requestPiece("0-8", 8, callback, 60000);
        peer.handleEvent(JSON.parseObject("{\"event\":\"PIECE\",\"seg_id\":\"0-8\",\"sn\":8,\"size\":100,\"attachments\":1}"));
        peer.onPieceData(ByteBuffer.allocate(50));
        assertEquals(Arrays.asList("failed 0-7", "failed 0-8"), results);

        peer.markHave(10L);
        peer.markHave(70L);
        assertFalse(peer.hasPiece(10L));
        assertTrue(peer.hasPiece(70L));
        peer.close();
        peer.dispose();
    }
}
