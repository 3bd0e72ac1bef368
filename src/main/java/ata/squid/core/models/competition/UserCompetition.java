/*
 * Holds one user's entry in a competition instance as a JSON-backed model: class and division,
 * lock state, level lists and an optional progress block with score, per-action points and rank.
 * The list fields start as empty lists, so the optional ones are usable even when the JSON leaves
 * them out.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

public class UserCompetition extends Model {
    public int competitionInstanceId;
    public int userId;

    public int classId;
    public int divisionId;

    public State state;

    public List<Integer> levelsCollected = new ArrayList<>();
    public List<Integer> uncollectedLevels = new ArrayList<>();

    @JsonModel.Optional
    public List<Integer> levelsAvailable = new ArrayList<>();

    @JsonModel.Optional
    public List<Integer> levelsExcluded = new ArrayList<>();

    public int lastUpdatedDate;

    public Progress progress;

    @JsonModel.Optional
    public int participantId;

    /**
     * Linear scan of the collected list; the int argument is boxed for the lookup.
     */
    public boolean isLevelCollected(int levelToCheck) {
        return levelsCollected.contains(levelToCheck);
    }

    /**
     * Boxed return, so a missing progress block yields null rather than a rank of 0.
     */
    public Integer rank() {
        return progress != null ? progress.rank : null;
    }

    public static class Progress extends Model {
        public long score;
        public ImmutableMap<String, Integer> actionPoints;

        @JsonModel.Optional
        public int rank;
    }

    public enum State {
        UNLOCKED,
        LOCKED;
    }
}
