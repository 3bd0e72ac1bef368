/*
 * Rx error action that logs a warning, Failed plus the captured name, under the tag CASTLEDBG, and
 * attaches the Throwable so its stack trace is logged.
 */
package ata.squid.kaw.castle;

import android.util.Log;

import rx.functions.Action1;

public final class CastleManagerLogFailedAction implements Action1 {
   public final String name;

   public CastleManagerLogFailedAction(String name) {
      this.name = name;
   }

   @Override
   public final void call(Object value) {
      Throwable error = (Throwable)value;
      Log.w("CASTLEDBG", "Failed " + this.name, error);
   }
}
