/*
 * Keeps the scheduler's per-number maps in step with the segment cache. In live mode only memory
 * evictions clear an entry; otherwise only full removals do.
 */
package app.p2p.scheduler;

import com.galvilor.core.segment.SegmentCache;

class CacheEventListener implements SegmentCache.CacheListener {
    final PeerScheduler scheduler;

    CacheEventListener(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onMemoryEvicted(long sn) {
        if (scheduler.liveMode) {
            scheduler.cachedSns.remove(sn);
            scheduler.pendingCounts.remove(sn);
            scheduler.segIds.remove(sn);
        }
    }

    @Override
    public void onSegmentRemoved(long sn) {
        if (!scheduler.liveMode) {
            scheduler.cachedSns.remove(sn);
            scheduler.pendingCounts.remove(sn);
            scheduler.segIds.remove(sn);

            // Only the non-live path withdraws the number from opened peers.
            for (PeerConnection peer : scheduler.peers.values()) {
                if (peer.opened) {
                    peer.sendLost(sn);
                }
            }
        }
    }
}
