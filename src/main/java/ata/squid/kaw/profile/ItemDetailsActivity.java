/*
 * Adapts the shared item details screen: it hides the cost area, shows a close button, and when
 * the extras carry "owner_username" shows the owner section in place of the inventory section. For
 * an owned item with an expiry date, a one-second Timer posts to the main looper and rewrites the
 * time-left label. onLogin cancels any running ticker before starting a new one, and onPause stops
 * it, so at most one ticker runs.
 */
package ata.squid.kaw.profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.profile.ItemDetailsCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.kaw.R;

import java.util.Timer;
import java.util.TimerTask;

public class ItemDetailsActivity extends ItemDetailsCommonActivity {

	@Injector.InjectView(R.id.marketplace_select_time_left)
	TextView timeLeft;
	
	@Injector.InjectView(R.id.marketplace_select_owner_layout)
	ViewGroup ownerInformationLayout;
	
	@Injector.InjectView(R.id.marketplace_select_defense)
	TextView defense;
	
	@Injector.InjectView(R.id.marketplace_select_spy_defense)
	TextView spyDefense;
	
	@Injector.InjectView(R.id.marketplace_select_close)
	ImageButton closeButton;
	
	private Timer tickerTimer = null;

	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		super.onLogin();
		Bundle bundle = getIntent().getExtras();

		costContainer.setVisibility(View.GONE);
		closeButton.setVisibility(View.VISIBLE);
		
		ownerInformationLayout.setVisibility(View.GONE);
		if(bundle.containsKey("owner_username")) {
			ownerInformationLayout.setVisibility(View.VISIBLE);
			inventoryLayout.setVisibility(View.GONE);
		}
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
		// An item that is not in the inventory, or one that has no expiry date, gets no ticker and
		// no label.
		if(playerItem == null || playerItem.expireDate == null){
			timeLeft.setVisibility(View.GONE);
		} else {
			final TimerTask t = new TimerTask() {

				@Override
				public void run() {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable(){
						@Override
						public void run() {
							long timeleft = playerItem.expireDate - core.getCurrentServerTime();
							// Once the item has expired the label is hidden; e.g. an expireDate of
							// 500 at server time 530 leaves -30.
							if(timeleft < 0l)
								timeLeft.setVisibility(View.GONE);
							else 
								timeLeft.setText(Utility.formatHHMMSS(timeleft));
						}
					});
				}
			};
			
			if(tickerTimer != null){
				tickerTimer.cancel();
			}
			tickerTimer = new Timer();
			// A zero delay fills the label at once instead of after the first second.
			tickerTimer.scheduleAtFixedRate(t, 0, 1000l);
		}
		
		defense.setText(TunaUtility.formatFloatDecimal(item.defense) + percent);
		spyDefense.setText(TunaUtility.formatFloatDecimal(item.spyDefense) + percent);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		if(tickerTimer != null){
			tickerTimer.cancel();
			tickerTimer = null;
		}
	}

}
