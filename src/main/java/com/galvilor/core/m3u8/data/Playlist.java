/*
 * Filled field by field by M3u8Parser; its kind is read from what was parsed, so a playlist with
 * neither segments nor variant entries answers false to both checks.
 */
package com.galvilor.core.m3u8.data;

import com.galvilor.core.segment.Segment;

import java.util.HashMap;

/**
 * A parsed playlist: media (segments keyed by absolute url) or master (variant entries).
 */
public class Playlist {

    public boolean live;
    public boolean endList;
    public String content;
    /**
     * A HashMap, so iteration order is not playlist order; each Segment's sn gives the order.
     */
    public HashMap<String, Segment> segments = new HashMap<>();
    private final MasterPlaylist masterPlaylist;

    public Playlist(MasterPlaylist masterPlaylist) {
        this.masterPlaylist = masterPlaylist;
    }

    public boolean isMediaPlaylist() {
        return !segments.isEmpty();
    }

    public boolean isMasterPlaylist() {
        return !masterPlaylist.getPlaylists().isEmpty();
    }

    public MasterPlaylist getMasterPlaylist() {
        return masterPlaylist;
    }
}
