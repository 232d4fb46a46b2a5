/*
 * The per-frame contract that a CameraSource drives; stop ends a detector's work.
 */
package com.jaldario.ap.aiselfie.common;

import java.nio.ByteBuffer;

/**
 * Receives the NV21 preview frames of a CameraSource.
 */
public interface Detector {

    void process(ByteBuffer data, FrameInfo frameInfo, GraphicOverlay overlay);

    void stop();
}
