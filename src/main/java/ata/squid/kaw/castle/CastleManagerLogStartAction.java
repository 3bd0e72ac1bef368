/*
 * Rx action that logs Start plus the captured name at debug level under the tag CASTLEDBG,
 * matching the Done, Success and Failed loggers.
 */
package ata.squid.kaw.castle;

import android.util.Log;

import rx.functions.Action0;

public final class CastleManagerLogStartAction implements Action0 {
   public final String name;

   public CastleManagerLogStartAction(String name) {
      this.name = name;
   }

   @Override
   public final void call() {
      Log.d("CASTLEDBG", "Start " + this.name);
   }
}
