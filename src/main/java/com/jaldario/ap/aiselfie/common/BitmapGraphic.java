/*
 * Wraps one bitmap as an overlay graphic and paints it scaled to the canvas size on every draw,
 * without keeping its aspect ratio.
 */
package com.jaldario.ap.aiselfie.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws a frame bitmap stretched over the whole overlay; this is the live image the user sees.
 */
public class BitmapGraphic extends GraphicOverlay.Graphic {

    private final Bitmap bitmap;

    public BitmapGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rect draws the whole bitmap.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    }
}
