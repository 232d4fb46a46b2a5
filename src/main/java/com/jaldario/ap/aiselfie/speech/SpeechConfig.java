/*
 * Mutable holder for text-to-speech settings: pitch, rate, volume, audio stream, language, a
 * language-to-voice map, the spoken instruction texts and a few flags. SpeechConfigStore fills it
 * from preferences and writes it back, and TtsSpeaker reads it before speaking. Pitch and rate are
 * kept as integer settings and turned into engine multipliers by their scale getters.
 */
package com.jaldario.ap.aiselfie.speech;

import java.util.Map;

public class SpeechConfig {

    private String language;
    private int pitch;
    private int rate;
    /**
     * Keyed by the language string; TtsSpeaker looks up the voice name stored for the current
     * language.
     */
    private Map<String,String> voices;
    /**
     * SpeechConfigStore loads 0 when nothing was saved under its key.
     */
    private long ttsInstallTime;

    private boolean fallbackEnglish;
    private String upInstruction;

    private String downInstruction;
    private String leftInstruction;
    private String rightInstruction;
    private String smileInstruction;
    private String okInstruction;
    private String noFacesInstruction;
    private int volume;
    /**
     * Audio stream type passed to AudioManager and as the engine's stream parameter; it defaults
     * to TextToSpeech.Engine.DEFAULT_STREAM.
     */
    private int stream;

    public int getStream() {
        return stream;
    }

    public String getLanguage() {
        return language;
    }

    public String getDownInstruction() {
        return downInstruction;
    }

    public String getLeftInstruction() {
        return leftInstruction;
    }

    public String getNoFacesInstruction() {
        return noFacesInstruction;
    }

    public String getOkInstruction() {
        return okInstruction;
    }

    public String getRightInstruction() {
        return rightInstruction;
    }

    public String getSmileInstruction() {
        return smileInstruction;
    }

    public String getUpInstruction() {
        return upInstruction;
    }

    public int getPitch() {
        return pitch;
    }

    /**
     * Turns the integer into a multiplier where 20 gives 1.0, the normal pitch: 5.0 * 20 / 100.
     * The float arithmetic keeps fractions, so 30 gives 1.5 and 10 gives 0.5.
     */
    public float getPitchScale() {
        return 5.0F*pitch/100;
    }

    public int getRate() {
        return rate;
    }

    /**
     * Same mapping as for pitch: 20 gives normal speed 1.0, and 40 gives 2.0.
     */
    public float getRateScale() {
        return 5.0F*rate/100;
    }

    /**
     * Returns the field itself, so changes made by a caller change this config.
     */
    public Map<String,String> getVoices() {
        return voices;
    }

    public long getTtsInstallTime() {
        return ttsInstallTime;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isFallbackEnglish() {
        return fallbackEnglish;
    }

    public void setStream(int stream) {
        this.stream = stream;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setFallbackEnglish(boolean fallbackEnglish) {
        this.fallbackEnglish = fallbackEnglish;
    }

    public void setDownInstruction(String downInstruction) {
        this.downInstruction = downInstruction;
    }

    public void setLeftInstruction(String leftInstruction) {
        this.leftInstruction = leftInstruction;
    }

    public void setNoFacesInstruction(String noFacesInstruction) {
        this.noFacesInstruction = noFacesInstruction;
    }

    public void setOkInstruction(String okInstruction) {
        this.okInstruction = okInstruction;
    }

    public void setRightInstruction(String rightInstruction) {
        this.rightInstruction = rightInstruction;
    }

    public void setSmileInstruction(String smileInstruction) {
        this.smileInstruction = smileInstruction;
    }

    public void setUpInstruction(String upInstruction) {
        this.upInstruction = upInstruction;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    /**
     * Keeps the given map as it is; serializeVoices and applyVoice read it without a null check,
     * and the store passes the map built by parseVoices.
     */
    public void setVoices(Map<String, String> voices) {
        this.voices = voices;
    }

    public void setTtsInstallTime(long ttsInstallTime) {
        this.ttsInstallTime = ttsInstallTime;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }


}
