/*
 * Receives the ReviewInfo requested by RateHelper. When the request succeeded, it launches the
 * review flow on the stored activity and chains ReviewFlowListener to record the prompt. An
 * unsuccessful request ends the chain without recording anything, so the next eligible check can
 * ask again; exceptions go to analytics.
 */
package com.jaldario.ap.aiselfie;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ReviewInfoListener implements OnCompleteListener<ReviewInfo> {
    final ReviewManager manager;
    /**
     * Read by ReviewFlowListener as its Context.
     */
    final Activity activity;

    ReviewInfoListener(RateHelper rateHelper, ReviewManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        try {
            // getResult is reached only for a successful task, so it never throws for a failed one
            // here.
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new ReviewFlowListener(this));
            }
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(activity, "show rateinv", true, e);
        }
    }
}
