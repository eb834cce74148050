package com.lanterel.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * STAND-IN of the game server's table games (part of the GameServer stand-in, which can't be had).
 * Plain, in memory: rooms shared by all accounts (open, join with password, leave, close, seat,
 * stand, robots, trusteeship), settings and history, and for Dou Dizhu / Pao De Kuai a real
 * table: it deals, takes bids and relays plays and passes in seat order; robots (and players in
 * trusteeship) bid nothing, lead their lowest card and otherwise pass. Pao De Kuai deals its 48
 * cards (no jokers, one 2, three aces) with no bottom and no bids, as GestureHelpActivity tells:
 * the first seat holding a 3 leads. Each turn has a deadline (the room's play seconds, the bid
 * seconds of the data file's "cards" section); once it has passed, the next call on the room plays
 * that turn as a robot would. At the end, Dou Dizhu pays the base score times the multiplier (the
 * landlord's bid, doubled for each bomb or rocket played) from each farmer to the landlord or the
 * other way round; in Pao De Kuai each loser pays the base score for each card left to the winner.
 * The results move the players' wallets in the room's coin. Mahjong is played here too (see
 * Mahjong below). Niuniu, Sangong, Shidianban, Blackjack, Jinhua and guess-number play their rounds
 * in RoundGames; other actions are only recorded and echoed. Checking that a play beats the table is
 * the client's job (CardRules / DoudizhuTouchLogic); this only checks the cards are in the hand.
 * After a Dou Dizhu, Pao De Kuai or Mahjong hand the next one is dealt at the first call on the room
 * once the data file's intermission has passed, if every seat is still taken.
 * A lobby asked for a size or a coin (player_count, coin_type) lists only the rooms of that size and coin.
 * The host's tools (api/room/*): the room's owner alone may ask a player to leave (kick) or kick and
 * blacklist him (ban), never himself nor a player seated in a hand in play; a blacklisted player's
 * join and seat are refused in every room of that game the owner opens until he is let out again.
 * A room opened is announced to every other player on the broadcast channel (broadcast_tts with
 * the action {kind room, game, room_id, coin_type} that the app's banner joins by).
 */
public final class CardTables {
    private static final String[] GAMES = {"doudizhu", "pdk", "mahjong", "niuniu", "jinhua", "sangong",
        "blackjack", "shidianban", "guessnumber"};
    static final int ROBOT_BASE = 100000;
    /** The tables' limits and turn times (the data file's section "cards"). */
    static final JsonObject TABLES = GameServer.data("cards").getAsJsonObject("tables");
    private static final Map<String, String> NAMES = Map.of("doudizhu", "斗地主", "pdk", "跑得快", "mahjong", "麻将",
        "niuniu", "牛牛", "jinhua", "金花", "sangong", "三公", "blackjack", "21点", "shidianban", "十点半", "guessnumber", "猜数字");
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> history = new HashMap<>();
    /** Each owner's blacklist per game ("game:owner"), kept over his rooms of that game: user id -> entry. */
    private final Map<String, Map<Integer, JsonObject>> blacklists = new HashMap<>();
    /** The rounds of Niuniu, Sangong, Shidianban, Jinhua and guess-number. */
    private final RoundGames rounds = new RoundGames(this);
    private final Random random = new Random();
    private int nextRoom = 1;
    private int nextRobot = 1;
    private int nextGame = 1;
    /** Rounds that each player finished, by day ("day:id"; the games board's). */
    final Map<String, Integer> played = new HashMap<>();

    /** The server whose accounts and wallets the tables settle into. */
    final GameServer server;

    CardTables(GameServer server) {
        this.server = server;
    }

    static final class Room {
        int id;
        String game;
        int ownerId;
        String password = "";
        String coinType = "silver";
        long baseScore;
        int maxPlayers;
        int playSeconds = TABLES.get("play_seconds").getAsInt();
        final Map<Integer, String> members = new LinkedHashMap<>();
        final List<Integer> seated = new ArrayList<>();
        final List<JsonObject> moves = new ArrayList<>();
        Table table;
        Mahjong mj;
        /** Epoch seconds at which the next hand is dealt once the last one ended (0: none due). */
        long nextDeal;
        JsonObject lastResult;
        /** Players who handed their seat to the server: it plays for them as for a robot. */
        final Set<Integer> trustees = new HashSet<>();
    }

    /** A Dou Dizhu / Pao De Kuai hand in play. */
    static final class Table {
        int gameNo;
        String phase = "bidding";
        final List<Integer> order = new ArrayList<>();
        final Map<Integer, List<String>> hands = new HashMap<>();
        final List<String> bottom = new ArrayList<>();
        final Map<Integer, Integer> bids = new HashMap<>();
        int turn;
        int landlord = -1;
        List<String> lastCards;
        int lastUser = -1;
        int passes;
        int bombs;
        /** Epoch seconds by which the player whose turn it is must act. */
        long deadline;
        final JsonArray log = new JsonArray();
    }

    /** Answers a table-game route with the full envelope, or null when the route is not one. */
    public synchronized JsonObject handle(int userId, String username, String path, JsonObject in, int[] status) {
        if (path.startsWith("api/room/")) return host(userId, path.substring("api/room/".length()), in, status);
        if (!path.startsWith("api/game/")) return null;
        String rest = path.substring("api/game/".length());
        for (String g : GAMES) {
            if (rest.startsWith(g + "_")) return route(g, rest.substring(g.length() + 1), userId, username, in, status);
        }
        return null;
    }

    private JsonObject route(String game, String action, int me, String name, JsonObject in, int[] status) {
        if ("rooms".equals(action)) return ok(roomList(game, me, in));
        if ("settings".equals(action)) return ok(settings());
        if ("history".equals(action)) {
            JsonObject d = new JsonObject();
            JsonArray a = new JsonArray();
            for (JsonObject r : history.getOrDefault(game, new ArrayList<>())) a.add(r);
            d.add("records", a);
            d.add("list", a);
            return ok(d);
        }
        if ("room_open".equals(action)) return open(game, me, name, in, status);
        Room room = rooms.get(intOf(in, "room_id"));
        if (room == null || !room.game.equals(game)) return error(status, 404, "房间不存在");
        if (room.nextDeal > 0 && room.nextDeal <= System.currentTimeMillis() / 1000) {
            room.nextDeal = 0;
            startIfFull(room);
        }
        if (room.table != null && !"finished".equals(room.table.phase) && room.table.deadline < System.currentTimeMillis() / 1000) {
            robotTurn(room);
            robots(room);
        }
        if (room.mj != null && !"finished".equals(room.mj.phase) && room.mj.deadline < System.currentTimeMillis() / 1000) {
            if ("response".equals(room.mj.state)) for (int u : room.mj.pending.keySet()) room.mj.answers.putIfAbsent(u, "pass");
            else mjBotTurn(room);
            mjSettleClaims(room);
        }
        rounds.overdue(room);
        if ("mahjong".equals(game) && ("play".equals(action) || "action".equals(action) || "win".equals(action) || "angang".equals(action))) {
            return mahjong(room, me, action, in, status);
        }
        if (("room_join".equals(action) || "room_seat".equals(action))
                && blacklists.getOrDefault(game + ":" + room.ownerId, Map.of()).containsKey(me)) {
            return error(status, 403, "你已被房主加入黑名单，无法进入该房间");
        }
        switch (action) {
            case "room": return ok(roomJson(room, me));
            case "room_join": {
                if (!room.members.containsKey(me) && !room.password.isEmpty() && !room.password.equals(str(in, "password"))) {
                    return error(status, 403, "房间密码错误");
                }
                room.members.put(me, name);
                return ok(roomJson(room, me));
            }
            case "room_leave":
            case "room_close": {
                if (room.ownerId == me) {
                    rooms.remove(room.id);
                } else {
                    room.members.remove(me);
                    room.seated.remove((Integer) me);
                }
                return GameServer.ok(new JsonObject(), room.ownerId == me ? "房间已关闭" : "已退出房间");
            }
            case "room_seat": {
                if (room.seated.contains(me)) return error(status, 400, "你已在座");
                if (room.seated.size() >= room.maxPlayers) return error(status, 400, "座位已满");
                room.members.put(me, name);
                room.seated.add(me);
                startIfFull(room);
                return ok(roomJson(room, me));
            }
            case "room_stand": {
                if (room.table != null && !"finished".equals(room.table.phase) && room.table.order.contains(me)) return error(status, 400, "对局中不能下桌");
                room.seated.remove((Integer) me);
                return ok(roomJson(room, me));
            }
            case "room_add_ai": {
                if (room.seated.size() >= room.maxPlayers) return error(status, 400, "座位已满");
                int bot = ROBOT_BASE + nextRobot++;
                room.members.put(bot, "机器人" + (bot - ROBOT_BASE));
                room.seated.add(bot);
                startIfFull(room);
                return ok(roomJson(room, me));
            }
            case "room_trusteeship": {
                if (intOf(in, "trusteeship") == 1) room.trustees.add(me); else room.trustees.remove(me);
                robots(room);
                if (room.mj != null && room.trustees.contains(me) && !"finished".equals(room.mj.phase)) {
                    if (room.mj.pending.containsKey(me)) room.mj.answers.putIfAbsent(me, "pass");
                    mjSettleClaims(room);
                    mjBots(room);
                }
                return ok(roomJson(room, me));
            }
            case "bid": return bid(room, me, intOf(in, "bid"), status);
            case "play": return play(room, me, in, status);
            default: {
                JsonObject played = rounds.act(room, me, action, in);
                if (played != null) return played;
                JsonObject move = in.deepCopy();
                move.addProperty("user_id", me);
                move.addProperty("action", action);
                room.moves.add(move);
                return ok(roomJson(room, me));
            }
        }
    }

    /** The host's tools (api/room/manage, blacklist, blacklist_remove), for the room's owner alone. */
    private JsonObject host(int me, String action, JsonObject in, int[] status) {
        if (!"manage".equals(action) && !action.startsWith("blacklist")) return null;
        Room room = rooms.get(intOf(in, "room_id"));
        if (room == null || !room.game.equals(str(in, "game_type"))) return error(status, 404, "房间不存在");
        if (room.ownerId != me) return error(status, 403, "只有房主可以管理房间");
        Map<Integer, JsonObject> banned = blacklists.computeIfAbsent(room.game + ":" + me, k -> new LinkedHashMap<>());
        int target = intOf(in, "target_user_id");
        if ("blacklist".equals(action)) {
            JsonArray a = new JsonArray();
            for (JsonObject o : banned.values()) a.add(o);
            return GameServer.ok(a, "黑名单共 " + a.size() + " 人");
        }
        if ("blacklist_remove".equals(action)) {
            return banned.remove(target) == null ? error(status, 400, "该玩家不在黑名单中") : GameServer.ok(new JsonObject(), "已放出黑名单");
        }
        boolean ban = "ban".equals(str(in, "action"));
        GameServer.Account a = server.account(target);
        String name = room.members.containsKey(target) ? room.members.get(target) : a == null ? "" : a.username;
        if (target == me) return error(status, 400, "不能请离自己");
        if (name.isEmpty()) return error(status, 404, "用户不存在");
        if (!ban && !room.members.containsKey(target)) return error(status, 400, "该玩家不在房间中");
        if (room.seated.contains(target) && "playing".equals(roomJson(room, target).get("status").getAsString())) {
            return error(status, 400, "对局中不能请离该玩家");
        }
        room.members.remove(target);
        room.seated.remove((Integer) target);
        room.trustees.remove(target);
        if (ban) {
            JsonObject o = new JsonObject();
            o.addProperty("user_id", target);
            o.addProperty("name", name);
            o.addProperty("create_time", GameServer.now());
            banned.put(target, o);
        }
        return GameServer.ok(new JsonObject(), (ban ? "已踢出并拉黑：" : "已请离：") + name);
    }

    /** The room with that id, or null (room invites read its members and password). */
    Room room(int id) {
        return rooms.get(id);
    }

    private JsonObject open(String game, int me, String name, JsonObject in, int[] status) {
        for (Room r : rooms.values()) {
            if (r.game.equals(game) && r.ownerId == me) return error(status, 400, "你已有一个房间");
        }
        Room r = new Room();
        r.id = nextRoom++;
        r.game = game;
        r.ownerId = me;
        r.password = str(in, "password");
        if (intOf(in, "play_seconds") > 0) r.playSeconds = intOf(in, "play_seconds");
        if (!str(in, "coin_type").isEmpty()) r.coinType = str(in, "coin_type");
        for (String k : new String[]{"base_score", "bet", "bet_amount", "pot_cap", "base"}) {
            if (in.has(k)) { r.baseScore = in.get(k).getAsLong(); break; }
        }
        int count = intOf(in, "player_count");
        r.maxPlayers = count > 0 ? count : ("doudizhu".equals(game) || "pdk".equals(game) ? 3 : "mahjong".equals(game) ? 4 : 6);
        r.members.put(me, name);
        r.seated.add(me);
        rooms.put(r.id, r);
        server.announce(me, name + "在" + NAMES.get(game) + "发起了房间（" + r.id + "号房），快来一起玩！",
            Minigames.obj("kind", "room", "game", game, "room_id", r.id, "coin_type", r.coinType));
        JsonObject res = GameServer.ok(roomJson(r, me), "开房成功");
        // Jinhua reads the new room's id from the top of the reply, the others from data.
        res.addProperty("room_id", r.id);
        return res;
    }

    private JsonObject roomList(String game, int me, JsonObject in) {
        JsonObject d = new JsonObject();
        JsonArray a = new JsonArray();
        int mine = 0;
        for (Room r : rooms.values()) {
            if (!r.game.equals(game)) continue;
            // A lobby of a size or coin (player_count, coin_type) lists only the rooms of it.
            if (intOf(in, "player_count") > 0 && intOf(in, "player_count") != r.maxPlayers) continue;
            if (!str(in, "coin_type").isEmpty() && !str(in, "coin_type").equals(r.coinType)) continue;
            // my_room_id is the room the user opened (the screens' "你开的房间"), not one he only sits or watches in.
            if (r.ownerId == me) mine = r.id;
            a.add(summary(r));
        }
        d.add("rooms", a);
        d.add("list", a);
        d.addProperty("my_room_id", mine);
        return d;
    }

    private JsonObject summary(Room r) {
        JsonObject o = new JsonObject();
        o.addProperty("room_id", r.id);
        o.addProperty("owner_id", r.ownerId);
        o.addProperty("owner_name", r.members.getOrDefault(r.ownerId, ""));
        // Jinhua calls the owner the banker and the stake the pot cap.
        o.addProperty("banker_id", r.ownerId);
        o.addProperty("banker_name", r.members.getOrDefault(r.ownerId, ""));
        o.addProperty("pot_cap", r.baseScore);
        o.addProperty("base_score", r.baseScore);
        o.addProperty("bet", r.baseScore);
        o.addProperty("bet_amount", r.baseScore);
        o.addProperty("has_password", !r.password.isEmpty());
        o.addProperty("coin_type", r.coinType);
        o.addProperty("max_players", r.maxPlayers);
        o.addProperty("player_count", r.maxPlayers);
        o.addProperty("seated_count", r.seated.size());
        o.addProperty("member_count", r.members.size());
        boolean playing = r.table != null && !"finished".equals(r.table.phase) || r.mj != null && !"finished".equals(r.mj.phase);
        o.addProperty("status", playing ? "playing" : "waiting");
        return o;
    }

    private JsonObject roomJson(Room r, int me) {
        JsonObject o = summary(r);
        o.addProperty("is_owner", r.ownerId == me);
        o.addProperty("is_seated", r.seated.contains(me));
        o.addProperty("is_banker", r.ownerId == me);
        o.addProperty("in_room", r.members.containsKey(me));
        GameServer.Account a = server.account(me);
        o.addProperty("balance", a == null ? 0 : GameServer.balance(a, r.coinType));
        JsonArray seated = new JsonArray();
        JsonObject names = new JsonObject();
        JsonArray players = new JsonArray();
        for (int uid : r.seated) {
            seated.add(uid);
            JsonObject p = new JsonObject();
            p.addProperty("user_id", uid);
            p.addProperty("name", r.members.get(uid));
            p.addProperty("username", r.members.get(uid));
            players.add(p);
        }
        JsonArray members = new JsonArray();
        for (Map.Entry<Integer, String> e : r.members.entrySet()) {
            JsonObject m = new JsonObject();
            m.addProperty("user_id", e.getKey());
            m.addProperty("name", e.getValue());
            names.addProperty(String.valueOf(e.getKey()), e.getValue());
            m.addProperty("username", e.getValue());
            m.addProperty("is_owner", e.getKey() == r.ownerId);
            m.addProperty("seated", r.seated.contains(e.getKey()));
            if (r.seated.contains(e.getKey())) m.addProperty("seat", r.seated.indexOf(e.getKey()) + 1);
            members.add(m);
        }
        o.add("seated", seated);
        o.add("names", names);
        o.add("players", players);
        o.add("members_info", members);
        o.add("members", members);
        JsonArray moves = new JsonArray();
        for (JsonObject m : r.moves) moves.add(m);
        o.add("moves", moves);
        if (r.lastResult != null) o.add("last_result", r.lastResult);
        if (r.table != null) o.add("game", tableJson(r, me));
        if (r.mj != null) o.add("game", mjJson(r, me));
        if (r.nextDeal > 0) {
            if (r.mj != null) o.addProperty("start_countdown_remaining", Math.max(1, r.nextDeal - System.currentTimeMillis() / 1000));
            else o.addProperty("intermission_until", r.nextDeal);
        }
        rounds.describe(r, me, o);
        return o;
    }

    private JsonObject tableJson(Room r, int me) {
        Table t = r.table;
        JsonObject g = new JsonObject();
        g.addProperty("game_id", r.game + "-" + t.gameNo);
        g.addProperty("game_no", t.gameNo);
        g.addProperty("phase", t.phase);
        g.addProperty("turn_user_id", t.turn);
        g.addProperty("landlord_user_id", t.landlord);
        boolean myTurn = t.turn == me;
        g.addProperty("my_turn", myTurn && "playing".equals(t.phase));
        g.addProperty("is_my_turn_to_bid", myTurn && "bidding".equals(t.phase));
        g.addProperty("can_pass", myTurn && t.lastCards != null && t.lastUser != me);
        g.addProperty("my_trusteeship", r.trustees.contains(me));
        g.addProperty("bidding".equals(t.phase) ? "bid_end_time" : "play_end_time", t.deadline);
        JsonArray order = new JsonArray();
        JsonArray players = new JsonArray();
        for (int uid : t.order) {
            order.add(uid);
            JsonObject p = new JsonObject();
            p.addProperty("user_id", uid);
            p.addProperty("name", r.members.get(uid));
            p.addProperty("card_count", t.hands.get(uid).size());
            p.addProperty("is_landlord", uid == t.landlord);
            if (uid == me) p.add("cards", strings(t.hands.get(uid)));
            players.add(p);
        }
        g.add("bid_order", order);
        g.add("players", players);
        if (t.landlord > 0 || "pdk".equals(r.game)) g.add("bottom_cards", strings(t.bottom));
        if (t.lastCards != null) {
            JsonObject lp = new JsonObject();
            lp.add("cards", strings(t.lastCards));
            g.add("last_play", lp);
            g.addProperty("last_play_user_id", t.lastUser);
        }
        g.add("play_log", t.log);
        if (r.lastResult != null && "finished".equals(t.phase)) g.add("result", r.lastResult);
        return g;
    }

    /** Deals once every seat of a Dou Dizhu / Pao De Kuai room is taken. */
    private void startIfFull(Room r) {
        if (rounds.start(r)) return;
        if ("mahjong".equals(r.game) && r.seated.size() >= r.maxPlayers && (r.mj == null || "finished".equals(r.mj.phase))) {
            Mahjong m = new Mahjong();
            m.gameNo = nextGame++;
            m.order.addAll(r.seated);
            for (int t = 0; t < 136; t++) m.wall.add(t / 4);
            Collections.shuffle(m.wall, random);
            for (int uid : m.order) {
                m.hands.put(uid, new ArrayList<>(m.wall.subList(0, 13)));
                m.wall.subList(0, 13).clear();
                m.melds.put(uid, new JsonArray());
            }
            r.mj = m;
            mjDraw(r, m.order.get(0));
            mjBots(r);
            return;
        }
        if (!"doudizhu".equals(r.game) && !"pdk".equals(r.game)) return;
        if (r.seated.size() < r.maxPlayers || (r.table != null && !"finished".equals(r.table.phase))) return;
        Table t = new Table();
        t.gameNo = nextGame++;
        t.order.addAll(r.seated);
        boolean pdk = "pdk".equals(r.game);
        List<String> deck = new ArrayList<>();
        for (char s : new char[]{'♠', '♥', '♦', '♣'}) {
            for (String rank : new String[]{"3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2"}) {
                if (!pdk || !("2".equals(rank) && s != '♦' || "A".equals(rank) && s == '♠')) deck.add(s + rank);
            }
        }
        if (!pdk) {
            deck.add("小王");
            deck.add("大王");
        }
        Collections.shuffle(deck, random);
        int each = (deck.size() - (pdk ? 0 : 3)) / t.order.size();
        for (int i = 0; i < t.order.size(); i++) t.hands.put(t.order.get(i), new ArrayList<>(deck.subList(i * each, (i + 1) * each)));
        if (!pdk) t.bottom.addAll(deck.subList(deck.size() - 3, deck.size()));
        t.turn = t.order.get(0);
        if (pdk) {
            t.phase = "playing";
            for (int i = t.order.size() - 1; i >= 0; i--) {
                for (String c : t.hands.get(t.order.get(i))) if (c.endsWith("3")) t.turn = t.order.get(i);
            }
        }
        r.table = t;
        t.deadline = deadline(r);
        robots(r);
    }

    private long deadline(Room r) {
        int seconds = "bidding".equals(r.table.phase) ? TABLES.get("bid_seconds").getAsInt() : r.playSeconds;
        return System.currentTimeMillis() / 1000 + seconds;
    }

    private JsonObject bid(Room r, int me, int value, int[] status) {
        Table t = r.table;
        if (t == null || !"bidding".equals(t.phase)) return error(status, 400, "现在不是叫分阶段");
        if (t.turn != me) return error(status, 400, "还没轮到你叫分");
        doBid(r, me, value);
        robots(r);
        return ok(roomJson(r, me));
    }

    private void doBid(Room r, int uid, int value) {
        Table t = r.table;
        t.bids.put(uid, value);
        t.log.add(logEntry("bid", uid, null, value));
        if (value >= 3 || t.bids.size() == t.order.size()) {
            int best = t.order.get(0);
            for (int u : t.order) if (t.bids.getOrDefault(u, 0) > t.bids.getOrDefault(best, 0)) best = u;
            t.landlord = best;
            t.hands.get(best).addAll(t.bottom);
            t.phase = "playing";
            t.turn = best;
        } else {
            t.turn = next(t, uid);
        }
        t.deadline = deadline(r);
    }

    private JsonObject play(Room r, int me, JsonObject in, int[] status) {
        Table t = r.table;
        if (t == null || !"playing".equals(t.phase)) return error(status, 400, "现在不能出牌");
        if (t.turn != me) return error(status, 400, "还没轮到你出牌");
        List<String> cards = new ArrayList<>();
        if (in.has("cards") && in.get("cards").isJsonArray()) for (JsonElement e : in.getAsJsonArray("cards")) cards.add(e.getAsString());
        if (cards.isEmpty() && (t.lastCards == null || t.lastUser == me)) return error(status, 400, "你是首家，必须出牌");
        List<String> rest = new ArrayList<>(t.hands.get(me));
        for (String c : cards) if (!rest.remove(c)) return error(status, 400, "你手里没有" + c);
        doPlay(r, me, cards);
        robots(r);
        return ok(roomJson(r, me));
    }

    private void doPlay(Room r, int uid, List<String> cards) {
        Table t = r.table;
        t.log.add(logEntry(cards.isEmpty() ? "pass" : "play", uid, cards, 0));
        if (cards.isEmpty()) {
            t.passes++;
            if (t.passes >= t.order.size() - 1) { t.lastCards = null; t.lastUser = -1; t.passes = 0; }
        } else {
            t.hands.get(uid).removeAll(cards);
            t.lastCards = cards;
            t.lastUser = uid;
            t.passes = 0;
            Set<String> ranks = new HashSet<>();
            for (String c : cards) ranks.add(c.contains("王") ? "王" : c.substring(1));
            if (ranks.size() == 1 && (cards.size() == 4 || cards.size() == 2 && ranks.contains("王"))) t.bombs++;
            if (t.hands.get(uid).isEmpty()) { finish(r, uid); return; }
        }
        t.turn = next(t, uid);
        t.deadline = deadline(r);
    }

    private void finish(Room r, int winner) {
        Table t = r.table;
        t.phase = "finished";
        JsonObject res = new JsonObject();
        res.addProperty("game_no", t.gameNo);
        res.addProperty("winner_id", winner);
        res.addProperty("landlord_user_id", t.landlord);
        res.addProperty("landlord_wins", winner == t.landlord);
        res.addProperty("game_id", r.game + "-" + t.gameNo);
        boolean pdk = "pdk".equals(r.game);
        int multiplier = Math.max(1, t.bids.getOrDefault(t.landlord, 0)) << t.bombs;
        if (!pdk) {
            res.addProperty("landlord_name", r.members.getOrDefault(t.landlord, ""));
            res.addProperty("multiplier", multiplier);
        }
        List<Integer> ranked = new ArrayList<>(t.order);
        ranked.sort((a, b) -> t.hands.get(a).size() - t.hands.get(b).size());
        JsonArray players = new JsonArray();
        long won = 0;
        for (int uid : ranked) {
            if (uid == winner || !pdk && (uid == t.landlord) == (winner == t.landlord)) continue;
            long lost = pdk ? r.baseScore * t.hands.get(uid).size() : r.baseScore * multiplier * (uid == t.landlord ? t.order.size() - 1 : 1);
            won += lost;
            players.add(resultRow(r, uid, ranked.indexOf(uid) + 1, -lost));
        }
        for (int uid : ranked) {
            if (uid != winner && (pdk || (uid == t.landlord) != (winner == t.landlord))) continue;
            long share = pdk || uid == t.landlord ? won : won / (t.order.size() - 1);
            players.add(resultRow(r, uid, ranked.indexOf(uid) + 1, share));
        }
        res.add("players", players);
        r.lastResult = res;
        r.nextDeal = System.currentTimeMillis() / 1000 + TABLES.get("intermission_seconds").getAsInt();
        history.computeIfAbsent(r.game, k -> new ArrayList<>()).add(0, res);
    }

    /** A player's row of the result: his rank, his net, and the wallet moved by it. */
    private JsonObject resultRow(Room r, int uid, int rank, long net) {
        JsonObject p = new JsonObject();
        p.addProperty("user_id", uid);
        p.addProperty("name", r.members.get(uid));
        p.addProperty("rank", rank);
        p.addProperty("net", net);
        p.addProperty("is_landlord", uid == r.table.landlord);
        settle(r, uid, net);
        return p;
    }

    /** Moves a player's result into his wallet (robots have none); a loss takes at most what he holds. */
    void settle(Room r, int uid, long net) {
        GameServer.Account a = uid >= ROBOT_BASE ? null : server.account(uid);
        if (a != null) played.merge(java.time.LocalDate.now() + ":" + uid, 1, Integer::sum);
        if (a == null || net == 0) return;
        String what = NAMES.getOrDefault(r.game, r.game) + (net > 0 ? "赢得" : "输掉");
        if (net > 0) GameServer.earn(a, r.coinType, net, what);
        else GameServer.spend(a, r.coinType, Math.min(-net, GameServer.balance(a, r.coinType)), what);
    }

    /**
     * Robots, and players in trusteeship, act at once: they bid nothing, lead their lowest card and
     * pass otherwise.
     */
    private void robots(Room r) {
        Table t = r.table;
        while (t != null && (t.turn >= ROBOT_BASE || r.trustees.contains(t.turn)) && !"finished".equals(t.phase)) {
            robotTurn(r);
        }
    }

    private void robotTurn(Room r) {
        Table t = r.table;
        if ("bidding".equals(t.phase)) {
            doBid(r, t.turn, 0);
        } else {
            List<String> play = new ArrayList<>();
            if (t.lastCards == null || t.lastUser == t.turn) play.add(t.hands.get(t.turn).get(0));
            doPlay(r, t.turn, play);
        }
    }

    private static int next(Table t, int uid) {
        return t.order.get((t.order.indexOf(uid) + 1) % t.order.size());
    }

    private static JsonObject logEntry(String type, int uid, List<String> cards, int bid) {
        JsonObject e = new JsonObject();
        e.addProperty("action", type);
        e.addProperty("user_id", uid);
        e.addProperty("ts", System.currentTimeMillis());
        if (cards != null) e.add("cards", strings(cards));
        if ("bid".equals(type)) e.addProperty("bid", bid);
        return e;
    }

    /**
     * A Mahjong hand in play: 136 tiles (ids 0-33, four each), 13 dealt to each seat; the player on
     * turn has drawn and discards, wins on his own draw (自摸) or makes a concealed kong. A discard may
     * be claimed by the others: 胡 before 杠 and 碰, 吃 by the next seat only; robots (and players in
     * trusteeship) claim only a win, and on their turn win if they can, else discard what they drew.
     * A win on a discard makes the discarder pay three base scores, a win on one's own draw makes
     * each other player pay one; an empty wall is a draw (流局).
     */
    static final class Mahjong {
        int gameNo;
        String phase = "playing";
        String state = "turn";
        final List<Integer> order = new ArrayList<>();
        final List<Integer> wall = new ArrayList<>();
        final Map<Integer, List<Integer>> hands = new HashMap<>();
        final Map<Integer, JsonArray> melds = new HashMap<>();
        int turn;
        int drawn = -1;
        int drawSeq;
        int discard = -1;
        int discarder = -1;
        final Map<Integer, List<String>> pending = new LinkedHashMap<>();
        final Map<Integer, String> answers = new HashMap<>();
        final Map<Integer, JsonArray> combos = new HashMap<>();
        final JsonArray log = new JsonArray();
        long deadline;
        JsonObject result;
    }

    private JsonObject mahjong(Room r, int me, String action, JsonObject in, int[] status) {
        Mahjong m = r.mj;
        if (m == null || "finished".equals(m.phase)) return error(status, 400, "本局尚未开始");
        List<Integer> hand = m.hands.get(me);
        if (hand == null) return error(status, 400, "你没有参与本局");
        int tile = in.has("tile") ? intOf(in, "tile") : -1;
        if ("action".equals(action)) {
            String act = str(in, "action");
            if (!"response".equals(m.state) || !m.pending.containsKey(me)) return error(status, 400, "现在没有可响应的牌");
            if (!m.pending.get(me).contains(act)) return error(status, 400, "不能" + act);
            if ("chow".equals(act)) {
                JsonArray combo = in.has("combo") && in.get("combo").isJsonArray() ? in.getAsJsonArray("combo") : new JsonArray();
                if (chowWith(hand, m.discard, combo) == null) return error(status, 400, "吃牌组合无效");
                m.combos.put(me, combo);
            }
            m.answers.put(me, act);
            mjSettleClaims(r);
            return ok(roomJson(r, me));
        }
        if (m.turn != me || !"turn".equals(m.state)) return error(status, 400, "还没轮到你");
        if ("win".equals(action)) {
            if (!wins(hand)) return error(status, 400, "还不能胡牌");
            mjFinish(r, "zimo", me, -1);
        } else if ("angang".equals(action)) {
            if (java.util.Collections.frequency(hand, tile) < 4) return error(status, 400, "没有四张" + tile + "，不能暗杠");
            meld(m, me, "angang", tile, 4);
            mjDraw(r, me);
        } else {
            if (!hand.contains(tile)) return error(status, 400, "你手里没有这张牌");
            mjDiscard(r, me, tile);
        }
        mjBots(r);
        return ok(roomJson(r, me));
    }

    private void mjDraw(Room r, int uid) {
        Mahjong m = r.mj;
        if (m.wall.isEmpty()) { mjFinish(r, "draw", -1, -1); return; }
        m.drawn = m.wall.remove(0);
        m.hands.get(uid).add(m.drawn);
        m.drawSeq++;
        m.turn = uid;
        m.state = "turn";
        m.deadline = System.currentTimeMillis() / 1000 + r.playSeconds;
    }

    private void mjDiscard(Room r, int uid, int tile) {
        Mahjong m = r.mj;
        m.hands.get(uid).remove((Integer) tile);
        m.discard = tile;
        m.discarder = uid;
        m.drawn = -1;
        m.log.add(mjLog("play", uid, tile));
        m.pending.clear();
        m.answers.clear();
        m.combos.clear();
        int next = m.order.get((m.order.indexOf(uid) + 1) % m.order.size());
        for (int u : m.order) {
            if (u == uid) continue;
            List<Integer> h = m.hands.get(u);
            List<String> can = new ArrayList<>();
            List<Integer> with = new ArrayList<>(h);
            with.add(tile);
            if (wins(with)) can.add("hu");
            int same = java.util.Collections.frequency(h, tile);
            if (same >= 3) can.add("gang");
            if (same >= 2) can.add("peng");
            if (u == next && tile < 27) {
                for (int a = tile - 2; a <= tile; a++) {
                    if (a / 9 == tile / 9 && a >= 0 && (a + 2) / 9 == tile / 9 && (a == tile || h.contains(a)) && (a + 1 == tile || h.contains(a + 1))
                        && (a + 2 == tile || h.contains(a + 2))) { can.add("chow"); break; }
                }
            }
            if (can.isEmpty()) continue;
            can.add("pass");
            m.pending.put(u, can);
            if (u >= ROBOT_BASE || r.trustees.contains(u)) m.answers.put(u, can.contains("hu") ? "hu" : "pass");
        }
        m.state = "response";
        m.deadline = System.currentTimeMillis() / 1000 + TABLES.get("bid_seconds").getAsInt();
        mjSettleClaims(r);
    }

    /** Once every claim is answered: a win first, then a kong or pong, then a chow; else the next seat draws. */
    private void mjSettleClaims(Room r) {
        Mahjong m = r.mj;
        if (m == null || !"response".equals(m.state) || !m.answers.keySet().containsAll(m.pending.keySet())) return;
        for (String want : new String[]{"hu", "gang", "peng", "chow"}) {
            for (int u : m.pending.keySet()) {
                if (!want.equals(m.answers.get(u))) continue;
                m.pending.clear();
                if ("hu".equals(want)) {
                    m.hands.get(u).add(m.discard);
                    mjFinish(r, "hu", u, m.discarder);
                } else if ("chow".equals(want)) {
                    List<Integer> two = chowWith(m.hands.get(u), m.discard, m.combos.get(u));
                    for (int t : two) m.hands.get(u).remove((Integer) t);
                    JsonArray set = new JsonArray();
                    for (int t : two) set.add(t);
                    set.add(m.discard);
                    m.melds.get(u).add(set);
                    m.log.add(mjLog("chow", u, m.discard));
                    m.turn = u;
                    m.state = "turn";
                } else {
                    meld(m, u, want, m.discard, "gang".equals(want) ? 3 : 2);
                    if ("gang".equals(want)) mjDraw(r, u);
                    else { m.turn = u; m.state = "turn"; }
                }
                m.deadline = System.currentTimeMillis() / 1000 + r.playSeconds;
                mjBots(r);
                return;
            }
        }
        m.pending.clear();
        mjDraw(r, m.order.get((m.order.indexOf(m.discarder) + 1) % m.order.size()));
        mjBots(r);
    }

    /** The two tiles of the hand that make a run with the discard (the combo's, or the first found); null if none. */
    private static List<Integer> chowWith(List<Integer> hand, int discard, JsonArray combo) {
        if (discard >= 27) return null;
        if (combo != null && combo.size() == 2) {
            List<Integer> two = java.util.Arrays.asList(combo.get(0).getAsInt(), combo.get(1).getAsInt());
            List<Integer> run = new ArrayList<>(two);
            run.add(discard);
            Collections.sort(run);
            boolean ok = run.get(0) / 9 == run.get(2) / 9 && run.get(1) == run.get(0) + 1 && run.get(2) == run.get(1) + 1
                && hand.contains(two.get(0)) && hand.contains(two.get(1));
            return ok ? two : null;
        }
        for (int a = discard - 2; a <= discard; a++) {
            List<Integer> two = new ArrayList<>();
            for (int t = a; t < a + 3; t++) if (t != discard && t >= 0 && t / 9 == discard / 9 && hand.contains(t)) two.add(t);
            if (two.size() == 2) return two;
        }
        return null;
    }

    private static void meld(Mahjong m, int uid, String kind, int tile, int fromHand) {
        JsonArray set = new JsonArray();
        for (int i = 0; i < fromHand; i++) { m.hands.get(uid).remove((Integer) tile); set.add(tile); }
        if (!"angang".equals(kind)) set.add(tile);
        m.melds.get(uid).add(set);
        m.log.add(mjLog(kind, uid, tile));
    }

    /** Robots and players in trusteeship on turn: win if they can, else discard what they drew. */
    private void mjBots(Room r) {
        Mahjong m = r.mj;
        while (m != null && "turn".equals(m.state) && !"finished".equals(m.phase) && (m.turn >= ROBOT_BASE || r.trustees.contains(m.turn))) mjBotTurn(r);
    }

    private void mjBotTurn(Room r) {
        Mahjong m = r.mj;
        List<Integer> hand = m.hands.get(m.turn);
        if (wins(hand)) mjFinish(r, "zimo", m.turn, -1);
        else mjDiscard(r, m.turn, m.drawn >= 0 && hand.contains(m.drawn) ? m.drawn : hand.get(hand.size() - 1));
    }

    private void mjFinish(Room r, String type, int winner, int loser) {
        Mahjong m = r.mj;
        m.phase = "finished";
        m.state = "";
        m.pending.clear();
        JsonObject res = new JsonObject();
        res.addProperty("game_no", m.gameNo);
        res.addProperty("type", type);
        if (winner > 0) {
            res.addProperty("winner_id", winner);
            res.addProperty("winner_name", r.members.get(winner));
            m.log.add(mjLog(type, winner, "hu".equals(type) ? m.discard : m.drawn));
        }
        if (loser > 0) res.addProperty("loser_id", loser);
        JsonArray players = new JsonArray();
        for (int u : m.order) {
            long net = winner < 0 ? 0 : u == winner ? r.baseScore * ("hu".equals(type) ? 3 : m.order.size() - 1)
                : "zimo".equals(type) ? -r.baseScore : u == loser ? -3 * r.baseScore : 0;
            JsonObject p = new JsonObject();
            p.addProperty("user_id", u);
            p.addProperty("name", r.members.get(u));
            p.addProperty("net", net);
            players.add(p);
            settle(r, u, net);
        }
        res.add("players", players);
        m.result = res;
        r.lastResult = res;
        r.nextDeal = System.currentTimeMillis() / 1000 + TABLES.get("intermission_seconds").getAsInt();
        history.computeIfAbsent(r.game, k -> new ArrayList<>()).add(0, res);
    }

    private JsonObject mjJson(Room r, int me) {
        Mahjong m = r.mj;
        JsonObject g = new JsonObject();
        g.addProperty("game_no", m.gameNo);
        g.addProperty("phase", m.phase);
        g.addProperty("action_state", m.state);
        g.addProperty("turn_user_id", m.turn);
        g.addProperty("my_turn", m.turn == me && "turn".equals(m.state));
        g.addProperty("my_trusteeship", r.trustees.contains(me));
        g.addProperty("tiles_left", m.wall.size());
        JsonArray players = new JsonArray();
        for (int u : m.order) {
            JsonObject p = new JsonObject();
            p.addProperty("user_id", u);
            p.addProperty("seat", m.order.indexOf(u));
            p.addProperty("name", r.members.get(u));
            p.addProperty("card_count", m.hands.get(u).size());
            p.add("melds", m.melds.get(u));
            if (u == me) {
                JsonArray cards = new JsonArray();
                List<Integer> sorted = new ArrayList<>(m.hands.get(u));
                Collections.sort(sorted);
                for (int t : sorted) cards.add(t);
                p.add("cards", cards);
            }
            players.add(p);
        }
        g.add("players", players);
        JsonObject pending = new JsonObject();
        for (Map.Entry<Integer, List<String>> e : m.pending.entrySet()) {
            if (!m.answers.containsKey(e.getKey())) pending.add(String.valueOf(e.getKey()), strings(e.getValue()));
        }
        g.add("pending", pending);
        if (m.drawn >= 0) {
            JsonObject d = new JsonObject();
            d.addProperty("uid", m.turn);
            d.addProperty("tile", m.drawn);
            d.addProperty("seq", m.drawSeq);
            g.add("last_draw", d);
        }
        if (m.discard >= 0) g.addProperty("last_discard", m.discard);
        g.add("play_log", m.log);
        long left = Math.max(0, m.deadline - System.currentTimeMillis() / 1000);
        g.addProperty("response_remaining", left);
        g.addProperty("play_end_time", java.time.LocalDateTime.now().plusSeconds(left).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        if (m.result != null) g.add("result", m.result);
        return g;
    }

    private static JsonObject mjLog(String action, int uid, int tile) {
        JsonObject e = new JsonObject();
        e.addProperty("action", action);
        e.addProperty("user_id", uid);
        e.addProperty("tile", tile);
        e.addProperty("ts", System.nanoTime());
        return e;
    }

    /** Whether the tiles split into sets (three of a kind or a run within a suit) and one pair. */
    static boolean wins(List<Integer> tiles) {
        if (tiles.size() % 3 != 2) return false;
        int[] counts = new int[34];
        for (int t : tiles) counts[t]++;
        return sets(counts, false);
    }

    private static boolean sets(int[] c, boolean pair) {
        int i = 0;
        while (i < 34 && c[i] == 0) i++;
        if (i == 34) return pair;
        boolean ok = false;
        if (c[i] >= 3) { c[i] -= 3; ok = sets(c, pair); c[i] += 3; }
        if (!ok && !pair && c[i] >= 2) { c[i] -= 2; ok = sets(c, true); c[i] += 2; }
        if (!ok && i < 27 && i % 9 <= 6 && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i]--; c[i + 1]--; c[i + 2]--;
            ok = sets(c, pair);
            c[i]++; c[i + 1]++; c[i + 2]++;
        }
        return ok;
    }

    private static JsonObject settings() {
        JsonObject d = new JsonObject();
        for (String k : new String[]{"base_score_min", "min_bet", "bet_min", "min_base_score", "pot_cap_min"}) d.add(k, TABLES.get("base_min"));
        for (String k : new String[]{"base_score_max", "max_bet", "bet_max", "max_base_score", "pot_cap_max"}) d.add(k, TABLES.get("base_max"));
        d.add("play_seconds", TABLES.get("play_seconds"));
        d.add("bid_seconds", TABLES.get("bid_seconds"));
        d.addProperty("rake_percent", 0);
        return d;
    }

    private static JsonArray strings(List<String> l) {
        JsonArray a = new JsonArray();
        for (String s : l) a.add(s);
        return a;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString().trim() : "";
    }

    private static int intOf(JsonObject o, String k) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? (int) Double.parseDouble(o.get(k).getAsString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonObject ok(JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("success", true);
        r.addProperty("message", "ok");
        r.add("data", data);
        return r;
    }

    /** Refusals go out as HTTP 200 with a non-zero code: the screens read the message from the body. */
    static JsonObject error(int[] status, int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("success", false);
        r.addProperty("message", message);
        r.addProperty("detail", message);
        return r;
    }
}
