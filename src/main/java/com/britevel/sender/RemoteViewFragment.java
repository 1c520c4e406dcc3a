/*
 * Shows the sender's remote view video full screen in landscape, with a draggable side menu that
 * slides a toolbar in from the left or right edge, and an optional editor. onCreateView wires the
 * views, the shared touch and click listeners and the editor callback, then after a delay asks the
 * activity for landscape. On a landscape configuration change the video is revealed and the
 * display metrics that the drag logic reads are refreshed. When the TextureView's surface is ready
 * it goes to the sender binder, which returns the stream size used to fit the video by aspect
 * ratio. Editor status, back presses, exit clicks and moderation lock requests decide when the
 * video is hidden or a back-to-main broadcast is sent, and onDestroyView undoes the orientation,
 * system UI and stream setup.
 */
package com.britevel.sender;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class RemoteViewFragment extends BaseFragment
        implements TextureView.SurfaceTextureListener,
                    RemoteViewEditTool.EditToolCallback,
                    ActivityEvents, ModerationEvents {
    private static final String TAG = "RemoteViewFragment";
    private static final int ANIMATE_DURATION_MS = 200;

    private MainActivity mMainActivity;
    private View mViewRoot = null;
    private TextureView mVideoView;
    private RemoteViewEditTool mEditor;
    private ConstraintLayout mEditorLayout;
    private ConstraintLayout mToolbar;
    private DisplayMetrics mDm;
    /**
     * Drag distance in raw pixels that a menu button must travel before a touch counts as moving
     * it: one thirtieth of the real display height, so 36 px on a display 1080 px tall.
     */
    private float mToolbarMoveThreshold;
    /**
     * Resource ids of the tool views inside the toolbar; obtained in onCreateView and recycled in
     * onDestroyView, so it is only valid between the two.
     */
    private TypedArray mToolbarArray;
    /**
     * Edge the toolbar docks to, one of ToolActiveSide; written by the menu button clicks and read
     * by setToolBarAnimation, where any value other than LEFT is laid out on the right.
     */
    private int mToolActiveSide;

    public RemoteViewFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        //to get senderBinder
        mMainActivity = (MainActivity) getActivity();
        mDm = new DisplayMetrics();
        // Real metrics include the system bar areas, matching the full-screen layout; heightPixels
        // feeds both the drag threshold and the bias fraction in btnTouchListener.
        mMainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(mDm);
        mToolbarMoveThreshold = (float)mDm.heightPixels / 30;
        mViewRoot = inflater.inflate(R.layout.remote_view_page, container, false);
        mVideoView = mViewRoot.findViewById(R.id.remote_view_video);
        mEditorLayout = mViewRoot.findViewById(R.id.remote_view_editor_layout);
        mToolbar = mViewRoot.findViewById(R.id.remote_view_toolbar_cl);
        mToolbarArray = getContext().getResources().obtainTypedArray(R.array.remote_view_tools);
        mToolActiveSide = ToolActiveSide.NONE;

        //setting editor
        mEditor = mViewRoot.findViewById(R.id.remote_view_page_editor);
        // The editor is shown only when the feature config equals CONFIG_TRUE; any other value
        // removes it from layout with GONE.
        int canEdit = FeatureManager.getInstance(getContext())
                .getFeatureConfig(FeatureManager.FEATURE_ADVANCED_REMOTE_VIEW);
        mEditor.setVisibility(canEdit == FeatureManager.CONFIG_TRUE ? View.VISIBLE : View.GONE);

        // The editor reports open and close through onStatusChanged and is handed the video, image
        // and paint views before initPaintValues is called.
        mEditor.setEditToolCallback(this);
        mEditor.setTextureView(mVideoView);
        mEditor.setImageView(mViewRoot.findViewById(R.id.remote_view_image));
        mEditor.setPaintView(mViewRoot.findViewById(R.id.remote_view_paint));
        mEditor.initPaintValues();

        int[] btnIds = {
                R.id.remote_view_menu_left_btn, R.id.remote_view_menu_right_btn, R.id.remote_view_tool_exit,
                R.id.remote_view_tool_collapse
        };
        // All four buttons share one touch listener and one click listener; the touch listener
        // returns false except on the release after a drag, so ordinary taps still reach
        // btnClickListener.
        for (int btnId : btnIds) {
            mViewRoot.findViewById(btnId).
                    setOnTouchListener(btnTouchListener);
        }
        for (int btnId : btnIds) {
            mViewRoot.findViewById(btnId).
                    setOnClickListener(btnClickListener);
        }
        mVideoView.setSurfaceTextureListener(this);

        //delay to set orientation for video and view animation
        mViewRoot.postDelayed(new Runnable() {
            public void run() {
                // getView() is null once the view has been destroyed during the delay, which stops
                // a late callback from forcing landscape after onDestroyView has restored
                // portrait.
                if (getView() != null)
                    mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }, getResources().getInteger(R.integer.animFlipTime));

        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Reverses the page setup: portrait orientation, default system UI and the remote view
        // stream on the sender binder. The typed array is recycled here and obtained again on the
        // next onCreateView.
        mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mMainActivity.setDefaultSystemUiVisibility();
        mMainActivity.getSenderBinder().stopRemoteView();
        mToolbarArray.recycle();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        //to full screen
        mMainActivity.hideSystemUI();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // The rotated display has a different height, so the metrics and the drag threshold are
        // recomputed here before any drag uses them.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");

            mVideoView.setVisibility(View.VISIBLE);
            mViewRoot.findViewById(R.id.remote_view_transition).setVisibility(View.GONE);
            mDm = new DisplayMetrics();
            mMainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(mDm);
            mToolbarMoveThreshold = (float)mDm.heightPixels / 30;
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.d(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT");
            mVideoView.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the menu buttons be dragged vertically. Down records the raw Y. A move farther than
     * mToolbarMoveThreshold, or any move once dragging has started, sets the left menu button's
     * vertical bias to the finger's fraction of the display height, clamped to 0.2..0.8. Example:
     * raw Y 100 on a 1080 px display gives 0.093, which is clamped to 0.2.
     */
    private View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
        // One listener instance serves all four buttons, so this state is shared by them and reset
        // on each ACTION_DOWN.
        boolean hasMovement = false;
        float downY = 0.0f;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    hasMovement = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // Returning true after a drag consumes the release, so the view's own touch
                    // handling never performs the click and the menu does not open at the end of a
                    // drag.
                    if (hasMovement) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Depends on mDm, set when the view is created and again once a landscape
                    // configuration change has arrived; the raw Y is turned into a 0..1 fraction of
                    // the display height.
                    float newPos = event.getRawY() / mDm.heightPixels;
                    if (Math.abs(event.getRawY() - downY) > mToolbarMoveThreshold || hasMovement) {
                        newPos = Math.max(0.2f, Math.min(0.8f, newPos));
                        ConstraintLayout viewGroup = mViewRoot.findViewById(R.id.remote_view_page_cl);
                        ConstraintSet set = new ConstraintSet();
                        set.clone(viewGroup);
                        set.setVerticalBias(R.id.remote_view_menu_left_btn, newPos);
                        set.applyTo(viewGroup);
                        hasMovement = true;
                    }
                    break;
            }
            return false;
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Menu buttons record which side was tapped and slide the toolbar in on that side;
            // collapse slides it back out toward the side last recorded.
            switch (v.getId()) {
                case R.id.remote_view_menu_left_btn:
                case R.id.remote_view_menu_right_btn:
                    Log.d(TAG, "btnClickListener: remote_view_menu_left_btn/remote_view_menu_right_btn");
                    mToolActiveSide = v.getId() == R.id.remote_view_menu_left_btn ?
                            ToolActiveSide.LEFT : ToolActiveSide.RIGHT;
                    setToolBarAnimation(mToolbar, true);
                    break;
                case R.id.remote_view_tool_exit:
                    Log.d(TAG, "btnClickListener: remote_view_tool_exit");
                    // With the editor open, exit first goes through showClearAllDialog, and the
                    // back-to-main broadcast is sent only when that returns false; with the editor
                    // closed, exit broadcasts at once.
                    if (mEditorLayout.getVisibility() == View.VISIBLE) {
                        if (!mEditor.showClearAllDialog(false)) {
                            mMainActivity.sendBroadcast(
                                    new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                        }
                    }
                    else {
                        mMainActivity.sendBroadcast(
                                new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                    }
                    break;
                case R.id.remote_view_tool_collapse:
                    Log.d(TAG, "btnClickListener: remote_view_tool_collapse");
                    setToolBarAnimation(mToolbar, false);
                    break;
            }
        }
    };

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable: width = " + width + ", height = " + height);
        Surface surface = new Surface(surfaceTexture);
        // The binder takes the new Surface and returns the stream size, with width in element 0
        // and height in element 1, which drives the fit below.
        int[] streamSize = mMainActivity.getSenderBinder().setRemoteViewSurface(surface);

        float streamSizeAspect = (float)streamSize[0] / streamSize[1];
        float layoutAspect = (float)width / height;

        int outWidth, outHeight;

        // Fits the stream inside the view while keeping its aspect ratio. Example: a 1920x1080
        // stream (1.78) in a 1600x1000 view (1.6) is wider, so it becomes 1600x900; in a 2000x1000
        // view (2.0) it becomes 1777x1000.
        if (streamSizeAspect > layoutAspect) {
            //Thinner than layout view
            outWidth = width;
            outHeight = (int)(width / streamSizeAspect);
        }
        else {
            outWidth = (int)(height * streamSizeAspect);
            outHeight = height;
        }

        Log.d(TAG, "onSurfaceTextureAvailable: layout size: " + width + "x" + height);
        Log.d(TAG, "onSurfaceTextureAvailable: stream size: " + streamSize[0] + "x" + streamSize[1]);
        Log.d(TAG, "onSurfaceTextureAvailable: out size: " + outWidth + "x" + outHeight);
        // The fitted size is applied as fixed width and height constraints on the TextureView
        // within remote_view_page_cl.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout viewGroup = mViewRoot.findViewById(R.id.remote_view_page_cl);
                ConstraintSet set = new ConstraintSet();
                set.clone(viewGroup);
                set.constrainWidth(mVideoView.getId(), outWidth);
                set.constrainHeight(mVideoView.getId(), outHeight);
                set.applyTo(viewGroup);
            }
        });

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged: width = " + width + ", height = " + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public boolean onBackPressed() {
        Log.v(TAG, "onBackPressed");
        if (mEditorLayout.getVisibility() == View.VISIBLE) {
            // Returns what showClearAllDialog returns while the editor layout is visible, and
            // false otherwise.
            return mEditor.showClearAllDialog(false);
        }
        return false;
    }

    @Override
    public void onStatusChanged(int status) {
        Log.d(TAG, "onStatusChanged: status = " + status);
        
        // Status values other than open and close leave both visibilities unchanged.
        if (status == RemoteViewEditTool.EDIT_TOOL_STATUS_OPEN) {
            mVideoView.setVisibility(View.GONE);
            mEditorLayout.setVisibility(View.VISIBLE);
        }
        else if (status == RemoteViewEditTool.EDIT_TOOL_STATUS_CLOSE) {
            mVideoView.setVisibility(View.VISIBLE);
            mEditorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Docks the toolbar and its tools to the active side, then plays a slide and fade in or out.
     * Both ConstraintSets are applied before the animation starts, so the slide begins from the
     * new docking edge.
     */
    private void setToolBarAnimation(final View toolbar, final boolean trackIn) {
        final int toolbarWidth = toolbar.getWidth();
        //Constraint mToolbar from min to max
        ConstraintLayout parent = (ConstraintLayout)mToolbar.getParent();
        ConstraintSet set = new ConstraintSet();
        int mode;
        int endVal = 0;
        // Off-screen distance is twice the toolbar width, negated for the left side. Example: a
        // width of 150 on the left gives -300, so sliding in animates X from -300 to 0 and
        // collapsing from 0 to -300; on the right it is +300.
        int startVal = toolbarWidth * 2;

        startVal *= mToolActiveSide == ToolActiveSide.LEFT ? -1 : 1;
        int fromXVal = trackIn ? startVal : endVal;
        int toXVal = trackIn ? endVal : startVal;

        // The toolbar loses both horizontal constraints and is pinned to the parent's start or end
        // only; 0 here is ConstraintSet.PARENT_ID.
        set.clone(parent);
        set.clear(mToolbar.getId(), ConstraintSet.START);
        set.clear(mToolbar.getId(), ConstraintSet.END);

        mode = mToolActiveSide == ToolActiveSide.LEFT ?
                ConstraintSet.START : ConstraintSet.END;
        set.connect(mToolbar.getId(), mode, 0, mode);
        set.applyTo(parent);

        set = new ConstraintSet();
        set.clone(mToolbar);

        // Each listed tool is pinned to the same side inside the toolbar; the collapse button is
        // turned 180 degrees on Y for the left side and left unturned for the right.
        for (int i = 0; i < mToolbarArray.length(); ++i) {
            int viewId = mToolbarArray.getResourceId(i, 0);
            set.clear(viewId, ConstraintSet.START);
            set.clear(viewId, ConstraintSet.END);

            mode = mToolActiveSide == ToolActiveSide.LEFT ?
                    ConstraintSet.START : ConstraintSet.END;
            set.connect(viewId, mode, 0, mode);
            if (viewId == R.id.remote_view_tool_collapse) {
                float rotation = mToolActiveSide == ToolActiveSide.LEFT ? 180.0f : 0;
                set.setRotationY(viewId, rotation);
            }
        }

        set.applyTo(mToolbar);

        // Translation and alpha run together for ANIMATE_DURATION_MS. The toolbar becomes VISIBLE
        // as a slide-in starts and INVISIBLE only after a slide-out ends, so it stays drawn while
        // fading. With false passed here, only the translation uses the accelerate-decelerate
        // interpolator.
        AnimationSet animSet = new AnimationSet(false);
        TranslateAnimation transAnim = new TranslateAnimation(
                fromXVal, toXVal, 0, 0
        );
        transAnim.setDuration(ANIMATE_DURATION_MS);
        transAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        transAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (trackIn) {
                    toolbar.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!trackIn) {
                    toolbar.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        AlphaAnimation alphaIn = new AlphaAnimation(trackIn ? 0.0f : 1.0f,
                trackIn ? 1.0f : 0.0f);
        alphaIn.setDuration(ANIMATE_DURATION_MS);
        animSet.addAnimation(transAnim);
        animSet.addAnimation(alphaIn);
        toolbar.startAnimation(animSet);
    }

    @Override
    public void onModerationRoleChanged(int role) {
        Log.v(TAG, "onModerationRoleChanged: role = " + role);
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + action +
                ", permission = " + permission);
        // Only action 9 with bit 4 set in permission sends the page back to main, with reason
        // code 1.
        if (action == SenderManager.MODERATION_CONTROL_LOCK) {
            if ((permission & SenderManager.MODERATION_PERMISSION_REMOTEVIEW) != 0) {
                Intent intent = new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN");
                intent.putExtra("BACK_REASON_CODE", 1);
                getContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Values for mToolActiveSide; NONE holds until a menu button is clicked.
     */
    public interface ToolActiveSide {
        int NONE = 0;
        int LEFT = 1;
        int RIGHT = 2;
    }

}
