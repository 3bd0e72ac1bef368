/*
 * Model whose limit is a boxed, optional Integer.
 */
package ata.squid.core.models.trade;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * How many of an item the other player can still hold; no limit when the server sends none.
 */
public class TradeMaxItemCountLimit extends Model {
    @JsonModel.Optional
    public Integer limit;

    public boolean hasLimit() {
        return limit != null;
    }

    public int getLimit() {
        // Unboxing throws a NullPointerException when limit is null, so callers check hasLimit
        // first.
        return limit;
    }
}
