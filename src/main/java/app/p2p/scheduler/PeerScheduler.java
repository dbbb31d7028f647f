/*
 * Serves each segment the player asks for in one of three ways: from the segment cache, from a
 * peer that announced it, or over HTTP. It tracks which sequence numbers are held locally and how
 * many peers hold each missing one. Peer announcements raise pendingCounts, while losses and
 * not-found replies lower it. A finished download goes through markSnCached, which moves the
 * number into cachedSns and tells opened peers. Callers wait on the Segment's monitor and are
 * woken by notify once a buffer is set or the load fails. In non-live mode a timer prefetches
 * upcoming numbers from ready peers every three seconds.
 */
package app.p2p.scheduler;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentCache;
import com.galvilor.core.segment.SegmentHttpLoader;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.tracking.Tracker;
import com.galvilor.sdk.P2pConfig;
import com.galvilor.sdk.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import app.p2p.playback.PlaybackTimers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class PeerScheduler implements TrafficCounter {

    /**
     * Fixed at construction from the tracker. Live mode gets a memory-bounded cache and no
     * prefetch timer; non-live mode gets a file-backed cache and the timer.
     */
    boolean liveMode;
    private P2pConfig config;
    SegmentCache segmentCache;
    Map<String, PeerConnection> peers;

    /**
     * Last sequence number of a non-live stream, read once at construction; prefetch never goes
     * past it, and it stays -1 in live mode.
     */
    private long maxSn = -1;
    /**
     * Traffic totals in KiB; the reduce methods skip any subtraction that would take a total below
     * zero.
     */
    private int p2pDownloaded = 0;
    private int p2pUploaded = 0;
    int httpDownloaded = 0;
    /**
     * Number of the segment most recently served from cache or HTTP; prefetch starts just after it
     * and does nothing while it is 0.
     */
    long currentSn;
    P2pStatisticsListener statsListener;

    /**
     * Numbers held locally, sent to peers as the bitfield.
     */
    Set<Long> cachedSns;
    /**
     * For each number not cached locally, how many peers announced it; a key exists only while its
     * count is at least 1.
     */
    Map<Long,Integer> pendingCounts;
    /**
     * Lets requests that carry only a sequence number be resolved to a cache key.
     */
    Map<Long,String> segIds;

    /**
     * Number passed to the previous loadSegment call; used to detect seeks and skipped by
     * prefetch.
     */
    private long lastSn;
    private Timer checkTimer;
    /**
     * The prefetch loop starts prefetchStep past currentSn and examines at most prefetchLimit + 1
     * uncached numbers per tick.
     */
    private int prefetchLimit;
    private int prefetchStep;


    /**
     * The timer's first run is delayed 3 s, which gives the maps created further down time to
     * exist before the task reads them.
     */
    public PeerScheduler(P2pConfig p2pConfig, P2pStatisticsListener listener) {
        this.config = p2pConfig;
        this.statsListener = listener;

        liveMode = Tracker.isLive();

        if (liveMode) {
            prefetchLimit = 5;
            prefetchStep = 1;
        } else {
            prefetchLimit = 50;
            prefetchStep = 2;
            maxSn = Tracker.getLastSn();
            checkTimer = new Timer();
            // Periodically asks available peers for upcoming segments that are not cached yet
            checkTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Idle until a first segment has been served, and once a non-live stream's
                    // last number has been.
                    if (currentSn != 0 && (liveMode || currentSn != maxSn)) {
                        if (hasActivePeer()) {
                            Logger.d("-------check peers--------");
                            LinkedList<PeerConnection> peerList = new LinkedList<>();
                            for (PeerConnection p : peers.values()) {
                                if (p.isReady()) {
                                    peerList.add(p);
                                }
                            }
                            int count = 0;
                            long sn = currentSn + prefetchStep;
                            HashSet<PeerConnection> prefetched = new HashSet<>();
                            // Each pass asks at most one unused peer for one number, so no peer
                            // gets two requests per tick. The loop ends once every ready peer has
                            // been asked, 11 peers have been asked, or the scan or stream end is
                            // hit. Example: currentSn 100 with step 2 starts at 102.
                            while (prefetched.size() <= 10 && prefetched.size() < peerList.size()) {
                                if (count > prefetchLimit) {
                                    break;
                                }
                                if (!liveMode && sn > maxSn) {
                                    break;
                                }
                                // Cached numbers are skipped without raising count, so they don't
                                // use up the scan limit.
                                if (cachedSns.contains(sn)) {
                                    sn++;
                                    continue;
                                }
                                // Only numbers some peer announced are requested; lastSn is left
                                // out because loadSegment is already fetching it.
                                if (sn != lastSn && pendingCounts.containsKey(sn)) {
                                    for (PeerConnection peer : peerList) {
                                        // Takes the first ready peer not yet used this tick that
                                        // has the number; if none qualifies, the number is passed
                                        // over.
                                        if (!prefetched.contains(peer) && peer.hasPiece(sn) && peer.isReady()) {
                                            Logger.i("request prefetch %d from peer %s", sn, peer.peerId);
                                            peer.sendRequest(sn, false);
                                            prefetched.add(peer);
                                            break;
                                        }
                                    }
                                }
                                count++;
                                sn++;
                            }
                        }
                    }
                }
            }, 3000, 3000);
        }
        // The memory limit is passed separately below, so in live mode both cache bounds are the
        // memory limit.
        long maxBuffer;
        if (liveMode) {
            maxBuffer = p2pConfig.getMemoryCacheLimit();
        } else {
            maxBuffer = p2pConfig.getMaxBufferSize();
        }
        cachedSns = ConcurrentHashMap.newKeySet();
        peers = new ConcurrentHashMap<>();
        pendingCounts = new ConcurrentHashMap<>();
        segIds = new ConcurrentHashMap<>();
        Logger.d("CacheDir: " + Tracker.getCacheDir());
        // The cache is file-backed only for non-live streams with a non-zero max buffer size.
        boolean touchFile = !liveMode;
        if (config.getMaxBufferSize() == 0) {
            touchFile = false;
        }
        segmentCache = new SegmentCache(p2pConfig.getMemoryCacheLimit(), maxBuffer, touchFile, Tracker.getCacheDir());
        segmentCache.setRemovalListener(new CacheEventListener(this));
    }

    /**
     * Registers the peer and routes its traffic reports here. Each announced number not already
     * cached locally counts once toward pendingCounts.
     */
    public void addPeer(PeerConnection peer, JSONArray sns) {
        peers.put(peer.peerId, peer);
        peer.setListener(this);
        for (int i=0;i<sns.size();i++) {
            Long sn = sns.getLong(i);
            if (!cachedSns.contains(sn))
                retainSn(sn);
        }
        notifyPeerList();
    }

    /**
     * Sends the full set of locally cached numbers; a null channel is ignored.
     */
    public void sendCachedSns(PeerConnection peerChannel) {
        if (peerChannel != null)
            peerChannel.sendBitfield(cachedSns);
    }

    public void removePeer(String peerId) {
        peers.remove(peerId);
        notifyPeerList();
    }

    /**
     * Answers from the cache, falling back to segIds when no segment id was given. It replies
     * not-found when the id is unknown or no longer cached.
     */
    public void requestPieceFromPeer(String peerId, String segId, long sn, boolean announce) {
        PeerConnection peer = peers.get(peerId);
        if (peer == null) {
            return;
        }
        if (segId == null) {
            segId = segIds.get(sn);
        }
        if (segId != null && segmentCache.contains(segId)) {
            peer.sendSegment(segmentCache.getSegment(segId));
        } else {
            peer.sendPieceNotFound(segId, sn);
        }
    }

    /**
     * An announcement counts only when the peer is known and the number is not already cached
     * locally.
     */
    public void onPeerHaveSn(String peerId, long sn) {
        Logger.d("dc %s have %d", peerId, sn);
        PeerConnection channel = peers.get(peerId);
        if ( channel != null) {
            channel.markHave(sn);
            if (!cachedSns.contains(sn)) {
                retainSn(sn);
            }
        }
    }

    /**
     * The count is lowered even when the peer is no longer registered.
     */
    public void onPeerLostSn(String peerId, long sn) {
        Logger.d("dc %s lost %d", peerId, sn);
        PeerConnection channel = peers.get(peerId);
        if (channel != null) {
            channel.unmarkHave(sn);
        }
        releaseSn(sn);
    }

    /**
     * Sizes are recorded in whole KiB, so 1023 bytes adds 0.
     */
    public void recordP2pUpload(String peerId, String segId, long sn, long size) {

        long tempSize = size / 1024;
        p2pUploaded += tempSize;
        if (statsListener != null) {
            statsListener.onP2pUploaded(tempSize);
        }
    }

    /**
     * A non-positive sn means the reply carried only an id, so the number is parsed from it.
     */
    public void onPieceNotFound(String peerId, String segId, long sn) {
        PeerConnection peer = peers.get(peerId);
        if (sn <= 0)
            sn = new Segment(segId).getSN();

        Logger.i("piece %d not found", sn);
        if (peer != null) {
            peer.unmarkHave(sn);
        }
        releaseSn(sn);
    }

    /**
     * Ids already in the cache are ignored and not counted. Unlike the HTTP route, this leaves
     * currentSn unchanged.
     */
    public void onPieceReceived(String peerId, String segId, byte[] buffer) {
        if (segmentCache.contains(segId)) {
            return;
        }

        Segment segment = new Segment(segId);
        segment.setBuffer(buffer);
        segment.setContentType(Segment.getDefaultContentType());
        segmentCache.put(segId, segment);

        Logger.i("segment manager add seg %s", segId);

        markSnCached(segment.getSN());
        segIds.put(segment.getSN(), segId);

        long tempP2pDownloaded = buffer.length / 1024;
        p2pDownloaded += tempP2pDownloaded;
        if (statsListener != null) {
            statsListener.onP2pDownloaded(tempP2pDownloaded);
        }
    }

    /**
     * Repeat calls do nothing, so each number is announced to opened peers once and its peer count
     * dropped once.
     */
    void markSnCached(long sn) {
        if (cachedSns.contains(sn))
            return;
        cachedSns.add(sn);
        if (pendingCounts.containsKey(sn)) {
            pendingCounts.remove(sn);
        }
        for (PeerConnection peer : peers.values()) {
            if (peer.opened) {
                peer.sendHave(sn);
            }
        }
    }

    /**
     * Example: a count of 2 becomes 1, a count of 1 removes the key, and an absent key is left
     * absent, so counts never go below one.
     */
    private void releaseSn(long sn) {
        if (pendingCounts.containsKey(sn)) {
            Integer c = pendingCounts.get(sn);
            if (c != null) {
                if (c == 1) {
                    pendingCounts.remove(sn);
                } else {
                    pendingCounts.put(sn, c-1);
                }
            }
        }
    }

    /**
     * An absent key starts at 1; a present key goes up by one.
     */
    private void retainSn(long sn) {
        if (!pendingCounts.containsKey(sn)) {
            pendingCounts.put(sn, 1);
        } else {
            Integer c = pendingCounts.get(sn);
            if (c != null) {
                pendingCounts.put(sn,c+1);
            }
        }
    }

    /**
     * Reports a snapshot of the current peer ids.
     */
    private void notifyPeerList() {
        ArrayList<String> list = new ArrayList<>(peers.keySet());
        if (statsListener != null)
            statsListener.onPeers( list);
    }

    /**
     * Same completion path as PeerRequestCallbackListener, without a prefix: wake the waiter,
     * cache the buffer, record the number and count the KiB.
     */
    private void downloadByHttp(Segment segment, Map<String, String> headers) {
        final String segId = segment.getSegId();
        SegmentHttpLoader.load(segment, headers, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String message) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                segment.setCompleted(true);
                synchronized (segment) {
                    segment.notify();
                }
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
                if (!segment.isCompleted()) {
                    segment.setBuffer(data);
                    segment.setContentType(contentType);
                    synchronized (segment) {
                        segment.notify();
                    }
                }
                if (segmentCache != null && !segmentCache.contains(segment.getSegId()) && segment.getBuffer() != null && segment.getBuffer().length > 0) {
                    segmentCache.put(segId, segment);
                }

                if (cachedSns.contains(segment.getSN())) {
                    return;
                }
                currentSn = segment.getSN();
                segIds.put(segment.getSN(), segId);
                markSnCached(segment.getSN());

                long tempHttpDownloaded = data.length / 1024;
                httpDownloaded += tempHttpDownloaded;
                if (statsListener != null) {
                    statsListener.onHttpDownloaded(tempHttpDownloaded);
                }
            }
        });
    }

    public int getP2pDownloaded() {
        return p2pDownloaded;
    }

    public int getP2pUploaded() {
        return p2pUploaded;
    }

    public int getHttpDownloaded() {
        return httpDownloaded;
    }

    public int getPeerCount() {
        return peers.size();
    }

    /**
     * The cache and HTTP branches end by notifying the segment's monitor, so the caller is
     * expected to wait on it. Only the HTTP and peer branches can cache a new segment.
     */
    public void loadSegment(final Segment segment, Map<String, String> headers) {

        final String segId = segment.getSegId();
        long sn = segment.getSN();
        Logger.d("scheduler loadSegment");
        float bufferTime = 0;
        // A number that is neither a repeat nor the next one counts as a seek. The buffer timer
        // restarts at zero and bufferTime stays 0, which forces HTTP below. Example: with lastSn
        // 40, a request for 45 resets the timer, while 41 carries the buffered time over.
        if (lastSn != 0 && segment.getSN() != lastSn && segment.getSN() != lastSn + 1) {
            Logger.i("reset CBTimer");
            PlaybackTimers.getBufferTimer().reset();
            PlaybackTimers.getBufferTimer().setBufferTime(0);
        } else {
            bufferTime = PlaybackTimers.getBufferTimer().getBufferTime();
            PlaybackTimers.getBufferTimer().reset();
            PlaybackTimers.getBufferTimer().setBufferTime(bufferTime);
        }
        Logger.i("bufferTime: " + bufferTime);
        lastSn = segment.getSN();

        if (segmentCache.contains(segId)) {
            Logger.i("hit cache " + segId);
            currentSn = sn;
            // Copies from the cache on its own thread. The duration is added to the buffer timer
            // only when the cached entry still has a buffer, and the waiter is woken either way.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    Segment cachedSegment = segmentCache.getSegment(segId);
                    if (cachedSegment.getBuffer() != null) {
                        PlaybackTimers.getBufferTimer().addDuration(segment.getDuration());
                        segment.setBuffer(cachedSegment.getBuffer());
                        segment.setContentType(cachedSegment.getContentType());
                    }
                    synchronized (segment) {
                        segment.notify();
                    }
                }
            }).start();

        } else {
            PeerConnection bestPeer = null;
            // Peers are tried only with more than 5 s buffered and when some peer announced the
            // number; otherwise HTTP is used.
            if (bufferTime > 5) {
                if (hasActivePeer() && pendingCounts.containsKey(sn)) {
                    for (PeerConnection peer : peers.values()) {
                        if (peer.isReady() && peer.hasPiece(sn)) {
                            bestPeer = peer;
                            Logger.i("found sn %d from peer %s", sn, peer.peerId);
                            break;
                        }
                    }
                }
                if (bestPeer != null) {
                    // The timeout is the buffered time beyond 5 s, in milliseconds, capped at the
                    // configured timeout and otherwise raised to at least 3000. Example:
                    // bufferTime 6.2 gives 1200, which is raised to 3000. A bufferTime of 60 gives
                    // 55000, capped at the config value when that is lower.
                    int dcTimeout = (int) ((bufferTime - 5) * 1000);
                    if (dcTimeout > config.getDcDownloadTimeout()) {
                        dcTimeout = config.getDcDownloadTimeout();
                    } else if (dcTimeout < 3000) {
                        dcTimeout = 3000;
                    }
                    Logger.i("request ts from peer %s timeout %d", bestPeer.peerId, dcTimeout);
                    bestPeer.requestPiece(segId, sn, new PeerRequestCallback(this, bestPeer, sn, segment, headers), dcTimeout);
                } else {
                    Logger.i("http loadSegment");
                    downloadByHttp(segment, headers);
                }
            } else {
                Logger.i("http loadSegment");
                downloadByHttp(segment, headers);
            }
        }

    }

    /**
     * True as soon as one registered peer is ready; an empty map gives false.
     */
    public boolean hasActivePeer() {
        if (peers.size() == 0) {
            return false;
        }
        for (PeerConnection peer : peers.values()) {
            if (peer.isReady()) return true;
        }
        return false;
    }

    /**
     * Afterwards the cache reference is null, and the HTTP callbacks check for that before
     * caching.
     */
    public void destroy() {
        if (segmentCache != null) {
            segmentCache.clear();
            segmentCache = null;
        }

        segIds.clear();

        for (PeerConnection p : peers.values()) {
            p.close();
        }
        peers.clear();
        notifyPeerList();
        if (checkTimer != null) {
            checkTimer.cancel();
        }
        notifyPeerList();
        Logger.i("scheduler destroy");
    }

    /**
     * Example: a total of 5 reduced by 8 stays 5.
     */
    @Override
    public void reduceP2pDownloaded(int size) {
        if (p2pDownloaded >= size)
            p2pDownloaded -= size;
    }

    @Override
    public void reduceP2pUploaded(int size) {
        if (p2pUploaded >= size)
            p2pUploaded -= size;
    }

    @Override
    public void reduceHttpDownloaded(int size) {
        if (httpDownloaded >= size)
            httpDownloaded -= size;
    }
}
