/*
 * Shows gold and nobility from the bank account and the mithril count from the inventory. It
 * listens to both models through one update method that dispatches on the type of the object that
 * notified. startObservation registers with the bank first and then the inventory, calling update
 * for each so that both show current values; stopObservation unregisters from both.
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

public class PlayerStatsMarketplaceView extends AbstractPlayerStats {
	private final TextView goldCount;
	private final TextView nobilityCount;
	private final TextView mithrilCount;
	private final View mithrilContainer;
	public PlayerStatsMarketplaceView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.player_stats_marketplace);
		goldCount = (TextView) findViewById(R.id.player_stats_gold_amount);
		nobilityCount = (TextView) findViewById(R.id.player_stats_nobility_amount);
		mithrilCount = (TextView) findViewById(R.id.player_stats_mithril_amount);
		mithrilContainer = findViewById(R.id.player_stats_mithril_container);
	}

	/**
	 * Registers with the bank and refreshes from it at once, so gold and nobility are filled
	 * without waiting for a change.
	 */
	private void startBankObservation() {
		Observable bankAccount = SquidApplication.sharedApplication.accountStore.getBankAccount();
		bankAccount.addObserver(this);
		update(bankAccount, null);
	}
	
	private void startInventoryObservation() {
		Observable inventory = SquidApplication.sharedApplication.accountStore.getInventory();
		inventory.addObserver(this);
		update(inventory, null);
	}

	@Override
	public void startObservation() {
		startBankObservation();
		startInventoryObservation();
	}

	@Override
	public void stopObservation() {
		SquidApplication.sharedApplication.accountStore.getBankAccount().deleteObserver(this);
		SquidApplication.sharedApplication.accountStore.getInventory().deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Bank notifications fill gold and nobility, while inventory notifications affect only the
		// mithril row, so neither model overwrites the other's fields.
		if (observable instanceof BankAccount) {
			BankAccount ba = (BankAccount)observable;
			goldCount.setText(TunaUtility.formatDecimal(ba.getBalance()));
			nobilityCount.setText(TunaUtility.formatDecimal(ba.getPoints()));
		} else if (observable instanceof Inventory) {
			Inventory iv = (Inventory)observable;
			boolean alchemistAchievement = SquidApplication.sharedApplication.accountStore.getAccolades().getAchievementLevel(Config.ALCHEMIST_ACHIEVEMENT_ID) > 0;
			PlayerItem mithril = iv.getMithrilItem();
			int mithrilAmount = mithril != null ? mithril.getCount() : 0;
			
			// The mithril row stays visible once the alchemist achievement is earned, even with 0
			// mithril; otherwise it shows only while at least one mithril is held. A null item
			// counts as 0, so with no achievement the row is hidden.
			if (alchemistAchievement || mithrilAmount > 0) {
				mithrilContainer.setVisibility(View.VISIBLE);
				mithrilCount.setText(TunaUtility.formatDecimal(mithrilAmount));
				
			} else {
				mithrilContainer.setVisibility(View.GONE);
			}
		}
	}

}
