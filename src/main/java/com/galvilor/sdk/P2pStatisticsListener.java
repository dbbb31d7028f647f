package com.galvilor.sdk;

import java.util.List;

/**
 * Traffic figures in KB, and the list of connected peers.
 */
public interface P2pStatisticsListener {

    /**
     * Whole kilobytes; a long cannot carry fractions of a KB.
     */
    void onHttpDownloaded(long value);

    void onP2pDownloaded(long value);

    void onP2pUploaded(long value);

    void onPeers(List<String> peers);
}
