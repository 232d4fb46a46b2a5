/*
 * Lists the app's saved selfies, newest first by name. On Android 10 and later it queries the
 * MediaStore for images whose display name matches the AI_SELFIE prefix and returns Uri-based
 * Photos. On earlier versions it lists the .jpg files in the DCIM/AI_SELFIE folder and returns
 * path-based Photos.
 */
package com.jaldario.ap.aiselfie.photo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoLoader {
    private List<Photo> queryMediaStore(Context context) {
        List<Photo> res = new ArrayList<>();
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.SIZE
        };

        // The trailing % makes LIKE match any name that starts with the prefix. The pattern is
        // passed as a bound argument rather than joined into the SQL.
        String selection = MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?";
        String[] selectionArgs = new String[] {
                "AI_SELFIE%"
        };

        // Sorting by name in descending order gives newest first, because FileNamer names carry a
        // timestamp running from year to milliseconds.
        String sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " DESC";

        // try-with-resources closes the cursor on every path, including when reading a column
        // throws.
        try (Cursor cursor = context.getApplicationContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            // getColumnIndexOrThrow throws if a requested column is missing from the result, which
            // ends the whole load.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int sizeColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int widthColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
            int heightColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                int size = cursor.getInt(sizeColumn);
                int width = cursor.getInt(widthColumn);
                int height = cursor.getInt(heightColumn);

                // Each row's content Uri is built by appending its _ID to the external images
                // collection Uri.
                Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                res.add(new Photo(contentUri, width, height));
            }
        }

        return res;
    }

    public List<Photo> loadPhotos(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return queryMediaStore(context);
        }

        List<Photo> photos = new ArrayList<>();
        File dir = new FileNamer().getPhotoDir();
        // File.list returns null when the folder is missing or cannot be read, and the check below
        // turns that into an empty list.
        String[] filenames = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.endsWith(".jpg");
            }
        });

        if (filenames == null) {
            return photos;
        }

        // The names are sorted ascending and then walked backwards, so the newest comes first,
        // matching the media store order.
        Arrays.sort(filenames);
        for (int i = filenames.length - 1; i >= 0; i--) {
            photos.add(new Photo(dir.getPath() + File.separator + filenames[i], 0, 0));
        }

        return photos;
    }
}
