/*
 * Serves the farm lands, shops, ranch, guard pets and fish pond from one in-memory Home per
 * player. The Home is made on first touch with start_plots plots in each of the four zones and
 * start_slots ranch slots. `handle` tries the guard-pet routes and then the land routes for
 * three-part paths whose middle part is a zone (or the ranch for pets); after that come the ranch
 * paths, the pond paths and finally the fixed paths, and a null result means the path is not
 * handled here. Time-driven state is worked out only when it is read: a plot ripens when the clock
 * passes `ripeAt`, and `grow` catches an animal up by whole cycles. A thief's id is kept per plot
 * or per animal so the same player cannot take twice. That mark goes away when the plot is
 * replaced on harvest or when the animal finishes a new cycle or is collected. Before any goods
 * move, the owner's guard pet of that zone gets a chance to catch the thief and fine them instead.
 */
package com.lanterel.stub.server;

import static com.lanterel.stub.server.GameServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * STAND-IN of the game server (which can't be had): the farm lands (farm, orchard, garden, forest), crop, item and pet shops, the ranch, guard and zone pets, the fish pond, visiting and stealing.
 * Plain and in memory, answered from the data file's section "farms" and the wallet. Crops ripen
 * and animals and fish grow on the data file's times (seconds); a ripe plot or an animal's stock
 * can be stolen once by each other player, for the data file's share, and the owner's records
 * show it; a fed guard pet of the zone may catch the thief, who then pays a fine to the owner.
 * The warehouse buys seeds, farm items, pet food and medicine back at nine tenths of their price.
 */
final class Farms extends Area {
    private static final String[] ZONES = {"farm", "orchard", "garden", "forest"};
    private final JsonObject cfg = data("farms");
    private final Map<Integer, Home> homes = new HashMap<>();
    private final Random random = new Random();
    private int nextAnimalId = 1;
    private int nextPetId = 1;

    /** One plot of a zone: the crop, when it ripens, the care given and who stole from it. */
    private static final class Plot {
        int slot;
        JsonObject crop;
        long ripeAt;
        boolean glue, fert, pest;
        int bonus, stolen;
        final Set<Integer> thieves = new HashSet<>();
    }

    private static final class Zone {
        int level = 1, xp;
        final List<Plot> plots = new ArrayList<>();
    }

    /** One animal in a ranch slot: hunger and cleanliness fall by a cycle; its stock waits to be collected. */
    private static final class Animal {
        int id, slot, hunger = 100, clean = 100, stock;
        JsonObject kind;
        long cycleStart = System.currentTimeMillis();
        final Set<Integer> thieves = new HashSet<>();
    }

    /** A fry in the pond. */
    private static final class Fish {
        String type;
        long matureAt;
    }

    /** A guard pet of a zone: fed until a time; once it has gone hungry it is sick until cured. */
    private static final class Pet {
        int id;
        String zone;
        JsonObject kind;
        long fedUntil;
        boolean sick;
    }

    /** One player's farms, bag and pond. */
    private static final class Home {
        final Map<String, Zone> zones = new HashMap<>();
        final Map<Integer, Integer> seeds = new HashMap<>();
        final Map<Integer, Integer> produce = new LinkedHashMap<>();
        final Map<String, Integer> items = new LinkedHashMap<>();
        final List<JsonObject> stolen = new ArrayList<>();
        int ranchLevel = 1, ranchXp, slots;
        final List<Animal> animals = new ArrayList<>();
        int pondLevel = 1, pondExp, temp = 24, water = 3, waterTool, medicine;
        /** Silver that the farms', ranch's and pond's produce sold for, by day (the home board's). */
        final Map<String, Long> income = new HashMap<>();
        final List<Fish> pond = new ArrayList<>();
        final Map<String, Integer> freshFish = new LinkedHashMap<>();
        /** The grill's chain: bought fresh fish → slices → raw skewers → grilled skewers; the kitchen's spice and dishes. */
        int freshBought, bamboo, beer, slices, rawSkewers, grilled;
        boolean grill;
        final Map<String, Integer> spice = new LinkedHashMap<>();
        final Map<String, Integer> dishes = new LinkedHashMap<>();
        final Set<String> hybrids = new java.util.LinkedHashSet<>();
        final List<JsonObject> events = new ArrayList<>();
        boolean beehive;
        final List<Pet> pets = new ArrayList<>();
    }

    Farms(GameServer server) {
        super(server);
    }

    /** The account's value on a board of the farms (the three levels, today's produce income), 0 for one who never farmed. */
    long rankValue(GameServer.Account a, String kind) {
        Home h = homes.get(a.id);
        if (h == null) return 0;
        if (kind.equals("farm_level")) return h.zones.get("farm").level;
        if (kind.equals("ranch_level")) return h.ranchLevel;
        return kind.equals("fishpond_level") ? h.pondLevel : h.income.getOrDefault(java.time.LocalDate.now().toString(), 0L);
    }

    private Home home(GameServer.Account a) {
        return homes.computeIfAbsent(a.id, k -> {
            Home h = new Home();
            for (String z : ZONES) {
                Zone zone = new Zone();
                for (int i = 1; i <= intOf(cfg.getAsJsonObject("land"), "start_plots"); i++) zone.plots.add(plot(i));
                h.zones.put(z, zone);
            }
            h.slots = intOf(cfg.getAsJsonObject("ranch"), "start_slots");
            return h;
        });
    }

    private static Plot plot(int slot) {
        Plot p = new Plot();
        p.slot = slot;
        return p;
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        String[] part = path.split("/");
        if (part.length == 3 && (java.util.Arrays.asList(ZONES).contains(part[1]) || "ranch".equals(part[1]))) {
            JsonObject r = pets(me, part[1], part[2].replace('_', '-'), in);
            if (r != null) return r;
        }
        if (part.length == 3 && java.util.Arrays.asList(ZONES).contains(part[1])) {
            JsonObject r = land(me, part[1], part[2], in);
            if (r != null) return r;
        }
        if (path.startsWith("api/ranch/") || path.equals("api/upgrade/slot") || path.equals("api/batch/upgrade_luxury")) return ranch(me, path, in);
        if (path.startsWith("api/fishpond/")) return pond(me, path.substring(13), in);
        switch (path) {
            case "api/crop/list": return cropList(me, in.has("zone") ? str(in, "zone") : "farm");
            case "api/buy/seed": return buySeed(me, in);
            case "api/farm/items": return ok(cfg.getAsJsonArray("items"), "道具列表");
            case "api/buy/item": return buyItem(me, in);
            case "api/my/items": return myItems(me);
            case "api/produce": return produce(me);
            case "api/sell": return sell(me, in);
            case "api/sell/home": return sellHome(me, in);
            case "api/steal": return steal(me, "farm", in);
            case "api/farm/help": return help(me, "farm", in);
            case "api/home/neighbors": return players(me, "", str(in, "mode"));
            case "api/home/search_users": return players(me, str(in, "keyword"), "");
            case "api/home/visit": return visit(me, intOf(in, "visited_user_id"), str(in, "mode"));
            case "api/visit/records": return records(me, "farm");
            case "api/my/pets": return pets(me, "farm", "my-pets", in);
            case "api/feed/pet": return pets(me, "farm", "feed-pet", in);
            case "api/cure/pet": return pets(me, "farm", "cure-pet", in);
            case "api/release/pet": return pets(me, "farm", "release-pet", in);
            case "api/pet/foods": return ok(cfg.getAsJsonArray("pet_foods"), "狗粮");
            case "api/pet/medicines": return ok(cfg.getAsJsonArray("pet_medicines"), "宠物药");
            case "api/buy/pet_food": return buyPetGoods(me, "pet_food", intOf(in, "food_id"), intOr(in, "quantity", 1));
            case "api/buy/pet_medicine": return buyPetGoods(me, "pet_medicine", intOf(in, "medicine_id"), intOr(in, "quantity", 1));
            case "api/garden/beehive": return beehive(me, false);
            case "api/garden/beehive_buy": return beehive(me, true);
            case "api/garden/hybrids": return named(home(me).hybrids, "hybrid_name", "杂交图鉴");
            case "api/forest/events": return ok(listOf(home(me).events), "获取成功");
            default: return null;
        }
    }

    // ------------------------------------------------------------------ lands

    private JsonObject zoneCfg() {
        return cfg.getAsJsonObject("land");
    }

    private JsonObject crop(int id) {
        for (JsonElement e : cfg.getAsJsonArray("crops")) if (intOf(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    private int maxPlots(Zone z) {
        return intOf(zoneCfg(), "base_plots") + intOf(zoneCfg(), "plots_per_level") * z.level;
    }

    private int nextPlotCost(Zone z) {
        return intOf(zoneCfg(), "plot_price") + intOf(zoneCfg(), "plot_price_step") * (z.plots.size() - intOf(zoneCfg(), "start_plots"));
    }

    private static boolean ripe(Plot p) {
        return p.crop != null && System.currentTimeMillis() >= p.ripeAt;
    }

    private static int remaining(Plot p) {
        return (int) Math.max(0, (p.ripeAt - System.currentTimeMillis() + 999) / 1000);
    }

    private int output(Plot p) {
        return intOf(p.crop, "yield") + p.bonus;
    }

    private int stealable(Plot p) {
        return Math.max(1, output(p) * intOf(cfg, "steal_percent") / 100);
    }

    private JsonObject plotJson(Plot p) {
        JsonObject o = new JsonObject();
        o.addProperty("slot", p.slot);
        o.addProperty("status", p.crop == null ? 0 : 1);
        if (p.crop == null) return o;
        o.addProperty("crop_id", intOf(p.crop, "id"));
        o.addProperty("crop_name", str(p.crop, "name"));
        o.addProperty("ready", ripe(p));
        o.addProperty("remaining", remaining(p));
        o.addProperty("glue_applied", p.glue);
        o.addProperty("fertilizer_applied", p.fert);
        o.addProperty("pesticide_applied", p.pest);
        o.addProperty("water_ready", !p.glue);
        o.addProperty("fertilize_ready", !p.fert);
        o.addProperty("medicine_ready", !p.pest);
        return o;
    }

    private JsonObject zoneJson(Zone z) {
        JsonObject o = zoneCfg().deepCopy();
        for (String k : new String[]{"start_plots", "plot_price", "plot_price_step"}) o.remove(k);
        o.addProperty("level", z.level);
        o.addProperty("xp", z.xp);
        o.addProperty("xp_next", z.level * intOf(cfg, "xp_per_level"));
        o.addProperty("owned", z.plots.size());
        o.addProperty("next_plot_cost", nextPlotCost(z));
        o.addProperty("is_authorized", false);
        return o;
    }

    private void gainXp(Zone z, int xp) {
        z.xp += xp;
        while (z.xp >= z.level * intOf(cfg, "xp_per_level")) z.xp -= z.level++ * intOf(cfg, "xp_per_level");
    }

    private Plot plotAt(Zone z, int slot) {
        for (Plot p : z.plots) if (p.slot == slot) return p;
        return null;
    }

    private JsonObject land(GameServer.Account me, String zoneName, String action, JsonObject in) {
        Home h = home(me);
        Zone z = h.zones.get(zoneName);
        Plot p = plotAt(z, intOf(in, "slot"));
        switch (action) {
            case "plots": {
                JsonObject d = new JsonObject();
                d.add(zoneName, zoneJson(z));
                JsonArray a = new JsonArray();
                for (Plot q : z.plots) a.add(plotJson(q));
                d.add("plots", a);
                return ok(d, "土地列表");
            }
            case "buy-plot": {
                if (z.plots.size() >= maxPlots(z)) return refuse("已达 Lv." + z.level + " 上限，升级后可购买更多土地");
                int cost = nextPlotCost(z);
                if (!spend(me, "silver", cost, "购买土地")) return refuse("银两不足");
                z.plots.add(plot(z.plots.size() + 1));
                return ok(zoneJson(z), "购买成功：土地" + z.plots.size() + "，花费 " + cost + " 银两");
            }
            case "plant": return plant(h, z, zoneName, p, intOf(in, "crop_id"));
            case "batch-plant": {
                int n = 0;
                String why = "没有空闲土地可种植";
                for (Plot q : z.plots) {
                    if (q.crop != null) continue;
                    JsonObject r = plant(h, z, zoneName, q, intOf(in, "crop_id"));
                    if (r.get("success").getAsBoolean()) n++;
                    else {
                        why = str(r, "message");
                        break;
                    }
                }
                return n > 0 ? ok(obj("count", n), "批量种植完成：种下 " + n + " 块") : refuse(why);
            }
            case "harvest": {
                if (p == null || p.crop == null) return refuse("这块地没有作物");
                if (!ripe(p)) return refuse("作物还没成熟，还需 " + remaining(p) + " 秒");
                return ok(obj("count", harvest(me, h, z, zoneName, p)), "收获成功");
            }
            case "batch-harvest": {
                int plots = 0, total = 0;
                for (Plot q : z.plots) {
                    if (!ripe(q)) continue;
                    total += harvest(me, h, z, zoneName, q);
                    plots++;
                }
                return plots > 0 ? ok(obj("count", plots), "收获 " + plots + " 块地，共 " + total + " 个收成，已放入仓库") : refuse("没有已成熟可收获的土地");
            }
            case "uproot": {
                if (p == null || p.crop == null) return refuse("这块地没有作物");
                z.plots.set(z.plots.indexOf(p), plot(p.slot));
                return ok(obj("slot", p.slot), "已铲除");
            }
            case "apply-glue": return water(me, p, false);
            case "apply-item": return applyItem(h, p, str(in, "item_type"), false);
            case "batch-apply": {
                String type = str(in, "item_type");
                int n = 0;
                for (Plot q : z.plots) {
                    if (q.crop == null || ripe(q)) continue;
                    JsonObject r = "glue".equals(type) ? water(me, q, false) : applyItem(h, q, type, false);
                    if (r.get("success").getAsBoolean()) n++;
                }
                return ok(obj("count", n), "处理 " + n + " 块地");
            }
            case "upgrade-plot":
            case "batch-upgrade-black-land":
                return refuse("升级为授权（钻石会员）专属功能，请先购买授权");
            case "steal-targets": return stealTargets(me, zoneName);
            case "steal": return steal(me, zoneName, in);
            case "steal-records": return records(me, zoneName);
            case "onekey": return oneKey(me, zoneName, in);
            default: return null;
        }
    }

    private JsonObject plant(Home h, Zone z, String zoneName, Plot p, int cropId) {
        JsonObject c = crop(cropId);
        if (p == null) return refuse("没有这块土地");
        if (p.crop != null) return refuse("这块地已经种了「" + str(p.crop, "name") + "」");
        if (c == null || !zoneName.equals(str(c, "zone"))) return refuse("没有这种种子");
        if (intOf(c, "level_req") > z.level) return refuse("需要 " + intOf(c, "level_req") + " 级才能种「" + str(c, "name") + "」");
        if (h.seeds.getOrDefault(cropId, 0) <= 0) return refuse("背包没有「" + str(c, "name") + "」种子，请先购买");
        h.seeds.merge(cropId, -1, Integer::sum);
        p.crop = c;
        p.ripeAt = System.currentTimeMillis() + intOf(c, "grow_seconds") * 1000L;
        return ok(plotJson(p), "种植成功：「" + str(c, "name") + "」" + intOf(c, "grow_seconds") + " 秒后成熟");
    }

    /** Harvests a ripe plot into the warehouse (less what was stolen); returns the count. */
    private int harvest(GameServer.Account me, Home h, Zone z, String zoneName, Plot p) {
        int got = Math.max(0, output(p) - p.stolen);
        if ("forest".equals(zoneName)) {
            JsonArray events = cfg.getAsJsonArray("forest_events");
            JsonObject e = events.get(random.nextInt(events.size())).getAsJsonObject();
            got += intOf(e, "bonus");
            JsonObject rec = obj("message", now() + " 土地" + p.slot + "「" + str(p.crop, "name") + "」" + str(e, "message"));
            h.events.add(0, rec);
            moneyTrees(me, h, p, got);
        }
        if ("garden".equals(zoneName)) {
            for (JsonElement e : cfg.getAsJsonArray("hybrids")) {
                JsonObject hy = e.getAsJsonObject();
                for (Plot n : z.plots) {
                    if (n.crop == null || Math.abs(n.slot - p.slot) != 1) continue;
                    int a = intOf(p.crop, "id"), b = intOf(n.crop, "id");
                    if (a == intOf(hy, "a") && b == intOf(hy, "b") || a == intOf(hy, "b") && b == intOf(hy, "a")) h.hybrids.add(str(hy, "name"));
                }
            }
            if (h.beehive) got += got * (intOf(cfg.getAsJsonObject("beehive"), "yield_mult") - 100) / 100;
        }
        h.produce.merge(intOf(p.crop, "id"), got, Integer::sum);
        gainXp(z, intOf(p.crop, "xp"));
        z.plots.set(z.plots.indexOf(p), plot(p.slot));
        return got;
    }

    /**
     * Each tree harvested in the forest grows into a money tree by the data file's chance
     * (forest_moneytree): its wood goes where the home's money tree takes it, and the forest's events say so.
     */
    private void moneyTrees(GameServer.Account me, Home h, Plot p, int trees) {
        int n = 0, chance = intOf(data("forest_moneytree"), "chance");
        for (int i = 0; i < trees; i++) if (random.nextInt(100) < chance) n++;
        if (n == 0) return;
        for (Area a : server.areas) if (a instanceof Homes) ((Homes) a).moneyTreeWood(me, n);
        h.events.add(0, obj("message", now() + " 土地" + p.slot + "「" + str(p.crop, "name") + "」长出 " + n + " 棵摇钱树，摇钱树木材 +" + n));
    }

    /** Watering: costs glue_cost (free for a helper), takes a share off the time left. */
    private JsonObject water(GameServer.Account payer, Plot p, boolean help) {
        if (p == null || p.crop == null) return refuse("这块地没有作物");
        if (ripe(p)) return refuse("作物已成熟，无需浇水");
        if (p.glue) return refuse("这块地已经浇过水了");
        if (!help && !spend(payer, "silver", intOf(zoneCfg(), "glue_cost"), "浇水")) return refuse("银两不足");
        p.glue = true;
        p.ripeAt -= (p.ripeAt - System.currentTimeMillis()) * intOf(cfg, "care_speedup_percent") / 100;
        return ok(plotJson(p), "浇水成功，成熟时间缩短");
    }

    /** Fertiliser or pesticide from the bag (a helper's own bag): shortens and adds one to the yield. */
    private JsonObject applyItem(Home bag, Plot p, String type, boolean help) {
        if (p == null || p.crop == null) return refuse("这块地没有作物");
        if (ripe(p)) return refuse("作物已成熟，无需" + ("fertilizer".equals(type) ? "施肥" : "打药"));
        boolean fert = "fertilizer".equals(type);
        if (fert ? p.fert : p.pest) return refuse(fert ? "这块地已经施过肥了" : "这块地已经打过药了");
        if (!help) {
            if (bag.items.getOrDefault(type, 0) <= 0) return refuse("背包没有" + (fert ? "化肥" : "农药") + "，请先到道具商店购买");
            bag.items.merge(type, -1, Integer::sum);
        }
        if (fert) {
            p.fert = true;
            p.ripeAt -= (p.ripeAt - System.currentTimeMillis()) * intOf(cfg, "care_speedup_percent") / 100;
        } else {
            p.pest = true;
        }
        p.bonus++;
        return ok(plotJson(p), fert ? "施肥成功，产量 +1" : "打药成功，产量 +1");
    }

    private JsonObject cropList(GameServer.Account me, String zone) {
        JsonArray a = new JsonArray();
        for (JsonElement e : cfg.getAsJsonArray("crops")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            if (!zone.equals(str(c, "zone"))) continue;
            c.addProperty("growth_time", (intOf(c, "grow_seconds") + 59) / 60);
            c.addProperty("my_seed", home(me).seeds.getOrDefault(intOf(c, "id"), 0));
            a.add(c);
        }
        JsonObject r = ok(a, "种子列表");
        r.addProperty("is_authorized", false);
        return r;
    }

    private JsonObject buySeed(GameServer.Account me, JsonObject in) {
        JsonObject c = crop(intOf(in, "crop_id"));
        int q = intOr(in, "quantity", 1);
        if (c == null) return refuse("没有这种种子");
        if (q < 1) return refuse("数量无效");
        if (!spend(me, "silver", (long) intOf(c, "seed_price") * q, "购买种子 " + str(c, "name") + " ×" + q)) return refuse("银两不足");
        home(me).seeds.merge(intOf(c, "id"), q, Integer::sum);
        return ok(obj("my_seed", home(me).seeds.get(intOf(c, "id"))), "购买成功：「" + str(c, "name") + "」种子 ×" + q);
    }

    private JsonObject buyItem(GameServer.Account me, JsonObject in) {
        String type = str(in, "item_type");
        int q = intOr(in, "quantity", 1);
        for (JsonElement e : cfg.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            if (!type.equals(str(it, "item_type"))) continue;
            if (q < 1) return refuse("数量无效");
            if (!spend(me, "silver", (long) intOf(it, "price") * q, "购买道具 " + str(it, "name") + " ×" + q)) return refuse("银两不足");
            home(me).items.merge(type, q, Integer::sum);
            return ok(obj("quantity", home(me).items.get(type)), "购买成功：" + str(it, "name") + " ×" + q);
        }
        return refuse("没有这种道具");
    }

    private JsonObject myItems(GameServer.Account me) {
        JsonArray a = new JsonArray();
        for (JsonElement e : cfg.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject().deepCopy();
            int q = home(me).items.getOrDefault(str(it, "item_type"), 0);
            if (q <= 0) continue;
            it.addProperty("quantity", q);
            a.add(it);
        }
        for (String type : new String[]{"pet_food", "pet_medicine"}) {
            for (JsonElement e : cfg.getAsJsonArray(type + "s")) {
                JsonObject it = e.getAsJsonObject().deepCopy();
                int q = home(me).items.getOrDefault(type + ":" + intOf(it, "id"), 0);
                if (q <= 0) continue;
                it.addProperty("item_type", type);
                it.addProperty("item_id", intOf(it, "id"));
                it.addProperty("quantity", q);
                a.add(it);
            }
        }
        return ok(a, "我的道具");
    }

    /** What the warehouse holds: crops by crop id, animal produce by the animal's id. */
    private JsonObject goods(int id) {
        JsonObject c = crop(id);
        if (c != null) return obj2("name", str(c, "name"), "sell_price", intOf(c, "sell_price"));
        JsonObject k = animal(id);
        return k == null ? null : obj2("name", str(k, "produce_name"), "sell_price", intOf(k, "produce_price"));
    }

    private JsonObject produce(GameServer.Account me) {
        JsonArray a = new JsonArray();
        for (Map.Entry<Integer, Integer> e : home(me).produce.entrySet()) {
            if (e.getValue() <= 0) continue;
            JsonObject o = goods(e.getKey());
            o.addProperty("crop_id", e.getKey());
            o.addProperty("quantity", e.getValue());
            a.add(o);
        }
        return ok(a, "仓库产物");
    }

    /** Sells warehouse goods at the warehouse's recycle price (90% of the sell price). */
    private JsonObject sell(GameServer.Account me, JsonObject in) {
        int id = intOf(in, "crop_id"), q = intOf(in, "quantity");
        JsonObject g = goods(id);
        if (g == null || q < 1) return refuse("数量无效");
        if (home(me).produce.getOrDefault(id, 0) < q) return refuse("「" + str(g, "name") + "」数量不足");
        long got = (long) intOf(g, "sell_price") * 9 / 10 * q;
        home(me).produce.merge(id, -q, Integer::sum);
        home(me).income.merge(java.time.LocalDate.now().toString(), got, Long::sum);
        earn(me, "silver", got, "出售 " + str(g, "name") + " ×" + q);
        return ok(obj("income", (int) got), "出售成功：" + str(g, "name") + " ×" + q + "，获得 " + got + " 银两");
    }

    /** Sells seeds, farm items, pet food or medicine back from the warehouse at 90% of their price. */
    private JsonObject sellHome(GameServer.Account me, JsonObject in) {
        Home h = home(me);
        int q = intOf(in, "quantity");
        String kind = str(in, "kind");
        boolean seed = "seed".equals(kind), pet = "pet_food".equals(kind) || "pet_medicine".equals(kind);
        JsonObject g = null;
        if (seed) g = crop(intOf(in, "ref_id"));
        else if (pet) g = petGoods(kind, intOf(in, "ref_id"));
        else for (JsonElement e : cfg.getAsJsonArray("items")) if (str(e.getAsJsonObject(), "item_type").equals(str(in, "ref_id"))) g = e.getAsJsonObject();
        if (g == null || q < 1) return refuse("数量无效");
        String key = pet ? kind + ":" + intOf(g, "id") : str(g, "item_type");
        int have = seed ? h.seeds.getOrDefault(intOf(g, "id"), 0) : h.items.getOrDefault(key, 0);
        if (have < q) return refuse("「" + str(g, "name") + "」数量不足");
        long got = (long) intOf(g, seed ? "seed_price" : "price") * 9 / 10 * q;
        if (seed) h.seeds.merge(intOf(g, "id"), -q, Integer::sum);
        else h.items.merge(key, -q, Integer::sum);
        earn(me, "silver", got, "出售 " + str(g, "name") + " ×" + q);
        return ok(obj("income", (int) got), "出售成功：" + str(g, "name") + " ×" + q + "，获得 " + got + " 银两");
    }

    private JsonObject beehive(GameServer.Account me, boolean buy) {
        JsonObject b = cfg.getAsJsonObject("beehive").deepCopy();
        Home h = home(me);
        if (buy) {
            if (h.beehive) return refuse("蜂箱已经买过了");
            if (!spend(me, "silver", intOf(b, "cost"), "购买蜂箱")) return refuse("银两不足");
            h.beehive = true;
            return ok(b, "购买成功，花园收获产量 " + intOf(b, "yield_mult") + "%");
        }
        b.addProperty("owned", h.beehive);
        return ok(b, h.beehive ? "蜂箱已生效，花园收获产量 " + intOf(b, "yield_mult") + "%" : "尚未购买蜂箱，售价 " + intOf(b, "cost") + " 银两");
    }

    // ------------------------------------------------------------------ visiting and stealing

    private JsonObject players(GameServer.Account me, String keyword, String mode) {
        JsonArray a = new JsonArray();
        for (GameServer.Account o : server.accounts()) {
            if (o.id == me.id || !o.username.contains(keyword)) continue;
            Home h = home(o);
            Zone z = h.zones.get("farm");
            int ready = 0, steal = 0;
            // A search (no mode) counts both the farm and the ranch.
            if (!"farm".equals(mode)) {
                for (Animal an : h.animals) {
                    grow(an);
                    if (an.stock > 0) ready++;
                    if (an.stock > 0 && !an.thieves.contains(me.id)) steal += stealable(an);
                }
            }
            if (!"ranch".equals(mode)) {
                for (Plot p : z.plots) {
                    if (!ripe(p)) continue;
                    ready++;
                    if (!p.thieves.contains(me.id)) steal += stealable(p);
                }
            }
            JsonObject p = new JsonObject();
            p.addProperty("user_id", o.id);
            p.addProperty("username", o.username);
            p.addProperty("level", "ranch".equals(mode) ? h.ranchLevel : z.level);
            p.addProperty("plots_count", z.plots.size());
            p.addProperty("animals_count", h.animals.size());
            p.addProperty("ready_count", ready);
            p.addProperty("steal_amount", steal);
            a.add(p);
        }
        return ok(obj("players", a), keyword.isEmpty() ? "邻居列表" : "找到 " + a.size() + " 位玩家");
    }

    private JsonObject visit(GameServer.Account me, int id, String mode) {
        GameServer.Account o = server.account(id);
        if (o == null) return refuse("玩家不存在");
        if (o.id == me.id) return refuse("不能拜访自己的家园");
        Home h = home(o);
        Zone z = h.zones.get("farm");
        JsonObject d = new JsonObject();
        d.addProperty("username", o.username);
        JsonObject hm = new JsonObject();
        hm.addProperty("level", "ranch".equals(mode) ? h.ranchLevel : z.level);
        hm.addProperty("plots_count", z.plots.size());
        hm.addProperty("animals_count", h.animals.size());
        d.add("home", hm);
        int ready = 0;
        JsonArray plots = new JsonArray();
        for (Plot p : z.plots) {
            if (p.crop == null) continue;
            JsonObject row = plotJson(p);
            row.addProperty("slot", p.slot - 1);
            row.addProperty("mature", ripe(p));
            row.addProperty("remain_sec", remaining(p));
            row.addProperty("can_steal", ripe(p) && !p.thieves.contains(me.id));
            row.addProperty("can_water", !ripe(p) && !p.glue);
            row.addProperty("can_fertilize", !ripe(p) && !p.fert);
            row.addProperty("can_pesticide", !ripe(p) && !p.pest);
            if (ripe(p)) ready++;
            plots.add(row);
        }
        JsonArray animals = new JsonArray();
        for (Animal an : h.animals) {
            JsonObject a = animalJson(an);
            a.addProperty("need_feed", an.hunger < 100);
            a.addProperty("need_clean", an.clean < 100);
            a.addProperty("can_steal", an.stock > 0 && !an.thieves.contains(me.id));
            a.addProperty("steal_amount", stealable(an));
            if (an.stock > 0) ready++;
            animals.add(a);
        }
        d.add("plots", plots);
        d.add("animals", animals);
        d.addProperty("ready_count", ready);
        return ok(d, o.username + " 的家园");
    }

    /** Steals from another player's ripe plot (slot counted from 0 as the visit lists it). */
    private JsonObject steal(GameServer.Account me, String zoneName, JsonObject in) {
        GameServer.Account o = server.account(intOf(in, "victim_id"));
        if (o == null || o.id == me.id) return refuse("不能偷自己的作物");
        Home victim = home(o);
        Plot p = plotAt(victim.zones.get(zoneName), intOf(in, "slot") + 1);
        if (p == null || p.crop == null) return refuse("这块地没有作物");
        if (!ripe(p)) return refuse("作物还没成熟，不能偷");
        if (p.thieves.contains(me.id)) return refuse("你已经偷过这块地了");
        int n = Math.min(stealable(p), output(p) - p.stolen);
        if (n <= 0) return refuse("这块地已经被偷光了");
        JsonObject guard = caught(me, o, zoneName, (long) n * intOf(p.crop, "sell_price"));
        if (guard != null) return guard;
        p.thieves.add(me.id);
        p.stolen += n;
        home(me).produce.merge(intOf(p.crop, "id"), n, Integer::sum);
        JsonObject rec = stealRecord(me, zoneName, n);
        rec.addProperty("crop_name", str(p.crop, "name"));
        victim.stolen.add(0, rec);
        return ok(obj("amount", n), "偷取成功：从 " + o.username + " 的地里偷到「" + str(p.crop, "name") + "」×" + n);
    }

    private static JsonObject stealRecord(GameServer.Account thief, String zone, int n) {
        JsonObject rec = new JsonObject();
        rec.addProperty("zone", zone);
        rec.addProperty("thief_id", thief.id);
        rec.addProperty("thief_name", thief.username);
        rec.addProperty("amount", n);
        rec.addProperty("time", now());
        return rec;
    }

    private JsonObject records(GameServer.Account me, String zone) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject r : home(me).stolen) if (zone.equals(str(r, "zone"))) mine.add(r);
        return ok(obj("records", listOf(mine)), mine.isEmpty() ? "暂无被偷记录" : "被偷记录");
    }

    private JsonObject stealTargets(GameServer.Account me, String zone) {
        JsonArray a = new JsonArray();
        for (GameServer.Account o : server.accounts()) {
            if (o.id == me.id) continue;
            for (Plot p : home(o).zones.get(zone).plots) {
                if (!ripe(p) || p.thieves.contains(me.id) || p.stolen >= output(p)) continue;
                JsonObject t = new JsonObject();
                t.addProperty("victim_id", o.id);
                t.addProperty("victim_name", o.username);
                t.addProperty("crop_name", str(p.crop, "name"));
                t.addProperty("slot", p.slot - 1);
                t.addProperty("steal_amount", stealable(p));
                a.add(t);
            }
        }
        return ok(a, "可偷目标");
    }

    /** Helping a neighbour: water, fertilise or spray their growing plot for free; the helper gains xp. */
    private JsonObject help(GameServer.Account me, String zone, JsonObject in) {
        GameServer.Account o = server.account(intOf(in, "victim_id"));
        if (o == null || o.id == me.id) return refuse("玩家不存在");
        Plot p = plotAt(home(o).zones.get(zone), intOf(in, "slot") + 1);
        String act = str(in, "action");
        JsonObject r = "water".equals(act) ? water(o, p, true) : applyItem(home(o), p, "fertilize".equals(act) ? "fertilizer" : "pesticide", true);
        if (!r.get("success").getAsBoolean()) return r;
        gainXp(home(me).zones.get(zone), intOf(cfg, "help_xp"));
        return ok(r.get("data"), "帮忙成功，获得 " + intOf(cfg, "help_xp") + " 经验");
    }

    private JsonObject oneKey(GameServer.Account me, String zone, JsonObject in) {
        GameServer.Account o = server.account(intOf(in, "victim_id"));
        if (o == null || o.id == me.id) return refuse("玩家不存在");
        int stole = 0, helped = 0;
        for (Plot p : home(o).zones.get(zone).plots) {
            JsonObject slot = obj("slot", p.slot - 1);
            slot.addProperty("victim_id", o.id);
            if (in.has("do_steal") && in.get("do_steal").getAsBoolean() && ripe(p)
                    && steal(me, zone, slot).get("success").getAsBoolean()) stole++;
            if (in.has("do_help") && in.get("do_help").getAsBoolean() && p.crop != null && !ripe(p)) {
                for (String act : new String[]{"water", "fertilize", "pesticide"}) {
                    slot.addProperty("action", act);
                    if (help(me, zone, slot).get("success").getAsBoolean()) helped++;
                }
            }
        }
        return ok(obj("count", stole + helped), "偷取 " + stole + " 块地，帮忙 " + helped + " 次");
    }

    // ------------------------------------------------------------------ guard pets

    private JsonObject petKind(String zone, int id) {
        for (JsonElement e : cfg.getAsJsonArray("pets")) {
            JsonObject k = e.getAsJsonObject();
            if (intOf(k, "id") == id && zone.equals(str(k, "zone"))) return k;
        }
        return null;
    }

    private JsonObject petGoods(String type, int id) {
        for (JsonElement e : cfg.getAsJsonArray(type + "s")) if (intOf(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject buyPetGoods(GameServer.Account me, String type, int id, int q) {
        JsonObject g = petGoods(type, id);
        if (g == null || q < 1) return refuse("没有这种商品");
        if (!spend(me, "silver", (long) intOf(g, "price") * q, "购买 " + str(g, "name") + " ×" + q)) return refuse("银两不足");
        home(me).items.merge(type + ":" + id, q, Integer::sum);
        return ok(obj("quantity", home(me).items.get(type + ":" + id)), "购买成功：" + str(g, "name") + " ×" + q);
    }

    private static boolean hungry(Pet p) {
        if (System.currentTimeMillis() >= p.fedUntil) p.sick = true;
        return System.currentTimeMillis() >= p.fedUntil;
    }

    private static int defense(Pet p) {
        return hungry(p) ? 0 : p.sick ? intOf(p.kind, "defense") / 5 : intOf(p.kind, "defense");
    }

    private JsonObject petJson(Pet p) {
        JsonObject o = p.kind.deepCopy();
        o.addProperty("id", p.id);
        o.addProperty("hungry", hungry(p));
        o.addProperty("sick", p.sick);
        o.addProperty("effective_defense", defense(p));
        o.addProperty("fed_remaining", (int) Math.max(0, (p.fedUntil - System.currentTimeMillis()) / 60000));
        return o;
    }

    /** Buying, feeding, curing and releasing the guard pets of a zone (farm dogs, ranch dogs, spirits). */
    private JsonObject pets(GameServer.Account me, String zone, String action, JsonObject in) {
        Home h = home(me);
        Pet pet = null;
        for (Pet p : h.pets) if (zone.equals(p.zone) && p.id == intOr(in, "pet_pp_id", intOf(in, "pet_id"))) pet = p;
        switch (action) {
            case "pets": {
                JsonArray a = new JsonArray();
                for (JsonElement e : cfg.getAsJsonArray("pets")) if (zone.equals(str(e.getAsJsonObject(), "zone"))) a.add(e);
                return ok(a, "守护者");
            }
            case "my-pets": {
                JsonArray a = new JsonArray();
                for (Pet p : h.pets) if (zone.equals(p.zone)) a.add(petJson(p));
                return ok(a, "我的守护者");
            }
            case "buy-pet": {
                JsonObject k = petKind(zone, intOf(in, "pet_id"));
                if (k == null) return refuse("没有这种守护者");
                for (Pet p : h.pets) if (zone.equals(p.zone)) return refuse("已有守护者「" + str(p.kind, "name") + "」，请先弃养");
                int level = "ranch".equals(zone) ? h.ranchLevel : h.zones.get(zone).level;
                if (intOf(k, "level_req") > level) return refuse("需要 " + intOf(k, "level_req") + " 级才能购买「" + str(k, "name") + "」");
                if (!spend(me, "silver", intOf(k, "price"), "购买守护者 " + str(k, "name"))) return refuse("银两不足");
                Pet p = new Pet();
                p.id = nextPetId++;
                p.zone = zone;
                p.kind = k;
                p.fedUntil = System.currentTimeMillis() + intOf(cfg, "pet_start_fed_minutes") * 60000L;
                h.pets.add(p);
                return ok(petJson(p), "购买成功：「" + str(k, "name") + "」开始看家护院");
            }
            case "feed-pet": {
                JsonObject food = petGoods("pet_food", intOf(in, "food_id"));
                if (pet == null || food == null) return refuse("没有这只守护者或这种狗粮");
                if (h.items.getOrDefault("pet_food:" + intOf(food, "id"), 0) <= 0) return refuse("背包没有「" + str(food, "name") + "」");
                h.items.merge("pet_food:" + intOf(food, "id"), -1, Integer::sum);
                pet.fedUntil = Math.max(pet.fedUntil, System.currentTimeMillis()) + intOf(food, "satiety_minutes") * 60000L;
                return ok(petJson(pet), "喂食成功：「" + str(pet.kind, "name") + "」饱腹 " + intOf(food, "satiety_minutes") + " 分钟");
            }
            case "cure-pet": {
                JsonObject med = petGoods("pet_medicine", intOf(in, "medicine_id"));
                if (pet == null || med == null) return refuse("没有这只守护者或这种药品");
                hungry(pet);
                if (!pet.sick) return refuse("「" + str(pet.kind, "name") + "」没有生病");
                if (h.items.getOrDefault("pet_medicine:" + intOf(med, "id"), 0) <= 0) return refuse("背包没有「" + str(med, "name") + "」");
                h.items.merge("pet_medicine:" + intOf(med, "id"), -1, Integer::sum);
                pet.sick = false;
                return ok(petJson(pet), "治疗成功：「" + str(pet.kind, "name") + "」恢复健康");
            }
            case "release-pet": {
                if (pet == null) return refuse("没有这只守护者");
                h.pets.remove(pet);
                return ok(obj("id", pet.id), "已弃养「" + str(pet.kind, "name") + "」");
            }
            default: return null;
        }
    }

    /**
     * The owner's guard pet of the zone may catch a thief (its trigger_prob, less while sick, not
     * at all while hungry); a caught thief pays penalty_pct of the goods' worth to the owner.
     */
    private JsonObject caught(GameServer.Account thief, GameServer.Account owner, String zone, long worth) {
        for (Pet p : home(owner).pets) {
            if (!zone.equals(p.zone) || random.nextInt(100) >= intOf(p.kind, "trigger_prob") * defense(p) / Math.max(1, intOf(p.kind, "defense"))) continue;
            long fine = Math.min(balance(thief, "silver"), Math.max(1, worth * intOf(p.kind, "penalty_pct") / 100));
            spend(thief, "silver", fine, "偷窃被抓罚款");
            earn(owner, "silver", fine, "守护者抓到小偷的罚款");
            return refuse("被「" + str(p.kind, "name") + "」抓住了，罚款 " + fine + " 银两");
        }
        return null;
    }

    // ------------------------------------------------------------------ ranch

    private JsonObject animal(int id) {
        for (JsonElement e : cfg.getAsJsonArray("animals")) if (intOf(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    private int period(Animal a) {
        return intOf(a.kind, "produce_seconds") * 1000;
    }

    /** Runs the animal's production up to now: each finished cycle adds stock and uses hunger and cleanliness. */
    private void grow(Animal a) {
        int use = intOf(cfg.getAsJsonObject("ranch"), "cycle_use");
        while (a.hunger > 0 && a.clean > 0 && System.currentTimeMillis() >= a.cycleStart + period(a)) {
            a.cycleStart += period(a);
            a.stock += intOf(a.kind, "produce_amount");
            a.hunger = Math.max(0, a.hunger - use);
            a.clean = Math.max(0, a.clean - use);
            a.thieves.clear();
        }
        if (a.hunger <= 0 || a.clean <= 0) a.cycleStart = System.currentTimeMillis();
    }

    private int stealable(Animal a) {
        return Math.max(1, a.stock * intOf(cfg, "steal_percent") / 100);
    }

    private JsonObject animalJson(Animal a) {
        grow(a);
        JsonObject o = a.kind.deepCopy();
        o.addProperty("pa_id", a.id);
        o.addProperty("slot", a.slot);
        o.addProperty("hunger", a.hunger);
        o.addProperty("clean", a.clean);
        boolean producing = a.hunger > 0 && a.clean > 0;
        o.addProperty("producing", producing);
        o.addProperty("produce_minutes", (intOf(a.kind, "produce_seconds") + 59) / 60);
        o.addProperty("produce_remain", producing ? (int) ((a.cycleStart + period(a) - System.currentTimeMillis() + 999) / 1000) : 0);
        o.addProperty("stock", a.stock);
        return o;
    }

    private Animal animalOf(Home h, int id) {
        for (Animal a : h.animals) if (a.id == id) return a;
        return null;
    }

    private JsonObject ranchState(GameServer.Account me) {
        Home h = home(me);
        JsonObject r = cfg.getAsJsonObject("ranch");
        JsonObject d = new JsonObject();
        d.addProperty("ranch_level", h.ranchLevel);
        d.addProperty("xp", h.ranchXp);
        d.addProperty("xp_next", h.ranchLevel * intOf(cfg, "xp_per_level"));
        d.addProperty("slots_owned", h.slots);
        d.addProperty("slots_max", intOf(r, "slots_max"));
        d.addProperty("next_slot_level", 1 + (h.slots - intOf(r, "start_slots")) * intOf(r, "slot_level_step"));
        d.addProperty("next_slot_price", intOf(r, "slot_price") * (h.slots - intOf(r, "start_slots") + 1));
        d.addProperty("is_authorized", false);
        JsonArray a = new JsonArray();
        for (Animal an : h.animals) a.add(animalJson(an));
        d.add("animals", a);
        return ok(d, "牧场");
    }

    private JsonObject ranch(GameServer.Account me, String path, JsonObject in) {
        Home h = home(me);
        Animal an = animalOf(h, intOf(in, "animal_id"));
        JsonObject r = cfg.getAsJsonObject("ranch");
        switch (path) {
            case "api/ranch/state": return ranchState(me);
            case "api/ranch/shop": {
                JsonObject d = obj("animals", cfg.getAsJsonArray("animals"));
                d.addProperty("is_authorized", false);
                return ok(d, "动物商店");
            }
            case "api/ranch/buy": {
                JsonObject kind = animal(intOf(in, "animal_id"));
                int q = intOr(in, "quantity", 1);
                if (kind == null || q < 1) return refuse("没有这种动物");
                if (intOf(kind, "level_req") > h.ranchLevel) return refuse("需要牧场 " + intOf(kind, "level_req") + " 级");
                List<Integer> free = new ArrayList<>();
                for (int s = 0; s < h.slots; s++) if (slotTaken(h, s) == null) free.add(s);
                if (free.size() < q) return refuse("空栏位不足：只剩 " + free.size() + " 个，请先购买栏位");
                if (!spend(me, "silver", (long) intOf(kind, "buy_price") * q, "购买动物 " + str(kind, "name") + " ×" + q)) return refuse("银两不足");
                for (int i = 0; i < q; i++) {
                    Animal a = new Animal();
                    a.id = nextAnimalId++;
                    a.kind = kind;
                    a.slot = free.get(i);
                    h.animals.add(a);
                }
                return ok(obj("bought", q), "购买成功");
            }
            case "api/ranch/buy_slot": {
                if (h.slots >= intOf(r, "slots_max")) return refuse("牧场栏位已全部开通");
                int need = 1 + (h.slots - intOf(r, "start_slots")) * intOf(r, "slot_level_step");
                if (h.ranchLevel < need) return refuse("需要牧场 " + need + " 级才能购买");
                int price = intOf(r, "slot_price") * (h.slots - intOf(r, "start_slots") + 1);
                if (!spend(me, "silver", price, "购买牧场栏位")) return refuse("银两不足");
                h.slots++;
                return ok(obj("slots_owned", h.slots), "购买成功，已开通第 " + h.slots + " 个栏位");
            }
            case "api/ranch/feed": return care(me, an, true, false);
            case "api/ranch/clean": return care(me, an, false, false);
            case "api/ranch/batch_feed":
            case "api/ranch/batch_clean": {
                int n = 0;
                for (Animal a : h.animals) if (care(me, a, path.endsWith("feed"), false).get("success").getAsBoolean()) n++;
                return n > 0 ? ok(obj("count", n), (path.endsWith("feed") ? "喂食了 " : "打扫了 ") + n + " 只动物") : refuse(path.endsWith("feed") ? "没有需要喂食的动物" : "没有需要打扫的动物");
            }
            case "api/ranch/batch_harvest": {
                int total = 0;
                StringBuilder got = new StringBuilder();
                for (Animal a : h.animals) {
                    grow(a);
                    if (a.stock <= 0) continue;
                    h.produce.merge(intOf(a.kind, "id"), a.stock, Integer::sum);
                    got.append(got.length() > 0 ? "、" : "").append(str(a.kind, "produce_name")).append("×").append(a.stock);
                    total += a.stock;
                    h.ranchXp += a.stock * intOf(r, "xp_per_produce");
                    a.stock = 0;
                    a.thieves.clear();
                }
                while (h.ranchXp >= h.ranchLevel * intOf(cfg, "xp_per_level")) h.ranchXp -= h.ranchLevel++ * intOf(cfg, "xp_per_level");
                return total > 0 ? ok(obj("count", total), "收获 " + got + "，已放入仓库") : refuse("还没有可收获的产出");
            }
            case "api/ranch/release": {
                if (an == null) return refuse("没有这只动物");
                h.animals.remove(an);
                return ok(obj("slot", an.slot), "已放养「" + str(an.kind, "name") + "」");
            }
            case "api/ranch/batch_release": {
                int n = h.animals.size();
                h.animals.clear();
                return ok(obj("released", n), "已放养 " + n + " 只动物");
            }
            case "api/upgrade/slot":
            case "api/batch/upgrade_luxury":
                return refuse("升级豪华栏位为授权（钻石会员）专属功能，请先购买授权");
            case "api/ranch/steal": {
                GameServer.Account o = server.account(intOf(in, "user_id"));
                if (o == null || o.id == me.id) return refuse("不能偷自己的动物");
                Animal a = animalOf(home(o), intOf(in, "animal_id"));
                if (a == null) return refuse("没有这只动物");
                grow(a);
                if (a.stock <= 0) return refuse("还没有产出，不能偷");
                if (a.thieves.contains(me.id)) return refuse("你已经偷过它了");
                int n = stealable(a);
                JsonObject guard = caught(me, o, "ranch", (long) n * intOf(a.kind, "produce_price"));
                if (guard != null) return guard;
                a.stock -= n;
                a.thieves.add(me.id);
                h.produce.merge(intOf(a.kind, "id"), n, Integer::sum);
                JsonObject rec = stealRecord(me, "ranch", n);
                rec.addProperty("animal_name", str(a.kind, "name"));
                home(o).stolen.add(0, rec);
                return ok(obj("amount", n), "偷取成功：偷到「" + str(a.kind, "produce_name") + "」×" + n);
            }
            case "api/ranch/help_feed":
            case "api/ranch/help_clean": {
                GameServer.Account o = server.account(intOf(in, "user_id"));
                if (o == null || o.id == me.id) return refuse("玩家不存在");
                JsonObject res = care(o, animalOf(home(o), intOf(in, "animal_id")), path.endsWith("feed"), true);
                if (!res.get("success").getAsBoolean()) return res;
                h.ranchXp += intOf(cfg, "help_xp");
                return ok(res.get("data"), "帮忙成功，获得 " + intOf(cfg, "help_xp") + " 经验");
            }
            case "api/ranch/onekey": {
                GameServer.Account o = server.account(intOf(in, "user_id"));
                if (o == null || o.id == me.id) return refuse("玩家不存在");
                int stole = 0, helped = 0;
                for (Animal a : new ArrayList<>(home(o).animals)) {
                    JsonObject b = obj("animal_id", a.id);
                    b.addProperty("user_id", o.id);
                    if (in.has("do_steal") && in.get("do_steal").getAsBoolean() && ranch(me, "api/ranch/steal", b).get("success").getAsBoolean()) stole++;
                    if (in.has("do_help") && in.get("do_help").getAsBoolean()) {
                        if (ranch(me, "api/ranch/help_feed", b).get("success").getAsBoolean()) helped++;
                        if (ranch(me, "api/ranch/help_clean", b).get("success").getAsBoolean()) helped++;
                    }
                }
                return ok(obj("count", stole + helped), "偷取 " + stole + " 只动物，帮忙 " + helped + " 次");
            }
            case "api/ranch/steal_records": return records(me, "ranch");
            default: return null;
        }
    }

    private static Animal slotTaken(Home h, int slot) {
        for (Animal a : h.animals) if (a.slot == slot) return a;
        return null;
    }

    /** Feeding or cleaning: the owner pays the animal's cost, a helper does it for free. */
    private JsonObject care(GameServer.Account owner, Animal a, boolean feed, boolean help) {
        if (a == null) return refuse("没有这只动物");
        grow(a);
        if ((feed ? a.hunger : a.clean) >= 100) return refuse("「" + str(a.kind, "name") + "」" + (feed ? "还不饿" : "已经很干净了"));
        int cost = intOf(a.kind, feed ? "feed_cost" : "clean_cost");
        if (!help && !spend(owner, "silver", cost, (feed ? "喂食 " : "打扫 ") + str(a.kind, "name"))) return refuse("银两不足");
        if (a.hunger <= 0 || a.clean <= 0) a.cycleStart = System.currentTimeMillis();
        if (feed) a.hunger = 100;
        else a.clean = 100;
        return ok(animalJson(a), (feed ? "喂食成功：「" : "打扫成功：「") + str(a.kind, "name") + "」" + (help ? "" : "，花费 " + cost + " 银两"));
    }

    // ------------------------------------------------------------------ fish pond

    private JsonObject pondCfg() {
        return cfg.getAsJsonObject("fishpond");
    }

    private int capacity(Home h) {
        return intOf(pondCfg().getAsJsonObject("globals"), "capacity") + (h.pondLevel - 1) * intOf(pondCfg().getAsJsonObject("globals"), "capacity_per_level");
    }

    private JsonObject pondState(GameServer.Account me) {
        Home h = home(me);
        JsonObject s = new JsonObject();
        s.addProperty("temp", h.temp);
        s.addProperty("waterQuality", h.water);
        s.addProperty("fishCount", h.pond.size());
        s.addProperty("capacity", capacity(h));
        s.addProperty("level", h.pondLevel);
        s.addProperty("exp", h.pondExp);
        s.addProperty("expNeed", h.pondLevel * intOf(pondCfg().getAsJsonObject("globals"), "exp_per_level"));
        s.addProperty("medicine", h.medicine);
        s.addProperty("waterTool", h.waterTool);
        s.addProperty("haveGrill", h.grill);
        s.addProperty("freshFishLegacy", h.freshBought);
        s.addProperty("bambooStick", h.bamboo);
        s.addProperty("beer", h.beer);
        s.add("spice", counts(h.spice));
        s.add("bagByType", counts(h.dishes));
        JsonArray list = new JsonArray();
        JsonObject byType = new JsonObject();
        long now = System.currentTimeMillis();
        for (Fish f : h.pond) {
            JsonObject c = pondCfg().getAsJsonObject("fish").getAsJsonObject(f.type);
            boolean mature = now >= f.matureAt;
            int remain = (int) Math.max(0, (f.matureAt - now + 999) / 1000);
            JsonObject o = obj2("name", str(c, "name"), "matureRemain", remain);
            o.addProperty("mature", mature);
            list.add(o);
            JsonObject g = byType.has(f.type) ? byType.getAsJsonObject(f.type) : obj("count", 0);
            g.addProperty("count", intOf(g, "count") + 1);
            g.addProperty("mature", intOf(g, "mature") + (mature ? 1 : 0));
            if (!mature) g.addProperty("remain", Math.max(intOf(g, "remain"), remain));
            byType.add(f.type, g);
        }
        s.add("fishList", list);
        s.add("fishByType", byType);
        JsonObject fresh = new JsonObject();
        int n = 0;
        for (Map.Entry<String, Integer> e : h.freshFish.entrySet()) {
            if (e.getValue() <= 0) continue;
            fresh.addProperty(e.getKey(), e.getValue());
            n += e.getValue();
        }
        s.add("freshFishByType", fresh);
        s.addProperty("freshFish", n);
        JsonObject d = new JsonObject();
        d.add("state", s);
        d.add("config", pondCfg());
        d.addProperty("silver", me.silver);
        return d;
    }

    private JsonObject pond(GameServer.Account me, String action, JsonObject in) {
        Home h = home(me);
        JsonObject g = pondCfg().getAsJsonObject("globals");
        int count = intOr(in, "count", 1);
        long now = System.currentTimeMillis();
        switch (action) {
            case "state": return ok(pondState(me), "鱼塘");
            case "buy_fish": {
                String type = str(in, "type");
                JsonObject c = pondCfg().getAsJsonObject("fish").getAsJsonObject(type);
                if (c == null || count < 1) return refuse("没有这种鱼苗");
                if (intOf(c, "req_level") > h.pondLevel) return refuse("鱼塘 " + intOf(c, "req_level") + " 级才能养「" + str(c, "name") + "」");
                if (h.water <= 0) return refuse("水质太差，请先换水再放鱼苗");
                if (h.pond.size() + count > capacity(h)) return refuse("鱼塘已满：最多还能放 " + (capacity(h) - h.pond.size()) + " 条");
                if (!spend(me, "silver", (long) intOf(c, "cost") * count, "购买鱼苗 " + str(c, "name") + " ×" + count)) return refuse("银两不足");
                for (int i = 0; i < count; i++) {
                    Fish f = new Fish();
                    f.type = type;
                    f.matureAt = now + intOf(c, "mature") * 1000L;
                    h.pond.add(f);
                }
                return ok(obj("count", count), "放入「" + str(c, "name") + "」鱼苗 ×" + count);
            }
            case "buy_water_tool":
            case "buy_medicine": {
                boolean tool = action.endsWith("tool");
                int price = intOf(g, tool ? "water_tool_price" : "medicine_price");
                if (count < 1) return refuse("数量无效");
                if (!spend(me, "silver", (long) price * count, tool ? "购买换水工具" : "购买鱼药")) return refuse("银两不足");
                if (tool) h.waterTool += count;
                else h.medicine += count;
                return ok(obj("count", count), "购买成功：" + (tool ? "换水工具" : "鱼药") + " ×" + count);
            }
            case "change_water": {
                if (h.water >= 3) return refuse("水质已是最优，无需换水");
                if (h.waterTool <= 0) return refuse("没有换水工具，请先到「鱼塘商店 → 购买道具」购买");
                h.waterTool--;
                h.water = 3;
                return ok(obj("waterQuality", 3), "换水成功，水质恢复为优");
            }
            case "use_medicine": return refuse("鱼塘里没有生病的鱼");
            case "temp_up":
            case "temp_down": {
                int t = h.temp + (action.endsWith("up") ? 1 : -1);
                if (t < intOf(g, "temp_min") || t > intOf(g, "temp_max")) return refuse("水温只能在 " + intOf(g, "temp_min") + "～" + intOf(g, "temp_max") + "℃ 之间");
                h.temp = t;
                return ok(obj("temp", t), "水温调到 " + t + "℃");
            }
            case "catch_fish": {
                int n = catchMature(h);
                if (n == 0) return refuse("还没有成熟的鱼可以捞");
                return ok(obj("count", n), "捞到 " + n + " 条成熟的鱼，已放入背包");
            }
            case "sell_fresh_fish": {
                long got = 0;
                int n = 0;
                for (Map.Entry<String, Integer> e : h.freshFish.entrySet()) {
                    // 卖出全部背包活鱼 pays the sell price with the ripeness bonus that the screen's rules name (× 1.5).
                    got += (long) intOf(pondCfg().getAsJsonObject("fish").getAsJsonObject(e.getKey()), "sell") * e.getValue() * intOf(g, "fresh_sell_percent") / 100;
                    n += e.getValue();
                }
                if (n == 0) return refuse("背包里没有活鱼");
                h.freshFish.clear();
                h.income.merge(java.time.LocalDate.now().toString(), got, Long::sum);
                earn(me, "silver", got, "卖出活鱼 ×" + n);
                return ok(obj("income", (int) got), "卖出 " + n + " 条活鱼，获得 " + got + " 银两");
            }
            case "market_sell_live_fish": {
                int n = h.pond.size();
                if (n == 0) return refuse("鱼塘里没有鱼");
                h.pond.clear();
                h.income.merge(java.time.LocalDate.now().toString(), (long) n * intOf(g, "live_fish_sell"), Long::sum);
                earn(me, "silver", (long) n * intOf(g, "live_fish_sell"), "变卖活鱼 ×" + n);
                return ok(obj("count", n), "变卖 " + n + " 条鱼，获得 " + n * intOf(g, "live_fish_sell") + " 银两");
            }
            case "buy_grill": {
                if (h.grill) return refuse("已经有烧烤炉了");
                if (!spend(me, "silver", intOf(g, "grill_price"), "购买烧烤炉")) return refuse("银两不足");
                h.grill = true;
                return ok(obj("cost", intOf(g, "grill_price")), "购买成功：烧烤炉，烧烤已解锁");
            }
            case "buy_fresh_fish":
            case "buy_bamboo_stick":
            case "buy_beer": {
                boolean beer = action.endsWith("beer"), fresh = action.endsWith("fresh_fish");
                String what = beer ? "冰镇啤酒" : fresh ? "新鲜活鱼" : "竹签";
                if (count < 1) return refuse("数量无效");
                long cost = (long) intOf(g, beer ? "beer_price" : fresh ? "fresh_fish_price" : "bamboo_price") * count;
                if (!spend(me, "silver", cost, "购买" + what + " ×" + count)) return refuse("银两不足");
                if (beer) h.beer += count;
                else if (fresh) h.freshBought += count;
                else h.bamboo += count * intOf(g, "bamboo_pack");
                return ok(obj("count", count), "购买成功：" + what + (fresh || beer ? " ×" + count : " " + count + " 包，共 " + h.bamboo + " 根"));
            }
            case "buy_spice":
            case "sell_spice": {
                JsonObject c = pondCfg().getAsJsonObject("spice").getAsJsonObject(str(in, "spice"));
                if (c == null || count < 1) return refuse("没有这种调料");
                int have = h.spice.getOrDefault(str(in, "spice"), 0);
                if (action.startsWith("buy")) {
                    if (!spend(me, "silver", (long) intOf(c, "price") * count, "购买调料 " + str(c, "name") + " ×" + count)) return refuse("银两不足");
                    h.spice.put(str(in, "spice"), have + count);
                    return ok(obj("count", count), "购买成功：" + str(c, "name") + " ×" + count);
                }
                if (have < count) return refuse("调料不够：" + str(c, "name") + "只有 " + have + " 份");
                h.spice.put(str(in, "spice"), have - count);
                earn(me, "silver", (long) intOf(c, "sell") * count, "卖出调料 " + str(c, "name") + " ×" + count);
                return ok(obj("count", count), "卖出 " + str(c, "name") + " ×" + count + "，获得 " + intOf(c, "sell") * count + " 银两");
            }
            case "cut_fish": {
                if (!h.grill) return refuse("还没有烧烤炉，请先到「鱼塘商店 → 购买道具」购买");
                String caught = null;
                for (Map.Entry<String, Integer> e : h.freshFish.entrySet()) if (e.getValue() > 0) caught = e.getKey();
                if (h.freshBought > 0) h.freshBought--;
                else if (caught != null) h.freshFish.merge(caught, -1, Integer::sum);
                else return refuse("没有活鱼可切：先买新鲜活鱼或捞成熟的鱼");
                return ok(obj("slices", ++h.slices), "切好 1 份生鱼片（共 " + h.slices + " 份）");
            }
            case "thread_skewer": {
                if (h.slices <= 0) return refuse("没有生鱼片，请先切鱼片");
                if (h.bamboo <= 0) return refuse("没有竹签，请先到「鱼塘商店 → 购买道具」购买");
                h.slices--;
                h.bamboo--;
                return ok(obj("rawSkewers", ++h.rawSkewers), "穿好 1 串生鱼串（共 " + h.rawSkewers + " 串）");
            }
            case "fish_grill": {
                if (!h.grill) return refuse("还没有烧烤炉，请先到「鱼塘商店 → 购买道具」购买");
                if (h.rawSkewers <= 0) return refuse("没有生鱼串，请先穿竹签");
                h.rawSkewers--;
                return ok(obj("grilled", ++h.grilled), "烤好 1 串烤鱼串（共 " + h.grilled + " 串）");
            }
            case "eat_supper": {
                if (h.grilled <= 0) return refuse("没有烤鱼串，请先烤鱼串");
                if (h.beer <= 0) return refuse("没有冰镇啤酒，请先到「鱼塘商店 → 购买道具」购买");
                h.grilled--;
                h.beer--;
                h.water = Math.min(3, h.water + 1);
                gainPondExp(h, 1);
                earn(me, "silver", intOf(g, "supper_gold"), "享用夜宵");
                return ok(obj("income", intOf(g, "supper_gold")), "烤鱼串配冰镇啤酒，获得 " + intOf(g, "supper_gold") + " 银两，水质 " + h.water + "/3");
            }
            case "kitchen_cook": {
                String key = str(in, "dish");
                JsonObject dish = pondCfg().getAsJsonObject("dish").getAsJsonObject(key);
                if (dish == null || count < 1) return refuse("没有这道菜");
                catchMature(h);
                int n = cook(me, h, key, count, in.has("autoBuy") && in.get("autoBuy").getAsBoolean());
                if (n < 0) return refuse("银两不足，买不起缺的调料");
                if (n == 0 && h.freshFish.getOrDefault(str(dish, "fish"), 0) <= 0) return refuse("背包里没有做「" + str(dish, "name") + "」的鱼");
                if (n == 0) return refuse("调料不够，请先到「鱼塘商店 → 购买调料」购买");
                return ok(obj("count", n), "做好「" + str(dish, "name") + "」×" + n + (n < count ? "（材料只够 " + n + " 份）" : "") + "，已放入背包");
            }
            case "kitchen_cook_all": {
                catchMature(h);
                StringBuilder made = new StringBuilder();
                boolean poor = false, fish = false;
                for (String key : pondCfg().getAsJsonObject("dish").keySet()) {
                    fish |= h.freshFish.getOrDefault(str(pondCfg().getAsJsonObject("dish").getAsJsonObject(key), "fish"), 0) > 0;
                    int n = cook(me, h, key, Integer.MAX_VALUE, in.has("autoBuy") && in.get("autoBuy").getAsBoolean());
                    poor |= n < 0;
                    if (n > 0) made.append(made.length() > 0 ? "、" : "").append(str(pondCfg().getAsJsonObject("dish").getAsJsonObject(key), "name")).append(" ×").append(n);
                }
                if (made.length() > 0) return ok(obj("made", made.toString()), "一键制作：" + made + "，已放入背包");
                if (poor) return refuse("银两不足，买不起缺的调料");
                return refuse(!fish ? "背包里没有能做菜的鱼" : "调料不够，请先到「鱼塘商店 → 购买调料」购买");
            }
            case "bag_sell_one":
            case "bag_sell_all": {
                long got = 0;
                int n = 0;
                for (Map.Entry<String, Integer> e : h.dishes.entrySet()) {
                    if (action.endsWith("one") && !e.getKey().equals(str(in, "key"))) continue;
                    int k = action.endsWith("one") ? Math.min(count, e.getValue()) : e.getValue();
                    e.setValue(e.getValue() - k);
                    got += (long) intOf(pondCfg().getAsJsonObject("dish").getAsJsonObject(e.getKey()), "base") * k;
                    n += k;
                }
                if (n <= 0) return refuse(action.endsWith("one") ? "背包里没有这道菜" : "背包里没有做好的菜");
                gainPondExp(h, n);
                earn(me, "silver", got, "卖出菜肴 ×" + n);
                return ok(obj("income", (int) got), "卖出 " + n + " 份菜，获得 " + got + " 银两");
            }
            default: return null;
        }
    }

    /** Moves the pond's mature fish into the bag; a catch lowers the water by one and gives exp. */
    private int catchMature(Home h) {
        int n = 0;
        for (Fish f : new ArrayList<>(h.pond)) {
            if (System.currentTimeMillis() < f.matureAt) continue;
            h.pond.remove(f);
            h.freshFish.merge(f.type, 1, Integer::sum);
            n++;
        }
        if (n > 0) {
            h.water = Math.max(0, h.water - 1);
            gainPondExp(h, n);
        }
        return n;
    }

    private void gainPondExp(Home h, int n) {
        JsonObject g = pondCfg().getAsJsonObject("globals");
        h.pondExp += n * intOf(g, "exp_per_fish");
        while (h.pondExp >= h.pondLevel * intOf(g, "exp_per_level")) h.pondExp -= h.pondLevel++ * intOf(g, "exp_per_level");
    }

    /** Makes up to want portions of a dish, one of its fish from the bag and one of each spice of its recipe a portion; autoBuy buys the spice that lacks. -1 when the silver is short. */
    private int cook(GameServer.Account me, Home h, String key, int want, boolean autoBuy) {
        JsonObject dish = pondCfg().getAsJsonObject("dish").getAsJsonObject(key);
        int n = Math.min(want, h.freshFish.getOrDefault(str(dish, "fish"), 0));
        long cost = 0;
        for (JsonElement e : dish.getAsJsonArray("recipe")) {
            int have = h.spice.getOrDefault(e.getAsString(), 0);
            if (!autoBuy) n = Math.min(n, have);
            cost += (long) Math.max(0, n - have) * intOf(pondCfg().getAsJsonObject("spice").getAsJsonObject(e.getAsString()), "price");
        }
        if (n <= 0) return 0;
        if (cost > 0 && !spend(me, "silver", cost, "补齐调料：" + str(dish, "name") + " ×" + n)) return -1;
        for (JsonElement e : dish.getAsJsonArray("recipe")) h.spice.put(e.getAsString(), Math.max(0, h.spice.getOrDefault(e.getAsString(), 0) - n));
        h.freshFish.merge(str(dish, "fish"), -n, Integer::sum);
        h.dishes.merge(key, n, Integer::sum);
        return n;
    }

    // ------------------------------------------------------------------ helpers

    /** The counts above zero. */
    private static JsonObject counts(Map<String, Integer> m) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Integer> e : m.entrySet()) if (e.getValue() > 0) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    private static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else if (v instanceof String) o.addProperty(k, (String) v);
        else o.addProperty(k, (Number) v);
        return o;
    }

    private static JsonObject obj2(String k, String v, String k2, int v2) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        o.addProperty(k2, v2);
        return o;
    }

    private static JsonArray listOf(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o);
        return a;
    }

    private static JsonObject named(Set<String> names, String key, String said) {
        JsonArray a = new JsonArray();
        for (String n : names) {
            JsonObject o = new JsonObject();
            o.addProperty(key, n);
            a.add(o);
        }
        return ok(obj("list", a), names.isEmpty() ? "杂交图鉴还是空的，试试在相邻两块地种不同的花" : said);
    }
}
