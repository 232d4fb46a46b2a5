/*
 * Wraps an Android TextToSpeech engine and a MediaPlayer to speak prompts and play bundled sounds.
 * init creates the engine, using the Google engine package when it is installed, and reports
 * readiness through TtsListener. speakQueued and playEmbedded hand work to one single-thread
 * worker and drop a request while a task is running, so prompts don't pile up. Before each
 * utterance the current SpeechConfig supplies pitch, rate and stream, and the voice is set once
 * per engine. shutdown releases the engine, the worker and the player.
 */
package com.jaldario.ap.aiselfie.speech;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.jaldario.ap.aiselfie.AnalyticsLoggerHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TtsSpeaker {

    public interface TtsListener {
        void onReady();
        void onError();
    }
    private SpeechConfigStore configStore;

    private TextToSpeech tts;

    private Context context;

    private AnalyticsLoggerHolder logger;

    /**
     * Static, so all instances share it: null means not yet checked, and resetCache forces a new
     * package lookup.
     */
    private static Boolean googleTtsAvailable;

    private MediaPlayer player;

    /**
     * One thread with an unbounded queue, created on first use and dropped by shutdown.
     */
    private ThreadPoolExecutor executor;

    private TtsListener listener;

    /**
     * True once applyVoice has set the voice, pitch and rate for the current engine; while it is
     * true applyVoice returns at once.
     */
    private boolean ready;


    /**
     * Runs on the worker thread. The text is skipped while the engine is still speaking; otherwise
     * it reloads the config, applies pitch, rate and voice, then speaks at full volume on the
     * configured stream, flushing anything queued in the engine.
     */
    private void speakIfIdle(final String text) {

        try {
            if (tts != null) {
                if (!tts.isSpeaking()) {
                    SpeechConfig cfg = applyConfig();
                    applyVoice(cfg);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(cfg.getStream()));
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        } catch (Exception e) {
            logger.logException(context, "announce sync", true, e);
        }
    }

    /**
     * Reads the cached config on each call, so a saved change of pitch or rate takes effect on the
     * next utterance; needs an engine created by init.
     */
    public SpeechConfig applyConfig() {
        SpeechConfig cfg = configStore.getConfig(context);
        tts.setPitch(cfg.getPitchScale());
        tts.setSpeechRate(cfg.getRateScale());
        return cfg;
    }

    /**
     * Used by applyVoice with the config it was given instead of reloading it.
     */
    private SpeechConfig applyPitchAndRate(SpeechConfig cfg) {
        tts.setPitch(cfg.getPitchScale());
        tts.setSpeechRate(cfg.getRateScale());
        return cfg;
    }

    /**
     * A core and maximum size of 1 means tasks run one at a time; it is created again after
     * shutdown has cleared it.
     */
    private ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }
        return executor;
    }


    public TtsSpeaker(Context context, AnalyticsLoggerHolder logger, SpeechConfigStore configStore, TtsListener listener) {
        this.context = context;
        this.logger = logger;
        this.configStore = configStore;
        this.listener = listener;
    }

    /**
     * getApplicationInfo throws for an unknown package, and any exception counts as not installed.
     */
    public static boolean isPackageInstalled(Context context,String pkgname) {
        try {
            context.getPackageManager().getApplicationInfo(pkgname, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The result is cached until resetCache, so a package installed later is not noticed.
     */
    public static boolean isGoogleTtsInstalled(Context context) {
        if (googleTtsAvailable == null) {
            googleTtsAvailable =  isPackageInstalled(context,"com.google.android.tts");
        }

        return googleTtsAvailable;
    }

    public static void resetCache() {
        googleTtsAvailable = null;
    }

    /**
     * getActiveCount is zero only when no task is running, so a request made during a task is
     * dropped rather than queued. speak returns before the audio ends, so the task is short and
     * the isSpeaking check in speakIfIdle skips text while audio still plays.
     */
    public synchronized void speakQueued(final String text) {

        if (getExecutor().getActiveCount() == 0) {
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    speakIfIdle(text);
                }
            });

        }
    }

    /**
     * Collects the distinct locales of the engine's voices; returns an empty set when the engine
     * reports none or throws, for example before init.
     */
    public Set<Locale> getLocales() {
        Set<Locale> locales = new HashSet<>();

        try {
            Set<Voice> voices = tts.getVoices();
            if (voices == null) {
                return Collections.emptySet();
            }
            for (Voice voice: voices) {
                locales.add(voice.getLocale());
            }
        } catch (Exception e) {
        }

        return locales;
    }

    public Set<Voice> getVoices() {
        try {
            return tts.getVoices();
        } catch (Exception e) {
            return Collections.emptySet();
        }
    }

    /**
     * Gives the language name in the device locale, for example "English" for an en-US voice, or
     * "?" on any exception, such as no engine or no current voice.
     */
    public String getLanguage() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return tts.getVoice().getLocale().getDisplayLanguage();
            } else {
                return tts.getLanguage().getDisplayLanguage();
            }
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Does nothing if an engine already exists; a null engine name lets Android pick the default
     * engine. The listener is called later from the engine's init callback, and any status other
     * than ERROR counts as ready.
     */
    public void init() {
        if (tts == null) {

            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    try {
                        if(status != TextToSpeech.ERROR) {
                            listener.onReady();
                        } else {
                            listener.onError();
                            logger.logError(context, "initializing tts engine" + status, false);
                        }
                    } catch (Exception e) {
                        logger.logException(context," tse init",true,e);
                    }
                }




            },isGoogleTtsInstalled(context) ? "com.google.android.tts" :null);
        }
    }

    /**
     * Unlike isGoogleTtsInstalled, this asks the live engine for its installed engines; it returns
     * false when there is no engine or the call throws.
     */
    public boolean hasGoogleEngine(Context context) {
        try {
            List<TextToSpeech.EngineInfo> engines = tts.getEngines();
            if (engines != null) {
                for (TextToSpeech.EngineInfo engine: engines) {
                    if ("com.google.android.tts".equals(engine.name)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Shares the speech worker, so a sound is skipped while an utterance task runs. A new player
     * starts only after the previous one has stopped, which is then released.
     */
    public void playEmbedded(final int id) {
        if (getExecutor().getActiveCount() == 0) {
            getExecutor().execute(new Runnable() {
                public void run() {
                    try {
                        // Locks on the speaker so shutdown cannot release the player between the
                        // isPlaying check and the new create.
                        synchronized (TtsSpeaker.this) {
                            if (player == null || !player.isPlaying()) {
                                if (player != null) {
                                    player.release();
                                }
                                // MediaPlayer.create returns null on failure, in which case start
                                // throws and the exception is logged.
                                player = MediaPlayer.create(context, id);
                                player.start();
                            }
                        }
                    } catch (Exception e) {
                        logger.logException(context, "play emb", true, e);
                    }
                }
            });
        }
    }

    /**
     * Makes the next applyVoice look up and set the voice again, for example after the voice or
     * language in the config changed.
     */
    public void clearReady() {
        ready = false;
    }

    /**
     * Finds the voice name stored for the config's language, looks for an engine voice with
     * exactly that name and sets it. With voices {en-US=x} and language en-US, voice x is set;
     * with no stored name or no match, the engine default stays. A failed setVoice or an exception
     * returns false and leaves ready false, so the next call tries again.
     */
    public boolean applyVoice(SpeechConfig cfg)  {

        if (ready) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
               String voicename = cfg.getVoices().get(cfg.getLanguage());
               if (voicename != null) {
                   Set<Voice> voices = tts.getVoices();
                   Voice requestedVoice = null;
                   if (voices != null) {
                       for (Voice voice : voices) {
                           if (voice.getName().equals(voicename)) {
                               requestedVoice = voice;
                               break;
                           }
                       }
                   }
                   if (requestedVoice != null) {
                       if (tts.setVoice(requestedVoice) != TextToSpeech.SUCCESS) {
                           return false;
                       }
                   } //else  skip and use default instead
               }
            } catch (Exception e) {
                AnalyticsLoggerHolder.getInstance().logException(context,"apply voice", true, e);
                return false;
            }
        }
        // Pitch and rate are applied here only on the first successful pass; speakIfIdle reapplies
        // them through applyConfig each time.
        ready = true;
        applyPitchAndRate(cfg);
        return true;
    }

    /**
     * After shutdown, init creates a fresh engine, which gets the configured voice again. The
     * worker ends after its queued tasks, and the last player is released.
     */
    public void shutdown() {

        if (tts != null) {
            this.tts.shutdown();
            this.tts = null;
        }
        ready = false;
        // The executor and player are cleared under the lock that playEmbedded's task holds, so a
        // task still running cannot use the player after its release.
        synchronized (this) {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    /**
     * Speaks with the given config instead of the stored one, directly on the caller's thread,
     * without the worker or the isSpeaking check; the time-based utterance id differs for each
     * request. Because applyVoice returns early while ready, a different voice in cfg takes effect
     * only after clearReady.
     */
    public void testSpeak(String text, SpeechConfig cfg) {
        try {
            HashMap<String,String> params = new HashMap<>();
            tts.setPitch(cfg.getPitchScale());
            tts.setSpeechRate(cfg.getRateScale());
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + System.currentTimeMillis());
            applyVoice(cfg);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        } catch (Exception e) {
            logger.logException(context,"test eng", true, e);
        }
    }
}
