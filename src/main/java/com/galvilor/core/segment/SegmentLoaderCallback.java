package com.galvilor.core.segment;

/**
 * Result of loading one segment.
 */
public interface SegmentLoaderCallback {

    /**
     * Called when a load ends without data; the message tells why.
     */
    void onFailure(String message);

    void onResponse(byte[] data, String contentType);
}
