/*
 * Timer callback base: a required tick handler, plus expiry hooks that default to never expired.
 */
package ata.common.timer;

public abstract class TickableTimerDelegate {
    protected abstract void onTick();

    protected void onTimerExpired() {}

    protected boolean isTimerExpired() { return false; }
}
