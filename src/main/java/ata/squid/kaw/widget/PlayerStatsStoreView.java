/*
 * Shows nobility from the bank account, plus the mithril and regen item counts from the inventory,
 * using one update method that dispatches on which model notified. startObservation registers with
 * the bank and then the inventory, calling update after each so that the fields start filled.
 * stopObservation removes this view from both.
 */
package ata.squid.kaw.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ata.squid.common.Config;
import ata.squid.common.widget.AbstractPlayerStats;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.kaw.R;

import java.util.Observable;

public class PlayerStatsStoreView extends AbstractPlayerStats {
	private final TextView nobilityCount;
	private final TextView regenCount;
	private final TextView mithrilCount;
	private final View mithrilContainer;
	public PlayerStatsStoreView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.player_stats_store);
		nobilityCount = (TextView) findViewById(R.id.player_stats_nobility_amount);
		regenCount = (TextView) findViewById(R.id.player_stats_regen_amount);
		mithrilCount = (TextView) findViewById(R.id.player_stats_mithril_amount);
		mithrilContainer = findViewById(R.id.player_stats_mithril_container);
	}

	@Override
	public void startObservation() {
		Observable bankAccount = SquidApplication.sharedApplication.accountStore.getBankAccount();
		bankAccount.addObserver(this);
		update(bankAccount, null);
		
		Observable inventory = SquidApplication.sharedApplication.accountStore.getInventory();
		inventory.addObserver(this);
		update(inventory, null);
	}

	@Override
	public void stopObservation() {
		SquidApplication.sharedApplication.accountStore.getBankAccount().deleteObserver(this);
		SquidApplication.sharedApplication.accountStore.getInventory().deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof BankAccount) {
			BankAccount ba = (BankAccount)observable;
			// Only nobility comes from the bank here, and inventory changes leave it untouched.
			nobilityCount.setText(TunaUtility.formatDecimal(ba.getPoints()));
		} else if (observable instanceof Inventory) {
			Inventory iv = (Inventory)observable;
			boolean alchemistAchievement = SquidApplication.sharedApplication.accountStore.getAccolades().getAchievementLevel(Config.ALCHEMIST_ACHIEVEMENT_ID) > 0;
			PlayerItem mithril = iv.getMithrilItem();
			int mithrilAmount = mithril != null ? mithril.getCount() : 0;
			
			// The mithril row appears when the alchemist achievement level is above 0 or at least
			// one mithril is held; with neither, it is set to GONE and takes no space.
			if (alchemistAchievement || mithrilAmount > 0) {
				mithrilContainer.setVisibility(View.VISIBLE);
				mithrilCount.setText(TunaUtility.formatDecimal(mithrilAmount));
			} else {
				mithrilContainer.setVisibility(View.GONE);
			}
			
			PlayerItem pi = iv.getRegenItem();
			// Unlike mithril, the regen count's visibility is not changed here, and a missing item
			// shows as 0.
			int regenAmount = pi != null ? pi.getCount() : 0;
			regenCount.setText(TunaUtility.formatDecimal(regenAmount));
		}
	}

}
