/*
 * Singleton that caches one set of camera settings, the camera config built from them and the
 * supported preview sizes, all guarded by the instance lock. Settings are read lazily from the
 * default shared preferences, with most keys suffixed by the camera id. getCameraConfig or
 * getPreviewSizes briefly opens the camera to build the config and both caches. It also fills
 * unset face aim points, pushes them into DisplayOffset and saves them. switchCamera clears all
 * three caches and loads settings for the next camera id.
 */
package com.jaldario.ap.aiselfie.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.google.android.gms.common.images.Size;
import com.jaldario.ap.aiselfie.AnalyticsLoggerHolder;
import com.jaldario.ap.aiselfie.facedetect.DisplayOffset;
import com.jaldario.ap.aiselfie.settings.AimPreferences;
import com.jaldario.ap.aiselfie.settings.SettingsManager;

import java.io.IOException;
import java.util.Set;

public class CameraConfigManager {

    private final static CameraConfigManager instance = new CameraConfigManager();

    public static CameraConfigManager getInstance() {
        return instance;
    }


    private CameraConfig cameraConfig;

    /**
     * Preview sizes reported by the builder; filled together with cameraConfig by configureCamera.
     */
    private Set<Size> sizes;

    private CameraSettings settings;

    /**
     * Builds settings only while none are cached, so a later override is ignored until settings is
     * cleared. Camera id order: the override, else the stored id, else the first back-facing
     * camera; -1 means none. Defaults: 3 photos, quality 80, flash off. The preview size is set
     * only when both stored sides are positive, so a stored 0x720 leaves it null.
     */
    private synchronized CameraSettings loadSettings(Context ctx, int cameraOverride) throws IOException {
        if (settings == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            int cameraId = -1;
            if (cameraOverride == -1) {
                cameraId = prefs.getInt("configuration.camera.id", -1);
            } else {
                cameraId = cameraOverride;
            }
            if (cameraId == -1) {
                cameraId = findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            }

            if (cameraId == -1) {
                throw new IOException("Could not find requested camera.");
            }
            settings = new CameraSettings();
            settings.setCameraId(cameraId);
            settings.setPhotoCount(prefs.getInt("configuration.camera.photo.number_" + cameraId, 3));
            settings.setQuality(prefs.getInt("configuration.camera.photo.quality_" + cameraId, 80));
            settings.setFlashOn(prefs.getBoolean("configuration.camera.flash.on_" + cameraId, false));

            int w = prefs.getInt("configuration.camera.photo.w_" + cameraId, 0);
            int h = prefs.getInt("configuration.camera.photo.h_" + cameraId, 0);
            if (h > 0 && w > 0) {
                settings.setPreviewSize(new Size(w, h));
            }
        }
        return settings;
    }

    /**
     * Cycles through camera ids, wrapping to 0: with 3 cameras, 2 gives 0 and 1 gives 2. With
     * fewer than two cameras the id is returned unchanged.
     */
    private int nextCameraId(int id) {
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras < 2) {
            return id;
        }
        if (id == numberOfCameras - 1) {
            return 0;
        }
        return id + 1;
    }

    /**
     * Returns the lowest camera index with the given facing, or -1 if none matches.
     */
    private int findCameraId(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public synchronized CameraSettings getSettings(Context ctx) throws IOException {
        return loadSettings(ctx, -1);
    }

    /**
     * Builds the config on first use; the same call also fills sizes.
     */
    public synchronized CameraConfig getCameraConfig(Context ctx) throws IOException {
        if (cameraConfig == null) {
            configureCamera(ctx);
        }
        return cameraConfig;
    }

    public synchronized Set<Size> getPreviewSizes(Context ctx) throws IOException {
        if (sizes == null) {
            configureCamera(ctx);
        }
        return sizes;
    }

    public synchronized void configureCamera(Context ctx) throws IOException {
        CameraSettings settings = getSettings(ctx);
        // The camera is opened only to build the config and is released at the end, also when
        // building fails.
        Camera cam = Camera.open(settings.getCameraId());
        try {
            // Return values are not used; the builder reads the parameters itself from cam.
            cam.getParameters().getSupportedSceneModes();
            cam.getParameters().getSupportedColorEffects();
            cam.getParameters().setAutoExposureLock(true);
            cam.getParameters().setAutoWhiteBalanceLock(true);
            // A null stored preview size is passed through; the builder then chooses without a
            // preference.
            CameraConfigBuilder ccb = new CameraConfigBuilder(settings.getPreviewSize());
            cameraConfig = ccb.build(cam);
            // Assigned before the null check, so sizes is set even when the exception below is
            // thrown.
            sizes = ccb.getPreviewSizes();
            if (cameraConfig == null) {
                throw new IOException("Could not find suitable preview size.");
            }

            SettingsManager sm = SettingsManager.getInstance();
            AimPreferences aimPreferences = sm.loadFaceDest(ctx);

            int w = cameraConfig.getPreviewSize().getWidth();
            int h = cameraConfig.getPreviewSize().getHeight();

            // default aim points for positions not configured yet
            if (w > h) { //landscape
                // An aim point of (0,0) counts as unset. With a 1280x720 preview this gives
                // landscape (640, 440) and portrait (360, 720). The other branch gives the same
                // points for 720x1280, because it swaps the sides.
                if (aimPreferences.getLandscapeX() == 0 && aimPreferences.getLandscapeY() == 0) {
                    aimPreferences.setLandscapeX(w / 2);
                    aimPreferences.setLandscapeY(h / 2 + 80);
                }
                if (aimPreferences.getPortraitX() == 0 && aimPreferences.getPortraitY() == 0) {
                    aimPreferences.setPortraitY(w / 2 + 80);
                    aimPreferences.setPortraitX(h / 2);
                }
            } else {
                if (aimPreferences.getLandscapeX() == 0 && aimPreferences.getLandscapeY() == 0) {
                    aimPreferences.setLandscapeY(w / 2 + 80);
                    aimPreferences.setLandscapeX(h / 2);
                }
                if (aimPreferences.getPortraitX() == 0 && aimPreferences.getPortraitY() == 0) {
                    aimPreferences.setPortraitX(w / 2);
                    aimPreferences.setPortraitY(h / 2 + 80);
                }
            }

            // Applied to DisplayOffset before saving, so the offsets match the stored preferences.
            DisplayOffset.getLandscape().setOffsetX(aimPreferences.getLandscapeX());
            DisplayOffset.getLandscape().setOffsetY(aimPreferences.getLandscapeY());

            DisplayOffset.getPortrait().setOffsetX(aimPreferences.getPortraitX());
            DisplayOffset.getPortrait().setOffsetY(aimPreferences.getPortraitY());

            sm.saveFaceDest(aimPreferences, ctx);
        } finally {
            cam.release();
        }
    }

    /**
     * Keys other than the id carry the camera id, so each camera keeps its own quality, count,
     * flash and size. apply() writes asynchronously. An existing stored size stays when
     * previewSize is null.
     */
    public synchronized void saveSettings(CameraSettings settings, Context ctx) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        int camId = settings.getCameraId();
        edit.putInt("configuration.camera.id", settings.getCameraId())
                .putInt("configuration.camera.photo.quality_" + camId, settings.getQuality())
                .putInt("configuration.camera.photo.number_" + camId, settings.getPhotoCount())
                .putBoolean("configuration.camera.flash.on_" + camId, settings.isFlashOn());
        if (settings.getPreviewSize() != null) {
            edit.putInt("configuration.camera.photo.w_" + camId, settings.getPreviewSize().getWidth())
                    .putInt("configuration.camera.photo.h_" + camId, settings.getPreviewSize().getHeight());
        }
        edit.apply();
        // Replaces the cached settings so getSettings returns them without rereading preferences.
        // cameraConfig and sizes are kept.
        this.settings = settings;
    }

    public synchronized void switchCamera(Context ctx) {
        try {
            int cameraNo = nextCameraId(getSettings(ctx).getCameraId());
            // The caches must be cleared first, or loadSettings would return the cached settings
            // and ignore cameraNo.
            settings = null;
            cameraConfig = null;
            sizes = null;
            // The new id is persisted only when saveSettings is later called. The next
            // getCameraConfig call reopens the selected camera.
            loadSettings(ctx, cameraNo);
        } catch (Exception e) {
            // Failures are only logged. If getSettings fails, the caches are left unchanged.
            AnalyticsLoggerHolder.getInstance().logException(ctx, "switch cam conf", true, e);
        }
    }

}
