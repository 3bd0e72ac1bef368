/*
 * Adapts the shared Android store manager to this game by tying store calls to the player's
 * account, inventory and tech tree. getProducts lets the base class fetch the catalog and drops
 * bundles the player could not hold. It passes promo, VIP and targeted-offer products to the base
 * class update methods and returns only the rest to the caller. purchaseProduct and
 * subscribeProduct show a progress callback on the calling activity and apply each non-null server
 * reply to the AccountStore before telling the caller. A subscription also refreshes subscription
 * state through getUserSubscriptions.
 */
package ata.squid.core.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.AndroidStoreManager;
import ata.core.managers.BaseRemoteManager;
import ata.core.models.Product;
import ata.core.util.ErrorMessage;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.store.UserSubscriptionStatus;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TunaAndroidStoreManager extends AndroidStoreManager<Product> {

    /**
     * Supplies the player, user id and inventory; it is read on every product fetch and updated
     * from every purchase or subscription reply.
     */
    private final AccountStore accountStore;

    private Product vipLounge;

    public TunaAndroidStoreManager(Client client, Context context, TechTree techTree, AccountStore accountStore) {
        super(client, context, Product.class);
        this.accountStore = accountStore;
        // Both stores are assigned only after super returns, so the base constructor must not
        // reach overridden methods that read them, such as getUserId.
        this.techTree = techTree;
    }

    /**
     * Supplies each item's maxCount, the cap that getProducts checks against owned counts.
     */
    private final TechTree techTree;

    @Override
    public Integer getUserId() {
        // Returns null instead of an id while the AccountStore has no player loaded.
        return accountStore.getPlayer() == null ? null : accountStore.getPlayer().userId;
    }

    @Override
    public void clearProductCache() {
        super.clearProductCache();
    }

    @Override
    public void getProducts(Integer limit, final RemoteClient.Callback<List<Product>> callback) {
        // The base call does the fetch, and this wrapper filters and sorts its list before the
        // caller sees it.
        super.getProducts(limit, new RemoteClient.Callback<List<Product>>() {
            @Override
            public void onSuccess(List<Product> products) throws RemoteClient.FriendlyException {
                List<Product> sfProducts = new ArrayList<>();
                Product cachedPromoProduct = null;
                Product cachedVIPProduct = null;
                Map<String, Product> cachedTargetedOffers = new HashMap<>();

                // For promo and VIP, a later product of the same type replaces an earlier one, and
                // targeted offers with the same productId keep the last one seen.
                for (Product p : products) {
                    boolean canPurchase = true;
                    // Every item of the bundle is checked, and items the player owns none of never
                    // block it.
                    for (Product.ProductItem item : p.productItemList) {
                        PlayerItem playerItem = accountStore.getInventory().getItem(item.itemId);
                        if (playerItem != null) {
                            // A bundle is dropped if it would push an owned item past its cap. For
                            // example, with 8 owned and maxCount 10, a bundle of 5 gives 13 and is
                            // dropped, while a bundle of 2 gives exactly 10 and stays. A maxCount
                            // of zero or less is never enforced.
                            if (playerItem.getCount() + item.itemCount > techTree.getItem(playerItem.id).maxCount
                                    && techTree.getItem(playerItem.id).maxCount > 0) {
                                canPurchase = false;
                            }
                        }
                    }

                    if (!canPurchase) {
                        continue;
                    }

                    if (p.getProductType() == Product.ProductType.PROMO) {
                        cachedPromoProduct = p;
                    } else if (p.getProductType() == Product.ProductType.VIP) {
                        cachedVIPProduct = p;
                    } else if (p.getProductType() == Product.ProductType.TARGETED_OFFER) {
                        cachedTargetedOffers.put(p.productId, p);
                    } else {
                        sfProducts.add(p);
                    }
                }

                // The three update calls run on every successful fetch and pass null or an empty
                // map when no product of that type passed the filter.
                updateCachedPromoProduct(cachedPromoProduct);
                updateCachedVIPProduct(cachedVIPProduct);
                updateTargetedOfferProducts(cachedTargetedOffers);

                // The caller receives only the remaining regular products, never the promo, VIP or
                // targeted-offer ones.
                callback.onSuccess(sfProducts);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // Failures pass through unchanged, and none of the update calls run on this path.
                callback.onFailure(failure);
            }
        });
    }

    /**
     * Fetches the user's subscription statuses as a map keyed by string, sending the id as the
     * user_id parameter.
     */
    public void getUserSubscriptions(int userId, RemoteClient.Callback<ImmutableMap<String, UserSubscriptionStatus>> callback) {
        Bundle params = new Bundle();
        params.putInt("user_id", userId);
        client.performRemoteCall("game/android/get_user_subscriptions/",
                params, new BaseRemoteManager.ModelMapCallback<String, UserSubscriptionStatus>(callback, String.class, UserSubscriptionStatus.class) {
                    @Override
                    public ImmutableMap<String, UserSubscriptionStatus> chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                        // The store tells SquidApplication, which refreshes the rewarded video state
                        SquidApplication.sharedApplication.subscriptionStore.updateSubscriptions(result);
                        // The subscription store is updated from the raw JSON first, so it changes
                        // even if the mapping in super.chain then throws.
                        return super.chain(result);
                    }
                });
    }

    /**
     * The activity must be a BaseActivity because the progress callback is built as its inner
     * class; any other activity throws ClassCastException before the purchase starts.
     */
    @Override
    public void purchaseProduct(String productId, Activity activity, final RemoteClient.Callback<JSONObject> callback) {
        super.purchaseProduct(productId, activity,
                ((BaseActivity)activity).new ProgressCallback<JSONObject>("Confirming purchase...") {
                    @Override
                    protected void onResult(JSONObject jsonObject) throws RemoteClient.FriendlyException {
                        // A null reply ends the flow quietly: the account is not updated and the
                        // caller's callback is not called.
                        if (jsonObject != null) {
                            try {
                                // The account is updated first, so the caller's onSuccess already
                                // sees the updated AccountStore.
                                accountStore.update(jsonObject);
                                callback.onSuccess(jsonObject);
                            } catch (JSONException e) {
                                // A reply the AccountStore cannot parse becomes a
                                // FriendlyException with the invalid-response message, and the
                                // caller's onSuccess is skipped.
                                throw new RemoteClient.FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
                            }
                        }
                    }
                });
    }

    /**
     * Follows the same flow as purchaseProduct, with the same BaseActivity requirement, and adds a
     * refresh of subscription statuses.
     */
    @Override
    public void subscribeProduct(String productId, Activity activity, final RemoteClient.Callback<JSONObject> callback) {
        super.subscribeProduct(productId, activity,
                ((BaseActivity)activity).new ProgressCallback<JSONObject>("Confirming purchase...") {
                    @Override
                    protected void onResult(JSONObject jsonObject) throws RemoteClient.FriendlyException {
                        if (jsonObject != null) {
                            try {
                                accountStore.update(jsonObject);
                                // No callback is given here; the call is made for the subscription
                                // store update that getUserSubscriptions performs in its chain
                                // step.
                                getUserSubscriptions(getUserId(), null);
                                callback.onSuccess(jsonObject);
                            } catch (JSONException e) {
                                throw new RemoteClient.FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
                            }
                        }
                    }
                });
    }
}
