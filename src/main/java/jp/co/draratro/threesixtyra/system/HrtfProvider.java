/*
 * Exposes one personalized HRTF file through a content provider. query reports the file's
 * last-modified time as a one-row cursor, and openFile hands out a read-only descriptor to the
 * same file. Both build the path from MyApplication.appContext's files directory, adding a
 * subdirectory named after AndroidUtils.userSerialNumber when it is nonzero, so they depend on
 * MyApplication.onCreate having set appContext. Insert, update and delete change nothing.
 */
package jp.co.draratro.threesixtyra.system;

import util.AndroidUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public final class HrtfProvider extends ContentProvider {

    private static final String AUTHORITY = "jp.co.draratro.threesixtyra.system.HrtfProvider";

    private static final int PERSONALIZED_HRTF = 1;

    public final UriMatcher uriMatcher;

    static {
        Uri.parse("content://jp.co.draratro.threesixtyra.system.HrtfProvider/personalized_hrtf");
    }

    public HrtfProvider() {
        // NO_MATCH sends every other URI to the fallthrough code in query and openFile, which
        // returns null.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "personalized_hrtf", PERSONALIZED_HRTF);
    }

    @Override
    public final String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public final boolean onCreate() {
        AndroidUtils.logTag(HrtfProvider.this);
        return true;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case PERSONALIZED_HRTF:
                StringBuilder builder = new StringBuilder();
                // The static application context is used rather than getContext(); it is only set
                // once MyApplication.onCreate has run.
                Context context = MyApplication.appContext;
                String path = context.getFilesDir().getPath();
                // Files are kept in a per-id subdirectory when an id is set.
                if (AndroidUtils.userSerialNumber != 0L) {
                    path = path + "/" + AndroidUtils.userSerialNumber;
                }
                // For example, serial 10 gives <filesDir>/10/personalized.hki, and serial 0 gives
                // <filesDir>/personalized.hki.
                File hrtfFile = new File(builder.append(path).append("/personalized.hki").toString());
                if (!hrtfFile.exists()) {
                    Log.i(AndroidUtils.logTag(HrtfProvider.this), "File does not exist");
                    // A missing file yields a null cursor rather than an empty one.
                    return null;
                }

                MatrixCursor cursor = new MatrixCursor(new String[]{"last_modified"});
                // File.lastModified gives milliseconds since the epoch, or 0 if the time cannot be
                // read.
                cursor.addRow(new Object[]{hrtfFile.lastModified()});
                return cursor;
        }

        AndroidUtils.logTag(HrtfProvider.this);
        return null;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        switch (uriMatcher.match(uri)) {

            case PERSONALIZED_HRTF:
                    Log.i(AndroidUtils.logTag(HrtfProvider.this), "Provide personalized HRTF");
                    StringBuilder builder = new StringBuilder();
                    Context context = MyApplication.appContext;
                    String path = context.getFilesDir().getPath();
                    if (AndroidUtils.userSerialNumber != 0L) {
                        path = path + "/" + AndroidUtils.userSerialNumber;
                    }
                    // The mode argument is not consulted, so the descriptor is always read-only;
                    // ParcelFileDescriptor.open throws FileNotFoundException if the file is
                    // absent.
                    return ParcelFileDescriptor.open(new File(builder.append(path).append("/personalized.hki").toString()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        AndroidUtils.logTag(HrtfProvider.this);
        return null;
    }
}
