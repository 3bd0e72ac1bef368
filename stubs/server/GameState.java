// Stands in for the game's server: its in-memory game state (players, a guild, items, buildings, lands, chat) and the JSON built from it.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public final class GameState {
    /** Item ids of the tech tree: {id, Item.Type ordinal, gold cost, points cost, equipment location}. */
    static final int[][] ITEMS = {
            {1, 14, 0, 0, 0},
            {101, 7, 0, 5, 0}, {102, 6, 0, 2, 0}, {103, 9, 0, 0, 0}, {104, 9, 0, 10, 0}, {105, 9, 0, 10, 0},
            {106, 9, 0, 10, 0}, {107, 1, 0, 20, 0}, {108, 22, 0, 15, 0}, {109, 9, 0, 1, 0},
            {201, 2, 500, 0, 0}, {202, 3, 500, 0, 0}, {203, 4, 800, 0, 0}, {204, 5, 800, 0, 0},
            {301, 13, 1000, 0, 1}, {302, 13, 1500, 0, 2}, {303, 13, 0, 25, 14},
            {401, 9, 800, 0, 0}, {402, 9, 0, 0, 0}, {403, 9, 300, 0, 0}, {404, 9, 600, 0, 0}, {2, 1, 0, 0, 0}, {3, 1, 0, 0, 0}, {4, 1, 0, 0, 0},
            {304, 13, 0, 0, 1}, {305, 13, 0, 0, 2}, {501, 16, 0, 0, 0}, {502, 9, 0, 0, 0}, {110, 8, 0, 0, 0}, {111, 12, 0, 0, 0},
            {112, 6, 0, 0, 0}};
    /** Further keys of some items: box 501 (collection pack 1, opened with one key 502), the key, equipment 302 that
     *  transmutes into 305, spell 110 that 3 mithril (104, R.string.mithril_item_id) cast for an hour, and speaker 112
     *  that the marketplace sells for 2 of material 109. */
    static final Map<Integer, JsonObject> ITEM_KEYS = Map.of(
            501, o("collection_pack_id", 1, "box_cost_type", 1, "box_cost_item_id", 502, "box_cost_amount", 1),
            502, o("box_ids", a(501)),
            302, o("transmute_to_id", 305),
            110, o("sort_type", 16, "attack", 10, "lifetime", 3600,
                    "conversion_map", o("1", o("output_count", 1, "input_items", a(o("item_id", 104, "count", 3))))),
            112, o("default_conversion_id", 1, "conversion_map", o("1", o("output_count", 1, "input_items", a(o("item_id", 109, "count", 2))))));
    /** Bundles sold for points, each bought once: {id, points cost, then item id and count pairs}. */
    static final int[][] BUNDLES = {{1, 30, 107, 1, 201, 3}, {2, 80, 104, 10}};
    /** Collection pack 1 gives all of its rewards: {item id, count, rarity (1 common .. 4 ultra)}. */
    static final int[][] PACK = {{201, 2, 1}, {103, 1, 2}};
    /** The tutorial's banners ({item id, attack, defense}), one of which a new player picks. */
    static final int[][] BANNERS = {{2, 2000, 1000}, {3, 1500, 1500}, {4, 1000, 2000}};
    /** Castle furnishings and enchantable equipment (301 enchants into 304): {id, base id, level, slot, next level's id (0 at the top), upgrade material id and count, recycle reward id and count}. */
    static final int[][] CASTLE = {{401, 401, 1, 14, 402, 109, 2, 109, 1}, {402, 401, 2, 14, 0, 0, 0, 109, 3}, {403, 403, 1, 18, 0, 0, 0, 109, 1}, {404, 404, 1, 14, 0, 0, 0, 109, 1},
            {301, 301, 1, 1, 304, 109, 2, 109, 1}, {304, 301, 2, 1, 0, 0, 0, 109, 1}};
    /** Building ids of the tech tree ({id, gold cost of level 1}); the tutorial builds 2, 3, 4 and 5. */
    static final int[][] BUILDINGS = {{1, 100}, {2, 200}, {3, 200}, {4, 300}, {5, 300}, {6, 400}};
    /** Officer roles of a guild and the points one more place in each costs; each starts with one place and can grow to three. */
    static final Map<Integer, Integer> ROLE_COSTS = Map.of(110, 50, 120, 40, 130, 30, 140, 20, 150, 10, 160, 10, 170, 10);
    static final int MAX_ROLE_LIMIT = 3;
    static final int MAX_BUILDING_LEVEL = 3, WORLDS = 3, LANDS = 25, LAND_COST = 100;

    final Map<Integer, Player> players = new LinkedHashMap<>();
    final Map<Integer, Guild> guilds = new LinkedHashMap<>();
    final List<JsonObject> globalChat = new ArrayList<>(), guildChat = new ArrayList<>(), clanChat = new ArrayList<>(), groupAnnouncements = new ArrayList<>();
    final List<JsonObject> privateMessages = new ArrayList<>(), gifts = new ArrayList<>(), notices = new ArrayList<>();
    final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
    final Map<Integer, List<JsonObject>> walls = new LinkedHashMap<>();
    final Map<Integer, List<JsonObject>> groupChats = new LinkedHashMap<>();
    final Map<Integer, JsonObject> trades = new LinkedHashMap<>(), tradeUpdates = new LinkedHashMap<>(); // by trade id, by update id
    final List<JsonObject> pastWars = new ArrayList<>(), warRounds = new ArrayList<>();
    int nextId = 1000;
    /** Push tokens by player, and the notification batches the client acknowledged. */
    public final Map<Integer, String> pushTokens = new LinkedHashMap<>();
    public final List<Integer> acknowledgedBatches = new ArrayList<>();
    /** Support tickets by the support backend's product user id: {id, status, messages [{id, timestamp, status, type, content}]}. */
    public final Map<Long, JsonArray> tickets = new LinkedHashMap<>();
    final Map<Integer, JsonObject> userQuests = new LinkedHashMap<>(); // user quest id -> user quest, of every player
    final Set<Integer> eventRewardClaimed = new LinkedHashSet<>(); // players who claimed hunt event 1's reward
    final Map<Integer, Set<Integer>> competitionLevels = new LinkedHashMap<>(); // player -> competition 1 levels collected
    final Map<String, Boolean> magicLinks = new LinkedHashMap<>(); // e-mail link token -> used
    final Set<Integer> webDeviceRemoved = new LinkedHashSet<>(); // players who removed their linked web browser
    /** The startup notice ({type, text, ...}) the next login packet carries, queued by a test; sent once. */
    public JsonObject startupNotice;
    /** The outgoing cross-promotion campaign ({id, name, description}) every login packet carries while set. */
    public JsonObject crossPromoCampaign;
    /** The incoming campaign of a partner game ({campaign_id, game_id, redeemed: false}) that login packets carry while set, and the codes the partner issued for it. */
    public JsonObject incomingCampaign;
    public final Set<String> campaignCodes = new LinkedHashSet<>();
    /** The rewarded video placements (name -> {can_watch, can_skip, available_watches, max_watches, next_watch_time}) that login packets carry. */
    public JsonObject rewardedVideoPlacements = o("booster", o("can_watch", true, "can_skip", false, "available_watches", 3, "max_watches", 3));
    /** The codes sent to players (as their mail brings them) by the request token the client holds, and what each one confirms. */
    public final Map<String, String> codes = new LinkedHashMap<>();
    final Map<String, Supplier<Player>> confirms = new LinkedHashMap<>();
    final Map<String, Integer> linkedTokens = new LinkedHashMap<>(); // refresh token of a player given up by a link -> the player kept

    static final class Player {
        int id, avatarId = 1, avatarType = 1, classId, guildId, role, fightsWon, fightsLost, missions, noticesLastViewedId;
        String name, status = "", bio = "", refreshToken, accessToken, login, password, facebookUser; // login: the account's e-mail (or name)
        long balance = 5000, points = 50, vault, lastRegen = now();
        boolean tutorialDone = true;
        final Items items = new Items();
        final Map<Integer, Integer> equipped = new TreeMap<>(); // location -> item id
        final Map<Long, int[]> buildings = new TreeMap<>(); // world * 2^32 + location -> {id, level, units}
        final long[] lands = new long[WORLDS];
        final Set<Integer> follows = new LinkedHashSet<>(), allies = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Set<Integer> individualRounds = new LinkedHashSet<>(); // war rounds signed up for alone
        final Set<String> devices = new LinkedHashSet<>(); // devices that signed in with a code
        final Set<Integer> bundles = new LinkedHashSet<>(); // bundles bought
        JsonObject redeemed; // the incoming campaign as this player redeemed it
        final Map<Integer, Integer> achievements = new TreeMap<>();
        final Map<Integer, Long> expires = new TreeMap<>(); // active spell -> its expire date
        final Map<Integer, Integer> mastery = new TreeMap<>(); // mission id -> mastery percent
        final Map<String, Integer> record = new TreeMap<>(); // battle record as the profile names it ("scouts_won_defensive") -> count
        final Map<Integer, JsonObject> rewards = new LinkedHashMap<>(), repeatRewards = new LinkedHashMap<>(); // inbox id -> reward
        final List<JsonObject> rewardHistory = new ArrayList<>();
        final Set<Integer> pins = new LinkedHashSet<>(); // items pinned in the showcase
        int lastViewedWorld = 1, showcaseFilter, showcaseSort;
        boolean showcaseSortIncreasing;
        final Map<Long, Long> checked = new TreeMap<>(); // equipment slot (world * 2^32 + location) -> when the player last looked at it
        final Map<Integer, Long> groupsRead = new TreeMap<>(); // group id -> the last message of its chat the player read
    }

    /** A player's items (id -> count), with the time each one's count last changed, its "last_modified". */
    static final class Items extends TreeMap<Integer, Integer> {
        final Map<Integer, Long> changed = new TreeMap<>();

        @Override
        public Integer put(Integer id, Integer count) {
            changed.put(id, now());
            return super.put(id, count);
        }

        @Override
        public Integer merge(Integer id, Integer count, BiFunction<? super Integer, ? super Integer, ? extends Integer> f) {
            changed.put(id, now());
            return super.merge(id, count, f);
        }

        @Override
        public Integer remove(Object id) {
            changed.put((Integer) id, now());
            return super.remove(id);
        }
    }

    static final class Guild {
        int id, ownerId, joinPolicy, autoKickTime;
        long requiredStats;
        String name, description, topic = "";
        boolean allowJoin = true;
        final Set<Integer> requests = new LinkedHashSet<>(), invites = new LinkedHashSet<>();
        JsonObject warRequest, war; // the challenge or war this guild shares with its opponent
        final Set<Integer> warJoined = new LinkedHashSet<>(), rounds = new LinkedHashSet<>(); // members who joined the war; war rounds signed up for
        final Set<Integer> silenced = new LinkedHashSet<>();
        JsonObject happyPeriod; // the last happy period a member bought; a new one extends it while it runs
        final Map<Integer, String> titles = new TreeMap<>(); // member -> title
        final Map<Integer, Integer> roleLimit = new TreeMap<>(ROLE_COSTS.keySet().stream().collect(java.util.stream.Collectors.toMap(r -> r, r -> 1)));
    }

    GameState() {
        Player me = player(1, "Aldric", 2);
        me.refreshToken = "rt-1";
        me.login = "Aldric";
        me.password = "secret";
        me.items.put(101, 3);
        me.items.put(102, 5);
        me.items.put(201, 10);
        me.items.put(202, 10);
        me.items.put(401, 2);
        me.items.put(109, 3);
        me.items.put(104, 5);
        me.items.put(302, 1);
        me.items.put(501, 1);
        me.items.put(502, 1);
        me.equipped.put(18, 403);
        me.equipped.put(1, 301);
        me.achievements.put(21, 1);
        me.lands[0] = 0b111111;
        build(me, 1, 1, 1, 2, 10);
        build(me, 1, 2, 2, 1, 5);
        build(me, 1, 4, 3, 1, 5);
        me.follows.add(2);
        startQuest(me, 1, 1);
        me.allies.add(3);
        // reward items: {reward_type (1 item, 2 points, 3 gold), reward_id, count}
        me.rewards.put(++nextId, reward("user_reward_inbox_id", nextId, "Welcome gift", "Gold and food for your kingdom.",
                new int[][]{{3, 0, 500}, {1, 102, 2}}, "expire_date", now() + 3 * 86400));
        me.repeatRewards.put(++nextId, reward("user_repeat_reward_inbox_id", nextId, "Daily supplies", "Come back every day.",
                new int[][]{{1, 101, 1}}, "next_collect_time", now() - 60));
        me.repeatRewards.get(nextId).addProperty("final_collect_time", now() + 7 * 86400);
        // Aldric offered Cedric two 201 and Cedric answered with one 202: the trade waits for Aldric
        JsonObject trade = o("id", ++nextId, "status", 4, "initializer_user_id", 1, "receiver_user_id", 3,
                "items", a(o("item_id", 201, "count", 2, "user_id", 1), o("item_id", 202, "count", 1, "user_id", 3)));
        trades.put(nextId, trade);
        for (int status : new int[]{1, 4}) {
            tradeUpdates.put(++nextId, o("trade_id", trade.get("id").getAsInt(), "new_status", status));
            privateMessages.add(o("id", ++nextId, "from_user_id", status == 1 ? 1 : 3, "to_user_id", status == 1 ? 3 : 1,
                    "timestamp", now() - 120, "message_type", 4, "message", "", "trade_update_id", nextId - 1, "read", true));
        }
        me.rewardHistory.add(o("date_collected", now() - 86400, "reward_inbox_result", reward("user_reward_inbox_id", ++nextId,
                "Guild bonus", "For the guild's first war.", new int[][]{{2, 0, 5}}, "expire_date", null)));
        Player other = player(2, "Brienne", 1);
        other.refreshToken = "rt-2"; // a second player who can log in, with no account yet
        other.items.put(201, 4);
        other.items.put(111, 1); // a permanent public item, shown in her showcase
        other.items.put(102, 5); // speakers, which her world chat messages take
        other.lands[0] = 0b11;
        other.follows.add(1); // Brienne follows Aldric back: they are friends
        build(other, 1, 1, 2, 1, 5);
        player(3, "Cedric", 0).items.put(202, 2);
        players.get(3).items.put(102, 5); // speakers, which his guild's announcements take
        players.get(3).facebookUser = "fb-cedric"; // Cedric signs in with Facebook
        build(players.get(3), 1, 1, 2, 1, 5);
        player(4, "Dagny", 0);
        Guild guild = new Guild();
        guild.id = 1;
        guild.name = "Iron Wolves";
        guild.description = "A guild of the north.";
        guild.ownerId = 1;
        guilds.put(guild.id, guild);
        players.get(1).guildId = 1;
        players.get(1).role = 1;
        players.get(2).guildId = 1;
        players.get(2).role = 3;
        guild.requests.add(4);
        Guild hawks = new Guild();
        hawks.id = 2;
        hawks.name = "Red Hawks";
        hawks.description = "Raiders of the south.";
        hawks.ownerId = 3;
        guilds.put(hawks.id, hawks);
        players.get(3).guildId = 2;
        players.get(3).role = 1;
        // Red Hawks challenge Iron Wolves; an earlier war between them is over; a war round takes signups
        hawks.warRequest = guild.warRequest = o("id", ++nextId, "requesting_guild_id", 2, "requesting_guild_name", hawks.name,
                "accepting_guild_id", 1, "accepting_guild_name", guild.name, "accepting_votes_required", 1, "start_date", now() + 3600,
                "end_date", now() + 3600 + 86400, "expire_date", now() + 12 * 3600, "lock_roster", false);
        JsonObject past = war(++nextId, hawks, guild, now() - 3 * 86400, 86400, false);
        past.addProperty("winning_guild_id", 1);
        past.addProperty("accepting_guild_plunder", 1200);
        past.addProperty("accepting_guild_fights_won", 3);
        past.addProperty("requesting_guild_plunder", 400);
        past.addProperty("requesting_guild_fights_won", 1);
        pastWars.add(past);
        hawks.invites.add(1);
        notices.add(inviteNotice(players.get(3), hawks, 1, now() - 120));
        warRounds.add(o("id", 1, "type", 1, "name", "Round 1", "season_name", "Spring Season", "description", "Guilds of two or more fight for rating.",
                "signup_end_date", now() + 6 * 3600, "start_date", now() + 8 * 3600, "end_date", now() + 32 * 3600, "min_guild_size", 2, "max_guild_size", 50));
        warRounds.add(o("id", 2, "type", 2, "name", "Opening round", "season_name", "Winter Season", "description", "The first round of the winter.",
                "signup_end_date", now() - 5 * 86400, "start_date", now() - 4 * 86400, "end_date", now() - 3 * 86400, "min_guild_size", 2, "max_guild_size", 50));
        globalChat.add(message(2, "Welcome to the realm!", 0));
        guildChat.add(message(1, "Guild meeting at dawn.", 1));
        privateMessages.add(o("id", ++nextId, "from_user_id", 2, "to_user_id", 1, "timestamp", now() - 60,
                "message_type", 1, "message", "Hello, neighbour!", "trade_update_id", 0, "read", false));
        gifts.add(o("gift_id", ++nextId, "user_id", 2, "to_user_id", 1, "item_id", 202, "message", "For your walls",
                "is_online", 1, "username", "Brienne", "is_friend", true, "is_followed", true));
        notices.add(o("id", ++nextId, "timestamp", now() - 300, "type", 1, "data", "Welcome back to the kingdom!"));
        walls.put(1, new ArrayList<>(List.of(o("id", ++nextId, "sender_id", 2, "sender_username", "Brienne",
                "comment", "Good luck in the next war!", "timestamp", now() - 600, "user_data", avatar(players.get(2))))));
        int pact = ++nextId; // the group Brienne made with Aldric and Cedric, who answered her
        groups.put(pact, o("id", pact, "name", "Northern Pact", "owner_id", 2, "members", players(List.of(2, 1, 3))));
        groupChats.put(pact, new ArrayList<>(List.of(
                o("id", ++nextId, "timestamp", now() - 50, "user_id", 2, "username", "Brienne", "avatar_id", 1, "message", "Ride with me against the Red Hawks?", "message_type", 0, "group_id", pact),
                o("id", ++nextId, "timestamp", now() - 40, "user_id", 3, "username", "Cedric", "avatar_id", 1, "message", "Ready when you are.", "message_type", 0, "group_id", pact))));
    }

    private Player player(int id, String name, int classId) {
        Player p = new Player();
        p.id = id;
        p.name = name;
        p.classId = classId;
        p.accessToken = "at-" + id;
        players.put(id, p);
        return p;
    }

    static void build(Player p, int world, long location, int id, int level, int units) {
        p.buildings.put(((long) world << 32) + location, new int[]{id, level, units});
        p.lands[world - 1] |= location;
    }

    /** A guest: a player without a name who has the tutorial ahead. */
    Player newPlayer() {
        Player p = player(++nextId, null, 0);
        p.refreshToken = "rt-" + p.id;
        p.tutorialDone = false;
        p.balance = 1000;
        p.points = 10;
        return p;
    }

    Player byToken(String token) {
        for (Player p : players.values()) if (token != null && token.equals(p.accessToken)) return p;
        return null;
    }

    Player byRefresh(String token) {
        if (linkedTokens.containsKey(token)) return players.get(linkedTokens.get(token));
        for (Player p : players.values()) if (token != null && token.equals(p.refreshToken)) return p;
        return null;
    }

    Player byName(String name) {
        for (Player p : players.values()) if (name != null && name.equalsIgnoreCase(p.name)) return p;
        return null;
    }

    Player byLogin(String login) {
        for (Player p : players.values()) if (login != null && login.equalsIgnoreCase(p.login)) return p;
        return null;
    }

    Player byFacebook(String user) {
        for (Player p : players.values()) if (user != null && user.equals(p.facebookUser)) return p;
        return null;
    }

    /** The Facebook user an access token of the Facebook stand-in was made for ("user:random"). */
    static String facebookUser(String token) {
        return token == null ? null : token.split(":")[0];
    }

    /** Sends a code for what confirm does: a new request (token null), or a new code for a request sent before. */
    JsonObject sendCode(String token, Supplier<Player> confirm) {
        if (token == null) confirms.put(token = "rat-" + ++nextId, confirm);
        else if (!confirms.containsKey(token)) throw new GameServer.Failure(400, "This request has expired. Please start again.");
        codes.put(token, String.valueOf(100000 + ++nextId));
        return o("request_auth_token", token, "code_expiration_time", now() + 600);
    }

    /** Does what the request's code confirms when the code is the one sent, and gives its player. */
    Player confirm(String token, String code) {
        if (code == null || !code.equals(codes.get(token))) throw new GameServer.Failure(400, "That code is not right. Please check it and try again.");
        codes.remove(token);
        return confirms.remove(token).get();
    }

    /** Links the sign-ins of p and other (account, Facebook, refresh token) into the one of them kept; the other player is given up. */
    void link(Player p, Player other, int keepId) {
        Player keep = keepId == other.id ? other : p, drop = keep == p ? other : p;
        if (keep == drop) return;
        if (keep.login == null) {
            keep.login = drop.login;
            keep.password = drop.password;
        }
        if (keep.facebookUser == null) keep.facebookUser = drop.facebookUser;
        linkedTokens.replaceAll((token, id) -> id == drop.id ? keep.id : id);
        if (drop.refreshToken != null) linkedTokens.put(drop.refreshToken, keep.id);
        drop.login = drop.password = drop.facebookUser = drop.refreshToken = drop.accessToken = null;
    }

    /** The notice of guild g's invitation of player to, which from sent at the given time; it reaches that player alone. */
    JsonObject inviteNotice(Player from, Guild g, int to, long at) {
        return o("id", ++nextId, "timestamp", at, "type", 17, "to_user_id", to, "data", o("message", from.name + " invites you to join " + g.name + ".",
                "invite_id", to, "guild_name", g.name, "from_username", from.name, "from_user_id", from.id, "guild_id", g.id,
                "guild_avatar_id", 0, "expire_date", now() + 86400));
    }

    /** Leaves player to the notice, now, of the given type (and espionage subtype) with the data its class reads, and pushes it to that player. */
    void leaveNotice(int to, int type, int subtype, JsonObject data) {
        leaveNotice(o("id", ++nextId, "timestamp", now(), "type", type, "instance_subtype", subtype, "to_user_id", to, "data", data));
    }

    /** Keeps notice n with the others, for its to_user_id alone, and pushes it to that player. */
    void leaveNotice(JsonObject n) {
        notices.add(n);
        PushSocket.notice(n);
    }

    Player get(int id) {
        Player p = players.get(id);
        if (p == null) throw new GameServer.Failure(404, "That player does not exist.");
        return p;
    }

    /** Whether player b is in player a's clan (a hired b, or b hired a) or is a. */
    boolean clan(int a, int b) {
        return a == b || get(a).allies.contains(b) || get(b).allies.contains(a);
    }

    Guild guild(int id) {
        Guild g = guilds.get(id);
        if (g == null) throw new GameServer.Failure(404, "That guild does not exist.");
        return g;
    }

    /** Item.SortType numbers for the Item.Type numbers of ITEMS. */
    static final Map<Integer, Integer> SORT_TYPES = Map.of(1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 12, 9, 33, 13, 1, 22, 32);
    static final int CASTLE_SORT_TYPE = 39;

    /** The items of the tech tree as the client's item database stores them (sent as "new_items" at login). */
    static JsonArray itemDefinitions() {
        JsonArray items = new JsonArray();
        for (int[] it : ITEMS) {
            int[] castle = null;
            for (int[] c : CASTLE) if (c[0] == it[0]) castle = c;
            int location = castle != null ? castle[3] : it[4];
            boolean furnishing = castle != null && it[1] != 13;
            JsonObject item = o("id", it[0], "base_id", castle != null ? castle[1] : it[0], "type", it[1],
                    "sort_type", furnishing ? CASTLE_SORT_TYPE : SORT_TYPES.getOrDefault(it[1], 0),
                    "name", "Item " + it[0], "description", "Tech tree item " + it[0] + ".", "cost", it[2],
                    "points_cost", it[3], "max_count", 0, "active", true, "gift", false, "tradeable", true,
                    "restrictions", location > 0 ? a(o("world", 1, "location", location)) : a(), "restriction_groups", a(),
                    "attack", it[1] == 2 ? 5 : 0, "defense", it[1] == 3 ? 5 : 0, "spy_attack", it[1] == 4 ? 5 : 0, "spy_defense", it[1] == 5 ? 5 : 0);
            for (int[] b : BANNERS) if (b[0] == it[0]) { item.addProperty("attack", b[1]); item.addProperty("defense", b[2]); }
            if (it[1] == 14) item.addProperty("media_path", "/images/avatars/");
            if (castle != null) {
                item.addProperty("level", castle[2]);
                if (castle[4] != 0) item.add("upgrade_map", o("1", o("item_id", castle[4], "conversion_id", 1)));
                if (castle[2] > 1) item.add("conversion_map", o("1", o("output_count", 1, "input_items",
                        a(o("item_id", castle[1], "count", 1), o("item_id", CASTLE[0][5], "count", CASTLE[0][6])))));
                if (furnishing) item.add("deconstruct", o("rewards", o(), "comparative_advantage_rewards", o("items", a(castle[7]), "counts", a(castle[8], castle[8]))));
            }
            for (Map.Entry<String, JsonElement> e : ITEM_KEYS.getOrDefault(it[0], o()).entrySet()) item.add(e.getKey(), e.getValue());
            items.add(item);
        }
        return items;
    }

    static JsonArray packChoices() {
        JsonArray choices = new JsonArray();
        for (int[] r : PACK) choices.add(o("total_given", 1, "item_ids", o(String.valueOf(r[0]), o("reward_id", r[0], "reward_amount", r[1])),
                "companion_ids", o(), "companion_skin_ids", o(), "rarity", r[2]));
        return choices;
    }

    static int[] item(int id) {
        for (int[] item : ITEMS) if (item[0] == id) return item;
        throw new GameServer.Failure(404, "That item does not exist.");
    }

    static int[] castle(int id) {
        for (int[] c : CASTLE) if (c[0] == id) return c;
        throw new GameServer.Failure(400, "This item cannot be changed.");
    }

    static int buildingCost(int id, int level) {
        for (int[] b : BUILDINGS) if (b[0] == id) return b[1] * level;
        throw new GameServer.Failure(404, "That building does not exist.");
    }

    // ---- quests: questline 1; quest 1 (win 3 fights) leads by choice to quest 2 (free) or quest 3 (100000 gold);
    //      a quest collected without a choice gives its own rewards (item_type: 1 item, 2 points, 3 gold) ----

    static JsonObject questlines() {
        JsonObject quests = o(
                "1", o("id", 1, "category", 1, "summary", "The Lost Relic", "sort_rank", 1, "min_tasks_completed", 1,
                        "tasks", o("1", o("id", 1, "optional", false, "progress_goal", 3)), "rewards", a(o("item_id", 0, "item_count", 500, "item_type", 3)),
                        "questlinks", a(o("id", 1, "to_quest_id", 2, "choice_text", "Return the relic to the temple", "cost", 0, "cost_id", 0, "cost_type", 1,
                                        "reward_items", a(o("item_id", 101, "item_count", 1))),
                                o("id", 2, "to_quest_id", 3, "choice_text", "Buy the relic from the merchant", "cost", 100000, "cost_id", 0, "cost_type", 2,
                                        "reward_items", a(o("item_id", 102, "item_count", 2))))),
                "2", o("id", 2, "category", 1, "summary", "The Temple", "sort_rank", 2, "min_tasks_completed", 1,
                        "tasks", o("2", o("id", 2, "optional", false, "progress_goal", 1)), "questlinks", a(),
                        "rewards", a(o("item_id", 0, "item_count", 1000, "item_type", 3), o("item_id", 202, "item_count", 2, "item_type", 1))),
                "3", o("id", 3, "category", 1, "summary", "The Merchant", "sort_rank", 3, "min_tasks_completed", 1,
                        "tasks", o("3", o("id", 3, "optional", false, "progress_goal", 1)), "questlinks", a(),
                        "rewards", a(o("item_id", 0, "item_count", 20, "item_type", 2))));
        return o("1", o("id", 1, "summary", "The Lost Relic", "category", 1, "sort_rank", 1, "version", 1, "details", "Find the lost relic.",
                "requirements_json", "", "quests", quests));
    }

    /** Starts quest questId for the player; its one task has progress done (quest 1 starts at 1 of 3). */
    JsonObject startQuest(Player p, int questId, int done) {
        int id = ++nextId;
        JsonObject task = o("user_quest_id", id, "task_id", questId, "progress_amount", done, "id", questId,
                "description", questId == 1 ? "Win 3 fights" : "Win a fight", "progress_type", 39, "progress_id", 0);
        JsonObject q = o("id", id, "user_id", p.id, "quest_id", questId, "questline_id", 1, "start_date", now(), "end_date", now() + 6 * 86400,
                "collect_date", 0, "collect_by_date", 0, "expire_date", now() + 7 * 86400, "iteration", 0, "completed", false,
                "user_quest_tasks", o(String.valueOf(questId), task));
        userQuests.put(id, q);
        return q;
    }

    JsonObject userQuests(Player p) {
        JsonObject map = new JsonObject();
        for (JsonObject q : userQuests.values()) if (q.get("user_id").getAsInt() == p.id) map.add(q.get("id").getAsString(), q);
        return map;
    }

    // ---- hunt event 1: collect dragon eggs (item 103); Aldric holds 7 and has earned the "Hunter" tier ----

    static JsonObject huntEvent() {
        long now = now(), day = 86400;
        return o("id", 1, "name", "Dragon Egg Hunt", "details", "Collect dragon eggs from fights.", "url", "", "asset_id", 1, "requirements_json", "",
                "start_date", now - day, "end_date", now + 3 * day, "clean_up_date", now + 4 * day, "is_guild_event", false, "start_reward_date", now + 3 * day,
                "rewards", a(o("id", 1, "reward_type", 1, "cut_off", 1, "name", "Champion", "title", "Most eggs collected", "reward_balance", 1000, "reward_points", 0,
                                "reward_items", o("103", 1), "reward_achievements", o(), "guild_reward_items", o()),
                        o("id", 2, "reward_type", 2, "cut_off", 5, "name", "Hunter", "title", "Collect 5 eggs", "reward_balance", 0, "reward_points", 5,
                                "reward_items", o(), "reward_achievements", o(), "guild_reward_items", o())),
                "progress_bar", o("check_points", a(5, 10)), "leaderboard_types", a(o("id", 1, "name", "Top Collectors", "sort_rank", 1, "type", 1)),
                "npc_avatar_id", 1, "item_id", 103, "event_dialogues", a());
    }

    JsonObject huntProgress(Player p) {
        boolean claimed = eventRewardClaimed.contains(p.id);
        return o("event_id", 1, "current_rank", 1, "top_collectors_progress", o("1", 7, "2", 3), "user_item_count", 7,
                "current_reward_tier_id", 2, "reward_collected", claimed, "reward_available", !claimed);
    }

    // ---- group missions: series 1 holds mission 1 (open) and 2 (locked); guild 1 runs mission 1 as instance 1 ----

    static final String[] GROUP_MISSIONS = {"The Siege of Greyhold", "The Frost Giant"};
    final Map<Integer, Mission> missions = new LinkedHashMap<>(Map.of(1, new Mission(groupInstance(1, 1, now() - 3600)))); // by guild; removed once forfeited or won

    /** A guild's running group mission: its instance, the health of the walls and the gate, and its log. */
    static final class Mission {
        final JsonObject instance;
        int wallsHealth = 100, gateHealth = 30;
        final List<JsonObject> log = new ArrayList<>();

        Mission(JsonObject instance) {
            this.instance = instance;
        }
    }

    /** The guild's running group mission instance, or null. */
    JsonObject instance(int guildId) {
        return missions.containsKey(guildId) ? missions.get(guildId).instance : null;
    }

    static JsonObject groupMission(int id) {
        return o("id", id, "title", GROUP_MISSIONS[id - 1], "description", id == 1 ? "Break the walls of Greyhold together." : "Slay the giant of the frozen pass.",
                "duration", 24, "enabled", id == 1);
    }

    static JsonObject groupInstance(int id, int missionId, long start) {
        return o("id", id, "group_mission_id", missionId, "group_mission_title", GROUP_MISSIONS[missionId - 1], "group_id", 1,
                "group_name", "Iron Wolves", "start_date", start, "end_date", start + 86400, "completed", false, "forfeit", false, "participants", 2);
    }

    /** Finished runs of mission 1 for the best-time leaderboards: guild 1 this week and last week, guild 2 this week. */
    final List<JsonObject> missionRuns = new ArrayList<>(List.of(missionRun(901, 1, now() - 2 * 86400, 5400),
            missionRun(902, 2, now() - 86400, 7200), missionRun(903, 1, now() - 10 * 86400, 9000)));

    static JsonObject missionRun(int id, int guildId, long start, long seconds) {
        JsonObject run = groupInstance(id, 1, start);
        run.addProperty("group_id", guildId);
        run.addProperty("group_name", guildId == 1 ? "Iron Wolves" : "Red Hawks");
        run.addProperty("end_date", start + seconds);
        run.addProperty("completed", true);
        run.addProperty("plunder", seconds * 4);
        return run;
    }

    /** A member's part in a finished run: an even share of its plunder, won by three attacks and a scouting. */
    static JsonObject memberStats(Player p, JsonObject run) {
        JsonObject stats = avatar(p);
        for (Map.Entry<String, JsonElement> e : o("plunder", run.get("plunder").getAsLong() / run.get("participants").getAsInt(), "fights_won", 3,
                "steals_won", 0, "scouts_won", 1, "assassinates_won", 0, "item_actions_won", 0, "item_reward", o("202", 1)).entrySet()) stats.add(e.getKey(), e.getValue());
        return stats;
    }

    static long runTime(JsonObject run) {
        return run.get("end_date").getAsLong() - run.get("start_date").getAsLong();
    }

    /** Each guild's fastest run of the mission that ended in [from, to), fastest first. */
    List<JsonObject> bestRuns(int missionId, long from, long to) {
        Map<Integer, JsonObject> best = new LinkedHashMap<>();
        for (JsonObject run : missionRuns) {
            long end = run.get("end_date").getAsLong();
            if (run.get("group_mission_id").getAsInt() == missionId && end >= from && end < to)
                best.merge(run.get("group_id").getAsInt(), run, (x, y) -> runTime(y) < runTime(x) ? y : x);
        }
        List<JsonObject> list = new ArrayList<>(best.values());
        list.sort(java.util.Comparator.comparingLong(GameState::runTime));
        return list;
    }

    /** The running mission's target: the walls (health, hit by attacks) and the gate (a stat, hit by scouting). */
    static JsonObject target(Mission m) {
        JsonObject attack = o("name", "Attack", "id", 1, "description", "Strike the walls.", "success_message", "You hit the walls.", "url_element", "attack");
        JsonObject scout = o("name", "Scout", "id", 2, "description", "Weaken the gate.", "success_message", "You weakened the gate.", "url_element", "scout");
        return o("name", "Walls of Greyhold", "status", m.wallsHealth > 0 ? "Standing" : "Fallen", "hint", "Attack the walls until they fall.",
                "completion_story", "The walls of Greyhold have fallen.", "active", m.wallsHealth > 0, "next_regen", 0, "actions", a(attack, scout),
                "meters", o("health", meter("Walls", 100, m.wallsHealth, 0, attack), "progress", a(), "stats", a(meter("Gate", 30, m.gateHealth, 1, scout))));
    }

    static JsonObject meter(String name, int max, int current, int actionType, JsonObject action) {
        return o("name", name, "type", 1, "max", max, "current", current, "changed", 0, "layer", 1, "action_type", actionType,
                "hint", name + ": " + current + " / " + max, "item_restrictions", a(), "action", action, "properties", o());
    }

    /** user_group_mission_instances as a player sees them: the guild's running instance, null (cleared) when none runs. */
    JsonObject userInstances(Player p) {
        return o("group_instance", instance(p.guildId));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Takes gold (or points) from the player, or fails with the text the store shows. */
    static void pay(Player p, long gold, long points) {
        if (p.balance < gold) throw new GameServer.Failure(400, "You do not have enough gold.");
        if (p.points < points) throw new GameServer.Failure(400, "You do not have enough points.");
        p.balance -= gold;
        p.points -= points;
    }

    static JsonObject reward(String idKey, int id, String headline, String message, int[][] items, String timeKey, Object time) {
        JsonArray list = new JsonArray();
        for (int[] i : items) list.add(o("reward_type", i[0], "reward_id", i[1], "count", i[2], "reward_inbox_id", id));
        return o(idKey, id, "headline", headline, "message", message, "reward_items", list, timeKey, time);
    }

    /** Gives the player a reward's items, gold and points, and files it in the player's reward history. */
    static void collect(Player p, JsonObject reward) {
        for (JsonElement e : reward.getAsJsonArray("reward_items")) {
            JsonObject i = e.getAsJsonObject();
            give(p, i.get("reward_type").getAsInt(), i.get("reward_id").getAsInt(), i.get("count").getAsInt());
        }
        p.rewardHistory.add(0, o("date_collected", now(), "reward_inbox_result", reward));
    }

    /** Gives the player a reward of a type: 1 an item, 2 points, 3 gold. */
    static void give(Player p, int type, int id, int count) {
        if (type == 1) p.items.merge(id, count, Integer::sum);
        if (type == 2) p.points += count;
        if (type == 3) p.balance += count;
    }

    JsonObject message(int userId, String text, int region) {
        Player p = players.get(userId);
        return o("id", ++nextId, "user_id", userId, "username", p.name, "region", region, "message", text,
                "message_type", 0, "timestamp", now(), "user_data", avatar(p));
    }

    // ---- JSON builders ----

    /** A JSON object from key/value pairs; lists, maps and arrays of ints become JSON. */
    static JsonObject o(Object... kv) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) object.add(String.valueOf(kv[i]), json(kv[i + 1]));
        return object;
    }

    static JsonArray a(Object... values) {
        JsonArray array = new JsonArray();
        for (Object v : values) array.add(json(v));
        return array;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof int[]) {
            JsonArray array = new JsonArray();
            for (int i : (int[]) v) array.add(i);
            return array;
        }
        if (v instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object e : (Collection<?>) v) array.add(json(e));
            return array;
        }
        if (v instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) object.add(String.valueOf(e.getKey()), json(e.getValue()));
            return object;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonObject array(Object list) {
        return o("array", list);
    }

    static JsonObject wrap(String key, Object value) {
        return o(key, value);
    }

    static JsonObject avatar(Player p) {
        return o("user_id", p.id, "username", p.name, "avatar_id", p.avatarId, "avatar_type", p.avatarType,
                "class_id", p.classId, "superpower_expire_date", 0, "is_online", p.id == 1 ? 1 : 0);
    }

    long stats(Player p) {
        long total = 0;
        for (int[] b : p.buildings.values()) total += 10L * b[1] * b[2];
        for (Map.Entry<Integer, Integer> e : p.items.entrySet()) if (item(e.getKey())[1] >= 2 && item(e.getKey())[1] <= 5) total += 5L * e.getValue();
        return total;
    }

    JsonObject player(Player p) {
        JsonObject j = o("user_id", p.id, "username", p.name, "avatar_id", p.avatarId, "avatar_type", p.avatarType,
                "class_id", p.classId, "guild_id", p.guildId, "war_state", 0, "combined_stats", stats(p), "superpower_expire_date", 0);
        if (p.guildId != 0) j.addProperty("guild_name", guilds.get(p.guildId).name);
        return j;
    }

    JsonObject guildMember(Player p) {
        JsonObject j = player(p);
        j.addProperty("role", p.role);
        Guild g = guilds.get(p.guildId);
        j.addProperty("title", g == null ? null : g.titles.get(p.id));
        j.addProperty("active", true);
        j.addProperty("online_status", p.id == 1);
        j.addProperty("last_login", now());
        j.addProperty("permanent", true);
        j.addProperty("status_message", p.status);
        j.addProperty("silence", g != null && g.silenced.contains(p.id));
        return j;
    }

    List<Player> members(Guild g) {
        List<Player> list = new ArrayList<>();
        for (Player p : players.values()) if (p.guildId == g.id && p.role != 4) list.add(p);
        return list;
    }

    JsonObject guild(Guild g) {
        JsonObject j = o("id", g.id, "name", g.name, "description", g.description, "required_stats", g.requiredStats,
                "join_policy", g.joinPolicy, "owner_id", g.ownerId, "allow_join", g.allowJoin, "permanent_limit", 50,
                "max_permanent_limit", 100, "auto_kick_time", g.autoKickTime, "guild_achievements", a(), "guild_avatars", a(),
                "guild_items", a(), "guild_event_items", a(), "guild_showcase_items", a(), "group_avatar_id", 0, "avatar_type", 0,
                "role_limit", g.roleLimit,
                "max_role_limit", ROLE_COSTS.keySet().stream().collect(java.util.stream.Collectors.toMap(r -> r, r -> MAX_ROLE_LIMIT)), "war_rating", 1000, "war_ranking", 1);
        if (g.warRequest != null) j.add("war_request", g.warRequest);
        if (g.war != null) j.add("war", g.war);
        j.add("instance", instance(g.id)); // null when none runs (or once forfeited), so the client drops it
        return j;
    }

    /** A war between two guilds, starting at start and lasting duration seconds. */
    static JsonObject war(int id, Guild requesting, Guild accepting, long start, long duration, boolean lockRoster) {
        return o("id", id, "event_type", 1, "requesting_guild_id", requesting.id, "requesting_guild_name", requesting.name,
                "accepting_guild_id", accepting.id, "accepting_guild_name", accepting.name, "start_date", start,
                "end_date", start + duration, "read_date", Math.min(now(), start + duration), "lock_roster", lockRoster);
    }

    /** A war round as guild g sees it. */
    JsonObject round(JsonObject round, Guild g) {
        JsonObject j = round.deepCopy();
        j.addProperty("signed_up", g != null && g.rounds.contains(round.get("id").getAsInt()));
        j.addProperty("roster_locked", now() >= round.get("signup_end_date").getAsLong());
        j.addProperty("is_guild_qualified", g != null && members(g).size() >= round.get("min_guild_size").getAsInt());
        return j;
    }

    JsonObject guildInfo(Player p) {
        JsonObject j = o("guild_id", p.guildId, "role", p.role, "permanent_member_guilds", a(), "happy_hours", a(), "war_id", 0,
                "war_state", 0, "instance_id", 0, "event_id", 0, "signed_up", false);
        Guild g = guilds.get(p.guildId);
        if (g != null) j.addProperty("guild_name", g.name);
        if (g != null && g.happyPeriod != null) j.add("happy_hours", a(g.happyPeriod));
        if (g != null && g.warRequest != null) {
            j.addProperty("war_state", 1);
            j.addProperty("war_state_end", g.warRequest.get("expire_date").getAsLong());
        }
        if (g != null && g.war != null) {
            j.addProperty("war_id", g.war.get("id").getAsInt());
            j.addProperty("war_state", g.warJoined.contains(p.id) ? 3 : 2);
            j.addProperty("war_state_start", g.war.get("start_date").getAsLong());
            j.addProperty("war_state_end", g.war.get("end_date").getAsLong());
        }
        JsonObject instance = g == null ? null : instance(g.id);
        if (instance != null) {
            j.add("instance_id", instance.get("id"));
            j.add("instance_state_start", instance.get("start_date"));
            j.add("instance_state_end", instance.get("end_date"));
            j.add("instance_group_mission_id", instance.get("group_mission_id"));
            j.addProperty("instance_group_mission_type", 1);
        }
        if (g != null && !g.rounds.isEmpty()) j.add("active_guild_war_round_status", o("guild_war_round_id", g.rounds.iterator().next()));
        return j;
    }

    JsonObject guildProfile(Guild g, Player viewer) {
        int role = viewer.guildId == g.id ? viewer.role : g.requests.contains(viewer.id) ? 4 : 5;
        JsonArray rounds = new JsonArray();
        for (JsonObject round : warRounds) if (round.get("end_date").getAsLong() > now()) rounds.add(round(round, g));
        return o("guild", guild(g), "role", role, "guild_info", guildInfo(viewer), "guild_war_rounds", rounds);
    }

    static JsonObject playerItem(int id, int count, int world, int location) {
        return o("id", id, "count", count, "world", world, "location", location, "last_modified", now());
    }

    /** The player's item as packets and profiles show it: last_modified is when its count last changed (0: not since the game began). */
    static JsonObject playerItem(Player p, int id, int count, int world, int location) {
        JsonObject pi = playerItem(id, count, world, location);
        pi.addProperty("last_modified", p.items.changed.getOrDefault(id, 0L));
        return pi;
    }

    /** user_items: item type -> the player's items of that type, inventory (0/0) and equipped (world 1). */
    JsonObject userItems(Player p) {
        Map<Integer, JsonArray> byType = new TreeMap<>();
        for (int[] item : ITEMS) byType.put(item[1], new JsonArray());
        for (Map.Entry<Integer, Integer> e : p.items.entrySet()) {
            JsonObject pi = playerItem(p, e.getKey(), e.getValue(), 0, 0);
            if (p.expires.containsKey(e.getKey())) pi.addProperty("expire_date", p.expires.get(e.getKey()));
            byType.get(item(e.getKey())[1]).add(pi);
        }
        for (Map.Entry<Integer, Integer> e : p.equipped.entrySet()) byType.get(item(e.getValue())[1]).add(playerItem(p, e.getValue(), 1, 1, e.getKey()));
        return (JsonObject) json(byType);
    }

    JsonArray userBuildings(Player p) {
        JsonArray array = new JsonArray();
        for (Map.Entry<Long, int[]> e : p.buildings.entrySet()) array.add(building(e.getKey(), e.getValue()));
        return array;
    }

    static JsonObject building(long key, int[] b) {
        return o("world", (int) (key >> 32), "location", key & 0xffffffffL, "id", b[0], "level", b[1], "unit_count", b[2]);
    }

    JsonObject userLand(Player p) {
        JsonObject costs = new JsonObject(), masks = new JsonObject();
        for (int w = 0; w < WORLDS; w++) {
            costs.addProperty(String.valueOf(w + 1), (long) LAND_COST * (Long.bitCount(p.lands[w]) + 1));
            masks.addProperty(String.valueOf(w + 1), p.lands[w]);
        }
        return o("next_land_costs", costs, "land_masks", masks);
    }

    JsonObject bank(Player p) {
        return o("balance", p.balance, "points", p.points, "vault", p.vault);
    }

    JsonObject clanStats(Player p) {
        return o("count", p.allies.size(), "attack", 5 * p.allies.size(), "defense", 5 * p.allies.size(), "spy_attack", 0,
                "spy_defense", 0, "total_cost", 100L * p.allies.size(), "max_count", 10);
    }

    JsonArray achievements(Player p) {
        JsonArray array = new JsonArray();
        for (Map.Entry<Integer, Integer> e : p.achievements.entrySet()) array.add(o("id", e.getKey(), "level", e.getValue(), "last_updated", now()));
        return array;
    }

    /** The player packet: every key AccountStore.update reads for this player. */
    JsonObject packet(Player p) {
        return o("game_user", player(p), "bank_account", bank(p), "guild_info", guildInfo(p), "user_items", userItems(p),
                "user_buildings", userBuildings(p), "user_land", userLand(p), "clan_stats", clanStats(p),
                "user_achievements", achievements(p), "regen_interval", 300, "equipment_locations", slots(p), "unread_items", a(),
                "pinned_items", pins(p), "user_companions", a(), "user_companion_skins", a(), "events_info", a(huntEvent()),
                "user_split_tests", o(), "last_viewed_world", p.lastViewedWorld, "channels", channels(p), "user_group_mission_instances", userInstances(p));
    }

    /** The equipment slots the player looked at, and when. */
    static JsonArray slots(Player p) {
        JsonArray array = new JsonArray();
        for (Map.Entry<Long, Long> e : p.checked.entrySet())
            array.add(o("world", (int) (e.getKey() >> 32), "location", e.getKey() & 0xffffffffL, "last_checked", e.getValue()));
        return array;
    }

    static JsonArray pins(Player p) {
        JsonArray array = new JsonArray();
        for (int id : p.pins) array.add(o("counter_unit_id", id));
        return array;
    }

    /** The channels the player signs in with: this device (16), Facebook (14), an e-mail account (20). */
    static JsonArray channels(Player p) {
        JsonArray array = new JsonArray();
        if (p.refreshToken != null) array.add(16);
        if (p.facebookUser != null) array.add(14);
        if (p.login != null) array.add(20);
        return array;
    }

    /** The full login packet (server.md §2.5) for a player who finished the tutorial. */
    JsonObject login(Player p) {
        if (p.accessToken == null) p.accessToken = "at-" + p.id + "-" + ++nextId; // a new session after the last one ended
        JsonObject j = packet(p);
        for (Map.Entry<String, JsonElement> e : o("refresh_token", p.refreshToken, "access_token", p.accessToken, "mac_key", "k",
                "server_time", now(), "notices_ping_rate", 60, "chat_ping_rate", 30, "private_message_ping_rate", 60,
                "quest_task_state_ping_rate", 60, "competitions_ping_rate", 120, "rewarded_video_placements", rewardedVideoPlacements,
                "rewarded_video_transient_item_ids", a(), "rolled_collection_pack_configs", a(), "questlines", questlines(),
                "user_quests", userQuests(p), "room_information", a(), "websocket_domain", "null", "helpshift_enabled", false,
                "show_reward_inbox", true, "uncollected_rewards_count", p.rewards.size()
                + p.repeatRewards.values().stream().filter(rw -> rw.get("next_collect_time").getAsLong() <= now()).count(), "notices_last_viewed_id", p.noticesLastViewedId,
                "chat_channels_enabled", true, "group_announcement_enabled", true, "reset_enabled", true, "showcase_filter", p.showcaseFilter,
                "showcase_sort", p.showcaseSort, "showcase_sort_order_increasing", p.showcaseSortIncreasing, "version", 1, "new_items", itemDefinitions(),
                "new_collection_packs", a(o("id", 1, "collection_choices", a(o("choice_items", packChoices())))),
                "new_marketplace_sections", a(o("id", 4, "type", "bundle_section", "header", "Bundles", "active", true,
                        "start_date", 0, "end_date", 0, "sort_rank", 0))).entrySet()) {
            j.add(e.getKey(), e.getValue());
        }
        if (startupNotice != null) j.add("startup_notice", startupNotice);
        startupNotice = null;
        if (crossPromoCampaign != null) j.add("cross_promo_campaign", crossPromoCampaign);
        if (incomingCampaign != null) j.add("incoming_cross_promo_campaign", p.redeemed != null ? p.redeemed : incomingCampaign);
        return j;
    }

    JsonObject profile(Player p, Player viewer) {
        JsonObject j = player(p);
        for (Map.Entry<String, JsonElement> e : o("value", stats(p), "fights_won", p.fightsWon, "fights_lost", p.fightsLost,
                "missions_completed", p.missions, "bio", p.bio, "location", "", "status_message", p.status,
                "is_pending_request", false, "is_requesting_relationship", false, "difficulty", 1, "steals_won", 0,
                "scouts_won", 0, "scouts_lost", 0, "assassinates_won", 0, "steals_lost", 0, "assassinates_lost", 0,
                "achievements", achievements(p), "room_information", a(), "equipped_items", userItemsFlat(p, true),
                "pinned_items", pins(p), "showcase_filter", p.showcaseFilter, "showcase_sort", p.showcaseSort,
                "showcase_sort_order_increasing", p.showcaseSortIncreasing, "showcase", userItems(p).get("12"), "relationship", (viewer.follows.contains(p.id) ? 1 : 0) | (p.follows.contains(viewer.id) ? 2 : 0),
                "recent_gifts", a(), "owner_visible", true, "partner_id", 0, "clan_member_count", p.allies.size(),
                "clan_members", players(p.allies), "clan_bonus", clanStats(p), "clan_members_visible", true, "pets", o(), "superpower_item_id_list", a(),
                "is_online", p.id == 1 ? 1 : 0, "comments_blocked", viewer.blocked.contains(p.id), "follower_count", followers(p).size(),
                "friend_count", 0, "friends", a(), "followers", players(followers(p)), "guild_items", a(),
                "scouts_won_defensive", 0, "scouts_lost_defensive", 0, "steals_won_defensive", 0, "steals_lost_defensive", 0,
                "scouts_won_offensive", 0, "scouts_lost_offensive", 0, "steals_won_offensive", 0, "steals_lost_offensive", 0,
                "assassinates_won_defensive", 0, "assassinates_lost_defensive", 0, "fights_won_defensive", 0,
                "fights_lost_defensive", 0, "assassinates_won_offensive", 0, "assassinates_lost_offensive", 0,
                "fights_won_offensive", p.fightsWon, "fights_lost_offensive", p.fightsLost).entrySet()) {
            j.add(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Integer> e : p.record.entrySet()) { // an attacker's counts stand also without "_offensive"
            j.addProperty(e.getKey(), e.getValue());
            if (e.getKey().endsWith("_offensive")) j.addProperty(e.getKey().replace("_offensive", ""), e.getValue());
        }
        for (Player q : players.values()) if (q.allies.contains(p.id)) j.add("owner", player(q)); // who hired him
        return j;
    }

    JsonArray userItemsFlat(Player p, boolean equippedOnly) {
        JsonArray array = new JsonArray();
        if (!equippedOnly) for (Map.Entry<Integer, Integer> e : p.items.entrySet()) array.add(playerItem(p, e.getKey(), e.getValue(), 0, 0));
        for (Map.Entry<Integer, Integer> e : p.equipped.entrySet()) array.add(playerItem(p, e.getValue(), 1, 1, e.getKey()));
        return array;
    }

    List<Integer> followers(Player p) {
        List<Integer> list = new ArrayList<>();
        for (Player q : players.values()) if (q.follows.contains(p.id)) list.add(q.id);
        return list;
    }

    JsonArray players(Collection<Integer> ids) {
        JsonArray array = new JsonArray();
        for (int id : ids) if (players.containsKey(id)) array.add(player(players.get(id)));
        return array;
    }

    JsonObject relationship(Player me, Player other) {
        return o("user_id", other.id, "username", other.name, "strength", stats(other),
                "bidirectional", me.follows.contains(other.id) && other.follows.contains(me.id));
    }
}
