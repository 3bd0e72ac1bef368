/*
 * A countdown that survives restarts. Each tick decrements a count kept in private shared
 * preferences under the subclass's canonical name, and fire runs when the count reaches exactly
 * zero. The stored value, if present, overrides the constructor's initial count. success and
 * failure report metric events named after the subclass.
 */
package ata.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import ata.squid.core.application.SquidApplication;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Counter {
    protected final SquidApplication core;
    private final SharedPreferences prefs;
    private final AtomicInteger count;

    protected abstract void fire(Activity activity);

    private Counter() {
        core = null;
        prefs = null;
        count = null;
        throw new IllegalStateException();
    }

    public Counter(SquidApplication core, int count) {
        this.core = core;
        prefs = core.getSharedPreferences(Counter.class.getCanonicalName(), Context.MODE_PRIVATE);
        // The key is the concrete subclass name, so each subclass keeps its own count in the
        // shared preferences file.
        this.count = new AtomicInteger(prefs.getInt(getClass().getCanonicalName(), count));
    }

    public void tick(Activity activity) {
        int newVal;
        // Locking on prefs keeps decrement and write together. Negative values are never stored,
        // so after firing the saved count stays 0, later ticks go below zero, and fire does not
        // run again.
        synchronized (prefs) {
            newVal = count.decrementAndGet();
            if (newVal >= 0)
                prefs.edit().putInt(getClass().getCanonicalName(), newVal).commit();
        }
        if (newVal == 0)
            fire(activity);
    }

    protected void success() {
        core.metricsManager.pingEvent("counter-" + getClass().getSimpleName() + "_success");
    }

    protected void failure() {
        core.metricsManager.pingEvent("counter-" + getClass().getSimpleName() + "_failure");
    }
}
