package app.p2p.scheduler;

import com.galvilor.core.segment.e;

class CacheEventListener implements e.a_2 {
    final app.p2p.scheduler.PeerScheduler PeerScheduler;

    CacheEventListener(app.p2p.scheduler.PeerScheduler peerScheduler) {
        this.PeerScheduler = peerScheduler;
    }

    @Override
    public void a(long sn) {
        if (PeerScheduler.liveMode) {
            PeerScheduler.cachedSns.remove(sn);
            PeerScheduler.pendingCounts.remove(sn);
            PeerScheduler.segIds.remove(sn);
        }
    }

    @Override
    public void b(long sn) {
        if (!PeerScheduler.liveMode) {
            PeerScheduler.cachedSns.remove(sn);
            PeerScheduler.pendingCounts.remove(sn);
            PeerScheduler.segIds.remove(sn);

            for (app.p2p.scheduler.PeerConnection peer : PeerScheduler.peers.values()) {
                if (peer.ready) {
                    peer.onSegmentRemoved(sn);
                }
            }
        }
    }
}
