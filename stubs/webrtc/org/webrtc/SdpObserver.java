// Stand-in for org.webrtc (native Android code that cannot run here): connects peers inside one JVM.
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
