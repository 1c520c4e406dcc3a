/*
 * Installs an APK without a prompt through a PackageInstaller session, reporting copy progress and
 * the final result to an ApkInstallListener. getInstance returns one shared instance. init sets it
 * up and registers a session callback, and deInit releases it. installPackage starts a task that
 * creates a session, opens it and copies the file into it; onPostExecute then commits the session,
 * or abandons it on error. The install outcome arrives later in InstallSessionCallback.onFinished,
 * which matches the session ID the task stored in mSessionId.
 */
package com.britevel.appupgrade;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SilentInstallUtil {
    private static final String TAG = "SilentInstallUtil";

    /**
     * Action of the broadcast PendingIntent passed to commit, which the system sends when the
     * session finishes.
     */
    public static final String ACTION_INSTALL_COMPLETE = "com.britevel.apkinstallutil.INSTALL_COMPLETE";

    private static SilentInstallUtil mInstance;
    private Context mContext;
    private PackageInstaller.SessionCallback mInstallSessionCallback;
    /**
     * The install task writes this and the session callback reads it to skip sessions this class
     * did not create; 0 means no session has been created yet.
     */
    private int mSessionId = 0;
    private ApkInstallListener mApkInstallListener;

    public interface ApkInstallListener {
        void ApkInstallSuccess();
        void ApkInstallProgressUpdate(int progress);
        void ApkInstallFailure();
    }

    private SilentInstallUtil() {

    }

    /**
     * Creates the single instance on first use; init must run before installPackage, because the
     * task reads mContext.
     */
    public static SilentInstallUtil getInstance() {
        if (mInstance == null) {
            mInstance = new SilentInstallUtil();
        }
        return mInstance;
    }

    /**
     * Must precede installPackage; deInit unregisters this same callback object.
     */
    public void init(Context context, ApkInstallListener apkInstallListener) {
        Log.i(TAG, "init");

        mContext = context;
        mInstallSessionCallback = new InstallSessionCallback();
        mContext.getPackageManager().getPackageInstaller().registerSessionCallback(mInstallSessionCallback);
        this.mApkInstallListener = apkInstallListener;
    }

    public void deInit() {
        Log.i(TAG, "deInit");

        mContext.getPackageManager().getPackageInstaller().unregisterSessionCallback(mInstallSessionCallback);
        mContext = null;
        mInstallSessionCallback = null;
    }

    public void installPackage(String filePath) {
        Log.i(TAG, "installPackage");

        InstallingAsyncTask installingAsyncTask = new InstallingAsyncTask(filePath);
        installingAsyncTask.execute();
    }

    private class InstallSessionCallback extends PackageInstaller.SessionCallback {

        @Override
        public void onCreated(int sessionId) {
            Log.i(TAG, "onCreated with session ID: " + sessionId);
        }

        @Override
        public void onBadgingChanged(int sessionId) {
            Log.i(TAG, "onBadgingChanged with session ID: " + sessionId);
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
            Log.i(TAG, "onActiveChanged with session ID: "+ sessionId);
        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
            Log.i(TAG, "onProgressChanged with session ID: "+ sessionId + " progress: " + progress);
        }

        @Override
        public void onFinished(int sessionId, boolean success) {
            Log.i(TAG, "onFinished with session ID: "+ sessionId + " status: " + success);
            // Only the session this class created reaches the listener; other sessions reported
            // here are only logged.
            if ((mSessionId == sessionId) && (mApkInstallListener != null)) {
                if (success)
                    mApkInstallListener.ApkInstallSuccess();
                else
                    mApkInstallListener.ApkInstallFailure();
            }
        }
    }

    private final class InstallingAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        private PackageInstaller.Session mSession;
        private String mInstallPackageUri;

        public InstallingAsyncTask(String installPackageUri) {
            mInstallPackageUri = installPackageUri;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground");

            boolean success = false;

            try {
                PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();

                PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // The ID goes into the shared field so onFinished can match it and onPostExecute
                // can abandon the session.
                mSessionId = packageInstaller.createSession(sessionParams);
                mSession =  packageInstaller.openSession(mSessionId);
            } catch (IOException e) {
                Log.e(TAG, "packageInstaller openSession error!");
                e.printStackTrace();
                return false;
            }

            File file = new File(mInstallPackageUri);
            long installPackageSize = file.length();
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = mSession.openWrite("installSession", 0, installPackageSize)) {
                int updateBufferSize = 65536;
                byte[] buffer = new byte[updateBufferSize];
                int currentInstalledBytes = 0;
                int len;

                while ((len = in.read(buffer)) != -1) {
                    currentInstalledBytes = currentInstalledBytes + len;
                    out.write(buffer, 0, len);
                    // Reports copy progress, not install progress: 65536 of 262144 bytes gives 25.
                    if (mApkInstallListener != null)
                        publishProgress((int) (((float) currentInstalledBytes / installPackageSize) * 100));
                }

                // fsync makes the written bytes durable in the session before commit.
                mSession.fsync(out);
                in.close();
                out.close();

                success =  true;
            } catch (IOException e) {
                Log.e(TAG, "packageInstaller session write error!");
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.i(TAG, "onProgressUpdate");

            super.onProgressUpdate(values);
            if (mApkInstallListener != null) {
                mApkInstallListener.ApkInstallProgressUpdate(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.i(TAG, "onPostExecute");

            super.onPostExecute(aBoolean);

            if (aBoolean) {
                // Commit starts the actual install; true here only means the copy finished, and
                // the real result reaches the listener through onFinished.
                mSession.commit(createIntentSender(mContext, mSessionId));
                mSession.close();
            } else {
                // mSession stays null when opening failed, and then only the failure callback
                // runs.
                if (mSession != null) {
                    mSession.close();
                    if (mSessionId > 0)
                        mContext.getPackageManager().getPackageInstaller().abandonSession(mSessionId);
                }

                if (mApkInstallListener != null)
                    mApkInstallListener.ApkInstallFailure();
            }
        }
    }

    private IntentSender createIntentSender(Context context, int sessionId) {
        // The session ID is also the request code, so each session gets a distinct PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, new Intent(ACTION_INSTALL_COMPLETE), 0);
        return pendingIntent.getIntentSender();
    }
}
