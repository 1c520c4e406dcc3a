package com.britevel.sender;

// Forwards a remote control setup result to the binder.
public final class RemoteControlSetupRunnable implements Runnable {

    private final SenderService.SenderBinder binder;
    private final int intArg1;
    private final int intArg2;
    private final boolean flag1;
    private final boolean flag2;
    private final boolean flag3;
    private final boolean flag4;
    private final boolean flag5;
    private final boolean flag6;
    private final boolean flag7;
    private final boolean flag8;
    private final boolean flag9;
    private final int intArg12;
    private final int intArg13;

    public RemoteControlSetupRunnable(SenderService.SenderBinder binder, int intArg1, int intArg2, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, int intArg12, int intArg13) {
        this.binder = binder;
        this.intArg1 = intArg1;
        this.intArg2 = intArg2;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.flag4 = flag4;
        this.flag5 = flag5;
        this.flag6 = flag6;
        this.flag7 = flag7;
        this.flag8 = flag8;
        this.flag9 = flag9;
        this.intArg12 = intArg12;
        this.intArg13 = intArg13;
    }

    @Override
    public final void run() {
        binder._lambda$onRemoteControlSetupResult$37$SenderService$SenderBinder(intArg1, intArg2, flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, flag9, intArg12, intArg13);
    }
}
