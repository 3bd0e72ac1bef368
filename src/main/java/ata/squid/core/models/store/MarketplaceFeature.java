/*
 * JSON model of one marketplace feature; only type is required, and every other field is optional.
 */
package ata.squid.core.models.store;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.Locale;

/**
 * Something the marketplace features: an item, the essentials poster or an entry of a section
 * whose type it names.
 */
public class MarketplaceFeature extends Model {

	/**
	 * Feature types and the feature lists kept under their names.
	 */
	public enum Type {
		ESSENTIALS, ITEM, ITEM_ESSENTIAL, ITEM_RECOMMENDED, TABBED_FEATURE;

		public String getName() {
			// Locale.ROOT keeps the lowercasing the same on every device, so ITEM_ESSENTIAL gives
			// item_essential even under a Turkish locale.
			return name().toLowerCase(Locale.ROOT);
		}
	}

	public String type;
	@JsonModel.Optional public int itemId;
	// 0 means it does not expire
	@JsonModel.Optional public long endDate;
	@JsonModel.Optional public boolean essential;
	@JsonModel.Optional public boolean recommended;
	@JsonModel.Optional public int sortRank;
	@JsonModel.Optional public String titleOverride;
	@JsonModel.Optional public String posterImageId;
}
