// Host stand-in (not app code): the Android system's part for the app under Robolectric.
package com.jaldario.ap.aiselfie.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Host stand-in (not app code): does under Robolectric what the Android system does for the app on
 * a device. It creates the content providers of the manifest that the app relies on (ML Kit's
 * init provider and the media provider), installs the camera devices with the scene they see, and
 * announces preview surfaces once they are on screen.
 */
public final class Host {
    private Host() {
    }

    public static void setUp(int cameras, boolean withFlash, Bitmap scene) {
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            // ML Kit's context lives for the whole process, as on a device.
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.jaldario.ap.aiselfie.mlkitinitprovider");
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Every camera offers these same fixed preview and picture sizes, whatever a device's
        // hardware would list.
        HostCamera.install(cameras, withFlash, "640x480,320x240", "1280x960,640x480");
        HostCamera.setScene(scene);
    }

    /**
     * Reports the text-to-speech engine's start-up result to the app, as the engine does on a
     * device (Robolectric's engine never reports it): TextToSpeech.SUCCESS or ERROR.
     */
    public static void speechReady(int status) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(status);
    }

    /**
     * Calls surfaceCreated on every SurfaceView of the activity, as the window system does.
     */
    public static void showSurfaces(Activity activity) {
        showSurfaces(activity.getWindow().getDecorView());
    }

    private static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view)
                    .getFakeSurfaceHolder().getCallbacks()) {
                // Only surfaceCreated is called here, while the window system also calls
                // surfaceChanged at least once after it, with the surface's format and size.
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                showSurfaces(group.getChildAt(i));
            }
        }
    }
}
