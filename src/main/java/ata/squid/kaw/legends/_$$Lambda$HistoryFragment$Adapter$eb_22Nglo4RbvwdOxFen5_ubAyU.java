package ata.squid.kaw.legends;

import android.view.View;

public final class _$$Lambda$HistoryFragment$Adapter$eb_22Nglo4RbvwdOxFen5_ubAyU implements View.OnClickListener {
    /**
     * Shared no-op listener; a click on a view with this set does nothing.
     */
    public static final _$$Lambda$HistoryFragment$Adapter$eb_22Nglo4RbvwdOxFen5_ubAyU INSTANCE = new _$$Lambda$HistoryFragment$Adapter$eb_22Nglo4RbvwdOxFen5_ubAyU();

    private _$$Lambda$HistoryFragment$Adapter$eb_22Nglo4RbvwdOxFen5_ubAyU() {
    }

    @Override
    public final void onClick(View view) {
    }
}
