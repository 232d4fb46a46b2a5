/*
 * Reads the camera's supported preview and picture sizes, picks a preview size, then picks a
 * picture size that matches the shape of that preview, and packs both into a CameraConfig. The
 * preview choice has to come first because the picture search compares ratios against it. build
 * also keeps the supported preview sizes in a field, which getPreviewSizes returns later.
 */
package com.jaldario.ap.aiselfie.common;

import android.hardware.Camera;

import com.google.android.gms.common.images.Size;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses the preview and picture sizes from what the camera supports.
 */
public class CameraConfigBuilder {

    /**
     * The default preview area when no wanted size is given or supported.
     */
    private static final int DEFAULT_AREA = 640 * 480;

    private final Size wanted;
    /**
     * This set is replaced on every build. The LinkedHashSet drops duplicate sizes but keeps the
     * camera's order.
     */
    private Set<Size> previewSizes;

    /**
     * wanted may be null, meaning no preview size was chosen.
     */
    public CameraConfigBuilder(Size wanted) {
        this.wanted = wanted;
    }

    /**
     * Uses the wanted preview size if supported, else the supported one closest to 640x480 by area
     * (the first on ties). The picture size is the largest with the preview's aspect ratio, else
     * the largest. Returns null if the camera lists no preview size.
     */
    public CameraConfig build(Camera camera) {
        CameraSizeProvider provider = new CameraSizeProvider();
        previewSizes = new LinkedHashSet<>();
        for (CameraSizeProvider.CameraSize s : provider.getPreviewSizes(camera)) {
            previewSizes.add(new Size(s.width, s.height));
        }
        if (previewSizes.isEmpty()) {
            return null;
        }

        Size preview = null;
        // contains relies on Size equality, so a wanted size matches only when both width and
        // height are exactly the same.
        if (wanted != null && previewSizes.contains(wanted)) {
            preview = wanted;
        } else {
            for (Size s : previewSizes) {
                // The strict < keeps the earlier size on ties. With 1280x720 (area off by 614400)
                // and 800x600 (off by 172800), 800x600 wins.
                if (preview == null || Math.abs(area(s) - DEFAULT_AREA) < Math.abs(area(preview) - DEFAULT_AREA)) {
                    preview = s;
                }
            }
        }

        Size largest = null;
        Size largestSameRatio = null;
        // An empty list leaves both candidates null, so the config gets a null picture size.
        List<CameraSizeProvider.CameraSize> pictureSizes = provider.getPictureSizes(camera);
        for (CameraSizeProvider.CameraSize cs : pictureSizes) {
            Size s = new Size(cs.width, cs.height);
            if (largest == null || area(s) > area(largest)) {
                largest = s;
            }
            // Same ratio when w1 / h1 == w2 / h2, compared without division.
            boolean sameRatio = (long) s.getWidth() * preview.getHeight() == (long) s.getHeight() * preview.getWidth();
            if (sameRatio && (largestSameRatio == null || area(s) > area(largestSameRatio))) {
                largestSameRatio = s;
            }
        }
        return new CameraConfig(preview, largestSameRatio != null ? largestSameRatio : largest);
    }

    /**
     * The supported preview sizes seen by the last build, in the camera's order; null before build.
     */
    public Set<Size> getPreviewSizes() {
        return previewSizes;
    }

    private static long area(Size s) {
        return (long) s.getWidth() * s.getHeight();
    }
}
