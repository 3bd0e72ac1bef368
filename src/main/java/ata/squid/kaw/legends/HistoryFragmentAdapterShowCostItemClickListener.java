/*
 * On click, opens the shared item-details dialog for the cost of the quest link chosen in one
 * history row, using the support fragment manager of the adapter's context. The row is captured
 * when the listener is built, so one listener is needed per row.
 */
package ata.squid.kaw.legends;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.quest.UserQuestHistory;

public final class HistoryFragmentAdapterShowCostItemClickListener implements View.OnClickListener {
    /**
     * Only its context is used, read at click time rather than at construction.
     */
    public final HistoryFragment.Adapter adapter;
    public final UserQuestHistory userQuestHistory;

    /**
     * Captures the adapter and the history row so the click can show that row's cost item.
     */
    public HistoryFragmentAdapterShowCostItemClickListener(HistoryFragment.Adapter adapter, UserQuestHistory userQuestHistory) {
        this.adapter = adapter;
        this.userQuestHistory = userQuestHistory;
    }

    @Override
    public final void onClick(View view) {
        // Local copy of the captured row; its selected_questlink supplies both the cost id and the
        // amount.
        UserQuestHistory userQuestHistory = this.userQuestHistory;
        try {
            // The adapter's context must be a FragmentActivity to reach the support fragment
            // manager; any other context throws and is only logged.
            FragmentManager fragmentManager = ((FragmentActivity) this.adapter.context).getSupportFragmentManager();
            // Shows the item behind the selected quest link's cost id and amount.
            ItemDetailsCommonDialog.showItemDetails(userQuestHistory.selected_questlink.cost_id, userQuestHistory.selected_questlink.cost, true, false, fragmentManager);
        } catch (ClassCastException unused) {
            // Only ClassCastException is caught here; any other exception from the dialog call
            // propagates to the click handler.
            Log.e(HistoryFragment.TAG, "Can't get fragment manager");
        }
    }
}
