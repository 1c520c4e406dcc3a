package com.britevel.sender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

/**
 * APK install page: opens the picker for an APK, hands the picked file to the receiver for
 * installation, and shows a message page once the receiver reports the file received. The page
 * itself shows nothing.
 */
public class ApkInstallFragment extends BaseFragment {
    private static final String TAG = "ApkInstallFragment";

    private static final int PICK_APK_REQUEST_CODE = 2;

    private MainActivity mMainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        // A bare view is enough: the picker opened below covers the page, and a message page later
        // replaces it.
        return new View(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker opens as soon as the page is created; the page has no controls for opening it
        // again.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/vnd.android.package-archive");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, PICK_APK_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes belong to other pickers and are left alone.
        if (requestCode != PICK_APK_REQUEST_CODE) {
            return;
        }
        // A cancelled or empty pick leaves the page through the same broadcast MainActivity
        // handles for back, so the page below shows again.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
            return;
        }
        Uri uri = data.getData();
        // Taken here on the UI thread, because the fragment may be detached before the thread
        // runs, and getContext then returns null.
        Context context = getContext().getApplicationContext();
        // Copying a content Uri into the cache dir is disk I/O, so it runs off the UI thread.
        new Thread(() -> {
            try {
                File file = FileUtil.from(context, uri);
                Log.d(TAG, "onActivityResult: install file path: " + file.getAbsolutePath());
                mMainActivity.getSenderBinder().sendInstallFilePath(file.getAbsolutePath());
            } catch (IOException e) {
                Log.e(TAG, "onActivityResult: cannot read " + uri + ": " + e);
                // A file that cannot be copied is treated like a cancelled pick.
                mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
            }
        }, TAG).start();
    }

    /**
     * Called when the receiver reported the APK received; may come from any thread.
     */
    public void onReceiveFilesDone() {
        Log.v(TAG, "onReceiveFilesDone");
        // showMessagePage changes fragments, so it runs on the UI thread; the message page takes
        // this page's place in the page list.
        mMainActivity.runOnUiThread(() -> mMainActivity.showMessagePage(android.R.drawable.ic_dialog_info,
                mMainActivity.getString(R.string.apk_install_sent), mMainActivity.getString(R.string.apk_install_back)));
    }
}
