/*
 * Robolectric tests of the selfie gallery. They check which MediaStore photos it lists and in what
 * order, and that thumbnails follow the EXIF orientation. They also cover the empty-list snackbar,
 * swipe-to-hide with undo and deletion on stop, and that loaded lists and thumbnails reach views
 * only through the UI thread. Each test seeds the provider through MediaPhotos, builds the
 * activity, and polls with AppTest.waitFor until background loading shows in the RecyclerView.
 * Helpers swipe with synthetic touches, count provider rows for a uri, and read the bitmap an
 * item's image view shows.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldario.ap.aiselfie.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The qualifiers give a narrow, tall screen, and the tests count on every listed photo being a
 * laid-out child at the same time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1000dp")
public class PhotoGalleryActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTest.resetApp();
        Host.setUp(1, false, AppTest.image("face.jpg"));
    }

    @Test
    public void listsSelfiesNewestFirstAsUprightThumbnailsAndOpensTheTappedOne() throws Exception {
        // The image is landscape, so a quarter turn shows up as height greater than width.
        Bitmap image = MediaPhotos.quadrants(400, 200);
        Uri january = MediaPhotos.add("AI_SELFIE_20240101_1000_00000.jpg", image, 0);
        Uri march = MediaPhotos.add("AI_SELFIE_20240301_1000_00000.jpg", image, 6);
        // This name lacks the AI_SELFIE_ prefix, so it must not be listed even though its date is
        // the latest.
        MediaPhotos.add("IMG_20240401_1000.jpg", image, 0);
        // Inserted last but dated between the others, so the expected order comes from the dates
        // and not from insertion order.
        Uri february = MediaPhotos.add("AI_SELFIE_20240201_1000_00000.jpg", image, 0);

        PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.photosView);
        // Thumbnails decode in the background, so the test waits for all three bitmaps as well as
        // the three rows.
        AppTest.waitFor(() -> list.getChildCount() == 3 && thumbnail(list, 0) != null
                && thumbnail(list, 1) != null && thumbnail(list, 2) != null);
        PhotoGalleryActivity.PhotoAdapter adapter = (PhotoGalleryActivity.PhotoAdapter) list.getAdapter();
        Uri[] expected = {march, february, january};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], adapter.getPhoto(i).getUri());
        }
        // EXIF orientation 6 turns the landscape photo upright (clockwise): blue comes top left.
        Bitmap upright = thumbnail(list, 0);
        assertTrue(upright.getHeight() > upright.getWidth());
        assertEquals(Color.BLUE, MediaPhotos.colorAt(upright, 0.25f, 0.25f));
        // The untagged photo is drawn as stored, with red at top left.
        assertEquals(Color.RED, MediaPhotos.colorAt(thumbnail(list, 1), 0.25f, 0.25f));

        // Tapping the first row's image must open the preview with that row's uri.
        list.getChildAt(0).findViewById(R.id.photoView).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(march, next.getParcelableExtra("PHOTO_PREVIEW_PATH"));
    }

    @Test
    public void noSelfiesShowsSnackbarWhoseOkFinishes() throws Exception {
        // A photo that is not a selfie, so the provider is not empty, yet the gallery has nothing
        // to list.
        MediaPhotos.add("IMG_20240401_1000.jpg", MediaPhotos.quadrants(40, 20), 0);
        PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();

        // The snackbar appears only after loading finishes, so the test polls for its text view.
        TextView text = AppTest.waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text));
        assertEquals(activity.getString(R.string.no_photos_found), text.getText().toString());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipeHidesWithUndoAndStopDeletesWhatStaysHidden() throws Exception {
        Uri older = MediaPhotos.add("AI_SELFIE_20240101_1000_00000.jpg", MediaPhotos.quadrants(40, 20), 0);
        Uri newer = MediaPhotos.add("AI_SELFIE_20240201_1000_00000.jpg", MediaPhotos.quadrants(40, 20), 0);
        // The controller is kept so the test can pause and stop this instance later.
        ActivityController<PhotoGalleryActivity> controller = Robolectric.buildActivity(PhotoGalleryActivity.class).setup();
        PhotoGalleryActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.photosView);
        AppTest.waitFor(() -> list.getChildCount() == 2);

        // Hides the newest photo. The count drops to 1, but nothing is deleted yet.
        swipe(list, 0);
        AppTest.waitFor(() -> list.getAdapter().getItemCount() == 1);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        // Undo appends the photo at the end: the older one is first now.
        swipe(list, 0);
        AppTest.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Stopping the activity commits what stays hidden. The second swipe hid the older photo,
        // so it is gone, while the undone newer one remains.
        controller.pause().stop();

        assertEquals(0, rows(activity, older));
        assertEquals(1, rows(activity, newer));

        // a second visit deletes what is swiped then
        controller = Robolectric.buildActivity(PhotoGalleryActivity.class).setup();
        RecyclerView again = controller.get().findViewById(R.id.photosView);
        AppTest.waitFor(() -> again.getChildCount() == 1);
        swipe(again, 0);
        AppTest.waitFor(() -> again.getAdapter().getItemCount() == 0);
        controller.pause().stop();
        // The first activity's resolver reaches the same provider, so it can check what the second
        // visit deleted.
        assertEquals(0, rows(activity, newer));
    }

    @Test
    public void theListAndThumbnailsChangeOnTheUiThreadAndShowThePhotoAViewIsBoundTo() throws Exception {
        MediaPhotos.add("AI_SELFIE_20240101_1000_00000.jpg", MediaPhotos.quadrants(20, 40), 0);
        MediaPhotos.add("AI_SELFIE_20240201_1000_00000.jpg", MediaPhotos.quadrants(40, 20), 0);
        ActivityController<PhotoGalleryActivity> controller = Robolectric.buildActivity(PhotoGalleryActivity.class).setup();
        PhotoGalleryActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.photosView);
        AppTest.waitFor(() -> list.getChildCount() == 2 && thumbnail(list, 0) != null && thumbnail(list, 1) != null);

        // back on screen: the loaded photos reach the adapter only through the UI thread
        CountDownLatch loading = new CountDownLatch(1);
        // Queues a task that waits on the latch ahead of the reload that resume starts. The test
        // counts on this holding the reload back until countDown.
        activity.getExecutor().submit(() -> loading.await(20, TimeUnit.SECONDS));
        controller.pause().resume();
        loading.countDown();
        // Waiting on an empty task lets earlier executor work finish. The adapter is still empty
        // at this point because the loaded list is handed over on the main thread, which waitFor
        // then lets run.
        activity.getExecutor().submit(() -> null).get();
        assertEquals(0, list.getAdapter().getItemCount());
        AppTest.waitFor(() -> list.getAdapter().getItemCount() == 2);

        // a view bound to the cached portrait photo while the landscape one decodes keeps it
        PhotoGalleryActivity.PhotoAdapter adapter = (PhotoGalleryActivity.PhotoAdapter) list.getAdapter();
        PhotoGalleryActivity.PhotoAdapter.PhotoViewHolder holder =
                (PhotoGalleryActivity.PhotoAdapter.PhotoViewHolder) list.getChildViewHolder(list.getChildAt(0));
        // After the memory trim, the first row's holder is bound to position 1, the portrait
        // photo, and the test waits until it shows a bitmap.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        adapter.onBindViewHolder(holder, 1);
        AppTest.waitFor(() -> thumbnail(list, 0) != null);
        // Binding to the landscape photo starts a decode, and binding straight back to the
        // portrait photo must keep that late landscape result off this view.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // Drains the executor and then the main looper, so any late decode result is delivered
        // before the check.
        activity.getExecutor().submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Taller than wide means the view still shows the portrait photo.
        assertTrue(thumbnail(list, 0).getHeight() > thumbnail(list, 0).getWidth());
    }

    /** A finger drawn across the item from its left end to the list's right edge. */
    private static void swipe(RecyclerView list, int index) {
        View item = list.getChildAt(index);
        // Touches the vertical middle of the item so that every event lands on it.
        float y = item.getTop() + item.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE,
                    10 + step * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
    }

    private static int rows(PhotoGalleryActivity activity, Uri uri) {
        // Queries the single item uri, so a deleted photo gives a cursor with no rows.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static Bitmap thumbnail(RecyclerView list, int index) {
        ImageView view = list.getChildAt(index).findViewById(R.id.photoView);
        // Returns null while the view has no bitmap yet, which lets waitFor conditions wait for a
        // thumbnail to load.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}
