package com.lanterel.stub.server;

import static com.lanterel.stub.server.GameServer.*;
import static com.lanterel.stub.server.Minigames.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * STAND-IN of the game server (which can't be had): 情侣乐园, the couples. Plain and in memory, from the
 * data file's section "couples" and the wallet. One player applies to another (found by a search or
 * drawn at random), who accepts or refuses; a couple is one record that both accounts read: its
 * values, level (from the gifts' experience), days together, the day's tasks, the tree and a
 * breakup. Gifts are bought from the wallet into the buyer's backpack and sent into the partner's,
 * where they sell at the couple level's rate. The tree goes through the data file's stages: a
 * stage's tasks done by the two start its countdown, whose end pays the stage's values. The couple
 * boards (情侣排行 and 风云榜's 情侣排行榜) rank the couples. This area is asked first, so it also
 * notes when each account was last heard from (a partner is online within the last minute).
 * The partner is told over the chat socket when the couple forms (couple_formed) and when an
 * interaction is done (couple_interact); a gift is told to the partner (couple_gift_to_you) and to
 * every other player online (couple_gift_broadcast) over the chat and the broadcast sockets, with
 * the data file's sounds.
 */
final class Couples extends Area {
    private static final String[] VALUES = {"intimacy", "romance", "sweet"};
    private static final String[] STATUS = {"待处理", "已同意", "已拒绝", "已失效"};
    private final JsonObject cfg = data("couples");
    private final JsonObject treeCfg = cfg.getAsJsonObject("tree");
    private final Random random = new Random();
    private final List<Couple> couples = new ArrayList<>();
    private final List<JsonObject> applications = new ArrayList<>();
    /** Per account: its backpack's rows (id, gift_id, count). */
    private final Map<Integer, List<JsonObject>> backpacks = new HashMap<>();
    private final Map<Integer, Long> seen = new HashMap<>();
    private int nextCouple = 1;
    private int nextRow = 1;

    private static final class Couple {
        int id;
        int a;
        int b;
        final LocalDate formed = LocalDate.now();
        final long[] values = new long[3];
        long exp;
        long spentGold;
        long spentSilver;
        long flowerSeed;
        int round = 1;
        /** The day of the counters below: the gifts' values added and each task's times per account. */
        String day = "";
        final long[] today = new long[3];
        JsonObject tasks = new JsonObject();
        /** The tree (stage, planter, done: task -> account, since: when its tasks were all done, ripe), or null. */
        JsonObject tree;
        int breakBy;
        String breakMode = "";
        LocalDateTime breakUntil;

        int partner(int me) {
            return me == a ? b : a;
        }
    }

    Couples(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(Account me, String method, String path, JsonObject in, int[] status) {
        seen.put(me.id, System.currentTimeMillis());
        if (path.equals("api/rank/list") && "couple".equals(str(in, "kind"))) return rankList(me, in);
        if (!path.startsWith("api/couple/")) return null;
        String route = path.substring("api/couple/".length());
        for (Couple c : new ArrayList<>(couples)) {
            if (c.breakBy != 0 && LocalDateTime.now().isAfter(c.breakUntil)) {
                if (c.breakMode.equals("single")) couples.remove(c);
                else c.breakBy = 0;
            }
        }
        Couple c = coupleOf(me.id);
        if (c != null && !c.day.equals(LocalDate.now().toString())) {
            c.day = LocalDate.now().toString();
            java.util.Arrays.fill(c.today, 0);
            c.tasks = new JsonObject();
        }
        switch (route) {
            case "me": return me(me, c);
            case "search": return search(in);
            case "random": return random(me, in);
            case "apply": return apply(me, c, in);
            case "applications": return applicationsOf(me);
            case "respond": return respond(me, c, in);
            case "gifts": return ok(cfg.get("gifts"), "礼物商城");
            case "gift_buy": return giftBuy(me, in);
            case "gift_send": return giftSend(me, c, in);
            case "backpack": return backpack(me, c);
            case "backpack_sell": return sell(me, c, in);
            case "leaderboard": return leaderboard(in);
            default: break;
        }
        if (c == null) {
            // The screens show their own words to a player without a couple once the read succeeds.
            if (route.equals("tasks") || route.equals("tree_status")) return ok(obj("tasks", new JsonArray()), "你还没有情侣");
            return route.equals("tree_plant") || route.equals("tree_action") || route.equals("interact") || route.startsWith("breakup")
                ? refuse("你还没有情侣，先去「关系设置」结为情侣吧") : null;
        }
        switch (route) {
            case "tasks": return tasks(me, c);
            case "interact": return interact(me, c, in);
            case "tree_status": return treeStatus(me, c);
            case "tree_plant": return plant(me, c);
            case "tree_action": return treeAction(me, c, in);
            case "breakup":
            case "breakup_cancel":
            case "breakup_confirm": return breakup(me, c, route, in);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ the couple and its partner

    private boolean alive(Couple c) {
        return server.account(c.a) != null && server.account(c.b) != null;
    }

    private Couple coupleOf(int uid) {
        for (Couple c : couples) if (alive(c) && (c.a == uid || c.b == uid)) return c;
        return null;
    }

    private String name(int uid) {
        Account a = server.account(uid);
        return a == null ? "" : a.username;
    }

    private JsonObject level(Couple c) {
        JsonObject level = null;
        for (JsonElement e : cfg.getAsJsonArray("levels")) {
            if (level == null || e.getAsJsonObject().get("exp").getAsLong() <= (c == null ? 0 : c.exp)) level = e.getAsJsonObject();
        }
        return level;
    }

    private static JsonObject values(long[] v) {
        return obj(VALUES[0], v[0], VALUES[1], v[1], VALUES[2], v[2]);
    }

    private static String said(JsonObject v) {
        return "亲密+" + intOf(v, VALUES[0]) + " 浪漫+" + intOf(v, VALUES[1]) + " 甜蜜+" + intOf(v, VALUES[2]);
    }

    /** Adds the values of o (a task's, a stage's or the harvest's) to the couple. */
    private static void gain(Couple c, JsonObject o) {
        for (int i = 0; i < 3; i++) c.values[i] += intOf(o, VALUES[i]);
    }

    private JsonObject me(Account me, Couple c) {
        if (c == null) return ok(obj("has_couple", false), "你还没有情侣");
        int p = c.partner(me.id);
        JsonObject couple = obj("couple_id", c.id, "couple_level", intOf(level(c), "level"),
            "couple_day", ChronoUnit.DAYS.between(c.formed, LocalDate.now()) + 1,
            "intimacy_val", c.values[0], "romance_val", c.values[1], "sweet_val", c.values[2],
            "partner", obj("user_id", p, "username", name(p), "online", System.currentTimeMillis() - seen.getOrDefault(p, 0L) < 60000),
            "break_status", c.breakBy == 0 ? 0 : 1, "break_initiator_is_me", c.breakBy == me.id, "break_mode", c.breakMode,
            "break_expire_at", c.breakBy == 0 ? "" : c.breakUntil.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return ok(obj("has_couple", true, "couple", couple, "caps", cfg.get("caps"), "today_progress", values(c.today),
            "level_info", obj("level", intOf(level(c), "level"), "exp", c.exp, "current_sell_rate", level(c).get("sell_rate"))), "情侣状态");
    }

    private String sound(String event) {
        return str(cfg.getAsJsonObject("sounds"), event);
    }

    /** Sends the frame (its fields beside its type) on the paths to the players that match. */
    private void push(List<String> paths, java.util.function.IntPredicate to, String type, JsonObject frame) {
        frame.addProperty("type", type);
        for (String path : paths) server.pushFrame(path, to, frame);
    }

    // ------------------------------------------------------------------ finding a partner, applications

    private JsonObject search(JsonObject in) {
        String k = str(in, "keyword");
        JsonArray rows = new JsonArray();
        for (Account a : server.accounts()) {
            JsonObject u = server.userJson(a);
            if (k.isEmpty() || !(a.username.contains(k) || k.equals(String.valueOf(a.id)) || k.equals(str(u, "phone")) || k.equals(str(u, "email")))) continue;
            rows.add(obj("user_id", a.id, "username", a.username, "paired", coupleOf(a.id) != null));
        }
        return ok(rows, rows.size() == 0 ? "没有找到匹配的玩家" : "找到 " + rows.size() + " 位玩家");
    }

    /** A random player without a couple, other than oneself and those skipped; an empty object if none is left. */
    private JsonObject random(Account me, JsonObject in) {
        Set<Integer> skip = new HashSet<>();
        if (in.has("exclude") && in.get("exclude").isJsonArray()) for (JsonElement e : in.getAsJsonArray("exclude")) skip.add(e.getAsInt());
        List<Account> pool = new ArrayList<>();
        for (Account a : server.accounts()) if (a.id != me.id && !skip.contains(a.id) && coupleOf(a.id) == null) pool.add(a);
        if (pool.isEmpty()) return ok(new JsonObject(), "暂时没有匹配到合适的玩家");
        Account a = pool.get(random.nextInt(pool.size()));
        String gender = str(server.userJson(a), "gender");
        return ok(obj("user_id", a.id, "username", a.username, "gender", gender.isEmpty() ? "未填写" : gender), "匹配到 " + a.username);
    }

    private JsonObject apply(Account me, Couple mine, JsonObject in) {
        Account to = server.account(intOf(in, "target_uid"));
        if (to == null) return refuse("玩家不存在");
        if (to.id == me.id) return refuse("不能向自己发起情侣申请");
        if (mine != null) return refuse("你已有情侣，不能再发起申请");
        if (coupleOf(to.id) != null) return refuse(to.username + " 已有情侣，无法申请");
        for (JsonObject x : applications) {
            if (intOf(x, "from_uid") == me.id && intOf(x, "to_uid") == to.id && intOf(x, "status") == 0) {
                return refuse("你已向 " + to.username + " 发起过申请，请等待对方处理");
            }
        }
        applications.add(obj("id", applications.size() + 1, "from_uid", me.id, "to_uid", to.id, "status", 0));
        return ok(new JsonObject(), "已向 " + to.username + " 发起情侣申请，等待对方同意");
    }

    private JsonObject applicationsOf(Account me) {
        JsonArray sent = new JsonArray();
        JsonArray received = new JsonArray();
        for (int i = applications.size() - 1; i >= 0; i--) {
            JsonObject row = applications.get(i).deepCopy();
            row.addProperty("from_name", name(intOf(row, "from_uid")));
            row.addProperty("to_name", name(intOf(row, "to_uid")));
            row.addProperty("status_text", STATUS[intOf(row, "status")]);
            if (intOf(row, "from_uid") == me.id) sent.add(row);
            if (intOf(row, "to_uid") == me.id) received.add(row);
        }
        return ok(obj("sent", sent, "received", received), "情侣申请");
    }

    private JsonObject respond(Account me, Couple mine, JsonObject in) {
        int id = intOf(in, "application_id");
        if (id < 1 || id > applications.size() || intOf(applications.get(id - 1), "to_uid") != me.id) return refuse("申请不存在");
        JsonObject x = applications.get(id - 1);
        if (intOf(x, "status") != 0) return refuse("该申请已处理");
        int from = intOf(x, "from_uid");
        if (!"accept".equals(str(in, "action"))) {
            x.addProperty("status", 2);
            return ok(new JsonObject(), "已拒绝 " + name(from) + " 的情侣申请");
        }
        if (mine != null) return refuse("你已有情侣，不能再接受申请");
        if (server.account(from) == null || coupleOf(from) != null) {
            x.addProperty("status", 3);
            return refuse("对方已有情侣，这份申请已失效");
        }
        Couple c = new Couple();
        c.id = nextCouple++;
        c.a = from;
        c.b = me.id;
        couples.add(c);
        x.addProperty("status", 1);
        push(List.of("ws/chat-gw"), uid -> uid == from, "couple_formed", obj("sound", sound("formed"),
            "content", me.username + " 同意了你的情侣申请，你们已结为情侣"));
        for (JsonObject o : applications) {
            boolean theirs = intOf(o, "from_uid") == from || intOf(o, "to_uid") == from || intOf(o, "from_uid") == me.id || intOf(o, "to_uid") == me.id;
            if (intOf(o, "status") == 0 && theirs) o.addProperty("status", 3);
        }
        return ok(obj("couple_id", c.id), "你与 " + name(from) + " 已结为情侣");
    }

    // ------------------------------------------------------------------ gifts and the backpack

    private JsonObject gift(int id) {
        for (JsonElement e : cfg.getAsJsonArray("gifts")) if (intOf(e.getAsJsonObject(), "gift_id") == id) return e.getAsJsonObject();
        return null;
    }

    private static String coin(JsonObject gift) {
        return "gold".equals(str(gift, "currency")) ? "金币" : "银两";
    }

    /** The account's backpack row of the gift (made when asked to), moved by n; a row that reaches 0 leaves the backpack. */
    private JsonObject move(int uid, int giftId, int n) {
        List<JsonObject> bag = backpacks.computeIfAbsent(uid, k -> new ArrayList<>());
        JsonObject row = null;
        for (JsonObject r : bag) if (intOf(r, "gift_id") == giftId) row = r;
        if (row == null) bag.add(row = obj("id", nextRow++, "gift_id", giftId, "count", 0));
        row.addProperty("count", intOf(row, "count") + n);
        if (intOf(row, "count") <= 0) bag.remove(row);
        return row;
    }

    private JsonObject giftBuy(Account me, JsonObject in) {
        JsonObject g = gift(intOf(in, "gift_id"));
        int n = intOf(in, "count");
        if (g == null) return refuse("礼物不存在");
        if (n < 1) return refuse("购买数量至少为 1");
        long cost = g.get("price").getAsLong() * n;
        if (!spend(me, str(g, "currency"), cost, "情侣礼物：购买" + str(g, "name") + " ×" + n)) {
            return refuse(coin(g) + "不足：购买需要 " + cost + coin(g) + "，你只有 " + balance(me, str(g, "currency")) + coin(g));
        }
        JsonObject row = move(me.id, intOf(g, "gift_id"), n);
        return ok(row.deepCopy(), "购买成功：" + str(g, "name") + " ×" + n + "，花费 " + cost + coin(g));
    }

    /** Moves gifts from the backpack to the partner's: the couple gains their values (up to the day's caps), experience and spending. */
    private JsonObject giftSend(Account me, Couple c, JsonObject in) {
        if (c == null) return refuse("你还没有情侣，无法赠送礼物");
        JsonObject g = gift(intOf(in, "gift_id"));
        int n = intOf(in, "count");
        if (g == null) return refuse("礼物不存在");
        if (n < 1) return refuse("赠送数量至少为 1");
        int have = 0;
        for (JsonObject r : backpacks.getOrDefault(me.id, new ArrayList<>())) if (intOf(r, "gift_id") == intOf(g, "gift_id")) have = intOf(r, "count");
        if (have < n) return refuse("背包中" + str(g, "name") + "数量不足：需要 " + n + " 个，现有 " + have + " 个");
        move(me.id, intOf(g, "gift_id"), -n);
        move(c.partner(me.id), intOf(g, "gift_id"), n);
        long[] got = new long[3];
        for (int i = 0; i < 3; i++) {
            got[i] = Math.max(0, Math.min((long) n * intOf(g, VALUES[i] + "_val"), intOf(cfg.getAsJsonObject("caps"), VALUES[i]) - c.today[i]));
            c.today[i] += got[i];
            c.values[i] += got[i];
        }
        c.exp += (long) n * intOf(g, "level_exp");
        if ("gold".equals(str(g, "currency"))) c.spentGold += g.get("price").getAsLong() * n;
        else c.spentSilver += g.get("price").getAsLong() * n;
        int p = c.partner(me.id);
        List<String> both = List.of("ws/chat-gw", "ws/broadcast-gw");
        push(both, uid -> uid == p, "couple_gift_to_you", obj("sound", sound("gift"), "self", false,
            "content", me.username + " 送给你 " + str(g, "name") + " ×" + n));
        push(both, uid -> uid != p && uid != me.id, "couple_gift_broadcast", obj("sound", sound("gift"),
            "content", me.username + " 送给 " + name(p) + " " + str(g, "name") + " ×" + n));
        return ok(obj("gift_id", intOf(g, "gift_id"), "count", n), "已将 " + str(g, "name") + " ×" + n + " 赠送给 "
            + name(c.partner(me.id)) + "：" + said(values(got)) + " 经验+" + (long) n * intOf(g, "level_exp"));
    }

    private long sellUnit(JsonObject g, Couple c) {
        return Math.round(g.get("price").getAsLong() * level(c).get("sell_rate").getAsDouble());
    }

    private JsonObject backpack(Account me, Couple c) {
        JsonArray rows = new JsonArray();
        for (JsonObject r : backpacks.getOrDefault(me.id, new ArrayList<>())) {
            JsonObject g = gift(intOf(r, "gift_id"));
            JsonObject row = g.deepCopy();
            row.add("id", r.get("id"));
            row.add("count", r.get("count"));
            row.addProperty("level", intOf(level(c), "level"));
            row.add("sell_rate", level(c).get("sell_rate"));
            row.addProperty("sell_unit", sellUnit(g, c));
            rows.add(row);
        }
        return ok(rows, rows.size() == 0 ? "背包空空如也" : "情侣背包");
    }

    private JsonObject sell(Account me, Couple c, JsonObject in) {
        JsonObject row = null;
        for (JsonObject r : backpacks.getOrDefault(me.id, new ArrayList<>())) if (intOf(r, "id") == intOf(in, "id")) row = r;
        int n = intOf(in, "count");
        if (row == null) return refuse("背包物品不存在");
        if (n < 1 || n > intOf(row, "count")) return refuse("数量不足：背包里只有 " + intOf(row, "count") + " 个");
        JsonObject g = gift(intOf(row, "gift_id"));
        long amount = sellUnit(g, c) * n;
        move(me.id, intOf(g, "gift_id"), -n);
        earn(me, str(g, "currency"), amount, "情侣背包：卖出" + str(g, "name") + " ×" + n);
        return ok(obj("amount", amount), "卖出成功：" + str(g, "name") + " ×" + n + "，获得 " + amount + coin(g));
    }

    // ------------------------------------------------------------------ tasks (interactions)

    private int done(Couple c, String key, int uid) {
        return c.tasks.has(key) ? intOf(c.tasks.getAsJsonObject(key), String.valueOf(uid)) : 0;
    }

    private JsonObject tasks(Account me, Couple c) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : cfg.getAsJsonArray("tasks")) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            int limit = intOr(row, "daily_limit", 1);
            int mine = done(c, str(row, "key"), me.id);
            int theirs = done(c, str(row, "key"), c.partner(me.id));
            row.addProperty("my_done", mine);
            row.addProperty("partner_done", theirs);
            row.addProperty("completed", mine >= limit && theirs >= limit);
            rows.add(row);
        }
        return ok(obj("tasks", rows), "情侣任务");
    }

    /** Counts the interaction for the day; once both have done it the day's times, the task pays its values. */
    private JsonObject interact(Account me, Couple c, JsonObject in) {
        JsonObject t = null;
        for (JsonElement e : cfg.getAsJsonArray("tasks")) if (str(e.getAsJsonObject(), "key").equals(str(in, "key"))) t = e.getAsJsonObject();
        if (t == null) return refuse("没有这个互动");
        String key = str(t, "key");
        int limit = intOr(t, "daily_limit", 1);
        int mine = done(c, key, me.id);
        if (mine >= limit) return refuse("今日「" + str(t, "name") + "」已完成，明天再来");
        if (!c.tasks.has(key)) c.tasks.add(key, new JsonObject());
        c.tasks.getAsJsonObject(key).addProperty(String.valueOf(me.id), mine + 1);
        push(List.of("ws/chat-gw"), uid -> uid == c.partner(me.id), "couple_interact", obj("sound", sound("interact")));
        if (mine + 1 < limit || done(c, key, c.partner(me.id)) < limit) {
            return ok(new JsonObject(), "你完成了「" + str(t, "name") + "」，等伴侣也完成就能得到奖励");
        }
        gain(c, t.getAsJsonObject("reward"));
        return ok(obj("reward", t.get("reward")), "情侣任务「" + str(t, "name") + "」完成：" + said(t.getAsJsonObject("reward")));
    }

    // ------------------------------------------------------------------ the tree

    private JsonArray stages() {
        return treeCfg.getAsJsonArray("stages");
    }

    private JsonObject stage(Couple c) {
        return stages().get(intOf(c.tree, "stage")).getAsJsonObject();
    }

    private boolean ripe(Couple c) {
        return intOf(c.tree, "stage") == stages().size() - 1;
    }

    private String act(String act) {
        return str(treeCfg.getAsJsonObject("acts"), act);
    }

    /** Moves the tree on: a stage whose tasks are all done and whose countdown has run pays its values; ripe fruit rots after its time. */
    private void grow(Couple c) {
        long now = System.currentTimeMillis();
        while (c.tree != null) {
            if (ripe(c)) {
                if (now > c.tree.get("ripe").getAsLong() + treeCfg.get("rot_seconds").getAsLong() * 1000) {
                    c.tree = null;
                    c.round++;
                }
                return;
            }
            long since = c.tree.get("since").getAsLong();
            long end = since + stage(c).get("seconds").getAsLong() * 1000;
            if (since == 0 || now < end) return;
            gain(c, stage(c).getAsJsonObject("reward"));
            c.tree = obj("stage", intOf(c.tree, "stage") + 1, "planter", intOf(c.tree, "planter"), "done", new JsonObject(), "since", 0, "ripe", end);
        }
    }

    /** Why the account may not do the act now (the stage's rule: by the other one, split between the two, or by both); null if it may. */
    private String refusal(Couple c, String act, int uid) {
        JsonObject done = c.tree.getAsJsonObject("done");
        String rule = str(stage(c), "rule");
        if (!stage(c).getAsJsonArray("acts").contains(new JsonPrimitive(act))) return "当前阶段不能" + (act(act).isEmpty() ? act : act(act));
        if (rule.equals("both")) return done.has(act + ":" + uid) ? "你已经" + act(act) + "过了，等伴侣也来" + act(act) : null;
        if (done.has(act)) return act(act) + "已经完成了";
        if (rule.equals("other") && intOf(c.tree, "planter") == uid) return "播种的人不能" + act(act) + "，需由伴侣来" + act(act);
        for (Map.Entry<String, JsonElement> e : done.entrySet()) {
            if (rule.equals("split") && e.getValue().getAsInt() == uid) return "这一阶段的两件事须由两人分别完成，另一件请让伴侣来做";
        }
        return null;
    }

    private JsonObject treeStatus(Account me, Couple c) {
        grow(c);
        JsonObject r = obj("round_no", c.round, "flower_seed", c.flowerSeed, "plant_cost", treeCfg.get("plant_cost"), "reward_preview", treeCfg.get("harvest"));
        JsonArray actions = new JsonArray();
        if (c.tree == null) {
            r.addProperty("stage_name", "未播种");
            r.addProperty("text", "任意一方消耗 " + treeCfg.get("plant_cost") + " 银两播种，种下同心树种子。");
            actions.add("plant");
        } else {
            JsonObject st = stage(c);
            JsonObject done = c.tree.getAsJsonObject("done");
            StringBuilder text = new StringBuilder(str(st, "text"));
            for (JsonElement e : st.getAsJsonArray("acts")) {
                String a = e.getAsString();
                if (str(st, "rule").equals("both")) {
                    for (int uid : new int[]{c.a, c.b}) text.append("\n").append(act(a)).append("·").append(name(uid)).append("：").append(done.has(a + ":" + uid) ? "已完成" : "未完成");
                } else {
                    text.append("\n").append(act(a)).append("：").append(done.has(a) ? "已完成（" + name(done.get(a).getAsInt()) + "）" : "未完成");
                }
                if (refusal(c, a, me.id) == null) actions.add(a);
            }
            r.addProperty("stage_name", str(st, "name"));
            r.addProperty("text", text.toString());
            long since = c.tree.get("since").getAsLong();
            if (ripe(c)) {
                long left = (c.tree.get("ripe").getAsLong() + treeCfg.get("rot_seconds").getAsLong() * 1000 - System.currentTimeMillis()) / 1000;
                r.addProperty("left_text", "果实还有 " + left / 3600 + " 小时腐烂，请两人尽快共同采摘");
            } else if (since > 0) {
                long left = (since + st.get("seconds").getAsLong() * 1000 - System.currentTimeMillis() + 999) / 1000;
                r.addProperty("left_text", "倒计时：还剩 " + left + " 秒进入「" + str(stages().get(intOf(c.tree, "stage") + 1).getAsJsonObject(), "name") + "」");
            } else if (st.get("seconds").getAsLong() > 0) {
                r.addProperty("wait_text", "两人的任务都完成后，开始 " + st.get("seconds") + " 秒倒计时");
            }
        }
        r.add("actions", actions);
        return ok(r, "同心树");
    }

    private JsonObject plant(Account me, Couple c) {
        grow(c);
        if (c.tree != null) return refuse("同心树正在培育中，同一时间只能培育一棵");
        long cost = treeCfg.get("plant_cost").getAsLong();
        if (!spend(me, "silver", cost, "同心树播种")) return refuse("银两不足：播种需要 " + cost + " 银两，你只有 " + me.silver + " 银两");
        c.tree = obj("stage", 0, "planter", me.id, "done", new JsonObject(), "since", 0);
        return ok(obj("harvested", false), "播种成功，种下了同心树种子，等伴侣来浇水");
    }

    private JsonObject treeAction(Account me, Couple c, JsonObject in) {
        grow(c);
        String a = str(in, "act");
        if (c.tree == null) return refuse("还没有种下同心树，先播种吧");
        String no = refusal(c, a, me.id);
        if (no != null) return refuse(no);
        JsonObject st = stage(c);
        JsonObject done = c.tree.getAsJsonObject("done");
        boolean both = str(st, "rule").equals("both");
        done.addProperty(both ? a + ":" + me.id : a, me.id);
        if (done.size() < (both ? 2 : st.getAsJsonArray("acts").size())) {
            return ok(obj("harvested", false), act(a) + "完成，等伴侣完成这一阶段的另一半");
        }
        if (ripe(c)) {
            JsonObject h = treeCfg.getAsJsonObject("harvest");
            c.tree = null;
            c.round++;
            c.flowerSeed += intOf(h, "flower_seed");
            gain(c, h);
            for (int uid : new int[]{c.a, c.b}) earn(server.account(uid), "silver", h.get("silver_each").getAsLong(), "同心树采摘");
            return ok(obj("harvested", true, "reward", obj("flower_gain", intOf(h, "flower_seed"), "intimacy", intOf(h, "intimacy"),
                "romance", intOf(h, "romance"))), "共同采摘成功，每人获得 " + h.get("silver_each") + " 银两");
        }
        c.tree.addProperty("since", System.currentTimeMillis());
        int before = intOf(c.tree, "stage");
        grow(c);
        if (intOf(c.tree, "stage") > before) {
            return ok(obj("harvested", false), act(a) + "完成，同心树长成了「" + str(stage(c), "name") + "」：" + said(st.getAsJsonObject("reward")));
        }
        return ok(obj("harvested", false), act(a) + "完成，开始 " + st.get("seconds") + " 秒倒计时");
    }

    // ------------------------------------------------------------------ breakup

    private JsonObject breakup(Account me, Couple c, String route, JsonObject in) {
        int p = c.partner(me.id);
        if (route.equals("breakup")) {
            if (c.breakBy != 0) return refuse("已有分手申请在处理中");
            c.breakBy = me.id;
            c.breakMode = "agreement".equals(str(in, "type")) ? "agreement" : "single";
            c.breakUntil = LocalDateTime.now().plusDays(intOf(cfg, "breakup_days"));
            return ok(new JsonObject(), c.breakMode.equals("agreement") ? "已发起协议分手，等待 " + name(p) + " 同意"
                : "已发起单方分手，进入 " + intOf(cfg, "breakup_days") + " 天冷静期，期满自动解除");
        }
        if (c.breakBy == 0) return refuse("当前没有分手申请");
        if (route.equals("breakup_cancel")) {
            if (c.breakBy != me.id) return refuse("只有发起分手的一方可以取消");
            c.breakBy = 0;
            c.breakMode = "";
            return ok(new JsonObject(), "已取消分手，继续这段感情");
        }
        if (c.breakBy == me.id) return refuse("分手需由对方同意才能解除");
        couples.remove(c);
        return ok(new JsonObject(), "已与 " + name(p) + " 解除情侣关系，同心树已枯萎");
    }

    // ------------------------------------------------------------------ the boards

    private long score(Couple c, String type) {
        switch (type) {
            case "gold": return c.spentGold;
            case "silver": return c.spentSilver;
            case "romance": return c.values[1];
            case "sweet": return c.values[2];
            case "level": return c.exp;
            default: return c.values[0];
        }
    }

    private List<Couple> ranked(String type) {
        List<Couple> all = new ArrayList<>();
        for (Couple c : couples) if (alive(c) && (score(c, type) > 0 || !type.equals("gold") && !type.equals("silver"))) all.add(c);
        all.sort(Comparator.comparingLong((Couple c) -> score(c, type)).reversed());
        return all;
    }

    /** 情侣排行: the couples by intimacy, romance or sweetness, or by the gold or silver their gifts cost. */
    private JsonObject leaderboard(JsonObject in) {
        String type = str(in, "type");
        JsonArray rows = new JsonArray();
        for (Couple c : ranked(type)) {
            if (rows.size() >= intOr(in, "limit", 20)) break;
            JsonObject row = obj("rank", rows.size() + 1, "couple_id", c.id, "uid_a", obj("user_id", c.a, "username", name(c.a)),
                "uid_b", obj("user_id", c.b, "username", name(c.b)), "couple_level", intOf(level(c), "level"),
                "intimacy_val", c.values[0], "romance_val", c.values[1], "sweet_val", c.values[2]);
            if (type.equals("gold") || type.equals("silver")) {
                row.addProperty("currency", type);
                row.addProperty("spent", score(c, type));
            }
            rows.add(row);
        }
        return ok(obj("list", rows), "情侣排行");
    }

    /** 风云榜's 情侣排行榜: the couples by level (their experience). */
    private JsonObject rankList(Account me, JsonObject in) {
        List<JsonObject> rows = new ArrayList<>();
        int self = 0;
        for (Couple c : ranked("level")) {
            if (c.a == me.id || c.b == me.id) self = rows.size() + 1;
            rows.add(obj("rank", rows.size() + 1, "couple_id", c.id, "username", name(c.a) + " ♥ " + name(c.b), "value", intOf(level(c), "level")));
        }
        boolean more = intOr(in, "page", 1) * Math.max(1, intOr(in, "limit", 50)) < rows.size();
        return ok(obj("list", list(rows, in), "value_label", "级", "has_more", more ? 1 : 0, "self_rank", self), "情侣排行榜");
    }
}
