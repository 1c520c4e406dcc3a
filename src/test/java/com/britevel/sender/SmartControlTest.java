package com.britevel.sender;

import static com.britevel.sender.Session.click;
import static com.britevel.sender.Session.page;
import static com.britevel.sender.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.britevel.stubs.ReceiverStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Smart control: keys, text and d-pad mouse moves reaching the receiver, and the receiver's
 * features and commands shaping the page.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartControlTest {
    private ReceiverStandIn mReceiver;
    private MainActivity mActivity;

    @After
    public void tearDown() throws Exception {
        Session.end();
    }

    private void openSmartControl(String features) throws Exception {
        mReceiver = Session.startReceiver(null, features);
        mActivity = Session.join(mReceiver, null);
        click(mActivity, R.id.share_smart_control);
        // Waits both for the page and for the receiver to get startRemoteControl.
        waitFor(() -> page(mActivity) instanceof SmartControlFragment && mReceiver.last("startRemoteControl") != null);
    }

    /** The receiver's events of these types, as "key:code:action", "text:typed" or "mouse:x:y:button:action". */
    private List<String> events(String... types) {
        List<String> events = new ArrayList<>();
        for (JSONObject m : mReceiver.getReceived()) {
            String type = m.optString("type");
            if (List.of(types).contains(type)) {
                // Any type other than text or key is formatted as a mouse event, so pass only
                // these three types.
                events.add(type.equals("text") ? "text:" + m.optString("text")
                        : type.equals("key") ? "key:" + m.optInt("key") + ":" + m.optInt("action")
                        : "mouse:" + m.optInt("x") + ":" + m.optInt("y") + ":" + m.optInt("button") + ":" + m.optInt("action"));
            }
        }
        return events;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void swipe(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    @Test
    public void keysAndTextReachReceiverAsKeyUps() throws Exception {
        openSmartControl(Session.ALL_FEATURES);
        int[] buttons = {R.id.smart_control_page_projector_power, R.id.smart_control_page_osd_menu,
                R.id.smart_control_page_home, R.id.smart_control_page_back, R.id.smart_control_page_dpad_up,
                R.id.smart_control_page_dpad_down, R.id.smart_control_page_dpad_left, R.id.smart_control_page_dpad_right};
        for (int button : buttons) {
            assertTrue(mActivity.findViewById(button).isShown());
            click(mActivity, button);
        }
        // Each swipe adds one key: 311 for this leftward one, 310 for the downward one below.
        swipe(mActivity.findViewById(R.id.smart_control_horizontal_bar), 100, 10, 40, 10);
        swipe(mActivity.findViewById(R.id.smart_control_vertical_bar), 10, 20, 10, 90);

        // The keyboard types through its input connection; the box relays and resets itself.
        EditText box = mActivity.findViewById(R.id.smart_control_remote_text_input);
        InputConnection keyboard = box.onCreateInputConnection(new EditorInfo());
        // These give text:a, then keys 67, 66 and 112 for delete, newline and forward delete.
        keyboard.commitText("a", 1);
        keyboard.deleteSurroundingText(1, 0);
        keyboard.commitText("\n", 1);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
        // After each relay, the box resets to a single space.
        assertEquals(" ", box.getText().toString());

        // 14 = 8 buttons + 2 swipes + 4 keyboard events.
        waitFor(() -> events("key", "text").size() >= 14);
        assertEquals(List.of("key:300:0", "key:301:0", "key:307:0", "key:308:0", "key:302:0", "key:303:0",
                "key:304:0", "key:305:0", "key:311:0", "key:310:0", "text:a", "key:67:0", "key:66:0", "key:112:0"),
                events("key", "text"));

        click(mActivity, R.id.ptv_left_button);
        assertTrue(page(mActivity) instanceof ShareFragment);
        // Leaving the page sends stopRemoteControl.
        waitFor(() -> mReceiver.last("stopRemoteControl") != null);
    }

    @Test
    public void draggingDpadCentreMovesMouseAndTapSendsOk() throws Exception {
        openSmartControl(Session.ALL_FEATURES);
        View centre = mActivity.findViewById(R.id.smart_control_page_dpad_center);

        // Dragged 30 px right and 20 px up, past the threshold: moves of a tenth of that offset.
        touch(centre, MotionEvent.ACTION_DOWN, 32, 32);
        touch(centre, MotionEvent.ACTION_MOVE, 62, 12);
        // Moves repeat while the drag is held; this waits for at least three.
        waitFor(() -> events("mouse").size() >= 3);
        touch(centre, MotionEvent.ACTION_UP, 62, 12);
        // After release, the count must stay the same over 200 ms, which shows the repeating has
        // stopped.
        Thread.sleep(200);
        int moves = events("mouse").size();
        Thread.sleep(200);
        assertEquals(moves, events("mouse").size());
        for (String move : events("mouse")) {
            assertEquals("mouse:3:-2:2:2", move);
        }
        // The centre snaps back to its place on release.
        assertEquals(0, centre.getTranslationX(), 0);
        assertTrue(events("key").isEmpty());

        touch(centre, MotionEvent.ACTION_DOWN, 32, 32);
        // A 1 px move stays under the threshold, so this is a tap: key 306 and no moves.
        touch(centre, MotionEvent.ACTION_UP, 33, 32);
        waitFor(() -> !events("key").isEmpty());
        assertEquals(List.of("key:306:0"), events("key"));
        assertEquals(moves, events("mouse").size());

        // A drag that a parent takes over ends in a cancel: the moves stop and no OK is sent.
        touch(centre, MotionEvent.ACTION_DOWN, 32, 32);
        touch(centre, MotionEvent.ACTION_MOVE, 62, 12);
        waitFor(() -> events("mouse").size() >= moves + 3);
        touch(centre, MotionEvent.ACTION_CANCEL, 62, 12);
        Thread.sleep(200);
        int cancelled = events("mouse").size();
        Thread.sleep(200);
        assertEquals(cancelled, events("mouse").size());
        assertEquals(0, centre.getTranslationX(), 0);
        assertEquals(List.of("key:306:0"), events("key"));
    }

    @Test
    public void receiverFeaturesHideButtonsAndAllowKeyboardCommands() throws Exception {
        // Features 225, 226 and 229 are off; 230 lets the receiver open the keyboard.
        openSmartControl("{\"207\":\"1\",\"230\":\"1\"}");
        int[] hidden = {R.id.smart_control_page_projector_power, R.id.smart_control_page_osd_menu,
                R.id.smart_control_horizontal_bar, R.id.smart_control_vertical_bar};
        for (int id : hidden) {
            assertFalse(mActivity.findViewById(id).isShown());
        }
        View pad = mActivity.findViewById(R.id.smart_control_page_dpad_layout);
        // With those controls hidden, the pad takes 80% of its parent's width, within 0.01.
        assertEquals(0.8, pad.getWidth() / (double) ((View) pad.getParent()).getWidth(), 0.01);

        InputMethodManager keyboard = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText box = mActivity.findViewById(R.id.smart_control_remote_text_input);
        // Command 1 shows the keyboard and focuses the box; command 0 hides the keyboard.
        mReceiver.send("remoteCommand", "command", 1);
        waitFor(() -> shadowOf(keyboard).isSoftInputVisible());
        assertTrue(box.isFocused());
        mReceiver.send("remoteCommand", "command", 0);
        waitFor(() -> !shadowOf(keyboard).isSoftInputVisible());
    }
}
