/*
 * Process-wide cache and storage for SpeechConfig. getConfig builds the config from the default
 * SharedPreferences on first use, falling back to built-in defaults and string resources, and
 * returns the same object afterwards. saveConfig writes a config on a single background thread and
 * only then makes it the cached instance, so getConfig can return the previous object until that
 * task has run. isVolumeLow checks the device volume of the configured stream.
 */
package com.jaldario.ap.aiselfie.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.jaldario.ap.aiselfie.AnalyticsLoggerHolder;
import com.jaldario.ap.aiselfie.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeechConfigStore {

    /**
     * Written by the save worker without the lock and read by getConfig on other threads; volatile
     * makes the new reference visible to them.
     */
    private volatile SpeechConfig config;

    private static final SpeechConfigStore INSTANCE = new SpeechConfigStore();

    /**
     * Created on first use by getExecutor; its single thread runs saves in the order they were
     * submitted.
     */
    private ExecutorService executor;

    private SpeechConfigStore() {}

    public static SpeechConfigStore getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the form written by serializeVoices: "en-US:voiceA;fr-FR:voiceB;" gives two entries,
     * and split drops the empty piece after the last ';'. A piece without ':' throws
     * ArrayIndexOutOfBoundsException, which is swallowed, so the pairs before it are kept and the
     * rest are lost. Null or empty input gives an empty map.
     */
    private Map<String,String> parseVoices(final String value) {
        Map<String, String> voices = new HashMap<String, String>();
        try {
            if (value != null && !value.isEmpty()) {
                String[] pairs = value.split(";");
                for (String pair : pairs) {
                    String[] keyValue = pair.split(":");
                    voices.put(keyValue[0],keyValue[1]);
                }
            }

        } catch (Exception e) {
            //do not care;
        }
        return voices;
    }

    /**
     * Each instruction uses the stored text, or the string resource when the key is absent; this
     * must run after config has been created, because it writes into that field.
     */
    private void loadInstructions(Context context, SharedPreferences sharedPreferences) {

        Resources resources = context.getResources();

        config.setUpInstruction(
                sharedPreferences.getString("configuration.speech.inst.up.3", resources.getString(R.string.config_speech_instructions_up)));
        config.setDownInstruction(
                sharedPreferences.getString("configuration.speech.inst.down.3", resources.getString(R.string.config_speech_instructions_down)));
        config.setLeftInstruction(
                sharedPreferences.getString("configuration.speech.inst.left.3", resources.getString(R.string.config_speech_instructions_left)));
        config.setRightInstruction(
                sharedPreferences.getString("configuration.speech.inst.right.3", resources.getString(R.string.config_speech_instructions_right)));
        config.setSmileInstruction(
                sharedPreferences.getString("configuration.speech.inst.smile.3", resources.getString(R.string.config_speech_instructions_smile)));
        config.setOkInstruction(
                sharedPreferences.getString("configuration.speech.inst.ok.3", resources.getString(R.string.config_speech_instructions_perfect)));
        config.setNoFacesInstruction(
                sharedPreferences.getString("configuration.speech.inst.nofaces.3", resources.getString(R.string.config_speech_instructions_nofaces)));
        config.setFallbackEnglish(sharedPreferences.getBoolean("configuration.speech.fallback.eng.3", false));
    }

    /**
     * Writes "key:value;" for each entry, so {en-US=voiceA} becomes "en-US:voiceA;". Keys and
     * values must not contain ':' or ';' to parse back the same way.
     */
    private String serializeVoices(Map<String,String> voices) {
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String,String> entry :voices.entrySet()) {
            buffer.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
        }
        return buffer.toString();
    }


    /**
     * Synchronized so that two first callers cannot both build a config. After the first load this
     * returns the cached object, or the one most recently saved.
     */
    public synchronized SpeechConfig getConfig(Context context) {

        if  (config == null) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            config = new SpeechConfig();
            // Defaults of 20 become a 1.0 multiplier through SpeechConfig's scale getters.
            config.setPitch(sharedPreferences.getInt("configuration.speech.pitch.3", 20));
            config.setRate(sharedPreferences.getInt("configuration.speech.rate.3", 20));
            config.setVolume(sharedPreferences.getInt("configuration.speech.volume.1", 100));
            config.setStream(sharedPreferences.getInt("configuration.speech.stream.1", TextToSpeech.Engine.DEFAULT_STREAM));
            config.setTtsInstallTime(sharedPreferences.getLong("configuration.tip.tts.install.2",0));
            // Locale.toLanguageTag needs API 21, so before Lollipop the language stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                config.setLanguage(sharedPreferences.getString("configuration.speech.lang.2", Locale.getDefault().toLanguageTag()));
            }
            // The empty default makes parseVoices return an empty map.
            String voiceString = sharedPreferences.getString("configuration.speech.voice.2", "");
            config.setVoices(parseVoices(voiceString));
            loadInstructions(context, sharedPreferences);


        }
        return config;
    }

    /**
     * Creates the executor on first use; saveConfig calls it while holding the store's lock.
     */
    public ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Volumes 0 and 1 on the configured stream count as low, and any exception gives false. The
     * call to getConfig may trigger the first load from preferences.
     */
    public boolean isVolumeLow(Context context) {

        boolean volumeLow = false;
        try {
            int volumeType = getConfig(context).getStream();
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int volume = audio.getStreamVolume(volumeType);
            volumeLow = volume < 2;
        } catch (Exception e) {
        }
        return volumeLow;
    }

    /**
     * Returns at once; the write runs on the worker. The passed object itself becomes the cached
     * config, so later edits to it are seen by getConfig. Errors are logged, not rethrown.
     */
    public synchronized void saveConfig(final SpeechConfig config, final Context context) {
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("configuration.speech.pitch.3", config.getPitch());
                    editor.putInt("configuration.speech.rate.3", config.getRate());
                    editor.putInt("configuration.speech.volume.1", config.getVolume());
                    editor.putInt("configuration.speech.stream.1", config.getStream());
                    editor.putString("configuration.speech.inst.up.3", config.getUpInstruction());
                    editor.putString("configuration.speech.inst.down.3", config.getDownInstruction());
                    editor.putString("configuration.speech.inst.left.3", config.getLeftInstruction());
                    editor.putString("configuration.speech.inst.right.3", config.getRightInstruction());
                    editor.putString("configuration.speech.inst.smile.3", config.getSmileInstruction());
                    editor.putString("configuration.speech.inst.ok.3", config.getOkInstruction());
                    editor.putString("configuration.speech.inst.nofaces.3", config.getNoFacesInstruction());
                    editor.putBoolean("configuration.speech.fallback.eng.3", config.isFallbackEnglish());
                    // Language is saved only on API 21 and later, matching the read in getConfig.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        editor.putString("configuration.speech.lang.2", config.getLanguage());
                    }
                    editor.putString("configuration.speech.voice.2", serializeVoices(config.getVoices()));
                    editor.putLong("configuration.tip.tts.install.2",  config.getTtsInstallTime());
                    editor.apply();
                    // Swapped in only after the write, so a getConfig between submit and this line
                    // still returns the previous config.
                    SpeechConfigStore.this.config = config;
                } catch (Exception e) {
                    AnalyticsLoggerHolder.getInstance().logException(context, "sconf async", true, e);
                }
            }
        });
    }

}
