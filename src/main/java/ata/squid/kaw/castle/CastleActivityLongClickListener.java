/*
 * Long-click handler that requires its CastleActivity to be non-null, throwing
 * NullPointerException otherwise, and returns false so the long click is not consumed.
 */
package ata.squid.kaw.castle;

import android.view.View;

import java.util.Objects;

public final class CastleActivityLongClickListener implements View.OnLongClickListener {
   public final CastleActivity activity;

   public CastleActivityLongClickListener(CastleActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onLongClick(View view) {
      Objects.requireNonNull(this.activity);
      return false;
   }
}
