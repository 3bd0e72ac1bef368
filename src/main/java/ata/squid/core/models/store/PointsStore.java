/*
 * Data model of four prices and amounts read from JSON; it has no logic.
 */
package ata.squid.core.models.store;

import ata.core.meta.Model;

/**
 * The fixed points deals: gold for points, a regen and a name change.
 */
public class PointsStore extends Model {
	public int moneyCost;
	public long moneyExchanged;
	public int nameCost;
	public int regenCost;
}
