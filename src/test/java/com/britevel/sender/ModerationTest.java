package com.britevel.sender;

import static com.britevel.sender.Session.click;
import static com.britevel.sender.Session.join;
import static com.britevel.sender.Session.page;
import static com.britevel.sender.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.britevel.stubs.ReceiverStandIn;
import com.britevel.stubs.ShadowSenderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The receiver's locks, unlocks and role changes reach the share page and the page on
 * screen, and a lost receiver ends a share.
 */
@RunWith(RobolectricTestRunner.class)
public class ModerationTest {
    /**
     * Every share menu; after an unlock all must be enabled again.
     */
    private static final int[] SHARE_MENUS = {R.id.share_mirror, R.id.share_photo, R.id.share_document,
            R.id.share_video, R.id.share_camera, R.id.share_remote_view, R.id.share_screen_control,
            R.id.share_smart_control};

    private ReceiverStandIn mReceiver;

    @After
    public void tearDown() throws Exception {
        Session.end();
    }

    /**
     * Reads the share page's views even while another page is on top.
     */
    private static boolean enabled(MainActivity activity, int id) {
        return activity.getShareFragment().getView().findViewById(id).isEnabled();
    }

    @Test
    public void lockReachesSharePageAndOpenPageUntilUnlock() throws Exception {
        mReceiver = Session.startReceiver("1234", Session.ALL_FEATURES);
        MainActivity activity = Session.startApp();
        Session.typeIp(activity, "127.0.0.1");
        Session.allowCaptureAndNetwork(activity);
        waitFor(() -> page(activity) instanceof LoginFragment);
        // A lock that comes before the share page exists is applied when it opens.
        mReceiver.send("moderation", "action", 9, "mask", 8);
        // The binder must hold mask 8 before the share page opens.
        waitFor(() -> activity.getSenderBinder().getModerationPermission() == 8);
        ((EditText) activity.findViewById(R.id.login_code_view)).setText("1234");
        activity.findViewById(R.id.login_code_join_button).performClick();
        // Mask 8 disables screen control and leaves mirroring enabled.
        waitFor(() -> page(activity) instanceof ShareFragment && !enabled(activity, R.id.share_screen_control));
        assertTrue(enabled(activity, R.id.share_mirror));

        click(activity, R.id.share_mirror);
        assertTrue(page(activity) instanceof MirroringControlFragment);
        View audio = page(activity).getView().findViewById(R.id.mirroring_control_page_control_audio);
        waitFor(audio::isEnabled);

        // Mask 1|2|8 = 11 with action 9: the menus below lock, and so does the open page's audio
        // control.
        mReceiver.send("moderation", "action", 9, "mask", 1 | 2 | 8);
        waitFor(() -> !audio.isEnabled());
        for (int id : new int[]{R.id.share_mirror, R.id.share_photo, R.id.share_document, R.id.share_video,
                R.id.share_camera, R.id.share_screen_control}) {
            assertFalse(enabled(activity, id));
        }
        // Remote view and smart control stay enabled under mask 11.
        assertTrue(enabled(activity, R.id.share_remote_view));
        assertTrue(enabled(activity, R.id.share_smart_control));

        // Action 10 with mask 0 lifts every lock.
        mReceiver.send("moderation", "action", 10, "mask", 0);
        waitFor(audio::isEnabled);
        for (int id : SHARE_MENUS) {
            assertTrue(enabled(activity, id));
        }
        assertEquals(0, activity.getSenderBinder().getModerationPermission());
    }

    @Test
    public void smartControlLockedLeavesWithMessage() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);
        click(activity, R.id.share_smart_control);
        assertTrue(page(activity) instanceof SmartControlFragment);

        // Mask 16 locks smart control while its page is open.
        mReceiver.send("moderation", "action", 9, "mask", 16);

        // The page closes back to the share page with a toast; the connection stays at status 3.
        waitFor(() -> page(activity) instanceof ShareFragment);
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(activity.getString(R.string.message_locked_by_moderator), text.getText().toString());
        assertFalse(enabled(activity, R.id.share_smart_control));
        assertEquals(3, activity.getSenderBinder().getConnectionStatus());
    }

    @Test
    public void roleTwoShowsModeratorMessageAndBlocksApkInstall() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);
        View message = activity.findViewById(R.id.share_page_moderator_message);

        // Role 2 shows the moderator message and disables APK install; role 0 undoes both.
        mReceiver.send("role", "role", 2);
        waitFor(message::isShown);
        assertFalse(enabled(activity, R.id.share_apk_install));

        mReceiver.send("role", "role", 0);
        waitFor(() -> !message.isShown());
        assertTrue(enabled(activity, R.id.share_apk_install));
    }

    @Test
    public void lostReceiverWhileMirroringReturnsToMainOnce() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);
        mReceiver.send("role", "role", 2);
        waitFor(() -> activity.getSenderBinder().getModerationRole() == 2);
        click(activity, R.id.share_mirror);
        waitFor(() -> activity.getSenderBinder().getStreamStatus() == SenderService.STREAM_STATUS_STREAMING);
        assertTrue(page(activity) instanceof MirroringControlFragment);

        // The receiver goes while the sender streams as role 2.
        mReceiver.stop();
        mReceiver = null;

        waitFor(() -> page(activity) == null && activity.findViewById(R.id.main_page_layout).isShown());
        // Runs what the loss posted after the main page shows, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSenderBinder().getConnectionStatus());
        // Role, feature 205, capture and the fragment stack are all reset by the loss.
        assertEquals(SenderManager.MODERATION_ROLE_NONE, activity.getSenderBinder().getModerationRole());
        assertEquals(0, FeatureManager.getInstance(activity).getFeatureConfig(205));
        assertFalse(ShadowSenderManager.capturing);
        assertEquals(MainActivity.ACTION_BACK_TO_MAIN, activity.getLastAction());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}
