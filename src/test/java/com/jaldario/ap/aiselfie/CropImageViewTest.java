package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
    private final Object[] done = new Object[1];

    @Before
    public void setUp() {
        view = new CropImageView(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 320);
        view.setOnSetImageUriCompleteListener((v, uri, error) -> done[0] = error == null ? uri : error);
        view.setOnCropImageCompleteListener((v, result) -> done[0] = result);
    }

    private Object await() throws Exception {
        Object result = AppTest.waitFor(() -> done[0]);
        done[0] = null;
        return result;
    }

    private void load(Bitmap image, int orientation) throws Exception {
        view.setImageUriAsync(Uri.fromFile(MediaPhotos.jpeg(image, orientation)));
        await();
    }

    private Bitmap save() throws Exception {
        File out = File.createTempFile("crop", ".jpg");
        view.saveCroppedImageAsync(Uri.fromFile(out), Bitmap.CompressFormat.JPEG, 95, 0, 0,
                CropImageView.RequestSizeOptions.NONE);
        assertEquals(true, ((CropImageView.CropResult) await()).isSuccessful());
        return BitmapFactory.decodeFile(out.getPath());
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static void assertQuadrants(Bitmap image, int... colours) {
        for (int i = 0; i < 4; i++) {
            assertEquals("quadrant " + i, colours[i], MediaPhotos.colorAt(image, 0.25f + i % 2 * 0.5f, 0.25f + i / 2 * 0.5f));
        }
    }

    @Test
    public void savesRotatedThenMirrored() throws Exception {
        load(MediaPhotos.quadrants(200, 100), 0);
        view.rotateImage(-90);
        view.flipImageHorizontally();

        Bitmap saved = save();
        assertEquals(100, saved.getWidth());
        assertEquals(200, saved.getHeight());
        assertQuadrants(saved, Color.WHITE, Color.GREEN, Color.BLUE, Color.RED);
    }

    @Test
    public void dragOnTurnedImageCropsTheMatchingBitmapEdge() throws Exception {
        load(MediaPhotos.quadrants(200, 100), 0);
        view.rotateImage(90);
        // Shown 160x320 at x 80..240; its right edge is the photo's top edge.
        drag(240, 160, 160, 160);

        assertEquals(new Rect(0, 50, 200, 100), view.getCropRect());
        Bitmap saved = save();
        assertEquals(50, saved.getWidth());
        assertEquals(200, saved.getHeight());
        assertEquals(Color.BLUE, MediaPhotos.colorAt(saved, 0.5f, 0.25f));
        assertEquals(Color.WHITE, MediaPhotos.colorAt(saved, 0.5f, 0.75f));
    }

    @Test
    public void windowStaysInsideTheImageAndAboveTheMinimumSize() throws Exception {
        load(MediaPhotos.quadrants(200, 100), 0);
        view.setCropRect(new Rect(-50, 0, 100, 500));
        assertEquals(new Rect(0, 0, 100, 100), view.getCropRect());

        // Shown 320x160 at y 80..240: move the window far right, then its right edge far left.
        drag(80, 160, 1080, 160);
        assertEquals(new Rect(100, 0, 200, 100), view.getCropRect());
        drag(320, 160, 0, 160);
        assertEquals(new Rect(100, 0, 125, 100), view.getCropRect());
    }

    @Test
    public void loadTurnsUprightByExifAndHalvesSidesOver4096() throws Exception {
        load(MediaPhotos.quadrants(5000, 100), 6);
        assertEquals(new Rect(0, 0, 50, 2500), view.getWholeImageRect());
    }

    @Test
    public void failedLoadKeepsTheImageAndSavingNothingFails() throws Exception {
        view.setImageUriAsync(Uri.fromFile(new File("/no/such/photo.jpg")));
        assertNotNull((Exception) await());
        assertEquals(new Rect(), view.getWholeImageRect());

        view.saveCroppedImageAsync(Uri.fromFile(File.createTempFile("crop", ".jpg")), Bitmap.CompressFormat.JPEG,
                95, 0, 0, CropImageView.RequestSizeOptions.NONE);
        assertFalse(((CropImageView.CropResult) await()).isSuccessful());
    }
}
