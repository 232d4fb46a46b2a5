/*
 * Plain mutable holder of two target points, one per orientation, each kept as separate x and y
 * integers with no validation or range checks.
 */
package com.jaldario.ap.aiselfie.settings;

/**
 * The face target position for each screen orientation, in preview coordinates. (0, 0) means the
 * position was not configured yet.
 */
public class AimPreferences {
    /**
     * Every field defaults to 0, so a fresh instance reads as unconfigured (0, 0) for both
     * orientations.
     */
    private int landscapeX;
    private int landscapeY;
    /**
     * The portrait pair is independent of the landscape pair, and no setter touches the other
     * orientation.
     */
    private int portraitX;
    private int portraitY;

    public int getLandscapeX() {
        return landscapeX;
    }

    public int getLandscapeY() {
        return landscapeY;
    }

    public int getPortraitX() {
        return portraitX;
    }

    public int getPortraitY() {
        return portraitY;
    }

    public void setLandscapeX(int landscapeX) {
        this.landscapeX = landscapeX;
    }

    public void setLandscapeY(int landscapeY) {
        this.landscapeY = landscapeY;
    }

    public void setPortraitX(int portraitX) {
        this.portraitX = portraitX;
    }

    public void setPortraitY(int portraitY) {
        this.portraitY = portraitY;
    }
}
