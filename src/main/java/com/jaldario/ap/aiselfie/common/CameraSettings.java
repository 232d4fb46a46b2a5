/*
 * Mutable holder for one camera's id, photo quality, photo count, flash flag and preferred preview
 * size. CameraConfigManager fills it from and writes it back to preferences.
 */
package com.jaldario.ap.aiselfie.common;

import com.google.android.gms.common.images.Size;

public class CameraSettings {

    private int cameraId;

    private int quality;
    private int photoCount;
    private boolean flashOn;

    /**
     * Null means no preferred preview size; the builder then picks one.
     */
    private Size previewSize;

    public int getCameraId() {
        return cameraId;
    }

    public int getQuality() {
        return quality;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
    }
}
