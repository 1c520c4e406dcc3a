package com.britevel.sender;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britevel.appupgrade.PromptInstallUtil;
import com.britevel.appupgrade.SilentInstallUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: the room list and IP entry, and the host of every page, which it shows in
 * its fragment container when a page asks for it by broadcast. It binds SenderService and is its
 * callback.
 */
public class MainActivity extends AppCompatActivity implements SenderServiceCallback {
    private static final String TAG = "MainActivity";

    public static final String ACTION_BACK_TO_MAIN = "com.britevel.sender.action.ACTION_BACK_TO_MAIN";
    private static final String ACTION_PREFIX = "com.britevel.sender.action.";
    // These two pages are asked for with another action prefix (ShareFragment, ConnectingFragment).
    private static final String ACTION_POP_MIRRORING_CONTROL_PAGE = "com.optoma.sender.action.ACTION_POP_MIRRORING_CONTROL_PAGE";
    private static final String ACTION_POP_CONNECT_FAILED_DIALOG = "com.optoma.sender.action.ACTION_POP_CONNECT_FAILED_DIALOG";
    private static final String[] PAGE_ACTIONS = {"ACTION_BACK_TO_MAIN", "ACTION_POP_SETTINGS_PAGE",
            "ACTION_POP_PHOTO_SHARE_PAGE", "ACTION_POP_VIDEO_SHARE_PAGE", "ACTION_POP_PERSONALIZE_PAGE",
            "ACTION_POP_SMART_CONTROL_PAGE", "ACTION_POP_CAMERA_PAGE", "ACTION_POP_APK_INSTALL_PAGE",
            "ACTION_POP_VIDEO_CONTROL_PAGE", "ACTION_POP_PHOTO_EDIT_PAGE", "ACTION_POP_OSS_PAGE"};

    static final int REQUEST_CODE_DOWNLOAD_APK = 100;
    private static final int REQUEST_CODE_MEDIA_PROJECTION = 3;

    /**
     * Null until the first onCreate.
     */
    private static Context sAppContext;

    private SettingsManager mSettingsManager;
    private RoomListAdapter mRoomListAdapter;
    private CustomHttpServer mHttpServer;
    private SenderService.SenderBinder mSenderBinder;
    private RoomInfo mCurrentRoomInfo = new RoomInfo();
    /**
     * Volatile so a read from another thread sees the latest action.
     */
    private volatile String mLastAction = ACTION_BACK_TO_MAIN;
    private ShareFragment mShareFragment;
    // The pages on screen, the top one last; the main page shows when it is empty.
    private final List<BaseFragment> mPages = new ArrayList<>();
    /**
     * Tracks onResume and onPause; pages can still be pushed while paused because the receiver
     * stays registered until onDestroy.
     */
    private boolean mActivityPaused = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mSenderBinder = (SenderService.SenderBinder) service;
            // Until this runs mSenderBinder is null, and pages calling getSenderBinder get null.
            mSenderBinder.setCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mSenderBinder = null;
        }
    };

    private final BroadcastReceiver mPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);
            // Recorded before handling, so getLastAction reports the request even when handling
            // changes nothing.
            mLastAction = action;
            Bundle args = new Bundle();
            // Only the part after the last dot is matched, so both action prefixes reach the same
            // cases: "com.optoma.sender.action.ACTION_POP_MIRRORING_CONTROL_PAGE" gives
            // "ACTION_POP_MIRRORING_CONTROL_PAGE".
            switch (action.substring(action.lastIndexOf('.') + 1)) {
                case "ACTION_BACK_TO_MAIN":
                    // A missing reason counts as 0; backToMain shows the locked toast only for 1.
                    backToMain(intent.getIntExtra("BACK_REASON_CODE", 0));
                    break;
                case "ACTION_POP_SETTINGS_PAGE":
                    pushPage(new SettingsFragment(), null);
                    break;
                case "ACTION_POP_PHOTO_SHARE_PAGE":
                    args.putInt(FileShareFragment.SHARE_TYPE, intent.getIntExtra("SHARE_TYPE", FileShareFragment.SHARE_TYPE_PHOTO));
                    pushPage(new FileShareFragment(), args);
                    break;
                case "ACTION_POP_VIDEO_SHARE_PAGE":
                    pushPage(new VideoShareFragment(), null);
                    break;
                case "ACTION_POP_PERSONALIZE_PAGE":
                    pushPage(new PersonalizeFragment(), null);
                    break;
                case "ACTION_POP_SMART_CONTROL_PAGE":
                    pushPage(new SmartControlFragment(), null);
                    break;
                case "ACTION_POP_CAMERA_PAGE":
                    pushPage(new CameraFragment(), null);
                    break;
                case "ACTION_POP_APK_INSTALL_PAGE":
                    pushPage(new ApkInstallFragment(), null);
                    break;
                case "ACTION_POP_MIRRORING_CONTROL_PAGE":
                    pushPage(new MirroringControlFragment(), null);
                    break;
                case "ACTION_POP_VIDEO_CONTROL_PAGE":
                    args.putString(VideoControlFragment.VIDEO_LOCATION, intent.getStringExtra("VIDEO_LOCATION"));
                    args.putString(VideoControlFragment.VIDEO_NAME, intent.getStringExtra("VIDEO_NAME"));
                    args.putString(VideoControlFragment.VIDEO_DURATION, intent.getStringExtra("VIDEO_DURATION"));
                    args.putInt(VideoControlFragment.VIDEO_DURATION_MS, intent.getIntExtra("VIDEO_DURATION_MS", 0));
                    pushPage(new VideoControlFragment(), args);
                    break;
                case "ACTION_POP_PHOTO_EDIT_PAGE":
                    args.putString(PhotoEditFragment.PHOTO_URI, intent.getStringExtra("PHOTO_URI"));
                    pushPage(new PhotoEditFragment(), args);
                    break;
                case "ACTION_POP_OSS_PAGE":
                    pushPage(new OssFragment(), null);
                    break;
                case "ACTION_POP_CONNECT_FAILED_DIALOG":
                    showConnectFailedDialog();
                    break;
            }
        }
    };

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so everything created below can already use getAppContext.
        sAppContext = getApplicationContext();
        Utilities.hideAPIWarnings();
        mSettingsManager = new SettingsManager(this);
        mSettingsManager.init();
        setContentView(R.layout.activity_main);

        RecyclerView roomList = findViewById(R.id.main_room_list);
        roomList.setLayoutManager(new LinearLayoutManager(this));
        roomList.addItemDecoration(new RoomListAdapter.RoomListDivider(ContextCompat.getDrawable(this, android.R.drawable.divider_horizontal_dark)));
        mRoomListAdapter = new RoomListAdapter(this);
        mRoomListAdapter.setSwipeWidget(findViewById(R.id.main_swipe_refresh));
        mRoomListAdapter.init();
        roomList.setAdapter(mRoomListAdapter);

        IntentFilter filter = new IntentFilter();
        // The filter must list every action the switch handles, or its broadcast never arrives.
        for (String action : PAGE_ACTIONS) {
            filter.addAction(ACTION_PREFIX + action);
        }
        filter.addAction(ACTION_POP_MIRRORING_CONTROL_PAGE);
        filter.addAction(ACTION_POP_CONNECT_FAILED_DIALOG);
        registerReceiver(mPageReceiver, filter);

        mHttpServer = new CustomHttpServer(VideoShareFragment.VIDEO_HTTP_LISTENING_PORT, VideoShareFragment.VIDEO_SEARCHING_PATH);
        try {
            // A failed start is logged and the activity carries on without the video server.
            mHttpServer.start();
        } catch (IOException e) {
            Log.e(TAG, "onCreate: video http server failed to start", e);
        }

        bindService(new Intent(this, SenderService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        Utilities.requestPermissions(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first so no page request is handled while the rest is torn down.
        unregisterReceiver(mPageReceiver);
        mRoomListAdapter.deinit();
        mHttpServer.stop();
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityPaused = false;
    }

    @Override
    protected void onPause() {
        mActivityPaused = true;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        BaseFragment page = getCurrentPage();
        if (page == null) {
            super.onBackPressed();
        } else if (!(page instanceof ActivityEvents) || !((ActivityEvents) page).onBackPressed()) {
            mLastAction = ACTION_BACK_TO_MAIN;
            backToMain(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_MEDIA_PROJECTION) {
            // A refused projection leaves the current page on screen.
            if (resultCode == RESULT_OK) {
                mSenderBinder.setMediaProjectionResult(resultCode, data);
                showRootPage(new ConnectingFragment());
            }
        } else if (requestCode == REQUEST_CODE_DOWNLOAD_APK && resultCode == DownloadApkActivity.DOWNLOAD_RESULT_OK) {
            // The stored path and the package name are joined without a separator, so the stored
            // path must end in one.
            installApk(DownloadApkActivity.getStoredApkPath() + data.getStringExtra("packageName") + ".apk");
        }
    }

    /**
     * Installs silently through a PackageInstaller session, and asks the user when that fails.
     */
    private void installApk(String path) {
        Log.d(TAG, "installApk: " + path);
        SilentInstallUtil installer = SilentInstallUtil.getInstance();
        installer.init(this, new SilentInstallUtil.ApkInstallListener() {
            // One flag per install call, so only the first failure report of that install starts
            // the prompt.
            private boolean mFailed = false;

            @Override
            public void ApkInstallSuccess() {
                installer.deInit();
            }

            @Override
            public void ApkInstallProgressUpdate(int progress) {
                Log.d(TAG, "ApkInstallProgressUpdate: " + progress);
            }

            @Override
            public void ApkInstallFailure() {
                // A failed write is reported twice: by the install task and by the abandoned session.
                if (mFailed) {
                    return;
                }
                mFailed = true;
                installer.deInit();
                // Falls back to the system install prompt with the same file.
                new PromptInstallUtil(MainActivity.this).installPackage(path);
            }
        });
        installer.installPackage(path);
    }

    public SenderService.SenderBinder getSenderBinder() {
        return mSenderBinder;
    }

    @Override
    public SettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    public RoomInfo getCurrentRoomInfo() {
        return mCurrentRoomInfo;
    }

    public void setCurrentRoomInfo(RoomInfo room) {
        mCurrentRoomInfo = room;
    }

    @Override
    public RoomInfo getRoomInfo() {
        return getCurrentRoomInfo();
    }

    @Override
    public void setRoomInfo(RoomInfo room) {
        setCurrentRoomInfo(room);
    }

    @Override
    public String getLastAction() {
        return mLastAction;
    }

    public ShareFragment getShareFragment() {
        return mShareFragment;
    }

    @Override
    public boolean isActivityPaused() {
        return mActivityPaused;
    }

    @Override
    public void requestMediaProjectionPermission() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE_MEDIA_PROJECTION);
    }

    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void setDefaultSystemUiVisibility() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    // Pages

    private BaseFragment getCurrentPage() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }

    /**
     * Shows a page over the current one, which keeps its view until the new page is left.
     */
    private void pushPage(BaseFragment page, Bundle args) {
        // Args may be null for pages that take none.
        page.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BaseFragment current = getCurrentPage();
        if (current != null) {
            transaction.hide(current);
        }
        // commitAllowingStateLoss, because pages are pushed from broadcasts and binder callbacks
        // that can arrive after the state is saved, where a plain commit throws
        // IllegalStateException.
        transaction.add(R.id.main_fragment_container, page).commitAllowingStateLoss();
        // The list is updated at once although the transaction runs later, so getCurrentPage sees
        // the new page immediately.
        mPages.add(page);
        // The room list stays hidden as long as any page is shown.
        findViewById(R.id.main_page_layout).setVisibility(View.GONE);
    }

    /**
     * Replaces every page with the given one: the connecting, login and share pages.
     */
    private void showRootPage(BaseFragment page) {
        clearPages();
        pushPage(page, null);
    }

    private void clearPages() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (BaseFragment page : mPages) {
            transaction.remove(page);
        }
        transaction.commitAllowingStateLoss();
        mPages.clear();
        // The share page was among the removed pages, so its reference must not outlive it.
        mShareFragment = null;
    }

    /**
     * Goes back one page; leaving the connecting, login or share page disconnects and shows the
     * room list. Reason 1 means the moderator locked the page.
     */
    private void backToMain(int reason) {
        BaseFragment page = getCurrentPage();
        if (page == null) {
            return;
        }
        // Leaving the last page disconnects and shows the room list rather than leaving nothing on
        // screen.
        if (mPages.size() == 1) {
            showMainPage();
        } else {
            mPages.remove(page);
            BaseFragment previous = getCurrentPage();
            // The page below was hidden by pushPage and is shown again here.
            getSupportFragmentManager().beginTransaction().remove(page).show(previous).commitAllowingStateLoss();
            // Returning to the share page clears the function it had started.
            if (previous == mShareFragment) {
                mShareFragment.setActiveFunction(ShareFragment.FUNCTION_NONE);
            }
        }
        if (reason == 1) {
            new CustomToast(this, getString(R.string.message_locked_by_moderator), Toast.LENGTH_LONG);
        }
    }

    private void showMainPage() {
        // Disconnects before the pages go away, and only this path and its callers disconnect.
        mSenderBinder.disconnect();
        clearPages();
        findViewById(R.id.main_page_layout).setVisibility(View.VISIBLE);
        ((WpsIpEditTextView) findViewById(R.id.main_ip_edit_text)).clearIpText();
    }

    public void showMessagePage(int image, String message, String buttonText) {
        Bundle args = new Bundle();
        args.putInt(GenericMessageFragment.MAIN_IMAGE, image);
        args.putString(GenericMessageFragment.MAIN_MESSAGE, message);
        args.putString(GenericMessageFragment.BUTTON_TEXT, buttonText);
        BaseFragment page = getCurrentPage();
        // The message page replaces the top page unless that is the only one; for example [share,
        // APK install] becomes [share, message], so back returns to the share page.
        if (page != null && mPages.size() > 1) {
            mPages.remove(page);
            getSupportFragmentManager().beginTransaction().remove(page).commitAllowingStateLoss();
        }
        pushPage(new GenericMessageFragment(), args);
    }

    private void showConnectFailedDialog() {
        GenericDialog dialog = new GenericDialog(this);
        dialog.setTitle(getString(R.string.connect_failed_title))
                .setMessage(getString(R.string.connect_failed_message))
                .setButtonsText(getString(R.string.generic_dialog_positive), "")
                .setClickListener(v -> {
                    dialog.dismiss();
                    mLastAction = ACTION_BACK_TO_MAIN;
                    showMainPage();
                })
                .setSizeRatio(0.8f, 0.3f)
                .show();
    }

    // Called by SenderBinder on the main thread.

    public void showLoginPage() {
        showRootPage(new LoginFragment());
    }

    public void showSharePage() {
        showRootPage(new ShareFragment());
        // Safe because pushPage updated mPages synchronously, so the top page is the one just
        // created.
        mShareFragment = (ShareFragment) getCurrentPage();
    }

    /**
     * The connection to the receiver dropped: while connecting this is a failed connect,
     * otherwise the room list comes back.
     */
    public void onConnectionLost(boolean whileConnecting) {
        if (whileConnecting) {
            mLastAction = ACTION_POP_CONNECT_FAILED_DIALOG;
            showConnectFailedDialog();
        } else if (!mPages.isEmpty()) {
            mLastAction = ACTION_BACK_TO_MAIN;
            showMainPage();
        }
    }

    public void onRemoteStreamingStartResult(boolean result) {
        // Read before showMessagePage or pushPage can change the pages.
        int function = getActiveFunction();
        if (!result) {
            showMessagePage(android.R.drawable.ic_dialog_alert, getString(R.string.remote_view_failed_message), getString(R.string.generic_dialog_positive));
        } else if (function == ShareFragment.FUNCTION_REMOTE_VIEW) {
            pushPage(new RemoteViewFragment(), null);
        } else if (function == ShareFragment.FUNCTION_SCREEN_CONTROL) {
            pushPage(new ScreenControlFragment(), null);
        }
    }

    // SenderServiceCallback: each goes to the page that handles it, when that page is on screen.

    @Override
    public int getActiveFunction() {
        return mShareFragment == null ? ShareFragment.FUNCTION_NONE : mShareFragment.getActiveFunction();
    }

    @Override
    public int getFileShareState() {
        BaseFragment page = getCurrentPage();
        return page instanceof FileShareFragment ? ((FileShareFragment) page).getState() : FileShareFragment.STATE_NONE;
    }

    @Override
    public void openCamera() {
        if (getCurrentPage() instanceof CameraFragment) {
            ((CameraFragment) getCurrentPage()).openCamera();
        }
    }

    @Override
    public void stopCameraStream() {
        // Every page is checked, not just the top one, so the camera closes even when another page
        // covers it.
        for (BaseFragment page : mPages) {
            if (page instanceof CameraFragment) {
                ((CameraFragment) page).stopCameraStream();
            }
        }
    }

    @Override
    public void startFileTransmission() {
        if (getCurrentPage() instanceof FileShareFragment) {
            ((FileShareFragment) getCurrentPage()).startFileTransmission();
        }
    }

    @Override
    public void stopFileSharing() {
        if (getCurrentPage() instanceof FileShareFragment) {
            ((FileShareFragment) getCurrentPage()).stopFileSharing();
        }
    }

    public void updateFileShareList() {
        // Updated wherever it sits, so a covered file share page is current when shown again.
        for (BaseFragment page : mPages) {
            if (page instanceof FileShareFragment) {
                ((FileShareFragment) page).updateFileShareList();
            }
        }
    }

    @Override
    public void onReceiveFilesProgress(int progress) {
        Log.d(TAG, "onReceiveFilesProgress: " + progress);
    }

    @Override
    public void onReceiveFilesDone() {
        BaseFragment page = getCurrentPage();
        if (page instanceof FileShareFragment) {
            ((FileShareFragment) page).onReceiveFilesDone();
        } else if (page instanceof ApkInstallFragment) {
            ((ApkInstallFragment) page).onReceiveFilesDone();
        }
    }

    private VideoControlFragment getVideoControlPage() {
        BaseFragment page = getCurrentPage();
        return page instanceof VideoControlFragment ? (VideoControlFragment) page : null;
    }

    @Override
    public void stopVideoPlayback() {
        if (getVideoControlPage() != null) {
            getVideoControlPage().stopVideoPlayback();
        }
    }

    @Override
    public void pauseVideoPlayback(boolean isPause) {
        if (getVideoControlPage() != null) {
            getVideoControlPage().pauseVideoPlayback(isPause);
        }
    }

    @Override
    public void muteVideoPlayback(boolean isMute, int reason) {
        if (getVideoControlPage() != null) {
            getVideoControlPage().muteVideoPlayback(isMute, reason);
        }
    }

    @Override
    public void seekToVideoPlayback(int value) {
        if (getVideoControlPage() != null) {
            getVideoControlPage().seekToVideoPlayback(value);
        }
    }

    @Override
    public void volumeUpDownVideoPlayback(int volume) {
        if (getVideoControlPage() != null) {
            getVideoControlPage().setVolumeOnVideoPlayback(volume);
        }
    }

    @Override
    public void fullscreenVideoPlayback(boolean fullscreen) {
        if (getVideoControlPage() != null) {
            getVideoControlPage().fullscreenVideoPlayback(fullscreen);
        }
    }

    @Override
    public void isSomeoneSharing(boolean isSharing) {
        Log.d(TAG, "isSomeoneSharing: " + isSharing);
    }

    @Override
    public void onAuthResult(int result) {
        if (getCurrentPage() instanceof LoginFragment) {
            ((LoginFragment) getCurrentPage()).onAuthResult(result);
        }
    }

    @Override
    public void setMirroring(boolean enable) {
        if (mShareFragment != null) {
            mShareFragment.enableMirroring(enable);
        }
    }

    @Override
    public void onRemoteControlSetupResult(int result, int role, boolean isTouch, boolean isKeyBoard, boolean isForceLock, boolean isSimulateTouch, boolean isSimulateKeyBoard, boolean isAudio, boolean isCamera, boolean isRemoteControl, boolean isLock, int x, int y) {
        // Only the screen size is used here; the other setup values are ignored by this activity.
        if (getCurrentPage() instanceof ScreenControlFragment) {
            ((ScreenControlFragment) getCurrentPage()).setRemoteScreenSize(x, y);
        }
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        for (BaseFragment page : mPages) {
            // The share page gets moderation events even when covered, and the top page gets them
            // as well; a share page on top is called only once because each page is visited once.
            if (page instanceof ModerationEvents && (page == mShareFragment || page == getCurrentPage())) {
                ((ModerationEvents) page).onModerationRequestControl(action, permission);
            }
        }
    }

    @Override
    public void onModerationRoleChangeResult(int role) {
        for (BaseFragment page : mPages) {
            if (page instanceof ModerationEvents && (page == mShareFragment || page == getCurrentPage())) {
                ((ModerationEvents) page).onModerationRoleChanged(role);
            }
        }
    }

    @Override
    public void showRemoteTextKeyboard() {
        if (getCurrentPage() instanceof SmartControlFragment) {
            ((SmartControlFragment) getCurrentPage()).showRemoteTextKeyboard();
        }
    }

    @Override
    public void hideRemoteTextKeyboard() {
        if (getCurrentPage() instanceof SmartControlFragment) {
            ((SmartControlFragment) getCurrentPage()).hideRemoteTextKeyboard();
        }
    }

    @Override
    public void onStreamingStateNotify(int state, int reason, String value) {
        if (getCurrentPage() instanceof StreamingEvents) {
            ((StreamingEvents) getCurrentPage()).onStreamingStateNotify(state, reason, value);
        }
    }
}
