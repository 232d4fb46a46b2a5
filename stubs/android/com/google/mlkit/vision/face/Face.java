// Stand-in for ML Kit's Face, working through OpenCV (see FaceDetector).
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * One detected face. The box is in upright-image pixels.
 */
public final class Face {
    private final Rect boundingBox;
    private final Float smilingProbability;

    Face(Rect boundingBox, Float smilingProbability) {
        this.boundingBox = boundingBox;
        this.smilingProbability = smilingProbability;
    }

    /** Returns a copy, so callers may change it freely. */
    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }

    /**
     * 1.0f when a smile was found in the lower half of the face, else 0.0f; null when the detector
     * was built with CLASSIFICATION_MODE_NONE.
     */
    public Float getSmilingProbability() {
        // ML Kit reports a graded probability between 0 and 1, whereas this stub gives only the
        // two ends.
        return smilingProbability;
    }
}
