/*
 * Builds and runs the in-game marketplace screen: a sectioned, multi-column grid of store items
 * and point-cost bundles, topped by a promo panel and an earn-points banner. onLogin wires the
 * shell buttons, requests section, feature and bundle data, then loadScrollView turns the store's
 * section list into bundle or item section objects and hands them, with their headers, to the
 * adapter. Async bundle loads, feature-store updates and purchases push new data into those
 * section objects and call notifyDataSetChanged. A handler started in onResume and stopped in
 * onPause refreshes the countdown timers on visible items every second. Tapping an item opens an
 * amount picker, and onActivityResult sends the chosen buy or sell request and refreshes the grid.
 */
package ata.squid.kaw.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.SectionedRecyclerView;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.util.DebugLog;
import ata.core.util.Formatting;
import ata.core.util.Utility;
import ata.squid.common.Config;
import ata.squid.common.store.MarketplaceGridCommonActivity;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Accolades;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.store.Bundle;
import ata.squid.core.models.store.MarketplaceFeature;
import ata.squid.core.models.store.MarketplaceSection;
import ata.squid.core.models.tech_tree.Conversion;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.stores.MarketplaceFeatureStore;
import ata.squid.kaw.R;
import ata.squid.kaw.trade.ChooseItemAmountActivity;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Implements the listeners used by the bundle picker, the promo dialog and the promo panel, so
 * their purchase results come back here.
 */
public class MarketplaceGridActivity extends MarketplaceGridCommonActivity implements MarketplaceSelectFragment.MarketplaceSelectListener,
                                                                                      StorePromoDialog.StorePromoPurchaseListener,
                                                                                      MarketplacePromoPanel.MarketplacePromoPanelListener {
	private static final String TAG = MarketplaceGridActivity.class.getName();

	/**
	 * Holder for a regular section title row, used for every section after the two static ones.
	 */
	private static class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView header;

		HeaderViewHolder(View v) {
			super(v);
			header = (TextView)v.findViewById(R.id.marketplace_header_title);
		}
	}

	/**
	 * Holder for the banner header; the banner's buttons are bound each time in bindViewForBanner
	 * rather than held here.
	 */
	private static class BannerViewHolder extends RecyclerView.ViewHolder {

		BannerViewHolder(View v) {
			super(v);
		}
	}

	private static class PromoViewHolder extends RecyclerView.ViewHolder {

		PromoViewHolder(View v) {
			super(v);
		}
	}

	/**
	 * Holder for one grid cell, shared by bundles and items; both row view types inflate the same
	 * cell layout.
	 */
	private static class ItemViewHolder extends RecyclerView.ViewHolder {
		View lock;
		TextView count;
		ImageView image;
		ImageView icon;
		TextView cost;
		TextView name;
		/**
		 * Item currently bound to this cell, read by the timer refresh; it is set to null for
		 * bundle cells so their timer stays hidden.
		 */
		Item item;
		ImageView timerIcon;
		TextView timerLabel;

		ItemViewHolder(View v) {
			super(v);
			lock = v.findViewById(R.id.marketplace_grid_item_locked);
			count = (TextView)v.findViewById(R.id.marketplace_grid_item_count);
			image = (ImageView)v.findViewById(R.id.marketplace_grid_item_img);
			icon = (ImageView)v.findViewById(R.id.marketplace_grid_item_icon);
			cost = (TextView)v.findViewById(R.id.marketplace_grid_item_cost);
			name = (TextView)v.findViewById(R.id.marketplace_grid_item_name);
			timerIcon = (ImageView)v.findViewById(R.id.marketplace_grid_item_timer_icon);
			timerLabel = (TextView)v.findViewById(R.id.marketplace_grid_item_timer_label);
		}
	}

	/**
	 * Grid host; its GridLayoutManager also supplies the visible range for timer refreshes and the
	 * scroll position saved in onPause.
	 */
	@Injector.InjectView(R.id.marketplace_scroll)
	private SectionedRecyclerView scrollView;

	@Injector.InjectView(R.id.marketplace_grid_alchemist)
	private ImageButton alchemist;

	@Injector.InjectView(R.id.marketplace_grid_mage)
	private ImageButton mage;

	@Injector.InjectView(R.id.marketplace_grid_oracle)
	private ImageButton oracle;

	// Holds the bundle data
	private List<Bundle> bundles = null;

	// Approximate width of the scroll view in dp
	public int getScrollViewWidthInDp() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Divides pixel width by pixels per dp on the x axis, then subtracts 28; for example 1080
		// px at xdpi 480 gives 1080 / 3 = 360, minus 28 = 332 dp.
		return Math.round(metrics.widthPixels / (metrics.xdpi / 160f)) - 28;
	}

	/**
	 * Section type string that marks the single section filled with purchasable bundles instead of
	 * tech tree items.
	 */
	private static final String BUNDLE_SECTION_TYPE = "bundle_section";

	/*
	 * Class for collecting section information
	 */
	abstract private class KaWMarketplaceSection {
		/**
		 * Number of grid rows this section contributes; the adapter reports it as the section's
		 * row count.
		 */
		abstract int getItemCount();
	}

	/*
	 * Bundle and item section classes
	 */
	private class KaWMarketplaceSectionBundles extends KaWMarketplaceSection {
		/**
		 * Private copy of the bundles shown; guarded by its own lock during replacement.
		 */
		final List<Bundle> bundles = new ArrayList<>();

		KaWMarketplaceSectionBundles(List<Bundle> initialBundles) {
			super();
			updateBundles(initialBundles);
		}

		@Override
		int getItemCount() { return bundles.size(); }

		/**
		 * Null empties the section; otherwise the contents are replaced only when they differ from
		 * the given list, which is copied rather than kept.
		 */
		void updateBundles(List<Bundle> newBundles) {
			synchronized(bundles) {
				if (newBundles == null) {
					bundles.clear();
				}
				else {
					// Callers pass the activity's shared bundles list, so after onBundleBought
					// removes an entry this copy still differs and is refreshed.
					if (!bundles.equals(newBundles)) {
						bundles.clear();
						bundles.addAll(newBundles);
					}
				}
			}
		}
	}

	/**
	 * Section of tech tree items, filtered so quest-restricted items appear only while a matching
	 * quest is showable.
	 */
	private class KaWMarketplaceSectionItems extends KaWMarketplaceSection {
		final List<Item> items = new ArrayList<>();

		/**
		 * Populate the list with all active items in the given section type,
		 * filtering out quest specific items that the player is not currently on any quests for.
		 */
		KaWMarketplaceSectionItems(Item.SortType sortType) {
			super();
			setActiveItemsFilteredByUserQuestIDsFromType(Collections.singletonList(sortType));
		}

		/**
		 * Takes a raw list holding either Items or SortTypes; an empty, null or Item-first list is
		 * treated as items, anything else as sort types.
		 */
		KaWMarketplaceSectionItems(List requestedItemTypes) {
			super();
			// loadScrollView passes Item lists for feature sections and SortType lists for
			// combined sections, and this check tells them apart by the first element.
			if(requestedItemTypes == null || requestedItemTypes.size() == 0 || requestedItemTypes.get(0) instanceof Item) {
				setActiveItemsFilteredByUserQuestIDsFromItem(requestedItemTypes);
			} else {
				setActiveItemsFilteredByUserQuestIDsFromType(requestedItemTypes);
			}
		}

		/**
		 * Rebuilds the list from scratch, appending the active items of each sort type in the
		 * order the types are given.
		 */
		private void setActiveItemsFilteredByUserQuestIDsFromType(List<Item.SortType> requestedItemTypes) {
			synchronized(items) {
				// The showable quest IDs are read once per rebuild, so items follow quest progress
				// only when the section is rebuilt.
				TreeSet<Integer> showableQuestIDs = core.questData.getShowableInProgressUserQuestIDs();
				items.clear();
				for(Item.SortType itemType : requestedItemTypes) {
					ImmutableList<Item> allItemsForType = core.techTree.getActiveItemsForSortType(itemType);
					addItemsFilteredByUserQuestIDs(items, allItemsForType, showableQuestIDs);
				}
			}
		}

		/**
		 * Copies the given items, so a null list would fail in ImmutableList.copyOf, while an
		 * empty list yields an empty section.
		 */
		private void setActiveItemsFilteredByUserQuestIDsFromItem(List<Item> requestedItems) {
			synchronized(items) {
				TreeSet<Integer> showableQuestIDs = core.questData.getShowableInProgressUserQuestIDs();
				items.clear();
				addItemsFilteredByUserQuestIDs(items, ImmutableList.copyOf(requestedItems), showableQuestIDs);
			}
		}

		/**
		 * Keeps an item when it has no quest restrictions, or when any one of its restriction IDs
		 * is in the showable set.
		 */
		private void addItemsFilteredByUserQuestIDs(List<Item> items, ImmutableList<Item> allItemsForType, TreeSet<Integer> showableQuestIDs) {
			for(Item item : allItemsForType) {
				//if item is not store quest restricted, add it
				if(item.storeQuestRestrictions == null || item.storeQuestRestrictions.size() == 0) {
					items.add(item);
					continue;
				}
				//if the player has a showable quest for this item, add it
				for(int id : item.storeQuestRestrictions) {
					// Example: restrictions [5, 9] with showable {9} keeps the item once; the
					// break stops it being added again for later matching IDs.
					if(showableQuestIDs.contains(id)) {
						items.add(item);
						break;
					}
				}
			}
		}


		@Override
		int getItemCount() { return items.size(); }

		/**
		 * Feature updates go through the item path, so the quest filter is applied to featured
		 * items as well.
		 */
		void updateItems(List<Item> newItems) {
			setActiveItemsFilteredByUserQuestIDsFromItem(newItems);
		}
	}

	/*
	 * Adapter for recyclerview
	 */
	class KaWMarketplaceAdapter extends SectionedRecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Adapter section indices 0 and 1 are fixed for the promo panel and the banner; data
		 * sections start at index 2.
		 */
		static final int SECTION_PROMOS = 0;
		static final int SECTION_BANNER = 1;
		/**
		 * Every lookup into sections and headers subtracts this count, so adapter section 3 maps
		 * to sections.get(1) and headers.get(1).
		 */
		static final int STATIC_SECTION_COUNT = 2; // beware of changing this, make sure the above constants are updated

		/**
		 * Header types and row types use distinct values, so onCreateViewHolder can pick a layout
		 * from the type alone.
		 */
		static final int VIEW_TYPE_HEADER_REGULAR = 0;
		static final int VIEW_TYPE_HEADER_PROMO = 1;
		static final int VIEW_TYPE_HEADER_BANNER = 2;
		static final int VIEW_TYPE_BUNDLE = 3;
		static final int VIEW_TYPE_ITEM = 4;

		/**
		 * Titles parallel to sections; loadScrollView adds one header for each section it adds,
		 * keeping both lists the same length.
		 */
		List<String> headers;
		List<KaWMarketplaceSection> sections;
		private Context context;

		KaWMarketplaceAdapter(Context c, List<KaWMarketplaceSection> s, List<String> h) {
			context = c;
			sections = s;
			headers = h;
		}

		final MarketplaceGridActivity getOuterActivity() {
			return MarketplaceGridActivity.this;
		}

		private String getEndTimestampLabel(long activeEndDate) {
			// Converts the server end time to local time before subtracting now, giving the
			// remaining milliseconds.
			long time = core.getLocalTimeFromServerTime(activeEndDate) - Utility.getLocalTime();
			// A deadline already reached shows the expired label instead of a zero or negative
			// countdown.
			if(time <= 0) {
				return getString(R.string.store_timer_expired);
			}
			return Utility.formatDHMSWord(time);
		}

		private void updateTimer(ItemViewHolder ivh) {
			if(ivh.item != null && ivh.item.activeEndDate != null) {
				ivh.timerLabel.setText(getEndTimestampLabel(ivh.item.activeEndDate));
				ivh.timerIcon.setVisibility(View.VISIBLE);
				ivh.timerLabel.setVisibility(View.VISIBLE);
			} else {
				ivh.timerIcon.setVisibility(View.GONE);
				ivh.timerLabel.setVisibility(View.GONE);
			}
		}

		/**
		 * Refreshes only the cells on screen; off-screen cells get their timer when they are bound
		 * again.
		 */
		void updateTimers() {
			GridLayoutManager lm = (GridLayoutManager)scrollView.getLayoutManager();
			if(lm != null) {
				// Both ends of the range are inclusive; when nothing is visible both positions are
				// -1 and the holder lookup at -1 finds nothing, so no cell is touched.
				for(int i = lm.findFirstVisibleItemPosition(), e = lm.findLastVisibleItemPosition();
					i <= e; i++) {
					final RecyclerView.ViewHolder vh = scrollView.findViewHolderForAdapterPosition(i);
					// Header and banner holders are skipped, and bundle cells have a null item, so
					// only item cells show a countdown.
					if (vh instanceof ItemViewHolder) {
						updateTimer((ItemViewHolder)vh);
					}
				}
			}
		}

		/**
		 * Bundle cells are never locked and show no count or timer; the cost is in points and a
		 * tap opens the bundle picker.
		 */
		private void bindViewForBundle(ItemViewHolder ivh, final Bundle b) {
			View v = ivh.itemView;
			v.setEnabled(true);
			ivh.lock.setVisibility(View.GONE);
			ivh.count.setVisibility(View.GONE);

			core.mediaStore.fetchBundleImage(b.id, ivh.image);
			ivh.name.setText(b.name);
			ivh.icon.setImageResource(R.drawable.nobility);
			ivh.cost.setText(TunaUtility.formatDecimal(b.pointsCost));
			ivh.timerIcon.setVisibility(View.GONE);
			ivh.timerLabel.setVisibility(View.GONE);

			// Clears any item left from an earlier bind of this recycled holder so the timer
			// refresh does not label the bundle.
			ivh.item = null;

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A disabled cell swallows taps here, since the listener is attached
					// regardless of state.
					if(!v.isEnabled()) {
						return;
					}
					MarketplaceSelectBundleFragment selectFragment = MarketplaceSelectBundleFragment.newInstance(MarketplaceGridActivity.this, b);
					selectFragment.show(getSupportFragmentManager(), MarketplaceSelectBundleFragment.class.getName());
				}
			});
		}

		/**
		 * While a promo purchase is running, enablePromoSection is false and the panel is only
		 * disabled, not given the listener again.
		 */
		private void bindViewForPromo(PromoViewHolder pvh) {
			View v = pvh.itemView;
			MarketplacePromoPanel mpp = (MarketplacePromoPanel)v.findViewById(R.id.store_promo_panel);

			if (enablePromoSection) {
				mpp.setListener(MarketplaceGridActivity.this);
				mpp.onLogin();
				mpp.setEnabled(true);
			} else {
				mpp.setEnabled(false);
			}
		}

		/**
		 * Sets lock and count from unlock state and owned count, picks one cost display, and
		 * attaches the buy tap handler.
		 */
		private void bindViewForItem(ItemViewHolder ivh, final Item item) {
			View v = ivh.itemView;
			ivh.image.setBackgroundResource(R.drawable.marketplace_grid_item_background);
			// Get views
			View lock = v.findViewById(R.id.marketplace_grid_item_locked);
			TextView countText = (TextView)v.findViewById(R.id.marketplace_grid_item_count);

			// Determine locked, available
			if (isItemUnlocked(item.id)) {
				// Unlocked items are tappable; the owned count is shown only when at least one is
				// held.
				v.setEnabled(true);
				// Item is available, show count
				lock.setVisibility(View.GONE);
				countText.setVisibility(View.VISIBLE);

				// Missing inventory entries count as zero owned, which hides the count badge.
				int count;
				PlayerItem pi = core.accountStore.getInventory().getItem(item.id);
				if (pi != null) {
					count = pi.getCount();
				} else {
					count = 0;
				}

				if (count > 0) {
					countText.setText(Integer.toString(count));
					countText.setVisibility(View.VISIBLE);
				} else {
					countText.setVisibility(View.GONE);
				}
			} else {
				// Locked cells are disabled so the click listener returns early, and the lock
				// overlay replaces the count.
				v.setEnabled(false);
				lock.setVisibility(View.VISIBLE);
				countText.setVisibility(View.GONE);
			}

			// Set image
			core.mediaStore.fetchItemImage(item.id, true, ivh.image);
			ivh.name.setText(item.name);

			// Handle costs
			if (item.cost > 0) {
				// Gold cost
				ivh.icon.setImageResource(R.drawable.gold);
				// Gold is checked first, so an item with both a gold and a points cost is shown
				// with gold.
				ivh.cost.setText(Utility.formatDecimal(item.cost, true));
			} else if (item.hasMarketplaceConversion()) {
				// Commerce cost
				Conversion conversion = item.conversionMap.get(item.defaultConversionId);
				// The cost shown is the first ingredient of the default conversion; its icon is
				// fetched from that ingredient's item image.
				int itemId = conversion.getItems().entrySet().asList().get(0).getKey();
				int amount = conversion.getItems().get(itemId);
				core.mediaStore.fetchItemImage(core.techTree.getItem(itemId).getImageId(), false, ivh.icon);
				ivh.cost.setText(Utility.formatDecimal(amount, true));
			} else if (item.pointsCost > 0) {
				// Points cost
				ivh.icon.setImageResource(R.drawable.nobility);
				ivh.cost.setText(TunaUtility.formatDecimal(item.pointsCost));
			} else {
				// TODO: Add item cost label to Item and grab it here
				ivh.icon.setImageResource(R.drawable.gold);
				// Items with no gold, conversion or points cost are shown as costing zero gold.
				ivh.cost.setText(TunaUtility.formatDecimal(0L));
			}
			// Stored before updateTimer so the countdown can be shown now and refreshed each
			// second by updateTimers.
			ivh.item = item;
			updateTimer(ivh);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!v.isEnabled()) {
						return;
					}
					// Check for expired item
					if ((item.activeEndDate == null) || (core.getLocalTimeFromServerTime(item.activeEndDate) > Utility.getLocalTime())) {
						// Only items with no end date, or whose local end time is still ahead,
						// open the buy picker; expired items ignore the tap.
						showItemPicker(item, true);
					}
				}
			});
		}

		/**
		 * Binds the earn-points banner: the offer wall button, an optional bonus percentage, and a
		 * second offer wall shown only when enabled.
		 */
		private void bindViewForBanner(BannerViewHolder bvh) {
			View v = bvh.itemView;
			ImageButton earnNobilityTapjoy = (ImageButton)v.findViewById(R.id.earn_nobility_tapjoy);
			final ImageButton earnNobilityRevU = (ImageButton)v.findViewById(R.id.earn_nobility_rev_u);

			// Offer wall button, asks for GDPR consent first if needed
			earnNobilityTapjoy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// When a consent prompt is required, offers open only after the player agrees,
					// and acceptance is sent first; declining closes the dialog with no action.
					if(core.gdprManager.shouldShowGDPRDialog()) {
						ActivityUtils.showConfirmationDialog(MarketplaceGridActivity.this,
								core.gdprManager.getGDPRMessage(1),
								R.string._gdpr_agree,
								R.string._gdpr_disagree,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										core.gdprManager.sendGDPRAcceptance();
										core.offerRewardData.showOffers(MarketplaceGridActivity.this);
									}
								},
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Do nothing when cancelled
									}
								}, "Warning!");
					} else {
						core.offerRewardData.showOffers(MarketplaceGridActivity.this);
					}
				}
			});

			// A positive promo value reveals the promo banner, for example 25 shows "+25%".
			int promoValue = core.offerRewardManager.getOfferWallPromo();
			if(promoValue > 0) {
				TextView promoText = (TextView) v.findViewById(R.id.promoText);
				ImageView promoBanner = (ImageView) v.findViewById(R.id.promoBanner);
				promoText.setText("+" + core.offerRewardManager.getOfferWallPromo() + "%");
				promoBanner.setVisibility(View.VISIBLE);
			}

			// Check for RevU
			if (core.offerRewardManager.revUOfferwallEnabled()) {
				// Visibility is set on both branches so a recycled banner reflects the current
				// enabled state.
				earnNobilityRevU.setVisibility(View.VISIBLE);
				earnNobilityRevU.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openRevUOfferwall();
					}
				});
			} else {
				earnNobilityRevU.setVisibility(View.GONE);
			}
		}

		/**
		 * The two static sections are counted on top of the data sections, so three data sections
		 * give five adapter sections.
		 */
		@Override
		public int getNumberOfSections() {
			// Static sections report zero rows; their content lives wholly in their header view.
			return sections.size() + STATIC_SECTION_COUNT; // add two static sections for promo and banner
		}

		@Override
		public int getNumberOfRowsInSection(int section) {
			// Data sections ask their section object, so rows change as soon as the object's list
			// changes and the adapter is notified.
			switch(section) {
				case SECTION_PROMOS:
				case SECTION_BANNER:
					return 0; // static sections always return 0 items
				default:
					// sections has been adjusted to add 2 to whatever section we request, so subtract 2 here to make things lineup
					return sections.get(section - STATIC_SECTION_COUNT).getItemCount();
			}
		}

		/* Headers */
		@Override
		public boolean hasHeaderForSection(int section) {
			// The promo header follows showPromoSection, which a successful promo purchase sets to
			// false.
			switch(section) {
				case SECTION_PROMOS:
					return showPromoSection; // show promo header only if 'showPromoSection' is true
				case SECTION_BANNER:
					return true;
				// A data section shows its title only when it has a header entry and at least one
				// row, so empty sections vanish entirely.
				default:
					// sections has been adjusted to add 2 to whatever section we request, so subtract 2 here to make things lineup
					return section - STATIC_SECTION_COUNT < headers.size() ? getNumberOfRowsInSection(section) > 0: false;
			}
		}

		@Override
		public int getHeaderViewTypeForSection(int section) {
			// All data sections share the regular title type; only the two static sections get
			// their own layouts.
			switch(section) {
				case SECTION_PROMOS:
					return VIEW_TYPE_HEADER_PROMO;
				case SECTION_BANNER:
					return VIEW_TYPE_HEADER_BANNER;
				default:
					return VIEW_TYPE_HEADER_REGULAR;
			}
		}

		@Override
		public void onBindHeaderViewHolderForSection(RecyclerView.ViewHolder holder, int section) {
			// The holder cast relies on getHeaderViewTypeForSection and onCreateViewHolder having
			// produced the matching holder class for this section.
			switch(section) {
				case SECTION_PROMOS:
					bindViewForPromo((PromoViewHolder)holder);
					break;
				case SECTION_BANNER:
					bindViewForBanner((BannerViewHolder)holder);
					break;
				default:
					// headers array corresponds to section numbers, and ignores the static sections
					int index = section - STATIC_SECTION_COUNT;
					// Header text comes from headers at the same shifted index as the section
					// list.
					HeaderViewHolder hvh = (HeaderViewHolder)holder;
					hvh.header.setText(headers.get(index));
					break;
			}
		}

		/* Rows */
		@Override
		public int getViewTypeForSectionAndRow(int section, int row) {
			// Static sections have no rows of their own; only data sections yield bundle or item
			// row types.
			switch(section) {
				case SECTION_PROMOS:
				case SECTION_BANNER:
					return 0;
			}

			// The section's class decides the row type: bundle sections give bundle rows and every
			// other section gives item rows.
			KaWMarketplaceSection s = sections.get(section - STATIC_SECTION_COUNT);
			if(s instanceof KaWMarketplaceSectionBundles) {
				return VIEW_TYPE_BUNDLE;
			}

			return VIEW_TYPE_ITEM;
		}

		@Override
		public void onBindViewHolderForSectionAndRow(RecyclerView.ViewHolder holder, int section, int row) {
			// Ignore the promo and banner sections. They are single views so they are entirely taken care of by onBindHeaderViewHolderForSection
			switch(section) {
				case SECTION_PROMOS:
				case SECTION_BANNER:
					return;
			}

			// Row index goes straight into the section's list, so that list must not shrink
			// between the row count and this bind.
			KaWMarketplaceSection s = sections.get(section - STATIC_SECTION_COUNT);
			if(s instanceof KaWMarketplaceSectionBundles) {
				// The bundle list is read directly; updateBundles replaces its contents, so a
				// notifyDataSetChanged must follow any change.
				bindViewForBundle((ItemViewHolder)holder, ((KaWMarketplaceSectionBundles)s).bundles.get(row));
			} else {
				bindViewForItem((ItemViewHolder)holder, ((KaWMarketplaceSectionItems)s).items.get(row));
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			// Both bundle and item rows fall through to the final branch and share the grid item
			// layout.
			if(type == VIEW_TYPE_HEADER_PROMO) {
				return new PromoViewHolder(LayoutInflater.from(context).inflate(R.layout.marketplace_promo, parent, false));
			} else if(type == VIEW_TYPE_HEADER_BANNER) {
				return new BannerViewHolder(LayoutInflater.from(context).inflate(R.layout.marketplace_earn, parent, false));
			} else if(type == VIEW_TYPE_HEADER_REGULAR) {
				return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.marketplace_header, parent, false));
			} else {
				return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.marketplace_grid_item, parent, false));
			}
		}
	}

	/**
	 * Created in loadScrollView; null until marketplace sections have loaded, which several
	 * callbacks check before use.
	 */
	private KaWMarketplaceAdapter adapter;
	/**
	 * Feature-driven sections keyed by section type, filled by loadScrollView and used by the
	 * feature observer to refresh them; it must exist before loadScrollView runs.
	 */
	private Map<String, KaWMarketplaceSectionItems> itemSections;
	private KaWMarketplaceSectionBundles bundlesSection;
	/**
	 * False while a promo purchase is running, so the promo panel is bound disabled.
	 */
	private boolean enablePromoSection;
	/**
	 * Controls whether the promo header appears; cleared after a successful promo purchase.
	 */
	private boolean showPromoSection;
	/**
	 * First fully visible position saved in onPause and restored once in onLogin; zero means
	 * nothing to restore.
	 */
	private int scrollPosition;
	/**
	 * Non-null only between onResume and onPause while the timer loop runs.
	 */
	private Handler handler;
	private Runnable runnable;
	/**
	 * Most recent purchase or sale toast, kept so a new one can cancel it and onStop can dismiss
	 * it.
	 */
	protected Toast itemBoughtToast;

	/**
	 * Fetches bundles once per activity instance; later calls reuse the cached list and only push
	 * it to the section.
	 */
	private void loadBundles() {
		if(bundles == null) {
			bundles = new ArrayList<>();
			// The list is set before the request, so a second call during loading skips the fetch
			// and pushes a partial list.
			core.pointsManager.getBundles(new ProgressCallback<ImmutableList<Bundle>>("Loading...", true) {
						@Override
						protected void onComplete() {
							super.onComplete();
							// Results are sorted by points cost ascending only after all results
							// arrive, then shown.
							Collections.sort(bundles, new Comparator<Bundle>() {
								public int compare(Bundle a, Bundle b) {
									return a.pointsCost.compareTo(b.pointsCost);
								}
							});
							loadBundlesComplete();
						}

						@Override
						protected void onResult(ImmutableList<Bundle> result) {
							// Results are appended, so several result batches for one request
							// accumulate in the same list.
							bundles.addAll(result.asList());
						}
					});
		}
		else {
			// Cached bundles still need pushing into a section that loadScrollView may have
			// rebuilt.
			loadBundlesComplete();
		}
	}

	/**
	 * Both the adapter and a bundle section must exist; otherwise the loaded bundles are picked up
	 * when loadScrollView builds the section.
	 */
	private void loadBundlesComplete() {
		if(adapter != null && bundlesSection != null) {
			bundlesSection.updateBundles(bundles);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds every section and a new adapter from the store's section list, then sets the column
	 * count.
	 */
	private void loadScrollView() {
		// Nothing is built until sections are loaded; the grid stays empty until onLogin runs
		// again.
		if (!core.marketplaceFeatureStore.hasLoadedSections()) return;

		List<KaWMarketplaceSection> sections = new ArrayList<>();
		List<String> headers = new ArrayList<>();

		// Both maps come from the feature store; the feature map may be null when features are
		// still loading.
		List<MarketplaceSection> marketplaceSections = core.marketplaceFeatureStore.getMarketplaceSections();
		Map<String, List<MarketplaceFeature>> marketplaceFeatures = core.marketplaceFeatureStore.getMarketplaceFeatures();

		for(MarketplaceSection section : marketplaceSections) {
			String header;
			// A null header gives an empty title; otherwise the player's username is filled into
			// the header template.
			if(section.header == null) header = "";
			else header = Formatting.plainFormattedString(section.header, core.accountStore.getPlayer().username);

			// The bundle section wraps the cached list, which may still be empty while loading;
			// loadBundlesComplete fills it later.
			if (section.type.equals(BUNDLE_SECTION_TYPE)) {
				bundlesSection = new KaWMarketplaceSectionBundles(bundles);
				sections.add(bundlesSection);
				headers.add(header);
			} else if (section.fromMarketplaceFeatures) {
				// Feature sections are always added, even with no items yet, so the observer can
				// fill them once features arrive.
				List<Item> items = new ArrayList<>();
				if (marketplaceFeatures != null && marketplaceFeatures.containsKey(section.type)) {
					for (MarketplaceFeature feature: marketplaceFeatures.get(section.type)) {
						items.add(core.techTree.getItem(feature.itemId));
					}	
				}
				// An empty item list takes the item path in the constructor, giving an empty
				// section.
				KaWMarketplaceSectionItems itemsSection = new KaWMarketplaceSectionItems(items);
				// Registers the section so marketplaceFeatureStoreChanged can replace its items by
				// section type.
				itemSections.put(section.type, itemsSection);
				sections.add(itemsSection);
				headers.add(header);
			} else if (section.combinedSection) {
				// A combined type lists several sort type numbers separated by commas, and only
				// those that convert are kept.
				String[] types = section.type.split(",");
				List<Item.SortType> sortTypes = new ArrayList<>();
				for(String type : types) {
					Item.SortType t = toSortType(type);
					if(t != null) {
						sortTypes.add(t);
					}
				}

				// A combined section with no valid sort types is skipped along with its header.
				if(!sortTypes.isEmpty()) {
					KaWMarketplaceSectionItems s = new KaWMarketplaceSectionItems(sortTypes);
					sections.add(s);
					headers.add(header);
				}
			} else {
				// A single type that does not convert drops the section and its header.
				Item.SortType type = toSortType(section.type);
				if(type != null) {
					KaWMarketplaceSectionItems items = new KaWMarketplaceSectionItems(type);
					sections.add(items);
					headers.add(header);
				}
			}
		}

		// The application context is used for inflating rows; dialogs and activity starts go
		// through the outer activity.
		adapter = new KaWMarketplaceAdapter(getApplicationContext(), sections, headers);
		
		// Integer division sets the column count, for example 332 dp / 85 = 3 columns.
		int span = getScrollViewWidthInDp() / 85;

		scrollView.setLayoutGrid(span);
		scrollView.setAdapter(adapter);
	}
	
	/**
	 * Requests only what is missing: sections are seeded from the tech tree and features are
	 * fetched, or only features when sections exist.
	 */
	private void loadSections() {
		if (!core.marketplaceFeatureStore.hasLoadedSections()) {
			core.marketplaceFeatureStore.setMarketplaceSections(core.techTree.getMarketplaceSections());
			core.pointsManager.getMarketplaceFeatures(null);
		}
		else if (!core.marketplaceFeatureStore.hasLoadedFeatures()) {
			// No callback is given; the feature store observer registered in onLogin refreshes the
			// feature sections when the store changes.
			core.pointsManager.getMarketplaceFeatures(null);
		}
	}

	/**
	 * Opens the second offer wall for the current player's user ID.
	 */
	final void openRevUOfferwall() {
		int userId = core.accountStore.getPlayer().userId;
		core.offerRewardManager.openRevUOfferwall(this, userId);
	}

	final static String OFFERWALL = "2";
	final static int OFFERWALL_REQUEST_CODE = 0x1234;

	/**
	 * Starts the once-a-second timer loop only when none is running, so repeated onResume calls do
	 * not double it.
	 */
	private void setUpHandler() {
		if (handler == null) {
			handler = new Handler();
			runnable = new Runnable() {
				@Override
				public void run() {
					if(adapter != null) {
						adapter.updateTimers();
					}
					// The runnable posts itself again each run, and that repeat stops only when
					// onPause removes it.
					handler.postDelayed(this, 1000);
				}
			};
			// The first run is posted at once so timers are correct right after resuming.
			handler.post(runnable);
		}
	}

	/**
	 * Request codes given to the amount picker; onActivityResult tells buy from sell by the result
	 * intent rather than by these codes.
	 */
	private static final int BUY_AMOUNT_REQUEST = 2302;
	private static final int SELL_AMOUNT_REQUEST = 2303;

	/**
	 * This receives updates to the featured section whenever the core information is updated
	 */
	ObserverActivity.Observes<MarketplaceFeatureStore> marketplaceFeatureStoreChanged = new BaseObserves<MarketplaceFeatureStore>() {
		// Runs on each feature store change; it does nothing until features are loaded and the
		// grid exists.
		@Override
		public void onUpdate(MarketplaceFeatureStore mfs, Object context) {
			// Skipped before the adapter exists; loadScrollView reads the features directly when
			// it builds the sections.
			if (core.marketplaceFeatureStore.hasLoadedFeatures() && adapter != null) {
				boolean markForReload = false;
				Map<String, List<MarketplaceFeature>> marketplaceFeatures = core.marketplaceFeatureStore.getMarketplaceFeatures();
				// Only types registered by loadScrollView are refreshed; feature types with no
				// matching section are ignored.
				for (String sectionType : itemSections.keySet()) {
					if (marketplaceFeatures.containsKey(sectionType)) {
						List<Item> items = new ArrayList<>();
						for (MarketplaceFeature feature : marketplaceFeatures.get(sectionType)) {
							items.add(core.techTree.getItem(feature.itemId));
						}
						// Each refresh rebuilds the section from the latest features and applies
						// the quest filter again.
						itemSections.get(sectionType).updateItems(items);
						markForReload = true;
					}
				}
				// A single notify after all sections change avoids one redraw per section.
				if (markForReload) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Opens the amount picker with a cap worked out from the item's purchase limit or the owned
	 * count.
	 */
	private void showItemPicker(Item i, boolean isBuy) {
		int itemId = i.id;

		int existingItemCount;
		PlayerItem item = core.accountStore.getInventory().getItem(itemId);

		// No inventory entry means zero owned.
		if (item == null) {
			existingItemCount = 0;
		} else {
			existingItemCount = item.getCount();
		}

		if(isBuy) {
			int maxPurchaseCount = i.maxCount;
			// A limit of zero or less means no purchase cap, so the picker gets no maximum.
			if (maxPurchaseCount <= 0) {
				startActivityForResult(ChooseItemAmountActivity.createIntent(itemId, isBuy), BUY_AMOUNT_REQUEST);
			} else {
				// The cap is the limit minus owned, for example limit 10 with 3 owned allows up to
				// 7 more.
				startActivityForResult(ChooseItemAmountActivity.createIntent(itemId, maxPurchaseCount - existingItemCount, isBuy), BUY_AMOUNT_REQUEST);
			}
		} else {
			// Selling is capped at the number owned.
			startActivityForResult(ChooseItemAmountActivity.createIntent(itemId, existingItemCount, isBuy), SELL_AMOUNT_REQUEST);
		}
	}

	/**
	 * Converts the section types to a SortType. This also takes care of potential exceptions
	 */
	private Item.SortType toSortType(String sectionType) {
		// Any exception from parsing or from fromInt yields null, which callers use to skip the
		// section.
		Item.SortType t;
		try {
			t = Item.SortType.fromInt(Integer.parseInt(sectionType));
		}
		catch (Exception e) {
			t = null;
			DebugLog.i(TAG, "Could not convert marketplace section type to SortType");
		}
		return t;
	}

	/**
	 * Handles the amount picker result and sends the matching buy, convert or sell request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked; cancelled or other results do nothing.
		switch(resultCode) {
			case Activity.RESULT_OK:
				// The intent itself says whether it was a buy or a sell, so the request code is
				// not needed.
				if(ChooseItemAmountActivity.isBuy(data)) {
					final int itemId = ChooseItemAmountCommonActivity.getItemId(data);
					int amount = ChooseItemAmountCommonActivity.getPickedAmount(data);
					// A picked amount of zero sends no request.
					if(amount > 0) {
						final Item item = core.techTree.getItem(itemId);

						// Items with a marketplace conversion are bought by running their default
						// conversion rather than a direct purchase.
						if (item.hasMarketplaceConversion()) {
							final ProgressCallback<Void> callback = new ProgressCallback<Void>(getString(R.string.store_buying_item)) {
								@Override
								protected void onResult(Void result) {
									ActivityUtils.makeToast(MarketplaceGridActivity.this, R.string.marketplace_bought, Toast.LENGTH_SHORT).show();
									onItemBought();
								}
							};
							// On success a toast is shown and onItemBought refreshes the grid so
							// counts and costs update.
							core.purchaseManager.convert(itemId, item.defaultConversionId, amount, callback);
						} else {
							final ProgressCallbackPointsStoreFailure<JSONObject> pointsCallback = new ProgressCallbackPointsStoreFailure<JSONObject>(getString(R.string.store_buying_item)) {
								@Override
								protected void onResult(JSONObject result) {
									ActivityUtils.makeToast(MarketplaceGridActivity.this, R.string.marketplace_bought, Toast.LENGTH_SHORT).show();
									onItemBought();
								}
							};
							// Direct purchases use the points-store failure callback type, unlike
							// the conversion path.
							core.purchaseManager.buyItem(itemId, amount, pointsCallback);
						}
					}
				} else if(ChooseItemAmountActivity.isSell(data)) {
					// Sales report the amount earned, which is shown in the toast and passed to
					// onItemSold.
					final int itemId = ChooseItemAmountCommonActivity.getItemId(data);
					int amount = ChooseItemAmountCommonActivity.getPickedAmount(data);
					if(amount > 0) {
						core.purchaseManager.sellItem(itemId, amount, new ProgressCallback<Long>(getString(R.string.store_selling_item)) {
							@Override
							protected void onResult(Long result) throws RemoteClient.FriendlyException {
								ActivityUtils.makeToast(MarketplaceGridActivity.this,
									ActivityUtils.tr(R.string.marketplace_sold, TunaUtility.formatDecimal(result)),
										Toast.LENGTH_LONG).show();
								onItemSold(result);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onBundleBought(int bundleId) {
		// Remove bundle from display
		for(Bundle b : bundles) {
			// Removes only the first bundle with the given ID.
			if(bundleId == b.id) {
				bundles.remove(b);
				// Stopping right after the removal keeps the for-each loop from continuing over a
				// list that was just changed.
				break;
			}
		}
		// The section's copy still holds the bought bundle, so updateBundles sees a difference and
		// copies the shorter list.
		bundlesSection.updateBundles(bundles);
		adapter.notifyDataSetChanged();

		// Inform on successful purchase
		onItemBought();
	}

	@Override
	public void onItemBought() {
		// Redraws every cell so owned counts and lock states reflect the purchase.
		adapter.notifyDataSetChanged();
		// Cancelling the previous toast keeps rapid purchases from stacking messages.
		if(itemBoughtToast != null) {
			itemBoughtToast.cancel();
		}
		itemBoughtToast = ActivityUtils.makeToast(this,
			ActivityUtils.tr(R.string.marketplace_bought), Toast.LENGTH_SHORT);
		itemBoughtToast.show();
	}

	/**
	 * Redraws the grid and shows the amount earned from the sale in a long toast.
	 */
	@Override
	public void onItemSold(long nobilityEarned) {
		adapter.notifyDataSetChanged();
		if(itemBoughtToast != null) {
			itemBoughtToast.cancel();
		}
		itemBoughtToast = ActivityUtils.makeToast(this,
			ActivityUtils.tr(R.string.marketplace_sold, nobilityEarned), Toast.LENGTH_LONG);
		itemBoughtToast.show();
	}

	/**
	 * An item is unlocked when the player's level in its unlock achievement is at least its
	 * required level; for example level 2 against a requirement of 3 stays locked.
	 */
	protected boolean isItemUnlocked(int itemId) {
		final Item possibleItem = core.techTree.getItem(itemId);
		final Accolades accolades = core.accountStore.getAccolades();
		return accolades.getAchievementLevel(possibleItem.unlockAchievementId) >= possibleItem.unlockAchievementLevel;
	}

	/**
	 * Builds the screen after login: layout, shell buttons, data requests, observer, then the
	 * grid; itemSections must be set before loadScrollView fills it.
	 */
	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		// Disabling nested scrolling lets the grid scroll inside the marketplace shell on its own.
		setContentViewWithMarketplaceShell(R.layout.marketplace_grid, R.drawable.marketplace_grid_stats_background);
		ViewCompat.setNestedScrollingEnabled(scrollView, false);

		setTitle(getString(R.string.store_title));

		// Both promo flags are reset on every login, so a hidden promo returns after a later
		// login.
		showPromoSection = true; // set to false after a successful promo purchase
		enablePromoSection = true; // disabled while a promo purchase is in progress

		core.offerRewardData.loadOffers(this);


		// Set click listeners for buttons
		alchemist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ActivityUtils.appIntent(SuperpowerActivity.class));
			}
		});
		mage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ActivityUtils.appIntent(EnchantmentActivity.class));
			}
		});
		oracle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ActivityUtils.appIntent(PointsStoreCommonActivity.class));
			}
		});
		//reset the ui sizing for the alchemist, mage and oracle buttons
		if(core.accountStore.getAccolades().getAchievementLevel(Config.ALCHEMIST_ACHIEVEMENT_ID)<=1){
			// At achievement level 1 or below, small labels are used and the mage button is
			// hidden.
			oracle.setImageResource(R.drawable.marketplace_oracle_label_small);
			alchemist.setImageResource(R.drawable.marketplace_alchemist_label_small);
			alchemist.setVisibility(View.VISIBLE);
			mage.setVisibility(View.GONE);
		}
		else if(core.accountStore.getAccolades().getAchievementLevel(Config.ALCHEMIST_ACHIEVEMENT_ID)==2){
			// At level 2 all three buttons show with tiny labels; higher levels keep the layout's
			// defaults.
			oracle.setImageResource(R.drawable.marketplace_oracle_label_tiny);
			alchemist.setImageResource(R.drawable.marketplace_alchemist_label_tiny);
			alchemist.setVisibility(View.VISIBLE);
			mage.setVisibility(View.VISIBLE);
		}
		// Initialize hash map for item sections
		itemSections = new HashMap<>();

		// Data requests come before the observer and loadScrollView so cached data can be used at
		// once and later data through callbacks.
		loadSections();
		// Load marketplace
		loadBundles();

		// Registers the feature observer so feature sections refresh when feature data arrives.
		observe(core.marketplaceFeatureStore, marketplaceFeatureStoreChanged);

		// Set shop button selected
		((TextView)findViewById(R.id.menu_shop_text)).setTextColor(getResources().getColor(R.color.white));
		((RelativeLayout)findViewById(R.id.btn_menu_shop)).setOnClickListener(null);

		// Builds the grid only if sections are already loaded; otherwise the grid stays empty.
		loadScrollView();

		// use saved scroll view position
		if (scrollView.getLayoutManager() != null && scrollPosition != 0) {
			// The saved position is applied once and cleared so later logins do not jump back to
			// it.
			scrollView.getLayoutManager().scrollToPosition(scrollPosition);
			scrollPosition = 0;
		}
	}

	/**
	 * Restarts the timer loop, which onPause always stops.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setUpHandler();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is dropped along with its callbacks, so setUpHandler builds a fresh one when
		// the screen resumes.
		if (handler != null) {
			//stop timer update handler for items
			handler.removeCallbacks(runnable);
			handler = null;
			runnable = null;
		}
		//save scroll view position
		if (scrollView != null) {
			// Records the first fully visible position for onLogin to restore.
			scrollPosition = ((GridLayoutManager)scrollView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		}
	}

	@Override
	public void onStop() {
		// Dismisses any pending purchase toast before the activity leaves the screen.
		if(itemBoughtToast != null) {
			itemBoughtToast.cancel();
		}
		super.onStop();
	}

	@Override
	public void displayPromoDialog() {
		Product cachedPromoProduct = core.androidStoreManager.getCachedPromoProduct();
		// The dialog opens only for a cached promo product that is still active.
		if (cachedPromoProduct != null && cachedPromoProduct.isPromoActive()) {
			StorePromoDialog dialog = StorePromoDialog.newInstance(cachedPromoProduct);
			dialog.show(getSupportFragmentManager(), StorePromoDialog.class.getName());
		}
	}

	/**
	 * Disables the promo panel during the purchase and sets the promo flags from the outcome.
	 */
	@Override
	public void onPurchaseStorePromo(String appstoreProductId) {
		// do not enable the promo while the purchase is going on
		enablePromoSection = false;

		// Cache and section flags change only inside this callback, after the store reports the
		// outcome.
		core.androidStoreManager.purchaseProduct(appstoreProductId, this,
			new RemoteClient.Callback<JSONObject>() {
				/**
				 * @param responseData null if the purchase did not succeed
				 */
				@Override
				public void onSuccess(JSONObject responseData) throws RemoteClient.FriendlyException {
					// A null response means no purchase, so the promo is enabled again; a real
					// response clears the cached promo and hides its header.
					if(responseData != null) {
						// successful purchase, set cached promo product to null
						core.androidStoreManager.updateCachedPromoProduct(null);

						// hide the promo section
						showPromoSection = false;
					} else {
						// If purchase was not successful, re-enable the promo and keep the cached promo product
						enablePromoSection = true;
					}
				}

				// Failure keeps the cached promo and enables the panel again so the player can
				// retry.
				@Override
				public void onFailure(RemoteClient.Failure failure) {
					// If purchase was not successful, re-enable the promo and keep the cached promo product
					enablePromoSection = true;
				}
			});
	}
}
