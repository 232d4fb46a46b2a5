package com.jaldario.ap.aiselfie.photo;

import android.graphics.Bitmap;

/**
 * maxSize is passed to the superclass unchanged.
 */
public class BitmapCache extends a.d.e<Object, Bitmap> {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }
}
