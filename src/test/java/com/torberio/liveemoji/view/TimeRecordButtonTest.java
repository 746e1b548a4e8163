/*
 * Checks that TimeRecordButton calls onFinished once when MAX_DURATION of main looper time has
 * passed after startRecording, and not at all after reset(). The looper clock is advanced by hand,
 * so the limit is crossed between 100 ms before and 100 ms after MAX_DURATION.
 */
package com.torberio.liveemoji.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimeRecordButtonTest {

    private int finished;

    @Test
    public void firesRecordListenerAtTheMaximumLengthUnlessReset() {
        TimeRecordButton button = new TimeRecordButton(RuntimeEnvironment.getApplication(), null);
        button.setRecordListener(new TimeRecordButton.RecordListener() {
            @Override
            public void onFinished() {
                finished++;
            }
        });
        button.hang();
        button.startRecording();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeRecordButton.MAX_DURATION - 100));
        assertEquals(0, finished);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, finished);
        // Another full MAX_DURATION brings no second call, so each start fires at most once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeRecordButton.MAX_DURATION));
        assertEquals(1, finished);

        // A stop before the limit (reset) ends the timer.
        button.startRecording();
        // Half the limit passes first, so reset() lands while the timer is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeRecordButton.MAX_DURATION / 2));
        button.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeRecordButton.MAX_DURATION));
        assertEquals(1, finished);
    }
}
