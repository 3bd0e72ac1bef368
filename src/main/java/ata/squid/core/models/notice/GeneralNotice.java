/*
 * Fallback notice whose payload is a raw string, shown under a generic title with no tap action.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.kaw.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralNotice extends Notice {
  public String data;

  @Override
  public int getIcon() {
    return R.drawable.news_general;
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_generic);
  }

  @Override
  public String getDescription() {
    try {
      // A payload such as {"message":"Hi"} yields Hi. Plain text fails to parse and is returned
      // unchanged, and so is JSON without a message key.
      JSONObject json = new JSONObject(data);
      if (json.has("message") ){
        return json.getString("message");
      }
    } catch (JSONException e) {
      // Do nothing, it wasn't json data
    }
    return data;
  }

  @Override
  public Intent getIntent(Context context) {
    return null;
  }
}
