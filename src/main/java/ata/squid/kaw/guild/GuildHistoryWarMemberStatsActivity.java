/*
 * Lists each member's stats for a past guild war. Knockouts are shown only if some member has a
 * kill or a death, and the mithril reward only if the launching intent asks for it. Each row shows
 * a summed count of successful actions. Both visibility choices are made once per list, so every
 * row shows the same columns.
 */
package ata.squid.kaw.guild;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.squid.common.guild.GuildHistoryWarMemberStatsCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.GuildWarMemberStats;
import ata.squid.kaw.R;

import java.util.List;

public class GuildHistoryWarMemberStatsActivity
    extends GuildHistoryWarMemberStatsCommonActivity {
  private class MemberStatsAdapter
      extends GuildHistoryWarMemberStatsCommonActivity.MemberStatsAdapter<ViewHolder> {
    /**
     * Decided once in createAdapter and applied to every row alike.
     */
    private boolean showKnockouts;
    public MemberStatsAdapter(List<GuildWarMemberStats> members, boolean showKnockouts) {
      super(members, ViewHolder.class);
      this.showKnockouts = showKnockouts;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindView(int position, GuildWarMemberStats stats, View view,
        ViewGroup container, ViewHolder holder) {
      super.bindView(position, stats, view, container, holder);

      // Example: 3 fights, 2 steals, 0 scouts and 1 assassination won give 6.
      int successfulActions = stats.fightsWon + stats.stealsWon +
          stats.scoutsWon + stats.assassinatesWon;
      holder.successfulActions.setText(TunaUtility.formatDecimal(successfulActions));
      // Shown as kills and deaths, for example "5 / 2".
      if (showKnockouts) {
        holder.knockoutsLayout.setVisibility(View.VISIBLE);
        holder.knockouts.setText(
            TunaUtility.formatDecimal(stats.kills) + " / " +
            TunaUtility.formatDecimal(stats.deaths));
      }
      else {
        holder.knockoutsLayout.setVisibility(View.GONE);
      }

      // Read in onCreate from the intent extra show_mithril.
      if (showMithril) {
        holder.mithrilLayout.setVisibility(View.VISIBLE);
        // The reward key is parsed from a string resource, and the member's item reward map is
        // looked up with it.
        Integer rewardKey = Integer.valueOf(getResources().getString(R.string.mithril_item_id));
        // Stays 0 when the member has no reward map or the map lacks the key, so the row shows 0
        // instead of being empty.
        Integer rewardAmount = 0;
        if (stats.itemReward != null && stats.itemReward.containsKey(rewardKey)) {
          rewardAmount = stats.itemReward.get(rewardKey);
        }
        holder.mithril.setText(rewardAmount.toString());
      }
      else {
        holder.mithrilLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Holds the action count, the knockout and mithril texts, and the layouts whose visibility is
   * toggled.
   */
  private static class ViewHolder extends GuildHistoryWarMemberStatsCommonActivity.ViewHolder {
    @Injector.InjectView(R.id.history_player_actions)
    public TextView successfulActions;
    @Injector.InjectView(R.id.history_player_knockouts_layout)
    public View knockoutsLayout;
    @Injector.InjectView(R.id.history_player_knockouts)
    public TextView knockouts;
    @Injector.InjectView(R.id.history_player_mithril_layout)
    public View mithrilLayout;
    @Injector.InjectView(R.id.history_player_item)
    public TextView mithril;
  }

  /**
   * False unless the intent sets show_mithril.
   */
  private boolean showMithril;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    showMithril = extras.getBoolean("show_mithril", false);
  }

  @Override
  protected MemberStatsAdapter createAdapter(List<GuildWarMemberStats> memberStats) {
    // A single member with any kill or death turns knockouts on for the whole list. If every
    // member has 0 kills and 0 deaths, the column is hidden for all rows.
    boolean showKnockouts = false;
    for (GuildWarMemberStats memberStat : memberStats) {
      if (memberStat.kills > 0 || memberStat.deaths > 0) {
        showKnockouts = true;
        break;
      }
    }

    return new MemberStatsAdapter(memberStats, showKnockouts);
  }
}
