/*
 * Keeps the face target positions, one x/y pair for landscape and one for portrait, in the default
 * shared preferences. loadFaceDest reads them into a cached object once, defaulting each value to
 * 0, and later calls return that cache. saveFaceDest replaces the cache and writes the values on a
 * single background thread. Both methods are synchronized on the shared instance.
 */
package com.jaldario.ap.aiselfie.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaldario.ap.aiselfie.AnalyticsLoggerHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsManager {
    private static final SettingsManager instance = new SettingsManager();
    private ExecutorService executor;
    private AimPreferences faceDest;

    public static SettingsManager getInstance() {
        return instance;
    }

    /**
     * Only the first call reads preferences. Every later call returns the same cached object
     * whatever context is passed, so a caller that changes that object changes it for everyone.
     */
    public synchronized AimPreferences loadFaceDest(Context context) {
        if (faceDest == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            faceDest = new AimPreferences();
            faceDest.setLandscapeX(prefs.getInt("configuration.face.dest.land.x", 0));
            faceDest.setLandscapeY(prefs.getInt("configuration.face.dest.land.y", 0));
            faceDest.setPortraitX(prefs.getInt("configuration.face.dest.x", 0));
            faceDest.setPortraitY(prefs.getInt("configuration.face.dest.y", 0));
        }
        return faceDest;
    }

    /**
     * A single worker thread runs queued saves one at a time, in the order they were submitted.
     */
    public ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * The keys here must match the ones in loadFaceDest. The cache is replaced at once, so a
     * loadFaceDest call just after saving returns the new values; the write runs on the executor.
     */
    public synchronized void saveFaceDest(AimPreferences faceDest, Context context) {
        this.faceDest = faceDest;
        // The task reads the faceDest parameter rather than the field, so it writes this call's
        // values even if a later save has already replaced the cache.
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("configuration.face.dest.land.x", faceDest.getLandscapeX());
                    edit.putInt("configuration.face.dest.land.y", faceDest.getLandscapeY());
                    edit.putInt("configuration.face.dest.x", faceDest.getPortraitX());
                    edit.putInt("configuration.face.dest.y", faceDest.getPortraitY());
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background without reporting the result.
                    edit.apply();
                } catch (Exception e) {
                    // A failure is only logged, and the cache keeps the new values even though
                    // they may not have been stored.
                    AnalyticsLoggerHolder.getInstance().logException(context, "sfacedest async", true, e);
                }
            }
        });
    }
}
