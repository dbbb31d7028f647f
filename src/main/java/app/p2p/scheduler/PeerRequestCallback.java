/*
 * Callback for one segment asked of a peer. A delivered piece fills the Segment and wakes the
 * thread waiting on its monitor. A failure falls back to an HTTP load that can resume from the
 * bytes the peer already sent.
 */
package app.p2p.scheduler;

import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentHttpLoader;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Completes a segment requested from a peer; when the peer fails, the rest is loaded over HTTP.
 */
class PeerRequestCallback implements SegmentLoaderCallback {
    final PeerScheduler scheduler;
    final PeerConnection peer;
    final long sn;
    final Segment segment;
    final Map<String, String> headers;

    PeerRequestCallback(PeerScheduler scheduler, PeerConnection peer, long sn, Segment segment, Map<String, String> headers) {
        this.scheduler = scheduler;
        this.peer = peer;
        this.sn = sn;
        this.segment = segment;
        this.headers = headers;
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        Logger.d("receive ts from peer %s size %d segId %s", peer.peerId, data.length, segment.getSegId());
        segment.setBuffer(data);
        segment.setContentType(contentType);
        // The scheduler's current sn moves to this segment only on a delivery from the peer.
        scheduler.currentSn = sn;
        // Buffer and content type are set before notify, so the thread woken on the segment's
        // monitor finds the data.
        synchronized (segment) {
            segment.notify();
        }
    }

    @Override
    public void onFailure(String message) {
        Logger.w("peer %s failed to deliver %s, loading over http", peer.peerId, segment.getSegId());
        byte[] prefix = new byte[0];
        Map<String, String> rangeHeaders = headers;
        // Partial bytes are reused only when the peer was streaming this very sn; e.g. 65536
        // buffered bytes give "Range: bytes=65536-" and the HTTP load fetches just the rest,
        // handed on together with that prefix.
        if (peer.getPieceSn() == sn && peer.getBufferedCount() > 0) {
            prefix = peer.getBufferedBytes();
            // Copied so the Range entry never lands in the caller's header map; a null map becomes
            // a fresh one.
            rangeHeaders = headers == null ? new HashMap<>() : new HashMap<>(headers);
            rangeHeaders.put("Range", "bytes=" + prefix.length + "-");
        }
        SegmentHttpLoader.load(segment, rangeHeaders, new PeerRequestCallbackListener(this, prefix));
    }
}
