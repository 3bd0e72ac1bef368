package ata.core.managers;

import android.app.Activity;

import ata.core.clients.RemoteClient;
import ata.core.models.Product;

import java.util.List;

import org.json.JSONObject;

/**
 * Gives access to the products the user can purchase in game.
 *
 * @param <T> The base Product implementation being supported by this StoreManager
 */
public interface StoreManager<T extends Product>
{
	/**
	 * Get a list of the Store Items.
	 *
	 * @param callback The callback when the Store Items have returned
	 */
	void getProducts(final Integer nodeId, final RemoteClient.Callback<List<T>> callback);

	/**
	 * Cached products let the VIP and promo offers be read without a fresh product request.
	 */
	T getCachedVIPProduct();
	void updateCachedVIPProduct(T product);

	T getCachedPromoProduct();
	void updateCachedPromoProduct(T product);

	/**
	 * Purchases a product.
	 *
	 * @param activity        The activity the purchase request should return to
	 * @param productId       The product ID that needs to be purchased
	 * @param callback The callback for the purchase result
	 */
	void purchaseProduct(String productId, final Activity activity, final RemoteClient.Callback<JSONObject> callback);

	/**
	 * Stops the billing service.
	 */
	void stopBillingService();

	/**
	 * Clear the cache.
	 */
	void clearProductCache();

	/**
	 * Get user id to verify purchases.
	 */
	Integer getUserId();
}
