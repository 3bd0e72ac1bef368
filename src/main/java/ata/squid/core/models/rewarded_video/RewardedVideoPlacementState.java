/*
 * Data model read from JSON with no logic; nextWatchTime is optional, so readers must allow for it
 * being absent.
 */
package ata.squid.core.models.rewarded_video;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.Date;

/**
 * Whether a rewarded video placement can be watched or skipped now, and how many watches are left.
 */
public class RewardedVideoPlacementState extends Model {
	public boolean canWatch;
	public boolean canSkip;
	public int availableWatches;
	public int maxWatches;
	@JsonModel.Optional public Date nextWatchTime;
}
