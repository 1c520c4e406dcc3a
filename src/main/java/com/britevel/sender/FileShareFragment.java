/*
 * An Android screen that lets the user pick several photos or one PDF with the system content
 * chooser, has AsyncFileHandler save each pick into the cache directory, shows the saved copies in
 * a horizontal snapping gallery and streams them through the sender binder. onActivityCreated
 * launches the chooser; onActivityResult starts the save and builds the gallery; each
 * onSaveOneDone appends a Uri on the main thread, and onSaveAllDone lets moderation rules enable
 * the play button. The play button starts the stream and goes full screen; startFileTransmission
 * then sends the file paths and enters STATE_PLAY, after which every settled scroll sends the page
 * index. mState, mImageIndex and mUriList are shared by the click, scroll, save and moderation
 * callbacks.
 */
package com.britevel.sender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the save listener for AsyncFileHandler and also receives activity and moderation
 * events; the save callbacks post their view work to the main looper, so they do not depend on the
 * thread they arrive on.
 */
public class FileShareFragment extends BaseFragment implements AsyncFileHandler.OnSaveListener, ActivityEvents, ModerationEvents {

    private static final String TAG = "FileShareFragment";

    /**
     * Argument key read in onCreateView and unboxed straight to int, so the argument must be
     * present and hold one of the SHARE_TYPE_* values.
     */
    public static final String SHARE_TYPE = "SHARE_TYPE";
    public static final int SHARE_TYPE_NONE = 0;
    public static final int SHARE_TYPE_PHOTO = 1;
    public static final int SHARE_TYPE_PDF = 2;

    /**
     * STATE_PICKER is set when the chooser opens, STATE_GALLERY after a result or a stop,
     * STATE_EDIT before the editor is opened, and STATE_PLAY only in startFileTransmission.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_PICKER = 1;
    public static final int STATE_GALLERY = 2;
    public static final int STATE_EDIT = 3;
    public static final int STATE_PLAY = 4;

    /**
     * Matched in onActivityResult; results carrying any other request code are ignored apart from
     * the call to the superclass.
     */
    private static final int PICK_PHOTO_REQUEST_CODE = 2;

    private MainActivity mMainActivity;
    private View mViewRoot = null;
    private RecyclerView mRecyclerView;
    private FileShareAdapter mAdapter;
    /**
     * Passed to the adapter in initRecyclerView and appended to by onSaveOneDone; the edit and
     * play buttons do nothing while it is empty.
     */
    private List<Uri> mUriList = new ArrayList<>();
    private LinearSnapHelper mSnapHelper;
    /**
     * Zero-based index of the page on screen; the title shows it plus one, so index 2 of 5 reads
     * "3 / 5".
     */
    private int mImageIndex = 0;
    private int mState = STATE_NONE;
    private int mShareType = SHARE_TYPE_NONE;
    /**
     * Stays false until every file is saved; both the lock and unlock moderation branches require
     * it before the play button can be enabled.
     */
    private boolean mIsSaveAllDone = false;
    private WpsPageTitleView mTopWpsPageTitleView;
    private WpsPageTitleView mBottomWpsPageTitleView;
    private ConstraintLayout mStopLayout;
    private ImageButton mPlayButton;
    private TextView mModerationMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        mViewRoot =  inflater.inflate(R.layout.file_share_page, container, false);
        mShareType = (int) getArguments().get(SHARE_TYPE);
        mRecyclerView = mViewRoot.findViewById(R.id.file_share_page_recycler_view);
        mModerationMessage = mViewRoot.findViewById(R.id.file_share_page_moderator_message);
        Log.d(TAG, "onCreateView share type: " + mShareType);
        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mStopLayout = mViewRoot.findViewById(R.id.file_share_page_stop_layout);
        mTopWpsPageTitleView = mViewRoot.findViewById(R.id.file_share_page_top_menu);
        mBottomWpsPageTitleView = mViewRoot.findViewById(R.id.file_share_page_bottom_menu);
        mTopWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.LEFT_IMAGE_BUTTON, mTopMenuClickListener);
        mTopWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.RIGHT_IMAGE_BUTTON, mTopMenuClickListener);
        mBottomWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.LEFT_IMAGE_BUTTON, mBottomMenuClickListener);
        mBottomWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.RIGHT_IMAGE_BUTTON, mBottomMenuClickListener);

        mViewRoot.findViewById(R.id.file_share_page_stop).setOnClickListener(view -> {
            Log.v(TAG, "btnClickListener: file_share_page_stop");
            mMainActivity.getSenderBinder().stopStream();
            mStopLayout.setVisibility(View.GONE);
            setFullScreen(false);
            setState(STATE_GALLERY);
        });
        // The play button is the top bar's right button; it starts disabled and is enabled only
        // after onSaveAllDone and the moderation checks.
        mPlayButton = (ImageButton) mTopWpsPageTitleView.getButton(WpsPageTitleView.RIGHT_IMAGE_BUTTON);
        enableShareButton(false);

        // The action is later replaced with ACTION_GET_CONTENT, and setDataAndType replaces this
        // data Uri, so the launched chooser is filtered only by MIME type; photos allow multiple
        // selection.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (mShareType == SHARE_TYPE_PHOTO) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else if (mShareType == SHARE_TYPE_PDF) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "application/pdf");
            // A PDF is shown as a single item, so the bottom-left delete button is hidden for it.
            mBottomWpsPageTitleView.getButton(WpsPageTitleView.LEFT_IMAGE_BUTTON).setVisibility(View.GONE);
        }

        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
        setState(STATE_PICKER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // If a stream is already running, the picked files are not loaded; the app is sent
                // back to the main screen instead.
                if (mMainActivity.getSenderBinder().getStreamStatus() >= SenderService.STREAM_STATUS_STREAMING) {
                    Log.d(TAG, "onActivityResult: stream playing, back to main");
                    Intent intent = new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN");
                    mMainActivity.sendBroadcast(intent);
                    return;
                }
                // Cleared before the new save starts, so results from the previous pick are not
                // kept.
                mUriList.clear();
                AsyncFileHandler handler = new AsyncFileHandler(getContext());
                handler.setOnSaveListener(this);
                handler.setPath(mMainActivity.getCacheDir().toString());
                if (mShareType == SHARE_TYPE_PHOTO) {
                    List<Uri> imageUriList = new ArrayList<>();
                    // A multiple selection arrives as ClipData, while a single pick arrives only
                    // in getData, so both forms are checked.
                    if (data.getClipData() != null) {
                        int clipDataItemCount = data.getClipData().getItemCount();
                        for (int i = 0; i < clipDataItemCount; i++) {
                            Uri imageUri = data.getClipData().getItemAt(i).getUri();
                            Log.d(TAG, "onActivityResult: imageUri = " + imageUri.getPath());
                            imageUriList.add(imageUri);
                        }
                    } else if (data.getData() != null) {
                        imageUriList.add(data.getData());
                    }
                    if (!imageUriList.isEmpty()) {
                        handler.setImageUris(imageUriList);
                    }
                } else if (mShareType == SHARE_TYPE_PDF) {
                    if (data.getData() != null) {
                        handler.setPdfUri(data.getData());
                    }
                }
                // The save runs only when the handler reports it has something to save; with no
                // Uri set, the gallery is still built below but stays empty.
                if (handler.isReady()) {
                    handler.start();
                }
            } else {
                Intent intent = new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN");
                mMainActivity.sendBroadcast(intent);
            }
            // Runs for both an accepted and a cancelled pick. It runs on the main thread before
            // any posted onSaveOneDone runnable can execute, so the adapter exists by the time the
            // first saved Uri is added.
            initRecyclerView();
        }
    }

    @Override
    public boolean onBackPressed() {
        Log.v(TAG, "onBackPressed");
        // Back during playback stops the stream and restores the gallery layout, returning true to
        // consume the press; in every other state it returns false so the activity handles back
        // itself.
        if (mState == STATE_PLAY) {
            mMainActivity.getSenderBinder().stopStream();
            mStopLayout.setVisibility(View.GONE);
            setFullScreen(false);
            setState(STATE_GALLERY);
            return true;
        }
        return false;
    }

    /**
     * Builds a horizontal list whose LinearSnapHelper settles on one page at a time; the scroll
     * listener updates the page index whenever scrolling stops.
     */
    private void initRecyclerView() {
        setState(STATE_GALLERY);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new FileShareAdapter(getContext(), mUriList);
        mRecyclerView.setAdapter(mAdapter);
        mSnapHelper = new LinearSnapHelper();
        mRecyclerView.addOnScrollListener(mScrollListener);
        mSnapHelper.attachToRecyclerView(mRecyclerView);
        // Starts the counter at the first page; with nothing saved yet the title reads "1 / 0"
        // until onSaveOneDone adds items.
        setPageIndex(0);
    }

    @Override
    public synchronized void onSaveOneDone(Uri uri) {
        Log.v(TAG, "onSaveOneDone");
        // A null Uri or one with an empty path is dropped, so a failed save never becomes a
        // gallery page.
        if (uri == null || uri.getPath().isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.v(TAG, "onSaveOneDone: uri = " + uri.getPath());
            mUriList.add(uri);
            mRecyclerView.getAdapter().notifyDataSetChanged();
            // Re-applies the current index so the title picks up the new count; for example,
            // viewing page 1 while the third file lands shows "1 / 3".
            setPageIndex(mImageIndex);
        });
    }

    @Override
    public synchronized void onSaveAllDone() {
        Log.v(TAG, "onSaveAllDone");
        // The flag is set first, then the current role and permission are replayed as a lock
        // command, so the play button is re-evaluated with saving now finished.
        mIsSaveAllDone = true;
        onModerationRoleChanged(mMainActivity.getSenderBinder().getModerationRole());
        onModerationRequestControl(SenderManager.MODERATION_CONTROL_LOCK, mMainActivity.getSenderBinder().getModerationPermission());
    }

    @Override
    public void onModerationRoleChanged(int role) {
        Log.v(TAG, "onModerationRoleChanged: role = " + role);
        switch (role) {
            case SenderManager.MODERATION_ROLE_PRESENTER:
                // A presenter sees the moderation message except while a stream is playing, when
                // it stays hidden.
                mModerationMessage.post(() -> mModerationMessage.setVisibility(getState() == STATE_PLAY ? View.GONE : View.VISIBLE));
                break;
            case SenderManager.MODERATION_ROLE_ATTENDEE:
                mModerationMessage.post(() -> mModerationMessage.setVisibility(View.GONE));
                break;
        }
    }

    @Override
    public void onModerationRequestControl(int command, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + command + ", permission = " + permission);
        switch (command) {
            case SenderManager.MODERATION_CONTROL_LOCK:
                // Under a lock, the button is enabled only when the projection bit is clear in the
                // permission mask and all files are saved; an unlock requires only the saves.
                enableShareButton(((permission & SenderManager.MODERATION_PERMISSION_PROJECTION) == 0) && mIsSaveAllDone);
                break;
            case SenderManager.MODERATION_CONTROL_UNLOCK:
                enableShareButton(mIsSaveAllDone);
                break;
            default:
                break;
        }
    }

    /**
     * When the page changes, the old item is reset and the adapter is told the new position;
     * re-applying the same index only refreshes the title. For example, going from 1 to 2 resets
     * item 1 and shows "3 / n".
     */
    private synchronized void setPageIndex(int currentIndex) {
        Log.v(TAG, "setPageIndex: currentIndex = " + currentIndex + ", mImageIndex = " + mImageIndex);
        if (currentIndex != this.mImageIndex) {
            mAdapter.resetItem(this.mImageIndex);
            mAdapter.setCurrentPosition(currentIndex);
        }
        this.mImageIndex = currentIndex;
        mTopWpsPageTitleView.setCenterText((this.mImageIndex + 1) + " / " + mRecyclerView.getAdapter().getItemCount());
    }

    private void sendFileIndex(int currentIndex) {
        Log.v(TAG, "sendFileIndex: index = " + currentIndex);
        // Tells the receiving side which file to show, using CONTROL_STREAM_NONE together with the
        // index.
        mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_NONE, currentIndex);
    }

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Only a fully visible item counts as the current page; NO_POSITION (no page fully
                // on screen) leaves the index unchanged. The index is sent to the receiver only in
                // STATE_PLAY.
                int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                if (position != RecyclerView.NO_POSITION) {
                    setPageIndex(position);
                    Log.v(TAG, "onScrollStateChanged: position = " + position);
                    if (mState == STATE_PLAY) {
                        sendFileIndex(position);
                    }
                }
            }
        }
    };

    /**
     * Switches the adapter's display mode, rebinds every item and re-snaps to the current page.
     * After 200 ms, an animated constraint change either pins the content to the parent's top and
     * bottom or places it between the two menu bars.
     */
    private void setFullScreen(boolean fullScreen) {
        mAdapter.setFullScreen(fullScreen);
        mAdapter.notifyDataSetChanged();
        snapToPosition(mImageIndex);
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition((ConstraintLayout) mViewRoot);
                ConstraintLayout constraintLayout = (ConstraintLayout) mViewRoot;
                ConstraintSet set = new ConstraintSet();
                set.clone(constraintLayout);
                if (fullScreen) {
                    set.connect(R.id.file_share_page_content_cl, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                    set.connect(R.id.file_share_page_content_cl, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                } else {
                    set.connect(R.id.file_share_page_content_cl, ConstraintSet.TOP, R.id.file_share_page_top_menu, ConstraintSet.BOTTOM);
                    set.connect(R.id.file_share_page_content_cl, ConstraintSet.BOTTOM, R.id.file_share_page_bottom_menu, ConstraintSet.TOP);
                }
                set.applyTo(constraintLayout);
            }
        }, 200);
    }

    /**
     * scrollToPosition only brings the item into the layout; the posted step runs after the layout
     * pass so the item's view can be found, and then scrolls by the snap helper's remaining
     * distance to center it. If the view is still missing, the method logs and leaves the position
     * as it is.
     */
    private void snapToPosition(final int position) {
        mRecyclerView.scrollToPosition(position);
        mRecyclerView.post(() -> {
            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            View targetView = layoutManager.findViewByPosition(position);
            if (targetView == null) {
                Log.e(TAG, "snapToPosition: cant find target View for initial snap");
                return;
            }
            final int[] snapDistance = mSnapHelper.calculateDistanceToFinalSnap(layoutManager, targetView);
            if (snapDistance[0] != 0 || snapDistance[1] != 0) {
                mRecyclerView.scrollBy(snapDistance[0], snapDistance[1]);
            }
        });
    }

    private View.OnClickListener mTopMenuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // Top-left returns to the main screen by broadcast and resets the state to
                // gallery.
                case R.id.ptv_left_button:
                    Log.v(TAG, "mTopMenuClickListener: ptv_left_button");
                    Intent intent = new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN");
                    mMainActivity.sendBroadcast(intent);
                    setState(STATE_GALLERY);
                    break;
                // The play button starts the stream and shows the full-screen stop overlay;
                // STATE_PLAY itself is set later, by startFileTransmission.
                case R.id.ptv_right_button:
                    Log.v(TAG, "mTopMenuClickListener: ptv_right_button");
                    if (!mUriList.isEmpty()) {
                        mMainActivity.getSenderBinder().startStream(4);
                        mStopLayout.setVisibility(View.VISIBLE);
                        setFullScreen(true);
                    }
                    break;
            }
        }
    };
    private View.OnClickListener mBottomMenuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ptv_left_button:
                    Log.v(TAG, "mBottomMenuClickListener: ptv_left_button");
                    // Confirming removes the current page. When it is the only item, the app
                    // returns to the main screen without removing it. When it is the last of
                    // several, the view moves back one; for example, removing index 2 of 3 shows
                    // "2 / 2". Otherwise the same index now shows the following item.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.wps_dialog);
                    builder.setMessage(getString(R.string.file_share_delete_photo));
                    builder.setPositiveButton(getString(R.string.remove_photo_dialog_positive), (dialog, which) -> {
                        int index = mImageIndex;
                        int lastIndex = mRecyclerView.getAdapter().getItemCount() - 1;
                        if (lastIndex == 0) {
                            Intent intent = new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN");
                            mMainActivity.sendBroadcast(intent);
                        } else if (index == lastIndex) {
                            mAdapter.removeItem(index);
                            setPageIndex(index - 1);
                        } else {
                            mAdapter.removeItem(index);
                            setPageIndex(index);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.remove_photo_dialog_negative), null);
                    // The dialog cannot be dismissed without choosing one of its two buttons.
                    builder.setCancelable(false);
                    builder.show();
                    break;
                case R.id.ptv_right_button:
                    Log.v(TAG, "mBottomMenuClickListener: ptv_right_button");
                    // Editing needs a saved file; while the first one is still being saved the
                    // list is empty and the tap does nothing.
                    if (!mUriList.isEmpty()) {
                        // The state changes before the broadcast, and the current page's Uri is
                        // passed as a string under PHOTO_URI.
                        setState(STATE_EDIT);
                        Intent intent = new Intent("com.britevel.sender.action.ACTION_POP_PHOTO_EDIT_PAGE");
                        intent.putExtra("PHOTO_URI", mUriList.get(mImageIndex).toString());
                        mMainActivity.sendBroadcast(intent);
                    }
                    break;
            }
        }
    };

    /**
     * Resolves each Uri to a file through FileUtil. Uris that throw IOException are logged and
     * left out, so the path array can be shorter than mUriList. The paths are sent in list order
     * before the state becomes PLAY.
     */
    public void startFileTransmission() {
        Log.v(TAG, "startFileTransmission");
        String[] filePaths;
        List<String> filePathList = new ArrayList<>();
        for (Uri uri : mUriList) {
            Log.v(TAG, "startFileTransmission: uri = " + uri.getPath());
            File file;
            try {
                file = FileUtil.from(getContext(), uri);
                filePathList.add(file.getPath());
                Log.d(TAG, "startFileTransmission: file path: " + file.getPath());
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        filePaths = filePathList.toArray(new String[0]);
        mMainActivity.getSenderBinder().sendFilePaths(filePaths);
        setState(STATE_PLAY);
    }

    public void stopFileSharing() {
        Log.v(TAG, "stopFileSharing");
        // Acts only during playback. The view changes are queued on the stop layout, while the
        // state changes to gallery immediately.
        if (mState == STATE_PLAY) {
            mMainActivity.getSenderBinder().stopStream();
            mStopLayout.post(() -> {
                mStopLayout.setVisibility(View.GONE);
                setFullScreen(false);
            });
            setState(STATE_GALLERY);
        }
    }

    public void updateFileShareList() {
        Log.v(TAG, "updateFileShareList: mImageIndex = " + mImageIndex);
        // The null check skips the refresh when the view has not been created yet.
        if (mRecyclerView != null) {
            // The editor wrote over the item's own file, so the item is re-bound to its own Uri;
            // after a delete the index no longer matches the image_<n>.jpg file number.
            mAdapter.setItem(mImageIndex, mUriList.get(mImageIndex));
        }
    }

    /**
     * Once the receiver reports it has the files, it is sent the page the user is currently
     * viewing.
     */
    public void onReceiveFilesDone() {
        Log.v(TAG, "onReceiveFilesDone");
        sendFileIndex(mImageIndex);
    }

    public void enableShareButton(boolean enable) {
        Log.v(TAG, "enableShareButton: enable = " + enable);
        // The change is queued on the button itself; a disabled button is drawn at 40% opacity.
        mPlayButton.post(() -> {
            mPlayButton.setEnabled(enable);
            mPlayButton.setAlpha(enable ? 1.0f : 0.4f);
        });
    }

    /**
     * Only the gallery and play states change the moderation message: the gallery shows it to a
     * presenter, and playback hides it. Picker and edit states are only recorded.
     */
    private void setState(int state) {
        mState = state;
        switch (state) {
            case STATE_GALLERY:
                boolean enableModerationMessage = mMainActivity.getSenderBinder().getModerationRole() == SenderManager.MODERATION_ROLE_PRESENTER;
                mModerationMessage.post(() -> mModerationMessage.setVisibility(enableModerationMessage ? View.VISIBLE : View.GONE));
                break;
            case STATE_PLAY:
                mModerationMessage.post(() -> mModerationMessage.setVisibility(View.GONE));
                break;
        }
    }

    /**
     * Read by onModerationRoleChanged to keep the moderation message hidden during playback.
     */
    public int getState() {
        return mState;
    }
}
