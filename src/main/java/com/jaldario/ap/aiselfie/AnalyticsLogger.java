/*
 * Sends app events to Firebase Analytics: each method builds a fresh Bundle of short keys and logs
 * it under a fixed event name. Every public logging method wraps its work in a try block with an
 * empty catch, so if getting the analytics instance or logging fails, the failure is dropped and
 * never reaches the caller. logError is the only path that attaches exception text. It turns the
 * stack trace into a string through stackTraceOf and cuts it to a short preview.
 */
package com.jaldario.ap.aiselfie;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class AnalyticsLogger {

    /**
     * Falls back to "?" if reading the default locale throws, so logLanguage still sends its
     * event.
     */
    private String getLocaleLanguage() {
        try {
            return Locale.getDefault().getLanguage();
        } catch (Exception e) {
            return "?";
        }
    }
    public void logOpenGttsInstall(Context context) {
        try {
            FirebaseAnalytics fa =  FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            fa.logEvent("open_gtts_inst", bundle);
        } catch (Exception e) {

        }
    }
    /**
     * The installed value is passed through unchanged as an int under "inst".
     */
    public void logGttsInstall(Context context, int installed) {
        try {
            FirebaseAnalytics fa =  FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putInt("inst", installed);
            fa.logEvent("gtts", bundle);
        } catch (Exception e) {

        }
    }

    /**
     * Prints the full stack trace into a string, then replaces every match of the package pattern
     * with "x". The first argument of replaceAll is a regular expression.
     */
    public String stackTraceOf(Exception e) {
        StringWriter w = new StringWriter();
        PrintWriter pw = new PrintWriter(w);
        e.printStackTrace(pw);
        String result = w.toString();
        return result.replaceAll("com.jaldario.ap.aiselfie", "x");
    }

    /**
     * The trace is built only when fatal is true, and non-fatal calls send "-" under "exc".
     * Because exc is never touched in that case, it may be null for non-fatal calls.
     */
    public void logError(Context context, String message, Exception exc, boolean fatal) {
        try {
            String exceptionTrace = "-";
            if (fatal) {
                exceptionTrace = stackTraceOf(exc);
            }
            FirebaseAnalytics fa =  FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("msg", message);
            bundle.putBoolean("fat", fatal);
            // Caps the preview at 100 characters: a 2,500-character trace becomes its first 100,
            // while "-" keeps its single character, so substring never runs past the end.
            int exceptionPreviewSize = exceptionTrace.length();
            if (exceptionPreviewSize > 100) {
                exceptionPreviewSize = 100;
            }
            bundle.putString("exc", exceptionTrace.substring(0, exceptionPreviewSize));
            fa.logEvent("er", bundle);
        } catch (Exception e) {

        }
    }

    /**
     * Logs the same "er" event as logError but with no exception, always sending "-" as the trace.
     */
    public void logErrorMessage(Context context, String message, boolean fatal) {
        try {
            FirebaseAnalytics fa =  FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("msg", message);
            bundle.putBoolean("fat", fatal);
            bundle.putString("exc", "-");
            fa.logEvent("er", bundle);
        } catch (Exception e) {

        }
    }

    public void logFaceDestination(Context context) {
        try {
            FirebaseAnalytics fa =  FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            fa.logEvent("face_dest", bundle);
        } catch (Exception e) {

        }
    }

    /**
     * Sends both the chosen language and the device locale's language code in one event, so the
     * two can be compared.
     */
    public void logLanguage(Context context, String lang) {
        try {
            FirebaseAnalytics fa =  FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("lang", lang);
            bundle.putString("loc", getLocaleLanguage());
            fa.logEvent("lang", bundle);
        } catch (Exception e) {

        }
    }
    public void logTtsSettings(Context context) {
        try {
            FirebaseAnalytics fa =  FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            fa.logEvent("ttsset", bundle);
        } catch (Exception e) {

        }
    }
    public void logPhoto(Context context) {
        try {
            FirebaseAnalytics fa =  FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            fa.logEvent("photo", bundle);
        } catch (Exception e) {

        }
    }
    /**
     * The value goes under "acc"; ReviewFlowListener calls this with 1 once the review flow
     * completes.
     */
    public void logRate(Context context, int stars) {
        try {
            FirebaseAnalytics fa =  FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putInt("acc", stars);
            fa.logEvent("rate", bundle);
        } catch (Exception e) {

        }
    }

    public void logOpenVoiceInstall(Context context) {
        try {
            FirebaseAnalytics fa =  FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            fa.logEvent("open_voice_inst", bundle);
        } catch (Exception e) {

        }
    }
}
