package ata.squid.common.party;

import ata.squid.common.groupmission.GroupMissionSelectionCommonActivity;

/**
 * The guild's choice of group (party) mission, opened from the guild profile with guild_id.
 */
public abstract class PartySelectionCommonActivity extends GroupMissionSelectionCommonActivity {
}
