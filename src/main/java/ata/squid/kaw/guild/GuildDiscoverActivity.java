/*
 * Guild screen whose profile-update and content-render hooks are both left empty.
 */
package ata.squid.kaw.guild;

import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.core.models.guild.GuildProfile;

public class GuildDiscoverActivity extends BaseGuildActivity {
  @Override
  protected void updateProfileView(GuildProfile profile) {

  }

  @Override
  protected void renderContentView() {

  }
}
