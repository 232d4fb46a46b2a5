/*
 * Shows the privacy policy screen with a toolbar and hands control to a PrivacyPolicyPresenter,
 * which reads the stored consent and wires up the panel's buttons. The activity finishes when the
 * user agrees or rejects, or when the presenter reports an error. Errors are first logged through
 * the shared analytics logger.
 */
package com.jaldario.ap.aiselfie.privacy;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaldario.ap.aiselfie.AnalyticsLoggerHolder;
import com.jaldario.ap.aiselfie.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_privacy_policy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        // The support action bar may be null, so the camera up icon is set only when one exists.
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_camera_32dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        final AnalyticsLoggerHolder analytics = AnalyticsLoggerHolder.getInstance();
        // A failure while building or starting the presenter, such as a view missing from the
        // layout, is logged and the activity stays open instead of crashing.
        try {
            // Overrides the three PolicyCallback methods whose base versions throw; onShown and
            // onSkipped keep their empty defaults.
            new PrivacyPolicyPresenter(ConsentState.getInstance(), this, new PrivacyPolicyPresenter.PolicyCallback() {

                @Override
                public void onAgreed() {
                    finish();
                }

                @Override
                public void onError(String source, Exception e) {
                    analytics.logException(PrivacyPolicyActivity.this, source, true, e);
                    finish();
                }

                @Override
                public void onRejected() {
                    finish();
                }

            }).start();
        } catch (Exception e) {
            analytics.logException(this, "privacy policy on create", true, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
