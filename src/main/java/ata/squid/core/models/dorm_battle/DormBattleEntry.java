/*
 * Holds one user's dorm battle submission, its support vote count and the item placed at each
 * location.
 */
package ata.squid.core.models.dorm_battle;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

public class DormBattleEntry extends Model {
    public int userId;
    public int competitionInstanceId;
    public boolean submitted;
    public int supportVotes;
    public ImmutableMap<Integer, Integer> equipmentLocation;

    /**
     * A location with no entry returns 0 instead of null, so callers can treat 0 as an empty slot.
     */
    public int getItemForLocation(int colorId) {
        Integer item = equipmentLocation.get(colorId);

        if(item == null) {
            return 0;
        } else {
            return item;
        }
    }
}
