package com.britevel.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.britevel.stubs.AndroidHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Wi-Fi beacons and mDNS fill the room list. The scan thread's rounds are started one at a time
 * by cutting its 5 s sleep short.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomListTest {
    @After
    public void stopApp() {
        AndroidHost.stopApps();
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WifiManager mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private Thread mScanThread;

    @Test
    public void beaconsBecomeRowsAndANewerBeaconUpdatesItsRow() throws Exception {
        // Debug mode shows the level column in each row.
        mApp.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("SETTINGS_IS_DEBUG_MODE", true).commit();
        // Age 1, so its address ends in .2.
        ScanResult roomB = beacon("room-b", 1, 4, 5, -60);
        shadowOf(mWifi).setScanResults(Arrays.asList(beacon("room-a", 1, 1, 2, -40), roomB));
        start();
        // start waited out the startup round; this round reads the beacons set above.
        nextRound();

        List<RoomInfoView> rows = rows();
        assertEquals(2, rows.size());
        // Rows in level order: -40 before -60.
        assertRow(rows.get(0), "room-a", "-40", 0xffff0000, 0xffff7f00);
        assertRow(rows.get(1), "room-b", "-60", 0xff00ff00, 0xff0000ff);
        assertTrue(rows.get(0).findViewById(R.id.riv_level).isShown());

        // A newer age for room-a brings new colours and address 10.1.0.3.
        shadowOf(mWifi).setScanResults(Arrays.asList(beacon("room-a", 2, 6, 7, -40), roomB));
        // Two rounds pass before the row shows the newer beacon.
        nextRound();
        nextRound();
        assertRow(rows().get(0), "room-a", "-40", 0xff7f7f7f, 0xff8b00ff);
        assertRow(rows().get(1), "room-b", "-60", 0xff00ff00, 0xff0000ff);

        // Tapping a row picks the room and asks for media projection; the join is not followed here.
        rows().get(0).performClick();
        assertEquals("room-a", mActivity.getCurrentRoomInfo().hostname);
        assertEquals("10.1.0.3", mActivity.getCurrentRoomInfo().ip);
        // Request code 3 is the media projection request the tap started.
        assertEquals(3, shadowOf(mActivity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void resolvedMdnsServiceBecomesRow() throws Exception {
        start();
        ShadowNsdManager nsd = Shadow.extract(mActivity.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("room-m");
        service.setServiceType("_wps_pairing._tcp");
        // Found first, then resolved; the pairing JSON comes with the resolve.
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners("_wps_pairing._tcp")) {
            listener.onServiceFound(service);
        }
        service.setAttribute("PAIRING_INFO", pairingJson("room-m", 1, 5, 5, 3));
        // A TXT key without a value, as a boolean attribute is advertised.
        service.setAttribute("secure", (String) null);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(service)) {
            listener.onServiceResolved(service);
        }
        nextRound();

        List<RoomInfoView> rows = rows();
        assertEquals(1, rows.size());
        // An mDNS row shows mDNS where a level would be.
        assertRow(rows.get(0), "room-m", "mDNS", 0xff0000ff, 0xff0000ff);
        // Not in debug mode: no level column; equal colours: one dot.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.riv_level).getVisibility());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.riv_color2).getVisibility());
    }

    @Test
    public void wifiOffEmptyListAndRefresh() throws Exception {
        // With Wi-Fi off at start the list stays empty, despite the scan result.
        mWifi.setWifiEnabled(false);
        shadowOf(mWifi).setScanResults(Collections.singletonList(beacon("room-a", 1, 1, 2, -40)));
        start();
        View cantFindRoom = mActivity.findViewById(R.id.room_list_cant_find_room_layout);
        assertTrue(cantFindRoom.isShown());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.message_enable_wifi_scan_hint), shadowOf(dialog).getMessage());
        // The hint's positive button opens the Wi-Fi panel with request code 2.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult panel = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Settings.Panel.ACTION_WIFI, panel.intent.getAction());
        assertEquals(2, panel.requestCode);

        mWifi.setWifiEnabled(true);
        // Two rounds after Wi-Fi is back before the row appears.
        nextRound();
        nextRound();
        assertEquals(1, rows().size());
        assertEquals(View.GONE, cantFindRoom.getVisibility());

        // A tap with Wi-Fi off asks to enable it instead of joining.
        mWifi.setWifiEnabled(false);
        rows().get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.message_enable_wifi_and_retry_hint),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("WPS", mActivity.getCurrentRoomInfo().hostname);

        // Pull to refresh clears the list; the "can't find room" view waits for the refresh to end.
        shadowOf(mWifi).setScanResults(Collections.emptyList());
        pullToRefresh();
        SwipeRefreshLayout swipe = mActivity.findViewById(R.id.main_swipe_refresh);
        assertTrue(swipe.isRefreshing());
        // The refresh turns Wi-Fi on again.
        assertTrue(mWifi.isWifiEnabled());
        nextRound();
        assertEquals(0, rows().size());
        // While refreshing, an empty list does not yet show the can't-find view.
        assertEquals(View.GONE, cantFindRoom.getVisibility());
        // 10 s lets the refresh end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(swipe.isRefreshing());
        assertTrue(cantFindRoom.isShown());
    }

    @Test
    public void roomsSortByLevelThenMissesThenNameAndDropAfterThreeMissedRounds() throws Exception {
        // Higher level first, then fewer misses, then name: d (-40) leads; at -60, a and c (0
        // misses) come before b (1 miss).
        List<RoomInfo> rooms = Arrays.asList(room("c", -60, 0), room("b", -60, 1), room("a", -60, 0), room("d", -40, 2));
        Collections.sort(rooms);
        assertEquals("d a c b", rooms.get(0).hostname + " " + rooms.get(1).hostname + " "
                + rooms.get(2).hostname + " " + rooms.get(3).hostname);

        ScanResult roomA = beacon("room-a", 1, 1, 1, -60);
        shadowOf(mWifi).setScanResults(Arrays.asList(roomA, beacon("room-b", 1, 2, 2, -40)));
        start();
        nextRound();
        assertEquals(Arrays.asList("room-b", "room-a"), hostnames());

        // room-b stops beaconing: it stays through two missed rounds and goes at the third.
        shadowOf(mWifi).setScanResults(Collections.singletonList(roomA));
        nextRound();
        nextRound();
        assertEquals(Arrays.asList("room-b", "room-a"), hostnames());
        nextRound();
        assertEquals(Collections.singletonList("room-a"), hostnames());
    }

    @Test
    public void roomsAgeOutWhileTheUserScrollsTheList() throws Exception {
        List<ScanResult> beacons = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // 20 rooms, levels -40 down to -59.
            beacons.add(beacon("room-" + (char) ('a' + i), 1, 1, 1, -40 - i));
        }
        shadowOf(mWifi).setScanResults(beacons);
        start();
        nextRound();
        // Only room-a keeps beaconing.
        shadowOf(mWifi).setScanResults(beacons.subList(0, 1));
        nextRound();
        nextRound();
        // The third round without their beacons drops the others; the user scrolls before the
        // main thread hears of it.
        mScanThread.interrupt();
        long deadline = System.currentTimeMillis() + 5000;
        // The wait of awaitRoundEnd without its idle.
        while (mScanThread.isInterrupted() || !sleepsBetweenRounds()) {
            assertTrue("scan round still running", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        ((RecyclerView) mActivity.findViewById(R.id.main_room_list)).scrollBy(0, 2000);
        // The scroll ran with the round's list update still queued; idling now applies it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("room-a"), hostnames());
    }

    private void start() throws Exception {
        mController = AndroidHost.startApp();
        mActivity = mController.get();
        Field field = RoomListAdapter.class.getDeclaredField("mUpdateThread");
        field.setAccessible(true);
        mScanThread = (Thread) field.get(((RecyclerView) mActivity.findViewById(R.id.main_room_list)).getAdapter());
        // The first round starts with the app; waiting for it means the first nextRound runs a
        // fresh round.
        awaitRoundEnd();
    }

    /**
     * Cuts the scan thread's sleep short (Utilities.genericSleep returns when interrupted), so the
     * next round runs now.
     */
    private void nextRound() throws InterruptedException {
        mScanThread.interrupt();
        awaitRoundEnd();
    }

    /**
     * Waits (at most 5 s) until the scan thread sleeps between rounds, then runs what the round
     * posted to the main thread.
     */
    private void awaitRoundEnd() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // While the interrupt flag is still set, the thread has not woken from the cut sleep, so a
        // sleep seen then is the old one.
        while (mScanThread.isInterrupted() || !sleepsBetweenRounds()) {
            assertTrue("scan round still running", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean sleepsBetweenRounds() {
        // Only a timed wait inside genericSleep counts; any other timed wait during a round does
        // not.
        if (mScanThread.getState() != Thread.State.TIMED_WAITING) {
            return false;
        }
        for (StackTraceElement frame : mScanThread.getStackTrace()) {
            if (frame.getMethodName().equals("genericSleep")) {
                return true;
            }
        }
        return false;
    }

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = mActivity.findViewById(R.id.main_swipe_refresh);
        long time = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        // A short move, then a long pull down, then release.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x, 60, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x, 1300, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, 1300, 0));
        // 1 s for the spinner's animation to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric runs the spinner's animation but never calls View.onAnimationEnd (a draw pass
        // does on a device), which is where SwipeRefreshLayout calls its refresh listener.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            // The list is skipped; only the other children get onAnimationEnd.
            if (!(swipe.getChildAt(i) instanceof RecyclerView)) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<RoomInfoView> rows() {
        RecyclerView list = mActivity.findViewById(R.id.main_room_list);
        List<RoomInfoView> rows = new ArrayList<>();
        // Only rows attached to the list, that is those laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i).findViewById(R.id.room_info));
        }
        return rows;
    }

    private List<String> hostnames() {
        List<String> names = new ArrayList<>();
        for (RoomInfoView row : rows()) {
            names.add(((TextView) row.findViewById(R.id.riv_hostname)).getText().toString());
        }
        return names;
    }

    private static void assertRow(RoomInfoView row, String hostname, String level, int color1, int color2) {
        assertEquals(hostname, ((TextView) row.findViewById(R.id.riv_hostname)).getText().toString());
        assertEquals(level, ((TextView) row.findViewById(R.id.riv_level)).getText().toString());
        assertEquals(color1, ((GradientDrawable) row.findViewById(R.id.riv_color1).getBackground()).getColor().getDefaultColor());
        assertEquals(color2, ((GradientDrawable) row.findViewById(R.id.riv_color2).getBackground()).getColor().getDefaultColor());
    }

    /**
     * Sets only the fields the sort compares.
     */
    private static RoomInfo room(String hostname, int level, int missCount) {
        RoomInfo room = new RoomInfo();
        room.hostname = hostname;
        room.level = level;
        room.missCount = missCount;
        return room;
    }

    /**
     * The receiver's pairing JSON, as carried by its beacon and its mDNS TXT record.
     */
    private static String pairingJson(String hostname, int age, int color1, int color2, int ipEnd) {
        return String.format("{\"color_info_t\":[[%d],[%d]],\"age\":%d,\"hostname\":\"%s\",\"ipaddr\":\"10.1.0.%d\","
                + "\"ssid\":\"%s\"}", color1, color2, age, hostname, ipEnd, hostname);
    }

    /**
     * A scan result whose vendor-specific element (id 221) carries the pairing JSON after two
     * leading characters, which the app cuts.
     */
    private static ScanResult beacon(String hostname, int age, int color1, int color2, int level) {
        // The address ends in age + 1: age 1 gives 10.1.0.2.
        byte[] element = ("00" + pairingJson(hostname, age, color1, color2, age + 1)).getBytes(StandardCharsets.UTF_8);
        ScanResult result = new ScanResult();
        result.level = level;
        result.informationElements = new ScanResult.InformationElement[] {new ScanResult.InformationElement(221, 0, element)};
        return result;
    }
}
