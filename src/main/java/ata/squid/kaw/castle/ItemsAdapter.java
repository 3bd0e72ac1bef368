/*
 * Base RecyclerView adapter for a grid of item icons drawn from one SlotState; subclasses supply
 * the item at each position and what clicks do. setSlotState subscribes the adapter as an Observer
 * of the slot state and refreshes at once, and each later notification rebinds all rows. Each
 * row's touch listener scales the cell while it is held. A quick tap leads to onItemClicked and a
 * full hold to onItemLongClicked.
 */
package ata.squid.kaw.castle;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import java.util.Observable;
import java.util.Observer;

abstract class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> implements Observer {
	private static final SquidApplication core = SquidApplication.sharedApplication;
	
	SlotState slotState;
	
	abstract Item getItem(int position);
	
	abstract void onItemClicked(int position);
	abstract void onItemLongClicked(int position);
	
	void loadItemThumbnail(Item item, ImageView imageView) {
		core.mediaStore.fetchItemImage(item.baseId, true, imageView, true);
	}
	
	void setSlotState(SlotState slotState) {
		this.slotState = slotState;
		// java.util.Observable ignores a second registration of the same observer.
		slotState.addObserver(this);
		
		update(slotState, null);
	}
	
	@Override
	public void update(Observable o, Object arg) {
		notifyDataSetChanged();
	}
	
	@Override
	public void onBindViewHolder(ViewHolder pHolder, int pPosition) {
		// A recycled view may still be scaled from a hold on its previous item.
		pHolder.itemView.setScaleX(1);
		pHolder.itemView.setScaleY(1);
		loadItemThumbnail(getItem(pPosition), pHolder.icon);
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_cell_market, parent, false);
		
		return new ViewHolder(view);
	}
	
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		ImageView icon;
		View iconInUse;
		ImageView currencyIcon;
		TextView topRightLabel;
		TextView bottomLabel;
		
		ViewHolder(View pItemView) {
			super(pItemView);
			icon = pItemView.findViewById(R.id.icon);
			iconInUse = pItemView.findViewById(R.id.icon_in_use);
			currencyIcon = pItemView.findViewById(R.id.currency_icon);
			topRightLabel = pItemView.findViewById(R.id.top_right_label);
			bottomLabel = pItemView.findViewById(R.id.bottom_label);
			
			pItemView.setOnTouchListener(
					new HoldForProgressOnClickAndLongClickListener(
							pItemView.getContext(),
							(progress, pressed) -> {
								// Grows the cell by up to 10% at full progress: a progress of 0.5
								// gives a scale of 1.05.
								pItemView.setScaleX(1 + 0.1f * progress);
								pItemView.setScaleY(1 + 0.1f * progress);
							},
							this,
							this));
		}
		
		@Override
		public void onClick(View view) {
			int pos = getAdapterPosition();
			// NO_POSITION means the holder is no longer tied to an adapter row, for example during
			// removal, so the click is dropped.
			if (pos != RecyclerView.NO_POSITION) {
				onItemClicked(pos);
			}
		}
		
		@Override
		public boolean onLongClick(View view) {
			if (getAdapterPosition() != RecyclerView.NO_POSITION) {
				onItemLongClicked(getAdapterPosition());
			}
			// Reports the long click as handled even when the position is gone.
			return true;
		}
	}
}
