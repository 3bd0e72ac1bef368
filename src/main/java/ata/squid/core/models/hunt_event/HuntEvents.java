/*
 * Keeps the hunt events known to the client, keyed by id, and decides which of them are shown.
 * updateEvent stores parsed HuntEventInfo objects and attaches a UserEventProgress keyed by the
 * event id. Progress arrays that arrive through the events_progress hook reach the same key
 * through updateProgress. The query methods filter events by start date, clean-up window, pending
 * reward and requirements, and then pick one event to display or compute a countdown. Shown
 * dialogue ids persist in a private preferences file.
 */
package ata.squid.core.models.hunt_event;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.JsonPredicate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuntEvents extends Observable implements ResponseHooks.Hook {
    /**
     * Filled by updateEvent, which replaces any earlier event with the same id.
     */
    public Map<Integer, HuntEventInfo> events = new HashMap<>();

    /**
     * User ids in leaderboard order; null until updateTopPlayersFromLastEvent runs.
     */
    private List<Integer> topPlayersFromLastEvent;

    private volatile SharedPreferences sharedPrefs;

    /**
     * Opens the preferences file on first use. The volatile field plus the second null check
     * inside the lock make concurrent first calls open it only once.
     */
    private SharedPreferences getSharedPreferences() {
        if (sharedPrefs == null) {
            synchronized (this) {
                if (sharedPrefs == null) {
                    sharedPrefs = SquidApplication.sharedApplication.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
                }
            }
        }
        return sharedPrefs;
    }

    private static final String SHARED_PREFS_KEY_DIALOGUES_SHOWN = "dialogues_shown";
    private static final String SHARED_PREFS_FILENAME = "hunt_events";

    public HuntEvents() {
        // Registers under the events_progress key; responseHookTriggered then reads the array of
        // that name from the JSON it is given.
        ResponseHooks.register("events_progress", this);
    }

    /**
     * Get a list of active events filtered by their met requirements.
     */
    public List<HuntEventInfo> getActiveEvents() {
        int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
        List<HuntEventInfo> activeEvents = new ArrayList<>();
        for (HuntEventInfo event : events.values()) {
            boolean requirementsMet = true;
            // A null or empty requirementsJson counts as met. A predicate that fails to parse or
            // evaluate is reported to Crashlytics and hides the event.
            if (event.requirementsJson != null && !event.requirementsJson.equals("")) {
                try {
                    JsonPredicate reqInfo = new JsonPredicate(event.requirementsJson);
                    requirementsMet = reqInfo.eval();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    requirementsMet = false;
                }
            }

            // past cleanUpDate an event is kept only while a reward is still to be collected
            int cleanUpDate = event.cleanUpDate != null ? event.cleanUpDate : event.endDate + 86400;

            // cleanUpDate defaults to 86400 seconds (one day) past endDate, so endDate 1000 gives
            // 87400. The start must be strictly earlier than the server time.
            if (event.startDate < serverTime &&
                    requirementsMet &&
                    (cleanUpDate > serverTime ||
                            (event.progress != null && event.progress.isPresentable() && !event.progress.rewardCollected && event.progress.currentRewardTierId != null))) {
                activeEvents.add(event);
            }
        }
        return activeEvents;
    }

    /**
     * Get the known list of currently active events without checking their requirements.
     */
    public List<HuntEventInfo> getActiveEventsIgnoreRequirements() {
        int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
        List<HuntEventInfo> activeEvents = new ArrayList<>();
        for (HuntEventInfo event : events.values()) {
            // past cleanUpDate an event is kept only while a reward is still to be collected
            int cleanUpDate = event.cleanUpDate != null ? event.cleanUpDate : event.endDate + 86400;

            // Uses the same window as getActiveEvents, including the one-day default, but
            // requirementsJson is never evaluated.
            if (event.startDate < serverTime &&
                    (cleanUpDate > serverTime ||
                            (event.progress != null && event.progress.isPresentable() && !event.progress.rewardCollected && event.progress.currentRewardTierId != null))) {
                activeEvents.add(event);
            }
        }
        return activeEvents;
    }

    public boolean hasDisplayableEvent() {
        return getBestDisplayableEvent() != null;
    }

    /**
     * progress is read without a null check; every event stored through updateEvent has one
     * attached.
     */
    public int getRewardAvailableEventCount() {
        int count = 0;
        for (HuntEventInfo event : getActiveEvents()) {
            if (event.progress.isPresentable() && event.progress.rewardAvailable) {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks the active event that ends soonest. On an equal endDate the larger id wins, so ids 3
     * and 7 that both end at 500 yield 7. Returns null when no event is active.
     */
    public HuntEventInfo getBestDisplayableEvent() {
        int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();

        HuntEventInfo displayableEvent = null;
        for (HuntEventInfo event : getActiveEvents()) {
            if (displayableEvent == null ||
                    displayableEvent.endDate > event.endDate ||
                    (displayableEvent.endDate.equals(event.endDate) && displayableEvent.id < event.id)) {
                displayableEvent = event;
            }
        }
        return displayableEvent;
    }

    /**
     * Returns the milliseconds until the nearest end among active events whose id string is in
     * collectedSprites. An event already past endDate counts down to startRewardDate instead, and
     * gaps of zero or less are skipped. With serverTime 1000 and endDate 1600 the result is
     * 600000. If no event qualifies, the result is Integer.MAX_VALUE seconds times 1000.
     */
    public long getLowestCountdown(Set<String> collectedSprites) {
        long serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
        long time = Integer.MAX_VALUE;
        for (HuntEventInfo event : getActiveEvents()) {
            // Only count events whose ids are in the given set
            if (!collectedSprites.contains(String.valueOf(event.id))) {
                continue;
            }
            long eventTime = event.endDate - serverTime;
            if (eventTime < 0) {
                eventTime = event.startRewardDate - serverTime;
            }
            if (eventTime > 0 && time > eventTime) {
                time = eventTime;
            }
        }
        return Math.max(time, 0) * 1000;
    }

    /**
     * Reads the comma-joined ids written by markDialogueAsShown. With no stored value it returns
     * an empty immutable list; otherwise it returns a new list in stored order.
     */
    public List<Integer> getShownDialogues() {
        String savedString = getSharedPreferences().getString(SHARED_PREFS_KEY_DIALOGUES_SHOWN, "");
        if (savedString.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<Integer> intList = new ArrayList<>();
            String[] textList = savedString.split(",");
            for (String s : textList) {
                intList.add(Integer.parseInt(s));
            }
            return intList;
        }
    }

    /**
     * Appends the id after a comma separator, so ids 4 then 9 are stored as 4,9, and repeated ids
     * are kept. apply writes the change asynchronously.
     */
    public void markDialogueAsShown(int dialogueId) {
        SharedPreferences sharedPrefs = getSharedPreferences();

        StringBuilder sb = new StringBuilder(sharedPrefs.getString(SHARED_PREFS_KEY_DIALOGUES_SHOWN, ""));
        if (sb.length() > 0) {
            sb.append(",");
        }
        sb.append(Integer.toString(dialogueId));

        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(SHARED_PREFS_KEY_DIALOGUES_SHOWN, sb.toString());
        edit.apply();
    }

    /**
     * Zero-based position of userId in the last event's leaderboard, or -1 when no list is loaded
     * or the user is absent.
     */
    public int playerRankInLastEvent(int userId) {
        if (topPlayersFromLastEvent == null) {
            return -1;
        }
        return topPlayersFromLastEvent.indexOf(userId);
    }

    @Override
    public String friendlyName() {
        return "events";
    }

    @Override
    public void responseHookTriggered(JSONObject json) throws JSONException, RemoteClient.FriendlyException {
        try {
            updateProgress(json.getJSONArray("events_progress"));
        } catch (ModelException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * The progress object is attached and loadFromServer is called before the event is stored; the
     * map key comes from the JSON id field.
     */
    public synchronized void updateEvent(JSONObject json) throws JSONException, ModelException {
        HuntEventInfo eventInfo = Model.create(HuntEventInfo.class, json);
        eventInfo.progress = SharedModel.getPlaceholder(UserEventProgress.class, eventInfo.id);
        eventInfo.progress.loadFromServer();
        events.put(json.getInt("id"), eventInfo);
    }

    /**
     * setChanged is called for each stored event and notifyObservers once after the loop, so an
     * empty array notifies no one. If an element throws, earlier events stay stored and no
     * notification is sent.
     */
    public synchronized void updateEvents(JSONArray eventsJson) throws JSONException, ModelException {
        for (int i = 0; i < eventsJson.length(); i++) {
            updateEvent(eventsJson.getJSONObject(i));
            setChanged();
        }
        notifyObservers();
    }

    /**
     * Each element must carry event_id, which selects the progress object through the same
     * getPlaceholder key that updateEvent uses; the events map itself is not touched.
     */
    public void updateProgress(JSONArray eventsProgressJson) throws JSONException, ModelException {
        for (int i = 0; i < eventsProgressJson.length(); i++) {
            JSONObject json = eventsProgressJson.getJSONObject(i);
            UserEventProgress progress = SharedModel.getPlaceholder(UserEventProgress.class, json.getInt("event_id"));
            progress.updateProgress(json);
        }
    }

    public void updateTopPlayersFromLastEvent(JSONArray leaderboardPlayers) throws JSONException,
            ModelException {
        topPlayersFromLastEvent = JSONObjects.buildImmutableList(leaderboardPlayers, Integer.class);
    }
}
