/*
 * Shows a moderator message with a generic localized title and the general icon, and always
 * reports itself important.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.kaw.R;

/**
 * The type notice used to display messages from mods.
 */
public class ModAlertNotice extends Notice {
  ModAlertNoticeData data;

  class ModAlertNoticeData extends Model{
    /**
     * Optional, so getDescription returns null when the payload has no message.
     */
    @JsonModel.Optional String message;
  }

  @Override
  public String getDescription() {
    return data.message;
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_generic);
  }

  @Override
  public int getIcon() {
    return R.drawable.news_general;
  }

  @Override
  public Intent getIntent(Context context) {
    // This notice links to no screen, so the intent is null.
    return null;
  }

  @Override
  public boolean isImportant() {
    return true;
  }
}
