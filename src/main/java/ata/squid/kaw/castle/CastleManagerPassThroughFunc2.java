/*
 * Rx two-argument function that returns its first argument, a SlotState, unchanged and discards
 * the second, Void, argument.
 */
package ata.squid.kaw.castle;

import rx.functions.Func2;

public final class CastleManagerPassThroughFunc2 implements Func2 {
   public static final CastleManagerPassThroughFunc2 INSTANCE = new CastleManagerPassThroughFunc2();

   @Override
   public final Object call(Object first, Object second) {
      SlotState state = (SlotState)first;
      Void ignored = (Void)second;
      return state;
   }

   private CastleManagerPassThroughFunc2() {
   }
}
