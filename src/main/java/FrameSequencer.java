/**
 * Simple frame animation state tracker.
 *
 * <p>Animation data is a byte array of frame indices plus either a uniform
 * delay or a per-frame delay array. The sequencer steps through frames when
 * {@link #advance(int)} is called with a delta in ticks, wrapping to the
 * start and counting loops.</p>
 */
public class FrameSequencer {

    /** Frame indices associated with the current script (may be null). */
    public byte[] frames;

    /** Delay of the current frame (uniform when {@link #durations} is null). */
    public int duration;

    /** Per-frame delays (overrides {@link #duration} when not null). */
    public int[] durations;

    /** Not used by this class. */
    public int frameShift;

    /** Current index within {@link #frames}. */
    public int index;

    /** Remaining ticks before advancing to the next frame. */
    public int timeLeft;

    /** Number of times we've looped back to the start. */
    public int loopCount;

    /** Frame currently being displayed. */
    public int currentFrame;

    /**
     * Loads a uniform-delay animation script.
     *
     * @param frames frame indices
     * @param delay  number of ticks to display each frame
     */
    public void setFrames(byte[] frames, int delay) {
        // Clearing the per-frame array makes reset use the uniform delay.
        this.durations = null;
        this.frames = frames;
        this.duration = delay;
        reset();
    }

    /**
     * Loads a per-frame delay script.
     *
     * @param frames    frame indices
     * @param durations per-frame delay array matching {@code frames.length}
     */
    public void setFrames(byte[] frames, int[] durations) {
        // durations must be at least as long as frames, or stepping throws an index exception.
        this.frames = frames;
        this.durations = durations;
        reset();
    }

    /**
     * Rewinds the sequencer to the first frame.
     */
    public void reset() {
        this.index = 0;
        if (this.frames != null) {
            // An empty, non-null frames array throws here. Bytes are sign-extended, so frame
            // values above 127 become negative.
            this.currentFrame = this.frames[this.index];
        } else {
            this.currentFrame = 0;
        }
        if (this.durations != null) {
            this.duration = this.durations[this.index];
        }
        this.timeLeft = this.duration;
        this.loopCount = 0;
    }

    /**
     * Advances time and steps to next frame when its delay elapses.
     *
     * @param ticks time to consume
     * @return true if frame changed
     */
    public boolean advance(int ticks) {
        boolean changed = false;
        // With a zero delay, timeLeft stays at 0, so every call steps one frame.
        if (this.timeLeft > 0) {
            this.timeLeft -= ticks;
        }
        // Without frames, time is consumed but nothing changes.
        if (this.frames == null)
            return changed;

        // Only one frame is stepped per call. For example, a delay of 3 with 1 tick left and 5
        // ticks passed gives -4 + 3 = -1, which is clamped to 0, so the overshoot is dropped.
        if (this.timeLeft <= 0) {
            this.index++;
            changed = true;
            // loopCount counts each wrap past the last frame.
            if (this.index == this.frames.length) {
                this.index = 0;
                this.loopCount++;
            }
            if (this.durations != null) {
                this.duration = this.durations[this.index];
            }
            this.timeLeft += this.duration;
            if (this.timeLeft < 0) {
                this.timeLeft = 0;
            }
            this.currentFrame = this.frames[this.index];
        }
        return changed;
    }
}
