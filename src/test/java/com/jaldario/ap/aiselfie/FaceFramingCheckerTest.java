/*
 * Pins down the order of FaceFramingChecker's checks. A face past the top or bottom of the image
 * is reported first; then a missed target gives a horizontal move before a vertical one; last,
 * every face must smile. Faces come from Face's hidden (Rect, Float) constructor so exact boxes
 * and smile probabilities can be fed in. target is the DisplayOffset the checker holds, so tests
 * move it in place between checks.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.google.mlkit.vision.face.Face;
import com.jaldario.ap.aiselfie.FaceFramingChecker.FramingHint;
import com.jaldario.ap.aiselfie.facedetect.DisplayOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * The checker's rules on a 480x640 portrait image with the target at (240,400). A single face's
 * box is shrunk by 14% of its size on each side before it is compared; a group's box is not.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceFramingCheckerTest {
    private final DisplayOffset target = new DisplayOffset();
    private final FaceFramingChecker checker = new FaceFramingChecker(target, 480, 640);

    {
        // The instance initializer runs for every test, because JUnit creates a new instance per
        // test method.
        target.setOffsetX(240);
        target.setOffsetY(400);
    }

    /** A face as the detector reports it (its constructor is not public). */
    private static Face face(int left, int top, int right, int bottom, float smiling) throws Exception {
        // Depends on the private constructor's signature; if that changes, every test here fails
        // while building faces.
        Constructor<Face> constructor = Face.class.getDeclaredConstructor(Rect.class, Float.class);
        constructor.setAccessible(true);
        return constructor.newInstance(new Rect(left, top, right, bottom), smiling);
    }

    private FramingHint check(Face... faces) {
        return checker.checkFraming(Arrays.asList(faces));
    }

    @Test
    public void imageEdgesComeBeforeTheTarget() throws Exception {
        // The height of 660 shrinks by about 92 on each side, to -8..468. That is still over the
        // top, so MoveCameraUp wins even though the target lies inside the box.
        assertEquals(FramingHint.MoveCameraUp, check(face(140, -100, 340, 560, 1)));
        // The height of 400 shrinks by 56 on each side, to 356..644, which is past the bottom at
        // 640.
        assertEquals(FramingHint.MoveCameraDown, check(face(140, 300, 340, 700, 1)));
        // A face 20 pixels over the top edge is still inside once shrunk.
        target.setOffsetY(100);
        // The height of 300 shrinks by 42, to 22..238. That is inside the image and around the new
        // target y 100; the width shrinks to 168..312, around x 240.
        assertEquals(FramingHint.Perfect, check(face(140, -20, 340, 280, 1)));
    }

    @Test
    public void aMissedTargetGivesTheWayToMoveHorizontalFirst() throws Exception {
        // A 100-pixel square shrinks by 14 to 14..86 across, left of x 240, so MoveCameraRight
        // comes out even though y 114..186 also misses 400.
        assertEquals(FramingHint.MoveCameraRight, check(face(0, 100, 100, 200, 1)));
        // Shrunk to 394..466 across, which is right of 240, while 364..436 covers y 400; the hint
        // is MoveCameraLeft.
        assertEquals(FramingHint.MoveCameraLeft, check(face(380, 350, 480, 450, 1)));
        // Shrunk to 204..276 across, which covers x 240, so the vertical miss decides: 114..186
        // lies above y 400.
        assertEquals(FramingHint.MoveCameraUp, check(face(190, 100, 290, 200, 1)));
        assertEquals(FramingHint.MoveCameraDown, check(face(190, 500, 290, 600, 1)));
    }

    @Test
    public void severalFacesAreFramedTogetherUnshrunkAndAllMustSmile() throws Exception {
        Face left = face(100, 350, 200, 450, 1);
        // The group box 100..380 by 350..450 is used unshrunk and contains (240,400).
        assertEquals(FramingHint.Perfect, check(left, face(280, 350, 380, 450, 1)));
        // One face with probability 0 is enough to ask for a smile.
        assertEquals(FramingHint.Smile, check(left, face(280, 350, 380, 450, 0)));
        Face low = face(280, 540, 380, 640, 1);
        // Alone, the low face shrinks to 294..366 across, right of 240, so the horizontal hint
        // comes first.
        assertEquals(FramingHint.MoveCameraLeft, check(low));
        // Unshrunk, the group box runs 100..380 by 350..640 and covers the target; its bottom now
        // meets the image edge at 640, and MoveCameraDown is expected.
        assertEquals(FramingHint.MoveCameraDown, check(left, low));
    }

    @Test
    public void aSmileNeedsAProbabilityOfAtLeastHalf() throws Exception {
        // The face shrinks to 204..276 by 364..436, around the target. A probability of exactly
        // 0.5 still gets Smile, while 0.52 passes.
        assertEquals(FramingHint.Smile, check(face(190, 350, 290, 450, 0.5f)));
        assertEquals(FramingHint.Perfect, check(face(190, 350, 290, 450, 0.52f)));
    }
}
