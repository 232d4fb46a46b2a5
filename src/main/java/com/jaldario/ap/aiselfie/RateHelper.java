/*
 * Decides from the counters in RatePrefs whether to ask for a Play in-app review, and starts the
 * request. ReviewInfoListener then launches the flow, and ReviewFlowListener records it. Failures
 * are reported as fatal errors through AnalyticsLoggerHolder instead of being thrown.
 */
package com.jaldario.ap.aiselfie;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class RateHelper {
    private void requestReview(final Activity activity) {
        try {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            manager.requestReviewFlow().addOnCompleteListener(new ReviewInfoListener(this, manager, activity));
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(activity, "rateinv", true, e);
        }
    }

    public void promptIfEligible(final Activity activity) {
        try {
            RatePrefs prefs = RatePrefs.getInstance(activity);
            // не рейтим на каждый запуск
            if (!prefs.isLastRatePromptOlderThan(6)) {
                return;
            }
            // The user needs at least 5 launches, 4 days since install and at least 4 recorded
            // actions, on top of 6 days since the last prompt; a prompt never shown is stored as
            // 0, so it passes.
            if (prefs.getLaunchCount() > 4 && prefs.isInstalledForDays(4) && prefs.getActionCount() > 3) {
                requestReview(activity);
            }
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(activity, "showRateInv?", true, e);
        }
    }


}
