/*
 * Holds the game's static catalogue data (buildings, achievements, companions, competitions, chat
 * channels, room locations and more), loaded from JSON raw resources bundled with the app when it
 * is constructed and later extended by server-sent updates through doUpdate. Items and restriction
 * groups are written to a database through ItemReaderDbHelper and RestrictionGroupReaderDbHelper.
 * Every other category is kept in memory as an immutable map that its update method rebuilds and
 * swaps in. Most getters take the read lock inherited from AbstractTechTree, while doUpdate holds
 * the write lock for all of its writes. The bonus helpers look up each player item's catalogue
 * stats and add them up for one stat name.
 */
package ata.squid.core.models.tech_tree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.AbstractTechTree;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.companion.CompanionLevelTrack;
import ata.squid.core.models.companion.CompanionRequirementTrack;
import ata.squid.core.models.companion.CompanionSkin;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionAction;
import ata.squid.core.models.competition.CompetitionRandomizedProperty;
import ata.squid.core.models.incrementer.IncrementerItem;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.quest.Questline;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.core.models.room.RoomLocation;
import ata.squid.core.models.store.MarketplaceSection;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;
import ata.squid.core.models.tech_tree.db_schema.Items.ItemReaderDbHelper;
import ata.squid.core.models.tech_tree.db_schema.RestrictionGroups.RestrictionGroupReaderDbHelper;
import ata.squid.kaw.R;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.io.CharStreams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lock used by the getters and by doUpdate is not declared here and comes from
 * AbstractTechTree. The cached files removed by removeCachedTechtreeFiles are likewise the base
 * class's concern, and this class only deletes them.
 */
public class TechTree extends AbstractTechTree implements Serializable {
    /**
     * Each top-level map is replaced by its update method rather than changed in place, so a map a
     * getter has already returned keeps the contents it had before a later update.
     */
    private ImmutableMap<Integer, Building> buildings;
    private ImmutableMap<Integer, CollectionPack> collectionPacks;
    private ImmutableMap<Integer, Companion> companions;
    /**
     * The inner per-track maps are plain HashMaps that are carried over by reference from one
     * update to the next. New entries for a track that already exists are therefore added to the
     * same inner map that earlier returned snapshots also point to.
     */
    private ImmutableMap<Integer, Map<Integer, CompanionRequirementTrack>> companionRequirementTracks; // trackId -> index -> representation
    private ImmutableMap<Integer, CompanionSkin> companionSkins;
    /**
     * The inner map is keyed by the level of each CompanionLevelTrack. A second entry with the
     * same trackId and level replaces the first.
     */
    private ImmutableMap<Integer, Map<Integer, CompanionLevelTrack>> companionLevelTracks; // trackId -> level -> representation
    private ImmutableMap<Integer, QuestNPC> questNpcs;
    private ImmutableMap<Integer, Questline> staticQuestlines;
    /**
     * Derived from companionSkins. It is rebuilt in full whenever skins are updated and holds only
     * skins whose marketplaceSkin flag is set.
     */
    private ImmutableList<CompanionSkin> marketplaceCompanionSkins;
    private ImmutableMap<Integer, MarketplaceSection> marketplaceSections;
    private ImmutableMap<Integer, ChatChannel> chatChannels;
    /**
     * Lazy cache built by getAllChatChannels. It is reset to null when chat channels are updated
     * so that the next call rebuilds it.
     */
    private ImmutableList<ChatChannel> allChatChannels;
    /**
     * Lazy cache of the filtered and sorted channel list. It is reset together with
     * allChatChannels.
     */
    private ImmutableList<ChatChannel> availableChatChannels;
    private ImmutableMap<Integer, Achievement> achievements;
    private ImmutableMap<Integer, WheelReward> wheelRewards;
    private ImmutableMap<Integer, EquipmentLocationConfig> equipmentLocationConfigs;
    /**
     * Holds only active locations, grouped by room. A room with no active location has no key at
     * all.
     */
    private ImmutableMap<Integer, Map<Integer, RoomLocation>> roomLocations; //roomNumber -> locationNumber -> roomLocations
    /**
     * Unlike the other catalogue maps this one is public, so callers can read it directly without
     * going through the read lock.
     */
    public ImmutableMap<Integer, Competition> competitions;
    private ImmutableMap<Integer, GuildRole> guildRoles;
    private ImmutableMap<Integer, CompetitionRandomizedProperty> competitionRandomizedProperties;
    private ImmutableMap<Integer, QuestlineDialogue> competitionDialogues;
    /**
     * A hook with no incrementer items has no key, and getIncrementerItem returns null for it.
     */
    private ImmutableMap<Integer, Map<Integer, IncrementerItem>> incrementerItems; //hookId -> unitId -> incrementerItem
    /**
     * Starts as the bundled resource string and is replaced by the server's value after a
     * successful doUpdate. doUpdate parses it with Double.valueOf to compare it, and when storing
     * it in the database it needs the string to be a plain integer.
     */
    private String version;


    /**
     * Copies each score view's max_points onto the competition action whose nameId matches the
     * score view's name_id. Actions with no matching score view keep whatever maxPoints the model
     * already held.
     */
    private void addScoreViewsToActionProperties(Competition comp, JSONArray array) {
        Map<String, JSONObject> scoreViewsMap;

        try {
            // If the array cannot be turned into a name_id map, the empty map leaves every action
            // unchanged instead of failing the whole competition update.
            scoreViewsMap = TunaUtility.JSONArrayToMap(array, "name_id");
        } catch (JSONException e) {
            scoreViewsMap = Collections.emptyMap();
        }

        for (CompetitionAction action : comp.properties.actionsDescription) {
            if (scoreViewsMap.containsKey(action.nameId)) {
                JSONObject jScoreView = scoreViewsMap.get(action.nameId);
                if (jScoreView != null) {
                    String sv_nameId = jScoreView.optString("name_id");
                    // A null action nameId is skipped here, so such an action never receives max
                    // points.
                    if (action.nameId != null && action.nameId.equals(sv_nameId)) {
                        // optInt returns 0 when the score view has no max_points key, so a
                        // matching view without that key sets maxPoints to 0.
                        action.maxPoints = jScoreView.optInt("max_points");
                    }
                }
            }
        }
    }


    /**
     * Collections2.transform returns a live view, not a copy, so item.id is read again each time
     * the result is iterated. A null input gives an empty list.
     */
    private Collection<Integer> getItemIdsForItems(Collection<Item> items) {
        if (items == null) {
            return new ArrayList<Integer>();
        }
        Collection<Integer> itemIds = Collections2.transform(items, new Function<Item, Integer>() {
            public Integer apply(Item item) {
                return item.id;
            }
        });
        return itemIds;
    }

    /**
     * Maps a stat name to the item field with the same meaning, using exact, case-sensitive
     * matches. Any other name yields 0, so a misspelled bonusType silently adds nothing. The type
     * argument must not be null because equals is called on it.
     */
    private double getItemRewardByType(Item item, String type) {
        if (type.equals("attack")) {
            return item.attack;
        } else if (type.equals("defense")) {
            return item.defense;
        } else if (type.equals("spyAttack")) {
            return item.spyAttack;
        } else if (type.equals("spyDefense")) {
            return item.spyDefense;
        } else if (type.equals("pvePlunder")) {
            return item.pvePlunder;
        } else if (type.equals("pvpPlunder")) {
            return item.pvpPlunder;
        }
        return 0;
    }

    /**
     * Delegates to the static version so the same cleanup can also run before any TechTree
     * instance exists.
     */
    @Override
    public void removeCachedTechtreeFiles() {
        removeCachedTechTreeFilesWithoutLogin();
    }

    /**
     * Removes all three cached traces of the tech tree: the cache file, the internal database and
     * the stored version entry. The next start therefore begins from the bundled resources.
     */
    public static void removeCachedTechTreeFilesWithoutLogin() {
        File cacheDir = SquidApplication.sharedApplication.getCacheDir();
        // The file name includes the current app version, for example "techtree-" followed by that
        // version string. Only the current version's file is targeted, and files for other app
        // versions stay in place.
        File tempFile = new File(cacheDir, "techtree-"+Utility.getAppVersion());
        if (tempFile.exists()) {
            tempFile.delete();
        }

        // Dropping the database discards every item and restriction group that earlier doUpdate
        // calls wrote through the db helpers.
        DbHelper.getInstance().removeInternalDatabase();

        SharedPreferences sp = SquidApplication.sharedApplication.getSharedPreferences(
                "tech_tree_prefs", Context.MODE_PRIVATE);
        // apply writes the preference change asynchronously, so the removal may not be on disk yet
        // when this method returns.
        sp.edit().remove("version-"+Utility.getAppVersion()).apply();
        DebugLog.e("deleted cached techtree files and version in shared pref");
    }

    /**
     * Builds the in-memory maps from the bundled raw JSON resources, one category after another.
     * Items and restriction groups are not read here; the getters reach them through the database
     * helpers. Any failure while reading or parsing is reported as a FriendlyException that
     * carries a localized message.
     */
    public TechTree(Resources resources, Context context) throws RemoteClient.FriendlyException {

        try {
            // The bundled version string is the baseline that doUpdate compares against the
            // server's version.
            version = resources.getString(R.string.techtree_version);

            // Declared outside the inner try so that the catch below can close whichever stream
            // was open when a read failed.
            InputStream is = null;

            try{
                //read buildings
                is = resources.openRawResource(R.raw.buildings);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                String jsonString = CharStreams.toString(bufferedReader);
                updateBuildings(new JSONArray(jsonString));
                is.close();
                DebugLog.e("buildings loaded");

                //read npcs
                is = resources.openRawResource(R.raw.npc);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateNPCs(new JSONArray(jsonString));
                is.close();
                DebugLog.e("npc loaded");


                //read achievements
                is = resources.openRawResource(R.raw.achievements);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateAchievements(new JSONArray(jsonString));
                is.close();
                DebugLog.e("achievements loaded");


                //read wheel_rewards
                is = resources.openRawResource(R.raw.wheel_rewards);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateWheelRewards(new JSONArray(jsonString));
                is.close();
                DebugLog.e("wheel rewards loaded");

                //read equipment_locations
                is = resources.openRawResource(R.raw.equipment_locations);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateEquipmentLocationConfigs(new JSONArray(jsonString));
                is.close();
                DebugLog.e("equipment location configs loaded");

                //read static questlines
                is = resources.openRawResource(R.raw.static_questlines);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateStaticQuestlines(new JSONArray(jsonString));
                is.close();
                DebugLog.e("static questlines loaded");

                //read guild roles
                is = resources.openRawResource(R.raw.guild_role_config);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                // Guild roles are stored as one JSON object keyed by role id, not as an array,
                // which is why JSONObject is used here.
                updateGuildRoles(new JSONObject(jsonString));
                is.close();
                DebugLog.e("guild roles loaded");

                //read collection packs
                is = resources.openRawResource(R.raw.collection_packs);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateCollectionPacks(new JSONArray(jsonString));
                is.close();
                DebugLog.e("collection packs loaded");

                //read chat channels
                is = resources.openRawResource(R.raw.chat_channels);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateChatChannels(new JSONArray(jsonString));
                is.close();
                DebugLog.e("chat channels loaded");

                //read companions
                is = resources.openRawResource(R.raw.companions);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateCompanions(new JSONArray(jsonString));
                is.close();
                DebugLog.e("companions loaded");

                //read companion skins
                is = resources.openRawResource(R.raw.companion_skins);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateCompanionSkins(new JSONArray(jsonString));
                is.close();
                DebugLog.e("companion skins loaded");

                //read companion requirements
                is = resources.openRawResource(R.raw.companion_requirement_tracks);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateCompanionRequirements(new JSONArray(jsonString));
                is.close();
                DebugLog.e("companion requirement tracks loaded");

                //read companion level tracks
                is = resources.openRawResource(R.raw.companion_level_tracks);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateCompanionLevelTracks(new JSONArray(jsonString));
                is.close();
                DebugLog.e("companion level tracks loaded");

                //read competitions
                is = resources.openRawResource(R.raw.competitions);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateCompetitions(new JSONArray(jsonString));
                is.close();
                DebugLog.e("competitions loaded");

                //read marketplace sections
                is = resources.openRawResource(R.raw.marketplace_sections);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateMarketplaceSections(new JSONArray(jsonString));
                is.close();
                DebugLog.e("marketplace sections loaded");

                //read incrementer items
                is = resources.openRawResource(R.raw.incrementer_items);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateIncrementerItems(new JSONArray(jsonString));
                is.close();
                DebugLog.e("incrementer items loaded");

                //read competition randomized properties
                is = resources.openRawResource(R.raw.competition_randomized_properties);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateCompetitionRandomizedProperties(new JSONArray(jsonString));
                is.close();
                DebugLog.e("competition randomized properties loaded");

                //read competition dialogues
                is = resources.openRawResource(R.raw.competition_dialogues);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                // Only the competition dialogues resource may be empty, in which case
                // competitionDialogues stays null. For every other section an empty resource makes
                // the JSON constructor throw, and construction fails.
                if (jsonString != null && !jsonString.isEmpty()) {
                    updateCompetitionDialogues(new JSONArray(jsonString));
                }
                is.close();
                DebugLog.e("competition dialogues loaded");

                //read room locations
                is = resources.openRawResource(R.raw.room_locations);
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                jsonString = CharStreams.toString(bufferedReader);
                updateRoomLocations(new JSONArray(jsonString));
                is.close();
                DebugLog.e("room locations loaded");

            } catch (Exception e) {
                if (is != null) {
                    is.close();
                }
                //exceptions will be handled by outer code
                throw e;
            }


        } catch (Exception e) {
            String msg = ActivityUtils.tr(R.string.error_tech_tree_read).toString();
            DebugLog.e(msg, e);
            throw new RemoteClient.FriendlyException(msg, e);
        }
    }

    /**
     * Merges achievements from the array into a copy of the current map, keyed by id. New entries
     * replace existing ones with the same id, and within one array a later duplicate wins. The
     * finished copy then replaces the field in one assignment.
     */
    private void updateAchievements(JSONArray achievementArray) throws JSONException, RemoteClient.FriendlyException{
        Map<Integer, Achievement> newAchievements = Maps.newHashMap();

        // The map is null only during construction, so the first load starts from an empty map.
        if (achievements != null) {
            newAchievements.putAll(achievements);
        }

        int length = achievementArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = achievementArray.getJSONObject(i);
            Achievement a = Model.create(Achievement.class, jsonObject);
            newAchievements.put(a.id, a);
        }

        // ImmutableMap.copyOf rejects null keys and values, so this line would throw for a model
        // whose id is null.
        achievements = ImmutableMap.copyOf(newAchievements);
    }

    /**
     * Same merge-by-id pattern as achievements, keyed by Building.id.
     */
    private void updateBuildings(JSONArray buildingArray) throws JSONException, ModelException {
        Map<Integer, Building> newBuildings = Maps.newHashMap();
        if (buildings != null) {
            newBuildings.putAll(buildings);
        }
        int length = buildingArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = buildingArray.getJSONObject(i);
            Building b = Model.create(Building.class, jsonObject);
            newBuildings.put(b.id, b);
        }
        buildings = ImmutableMap.copyOf(newBuildings);
    }

    /**
     * Merges chat channels by chatChannelId. channel_type is read separately with getInt, which
     * throws JSONException when the key is missing, and is converted to the enum.
     */
    private void updateChatChannels(JSONArray chatChannelArray) throws JSONException, ModelException {
        Map<Integer, ChatChannel> newChatChannels = Maps.newHashMap();
        if (chatChannels != null) {
            newChatChannels.putAll(chatChannels);
        }
        int length = chatChannelArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject objChatChannel = chatChannelArray.getJSONObject(i);
            ChatChannel cc = Model.create(ChatChannel.class, objChatChannel);
            cc.channelType = ChatChannel.ChatChannelType.fromInt(objChatChannel.getInt("channel_type"));
            newChatChannels.put(cc.chatChannelId, cc);
        }
        chatChannels = ImmutableMap.copyOf(newChatChannels);
        // Both derived lists are cleared so that the next getter call rebuilds them from the new
        // map, including any new or replaced channels.
        allChatChannels = null;
        availableChatChannels = null;
    }

    /**
     * Same merge-by-id pattern, keyed by CollectionPack.id. The local map shadows the field, so
     * the field is reached through this.
     */
    private void updateCollectionPacks(JSONArray collectionPacksArray) throws JSONException, ModelException {
        Map<Integer, CollectionPack> collectionPacks = Maps.newHashMap();
        if (this.collectionPacks != null) {
            collectionPacks.putAll(this.collectionPacks);
        }
        int length = collectionPacksArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = collectionPacksArray.getJSONObject(i);
            CollectionPack collectionPack = Model.create(CollectionPack.class, jsonObject);
            collectionPacks.put(collectionPack.id, collectionPack);
        }

        this.collectionPacks = ImmutableMap.copyOf(collectionPacks);
    }
    
    /**
     * Groups level tracks by trackId and then by level. For example, entries (track 7, level 1)
     * and (track 7, level 2) end up under key 7 as {1, 2}. Levels already stored for other tracks
     * are kept.
     */
    private void updateCompanionLevelTracks(JSONArray companionLevelTracksArray) throws JSONException, ModelException {
        Map<Integer, Map<Integer, CompanionLevelTrack>> companionLevelTracks = Maps.newHashMap();
        if (this.companionLevelTracks != null) {
            companionLevelTracks.putAll(this.companionLevelTracks);
        }
        int length = companionLevelTracksArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = companionLevelTracksArray.getJSONObject(i);
            CompanionLevelTrack companionLevelTrack = Model.create(CompanionLevelTrack.class, jsonObject);
            // Creates the inner map the first time a trackId is seen. Tracks that already exist
            // reuse their current inner map.
            if (!companionLevelTracks.containsKey(companionLevelTrack.trackId)) {
                companionLevelTracks.put(companionLevelTrack.trackId, Maps.<Integer, CompanionLevelTrack>newHashMap());
            }
            companionLevelTracks.get(companionLevelTrack.trackId).put(companionLevelTrack.level, companionLevelTrack);
        }

        this.companionLevelTracks = ImmutableMap.copyOf(companionLevelTracks);
    }

    /**
     * Same two-level grouping as level tracks, but the inner key is the requirement's index within
     * its track.
     */
    private void updateCompanionRequirements(JSONArray companionRequirementsArray) throws JSONException, ModelException {
        Map<Integer, Map<Integer, CompanionRequirementTrack>> companionRequirementTracks = Maps.newHashMap();
        if (this.companionRequirementTracks != null) {
            companionRequirementTracks.putAll(this.companionRequirementTracks);
        }
        int length = companionRequirementsArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = companionRequirementsArray.getJSONObject(i);
            CompanionRequirementTrack companionRequirementTrack = Model.create(CompanionRequirementTrack.class, jsonObject);
            if (!companionRequirementTracks.containsKey(companionRequirementTrack.trackId)) {
                companionRequirementTracks.put(companionRequirementTrack.trackId, Maps.<Integer, CompanionRequirementTrack>newHashMap());
            }
            companionRequirementTracks.get(companionRequirementTrack.trackId).put(companionRequirementTrack.index, companionRequirementTrack);
        }

        this.companionRequirementTracks = ImmutableMap.copyOf(companionRequirementTracks);
    }

    /**
     * Merges skins by skinId, then rebuilds the marketplace list from the whole merged map, so
     * skins loaded earlier stay in it. The list follows HashMap iteration order and not skin id
     * order.
     */
    private void updateCompanionSkins(JSONArray companionSkinsArray) throws JSONException, ModelException {
        Map<Integer, CompanionSkin> companionSkins = Maps.newHashMap();
        List<CompanionSkin> marketplaceCompanionSkins = new ArrayList<>();
        if (this.companionSkins != null) {
            companionSkins.putAll(this.companionSkins);
        }
        int length = companionSkinsArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = companionSkinsArray.getJSONObject(i);
            CompanionSkin companionSkin = Model.create(CompanionSkin.class, jsonObject);
            companionSkins.put(companionSkin.skinId, companionSkin);
        }

        for (CompanionSkin companionSkin : companionSkins.values()) {
            if (companionSkin.marketplaceSkin) {
                marketplaceCompanionSkins.add(companionSkin);
            }
        }

        this.companionSkins = ImmutableMap.copyOf(companionSkins);
        this.marketplaceCompanionSkins = ImmutableList.copyOf(marketplaceCompanionSkins);
    }

    /**
     * Same merge-by-id pattern, keyed by companionId.
     */
    private void updateCompanions(JSONArray companionArray) throws JSONException, ModelException {
        Map<Integer, Companion> companions = Maps.newHashMap();
        if (this.companions != null) {
            companions.putAll(this.companions);
        }
        int length = companionArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = companionArray.getJSONObject(i);
            Companion companion = Model.create(Companion.class, jsonObject);
            companions.put(companion.companionId, companion);
        }

        this.companions = ImmutableMap.copyOf(companions);

    }

    /**
     * Same merge-by-id pattern for competition dialogues, keyed by QuestlineDialogue.id.
     */
    private void updateCompetitionDialogues(JSONArray competitionDialoguesArray) throws JSONException, ModelException {
        Map<Integer, QuestlineDialogue> competitionDialogues = Maps.newHashMap();
        if (this.competitionDialogues != null) {
            competitionDialogues.putAll(this.competitionDialogues);
        }
        int length = competitionDialoguesArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = competitionDialoguesArray.getJSONObject(i);
            QuestlineDialogue dialogue = Model.create(QuestlineDialogue.class, jsonObject);
            competitionDialogues.put(dialogue.id, dialogue);
        }

        this.competitionDialogues = ImmutableMap.copyOf(competitionDialogues);
    }

    /**
     * Same merge-by-id pattern for competition randomized properties, keyed by their id.
     */
    private void updateCompetitionRandomizedProperties(JSONArray competitionRandomizedPropertiesArray) throws JSONException, ModelException {
        Map<Integer, CompetitionRandomizedProperty> competitionRandomizedProperties = Maps.newHashMap();
        if (this.competitionRandomizedProperties != null) {
            competitionRandomizedProperties.putAll(this.competitionRandomizedProperties);
        }
        int length = competitionRandomizedPropertiesArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = competitionRandomizedPropertiesArray.getJSONObject(i);
            CompetitionRandomizedProperty property = Model.create(CompetitionRandomizedProperty.class, jsonObject);
            competitionRandomizedProperties.put(property.id, property);
        }

        this.competitionRandomizedProperties = ImmutableMap.copyOf(competitionRandomizedProperties);
    }

    /**
     * Merges competitions by id. Each competition's score views are applied to its actions before
     * it is stored.
     */
    private void updateCompetitions(JSONArray competitionArray) throws JSONException, ModelException {
        Map<Integer, Competition> competitions = Maps.newHashMap();
        if (this.competitions != null) {
            competitions.putAll(this.competitions);
        }
        int length = competitionArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = competitionArray.getJSONObject(i);
            Competition competition = Model.create(Competition.class, jsonObject);
            // getJSONArray throws when score_views is missing or is not an array, and that aborts
            // the whole update.
            JSONArray scoreViews = jsonObject.getJSONArray("score_views");
            addScoreViewsToActionProperties(competition, scoreViews);
            competitions.put(competition.id, competition);
        }

        this.competitions = ImmutableMap.copyOf(competitions);
    }

    /**
     * Each key of the object is a role id given as a string, and each value holds that role's
     * fields. Roles with the same id replace existing ones.
     */
    private void updateGuildRoles(JSONObject roleObject) throws JSONException, ModelException {
        Map<Integer, GuildRole> guildRoles = Maps.newHashMap();
        if (this.guildRoles != null) {
            guildRoles.putAll(this.guildRoles);
        }

        Iterator<String> keyIterator = roleObject.keys();
        while (keyIterator.hasNext()) {
            String stringRoleId = keyIterator.next();
            JSONObject singleGuildRoleJsonObject = roleObject.getJSONObject(stringRoleId);
            GuildRole guildRole = Model.create(GuildRole.class, singleGuildRoleJsonObject);
            // Integer.valueOf throws NumberFormatException for a key that is not a decimal
            // integer, and that ends the load.
            guildRoles.put(Integer.valueOf(stringRoleId), guildRole);
        }

        this.guildRoles = ImmutableMap.copyOf(guildRoles);
    }

    /**
     * Groups incrementer items by hookId and then by unitId, creating an inner HashMap for a new
     * hook. An existing hook's inner map is reused and extended in place.
     */
    private void updateIncrementerItems(JSONArray incrementerItemsArray) throws JSONException, ModelException {
        Map<Integer, Map<Integer, IncrementerItem>> incrementerItems = Maps.newHashMap();

        if (this.incrementerItems != null) {
            incrementerItems.putAll(this.incrementerItems);
        }

        int length = incrementerItemsArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = incrementerItemsArray.getJSONObject(i);
            IncrementerItem item = Model.create(IncrementerItem.class, jsonObject);
            if (!incrementerItems.containsKey(item.hookId)) {
                incrementerItems.put(item.hookId, new HashMap<Integer, IncrementerItem>());
            }
            incrementerItems.get(item.hookId).put(item.unitId, item);
        }

        this.incrementerItems = ImmutableMap.copyOf(incrementerItems);
    }

    /**
     * Writes items to the database rather than to a map. The array is copied into a list so that
     * it can be split with Lists.partition.
     */
    private void updateItems(JSONArray itemArray) throws JSONException {
        int length = itemArray.length();
        List<JSONObject> itemList = new ArrayList<>();
        int totalNewItems = 0;

        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = itemArray.getJSONObject(i);
            itemList.add(jsonObject);
        }
        DebugLog.e(String.format("Updating %d items in tech tree.", length));
        // Writes in batches of 500. For 1,234 items the batches hold 500, 500 and 234, and each is
        // logged with the running total and the table's row count.
        for (List<JSONObject> listPart : Lists.partition(itemList, 500)) {
            ItemReaderDbHelper.writeJSONArray(listPart);
            totalNewItems += listPart.size();
            // The row count can be lower than the running total when incoming items replace rows
            // that are already stored.
            DebugLog.e(String.format("After %d updates, size of tech tree is %d.", totalNewItems, ItemReaderDbHelper.getItemsRowCout()));
        }
    }

    private void updateMarketplaceSections(JSONArray marketplaceSectionsArray) throws JSONException, ModelException {
        Map<Integer, MarketplaceSection> marketplaceSections = Maps.newHashMap();
        if (this.marketplaceSections != null) {
            marketplaceSections.putAll(this.marketplaceSections);
        }
        int length = marketplaceSectionsArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = marketplaceSectionsArray.getJSONObject(i);
            MarketplaceSection marketplaceSection = Model.create(MarketplaceSection.class, jsonObject);
            marketplaceSections.put(marketplaceSection.id, marketplaceSection);
        }

        this.marketplaceSections = ImmutableMap.copyOf(marketplaceSections);
    }

    private void updateNPCs(JSONArray NpcArray) throws JSONException, ModelException {
        Map<Integer, QuestNPC> questNpcs = new HashMap<>();
        if (this.questNpcs != null) {
            questNpcs.putAll(this.questNpcs);
        }
        int length = NpcArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = NpcArray.getJSONObject(i);
            QuestNPC npc = Model.create(QuestNPC.class, jsonObject);
            questNpcs.put(npc.id, npc);
        }

        this.questNpcs = ImmutableMap.copyOf(questNpcs);
    }

    /**
     * Restriction groups go straight to the database in one write call. No in-memory copy is kept,
     * and checkIfIsValidPlacement reads them back through the same helper.
     */
    private void updateRestrictionGroups(JSONArray restrictionGroupArray) throws JSONException, ModelException{
        int length = restrictionGroupArray.length();
        List<JSONObject> newGroups = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = restrictionGroupArray.getJSONObject(i);
            newGroups.add(jsonObject);
        }
        RestrictionGroupReaderDbHelper.writeJSONArray(newGroups);
    }

    /**
     * Same merge-by-id pattern, keyed by Questline.id.
     */
    private void updateStaticQuestlines(JSONArray questlineArray) throws JSONException, RemoteClient.FriendlyException {
        Map<Integer, Questline> staticQuestlines = Maps.newHashMap();

        if (this.staticQuestlines != null) {
            staticQuestlines.putAll(this.staticQuestlines);
        }

        int length = questlineArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = questlineArray.getJSONObject(i);
            Questline questline = Model.create(Questline.class, jsonObject);
            staticQuestlines.put(questline.id, questline);
        }

        this.staticQuestlines = ImmutableMap.copyOf(staticQuestlines);

    }

    /**
     * Same merge-by-id pattern, keyed by EquipmentLocationConfig.id.
     */
    private void updateEquipmentLocationConfigs(JSONArray equipmentLocationConfigArray) throws JSONException, RemoteClient.FriendlyException {
        Map<Integer, EquipmentLocationConfig> equipmentLocationConfigs = Maps.newHashMap();

        if (this.equipmentLocationConfigs != null) {
            equipmentLocationConfigs.putAll(this.equipmentLocationConfigs);
        }

        int length = equipmentLocationConfigArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = equipmentLocationConfigArray.getJSONObject(i);
            EquipmentLocationConfig config = Model.create(EquipmentLocationConfig.class, jsonObject);
            equipmentLocationConfigs.put(config.id, config);
        }

        this.equipmentLocationConfigs = ImmutableMap.copyOf(equipmentLocationConfigs);
    }

    /**
     * Unlike the other updates, this one merges by location number across all rooms and only
     * regroups by roomNumber afterwards. A location number is therefore treated as unique across
     * rooms.
     */
    private void updateRoomLocations(JSONArray roomLocationArray) throws JSONException, ModelException {
        Map<Integer, RoomLocation> allRoomLocations = new HashMap<>();

        //in case of update, add existing room locations from this.roomLocations
        if (roomLocations != null) {
            for (Map<Integer, RoomLocation> locations : roomLocations.values()) {
                allRoomLocations.putAll(locations);
            }
        }

        //+ room locations from the given array
        int length = roomLocationArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = roomLocationArray.getJSONObject(i);
            RoomLocation roomLocation = Model.create(RoomLocation.class, jsonObject);
            // A new record for an existing location replaces it even when its room changes. For
            // example, location 12 moving from room 1 to room 2 ends up only under room 2.
            allRoomLocations.put(roomLocation.location, roomLocation);
        }

        HashMap<Integer, Map<Integer, RoomLocation>> newRoomLocations = Maps.newHashMap();

        for (RoomLocation roomLocation : allRoomLocations.values()) {
            // Inactive locations are dropped here. An incoming inactive record for location 12
            // therefore removes location 12 from every room.
            if (!roomLocation.active) {
                continue;
            }
            if (!newRoomLocations.containsKey(roomLocation.roomNumber)) {
                newRoomLocations.put(roomLocation.roomNumber, new HashMap<Integer, RoomLocation>());
            }
            newRoomLocations.get(roomLocation.roomNumber).put(roomLocation.location, roomLocation);
        }

        roomLocations = ImmutableMap.copyOf(newRoomLocations);
    }

    /**
     * Same merge-by-id pattern, keyed by WheelReward.id.
     */
    private void updateWheelRewards(JSONArray wheelRewardsArray) throws JSONException, RemoteClient.FriendlyException{
        Map<Integer, WheelReward> newWheelRewards = Maps.newHashMap();

        if (wheelRewards != null) {
            newWheelRewards.putAll(wheelRewards);
        }

        int length = wheelRewardsArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = wheelRewardsArray.getJSONObject(i);
            WheelReward wr = Model.create(WheelReward.class, jsonObject);
            newWheelRewards.put(wr.id, wr);
        }
        wheelRewards = ImmutableMap.copyOf(newWheelRewards);
    }


    /**
     * Looks up the restriction group's layer-to-placements table in the database. The result is
     * true only when the layer has an entry and that entry contains the placement. This method
     * does not take the lock.
     */
    public boolean checkIfIsValidPlacement(int restrictionGroup, int layerId, int placementId) {
        Map<Integer, Set<Integer>> res = RestrictionGroupReaderDbHelper.getRestrictionGroups(restrictionGroup);
        Set<Integer> placementSet = res.get(layerId);
        boolean result = placementSet != null && placementSet.contains(placementId);
        return result;
    }

    /**
     * Applies a server update of the tech tree. Each new_* section that is present and non-empty
     * is merged into its category under the write lock. Sections that are absent, null or empty
     * leave their category untouched.
     */
    public void doUpdate(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
        // only actually update if we have to
        if (!json.isNull("version")
                &&
                (Double.valueOf(getVersion()) < json.getDouble("version") ||
                        (!ATAApplication.sharedApplication
                                .metaData.realm().equals("prod")
                                ||
                                ATAApplication.sharedApplication.getResources().getBoolean(R.bool.always_update_techtree)
                        ))) {

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            // The write lock is taken before any write, so readers wait until every section has
            // been applied.
            this.lock.writeLock().lock();
            // These custom keys record the database version and item count from before the update,
            // so that they show up in Crashlytics reports of later crashes.
            crashlytics.setCustomKey("PreUpdateDbVersion", String.valueOf(DbHelper.getInstance().getVersion()));
            crashlytics.setCustomKey("PreUpdateItemCount", String.valueOf(ItemReaderDbHelper.getItemsRowCout()));

            try {
                if (!json.isNull("new_restriction_groups")) {
                    JSONArray restrictionGroups = json.getJSONArray("new_restriction_groups");
                    if (restrictionGroups.length() > 0) {
                        updateRestrictionGroups(restrictionGroups);
                    }
                }

                // isNull also returns true for a missing key. getJSONArray throws when the value
                // is present but not an array, and that aborts the rest of the update.
                if (!json.isNull("new_items") && json.getJSONArray("new_items").length() > 0) {
                    updateItems(json.getJSONArray("new_items"));
                }
                if (!json.isNull("new_collection_packs") && json.getJSONArray("new_collection_packs").length() > 0) {
                    updateCollectionPacks(json.getJSONArray("new_collection_packs"));
                }
                if (!json.isNull("new_buildings") && json.getJSONArray("new_buildings").length() > 0) {
                    updateBuildings(json.getJSONArray("new_buildings"));
                }
                if (!json.isNull("new_achievements") && json.getJSONArray("new_achievements").length() > 0) {
                    updateAchievements(json.getJSONArray("new_achievements"));
                }
                if (!json.isNull("new_wheel_rewards") && json.getJSONArray("new_wheel_rewards").length() > 0) {
                    updateWheelRewards(json.getJSONArray("new_wheel_rewards"));
                }
                if (!json.isNull("new_equipment_location_configs") && json.getJSONArray("new_equipment_location_configs").length() > 0) {
                    updateEquipmentLocationConfigs(json.getJSONArray("new_equipment_location_configs"));
                }
                if (!json.isNull("new_npc_avatars") && json.getJSONArray("new_npc_avatars").length() > 0) {
                    updateNPCs(json.getJSONArray("new_npc_avatars"));
                }
                if (!json.isNull("new_static_questlines") && json.getJSONArray("new_static_questlines").length() > 0) {
                    updateStaticQuestlines(json.getJSONArray("new_static_questlines"));
                }
                if (!json.isNull("new_chat_channels") && json.getJSONArray("new_chat_channels").length() > 0) {
                    updateChatChannels(json.getJSONArray("new_chat_channels"));
                }
                if (!json.isNull("new_companions") && json.getJSONArray("new_companions").length() > 0) {
                    updateCompanions(json.getJSONArray("new_companions"));
                }
                if (!json.isNull("new_companion_level_tracks") && json.getJSONArray("new_companion_level_tracks").length() > 0) {
                    updateCompanionLevelTracks(json.getJSONArray("new_companion_level_tracks"));
                }
                if (!json.isNull("new_companion_requirement_tracks") && json.getJSONArray("new_companion_requirement_tracks").length() > 0) {
                    updateCompanionRequirements(json.getJSONArray("new_companion_requirement_tracks"));
                }
                if (!json.isNull("new_companion_skins") && json.getJSONArray("new_companion_skins").length() > 0) {
                    updateCompanionSkins(json.getJSONArray("new_companion_skins"));
                }
                if (!json.isNull("new_competitions") && json.getJSONArray("new_competitions").length() > 0) {
                    updateCompetitions(json.getJSONArray("new_competitions"));
                }
                if (!json.isNull("new_marketplace_sections") && json.getJSONArray("new_marketplace_sections").length() > 0) {
                    updateMarketplaceSections(json.getJSONArray("new_marketplace_sections"));
                }
                if (!json.isNull("new_incrementer_items") && json.getJSONArray("new_incrementer_items").length() > 0) {
                    updateIncrementerItems(json.getJSONArray("new_incrementer_items"));
                }
                if (!json.isNull("new_competition_randomized_properties") && json.getJSONArray("new_competition_randomized_properties").length() > 0) {
                    updateCompetitionRandomizedProperties(json.getJSONArray("new_competition_randomized_properties"));
                }
                if (!json.isNull("new_competition_dialogues") && json.getJSONArray("new_competition_dialogues").length() > 0) {
                    updateCompetitionDialogues(json.getJSONArray("new_competition_dialogues"));
                }
                if (!json.isNull("new_room_locations")) {
                    JSONArray roomLocations = json.getJSONArray("new_room_locations");
                    if (roomLocations.length() > 0) {
                        updateRoomLocations(roomLocations);
                    }
                }


            } catch (Exception e) {
                DebugLog.e("Error updating tech tree. Error message is: " + e.getMessage());
                throw e;
            } finally {
                // Unlocking in finally releases the write lock even when a section throws, so that
                // readers are not blocked for good.
                this.lock.writeLock().unlock();
            }

            // This point is reached only when every section succeeded. A failed update keeps the
            // old version, so the same payload passes the version check again on the next call.
            version = json.getString("version");
            // Integer.valueOf needs the version string to be a plain integer such as "42". A value
            // like "42.5" would throw here, after the maps had already been updated.
            DbHelper.getInstance().setVersion(Integer.valueOf(version));
            crashlytics.setCustomKey("PostUpdateDbVersion", version);
            crashlytics.setCustomKey("PostUpdateItemCount", String.valueOf(ItemReaderDbHelper.getItemsRowCout()));
        }
    }

    /**
     * Never returns null. An unknown id is logged together with a new exception, so that the
     * report carries a stack trace, and a NonexistentAchievement placeholder is returned instead.
     */
    public Achievement getAchievement(int id) {
        this.lock.readLock().lock();
        Achievement a;
        try {
            a = achievements.get(id);
            if (a == null) {
                String msg = "Retrieving nonexistent tech tree achievement id: " + id + " (" + achievements.size() + " entries) tech tree: " + version + " client: " + Utility.getAppVersion();
                DebugLog.e(msg, new Exception(msg));
                a = new Achievement.NonexistentAchievement(id);
            }
        } finally {
            this.lock.readLock().unlock();
        }
        return a;
    }

    /**
     * Returns the current immutable snapshot. A later update swaps in a new map, and the returned
     * one does not change.
     */
    public ImmutableMap<Integer, Achievement> getAchievements() {
        this.lock.readLock().lock();
        try {
            return achievements;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Copies the achievements that are active and have the given type into a new list, in the
     * map's iteration order.
     */
    public ImmutableList<Achievement> getAchievementsByType(final int type) {
        this.lock.readLock().lock();
        try {
            return ImmutableList.copyOf(Collections2.filter(achievements.values(), new Predicate<Achievement>() {
                @Override
                public boolean apply(Achievement achievement) {
                    return achievement != null && achievement.type == type && achievement.active;
                }
            }));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Merges two id sources for the location: the equipment ids stored for it, and the ids of
     * items whose restriction groups allow the same placement. Both lookups use 1 as their first
     * argument. addAll requires getEquipmentIds to return a mutable list, and an id that appears
     * in both sources is passed on twice.
     */
    public ImmutableList<Item> getActiveEquipmentForLocation(final int location) {
        lock.readLock().lock();
        try {
            List<Integer> ids = ItemReaderDbHelper.getEquipmentIds(1, location);
            ids.addAll(ItemReaderDbHelper.getItemIdsWithRestrictionGroups(RestrictionGroupReaderDbHelper.getRestrictionGroupsFromPlacement(1, location)));
            return ItemReaderDbHelper.getActiveItems(ids);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Sorts by Item's natural ordering. The true argument is passed through to the database query
     * unchanged.
     */
    public ImmutableList<Item> getActiveItemsForSortType(final Item.SortType sortType) {
        this.lock.readLock().lock();
        try {
            return Ordering.natural().immutableSortedCopy(ItemReaderDbHelper.getItemsForSortType(sortType, true));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Builds a new list on each call from the rewards that are active and inside their time window
     * at the current server time.
     */
    public List<WheelReward> getActiveWheelRewards() {
        this.lock.readLock().lock();
        try {
            int currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
            List<WheelReward> activeWheelRewards = new ArrayList<>();
            for (WheelReward reward : wheelRewards.values()) {
                // Both bounds are exclusive and a null bound is open. With startDate 100 and
                // endDate 200, a time of 100 or 200 excludes the reward and 150 includes it.
                if (reward.active && (reward.startDate == null || reward.startDate < currentTime) && (reward.endDate == null || reward.endDate > currentTime)) {
                    activeWheelRewards.add(reward);
                }
            }
            return activeWheelRewards;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Built on first call and then cached until the chat channels are updated.
     */
    public ImmutableList<ChatChannel> getAllChatChannels() {
        this.lock.readLock().lock();
        try {
            // The list follows the chatChannels map's iteration order, not sortOrder.
            // getAvailableChatChannels is the one that sorts.
            if (allChatChannels == null) {
                allChatChannels = ImmutableList.copyOf(this.chatChannels.values());
            }
            return this.allChatChannels;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Built on first call, and again after the chat channels are updated, from channels that are
     * active and supported, ordered by ascending sortOrder.
     */
    public ImmutableList<ChatChannel> getAvailableChatChannels() {
        this.lock.readLock().lock();
        try {
            if (availableChatChannels == null) {
                List<ChatChannel> chl = new ArrayList<ChatChannel>();
                for (ChatChannel cc : this.chatChannels.values()) {
                    if (cc.activeAndSupported()) {
                        chl.add(cc);
                    }
                }

                // Collections.sort is stable, so channels with equal sortOrder keep the relative
                // order they had in the map iteration.
                Collections.sort(chl, new Comparator<ChatChannel>() {
                    @Override
                    public int compare(ChatChannel o1, ChatChannel o2) {
                        return Integer.compare(o1.sortOrder, o2.sortOrder);
                    }
                });
                availableChatChannels = ImmutableList.copyOf(chl);
            }
            return this.availableChatChannels;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Reads avatar ids from the database without taking the lock, and copies them into an
     * immutable list.
     */
    public ImmutableList<Integer> getAvatarIds() {
        Collection<Integer> avatarIdCollection = ItemReaderDbHelper.getAvatarIds();
        return new ImmutableList.Builder<Integer>().addAll(avatarIdCollection).build();
    }

    /**
     * Adds up one stat over equipped avatars only, scaled by each avatar's equipped count.
     * returnPercent picks either percentage items only or flat items only, so the two kinds are
     * never mixed in one sum.
     */
    public double getBonusFromAvatar(ImmutableList<PlayerItem> itemList, boolean returnPercent, String bonusType) {
        double bonus = 0;

        Iterator<PlayerItem> iterator = itemList.iterator();

        while (iterator.hasNext()) {
            PlayerItem pi = iterator.next();
            Item item = this.getItem(pi.id);
            if (Item.Type.fromInt(item.type) == Item.Type.AVATAR) {
                if (Item.Type.fromInt(item.type) == Item.Type.AVATAR && pi.getEquippedCount() == 0) {
                    continue;
                }
                // For example, two equipped copies of a flat avatar with attack 5 add 10 when
                // returnPercent is false and nothing when it is true.
                if (returnPercent && item.isPercentage) {
                    bonus += getItemRewardByType(item, bonusType) * pi.getEquippedCount();
                } else if (!returnPercent && !item.isPercentage) {
                    bonus += getItemRewardByType(item, bonusType) * pi.getEquippedCount();
                }
            }
        }
        return bonus;
    }

    /**
     * Adds up one stat over equipment and avatars that have at least one equipped copy. The
     * multiplier is the total owned count, not the equipped count: owning 3 with 1 equipped and
     * attack 10 adds 30.
     */
    public double getBonusFromEquipped(ImmutableList<PlayerItem> itemList, boolean returnPercent, String bonusType) {
        double bonus = 0;

        for (PlayerItem pi : itemList) {
            Item item = this.getItem(pi.id);
            if (Item.Type.fromInt(item.type) == Item.Type.EQUIPMENT || Item.Type.fromInt(item.type) == Item.Type.AVATAR) {
                if ((Item.Type.fromInt(item.type) == Item.Type.EQUIPMENT || Item.Type.fromInt(item.type) == Item.Type.AVATAR) && pi.getEquippedCount() == 0) {
                    continue;
                }
                if (returnPercent && item.isPercentage) {
                    bonus += getItemRewardByType(item, bonusType) * pi.getCount();
                } else if (!returnPercent && !item.isPercentage) {
                    bonus += getItemRewardByType(item, bonusType) * pi.getCount();
                }
            }
        }
        return bonus;
    }

    /**
     * Adds up one stat over equipped equipment items only, scaled by the equipped count. For
     * percentage items, the ignorePercentEquipmentStats setting can limit the count to the first
     * room.
     */
    public double getBonusFromFurniture(ImmutableList<PlayerItem> itemList, boolean returnPercent, String bonusType) {
        double bonus = 0;

        Iterator<PlayerItem> iterator = itemList.iterator();

        while (iterator.hasNext()) {
            PlayerItem pi = iterator.next();
            Item item = this.getItem(pi.id);
            if (Item.Type.fromInt(item.type) == Item.Type.EQUIPMENT) {
                if (Item.Type.fromInt(item.type) == Item.Type.EQUIPMENT && pi.getEquippedCount() == 0) {
                    continue;
                }
                if (returnPercent && item.isPercentage) {
                    SquidApplication sa = SquidApplication.sharedApplication;
                    // When the setting is on, only copies equipped in the first room's locations
                    // count toward percentage bonuses. Flat bonuses below still use the full
                    // equipped count.
                    if (sa.ignorePercentEquipmentStats) {
                        Set<Integer> locationsInFirstRoom = sa.roomManager.getLocationsInFirstRoom();
                        bonus += getItemRewardByType(item, bonusType) * pi.getEquippedCountInLocations(locationsInFirstRoom);
                    } else {
                        bonus += getItemRewardByType(item, bonusType) * pi.getEquippedCount();
                    }
                } else if (!returnPercent && !item.isPercentage) {
                    bonus += getItemRewardByType(item, bonusType) * pi.getEquippedCount();
                }
            }
        }
        return bonus;
    }

    /**
     * Adds up one stat over every owned item of the requested kind (percentage or flat).
     * Unequipped equipment and avatars are skipped.
     */
    public double getBonusFromItems(ImmutableList<PlayerItem> itemList, boolean returnPercent, String bonusType) {
        double bonus = 0;

        Iterator<PlayerItem> iterator = itemList.iterator();

        while (iterator.hasNext()) {
            PlayerItem pi = iterator.next();
            Item item = this.getItem(pi.id);
            // equipment and avatars only count when equipped, other items always count
            if ((Item.Type.fromInt(item.type) == Item.Type.EQUIPMENT || Item.Type.fromInt(item.type) == Item.Type.AVATAR) && pi.getEquippedCount() == 0) {
                continue;
            }
            // Each counted item contributes its stat times its total owned count, even for
            // equipment of which only some copies are equipped.
            if (returnPercent && item.isPercentage) {
                bonus += getItemRewardByType(item, bonusType) * pi.getCount();
            } else if (!returnPercent && !item.isPercentage) {
                bonus += getItemRewardByType(item, bonusType) * pi.getCount();
            }
        }
        return bonus;
    }

    /**
     * Adds up one stat over items that are neither avatars nor equipment, scaled by owned count,
     * with the same percentage or flat split.
     */
    public double getBonusFromMisc(ImmutableList<PlayerItem> itemList, boolean returnPercent, String bonusType) {
        double bonus = 0;

        Iterator<PlayerItem> iterator = itemList.iterator();

        while (iterator.hasNext()) {
            PlayerItem pi = iterator.next();
            Item item = this.getItem(pi.id);
            if (Item.Type.fromInt(item.type) == Item.Type.AVATAR || Item.Type.fromInt(item.type) == Item.Type.EQUIPMENT) {
                continue;
            }
            if (returnPercent && item.isPercentage) {
                bonus += getItemRewardByType(item, bonusType) * pi.getCount();
            } else if (!returnPercent && !item.isPercentage) {
                bonus += getItemRewardByType(item, bonusType) * pi.getCount();
            }
        }

        return bonus;
    }

    /**
     * Adds the companion's precomputed percent or absolute bonus for the stat. Only the four
     * combat stats are handled, so pvePlunder or pvpPlunder add 0 here, unlike the item bonus
     * methods.
     */
    public double getBonusFromPets(ImmutableList<UserCompanion> petList, boolean returnPercent, String bonusType) {
        double bonus = 0;
        for (UserCompanion userCompanion : petList) {
            if (returnPercent) {
                // Switching on a String calls its hashCode, so a null bonusType throws
                // NullPointerException here.
                switch (bonusType) {
                    case "attack":
                        bonus += userCompanion.attackPercentBonus;
                        break;
                    case "defense":
                        bonus += userCompanion.defensePercentBonus;
                        break;
                    case "spyAttack":
                        bonus += userCompanion.spyAttackPercentBonus;
                        break;
                    case "spyDefense":
                        bonus += userCompanion.spyDefensePercentBonus;
                        break;
                }
            } else {
                switch (bonusType) {
                    case "attack":
                        bonus += userCompanion.attackAbsoluteBonus;
                        break;
                    case "defense":
                        bonus += userCompanion.defenseAbsoluteBonus;
                        break;
                    case "spyAttack":
                        bonus += userCompanion.spyAttackAbsoluteBonus;
                        break;
                    case "spyDefense":
                        bonus += userCompanion.spyDefenseAbsoluteBonus;
                        break;
                }
            }
        }
        return bonus;
    }

    /**
     * Never returns null. An unknown id is logged with a stack trace and gives a
     * NonexistentBuilding placeholder.
     */
    public Building getBuilding(int id) {
        this.lock.readLock().lock();
        Building b;
        try {
            b = buildings.get(id);
            if (b == null) {
                String msg = "Retrieving nonexistent tech tree building id: " + id + " (" + buildings.size() + " entries) tech tree: " + version + " client: " + Utility.getAppVersion();
                DebugLog.e(msg, new Exception(msg));
                b = new Building.NonexistentBuilding(id);
            }
        } finally {
            this.lock.readLock().unlock();
        }
        return b;
    }

    public ImmutableMap<Integer, Building> getBuildings() {
        this.lock.readLock().lock();
        try {
            return buildings;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Keeps active buildings of the given sort type that are either unrestricted
     * (restrictedToWorlds is null) or list the world. For example, worldId 5 matches a building
     * restricted to [2, 5]. The result is sorted by Building's natural ordering.
     */
    public ImmutableList<Building> getBuildingsForSortType(final Building.SortType sortType, final int worldId) {
        this.lock.readLock().lock();
        try {
            return Ordering.natural().immutableSortedCopy(Collections2.filter(this.getBuildings().values(), new Predicate<Building>() {
                @Override
                public boolean apply(Building building) {
                    return building != null && building.getSortType() == sortType && building.active
                            && (building.restrictedToWorlds == null || building.restrictedToWorlds.contains(worldId));
                }
            }));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Never returns null. An unknown id is logged and gives a ChatChannel.NonexistentItem
     * placeholder.
     */
    public ChatChannel getChatChannel(int id) {
        this.lock.readLock().lock();
        try {
            ChatChannel cc = this.chatChannels.get(id);
            if (cc == null) {
                String msg = "Retrieving nonexistent tech tree chat channel id: " + id + " (" + this.chatChannels.size() + " entries) tech tree: " + version + " client: 346";
                DebugLog.e(msg, new Exception(msg));
                cc = new ChatChannel.NonexistentItem(id);
            }
            return cc;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Searches the available channels in sortOrder for a global one. A region of -1 selects the
     * first global channel that has showSystem set. Any other region selects the first global
     * channel whose regionsMap has that region among its values. Returns null when nothing
     * matches.
     */
    public ChatChannel getChatChannelByGlobalChatRegion(int globalChatRegion) {
        for (ChatChannel chatChannel : getAvailableChatChannels()) {
            if (chatChannel.channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GLOBAL) {
                if (globalChatRegion == -1 && chatChannel.showSystem) {
                    return chatChannel;
                } else if (chatChannel.regionsMap != null && chatChannel.regionsMap.containsValue(globalChatRegion)) {
                    return chatChannel;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first available clan channel by sortOrder, or null when there is none.
     */
    public ChatChannel getClanChatChannel() {
        for (ChatChannel cc : getAvailableChatChannels()) {
            if (cc.channelType == ChatChannel.ChatChannelType.CHATCHANNEL_CLAN) {
                return cc;
            }
        }
        return null;
    }

    /**
     * Never returns null. An unknown id is logged and gives a NonexistentCollectionPack
     * placeholder.
     */
    public CollectionPack getCollectionPack(int id) {
        this.lock.readLock().lock();
        CollectionPack collectionPack;
        try {
            collectionPack = collectionPacks.get(id);
            if (collectionPack == null) {
                String msg = "Retrieving nonexistent tech tree collectionPack id: " + id + " (" + collectionPacks.size() + " entries) tech tree: " + version + " client: " + Utility.getAppVersion();
                DebugLog.e(msg, new Exception(msg));
                collectionPack = new CollectionPack.NonexistentCollectionPack(id);
            }
        } finally {
            this.lock.readLock().unlock();
        }
        return collectionPack;
    }

    public ImmutableMap<Integer, CollectionPack> getCollectionPacks() {
        this.lock.readLock().lock();
        try {
            return collectionPacks;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Unlike getBuilding and getAchievement, this returns null for an unknown id.
     */
    public Companion getCompanion(int companionId) {
        lock.readLock().lock();
        try {
            return companions.get(companionId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null when either the track or the level within it is missing. The second parameter
     * is used as the level key.
     */
    public CompanionLevelTrack getCompanionLevelTrack(int trackId, int index) {
        lock.readLock().lock();
        try {
            return companionLevelTracks.containsKey(trackId) && companionLevelTracks.get(trackId).containsKey(index) ? companionLevelTracks.get(trackId).get(index) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public CompanionSkin getCompanionSkin(int skinId) {
        lock.readLock().lock();
        try {
            return companionSkins.get(skinId);
        } finally {
            lock.readLock().unlock();
        }
    }

    public Competition getCompetition(int competitionID) {
        lock.readLock().lock();
        try {
            return competitions.get(competitionID);
        } finally {
            lock.readLock().unlock();
        }
    }

    public ImmutableMap<Integer, QuestlineDialogue> getCompetitionDialogues() {
        lock.readLock().lock();
        try {
            return competitionDialogues;
        } finally {
            lock.readLock().unlock();
        }
    }

    public CompetitionRandomizedProperty getCompetitionRandomizedProperty(int id) {
        lock.readLock().lock();
        try {
            return competitionRandomizedProperties.get(id);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Copies the database result into an immutable list, so callers cannot change it.
     */
    public ImmutableList<Item> getDescendantItems(final int baseId) {
        lock.readLock().lock();
        try {
            ImmutableList.Builder<Item> builder = ImmutableList.builder();
            List<Item> itemsWithBaseId = ItemReaderDbHelper.getItemsWithBaseId(baseId);
            for (Item i : itemsWithBaseId) {
                builder.add(i);
            }
            return builder.build();
        } finally {
            lock.readLock().unlock();
        }
    }

    public EquipmentLocationConfig getEquipmentLocationConfig(int equipmentConfigId) {
        lock.readLock().lock();
        try {
            return equipmentLocationConfigs.get(equipmentConfigId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns an ImmutableMap copy of the current snapshot.
     */
    public ImmutableMap<Integer, EquipmentLocationConfig> getEquipmentLocationConfigs() {
        lock.readLock().lock();
        try {
            return ImmutableMap.copyOf(equipmentLocationConfigs);
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<Item> getGiftableItems() {
        lock.readLock().lock();
        try {
            return ItemReaderDbHelper.getGiftableItems();
        } finally {
            lock.readLock().unlock();
        }
    }

    public ChatChannel getGuildChatChannel() {
        for (ChatChannel cc : getAvailableChatChannels()) {
            if (cc.channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GUILD) {
                return cc;
            }
        }
        return null;
    }

    public ImmutableMap<Integer, GuildRole> getGuildRoles() {
        lock.readLock().lock();
        try {
            return ImmutableMap.copyOf(guildRoles);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null when the hook has no items or the unit is not under that hook.
     */
    public IncrementerItem getIncrementerItem(int hookId, int unitId) {
        lock.readLock().lock();
        try {
            Map<Integer, IncrementerItem> items = incrementerItems.get(hookId);

            return items != null && items.containsKey(unitId) ? items.get(unitId) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Id 0 never reaches the database and always gives a NonexistentItem. That branch releases the
     * read lock itself before returning, because it sits outside the try block.
     */
    public Item getItem(int id) {
        this.lock.readLock().lock();
        if (id == 0) {
            this.lock.readLock().unlock();
            return new Item.NonexistentItem(id);
        }

        try {
                return ItemReaderDbHelper.getItem(id);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public List<Item> getItems(List<Integer> items) {
        lock.readLock().lock();
        try {
            return ItemReaderDbHelper.getItems(items);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a lazy view: getItem, and with it a database lookup, runs again for each element
     * every time the collection is iterated. Copy the result if it is read more than once.
     */
    public Collection<Item> getItemsForItemIds(Collection<Integer> itemIds) {
        if (itemIds == null) {
            return new ArrayList<Item>();
        }
        Collection<Item> items = Collections2.transform(itemIds, new Function<Integer, Item>() {
            public Item apply(Integer integer) {
                return getItem(integer);
            }
        });

        return items;
    }

    public List<Item> getItemsOfType(Item.Type type) {
        lock.readLock().lock();
        try {
            return ItemReaderDbHelper.getItemsOfType(type);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the database list for the base id. The id list built alongside it is not part of the
     * result.
     */
    public List<Item> getItemsWithBaseId(final int baseId) {
        lock.readLock().lock();
        try {
            List<Item> itemsWithBaseId = ItemReaderDbHelper.getItemsWithBaseId(baseId);
            List<Integer> itemIds = new ArrayList<>();

            for (Item item : itemsWithBaseId) {
                itemIds.add(item.id);
            }

            return itemsWithBaseId;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Combines the items in the ownership map with the active items of the sort type, keeps one
     * entry per id and sorts naturally. It synchronizes on this rather than taking the read lock,
     * and it requires ItemReaderDbHelper.getItems to return a mutable list.
     */
    public synchronized ImmutableList<Item> getItemsWithOwnershipRulesForSortType(final Item.SortType sortType, Map<Integer, Integer> ownershipMap) {
        List<Item> items = null;
        if (ownershipMap != null && ownershipMap.size() > 0) {
            List<Integer> itemIds = new ArrayList<Integer>(ownershipMap.keySet());
            items = ItemReaderDbHelper.getItems(itemIds);
        } else {
            items = new ArrayList<>();
        }

        items.addAll(ItemReaderDbHelper.getItemsForSortType(sortType, true));
        LinkedHashMap<Integer, Item> map = new LinkedHashMap<>();

        // For a duplicate id, LinkedHashMap.put keeps the first position but stores the later
        // value, so the sort-type copy replaces the owned copy. Order does not matter afterwards
        // because the list is re-sorted.
        for (Item item : items) {
            map.put(item.id, item);
        }
        items.clear();
        items.addAll(map.values());
        return Ordering.natural().immutableSortedCopy(items);
    }

    /**
     * Returns null for a room without active locations, because inactive ones were dropped when
     * the map was built.
     */
    public Map<Integer, RoomLocation> getLocationsForRoom(int roomNumber) {
        lock.readLock().lock();
        try {
            return roomLocations.get(roomNumber);
        } finally {
            lock.readLock().unlock();
        }
    }

    public ImmutableMap<Integer, MarketplaceSection> getMarketplaceSections() {
        lock.readLock().lock();
        try {
            return marketplaceSections;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the immutable list built by the last skin update, in HashMap iteration order.
     */
    public List<CompanionSkin> getMarketplaceSkins() {
        lock.readLock().lock();
        try {
            return marketplaceCompanionSkins;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns "???" for an unknown NPC id instead of null.
     */
    public String getNpcName(int id) {
        lock.readLock().lock();
        String name = "???";
        try {
            if (questNpcs.containsKey(id)) {
                name = questNpcs.get(id).name;
            }
        } finally {
            lock.readLock().unlock();
        }
        return name;
    }

    /**
     * Returns a new mutable list on each call, empty for an unknown track. The order follows the
     * inner HashMap and is not guaranteed to follow the index.
     */
    public List<CompanionRequirementTrack> getRequirementTrack(int trackId) {
        lock.readLock().lock();
        try {
            if (companionRequirementTracks.get(trackId) != null) {
                return new ArrayList<>(companionRequirementTracks.get(trackId).values());
            } else {
                return new ArrayList<>();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public ImmutableMap<Integer, Map<Integer, RoomLocation>> getRoomLocations() {
        lock.readLock().lock();
        try {
            return roomLocations;
        } finally {
            lock.readLock().unlock();
        }
    }

    public ImmutableMap<Integer, Questline> getStaticQuestlines() {
        lock.readLock().lock();
        try {
            return ImmutableMap.copyOf(staticQuestlines);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Reads the field without the lock. doUpdate sets it after releasing the write lock.
     */
    @Override
    public String getVersion() {
        return version;
    }

    /**
     * Checks whether any item with the same base id is exactly one level higher. For example,
     * level 3 returns true only if an item with level 4 exists. Items with a null level are
     * skipped.
     */
    public boolean hasNextLevelItem(int baseId, int level) {
        lock.readLock().lock();
        try {
            List<Item> allItemsWithBaseId = getItemsWithBaseId(baseId);
            for (Item i : allItemsWithBaseId) {
                if (i.level != null && i.level == level + 1) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * With onlyActive set to true this filters the same way as the single-argument overload. With
     * false, inactive achievements of the type are included as well.
     */
    public ImmutableList<Achievement> getAchievementsByType(final int type, final boolean onlyActive) {
        lock.readLock().lock();
        try {
            return ImmutableList.copyOf(Collections2.filter(achievements.values(), new Predicate<Achievement>() {
                @Override
                public boolean apply(Achievement achievement) {
                    if (onlyActive) {
                        return achievement != null && achievement.type == type && achievement.active;
                    } else {
                        return achievement != null && achievement.type == type;
                    }
                }
            }));
        } finally {
            lock.readLock().unlock();
        }
    }
}
