package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.util.ArrayList;
import java.util.List;

/**
 * The media store of a device that gives this app (targetSdkVersion 28) legacy
 * storage: rows are registered by their file path. Robolectric's own store
 * follows scoped storage, which refuses file paths.
 */
public class LegacyMediaStore extends ContentProvider {

    /**
     * Index i holds the path of the row whose id is i + 1.
     */
    final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // No setup is needed; rows live only in the paths list.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        // Ids start at 1: the first insert returns the URI with "/1" appended.
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
        // Only the first selection argument is read, as a file path, and the selection text is
        // ignored. An unknown path gives an empty cursor, and a duplicated path gives the id of
        // its first row.
        if (paths.contains(args[0]))
            rows.addRow(new Object[]{paths.indexOf(args[0]) + 1});
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
