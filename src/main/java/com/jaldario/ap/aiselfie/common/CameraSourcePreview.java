/*
 * View group that holds one SurfaceView for the camera preview and starts a CameraSource once a
 * start was requested and the surface exists. Start can be triggered by start(), surface creation
 * or a layout pass, whichever comes last. Layout sizes the child to the preview aspect ratio,
 * swapping sides for landscape. On start, the optional GraphicOverlay gets the preview size in
 * display orientation.
 */
package com.jaldario.ap.aiselfie.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.jaldario.ap.aiselfie.AnalyticsLoggerHolder;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {
    private SurfaceView surfaceView;
    /**
     * Set by start and cleared after a successful start, so each request starts the source once.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;
    private Context context;

    public CameraSourcePreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        startRequested = false;
        surfaceAvailable = false;
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Any orientation other than portrait, including undefined, counts as landscape.
     */
    private boolean isPortrait() {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start();
            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                // Sides are ordered by the display orientation: a 1280x720 preview becomes
                // 720x1280 in portrait.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (isPortrait()) {
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clear();
            }
            startRequested = false;
        }
    }

    /**
     * A null source stops the current source and clears it; nothing is started.
     */
    public void start(CameraSource source) throws IOException {
        if (source == null) {
            stop();
        }
        cameraSource = source;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void startWithOverlay(CameraSource source, GraphicOverlay graphicOverlay) throws IOException {
        overlay = graphicOverlay;
        start(source);
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Takes the size from the cached config, which may open the camera on first call. A running
     * source's preview size overrides it. In portrait, a 1280x720 preview in a 1080x1920 layout
     * gives 1080 wide and 1080/720*1280 = 1920 high. If that height is too tall, the height is
     * fixed and the width scaled instead. Every child gets the same box at the top-left corner.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = 0;
        int height = 0;
        try {
            CameraConfig config = CameraConfigManager.getInstance().getCameraConfig(context);
            if (config != null) {
                Size previewSize = config.getPreviewSize();
                if (previewSize != null) {
                    width = previewSize.getWidth();
                    height = previewSize.getHeight();
                }
            }
            if (cameraSource != null) {
                Size runningSize = cameraSource.getPreviewSize();
                if (runningSize != null) {
                    width = runningSize.getWidth();
                    height = runningSize.getHeight();
                }
            }
            if (!isPortrait()) {
                int tmp = height;
                height = width;
                width = tmp;
            }
            final int layoutWidth = right - left;
            final int layoutHeight = bottom - top;
            // fit the children into the layout keeping the preview aspect ratio
            int childWidth = layoutWidth;
            int childHeight = (int) (((float) layoutWidth / (float) height) * width);

            if (childHeight > layoutHeight) {
                childHeight = layoutHeight;
                childWidth = (int) (((float) layoutHeight / (float) width) * height);
            }
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).layout(0, 0, childWidth, childHeight);
            }
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(context, "camera prev", true, e);
        }
        // Run even when layout failed, so a pending start is still attempted.
        try {
            startIfReady();
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(context, "camera prev start", true, e);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (Exception e) {
                AnalyticsLoggerHolder.getInstance().logException(context, "camera start src", true, e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Clearing this makes a later start wait until surfaceCreated is called again.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }
    }
}
