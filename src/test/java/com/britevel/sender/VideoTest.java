package com.britevel.sender;

import static com.britevel.sender.Session.click;
import static com.britevel.sender.Session.page;
import static com.britevel.sender.Session.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevel.stubs.MediaStoreStandIn;
import com.britevel.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local videos listed by folder, one chosen and played on the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private ReceiverStandIn mReceiver;
    /**
     * This is a thread-safe list because the handler may add to it from app threads while tearDown
     * reads it.
     */
    private final List<Throwable> mCrashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /** On Android an exception on any of the app's threads ends the app: the test records them. */
    @Before
    public void setUp() {
        // The handler is kept so that tearDown can restore the JVM-wide handler for later tests.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> mCrashes.add(e));
    }

    @After
    public void tearDown() throws Exception {
        Session.end();
        // The handler is restored before the assertion, so a recorded crash fails this test
        // without leaving the handler in place.
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
        assertEquals(List.of(), mCrashes);
    }

    /** Writes a small video file under the storage root, unless it is gone, and adds its MediaStore row. */
    private static String addVideo(String path, long durationMs, long dateAdded, boolean onDisk) throws Exception {
        // Paths are relative to VIDEO_SEARCHING_PATH. With onDisk false, the row points at a file
        // that does not exist.
        File file = new File(VideoShareFragment.VIDEO_SEARCHING_PATH, path);
        if (onDisk) {
            file.getParentFile().mkdirs();
            // The file is 4096 zero bytes, matching the SIZE column below.
            Files.write(file.toPath(), new byte[4096]);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Video.Media.DURATION, durationMs);
        row.put(MediaStore.Video.Media.SIZE, 4096);
        row.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        // Newer dates are listed first: the stale-row test adds kept rows dated 500, 400 and 100
        // and expects them in that order.
        row.put(MediaStore.Video.Media.DATE_MODIFIED, dateAdded);
        row.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        // This returns the folder with a trailing slash, the form VIDEO_LOCATION is compared with.
        // For DCIM/clip.mp4 it is the DCIM folder under the root plus "/".
        return file.getParent() + "/";
    }

    private MainActivity openVideoPage() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = Session.join(mReceiver, null);
        click(activity, R.id.share_video);
        return activity;
    }

    /** Selects the first video of the grid once its thumbnail is up. */
    private static void selectFirstVideo(MainActivity activity) {
        waitFor(() -> gridItem(activity, 0) != null && gridItem(activity, 0).isEnabled());
        gridItem(activity, 0).performClick();
        waitFor(activity.findViewById(R.id.video_share_page_start)::isShown);
    }

    private static void play(MainActivity activity) {
        activity.findViewById(R.id.video_share_page_start).performClick();
        waitFor(() -> page(activity) instanceof VideoControlFragment);
    }

    private static View gridItem(MainActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.video_share_page_video_recycler_view);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        // This is null while the item at that position is not laid out, so callers wait on it.
        return holder == null ? null : holder.itemView.findViewById(R.id.video_thumbnail);
    }

    private static String groupName(RecyclerView groups, int position) {
        return ((TextView) groups.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.video_group_page_category)).getText().toString();
    }

    @Test
    public void videosGroupedByFolderFilteredAndOpenedOnControlPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreStandIn.install();
        addVideo("Movies/Trip/beach.mp4", 65000, 300, true);
        addVideo("Movies/Trip/dinner.mp4", 5000, 200, true);
        String dcim = addVideo("DCIM/clip.mp4", 7000, 100, true);
        addVideo("DCIM/old.avi", 9000, 400, true);
        // A row whose file is gone: its thumbnail fails, and the item and its folder (the last
        // group) drop out.
        addVideo("Gone/lost.mp4", 3000, 50, false);
        MainActivity activity = openVideoPage();
        RecyclerView grid = activity.findViewById(R.id.video_share_page_video_recycler_view);
        RecyclerView groups = activity.findViewById(R.id.video_share_page_group_recycler_view);
        // Of the five rows, the .avi one is not listed and the missing file drops out, which
        // leaves three. The groups are All videos, Trip and DCIM.
        waitFor(() -> grid.getAdapter().getItemCount() == 3 && groups.getAdapter().getItemCount() == 3
                && gridItem(activity, 0).isEnabled());
        // Position 0 is beach.mp4, the newest listed row (date 300). Its 65000 ms shows as 01:05.
        assertEquals("01:05", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_duration)).getText().toString());

        click(activity, R.id.video_share_page_expansion);
        // This waits until the group list shows and its third row is bound.
        waitFor(() -> groups.isShown() && groups.findViewHolderForAdapterPosition(2) != null);
        assertEquals("All videos", groupName(groups, 0));
        assertEquals("Trip", groupName(groups, 1));
        assertEquals("DCIM", groupName(groups, 2));
        // Choosing DCIM leaves only clip.mp4, since old.avi is not listed, and it also closes the
        // group list.
        groups.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.video_share_page_expansion).performClick();
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && !groups.isShown());
        assertEquals("DCIM", ((TextView) activity.findViewById(R.id.video_share_page_catagory)).getText().toString());

        selectFirstVideo(activity);
        play(activity);
        Bundle args = page(activity).getArguments();
        assertEquals(dcim, args.getString(VideoControlFragment.VIDEO_LOCATION));
        assertEquals("clip.mp4", args.getString(VideoControlFragment.VIDEO_NAME));
        // 7000 ms shows as 00:07, and the raw milliseconds are passed along as well.
        assertEquals("00:07", args.getString(VideoControlFragment.VIDEO_DURATION));
        assertEquals(7000, args.getInt(VideoControlFragment.VIDEO_DURATION_MS));
    }

    /**
     * Two rows whose files are gone, among existing ones: both drop out of the grid each time the
     * page opens. Their failed thumbnails come back close together, so a removal that the grid
     * hears of later than the list changes crashes its layout on some of the openings.
     */
    @Test
    public void staleRowsDropOutOfGridEachTimePageOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreStandIn.install();
        addVideo("Movies/b1.mp4", 1000, 500, true);
        addVideo("Movies/b2.mp4", 1000, 400, true);
        addVideo("Movies/gone1.mp4", 1000, 300, false);
        addVideo("Movies/gone2.mp4", 1000, 200, false);
        addVideo("Movies/b3.mp4", 1000, 100, true);
        MainActivity activity = openVideoPage();
        for (int round = 0; round < 3; round++) {
            // Round 0 opened the page through openVideoPage, and later rounds reopen it from the
            // share page.
            if (round > 0) {
                click(activity, R.id.share_video);
            }
            RecyclerView grid = activity.findViewById(R.id.video_share_page_video_recycler_view);
            // The child count is checked too, because the adapter can hold three items before the
            // grid has laid them out. Item 2 being enabled means the last thumbnail has come back.
            waitFor(() -> grid.getAdapter().getItemCount() == 3 && grid.getChildCount() == 3
                    && gridItem(activity, 2) != null && gridItem(activity, 2).isEnabled());
            List<String> names = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                names.add(((VideoShareAdapter) grid.getAdapter()).getVideoItem(i).name);
            }
            assertEquals(List.of("b1.mp4", "b2.mp4", "b3.mp4"), names);
            activity.onBackPressed();
            waitFor(() -> page(activity) instanceof ShareFragment);
        }
    }

    @Test
    public void videoUrlGoesToReceiverWhoseReportsDriveControlPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreStandIn.install();
        addVideo("Movies/clip.mp4", 65000, 100, true);
        MainActivity activity = openVideoPage();
        // The test reports playback in the receiver's place first: without a Wi-Fi address the
        // URL names no host that a player could reach.
        mReceiver.videoPlayer = false;
        selectFirstVideo(activity);
        play(activity);

        waitFor(() -> mReceiver.last("startStream") != null);
        // The URL joins the Wi-Fi address, port 6120 and the file's path below the search root.
        assertEquals("http://" + Utilities.getWiFiIp() + ":6120/Movies/clip.mp4", mReceiver.last("videoUrl").getString("url"));
        // A video file is sent as kind 9, where mirroring and the camera send kind 1.
        assertEquals(9, mReceiver.last("startStream").getInt("kind"));
        View buffering = activity.findViewById(R.id.video_file_on_buffering);
        assertTrue(buffering.isShown());

        // State 8 with reason 2 carries the position in ms as a string. 1500 moves the seek bar
        // and hides the buffering view.
        mReceiver.send("streamState", "state", 8, "reason", 2, "value", "1500");
        waitFor(() -> !buffering.isShown());
        assertEquals(1500, ((SeekBar) activity.findViewById(R.id.video_file_seek)).getProgress());
        // 01:03 is what is left of the 65000 ms clip: 65000 - 1500 = 63500 ms, with seconds
        // rounded down.
        assertEquals("01:03", ((TextView) activity.findViewById(R.id.video_file_duration)).getText().toString());

        ImageButton pause = activity.findViewById(R.id.video_file_pause_resume);
        pause.performClick();
        waitFor(() -> shadowOf(pause.getDrawable()).getCreatedFromResId() == R.drawable.ic_icon_video_play);
        // Pause goes out as state 0.
        assertEquals(0, mReceiver.last("controlStream").getInt("state"));
        // State 9 with reason 2 carries the volume, here 3.
        mReceiver.send("streamState", "state", 9, "reason", 2, "value", "3");
        waitFor(() -> ((SeekBar) activity.findViewById(R.id.video_volume_seek)).getProgress() == 3);
        // The volume panel stays open when the player reports its own mute button's change.
        click(activity, R.id.video_file_volume_control);
        View volumePanel = activity.findViewById(R.id.video_file_on_volume_control);
        assertTrue(volumePanel.isShown());
        View mute = activity.findViewById(R.id.video_volume_mute_unmute);
        mute.performClick();
        waitFor(() -> shadowOf(mute.getBackground()).getCreatedFromResId() == R.drawable.ic_icon_volume_control_unmute);
        // This drains the main looper so that a late panel-closing message would run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(volumePanel.isShown());

        click(activity, R.id.video_file_stop);
        waitFor(() -> page(activity) instanceof VideoShareFragment && mReceiver.last("stopStream") != null);

        // Now the receiver's player fetches the URL itself; the file is gone as well, so the fetch
        // fails, it reports -1 and the page shows the error view, whose OK stops.
        mReceiver.videoPlayer = true;
        // This is cleared so that the stopStream from the first play cannot satisfy the final
        // wait.
        mReceiver.getReceived().clear();
        selectFirstVideo(activity);
        // The file is deleted after the item was selected, so the item is still in the grid but
        // the fetch fails.
        new File(VideoShareFragment.VIDEO_SEARCHING_PATH, "Movies/clip.mp4").delete();
        play(activity);
        View error = activity.findViewById(R.id.video_file_on_error);
        waitFor(error::isShown);
        click(activity, R.id.video_error_ok);
        waitFor(() -> page(activity) instanceof VideoShareFragment && mReceiver.last("stopStream") != null);
    }

    @Test
    public void withoutVideosPageAsksPermissionThenShowsNoVideoView() throws Exception {
        MainActivity activity = openVideoPage();
        ShadowActivity.PermissionsRequest request = shadowOf((Activity) activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The denial is fed in directly. It has to take the page back to the share list and show
        // the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof ShareFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.generic_dialog_access_local_video_permission_message), shadowOf(dialog).getMessage().toString());

        // Allowed later in the settings, with an empty library: the no-video view.
        dialog.dismiss();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreStandIn.install();
        click(activity, R.id.share_video);
        View empty = activity.findViewById(R.id.video_share_no_video_cl);
        waitFor(empty::isShown);
    }
}
