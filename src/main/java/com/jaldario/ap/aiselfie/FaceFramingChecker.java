/*
 * Chooses one FramingHint per frame from the faces' bounding boxes, checking in this order: no
 * faces, then the top and bottom edges of the image, then horizontal and then vertical position
 * against the point from DisplayOffset, and finally smiling probability. A single face is judged
 * by a shrunken box, while several faces are judged by the union of their raw boxes. Perfect is
 * returned only when every check passes.
 */
package com.jaldario.ap.aiselfie;

import android.graphics.Rect;

import com.google.mlkit.vision.face.Face;
import com.jaldario.ap.aiselfie.facedetect.DisplayOffset;

import java.util.List;

/**
 * Turns ML Kit face detections into a single hint for the user. The offsets from displayOffset
 * are read as the screen centre, the point the face must cover.
 */
public class FaceFramingChecker {

    private DisplayOffset displayOffset;
    /**
     * Compared with the bottom of the face box to tell when the face runs off the lower edge of
     * the image.
     */
    private int imageHeight;

    public FaceFramingChecker(DisplayOffset displayOffset, int imageWidth, int imageHeight) {
        this.imageHeight = imageHeight;
        this.displayOffset = displayOffset;
    }

    public enum FramingHint {
        MoveCameraRight,
        MoveCameraLeft,
        MoveCameraUp,
        MoveCameraDown,
        NoFaces,
        Smile,
        Perfect
    }

    /**
     * Union of all face boxes: boxes (10,20,50,60) and (40,5,90,70) give (10,5,90,70). It is
     * called only with more than one face, so the MIN/MAX starting values never reach the returned
     * Rect.
     */
    private Rect boundingBoxOf(List<Face> faces) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (Face f : faces) {
            Rect r = f.getBoundingBox();
            if (minX > r.left) {
                minX = r.left;
            }
            if (minY > r.top) {
                minY = r.top;
            }
            if (maxX < r.right) {
                maxX = r.right;
            }
            if (maxY < r.bottom) {
                maxY = r.bottom;
            }
        }
        return new Rect(minX, minY, maxX, maxY);
    }

    /**
     * Возвращает прямоугольник лица, уменьшенный на 14% с каждой стороны.
     * Используется для определения того, помещается ли лицо в кадре целиком или часть лица уже за границей.
     * @param original исходный прямоугольник с лицом
     * @return прямоугольник, включающий среднюю часть лица
     */
    private Rect shrinkFaceRect(Rect original) {
        // Example: a 200 by 100 box loses 28 px on the left and on the right, and 14 px at the top
        // and at the bottom, giving 144 by 72; the int cast truncates any fraction.
        final float faceCoverage = 0.28f;
        int deltaX = (int) ((float)original.width()*faceCoverage/2);
        int deltaY = (int) ((float)original.height()*faceCoverage/2);
        return new Rect(original.left + deltaX, original.top + deltaY, original.right - deltaX, original.bottom - deltaY);

    }

    public FramingHint checkFraming(List<Face> faces) {
        int screenCenterX = displayOffset.getOffsetX();
        int screenCenterY = displayOffset.getOffsetY();
        // An empty list returns NoFaces before any box is read.
        if (faces.size() <= 0) {
            return FramingHint.NoFaces;
        }
        if (faces.size() == 1) {
            final Face detection = faces.get(0);
            Rect faceRect = shrinkFaceRect(detection.getBoundingBox());
            // Edge checks run before the centre check, so a face touching the bottom of the image
            // asks to move down even if it is also off-centre.
            if (faceRect.bottom>=imageHeight) {
                return FramingHint.MoveCameraDown;
            }
            if (faceRect.top<=0) {
                return FramingHint.MoveCameraUp;
            }
            // Rect.contains excludes the right and bottom edges, and horizontal misses win over
            // vertical ones: a box wholly left of and above the point yields MoveCameraRight. A
            // point lying exactly on the right or bottom edge matches no branch and falls through
            // to the smile check.
            if (!faceRect.contains(screenCenterX, screenCenterY)) {

                if (faceRect.right < screenCenterX) {
                    return FramingHint.MoveCameraRight;
                }
                if (faceRect.left > screenCenterX) {
                    return FramingHint.MoveCameraLeft;
                }

                if (faceRect.bottom < screenCenterY) {
                    return FramingHint.MoveCameraUp;
                }
                if (faceRect.top > screenCenterY) {
                    return FramingHint.MoveCameraDown;
                }
            }
            // The test is strictly below 0.51, so a probability of exactly 0.51 counts as smiling.
            if (detection.getSmilingProbability()<0.51) {
                return FramingHint.Smile;
            }
        }

        // Raw boxes are used here without shrinking, so the outer box of all the faces must itself
        // reach an image edge before an up or down move is suggested.
        if (faces.size() > 1) {
            Rect multiFaceRect = boundingBoxOf(faces);
            if (multiFaceRect.bottom>=imageHeight) {
                return FramingHint.MoveCameraDown;
            }
            if (multiFaceRect.top<=0) {
                return FramingHint.MoveCameraUp;
            }
            if (!multiFaceRect.contains(screenCenterX, screenCenterY)) {
                if (multiFaceRect.right < screenCenterX) {
                    return FramingHint.MoveCameraRight;
                }
                if (multiFaceRect.left > screenCenterX) {
                    return FramingHint.MoveCameraLeft;
                }
                if (multiFaceRect.bottom < screenCenterY) {
                    return FramingHint.MoveCameraUp;
                }
                if (multiFaceRect.top > screenCenterY) {
                    return FramingHint.MoveCameraDown;
                }
            }
            // Every face must reach 0.51; the first one below it returns Smile.
            for (Face detection: faces) {
                if (detection.getSmilingProbability()<0.51) {
                    return FramingHint.Smile;
                }
            }
        }
        return FramingHint.Perfect;
    }
}
