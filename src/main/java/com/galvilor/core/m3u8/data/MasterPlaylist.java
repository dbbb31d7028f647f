package com.galvilor.core.m3u8.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Variant entries of a master playlist, in the order written.
 */
public class MasterPlaylist {

    /**
     * Mutable; the parser appends entries to this list directly.
     */
    private final List<PlaylistEntry> playlists = new ArrayList<>();

    public List<PlaylistEntry> getPlaylists() {
        return playlists;
    }
}
