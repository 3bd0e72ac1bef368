/*
 * Plain holder, not a Model, for a poster name, title override and end date.
 */
package ata.squid.core.models.store;

/**
 * The large essentials poster of the marketplace, as the last essentials feature set it.
 */
public class LargeFeatureEssentials {
	public String posterName;
	public String titleOverride;
	public long endDate;
}
