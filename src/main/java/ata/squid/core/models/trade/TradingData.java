/*
 * Data model where both the trade and the message list are optional, so either may be missing from
 * a response.
 */
package ata.squid.core.models.trade;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.social.PrivateMessage;

import java.util.List;

/**
 * A trade as a trade call returns it, with the chat messages the call produced.
 */
public class TradingData extends Model {
    @JsonModel.Optional
    public Trade trade;
    @JsonModel.Optional
    public List<PrivateMessage> message;
}
