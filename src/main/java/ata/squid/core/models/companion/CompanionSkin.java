/*
 * Describes a cosmetic skin for companions: which companions it fits, how it is paid for, and an
 * optional availability window checked against server time.
 */
package ata.squid.core.models.companion;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import java.io.Serializable;
import java.util.List;

public class CompanionSkin extends Model implements Serializable {
	
	public enum CostType {
		FREE_COST(1), POINT_COST(2), BALANCE_COST(3);
		public int value;
		
		private CostType(int val) {
			value = val;
		}
	}
	
	public Integer skinId;
	public List<Integer> companionIds;
	public boolean marketplaceSkin;
	@JsonModel.Optional
	public String description;
	public Integer costType;
	public Integer costId;
	public boolean defaultSkin;
	public Long costAmount;
	public Integer companionTypeId;
	@JsonModel.Optional
	public String name;
	@JsonModel.Optional
	public Integer startDate;
	@JsonModel.Optional
	public Integer endDate;
	@JsonModel.Optional
	public Integer level;
	@JsonModel.Optional
	public int sortRank = -1;
	
	/**
	 * True while server time lies within startDate and endDate, with both ends inclusive. A null
	 * bound leaves that side open, so a skin with neither date is always active. Example:
	 * startDate 100 and endDate 200 is active at 100 and at 200 but not at 201.
	 */
	public boolean isActive() {
		long now = SquidApplication.sharedApplication.getCurrentServerTime();
		if(startDate != null && now < startDate) return false;
		if(endDate != null && now > endDate) return false;
		return true;
	}

}
