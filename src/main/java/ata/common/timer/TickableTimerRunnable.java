/*
 * Runs on the handler's thread and reposts itself after each tick; the caller must post the first
 * run, and handler.removeCallbacks(this) stops it.
 */
package ata.common.timer;

import android.os.Handler;

/**
 * Ticks its delegate once a second on the handler, until the delegate's timer expires or the
 * handler's callbacks are removed.
 */
public class TickableTimerRunnable implements Runnable {
    private static final long TICK_MILLIS = 1000;

    private final Handler handler;
    private final TickableTimerDelegate delegate;

    public TickableTimerRunnable(Handler handler, TickableTimerDelegate delegate) {
        this.handler = handler;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        // Expiry is checked before ticking, so the last run calls onTimerExpired without a final
        // onTick.
        if (delegate.isTimerExpired()) {
            delegate.onTimerExpired();
            return;
        }
        delegate.onTick();
        handler.postDelayed(this, TICK_MILLIS);
    }
}
