/*
 * Caches rating-prompt counters and timestamps from the default SharedPreferences in one lazily
 * created instance and writes each change back with apply. getInstance loads the stored values
 * only on its first call; later calls reuse the cached fields and ignore their Context, so the
 * getters read memory, not storage. The record methods update a field and persist it. The age
 * checks compare stored timestamps with the current time.
 */
package com.jaldario.ap.aiselfie;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class RatePrefs {

    private static final String PREF_INSTALLATION_DATE = "my.aiselfie.rate.install_date.1";
    private static final String PREF_NUMBER_OF_ACTIONS = "my.aiselfie.rate.actions.1";
    private static final String PREF_NUMBER_OF_ERRORS = "my.aiselfie.rate.errors.1";
    private static final String PREF_NUMBER_OF_LAUNCHES = "my.aiselfie.rate.launch_times.1";
    private static final String PREF_LAST_TIME_RATE_SHOWN = "aiselfie.user.engagement.last.rate.1";
    private static RatePrefs instance;
    /**
     * Milliseconds since the epoch; 0 means not yet recorded.
     */
    private long installDate;
    private long actionCount;
    private long launchCount;
    /**
     * Stays 0 until the first prompt, which makes isLastRatePromptOlderThan true for any small day
     * count.
     */
    private long lastRatePrompt;

    private void putLongPref(Context context, long value, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key, value);
        editor.apply();
    }

    public static RatePrefs getInstance(Context context) {
        if (instance == null) {
            instance = new RatePrefs();
            instance.loadPrefs(context);
        }
        return instance;
    }

    private SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
        return sh.edit();
    }

    /**
     * Compares elapsed milliseconds with days converted to milliseconds: 6 days is 518,400,000 ms,
     * so a timestamp 519,000,000 ms old passes. A timestamp of 0 lies decades back and always
     * passes.
     */
    private boolean isOlderThanDays(long pastTimestamp, int days) {
        long progressTime = new Date().getTime() - pastTimestamp;
        return progressTime >= days * 24 * 60 * 60 * 1000;
    }

    private void loadPrefs(Context context) {
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);

        installDate = sh.getLong(PREF_INSTALLATION_DATE, 0);
        actionCount = sh.getLong(PREF_NUMBER_OF_ACTIONS, 0);
        sh.getLong(PREF_NUMBER_OF_ERRORS, 0);
        launchCount = sh.getLong(PREF_NUMBER_OF_LAUNCHES, 0);
        lastRatePrompt = sh.getLong(PREF_LAST_TIME_RATE_SHOWN, 0);
    }

    /**
     * Acts only while installDate is 0, so the first stamped date is kept by later calls.
     */
    private void setInstallDateIfUnset(Context context) {
        if (installDate == 0) {
            installDate = System.currentTimeMillis();
            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sh.edit();
            editor.putLong(PREF_INSTALLATION_DATE, installDate);
            editor.apply();
        }

    }

    public long getLaunchCount() {
        return launchCount;
    }

    public long getActionCount() {
        return actionCount;
    }

    public boolean isInstalledForDays(int days) {
        return isOlderThanDays(installDate, days);
    }

    public boolean isLastRatePromptOlderThan(int days) {
        return isOlderThanDays(lastRatePrompt, days);
    }

    public void recordLaunch(Context context) {
        launchCount++;
        // After the increment, the count is 1 on a first launch, and that is when the install date
        // is stamped.
        if (launchCount <= 1) {
            setInstallDateIfUnset(context);
        }
        putLongPref(context, launchCount, PREF_NUMBER_OF_LAUNCHES);
    }

    /**
     * A failure to save is logged as an error instead of being thrown to the caller.
     */
    public void recordAction(Context context) {
        try {
            actionCount++;
            putLongPref(context, actionCount, PREF_NUMBER_OF_ACTIONS);
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(context, "eng photo", true, e);
        }
    }

    /**
     * The field is set before saving, so a following isLastRatePromptOlderThan on the same
     * instance sees it at once.
     */
    public void recordRatePrompt(Context context) {
        lastRatePrompt = System.currentTimeMillis();
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(PREF_LAST_TIME_RATE_SHOWN, lastRatePrompt);
        editor.apply();
    }
}
