package com.britevel.sender;

// Forwards a remote control setup result to the binder.
public final class RemoteControlSetupRunnable implements Runnable {

    private final SenderService.SenderBinder binder;
    private final int result;
    private final int role;
    private final boolean isTouch;
    private final boolean isKeyBoard;
    private final boolean isForceLock;
    private final boolean isSimulateTouch;
    private final boolean isSimulateKeyBoard;
    private final boolean isAudio;
    private final boolean isCamera;
    private final boolean isRemoteControl;
    private final boolean isLock;
    private final int x;
    private final int y;

    public RemoteControlSetupRunnable(SenderService.SenderBinder binder, int result, int role, boolean isTouch, boolean isKeyBoard, boolean isForceLock, boolean isSimulateTouch, boolean isSimulateKeyBoard, boolean isAudio, boolean isCamera, boolean isRemoteControl, boolean isLock, int x, int y) {
        this.binder = binder;
        this.result = result;
        this.role = role;
        this.isTouch = isTouch;
        this.isKeyBoard = isKeyBoard;
        this.isForceLock = isForceLock;
        this.isSimulateTouch = isSimulateTouch;
        this.isSimulateKeyBoard = isSimulateKeyBoard;
        this.isAudio = isAudio;
        this.isCamera = isCamera;
        this.isRemoteControl = isRemoteControl;
        this.isLock = isLock;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        binder.deliverRemoteControlSetupResult(result, role, isTouch, isKeyBoard, isForceLock, isSimulateTouch, isSimulateKeyBoard, isAudio, isCamera, isRemoteControl, isLock, x, y);
    }
}
