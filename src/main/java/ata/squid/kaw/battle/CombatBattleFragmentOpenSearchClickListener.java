/*
 * Listener bound to one CombatBattleFragment given at construction; the clicked view itself is not
 * used.
 */
package ata.squid.kaw.battle;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import ata.common.ActivityUtils;
import ata.squid.common.SearchCommonActivity;

import java.util.Objects;

public final class CombatBattleFragmentOpenSearchClickListener implements View.OnClickListener {
   public final CombatBattleFragment battleFragment;

   /**
    * A null fragment is accepted here and only fails on the first click.
    */
   public CombatBattleFragmentOpenSearchClickListener(CombatBattleFragment battleFragment) {
      this.battleFragment = battleFragment;
   }

   @Override
   public final void onClick(View view) {
      // Click handler that opens SearchCommonActivity from the battle fragment, with a "context"
      // extra of 0.
      Fragment host = battleFragment;
      // This fails at once with a NullPointerException if no fragment was captured, before any
      // intent is built.
      Objects.requireNonNull(host);
      // ActivityUtils.appIntent builds the intent for the activity class; host.startActivity needs
      // the fragment attached to an activity.
      Intent intent = ActivityUtils.appIntent(SearchCommonActivity.class);
      intent.putExtra("context", 0);
      host.startActivity(intent);
   }
}
