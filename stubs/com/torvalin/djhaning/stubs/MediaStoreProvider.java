/*
 * Stand-in for the platform's media store (authority "media"): NOT part of the app. Robolectric has
 * no media provider, and RingtoneManager takes a default sound only for a uri whose type it can read
 * as audio. Keeps the rows inserted into it in memory, typed by their MIME_TYPE column; deletes rows
 * by their DATA path (the one selection the app uses). Tests register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package com.torvalin.djhaning.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    /** The rows by id. */
    public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = rows.size();
        if (selectionArgs != null) {
            // Selection and uri are ignored: any row whose DATA is among the arguments goes,
            // unlike the platform store's SQL selection.
            rows.values().removeIf(row -> Arrays.asList(selectionArgs).contains(row.getAsString(MediaStore.MediaColumns.DATA)));
        }
        return before - rows.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No cursor here; the platform's media store returns matching rows.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
