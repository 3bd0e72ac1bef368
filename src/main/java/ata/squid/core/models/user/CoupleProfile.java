/*
 * Holds a user's couple state loaded from JSON: the pending request count and the next request
 * cost, plus optional date, event, partner, online and bonus fields. update reloads this same
 * object in place through loadFromJSON, so anything holding the instance sees the new values.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.player.Player;

import org.json.JSONException;
import org.json.JSONObject;

public class CoupleProfile extends Model {
    public int pendingRequestCount;
    public int nextRequestCost;

    @JsonModel.Optional
    public CoupleDate dateObject;
    @JsonModel.Optional
    public long startDate;
    @JsonModel.Optional
    public String eventName;
    @JsonModel.Optional
    public int eventType;
    @JsonModel.Optional
    public boolean isOnline;
    @JsonModel.Optional
    public Player partnerPlayer;
    @JsonModel.Optional
    public long attackBonus;
    @JsonModel.Optional
    public long defenseBonus;
    @JsonModel.Optional
    public long spyattackBonus;
    @JsonModel.Optional
    public long spydefenseBonus;
    @JsonModel.Optional
    public int eventStartDate;
    @JsonModel.Optional
    public int eventEndDate;

    /**
     * JSONException and ModelException from loadFromJSON pass to the caller unchanged.
     */
    public void update(JSONObject jsonObject) throws JSONException, ModelException {
        loadFromJSON(jsonObject);
    }
}
