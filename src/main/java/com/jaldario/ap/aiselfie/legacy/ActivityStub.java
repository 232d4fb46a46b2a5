package com.jaldario.ap.aiselfie.legacy;

/**
 * Placeholder whose only method always throws.
 */
public class ActivityStub {

    public void start()
    {
        // throw null raises a NullPointerException, so every call fails.
        throw null;
    }

}
