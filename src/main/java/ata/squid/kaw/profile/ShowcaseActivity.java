/*
 * Shows a player's showcase items in a grid, either the signed-in player's own items or those of
 * another user whose id comes in the launch extras. setup decides which case applies and loads the
 * saved filter, sort and direction, and displayInformation shows them. displayInformation then
 * builds a fresh ShowcaseGridAdapter, which filters and sorts the item list through ShowcaseUtil.
 * The three buttons step that state and redraw. onPause saves the choices only for the player's
 * own showcase. The adapter also writes the activity's pinnedItems set, and its long-press handler
 * pins or unpins items and re-sorts in place.
 */
package ata.squid.kaw.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ata.common.ActivityUtils;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.squid.common.BaseActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.profile.ItemDetailsCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;
import ata.squid.kaw.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class ShowcaseActivity extends BaseActivity {
	
	/**
	 * True only when the shown showcase is the signed-in player's. It controls where items, prefs
	 * and pins come from, and whether long-press pinning and pref saving happen.
	 */
	private boolean ownProfile;
	/**
	 * Set only for another player's showcase, and left null for the player's own or when loading
	 * fails. Click handlers use null to tell the two cases apart.
	 */
	private Profile profile;
	/**
	 * Shared with the adapter, which reassigns it each time it is built or re-sorted. isPinnedItem
	 * reads it to pick the starred backgrounds.
	 */
	private HashSet<Integer> pinnedItems;
	
	private Button filterButton;
	private Button sortButton;
	private Button sortOrderButton;
	private ImageView sortOrderIcon;
	
	/**
	 * Each pair holds a stored filter code and its button label. The UI cycles by list index, but
	 * only the code is saved and passed to sortAndFilter. For example, index 4 holds code 6,
	 * "Starred".
	 */
	private ArrayList<Pair<Integer, String> > filters = new ArrayList<Pair<Integer, String>>(Arrays.asList(
			new Pair<Integer, String>(0, "All"),
			new Pair<Integer, String>(2, "Rewards"),
			new Pair<Integer, String>(3, "Chests"),
			new Pair<Integer, String>(4, "Charms"),
			new Pair<Integer, String>(6, "Starred")
			));
	/**
	 * Sort options as (stored code, label). Here the codes happen to equal their indexes.
	 */
	private ArrayList<Pair<Integer, String> > sorts = new ArrayList<Pair<Integer, String>>(Arrays.asList(
			new Pair<Integer, String>(0, "Recent"),
			new Pair<Integer, String>(1, "Name"),
			new Pair<Integer, String>(2, "Power")
			));
	
	/**
	 * Defaults apply when setup is not reached or when another user's profile fails to load.
	 */
	private boolean currentSortIncreasing = true;
	private int currentFilterIndex = 0;
	private int currentSortIndex = 0;
	
	/**
	 * Sets up the views and, if a user id is given in the extras, displays
	 * the showcase details of that user.
	 */
	@Override
	public void onLogin() {
		setContentViewWithChatShell(R.layout.activity_showcase);
		
		Bundle extras = getIntent().getExtras();
		
		filterButton = (Button) findViewById(R.id.bt_showcase_filter);
		sortButton = (Button) findViewById(R.id.bt_showcase_sort_filter);
		sortOrderButton = (Button) findViewById(R.id.bt_showcase_sort_order_filter);
		sortOrderIcon = (ImageView) findViewById(R.id.sort_order_icon);
		
		Typeface bespoke = Typeface.createFromAsset(getAssets(), "fonts/Asul-Bold.ttf");
		filterButton.setTypeface(bespoke);
		sortButton.setTypeface(bespoke);
		
		// Without a "user_id" extra nothing is loaded and the grid stays empty.
		if(extras.containsKey("user_id")) {
			int userId = extras.getInt("user_id");
			
			setup(userId);
		}
	}
	
	/**
	 * Saves persistent changes to the account when leaving the activity. These
	 * changes include the filter and sorting.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if(ownProfile) {
			// Turns the list indexes back into stored codes before saving. The stored prefs
			// therefore stay valid even if the list order changes.
			int chosenFilter = filters.get(currentFilterIndex).first;
			int chosenSort = sorts.get(currentSortIndex).first;
			
			// Written to the local account store and also sent through Profile, so both copies
			// agree.
			core.accountStore.setShowcasePrefs(chosenFilter, chosenSort, currentSortIncreasing);
			Profile.saveShowcasePrefs(chosenFilter, chosenSort, currentSortIncreasing);
		}
	}
	
	/**
	 * Manages the display to show the inventory items based on two settings:
	 * filter and sorting. This will happen whether or not there is a profile to
	 * represent (i.e. the current player).
	 */
	private void displayInformation() {
		// Redrawn from the current indexes after every button press, so labels, icon and grid
		// always match the state.
		String filterName = filters.get(currentFilterIndex).second;
		filterButton.setText(filterName);
		String sortName =  sorts.get(currentSortIndex).second;
		sortButton.setText(sortName);
		if (currentSortIncreasing) 
			sortOrderIcon.setBackgroundResource(R.drawable.icon_sort);
		else 
			sortOrderIcon.setBackgroundResource(R.drawable.icon_sort_down);	
		
		GridView itemContainer = (GridView) findViewById(R.id.showcase_item_grid);
		// Builds a new adapter each time instead of updating the old one. Each redraw therefore
		// reloads, filters and sorts from the full source list.
		itemContainer.setAdapter(new ShowcaseGridAdapter(Item.Type.PERMANENT_PUBLIC, this, ownProfile, profile, currentFilterIndex, currentSortIndex, currentSortIncreasing));
		
		TextView itemCount = (TextView) findViewById(R.id.showcase_overall_count);
		// The count is taken after filtering. Switching from All to Starred can lower it.
		itemCount.setText(String.valueOf(itemContainer.getAdapter().getCount()) +"\nOWNED");
		
		TextView noItems = (MagicTextView) findViewById(R.id.showcase_no_items);
		// An empty result swaps the grid for a message, worded for whose showcase it is.
		if (itemContainer.getAdapter().getCount() == 0) {
			itemContainer.setVisibility(View.GONE);
			noItems.setVisibility(View.VISIBLE);
			if (ownProfile)
				noItems.setText("You do not have any items to display here!");
			else
				noItems.setText("They do not have any items to display here!");	
		} else {
			itemContainer.setVisibility(View.VISIBLE);
			noItems.setVisibility(View.GONE);
		}
		
		if(ownProfile) {
			setTitle("Your Showcase");
		} else {
			setTitle("Showcase");
		}
	}

	/**
	 * Gets important information based on if the profile belongs to the current
	 * player or not (decided by the userId). Can use the accountStore
	 * information of the current player or will acquire information from the
	 * SharedModel of the desired user based on the userId argument.
	 * 
	 * @param userId
	 *            Based on the user id it will decide which profile's showcase
	 *            settings apply
	 */
	private void setup(int userId) {
		// Compares the requested id with the signed-in player's id to choose between another
		// user's profile and the local account store.
		if(userId != core.accountStore.getPlayer().userId) {
			setTitle("Showcase");
			ownProfile = false;
			
			try {
				// If loading throws ModelException, profile becomes null and the default indexes
				// stay in place.
				profile = SharedModel.get(Profile.class, userId);
				// The saved codes are mapped back to list indexes so the buttons can cycle by
				// position.
				currentFilterIndex = ShowcaseUtil.indexOf(filters, profile.showcaseFilter);
				currentSortIndex = ShowcaseUtil.indexOf(sorts, profile.showcaseSort);
				currentSortIncreasing = profile.showcaseSortOrderIncreasing;
			} catch(ModelException e) {
				profile = null;
			}
			
		} else {
			ownProfile = true;
			
			currentFilterIndex = ShowcaseUtil.indexOf(filters, core.accountStore.getShowcaseFilter());
			currentSortIndex = ShowcaseUtil.indexOf(sorts, core.accountStore.getShowcaseSort());
			currentSortIncreasing = core.accountStore.isShowcaseSortOrderIncreasing();
		}
		
		displayInformation();
	}

	/**
	 * Changes the filter from All to Rewards to Chests to Charms to Starred - repeat.
	 */
	public void onShowcaseFilterPress(View view) {
		// Wraps with modulo. From Starred (index 4), (4 + 1) % 5 = 0 goes back to All.
		currentFilterIndex = (currentFilterIndex + 1) % filters.size(); 
		displayInformation();
	}

	/**
	 * Changes the sort order, either to increasing or decreasing.
	 */
	public void onShowcaseSortOrderPress(View view) {
		currentSortIncreasing = !currentSortIncreasing;
		displayInformation();
	}

	/**
	 * Toggles between the possible sorts: Recent to Name to Power.
	 */
	public void onShowcaseSortPress(View view) {
		// Wraps the same way: Power (2) goes to (2 + 1) % 3 = 0, Recent.
		currentSortIndex = (currentSortIndex + 1) % sorts.size(); 
		displayInformation();
	}
	
	/**
	 * Builds the filtered, sorted item list once in its constructor and binds item tiles from it.
	 * It is inner, so it reads the activity's core, filters, sorts and current state directly.
	 */
	protected class ShowcaseGridAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<PlayerItem> items;
		
		public ShowcaseGridAdapter(Item.Type type, Context context, boolean ownProfile, Profile profile, final int filterIndex, final int sortIndex, final boolean sortOrderIncreasing) {
			mContext = context;
			
			if(ownProfile) {
				// Falls back to an empty list when the inventory has no map or values for this
				// type.
				if(core.accountStore.getInventory().getItems(type) != null && core.accountStore.getInventory().getItems(type).values() != null) {
					this.items = new ArrayList<PlayerItem>(core.accountStore.getInventory().getItems(type).values().asList());
				} else {
					this.items = new ArrayList<PlayerItem>();
				}
			} else {
				// A profile with no showcase data shows an empty grid.
				if(profile.showcase == null) {
					this.items = new ArrayList<PlayerItem>();
				} else {
					this.items = new ArrayList<PlayerItem>(profile.showcase.asList());
				}
			}
			
			// The indexes are turned into the codes that sortAndFilter expects.
			int filter = filters.get(filterIndex).first;
			int sort = sorts.get(sortIndex).first;
			
			// Stores the pinned ids in the activity's field, so isPinnedItem and later redraws see
			// the same set.
			if(!ownProfile) {
				pinnedItems = profile.getPinnedItems();
			} else {
				pinnedItems = core.accountStore.getInventory().getPinnedItems();
			}
			
			// Replaces the raw list with the filtered and sorted result. getCount and getItem then
			// work on this result.
			this.items = ShowcaseUtil.sortAndFilter(core.techTree, items, filter, sort, sortOrderIncreasing, pinnedItems);
		}
		
		private boolean isPinnedItem(int itemId) {
			if (pinnedItems.contains(itemId))
				return true;
			else
				return false;
		}
		
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public PlayerItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. Nothing in this adapter looks rows up by id.
			return 0;
		};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemLayout;
			// Reuses a recycled tile when one is offered. Each branch below therefore sets the
			// visibility and background it needs, so no stale style carries over.
			if(convertView == null) {
				itemLayout = getLayoutInflater().inflate(R.layout.showcase_item, parent, false);
			} else {
				itemLayout = convertView;
			}
			final PlayerItem item = getItem(position);
			final Item itemDetail= core.techTree.getItem(item.id);

			MagicTextView showcaseLevelText = (MagicTextView) itemLayout.findViewById(R.id.showcase_item_level_text);
			showcaseLevelText.setText("LEVEL " + String.valueOf(itemDetail.level));
			
			final ImageView itemBg = ((ImageView)itemLayout.findViewById(R.id.item_select_item_img));
			FrameLayout showCaseLevelContainer = (FrameLayout) itemLayout.findViewById(R.id.showcase_item_level_container);
			
			// A transmuted item takes its level and upgrade state from the item it came from. The
			// style branches below test that source item.
			Item checkLevel = core.techTree.getItem(itemDetail.id);
			if (itemDetail.transmuteFromId != null)
				checkLevel = core.techTree.getItem(itemDetail.transmuteFromId);
			
			// No level hides the level badge. No upgrade map means max level and uses the
			// max-style background and text colour. Anything else gets the normal style. Each
			// style has a starred variant for pinned items.
			if (checkLevel.level == null) {
				//hide the text view
				showCaseLevelContainer.setVisibility(View.INVISIBLE); 
				itemLayout.findViewById(R.id.showcase_item_level_text).setVisibility(View.INVISIBLE);
				if (isPinnedItem(item.id)) 
					itemBg.setBackgroundResource(R.drawable.bg_item_starred_blue);				
				else
					itemBg.setBackgroundResource(R.drawable.showcase_item_background);
				showcaseLevelText.setBackgroundResource(R.drawable.bg_item_level);
			} else if (checkLevel.upgradeMap == null) {
				if (isPinnedItem(item.id))
					itemBg.setBackgroundResource(R.drawable.bg_item_max_starred_blue);
				else
					itemBg.setBackgroundResource(R.drawable.showcase_item_background_max);
				showcaseLevelText.setBackgroundResource(R.drawable.bg_item_level_max);
				showcaseLevelText.setTextColor(ContextCompat.getColor(ShowcaseActivity.this,R.color.showcase_item_max_level_color));
				showCaseLevelContainer.setVisibility(View.VISIBLE);
				showcaseLevelText.setVisibility(View.VISIBLE);
			}  else {
				if (isPinnedItem(item.id)) 
					itemBg.setBackgroundResource(R.drawable.bg_item_starred_blue);			
				else
					itemBg.setBackgroundResource(R.drawable.showcase_item_background);
				showcaseLevelText.setBackgroundResource(R.drawable.bg_item_level);
				showcaseLevelText.setTextColor(ContextCompat.getColor(ShowcaseActivity.this,R.color.showcase_item_level_color));
				showCaseLevelContainer.setVisibility(View.VISIBLE);
				showcaseLevelText.setVisibility(View.VISIBLE);
			} 
			
			
				
			
			// An anonymous listener can only capture final locals, so this copy is needed.
			final Item finalCheckLevel = checkLevel;
			// Pinning is offered only on the player's own showcase.
			if(ownProfile) {
				itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						// Checks the account's live pinned set rather than the cached field, then
						// flips the pin. The background changes at once, without waiting for a
						// callback.
						if (core.accountStore.getInventory().getPinnedItems().contains(item.id)){
							core.userManager.unpinItem(item.id, null);
							
							if (finalCheckLevel.level == null)
								itemBg.setBackgroundResource(R.drawable.showcase_item_background);
							else if (finalCheckLevel.upgradeMap == null)
								itemBg.setBackgroundResource(R.drawable.showcase_item_background_max);
							else 
								itemBg.setBackgroundResource(R.drawable.showcase_item_background);
							
						} else {
							core.userManager.pinItem(item.id, null);
							
							if (finalCheckLevel.level == null)
								itemBg.setBackgroundResource(R.drawable.bg_item_starred_blue);
							else if (finalCheckLevel.upgradeMap == null)
								itemBg.setBackgroundResource(R.drawable.bg_item_max_starred_blue);
							else
								itemBg.setBackgroundResource(R.drawable.bg_item_starred_blue);
						}
						
						// Re-runs sortAndFilter on the adapter's current list with the activity's
						// current settings, so pin-dependent order and filtering update in place.
						int filter = filters.get(currentFilterIndex).first;
						int sort = sorts.get(currentSortIndex).first;
						
						if(!ownProfile) {
							pinnedItems = profile.getPinnedItems();
						} else {
							pinnedItems = core.accountStore.getInventory().getPinnedItems();
						}
						
						items = ShowcaseUtil.sortAndFilter(core.techTree, items, filter, sort, currentSortIncreasing, pinnedItems);
						notifyDataSetChanged();
						
						// The header count is refreshed here because this path does not go through
						// displayInformation.
						TextView itemCount = (TextView) findViewById(R.id.showcase_overall_count);
						itemCount.setText(String.valueOf(getCount()) +"\nOWNED");
						
						// Returning true consumes the long press, so the item's click does not also open
						// its details.
						return true;
					}
				});
			}
			
			
			((TextView) itemLayout.findViewById(R.id.showcase_item_number_owned)).setText(String.valueOf(item.getCount()));
			
			core.mediaStore.fetchItemImage(itemDetail.id, false, (ImageView) itemLayout.findViewById(R.id.showcase_item_image_view));
			
			// The box/key test matches the one in the click handler below, where the intent is
			// actually built and started.
			if(itemDetail.isBox() || itemDetail.isKey()) {
				ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
			} else {
				ActivityUtils.appIntent(ItemDetailsCommonActivity.class);
			}

			// Boxes and keys open a details activity, and other items open a dialog. For another
			// player's item, their user id and owned count go along too.
			itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				
					if(itemDetail.isBox() || itemDetail.isKey()) {
						Intent i = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
						i.putExtra("item_id", item.id);
						if(profile != null) {
							i.putExtra("user_id", profile.userId);
							i.putExtra("item_count", item.getCount());
						}
						startActivity(i);
					} else {
						if(profile != null) {
							ItemDetailsCommonDialog.showItemDetails(item.id, profile.userId, false, getSupportFragmentManager());
						} else {
							// On the player's own showcase, pin changes made in the dialog rebuild
							// the whole grid through displayInformation.
							ItemDetailsCommonDialog.showItemDetails(item.id, false, false, getSupportFragmentManager()).addListener(new ItemDetailsCommonDialog.ItemPinnedListener() {
								
								@Override
								public void itemRemoved(PlayerItem removedItem) {
									displayInformation();
								}
								
								@Override
								public void itemAdded(PlayerItem addedItem) {
									displayInformation();
								}
							});
						}
					}	
				}
			});
			
			return itemLayout;
		}
		
	}
}
