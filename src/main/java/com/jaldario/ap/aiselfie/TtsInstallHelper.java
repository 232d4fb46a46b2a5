/*
 * Shows dialogs that guide the user to install a speech engine or voice data. Each entry point
 * first stamps the current time as the TTS install time in the stored SpeechConfig. It then posts
 * the dialog work with runOnUiThread, so it can be called from any thread. The engine tip builds
 * its dialog inline, while the voice data tip hands it to VoiceDataTipRunnable. In both, the
 * button closes the dialog, opens the target screen and logs an analytics event, and errors at
 * each stage are reported under their own message.
 */
package com.jaldario.ap.aiselfie;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.jaldario.ap.aiselfie.speech.SpeechConfig;
import com.jaldario.ap.aiselfie.speech.SpeechConfigStore;
import com.jaldario.ap.aiselfie.speech.TtsSpeaker;

import java.util.Locale;

public class TtsInstallHelper {
    /**
     * Calls TtsSpeaker.resetCache only after startActivity returns. If startActivity throws, the
     * reset is skipped and a non-fatal error is logged.
     */
    private void openTtsInPlayStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
            TtsSpeaker.resetCache();
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(activity, "Error going to google tts", false, e);
        }
    }


    /**
     * Показывает подсказку с кнопкой, открывающей play store, чтобы пользователь установил гугловский движок речи
     */
    public void showEngineTip(final Activity activity) {
        try {
            SpeechConfig cfg = SpeechConfigStore.getInstance().getConfig(activity);
            // Saved before the dialog is posted, so the timestamp is stored even if building the
            // dialog fails later.
            cfg.setTtsInstallTime(System.currentTimeMillis());
            SpeechConfigStore.getInstance().saveConfig(cfg, activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Inflated with no parent, because setView makes the AlertDialog its
                        // container.
                        final View customView = activity.getLayoutInflater().inflate(R.layout.tooltip_engine_install, null);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
                        builder.setView(customView);
                        // show() returns the dialog, which the button listener needs in order to
                        // dismiss it.
                        final AlertDialog dialog = builder.show();
                        View installVoicesButton = customView.findViewById(R.id.installVoicesButton);
                        installVoicesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    dialog.dismiss();
                                    // openTtsInPlayStore catches its own errors and returns
                                    // normally, so this event is logged even when opening the
                                    // store failed.
                                    openTtsInPlayStore(activity);
                                    new AnalyticsLogger().logOpenGttsInstall(activity);
                                } catch (Exception e) {
                                    AnalyticsLoggerHolder.getInstance().logException(activity, "open engine tip", true, e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        AnalyticsLoggerHolder.getInstance().logException(activity, "engine tip", true, e);
                    }
                }
            });

        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(activity, "engine tip start", true, e);
        }

    }

    /**
     * Показывает инструкцию о том, как скачать голосовые данные для TTS, с кнопкой, открывающей нужный экран
     */
    public void showVoiceDataTip(String language, final Activity activity) {
        try {
            SpeechConfig cfg = SpeechConfigStore.getInstance().getConfig(activity);
            cfg.setTtsInstallTime(System.currentTimeMillis());
            SpeechConfigStore.getInstance().saveConfig(cfg, activity);
            // Turns the language tag into a name in the device's default locale; for example, "de"
            // on an English device gives "German".
            final String languageName = Locale.forLanguageTag(language).getDisplayName();

            // The runnable receives the readable name, not the tag.
            activity.runOnUiThread(new VoiceDataTipRunnable(this, activity, languageName));
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(activity, "voice data tip start", true, e);
        }
    }
}
