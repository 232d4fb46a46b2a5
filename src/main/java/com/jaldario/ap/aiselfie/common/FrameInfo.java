/*
 * Immutable value that CameraSource's frame callback builds through the Builder, and that
 * BitmapUtils.toBitmap reads to size and rotate the converted bitmap.
 */
package com.jaldario.ap.aiselfie.common;

/**
 * Describes one preview frame: its size in pixels, the rotation in degrees that makes it upright and
 * an increasing id.
 */
public class FrameInfo {

    private final int width;
    private final int height;
    private final int rotation;
    private final int frameId;

    private FrameInfo(int width, int height, int rotation, int frameId) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.frameId = frameId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFrameId() {
        return frameId;
    }

    /**
     * Each setter returns the builder for chaining. build copies the current values, so one
     * builder can make several FrameInfo objects.
     */
    public static class Builder {
        /**
         * Fields that are never set stay 0, and a zero width or height makes BitmapUtils.toBitmap
         * return null.
         */
        private int width;
        private int height;
        private int rotation;
        private int frameId;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setFrameId(int frameId) {
            this.frameId = frameId;
            return this;
        }

        public FrameInfo build() {
            // The values are not checked, so negative sizes or rotations pass through unchanged.
            return new FrameInfo(width, height, rotation, frameId);
        }
    }
}
