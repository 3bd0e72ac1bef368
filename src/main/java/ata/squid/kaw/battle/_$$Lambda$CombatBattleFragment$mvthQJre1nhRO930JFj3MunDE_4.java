package ata.squid.kaw.battle;

import android.view.View;

public final class _$$Lambda$CombatBattleFragment$mvthQJre1nhRO930JFj3MunDE_4 implements View.OnClickListener {
   public final CombatBattleFragment battleFragment;

   public _$$Lambda$CombatBattleFragment$mvthQJre1nhRO930JFj3MunDE_4(CombatBattleFragment battleFragment) {
      this.battleFragment = battleFragment;
   }

   @Override
   public final void onClick(View view) {
      // Clicking the view reloads the battle fragment through its refresh method.
      battleFragment.refresh();
   }
}
