// Stand-in for the native engine libNativeSenderManager behind SenderManager's native methods: a
// Robolectric shadow of SenderManager (listed under shadows= in robolectric.properties). For now every
// native method does nothing and returns 0 or null; it fakes no receiver answer.
package com.britevel.stubs;

import android.view.Surface;

import com.britevel.sender.SenderManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.webrtc.CapturerObserver;
import org.webrtc.audio.WebRtcAudioRecord;

/**
 * The engine stand-in; it reaches the app back through the real SenderManager.
 */
@Implements(SenderManager.class)
public class ShadowSenderManager {
    @RealObject
    private SenderManager mRealObject;

    @Implementation
    protected int nativeInit() {
        return 0;
    }

    @Implementation
    protected int nativeDeinit() {
        return 0;
    }

    @Implementation
    protected int nativeConnect(String host, String id, String deviceName) {
        return 0;
    }

    @Implementation
    protected int nativeDisconnect() {
        return 0;
    }

    @Implementation
    protected int nativeSetLoginCode(String loginCode) {
        return 0;
    }

    @Implementation
    protected int nativeControlStream(int state, int who, String cmd) {
        return 0;
    }

    @Implementation
    protected int nativeUpdateSenderInfo(int infoType, String value) {
        return 0;
    }

    @Implementation
    protected int nativeSyncConfig() {
        return 0;
    }

    @Implementation
    protected int nativeSetVideoStreamingUrl(String url) {
        return 0;
    }

    @Implementation
    protected int nativeStartStream(int volume, WebRtcAudioRecord webRtcAudioRecord) {
        return 0;
    }

    @Implementation
    protected int nativeStopStream() {
        return 0;
    }

    @Implementation
    protected CapturerObserver nativeGetJavaVideoCapturerObserver() {
        return null;
    }

    @Implementation
    protected int nativeSendFilePaths(String[] paths) {
        return 0;
    }

    @Implementation
    protected int nativeSendInstallFilePath(String path) {
        return 0;
    }

    @Implementation
    protected int nativeStartRemoteView() {
        return 0;
    }

    @Implementation
    protected int nativeStopRemoteView() {
        return 0;
    }

    @Implementation
    protected int[] nativeSetRemoteViewSurface(Surface surface) {
        return null;
    }

    @Implementation
    protected int nativeStartRemoteControl() {
        return 0;
    }

    @Implementation
    protected int nativeStopRemoteControl() {
        return 0;
    }

    @Implementation
    protected int nativeSenderControlSimulatorRemoteTextEvent(String text) {
        return 0;
    }

    @Implementation
    protected int nativeSenderControlSimulatorRemoteCommandEvent(int command) {
        return 0;
    }

    @Implementation
    protected int nativeSendControlSimulatorMouseEvent(int x, int y, int button, int action) {
        return 0;
    }

    @Implementation
    protected int nativeSendControlSimulatorKeyboardEvent(int key, int action) {
        return 0;
    }

    @Implementation
    protected int nativeSendControlSimulatorTouchEvent(int x, int y, int touch_count, int action) {
        return 0;
    }

    @Implementation
    protected int nativeOnWsOpen() {
        return 0;
    }

    @Implementation
    protected int nativeOnWsClose() {
        return 0;
    }

    @Implementation
    protected int nativeOnWsError() {
        return 0;
    }

    @Implementation
    protected int nativeOnWsMessage(String message) {
        return 0;
    }
}
