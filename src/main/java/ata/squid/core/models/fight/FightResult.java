/*
 * Carries the outcome of a fight as a JSON-backed model: the story text, the win flag and optional
 * counts for winnings, losses and tax. It can also carry scouted buildings, killed unit groups and
 * item usage. Both FightResult and its nested ScoutResultBuilding implement Parcelable by writing
 * their string form as a single string, and their CREATOR objects rebuild instances from it
 * through openParcel. ScoutResultBuilding adds custom JSON handling for its location pairs, which
 * the generic model mapping skips.
 */
package ata.squid.core.models.fight;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FightResult extends Model implements Parcelable {
    public String story;
    public boolean won;

    /**
     * Boxed Long fields such as this one can be null when the JSON omits them, so callers must
     * check before unboxing.
     */
    @JsonModel.Optional
    public Long winnings;

    @JsonModel.Optional
    public String defenderInfo;

    @JsonModel.Optional public Long defenderUnitsLost;
    @JsonModel.Optional public Long unitsLost;
    @JsonModel.Optional public Long warTax;

    @JsonModel.Optional
    public Long clanWinnings;

    @JsonModel.Optional public Long defenderSpyUnitsLost;
    @JsonModel.Optional public Long spyUnitsLost;
    @JsonModel.Optional public Long unitAttackLost;
    @JsonModel.Optional public Long unitSpyAttackLost;

    @JsonModel.Optional public ImmutableList<ScoutResultBuilding> defenderBuildings;
    @JsonModel.Optional public ImmutableList<AssassinateUnitKilled> defenderUnitsKilled;

    @JsonModel.Optional public ImmutableList<Integer> usedItemIdList;
    @JsonModel.Optional public ImmutableList<Integer> effectiveItemIdList;
    @JsonModel.Optional public ImmutableMap<Integer, Boolean> transientItemMap;
    /**
     * Primitive, so unlike the Long fields above it can never be null.
     */
    @JsonModel.Optional public int defenderId;

    public static class AssassinateUnitKilled extends Model {
        public int level;
        public int id;
        public long unitsKilled;
        public long unitAttackLost;
        public long unitSpyAttackLost;
    }

    /**
     * The generic mapping handles id, count and level. The nested location list is marked NotJson
     * and is written and read by hand below.
     */
    public static class ScoutResultBuilding extends Model implements Parcelable {
        public int id;
        public int count;
        public int level;
        @JsonModel.NotJson public ImmutableList<ImmutableList<Long>> worldAndLocation;

        /**
         * worldAndLocation must be set before this is called. Each pair becomes a two-element
         * array under "locations", for example [[3, 17]]. Any element after the second in a pair
         * is dropped.
         */
        @Override
        public JSONObject convertToJSON() throws ModelException {
            JSONObject jObj = super.convertToJSON();
            JSONArray locations = new JSONArray();
            for(ImmutableList<Long> worldLocationPair : worldAndLocation){
                JSONArray worldLocationJ = new JSONArray();
                worldLocationJ.put(worldLocationPair.get(0));
                worldLocationJ.put(worldLocationPair.get(1));
                locations.put(worldLocationJ);
            }
            try {
                jObj.put("locations", locations);
            } catch (JSONException e) {}
            return jObj;
        }

        @Override
        protected void loadFromJSON(JSONObject jObj) throws ModelException {
            super.loadFromJSON(jObj);
            ImmutableList.Builder<ImmutableList<Long>> builder = ImmutableList.builder();
            try {
                JSONArray locations = jObj.getJSONArray("locations");
                for(int i=0; i<locations.length(); i++){
                    JSONArray worldLocationJ = locations.getJSONArray(i);
                    ImmutableList<Long> worldLocationList = ImmutableList.of(
                            worldLocationJ.getLong(0),
                            worldLocationJ.getLong(1));
                    builder.add(worldLocationList);
                }
            } catch (JSONException e) {}
            worldAndLocation = builder.build();
        }

        // Parcelable implementation
        @Override
        public int describeContents() {
            // 0 tells Android that the parcel holds no file descriptors.
            return 0;
        }

        @JsonModel.NotJson
        public static final Creator<ScoutResultBuilding> CREATOR = new Creator<ScoutResultBuilding>() {
            @Override
            public ScoutResultBuilding createFromParcel(Parcel source) {
                return openParcel(ScoutResultBuilding.class, source);
            }

            @Override
            public ScoutResultBuilding[] newArray(int size) {
                return new ScoutResultBuilding[size];
            }
        };

        @Override 
        public void writeToParcel(Parcel out, int flags) {
            // Everything travels as the one string produced by toString. It only round-trips if
            // that string is something openParcel can parse back.
            out.writeString(this.toString());
        }
    }

    // PARCELABLE CODE DO NOT CHANGE UNLESS YOU KNOW WHAT YOU'RE DOING
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.toString());
    }

    @JsonModel.NotJson
    public static final Creator<FightResult> CREATOR = new Creator<FightResult>() {
        @Override
        public FightResult createFromParcel(Parcel source) {
            return openParcel(FightResult.class, source);
        }

        @Override
        public FightResult[] newArray(int size) {
            return new FightResult[size];
        }
    };
}
