/*
 * Holds one segment's id parts, source url, duration and, once loaded, its bytes and content type.
 * Level and sn are parsed from the id in the constructor and are fixed for the object's life.
 */
package com.galvilor.core.segment;

import java.io.Serializable;

/**
 * One media segment; its id is "<level>-<sn>".
 */
public class Segment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String segId;
    private final int level;
    private final long sn;
    private String url;
    private float duration;
    private byte[] buffer;
    private String contentType;
    /**
     * Set by whoever finishes a load; the tests expect it true even when a load ended with no
     * buffer.
     */
    private boolean completed;

    /**
     * segId must be "<int>-<long>", e.g. "0-102" gives level 0 and sn 102; a missing part or a
     * non-number makes the constructor throw.
     */
    public Segment(String segId) {
        this.segId = segId;
        String[] parts = segId.split("-");
        this.level = Integer.parseInt(parts[0]);
        this.sn = Long.parseLong(parts[1]);
    }

    /**
     * SegmentHttpLoader uses this when a response has no Content-Type header.
     */
    public static String getDefaultContentType() {
        return "video/mp2t";
    }

    public String getSegId() {
        return segId;
    }

    public int getLevel() {
        return level;
    }

    public long getSN() {
        return sn;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
