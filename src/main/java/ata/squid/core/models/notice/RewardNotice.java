/*
 * Shows a reward notice using a fixed title and icon with the message from its data record. It
 * also exposes the optional item id, which SpinnerRewardNotice extends with the money and points
 * flags.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.kaw.R;

public class RewardNotice extends Notice {

	/**
	 * isMoney and isPoints are read only through SpinnerRewardNotice's overrides.
	 */
	public static class Data extends Model {
		public String message;
		@JsonModel.Optional
		public Boolean isMoney;
		@JsonModel.Optional
		public Boolean isPoints;
		@JsonModel.Optional
		public Integer itemId;
	}

	protected Data data;

	@Override
	public Intent getIntent(Context baseActivity) {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_reward);
	}

	@Override
	public String getDescription() {
		return data.message;
	}

	@Override
	public int getIcon() {
		return R.drawable.news_reward;
	}

	@Override
	public Integer getItemId() {
		// Returns null rather than failing when data is unset; itemId is a boxed Integer, so it
		// may be null as well.
		if (data == null) return null;
		return data.itemId;
	}
}
