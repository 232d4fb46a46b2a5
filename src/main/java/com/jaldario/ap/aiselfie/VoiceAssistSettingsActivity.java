/*
 * Voice assistant settings screen: seven text fields hold the phrases spoken for down, up, left,
 * right, smile, OK and no-faces instructions, kept in the shared SpeechConfig. onCreate fills the
 * fields from the stored config. onPause writes them back and shuts down the speaker, and onResume
 * builds a new TtsSpeaker. The test button saves the fields first, then reads them back from the
 * config and speaks all seven phrases as one utterance.
 */
package com.jaldario.ap.aiselfie;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaldario.ap.aiselfie.speech.SpeechConfig;
import com.jaldario.ap.aiselfie.speech.SpeechConfigStore;
import com.jaldario.ap.aiselfie.speech.TtsSpeaker;

public class VoiceAssistSettingsActivity extends AppCompatActivity {

    /**
     * Created anew in each onResume and shut down on pause and destroy; null until the first
     * resume.
     */
    private TtsSpeaker ttsManager;

    private void openGoogleTtsStore() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
            startActivity(browserIntent);
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(VoiceAssistSettingsActivity.this, "Error going to google tts", false, e);
        }
    }

    /**
     * Creates and starts a speaker that reacts only to errors, by showing the error panel. The
     * panel's support button opens the Google engine store page.
     */
    private void initTts() {
        final AnalyticsLoggerHolder logger = AnalyticsLoggerHolder.getInstance();
        final SpeechConfigStore configStore = SpeechConfigStore.getInstance();
        try {
            final View errorPanel = findViewById(R.id.textToSpeechErrorPanel);
            final View supportButton = findViewById(R.id.supportTtsErrorButton);
            supportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGoogleTtsStore();
                }
            });
            ttsManager = new TtsSpeaker(VoiceAssistSettingsActivity.this, logger, configStore, new TtsSpeaker.TtsListener() {
                @Override
                public void onError() {
                    errorPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReady() {
                }
            });
            ttsManager.init();
        } catch (Exception e) {
            logger.logException(this, "settings inittts", true, e);
        }
    }

    private void loadSettings() {
        try {
            final SpeechConfigStore configStore = SpeechConfigStore.getInstance();
            final SpeechConfig config = configStore.getConfig(VoiceAssistSettingsActivity.this);
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(VoiceAssistSettingsActivity.this, "speech settings", true, e);
        }
    }

    /**
     * Copies all seven fields into the stored config and saves it. It is called from the test
     * button and from onPause, so typed text persists when leaving the screen. A failure on any
     * field skips the whole save and is logged.
     */
    private void saveSettings() {
        try {
            SpeechConfig storedConfig = SpeechConfigStore.getInstance().getConfig(VoiceAssistSettingsActivity.this);
            storedConfig.setDownInstruction(((EditText)findViewById(R.id.configSpeechInstrDownText)).getText().toString());
            storedConfig.setUpInstruction(((EditText)findViewById(R.id.configSpeechInstrUpText)).getText().toString());
            storedConfig.setLeftInstruction(((EditText)findViewById(R.id.configSpeechInstrLeftText)).getText().toString());
            storedConfig.setRightInstruction(((EditText)findViewById(R.id.configSpeechInstrRightText)).getText().toString());
            storedConfig.setSmileInstruction(((EditText)findViewById(R.id.configSpeechInstrSmileText)).getText().toString());
            storedConfig.setOkInstruction(((EditText)findViewById(R.id.configSpeechInstrOK)).getText().toString());
            storedConfig.setNoFacesInstruction(((EditText)findViewById(R.id.configSpeechInstrNoFaces)).getText().toString());
            SpeechConfigStore.getInstance().saveConfig(storedConfig, VoiceAssistSettingsActivity.this);
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(VoiceAssistSettingsActivity.this, "speech settings store", true, e);
        }
    }

    /**
     * Joins the stored phrases in the order up, left, right, down, smile, OK, no faces, each
     * followed by ".\n" except the last. With "Up" and "Left" as the first two phrases, the text
     * begins "Up.\nLeft.\n". Returns an empty string if the config cannot be read.
     */
    public String buildTestUtterance(){
        try {
            SpeechConfig config = SpeechConfigStore.getInstance().getConfig(VoiceAssistSettingsActivity.this);
            StringBuilder builder = new StringBuilder();
            builder.append(config.getUpInstruction()).append(".\n");
            builder.append(config.getLeftInstruction()).append(".\n");
            builder.append(config.getRightInstruction()).append(".\n");
            builder.append(config.getDownInstruction()).append(".\n");
            builder.append(config.getSmileInstruction()).append(".\n");
            builder.append(config.getOkInstruction()).append(".\n");
            builder.append(config.getNoFacesInstruction());
            return builder.toString();
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(VoiceAssistSettingsActivity.this, "test utterance", true, e);
        }
        return "";
    }

    /**
     * The fields are filled only here and not on resume, so text typed before a pause is not
     * overwritten when the screen comes back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_voice_assist);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_speech_32dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        final AnalyticsLoggerHolder logger = AnalyticsLoggerHolder.getInstance();
        final SpeechConfigStore configStore = SpeechConfigStore.getInstance();
        try {
            loadSettings();

            // handle test button
            View testButton = findViewById(R.id.configSpeechTestButton);
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Saving first matters: buildTestUtterance reads from the stored config,
                        // not from the fields, so unsaved edits would not be heard.
                        saveSettings();
                        String test = buildTestUtterance();
                        SpeechConfig config = configStore.getConfig(VoiceAssistSettingsActivity.this);
                        ttsManager.testSpeak(test, config);
                    } catch (Exception e) {
                        logger.logException(VoiceAssistSettingsActivity.this, "test speech settings", true, e);
                    }
                }
            });
            SpeechConfig speechConfig = configStore.getConfig(this);
            ((EditText)findViewById(R.id.configSpeechInstrDownText)).setText(speechConfig.getDownInstruction());
            ((EditText)findViewById(R.id.configSpeechInstrUpText)).setText(speechConfig.getUpInstruction());
            ((EditText)findViewById(R.id.configSpeechInstrLeftText)).setText(speechConfig.getLeftInstruction());
            ((EditText)findViewById(R.id.configSpeechInstrRightText)).setText(speechConfig.getRightInstruction());
            ((EditText)findViewById(R.id.configSpeechInstrSmileText)).setText(speechConfig.getSmileInstruction());
            ((EditText)findViewById(R.id.configSpeechInstrOK)).setText(speechConfig.getOkInstruction());
            ((EditText)findViewById(R.id.configSpeechInstrNoFaces)).setText(speechConfig.getNoFacesInstruction());
        }
        catch (Exception e){
            logger.logException(VoiceAssistSettingsActivity.this, "create speech settings", true, e);
        }

    }

    /**
     * Here the speaker is shut down before super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (ttsManager != null) {
                ttsManager.shutdown();
            }
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(this, "tts shutdown", true, e);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // when this activity looses focus
    protected void onPause(){
        // Saving runs before shutdown and before super.onPause, so the typed phrases are stored
        // each time the screen leaves the foreground.
        try {
            saveSettings();
            if (ttsManager != null) {
                ttsManager.shutdown();
            }
        }
        catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(VoiceAssistSettingsActivity.this, "storing call settings", true, e);
        }
        super.onPause();
    }

    // when this activity resumes focus
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A new speaker replaces the one shut down in onPause.
            initTts();
            loadSettings();
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(VoiceAssistSettingsActivity.this, "resuming settings activity", true, e);
        }
    }


}
