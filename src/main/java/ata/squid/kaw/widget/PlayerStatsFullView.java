/*
 * Extends the common full stats panel with soldier and spy counts, superpower icons and a
 * repeating regen countdown. Once attached, the panel alternates between two phases. displayLabel
 * restores the normal labels and amounts, and five seconds later displayRegen starts a five second
 * DisplayRegenTimer. That timer swaps the labels for a countdown while units are below their
 * maximum, and when it finishes it posts displayLabel again. Detaching removes both pending
 * runnables and cancels the timer; stopObservation also drops the timer, so a later displayRegen
 * does nothing.
 */
package ata.squid.kaw.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.util.Utility;
import ata.squid.common.widget.CommonPlayerStatsFullView;
import ata.squid.core.TunaUtility;
import ata.squid.core.stores.AccountStore;
import ata.squid.kaw.R;

import java.util.Observable;

public class PlayerStatsFullView extends CommonPlayerStatsFullView {
	private Runnable displayLabel;
	private Runnable displayRegen;
	/**
	 * Package-private timer used by both runnables; it is null after stopObservation, which halts
	 * the countdown phase of the cycle.
	 */
	DisplayRegenTimer displayRegenTimer;
	private final ImageView soldierIcon;
	private final ImageView spyIcon;
	public PlayerStatsFullView(Context context, AttributeSet attrs) {
		super(context, attrs);
		soldierIcon = (ImageView) findViewById(R.id.player_stats_soldier_icon);
		spyIcon = (ImageView) findViewById(R.id.player_stats_spy_icon);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		displayLabel = new Runnable() {
			@Override
			public void run() {
				soldierLabel.setText(ActivityUtils.tr(R.string.stats_soldier_label));
				soldiersAmount.setVisibility(View.VISIBLE);
				spyLabel.setText(ActivityUtils.tr(R.string.stats_spy_label));
				spiesAmount.setVisibility(View.VISIBLE);
				// only schedule the regen countdown
				// when not in edit mode
				if(!isInEditMode()){
					postDelayed(displayRegen, 5 * 1000);
				}
			}
		};
		
		// Cancels a timer left from an earlier attach so that two countdowns do not write to the
		// same labels.
		if (displayRegenTimer != null) {
			displayRegenTimer.cancel();
		}
		displayRegenTimer = new DisplayRegenTimer();
		displayRegen = new Runnable() {
			@Override
			public void run() {
				if (displayRegenTimer != null) {
					displayRegenTimer.updateNextRegen();
					displayRegenTimer.start();
				}
			}
		};
		post(displayLabel);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(displayLabel);
		removeCallbacks(displayRegen);
		displayLabel = null;
		displayRegen = null;
		if (displayRegenTimer != null) {
			displayRegenTimer.cancel();
		}
	}	
	
	@Override
	public void stopObservation() {
		super.stopObservation();
		if (displayRegenTimer != null) {
			displayRegenTimer.cancel();
			displayRegenTimer = null;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// Only AccountStore notifications change the counts and icons; other observables are
		// handled by the superclass alone.
		if (observable instanceof AccountStore) {
			AccountStore as = (AccountStore)observable;
			
			soldiersAmount.setText(TunaUtility.formatDecimal(as.getUnits()));
			spiesAmount.setText(TunaUtility.formatDecimal(as.getSpyUnits()));
			
			if (as.hasAttackStatSuperpowerActive()) {
				soldierIcon.setImageResource(R.drawable.super_soldiers);
			} else {
				soldierIcon.setImageResource(R.drawable.soldiers);
			}
			if (as.hasSpyStatSuperpowerActive()) { 
				spyIcon.setImageResource(R.drawable.super_espionage);
			} else {
				spyIcon.setImageResource(R.drawable.espionage);
			}
		}
	}
	
private class DisplayRegenTimer extends CountDownTimer {
		private long nextRegen;
		public DisplayRegenTimer() {
			super(5 * 1000, 1 * 1000);
			updateNextRegen();
		}

		@Override
		public void onFinish() {
			// A final tick with 0 ms shows nextRegen minus 5 before the normal labels are
			// restored.
			onTick(0);
			post(displayLabel);
		}

		@Override
		public void onTick(long ms) {
			// The amount is hidden and the countdown shown only while soldiers are below their
			// cap; at full strength the label keeps its normal text.
			if (accountStore.getUnits() < accountStore.getMaxUnits()) {
				soldiersAmount.setVisibility(View.GONE);
				// Converts the remaining milliseconds into seconds already elapsed in this five
				// second run: ms 3000 gives (5000 - 3000) / 1000 = 2, so the label shows nextRegen
				// minus 2 seconds.
				long iterationOffset = (5 * 1000 - ms) / 1000;
				displayTime(soldierLabel, nextRegen - iterationOffset);
			}
			if (accountStore.getSpyUnits() < accountStore.getMaxSpyUnits()) {
				spiesAmount.setVisibility(View.GONE);
				long iterationOffset = (5 * 1000 - ms) / 1000;
				displayTime(spyLabel, nextRegen - iterationOffset);
			}
		}
		
		private void displayTime(TextView label, long seconds) {
			if (seconds <= 0) {
				label.setText(ActivityUtils.tr(R.string.stats_regen_loading));
			} else {
				label.setText(ActivityUtils.tr(R.string.stats_regen_countdown, Utility.formatMMSS(seconds)));
			}
		}
		
		public void updateNextRegen() {
			// only get the next regen when not in edit mode
			if (!isInEditMode()) {
				nextRegen = regenManager.nextRegen();
			}
		}
	}
}
