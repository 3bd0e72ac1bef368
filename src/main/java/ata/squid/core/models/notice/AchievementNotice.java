/*
 * News item for an unlocked achievement. The server message is the description, tapping opens the
 * achievement details screen, and hidden() filters the item by the achievement's type in the tech
 * tree.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.squid.common.profile.ViewAchievementDetailsCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

public class AchievementNotice extends Notice {
  
  public static class Data extends Model {

    public int achievementId;
    public String message;
  }
  
  private Data data;
  
  @Override
  public int getIcon() {
    return R.drawable.news_achievement;
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_achievement_unlocked);
  }


  @Override
  public String getDescription() {
    return data.message;
  }
  
  @Override
  public Intent getIntent(Context context) {
    Intent i = ActivityUtils.appIntent(ViewAchievementDetailsCommonActivity.class);
    i.putExtra("achievement_id", data.achievementId);
    // The level comes from the player's accolades when the intent is built, not from the notice's
    // own data.
    i.putExtra("level", core.accountStore.getAccolades().getAchievementLevel(data.achievementId));
    return i;
  }
  
  @Override
  public Integer getAchievementId() {
    return data.achievementId;
  }

  @Override
  public boolean hidden(){
      // An achievement whose tech-tree type is 0 hides the notice; any other type shows it.
      if ((SquidApplication.sharedApplication.techTree.getAchievement(data.achievementId)).type == 0) {
          return true;
      }
    return false;
  }  
}
