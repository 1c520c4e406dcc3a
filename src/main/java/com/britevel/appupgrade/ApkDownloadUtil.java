/*
 * Downloads a file over HTTP into a local path on a background AsyncTask, optionally checks it
 * against an MD5 hex string, and reports the outcome to an ApkDownloadListener. downloadPackage
 * starts the task. The task first sends a GET only to learn the content length. It then deletes
 * any existing file at the target path and streams a second GET's body into that file, publishing
 * percentages as it goes. Finally it compares calcMD5 of the written file with the expected
 * checksum, and AsyncTask delivers progress and result to the listener on the main thread.
 */
package com.britevel.appupgrade;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApkDownloadUtil {
    private static final String TAG = "ApkDownloadUtil";

    private ApkDownloadListener mApkDownloadListener;

    public ApkDownloadUtil(ApkDownloadListener apkDownloadListener) {
        mApkDownloadListener = apkDownloadListener;
    }



    /**
     * Callers implement this; progress is a percentage of the length reported by the first
     * request.
     */
    public interface ApkDownloadListener {
        void ApkDownloadSuccess();
        void ApkDownloadProgressUpdate(int progress);
        void ApkDownloadFailure();
    }

    /**
     * Returns as soon as the task is queued, and the result arrives only through the listener; a
     * null checksum skips verification.
     */
    public  void downloadPackage(String downloadUrl, String storedUri, String checksum) {
        Log.i(TAG, "downloadPackage");
        DownloadingAsyncTask downloadingAsyncTask = new DownloadingAsyncTask(downloadUrl, storedUri, checksum);
        downloadingAsyncTask.execute();
    }


    /**
     * Feeds the file through an MD5 digest in 1024-byte chunks and returns 32 uppercase hex
     * characters; on any exception, such as a missing file, it logs and returns an empty string.
     */
    public static String calcMD5(String fileName) {
        String MD5Checksum = "";

        try (InputStream is = new FileInputStream(fileName)) {
            byte[] buffer = new byte[1024];

            MessageDigest md5Digest = MessageDigest.getInstance("MD5");

            int numRead = 0;
            while (numRead != -1) {
                numRead = is.read(buffer);
                if (numRead > 0)
                    md5Digest.update(buffer, 0, numRead);
            }
            is.close();

            byte[] md5sum = md5Digest.digest();
            for (int i = 0; i < md5sum.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // byte 0x0A gives 10 + 256 = 266, hex "10a", trimmed to "0a".
                MD5Checksum += Integer.toString((md5sum[i] & 0xff) + 0x100, 16).substring(1);
            }

        } catch (Exception e) {
            Log.i(TAG, "MD5 calculation Exception.");
            e.printStackTrace();
        }

        return MD5Checksum.toUpperCase();
    }

    /**
     * Returns false on an IOException from either request, on a download status other than 200 or
     * 206, or on a checksum mismatch; otherwise returns true.
     */
    private final class DownloadingAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Stays 0 when the first request returns a non-200 status, and is -1 when the server sends
         * no length; either value turns progress reporting off.
         */
        private long packageSize;
        private OkHttpClient mOkHttpClient;
        private String mDownloadUrl, mStoredUri;
        private String mChecksum;

        public DownloadingAsyncTask(String downloadUrl, String storedUri, String checksum) {
            mDownloadUrl = downloadUrl;
            mStoredUri =  storedUri;
            mChecksum = checksum;

            packageSize = 0;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground");
            InputStream inputStream = null;
            OutputStream outputStream = null;

            mOkHttpClient = new OkHttpClient();

            // This GET is used only for its length; try-with-resources closes it unread, and a
            // non-200 status is logged without stopping the download.
            Request sizeRequest = new Request.Builder()
                    .url(mDownloadUrl)
                    .get()
                    .build();
            Call checksizeCall = mOkHttpClient.newCall(sizeRequest);

            try (Response response = checksizeCall.execute()) {
                if (response.code() == 200) {
                    packageSize = response.body().contentLength();
                    Log.i(TAG, "apk file size: " + packageSize);
                } else {
                    Log.i(TAG, "http response code error: " + response.code());
                }
            } catch (IOException e) {
                Log.e(TAG, "Http read package size IO Exception");
                e.printStackTrace();
                return false;
            }

            File downloadApk = new File(mStoredUri);
            if (downloadApk.exists()) {
                Log.i(TAG, "APK existed, delete it first!");
                downloadApk.delete();
            }

            Log.i(TAG, "downloadApk.length(): " + downloadApk.length());

            // After the delete, length() is 0, so the header reads "bytes=0-" and asks for the
            // whole file; both a 206 and a plain 200 answer are accepted below.
            Request apkRequest = new Request.Builder()
                    .header("Range", "bytes=" + downloadApk.length() + "-")
                    .url(mDownloadUrl)
                    .get()
                    .build();
            Call downloadCall = mOkHttpClient.newCall(apkRequest);

            try (Response response = downloadCall.execute()) {
                Log.i(TAG, "Download response code: " + response.code());
                if (response.code() == 200 || response.code() == 206) {
                    inputStream = response.body().byteStream();
                    long downloadedSize = 0;
                    byte[] bytes = new byte[1024];
                    int downloadCount;

                    outputStream = new FileOutputStream(downloadApk);

                    try {
                        while ((downloadCount = inputStream.read(bytes)) != -1) {
                            outputStream.write(bytes, 0, downloadCount);
                            downloadedSize = downloadedSize + downloadCount;
                            // For example, 512 of 2048 bytes gives (512 / 2048) * 100 = 25; the
                            // float cast keeps the integer division from truncating to 0.
                            if (packageSize > 0)
                                publishProgress((int) (((float) downloadedSize / packageSize) * 100));
                        }

                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } else {
                    return false;
                }
            } catch (IOException e) {
                Log.e(TAG, "Http download apk IO Exception");
                e.printStackTrace();
                return false;
            }

            // calcMD5 returns uppercase, so the comparison ignores case to accept a lowercase
            // expected checksum.
            if (mChecksum != null) {
                Log.i(TAG, "Check md5 download validity.");

                String localMD5 = calcMD5(mStoredUri);
                if (localMD5.equalsIgnoreCase(mChecksum)) {
                    Log.i(TAG, "md5 checksum correct");
                    return true;
                } else {
                    Log.i(TAG, "md5 checksum incorrect");
                    return false;
                }
            } else {
                Log.i(TAG, "Check md5 is disabled");
                return true;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (mApkDownloadListener != null)
                mApkDownloadListener.ApkDownloadProgressUpdate(values[0]);
        }

        /**
         * Turns the Boolean result into exactly one listener callback.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.i(TAG, "onPostExecute");
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                if (mApkDownloadListener != null)
                    mApkDownloadListener.ApkDownloadSuccess();
            } else {
                if (mApkDownloadListener != null)
                    mApkDownloadListener.ApkDownloadFailure();
            }
        }
    }
}
