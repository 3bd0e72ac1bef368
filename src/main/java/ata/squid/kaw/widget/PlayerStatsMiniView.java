/*
 * Compact soldier and spy panel. Each stat shows a percentage of its cap, a progress bar that
 * blinks when the count changes, and an icon that switches while a stat superpower is active.
 * While attached, it alternates between five seconds of percentage labels and a five second
 * DisplayRegenTimer countdown written into the same labels. displayLabel and displayRegen trigger
 * each other through the timer's finish. Detaching removes both pending runnables and cancels the
 * timer.
 */
package ata.squid.kaw.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.squid.common.widget.AbstractPlayerStats;
import ata.squid.common.widget.CommonPlayerStatsMiniView;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.RegenManager;
import ata.squid.core.stores.AccountStore;
import ata.squid.kaw.R;

import java.util.Observable;

public class PlayerStatsMiniView extends CommonPlayerStatsMiniView {
	private final RegenManager regenManager;
	private final ImageView soldierIcon;
	private final TextView soldiersLabel;
	private final ProgressBar soldierProgress;
	
	private final ImageView spyIcon;
	private final TextView spiesLabel;
	private final ProgressBar spiesProgress;
	
	private DisplayRegenTimer displayRegenTimer;
	private Runnable displayLabel;
	private Runnable displayRegen;
	
	public PlayerStatsMiniView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The application's regen manager is read only at runtime; in edit mode the field is null,
		// and updateNextRegen never touches it there.
		if (!isInEditMode()) {
			regenManager = SquidApplication.sharedApplication.regenManager;
		} else {
			regenManager = null;
		}

		soldierIcon = (ImageView) findViewById(R.id.player_stats_soldier_icon);
		soldiersLabel = (TextView) findViewById(R.id.soldiers_label);
		soldierProgress = (ProgressBar) findViewById(R.id.soldiers_progress);
		
		spyIcon = (ImageView) findViewById(R.id.player_stats_spy_icon);
		spiesLabel = (TextView) findViewById(R.id.spies_label);
		spiesProgress = (ProgressBar) findViewById(R.id.spies_progress);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		displayRegenTimer = new DisplayRegenTimer();
		displayLabel = new Runnable() {
			@Override
			public void run() {
				if (accountStore.getMaxUnits() > 0) {
					// The percentage is an integer truncated toward zero: 37 of 50 units gives 100
					// * 0.74 = 74, shown as 74%. A cap of 0 shows a dash instead of dividing by
					// zero.
					soldiersLabel.setText((int)(100 * ((double)accountStore.getUnits() / (double)accountStore.getMaxUnits())) + "%");
				} else {
					soldiersLabel.setText("-");
				}
				if (accountStore.getMaxSpyUnits() > 0) {
					spiesLabel.setText((int)(100 * ((double)accountStore.getSpyUnits() / (double)accountStore.getMaxSpyUnits())) + "%");
				} else {
					spiesLabel.setText("-");
				}
				// Keeps the percentage text for five seconds before the countdown takes over the
				// same fields.
				postDelayed(displayRegen, 5 * 1000);
			}
		};
		displayRegen = new Runnable() {
			@Override
			public void run() {
				displayRegenTimer.updateNextRegen();
				displayRegenTimer.start();
			}
		};
		post(displayLabel);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(displayLabel);
		removeCallbacks(displayRegen);
		displayRegenTimer.cancel();
		displayLabel = null;
		displayRegen = null;
	}

	@Override
	public void stopObservation() {
		super.stopObservation();
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (observable instanceof AccountStore) {
			AccountStore as = (AccountStore)observable;
			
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
			
			if (as.getMaxUnits() > 0)
				soldiersLabel.setText((int)(100 * ((double)as.getUnits() / (double)as.getMaxUnits())) + "%");
			else
				soldiersLabel.setText("-");
			if (as.getMaxSpyUnits() > 0)
				spiesLabel.setText((int)(100 * ((double)as.getSpyUnits() / (double)as.getMaxSpyUnits())) + "%");
			else
				spiesLabel.setText("-");
			
			// values beyond int range are scaled to a fixed 10000 step bar
			int soldierProgressMax, soldierProgressProgress;
			// Example: a cap of 6,000,000,000 with 3,000,000,000 units gives progress 10000 * 0.5
			// = 5000 of 10000. At or below Integer.MAX_VALUE, the raw counts are used directly.
			if (as.getMaxUnits() <= 2147483647L) {
				soldierProgressMax = (int)as.getMaxUnits();
				soldierProgressProgress = (int)as.getUnits();
			} else {
				soldierProgressMax = 10000;
				soldierProgressProgress = (int)(10000d * ((double)as.getUnits() / (double)as.getMaxUnits()));
			}
			soldierProgress.setMax(soldierProgressMax);
			soldierProgress.setProgress(soldierProgressProgress);
			// The last seen counts live in static fields on AbstractPlayerStats, so every stats
			// view reading them shares them. The bar blinks when the count differs from that
			// value, which is then updated so that the same count does not blink again.
			if (AbstractPlayerStats.cachedSoldiers != as.getUnits()) {
				Animation blink = AnimationUtils.loadAnimation(getContext(), R.anim.blink_text);
				soldierProgress.startAnimation(blink);
				AbstractPlayerStats.cachedSoldiers = as.getUnits();
			}
			
			int spyProgressMax, spyProgressProgress;
			if (as.getMaxSpyUnits() <= 2147483647L) {
				spyProgressMax = (int)as.getMaxSpyUnits();
				spyProgressProgress = (int)as.getSpyUnits();
			} else {
				spyProgressMax = 10000;
				spyProgressProgress = (int)(10000d * ((double)as.getSpyUnits() / (double)as.getMaxSpyUnits()));
			}
			spiesProgress.setMax(spyProgressMax);
			spiesProgress.setProgress(spyProgressProgress);
			if (AbstractPlayerStats.cachedSpies != as.getSpyUnits()) {
				Animation blink = AnimationUtils.loadAnimation(getContext(), R.anim.blink_text);
				spiesProgress.startAnimation(blink);
				AbstractPlayerStats.cachedSpies = as.getSpyUnits();
			}
		}
	}
	
	private class DisplayRegenTimer extends CountDownTimer {
		private long nextRegen;
		public DisplayRegenTimer() {
			// Runs for five seconds with a tick about every second, and reads nextRegen once at
			// construction.
			super(5 * 1000, 1 * 1000);
			updateNextRegen();
		}

		@Override
		public void onFinish() {
			onTick(0);
			post(displayLabel);
		}

		@Override
		public void onTick(long ms) {
			if (accountStore.getUnits() < accountStore.getMaxUnits()) {
				// ms 1000 gives (5000 - 1000) / 1000 = 4, so the label shows nextRegen minus 4
				// seconds; a stat at its cap keeps its percentage text.
				long iterationOffset = (5 * 1000 - ms) / 1000;
				displayTime(soldiersLabel, nextRegen - iterationOffset);
			}
			if (accountStore.getSpyUnits() < accountStore.getMaxSpyUnits()) {
				long iterationOffset = (5 * 1000 - ms) / 1000;
				displayTime(spiesLabel, nextRegen - iterationOffset);
			}
		}
		
		private void displayTime(TextView label, long seconds) {
			if (seconds <= 0) {
				// Zero or negative seconds shows a fixed Loading text; otherwise the seconds are
				// passed through Utility.formatMMSS.
				label.setText("Loading");
			} else {
				label.setText(Utility.formatMMSS(seconds));
			}
		}
		
		public void updateNextRegen() {
			if (!isInEditMode()) {
				nextRegen = regenManager.nextRegen();
			}
		}
	}
}
