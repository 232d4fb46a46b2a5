/*
 * One test for VoiceAssistSettingsActivity. The instruction fields start from their string
 * resources, and edits are written to the default preferences when the screen pauses. The test
 * button speaks all seven instructions in one utterance, using the fields' current text. The test
 * then resumes, reports the engine ready, edits a field without pausing, and checks that the test
 * button both speaks the edit and stores it.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import com.jaldario.ap.aiselfie.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistSettingsActivityTest {

    @Test
    public void editedTextIsStoredOnPauseAndTestSpeaksAllSeven() throws Exception {
        AppTest.resetApp();
        ActivityController<VoiceAssistSettingsActivity> screen =
                Robolectric.buildActivity(VoiceAssistSettingsActivity.class).setup();
        VoiceAssistSettingsActivity activity = screen.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        EditText up = activity.findViewById(R.id.configSpeechInstrUpText);
        assertEquals(activity.getString(R.string.config_speech_instructions_up), up.getText().toString());
        assertEquals(activity.getString(R.string.config_speech_instructions_nofaces),
                ((EditText) activity.findViewById(R.id.configSpeechInstrNoFaces)).getText().toString());

        up.setText("Higher");
        // Pausing is what writes the edited text, so the preference is polled only after this.
        screen.pause();
        AppTest.waitFor(() -> "Higher".equals(prefs.getString("configuration.speech.inst.up.3", null)));

        screen.resume();
        // The engine is reported ready only after resuming, so the test button can speak.
        Host.speechReady(TextToSpeech.SUCCESS);
        ((EditText) activity.findViewById(R.id.configSpeechInstrSmileText)).setText("Cheese");
        activity.findViewById(R.id.configSpeechTestButton).performClick();
        // Both edits appear: "Higher" was stored on pause, and "Cheese" was typed without a pause.
        // Instructions are joined with ".\n", and the last one, "No faces", has no period.
        assertEquals("Higher.\nMove the phone left.\nMove the phone right.\nMove the phone down.\n"
                        + "Cheese.\nPerfect.\nNo faces",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // The smile text is stored although the screen never paused again, so pressing test also
        // writes the fields.
        AppTest.waitFor(() -> "Cheese".equals(prefs.getString("configuration.speech.inst.smile.3", null)));
    }
}
