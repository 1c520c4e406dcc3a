/*
 * Declares what the sender service needs from whatever implements this interface. It covers state
 * queries (room, settings, active function, file-share state, last action), commands to open the
 * camera, stop camera, file or video playback and control playback, and notifications about
 * authentication, file transfer, remote control, moderation and streaming state. Several methods
 * take the same argument lists as the matching SenderManager callbacks, so values can pass through
 * unchanged.
 */
package com.britevel.sender;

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

    void pauseVideoPlayback(boolean isPause);

    /**
     * reason travels with the mute flag, so the implementer can tell why a mute or unmute was
     * requested.
     */
    void muteVideoPlayback(boolean isMute, int reason);

    void seekToVideoPlayback(int value);

    void volumeUpDownVideoPlayback(int volume);

    void fullscreenVideoPlayback(boolean fullscreen);

    void isSomeoneSharing(boolean isSharing);

    void onAuthResult(int result);

    void requestMediaProjectionPermission();

    /**
     * enable turns mirroring on or off.
     */
    void setMirroring(boolean enable);

    void onReceiveFilesProgress(int progress);

    void onReceiveFilesDone();

    void onRemoteControlSetupResult(int result, int role, boolean isTouch, boolean isKeyBoard, boolean isForceLock, boolean isSimulateTouch, boolean isSimulateKeyBoard, boolean isAudio, boolean isCamera, boolean isRemoteControl, boolean isLock, int x, int y);

    void onModerationRequestControl(int action, int permission);

    void showRemoteTextKeyboard();

    void hideRemoteTextKeyboard();

    void onModerationRoleChangeResult(int role);

    void onStreamingStateNotify(int state, int reason, String value);
}
