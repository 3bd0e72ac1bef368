/*
 * Holds the player's account state and rebuilds it from server packets. The constructor registers
 * the store as the "player_packet" response hook, so each packet goes through
 * responseHookTriggered into update. update checks each known key and hands its JSON to the owned
 * inventory, bank account, property, accolades, clan stats, hunt events and other models. When
 * buildings or permanent items change, derived totals are rebuilt: updateUnitStats sums building
 * stats into allStats and, through updateLowlandUnitStats, into lowlandStats, while
 * updateBonusStats sums item bonuses. Observers of this java.util.Observable hear about a change
 * only when setChanged ran before notifyObservers, and the unit getters switch between the two
 * stat sets on inLowlandWar, which updateLowlandStatus derives from the guild info.
 */
package ata.squid.core.stores;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.cross_promo.CrossPromoCampaign;
import ata.squid.core.models.cross_promo.IncomingCrossPromoCampaign;
import ata.squid.core.models.cross_promo.UserCrossPromoLinkCode;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.groupmission.UserGroupMissionInstances;
import ata.squid.core.models.hunt_event.HuntEvents;
import ata.squid.core.models.link.EmailMeta;
import ata.squid.core.models.player.Accolades;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Building;
import ata.squid.core.models.player.ClanStats;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.Land;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.Property;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.models.tech_tree.TransientType;
import ata.squid.core.models.user.AccountDeletionRequest;
import ata.squid.core.models.user.CoupleProfile;
import ata.squid.core.models.user.ItemImagesTestConfig;
import ata.squid.core.models.user.UserSplitTest;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores information about the player.
 */
@SuppressWarnings("deprecation")
public class AccountStore extends Observable implements ResponseHooks.Hook {

    /**
     * The bonus factor applied to the sum of a player's stats in getCombinedStats
     */
    public static final double CLAN_STATS_BONUS = 0.02;

    /**
     * Analytics event names that responseHookTriggered logs when total attack or spy attack reads
     * zero after a packet.
     */
    private static final String FIREBASE_ATTACK_DEPLETED = "ANDROID_ATTACK_DEPLETED";
    private static final String FIREBASE_SPY_ATTACK_DEPLETED = "ANDROID_SPY_ATTACK_DEPLETED";

    /**
     * Bonus totals rebuilt from permanent items by updateBonusStats: absolute bonuses are stored
     * as whole numbers and percentage bonuses as doubles, and every one is reset to zero before
     * each rebuild.
     */
    private long attackAbsoluteBonus;
    private double attackPercentageBonus;
    private long defenseAbsoluteBonus;
    private double defensePercentageBonus;
    private long spyAttackAbsoluteBonus;
    private double spyAttackPercentageBonus;
    private long spyDefenseAbsoluteBonus;
    private double spyDefensePercentageBonus;

    /**
     * Created once in the constructor and updated in place, so callers may keep references. player
     * starts null and is replaced on each game_user packet; guildInfo starts null and is created
     * on the first guild_info.
     */
    private final BankAccount bankAccount;
    public final Inventory inventory;
    private final ClanStats clanStats;
    private Player player;
    private GuildInfo guildInfo;

    /** 
     * Contains the player's ongoing group mission instances.
     * May be null; the getters return null in that case.
     */
    public UserGroupMissionInstances userGroupMissionInstances;

    /** To map instanceId to GroupMissionTarget. */
    private HashMap<Integer, GroupMissionTarget> groupMissionTargets;

    /**
     * Final sub-models updated in place; property feeds both stat rebuilds as well as getLands.
     */
    private final Property property;
    private final Accolades accolades;
    private final HuntEvents events;
    private final TechTree techTree;
    /**
     * Derived totals: allStats covers every building, and lowlandStats covers the non-home
     * buildings that property.getBuildings(1) returns. Both are zeroed and summed again on each
     * rebuild, never adjusted step by step.
     */
    private Stats allStats;
    private Stats lowlandStats;
    /**
     * Set on every update call: to the packet's regen_interval, or to 300 when the key is absent
     * or null.
     */
    private int regenInterval;
    /**
     * Showcase preferences written only by setShowcasePrefs and read back by their getters; update
     * never touches them.
     */
    private int showcaseSort;
    private int showcaseFilter;
    private boolean showcaseSortIncreasing;
    private CoupleProfile coupleProfile;

    /** Last viewed world. */
    private int lastViewedWorld;

    /**
     * Copied from hide_competition_winners and hide_pets only when a packet carries those keys;
     * otherwise they keep their last value, which starts as false.
     */
    public boolean hideCompetitionWinners;
    public boolean hidePets;

    /** Channels the user has access to. */
    private final List<Integer> authorizedChannels = Lists.newLinkedList();

    /** Whether to disable the happy hour. */
    private boolean disableHappyPeriod = false;

    /**
     * Keyed by test name, except that every test whose name starts with
     * UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME is stored under that prefix alone; see
     * updateUserSplitTests.
     */
    private HashMap<String, UserSplitTest> userSplitTests;

    /** Item image testing configs. */
    public HashMap<Integer, ItemImagesTestConfig> itemImagesTestingConfig;

    /** Timer item to points conversion map */
    public TreeMap<Integer, Integer> timerItemPointsConversions;

    /** Whether to show the account deletion notice */
    private boolean showAccountDeletionNotice = true;

    /**
     * Null until a packet carries email_meta, then replaced wholesale each time one does.
     * setMarketingConsent dereferences it, so such a packet must arrive before that call.
     */
    private EmailMeta emailMeta;

    /** Whether the user is in a lowland guild war */
    private boolean inLowlandWar;

    /**
     * These start null and update replaces them with newly created models when their keys arrive;
     * the incoming campaign and the link code can also be set directly through their update
     * methods.
     */
    private CrossPromoCampaign crossPromoCampaign;
    private IncomingCrossPromoCampaign incomingCrossPromoCampaign;
    private AccountDeletionRequest accountDeletionRequest;
    private UserCrossPromoLinkCode userCrossPromoLinkCode;

    /**
     * Running totals for one scope. Each current field sums per-building values using the built
     * unit count, while each max field uses the level's unitCap, so a max is the value with every
     * unit slot filled.
     */
    private class Stats {
        public long units;
        public long maxUnits;
        public long spyUnits;
        public long maxSpyUnits;
        public long attack;
        public long maxAttack;
        public long defense;
        public long maxDefense;
        public long spyAttack;
        public long maxSpyAttack;
        public long spyDefense;
        public long maxSpyDefense;
        public long netWorth;
    }

    /**
     * Sub-models that need game data share the given techTree. Registering for "player_packet"
     * comes last, after every collection that update writes to already exists.
     */
    public AccountStore(TechTree techTree) {
        this.techTree = techTree;
        player = null;
        bankAccount = new BankAccount();
        inventory = new Inventory(techTree, this);
        clanStats = new ClanStats();
        guildInfo = null;

        userGroupMissionInstances = null;
        groupMissionTargets = new HashMap<>();

        property = new Property(techTree);
        accolades = new Accolades(techTree);
        events = new HuntEvents();

        allStats = new Stats();
        lowlandStats = new Stats();
        userSplitTests = new HashMap<>();
        itemImagesTestingConfig = new HashMap<>();
        timerItemPointsConversions = new TreeMap<>();
        crossPromoCampaign = null;
        incomingCrossPromoCampaign = null;
        userCrossPromoLinkCode = null;
        ResponseHooks.register("player_packet", this);
    }

    /**
     * Recomputes the percentage and absolute bonuses from the permanent items.
     */
    private synchronized void updateBonusStats() throws RemoteClient.FriendlyException {
        // Zeroing first makes this a full rebuild, so items that are gone from the inventory stop
        // counting.
        attackPercentageBonus = 0;
        defensePercentageBonus = 0;
        spyAttackPercentageBonus = 0;
        spyDefensePercentageBonus = 0;
        attackAbsoluteBonus = 0;
        defenseAbsoluteBonus = 0;
        spyAttackAbsoluteBonus = 0;
        spyDefenseAbsoluteBonus = 0;

        // Example: a percentage item with attack 5 held 3 times adds 15 to attackPercentageBonus;
        // an absolute item with attack 40 held twice adds 80 to attackAbsoluteBonus.
        for (PlayerItem playerItem : inventory.getItems(Item.Type.PERMANENT).values()) {
            Item item = techTree.getItem(playerItem.id);
            if (item == null || item instanceof Item.NonexistentItem) {
                // An owned item missing from the tech tree aborts the rebuild. The totals stay
                // partly summed, and when called from update the exception also skips every later
                // key and the final notification.
                throw new RemoteClient.FriendlyException("Item #" + playerItem.id + " missing.");
            }
            if (item.isPercentage) {
                attackPercentageBonus = attackPercentageBonus + item.attack * playerItem.getCount();
                defensePercentageBonus = defensePercentageBonus + item.defense * playerItem.getCount();
                spyAttackPercentageBonus = spyAttackPercentageBonus + item.spyAttack * playerItem.getCount();
                spyDefensePercentageBonus = spyDefensePercentageBonus + item.spyDefense * playerItem.getCount();
            } else {
                attackAbsoluteBonus = (long) (attackAbsoluteBonus + item.attack * playerItem.getCount());
                defenseAbsoluteBonus = (long) (defenseAbsoluteBonus + item.defense * playerItem.getCount());
                spyAttackAbsoluteBonus = (long) (spyAttackAbsoluteBonus + item.spyAttack * playerItem.getCount());
                spyDefenseAbsoluteBonus = (long) (spyDefenseAbsoluteBonus + item.spyDefense * playerItem.getCount());
            }

        }
    }

    /**
     * Removes a permanent member guild from the player's list of permanent member guilds
     * @param id the guild id to remove from the player's list of permanent member guilds
     */
    public void cancelPermanentMember(int id) {
        // Integer.valueOf passes the id as an object, so the removal matches by value; on a List a
        // bare int would instead remove by position. guildInfo must be non-null, so a guild_info
        // packet must have arrived first.
        guildInfo.permanentMemberGuilds.remove(Integer.valueOf(id));
        // Both collections are updated so that they keep holding the same ids.
        guildInfo.permanentMemberGuildsSet.remove(id);
    }

    public Accolades getAccolades() {
        return accolades;
    }

    public AccountDeletionRequest getAccountDeletionRequest() {
    	return accountDeletionRequest;
    }

    /**
     * @return the player's number of spy units in the world
     */
    public long getAllSpyUnits() {
        return allStats.spyUnits;
    }

    /**
     * @return the player's number of units in the world
     */
    public long getAllUnits() {
        return allStats.units;
    }

    public long getAttack() {
        return allStats.attack;
    }
    public long getAttackAbsoluteBonus() { return attackAbsoluteBonus; }

    public double getAttackPercentageBonus() { return attackPercentageBonus; }

    /** @return the player's BankAccount object */
    public BankAccount getBankAccount() {
        return bankAccount;
    }

    /**
     * Returns the player's ClanStats object
     * @return the player's ClanStats object
     */
    public ClanStats getClanStats() {
        return clanStats;
    }

    public long getCombinedStats() {
        // Sums current attack, current defense, max spy attack and max attack from allStats, then
        // takes CLAN_STATS_BONUS of that sum and truncates. Example: 1000 + 2000 + 500 + 1500 =
        // 5000, and 5000 times 0.02 gives 100.
        return (long) (CLAN_STATS_BONUS *
                (getAttack() + getDefense() + getMaxSpyAttack() + getMaxAttack()));
    }

    public CoupleProfile getCoupleProfile() {
        return coupleProfile;
    }

    public CrossPromoCampaign getCrossPromoCampaign() {
    	return crossPromoCampaign;
    }

    public long getDefense() {
        return allStats.defense;
    }

    public long getDefenseAbsoluteBonus() { return defenseAbsoluteBonus; }

    public double getDefensePercentageBonus() { return defensePercentageBonus; }

    public EmailMeta getEmailMeta() {
        return emailMeta;
    }

    /**
     * Get the contained HuntEvents.
     */
    public HuntEvents getEvents() {
        return events;
    }

    public GroupMissionTarget getGroupMissionTargetByInstanceId(int instanceId) {
        // Returns null for an instance id with no stored target, including one removed by calling
        // updateGroupMissionTarget with a null target.
        return groupMissionTargets.get(instanceId);
    }

    /**
     * Null until the first guild_info packet; the same object is reused after that.
     */
    public GuildInfo getGuildInfo() {
        return guildInfo;
    }

    public IncomingCrossPromoCampaign getIncomingCrossPromoCampaign() {
        return incomingCrossPromoCampaign;
    }

    /** @return the player's inventory for easy access to the inventory list */
    public Inventory getInventory() {
        return inventory;
    }

    public ImmutableList<Land> getLands(int worldId) {
        // Delegates to property for the world with this id; the lands come back as an immutable
        // list.
        return property.getWorld(worldId).getLands();
    }

    public int getLastViewedWorld() {
        return lastViewedWorld;
    }

    public long getLowlandAttack() {
        return lowlandStats.attack;
    }

    public long getLowlandDefense() {
        return lowlandStats.defense;
    }

    public long getLowlandSpyAttack() {
        return lowlandStats.spyAttack;
    }

    public long getLowlandSpyDefense() {
        return lowlandStats.spyDefense;
    }

    public long getLowlandSpyUnits() {
        return lowlandStats.spyUnits;
    }

    public long getLowlandUnits() {
        return lowlandStats.units;
    }

    /**
     * @return player's max number of units in the world
     */
    public long getMaxAllUnits() {
        return allStats.maxUnits;
    }

    /**
     * @return player's max attack in the world
     */
    public long getMaxAttack() {
        return allStats.maxAttack;
    }

    public long getMaxAttackAbsolutePercentage(double percentage) {
        // Converts a percentage on a hundred scale into an absolute share of max attack, truncated
        // toward zero. Example: 25 with maxAttack 8000 gives 2000, and 33.3 with maxAttack 100
        // gives 33.
        return (long) ((percentage / 100) * allStats.maxAttack);
    }

    /**
     * @return the player's max defense in the world
     */
    public long getMaxDefense() {
        return allStats.maxDefense;
    }

    public long getMaxDefenseAbsolutePercentage(double percentage) {
        // Same conversion as getMaxAttackAbsolutePercentage, applied to max defense.
        return (long) ((percentage / 100) * allStats.maxDefense);
    }

    /**
     * @return player's max spy units in the world
     */
    public long getMaxAllSpyUnits() {
        return allStats.maxSpyUnits;
    }

    /**
     * @return player's max attack in the lowlands
     */
    public long getMaxLowlandAttack() {
        return lowlandStats.maxAttack;
    }

    /**
     * @return player's max defense in the lowlands
     */
    public long getMaxLowlandDefense() {
        return lowlandStats.maxDefense;
    }

    /**
     * @return player's max spy attack in the lowlands
     */
    public long getMaxLowlandSpyAttack() {
        return lowlandStats.maxSpyAttack;
    }

    /**
     * @return player's max spy defense in the lowlands
     */
    public long getMaxLowlandSpyDefense() {
        return lowlandStats.maxSpyDefense;
    }

    /**
     * @return player's max spy units in the lowlands
     */
    public long getMaxLowlandSpyUnits() {
        return lowlandStats.maxSpyUnits;
    }

    /**
     * @return player's max units in the lowlands
     */
    public long getMaxLowlandUnits() {
        return lowlandStats.maxUnits;
    }

    public long getMaxSpyAttack() {
        return allStats.maxSpyAttack;
    }

    public long getMaxSpyAttackAbsolutePercentage(double percentage) {
        // Same conversion as getMaxAttackAbsolutePercentage, applied to max spy attack.
        return (long) ((percentage / 100) * allStats.maxSpyAttack);
    }

    public long getMaxSpyDefense() {
        return allStats.maxSpyDefense;
    }

    public long getMaxSpyDefenseAbsolutePercentage(double percentage) {
        // Same conversion as getMaxAttackAbsolutePercentage, applied to max spy defense.
        return (long) ((percentage / 100) * allStats.maxSpyDefense);
    }

    public long getMaxSpyUnits() {
        // Returns the lowland total while inLowlandWar holds and the world total otherwise. Only
        // updateLowlandStatus refreshes that flag, so a stale guild state picks the wrong set.
        return (inLowlandWar ? getMaxLowlandSpyUnits() : getMaxAllSpyUnits());
    }

    public long getMaxUnits() {
        // Chooses between the two sets the same way getMaxSpyUnits does.
        return (inLowlandWar ? getMaxLowlandUnits() : getMaxAllUnits());
    }

    public long getNetWorth() {
        return allStats.netWorth;
    }

    /**
     * Retrieve an GroupMissionInstance that is global mission type.
     */
    public GroupMissionInstance getOngoingGlobalMissionInstance() {
        if (userGroupMissionInstances != null && userGroupMissionInstances.globalInstance != null) {
            return userGroupMissionInstances.globalInstance;
        }
        return null;
    }

    /** Retrieve an GroupMissionInstance that is group mission type. */
    public GroupMissionInstance getOngoingGroupMissionInstance() {
        if (userGroupMissionInstances != null && userGroupMissionInstances.groupInstance != null) {
            return userGroupMissionInstances.groupInstance;
        }
        return null;
    }

    /**
     * Null before the first game_user packet and a new object after each one, so read it again
     * through this getter rather than caching it.
     */
    public Player getPlayer() {
        return player;
    }

    public Property getProperty() {
        return property;
    }

    public int getRegenInterval() {
        return regenInterval;
    }

    public boolean getShowAccountDeletionNotice() {
        return showAccountDeletionNotice;
    }

    public int getShowcaseFilter() {
        return showcaseFilter;
    }

    public int getShowcaseSort() {
        return showcaseSort;
    }

    /** Get the baseName of the UserSplitTest with the given name */
    public String getSplitTestVariationBaseName(String name) {
        // Returns the stored test's full name, which differs from the lookup key for alternate
        // item image tests stored under their shared prefix.
        if (userSplitTests.containsKey(name)) {
            return userSplitTests.get(name).baseName;
        }

        return "";
    }

    /** Get the effective variation for a user in the given split test */
    public int getSplitTestVariationForTest(String name) {
        // A test that has not been received yields VARIATION_CONTROL instead of failing.
        if (userSplitTests.containsKey(name)) {
            return userSplitTests.get(name).effectiveVariation();
        }
        return UserSplitTest.VARIATION_CONTROL;
    }

    public long getSpyAttack() {
        return allStats.spyAttack;
    }

    public long getSpyAttackAbsoluteBonus() { return spyAttackAbsoluteBonus; }

    public double getSpyAttackPercentageBonus() { return spyAttackPercentageBonus; }

    public long getSpyDefense() {
        return allStats.spyDefense;
    }

    public long getSpyDefenseAbsoluteBonus() { return spyDefenseAbsoluteBonus; }

    public double getSpyDefensePercentageBonus() { return spyDefensePercentageBonus; }

    public long getSpyUnits() {
        // Chooses between the lowland and world counts on inLowlandWar, like getUnits.
        return (inLowlandWar ? getLowlandSpyUnits() : getAllSpyUnits());
    }

    public long getUnits() {
        return (inLowlandWar ? getLowlandUnits() : getAllUnits());
    }

    public UserCrossPromoLinkCode getUserCrossPromoLinkCode() {
        return userCrossPromoLinkCode;
    }

    /**
     * @param instanceId
     * @return the GroupMissionInstance held within this.userGroupMissionInstances. Return Null if
     *         not found.
     */
    public GroupMissionInstance getUserGroupMissionInstanceByInstanceId(int instanceId) {
        if (userGroupMissionInstances == null) {
            return null;
        }

        // The group instance is checked before the global one, so if both share an id the group
        // instance is returned.
        GroupMissionInstance instance = userGroupMissionInstances.groupInstance;
        if (instance != null && instance.id == instanceId) {
            return instance;
        }
        instance = userGroupMissionInstances.globalInstance;
        if (instance != null && instance.id == instanceId) {
            return instance;
        }
        return null;
    }

    public Long getVipLoungeExpireDate() {
        Long expireDate = null;
        // Scans the active transient items and returns the expiry of the first one whose id
        // matches; the result is null when no such item is active.
        ImmutableMap<Item, PlayerItem> transientItems = inventory.getItems(Item.Type.ACTIVE_TRANSIENT);
        for (Item item : transientItems.keySet()) {
            // VIP lounge item id
            if (item.id == 22486) {
                expireDate = transientItems.get(item).expireDate;
                return expireDate;
            }
        }
        return expireDate;
    }

    public boolean hasAttackStatSuperpowerActive() {
        // Each superpower check asks the inventory for its transient effects, passing true, and
        // tests whether one TransientType is among them; the answer reflects the inventory at the
        // moment of the call.
        return inventory.getTransientEffects(true).contains(TransientType.TRANSIENT_EFFECT_STAT_ATTACK);
    }

    public boolean hasAuthorizedChannel(int channelId) {
        // Matches by value; the list holds exactly what the last channels packet listed.
        return authorizedChannels.contains(channelId);
    }

    public boolean hasClanStatSuperpowerActive() {
        return inventory.getTransientEffects(true).contains(TransientType.TRANSIENT_EFFECT_ALLY);
    }

    public boolean hasSpyStatSuperpowerActive() {
        return inventory.getTransientEffects(true).contains(TransientType.TRANSIENT_EFFECT_STAT_SPY);
    }

    public boolean hasVanitySuperpowerActive() {
        return inventory.getTransientEffects(true).contains(TransientType.TRANSIENT_EFFECT_VANITY);
    }

    public boolean isHappyPeriodDisabled() {
        return disableHappyPeriod;
    }

    public boolean isShowcaseSortOrderIncreasing() {
        return showcaseSortIncreasing;
    }

    @Override
    public void responseHookTriggered(JSONObject jsonData) throws RemoteClient.FriendlyException,
            JSONException {
        // Applies the packet first, so the zero checks below read state that already includes it.
        update(jsonData);

        // Log an analytics event when attack or spy attack is fully depleted
        if (getAttack() == 0) {
            // allStats is rebuilt only when a packet has user_buildings, so while attack stays
            // zero the event is logged again on each later packet.
            SquidApplication.sharedApplication.firebaseAnalytics.logEvent(FIREBASE_ATTACK_DEPLETED, new Bundle());
        }
        if (getSpyAttack() == 0) {
            SquidApplication.sharedApplication.firebaseAnalytics.logEvent(FIREBASE_SPY_ATTACK_DEPLETED, new Bundle());
        }
    }

    public void setCoupleProfile(JSONObject jsonData) throws RemoteClient.FriendlyException,
            JSONException {
        // On first use the profile is created from jsonData and then updated with the same data.
        // Later calls only update the existing object, so references to it stay valid.
        if (coupleProfile == null) {
            coupleProfile = Model.create(CoupleProfile.class, jsonData);
        }
        coupleProfile.update(jsonData);
    }

    public void setLastViewedWorld(int lastViewedWorld) {
        this.lastViewedWorld = lastViewedWorld;
    }

    public void setMarketingConsent(boolean consent) {
        emailMeta.consented = consent;
    }

    public void setShowAccountDeletionNotice(boolean showAccountDeletionNotice) {
        this.showAccountDeletionNotice = showAccountDeletionNotice;
    }

    public void setShowcasePrefs(int filter, int sort, boolean increasing) {
        showcaseFilter = filter;
        showcaseSort = sort;
        showcaseSortIncreasing = increasing;
    }

    /**
     * Updates the stored account data from the given JSON.
     *
     * @param jsonData
     * @throws RemoteClient.FriendlyException
     * @throws JSONException
     */
    public synchronized void update(JSONObject jsonData) throws RemoteClient.FriendlyException, JSONException {

        // Each block below runs only when its key is present and not JSON null, so a packet may
        // carry any subset of keys and absent keys leave the earlier state alone, regen_interval
        // excepted. An exception from any step propagates, skipping every later key and the
        // notification.
        if(!jsonData.isNull("user_timer_box_individual")) {
            // Individual timer boxes and user_timer_boxes both go through updateTimerBoxes and
            // differ only in the flag passed.
            inventory.updateTimerBoxes(jsonData.getJSONArray("user_timer_box_individual"), false);
        }

        if (!jsonData.isNull("hide_pets")) {
            hidePets = jsonData.getBoolean("hide_pets");
        }

        if (!jsonData.isNull("user_timer_pets")) {
            inventory.updateTimerPets(jsonData.getJSONArray("user_timer_pets"));
        }

        if (!jsonData.isNull("user_companions")) {
            inventory.updateCompanions(jsonData.getJSONArray("user_companions"));
        }
        if (!jsonData.isNull("user_companion_skins")) {
            inventory.updateCompanionSkins(jsonData.getJSONArray("user_companion_skins"));
        }

        if (!jsonData.isNull("user_timer_boxes")) {
            inventory.updateTimerBoxes(jsonData.getJSONArray("user_timer_boxes"), true);
        }

        if (!jsonData.isNull("timer_item_max_slots")) {
            inventory.updateMaxSlots(jsonData.getJSONArray("timer_item_max_slots"));
        }

        if (!jsonData.isNull("user_buy_item_counts")) {
            inventory.updateUserBuyItemCounts(jsonData.getJSONArray("user_buy_item_counts"));
        }

        // Replaces the Player with a new object on each packet rather than updating it. References
        // to the old Player held elsewhere do not see later changes; it stops following the
        // inventory, which only the new one observes.
        if (!jsonData.isNull("game_user")) {
            inventory.deleteObserver(this.player);
            this.player = Player.create(jsonData.getJSONObject("game_user"));
            player.notifyObservers();
        }

        if(!jsonData.isNull("bank_account")) {
            bankAccount.update(jsonData.getJSONObject("bank_account"));
        }

        if(!jsonData.isNull("user_achievements")) {
            accolades.updateAchievements(jsonData.getJSONArray("user_achievements"));
        }

        if (!jsonData.isNull("last_viewed_world")) {
            lastViewedWorld = jsonData.getInt("last_viewed_world");
        }

        if (!jsonData.isNull("user_items")) {
            // updateBonusStats reads permanent items from the inventory, so it must run after
            // inventory.update; setChanged then lets the final notifyObservers reach observers.
            inventory.update(jsonData.getJSONObject("user_items"));
            updateBonusStats();
            setChanged();
        }

        if (!jsonData.isNull("user_item_updates")) {
            // This model is built from the whole packet rather than from the user_item_updates
            // sub-object.
            InventoryUpdate iu = Model.create(InventoryUpdate.class, jsonData);
            inventory.updateInventory(iu);
        }

        if (!jsonData.isNull("unread_items")) {
            JSONArray json_unread_items = jsonData.getJSONArray("unread_items");
            inventory.updateUnreadItems(json_unread_items);
        }

        if (!jsonData.isNull("pinned_items")) {
            JSONArray json_pinned_items = jsonData.getJSONArray("pinned_items");
            inventory.updatePinnedItems(json_pinned_items);
        }

        if (!jsonData.isNull("equipment_locations")) {
            inventory.updateEquipmentLocation(jsonData.getJSONArray("equipment_locations"));
        }

        if (!jsonData.isNull("guild_info")) {
            // Created on the first guild_info and updated in place afterwards, so references held
            // elsewhere see the new values.
            if (guildInfo == null) {
                guildInfo = Model.create(GuildInfo.class, jsonData.getJSONObject("guild_info"));
            } else {
                guildInfo.update(jsonData.getJSONObject("guild_info"));
            }

            // Only a change of guild id marks the store changed for the final notification;
            // updates within the same guild do not mark it.
            if (guildInfo.previousGuildId != guildInfo.guildId) {
                setChanged();
            }
            SquidApplication.sharedApplication.playerGuildInfoChanged();
            // Runs after guildInfo is current because the lowland flag is derived from its war
            // fields.
            updateLowlandStatus();
        }

        if (!jsonData.isNull("user_group_mission_instances")) {
            if (userGroupMissionInstances == null) {
                userGroupMissionInstances = Model.create(UserGroupMissionInstances.class,
                        jsonData.getJSONObject("user_group_mission_instances"));
            } else {
                userGroupMissionInstances.update(jsonData.getJSONObject("user_group_mission_instances"));
            }
        }

        if (!jsonData.isNull("clan_stats")) {
            clanStats.update(jsonData.getJSONObject("clan_stats"));
        }

        if (!jsonData.isNull("channels")) {
            // Cleared before refilling so the list matches the packet exactly; an empty array
            // leaves no authorized channels.
            authorizedChannels.clear();
            JSONArray jcs = jsonData.getJSONArray("channels");
            for (int i = 0; i < jcs.length(); ++i) {
                authorizedChannels.add(jcs.getInt(i));
            }
        }

        // Unlike the other keys, a missing value does not keep the previous one: every packet
        // without regen_interval resets it to 300.
        if (!jsonData.isNull("regen_interval")) {
            regenInterval = jsonData.getInt("regen_interval");
        } else {
            regenInterval = 300;
        }

        if (!jsonData.isNull("couple_info")) {
            setCoupleProfile(jsonData.getJSONObject("couple_info"));
        }

        // When both keys arrive together, the land count is applied before the land details.
        if (!jsonData.isNull("total_number_of_lands")) {
            property.updateNumberOfLands(techTree, jsonData.getInt("total_number_of_lands"));
        }
        if(!jsonData.isNull("user_land")) {
            property.updateLands(jsonData.getJSONObject("user_land"));
        }

        if(!jsonData.isNull("user_buildings")) {
            // Buildings drive every unit and stat total, so both stat sets are rebuilt right
            // after; setChanged lets the final notification through.
            property.updateBuildings(jsonData.getJSONArray("user_buildings"));
            updateUnitStats();
            setChanged();
        }

        if (!jsonData.isNull("events_info")) {
            events.updateEvents(jsonData.getJSONArray("events_info"));
        }
        if (!jsonData.isNull("events_progress")) {
            events.updateProgress(jsonData.getJSONArray("events_progress"));
        }
        if (!jsonData.isNull("top_players_from_last_event")) {
            events.updateTopPlayersFromLastEvent(jsonData.getJSONArray("top_players_from_last_event"));
        }

        if (!jsonData.isNull("disable_happy_hour")) {
            disableHappyPeriod = jsonData.getBoolean("disable_happy_hour");
        }

        if (!jsonData.isNull("lowland_item_stats_buckets")) {
            inventory.updateLowlandStatsBuckets(jsonData.getJSONObject("lowland_item_stats_buckets"));
        }

        if (!jsonData.isNull("lowland_clan_stats_buckets")) {
            clanStats.updateLowlandStatsBuckets(jsonData.getJSONObject("lowland_clan_stats_buckets"));
        }

        // Skipped when the application has no reward manager, so in that case the count is not
        // kept anywhere.
        if (!jsonData.isNull("uncollected_rewards_count") && SquidApplication.sharedApplication.rewardManager != null) {
            SquidApplication.sharedApplication.rewardManager.setUncollectedRewardsCount(jsonData.getInt("uncollected_rewards_count"));
        }

        if (!jsonData.isNull("user_split_tests")) {
            updateUserSplitTests(jsonData.getJSONObject("user_split_tests"));
        }

        // Entries are merged by itemId, replacing any earlier config for the same item; items
        // missing from the packet keep their old entries.
        if (!jsonData.isNull("item_images_testing_config")) {
            JSONArray itemImagesJson = jsonData.getJSONArray("item_images_testing_config");
            for (int i = 0; i < itemImagesJson.length(); i++) {
                ItemImagesTestConfig conf = Model.create(ItemImagesTestConfig.class, itemImagesJson.getJSONObject(i));
                itemImagesTestingConfig.put(conf.itemId, conf);
            }
        }

        if (!jsonData.isNull("timer_item_points_conversion")) {
            JSONObject itemConversionJson = jsonData.getJSONObject("timer_item_points_conversion");
            // Each key and value is parsed as an Integer and merged into the sorted map, so a
            // non-numeric entry throws NumberFormatException. Example: {"5": 120} maps 5 to 120
            // and leaves the other keys untouched.
            if (itemConversionJson.length() > 0) {
                Iterator<String> conversionIterator = itemConversionJson.keys();
                while (conversionIterator.hasNext()) {
                    String k = conversionIterator.next();
                    timerItemPointsConversions.put(Integer.valueOf(k), Integer.valueOf(itemConversionJson.get(k).toString()));
                }
            }
        }

        if (!jsonData.isNull("email_meta")) {
            emailMeta = EmailMeta.create(jsonData.getJSONObject("email_meta"));
        }

        if (!jsonData.isNull("hide_competition_winners")) {
            hideCompetitionWinners = jsonData.getBoolean("hide_competition_winners");
        }

        if (!jsonData.isNull("account_deletion_request")) {
            accountDeletionRequest = Model.create(AccountDeletionRequest.class, jsonData.getJSONObject("account_deletion_request"));
        }

        // Each of these replaces the previous model with a new one built from the packet.
        if (!jsonData.isNull("cross_promo_campaign")) {
            crossPromoCampaign = Model.create(CrossPromoCampaign.class, jsonData.getJSONObject("cross_promo_campaign"));
        }

        if (!jsonData.isNull("incoming_cross_promo_campaign")) {
            incomingCrossPromoCampaign = Model.create(IncomingCrossPromoCampaign.class, jsonData.getJSONObject("incoming_cross_promo_campaign"));
        }

        // java.util.Observable delivers this only if setChanged ran since the last notification;
        // within this method that happens for user_items, for user_buildings or for a change of
        // guild id.
        notifyObservers();
    }

    /**
     * Updates the bank account json.
     * @param jsonData The new bank account json.
     * @throws RemoteClient.FriendlyException
     * @throws JSONException
     */
    public synchronized void updateBankAccount(JSONObject jsonData) throws RemoteClient.FriendlyException, JSONException {
        bankAccount.update(jsonData);

        notifyObservers();
    }

    /**
     * Updates the player's clan stats capacity
     *
     * @param clanItem the id of the item whose clan slot capacity the player is to inherit
     */
    public synchronized void updateClanStats(int clanItem) {
        Item itemType = techTree.getItem(clanItem);
        // Takes the item's clanSlot from the tech tree as the new maximum clan total; the id must
        // exist there, because the result is dereferenced directly.
        clanStats.updateMaxTotal(itemType.clanSlot);
    }

    /**
     * Update ongoing group mission instance with a given model.
     */
    public void updateGroupMissionInstance(GroupMissionInstance instance) {
        // A non-null instance creates the container on demand; a null instance with no container
        // has nothing to clear, so the method returns without notifying.
        if (userGroupMissionInstances == null && instance != null) {
            userGroupMissionInstances = new UserGroupMissionInstances();
        }
        if (userGroupMissionInstances == null) {
            return;
        }

        // Replaces the global slot only when the id matches the current global instance; anything
        // else, null included, goes to the group slot. Example: with global id 7, an incoming id 7
        // replaces it, id 9 becomes the group instance, and null clears the group instance.
        if (instance != null && userGroupMissionInstances.globalInstance != null
                && userGroupMissionInstances.globalInstance.id == instance.id) {
            userGroupMissionInstances.globalInstance = instance;
        } else {
            userGroupMissionInstances.groupInstance = instance;
        }
        notifyObservers();

    }

    /**
     * Update the GroupMissionTarget for a given GroupMissionInstance in
     * this.groupMissionTargets by instance Id if present. Otherwise, add it in.
     * If the target is null, the entry is removed.
     */
    public void updateGroupMissionTarget(int instanceId, GroupMissionTarget target) {
        synchronized(this) {
            if (target != null) {
                // A new id stores the given object. A known id copies into the existing object
                // through updateFromTarget, so callers holding the stored target see the change.
                if (!groupMissionTargets.containsKey(instanceId)) {
                    groupMissionTargets.put(instanceId, target);
                } else {
                    GroupMissionTarget existingTarget = groupMissionTargets.get(instanceId);
                    existingTarget.updateFromTarget(target);
                }
            } else {
                // Target is null. Removed the no longer needed entry
                groupMissionTargets.remove(instanceId);
            }
        }
        // Observers are notified after the lock is released.
        notifyObservers();
    }

    public void updateIncomingCrossPromoCampaign(IncomingCrossPromoCampaign incomingCrossPromoCampaign) {
    	this.incomingCrossPromoCampaign = incomingCrossPromoCampaign;
    }

    /**
     * Updates whether user is currently in lowlands war.
     */
    public void updateLowlandStatus() {
        // True only when guild info exists, warState equals 3, the active round has a matched
        // guild name and lowlandStatsOnly is set; any missing piece yields false.
        inLowlandWar = (guildInfo != null &&
            guildInfo.warState == 3 &&
            guildInfo.activeGuildWarRoundStatus != null &&
            guildInfo.activeGuildWarRoundStatus.matchedGuildName != null &&
            guildInfo.activeGuildWarRoundStatus.lowlandStatsOnly);
    }

    /** Set lowland units and stats.*/
    public void updateLowlandUnitStats() throws RemoteClient.FriendlyException {
        synchronized(this) {
            // Full rebuild: the totals are zeroed first so that buildings gone since the last call
            // no longer count.
            lowlandStats.units = 0L;
            lowlandStats.maxUnits = 0L;
            lowlandStats.spyUnits = 0L;
            lowlandStats.maxSpyUnits = 0L;
            lowlandStats.attack = 0L;
            lowlandStats.maxAttack = 0L;
            lowlandStats.defense = 0L;
            lowlandStats.maxDefense = 0L;
            lowlandStats.spyAttack = 0L;
            lowlandStats.maxSpyAttack = 0L;
            lowlandStats.spyDefense = 0L;
            lowlandStats.maxSpyDefense = 0L;

            // Sums only what property.getBuildings(1) returns, with homes skipped below, so these
            // totals cover a subset of allStats; net worth is not tracked here.
            for (Building b : property.getBuildings(1)) {

                int id = b.getId();
                ata.squid.core.models.tech_tree.Building building = techTree.getBuilding(id);
                if (building == null
                        || building instanceof ata.squid.core.models.tech_tree.Building.NonexistentBuilding) {
                    // A building unknown to the tech tree aborts the rebuild with a translated
                    // error that carries its id, and the totals summed so far stay partial.
                    throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_building_missing, id));
                }
                if (building.getType() == ata.squid.core.models.tech_tree.Building.Type.HOME) {
                    // Skip homes
                    continue;
                }
                BuildingStats stats = building.stats.get(b.getLevel());
                // A building counts toward units when it has unit attack or unit defense, and
                // toward spy units when it has either spy value; one with both kinds counts in
                // both.
                if (stats.unitAttack != 0 || stats.unitDefense != 0) {
                    lowlandStats.units += b.getUnitCount();
                    lowlandStats.maxUnits += stats.unitCap;
                }
                if (stats.unitSpyAttack != 0 || stats.unitSpyDefense != 0) {
                    lowlandStats.spyUnits += b.getUnitCount();
                    lowlandStats.maxSpyUnits += stats.unitCap;
                }
                // Example: level stats with attack 50 and unitAttack 10, 4 built units and unitCap
                // 6 add 50 + 40 = 90 to attack and 50 + 60 = 110 to maxAttack.
                lowlandStats.attack = stats.attack + b.getUnitCount() *
                        stats.unitAttack + lowlandStats.attack;
                lowlandStats.maxAttack = stats.attack + stats.unitCap *
                        stats.unitAttack + lowlandStats.maxAttack;
                lowlandStats.defense = stats.defense + b.getUnitCount() *
                        stats.unitDefense + lowlandStats.defense;
                lowlandStats.maxDefense = stats.defense + stats.unitCap *
                        stats.unitDefense + lowlandStats.maxDefense;
                lowlandStats.spyAttack = stats.spyAttack + b.getUnitCount() *
                        stats.unitSpyAttack + lowlandStats.spyAttack;
                lowlandStats.maxSpyAttack = stats.spyAttack + stats.unitCap *
                        stats.unitSpyAttack + lowlandStats.maxSpyAttack;
                lowlandStats.spyDefense = stats.spyDefense + b.getUnitCount() *
                        stats.unitSpyDefense + lowlandStats.spyDefense;
                lowlandStats.maxSpyDefense = stats.spyDefense + stats.unitCap *
                        stats.unitSpyDefense + lowlandStats.maxSpyDefense;
            }
        }
    }

    /**
     * Set group mission to be null so that it wouldn't be rendered on UI.
     * Also, send a notice to notify observers.
     * @param instanceId 
     */
    public void updateOnForfeitedGroupMissionInstance(int instanceId) {
        // Without a container there is nothing to clear.
        if (userGroupMissionInstances == null) {
            return;
        }
        synchronized (this) {
            // Both slots are checked, so an id held in both clears both; observers are notified
            // only when something was cleared.
            boolean updated = false;
            if (userGroupMissionInstances.groupInstance != null
                    && userGroupMissionInstances.groupInstance.id == instanceId) {
                userGroupMissionInstances.groupInstance = null;
                updated = true;
            }
            if (userGroupMissionInstances.globalInstance != null
                    && userGroupMissionInstances.globalInstance.id == instanceId) {
                userGroupMissionInstances.globalInstance = null;
                updated = true;
            }
            if (updated) {
                notifyObservers();
            }
        }
    }

    /**
     * Set players units and stats.
     */
    public void updateUnitStats() throws RemoteClient.FriendlyException {
        synchronized(this) {
            allStats.units = 0L;
            allStats.maxUnits = 0L;
            allStats.spyUnits = 0L;
            allStats.maxSpyUnits = 0L;
            allStats.attack = 0L;
            allStats.maxAttack = 0L;
            allStats.defense = 0L;
            allStats.maxDefense = 0L;
            allStats.spyAttack = 0L;
            allStats.maxSpyAttack = 0L;
            allStats.spyDefense = 0L;
            allStats.maxSpyDefense = 0L;
            allStats.netWorth = 0L;

            // Sums over all buildings, homes included, unlike the lowland pass.
            for (Building b : property.getBuildings()) {

                int id = b.getId();
                ata.squid.core.models.tech_tree.Building building = techTree.getBuilding(id);
                if (building == null
                        || building instanceof ata.squid.core.models.tech_tree.Building.NonexistentBuilding) {
                    throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_building_missing, id));
                }
                BuildingStats stats = building.stats.get(b.getLevel());
                if (stats.unitAttack != 0 || stats.unitDefense != 0) {
                    allStats.units += b.getUnitCount();
                    allStats.maxUnits += stats.unitCap;
                }
                if (stats.unitSpyAttack != 0 || stats.unitSpyDefense != 0) {
                    allStats.spyUnits += b.getUnitCount();
                    allStats.maxSpyUnits += stats.unitCap;
                }
                allStats.attack = stats.attack + b.getUnitCount() *
                        stats.unitAttack + allStats.attack;
                allStats.maxAttack = stats.attack + stats.unitCap *
                        stats.unitAttack + allStats.maxAttack;
                allStats.defense = stats.defense + b.getUnitCount() *
                        stats.unitDefense + allStats.defense;
                allStats.maxDefense = stats.defense + stats.unitCap *
                        stats.unitDefense + allStats.maxDefense;
                allStats.spyAttack = stats.spyAttack + b.getUnitCount() *
                        stats.unitSpyAttack + allStats.spyAttack;
                allStats.maxSpyAttack = stats.spyAttack + stats.unitCap *
                        stats.unitSpyAttack + allStats.maxSpyAttack;
                allStats.spyDefense = stats.spyDefense + b.getUnitCount() *
                        stats.unitSpyDefense + allStats.spyDefense;
                allStats.maxSpyDefense = stats.spyDefense + stats.unitCap *
                        stats.unitSpyDefense + allStats.maxSpyDefense;
                // Net worth adds the level's flat value and does not depend on unit counts.
                allStats.netWorth += stats.netWorth;
            }

            // Called inside the same lock so both stat sets always reflect the same buildings; its
            // own synchronized(this) re-enters the monitor this thread already holds.
            updateLowlandUnitStats();
        }
    }

    public void updateUserCrossPromoLinkCode(UserCrossPromoLinkCode userCrossPromoLinkCode) {
        this.userCrossPromoLinkCode = userCrossPromoLinkCode;
    }

    /**
     * Update user split tests with a JSONObject
     *
     * @param jsonSplitTests
     */
    public void updateUserSplitTests(JSONObject jsonSplitTests) throws JSONException, ModelException {
        // Merges into userSplitTests; tests missing from this object keep their stored entries.
        Iterator<String> keysIterator = jsonSplitTests.keys();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            // Each value must be a JSON object, or the cast throws ClassCastException.
            JSONObject value = (JSONObject) jsonSplitTests.get(key);
            UserSplitTest userSplitTest = Model.create(UserSplitTest.class, value);
            // baseName keeps the full name before any prefix keying, so
            // getSplitTestVariationBaseName can report which alternate image test is active.
            userSplitTest.baseName = userSplitTest.name;

            // If several tests in one object share the prefix, the last one iterated overwrites
            // the others under the shared key.
            if (userSplitTest.name.startsWith(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME)) {
                // Store user split tests for this type as a single unit
                userSplitTests.put(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME, userSplitTest);
            } else {
                userSplitTests.put(userSplitTest.name, userSplitTest);
            }
        }
    }

    @Override
    public String friendlyName() {
        // The name this store reports through ResponseHooks.Hook.
        return "account";
    }
}
