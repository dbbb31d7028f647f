package com.galvilor.core.m3u8.data;

/**
 * One variant of a master playlist; its uri is kept as written.
 */
public class PlaylistEntry {

    private final String uri;

    /**
     * The uri is not resolved and may be relative to the master's url.
     */
    public PlaylistEntry(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
