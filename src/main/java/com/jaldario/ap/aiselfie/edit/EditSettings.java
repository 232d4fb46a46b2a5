/*
 * Plain holder of public, mutable editor options with fixed defaults: JPEG at quality 90, no
 * requested size, a 90-degree rotate step, and no forced starting rotation.
 */
package com.jaldario.ap.aiselfie.edit;

import android.graphics.Bitmap;

/**
 * Output and rotation settings for the photo editor.
 */
public class EditSettings {

    /**
     * Encoding for the saved result; it is paired with outputQuality.
     */
    public Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Compression quality, 0 to 100.
     */
    public int outputQuality = 90;

    /**
     * Requested output size, used only when outputSizeOptions asks for a resize.
     */
    public int outputWidth = 0;

    /**
     * Both this and outputWidth start at 0, and the default NONE option leaves them unused.
     */
    public int outputHeight = 0;

    /**
     * NONE by default, so the requested width and height stay idle until a resizing option is
     * chosen.
     */
    public CropImageView.RequestSizeOptions outputSizeOptions = CropImageView.RequestSizeOptions.NONE;

    /**
     * Degrees added by one press of a rotate button.
     */
    public int rotationStep = 90;

    /**
     * Rotation applied after each load; -1 keeps the image's own orientation.
     */
    public int initialRotation = -1;
}
