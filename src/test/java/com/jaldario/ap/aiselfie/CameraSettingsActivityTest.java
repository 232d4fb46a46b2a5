/*
 * Drives CameraSettingsActivity for one camera whose stored photo size is 320x240 and whose
 * portrait aim was moved to y 150. First it checks that pausing without edits keeps the moved aim.
 * It then changes quality, photo count and size and pauses again; pausing is when the screen
 * writes preferences. Because the size changed, it also reconfigures the camera and resets the aim
 * to the new size's defaults.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.common.images.Size;
import com.jaldario.ap.aiselfie.common.CameraConfigManager;
import com.jaldario.ap.aiselfie.host.Host;
import com.jaldario.ap.aiselfie.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsActivityTest {

    @Test
    public void changedSettingsAreStoredOnPauseAndNewSizeReconfigures() throws Exception {
        AppTest.resetApp();
        Host.setUp(1, false, AppTest.image("face.jpg"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Keys ending in _0 belong to camera 0. The value y 150 matches no default, so an unwanted
        // reset would show.
        prefs.edit().putInt("configuration.camera.photo.w_0", 320).putInt("configuration.camera.photo.h_0", 240)
                .putInt("configuration.face.dest.y", 150).commit();
        ActivityController<CameraSettingsActivity> screen =
                Robolectric.buildActivity(CameraSettingsActivity.class).setup();
        CameraSettingsActivity activity = screen.get();
        // leaving the screen untouched keeps the moved target
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets posted setup work finish; the pause then stores whatever the screen
        // holds.
        screen.pause();
        assertEquals(150, SettingsManager.getInstance().loadFaceDest(activity).getPortraitY());
        screen.resume();

        Spinner sizes = activity.findViewById(R.id.configCameraPhotoSize);
        // Two sizes are offered with 640 x 480 first, and the stored 320 x 240 is preselected.
        assertEquals(2, sizes.getCount());
        assertEquals("640 x 480", sizes.getItemAtPosition(0).toString());
        assertEquals("320 x 240", sizes.getSelectedItem().toString());

        ((SeekBar) activity.findViewById(R.id.configPhotoQuality)).setProgress(3);
        View more = activity.findViewById(R.id.taskPriorityEditIncreaseButton);
        // Seven separate ACTION_DOWN presses; the assertion below expects the photo count to end
        // at 8.
        for (int i = 0; i < 7; i++) {
            long now = SystemClock.uptimeMillis();
            more.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        // Choosing 640 x 480 is the size change that makes the next pause reconfigure the camera.
        sizes.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause();

        // Progress 3 on the bar is stored as quality 10, so the bar position is not the stored
        // value itself.
        assertEquals(10, prefs.getInt("configuration.camera.photo.quality_0", 0));
        assertEquals(8, prefs.getInt("configuration.camera.photo.number_0", 0));
        assertEquals(640, prefs.getInt("configuration.camera.photo.w_0", 0));
        // Reading the config after the pause shows the camera now previews at the newly chosen
        // size.
        Size preview = CameraConfigManager.getInstance().getCameraConfig(activity).getPreviewSize();
        // The expected aim afterwards is landscape x 320, half of 640, and portrait y 400, which
        // is 80 below the centre of 640. Both are written in the background, hence the polling
        // check that follows.
        assertEquals(new Size(640, 480), preview);
        // the aim goes back to the defaults of the new size
        AppTest.waitFor(() -> prefs.getInt("configuration.face.dest.land.x", 0) == 320
                && prefs.getInt("configuration.face.dest.y", 0) == 400);
    }
}
