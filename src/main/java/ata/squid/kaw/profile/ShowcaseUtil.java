/*
 * Filters a player's item list down to pinned items or to one showcase filter type, then sorts it
 * by recency, name or combined power. Each item's details come from TechTree lookups by the
 * PlayerItem id, and the pinned set holds item ids. All three comparators put pinned items ahead
 * of the rest before applying their own key, and they break ties with the tech tree's sortRank.
 * indexOf maps a filter code to its position in a list of (code, label) pairs.
 */
package ata.squid.kaw.profile;

import android.util.Pair;

import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ComparisonChain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class ShowcaseUtil
{
	public static final int FILTER_ALL = 0;

	public static final int SORT_RECENT = 0;
	public static final int SORT_NAME = 1;
	public static final int SORT_POWER = 2;
	public static final int FILTER_PINNED = 6;

	/**
	 * Scans in order and returns the index of the first pair whose first value equals filter, or
	 * -1 when no pair matches or the list is empty; a duplicate code never gets past its first
	 * occurrence.
	 */
	public static int indexOf(ArrayList<Pair<Integer, String>> filterList, int filter){
		for(int i = 0; i < filterList.size(); i++){
			if(filter == filterList.get(i).first){
				return i;
			}
		}
		return -1;
	}

	/**
	 * When filtering, items is replaced by a new ArrayList, so the caller's list is not changed;
	 * with FILTER_ALL the caller's own list is sorted in place and returned. A sort value other
	 * than the three constants returns the items in their existing order. An order of true means
	 * ascending.
	 */
	public static ArrayList<PlayerItem> sortAndFilter(final TechTree techTree, ArrayList<PlayerItem> items, final int filter, int sort, boolean order, final Set<Integer> pinnedItems){
		/**
		 * Filters by pinned items or by showcase filter type.
		 */
		if(filter == FILTER_PINNED){
			Predicate<PlayerItem> pinnedFilter = new Predicate<PlayerItem>(){
				@Override
				public boolean apply(PlayerItem item){
					Item i = techTree.getItem(item.id);
					// The pinned set is tested with the id of the Item the tech tree returns for
					// this player item.
					return pinnedItems.contains(i.id);
				}
			};
			items = new ArrayList<PlayerItem>(Collections2.filter(items, pinnedFilter));
		} else if(filter != FILTER_ALL){
			Predicate<PlayerItem> typeFilter = new Predicate<PlayerItem>(){
				@Override
				public boolean apply(PlayerItem item) {
					Integer i = techTree.getItem(item.id).showcaseFilterType;
					// showcaseFilterType is a boxed Integer, so items with no type are checked for
					// null first and are dropped under any specific filter.
					return i != null && i == filter;
				}
			};
			items = new ArrayList<PlayerItem>(Collections2.filter(items, typeFilter));
		}

		/**
		 * Sorts by recently obtained, name or power; pinned items come first.
		 */

		if(sort == SORT_RECENT){
			Collections.sort(items, sortRecent(techTree, order, pinnedItems));
		} else if(sort == SORT_NAME){
			Collections.sort(items, sortName(techTree, order, pinnedItems));
		} else if(sort == SORT_POWER){
			Collections.sort(items, sortPower(techTree, order, pinnedItems));
		}
		return items;
	}


	public static Comparator<PlayerItem> sortName(final TechTree techTree, final boolean order, final Set<Integer> pinnedItems){
		return new Comparator<PlayerItem>(){
			@Override
			public int compare(PlayerItem x, PlayerItem y) {
				String n1 = techTree.getItem(x.id).name;
				String n2 = techTree.getItem(y.id).name;
				int r1 = techTree.getItem(x.id).sortRank;
				int r2 = techTree.getItem(y.id).sortRank;

				if(order) {
					// Booleans order false before true, so passing y's pinned flag before x's
					// ranks pinned items first in both directions. For example, with x pinned and
					// y not, this compares false to true, the result is negative and x comes
					// first. Only the name and rank comparisons flip with order.
					return ComparisonChain.start().
							compare(pinnedItems.contains(y.id), pinnedItems.contains(x.id)).
							compare(n1, n2).compare(r1,r2).
							result(); //ascending order

				} else {
					return ComparisonChain.start().
							compare(pinnedItems.contains(y.id), pinnedItems.contains(x.id)).
							compare(n2, n1).compare(r2, r1).
							result(); //descending order
				}
			}
		};
	}

	public static Comparator<PlayerItem> sortPower(final TechTree techTree, final boolean order, final Set<Integer> pinnedItems){
		return new Comparator<PlayerItem>() {
			@Override
			public int compare(PlayerItem x, PlayerItem y) {
				Item i1 = techTree.getItem(x.id);
				Item i2 = techTree.getItem(y.id);
				// Power is the plain sum of attack, spy attack, defense and spy defense. For
				// example, 10 + 5 + 8 + 2 gives 25.
				Double p1 = i1.attack+i1.spyAttack+i1.defense+i1.spyDefense;
				Double p2 = i2.attack+i2.spyAttack+i2.defense+i2.spyDefense;

				int r1 = techTree.getItem(x.id).sortRank;
				int r2 = techTree.getItem(y.id).sortRank;

				if (order) {
					return ComparisonChain.start().
							compare(pinnedItems.contains(y.id), pinnedItems.contains(x.id)).
							compare(p1, p2).compare(r1,r2).
							result(); //ascending order
				}
				else {
					return ComparisonChain.start().
							compare(pinnedItems.contains(y.id), pinnedItems.contains(x.id)).
							compare(p2, p1).compare(r2,r1).
							result(); //descending order
				}
			}
		};
	}

	public static Comparator<PlayerItem> sortRecent(final TechTree techTree, final boolean order, final Set<Integer> pinnedItems){
		return new Comparator<PlayerItem>() {
			@Override
			public int compare(PlayerItem x, PlayerItem y) {
				int r1 = techTree.getItem(x.id).sortRank;
				int r2 = techTree.getItem(y.id).sortRank;

				if(order) {
					// Ascending by lastModified; ties fall back to sortRank in the same direction.
					return ComparisonChain.start().
							compare(pinnedItems.contains(y.id), pinnedItems.contains(x.id)).
							compare(x.lastModified, y.lastModified).compare(r1,r2).
							result(); //ascending
				} else {
					return ComparisonChain.start().
							compare(pinnedItems.contains(y.id), pinnedItems.contains(x.id)).
							compare(y.lastModified, x.lastModified).compare(r2,r1).
							result(); //descending
				}
			}
		};
	}
}
