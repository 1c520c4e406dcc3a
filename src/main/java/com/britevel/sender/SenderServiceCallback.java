package com.britevel.sender;

/**
 * Operations the sender service calls on its host to query UI state and drive camera, file
 * sharing, video playback and remote control.
 */
public interface SenderServiceCallback {

    boolean isActivityPaused();

    SettingsManager getSettingsManager();

    RoomInfo getRoomInfo();

    void setRoomInfo(RoomInfo room);

    int getActiveFunction();

    int getFileShareState();

    String getLastAction();

    void openCamera();

    void stopCameraStream();

    void startFileTransmission();

    void stopFileSharing();

    void stopVideoPlayback();

    void pauseVideoPlayback(boolean isTopActivity);

    void muteVideoPlayback(boolean isPressed, int keyCode);

    void seekToVideoPlayback(int value);

    void volumeUpDownVideoPlayback(int action);

    void fullscreenVideoPlayback(boolean fullscreen);

    /**
     * Receives whether another participant is sharing.
     */
    void isSomeoneSharing(boolean bool);

    void onAuthResult(int result);

    void requestMediaProjectionPermission();

    /**
     * isFullWidth selects full-width mirroring versus the narrower layout.
     */
    void setMirroring(boolean isFullWidth);

    void onReceiveFilesProgress(int progress);

    void onReceiveFilesDone();

    /**
     * Parameter order matches SenderManager.onRemoteControlSetupResult; reordering breaks the
     * pass-through.
     */
    void onRemoteControlSetupResult(int result, int role, boolean isTouch, boolean isKeyBoard, boolean isForceLock, boolean isSimulateTouch, boolean isSimulateKeyBoard, boolean isAudio, boolean isCamera, boolean isRemoteControl, boolean isLock, int x, int y);

    void onModerationRequestControl(int result, int control);

    void showRemoteTextKeyboard();

    void hideRemoteTextKeyboard();

    void onModerationRoleChangeResult(int role);

    /**
     * state, reason and value arrive unchanged from SenderManager.onStreamingStateNotify.
     */
    void onStreamingStateNotify(int state, int reason, String value);
}
