/*
 * Keeps the settings for a web-based offer wall and a promo value set from outside.
 * openRevUOfferwall builds a URL from the stored base and the user id and opens it in an
 * ACTION_VIEW activity. It does this only after setRevUOfferWallURL has supplied a non-empty base.
 */
package ata.squid.core.models.offer_reward;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;

public class OfferRewardManager extends BaseRemoteManager {
    private String revUOfferWallUrl;
    final OfferRewardData offerRewardData;
    /**
     * The promo value is only stored and returned here.
     */
    private int offerWallPromo;

    public OfferRewardManager(Client client, OfferRewardData offerRewardData) {
        super(client);
        this.offerRewardData = offerRewardData;
    }

    public int getOfferWallPromo() {
        return offerWallPromo;
    }

    public void openRevUOfferwall(Activity baseActivity, int uid) {
        if (!revUOfferwallEnabled())
            return;

        // A base B with uid 42 gives B?uid=42; the base is used exactly as stored.
        String url = String.format("%s?uid=%d", revUOfferWallUrl, uid);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        baseActivity.startActivity(intent);
    }

    public boolean revUOfferwallEnabled() {
        // A null or empty URL both count as disabled, and openRevUOfferwall then returns without
        // starting anything.
        return revUOfferWallUrl != null && revUOfferWallUrl.length() > 0;
    }

    public void setOfferWallPromo(int promo) {
        offerWallPromo = promo;
    }

    public void setRevUOfferWallURL(String infoString) {
        revUOfferWallUrl = infoString;
    }
}
