/*
 * Shared helpers for the Robolectric tests. resetApp nulls cached singleton state so each test
 * rebuilds it from its own fresh preferences, and tests call it before Host.setUp or before
 * building activities. image loads a test resource as a Bitmap. waitFor pumps the main looper
 * until a condition holds.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.jaldario.ap.aiselfie.common.CameraConfigManager;
import com.jaldario.ap.aiselfie.photo.PhotoBuffer;
import com.jaldario.ap.aiselfie.settings.SettingsManager;
import com.jaldario.ap.aiselfie.speech.SpeechConfigStore;
import com.jaldario.ap.aiselfie.speech.TtsSpeaker;

import java.lang.reflect.Field;
import java.util.function.Supplier;

/**
 * Test support: the app keeps its settings in process-wide singletons, while Robolectric gives each
 * test fresh preferences, so each test starts by clearing those caches.
 */
final class AppTest {
    private AppTest() {
    }

    static void resetApp() throws Exception {
        // RatePrefs keeps a static field, so the target is null; the other fields are instance
        // fields on the objects their getInstance returns.
        clear(RatePrefs.class, null, "instance");
        clear(CameraConfigManager.class, CameraConfigManager.getInstance(), "settings", "cameraConfig", "sizes");
        clear(SpeechConfigStore.class, SpeechConfigStore.getInstance(), "config");
        clear(SettingsManager.class, SettingsManager.getInstance(), "faceDest");
        // The photo buffer and the TTS cache are reset through their own methods rather than
        // through reflection.
        PhotoBuffer.getInstance().reset(4);
        TtsSpeaker.resetCache();
    }

    private static void clear(Class<?> type, Object target, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A renamed or removed field makes getDeclaredField throw NoSuchFieldException, which
            // fails every test that resets.
            field.set(target, null);
        }
    }

    static Bitmap image(String resource) {
        // Resources resolve from the classpath root; for example, image("face.jpg") reads
        // /face.jpg.
        return BitmapFactory.decodeStream(AppTest.class.getResourceAsStream("/" + resource));
    }

    /**
     * Runs the main looper until the value is there (background threads post to it), at most 20 s.
     */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling runs tasks posted to the main looper. Without it, a condition that changes
            // only inside a posted callback would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Both null and Boolean.FALSE mean not ready, so a supplier can return either an
            // object or a boolean condition. Any other value, Boolean.TRUE included, is returned.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("timed out");
        return null;
    }
}
