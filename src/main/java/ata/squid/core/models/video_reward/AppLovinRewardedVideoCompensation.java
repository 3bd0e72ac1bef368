package ata.squid.core.models.video_reward;

import ata.core.meta.Model;

/**
 * Answer of a video reward call; no field of it is read.
 */
public class AppLovinRewardedVideoCompensation extends Model {
}
