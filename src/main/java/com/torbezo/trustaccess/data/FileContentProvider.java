/*
 * Shares one file with other apps through random, time-limited content URIs. createContentUri
 * stores the file in static fields and registers a fresh URI with its creation time in a shared
 * map. query reports the file's name, size or path, and openFile gives a read-only descriptor only
 * while the URI is registered and younger than URI_VALIDITY. Because the file fields are static,
 * each createContentUri call changes the file served through every URI issued earlier.
 */
package com.torbezo.trustaccess.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

public class FileContentProvider  extends ContentProvider {
    private static final String AUTHORITY = "com.torbezo.trustaccess.content.file";
    private static final long URI_VALIDITY = 1800000L;
    /**
     * Maps each issued URI to its creation time on the uptimeMillis clock; an entry is removed
     * only when openFile finds it expired.
     */
    private static ConcurrentHashMap<Uri, Long> mUris = new ConcurrentHashMap<>();
    private static File mFile = null;
    private static String mFileAbsolutePath = null;

    public static Uri createContentUri(String basePath,String filename){

        mFile = new File(basePath,filename);
        mFileAbsolutePath = basePath+ File.separator+filename;
       SecureRandom r;
        try {
            r = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            return  null;
        }
        // The random long segment makes URIs hard to guess and distinct even for the same
        // filename. If SHA1PRNG is unavailable, the method returns null and registers nothing,
        // although the file fields are already set.
        final Uri uri = Uri.parse("content://" + AUTHORITY + "/" + r.nextLong() + "/" + filename);
        mUris.put(uri, SystemClock.uptimeMillis());
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null || projection.length < 1) {
            projection = new String[] { MediaStore.MediaColumns.DATA };
            final MatrixCursor cursor = new MatrixCursor(projection, 1);
            final MatrixCursor.RowBuilder rb = cursor.newRow();
            rb.add(mFileAbsolutePath);
            return cursor;
        }
        final Long uriTimeMillis = mUris.get(uri);
        if (uriTimeMillis == null) {
            return null;
        }

        final MatrixCursor cursor = new MatrixCursor(projection, 1);
        // Only the first requested column decides the reply: DISPLAY_NAME gives the name, SIZE the
        // length in bytes and DATA the absolute path. Any other first column yields null.
        if (OpenableColumns.DISPLAY_NAME.equals(cursor.getColumnName(0))) {
            final MatrixCursor.RowBuilder rb = cursor.newRow();
            rb.add(mFile.getName());
        } else if (OpenableColumns.SIZE.equals(cursor.getColumnName(0))) {
            final MatrixCursor.RowBuilder rb = cursor.newRow();
            rb.add(mFile.length());
        } else if (MediaStore.MediaColumns.DATA.equals(cursor.getColumnName(0))) {
            final MatrixCursor.RowBuilder rb = cursor.newRow();
            rb.add(mFileAbsolutePath);
        } else {
            return null;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }


    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final Long uriTimeMillis = mUris.get(uri);
        if (uriTimeMillis != null) {
            final long timeElapsed = SystemClock.uptimeMillis() - uriTimeMillis;
            // 1800000 ms is 30 minutes. A URI opened 10 minutes after creation (600000 ms elapsed)
            // passes, while an older one is dropped from the map.
            if (timeElapsed > 0 && timeElapsed < URI_VALIDITY) {
                return ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_CREATE);
            } else {
                mUris.remove(uri);
            }
        }
        // Unregistered or expired URIs reach ContentProvider.openFile, which throws
        // FileNotFoundException.
        return super.openFile(uri, mode);
    }


    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }


    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
