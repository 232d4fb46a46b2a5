/*
 * Checks the event names AnalyticsLogger sends and how it trims error traces. A Robolectric shadow
 * replaces FirebaseAnalytics.logEvent: it records each name and bundle in static lists, then
 * forwards the call to the real method through a reflector. That way the tests see both what was
 * sent and whether the real method threw. The lists are static and shared, so setUp empties them
 * before every test, and lastParams reads the newest bundle.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsLoggerTest.RecordingAnalytics.class)
public class AnalyticsLoggerTest {

    /** Notes each event and hands it on to the real SDK, noting whether the SDK threw. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Static so the test can read the lists without a reference to the shadow instance that
         * received the call.
         */
        static final List<String> names = new ArrayList<>();
        static final List<Bundle> params = new ArrayList<>();
        /**
         * Throwables raised by the real logEvent; everyCallReachesTheSdk requires this list to
         * stay empty.
         */
        static final List<Throwable> thrown = new ArrayList<>();

        /**
         * Robolectric injects the FirebaseAnalytics instance being shadowed, and the reflector
         * needs it to reach the real method.
         */
        @RealObject
        private FirebaseAnalytics real;

        @Implementation
        public void logEvent(String name, Bundle bundle) {
            names.add(name);
            params.add(bundle);
            try {
                // Goes through the @Direct interface below to run the unshadowed method. Calling
                // real.logEvent instead would re-enter this shadow and recurse.
                reflector(Sdk.class, real).logEvent(name, bundle);
            } catch (Throwable t) {
                thrown.add(t);
                // Rethrows so the logger sees the same failure it would get without the shadow.
                throw t;
            }
        }
    }

    @ForType(FirebaseAnalytics.class)
    interface Sdk {
        @Direct
        void logEvent(String name, Bundle bundle);
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final AnalyticsLogger logger = new AnalyticsLogger();

    @Before
    public void setUp() {
        RecordingAnalytics.names.clear();
        RecordingAnalytics.params.clear();
        RecordingAnalytics.thrown.clear();
    }

    private Bundle lastParams() {
        // Assumes at least one event was logged; with an empty list, get(-1) throws
        // IndexOutOfBoundsException.
        return RecordingAnalytics.params.get(RecordingAnalytics.params.size() - 1);
    }

    @Test
    public void everyCallReachesTheSdk() {
        logger.logOpenGttsInstall(context);
        logger.logGttsInstall(context, 2);
        logger.logError(context, "m", new IllegalStateException(), true);
        logger.logErrorMessage(context, "m", false);
        logger.logFaceDestination(context);
        logger.logLanguage(context, "fr");
        logger.logTtsSettings(context);
        logger.logPhoto(context);
        logger.logRate(context, 5);
        logger.logOpenVoiceInstall(context);

        // Both error calls send the same name "er", so only the order shows which call produced
        // which entry.
        assertEquals(Arrays.asList("open_gtts_inst", "gtts", "er", "er", "face_dest", "lang", "ttsset",
                "photo", "rate", "open_voice_inst"), RecordingAnalytics.names);
        assertTrue(RecordingAnalytics.thrown.isEmpty());
    }

    @Test
    public void fatalTraceLosesThePackageAndIsCutAt100AndNonFatalSendsNone() {
        logger.logError(context, "m", new IllegalStateException("boom"), true);
        String trace = lastParams().getString("exc");
        // The trace is cut to exactly 100 characters. The expected prefix shows the test's package
        // reduced to "x": com.jaldario.ap.aiselfie.AnalyticsLoggerTest appears as
        // x.AnalyticsLoggerTest.
        assertEquals(100, trace.length());
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom\n\tat x.AnalyticsLoggerTest."));
        assertFalse(trace.contains("jaldario"));

        logger.logError(context, "m", new IllegalStateException("boom"), false);
        // A non-fatal error sends "-" in place of a trace, together with "fat" set to false.
        assertEquals("-", lastParams().getString("exc"));
        assertFalse(lastParams().getBoolean("fat"));
    }
}
