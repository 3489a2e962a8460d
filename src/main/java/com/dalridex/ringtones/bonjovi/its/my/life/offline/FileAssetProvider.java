/*
 * Serves files bundled in the app's assets through a content provider. The URI path minus its
 * leading slash names an asset. openAssetFile and openTypedAssetFile return a descriptor for that
 * asset, and query reports one row of metadata about it. The AssetManager is fetched once in
 * onCreate and shared by all three. Delete, insert and update change nothing, and every file is
 * typed as image/jpeg.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate, so the open and query methods depend on onCreate having run first.
     */
    private AssetManager assets;


    /**
     * Formats the unable_to_open_file string resource with the URI, using the application
     * singleton rather than this provider's context.
     */
    private static String fileNotFoundMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same type for every URI, whatever the asset is.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        this.assets = getContext().getAssets();
        return true;
    }


    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {

        // The path "/sounds/a.mp3" becomes "sounds/a.mp3", because asset names are relative to the
        // assets root; subfolders are kept.
        String fileName = uri.getPath().substring(1);

        if (fileName == null)
            throw new FileNotFoundException(fileNotFoundMessage(uri));

        try {
            // Any IOException from openFd, such as an asset stored compressed, is rethrown as
            // FileNotFoundException.
            return assets.openFd(fileName);
        } catch (IOException e) {
            throw new FileNotFoundException(fileNotFoundMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {

        String fileName = uri.getPath().substring(1);

        if (fileName == null)
            throw new FileNotFoundException(fileNotFoundMessage(uri));

        try {
            return assets.openFd(fileName);
        } catch (IOException e) {
            throw new FileNotFoundException(fileNotFoundMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        String fileName = uri.getPath().substring(1);
        // Stays 0 when the asset cannot be opened, which later drops the size column.
        long length = 0;

        if (fileName != null) {

            AssetFileDescriptor afd = null;

            try {
                afd = assets.openFd(fileName);

                if (afd != null)
                    length = afd.getLength();

            } catch (IOException ignored) {
            }

            // The descriptor is closed right away because only its length is needed.
            try {
                if (afd != null)
                    afd.close();
            } catch (IOException ignored) {
            }
        }

        // A length of 0 gives three columns with no SIZE. Otherwise there are four, so an
        // unreadable or empty asset reports no size at all.
        String columns[] = length == 0 ? new String[]{
                OpenableColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        } : new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        };


        MatrixCursor mc = new MatrixCursor(columns);
        // Values follow the chosen column order. For "/sounds/a.mp3", both the display name and
        // DATA are "a.mp3". The projection argument is ignored.
        mc.addRow(length == 0 ? new Object[]{
                uri.getLastPathSegment(),
                "image/jpeg",
                uri.getLastPathSegment()
        } : new Object[]{
                uri.getLastPathSegment(),
                length,
                "image/jpeg",
                uri.getLastPathSegment()
        });

        return mc;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
