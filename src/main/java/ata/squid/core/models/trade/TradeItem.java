/*
 * Data model of one item entry in a trade.
 */
package ata.squid.core.models.trade;

import ata.core.meta.Model;

/**
 * count of itemId offered by userId.
 */
public class TradeItem extends Model {
    public int itemId;
    public int count;
    public int userId;
}
