package ata.squid.core.models.rewards;

import ata.core.meta.Model;

/**
 * Answer of collecting a repeat reward; no field of it is read.
 */
public class RewardCollectedPacket extends Model {
}
