/*
 * Displays one bitmap loaded from a Uri and lets the user move or resize a crop window with one
 * finger. It then writes the cropped, rotated and mirrored result back to a Uri. Every screen
 * position comes from viewMatrix, which chains the rotation, the mirror and a centred fit into the
 * padded view. Touches are handled in view space and then mapped back through the inverse matrix
 * into bitmap pixels. Background tasks never touch the view state: they get snapshots and post
 * their results back through mainHandler.
 */
package com.jaldario.ap.aiselfie.edit;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a photo fitted into the view with a rectangular crop window the user can drag. The crop
 * window is kept in loaded-bitmap pixels, so rotation and mirroring only change how it is shown.
 * Loading and saving run on one background thread; listeners are called on the main thread.
 * Rotation is meant in right angles.
 */
public class CropImageView extends View {

    /**
     * How a saved crop is resized.
     */
    public enum RequestSizeOptions {
        /**
         * Keep the cropped size.
         */
        NONE
    }

    /**
     * Called once when a drag that grabbed the window ends, on touch up or cancel.
     */
    public interface OnCropWindowChangedListener {
        void onCropWindowChanged();
    }

    /**
     * Runs on the main thread, and error is null when the image loaded.
     */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    /**
     * Called on every move of a drag, with the crop window in bitmap pixels.
     */
    public interface OnSetCropOverlayMovedListener {
        void onCropOverlayMoved(Rect rect);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * Outcome of saveCroppedImageAsync.
     */
    public static class CropResult {
        /**
         * Kept even on failure, so the listener can tell which save ended.
         */
        private final Uri uri;
        private final Exception error;

        private CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /**
     * Every listener call and view update from the background thread goes through this main-looper
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both values are pixels converted from dp: 24 and 40 times the screen density.
     */
    private final float touchRadius;
    private final float minWindowSide;

    private Bitmap bitmap;
    /**
     * Kept inside the bitmap bounds: a load sets it to the whole image, and setCropRect and
     * moveWindow clip it.
     */
    private final RectF crop = new RectF();
    /**
     * Always 0 to 359 after setRotatedDegrees, and applied clockwise before the mirror.
     */
    private int rotation;
    private boolean flipped;

    // Drag state, in view coordinates. Edges: 1 left, 2 top, 4 right, 8 bottom; 0 moves the window.
    private int dragEdges = -1;
    private float downX;
    private float downY;
    /**
     * The window in view coordinates at touch-down. Each move starts again from it with the total
     * offset, so many small steps do not add up rounding errors.
     */
    private final RectF downWindow = new RectF();

    private OnCropWindowChangedListener cropWindowChangedListener;
    private OnSetImageUriCompleteListener setImageUriCompleteListener;
    private OnSetCropOverlayMovedListener cropOverlayMovedListener;
    private OnCropImageCompleteListener cropImageCompleteListener;

    private ExecutorService executor;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minWindowSide = 40 * density;
        dimPaint.setColor(Color.argb(128, 0, 0, 0));
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
    }

    public void setOnCropWindowChangedListener(OnCropWindowChangedListener listener) {
        cropWindowChangedListener = listener;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageUriCompleteListener = listener;
    }

    public void setOnSetCropOverlayMovedListener(OnSetCropOverlayMovedListener listener) {
        cropOverlayMovedListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropImageCompleteListener = listener;
    }

    /**
     * Created lazily as a single thread, so loads and saves run one at a time in submission order.
     */
    public ExecutorService getExecutor() {
        // The lazy field has no lock, and both async methods reach it from the thread that calls
        // them.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the executor's thread, which would otherwise outlive the screen.
        if (executor != null) {
            // shutdown lets queued loads and saves finish, and their results still post to the
            // main handler. A later getExecutor call makes a new executor.
            executor.shutdown();
            executor = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Empty until an image has loaded.
     */
    public Rect getWholeImageRect() {
        return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The crop window in loaded-bitmap pixels, empty until an image has loaded.
     */
    public Rect getCropRect() {
        if (bitmap == null) {
            return new Rect();
        }
        // Each edge is rounded: for example, left 10.4 becomes 10 and right 99.6 becomes 100.
        return new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom));
    }

    /**
     * Sets the crop window in loaded-bitmap pixels, clipped to the image. Ignored before a load.
     */
    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) {
            return;
        }
        crop.set(rect);
        // intersect shrinks crop to the overlap when there is one. With a 100x100 image, (80, 80,
        // 150, 150) becomes (80, 80, 100, 100), while (200, 200, 300, 300) has no overlap and the
        // whole image is used.
        if (!crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    /**
     * Adds degrees (clockwise, may be negative) to the shown rotation.
     */
    public void rotateImage(int degrees) {
        setRotatedDegrees(rotation + degrees);
    }

    public void setRotatedDegrees(int degrees) {
        // The double remainder maps any int into 0 to 359: -90 gives 270 and 450 gives 90.
        rotation = ((degrees % 360) + 360) % 360;
        invalidate();
    }

    /**
     * Toggles a horizontal mirror of the shown image.
     */
    public void flipImageHorizontally() {
        flipped = !flipped;
        invalidate();
    }

    /**
     * Decodes uri in the background, turns it upright by its EXIF orientation, then shows it with
     * no rotation or mirror and the crop window on the whole image. A failed load keeps the current
     * image; either way OnSetImageUriCompleteListener is told.
     */
    public void setImageUriAsync(final Uri uri) {
        // Taken on the calling thread, so the background task needs nothing from the view itself.
        final ContentResolver resolver = getContext().getContentResolver();
        final Context appContext = getContext().getApplicationContext();
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                Exception error = null;
                try {
                    loaded = decode(resolver, uri);
                    // transform applies this rotation clockwise, with no mirror and no fit. For
                    // example, a 4000x3000 photo turned 90 degrees becomes 3000x4000.
                    int exifRotation = ExifRotation.readRotation(loaded, appContext, uri).rotation;
                    if (exifRotation != 0) {
                        Matrix m = transform(exifRotation, false, null, null);
                        loaded = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), m, true);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = loaded;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure, result is null and the shown image, rotation and crop stay
                        // as they were.
                        if (failure == null) {
                            bitmap = result;
                            rotation = 0;
                            flipped = false;
                            crop.set(0, 0, result.getWidth(), result.getHeight());
                            invalidate();
                        }
                        if (setImageUriCompleteListener != null) {
                            setImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, failure);
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves the crop window in the background, rotated then mirrored as shown, and tells
     * OnCropImageCompleteListener. The only size option is NONE, so reqWidth and reqHeight are not
     * read.
     */
    public void saveCroppedImageAsync(final Uri uri, final Bitmap.CompressFormat format, final int quality,
                                      final int reqWidth, final int reqHeight, final RequestSizeOptions options) {
        // The bitmap, window and transform are snapshotted on the calling thread, so rotating,
        // flipping or loading afterwards does not change this save.
        final Bitmap source = bitmap;
        final Rect window = getCropRect();
        final Matrix m = transform(rotation, flipped, null, null);
        final ContentResolver resolver = getContext().getContentResolver();
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    // Before any load, getCropRect is empty, so the missing image is reported to
                    // the listener instead of thrown to the caller.
                    if (source == null || window.isEmpty()) {
                        throw new IllegalStateException("No image to crop");
                    }
                    // The rounded window stays within the bitmap because crop never leaves the
                    // bitmap's integer bounds.
                    Bitmap out = Bitmap.createBitmap(source, window.left, window.top, window.width(), window.height(), m, true);
                    // try-with-resources accepts a null stream and then skips close, so the null
                    // check below is reached.
                    try (OutputStream os = resolver.openOutputStream(uri)) {
                        if (os == null || !out.compress(format, quality, os)) {
                            throw new IOException("Cannot write " + uri);
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }
                final CropResult result = new CropResult(uri, error);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cropImageCompleteListener != null) {
                            cropImageCompleteListener.onCropImageComplete(CropImageView.this, result);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri) throws IOException {
        Bitmap decoded;
        // decodeStream returns null for data it cannot decode, and that null becomes an
        // IOException below; the stream closes either way.
        try (InputStream in = open(resolver, uri)) {
            decoded = BitmapFactory.decodeStream(in);
        }
        if (decoded == null) {
            throw new IOException("Cannot decode " + uri);
        }
        return decoded;
    }

    private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        // openInputStream can return null, which becomes an IOException like any other open
        // failure.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    /**
     * The one place of the transform maths: maps bitmap pixels by rotating clockwise, then mirroring
     * horizontally, then, when bitmapBounds and dst are given, fitting the result centred into dst.
     * Without a fit the result may lie at negative coordinates; Bitmap.createBitmap shifts it.
     */
    private static Matrix transform(int degrees, boolean mirror, RectF bitmapBounds, RectF dst) {
        Matrix m = new Matrix();
        // The rotation comes before the mirror, so the mirror always flips the image as it is
        // shown, whatever its rotation.
        m.setRotate(degrees);
        if (mirror) {
            // Scaling x by -1 mirrors across x = 0, so the result lies at negative x until it is
            // fitted or moved.
            m.postScale(-1, 1);
        }
        if (bitmapBounds != null && dst != null) {
            // For example, a 400x300 bitmap turned 90 degrees maps to (-300, 0, 0, 400). Fitted
            // into a 600x600 dst, it is scaled by 1.5 to 450x600 and shifted to start at x = 75.
            RectF shown = new RectF(bitmapBounds);
            m.mapRect(shown);
            Matrix fit = new Matrix();
            fit.setRectToRect(shown, dst, Matrix.ScaleToFit.CENTER);
            m.postConcat(fit);
        }
        return m;
    }

    /**
     * Bitmap-to-view matrix for the current size, or null before an image and a layout. Built on
     * every use, so a size known only after layout needs no extra handling.
     */
    private Matrix viewMatrix() {
        // The fit box is the view minus its padding.
        RectF dst = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // Returns null before a load, or before a layout with a positive size; the view then draws
        // nothing and ignores touches.
        if (bitmap == null || dst.width() <= 0 || dst.height() <= 0) {
            return null;
        }
        return transform(rotation, flipped, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst);
    }

    private RectF mapped(Matrix m, RectF r) {
        RectF out = new RectF(r);
        m.mapRect(out);
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix m = viewMatrix();
        if (m == null) {
            return;
        }
        canvas.drawBitmap(bitmap, m, bitmapPaint);
        // The image and the window are mapped to view space. Because crop lies inside the image,
        // the four bands below fill exactly the part of the image outside the window.
        RectF img = mapped(m, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        RectF win = mapped(m, crop);
        // The top and bottom bands span the full width, while the side bands cover only the
        // window's height, so no area is dimmed twice.
        canvas.drawRect(img.left, img.top, img.right, win.top, dimPaint);
        canvas.drawRect(img.left, win.bottom, img.right, img.bottom, dimPaint);
        canvas.drawRect(img.left, win.top, win.left, win.bottom, dimPaint);
        canvas.drawRect(win.right, win.top, img.right, win.bottom, dimPaint);
        canvas.drawRect(win, outlinePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix m = viewMatrix();
        if (m == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on a miss lets the touch go to other views, and Android then
                // sends this view no further events of that gesture.
                dragEdges = grab(mapped(m, crop), x, y);
                if (dragEdges < 0) {
                    return false;
                }
                downX = x;
                downY = y;
                downWindow.set(mapped(m, crop));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragEdges < 0) {
                    return false;
                }
                // Because the offset is a total, a drag pushed against the image edge follows the
                // finger again as soon as it turns back.
                moveWindow(m, x - downX, y - downY);
                if (cropOverlayMovedListener != null) {
                    cropOverlayMovedListener.onCropOverlayMoved(getCropRect());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragEdges < 0) {
                    return false;
                }
                // Clearing dragEdges ends the drag, so later moves are ignored until a new grab.
                dragEdges = -1;
                if (cropWindowChangedListener != null) {
                    cropWindowChangedListener.onCropWindowChanged();
                }
                return true;
            default:
                // Other actions, such as a second finger, are consumed only while a drag is
                // running.
                return dragEdges >= 0;
        }
    }

    /**
     * Edges near (x, y) as a bit set, 0 for inside the window, -1 for a miss.
     */
    private int grab(RectF win, float x, float y) {
        // The hit box is the window grown by touchRadius on every side.
        boolean withinX = x > win.left - touchRadius && x < win.right + touchRadius;
        boolean withinY = y > win.top - touchRadius && y < win.bottom + touchRadius;
        if (!withinX || !withinY) {
            return -1;
        }
        int edges = 0;
        // Left wins over right, and top over bottom, when a narrow window puts the point near both
        // edges. With touchRadius 24 and window (100, 100, 300, 300), (110, 200) gives 1, a
        // left-edge drag; (90, 90) gives 3, a top-left corner drag; (200, 200) gives 0, a move.
        if (Math.abs(x - win.left) < touchRadius) {
            edges |= 1;
        } else if (Math.abs(x - win.right) < touchRadius) {
            edges |= 4;
        }
        if (Math.abs(y - win.top) < touchRadius) {
            edges |= 2;
        } else if (Math.abs(y - win.bottom) < touchRadius) {
            edges |= 8;
        }
        // Only a point inside the window becomes 0; any other point with no edge nearby is a miss.
        return edges == 0 && !win.contains(x, y) ? -1 : edges;
    }

    /**
     * Applies a drag of (dx, dy) view pixels to the window held at touch-down, inside the image.
     */
    private void moveWindow(Matrix m, float dx, float dy) {
        RectF img = mapped(m, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        RectF w = new RectF(downWindow);
        if (dragEdges == 0) {
            // The offset is clamped so the window stays in the image. With the image from x 0 to
            // 600 and the window from 100 to 300, dx -150 becomes -100, which moves the window to
            // 0 to 200.
            w.offset(clamp(dx, img.left - w.left, img.right - w.right), clamp(dy, img.top - w.top, img.bottom - w.bottom));
        } else {
            // The minimum side is minWindowSide, or the shown image's side if that is smaller.
            float minW = Math.min(minWindowSide, img.width());
            float minH = Math.min(minWindowSide, img.height());
            if ((dragEdges & 1) != 0) {
                // For example, with minW 40 and the right edge at 300, dragging the left edge to
                // 280 stops it at 260.
                w.left = clamp(w.left + dx, img.left, w.right - minW);
            }
            if ((dragEdges & 4) != 0) {
                w.right = clamp(w.right + dx, w.left + minW, img.right);
            }
            if ((dragEdges & 2) != 0) {
                w.top = clamp(w.top + dy, img.top, w.bottom - minH);
            }
            if ((dragEdges & 8) != 0) {
                w.bottom = clamp(w.bottom + dy, w.top + minH, img.bottom);
            }
        }
        Matrix inverse = new Matrix();
        // invert fails only for a matrix that cannot be inverted, and then this drag step is
        // dropped.
        if (m.invert(inverse)) {
            // For right-angle rotations the mapped rectangle is exact. The intersect keeps crop
            // inside the bitmap despite float error, and a window with no overlap leaves crop as
            // it was.
            inverse.mapRect(w);
            if (w.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
                crop.set(w);
            }
            invalidate();
        }
    }

    /**
     * When min exceeds max, the result is min.
     */
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
