/*
 * Bridges Java code to the NativeSenderManager library, which is loaded once when the class is
 * initialized. Outgoing requests go through the public native methods. Each on* method logs,
 * forwards its arguments to the SenderService.SenderBinder given at construction, and returns 0.
 * The same object owns a WsClient: onWsConnect builds and connects it from a URL, and onWsSend,
 * onWsClose and onWsError act on that client, so they need onWsConnect to have run first. The int
 * constants name the codes these calls carry for authentication results, stream control,
 * moderation roles, permission bits and moderation actions.
 */
package com.britevel.sender;

import android.util.Log;
import android.view.Surface;

import java.net.URI;
import java.net.URISyntaxException;

import org.webrtc.CapturerObserver;
import org.webrtc.audio.WebRtcAudioRecord;

public class SenderManager {
    private final static String TAG = "SenderManagerJava";

    /**
     * Authentication result codes 0 to 2; onAuthResult forwards its result to the binder without
     * checking it against these values.
     */
    public static final int AUTHENTICATION_RESULT_SUCCESS = 0;
    public static final int AUTHENTICATION_RESULT_WRONG_LOGIN_CODE = 1;
    public static final int AUTHENTICATION_RESULT_SYNC_FAILURE = 2;

    /**
     * Values for the infoType argument of nativeUpdateSenderInfo.
     */
    public static final int INFO_TYPE_USERNAME = 0;
    public static final int INFO_TYPE_NONE = 1;

    /**
     * Reason codes; onStreamingStateNotify passes its reason argument through unchanged.
     */
    public static final int CONTROL_STREAM_REASON_AUDIO_REQUEST_FAIL = 0;
    public static final int CONTROL_STREAM_REASON_AUDIO_MUTE_IS_ON = 1;
    public static final int CONTROL_STREAM_REASON_NONE = 2;

    /**
     * -1 sits outside the 0 to 9 range of the control codes below, so it cannot be mistaken for
     * any of them.
     */
    public static final int CONTROL_STREAM_NONE = -1;

    /**
     * Stream control codes 0 to 9. nativeControlStream takes such a state together with a file
     * index and a command string.
     */
    public static final int CONTROL_STREAM_PAUSE = 0;
    public static final int CONTROL_STREAM_RESUME = 1;
    public static final int CONTROL_STREAM_MUTE = 2;
    public static final int CONTROL_STREAM_UNMUTE = 3;
    public static final int CONTROL_STREAM_FULL_SCREEN = 4;
    public static final int CONTROL_STREAM_SPLIT_SCREEN = 5;
    public static final int CONTROL_STREAM_STOP = 6;
    public static final int CONTROL_STREAM_STOP_ALL = 7;
    public static final int CONTROL_STREAM_SEEK = 8;
    public static final int CONTROL_STREAM_VOLUME = 9;

    /**
     * Negative, so it cannot collide with any non-negative file index.
     */
    public static final int CONTROL_STREAM_FILE_INDEX_NONE = -1;

    /**
     * 36 is the length of the canonical textual UUID form: 32 hex digits plus 4 hyphens.
     */
    public static final int MAX_UUID_LENGTH = 36;

    /**
     * Receives every forwarded event; it is set once in the constructor and never reassigned in
     * this class.
     */
    private SenderService.SenderBinder mSenderBinder;
    /**
     * Null until onWsConnect parses a URL. Each later successful call replaces it without closing
     * the previous client.
     */
    private WsClient mWsClient = null;

    /**
     * Moderation roles, with NONE as the last value, 3.
     */
    public static final int MODERATION_ROLE_ATTENDEE = 0;
    public static final int MODERATION_ROLE_MODERATOR = 1;
    public static final int MODERATION_ROLE_PRESENTER = 2;
    public static final int MODERATION_ROLE_NONE = 3;


    /**
     * Each permission is a distinct power of two, so permissions combine as a bit mask; for
     * example, projection plus audio is 1 | 2 = 3.
     */
    public static final int MODERATION_PERMISSION_PROJECTION = 1;
    public static final int MODERATION_PERMISSION_AUDIO = 2;
    public static final int MODERATION_PERMISSION_REMOTEVIEW = 4;
    public static final int MODERATION_PERMISSION_SCREENCONTROL = 8;
    public static final int MODERATION_PERMISSION_SMARTCONTROL = 16;

    /**
     * Moderation actions 0 to 11, with NONE as the last value.
     */
    public static final int MODERATION_CONTROL_PAUSE = 0;
    public static final int MODERATION_CONTROL_RESUME = 1;
    public static final int MODERATION_CONTROL_MUTE = 2;
    public static final int MODERATION_CONTROL_UNMUTE = 3;
    public static final int MODERATION_CONTROL_START = 4;
    public static final int MODERATION_CONTROL_STOP = 5;
    public static final int MODERATION_CONTROL_DISCONNECT = 6;
    public static final int MODERATION_CONTROL_DISCONNECT_ALL = 7;
    public static final int MODERATION_CONTROL_THUMBNAL = 8;
    public static final int MODERATION_CONTROL_LOCK = 9;
    public static final int MODERATION_CONTROL_UNLOCK = 10;
    public static final int MODERATION_CONTROL_NONE = 11;

    static {
        // Runs once when the class loads. If the library cannot be found, loading throws
        // UnsatisfiedLinkError and no native method here can be used.
        System.loadLibrary("NativeSenderManager");
    }

    public SenderManager(SenderService.SenderBinder senderBinder) {
        mSenderBinder = senderBinder;
    }

    public void init() {
        Log.d(TAG, "init");
        nativeInit();
    }

    public void deinit() {
        Log.d(TAG, "deinit");
        nativeDeinit();
    }

    /**
     * Tells the binder about the error first, then tells native code the socket is closed. Unlike
     * onWsError, it leaves mWsClient open.
     */
    public void onWsErrorFromJava() {
        Log.d(TAG, "onWsErrorFromJava");
        mSenderBinder.onConnectError();
        nativeOnWsClose();
    }

    public int onWsConnect(String url) {
        Log.d(TAG, "onWsConnect: url = " + url);

        // A malformed URL only prints a stack trace: the URI constructor throws before the
        // assignment, so mWsClient keeps its previous value, connect is never attempted, and 0 is
        // still returned.
        try {
            mWsClient = new WsClient(new URI(url));
            // The manager is attached before connect is called, so the client already has it when
            // the connection starts.
            mWsClient.setSenderManager(this);
            mWsClient.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();

        }

        return 0;
    }

    public int onWsClose() {
        Log.d(TAG, "onWsClose:");

        // Requires a client created by onWsConnect; without one, mWsClient is still null here.
        mWsClient.close();

        return 0;
    }

    public int onWsError() {
        Log.d(TAG, "onWsError:");

        // Closes the socket before reporting the connect error to the binder.
        mWsClient.close();
        mSenderBinder.onConnectError();

        return 0;
    }

    public int onWsSend(String json) {
        Log.d(TAG, "onWsSend: message = " + json);

        mWsClient.sendData(json);

        return 0;
    }

    /**
     * keyLength is only logged; the binder is told a password is needed without being given the
     * length.
     */
    public int onPasswordRequire(int keyLength) {
        Log.d(TAG, "onPasswordRequire: passwordLength = " + keyLength);

        mSenderBinder.onPasswordRequire();

        return 0;
    }

    public int onAuthResult(int result) {
        Log.d(TAG, "onAuthResult: result = " + result);

        mSenderBinder.onAuthResult(result);

        return 0;
    }

    public int onConnectResult(boolean isConnectSuccess, String message) {
        Log.d(TAG, "onConnectResult");

        mSenderBinder.onConnectResult(isConnectSuccess, message);

        return 0;
    }

    public int onConfigSyncResult(String message) {
        Log.d(TAG, "onConfigSyncResult");

        mSenderBinder.onConfigSyncResult(message);

        return 0;
    }

    /**
     * supportVideoTypeLength drives the loop, so it must not exceed supportVideoType.length. With
     * 0, nothing is logged and the array is passed on as it is.
     */
    public int onStreamingOpenSuccess(int clientId, boolean supportFileSharing, int supportVideoTypeLength, String[] supportVideoType) {
        Log.d(TAG, "onStreamingOpenSuccess: clientId = " + clientId + ", isSupportFileSharing = " + supportFileSharing + ", supportTypeSize = " + supportVideoTypeLength);

        for (int i = 0; i < supportVideoTypeLength; i++) {
            Log.d(TAG, "onStreamingOpenSuccess: support type = " + supportVideoType[i]);
        }

        mSenderBinder.onStreamingOpenSuccess(clientId, supportFileSharing, supportVideoTypeLength, supportVideoType);

        return 0;
    }

    public int onStreamingOpenFailure(int clientId) {
        Log.d(TAG, "onStreamingOpenFailure: clientId = " + clientId);

        mSenderBinder.onStreamingOpenFailure(clientId);

        return 0;
    }

    /**
     * Only logs; the binder is not told about the close.
     */
    public int onStreamingClosed(int clientId) {
        Log.d(TAG, "onStreamingClosed: clientId = " + clientId);

        return 0;
    }

    public int onStreamingStartResult(int clientId, boolean result) {
        Log.d(TAG, "onStreamingStartResult: sessionId = " + clientId + ", result = " + result);

        // From this callback onward, forwarding is skipped when the binder is null, but 0 is still
        // returned.
        if (mSenderBinder != null) {
            mSenderBinder.onStreamingStartResult(result);
        }

        return 0;
    }

    public int onStreamingStopResult(int clientId, boolean result) {
        Log.d(TAG, "onStreamingStopResult: sessionId = " + clientId + ", result = " + result);

        // The result is forwarded first, then capture is stopped whether result is true or false.
        if (mSenderBinder != null) {
            mSenderBinder.onStreamingStopResult(result);
            mSenderBinder.stopCapture();
        }
        return 0;
    }

    public int onStreamingStateNotify(int clientId, int state, int reason, String value) {
        Log.d(TAG, "onStreamingStateNotify: sessionId = " + clientId + ", state = " + state + ", reason = " + reason + ", value = " + value);

        if (mSenderBinder != null) {
            mSenderBinder.onStreamingStateNotify(state, reason, value);
        }

        return 0;
    }

    public int onRemoteStreamingStartResult(int clientId, String videoType, boolean result) {
        Log.d(TAG, "onRemoteStreamingStartResult: remoteId = " + clientId + ", url = " + videoType + ", result = " + result);

        if (mSenderBinder != null) {
            mSenderBinder.onRemoteStreamingStartResult(clientId, videoType, result);
        }

        return 0;
    }

    public int onRemoteStreamingStopResult(int clientId, boolean result) {
        Log.d(TAG, "onRemoteStreamingStartResult: remoteId = " + clientId + ", result = " + result);

        if (mSenderBinder != null) {
            mSenderBinder.onRemoteStreamingStopResult(clientId, result);
        }

        return 0;
    }

    public int onReceiveFilesDone() {
        Log.d(TAG, "onReceiveFilesDone");

        if (mSenderBinder != null) {
            mSenderBinder.onReceiveFilesDone();
        }

        return 0;
    }

    public int onReceiveFilesProgress(int progress) {
        Log.d(TAG, "onReceiveFilesProgress");

        if (mSenderBinder != null) {
            mSenderBinder.onReceiveFilesProgress(progress);
        }

        return 0;
    }

    public int onReceiveRemoteControlCommand(int command) {
        Log.d(TAG, "onReceiveRemoteControlCommand");

        if (mSenderBinder != null) {
            mSenderBinder.receiveRemoteControlCommand(command);
        }

        return 0;
    }

    public int onRemoteControlSetupResult(int result, int role, boolean isTouch, boolean isKeyBoard, boolean isForceLock, boolean isSimulateTouch, boolean isSimulateKeyBoard, boolean isAudio, boolean isCamera, boolean isRemoteControl, boolean isLock, int x, int y) {
        Log.d(TAG, "onRemoteControlSetupResult");

        if (mSenderBinder != null) {
            // All thirteen values pass through in the same order; x and y are not interpreted
            // here.
            mSenderBinder.onRemoteControlSetupResult(result, role, isTouch, isKeyBoard, isForceLock, isSimulateTouch, isSimulateKeyBoard, isAudio, isCamera, isRemoteControl, isLock, x, y);
        }

        return 0;
    }

    public int onModerationRequestControl(int action, int permission) {
        Log.d(TAG, "onModerationRequestControl");

        if (mSenderBinder != null) {
            mSenderBinder.onModerationRequestControl(action, permission);
        }

        return 0;
    }

    public int onModerationRoleChangeResult(int role) {
        Log.d(TAG, "onModerationRoleChangeResult");

        if (mSenderBinder != null) {
            mSenderBinder.onModerationRoleChangeResult(role);
        }

        return 0;
    }

    /**
     * init and deinit are the only callers of this method and nativeDeinit shown here.
     */
    private native int nativeInit();

    private native int nativeDeinit();

    public native int nativeConnect(String host, String id, String deviceName);

    public native int nativeDisconnect();

    public native int nativeSetLoginCode(String loginCode);

    public native int nativeControlStream(int state, int fileIndex, String cmd);

    public native int nativeUpdateSenderInfo(int infoType, String value);

    public native int nativeSyncConfig();

    public native int nativeSetVideoStreamingUrl(String url);

    public native int nativeStartStream(int type, WebRtcAudioRecord webRtcAudioRecord);

    public native int nativeStopStream();

    /**
     * Returns a WebRTC CapturerObserver, the interface through which a video capturer reports
     * start, stop and captured frames.
     */
    public native CapturerObserver nativeGetJavaVideoCapturerObserver();

    public native int nativeSendFilePaths(String[] paths);

    public native int nativeSendInstallFilePath(String path);

    public native int nativeStartRemoteView();

    public native int nativeStopRemoteView();

    public native int[] nativeSetRemoteViewSurface(Surface surface);

    public native int nativeStartRemoteControl();

    public native int nativeStopRemoteControl();

    public native int nativeSenderControlSimulatorRemoteTextEvent(String text);

    public native int nativeSenderControlSimulatorRemoteCommandEvent(int command);

    public native int nativeSendControlSimulatorMouseEvent(int x, int y, int button, int action);

    public native int nativeSendControlSimulatorKeyboardEvent(int key, int action);

    public native int nativeSendControlSimulatorTouchEvent(int x, int y, int pointerId, int action);

    /**
     * These four methods report WebSocket open, close, error and message events into native code.
     * onWsErrorFromJava also calls nativeOnWsClose.
     */
    public native int nativeOnWsOpen();

    public native int nativeOnWsClose();

    public native int nativeOnWsError();

    public native int nativeOnWsMessage(String message);

}
