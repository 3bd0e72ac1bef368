/*
 * Immutable pair of an item id and a conversion id, built through the mutable Builder.
 */
package ata.squid.core.models.tech_tree;

import java.io.Serializable;

/**
 * Combining with itemId through conversion conversionId.
 */
public final class Combination implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class Builder {
		private int itemId;
		private int conversionId;

		public void setItemId(int itemId) {
			this.itemId = itemId;
		}

		public void setConversionId(int conversionId) {
			this.conversionId = conversionId;
		}

		public Combination build() {
			// A Builder with nothing set gives a Combination with both ids 0.
			return new Combination(this);
		}
	}

	public final int itemId;
	public final int conversionId;

	/**
	 * Copies the builder's values, so later changes to the builder do not affect this Combination.
	 */
	public Combination(Builder builder) {
		itemId = builder.itemId;
		conversionId = builder.conversionId;
	}
}
