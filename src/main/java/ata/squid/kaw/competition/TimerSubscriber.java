/*
 * Callback that CompetitionTimerManager calls once per tick on each registered subscriber.
 */
package ata.squid.kaw.competition;

public interface TimerSubscriber {
    public void tick();
}
