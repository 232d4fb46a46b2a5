/*
 * Turns a raw NV21 preview buffer and its FrameInfo into an ARGB bitmap. Each pixel is converted
 * with integer maths, and a Matrix then turns the result upright. Any failure becomes a null
 * result.
 */
package com.jaldario.ap.aiselfie.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

/**
 * Converts preview frames to bitmaps.
 */
public class BitmapUtils {

    /**
     * Returns the NV21 frame as an upright bitmap, rotated by info's rotation, or null on failure.
     * The buffer's position is left unchanged.
     */
    public static Bitmap toBitmap(ByteBuffer nv21, FrameInfo info) {
        try {
            // Absolute get calls read from the duplicate, so the caller's buffer keeps its
            // position. For even sizes the buffer needs w*h*3/2 bytes; a shorter one ends in the
            // null result.
            ByteBuffer frame = nv21.duplicate();
            frame.rewind();
            int w = info.getWidth();
            int h = info.getHeight();
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                // Each 2x2 block of luma shares one V,U pair, stored after the w*h luma bytes.
                int uv = w * h + (y / 2) * w;
                for (int x = 0; x < w; x++) {
                    // The coefficients are in 1/1024 units, which the shift by 10 undoes. For
                    // example, luma byte 235 with neutral chroma gives (235-16)*1192 = 261048, and
                    // >> 10 gives 254 for r, g and b.
                    int luma = Math.max((frame.get(y * w + x) & 0xff) - 16, 0) * 1192;
                    int v = (frame.get(uv + (x & ~1)) & 0xff) - 128;
                    int u = (frame.get(uv + (x & ~1) + 1) & 0xff) - 128;
                    int r = clamp((luma + 1634 * v) >> 10);
                    int g = clamp((luma - 833 * v - 400 * u) >> 10);
                    int b = clamp((luma + 2066 * u) >> 10);
                    argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            if (info.getRotation() % 360 == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(info.getRotation());
            // For 90 or 270 degrees the result is h wide and w tall.
            return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        } catch (Exception e) {
            return null;
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
