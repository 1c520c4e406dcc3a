package com.britevel.sender;

import static com.britevel.sender.Session.click;
import static com.britevel.sender.Session.page;
import static com.britevel.sender.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.britevel.stubs.ReceiverStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote view and screen control: the receiver's screen shown landscape, fitted to its
 * aspect, with touches and keys sent back in the receiver's pixels. The device is 960x540 in
 * landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-mdpi")
public class RemoteScreenTest {
    private ReceiverStandIn mReceiver;
    private MainActivity mActivity;

    /**
     * Each test joins a receiver that has every feature and asks for no code.
     */
    @Before
    public void setUp() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        mActivity = Session.join(mReceiver, null);
    }

    @After
    public void tearDown() throws Exception {
        Session.end();
    }

    /**
     * Opens the page from the share menu, turns the device once the page asks for landscape and
     * gives the video its surface as Android does: a SurfaceTexture of the view's size.
     */
    private TextureView open(int menuId, Class<?> pageClass, int videoId) throws Exception {
        click(mActivity, menuId);
        waitFor(() -> pageClass.isInstance(page(mActivity)));
        // Only screen control waits for the receiver's screen size before the orientation check.
        if (page(mActivity) instanceof ScreenControlFragment) {
            awaitRemoteScreenSize((ScreenControlFragment) page(mActivity));
        }
        waitFor(() -> mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The page only requests landscape; the device is turned here, as a user would.
        Session.turn("land");
        TextureView video = mActivity.findViewById(videoId);
        assertTrue(video.isShown());
        // Sized as the fitted view, which already matches the receiver's aspect.
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(video.getWidth(), video.getHeight());
        video.setSurfaceTexture(texture);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, video.getWidth(), video.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    /**
     * The page asks for landscape only if the receiver's setup answer came within the flip time;
     * on a device that is real time, here the main looper's clock. So the clock stands still
     * until the answer, which comes on the engine's thread, has reached the page.
     */
    private static void awaitRemoteScreenSize(ScreenControlFragment page) throws Exception {
        Field size = ScreenControlFragment.class.getDeclaredField("mRemoteScreenSize");
        size.setAccessible(true);
        // Gives up after 10 s without failing; the orientation wait in open then fails instead.
        long end = System.currentTimeMillis() + 10000;
        while (size.get(page) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Leaves the page by its exit tool: back on the share page, portrait again. */
    private void exit(int exitId) {
        // Exit, then portrait again, so the next open starts as the first did.
        click(mActivity, exitId);
        waitFor(() -> page(mActivity) instanceof ShareFragment
                && mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Session.turn("port");
    }

    /** Sends a touch event whose pointers are given as {id, x, y}. */
    private static void touch(View view, int action, float[]... pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        long now = SystemClock.uptimeMillis();
        // No meta or button state; precision 1 leaves the coordinates as given.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Drags a menu button from mid-height to the given raw height: both menu buttons stand at that
     * share of the screen height, kept between 20% and 80%.
     */
    private void dragMenu(int buttonId, int otherId, float toY, float bias) {
        View button = mActivity.findViewById(buttonId);
        long now = SystemClock.uptimeMillis();
        // Down at y 270, mid-height of the 540 landscape height.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 270, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, toY, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Expected top is bias times the room the parent leaves the button; both buttons within a
        // pixel of it.
        int top = Math.round(bias * (((View) button.getParent()).getHeight() - button.getHeight()));
        assertEquals(top, button.getTop(), 1);
        assertEquals(top, mActivity.findViewById(otherId).getTop(), 1);
    }

    private static int pointerAction(int action, int index) {
        // Puts the index in the action's pointer-index bits: POINTER_DOWN (5) at index 1 gives 5 |
        // 1 << 8 = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** The touches the receiver got, as "action:pointer:x:y". */
    private List<String> touches() {
        List<String> touches = new ArrayList<>();
        for (JSONObject m : mReceiver.getReceived()) {
            if (m.optString("type").equals("touch")) {
                // optInt gives 0 for a missing field.
                touches.add(m.optInt("action") + ":" + m.optInt("pointer") + ":" + m.optInt("x") + ":" + m.optInt("y"));
            }
        }
        return touches;
    }

    @Test
    public void remoteViewShowsReceiverScreenLandscapeUntilExit() throws Exception {
        mReceiver.screenWidth = 1440;
        mReceiver.screenHeight = 1080;
        TextureView video = open(R.id.share_remote_view, RemoteViewFragment.class, R.id.remote_view_video);

        // A 4:3 screen in the 960x540 landscape view: full height, width at its aspect.
        assertEquals(720, video.getWidth());
        assertEquals(540, video.getHeight());
        assertTrue(mActivity.findViewById(R.id.remote_view_page_editor).isShown());

        // 400 of 540 is a bias of about 0.74, inside the 20-80% bounds.
        dragMenu(R.id.remote_view_menu_right_btn, R.id.remote_view_menu_left_btn, 400, 400 / 540f);

        // The menu button slides the toolbar in; its exit leaves the page.
        click(mActivity, R.id.remote_view_menu_right_btn);
        // Lets the toolbar's slide-in run before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(mActivity.findViewById(R.id.remote_view_toolbar_cl).isShown());
        exit(R.id.remote_view_tool_exit);
        // Leaving also sends stopRemoteView to the receiver.
        waitFor(() -> mReceiver.last("stopRemoteView") != null);
        assertEquals(ShareFragment.FUNCTION_NONE, mActivity.getActiveFunction());
    }

    @Test
    public void menuDragsBeforeTheTurnToLandscape() throws Exception {
        click(mActivity, R.id.share_remote_view);
        waitFor(() -> page(mActivity) instanceof RemoteViewFragment);
        // Still portrait, 540x960: the menu follows the finger to three quarters of the height.
        dragMenu(R.id.remote_view_menu_left_btn, R.id.remote_view_menu_right_btn, 720, 0.75f);
    }

    @Test
    public void screenControlSendsTouchesAndKeysInReceiverPixels() throws Exception {
        TextureView video = open(R.id.share_screen_control, ScreenControlFragment.class, R.id.screen_control_video);
        // The fitted view fills the full 960 width here.
        assertEquals(960, video.getWidth());

        touch(video, MotionEvent.ACTION_DOWN, new float[]{0, 100, 50});
        touch(video, MotionEvent.ACTION_MOVE, new float[]{0, 110, 60});
        touch(video, MotionEvent.ACTION_UP, new float[]{0, 110, 60});
        click(mActivity, R.id.screen_control_tool_home);
        click(mActivity, R.id.screen_control_tool_back);
        // Waits for back's key, the last one sent.
        waitFor(() -> touches().size() == 3 && mReceiver.last("key") != null
                && mReceiver.last("key").optInt("key") == 308);

        // Receiver pixels are twice the view's here: 100,50 arrives as 200,100. Down, move and up
        // arrive as actions 1, 2 and 0.
        assertEquals(List.of("1:0:200:100", "2:0:220:120", "0:0:220:120"), touches());
        List<String> keys = new ArrayList<>();
        for (JSONObject m : mReceiver.getReceived()) {
            if (m.optString("type").equals("key")) {
                keys.add(m.optInt("key") + ":" + m.optInt("action"));
            }
        }
        // Home arrives as key 307, back as 308, each with action 0.
        assertEquals(List.of("307:0", "308:0"), keys);
        // 520 of 540 would be 96%; the button stops at the 80% bound.
        dragMenu(R.id.screen_control_menu_right_btn, R.id.screen_control_menu_left_btn, 520, 0.8f);

        exit(R.id.screen_control_tool_exit);
        // Exit ends both the control and the view on the receiver.
        waitFor(() -> mReceiver.last("stopRemoteControl") != null && mReceiver.last("stopRemoteView") != null);
    }

    @Test
    public void videoIsFittedToWiderAndTallerScreens() throws Exception {
        // {receiver width, height, fitted view width, height}
        int[][] cases = {{2560, 1080, 960, 405}, {1080, 1920, 303, 540}};
        // 2560x1080 is wider: full 960 width, height 960*1080/2560 = 405. 1080x1920 is taller:
        // full 540 height, width 540*1080/1920 = 303.75, laid out as 303.
        for (int[] c : cases) {
            mReceiver.screenWidth = c[0];
            mReceiver.screenHeight = c[1];
            // Cleared so touches() holds only this round's touch.
            mReceiver.getReceived().clear();
            TextureView video = open(R.id.share_screen_control, ScreenControlFragment.class, R.id.screen_control_video);
            assertEquals(c[2], video.getWidth());
            assertEquals(c[3], video.getHeight());

            // The middle of the fitted view is the middle of the receiver's screen.
            touch(video, MotionEvent.ACTION_DOWN, new float[]{0, c[2] / 2f, c[3] / 2f});
            waitFor(() -> touches().size() == 1);
            String[] down = touches().get(0).split(":");
            // One pixel of slack, as the fitted size is rounded.
            assertEquals(c[0] / 2, Integer.parseInt(down[2]), 1);
            assertEquals(c[1] / 2, Integer.parseInt(down[3]), 1);
            exit(R.id.screen_control_tool_exit);
        }
    }

    @Test
    public void pointersBeyondTheSecondAreIgnored() throws Exception {
        TextureView video = open(R.id.share_screen_control, ScreenControlFragment.class, R.id.screen_control_video);
        float[] first = {0, 10, 10};
        float[] second = {1, 20, 20};
        float[] third = {2, 30, 30};

        touch(video, MotionEvent.ACTION_DOWN, first);
        touch(video, pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), first, second);
        touch(video, pointerAction(MotionEvent.ACTION_POINTER_DOWN, 2), first, second, third);
        // Of the three pointers, only the first two are reported.
        touch(video, MotionEvent.ACTION_MOVE, new float[]{0, 11, 11}, new float[]{1, 21, 21}, new float[]{2, 31, 31});
        // Lifting the third pointer sends nothing.
        touch(video, pointerAction(MotionEvent.ACTION_POINTER_UP, 2), first, second, third);
        touch(video, pointerAction(MotionEvent.ACTION_POINTER_UP, 0), first, second);
        touch(video, MotionEvent.ACTION_UP, second);
        waitFor(() -> touches().size() >= 6);

        // The pointer field is the pointer id and coordinates are doubled; once id 0 lifts, the
        // last up is reported for id 1.
        assertEquals(List.of("1:0:20:20", "1:1:40:40", "2:0:22:22", "2:1:42:42", "0:0:20:20", "0:1:40:40"), touches());
    }
}
