/*
 * Immutable result of CameraConfigBuilder.build, which CameraSource reads when it sets the preview
 * and picture sizes on the camera.
 */
package com.jaldario.ap.aiselfie.common;

import com.google.android.gms.common.images.Size;

/**
 * The preview and picture sizes chosen for one camera. The picture size may be null when the camera
 * lists none.
 */
public class CameraConfig {

    private final Size previewSize;
    private final Size pictureSize;

    /**
     * Nothing is checked here, and CameraSource uses the preview size without a null test.
     */
    public CameraConfig(Size previewSize, Size pictureSize) {
        this.previewSize = previewSize;
        this.pictureSize = pictureSize;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public Size getPictureSize() {
        return pictureSize;
    }
}
