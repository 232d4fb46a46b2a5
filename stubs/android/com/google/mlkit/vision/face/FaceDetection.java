// Stand-in for ML Kit's FaceDetection, working through OpenCV (see FaceDetector).
package com.google.mlkit.vision.face;

/**
 * Entry point that creates detectors.
 */
public final class FaceDetection {
    private FaceDetection() {
    }

    /**
     * Each call returns a new detector with its own worker thread; close it when done.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
