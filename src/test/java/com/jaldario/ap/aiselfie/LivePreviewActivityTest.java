/*
 * End-to-end tests of the live preview screen under Robolectric. Host installs fake cameras whose
 * frames show a chosen Bitmap, and HostCamera pushes frames into the screen's face detection. The
 * results are observed as text spoken by the shadow TextToSpeech, as MediaPlayer clips, or as
 * screens the activity starts. open builds the activity with the FIRST_LAUNCH extra, takes the TTS
 * data-check intent it starts first, shows the preview surfaces, then completes TTS setup with a
 * chosen status. Each test starts from resetApp, so settings, speech texts and the aim come from
 * fresh preferences.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.jaldario.ap.aiselfie.common.AppSettings;
import com.jaldario.ap.aiselfie.common.CameraConfigManager;
import com.jaldario.ap.aiselfie.common.GraphicOverlay;
import com.jaldario.ap.aiselfie.facedetect.DisplayOffset;
import com.jaldario.ap.aiselfie.host.Host;
import com.jaldario.ap.aiselfie.host.HostCamera;
import com.jaldario.ap.aiselfie.speech.SpeechConfig;
import com.jaldario.ap.aiselfie.speech.SpeechConfigStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LivePreviewActivity opened as MainActivity opens it, the camera looking at a photo.
 * With the default target (240,400) of a 480x640 portrait frame the photo's face, shrunk by the
 * checker, spans (155,99)-(243,187).
 */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<LivePreviewActivity> controller;
    private LivePreviewActivity activity;
    /** The TTS data check the screen starts with. */
    private Intent ttsCheck;

    @Before
    public void setUp() throws Exception {
        AppTest.resetApp();
    }

    private void open(int cameras, boolean withFlash, Bitmap scene, boolean firstLaunch, int ttsStatus) {
        Host.setUp(cameras, withFlash, scene);
        Intent intent = new Intent(app, LivePreviewActivity.class).putExtra("FIRST_LAUNCH", firstLaunch);
        controller = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup();
        activity = controller.get();
        // The first started activity is the TTS data check. Popping it here keeps it out of later
        // opened() results and lets two tests answer it.
        ttsCheck = shadowOf(activity).getNextStartedActivity();
        // Tests that pause and resume or recreate the activity must repeat this before frames are
        // sent again.
        Host.showSurfaces(activity);
        // TextToSpeech.ERROR here switches hints to raw clips, as
        // afterTtsErrorTheRawClipPlaysInsteadOfSpeech relies on.
        Host.speechReady(ttsStatus);
    }

    private void open(Bitmap scene) {
        // Defaults: two cameras, a flash, not a first launch, and TTS ready.
        open(2, true, scene, false, TextToSpeech.SUCCESS);
    }

    private static Bitmap face() {
        return AppTest.image("face.jpg");
    }

    /** The photo with its smiling mouth covered by skin colour. */
    private static Bitmap unsmiling() {
        Bitmap scene = face().copy(Bitmap.Config.ARGB_8888, true);
        Paint skin = new Paint();
        // The pixel at (140,70) supplies the skin colour painted over 115..165 by 80..104, so the
        // detector no longer sees a smile.
        skin.setColor(scene.getPixel(140, 70));
        new Canvas(scene).drawRect(115, 80, 165, 104, skin);
        return scene;
    }

    private static Bitmap empty() {
        Bitmap scene = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        // A uniform grey frame has no face, so it yields the no-faces hint.
        scene.eraseColor(Color.GRAY);
        return scene;
    }

    private static void aimAt(int x, int y) {
        // Moves the portrait target in place; later frames are checked against it.
        DisplayOffset.getPortrait().setOffsetX(x);
        DisplayOffset.getPortrait().setOffsetY(y);
    }

    private static List<String> spoken() {
        // Reads the newest TextToSpeech instance, so a recreated activity's engine is the one
        // inspected.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** Sends one frame of the scene and waits for the text it makes the app speak. */
    private static String hint(Bitmap scene) throws InterruptedException {
        // Counting first lets the wait pick out the utterance this frame caused, even when earlier
        // ones exist.
        int before = spoken().size();
        HostCamera.setScene(scene);
        HostCamera.deliverFrame();
        // Only the first new utterance is returned; later ones from the same frame are ignored.
        return AppTest.waitFor(() -> spoken().size() > before ? spoken().get(before) : null);
    }

    /** The class or action of the next screen the activity opened. */
    private String opened() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give their class name and implicit ones their action, so callers
        // compare against either.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void j2FramingHintsSpeakTheTextsOfSpeechConfig() throws Exception {
        open(face());
        SpeechConfig config = SpeechConfigStore.getInstance().getConfig(app);
        config.setRightInstruction("Right a bit");
        config.setSmileInstruction("Say cheese");
        // The target (300,150) lies right of the shrunk face (155,99)-(243,187), while y 150 is
        // inside it, so the right-move text is spoken.
        aimAt(300, 150);
        assertEquals("Right a bit", hint(face()));
        // At (200,150) the target is inside the face box, so only the smile check remains, and the
        // covered mouth triggers it.
        aimAt(200, 150);
        assertEquals("Say cheese", hint(unsmiling()));
    }

    @Test
    public void noFacesIsSpokenAtMostOnceInFiveSeconds() throws Exception {
        open(empty());
        SpeechConfig config = SpeechConfigStore.getInstance().getConfig(app);
        assertEquals(config.getNoFacesInstruction(), hint(empty()));
        // A second empty frame right away must stay silent. The next utterance is the up hint for
        // the face, which sits above the default target at y 400, and only two utterances exist in
        // all.
        HostCamera.deliverFrame();
        assertEquals(config.getUpInstruction(), hint(face()));
        assertEquals(2, spoken().size());
    }

    @Test
    public void afterTtsErrorTheRawClipPlaysInsteadOfSpeech() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every clip reports a length of 1000 ms, so advancing the looper clock by one second
        // completes it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players can be added while the test thread polls, hence the copy-on-write list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open(2, true, face(), false, TextToSpeech.ERROR);
        HostCamera.deliverFrame();
        ShadowMediaPlayer clip = AppTest.waitFor(() -> players.isEmpty() ? null : players.get(0));
        AppTest.waitFor(() -> clip.getState() == ShadowMediaPlayer.State.STARTED);
        // The up clip matches the up hint the default target gives for this face.
        assertEquals(R.raw.cmd_up, clip.getSourceResId());
        // After the TTS error, nothing goes through speech.
        assertTrue(spoken().isEmpty());
        // the next clip, after this one has ended, releases it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The clip completes only once its 1000 ms have passed on the looper clock.
        AppTest.waitFor(() -> clip.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        HostCamera.deliverFrame();
        AppTest.waitFor(() -> players.size() > 1 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
        // The first clip is released only when the second one starts, not when it completes.
        assertEquals(ShadowMediaPlayer.State.END, clip.getState());
    }

    @Test
    public void aFrameWhoseDetectionFailsLetsTheNextFrameGiveItsHint() throws Exception {
        open(face());
        // A 16-byte frame whose detection fails must not block the hint of the following face
        // frame.
        HostCamera.deliverFrame(new byte[16]);
        assertEquals(SpeechConfigStore.getInstance().getConfig(app).getUpInstruction(), hint(face()));
    }

    @Test
    public void firstLaunchSpeaksTheAimInstructions() throws Exception {
        // With FIRST_LAUNCH true, the aim instructions are the first utterance, before any frame
        // is sent.
        open(2, true, face(), true, TextToSpeech.SUCCESS);
        assertEquals(activity.getString(R.string.aim_face_instructions),
                AppTest.waitFor(() -> spoken().isEmpty() ? null : spoken().get(0)));
    }

    @Test
    public void j3PerfectFramingShootsABurstOfPhotoCountPicturesAndOpensTheGallery() throws Exception {
        open(face());
        // Changes the cached settings object the activity reads, so the burst takes two pictures.
        CameraConfigManager.getInstance().getSettings(app).setPhotoCount(2);
        // (200,150) falls inside the shrunk face, which smiles, so the first frame is Perfect and
        // shoots.
        aimAt(200, 150);
        HostCamera.deliverFrame();
        assertEquals(PhotoGalleryActivity.class.getName(), AppTest.waitFor(this::opened));
        // One shutter sound per picture in the burst.
        assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        // Every saved photo must equal the last picture the fake camera produced, byte for byte.
        byte[] picture = HostCamera.lastPicture();
        // The provider writes arrive in the background; savedPhotos returns null on a read
        // failure, which keeps the wait going.
        AppTest.waitFor(() -> {
            List<byte[]> saved = savedPhotos();
            return saved != null && saved.size() == 2
                    && saved.stream().allMatch(photo -> Arrays.equals(picture, photo));
        });
        // turned by its EXIF as the gallery turns it, the 1280x960 picture is portrait and upright
        Bitmap photo = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        // Turning by the EXIF rotation makes the 1280x960 landscape picture a 960x1280 portrait
        // one.
        Matrix turn = new Matrix();
        turn.postRotate(new ExifInterface(new ByteArrayInputStream(picture)).getRotationDegrees());
        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), turn, true);
        assertEquals(960, photo.getWidth());
        assertEquals(1280, photo.getHeight());
        // Re-detecting a face in the turned picture, converted to NV21, checks that it is upright
        // and not only sized right.
        Task<List<Face>> faces = FaceDetection.getClient(new FaceDetectorOptions.Builder().build()).process(
                InputImage.fromByteBuffer(ByteBuffer.wrap(HostCamera.toNv21(photo)), 960, 1280, 0, InputImage.IMAGE_FORMAT_NV21));
        assertEquals(1, AppTest.waitFor(() -> faces.isComplete() ? faces.getResult() : null).size());
    }

    /** The files of the AI_SELFIE photos in the media provider, null while one cannot be read. */
    private List<byte[]> savedPhotos() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<byte[]> photos = new ArrayList<>();
        // Reads the id, display name and relative path of every image row.
        try (Cursor rows = app.getContentResolver().query(images, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            while (rows.moveToNext()) {
                // A wrong name or folder fails the test at once instead of letting waitFor keep
                // polling.
                assertTrue(rows.getString(1).matches("AI_SELFIE_[0-9_]+\\.jpg"));
                assertEquals("DCIM/AI_SELFIE", rows.getString(2));
                try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(images, rows.getLong(0)))) {
                    photos.add(in.readAllBytes());
                }
            }
        } catch (IOException e) {
            // Returning null makes waitFor poll again.
            return null;
        }
        return photos;
    }

    @Test
    public void j4DraggingTheTargetMovesSavesAndDrawsItWithinTheMargins() throws Exception {
        open(face());
        // Waiting for a first hint means a frame has passed through detection before the overlay
        // is touched.
        hint(face());
        GraphicOverlay overlay = activity.findViewById(R.id.fireFaceOverlay);
        Canvas screen = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(screen);
        // The scale factors convert preview coordinates into overlay pixels, so touches are
        // written in preview terms.
        float sx = overlay.getWidthScaleFactor();
        float sy = overlay.getHeightScaleFactor();
        // A press at (240,250), 150 above the target at (240,400), does not grab it, and the
        // target stays where it was.
        touch(overlay, MotionEvent.ACTION_DOWN, 240 * sx, 250 * sy);
        touch(overlay, MotionEvent.ACTION_UP, 300 * sx, 300 * sy);
        assertEquals(400, DisplayOffset.getPortrait().getOffsetY());
        // A press at (260,380), near the target, grabs it. Dropping it at (470,20) ends at
        // (380,100), kept 100 inside the right edge of the 480-wide frame and 100 below the top.
        touch(overlay, MotionEvent.ACTION_DOWN, 260 * sx, 380 * sy);
        touch(overlay, MotionEvent.ACTION_UP, 470 * sx, 20 * sy);
        assertEquals(380, DisplayOffset.getPortrait().getOffsetX());
        assertEquals(100, DisplayOffset.getPortrait().getOffsetY());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The new aim reaches preferences in the background, hence the poll.
        AppTest.waitFor(() -> prefs.getInt("configuration.face.dest.x", 0) == 380
                && prefs.getInt("configuration.face.dest.y", 0) == 100);
        // After redrawing, the target drawable is centred on the new aim in overlay pixels, within
        // one pixel.
        overlay.draw(screen);
        assertEquals(380 * sx, AppSettings.getInstance().getDrawable(0, 0).getBounds().exactCenterX(), 1);
        assertEquals(100 * sy, AppSettings.getInstance().getDrawable(0, 0).getBounds().exactCenterY(), 1);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void j5FlashButtonTogglesTheSavedSettingItsIconAndTheBurstsFlash() throws Exception {
        open(face());
        aimAt(200, 150);
        View flash = activity.findViewById(R.id.flashSetting);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        flash.performClick();
        // The flash setting is stored per camera, camera 0 here.
        assertTrue(prefs.getBoolean("configuration.camera.flash.on_0", false));
        assertTrue(shows(flash, R.drawable.ic_flash_on));
        // Shooting a burst confirms that the camera's flash mode really follows the setting.
        assertEquals("on", burstFlashMode());
        // back from the gallery
        controller.pause().resume();
        // The surfaces must be shown again after resume before frames flow.
        Host.showSurfaces(activity);
        flash.performClick();
        // The default of true in this read makes false prove the setting was written, not just
        // missing.
        assertFalse(prefs.getBoolean("configuration.camera.flash.on_0", true));
        assertTrue(shows(flash, R.drawable.ic_flash_off));
        assertEquals("off", burstFlashMode());
    }

    /** Shoots a burst of the face on the target; the flash mode of its last picture. */
    private String burstFlashMode() throws InterruptedException {
        HostCamera.deliverFrame();
        assertEquals(PhotoGalleryActivity.class.getName(), AppTest.waitFor(this::opened));
        // The mode in effect for the final picture of the burst.
        return HostCamera.lastFlashMode();
    }

    private boolean shows(View button, int icon) {
        // Pixels are compared because getDrawable returns a new drawable object on each call.
        return ((BitmapDrawable) button.getBackground()).getBitmap()
                .sameAs(((BitmapDrawable) activity.getDrawable(icon)).getBitmap());
    }

    @Test
    public void cameraWithoutFlashHidesTheFlashButton() {
        open(2, false, face(), false, TextToSpeech.SUCCESS);
        // Without a flash the button is GONE, taking no space in the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.flashSetting).getVisibility());
    }

    @Test
    public void j6SwitchButtonGoesToTheNextCameraAndRecreates() throws Exception {
        open(face());
        activity.findViewById(R.id.switchCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching recreates the activity; the old instance is destroyed and controller.get()
        // returns the new one.
        assertTrue(activity.isDestroyed());
        // The switch is saved as camera id 1, which the recreated screen opens.
        assertEquals(1, CameraConfigManager.getInstance().getSettings(app).getCameraId());
        Host.showSurfaces(controller.get());
        Host.speechReady(TextToSpeech.SUCCESS);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The recreated screen speaks hints again, so its detection and speech are working.
        assertEquals(SpeechConfigStore.getInstance().getConfig(app).getUpInstruction(), hint(face()));
    }

    @Test
    public void oneCameraHidesTheSwitchButton() {
        open(1, true, face(), false, TextToSpeech.SUCCESS);
        assertEquals(View.GONE, activity.findViewById(R.id.switchCamera).getVisibility());
    }

    @Test
    public void j7SettingsButtonFansTheMenuOutAndBackAndEachButtonOpensItsScreen() {
        open(face());
        View speech = activity.findViewById(R.id.speechSettingsButton);
        View camera = activity.findViewById(R.id.cameraSettingsButton);
        View info = activity.findViewById(R.id.appInfoButton);
        View gallery = activity.findViewById(R.id.photoGalleryButton);
        View settings = activity.findViewById(R.id.settingsButton);
        // After a second of animation, the three buttons sit at increasing offsets above the
        // settings button, taken from the standard_55, standard_105 and standard_155 dimensions.
        settings.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-activity.getResources().getDimension(R.dimen.standard_55), speech.getTranslationY(), 0.5);
        assertEquals(-activity.getResources().getDimension(R.dimen.standard_105), camera.getTranslationY(), 0.5);
        assertEquals(-activity.getResources().getDimension(R.dimen.standard_155), info.getTranslationY(), 0.5);
        settings.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second click folds the menu back to no translation.
        assertEquals(0, speech.getTranslationY() + camera.getTranslationY() + info.getTranslationY(), 0.5);
        View[] buttons = {speech, camera, info, gallery};
        Class<?>[] screens = {SpeechSettingsActivity.class, CameraSettingsActivity.class,
                CustomerSupportActivity.class, PhotoGalleryActivity.class};
        // opened pops one intent per click, so each button must be paired with the screen at the
        // same index.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            assertEquals(screens[i].getName(), opened());
        }
    }

    @Test
    public void j8LowSpeechVolumeShowsAHintWhoseTapRaisesTheStream() {
        open(face());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int stream = SpeechConfigStore.getInstance().getConfig(app).getStream();
        // The volume is only checked when the screen resumes, so the test pauses and resumes after
        // lowering it to 1.
        audio.setStreamVolume(stream, 1, 0);
        controller.pause().resume();
        View lowVolume = activity.findViewById(R.id.lowVolumeInstructions);
        assertEquals(View.VISIBLE, lowVolume.getVisibility());
        lowVolume.performClick();
        // One tap raises the stream from 1 to 2 and hides the hint.
        assertEquals(2, audio.getStreamVolume(stream));
        assertEquals(View.GONE, lowVolume.getVisibility());
    }

    @Test
    public void j9TtsDataWithoutVoicesShowsTheVoiceDataTipWhoseButtonInstallsVoices() {
        open(face());
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, ttsCheck.getAction());
        // A successful data check with an empty voice list opens the tip naming the device's
        // default language.
        shadowOf(activity).receiveResult(ttsCheck, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, new ArrayList<>()));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tip = ShadowDialog.getLatestDialog();
        TextView language = tip.findViewById(R.id.voicesForLanguageTxt);
        assertEquals(Locale.getDefault().getDisplayName(), language.getText().toString());
        tip.findViewById(R.id.installVoicesButton).performClick();
        // The install button starts the TTS data install action.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, opened());
    }

    @Test
    public void ttsDataCheckWithoutResultShowsTheEngineTip() {
        open(face());
        // A cancelled check with no data gives the tip without the language line; its button opens
        // the engine's store page instead.
        shadowOf(activity).receiveResult(ttsCheck, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertNull(tip.findViewById(R.id.voicesForLanguageTxt));
        tip.findViewById(R.id.installVoicesButton).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.tts",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
