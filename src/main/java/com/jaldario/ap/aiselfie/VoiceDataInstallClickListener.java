/*
 * Handles the install button of the voice data dialog. It closes the dialog, starts the platform's
 * install-TTS-data action through the activity held by VoiceDataTipRunnable, and logs an
 * "open_voice_inst" event. Any exception, such as no app handling the intent, is reported as a
 * fatal error instead of crashing.
 */
package com.jaldario.ap.aiselfie;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

class VoiceDataInstallClickListener implements View.OnClickListener {
    final VoiceDataTipRunnable runnable;
    final AlertDialog dialog;

    VoiceDataInstallClickListener(VoiceDataTipRunnable runnable, AlertDialog dialog) {
        this.runnable = runnable;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            // Dismissing first closes the dialog even if starting the install screen then throws.
            dialog.dismiss();
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            runnable.activity.startActivity(installIntent);
            new AnalyticsLogger().logOpenVoiceInstall(runnable.activity);
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(runnable.activity, "open voice data tip", true, e);
        }
    }
}
