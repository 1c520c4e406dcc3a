// Stand-in for WebRTC's org.webrtc.CapturerObserver: the type SenderManager.nativeGetJavaVideoCapturerObserver
// returns. The served WebRTC builds cannot be compiled against here (see README, "Stand-ins").
package org.webrtc;

/**
 * Receives the state of a video capturer.
 */
public interface CapturerObserver {
    /**
     * Lacks WebRTC's onFrameCaptured, so no frames can be delivered through it.
     */
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
