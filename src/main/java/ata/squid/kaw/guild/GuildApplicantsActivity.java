/*
 * Shows a guild's pending applicants to members whose role allows recruiting. When the guild
 * profile arrives, a member without that right has the screen closed. Otherwise the applicant list
 * is loaded and handed to the adapter below. For each row, the adapter lets the inherited binding
 * run first and then fills in the applicant's clickable username.
 */
package ata.squid.kaw.guild;

import android.view.View;
import android.view.ViewGroup;

import ata.core.activity.Injector;
import ata.squid.common.guild.GuildApplicantsCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.Player;
import ata.squid.kaw.R;

import java.util.List;

public class GuildApplicantsActivity extends GuildApplicantsCommonActivity {
  @Override
  protected void updateProfileView(GuildProfile profile) {
    // The early return after finish() is what keeps a member who cannot recruit from ever
    // triggering the applicant load.
    if (!GuildMember.GuildMemberRole.canRecruit(profile.role)) {
      finish();
      return;
    }

    this.loadGuildApplicants();
  }

  @Override
  public GuildApplicantsAdapter getAdapter(List<Player> players) {
    return new GuildApplicantsAdapter(players);
  }

  public class GuildApplicantsAdapter extends GuildApplicantsCommonActivity.GuildApplicantsAdapter<ViewHolder> {
    public GuildApplicantsAdapter(List<Player> players) {
      super(ViewHolder.class, players);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindView(int position, Player player, View view, ViewGroup container,
        GuildApplicantsActivity.ViewHolder holder) {
      // The base binding runs first, and only the username widget is filled here, with both the
      // display text and the user id it links to.
      super.bindView(position, player, view, container, holder);

      holder.applicantUsername.setText(player.username);
      holder.applicantUsername.setUserId(player.userId);
    }
  }

  /**
   * Adds the username view to the shared holder fields; the injector fills it by view id.
   */
  public static class ViewHolder extends GuildApplicantsCommonActivity.ViewHolder {
    @Injector.InjectView(R.id.guild_applicant_username)
    public UserNameTextView applicantUsername;
  }
}
