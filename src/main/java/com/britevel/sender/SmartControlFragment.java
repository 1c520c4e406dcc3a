/*
 * Turns this page into a remote control: buttons, two swipe bars, a draggable D-pad center and a
 * text box each become simulator keyboard, mouse or text events sent through the activity's sender
 * binder. onActivityCreated starts remote control on the binder and wires every listener, and
 * onDestroyView stops it. Dragging the D-pad center writes mTranslationX and mTranslationY on the
 * UI thread, while a Timer task reads them every 40 ms and sends mouse moves. mHasMovement carries
 * state from touch down to release to tell a tap from a drag. The text box always holds one
 * leading space, and its watcher sends whatever follows that space before resetting it.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.Timer;
import java.util.TimerTask;

public class SmartControlFragment extends BaseFragment implements ModerationEvents {
    private static final String TAG = "SmartControlFragment";

    /**
     * Period of the Timer that sends mouse moves during a drag, so 25 moves per second.
     */
    private static final int MOUSE_SIMULATE_INTERVAL_IN_MS = 40;
    /**
     * Scales the D-pad offset into a mouse step per tick: an offset of 120 px gives 12. The int
     * cast truncates toward zero, so any offset under 10 px gives 0.
     */
    private static final float MOUSE_MOVE_FACTOR = 0.1F;
    /**
     * Length of the haptic pulse given after each key is sent.
     */
    private static final long DEFAULT_VIBRATE_DURATION_IN_MS = 100;

    /**
     * Mouse key and action values are passed as the first two mouse arguments; only MOVE with LEFT
     * is sent from this class.
     */
    public static final int MOUSE_KEY_TYPE_RIGHT     = 0;
    public static final int MOUSE_KEY_TYPE_MIDDLE    = 1;
    public static final int MOUSE_KEY_TYPE_LEFT      = 2;

    public static final int MOUSE_ACTION_UP          = 0;
    public static final int MOUSE_ACTION_DOWN        = 1;
    public static final int MOUSE_ACTION_MOVE        = 2;

    public static final int TOUCH_ACTION_UP          = 0;
    public static final int TOUCH_ACTION_DOWN        = 1;
    public static final int TOUCH_ACTION_MOVE        = 2;

    /**
     * Set in onCreateView and used for every binder call in this class.
     */
    private MainActivity mMainActivity;
    private View mViewRoot = null;
    private WpsPageTitleView mWpsPageTitleView;
    /**
     * Created on the first qualifying move of each drag and cancelled on release, so a new Timer
     * is used for every drag.
     */
    private Timer mMouseSimulator;

    /**
     * Volatile because the touch listener writes these on the UI thread and SimulateMouseMoveTask
     * reads them on the Timer thread. They hold the D-pad center's offset from rest, clamped to a
     * radius of mDpadMaxShift.
     */
    private volatile float mTranslationX, mTranslationY;
    /**
     * Filled in by getDpadParameters after layout and zero until then.
     */
    private float mDpadMaxShift;
    /**
     * A drag must pass this offset on x or y before it counts as movement.
     */
    private float mDpadShiftThreshold;
    private ImageButton mDpadCenter;

    /**
     * Every keyboard event in this class is sent with KEYBOARD_ACTION_UP alone; no DOWN is paired
     * with it.
     */
    public static final int KEYBOARD_ACTION_UP          = 0;
    public static final int KEYBOARD_ACTION_DOWN        = 1;

    // Custom keycode
    public static final int KEYCODE_CUSTOM_OSD_POWER    = 300;
    public static final int KEYCODE_CUSTOM_OSD_MENU     = 301;
    public static final int KEYCODE_CUSTOM_OSD_UP       = 302;
    public static final int KEYCODE_CUSTOM_OSD_DOWN     = 303;
    public static final int KEYCODE_CUSTOM_OSD_LEFT     = 304;
    public static final int KEYCODE_CUSTOM_OSD_RIGHT    = 305;
    /**
     * Sent when the D-pad center is released without having been dragged.
     */
    public static final int KEYCODE_CUSTOM_OK           = 306;
    public static final int KEYCODE_CUSTOM_HOME         = 307;
    public static final int KEYCODE_CUSTOM_BACK         = 308;
    public static final int KEYCODE_CUSTOM_SCROLL_UP    = 309;
    public static final int KEYCODE_CUSTOM_SCROLL_DOWN  = 310;
    public static final int KEYCODE_CUSTOM_SCROLL_LEFT  = 311;
    public static final int KEYCODE_CUSTOM_SCROLL_RIGHT = 312;

    /**
     * Holds a single space as a sentinel, so that both typed text and a backspace produce a text
     * change.
     */
    private EditText mRemoteTextInputEditBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainActivity = (MainActivity) getActivity();
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        mViewRoot = inflater.inflate(R.layout.smart_control_page, container, false);
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the binder's remote control session, which is ended by stopRemoteControl in
        // onDestroyView.
        mMainActivity.getSenderBinder().startRemoteControl();

        mWpsPageTitleView = mViewRoot.findViewById(R.id.smart_control_page_top_menu);
        // Only the title's left button gets a listener; its click leads back to the main page.
        mWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.LEFT_IMAGE_BUTTON, btnClickListener);

        mViewRoot.findViewById(R.id.smart_control_page_projector_power).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_osd_menu).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_home).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_back).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_dpad_up).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_dpad_down).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_dpad_left).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_dpad_right).setOnClickListener(btnClickListener);

        // Both bars share one listener, which picks the axis from the view id.
        mViewRoot.findViewById(R.id.smart_control_horizontal_bar).setOnTouchListener(swipeListener);
        mViewRoot.findViewById(R.id.smart_control_vertical_bar).setOnTouchListener(swipeListener);

        mDpadCenter = mViewRoot.findViewById(R.id.smart_control_page_dpad_center);
        // The center uses a touch listener rather than a click listener so that a tap and a drag
        // can be handled apart.
        mDpadCenter.setOnTouchListener(touchListener);
        // The drag limits cannot be read yet because the views have not been measured.
        getDpadParameters();

        mRemoteTextInputEditBox = mViewRoot.findViewById(R.id.smart_control_remote_text_input);
        // Seeds the sentinel space and puts the caret after it. A backspace on an empty-looking
        // box then deletes the space, the length drops to 0, and the watcher sends a delete key.
        mRemoteTextInputEditBox.setText(" ", TextView.BufferType.EDITABLE);
        mRemoteTextInputEditBox.setSelection(1);
        mRemoteTextInputEditBox.setOnKeyListener(remoteTextKeyListener);
        mRemoteTextInputEditBox.addTextChangedListener(remoteTextInputBoxTextWatcher);

        // A hidden button keeps its click listener, but as a GONE view it cannot be tapped.
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_POWER_KEY) == FeatureManager.CONFIG_FALSE) {
            mViewRoot.findViewById(R.id.smart_control_page_projector_power).setVisibility(View.GONE);
        }

        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_OSD_MENU_KEY) == FeatureManager.CONFIG_FALSE) {
            mViewRoot.findViewById(R.id.smart_control_page_osd_menu).setVisibility(View.GONE);
        }

        // With this feature off, both swipe bars go away and the D-pad area is widened in their
        // place.
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_ARROW_CURSOR_SWIPE) == FeatureManager.CONFIG_FALSE) {
            mViewRoot.findViewById(R.id.smart_control_vertical_bar).setVisibility(View.GONE);
            mViewRoot.findViewById(R.id.smart_control_horizontal_bar).setVisibility(View.GONE);

            // Extend dpad_layout to 80% of smart_control_page_layout scope
            ConstraintLayout constraintLayout = mViewRoot.findViewById(R.id.smart_control_page_layout);
            ConstraintSet set = new ConstraintSet();
            // Cloning copies the layout's current constraints, so applying the set changes only
            // the percent width.
            set.clone(constraintLayout);
            set.constrainPercentWidth(R.id.smart_control_page_dpad_layout, 0.8F);
            set.applyTo(constraintLayout);
        }
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        // Stops the remote control session started in onActivityCreated before the view is torn
        // down.
        mMainActivity.getSenderBinder().stopRemoteControl();
        super.onDestroyView();
    }

    /* ModerationEvents start */
    @Override
    public void onModerationRoleChanged(int role) {
        // Role changes are only logged.
        Log.v(TAG, "onModerationRoleChanged: role = " + role);
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        // The first logged label prints action and the second prints permission.
        Log.v(TAG, "onModerationRequestControl: action = " + action + ", permission = " + permission);

        // Only the lock action is handled; every other action is logged and ignored.
        switch(action) {
            case SenderManager.MODERATION_CONTROL_LOCK:
                // Only bit 0x10 of permission matters for action 9; when it is set, the app is
                // broadcast back to the main page with reason code 1.
                int smartControlPermission = (permission & SenderManager.MODERATION_PERMISSION_SMARTCONTROL);
                // Any set bit of the smart-control mask sends the broadcast. The reason code extra
                // sets this return apart from the title button's, which sends no extra.
                if (smartControlPermission != 0) {
                    Intent intent = new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN");
                    intent.putExtra("BACK_REASON_CODE", 1);
                    getContext().sendBroadcast(intent);
                }
                break;
        }
    }
    /* ModerationEvents end */

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case sends one UP event with its custom keycode and then vibrates; the title
            // button instead leaves the page.
            switch (v.getId()) {
                case R.id.smart_control_page_projector_power:
                    Log.d(TAG, "smart_control_page_projector_power");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_POWER);
                    vibrate(DEFAULT_VIBRATE_DURATION_IN_MS);
                    break;
                case R.id.smart_control_page_osd_menu:
                    Log.d(TAG, "smart_control_page_osd_menu");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_MENU);
                    vibrate(DEFAULT_VIBRATE_DURATION_IN_MS);
                    break;
                case R.id.smart_control_page_home:
                    Log.d(TAG, "smart_control_page_home");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_HOME);
                    vibrate(DEFAULT_VIBRATE_DURATION_IN_MS);
                    break;
                case R.id.smart_control_page_back:
                    Log.d(TAG, "smart_control_page_back");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_BACK);
                    vibrate(DEFAULT_VIBRATE_DURATION_IN_MS);
                    break;

                case R.id.smart_control_page_dpad_up:
                    Log.d(TAG, "smart_control_page_dpad_up");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_UP);
                    vibrate(DEFAULT_VIBRATE_DURATION_IN_MS);
                    break;
                case R.id.smart_control_page_dpad_down:
                    Log.d(TAG, "smart_control_page_dpad_down");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_DOWN);
                    vibrate(DEFAULT_VIBRATE_DURATION_IN_MS);
                    break;
                case R.id.smart_control_page_dpad_left:
                    Log.d(TAG, "smart_control_page_dpad_left");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_LEFT);
                    vibrate(DEFAULT_VIBRATE_DURATION_IN_MS);
                    break;
                case R.id.smart_control_page_dpad_right:
                    Log.d(TAG, "smart_control_page_dpad_right");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_RIGHT);
                    vibrate(DEFAULT_VIBRATE_DURATION_IN_MS);
                    break;

                case R.id.ptv_left_button:
                    Log.d(TAG, "ptv_left_button");
                    // Collapses the soft keyboard first so it does not stay open after returning
                    // to the main page.
                    Utilities.collapseSoftKeyboardByView(mRemoteTextInputEditBox);
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
            }
        }
    };

    /**
     * downX and downY are fields of this listener, so the press position lasts across the events
     * of one gesture.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        float downX = 0f;
        float downY = 0f;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float currentX, currentY;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    mHasMovement = false;
                    // Returning false leaves the ImageButton's own handling in place, which shows
                    // its pressed state; that state is cleared again on release.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // get relative x, y
                    currentX = event.getX() - downX;
                    // The difference is measured in view coordinates, and the view moves with its
                    // translation, so this is the finger's offset from the press point inside the
                    // moved view.
                    currentY = event.getY() - downY;

                    // get translation x, y by adding the relative x,y to its original x, y
                    mTranslationX = mDpadCenter.getX() + currentX - mDpadMaxShift;
                    // getX() already includes the current translation, so subtracting
                    // mDpadMaxShift turns it into an offset from a rest position at
                    // (mDpadMaxShift, mDpadMaxShift). The same width-based value is used for both
                    // axes.
                    mTranslationY = mDpadCenter.getY() + currentY - mDpadMaxShift;

                    // limit translation x,y to mDpadMaxShift
                    float distanceWithDefaultPosition = (float) Math.sqrt((mTranslationX * mTranslationX) + (mTranslationY * mTranslationY));
                    // Clamps the offset to a circle of radius mDpadMaxShift along the same
                    // direction. With a radius of 100 and an offset of (80, 80), the distance is
                    // 113, the angle is 45 degrees, and the offset becomes (70.7, 70.7).
                    if (distanceWithDefaultPosition > mDpadMaxShift) {
                        float angle = (float) Math.atan2(mTranslationY, mTranslationX);
                        mTranslationX = (float) Math.cos(angle) * mDpadMaxShift;
                        mTranslationY = (float) Math.sin(angle) * mDpadMaxShift;
                    }

                    // update the position of the dpad center when keep moving.
                    if (Math.abs(mTranslationX) > mDpadShiftThreshold
                            || Math.abs(mTranslationY) > mDpadShiftThreshold
                            || mHasMovement) {
                        // Once movement has started the center follows the finger even back inside
                        // the threshold. With a 200 px wide center the threshold is 20 px.
                        mDpadCenter.setTranslationX(mTranslationX);
                        mDpadCenter.setTranslationY(mTranslationY);

                        // The Timer starts only on the first move past the threshold. A delay of 0
                        // sends the first mouse move at once and then one every 40 ms.
                        if (!mHasMovement) {
                            mMouseSimulator = new Timer();
                            mMouseSimulator.schedule(new SimulateMouseMoveTask(), 0, MOUSE_SIMULATE_INTERVAL_IN_MS);
                        }

                        mHasMovement = true;
                    }
                    // Move events are consumed so the button does not act on them itself.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Snaps the center back to its rest position on release or cancel.
                    mDpadCenter.setTranslationX(0);
                    mDpadCenter.setTranslationY(0);
                    mDpadCenter.setPressed(false);

                    // A tap with no drag becomes an OK key; a cancelled one sends nothing. After a
                    // drag, released or cancelled, the timer is stopped and no OK is sent.
                    if (!mHasMovement && event.getAction() == MotionEvent.ACTION_UP) {
                        Log.d(TAG, "touchListener: smart_control_page_dpad_center");
                        mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OK);
                        vibrate(DEFAULT_VIBRATE_DURATION_IN_MS);
                    } else if (mHasMovement) {
                        // cancel stops any further runs; purge drops the cancelled task from the
                        // Timer's queue.
                        mMouseSimulator.cancel();
                        mMouseSimulator.purge();
                    }
                    // A tap returns false so the button finishes its own release handling; a drag
                    // returns true and consumes it.
                    return mHasMovement;
                default:
                    return false;
            }
        }
    };

    /**
     * Shared by the down, move and up cases above. It is reset on each press and set by the first
     * move past the threshold.
     */
    boolean mHasMovement = false;

    /**
     * x1 and y1 hold the press position between the down and up events of one swipe.
     */
    private View.OnTouchListener swipeListener = new View.OnTouchListener() {
        private float y1, y2, x1, x2;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float deltaX, deltaY;
            switch(view.getId()) {
                case R.id.smart_control_horizontal_bar:
                    Log.d(TAG, "smart_control_horizontal_bar");
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            x1 = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            x2 = event.getX();
                            // Only the sign of the difference matters: a shift of even 1 px sends
                            // a scroll key, zero sends nothing, and move events are ignored.
                            deltaX = x2 - x1;
                            if (deltaX < 0) {
                                Log.d(TAG, "Right to Left swipe");
                                mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_SCROLL_LEFT);
                            } else if (deltaX > 0) {
                                Log.d(TAG, "Left to Right swipe");
                                mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_SCROLL_RIGHT);
                            }
                            break;
                    }
                    break;
                case R.id.smart_control_vertical_bar:
                    Log.d(TAG, "smart_control_vertical_bar");
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            y1 = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            y2 = event.getY();
                            // Screen y grows downward, so a negative delta is an upward swipe.
                            deltaY = y2 - y1;
                            if (deltaY < 0) {
                                Log.d(TAG, "Bottom to Top swipe");
                                mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_SCROLL_UP);
                            } else if (deltaY > 0) {
                                Log.d(TAG, "Top to Bottom swipe");
                                mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_SCROLL_DOWN);
                            }
                            break;
                    }
                    break;
            }
            // Always returns false, so the bar views keep their own touch handling.
            return false;
        }
    };

    /**
     * Posting defers the measuring until after layout, when the widths are no longer zero.
     */
    private void getDpadParameters() {
        mDpadCenter.post(new Runnable() {
            public void run() {
                float dpadWidth = mDpadCenter.getWidth();
                float dpadHeight = mDpadCenter.getHeight();
                float parentWidth = ((View)mDpadCenter.getParent()).getWidth();
                float parentHeight = ((View)mDpadCenter.getParent()).getHeight();
                // Lets the center travel to the parent's edge. A 300 px parent and a 100 px center
                // give a maximum shift of 100 and a threshold of 10. Only widths are used, so the
                // same limit applies vertically.
                mDpadMaxShift = (parentWidth / 2F) - (dpadWidth / 2F);
                mDpadShiftThreshold = mDpadCenter.getWidth() / 10F;
                Log.d(TAG, "setDpadAtCenter: dpadWidth = " + dpadWidth + ", dpadHeight = " + dpadHeight);
                Log.d(TAG, "setDpadAtCenter: parentWidth = " + parentWidth + ", parentHeight = " + parentHeight);
                Log.d(TAG, "setDpadAtCenter: mDpadMaxShift = " + mDpadMaxShift + ", mDpadShiftThreshold = " + mDpadShiftThreshold);
            }
        });
    }

    /**
     * Runs on the Timer's own thread, not the UI thread, and reads the volatile offsets.
     */
    class SimulateMouseMoveTask extends TimerTask
    {
        public void run()
        {
            // An offset of (-55, 30) sends a move of (-5, 3); the key type is passed as left with
            // the move action.
            mMainActivity.getSenderBinder().sendControlSimulatorMouseEvent(MOUSE_ACTION_MOVE, MOUSE_KEY_TYPE_LEFT, (int) (mTranslationX * MOUSE_MOVE_FACTOR), (int) (mTranslationY * MOUSE_MOVE_FACTOR));
        }
    }

    /**
     * From Android O on, the one-shot VibrationEffect API is used; older versions use the plain
     * duration call.
     */
    private void vibrate(long durationInMs) {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(durationInMs, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(durationInMs);
    }

    /**
     * Only forward delete is caught here, since it deletes nothing after the caret and so never
     * reaches the watcher. Returning false lets the EditText still handle the key.
     */
    private View.OnKeyListener remoteTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL){
                    Log.d(TAG, "KEYCODE_DEL");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL);
                }
            }
            return false;
        }
    };

    private TextWatcher remoteTextInputBoxTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged");
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the box itself rather than s; both refer to the same text here.
            Log.d(TAG, "afterTextChanged editable length" + mRemoteTextInputEditBox.getText().length());
            String text;
            // Length 0 means the sentinel space was deleted, which is sent as one backspace.
            if (mRemoteTextInputEditBox.getText().length() == 0) {
                mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KeyEvent.KEYCODE_DEL);
            } else {
                text = mRemoteTextInputEditBox.getText().toString();
                // Starts at 1 to skip the sentinel space. Typing "a" gives " a" and sends "a";
                // pasting "hi" followed by a newline gives h, i and then an Enter key.
                for(int i = 1; i < text.length(); i++) {
                    Log.d(TAG, "afterTextChanged text = " + text.substring(i,i+1));
                    if (text.substring(i,i+1).contains("\n")) {
                        Log.d(TAG, "KEYCODE_ENTER");
                        mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KeyEvent.KEYCODE_ENTER);
                    } else if (text.substring(i,i+1).contains("\\n")) {
                        Log.d(TAG, "KEYCODE_ENTER");
                        mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KeyEvent.KEYCODE_ENTER);
                    } else {
                        mMainActivity.getSenderBinder().sendControlSimulatorRemoteTextEvent(text.substring(i,i+1));
                    }
                }
            }
            // reset the text box to a single space without triggering this watcher again.
            mRemoteTextInputEditBox.removeTextChangedListener(this);
            mRemoteTextInputEditBox.setText(" ", TextView.BufferType.EDITABLE);
            // The caret goes back after the space, so the next backspace deletes the sentinel
            // again.
            mRemoteTextInputEditBox.setSelection(1);
            mRemoteTextInputEditBox.addTextChangedListener(this);
        }
    };

    /**
     * Posts to the main looper, so it may be called from any thread. Nothing happens unless the
     * text/voice feature is on.
     */
    public void showRemoteTextKeyboard() {
        Log.d(TAG, "showRemoteTextKeyboard");
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_TEXT_VOICE) == FeatureManager.CONFIG_TRUE) {
            new Handler(Looper.getMainLooper()).post(() -> {
                mRemoteTextInputEditBox.requestFocus();
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(mRemoteTextInputEditBox, InputMethodManager.SHOW_IMPLICIT);
            });
        }
    }
    public void hideRemoteTextKeyboard() {
        Log.d(TAG, "hideRemoteTextKeyboard");
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_TEXT_VOICE) == FeatureManager.CONFIG_TRUE) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Collapses the keyboard through the fragment's root view, not through the text
                // box.
                Utilities.collapseSoftKeyboardByView(getView());
            });
        }
    }
}
