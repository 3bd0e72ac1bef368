/*
 * Holds the user's optional global and group mission instances and refreshes both from a server
 * JSON response.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGroupMissionInstances extends Model {
    @JsonModel.Optional public GroupMissionInstance globalInstance;
    @JsonModel.Optional public GroupMissionInstance groupInstance;

    /**
     * Reloads through the standard model loader, which replaces the fields of this same object.
     */
    public void update(JSONObject r) throws JSONException, ModelException {
        this.loadFromJSON(r);
    }
}
