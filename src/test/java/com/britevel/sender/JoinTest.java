package com.britevel.sender;

import static com.britevel.sender.Session.click;
import static com.britevel.sender.Session.join;
import static com.britevel.sender.Session.page;
import static com.britevel.sender.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevel.stubs.ReceiverStandIn;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Joining a receiver stand-in by IP, the login code, the share page
 * and leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    /**
     * The receiver this test started, or null when it needs none.
     */
    private ReceiverStandIn mReceiver;

    /**
     * Runs after every test, a failed one too.
     */
    @After
    public void tearDown() throws Exception {
        Session.end();
    }

    /**
     * Both must hold: no page fragment on top and the main layout on screen.
     */
    private static boolean onMainPage(MainActivity activity) {
        return page(activity) == null && activity.findViewById(R.id.main_page_layout).isShown();
    }

    @Test
    public void joinsByIpWithLoginCode() throws Exception {
        // The receiver asks for code 1234 and sends feature 205 with value 1.
        mReceiver = Session.startReceiver("1234", "{\"205\":\"1\"}");
        MainActivity activity = join(mReceiver, "1234");

        // The code typed by join reaches the receiver in its login message.
        assertEquals("1234", mReceiver.last("login").getString("code"));
        // 3 is the status these tests expect while joined; after leaving or losing the receiver
        // they expect 0.
        assertEquals(3, activity.getSenderBinder().getConnectionStatus());
        TextView title = page(activity).getView().findViewById(R.id.ptv_center_text);
        assertEquals(ReceiverStandIn.HOSTNAME, title.getText().toString());
        // Feature 205 shows remote view; without 241 there is no video menu.
        assertTrue(activity.findViewById(R.id.share_remote_view).isShown());
        assertFalse(activity.findViewById(R.id.share_video).isShown());
    }

    @Test
    public void receiverWithoutCodeGoesStraightToSharePage() throws Exception {
        // With a null code, no login message reaches the receiver, as the first assert checks.
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);

        assertNull(mReceiver.last("login"));
        assertTrue(activity.findViewById(R.id.share_video).isShown());
    }

    @Test
    public void invalidAddressesConnectNothing() {
        MainActivity activity = Session.startApp();
        // 300 is beyond an octet's 0-255 and 1.2.3 has only three parts; both are refused before
        // any capture request.
        for (String ip : new String[]{"300.1.1.1", "1.2.3"}) {
            Session.typeIp(activity, ip);
            EditText text = activity.findViewById(R.id.iet_text);
            assertEquals(activity.getString(R.string.message_invalid_ip_address), text.getError().toString());
            // No capture request means no connection was started.
            assertNull(Session.captureRequest(activity));
        }
    }

    @Test
    public void nothingListeningShowsConnectFailedAndReturnsToMain() throws Exception {
        // A free port: nothing listens there, so the connect fails.
        System.setProperty("receiver.port", String.valueOf(ReceiverStandIn.freePort()));
        MainActivity activity = Session.startApp();
        Session.typeIp(activity, "127.0.0.2");
        Session.allowCaptureAndNetwork(activity);

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The status is already back at 0 while the dialog shows.
        assertEquals(0, activity.getSenderBinder().getConnectionStatus());
        dialog.findViewById(R.id.generic_positive_button).performClick();
        // Runs the dialog's click handling before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(onMainPage(activity));
        assertEquals(MainActivity.ACTION_BACK_TO_MAIN, activity.getLastAction());
    }

    @Test
    public void joinsListedRoomThroughItsWifiNetwork() throws Exception {
        mReceiver = Session.startReceiver(null, "{\"205\":\"0\"}");
        // Two leading characters the app cuts, then the pairing JSON; ipaddr points at the local
        // receiver.
        String pairing = "00{\"color_info_t\":[[1],[2]],\"age\":1,\"hostname\":\"room-a\",\"ipaddr\":\"127.0.0.1\",\"ssid\":\"room-a-ap\"}";
        // The pairing JSON rides in a vendor-specific element, id 221.
        ScanResult beacon = new ScanResult();
        beacon.level = -40;
        beacon.informationElements = new ScanResult.InformationElement[]{
                new ScanResult.InformationElement(221, 0, pairing.getBytes(StandardCharsets.UTF_8))};
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(Collections.singletonList(beacon));
        MainActivity activity = Session.startApp();
        RecyclerView list = activity.findViewById(R.id.main_room_list);
        // The scan thread is private to the adapter; reflection lets the test cut its sleep short.
        Field field = RoomListAdapter.class.getDeclaredField("mUpdateThread");
        field.setAccessible(true);
        Thread scanThread = (Thread) field.get(list.getAdapter());
        // Each interrupt ends the scan thread's sleep, so the next scan round runs at once.
        waitFor(() -> {
            scanThread.interrupt();
            return list.getChildCount() == 1;
        });

        list.getChildAt(0).findViewById(R.id.room_info).performClick();
        Session.allowCaptureAndNetwork(activity);
        waitFor(() -> page(activity) instanceof ShareFragment);

        assertEquals("room-a", activity.getCurrentRoomInfo().hostname);
        // A listed room is joined through its Wi-Fi network, so the binder reports a Wi-Fi change.
        assertTrue(activity.getSenderBinder().getWifiChanged());
        // The first message the receiver gets is hello.
        assertEquals("hello", mReceiver.getReceived().get(0).getString("type"));
    }

    @Test
    public void backOnConnectingPageBeforeItsFlipEndsReturnsToMain() {
        MainActivity activity = Session.startApp();
        // As on a device: unregistering a callback that was never registered throws.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setStrictUnregistration(true);
        Session.typeIp(activity, "127.0.0.1");
        // Hands back the capture result directly, so the connecting page is on screen when back is
        // pressed.
        shadowOf((Activity) activity).receiveResult(Session.captureRequest(activity).intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof ConnectingFragment);

        // Back comes before the connecting page has flipped; the app must still land on the main
        // page.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(onMainPage(activity));
    }

    /**
     * Stops on the login page, as the receiver asks for code 1234.
     */
    private MainActivity toLoginPage() throws Exception {
        mReceiver = Session.startReceiver("1234", "{\"205\":\"0\"}");
        MainActivity activity = Session.startApp();
        Session.typeIp(activity, "127.0.0.1");
        Session.allowCaptureAndNetwork(activity);
        waitFor(() -> page(activity) instanceof LoginFragment);
        return activity;
    }

    @Test
    public void wrongCodeClearsAndRightCodeJoins() throws Exception {
        MainActivity activity = toLoginPage();

        EditText code = activity.findViewById(R.id.login_code_view);
        View joinButton = activity.findViewById(R.id.login_code_join_button);
        // 1111 is not the receiver's code.
        code.setText("1111");
        joinButton.performClick();
        View failed = activity.findViewById(R.id.login_failed_text);
        waitFor(failed::isShown);
        // A failed code empties the field and disables the join button.
        assertEquals("", code.getText().toString());
        assertFalse(joinButton.isEnabled());

        click(activity, R.id.login_hint_button);
        assertTrue(activity.findViewById(R.id.login_code_hint_dialog_layout).isShown());
        click(activity, R.id.login_code_hint_dialog_close_button);
        assertFalse(activity.findViewById(R.id.login_code_hint_dialog_layout).isShown());

        code.setText("1234");
        joinButton.performClick();
        waitFor(() -> page(activity) instanceof ShareFragment);
    }

    @Test
    public void backOnLoginPageReturnsToMain() throws Exception {
        MainActivity activity = toLoginPage();

        // The title bar's left button is back.
        click(activity, R.id.ptv_left_button);

        assertTrue(onMainPage(activity));
        // Leaving the login page also closes the link to the receiver.
        waitFor(() -> !mReceiver.isConnected());
    }

    @Test
    public void shareBackDisconnects() throws Exception {
        mReceiver = Session.startReceiver(null, "{\"205\":\"0\"}");
        MainActivity activity = join(mReceiver, null);

        click(activity, R.id.ptv_left_button);

        assertTrue(onMainPage(activity));
        assertEquals(0, activity.getSenderBinder().getConnectionStatus());
        assertEquals(MainActivity.ACTION_BACK_TO_MAIN, activity.getLastAction());
        waitFor(() -> !mReceiver.isConnected());
        // A disconnect the user asked for is not a lost connection: no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void savedUserNameIsSentToJoinedReceiver() throws Exception {
        mReceiver = Session.startReceiver(null, "{\"205\":\"0\"}");
        MainActivity activity = join(mReceiver, null);
        // The right title button opens settings; its right text saves them.
        click(activity, R.id.ptv_right_button);
        assertTrue(page(activity) instanceof SettingsFragment);

        ((EditText) activity.findViewById(R.id.settings_display_name_text)).setText("Meeting Phone");
        click(activity, R.id.ptv_right_text);

        waitFor(() -> mReceiver.last("senderInfo") != null);
        // The saved name goes out as senderInfo with infoType 0 while joined.
        assertEquals("Meeting Phone", mReceiver.last("senderInfo").getString("value"));
        assertEquals(0, mReceiver.last("senderInfo").getInt("infoType"));
        assertTrue(page(activity) instanceof ShareFragment);
    }

    @Test
    public void lostReceiverReturnsToMainOnce() throws Exception {
        mReceiver = Session.startReceiver(null, "{\"205\":\"0\"}");
        MainActivity activity = join(mReceiver, null);
        // Settings is on top of the share page when the receiver goes.
        click(activity, R.id.ptv_right_button);

        // Stops the receiver, so the sender loses its connection.
        mReceiver.stop();
        mReceiver = null;

        waitFor(() -> onMainPage(activity));
        assertEquals(0, activity.getSenderBinder().getConnectionStatus());
        // A lost connection leaves a last action but, unlike a failed connect, no dialog.
        assertNotNull(activity.getLastAction());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
