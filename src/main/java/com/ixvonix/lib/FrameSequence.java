package com.ixvonix.lib;

/**
 * The class stores a set of frames of equal duration. Each frame may be chosen
 * by calculating the passed time interval.
 */
public class FrameSequence {
    private int   frameCount;
    private int   frameDuration;
    /**
     * Extra milliseconds in each cycle, spent as whole frame slots that show frame 0.
     */
    private int   loopLength;
    private long  startTime;
    private boolean playing;
    private boolean started;
    private boolean repeatable;
    private int currentFrame;
    private int defaultFrame; // frame returned while the sequence is not animating

    private PlayMode mode;

    public static enum PlayMode {
        /**
         * Doesn't use animation logic
         */
        NONE,

        /**
         * Plays the animation only once
         */
        ONE_TIME,

        /**
         * Plays the animation repeatedly
         */
        LOOP
    }

    /**
     * Creates a repeatable sequence with the given playing mode
     * @param frCount   frames count
     * @param frDuration    frames duration in millisecond
     */
    public FrameSequence(int frCount, int frDuration, PlayMode playMode) {
        this(frCount, frDuration, playMode, true);
    }

    /**
     * Creates sequence and set playing mode
     * @param frCount
     * @param frDuration
     * @param playMode
     * @param isRepeatable
     */
    public FrameSequence(int frCount, int frDuration, PlayMode playMode, boolean isRepeatable) {
        this.frameCount = frCount;
        this.frameDuration = frDuration;
        loopLength = 0;
        this.playing = false;
        this.mode = playMode;
        // Starts as true, so isActive is true for a ONE_TIME sequence before its first play.
        this.started = true;
        this.repeatable = isRepeatable;

        defaultFrame = 0;
    }

    public boolean isRepeatable() {
        return this.repeatable;
    }

    public void setFrameDuration(int frDuration) {
        this.frameDuration = frDuration;
    }

    /**
     *
     * @param length   full animation duration, automatically includes frame duration
     */
    public void setLoopLength(int length) {
        loopLength = length;
    }

    public void setDefaultFrame(int defaultFrame) {
        // Valid range is 0 to frameCount - 1.
        if (defaultFrame < 0 || defaultFrame >= this.frameCount) {
            throw new IndexOutOfBoundsException("Default frame number error: " + defaultFrame
                                                        + ", should be 0 to " + (this.frameCount - 1));
        }
        this.defaultFrame = defaultFrame;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void reset() {
        // A zero startTime makes updateFrame take the current time as the new start.
        this.startTime = 0;
        updateFrame();
    }

    public void play(boolean restart) {
        // play(false) on a running sequence keeps its progress.
        if (restart || (!playing)) {
            reset();
        }

        playing = true;
    }

    public void stop() {
        playing = false;
    }

    /**
     * LOOP always gives the computed frame, ONE_TIME only while playing, NONE always the default
     * frame.
     */
    public int getCurrentFrame() {
        return mode == PlayMode.ONE_TIME && playing
                || mode == PlayMode.LOOP ? currentFrame : defaultFrame;
    }

    public void updateFrame() {
        if (mode != PlayMode.NONE) {
            long time = System.currentTimeMillis();

            // Also restarts the clock if the system time moved back before the start.
            if (startTime == 0 || startTime > time) {
                startTime = time;
            }

            // Example: 4 frames of 100 ms with loopLength 200 give 200 / 100 + 4 = 6 slots, a 600
            // ms cycle. frameDuration must not be zero.
            int loop = loopLength / frameDuration + frameCount;
            // The cast applies to the elapsed milliseconds before the division.
            currentFrame = (int) (time - startTime) / frameDuration % loop;

            // Slots past the last frame show frame 0; in the example, slots 4 and 5.
            if (currentFrame >= frameCount) {
                currentFrame = 0;
            }

            // ONE_TIME ends once more than frameCount * frameDuration ms have passed, for example
            // 400 ms for 4 frames of 100 ms.
            if (mode == PlayMode.ONE_TIME && playing && (time - startTime) > frameDuration * frameCount) {
                playing = false;
            }
        }
    }

    public boolean isOneTimeRunning() {
        return (mode == PlayMode.ONE_TIME && playing);
    }

    public boolean isActive() {
        return (mode != PlayMode.ONE_TIME || playing || started);
    }

}
