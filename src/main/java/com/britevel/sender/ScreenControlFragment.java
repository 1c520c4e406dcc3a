/*
 * Shows a remote screen's video stream on a TextureView and sends the user's touches and toolbar
 * buttons back to that remote screen through the activity's sender binder. Touch positions are
 * scaled from the fitted local video size to the remote screen size. The fitted size is worked out
 * when the surface becomes available, and the remote size arrives through setRemoteScreenSize. A
 * draggable menu button on either edge slides in a toolbar with back, home, exit and collapse
 * actions. Remote control starts in onActivityCreated and stops with the remote view in
 * onDestroyView. The screen turns to landscape after the flip delay on entry and back to portrait
 * after the same delay on exit.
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
import android.util.Size;
import android.util.SparseBooleanArray;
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

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * Also handles TextureView surface callbacks and moderation events, and ends the page when screen
 * control gets locked.
 */
public class ScreenControlFragment extends BaseFragment implements
        TextureView.SurfaceTextureListener,ModerationEvents {
    private final static String TAG = "ScreenControlFragment";
    private MainActivity mMainActivity;

    /**
     * Remote screen size in remote pixels, used as the target of touch scaling; the delayed switch
     * to landscape in onCreateView happens only when it is set by then.
     */
    private Size mRemoteScreenSize;
    /**
     * Size of the aspect-fitted video view, set in onSurfaceTextureAvailable; touch positions are
     * divided by this size.
     */
    private Size mLocalScreenSize;

    /**
     * Only pointer ids 0 and 1 are forwarded; higher ids are rejected in
     * screenControlTouchListener.
     */
    private final static int MAX_SUPPORTED_FINGERS = 2;
    /**
     * Maps each pointer id to whether it is currently down, so ACTION_MOVE can report every finger
     * still pressed; created in onActivityCreated.
     */
    private SparseBooleanArray mPointerArray;

    private TextureView mVideoView;
    private View mViewRoot = null;
    /**
     * One thirtieth of the real screen height, for example 36 px on a 1080 px tall screen; a
     * button must move farther than this before a drag counts.
     */
    private float mToolbarMoveThreshold;
    private static final int ANIMATE_DURATION_MS = 200;

    private ConstraintLayout mToolbar;
    /**
     * Resource ids of the toolbar's items, walked in setToolBarAnimation; this TypedArray is
     * recycled in onDestroyView.
     */
    private TypedArray mToolbarArray;
    /**
     * Set by whichever menu button was clicked last, and decides the edge the toolbar attaches to
     * and the direction it slides; NONE until the first click.
     */
    private int mToolActiveSide;
    public interface ToolActiveSide {
        int NONE = 0;
        int LEFT = 1;
        int RIGHT = 2;
    }
    private DisplayMetrics mDm;
    /**
     * Tells a drag from a tap on the buttons; returning true on ACTION_UP after a drag consumes
     * the release, so the button's click listener does not fire.
     */
    private View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
        boolean hasMovement = false;
        float downY = 0;
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int eventAction = motionEvent.getAction();
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    downY = motionEvent.getRawY();
                    hasMovement = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Bias is the finger's share of the real screen height, clamped to 0.2..0.8 so
                    // the menu button stays away from the edges. mDm is set when the view is
                    // created and again in landscape by onConfigurationChanged.
                    float biasY = motionEvent.getRawY() / mDm.heightPixels;
                    // Once the threshold has been crossed, hasMovement keeps the button following
                    // the finger even when it moves back within the threshold. For example, with a
                    // 1080 px screen and a 36 px threshold, a finger moving from 500 to 540 (40
                    // px) moves the button to bias 0.5.
                    if (Math.abs(motionEvent.getRawY() - downY) > mToolbarMoveThreshold || hasMovement) {
                        biasY = Math.max(0.2f, Math.min(0.8f, biasY));
                        ConstraintLayout constraintLayout = mViewRoot.findViewById(R.id.screen_control_page_cl);
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraintLayout);
                        constraintSet.setVerticalBias(R.id.screen_control_menu_left_btn, biasY);
                        constraintSet.applyTo(constraintLayout);
                        hasMovement = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Returning false for a plain tap lets the view's normal handling deliver the
                    // click.
                    return hasMovement;
            }
            return false;
        }
    };

    /**
     * Turns touches on the video view into remote touch events in remote-screen coordinates, one
     * event per tracked pointer.
     */
    private View.OnTouchListener screenControlTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            final int pointerIndex = motionEvent.getActionIndex();
            final int pointerId = motionEvent.getPointerId(pointerIndex);

            int x;
            int y;
            // Returning false lets such events go unhandled here, so a third finger is never sent
            // on.
            if (pointerId >= MAX_SUPPORTED_FINGERS) {
                return false;
            }

            try {
                int action = motionEvent.getActionMasked();

                float posX = motionEvent.getX(pointerIndex);
                float posY = motionEvent.getY(pointerIndex);

                Size sourceScreenSize = mRemoteScreenSize;

                // Scale factors from view pixels to remote pixels. For example, a 1920x1080 remote
                // on a 960x540 view gives 2.0 on both axes, so a touch at (100, 50) is sent as
                // (200, 100).
                float ratioX = (float) sourceScreenSize.getWidth() / mLocalScreenSize.getWidth();
                float ratioY = (float) sourceScreenSize.getHeight() / mLocalScreenSize.getHeight();

                x = (int) (posX * ratioX);
                y = (int) (posY * ratioY);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mPointerArray.put(pointerId, true);
                        mMainActivity.getSenderBinder().sendControlSimulatorTouchEvent(SmartControlFragment.TOUCH_ACTION_DOWN, pointerId, x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A MOVE event carries every pointer at once, so each pointer marked down
                        // is looked up by id; findPointerIndex returns a negative index for a
                        // pointer not present in this event, which is skipped.
                        for (int i = 0; i < mPointerArray.size(); ++i) {
                            if (mPointerArray.valueAt(i)) {
                                int pId = mPointerArray.keyAt(i);
                                int pIndex = motionEvent.findPointerIndex(pId);
                                if (pIndex >= 0) {
                                    float px = motionEvent.getX(pIndex);
                                    float py = motionEvent.getY(pIndex);
                                    x = (int) (px * ratioX);
                                    y = (int) (py * ratioY);
                                    mMainActivity.getSenderBinder().sendControlSimulatorTouchEvent(SmartControlFragment.TOUCH_ACTION_MOVE, pId, x, y);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        // The id stays in the array with false, so later MOVE events skip it until
                        // it goes down again.
                        mPointerArray.put(pointerId, false);
                        mMainActivity.getSenderBinder().sendControlSimulatorTouchEvent(SmartControlFragment.TOUCH_ACTION_UP, pointerId, x, y);
                        break;
                }
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "screenControlTouchListener: IllegalArgumentException");
            }

            // Consuming every accepted event keeps the rest of the gesture coming to this
            // listener.
            return true;
        }
    };

    /**
     * Menu buttons record the side and open the toolbar; the tool buttons send a key-up event or
     * act locally.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.screen_control_menu_left_btn:
                case R.id.screen_control_menu_right_btn:
                    Log.d(TAG, "btnClickListener: screen_control_menu_left_btn/screen_control_menu_right_btn");
                    mToolActiveSide = viewId == R.id.screen_control_menu_left_btn ? ToolActiveSide.LEFT : ToolActiveSide.RIGHT;
                    setToolBarAnimation(mToolbar, true);
                    break;
                case R.id.screen_control_tool_back:
                    Log.d(TAG, "btnClickListener: screen_control_tool_back");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(SmartControlFragment.KEYBOARD_ACTION_UP, SmartControlFragment.KEYCODE_CUSTOM_BACK);
                    break;
                case R.id.screen_control_tool_home:
                    Log.d(TAG, "btnClickListener: screen_control_tool_home");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(SmartControlFragment.KEYBOARD_ACTION_UP, SmartControlFragment.KEYCODE_CUSTOM_HOME);
                    break;
                case R.id.screen_control_tool_exit:
                    Log.d(TAG, "btnClickListener: screen_control_tool_exit");
                    // Leaves the page through a broadcast with no reason code, unlike the
                    // moderation lock, which adds code 1.
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
                case R.id.screen_control_tool_collapse:
                    Log.d(TAG, "btnClickListener: screen_control_tool_collapse");
                    setToolBarAnimation(mToolbar, false);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mMainActivity = (MainActivity) getActivity();
        // Real metrics include the system bars, so drag positions taken from raw touch coordinates
        // match the full screen height.
        mDm = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(mDm);
        mToolbarMoveThreshold = mDm.heightPixels / 30f;

        mViewRoot = inflater.inflate(R.layout.screen_control_page, container, false);
        mVideoView = mViewRoot.findViewById(R.id.screen_control_video);
        mToolbar = mViewRoot.findViewById(R.id.screen_control_toolbar_cl);

        // Each item is a view id that setToolBarAnimation re-anchors to the active side.
        mToolbarArray = getContext().getResources().obtainTypedArray(R.array.screen_control_tools);
        mToolActiveSide = ToolActiveSide.NONE;

        int[] btns = {
                R.id.screen_control_menu_left_btn,
                R.id.screen_control_menu_right_btn,
                R.id.screen_control_tool_home,
                R.id.screen_control_tool_back,
                R.id.screen_control_tool_exit,
                R.id.screen_control_tool_collapse,
        };
        // Each button gets both listeners; the touch listener decides on release whether the click
        // listener runs.
        for(int btn : btns){
            mViewRoot.findViewById(btn).setOnTouchListener(btnTouchListener);
        }
        for(int btn : btns){
            mViewRoot.findViewById(btn).setOnClickListener(btnClickListener);
        }

        mVideoView.setSurfaceTextureListener(this);
        mVideoView.setOnTouchListener(screenControlTouchListener);

        // After the flip animation time, the page turns to landscape; onConfigurationChanged then
        // shows the video view.
        mViewRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mRemoteScreenSize!=null)
                    mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }, getResources().getInteger(R.integer.animFlipTime));

        return mViewRoot;
    }


    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Remote control and the remote view are both stopped before the base class tears the view
        // down.
        mMainActivity.getSenderBinder().stopRemoteControl();
        mMainActivity.setDefaultSystemUiVisibility();
        mMainActivity.getSenderBinder().stopRemoteView();
        mToolbarArray.recycle();
        // Portrait is restored after the same delay used for the flip animation on entry; posted
        // on the window, as the page's view is already detached and would never run it.
        mMainActivity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            }
        }, getResources().getInteger(R.integer.animFlipTime));
        super.onDestroyView();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Sized for the two supported fingers; touch handling depends on this array being present.
        mPointerArray = new SparseBooleanArray(MAX_SUPPORTED_FINGERS);
        mMainActivity.hideSystemUI();
        mMainActivity.getSenderBinder().startRemoteControl();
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
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // In landscape the video replaces the transition view, and the metrics are read again
        // because the real height differs from portrait, which changes both the drag threshold and
        // the bias.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");
            mVideoView.setVisibility(View.VISIBLE);
            mViewRoot.findViewById(R.id.screen_control_transition).setVisibility(View.GONE);
            mDm = new DisplayMetrics();
            mMainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(mDm);
            mToolbarMoveThreshold = mDm.heightPixels / 30f;
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.d(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT");
            // Video is hidden in portrait, so touches on it stop while the screen is turning.
            mVideoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        int videoWidth;
        int videoHeight;

        Log.d(TAG, "onSurfaceTextureAvailable: width = " + width + ", height = " + height);
        // Handing the new Surface to the binder starts rendering into it; the returned array holds
        // the stream's width and height.
        Surface surf = new Surface(surface);

        // get remote screen video width and height for VideoView scaling
        int[] size = mMainActivity.getSenderBinder().setRemoteViewSurface(surf);
        float screenRatio = (float) size[0] / size[1];
        float layoutRatio = (float) width / height;
        // Fits the stream inside the layout while keeping its aspect ratio. For example, a
        // 1920x1080 stream (1.78) in a 2000x1000 layout (2.0) takes the else branch: height 1000,
        // width 1777.
        if (screenRatio > layoutRatio) {
            videoWidth = width;
            videoHeight = (int) (width / screenRatio);
        } else {
            videoHeight = height;
            videoWidth = (int) (height * screenRatio);
        }
        // From here on, touches are scaled against the fitted size, not the full layout.
        mLocalScreenSize = new Size(videoWidth, videoHeight);

        Log.d(TAG, "onSurfaceTextureAvailable: layout size: " + width + "x" + height);
        Log.d(TAG, "onSurfaceTextureAvailable: stream size: " + size[0] + "x" + size[1]);
        Log.d(TAG, "onSurfaceTextureAvailable: out size: " + videoWidth + "x" + videoHeight);

        final int outWidth = videoWidth;
        final int outHeight = videoHeight;
        // Resizes the video view to the fitted size through the constraint set, so its touch
        // coordinates line up with the picture.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout constraintLayout = mViewRoot.findViewById(R.id.screen_control_page_cl);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                constraintSet.constrainWidth(mVideoView.getId(), outWidth);
                constraintSet.constrainHeight(mVideoView.getId(), outHeight);
                constraintSet.applyTo(constraintLayout);
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged: width = " + width + ", height = " + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onModerationRoleChanged(int role) {
        Log.v(TAG, "onModerationRoleChanged: role = " + role);
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + action + ", permission = " + permission);
        // The page is closed only when the lock action covers the screen-control permission bit;
        // other actions or permissions are just logged.
        if (action == SenderManager.MODERATION_CONTROL_LOCK &&
                (permission & SenderManager.MODERATION_PERMISSION_SCREENCONTROL) != 0) {
            Intent intent = new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN");
            intent.putExtra("BACK_REASON_CODE", 1);
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Re-anchors the toolbar and its items to the active side, then slides and fades the toolbar
     * in or out over 200 ms.
     */
    private void setToolBarAnimation(View view, final boolean isVisible) {
        final float fromXDelta;
        final float toXDelta;
        if (isVisible) {
            // slide in from off-screen
            fromXDelta = -view.getWidth() * 2 * (mToolActiveSide == ToolActiveSide.LEFT ? 1 : -1);
            toXDelta = 0.0f;
        } else {
            // slide out to off-screen
            fromXDelta = 0.0f;
            toXDelta = -view.getWidth() * 2 * (mToolActiveSide == ToolActiveSide.LEFT ? 1 : -1);
        }

        // The toolbar is detached from both horizontal edges and attached only to the active edge
        // of its parent.
        ConstraintLayout cLayout = (ConstraintLayout)mToolbar.getParent();
        ConstraintSet cSet = new ConstraintSet();
        cSet.clone(cLayout);
        cSet.clear(mToolbar.getId(), ConstraintSet.START);
        cSet.clear(mToolbar.getId(), ConstraintSet.END);
        int sideId = mToolActiveSide == ToolActiveSide.LEFT ? ConstraintSet.START : ConstraintSet.END;
        cSet.connect(mToolbar.getId(), sideId, 0, sideId);
        cSet.applyTo(cLayout);

        ConstraintLayout constraintLayout = mToolbar;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // Each listed item gets the same edge inside the toolbar, and the collapse icon is
        // mirrored when the toolbar is on the left.
        for(int ii=0; ii<mToolbarArray.length(); ++ii){
            int id = mToolbarArray.getResourceId(ii, 0);
            constraintSet.clear(id, ConstraintSet.START);
            constraintSet.clear(id, ConstraintSet.END);
            sideId = mToolActiveSide == ToolActiveSide.LEFT ? ConstraintSet.START : ConstraintSet.END;
            constraintSet.connect(id, sideId, 0, sideId);

            if(id == R.id.screen_control_tool_collapse) {
                constraintSet.setRotationY(id, mToolActiveSide == ToolActiveSide.LEFT ? 180.0f : 0.0f);
            }
        }
        constraintSet.applyTo(constraintLayout);

        // With false, each child animation keeps its own interpolator instead of sharing one.
        AnimationSet aniSet = new AnimationSet(false);

        TranslateAnimation aniTranslate= new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
        aniTranslate.setDuration(ANIMATE_DURATION_MS);
        aniTranslate.setInterpolator(new AccelerateDecelerateInterpolator());
        aniTranslate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Showing at the start and hiding at the end keeps the toolbar visible for the
                // whole slide; INVISIBLE keeps its layout space.
                if (isVisible) view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isVisible) view.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { /* empty impl */ }
        });

        // The fade runs alongside the slide for the same duration.
        AlphaAnimation aniAlpha = new AlphaAnimation(isVisible ? 0.0f : 1.0f, isVisible ? 1.0f : 0.0f);
        aniAlpha.setDuration(ANIMATE_DURATION_MS);

        aniSet.addAnimation(aniTranslate);
        aniSet.addAnimation(aniAlpha);
        view.startAnimation(aniSet);
    }
    /**
     * Must be called before the delayed landscape switch runs and before any touch, since both
     * read this size.
     */
    public void setRemoteScreenSize(int remoteScreenWidth, int remoteScreenHeight) {
        mRemoteScreenSize = new Size(remoteScreenWidth, remoteScreenHeight);
    }

}
