/*
 * Tests CropImageView laid out at 320x320. The crop window is clamped to the image and to a
 * minimum size while dragging, and a failed load or a save with nothing loaded reports failure
 * through the listeners. Loading and cropping are asynchronous. Both listeners write into the
 * one-slot done array, and await polls that slot through the main looper and then clears it.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jaldario.ap.aiselfie.edit.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The editor view, 320x320 px: a 200x100 photo is shown 1.6 times as large. */
@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {
    private CropImageView view;
    /**
     * Shared slot: a Uri after a successful load, the Exception after a failed one, or the
     * CropResult of a save.
     */
    private final Object[] done = new Object[1];

    @Before
    public void setUp() {
        view = new CropImageView(RuntimeEnvironment.getApplication(), null);
        // Exact measure and layout give the view real bounds, which it needs to place the image
        // and map touches.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 320);
        view.setOnSetImageUriCompleteListener((v, uri, error) -> done[0] = error == null ? uri : error);
        view.setOnCropImageCompleteListener((v, result) -> done[0] = result);
    }

    private Object await() throws Exception {
        Object result = AppTest.waitFor(() -> done[0]);
        // Clearing the slot makes the next await wait for a new result instead of returning this
        // one again.
        done[0] = null;
        return result;
    }

    private void load(Bitmap image, int orientation) throws Exception {
        // The bitmap is written as a JPEG carrying the given EXIF orientation, so loading also
        // exercises rotation.
        view.setImageUriAsync(Uri.fromFile(MediaPhotos.jpeg(image, orientation)));
        await();
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // A single move goes straight to the end point, so the view must handle a jump of any size
        // in one event.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void windowStaysInsideTheImageAndAboveTheMinimumSize() throws Exception {
        // EXIF orientation 6 turns the stored 100x200 photo into the 200x100 one shown.
        load(MediaPhotos.quadrants(100, 200), 6);
        // The request sticks out on the left and below; clipping to the 200x100 image leaves
        // 0..100 by 0..100.
        view.setCropRect(new Rect(-50, 0, 100, 500));
        assertEquals(new Rect(0, 0, 100, 100), view.getCropRect());

        // Shown 320x160 at y 80..240: move the window far right, then its right edge far left.
        drag(80, 160, 1080, 160);
        // A 1000-pixel move is 625 image pixels at scale 1.6. That would carry the 100-wide window
        // past x 200, so it stops at 100..200.
        assertEquals(new Rect(100, 0, 200, 100), view.getCropRect());
        // View x 320 is the window's right edge (image x 200). Dragging that edge to 0 would cross
        // the left edge, so the width stops at a minimum of 25 image pixels, which is 40 view
        // pixels.
        drag(320, 160, 0, 160);
        assertEquals(new Rect(100, 0, 125, 100), view.getCropRect());
    }

    @Test
    public void failedLoadKeepsTheImageAndSavingNothingFails() throws Exception {
        view.setImageUriAsync(Uri.fromFile(new File("/no/such/photo.jpg")));
        // A missing file reaches the load listener as an Exception.
        assertNotNull((Exception) await());
        // The whole-image rect stays empty, so nothing was kept from the failed load.
        assertEquals(new Rect(), view.getWholeImageRect());

        view.saveCroppedImageAsync(Uri.fromFile(File.createTempFile("crop", ".jpg")), Bitmap.CompressFormat.JPEG,
                95, 0, 0, CropImageView.RequestSizeOptions.NONE);
        // With no image loaded, the save still calls back, with an unsuccessful CropResult.
        assertFalse(((CropImageView.CropResult) await()).isSuccessful());
    }
}
