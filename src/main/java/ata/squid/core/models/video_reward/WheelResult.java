package ata.squid.core.models.video_reward;

import ata.core.meta.Model;
import ata.squid.core.models.tech_tree.WheelReward;

/**
 * Outcome of a wheel spin: the reward won and how much of it.
 */
public class WheelResult extends Model {
    
    public WheelReward reward; // the reward given
    public long quantity; // the amount given

}
