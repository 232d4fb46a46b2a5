/*
 * Drives SpeechSettingsActivity against Robolectric's text-to-speech shadow. Voices are registered
 * with addVoice before the activity exists, so its engine reports them. start() then builds the
 * screen, has Host report the engine's init status and idles the main looper so the activity
 * reacts. Tests touch seek bars, pick spinner entries and press buttons. They check shown values,
 * stored preferences, the spoken text, the engine parameters read by reflection, and intents
 * started.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldario.ap.aiselfie.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechSettingsActivityTest {

    /**
     * Set by start() and read later by the polling lambdas.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppTest.resetApp();
    }

    private SpeechSettingsActivity start(int engineStatus) {
        SpeechSettingsActivity activity = Robolectric.buildActivity(SpeechSettingsActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The activity must exist first so its engine instance is the one the ready status applies
        // to.
        Host.speechReady(engineStatus);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** The engine's own parameters (rate and pitch in percent) that the app set. */
    private static Bundle engineParams() throws Exception {
        // TextToSpeech has no public getter for these parameters, so the private field is read
        // directly.
        Field params = TextToSpeech.class.getDeclaredField("mParams");
        params.setAccessible(true);
        return (Bundle) params.get(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** A finger put down and lifted on the bar where the given progress lies. */
    private static void touch(SeekBar bar, int progress) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The x coordinate maps progress across the bar's inner width. For example, a 220 px bar
        // with 10 px padding each side and max 100 puts progress 40 at x = 10 + 200 * 40 / 100 =
        // 90. The float division keeps the fraction.
        float x = bar.getPaddingLeft() + width * progress / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private static String started(ShadowActivity activity) {
        // Each call removes the intent it returns, so clicks are checked one by one in the order
        // they are made.
        return activity.getNextStartedActivity().getAction();
    }

    @Test
    public void userMovesRateAndPitchThenTests() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("en-a", Locale.US, 400, 200, false, null));
        SpeechSettingsActivity activity = start(TextToSpeech.SUCCESS);
        int spoken = engine().getSpokenTextList().size();

        touch(activity.findViewById(R.id.configSpeechRate), 40);
        // Progress 40 shows 2.0, so the shown rate is progress / 20.
        assertEquals("2.0", ((TextView) activity.findViewById(R.id.configSpeechRateValue)).getText().toString());
        // The preference holds the raw progress (40), not the shown 2.0.
        AppTest.waitFor(() -> prefs.getInt("configuration.speech.rate.3", 0) == 40);
        // Moving the rate speaks the short sample once, so the count rises by exactly one.
        assertEquals(spoken + 1, engine().getSpokenTextList().size());
        assertEquals("1 2 3", engine().getLastSpokenText());
        // The engine gets the shown value in percent: 2.0 becomes 200.
        assertEquals(200, engineParams().getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        touch(activity.findViewById(R.id.configSpeechPitch), 60);
        // Progress 60 gives 3.0 and then 300 for the engine, following the same scale as the rate.
        assertEquals("3.0", ((TextView) activity.findViewById(R.id.configSpeechPitchValue)).getText().toString());
        AppTest.waitFor(() -> prefs.getInt("configuration.speech.pitch.3", 0) == 60);
        assertEquals(300, engineParams().getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        activity.findViewById(R.id.configSpeechTestButton).performClick();
        assertEquals("1 2 3 4 5", engine().getLastSpokenText());

        ShadowActivity screen = shadowOf(activity);
        activity.findViewById(R.id.configAdvancedSettingsButton).performClick();
        assertEquals("com.android.settings.TTS_SETTINGS", started(screen));
        activity.findViewById(R.id.addLanguageButton).performClick();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, started(screen));
        activity.findViewById(R.id.configVoiceAssistSettingsButton).performClick();
        assertEquals(VoiceAssistSettingsActivity.class.getName(),
                screen.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageAndVoiceListsFollowTheEngine() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("en-a", Locale.US, 400, 200, false, null));
        ShadowTextToSpeech.addVoice(new Voice("fr-a", Locale.FRANCE, 400, 200, false, null));
        // The fifth Voice argument marks fr-b as requiring a network connection.
        ShadowTextToSpeech.addVoice(new Voice("fr-b", Locale.FRANCE, 400, 200, true, null));
        SpeechSettingsActivity activity = start(TextToSpeech.SUCCESS);

        Spinner languages = activity.findViewById(R.id.configSpeechLanguageSelect);
        // Three voices span two locales, so there is one language entry per distinct locale.
        assertEquals(2, languages.getCount());
        assertEquals("English (United States)", languages.getItemAtPosition(0).toString());
        // Each language is labelled with its locale's display name in that locale's own language.
        assertEquals("français (France)", languages.getItemAtPosition(1).toString());

        languages.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        AppTest.waitFor(() -> "fr-FR".equals(prefs.getString("configuration.speech.lang.2", null)));
        Spinner voices = activity.findViewById(R.id.configSpeechVoice);
        assertEquals(2, voices.getCount());
        // The order of the voices is not fixed, so the network voice is located by its name.
        int networkVoice = voices.getItemAtPosition(0).toString().startsWith("fr-b") ? 0 : 1;
        assertEquals("fr-b - " + activity.getString(R.string.voice_required_network),
                voices.getItemAtPosition(networkVoice).toString());

        voices.setSelection(networkVoice);
        shadowOf(Looper.getMainLooper()).idle();
        String stored = AppTest.waitFor(() -> {
            String voiceMap = prefs.getString("configuration.speech.voice.2", "");
            return voiceMap.contains("fr-FR:fr-b;") ? voiceMap : null;
        });
        // Picking a French voice keeps the existing en-US pair, so the map holds one choice per
        // language.
        assertTrue(stored.contains("en-US:en-a;"));
        // The selection is also applied to the engine, not only stored.
        assertEquals("fr-b", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentVoice().getName());
    }

    @Test
    public void engineWithoutLocalesShowsItsDefaultLanguage() throws Exception {
        SpeechSettingsActivity activity = Robolectric.buildActivity(SpeechSettingsActivity.class).setup().get();
        // No voices are registered here. The engine's current voice is set to German before it
        // reports ready, so the screen can fall back to that voice's language.
        ShadowTextToSpeech.getLastTextToSpeechInstance()
                .setVoice(new Voice("de-a", Locale.GERMANY, 400, 200, false, null));
        Host.speechReady(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        TextView label = activity.findViewById(R.id.defaultLanguage);
        assertEquals(View.VISIBLE, label.getVisibility());
        // Only the language name is shown, without a country.
        assertEquals(Locale.GERMAN.getDisplayLanguage(), label.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.configSpeechLanguageSelect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.configSpeechVoice).getVisibility());
    }

    @Test
    public void engineErrorShowsPanelWhoseButtonOpensTheStore() throws Exception {
        // With an ERROR status the screen shows the error panel instead of the settings.
        SpeechSettingsActivity activity = start(TextToSpeech.ERROR);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.textToSpeechErrorPanel).getVisibility());
        activity.findViewById(R.id.supportTtsErrorButton).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Opening the store page lets the user get a text-to-speech engine.
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.tts",
                store.getDataString());
    }
}
