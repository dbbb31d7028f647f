package app.p2p.scheduler;

import com.galvilor.core.segment.SegmentLoaderCallback;
import com.orhanobut.logger.Logger;

class PeerRequestCallbackListener implements SegmentLoaderCallback {
    final app.p2p.scheduler.PeerRequestCallback PeerRequestCallback;
    final byte[] prefix;

    PeerRequestCallbackListener(app.p2p.scheduler.PeerRequestCallback segmentDownloadCallback, byte[] prefix) {
        this.PeerRequestCallback = segmentDownloadCallback;
        this.prefix = prefix;
    }

    @Override
    public void onFailure(String message) {
        Logger.e("failed to request ts from %s", PeerRequestCallback.segment.getSegId());
        PeerRequestCallback.segment.setCompleted(true);
        synchronized (PeerRequestCallback.segment) {
            PeerRequestCallback.segment.notify();
        }
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        Logger.d("receive ts from http size %d segId %s", data.length, PeerRequestCallback.segment.getSegId());
        if (!PeerRequestCallback.segment.isCompleted()) {
            byte[] m3u8FileData = new byte[prefix.length + data.length];
            System.arraycopy(prefix, 0, m3u8FileData, 0, prefix.length);
            System.arraycopy(data, 0, m3u8FileData, prefix.length, data.length);

            PeerRequestCallback.segment.setBuffer(m3u8FileData);
            PeerRequestCallback.segment.setContentType(contentType);
            synchronized (PeerRequestCallback.segment) {
                PeerRequestCallback.segment.notify();
            }
        }
        if (PeerRequestCallback.scheduler.segmentCache != null && !PeerRequestCallback.scheduler.segmentCache.contains(PeerRequestCallback.segment.getSegId()) && PeerRequestCallback.segment.getBuffer() != null && PeerRequestCallback.segment.getBuffer().length > 0) {
            PeerRequestCallback.scheduler.segmentCache.put(PeerRequestCallback.segment.getSegId(), PeerRequestCallback.segment);
        }

        if (PeerRequestCallback.scheduler.cachedSns.contains(PeerRequestCallback.segment.getSN())) {
            return;
        }
        PeerRequestCallback.scheduler.currentSn = PeerRequestCallback.segment.getSN();
        PeerRequestCallback.scheduler.segIds.put(PeerRequestCallback.segment.getSN(), PeerRequestCallback.segment.getSegId());
        PeerRequestCallback.scheduler.markSnCached(PeerRequestCallback.segment.getSN());

        long tempHttpDownloaded = data.length / 1024;
        PeerRequestCallback.scheduler.httpDownloaded += tempHttpDownloaded;
        if (PeerRequestCallback.scheduler.statsListener != null) {
            PeerRequestCallback.scheduler.statsListener.onHttpDownloaded(tempHttpDownloaded);
        }
    }
}
