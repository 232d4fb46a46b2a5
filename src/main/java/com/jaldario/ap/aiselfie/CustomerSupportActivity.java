/*
 * Shows a support screen whose buttons hand off to other apps through intents: an email draft to
 * support that carries the device name, the store page of the Google text-to-speech engine, and
 * the system text-to-speech settings. A privacy link is made visible, and the action it runs is
 * chosen once in onCreate from ConsentState. If consent was accepted it opens the in-app
 * PrivacyPolicyActivity, otherwise the policy page in a browser. Failures to start an activity are
 * caught; the privacy handlers drop them, and the other handlers log them through
 * AnalyticsLoggerHolder.
 */
package com.jaldario.ap.aiselfie;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaldario.ap.aiselfie.privacy.ConsentState;
import com.jaldario.ap.aiselfie.privacy.PrivacyPolicyActivity;

public class CustomerSupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_support);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_camera_32dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final AnalyticsLoggerHolder logger = AnalyticsLoggerHolder.getInstance();

        // One try covers all the wiring, so a view that findViewById cannot find stops every
        // listener after it from being set and is logged as a single exception.
        try {
            findViewById(R.id.supportContactButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emailSupport();
                }
            });

            findViewById(R.id.supportTtsErrorButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGoogleTtsPage();
                }
            });

            findViewById(R.id.settingsTtsButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTtsSettings();
                }
            });

            final View euCookieConsentLink = findViewById(R.id.euCookieConsentLink);
            euCookieConsentLink.setVisibility(View.VISIBLE);
            // The handler is picked when the screen is created; a consent change made while the
            // screen is open takes effect only when onCreate runs again.
            final View.OnClickListener gotoPrivacySettings = ConsentState.getInstance().getAccepted() ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(CustomerSupportActivity.this, PrivacyPolicyActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so leaving the policy
                        // screen returns to whatever was below this one.
                        finish();
                    } catch (Exception e) {
                    }
                }
            } : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/mobile-applications-policy-sp.html"));
                    try {
                        startActivityForResult(browserIntent, 101);
                    } catch (Exception e) {
                    }
                }
            };

            euCookieConsentLink.setOnClickListener(gotoPrivacySettings);
        } catch (Exception e) {
            logger.logException(this, "customer support on create", true, e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_support, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_app_info) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void openGoogleTtsPage() {
        try {
            // Throws when no app handles the link, for example when no browser or store is
            // installed; the catch logs it instead of crashing.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "Error going to google tts", false, e);
        }
    }

    /**
     * Va iesi in settings sa aleaga engine-ul text to speech
     */
    private void openTtsSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            // FLAG_ACTIVITY_NEW_TASK starts the settings screen in a separate task rather than on
            // top of this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "tts settings", true, e);
        }
    }

    private void emailSupport() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // With manufacturer Maker and model M1, the subject begins [AS][Maker M1] followed by
            // the app name.
            intent.setData(Uri.parse("mailto:support@apps.example?subject=[AS][" + getDeviceName() + "] " + getString(R.string.app_name)));
            startActivity(intent);
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "open support link", true, e);
        }
    }

    public String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the maker: model Maker M1 with manufacturer Maker returns Maker M1,
            // while model M1 becomes Maker M1.
            if (model.startsWith(manufacturer)) {
                return model;
            } else {
                return manufacturer + " " + model;
            }
        } catch (Exception e) {
            // If reading the build fields throws, the subject shows ? as the device name.
            return "?";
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

}
