/*
 * Answers the PK, system-game and hero-duel requests from state held in this object, with no
 * persistence. A PK match lives in an insertion-ordered map under an id that only grows, and its
 * status runs from matching to playing on a join, to finished once both moves are in, and back to
 * playing when both players choose to go on. A cancel ends it as cancelled while still waiting and
 * as closed otherwise. Every pk_ request that names an existing match first lets it lapse by its
 * deadline, so a stale match is never served unchanged. Records are prepended per account, newest
 * first. Each player's duel state is created on first use.
 */
package com.lanterel.stub.server;

import static com.lanterel.stub.server.GameServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN of the game server (which can't be had): PK challenges between players (api/game/pk_*, api/game/records) and the heroes' duels (api/duel/*).
 * Plain and in memory, answered from the data file's section "cards" and the wallet.
 * <ul>
 * <li>石头剪刀布 and 老虎杠子鸡 (rps, tiger): against the system it picks at random; a challenge is
 * listed to every other player (and announced to them on the broadcast channel, broadcast_tts with
 * the action {kind pk, game, match_id}) until one joins it, then each round both pick within the move
 * time and the loser pays the stake to the winner; after a round both may go on. 石头 beats 剪刀
 * beats 布 beats 石头; 杠子 beats 老虎 beats 鸡 beats 虫 beats 杠子, other pairs are a draw. Every
 * round is kept in both players' records.</li>
 * <li>豪杰切磋: the heroes are the other players; a duel is won at even odds (a talisman wins it for
 * whoever holds one); the winner takes the data file's share of the loser's silver, an attacker
 * paying its tax on it; talismans are bought with gold by the hour.</li>
 * </ul>
 */
final class Duels extends Area {
    private static final JsonObject PK = data("cards").getAsJsonObject("pk");
    private static final JsonObject DUEL = data("cards").getAsJsonObject("duel");
    private final Random random = new Random();
    private final Map<Integer, Match> matches = new LinkedHashMap<>();
    private final Map<Integer, List<JsonObject>> records = new HashMap<>();
    private final Map<Integer, Hero> heroes = new HashMap<>();
    private int nextMatch = 1;

    Duels(GameServer server) {
        super(server);
    }

    static final class Match {
        int id;
        String game;
        long bet;
        Account from;
        Account to;
        String status = "matching";
        int round = 1;
        long deadline;
        final Map<Integer, String> moves = new HashMap<>();
        final Map<Integer, JsonObject> results = new HashMap<>();
        final Map<Integer, Boolean> goOn = new HashMap<>();
    }

    /** A player's duel state: his talisman and his record as attacker and as target. */
    static final class Hero {
        long talismanUntil;
        int bought;
        long lastAttack;
        int win, lose, total, counterWin;
        long net, netLoss;
        final List<JsonObject> robbed = new ArrayList<>();
    }

    @Override
    JsonObject handle(Account me, String method, String path, JsonObject in, int[] status) {
        if (path.startsWith("api/duel/")) return duel(me, path.substring(9), in, status);
        switch (path) {
            case "api/game/rps":
            case "api/game/tiger": return system(me, path.substring(9), in, status);
            case "api/game/records": {
                JsonArray list = new JsonArray();
                for (JsonObject r : records.getOrDefault(me.id, new ArrayList<>())) {
                    if (str(r, "game_type").equals(str(in, "record_type"))) list.add(r);
                }
                JsonObject d = new JsonObject();
                d.add("list", list);
                return ok(d, "对战记录");
            }
            case "api/game/pk_config": {
                JsonObject d = new JsonObject();
                d.add("bet", PK.get("bet"));
                return ok(d, "PK 配置");
            }
            case "api/game/pk_list": {
                JsonArray list = new JsonArray();
                for (Match m : matches.values()) {
                    if (!"matching".equals(m.status) || m.from == me || !m.game.equals(str(in, "game_type"))) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("match_id", m.id);
                    o.addProperty("initiator_name", m.from.username);
                    o.addProperty("game_name", name(m.game));
                    o.addProperty("bet", m.bet);
                    list.add(o);
                }
                JsonObject d = new JsonObject();
                d.add("list", list);
                return ok(d, "挑战列表");
            }
            case "api/game/pk_challenge": {
                long bet = intOf(in, "bet");
                if (choices(str(in, "game_type")) == null) return error(status, 400, "无效的游戏");
                if (bet < 1 || bet > PK.get("max_bet").getAsLong()) return error(status, 400, "对赌银两须在 1 ~ " + PK.get("max_bet").getAsLong() + " 之间");
                if (bet > me.silver) return error(status, 400, "银两不足");
                Match m = new Match();
                m.id = nextMatch++;
                m.game = str(in, "game_type");
                m.bet = bet;
                m.from = me;
                m.deadline = System.currentTimeMillis() + PK.get("wait_seconds").getAsLong() * 1000;
                matches.put(m.id, m);
                server.announce(me.id, me.username + "在" + name(m.game) + "发起了挑战，对赌" + bet + "银两，快来迎战！",
                    Minigames.obj("kind", "pk", "game", m.game, "match_id", m.id));
                return ok(view(m, me), "已发起挑战");
            }
            default: break;
        }
        if (!path.startsWith("api/game/pk_")) return null;
        Match m = matches.get(intOf(in, "match_id"));
        if (m == null || m.from != me && m.to != me && !"pk_join".equals(path.substring(9))) return error(status, 404, "对局不存在");
        expire(m);
        switch (path.substring(9)) {
            case "pk_join": {
                if (m.from == me) return error(status, 400, "不能迎战自己的挑战");
                if (!"matching".equals(m.status)) return error(status, 400, "该挑战已有人迎战或已取消");
                if (m.bet > me.silver) return error(status, 400, "银两不足");
                m.to = me;
                m.status = "playing";
                m.deadline = System.currentTimeMillis() + PK.get("move_seconds").getAsLong() * 1000;
                return ok(view(m, me), "已迎战" + m.from.username);
            }
            case "pk_move": {
                if (!"playing".equals(m.status)) return error(status, 400, "现在不能出招");
                if (!Arrays.asList(choices(m.game)).contains(str(in, "choice"))) return error(status, 400, "无效的出招");
                if (m.moves.containsKey(me.id)) return error(status, 400, "你已出招");
                m.moves.put(me.id, str(in, "choice"));
                if (m.moves.size() == 2) settle(m);
                return ok(view(m, me), "已出招");
            }
            case "pk_status": return ok(view(m, me), "对局状态");
            case "pk_continue": {
                if (!"finished".equals(m.status)) return error(status, 400, "本局尚未结束");
                if (me.silver < m.bet) return error(status, 400, "银两不足");
                m.goOn.put(me.id, true);
                if (m.goOn.size() == 2) {
                    m.status = "playing";
                    m.round++;
                    m.moves.clear();
                    m.results.clear();
                    m.goOn.clear();
                    m.deadline = System.currentTimeMillis() + PK.get("move_seconds").getAsLong() * 1000;
                }
                return ok(view(m, me), "已选择继续");
            }
            case "pk_cancel": {
                boolean waiting = "matching".equals(m.status);
                m.status = waiting ? "cancelled" : "closed";
                return ok(view(m, me), waiting ? "已取消匹配" : "已退出对局");
            }
            default: return null;
        }
    }

    /** A waiting challenge lapses after the wait time; a round whose move time ran out is closed. */
    private void expire(Match m) {
        if (System.currentTimeMillis() < m.deadline) return;
        if ("matching".equals(m.status)) m.status = "cancelled";
        else if ("playing".equals(m.status)) m.status = "closed";
    }

    /** The loser pays the stake to the winner; both get the round in their records. */
    private void settle(Match m) {
        m.status = "finished";
        m.deadline = System.currentTimeMillis() + PK.get("move_seconds").getAsLong() * 1000;
        int outcome = outcome(m.game, m.moves.get(m.from.id), m.moves.get(m.to.id));
        for (Account a : new Account[]{m.from, m.to}) {
            Account other = a == m.from ? m.to : m.from;
            int mine = a == m.from ? outcome : -outcome;
            JsonObject r = new JsonObject();
            r.addProperty("result", mine > 0 ? "win" : mine < 0 ? "lose" : "draw");
            r.addProperty("my_choice", m.moves.get(a.id));
            r.addProperty("opponent_choice", m.moves.get(other.id));
            r.addProperty("opponent_name", other.username);
            long change = mine > 0 ? m.bet : mine < 0 ? -Math.min(m.bet, a.silver) : 0;
            r.addProperty("change", change);
            if (change > 0) earn(a, "silver", change, name(m.game) + " PK 赢得");
            if (change < 0) spend(a, "silver", -change, name(m.game) + " PK 输掉");
            m.results.put(a.id, r);
            record(a, m.game, r, m.bet, "对战" + other.username);
        }
    }

    private JsonObject view(Match m, Account me) {
        JsonObject d = new JsonObject();
        d.addProperty("match_id", m.id);
        d.addProperty("bet", m.bet);
        d.addProperty("status", m.status);
        d.addProperty("round", m.round);
        Account other = m.from == me ? m.to : m.from;
        if (other != null) {
            d.addProperty("opponent_name", other.username);
            d.addProperty("opponent_submitted", m.moves.containsKey(other.id));
            d.addProperty("opponent_continue", m.goOn.containsKey(other.id));
        }
        String deadline = time(m.deadline);
        d.addProperty("matching".equals(m.status) ? "wait_deadline" : "finished".equals(m.status) ? "continue_deadline" : "input_deadline", deadline);
        if (m.results.containsKey(me.id)) for (String k : m.results.get(me.id).keySet()) d.add(k, m.results.get(me.id).get(k));
        return d;
    }

    /** One round against the system at the player's stake. */
    private JsonObject system(Account me, String game, JsonObject in, int[] status) {
        String[] choices = choices(game);
        String mine = str(in, "choice");
        long bet = intOf(in, "bet");
        if (!Arrays.asList(choices).contains(mine)) return error(status, 400, "无效的出招");
        if (bet < 1) return error(status, 400, "下注须大于 0");
        if (bet > me.silver) return error(status, 400, "银两不足");
        String sys = choices[random.nextInt(choices.length)];
        int outcome = outcome(game, mine, sys);
        JsonObject d = new JsonObject();
        d.addProperty("result", outcome > 0 ? "win" : outcome < 0 ? "lose" : "draw");
        d.addProperty("player_choice", mine);
        d.addProperty("sys_choice", sys);
        d.addProperty("change", outcome * bet);
        if (outcome > 0) earn(me, "silver", bet, name(game) + "赢得");
        if (outcome < 0) spend(me, "silver", bet, name(game) + "输掉");
        record(me, game, d, bet, "对战系统");
        return ok(d, outcome > 0 ? "你赢了" : outcome < 0 ? "你输了" : "平局");
    }

    private void record(Account a, String game, JsonObject r, long bet, String against) {
        JsonObject rec = new JsonObject();
        rec.addProperty("game_type", game);
        rec.addProperty("game_name", name(game));
        String result = str(r, "result");
        rec.addProperty("result", result);
        rec.addProperty("result_text", against + ("win".equals(result) ? "胜" : "lose".equals(result) ? "负" : "平"));
        rec.addProperty("bet", bet);
        rec.add("change_amount", r.get("change"));
        rec.addProperty("create_time", now());
        records.computeIfAbsent(a.id, k -> new ArrayList<>()).add(0, rec);
    }

    /** Today's rounds in the account's records (the games board's). */
    int roundsToday(Account a) {
        int n = 0;
        for (JsonObject r : records.getOrDefault(a.id, new ArrayList<>())) if (str(r, "create_time").startsWith(java.time.LocalDate.now().toString())) n++;
        return n;
    }

    /** 1 when a beats b, -1 when b beats a, 0 for a draw. */
    private static int outcome(String game, String a, String b) {
        List<String> c = Arrays.asList("rps".equals(game) ? new String[]{"石头", "剪刀", "布"} : new String[]{"杠子", "老虎", "鸡", "虫"});
        int i = c.indexOf(a), j = c.indexOf(b), n = c.size();
        return (i + 1) % n == j ? 1 : (j + 1) % n == i ? -1 : 0;
    }

    private static String[] choices(String game) {
        return "rps".equals(game) ? new String[]{"石头", "剪刀", "布"} : "tiger".equals(game) ? new String[]{"老虎", "杠子", "鸡", "虫"} : null;
    }

    private static String name(String game) {
        return "rps".equals(game) ? "石头剪刀布" : "老虎杠子鸡";
    }

    // ------------------------------------------------------------------ 豪杰切磋

    private JsonObject duel(Account me, String route, JsonObject in, int[] status) {
        Hero h = heroes.computeIfAbsent(me.id, k -> new Hero());
        long now = System.currentTimeMillis();
        JsonObject d = new JsonObject();
        JsonArray list = new JsonArray();
        d.add("list", list);
        switch (route) {
            case "rules":
                d.add("rules", DUEL.get("rules"));
                return ok(d, "豪杰切磋规则");
            case "home": {
                d.addProperty("silver", me.silver);
                d.add("talisman", talisman(h, now));
                d.addProperty("cooldown_seconds", Math.max(0, (h.lastAttack + DUEL.get("cooldown_seconds").getAsLong() * 1000 - now) / 1000));
                return ok(d, "豪杰切磋");
            }
            case "talisman": return ok(talisman(h, now), "我的护身符");
            case "buy_talisman": {
                int count = intOf(in, "count");
                if (count <= 0) return refuse("请输入正确的个数");
                long cost = (long) count * DUEL.get("talisman_price_gold").getAsLong();
                if (!spend(me, "gold", cost, "购买护身符" + count + "个")) return refuse("金币不足");
                h.talismanUntil = Math.max(now, h.talismanUntil) + count * DUEL.get("talisman_hours").getAsLong() * 3600_000L;
                h.bought += count;
                d.addProperty("count", count);
                d.addProperty("cost_gold", cost);
                d.add("expire_at", talisman(h, now).get("expire_at"));
                return ok(d, "购买成功");
            }
            case "heroes":
                for (Account a : sorted(Comparator.comparingLong(a -> -a.silver))) {
                    if (a == me) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("user_id", a.id);
                    o.addProperty("username", a.username);
                    o.addProperty("silver", a.silver);
                    list.add(o);
                }
                return ok(d, "豪杰榜");
            case "rank_attack":
            case "rank_robbed":
                boolean attack = "rank_attack".equals(route);
                for (Account a : sorted(Comparator.comparingLong(a -> attack ? -hero(a).net : -hero(a).netLoss))) {
                    Hero o = hero(a);
                    if (attack ? o.win + o.lose == 0 : o.total == 0) continue;
                    JsonObject r = new JsonObject();
                    r.addProperty("username", a.username);
                    r.addProperty("win", o.win);
                    r.addProperty("lose", o.lose);
                    r.addProperty("net", o.net);
                    r.addProperty("total", o.total);
                    r.addProperty("counter_win", o.counterWin);
                    r.addProperty("net_loss", o.netLoss);
                    list.add(r);
                }
                return ok(d, "切磋排行");
            case "records":
                for (JsonObject r : h.robbed) list.add(r);
                return ok(d, "被抢记录");
            case "attack": return attack(me, h, server.account(intOf(in, "target_uid")), now);
            default: return null;
        }
    }

    private JsonObject attack(Account me, Hero h, Account target, long now) {
        if (target == null || target == me) return refuse("请选择要切磋的豪杰");
        long wait = h.lastAttack + DUEL.get("cooldown_seconds").getAsLong() * 1000 - now;
        if (wait > 0) return refuse("切磋冷却中，还需 " + (wait + 999) / 1000 + " 秒");
        Hero t = hero(target);
        boolean mineHeld = h.talismanUntil > now, theirsHeld = t.talismanUntil > now;
        boolean win = mineHeld != theirsHeld ? mineHeld : random.nextBoolean();
        Account loser = win ? target : me;
        long amount = loser.silver * DUEL.get("rob_percent").getAsLong() / 100;
        long tax = win ? amount * DUEL.get("tax_percent").getAsLong() / 100 : 0;
        spend(loser, "silver", amount, "豪杰切磋失手");
        earn(win ? me : target, "silver", amount - tax, "豪杰切磋获胜");
        h.lastAttack = now;
        t.total++;
        if (win) { h.win++; h.net += amount - tax; t.netLoss += amount; } else { h.lose++; h.net -= amount; t.counterWin++; t.netLoss -= amount; }
        JsonObject rec = new JsonObject();
        rec.addProperty("attacker_name", me.username);
        rec.addProperty("success", win ? 1 : 0);
        rec.addProperty("amount", amount);
        rec.addProperty("create_time", now());
        t.robbed.add(0, rec);
        JsonObject d = new JsonObject();
        d.addProperty("win", win ? 1 : 0);
        d.addProperty("loser_name", target.username);
        d.addProperty("winner_name", target.username);
        d.addProperty("amount", amount);
        d.addProperty("tax", tax);
        d.addProperty("gain", amount - tax);
        d.addProperty("talisman_forced_win", mineHeld && !theirsHeld ? 1 : 0);
        return ok(d, win ? "切磋成功" : "切磋失败");
    }

    private Hero hero(Account a) {
        return heroes.computeIfAbsent(a.id, k -> new Hero());
    }

    private List<Account> sorted(Comparator<Account> order) {
        List<Account> all = new ArrayList<>(server.accounts());
        all.sort(order);
        return all.subList(0, Math.min(all.size(), DUEL.get("list_size").getAsInt()));
    }

    private static JsonObject talisman(Hero h, long now) {
        JsonObject t = new JsonObject();
        boolean active = h.talismanUntil > now;
        t.addProperty("active", active ? 1 : 0);
        t.addProperty("source", "gold");
        t.addProperty("expire_at", active ? time(h.talismanUntil) : "");
        t.addProperty("remain_seconds", active ? (h.talismanUntil - now) / 1000 : 0);
        t.addProperty("total_bought", h.bought);
        t.add("price_gold", DUEL.get("talisman_price_gold"));
        t.add("hours_each", DUEL.get("talisman_hours"));
        t.addProperty("need_buy", 1);
        return t;
    }

    /** "yyyy-MM-dd HH:mm:ss" of an instant, as the screens read deadlines and expiries. */
    private static String time(long millis) {
        return java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneId.systemDefault())
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
