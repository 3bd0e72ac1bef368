/*
 * Keeps the castle slot model for one viewed profile and runs server actions (buy, equip, unequip,
 * recycle, upgrade) on the player's own castle. setActiveProfile or setActiveProfileToOwn builds a
 * map of SlotState objects keyed by equipment location and registers this manager as an observer
 * of each one. Slot updates arrive in update, which recomputes the count and stat difference of
 * pending changes and notifies this object's observers. Each action wraps a RemoteClient callback
 * in an rx Observable, applies the result to the SlotState in doOnNext, and moves a State value
 * whose transitions are pushed to observers. Every public action throws unless the own castle is
 * active, and returns silently unless the state is Idle or Error.
 */
package ata.squid.kaw.castle;

import android.util.Log;
import android.util.Pair;

import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.InventoryUpdateWithResult;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import rx.functions.Actions;

public class CastleManager extends Observable implements Observer {

    /**
     * Phases an action moves through; setState passes the new value to observers, and only Idle
     * and Error let a new action start.
     */
    enum State {
        Idle,
        Error,
        Updating,
        Buying,
        Equipping,
        Unequipping,
        Upgrading,
        Recycling;
    }

    /**
     * Sums of item bonuses, with each item's values going into either the flat or the percentage
     * fields depending on item.isPercentage.
     */
    public static class Stats {
        private long attack;
        private long attackPercent;
        private long defense;
        private long defensePercent;
        private long spyAttack;
        private long spyAttackPercent;
        private long spyDefense;
        private long spyDefensePercent;

        /**
         * Accumulator used by getCastleStats. Example: a flat item with attack 10 added to a fresh
         * Stats gives attack 10 and attackPercent 0.
         */
        final void add(Item item) {
            if (item.isPercentage) {
                attackPercent += item.attack;
                defensePercent += item.defense;
                spyAttackPercent += item.spyAttack;
                spyDefensePercent += item.spyDefense;
            } else {
                attack += item.attack;
                defense += item.defense;
                spyAttack += item.spyAttack;
                spyDefense += item.spyDefense;
            }
        }

        /**
         * Adds item and subtracts itemToBeRemoved, each on the side chosen by its own isPercentage
         * flag; item must be non-null, and a null itemToBeRemoved means nothing is subtracted.
         * Example: a pending flat item with attack 30 replacing an in-use flat item with attack 20
         * adds 10 to attack.
         */
        final void addDiff(Item item, Item itemToBeRemoved) {
            if (item.isPercentage) {
                attackPercent += item.attack;
                defensePercent += item.defense;
                spyAttackPercent += item.spyAttack;
                spyDefensePercent += item.spyDefense;
            } else {
                attack += item.attack;
                defense += item.defense;
                spyAttack += item.spyAttack;
                spyDefense += item.spyDefense;
            }

            if (itemToBeRemoved != null) {
                if (itemToBeRemoved.isPercentage) {
                    attackPercent -= itemToBeRemoved.attack;
                    defensePercent -= itemToBeRemoved.defense;
                    spyAttackPercent -= itemToBeRemoved.spyAttack;
                    spyDefensePercent -= itemToBeRemoved.spyDefense;
                } else {
                    attack -= itemToBeRemoved.attack;
                    defense -= itemToBeRemoved.defense;
                    spyAttack -= itemToBeRemoved.spyAttack;
                    spyDefense -= itemToBeRemoved.spyDefense;
                }
            }
        }

        /**
         * Only the four flat fields are compared; the percentage fields take no part.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Stats stats = (Stats) o;
            return this.attack == stats.attack &&
                    this.defense == stats.defense &&
                    this.spyAttack == stats.spyAttack &&
                    this.spyDefense == stats.spyDefense;
        };

        public long getAttack() {
            return this.attack;
        }

        public long getAttackPercent()  {
            return this.attackPercent;
        }

        public long getDefense() {
            return this.defense;
        }

        public long getDefensePercent() {
            return this.defensePercent;
        }

        public long getSpyAttack() {
            return this.spyAttack;
        }

        public long getSpyAttackPercent() {
            return this.spyAttackPercent;
        }

        public long getSpyDefense() {
            return this.spyDefense;
        }

        public long getSpyDefensePercent() {
            return this.spyDefensePercent;
        }

        /**
         * Unlike equals, this checks all eight fields, percentages included.
         */
        public boolean isEmpty() {
            return this.attack == 0 && this.defense == 0 && this.spyAttack == 0 && this.spyDefense == 0 && this.attackPercent == 0 && this.defensePercent == 0 && this.spyAttackPercent == 0 && this.spyDefensePercent == 0;
        }

        /**
         * Lists only the flat fields.
         */
        @Override
        public String toString() {
            return "Stats{" +
                    "attack=" + attack +
                    ", defense=" + defense +
                    ", spyAttack=" + spyAttack +
                    ", spyDefense=" + spyDefense +
                    '}';
        }
    }

    /**
     * Gold and nobility totals built by getUnappliedChangesCost; equals compares both fields.
     */
    static class Cost {
        long gold;
        int nobility;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Cost cost = (Cost) o;
            return this.gold == cost.gold &&
                    this.nobility == cost.nobility;
        };
    }

    /**
     * Holder idiom: INSTANCE is created when this nested class is first initialized, which the JVM
     * does once, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final CastleManager INSTANCE = new CastleManager();
    }


    private static final String TAG = "SNAYDE";

    /**
     * Last failure recorded by setErrorState; nothing in this class resets it, so it remains after
     * later actions succeed.
     */
    private Throwable error;

    private final SquidApplication core = SquidApplication.sharedApplication;

    /**
     * Set true only by setActiveProfileToOwn and false by setActiveProfile; checkIfOwn reads it
     * before every action.
     */
    private boolean isOwnCastle = false;

    /**
     * Keyed by Slot.equipmentLocation; null until a profile is set, which isProfileSet reports.
     */
    private Map<Integer, SlotState> slots;

    private State state = State.Idle;

    /**
     * Store castle items grouped by slot location, built once in the constructor and handed to
     * each SlotState when the own castle is loaded.
     */
    private final Map<Integer, List<Item>> storeItems;

    /**
     * Cached result of update; reset to 0 whenever a profile is set.
     */
    private int unappliedChangesCount;

    /**
     * Cached stat difference of pending changes, compared in update to decide whether to notify.
     */
    private Stats unappliedChangesStatsChange;

    /**
     * The Observable is cold: the purchase request of quantity 1 goes out only on subscription.
     * Success emits one null and completes, failure emits failure.makeException(), and doOnNext
     * then refreshes the slot's owned record from the inventory.
     */
    private rx.Observable<Void> buyItem(SlotState slotState, Item item) {
        return logBuyItem(item, rx.Observable.create(emitter -> {
            RemoteClient.Callback callback = new RemoteClient.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                    emitter.onNext(null);
                    emitter.onCompleted();
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    emitter.onError(failure.makeException());
                }
            };

            core.purchaseManager.buyItem(item.id, 1, callback);

        }, rx.Emitter.BackpressureMode.BUFFER).doOnNext(v -> {
            PlayerItem inventoryItem = core.accountStore.getInventory().getItem(item.id);
            slotState.updateOwned(item, inventoryItem);
        }));
    }

    /**
     * Throws rather than returning, so calling an action on another profile's castle is reported
     * to the caller, unlike a busy state, which is ignored.
     */
    private void checkIfOwn() {
        if (!isOwnCastle) {
            throw new IllegalStateException("Active castle is not own!");
        }
    }

    /**
     * The equipment location is read when the Observable is built; after the server confirms, the
     * slot's pending item is cleared and the item becomes the one in use.
     */
    private rx.Observable<Void> equipItem(SlotState slotState, Item item) {
        int equipmentLocation = slotState.slot.equipmentLocation;
        return logEquipItem(item, equipmentLocation, rx.Observable.create(emitter -> {
            RemoteClient.Callback callback = new RemoteClient.Callback<InventoryUpdate>() {
                @Override
                public void onSuccess(InventoryUpdate response) throws RemoteClient.FriendlyException {
                    emitter.onNext(null);
                    emitter.onCompleted();
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    emitter.onError(failure.makeException());
                }
            };

            core.userManager.equipItem(item.id, 0, 0, 1, equipmentLocation, callback);

        }, rx.Emitter.BackpressureMode.BUFFER).doOnNext(v -> {
            slotState.clearUnappliedAndSetInUse(item);
        }));
    }

    public static CastleManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Uses the location of the first restriction with id 0; get() throws NoSuchElementException
     * when an item has no such restriction.
     */
    private int getSlotLocation(Item item) {
        return Stream.of(item.restrictions)
                .filter(restriction -> restriction.id == 0)
                .findFirst().get().location;
    }

    /**
     * Logs the start on subscribe, the failure with its throwable, and completion; doOnTerminate
     * logs after either completion or error.
     */
    private <T> rx.Observable<T> log(rx.Observable<T> observable, String action) {
        return observable
                .doOnSubscribe(() -> Log.i(TAG, "action: " + action))
                .doOnError(error -> Log.e(TAG, "action failed: " + action, error))
                .doOnCompleted(() -> Log.i(TAG, "action done: " + action))
                .doOnTerminate(() -> Log.d(TAG, "action terminated: " + action));
    }

    /**
     * isOwn chooses both the location and destructionType sent to the server; on success the owned
     * record is refreshed, and for isOwn the slot's in-use item is cleared.
     */
    private rx.Observable<Void> recycleItem(SlotState slotState, Item item, boolean isOwn) {
        return logRecycleItem(item, rx.Observable.create(emitter -> {
            RemoteClient.Callback callback = new RemoteClient.Callback<InventoryUpdateWithResult>() {
                @Override
                public void onSuccess(InventoryUpdateWithResult response) throws RemoteClient.FriendlyException {
                    Log.d(TAG, "upgradeItem onSuccess=" + response);
                    emitter.onNext(null);
                    emitter.onCompleted();
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    emitter.onError(failure.makeException());
                }
            };

            // For isOwn the slot's location and destruction type 1 are sent; otherwise both values
            // are 0.
            int slot = isOwn ? slotState.slot.equipmentLocation : 0;
            int destructionType = isOwn ? 1 : 0;
            core.userManager.deconstructItem(item.id, destructionType, slot, callback);

        }, rx.Emitter.BackpressureMode.BUFFER).doOnNext(v -> {
            PlayerItem inventoryItem = core.accountStore.getInventory().getItem(item.id);
            slotState.updateOwned(item, inventoryItem);
            if (isOwn) {
                slotState.setInUse(null);
            }
        }));
    }

    /**
     * The error is stored before setState so observers that read getError while handling the Error
     * notification already see it.
     */
    private void setErrorState(Throwable e) {
        Log.w(TAG, "Error=", e);
        this.error = e;
        setState(State.Error);
    }

    /**
     * Returns early on an unchanged state, so observers see only transitions; setChanged is
     * required because java.util.Observable.notifyObservers does nothing unless the changed flag
     * is set.
     */
    private void setState(State newState) {
        if (this.state == newState) {
            return;
        }
        Log.d(TAG, "change state from " + this.state + " to " + newState);
        this.state = newState;
        setChanged();
        notifyObservers(newState);
    }

    /**
     * Compares item references, not ids. A slot counts as changed when it has a pending item object
     * that is not the one in use. A slot with nothing pending is unchanged.
     */
    private Stream<SlotState> slotsWithUnappliedChanges() {
        return Stream.of(slots)
                .map(entry -> entry.getValue())
                .filter(slotState -> slotState.getUnapplied() != null && slotState.getInUse() != slotState.getUnapplied());
    }

    /**
     * The in-use item id is read eagerly, so calling this on a slot with nothing in use throws
     * NullPointerException before any request; on success both pending and in-use items are
     * cleared.
     */
    private rx.Observable<Void> unequipItem(SlotState slotState) {
        int equipmentLocation = slotState.slot.equipmentLocation;
        int itemId = slotState.getInUse().id;
        return logUnequipItem(itemId, equipmentLocation, rx.Observable.create(emitter -> {
            RemoteClient.Callback callback = new RemoteClient.Callback<InventoryUpdate>() {
                @Override
                public void onSuccess(InventoryUpdate response) throws RemoteClient.FriendlyException {
                    emitter.onNext(null);
                    emitter.onCompleted();
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    emitter.onError(failure.makeException());
                }
            };

            core.userManager.unequipItem(itemId, 1, equipmentLocation, callback);

        }, rx.Emitter.BackpressureMode.BUFFER).doOnNext(v -> {
            slotState.clearUnappliedAndSetInUse(null);
        }));
    }

    /**
     * Uses the first entry of upgradeMap in that map's iteration order; get() throws when the map
     * is empty. On success the owned records of both the original and the upgraded item are
     * refreshed, and for isOwn the upgraded item from the tech tree becomes the one in use.
     */
    private rx.Observable<Void> upgradeItem(SlotState slotState, Item item, boolean isOwn) {
        Item.ConversionLookup lookup = Stream.of(item.upgradeMap)
                .map(entry -> entry.getValue())
                .findFirst().get();

        return logUpgradeItem(item, lookup, rx.Observable.create(emitter -> {
            RemoteClient.Callback callback = new RemoteClient.Callback<InventoryUpdateWithResult>() {
                @Override
                public void onSuccess(InventoryUpdateWithResult response) throws RemoteClient.FriendlyException {
                    Log.d(TAG, "upgradeItem onSuccess=" + response);
                    emitter.onNext(null);
                    emitter.onCompleted();
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    emitter.onError(failure.makeException());
                }
            };

            // Same isOwn rule as in recycleItem: location and type 1 for the own castle, 0 and 0
            // otherwise.
            int slot = isOwn ? slotState.slot.equipmentLocation : 0;
            int conversionId = lookup.conversionId;
            int destructionType = isOwn ? 1 : 0;
            core.userManager.upgradeItem(item.id, conversionId, destructionType, slot, callback);

        }, rx.Emitter.BackpressureMode.BUFFER).doOnNext(v -> {
            PlayerItem inventoryItem = core.accountStore.getInventory().getItem(item.id);
            slotState.updateOwned(item, inventoryItem);

            Item upgraded = core.techTree.getItem(lookup.itemId);

            slotState.updateOwned(upgraded, core.accountStore.getInventory().getItem(upgraded.id));
            if (isOwn) {
                slotState.setInUse(upgraded);
            }
        }));
    }

    void applyChanges() {
        checkIfOwn();
        // Calls in any state other than Idle or Error return without doing anything or
        // reporting. This keeps two server actions from running at once.
        if (this.state != State.Idle && this.state != State.Error) {
            return;
        }

        // The changed slots are copied into an array before subscription, so later pending edits
        // do not alter the set being applied.
        SlotState[] changedSlots = slotsWithUnappliedChanges().toArray(SlotState[]::new);
        // flatMap subscribes to each purchase without waiting for the previous one, and toList
        // holds every equip until all purchases have finished. Any error ends the chain and sets
        // Error; items bought before it stay owned but are not equipped. With no changed slots the
        // empty list moves the state from Buying through Equipping to Idle without any request.
        rx.Observable
                .from(changedSlots)
                // buy every pending item the player does not own, keeping its slot state so it can be equipped afterwards
                .flatMap(slotState -> slotState.getOwnUnapplied() != null ? rx.Observable.<Void>just(null) : buyItem(slotState, slotState.getUnapplied()), (slotState, v) -> slotState)
                .toList()
                .doOnSubscribe(() -> setState(State.Buying))
                .doOnCompleted(() -> setState(State.Equipping))
                .flatMap(boughtSlots -> rx.Observable.from(boughtSlots))
                .flatMap(slotState -> equipItem(slotState, slotState.getUnapplied()))
                .compose(observable -> logApplyChanges(observable))
                .doOnCompleted(() -> setState(State.Idle))
                .subscribe(Actions.empty(), e -> setErrorState((Throwable) e));
    }

    /**
     * Buys and then equips the same item in the same slot; if the purchase fails, equip is never
     * attempted and the state becomes Error.
     */
    void buy(SlotState slotState, Item item) {
        checkIfOwn();
        if (this.state != State.Idle && this.state != State.Error) {
            return;
        }

        buyItem(slotState, item)
                .doOnSubscribe(() -> setState(State.Buying))
                .doOnCompleted(() -> setState(State.Equipping))
                .flatMap(v -> equipItem(slotState, item))
                .doOnCompleted(() -> setState(State.Idle))
                .subscribe(Actions.empty(), e -> setErrorState(e));
    }

    /**
     * Equips an already owned item with no purchase step.
     */
    void equip(SlotState slotState, Item item) {
        checkIfOwn();
        if (this.state != State.Idle && this.state != State.Error) {
            return;
        }

        equipItem(slotState, item)
                .doOnSubscribe(() -> setState(State.Equipping))
                .doOnCompleted(() -> setState(State.Idle))
                .subscribe(Actions.empty(), e -> setErrorState(e));
    }

    /**
     * Sums only in-use items through Stats.add; pending items are ignored. A profile must be set
     * first, since slots is null before that.
     */
    public Stats getCastleStats() {
        return Stream.of(slots)
                .map(entry -> entry.getValue())
                .map(slotState -> slotState.getInUse())
                .filter(item -> item != null)
                .collect(Stats::new, Stats::add);
    }

    Throwable getError() {
        return this.error;
    }

    /**
     * Returns null for a location that has no SlotState.
     */
    SlotState getSlotState(int slot) {
        return this.slots.get(slot);
    }

    State getState() {
        return this.state;
    }

    /**
     * Only pending items the player does not own add to the price. pointsCost is summed into
     * nobility. Example: two unowned items at 100 gold each plus one owned item give gold 200.
     */
    Cost getUnappliedChangesCost() {
        // getOwnUnapplied returning null is what marks a pending item as not owned.
        return slotsWithUnappliedChanges().collect(Cost::new, (cost, slotState) -> {
            PlayerItem inventoryItem = slotState.getOwnUnapplied();
            if (inventoryItem == null) {
                cost.gold += slotState.getUnapplied().cost;
                cost.nobility += slotState.getUnapplied().pointsCost;
            }
        });
    }

    int getUnappliedChangesCount() {
        return this.unappliedChangesCount;
    }

    Stats getUnappliedChangesStatsChange() {
        return this.unappliedChangesStatsChange;
    }

    boolean isActiveCastleOwn() {
        return this.isOwnCastle;
    }

    boolean isProfileSet() {
        return this.slots != null;
    }

    /**
     * Public wrappers that each give log a description built from the involved item ids and slot
     * locations.
     */
    public rx.Observable logApplyChanges(rx.Observable observable) {
        return log(observable, "applying changes");
    }

    public rx.Observable logBuyItem(Item item, rx.Observable observable) {
        return log(observable, "buying item " + item.id);
    }

    public rx.Observable logEquipItem(Item item, int slot, rx.Observable observable) {
        return log(observable, "equipping item " + item.id + " to " + slot);
    }

    public rx.Observable logRecycleItem(Item item, rx.Observable observable) {
        return log(observable, "recycling item " + item.id);
    }

    public rx.Observable logUnequipItem(int itemId, int slot, rx.Observable observable) {
        return log(observable, "unequipping item " + itemId + " from " + slot);
    }

    public rx.Observable logUpgradeItem(Item item, Item.ConversionLookup lookup, rx.Observable observable) {
        return log(observable, "upgrading item " + item.id + " to " + lookup.itemId);
    }

    /**
     * Recycles the item; see recycleItem for how isOwn changes the request and the slot update.
     */
    void recycle(SlotState slotState, Item item, boolean isOwn) {
        checkIfOwn();
        if (this.state != State.Idle && this.state != State.Error) {
            return;
        }

        recycleItem(slotState, item, isOwn)
                .doOnSubscribe(() -> setState(State.Recycling))
                .doOnCompleted(() -> setState(State.Idle))
                .subscribe(Actions.empty(), e -> setErrorState(e));
    }

    /**
     * Looks each equipped item up in the tech tree, keeps castle items, sorts them and keys them
     * by slot location. Every Slot value then gets a SlotState holding its equipped item or null,
     * with this manager as observer. The cached pending totals are reset and the castle is marked
     * as not own, so actions throw until setActiveProfileToOwn is called.
     */
    public void setActiveProfile(Profile profile) {
        Map<Integer, Item> items = Stream.of(profile.equippedItems)
                .map(equipItem -> core.techTree.getItem(equipItem.id))
                .filter(item -> item.getSortType() == Item.SortType.CASTLE_ITEM)
                .sorted()
                .collect(Collectors.toMap(item -> getSlotLocation(item)));

        // Iterating Slot.values() means the map has an entry for every slot, even those with
        // nothing equipped.
        this.slots = Stream.of(Slot.values())
                .map(slot -> {
                    Item equippedItem = items.get(slot.equipmentLocation);
                    SlotState slotState = new SlotState(slot, equippedItem);
                    return slotState;
                })
                .peek(state -> state.addObserver(this))
                .collect(Collectors.toMap(slot -> slot.slot.equipmentLocation));
        this.unappliedChangesCount = 0;
        this.unappliedChangesStatsChange = new Stats();
        this.isOwnCastle = false;
    }

    public void setActiveProfileToOwn() {
        // Items whose slot location is 0 or less are dropped; the rest become pairs of tech-tree
        // item and inventory record, sorted by item order and grouped by location, so each slot
        // gets its owned items, or null when it has none.
        Map<Integer, List<Pair<Item, PlayerItem>>> items = Stream.of(core.accountStore.getInventory().getItems(Item.SortType.CASTLE_ITEM))
                .filter(item -> getSlotLocation(item.getKey()) > 0)
                .map(item -> new Pair<Item, PlayerItem>(item.getKey(), item.getValue()))
                .sorted((o1, o2) -> o1.first.compareTo(o2.first))
                .collect(Collectors.groupingBy(pair -> getSlotLocation(pair.first)));

        this.slots = Stream.of(Slot.values())
                .map(slot -> {
                    List<Pair<Item, PlayerItem>> ownItems = items.get(slot.equipmentLocation);
                    // Store items for the same location let the SlotState offer items the player
                    // does not own yet.
                    List<Item> availableItems = this.storeItems.get(slot.equipmentLocation);
                    SlotState slotState = new SlotState(slot, ownItems, availableItems);
                    return slotState;
                })
                .peek(state -> state.addObserver(this))
                .collect(Collectors.toMap(slot -> slot.slot.equipmentLocation));
        this.unappliedChangesCount = 0;
        this.unappliedChangesStatsChange = new Stats();
        this.isOwnCastle = true;
    }

    /**
     * Removes the in-use item from the slot; the slot must have an item in use.
     */
    void unequip(SlotState slotState) {
        checkIfOwn();
        if (state != State.Idle && state != State.Error) {
            return;
        }

        unequipItem(slotState)
                .doOnSubscribe(() -> setState(State.Unequipping))
                .doOnCompleted(() -> setState(State.Idle))
                .subscribe(Actions.empty(), e -> setErrorState(e));
    }

    @Override
    public void update(Observable observable, Object o) {
        // recompute the pending changes whenever a slot reports an update
        Stats difference = new Stats();
        // peek adds each slot's difference and count forces the stream. Example: slot A empty with
        // pending attack 5, slot B replacing attack 20 by 30, gives count 2 and attack +15.
        int count = (int) slotsWithUnappliedChanges()
                .peek(slot -> difference.addDiff(slot.getUnapplied(), slot.getInUse()))
                .count();

        // Skips notification when neither the count nor the stat difference has changed.
        if (count == this.unappliedChangesCount && difference.equals(this.unappliedChangesStatsChange)) {
            return;
        }

        this.unappliedChangesCount = count;
        this.unappliedChangesStatsChange = difference;

        // During an action the caches still update, but observers are told only in Idle or Error;
        // this notification carries no argument, unlike the State sent by setState.
        if (this.state == State.Idle || this.state == State.Error) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Upgrades the item through its first conversion; see upgradeItem for the isOwn handling.
     */
    void upgrade(SlotState slotState, Item item, boolean isOwn) {
        checkIfOwn();
        if (this.state != State.Idle && this.state != State.Error) {
            return;
        }

        upgradeItem(slotState, item, isOwn)
                .doOnSubscribe(() -> setState(State.Upgrading))
                .doOnCompleted(() -> setState(State.Idle))
                .subscribe(Actions.empty(), e -> setErrorState(e));
    }

    /**
     * Runs on the first getInstance call and reads core.techTree, so
     * SquidApplication.sharedApplication and its tech tree must exist by then; getSlotLocation
     * throws if a store item lacks a restriction with id 0.
     */
    private CastleManager() {
        this.storeItems = Stream.of(core.techTree.getActiveItemsForSortType(Item.SortType.CASTLE_ITEM))
                .sorted()
                .collect(Collectors.groupingBy(item -> getSlotLocation(item)));
    }
}
