// Stands in for the game's server: the table of paths it answers, each with the JSON its caller in the client reads.
package server;

import static server.GameState.a;
import static server.GameState.array;
import static server.GameState.o;
import static server.GameState.wrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import server.GameServer.Failure;
import server.GameServer.Request;
import server.GameState.Guild;
import server.GameState.Player;

final class Routes {
    interface Handler {
        JsonElement handle(Request r, GameState s);
    }

    static final Map<String, Handler> TABLE = new HashMap<>();

    private static void on(String path, Handler handler) {
        TABLE.put(path.replaceAll("/+$", ""), handler);
    }

    /** Paths whose caller reads nothing back (or only that the call went through). */
    private static void ok(String... paths) {
        for (String path : paths) on(path, (r, s) -> o());
    }

    /** Paths the client may call but this game state never has the thing for: the caller shows the text. */
    private static void fail(String text, String... paths) {
        for (String path : paths) on(path, (r, s) -> { throw new Failure(400, text); });
    }

    private static Failure failure(String text) {
        return new Failure(400, text);
    }

    static {
        login();
        store();
        social();
        guild();
        kingdom();
        chat();
        rest();
    }

    // ---- login, registration, accounts ----

    private static void login() {
        on("game/login/oauth", (r, s) -> {
            Player p;
            switch (r.str("grant_type", "")) {
                case "refresh_token":
                    p = s.byRefresh(r.str("refresh_token"));
                    if (p == null) throw failure("Unable to log in: this account is not known.");
                    break;
                case "password":
                    p = account(r, s);
                    // a device new to the account must first enter the code sent to the player
                    Player known = p;
                    if (!p.devices.contains(r.str("device_id", ""))) return s.sendCode(null, () -> known);
                    break;
                case "verification":
                    p = s.confirm(r.str("request_auth_token"), r.str("verification_code"));
                    p.devices.add(r.str("device_id", ""));
                    break;
                case "urn:athinkingape:facebook:v1":
                    String user = GameState.facebookUser(r.str("facebook_access_token"));
                    p = s.byFacebook(user);
                    if (p != null) break;
                    // a Facebook user no player has yet starts a new one
                    p = s.newPlayer();
                    p.facebookUser = user;
                    return o("refresh_token", p.refreshToken);
                case "urn:athinkingape:temporary:v1":
                    return o("refresh_token", s.newPlayer().refreshToken);
                default:
                    throw failure("This way of logging in is not available.");
            }
            if (p.refreshToken == null) p.refreshToken = "rt-" + p.id + "-" + ++s.nextId; // a sign-in anew after this device was removed
            if (p.name == null) return o("refresh_token", p.refreshToken);
            if (!p.tutorialDone) return o("refresh_token", p.refreshToken, "tutorial", true, "user_split_tests", o());
            return s.login(p);
        });
        on("game/login/get_ataid_login_methods", (r, s) -> {
            Player p = s.byLogin(r.str("username"));
            return o("methods", p != null && p.password != null ? a("password") : s.magicLinks.containsKey("ml-" + r.str("username")) ? a("email") : a());
        });
        on("game/login/android/resume_connection", (r, s) -> { r.me(s); return o(); });
        ok("game/logout", "game/login/report_install", "game/login/update_marketing_consent", "game/metrics/android/event",
                "game/metrics/tutorial/track_tutorial", "game/recaptcha/assess", "game/gdpr/message_accepted",
                "game/promotion/dont_show_again", "game/registration/get_tutorial_avatars");
        on("game/registration/oauth/delete_game_user", (r, s) -> {
            Player p = r.me(s);
            if (p.password != null && !p.password.equals(r.str("password"))) throw failure("Wrong password.");
            p.name = null;
            p.tutorialDone = false;
            p.items.clear();
            p.equipped.clear();
            p.buildings.clear();
            p.lands[0] = p.lands[1] = p.lands[2] = 0;
            p.balance = 1000;
            p.points = 10;
            p.guildId = p.role = 0;
            p.pins.clear();
            p.lastViewedWorld = 1;
            return o();
        });
        on("game/registration/get_username_recommendation", (r, s) -> {
            String name = r.str("given_username", "");
            boolean valid = name.length() >= 3 && name.length() <= 16 && s.byName(name) == null;
            List<String> suggestions = new ArrayList<>();
            for (int i = 1; suggestions.size() < Math.max(1, r.num("max_suggestion")); i++) if (s.byName(name + i) == null) suggestions.add(name + i);
            return o("user_name_valid", valid, "user_name_given", name, "user_name_suggestions", suggestions);
        });
        on("game/registration/oauth/create_game_user", (r, s) -> {
            Player p = s.byRefresh(r.str("refresh_token"));
            if (p == null) throw failure("Unable to log in: this account is not known.");
            String name = r.str("username", "");
            if (name.length() < 3) throw failure("That name is too short.");
            if (s.byName(name) != null && s.byName(name) != p) throw failure("That name is already taken.");
            p.name = name;
            return o("refresh_token", p.refreshToken);
        });
        on("game/registration/oauth/complete_tutorial", (r, s) -> {
            Player p = s.byRefresh(r.str("refresh_token"));
            if (p == null) throw failure("Unable to log in: this account is not known.");
            if (!p.tutorialDone) {
                p.tutorialDone = true;
                for (int i = 1; i <= 3; i++) {
                    if (r.lng("uncovered_land" + i) == 0) continue;
                    p.lands[0] |= r.lng("uncovered_land" + i);
                    if (r.num("building_id" + i) != 0) GameState.build(p, 1, r.lng("uncovered_land" + i), r.num("building_id" + i), 1, 5);
                }
                if (r.num("item_id") != 0) p.items.merge(r.num("item_id"), 1, Integer::sum);
            }
            return s.login(p);
        });
        // Accounts with a username and password, and links to other sign-ins.
        Handler selections = (r, s) -> selections(s, r.me(s), account(r, s));
        Handler password = (r, s) -> {
            Player p = r.me(s);
            if (p.password != null && !p.password.equals(r.str("password"))) throw failure("Wrong password.");
            p.password = r.str("new_password");
            return o();
        };
        Handler create = (r, s) -> {
            Player p = r.me(s);
            String login = r.str("username"), secret = r.str("password");
            if (p.password != null) throw failure("This player already has an account.");
            if (s.byLogin(login) != null) throw failure("This e-mail already has an account.");
            Supplier<Player> signUp = () -> {
                p.login = login;
                p.password = secret;
                return p;
            };
            if (r.path.contains("initiate")) return s.sendCode(null, signUp);
            signUp.get();
            return o();
        };
        // a new code for the same request, which a player logging in on a new device makes with no session yet
        Handler newCode = (r, s) -> s.sendCode(r.str("request_auth_token"), null);
        for (String prefix : new String[]{"game/link/ata_account/", "game/link/ata_"}) {
            on(prefix + "request_new_verification_code", newCode);
            on(prefix + "get_selections", selections);
            on(prefix + "change_password", password);
        }
        on("game/link/ata_account/initiate_account_creation", create);
        on("game/link/ata_create_account", create);
        on("game/link/ata_account/initiate_email_change", (r, s) -> {
            Player p = r.me(s);
            String email = r.str("new_email");
            if (!r.str("password", "").equals(p.password)) throw failure("Wrong password.");
            return s.sendCode(null, () -> {
                p.login = email;
                return p;
            });
        });
        on("game/link/ata_account/initiate_link_users", (r, s) -> {
            Player p = r.me(s), other = account(r, s);
            int keep = kept(r, p, other);
            return s.sendCode(null, () -> {
                s.link(p, other, keep);
                return p;
            });
        });
        for (String path : new String[]{"complete_account_creation", "complete_email_change", "complete_link_users"}) {
            on("game/link/ata_account/" + path, (r, s) -> {
                s.confirm(r.str("request_auth_token"), r.str("verification_code"));
                return o();
            });
        }
        ok("game/link/ata_link_users", "game/link/ata_change_email");
        on("game/link/facebook_get_selections", (r, s) -> selections(s, r.me(s), s.byFacebook(GameState.facebookUser(r.str("access_token")))));
        on("game/link/facebook_link_users", (r, s) -> {
            Player p = r.me(s), other = s.byFacebook(GameState.facebookUser(r.str("access_token")));
            if (other == null) p.facebookUser = GameState.facebookUser(r.str("access_token"));
            else s.link(p, other, kept(r, p, other));
            return o();
        });
        on("game/link/get_link_display_info", (r, s) -> {
            Player p = r.me(s);
            JsonObject links = o();
            if (p.login != null) links.addProperty("20", p.login);
            if (p.facebookUser != null) links.addProperty("14", p.name + " (Facebook)");
            return links;
        });
        Handler magicLink = (r, s) -> {
            s.magicLinks.put("ml-" + r.str("email"), false);
            return o("result", 1);
        };
        on("game/link/send_login_magic_link", (r, s) -> s.magicLinks.containsKey("ml-" + r.str("email")) ? magicLink.handle(r, s) : o("result", 2));
        on("game/link/send_magic_link", magicLink);
        on("game/link/verify_magic_link", (r, s) -> {
            Boolean used = s.magicLinks.put(r.str("token"), true);
            if (used == null) s.magicLinks.remove(r.str("token"));
            return wrap("int", used == null ? 2 : used ? 4 : 1);
        });
        on("game/link/check_email_verified", (r, s) -> wrap("boolean", false));
        on("game/link/get_linked_devices", (r, s) -> o("devices", s.webDeviceRemoved.contains(r.me(s).id) ? a(a(16, GameState.now()))
                : a(a(16, GameState.now()), a(15, GameState.now() - 86400)), "status_message", "", "status_message_state", 0));
        on("game/link/remove_device", (r, s) -> {
            Player p = r.me(s);
            if (r.num("channel_id") == 15) s.webDeviceRemoved.add(p.id);
            else p.refreshToken = p.accessToken = null; // this device: its session ends and its refresh token no longer logs in
            return o();
        });
    }

    /** The player whose account the request's username (the account's e-mail) and password sign in to. */
    private static Player account(Request r, GameState s) {
        Player p = s.byLogin(r.str("username"));
        if (p == null || !r.str("password", "").equals(p.password)) throw failure("Wrong username or password.");
        return p;
    }

    /** The players a link of p with the other sign-in's player could keep (for the Android channel, 16). */
    private static JsonObject selections(GameState s, Player p, Player other) {
        return o("16", other == null || other == p ? a(s.player(p)) : a(s.player(p), s.player(other)));
    }

    /** The player the request's user_id_selection_map keeps: p or other. */
    private static int kept(Request r, Player p, Player other) {
        int keep = JsonParser.parseString(r.str("user_id_selection_map", "{}")).getAsJsonObject().get("16").getAsInt();
        if (keep != p.id && keep != other.id) throw failure("That player cannot be kept.");
        return keep;
    }

    // ---- store, points, purchases ----

    private static void store() {
        on("game/android_store/get_products", (r, s) -> array(a(
                o("product_id", "gold_small", "product_type", 0, "product_item_list", a(), "name", "Bag of gold",
                        "description", "10,000 gold", "price", 99, "product_balance", 10000, "product_points", 0, "localized_price", "$0.99"),
                o("product_id", "points_small", "product_type", 0, "product_item_list", a(), "name", "Pouch of points",
                        "description", "50 points", "price", 199, "product_balance", 0, "product_points", 50, "localized_price", "$1.99"))));
        // Billing answers unpaid: no signed purchase can be checked here.
        fail("This purchase could not be verified.", "game/android_store/purchase_product",
                "game/targeted_offers/purchase_targeted_offer");
        on("game/android/get_user_subscriptions", (r, s) -> o());
        on("game/points/get_store", (r, s) -> o("money_cost", 1, "regen_cost", 5, "name_cost", 20, "money_exchanged", 1000));
        on("game/points/get_bundles", (r, s) -> {
            Player p = r.me(s);
            JsonArray list = new JsonArray();
            for (int[] b : GameState.BUNDLES) {
                if (p.bundles.contains(b[0])) continue;
                JsonArray content = new JsonArray();
                for (int i = 2; i < b.length; i += 2) content.add(o("item_id", b[i], "count", b[i + 1]));
                list.add(o("id", b[0], "name", "Bundle " + b[0], "description", "A bundle of " + content.size() + " items.",
                        "points_cost", b[1], "contains_pro_avatar", false, "content", content));
            }
            return array(list);
        });
        on("game/points/buy_bundle", (r, s) -> {
            Player p = r.me(s);
            for (int[] b : GameState.BUNDLES) {
                if (b[0] != r.num("bundle_id") || p.bundles.contains(b[0])) continue;
                GameState.pay(p, 0, b[1]);
                p.bundles.add(b[0]);
                for (int i = 2; i < b.length; i += 2) p.items.merge(b[i], b[i + 1], Integer::sum);
                return s.packet(p);
            }
            throw failure("That bundle is not for sale.");
        });
        on("game/points/get_marketplace_features", (r, s) -> array(a()));
        on("game/points/convert_to_money", (r, s) -> {
            Player p = r.me(s);
            int count = Math.max(1, r.num("count"));
            GameState.pay(p, 0, count);
            p.balance += 1000L * count;
            return o("bank_account", s.bank(p));
        });
        on("game/points/convert_to_regen", (r, s) -> {
            Player p = r.me(s);
            GameState.pay(p, 0, 5);
            p.lastRegen = GameState.now();
            return s.packet(p);
        });
        on("game/purchase/redeem_regen", (r, s) -> {
            Player p = r.me(s);
            take(p, 101, 1);
            p.lastRegen = GameState.now();
            return s.packet(p);
        });
        on("game/points/change_username", (r, s) -> {
            Player p = r.me(s);
            String name = r.str("username", "");
            if (name.length() < 3) throw failure("That name is too short.");
            if (s.byName(name) != null) throw failure("That name is already taken.");
            GameState.pay(p, 0, 20);
            p.name = name;
            return o("player_packet", s.packet(p));
        });
        on("game/points/change_avatar", (r, s) -> {
            Player p = r.me(s);
            p.avatarType = r.num("avatar_type");
            p.avatarId = r.num("avatar_id");
            return s.packet(p);
        });
        on("game/points/change_guild_avatar", (r, s) -> o());
        on("game/points/get_recommended_avatars", (r, s) -> array(a(1, 2, 3)));
        on("game/points/get_recommended_equipments", (r, s) -> array(a(301, 302)));
        on("game/purchase/buy_item", (r, s) -> {
            Player p = r.me(s);
            int[] item = GameState.item(r.num("item_id"));
            int count = Math.max(1, r.num("count"));
            if (item[2] == 0 && item[3] == 0) throw failure("This item cannot be bought.");
            GameState.pay(p, (long) item[2] * count, (long) item[3] * count);
            p.items.merge(item[0], count, Integer::sum);
            return o("purchased_object", GameState.playerItem(item[0], p.items.get(item[0]), 0, 0), "user_buy_item_counts", a(),
                    "bank_account", s.bank(p));
        });
        on("game/purchase/sell_item", (r, s) -> {
            Player p = r.me(s);
            int[] item = GameState.item(r.num("item_id"));
            int count = Math.max(1, r.num("count"));
            take(p, item[0], count);
            p.balance += (long) item[2] / 2 * count;
            return o("sold_object", GameState.playerItem(item[0], p.items.getOrDefault(item[0], 0), 0, 0),
                    "refund_amount", (long) item[2] / 2 * count, "bank_account", s.bank(p));
        });
        on("game/purchase/get_money_to_item_rate", (r, s) -> wrap("int", GameState.item(r.num("item_id"))[2]));
        on("game/purchase/buy_happy_hour", (r, s) -> {
            Player p = r.me(s);
            if (p.guildId == 0) throw failure("You need a guild for a happy hour.");
            GameState.pay(p, 0, 15L * Math.max(1, r.num("quantity")));
            Guild g = s.guild(p.guildId);
            long end = g.happyPeriod == null ? 0 : g.happyPeriod.get("end_time").getAsLong();
            g.happyPeriod = o("start_time", end > GameState.now() ? g.happyPeriod.get("start_time").getAsLong() : GameState.now(),
                    "end_time", Math.max(end, GameState.now()) + 3600L * Math.max(1, r.num("quantity")), "starter_user_id", p.id, "starter_username", p.name, "multiplier", 2.0);
            return o("purchased_object", s.guildInfo(p), "bank_account", s.bank(p));
        });
        // an item's conversion takes its inputs, conversion_count times, and gives its output
        on("game/purchase/convert_item", (r, s) -> {
            Player p = r.me(s);
            int id = r.num("item_id"), count = Math.max(1, r.num("conversion_count"));
            JsonObject keys = GameState.ITEM_KEYS.getOrDefault(id, o());
            JsonObject conversion = keys.has("conversion_map") ? keys.getAsJsonObject("conversion_map").getAsJsonObject(r.str("conversion_id", "")) : null;
            if (conversion == null) throw failure("This item cannot be changed.");
            for (JsonElement e : conversion.getAsJsonArray("input_items")) {
                JsonObject input = e.getAsJsonObject();
                if (p.items.getOrDefault(input.get("item_id").getAsInt(), 0) < input.get("count").getAsInt() * count) throw failure("You do not have enough of this item.");
            }
            for (JsonElement e : conversion.getAsJsonArray("input_items")) take(p, e.getAsJsonObject().get("item_id").getAsInt(), e.getAsJsonObject().get("count").getAsInt() * count);
            p.items.merge(id, conversion.get("output_count").getAsInt() * count, Integer::sum);
            return s.packet(p);
        });
        // a spell takes its conversion's input (mithril) and stays active for its lifetime
        on("game/purchase/convert_and_activate", (r, s) -> {
            Player p = r.me(s);
            int id = r.num("item_id"), count = Math.max(1, r.num("count"));
            JsonObject keys = GameState.ITEM_KEYS.getOrDefault(id, o());
            if (!keys.has("conversion_map")) throw failure("This item cannot be changed.");
            JsonObject input = keys.getAsJsonObject("conversion_map").getAsJsonObject(r.str("conversion_id"))
                    .getAsJsonArray("input_items").get(0).getAsJsonObject();
            take(p, input.get("item_id").getAsInt(), input.get("count").getAsInt() * count);
            p.items.merge(id, count, Integer::sum);
            p.expires.put(id, GameState.now() + keys.get("lifetime").getAsLong());
            return s.packet(p);
        });
        on("game/inventory/transmute_item", (r, s) -> {
            Player p = r.me(s);
            int id = r.num("item_id");
            JsonElement to = GameState.ITEM_KEYS.getOrDefault(id, o()).get("transmute_to_id");
            if (to == null) throw failure("This item cannot be changed.");
            take(p, id, 1);
            p.items.merge(to.getAsInt(), 1, Integer::sum);
            return o("user_item_updates", a(GameState.playerItem(id, p.items.getOrDefault(id, 0), 0, 0),
                    GameState.playerItem(to.getAsInt(), p.items.get(to.getAsInt()), 0, 0)), "result", 0, "description", "Transmuted.");
        });
        fail("You have no timer box.", "game/timer_box/unlock_timer_box", "game/timer_box/open_timer_box",
                "game/timer_box/use_speedups", "game/timer_box/buy_and_use_speedups");
        on("game/purchase/buy_clan_member", (r, s) -> {
            Player p = r.me(s);
            s.get(r.num("clan_member_id"));
            if (p.allies.size() >= 10) throw failure("You have no free ally slot.");
            GameState.pay(p, 100, 0);
            p.allies.add(r.num("clan_member_id"));
            s.leaveNotice(r.num("clan_member_id"), 5, 0, o("owner_id", p.id, "owner_username", p.name, "player_avatar", GameState.avatar(p), "message", "You fight among " + p.name + "'s allies now."));
            return o("purchased_object", s.clanStats(p), "bank_account", s.bank(p));
        });
        on("game/purchase/drop_clan_member", (r, s) -> {
            Player p = r.me(s);
            if (!p.allies.remove(r.num("clan_member_id"))) throw failure("That player is not your ally.");
            p.balance += 50;
            return o("sold_object", s.clanStats(p), "refund_amount", 50, "bank_account", s.bank(p));
        });
        on("game/purchase/get_drop_clan_member_refund", (r, s) -> wrap("int", 50));
        on("game/purchase/get_guild_cost", (r, s) -> o("balance", 1000, "points", 20));
        on("game/purchase/buy_guild", (r, s) -> {
            Player p = r.me(s);
            String name = r.str("name", "");
            if (p.guildId != 0) throw failure("You are already in a guild.");
            if (name.length() < 3) throw failure("That name is too short.");
            for (Guild g : s.guilds.values()) if (g.name.equalsIgnoreCase(name)) throw failure("That guild name is already taken.");
            GameState.pay(p, r.bool("use_points") ? 0 : 1000, r.bool("use_points") ? 20 : 0);
            Guild g = new Guild();
            g.id = ++s.nextId;
            g.name = name;
            g.description = r.str("description", "");
            g.joinPolicy = r.num("join_policy");
            g.requiredStats = r.lng("min_combined_stats");
            g.ownerId = p.id;
            s.guilds.put(g.id, g);
            p.guildId = g.id;
            p.role = 1;
            return o("purchased_object", s.guildProfile(g, p), "bank_account", s.bank(p), "guild_info", s.guildInfo(p));
        });
        on("game/targeted_offers/get_active_offers", (r, s) -> o("targeted_offers", a(), "targeted_offers_iap", a(), "has_new_offers", false));
        ok("game/targeted_offers/record_targeted_offer_purchase_location", "game/targeted_offers/set_offers_as_viewed");
    }

    static void take(Player p, int itemId, int count) {
        int have = p.items.getOrDefault(itemId, 0);
        if (have < count) throw failure("You do not have enough of this item.");
        if (have == count) p.items.remove(itemId);
        else p.items.put(itemId, have - count);
    }

    // ---- kingdom: buildings, land, fights, missions, inventory, vault ----

    private static JsonObject castleChange(Player p, Request r, boolean upgrade) {
        int[] c = GameState.castle(r.num("item_id"));
        int slot = r.num("location");
        if (upgrade && c[4] == 0) throw failure("This furnishing is at its highest level.");
        if (r.num("world") == 1 && !Integer.valueOf(c[0]).equals(p.equipped.get(slot))) throw failure("This item is not equipped there.");
        if (upgrade) take(p, c[5], c[6]);
        if (r.num("world") == 1) p.equipped.remove(slot);
        else take(p, c[0], 1);
        JsonArray updates = a(GameState.playerItem(c[0], p.items.getOrDefault(c[0], 0), 0, 0));
        if (r.num("world") == 1) updates.add(GameState.playerItem(c[0], 0, 1, slot));
        int got = upgrade ? c[4] : c[7];
        if (upgrade && r.num("world") == 1) p.equipped.put(slot, got);
        else p.items.merge(got, upgrade ? 1 : c[8], Integer::sum);
        updates.add(GameState.playerItem(got, p.items.getOrDefault(got, 0), 0, 0));
        if (upgrade) updates.add(GameState.playerItem(c[5], p.items.getOrDefault(c[5], 0), 0, 0));
        if (upgrade && r.num("world") == 1) updates.add(GameState.playerItem(got, 1, 1, slot));
        return o("user_item_updates", updates, "result", 0, "description", upgrade ? "Upgraded." : "Recycled.");
    }

    private static long key(Request r) {
        return ((long) r.num("world") << 32) + r.lng("location");
    }

    private static void kingdom() {
        on("game/purchase/buy_building", (r, s) -> {
            Player p = r.me(s);
            long key = key(r);
            if ((p.lands[Math.max(0, r.num("world") - 1) % 3] & r.lng("location")) == 0) throw failure("Explore this land first.");
            if (p.buildings.containsKey(key)) throw failure("There is already a building here.");
            GameState.pay(p, GameState.buildingCost(r.num("building_id"), 1), 0);
            p.buildings.put(key, new int[]{r.num("building_id"), 1, 0});
            return o("purchased_object", GameState.building(key, p.buildings.get(key)), "bank_account", s.bank(p));
        });
        on("game/purchase/upgrade_building", (r, s) -> {
            Player p = r.me(s);
            int[] b = p.buildings.get(key(r));
            if (b == null) throw failure("There is no building here.");
            int level = Math.max(r.num("level"), b[1] + 1);
            if (level > GameState.MAX_BUILDING_LEVEL) throw failure("This building is at its highest level.");
            GameState.pay(p, GameState.buildingCost(b[0], level), 0);
            b[1] = level;
            return o("purchased_object", GameState.building(key(r), b), "bank_account", s.bank(p));
        });
        on("game/purchase/trade_building", (r, s) -> {
            Player p = r.me(s);
            int[] b = p.buildings.get(key(r));
            if (b == null) throw failure("There is no building here.");
            GameState.pay(p, GameState.buildingCost(r.num("building_id"), 1), 0);
            b[0] = r.num("building_id");
            b[1] = 1;
            return o("purchased_object", GameState.building(key(r), b), "bank_account", s.bank(p));
        });
        on("game/purchase/raze_building", (r, s) -> {
            Player p = r.me(s);
            int[] b = p.buildings.remove(key(r));
            if (b == null) throw failure("There is no building here.");
            long refund = GameState.buildingCost(b[0], b[1]) / 2;
            p.balance += refund;
            return o("sold_object", GameState.building(key(r), b), "refund_amount", refund, "bank_account", s.bank(p));
        });
        on("game/purchase/buy_land", (r, s) -> {
            Player p = r.me(s);
            int w = r.num("world") - 1;
            if (w < 0 || w >= GameState.WORLDS || r.lng("location") >= 1L << GameState.LANDS) throw failure("There is no such land.");
            if ((p.lands[w] & r.lng("location")) != 0) throw failure("This land is already explored.");
            GameState.pay(p, (long) GameState.LAND_COST * (Long.bitCount(p.lands[w]) + 1), 0);
            p.lands[w] |= r.lng("location");
            return o("purchased_object", s.userLand(p), "bank_account", s.bank(p));
        });
        on("game/poll/regen", (r, s) -> {
            Player p = r.me(s);
            if (GameState.now() - p.lastRegen >= 300) p.lastRegen = GameState.now();
            return o("server_time", GameState.now(), "last_regen", p.lastRegen, "bank_account", s.bank(p));
        });
        on("game/fight/get_fight_list", (r, s) -> {
            Player me = r.me(s);
            JsonArray list = new JsonArray();
            for (Player p : s.players.values()) {
                if (p == me || p.name == null) continue;
                JsonObject j = s.player(p);
                j.addProperty("difficulty", s.stats(p) > s.stats(me) ? 2 : 1);
                list.add(j);
            }
            return array(list);
        });
        for (String action : new String[]{"game/fight/attack", "game/fight/espionage/scout", "game/fight/espionage/steal", "game/fight/espionage/assassinate"}) {
            on(action, (r, s) -> {
                Player me = r.me(s), enemy = s.get(r.num("defender_id"));
                if (me.guildId != 0 && me.guildId == enemy.guildId) throw failure("You cannot attack a member of your own guild.");
                boolean won = s.stats(me) >= s.stats(enemy), spy = action.contains("espionage"), kill = won && action.endsWith("assassinate");
                long winnings = won && (action.endsWith("attack") || action.endsWith("steal")) ? Math.min(100, enemy.balance) : 0;
                me.balance += winnings;
                enemy.balance -= winnings;
                String kind = action.endsWith("attack") ? "fights" : action.substring(action.lastIndexOf('/') + 1) + "s";
                if (kind.equals("fights") && won) me.fightsWon++;
                else if (kind.equals("fights")) me.fightsLost++;
                me.record.merge(kind + (won ? "_won" : "_lost") + "_offensive", 1, Integer::sum);
                enemy.record.merge(kind + (won ? "_lost" : "_won") + "_defensive", 1, Integer::sum);
                if (won) for (Map.Entry<String, JsonElement> q : s.userQuests(me).entrySet()) // a won fight counts toward the tasks of quests not collected
                    if (q.getValue().getAsJsonObject().get("collect_date").getAsLong() == 0)
                        for (Map.Entry<String, JsonElement> t : q.getValue().getAsJsonObject().getAsJsonObject("user_quest_tasks").entrySet())
                            t.getValue().getAsJsonObject().addProperty("progress_amount", t.getValue().getAsJsonObject().get("progress_amount").getAsLong() + 1);
                JsonObject j = o("story", (won ? "You defeated " : "You were beaten by ") + enemy.name + ".", "won", won, "winnings", winnings,
                        "units_lost", won ? 0 : 1, "defender_units_lost", won && !spy ? 1 : 0, "defender_id", enemy.id,
                        "defender_info", enemy.name, "bank_account", s.bank(me));
                JsonArray buildings = new JsonArray(), killed = new JsonArray();
                for (Map.Entry<Long, int[]> e : enemy.buildings.entrySet()) {
                    int[] b = e.getValue();
                    buildings.add(o("id", b[0], "count", b[2], "level", b[1], "locations", a(a(e.getKey() >> 32, e.getKey() & 0xffffffffL))));
                    if (kill && killed.size() == 0 && b[2] > 0) {
                        b[2]--;
                        killed.add(o("id", b[0], "level", b[1], "units_killed", 1, "unit_attack_lost", 0, "unit_spy_attack_lost", 0));
                    }
                }
                if (won && action.endsWith("scout")) j.add("defender_buildings", buildings);
                if (kill) j.add("defender_units_killed", killed);
                // the defender's notice, won from his side; a spy who got through is not named
                JsonObject told = o("message", won ? "Gold lost: " + winnings + ", units lost: " + (kill ? killed.size() : j.get("defender_units_lost").getAsInt()) + "." : "Your defenses held.", "won", !won);
                if (!spy || !won) {
                    told.addProperty("attacker_username", me.name);
                    told.addProperty("attacker_id", me.id);
                    told.add(spy ? "attacker_player_avatar" : "player_avatar", GameState.avatar(me));
                }
                s.leaveNotice(enemy.id, spy ? 3 : 2, spy ? 1 + List.of("scout", "steal", "assassinate").indexOf(action.substring(action.lastIndexOf('/') + 1)) : 0, told);
                return j;
            });
        }
        String[][] missions = {{"1", "Clear the road", "Drive the bandits from the king's road.", "50", "100"},
                {"2", "Guard the mill", "Keep the mill safe for a night.", "100", "200"},
                {"3", "Hunt the wolf", "Track the great wolf of the hills.", "200", "400"}};
        on("game/mission/get_mission_list", (r, s) -> {
            JsonArray list = new JsonArray();
            for (String[] m : missions) list.add(o("id", Integer.valueOf(m[0]), "title", m[1], "description", m[2], "type", Integer.valueOf(m[0]),
                    "mastery", r.me(s).mastery.getOrDefault(Integer.valueOf(m[0]), 0),
                    "difficulty", difficulty(r.lng("current_attack"), Integer.parseInt(m[0])), "min_reward", Integer.valueOf(m[3]), "max_reward", Integer.valueOf(m[4])));
            return array(list);
        });
        on("game/mission/get_mission_difficulty", (r, s) -> {
            JsonObject j = new JsonObject();
            for (int id : r.nums("mission_id")) j.addProperty(String.valueOf(id), difficulty(r.lng("current_attack"), id));
            return j;
        });
        on("game/mission/attempt", (r, s) -> {
            Player p = r.me(s);
            for (String[] m : missions) {
                if (!m[0].equals(r.str("mission_id"))) continue;
                int id = Integer.parseInt(m[0]);
                // harder missions need a stronger army (none, 300 and 1200 strength); the client knows this message
                if (s.stats(p) < needs(id)) throw failure("Not enough troops.");
                p.balance += Long.parseLong(m[3]);
                p.missions++;
                p.mastery.put(id, Math.min(100, p.mastery.getOrDefault(id, 0) + 25));
                JsonObject j = s.packet(p);
                for (Map.Entry<String, JsonElement> e : o("mission_id", id, "won", true, "mastery", p.mastery.get(id),
                        "units_lost", 0, "winnings", Long.parseLong(m[3])).entrySet()) {
                    j.add(e.getKey(), e.getValue());
                }
                return j;
            }
            throw failure("That mission is not available.");
        });
        on("game/mission/get_mission_unlock_hint", (r, s) -> o("hint", "Build more barracks to unlock harder missions."));
        on("game/inventory/equip_item", (r, s) -> {
            Player p = r.me(s);
            int id = r.num("item_id"), to = r.num("to_location") != 0 ? r.num("to_location") : r.num("location");
            take(p, id, 1);
            Integer old = p.equipped.put(to, id);
            JsonArray updates = a(GameState.playerItem(id, p.items.getOrDefault(id, 0), 0, 0), GameState.playerItem(id, 1, 1, to));
            if (old != null) {
                p.items.merge(old, 1, Integer::sum);
                updates.add(GameState.playerItem(old, p.items.get(old), 0, 0));
                updates.add(GameState.playerItem(old, 0, 1, to));
            }
            return o("user_item_updates", updates);
        });
        // castle furnishings: upgrading takes the item (the one in the slot when world is 1) and its
        // materials and gives the next level in its place; recycling takes it and gives the reward
        on("game/inventory/upgrade_item", (r, s) -> castleChange(r.me(s), r, true));
        on("game/inventory/deconstruct_item", (r, s) -> castleChange(r.me(s), r, false));
        on("game/inventory/unequip_item", (r, s) -> {
            Player p = r.me(s);
            int id = r.num("item_id");
            if (!Integer.valueOf(id).equals(p.equipped.get(r.num("location")))) throw failure("This item is not equipped there.");
            p.equipped.remove(r.num("location"));
            p.items.merge(id, 1, Integer::sum);
            return o("user_item_updates", a(GameState.playerItem(id, p.items.get(id), 0, 0), GameState.playerItem(id, 0, 1, r.num("location"))));
        });
        on("game/inventory/get_unread_items", (r, s) -> o("unread_items", a()));
        on("game/inventory/set_item_as_read", (r, s) -> o("unread_items", a()));
        ok("game/inventory/set_all_items_as_read");
        on("game/inventory/pin_item", (r, s) -> { r.me(s).pins.add(r.num("item_id")); return o(); });
        on("game/inventory/unpin_item", (r, s) -> { r.me(s).pins.remove(r.num("item_id")); return o(); });
        Handler slot = (r, s) -> {
            r.me(s).checked.put(((long) r.num("world") << 32) + r.num("location"), r.lng("checked_time"));
            return o("world", r.num("world"), "location", r.num("location"), "position", 0, "last_checked", r.lng("checked_time"), "timer_box_item_id", 0);
        };
        on("game/inventory/update_equipment_location_checked_time", slot);
        on("game/inventory/update_guild_avatar_checked_time", slot);
        on("game/inventory/update_equipment_sister_locations_checked_time", (r, s) -> array(a(slot.handle(r, s))));
        on("game/inventory/remove_tutorial_items", (r, s) -> s.packet(r.me(s)));
        on("game/incrementer/update_inventory", (r, s) -> o("updated_user_items", o()));
        on("game/vault/get_vault_info", (r, s) -> {
            Player p = r.me(s);
            return o("balance", p.balance, "points", p.points, "vault", p.vault, "max_vault", 100000, "max_deposit", p.balance);
        });
        on("game/vault/deposit_vault", (r, s) -> {
            Player p = r.me(s);
            long amount = r.lng("amount");
            if (amount <= 0 || amount > p.balance) throw failure("You do not have that much gold.");
            p.balance -= amount;
            p.vault += amount;
            return o("balance", p.balance, "points", p.points, "vault", p.vault, "deposited", amount);
        });
        on("game/vault/withdraw_vault", (r, s) -> {
            Player p = r.me(s);
            long amount = r.lng("amount");
            if (amount <= 0 || amount > p.vault) throw failure("Your vault does not hold that much gold.");
            p.vault -= amount;
            p.balance += amount;
            return o("balance", p.balance, "points", p.points, "vault", p.vault, "withdrawn", amount);
        });
    }

    // ---- profiles, relationships, gifts, allies ----

    private static void social() {
        on("game/user/get_profile", (r, s) -> s.profile(s.get(r.num("profile_user_id")), r.me(s)));
        on("game/user/get_own_profile", (r, s) -> s.profile(r.me(s), r.me(s)));
        on("game/user/get_profile_by_username", (r, s) -> {
            Player p = s.byName(r.str("profile_username"));
            if (p == null) throw new Failure(404, "There is no player with that name.");
            return s.profile(p, r.me(s));
        });
        on("game/user/set_status_message", (r, s) -> {
            r.me(s).status = r.str("message", "");
            return o();
        });
        on("game/user/set_showcase_prefs", (r, s) -> {
            Player p = r.me(s);
            p.showcaseFilter = r.num("showcase_filter");
            p.showcaseSort = r.num("showcase_sort");
            p.showcaseSortIncreasing = r.bool("showcase_sort_order_increasing");
            return o();
        });
        on("game/user/set_last_viewed_world", (r, s) -> { r.me(s).lastViewedWorld = r.num("world"); return o(); });
        ok("game/user/report_inappropriate",
                "game/user/report_wall_post", "game/user/report_message");
        on("game/user/get_clan", (r, s) -> {
            Player p = r.str("profile_user_id") != null ? s.get(r.num("profile_user_id")) : r.me(s);
            JsonArray list = new JsonArray();
            for (int id : p.allies) list.add(ally(s, s.get(id)));
            return array(list);
        });
        on("game/user/search_clan_members_by_cost", (r, s) -> {
            Player me = r.me(s);
            JsonArray list = new JsonArray();
            for (Player p : s.players.values()) if (p != me && p.name != null && !me.allies.contains(p.id)) list.add(ally(s, p));
            return o("users", list);
        });
        on("game/user/get_user_achievements", (r, s) -> array(s.achievements(s.get(r.num("profile_user_id")))));
        on("game/user/is_clan_member", (r, s) -> wrap("boolean", r.me(s).allies.contains(r.num("other_user_id"))));
        on("game/privacy/comments/get_blocked_users", (r, s) -> o("users", s.players(r.me(s).blocked)));
        on("game/privacy/comments/set_blocked_user", (r, s) -> {
            if (r.bool("blocked")) r.me(s).blocked.add(r.num("from_user_id"));
            else r.me(s).blocked.remove(r.num("from_user_id"));
            return o();
        });
        on("game/relationship/get_follower_count", (r, s) -> wrap("int", s.followers(r.me(s)).size()));
        on("game/relationship/get_followed", (r, s) -> relationships(s, r.me(s), r.me(s).follows));
        on("game/relationship/get_followers", (r, s) -> relationships(s, r.me(s), s.followers(r.me(s))));
        on("game/relationship/get_friends", (r, s) -> {
            List<Integer> friends = new ArrayList<>();
            for (int id : s.followers(r.me(s))) if (r.me(s).follows.contains(id)) friends.add(id);
            return relationships(s, r.me(s), friends);
        });
        on("game/relationship/add_relationship", (r, s) -> {
            follow(s, r.me(s), s.get(r.num("followed_id")));
            return s.relationship(r.me(s), s.get(r.num("followed_id")));
        });
        on("game/relationship/break_relationship", (r, s) -> {
            r.me(s).follows.remove(r.num("followed_id"));
            return s.relationship(r.me(s), s.get(r.num("followed_id")));
        });
        on("game/relationship/add_relationships", (r, s) -> {
            for (int id : r.nums("followed_id_list")) follow(s, r.me(s), s.get(id));
            return relationships(s, r.me(s), r.nums("followed_id_list"));
        });
        on("game/relationship/break_relationships", (r, s) -> {
            r.me(s).follows.removeAll(r.nums("followed_id_list"));
            return relationships(s, r.me(s), r.nums("followed_id_list"));
        });
        on("game/relationship/reject_relationships", (r, s) -> {
            for (int id : r.nums("follower_id_list")) s.get(id).follows.remove(r.me(s).id);
            return relationships(s, r.me(s), r.nums("follower_id_list"));
        });
        on("game/gift/get_all_gift_requests", (r, s) -> {
            JsonArray list = new JsonArray();
            for (JsonObject g : s.gifts) {
                if (g.get("to_user_id").getAsInt() != r.me(s).id) continue;
                JsonObject j = g.deepCopy();
                j.add("user_data", GameState.avatar(s.get(g.get("user_id").getAsInt())));
                list.add(j);
            }
            return array(list);
        });
        on("game/gift/get_num_gift_requests", (r, s) -> {
            int n = 0;
            for (JsonObject g : s.gifts) if (g.get("to_user_id").getAsInt() == r.me(s).id) n++;
            return wrap("int", n);
        });
        on("game/gift/gift_item", (r, s) -> {
            Player me = r.me(s), to = s.get(r.num("to_user_id"));
            take(me, GameState.item(r.num("item_id"))[0], 1);
            s.gifts.add(PushSocket.gift(o("gift_id", ++s.nextId, "user_id", me.id, "to_user_id", to.id, "item_id", r.num("item_id"),
                    "message", r.str("message", ""), "is_online", 1, "username", me.name, "is_friend", to.follows.contains(me.id),
                    "is_followed", me.follows.contains(to.id))));
            return o();
        });
        on("game/gift/accept_gift", (r, s) -> {
            JsonObject gift = gift(s, r.me(s), r.num("gift_id"), true);
            return gift == null ? o() : o("accept_gift_item", gift);
        });
        on("game/gift/accept_all_gifts", (r, s) -> {
            JsonArray items = new JsonArray();
            for (JsonObject g : new ArrayList<>(s.gifts)) {
                if (g.get("to_user_id").getAsInt() == r.me(s).id) items.add(gift(s, r.me(s), g.get("gift_id").getAsInt(), true));
            }
            return o("accept_gift_items", items);
        });
        on("game/gift/reject_gift", (r, s) -> {
            gift(s, r.me(s), r.num("gift_id"), false);
            return o();
        });
    }

    /** me follows p; a new follower leaves p its notice. */
    private static void follow(GameState s, Player me, Player p) {
        if (me.follows.add(p.id)) s.leaveNotice(p.id, 13, 0, o("user_id", me.id, "username", me.name, "player_avatar", GameState.avatar(me), "message", "Visit their profile to follow back."));
    }

    private static JsonObject ally(GameState s, Player p) {
        JsonObject j = s.player(p);
        j.addProperty("cost", 100);
        j.add("bonus", o("attack", 5, "defense", 5, "spy_attack", 2, "spy_defense", 2));
        return j;
    }

    private static JsonObject relationships(GameState s, Player me, Iterable<Integer> ids) {
        JsonArray list = new JsonArray();
        for (int id : ids) if (s.players.containsKey(id)) list.add(s.relationship(me, s.players.get(id)));
        return array(list);
    }

    /** Takes a gift out of the list; accepted, its item goes to the player (the answer is the player's item). */
    private static JsonObject gift(GameState s, Player me, int giftId, boolean accept) {
        for (Iterator<JsonObject> it = s.gifts.iterator(); it.hasNext(); ) {
            JsonObject g = it.next();
            if (g.get("gift_id").getAsInt() != giftId || g.get("to_user_id").getAsInt() != me.id) continue;
            it.remove();
            s.leaveNotice(g.get("user_id").getAsInt(), accept ? 18 : 40, 0, o("user_id", me.id, "username", me.name, "player_avatar", GameState.avatar(me),
                    "message", accept ? "Your gift reached them." : "Your gift was not taken."));
            if (!accept) return null;
            int item = g.get("item_id").getAsInt();
            me.items.merge(item, 1, Integer::sum);
            return GameState.playerItem(item, me.items.get(item), 0, 0);
        }
        throw failure("This gift is no longer there.");
    }

    // ---- guilds ----

    private static Guild own(Request r, GameState s, boolean leader) {
        Player p = r.me(s);
        Guild g = s.guild(r.num("guild_id") != 0 ? r.num("guild_id") : p.guildId);
        if (p.guildId != g.id || leader && p.role != 1 && p.role != 2) throw failure("Only the guild's leaders can do that.");
        return g;
    }

    private static Guild own(Guild g, boolean leader, Player p) {
        if (p.guildId != g.id || leader && p.role != 1 && p.role != 2) throw failure("Only the guild's leaders can do that.");
        return g;
    }

    /** Leaves player to guild g's alert (GuildAlertNotice) of the subtype: 1 accepted, 2 rejected, 3 disbanded, 4 dropped, 5 muted, 6 no longer muted, 7 new rank, 8 war declared, 9 war accepted, 15 war forfeited. */
    private static void guildAlert(GameState s, int to, Guild g, int subType, String message) {
        s.leaveNotice(to, 10, 0, o("message", message, "guild_id", g.id, "guild_name", g.name, "sub_type", subType));
    }

    private static void guild() {
        on("game/guild/get_guild", (r, s) -> s.guildProfile(s.guild(r.num("guild_id")), r.me(s)));
        on("game/guild/get_guild_by_name", (r, s) -> {
            for (Guild g : s.guilds.values()) if (g.name.equalsIgnoreCase(r.str("name", ""))) return s.guildProfile(g, r.me(s));
            throw failure("There is no guild with that name.");
        });
        on("game/guild/get_guild_for_user", (r, s) -> {
            Player p = r.num("user_id") != 0 ? s.get(r.num("user_id")) : r.me(s);
            return p.guildId == 0 ? o("guild", null) : s.guildProfile(s.guild(p.guildId), r.me(s));
        });
        on("game/guild/get_all_guilds_and_members", (r, s) -> {
            JsonArray list = new JsonArray();
            Player me = r.me(s);
            if (me.guildId != 0) {
                Guild g = s.guild(me.guildId);
                JsonArray members = new JsonArray();
                for (Player p : s.members(g)) members.add(s.player(p));
                list.add(o("id", g.id, "name", g.name, "owner_id", g.ownerId, "members", members));
            }
            return array(list);
        });
        Handler search = (r, s) -> {
            JsonArray list = new JsonArray();
            for (Guild g : s.guilds.values()) if (g.name.toLowerCase().contains(r.str("search_string", "").toLowerCase())) list.add(s.guild(g));
            return array(list);
        };
        on("game/guild/search_guilds_by_name", search);
        on("game/guild/get_newest_guilds", (r, s) -> {
            List<JsonObject> newest = new ArrayList<>();
            for (Guild g : s.guilds.values()) newest.add(0, s.guild(g)); // guilds stand in the order they were made: the newest first
            return array(newest);
        });
        on("game/guild/get_members_by_strength", (r, s) -> {
            List<Player> members = s.members(s.guild(r.num("guild_id")));
            members.sort((x, y) -> Long.compare(s.stats(y), s.stats(x)));
            JsonArray list = new JsonArray();
            for (Player p : members) list.add(s.guildMember(p));
            return array(list);
        });
        on("game/guild/get_members_count", (r, s) -> wrap("int", s.members(s.guild(r.num("guild_id"))).size()));
        on("game/guild/get_join_requests", (r, s) -> array(s.players(s.guild(r.num("guild_id")).requests)));
        on("game/guild/get_invited_users", (r, s) -> {
            JsonArray list = new JsonArray();
            for (int id : s.guild(r.num("guild_id")).invites) list.add(o("user_id", id, "username", s.get(id).name, "invite_id", id));
            return array(list);
        });
        on("game/guild/get_guild_role_info", (r, s) -> {
            Map<Integer, Integer> used = new HashMap<>();
            for (Player p : s.members(s.guild(r.num("guild_id")))) if (p.role >= 110) used.merge(p.role, 1, Integer::sum);
            return o("role_costs", GameState.ROLE_COSTS, "used_slots", used);
        });
        on("game/guild/get_guild_name_change_cost", (r, s) -> o("points", 10));
        on("game/guild/get_inactive_guests_number", (r, s) -> wrap("int", 0));
        on("game/guild/request_join", (r, s) -> {
            Player p = r.me(s);
            Guild g = s.guild(r.num("guild_id"));
            if (p.guildId != 0) throw failure("You are already in a guild.");
            g.requests.add(p.id);
            s.leaveNotice(g.ownerId, 9, 0, o("message", "See the guild's join requests.", "username", p.name, "user_id", p.id, "player_avatar", GameState.avatar(p), "sub_type", 1));
            return s.guildProfile(g, p);
        });
        on("game/guild/cancel_request_join", (r, s) -> {
            Guild g = s.guild(r.num("guild_id"));
            g.requests.remove(r.me(s).id);
            return s.guildProfile(g, r.me(s));
        });
        on("game/guild/switch_guilds", (r, s) -> {
            Player p = r.me(s);
            Guild g = s.guild(r.num("guild_id"));
            p.guildId = p.role = 0;
            g.requests.add(p.id);
            return s.guildProfile(g, p);
        });
        on("game/guild/accept_invite", (r, s) -> {
            Player p = r.me(s);
            Guild g = s.guild(r.num("guild_id"));
            if (!g.invites.remove(p.id)) throw failure("This invitation is no longer valid.");
            p.guildId = g.id;
            p.role = 3;
            return s.guildProfile(g, p);
        });
        on("game/guild/reject_invite", (r, s) -> {
            s.guild(r.num("guild_id")).invites.remove(r.me(s).id);
            return o();
        });
        on("game/guild/send_invite", (r, s) -> {
            Guild g = own(r, s, false);
            int to = s.get(r.num("to_user_id")).id;
            g.invites.add(to);
            s.leaveNotice(s.inviteNotice(r.me(s), g, to, GameState.now()));
            return o();
        });
        on("game/guild/cancel_invite", (r, s) -> {
            own(r, s, false).invites.remove(r.num("to_user_id"));
            return o();
        });
        on("game/guild/accept_join", (r, s) -> {
            Guild g = own(r, s, true);
            Player p = s.get(r.num("member_id"));
            if (!g.requests.remove(p.id)) throw failure("This player has not asked to join.");
            p.guildId = g.id;
            p.role = 3;
            guildAlert(s, p.id, g, 1, "Welcome to " + g.name + ".");
            return s.guildMember(p);
        });
        on("game/guild/accept_all", (r, s) -> {
            Guild g = own(r, s, true);
            JsonArray list = new JsonArray();
            for (int id : g.requests) {
                Player p = s.get(id);
                p.guildId = g.id;
                p.role = 3;
                guildAlert(s, p.id, g, 1, "Welcome to " + g.name + ".");
                list.add(s.guildMember(p));
            }
            g.requests.clear();
            return array(list);
        });
        on("game/guild/reject_join", (r, s) -> {
            Guild g = own(r, s, true);
            if (g.requests.remove(r.num("member_id"))) guildAlert(s, r.num("member_id"), g, 2, "Try another guild.");
            return o();
        });
        on("game/guild/drop_member", (r, s) -> {
            Guild g = own(r, s, true);
            Player p = s.get(r.num("member_id"));
            if (p.guildId != g.id || p.id == g.ownerId) throw failure("This player cannot be removed.");
            p.guildId = p.role = 0;
            guildAlert(s, p.id, g, 4, "A leader removed you from " + g.name + ".");
            return s.guildMember(p);
        });
        for (String path : new String[]{"block_guild_member", "unblock_guild_member", "set_member_role", "set_member_title", "set_permanent_member"}) {
            on("game/guild/" + path, (r, s) -> {
                Guild g = own(r, s, true);
                Player p = s.get(r.num("member_id"));
                if (p.guildId != g.id) throw failure("This player is not in your guild.");
                if (path.equals("set_member_role") && g.roleLimit.containsKey(r.num("role"))
                        && s.members(g).stream().filter(m -> m.role == r.num("role")).count() >= g.roleLimit.get(r.num("role"))) throw failure("There is no free place in this role.");
                if (path.equals("set_member_role")) {
                    p.role = r.num("role");
                    guildAlert(s, p.id, g, 7, "A leader gave you a new rank.");
                }
                if (path.equals("set_member_title") && r.str("title", "").isEmpty()) g.titles.remove(p.id);
                else if (path.equals("set_member_title")) g.titles.put(p.id, r.str("title"));
                if (path.equals("block_guild_member")) {
                    g.silenced.add(p.id);
                    guildAlert(s, p.id, g, 5, "You cannot write in the guild's chat for now.");
                }
                if (path.equals("unblock_guild_member")) {
                    g.silenced.remove(p.id);
                    guildAlert(s, p.id, g, 6, "You can write in the guild's chat again.");
                }
                return s.guildMember(p);
            });
        }
        on("game/guild/change_guild_owner", (r, s) -> {
            Guild g = own(r, s, true);
            Player p = s.get(r.num("new_owner_id"));
            if (p.guildId != g.id) throw failure("This player is not in your guild.");
            r.me(s).role = 3;
            p.role = 1;
            g.ownerId = p.id;
            return s.guildMember(p);
        });
        on("game/guild/leave_guild", (r, s) -> {
            Player p = r.me(s);
            Guild g = own(r, s, false);
            p.guildId = p.role = 0;
            if (g.ownerId == p.id) {
                List<Player> rest = s.members(g);
                if (rest.isEmpty()) s.guilds.remove(g.id);
                else {
                    rest.get(0).role = 1;
                    g.ownerId = rest.get(0).id;
                }
            }
            return s.guildInfo(p);
        });
        on("game/guild/delete_guild", (r, s) -> {
            Guild g = own(r, s, true);
            if (g.ownerId != r.me(s).id) throw failure("Only the guild's owner can do that.");
            for (Player p : s.members(g)) {
                p.guildId = p.role = 0;
                if (p.id != g.ownerId) guildAlert(s, p.id, g, 3, "Its owner closed the guild.");
            }
            s.guilds.remove(g.id);
            return s.guildInfo(r.me(s));
        });
        on("game/guild/set_allow_join", (r, s) -> { Guild g = own(r, s, true); g.allowJoin = r.bool("allow_join"); return s.guild(g); });
        on("game/guild/set_description", (r, s) -> { Guild g = own(r, s, true); g.description = r.str("description", ""); return s.guild(g); });
        on("game/guild/set_join_policy", (r, s) -> { Guild g = own(r, s, true); g.joinPolicy = r.num("join_policy"); return s.guild(g); });
        on("game/guild/set_min_combined_stats", (r, s) -> { Guild g = own(r, s, true); g.requiredStats = r.lng("min_combined_stats"); return s.guild(g); });
        on("game/guild/set_auto_kick_time", (r, s) -> { Guild g = own(r, s, true); g.autoKickTime = r.num("auto_kick_time"); return wrap("int", g.autoKickTime); });
        on("game/guild/change_guild_name", (r, s) -> {
            Guild g = own(r, s, true);
            String name = r.str("new_name", "");
            if (name.length() < 3) throw failure("That name is too short.");
            for (Guild other : s.guilds.values()) if (other.name.equalsIgnoreCase(name)) throw failure("That guild name is already taken.");
            GameState.pay(r.me(s), 0, 10);
            g.name = name;
            return o("purchased_object", s.guild(g), "bank_account", s.bank(r.me(s)));
        });
        on("game/guild/increase_permanent_cap", (r, s) -> {
            Guild g = own(r, s, true);
            GameState.pay(r.me(s), 0, 10);
            return o("purchased_object", s.guild(g), "bank_account", s.bank(r.me(s)));
        });
        on("game/guild/increase_role_cap", (r, s) -> {
            Guild g = own(r, s, true);
            int role = r.num("role");
            if (!g.roleLimit.containsKey(role) || g.roleLimit.get(role) >= GameState.MAX_ROLE_LIMIT) throw failure("This role has no more places to buy.");
            GameState.pay(r.me(s), 0, GameState.ROLE_COSTS.get(role));
            g.roleLimit.merge(role, 1, Integer::sum);
            return o("purchased_object", s.guild(g), "bank_account", s.bank(r.me(s)));
        });
        on("game/guild/update_guild_topic", (r, s) -> { Guild g = own(r, s, true); g.topic = r.str("topic", ""); return o("id", g.id, "topic", g.topic); });
        on("game/message/update_guild_topic", (r, s) -> { Guild g = own(r, s, true); g.topic = r.str("topic", ""); return o("id", g.id, "topic", g.topic); });
        for (String path : new String[]{"game/guild/join_individual_round", "game/guild/leave_individual_round"}) {
            on(path, (r, s) -> {
                int id = r.num("guild_war_round_id");
                JsonObject round = s.round(findRound(s, id), null);
                if (path.contains("join")) r.me(s).individualRounds.add(id);
                else r.me(s).individualRounds.remove(id);
                round.addProperty("signed_up", r.me(s).individualRounds.contains(id));
                return round;
            });
        }
        warsAndRounds();
        for (String path : new String[]{"get_round_history", "get_round_results"}) {
            on("game/guild/" + path, (r, s) -> array(a()));
        }
        on("game/guild/get_active_instances", (r, s) -> { // the running group missions, a page of limit from offset
            List<JsonObject> running = new ArrayList<>();
            for (GameState.Mission m : s.missions.values()) running.add(m.instance);
            return array(running.subList(Math.min(r.num("offset"), running.size()), Math.min(r.num("offset") + r.num("limit"), running.size())));
        });
        // Group missions: series 1 with missions 1 and 2; guild 1 runs an instance of mission 1 (GameState).
        on("game/group/mission/get_record", (r, s) -> wrap("int", 0));
        on("game/group/mission/get_user_group_mission_instances", (r, s) -> o("user_group_mission_instances", s.userInstances(r.me(s))));
        on("game/group/mission/get_mission_leaderboards", (r, s) -> array(a()));
        on("game/group/mission/get_history", (r, s) -> {
            List<JsonObject> runs = new ArrayList<>();
            for (JsonObject run : s.missionRuns) if (run.get("group_id").getAsInt() == r.num("group_id")) runs.add(run);
            runs.sort(java.util.Comparator.comparingLong(run -> -run.get("end_date").getAsLong()));
            return array(runs.subList(Math.min(r.num("offset"), runs.size()), Math.min(r.num("offset") + r.num("limit"), runs.size())));
        });
        on("game/group/mission/get_leaderboard_missions", (r, s) -> {
            JsonArray missions = new JsonArray();
            for (int id = 1; id <= GameState.GROUP_MISSIONS.length; id++) {
                JsonObject mission = o("id", id, "title", GameState.GROUP_MISSIONS[id - 1]);
                for (JsonObject run : s.bestRuns(id, 0, Long.MAX_VALUE))
                    if (run.get("group_id").getAsInt() == r.num("group_id")) mission.addProperty("best_time", GameState.runTime(run));
                missions.add(mission);
            }
            return array(missions);
        });
        on("game/group/mission/get_series", (r, s) -> array(a(o("series", 1, "type", 1))));
        on("game/group/mission/get_series_missions", (r, s) -> array(r.num("series") == 1 ? a(GameState.groupMission(1), GameState.groupMission(2)) : a()));
        on("game/group/mission/get_mission", (r, s) -> {
            if (r.num("group_id") < 1 || r.num("group_id") > GameState.GROUP_MISSIONS.length) throw failure("That mission does not exist.");
            return GameState.groupMission(r.num("group_id"));
        });
        on("game/group/mission/instance/request", (r, s) -> {
            Player p = r.me(s);
            Guild g = s.guild(r.num("group_id"));
            if (p.guildId != g.id || p.role == 0 || p.role == 3 || p.role == 4) throw failure("Only guild officers can start a group mission.");
            if (s.missions.containsKey(g.id)) throw failure("Your guild is already on a group mission.");
            if (r.num("group_mission_id") != 1) throw failure("This mission is still locked.");
            JsonObject instance = GameState.groupInstance(++s.nextId, 1, GameState.now());
            instance.addProperty("group_id", g.id);
            instance.addProperty("group_name", g.name);
            s.missions.put(g.id, new GameState.Mission(instance));
            return s.guildProfile(g, p);
        });
        on("game/group/mission/instance/forfeit", (r, s) -> {
            GameState.Mission m = mission(s, r.num("instance_id"));
            boolean running = m != null && m.instance.get("group_id").getAsInt() == r.me(s).guildId;
            if (running) s.missions.remove(r.me(s).guildId);
            return wrap("boolean", running);
        });
        on("game/group/mission/instance/get_log", (r, s) -> {
            List<JsonObject> log = new ArrayList<>();
            GameState.Mission m = mission(s, r.num("instance_id"));
            for (JsonObject e : m == null ? List.<JsonObject>of() : m.log) if (e.get("id").getAsLong() > r.lng("last_id") && (r.num("limit") == 0 || log.size() < r.num("limit"))) log.add(e);
            return array(log);
        });
        on("game/group/mission/instance/get_target", (r, s) -> {
            GameState.Mission m = mission(s, r.num("instance_id"));
            if (m == null) throw failure("There is no group mission running.");
            return GameState.target(m);
        });
        for (String action : new String[]{"attack", "steal", "scout", "assassinate", "item_action"}) {
            on("game/group/mission/instance/" + action, (r, s) -> {
                Player p = r.me(s);
                GameState.Mission m = mission(s, r.num("instance_id"));
                if (m == null || p.guildId != m.instance.get("group_id").getAsInt()) throw failure("There is no group mission running.");
                if (m.wallsHealth == 0) throw failure("The walls have already fallen.");
                List<Integer> used = r.nums("item_id");
                for (int id : used) take(p, id, 1);
                int damage = 10 + 5 * used.size();
                String story;
                if (action.equals("attack") || action.equals("item_action")) {
                    m.wallsHealth = Math.max(0, m.wallsHealth - damage);
                    story = "You hit the walls for " + damage + " damage.";
                } else {
                    m.gateHealth = Math.max(0, m.gateHealth - damage);
                    story = "You weakened the gate by " + damage + ".";
                }
                if (m.wallsHealth == 0) { // the mission ends: its run goes to the records and the guild may start another
                    m.instance.addProperty("completed", true);
                    m.instance.addProperty("end_date", GameState.now());
                    m.instance.addProperty("plunder", 0);
                    s.missionRuns.add(m.instance);
                    s.missions.remove(p.guildId);
                }
                m.log.add(o("id", ++s.nextId, "message", story, "timestamp", GameState.now(), "username", p.name));
                return o("story", story, "won", true, "used_item_id_list", used, "instance_target_packet", GameState.target(m),
                        "group_mission_instance", m.instance, "action_performed", true);
            });
        }
        on("game/group/mission/instance/get_member_stats", (r, s) -> {
            for (JsonObject run : s.missionRuns) if (run.get("id").getAsInt() == r.num("instance_id")) {
                List<JsonObject> stats = new ArrayList<>();
                for (Player p : s.players.values()) if (p.guildId == run.get("group_id").getAsInt()) stats.add(GameState.memberStats(p, run));
                return o("group_member_instance_stats_list", stats);
            }
            throw failure("There is no group mission running.");
        });
    }

    /** The strength that an attempt of the mission needs. */
    private static long needs(int missionId) {
        return 300L * (missionId - 1) * (missionId - 1);
    }

    /** The mission's difficulty for this attack strength, 1 (easy) to 5: 2 where it just meets what the attempt needs, 1 at twice that, one harder for each halving below. */
    private static int difficulty(long attack, int missionId) {
        if (attack >= 2 * needs(missionId)) return 1;
        int level = 2;
        for (long a = attack; a < needs(missionId) && level < 5; a *= 2) level++;
        return level;
    }

    /** The running group mission whose instance has this id, or null. */
    private static GameState.Mission mission(GameState s, int id) {
        for (GameState.Mission m : s.missions.values()) if (m.instance.get("id").getAsInt() == id) return m;
        return null;
    }

    /** A guild in the challenge of this id. */
    private static Guild challenged(GameState s, int id) {
        for (Guild g : s.guilds.values()) {
            if (g.warRequest != null && g.warRequest.get("id").getAsInt() == id) return g;
        }
        throw failure("There is no such war now.");
    }

    private static JsonObject findRound(GameState s, int id) {
        for (JsonObject round : s.warRounds) if (round.get("id").getAsInt() == id) return round;
        throw failure("There is no such war round.");
    }

    private static void warsAndRounds() {
        int[][] options = {{3600, 6 * 3600, 6 * 3600}, {3600, 24 * 3600, 12 * 3600}, {2 * 3600, 72 * 3600, 24 * 3600}};
        on("game/guild/get_war_options", (r, s) -> {
            String[] names = {"Skirmish", "Battle", "War"};
            JsonArray list = new JsonArray();
            for (int i = 0; i < 3; i++) list.add(o("start_time", options[i][0], "duration", options[i][1], "expiry_time", options[i][2],
                    "name", names[i], "description", "A " + names[i].toLowerCase() + " lasts " + options[i][1] / 3600 + " hours.", "default_lock_roster", i == 2));
            return o("default_war_type", 1, "war_type_parameters", list);
        });
        on("game/guild/request_war", (r, s) -> {
            Player me = r.me(s);
            Guild mine = own(s.guild(me.guildId), true, me), other = s.guild(r.num("opponent_guild_id"));
            if (mine == other) throw failure("A guild cannot declare war on itself.");
            if (mine.warRequest != null || mine.war != null || other.warRequest != null || other.war != null) throw failure("One of these guilds is already at war.");
            int[] option = options[Math.max(0, Math.min(2, r.num("war_type")))];
            long start = GameState.now() + option[0];
            mine.warRequest = other.warRequest = o("id", ++s.nextId, "requesting_guild_id", mine.id, "requesting_guild_name", mine.name,
                    "accepting_guild_id", other.id, "accepting_guild_name", other.name, "accepting_votes_required", 1, "start_date", start,
                    "end_date", start + option[1], "expire_date", GameState.now() + option[2], "lock_roster", r.bool("lock_roster"));
            for (Player p : s.members(other)) guildAlert(s, p.id, mine, 8, mine.name + " declared war on your guild.");
            return s.guildProfile(mine, me);
        });
        on("game/guild/accept_war_request", (r, s) -> {
            Player me = r.me(s);
            Guild mine = challenged(s, r.num("war_request_id"));
            JsonObject request = mine.warRequest;
            if (request.get("accepting_guild_id").getAsInt() != me.guildId) throw failure("Only the challenged guild can answer.");
            mine = s.guild(me.guildId);
            Guild other = s.guild(request.get("requesting_guild_id").getAsInt());
            long start = request.get("start_date").getAsLong();
            mine.war = other.war = GameState.war(request.get("id").getAsInt(), other, mine, start,
                    request.get("end_date").getAsLong() - start, request.get("lock_roster").getAsBoolean());
            mine.warRequest = other.warRequest = null;
            for (Player p : s.members(other)) guildAlert(s, p.id, mine, 9, mine.name + " accepted your guild's war.");
            return s.guildProfile(mine, me);
        });
        on("game/guild/reject_war_request", (r, s) -> {
            Player me = r.me(s);
            Guild mine = challenged(s, r.num("war_request_id"));
            if (mine.warRequest.get("accepting_guild_id").getAsInt() != me.guildId) throw failure("Only the challenged guild can answer.");
            s.guild(mine.warRequest.get("requesting_guild_id").getAsInt()).warRequest = null;
            mine = s.guild(me.guildId);
            mine.warRequest = null;
            return s.guildProfile(mine, me);
        });
        on("game/guild/join_war", (r, s) -> {
            Player me = r.me(s);
            Guild g = s.guild(me.guildId);
            if (g.war == null || g.war.get("id").getAsInt() != r.num("war_id")) throw failure("Your guild is not in this war.");
            g.warJoined.add(me.id);
            return s.guildInfo(me);
        });
        on("game/guild/forfeit_war", (r, s) -> {
            Player me = r.me(s);
            Guild g = own(s.guild(me.guildId), true, me);
            if (g.war == null || g.war.get("id").getAsInt() != r.num("war_id")) return wrap("boolean", false);
            JsonObject war = g.war;
            int otherId = war.get("requesting_guild_id").getAsInt() == g.id ? war.get("accepting_guild_id").getAsInt() : war.get("requesting_guild_id").getAsInt();
            war.addProperty("winning_guild_id", otherId);
            war.addProperty("end_date", GameState.now());
            war.addProperty("read_date", GameState.now());
            s.pastWars.add(0, war);
            g.war = s.guild(otherId).war = null;
            for (Player p : s.members(s.guild(otherId))) guildAlert(s, p.id, g, 15, g.name + " forfeited the war: your guild wins.");
            return wrap("boolean", true);
        });
        Handler currentWars = (r, s) -> {
            boolean incoming = r.path.contains("incoming");
            Map<Integer, JsonObject> wars = new java.util.LinkedHashMap<>();
            for (Guild g : s.guilds.values())
                if (g.war != null && (g.war.get("start_date").getAsLong() > GameState.now()) == incoming) wars.put(g.war.get("id").getAsInt(), g.war);
            return array(wars.values());
        };
        on("game/guild/get_active_wars", currentWars);
        on("game/guild/get_incoming_wars", currentWars);
        on("game/guild/get_war_history", (r, s) -> {
            JsonArray list = new JsonArray();
            for (JsonObject war : s.pastWars)
                if (war.get("requesting_guild_id").getAsInt() == r.num("guild_id") || war.get("accepting_guild_id").getAsInt() == r.num("guild_id")) list.add(war);
            return array(list);
        });
        on("game/guild/get_war_member_stats", (r, s) -> {
            JsonObject war = null;
            for (JsonObject w : s.pastWars) if (w.get("id").getAsInt() == r.num("war_id")) war = w;
            for (Guild g : s.guilds.values()) if (g.war != null && g.war.get("id").getAsInt() == r.num("war_id")) war = g.war;
            if (war == null) throw failure("There is no such war.");
            JsonObject map = new JsonObject();
            for (String side : new String[]{"requesting", "accepting"}) {
                int guildId = war.get(side + "_guild_id").getAsInt();
                JsonArray list = new JsonArray();
                for (Player p : s.members(s.guild(guildId)))
                    list.add(o("user_id", p.id, "username", p.name, "avatar_type", p.avatarType, "avatar_id", p.avatarId, "superpower_expire_date", 0,
                            "plunder", war.has(side + "_guild_plunder") ? war.get(side + "_guild_plunder").getAsLong() / s.members(s.guild(guildId)).size() : 0,
                            "kills", 0, "deaths", 0, "fights_won", 0, "steals_won", 0, "scouts_won", 0, "assassinates_won", 0));
                map.add(String.valueOf(guildId), list);
            }
            return o("guild_member_war_stats_map", map);
        });
        on("game/guild/get_guild_war_schedule", (r, s) -> {
            Guild mine = s.guilds.get(r.me(s).guildId);
            JsonArray past = new JsonArray(), future = new JsonArray();
            for (JsonObject round : s.warRounds) (round.get("end_date").getAsLong() > GameState.now() ? future : past).add(s.round(round, mine));
            return o("past_rounds", past, "future_rounds", future);
        });
        on("game/guild/get_guild_war_round_event_types", (r, s) -> array(a(o("name", r.num("id") == 2 ? "Tournament" : "Rated war",
                "regen_time", 300, "war_regen_limit", "10 per hour", "knockout_revive_max_second", 600, "knockout_revive_time_buffer", 60, "defender_too_weak", false))));
        on("game/guild/get_round", (r, s) -> s.round(findRound(s, r.num("guild_war_round_id")), s.guilds.get(r.num("guild_id"))));
        for (String path : new String[]{"game/guild/join_round", "game/guild/leave_round"}) {
            on(path, (r, s) -> {
                Guild g = own(r, s, true);
                JsonObject round = findRound(s, r.num("guild_war_round_id"));
                if (GameState.now() >= round.get("signup_end_date").getAsLong()) throw failure("Signups for this round are closed.");
                if (path.endsWith("join_round")) g.rounds.add(round.get("id").getAsInt());
                else g.rounds.remove(round.get("id").getAsInt());
                return s.round(round, g);
            });
        }
    }

    // ---- chat, private messages, group chats, notices ----

    private static List<JsonObject> since(List<JsonObject> list, long lastId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : list) if (m.get("id").getAsLong() > lastId) out.add(m);
        return out;
    }

    /** The speaker item (R.string.speaker_item_id) and the speakers a world message and a club announcement cost. */
    private static final int SPEAKER = 102, CHAT_PRICE = 1, GROUP_ANNOUNCEMENT_PRICE = 5;

    private static void chat() {
        Handler poll = (r, s) -> {
            Player p = r.me(s);
            List<JsonObject> clan = since(s.clanChat, r.lng("clan_chat_last_id"));
            clan.removeIf(m -> !s.clan(m.get("user_id").getAsInt(), p.id)); // the allies chat of the sender's clan alone
            JsonObject j = o("global_messages", since(s.globalChat, r.lng("global_messages_last_id")),
                    "clan_chat", clan, "global_topics", a(),
                    "global_player_announcements", a(), "group_announcement_messages", since(s.groupAnnouncements, r.lng("group_announcement_messages_last_id")));
            if (p.guildId != 0) {
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject m : since(s.guildChat, r.lng("guild_chat_last_id"))) if (m.get("region").getAsInt() == p.guildId) mine.add(m);
                j.add("guild_chat", GameState.json(mine));
                j.add("guild_topic", o("id", p.guildId, "topic", s.guild(p.guildId).topic));
            }
            return j;
        };
        on("game/poll/chat", poll);
        on("game/poll/clan_chat", poll);
        on("game/message/send_global_message", (r, s) -> {
            // a world message takes the speakers that the client takes: its channel's speaker_cost (0 for each channel of res/raw/chat_channels.json), else chat_price
            if (r.str("chat_channel_id") == null) take(r.me(s), SPEAKER, CHAT_PRICE);
            return PushSocket.chat(add(s.globalChat, s.message(r.me(s).id, r.str("message", ""), 0)), 0);
        });
        on("game/message/send_clan_chat", (r, s) -> PushSocket.clanChat(add(s.clanChat, s.message(r.me(s).id, r.str("message", ""), 0))));
        on("game/message/send_guild_chat", (r, s) -> {
            if (r.me(s).guildId == 0) throw failure("You are not in a guild.");
            return PushSocket.chat(add(s.guildChat, s.message(r.me(s).id, r.str("message", ""), r.me(s).guildId)), r.me(s).guildId);
        });
        on("game/message/send_group_announcement_message", (r, s) -> {
            Guild g = own(r, s, true);
            take(r.me(s), SPEAKER, GROUP_ANNOUNCEMENT_PRICE);
            JsonObject m = s.message(r.me(s).id, r.str("message", ""), 0);
            for (Map.Entry<String, JsonElement> e : o("group_id", g.id, "group_name", g.name, "group_mission", "", "guild_avatar", "",
                    "end_date", GameState.now() + 3600).entrySet()) m.add(e.getKey(), e.getValue());
            return PushSocket.announcement(add(s.groupAnnouncements, m));
        });
        on("game/message/get_global_chat_price_info", (r, s) -> o("chat_price", CHAT_PRICE, "group_announcement_price", GROUP_ANNOUNCEMENT_PRICE));
        on("game/message/get_global_player_announcement_info", (r, s) -> o("price", 10, "uptime", 3600, "announcements", a()));
        on("game/message/send_global_player_announcement", (r, s) -> {
            Player p = r.me(s);
            GameState.pay(p, 0, Math.max(10, r.lng("expected_price")));
            return o("id", ++s.nextId, "user_id", p.id, "username", p.name, "message", r.str("message", ""),
                    "start_date", GameState.now(), "end_date", GameState.now() + 3600);
        });
        on("game/message/send_comment", (r, s) -> {
            Player p = r.me(s), to = s.get(r.num("recipient_id"));
            if (to.blocked.contains(p.id)) throw failure(to.name + " does not accept your comments.");
            JsonObject post = o("id", ++s.nextId, "sender_id", p.id, "sender_username", p.name, "comment", r.str("comment", ""),
                    "timestamp", GameState.now(), "user_data", GameState.avatar(p));
            s.walls.computeIfAbsent(to.id, k -> new ArrayList<>()).add(0, post);
            if (r.num("recipient_id") != p.id) s.leaveNotice(r.num("recipient_id"), 7, 0, o("username", p.name, "player_avatar", GameState.avatar(p), "message", post.get("comment").getAsString()));
            return post;
        });
        on("game/message/get_comments", (r, s) -> o("posts", s.walls.getOrDefault(s.get(r.num("user_id")).id, new ArrayList<>())));
        Handler delete = (r, s) -> {
            List<Integer> ids = r.str("comment_id") != null ? List.of(r.num("comment_id")) : r.nums("comment_id_list");
            for (List<JsonObject> wall : s.walls.values()) wall.removeIf(post -> ids.contains(post.get("id").getAsInt()));
            return o();
        };
        on("game/message/delete_comment", delete);
        on("game/message/delete_comments", delete);
        on("game/moderator/delete_comment", delete);
        ok("game/message/send_regen_notice", "game/message/send_feedback", "game/message/send_slack_feedback",
                "game/message/track_reviewed", "game/message/track_opinion",
                "game/moderator/disable_messaging", "game/moderator/warn_user", "game/moderator/clear_status",
                "game/notification/track_notification_events", "game/message/clear_multiple_group_chats");
        on("game/message/mark_group_chats_as_read", (r, s) -> {
            for (int id : r.nums("group_id_list")) {
                List<JsonObject> chat = s.groupChats.getOrDefault(id, List.of());
                if (!chat.isEmpty()) r.me(s).groupsRead.put(id, chat.get(chat.size() - 1).get("id").getAsLong());
            }
            return o();
        });
        on("game/moderator/get_quick_messages", (r, s) -> array(a(a("spam", "Please do not spam the chat."), a("rude", "Please be kind to other players."))));
        on("game/poll/notices", (r, s) -> {
            List<JsonObject> notices = since(s.notices, r.lng("notices_last_id"));
            // a notice to one player (a guild's invitation) reaches that one only
            notices.removeIf(n -> n.has("to_user_id") && n.get("to_user_id").getAsInt() != r.me(s).id);
            return o("notices", notices);
        });
        on("game/message/set_notices_last_viewed_id", (r, s) -> { r.me(s).noticesLastViewedId = r.num("last_viewed_id"); return o(); });
        on("game/message/send_private_message", (r, s) -> {
            Player me = r.me(s), to = s.get(r.num("to_user_id"));
            if (to.blocked.contains(me.id)) throw failure(to.name + " does not accept your messages.");
            JsonObject m = o("id", ++s.nextId, "from_user_id", me.id, "to_user_id", to.id, "timestamp", GameState.now(),
                    "message_type", 1, "message", r.str("message", ""), "trade_update_id", 0, "read", false);
            s.privateMessages.add(m);
            PushSocket.privateMessage(m, unread(s, to, 0));
            return array(a(m));
        });
        on("game/message/get_private_message_recent_history", (r, s) -> {
            Player me = r.me(s), other = s.get(r.num("other_user_id"));
            List<JsonObject> messages = new ArrayList<>();
            for (JsonObject m : since(s.privateMessages, r.lng("last_id"))) if (between(m, me.id, other.id)) messages.add(m);
            return o("other_user_id", other.id, "username", other.name, "user_data", GameState.avatar(other), "messages", messages);
        });
        on("game/message/mark_private_messages_as_read", (r, s) -> {
            for (JsonObject m : s.privateMessages) if (r.nums("other_user_id_list").contains(m.get("from_user_id").getAsInt()) && m.get("to_user_id").getAsInt() == r.me(s).id) m.addProperty("read", true);
            return o();
        });
        on("game/message/clear_private_message_unread_count", (r, s) -> {
            for (JsonObject m : s.privateMessages) if (m.get("to_user_id").getAsInt() == r.me(s).id) m.addProperty("read", true);
            return o();
        });
        Handler clear = (r, s) -> {
            List<Integer> others = r.str("other_user_id") != null ? List.of(r.num("other_user_id")) : r.nums("other_user_id_list");
            for (int other : others) s.privateMessages.removeIf(m -> between(m, r.me(s).id, other));
            return o();
        };
        on("game/message/clear_private_messages", clear);
        on("game/message/clear_multiple_private_messages", clear);
        on("game/message/get_message_unread_count", (r, s) -> wrap("int", unread(s, r.me(s), 0)));
        on("game/message/get_inbox_previews", (r, s) -> {
            Player me = r.me(s);
            Map<Integer, JsonObject> last = new java.util.LinkedHashMap<>();
            for (JsonObject m : s.privateMessages) {
                int from = m.get("from_user_id").getAsInt(), to = m.get("to_user_id").getAsInt();
                if (from == me.id || to == me.id) last.put(from == me.id ? to : from, m);
            }
            JsonArray previews = new JsonArray();
            for (Map.Entry<Integer, JsonObject> e : last.entrySet()) {
                Player other = s.get(e.getKey());
                JsonObject m = e.getValue();
                previews.add(o("user_data", GameState.avatar(other), "username", other.name, "has_ongoing_trade", false,
                        "unread_messages_count", unread(s, me, other.id), "is_group_chat", false,
                        "preview", o("timestamp", m.get("timestamp"), "from_user_id", m.get("from_user_id"), "to_user_id", m.get("to_user_id"),
                                "user_id", other.id, "username", other.name, "message", m.get("message"), "message_type", m.get("message_type"))));
            }
            for (JsonObject g : s.groups.values()) { // the player's groups with a message; unread: the others' since the player's last and the last he read
                List<JsonObject> chat = s.groupChats.get(g.get("id").getAsInt());
                boolean member = false;
                for (JsonElement e : g.getAsJsonArray("members")) member |= e.getAsJsonObject().get("user_id").getAsInt() == me.id;
                if (!member || chat.isEmpty()) continue;
                int unread = 0;
                for (JsonObject m : since(chat, me.groupsRead.getOrDefault(g.get("id").getAsInt(), 0L))) unread = m.get("user_id").getAsInt() == me.id ? 0 : unread + 1;
                JsonObject m = chat.get(chat.size() - 1);
                previews.add(o("group_name", g.get("name"), "unread_messages_count", unread, "is_group_chat", true,
                        "preview", o("timestamp", m.get("timestamp"), "user_id", m.get("user_id"), "username", m.get("username"), "group_id", g.get("id"),
                                "message", m.get("message"), "message_type", m.get("message_type"))));
            }
            return o("previews", previews, "total_unread_message_count", unread(s, me, 0));
        });
        on("game/message/create_new_group", (r, s) -> {
            Player me = r.me(s);
            List<Integer> members = new ArrayList<>(r.nums("other_user_ids"));
            members.add(0, me.id);
            int id = ++s.nextId;
            s.groups.put(id, o("id", id, "name", "Group " + id, "owner_id", me.id, "members", s.players(members)));
            s.groupChats.put(id, new ArrayList<>());
            return s.groups.get(id);
        });
        on("game/message/add_group_members", (r, s) -> {
            JsonObject g = group(s, r.num("group_id"));
            for (int id : r.nums("other_user_ids")) g.getAsJsonArray("members").add(s.player(s.get(id)));
            return o();
        });
        on("game/message/remove_group_members", (r, s) -> {
            JsonObject g = group(s, r.num("group_id"));
            JsonArray members = g.getAsJsonArray("members");
            for (int i = members.size() - 1; i >= 0; i--) {
                int id = members.get(i).getAsJsonObject().get("user_id").getAsInt();
                if (!r.nums("other_user_ids").contains(id)) continue;
                members.remove(i);
                if (r.bool("was_kicked")) s.leaveNotice(id, 49, 0, o("user_id", r.me(s).id, "group_id", g.get("id"),
                        "message", r.me(s).name + " removed you from " + g.get("name").getAsString() + "."));
            }
            return o();
        });
        on("game/message/change_group_name", (r, s) -> {
            group(s, r.num("group_id")).addProperty("name", r.str("new_name", ""));
            return o();
        });
        on("game/message/get_group_name", (r, s) -> wrap("string", group(s, r.num("group_id")).get("name").getAsString()));
        on("game/message/send_group_message", (r, s) -> {
            Player me = r.me(s);
            group(s, r.num("group_id"));
            JsonObject m = o("id", ++s.nextId, "timestamp", GameState.now(), "user_id", me.id, "username", me.name, "avatar_id", me.avatarId,
                    "message", r.str("message", ""), "message_type", 0, "group_id", r.num("group_id"));
            return array(a(PushSocket.chat(add(s.groupChats.get(r.num("group_id")), m), r.num("group_id"))));
        });
        on("game/message/get_group_chat_recent_history", (r, s) -> {
            JsonObject g = group(s, r.num("group_id"));
            List<JsonObject> messages = since(s.groupChats.get(r.num("group_id")), r.lng("last_id"));
            if (r.lng("first_id") != 0) messages.removeIf(m -> m.get("id").getAsLong() >= r.lng("first_id"));
            return o("group_id", g.get("id"), "group_name", g.get("name"), "messages", messages);
        });
    }

    private static JsonObject add(List<JsonObject> list, JsonObject message) {
        list.add(message);
        return message;
    }

    private static boolean between(JsonObject m, int a, int b) {
        int from = m.get("from_user_id").getAsInt(), to = m.get("to_user_id").getAsInt();
        return from == a && to == b || from == b && to == a;
    }

    /** Unread private messages to the player, from one sender or (0) from all. */
    private static int unread(GameState s, Player me, int from) {
        int n = 0;
        for (JsonObject m : s.privateMessages) {
            if (m.get("to_user_id").getAsInt() == me.id && !m.get("read").getAsBoolean() && (from == 0 || m.get("from_user_id").getAsInt() == from)) n++;
        }
        return n;
    }

    private static JsonObject group(GameState s, int id) {
        JsonObject g = s.groups.get(id);
        if (g == null) throw new Failure(404, "This group chat does not exist.");
        return g;
    }

    // ---- quests, rewards, videos, leaderboards, rooms, the rest ----

    private static void rest() {
        on("game/quest/get_user_quest_history", (r, s) -> { // the player's collected quests, with the choice made in each
            JsonArray done = a();
            JsonObject quests = GameState.questlines().getAsJsonObject("1").getAsJsonObject("quests");
            for (JsonObject q : s.userQuests.values()) {
                if (q.get("user_id").getAsInt() != r.me(s).id || q.get("collect_date").getAsLong() == 0) continue;
                JsonObject quest = quests.getAsJsonObject(q.get("quest_id").getAsString());
                JsonObject h = o("summary", quest.get("summary"), "quest_category", quest.get("category"), "completed", true,
                        "completed_at", q.get("collect_date"), "collect_date", q.get("collect_date"), "rewards", q.has("questlink_id") ? a() : quest.get("rewards"));
                if (q.has("questlink_id")) h.add("selected_questlink", quest.getAsJsonArray("questlinks").get(q.get("questlink_id").getAsInt() - 1));
                done.add(h);
            }
            return array(done);
        });
        on("game/quest/get_active_questlines", (r, s) -> GameState.questlines());
        on("game/quest/get_active_user_quests", (r, s) -> s.userQuests(r.me(s)));
        on("game/quest/get_user_quest_task_states", (r, s) -> { // task id -> progress, of the player's quests not yet collected
            JsonObject states = o();
            for (Map.Entry<String, JsonElement> q : s.userQuests(r.me(s)).entrySet())
                if (q.getValue().getAsJsonObject().get("collect_date").getAsLong() == 0)
                    for (Map.Entry<String, JsonElement> t : q.getValue().getAsJsonObject().getAsJsonObject("user_quest_tasks").entrySet())
                        states.add(t.getKey(), t.getValue().getAsJsonObject().get("progress_amount"));
            return states;
        });
        on("game/quest/start_questline", (r, s) -> { // starts the questline's first quest, told by its details
            Player p = r.me(s);
            JsonObject line = GameState.questlines().getAsJsonObject(r.str("questline_id", ""));
            if (line == null) throw failure("This quest is not available.");
            for (Map.Entry<String, JsonElement> q : s.userQuests(p).entrySet())
                if (q.getValue().getAsJsonObject().get("questline_id").equals(line.get("id")) && q.getValue().getAsJsonObject().get("collect_date").getAsLong() == 0)
                    throw failure("You are already on this legend.");
            JsonObject q = s.startQuest(p, 1, 0);
            return o("questline_dialogue", a(o("source", 0, "id", 1, "npc_avatar_id", 1, "content", line.get("details"), "category", 0,
                    "section", 1, "index", 0, "conversation_id", 1)), "user_quests", o(q.get("id").getAsString(), q));
        });
        on("game/quest/make_questlink_selection", (r, s) -> {
            Player p = r.me(s);
            JsonObject q = s.userQuests.get(r.num("user_quest_id"));
            int link = r.num("questlink_id");
            if (q == null || q.get("user_id").getAsInt() != p.id || q.get("quest_id").getAsInt() != 1 || link < 1 || link > 2)
                throw failure("This choice is not available.");
            if (link == 2) GameState.pay(p, 100000, 0);
            int item = link == 1 ? 101 : 102;
            p.items.merge(item, link, Integer::sum);
            q.addProperty("collect_date", GameState.now());
            q.addProperty("questlink_id", link);
            JsonObject next = s.startQuest(p, link + 1, link == 1 ? 1 : 0);
            return o("user_quests", o(q.get("id").getAsString(), q, next.get("id").getAsString(), next), "next_user_quest_id", next.get("id"),
                    "user_items", o(String.valueOf(item), GameState.playerItem(item, p.items.get(item), 0, 0)));
        });
        on("game/quest/collect_user_quest", (r, s) -> {
            Player p = r.me(s);
            JsonObject q = s.userQuests.get(r.num("user_quest_id"));
            if (q == null || q.get("user_id").getAsInt() != p.id || q.get("collect_date").getAsLong() != 0) throw failure("There is no reward to collect.");
            for (Map.Entry<String, JsonElement> e : q.getAsJsonObject("user_quest_tasks").entrySet())
                if (e.getValue().getAsJsonObject().get("progress_amount").getAsLong() < (q.get("quest_id").getAsInt() == 1 ? 3 : 1))
                    throw failure("This quest is not complete yet.");
            q.addProperty("collect_date", GameState.now());
            JsonObject items = o(); // the reward items' new counts
            for (JsonElement e : GameState.questlines().getAsJsonObject("1").getAsJsonObject("quests").getAsJsonObject(q.get("quest_id").getAsString()).getAsJsonArray("rewards")) {
                JsonObject i = e.getAsJsonObject();
                int type = i.get("item_type").getAsInt(), id = i.get("item_id").getAsInt();
                GameState.give(p, type, id, i.get("item_count").getAsInt());
                if (type == 1) items.add(String.valueOf(id), GameState.playerItem(id, p.items.get(id), 0, 0));
            }
            return o("user_quests", o(q.get("id").getAsString(), q), "user_items", items, "bank_account", s.bank(p));
        });
        on("game/notification/settings/get_settings", (r, s) -> array(a(
                o("category_id", "1", "name", "Attacks", "description", "When someone attacks your kingdom", "setting", true),
                o("category_id", "2", "name", "Messages", "description", "When someone writes to you", "setting", true))));
        ok("game/notification/settings/update_settings");
        on("game/rewards/current_user_rewards", (r, s) -> o("user_reward_inbox_results", r.me(s).rewards,
                "user_repeat_reward_inbox_results", r.me(s).repeatRewards));
        on("game/rewards/history_user_rewards", (r, s) -> array(r.me(s).rewardHistory));
        on("game/rewards/collect_user_reward_add_up_to_max", (r, s) -> {
            Player p = r.me(s);
            JsonObject reward = p.rewards.remove(r.num("reward_inbox_id"));
            if (reward == null) throw failure("This reward has already been collected.");
            GameState.collect(p, reward);
            return o("player_updates", s.packet(p));
        });
        on("game/rewards/collect_user_repeat_reward", (r, s) -> {
            Player p = r.me(s);
            JsonObject reward = p.repeatRewards.get(r.num("reward_inbox_id"));
            if (reward == null) throw failure("There is nothing to collect.");
            if (reward.get("next_collect_time").getAsLong() > GameState.now()) throw failure("This reward is not ready yet.");
            GameState.collect(p, reward.deepCopy());
            reward.addProperty("next_collect_time", GameState.now() + 86400);
            return o("user_repeat_reward_inbox", reward, "player_updates", s.packet(p));
        });
        fail("There is nothing to collect.", "game/video_reward/claim_video_reward", "game/video_reward/get_periodic_reward",
                "game/video_reward/applovin/regen/request_immediate_rewards", "game/rewarded_video/skip_watch",
                "game/rewarded_video/finish_watch");
        on("game/rewarded_video/get_game_state", (r, s) -> o());
        ok("game/rewarded_video/can_watch", "game/rewarded_video/start_watch", "game/video_reward/applovin/get_latest_video_reward_proper_compensation");
        on("game/video_reward/applovin/can_get_video_prize_tokens", (r, s) -> wrap("boolean", false));
        on("game/video_reward/applovin/skip_video_ad", (r, s) -> {
            Player p = r.me(s);
            boolean skip = p.items.containsKey(109);
            if (skip) take(p, 109, 1);
            return wrap("boolean", skip);
        });
        on("game/video_reward/get_wheel_reward", (r, s) -> {
            Player p = r.me(s);
            GameState.pay(p, 0, r.lng("expected_cost"));
            p.balance += 500;
            return o("reward", o("id", 2, "reward_type", 1, "display_name", "500 gold", "sort_order", 2, "active", true),
                    "quantity", 500, "bank_account", s.bank(p));
        });
        // The board types the screens key their tabs by: overall 7, battles 2, allies 5, valuable 4.
        String[] userBoards = {"strongest", "clan_strength", "fights_won", "completions", "cost"};
        int[] userTypes = {7, 5, 2, 3, 4};
        for (int i = 0; i < userBoards.length; i++) {
            int type = userTypes[i];
            on("game/leaderboard/user/" + userBoards[i], (r, s) -> {
                java.util.function.ToLongFunction<Player> value = p -> type == 2 ? p.fightsWon : type == 3 ? p.missions : s.stats(p);
                List<Player> list = new ArrayList<>();
                for (Player p : s.players.values()) if (p.name != null) list.add(p);
                list.sort((x, y) -> Long.compare(value.applyAsLong(y), value.applyAsLong(x)));
                JsonArray users = new JsonArray();
                for (int rank = 0; rank < list.size(); rank++) {
                    JsonObject j = s.player(list.get(rank));
                    j.addProperty("rank", rank + 1);
                    j.addProperty("value", value.applyAsLong(list.get(rank)));
                    users.add(j);
                }
                return o("type", type, "user_rank", list.indexOf(r.me(s)) + 1, "leaderboard_users", users);
            });
        }
        // Guilds by their members' summed stats, a page of limit rows from offset; the clan screen keys strongest 2, ladder 5.
        String[] guildBoards = {"wars_won", "ladder", "ladder_near", "war_plunder", "strongest"};
        int[] guildTypes = {1, 5, 5, 3, 2};
        for (int i = 0; i < guildBoards.length; i++) {
            int type = guildTypes[i];
            on("game/leaderboard/guild/" + guildBoards[i], (r, s) -> {
                Map<Guild, Long> strength = new HashMap<>();
                for (Guild g : s.guilds.values()) strength.put(g, s.members(g).stream().mapToLong(s::stats).sum());
                List<Guild> list = new ArrayList<>(s.guilds.values());
                list.sort((x, y) -> Long.compare(strength.get(y), strength.get(x)));
                JsonArray guilds = new JsonArray();
                int end = r.num("limit") == 0 ? list.size() : Math.min(list.size(), r.num("offset") + r.num("limit")); // ladder_near sends no page
                for (int rank = r.num("offset"); rank < end; rank++)
                    guilds.add(o("group_id", list.get(rank).id, "group_name", list.get(rank).name, "rank", rank + 1, "value", strength.get(list.get(rank))));
                Guild mine = s.guilds.get(r.me(s).guildId);
                return o("type", type, "guild_rank", mine == null ? null : list.indexOf(mine) + 1, "guild_value", mine == null ? 0 : strength.get(mine),
                        "leaderboard_guilds", guilds);
            });
        }
        // Each guild's best time on mission sub_type_1 this week (sub_type_2 0) or last week (1), from GameState.missionRuns.
        on("game/leaderboard/guild/group_mission_best_time", (r, s) -> {
            long weekStart = GameState.now() - 7 * 86400;
            List<JsonObject> runs = r.num("sub_type_2") == 0 ? s.bestRuns(r.num("sub_type_1"), weekStart, Long.MAX_VALUE)
                    : s.bestRuns(r.num("sub_type_1"), weekStart - 7 * 86400, weekStart);
            JsonArray guilds = new JsonArray();
            long mine = 0;
            for (int rank = 0; rank < runs.size(); rank++) {
                JsonObject run = runs.get(rank);
                if (run.get("group_id").getAsInt() == r.num("group_id")) mine = GameState.runTime(run);
                if (rank >= r.num("offset") && rank < r.num("offset") + r.num("limit")) guilds.add(o("group_id", run.get("group_id"),
                        "group_name", run.get("group_name"), "rank", rank + 1, "value", GameState.runTime(run), "info", run));
            }
            return o("type", 6, "guild_value", mine, "leaderboard_guilds", guilds);
        });
        on("game/multi_rooms/initialize_room_for_user", (r, s) -> o("room_number", r.num("room_number"), "display_priority", r.num("room_number")));
        on("game/multi_rooms/set_room_name", (r, s) -> o("room_number", r.num("room_number"), "display_priority", r.num("room_number"), "room_name", r.str("room_name", "")));
        on("game/multi_rooms/unlock_room_location_v2", (r, s) -> {
            JsonObject j = s.packet(r.me(s));
            j.add("room_information", a(o("room_number", r.num("room_number"), "display_priority", r.num("room_number"))));
            return j;
        });
        ok("game/multi_rooms/update_room_display_priorities");
        on("game/cross_promo/get_cross_promos", (r, s) -> array(a()));
        on("game/cross_promo/on_click", (r, s) -> o("url", ""));
        on("game/cross_promo/external/get_user_cross_promo_campaign_link_code", (r, s) -> o("link_code", "LINK-" + r.me(s).id));
        on("game/cross_promo/tokens/redeem_token", (r, s) -> {
            Player p = r.me(s);
            if (p.redeemed != null) throw failure("You have already redeemed a code.");
            if (s.incomingCampaign == null || !s.campaignCodes.remove(r.str("token"))) throw failure("This token is not valid.");
            p.redeemed = s.incomingCampaign.deepCopy();
            p.redeemed.addProperty("redeemed", true);
            p.redeemed.addProperty("redeemed_date", GameState.now());
            p.redeemed.addProperty("token", r.str("token"));
            return p.redeemed;
        });
        on("game/collection/roll_collection_pack", (r, s) -> array(a()));
        on("game/collection/reroll_collection_pack", (r, s) -> o("collection_pack_reward_rolls", a(), "player_updates", s.packet(r.me(s))));
        fail("You do not have this box.", "game/collection/open_player_choice_box");
        // a box takes its key and gives every reward of its collection pack: reward_items [item id, count, rarity]
        on("game/collection/open_collection_pack", (r, s) -> {
            Player p = r.me(s);
            int id = r.num("item_id");
            JsonObject box = GameState.ITEM_KEYS.getOrDefault(id, o());
            if (!box.has("collection_pack_id") || !p.items.containsKey(id)) throw failure("You do not have this box.");
            take(p, box.get("box_cost_item_id").getAsInt(), box.get("box_cost_amount").getAsInt());
            take(p, id, 1);
            JsonArray rewards = new JsonArray();
            for (int[] reward : GameState.PACK) {
                p.items.merge(reward[0], reward[1], Integer::sum);
                rewards.add(a(reward[0], reward[1], reward[2]));
            }
            return o("player_updates", s.packet(p), "reward_items", rewards);
        });
        on("game/couple/get_couple_profile", (r, s) -> o("pending_request_count", 0, "next_request_cost", 10));
        for (String path : new String[]{"get_date_list", "get_potential_partner_list", "get_requests", "get_sent_requests"}) {
            on("game/couple/" + path, (r, s) -> array(a()));
        }
        fail("You have no partner.", "game/couple/request_relationship", "game/couple/accept_relationship", "game/couple/reject_relationship",
                "game/couple/withdraw_relationship_request", "game/couple/terminate_relationship", "game/couple/initiate_date",
                "game/couple/transfer_points_to_partner");
        // Competition 1 of res/raw/competitions.json: instance 1 running, 2 upcoming, 3 finished; 10 points a fight won.
        Handler competitions = (r, s) -> {
            Player p = r.me(s);
            long now = GameState.now(), day = 86400;
            long[][] dates = {{1, now - day, now - 3600, now + day, now + 2 * day}, {2, now - 60, now + 7200, now + 3 * day, now + 4 * day},
                    {3, now - 10 * day, now - 9 * day, now - 8 * day, now - 7 * day}};
            JsonObject instances = new JsonObject(), progresses = new JsonObject();
            java.util.Set<Integer> collected = s.competitionLevels.computeIfAbsent(p.id, k -> new java.util.TreeSet<>());
            long score = 150 + 10L * p.fightsWon;
            for (long[] d : dates) {
                instances.add(String.valueOf(d[0]), o("competition_id", 1, "instance_id", d[0], "visible_start_date", d[1], "visible_end_date", now + 30 * day,
                        "progression_start_date", d[2], "progression_end_date", d[3], "active_start_date", d[2], "active_end_date", d[3],
                        "reward_start_date", d[3], "reward_end_date", d[4], "last_updated_date", now));
                List<Integer> uncollected = new ArrayList<>();
                if (d[0] == 1) for (int level = 1; level <= 2; level++) if (score >= (level == 1 ? 100 : 300) && !collected.contains(level)) uncollected.add(level);
                progresses.add(String.valueOf(d[0]), o("competition_instance_id", d[0], "user_id", p.id, "class_id", 0, "division_id", 1, "state", 0,
                        "levels_collected", d[0] == 1 ? new ArrayList<>(collected) : a(), "uncollected_levels", uncollected, "last_updated_date", now,
                        "participant_id", p.id, "progress", o("score", d[0] == 1 ? score : 0, "action_points", o("fights_won", d[0] == 1 ? score : 0), "rank", 1)));
            }
            return o("competition_instances", instances, "competition_progresses", progresses);
        };
        on("game/poll/competitions", competitions);
        on("game/competition/get_game_state", competitions);
        on("game/competition/collect_rewards", (r, s) -> {
            Player p = r.me(s);
            int level = r.num("level");
            if (r.num("competition_instance_id") != 1 || level < 1 || level > 2 || 150 + 10L * p.fightsWon < (level == 1 ? 100 : 300)
                    || !s.competitionLevels.computeIfAbsent(p.id, k -> new java.util.TreeSet<>()).add(level)) throw failure("There is no reward to collect.");
            JsonArray rewards = level == 1 ? a(o("reward_type", 3, "reward_id", 0, "amount", 500)) : a(o("reward_type", 1, "reward_id", 101, "amount", 1));
            if (level == 1) p.balance += 500;
            else p.items.merge(101, 1, Integer::sum);
            JsonObject j = s.packet(p);
            j.add("rewards", rewards);
            return j;
        });
        on("game/competition/get_participant_score_type_points", (r, s) -> o("score_type_points", o("fights_won", 150 + 10 * r.me(s).fightsWon)));
        on("game/competition/get_leaderboard", (r, s) -> {
            JsonArray rows = new JsonArray();
            int rank = 0;
            for (Player p : s.players.values()) rows.add(o("rank", ++rank, "participant_id", p.id, "participant_name", p.name,
                    "score", p.id == r.me(s).id ? 150 + 10L * p.fightsWon : 100 - rank, "avatar_type", p.avatarType, "avatar_id", p.avatarId));
            return o("competition_instance_id", r.num("competition_instance_id"), "division_id", r.num("division_id"), "class_id", r.num("class_id"),
                    "leaderboard", rows, "leaderboard_winners", o());
        });
        ok("game/push_notification/unregister", "game/push_notification/update_settings");
        on("game/push_notification/register", (r, s) -> {
            s.pushTokens.put(r.me(s).id, r.str("token"));
            return o();
        });
        on("game/push_notification/acknowledge", (r, s) -> {
            s.acknowledgedBatches.add(r.num("batchId"));
            return o();
        });
        on("game/dorm_battle/get_active_entries", (r, s) -> array(a()));
        on("game/dorm_battle/get_entry", (r, s) -> o());
        fail("No competition is running.", "game/dorm_battle/get_match", "game/dorm_battle/skip_match", "game/dorm_battle/vote_on_match",
                "game/dorm_battle/give_support_vote", "game/dorm_battle/submit_entry", "game/dorm_battle/equip_item",
                "game/dorm_battle/unequip_item", "game/dorm_battle/change_and_submit_entry");
        on("game/event/get_progress", (r, s) -> {
            if (r.num("event_id") != 1) throw failure("This event is over.");
            return s.huntProgress(r.me(s));
        });
        Handler eventBoard = (r, s) -> {
            if (r.num("event_id") != 1) throw failure("This event is over.");
            JsonArray rows = new JsonArray();
            int rank = 0;
            for (Player p : s.players.values()) if (p.id <= 2) rows.add(o("rank", ++rank, "title", p.name, "description", (p.id == 1 ? 7 : 3) + " eggs", "user", s.player(p)));
            return o("leaderboard", rows, "last_updated", GameState.now());
        };
        on("game/event/get_leaderboard", eventBoard);
        on("game/event/get_leaderboards", eventBoard);
        on("game/event/claim_reward", (r, s) -> {
            Player p = r.me(s);
            if (r.num("event_id") != 1 || !s.eventRewardClaimed.add(p.id)) throw failure("There is no reward to collect.");
            p.points += 5;
            return o("reward_received", o("points", 5, "balance", 0, "items", o(), "achievements", o()), "events_progress", a(s.huntProgress(p)));
        });
        trade();
    }

    // ---- trades between two players in their private chat ----

    /** How many of one item a player can hold when receiving it in a trade. */
    static final int TRADE_HOLD_LIMIT = 10;

    private static void trade() {
        on("game/trade/is_allowed", (r, s) -> {
            Player me = r.me(s), other = s.get(r.num("other_user_id"));
            if (other.blocked.contains(me.id)) return o("title", "Trading is not possible", "message", other.name + " does not accept your messages.");
            return o();
        });
        on("game/trade/ongoing", (r, s) -> {
            for (JsonObject t : s.trades.values()) if (open(t) && parties(t, r.me(s).id, r.num("other_user_id"))) return o("trade", t);
            return o();
        });
        on("game/trade/detail", (r, s) -> o("trade", trade(s, r.num("id"))));
        on("game/trade/update_detail", (r, s) -> {
            JsonObject u = s.tradeUpdates.get(r.num("id"));
            if (u == null) throw new Failure(404, "That trade does not exist.");
            return u;
        });
        on("game/trade/max_limit", (r, s) -> o("limit", Math.max(0, TRADE_HOLD_LIMIT - s.get(r.num("receiver_id")).items.getOrDefault(r.num("item_id"), 0))));
        on("game/trade/initialize", (r, s) -> {
            Player me = r.me(s), other = s.get(r.num("receiver_id"));
            for (JsonObject t : s.trades.values()) if (open(t) && parties(t, me.id, other.id)) throw failure("You already have a trade going with " + other.name + ".");
            JsonObject t = o("id", ++s.nextId, "status", 0, "initializer_user_id", me.id, "receiver_user_id", other.id, "items", offer(r, me));
            s.trades.put(t.get("id").getAsInt(), t);
            return step(s, t, 1, me.id);
        });
        on("game/trade/counteroffer", (r, s) -> {
            Player me = r.me(s);
            JsonObject t = trade(s, r.num("trade_id"));
            if (status(t) != 1 || t.get("receiver_user_id").getAsInt() != me.id) throw failure("This trade cannot be answered now.");
            t.getAsJsonArray("items").addAll(offer(r, me));
            return step(s, t, 4, me.id);
        });
        on("game/trade/conclude", (r, s) -> {
            Player me = r.me(s);
            JsonObject t = trade(s, r.num("trade_id"));
            if (status(t) != 4 || t.get("initializer_user_id").getAsInt() != me.id) throw failure("This trade cannot be completed now.");
            Player a = s.get(t.get("initializer_user_id").getAsInt()), b = s.get(t.get("receiver_user_id").getAsInt());
            for (JsonElement e : t.getAsJsonArray("items")) {
                JsonObject i = e.getAsJsonObject();
                Player from = i.get("user_id").getAsInt() == a.id ? a : b;
                if (from.items.getOrDefault(i.get("item_id").getAsInt(), 0) < i.get("count").getAsInt()) return step(s, t, 7, me.id);
            }
            for (JsonElement e : t.getAsJsonArray("items")) {
                JsonObject i = e.getAsJsonObject();
                Player from = i.get("user_id").getAsInt() == a.id ? a : b, to = from == a ? b : a;
                take(from, i.get("item_id").getAsInt(), i.get("count").getAsInt());
                to.items.merge(i.get("item_id").getAsInt(), i.get("count").getAsInt(), Integer::sum);
            }
            s.leaveNotice(b.id, 39, 0, o("trade_id", t.get("id"), "other_user_id", me.id, "other_user_name", me.name, "player_avatar", GameState.avatar(me),
                    "message", "Your trade with " + me.name + " is complete."));
            return step(s, t, 8, me.id);
        });
        on("game/trade/cancel", (r, s) -> {
            JsonObject t = trade(s, r.num("trade_id"));
            if (!open(t)) throw failure("This trade is already over.");
            return step(s, t, t.get("initializer_user_id").getAsInt() == r.me(s).id ? 2 : 6, r.me(s).id);
        });
        on("game/trade/reject", (r, s) -> {
            JsonObject t = trade(s, r.num("trade_id"));
            if (!open(t)) throw failure("This trade is already over.");
            return step(s, t, t.get("initializer_user_id").getAsInt() == r.me(s).id ? 5 : 3, r.me(s).id);
        });
        on("game/trade/post_trade_user_items", (r, s) -> {
            Player me = r.me(s);
            JsonArray list = new JsonArray();
            for (JsonElement e : trade(s, r.num("id")).getAsJsonArray("items")) {
                int id = e.getAsJsonObject().get("item_id").getAsInt();
                list.add(GameState.playerItem(id, me.items.getOrDefault(id, 0), 0, 0));
            }
            return array(list);
        });
    }

    private static JsonObject trade(GameState s, int id) {
        JsonObject t = s.trades.get(id);
        if (t == null) throw new Failure(404, "That trade does not exist.");
        return t;
    }

    private static int status(JsonObject t) {
        return t.get("status").getAsInt();
    }

    private static boolean open(JsonObject t) {
        return status(t) == 1 || status(t) == 4;
    }

    private static boolean parties(JsonObject t, int a, int b) {
        int i = t.get("initializer_user_id").getAsInt(), r = t.get("receiver_user_id").getAsInt();
        return (i == a && r == b) || (i == b && r == a);
    }

    /** The items parameter ({item_id: count}) as trade items of the player, who must hold them. */
    private static JsonArray offer(Request r, Player p) {
        JsonArray list = new JsonArray();
        JsonObject items = com.google.gson.JsonParser.parseString(r.str("items", "{}")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            int id = Integer.parseInt(e.getKey()), count = e.getValue().getAsInt();
            if (p.items.getOrDefault(id, 0) < count) throw failure("You do not have enough of this item.");
            list.add(o("item_id", id, "count", count, "user_id", p.id));
        }
        return list;
    }

    /** Sets the trade's new status and posts the trade update message in the two players' chat. */
    private static JsonObject step(GameState s, JsonObject t, int status, int fromId) {
        t.addProperty("status", status);
        int updateId = ++s.nextId;
        s.tradeUpdates.put(updateId, o("trade_id", t.get("id").getAsInt(), "new_status", status));
        int i = t.get("initializer_user_id").getAsInt(), toId = fromId == i ? t.get("receiver_user_id").getAsInt() : i;
        JsonObject m = o("id", ++s.nextId, "from_user_id", fromId, "to_user_id", toId, "timestamp", GameState.now(),
                "message_type", 4, "message", "", "trade_update_id", updateId, "read", false);
        s.privateMessages.add(m);
        return o("trade", t, "message", a(m));
    }
}
