// Host stand-in (not app code): Android's media provider under Robolectric.
package com.jaldario.ap.aiselfie.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Host stand-in for Android's media provider (authority "media") under Robolectric, which has
 * none (not app code): image rows in SQLite, each file under the external storage folder of its
 * relative path, and rows for the JPEG files that apps write by path into DCIM. Serves insert,
 * open file, query with selection and sort order, and delete.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // One external storage as on a device: Robolectric keeps the public folders elsewhere.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, _data TEXT, width INTEGER DEFAULT 0,"
                + " height INTEGER DEFAULT 0, _size INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File dir = new File(Environment.getExternalStorageDirectory(), folder == null ? "" : folder);
        dir.mkdirs();
        // Any relative path is accepted and a null one means the storage root, while Android's
        // provider rejects folders not allowed for the collection and renames a duplicate display
        // name.
        row.put(MediaStore.MediaColumns.DATA,
                new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        // Width, height and _size stay 0 here, where Android's provider fills them in from the
        // written file.
        return ContentUris.withAppendedId(uri, db.insert("images", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        return db.query("images", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete("images", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri gets image/jpeg here, whatever the row's mime_type, while Android's provider
        // gives a directory type for a collection Uri.
        return "image/jpeg";
    }

    /**
     * Adds a row for each JPEG file that an app wrote by path into the folder or below it.
     */
    private void scan(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String path = file.getPath();
            if (file.isDirectory()) {
                scan(file);
            } else if (path.endsWith(".jpg")
                    && DatabaseUtils.queryNumEntries(db, "images", "_data = ?", new String[]{path}) == 0) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                row.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.getExternalStorageDirectory().toPath()
                        .relativize(file.getParentFile().toPath()).toString());
                row.put(MediaStore.MediaColumns.DATA, path);
                db.insert("images", null, row);
            }
        }
    }

    /**
     * An item Uri (…/media/ID) narrows the selection to its row.
     */
    private static String where(Uri uri, String selection) {
        if (itemId(uri) == null) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    /**
     * The selection's values, then the item Uri's id for where's last placeholder.
     */
    private static String[] args(Uri uri, String[] selectionArgs) {
        String id = itemId(uri);
        return id == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id});
    }

    private static String itemId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }
}
