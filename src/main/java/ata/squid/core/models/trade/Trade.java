/*
 * Holds a trade between an initializer and a receiver, with the items each side put in, and
 * decides from the numeric status what a given user may do. The parties take turns: status 1 waits
 * on the receiver and status 4 waits on the initializer, and isOpen counts only those two statuses
 * as open. The offered items are split between the two sides by comparing each item's userId with
 * the two party ids.
 */
package ata.squid.core.models.trade;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.ArrayList;
import java.util.List;

public class Trade extends Model {
    public int id;
    public int status;

    @JsonModel.JsonKey("initializer_user_id")
    public int initializerId;
    @JsonModel.JsonKey("receiver_user_id")
    public int receiverId;

    public List<TradeItem> items;

    /**
     * A user who is neither party gets false; if one id were both initializer and receiver, only
     * the initializer branch would be checked.
     */
    public boolean userCanAcceptOrReject(int userId) {
        // I'm the trade initializer, can the trade be accepted right now?
        if (initializerId == userId) {
            return status == STATUS_PENDING_INITIALIZER_ACCEPTANCE;
        }
        // I'm the designated receiver, can the trade be accepted right now?
        else if (receiverId == userId) {
            return status == STATUS_PENDING_RECEIVER_DECISION;
        }
        return false;
    }
    /**
     * Each party may cancel only while the trade waits on the other one: the initializer at status
     * 1, the receiver at status 4.
     */
    public boolean userCanCancel(int userId) {
        if (initializerId == userId) {
            return status == STATUS_PENDING_RECEIVER_DECISION;
        }
        // I'm the designated receiver, can the trade be canceled right now?
        else if (receiverId == userId) {
            return status == STATUS_PENDING_INITIALIZER_ACCEPTANCE;
        }
        return false;
    }

    /**
     * Only the receiver can counter, and only while status is 1, the same moment it may accept or
     * reject.
     */
    public boolean userCanMakeCounteroffer(int userId) {
        return (receiverId == userId && status == STATUS_PENDING_RECEIVER_DECISION);
    }

    /**
     * Needs items to be non-null; an item whose userId matches neither party lands in neither this
     * list nor the counteroffer list.
     */
    public List<TradeItem> getInitialOfferItems() {
        List<TradeItem> offerItems = new ArrayList<>();
        for (TradeItem item : items) {
            if (item.userId == initializerId) {
                offerItems.add(item);
            }
        }
        return offerItems;
    }

    public List<TradeItem> getCounterofferItems() {
        List<TradeItem> counterofferItems = new ArrayList<>();
        for (TradeItem item : items) {
            if (item.userId == receiverId) {
                counterofferItems.add(item);
            }
        }
        return counterofferItems;
    }

    /**
     * Offer is open (user can still accept offer / make counter offer)
     */

    public boolean isOpen() {
        return (status == STATUS_PENDING_INITIALIZER_ACCEPTANCE || status == STATUS_PENDING_RECEIVER_DECISION);
    }

    public static final int STATUS_PENDING_RECEIVER_DECISION = 1;
    public static final int STATUS_CANCELED_BY_INITIALIZER = 2;
    public static final int STATUS_REJECTED_BY_RECEIVER = 3;
    public static final int STATUS_PENDING_INITIALIZER_ACCEPTANCE = 4;
    public static final int STATUS_REJECTED_BY_INITIALIZER = 5;
    public static final int STATUS_CANCELED_BY_RECEIVER = 6;
    public static final int STATUS_FAILED_MISSING_ITEMS = 7;
    public static final int STATUS_COMPLETED = 8;
    public static final int STATUS_FAILED_TIMEOUT = 9;
    public static final int STATUS_FAILED_NOT_ENOUGH_ROOM = 10;
    public static final int STATUS_FAILED_UNKNOWN = 11;

}
