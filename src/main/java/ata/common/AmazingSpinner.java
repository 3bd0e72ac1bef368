/*
 * A list view that runs a slot-machine style spin. startScroll enters ACCELERATING, and then
 * computeScroll, called on each frame, moves the list through SPINNING and DECELERATING to
 * FINISHED using the time elapsed since the last state switch. Every state switch records the
 * current time and absolute scroll position, and each phase scrolls relative to that base.
 * Spinning continues until the item it would land on, taken modulo the adapter's content size,
 * matches the target given to setStopModulo. Listeners fire on entering SPINNING and FINISHED, and
 * drag moves are swallowed while the spinner is not idle.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;

import ata.core.util.DebugLog;

public class AmazingSpinner extends AmazingListView {
    public enum State {IDLE, ACCELERATING, SPINNING, DECELERATING, FINISHED}

    private long stateStartTime;
    private int stateStartY;
    /**
     * Null means no stop target has been set, so SPINNING never ends on its own; stopOffset shifts
     * the projected landing point in pixels.
     */
    private Integer stopModulo;
    private int stopOffset;

    private State spinnerState = State.IDLE;
    public int SPIN_UP_TIME = 500;
    public int SPIN_UP_DISTANCE = 1500;
    public int SPIN_DOWN_TIME = 750;
    public int SPIN_DOWN_DISTANCE = 1500;
    public int MIN_SPIN_TIME = 500;
    public int MAX_SPIN_TIME = 750;
    public float INTERPOLATOR_FACTOR = 2f;
    public float STOP_OFFSET = 0.33333334f;
    private SpinEndListener endListener;
    private SpinStartedListener startedListener;

    public interface SpinEndListener {
        public void onSpinEnd();
    }

    public interface SpinStartedListener {
        public void onSpinStarted();
    }

    public void setEndListener(SpinEndListener listener) {
        this.endListener = listener;
    }

    public void setStartedListener(SpinStartedListener listener) {
        this.startedListener = listener;
    }

    public AmazingSpinner(Context context) {
        super(context);
        initialize(context);
    }

    public void cancelSpin() {
        switchState(State.IDLE);
        this.setClickable(true);
    }

    /**
     * Assumes every row has the first child's height. Example: first visible position 3, cell
     * height 100 and the child scrolled 40 pixels above the top give 40 + 300 = 340. Returns null
     * while the list has no children.
     */
    public Integer getCurrentScrollY() {
        if (getCellHeight() == null)
            return null;
        int yoff = getYOffset();
        int firstVisibleCell = getFirstVisiblePosition();
        return yoff + firstVisibleCell * getCellHeight();
    }

    /**
     * Resets the time and scroll base that every animated phase measures from, so it must run
     * before a phase computes positions.
     */
    private void switchState(State newState) {
        stateStartTime = System.currentTimeMillis();
        spinnerState = newState;
        stateStartY = getCurrentScrollY();
    }

    /**
     * The state checks are separate ifs rather than else-ifs, so a state entered in one branch is
     * also handled in the same call, for example SPINNING starting right after ACCELERATING ends.
     */
    @Override
    public void computeScroll() {
        long currentTime = System.currentTimeMillis();
        if (spinnerState == State.ACCELERATING) {
            // No child view yet means no cell height to convert positions with, so the frame is
            // skipped.
            if (getCellHeight() == null)
                return;
            if (currentTime > stateStartTime + SPIN_UP_TIME) {
                switchState(State.SPINNING);
                if (startedListener != null)
                    startedListener.onSpinStarted();
            } else {
                AnticipateInterpolator interpolator = new AnticipateInterpolator(1f);
                // Elapsed fraction of SPIN_UP_TIME, from 0 to 1. AnticipateInterpolator first dips
                // below zero, so the list moves slightly backward before it speeds up.
                float interpolation = interpolator.getInterpolation((float) (currentTime - stateStartTime) / (float) (SPIN_UP_TIME));
                int scrollFrom = stateStartY
                        + (int) (interpolation * SPIN_UP_DISTANCE);
                // Splits the absolute y into a row and an offset within it. Example: scrollFrom
                // 1234 with cell height 100 gives row 12, shown with its top 34 pixels above the
                // list top.
                int pos = scrollFrom / getCellHeight();
                int offset = scrollFrom % getCellHeight();
                setSelectionFromTop(pos, -offset);
            }
        }
        if (spinnerState == State.SPINNING) {
            // Projects where a deceleration started now would stop, in cells. Example: y 5000,
            // stopOffset 0, distance 1500 and cell 100 give 65; subtracting a third gives 64.67,
            // so item 64, and modulo 10 items gives 4.
            float stopY = (float) getCurrentScrollY() + stopOffset;
            float stopE = (stopY + SPIN_DOWN_DISTANCE) / getCellHeight();
            int item = (int) (stopE - STOP_OFFSET);
            int modItem = item % (getAmazingAdapter().getContentListSize());
            long spinTime = currentTime - stateStartTime;

            // Stops only after MIN_SPIN_TIME, and only when a target is set and matches the
            // projected item. It then stops either once MAX_SPIN_TIME has passed or on a 20%
            // chance per frame, which varies the number of turns.
            if (spinTime > MIN_SPIN_TIME && stopModulo != null && stopModulo == modItem
                    && ((spinTime > MAX_SPIN_TIME) || (Math.random() < .2f))) {
                switchState(State.DECELERATING);
                // round up; our float is currently over the item we want to stop on,
                // and I want the target position scroll item's top to be fully offscreen


                // rounding error fix
                float newScrollFrom = stateStartY + stopOffset + (float) SPIN_DOWN_DISTANCE;
                // Landing point in cells, recomputed from the new base. If it lies within 0.01 of
                // the next item boundary, or of the target item's own top boundary, the base
                // shifts by half a cell so that the stop falls inside the item.
                double newScrollEntirePastCount = newScrollFrom/ (float) getCellHeight() - STOP_OFFSET;
                if(newScrollEntirePastCount + 0.01 > item + 1) {
                    DebugLog.e("spinner rounding error", "correcting down");
                    stateStartY -= (getCellHeight() / 2);
                } else if(newScrollEntirePastCount - 0.01 < item) {
                    DebugLog.e("spinner rounding error", "correcting up");
                    stateStartY += (getCellHeight() / 2);
                }
            } else {
                // Constant speed in pixels per millisecond, taken from the end of the acceleration
                // curve, so the motion stays continuous when the state changes.
                int scrollFrom = stateStartY
                        + (int) (getSpinVelocity() * (currentTime - stateStartTime));
                int pos = scrollFrom / getCellHeight();
                int offset = scrollFrom % getCellHeight();
                setSelectionFromTop(pos, -offset);
            }
        }
        if (spinnerState == State.DECELERATING) {
            // After SPIN_DOWN_TIME the last frame's position is kept. FINISHED then leaves
            // scrolling untouched until cancelSpin returns the spinner to IDLE.
            if (currentTime > stateStartTime + SPIN_DOWN_TIME) {
                switchState(State.FINISHED);
                if (endListener != null)
                    endListener.onSpinEnd();
            } else {
                // DecelerateInterpolator with factor f follows 1 - (1 - t)^(2f), so a factor of 2
                // eases out with a fourth power.
                DecelerateInterpolator interpolator = new DecelerateInterpolator(INTERPOLATOR_FACTOR);
                float interpolation = interpolator.getInterpolation((float) (currentTime - stateStartTime) / (float) (SPIN_DOWN_TIME));
                int scrollFrom = stateStartY
                        + (int) (interpolation * SPIN_DOWN_DISTANCE);
                int pos = scrollFrom / getCellHeight();
                int offset = scrollFrom % getCellHeight();
                setSelectionFromTop(pos, -offset);
            }
        }

        // Only IDLE defers to normal list scrolling. The animated states set the position
        // themselves, and FINISHED holds still.
        if (spinnerState == State.IDLE) {
            super.computeScroll();
        }
    }

    /**
     * Approximates the slope at the end of the acceleration curve over one millisecond: the
     * interpolation at 1 minus the interpolation at 1 - 1/SPIN_UP_TIME, scaled by
     * SPIN_UP_DISTANCE.
     */
    public float getSpinVelocity() {
        float frameTime = (1f / (float) SPIN_UP_TIME);
        AnticipateInterpolator interpolator = new AnticipateInterpolator(
                1f);
        return (interpolator.getInterpolation(1f) - interpolator
                .getInterpolation(1f - frameTime * 1)) * SPIN_UP_DISTANCE;
    }

    /**
     * Clears the stop target and both listeners, so setStopModulo, setStartedListener and
     * setEndListener only take effect when called after this.
     */
    public void startScroll() {
        stopModulo = null;

        switchState(State.ACCELERATING);
        // Queue up a bunch of views in advance if there aren't enough.
        // TODO make this queue only as many times as necessary
        if (stateStartY < getCellHeight() * 10) {
            // Adds a whole content cycle in cells, which leaves the modulo of the landing item
            // unchanged while moving the base at least ten rows from the top.
            stateStartY += getCellHeight() * getAmazingAdapter().getContentListSize();
        }

        startedListener = null;
        endListener = null;
        // Clicks stay disabled for the whole spin; only cancelSpin turns them back on.
        this.setClickable(false);
        postInvalidate();
    }

    /**
     * Lets the spinner switch to DECELERATING once it can stop at the
     * indicated position (as given by a modulo of the content size).
     */
    public void setStopModulo(int i, int offset) {
        stopModulo = i;
        stopOffset = offset;
    }

    public State getSpinnerState() {
        return spinnerState;
    }

    /**
     * Number of pixels the first visible child is scrolled above the list top, as a positive
     * value.
     */
    public Integer getYOffset() {
        return -(getChildAt(0).getTop());
    }

    public Integer getCellHeight() {
        View view = getChildAt(0);
        if (view == null) {
            return null;
        }
        return view.getHeight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Drag moves are consumed in every state but IDLE so touches cannot fight the animation;
        // other actions, such as down and up, still pass through.
        if(ev.getAction()==MotionEvent.ACTION_MOVE && spinnerState != State.IDLE) return true;
        return super.dispatchTouchEvent(ev);
    }

    public AmazingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public AmazingSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    private void initialize(Context c) {
    }
}
