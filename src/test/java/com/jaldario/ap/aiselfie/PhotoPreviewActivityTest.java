/*
 * Robolectric tests that open PhotoPreviewActivity on a 200x100 test photo made of four coloured
 * quadrants, press its rotate, flip, crop, store and share controls, and check the pixels of what
 * lands in DCIM/AI_SELFIE and the share intent that is started. setUp resets the app, gives Host a
 * face image and waits until the crop view has laid out the photo, so every test starts from a
 * drawn image. Three helpers inspect the result: saved() decodes the single file the editor wrote,
 * sharedStream() unwraps the next started chooser, and drawn() renders the view.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldario.ap.aiselfie.edit.CropImageView;
import com.jaldario.ap.aiselfie.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewActivityTest {
    /**
     * saved() ignores this name in the photo folder, so only files the editor writes are counted.
     */
    private static final String PHOTO = "AI_SELFIE_20240101_1000_00000.jpg";
    private Uri photo;
    private PhotoPreviewActivity activity;
    private CropImageView cropView;

    @Before
    public void setUp() throws Exception {
        AppTest.resetApp();
        Host.setUp(1, false, AppTest.image("face.jpg"));
        photo = MediaPhotos.add(PHOTO, MediaPhotos.quadrants(200, 100), 0);
        Intent intent = new Intent().putExtra("PHOTO_PREVIEW_PATH", photo);
        activity = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
        cropView = activity.findViewById(R.id.photoView);
        // Until the crop view reports non-empty image bounds, drawn() would render no photo and
        // the drag in the crop test would miss the image.
        AppTest.waitFor(() -> !cropView.getWholeImageRect().isEmpty());
    }

    @After
    public void tearDown() {
        // enableDeathOnFileUriExposure in the share test changes a process-wide policy, so it is
        // reset here to keep it out of later tests.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    @Test
    public void rotateRightThenStoreSavesTheTurnedPhotoAndFinishes() throws Exception {
        // The photo is shown: its red top-left quadrant at the left, above the middle.
        assertEquals(Color.RED, MediaPhotos.colorAt(drawn(), 0.25f, 0.45f));
        activity.findViewById(R.id.rotateRightImageButton).performClick();
        activity.findViewById(R.id.storePhotoButton).performClick();

        // Polled rather than asserted at once as in the no-edit test, since with an edit the
        // activity may finish some time after the click.
        AppTest.waitFor(() -> activity.isFinishing());
        Bitmap saved = saved();
        // Turning right swaps the sides: 200x100 becomes 100 wide and 200 high. The bottom-left
        // (blue) quadrant moves to the top-left and the red top-left moves to the top-right.
        assertEquals(100, saved.getWidth());
        assertEquals(200, saved.getHeight());
        assertEquals(Color.BLUE, MediaPhotos.colorAt(saved, 0.25f, 0.25f));
        assertEquals(Color.RED, MediaPhotos.colorAt(saved, 0.75f, 0.25f));
        // the stored copy is listed by the gallery, newest first
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
        RecyclerView list = gallery.findViewById(R.id.photosView);
        // Two entries: the source photo and the stored copy. Index 0 is the newest, so it must be
        // the copy.
        AppTest.waitFor(() -> list.getAdapter().getItemCount() == 2);
        Uri stored = ((PhotoGalleryActivity.PhotoAdapter) list.getAdapter()).getPhoto(0).getUri();
        try (InputStream in = activity.getContentResolver().openInputStream(stored)) {
            // sameAs compares pixels, which ties the gallery's newest entry to the file saved()
            // found.
            assertTrue(BitmapFactory.decodeStream(in).sameAs(saved));
        }
    }

    @Test
    public void storeWithoutEditFinishesWithoutFile() {
        activity.findViewById(R.id.storePhotoButton).performClick();
        assertTrue(activity.isFinishing());
        // Runs any work the click posted before checking, so a late write would still be seen as a
        // file.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(saved());
    }

    @Test
    public void cropSavesTheWindowDraggedToHalfTheImage() throws Exception {
        // The photo fills the view's width: drag the window's right edge to the middle.
        long time = SystemClock.uptimeMillis();
        // The photo fills the view's width, so the crop window's right edge starts at x = width
        // and the vertical middle is inside the image.
        float width = cropView.getWidth();
        float y = cropView.getHeight() / 2f;
        // All three events share one down time, with event times 10 ms apart, as one continuous
        // gesture. Moving the edge from width to width/2 keeps the left 100 of the image's 200
        // columns.
        cropView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, width, y, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, width / 2, y, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, width / 2, y, 0));
        activity.findViewById(R.id.cropImageButton).performClick();

        // waitFor returns the supplier's value once it is non-null, so this waits for the single
        // new file and hands it over.
        Bitmap saved = AppTest.waitFor(this::saved);
        // The left half of a 200x100 image is 100x100: red above and blue below.
        assertEquals(100, saved.getWidth());
        assertEquals(100, saved.getHeight());
        assertEquals(Color.RED, MediaPhotos.colorAt(saved, 0.5f, 0.25f));
        assertEquals(Color.BLUE, MediaPhotos.colorAt(saved, 0.5f, 0.75f));
        // Cropping saves a file but leaves the screen open, unlike store.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareWithoutEditOffersThePhoto() {
        activity.findViewById(R.id.sharePhoto).performClick();
        // With no edit there is nothing new to write, so the Uri given in the intent is offered
        // unchanged.
        assertEquals(photo, sharedStream());
    }

    @Test
    public void shareAfterFlipSavesTheMirroredPhotoFirstAndOffersItsContentUri() throws Exception {
        // A phone refuses file Uris handed to other apps (apps targeting SDK 24 and later).
        StrictMode.enableDeathOnFileUriExposure();
        activity.findViewById(R.id.flipHImageButton).performClick();
        activity.findViewById(R.id.sharePhoto).performClick();

        // Sharing after an edit first writes the file, so the chooser appears later and is polled
        // for.
        Uri shared = AppTest.waitFor(this::sharedStream);
        Bitmap saved = saved();
        assertEquals(ContentResolver.SCHEME_CONTENT, shared.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
            assertTrue(BitmapFactory.decodeStream(in).sameAs(saved));
        }
        // A horizontal flip swaps left and right: the green top-right quadrant moves to the
        // top-left and red moves to the top-right.
        assertEquals(Color.GREEN, MediaPhotos.colorAt(saved, 0.25f, 0.25f));
        assertEquals(Color.RED, MediaPhotos.colorAt(saved, 0.75f, 0.25f));
    }

    /** The stream of the share chooser the activity started, if any. */
    private Uri sharedStream() {
        // getNextStartedActivity removes the intent it returns. Null before anything starts lets
        // waitFor keep polling.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) {
            return null;
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private Bitmap drawn() {
        // The bitmap has the view's size, so colorAt fractions are measured across the whole view,
        // not the photo alone.
        Bitmap screen = Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(), Bitmap.Config.ARGB_8888);
        cropView.draw(new Canvas(screen));
        return screen;
    }

    private static File photoDir() {
        // The public DCIM directory is under Robolectric's simulated external storage, so it is
        // fresh for each test.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AI_SELFIE");
    }

    /** The one file the editor wrote into DCIM/AI_SELFIE, decoded. */
    private Bitmap saved() {
        // listFiles gives null when the folder does not exist. Zero files, or more than one, also
        // yield null, so a stray extra file fails the tests.
        File[] files = photoDir().listFiles((dir, name) -> !name.equals(PHOTO));
        return files == null || files.length != 1 ? null : BitmapFactory.decodeFile(files[0].getPath());
    }
}
