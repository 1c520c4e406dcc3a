package com.britevel.sender;

import static com.britevel.sender.Session.click;
import static com.britevel.sender.Session.join;
import static com.britevel.sender.Session.page;
import static com.britevel.sender.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.britevel.stubs.ReceiverStandIn;
import com.britevel.stubs.ShadowSenderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Mirroring the screen and sharing the camera, with the receiver stand-in answering the
 * stream and its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    private ReceiverStandIn mReceiver;

    @After
    public void tearDown() throws Exception {
        // Ends the session after every test, failed ones included.
        Session.end();
    }

    private int backgroundOf(MainActivity activity, int id) {
        // Robolectric records which resource a drawable was loaded from, so comparing that id
        // tells which icon a button shows.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void mirrorsTogglesAndStopsOnBack() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);

        click(activity, R.id.share_mirror);
        assertTrue(page(activity) instanceof MirroringControlFragment);
        // startStream is read only once capture is on. Kind 1 is sent both for mirroring here and
        // for the camera below.
        waitFor(() -> ShadowSenderManager.capturing);
        assertEquals(1, mReceiver.last("startStream").getInt("kind"));

        click(activity, R.id.mirroring_control_page_control_play);
        // The icon follows the receiver's report, so once it shows ic_play the PAUSE code has
        // already been sent.
        waitFor(() -> backgroundOf(activity, R.id.mirroring_control_page_control_play) == R.drawable.ic_play);
        assertEquals(SenderManager.CONTROL_STREAM_PAUSE, mReceiver.last("controlStream").getInt("state"));

        activity.onBackPressed();
        // Back must both stop the stream on the receiver and end capture before the page returns
        // to the share list.
        waitFor(() -> mReceiver.last("stopStream") != null && !ShadowSenderManager.capturing);
        assertTrue(page(activity) instanceof ShareFragment);
        assertEquals(ShareFragment.FUNCTION_NONE, activity.getActiveFunction());
    }

    /**
     * Each toggle of the mirroring page becomes the control code opposite to the receiver's last
     * reported state, whether that report answered a toggle or came from the receiver itself.
     */
    @Test
    public void mirroringTogglesFollowReportedStates() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);
        click(activity, R.id.share_mirror);
        SenderService.SenderBinder binder = activity.getSenderBinder();
        // Code, its button, then each state sent with the icon the receiver's report gives.
        int[][] toggles = {
                {1, R.id.mirroring_control_page_control_play, SenderManager.CONTROL_STREAM_PAUSE, R.drawable.ic_play,
                        SenderManager.CONTROL_STREAM_RESUME, R.drawable.ic_pause},
                {2, R.id.mirroring_control_page_control_screen, SenderManager.CONTROL_STREAM_FULL_SCREEN, R.drawable.ic_split_screen,
                        SenderManager.CONTROL_STREAM_SPLIT_SCREEN, R.drawable.ic_full_screen},
                {3, R.id.mirroring_control_page_control_audio, SenderManager.CONTROL_STREAM_MUTE, R.drawable.ic_mute,
                        SenderManager.CONTROL_STREAM_UNMUTE, R.drawable.ic_unmute}};
        // Each state is the opposite of the one before, so the order matters. For the play row, i
        // = 2 expects PAUSE with ic_play, and i = 4 expects RESUME with ic_pause.
        for (int[] toggle : toggles) {
            for (int i = 2; i < toggle.length; i += 2) {
                // This is copied to a local because the lambda below can read only effectively
                // final variables, not the loop counter i.
                int icon = toggle[i + 1];
                binder.mirroringControl(toggle[0]);
                waitFor(() -> backgroundOf(activity, toggle[1]) == icon);
                assertEquals(toggle[i], mReceiver.last("controlStream").getInt("state"));
            }
        }
        // Reason 1 marks a mute the receiver made by itself. It disables the audio button, and the
        // next toggle must answer it with UNMUTE.
        mReceiver.send("streamState", "state", SenderManager.CONTROL_STREAM_MUTE, "reason", 1);
        waitFor(() -> !activity.findViewById(R.id.mirroring_control_page_control_audio).isEnabled());
        binder.mirroringControl(3);
        // optInt gives 0 instead of throwing when the message has no state, so the wait keeps
        // polling.
        waitFor(() -> mReceiver.last("controlStream").optInt("state") == SenderManager.CONTROL_STREAM_UNMUTE);

        click(activity, R.id.mirroring_control_page_stop);
        waitFor(() -> mReceiver.last("stopStream") != null && !ShadowSenderManager.capturing);
        assertTrue(page(activity) instanceof ShareFragment);
    }

    /** The user answers the permission request on screen; Android hands the results back. */
    private static void answerPermissions(MainActivity activity, int result) {
        // In Robolectric a permission request shows up as an activity started for a result, and
        // that request carries the permission names.
        ShadowActivity.IntentForResult request = shadowOf((Activity) activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested permission gets the same answer.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Granted permissions are also granted to the app, so a later permission check agrees with
        // the results sent back.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf((Activity) activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // This runs the result callback on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraStreamsOnceAllowedAndStopsOnLeave() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = Session.startApp();
        // The permissions asked for at start are refused; the camera is asked for again on use.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        Session.typeIp(activity, "127.0.0.1");
        Session.allowCaptureAndNetwork(activity);
        waitFor(() -> page(activity) instanceof ShareFragment);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // A back-facing camera with id 0 is registered before the camera page tries to open one.
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", back);

        assertFalse(ShadowSenderManager.capturing);
        click(activity, R.id.share_camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(page(activity) instanceof CameraFragment);
        waitFor(() -> ShadowSenderManager.capturing);
        assertEquals(1, mReceiver.last("startStream").getInt("kind"));
        // The camera page has the mirroring page's stream controls.
        click(activity, R.id.mirroring_control_page_control_screen);
        waitFor(() -> backgroundOf(activity, R.id.mirroring_control_page_control_screen) == R.drawable.ic_split_screen);

        activity.onBackPressed();
        waitFor(() -> mReceiver.last("stopStream") != null);
        assertTrue(page(activity) instanceof ShareFragment);
        assertFalse(ShadowSenderManager.capturing);
        // lastDevice is read from the shadow by reflection. A closed CameraDevice throws
        // IllegalStateException on createCaptureRequest, so this proves that leaving the page
        // closed the camera.
        CameraDevice camera = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertThrows(IllegalStateException.class, () -> camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }
}
