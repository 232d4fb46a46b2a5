/*
 * An LRU cache from any key to bitmaps. sizeOf is not overridden, so maxSize limits the number of
 * entries.
 */
package com.jaldario.ap.aiselfie.photo;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapCache extends LruCache<Object, Bitmap> {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }
}
