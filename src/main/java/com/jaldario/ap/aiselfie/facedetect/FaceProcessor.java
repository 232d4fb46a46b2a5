/*
 * Runs ML Kit face detection with every classification enabled, and on each successful frame
 * rebuilds the overlay. It clears the overlay, adds the thumbnail if there is one, passes the
 * faces to the listener, adds one guide graphic placed by the orientation's display offset, then
 * adds one landmark graphic per face, and finally requests a redraw. Each detection starts in
 * createDetectionTask and its result arrives in onDetectionSuccess. stop closes the detector.
 */
package com.jaldario.ap.aiselfie.facedetect;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.jaldario.ap.aiselfie.common.BitmapGraphic;
import com.jaldario.ap.aiselfie.common.FrameInfo;
import com.jaldario.ap.aiselfie.common.GraphicOverlay;

import java.util.List;

public class FaceProcessor extends com.jaldario.ap.aiselfie.FaceProcessor<List<Face>> {
    private final FaceDetector detector;
    FaceListener listener;

    public FaceProcessor(FaceListener listener) {
        FaceDetectorOptions.Builder newBuilder = new FaceDetectorOptions.Builder();
        newBuilder.setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL);
        detector = FaceDetection.getClient(newBuilder.build());

        this.listener = listener;
    }

    @Override
    protected Task<List<Face>> createDetectionTask(InputImage image) {
        return detector.process(image);
    }

    @Override
    protected void onDetectionSuccess(Bitmap thumbnailBitmap, List<Face> faces, FrameInfo frameInfo, GraphicOverlay graphicOverlay) {
        // Clearing first means no graphic from the previous frame stays on screen, since
        // everything below is added again.
        graphicOverlay.clear();

        if (thumbnailBitmap != null) {
            BitmapGraphic imageGraphic = new BitmapGraphic(graphicOverlay, thumbnailBitmap);
            graphicOverlay.add(imageGraphic);
        }

        listener.onFacesDetected(faces);

        // A missing frame info falls back to frame id 0.
        int frameId = frameInfo != null ? frameInfo.getFrameId() : 0;

        // Only an overlay wider than it is tall picks the landscape offset; a square overlay uses
        // the portrait one.
        DisplayOffset offset = graphicOverlay.getWidth() > graphicOverlay.getHeight() ? DisplayOffset.getLandscape() : DisplayOffset.getPortrait();

        GuideGraphic guideGraphic = new GuideGraphic(graphicOverlay, offset, frameId);
        graphicOverlay.add(guideGraphic);

        for (int i = 0; i < faces.size(); ++i) {
            Face face = faces.get(i);
            LandmarkGraphic landmarkGraphic = new LandmarkGraphic(graphicOverlay, face, frameId);
            graphicOverlay.add(landmarkGraphic);
        }
        // postInvalidate lets this callback request the redraw even when it is not running on the
        // UI thread.
        graphicOverlay.postInvalidate();
    }

    @Override
    public void stop() {
        try {
            // Any exception while closing is swallowed, so stop never throws.
            detector.close();
        } catch (Exception e) {
        }
    }

    /**
     * Failures are ignored: the overlay keeps the last frame's graphics and the listener is not
     * called.
     */
    @Override
    protected void onDetectionFailure(Exception e) {
    }

    /**
     * Gets each successful frame's face list, which may be empty, before any graphics for that
     * frame are added.
     */
    public interface FaceListener {
        void onFacesDetected(List<Face> faces);
    }
}
