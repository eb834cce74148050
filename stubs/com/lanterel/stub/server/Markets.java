/*
 * Routes each request by its path prefix to the bank, bill, heartbeat, stock, trade, auction or
 * pay handler, and returns null for any path it does not serve. State is held in memory, mostly in
 * maps keyed by account id, while the stock list, the auction lots and the per-city market
 * quantities are shared by all accounts. Time-based changes are applied lazily when a request
 * arrives: bank calls first settle interest and loan expiry, stock calls first run the clock's
 * price steps and try to fill open orders, auction calls first close lots that have ended, and
 * trade calls first restock the markets once the hour has passed. Money moves only through spend
 * and earn on the account, and each handler builds its reply with ok or refuse.
 */
package com.lanterel.stub.server;

import static com.lanterel.stub.server.GameServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * STAND-IN of the game server (which can't be had): the markets: silver bank, gold bank, bills, stocks, trade and auctions.
 * Plain and in memory, answered from the data file's section "markets" and the wallet. Interest,
 * loan periods and stock prices (a small random walk, one step each tick of the clock) are worked
 * out from the clock when read; auction lots and stock prices are shared by every account.
 * Billing can't be had: a payment order stays unpaid, and its pay page says so.
 * The app's online heartbeat is kept per account and paid by the whole minute as 在线时长 bills.
 */
final class Markets extends Area {
    private static final long DAY = 86400, HOUR = 3600;
    private final JsonObject cfg = data("markets");
    private final Random random = new Random();
    /** Per account (by id): silver bank, gold bank, loan, stock holdings, watchlist, orders, trade. */
    private final Map<Integer, JsonObject> banks = new HashMap<>();
    private final Map<Integer, List<JsonObject>> bankRecords = new HashMap<>();
    private final Map<Integer, Map<Integer, long[]>> holdings = new HashMap<>(); // stock -> {hold, cost in cents, frozen}
    private final Map<Integer, Set<Integer>> watched = new HashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final Map<Integer, List<JsonObject>> stockRecords = new HashMap<>();
    private final Map<Integer, JsonObject> traders = new HashMap<>();
    private final Map<String, Integer> marketStock = new HashMap<>(); // "city:good" -> quantity
    private long marketRefill;
    private final Map<String, JsonObject> payOrders = new HashMap<>();
    /** Per account: the reported online seconds not yet paid (less than a minute). */
    private final Map<Integer, Long> onlineSeconds = new HashMap<>();
    /** Shared: the stocks (price, day's open/high/low, ticks, dailies) and the auction lots. */
    private final List<JsonObject> stocks = new ArrayList<>();
    private long stockClock = nowSec();
    private final List<JsonObject> lots = new ArrayList<>();

    Markets(GameServer server) {
        super(server);
        for (JsonElement e : cfg.getAsJsonArray("stocks")) {
            JsonObject s = e.getAsJsonObject();
            long p = s.get("price").getAsLong();
            JsonArray dailies = new JsonArray();
            for (int d = 5; d >= 1; d--) { // the last days' history, walked back from the listed price
                long open = p;
                long close = step(step(p));
                JsonObject day = new JsonObject();
                day.addProperty("day", java.time.LocalDate.now().minusDays(d).toString());
                day.addProperty("open", open);
                day.addProperty("close", close);
                day.addProperty("high", Math.max(open, close));
                day.addProperty("low", Math.min(open, close));
                day.addProperty("avg", (open + close) / 2);
                dailies.add(day);
                p = close;
            }
            s.addProperty("price", p);
            for (String k : new String[]{"open", "high", "low", "prev_close"}) s.addProperty(k, p);
            s.addProperty("turnover", 0);
            s.add("ticks", new JsonArray());
            s.add("dailies", dailies);
            stocks.add(s);
        }
        for (JsonElement e : cfg.getAsJsonArray("lots")) {
            JsonObject l = e.getAsJsonObject();
            l.addProperty("current_price", l.get("start_price").getAsLong());
            l.addProperty("end_at", nowSec() + l.get("hours").getAsLong() * HOUR);
            l.add("bids", new JsonArray());
            lots.add(l);
        }
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    private static String at(long sec) {
        return java.time.LocalDateTime.ofEpochSecond(sec, 0, java.time.ZoneId.systemDefault().getRules()
            .getOffset(java.time.Instant.ofEpochSecond(sec))).toString().replace('T', ' ');
    }

    private static String time(long sec) {
        String t = at(sec);
        return t.length() == 16 ? t + ":00" : t;
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        if (path.startsWith("pay/page/")) return payPage(path.substring(9));
        if (!path.startsWith("api/")) return null;
        String p = path.substring(4);
        if (p.startsWith("bank/") || p.startsWith("gold/") && !p.equals("gold/switch")) return bank(me, p, in);
        if (p.equals("silver/transactions")) return bills(me.bills, "silver", in);
        if (p.equals("online/heartbeat")) return online(me, intOf(in, "online_seconds"));
        if (p.startsWith("stock/")) return stock(me, p.substring(6), in);
        if (p.startsWith("trade/")) return trade(me, p.substring(6), in);
        if (p.equals("rank/list") && "trade".equals(str(in, "kind"))) return tradeBoard(me);
        if (p.startsWith("auction/")) return auction(me, p.substring(8), in);
        if (p.startsWith("pay/")) return pay(me, p.substring(4), in);
        return null;
    }

    // ------------------------------------------------------------------ banks and bills

    /** The account's silver bank deposit (the bank board's value). */
    long deposit(GameServer.Account a) {
        return banks.containsKey(a.id) ? lng(banks.get(a.id), "amount") : 0;
    }

    private JsonObject bank(GameServer.Account me, String p, JsonObject in) {
        JsonObject b = banks.computeIfAbsent(me.id, k -> new JsonObject());
        settle(me, b);
        JsonObject silver = cfg.getAsJsonObject("bank"), gold = cfg.getAsJsonObject("gold_bank"), loan = cfg.getAsJsonObject("loan");
        long amount = Math.max(0, intOf(in, "amount")), coins = Math.max(0, intOf(in, "coins"));
        switch (p) {
            case "bank/deposit":
                if (amount < silver.get("min_deposit").getAsLong()) return refuse("最低存入 " + silver.get("min_deposit").getAsLong() + " 银两");
                if (lng(b, "amount") + amount > silver.get("max_amount").getAsLong()) return refuse("超过账户上限 " + silver.get("max_amount").getAsLong() + " 银两");
                if (!spend(me, "silver", amount, "存入银两银行")) return refuse("银两余额不足，无法存入");
                if (lng(b, "amount") == 0) b.addProperty("since", nowSec());
                return bankMove(me, b, amount, "存入", "存入成功：" + amount + " 银两");
            case "bank/withdraw": {
                if (amount <= 0 || amount > lng(b, "amount")) return refuse("银行存储不足，最多可取 " + lng(b, "amount") + " 银两");
                long fee = amount * silver.get("withdraw_fee_pct").getAsLong() / 100;
                earn(me, "silver", amount - fee, "银两银行取出（手续费 " + fee + "）");
                return bankMove(me, b, -amount, "取出", "取出成功：到账 " + (amount - fee) + " 银两，手续费 " + fee + " 银两");
            }
            case "gold/bank_deposit":
                if (coins < gold.get("min_deposit").getAsLong()) return refuse("最低存入 " + gold.get("min_deposit").getAsLong() + " 金币");
                if (!spend(me, "gold", coins, "存入金币银行")) return refuse("金币余额不足");
                if (lng(b, "coins") == 0) b.addProperty("coins_since", nowSec());
                b.addProperty("coins", lng(b, "coins") + coins);
                return ok(state(me, b), "已存入 " + coins + " 金币");
            case "gold/bank_withdraw":
                if (coins <= 0 || coins > lng(b, "coins")) return refuse("金币银行里只有 " + lng(b, "coins") + " 金币");
                b.addProperty("coins", lng(b, "coins") - coins);
                earn(me, "gold", coins, "金币银行取出");
                return ok(state(me, b), "已取出 " + coins + " 金币");
            case "bank/loan": {
                if (b.has("loan")) return refuse("你有一笔贷款尚未还清，请先还贷");
                long max = Math.min(me.gold, loan.get("max_gold").getAsLong());
                if (coins <= 0 || coins > max) return refuse("最多可贷 " + max + " 金币");
                spend(me, "gold", coins, "贷款抵押金币");
                long silverAmount = coins * loan.get("silver_per_gold").getAsLong();
                earn(me, "silver", silverAmount, "金币抵押贷款到账");
                JsonObject l = new JsonObject();
                l.addProperty("gold_coins", coins);
                l.addProperty("silver_amount", silverAmount);
                l.addProperty("since", nowSec());
                b.add("loan", l);
                return ok(state(me, b), "贷款成功：抵押 " + coins + " 金币，到账 " + silverAmount + " 银两");
            }
            case "bank/loan_repay": {
                if (!b.has("loan")) return refuse("当前没有进行中的贷款");
                JsonObject l = activeLoan(b.getAsJsonObject("loan"));
                long repay = lng(l, "repay_amount");
                if (!spend(me, "silver", repay, "归还贷款")) return refuse("银两余额不足，需还 " + repay + " 银两");
                earn(me, "gold", lng(l, "gold_coins"), "还清贷款，抵押金币退回");
                b.remove("loan");
                return ok(state(me, b), "还贷成功：还 " + repay + " 银两，退回 " + lng(l, "gold_coins") + " 金币");
            }
            case "bank/state": return ok(state(me, b), "银行");
            case "gold/me": {
                JsonObject g = new JsonObject();
                g.addProperty("balance", me.gold);
                JsonObject r = ok(g, "金币余额 " + me.gold);
                r.add("gold", g);
                return r;
            }
            case "bank/records": return bills(bankRecords.getOrDefault(me.id, new ArrayList<>()), null, in);
            case "gold/transactions": return bills(me.bills, "gold", in);
            default: return null;
        }
    }

    private JsonObject bankMove(GameServer.Account me, JsonObject b, long amount, String what, String said) {
        b.addProperty("amount", lng(b, "amount") + amount);
        bankRecord(me, what + "银两", amount, lng(b, "amount"));
        return ok(state(me, b), said);
    }

    private void bankRecord(GameServer.Account me, String description, long amount, long after) {
        JsonObject r = new JsonObject();
        r.addProperty("description", description);
        r.addProperty("amount", amount);
        r.addProperty("bank_balance_after", after);
        r.addProperty("create_time", now());
        bankRecords.computeIfAbsent(me.id, k -> new ArrayList<>()).add(0, r);
    }

    /** Pays each whole day's interest (compounded on the silver stored; per coin in silver for gold). */
    private void settle(GameServer.Account me, JsonObject b) {
        int rate = cfg.getAsJsonObject("bank").get("normal_rate").getAsInt();
        for (long since = lng(b, "since"); lng(b, "amount") > 0 && nowSec() - since >= DAY; since += DAY) {
            long interest = lng(b, "amount") * rate / 100;
            b.addProperty("amount", lng(b, "amount") + interest);
            b.addProperty("total_interest", lng(b, "total_interest") + interest);
            b.addProperty("since", since + DAY);
            bankRecord(me, "利息", interest, lng(b, "amount"));
        }
        long perCoin = cfg.getAsJsonObject("gold_bank").get("daily_silver_per_coin").getAsLong();
        for (long since = lng(b, "coins_since"); lng(b, "coins") > 0 && nowSec() - since >= DAY; since += DAY) {
            earn(me, "silver", lng(b, "coins") * perCoin, "金币银行利息");
            b.addProperty("gold_interest", lng(b, "gold_interest") + lng(b, "coins") * perCoin);
            b.addProperty("coins_since", since + DAY);
        }
        JsonObject loan = cfg.getAsJsonObject("loan");
        if (b.has("loan") && nowSec() > lng(b.getAsJsonObject("loan"), "since") + loan.get("expire_hours").getAsLong() * HOUR) b.remove("loan");
    }

    /** The loan as the screen reads it: the period by the hours passed, what is owed now and next. */
    private JsonObject activeLoan(JsonObject l) {
        JsonObject c = cfg.getAsJsonObject("loan");
        long step = c.get("step_hours").getAsLong() * HOUR, pct = c.get("interest_pct").getAsLong();
        long since = lng(l, "since"), due = since + c.get("expire_hours").getAsLong() * HOUR;
        int period = (int) ((nowSec() - since) / step) + 1;
        JsonObject a = l.deepCopy();
        a.addProperty("period", period);
        a.addProperty("interest_pct", pct);
        a.addProperty("step_hours", step / HOUR);
        a.addProperty("interest_total_pct", pct * period);
        a.addProperty("repay_amount", lng(l, "silver_amount") * (100 + pct * period) / 100);
        a.addProperty("due_at", time(due));
        a.addProperty("remain_seconds", due - nowSec());
        long next = since + period * step;
        if (next < due) {
            a.addProperty("next_period_at", time(next));
            a.addProperty("next_period_remain_seconds", next - nowSec());
            a.addProperty("next_repay_amount", lng(l, "silver_amount") * (100 + pct * (period + 1)) / 100);
        }
        return a;
    }

    private JsonObject state(GameServer.Account me, JsonObject b) {
        JsonObject silver = cfg.getAsJsonObject("bank");
        JsonObject d = silver.deepCopy();
        d.addProperty("amount", lng(b, "amount"));
        d.addProperty("silver_balance", me.silver);
        d.addProperty("gold_balance", me.gold);
        d.addProperty("rate", silver.get("normal_rate").getAsInt());
        d.addProperty("is_authorized", false);
        d.addProperty("total_interest", lng(b, "total_interest"));
        if (lng(b, "amount") > 0) d.addProperty("next_settle_at", time(lng(b, "since") + DAY));
        JsonObject g = cfg.getAsJsonObject("gold_bank").deepCopy();
        g.addProperty("coins", lng(b, "coins"));
        g.addProperty("total_interest", lng(b, "gold_interest"));
        if (lng(b, "coins") > 0) g.addProperty("next_accrual_at", time(lng(b, "coins_since") + DAY));
        d.add("gold_bank", g);
        JsonObject l = cfg.getAsJsonObject("loan").deepCopy();
        if (b.has("loan")) l.add("active", activeLoan(b.getAsJsonObject("loan")));
        l.addProperty("max_borrowable_gold", b.has("loan") ? 0 : Math.min(me.gold, l.get("max_gold").getAsLong()));
        d.add("loan", l);
        d.addProperty("coins", lng(b, "coins"));
        return d;
    }

    /** The seconds of one report (the app sends at most 600) are added up and each whole minute paid at the data file's rate. */
    private JsonObject online(GameServer.Account me, int seconds) {
        if (seconds < 1 || seconds > 600) return refuse("在线时长无效");
        long total = onlineSeconds.getOrDefault(me.id, 0L) + seconds, minutes = total / 60, pay = minutes * cfg.get("online_silver_per_minute").getAsLong();
        onlineSeconds.put(me.id, total % 60);
        if (minutes > 0) earn(me, "silver", pay, "在线时长 " + minutes + " 分钟");
        return ok(new JsonObject(), minutes > 0 ? "在线时长 " + minutes + " 分钟，获得 " + pay + " 银两" : "在线时长已记录");
    }

    /** One page of moves in the date range (yyyyMMdd), of one coin, and for silver of one category. */
    private JsonObject bills(List<JsonObject> all, String coin, JsonObject in) {
        String from = str(in, "start_date"), to = str(in, "end_date"), filter = str(in, "category_filter");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject r : all) {
            String day = str(r, "create_time").replace("-", "");
            if (coin != null && !coin.equals(str(r, "coin_type"))) continue;
            if (!from.isEmpty() && day.compareTo(from) < 0 || !to.isEmpty() && day.substring(0, 8).compareTo(to) > 0) continue;
            if (!filter.isEmpty() && "silver".equals(coin) && !category(str(r, "description"), filter)) continue;
            hits.add(r);
        }
        JsonObject d = new JsonObject();
        d.add("list", list(hits, in));
        d.addProperty("total", hits.size());
        return ok(d, "共 " + hits.size() + " 条");
    }

    private static boolean category(String description, String filter) {
        String[][] kinds = {{"novel", "小说"}, {"online", "在线时长"}, {"cat", "机器猫"}};
        boolean auto = false;
        for (String[] k : kinds) {
            if (k[0].equals(filter)) return description.contains(k[1]);
            auto |= description.contains(k[1]);
        }
        return !auto; // "exclude": everything but the automatic ones
    }

    // ------------------------------------------------------------------ stocks

    /** One step of the walk: up to ±2% (prices in hundredths of a silver). */
    private long step(long price) {
        return Math.max(1, price + Math.round(price * (random.nextGaussian() * 0.008)));
    }

    /** Moves every price by the steps of the clock passed since the last read (one a minute, a new day rolls over). */
    private void tick() {
        long stepSec = cfg.get("stock_step_seconds").getAsLong();
        for (; nowSec() - stockClock >= stepSec; stockClock += stepSec) {
            boolean newDay = !at(stockClock).substring(0, 10).equals(at(stockClock + stepSec).substring(0, 10));
            for (JsonObject s : stocks) {
                if (newDay) rollDay(s);
                long prev = lng(s, "prev_close");
                long p = Math.min(prev * 11 / 10, Math.max(prev * 9 / 10, step(lng(s, "price"))));
                s.addProperty("price", p);
                s.addProperty("high", Math.max(p, lng(s, "high")));
                s.addProperty("low", Math.min(p, lng(s, "low")));
                JsonObject t = new JsonObject();
                t.addProperty("time", at(stockClock + stepSec).substring(11, 16));
                t.addProperty("price", p);
                JsonArray ticks = s.getAsJsonArray("ticks");
                ticks.add(t);
                if (ticks.size() > 240) ticks.remove(0);
            }
        }
        for (JsonObject o : orders) if ("open".equals(str(o, "status"))) tryFill(server.account(intOf(o, "user_id")), o);
    }

    private void rollDay(JsonObject s) {
        JsonObject day = new JsonObject();
        day.addProperty("day", at(stockClock).substring(0, 10));
        for (String k : new String[]{"open", "high", "low"}) day.add(k, s.get(k));
        day.add("close", s.get("price"));
        day.addProperty("avg", (lng(s, "high") + lng(s, "low")) / 2);
        s.getAsJsonArray("dailies").add(day);
        for (String k : new String[]{"open", "high", "low", "prev_close"}) s.add(k, s.get("price"));
        s.addProperty("turnover", 0);
        s.add("ticks", new JsonArray());
    }

    private JsonObject stockOf(int id) {
        for (JsonObject s : stocks) if (intOf(s, "id") == id) return s;
        return null;
    }

    /** A stock as one account sees it: change, limit mark, watch mark and its holding. */
    private JsonObject view(GameServer.Account me, JsonObject s, boolean full) {
        JsonObject v = s.deepCopy();
        if (!full) { v.remove("ticks"); v.remove("dailies"); }
        long price = lng(s, "price"), prev = lng(s, "prev_close");
        v.addProperty("pct", (price - prev) * 10000 / prev);
        v.addProperty("at_limit", price >= prev * 11 / 10 ? 1 : price <= prev * 9 / 10 ? -1 : 0);
        v.addProperty("amplitude_label", String.format(java.util.Locale.ROOT, "振幅 %.2f%%", (lng(s, "high") - lng(s, "low")) * 100.0 / prev));
        v.addProperty("watched", watched.getOrDefault(me.id, new LinkedHashSet<>()).contains(intOf(s, "id")));
        v.addProperty("ticks_is_today", 1);
        long[] h = holdings.getOrDefault(me.id, new HashMap<>()).get(intOf(s, "id"));
        if (h != null && h[0] > 0) {
            v.addProperty("hold", h[0]);
            v.addProperty("avg_cost", h[1] / h[0]);
            v.addProperty("profit", (price * h[0] - h[1]) / 100);
            v.addProperty("sellable", h[0] - h[2]);
        }
        return v;
    }

    private JsonObject items(GameServer.Account me, List<JsonObject> list, JsonObject in, int total) {
        JsonArray a = new JsonArray();
        for (JsonObject s : list) a.add(view(me, s, false));
        JsonObject d = new JsonObject();
        d.add("items", in == null ? a : list(toList(a), in));
        d.addProperty("total", total);
        return d;
    }

    private static List<JsonObject> toList(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    private JsonObject stock(GameServer.Account me, String p, JsonObject in) {
        tick();
        Map<Integer, long[]> mine = holdings.computeIfAbsent(me.id, k -> new HashMap<>());
        Set<Integer> watch = watched.computeIfAbsent(me.id, k -> new LinkedHashSet<>());
        JsonObject s = stockOf(intOf(in, "stock_id"));
        long qty = intOf(in, "quantity");
        switch (p) {
            case "list": return ok(items(me, stocks, in, stocks.size()), "共 " + stocks.size() + " 只");
            case "search": {
                String k = str(in, "keyword").toLowerCase(java.util.Locale.ROOT);
                List<JsonObject> hits = new ArrayList<>();
                for (JsonObject x : stocks) if (!k.isEmpty() && (str(x, "code").startsWith(k) || str(x, "name").contains(k) || str(x, "pinyin").startsWith(k))) hits.add(x);
                return ok(items(me, hits, null, hits.size()), "找到 " + hits.size() + " 只");
            }
            case "rank": {
                List<JsonObject> all = toList(items(me, stocks, null, 0).getAsJsonArray("items"));
                String sort = str(in, "rank_sort");
                Comparator<JsonObject> by = "turnover".equals(sort) ? Comparator.comparingLong(x -> -lng(x, "turnover"))
                    : "amplitude".equals(sort) ? Comparator.comparingLong(x -> lng(x, "low") - lng(x, "high"))
                    : Comparator.comparingLong(x -> "down".equals(sort) ? lng(x, "pct") : -lng(x, "pct"));
                all.sort(by);
                JsonObject d = new JsonObject();
                JsonArray a = new JsonArray();
                all.forEach(a::add);
                d.add("items", a);
                return ok(d, "排行榜");
            }
            case "positions": {
                List<JsonObject> held = new ArrayList<>();
                for (JsonObject x : stocks) if (mine.containsKey(intOf(x, "id")) && mine.get(intOf(x, "id"))[0] > 0) held.add(x);
                return ok(items(me, held, null, held.size()), "我的持仓");
            }
            case "watchlist": {
                List<JsonObject> w = new ArrayList<>();
                for (int id : watch) if (stockOf(id) != null) w.add(stockOf(id));
                return ok(items(me, w, null, w.size()), "我的自选");
            }
            case "watch": case "unwatch":
                if (s == null) return refuse("股票不存在");
                if (p.equals("watch")) watch.add(intOf(s, "id")); else watch.remove(intOf(s, "id"));
                return ok(new JsonObject(), p.equals("watch") ? "已加入自选" : "已移出自选");
            case "detail":
                return s == null ? refuse("股票不存在") : ok(view(me, s, true), str(s, "name"));
            case "buy": case "sell": {
                if (s == null) return refuse("股票不存在");
                JsonObject v = view(me, s, false);
                if (qty <= 0) return refuse("股数必须大于 0");
                if (p.equals("buy") && intOf(v, "at_limit") == 1) return refuse("已涨停封板，买不进");
                if (p.equals("sell") && intOf(v, "at_limit") == -1) return refuse("已跌停封板，卖不出");
                JsonObject r = p.equals("buy") ? buy(me, s, qty, lng(s, "price"), true) : sell(me, s, qty, lng(s, "price"));
                return r.has("refused") ? refuse(str(r, "refused")) : ok(r, p.equals("buy") ? "买入成功" : "卖出成功");
            }
            case "order": {
                if (s == null) return refuse("股票不存在");
                long price = intOf(in, "price");
                boolean buy = "buy".equals(str(in, "side"));
                if (qty <= 0 || price <= 0) return refuse("委托价和股数必须大于 0");
                long[] h = mine.get(intOf(s, "id"));
                if (buy && !spend(me, "silver", total(price, qty), "股票挂单冻结：" + str(s, "name"))) return refuse("银两不足，挂不了买单");
                if (!buy && (h == null || h[0] - h[2] < qty)) return refuse("可卖股数不足");
                if (!buy) h[2] += qty;
                JsonObject o = new JsonObject();
                o.addProperty("order_id", orders.size() + 1);
                o.addProperty("user_id", me.id);
                o.addProperty("stock_id", intOf(s, "id"));
                o.add("name", s.get("name"));
                o.add("code", s.get("code"));
                o.addProperty("side", buy ? "buy" : "sell");
                o.addProperty("side_text", buy ? "挂单买入" : "挂单卖出");
                o.addProperty("price", price);
                o.addProperty("quantity", qty);
                o.addProperty("create_time", now());
                status(o, "open", "待成交");
                orders.add(0, o);
                tryFill(me, o);
                return ok(o, "filled".equals(str(o, "status")) ? "挂单已成交" : "挂单成功");
            }
            case "order_cancel": {
                for (JsonObject o : orders) {
                    if (intOf(o, "order_id") != intOf(in, "order_id") || intOf(o, "user_id") != me.id) continue;
                    if (!"open".equals(str(o, "status"))) return refuse("该挂单已" + str(o, "status_text"));
                    if ("buy".equals(str(o, "side"))) earn(me, "silver", total(lng(o, "price"), lng(o, "quantity")), "股票挂单撤销退回");
                    else mine.get(intOf(o, "stock_id"))[2] -= lng(o, "quantity");
                    status(o, "cancelled", "撤销");
                    return ok(o, "挂单已撤销");
                }
                return refuse("挂单不存在");
            }
            case "orders": {
                JsonArray a = new JsonArray();
                for (JsonObject o : orders) if (intOf(o, "user_id") == me.id) a.add(o);
                JsonObject d = new JsonObject();
                d.add("items", a);
                return ok(d, "我的挂单");
            }
            case "records": {
                JsonObject d = new JsonObject();
                JsonArray a = new JsonArray();
                stockRecords.getOrDefault(me.id, new ArrayList<>()).forEach(a::add);
                d.add("items", a);
                return ok(d, "交割单");
            }
            default: return null;
        }
    }

    private static void status(JsonObject o, String status, String text) {
        o.addProperty("status", status);
        o.addProperty("status_text", text);
    }

    /** A limit order fills once the price reaches it, at the price then. */
    private void tryFill(GameServer.Account me, JsonObject o) {
        JsonObject s = stockOf(intOf(o, "stock_id"));
        long price = lng(s, "price"), limit = lng(o, "price"), qty = lng(o, "quantity");
        boolean buy = "buy".equals(str(o, "side"));
        if (me == null || (buy ? price > limit : price < limit)) return;
        if (buy) {
            earn(me, "silver", total(limit, qty), "股票挂单成交，解冻");
            buy(me, s, qty, price, false);
        } else {
            holdings.get(me.id).get(intOf(s, "id"))[2] -= qty;
            sell(me, s, qty, price);
        }
        status(o, "filled", "成交");
        o.addProperty("filled_price", price);
    }

    /** Cost in silver with the fee (the data file's per mille), prices in hundredths. */
    private long total(long price, long qty) {
        long gross = (price * qty + 99) / 100;
        return gross + Math.max(1, gross * cfg.get("stock_fee_permille").getAsLong() / 1000);
    }

    private JsonObject buy(GameServer.Account me, JsonObject s, long qty, long price, boolean refuse) {
        long total = total(price, qty);
        JsonObject r = new JsonObject();
        if (!spend(me, "silver", total, "买入股票：" + str(s, "name") + " " + qty + " 股")) {
            r.addProperty("refused", "银两不足，买入需 " + total + " 银两");
            return r;
        }
        long[] h = holdings.computeIfAbsent(me.id, k -> new HashMap<>()).computeIfAbsent(intOf(s, "id"), k -> new long[3]);
        h[0] += qty;
        h[1] += total * 100;
        record(me, s, "buy", "买入", qty, price, -total);
        r.addProperty("bought", qty);
        r.addProperty("price", price);
        r.addProperty("total", total);
        r.addProperty("balance", me.silver);
        return r;
    }

    private JsonObject sell(GameServer.Account me, JsonObject s, long qty, long price) {
        long[] h = holdings.computeIfAbsent(me.id, k -> new HashMap<>()).get(intOf(s, "id"));
        JsonObject r = new JsonObject();
        if (h == null || h[0] - h[2] < qty) {
            r.addProperty("refused", "可卖股数不足，最多可卖 " + (h == null ? 0 : h[0] - h[2]) + " 股");
            return r;
        }
        long gross = price * qty / 100;
        long net = gross - Math.max(1, gross * cfg.get("stock_fee_permille").getAsLong() / 1000);
        long cost = h[1] * qty / h[0];
        h[1] -= cost;
        h[0] -= qty;
        earn(me, "silver", net, "卖出股票：" + str(s, "name") + " " + qty + " 股");
        record(me, s, "sell", "卖出", qty, price, net);
        r.addProperty("sold", qty);
        r.addProperty("net", net);
        r.addProperty("profit", net - cost / 100);
        r.addProperty("balance", me.silver);
        return r;
    }

    private void record(GameServer.Account me, JsonObject s, String type, String label, long qty, long price, long amount) {
        s.addProperty("turnover", lng(s, "turnover") + Math.abs(amount));
        JsonObject r = new JsonObject();
        r.addProperty("created_at", now());
        r.addProperty("type", type);
        r.addProperty("type_label", label);
        r.add("stock_name", s.get("name"));
        r.addProperty("quantity", qty);
        r.addProperty("price", price);
        r.addProperty("amount", amount);
        List<JsonObject> l = stockRecords.computeIfAbsent(me.id, k -> new ArrayList<>());
        l.add(0, r);
        if (l.size() > 100) l.remove(100);
    }

    // ------------------------------------------------------------------ trade

    private JsonObject trader(GameServer.Account me) {
        return traders.computeIfAbsent(me.id, k -> {
            JsonObject t = new JsonObject();
            t.addProperty("city", intOf(city(0), "id"));
            t.add("goods", new JsonObject());
            t.add("records", new JsonArray());
            return t;
        });
    }

    private JsonObject city(int index) {
        return cfg.getAsJsonObject("trade").getAsJsonArray("cities").get(index).getAsJsonObject();
    }

    private JsonObject cityById(int id) {
        for (JsonElement c : cfg.getAsJsonObject("trade").getAsJsonArray("cities")) if (intOf(c.getAsJsonObject(), "id") == id) return c.getAsJsonObject();
        return null;
    }

    private JsonObject good(int id) {
        for (JsonElement g : cfg.getAsJsonObject("trade").getAsJsonArray("goods")) if (intOf(g.getAsJsonObject(), "id") == id) return g.getAsJsonObject();
        return null;
    }

    /** The market's stock of a good in a city (shared), refilled to the data file's each hour. */
    private int stockIn(int city, JsonObject g) {
        return marketStock.computeIfAbsent(city + ":" + intOf(g, "id"), k -> g.get("quantity").getAsInt());
    }

    private static int priceIn(int city, JsonObject g) {
        return g.getAsJsonObject("prices").has(String.valueOf(city)) ? intOf(g.getAsJsonObject("prices"), String.valueOf(city)) : 0;
    }

    private JsonObject goodRow(JsonObject t, JsonObject g, int city) {
        JsonObject o = new JsonObject();
        o.add("good_id", g.get("id"));
        o.add("name", g.get("name"));
        o.add("unit", g.get("unit"));
        o.addProperty("price", priceIn(city, g));
        o.addProperty("quantity", stockIn(city, g));
        JsonObject mine = t.getAsJsonObject("goods").getAsJsonObject(str(g, "id"));
        if (mine != null && lng(mine, "quantity") > 0) o.addProperty("avg_cost", lng(mine, "cost") / lng(mine, "quantity"));
        return o;
    }

    private JsonObject trade(GameServer.Account me, String p, JsonObject in) {
        if (nowSec() >= marketRefill) {
            marketStock.clear();
            marketRefill = (nowSec() / HOUR + 1) * HOUR;
        }
        JsonObject t = trader(me), trade = cfg.getAsJsonObject("trade");
        int city = intOf(t, "city");
        JsonObject g = good(intOf(in, "good_id"));
        int qty = intOf(in, "quantity");
        JsonObject goods = t.getAsJsonObject("goods");
        JsonObject d = new JsonObject();
        JsonArray a = new JsonArray();
        switch (p) {
            case "state": {
                d.add("current_city_name", cityById(city).get("name"));
                d.addProperty("balance", me.silver);
                d.add("travel_cost", trade.get("travel_cost"));
                d.addProperty("next_refresh_at", marketRefill);
                d.addProperty("server_time", nowSec());
                d.addProperty("sell_mode", 0);
                for (JsonElement c : trade.getAsJsonArray("cities")) if (intOf(c.getAsJsonObject(), "id") != city) a.add(c);
                d.add("cities", a);
                return ok(d, "欢迎来到" + str(cityById(city), "name"));
            }
            case "market":
                for (JsonElement e : trade.getAsJsonArray("goods")) if (priceIn(city, e.getAsJsonObject()) > 0) a.add(goodRow(t, e.getAsJsonObject(), city));
                d.add("items", a);
                return ok(d, str(cityById(city), "name") + "市场");
            case "inventory":
                for (Map.Entry<String, JsonElement> e : goods.entrySet()) {
                    if (lng(e.getValue().getAsJsonObject(), "quantity") <= 0) continue;
                    JsonObject row = goodRow(t, good(Integer.parseInt(e.getKey())), city);
                    row.add("quantity", e.getValue().getAsJsonObject().get("quantity"));
                    a.add(row);
                }
                d.add("items", a);
                return ok(d, "我的货物");
            case "good_cities": {
                if (g == null) return refuse("商品不存在");
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement c : trade.getAsJsonArray("cities")) {
                    int id = intOf(c.getAsJsonObject(), "id");
                    if (priceIn(id, g) <= 0) continue;
                    JsonObject row = goodRow(t, g, id);
                    row.addProperty("city_id", id);
                    row.add("city_name", c.getAsJsonObject().get("name"));
                    row.addProperty("is_current", id == city);
                    rows.add(row);
                }
                rows.sort(Comparator.comparingInt(r -> -intOf(r, "price")));
                rows.forEach(a::add);
                d.add("cities", a);
                d.addProperty("listed_cities", rows.size());
                d.addProperty("total_cities", trade.getAsJsonArray("cities").size());
                return ok(d, str(g, "name") + "各城行情");
            }
            case "buy": case "sell": {
                if (g == null || priceIn(city, g) <= 0) return refuse("本城没有这种货物");
                if (qty <= 0) return refuse("请输入有效数量");
                int price = priceIn(city, g), stock = stockIn(city, g);
                JsonObject mine = goods.has(str(g, "id")) ? goods.getAsJsonObject(str(g, "id")) : new JsonObject();
                goods.add(str(g, "id"), mine);
                long held = lng(mine, "quantity"), amount = (long) price * qty;
                if (p.equals("buy")) {
                    if (qty > stock) return refuse("市场库存不足，只剩 " + stock + str(g, "unit"));
                    if (!spend(me, "silver", amount, "九州商贸买入" + str(g, "name") + " " + qty + str(g, "unit"))) return refuse("银两不足，需 " + amount + " 银两");
                    marketStock.put(city + ":" + str(g, "id"), stock - qty);
                    mine.addProperty("quantity", held + qty);
                    mine.addProperty("cost", lng(mine, "cost") + amount);
                    d.addProperty("cost", amount);
                } else {
                    if (qty > held) return refuse("持有数量不足，你只有 " + held + str(g, "unit"));
                    earn(me, "silver", amount, "九州商贸卖出" + str(g, "name") + " " + qty + str(g, "unit"));
                    marketStock.put(city + ":" + str(g, "id"), stock + qty);
                    mine.addProperty("cost", lng(mine, "cost") - lng(mine, "cost") * qty / held);
                    mine.addProperty("quantity", held - qty);
                    t.addProperty("revenue", lng(t, "revenue") + amount);
                    d.addProperty("revenue", amount);
                }
                JsonObject r = new JsonObject();
                r.add("good_name", g.get("name"));
                r.addProperty("type_label", p.equals("buy") ? "买入" : "卖出");
                r.addProperty("quantity", qty);
                r.addProperty("price", price);
                r.addProperty("amount", p.equals("buy") ? -amount : amount);
                r.add("city_name", cityById(city).get("name"));
                r.addProperty("created_at", now());
                t.getAsJsonArray("records").add(r);
                return ok(d, p.equals("buy") ? "购买成功" : "卖出成功");
            }
            case "travel": {
                JsonObject to = cityById(intOf(in, "city_id"));
                if (to == null) return refuse("城池不存在");
                if (intOf(to, "id") == city) return refuse("你当前就在「" + str(to, "name") + "」");
                long cost = trade.get("travel_cost").getAsLong();
                if (!spend(me, "silver", cost, "九州商贸飞往" + str(to, "name"))) return refuse("银两不足，飞往需 " + cost + " 银两");
                t.add("city", to.get("id"));
                d.add("city_name", to.get("name"));
                d.addProperty("cost", cost);
                return ok(d, "已飞往" + str(to, "name"));
            }
            case "records": {
                JsonArray recs = t.getAsJsonArray("records");
                for (int i = recs.size() - 1; i >= 0; i--) a.add(recs.get(i));
                d.add("items", a);
                return ok(d, "交易记录");
            }
            default: return null;
        }
    }

    /** The trade board: every trader by the silver their sales brought in. */
    private JsonObject tradeBoard(GameServer.Account me) {
        List<Map.Entry<Integer, JsonObject>> all = new ArrayList<>(traders.entrySet());
        all.removeIf(e -> lng(e.getValue(), "revenue") <= 0 || server.account(e.getKey()) == null);
        all.sort(Comparator.comparingLong(e -> -lng(e.getValue(), "revenue")));
        JsonArray a = new JsonArray();
        int self = 0;
        for (Map.Entry<Integer, JsonObject> e : all) {
            JsonObject row = new JsonObject();
            row.addProperty("rank", a.size() + 1);
            row.addProperty("user_id", e.getKey());
            row.addProperty("username", server.account(e.getKey()).username);
            row.addProperty("value", lng(e.getValue(), "revenue"));
            if (e.getKey() == me.id) self = a.size() + 1;
            a.add(row);
        }
        JsonObject d = new JsonObject();
        d.add("list", a);
        d.addProperty("value_label", "营收");
        d.addProperty("self_rank", self);
        d.addProperty("has_more", 0);
        return ok(d, "九州商贸营收榜");
    }

    // ------------------------------------------------------------------ auctions

    /** Ends the lots whose time is up: the leader's deposit pays for the lot, or nobody bid. */
    private void endLots() {
        for (JsonObject l : lots) {
            if (l.has("status") || nowSec() < lng(l, "end_at")) continue;
            l.addProperty("status", l.has("leader") ? "settled" : "unsold");
        }
    }

    private JsonObject lotView(GameServer.Account me, JsonObject l) {
        JsonObject v = l.deepCopy();
        v.remove("bids");
        v.addProperty("auction_id", intOf(l, "id"));
        v.addProperty("status", l.has("status") ? str(l, "status") : "ongoing");
        v.addProperty("end_time", time(lng(l, "end_at")));
        Set<Integer> bidders = new LinkedHashSet<>();
        for (JsonElement b : l.getAsJsonArray("bids")) bidders.add(intOf(b.getAsJsonObject(), "user_id"));
        v.addProperty("bid_count", bidders.size());
        v.addProperty("is_my_lead", intOr(l, "leader", -1) == me.id);
        v.addProperty("participant_rule", "all");
        GameServer.Account leader = l.has("leader") ? server.account(intOf(l, "leader")) : null;
        if (leader != null) {
            v.addProperty("current_bidder_name", leader.username);
            if ("settled".equals(str(v, "status"))) v.addProperty("winner_name", leader.username);
        }
        return v;
    }

    private JsonObject auction(GameServer.Account me, String p, JsonObject in) {
        endLots();
        JsonObject lot = null;
        for (JsonObject l : lots) if (intOf(l, "id") == intOf(in, "auction_id")) lot = l;
        switch (p) {
            case "list": {
                JsonArray ongoing = new JsonArray(), finished = new JsonArray();
                for (JsonObject l : lots) (l.has("status") ? finished : ongoing).add(lotView(me, l));
                JsonObject d = new JsonObject();
                d.add("ongoing", ongoing);
                d.add("finished", finished);
                return ok(d, "拍卖大厅");
            }
            case "my_bids": {
                JsonArray a = new JsonArray();
                for (JsonObject l : lots) {
                    long mine = 0;
                    for (JsonElement b : l.getAsJsonArray("bids")) if (intOf(b.getAsJsonObject(), "user_id") == me.id) mine = Math.max(mine, lng(b.getAsJsonObject(), "amount"));
                    if (mine == 0) continue;
                    JsonObject v = lotView(me, l);
                    v.addProperty("my_amount", mine);
                    a.add(v);
                }
                return ok(a, "我的出价");
            }
            case "detail": {
                if (lot == null) return refuse("拍品不存在");
                JsonObject d = new JsonObject();
                d.add("item", lotView(me, lot));
                d.addProperty("my_deposit", intOr(lot, "leader", -1) == me.id && !lot.has("status") ? lng(lot, "current_price") : 0);
                d.addProperty("can_bid", true);
                JsonArray bids = new JsonArray();
                JsonArray all = lot.getAsJsonArray("bids");
                for (int i = all.size() - 1; i >= 0; i--) {
                    JsonObject b = all.get(i).getAsJsonObject().deepCopy();
                    b.addProperty("is_me", intOf(b, "user_id") == me.id);
                    b.addProperty("is_winner", i == all.size() - 1 && "settled".equals(str(lot, "status")));
                    bids.add(b);
                }
                d.add("bids", bids);
                return ok(d, str(lot, "title"));
            }
            case "bid": {
                if (lot == null) return refuse("拍品不存在");
                if (lot.has("status")) return refuse("拍卖已结束");
                long amount = intOf(in, "amount"), min = lng(lot, "current_price") + lng(lot, "increment");
                if (amount < min) return refuse("出价须 ≥ " + min + " 银两");
                if (!spend(me, "silver", amount, "拍卖保证金冻结：" + str(lot, "title"))) return refuse("银两不足，无法冻结 " + amount + " 银两保证金");
                GameServer.Account before = lot.has("leader") ? server.account(intOf(lot, "leader")) : null;
                if (before != null) earn(before, "silver", lng(lot, "current_price"), "拍卖被反超，保证金退回：" + str(lot, "title"));
                lot.addProperty("leader", me.id);
                lot.addProperty("current_price", amount);
                JsonObject b = new JsonObject();
                b.addProperty("user_id", me.id);
                b.addProperty("user_name", me.username);
                b.addProperty("amount", amount);
                b.addProperty("time", now());
                lot.getAsJsonArray("bids").add(b);
                // Every open auction screen (the hall, the lot's page, the outbid player's) reloads at once.
                JsonObject push = new JsonObject();
                push.add("auction_id", lot.get("id"));
                server.pushPath("ws/auction-gw", "auction_update", push);
                return ok(lotView(me, lot), "出价成功，已冻结 " + amount + " 银两保证金");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ pay (billing can't be had)

    private JsonObject pay(GameServer.Account me, String p, JsonObject in) {
        switch (p) {
            case "create": {
                String channel = str(in, "channel");
                JsonObject o = new JsonObject();
                String no = "P" + me.id + "-" + System.currentTimeMillis();
                o.addProperty("order_no", no);
                o.addProperty("user_id", me.id);
                o.addProperty("channel", channel);
                o.add("product_id", in.get("product_id"));
                o.add("quantity", in.get("quantity"));
                o.addProperty("pay_url", server.url() + "pay/page/" + no);
                o.addProperty("qr_img_url", "");
                o.addProperty("message", "订单已创建，请在 15 分钟内完成支付");
                o.addProperty("status", 1);
                o.addProperty("status_text", "等待付款");
                payOrders.put(no, o);
                return ok(o, "订单已创建，等待付款");
            }
            case "order": {
                JsonObject o = payOrders.get(str(in, "order_no"));
                return o == null || intOf(o, "user_id") != me.id ? refuse("订单不存在") : ok(o, "等待付款");
            }
            case "quota": {
                JsonObject q = data("switches").getAsJsonObject("api/pay/products").getAsJsonObject("quota");
                return ok(q, "本月额度");
            }
            default: return null;
        }
    }

    /** The pay page that an order's pay_url opens: billing can't be had, so it only says the order is unpaid. */
    private JsonObject payPage(String no) {
        JsonObject o = payOrders.get(no);
        JsonObject page = new JsonObject();
        page.addProperty("html", "<html><body><p>" + (o == null ? "订单不存在"
            : "订单 " + no + " 尚未支付：本环境没有支付服务，无法付款") + "</p></body></html>");
        return page;
    }

    private static long lng(JsonObject o, String k) {
        try {
            return o != null && o.has(k) ? o.get(k).getAsLong() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
