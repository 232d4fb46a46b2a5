/*
 * Runs once the in-app review flow completes and records that a prompt was shown, which restarts
 * the RatePrefs cooldown, then logs a "rate" event with value 1. The task's outcome is not
 * inspected, so any completion counts.
 */
package com.jaldario.ap.aiselfie;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ReviewFlowListener implements OnCompleteListener<Void> {
    final ReviewInfoListener infoListener;

    ReviewFlowListener(ReviewInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    @Override
    public void onComplete(Task<Void> voidTask) {
        try {
            // Uses the activity held by ReviewInfoListener as the Context both for getting the
            // cached prefs and for the write.
            RatePrefs.getInstance(infoListener.activity).recordRatePrompt(infoListener.activity);
            new AnalyticsLogger().logRate(infoListener.activity, 1);
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(infoListener.activity, "rateinvlog", true, e);
        }
    }
}
