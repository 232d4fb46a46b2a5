/*
 * Draws one detected face on the overlay: a small filled dot at the centre of its bounding box and
 * a stroked rectangle the size of that box. All positions are mapped through the overlay's scale
 * methods.
 */
package com.jaldario.ap.aiselfie.facedetect;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.mlkit.vision.face.Face;
import com.jaldario.ap.aiselfie.common.GraphicOverlay;

public class LandmarkGraphic extends GraphicOverlay.Graphic {
    private volatile Face face;

    private final Paint fillPaint;
    private final Paint textPaint;
    private final Paint strokePaint;

    public LandmarkGraphic(GraphicOverlay overlay, Face face, int frameId) {
        super(overlay);

        this.face = face;

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(30.0f);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5.0f);
    }

    @Override
    public void draw(Canvas canvas) {
        // The volatile field is read into a local, so the check and every use below see one value.
        Face face = this.face;
        if (face == null) {
            return;
        }

        // This is the centre of the detector's bounding box, given in image coordinates before
        // scaling.
        float cx = scaleX(face.getBoundingBox().centerX());
        float cy = scaleY(face.getBoundingBox().centerY());

        // The radius is not scaled, so the dot stays the same size on screen whatever the preview
        // size.
        float radius = 4.0f;
        canvas.drawCircle(cx, cy, radius, fillPaint);

        // These are half-sizes. For example, getBoundingBox().width() of 100 gives sx =
        // scaleWidth(50), so the rectangle spans the full width of the box, centered on the dot.
        float sx = scaleWidth(face.getBoundingBox().width()/2.0f);
        float sy = scaleHeight(face.getBoundingBox().height()/2.0f);

        canvas.drawRect(cx - sx, cy - sy,
                cx + sx, cy + sy, strokePaint);
    }
}
