/*
 * Drives the consent panel inside a host activity. start loads the stored non-personalized choice
 * into the shared ConsentState, then shows the panel and attaches its listeners. The two radio
 * buttons change ConsentState in memory only. Agree hides the panel, writes acceptance plus the
 * current non-personalized flag to the default SharedPreferences and calls onAgreed. Reject writes
 * false for both keys and calls onRejected. Exceptions in these handlers go to onError with a
 * short source label.
 */
package com.jaldario.ap.aiselfie.privacy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldario.ap.aiselfie.R;

public class PrivacyPolicyPresenter {

    /**
     * In the base class onShown and onSkipped do nothing, while onAgreed, onError and onRejected
     * throw a NullPointerException, so a caller must override those three.
     */
    public static class PolicyCallback {

        public void onShown() {}

        public void onSkipped() {    }

        public void onAgreed() {
            throw null;
        }

        public void onError(String source, Exception e) {
            throw null;
        }

        public void onRejected() {
            throw null;
        }
    }


    private Activity activity;

    private PolicyCallback callback;

    private ConsentState consent;

    /**
     * Both the save and load methods use these keys; changing either string leaves answers stored
     * under the old key unread.
     */
    private static final String KEY_ACCEPTED = "EU_GDPR_Consent_Accepted_7";
    private static final String KEY_NON_PERSONALIZED_ADDS = "EU_Consent_Non_Personalized_Adds";

    /**
     * Returns false, so resume takes the onSkipped branch.
     */
    private boolean shouldShowPolicy() {
        return false;
    }

    /**
     * Stores whatever non-personalized choice ConsentState holds at the moment of the click, so it
     * reflects the last radio selection; apply updates memory at once and writes to disk in the
     * background.
     */
    private void saveAcceptance() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putBoolean(KEY_ACCEPTED, true).
                putBoolean(KEY_NON_PERSONALIZED_ADDS,consent.getNonPersonalized()).apply();
    }


    /**
     * Rejection stores false for both keys, whatever the radio buttons show.
     */
    private void saveRejection() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putBoolean(KEY_ACCEPTED, false).
                putBoolean(KEY_NON_PERSONALIZED_ADDS,false).apply();
    }


    /**
     * Only the non-personalized flag is copied into ConsentState; a missing key gives false, so
     * the personalized button ends up checked.
     */
    private void loadConsent() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.getBoolean(KEY_ACCEPTED, false);

        boolean nonPersonalized = prefs.getBoolean(KEY_NON_PERSONALIZED_ADDS, false);
        consent.setNonPersonalized(nonPersonalized);

    }

    /**
     * Calls onShown first, then makes the panel visible and syncs the radio buttons with
     * ConsentState. Every view is looked up on the activity, so its layout must contain these ids;
     * only the more-info link is null-checked.
     */
    private void showPanel() {

        callback.onShown();

        final View panel = activity.findViewById(R.id.euCookieConsentPanel);
        panel.setVisibility(View.VISIBLE);

        TextView link = activity.findViewById(R.id.euCookieConsentMoreInfoLink);

        final ScrollView scroll = activity.findViewById(R.id.euConsentScroll);
        // Posting defers the scroll until after the pending layout pass, so fullScroll sees the
        // measured content and reaches the end.
        scroll.post(new Runnable() {
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        RadioButton personalizedButton = activity.findViewById(R.id.gdprConsentPersonalizedAddsButton);
        personalizedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a click that leaves this button checked changes the flag.
                if (((RadioButton) v).isChecked()) {
                    consent.setNonPersonalized(false);
                }
            }
        });

        // The two setChecked calls mirror the loaded flag: false checks the personalized button
        // and unchecks the other. setChecked does not fire the click listeners.
        personalizedButton.setChecked(!consent.getNonPersonalized());

        RadioButton nonPersonalizedButton = activity.findViewById(R.id.gdprConsentNonPersonalizedAddsButton);
        nonPersonalizedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((RadioButton) v).isChecked()) {
                    consent.setNonPersonalized(true);
                }
            }
        });
        nonPersonalizedButton.setChecked(consent.getNonPersonalized());

        Button agreeButton = activity.findViewById(R.id.euCookieConsentAgreeButton);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The panel is hidden before saving, so it stays hidden even if saving or the
                    // callback throws and onError runs.
                    panel.setVisibility(View.GONE);
                    consent.setDecided(false);
                    saveAcceptance();
                    callback.onAgreed();
                } catch (Exception e) {
                    callback.onError("policy agree", e);
                }

            }
        });

        Button rejectButton = activity.findViewById(R.id.euCookieConsentRejectButton);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Here the panel stays visible; what happens next is left to the callback.
                    saveRejection();
                    consent.setDecided(true);
                    callback.onRejected();
                } catch (Exception e2) {
                    callback.onError("policy reject", e2);
                }

            }
        });

        // The more-info link is optional in the layout. When present, a tap opens the policy page
        // through an ACTION_VIEW intent with request code 101; if no activity can handle it, the
        // exception goes to onError.
        if (link != null) {
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Intent browserIntent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse("http://policy.example/mobile-applications-policy-uc.html"));
                        activity.startActivityForResult(browserIntent,101);
                    } catch (Exception e) {
                        callback.onError("google policy read", e);
                    }
                }
            });
        }
    }


    /**
     * Only stores references; nothing is read or shown until start or resume runs.
     */
    public PrivacyPolicyPresenter(final ConsentState consent, final Activity activity, final PolicyCallback callback) {
        this.consent = consent;
        this.callback = callback;
        this.activity = activity;

    }

    /**
     * Loading must come before showPanel, because the panel sets the radio buttons from
     * ConsentState.
     */
    void start() {
        loadConsent();
        showPanel();
    }

    /**
     * With shouldShowPolicy returning false, this reports onSkipped and leaves the views
     * untouched.
     */
    public void resume()  {

        if (shouldShowPolicy()) {
            showPanel();
        } else {
            callback.onSkipped();
        }
    }

}
