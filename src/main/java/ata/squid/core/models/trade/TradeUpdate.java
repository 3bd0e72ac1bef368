/*
 * Data model pairing a trade id with its new status code.
 */
package ata.squid.core.models.trade;

import ata.core.meta.Model;

/**
 * One change of a trade's status, as a trade update chat message refers to it.
 */
public class TradeUpdate extends Model {
    public int tradeId;
    public int newStatus;
}
