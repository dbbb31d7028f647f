package com.galvilor.core.m3u8;

/**
 * Playlist formats the parser reads.
 */
public enum Format {
    /**
     * The only format; such playlists begin with the #EXTM3U tag.
     */
    EXT_M3U
}
