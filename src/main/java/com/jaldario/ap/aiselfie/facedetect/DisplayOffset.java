/*
 * Holds two shared, mutable offset points, one for landscape and one for portrait. Callers fetch
 * the instance for the current orientation and then read or set its x and y, both of which start
 * at zero.
 */
package com.jaldario.ap.aiselfie.facedetect;

public class DisplayOffset {
    private static final DisplayOffset LANDSCAPE = new DisplayOffset();
    private static final DisplayOffset PORTRAIT = new DisplayOffset();
    private int offsetX;
    private int offsetY;

    public static DisplayOffset getLandscape() {
        return LANDSCAPE;
    }

    public static DisplayOffset getPortrait() {
        return PORTRAIT;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }
}
