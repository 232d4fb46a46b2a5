/*
 * Wraps the camera's supported picture and preview sizes in CameraSize value objects. These
 * compare by width and height, so they can be matched or kept in hash-based collections. Each call
 * reads fresh parameters from the given open camera and returns a new list in the order the camera
 * reports.
 */
package com.jaldario.ap.aiselfie.common;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class CameraSizeProvider {
    public List<CameraSize> getPictureSizes(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        List<CameraSize> sizes = new ArrayList<CameraSize>();
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            sizes.add(new CameraSize(size));
        }
        return sizes;
    }

    public List<CameraSize> getPreviewSizes(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        List<CameraSize> sizes = new ArrayList<CameraSize>();
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            sizes.add(new CameraSize(size));
        }
        return sizes;
    }

    /**
     * Plain width and height copy of a Camera.Size that does not depend on a camera instance.
     */
    public static class CameraSize {
        public int height;
        public int width;

        public CameraSize(Camera.Size size) {
            this.width = size.width;
            this.height = size.height;
        }

        /**
         * Order of sides matters: 1280x720 and 720x1280 are not equal.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CameraSize)) {
                return false;
            }
            CameraSize other = (CameraSize) o;
            return (this.width == other.width) && (this.height == other.height);
        }

        /**
         * Equal sizes give equal hashes, as equals requires.
         */
        @Override
        public int hashCode() {
            return this.width * 32713 + this.height;
        }
    }
}
