/*
 * Completes a segment load from an HTTP response by placing the prefix given at construction
 * before the body. It wakes any thread waiting on the segment's monitor, whether the load fails or
 * succeeds. On success it also caches the segment and records its number in the scheduler.
 */
package app.p2p.scheduler;

import com.galvilor.core.segment.SegmentLoaderCallback;
import com.orhanobut.logger.Logger;

class PeerRequestCallbackListener implements SegmentLoaderCallback {
    final PeerRequestCallback request;
    final byte[] prefix;

    PeerRequestCallbackListener(PeerRequestCallback request, byte[] prefix) {
        this.request = request;
        this.prefix = prefix;
    }

    @Override
    public void onFailure(String message) {
        Logger.e("failed to request ts from %s", request.segment.getSegId());
        request.segment.setCompleted(true);
        synchronized (request.segment) {
            request.segment.notify();
        }
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        Logger.d("receive ts from http size %d segId %s", data.length, request.segment.getSegId());
        // A segment already marked completed keeps its buffer and no one is woken, but the caching
        // and bookkeeping below still run.
        if (!request.segment.isCompleted()) {
            // Example: a 100-byte prefix and a 900-byte body give a 1000-byte buffer, with the
            // body starting at offset 100.
            byte[] segmentData = new byte[prefix.length + data.length];
            System.arraycopy(prefix, 0, segmentData, 0, prefix.length);
            System.arraycopy(data, 0, segmentData, prefix.length, data.length);

            request.segment.setBuffer(segmentData);
            request.segment.setContentType(contentType);
            synchronized (request.segment) {
                request.segment.notify();
            }
        }
        if (request.scheduler.segmentCache != null && !request.scheduler.segmentCache.contains(request.segment.getSegId()) && request.segment.getBuffer() != null && request.segment.getBuffer().length > 0) {
            request.scheduler.segmentCache.put(request.segment.getSegId(), request.segment);
        }

        // A number already cached leaves currentSn and the traffic total unchanged, so a duplicate
        // response is not counted twice.
        if (request.scheduler.cachedSns.contains(request.segment.getSN())) {
            return;
        }
        request.scheduler.currentSn = request.segment.getSN();
        request.scheduler.segIds.put(request.segment.getSN(), request.segment.getSegId());
        request.scheduler.markSnCached(request.segment.getSN());

        // Integer division: 1500 bytes counts as 1 KiB, anything under 1024 as 0.
        long tempHttpDownloaded = data.length / 1024;
        request.scheduler.httpDownloaded += tempHttpDownloaded;
        if (request.scheduler.statsListener != null) {
            request.scheduler.statsListener.onHttpDownloaded(tempHttpDownloaded);
        }
    }
}
