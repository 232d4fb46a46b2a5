// Stand-in for ML Kit's FaceDetectorOptions, working through OpenCV (see FaceDetector).
package com.google.mlkit.vision.face;

/**
 * Immutable detector settings; only the classification mode is configurable.
 */
public final class FaceDetectorOptions {
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    private final int classificationMode;

    private FaceDetectorOptions(int classificationMode) {
        this.classificationMode = classificationMode;
    }

    /** True when faces should carry a smiling probability. */
    boolean classifiesAll() {
        return classificationMode == CLASSIFICATION_MODE_ALL;
    }

    /**
     * Defaults to CLASSIFICATION_MODE_NONE.
     */
    public static class Builder {
        private int classificationMode = CLASSIFICATION_MODE_NONE;

        public Builder() {
        }

        /**
         * ML Kit's builder also offers setLandmarkMode, setContourMode, setPerformanceMode,
         * setMinFaceSize and enableTracking, which this stub lacks.
         */
        public Builder setClassificationMode(int mode) {
            classificationMode = mode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(classificationMode);
        }
    }
}
