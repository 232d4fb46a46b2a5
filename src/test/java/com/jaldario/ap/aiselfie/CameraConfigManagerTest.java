/*
 * Exercises CameraConfigManager's choice of camera, the saving of per-camera settings, its
 * failures when there is no camera or no preview size, and the default face target it derives.
 * Each test resets the singletons and installs a host with two cameras showing face.jpg. Tests
 * then reshape the camera set with ShadowCamera or HostCamera.install before the manager's first
 * read, because its values are cached until the next reset.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.jaldario.ap.aiselfie.common.CameraConfigManager;
import com.jaldario.ap.aiselfie.common.CameraSettings;
import com.jaldario.ap.aiselfie.facedetect.DisplayOffset;
import com.jaldario.ap.aiselfie.host.Host;
import com.jaldario.ap.aiselfie.host.HostCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;

/**
 * Which camera the app uses and where the face target starts, with cameras previewing 640x480.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraConfigManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final CameraConfigManager manager = CameraConfigManager.getInstance();

    @Before
    public void setUp() throws Exception {
        AppTest.resetApp();
        Host.setUp(2, true, AppTest.image("face.jpg"));
    }

    @Test
    public void theFirstBackCameraIsChosenAndSwitchingWrapsAround() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces front, and camera 1 keeps the default CameraInfo, which is back-facing;
        // id 1 is expected even though 0 comes first.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        assertEquals(1, manager.getSettings(app).getCameraId());
        // With two cameras, switching from 1 wraps around to 0.
        manager.switchCamera(app);
        assertEquals(0, manager.getSettings(app).getCameraId());
    }

    @Test
    public void aSavedCameraIsChosenWithItsOwnSettings() throws Exception {
        CameraSettings settings = manager.getSettings(app);
        settings.setCameraId(1);
        settings.setPhotoCount(5);
        // Saving and then clearing the caches forces a reload from preferences. This proves the id
        // and photo count were written, not only held in memory.
        manager.saveSettings(settings, app);
        AppTest.resetApp();
        assertEquals(1, manager.getSettings(app).getCameraId());
        assertEquals(5, manager.getSettings(app).getPhotoCount());
    }

    @Test
    public void noCameraIsAnError() {
        // No cameras at all; getSettings must report this with an IOException.
        HostCamera.install(0, false, "", "");
        assertThrows(IOException.class, () -> manager.getSettings(app));
    }

    @Test
    public void aCameraWithoutPreviewSizesCannotBeConfiguredAndStaysFreeToOpen() {
        HostCamera.install(1, false, "", "640x480");
        assertThrows(Exception.class, () -> manager.configureCamera(app));
        // Opening and releasing camera 0 afterwards checks that the failed configure did not leave
        // it held.
        Camera.open(0).release();
    }

    @Test
    public void anUnsetAimStartsBelowTheCentreAndIsSavedWhileASetOneStays() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the landscape aim is stored; the portrait keys are absent, so the portrait aim
        // starts unset.
        prefs.edit().putInt("configuration.face.dest.land.x", 500).putInt("configuration.face.dest.land.y", 300).commit();
        manager.getCameraConfig(app);
        // The unset portrait aim on a 480x640 frame becomes x 240, the horizontal centre, and y
        // 400, which is 80 below the vertical centre of 320.
        assertEquals(240, DisplayOffset.getPortrait().getOffsetX());
        assertEquals(400, DisplayOffset.getPortrait().getOffsetY());
        // The stored landscape pair 500, 300 is kept as it is.
        assertEquals(500, DisplayOffset.getLandscape().getOffsetX());
        assertEquals(300, DisplayOffset.getLandscape().getOffsetY());
        // The derived default is written back in the background, so the test polls the portrait
        // keys instead of reading them once.
        AppTest.waitFor(() -> prefs.getInt("configuration.face.dest.x", 0) == 240
                && prefs.getInt("configuration.face.dest.y", 0) == 400);
    }
}
