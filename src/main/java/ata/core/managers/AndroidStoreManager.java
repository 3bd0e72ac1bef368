/*
 * Sells and prices store products for an Android app by combining a game server, which lists
 * products and verifies purchases, with the Play Billing client, which supplies localized prices
 * and runs the purchase flow. Product lists come from the server through getProducts. They get
 * localized prices from two SharedPreferences caches or from SKU detail queries, and are kept per
 * type in memory. A purchase sets one pending callback and launches the billing flow;
 * onPurchasesUpdated then sends each new purchase for the current user to the server before
 * consuming or acknowledging it. Billing calls go through executeRequest, which reconnects first
 * whenever the connection flag is false.
 */
package ata.core.managers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.models.Product;
import ata.core.util.DebugLog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AndroidStoreManager<T extends Product> extends BaseRemoteManager implements StoreManager<T>, PurchasesUpdatedListener {
	public static String TAG = "AndroidStoreManager";
	public static final String VERIFY_LICENSE_PREF_KEY = "verify_license";

	public static final String ANDROID_STORE_MANAGER_PREFS = "android_store_manager_prefs";
	/**
	 * Name of the preferences file holding formatted price strings keyed by SKU.
	 */
	private static final String GOOGLE_PRICE_CACHE = "AndroidStoreManager.priceCache";
	/**
	 * Name of the preferences file holding price amounts in hundredths of the currency unit, keyed
	 * by SKU.
	 */
	private static final String GOOGLE_LOCALIZED_PRICE_AMOUNT_CACHE = "AndroidStoreManager.localizedPriceAmountCache";
	/**
	 * Taken from the first SKU detail seen and not replaced while it is non-empty.
	 */
	public String localizedCurrencyCode;

	/**
	 * Server product lists keyed by the type given to getProducts, which may be null; filled only
	 * by CacheCallback and cleared after a server-confirmed purchase or by clearProductCache.
	 */
	private Map<Integer, List<T>> productCache = new HashMap<Integer, List<T>>();
	/**
	 * Targeted offers keyed by unique product id; replaced as a whole by
	 * updateTargetedOfferProducts.
	 */
	private Map<String, T> targetedOfferCache = new HashMap<String, T>();
	/**
	 * Starts true and is cleared by either price cache write; while true, applyLocalizedPrices
	 * starts a price refresh even when every price is already cached, so the first load in each
	 * run refreshes prices.
	 */
	private boolean cacheStale = true;
	/**
	 * Callback of the one purchase in progress; non-null makes purchaseProduct refuse a second
	 * purchase, and onPurchasesUpdated takes and clears it.
	 */
	private RemoteClient.Callback<JSONObject> purchaseCallback;
	/**
	 * Set by the setup and disconnect callbacks in startServiceConnection and read by
	 * executeRequest.
	 */
	private boolean isConnected = false;
	/**
	 * Null until the first successful connection, then whether the device supports subscriptions;
	 * it is not rechecked on later connections.
	 */
	private Boolean isSubscriptionSupported;
	/**
	 * Set once any loaded product qualifies in checkForSubscriptionsV2Products; nothing here sets
	 * it back to false.
	 */
	public boolean hasSubscriptionV2Products = false;

	/**
	 * Passed to ModelListCallback so server JSON becomes products of the subclass's type.
	 */
	private Class<T> productClass;

	// Localized price strings by product id, loaded from preferences when the manager is created.
	private Map<String, String> localizedPriceCache;

	// This stores the localized amount * 100 as a long.
	private Map<String, Long> localizedPriceAmountCache;

	private T storePromo;
	private T vipProduct;

	/**
	 * Built in the constructor with this manager as its purchase listener.
	 */
	private BillingClient billingClient;

	/**
	 * Loads both price caches before building the billing client, so cached prices can be served
	 * at once. It then connects and, once connected, replays the user's existing in-app and, if
	 * supported, subscription purchases through onPurchasesUpdated, so purchases that were never
	 * acknowledged still reach the server. The null callback means a failed first connection is
	 * not reported anywhere.
	 */
	public AndroidStoreManager(Client client, Context context, Class<T> clss) {
		super(client);

		productClass = clss;

		localizedPriceCache = readPriceCache();
		localizedPriceAmountCache = readLocalizedPriceAmountCache();

		BillingClient.Builder builder = BillingClient.newBuilder(context);
		builder.setListener(this);

		// With pending purchases enabled, a pending purchase arrives with a state other than
		// PURCHASED and is skipped by onPurchasesUpdated.
		builder.enablePendingPurchases();

		billingClient = builder.build();


		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							// Reuses the purchase handler with a fresh OK result; already
							// acknowledged purchases are skipped there.
							onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), list);
						}
					}
				});
				// This runs only after a successful setup, which has already assigned
				// isSubscriptionSupported.
				if (isSubscriptionSupported) {
					billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), list);
							}
						}
					});
				}
			}
		}, null);
	}

	/**
	 * Fills prices from the persisted caches and hands the list to callback. If any product lacks
	 * a cached price, the whole list goes to updateLocalizedPrices; its CacheCallback stores the
	 * result and informs callback, and this method returns without calling callback itself.
	 * Example: for products A and B with only A cached, A gets its price, then at B the list [A,
	 * B] is sent to the store query.
	 */
	private void applyLocalizedPrices(final Integer type, final List<T> products, final RemoteClient.Callback<List<T>> callback) {
		for (T product : products) {
			if (!localizedPriceCache.containsKey(product.productId)) {
				updateLocalizedPrices(products, new CacheCallback(type, callback));
				return;
			}

			product.localizedPrice = localizedPriceCache.get(product.productId);
			if (localizedPriceAmountCache.containsKey(product.productId)) {
				product.localizedPriceAmount = localizedPriceAmountCache.get(product.productId);
			}
		}

		// The caller gets cached prices now; this refresh, with no caller callback, only updates
		// the stored caches and productCache.
		if (cacheStale) {
			updateLocalizedPrices(products, new CacheCallback(type, null));
		}

		if (callback != null) {
			try {
				callback.onSuccess(products);
			} catch (FriendlyException e) {
				// A FriendlyException thrown by the caller's own onSuccess is turned into a
				// failure on that same callback.
				callback.onFailure(e.makeFailure());
			}
		}
	}

	/**
	 * A product qualifies only when it is flagged as a subscription, its productType matches the
	 * subscription type and it has display details; the scan stops at the first match.
	 */
	private void checkForSubscriptionsV2Products(ImmutableList<T> results) {
		for( Product product : results ) {
			boolean isSubscriptionV2 = product.productType == Product.ProductType.SUBSCRIPTION.type && product.subscriptionDisplayDetails != null;
			if( product.isSubscription && isSubscriptionV2 ) {
				hasSubscriptionV2Products = true;
				return;
			}
		}
	}

	/**
	 * When disconnected the runnable runs only after setup succeeds; if setup fails it never runs,
	 * and only a non-null callback hears of it, on the main thread.
	 */
	private void executeRequest(Runnable runnable, Callback<?> callback) {
		if (isConnected) {
			runnable.run();
		} else {
			startServiceConnection(runnable, callback);
		}
	}

	// A purchase belongs to the current user only if its obfuscated account id is the user's id.
	private boolean purchaseMatchesUser(Purchase purchase) {
		String responseUserId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
		Integer userId = getUserId();
		// A missing id on either side means no match, so purchases made while logged out or
		// without an account id are never confirmed.
		if (userId == null || responseUserId == null) {
			return false;
		}
		return userId.toString().equals(responseUserId);
	}

	/**
	 * Results go to skuDetailsResponseListener; callback only hears of a failed reconnect through
	 * executeRequest.
	 */
	final void querySkuDetailsAsync(List<String> skuList, String googleProductType, Callback<?> callback,
									SkuDetailsResponseListener skuDetailsResponseListener) {
		executeRequest(new Runnable() {

			@Override
			public void run() {
				SkuDetailsParams.Builder queryBuilder = SkuDetailsParams.newBuilder();
				queryBuilder.setSkusList(skuList);
				queryBuilder.setType(googleProductType);
				billingClient.querySkuDetailsAsync(queryBuilder.build(), skuDetailsResponseListener);
			}
		}, callback);
	}

	/**
	 * Copies every entry of the amount file into a mutable map, so later lookups do not read
	 * preferences.
	 */
	private Map<String, Long> readLocalizedPriceAmountCache() {
		SharedPreferences settings = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_LOCALIZED_PRICE_AMOUNT_CACHE, ContextWrapper.MODE_PRIVATE);
		Map<String, Long> result = new HashMap<String, Long>();
		Map<String, ?> raw = settings.getAll();

		// Stored values may come back as Integer; widen them to Long.
		for(Map.Entry<String, ?> entry : raw.entrySet()){
			Long value = entry.getValue() instanceof Integer ? Long.valueOf(((Integer) entry.getValue()).longValue()) : (Long) entry.getValue();
			result.put(entry.getKey(), value);
		}
		return result;
	}

	/**
	 * Copies the price file into a mutable map; the unchecked cast relies on each value being a
	 * String, as writePriceCache stores them.
	 */
	private Map<String, String> readPriceCache() {
		SharedPreferences settings = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_PRICE_CACHE, ContextWrapper.MODE_PRIVATE);
		Map<String, String> result = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Map<String, String> raw = (Map<String, String>) settings.getAll();

		for (String key : raw.keySet()) {
			result.put(key, raw.get(key));
		}
		return result;
	}

	/**
	 * The loop reads at most one element because of the break; an empty list leaves the code
	 * unchanged.
	 */
	final void setLocalizedCurrencyCode(List<SkuDetails> skus) {
		if (localizedCurrencyCode == null || localizedCurrencyCode.isEmpty()) {
			Iterator<SkuDetails> it = skus.iterator();
			while (it.hasNext()) {
				localizedCurrencyCode = it.next().getPriceCurrencyCode();
				break;
			}
		}
	}

	/**
	 * Queries in-app SKUs first and, inside that listener, subscriptions, collecting both into one
	 * list; after both succeed the results are handled on the main thread. Example: products coins
	 * (in-app) and vip (subscription) give queries ["coins"] then ["vip"]. If either query fails,
	 * callback gets a failure and both caches keep their old values.
	 */
	private void updateLocalizedPrices(final List<T> products, final Callback<List<T>> callback) {

		ArrayList<T> iapList = new ArrayList<>();
		final ArrayList<T> subsList = new ArrayList<>();

		// Split subscriptions from one-time products, since they are queried separately.
		for (T product : products) {
			if (product.isSubscription) {
				subsList.add(product);
				continue;
			}
			iapList.add(product);
		}

		// Map the products to their product IDs for the SKU queries.
		Function<Product, String> productToIdString = new Function<Product, String>() {
			public String apply(Product product) {
				return product.productId;
			}
		};

		// Copied because Lists.transform returns a lazy view over the product list.
		final List<String> productIdsInAppPurchase = new ArrayList<>(Lists.transform(iapList, productToIdString));
		final List<String> productIdsSubscription = new ArrayList<>(Lists.transform(subsList, productToIdString));

		// Shared by both listeners, so the subscription results are appended to the in-app
		// results.
		final ArrayList<SkuDetails> skuDetails = new ArrayList<>();

		querySkuDetailsAsync(productIdsInAppPurchase, BillingClient.SkuType.INAPP, callback,
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
						if (billingResult.getResponseCode() == BillingResponseCode.OK) {

							skuDetails.addAll(list);

							querySkuDetailsAsync(productIdsSubscription, BillingClient.SkuType.SUBS, callback,
									new SkuDetailsResponseListener() {
										@Override
										public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
											// Zero is the OK response code, the same check as for
											// the in-app query.
											if (billingResult.getResponseCode() == 0) {

												skuDetails.addAll(list);

												// Apply the results on the main thread.
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													@Override
													public void run() {
														// Both queries succeeded but the store returned no
														// details for any requested id.
														if( skuDetails.isEmpty() ) {
															String message = String.format(
																	"Unable to retrieve store items");
															DebugLog.wtf(new Exception(message));
															if (callback != null) {
																callback.onFailure(new Failure("Unable to retrieve store items"));
															}
														} else {
															// Persisting both caches also clears cacheStale
															// before the prices are copied onto the products.
															Map<String, String> cached = writePriceCache(skuDetails);
															Map<String, Long> cachedAmounts = writeLocalizedPriceAmountCache(skuDetails);
															setLocalizedCurrencyCode(skuDetails);

															List<T> result = new ArrayList<T>();
															// Products with no returned detail keep their old
															// price and are left out of result, so result can be
															// shorter than products; for example, three products
															// of which the store knows two give a list of two.
															for (T product : products) {
																String localizedPrice = cached.get(product.productId);
																if (localizedPrice != null) {
																	product.localizedPrice = localizedPrice;
																	if (cachedAmounts.containsKey(product.productId))
																		product.localizedPriceAmount = cachedAmounts.get(product.productId);
																	result.add(product);
																}
															}
															if (callback != null) {
																try {
																	callback.onSuccess(result);
																} catch (FriendlyException e) {
																	callback.onFailure(e.makeFailure());
																}
															}
														}
													}
												});
											} else {
												// The subscription failure reaches callback
												// directly, without the debug log used for in-app
												// failures.
												if(  callback != null ) {
													callback.onFailure(new Failure("Unable to retrieve subscription items." + billingResult.getDebugMessage()));
												}
											}
										}
									});
						} else {
							String message = String.format(
									"Unable to retrieve IAP items. Error: %d; %s",
									billingResult.getResponseCode(),
									billingResult.getDebugMessage()
							);
							DebugLog.wtf(new Exception(message));
							if (callback != null) {
								callback.onFailure(new Failure(message));
							}
						}
					}
				});
	}

	/**
	 * Stores the price amount of each SKU, in hundredths of the currency unit.
	 *
	 * @return The amounts that were written, keyed by SKU.
	 */
	final Map<String,Long> writeLocalizedPriceAmountCache(List<SkuDetails> details){
		Map<String,Long> localized = new HashMap<>();
		SharedPreferences settings = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_LOCALIZED_PRICE_AMOUNT_CACHE, ContextWrapper.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();

		for (SkuDetails detail : details) {
			// Convert micros to hundredths of the currency unit.
			long value = detail.getPriceAmountMicros() / 10000;
			edit.putLong(detail.getSku(), value);
			localized.put(detail.getSku(), value);
		}

		edit.apply();

		cacheStale = false;

		return localized;
	}

	/**
	 * Stores the formatted price string from getPrice for each SKU and returns the same pairs;
	 * commit writes synchronously, unlike apply in the amount cache.
	 */
	final Map<String, String> writePriceCache(List<SkuDetails> details) {
		Map<String, String> localized = new HashMap<String, String>();
		SharedPreferences settings = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_PRICE_CACHE, ContextWrapper.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		for (SkuDetails detail : details) {
			if (detail != null) {
				edit.putString(detail.getSku(), detail.getPrice());
				localized.put(detail.getSku(), detail.getPrice());
			} else {
				edit.remove(detail.getSku());
			}
		}
		edit.commit();

		cacheStale = false;

		return localized;
	}

	@Override
	public void clearProductCache() {
		productCache.clear();
		updateCachedPromoProduct(null);
		updateCachedVIPProduct(null);
		targetedOfferCache.clear();
	}

	// This method will confirm the purchase to the game server.
	public void confirmPurchase(String signedData, String signature, final RemoteClient.Callback<JSONObject> callback) {
		// Can't do purchases while logged out
		if (getUserId() == null) {
			return;
		}
		Bundle params = new Bundle();
		params.putString("package_name", ATAApplication.sharedApplication.getPackageName());
		params.putString("signed_data", signedData);
		params.putString("signature", signature);
		if (signature.equals("")) {
			try {
				callback.onSuccess(null);
			} catch (FriendlyException e) {
				callback.onFailure(new RemoteClient.Failure(e.getMessage(), e));
			}
		} else
			client.performRemoteCall("game/android_store/purchase_product/", params,
					callback);
	}

	/**
	 * @return null if none was cached
	 */
	@Override
	public T getCachedPromoProduct() {
		if( storePromo != null ) {
			if( storePromo.localizedPrice != null ) {
				return storePromo;
			} else if( localizedPriceCache.containsKey(storePromo.productId) ) {
				storePromo.localizedPrice = localizedPriceCache.get(storePromo.productId);
				if( localizedPriceAmountCache.containsKey(storePromo.productId) ) {
					storePromo.localizedPriceAmount = localizedPriceAmountCache.get(storePromo.productId);
				}
				return storePromo;
			}
		}

		return null;
	}

	@Override
	public T getCachedVIPProduct() {
		if( vipProduct != null ) {
			if( vipProduct.localizedPrice != null ) {
				return vipProduct;
			} else if( localizedPriceCache.containsKey(vipProduct.productId) ) {
				vipProduct.localizedPrice = localizedPriceCache.get(vipProduct.productId);
				if( localizedPriceAmountCache.containsKey(vipProduct.productId) ) {
					vipProduct.localizedPriceAmount = localizedPriceAmountCache.get(vipProduct.productId);
				}
				return vipProduct;
			}
		}

		return null;
	}

	@Override
	public void getProducts(final Integer type, final RemoteClient.Callback<List<T>> callback) {
		final Boolean cacheHit = productCache.containsKey(type);
		if (cacheHit) {
			try {
				callback.onSuccess(productCache.get(type));
			} catch (FriendlyException e) {
				callback.onFailure(e.makeFailure());
			}
		}
		Bundle params = new Bundle();
		params.putString("package_name", ATAApplication.sharedApplication.getPackageName());
		if (type != null) {
			// The same type value is sent as both product_type and event_id; a null type sends
			// neither.
			params.putInt("product_type", type);
			params.putInt("event_id", type);
		}

		params.putBoolean("has_batch_processing", true);
		client.performRemoteCall("game/android_store/get_products/", params, new ModelListCallback<T>(new Callback<ImmutableList<T>>() {
			@Override
			public void onSuccess(ImmutableList<T> result) throws FriendlyException {
				checkForSubscriptionsV2Products(result);
				applyLocalizedPrices(type, result, cacheHit ? null : callback);
			}

			@Override
			public void onFailure(Failure failure) {
				if (cacheHit) {
					//	No need to block the caller -- the cache has been returned.
				} else {
					callback.onFailure(failure);
				}
			}
		}, productClass));
	}

	/**
	 * Returns null for unknown ids and for offers that have no price on the product or in the
	 * persisted cache.
	 */
	public T getTargetedOfferProduct(String uniqueProductId) {
		T product = targetedOfferCache.get(uniqueProductId);
		if (product != null) {
			if (product.localizedPrice != null)
				return product;
			else if (localizedPriceCache.containsKey(product.productId)) {
				product.localizedPrice = localizedPriceCache.get(product.productId);
				if (localizedPriceAmountCache.containsKey(product.productId)) {
					product.localizedPriceAmount = localizedPriceAmountCache.get(product.productId);
				}
				return product;
			}
		}
		return null;
	}

	/*
	* This method handles responses to the purchase product calls.
	* */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		final RemoteClient.Callback<JSONObject> purchaseCallback = this.purchaseCallback;
		this.purchaseCallback = null;

		if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
			for (final Purchase purchase: purchases) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged() && purchaseMatchesUser(purchase)) {
					confirmPurchase(purchase.getOriginalJson(), purchase.getSignature(), new ChainCallback<JSONObject>(
							purchaseCallback) {
						@Override
						public JSONObject chain(JSONObject result) throws FriendlyException, JSONException {
							// Product lists are dropped after a server-confirmed purchase, so the
							// next getProducts reloads them from the server.
							productCache.clear();
							// Only the first SKU decides: for example vip_subscription_monthly is
							// acknowledged, while coins_100 is consumed and can be bought again.
							List<String> ids = purchase.getSkus();

							// Subscriptions are acknowledged; everything else is consumed.
							if(ids.size() > 0 && ids.get(0).contains("subscription")) {
								executeRequest(new Runnable() {
									@Override
									public void run() {
										billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
											@Override
											public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
											}
										});
									}
								}, null);
							} else {
								executeRequest(new Runnable() {
									@Override
									public void run() {
										billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
											@Override
											public void onConsumeResponse(BillingResult billingResult, String s) {
											}
										});
									}
								}, null);
							}
							return result;
						}
					});
				}
			}
		} else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
			// Cancellation is reported as success with a null result, not as a failure.
			if (purchaseCallback != null) {
				try {
					purchaseCallback.onSuccess(null);
				} catch (FriendlyException e) {
					purchaseCallback.onFailure(e.makeFailure());
				}
			}
		} else {
			if (purchaseCallback != null)
				purchaseCallback.onFailure(new Failure("Unable to complete purchase. " + billingResult.getDebugMessage()));
		}
	}

	@Override
	public void purchaseProduct(String productSku, Activity activity, final RemoteClient.Callback<JSONObject> callback) {
		// One-time purchase, with no subscription update params.
		purchaseProduct(productSku, activity, callback, false, null);
	}

	/**
	 * Marks the manager connected, checks subscription support once, then runs executeOnSuccess on
	 * the billing library's callback. On a failed setup a non-null callback gets a failure on the
	 * main thread, posted there when the listener runs on another thread.
	 */
	public void startServiceConnection(final Runnable executeOnSuccess, final Callback<?> callback) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					isConnected = true;

					if (isSubscriptionSupported == null)
						isSubscriptionSupported = (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingResponseCode.OK);

					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				} else {
					if (callback != null) {

						if (Looper.myLooper() == Looper.getMainLooper()) {
							callback.onFailure(new Failure("Unable to connect to Google Play Store"));
						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									callback.onFailure(new Failure("Unable to connect to Google Play Store"));
								}
							});
						}
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// After this, the next executeRequest reconnects before running its request.
				isConnected = false;
			}
		});
	}

	@Override
	public void stopBillingService() {
		billingClient.endConnection();
	}

	/**
	 * Subscription purchase with no update params; it fails when the device lacks subscription
	 * support.
	 */
	public void subscribeProduct(String productSku, Activity activity, final RemoteClient.Callback<JSONObject> callback) {
		purchaseProduct(productSku, activity, callback, true, null);
	};

	@Override
	public void updateCachedPromoProduct(T product) {
		storePromo = product;
		if( product != null && product.localizedPrice == null && !localizedPriceCache.containsKey(product.productId) )
			// Cache it.. (saves as well)
			updateLocalizedPrices( Collections.singletonList(storePromo), null) ;
	}

	@Override
	public void updateCachedVIPProduct(T product) {
		vipProduct = product;
		if( product != null && product.localizedPrice == null && !localizedPriceCache.containsKey(product.productId) )
			// Cache it.. (saves as well)
			updateLocalizedPrices( Collections.singletonList(vipProduct), null);
	}

	/**
	 * Keeps the caller's map as the offer cache and always queries prices for every offer, whether
	 * cached or not.
	 */
	public void updateTargetedOfferProducts(Map<String, T> products) {
		targetedOfferCache = products;
		updateLocalizedPrices(new ArrayList<T>(products.values()), null);
	}

	// Initiates the Google purchase
	private void purchaseProduct(String productSku, final Activity activity,
	                             final RemoteClient.Callback<JSONObject> callback, final boolean isSubscribe, final SubscriptionUpdateParams subscriptionUpdateParams) {
		if (getUserId() == null) {
			callback.onFailure(new Failure("Unable to connect to Google at this time. Please try again later."));
			return;
		}

		if (purchaseCallback != null) {
			callback.onFailure(new Failure("Already waiting on a purchase"));
			return;
		}

		purchaseCallback = callback;

		String googleProductType;
		if (isSubscribe) {
			if (!isSubscriptionSupported) {
				callback.onFailure(new Failure("Subscription not supported. Please upgrade Android."));
				return;
			}
			googleProductType = BillingClient.SkuType.SUBS;
		} else {
			googleProductType = BillingClient.SkuType.INAPP;
		}

		querySkuDetailsAsync(Arrays.asList(productSku), googleProductType, new Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) throws FriendlyException {
				callback.onSuccess(result);
			}

			@Override
			public void onFailure(Failure failure) {
				// the store connection failed: the purchase is over
				purchaseCallback = null;
				callback.onFailure(failure);
			}
		}, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
				// Exactly one detail is expected because one SKU was queried; an empty list means
				// the store does not know that SKU.
				if (billingResult.getResponseCode() == BillingResponseCode.OK && list.size() == 1) {
					BillingFlowParams.Builder billingFlowBuilder = BillingFlowParams.newBuilder();
					billingFlowBuilder.setSkuDetails(list.get(0));
					Integer userId = getUserId();
					if (userId == null) {
						callback.onFailure(new Failure("Error launching billing, please try again."));
						return;
					}
					// Tags the purchase with this user's id, which purchaseMatchesUser later
					// compares before anything is sent to the server.
					billingFlowBuilder.setObfuscatedAccountId(userId.toString());
					if (isSubscribe && subscriptionUpdateParams != null) {
						billingFlowBuilder.setSubscriptionUpdateParams(subscriptionUpdateParams);
					}

					// When the flow launches successfully the outcome arrives later through
					// onPurchasesUpdated, which clears purchaseCallback.
					BillingFlowParams billingFlowParams = billingFlowBuilder.build();

					// Launch the billing flow and get the response.
                    BillingResult response = billingClient.launchBillingFlow(activity, billingFlowParams);

					// If the billing flow returns errors, remove the purchase callback response and invoke it with the error data.
					if (response.getResponseCode() != BillingResponseCode.OK) {
						callback.onFailure(new Failure("Error launching billing. " + response.getDebugMessage()));
						purchaseCallback = null;
					}
				} else {
					callback.onFailure(new Failure("Error getting product details. " + billingResult.getDebugMessage()));
					purchaseCallback = null;
				}
			}
		});
	}

	/**
	 * Subscription purchase whose update params are added to the billing flow.
	 */
	protected void subscribeProduct(String productSku, final Activity activity, final RemoteClient.Callback<JSONObject> callback, SubscriptionUpdateParams subscriptionUpdateParams) {
		purchaseProduct(productSku, activity, callback, true, subscriptionUpdateParams);
	}

	/**
	 * Wraps a caller callback for price queries: success stores the priced list in productCache
	 * under type and then forwards it, while failure only forwards, keeping the older list. A null
	 * inner callback makes it a cache-only update.
	 */
	private class CacheCallback implements RemoteClient.Callback<List<T>> {
		private final Integer type;
		private final RemoteClient.Callback<List<T>> callback;

		public CacheCallback(Integer type, RemoteClient.Callback<List<T>> callback) {
			this.type = type;
			this.callback = callback;
		}

		@Override
		public void onFailure(Failure failure) {
			if (callback != null) {
				callback.onFailure(failure);
			}
			// Don't overwrite cache.
		}

		@Override
		public void onSuccess(List<T> result) throws FriendlyException {
			// The stored list comes from updateLocalizedPrices, so it omits products the store
			// returned no price for.
			productCache.put(type, result);
			if (callback != null) {
				callback.onSuccess(result);
			}
		}
	}
}
