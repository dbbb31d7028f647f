package com.galvilor.sdk;

import org.webrtc.PeerConnection;

/**
 * Settings of the P2P engine, set by the caller.
 */
public class P2pConfig {

    private String wsSignalerAddr;
    private PeerConnection.RTCConfiguration webRTCConfig;
    /**
     * Default: 20 segments.
     */
    private int memoryCacheLimit = 20;
    /**
     * Defaults to 0, so the disk tier stays off unless the caller sets a size.
     */
    private long maxBufferSize;
    /**
     * Default: 15000 ms, i.e. 15 s.
     */
    private int dcDownloadTimeout = 15000;

    public String getWsSignalerAddr() {
        return wsSignalerAddr;
    }

    public void setWsSignalerAddr(String wsSignalerAddr) {
        this.wsSignalerAddr = wsSignalerAddr;
    }

    /**
     * null keeps the built-in STUN list.
     */
    public PeerConnection.RTCConfiguration getWebRTCConfig() {
        return webRTCConfig;
    }

    public void setWebRTCConfig(PeerConnection.RTCConfiguration webRTCConfig) {
        this.webRTCConfig = webRTCConfig;
    }

    /**
     * Segments kept in memory.
     */
    public int getMemoryCacheLimit() {
        return memoryCacheLimit;
    }

    public void setMemoryCacheLimit(int memoryCacheLimit) {
        this.memoryCacheLimit = memoryCacheLimit;
    }

    /**
     * Bytes of the disk tier; 0 turns the disk tier off.
     */
    public long getMaxBufferSize() {
        return maxBufferSize;
    }

    public void setMaxBufferSize(long maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    /**
     * Longest wait for a peer download, in milliseconds.
     */
    public int getDcDownloadTimeout() {
        return dcDownloadTimeout;
    }

    public void setDcDownloadTimeout(int dcDownloadTimeout) {
        this.dcDownloadTimeout = dcDownloadTimeout;
    }
}
