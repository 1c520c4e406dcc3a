/*
 * Stand-in for Android's media provider (the MediaStore authority "media"), which Robolectric does not
 * have: a ContentProvider that keeps the rows a test inserts and answers a query with the asked
 * columns, ordered by the column of the sort order ("<column> DESC" for newest first).
 */
package com.britevel.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private final List<ContentValues> mRows = new ArrayList<>();

    /** Registers a new, empty provider for the MediaStore authority. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>(mRows);
        if (sortOrder != null) {
            String column = sortOrder.split(" ")[0];
            Comparator<ContentValues> order = Comparator.comparingLong(row -> row.getAsLong(column));
            rows.sort(sortOrder.endsWith(" DESC") ? order.reversed() : order);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        mRows.add(values);
        return Uri.withAppendedPath(uri, String.valueOf(mRows.size()));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes nothing and returns 0, unlike the media provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
