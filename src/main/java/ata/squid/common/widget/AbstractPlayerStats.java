/*
 * Base class for player-stat widgets. It inflates the given layout into itself and leaves
 * subclasses to register as an Observer in startObservation and unregister in stopObservation. The
 * cached values are static, so every instance of every subclass shares them. They start at -1, so
 * the first value seen counts as a change unless it is also -1.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.Observer;

public abstract class AbstractPlayerStats extends LinearLayout implements Observer {
    /* Caching blocks 'refresh' animations unless the actual values get changed. */
    protected static long cachedSpies = -1;
    protected static long cachedSoldiers = -1;
    protected static long cachedGold = -1;

    public AbstractPlayerStats(Context context, AttributeSet attrs, int layout) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(layout, this, true);
    }

    public abstract void startObservation();
    public abstract void stopObservation();
}
