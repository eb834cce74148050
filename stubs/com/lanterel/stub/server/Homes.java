package com.lanterel.stub.server;

import static com.lanterel.stub.server.GameServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * STAND-IN of the game server (which can't be had): the home: house, the shop street, outfits, the money tree, the mine, crafting, the warehouse, redeem, robot and couple cats, the palace.
 * Plain and in memory, answered from the data file's section "homes" and the wallet. A gift that the
 * catalogue marks broadcast 1 is announced as a world broadcast that every home screen pulls.
 * The rank boards read the week's time each suit was worn, the house tier, shop revenue, gifts and what was crafted.
 */
final class Homes extends Area {
    private final JsonObject cfg = data("homes");
    private final Random random = new Random();
    private final Map<Integer, House> houses = new HashMap<>();
    private final Map<Integer, Wardrobe> wardrobes = new HashMap<>();
    private final Map<Integer, JsonObject> cats = new HashMap<>();
    private final Map<Integer, List<JsonObject>> catBags = new HashMap<>();
    private final Map<Integer, Set<String>> catDone = new HashMap<>();
    private final Map<Integer, List<JsonObject>> catArchives = new HashMap<>();
    /** Shops of the street (shared: other players see them), by owner id. */
    private final Map<Integer, Shop> shops = new HashMap<>();
    /** The warehouse's goods of each account (crafted), by name. */
    private final Map<Integer, Map<String, JsonObject>> goods = new HashMap<>();
    /** What was bought on the street (the shop's holdings), and the mine's treasures (materials). */
    private final Map<Integer, List<JsonObject>> holdings = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> treasures = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> dugToday = new HashMap<>();
    private final Map<Integer, String> digDay = new HashMap<>();
    /** The palace: each account's day (what was done, the exam's progress). */
    private final Map<Integer, JsonObject> palaceDays = new HashMap<>();
    private final Map<Integer, JsonObject> robotCats = new HashMap<>();
    private final Map<Integer, Set<String>> redeemed = new HashMap<>();
    /** Gifts received (by account, then gift id: the count held) and each account's gift log, newest first. */
    private final Map<Integer, Map<Integer, Integer>> gifts = new HashMap<>();
    private final Map<Integer, List<JsonObject>> giftLogs = new HashMap<>();
    /** What each account ever crafted, by the item's name (the craft boards'). */
    private final Map<Integer, Map<String, Integer>> crafted = new HashMap<>();
    /** The last id given to a gift announcement (the receiver's pending audio). */
    private int announced;
    private int nextId = 1;

    Homes(GameServer server) {
        super(server);
    }

    private static final class House {
        int level;
        final Set<Integer> furniture = new HashSet<>();
        final Set<String> doneToday = new HashSet<>();
        String doneDay = "";
        LocalDateTime sleepSince;
        String sleptDay = "";
        long lastIncome;
        int lastHours;
    }

    private static final class Wardrobe {
        final List<JsonObject> owned = new ArrayList<>();
        final List<JsonObject> records = new ArrayList<>();
        int active;
        /** When the suit now worn was put on, and the time worn by week (Monday's day number). */
        long since;
        final Map<Long, Long> worn = new HashMap<>();
    }

    private static final class Shop {
        int id;
        String name;
        int openSlots;
        long revenue;
        final Map<Integer, JsonObject> slots = new HashMap<>();
        final List<JsonObject> orders = new ArrayList<>();
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        if (path.startsWith("api/house/")) return house(me, path.substring(10), in);
        if (path.startsWith("api/outfit/")) return outfit(me, path.substring(11), in);
        if (path.startsWith("api/cat/")) return cat(me, path.substring(8), in);
        if (path.startsWith("api/shop/") && !path.endsWith("trade_goods")) return shop(me, path.substring(9), in);
        if (path.startsWith("api/craft/")) return craft(me, path.substring(10), in);
        if (path.startsWith("api/mine/")) return mine(me, path.substring(9));
        if (path.startsWith("api/palace/")) return palace(me, path.substring(11), in);
        if (path.startsWith("api/moneytree/")) return moneyTree(me, path.substring(14), in);
        if (path.startsWith("api/redeem/")) return redeem(me, path.substring(11), in);
        if (path.startsWith("api/arena/")) return bag(me, path.substring(10), in);
        if (path.startsWith("api/gift/")) return gift(me, path.substring(9), in);
        if (path.equals("api/garden/affinity")) return flowerAffinity(me);
        if (path.equals("api/player/warehouse")) return warehouse(me);
        if (path.equals("api/my/cats") || path.equals("api/buy/cat")) return machineCat(me, path.equals("api/buy/cat") ? "claim" : "list", in);
        if (path.equals("api/shop/trade_goods")) {
            JsonObject d = new JsonObject();
            JsonArray held = new JsonArray();
            for (JsonObject h : holdings.getOrDefault(me.id, new ArrayList<>())) {
                JsonObject x = h.deepCopy();
                x.addProperty("sell_unit", intOf(h, "base_price") * intOf(cfg.getAsJsonObject("shops"), "system_buy_pct") / 100);
                x.addProperty("sellable", true);
                held.add(x);
            }
            d.add("goods", held);
            return ok(d, "我的进货");
        }
        return null;
    }

    // ------------------------------------------------------------------ house

    private JsonObject house(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("house");
        House h = houses.computeIfAbsent(me.id, k -> new House());
        String today = LocalDate.now().toString();
        if (!today.equals(h.doneDay)) {
            h.doneDay = today;
            h.doneToday.clear();
        }
        JsonObject lv = level(h.level);
        switch (route) {
            case "info": return ok(houseInfo(me, h), "我的住宅");
            case "upgrade": {
                JsonObject to = level(intOf(in, "level"));
                if (to == null) return refuse("没有这个房屋档位");
                if (intOf(in, "level") <= h.level) return refuse("只能购买更高档位的房屋");
                long back = recycle(h);
                if (!spend(me, "silver", intOf(to, "price_silver") - back, "购买房屋：" + str(to, "name"))) return refuse("银两不足");
                h.level = intOf(in, "level");
                h.furniture.clear();
                h.sleepSince = null;
                return ok(houseInfo(me, h), "购买成功：入住" + str(to, "name") + (back > 0 ? "，旧房屋与家具折算返还 " + back + " 银两" : ""));
            }
            case "buy_furniture": {
                if (lv == null) return refuse("还没有房屋，请先购买房屋");
                JsonObject f = furniture(lv, intOf(in, "slot"));
                if (f == null) return refuse("本档房屋没有这个家具位");
                if (h.furniture.contains(intOf(in, "slot"))) return refuse("该槽位已购置家具");
                if (!spend(me, "silver", intOf(lv, "furniture_price_silver"), "购买家具：" + str(f, "name"))) return refuse("银两不足");
                h.furniture.add(intOf(in, "slot"));
                return ok(houseInfo(me, h), "购买成功：" + str(f, "name") + "已摆进屋里");
            }
            case "interact": {
                JsonObject f = lv == null ? null : furniture(lv, intOf(in, "slot"));
                if (f == null || !h.furniture.contains(intOf(in, "slot"))) return refuse("还没有购置这件家具");
                for (JsonElement e : actions(f)) {
                    JsonObject a = e.getAsJsonObject();
                    if (!str(a, "verb").equals(str(in, "action"))) continue;
                    if (!h.doneToday.add(intOf(in, "slot") + ":" + str(a, "verb"))) return refuse("今天已经" + str(a, "verb") + "过" + str(f, "name") + "了，明天再来");
                    earn(me, "silver", intOf(a, "reward"), "住宅：" + str(a, "verb") + str(f, "name"));
                    return ok(houseInfo(me, h), "你" + str(a, "verb") + "了" + str(f, "name") + "，获得 " + intOf(a, "reward") + " 银两");
                }
                return refuse("这件家具没有这个动作");
            }
            case "sleep": {
                if (lv == null) return refuse("还没有房屋");
                if (!h.furniture.contains(1)) return refuse("请先购置床铺，解锁睡眠功能");
                if (h.sleepSince != null) return refuse("已经在睡觉了");
                if (!inSleepWindow(c)) return refuse("当前不在睡眠时段（22:00-次日09:00）");
                if (sleepDay().equals(h.sleptDay)) return refuse("今日已睡过（每日仅一次）");
                h.sleepSince = LocalDateTime.now();
                h.sleptDay = sleepDay();
                return ok(houseInfo(me, h), "已上床，每小时收益 " + intOf(lv, "base_income") + " 银两");
            }
            case "awake": {
                if (h.sleepSince == null) return refuse("你没有在睡觉");
                double hours = Math.min(intOf(c, "max_sleep_hours"), Duration.between(h.sleepSince, LocalDateTime.now()).toMinutes() / 60.0);
                h.lastHours = (int) hours;
                h.lastIncome = (long) (hours * intOf(lv, "base_income"));
                h.sleepSince = null;
                earn(me, "silver", h.lastIncome, "住宅：睡眠收益");
                return ok(houseInfo(me, h), "起床了，本次休息 " + h.lastHours + " 小时，获得 " + h.lastIncome + " 银两");
            }
            default: return refuse("未知的住宅操作");
        }
    }

    private JsonObject level(int n) {
        for (JsonElement e : cfg.getAsJsonObject("house").getAsJsonArray("levels")) {
            if (intOf(e.getAsJsonObject(), "level") == n) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject furniture(JsonObject lv, int slot) {
        for (JsonElement e : lv.getAsJsonArray("furniture")) if (intOf(e.getAsJsonObject(), "slot") == slot) return e.getAsJsonObject();
        return null;
    }

    private static JsonArray actions(JsonObject f) {
        return f.has("actions") ? f.getAsJsonArray("actions") : new JsonArray();
    }

    /** What the old house and its furniture give back when a new one is bought. */
    private long recycle(House h) {
        JsonObject lv = level(h.level);
        if (lv == null) return 0;
        long worth = intOf(lv, "price_silver") + (long) h.furniture.size() * intOf(lv, "furniture_price_silver");
        return worth * intOf(cfg.getAsJsonObject("house"), "recycle_percent") / 100;
    }

    private static boolean inSleepWindow(JsonObject c) {
        int hour = LocalDateTime.now().getHour();
        return hour >= intOf(c, "sleep_from") || hour < intOf(c, "sleep_to");
    }

    /** The night a sleep belongs to: before 09:00 it is the day before's. */
    private static String sleepDay() {
        LocalDateTime t = LocalDateTime.now();
        return (t.getHour() < 9 ? t.minusDays(1) : t).toLocalDate().toString();
    }

    private JsonObject houseInfo(GameServer.Account me, House h) {
        JsonObject c = cfg.getAsJsonObject("house");
        JsonObject d = new JsonObject();
        d.addProperty("silver_balance", me.silver);
        d.addProperty("gold_balance", me.gold);
        d.addProperty("has_bed", h.furniture.contains(1));
        d.addProperty("recycle_percent", intOf(c, "recycle_percent"));
        d.addProperty("recycle_silver", recycle(h));
        d.addProperty("max_sleep_hours", intOf(c, "max_sleep_hours"));
        JsonArray levels = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("levels")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            int n = l.getAsJsonArray("furniture").size();
            l.addProperty("furniture_count", n);
            l.addProperty("full_income", intOf(l, "base_income"));
            levels.add(l);
        }
        d.add("levels", levels);
        JsonObject lv = level(h.level);
        if (lv == null) return d;
        JsonObject house = new JsonObject();
        for (String k : new String[]{"level", "name", "title", "base_income", "furniture_price_silver"}) house.add(k, lv.get(k));
        d.add("house", house);
        JsonArray slots = new JsonArray();
        int count = 0, total = 0;
        for (JsonElement e : lv.getAsJsonArray("furniture")) {
            JsonObject f = e.getAsJsonObject();
            JsonObject s = new JsonObject();
            int slot = intOf(f, "slot");
            s.addProperty("slot", slot);
            s.add("name", f.get("name"));
            s.addProperty("owned", h.furniture.contains(slot));
            s.addProperty("is_bed", slot == 1);
            s.add("price_silver", lv.get("furniture_price_silver"));
            JsonArray acts = new JsonArray();
            for (JsonElement ae : actions(f)) {
                JsonObject a = ae.getAsJsonObject().deepCopy();
                boolean done = h.doneToday.contains(slot + ":" + str(a, "verb"));
                a.addProperty("done_today", done);
                a.addProperty("in_window", true);
                acts.add(a);
                if (h.furniture.contains(slot)) {
                    total++;
                    if (done) count++;
                }
            }
            s.add("actions", acts);
            slots.add(s);
        }
        d.add("furniture_slots", slots);
        d.addProperty("slots_full", h.furniture.size() == slots.size());
        JsonObject ti = new JsonObject();
        ti.addProperty("count", count);
        ti.addProperty("total", total);
        d.add("today_interact", ti);
        JsonObject s = new JsonObject();
        boolean window = inSleepWindow(c);
        s.addProperty("sleeping", h.sleepSince != null);
        s.addProperty("in_window", window);
        s.addProperty("slept_today", sleepDay().equals(h.sleptDay));
        s.addProperty("can_sleep", window && h.furniture.contains(1) && !sleepDay().equals(h.sleptDay));
        s.addProperty("rate_per_hour", intOf(lv, "base_income"));
        s.addProperty("snap_furniture", h.furniture.size());
        if (h.sleepSince != null) s.addProperty("elapsed_hours", Duration.between(h.sleepSince, LocalDateTime.now()).toMinutes() / 60.0);
        s.addProperty("last_income", h.lastIncome);
        s.addProperty("last_hours", h.lastHours);
        d.add("sleep", s);
        return d;
    }

    // ------------------------------------------------------------------ outfits

    private JsonObject outfit(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("outfits");
        Wardrobe w = wardrobes.computeIfAbsent(me.id, k -> new Wardrobe());
        w.owned.removeIf(o -> LocalDateTime.parse(str(o, "expire_at").replace(' ', 'T')).isBefore(LocalDateTime.now()));
        switch (route) {
            case "shop": {
                JsonObject d = new JsonObject();
                d.addProperty("silver", me.silver);
                d.addProperty("gold", me.gold);
                JsonArray items = new JsonArray();
                for (JsonElement e : c.getAsJsonArray("shop")) {
                    JsonObject s = e.getAsJsonObject().deepCopy();
                    s.addProperty("currency_name", coinName(str(s, "currency")));
                    s.addProperty("affordable", balance(me, str(s, "currency")) >= intOf(s, "price"));
                    items.add(s);
                }
                d.add("items", items);
                return ok(d, "套装商店");
            }
            case "buy": {
                for (JsonElement e : c.getAsJsonArray("shop")) {
                    JsonObject s = e.getAsJsonObject();
                    if (intOf(s, "suit_id") != intOf(in, "suit_id")) continue;
                    if (!spend(me, str(s, "currency"), intOf(s, "price"), "购买套装：" + str(s, "name"))) return refuse(coinName(str(s, "currency")) + "不足");
                    wear(w, str(s, "name"), str(s, "currency"), intOf(s, "price"), intOf(s, "duration_days"));
                    return ok(new JsonObject(), "购买成功，已穿上「" + str(s, "name") + "」");
                }
                return refuse("没有这件套装");
            }
            case "craft_config": {
                JsonObject d = c.getAsJsonObject("craft").deepCopy();
                d.addProperty("silver", me.silver);
                d.addProperty("affordable", me.silver >= intOf(d, "price"));
                return ok(d, "制作套装");
            }
            case "craft": {
                JsonObject k = c.getAsJsonObject("craft");
                String name = str(in, "name");
                if (name.isEmpty()) return refuse("请填写套装名称");
                if (name.length() > intOf(k, "max_chars")) return refuse("套装名称最多 " + intOf(k, "max_chars") + " 个字");
                if (!spend(me, "silver", intOf(k, "price"), "制作套装：" + name)) return refuse("银两不足");
                wear(w, name, "silver", intOf(k, "price"), intOf(k, "duration_days"));
                return ok(new JsonObject(), "制作成功，已穿上「" + name + "」");
            }
            case "state": {
                JsonObject d = new JsonObject();
                JsonArray owned = new JsonArray();
                d.addProperty("wearing", false);
                for (JsonObject o : w.owned) {
                    JsonObject x = o.deepCopy();
                    x.addProperty("remain_text", remain(o));
                    x.addProperty("is_active", intOf(o, "own_id") == w.active);
                    owned.add(x);
                    if (intOf(o, "own_id") == w.active) {
                        d.addProperty("wearing", true);
                        d.add("suit_name", o.get("suit_name"));
                        d.addProperty("remain_text", remain(o));
                        d.add("expire_at", o.get("expire_at"));
                    }
                }
                d.add("owned", owned);
                return ok(d, "我的穿搭");
            }
            case "switch": case "discard": {
                JsonObject o = null;
                for (JsonObject x : w.owned) if (intOf(x, "own_id") == intOf(in, "own_id")) o = x;
                if (o == null) return refuse("衣橱里没有这件套装");
                if (route.equals("discard")) {
                    w.owned.remove(o);
                    if (w.active == intOf(o, "own_id")) putOn(w, 0);
                    return ok(new JsonObject(), "已抛弃「" + str(o, "suit_name") + "」");
                }
                if (w.active == intOf(o, "own_id")) return refuse("已经穿着「" + str(o, "suit_name") + "」了");
                putOn(w, intOf(o, "own_id"));
                return ok(new JsonObject(), "已换上「" + str(o, "suit_name") + "」");
            }
            case "records": {
                JsonObject d = new JsonObject();
                JsonArray items = new JsonArray();
                for (JsonObject r : w.records) {
                    JsonObject x = r.deepCopy();
                    x.addProperty("expired", w.owned.stream().anyMatch(o -> intOf(o, "own_id") == intOf(r, "own_id")) ? 0 : 1);
                    items.add(x);
                }
                d.add("items", items);
                return ok(d, "穿搭记录");
            }
            default: return refuse("未知的衣装操作");
        }
    }

    private void wear(Wardrobe w, String name, String coin, int price, int days) {
        JsonObject o = new JsonObject();
        o.addProperty("own_id", nextId++);
        o.addProperty("suit_name", name);
        o.addProperty("currency_name", coinName(coin));
        o.addProperty("price", price);
        o.addProperty("duration_days", days);
        o.addProperty("bought_at", now());
        o.addProperty("expire_at", LocalDateTime.now().plusDays(days).withNano(0).toString().replace('T', ' '));
        w.owned.add(o);
        w.records.add(0, o);
        putOn(w, intOf(o, "own_id"));
    }

    private static long weekStart() {
        return LocalDate.now().with(java.time.DayOfWeek.MONDAY).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Books the time the suit now worn was on (this week's part) and wears another (0: none). */
    private static void putOn(Wardrobe w, int ownId) {
        w.worn.merge(weekStart(), weekWorn(w), (a, b) -> b);
        w.since = System.currentTimeMillis();
        w.active = ownId;
    }

    /** This week's time worn, in seconds, the suit now worn included. */
    private static long weekWorn(Wardrobe w) {
        long now = System.currentTimeMillis();
        return w.worn.getOrDefault(weekStart(), 0L) + (w.active == 0 ? 0 : (now - Math.max(w.since, weekStart())) / 1000);
    }

    private static String remain(JsonObject o) {
        long h = Duration.between(LocalDateTime.now(), LocalDateTime.parse(str(o, "expire_at").replace(' ', 'T'))).toHours();
        return h / 24 + "天" + h % 24 + "小时";
    }

    private static String coinName(String coin) {
        return "gold".equals(coin) ? "金币" : "银两";
    }

    // ------------------------------------------------------------------ couple cats

    private JsonObject cat(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("cats");
        JsonObject cat = cats.computeIfAbsent(me.id, k -> newCat(""));
        List<JsonObject> bag = catBags.computeIfAbsent(me.id, k -> new ArrayList<>());
        Set<String> done = catDone.computeIfAbsent(me.id, k -> new HashSet<>());
        done.removeIf(x -> !x.startsWith(LocalDate.now().toString()));
        String today = LocalDate.now() + ":";
        switch (route) {
            case "info": return ok(catInfo(cat, bag, done), "猫咪信息");
            case "toggle": return machineCat(me, "toggle", in);
            case "name": case "new": {
                String name = str(in, "name");
                if (name.isEmpty()) return refuse("请先给猫咪起个名字");
                if (name.length() > 8) return refuse("名字最多 8 个字");
                if (route.equals("name") && intOf(cat, "is_named") == 1) return refuse("猫咪已经有名字了");
                if (route.equals("new")) {
                    if (intOf(cat, "is_alive") == 1) return refuse("你的猫咪还健在，不能再领养");
                    cat = newCat(str(in, "personality"));
                    cats.put(me.id, cat);
                }
                cat.addProperty("name", name);
                if (!str(in, "breed").isEmpty()) cat.addProperty("breed", str(in, "breed"));
                cat.addProperty("is_named", 1);
                return ok(catInfo(cat, bag, done), "「" + name + "」来到了你的家");
            }
            case "care": case "outing": {
                if (intOf(cat, "is_alive") != 1) return refuse("你的猫咪已经离世了");
                if (intOf(cat, "is_named") != 1) return refuse("请先给猫咪起个名字");
                String action = route.equals("care") ? str(in, "action") : str(in, "outing_type");
                JsonObject d = route.equals("care") ? c.getAsJsonObject("care") : c.getAsJsonObject("outing");
                if (!d.has(action)) return refuse("没有这个动作");
                if (!done.add(today + (route.equals("care") ? action : "outing"))) {
                    return refuse(route.equals("care") ? "今天已经做过这项养护了，明天再来" : "今天已经外出过了，明天再来");
                }
                String said;
                if (route.equals("care")) {
                    apply(cat, d.getAsJsonObject(action));
                    cat.addProperty("bond", intOf(cat, "bond") + 1);
                    cat.addProperty("total_care", intOf(cat, "total_care") + 1);
                    said = str(cat, "name") + "很开心";
                } else {
                    JsonArray range = d.getAsJsonArray(action);
                    int won = range.get(0).getAsInt() + random.nextInt(range.get(1).getAsInt() - range.get(0).getAsInt() + 1);
                    earn(me, "silver", won, "猫咪外出");
                    cat.addProperty("total_earned", intOf(cat, "total_earned") + won);
                    JsonObject tired = new JsonObject();
                    tired.addProperty("clean", -10);
                    tired.addProperty("health", -5);
                    apply(cat, tired);
                    said = str(cat, "name") + "外出回来，带回 " + won + " 银两";
                }
                if (intOf(cat, "health") == 0) { // worn out: it passes away and goes to the archive
                    cat.addProperty("is_alive", 0);
                    JsonObject a = shown(cat);
                    a.addProperty("ending", "积劳成疾");
                    a.addProperty("death_cause", str(cat, "illness_label"));
                    a.addProperty("death_time", now());
                    a.addProperty("note", "谢谢你的陪伴");
                    catArchives.computeIfAbsent(me.id, k -> new ArrayList<>()).add(0, a);
                    said = str(cat, "name") + "累倒了，永远离开了你";
                }
                return ok(catInfo(cat, bag, done), said);
            }
            case "shop": {
                JsonObject d = new JsonObject();
                d.add("items", c.getAsJsonArray("shop"));
                return ok(d, "猫咪商店");
            }
            case "shop_buy": {
                int count = Math.max(1, intOr(in, "count", 1));
                for (JsonElement e : c.getAsJsonArray("shop")) {
                    JsonObject it = e.getAsJsonObject();
                    if (intOf(it, "item_id") != intOf(in, "item_id")) continue;
                    if (!spend(me, "silver", (long) intOf(it, "price") * count, "猫咪商店：" + str(it, "name"))) return refuse("银两不足");
                    JsonObject held = held(bag, intOf(it, "item_id"));
                    if (held == null) {
                        held = new JsonObject();
                        held.add("item_id", it.get("item_id"));
                        held.add("name", it.get("name"));
                        held.addProperty("category", it.has("is_equip") ? "装备" : "食品");
                        held.addProperty("is_equip", it.has("is_equip"));
                        held.addProperty("equipped", 0);
                        bag.add(held);
                    }
                    held.addProperty("count", intOf(held, "count") + count);
                    return ok(new JsonObject(), "购买成功：" + str(it, "name") + " ×" + count + "，已放进背包");
                }
                return refuse("没有这件商品");
            }
            case "item_use": {
                JsonObject held = held(bag, intOf(in, "item_id"));
                if (held == null || intOf(held, "count") < 1) return refuse("背包里没有这件物品");
                if (held.get("is_equip").getAsBoolean()) {
                    held.addProperty("equipped", 1 - intOf(held, "equipped"));
                    return ok(new JsonObject(), (intOf(held, "equipped") == 1 ? "已佩戴" : "已卸下") + str(held, "name"));
                }
                for (JsonElement e : c.getAsJsonArray("shop")) {
                    if (intOf(e.getAsJsonObject(), "item_id") == intOf(held, "item_id")) apply(cat, e.getAsJsonObject().getAsJsonObject("effect"));
                }
                held.addProperty("count", intOf(held, "count") - 1);
                if (intOf(held, "count") == 0) bag.remove(held);
                return ok(catInfo(cat, bag, done), str(cat, "name") + "享用了" + str(held, "name"));
            }
            case "treat": {
                if (intOf(cat, "illness_state") <= 0) return refuse(str(cat, "name") + "现在很健康，无需治疗");
                if (!spend(me, "silver", intOf(c, "treat_price"), "猫咪治疗")) return refuse("银两不足");
                cat.addProperty("illness_state", 0);
                cat.addProperty("health", Math.max(60, intOf(cat, "health")));
                return ok(catInfo(cat, bag, done), "治疗成功，" + str(cat, "name") + "康复了");
            }
            case "rank": {
                List<JsonObject> all = new ArrayList<>();
                String kind = str(in, "kind");
                String key = kind.equals("richest") ? "total_earned" : kind.equals("healthiest") ? "health" : "age_months";
                for (Map.Entry<Integer, JsonObject> e : cats.entrySet()) {
                    GameServer.Account owner = server.account(e.getKey());
                    if (owner == null || intOf(e.getValue(), "is_named") != 1 || intOf(e.getValue(), "is_alive") != 1) continue;
                    JsonObject x = shown(e.getValue());
                    JsonArray owners = new JsonArray();
                    owners.add(owner.username);
                    x.add("owners", owners);
                    all.add(x);
                }
                all.sort((a, b) -> Integer.compare(intOf(b, key), intOf(a, key)));
                JsonObject d = new JsonObject();
                d.add("list", list(all, in));
                return ok(d, "猫咪排行榜");
            }
            case "archive": {
                JsonObject d = new JsonObject();
                d.add("archives", list(catArchives.getOrDefault(me.id, new ArrayList<>()), in));
                return ok(d, "猫咪档案");
            }
            default: return refuse("未知的猫咪操作");
        }
    }

    private JsonObject newCat(String personality) {
        JsonArray ps = cfg.getAsJsonObject("cats").getAsJsonArray("personalities");
        JsonObject cat = new JsonObject();
        cat.addProperty("name", "");
        cat.addProperty("breed", "中华田园");
        cat.addProperty("personality", personality.isEmpty() ? ps.get(random.nextInt(ps.size())).getAsString() : personality);
        cat.addProperty("level", 1);
        cat.addProperty("mood", 60);
        cat.addProperty("health", 80);
        cat.addProperty("clean", 60);
        cat.addProperty("bond", 0);
        cat.addProperty("total_earned", 0);
        cat.addProperty("total_care", 0);
        cat.addProperty("is_alive", 1);
        cat.addProperty("is_named", 0);
        cat.addProperty("illness_state", 0);
        cat.addProperty("born", LocalDate.now().toString());
        return cat;
    }

    /** Moves the stats by the effect, within 0..100; a cat whose health falls under 30 falls ill. */
    private static void apply(JsonObject cat, JsonObject effect) {
        if (effect == null) return;
        for (String k : effect.keySet()) cat.addProperty(k, Math.max(0, Math.min(100, intOf(cat, k) + intOf(effect, k))));
        if (intOf(cat, "health") < 30) {
            cat.addProperty("illness_state", 1);
            cat.addProperty("illness_label", "感冒");
        }
        cat.addProperty("level", 1 + intOf(cat, "total_care") / 10);
    }

    private static JsonObject shown(JsonObject cat) {
        JsonObject x = cat.deepCopy();
        int months = (int) (java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(str(cat, "born")), LocalDate.now()) / 30);
        x.addProperty("age_months", months);
        x.addProperty("age_label", months < 6 ? "幼年" : months < 24 ? "成年" : "老年");
        return x;
    }

    private JsonObject catInfo(JsonObject cat, List<JsonObject> bag, Set<String> done) {
        JsonObject d = new JsonObject();
        d.add("cat", shown(cat));
        JsonArray b = new JsonArray();
        for (JsonObject o : bag) b.add(o);
        d.add("bag", b);
        d.addProperty("outing_used_today", done.contains(LocalDate.now() + ":outing"));
        return d;
    }

    private static JsonObject held(List<JsonObject> bag, int itemId) {
        for (JsonObject o : bag) if (intOf(o, "item_id") == itemId) return o;
        return null;
    }

    // ------------------------------------------------------------------ my shop and the shop street

    private JsonObject shop(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("shops");
        Shop mine = shops.get(me.id);
        Map<String, JsonObject> stock = goods.computeIfAbsent(me.id, k -> new HashMap<>());
        List<JsonObject> held = holdings.computeIfAbsent(me.id, k -> new ArrayList<>());
        switch (route) {
            case "info": return ok(shopInfo(me, mine), "我的店铺");
            case "open": {
                String name = str(in, "name");
                if (mine != null) return refuse("你已经有店铺了");
                if (name.isEmpty()) name = me.username + "的店铺";
                else if (name.length() > intOf(c, "name_max_len")) return refuse("店名最多 " + intOf(c, "name_max_len") + " 个字");
                if (!spend(me, "silver", intOf(c, "open_cost"), "开设店铺：" + name)) return refuse("银两不足，开店需要 " + intOf(c, "open_cost") + " 银两");
                mine = new Shop();
                mine.id = nextId++;
                mine.name = name;
                mine.openSlots = intOf(c, "first_slots");
                shops.put(me.id, mine);
                return ok(shopInfo(me, mine), "开店成功：「" + name + "」开张了");
            }
            case "rename": {
                if (mine == null) return refuse("请先开店");
                if (str(in, "name").isEmpty() || str(in, "name").length() > intOf(c, "name_max_len")) return refuse("店名最多 " + intOf(c, "name_max_len") + " 个字");
                mine.name = str(in, "name");
                return ok(shopInfo(me, mine), "店名已改为「" + mine.name + "」");
            }
            case "buy_slot": {
                if (mine == null) return refuse("请先开店");
                if (mine.openSlots >= intOf(c, "max_slots")) return refuse("货物格子已经开满");
                if (!spend(me, "silver", intOf(c, "slot_price"), "解锁店铺格子")) return refuse("银两不足");
                mine.openSlots++;
                return ok(shopInfo(me, mine), "解锁成功，现在有 " + mine.openSlots + " 个货物格子");
            }
            case "list_goods": {
                if (mine == null) return refuse("请先开店");
                int slot = intOf(in, "slot_no");
                JsonObject g = stock.get(str(in, "ref_key"));
                int n = intOf(in, "quantity");
                if (slot < 1 || slot > mine.openSlots || mine.slots.containsKey(slot)) return refuse("这个格子不能上架");
                if (g == null || n < 1 || n > intOf(g, "quantity")) return refuse("仓库里没有这么多货");
                g.addProperty("quantity", intOf(g, "quantity") - n);
                if (intOf(g, "quantity") == 0) stock.remove(str(g, "ref_key"));
                int pct = intOf(c, "price_min_pct") + random.nextInt(intOf(c, "price_max_pct") - intOf(c, "price_min_pct") + 1);
                JsonObject l = new JsonObject();
                l.addProperty("listing_id", nextId++);
                l.add("name", g.get("name"));
                l.add("ref_key", g.get("ref_key"));
                l.addProperty("remain", n);
                l.add("base_price", g.get("base_price"));
                l.addProperty("unit_price", (long) intOf(g, "base_price") * pct / 100);
                mine.slots.put(slot, l);
                return ok(shopInfo(me, mine), "上架成功：" + str(g, "name") + " ×" + n + "，单价 " + str(l, "unit_price") + " 银两");
            }
            case "unlist": {
                if (mine == null) return refuse("请先开店");
                for (Map.Entry<Integer, JsonObject> e : mine.slots.entrySet()) {
                    JsonObject l = e.getValue();
                    if (intOf(l, "listing_id") != intOf(in, "listing_id")) continue;
                    mine.slots.remove(e.getKey());
                    store(stock, str(l, "ref_key"), str(l, "name"), intOf(l, "remain"), intOf(l, "base_price"));
                    return ok(shopInfo(me, mine), "已下架：" + str(l, "name") + " ×" + intOf(l, "remain") + " 退回仓库");
                }
                return refuse("没有这件在售商品");
            }
            case "hall": case "rank": {
                List<JsonObject> all = new ArrayList<>();
                String key = str(in, "search_keyword");
                List<Map.Entry<Integer, Shop>> sorted = new ArrayList<>(shops.entrySet());
                if (route.equals("rank")) sorted.sort((a, b) -> Long.compare(b.getValue().revenue, a.getValue().revenue));
                for (Map.Entry<Integer, Shop> e : sorted) {
                    GameServer.Account owner = server.account(e.getKey());
                    Shop s = e.getValue();
                    if (owner == null || !(s.name.contains(key) || owner.username.contains(key))) continue;
                    int count = 0;
                    for (JsonObject l : s.slots.values()) count += intOf(l, "remain");
                    JsonObject x = new JsonObject();
                    x.addProperty("shop_id", s.id);
                    x.addProperty("text", route.equals("rank") ? s.name + " · 店主 " + owner.username + " · 营收 " + s.revenue + " 银两"
                        : s.name + " · 店主 " + owner.username + " · " + count + " 件商品");
                    all.add(x);
                }
                JsonObject d = new JsonObject();
                d.add(route.equals("rank") ? "items" : "shops", list(all, new JsonObject()));
                d.addProperty("total", all.size());
                return ok(d, "玩家商贸街");
            }
            case "view": {
                for (Map.Entry<Integer, Shop> e : shops.entrySet()) {
                    Shop s = e.getValue();
                    if (s.id != intOf(in, "shop_id")) continue;
                    JsonObject d = new JsonObject();
                    JsonObject info = new JsonObject();
                    info.addProperty("name", s.name);
                    info.addProperty("owner", server.account(e.getKey()).username);
                    info.addProperty("crowd_name", "客流平稳");
                    d.add("shop", info);
                    JsonArray items = new JsonArray();
                    for (JsonObject l : s.slots.values()) {
                        JsonObject x = l.deepCopy();
                        x.addProperty("unit_price_text", str(l, "unit_price"));
                        x.addProperty("base_price_text", str(l, "base_price"));
                        items.add(x);
                    }
                    d.add("items", items);
                    d.addProperty("empty_text", "这家店暂时没有在售商品");
                    return ok(d, s.name);
                }
                return refuse("店铺不存在");
            }
            case "buy": {
                for (Map.Entry<Integer, Shop> e : shops.entrySet()) {
                    for (Map.Entry<Integer, JsonObject> slot : e.getValue().slots.entrySet()) {
                        JsonObject l = slot.getValue();
                        if (intOf(l, "listing_id") != intOf(in, "listing_id")) continue;
                        int n = intOf(in, "quantity");
                        if (e.getKey() == me.id) return refuse("不能购买自己店铺的商品");
                        if (n < 1 || n > intOf(l, "remain")) return refuse("库存不足，只剩 " + intOf(l, "remain") + " 件");
                        long cost = n * l.get("unit_price").getAsLong();
                        if (!spend(me, "silver", cost, "商贸街购买：" + str(l, "name"))) return refuse("银两不足");
                        GameServer.Account seller = server.account(e.getKey());
                        earn(seller, "silver", cost, "店铺卖出：" + str(l, "name"));
                        Shop s = e.getValue();
                        s.revenue += cost;
                        JsonObject o = new JsonObject();
                        o.addProperty("time", now());
                        o.addProperty("buyer", me.username);
                        o.add("item_name", l.get("name"));
                        o.addProperty("quantity", n);
                        o.addProperty("unit_price_text", str(l, "unit_price"));
                        o.addProperty("total_text", String.valueOf(cost));
                        s.orders.add(0, o);
                        l.addProperty("remain", intOf(l, "remain") - n);
                        if (intOf(l, "remain") == 0) s.slots.remove(slot.getKey());
                        JsonObject h = new JsonObject();
                        h.addProperty("holding_id", nextId++);
                        h.add("name", l.get("name"));
                        h.addProperty("quantity", n);
                        h.add("unit_cost", l.get("unit_price"));
                        h.add("base_price", l.get("base_price"));
                        held.add(h);
                        return ok(new JsonObject(), "购买成功：" + str(l, "name") + " ×" + n + "，花费 " + cost + " 银两");
                    }
                }
                return refuse("商品已下架");
            }
            case "holding_sell": {
                for (JsonObject h : held) {
                    if (intOf(h, "holding_id") != intOf(in, "holding_id")) continue;
                    int n = intOf(in, "quantity");
                    if (n < 1 || n > intOf(h, "quantity")) return refuse("数量无效");
                    long got = (long) n * intOf(h, "base_price") * intOf(c, "system_buy_pct") / 100;
                    earn(me, "silver", got, "卖出进货：" + str(h, "name"));
                    h.addProperty("quantity", intOf(h, "quantity") - n);
                    if (intOf(h, "quantity") == 0) held.remove(h);
                    return ok(new JsonObject(), "卖出 " + str(h, "name") + " ×" + n + "，获得 " + got + " 银两");
                }
                return refuse("进货仓里没有这件货");
            }
            default: return refuse("未知的店铺操作");
        }
    }

    private JsonObject shopInfo(GameServer.Account me, Shop s) {
        JsonObject c = cfg.getAsJsonObject("shops");
        JsonObject d = new JsonObject();
        d.addProperty("open_cost_text", str(c, "open_cost"));
        d.addProperty("silver_balance", me.silver);
        d.addProperty("open_tip", "开店后可以把仓库里的货上架卖给其他玩家。");
        d.addProperty("name_max_len", intOf(c, "name_max_len"));
        d.add("price_min_pct", c.get("price_min_pct"));
        d.add("price_max_pct", c.get("price_max_pct"));
        d.addProperty("price_tip", "挂单价按基础价的 " + str(c, "price_min_pct") + "% 到 " + str(c, "price_max_pct") + "% 自动定价");
        d.addProperty("system_buy_tip", "进货可按基础价的 " + str(c, "system_buy_pct") + "% 卖给系统");
        d.addProperty("resale_tip", "在商贸街买到的货放在进货仓");
        JsonArray stock = new JsonArray();
        for (JsonObject g : goods.getOrDefault(me.id, new HashMap<>()).values()) stock.add(g);
        d.add("stock", stock);
        JsonArray held = new JsonArray();
        for (JsonObject h : holdings.getOrDefault(me.id, new ArrayList<>())) {
            JsonObject x = h.deepCopy();
            x.addProperty("unit_cost_text", str(h, "unit_cost"));
            x.addProperty("sell_unit_text", String.valueOf(intOf(h, "base_price") * intOf(c, "system_buy_pct") / 100));
            x.addProperty("mode_text", "卖给系统按基础价的 " + str(c, "system_buy_pct") + "%");
            held.add(x);
        }
        d.add("holdings", held);
        if (s == null) return d;
        JsonObject shop = new JsonObject();
        shop.addProperty("name", s.name);
        shop.addProperty("open_slots", s.openSlots);
        shop.addProperty("max_slots", intOf(c, "max_slots"));
        shop.addProperty("crowd_text", "客流平稳");
        shop.addProperty("total_revenue_text", String.valueOf(s.revenue));
        shop.addProperty("total_orders", s.orders.size());
        d.add("shop", shop);
        JsonArray slots = new JsonArray();
        for (int i = 1; i <= s.openSlots; i++) {
            JsonObject slot = new JsonObject();
            slot.addProperty("slot_no", i);
            slot.addProperty("empty", !s.slots.containsKey(i));
            if (s.slots.containsKey(i)) {
                JsonObject l = s.slots.get(i).deepCopy();
                l.addProperty("unit_price_text", str(l, "unit_price"));
                l.addProperty("origin_text", "自产");
                slot.add("listing", l);
            }
            slots.add(slot);
        }
        d.add("slots", slots);
        d.addProperty("can_open_slot", s.openSlots < intOf(c, "max_slots"));
        d.addProperty("slot_price_text", str(c, "slot_price"));
        JsonArray orders = new JsonArray();
        for (JsonObject o : s.orders) orders.add(o);
        d.add("recent_orders", orders);
        return d;
    }

    private void store(Map<String, JsonObject> stock, String key, String name, int n, int basePrice) {
        JsonObject g = stock.computeIfAbsent(key, k -> new JsonObject());
        for (JsonElement e : cfg.getAsJsonObject("craft").getAsJsonArray("recipes")) {
            if (key.equals("craft:" + intOf(e.getAsJsonObject(), "id"))) g.add("category", e.getAsJsonObject().get("category"));
        }
        g.addProperty("kind", "goods");
        g.addProperty("ref_key", key);
        g.addProperty("name", name);
        g.addProperty("base_price", basePrice);
        g.addProperty("quantity", intOf(g, "quantity") + n);
    }

    // ------------------------------------------------------------------ the mine and the workshop

    private JsonObject mine(GameServer.Account me, String route) {
        JsonObject c = cfg.getAsJsonObject("mine");
        Map<String, Integer> today = dugToday.computeIfAbsent(me.id, k -> new java.util.LinkedHashMap<>());
        if (!LocalDate.now().toString().equals(digDay.put(me.id, LocalDate.now().toString()))) today.clear();
        int used = today.getOrDefault("", 0);
        if (route.equals("dig")) {
            if (used >= intOf(c, "daily_limit")) return refuse("今日挖矿次数已用完");
            today.put("", ++used);
            JsonArray drops = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("rewards")) {
                JsonObject r = e.getAsJsonObject();
                int n = 0;
                for (int i = 0; i < intOf(c, "digs_per_action"); i++) if (random.nextInt(100) < intOf(r, "chance")) n++;
                if (n == 0) continue;
                today.merge(str(r, "item_name"), n, Integer::sum);
                treasures.computeIfAbsent(me.id, k -> new HashMap<>()).merge(str(r, "item_name"), n, Integer::sum);
                JsonObject d = new JsonObject();
                d.add("item_name", r.get("item_name"));
                d.addProperty("count", n);
                drops.add(d);
            }
            JsonObject d = new JsonObject();
            d.add("drops", drops);
            d.addProperty("remain_today", intOf(c, "daily_limit") - used);
            d.add("digs_per_action", c.get("digs_per_action"));
            return ok(d, drops.size() == 0 ? "这一铲什么也没挖到" : "挖到了宝物");
        }
        if (!route.equals("config")) return refuse("未知的矿场操作");
        JsonObject d = c.deepCopy();
        d.addProperty("remain_today", intOf(c, "daily_limit") - used);
        JsonArray td = new JsonArray();
        for (Map.Entry<String, Integer> e : today.entrySet()) {
            if (e.getKey().isEmpty()) continue;
            JsonObject x = new JsonObject();
            x.addProperty("item_name", e.getKey());
            x.addProperty("count", e.getValue());
            td.add(x);
        }
        d.add("today_drops", td);
        return ok(d, "灵脉矿场");
    }

    private JsonObject craft(GameServer.Account me, String route, JsonObject in) {
        Map<String, Integer> mats = treasures.computeIfAbsent(me.id, k -> new HashMap<>());
        int kind = intOf(in, "kind");
        if (route.equals("list")) {
            JsonArray zones = new JsonArray();
            JsonArray out = new JsonArray();
            Map<String, JsonObject> byZone = new java.util.LinkedHashMap<>();
            int total = 0;
            for (JsonElement e : cfg.getAsJsonObject("craft").getAsJsonArray("recipes")) {
                JsonObject r = e.getAsJsonObject().deepCopy();
                if (intOf(r, "kind") != kind) continue;
                total++;
                JsonObject z = byZone.computeIfAbsent(str(r, "zone"), k -> new JsonObject());
                z.add("zone", r.get("zone"));
                z.add("name", r.get("zone_name"));
                z.addProperty("count", intOf(z, "count") + 1);
                z.addProperty("hint", "用矿场挖到的宝物加工");
                if (kind == 2 && !str(r, "zone").equals(str(in, "selected_zone"))) continue;
                for (JsonElement m : r.getAsJsonArray("materials")) m.getAsJsonObject().addProperty("owned", mats.getOrDefault(str(m.getAsJsonObject(), "item_name"), 0));
                out.add(r);
            }
            for (JsonObject z : byZone.values()) zones.add(z);
            JsonObject d = new JsonObject();
            d.addProperty("silver", me.silver);
            d.add("zones", zones);
            d.addProperty("zone_total", total);
            d.add("list", out);
            return ok(d, "配方列表");
        }
        if (!route.equals("do")) return refuse("未知的合成操作");
        for (JsonElement e : cfg.getAsJsonObject("craft").getAsJsonArray("recipes")) {
            JsonObject r = e.getAsJsonObject();
            if (intOf(r, "id") != intOf(in, "recipe_id")) continue;
            int n = Math.max(1, intOr(in, "quantity", 1));
            for (JsonElement m : r.getAsJsonArray("materials")) {
                JsonObject x = m.getAsJsonObject();
                if (mats.getOrDefault(str(x, "item_name"), 0) < n * intOf(x, "amount")) return refuse(str(x, "item_name") + "不足");
            }
            if (!spend(me, "silver", (long) n * intOf(r, "cost_silver"), "合成：" + str(r, "name"))) return refuse("银两不足");
            for (JsonElement m : r.getAsJsonArray("materials")) mats.merge(str(m.getAsJsonObject(), "item_name"), -n * intOf(m.getAsJsonObject(), "amount"), Integer::sum);
            int made = n * intOf(r, "result_quantity");
            store(goods.computeIfAbsent(me.id, k -> new HashMap<>()), "craft:" + intOf(r, "id"), str(r, "name"), made, intOf(r, "base_price"));
            crafted.computeIfAbsent(me.id, k -> new HashMap<>()).merge(str(r, "name"), made, Integer::sum);
            JsonObject d = new JsonObject();
            d.addProperty("success", true);
            d.add("result_item_name", r.get("name"));
            d.addProperty("result_count", made);
            return ok(d, "合成成功：" + str(r, "name") + " ×" + made + "，已放入仓库");
        }
        return refuse("没有这个配方");
    }

    // ------------------------------------------------------------------ the palace

    private JsonObject palace(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("palace");
        JsonObject day = palaceDays.get(me.id);
        if (day == null || !str(day, "day").equals(LocalDate.now().toString())) {
            JsonObject fresh = new JsonObject();
            fresh.addProperty("day", LocalDate.now().toString());
            if (day != null) fresh.add("points", day.get("points"));
            if (day != null) fresh.add("last_face", day.get("last_face"));
            palaceDays.put(me.id, day = fresh);
        }
        JsonObject exam = c.getAsJsonObject("exam");
        JsonArray questions = exam.getAsJsonArray("questions");
        switch (route) {
            case "info": return ok(palaceInfo(me, day), "大唐皇宫");
            case "face": {
                if (day.has("face_mood_name")) return refuse("今天已经面过圣了，明日再来");
                JsonArray moods = c.getAsJsonArray("moods");
                int got = between(c.getAsJsonArray("face_reward"));
                day.add("face_mood_name", moods.get(random.nextInt(moods.size())));
                day.addProperty("last_face", got);
                earn(me, "silver", got, "面圣赏赐");
                return ok(palaceInfo(me, day), "皇上今日" + str(day, "face_mood_name") + "，赏你 " + got + " 银两");
            }
            case "visit": {
                String npc = str(in, "npc");
                JsonObject n = c.getAsJsonObject("npcs").getAsJsonObject(npc);
                if (n == null) return refuse("宫里没有这个人");
                if (!day.has("face_mood_name")) return refuse("请先面圣请安，再去拜访" + str(n, "name"));
                if (day.has(npc + "_done")) return refuse("今天已经拜访过" + str(n, "name") + "了");
                int got = between(n.getAsJsonArray("reward"));
                day.addProperty(npc + "_done", true);
                earn(me, "silver", got, "拜访" + str(n, "name"));
                return ok(palaceInfo(me, day), str(n, "name") + "与你相谈甚欢，赠你 " + got + " 银两");
            }
            case "exam": {
                JsonObject d = new JsonObject();
                if (intOf(day, "answered") >= intOf(exam, "count")) {
                    d.addProperty("done", true);
                    d.addProperty("message", "今天已经答完了，答对 " + intOf(day, "correct") + " 题");
                    return ok(d, "贡院");
                }
                d.add("question", question(day, exam));
                return ok(d, "贡院答题");
            }
            case "exam_answer": {
                if (intOf(day, "answered") >= intOf(exam, "count")) return refuse("今天已经答完了");
                JsonObject q = questions.get(intOr(day, "question", 0)).getAsJsonObject();
                boolean right = intOf(q, "answer") == intOr(in, "choice", -1);
                day.addProperty("answered", intOf(day, "answered") + 1);
                day.remove("question");
                String said;
                if (right) {
                    day.addProperty("correct", intOf(day, "correct") + 1);
                    day.addProperty("points", intOf(day, "points") + 1);
                    earn(me, "silver", intOf(exam, "reward"), "贡院答题");
                    said = "答对了！赏银 " + intOf(exam, "reward") + " 两";
                } else {
                    said = "答错了，正确答案是：" + q.getAsJsonArray("options").get(intOf(q, "answer")).getAsString();
                }
                JsonObject d = new JsonObject();
                d.addProperty("done", intOf(day, "answered") >= intOf(exam, "count"));
                if (!d.get("done").getAsBoolean()) d.add("next", question(day, exam));
                return ok(d, said);
            }
            case "buy": return refuse("购买官职需要授权用户身份");
            case "event_join": {
                for (JsonElement e : c.getAsJsonArray("events")) {
                    JsonObject ev = e.getAsJsonObject();
                    if (intOf(ev, "id") != intOf(in, "event_id")) continue;
                    String title = "「" + str(ev, "title") + "」";
                    if (day.has("event_" + intOf(ev, "id"))) return refuse("今天已经参与过" + title + "了，明日再来");
                    int amount = intOf(ev, "amount");
                    if (amount < 0 && !spend(me, str(ev, "coin"), -amount, "皇宫事件：" + str(ev, "title"))) return refuse(coinName(str(ev, "coin")) + "不足，参与" + title + "需要 " + -amount + " " + coinName(str(ev, "coin")));
                    if (amount > 0) earn(me, str(ev, "coin"), amount, "皇宫事件：" + str(ev, "title"));
                    day.addProperty("event_" + intOf(ev, "id"), true);
                    return ok(palaceInfo(me, day), "参与" + title + "：" + (amount < 0 ? "捐出 " + -amount : "获赏 " + amount) + " " + coinName(str(ev, "coin")));
                }
                return refuse("眼下没有这个事件");
            }
            default: return refuse("未知的皇宫操作");
        }
    }

    /** Today's current question (drawn once, kept until answered). */
    private JsonObject question(JsonObject day, JsonObject exam) {
        JsonArray questions = exam.getAsJsonArray("questions");
        if (!day.has("question")) day.addProperty("question", random.nextInt(questions.size()));
        JsonObject q = questions.get(intOf(day, "question")).getAsJsonObject();
        JsonObject x = new JsonObject();
        x.addProperty("index", intOf(day, "answered") + 1);
        x.add("total", exam.get("count"));
        x.add("question", q.get("question"));
        x.add("options", q.get("options"));
        return x;
    }

    private int between(JsonArray range) {
        return range.get(0).getAsInt() + random.nextInt(range.get(1).getAsInt() - range.get(0).getAsInt() + 1);
    }

    private JsonObject palaceInfo(GameServer.Account me, JsonObject day) {
        JsonObject c = cfg.getAsJsonObject("palace");
        JsonObject d = new JsonObject();
        d.addProperty("rank", 0);
        d.addProperty("rank_name", "白身（无官职）");
        d.addProperty("open_now", true);
        d.addProperty("auth_required", true);
        d.addProperty("auth_ok", false);
        d.addProperty("silver_balance", me.silver);
        JsonObject today = new JsonObject();
        today.addProperty("face_done", day.has("face_mood_name"));
        for (String npc : new String[]{"xuma", "qin", "cheng"}) today.addProperty(npc + "_done", day.has(npc + "_done"));
        if (day.has("face_mood_name")) today.add("face_mood_name", day.get("face_mood_name"));
        d.add("today", today);
        JsonObject last = new JsonObject();
        last.addProperty("income", intOf(day, "last_face"));
        d.add("last_face", last);
        JsonObject exam = new JsonObject();
        exam.addProperty("today_done", intOf(day, "answered") >= intOf(c.getAsJsonObject("exam"), "count"));
        exam.addProperty("today_correct", intOf(day, "correct"));
        exam.addProperty("today_answered", intOf(day, "answered"));
        exam.add("count", c.getAsJsonObject("exam").get("count"));
        exam.addProperty("points", intOf(day, "points"));
        d.add("exam", exam);
        d.add("ranks", c.getAsJsonArray("ranks"));
        JsonArray events = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("events")) {
            JsonObject ev = new JsonObject();
            for (String k : new String[]{"id", "title", "detail"}) ev.add(k, e.getAsJsonObject().get(k));
            ev.addProperty("joined", day.has("event_" + intOf(e.getAsJsonObject(), "id")));
            events.add(ev);
        }
        d.add("events", events);
        return d;
    }

    // ------------------------------------------------------------------ the money tree

    /** Shakes cost the tree's wood (held with the mine's treasures); each shake pays a random sum in the config's range. */
    private JsonObject moneyTree(GameServer.Account me, String route, JsonObject in) {
        JsonObject f = cfg.getAsJsonObject("moneytree").deepCopy();
        Map<String, Integer> held = treasures.computeIfAbsent(me.id, k -> new HashMap<>());
        String wood = str(f, "crop_name");
        JsonObject d = new JsonObject();
        if (route.equals("open_by_fruit")) {
            int times = Math.max(1, intOf(in, "times"));
            if (held.getOrDefault(wood, 0) < times * intOf(f, "cost")) return refuse(wood + "不足，摇 " + times + " 次需要 " + times * intOf(f, "cost") + " 根");
            held.merge(wood, -times * intOf(f, "cost"), Integer::sum);
            long got = 0;
            for (int i = 0; i < times; i++) got += intOf(f, "reward_min") + random.nextInt(intOf(f, "reward_max") - intOf(f, "reward_min") + 1);
            earn(me, "silver", got, "摇钱树");
            d.addProperty("silver", got);
            d.addProperty("fruit_left", held.get(wood));
            d.addProperty("silver_balance", me.silver);
            return ok(d, "摇了 " + times + " 次，金叶子落了一地");
        }
        if (!route.equals("info")) return refuse("未知的摇钱树操作");
        f.addProperty("have", held.getOrDefault(wood, 0));
        d.add("fruit", f);
        d.addProperty("silver_balance", me.silver);
        return ok(d, "摇钱树");
    }

    // ------------------------------------------------------------------ robot cat, the warehouse's bag, redeem

    /** The robot cat is free to claim; working is for authorised members only, which no account is here. */
    private JsonObject machineCat(GameServer.Account me, String route, JsonObject in) {
        JsonObject cat = robotCats.get(me.id);
        switch (route) {
            case "claim": {
                if (cat != null) return refuse("你已经领取过机器猫了");
                cat = new JsonObject();
                cat.addProperty("id", nextId++);
                cat.addProperty("food_name", "机器猫");
                cat.addProperty("working", 0);
                robotCats.put(me.id, cat);
                return ok(cat, "领取成功：机器猫已到家");
            }
            case "toggle": {
                if (cat == null) return refuse("还没有机器猫，请先领取");
                if (intOf(in, "working") == 1) return refuse("机器猫为授权会员专属，开通授权后才能开启");
                cat.addProperty("working", 0);
                return ok(cat, "机器猫已暂停");
            }
            default: {
                JsonArray a = new JsonArray();
                if (cat != null) a.add(cat);
                return ok(a, "我的机器猫");
            }
        }
    }

    /** The warehouse's bag: what the workshop made and the mine's treasures, sold back at nine tenths. */
    private JsonObject bag(GameServer.Account me, String route, JsonObject in) {
        if (!route.equals("bag") && !route.equals("sell")) return null;
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject g : goods.getOrDefault(me.id, new HashMap<>()).values()) {
            JsonObject x = new JsonObject();
            x.addProperty("id", Integer.parseInt(str(g, "ref_key").substring(6)));
            x.add("item_name", g.get("name"));
            x.add("count", g.get("quantity"));
            x.add("price", g.get("base_price"));
            x.add("category", g.get("category"));
            all.add(x);
        }
        JsonArray rewards = cfg.getAsJsonObject("mine").getAsJsonArray("rewards");
        Map<String, Integer> mats = treasures.computeIfAbsent(me.id, k -> new HashMap<>());
        for (int i = 0; i < rewards.size(); i++) {
            JsonObject r = rewards.get(i).getAsJsonObject();
            JsonObject x = new JsonObject();
            x.addProperty("id", 1000 + i);
            x.add("item_name", r.get("item_name"));
            x.addProperty("count", mats.getOrDefault(str(r, "item_name"), 0));
            x.add("price", r.get("price"));
            x.addProperty("category", "材料");
            all.add(x);
        }
        if (route.equals("bag")) {
            JsonObject d = new JsonObject();
            d.add("list", list(all, new JsonObject()));
            return ok(d, "仓库");
        }
        int n = intOf(in, "quantity");
        for (JsonObject x : all) {
            if (intOf(x, "id") != intOf(in, "user_item_id")) continue;
            if (n < 1 || n > intOf(x, "count")) return refuse("数量不足");
            long got = (long) n * intOf(x, "price") * 9 / 10;
            if (intOf(x, "id") >= 1000) mats.merge(str(x, "item_name"), -n, Integer::sum);
            else store(goods.get(me.id), "craft:" + intOf(x, "id"), str(x, "item_name"), -n, intOf(x, "price"));
            goods.getOrDefault(me.id, new HashMap<>()).values().removeIf(g -> intOf(g, "quantity") <= 0);
            earn(me, "silver", got, "仓库卖出：" + str(x, "item_name"));
            return ok(new JsonObject(), "卖出 " + str(x, "item_name") + " ×" + n + "，获得 " + got + " 银两");
        }
        return refuse("仓库里没有这件物品");
    }

    // ------------------------------------------------------------------ gifts

    /** Gifts from the data file's catalogue, paid by the sender and kept in the receiver's warehouse, sold back at nine tenths. */
    private JsonObject gift(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("gifts");
        switch (route) {
            case "giftable": {
                JsonObject d = new JsonObject();
                d.add("catalog", c.get("catalog"));
                return ok(d, "可赠送的礼物");
            }
            case "send": {
                JsonObject g = catalogGift(intOf(in, "catalog_gift_id"));
                GameServer.Account to = server.account(intOf(in, "target_ref"));
                int n = intOf(in, "count");
                if (g == null) return refuse("没有这个礼物");
                if (to == null) return refuse("找不到该玩家");
                if (to == me) return refuse("不能给自己送礼物");
                if (n < 1) return refuse("赠送数量至少 1 个");
                String coin = str(g, "currency");
                long cost = (long) n * intOf(g, "price");
                if (!spend(me, coin, cost, "赠送礼物：" + str(g, "name") + " ×" + n)) return refuse(coinName(coin) + "不足，赠送需要 " + cost + " " + coinName(coin));
                gifts.computeIfAbsent(to.id, k -> new HashMap<>()).merge(intOf(g, "gift_id"), n, Integer::sum);
                String scene = c.getAsJsonObject("scenes").has(str(in, "scene")) ? str(c.getAsJsonObject("scenes"), str(in, "scene")) : "赠送";
                giftLog(me, "sent", to, g, n, scene);
                giftLog(to, "received", me, g, n, scene);
                JsonObject notice = new JsonObject();
                notice.addProperty("id", ++announced);
                notice.addProperty("text", me.username + " 送给你 " + str(g, "name") + " ×" + n);
                to.pendingAudio.add(notice);
                if (intOf(g, "broadcast") == 1) server.broadcast(Minigames.obj("title", "全服礼物", "content", me.username + " 送给 " + to.username
                    + " " + str(g, "name") + " ×" + n, "sender_name", me.username, "sender_type", "user"));
                return ok(new JsonObject(), "赠送成功：" + str(g, "name") + " ×" + n + " 已送给 " + to.username + "，花费 " + cost + " " + coinName(coin));
            }
            case "logs": {
                JsonObject d = new JsonObject();
                for (String way : new String[]{"received", "sent"}) {
                    List<JsonObject> rows = new ArrayList<>();
                    for (JsonObject r : giftLogs.getOrDefault(me.id, new ArrayList<>())) if (way.equals(str(r, "direction"))) rows.add(r);
                    d.add(way, list(rows, in));
                }
                return ok(d, "礼物收支");
            }
            case "sell": {
                JsonObject g = catalogGift(intOf(in, "id"));
                int n = intOf(in, "count"), have = gifts.getOrDefault(me.id, new HashMap<>()).getOrDefault(intOf(in, "id"), 0);
                if (g == null || have == 0) return refuse("仓库里没有这件礼物");
                if (n < 1 || n > have) return refuse("数量不足");
                gifts.get(me.id).put(intOf(in, "id"), have - n);
                long got = (long) n * intOf(g, "price") * 9 / 10;
                earn(me, str(g, "currency"), got, "出售礼物：" + str(g, "name"));
                return ok(new JsonObject(), "卖出 " + str(g, "name") + " ×" + n + "，获得 " + got + " " + coinName(str(g, "currency")));
            }
            default: return null;
        }
    }

    /** 鲜花好感: each flower sent as a gift gives the data file's affinity (flower_affinity, by gift name) with the player who got it. */
    private JsonObject flowerAffinity(GameServer.Account me) {
        JsonObject per = data("flower_affinity");
        Map<String, Integer> byPeer = new java.util.LinkedHashMap<>();
        for (JsonObject r : giftLogs.getOrDefault(me.id, new ArrayList<>())) {
            if ("sent".equals(str(r, "direction")) && per.has(str(r, "item_name"))) byPeer.merge(str(r, "peer_name"), intOf(r, "count_arrived") * intOf(per, str(r, "item_name")), Integer::sum);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : byPeer.entrySet()) {
            JsonObject x = new JsonObject();
            x.addProperty("target_name", e.getKey());
            x.addProperty("value", e.getValue());
            list.add(x);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d, list.size() == 0 ? "还没有送过鲜花，赠送鲜花可增加好感" : "鲜花好感");
    }

    /** Money-tree wood that grew in the forest (Farms' harvest), held with the mine's treasures where the tree takes it. */
    void moneyTreeWood(GameServer.Account me, int n) {
        treasures.computeIfAbsent(me.id, k -> new HashMap<>()).merge(str(cfg.getAsJsonObject("moneytree"), "crop_name"), n, Integer::sum);
    }

    private JsonObject catalogGift(int id) {
        for (JsonElement e : cfg.getAsJsonObject("gifts").getAsJsonArray("catalog")) if (intOf(e.getAsJsonObject(), "gift_id") == id) return e.getAsJsonObject();
        return null;
    }

    private void giftLog(GameServer.Account who, String way, GameServer.Account peer, JsonObject g, int n, String scene) {
        JsonObject r = new JsonObject();
        r.addProperty("direction", way);
        r.add("item_name", g.get("name"));
        r.addProperty("count_sent", n);
        r.addProperty("count_arrived", n);
        r.addProperty("peer_name", peer.username);
        r.addProperty("scene_label", scene);
        r.addProperty("create_time", now());
        giftLogs.computeIfAbsent(who.id, k -> new ArrayList<>()).add(0, r);
    }

    /**
     * The warehouse in one reply, which its screen asks first: the lists that the areas' own routes give
     * (asked of the server's areas), and the gifts received.
     */
    private JsonObject warehouse(GameServer.Account me) {
        JsonObject d = new JsonObject();
        String[][] parts = {{"treasure", "api/arena/bag", "list"}, {"produce", "api/produce", ""}, {"seeds", "api/crop/list", ""},
            {"farm_items", "api/my/items", ""}, {"cats", "api/my/cats", ""}, {"pets", "api/my/pets", ""}, {"trade_goods", "api/shop/trade_goods", "goods"}};
        JsonObject in = new JsonObject();
        in.addProperty("zone", "farm");
        for (String[] p : parts) {
            for (Area a : server.areas) {
                JsonObject r = a.handle(me, "GET", p[1], in, new int[1]);
                if (r == null) continue;
                JsonElement x = r.get("data");
                if (!p[2].isEmpty() && x != null && x.isJsonObject()) x = x.getAsJsonObject().get(p[2]);
                d.add(p[0], x != null && x.isJsonArray() ? x : new JsonArray());
                break;
            }
        }
        JsonArray received = new JsonArray();
        for (Map.Entry<Integer, Integer> e : gifts.getOrDefault(me.id, new HashMap<>()).entrySet()) {
            JsonObject g = catalogGift(e.getKey());
            JsonObject x = new JsonObject();
            x.addProperty("id", e.getKey());
            x.add("name", g.get("name"));
            x.addProperty("count", e.getValue());
            x.add("price", g.get("price"));
            x.add("currency", g.get("currency"));
            received.add(x);
        }
        d.add("received_gifts", received);
        return ok(d, "玩家仓库");
    }

    private JsonObject redeem(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("redeem");
        Set<String> used = redeemed.computeIfAbsent(me.id, k -> new HashSet<>());
        switch (route) {
            case "exchange": {
                String code = str(in, "code").toUpperCase(java.util.Locale.ROOT);
                for (JsonElement e : c.getAsJsonArray("codes")) {
                    JsonObject x = e.getAsJsonObject();
                    if (!str(x, "code").equals(code)) continue;
                    if (!used.add(code)) return refuse("该兑换码已经兑换过了");
                    earn(me, str(x, "reward_type"), intOf(x, "amount"), "兑换码：" + code);
                    return ok(new JsonObject(), "兑换成功：获得 " + str(x, "reward_name") + " ×" + intOf(x, "amount"));
                }
                return refuse("兑换码无效");
            }
            case "my_codes": {
                List<JsonObject> mine = new ArrayList<>();
                for (JsonElement e : c.getAsJsonArray("codes")) {
                    JsonObject x = e.getAsJsonObject();
                    for (JsonElement m : c.getAsJsonArray("my_codes")) if (m.getAsString().equals(str(x, "code")) && !used.contains(str(x, "code"))) mine.add(x);
                }
                return ok(list(mine, in), "我的兑换券");
            }
            case "g2s_config": {
                JsonObject d = new JsonObject();
                for (String k : new String[]{"rate", "min_gold", "max_gold"}) d.add(k, c.get(k));
                d.addProperty("gold_balance", me.gold);
                d.addProperty("enabled", true);
                return ok(d, "金币兑换银两");
            }
            case "gold_to_silver": {
                int gold = intOf(in, "gold");
                if (gold < intOf(c, "min_gold") || gold > intOf(c, "max_gold")) return refuse("单次可兑换 " + intOf(c, "min_gold") + " 到 " + intOf(c, "max_gold") + " 金币");
                if (!spend(me, "gold", gold, "金币兑换银两")) return refuse("金币不足");
                earn(me, "silver", (long) gold * intOf(c, "rate"), "金币兑换银两");
                JsonObject d = new JsonObject();
                d.addProperty("gold_balance", me.gold);
                d.addProperty("silver_balance", me.silver);
                return ok(d, "兑换成功：" + gold + " 金币换得 " + (long) gold * intOf(c, "rate") + " 银两");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ what the rank boards read (Minigames)

    /** The account's value on a board of the home (outfit: seconds worn this week; house: its tier; shop: the street's revenue; gifts sent or received; "craft:" + an item's name: how many were made), -1 for another board. */
    long rankValue(GameServer.Account a, String kind) {
        switch (kind) {
            case "outfit": return wardrobes.containsKey(a.id) ? weekWorn(wardrobes.get(a.id)) : 0;
            case "house": return houses.containsKey(a.id) ? houses.get(a.id).level : 0;
            case "shop": return shops.containsKey(a.id) ? shops.get(a.id).revenue : 0;
            case "gift_send": case "gift_recv": {
                long n = 0;
                for (JsonObject r : giftLogs.getOrDefault(a.id, new ArrayList<>())) if (str(r, "direction").equals(kind.equals("gift_send") ? "sent" : "received")) n += intOf(r, "count_arrived");
                return n;
            }
            default: return kind.startsWith("craft:") ? crafted.getOrDefault(a.id, new HashMap<>()).getOrDefault(kind.substring(6), 0) : -1;
        }
    }

    /** The name that a board shows beside the player: the suit worn, the house's, the shop's; empty for none. */
    String rankName(GameServer.Account a, String kind) {
        Wardrobe w = wardrobes.get(a.id);
        if (kind.equals("outfit") && w != null) for (JsonObject o : w.owned) if (intOf(o, "own_id") == w.active) return str(o, "suit_name");
        if (kind.equals("house") && houses.containsKey(a.id) && level(houses.get(a.id).level) != null) return str(level(houses.get(a.id).level), "name");
        if (kind.equals("shop") && shops.containsKey(a.id)) return shops.get(a.id).name;
        return "";
    }
}
