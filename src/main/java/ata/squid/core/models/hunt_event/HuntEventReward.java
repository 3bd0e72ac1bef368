/*
 * Wraps the one received rewards object of the collect call.
 */
package ata.squid.core.models.hunt_event;

import ata.core.meta.Model;

/**
 * Answer of collecting the rewards of a hunt event.
 */
public class HuntEventReward extends Model {
	public HuntEventRewardsReceived rewardReceived;
}
