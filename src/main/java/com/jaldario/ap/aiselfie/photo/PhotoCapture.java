/*
 * Takes a burst of pictures with the old Camera API. Each JPEG callback queues a background save,
 * restarts the preview and records the photo in the shared PhotoBuffer. Until the buffer is full
 * it triggers the next picture; once it is full it shuts down the save pool, logs the event and
 * opens the gallery. Saves go through the MediaStore on Android 10 and later and are written
 * straight to DCIM/AI_SELFIE on older versions. Save errors are reported to the analytics logger.
 */
package com.jaldario.ap.aiselfie.photo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.jaldario.ap.aiselfie.AnalyticsLogger;
import com.jaldario.ap.aiselfie.AnalyticsLoggerHolder;
import com.jaldario.ap.aiselfie.PhotoGalleryActivity;
import com.jaldario.ap.aiselfie.RatePrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PhotoCapture implements Camera.PictureCallback{
    private final Context context;
    private ThreadPoolExecutor executor;
    private Camera.ShutterCallback shutterCallback;

    public PhotoCapture(Context context, Camera.ShutterCallback shutterCallback) {
        this.context = context;
        this.shutterCallback = shutterCallback;
    }

    /**
     * The pool is created on first use with a fixed four threads and an unbounded queue, so saves
     * queue up instead of being rejected while the pool runs.
     */
    private ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor( 4,
                    4, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }
        return executor;
    }

    private void savePhoto(byte[] data, String fileName) {
        OutputStream fos = null;
        try {
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            // From Android 10 (Q) the image is stored through the MediaStore with a relative path
            // under DCIM, so the app does not open the folder itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "AI_SELFIE");

                // insert creates the media row and returns its Uri, which is then opened to write
                // the JPEG bytes.
                Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                fos = contentResolver.openOutputStream(imageUri);
                fos.write(data);
            } else {

                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File selfieFolder = new File(dir, "AI_SELFIE");

                // Older versions write to the public DCIM folder directly and create AI_SELFIE
                // first. A failed mkdirs becomes an IOException, which is logged like any other
                // save error.
                if (!selfieFolder.exists()) {
                    if (!selfieFolder.mkdirs()) {
                        throw new IOException("Dir not created");
                    }
                }

                File newFile = new File(selfieFolder, fileName);

                fos = new FileOutputStream(newFile);
                fos.write(data);
            }
        } catch (Exception exception) {
            // Errors are logged and not rethrown, so callers cannot tell whether the save
            // succeeded.
            AnalyticsLoggerHolder.getInstance().logException(context, "save", true, exception);
        } finally {
            // Closed also after a failed write.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException exception) {
                AnalyticsLoggerHolder.getInstance().logException(context, "save", true, exception);
            }
        }
    }

    public void saveInBackground(String fileName, byte[] data) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The rate prompt counts an action whenever savePhoto returns, including after
                    // a failed save, because savePhoto handles its own errors.
                    savePhoto(data, fileName);
                    RatePrefs.getInstance(context).recordAction(context);
                } catch (Exception exception) {
                    AnalyticsLoggerHolder.getInstance().logException(context, "storing file ", true, exception);
                }
            }
        });
    }

    public void takePicture(Camera camera) {
        // Passing null for the raw callback means only the JPEG data reaches onPictureTaken.
        camera.takePicture(shutterCallback, null, this);
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        // The name is fixed here, before the background save runs, so the saved file and the
        // buffer entry share the same name.
        String fileName = new FileNamer().createFileName(context);
        saveInBackground(fileName, bytes);

        // The camera stops its preview after taking a picture, so the preview is restarted before
        // another takePicture is issued.
        camera.stopPreview();
        camera.startPreview();

        if (fileName != null) {
            try {

                // Keep shooting until the buffer is full, then open the gallery.
                Camera.Size size = camera.getParameters().getPictureSize();
                PhotoBuffer.getInstance().push(new Photo(fileName, size.width, size.height));
                // For example, starting from an empty buffer of capacity four, the first three
                // callbacks each take another picture, and the fourth push fills the buffer and
                // opens the gallery.
                if (!PhotoBuffer.getInstance().isFull()) {
                    camera.getParameters().setFlashMode("on");
                    takePicture(camera);
                } else {
                    // The pool's threads end once the queued saves are written.
                    getExecutor().shutdown();
                    Intent intent = new Intent(context, PhotoGalleryActivity.class);
                    new AnalyticsLogger().logPhoto(context);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                // Any failure here ends the burst with a toast, including a failure reading the
                // camera parameters or starting the activity.
                Toast.makeText(context, "Image could not be get.", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }
}
