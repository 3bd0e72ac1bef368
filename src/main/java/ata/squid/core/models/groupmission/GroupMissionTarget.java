/*
 * Models one target in a group mission: its text, active state, regen time and a set of meters
 * grouped as progress, stats and health. After a JSON load or a copy from another target, every
 * meter is indexed by its identity string in two maps, one for meters and one for their actions.
 * Those maps back the meter and action lookups, so one of the two update paths must run before any
 * lookup. Layer-based queries walk all meters through a custom iterator and use the meters whose
 * current value is still above zero.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.annimon.stream.Collectors;
import com.annimon.stream.OptionalInt;
import com.annimon.stream.Stream;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GroupMissionTarget extends Model {
    @JsonModel.Optional public ImmutableList<CustomAction> actions;
    @JsonModel.Optional public ImmutableList<Integer> healthBoundaries;

    public String name;

    public String status;
    public String hint;
    public String completionStory;
    public boolean active;
    @JsonModel.Optional public long nextRegen;
    public TargetMeters meters;

    /**
     * Keyed by TargetMeter.identity(). Entries are added or replaced but never removed, so keys
     * from earlier loads stay in the map.
     */
    private HashMap<String, CustomAction> actionMap;
    private HashMap<String, TargetMeter> meterMap;

    public synchronized void updateFromPoll(JSONObject jObj) throws ModelException {
        this.loadFromJSON(jObj);
    }

    /**
     * Copies the scalar fields and the meters object, then re-indexes the meters. actions and
     * healthBoundaries keep their old values when the source has none. Observers are notified only
     * after all fields are updated.
     */
    public synchronized void updateFromTarget(GroupMissionTarget ngmInstanceTarget) {
        name = ngmInstanceTarget.name;
        status = ngmInstanceTarget.status;
        hint = ngmInstanceTarget.hint;
        completionStory = ngmInstanceTarget.completionStory;
        active = ngmInstanceTarget.active;
        nextRegen = ngmInstanceTarget.nextRegen;
        meters = ngmInstanceTarget.meters;

        if (actionMap == null) {
            actionMap = new HashMap<>();
        }

        if (meterMap == null) {
            meterMap = new HashMap<>();
        }

        // This walks the meters just copied, so meters must have non-null progress and stats
        // lists.
        for (TargetMeter m : allMeters()) {
            meterMap.put(m.identity(), m);
            if (m.action != null) {
                actionMap.put(m.identity(), m.action);
            }
        }

        if (ngmInstanceTarget.actions != null) {
            actions = ngmInstanceTarget.actions;
        }

        if (ngmInstanceTarget.healthBoundaries != null) {
            healthBoundaries = ngmInstanceTarget.healthBoundaries;
        }

        setChanged();
        notifyObservers();
    }

    /**
     * Returns null for meters without an action. It needs actionMap to have been built by a load
     * or update.
     */
    public CustomAction actionForMeter(TargetMeter meter) {
        return actionMap.get(meter.identity());
    }

    public TargetMeter getMeter(TargetMeter meterToUpdate) {
        return meterMap.get(meterToUpdate.identity());
    }

    protected void loadFromJSON(JSONObject jObj) throws ModelException {
        super.loadFromJSON(jObj);
        if (actionMap == null) {
            actionMap = new HashMap<>();
        }

        if (meterMap == null) {
            meterMap = new HashMap<>();
        }

        for (TargetMeter m : allMeters()) {
            meterMap.put(m.identity(), m);
            if (m.action != null) {
                actionMap.put(m.identity(), m.action);
            }
        }
    }  
            
    /**
     * The first meter in the current layer, or null when every meter is at zero.
     */
    public TargetMeter currentMeter(){
        return currentMeters().size() > 0 ? currentMeters().get(0) : null;
    }

    /**
     * Example: meters with (layer, current) values (1,5), (2,0) and (2,4) give current layer 2 and
     * return only the (2,4) meter.
     */
    public List<TargetMeter> currentMeters() {
        OptionalInt currentLayer = getCurrentLayer();
        if (currentLayer.isPresent()) {
            return Stream.of(allMeters()).filter(m -> m.layer == currentLayer.getAsInt() && m.current > 0).collect(Collectors.toList());
        } else {
            return new ArrayList<>();
        }
    }

    // Yields the progress meters, then the stats meters, then the health meter.
    private static class TargetMeterIterator implements Iterator<TargetMeter> {
        final int pCount;
        final int sCount;
        final int numMeters;
        int index;
        final GroupMissionTarget target;
        TargetMeterIterator(final GroupMissionTarget t) {
            target = t;
            pCount = target.meters.progress.size();
            sCount = target.meters.stats.size();
            numMeters = pCount + sCount;
            index = 0;
        }

        @Override
        public boolean hasNext() {
            // Uses <= so one extra step past the lists yields the health meter. With 2 progress
            // and 1 stats meter, the indices 0 to 3 give four meters.
            return index <= numMeters;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public TargetMeter next() {
            TargetMeter nxt = null;
            if (index < pCount) {
                nxt = target.meters.progress.get(index);
            } else if (index < numMeters) {
                nxt = target.meters.stats.get(index - pCount);
            } else {
                nxt = target.meters.health;
            }
            index++;
            return nxt;
        }
    };


    public Iterable<TargetMeter> allMeters(){
        // Each iteration gets a fresh iterator, so the result can be streamed or looped over
        // repeatedly.
        return () -> new TargetMeterIterator(this);
    }

    public int taskCount() {
        // Always the progress count plus the stats count plus one for health.
        return (int)Stream.of(allMeters()).count();
    }

    public int finishedTaskCount() {
        return (int)Stream.of(allMeters()).filter(m -> m.current == 0).count();
    }

    public OptionalInt getCurrentLayer() {
        // Returns the highest layer among meters still above zero, or an empty result when none
        // are. The sort does not change the max.
        return Stream.of(allMeters()).filter(m -> m.current > 0).mapToInt(m -> m.layer).sorted().max();
    }

    public static class TargetMeter extends Model implements Serializable, Comparable<TargetMeter> {
        public String name;
        public int type;
        public int max;
        public int current;
        public int changed;
        public int layer;
        public int actionType;
        public String hint;
        public ImmutableList<Integer> itemRestrictions;

        public CustomAction action;

        public synchronized void updateFromMeter(TargetMeter meter) {
            current = meter.current;
        }

        public LocationParams properties;

        /**
         * This overloads equals rather than overriding equals(Object), so collections and hashing
         * still use the inherited equality.
         */
        public boolean equals(TargetMeter m){
            return m.name.equals(name) && m.layer == layer && m.actionType == actionType
                    && m.max == max;
        }

        public String identity() {
            // Plain concatenation, for example name "Gate", max 100 and layer 2 give "Gate1002".
            return name + String.valueOf(max) + String.valueOf(layer);
        }

        public int compareTo(TargetMeter m){
            // Orders by descending layer. A meter on layer 1 compared with one on layer 3 gives 2,
            // so it sorts after it.
            return m.layer - layer;
        }
    }

    public static class TargetMeters extends Model {
        public TargetMeter health;
        public ImmutableList<TargetMeter> progress;
        public ImmutableList<TargetMeter> stats;
    }

    public static class CustomAction extends Model implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name;
        /**
         * Read from the JSON key "id".
         */
        @JsonModel.JsonKey("id")
        public int iconId;
        public String description;
        public String successMessage;
        public String urlElement;
    }
}
