/*
 * Holds one process-wide AnalyticsLogger behind a static instance and forwards error reports to
 * it. The forwarding methods are synchronized, so calls from different threads reach the logger
 * one at a time.
 */
package com.jaldario.ap.aiselfie;

import android.content.Context;

public class AnalyticsLoggerHolder {
    private static final AnalyticsLoggerHolder analytics = new AnalyticsLoggerHolder(new AnalyticsLogger());
    private AnalyticsLogger analyticsLogger;

    public AnalyticsLoggerHolder(AnalyticsLogger analyticsLogger) {
        this.analyticsLogger = analyticsLogger;
    }

    public static AnalyticsLoggerHolder getInstance() {
        return analytics;
    }

    public synchronized void logError(Context context, String message, boolean fatal) {
        analyticsLogger.logErrorMessage(context, message, fatal);
    }

    /**
     * The exception comes last here but third in AnalyticsLogger.logError, and only fatal calls
     * render its trace.
     */
    public synchronized void logException(Context context, String message, boolean fatal, Exception exc) {
        analyticsLogger.logError(context, message, exc, fatal);
    }
}
