// Stand-in for ML Kit's FaceDetector, working through OpenCV Haar cascades.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.Closeable;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Finds faces in NV21 frames with OpenCV's frontal-face Haar cascade and, with
 * CLASSIFICATION_MODE_ALL, looks for a smile with the smile cascade. Work runs on one daemon
 * thread per detector. Cascades are read from the folder named by the System property
 * "opencv.cascades" (default /usr/share/opencv4/haarcascades), once per process.
 */
public final class FaceDetector implements Closeable {
    static final String CASCADES_PROPERTY = "opencv.cascades";
    static final String DEFAULT_CASCADES = "/usr/share/opencv4/haarcascades";

    private static boolean nativesLoaded;
    private static CascadeClassifier faceCascade;
    private static CascadeClassifier smileCascade;

    private final boolean classify;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FaceDetector");
            t.setDaemon(true);
            return t;
        }
    });

    FaceDetector(FaceDetectorOptions options) {
        // Only the classification mode is read. ML Kit also honours options such as the minimum
        // face size and the performance mode. This stub ignores those and uses a fixed minimum of
        // an eighth of the shorter side, and at least 24 px.
        this.classify = options.classifiesAll();
    }

    /**
     * The luma plane is copied before returning, so the caller may reuse the frame buffer at once.
     * Listeners added without an executor run on the main thread. The task fails when the image
     * has no byte buffer of at least width*height bytes, a cascade file is missing, the OpenCV
     * natives cannot load or the detector is closed.
     */
    public Task<List<Face>> process(InputImage image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int rotation = image.getRotationDegrees();
        final byte[] luma = new byte[width * height];
        try {
            // ML Kit also processes images built from a Bitmap or a media Image. Here such images
            // give no byte buffer to read, so the task fails.
            ByteBuffer buffer = image.getByteBuffer();
            // Read through a duplicate so the caller's buffer position is left alone.
            ByteBuffer copy = buffer.duplicate();
            copy.rewind();
            copy.get(luma);
            return Tasks.call(executor, new Callable<List<Face>>() {
                @Override
                public List<Face> call() {
                    return detect(luma, width, height, rotation);
                }
            });
        } catch (RuntimeException e) {
            // Covers bad buffers and RejectedExecutionException after close().
            return Tasks.forException(e);
        }
    }

    /** Stops the worker thread; later process() calls fail. */
    @Override
    public void close() {
        executor.shutdownNow();
    }

    private List<Face> detect(byte[] luma, int width, int height, int rotation) {
        loadCascades();
        Mat grey = new Mat(height, width, CvType.CV_8UC1);
        Mat upright = new Mat();
        try {
            grey.put(0, 0, luma);
            int code = rotation == 90 ? Core.ROTATE_90_CLOCKWISE
                    : rotation == 180 ? Core.ROTATE_180
                    : rotation == 270 ? Core.ROTATE_90_COUNTERCLOCKWISE : -1;
            if (code < 0) {
                return detect(grey, classify);
            }
            Core.rotate(grey, upright, code);
            return detect(upright, classify);
        } finally {
            grey.release();
            upright.release();
        }
    }

    /**
     * Detects faces in an upright 8-bit grey image; boxes are in its pixel coordinates. Call
     * loadCascades() first (it also loads the natives a Mat needs).
     */
    static List<Face> detect(Mat grey, boolean classify) {
        Mat equalized = new Mat();
        MatOfRect found = new MatOfRect();
        try {
            Imgproc.equalizeHist(grey, equalized);
            int minSide = Math.max(Math.min(grey.cols(), grey.rows()) / 8, 24);
            // 10 neighbours: real faces score 20 or more, background look-alikes under 10.
            synchronized (faceCascade) {
                faceCascade.detectMultiScale(equalized, found, 1.1, 10, 0,
                        new Size(minSide, minSide), new Size());
            }
            List<Face> faces = new ArrayList<>();
            for (Rect r : found.toArray()) {
                Float smiling = classify ? (hasSmile(equalized, r) ? 1.0f : 0.0f) : null;
                faces.add(new Face(new android.graphics.Rect(r.x, r.y, r.x + r.width, r.y + r.height), smiling));
            }
            return faces;
        } finally {
            equalized.release();
            found.release();
        }
    }

    /**
     * Runs the smile cascade on the lower half of the face, scaled to a fixed 100x50 so the
     * neighbour count does not depend on face size. A clear smile scores about 160 neighbours
     * there, eyes or background about 60 or less, hence the threshold of 90.
     */
    private static boolean hasSmile(Mat equalized, Rect face) {
        int top = face.y + face.height / 2;
        Mat lower = equalized.submat(new Rect(face.x, top, face.width, face.y + face.height - top));
        Mat mouth = new Mat();
        MatOfRect smiles = new MatOfRect();
        try {
            Imgproc.resize(lower, mouth, new Size(100, 50), 0, 0, Imgproc.INTER_AREA);
            synchronized (smileCascade) {
                smileCascade.detectMultiScale(mouth, smiles, 1.1, 90, 0, new Size(25, 12), new Size());
            }
            return !smiles.empty();
        } finally {
            lower.release();
            mouth.release();
            smiles.release();
        }
    }

    /**
     * Loads the OpenCV natives and both cascades on first use.
     *
     * @throws IllegalStateException if a cascade file is missing or unreadable
     */
    static synchronized void loadCascades() {
        if (!nativesLoaded) {
            nu.pattern.OpenCV.loadLocally();
            nativesLoaded = true;
        }
        if (faceCascade == null) {
            faceCascade = loadCascade("haarcascade_frontalface_default.xml");
        }
        if (smileCascade == null) {
            smileCascade = loadCascade("haarcascade_smile.xml");
        }
    }

    private static CascadeClassifier loadCascade(String name) {
        File file = new File(System.getProperty(CASCADES_PROPERTY, DEFAULT_CASCADES), name);
        if (!file.isFile()) {
            throw new IllegalStateException("Haar cascade not found: " + file
                    + " (set System property " + CASCADES_PROPERTY + " to the cascade folder)");
        }
        CascadeClassifier cascade = new CascadeClassifier(file.getAbsolutePath());
        if (cascade.empty()) {
            throw new IllegalStateException("Haar cascade could not be read: " + file);
        }
        return cascade;
    }
}
