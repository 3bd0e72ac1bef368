/*
 * Reports a finished pet feeding. The description is the server message, the title is a fixed
 * English string, the icon reuses the gift-accept drawable, and tapping opens the home activity.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.squid.common.HomeCommonActivity;
import ata.squid.kaw.R;

public class PetFeedingCompleteNotice extends Notice {
  protected Data data;

  public static class Data extends Model {
    public String message;
    public int itemId;
    public String itemName;
  }

  @Override
  public String getDescription() {
    return data.message;
  }

  @Override
  public Intent getIntent(Context context) {
    return ActivityUtils.appIntent(HomeCommonActivity.class);
  }

  @Override
  public int getIcon() {
    return R.drawable.news_gift_accept;
  }

  @Override
  public CharSequence getTitle() {
    return "Pet Feeding Complete!";
  }
}
