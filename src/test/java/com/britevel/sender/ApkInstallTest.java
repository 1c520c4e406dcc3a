package com.britevel.sender;

import static com.britevel.sender.Session.click;
import static com.britevel.sender.Session.join;
import static com.britevel.sender.Session.page;
import static com.britevel.sender.Session.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.britevel.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/**
 * Installing an APK on the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallTest {
    private ReceiverStandIn mReceiver;
    private MainActivity mActivity;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passed or failed, so the next test starts without this test's
        // session.
        Session.end();
    }

    /** Joins a receiver with feature 224 and presses APK install: the picker opens. */
    private ShadowActivity.IntentForResult openPicker() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        mActivity = join(mReceiver, null);
        assertTrue(mActivity.findViewById(R.id.share_apk_install).isShown());
        click(mActivity, R.id.share_apk_install);
        // The shadow records the picker request instead of opening a picker, so each test answers
        // it with the result it needs.
        ShadowActivity.IntentForResult picker = shadowOf((Activity) mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("application/vnd.android.package-archive", picker.intent.getType());
        return picker;
    }

    @Test
    public void pickedApkReachesReceiverAndMessageShows() throws Exception {
        ShadowActivity.IntentForResult picker = openPicker();
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        // The receiver's copy is compared byte for byte, so bytes such as 0xff, 10 and 13 must
        // arrive unchanged.
        byte[] bytes = {'P', 'K', 3, 4, 0, (byte) 0xff, 10, 13};
        Files.write(apk.toPath(), bytes);
        // The picker answers with a document provider's Uri for that file.
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + apk.getName());
        // The activity opens the picked Uri through its content resolver, which yields this file's
        // stream only because it is registered here.
        shadowOf(mActivity.getContentResolver()).registerInputStream(uri, new FileInputStream(apk));

        shadowOf((Activity) mActivity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));

        waitFor(() -> page(mActivity) instanceof GenericMessageFragment);
        // The receiver stores the file under the picked file's name, which is the last segment of
        // the Uri.
        assertArrayEquals(bytes, Files.readAllBytes(new File(mReceiver.getStoreDir(), apk.getName()).toPath()));
        TextView message = mActivity.findViewById(R.id.generic_message_hint);
        assertEquals(mActivity.getString(R.string.apk_install_sent), message.getText().toString());
        click(mActivity, R.id.generic_message_button);
        assertTrue(page(mActivity) instanceof ShareFragment);
    }

    @Test
    public void cancelledPickerReturnsToSharePage() throws Exception {
        ShadowActivity.IntentForResult picker = openPicker();

        shadowOf((Activity) mActivity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // No condition is awaited here, so idling the main looper runs the work queued by the
        // cancelled result before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page(mActivity) instanceof ShareFragment);
        // Cancelling also clears the active function, not just the page.
        assertEquals(ShareFragment.FUNCTION_NONE, mActivity.getActiveFunction());
    }
}
