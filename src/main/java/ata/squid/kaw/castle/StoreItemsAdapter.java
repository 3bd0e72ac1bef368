/*
 * Lists the store items of the adapter's SlotState. A tap toggles the item as the unapplied
 * preview, which SlotState reports to its observers such as the slot's SlotView, and a long press
 * passes it to the helper's details popup. Each row shows a gold price when cost is positive and
 * otherwise a nobility points price.
 */
package ata.squid.kaw.castle;

import android.view.View;
import android.view.ViewGroup;

import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

class StoreItemsAdapter extends ItemsAdapter {

  private final Helper helper;

  StoreItemsAdapter(Helper helper) {
    this.helper = helper;
  }

  @Override
  Item getItem(int position) {
    return slotState.store.get(position);
  }

  @Override
  public int getItemCount() {
    // Zero until a SlotState has been assigned.
    return slotState != null ? slotState.store.size() : 0;
  }

  @Override
  void onItemClicked(int position) {
    Item item = getItem(position);
    // Tapping the current preview clears it; tapping another item replaces it, and setUnapplied
    // skips notifying when nothing changes.
    slotState.setUnapplied(slotState.isUnapplied(item) ? null : item);
  }

  @Override
  void onItemLongClicked(int position) {
    helper.showItemDetailsPopup(slotState, getItem(position));
  }

  @Override
  public void onBindViewHolder(ItemsAdapter.ViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    Item item = getItem(position);
    // For example, cost 0 and pointsCost 25 show the nobility icon with the label "25".
    if (item.cost > 0) {
      holder.currencyIcon.setImageResource(R.drawable.gold);
      holder.bottomLabel.setText(Long.toString(item.cost));
    } else {
      holder.currencyIcon.setImageResource(R.drawable.nobility);
      holder.bottomLabel.setText(Integer.toString(item.pointsCost));
    }
    holder.itemView.setSelected(slotState.isUnapplied(item));
  }

  @Override
  public ItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ViewHolder holder = super.onCreateViewHolder(parent, viewType);
    // Store rows never show the in-use marker or the top-right label, while the currency icon is
    // always visible.
    holder.iconInUse.setVisibility(View.GONE);
    holder.topRightLabel.setVisibility(View.GONE);
    holder.currencyIcon.setVisibility(View.VISIBLE);
    return holder;
  }

  interface Helper {
    void showItemDetailsPopup(SlotState ss, Item item);
  }
}
