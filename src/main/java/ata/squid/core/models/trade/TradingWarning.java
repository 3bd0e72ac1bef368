/*
 * Optional title and message of a trading warning.
 */
package ata.squid.core.models.trade;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * Why trading with a player is not allowed; empty when it is.
 */
public class TradingWarning extends Model {
    @JsonModel.Optional
    public String title;
    @JsonModel.Optional
    public String message;

    public boolean isEmpty() {
        // A null or empty string counts as missing, so a warning is empty only when both title and
        // message are.
        return (title == null || title.isEmpty()) && (message == null || message.isEmpty());
    }
}
