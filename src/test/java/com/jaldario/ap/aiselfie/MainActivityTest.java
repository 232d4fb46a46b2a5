/*
 * Robolectric tests of the three ways the launch activity can end. A granted camera permission
 * starts the live preview. A failing camera set-up shows an error toast and never starts the
 * preview. A refused permission shows a snackbar. Each test resets app and host state in setUp and
 * builds the activity through its full lifecycle. Results that arrive later are polled for with
 * AppTest.waitFor.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.jaldario.ap.aiselfie.host.Host;
import com.jaldario.ap.aiselfie.host.HostCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before Host.setUp, so each test starts from the same app state whatever an earlier
        // test left behind.
        AppTest.resetApp();
        Host.setUp(2, true, AppTest.image("face.jpg"));
    }

    @Test
    public void grantedCameraOpensLivePreviewAsFirstLaunch() throws Exception {
        // The permission is granted before the activity is built, so start-up finds it already
        // held and asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The next activity is started asynchronously, so the test polls for it rather than
        // reading it once.
        Intent next = AppTest.waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(LivePreviewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FIRST_LAUNCH", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedSetUpShowsItsErrorAndFinishesWithoutThePreview() throws Exception {
        // Replaces the camera that setUp installed with one whose set-up fails. The permission is
        // still granted, so the failure comes from set-up and not from the permission path.
        HostCamera.install(0, false, "", "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Could not find requested camera.", AppTest.waitFor(ShadowToast::getTextOfLatestToast));
        assertTrue(activity.isFinishing());
        // Waiting and then draining the main looper gives a late start time to be recorded, so the
        // null below shows that the preview was never started.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deniedCameraShowsSnackbarWhoseOkFinishes() throws Exception {
        // No permission is granted here, so building the activity makes it request the camera
        // permission.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // The denial is delivered by calling the callback directly with the recorded request code
        // and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Lets the snackbar posted by the denial be shown before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.permissions_not_granted), text.getText().toString());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(activity.isFinishing());
    }
}
