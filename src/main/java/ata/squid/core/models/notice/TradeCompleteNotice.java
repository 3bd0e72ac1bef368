/*
 * Shows a completed trade with a fixed text title, a general icon, and the message and optional
 * avatar from its data record. The intent is null.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.kaw.R;

public class TradeCompleteNotice extends Notice {

	/**
	 * data is public here, while the other notices keep it protected.
	 */
	public Data data;

	@Override
	public Intent getIntent(Context baseActivity) {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return "Trade Complete!";
	}

	@Override
	public String getDescription() {
		return data.message;
	}

	@Override
	public int getIcon() {
		return R.drawable.news_general;
	}
	
	@Override
	public PlayerAvatar getAvatar() {
		return data.playerAvatar;
	}

	public static class Data extends Model {
		/**
		 * JsonKey maps each snake_case payload key onto the camelCase field below it.
		 */
		@JsonModel.JsonKey("trade_id")
		public int tradeId;
		@JsonModel.JsonKey("other_user_id")
		public int otherUserId;
		@JsonModel.JsonKey("other_user_name")
		public String otherUserName;
		public String message;
		@JsonModel.Optional
		public PlayerAvatar playerAvatar;
	}
}
