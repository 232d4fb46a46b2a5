/*
 * Checks that SpeechConfigStore keeps the per-language voice choices as one preference string of
 * "language:voice;" pairs. The tests save and reload that map, and read a hand-written string
 * whose parsing stops at the first malformed pair.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaldario.ap.aiselfie.speech.SpeechConfig;
import com.jaldario.ap.aiselfie.speech.SpeechConfigStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SpeechConfigStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final SpeechConfigStore store = SpeechConfigStore.getInstance();

    @Before
    public void setUp() throws Exception {
        AppTest.resetApp();
    }

    @Test
    public void voicesRoundTripThroughStorage() throws Exception {
        SpeechConfig config = store.getConfig(context);
        Map<String, String> voices = new HashMap<>();
        voices.put("en-US", "en-a");
        voices.put("fr-FR", "fr-b");
        config.setVoices(voices);
        store.saveConfig(config, context);
        // Saving is not immediate, so the test waits until the pair shows up in the stored string.
        AppTest.waitFor(() -> prefs.getString("configuration.speech.voice.2", "").contains("fr-FR:fr-b;"));

        // Resetting the app again makes getConfig parse the stored string, not return a config
        // kept in memory.
        AppTest.resetApp();
        assertEquals(voices, store.getConfig(context).getVoices());
    }

    @Test
    public void storedVoicesAreReadUpToTheFirstBrokenPair() throws Exception {
        // "broken" has no colon, so reading stops there. The well-formed it-IT pair after it is
        // dropped too.
        prefs.edit().putString("configuration.speech.voice.2", "de-DE:de-a;broken;it-IT:it-a;").commit();
        Map<String, String> expected = new HashMap<>();
        expected.put("de-DE", "de-a");
        assertEquals(expected, store.getConfig(context).getVoices());
    }
}
