/*
 * Opens the camera that CameraSettings selects, using the sizes from CameraConfigManager. It
 * passes each NV21 preview frame, with a fresh FrameInfo, to the current Detector, and it starts
 * photo bursts through PhotoCapture. One lock guards the camera, texture, detector, preview size,
 * rotation and frame counter, so start, stop, release, takePicture and the frame callback never
 * interleave their changes. stop releases the camera but keeps the detector, and release also
 * stops the detector. A failed start leaves the source stopped.
 */
package com.jaldario.ap.aiselfie.common;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import com.google.android.gms.common.images.Size;
import com.jaldario.ap.aiselfie.AnalyticsLoggerHolder;
import com.jaldario.ap.aiselfie.photo.PhotoBuffer;
import com.jaldario.ap.aiselfie.photo.PhotoCapture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Owns the camera: opens it with the configured sizes, sends every preview frame to the detector
 * and takes photo bursts. The preview goes to an offscreen texture; the user sees the frames drawn
 * by the detector on the overlay. Frames arrive on the thread that called start (its Looper).
 */
public class CameraSource {

    /**
     * Arbitrary GL texture name for the offscreen preview texture.
     */
    private static final int TEXTURE_NAME = 100;

    private final Activity activity;
    private final GraphicOverlay overlay;
    private final ParametersListener listener;
    /**
     * The lock is reentrant: start and release call stop while they already hold it.
     */
    private final Object lock = new Object();

    private Camera camera;
    private SurfaceTexture texture;
    private Detector detector;
    private Size previewSize;
    /**
     * The degrees clockwise that turn a frame upright, from 0 to 359, set by setRotation on each
     * start.
     */
    private int rotation;
    /**
     * This value is only stored and returned. start chooses the camera from CameraSettings, not
     * from this field.
     */
    private int facing;
    /**
     * Keeps counting across stop and start, because it is never reset.
     */
    private int frameId;

    public CameraSource(Activity activity, GraphicOverlay overlay, ParametersListener listener) {
        this.activity = activity;
        this.overlay = overlay;
        this.listener = listener;
    }

    /**
     * Replaces the detector, stopping the previous one.
     */
    public void setFrameProcessor(Detector detector) {
        synchronized (lock) {
            // Passing the current detector again does not stop it.
            if (this.detector != null && this.detector != detector) {
                this.detector.stop();
            }
            this.detector = detector;
        }
    }

    /**
     * Opens and configures the camera and starts the preview. Does nothing if already started. The
     * camera is released again if starting fails.
     */
    public void start() throws IOException {
        synchronized (lock) {
            if (camera != null) {
                return;
            }
            CameraConfigManager manager = CameraConfigManager.getInstance();
            CameraSettings settings = manager.getSettings(activity);
            // Fetched before opening: building the config opens the same camera itself.
            CameraConfig config = manager.getCameraConfig(activity);
            if (config == null) {
                throw new IOException("No camera configuration.");
            }
            int cameraId = settings.getCameraId();
            // If open throws, camera stays null and nothing needs releasing. Failures after this
            // point are handled in the catch below.
            camera = Camera.open(cameraId);
            try {
                Camera.Parameters parameters = camera.getParameters();
                Size wanted = config.getPreviewSize();
                parameters.setPreviewSize(wanted.getWidth(), wanted.getHeight());
                if (config.getPictureSize() != null) {
                    parameters.setPictureSize(config.getPictureSize().getWidth(), config.getPictureSize().getHeight());
                }
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.setJpegQuality(settings.getQuality());
                // This must run before parameters.setRotation, which reads the rotation field that
                // it fills.
                setRotation(cameraId);
                // The picture rotation by the Camera API's setRotation rules (front: sensor -
                // device, back: sensor + device), with the device orientation 360 - display
                // rotation, is the frame rotation.
                parameters.setRotation(rotation);
                if (listener != null) {
                    // The listener sees every setting made above and may change any of them. Its
                    // changes are applied together with the rest.
                    listener.onCameraParameters(parameters);
                }
                camera.setParameters(parameters);
                // FrameCallback takes the size of every FrameInfo from this read-back value, not
                // from the config.
                Camera.Size actual = camera.getParameters().getPreviewSize();
                previewSize = new Size(actual.width, actual.height);

                // startPreview needs a preview target, and this texture serves only as that
                // target.
                texture = new SurfaceTexture(TEXTURE_NAME);
                camera.setPreviewTexture(texture);
                camera.setPreviewCallback(new FrameCallback());
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // stop releases the half-configured camera and texture under the same lock before
                // the error is rethrown.
                stop();
                throw e;
            }
        }
    }

    /**
     * Computes the frame rotation from the camera's mounting, its facing and the display rotation.
     */
    private void setRotation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        // For example, a front camera mounted at 270 with the display at ROTATION_90 gives (270 +
        // 90) % 360 = 0. A back camera at 90 with ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + degrees) % 360;
        } else {
            // Adding 360 keeps the remainder non-negative, because Java's % keeps the sign of the
            // dividend.
            rotation = (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Stops the preview and releases the camera. The detector is kept for the next start.
     */
    public void stop() {
        synchronized (lock) {
            // This is cleared before the null check, so getPreviewSize falls back to the config
            // and FrameCallback drops any frame that still arrives.
            previewSize = null;
            if (camera == null) {
                return;
            }
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
            } finally {
                camera.release();
                camera = null;
                if (texture != null) {
                    texture.release();
                    texture = null;
                }
            }
        }
    }

    /**
     * Stops the camera and the detector.
     */
    public void release() {
        synchronized (lock) {
            // stop runs first, so the preview callback is removed before the detector stops.
            stop();
            if (detector != null) {
                detector.stop();
            }
        }
    }

    /**
     * The preview size in use while started, otherwise the configured one; null if unavailable.
     */
    public Size getPreviewSize() {
        synchronized (lock) {
            // The lock is released before the fallback lookup, so fetching the config does not
            // hold up frames, stop or start.
            if (previewSize != null) {
                return previewSize;
            }
        }
        // Any exception from the lookup becomes a null size instead of propagating.
        try {
            CameraConfig config = CameraConfigManager.getInstance().getCameraConfig(activity);
            return config != null ? config.getPreviewSize() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Sets the flash mode from the camera settings. Returns false if the camera has no flash that
     * can be switched on.
     */
    public boolean configureFlash(Camera.Parameters parameters) throws IOException {
        List<String> modes = parameters.getSupportedFlashModes();
        // A camera that cannot take FLASH_MODE_ON keeps its parameters untouched.
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            return false;
        }
        boolean on = CameraConfigManager.getInstance().getSettings(activity).isFlashOn();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
        return true;
    }

    /**
     * Starts a burst of the configured number of photos with the current flash setting. Does
     * nothing if the camera is not open.
     */
    public void takePicture(Camera.ShutterCallback shutter) {
        // The whole burst start runs under the lock, so stop cannot release the camera between the
        // null check and the capture call.
        synchronized (lock) {
            if (camera == null) {
                return;
            }
            int count;
            try {
                count = CameraConfigManager.getInstance().getSettings(activity).getPhotoCount();
                Camera.Parameters parameters = camera.getParameters();
                if (configureFlash(parameters)) {
                    camera.setParameters(parameters);
                }
            } catch (IOException e) {
                // A settings failure is logged, and the burst is dropped before any photo is
                // taken.
                AnalyticsLoggerHolder.getInstance().logException(activity, "take picture", true, e);
                return;
            }
            PhotoBuffer.getInstance().reset(count);
            new PhotoCapture(activity, shutter).takePicture(camera);
        }
    }

    /**
     * Sends each preview frame with its FrameInfo to the current detector.
     */
    private class FrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera c) {
            Detector target;
            FrameInfo info;
            synchronized (lock) {
                target = detector;
                // Frames are dropped while no detector is set, after stop has cleared previewSize,
                // or when the camera passes no data.
                if (target == null || previewSize == null || data == null) {
                    return;
                }
                // Each frame gets the next frameId and the rotation from the last start.
                info = new FrameInfo.Builder()
                        .setWidth(previewSize.getWidth())
                        .setHeight(previewSize.getHeight())
                        .setRotation(rotation)
                        .setFrameId(frameId++)
                        .build();
            }
            // process runs outside the lock, so stop and setFrameProcessor do not wait for a slow
            // detector. The detector taken above may already have been replaced when this runs.
            // ByteBuffer.wrap shares the camera's array without copying it.
            target.process(ByteBuffer.wrap(data), info, overlay);
        }
    }

    /**
     * Called once per start, with the parameters that are about to be applied.
     */
    public interface ParametersListener {
        void onCameraParameters(Camera.Parameters parameters);
    }
}
