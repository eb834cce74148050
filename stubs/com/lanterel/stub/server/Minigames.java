package com.lanterel.stub.server;

import static com.lanterel.stub.server.GameServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * STAND-IN of the game server (which can't be had): mini-games, daily tasks, the tower, quiz, chests, explorations, scene games, xiuxian and ranks.
 * Plain and in memory, answered from the data file's section "minigames" and the wallet.
 * Daily tasks count the account's bill records (those whose description holds the task's word,
 * written after the task was accepted); ranks are computed from every account's state here and
 * its wallet. A day's tower contest is settled when the first call of a later day comes.
 */
final class Minigames extends Area {
    private final JsonObject cfg = data("minigames");
    private final Random random = new Random();
    /** Per account and day ("day:" + id): the day's counters of every game here. */
    private final Map<String, JsonObject> days = new HashMap<>();
    /** Per account: lasting state (tower best, devil round and records, chests, mileage). */
    private final Map<Integer, JsonObject> states = new HashMap<>();
    private final Map<Integer, List<JsonObject>> chests = new HashMap<>();
    private final List<JsonObject> champions = new ArrayList<>();
    private String towerDay = today();
    private int nextChest = 1;

    Minigames(GameServer server) {
        super(server);
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    /** The account's counters of one day (today unless given). */
    private JsonObject day(Account a, String day) {
        return days.computeIfAbsent(day + ":" + a.id, k -> new JsonObject());
    }

    private JsonObject day(Account a) {
        return day(a, today());
    }

    private JsonObject state(Account a) {
        return states.computeIfAbsent(a.id, k -> new JsonObject());
    }

    private static void add(JsonObject o, String k, long v) {
        o.addProperty(k, o.has(k) ? o.get(k).getAsLong() + v : v);
    }

    private static long num(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsLong() : 0;
    }

    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    @Override
    JsonObject handle(Account me, String method, String path, JsonObject in, int[] status) {
        if (path.startsWith("api/task/")) return task(me, path, in);
        if (path.startsWith("api/tower/")) return tower(me, path);
        if (path.startsWith("api/quiz/")) return quiz(me, path, in);
        if (path.startsWith("api/chest/")) return chest(me, path, in);
        if (path.startsWith("api/devil/")) return devil(me, path, in);
        if (path.startsWith("api/mileage/")) return mileage(me, path);
        if (path.startsWith("api/ruins/") || path.startsWith("api/secret/")) return explore(me, path, in);
        if (XIUXIAN.contains(path)) return xiuxian(me, path, in);
        if (path.equals("api/scene/action")) {
            JsonObject r = sceneAction(me, in);
            if (r != null) return r;
        }
        if (path.startsWith("api/scene/") && cfg.getAsJsonObject("scene").has(str(in, "mode"))) return scene(me, path, in);
        if (path.equals("api/rank/list") && !"couple".equals(str(in, "kind")) && !"trade".equals(str(in, "kind"))) return rankList(me, in); // the trade board is Markets'
        if (path.equals("api/rank/player")) return rankPlayer(in, status);
        return null;
    }

    // ------------------------------------------------------------------ daily tasks

    private JsonObject taskDef(int id) {
        for (JsonElement e : cfg.getAsJsonArray("tasks")) if (intOf(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    /** -1 not taken, 0 running, 1 reached, 2 claimed; progress = the matching bills since it was taken. */
    private JsonObject taskRow(Account me, JsonObject def) {
        JsonObject d = day(me);
        String key = "task" + intOf(def, "id");
        int target = intOf(def, "target");
        int progress = 0;
        int st = -1;
        if (d.has(key)) {
            long from = num(d, key);
            for (JsonObject b : me.bills) {
                if (b.get("id").getAsLong() > from && str(b, "description").contains(str(def, "match"))) progress++;
            }
            progress = Math.min(progress, target);
            st = d.has(key + "_claimed") ? 2 : progress >= target ? 1 : 0;
        }
        return obj("task_def_id", intOf(def, "id"), "name", str(def, "name"), "description", str(def, "description"),
            "progress", progress, "target", target, "status", st, "need_claim", 1,
            "rewards", obj("text", intOf(def, "silver") + "银两"));
    }

    private JsonObject task(Account me, String path, JsonObject in) {
        if (path.equals("api/task/daily")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : cfg.getAsJsonArray("tasks")) list.add(taskRow(me, e.getAsJsonObject()));
            return ok(obj("tasks", list), "今日任务");
        }
        JsonObject def = taskDef(intOf(in, "task_def_id"));
        if (def == null) return refuse("任务不存在");
        JsonObject row = taskRow(me, def);
        int st = intOf(row, "status");
        String key = "task" + intOf(def, "id");
        if (path.equals("api/task/accept")) {
            if (st != -1) return refuse("任务已领取");
            day(me).addProperty(key, me.bills.isEmpty() ? 0 : me.bills.get(0).get("id").getAsLong());
            return ok(taskRow(me, def), "任务已领取");
        }
        if (path.equals("api/task/claim")) {
            if (st == 2) return refuse("奖励已领取");
            if (st != 1) return refuse("任务未完成（进度 " + intOf(row, "progress") + "/" + intOf(row, "target") + "）");
            day(me).addProperty(key + "_claimed", true);
            add(day(me), "tasks_done", 1);
            earn(me, "silver", intOf(def, "silver"), "每日任务奖励：" + str(def, "name"));
            return ok(obj("silver", intOf(def, "silver")), "领取成功");
        }
        return null;
    }

    // ------------------------------------------------------------------ 昊天塔

    /** Settles the last contest day once a later day has begun: the highest tower, then the least spent, then the first to reach it. */
    private void settleTower() {
        String t = today();
        if (t.equals(towerDay)) return;
        Account best = null;
        long pool = 0;
        for (Account a : server.accounts()) {
            JsonObject d = days.get(towerDay + ":" + a.id);
            if (d == null || num(d, "tower_builds") == 0) continue;
            pool += num(d, "tower_spent");
            if (best == null || beats(d, days.get(towerDay + ":" + best.id))) best = a;
        }
        if (best != null) {
            JsonObject d = days.get(towerDay + ":" + best.id);
            long reward = pool * (100 - intOf(cfg.getAsJsonObject("tower"), "commission_percent")) / 100;
            earn(best, "silver", reward, "昊天塔冠军奖金（" + towerDay + "）");
            champions.add(0, obj("settle_date", towerDay, "winner_name", best.username, "winner_spent", num(d, "tower_spent"),
                "reward", reward, "max_tower", num(d, "tower")));
        }
        towerDay = t;
    }

    private static boolean beats(JsonObject d, JsonObject o) {
        if (num(d, "tower") != num(o, "tower")) return num(d, "tower") > num(o, "tower");
        if (num(d, "tower_spent") != num(o, "tower_spent")) return num(d, "tower_spent") < num(o, "tower_spent");
        return num(d, "tower_at") < num(o, "tower_at");
    }

    private JsonObject tower(Account me, String path) {
        settleTower();
        JsonObject tc = cfg.getAsJsonObject("tower");
        int cost = intOf(tc, "cost");
        JsonObject d = day(me);
        switch (path) {
            case "api/tower/build": {
                if (!spend(me, "silver", cost, "昊天塔筑塔")) return refuse("银两不足，筑塔需要 " + cost + " 银两");
                int roll = random.nextInt(100);
                String result = "stay";
                for (Map.Entry<String, JsonElement> e : tc.getAsJsonObject("odds").entrySet()) {
                    roll -= e.getValue().getAsInt();
                    if (roll < 0) {
                        result = e.getKey();
                        break;
                    }
                }
                long before = num(d, "tower");
                long step = result.equals("success") ? 1 : result.startsWith("up") ? result.charAt(2) - '0'
                    : result.startsWith("drop") ? -(result.charAt(4) - '0') : 0;
                long after = Math.max(0, before + step);
                d.addProperty("tower", after);
                if (after > before) d.addProperty("tower_at", System.nanoTime());
                add(d, "tower_spent", cost);
                add(d, "tower_builds", 1);
                d.addProperty("tower_max", Math.max(after, num(d, "tower_max")));
                JsonObject s = state(me);
                s.addProperty("tower_best", Math.max(after, num(s, "tower_best")));
                return ok(obj("result", result, "before_tower", before, "after_tower", after, "cost", cost), "筑塔完成");
            }
            case "api/tower/state": {
                long pool = 0;
                long top = 0;
                int topCount = 0;
                for (Account a : server.accounts()) {
                    JsonObject o = days.get(today() + ":" + a.id);
                    if (o == null || num(o, "tower_builds") == 0) continue;
                    pool += num(o, "tower_spent");
                    if (num(o, "tower") > top) {
                        top = num(o, "tower");
                        topCount = 0;
                    }
                    if (num(o, "tower") == top) topCount++;
                }
                return ok(obj("enabled", true, "per_build_cost", cost, "balance", balance(me, "silver"), "my_tower", num(d, "tower"),
                    "my_spent", num(d, "tower_spent"), "pool", pool, "today_max_tower", top, "today_top_count", topCount,
                    "history_max_tower", num(state(me), "tower_best"), "date", today(), "rank_prize", str(tc, "rank_prize")), "昊天塔");
            }
            case "api/tower/my_records": {
                JsonArray list = new JsonArray();
                for (int i = 0; i < 30; i++) {
                    String day = LocalDate.now().minusDays(i).toString();
                    JsonObject o = days.get(day + ":" + me.id);
                    if (o == null || num(o, "tower_builds") == 0) continue;
                    list.add(obj("day", day, "built", num(o, "tower_builds"), "spent", num(o, "tower_spent"), "max_tower", num(o, "tower_max")));
                }
                return ok(obj("days", list), "我的筑塔记录");
            }
            case "api/tower/all_records": {
                JsonArray list = new JsonArray();
                for (JsonObject c : champions) list.add(c);
                return ok(obj("champions", list), "历届冠军");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 趣味答题

    private JsonObject quizStats(Account me) {
        JsonObject d = day(me);
        return obj("answered_today", num(d, "quiz_answered"), "correct_today", num(d, "quiz_correct"),
            "earned_today", num(d, "quiz_earned"), "quiz_count", intOf(cfg.getAsJsonObject("quiz"), "daily_quota") - num(d, "quiz_answered"));
    }

    private JsonObject quiz(Account me, String path, JsonObject in) {
        JsonObject stats = quizStats(me);
        JsonObject d = day(me);
        JsonArray questions = cfg.getAsJsonObject("quiz").getAsJsonArray("questions");
        switch (path) {
            case "api/quiz/summary": return ok(stats, "剩余答题次数 " + intOf(stats, "quiz_count"));
            case "api/quiz/next": {
                JsonObject r = obj("stats", stats);
                if (intOf(stats, "quiz_count") <= 0) {
                    r.addProperty("no_quota", true);
                    return ok(r, "今日答题次数已用完");
                }
                for (JsonElement e : questions) {
                    JsonObject q = e.getAsJsonObject().deepCopy();
                    if (d.has("quiz_q" + intOf(q, "id"))) continue;
                    q.remove("answer");
                    r.add("question", q);
                    return ok(r, "第 " + (num(d, "quiz_answered") + 1) + " 题");
                }
                r.addProperty("finished", true);
                return ok(r, "今日题目已全部答完，明天再来吧！");
            }
            case "api/quiz/answer": {
                JsonObject q = null;
                for (JsonElement e : questions) if (intOf(e.getAsJsonObject(), "id") == intOf(in, "question_id")) q = e.getAsJsonObject();
                if (q == null) return refuse("题目不存在");
                if (d.has("quiz_q" + intOf(q, "id"))) return refuse("本题今日已作答");
                if (intOf(stats, "quiz_count") <= 0) {
                    JsonObject r = refuse("今日答题次数已用完");
                    r.add("data", obj("no_quota", true));
                    return r;
                }
                Set<Integer> chosen = new HashSet<>();
                Set<Integer> right = new HashSet<>();
                if (in.has("selected") && in.get("selected").isJsonArray()) for (JsonElement e : in.getAsJsonArray("selected")) chosen.add(e.getAsInt());
                for (JsonElement e : q.getAsJsonArray("answer")) right.add(e.getAsInt());
                boolean correct = chosen.equals(right);
                long reward = correct ? intOf(q, "reward") : 0;
                d.addProperty("quiz_q" + intOf(q, "id"), true);
                add(d, "quiz_answered", 1);
                if (correct) {
                    add(d, "quiz_correct", 1);
                    add(d, "quiz_earned", reward);
                    earn(me, "silver", reward, "趣味答题答对奖励");
                }
                return ok(obj("correct", correct, "correct_answer", q.get("answer"), "reward", reward, "stats", quizStats(me)),
                    correct ? "回答正确" : "回答错误");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 宝箱盲盒

    /** The account's chests; a new account gets the data file's official gift once. */
    private List<JsonObject> chests(Account me) {
        return chests.computeIfAbsent(me.id, k -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonElement e : cfg.getAsJsonArray("chests")) l.add(newChest(e.getAsJsonObject(), "官方赠送"));
            return l;
        });
    }

    private JsonObject newChest(JsonObject def, String source) {
        JsonObject c = def.deepCopy();
        long amount = num(c, "amount");
        long f = amount * intOf(c, "float_percent") / 100;
        c.addProperty("id", nextChest++);
        c.addProperty("coin_name", "gold".equals(str(c, "coin_type")) ? "金币" : "银两");
        c.addProperty("range_low", amount - f);
        c.addProperty("range_high", amount + f);
        c.addProperty("source_text", source);
        return c;
    }

    private long open(Account me, JsonObject c) {
        long low = num(c, "range_low");
        long got = low + (long) (random.nextDouble() * (num(c, "range_high") - low + 1));
        c.addProperty("opened", true);
        c.addProperty("open_amount", got);
        c.addProperty("open_time", now());
        c.addProperty("open_seq", nextChest++);
        earn(me, str(c, "coin_type").equals("gold") ? "gold" : "silver", got, "开启宝箱盲盒「" + str(c, "name") + "」");
        return got;
    }

    private JsonObject chest(Account me, String path, JsonObject in) {
        List<JsonObject> mine = chests(me);
        List<JsonObject> shut = new ArrayList<>();
        List<JsonObject> opened = new ArrayList<>();
        for (JsonObject c : mine) (c.has("opened") ? opened : shut).add(c);
        opened.sort((a, b) -> Long.compare(num(b, "open_seq"), num(a, "open_seq")));
        switch (path) {
            case "api/chest/list": {
                JsonArray l = new JsonArray();
                shut.forEach(l::add);
                return ok(obj("unopened", l), "宝物仓库");
            }
            case "api/chest/giftable": {
                JsonArray l = new JsonArray();
                shut.forEach(l::add);
                return ok(obj("list", l), "可赠送的宝箱盲盒");
            }
            case "api/chest/open": {
                for (JsonObject c : shut) {
                    if (intOf(c, "id") == intOf(in, "chest_id")) {
                        long got = open(me, c);
                        return ok(c, "开启「" + str(c, "name") + "」，获得" + str(c, "coin_name") + " " + got);
                    }
                }
                return refuse("宝箱盲盒不存在或已开启");
            }
            case "api/chest/open_batch": {
                long silver = 0;
                long gold = 0;
                int n = 0;
                for (JsonObject c : shut) {
                    if (n >= intOf(in, "count")) break;
                    if (!str(in, "coin_type").isEmpty() && !str(in, "coin_type").equals(str(c, "coin_type").equals("gold") ? "gold" : "silver")) continue;
                    long got = open(me, c);
                    if (str(c, "coin_type").equals("gold")) gold += got;
                    else silver += got;
                    n++;
                }
                if (n == 0) return refuse("没有可开启的宝箱盲盒");
                return ok(obj("opened", n, "silver", silver, "gold", gold), "开启 " + n + " 个宝箱盲盒，共获得银两 " + silver + "、金币 " + gold);
            }
            case "api/chest/give": {
                Account to = server.account(intOf(in, "target_ref"));
                if (to == null || to.id == me.id) return refuse("赠送对象不存在");
                JsonObject pick = null;
                for (JsonObject c : shut) if (intOf(c, "id") == intOf(in, "chest_id")) pick = c;
                if (pick == null) return refuse("宝箱盲盒不存在或已开启");
                int count = Math.max(1, intOf(in, "count"));
                List<JsonObject> same = new ArrayList<>();
                for (JsonObject c : shut) {
                    if (same.size() < count && str(c, "name").equals(str(pick, "name")) && num(c, "amount") == num(pick, "amount")) same.add(c);
                }
                if (same.size() < count) return refuse("这个宝箱盲盒你只有 " + same.size() + " 个");
                for (JsonObject c : same) {
                    mine.remove(c);
                    c.addProperty("source_text", me.username + " 赠送");
                    chests(to).add(c);
                }
                return ok(obj("count", count), "已赠送 " + count + " 个「" + str(pick, "name") + "」给 " + to.username);
            }
            case "api/chest/records": {
                int limit = Math.max(1, intOr(in, "limit", 20));
                int pages = Math.max(1, (opened.size() + limit - 1) / limit);
                int page = Math.min(pages, Math.max(1, intOr(in, "target_page", 1)));
                JsonArray l = list(opened, obj("page", page, "limit", limit));
                return ok(obj("page", page, "total_pages", pages, "start_index", (page - 1) * limit + 1, "list", l,
                    "summary", "共开启 " + opened.size() + " 个宝箱盲盒，第 " + page + "/" + pages + " 页"), "盲盒记录");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 打鬼子

    private JsonObject devilInfo(Account me) {
        JsonObject dc = cfg.getAsJsonObject("devil");
        JsonObject s = state(me);
        JsonObject d = day(me);
        JsonObject r = obj("enabled", true, "phase", num(s, "devil_phase"), "best_level", num(s, "devil_best"),
            "full_clears", num(s, "devil_full"), "today_max_level", num(d, "devil_max"), "today_wins", num(d, "devil_wins"),
            "today_earned", num(d, "devil_earned"), "daily_left", Math.max(0, num(dc, "daily_cap") - num(d, "devil_earned")),
            "guide", str(dc, "guide"), "base_reward_text", num(dc, "base_reward"), "last_reward_text", num(dc, "last_reward"));
        r.add("state", devilRound(s));
        return r;
    }

    private JsonObject devilRound(JsonObject s) {
        return obj("phase", num(s, "devil_phase"), "level", num(s, "devil_level"), "appear_sec", num(s, "devil_appear"),
            "tolerance", tolerance(num(s, "devil_level")), "elapsed_s", (System.currentTimeMillis() - num(s, "devil_at")) / 1000.0);
    }

    /** The shot's allowed error: from the data file's widest at the first devil down to its narrowest at the last. */
    private double tolerance(long level) {
        JsonObject dc = cfg.getAsJsonObject("devil");
        double wide = dc.get("tolerance_first").getAsDouble();
        return wide - (wide - dc.get("tolerance_last").getAsDouble()) * (level - 1) / (intOf(dc, "levels") - 1);
    }

    private JsonObject devil(Account me, String path, JsonObject in) {
        JsonObject dc = cfg.getAsJsonObject("devil");
        JsonObject s = state(me);
        JsonObject d = day(me);
        long phase = num(s, "devil_phase");
        switch (path) {
            case "api/devil/info": return ok(devilInfo(me), "打鬼子");
            case "api/devil/start":
            case "api/devil/next": {
                if (phase == 1) {
                    JsonObject r = devilRound(s);
                    r.addProperty("resumed", true);
                    return ok(r, "第 " + num(s, "devil_level") + " 个鬼子还没打");
                }
                boolean next = path.endsWith("next");
                if (next && phase != 2) return refuse("请先开始打鬼子");
                if (!next && phase == 2) return refuse("请继续打下一个鬼子");
                s.addProperty("devil_level", next ? num(s, "devil_level") + 1 : 1);
                s.addProperty("devil_phase", 1);
                s.addProperty("devil_appear", intOf(dc, "appear_min") + random.nextInt(intOf(dc, "appear_max") - intOf(dc, "appear_min") + 1));
                s.addProperty("devil_at", System.currentTimeMillis());
                return ok(devilRound(s), "第 " + num(s, "devil_level") + " 个鬼子将在第 " + num(s, "devil_appear") + " 秒出现");
            }
            case "api/devil/strike": {
                if (phase != 1) return refuse("现在没有待打的鬼子");
                long level = num(s, "devil_level");
                double shot = intOf(in, "elapsed_ms") / 1000.0;
                double off = Math.abs(shot - num(s, "devil_appear"));
                if (off > tolerance(level)) {
                    s.addProperty("devil_phase", 0);
                    return ok(obj("result", "lose", "level", level), String.format("打偏了：鬼子在第 %d 秒出现，你在第 %.1f 秒开枪，本轮结束",
                        num(s, "devil_appear"), shot));
                }
                long reward = Math.min(level == intOf(dc, "levels") ? num(dc, "last_reward") : num(dc, "base_reward") * level,
                    Math.max(0, num(dc, "daily_cap") - num(d, "devil_earned")));
                if (reward > 0) earn(me, "silver", reward, "打鬼子：打死第 " + level + " 个鬼子");
                add(d, "devil_wins", 1);
                add(d, "devil_earned", reward);
                d.addProperty("devil_max", Math.max(level, num(d, "devil_max")));
                s.addProperty("devil_best", Math.max(level, num(s, "devil_best")));
                boolean full = level == intOf(dc, "levels");
                if (full) add(s, "devil_full", 1);
                s.addProperty("devil_phase", full ? 0 : 2);
                return ok(obj("result", "win", "level", level, "reward", reward),
                    (full ? "满贯！" : "") + "打中了！打死第 " + level + " 个鬼子，获得 " + reward + " 银两");
            }
            case "api/devil/records": {
                JsonArray l = new JsonArray();
                long total = 0;
                for (int i = 0; i < 30; i++) {
                    String day = LocalDate.now().minusDays(i).toString();
                    JsonObject o = days.get(day + ":" + me.id);
                    if (o == null || !o.has("devil_wins")) continue;
                    total += num(o, "devil_earned");
                    l.add(obj("day", day, "wins", num(o, "devil_wins"), "earned_text", num(o, "devil_earned") + " 银两"));
                }
                return ok(obj("full_clears", num(s, "devil_full"), "total_income_text", total + " 银两", "records", l), "我的战绩");
            }
            case "api/devil/rank_today":
            case "api/devil/rank_full": {
                boolean full = path.endsWith("full");
                List<Account> all = new ArrayList<>(server.accounts());
                java.util.function.ToLongFunction<Account> v = a -> full ? num(state(a), "devil_full") : num(day(a), "devil_wins");
                all.removeIf(a -> v.applyAsLong(a) <= 0);
                all.sort((a, b) -> Long.compare(v.applyAsLong(b), v.applyAsLong(a)));
                JsonArray board = new JsonArray();
                int mine = 0;
                for (int i = 0; i < all.size(); i++) {
                    Account a = all.get(i);
                    if (a.id == me.id) mine = i + 1;
                    board.add(obj("rank", i + 1, "username", a.username, "full_clears", num(state(a), "devil_full"),
                        "wins", num(day(a), "devil_wins"), "earned_text", num(day(a), "devil_earned") + " 银两"));
                }
                return ok(obj("board", board, "my_rank", mine), full ? "满贯排行" : "今日排行");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 里程冲刺

    private JsonObject mileage(Account me, String path) {
        JsonObject mc = cfg.getAsJsonObject("mileage");
        JsonObject s = state(me);
        JsonObject d = day(me);
        long left = Math.max(0, num(s, "run_at") + num(mc, "cooldown_sec") * 1000 - System.currentTimeMillis()) / 1000;
        switch (path) {
            case "api/mileage/info":
                return ok(obj("enabled", true, "auth_ok", false, "cooldown_left", left, "today_distance", num(d, "run_m"),
                    "today_runs", num(d, "runs"), "today_income", num(d, "run_income"), "total_distance", num(s, "run_total"),
                    "best_distance", num(s, "run_best"), "cd_text", "每次冲刺后休息 " + num(mc, "cooldown_sec") / 60 + " 分钟",
                    "range_text", "每次跑 " + num(mc, "min") + "~" + num(mc, "max") + " 米", "per_m_text", "每米 " + num(mc, "per_meter") + " 银两",
                    "guide", str(mc, "guide")), "里程冲刺");
            case "api/mileage/run": {
                if (left > 0) return refuse("休息中，还需 " + left + " 秒才能再次冲刺");
                long m = num(mc, "min") + random.nextInt((int) (num(mc, "max") - num(mc, "min") + 1));
                long pay = m * num(mc, "per_meter");
                s.addProperty("run_at", System.currentTimeMillis());
                add(s, "run_total", m);
                add(s, "run_count", 1);
                s.addProperty("run_best", Math.max(m, num(s, "run_best")));
                add(d, "run_m", m);
                add(d, "runs", 1);
                add(d, "run_income", pay);
                earn(me, "silver", pay, "里程冲刺 " + m + " 米");
                return ok(obj("distance", m, "income", pay, "cooldown_left", num(mc, "cooldown_sec")), "冲刺 " + m + " 米，获得 " + pay + " 银两");
            }
            case "api/mileage/records": {
                JsonArray l = new JsonArray();
                long total = 0;
                for (int i = 0; i < 30; i++) {
                    String day = LocalDate.now().minusDays(i).toString();
                    JsonObject o = days.get(day + ":" + me.id);
                    if (o == null || !o.has("runs")) continue;
                    total += num(o, "run_income");
                    l.add(obj("day", day, "distance", num(o, "run_m"), "runs", num(o, "runs"), "income_text", num(o, "run_income") + " 银两"));
                }
                return ok(obj("total_distance", num(s, "run_total"), "total_runs", num(s, "run_count"), "best_distance", num(s, "run_best"),
                    "total_income_text", total + " 银两", "records", l), "我的里程");
            }
            case "api/mileage/rank": {
                List<Account> all = new ArrayList<>(server.accounts());
                all.removeIf(a -> num(day(a), "runs") == 0);
                all.sort((a, b) -> Long.compare(num(day(b), "run_m"), num(day(a), "run_m")));
                JsonArray board = new JsonArray();
                int mine = 0;
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).id == me.id) mine = i + 1;
                    board.add(obj("rank", i + 1, "username", all.get(i).username, "distance", num(day(all.get(i)), "run_m"), "runs", num(day(all.get(i)), "runs")));
                }
                return ok(obj("board", board, "my_rank", mine), "今日里程排行");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 遗迹探索 and 秘境寻宝

    /** The account's bag of explorations' finds (item name -> count). */
    private JsonObject bag(Account me) {
        JsonObject s = state(me);
        if (!s.has("bag")) s.add("bag", new JsonObject());
        return s.getAsJsonObject("bag");
    }

    private static JsonArray items(JsonObject counts) {
        JsonArray l = new JsonArray();
        for (Map.Entry<String, JsonElement> e : counts.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("item_name", e.getKey());
            o.addProperty("count", e.getValue().getAsInt());
            l.add(o);
        }
        return l;
    }

    /** A floor of a new run: an event with two choices, a rest, or (in the secret realm) a merchant. */
    private JsonObject floor(JsonObject ec, int i, boolean secret) {
        int kind = i == 1 ? 0 : random.nextInt(secret ? 3 : 2);
        JsonObject f = obj("floor_name", str(ec, "place") + "第 " + i + " 层");
        if (kind == 1) {
            f.addProperty("type", "rest");
            f.addProperty("desc", "这里很安全，歇口气再走。");
        } else if (kind == 2) {
            f.addProperty("type", "merchant");
            f.add("offers", ec.get("offers"));
            f.add("traded", new JsonArray());
        } else {
            JsonArray events = ec.getAsJsonArray("events");
            f = events.get(random.nextInt(events.size())).getAsJsonObject().deepCopy();
            f.addProperty("floor_name", str(ec, "place") + "第 " + i + " 层");
            f.addProperty("type", "event");
            f.addProperty("resolved", false);
        }
        return f;
    }

    private JsonObject explore(Account me, String path, JsonObject in) {
        boolean secret = path.startsWith("api/secret/");
        String area = secret ? "secret" : "ruins";
        JsonObject ec = cfg.getAsJsonObject(area);
        String life = secret ? "hp" : "stamina";
        JsonObject s = state(me);
        JsonObject run = s.has(area) ? s.getAsJsonObject(area) : null;
        JsonObject bag = bag(me);
        JsonObject potion = obj("name", "大还丹", "count", num(bag, "大还丹"), "restore", num(ec, "potion_restore"));
        String action = path.substring(path.lastIndexOf('/') + 1);
        if (action.equals("info")) {
            JsonArray finds = new JsonArray();
            for (JsonElement e : ec.getAsJsonArray("items")) finds.add(obj("item_name", e.getAsString(), "count", 1));
            JsonObject r = obj("rewards", finds, "potion", potion, "global", obj("remain",
                num(ec, "entries_per_day") - num(day(me), area + "_entries"), "enter_cost_silver", num(ec, "enter_cost_silver")));
            if (run != null) r.add("session", run);
            return ok(r, str(ec, "place"));
        }
        if (action.equals("enter")) {
            if (run != null) return ok(run, "继续上次的探索");
            if (num(day(me), area + "_entries") >= num(ec, "entries_per_day")) return refuse("今日进入次数已用完");
            if (!spend(me, "silver", num(ec, "enter_cost_silver"), "进入" + str(ec, "place"))) return refuse("银两不足");
            add(day(me), area + "_entries", 1);
            JsonArray floors = new JsonArray();
            for (int i = 1; i <= intOf(ec, "floors"); i++) floors.add(floor(ec, i, secret));
            run = obj(life, num(ec, "life"), "floor_index", 1, "floor_count", intOf(ec, "floors"), "floors", floors,
                "current", floors.get(0), "temp_bag", new JsonArray(), "secret_items", new JsonArray());
            s.add(area, run);
            return ok(run, "进入" + str(ec, "place"));
        }
        if (run == null) return refuse("你还没有进入" + str(ec, "place"));
        JsonObject cur = run.getAsJsonObject("current");
        JsonObject temp = new JsonObject();
        for (JsonElement e : run.getAsJsonArray("temp_bag")) temp.addProperty(str(e.getAsJsonObject(), "item_name"), intOf(e.getAsJsonObject(), "count"));
        switch (action) {
            case "choose": {
                if (!"event".equals(str(cur, "type")) || cur.get("resolved").getAsBoolean()) return refuse("这一层没有待做的选择");
                JsonObject opt = cur.getAsJsonObject("b".equals(str(in, "option")) ? "opt_b" : "opt_a");
                cur.addProperty("resolved", true);
                cur.remove("last_drop");
                run.remove("last_drop");
                if (random.nextInt(100) < intOf(opt, "rate")) {
                    JsonArray names = ec.getAsJsonArray("items");
                    JsonObject drop = obj("item_name", names.get(random.nextInt(names.size())).getAsString(), "count", 1);
                    add(temp, str(drop, "item_name"), 1);
                    run.add("temp_bag", items(temp));
                    cur.add("last_drop", drop);
                    run.add("last_drop", drop);
                }
                if (secret) {
                    int loss = intOf(opt, "hp_min") + random.nextInt(intOf(opt, "hp_max") - intOf(opt, "hp_min") + 1);
                    run.addProperty("last_hp_loss", loss);
                    add(run, "hp", -loss);
                    if (num(run, "hp") <= 0) {
                        s.remove(area);
                        return ok(obj("ended", true), "气血耗尽，本局探索失败，临时背包的宝物全部失去");
                    }
                }
                return ok(run, run.has("last_drop") ? "获得了【" + str(run.getAsJsonObject("last_drop"), "item_name") + "】" : "没有获得宝物");
            }
            case "trade": {
                if (!"merchant".equals(str(cur, "type"))) return refuse("这一层没有商人");
                for (JsonElement e : cur.getAsJsonArray("offers")) {
                    JsonObject o = e.getAsJsonObject();
                    if (intOf(o, "offer_id") != intOf(in, "offer_id")) continue;
                    for (JsonElement t : cur.getAsJsonArray("traded")) if (t.getAsInt() == intOf(o, "offer_id")) return refuse("这件货品已兑换");
                    if (num(temp, str(o, "consume_name")) < intOf(o, "consume_num")) return refuse("临时背包里的【" + str(o, "consume_name") + "】不够");
                    add(temp, str(o, "consume_name"), -intOf(o, "consume_num"));
                    if (num(temp, str(o, "consume_name")) == 0) temp.remove(str(o, "consume_name"));
                    run.add("temp_bag", items(temp));
                    JsonObject got = new JsonObject();
                    for (JsonElement t : run.getAsJsonArray("secret_items")) got.addProperty(str(t.getAsJsonObject(), "item_name"), intOf(t.getAsJsonObject(), "count"));
                    add(got, str(o, "get_name"), intOf(o, "get_num"));
                    run.add("secret_items", items(got));
                    cur.getAsJsonArray("traded").add(intOf(o, "offer_id"));
                    return ok(run, "兑换成功");
                }
                return refuse("没有这件货品");
            }
            case "use_potion": {
                if (num(bag, "大还丹") <= 0) return refuse("背包里没有【大还丹】");
                add(bag, "大还丹", -1);
                run.addProperty(life, Math.min(num(ec, "life"), num(run, life) + num(ec, "potion_restore")));
                JsonObject r = run.deepCopy();
                r.add("potion", obj("name", "大还丹", "count", num(bag, "大还丹"), "restore", num(ec, "potion_restore")));
                return ok(r, "服下大还丹，" + (secret ? "气血" : "体力") + "恢复到 " + num(run, life));
            }
            case "next": {
                if ("event".equals(str(cur, "type")) && !cur.get("resolved").getAsBoolean()) return refuse("请先做出选择");
                if (!secret) {
                    add(run, "stamina", -num(ec, "step_loss"));
                    run.addProperty("stamina_loss", num(ec, "step_loss"));
                    if (num(run, "stamina") <= 0) {
                        s.remove(area);
                        return ok(obj("ended", true), "体力耗尽，你倒在了遗迹深处，临时背包的宝物全部失去");
                    }
                }
                int next = intOf(run, "floor_index") + 1;
                if (next > intOf(run, "floor_count")) {
                    s.remove(area);
                    for (Map.Entry<String, JsonElement> e : temp.entrySet()) add(bag, e.getKey(), e.getValue().getAsLong());
                    earn(me, "silver", num(ec, "clear_silver"), str(ec, "place") + "通关奖励");
                    return ok(obj("ended", true, "reward_silver", num(ec, "clear_silver"), "transferred", items(temp)), "恭喜通关" + str(ec, "place"));
                }
                run.addProperty("floor_index", next);
                run.add("current", run.getAsJsonArray("floors").get(next - 1));
                return ok(run, "进入第 " + next + " 层");
            }
            case "leave": {
                s.remove(area);
                for (Map.Entry<String, JsonElement> e : temp.entrySet()) add(bag, e.getKey(), e.getValue().getAsLong());
                return ok(obj("transferred", items(temp)), "结束探索，收获已转入正式背包");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 修仙 (its core: sects, status, meditation, sect tasks)

    private static final Set<String> XIUXIAN = new HashSet<>(java.util.Arrays.asList("api/xiuxian/status", "api/xiuxian/sects",
        "api/xiuxian/join", "api/xiuxian/meditate", "api/xiuxian/sect_task"));

    private JsonObject xiuxianStatus(Account me, JsonObject x) {
        JsonObject xc = cfg.getAsJsonObject("xiuxian");
        JsonArray realms = xc.getAsJsonArray("realms");
        int realm = (int) Math.min(realms.size() - 1, num(x, "power") / intOf(xc, "power_per_realm"));
        JsonObject r = x.deepCopy();
        r.remove("sect_id");
        r.addProperty("realm", realm);
        r.addProperty("realm_name", realms.get(realm).getAsString());
        r.addProperty("action_points", num(xc, "action_points") - num(day(me), "xx_used"));
        r.addProperty("action_points_max", num(xc, "action_points"));
        r.addProperty("silver", balance(me, "silver"));
        r.addProperty("text", r.get("sect_name").getAsString() + "弟子，境界" + r.get("realm_name").getAsString() + "，灵力 " + num(x, "power")
            + "，宗门贡献 " + num(x, "contribution"));
        return r;
    }

    private JsonObject xiuxian(Account me, String path, JsonObject in) {
        JsonObject xc = cfg.getAsJsonObject("xiuxian");
        JsonObject s = state(me);
        JsonObject x = s.has("xiuxian") ? s.getAsJsonObject("xiuxian") : null;
        if (path.endsWith("/sects")) return ok(obj("sects", xc.get("sects")), "可拜入的门派");
        if (path.endsWith("/join")) {
            if (x != null) return refuse("你已拜入" + str(x, "sect_name"));
            for (JsonElement e : xc.getAsJsonArray("sects")) {
                if (intOf(e.getAsJsonObject(), "id") != intOf(in, "sect_id")) continue;
                s.add("xiuxian", obj("sect_id", intOf(in, "sect_id"), "sect_name", str(e.getAsJsonObject(), "name"), "position_name", "外门弟子",
                    "power", 0, "contribution", 0, "spirit_stone", 0));
                return ok(xiuxianStatus(me, s.getAsJsonObject("xiuxian")), "拜入成功");
            }
            return refuse("门派不存在");
        }
        if (x == null) return error(new int[1], 404, "你尚未拜入门派，请先选择门派");
        if (path.endsWith("/status")) return ok(xiuxianStatus(me, x), "修仙状态");
        if (num(day(me), "xx_used") >= num(xc, "action_points")) return refuse("今日行动点已用完，明日再来");
        add(day(me), "xx_used", 1);
        JsonArray fx = new JsonArray();
        String title;
        if (path.endsWith("/meditate")) {
            int gain = 5 + random.nextInt(11);
            add(x, "power", gain);
            fx.add(obj("name", "灵力", "delta", gain));
            title = "打坐修炼";
        } else {
            int gain = 3 + random.nextInt(8);
            int stones = random.nextInt(4);
            add(x, "contribution", gain);
            add(x, "spirit_stone", stones);
            fx.add(obj("name", "宗门贡献", "delta", gain));
            if (stones > 0) fx.add(obj("name", "灵石", "delta", stones));
            title = "宗门任务完成";
        }
        JsonObject r = obj("title", title, "content", "你完成了" + (path.endsWith("/meditate") ? "一次打坐" : "宗门任务「" + str(in, "task") + "」"),
            "effect_cn", fx, "action_points", num(xc, "action_points") - num(day(me), "xx_used"));
        return ok(r, title);
    }

    // ------------------------------------------------------------------ 场景游戏: fishing and hunting

    private JsonObject scene(Account me, String path, JsonObject in) {
        String mode = str(in, "mode");
        JsonObject sc = cfg.getAsJsonObject("scene").getAsJsonObject(mode);
        JsonObject s = state(me);
        String key = "scene_" + mode;
        if (!s.has(key)) s.addProperty(key, num(sc, "start_count"));
        String unit = str(sc, "item");
        switch (path) {
            case "api/scene/shop": return ok(obj("ammo", num(s, key), "price", num(sc, "price")), unit + "每份 " + num(sc, "price") + " 银两");
            case "api/scene/buy": {
                int n = Math.max(1, intOf(in, "count"));
                if (!spend(me, "silver", n * num(sc, "price"), "购买" + unit + " × " + n)) return refuse("银两不足");
                add(s, key, n);
                return ok(obj("ammo", num(s, key)), "购买成功，现有" + unit + " " + num(s, key));
            }
            case "api/scene/start": {
                if (num(s, key) <= 0) {
                    JsonObject r = refuse(unit + "用完了，请先购买");
                    r.add("data", obj("need_buy", true));
                    return r;
                }
                JsonArray subjects = sc.getAsJsonArray("subjects");
                JsonObject subject = subjects.get(random.nextInt(subjects.size())).getAsJsonObject();
                String run = Long.toString(System.nanoTime(), 36);
                JsonObject script = mode.equals("fishing")
                    ? obj("bite_ms", 1000 + random.nextInt(2001), "bite_timeout_ms", 4000, "tension_speed", 6)
                    : obj("appear_ms", 1200, "fire_timeout_ms", 15000, "target_dist", 50 + random.nextInt(131), "dist_max", 200);
                s.add("scene_run", obj("run_id", run, "mode", mode, "subject", subject, "script", script));
                return ok(obj("run_id", run, "ammo", num(s, key), "subject_name", str(subject, "name"), "script", script), "开局成功");
            }
            default: return null;
        }
    }

    /** One shot or one reel of the run: a fish is landed when reeled (after its bite, as the screen lets it) with the tension in the band; a prey is hit near its distance. */
    private JsonObject sceneAction(Account me, JsonObject in) {
        JsonObject s = state(me);
        JsonObject run = s.has("scene_run") ? s.getAsJsonObject("scene_run") : null;
        if (run == null || !str(run, "run_id").equals(str(in, "run_id"))) return null;
        String mode = str(run, "mode");
        JsonObject sc = cfg.getAsJsonObject("scene").getAsJsonObject(mode);
        JsonObject subject = run.getAsJsonObject("subject");
        JsonObject script = run.getAsJsonObject("script");
        String key = "scene_" + mode;
        if (num(s, key) <= 0) return refuse(str(sc, "item") + "用完了");
        add(s, key, -1);
        long price = num(subject, "price");
        if (mode.equals("fishing")) {
            s.remove("scene_run");
            int tension = intOf(in, "tension");
            boolean win = tension >= intOf(sc, "tension_low") && tension <= intOf(sc, "tension_high");
            if (win) earn(me, "silver", price, "开心钓鱼：钓到" + str(subject, "name"));
            return ok(obj("result", win ? "win" : "lose", "ammo", num(s, key)), win ? "钓到了" + str(subject, "name") + "，卖得 " + price + " 银两"
                : tension > intOf(sc, "tension_high") ? "张力 " + tension + "%，线断了，鱼跑了" : "张力 " + tension + "%，太松了，鱼脱钩跑了");
        }
        int off = Math.abs(intOf(in, "distance") - intOf(script, "target_dist"));
        boolean hit = off <= intOf(sc, "hit_range");
        if (hit) earn(me, "silver", price, "开心狩猎：打中" + str(subject, "name"));
        script.addProperty("target_dist", 50 + random.nextInt(131));
        return ok(obj("shot", hit ? "hit" : "miss", "ammo", num(s, key), "next_target_dist", intOf(script, "target_dist")),
            hit ? "打中了" + str(subject, "name") + "，卖得 " + price + " 银两" : "没打中，偏了 " + off + " 米");
    }

    // ------------------------------------------------------------------ ranks

    private static final String[] SCORED = {"wealth", "income", "quiz", "tower", "smash", "task"};

    /** One account's value on a board, from its wallet, its bills of today and this area's counters. */
    private long value(Account a, String kind) {
        JsonObject d = day(a);
        switch (kind) {
            case "wealth": return a.silver;
            case "income":
            case "smash": {
                long sum = 0;
                for (JsonObject b : a.bills) {
                    if (!str(b, "create_time").startsWith(today())) continue;
                    if (kind.equals("income") || (str(b, "description").contains("砸") && b.get("amount").getAsLong() > 0)) sum += b.get("amount").getAsLong();
                }
                return sum;
            }
            case "quiz": return num(d, "quiz_earned");
            case "tower": return num(d, "tower_max");
            case "task": return num(d, "tasks_done") * 10;
            case "all": {
                long score = a.silver / 1000 + Math.max(0, value(a, "income")) / 100 + value(a, "quiz") / 10 + value(a, "tower") * 10 + value(a, "task");
                return score + value(a, "smash") / 100;
            }
            default: return -1;
        }
    }

    private List<Account> ranked(String kind) {
        List<Account> all = new ArrayList<>(server.accounts());
        all.removeIf(a -> a.username == null || value(a, kind) <= 0 && !kind.equals("wealth"));
        all.sort((a, b) -> Long.compare(value(b, kind), value(a, kind)));
        return all;
    }

    private JsonObject rankList(Account me, JsonObject in) {
        String kind = str(in, "kind");
        String label = kind.equals("tower") ? "层" : kind.equals("task") ? "积分" : kind.equals("all") ? "分" : "银两";
        if (value(me, kind) < 0) return ok(obj("list", new JsonArray(), "value_label", label, "has_more", 0, "self_rank", 0), "暂无上榜数据");
        List<Account> all = ranked(kind);
        List<JsonObject> rows = new ArrayList<>();
        int self = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id == me.id) self = i + 1;
            rows.add(obj("rank", i + 1, "user_id", all.get(i).id, "username", all.get(i).username, "value", value(all.get(i), kind)));
        }
        JsonArray page = list(rows, in);
        boolean more = intOr(in, "page", 1) * Math.max(1, intOr(in, "limit", 50)) < rows.size();
        return ok(obj("list", page, "value_label", label, "has_more", more ? 1 : 0, "self_rank", self), "排行榜");
    }

    private JsonObject rankPlayer(JsonObject in, int[] status) {
        Account a = server.account(intOf(in, "target_user_id"));
        if (a == null) return error(status, 404, "玩家不存在");
        JsonObject r = obj("username", a.username, "composite_score", value(a, "all"), "composite_rank", ranked("all").indexOf(a) + 1,
            "games", 0, "farm", 0, "trade", 0);
        for (String k : SCORED) r.addProperty(k, value(a, k));
        return ok(r, "玩家排行详情");
    }
}
