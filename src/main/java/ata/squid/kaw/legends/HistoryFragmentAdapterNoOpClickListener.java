/*
 * Click listener that does nothing; setting it still marks a view clickable on Android, so a
 * history row can take a listener with no effect.
 */
package ata.squid.kaw.legends;

import android.view.View;

public final class HistoryFragmentAdapterNoOpClickListener implements View.OnClickListener {
    /**
     * Shared no-op listener; a click on a view with this set does nothing.
     */
    public static final HistoryFragmentAdapterNoOpClickListener INSTANCE = new HistoryFragmentAdapterNoOpClickListener();

    /**
     * Private so INSTANCE is the only object.
     */
    private HistoryFragmentAdapterNoOpClickListener() {
    }

    @Override
    public final void onClick(View view) {
    }
}
