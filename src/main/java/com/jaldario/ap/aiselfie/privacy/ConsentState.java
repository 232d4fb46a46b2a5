/*
 * A single shared instance holds the consent choices; the privacy presenter loads the
 * non-personalized flag into it from preferences and changes it when the user picks a radio
 * button.
 */
package com.jaldario.ap.aiselfie.privacy;

public class ConsentState {

    /**
     * Created when the class loads, so getInstance never returns null and every caller sees the
     * same flags.
     */
    private static final ConsentState INSTANCE = new ConsentState();
    private boolean nonPersonalized = false;
    private boolean accepted = false;


    public static ConsentState getInstance() {
        return INSTANCE;
    }

    public boolean getAccepted() {
        return accepted;
    }

    public boolean getNonPersonalized() {
        return nonPersonalized;
    }

    public void setDecided(boolean decided) {

    }

    public void setNonPersonalized(boolean nonPersonalized) {
        this.nonPersonalized = nonPersonalized;
    }
}
