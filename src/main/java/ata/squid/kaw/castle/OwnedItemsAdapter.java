/*
 * Fills the item grid with the highest owned level of each base item in the slot, in the order of
 * getMaxLevelsOwned. A tap toggles equipment for that base item through CastleManager, and a hold
 * asks the Helper to show its details. Each cell shows the copy count across all levels, the top
 * level, and an in-use marker.
 */
package ata.squid.kaw.castle;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import ata.squid.core.models.tech_tree.Item;

class OwnedItemsAdapter extends ItemsAdapter { 
	private final Helper helper;
	
	OwnedItemsAdapter(Helper helper) {
		this.helper = helper;
	}
	
	interface Helper {
		void showOwnedItemDetails(SlotState slotState, Item item);
	}
	
	@Override
	Item getItem(int position) {
		return slotState.getMaxLevelsOwned().get(position).first;
	}
	
	@Override
	public int getItemCount() {
		// Zero rows until setSlotState has run.
		return slotState != null ? slotState.getMaxLevelsOwned().size() : 0;
	}
	
	@Override
	void onItemClicked(int position) {
		Item item = getItem(position);
		// If any level of this base is equipped, the tap unequips the slot instead of switching
		// levels.
		if (slotState.isOfSameBaseInUse(item)) {
			CastleManager.getInstance().unequip(slotState);
		}
		else {
			CastleManager.getInstance().equip(slotState, item);
		}
	}
	
	@Override
	void onItemLongClicked(int position) {
		helper.showOwnedItemDetails(slotState, getItem(position));
	}
	
	@Override
	public void onBindViewHolder(ViewHolder pHolder, int pPosition) {
		super.onBindViewHolder(pHolder, pPosition);
		Pair<Item, ?> pair = slotState.getMaxLevelsOwned().get(pPosition);
		
		pHolder.topRightLabel.setText("x" + slotState.getItemsOfAllLevelsCount(pair.first.baseId));
		pHolder.bottomLabel.setText("TOP LVL " + pair.first.level);
		
		boolean isInUse = slotState.isOfSameBaseInUse(pair.first);
		pHolder.iconInUse.setVisibility(isInUse ? View.VISIBLE : View.GONE);
		// The selected state follows the same in-use check as the marker.
		pHolder.itemView.setSelected(isInUse);
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder vh = super.onCreateViewHolder(parent, viewType);
		// Owned items show no currency icon.
		vh.currencyIcon.setVisibility(View.GONE);
		return vh;
	}
}
