package ata.squid.common.party;

import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;

/**
 * The party (guild boss) mission screen, opened from the guild profile and the group mission alert
 * with instance_id: a group mission instance of type 2, shown like any running group mission.
 */
public abstract class PartyCommonActivity extends GroupMissionStatusCommonActivity {
}
