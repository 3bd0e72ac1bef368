package ata.squid.core.models.dorm_battle;

import ata.core.meta.Model;

/**
 * Answer of the dorm battle match calls; no field of it is read.
 */
public class DormBattleEntryMatch extends Model {
}
