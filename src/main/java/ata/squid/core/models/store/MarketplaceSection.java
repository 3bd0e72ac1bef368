/*
 * Serializable JSON model of one section with its dates, rank and flags; header and sortType may
 * be absent from the JSON.
 */
package ata.squid.core.models.store;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

/**
 * A section of the marketplace. type is an item sort type, a comma-separated list of them
 * (combinedSection), a marketplace feature type (fromMarketplaceFeatures) or the bundle section.
 */
public class MarketplaceSection extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * How the features of a section are ordered; compared by name with sortType.
	 */
	public enum SortType {
		FEATURE;

		public String getName() {
			// getName lowercases the constant, so FEATURE yields feature.
			return name().toLowerCase();
		}
	}

	public int id;
	public String type;
	@JsonModel.Optional public String header;
	public boolean active;
	// 0 means no bound
	public long startDate;
	public long endDate;
	public int sortRank;
	@JsonModel.Optional public String sortType;
	public boolean expirationCheck;
	public boolean combinedSection;
	public boolean fromMarketplaceFeatures;
}
