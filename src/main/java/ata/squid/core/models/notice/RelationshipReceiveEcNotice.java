/*
 * Reports a received relationship EC gift. The title is a fixed English literal and the
 * description is the message. The avatar is the sender's when present, and tapping opens the
 * profile of sending_user_id.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.kaw.R;

public class RelationshipReceiveEcNotice extends Notice {
  protected Data data;

  public static class Data extends Model {
    public int sending_user_id;
    /**
     * Optional; getAvatar returns null when the payload lacks it.
     */
    @JsonModel.Optional public PlayerAvatar playerAvatar;
    public String message;
  }

  @Override
  public PlayerAvatar getAvatar() {
    return data.playerAvatar;
  }

  @Override
  public String getDescription() {
    return data.message;
  }

  @Override
  public Intent getIntent(Context context) {
    return BaseProfile.viewProfile(data.sending_user_id);
  }

  @Override
  public CharSequence getTitle() {
    // This title is a literal rather than a lookup through ActivityUtils.tr, so it is not
    // localized.
    return "EC Gift!";
  }

  @Override
  public int getIcon() {
    return R.drawable.news_general;
  }
}
