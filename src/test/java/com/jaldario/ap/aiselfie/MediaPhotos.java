/*
 * Builds four-colour test bitmaps, stores them as JPEGs and reads colours back from whatever the
 * app decodes. quadrants draws the pattern and jpeg encodes it, optionally tagging an EXIF
 * orientation. add inserts a MediaStore row and writes the jpeg bytes through the returned uri.
 * colorAt classifies a pixel of a decoded result back into one of the four colours, so tests can
 * check rotation and mirroring without exact pixel values.
 */
package com.jaldario.ap.aiselfie;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Test support: photos put into the media provider the way the app writes them, and a test image
 * whose four quadrants have their own colour, so turns, mirrors and crops can be told apart.
 */
final class MediaPhotos {
    /**
     * The order matches the drawing loop: entry i fills column i % 2 and row i / 2.
     */
    static final int[] QUADRANTS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

    private MediaPhotos() {
    }

    /** Red top left, green top right, blue bottom left, white bottom right. */
    static Bitmap quadrants(int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(QUADRANTS[i]);
            // Multiplication runs before the halving, left to right. For a 400 x 200 image, i = 3
            // gives left = 1 * 400 / 2 = 200 and top = 1 * 200 / 2 = 100, which is the
            // bottom-right quadrant.
            int left = i % 2 * width / 2;
            int top = i / 2 * height / 2;
            canvas.drawRect(left, top, left + width / 2f, top + height / 2f, paint);
        }
        return image;
    }

    /** The quadrant colour nearest to the pixel at the given fraction of the width and height. */
    static int colorAt(Bitmap image, float fx, float fy) {
        // fx and fy must stay below 1, because a fraction of 1 would index one past the last
        // column or row.
        int pixel = image.getPixel((int) (fx * image.getWidth()), (int) (fy * image.getHeight()));
        // 0 marks that nothing has been chosen yet. Every QUADRANTS entry has full alpha and is
        // never 0, so the first entry is always taken.
        int best = 0;
        for (int colour : QUADRANTS) {
            // Picks the nearest colour, so JPEG noise around a quadrant's colour still maps to
            // that colour. On a tie the earlier entry stays.
            if (best == 0 || distance(pixel, colour) < distance(pixel, best)) {
                best = colour;
            }
        }
        return best;
    }

    private static int distance(int a, int b) {
        // Sums the red, green and blue differences and ignores alpha. For example, pure red
        // against a pixel (250, 5, 3) gives 5 + 5 + 3 = 13.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /** A JPEG file of the image, with the EXIF orientation when it is not 0. */
    static File jpeg(Bitmap image, int orientation) throws Exception {
        // Each call gets its own temporary file, so no two calls share a file.
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // 0 writes no orientation tag at all. Any other value is stored as given; for example, 6
        // asks viewers to turn the photo clockwise.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            // The tag is saved only after the JPEG stream is closed, because ExifInterface
            // rewrites the finished file.
            exif.saveAttributes();
        }
        return file;
    }

    /** Inserts the photo into MediaStore under DCIM/AI_SELFIE and writes it, as PhotoCapture does. */
    static Uri add(String name, Bitmap image, int orientation) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/AI_SELFIE");
        // The row is created first, and its bytes are written afterwards through the uri the
        // insert returns.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Copies the file's bytes unchanged, so the EXIF orientation tag reaches the provider.
            out.write(Files.readAllBytes(jpeg(image, orientation).toPath()));
        }
        return uri;
    }
}
