/*
 * Tests when RateHelper asks Play Core for an in-app review. ratePrefs seeds the launch,
 * install-date, action and last-prompt counters that earlier runs would have left in the default
 * preferences. A test then triggers the check, either by opening a photo preview or by calling
 * promptIfEligible directly. reviewRequested detects a request from Play Core's log lines, and
 * lastPrompt reads back the stamp that a completed review flow writes.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.play.core.review.testing.FakeReviewManager;
import com.jaldario.ap.aiselfie.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RateHelperTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String LAST_PROMPT = "aiselfie.user.engagement.last.rate.1";

    @Before
    public void setUp() throws Exception {
        AppTest.resetApp();
    }

    /** Stores the rate counters as earlier runs of the app left them, and drops the cached copy. */
    private static void ratePrefs(long launches, double installedDaysAgo, long actions, double promptDaysAgo) throws Exception {
        AppTest.resetApp();
        long now = System.currentTimeMillis();
        // Ages are fractional days turned into absolute times. For example, 4.1 days ago is now
        // minus 354,240,000 ms. A negative promptDaysAgo stores 0 instead of a time.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("my.aiselfie.rate.launch_times.1", launches)
                .putLong("my.aiselfie.rate.install_date.1", now - (long) (installedDaysAgo * DAY))
                .putLong("my.aiselfie.rate.actions.1", actions)
                .putLong(LAST_PROMPT, promptDaysAgo < 0 ? 0 : now - (long) (promptDaysAgo * DAY))
                .commit();
        // Log lines from earlier setup are dropped, so reviewRequested sees only what follows the
        // seeding.
        ShadowLog.clear();
    }

    private static boolean reviewRequested() {
        return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview"));
    }

    private static long lastPrompt() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong(LAST_PROMPT, -1);
    }

    @Test
    public void openingAPhotoWhenEligibleRequestsReviewThatWithoutPlayStoreStampsNothing() throws Exception {
        Host.setUp(1, false, AppTest.image("face.jpg"));
        // These values pass every rule: 5 launches, installed 4.1 days ago, 4 actions and the last
        // prompt 6.1 days ago.
        ratePrefs(5, 4.1, 4, 6.1);
        long before = lastPrompt();
        Intent intent = new Intent().putExtra("PHOTO_PREVIEW_PATH",
                MediaPhotos.add("AI_SELFIE_20240101_1000_00000.jpg", MediaPhotos.quadrants(40, 20), 0));
        Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(reviewRequested());
        // The review request goes out, but the flow never completes, so the stored prompt time is
        // unchanged.
        assertEquals(before, lastPrompt());
    }

    @Test
    public void completedReviewFlowStampsThePromptTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FakeReviewManager manager = new FakeReviewManager(activity);
        // The listener is fed the task from FakeReviewManager directly, so the completion path
        // runs without a store.
        new ReviewInfoListener(new RateHelper(), manager, activity).onComplete(manager.requestReviewFlow());
        // Runs the work the listener posted to the main thread before checking the stamp.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(RatePrefs.getInstance(activity).isLastRatePromptOlderThan(1));
        // The stamp lies within the last day, so it was written by this run.
        assertTrue(lastPrompt() > System.currentTimeMillis() - DAY);
    }

    @Test
    public void eachRuleAloneHoldsThePromptBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row moves one value just past its limit, compared with the eligible case: 4
        // launches instead of 5, 3.9 days installed instead of 4.1, 3 actions instead of 4, and a
        // prompt 5.9 days ago instead of 6.1. Each limit therefore lies between those pairs. The
        // other rows use -1, which stores 0 and does not block.
        double[][] blocked = {{4, 5, 4, -1}, {5, 3.9, 4, -1}, {5, 5, 3, -1}, {5, 5, 4, 5.9}};
        for (double[] prefs : blocked) {
            ratePrefs((long) prefs[0], prefs[1], (long) prefs[2], prefs[3]);
            new RateHelper().promptIfEligible(activity);
            assertFalse(reviewRequested());
        }
    }
}
