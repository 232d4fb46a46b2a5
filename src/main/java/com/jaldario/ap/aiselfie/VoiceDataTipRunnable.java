/*
 * Builds and shows the voice data dialog on the UI thread, where TtsInstallHelper posts it. It
 * fills in the language name and wires the install button to VoiceDataInstallClickListener. That
 * listener reads this runnable's activity field to start the install screen and log analytics.
 */
package com.jaldario.ap.aiselfie;

import android.app.Activity;
import android.widget.TextView;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class VoiceDataTipRunnable implements Runnable {
    final Activity activity;
    final String languageName;


    VoiceDataTipRunnable(TtsInstallHelper helpInstaller, Activity activity, String languageName) {
        this.activity = activity;
        this.languageName = languageName;
    }

    @Override
    public void run() {
        try {
            View customView = activity.getLayoutInflater().inflate(R.layout.tooltip_voice_install, null);
            TextView voicesFor = customView.findViewById(R.id.voicesForLanguageTxt);
            // The name arrives already resolved for display from TtsInstallHelper, so it is shown
            // as is.
            voicesFor.setText(languageName);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
            builder.setView(customView);
            final AlertDialog dialog = builder.show();
            View installVoicesButton = customView.findViewById(R.id.installVoicesButton);
            // The listener needs this runnable, for its activity, and the shown dialog, so it can
            // only be created after show() returns.
            installVoicesButton.setOnClickListener(new VoiceDataInstallClickListener(this, dialog));
        } catch (Exception e) {
            AnalyticsLoggerHolder.getInstance().logException(activity, "voice data tip", true, e);
        }
    }
}
