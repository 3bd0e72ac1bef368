/*
 * Exposes cross-promotion campaign data: the outgoing campaign's id, name and description are read
 * straight from AccountStore, while two remote calls fetch the user's link code and redeem an
 * incoming token. Each remote call uses a private ModelCallback subclass that first lets the
 * parent parse the reply into its model, then writes that model into AccountStore before returning
 * it. The campaign getters and getUserCrossPromoLinkCode all dereference the stored campaign, so
 * hasActiveCrossPromo must be true before they are used.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.squid.core.models.cross_promo.IncomingCrossPromoCampaign;
import ata.squid.core.models.cross_promo.UserCrossPromoLinkCode;
import ata.squid.core.stores.AccountStore;

import org.json.JSONObject;

public class CrossPromoManager extends BaseRemoteManager {
    private final AccountStore accountStore;

    public CrossPromoManager(Client client, AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
    }

    public IncomingCrossPromoCampaign getActiveIncomingCampaign() {
        return accountStore.getIncomingCrossPromoCampaign();
    }

    /**
     * Precondition: hasActiveCrossPromo() is true, since the stored campaign is dereferenced
     * without a check; the id and name getters below rely on the same precondition.
     */
    public String getCrossPromoCampaignDescription() {
        return accountStore.getCrossPromoCampaign().description;
    }

    public int getCrossPromoCampaignId() {
        return accountStore.getCrossPromoCampaign().id;
    }

    public String getCrossPromoCampaignName() {
        return accountStore.getCrossPromoCampaign().name;
    }

    public void getUserCrossPromoLinkCode(final RemoteClient.Callback<UserCrossPromoLinkCode> callback) {
        Bundle bundle = new Bundle();
        // The campaign id comes from the store rather than from a parameter, so the link code
        // always belongs to the currently stored campaign.
        bundle.putInt("campaign_id", getCrossPromoCampaignId());

        client.performRemoteCall("game/cross_promo/external/get_user_cross_promo_campaign_link_code/",
                bundle, new UserCrossPromoLinkCodeCallback(callback, UserCrossPromoLinkCode.class));
    }

    /**
     * True only when the store holds an outgoing campaign object.
     */
    public boolean hasActiveCrossPromo() {
        return accountStore.getCrossPromoCampaign() != null;
    }

    public void redeemToken(final String token, final RemoteClient.Callback<IncomingCrossPromoCampaign> callback) {
        Bundle bundle = new Bundle();
        // The token string is passed through as given; any validation happens on the server.
        bundle.putString("token", token);
        client.performRemoteCall("game/cross_promo/tokens/redeem_token/", bundle,
                new IncomingCrossPromoCampaignCallback(callback, IncomingCrossPromoCampaign.class));
    }

    /**
     * A non-static inner class, so chain can reach the enclosing manager's accountStore.
     */
    private class IncomingCrossPromoCampaignCallback extends ModelCallback<IncomingCrossPromoCampaign> {
        public IncomingCrossPromoCampaignCallback(RemoteClient.Callback<IncomingCrossPromoCampaign> callback, Class<IncomingCrossPromoCampaign> typeParameterClass) {
            super(callback, typeParameterClass);
        }

        @Override
        public IncomingCrossPromoCampaign chain(final JSONObject response) throws ModelException {
            // Parsing happens first; if super.chain throws ModelException, the store update below
            // is skipped, so the store changes only when parsing succeeds.
            IncomingCrossPromoCampaign campaign = super.chain(response);
            accountStore.updateIncomingCrossPromoCampaign(campaign);
            return campaign;
        }
    }

    private class UserCrossPromoLinkCodeCallback extends ModelCallback<UserCrossPromoLinkCode> {
        public UserCrossPromoLinkCodeCallback(RemoteClient.Callback<UserCrossPromoLinkCode> callback, Class<UserCrossPromoLinkCode> typeParameterClass) {
            super(callback, typeParameterClass);
        }

        @Override
        public UserCrossPromoLinkCode chain(final JSONObject response) throws ModelException {
            UserCrossPromoLinkCode userCrossPromoLinkCode = super.chain(response);
            // The parsed link code is cached in the store before being returned, so later store
            // reads see the same object the callback receives.
            accountStore.updateUserCrossPromoLinkCode(userCrossPromoLinkCode);
            return userCrossPromoLinkCode;
        }
    }
}
