/*
 * Lists every owned copy of one base item in a castle slot below a header, with buttons to
 * recycle, equip or upgrade each copy. start passes the slot location and base item id as extras.
 * onLogin reads them, expands the slot's owned levels into one list entry per copy, and wires up a
 * RecyclerView. Its first row is a header, and every later row maps to the entry at position minus
 * one. The slot state is observed so the list rebinds when it changes, and scrolling shifts the
 * header and background at different rates.
 */
package ata.squid.kaw.castle;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.annimon.stream.IntPair;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class OwnedCastleItemDetailsActivity extends BaseCastleActivity {
	private static final String EXTRA_SLOT_LOCATION = "location";
	private static final String EXTRA_BASE_ITEM_ID = "base_item_id";
		
	public static void start(Context context, int slotLocation, int baseItemId) {
		Intent intent = new Intent(context, OwnedCastleItemDetailsActivity.class);
		intent.putExtra(EXTRA_SLOT_LOCATION, slotLocation);
		intent.putExtra(EXTRA_BASE_ITEM_ID, baseItemId);
		context.startActivity(intent);
		
	}
	
	private Adapter adapter;
	
	private View header;
	private View bg;
	private Item baseItem;
	
	SlotState slotState;
	/**
	 * Checks the adapter because it is registered with slotState before the adapter is created.
	 */
	private Observer observer = (o, arg) -> {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	};
	
	private RecyclerView recyclerView;
	private List<Item> items;

	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		super.onLogin();
		
		// Nothing is laid out until the castle profile is set.
		if (!castleManager.isProfileSet()) {
			return;
		}
		
		setContentViewWithActionBarShell(R.layout.activity_castle_item);
		
		// Missing extras read as -1.
		int slotLocation = getIntent().getIntExtra(EXTRA_SLOT_LOCATION, -1);
		int baseItemId = getIntent().getIntExtra(EXTRA_BASE_ITEM_ID, -1);
		
		slotState = CastleManager.getInstance().getSlotState(slotLocation);
		slotState.addObserver(observer);
		
		items = new ArrayList<>();
		for (Pair<Item, PlayerItem> pair : slotState.getLevels(baseItemId)) {
			Item item = pair.first;
			int count = pair.second.getCount();
			// A level owned three times adds three equal entries in a row, so copies of the same
			// item are adjacent; the click handler relies on this.
			while (count-- > 0) {
				items.add(item);
			}
		}
		
		baseItem = core.techTree.getItem(baseItemId);
		
		header = findViewById(R.id.top);
		core.mediaStore.fetchItemImage(baseItemId, false, header.findViewById(R.id.image));
		
		bg = findViewById(R.id.bg);
		
		recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		
		adapter = new Adapter();
		recyclerView.setAdapter(adapter);
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			int offset = 0;
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				
				offset += dy;
				
				// The header moves up at half the scroll speed, capped so that 10 px stay visible.
				// With a header height of 300, an offset of 200 moves it up 100, and an offset of
				// 800 stops it at 290.
				header.setTranslationY(-Math.min(header.getHeight() - 10, offset / 2));
				
				// The background tracks the header's original bottom edge until it reaches the
				// top: a height of 300 and an offset of 100 give 200, and offsets of 300 or more
				// give 0.
				bg.setTranslationY(Math.max(0, header.getHeight() - offset));
			}
		});
	}
	
	@Override
	protected void onPause() {
		if (slotState != null) {
			slotState.deleteObserver(observer);
		}
		
		super.onPause();
	}
	
	class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
		/**
		 * View types are layout ids, so onCreateViewHolder inflates viewType directly.
		 */
		final int TYPE_HEADER = R.layout.header_castle_item;
		final int TYPE_ITEM = R.layout.list_item_castle_item;
		
		final float HEADER_TITLE_SIZE_RATIO = 0.144f;
		final int NONE = -1;
		
		/**
		 * Index into items of the row shown as equipped, or NONE. It is computed once here and
		 * afterwards moved only by the equip button.
		 */
		private int equippedItemIndex;
		
		public Adapter() {
			// Picks the first copy that slotState reports as in use, or NONE when there is none.
			equippedItemIndex = Stream.of(items)
					.indexed()
					.filter(value -> slotState.isInUse(value.getSecond()))
					.map(IntPair::getFirst)
					.findFirst()
					.orElseGet(() -> NONE);
		}
		
		@Override
		public int getItemCount() {
			// One extra row for the header.
			return items.size() + 1;
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (position == 0) {
				// The header's content is filled once in onCreateViewHolder.
				return;
			}
			
			Item item = items.get(position - 1);
			
			holder.text.setText("Level " + item.level);
			
			if (item.isPercentage) {
				holder.attack.setText(Utility.formatDecimal(item.attack, false, 0) + " %");
				holder.defense.setText(Utility.formatDecimal(item.defense, false, 0) + " %");
				holder.spyAttack.setText(Utility.formatDecimal(item.spyAttack, false, 0) + " %");
				holder.spyDefense.setText(Utility.formatDecimal(item.spyDefense, false, 0) + " %");
			}
			else {
				holder.attack.setText(Utility.formatDecimal(item.attack, false, 0));
				holder.defense.setText(Utility.formatDecimal(item.defense, false, 0));
				holder.spyAttack.setText(Utility.formatDecimal(item.spyAttack, false, 0));
				holder.spyDefense.setText(Utility.formatDecimal(item.spyDefense, false, 0));
			}
			
			holder.buttonRecycle.setEnabled(item.deconstruct != null);

			// Subtracting 1 turns the row into an items index because the header occupies row 0.
			boolean isEquipped = position - 1 == equippedItemIndex;
			holder.buttonEquip.setEnabled(!isEquipped);
			holder.buttonEquip.setText(isEquipped ? "Equipped" : "Equip");
			
			// An item with no upgrade entries is treated as max level.
			boolean isMaxLevel = item.upgradeMap == null || item.upgradeMap.isEmpty();
			holder.buttonUpgrade.setEnabled(!isMaxLevel);
			holder.buttonUpgrade.setText(isMaxLevel ? "Max" : "Upgrade");
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			if (viewType == TYPE_HEADER) {
				// Sets the top padding to the header height minus half the title size. With a
				// header height of 600 and a width of 1080, the title size is 155.52 and the
				// padding is 522.
				view.setPadding(0, (int)(header.getHeight() - parent.getWidth() * HEADER_TITLE_SIZE_RATIO / 2), 0, 0);
				((TextView) view.findViewById(R.id.title)).setText(baseItem.name);
				((TextView) view.findViewById(R.id.description)).setText(baseItem.description);
				
				int count = slotState.getItemsOfAllLevelsCount(baseItem.id);
				((TextView) view.findViewById(R.id.own)).setText("OWN " + Utility.formatDecimal(count, false, 0));
			}
			else {
				View stats = view.findViewById(R.id.stats);
				stats.findViewById(R.id.bonuses).setVisibility(View.GONE);
				((ImageView) stats.findViewById(R.id.icon)).setImageResource(R.drawable.icon_soldier);

				View spyStats = view.findViewById(R.id.spy_stats);
				spyStats.findViewById(R.id.bonuses).setVisibility(View.GONE);
				((ImageView) spyStats.findViewById(R.id.icon)).setImageResource(R.drawable.icon_spy);

				// Every item row shows the base item's image, so it is fetched once when the row
				// is created.
				core.mediaStore.fetchItemImage(baseItem.id,       false, view.findViewById(R.id.icon));
			}
			return new ViewHolder(view);
		}
		
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return TYPE_HEADER;
			}
			else {
				return TYPE_ITEM;
			}
		}
		
		class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			final TextView text;
			final TextView buttonRecycle;
			final TextView buttonEquip;
			final TextView buttonUpgrade;

			final TextView attack;
			final TextView defense;
			final TextView spyAttack;
			final TextView spyDefense;

			ViewHolder(View itemView) {
				super(itemView);
				
				text = itemView.findViewById(R.id.textView);
				buttonRecycle = itemView.findViewById(R.id.btn_recycle);
				buttonEquip = itemView.findViewById(R.id.btn_equip);
				buttonUpgrade = itemView.findViewById(R.id.btn_upgrade);
				
				// The header layout has no buttons or stats, so no listeners are set and its stat
				// fields stay null.
				if (buttonRecycle != null) {
					//noinspection ConstantConditions
					buttonRecycle.setOnClickListener(this);
					buttonEquip.setOnClickListener(this);
					buttonUpgrade.setOnClickListener(this);
				}

				{
					View stats = itemView.findViewById(R.id.stats);
					attack = stats != null ? stats.findViewById(R.id.attack) : null;
					defense = stats != null ? stats.findViewById(R.id.defense) : null;
				}
				{
					View spyStats = itemView.findViewById(R.id.spy_stats);
					spyAttack = spyStats != null ? spyStats.findViewById(R.id.attack) : null;
					spyDefense = spyStats != null ? spyStats.findViewById(R.id.defense) : null;
				}
			}
			
			@Override
			public void onClick(View v) {
				int pos = getAdapterPosition();
				// Only item rows have buttons, so pos is at least 1 here and pos - 1 is a valid
				// index.
				if (pos == RecyclerView.NO_POSITION) return;
				Item item = items.get(pos - 1);
				// True when this item's level is in use and this row is the first copy of that
				// item, found by comparing with the row above.
				boolean otherInstancesExist = slotState.isInUse(item) && (pos == 1 || items.get(pos - 2).id != item.id);
				
				switch (v.getId()) {
					case R.id.btn_recycle:
						UpgradeBreakdownCastleItemActivity.startToRecycle(OwnedCastleItemDetailsActivity.this, slotState.slot.equipmentLocation, item.id, otherInstancesExist);
						break;
					case R.id.btn_equip:
						if (!slotState.isInUse(item)){
							// A level that is not in use is equipped through CastleManager, and
							// the marker moves to this row.
							CastleManager.getInstance().equip(slotState, item);
							equippedItemIndex = pos - 1;
						}
						else {
							// The level is already in use and this row is another copy, so only
							// the marker moves. The old and new rows are refreshed at index + 1 to
							// skip the header; with NONE, the first refresh hits row 0, the
							// header.
							int currentEquippedIndex = equippedItemIndex;
							equippedItemIndex = pos - 1;
							notifyItemChanged(currentEquippedIndex + 1);
							notifyItemChanged(equippedItemIndex + 1);
						}
						break;
					case R.id.btn_upgrade:
						UpgradeBreakdownCastleItemActivity.startToUpgrade(OwnedCastleItemDetailsActivity.this, slotState.slot.equipmentLocation, item.id, otherInstancesExist);
						break;
				}
			}
		}
	}
}
