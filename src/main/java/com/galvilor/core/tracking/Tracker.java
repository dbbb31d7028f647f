/*
 * Owns one viewer's PeerScheduler, SignalerClient and map of PeerConnections keyed by remote peer
 * id. Signals from the signaler create or feed a PeerConnection, and signals a connection produces
 * go back out through the signaler. Channel events add peers to the scheduler, share cached sns,
 * or remove and dispose peers. Playlist liveness, its highest sn and the cache folder live in
 * static fields, so the most recently constructed Tracker sets them for every reader.
 */
package com.galvilor.core.tracking;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.m3u8.PlaylistLoader;
import com.galvilor.core.segment.Segment;
import com.galvilor.sdk.P2pConfig;
import com.galvilor.sdk.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import app.p2p.scheduler.PeerCallback;
import app.p2p.scheduler.PeerConnection;
import app.p2p.scheduler.PeerScheduler;
import app.signal.SignalerClient;
import app.signal.SignalerListener;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracker: joins the scheduler, the signaler and the peer connections of one viewer.
 */
public class Tracker implements SignalerListener, PeerCallback {

    private static boolean live;
    private static long lastSn;
    private static File cacheDir;

    private final String peerId;
    private final P2pConfig config;
    private final PeerScheduler scheduler;
    private final SignalerClient signaler;
    private final Map<String, PeerConnection> peers = new ConcurrentHashMap<>();

    /**
     * Whether the playlist is live.
     */
    public static boolean isLive() {
        return live;
    }

    /**
     * The last sn of the playlist.
     */
    public static long getLastSn() {
        return lastSn;
    }

    /**
     * The cache folder.
     */
    public static File getCacheDir() {
        return cacheDir;
    }

    public Tracker(String peerId, PlaylistLoader playlist, File cacheFolder, P2pConfig config, P2pStatisticsListener listener)
            throws URISyntaxException, InterruptedException {
        this.peerId = peerId;
        this.config = config;
        live = playlist.isLive();
        // Stays -1 when the playlist has no segments; otherwise the largest sn, e.g. sns 100 to
        // 102 give 102.
        lastSn = -1;
        for (Segment segment : playlist.getSegments().values()) {
            lastSn = Math.max(lastSn, segment.getSN());
        }
        cacheDir = cacheFolder;
        scheduler = new PeerScheduler(config, listener);
        signaler = new SignalerClient(peerId, config);
        signaler.setListener(this);
        // The constructor waits here on the signaler's blocking connect, hence
        // InterruptedException in its signature.
        signaler.connectBlocking();
    }

    public PeerScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Creates the offering side (true) toward the remote peer; a second call for the same id keeps
     * the existing connection.
     */
    public void connect(String remotePeerId) {
        // Made inside the map, so that an answer arriving before this returns finds the offerer
        peers.computeIfAbsent(remotePeerId, id -> new PeerConnection(peerId, id, true, config, this, live));
    }

    public void destroy() {
        scheduler.destroy();
        signaler.close();
    }

    // SignalerListener

    @Override
    public void onOpen() {
        Logger.i("tracker signaler opened");
    }

    @Override
    public void onMessage(JSONObject message) {
        // Only "signal" actions are handled; other signaler messages are dropped.
        if (!"signal".equals(message.getString("action"))) {
            return;
        }
        String from = message.getString("from_peer_id");
        // The first signal from an unknown peer creates the answering side (false);
        // computeIfAbsent keeps it to one connection per peer even when signals race.
        PeerConnection peer = peers.computeIfAbsent(from,
                id -> new PeerConnection(peerId, id, false, config, this, live));
        peer.sendControl(message.getJSONObject("data"));
    }

    @Override
    public void onClose() {
        Logger.w("tracker signaler closed");
    }

    // PeerCallback

    @Override
    public void onSignal(String remotePeerId, JSONObject message) {
        signaler.sendSignal(remotePeerId, message);
    }

    @Override
    public void onDataChannelOpen(String remotePeerId) {
        // Sends the sns this side holds to the peer whose channel just opened.
        scheduler.sendCachedSns(peers.get(remotePeerId));
    }

    @Override
    public void onDataChannelClose(String remotePeerId) {
        removePeer(remotePeerId);
    }

    @Override
    public void onDataChannelFail(String remotePeerId) {
        removePeer(remotePeerId);
    }

    @Override
    public void onBitField(String remotePeerId, JSONArray field) {
        PeerConnection peer = peers.get(remotePeerId);
        // A bitfield from a peer already removed is ignored.
        if (peer != null) {
            // The connection stores the field before the scheduler adds the peer.
            peer.onBitfield(field);
            scheduler.addPeer(peer, field);
        }
    }

    private void removePeer(String remotePeerId) {
        // Close and fail share this path; remove returns null for a peer already gone, so dispose
        // runs at most once per connection even when both events arrive.
        scheduler.removePeer(remotePeerId);
        PeerConnection peer = peers.remove(remotePeerId);
        if (peer != null) {
            peer.dispose();
        }
    }
}
