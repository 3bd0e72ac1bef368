package ata.squid.core.stores;

import ata.core.ATAApplication;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.models.quest.QuestlineDialogue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds competition instances, per-user progress and dorm battle entries, all keyed by competition
 * instance id, plus dialogue grouped by conversation.
 */
public class CompetitionStore extends Observable {
    public Map<Integer, CompetitionInstance> competitionInstances = new HashMap<>();
    public Map<Integer, UserCompetition> competitionProgresses = new HashMap<>();
    public Map<Integer, DormBattleEntry> dormBattleEntryMap = new HashMap<>();
    private Map<Integer, Map<Integer, QuestlineDialogue>> competitionDialogueConversations = new HashMap<>();
    public int lastInstanceUpdatedDate;
    public boolean competitionScoreTypeCapEnabled = true;

    public CompetitionStore() {
        ImmutableMap<Integer, QuestlineDialogue> rawCompetitionDialogues = SquidApplication.sharedApplication.techTree.getCompetitionDialogues();
        if (rawCompetitionDialogues != null) {
            updateCompetitionDialogueConversations(rawCompetitionDialogues.values().asList());
        }
    }

    private void updateCompetitionDialogueConversations(List<QuestlineDialogue> dialogues) {
        // Grouped as conversationId to (dialogue id to dialogue); a repeated dialogue id replaces
        // the previous entry.
        synchronized (competitionDialogueConversations) {
            for (int i = 0; i < dialogues.size(); i++) {
                QuestlineDialogue dialogue = dialogues.get(i);
                Map<Integer, QuestlineDialogue> newMap = new HashMap<>();
                if (competitionDialogueConversations.containsKey(dialogue.conversationId)) {
                    newMap = competitionDialogueConversations.get(dialogue.conversationId);
                }
                newMap.put(dialogue.id, dialogue);
                competitionDialogueConversations.put(dialogue.conversationId, newMap);
            }
        }
    }

    public ArrayList<QuestlineDialogue> convertJSONDialogueToArray(JSONArray dialogueJSON) throws ModelException, JSONException {
        ArrayList <QuestlineDialogue> dialogue = new ArrayList <QuestlineDialogue>();
        for (int i = 0; i < dialogueJSON.length(); i++) {
            dialogue.add((QuestlineDialogue) Model.create(QuestlineDialogue.class, dialogueJSON.getJSONObject(i)));
        }
        return dialogue;
    }

    public HashMap<Integer, CompetitionInstance> deserializeCompetitionInstancesJSON(JSONObject competitionInstancesJSON) throws JSONException, ModelException {
        HashMap<Integer,CompetitionInstance> deserializedMap = new HashMap<>();
        Iterator<String> iter = competitionInstancesJSON.keys();
        while (iter.hasNext()) {
            String instanceId = iter.next();
            CompetitionInstance competitionInstance = competitionInstancesJSON.isNull(instanceId) ? null : (CompetitionInstance) Model.create(CompetitionInstance.class, competitionInstancesJSON.getJSONObject(instanceId));
            // Keys must be numeric strings; Integer.parseInt throws NumberFormatException
            // otherwise.
            deserializedMap.put(Integer.parseInt(instanceId), competitionInstance);
        }
        return deserializedMap;
    }

    public HashMap<Integer, UserCompetition> deserializeCompetitionProgressesJSON(JSONObject competitionProgressesJSON) throws JSONException, ModelException {
        HashMap<Integer, UserCompetition> deserializedMap = new HashMap<>();
        Iterator<String> iter = competitionProgressesJSON.keys();
        while (iter.hasNext()) {
            String instanceId = iter.next();
            UserCompetition userCompetition = competitionProgressesJSON.isNull(instanceId) ? null : (UserCompetition) Model.create(UserCompetition.class, competitionProgressesJSON.getJSONObject(instanceId));
            deserializedMap.put(Integer.parseInt(instanceId), userCompetition);
        }
        return deserializedMap;
    }

    // Progress cycle is running, or has ended with rewards still uncollected
    public List<CompetitionInstance> getActiveCompetitions() {
        List<CompetitionInstance> activeCompetitions = new ArrayList<>();
        for (CompetitionInstance competitionInstance: competitionInstances.values()) {
            UserCompetition userCompetition = competitionProgresses.get(competitionInstance.instanceId);
            int currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
            // Both bounds are strict, so at exactly progressionStartDate or progressionEndDate a
            // competition is not in progress.
            if (currentTime > competitionInstance.progressionStartDate && currentTime < competitionInstance.progressionEndDate) {
                activeCompetitions.add(competitionInstance);
            } else if (currentTime > competitionInstance.progressionEndDate && currentTime < competitionInstance.rewardEndDate && userCompetition != null) {
                List<Integer> uncollectedLevels = userCompetition.uncollectedLevels;
                if (uncollectedLevels != null && uncollectedLevels.size() > 0) {
                    activeCompetitions.add(competitionInstance);
                }
            }
        }
        return activeCompetitions;
    }

    // Progress cycle is running
    public ArrayList<CompetitionInstance> getAllInProgressCompetitions() {
        ArrayList<CompetitionInstance> inProgressCompetitions = new ArrayList<>();
        for (Integer instanceId : competitionInstances.keySet()) {
            CompetitionInstance competitionInstance = competitionInstances.get(instanceId);
            int currentTime = ATAApplication.sharedApplication.getCurrentServerTime();
            if ((currentTime > competitionInstance.progressionStartDate && currentTime < competitionInstance.progressionEndDate)) {
                inProgressCompetitions.add(competitionInstance);
            }
        }
        return inProgressCompetitions;
    }

    public ArrayList<QuestlineDialogue> getCompetitionDialogue(int conversationId) {
        if (competitionDialogueConversations.containsKey(conversationId)) {
            ArrayList<QuestlineDialogue> competitionDialogue = new ArrayList<QuestlineDialogue>(competitionDialogueConversations.get(conversationId).values());
            Collections.sort(competitionDialogue, new Comparator<QuestlineDialogue>() {
                @Override
                public int compare(QuestlineDialogue a, QuestlineDialogue b) {
                    if (a.section == b.section) {
                        // Sorts by section, then by index within a section; e.g. (1,3) comes
                        // before (2,0).
                        return a.index - b.index;
                    } else {
                        return a.section - b.section;
                    }

                }
            } );
            return competitionDialogue;
        } else {
            return new ArrayList<QuestlineDialogue>();
        }
    }

    // Competitions with cycles that have passed or are irrelevant
    public List<CompetitionInstance> getFinishedCompetitions() {
        ArrayList<CompetitionInstance> finishedCompetitions = new ArrayList<>();
        for (CompetitionInstance competitionInstance: competitionInstances.values()) {
            UserCompetition userCompetition = competitionProgresses.get(competitionInstance.instanceId);
            int currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
            // Once the reward window has passed, a competition is listed until visibleEndDate
            // whether or not rewards were collected.
            if (currentTime > competitionInstance.rewardEndDate && currentTime < competitionInstance.visibleEndDate) {
                finishedCompetitions.add(competitionInstance);
            } else if (currentTime > competitionInstance.progressionEndDate && currentTime < competitionInstance.rewardEndDate && userCompetition != null) {
                List<Integer> uncollectedLevels = userCompetition.uncollectedLevels;
                if (uncollectedLevels == null || uncollectedLevels.size() == 0) {
                    finishedCompetitions.add(competitionInstance);
                }
            } 
        }
        return finishedCompetitions;
    }

    public int getNumberUncollectedRewards() {
        int rewardCount = 0;
        // Counts only competitions returned by getActiveCompetitions, so levels left uncollected
        // after rewardEndDate are not counted.
        for (CompetitionInstance competitionInstance : getActiveCompetitions()) {
            UserCompetition userCompetition = competitionProgresses.get(competitionInstance.instanceId);
            if (userCompetition != null) {
                List<Integer> uncollectedLevels = userCompetition.uncollectedLevels;
                if (uncollectedLevels != null && uncollectedLevels.size() > 0) {
                    rewardCount += userCompetition.uncollectedLevels.size();
                }
            }
        }
        return rewardCount;
    }

    public List<CompetitionInstance> getUpcomingCompetitions() {
        List<CompetitionInstance> upcomingCompetitions = new ArrayList<>();
        for (CompetitionInstance competitionInstance: competitionInstances.values()) {
            if (competitionInstance.isUpcoming()) {
                upcomingCompetitions.add(competitionInstance);
            }
        }
        return upcomingCompetitions;
    }

    public void onCompetitionInstancesUpdate(JSONObject competitionInstancesJSON) throws ModelException, JSONException  {
        if (competitionInstancesJSON == null) return;
        
        HashMap<Integer,CompetitionInstance> deserializedMap = deserializeCompetitionInstancesJSON(competitionInstancesJSON);
        
        Set<Map.Entry<Integer, CompetitionInstance>> updatedInstances = deserializedMap.entrySet();
        for (Map.Entry<Integer, CompetitionInstance> entry : updatedInstances) {
            Integer competitionInstanceId = entry.getKey();
            CompetitionInstance competitionInstance = entry.getValue();
            // A null entry removes the instance along with its progress.
            if (competitionInstance == null) {
                competitionInstances.remove(competitionInstanceId);
                competitionProgresses.remove(competitionInstanceId);
            } else {
                competitionInstances.put(competitionInstanceId, competitionInstance);
                int lastUpdatedDate = competitionInstance.lastUpdatedDate;
                // lastInstanceUpdatedDate only moves forward, tracking the newest lastUpdatedDate
                // seen.
                if (lastUpdatedDate > lastInstanceUpdatedDate) {
                    lastInstanceUpdatedDate = lastUpdatedDate;
                }
            }
        }
        setChanged();
        notifyObservers();
    }

    public void onCompetitionProgressesUpdate(JSONObject competitionProgressesJSON) throws ModelException, JSONException {
        if (competitionProgressesJSON == null) return;
        
        HashMap<Integer,UserCompetition> deserializedMap = deserializeCompetitionProgressesJSON(competitionProgressesJSON);
        
        Set<Map.Entry<Integer, UserCompetition>> updatedProgresses = deserializedMap.entrySet();
        for (Map.Entry<Integer, UserCompetition> entry : updatedProgresses) {
            Integer competitionInstanceId = entry.getKey();
            UserCompetition competitionProgress = entry.getValue();
            if (competitionProgress == null) {
                competitionProgresses.remove(competitionInstanceId);
            } else {
                UserCompetition existingProgress = competitionProgresses.get(entry.getKey());
                // Ignore updates with fewer collected levels than the stored progress
                if (existingProgress == null || competitionProgress.levelsCollected.size() >= existingProgress.levelsCollected.size()) {
                    competitionProgresses.put(competitionInstanceId, competitionProgress);
                }
            }
        }
        setChanged();
        notifyObservers();
    }

    public void onDormBattleEntriesUpdated(ImmutableList<DormBattleEntry> dormBattleEntries) {
        for (DormBattleEntry dormBattleEntry : dormBattleEntries) {
            dormBattleEntryMap.put(dormBattleEntry.competitionInstanceId, dormBattleEntry);
        }
    }

    public void updateDormBattleEntry(DormBattleEntry dormBattleEntry) {
        dormBattleEntryMap.put(dormBattleEntry.competitionInstanceId, dormBattleEntry);
    }
}
