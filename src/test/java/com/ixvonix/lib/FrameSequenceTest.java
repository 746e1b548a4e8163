/*
 * Steps FrameSequence along with the shadow clock; frameAfter moves time forward, updates the
 * sequence and returns its current frame.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixvonix.lib")
public class FrameSequenceTest {

    private static int frameAfter(FrameSequence sequence, long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        sequence.updateFrame();
        return sequence.getCurrentFrame();
    }

    @Test
    public void loopHoldsFrameZeroThroughItsPause() {
        // Four 100 ms frames with a loop length of 200 fit a 600 ms cycle whose last 200 ms hold
        // frame 0. At 350 ms the frame is 3, at 450 and 550 ms it is in the pause, and 750 ms is
        // 150 ms into the next cycle, which gives frame 1.
        FrameSequence loop = new FrameSequence(4, 100, FrameSequence.PlayMode.LOOP);
        loop.setLoopLength(200);
        loop.updateFrame();
        assertEquals(0, loop.getCurrentFrame());
        assertEquals(3, frameAfter(loop, 350));
        assertEquals(0, frameAfter(loop, 100));
        assertEquals(0, frameAfter(loop, 100));
        assertEquals(1, frameAfter(loop, 200));
    }

    @Test
    public void oneTimePlaysOnceAndHidesUntilPlayed() {
        FrameSequence once = new FrameSequence(4, 100, FrameSequence.PlayMode.ONE_TIME);
        // Until played, the unstarted sequence is inactive and shows its default frame 2.
        once.setStarted(false);
        once.setDefaultFrame(2);
        assertFalse(once.isActive());
        assertEquals(2, once.getCurrentFrame());

        once.play(false);
        assertTrue(once.isActive());
        // 150 ms after play gives frame 1. By 450 ms the four frames (400 ms) are done, so the run
        // ends and the default frame shows again.
        assertEquals(1, frameAfter(once, 150));
        assertTrue(once.isOneTimeRunning());
        frameAfter(once, 300);
        assertFalse(once.isOneTimeRunning());
        assertFalse(once.isActive());
        assertEquals(2, once.getCurrentFrame());

        // Playing again starts over from frame 0.
        once.play(false);
        assertEquals(0, frameAfter(once, 50));
    }
}
