/*
 * Lets the user drag a view with one finger by changing its translation, then on release either
 * throws it away with a fading animation and tells an exit listener, or slides it back to its
 * resting place. The offsets saved on ACTION_DOWN and the VelocityTracker are shared across the
 * events of one gesture. The tracker is obtained on DOWN, fed on MOVE and released on UP or
 * CANCEL, so MOVE and UP rely on a DOWN having been handled first.
 */
package ata.squid.common.widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Touch listener that owns the drag state of whichever view it is attached to.
 */
public class DraggableViewTouchListener implements View.OnTouchListener {

    /**
     * Gap between the raw finger position and the view's translation at touch-down, kept so the
     * view does not jump to the finger.
     */
    private float _xDelta;
    private float _yDelta;
    private VelocityTracker velocityTracker;
    private DraggableViewExitListener exitListener;

    public DraggableViewTouchListener(DraggableViewExitListener exitListener) {
        this.exitListener = exitListener;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(event);
                // Example: down at raw x 300 with translation 20 stores 280, so a later MOVE to x
                // 350 sets translation 70.
                _xDelta = X - view.getTranslationX();
                _yDelta = Y - view.getTranslationY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 make the velocities below pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float xVelocity = velocityTracker.getXVelocity(event.getPointerId(event.getActionIndex()));
                float yVelocity = velocityTracker.getYVelocity(event.getPointerId(event.getActionIndex()));

                final float deltaOldX = view.getTranslationX();
                final float deltaOldY = view.getTranslationY();

                // The view is dismissed if the vertical speed is over 700 px/s or the vertical
                // drag is over 400 px, in either direction.
                if(Math.abs(yVelocity) > 700 || Math.abs(deltaOldY) > 400) {
                    long dropDuration;
                    // A speed under 350 px/s can only get here from a drag past 400 px, and it
                    // gets the shorter 200 ms drop.
                    if (Math.abs(yVelocity) < 350) {
                        dropDuration = 200L;
                    } else {
                        dropDuration = 400L;
                    }
                    // The travel is the negated velocity times the duration in seconds, so 1000
                    // px/s over 400 ms gives -400 px.
                    final float deltaY = (float)((double)dropDuration / 1000 * -yVelocity);
                    // Keeps the release direction by scaling X by the same ratio as Y.
                    final float deltaX = (float)((double)dropDuration / 1000 * -xVelocity);

                    Animation fallToBottomAnimation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            view.setTranslationX(deltaOldX + (interpolatedTime * deltaX));
                            view.setTranslationY(deltaOldY + (interpolatedTime * deltaY));
                            // The alpha goes from 1 down to 0 over the drop, so the view fades out
                            // while it moves.
                            view.setAlpha(1.0f - interpolatedTime);
                        }
                    };
                    fallToBottomAnimation.setDuration(dropDuration);
                    view.startAnimation(fallToBottomAnimation);
                    // The exit callback is timed to fire when the drop animation ends.
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (exitListener != null) {
                                exitListener.draggableViewShouldExit();
                            }
                        }
                    };
                    // java.util.Timer runs the task on its own background thread, not on the UI
                    // thread.
                    Timer t = new java.util.Timer();
                    t.schedule(task, dropDuration);
                } else {
                    // The view returns at 1000 px per second of straight-line distance, so an
                    // offset of (300, 400) is 500 px and takes 500 ms.
                    double distance = Math.sqrt(deltaOldY * deltaOldY + deltaOldX * deltaOldX);

                    double time = 1.0 * distance / 1000.0;
                    Animation resetAnimation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            float fraction = (1.0f - interpolatedTime);
                            view.setTranslationX(deltaOldX * fraction);
                            view.setTranslationY(deltaOldY * fraction);
                        }
                    };
                    resetAnimation.setDuration((long) (time * 1000));
                    view.startAnimation(resetAnimation);
                }

                // The tracker is recycled and cleared here so the next DOWN obtains a fresh one.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(event);
                float finalY = Y - _yDelta;
                float finalX = X - _xDelta;
                view.setTranslationX(finalX);
                view.setTranslationY(finalY);
                break;
        }

        // Every event is consumed so the view keeps getting the whole gesture.
        return true;
    }

    /**
     * Callback fired after a dismissing drop has finished.
     */
    public interface DraggableViewExitListener {
        public void draggableViewShouldExit();
    }
}
