/*
 * Loads the face guide drawable once from resources and gives the same object to every caller
 * through a singleton created when the class loads. init and getDrawable lock the same instance,
 * so a read never sees a load that is only half done.
 */
package com.jaldario.ap.aiselfie.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.jaldario.ap.aiselfie.R;

/**
 * Process-wide holder of the face guide drawable. init must run before getDrawable is used.
 */
public class AppSettings {

    private static final AppSettings instance = new AppSettings();

    private Drawable guide;

    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * Loads the guide drawable. Only the first call loads it; later calls do nothing.
     */
    public synchronized void init(Context context) {
        if (guide == null) {
            // Every caller gets this one Drawable object, so bounds set by one caller apply to all
            // of them.
            guide = ContextCompat.getDrawable(context, R.drawable.face_guide);
        }
    }

    /**
     * Returns the shared guide drawable, or null before init. The size is not used: the caller
     * sets the bounds before drawing.
     */
    public synchronized Drawable getDrawable(int width, int height) {
        return guide;
    }
}
