/*
 * Acts as the splash screen. PrivacyPolicyPresenter runs a consent step first. Agreeing, skipping
 * or a consent error all lead to startInitialization, while rejecting closes the activity.
 * startInitialization goes on only when the camera permission is granted, plus external-storage
 * write below Android 10. Otherwise it requests the missing ones, and onRequestPermissionsResult
 * either calls it again or shows a denial snackbar. Once permissions are granted, settings,
 * speech-volume, camera and launch-count setup run on a worker thread, then the UI thread opens
 * LivePreviewActivity and finishes this one, passing firstLaunch along.
 */
package com.jaldario.ap.aiselfie;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.jaldario.ap.aiselfie.common.AppSettings;
import com.jaldario.ap.aiselfie.common.CameraConfigManager;
import com.jaldario.ap.aiselfie.privacy.ConsentState;
import com.jaldario.ap.aiselfie.privacy.PrivacyPolicyPresenter;
import com.jaldario.ap.aiselfie.speech.SpeechConfig;
import com.jaldario.ap.aiselfie.speech.SpeechConfigStore;
import com.jaldario.ap.aiselfie.speech.TtsSpeaker;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * True only when the launch count recorded during initialization equals 1; sent to
     * LivePreviewActivity as the FIRST_LAUNCH extra.
     */
    private boolean firstLaunch;

    /**
     * Any single permission from requiredPermissions that is not granted makes this false.
     */
    private boolean hasPermissions() {
        for (String permission : requiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    private String[] requiredPermissions() {
        // Android 10+: no WRITE_EXTERNAL_STORAGE needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.CAMERA};
        }
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private void requestMissingPermissions() {
        // request only missing permissions
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // onRequestPermissionsResult does not check this request code; it reads the grant
            // state again itself.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1121);
        }
    }

    private void openLivePreview() {
        Intent intent = new Intent(this, LivePreviewActivity.class);
        intent.putExtra("FIRST_LAUNCH", firstLaunch);
        startActivity(intent);
        finish();
    }

    private void prepareLayout() {
    }

    private void initSettings() {
        AppSettings.getInstance().init(this);
    }

    private void initVolume() {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int ring = am.getStreamVolume(AudioManager.STREAM_RING);
            int music = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int alarm = am.getStreamVolume(AudioManager.STREAM_ALARM);
            // Picks the loudest of the three streams for speech output. On ties, alarm loses to
            // music and music beats ring. E.g. ring 5, music 5, alarm 3 gives STREAM_MUSIC; ring
            // 2, music 4, alarm 4 also gives STREAM_MUSIC, since alarm must be strictly louder.
            int stream = alarm > music ? AudioManager.STREAM_ALARM : (music >= ring ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING);

            SpeechConfig config = SpeechConfigStore.getInstance().getConfig(this);
            config.setStream(stream);
            SpeechConfigStore.getInstance().saveConfig(config, this);

        } catch (Exception e) {
            // A failure here is only logged, so startup goes on with the speech config left as
            // stored.
            AnalyticsLoggerHolder.getInstance().logException(this, "init snd", true, e);
        }

    }

    private static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void startInitialization() {
        // Without all permissions this returns right after the request dialog is raised; the flow
        // resumes from onRequestPermissionsResult.
        if (checkPermissions()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    prepareLayout();
                    initSettings();
                    initVolume();
                    try {
                        CameraConfigManager.getInstance().configureCamera(MainActivity.this);
                        boolean installed = TtsSpeaker.isGoogleTtsInstalled(MainActivity.this);
                        new AnalyticsLogger().logGttsInstall(MainActivity.this, installed? 1 : 0);

                        RatePrefs prefs = RatePrefs.getInstance(MainActivity.this);
                        prefs.recordLaunch(MainActivity.this);
                        // recordLaunch runs first, so a count of 1 means this is the first
                        // recorded launch.
                        firstLaunch = prefs.getLaunchCount() == 1;
                    } catch (Exception e) {
                        // A failure in any step of this block ends the activity with the exception
                        // message as a toast instead of opening the preview.
                        AnalyticsLoggerHolder.getInstance().logException(MainActivity.this, "init app", true, e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                        return;
                    }
                    // The next activity is started on the UI thread only after every setup step
                    // above has returned.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openLivePreview();
                        }
                    });
                }
            }).start();
        }
    }

    private boolean checkPermissions() {
        if (!hasPermissions()) {
            requestMissingPermissions();
            return false;
        }
        return true;
    }


    /**
     * The indefinite snackbar stays until the user taps OK, which closes the activity without
     * asking for the permissions again.
     */
    public void showPermissionDenied() {
        Snackbar sb = Snackbar.make
                (
                        findViewById(R.id.splashPanel),
                        getString(R.string.permissions_not_granted),
                        Snackbar.LENGTH_INDEFINITE
                );


        sb.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sb.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.splash_screen);

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.mipmap.ic_launcher);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            final View loadingPanel = findViewById(R.id.applicationLoadingPanel);

            // resume() starts the consent step. onShown hides the loading panel while the policy
            // is on screen, and the panel is shown again when initialization begins.
            new PrivacyPolicyPresenter(ConsentState.getInstance(), this, new PrivacyPolicyPresenter.PolicyCallback() {
                @Override
                public void onAgreed() {
                    loadingPanel.setVisibility(View.VISIBLE);
                    startInitialization();
                }

                @Override
                public void onSkipped() {
                    loadingPanel.setVisibility(View.VISIBLE);
                    startInitialization();
                }

                @Override
                public void onRejected() {
                    finish();
                }

                @Override
                public void onShown() {
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override
                public void onError(String status, Exception e) {
                    AnalyticsLoggerHolder.getInstance().logException(MainActivity.this, status, true, e);
                    loadingPanel.setVisibility(View.VISIBLE);
                    startInitialization();
                }
            }).resume();

        } catch (Exception e) {
            // If the consent step itself throws, startup goes on without it.
            AnalyticsLoggerHolder.getInstance().logException(this, "error showing cookie consent", false, e);
            startInitialization();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // The grant state is read again rather than taken from grantResults, so a partial
            // grant still counts as denied.
            if (!hasPermissions()) {
                showPermissionDenied();
            } else {
                startInitialization();
            }
        } catch (Exception e) {
            // A failure while handling the result falls back to trying initialization again.
            AnalyticsLoggerHolder.getInstance().logException(this, "perm req", true, e);
            startInitialization();
        }
    }


}
