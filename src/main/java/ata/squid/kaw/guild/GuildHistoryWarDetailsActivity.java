/*
 * War history detail screen that uses the shared behaviour unchanged.
 */
package ata.squid.kaw.guild;

import ata.squid.common.guild.GuildHistoryWarDetailsCommonActivity;

public class GuildHistoryWarDetailsActivity extends GuildHistoryWarDetailsCommonActivity {
}
