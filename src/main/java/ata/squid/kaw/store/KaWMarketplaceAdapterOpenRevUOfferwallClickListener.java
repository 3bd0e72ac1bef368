/*
 * Click listener that, on each click, asks the marketplace adapter for its outer activity and
 * calls openRevUOfferwall on it, so the activity is looked up at click time rather than stored.
 */
package ata.squid.kaw.store;

import android.view.View;

/**
 * Click listener that opens the RevU offerwall on the enclosing marketplace activity.
 */
public final class KaWMarketplaceAdapterOpenRevUOfferwallClickListener implements View.OnClickListener {
    /**
     * Adapter instance; its outer activity is reached through getOuterActivity().
     */
    public final MarketplaceGridActivity.KaWMarketplaceAdapter adapter;

    @Override
    public final void onClick(View view) {
        this.adapter.getOuterActivity().openRevUOfferwall();
    }

    /**
     * Holds only the adapter, not the activity.
     */
    public KaWMarketplaceAdapterOpenRevUOfferwallClickListener(MarketplaceGridActivity.KaWMarketplaceAdapter kaWMarketplaceAdapter) {
        this.adapter = kaWMarketplaceAdapter;
    }
}
