package ata.squid.core.stores;

import android.os.Handler;
import android.os.Looper;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.store.LargeFeatureEssentials;
import ata.squid.core.models.store.MarketplaceFeature;
import ata.squid.core.models.store.MarketplaceSection;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Observable store of marketplace sections and features. Sections must be set before features;
 * setMarketplaceFeatures does nothing until sections are loaded.
 */
public class MarketplaceFeatureStore extends Observable {
	// Sorted, top-level sections
	private List<MarketplaceSection> marketplaceSections = null;
	
	// Map of Type names to list of Features.
	private Map<String, List<MarketplaceFeature>> marketplaceFeatures = null;

	// Set of section type names to search for expired features
	private Set<String> expiringSections;
	
	// Map of item ids to their feature end dates
	private HashMap<Integer, Long> marketplaceFeatureEndDates;
	
	private Timer marketplaceFeatureTimer;
	
	private LargeFeatureEssentials largeFeatureEssentialsInfo = new LargeFeatureEssentials();
	private Boolean vipLoungeFeature = false;

	/**
	 * Drops expired features from sections flagged for expiration, rebuilds the end-date map and
	 * reschedules itself for the soonest remaining expiry. Runs on the caller's thread at first
	 * and on the main thread afterwards.
	 */
	private void checkMarketplaceFeatureExpiration() {
		if (expiringSections.isEmpty()) {
			return;
		}

		// Stop the old timer if it exists
		if (marketplaceFeatureTimer != null) {
			marketplaceFeatureTimer.cancel();
			marketplaceFeatureTimer = null;
		}

		// Build a new map
		HashMap<Integer, Long> marketplaceFeatureEndDates = new HashMap<Integer, Long>();

		// Time until next expiration
		long nextCheck = Long.MAX_VALUE;

		// Flag used to identify that a feature expired and we should notify observers
		boolean featureExpired = false;

		// Loop through our sections
		for (String sectionType: expiringSections) {
			// Get the current list of features for this section
			List<MarketplaceFeature> features = marketplaceFeatures.get(sectionType);

			// A section type from the expiring set may be missing from the map; it is skipped.
			if (features == null) {
				continue;
			}

			ArrayList<MarketplaceFeature> validFeatures = new ArrayList<MarketplaceFeature>();
			for (MarketplaceFeature feature : features) {
				// An end date of 0 means the feature never expires and is kept unconditionally.
				if (feature.endDate != 0) {
					// We need to check the expiration
					long deltaDate = feature.endDate - SquidApplication.sharedApplication.getCurrentServerTime();

					// A feature ending exactly now has a delta of 0 and is kept; the next timer
					// fires at 0 ms and removes it then.
					if (deltaDate < 0) {
						// Skip the feature if it expired. No need to add or calculate it.
						continue;
					}

					// Add the end date to our map
					marketplaceFeatureEndDates.put(feature.itemId, feature.endDate);

					// Okay, add it to our list of valid feaures.
					validFeatures.add(feature);

					// Check if it will expire sooner than anything we have seen so far.
					// This way when we set our timer for the next upcoming expiration we will
					// not miss any.
					if (nextCheck > deltaDate) {
						// Deltas are in seconds because server time is; for example, end 1000 and
						// now 940 give 60, which is scheduled at 60000 ms.
						nextCheck = deltaDate;
					}
				} else {
					// If we don't have an end date we can just add the feature
					validFeatures.add(feature);
				}
			}

			// Only kept features are copied, so a differing list means at least one feature was
			// removed.
			if (!validFeatures.equals(features)) {
				featureExpired = true;
				marketplaceFeatures.put(sectionType, validFeatures);
			}
		}

		if (featureExpired) {
			// Notify observers on the main thread that features expired
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					MarketplaceFeatureStore.this.setChanged();
					MarketplaceFeatureStore.this.notifyObservers();
				}
			});
		}

		// Update our active end dates map
		this.marketplaceFeatureEndDates = marketplaceFeatureEndDates;

		// Check if we need to schedule anything
		if (nextCheck != Long.MAX_VALUE) {
			// A new Timer is created each time because a cancelled Timer cannot schedule again.
			marketplaceFeatureTimer = new Timer();
			// Schedule a timer to the next expire in seconds * 1000 to convert to MS
			marketplaceFeatureTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							checkMarketplaceFeatureExpiration();
						}
					});
				}
			}, nextCheck * 1000);
		}
	}

	public List<MarketplaceFeature> getEssentialFeatures() {
		return marketplaceFeatures.get(MarketplaceFeature.Type.ITEM_ESSENTIAL.getName());
	}

	public LargeFeatureEssentials getLargeFeatureEssentialsInfo() {
		return largeFeatureEssentialsInfo;
	}

	/**
	 * Returns -1 when no end date is known, including before the first expiration check or for
	 * features with no end date.
	 */
	public long getMarketplaceFeatureEndDate(int itemId) {
		if (marketplaceFeatureEndDates != null) {
			Long endDate = marketplaceFeatureEndDates.get(itemId);
			if (endDate != null) {
				return endDate;
			}
		}

		return -1; // no known end date for this item
	}

	public Map<String, List<MarketplaceFeature>> getMarketplaceFeatures() {
		return marketplaceFeatures;
	}

	/**
	 * Sections flagged for expiration are hidden once their end date is at or before the server
	 * time. The filter is lazy, so the result is copied into a new list.
	 */
	public List<MarketplaceSection> getMarketplaceSections() {
		// Get our current server time
		final int currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();

		// Filter out anything that doesn't meet its expiration requirements.
		Collection<MarketplaceSection> sections = Collections2.filter(marketplaceSections, new Predicate<MarketplaceSection>() {
			public boolean apply(final MarketplaceSection section) {
				// If we need to expire the section and the end date hasn't passed then we are good.
				return !section.expirationCheck || section.endDate > currentServerTime;
			}
		});

		return new ArrayList<>(sections);
	}

	public List<MarketplaceFeature> getTabbedLargeFeatures() {
		return marketplaceFeatures.get(MarketplaceFeature.Type.TABBED_FEATURE.getName());
	}
	
	public Boolean getVipLoungeFeature() {
		return vipLoungeFeature;
	}

	public boolean hasLoadedFeatures() {
		return marketplaceFeatures != null;
	}

	public boolean hasLoadedSections() {
		return marketplaceSections != null;
	}

	/**
	 * Rebuilds the whole feature map from scratch. Every loaded section gets a list, even an empty
	 * one, so lookups by section type return null only for types that have no section.
	 */
	public void setMarketplaceFeatures(List<MarketplaceFeature> marketplaceFeatures) {
		if (!hasLoadedSections()) {
			return;
		}

		// Create a new map for our new objects
		this.marketplaceFeatures = new HashMap<String, List<MarketplaceFeature>>();
		this.expiringSections = new HashSet<String>();

		// Create lists for all of our current sections so that every section has an
		// initialized list.
		for (int i = 0; i < marketplaceSections.size(); ++i) {
			MarketplaceSection section = marketplaceSections.get(i);
			this.marketplaceFeatures.put(section.type, new ArrayList<>());

			// If we have to expire their features we need to add them to our set of sections to
			// cleanup when they expire.
			if (section.expirationCheck) {
				this.expiringSections.add(section.type);
			}
		}

		// Now lets process our incoming features
		for (MarketplaceFeature feature: marketplaceFeatures) {
			// Handle large feature essentials
			if (feature.type.equals(MarketplaceFeature.Type.ESSENTIALS.getName())) {
				// Only the last ESSENTIALS feature in the input is kept, because each one
				// overwrites the same shared object.
				this.largeFeatureEssentialsInfo.posterName = feature.posterImageId;
				this.largeFeatureEssentialsInfo.titleOverride = feature.titleOverride;
				this.largeFeatureEssentialsInfo.endDate = feature.endDate;
				continue;
			}
			
			// This flag is only ever set to true and is never reset by a later load.
			if (feature.type.equals("vip_lounge")) {
			    this.vipLoungeFeature = true;
			    continue;
			}

			// If the type is an item then use the flags to add the item to the correct section(s).
			if (feature.type.equals(MarketplaceFeature.Type.ITEM.getName())) {
				// We need to check if the essential flag is set and add it to essentials if it is.
				if (feature.essential) {
					// An item can appear in both the essential and recommended lists. It is
					// dropped if neither section exists.
					List<MarketplaceFeature> features = this.marketplaceFeatures.get(MarketplaceFeature.Type.ITEM_ESSENTIAL.getName());
					if (features != null) {
						features.add(feature);
					}
				}

				// We need to check if the recommended flag is set and add it to recommended if it is.
				if (feature.recommended) {
					List<MarketplaceFeature> features = this.marketplaceFeatures.get(MarketplaceFeature.Type.ITEM_RECOMMENDED.getName());
					if (features != null) {
						features.add(feature);
					}
				}

				// Items are never added under their own "item" type.
				continue;
			}

			// Now we just need to use the section type name to add the feature.
			List<MarketplaceFeature> features = this.marketplaceFeatures.get(feature.type);
			if (features != null) {
				features.add(feature);
			}
		}

		// Now we need to use any sections that have a FEATURE sortType to sort their featured items
		for (MarketplaceSection section: marketplaceSections) {
			if (section.sortType != null) {
				if (section.sortType.equals(MarketplaceSection.SortType.FEATURE.getName())) {
					// Sort the features so we can grab the first item.
					Collections.sort(this.marketplaceFeatures.get(section.type), new Comparator<MarketplaceFeature>() {
						@Override
						public int compare(MarketplaceFeature lhs, MarketplaceFeature rhs) {
							// Sort in descending order so we can grab the first item as our featured item
							return rhs.sortRank - lhs.sortRank;
						}
					});
				}
			}
		}

		// Stop the old timer if it exists
		if (marketplaceFeatureTimer != null) {
			marketplaceFeatureTimer.cancel();
			marketplaceFeatureTimer = null;
		}

		// Expired features are removed before the first notification, so observers never see them.
		checkMarketplaceFeatureExpiration();

		setChanged();
		notifyObservers(this.marketplaceFeatures);
	}
	
	public void setMarketplaceSections(ImmutableMap<Integer, MarketplaceSection> sections) {
		// Put in order of sort rank
		marketplaceSections = new ArrayList<MarketplaceSection>(sections.values());
		// The sort is descending; for example, ranks 5, 1 and 3 give the order 5, 3, 1.
		Collections.sort(marketplaceSections, new Comparator<MarketplaceSection>() {
			@Override
			public int compare(MarketplaceSection lhs, MarketplaceSection rhs) {
				// Sort in descending order because higher sort rank means that it goes first
				return rhs.sortRank - lhs.sortRank;
			}
		});
	}
}
