/*
 * Shows the club announcement dialog with this app's timer drawable, and hides the club header and
 * flag button after the base dialog is built.
 */
package ata.squid.kaw.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import ata.squid.common.widget.ClubAnnouncementCommonDialog;
import ata.squid.kaw.R;

public class ClubAnnouncementDialog extends ClubAnnouncementCommonDialog {
	public ClubAnnouncementDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is assigned before super.onCreate so the value is already set when the base setup
		// runs; the views hidden below exist only after that call.
		clockResource = R.drawable.quest_detail_bg_timer;
		super.onCreate(savedInstanceState);
		
		// hide the club header and the flag button
		findViewById(R.id.clan_ad_header).setVisibility(View.GONE);
		findViewById(R.id.chat_item_flag_button).setVisibility(View.GONE);
	}
}
