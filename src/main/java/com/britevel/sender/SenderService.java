package com.britevel.sender;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import org.webrtc.CapturerObserver;
import org.webrtc.audio.WebRtcAudioRecord;

import java.util.UUID;

/**
 * Bound service that owns the SenderManager and keeps the connection, stream and moderation state.
 * MainActivity binds it at start and registers itself as the callback.
 */
public class SenderService extends Service {
    private static final String TAG = "SenderService";

    /**
     * These rise one step at a time: connect() sets CONNECTING, a successful connect result sets
     * CONNECTED and the config sync sets JOINED. resetConnection drops straight back to
     * DISCONNECTED from any of them.
     */
    public static final int CONNECTION_STATUS_DISCONNECTED = 0;
    public static final int CONNECTION_STATUS_CONNECTING = 1;
    public static final int CONNECTION_STATUS_CONNECTED = 2;
    public static final int CONNECTION_STATUS_JOINED = 3;

    /**
     * startStream sets STARTING, and the start result moves it to STREAMING or back to NONE. A
     * stop result or a reset always ends at NONE.
     */
    public static final int STREAM_STATUS_NONE = 0;
    public static final int STREAM_STATUS_STARTING = 1;
    public static final int STREAM_STATUS_STREAMING = 2;

    /** Receiver commands of onReceiveRemoteControlCommand. */
    public static final int REMOTE_COMMAND_HIDE_KEYBOARD = 0;
    public static final int REMOTE_COMMAND_SHOW_KEYBOARD = 1;

    private final SenderBinder mBinder = new SenderBinder();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private SenderManager mSenderManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // mBinder is a field initializer, so it already exists when the manager that calls back
        // into it is built.
        mSenderManager = new SenderManager(mBinder);
        mSenderManager.init();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mSenderManager.deinit();
        super.onDestroy();
    }

    public class SenderBinder extends Binder {
        /**
         * MainActivity must set this before connect() or any SenderManager callback, because none
         * of the uses below check it for null.
         */
        private MainActivity mCallback;
        private final String mSenderId = UUID.randomUUID().toString();
        /**
         * These are volatile because callbacks on any thread write them while the getters read
         * them.
         */
        private volatile int mConnectionStatus = CONNECTION_STATUS_DISCONNECTED;
        private volatile int mStreamStatus = STREAM_STATUS_NONE;
        private volatile boolean mUserDisconnect = false;
        private int mModerationRole = SenderManager.MODERATION_ROLE_NONE;
        /**
         * This is the mask of functions blocked by moderation; 0 means nothing is blocked.
         */
        private int mModerationPermission = 0;
        private boolean mWifiChanged = false;
        private ConnectivityManager.NetworkCallback mNetworkCallback;
        // The last reported play, screen and audio states, used to turn mirroring toggles into
        // stream control codes.
        private int mPlayState = SenderManager.CONTROL_STREAM_RESUME;
        /**
         * These defaults are the same values onStreamingStopResult restores, so every stream
         * starts resumed, in split screen and unmuted.
         */
        private int mScreenState = SenderManager.CONTROL_STREAM_SPLIT_SCREEN;
        private int mAudioState = SenderManager.CONTROL_STREAM_UNMUTE;
        private WebRtcAudioRecord mAudioRecord;
        private int mProjectionResultCode;
        private Intent mProjectionData;
        private MediaProjection mMediaProjection;
        private CapturerObserver mCapturerObserver;

        public void setCallback(MainActivity callback) {
            mCallback = callback;
        }

        public void setMediaProjectionResult(int resultCode, Intent data) {
            mProjectionResultCode = resultCode;
            mProjectionData = data;
        }

        public int getConnectionStatus() {
            return mConnectionStatus;
        }

        public int getStreamStatus() {
            return mStreamStatus;
        }

        public int getModerationRole() {
            return mModerationRole;
        }

        public int getModerationPermission() {
            return mModerationPermission;
        }

        public boolean getWifiChanged() {
            return mWifiChanged;
        }

        public void setWifiChanged(boolean changed) {
            mWifiChanged = changed;
        }

        public void setNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
            mNetworkCallback = networkCallback;
        }

        public void connect(String ip) {
            Log.d(TAG, "connect: ip = " + ip);
            // This is cleared first, so errors from this new attempt are reported again after an
            // earlier user disconnect.
            mUserDisconnect = false;
            mConnectionStatus = CONNECTION_STATUS_CONNECTING;
            mSenderManager.nativeConnect(ip, mSenderId, mCallback.getSettingsManager().getSettingsInfo().USER_NAME);
        }

        /**
         * A disconnect the user asked for; the socket errors that follow it are not reported.
         */
        public void disconnect() {
            Log.d(TAG, "disconnect");
            // This is set before nativeDisconnect, so the error and close callbacks it triggers
            // return early in onConnectError.
            mUserDisconnect = true;
            // Native disconnect only runs while a connection exists or is being made.
            // resetConnection runs either way, so calling this twice does no more than once.
            if (mConnectionStatus != CONNECTION_STATUS_DISCONNECTED) {
                mSenderManager.nativeDisconnect();
            }
            resetConnection();
        }

        private void resetConnection() {
            mConnectionStatus = CONNECTION_STATUS_DISCONNECTED;
            mStreamStatus = STREAM_STATUS_NONE;
            mModerationRole = SenderManager.MODERATION_ROLE_NONE;
            mModerationPermission = 0;
            stopCapture();
            FeatureManager.getInstance(SenderService.this).reset();
            if (mNetworkCallback != null) {
                // unregisterNetworkCallback throws IllegalArgumentException for a callback that is
                // not registered; that case is only logged.
                try {
                    ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "resetConnection: network callback already unregistered");
                }
                mNetworkCallback = null;
            }
            mWifiChanged = false;
        }

        public void setLoginCode(String loginCode) {
            mSenderManager.nativeSetLoginCode(loginCode);
        }

        public void updateSenderInfo(int infoType, String value) {
            mSenderManager.nativeUpdateSenderInfo(infoType, value);
        }

        public void startStream(int type) {
            Log.d(TAG, "startStream: type = " + type);
            mStreamStatus = STREAM_STATUS_STARTING;
            if (mAudioRecord == null) {
                mAudioRecord = new WebRtcAudioRecord(SenderService.this, (AudioManager) getSystemService(Context.AUDIO_SERVICE));
            }
            mSenderManager.nativeStartStream(type, mAudioRecord);
        }

        public void stopStream() {
            Log.d(TAG, "stopStream");
            mSenderManager.nativeStopStream();
        }

        public void controlStream(int state, int fileIndex) {
            controlStream(state, fileIndex, "");
        }

        public void controlStream(int state, int fileIndex, String cmd) {
            mSenderManager.nativeControlStream(state, fileIndex, cmd);
        }

        /**
         * Control codes of the mirroring page: 0 stop, 1 play/pause, 2 full/split screen, 3 audio.
         */
        public void mirroringControl(int control) {
            Log.d(TAG, "mirroringControl: control = " + control);
            // Codes other than 0 to 3 are ignored.
            switch (control) {
                // Stopping goes through the activity, not through a stream control code.
                case 0:
                    mCallback.setMirroring(false);
                    break;
                case 1:
                    // This toggles against the last state the receiver reported, not the last one
                    // sent. If the reported state is RESUME, two taps before a notify arrives send
                    // PAUSE twice.
                    controlStream(mPlayState == SenderManager.CONTROL_STREAM_PAUSE ? SenderManager.CONTROL_STREAM_RESUME : SenderManager.CONTROL_STREAM_PAUSE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    break;
                case 2:
                    controlStream(mScreenState == SenderManager.CONTROL_STREAM_FULL_SCREEN ? SenderManager.CONTROL_STREAM_SPLIT_SCREEN : SenderManager.CONTROL_STREAM_FULL_SCREEN, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    break;
                case 3:
                    controlStream(mAudioState == SenderManager.CONTROL_STREAM_MUTE ? SenderManager.CONTROL_STREAM_UNMUTE : SenderManager.CONTROL_STREAM_MUTE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    break;
            }
        }

        public CapturerObserver getCapturerObserver() {
            // The observer is fetched from the native side once and cached. stopCapture keeps it,
            // so later captures reuse the same observer.
            if (mCapturerObserver == null) {
                mCapturerObserver = mSenderManager.nativeGetJavaVideoCapturerObserver();
            }
            return mCapturerObserver;
        }

        /**
         * Screen capture for mirroring, from the media projection granted before joining.
         */
        private void startCapture() {
            // A projection is built only from a recorded grant and only when none is active.
            // Without one, the observer is told the capture did not start.
            if (mProjectionData != null && mMediaProjection == null) {
                MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mMediaProjection = manager.getMediaProjection(mProjectionResultCode, mProjectionData);
            }
            CapturerObserver observer = getCapturerObserver();
            if (observer != null) {
                observer.onCapturerStarted(mMediaProjection != null);
            }
        }

        public void stopCapture() {
            // The observer is notified only while a projection runs, so repeated calls such as the
            // one from resetConnection report one stop. The grant is kept, so the next
            // startCapture builds a new projection from it.
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
                if (mCapturerObserver != null) {
                    mCapturerObserver.onCapturerStopped();
                }
            }
        }

        public void setVideoStreamingUrl(String url) {
            mSenderManager.nativeSetVideoStreamingUrl(url);
        }

        public void sendFilePaths(String[] paths) {
            mSenderManager.nativeSendFilePaths(paths);
        }

        public void sendInstallFilePath(String path) {
            mSenderManager.nativeSendInstallFilePath(path);
        }

        public void startRemoteView() {
            mSenderManager.nativeStartRemoteView();
        }

        public void stopRemoteView() {
            mSenderManager.nativeStopRemoteView();
        }

        public int[] setRemoteViewSurface(Surface surface) {
            return mSenderManager.nativeSetRemoteViewSurface(surface);
        }

        public void startRemoteControl() {
            mSenderManager.nativeStartRemoteControl();
        }

        public void stopRemoteControl() {
            mSenderManager.nativeStopRemoteControl();
        }

        public void sendControlSimulatorTouchEvent(int action, int pointerId, int x, int y) {
            // The native call takes x and y first and the action last. All of them are ints, so a
            // wrong order still compiles and swaps the values.
            mSenderManager.nativeSendControlSimulatorTouchEvent(x, y, pointerId, action);
        }

        public void sendControlSimulatorMouseEvent(int action, int button, int x, int y) {
            // This uses the same reordering: x, y, button, action.
            mSenderManager.nativeSendControlSimulatorMouseEvent(x, y, button, action);
        }

        public void sendControlSimulatorKeyboardEvent(int action, int key) {
            mSenderManager.nativeSendControlSimulatorKeyboardEvent(key, action);
        }

        public void sendControlSimulatorRemoteTextEvent(String text) {
            mSenderManager.nativeSenderControlSimulatorRemoteTextEvent(text);
        }

        // Callbacks from SenderManager; they may arrive on any thread.

        /**
         * Called twice for one lost socket (error and close); only the first one of a connection
         * the user did not end is handled.
         */
        public void onConnectError() {
            Log.d(TAG, "onConnectError: status = " + mConnectionStatus + ", user disconnect = " + mUserDisconnect);
            // The status is read before resetConnection overwrites it, so the activity can tell a
            // failed attempt (CONNECTING) from a lost connection.
            int status = mConnectionStatus;
            // The second call for the same lost socket finds DISCONNECTED and returns here.
            if (mUserDisconnect || status == CONNECTION_STATUS_DISCONNECTED) {
                return;
            }
            resetConnection();
            mMainHandler.post(() -> mCallback.onConnectionLost(status == CONNECTION_STATUS_CONNECTING));
        }

        public void onConnectResult(boolean isConnectSuccess, String message) {
            Log.d(TAG, "onConnectResult: " + isConnectSuccess + ", " + message);
            if (isConnectSuccess) {
                mConnectionStatus = CONNECTION_STATUS_CONNECTED;
                // A room joined by IP learns the receiver's name from the connect result.
                RoomInfo room = mCallback.getRoomInfo();
                // A null or empty message keeps the current hostname. The room is cloned rather
                // than changed in place, and the copy is handed back through setRoomInfo.
                if (room.isIpConnection && message != null && !message.isEmpty()) {
                    room = room.clone();
                    room.hostname = message;
                    mCallback.setRoomInfo(room);
                }
            } else {
                // A failed connect takes the same path as a lost socket: it is reported once,
                // unless the user disconnected.
                onConnectError();
            }
        }

        public void onPasswordRequire() {
            mMainHandler.post(() -> mCallback.showLoginPage());
        }

        public void onAuthResult(int result) {
            if (result == SenderManager.AUTHENTICATION_RESULT_SUCCESS) {
                // Only a successful login starts the config sync, whose result sets JOINED. The
                // auth result is forwarded either way.
                mSenderManager.nativeSyncConfig();
            }
            mMainHandler.post(() -> mCallback.onAuthResult(result));
        }

        /**
         * The receiver's features arrive once the sender has joined; the share page is built from
         * them.
         */
        public void onConfigSyncResult(String message) {
            // Features are stored before JOINED is set and before the page is posted, so the share
            // page is built from the new config.
            FeatureManager.getInstance(SenderService.this).updateFeatureConfig(message);
            mConnectionStatus = CONNECTION_STATUS_JOINED;
            mMainHandler.post(() -> mCallback.showSharePage());
        }

        public void onStreamingOpenSuccess(int clientId, boolean supportFileSharing, int supportVideoTypeLength, String[] supportVideoType) {
            Log.d(TAG, "onStreamingOpenSuccess: clientId = " + clientId);
        }

        public void onStreamingOpenFailure(int clientId) {
            Log.d(TAG, "onStreamingOpenFailure: clientId = " + clientId);
        }

        public void onStreamingStartResult(boolean result) {
            // A failed start goes back to NONE, so startStream can be called again.
            mStreamStatus = result ? STREAM_STATUS_STREAMING : STREAM_STATUS_NONE;
            mMainHandler.post(() -> {
                // The function is read when the runnable runs on the main thread. So the function
                // active then decides what happens, not the one that started the stream.
                int function = mCallback.getActiveFunction();
                switch (function) {
                    case ShareFragment.FUNCTION_PHOTO:
                    case ShareFragment.FUNCTION_DOCUMENT:
                        if (result) {
                            mCallback.startFileTransmission();
                        } else {
                            mCallback.stopFileSharing();
                        }
                        break;
                    case ShareFragment.FUNCTION_CAMERA:
                        // A failed camera start shows only in the stream status.
                        if (result) {
                            mCallback.openCamera();
                        }
                        break;
                    case ShareFragment.FUNCTION_MIRRORING:
                        if (result) {
                            startCapture();
                        } else {
                            mCallback.setMirroring(false);
                        }
                        break;
                }
            });
        }

        public void onStreamingStopResult(boolean result) {
            // The status becomes NONE whatever the result, and the toggle states go back to their
            // defaults for the next stream.
            mStreamStatus = STREAM_STATUS_NONE;
            mPlayState = SenderManager.CONTROL_STREAM_RESUME;
            mScreenState = SenderManager.CONTROL_STREAM_SPLIT_SCREEN;
            mAudioState = SenderManager.CONTROL_STREAM_UNMUTE;
            mMainHandler.post(() -> mCallback.stopCameraStream());
        }

        public void onStreamingStateNotify(int state, int reason, String value) {
            // These are stored before posting so that mirroringControl toggles from them. The
            // stop, seek and volume states leave them as they are.
            switch (state) {
                case SenderManager.CONTROL_STREAM_PAUSE:
                case SenderManager.CONTROL_STREAM_RESUME:
                    mPlayState = state;
                    break;
                case SenderManager.CONTROL_STREAM_MUTE:
                case SenderManager.CONTROL_STREAM_UNMUTE:
                    mAudioState = state;
                    break;
                case SenderManager.CONTROL_STREAM_FULL_SCREEN:
                case SenderManager.CONTROL_STREAM_SPLIT_SCREEN:
                    mScreenState = state;
                    break;
            }
            mMainHandler.post(() -> {
                mCallback.onStreamingStateNotify(state, reason, value);
                switch (state) {
                    case SenderManager.CONTROL_STREAM_PAUSE:
                    case SenderManager.CONTROL_STREAM_RESUME:
                        mCallback.pauseVideoPlayback(state == SenderManager.CONTROL_STREAM_PAUSE);
                        break;
                    case SenderManager.CONTROL_STREAM_MUTE:
                    case SenderManager.CONTROL_STREAM_UNMUTE:
                        mCallback.muteVideoPlayback(state == SenderManager.CONTROL_STREAM_MUTE, reason);
                        break;
                    case SenderManager.CONTROL_STREAM_FULL_SCREEN:
                    case SenderManager.CONTROL_STREAM_SPLIT_SCREEN:
                        mCallback.fullscreenVideoPlayback(state == SenderManager.CONTROL_STREAM_FULL_SCREEN);
                        break;
                    case SenderManager.CONTROL_STREAM_STOP:
                    case SenderManager.CONTROL_STREAM_STOP_ALL:
                        mCallback.stopVideoPlayback();
                        mCallback.stopFileSharing();
                        // A stop also ends mirroring when the camera function is active.
                        if (mCallback.getActiveFunction() == ShareFragment.FUNCTION_MIRRORING
                                || mCallback.getActiveFunction() == ShareFragment.FUNCTION_CAMERA) {
                            mCallback.setMirroring(false);
                        }
                        break;
                    case SenderManager.CONTROL_STREAM_SEEK:
                        // A missing or unparsable value arrives here as -1.
                        mCallback.seekToVideoPlayback(parseValue(value));
                        break;
                    case SenderManager.CONTROL_STREAM_VOLUME:
                        mCallback.volumeUpDownVideoPlayback(parseValue(value));
                        break;
                }
            });
        }

        /**
         * Surrounding whitespace is trimmed: " 42 " gives 42, while "4.2" or null gives -1, and so
         * does a real "-1".
         */
        private int parseValue(String value) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException | NullPointerException e) {
                return -1;
            }
        }

        public void onRemoteStreamingStartResult(int clientId, String videoType, boolean result) {
            mMainHandler.post(() -> mCallback.onRemoteStreamingStartResult(result));
        }

        public void onRemoteStreamingStopResult(int clientId, boolean result) {
            Log.d(TAG, "onRemoteStreamingStopResult: result = " + result);
        }

        public void onReceiveFilesDone() {
            mMainHandler.post(() -> mCallback.onReceiveFilesDone());
        }

        public void onReceiveFilesProgress(int progress) {
            mMainHandler.post(() -> mCallback.onReceiveFilesProgress(progress));
        }

        public void receiveRemoteControlCommand(int command) {
            mMainHandler.post(() -> {
                if (command == REMOTE_COMMAND_SHOW_KEYBOARD) {
                    mCallback.showRemoteTextKeyboard();
                } else if (command == REMOTE_COMMAND_HIDE_KEYBOARD) {
                    mCallback.hideRemoteTextKeyboard();
                }
            });
        }

        public void onRemoteControlSetupResult(int result, int role, boolean isTouch, boolean isKeyBoard, boolean isForceLock, boolean isSimulateTouch, boolean isSimulateKeyBoard, boolean isAudio, boolean isCamera, boolean isRemoteControl, boolean isLock, int x, int y) {
            mMainHandler.post(new RemoteControlSetupRunnable(this, result, role, isTouch, isKeyBoard, isForceLock, isSimulateTouch, isSimulateKeyBoard, isAudio, isCamera, isRemoteControl, isLock, x, y));
        }

        /**
         * Body of the runnable that onRemoteControlSetupResult posts to the main thread.
         */
        public void deliverRemoteControlSetupResult(int result, int role, boolean isTouch, boolean isKeyBoard, boolean isForceLock, boolean isSimulateTouch, boolean isSimulateKeyBoard, boolean isAudio, boolean isCamera, boolean isRemoteControl, boolean isLock, int x, int y) {
            mCallback.onRemoteControlSetupResult(result, role, isTouch, isKeyBoard, isForceLock, isSimulateTouch, isSimulateKeyBoard, isAudio, isCamera, isRemoteControl, isLock, x, y);
        }

        /**
         * action is MODERATION_CONTROL_LOCK (9) with the mask of blocked functions, or
         * MODERATION_CONTROL_UNLOCK (10), which lifts them all.
         */
        public void onModerationRequestControl(int action, int permission) {
            // Other actions leave the mask unchanged but are still forwarded.
            if (action == SenderManager.MODERATION_CONTROL_LOCK) {
                mModerationPermission = permission;
            } else if (action == SenderManager.MODERATION_CONTROL_UNLOCK) {
                mModerationPermission = 0;
            }
            // The received permission is forwarded as is, even for unlock, where the stored mask
            // is already 0.
            mMainHandler.post(() -> mCallback.onModerationRequestControl(action, permission));
        }

        public void onModerationRoleChangeResult(int role) {
            // The role is stored before posting, so getModerationRole already returns the new role
            // when the activity handles it.
            mModerationRole = role;
            mMainHandler.post(() -> mCallback.onModerationRoleChangeResult(role));
        }
    }
}
