/*
 * Opens the system package installer screen for an APK at a file path, so the user confirms the
 * install. The caller's Context resolves the file URI and starts the activity.
 */
package com.britevel.appupgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class PromptInstallUtil {
    private static final String TAG = "PromptInstallUtil";

    private Context mContext;

    public PromptInstallUtil(Context context) {
        mContext = context;
    }

    public void installPackage(String filePath) {
        Log.i(TAG, "startInstall");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(mContext,
                        mContext.getApplicationContext().getPackageName() + ".provider",
                        new File(filePath));
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                // The grant flags let the installer read the content URI, and NEW_TASK allows
                // starting from a non-Activity context.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                mContext.startActivity(installIntent);
            } else {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(installIntent);
            }

        } catch (Exception e) {
            // Failures are only logged, and the caller gets no result.
            Log.e(TAG, "Exception Occur");
            e.printStackTrace();
        }
    }
}
