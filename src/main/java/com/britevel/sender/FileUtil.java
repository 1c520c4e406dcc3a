package com.britevel.sender;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a Uri into a local File: a file:// Uri gives its own file, a content:// Uri is copied into
 * the cache dir under its display name. Does disk I/O, so it may be called off the UI thread.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    public static File from(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file Uri is returned as it is, without copying or reading it.
            return new File(uri.getPath());
        }
        // A later copy with the same display name overwrites the earlier one in the cache dir.
        File file = new File(context.getCacheDir(), getFileName(context, uri));
        Log.v(TAG, "from: " + uri + " -> " + file.getPath());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
        return file;
    }

    /**
     * The provider's display name, else the last path segment; only the name part is kept, so the
     * copy always lands directly in the cache dir.
     */
    private static String getFileName(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "getFileName: " + e);
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        // Keeping only the name part strips any directories: "../../x.apk" becomes "x.apk".
        name = (name == null) ? "" : new File(name).getName();
        // A name that reduces to nothing, such as "/", becomes "file".
        return name.isEmpty() ? "file" : name;
    }
}
