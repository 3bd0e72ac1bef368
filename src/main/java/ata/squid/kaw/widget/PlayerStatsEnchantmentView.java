/*
 * Shows the player's aqua and inferno item counts from the account inventory, refreshing both text
 * fields whenever the inventory notifies its observers. startObservation registers this view and
 * stopObservation removes it, so the two calls should be paired.
 */
package ata.squid.kaw.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ata.squid.common.widget.AbstractPlayerStats;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.kaw.R;

import java.util.Observable;

public class PlayerStatsEnchantmentView extends AbstractPlayerStats {
	private final TextView aquaCount;
	private final TextView infernoCount;
	public PlayerStatsEnchantmentView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.player_stats_enchantment);
		aquaCount = (TextView) findViewById(R.id.player_stats_aqua_amount);
		infernoCount = (TextView) findViewById(R.id.player_stats_inferno_amount);
	}

	@Override
	public void startObservation() {
		Observable inventory = SquidApplication.sharedApplication.accountStore.getInventory();
		inventory.addObserver(this);
		// Pushes the current inventory at once so both counts are filled before any change
		// notification arrives.
		update(inventory, null);
	}

	@Override
	public void stopObservation() {
		SquidApplication.sharedApplication.accountStore.getInventory().deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof Inventory) {
			Inventory iv = (Inventory)observable;
			// A missing item counts as 0, so its label shows the formatted zero instead of staying
			// blank.
			int aqua = iv.getAquaItem() != null ? iv.getAquaItem().getCount() : 0, 
					inferno = iv.getInfernoItem() != null ? iv.getInfernoItem().getCount() : 0;
			aquaCount.setText(TunaUtility.formatDecimal(aqua));
			infernoCount.setText(TunaUtility.formatDecimal(inferno));
		}
	}
}
