/*
 * Draws the app's guide drawable over the camera overlay. The drawable is centred on the given
 * display offset and is sized from the preview's shorter side, with both values passed through the
 * overlay's scale methods.
 */
package com.jaldario.ap.aiselfie.facedetect;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.jaldario.ap.aiselfie.common.AppSettings;
import com.jaldario.ap.aiselfie.common.GraphicOverlay;

public class GuideGraphic extends GraphicOverlay.Graphic {
    private volatile DisplayOffset offset;

    private final Paint fillPaint;
    private final Paint textPaint;
    private final Paint strokePaint;

    public GuideGraphic(GraphicOverlay overlay, DisplayOffset offset, int frameId) {
        super(overlay);

        this.offset = offset;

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
        // The volatile field is read once, so the null check and the later uses see the same
        // object.
        DisplayOffset o = offset;
        if (o == null) {
            return;
        }

        // The offset is treated like other overlay coordinates and is mapped with scaleX and
        // scaleY.
        float cx = scaleX(o.getOffsetX());
        float cy = scaleY(o.getOffsetY());

        int h = getPreviewHeight();
        int w = getPreviewWidth();

        // This is half the shorter preview side. For example, a 640x480 preview gives s = 240, so
        // before scaling the drawable spans 480 units in each direction.
        float s = (h > w ? w : h) / 2.0f;

        float sx = scaleWidth(s);
        float sy = scaleHeight(s);

        // The drawable is looked up by preview size, and its bounds are set again on every draw.
        Drawable drawable = AppSettings.getInstance().getDrawable(w, h);

        drawable.setBounds((int)(cx - sx), (int)(cy - sy), (int)(cx + sx), (int)(cy + sy));

        drawable.draw(canvas);
    }
}
