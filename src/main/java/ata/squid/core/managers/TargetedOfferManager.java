/*
 * Fetches, buys and tracks targeted offers, keeping TargetedOfferStore and AccountStore in step
 * with the server. A fetch parses the packet and hands it to the store before the caller sees it.
 * A purchase applies the response to the account and passes the same JSON on. Recording a purchase
 * location and marking offers viewed send requests with no caller callback. Error removal and the
 * viewed flag work directly on the store's shared fields.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.targeted_offers.TargetedOfferDisplayProperties;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.targeted_offers.TargetedOfferPacket;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.TargetedOfferStore;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetedOfferManager extends BaseRemoteManager {
    private final TargetedOfferStore targetedOfferStore;
    private final AccountStore accountStore;

    public TargetedOfferManager(Client client, AccountStore accountStore, TargetedOfferStore targetedOfferStore) {
        super(client);
        this.accountStore = accountStore;
        this.targetedOfferStore = targetedOfferStore;
    }

    public void getTargetedOffers(RemoteClient.Callback<TargetedOfferPacket> callback) {
        ModelCallback<TargetedOfferPacket> modelCallback = new ModelCallback<TargetedOfferPacket>(callback, TargetedOfferPacket.class) {
            @Override
            public TargetedOfferPacket chain(JSONObject json) throws ModelException {
                TargetedOfferPacket targetedOfferPacket = super.chain(json);
                targetedOfferStore.updateTargetedOfferData(targetedOfferPacket);
                return targetedOfferPacket;
            }
        };

        client.performRemoteCall("game/targeted_offers/get_active_offers/", modelCallback);
    }

    /**
     * The ProgressCallback serves as the delegate that receives the chained result.
     */
    public void purchaseTargetedOffer(int offerInstanceId, int offerBundleId, TargetedOfferDisplayProperties.DisplayLocation purchaseLocation, BaseActivity.ProgressCallback<JSONObject> callback) {
        Bundle args = new Bundle();
        args.putInt("offer_instance_id", offerInstanceId);
        args.putInt("offer_bundle_id", offerBundleId);
        // The display location is sent as its int value.
        args.putInt("purchase_location", purchaseLocation.value);

        ChainCallback<JSONObject> chainCallback = new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject json) throws JSONException, RemoteClient.FriendlyException {
                // The account is updated from the purchase response before the caller receives the
                // same JSON object.
                accountStore.update(json);
                return json;
            }
        };

        client.performRemoteCall("game/targeted_offers/purchase_targeted_offer/", args, chainCallback);
    }

    public void recordTargetedOfferPurchaseLocation(int offerInstanceId, TargetedOfferDisplayProperties.DisplayLocation purchaseLocation) {
        Bundle args = new Bundle();
        args.putInt("offer_instance_id", offerInstanceId);
        args.putInt("purchase_location", purchaseLocation.value);

        // Nothing reports this call's result, because VoidCallback is given null.
        client.performRemoteCall(
                "game/targeted_offers/record_targeted_offer_purchase_location/",
                args,
                new VoidCallback(null));
    }

    /**
     * Takes the instance out of mollyCornerInstances and records its id in
     * erroredOfferInstanceSet. Both collections belong to the store.
     */
    public void removeTargetedOfferError(TargetedOfferInstance targetedOfferInstance) {
        targetedOfferStore.mollyCornerInstances.remove(targetedOfferInstance);
        targetedOfferStore.erroredOfferInstanceSet.add(targetedOfferInstance.id);
    }

    public void setOffersAsViewed() {
        // The flag is cleared locally before the request goes out, and the request's outcome does
        // not restore it. Repeated calls therefore send one request until the store sets the flag
        // again.
        if (targetedOfferStore.hasNewInstance) {
            targetedOfferStore.hasNewInstance = false;
            client.performRemoteCall(
                    "game/targeted_offers/set_offers_as_viewed/",
                    new VoidCallback(null));
        }
    }

}
