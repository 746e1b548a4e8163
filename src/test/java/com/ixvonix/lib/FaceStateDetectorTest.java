/*
 * Drives FaceStateDetector with landmark buffers made by Faces. The static checks sort the mouth
 * gap into closed, open and wide and the eyelids into open and shut. A detector instance is then
 * fed a sequence of frames: its blink listener must fire once per change from open to shut, while
 * the eye listener fires on every shut frame.
 */
package com.ixvonix.lib;

import static com.ixvonix.lib.Faces.CLOSED;
import static com.ixvonix.lib.Faces.LIDS_OPEN;
import static com.ixvonix.lib.Faces.LIDS_SHUT;
import static com.ixvonix.lib.Faces.OPEN;
import static com.ixvonix.lib.Faces.WIDE;
import static com.ixvonix.lib.Faces.landmarks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceStateDetectorTest {

    @Test
    public void mouthOpenAndWideOpen() {
        assertFalse(FaceStateDetector.isLipOpen(landmarks(CLOSED, LIDS_OPEN)));
        assertTrue(FaceStateDetector.isLipOpen(landmarks(OPEN, LIDS_OPEN)));
        assertFalse(FaceStateDetector.isLipWideOpen(landmarks(OPEN, LIDS_OPEN)));
        assertTrue(FaceStateDetector.isLipWideOpen(landmarks(WIDE, LIDS_OPEN)));
        // The expected size of 140 matches the spacing Faces gives the eye centres, 250 and 390
        // px.
        assertEquals(140, FaceStateDetector.getFaceSize(landmarks(CLOSED, LIDS_OPEN)), 0.01);
    }

    @Test
    public void eyesClosedAndBlinkEdge() {
        assertFalse(FaceStateDetector.isEyesClosed(landmarks(CLOSED, LIDS_OPEN)));
        assertTrue(FaceStateDetector.isEyesClosed(landmarks(CLOSED, LIDS_SHUT)));

        final int[] counts = new int[3];
        FaceStateDetector detector = new FaceStateDetector();
        detector.setBlinkListener(new FaceStateDetector.BlinkListener() {
            @Override
            public void onBlink() {
                counts[0]++;
            }
        });
        detector.setEyeListener(new FaceStateDetector.EyeListener() {
            @Override
            public void onLeftEyeClosed() {
                counts[1]++;
            }

            @Override
            public void onRightEyeClosed() {
                counts[2]++;
            }
        });
        // The sequence open, shut, shut gives one blink, so a blink counts on the change to shut
        // and not on every shut frame.
        detector.detect(landmarks(CLOSED, LIDS_OPEN));
        detector.detect(landmarks(CLOSED, LIDS_SHUT));
        detector.detect(landmarks(CLOSED, LIDS_SHUT));
        assertEquals(1, counts[0]);
        // Opening and shutting again gives the second blink. By now three shut frames have passed,
        // and each eye callback fired on all three.
        detector.detect(landmarks(CLOSED, LIDS_OPEN));
        detector.detect(landmarks(CLOSED, LIDS_SHUT));
        assertEquals(2, counts[0]);
        assertEquals(3, counts[1]);
        assertEquals(3, counts[2]);
    }
}
