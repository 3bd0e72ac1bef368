/*
 * Immutable conversion recipe: a map from item id to count plus an output count, compared by
 * value. A mutable Builder is filled with addItem and setOutputCount, then build() freezes the
 * items into an immutable map.
 */
package ata.squid.core.models.tech_tree;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

public final class Conversion implements Serializable {

    private static final long serialVersionUID = 42L;

    public static class Builder {

        private ImmutableMap.Builder<Integer, Integer> items;
        /**
         * Stays 0 if setOutputCount is never called before build().
         */
        private int outputCount;

        public Builder() {
            items = new ImmutableMap.Builder<Integer, Integer>();
        }

        /**
         * Adding the same item id twice makes build() throw, because Guava's ImmutableMap.Builder
         * rejects duplicate keys.
         */
        public void addItem(int itemId, int count) {
            items.put(itemId, count);
        }

        public Conversion build() {
            return new Conversion(this);
        }

        public void setOutputCount(int outputCount) {
            this.outputCount = outputCount;
        }
    }

    private final ImmutableMap<Integer, Integer> items;
    private final int outputCount;
    
    public Conversion(Builder builder) {
        outputCount = builder.outputCount;
        items = builder.items.build();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        // Exact-class check; the class is final, so no subclass can compare equal.
        if (obj == null || obj.getClass() != Conversion.class)
            return false;

        final Conversion other = (Conversion)obj;

        return Objects.equal(outputCount, other.outputCount) &&
                Objects.equal(items, other.items);
    }

    public ImmutableMap<Integer, Integer> getItems() {
        return items;
    }

    public int getOutputCount() {
        return outputCount;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(outputCount, items);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("output_count", getOutputCount())
                .add("items", getItems())
                .toString();
    }
}
