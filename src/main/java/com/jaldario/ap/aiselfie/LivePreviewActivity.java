/*
 * Runs a live camera preview that coaches the user by voice into framing their face, then takes
 * the photo automatically. Each face-detection result goes from FaceProcessor to a cached
 * FaceFramingChecker, which returns one hint. The hint is spoken through TtsSpeaker, or played as
 * a bundled clip when TTS failed, and a Perfect hint fires takePicture. Dragging the aim marker on
 * the overlay moves the target point and saves it for the current orientation. In the lifecycle,
 * onCreate builds the CameraSource and the UI, and each onResume creates a fresh speaker, clears
 * the one-photo gate and restarts the preview; onPause stops both.
 */
package com.jaldario.ap.aiselfie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.common.images.Size;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.mlkit.vision.face.Face;
import com.jaldario.ap.aiselfie.common.AppSettings;
import com.jaldario.ap.aiselfie.common.CameraConfig;
import com.jaldario.ap.aiselfie.common.CameraConfigManager;
import com.jaldario.ap.aiselfie.common.CameraSettings;
import com.jaldario.ap.aiselfie.common.CameraSource;
import com.jaldario.ap.aiselfie.common.CameraSourcePreview;
import com.jaldario.ap.aiselfie.common.GraphicOverlay;
import com.jaldario.ap.aiselfie.facedetect.DisplayOffset;
import com.jaldario.ap.aiselfie.facedetect.FaceProcessor;
import com.jaldario.ap.aiselfie.settings.AimPreferences;
import com.jaldario.ap.aiselfie.settings.SettingsManager;
import com.jaldario.ap.aiselfie.speech.SpeechConfig;
import com.jaldario.ap.aiselfie.speech.SpeechConfigStore;
import com.jaldario.ap.aiselfie.speech.TtsSpeaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@KeepName
public final class LivePreviewActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code for the TTS data check launched in checkTtsData; onActivityResult only inspects
     * the voice list when the result carries this code.
     */
    private static final int TTS_DATA_CHECK_REQUEST = 142;

    /**
     * Built once in setupCamera. It is set back to null when startCameraPreview fails, and
     * onDestroy, cameraNeedsRestart and startCameraPreview check for null before using it.
     */
    private CameraSource cameraSource = null;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay faceOverlay;
    private FloatingActionButton speechSettingsButton;
    private FloatingActionButton cameraSettingsButton;
    private FloatingActionButton appInfoButton;
    private FloatingActionButton photoGalleryButton;
    /**
     * Built in onCreate before setupCamera and passed to takePicture when the framing hint is
     * Perfect.
     */
    private Camera.ShutterCallback shutterCallback;
    private MediaActionSound shutterSound;

    /**
     * Set true by the speaker's onError and false by onReady; every announce method reads it to
     * choose a bundled raw clip or spoken text.
     */
    private boolean useRawCommands;
    /**
     * Tracks whether the three settings buttons are fanned out, so the settings button can toggle
     * between showSettingsMenu and hideSettingsMenu.
     */
    private boolean settingsMenuOpen = false;
    /**
     * Replaced with a new instance on every onResume and shut down in onPause.
     */
    private TtsSpeaker voiceCoach;
    /**
     * Created on the first face callback with that moment's offset and preview dimensions;
     * getFramingChecker returns this same instance afterwards.
     */
    private FaceFramingChecker framingChecker;
    /**
     * One-photo gate: set on a Perfect hint and cleared in onResume. While it is true, face
     * callbacks return at once, so at most one picture is taken per resume.
     */
    private boolean photoTaken;
    /**
     * Set by ACTION_DOWN near the current aim point and consumed by the next ACTION_UP, so a
     * release moves the target only after a press that started on it.
     */
    private boolean faceTouched = false;
    /**
     * Largest allowed distance on each axis, in preview-image coordinates, between a touch and the
     * aim point; the hit area is therefore a square, not a circle.
     */
    private int touchTolerance = 100;
    /**
     * Smallest allowed distance between a dragged aim point and any edge of the preview image.
     */
    private int edgeMargin = 100;
    /**
     * Time of the last spoken no-face prompt. Zero lets the next prompt play at once, and any hint
     * other than NoFaces sets it back to zero.
     */
    private volatile long lastNoFaceTime = 0;

    public boolean isPhotoTaken() {
        return photoTaken;
    }

    /**
     * Called on a Perfect hint before takePicture, so frames still in flight are ignored.
     */
    public void markPhotoTaken() {
        photoTaken = true;
    }

    public void hideCameraAimInstructions()
    {
        try {
            // The instructions stay visible while the RatePrefs action count is zero; any other
            // count hides them.
            final boolean isFirstTime = RatePrefs.getInstance(this).getActionCount() == 0;
            if (isFirstTime)
                return;

            final View instructs = findViewById(R.id.cameraAimInstructions);
            instructs.setVisibility(View.GONE);
        }
        catch(Exception e) {
            // On failure the exception is logged and the view keeps its previous visibility.
            AnalyticsLoggerHolder.getInstance().logException(this, "instruct", true, e);
        }
    }

    public void updateLowVolumeInstructions()
    {
        try {
            final View instructs = findViewById(R.id.lowVolumeInstructions);

            // Rechecked on every resume. The view's own click handler hides it again after raising
            // the volume.
            if (SpeechConfigStore.getInstance().isVolumeLow(this))
                instructs.setVisibility(View.VISIBLE);
            else
                instructs.setVisibility(View.GONE);
        }
        catch(Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "instruct", true, e);
        }
    }

    /**
     * Handles the result of the TTS data check and shows an install tip when no usable voice or
     * engine is found. The one-day guard above it skips all of this soon after the stored install
     * time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            final SpeechConfigStore speechConfigStore = SpeechConfigStore.getInstance();
            final SpeechConfig config = speechConfigStore.getConfig(this);

            // Only handle the result if a day has passed since the stored time
            final long lastActivityRun = System.currentTimeMillis() - config.getTtsInstallTime();
            // Within a day of the stored check time, every result is ignored, whatever its request
            // code.
            if (lastActivityRun < DateUtils.DAY_IN_MILLIS)
                return;

            // Results with any other request code are passed to super and then ignored.
            if (requestCode == TTS_DATA_CHECK_REQUEST) {

                try {
                    // If data is null this call throws, and the inner catch shows the engine tip.
                    final ArrayList<String> availableVoices = data.getStringArrayListExtra("availableVoices");

                    // With no voices, Lollipop and later get a tip for the default locale's
                    // language tag, and older versions get the engine tip.
                    if ((availableVoices == null) || availableVoices.isEmpty()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            new TtsInstallHelper().showVoiceDataTip(Locale.getDefault().toLanguageTag(), this);
                        else
                            new TtsInstallHelper().showEngineTip(this);
                    } else {
                        // Even when voices are present, versions before Lollipop still show the
                        // engine tip unless TtsSpeaker finds Google's TTS installed.
                        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                            !TtsSpeaker.isGoogleTtsInstalled(this))
                            new TtsInstallHelper().showEngineTip(this);
                    }

                } catch (Exception e) {
                    new TtsInstallHelper().showEngineTip(this);
                }
            }
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "onresult", true, e);
        }
    }


    /**
     * Wires up the views, the camera source and every button handler, then starts the TTS data
     * check. Any exception is logged, and the activity keeps whatever was set up before the
     * failure.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_live_preview);

            cameraPreview = findViewById(R.id.firePreview);

            // first call
            AppSettings.getInstance().init(this);

            faceOverlay = findViewById(R.id.fireFaceOverlay);
            // Lets the user drag the aim target: a press close to the current target arms the
            // drag, and the release point becomes the new target.
            faceOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    try {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Dividing by the overlay scale factors turns view pixels into
                            // preview-image coordinates, the same space DisplayOffset and the face
                            // framing use.
                            int x = (int) (event.getX() / faceOverlay.getWidthScaleFactor());
                            int y = (int) (event.getY() / faceOverlay.getHeightScaleFactor());

                            if (isPortrait()) {

                                // Example with tolerance 100 and target (300, 400): a touch at
                                // (350, 460) differs by 50 and 60, so the drag is armed; a touch
                                // at (450, 400) differs by 150 on x and is ignored.
                                if ((Math.abs(DisplayOffset.getPortrait().getOffsetX() - x) < touchTolerance) &&
                                        (Math.abs(DisplayOffset.getPortrait().getOffsetY() - y) < touchTolerance))
                                    faceTouched = true;

                            } else {

                                if ((Math.abs(DisplayOffset.getLandscape().getOffsetX() - x) < touchTolerance) &&
                                        (Math.abs(DisplayOffset.getLandscape().getOffsetY() - y) < touchTolerance))
                                    faceTouched = true;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {

                            // A release without an armed press is still consumed but changes
                            // nothing.
                            if (!faceTouched)
                                return true;

                            faceTouched = false;

                            final int previewWidth = cameraSource.getPreviewSize().getWidth();
                            final int previewHeight = cameraSource.getPreviewSize().getHeight();

                            final SettingsManager settingsManager = SettingsManager.getInstance();
                            final AimPreferences aimPreferences = settingsManager.loadFaceDest(LivePreviewActivity.this);

                            // In portrait, x is clamped against the preview height and y against
                            // the width. This is the reverse of landscape and matches the swap
                            // done in the face listener.
                            if (isPortrait()) {

                                int x = (int) (event.getX() / faceOverlay.getWidthScaleFactor());
                                int y = (int) (event.getY() / faceOverlay.getHeightScaleFactor());

                                if (x < edgeMargin)
                                    x = edgeMargin;

                                // Example: with previewHeight 480 and margin 100, x is kept within
                                // 100..380, so a release at x = 20 becomes 100 and one at 450
                                // becomes 380.
                                if (x > previewHeight - edgeMargin)
                                    x = previewHeight - edgeMargin;

                                if (y < edgeMargin)
                                    y = edgeMargin;

                                if (y > previewWidth - edgeMargin)
                                    y = previewWidth - edgeMargin;

                                // Updates the portrait offset that later touch tests read; the
                                // matching AimPreferences fields are then set so the change is
                                // saved.
                                DisplayOffset.getPortrait().setOffsetX(x);
                                DisplayOffset.getPortrait().setOffsetY(y);

                                aimPreferences.setPortraitX(x);
                                aimPreferences.setPortraitY(y);
                            } else {
                                int x = (int) (event.getX() / faceOverlay.getWidthScaleFactor());
                                int y = (int) (event.getY() / faceOverlay.getHeightScaleFactor());

                                if (x < edgeMargin)
                                    x = edgeMargin;

                                if (x > previewWidth - edgeMargin)
                                    x = previewWidth - edgeMargin;

                                if (y < edgeMargin)
                                    y = edgeMargin;

                                if (y > previewHeight - edgeMargin)
                                    y = previewHeight - edgeMargin;

                                DisplayOffset.getLandscape().setOffsetX(x);
                                DisplayOffset.getLandscape().setOffsetY(y);

                                aimPreferences.setLandscapeX(x);
                                aimPreferences.setLandscapeY(y);
                            }

                            // Saves the loaded preferences. Only the pair for the current
                            // orientation has changed; the other orientation keeps its stored
                            // point.
                            settingsManager.saveFaceDest(aimPreferences, LivePreviewActivity.this);

                            AnalyticsLogger analyticsLogger = new AnalyticsLogger();
                            analyticsLogger.logFaceDestination(LivePreviewActivity.this);
                        }
                    } catch (Exception e) {
                        // Failures are logged as non-fatal, and the event is still reported as
                        // handled.
                        AnalyticsLoggerHolder.getInstance().logException(LivePreviewActivity.this, "move face dest", false, e);
                    }

                    // Returning true for ACTION_DOWN is what makes Android deliver the following
                    // ACTION_UP to this listener.
                    return true;
                }
            });

            // Built before setupCamera so the Perfect branch of the face listener always has a
            // callback to pass.
            shutterCallback = createShutterCallback();

            CameraConfigManager cameraConfigManager = CameraConfigManager.getInstance();
            cameraConfigManager.getCameraConfig(this);
            // faceOverlay must already be assigned here, because setupCamera passes it to the new
            // CameraSource.
            setupCamera();
            if (cameraSource != null)
                cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);

            // A local holder shared by the settings, flash and switch-camera handlers; the other
            // handlers log through AnalyticsLoggerHolder.getInstance().
            final AnalyticsLoggerHolder loggerHolder = new AnalyticsLoggerHolder(new AnalyticsLogger());

            final ImageButton appSettings = findViewById(R.id.settingsButton);

            // These three buttons are moved by show/hideSettingsMenu. The gallery button is only
            // given a click handler and is never translated.
            speechSettingsButton = findViewById(R.id.speechSettingsButton);
            cameraSettingsButton = findViewById(R.id.cameraSettingsButton);
            appInfoButton = findViewById(R.id.appInfoButton);
            photoGalleryButton = findViewById(R.id.photoGalleryButton);

            speechSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        intent = new Intent(LivePreviewActivity.this, SpeechSettingsActivity.class);
                    else
                        intent = new Intent(LivePreviewActivity.this, SpeechSettingsActivity.class);

                    startActivity(intent);
                }
            });

            cameraSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final Intent intent = new Intent(LivePreviewActivity.this, CameraSettingsActivity.class);
                    startActivity(intent);
                }
            });

            appInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final Intent intent = new Intent(LivePreviewActivity.this, CustomerSupportActivity.class);
                    startActivity(intent);
                }
            });

            photoGalleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final Intent intent = new Intent(LivePreviewActivity.this, PhotoGalleryActivity.class);
                    startActivity(intent);
                }
            });


            appSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!settingsMenuOpen)
                            showSettingsMenu();
                        else
                            hideSettingsMenu();
                    } catch (Exception e) {
                        loggerHolder.logException(LivePreviewActivity.this, "app settings click", true, e);
                    }
                }
            });

            // The icon starts from the stored flash setting.
            final CameraSettings cameraSettings = cameraConfigManager.getSettings(this);
            final ImageButton flashSetting = findViewById(R.id.flashSetting);
            setFlashIcon(flashSetting, cameraSettings.isFlashOn());
            flashSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Settings are reloaded on each click instead of reusing the copy above,
                        // so the toggle always flips the saved value.
                        final CameraSettings cameraSettings = cameraConfigManager.getSettings(LivePreviewActivity.this);
                        cameraSettings.setFlashOn(!cameraSettings.isFlashOn());
                        cameraConfigManager.saveSettings(cameraSettings, LivePreviewActivity.this);

                        setFlashIcon(flashSetting, cameraSettings.isFlashOn());
                    } catch (Exception e) {
                        loggerHolder.logException(LivePreviewActivity.this, "flash setting", true, e);
                    }
                }
            });

            final ImageButton switchCameraSetting = findViewById(R.id.switchCamera);

            switchCameraSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The camera choice is saved first; recreate then rebuilds the activity so
                        // onCreate makes a CameraSource for the new camera.
                        cameraConfigManager.switchCamera(LivePreviewActivity.this);
                        recreate();
                    } catch (Exception e) {
                        loggerHolder.logException(LivePreviewActivity.this, "switch cam", true, e);
                    }
                }
            });

            final View lowVolumeInstructions = findViewById(R.id.lowVolumeInstructions);
            // A tap raises the stream used by the speech config by one step, shows the system
            // volume UI and hides the hint.
            lowVolumeInstructions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        final SpeechConfig speechConfig = SpeechConfigStore.getInstance().getConfig(LivePreviewActivity.this);

                        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        audioManager.adjustStreamVolume(speechConfig.getStream(), AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                        lowVolumeInstructions.setVisibility(View.GONE);
                    }
                    catch(Exception e) {
                        AnalyticsLoggerHolder.getInstance().logException(LivePreviewActivity.this, "livesnd", true, e);
                    }
                }
            });

            // Starts the TTS data check only when the stored config has no voices; the answer
            // arrives in onActivityResult.
            checkTtsData();

            // With fewer than two cameras there is nothing to switch to, so the button is hidden.
            final int numCameras = Camera.getNumberOfCameras();
            if (numCameras < 2)
                switchCameraSetting.setVisibility(View.GONE);
        }
        catch(Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "create preview",true, e);
        }
    }

    /**
     * Returns true only when a running source and a stored config both report a preview size and
     * the two differ in width or height. For example, running 640x480 against a configured
     * 1280x720 gives true; if any value is missing the result is false.
     */
    private boolean cameraNeedsRestart() throws IOException {

        if (cameraSource == null)
            return false;

        final Size runningSize = cameraSource.getPreviewSize();
        if (runningSize == null)
            return false;

        CameraConfigManager manager = CameraConfigManager.getInstance();

        CameraConfig config = manager.getCameraConfig(this);
        if (config == null)
            return false;

        final Size size = config.getPreviewSize();
        return ((runningSize != null) && (size != null)) &&
                ((runningSize.getHeight() != size.getHeight()) || (runningSize.getWidth() != size.getWidth()));
    }

    private void resetPhotoTaken() {
        photoTaken = false;
    }

    /**
     * Releases the camera and the lazily created shutter sound. Each is released only if it
     * exists, so a partial onCreate does not fail here.
     */
    @Override
    public void onDestroy() {
        try {
            if (cameraSource != null)
                cameraSource.release();
            if (shutterSound != null)
                shutterSound.release();
        }
        catch(Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "live preview destroy",true, e);
        }
        super.onDestroy();
    }

    /**
     * The preview is stopped before the speaker. If shutdown throws, for example because
     * voiceCoach was never assigned, the camera has already stopped and the error is only logged.
     */
    @Override
    protected void onPause() {
        try {
            cameraPreview.stop();
            voiceCoach.shutdown();
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "live preview pause",true, e);
        }
        super.onPause();
    }

    /**
     * Order matters: a new speaker, then the gate cleared so a fresh photo can be taken, then a
     * recreate if the preview size changed. Nothing returns after recreate, so the preview still
     * starts and the instruction views still update in this instance.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            initVoiceCoach();
            resetPhotoTaken();

            if (cameraNeedsRestart())
              recreate();

            startCameraPreview();
            hideCameraAimInstructions();
            updateLowVolumeInstructions();
        }
        catch(Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "preview on resume",true, e);
        }
    }

    /**
     * Uses the application context, so the speaker does not hold this activity. Readiness and
     * failure come back through the listener, which switches between spoken text and bundled
     * clips.
     */
    private void initVoiceCoach() {

        try {
            final SpeechConfigStore speechConfigStore = SpeechConfigStore.getInstance();
            voiceCoach = new TtsSpeaker(getApplicationContext(),
                    AnalyticsLoggerHolder.getInstance(),
                    speechConfigStore,
                    new TtsSpeaker.TtsListener() {
                        @Override
                        public void onReady() {

                            try {
                                // A working engine switches the announcements back to spoken text
                                // after any earlier error.
                                useRawCommands = false;

                                // The aim instructions are spoken on every ready speaker of an
                                // activity started with FIRST_LAUNCH true, which means once per
                                // resume.
                                if (getIntent().getBooleanExtra("FIRST_LAUNCH", false))
                                    voiceCoach.speakQueued(
                                            getString(R.string.aim_face_instructions));

                                AnalyticsLogger logger = new AnalyticsLogger();
                                logger.logLanguage(LivePreviewActivity.this, voiceCoach.getLanguage());

                            } catch (Exception e) {
                                AnalyticsLoggerHolder.getInstance().logException(LivePreviewActivity.this, "voice no photo", true, e);
                            }
                        }

                        @Override
                        public void onError() {

                            // With no working TTS, every announcement falls back to its bundled
                            // raw clip.
                            useRawCommands = true;
                        }
                    });

            voiceCoach.init();
        } catch (Exception ex) {
            AnalyticsLoggerHolder.getInstance().logException(this, "tts init", false, ex);
        }
    }

    /**
     * Does nothing when the stored config already lists voices. If launching the check throws, the
     * failure is logged and the engine tip is shown instead.
     */
    public void checkTtsData() {

        try {
            final SpeechConfig speechConfig = SpeechConfigStore.getInstance().getConfig(this);
            if (speechConfig.getVoices().isEmpty()) {
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(intent, TTS_DATA_CHECK_REQUEST);
            }
        }
        catch(Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "main check tts",true, e);
            new TtsInstallHelper().showEngineTip(this);
        }
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Moves the three buttons upward by three increasing distances so they stack above the
     * settings button; hideSettingsMenu animates them back to zero.
     */
    private void showSettingsMenu() {

        settingsMenuOpen = true;

        speechSettingsButton.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
        cameraSettingsButton.animate().translationY(-getResources().getDimension(R.dimen.standard_105));
        appInfoButton.animate().translationY(-getResources().getDimension(R.dimen.standard_155));
    }

    private void hideSettingsMenu() {
        settingsMenuOpen = false;

        speechSettingsButton.animate().translationY(0);
        cameraSettingsButton.animate().translationY(0);
        appInfoButton.animate().translationY(0);
    }

    /**
     * If the start fails, the source is released and set to null, so later resumes skip the start
     * and onDestroy skips the release.
     */
    private void startCameraPreview() {
        if (cameraSource != null) {
            try {
                cameraPreview.startWithOverlay(cameraSource, faceOverlay);
            } catch (Exception e) {

                AnalyticsLoggerHolder.getInstance().logException(LivePreviewActivity.this, "starting preview", true, e);

                try {
                    // We couldn't start, release resources
                    cameraSource.release();
                    cameraSource = null;
                } catch (Exception e1) {
                    AnalyticsLoggerHolder.getInstance().logException(LivePreviewActivity.this, "releasing camera", true, e1);
                }
            }
        }
    }

    private void setFlashIcon(ImageButton button, boolean on) {
        if (on)
            button.setBackground(getResources().getDrawable(R.drawable.ic_flash_on));
        else
            button.setBackground(getResources().getDrawable(R.drawable.ic_flash_off));
    }

    /**
     * Creates the source only if none exists, then attaches a new FaceProcessor to it. The
     * parameters callback hides the flash button when configureFlash reports failure, and posts
     * that view change to the UI thread.
     */
    private void setupCamera() {
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, faceOverlay, new CameraSource.ParametersListener() {
                @Override
                public void onCameraParameters(Camera.Parameters parameters) {
                    try {

                        final boolean result = cameraSource.configureFlash(parameters);

                        if (!result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // No flash, hide button
                                        findViewById(R.id.flashSetting).setVisibility(View.GONE);
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        AnalyticsLoggerHolder.getInstance().logException(LivePreviewActivity.this, "onCamCreated", true, e);
                    }
                }
            });
        }

        try {
            FaceProcessor.FaceListener faceListener = new FaceProcessor.FaceListener() {
                @Override
                public void onFacesDetected(List<Face> faces) {

                    // Frames are ignored once a photo has been taken in this resume.
                    if (isPhotoTaken())
                        return;

                    final SpeechConfig config = SpeechConfigStore.getInstance().getConfig(LivePreviewActivity.this);

                    final boolean isPortrait = isPortrait();

                    final Size previewSize = cameraSource.getPreviewSize();
                    // In portrait the preview's width and height are swapped. For example, a
                    // 640x480 preview gives a framing area 480 wide and 640 tall.
                    final int previewWidth = isPortrait ? previewSize.getHeight() : previewSize.getWidth();
                    final int previewHeight = isPortrait ? cameraSource.getPreviewSize().getWidth() : cameraSource.getPreviewSize().getHeight();
                    final DisplayOffset displayOffset = isPortrait() ? DisplayOffset.getPortrait() : DisplayOffset.getLandscape();

                    // Returns the cached checker, so the offset and sizes passed here are used
                    // only on the first call.
                    FaceFramingChecker faceFramingChecker = getFramingChecker(displayOffset, previewWidth, previewHeight);

                    final FaceFramingChecker.FramingHint hint = faceFramingChecker.checkFraming(faces);

                    // Any hint other than NoFaces clears the timer, so the next no-face prompt
                    // plays at once.
                    if (hint != FaceFramingChecker.FramingHint.NoFaces)
                        lastNoFaceTime = 0;

                    switch (hint) {
                        case MoveCameraRight: {
                            announceMoveRight(config);
                            break;
                        }

                        case MoveCameraLeft: {
                            announceMoveLeft(config);
                            break;
                        }

                        case MoveCameraUp: {
                            announceMoveUp(config);
                            break;
                        }
                        case MoveCameraDown: {
                            announceMoveDown(config);
                            break;
                        }

                        case NoFaces: {
                            // Throttles the no-face prompt to once per 5000 ms. For example, after
                            // a prompt at t, further NoFaces frames stay silent until t + 5 s.
                            if (System.currentTimeMillis() - lastNoFaceTime > 5000) {
                                announceNoFaces(config);
                                lastNoFaceTime = System.currentTimeMillis();
                            }
                            break;
                        }
                        case Smile: {
                            announceSmile(config);
                            break;
                        }
                        case Perfect: {
                            // The gate is set before the picture is taken so frames that arrive
                            // during capture return early.
                            markPhotoTaken();
                            announcePerfect(config);
                            cameraSource.takePicture(shutterCallback);
                            break;
                        }
                    }
                }
            };

            cameraSource.setFrameProcessor(new FaceProcessor(faceListener));
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(LivePreviewActivity.this, "creating camera src" , true, e);
        }
        catch(Error e)
        {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the shutter click only when the ringer mode is normal, so silent and vibrate modes
     * take the picture without sound.
     */
    private Camera.ShutterCallback createShutterCallback() {
        return new Camera.ShutterCallback() {
            public void onShutter() {

                try {
                    AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        // One sound for all shots, released in onDestroy.
                        if (shutterSound == null) {
                            shutterSound = new MediaActionSound();
                        }
                        shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                    }
                } catch (Exception e) {
                    AnalyticsLoggerHolder.getInstance().logException(LivePreviewActivity.this, "shutter snd", false, e);
                }
            }
        };
    }

    /**
     * Every announce method makes the same choice: the bundled clip when TTS has failed, otherwise
     * the instruction text from the speech config, queued on the speaker.
     */
    private void announceMoveDown(final SpeechConfig config) {

        if (useRawCommands)
            voiceCoach.playEmbedded(R.raw.cmd_down);
        else
            voiceCoach
                    .speakQueued(config.getDownInstruction());
    }

    private void announceMoveLeft(final SpeechConfig config) {
        if (useRawCommands)
            voiceCoach.playEmbedded(R.raw.cmd_left);
        else
            voiceCoach.speakQueued(config.getLeftInstruction());
    }

    private void announceNoFaces(final SpeechConfig config) {

        if (useRawCommands)
            voiceCoach.playEmbedded(R.raw.cmd_nofaces);
        else
            voiceCoach
                    .speakQueued(config.getNoFacesInstruction());
    }

    private void announcePerfect(final SpeechConfig config) {
        if (useRawCommands)
            voiceCoach.playEmbedded(R.raw.cmd_ok);
        else
            voiceCoach
                    .speakQueued(config.getOkInstruction());
    }

    private void announceMoveRight(final SpeechConfig config) {

        if (useRawCommands)
            voiceCoach.playEmbedded(R.raw.cmd_right);
        else
            voiceCoach
                    .speakQueued(config.getRightInstruction());
    }

    private void announceSmile(final SpeechConfig config) {

        if (useRawCommands)
            voiceCoach.playEmbedded(R.raw.cmd_smile);
        else
            voiceCoach
                    .speakQueued(config.getSmileInstruction());
    }

    private void announceMoveUp(final SpeechConfig config) {

        if (useRawCommands)
            voiceCoach.playEmbedded(R.raw.cmd_up);
        else
            voiceCoach.speakQueued(config.getUpInstruction());
    }

    /**
     * Lazily creates the checker on the first call and returns that same instance afterwards; the
     * arguments of later calls are ignored.
     */
    public FaceFramingChecker getFramingChecker(final DisplayOffset displayOffset, int previewWidth, int previewHeight) {
        if (framingChecker == null)
            framingChecker = new FaceFramingChecker(displayOffset, previewWidth, previewHeight);
        return framingChecker;
    }
}
