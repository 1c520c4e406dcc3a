package com.britevel.sender;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.britevel.stubs.AndroidHost;
import com.britevel.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Personalize, settings, the licences page and SettingsManager's rules. The app joins a
 * receiver stand-in to reach the share page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SettingsPagesTest {
    // Screen control (231) is the one menu the receiver lacks.
    private static final String FEATURES = "{\"205\":\"1\",\"241\":\"1\",\"207\":\"1\",\"224\":\"1\",\"231\":\"0\"}";
    /**
     * JUnit makes a new instance for each test, so this is null at the start of each test. It is
     * started on the first join and reused by any later join in the same test.
     */
    private ReceiverStandIn mReceiver;

    @After
    public void tearDown() throws InterruptedException {
        Session.end();
    }

    @Test
    public void personalizeReorderAndHideApplyToSharePageAndAreSaved() throws Exception {
        // Starts through AndroidHost, not Session.startApp, so Session.turn is not usable here.
        MainActivity activity = joined(AndroidHost.startApp());
        String[] names = activity.getResources().getStringArray(R.array.menu_names);
        click(activity, R.id.share_personalize);
        RecyclerView rows = page(activity).findViewById(R.id.personalize_recycler_view);
        // The default order. names[8] has no row, and names[9] starts unchecked.
        assertEquals(asList(names[0], names[1], names[2], names[3], names[4], names[5], names[6], names[7],
                names[9] + " (hidden)"), rows(rows));

        // Moves row 4 up to position 2, giving 0,1,4,2,3. The next line unchecks position 5, which
        // is names[5].
        drag(rows, 4, 2);
        ((CheckBox) rows.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.personalize_holder_enable)).performClick();
        assertEquals(asList(names[0], names[1], names[4], names[2], names[3], names[5] + " (hidden)", names[6], names[7],
                names[9] + " (hidden)"), rows(rows));
        // The right button applies the changes and saves them.
        click(activity, R.id.ptv_right_button);

        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Only checked rows are saved, in shown order: 5 and 9 are left out and 8 never had a row.
        // Personalize is not in the list, yet it still comes last on the share page.
        assertEquals("[0,1,4,2,3,6,7]", prefs.getString("SETTINGS_PERSONALIZE_MENU", null));
        List<Integer> order = asList(R.id.share_mirror, R.id.share_remote_view, R.id.share_video, R.id.share_photo,
                R.id.share_document, R.id.share_smart_control, R.id.share_apk_install, R.id.share_personalize);
        assertEquals(order, shareMenus(activity));

        // The left button leaves without applying or saving.
        click(activity, R.id.share_personalize);
        rows = page(activity).findViewById(R.id.personalize_recycler_view);
        // Unchecks row 0, then leaves with the left button.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.personalize_holder_enable).performClick();
        click(activity, R.id.ptv_left_button);
        assertEquals("[0,1,4,2,3,6,7]", prefs.getString("SETTINGS_PERSONALIZE_MENU", null));
        assertEquals(order, shareMenus(activity));
    }

    @Test
    public void settingsNameIsSavedAndRestoredAfterRestartAndBackDiscards() throws Exception {
        ActivityController<MainActivity> app = AndroidHost.startApp();
        MainActivity activity = joined(app);
        // On the share page the right button opens settings.
        click(activity, R.id.ptv_right_button);
        View settings = page(activity);
        EditText name = settings.findViewById(R.id.settings_display_name_text);
        View save = settings.findViewById(R.id.ptv_right_text);
        // With nothing saved, the name shown is the Bluetooth adapter's name.
        assertEquals("DefaultBluetoothDeviceName", name.getText().toString());
        assertEquals("v1.0.0", ((TextView) settings.findViewById(R.id.settings_about_version_text)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_developer_debug_switch).getVisibility());
        // Save shows only once the name has been edited.
        assertEquals(View.GONE, save.getVisibility());

        // Back discards the edit and returns to the share page.
        name.setText("Discarded");
        assertEquals(View.VISIBLE, save.getVisibility());
        click(activity, R.id.ptv_left_button);
        assertNotNull(page(activity).findViewById(R.id.share_personalize));
        click(activity, R.id.ptv_right_button);
        name = page(activity).findViewById(R.id.settings_display_name_text);
        assertEquals("DefaultBluetoothDeviceName", name.getText().toString());

        name.setText("Meeting phone");
        // Saves, then returns to the share page.
        click(activity, R.id.ptv_right_text);
        assertNotNull(page(activity).findViewById(R.id.share_personalize));

        // Destroys the first app, so the name must come back from the "settings" preferences.
        app.pause().stop().destroy();
        // Rejoins the receiver already started by this test.
        activity = joined(AndroidHost.startApp());
        click(activity, R.id.ptv_right_button);
        name = page(activity).findViewById(R.id.settings_display_name_text);
        assertEquals("Meeting phone", name.getText().toString());
    }

    @Test
    public void licencesPageLoadsTheAssetPage() throws Exception {
        MainActivity activity = joined(AndroidHost.startApp());
        click(activity, R.id.ptv_right_button);
        click(activity, R.id.settings_about_oss_button);

        WebView web = page(activity).findViewById(R.id.oss_page_webview);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        click(activity, R.id.ptv_left_button);
        assertNotNull(page(activity).findViewById(R.id.settings_display_name_text));
    }

    @Test
    public void settingsManagerCommitsOnlyChangedFieldsAndDefaultsToAllMenus() {
        MainActivity activity = AndroidHost.startApp().get();
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With an empty adapter name, the default name falls back to Build.MODEL.
        BluetoothAdapter.getDefaultAdapter().setName("");
        SettingsManager manager = new SettingsManager(activity);
        // init writes nothing; the preferences stay empty until an update.
        manager.init();

        SettingsManager.SettingsInfo info = manager.getSettingsInfo();
        assertEquals(Build.MODEL, info.USER_NAME);
        assertEquals(asList(0, 1, 2, 3, 4, 5, 6, 7, 8), info.PERSONALIZE_MENU);
        assertTrue(prefs.getAll().isEmpty());

        info.USER_NAME = "Ann";
        // Only the changed field is written.
        manager.updateSettingsInfo(info);
        Map<String, Object> stored = new HashMap<>();
        stored.put("SETTINGS_USER_NAME", "Ann");
        assertEquals(stored, prefs.getAll());

        info = manager.getSettingsInfo();
        info.IS_DEBUG_MODE = true;
        info.PERSONALIZE_MENU = asList(2, 0);
        manager.updateSettingsInfo(info);
        stored.put("SETTINGS_IS_DEBUG_MODE", true);
        // The menu list is stored as text with no spaces.
        stored.put("SETTINGS_PERSONALIZE_MENU", "[2,0]");
        assertEquals(stored, prefs.getAll());

        // A menu list reordered in place is saved too, each time.
        info = manager.getSettingsInfo();
        Collections.swap(info.PERSONALIZE_MENU, 0, 1);
        manager.updateSettingsInfo(info);
        assertEquals("[0,2]", prefs.getString("SETTINGS_PERSONALIZE_MENU", null));
        Collections.swap(info.PERSONALIZE_MENU, 0, 1);
        manager.updateSettingsInfo(info);
        assertEquals("[2,0]", prefs.getString("SETTINGS_PERSONALIZE_MENU", null));
    }

    private static void idle() {
        // Advances only the main looper's clock by 50 ms and runs the tasks due in that time.
        // There is no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Joins the receiver stand-in by its IP address.
     */
    private MainActivity joined(ActivityController<MainActivity> app) throws Exception {
        if (mReceiver == null) {
            mReceiver = Session.startReceiver(null, FEATURES);
        }
        // The caller has already started the app. This only joins it.
        MainActivity activity = app.get();
        Session.typeIp(activity, "127.0.0.1");
        Session.allowCaptureAndNetwork(activity);
        Session.waitFor(() -> Session.page(activity) instanceof ShareFragment);
        return activity;
    }

    /**
     * The view of the page on top.
     */
    private static View page(MainActivity activity) {
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        // Unlike Session.page, this takes the last fragment even if it is hidden. It throws when
        // there are no fragments.
        return pages.get(pages.size() - 1).getView();
    }

    private static void click(MainActivity activity, int id) {
        page(activity).findViewById(id).performClick();
        idle();
    }

    private static List<String> rows(RecyclerView rows) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // This is null for rows that are not laid out, so every row must fit on the h800dp
            // screen.
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            String name = ((TextView) row.findViewById(R.id.personalize_holder_text)).getText().toString();
            list.add(((CheckBox) row.findViewById(R.id.personalize_holder_enable)).isChecked() ? name : name + " (hidden)");
        }
        return list;
    }

    /**
     * Drags a row by its handle to another position, one frame per move.
     */
    private static void drag(RecyclerView rows, int from, int to) {
        View row = rows.findViewHolderForAdapterPosition(from).itemView;
        View handle = row.findViewById(R.id.personalize_holder_handler);
        // Centre of the handle in RecyclerView coordinates. The handle's position is taken as
        // relative to the row.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // A quarter row past the target, so the last step crosses the target row's edge.
        float distance = (to - from + Math.signum(to - from) / 4) * row.getHeight();
        long time = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten equal moves, with looper idling between them so each one is handled as its own
        // frame.
        for (int step = 1; step <= 10; step++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y + distance * step / 10, 0));
            idle();
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y + distance, 0));
        idle();
    }

    /**
     * The share page's shown menus, row by row, left before right.
     */
    private static List<Integer> shareMenus(MainActivity activity) {
        List<View> menus = new ArrayList<>();
        // Each id must exist on the page, or getVisibility throws. The order of this list does not
        // matter because of the sort below.
        int[] ids = {R.id.share_mirror, R.id.share_remote_view, R.id.share_photo, R.id.share_document, R.id.share_video,
                R.id.share_camera, R.id.share_smart_control, R.id.share_apk_install, R.id.share_screen_control,
                R.id.share_personalize};
        for (int id : ids) {
            View menu = page(activity).findViewById(id);
            if (menu.getVisibility() == View.VISIBLE) {
                menus.add(menu);
            }
        }
        // Sorted top to bottom, then left to right within a row.
        menus.sort((a, b) -> a.getTop() != b.getTop() ? a.getTop() - b.getTop() : a.getLeft() - b.getLeft());
        List<Integer> order = new ArrayList<>();
        for (View menu : menus) {
            order.add(menu.getId());
        }
        return order;
    }
}
