package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.jaldario.ap.aiselfie.host.Host;
import com.jaldario.ap.aiselfie.photo.Photo;
import com.jaldario.ap.aiselfie.photo.PhotoLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoLoaderTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp(1, false, AppTest.image("face.jpg"));
    }

    private static List<Uri> loaded() {
        List<Uri> uris = new ArrayList<>();
        for (Photo photo : new PhotoLoader().loadPhotos(RuntimeEnvironment.getApplication())) {
            uris.add(photo.getUri());
        }
        return uris;
    }

    @Test
    public void nothingStoredGivesAnEmptyList() {
        assertTrue(loaded().isEmpty());
    }

    @Test
    public void onlyNamesStartingWithThePrefixNewestToTheMillisecondFirst() throws Exception {
        String[] names = {"AI_SELFIE_20240101_1000_05001.jpg", "IMG_AI_SELFIE_20250101.jpg",
                "AI_SELFIE_20231231_2359_59999.jpg", "AI_SELFIE_20240101_1000_05002.jpg", "PXL_20250101.jpg"};
        List<Uri> uris = new ArrayList<>();
        for (String name : names) {
            uris.add(MediaPhotos.add(name, MediaPhotos.quadrants(20, 10), 0));
        }
        assertEquals(List.of(uris.get(3), uris.get(0), uris.get(2)), loaded());
    }
}
