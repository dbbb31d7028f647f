/*
 * Callbacks for piece requests, replies, misses, uploads and have/lost announcements, keyed by
 * peer id and segment id or sn, plus three reduce methods that lower the HTTP and P2P counters by
 * an int size.
 */
package app.p2p.scheduler;

/**
 * Receives a peer's protocol events and keeps the traffic figures.
 */
public interface TrafficCounter {

    void requestPieceFromPeer(String peerId, String segId, long sn, boolean urgent);

    void onPieceReceived(String peerId, String segId, byte[] buffer);

    void onPieceNotFound(String peerId, String segId, long sn);

    void recordP2pUpload(String peerId, String segId, long sn, long size);

    void onPeerHaveSn(String peerId, long sn);

    void onPeerLostSn(String peerId, long sn);

    void reduceP2pDownloaded(int size);

    void reduceP2pUploaded(int size);

    void reduceHttpDownloaded(int size);
}
