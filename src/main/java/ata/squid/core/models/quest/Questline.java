/*
 * Questline definition built from JSON, holding its quests by id, a JSON requirement expression
 * and period fields inherited from PeriodicModel.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Questline extends PeriodicModel implements Serializable {

    @JsonModel.Optional
    public int id;
    public String summary;

    public int category;

    public int sort_rank;
    public int version;
    public String details;
    public String requirements_json;
    public Map<Integer, Quest> quests;

    public boolean isStatic() {
        // Static when there is no end_date and at least one of duration or interval is missing.
        return end_date == null && (duration == null || interval == null);
    }

    public boolean onGoing() {
        return periodActive();
    }

    /**
     * Any exception while parsing or evaluating requirements_json is reported to Crashlytics and
     * read as unmet, which moves the questline from availableQuestlines to unmetQuestlines.
     */
    public boolean requirementsMet() {
        try {
            return new JsonPredicate(requirements_json).eval();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public boolean hasUserQuest() {
        // Checks valid and invalid user quests alike.
        for (UserQuest uq : QuestData.getAllUserQuests()) {
            if (uq.questlineId == this.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return list of all quests in the questline sorted.
     */
    public List<Quest> getSortedQuests() {
        List<Quest> quests = new ArrayList<>(this.quests.values());
        Collections.sort(quests, new Comparator<Quest>() {
            @Override
            public int compare(Quest lhs, Quest rhs) {
                // Descending sort_rank: ranks 1, 5, 3 come out as 5, 3, 1, and the quests map
                // itself is not changed.
                return rhs.sort_rank - lhs.sort_rank;
            }
        });
        return quests;
    }
}
