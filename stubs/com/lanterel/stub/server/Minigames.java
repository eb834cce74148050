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
 * written after the task was accepted); ranks are computed from every account's state here, in the
 * other areas (bank, card tables and PK rounds, farms, home, outfits, gifts, house, shop, crafts) and
 * its wallet; the referrer board counts the referrals bound in Socials. 修仙 repute
 * (sect tasks; gathering and duel wins on the map) comes in the data file's amounts.
 * A day's tower contest is settled when the first call of a later day comes.
 * A sect task's result names the task as the 修仙 menu does; a confirmed fruit cut gives the round's earnings so far.
 * In the shared mine (寻宝挖矿) each dig, landmine hit, landmine buried and silver buried is told to
 * the other players who have entered it, as mining_event (open, snatch, blast, bury, gift) on the
 * broadcast channel.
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

    static JsonObject obj(Object... kv) {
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
        if (path.startsWith("api/mining/")) return mining(me, path, in);
        if (path.startsWith("api/ruins/") || path.startsWith("api/secret/")) return explore(me, path, in);
        if (path.startsWith("api/xiuxian/world")) return world(me, path, in);
        if (XIUXIAN.contains(path)) return xiuxian(me, path, in);
        if (path.equals("api/scene/info")) return ok(obj("race", obj("cars", cfg.getAsJsonObject("scene").getAsJsonObject("race_run").get("cars"))), "车库");
        if (path.equals("api/scene/action")) {
            JsonObject r = sceneAction(me, in);
            if (r != null) return r;
        }
        if (path.equals("api/scene/rank")) return sceneRank(str(in, "type"));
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

    // ------------------------------------------------------------------ 修仙: sects, status, meditation, sect tasks, battles, secret realm, encounters, tribulation, sign-in, points, ranks
    // (the shops, codex, mail, season, tournament, dual cultivation and auction follow the ranks)

    private static final Set<String> XIUXIAN = new HashSet<>(java.util.Arrays.asList("api/xiuxian/status", "api/xiuxian/sects",
        "api/xiuxian/join", "api/xiuxian/meditate", "api/xiuxian/sect_task", "api/xiuxian/beast_start", "api/xiuxian/arena_start",
        "api/xiuxian/beast_action", "api/xiuxian/arena_action", "api/xiuxian/secret", "api/xiuxian/secret_step", "api/xiuxian/encounter",
        "api/xiuxian/tribulation", "api/xiuxian/signin", "api/xiuxian/signin_claim", "api/xiuxian/buy_points", "api/xiuxian/rank",
        "api/xiuxian/lingyu", "api/xiuxian/lingyu_buy", "api/xiuxian/techniques", "api/xiuxian/learn_technique", "api/xiuxian/artifacts",
        "api/xiuxian/buy_artifact", "api/xiuxian/mail", "api/xiuxian/mail_collect", "api/xiuxian/codex", "api/xiuxian/codex_claim",
        "api/xiuxian/season", "api/xiuxian/tournament", "api/xiuxian/dual_invite", "api/xiuxian/dual_complete", "api/xiuxian/auction_list",
        "api/xiuxian/auction_create", "api/xiuxian/auction_bid", "api/xiuxian/auction_buyout"));

    /** Today's action points left: the config's, plus those bought with spirit stones, less those used. */
    private long points(Account me) {
        return num(cfg.getAsJsonObject("xiuxian"), "action_points") + num(day(me), "xx_bought") - num(day(me), "xx_used");
    }

    private String realmName(JsonObject x) {
        return cfg.getAsJsonObject("xiuxian").getAsJsonArray("realms").get((int) num(x, "realm")).getAsString();
    }

    private JsonObject xiuxianStatus(Account me, JsonObject x) {
        JsonObject xc = cfg.getAsJsonObject("xiuxian");
        JsonObject r = x.deepCopy();
        r.remove("sect_id");
        r.remove("battle");
        r.remove("secret");
        r.remove("encounter");
        r.remove("owned");
        r.remove("seen");
        JsonArray arts = new JsonArray();
        for (JsonElement e : xc.getAsJsonArray("artifacts")) {
            String key = str(e.getAsJsonObject(), "key");
            arts.add(obj("key", key, "count", num(owned(x), "artifacts:" + key)));
        }
        r.add("artifacts", arts);
        r.addProperty("realm", num(x, "realm"));
        r.addProperty("realm_name", realmName(x));
        r.addProperty("action_points", points(me));
        r.addProperty("action_points_max", num(xc, "action_points"));
        r.addProperty("point_price", num(xc, "point_price"));
        r.addProperty("buy_point_remain", num(xc, "point_buy_limit") - num(day(me), "xx_bought"));
        JsonObject tiers = new JsonObject();
        JsonArray trib = xc.getAsJsonArray("tribulation");
        for (int i = 0; i < trib.size(); i++) tiers.add(String.valueOf(i + 1), obj("cost", intOf(trib.get(i).getAsJsonObject(), "silver")));
        r.add("action_silver_tiers", obj("tribulation", tiers));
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
                    "power", 0, "realm", 0, "contribution", 0, "spirit_stone", 0));
                return ok(xiuxianStatus(me, s.getAsJsonObject("xiuxian")), "拜入成功");
            }
            return refuse("门派不存在");
        }
        if (x == null) return error(new int[1], 404, "你尚未拜入门派，请先选择门派");
        if (path.endsWith("/status")) {
            long hours = (System.currentTimeMillis() - (x.has("seen") ? num(x, "seen") : System.currentTimeMillis())) / 3600_000L;
            if (hours > 0) mailTo(me, "离线收益（" + Math.min(hours, 24) + " 小时）", "spirit_stone", Math.min(hours, 24) * num(xc, "offline_stones_per_hour"));
            x.addProperty("seen", System.currentTimeMillis());
            return ok(xiuxianStatus(me, x), "修仙状态");
        }
        switch (path) {
            case "api/xiuxian/beast_action":
            case "api/xiuxian/arena_action": return fight(me, x, in);
            case "api/xiuxian/secret_step": return secretStep(me, x, in);
            case "api/xiuxian/tribulation": return tribulation(me, x, in);
            case "api/xiuxian/signin":
            case "api/xiuxian/signin_claim": return signin(me, x, path.endsWith("claim"));
            case "api/xiuxian/buy_points": return buyPoints(me, x, in);
            case "api/xiuxian/rank": return xiuxianRank(in);
            case "api/xiuxian/encounter": if (in.has("choice_index")) return encounterChoice(me, x, in);
            default: break;
        }
        if (path.contains("/auction_")) return auction(me, x, path, in);
        if (path.contains("/mail")) return mail(me, x, path, in);
        if (path.contains("/dual_")) return dual(me, x, path, in);
        if (path.endsWith("/season")) return season(x);
        if (path.contains("/codex")) return codex(x, path.endsWith("_claim"));
        if (!path.endsWith("/tournament") && !path.endsWith("/meditate") && !path.endsWith("/sect_task") && !path.endsWith("_start")
            && !path.endsWith("/secret") && !path.endsWith("/encounter")) return shop(me, x, path, in);
        if (points(me) <= 0) return refuse("今日行动点已用完，明日再来");
        add(day(me), "xx_used", 1);
        if (path.endsWith("_start")) return battleStart(me, x, path.contains("arena"));
        if (path.endsWith("/tournament")) return tournament(me, x);
        if (path.endsWith("/secret")) return secretStart(me, x);
        if (path.endsWith("/encounter")) return encounter(x);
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
            fx.add(fx(x, "门派声望", "sect_repute", num(xc.getAsJsonObject("repute"), "sect_task")));
            title = "宗门任务完成";
        }
        JsonObject r = obj("title", title, "content", "你完成了" + (path.endsWith("/meditate") ? "一次打坐" : "宗门任务「" + Map.of("guard", "山门值守", "herb", "灵药园养护",
            "scripture", "藏经阁抄经", "hunt", "山脚除妖", "escort", "宗门物资护送").getOrDefault(str(in, "task"), str(in, "task")) + "」"),
            "effect_cn", fx, "action_points", points(me));
        return ok(r, title);
    }

    private JsonObject fx(JsonObject x, String name, String key, long delta) {
        add(x, key, delta);
        return obj("name", name, "delta", delta);
    }

    private int roll(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** A beast from the data file, or (arena) another cultivator if one exists, else a sect brother; hit points and attack grow with power. */
    private JsonObject battleStart(Account me, JsonObject x, boolean arena) {
        JsonObject xc = cfg.getAsJsonObject("xiuxian");
        JsonObject enemy;
        if (arena) {
            List<Account> rivals = new ArrayList<>();
            for (Account a : server.accounts()) if (a.id != me.id && state(a).has("xiuxian")) rivals.add(a);
            Account rival = rivals.isEmpty() ? null : rivals.get(random.nextInt(rivals.size()));
            JsonObject rx = rival == null ? obj("power", num(x, "power")) : state(rival).getAsJsonObject("xiuxian");
            String name = rival == null ? "同门师兄" : rival.username;
            enemy = obj("name", name, "hp", 100 + num(rx, "power") / 2, "attack", 15 + num(rx, "power") / 10);
        } else {
            JsonArray beasts = xc.getAsJsonArray("beasts");
            enemy = beasts.get(random.nextInt(beasts.size())).getAsJsonObject().deepCopy();
        }
        long hp = 100 + num(x, "power") / 2;
        JsonObject b = obj("kind", arena ? "arena" : "beast", "enemy", str(enemy, "name"), "enemy_attack", num(enemy, "attack"),
            "player_hp", hp, "player_max_hp", hp, "enemy_hp", num(enemy, "hp"), "enemy_max_hp", num(enemy, "hp"), "round", 1);
        x.add("battle", b);
        JsonObject r = b.deepCopy();
        r.addProperty("text", (arena ? "擂台上，" : "山野间，") + str(enemy, "name") + "拦住了你的去路（剩余行动点 " + points(me) + "）");
        return ok(r, "战斗开始");
    }

    /** One round: 1 strikes hard and takes the full blow, 2 strikes light and takes half, 3 strikes lighter and dodges half the time. */
    private JsonObject fight(Account me, JsonObject x, JsonObject in) {
        if (!x.has("battle")) return refuse("当前没有进行中的战斗");
        JsonObject b = x.getAsJsonObject("battle");
        int action = intOf(in, "action");
        long atk = 15 + num(x, "power") / 10;
        long dealt = atk * (action == 1 ? 15 : action == 2 ? 5 : 8) / 10 * roll(80, 120) / 100;
        long taken = num(b, "enemy_attack") * roll(80, 120) / 100;
        if (action == 2) taken /= 2;
        if (action == 3 && random.nextBoolean()) taken = 0;
        add(b, "enemy_hp", -dealt);
        if (num(b, "enemy_hp") > 0) add(b, "player_hp", -taken);
        else taken = 0;
        String text = "第 " + num(b, "round") + " 回合：你对" + str(b, "enemy") + "造成 " + dealt + " 点伤害，"
            + (taken > 0 ? "受到 " + taken + " 点伤害" : "未受伤害");
        add(b, "round", 1);
        if (num(b, "enemy_hp") > 0 && num(b, "player_hp") > 0) {
            JsonObject r = b.deepCopy();
            r.addProperty("text", text);
            return ok(r, "回合结束");
        }
        x.remove("battle");
        boolean win = num(b, "enemy_hp") <= 0;
        boolean arena = "arena".equals(str(b, "kind"));
        JsonArray fx = new JsonArray();
        if (win && arena) fx.add(fx(x, "宗门贡献", "contribution", roll(10, 20)));
        if (win && !arena) fx.add(fx(x, "灵石", "spirit_stone", roll(5, 12)));
        if (win) fx.add(fx(x, "灵力", "power", roll(5, 15)));
        return ok(obj("finished", true, "result", win ? "win" : "lose", "text", win ? "你击败了" + str(b, "enemy") : "你败给了" + str(b, "enemy"),
            "content", text, "effect_cn", fx, "action_points", points(me)), win ? "战斗胜利" : "战斗失败");
    }

    private JsonObject secretNode(JsonObject run, String last) {
        JsonArray nodes = cfg.getAsJsonObject("xiuxian").getAsJsonArray("secret_nodes");
        JsonObject n = nodes.get(random.nextInt(nodes.size())).getAsJsonObject();
        JsonArray choices = new JsonArray();
        for (int i = 0; i < 2; i++) choices.add(obj("index", i, "label", n.getAsJsonArray("choices").get(i).getAsString()));
        JsonObject r = run.deepCopy();
        r.addProperty("node_type", str(n, "type"));
        r.addProperty("node_title", last + str(n, "title"));
        r.add("choices", choices);
        return r;
    }

    private JsonObject secretStart(Account me, JsonObject x) {
        JsonObject run = obj("hp", 100, "max_hp", 100, "pos", 0, "depth", 4, "stones", 0);
        x.add("secret", run);
        return ok(secretNode(run, ""), "进入上古秘境（剩余行动点 " + points(me) + "）");
    }

    /** A bold choice (0) risks more blood for more stones; the guard halves the loss. Stones found are kept when the depth is reached, half of them when blood runs out. */
    private JsonObject secretStep(Account me, JsonObject x, JsonObject in) {
        if (!x.has("secret")) return refuse("你不在秘境之中");
        JsonObject run = x.getAsJsonObject("secret");
        boolean bold = intOf(in, "choice_index") == 0;
        int loss = bold ? roll(10, 35) : roll(0, 15);
        if (intOf(in, "guard") == 1) loss /= 2;
        int stones = bold ? roll(3, 10) : roll(0, 4);
        add(run, "hp", -loss);
        add(run, "pos", 1);
        add(run, "stones", stones);
        String last = "失去气血 " + loss + "，得灵石 " + stones + "。";
        if (num(run, "hp") > 0 && num(run, "pos") < num(run, "depth")) return ok(secretNode(run, last + "前方："), "继续深入");
        x.remove("secret");
        boolean out = num(run, "hp") <= 0;
        JsonArray fx = new JsonArray();
        fx.add(fx(x, "灵石", "spirit_stone", out ? num(run, "stones") / 2 : num(run, "stones")));
        return ok(obj("finished", true, "title", out ? "气血耗尽，被秘境逐出" : "秘境试炼完成", "content", last, "effect_cn", fx,
            "action_points", points(me)), out ? "试炼失败" : "试炼完成");
    }

    private JsonObject encounter(JsonObject x) {
        JsonArray list = cfg.getAsJsonObject("xiuxian").getAsJsonArray("encounters");
        JsonObject e = list.get(random.nextInt(list.size())).getAsJsonObject();
        x.add("encounter", e);
        JsonArray choices = new JsonArray();
        for (int i = 0; i < 2; i++) choices.add(obj("index", i, "label", e.getAsJsonArray("choices").get(i).getAsString()));
        return ok(obj("waiting_choice", true, "title", str(e, "title"), "prompt", str(e, "prompt"), "choices", choices), "奇遇");
    }

    /** The first choice is a gamble (power won or lost), the second a small sure gain of stones. */
    private JsonObject encounterChoice(Account me, JsonObject x, JsonObject in) {
        if (!x.has("encounter")) return refuse("眼下没有奇遇");
        JsonObject e = x.getAsJsonObject("encounter");
        x.remove("encounter");
        JsonArray fx = new JsonArray();
        boolean luck = random.nextInt(100) < 60;
        if (intOf(in, "choice_index") == 0) fx.add(fx(x, "灵力", "power", luck ? roll(10, 25) : -Math.min(num(x, "power"), roll(3, 10))));
        else fx.add(fx(x, "灵石", "spirit_stone", roll(1, 3)));
        String choice = e.getAsJsonArray("choices").get(intOf(in, "choice_index") == 0 ? 0 : 1).getAsString();
        return ok(obj("title", str(e, "title"), "content", "你选择了「" + choice + "」", "effect_cn", fx, "action_points", points(me)), "奇遇结束");
    }

    /** Needs the next realm's power; the strategy's silver is paid first; success raises the realm, failure costs a fifth of the power. */
    private JsonObject tribulation(Account me, JsonObject x, JsonObject in) {
        JsonObject xc = cfg.getAsJsonObject("xiuxian");
        JsonArray realms = xc.getAsJsonArray("realms");
        JsonArray trib = xc.getAsJsonArray("tribulation");
        int strategy = intOf(in, "strategy");
        if (strategy < 1 || strategy > trib.size()) return refuse("没有这种渡劫之法");
        if (num(x, "realm") + 1 >= realms.size()) return refuse("你已至" + realmName(x) + "，前路再无天劫");
        long need = (num(x, "realm") + 1) * num(xc, "power_per_realm");
        if (num(x, "power") < need) return refuse("灵力不足：渡" + realms.get((int) num(x, "realm") + 1).getAsString() + "劫需灵力 " + need + "，你现有 " + num(x, "power"));
        JsonObject t = trib.get(strategy - 1).getAsJsonObject();
        if (!spend(me, "silver", num(t, "silver"), "修仙渡劫：" + str(t, "name"))) return refuse("银两不足，" + str(t, "name") + "需要 " + num(t, "silver") + " 银两");
        String name = realms.get((int) num(x, "realm") + 1).getAsString() + "雷劫";
        boolean pass = random.nextInt(100) < intOf(t, "rate");
        long lost = pass ? 0 : num(x, "power") / 5;
        if (pass) add(x, "realm", 1);
        else add(x, "power", -lost);
        return ok(obj("tribulation", name, "rate", intOf(t, "rate"), "result", pass ? "success" : "fail", "realm_name", realmName(x),
            "text", pass ? "雷劫散去，你渡劫成功" : "雷劫加身，渡劫失败，灵力损失 " + lost, "promote", pass ? "突破成功，晋升" + realmName(x) : ""),
            pass ? "渡劫成功" : "渡劫失败");
    }

    /** A streak grows by one a day and falls back to one after a missed day; day d of the cycle pays d times the base, the cycle's last day a bonus. */
    private JsonObject signin(Account me, JsonObject x, boolean claim) {
        JsonObject sc = cfg.getAsJsonObject("xiuxian").getAsJsonObject("signin");
        int cycle = intOf(sc, "cycle");
        String last = str(x, "signed_on");
        boolean today = last.equals(today());
        long streak = today || last.equals(LocalDate.now().minusDays(1).toString()) ? num(x, "streak") : 0;
        if (!claim) {
            JsonArray rewards = new JsonArray();
            for (int d = 1; d <= cycle; d++) {
                rewards.add(obj("day", d, "reward", obj("power", d * num(sc, "power"), "spirit_stone", d * num(sc, "spirit_stone")
                    + (d == cycle ? num(sc, "bonus_stone") : 0)), "bonus", d == cycle));
            }
            return ok(obj("cycle", cycle, "streak", streak, "today_signed", today, "rewards", rewards), "每日签到");
        }
        if (today) return refuse("今日已签到，明日再来");
        streak = streak % cycle + 1;
        x.addProperty("streak", streak);
        x.addProperty("signed_on", today());
        JsonArray fx = new JsonArray();
        fx.add(fx(x, "灵力", "power", streak * num(sc, "power")));
        fx.add(fx(x, "灵石", "spirit_stone", streak * num(sc, "spirit_stone") + (streak == cycle ? num(sc, "bonus_stone") : 0)));
        return ok(obj("streak", streak, "effect_cn", fx), "签到成功");
    }

    private JsonObject buyPoints(Account me, JsonObject x, JsonObject in) {
        JsonObject xc = cfg.getAsJsonObject("xiuxian");
        int n = intOf(in, "count");
        long cost = n * num(xc, "point_price");
        if (n <= 0) return refuse("兑换数量不对");
        if (num(day(me), "xx_bought") + n > num(xc, "point_buy_limit")) return refuse("今日灵石兑换行动点已达上限（每日 " + num(xc, "point_buy_limit") + " 点）");
        if (num(x, "spirit_stone") < cost) return refuse("灵石不足：兑换 " + n + " 点需 " + cost + " 灵石，你只有 " + num(x, "spirit_stone") + " 灵石");
        add(x, "spirit_stone", -cost);
        add(day(me), "xx_bought", n);
        return ok(obj("content", "用 " + cost + " 灵石兑换了 " + n + " 点行动点，现有行动点 " + points(me)), "兑换成功");
    }

    /**
     * Every cultivator ranked by the key (power, realm, contribution, world or sect repute; realm with
     * retried 1: only those past the last realm), or the sects by their members' power and contribution
     * or (sect_war) by their members' season points.
     */
    private JsonObject xiuxianRank(JsonObject in) {
        String key = str(in, "rank_key");
        JsonArray rows = new JsonArray();
        if (key.equals("sect_war")) {
            JsonObject season = season(new JsonObject()).getAsJsonObject("data");
            for (JsonElement e : season.getAsJsonArray("sect_war")) {
                JsonObject w = e.getAsJsonObject();
                rows.add(obj("name", str(w, "name"), "faction_name", str(byId(cfg.getAsJsonObject("xiuxian").getAsJsonArray("sects"), intOf(w, "id")), "faction_name"),
                    "sect_war_points", num(w, "points")));
            }
            return ok(obj("count", rows.size(), "rank", rows), "宗门战榜");
        }
        if (key.equals("sect")) {
            for (JsonElement e : cfg.getAsJsonObject("xiuxian").getAsJsonArray("sects")) {
                JsonObject sect = e.getAsJsonObject();
                long members = 0, power = 0, contribution = 0;
                for (Account a : server.accounts()) {
                    JsonObject x = state(a).getAsJsonObject("xiuxian");
                    if (x == null || intOf(x, "sect_id") != intOf(sect, "id")) continue;
                    members++;
                    power += num(x, "power");
                    contribution += num(x, "contribution");
                }
                rows.add(obj("name", str(sect, "name"), "faction_name", str(sect, "faction_name"), "members", members,
                    "total_power", power, "total_contribution", contribution));
            }
            List<JsonObject> sorted = new ArrayList<>();
            for (JsonElement e : rows) sorted.add(e.getAsJsonObject());
            sorted.sort((a, b) -> Long.compare(num(b, "total_power"), num(a, "total_power")));
            rows = new JsonArray();
            for (JsonObject o : sorted) rows.add(o);
            return ok(obj("count", rows.size(), "rank", rows), "门派风云榜");
        }
        if (!java.util.Arrays.asList("power", "realm", "contribution", "world_repute", "sect_repute").contains(key)) return ok(obj("count", 0, "rank", rows), "暂无上榜数据");
        boolean saints = intOf(in, "retried") == 1;
        int last = cfg.getAsJsonObject("xiuxian").getAsJsonArray("realms").size() - 1;
        List<Account> all = new ArrayList<>();
        for (Account a : server.accounts()) if (state(a).has("xiuxian") && (!saints || num(state(a).getAsJsonObject("xiuxian"), "realm") == last)
            && (!key.endsWith("_repute") || num(state(a).getAsJsonObject("xiuxian"), key) > 0)) all.add(a);
        all.sort((a, b) -> Long.compare(num(state(b).getAsJsonObject("xiuxian"), key), num(state(a).getAsJsonObject("xiuxian"), key)));
        for (Account a : all) {
            JsonObject x = state(a).getAsJsonObject("xiuxian");
            rows.add(obj("username", a.username, "sect_name", str(x, "sect_name"), "realm_name", realmName(x), "position_name", str(x, "position_name"),
                "power", num(x, "power")));
        }
        return ok(obj("count", rows.size(), "rank", rows), saints ? "圣人榜" : "仙魔榜");
    }

    // ------------------------------------------------------------------ 修仙: shops, codex, mail, season, tournament, dual cultivation, auction

    private JsonObject owned(JsonObject x) {
        if (!x.has("owned")) x.add("owned", new JsonObject());
        return x.getAsJsonObject("owned");
    }

    /** 灵玉阁 sells for silver (a daily limit) and its item is used at once; 功法阁 and 法宝阁 take spirit stones; each gives the power (or stones) of its entry. */
    private JsonObject shop(Account me, JsonObject x, String path, JsonObject in) {
        JsonObject xc = cfg.getAsJsonObject("xiuxian");
        JsonObject lingyu = xc.getAsJsonObject("lingyu");
        JsonObject own = owned(x);
        long stones = num(x, "spirit_stone");
        String kind = path.contains("lingyu") ? "lingyu" : path.contains("techni") ? "techniques" : "artifacts";
        JsonArray items = kind.equals("lingyu") ? lingyu.getAsJsonArray("items") : xc.getAsJsonArray(kind);
        if (!path.contains("_")) {
            JsonArray rows = new JsonArray();
            for (JsonElement e : items) {
                JsonObject r = e.getAsJsonObject().deepCopy();
                long n = num(own, kind + ":" + str(r, "key"));
                if (kind.equals("lingyu")) r.addProperty("afford", balance(me, "silver") >= num(r, "silver"));
                if (kind.equals("artifacts")) r.addProperty("count", n);
                if (kind.equals("techniques")) {
                    r.addProperty("level", n);
                    r.addProperty("next_cost", n >= num(r, "max_level") ? 0 : num(r, "cost") * (n + 1));
                }
                rows.add(r);
            }
            if (kind.equals("lingyu")) return ok(obj("silver", balance(me, "silver"), "limit", num(lingyu, "limit"),
                "remain", num(lingyu, "limit") - num(day(me), "xx_lingyu"), "items", rows), "灵玉阁");
            return ok(obj("spirit_stone", stones, kind, rows), kind.equals("artifacts") ? "法宝阁" : "功法阁");
        }
        String key = str(in, kind.equals("lingyu") ? "item_key" : kind.equals("artifacts") ? "art_key" : "tech_key");
        JsonObject it = null;
        for (JsonElement e : items) if (str(e.getAsJsonObject(), "key").equals(key)) it = e.getAsJsonObject();
        if (it == null) return refuse("没有这件物品");
        long n = num(own, kind + ":" + key);
        String name = str(it, "name");
        if (kind.equals("lingyu")) {
            if (num(day(me), "xx_lingyu") >= num(lingyu, "limit")) return refuse("灵玉阁今日限购已用完，明日再来");
            if (!spend(me, "silver", num(it, "silver"), "修仙灵玉阁：" + name)) return refuse("银两不足，" + name + "需要 " + num(it, "silver") + " 银两");
            add(day(me), "xx_lingyu", 1);
        } else {
            long cost = kind.equals("techniques") ? num(it, "cost") * (n + 1) : num(it, "cost");
            if (kind.equals("techniques") && n >= num(it, "max_level")) return refuse(name + "已修至满阶");
            if (stones < cost) return refuse("灵石不足：" + name + "需 " + cost + " 灵石，你只有 " + stones + " 灵石");
            add(x, "spirit_stone", -cost);
        }
        add(own, kind + ":" + key, 1);
        JsonObject fx = num(it, "power") > 0 ? fx(x, "灵力", "power", num(it, "power")) : fx(x, "灵石", "spirit_stone", num(it, "spirit_stone"));
        String verb = kind.equals("lingyu") ? "购得" : kind.equals("artifacts") ? "购置" : "修习";
        String msg = verb + name + (kind.equals("techniques") ? "至第 " + (n + 1) + " 阶" : "") + "，" + str(fx, "name") + " +" + num(fx, "delta");
        return ok(obj("message", msg), msg);
    }

    /** The codex lists every shop entry, unlocked once owned; each unlocked entry pays the config's stones once. */
    private JsonObject codex(JsonObject x, boolean claim) {
        JsonObject xc = cfg.getAsJsonObject("xiuxian");
        JsonObject own = owned(x);
        JsonArray list = new JsonArray();
        long unlocked = 0, unclaimed = 0;
        String[][] kinds = {{"lingyu", "灵玉"}, {"techniques", "功法"}, {"artifacts", "法宝"}};
        for (String[] k : kinds) {
            JsonArray items = k[0].equals("lingyu") ? xc.getAsJsonObject("lingyu").getAsJsonArray("items") : xc.getAsJsonArray(k[0]);
            for (JsonElement e : items) {
                String id = k[0] + ":" + str(e.getAsJsonObject(), "key");
                boolean has = num(own, id) > 0;
                if (has && num(own, "codex:" + id) == 0) unclaimed++;
                if (claim && has) own.addProperty("codex:" + id, 1);
                if (has) unlocked++;
                list.add(obj("name", str(e.getAsJsonObject(), "name"), "category", k[1], "unlocked", has, "claimed", num(own, "codex:" + id) > 0));
            }
        }
        if (!claim) return ok(obj("unlocked", unlocked, "total", list.size(), "unclaimed", unclaimed, "percent", unlocked * 100 / list.size(),
            "list", list), "修仙图鉴");
        long n = unclaimed;
        if (n <= 0) return refuse("暂无可领取的图鉴奖励");
        JsonArray fx = new JsonArray();
        fx.add(fx(x, "灵石", "spirit_stone", n * num(xc, "codex_stones")));
        return ok(obj("count", n, "effect_cn", fx), "领取成功");
    }

    private final Map<Integer, List<JsonObject>> mails = new HashMap<>();
    private int nextMail = 1;

    private void mailTo(Account a, String title, String coin, long amount) {
        mails.computeIfAbsent(a.id, k -> new ArrayList<>()).add(0, obj("id", nextMail++, "title", title, "claimed", 0, "coin", coin, "amount", amount));
    }

    /** Mail is written by the auction (a sale's silver, a lot's stones back) and by a dual invitation; claiming pays what a mail holds. */
    private JsonObject mail(Account me, JsonObject x, String path, JsonObject in) {
        List<JsonObject> box = mails.computeIfAbsent(me.id, k -> new ArrayList<>());
        if (path.endsWith("/mail")) {
            long unread = box.stream().filter(m -> num(m, "claimed") == 0).count();
            return ok(obj("list", list(box, in), "unread", unread, "total", box.size(), "page", intOr(in, "page", 1),
                "page_size", intOr(in, "limit", 50)), "邮箱");
        }
        JsonArray fx = new JsonArray();
        int count = 0;
        for (JsonObject m : box) {
            if (num(m, "claimed") == 1 || (!in.has("all") && intOf(m, "id") != intOf(in, "id"))) continue;
            m.addProperty("claimed", 1);
            count++;
            if (str(m, "coin").equals("silver")) {
                earn(me, "silver", num(m, "amount"), "修仙邮件：" + str(m, "title"));
                fx.add(obj("name", "银两", "delta", num(m, "amount")));
            } else if (str(m, "coin").equals("spirit_stone")) fx.add(fx(x, "灵石", "spirit_stone", num(m, "amount")));
        }
        if (count == 0) return refuse("没有可领取的邮件");
        return ok(obj("count", count, "effect_cn", fx), "领取成功");
    }

    /** The season's number (from the config's start and length) and this week's; points of an older season or week count as none. */
    private long seasonPoints(JsonObject x, String key) {
        JsonObject sc = cfg.getAsJsonObject("xiuxian").getAsJsonObject("season");
        long days = LocalDate.now().toEpochDay() - LocalDate.parse(str(sc, "start")).toEpochDay();
        long period = key.equals("season") ? 1 + days / num(sc, "days") : LocalDate.now().toEpochDay() / 7;
        if (num(x, key + "_id") != period) {
            x.addProperty(key + "_id", period);
            x.addProperty(key + "_points", 0);
        }
        return num(x, key + "_points");
    }

    private JsonObject season(JsonObject x) {
        JsonObject xc = cfg.getAsJsonObject("xiuxian");
        List<JsonObject> war = new ArrayList<>();
        for (JsonElement e : xc.getAsJsonArray("sects")) {
            long pts = 0;
            for (Account a : server.accounts()) {
                JsonObject ax = state(a).getAsJsonObject("xiuxian");
                if (ax != null && intOf(ax, "sect_id") == intOf(e.getAsJsonObject(), "id")) pts += seasonPoints(ax, "season");
            }
            war.add(obj("id", intOf(e.getAsJsonObject(), "id"), "name", str(e.getAsJsonObject(), "name"), "points", pts));
        }
        war.sort((a, b) -> Long.compare(num(b, "points"), num(a, "points")));
        JsonArray rows = new JsonArray();
        int mine = 0;
        for (JsonObject w : war) {
            rows.add(w);
            if (intOf(w, "id") == intOf(x, "sect_id")) mine = rows.size();
        }
        long mySeason = seasonPoints(x, "season");
        return ok(obj("season_id", num(x, "season_id"), "season_days", num(xc.getAsJsonObject("season"), "days"),
            "my_season_points", mySeason, "my_weekly_points", seasonPoints(x, "week"), "my_sect_war_rank", mine, "sect_war", rows), "赛季");
    }

    /** Every cultivator enters with power plus a random roll; the rank pays the config's stones (the last entry for the rest) and season points for those beaten. */
    private JsonObject tournament(Account me, JsonObject x) {
        JsonObject xc = cfg.getAsJsonObject("xiuxian");
        long mine = num(x, "power") + roll(0, 50);
        int rank = 1, field = 1;
        for (Account a : server.accounts()) {
            JsonObject ax = state(a).getAsJsonObject("xiuxian");
            if (a.id == me.id || ax == null) continue;
            field++;
            if (num(ax, "power") + roll(0, 50) > mine) rank++;
        }
        JsonArray pay = xc.getAsJsonArray("tournament_stones");
        JsonArray fx = new JsonArray();
        fx.add(fx(x, "灵石", "spirit_stone", pay.get(Math.min(rank, pay.size()) - 1).getAsLong()));
        long points = 10L * (field - rank + 1);
        seasonPoints(x, "season");
        seasonPoints(x, "week");
        add(x, "season_points", points);
        add(x, "week_points", points);
        fx.add(obj("name", "赛季积分", "delta", points));
        return ok(obj("rank", rank, "title", "全仙魔门派大比", "content", "参赛 " + field + " 人，你的斗法分 " + mine, "effect_cn", fx,
            "action_points", points(me)), "大比第" + rank + "名");
    }

    private final Map<Integer, JsonObject> duals = new HashMap<>();

    /** An invitation to a cultivator of the other sex (or one who set none) is mailed to them; either side settles it once and both gain power. */
    private JsonObject dual(Account me, JsonObject x, String path, JsonObject in) {
        if (path.endsWith("_invite")) {
            String t = str(in, "partner");
            Account p = server.find(t);
            if (p == null) return refuse("找不到这位道友");
            if (p.id == me.id) return refuse("不能与自己双修");
            if (!state(p).has("xiuxian")) return refuse(p.username + "尚未踏入仙途");
            String g1 = str(server.userJson(me), "gender"), g2 = str(server.userJson(p), "gender");
            if (!g1.isEmpty() && g1.equals(g2)) return refuse("双修须异性道友");
            int id = duals.size() + 1;
            duals.put(id, obj("from", me.id, "to", p.id));
            mailTo(p, me.username + "邀你双修，双修ID " + id, "", 0);
            return ok(obj("message", "已向道友发出双修之约", "partner_name", p.username, "dual_id", id), "已发出邀请");
        }
        JsonObject d = duals.get(intOf(in, "dual_id"));
        if (d == null || (intOf(d, "from") != me.id && intOf(d, "to") != me.id)) return refuse("没有这场双修");
        if (d.has("done")) return refuse("这场双修已经结算");
        d.addProperty("done", true);
        JsonObject dp = cfg.getAsJsonObject("xiuxian").getAsJsonObject("dual");
        long gain = roll(intOf(dp, "min"), intOf(dp, "max"));
        Account other = server.account(intOf(d, "from") == me.id ? intOf(d, "to") : intOf(d, "from"));
        add(x, "power", gain);
        add(state(other).getAsJsonObject("xiuxian"), "power", gain);
        return ok(obj("message", "双修圆满，你与" + other.username + "各得灵力 +" + gain), "双修圆满");
    }

    private final List<JsonObject> lots = new ArrayList<>();
    private int nextLot = 1;

    /** Stones are sold for silver: the seller's stones are held by the lot, a bid holds the bidder's silver (the one outbid gets it back);
     *  a buyout, or the lot's end with a bid, gives the stones to the buyer and mails the silver to the seller; an unbid lot mails its stones back. */
    private JsonObject auction(Account me, JsonObject x, String path, JsonObject in) {
        JsonObject ac = cfg.getAsJsonObject("xiuxian").getAsJsonObject("auction");
        for (JsonObject l : new ArrayList<>(lots)) if (num(l, "ends") < System.currentTimeMillis()) closeLot(l);
        if (path.endsWith("_list")) {
            JsonArray rows = new JsonArray();
            for (JsonObject l : lots) rows.add(obj("id", intOf(l, "id"), "qty", num(l, "qty"), "buyout", num(l, "buyout"),
                "highest_bid", num(l, "bid"), "mine", intOf(l, "seller") == me.id));
            return ok(obj("list", rows), "灵石拍卖行");
        }
        if (path.endsWith("_create")) {
            long qty = intOf(in, "qty");
            if (qty <= 0 || qty > num(x, "spirit_stone")) return refuse("灵石不足：你只有 " + num(x, "spirit_stone") + " 灵石");
            if (intOf(in, "min_bid") < intOf(ac, "min_bid")) return refuse("起拍价最低 " + intOf(ac, "min_bid") + " 银两");
            if (intOf(in, "buyout") > 0 && intOf(in, "buyout") < intOf(in, "min_bid")) return refuse("一口价不得低于起拍价");
            add(x, "spirit_stone", -qty);
            JsonObject l = obj("id", nextLot++, "seller", me.id, "qty", qty, "min_bid", intOf(in, "min_bid"), "buyout", Math.max(0, intOf(in, "buyout")),
                "bid", 0, "bidder", 0, "ends", System.currentTimeMillis() + num(ac, "hours") * 3600_000L);
            lots.add(l);
            return ok(obj("message", "挂单#" + intOf(l, "id") + "：" + qty + " 灵石，起拍 " + intOf(in, "min_bid") + " 银两"), "已挂单");
        }
        JsonObject lot = null;
        for (JsonObject l : lots) if (intOf(l, "id") == intOf(in, "auction_id")) lot = l;
        if (lot == null) return refuse("挂单已成交或不存在");
        if (intOf(lot, "seller") == me.id) return refuse("这是你自己的挂单");
        boolean buyout = path.endsWith("_buyout");
        long price = buyout ? num(lot, "buyout") : intOf(in, "bid");
        if (buyout && price <= 0) return refuse("此单没有一口价");
        if (!buyout && (price <= num(lot, "bid") || price < num(lot, "min_bid"))) return refuse("出价须高于当前最高价且不低于起拍价 " + num(lot, "min_bid"));
        if (!spend(me, "silver", price, "修仙拍卖行" + (buyout ? "一口价" : "出价") + "：挂单#" + intOf(lot, "id"))) return refuse("银两不足");
        if (num(lot, "bidder") > 0) earn(server.account(intOf(lot, "bidder")), "silver", num(lot, "bid"), "修仙拍卖行出价退还：挂单#" + intOf(lot, "id"));
        lot.addProperty("bid", price);
        lot.addProperty("bidder", me.id);
        if (!buyout) return ok(obj("highest_bid", price), "出价成功");
        closeLot(lot);
        return ok(obj("message", "一口价购得 " + num(lot, "qty") + " 灵石", "paid", price), "一口价购得");
    }

    private void closeLot(JsonObject l) {
        lots.remove(l);
        Account seller = server.account(intOf(l, "seller"));
        if (num(l, "bidder") == 0) {
            mailTo(seller, "挂单#" + intOf(l, "id") + "流拍，退回 " + num(l, "qty") + " 灵石", "spirit_stone", num(l, "qty"));
            return;
        }
        add(state(server.account(intOf(l, "bidder"))).getAsJsonObject("xiuxian"), "spirit_stone", num(l, "qty"));
        mailTo(seller, "挂单#" + intOf(l, "id") + "成交，得 " + num(l, "bid") + " 银两", "silver", num(l, "bid"));
    }

    // ------------------------------------------------------------------ 修仙: the shared map (places, gathering, duels)

    private final JsonObject worldCfg = data("xiuxian_world");

    /** The cultivator's place on the shared map (the data file's first place until he moves). */
    private JsonObject place(Account a) {
        JsonArray places = worldCfg.getAsJsonArray("places");
        JsonObject p = byId(places, intOr(state(a), "place", intOf(places.get(0).getAsJsonObject(), "id")));
        return p == null ? places.get(0).getAsJsonObject() : p;
    }

    /** The cultivators who have entered the map and stand at the place. */
    private List<Account> at(JsonObject place) {
        List<Account> here = new ArrayList<>();
        for (Account a : server.accounts()) if (state(a).has("place") && state(a).has("xiuxian") && place(a) == place) here.add(a);
        return here;
    }

    private JsonObject worldInfo(Account me, JsonObject x) {
        JsonObject mine = place(me);
        JsonArray places = new JsonArray();
        for (JsonElement e : worldCfg.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            places.add(obj("id", intOf(p, "id"), "name", str(p, "name"), "yield_name", str(p, "yield_name"), "players", at(p).size()));
        }
        JsonArray players = new JsonArray();
        for (Account a : at(mine)) {
            JsonObject ax = state(a).getAsJsonObject("xiuxian");
            if (a.id != me.id) players.add(obj("user_id", a.id, "username", a.username, "realm_name", realmName(ax), "power", num(ax, "power")));
        }
        return obj("place_id", intOf(mine, "id"), "place_name", str(mine, "name"), "desc", str(mine, "desc"), "yield_name", str(mine, "yield_name"),
            "power", num(x, "power"), "spirit_stone", num(x, "spirit_stone"), "action_points", points(me), "places", places, "players", players);
    }

    /** Entering and moving are free; gathering and a duel cost an action point like the other actions. A duel is power plus a roll on each side (the tournament's 斗法分); the winner gets the data file's stones, the defender by mail. */
    private JsonObject world(Account me, String path, JsonObject in) {
        JsonObject x = state(me).getAsJsonObject("xiuxian");
        if (x == null) return refuse("你尚未拜入门派，请先选择门派");
        if (!state(me).has("place")) state(me).addProperty("place", intOf(place(me), "id"));
        if (path.endsWith("/world")) return ok(worldInfo(me, x), "共享大地图");
        if (path.endsWith("/world_move")) {
            JsonObject to = byId(worldCfg.getAsJsonArray("places"), intOf(in, "place_id"));
            if (to == null) return refuse("地图上没有这个地方");
            if (to == place(me)) return refuse("你已在" + str(to, "name"));
            state(me).addProperty("place", intOf(to, "id"));
            return ok(worldInfo(me, x), "你来到了" + str(to, "name"));
        }
        Account rival = path.endsWith("/world_duel") ? server.account(intOf(in, "target_id")) : null;
        if (path.endsWith("/world_duel") && (rival == null || rival.id == me.id || !state(rival).has("xiuxian") || !at(place(me)).contains(rival))) {
            return refuse("对方不在" + str(place(me), "name"));
        }
        if (!path.endsWith("/world_gather") && rival == null) return refuse("没有这种操作");
        if (points(me) <= 0) return refuse("今日行动点已用完，明日再来");
        add(day(me), "xx_used", 1);
        JsonArray fx = new JsonArray();
        if (rival == null) {
            JsonObject p = place(me);
            fx.add(fx(x, str(p, "yield_name"), str(p, "yield"), roll(intOf(p, "min"), intOf(p, "max"))));
            fx.add(fx(x, "大世界名望", "world_repute", num(cfg.getAsJsonObject("xiuxian").getAsJsonObject("repute"), "world_gather")));
            return ok(obj("text", "你在" + str(p, "name") + "采集", "effect_cn", fx, "action_points", points(me)), "采集完成");
        }
        JsonObject rx = state(rival).getAsJsonObject("xiuxian");
        long mine = num(x, "power") + roll(0, 50), theirs = num(rx, "power") + roll(0, 50);
        boolean win = mine > theirs;
        JsonArray range = worldCfg.getAsJsonArray("duel_stones");
        int stones = roll(range.get(0).getAsInt(), range.get(1).getAsInt());
        if (win) fx.add(fx(x, "灵石", "spirit_stone", stones));
        if (win) fx.add(fx(x, "大世界名望", "world_repute", num(cfg.getAsJsonObject("xiuxian").getAsJsonObject("repute"), "world_duel_win")));
        else mailTo(rival, "斗法击退" + me.username + "，得 " + stones + " 灵石", "spirit_stone", stones);
        return ok(obj("finished", true, "result", win ? "win" : "lose", "text", win ? "斗法获胜，你击败了" + rival.username
            : "斗法落败，你败给了" + rival.username + "，对方得灵石 " + stones, "content", "你的斗法分 " + mine + "，" + rival.username + "的斗法分 " + theirs,
            "effect_cn", fx, "action_points", points(me)), win ? "斗法获胜" : "斗法落败");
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
                if (mode.equals("race_run")) return raceStart(s, sc, in);
                if (mode.equals("fruit_cut")) return fruitStart(s, sc);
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
        if (mode.equals("race_run")) return raceAction(me, s, run, in);
        if (mode.equals("fruit_cut")) return fruitAction(me, s, run, in);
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
            played(me, mode, win ? price : 0);
            return ok(obj("result", win ? "win" : "lose", "ammo", num(s, key)), win ? "钓到了" + str(subject, "name") + "，卖得 " + price + " 银两"
                : tension > intOf(sc, "tension_high") ? "张力 " + tension + "%，线断了，鱼跑了" : "张力 " + tension + "%，太松了，鱼脱钩跑了");
        }
        int off = Math.abs(intOf(in, "distance") - intOf(script, "target_dist"));
        boolean hit = off <= intOf(sc, "hit_range");
        if (hit) earn(me, "silver", price, "开心狩猎：打中" + str(subject, "name"));
        played(me, mode, hit ? price : 0);
        script.addProperty("target_dist", 50 + random.nextInt(131));
        return ok(obj("shot", hit ? "hit" : "miss", "ammo", num(s, key), "next_target_dist", intOf(script, "target_dist")),
            hit ? "打中了" + str(subject, "name") + "，卖得 " + price + " 银两" : "没打中，偏了 " + off + " 米");
    }

    // ------------------------------------------------------------------ 场景游戏: racing and fruit cutting

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement e : list) if (intOf(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject raceStart(JsonObject s, JsonObject sc, JsonObject in) {
        JsonObject car = byId(sc.getAsJsonArray("cars"), intOf(in, "car_id"));
        JsonObject track = byId(sc.getAsJsonArray("tracks"), intOf(in, "track_id"));
        if (car == null) return refuse("车库里没有这辆车");
        if (track == null) return refuse("这条赛道暂未开放");
        String run = Long.toString(System.nanoTime(), 36);
        s.add("scene_run", obj("run_id", run, "mode", "race_run", "car", car, "track", track));
        JsonObject script = obj("car", car, "track", obj("name", str(track, "name")), "length_m", intOf(track, "length_m"),
            "par_ms", intOf(track, "par_ms"), "sections", track.get("sections"));
        return ok(obj("run_id", run, "script", script), "开局成功");
    }

    /** A finish pays the track's reward times the guide's multiple: by time against par, less one per crash, plus the car's bonus (at most 6). */
    private JsonObject raceAction(Account me, JsonObject s, JsonObject run, JsonObject in) {
        s.remove("scene_run");
        JsonObject car = run.getAsJsonObject("car");
        JsonObject track = run.getAsJsonObject("track");
        if (!"finish".equals(str(in, "action"))) return ok(obj("result", "lose"), "已退出比赛，本局没有奖励");
        long ms = Math.max(1, num(in, "elapsed_ms"));
        long reach = ms * intOf(car, "max_kmh") / 3600;
        if (reach < intOf(track, "length_m")) {
            played(me, "race_run", 0);
            return ok(obj("result", "lose"), "没跑完全程：" + str(car, "name") + " " + ms / 1000 + " 秒最多跑 " + reach + " 米，全程 " + intOf(track, "length_m") + " 米，没有奖励");
        }
        double ratio = (double) ms / intOf(track, "par_ms");
        int base = ratio <= 0.9 ? 5 : ratio <= 1.0 ? 4 : ratio <= 1.1 ? 3 : ratio <= 1.25 ? 2 : ratio <= 1.5 ? 1 : 0;
        int bonus = intOf(car, "max_kmh") >= 300 ? 3 : intOf(car, "max_kmh") >= 200 ? 2 : intOf(car, "max_kmh") >= 120 ? 1 : 0;
        int mult = base == 0 ? 0 : Math.max(0, Math.min(6, base - intOf(in, "offtracks") + bonus));
        long reward = mult * num(track, "reward");
        if (reward > 0) earn(me, "silver", reward, "极速赛车：" + str(track, "name") + " " + mult + " 倍奖励");
        played(me, "race_run", reward);
        return ok(obj("result", mult > 0 ? "win" : "lose", "multiple", mult, "reward", reward),
            "冲线用时 " + ms / 1000 + " 秒（基准 " + intOf(track, "par_ms") / 1000 + " 秒），冲出赛道 " + intOf(in, "offtracks") + " 次，"
                + (mult > 0 ? mult + " 倍奖励，得 " + reward + " 银两" : "没有奖励"));
    }

    private JsonObject fruitStart(JsonObject s, JsonObject sc) {
        JsonArray fruits = sc.getAsJsonArray("fruits");
        JsonArray items = new JsonArray();
        for (int i = 1; i <= intOf(sc, "count"); i++) {
            int spawn = 1000 + (i - 1) * intOf(sc, "gap_ms");
            JsonObject f = random.nextInt(100) < intOf(sc, "bomb_percent") ? obj("name", "炸弹", "tone", 1, "bomb", 1, "price", 0)
                : fruits.get(random.nextInt(fruits.size())).getAsJsonObject().deepCopy();
            f.addProperty("id", i);
            f.addProperty("side", random.nextInt(3));
            f.addProperty("spawn_ms", spawn);
            f.addProperty("cut_until", spawn + intOf(sc, "window_ms"));
            items.add(f);
        }
        String run = Long.toString(System.nanoTime(), 36);
        s.add("scene_run", obj("run_id", run, "mode", "fruit_cut", "items", items, "done", new JsonObject(), "earned", 0));
        return ok(obj("run_id", run, "script", obj("total_fruits", items.size(), "items", items,
            "round_timeout_ms", intOf(items.get(items.size() - 1).getAsJsonObject(), "cut_until"))), "开局成功");
    }

    /** A cut hits the named fruit in its own band within its window; a bomb loses the round; the round pays what was cut once every fruit is cut or gone. */
    private JsonObject fruitAction(Account me, JsonObject s, JsonObject run, JsonObject in) {
        JsonObject done = run.getAsJsonObject("done");
        long ms = num(in, "elapsed_ms");
        String msg = "没切中";
        boolean hit = false;
        for (JsonElement e : run.getAsJsonArray("items")) {
            JsonObject f = e.getAsJsonObject();
            String id = str(f, "id");
            if (done.has(id)) continue;
            if ("cut".equals(str(in, "action")) && intOf(in, "distance") == intOf(f, "id") && intOf(in, "tension") == intOf(f, "side")
                && ms >= intOf(f, "spawn_ms") && ms <= intOf(f, "cut_until")) {
                if (intOf(f, "bomb") == 1) {
                    s.remove("scene_run");
                    played(me, "fruit_cut", 0);
                    return ok(obj("result", "lose", "earned", 0), "切到炸弹，本局收益清零");
                }
                done.addProperty(id, true);
                add(run, "earned", intOf(f, "price"));
                add(run, "cut", 1);
                hit = true;
                msg = "切中" + str(f, "name") + "，本局收益 " + num(run, "earned") + " 银两";
            } else if (ms > intOf(f, "cut_until") || !"cut".equals(str(in, "action"))) {
                done.addProperty(id, false);
            }
        }
        int total = run.getAsJsonArray("items").size();
        if (done.size() < total) return ok(obj("shot", hit ? "hit" : "miss", "earned", num(run, "earned")), msg);
        s.remove("scene_run");
        long earned = num(run, "earned");
        if (earned > 0) earn(me, "silver", earned, "开心切水果：切中 " + num(run, "cut") + " 个");
        played(me, "fruit_cut", earned);
        return ok(obj("result", earned > 0 ? "win" : "lose", "shot", hit ? "hit" : "miss", "earned", earned), "本局切中 " + num(run, "cut") + "/" + total + " 个水果，得 " + earned + " 银两");
    }

    // ------------------------------------------------------------------ 场景游戏: the day's boards

    /** Counts one finished run (a cast, a shot, a round, a race) of a scene game and what it paid into the day's counters. */
    private void played(Account me, String mode, long earned) {
        add(day(me), mode + "_rounds", 1);
        add(day(me), mode + "_earned", earned);
    }

    /** 今日排行 of a scene game: every account that ran it today, by what it earned, then by runs. */
    private JsonObject sceneRank(String mode) {
        List<Account> all = new ArrayList<>(server.accounts());
        all.removeIf(a -> a.username == null || num(day(a), mode + "_rounds") == 0);
        all.sort((a, b) -> num(day(b), mode + "_earned") != num(day(a), mode + "_earned")
            ? Long.compare(num(day(b), mode + "_earned"), num(day(a), mode + "_earned"))
            : Long.compare(num(day(b), mode + "_rounds"), num(day(a), mode + "_rounds")));
        JsonArray list = new JsonArray();
        for (Account a : all) list.add(obj("nickname", a.username, "rounds", num(day(a), mode + "_rounds"), "earned", num(day(a), mode + "_earned")));
        return ok(obj("list", list), "今日排行");
    }

    // ------------------------------------------------------------------ ranks

    private static final String[] SCORED = {"wealth", "income", "quiz", "tower", "smash", "task"};
    /** The craft boards' items (RankActivity.boardDescriptions). */
    private static final Map<String, String> CRAFTED = Map.of("craft_star", "璀璨星空", "craft_grain", "五谷原穗", "craft_beast", "九霄神兽", "craft_fruit", "万象圣果");
    private static final String[] OUTFIT_TITLES = {"锦衣仙尊", "华裳仙卿", "罗衣雅士"};
    /** Another area of the server, whose state a board ranks. */
    private <T> T area(Class<T> c) {
        for (Area a : server.areas) if (c.isInstance(a)) return c.cast(a);
        return null;
    }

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
            case "bank": return area(Markets.class).deposit(a);
            case "games": return server.tables.played.getOrDefault(today() + ":" + a.id, 0) + area(Duels.class).roundsToday(a);
            case "home": case "farm_level": case "ranch_level": case "fishpond_level": return area(Farms.class).rankValue(a, kind);
            case "male": case "female": return str(server.userJson(a), "gender").equals(kind.equals("male") ? "男" : "女") ? value(a, "all") : 0;
            case "referrer": return server.accounts().stream().filter(x -> x.referrerId == a.id).count();
            case "officials": return 0; // no one holds an office: the palace sells none here (authorized users only)
            case "outfit": case "house": case "shop": case "gift_send": case "gift_recv": return area(Homes.class).rankValue(a, kind);
            default: return CRAFTED.containsKey(kind) ? area(Homes.class).rankValue(a, "craft:" + CRAFTED.get(kind)) : -1;
        }
    }

    private static String label(String kind) {
        switch (kind) {
            case "tower": return "层";
            case "task": return "积分";
            case "all": case "male": case "female": return "分";
            case "games": return "局";
            case "farm_level": case "ranch_level": case "fishpond_level": return "级";
            case "referrer": return "人";
            case "outfit": return "本周穿戴";
            case "gift_send": case "gift_recv": return "件";
            case "officials": return "品";
            case "house": return "档";
            default: return CRAFTED.containsKey(kind) ? "个" : "银两";
        }
    }

    private List<Account> ranked(String kind) {
        List<Account> all = new ArrayList<>(server.accounts());
        Map<Account, Long> values = new HashMap<>(); // once each: a board may count time, which runs on while sorting
        for (Account a : all) values.put(a, value(a, kind));
        all.removeIf(a -> a.username == null || values.get(a) <= 0 && !kind.equals("wealth") && !((kind.equals("shop") || kind.equals("outfit")) && !area(Homes.class).rankName(a, kind).isEmpty()));
        all.sort((a, b) -> Long.compare(values.get(b), values.get(a)));
        return all;
    }

    private JsonObject rankList(Account me, JsonObject in) {
        String kind = str(in, "kind");
        String label = label(kind);
        if (value(me, kind) < 0) return ok(obj("list", new JsonArray(), "value_label", label, "has_more", 0, "self_rank", 0), "暂无上榜数据");
        List<Account> all = ranked(kind);
        List<JsonObject> rows = new ArrayList<>();
        int self = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id == me.id) self = i + 1;
            JsonObject row = obj("rank", i + 1, "user_id", all.get(i).id, "username", all.get(i).username, "value", value(all.get(i), kind));
            String named = kind.equals("outfit") || kind.equals("house") || kind.equals("shop") ? area(Homes.class).rankName(all.get(i), kind) : "";
            if (kind.equals("outfit")) {
                long t = value(all.get(i), kind);
                row.addProperty("value_text", t >= 3600 ? t / 3600 + "小时" + t % 3600 / 60 + "分" : t >= 60 ? t / 60 + "分" + t % 60 + "秒" : t + "秒");
                row.addProperty("title", i < 3 ? OUTFIT_TITLES[i] : i < 10 ? "锦衣游人" : "");
                row.addProperty("outfit", named);
            } else if (!named.isEmpty()) row.addProperty("extra", named);
            rows.add(row);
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


    // ------------------------------------------------------------------ 寻宝挖矿

    private final JsonObject mineCfg = data("mining");
    /** The day's shared mine: shafts ("x,y": name, gain, hp, hp_max, diggers, gone, emptied_by) and landmines ("x,y": burier). */
    private final Map<String, JsonObject> shafts = new HashMap<>();
    private final Map<String, Account> landmines = new HashMap<>();
    private String mineDay = "";
    /** Per account: position, pills and whether a landmine has hurt it. */
    private final Map<Integer, JsonObject> miners = new HashMap<>();

    private JsonObject miner(Account a) {
        JsonObject start = mineCfg.getAsJsonObject("start");
        return miners.computeIfAbsent(a.id, k -> obj("x", intOf(start, "x"), "y", intOf(start, "y"), "pills", 0, "hurt", false));
    }

    /** The mine is laid from the data file each day. */
    private void mineToday() {
        if (mineDay.equals(today())) return;
        mineDay = today();
        shafts.clear();
        landmines.clear();
        for (JsonElement e : mineCfg.getAsJsonArray("treasures")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("hp_max", intOf(t, "hp"));
            t.add("diggers", new JsonObject());
            shafts.put(intOf(t, "x") + "," + intOf(t, "y"), t);
        }
    }

    private static String spot(JsonObject m) {
        return intOf(m, "x") + "," + intOf(m, "y");
    }

    /** Where the player stands and what the detector hears: the treasure underfoot, or the nearest one within range. */
    private JsonObject mineState(JsonObject m) {
        JsonObject here = shafts.get(spot(m));
        boolean on = here != null && intOf(here, "hp") > 0;
        String text = on ? "脚下有宝贝，还剩" + intOf(here, "hp") + "下就能挖走。" : "";
        int best = intOf(mineCfg, "detect") + 1;
        for (JsonObject t : shafts.values()) {
            int dx = intOf(t, "x") - intOf(m, "x");
            int dy = intOf(t, "y") - intOf(m, "y");
            if (on || intOf(t, "hp") <= 0 || Math.abs(dx) + Math.abs(dy) >= best) continue;
            best = Math.abs(dx) + Math.abs(dy);
            String way = (dy < 0 ? "往上" + -dy + "格" : dy > 0 ? "往下" + dy + "格" : "") + (dx != 0 && dy != 0 ? "、" : "")
                + (dx < 0 ? "往左" + -dx + "格" : dx > 0 ? "往右" + dx + "格" : "");
            text = way + "有宝贝的动静。";
        }
        return obj("x", intOf(m, "x"), "y", intOf(m, "y"), "on_spot", on, "sound", on ? "mine_spot" : "", "text", text, "pills", intOf(m, "pills"));
    }

    private JsonArray opened() {
        JsonArray cells = new JsonArray();
        for (JsonObject t : shafts.values()) {
            if (intOf(t, "hp") < intOf(t, "hp_max")) cells.add(obj("x", intOf(t, "x"), "y", intOf(t, "y"), "gone", intOf(t, "hp") <= 0));
        }
        return cells;
    }

    private JsonArray mineBoard(String key, String... fields) {
        List<JsonObject> rows = new ArrayList<>();
        for (Account a : server.accounts()) {
            if (a.username == null || num(day(a), key) <= 0) continue;
            JsonObject row = obj("user_name", a.username);
            for (String f : fields) row.addProperty(f, num(day(a), "mine_" + f));
            rows.add(row);
        }
        rows.sort((x, y) -> Long.compare(num(y, fields[fields.length - 1]), num(x, fields[fields.length - 1])));
        JsonArray out = new JsonArray();
        rows.forEach(out::add);
        return out;
    }

    /** Another player's dig, landmine or buried silver, told to the players who have entered the mine (mining_event on the broadcast channel). */
    private void mineNews(Account me, JsonObject m, String event, String text) {
        JsonObject data = event.equals("bury") ? obj("event", event) : obj("event", event, "x", intOf(m, "x"), "y", intOf(m, "y"));
        data.addProperty("text", text);
        server.pushFrame("ws/broadcast-gw", id -> id != me.id && miners.containsKey(id), obj("type", "mining_event", "data", data));
    }

    private JsonObject mining(Account me, String path, JsonObject in) {
        mineToday();
        JsonObject m = miner(me);
        JsonObject here = shafts.get(spot(m));
        int size = intOf(mineCfg, "size");
        switch (path.substring("api/mining/".length())) {
            case "state": return ok(mineState(m), "矿区");
            case "move": {
                String dir = str(in, "direction");
                int x = intOf(m, "x") + (dir.equals("left") ? -1 : dir.equals("right") ? 1 : 0);
                int y = intOf(m, "y") + (dir.equals("up") ? -1 : dir.equals("down") ? 1 : 0);
                if (intOf(m, "x") == x && intOf(m, "y") == y) return refuse("不认得这个方向");
                if (x < 1 || y < 1 || x > size || y > size) return refuse("到矿区边上了，那边走不过去。");
                m.addProperty("x", x);
                m.addProperty("y", y);
                return ok(mineState(m), "x" + x + "y" + y);
            }
            case "dig": {
                if (m.get("hurt").getAsBoolean()) return refuse("你被地雷炸伤了，先服用疗伤丹药才能挖矿。");
                Account burier = landmines.get(spot(m));
                if (burier != null && burier.id != me.id) {
                    landmines.remove(spot(m));
                    m.addProperty("hurt", true);
                    add(day(me), "mine_mine_count", 1);
                    mineNews(me, m, "blast", me.username + "在x" + intOf(m, "x") + "y" + intOf(m, "y") + "踩中了" + burier.username + "埋的地雷，被炸伤了！");
                    return ok(obj("is_bomb", true, "sound", "mine_bomb", "opened", opened(),
                        "text", "轰！你挖到了" + burier.username + "埋的地雷，被炸伤了，服用一颗疗伤丹药才能接着挖。"), "踩雷");
                }
                if (here == null || intOf(here, "hp") <= 0) return refuse(here == null ? "脚下没有宝贝，先探测宝贝再挖。" : "这口矿井已经挖空了。");
                long cost = num(mineCfg, "dig_cost");
                if (!spend(me, "silver", cost, "寻宝挖矿：挖了一下")) return refuse("银两不足，挖一下要" + cost + "银两。");
                here.addProperty("hp", intOf(here, "hp") - 1);
                add(here.getAsJsonObject("diggers"), me.username, 1);
                boolean last = intOf(here, "hp") == 0;
                JsonObject record = obj("x", intOf(m, "x"), "y", intOf(m, "y"), "is_final", last, "cost", cost, "gain", last ? num(here, "gain") : 0);
                if (!day(me).has("mine_records")) day(me).add("mine_records", new JsonArray());
                day(me).getAsJsonArray("mine_records").add(record);
                if (!last) {
                    mineNews(me, m, "open", me.username + "在x" + intOf(m, "x") + "y" + intOf(m, "y") + "挖了一下，还剩" + intOf(here, "hp") + "下就能挖走。");
                    return ok(obj("hit", true, "sound", "mine_spot", "hp_left", intOf(here, "hp"), "opened", opened(), "text", ""), "挖了一下");
                }
                earn(me, "silver", num(here, "gain"), "寻宝挖矿：挖走" + str(here, "name"));
                here.addProperty("emptied_by", me.id);
                add(day(me), "mine_final_count", 1);
                add(day(me), "mine_total_gain", num(here, "gain"));
                mineNews(me, m, "snatch", me.username + "在x" + intOf(m, "x") + "y" + intOf(m, "y") + "挖走了" + str(here, "name") + "，独得" + num(here, "gain") + "银两！");
                return ok(obj("hit", true, "final", true, "sound", "mine_win", "opened", opened(),
                    "text", "最后一镐，挖走了" + str(here, "name") + "，独得" + num(here, "gain") + "银两！"), "挖走宝贝");
            }
            case "bury": {
                if (landmines.containsKey(spot(m))) return refuse("这里已经埋了地雷。");
                long price = num(mineCfg, "mine_price");
                if (!spend(me, "silver", price, "寻宝挖矿：埋伏地雷")) return refuse("银两不足，埋一颗地雷要" + price + "银两。");
                landmines.put(spot(m), me);
                mineNews(me, m, "bury", me.username + "在矿区埋下了一颗地雷，挖矿当心！");
                return ok(obj("text", "在x" + intOf(m, "x") + "y" + intOf(m, "y") + "埋好了一颗地雷，花了" + price + "银两，谁在这里挖矿就会被炸伤。"), "埋雷成功");
            }
            case "gift": {
                long amount = num(in, "amount");
                if (here == null || intOf(here, "hp") > 0 || intOf(here, "emptied_by") != me.id) return refuse("只有你自己挖空的矿井才能埋宝贝。");
                if (amount <= 0 || !spend(me, "silver", amount, "寻宝挖矿：埋藏宝贝")) return refuse("银两不足，埋不下" + amount + "银两。");
                here.addProperty("name", me.username + "埋的" + amount + "银两");
                here.addProperty("gain", amount);
                here.addProperty("hp", intOf(mineCfg, "gift_hp"));
                here.addProperty("hp_max", intOf(mineCfg, "gift_hp"));
                here.addProperty("emptied_by", 0);
                here.add("diggers", new JsonObject());
                mineNews(me, m, "gift", me.username + "在x" + intOf(m, "x") + "y" + intOf(m, "y") + "埋下了" + amount + "银两，挖走它的人就能得到！");
                return ok(obj("text", "在x" + intOf(m, "x") + "y" + intOf(m, "y") + "埋下了" + amount + "银两，矿井恢复可挖，挖走它的人会得到这份银两。"), "埋宝成功");
            }
            case "diggers": {
                if (here == null) return ok(obj("text", "脚下不是矿井，没有人在这里挖。"), "矿井");
                StringBuilder who = new StringBuilder();
                for (Map.Entry<String, JsonElement> e : here.getAsJsonObject("diggers").entrySet()) who.append(e.getKey()).append("挖了").append(e.getValue().getAsInt()).append("下，");
                return ok(obj("text", (who.length() == 0 ? "这口矿井还没有人挖过，" : who.toString())
                    + (intOf(here, "hp") > 0 ? "还剩" + intOf(here, "hp") + "下就能挖走。" : "已经挖空了。")), "矿井");
            }
            case "stats": {
                int left = 0;
                for (JsonObject t : shafts.values()) if (intOf(t, "hp") > 0) left++;
                return ok(obj("text", "本时段矿区共有" + shafts.size() + "口矿井，还有" + left + "口埋着宝贝，埋伏着" + landmines.size() + "颗地雷。"), "矿井情况");
            }
            case "pills": return ok(obj("pills", intOf(m, "pills"), "text", "你现在有" + intOf(m, "pills") + "颗疗伤丹药。"), "丹药");
            case "buy_pills": {
                int count = intOf(in, "count");
                long price = count * num(mineCfg, "pill_price");
                if (count <= 0 || !spend(me, "silver", price, "寻宝挖矿：购买疗伤丹药 × " + count)) return refuse("银两不足，" + count + "颗丹药要" + price + "银两。");
                m.addProperty("pills", intOf(m, "pills") + count);
                return ok(obj("pills", intOf(m, "pills"), "text", "买了" + count + "颗疗伤丹药，花了" + price + "银两，现有" + intOf(m, "pills") + "颗。"), "购买成功");
            }
            case "use_pill": {
                if (!m.get("hurt").getAsBoolean()) return refuse("你没有受伤，不用服药。");
                if (intOf(m, "pills") <= 0) return refuse("没有疗伤丹药了，先去丹药铺买。");
                m.addProperty("pills", intOf(m, "pills") - 1);
                m.addProperty("hurt", false);
                return ok(obj("pills", intOf(m, "pills"), "sound", "mine_win", "text", "服下一颗疗伤丹药，伤势痊愈，还剩" + intOf(m, "pills") + "颗。"), "服药成功");
            }
            case "mine_rank": return ok(mineBoard("mine_mine_count", "mine_count"), "今日踩雷排行");
            case "ranking": return ok(mineBoard("mine_final_count", "final_count", "total_gain"), "今日夺宝排行");
            case "my_records": {
                JsonArray mine = day(me).has("mine_records") ? day(me).getAsJsonArray("mine_records") : new JsonArray();
                JsonArray newest = new JsonArray();
                for (int i = mine.size() - 1; i >= 0; i--) newest.add(mine.get(i));
                return ok(newest, "我的挖矿记录");
            }
            default: return null;
        }
    }
}
