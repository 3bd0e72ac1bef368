/*
 * Fills the extra fields of a group mission history detail screen after the shared stats update:
 * total plunder, a completion message with the time taken, a result label and the mission header
 * image. It does nothing beyond the inherited update when no instance is loaded yet.
 */
package ata.squid.kaw.guild;

import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.util.Utility;
import ata.squid.common.guild.GuildHistoryGroupMissionDetailsCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.kaw.R;

public class GuildHistoryGroupMissionDetailsActivity
    extends GuildHistoryGroupMissionDetailsCommonActivity {
  @Injector.InjectView(R.id.gm_plunder)
  public TextView plunder;
  @Injector.InjectView(R.id.gm_completion)
  public TextView completion;

  @Override
  protected void updateWithMemberStats() {
    super.updateWithMemberStats();

    // Every line below reads the instance, so this guard keeps it from being dereferenced while
    // empty.
    if (instance == null) {
      return;
    }

    plunder.setText(ActivityUtils.tr(R.string.guild_history_groupmission_total_plunder, TunaUtility.formatDecimal(this.instance.plunder)));

    CharSequence completionMessage;
    // The time taken is the end date minus the start date, narrowed to int and then formatted as
    // HH:MM:SS.
    int timeCompleted = (int)(instance.endDate - instance.startDate);
    // Forfeit wins over completed. The forfeited message carries no time, while both completed and
    // uncompleted missions show it.
    if (instance.forfeit) {
      resultVictory.setImageResource(R.drawable.forfeited_label);
      completionMessage = ActivityUtils.tr(R.string.group_mission_completion_forfeited);
    }
    else if (instance.completed) {
      resultVictory.setImageResource(R.drawable.victory_label);
      completionMessage = ActivityUtils.tr(R.string.group_mission_completion_completed, Utility.formatHHMMSS(timeCompleted));
    }
    else {
      resultVictory.setImageResource(R.drawable.defeated_label);
      completionMessage = ActivityUtils.tr(R.string.group_mission_completion_uncompleted, Utility.formatHHMMSS(timeCompleted));
    }
    completion.setText(completionMessage);

    core.mediaStore.fetchGroupMissionHeaderImage(instance.groupMissionId, avatar);
  }
}
