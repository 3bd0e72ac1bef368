/*
 * Tutorial step where picking a banner item opens the character build screen, carrying the chosen
 * item id and every extra this screen received, after a metrics ping.
 */
package ata.squid.common.tutorial;

import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.squid.common.R;

public class ChooseBannerCommonActivity extends TutorialActivity {

	/**
	 * itemId is fixed when the listener is made, so each selectable item needs its own listener
	 * from this method.
	 */
	protected View.OnClickListener onClickListener(final int itemId) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				metricsManager.pingTutorial(getResources().getString(R.string.tutorial_choose_banner_screen));

				// Go to the next screen to build the character
				Intent intent = ActivityUtils.appIntent(BuildCommonActivity.class);
				intent.putExtra("item_id", itemId);
				
				// forward the incoming extras
				if (getIntent().getExtras() != null) {
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);
			}
		};
	}
}
