/*
 * Shows local videos in a three-column grid with a slide-down group list for filtering, and hands
 * the chosen video to a playback control page by broadcast. Setup waits on read-storage
 * permission: onActivityCreated or onRequestPermissionsResult calls init, which wires the click
 * listener, gives both adapters one shared group list and starts the video adapter's scan. The
 * scan reports back through videoItemListener (a selected item, a new group, scan completion).
 * Picking a group through groupCallbackListener reloads the grid and closes the list. Moderation
 * callbacks toggle the moderator message and enable or dim the play button, and onDestroyView
 * detaches the adapters and empties the group list.
 */
package com.britevel.sender;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoShareFragment extends BaseFragment implements ModerationEvents {

    private static final String TAG ="VideoShareFragment";
    public static final int VIDEO_HTTP_LISTENING_PORT = 6120;
    /**
     * Resolved once, when the class is loaded, from the root of external storage as reported at
     * that moment.
     */
    public static final String VIDEO_SEARCHING_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Column count handed to the GridLayoutManager in init.
     */
    public static final int GRID_ITEM_NUMER_PER_ROW = 3;
    public static final int GRID_ITEM_SPACING = 5;

    /**
     * Lower-case file extensions in a fixed-size list backed by an array, so add or remove on it
     * throws UnsupportedOperationException.
     */
    public static List<String> unsupportedFormat = Arrays.asList("wmv", "ogv", "flv", "avi", "asf", "mpeg", "mpg", "ogg");

    private WpsPageTitleView mWpsPageTitleView;
    private View mViewRoot = null;
    private RecyclerView mVideoShareRecyclerView = null;
    private VideoShareAdapter mVideoShareAdapter = null;
    private RecyclerView mVideoGroupRecyclerView = null;
    private VideoGroupAdapter mVideoGroupAdapter = null;
    private ImageButton mPlayButton;
    private ImageButton mExitButton;
    private ImageButton mGroupExpansion;

    /**
     * Group names; init puts the "all" entry at index 0, and deInit clears the list so that a
     * later init starts again with a single "all" entry instead of two.
     */
    private List<String> mGroupList = new ArrayList<>();
    private TextView mVideoGroupText;
    private ConstraintLayout mVideoEmptyList;
    private MainActivity mMainActivity;
    /**
     * Location and name are concatenated to form the key that deSelectVideoItem receives; before
     * any selection both are null.
     */
    private String mSelectedVideoLocation;
    private String mSelectedVideoName;
    private int mSelectedVideoDurationInMilliSecond;
    private String mSelectedVideoDuration;
    /**
     * Decides whether the play button comes back when the group list slides away. It is set on
     * selection and cleared on play, on opening the list and on choosing a group.
     */
    private boolean isVideoItemSelected = false;
    private TextView mModerationMessage;

    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The cast requires the host activity to be MainActivity. The reference is used for
        // broadcasts, the sender binder and runOnUiThread.
        mMainActivity=(MainActivity)getActivity();

        // attachToRoot is false because the fragment attaches the returned view itself.
        mViewRoot = inflater.inflate(R.layout.video_share_page, container, false);
        mVideoShareRecyclerView = mViewRoot.findViewById(R.id.video_share_page_video_recycler_view);
        mVideoGroupRecyclerView = mViewRoot.findViewById(R.id.video_share_page_group_recycler_view);
        mVideoEmptyList = mViewRoot.findViewById(R.id.video_share_no_video_cl);
        mModerationMessage = mViewRoot.findViewById(R.id.video_share_page_moderator_message);
        mPlayButton = mViewRoot.findViewById(R.id.video_share_page_start);
        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        deInit();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // init() runs here only if read access is already granted; otherwise
        // onRequestPermissionsResult runs it later, so views set up in init() can still be null
        // while permission is pending. The play button, used below, is found in onCreateView.
        if(checkAndRequestStoragePermission())
        {
            init();
        }
        // Moderation state is applied even while permission is pending, because both handlers
        // touch only views found in onCreateView: the message view and the play button.
        onModerationRoleChanged(mMainActivity.getSenderBinder().getModerationRole());
        // Passing LOCK lets the current permission bits decide the button state instead of
        // enabling it outright.
        onModerationRequestControl(SenderManager.MODERATION_CONTROL_LOCK, mMainActivity.getSenderBinder().getModerationPermission());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.v(TAG, "onRequestPermissionsResult");

        if(requestCode == VideoShareFragment.REQUEST_CODE_READ_EXTERNAL_STORAGE)
        {
            // Exactly one result is expected, since only one permission is requested under this
            // code.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                init();
            }

            // This is the exact negation of the grant check above, so exactly one of the two
            // branches runs.
            if(grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                Log.i(TAG, "onRequestPermissionsResult: camera permission has been denied by user");

                // Leaves the page through the same broadcast the back button sends, then shows a
                // dialog explaining why access is needed.
                mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));

                Utilities.showRequestPermissionDialog(getContext(), getString(R.string.generic_dialog_access_local_video_permission_message));
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onModerationRoleChanged(int role) {
        Log.v(TAG, "onModerationRoleChanged: role = " + role);
        // The moderator role changes nothing, so the message keeps its last visibility, and
        // unknown roles are ignored. post runs the change on the UI thread whichever thread
        // reports it.
        switch (role)
        {
            case SenderManager.MODERATION_ROLE_ATTENDEE:
                mModerationMessage.post(() -> mModerationMessage.setVisibility(View.GONE));
                break;
            case SenderManager.MODERATION_ROLE_MODERATOR:
                break;
            case SenderManager.MODERATION_ROLE_PRESENTER:
                mModerationMessage.post(() -> mModerationMessage.setVisibility(View.VISIBLE));
                break;
        }
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + action + ", permission = " + permission);

        switch (action)
        {
            // Unlock enables the button whatever the permission bits; actions other than unlock
            // and lock are ignored.
            case SenderManager.MODERATION_CONTROL_UNLOCK:
                enableShareButton(true);
                break;
            case SenderManager.MODERATION_CONTROL_LOCK:
                // The button is disabled exactly when the projection bit is set. A permission
                // value containing that bit gives enable = false, and any value without it gives
                // true.
                boolean enable = !((permission & SenderManager.MODERATION_PERMISSION_PROJECTION) != 0);
                enableShareButton(enable);
                break;
        }
    }

    private void init()
    {
        // The play button stays hidden until onVideoItemSelect reports a choice.
        mPlayButton.setVisibility(View.INVISIBLE);
        mVideoGroupText = mViewRoot.findViewById(R.id.video_share_page_catagory);
        // The group selector starts disabled; onVideoItemScanComplete enables it only when the
        // scan found items.
        mVideoGroupText.setEnabled(false);
        mVideoGroupText.setText(R.string.video_share_category_all);
        mGroupExpansion = mViewRoot.findViewById(R.id.video_share_page_expansion);
        mWpsPageTitleView = mViewRoot.findViewById(R.id.video_share_page_top_menu);
        // The cast holds because getButton(LEFT_IMAGE_BUTTON) returns the title view's left
        // ImageButton.
        mExitButton = (ImageButton)mWpsPageTitleView.getButton(WpsPageTitleView.LEFT_IMAGE_BUTTON);

        // One listener serves all four controls and dispatches on the view id.
        mPlayButton.setOnClickListener(mClickListener);
        mExitButton.setOnClickListener(mClickListener);
        mVideoGroupText.setOnClickListener(mClickListener);
        mGroupExpansion.setOnClickListener(mClickListener);

        // layout video item
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), GRID_ITEM_NUMER_PER_ROW, GridLayoutManager.VERTICAL, false);
        mVideoShareRecyclerView.setLayoutManager(layoutManager);
        mVideoShareAdapter = new VideoShareAdapter(getContext(), videoItemListener);
        mVideoShareRecyclerView.setAdapter(mVideoShareAdapter);

        // The video adapter gets the same list object that the group adapter gets below, so groups
        // the scan adds are visible to both. Its init() starts the scan once the "all" entry and
        // the group adapter are in place, since the scan's group updates go to that adapter.
        mVideoShareAdapter.setGroupList(mGroupList);

        // layout group list
        mVideoGroupRecyclerView.setVisibility(View.INVISIBLE);
        LinearLayoutManager llManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mVideoGroupRecyclerView.setLayoutManager(llManager);
        mVideoGroupRecyclerView.setVisibility(View.INVISIBLE);
        mVideoGroupAdapter = new VideoGroupAdapter(getContext(), groupCallbackListener);
        // Added before the list reaches the group adapter, so "all" sits at index 0 when the scan
        // begins.
        mGroupList.add(getResources().getString(R.string.video_share_category_all));
        mVideoGroupAdapter.setGroupList(mGroupList);
        mVideoGroupRecyclerView.setAdapter(mVideoGroupAdapter);
        mVideoShareAdapter.init();
    }

    /**
     * Also works when init never ran, for example after permission was refused: the null checks
     * skip adapters that were never created. The group adapter is only detached, while the video
     * adapter also gets its own deInit.
     */
    public void deInit()
    {
        if(mVideoShareAdapter != null && mVideoShareRecyclerView != null)
        {
            mVideoShareAdapter.deInit();
            mVideoShareRecyclerView.setAdapter(null);
        }

        if(mVideoGroupAdapter != null && mVideoGroupRecyclerView != null)
        {
            mVideoGroupRecyclerView.setAdapter(null);
        }

        mGroupList.clear();
    }

    /**
     * Returns true when access is already granted. Otherwise it starts the system request and
     * returns false, and the result arrives in onRequestPermissionsResult.
     */
    private boolean checkAndRequestStoragePermission()
    {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_READ_EXTERNAL_STORAGE);
            return false;
        }
        return true;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.video_share_page_start:
                {
                    // Clears the selection and hides the button before the hand-off, so the grid
                    // shows no leftover selection when this page is shown again.
                    isVideoItemSelected =false;
                    mPlayButton.setVisibility(View.INVISIBLE);
                    mVideoShareAdapter.deSelectVideoItem(mSelectedVideoLocation+mSelectedVideoName);

                    // Extras carry location and name separately, and the duration both as int
                    // milliseconds and as display text.
                    Intent intent = new Intent("com.britevel.sender.action.ACTION_POP_VIDEO_CONTROL_PAGE");
                    intent.putExtra("VIDEO_LOCATION", mSelectedVideoLocation);
                    intent.putExtra("VIDEO_NAME", mSelectedVideoName);
                    intent.putExtra("VIDEO_DURATION_MS", mSelectedVideoDurationInMilliSecond);
                    intent.putExtra("VIDEO_DURATION", mSelectedVideoDuration);
                    getActivity().sendBroadcast(intent);
                }
                break;
                // The arrow and the group label both toggle the same menu.
                case R.id.video_share_page_expansion:
                    Log.v(TAG, "btnClickListener: video_share_page_expansion");
                    showGroupMenu();

                    break;
                case R.id.video_share_page_catagory:
                    Log.v(TAG, "btnClickListener: video_share_page_catagory");
                    showGroupMenu();

                    break;
                // This id belongs to the title view's left image button, which init stores as
                // mExitButton.
                case R.id.ptv_left_button:
                    Log.v(TAG, "btnClickListener: ptv_left_button");
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));

                    break;
            }
        }
    };

    /**
     * Each call flips the group list's state: it rotates the arrow, blocks or restores grid taps
     * and slides the list in or out.
     */
    private synchronized void showGroupMenu(){
        ConstraintLayout groupMenu = mViewRoot.findViewById(R.id.video_share_page_group_cl);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) groupMenu.getLayoutParams();
        // The menu height is 60% of the screen height; for example, a height of 1920 gives 1152.
        layoutParams.height = (int)(Utilities.getScreenSize(getContext()).getHeight() *0.60);
        groupMenu.setLayoutParams(layoutParams);

        ConstraintLayout topMenu = mViewRoot.findViewById(R.id.video_share_page_top_menu);
        // The arrow rotation goes through a ConstraintSet cloned from the view with the top-menu
        // id and applied back to it.
        ConstraintSet cSet = new ConstraintSet();
        cSet.clone(topMenu);
		
		float fromYDelta = 0;
		float toYDelta = 0;
        // The deltas are fractions of the parent's height. Opening animates from -1 to 0, so the
        // list starts one full parent height above its place and ends in place; closing runs from
        // 0 to -1.
        if(mVideoGroupRecyclerView.getVisibility() == View.INVISIBLE)
        {
			fromYDelta = -1;
            cSet.setRotationX(R.id.video_share_page_expansion, 180);
            mVideoGroupRecyclerView.setVisibility(View.VISIBLE);
            isVideoItemSelected = false;

            // Opening drops the current selection and makes grid items unclickable, so no video
            // can be chosen while the list covers the grid.
            mVideoShareAdapter.deSelectVideoItem(mSelectedVideoLocation+mSelectedVideoName);
            mVideoShareAdapter.setVideoItemClickable(false);
        }
        else{
			toYDelta = -1;
            cSet.setRotationX(R.id.video_share_page_expansion, 0);
            mVideoGroupRecyclerView.setVisibility(View.INVISIBLE);
            mVideoShareAdapter.setVideoItemClickable(true);

        }

        cSet.applyTo(topMenu);

        // slide the group list in from above, or back up when hiding it
        TranslateAnimation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, fromYDelta,Animation.RELATIVE_TO_PARENT, toYDelta);
        translate.setDuration(300);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility was switched before startAnimation, so INVISIBLE here means the list
                // is closing. Exit then returns, and play returns only while a video is still
                // selected.
                if(mVideoGroupRecyclerView.getVisibility() == View.INVISIBLE)
                {
                    mExitButton.setVisibility(View.VISIBLE);
                    if(isVideoItemSelected)
                    {
                        mPlayButton.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    mPlayButton.setVisibility(View.INVISIBLE);
                    mExitButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mVideoGroupRecyclerView.startAnimation(translate);
    }

    private VideoShareAdapter.VideoCallbackListener videoItemListener = new VideoShareAdapter.VideoCallbackListener() {
        @Override
        public void onVideoItemSelect(VideoInfo info) {
            Log.d(TAG, "onVideoSelect");

            // runOnUiThread runs the block at once when already on the UI thread, and otherwise
            // queues it there.
            mMainActivity.runOnUiThread(()-> {
                mSelectedVideoDuration = info.durationTime;
                // Narrowed to int for the VIDEO_DURATION_MS extra.
                mSelectedVideoDurationInMilliSecond = (int) info.durationInMillisecond;
                mSelectedVideoLocation = info.location;
                mSelectedVideoName = info.name;

                isVideoItemSelected = true;
                mPlayButton.setVisibility(View.VISIBLE);

            });
        }

        @Override
        public void onVideoGroupUpdate(int groupIndex) {
            // groupIndex must be a valid position in mGroupList, because get throws for any other
            // value.
            Log.d(TAG, "onVideoGroupUpdate: " + mGroupList.get(groupIndex) + " / total size: " + mGroupList.size());
            mVideoGroupAdapter.setGroupListNotify(groupIndex);
        }

        @Override
        public void onVideoItemScanComplete() {
            Log.d(TAG, "onVideoItemScanComplete");
            // show empty image
            mMainActivity.runOnUiThread(()-> {
                // An empty result shows the placeholder and removes the arrow; otherwise the
                // placeholder goes and both selector controls become usable.
                if (mVideoShareAdapter.getItemCount() == 0) {
                    mVideoEmptyList.setVisibility(View.VISIBLE);
                    mGroupExpansion.setVisibility(View.GONE);
                    mVideoGroupText.setEnabled(false);
                }
                else {
                    mVideoEmptyList.setVisibility(View.GONE);
                    mVideoGroupText.setEnabled(true);
                    mGroupExpansion.setEnabled(true);
                    mGroupExpansion.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    private VideoGroupAdapter.GroupCallbackListener groupCallbackListener = new VideoGroupAdapter.GroupCallbackListener() {
        @Override
        public void onVideoGroupSelect(String groupName) {
            Log.d(TAG, "onVideoGroupSelect");
            // Reloads the grid for the chosen group and shows the name with its folder part
            // stripped by the group adapter.
            mVideoShareAdapter.refreshVideoItemList(groupName);
            mVideoGroupText.setText(mVideoGroupAdapter.stripFolderName(groupName));
            // Cleared before the list closes, so the closing animation leaves the play button
            // hidden.
            isVideoItemSelected = false;

            mMainActivity.runOnUiThread(()->{
                // This call is made while the list is open, so it takes the closing branch, which
                // makes grid items clickable again.
                showGroupMenu();
            });
        }
    };

    public void enableShareButton(boolean enable)
    {
        Log.v(TAG, "enableShareButton: enable = " + enable);
        // The disabled state is shown at 40% opacity. post lets moderation callbacks call this
        // from any thread.
        mPlayButton.post(() -> {
            mPlayButton.setEnabled(enable);
            mPlayButton.setAlpha(enable ? 1.0f : 0.4f);
        });
    }
}
