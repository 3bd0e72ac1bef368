/*
 * Sends one request asking the server not to show a given promotion again; outline40 receives a
 * null first argument, and the caller gets no result.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;

import com.android.tools.r8.GeneratedOutlineSupport;

public class PromotionManager extends BaseRemoteManager {
    public PromotionManager(Client client) {
        super(client);
    }

    public void dontShowAgainPromotion(int promotionId){
        Bundle params = new Bundle();
        params.putInt("promotion_id", promotionId);
        GeneratedOutlineSupport.outline40(null, client, "game/promotion/dont_show_again", params);
    }
}
