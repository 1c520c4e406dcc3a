/*
 * Stand-in for the native engine libNativeSenderManager behind SenderManager's native methods: a
 * Robolectric shadow (registered with shadows= in robolectric.properties). It talks to the
 * receiver stand-in through SenderManager's own WebSocket path (onWsConnect, onWsSend, and the
 * nativeOnWs* calls back) in a plain JSON protocol of its own, and turns the receiver's answers
 * into SenderManager's callbacks. The receiver's port comes from the system property
 * "receiver.port".
 */
package com.britevel.stubs;

import android.view.Surface;

import com.britevel.sender.SenderManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.webrtc.CapturerObserver;
import org.webrtc.audio.WebRtcAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

@Implements(SenderManager.class)
public class ShadowSenderManager {
    public static final String PORT_PROPERTY = "receiver.port";

    /** Whether the engine is taking frames from a capturer (screen or camera). */
    public static volatile boolean capturing = false;

    @RealObject
    private SenderManager mRealObject;
    private String mId;
    private String mName;
    private int mRemoteWidth;
    private int mRemoteHeight;

    private final CapturerObserver mCapturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }
    };

    private int send(String type, Object... keyValues) {
        try {
            JSONObject message = new JSONObject().put("type", type);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                message.put((String) keyValues[i], keyValues[i + 1]);
            }
            mRealObject.onWsSend(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return 0;
    }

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
        mId = id;
        mName = deviceName;
        return mRealObject.onWsConnect("wss://" + host + ":" + Integer.getInteger(PORT_PROPERTY, 443));
    }

    @Implementation
    protected int nativeDisconnect() {
        return mRealObject.onWsClose();
    }

    @Implementation
    protected int nativeSetLoginCode(String loginCode) {
        return send("login", "code", loginCode);
    }

    @Implementation
    protected int nativeControlStream(int state, int fileIndex, String cmd) {
        return send("controlStream", "state", state, "who", fileIndex, "cmd", cmd);
    }

    @Implementation
    protected int nativeUpdateSenderInfo(int infoType, String value) {
        return send("senderInfo", "infoType", infoType, "value", value);
    }

    @Implementation
    protected int nativeSyncConfig() {
        return send("syncConfig");
    }

    @Implementation
    protected int nativeSetVideoStreamingUrl(String url) {
        return send("videoUrl", "url", url);
    }

    @Implementation
    protected int nativeStartStream(int type, WebRtcAudioRecord webRtcAudioRecord) {
        return send("startStream", "kind", type);
    }

    @Implementation
    protected int nativeStopStream() {
        return send("stopStream");
    }

    @Implementation
    protected CapturerObserver nativeGetJavaVideoCapturerObserver() {
        return mCapturerObserver;
    }

    @Implementation
    protected int nativeSendFilePaths(String[] paths) {
        JSONArray names = new JSONArray();
        JSONArray data = new JSONArray();
        for (String path : paths) {
            names.put(new File(path).getName());
            data.put(readBase64(path));
        }
        return send("files", "names", names, "data", data);
    }

    @Implementation
    protected int nativeSendInstallFilePath(String path) {
        return send("installApk", "name", new File(path).getName(), "data", readBase64(path));
    }

    private static String readBase64(String path) {
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    @Implementation
    protected int nativeStartRemoteView() {
        return send("startRemoteView");
    }

    @Implementation
    protected int nativeStopRemoteView() {
        return send("stopRemoteView");
    }

    @Implementation
    protected int[] nativeSetRemoteViewSurface(Surface surface) {
        return new int[]{mRemoteWidth, mRemoteHeight};
    }

    @Implementation
    protected int nativeStartRemoteControl() {
        return send("startRemoteControl");
    }

    @Implementation
    protected int nativeStopRemoteControl() {
        return send("stopRemoteControl");
    }

    @Implementation
    protected int nativeSenderControlSimulatorRemoteTextEvent(String text) {
        return send("text", "text", text);
    }

    @Implementation
    protected int nativeSenderControlSimulatorRemoteCommandEvent(int command) {
        return send("command", "command", command);
    }

    @Implementation
    protected int nativeSendControlSimulatorMouseEvent(int x, int y, int button, int action) {
        return send("mouse", "x", x, "y", y, "button", button, "action", action);
    }

    @Implementation
    protected int nativeSendControlSimulatorKeyboardEvent(int key, int action) {
        return send("key", "key", key, "action", action);
    }

    @Implementation
    protected int nativeSendControlSimulatorTouchEvent(int x, int y, int pointerId, int action) {
        return send("touch", "x", x, "y", y, "pointer", pointerId, "action", action);
    }

    @Implementation
    protected int nativeOnWsOpen() {
        return send("hello", "id", mId, "name", mName);
    }

    @Implementation
    protected int nativeOnWsClose() {
        return 0;
    }

    @Implementation
    protected int nativeOnWsError() {
        return 0;
    }

    /**
     * The receiver's messages, turned into SenderManager's callbacks.
     */
    @Implementation
    protected int nativeOnWsMessage(String text) {
        try {
            JSONObject m = new JSONObject(text);
            switch (m.getString("type")) {
                case "connectResult":
                    return mRealObject.onConnectResult(m.getBoolean("ok"), m.optString("hostname"));
                case "passwordRequire":
                    return mRealObject.onPasswordRequire(m.getInt("length"));
                case "authResult":
                    return mRealObject.onAuthResult(m.getInt("result"));
                case "config":
                    return mRealObject.onConfigSyncResult(m.getString("features"));
                case "streamStartResult":
                    return mRealObject.onStreamingStartResult(0, m.getBoolean("ok"));
                case "streamStopResult":
                    return mRealObject.onStreamingStopResult(0, m.getBoolean("ok"));
                case "streamState":
                    return mRealObject.onStreamingStateNotify(0, m.getInt("state"), m.getInt("reason"), m.optString("value"));
                case "remoteStreamStartResult":
                    mRemoteWidth = m.optInt("width");
                    mRemoteHeight = m.optInt("height");
                    return mRealObject.onRemoteStreamingStartResult(0, "", m.getBoolean("ok"));
                case "remoteControlSetup":
                    return mRealObject.onRemoteControlSetupResult(m.getInt("result"), m.getInt("role"),
                            true, true, false, true, true, false, false, true, false,
                            m.getInt("width"), m.getInt("height"));
                case "filesProgress":
                    return mRealObject.onReceiveFilesProgress(m.getInt("progress"));
                case "filesDone":
                    return mRealObject.onReceiveFilesDone();
                case "remoteCommand":
                    return mRealObject.onReceiveRemoteControlCommand(m.getInt("command"));
                case "moderation":
                    return mRealObject.onModerationRequestControl(m.getInt("action"), m.getInt("mask"));
                case "role":
                    return mRealObject.onModerationRoleChangeResult(m.getInt("role"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
