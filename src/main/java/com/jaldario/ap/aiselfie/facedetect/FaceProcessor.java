package com.jaldario.ap.aiselfie.facedetect;

import android.graphics.Bitmap;

import b.a.a.b.g.l;
import b.a.c.b.b.e;

import com.jaldario.ap.aiselfie.common.BitmapGraphic;
import com.jaldario.ap.aiselfie.common.FrameInfo;
import com.jaldario.ap.aiselfie.common.GraphicOverlay;

import java.util.List;

public class FaceProcessor extends com.jaldario.ap.aiselfie.FaceProcessor<List<b.a.c.b.b.a_2>> {
    private final b.a.c.b.b.d detector;
    FaceListener listener;

    public FaceProcessor(FaceListener listener) {
        e.a_2 newBuilder = new e.a_2();
        newBuilder.b(2);
        detector = b.a.c.b.b.c_2.a(newBuilder.a());

        this.listener = listener;
    }

    @Override
    protected l<List<b.a.c.b.b.a_2>> createDetectionTask(b.a.c.b.a.a_2 image) {
        return detector.g(image);
    }

    @Override
    protected void onDetectionSuccess(Bitmap thumbnailBitmap, List<b.a.c.b.b.a_2> faces, FrameInfo frameInfo, GraphicOverlay graphicOverlay) {
        // Clearing first removes the previous frame's graphics, so only this frame's graphics are
        // shown.
        graphicOverlay.clear();

        if (thumbnailBitmap != null) {
            BitmapGraphic imageGraphic = new BitmapGraphic(graphicOverlay, thumbnailBitmap);
            graphicOverlay.add(imageGraphic);
        }

        listener.onFacesDetected(faces);

        // The frame id falls back to 0 when frameInfo is null.
        int frameId = frameInfo != null ? frameInfo.getFrameId() : 0;

        // A view wider than it is tall uses the landscape offset. A square or taller view uses the
        // portrait offset.
        DisplayOffset offset = graphicOverlay.getWidth() > graphicOverlay.getHeight() ? DisplayOffset.getLandscape() : DisplayOffset.getPortrait();

        GuideGraphic guideGraphic = new GuideGraphic(graphicOverlay, offset, frameId);
        graphicOverlay.add(guideGraphic);

        // One LandmarkGraphic is added per face. An empty list leaves only the thumbnail and the
        // guide.
        for (int i = 0; i < faces.size(); ++i) {
            b.a.c.b.b.a_2 face = faces.get(i);
            LandmarkGraphic landmarkGraphic = new LandmarkGraphic(graphicOverlay, face, frameId);
            graphicOverlay.add(landmarkGraphic);
        }
        // postInvalidate can be called from a non-UI thread, unlike invalidate.
        graphicOverlay.postInvalidate();
    }

    @Override
    public void stop() {
        // Exceptions thrown by close are ignored, so stop never throws.
        try {
            detector.close();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDetectionFailure(Exception e) {
    }

    public interface FaceListener {
        void onFacesDetected(List<b.a.c.b.b.a_2> faces);
    }
}
