/*
 * Drives the sender's main share menu. Each menu button either broadcasts an intent asking
 * MainActivity to show another page or calls the sender binder directly, and records the chosen
 * function in mActiveFunction, which other code reads or resets through getActiveFunction and
 * setActiveFunction. onCreateView must run before onActivityCreated, which wires the listeners,
 * titles the page with the current room, lays out the menus through reorderMenus and applies the
 * current moderation state. Later moderation callbacks enable or disable menu buttons and show or
 * hide the presenter message, always by posting to the views or running on the UI thread.
 */
package com.britevel.sender;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ModerationEvents so role and lock changes can be delivered here. onActivityCreated
 * also calls both handlers once with the binder's current values.
 */
public class ShareFragment extends BaseFragment implements ModerationEvents {
    private static final String TAG = "ShareFragment";

    /**
     * Identifiers for the function the user last chose. They are only stored in mActiveFunction
     * and returned by getActiveFunction. This class does not use them as menu indices; menu
     * positions come from PersonalizeAdapter.MENU_TYPE_* instead.
     */
    public static final int FUNCTION_NONE           = 0;
    public static final int FUNCTION_MIRRORING      = 1;
    public static final int FUNCTION_REMOTE_VIEW    = 2;
    public static final int FUNCTION_PHOTO          = 3;
    public static final int FUNCTION_DOCUMENT       = 4;
    public static final int FUNCTION_VIDEO          = 5;
    public static final int FUNCTION_CAMERA         = 6;
    public static final int FUNCTION_SMART_CONTROL  = 7;
    public static final int FUNCTION_APK_INSTALL    = 8;
    public static final int FUNCTION_SCREEN_CONTROL = 9;
    public static final int FUNCTION_PERSONALIZE    = 10;
    public static final int FUNCTION_SETTINGS       = 11;

    /**
     * Holds this fragment so the anonymous click listener can pass it to the camera permission
     * helper, because inside the listener `this` is the listener itself.
     */
    private Fragment mFragment;
    private MainActivity mMainActivity;
    private WpsPageTitleView mWpsPageTitleView;
    private ImageTextButton mMirrorButton;
    private TextView mModerationMessage;

    /**
     * Stays null until onCreateView runs. enableMenuItem checks it, so a moderation callback that
     * arrives before the view exists changes nothing.
     */
    private View mViewRoot = null;
    private int mActiveFunction = FUNCTION_NONE;

    /**
     * One listener is shared by every menu button and both title buttons, and it dispatches on the
     * clicked view's id. A view whose id is not listed falls through with no effect.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case R.id.ptv_left_button:
                    Log.d(TAG, "ptv_left_button");
                    // The left title button clears the active function before asking the activity
                    // to return to the main page.
                    mActiveFunction = FUNCTION_NONE;
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                    break;

                case R.id.ptv_right_button:
                    Log.d(TAG, "ptv_right_button");
                    mActiveFunction = FUNCTION_SETTINGS;
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_POP_SETTINGS_PAGE"));
                    break;

                case R.id.share_mirror:
                    Log.d(TAG, "share_mirror");
                    // Mirroring goes through enableMirroring so the stream start and the active
                    // function are always set together.
                    enableMirroring(true);
                    break;

                case R.id.share_remote_view:
                    Log.d(TAG, "share_remote_view");
                    mActiveFunction = FUNCTION_REMOTE_VIEW;
                    // Remote view and screen control make the same binder call. Only
                    // mActiveFunction tells the two apart afterwards.
                    mMainActivity.getSenderBinder().startRemoteView();
                    break;

                case R.id.share_screen_control:
                    Log.d(TAG, "share_screen_control");
                    mActiveFunction = FUNCTION_SCREEN_CONTROL;
                    mMainActivity.getSenderBinder().startRemoteView();
                    break;

                case R.id.share_photo:
                    // Show photo page
                    Log.d(TAG, "share_photo");
                    mActiveFunction = FUNCTION_PHOTO;
                    intent = new Intent("com.britevel.sender.action.ACTION_POP_PHOTO_SHARE_PAGE");
                    // Photo and document broadcast the same action. The SHARE_TYPE extra is what
                    // tells the receiving page which kind of file to offer.
                    intent.putExtra(FileShareFragment.SHARE_TYPE, FileShareFragment.SHARE_TYPE_PHOTO);
                    mMainActivity.sendBroadcast(intent);
                    break;

                case R.id.share_document:
                    // Show document page
                    Log.d(TAG, "share_document");
                    mActiveFunction = FUNCTION_DOCUMENT;
                    intent = new Intent("com.britevel.sender.action.ACTION_POP_PHOTO_SHARE_PAGE");
                    intent.putExtra(FileShareFragment.SHARE_TYPE, FileShareFragment.SHARE_TYPE_PDF);
                    mMainActivity.sendBroadcast(intent);
                    break;

                case R.id.share_video:
                    Log.d(TAG, "share_video");
                    mActiveFunction = FUNCTION_VIDEO;
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_POP_VIDEO_SHARE_PAGE"));
                    break;

                case R.id.share_personalize:
                    Log.d(TAG, "share_personalize");
                    mActiveFunction = FUNCTION_PERSONALIZE;
                    intent = new Intent("com.britevel.sender.action.ACTION_POP_PERSONALIZE_PAGE");
                    mMainActivity.sendBroadcast(intent);
                    break;

                case R.id.share_camera:
                    Log.d(TAG, "share_camera");
                    // When the check returns false, the click stops here and mActiveFunction keeps
                    // its old value. The camera page is then opened from
                    // onRequestPermissionsResult, but only if the grant arrives with
                    // REQUEST_CODE_CAMERA.
                    if (!Utilities.checkAndRequestCameraPermission(mFragment))
                        return;

                    mActiveFunction = FUNCTION_CAMERA;
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_POP_CAMERA_PAGE"));
                    break;

                case R.id.share_smart_control:
                    Log.d(TAG, "share_smart_control");
                    mActiveFunction = FUNCTION_SMART_CONTROL;
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_POP_SMART_CONTROL_PAGE"));
                    break;

                case R.id.share_apk_install:
                    Log.d(TAG, "share_apk_install");
                    mActiveFunction = FUNCTION_APK_INSTALL;
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_POP_APK_INSTALL_PAGE"));
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mFragment = this;
        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        mMainActivity = (MainActivity)getActivity();
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mViewRoot = inflater.inflate(R.layout.share_page, container, false);
        // Looked up here so the moderation handlers can use it. They dereference it without a null
        // check, so onCreateView must have run first.
        mModerationMessage = mViewRoot.findViewById(R.id.share_page_moderator_message);
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mViewRoot is already inflated and every findViewById below
        // expects its id to exist in share_page.
        mWpsPageTitleView = mViewRoot.findViewById(R.id.share_page_top_menu);
        mWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.LEFT_IMAGE_BUTTON, btnClickListener);
        mWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.RIGHT_IMAGE_BUTTON, btnClickListener);

        // Setup each button
        mMirrorButton = mViewRoot.findViewById(R.id.share_mirror);
        mMirrorButton.setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_remote_view).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_photo).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_document).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_video).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_personalize).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_camera).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_smart_control).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_apk_install).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_screen_control).setOnClickListener(btnClickListener);

        // The room info and its hostname must be non-null here. For an IP connection whose
        // hostname equals the fixed placeholder name, the title shows the IP address; otherwise it
        // shows the hostname.
        RoomInfo room = mMainActivity.getCurrentRoomInfo();
        if (room.isIpConnection && room.hostname.equals("Super Receiver"))
            mWpsPageTitleView.setCenterText(room.ip);
        else
            mWpsPageTitleView.setCenterText(room.hostname);

        // Lays out the menus in the order saved in settings. reorderMenus copies the list, so the
        // stored settings list is not modified.
        reorderMenus(mMainActivity.getSettingsManager().getSettingsInfo().PERSONALIZE_MENU);
        // Apply the current role and lock right away, so the message, APK install and the locked
        // menus are correct before any change arrives.
        onModerationRoleChanged(mMainActivity.getSenderBinder().getModerationRole());
        // The two handlers touch different buttons, so their order does not change the result.
        // Passing LOCK with the stored permission rebuilds the enabled state from scratch; for
        // example, a permission of 0 leaves every lockable menu enabled.
        onModerationRequestControl(SenderManager.MODERATION_CONTROL_LOCK, mMainActivity.getSenderBinder().getModerationPermission());
        // Runs last, after reorderMenus has queued its layout work; it only changes text size and
        // margins, not visibility.
        rescaleSize();
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        Log.v(TAG, "onRequestPermissionsResult");
        // Only the camera request is handled here; any other request code goes to the base
        // implementation.
        if (requestCode == Utilities.REQUEST_CODE_CAMERA) {
            // Requires exactly one result and that it is granted. An empty array, as returned when
            // the request is cancelled, is treated as a denial and shows the explanation dialog.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mActiveFunction = FUNCTION_CAMERA;
                mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_POP_CAMERA_PAGE"));
            } else {
                Log.i(TAG, "onRequestPermissionsResult: camera permission has been denied by user");
                Utilities.showRequestPermissionDialog(getContext(), getString(R.string.generic_dialog_access_camera_permission_message));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onModerationRoleChanged(int newRole) {
        Log.v(TAG, "onModerationRoleChanged: role = " + newRole);
        // Presenter shows the message and disables APK install. Attendee hides the message and
        // re-enables APK install. Moderator leaves both as they were, and any other value is
        // ignored.
        switch (newRole) {
            case SenderManager.MODERATION_ROLE_PRESENTER:
                // post runs the visibility change on the view's UI thread, whichever thread
                // delivered the callback.
                mModerationMessage.post(() -> mModerationMessage.setVisibility(View.VISIBLE));
                enableMenuItem(R.id.share_apk_install, false);
                break;

            case SenderManager.MODERATION_ROLE_ATTENDEE:
                mModerationMessage.post(() -> mModerationMessage.setVisibility(View.GONE));
                enableMenuItem(R.id.share_apk_install, true);
                break;

            case SenderManager.MODERATION_ROLE_MODERATOR:
                break;
        }
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + action + ", permission = " + permission);
        // Only UNLOCK and LOCK are handled; any other action leaves every menu as it is.
        switch (action) {
            // Action 10 re-enables every menu that action 9 can disable. APK install is left
            // alone because onModerationRoleChanged controls it separately.
            case SenderManager.MODERATION_CONTROL_UNLOCK:
                enableMenuItem(R.id.share_mirror, true);
                enableMenuItem(R.id.share_photo, true);
                enableMenuItem(R.id.share_document, true);
                enableMenuItem(R.id.share_video, true);
                enableMenuItem(R.id.share_camera, true);
                enableMenuItem(R.id.share_remote_view, true);
                enableMenuItem(R.id.share_screen_control, true);
                enableMenuItem(R.id.share_smart_control, true);
                break;

            case SenderManager.MODERATION_CONTROL_LOCK:
                // Each permission bit set disables the matching menus
                boolean permitAll = ((permission & SenderManager.MODERATION_PERMISSION_PROJECTION) == 0);
                enableMenuItem(R.id.share_mirror, permitAll);
                enableMenuItem(R.id.share_photo, permitAll);
                enableMenuItem(R.id.share_document, permitAll);
                enableMenuItem(R.id.share_video, permitAll);
                enableMenuItem(R.id.share_camera, permitAll);
                enableMenuItem(R.id.share_remote_view, (permission & SenderManager.MODERATION_PERMISSION_REMOTEVIEW) == 0);
                enableMenuItem(R.id.share_screen_control, (permission & SenderManager.MODERATION_PERMISSION_SCREENCONTROL) == 0);
                enableMenuItem(R.id.share_smart_control, (permission & SenderManager.MODERATION_PERMISSION_SMARTCONTROL) == 0);
                break;
        }
    }

    private void rescaleSize() {
        // Text size is 2% of the screen height and the margin is 2% of the width, truncated by the
        // int cast. For example, a height of 1080 gives 21 and a width of 1920 gives 38.
        int fontSize = (int)(Utilities.getScreenSize(getContext()).getHeight() * 0.02f);
        int margin = (int)(Utilities.getScreenSize(getContext()).getWidth() * 0.02f);
        TypedArray arr = getContext().getResources().obtainTypedArray(R.array.menu_resource_ids);
        int length = arr.length();
        for (int i = 0 ; i < length ; i++) {
            // Array entries that do not resolve to a resource return 0 and are skipped. Every
            // other id must exist in the inflated view, because the result is used without a null
            // check.
            int id = arr.getResourceId(i, 0);
            if (id > 0) {
                ImageTextButton item = mViewRoot.findViewById(id);
                item.setTextSize(fontSize);
                item.setTextHorizontalMargin(margin);
            }
        }
        // The TypedArray is released as soon as the ids have been read.
        arr.recycle();
    }

    /**
     * Does nothing when the view is not yet created or the id is not in it. Otherwise it posts
     * setEnabled to the button's UI thread, so it is callable from any thread.
     */
    private void enableMenuItem(int resourceId, boolean enable) {
        if (mViewRoot != null) {
            ImageTextButton menu = mViewRoot.findViewById(resourceId);
            if (menu != null)
                menu.post(() -> menu.setEnabled(enable));
        }
    }

    public void reorderMenus(List<Integer> list) {
        // Copies the list so the removals and the appended entry do not change the caller's list,
        // which comes from the settings info.
        list = new ArrayList<>(list);
        // Each feature configured false drops its menu from the queue. Integer.valueOf forces
        // remove(Object), which removes the value itself; remove(int) would remove by position
        // instead.
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_REMOTE_VIEW) == FeatureManager.CONFIG_FALSE)
            list.remove(Integer.valueOf(PersonalizeAdapter.MENU_TYPE_REMOTE_VIEW));

        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_VIDEO_FILE_STREAMING) == FeatureManager.CONFIG_FALSE)
            list.remove(Integer.valueOf(PersonalizeAdapter.MENU_TYPE_VIDEO));

        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR) == FeatureManager.CONFIG_FALSE)
            list.remove(Integer.valueOf(PersonalizeAdapter.MENU_TYPE_SMART_CONTROL));

        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_APK_INSTALL_NEW) == FeatureManager.CONFIG_FALSE)
            list.remove(Integer.valueOf(PersonalizeAdapter.MENU_TYPE_APK_INSTALL));

        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_SCREEN_CONTROL) == FeatureManager.CONFIG_FALSE)
            list.remove(Integer.valueOf(PersonalizeAdapter.MENU_TYPE_SCREEN_CONTROL));

        // Personalize is always appended last, whatever the personalize list contains. If the
        // list already has it, it appears twice.
        list.add(Integer.valueOf(PersonalizeAdapter.MENU_TYPE_PERSONALIZE));
        Log.d(TAG, "reorderMenus: list = " + list);
        final List<Integer> queue = list;
        // Constraint changes must happen on the UI thread, so the whole layout pass is posted
        // there, and queue is final so the Runnable can capture it.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getContext returns null once the fragment is detached, and in that case nothing
                // is laid out. The size check only matters for an empty queue, which the appended
                // personalize entry already rules out.
                if (queue.size() > 0 && getContext() != null) {
                    TypedArray arr = getContext().getResources().obtainTypedArray(R.array.menu_resource_ids);
                    // MENU_TYPE_* values double as indices into R.array.menu_resource_ids, so that
                    // array must list the menus in the same order as the constants. The first
                    // queued entry's parent is taken as the layout that holds all menu buttons.
                    int resId = arr.getResourceId(queue.get(0), 0);
                    View firstMenu = mViewRoot.findViewById(resId);
                    ConstraintLayout layout = (ConstraintLayout)firstMenu.getParent();

                    // hide all menus
                    ConstraintSet constraintSet = new ConstraintSet();
                    // The first pass hides every menu in the resource array, including removed
                    // ones, so only the queued menus become visible again in the second pass.
                    constraintSet.clone(layout);
                    for (int i=0; i< arr.length(); i++) {
                        int id = arr.getResourceId(i, 0);
                        constraintSet.setVisibility(id, View.GONE);
                    }

                    // Applying the hidden state before cloning again means the second
                    // ConstraintSet starts from all-GONE constraints.
                    constraintSet.applyTo(layout);

                    // lay out the remaining menus in two columns around the center guideline
                    constraintSet = new ConstraintSet();
                    constraintSet.clone(layout);
                    // Even queue positions go in the left column and odd positions in the right.
                    // Positions 0 and 1 share the top row, and each later entry sits below the
                    // entry two places before it. With five entries, 0 and 1 form row one, 2 and 3
                    // form row two (below 0 and 1), and 4 is alone on the left below 2.
                    for (int i=0; i< queue.size(); i++) {
                        int id = arr.getResourceId(queue.get(i), 0);
                        if (i == 0) {
                            constraintSet.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                            constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                            constraintSet.connect(id, ConstraintSet.END, R.id.share_center_vertical_guideline, ConstraintSet.START);
                            // A bias of 0.8 between the parent start and the guideline pushes
                            // left-column items toward the center. The 0.2 bias used for the right
                            // column pushes them toward the center from the other side.
                            constraintSet.setHorizontalBias(id, 0.8f);
                        } else if (i == 1) {
                            constraintSet.connect(id, ConstraintSet.START, R.id.share_center_vertical_guideline, ConstraintSet.END);
                            constraintSet.connect(id, ConstraintSet.TOP, arr.getResourceId(queue.get(i-1), 0), ConstraintSet.TOP);
                            constraintSet.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                            constraintSet.setHorizontalBias(id, 0.2f);
                        } else {
                            if (i % 2 == 0) {
                                constraintSet.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                                constraintSet.connect(id, ConstraintSet.TOP, arr.getResourceId(queue.get(i-2), 0), ConstraintSet.BOTTOM);
                                constraintSet.connect(id, ConstraintSet.END, R.id.share_center_vertical_guideline, ConstraintSet.START);
                                constraintSet.setHorizontalBias(id, 0.8f);
                            } else {
                                constraintSet.connect(id, ConstraintSet.START, R.id.share_center_vertical_guideline, ConstraintSet.END);
                                constraintSet.connect(id, ConstraintSet.TOP, arr.getResourceId(queue.get(i-2), 0), ConstraintSet.BOTTOM);
                                constraintSet.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                                constraintSet.setHorizontalBias(id, 0.2f);
                            }
                        }
                        // Only queued ids are made visible again, so a menu that a feature switch
                        // removed stays GONE.
                        constraintSet.setVisibility(id, View.VISIBLE);

                    }
                    // All connections are applied in one step, after every queued menu has its
                    // constraints, and only then is the array released.
                    constraintSet.applyTo(layout);
                    arr.recycle();
                }
            }
        });
    }

    /**
     * True starts the stream and broadcasts for the mirroring control page; false stops the stream
     * and returns to the main page. mActiveFunction is updated first in both cases.
     */
    public void enableMirroring(boolean enable) {
        Log.d(TAG, "enableMirroring: enable = " + enable);
        mActiveFunction = enable ? FUNCTION_MIRRORING : FUNCTION_NONE;
        if (enable) {
            mMainActivity.getSenderBinder().startStream(1);
            mMainActivity.sendBroadcast(new Intent("com.optoma.sender.action.ACTION_POP_MIRRORING_CONTROL_PAGE"));
        } else {
            mMainActivity.getSenderBinder().stopStream();
            mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
        }
    }

    /**
     * Lets other pages reset or set the active function. The value is stored as given, without
     * checking that it is one of the FUNCTION_* constants.
     */
    public void setActiveFunction(int function) {
        mActiveFunction = function;
    }

    public int getActiveFunction() {
        return mActiveFunction;
    }
}
