/*
 * Downloads an APK through ApkDownloadUtil and reports the outcome to the activity that started
 * it. The package name, URL and checksum arrive as intent extras, and the file goes into the app's
 * files directory under the package name. Progress is shown as a percentage. On success the result
 * carries the package name; on failure only the fail code is set, and in both cases the activity
 * finishes. The directory path is static, so other code can read it after the activity is gone.
 */
package com.britevel.sender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.britevel.appupgrade.ApkDownloadUtil;

public class DownloadApkActivity extends Activity {
    private static final String TAG = "DownloadApkActivity";

    // Key of package Name
    public static final String PACKAGE_NAME = "packageName";

    // Constant value of download progress
    public static final int DOWNLOAD_FINISH = 100;

    // Constant values of download result
    public static final int DOWNLOAD_RESULT_FAIL = 0;
    /**
     * Used as result codes: 0 is the same value as Activity.RESULT_CANCELED and 1 the same as
     * RESULT_FIRST_USER.
     */
    public static final int DOWNLOAD_RESULT_OK = 1;

    // Stored apk storage path
    private static String storedApkPath;

    // Current download progress
    private int mProgress = -1;

    // Context
    private Context mContext;

    private TextView mProgressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download_apk);

        mContext = getBaseContext();

        // Download progress text
        mProgressText = findViewById(R.id.sPercentageStr);

        // Get download info
        Bundle downloadInfo = this.getIntent().getExtras();
        // Without extras, getExtras returns null and these calls throw NullPointerException.
        String packageName = downloadInfo.getString("Package");
        String strUrl = downloadInfo.getString("Url");
        String chksum = downloadInfo.getString("Chksum");

        storedApkPath = mContext.getFilesDir().getAbsolutePath() + "/";

        // Download APK binary file
        downloadSoftwarePackage(packageName, strUrl, chksum);
    }

    // Download software package
    private void downloadSoftwarePackage(final String packageName, String strURL, String chksum) {
        final ApkDownloadUtil apkDownloadUtil;

        // Create download object
        apkDownloadUtil = new ApkDownloadUtil(new ApkDownloadUtil.ApkDownloadListener()
        {
            @Override
            public void ApkDownloadProgressUpdate(int progress)
            {
                // Repeated values are skipped, so the text changes only when the percentage does.
                if (mProgress != progress)
                {
                    mProgress = progress;
                    Log.i(TAG, "ApkDownloadProgressUpdate: " + progress);
                    mProgressText.setText(progress + "%");
                }
            }

            @Override
            public void ApkDownloadSuccess()
            {
                Log.i(TAG, "ApkDownloadSuccess");

                // Prepare to sent download result
                Intent result = new Intent();
                // The caller reads the package name under the PACKAGE_NAME key.
                result.putExtra(PACKAGE_NAME, packageName);
                setResult(DOWNLOAD_RESULT_OK, result);

                // Close GUI
                finish();
            }

            @Override
            public void ApkDownloadFailure()
            {
                Log.i(TAG, "ApkDownloadFailure");

                // Prepare to sent download result
                setResult(DOWNLOAD_RESULT_FAIL);

                // Close GUI
                finish();
            }
        });

        // Stored apk file path
        String sFilename = storedApkPath + packageName + ".apk";
        apkDownloadUtil.downloadPackage(strURL, sFilename, chksum);
    }

    /**
     * Returns the directory with its trailing slash, not the APK file itself.
     */
    public static String getStoredApkPath()
    {
        Log.i(TAG, "getStoredApkPath = " + storedApkPath);
        return storedApkPath;
    }

}
