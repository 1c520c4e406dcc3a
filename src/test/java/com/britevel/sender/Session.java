package com.britevel.sender;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.britevel.stubs.AndroidHost;
import com.britevel.stubs.ReceiverStandIn;
import com.britevel.stubs.ShadowSenderManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test steps shared by the tests that join a receiver stand-in: what the user and Android do.
 */
public class Session {
    private static final List<ReceiverStandIn> sReceivers = new ArrayList<>();
    private static ActivityController<MainActivity> sApp;
    public static final String ALL_FEATURES = "{\"205\":\"1\",\"207\":\"1\",\"211\":\"1\",\"224\":\"1\",\"225\":\"1\",\"226\":\"1\",\"229\":\"1\",\"230\":\"1\",\"231\":\"1\",\"241\":\"1\"}";

    /** Runs the main looper, with its clock, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks that fall due within 20 ms of looper time, then checks the condition.
            // A condition that is already true still costs one idle step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 20 s");
    }

    public static ReceiverStandIn startReceiver(String loginCode, String features) throws Exception {
        int port = ReceiverStandIn.freePort();
        // A later startReceiver overwrites this property, so the most recently started receiver's
        // port is the one set.
        System.setProperty(ShadowSenderManager.PORT_PROPERTY, String.valueOf(port));
        // Each receiver gets its own new temporary directory.
        File dir = Files.createTempDirectory("receiver").toFile();
        ReceiverStandIn receiver = new ReceiverStandIn(port, loginCode, features, dir).startAndWait();
        // Recorded so that end() stops it.
        sReceivers.add(receiver);
        return receiver;
    }

    /** Ends the test's apps, then its receivers. */
    public static void end() throws InterruptedException {
        AndroidHost.stopApps();
        for (ReceiverStandIn receiver : sReceivers) {
            receiver.stop();
        }
        // Cleared so the next test starts with no receivers.
        sReceivers.clear();
    }

    public static MainActivity startApp() {
        // Kept for turn(), which only acts on the app started last here. It fails if no app was
        // started this way.
        sApp = AndroidHost.startApp();
        return sApp.get();
    }

    /** Turns the device ("land" or "port") the way Android tells an activity that handles it itself. */
    public static void turn(String orientation) {
        // The "+" adds the orientation to the current qualifiers, such as the class's h800dp,
        // instead of replacing them.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        sApp.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page on screen: the last shown page in the fragment container, or null. */
    public static BaseFragment page(MainActivity activity) {
        BaseFragment top = null;
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments come in the order they were added, so the last shown BaseFragment wins.
            if (fragment instanceof BaseFragment && !fragment.isHidden()) {
                top = (BaseFragment) fragment;
            }
        }
        return top;
    }

    /** Types an address in the IP field and presses Go. */
    public static void typeIp(MainActivity activity, String ip) {
        EditText text = activity.findViewById(R.id.iet_text);
        text.setText(ip);
        // Acts like pressing Go on the keyboard.
        text.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user allows the screen capture (Android's answer carries the projection token), then
     * Android brings up the requested network.
     */
    public static void allowCaptureAndNetwork(MainActivity activity) {
        // Skips the start-up permission request. If there is no capture request, this is null and
        // the next line fails.
        ShadowActivity.IntentForResult request = captureRequest(activity);
        Bundle grant = new Bundle();
        grant.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf((Activity) activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(grant));
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Waits until the app has asked for a network before answering.
        waitFor(() -> !shadowOf(manager).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            // Every registered callback gets the same network, id 1.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** The screen-capture request the app made, past the permission request of its start. */
    public static ShadowActivity.IntentForResult captureRequest(MainActivity activity) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf((Activity) activity).getNextStartedActivityForResult();
        } while (request != null && request.requestCode == Utilities.REQUEST_CODE_PERMISSIONS);
        return request;
    }

    /** Joins the receiver by its IP address, with the login code if it asks for one. */
    public static MainActivity join(ReceiverStandIn receiver, String loginCode) {
        MainActivity activity = startApp();
        typeIp(activity, "127.0.0.1");
        allowCaptureAndNetwork(activity);
        if (loginCode != null) {
            // The login page must be showing before the code is typed.
            waitFor(() -> page(activity) instanceof LoginFragment);
            ((EditText) activity.findViewById(R.id.login_code_view)).setText(loginCode);
            activity.findViewById(R.id.login_code_join_button).performClick();
        }
        waitFor(() -> page(activity) instanceof ShareFragment);
        return activity;
    }

    public static void click(MainActivity activity, int id) {
        // Looks only inside the current page's view. This throws if there is no page or no such
        // view.
        View view = page(activity).getView().findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
