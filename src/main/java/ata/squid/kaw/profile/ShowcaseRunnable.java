/*
 * Fills a view group with up to five small icons from a player's showcase, taking the player's own
 * inventory or another profile's showcase as the source. It uses the saved filter, sort and
 * direction with no UI to change them. Items go through ShowcaseUtil.sortAndFilter like the full
 * showcase grid. Each icon opens the same details activity or dialog as a grid tile. Because it
 * adds views, it must run where those views can be changed.
 */
package ata.squid.kaw.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import ata.common.ActivityUtils;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;

public class ShowcaseRunnable implements Runnable {
	
	private Context context;
	private ViewGroup showcaseIcons;
	private SquidApplication core;
	private boolean isOwnProfile;
	private Profile profile;
	private FragmentManager supportFm;
	
	/**
	 * Filled during run and passed to sortAndFilter with the other settings.
	 */
	private HashSet<Integer> pinnedItems;
	
	public ShowcaseRunnable(Context context, ViewGroup showcaseIcons, SquidApplication core, boolean isOwnProfile, Profile profile, FragmentManager supportFm) {
		this.context = context;
		this.showcaseIcons = showcaseIcons;
		this.core = core;
		this.isOwnProfile = isOwnProfile;
		this.profile = profile;
		this.supportFm = supportFm;
	}
	
	@Override
	public void run() {
		// Clears earlier icons so running again replaces the row instead of adding to it.
		showcaseIcons.removeAllViews();
		
		ImmutableList.Builder<PlayerItem> builder = ImmutableList.builder();
		
		if(isOwnProfile) {
			builder.addAll(core.accountStore.getInventory().getItems(Item.Type.PERMANENT_PUBLIC).values());
		} else {
			builder.addAll(profile.showcase.asList());
		}
		
		ImmutableList<PlayerItem> showcaseItems = builder.build();
		
		// Copied into an ArrayList, the list type that sortAndFilter takes.
		ArrayList<PlayerItem> items = new ArrayList<PlayerItem>();
		items.addAll(showcaseItems);
		
		int showcaseFilter;
		int showcaseSort;
		boolean showcaseSortIncreasing;
		
		// The saved codes are used directly here. No index mapping is needed, since there are no
		// buttons to cycle.
		if(isOwnProfile) {
			showcaseFilter = core.accountStore.getShowcaseFilter();
			showcaseSort = core.accountStore.getShowcaseSort();
			showcaseSortIncreasing = core.accountStore.isShowcaseSortOrderIncreasing();
		} else {
			showcaseFilter = profile.showcaseFilter;
			showcaseSort = profile.showcaseSort;
			showcaseSortIncreasing = profile.showcaseSortOrderIncreasing;
		}
		
		if(!isOwnProfile) {
			pinnedItems = profile.getPinnedItems();
		} else {
			pinnedItems = core.accountStore.getInventory().getPinnedItems();
		}
		
		items = ShowcaseUtil.sortAndFilter(core.techTree, items, showcaseFilter, showcaseSort, showcaseSortIncreasing, pinnedItems);
		
		// The count starts at 1 and the loop breaks once it passes 5, so at most the first five
		// sorted items are shown.
		int count = 1;
		// Converts 40 dp to pixels. At density 2.0 each icon is (int)(40 * 2.0) = 80 px square.
		float scale = context.getResources().getDisplayMetrics().density;
		
		// Show at most the first five items
		for(final PlayerItem pItem : items) {
			if(count > 5) break;
			
			ImageView icon = new ImageView(context);
			
			final Item itemDetail = core.techTree.getItem(pItem.id);

			
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(itemDetail.isBox() || itemDetail.isKey()) {
						Intent i = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
						i.putExtra("item_id", pItem.id);
						// The user id and count are added only for another player's item, as in
						// the grid's click handler.
						if(!isOwnProfile) {
							i.putExtra("user_id", profile.userId);
							i.putExtra("item_count", pItem.getCount());
						}
						context.startActivity(i);
					} else {
						if(!isOwnProfile) {
							ItemDetailsCommonDialog.showItemDetails(pItem.id, profile.userId, false, supportFm);
						} else {
							ItemDetailsCommonDialog.showItemDetails(pItem.id, false, false, supportFm);
						}
					}	
				}
			});
			
			icon.setLayoutParams(new LinearLayout.LayoutParams((int)(40 * scale), (int)(40 * scale)));
			
			core.mediaStore.fetchItemImage(pItem.id, true, icon);
			showcaseIcons.addView(icon);
			count++;
		}
	}
}
