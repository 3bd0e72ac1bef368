/*
 * News item for an attack on the player. The title depends on the won flag, the description is the
 * server message, and tapping opens the attacker's profile by attackerId.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.kaw.R;

public class AttackNotice extends Notice {

  public static class Data extends Model {

    public String attackerUsername;
    public int attackerId;
    public String message;
    public boolean won;

    /**
     * This field is optional in the JSON, so getAvatar returns null when no avatar was sent.
     */
    @JsonModel.Optional
    public PlayerAvatar playerAvatar;
  }

  private Data data;

  @Override
  public int getIcon() {
    return R.drawable.news_attack;
  }

  @Override
  public CharSequence getTitle() {
    // Won selects the failure string; both variants are filled with the attacker's username.
    if (data.won) {
      return ActivityUtils.tr(R.string.notice_attacked_fail, data.attackerUsername);
    } else {
      return ActivityUtils.tr(R.string.notice_attacked_success, data.attackerUsername);
    }
  }

  @Override
  public String getDescription() {
    return data.message;
  }

  @Override
  public Intent getIntent(Context context) {
    return BaseProfile.viewProfile(data.attackerId);
  }

  @Override
  public PlayerAvatar getAvatar() {
    return data.playerAvatar;
  }
}
