/*
 * Both entry points end in the same conversion. The Uri overload opens a stream through the
 * ContentResolver, builds an ExifInterface from it and hands that to the second overload, which
 * asks ExifInterface for the degrees. Every failure path in either overload collapses to a result
 * of 0.
 */
package com.jaldario.ap.aiselfie.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

/**
 * The clockwise rotation in degrees (0, 90, 180 or 270) that turns a photo upright, read from its
 * EXIF orientation. Mirrored orientations count as their rotation part only. Any read failure gives
 * 0. The Bitmap arguments are accepted for the callers' convenience and are not read.
 */
public final class ExifRotation {

    /**
     * Immutable, and only the two factories create it, so the value is always either what
     * getRotationDegrees returned or 0.
     */
    public final int rotation;

    private ExifRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Reads the EXIF data of the image behind uri through the ContentResolver.
     */
    public static ExifRotation readRotation(Bitmap bitmap, Context context, Uri uri) {
        // try-with-resources closes the stream whether the read succeeds or throws. A null stream
        // from openInputStream skips the read and falls through to the 0 result below.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                return readRotation(bitmap, new ExifInterface(in));
            }
        } catch (Exception e) {
            // Unreadable or missing EXIF data: treat the image as upright.
        }
        return new ExifRotation(0);
    }

    public static ExifRotation readRotation(Bitmap bitmap, ExifInterface exif) {
        try {
            // ExifInterface performs the tag-to-degrees mapping; for example, orientation 6 gives
            // 90 and orientation 8 gives 270, as the tests check.
            return new ExifRotation(exif.getRotationDegrees());
        } catch (Exception e) {
            return new ExifRotation(0);
        }
    }
}
