// Host stand-in (not app code): the camera device under Robolectric.
package com.jaldario.ap.aiselfie.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Host stand-in for the camera device under Robolectric (not app code). Robolectric's ShadowCamera
 * keeps the camera info and parameters; this adds the scene the camera looks at (an image), preview
 * frames in NV21 made from it in the sensor's orientation, and JPEG pictures of it at the picture
 * size, turned by the rotation parameter, delivered on the main looper like a real camera's. As on
 * a device, a camera cannot be opened again until it is released.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    private static Bitmap scene;
    private static HostCamera previewing;
    private static byte[] lastPicture;
    private static String lastFlashMode;
    /** The ids of the cameras opened and not yet released: as on a device, one holder each. */
    private static final Set<Integer> held = new HashSet<>();
    private int id;

    @RealObject
    private Camera camera;

    /**
     * Installs cameras 0 (back, sensor turned 90) and, with count 2, 1 (front, 270), each with the
     * given preview and picture sizes ("640x480,320x240") and, withFlash, the flash modes on/off.
     */
    public static void install(int count, boolean withFlash, String previewSizes, String pictureSizes) {
        ShadowCamera.clearCameraInfo();
        previewing = null;
        held.clear();
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // The first open keeps a copy of the default parameters for every later open.
            Camera.open(id).release();
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("preview-size-values", previewSizes);
            parameters.set("picture-size-values", pictureSizes);
            parameters.setRotation(0);
            if (withFlash) {
                parameters.set("flash-mode-values", "off,on");
            } else {
                parameters.remove("flash-mode-values");
                parameters.remove("flash-mode");
            }
            camera.setParameters(parameters);
            camera.release();
        }
    }

    /**
     * The image the cameras see from now on.
     */
    public static void setScene(Bitmap image) {
        scene = image;
    }

    /**
     * Sends the current frame to the preview callback of the camera that is previewing, if any.
     */
    public static boolean deliverFrame() {
        HostCamera current = previewing;
        if (current == null || scene == null) {
            return false;
        }
        // Each call delivers exactly one frame, while a previewing device keeps sending frames on
        // its own until preview stops.
        current.invokePreviewCallback(toNv21(current.sensorFrame(current.getParameters().getPreviewSize())));
        return true;
    }

    /**
     * Sends the bytes as the next frame of the camera that is previewing, as a damaged frame.
     */
    public static void deliverFrame(byte[] frame) {
        previewing.invokePreviewCallback(frame);
    }

    /**
     * The JPEG of the last picture taken, as handed to the app.
     */
    public static byte[] lastPicture() {
        return lastPicture;
    }

    /**
     * The flash mode the last picture was taken with.
     */
    public static String lastFlashMode() {
        return lastFlashMode;
    }

    /**
     * A copy, as on a device: a change reaches the camera only through setParameters.
     */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        return Camera.getParametersCopy(super.getParameters());
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        // Any values are stored, even ones outside the supported lists, while a device's
        // setParameters throws RuntimeException for an invalid or unsupported parameter.
        super.getParameters().unflatten(parameters.flatten());
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    /**
     * Fails while the camera is held, as a device does until its holder releases it.
     */
    @Implementation
    protected static Camera open(int cameraId) {
        if (!held.add(cameraId)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        ((HostCamera) Shadow.extract(camera)).id = cameraId;
        return camera;
    }

    @Implementation
    @Override
    protected void release() {
        if (!isReleased()) {
            held.remove(id);
        }
        super.release();
        if (previewing == this) {
            previewing = null;
        }
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Preview keeps running here after the picture, so deliverFrame still reaches the preview
        // callback, while a device stops preview once the picture is taken until startPreview is
        // called again; the raw callback is never called.
        Camera.Parameters parameters = getParameters();
        Bitmap frame = sensorFrame(parameters.getPictureSize());
        Matrix turn = new Matrix();
        turn.postRotate(parameters.getInt("rotation"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), turn, true)
                .compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality(), out);
        final byte[] picture = out.toByteArray();
        lastPicture = picture;
        lastFlashMode = parameters.getFlashMode();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(picture, camera);
                }
            }
        });
    }

    /**
     * The scene centre-cropped to the size as the user sees it upright on the screen in its current
     * rotation, then turned into the sensor's orientation (the app turns it back from the camera
     * info's orientation and the display rotation). Pictures are turned by the rotation parameter.
     */
    private Bitmap sensorFrame(Camera.Size size) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getLastOpenedCameraId(), info);
        WindowManager window = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        int display = 90 * window.getDefaultDisplay().getRotation();
        int turn = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + display) % 360 : (info.orientation - display + 360) % 360;
        boolean sideways = turn % 180 != 0;
        int uprightWidth = sideways ? size.height : size.width;
        int uprightHeight = sideways ? size.width : size.height;
        float scale = Math.max((float) uprightWidth / scene.getWidth(), (float) uprightHeight / scene.getHeight());
        int cropWidth = Math.round(uprightWidth / scale);
        int cropHeight = Math.round(uprightHeight / scale);
        int left = (scene.getWidth() - cropWidth) / 2;
        int top = (scene.getHeight() - cropHeight) / 2;
        Bitmap upright = Bitmap.createBitmap(uprightWidth, uprightHeight, Bitmap.Config.ARGB_8888);
        new Canvas(upright).drawBitmap(scene, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, uprightWidth, uprightHeight), null);
        Matrix toSensor = new Matrix();
        toSensor.postRotate(-turn);
        return Bitmap.createBitmap(upright, 0, 0, uprightWidth, uprightHeight, toSensor, true);
    }

    /**
     * The frame in NV21, the format of a camera's preview frames.
     */
    public static byte[] toNv21(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                nv21[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
