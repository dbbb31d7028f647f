package app.p2p.scheduler;

import com.galvilor.core.segment.SegmentCache;

class CacheEventListener implements SegmentCache.CacheListener {
    final app.p2p.scheduler.PeerScheduler PeerScheduler;

    CacheEventListener(app.p2p.scheduler.PeerScheduler peerScheduler) {
        this.PeerScheduler = peerScheduler;
    }

    @Override
    public void onMemoryEvicted(long sn) {
        if (PeerScheduler.liveMode) {
            PeerScheduler.cachedSns.remove(sn);
            PeerScheduler.pendingCounts.remove(sn);
            PeerScheduler.segIds.remove(sn);
        }
    }

    @Override
    public void onSegmentRemoved(long sn) {
        if (!PeerScheduler.liveMode) {
            PeerScheduler.cachedSns.remove(sn);
            PeerScheduler.pendingCounts.remove(sn);
            PeerScheduler.segIds.remove(sn);

            for (app.p2p.scheduler.PeerConnection peer : PeerScheduler.peers.values()) {
                if (peer.opened) {
                    peer.sendLost(sn);
                }
            }
        }
    }
}
