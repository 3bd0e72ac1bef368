/*
 * Rx completion action that writes a debug log line, Done plus the captured name, under the tag
 * CASTLEDBG.
 */
package ata.squid.kaw.castle;

import android.util.Log;

import rx.functions.Action0;

public final class CastleManagerLogDoneAction implements Action0 {
   public final String name;

   public CastleManagerLogDoneAction(String name) {
      this.name = name;
   }

   @Override
   public final void call() {
      Log.d("CASTLEDBG", "Done " + this.name);
   }
}
