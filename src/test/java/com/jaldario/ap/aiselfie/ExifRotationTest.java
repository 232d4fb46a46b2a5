/*
 * Checks ExifRotation for all eight EXIF orientations and through both entry points, writing small
 * JPEGs with a chosen orientation through MediaPhotos. The Uri entry point is tried on a photo
 * added to the media provider and on a path that does not exist.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.jaldario.ap.aiselfie.edit.ExifRotation;
import com.jaldario.ap.aiselfie.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExifRotationTest {

    @Test
    public void eachOrientationGivesItsClockwiseTurnMirrorsTheirRotationPart() throws Exception {
        // orientation, degrees: upright, mirrored, 180, mirrored 180, transpose, 90, transverse, 270
        int[][] cases = {{1, 0}, {2, 0}, {3, 180}, {4, 180}, {5, 270}, {6, 90}, {7, 90}, {8, 270}};
        // Each case writes a fresh 20x10 JPEG tagged with that orientation.
        for (int[] c : cases) {
            File file = MediaPhotos.jpeg(MediaPhotos.quadrants(20, 10), c[0]);
            // The Bitmap argument is null, which works because readRotation never reads it.
            assertEquals("orientation " + c[0], c[1], ExifRotation.readRotation(null, new ExifInterface(file.getPath())).rotation);
        }
    }

    @Test
    public void readsThroughTheContentResolverAndTakesUnreadableAsUpright() throws Exception {
        Host.setUp(1, false, AppTest.image("face.jpg"));
        Context context = RuntimeEnvironment.getApplication();
        Uri turned = MediaPhotos.add("AI_SELFIE_20240101_1000_00000.jpg", MediaPhotos.quadrants(20, 10), 8);
        // Orientation 8 stored through the provider comes back as 270 by way of the
        // ContentResolver stream.
        assertEquals(270, ExifRotation.readRotation(null, context, turned).rotation);

        // The missing file makes the Uri path fail, and the catch in readRotation turns that into
        // 0.
        assertEquals(0, ExifRotation.readRotation(null, context, Uri.fromFile(new File("/no/such.jpg"))).rotation);
    }
}
