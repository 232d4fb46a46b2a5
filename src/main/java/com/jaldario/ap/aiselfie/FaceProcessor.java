/*
 * Runs camera frames through a detection task one at a time, keeping at most one frame waiting.
 * process stores the newest frame as pending and starts it only when nothing is in progress; a
 * newer frame arriving before then overwrites the waiting one, so intermediate frames are dropped.
 * When the task succeeds or fails, its listener hands the outcome to the subclass and then calls
 * processPending. processPending either moves the waiting frame into processing or, if none waits,
 * clears the processing fields so the next process call starts at once. Subclasses supply the task
 * and both result handlers.
 */
package com.jaldario.ap.aiselfie;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.jaldario.ap.aiselfie.common.BitmapUtils;
import com.jaldario.ap.aiselfie.common.Detector;
import com.jaldario.ap.aiselfie.common.FrameInfo;
import com.jaldario.ap.aiselfie.common.GraphicOverlay;

import java.nio.ByteBuffer;

public abstract class FaceProcessor<T> implements Detector {

    /**
     * Latest frame not yet started; every process call replaces it.
     */
    private ByteBuffer pendingBuffer;
    private FrameInfo pendingMetadata;

    /**
     * Frame whose detection task is running; both fields null means idle.
     */
    private ByteBuffer processingBuffer;
    private FrameInfo processingMetadata;

    @Override
    public synchronized void process(final ByteBuffer data, final FrameInfo frameMetadata, final GraphicOverlay graphicOverlay) {
        pendingBuffer = data;
        pendingMetadata = frameMetadata;

        // Both processing fields being null means the processor is idle. Otherwise the new frame
        // waits until the current detection ends.
        if (processingBuffer == null && processingMetadata == null) {
            processPending(graphicOverlay);
        }
    }


    /**
     * Synchronized like process, so moving pending into processing cannot interleave with a new
     * frame arriving.
     */
    private synchronized void processPending(GraphicOverlay overlay) {
        try {
            processingBuffer = pendingBuffer;
            processingMetadata = pendingMetadata;
            pendingBuffer = null;
            pendingMetadata = null;
            // With no pending frame, both processing fields stay null, which marks the processor
            // idle.
            if (processingBuffer != null && processingMetadata != null) {
                processFrame(processingBuffer, processingMetadata, overlay);
            }
        } catch (final OutOfMemoryError e) {
            // The frame is dropped, and the processor is idle again for the next one.
            processingBuffer = null;
            processingMetadata = null;
        }
    }

    private void processFrame(ByteBuffer data, final FrameInfo frameMetadata, final GraphicOverlay graphicOverlay) {
        // Copies only width, height and rotation into a new FrameInfo for the InputImage; the
        // original frameMetadata is still passed on with the bitmap.
        FrameInfo.Builder builder = new FrameInfo.Builder();
        builder.setWidth(frameMetadata.getWidth());
        builder.setHeight(frameMetadata.getHeight());
        builder.setRotation(frameMetadata.getRotation());
        FrameInfo metadata = builder.build();

        // Bitmap built from the same buffer and handed to onDetectionSuccess together with the
        // detection result.
        Bitmap bitmap = BitmapUtils.toBitmap(data, frameMetadata);
        InputImage image = InputImage.fromByteBuffer(data, metadata.getWidth(),
                metadata.getHeight(), metadata.getRotation(), InputImage.IMAGE_FORMAT_NV21);

        detectFaces(bitmap, image, frameMetadata, graphicOverlay);
    }

    /**
     * Called once per started frame. The returned task must complete, because only its listeners
     * call processPending and so start the next frame.
     */
    protected abstract Task<T> createDetectionTask(InputImage image);

    protected abstract void onDetectionFailure(Exception e);

    protected abstract void onDetectionSuccess(Bitmap bmp, T faces, FrameInfo frameMetadata, GraphicOverlay graphicOverlay);

    private void detectFaces(final Bitmap bitmap, InputImage image, final FrameInfo frameMetadata, final GraphicOverlay graphicOverlay) {
        Task<T> task = createDetectionTask(image);

        // Play services task listeners added without an executor run on the main thread. Once a
        // result or failure is handled, the next waiting frame is started.
        task.addOnSuccessListener(new OnSuccessListener<T>() {
            @Override
            public void onSuccess(T faces) {
                onDetectionSuccess(bitmap, faces, frameMetadata, graphicOverlay);
                processPending(graphicOverlay);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onDetectionFailure(e);
                processPending(graphicOverlay);
            }
        });
    }




}
