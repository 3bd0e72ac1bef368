/*
 * Predicate that passes any non-null View and rejects null, for filtering missing views out of a
 * stream.
 */
package ata.squid.kaw.castle;

import android.view.View;

import com.annimon.stream.function.Predicate;

public final class AnimationHelperNonNullViewPredicate implements Predicate {
   public static final AnimationHelperNonNullViewPredicate INSTANCE = new AnimationHelperNonNullViewPredicate();

   private AnimationHelperNonNullViewPredicate() {
   }

   @Override
   public final boolean test(Object value) {
      View view = (View)value;
      boolean result;
      // The cast above accepts null, so a null element reaches this check as false instead of
      // throwing.
      if (view != null) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}
