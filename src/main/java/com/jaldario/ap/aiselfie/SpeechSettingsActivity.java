/*
 * Speech settings screen: the user tunes speaking rate and pitch with two seek bars, picks a
 * text-to-speech language and a voice for it, plays a short sample, and can open the system TTS
 * settings, the engine install pages or the voice assistant screen. Every change goes into the
 * shared SpeechConfig from SpeechConfigStore and is saved just before a sample is spoken. onResume
 * builds a new TtsSpeaker and onPause shuts it down. The language list is filled only from the
 * speaker's onReady callback, and choosing a language is what fills the voice list. The rate and
 * pitch bars are set up in onCreate and again on each resume.
 */
package com.jaldario.ap.aiselfie;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaldario.ap.aiselfie.speech.SpeechConfig;
import com.jaldario.ap.aiselfie.speech.SpeechConfigStore;
import com.jaldario.ap.aiselfie.speech.TtsSpeaker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SpeechSettingsActivity extends AppCompatActivity {

    /**
     * Replaced by a new speaker on every resume and shut down on pause and destroy. It is null
     * until the first onResume, which is why the lifecycle methods check it before use.
     */
    private TtsSpeaker ttsManager;

    /**
     * Cuts a language tag at its first hyphen to leave the bare language: "en-US" gives "en" and
     * "zh-Hant-TW" gives "zh". Tags without a hyphen, and null, come back unchanged, so callers
     * compare the result with Objects.equals.
     */
    private String stripRegion(String fullCode){
        if (fullCode != null && fullCode.contains("-")){
            return fullCode.substring(0, fullCode.indexOf("-"));
        }
        return fullCode;
    }

    /**
     * Opens the Play Store page of the Google speech engine and then resets TtsSpeaker's cache. If
     * the activity cannot be started, the exception is logged and the cache is not reset.
     */
    private void openGoogleTtsStore() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
            startActivity(browserIntent);
            TtsSpeaker.resetCache();
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "Error going to google tts", false, e);
        }
    }

    /**
     * Wires the error panel and its store button, then creates and starts a new TtsSpeaker bound
     * to this activity and the shared config store. The speaker reports back through the listener:
     * onError reveals the error panel and onReady builds the language list, which needs the
     * engine's locales.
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
            ttsManager = new TtsSpeaker(SpeechSettingsActivity.this, logger, configStore, new TtsSpeaker.TtsListener() {
                @Override
                public void onError() {
                    try {
                        errorPanel.setVisibility(View.VISIBLE);
                    } catch (Exception e ) {
                        AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "show err pan", true, e);
                    }
                }

                @Override
                public void onReady() {
                        try {
                            setupLanguageList();
                            // The tip path runs only when hasGoogleEngine is false; with that
                            // engine present, nothing more happens after the list is built.
                            if (!ttsManager.hasGoogleEngine(SpeechSettingsActivity.this)){
                                SpeechConfig config = SpeechConfigStore.getInstance().getConfig(SpeechSettingsActivity.this);
                                long now = System.currentTimeMillis();
                                // show the engine tip at most once per five minutes
                                if (now - config.getTtsInstallTime() < 300000L){
                                    return;
                                }
                                new TtsInstallHelper().showEngineTip(SpeechSettingsActivity.this);
                            }
                        }
                        catch (Exception e){
                            AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "spsetinit", true, e);
                        }
                }
            });
            // ttsManager is assigned before init() is called, and this matters: onReady calls
            // ttsManager.hasGoogleEngine, so the field must already hold this speaker whenever the
            // callback runs.
            ttsManager.init();
        } catch (Exception e) {
            logger.logException(this, "settings inittts", true, e);
        }
    }

    /**
     * Logs an analytics event, then starts the system text-to-speech settings screen through its
     * action string. If no activity handles that action, the exception is logged and nothing
     * opens.
     */
    private void openTtsSettings() {
        try {
            new AnalyticsLogger().logTtsSettings(this);
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(this, "open tts settings", true, e);
        }
    }

    /**
     * Sets both bars from the saved config and attaches their listeners. Progress maps to a scale
     * as progress * 5 / 100, so progress 20 shows 1.0 and progress 40 shows 2.0. The rate listener
     * saves and plays a sample only for user drags, while the pitch listener does so on any
     * progress change.
     */
    private void setupRateAndPitch() {
        try {
            final SpeechConfig config = SpeechConfigStore.getInstance().getConfig(SpeechSettingsActivity.this);
            final SeekBar rateBar = findViewById(R.id.configSpeechRate);
            rateBar.setProgress(config.getRate());
            // The first label comes from the config's getRateScale rather than from the bar, so
            // the config's own conversion sets the initial text.
            showRateValue(config.getRateScale());
            rateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        showRateValue(progress * 5.0f / 100f);
                        if (fromUser){
                            // saveRateAndPitch only updates the config object. speakTest then
                            // saves it and applies it to the engine before speaking, and it skips
                            // a null result from a failed read.
                            SpeechConfig testConfig = saveRateAndPitch();
                            speakTest(testConfig);
                        }
                    }
                    catch (Exception e){
                        AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "update rate", true, e);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            SeekBar pitchBar = findViewById(R.id.configSpeechPitch);
            pitchBar.setProgress(config.getPitch());
            showPitchValue(config.getPitchScale());
            pitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        showPitchValue(progress * 5.0f / 100f);
                        SpeechConfig testConfig = saveRateAndPitch();
                        speakTest(testConfig);
                    }
                    catch (Exception e){
                        AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "update pitch", true, e);
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "speech settings", true, e);
        }
    }

    /**
     * Runs from onReady. Wires the add-language button, then collects the engine's locales into a
     * set ordered by display name. Below Android 5, or when the engine reports no locales, it
     * hides the language, voice and add controls and shows the engine's current language as plain
     * text. Otherwise it passes the sorted set to setupLanguageSpinner.
     */
    private void setupLanguageList(){
        try {
            View addButton = findViewById(R.id.addLanguageButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        // Asks the engine to install voice data.
                        intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(intent);
                    } catch (Exception e) {
                        AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "add lang button", true, e);
                    }
                }
            });

            // The TreeSet orders by LanguageItem.compareTo, so when two locales share a display
            // name only the first one added is kept.
            SortedSet<LanguageItem> items = new TreeSet<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Set<Locale> allLocales = ttsManager.getLocales();
                for (Locale locale : allLocales) {
                    items.add(new LanguageItem(locale));
                }
            }

            if (items.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                // only default language supported
                findViewById(R.id.configSpeechLanguageSelect).setVisibility(View.GONE);
                findViewById(R.id.addLanguageButton).setVisibility(View.GONE); // android 5+ feature only
                findViewById(R.id.configSpeechVoice).setVisibility(View.GONE); // android 5+ feature only
                findViewById(R.id.defaultLanguage).setVisibility(View.VISIBLE);
                String lang = ttsManager.getLanguage();
                ((TextView)findViewById(R.id.defaultLanguage)).setText(lang);
                return;
            }
            setupLanguageSpinner(items);
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "ttsset lang", true, e);
        }
    }

    /**
     * Lists only voices whose locale tag equals the saved language exactly, so with language
     * "en-US" a voice tagged "en-GB" is left out. It preselects the voice stored for that language
     * in the config's voice map. Picking a voice records it under the current language, clears the
     * speaker's ready state and plays a sample, which also saves the config.
     */
    private void populateVoices(){
        try {
            final Spinner voicesSpinner = findViewById(R.id.configSpeechVoice);
            final SpeechConfig speechConfig = SpeechConfigStore.getInstance().getConfig(this);
            List<VoiceItem> items = new LinkedList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Set<Voice> allVoices = ttsManager.getVoices();
                String language = speechConfig.getLanguage();
                for (Voice voice : allVoices) {
                    String tag = voice.getLocale().toLanguageTag();
                    if (tag.equals(language)) {
                        items.add(new VoiceItem(voice));
                    }
                }
            }
            ArrayAdapter<VoiceItem> voiceArrayAdapter = new ArrayAdapter<VoiceItem>(this, R.layout.stream_spinner_item, R.id.streamText, items);
            voiceArrayAdapter.setDropDownViewResource(R.layout.stream_spinner_dropdown_item);
            voicesSpinner.setAdapter(voiceArrayAdapter);

            Map<String, String> voiceMap = speechConfig.getVoices();
            // Null when no voice was stored for this language; the loop then normally finds no
            // item and the spinner stays on its first entry.
            String selVoice = voiceMap.get(speechConfig.getLanguage());
            for (int i = 0; i < voiceArrayAdapter.getCount(); i++) {
                VoiceItem item = voiceArrayAdapter.getItem(i);
                if (item != null && Objects.equals(item.getVoiceName(), selVoice)){
                    voicesSpinner.setSelection(i);
                    break;
                }
            }
            voicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String voiceName = ((VoiceItem)(parent.getAdapter().getItem(position))).getVoiceName();
                        SpeechConfig config = storeVoiceSelection(voiceName);
                        // Lets the sample apply the new voice instead of the one set before.
                        ttsManager.clearReady();
                        speakTest(config);
                    } catch (Exception e) {
                        AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "set stream", true, e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(this, "populate voices", true, e);
        }
    }

    /**
     * Shows the language, voice and add controls, fills the spinner in sorted order and preselects
     * the saved language in three passes: exact tag, then "en-US" when the saved base language is
     * English, then the first item with the same base language. For example, a saved "en-GB" that
     * is missing from the list selects "en-US" if present, and a missing "pt-PT" selects the first
     * "pt-*" entry. If every pass fails, the spinner keeps its first item.
     */
    private void setupLanguageSpinner(SortedSet<LanguageItem> languages) {
        final Spinner langSpinner = findViewById(R.id.configSpeechLanguageSelect);
        findViewById(R.id.configSpeechLanguageSelect).setVisibility(View.VISIBLE);
        findViewById(R.id.addLanguageButton).setVisibility(View.VISIBLE); // android 5+ feature only
        findViewById(R.id.configSpeechVoice).setVisibility(View.VISIBLE); // android 5+ feature only
        findViewById(R.id.defaultLanguage).setVisibility(View.GONE);

        List<LanguageItem> items = new ArrayList<LanguageItem>(languages);
        ArrayAdapter<LanguageItem> arrayAdapter = new ArrayAdapter<LanguageItem>(this, R.layout.stream_spinner_item, R.id.streamText, items);
        arrayAdapter.setDropDownViewResource(R.layout.stream_spinner_dropdown_item);
        langSpinner.setAdapter(arrayAdapter);

        final SpeechConfig speechConfig = SpeechConfigStore.getInstance().getConfig(this);

        // select saved language for spinner. Or similar US language (en-*) if saved language is not found
        boolean found = false;
        for (int i = 0; i < arrayAdapter.getCount(); i++) {
            if (Objects.equals(arrayAdapter.getItem(i).getLanguageTag(), speechConfig.getLanguage())) {
                langSpinner.setSelection(i);
                found = true;
                break;
            }
        }

        // Base language of the saved tag, used by both fallback passes; "en-AU" becomes "en".
        String saveLanguage = stripRegion(speechConfig.getLanguage());

        if (!found){
            String usTag = Locale.US.toLanguageTag();
            if ("en".equalsIgnoreCase(saveLanguage)){
                for (int i = 0; i < arrayAdapter.getCount(); i++) {
                    if (Objects.equals(arrayAdapter.getItem(i).getLanguageTag(), usTag)){
                        langSpinner.setSelection(i);
                        found = true;
                        break;
                    }
                }
            }
        }

        if (!found){ // find again without country
            for (int i = 0; i < arrayAdapter.getCount(); i++) {
                String newLanguageTag = stripRegion(arrayAdapter.getItem(i).getLanguageTag());
                if (Objects.equals(newLanguageTag, saveLanguage)) {
                    langSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Selecting a language saves it at once and rebuilds the voice list for it. populateVoices
        // is reached only from here, so the voice spinner gets its items only after a language
        // selection is reported.
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    final SpeechConfigStore store = SpeechConfigStore.getInstance();
                    final SpeechConfig config = store.getConfig(SpeechSettingsActivity.this);
                    config.setLanguage(((LanguageItem)parent.getAdapter().getItem(position)).getLanguageTag());
                    store.saveConfig(config, SpeechSettingsActivity.this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        populateVoices();
                    }
                } catch (Exception e) {
                    AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "set stream", true, e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Copies the current positions of both bars into the shared config and returns it without
     * saving; the caller persists it through speakSample. Returns null, after logging, if the
     * config or a bar cannot be read.
     */
    private SpeechConfig saveRateAndPitch() {
        try {
            SpeechConfig storedConfig = SpeechConfigStore.getInstance().getConfig(SpeechSettingsActivity.this);
            SeekBar rateBar = findViewById(R.id.configSpeechRate);
            int rate = rateBar.getProgress();
            storedConfig.setRate(rate);
            SeekBar pitchBar = findViewById(R.id.configSpeechPitch);
            int pitch = pitchBar.getProgress();
            storedConfig.setPitch(pitch);
            return storedConfig;
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "speech settings store", true, e);
        }
        return null;
    }

    /**
     * Puts voiceName into the config's voice map under the current language, replacing any earlier
     * choice for that language. It does not save; the speakTest that follows does. The config is
     * returned even when the map update fails.
     */
    private SpeechConfig storeVoiceSelection(String voiceName){
        SpeechConfigStore configStore = SpeechConfigStore.getInstance();
        SpeechConfig config = configStore.getConfig(this);
        try{
            Map<String, String> voices = config.getVoices();
            voices.put(config.getLanguage(), voiceName);
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "store voice sel", true, e);
        }
        return config;
    }

    /**
     * Spinner entry for one locale. toString supplies both the shown label and the sort key: the
     * locale's name written in its own language. compareTo returns 0 on failure, and in a TreeSet
     * that drops the item as a duplicate.
     */
    public class LanguageItem implements Comparable<LanguageItem>{

        private Locale locale;

        public LanguageItem(Locale locale){
            this.locale = locale;
        }

        @Override
        public int compareTo(LanguageItem another) {
            try{
                return this.toString().compareTo(another.toString());
            }
            catch (Exception e){
                return 0;
            }
        }

        @Override
        public String toString() {
            try {
                return locale.getDisplayName(locale);
            } catch (Exception e) {
                // Fallback label, so that display and sorting still work if getDisplayName throws.
                return "ln" + hashCode();
            }
        }

        /**
         * BCP 47 tag of the locale, such as "en-US". This is the value saved as the config
         * language and matched against voice tags in populateVoices.
         */
        public String getLanguageTag(){
            try {
                return locale.toLanguageTag();
            } catch (Exception e) {
                return "l" + hashCode();
            }
        }
    }

    /**
     * Spinner entry for one engine voice: toString gives the shown label, and getVoiceName gives
     * the key stored in the config's voice map.
     */
    public class VoiceItem {

        private Voice voice;

        public VoiceItem(Voice voice){
            this.voice = voice;
        }

        public String toString() {
            if (this.voice == null){
                return "?";
            }
            try {
                if (this.voice.isNetworkConnectionRequired()) {
                    // A voice that needs the network is marked by appending " - " and the
                    // localized voice_required_network text to its name.
                    return this.voice.getName() + " - " + getString(R.string.voice_required_network);
                } else {
                    return this.voice.getName();
                }
            } catch (Exception e) {
                AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "voice string", true, e);
                return "v" + this.voice.hashCode();
            }
        }

        public String getVoiceName() {
            try {
                return voice.getName();
            } catch (Exception e) {
                return "v:" + hashCode();
            }
        }
    }

    /**
     * Plays the short "1 2 3" sample used after slider and voice changes; a null config from a
     * failed read is ignored.
     */
    private void speakTest(SpeechConfig config) {
        if (config != null) {
            speakSample("1 2 3", config);
        }
    }

    /**
     * Order matters here: the config is saved first, then applyConfig makes the speaker take up
     * the stored settings, and only then is the text spoken with the same config.
     */
    private void speakSample(String text, SpeechConfig config) {
        try {

            SpeechConfigStore configStore = SpeechConfigStore.getInstance();
            configStore.saveConfig(config, SpeechSettingsActivity.this);
            ttsManager.applyConfig();

            ttsManager.testSpeak(text, config);
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "testspk", true, e);
        }
    }

    /**
     * Both labels use the config_speech_rate_value format with a float scale, for example 1.0 for
     * progress 20.
     */
    private void showPitchValue(float pitchScale) {
        TextView pitchValueText = findViewById(R.id.configSpeechPitchValue);
        pitchValueText.setText(getResources().getString(R.string.config_speech_rate_value, pitchScale));
    }

    private void showRateValue(float rateScale) {
        TextView rateValueText = findViewById(R.id.configSpeechRateValue);
        rateValueText.setText(getResources().getString(R.string.config_speech_rate_value, rateScale));
    }

    /**
     * Sets up the layout, the toolbar with the speech icon as up indicator, the two bars and three
     * buttons. The speaker is not created here but in onResume, which the test button depends on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_config_speech);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_speech_32dp);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            final AnalyticsLoggerHolder logger = AnalyticsLoggerHolder.getInstance();
            final SpeechConfigStore configStore = SpeechConfigStore.getInstance();
            setupRateAndPitch();

            // handle test button
            View testButton = findViewById(R.id.configSpeechTestButton);
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SpeechConfig config = configStore.getConfig(SpeechSettingsActivity.this);
                        // Replays the already stored config with a longer sample; speakSample
                        // saves it again unchanged before speaking.
                        speakSample("1 2 3 4 5", config);
                    } catch (Exception e) {
                        logger.logException(SpeechSettingsActivity.this, "test speech settings", true, e);
                    }
                }
            });

            // handle open settings button
            View openSettingsButton = findViewById(R.id.configAdvancedSettingsButton);
            openSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        openTtsSettings();
                    } catch (Exception e) {
                        logger.logException(SpeechSettingsActivity.this, "tts settings", true, e);
                    }
                }
            });

            // handle voice assistant settings button
            View voiceSettingsButton = findViewById(R.id.configVoiceAssistSettingsButton);
            voiceSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SpeechSettingsActivity.this, VoiceAssistSettingsActivity.class);
                    startActivity(intent);
                }
            });
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "create speech settings", true, e);
        }

    }

    /**
     * onPause also calls shutdown, so this may run on a speaker that has already been shut down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (ttsManager != null) {
                ttsManager.shutdown();
            }
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(this, "tts shutdown", true, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, is left to AppCompatActivity.
        return super.onOptionsItemSelected(item);
    }

    // when this activity looses focus
    protected void onPause(){
        // Releases the speaker each time the screen leaves the foreground; onResume creates a new
        // one.
        super.onPause();
        try {
            if (ttsManager != null) {
                ttsManager.shutdown();
            }
        }
        catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "storing call settings", true, e);
        }
    }

    // when this activity resumes focus
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A new speaker is built on every resume because onPause shut down the previous one,
            // and the bars are reset from the stored config.
            initTts();
            setupRateAndPitch();
        }
        catch (Exception e){
            AnalyticsLoggerHolder.getInstance().logException(SpeechSettingsActivity.this, "resuming settings activity", true, e);
        }
    }


}
