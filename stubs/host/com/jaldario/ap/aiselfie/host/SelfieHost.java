// Host example (not app code, not a test): the start, see README.
package com.jaldario.ap.aiselfie.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.jaldario.ap.aiselfie.LivePreviewActivity;
import com.jaldario.ap.aiselfie.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start (a host example, not a test): runs the app under Robolectric as a phone would, with
 * the camera looking at the image given as -Dimage=FILE. It launches MainActivity with CAMERA
 * granted, follows it to LivePreviewActivity, feeds -Dframes camera frames (default 12) and prints
 * each screen opened and each text spoken; -Dpng=FILE writes a picture of the live preview.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfieHost {

    @Test
    public void run() throws Exception {
        Host.setUp(2, true, BitmapFactory.decodeFile(System.getProperty("image")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = nextScreen(main, 20000);

        // Robolectric only records the intent MainActivity started, so the host builds the next
        // screen itself, and MainActivity is not paused or stopped as on a phone.
        Activity live = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup().get();
        Host.showSurfaces(live);
        Host.speechReady(TextToSpeech.SUCCESS);
        int spoken = 0;
        int frames = Integer.getInteger("frames", 12);
        for (int frame = 0; frame < frames && HostCamera.deliverFrame(); frame++) {
            nextScreen(live, 1500);
            // Robolectric's engine only records spoken text and does not play it, so the text is
            // read back from the shadow and printed.
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            List<String> texts = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
            for (; spoken < texts.size(); spoken++) {
                System.out.println("spoken: " + texts.get(spoken));
            }
        }
        String png = System.getProperty("png");
        if (png != null) {
            View screen = live.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png);
        }
    }

    /**
     * Runs the main looper for up to the given time and prints the screen the activity opens, if any.
     */
    private static Intent nextScreen(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("screen: " + (next.getComponent() != null
                        ? next.getComponent().getShortClassName() : next.getAction()));
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
