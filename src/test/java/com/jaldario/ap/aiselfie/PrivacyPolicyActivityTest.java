/*
 * Checks that the consent screen writes the user's choice to the default shared preferences and
 * closes, once for agreeing to non-personalized ads and once for rejecting. start() makes each
 * test begin with the consent panel visible.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.jaldario.ap.aiselfie.privacy.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    private static PrivacyPolicyActivity start() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        // The buttons clicked later sit on this panel, so the tests rely on it being shown on
        // open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.euCookieConsentPanel).getVisibility());
        return activity;
    }

    @Test
    public void nonPersonalizedAgreeIsStoredAndCloses() {
        PrivacyPolicyActivity activity = start();
        // The non-personalized choice is made before agreeing, so agreeing stores both flags
        // together.
        activity.findViewById(R.id.gdprConsentNonPersonalizedAddsButton).performClick();
        activity.findViewById(R.id.euCookieConsentAgreeButton).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("EU_GDPR_Consent_Accepted_7", false));
        assertTrue(prefs.getBoolean("EU_Consent_Non_Personalized_Adds", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rejectIsStoredAndCloses() {
        PrivacyPolicyActivity activity = start();
        activity.findViewById(R.id.euCookieConsentRejectButton).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default is true, so reading false proves the reject wrote false, not just that the
        // key is absent.
        assertFalse(prefs.getBoolean("EU_GDPR_Consent_Accepted_7", true));
        assertTrue(activity.isFinishing());
    }
}
