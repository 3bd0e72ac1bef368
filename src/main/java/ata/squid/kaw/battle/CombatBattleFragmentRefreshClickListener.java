/*
 * Click listener that holds one CombatBattleFragment and calls its refresh on every click, so two
 * quick taps give two refresh calls.
 */
package ata.squid.kaw.battle;

import android.view.View;

public final class CombatBattleFragmentRefreshClickListener implements View.OnClickListener {
   /**
    * Set once in the constructor and kept for the listener's whole lifetime.
    */
   public final CombatBattleFragment battleFragment;

   public CombatBattleFragmentRefreshClickListener(CombatBattleFragment battleFragment) {
      this.battleFragment = battleFragment;
   }

   @Override
   public final void onClick(View view) {
      // Clicking the view reloads the battle fragment through its refresh method.
      battleFragment.refresh();
   }
}
