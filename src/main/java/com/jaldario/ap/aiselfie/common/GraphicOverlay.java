/*
 * Transparent view that draws a list of Graphic items over the camera preview. It maps preview
 * coordinates to canvas coordinates with per-axis scale factors. setCameraInfo stores the preview
 * size, and onDraw derives the factors from the canvas size before drawing each graphic. The list
 * and preview size are guarded by lock, so graphics can be added from other threads while drawing.
 */
package com.jaldario.ap.aiselfie.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GraphicOverlay extends View {

    private final Object lock = new Object();
    protected int previewWidth;

    protected int previewHeight;
    /**
     * Recomputed on each draw; 1.0 until a draw runs with a nonzero preview size.
     */
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;
    private final List<Graphic> graphics = new ArrayList<>();

    public GraphicOverlay(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * Only width and height are kept; facing is not stored.
     */
    public void setCameraInfo(int width, int height, int facing) {
        synchronized (lock) {
            previewHeight = height;
            previewWidth = width;
        }
        postInvalidate();
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (previewWidth != 0 && previewHeight != 0) {
                // A 1080 wide canvas over a 720 wide preview gives 1.5, so preview x 100 maps to
                // 150.
                widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }


    /**
     * Base for drawable items; scaling helpers use the factors from the owning overlay's most
     * recent draw.
     */
    public static abstract class Graphic {

        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public int getPreviewHeight() {
            return overlay.previewHeight;
        }

        public int getPreviewWidth() {
            return overlay.previewWidth;
        }

        public float scaleWidth(float size) {
            return size * overlay.widthScaleFactor;
        }

        public float scaleHeight(float size) {
            return size * overlay.heightScaleFactor;
        }

        /**
         * Pure scaling with no offset or mirroring, the same as scaleWidth.
         */
        public float scaleX(float size) {
            return scaleWidth(size);
        }

        public float scaleY(float size) {
            return scaleHeight(size);
        }

    }
}
