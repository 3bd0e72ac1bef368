/*
 * Supplies the Set given at construction, returning the same instance on every call rather than a
 * new set.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.Supplier;

import java.util.Set;

public final class AnimationHelperSetSupplier implements Supplier {
   public final Set set;

   public AnimationHelperSetSupplier(Set set) {
      this.set = set;
   }

   @Override
   public final Object get() {
      return this.set;
   }
}
