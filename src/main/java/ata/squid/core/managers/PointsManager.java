/*
 * Wraps the points-store server calls: buying bundles, gold and regen, redeeming regen, renaming
 * the player, and reading bundles, marketplace features and the store model. For bundles,
 * converting to regen and redeeming regen, the successful reply is applied to the shared account
 * store with accountStore.update(json). Calls that return a String give the UI a localized
 * confirmation message instead of data from the reply. getMarketplaceFeatures also caches the
 * parsed features in MarketplaceFeatureStore before returning them.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.store.MarketplaceFeature;
import ata.squid.core.models.store.PointsStore;
import ata.squid.core.stores.MarketplaceFeatureStore;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsManager extends BaseRemoteManager {
    /**
     * Event name logged to Firebase Analytics each time redeemRegen succeeds.
     */
    private final static String FIREBASE_REDEEM_REGEN_TAG = "ANDROID_REDEEM_REGEN";
    private final MarketplaceFeatureStore marketplaceFeatureStore;

    public PointsManager(Client client, MarketplaceFeatureStore marketplaceFeatureStore) {
        super(client);
        this.marketplaceFeatureStore = marketplaceFeatureStore;
    }

    public void buyBundle(int bundleId, final RemoteClient.Callback<Void> uiCallback) {
        Bundle args = new Bundle();
        args.putInt("bundle_id", bundleId);
        client.performRemoteCall("game/points/buy_bundle/", args, new ChainCallback<Void>(uiCallback) {
            @Override
            public Void chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                // The purchase reply is applied to the account store, and the callback receives
                // null.
                SquidApplication.sharedApplication.accountStore.update(json);

                return null;
            }
        });
    }

    /**
     * Calls the conversion endpoint without a count; buyGoldWithCount calls the same endpoint with
     * one. Neither applies the reply to the account store, unlike buyRegen.
     */
    public void buyGold(final RemoteClient.Callback<String> uiCallback) {
        client.performRemoteCall("game/points/convert_to_money/", new BaseRemoteManager.ChainCallback<String>(uiCallback) {
            @Override
            public String chain(JSONObject json) {
                // The reply body is not read; success yields only the localized confirmation text.
                return ActivityUtils.tr(R.string.points_store_success).toString();
            }
        });
    }

    public void buyGoldWithCount(int count, final RemoteClient.Callback<String> uiCallback) {
        Bundle args = new Bundle();
        args.putInt("count", count);

        client.performRemoteCall("game/points/convert_to_money/", args, new BaseRemoteManager.ChainCallback<String>(uiCallback) {
            @Override
            public String chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                return ActivityUtils.tr(R.string.points_store_success).toString();
            }
        });
    }

    public void buyRegen(final RemoteClient.Callback<String> uiCallback) {
        client.performRemoteCall("game/points/convert_to_regen/", new ChainCallback<String>(uiCallback) {
            @Override
            public String chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                SquidApplication.sharedApplication.accountStore.update(json);

                return ActivityUtils.tr(R.string.points_store_regen).toString();
            }
        });
    }

    public void changeUsername(final String newName, boolean useNameToken, final RemoteClient.Callback<String> uiCallback) {
        Bundle args = new Bundle();
        args.putString("username", newName);
        args.putBoolean("use_name_token", useNameToken);

        client.performRemoteCall("game/points/change_username/", args, new ChainCallback<String>(uiCallback) {
            @Override
            public String chain(JSONObject json) {
                // The local player's name changes only after the server accepts, and the
                // confirmation text is formatted with the same new name.
                SquidApplication.sharedApplication.accountStore.getPlayer().username = newName;

                return ActivityUtils.tr(R.string.points_store_username, newName).toString();
            }
        });
    }

    public void getBundles(RemoteClient.Callback<ImmutableList<ata.squid.core.models.store.Bundle>> uiCallback) {
        Bundle args = new Bundle();
        // Sends this app's package name with the request; the reply is parsed into a list of store
        // Bundle models.
        args.putString("package_name", SquidApplication.sharedApplication.getPackageName());
        client.performRemoteCall("game/points/get_bundles/", args,
                new BaseRemoteManager.ModelListCallback<ata.squid.core.models.store.Bundle>(uiCallback, ata.squid.core.models.store.Bundle.class));
    }

    public void getMarketplaceFeatures(RemoteClient.Callback<List<MarketplaceFeature>> uiCallback) {
        Bundle args = new Bundle();
        args.putString("package_name", ATAApplication.sharedApplication.getPackageName());
        client.performRemoteCall("game/points/get_marketplace_features", args, new ChainCallback<List<MarketplaceFeature>>(uiCallback) {
            @Override
            public List<MarketplaceFeature> chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                JSONArray array = json.getJSONArray("array");
                // The reply's "array" element is parsed into MarketplaceFeature models, cached in
                // the store, and then the same list is returned.
                List<MarketplaceFeature> features = JSONObjects.buildList(array, MarketplaceFeature.class);
                marketplaceFeatureStore.setMarketplaceFeatures(features);
                return features;
            }
        });
    }

    public void getPointsStore(RemoteClient.Callback<PointsStore> uiCallback) {
        // The whole reply is parsed into one PointsStore model and passed to the callback.
        client.performRemoteCall("game/points/get_store/", new BaseRemoteManager.ModelCallback<PointsStore>(uiCallback, PointsStore.class));
    }

    public void redeemRegen(final RemoteClient.Callback<String> uiCallback) {
        client.performRemoteCall("game/purchase/redeem_regen/", new ChainCallback<String>(uiCallback) {
            @Override
            public String chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                // The analytics event is logged with empty parameters before the account update,
                // so it is recorded even if that update then throws.
                SquidApplication.sharedApplication.firebaseAnalytics.logEvent(FIREBASE_REDEEM_REGEN_TAG, new android.os.Bundle());
                SquidApplication.sharedApplication.accountStore.update(json);

                return ActivityUtils.tr(R.string.points_store_regen).toString();
            }
        });
    }
}
