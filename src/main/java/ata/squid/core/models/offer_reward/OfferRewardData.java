/*
 * Holds the optional Tapjoy store and passes load and show requests to it. The store is created
 * only when no GDPR dialog is pending and Tapjoy is enabled in resources.
 */
package ata.squid.core.models.offer_reward;

import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import java.util.Observable;

public class OfferRewardData extends Observable {

    public TapjoyStore tapjoyStore;

    /**
     * Either guard returns early and leaves tapjoyStore as it was, so it stays null if it was
     * never created.
     */
    public void instantiateOfferWall(BaseActivity baseActivity, int id) {
        if (SquidApplication.sharedApplication.gdprManager.shouldShowGDPRDialog())
            return;

        if (!baseActivity.getResources().getBoolean(R.bool.tapjoy_enabled))
            return;
        tapjoyStore = TapjoyStore.getInstance(id, baseActivity);
    }

    /**
     * Both load and show do nothing until instantiateOfferWall has created a store.
     */
    public void loadOffers(BaseActivity baseActivity) {
        if (tapjoyStore != null) {
            tapjoyStore.loadOfferWall();
        }
    }

    public void showOffers(BaseActivity baseActivity) {
        if (tapjoyStore != null) {
            tapjoyStore.showOrLoadOfferWall(baseActivity);
        }
    }
}
