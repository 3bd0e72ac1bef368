/*
 * Broadcasts a tick on the main thread: the constructor posts a TickableTimerRunnable to a
 * main-looper Handler, and each tick of its delegate calls tick() on every subscriber in list
 * order. clear empties the list and drops every pending callback on that handler. Subscribers must
 * not add or remove themselves inside tick(), because the for-each loop would then throw
 * ConcurrentModificationException.
 */
package ata.squid.kaw.competition;

import android.os.Handler;
import android.os.Looper;

import ata.common.timer.TickableTimerDelegate;
import ata.common.timer.TickableTimerRunnable;

import java.util.ArrayList;

public class CompetitionTimerManager {

    private Handler timerDriver = new Handler(Looper.getMainLooper());
    public ArrayList<TimerSubscriber> subscribers = new ArrayList<>();

    public CompetitionTimerManager() {
        timerDriver.post(new TickableTimerRunnable(timerDriver, new TickableTimerDelegate() {
            @Override
            public void onTick() {
                notifyAllSubscribers();
            }
        }));
    }

    /**
     * Duplicates are not checked: a subscriber added twice is ticked twice, and removeSubscriber
     * drops only one copy.
     */
    public void addSubscriber(TimerSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void clear() {
        clearAllSubscribers();
        timerDriver.removeCallbacksAndMessages(null);
    }

    public void clearAllSubscribers() {
        subscribers.clear();
    }

    public void notifyAllSubscribers() {
        for (TimerSubscriber subscriber : subscribers) {
            subscriber.tick();
        }
    }

    public void removeSubscriber(TimerSubscriber subscriber) {
        subscribers.remove(subscriber);
    }
}
