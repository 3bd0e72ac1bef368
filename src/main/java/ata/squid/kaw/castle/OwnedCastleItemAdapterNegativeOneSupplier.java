/*
 * Supplies the boxed Integer -1 on every call after requiring the captured adapter to be non-null;
 * a null adapter throws NullPointerException instead.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.Supplier;

import java.util.Objects;

public final class OwnedCastleItemAdapterNegativeOneSupplier implements Supplier {
   public final OwnedCastleItemDetailsActivity.Adapter adapter;

   public OwnedCastleItemAdapterNegativeOneSupplier(OwnedCastleItemDetailsActivity.Adapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public final Object get() {
      Objects.requireNonNull(this.adapter);
      return -1;
   }
}
