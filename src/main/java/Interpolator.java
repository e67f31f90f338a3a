/**
 * Linear interpolator with an optional arc.
 *
 * <p>Given a start/end position and duration, the interpolator moves linearly
 * along X and Y. Curve values add an offset that follows an integer parabola,
 * zero at both ends and largest halfway.</p>
 */
public final class Interpolator {

    private int startX;
    private int startY;
    private int endX;
    private int endY;

    /** Total ticks required to reach the destination. */
    private int duration;

    private int curveX;
    private int curveY;

    /** Current interpolation output X. */
    public int currentX;

    /** Current interpolation output Y. */
    public int currentY;

    /** Tick counter; compared against {@link #duration}. */
    public int elapsed;

    /** Becomes {@code true} when {@link #advance(int)} clamps to the end point. */
    public boolean finished = true;

    /** Not used by this class. */
    public int delay;

    /**
     * Prepares a new interpolation run given endpoints and duration; clears the curve.
     */
    public void start(int startX, int startY, int endX, int endY, int duration) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.duration = duration;
        // Starting clears any curve, so setCurve must be called after start.
        this.curveY = 0;
        this.curveX = 0;
        reset();
    }

    /**
     * Resets the running state back to the starting point.
     */
    public void reset() {
        this.currentX = startX;
        this.currentY = startY;
        this.elapsed = 0;
        this.finished = false;
    }

    /**
     * Defines how much to bend the motion in X/Y (0 = straight line).
     */
    public void setCurve(int dx, int dy) {
        this.curveX = dx;
        this.curveY = dy;
    }

    /**
     * Advances the interpolation by the supplied number of ticks.
     */
    public void advance(int ticks) {
        // elapsed keeps growing after the run has finished.
        this.elapsed += ticks;
        if (this.finished) {
            return;
        }
        // This is checked before dividing, so a duration of zero ends on the first call.
        if (this.elapsed >= this.duration) {
            this.currentX = this.endX;
            this.currentY = this.endY;
            this.finished = true;
            return;
        }

        // Integer division truncates toward zero. For example, moving from 0 to 100 over 8 ticks
        // gives 37 at tick 3.
        this.currentX = startX + (endX - startX) * elapsed / duration;
        this.currentY = startY + (endY - startY) * elapsed / duration;

        // Parabolic arc: zero at both ends, full curve at the midpoint
        int halfDur = duration >> 1;
        // For a duration of 8: halfDur is 4 and sq is 16. At tick 2, t is 2 and gap is 12, so a
        // curve of 16 adds 12. At tick 4 the full 16 is added. For odd durations the peak falls at
        // the rounded-down half.
        int sq = halfDur * halfDur;
        int t = (elapsed < halfDur) ? (halfDur - elapsed) : (elapsed - halfDur);
        int gap = sq - t * t;

        this.currentX += gap * curveX / sq;
        this.currentY += gap * curveY / sq;
    }
}
