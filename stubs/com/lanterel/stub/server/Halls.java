package com.lanterel.stub.server;

import static com.lanterel.stub.server.GameServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

/**
 * STAND-IN of the game server (which can't be had): the betting halls (ssc, match guessing, lotteries, the bet halls, monkey and its bankers' rooms, number plate, car and horse races, eggs, the arena, the talent stage) and the live-score pages of the guess hall's matches; a match booked for a reminder rings at its kick-off (live_reminder on the booker's broadcast channel); a banker's room opened is announced to every other player (broadcast_tts).
 * Plain and in memory, answered from the data file's section "halls" and the wallet.
 * Rounds come from the clock (round = seconds since the epoch / the hall's period length); a
 * round's bets are settled when a request comes after its draw, with a random draw.
 */
final class Halls extends Area {
    private final JsonObject cfg = data("halls");
    private final Random random = new Random();
    /** hall -> round -> its draw (drawn when first needed). */
    private final Map<String, Map<Long, JsonObject>> draws = new HashMap<>();
    /** hall -> every bet, newest first (each names its user_id, round and status 0 open / 1 settled). */
    private final Map<String, List<JsonObject>> bets = new HashMap<>();

    Halls(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        if (path.startsWith("api/ssc/")) return ssc(me, path.substring(8), in);
        if (path.startsWith("api/lottery/")) return lottery(me, path.substring(12), in);
        if (path.equals("api/guess/matches") || path.equals("api/guess/bet") || path.equals("api/guess/my_bets")) return guess(me, path.substring(10), in);
        if (path.startsWith("api/guess/live") || path.startsWith("api/live/remind")) return live(me, path, in);
        if (path.startsWith("api/car/race_")) return carRace(me, path.substring(13), in);
        if (path.startsWith("api/horse/")) return horse(me, path.substring(10), in);
        if (path.startsWith("api/smash/egg")) return smashEgg(me, path.substring(13), in);
        if (path.startsWith("api/talent/") && !path.equals("api/talent/rules")) return talent(me, path.substring(11), in);
        if (path.equals("api/arena/beasts") || path.equals("api/arena/challenge")) return arena(me, path.substring(10), in);
        if (path.startsWith("api/game/number_plate_")) return numberPlate(me, path.substring(22), in);
        // 压大小: the bankers' rooms, and the system tables.
        if (path.matches("api/game/monkey_(room_.*|rooms|banker_rooms|settings)") || path.startsWith("api/game/monkey_")
                && !(str(in, "room_id") + str(in, "history_room_id")).isEmpty()) return monkeyRoom(me, path.substring(16), in);
        if (path.matches("api/game/monkey_(round|bet|history)")) return monkey(me, path.substring(16), in);
        if (path.equals("api/game/monkey/members")) {
            JsonObject room = room(intOf(in, "room_id"));
            return room != null ? members("monkey:room:" + intOf(room, "room_id"), intOf(room, "banker_id"))
                    : members("monkey:" + ("three".equals(str(in, "mode")) ? "three" : "one") + ":" + coin(in), 0);
        }
        if (path.startsWith("api/bethall/turntable/")) return betHall(me, "turntable", path.substring(22), in);
        if (path.startsWith("api/bethall/zodiac/")) return betHall(me, "zodiac", path.substring(19), in);
        if (path.startsWith("api/bethall/fruit/")) return betHall(me, "fruit", path.substring(18), in);
        return null;
    }

    // ------------------------------------------------------------------ rounds

    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    /** The round open now: seconds since the epoch / the hall's period length. */
    private static long round(JsonObject c) {
        return nowSec() / c.get("period_seconds").getAsLong();
    }

    /** Seconds until the round's draw (its end). */
    private static int remainDraw(JsonObject c, long round) {
        return (int) ((round + 1) * c.get("period_seconds").getAsLong() - nowSec());
    }

    /** The round's number as the screens show it: the day and the round of the day, e.g. 20261216001. */
    private static String roundNo(JsonObject c, long round) {
        long len = c.get("period_seconds").getAsLong();
        java.time.LocalDateTime start = local(round * len);
        return start.toLocalDate().toString().replace("-", "") + String.format("%03d", start.toLocalTime().toSecondOfDay() / len + 1);
    }

    private static String drawTime(JsonObject c, long round) {
        long t = (round + 1) * c.get("period_seconds").getAsLong();
        return local(t).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** An epoch second as the local time that now() gives. */
    private static java.time.LocalDateTime local(long epochSecond) {
        return java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochSecond(epochSecond), java.time.ZoneId.systemDefault());
    }

    private JsonObject draw(String hall, long round, Function<Long, JsonObject> drawer) {
        return draws.computeIfAbsent(hall, k -> new HashMap<>()).computeIfAbsent(round, drawer);
    }

    private List<JsonObject> bets(String hall) {
        return bets.computeIfAbsent(hall, k -> new ArrayList<>());
    }

    /** The hall's rounds drawn so far (at most the last n ended ones), newest first. */
    private List<JsonObject> history(String hall, JsonObject c, int n, Function<Long, JsonObject> drawer) {
        List<JsonObject> l = new ArrayList<>();
        for (long r = round(c) - 1; l.size() < n; r--) l.add(draw(hall, r, drawer));
        return l;
    }

    /** 开奖记录 of a hall that reads them as "records": its last n drawn rounds, each with the system's net on its settled bets. */
    private JsonObject drawRecords(String hall, JsonObject c, int n, Function<Long, JsonObject> drawer) {
        JsonObject d = new JsonObject();
        JsonArray l = new JsonArray();
        for (JsonObject r : history(hall, c, n, drawer)) {
            long net = 0;
            for (JsonObject b : bets(hall)) if (b.get("round").equals(r.get("round_no")) && intOf(b, "settled") == 1) net += b.get("bet").getAsLong() - b.get("payout").getAsLong();
            r.addProperty("system_net", net);
            l.add(r);
        }
        d.add("records", l);
        return ok(d, "开奖记录");
    }

    /** Settles the open bets whose round has been drawn: prize = payer(bet, draw), paid into the wallet. */
    private void settle(String hall, JsonObject c, Function<Long, JsonObject> drawer, String name,
                        java.util.function.BiFunction<JsonObject, JsonObject, Long> payer) {
        long now = round(c);
        for (JsonObject b : bets(hall)) {
            if (intOf(b, "status") != 0 || b.get("round").getAsLong() >= now) continue;
            JsonObject d = draw(hall, b.get("round").getAsLong(), drawer);
            long prize = payer.apply(b, d);
            b.addProperty("status", 1);
            b.addProperty("prize", prize);
            GameServer.Account a = server.account(intOf(b, "user_id"));
            if (prize > 0 && a != null) earn(a, str(b, "coin_type").isEmpty() ? "silver" : str(b, "coin_type"), prize, name + "中奖");
        }
    }

    private List<JsonObject> mine(String hall, GameServer.Account me) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject b : bets(hall)) if (intOf(b, "user_id") == me.id) l.add(b);
        return l;
    }

    private static JsonObject page(List<JsonObject> all, JsonObject in) {
        JsonObject d = new JsonObject();
        d.add("list", list(all, in));
        d.addProperty("total", all.size());
        return d;
    }

    private JsonObject bet(GameServer.Account me, String hall, long round, JsonObject fields) {
        JsonObject b = fields;
        b.addProperty("id", bets(hall).size() + 1);
        b.addProperty("user_id", me.id);
        b.addProperty("username", me.username);
        b.addProperty("round", round);
        b.addProperty("status", 0);
        b.addProperty("prize", 0);
        b.addProperty("create_time", now());
        bets(hall).add(0, b);
        return b;
    }

    // ------------------------------------------------------------------ 时时彩 (ssc)

    private JsonObject sscDraw(long round) {
        JsonObject c = cfg.getAsJsonObject("ssc");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 5; i++) s.append(i == 0 ? "" : ",").append(random.nextInt(10));
        JsonObject d = new JsonObject();
        d.addProperty("period_no", roundNo(c, round));
        d.addProperty("draw_num", s.toString());
        d.addProperty("draw_time", drawTime(c, round));
        return d;
    }

    private JsonObject sscPlay(String code) {
        for (JsonElement e : cfg.getAsJsonObject("ssc").getAsJsonArray("play_types")) {
            if (str(e.getAsJsonObject(), "code").equals(code)) return e.getAsJsonObject();
        }
        return null;
    }

    /** How many digits a play takes: yx 1, [qh]2.. 2, [qh]3.. 3, wxzh 5, dxds its picks. */
    private static int sscDigits(String code) {
        return code.equals("yx") ? 1 : code.equals("wxzh") ? 5 : code.charAt(1) - '0';
    }

    private static int[] digits(String s) {
        String[] p = s.split(",");
        int[] d = new int[p.length];
        for (int i = 0; i < p.length; i++) d[i] = Integer.parseInt(p[i].trim());
        return d;
    }

    /** The bet's winning picks by the rules (SscRulesActivity): 0 or 1, or for dxds the picks hit. */
    private static int sscHits(String code, String numbers, String drawNum) {
        int[] d = digits(drawNum);
        if (code.equals("dxds")) {
            int sum = 0;
            for (int x : d) sum += x;
            int hits = 0;
            for (String p : numbers.split(",")) {
                if (p.equals(sum >= 23 ? "大" : "小") || p.equals(sum % 2 == 1 ? "单" : "双")) hits++;
            }
            return hits;
        }
        int n = sscDigits(code);
        int[] part = code.startsWith("q") ? Arrays.copyOfRange(d, 0, n) : Arrays.copyOfRange(d, 5 - n, 5);
        int[] mine = digits(numbers);
        if (code.endsWith("zh") || code.equals("yx")) return Arrays.equals(part, mine) ? 1 : 0;
        int[] a = part.clone();
        int[] b = mine.clone();
        Arrays.sort(a);
        Arrays.sort(b);
        long distinct = Arrays.stream(a).distinct().count();
        if (code.endsWith("zu3") && distinct != 2) return 0;
        if (code.endsWith("zu6") && distinct != 3) return 0;
        if (code.endsWith("zu") && distinct != 2) return 0;
        return Arrays.equals(a, b) ? 1 : 0;
    }

    private String sscRandom(String code) {
        if (code.equals("dxds")) return new String[]{"大", "小"}[random.nextInt(2)] + "," + new String[]{"单", "双"}[random.nextInt(2)];
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < sscDigits(code); i++) s.append(i == 0 ? "" : ",").append(random.nextInt(10));
        return s.toString();
    }

    /**
     * Adds the account's bets of a hall round to d (my_bets) and, once drawn, its last round with the
     * draw's field drawn (my_last); returns the system's net on the round's settled bets.
     */
    private long myRound(JsonObject d, String hall, long round, GameServer.Account me, boolean betting, String drawn) {
        JsonArray my = new JsonArray();
        long net = 0;
        for (JsonObject b : bets(hall)) {
            if (b.get("round").getAsLong() != round) continue;
            if (intOf(b, "user_id") == me.id) my.add(b);
            if (intOf(b, "settled") == 1) net += b.get("bet").getAsLong() - b.get("payout").getAsLong();
        }
        d.add("my_bets", my);
        if (!betting && my.size() > 0) {
            JsonObject ml = new JsonObject();
            ml.addProperty("round_no", round);
            ml.add(drawn, d.get(drawn));
            ml.add("bets", my);
            d.add("my_last", ml);
        }
        return net;
    }

    private JsonObject ssc(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("ssc");
        settle("ssc", c, this::sscDraw, "时时彩", (b, d) -> sscHits(str(b, "play_type"), str(b, "numbers"), str(d, "draw_num"))
            * sscPlay(str(b, "play_type")).get("prize").getAsLong() * b.get("times").getAsLong());
        long round = round(c);
        int close = c.get("close_seconds").getAsInt();
        switch (route) {
            case "info": {
                JsonObject d = new JsonObject();
                d.addProperty("period_no", roundNo(c, round));
                d.addProperty("remain_draw", remainDraw(c, round));
                d.addProperty("remain_close", Math.max(0, remainDraw(c, round) - close));
                d.add("unit_price", c.get("unit_price"));
                d.add("max_times", c.get("max_times"));
                d.add("play_types", c.get("play_types"));
                JsonArray latest = new JsonArray();
                for (JsonObject h : history("ssc", c, 5, this::sscDraw)) latest.add(h);
                d.add("latest", latest);
                return ok(d, "第 " + roundNo(c, round) + " 期");
            }
            case "random": {
                if (sscPlay(str(in, "play_type")) == null) return refuse("玩法不存在");
                JsonObject d = new JsonObject();
                d.addProperty("numbers", sscRandom(str(in, "play_type")));
                return ok(d, "机选一注");
            }
            case "bet": {
                String code = str(in, "play_type");
                JsonObject play = sscPlay(code);
                String numbers = str(in, "numbers");
                long times = in.has("times") ? in.get("times").getAsLong() : 0;
                if (play == null) return refuse("玩法不存在");
                if (remainDraw(c, round) <= close) return refuse("本期已封盘，请等待下一期");
                if (times < 1 || times > c.get("max_times").getAsLong()) return refuse("倍数需在 1～" + c.get("max_times").getAsLong() + " 之间");
                int count = 1;
                if (code.equals("dxds")) {
                    count = numbers.split(",").length;
                    if (!numbers.matches("[大小单双](,[大小单双])*")) return refuse("请选择大、小、单、双");
                } else if (!numbers.matches("\\d(,\\d)*") || digits(numbers).length != sscDigits(code)) {
                    return refuse("号码格式不正确：" + play.get("name").getAsString() + "需 " + sscDigits(code) + " 位数字");
                }
                long amount = c.get("unit_price").getAsLong() * count * times;
                if (!spend(me, "silver", amount, "时时彩下注 " + roundNo(c, round) + " 期")) return refuse("银两不足，本注需 " + amount + " 银两");
                JsonObject b = new JsonObject();
                b.addProperty("period_no", roundNo(c, round));
                b.addProperty("play_type", code);
                b.add("play_type_name", play.get("name"));
                b.add("prize_name", play.get("name"));
                b.addProperty("numbers", numbers);
                b.addProperty("times", times);
                b.addProperty("amount", amount);
                return ok(bet(me, "ssc", round, b), "下注成功");
            }
            case "my_bets": return ok(page(mine("ssc", me), in), "我的注单");
            case "history": return ok(page(history("ssc", c, 30, this::sscDraw), in), "开奖记录");
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 福利彩票 / 体育彩票

    private JsonObject lotteryType(String code) {
        JsonObject c = cfg.getAsJsonObject("lottery");
        for (String org : new String[]{"cwl", "sporttery"}) {
            for (JsonElement e : c.getAsJsonArray(org)) if (str(e.getAsJsonObject(), "code").equals(code)) return e.getAsJsonObject();
        }
        return null;
    }

    /** count numbers of 01..max, distinct, sorted, as "01,05,12". */
    private String balls(int count, int max) {
        List<Integer> all = new ArrayList<>();
        for (int i = 1; i <= max; i++) all.add(i);
        java.util.Collections.shuffle(all, random);
        List<Integer> pick = new ArrayList<>(all.subList(0, count));
        java.util.Collections.sort(pick);
        StringBuilder s = new StringBuilder();
        for (int n : pick) s.append(s.length() == 0 ? "" : ",").append(String.format("%02d", n));
        return s.toString();
    }

    /** A ticket's numbers: "front|back" of balls, the front alone (no back), or the digits ("907"); n > 0 picks n front balls (快乐8's play). */
    private String lotteryPick(JsonObject t, int n) {
        if (t.has("digits")) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < t.get("digits").getAsInt(); i++) s.append(random.nextInt(10));
            return s.toString();
        }
        JsonObject f = t.getAsJsonObject("front");
        JsonObject b = t.getAsJsonObject("back");
        String front = balls(n > 0 ? n : intOf(f, "count"), intOf(f, "max"));
        return b == null ? front : front + "|" + balls(intOf(b, "count"), intOf(b, "max"));
    }

    /** 快乐8's plays are the count of numbers picked ("1".."5"); the draw is the front's count. */
    private static int picks(JsonObject t, String play) {
        return !t.has("digits") && t.has("odds") && play.matches("\\d+") ? Integer.parseInt(play) : 0;
    }

    private Function<Long, JsonObject> lotteryDrawer(JsonObject t) {
        JsonObject c = cfg.getAsJsonObject("lottery");
        return r -> {
            String[] n = lotteryPick(t, 0).split("\\|");
            JsonObject d = new JsonObject();
            d.addProperty("issue", roundNo(c, r));
            d.addProperty("red", t.has("digits") ? String.join(",", n[0].split("")) : n[0]);
            d.addProperty("blue", n.length > 1 ? n[1] : "");
            d.addProperty("open_time", drawTime(c, r));
            return d;
        };
    }

    private static long choose(int n, int k) {
        if (k < 0 || k > n) return 0;
        long r = 1;
        for (int i = 1; i <= k; i++) r = r * (n - i + 1) / i;
        return r;
    }

    /** The tickets in a pick: C(front, count) x C(back, count) for balls, 1 for digits or 快乐8's exact picks; 0 if malformed. */
    private static long tickets(JsonObject t, String numbers, String play) {
        if (t.has("digits")) return numbers.matches("\\d{" + t.get("digits").getAsInt() + "}") ? 1 : 0;
        String[] p = numbers.split("\\|");
        if (p.length != (t.has("back") ? 2 : 1)) return 0;
        long n = 1;
        for (int i = 0; i < p.length; i++) {
            JsonObject part = t.getAsJsonObject(i == 0 ? "front" : "back");
            List<String> l = Arrays.asList(p[i].split(","));
            if (new java.util.HashSet<>(l).size() != l.size()) return 0;
            for (String x : l) if (!x.matches("\\d{1,2}") || Integer.parseInt(x) < 1 || Integer.parseInt(x) > intOf(part, "max")) return 0;
            if (picks(t, play) > 0 && l.size() != picks(t, play)) return 0;
            n *= choose(l.size(), picks(t, play) > 0 ? l.size() : intOf(part, "count"));
        }
        return n;
    }

    private static int hits(String mine, String drawn) {
        List<String> d = Arrays.asList(drawn.split(","));
        int h = 0;
        for (String x : mine.split(",")) if (d.contains(x)) h++;
        return h;
    }

    /** Settles a lottery bet against its draw: the prize (x bets_count) and its name by the type's tiers or odds. */
    private long lotteryPay(JsonObject b, JsonObject d) {
        JsonObject t = lotteryType(str(b, "lottery_code"));
        String numbers = str(b, "numbers");
        long prize = 0;
        String name = "";
        if (picks(t, str(b, "play_type")) > 0) {
            if (hits(numbers, str(d, "red")) == picks(t, str(b, "play_type"))) {
                prize = (long) (t.getAsJsonObject("odds").get(str(b, "play_type")).getAsDouble() * b.get("bets_count").getAsLong());
                name = str(b, "play_type_name") + "全中";
            }
        } else if (t.has("digits")) {
            String drawn = str(d, "red").replace(",", "");
            char[] x = numbers.toCharArray();
            char[] y = drawn.toCharArray();
            Arrays.sort(x);
            Arrays.sort(y);
            long kinds = drawn.chars().distinct().count();
            String play = str(b, "play_type");
            boolean win = play.equals("zhi") ? numbers.equals(drawn)
                : Arrays.equals(x, y) && kinds == (play.equals("zu3") ? 2 : 3);
            if (win) {
                prize = t.getAsJsonObject("odds").get(play).getAsLong() * b.get("bets_count").getAsLong();
                name = str(b, "play_type_name");
            }
        } else {
            // Tickets with h front and k back hits: C(hf, h) C(picked - hf, count - h), the same for the back.
            String[] p = (numbers + "|").split("\\|", -1);
            String[] front = p[0].split(",");
            String[] back = p[1].isEmpty() ? new String[0] : p[1].split(",");
            int hf = hits(p[0], str(d, "red"));
            int hb = back.length == 0 ? 0 : hits(p[1], str(d, "blue"));
            int cf = intOf(t.getAsJsonObject("front"), "count");
            int cb = t.has("back") ? intOf(t.getAsJsonObject("back"), "count") : 0;
            for (JsonElement e : t.getAsJsonArray("prizes")) {
                JsonObject tier = e.getAsJsonObject();
                int h = intOf(tier, "front");
                int k = intOf(tier, "back");
                long n = choose(hf, h) * choose(front.length - hf, cf - h) * choose(hb, k) * choose(back.length - hb, cb - k);
                if (n > 0 && name.isEmpty()) name = str(tier, "name");
                prize += n * tier.get("prize").getAsLong();
            }
            // A single ticket bought several times wins as many times.
            if (tickets(t, numbers, "") == 1) prize *= b.get("bets_count").getAsLong();
        }
        b.addProperty("prize_name", name);
        b.addProperty("result_desc", "开奖号码 " + str(d, "red") + (str(d, "blue").isEmpty() ? "" : " + " + str(d, "blue")));
        return prize;
    }

    private JsonObject lottery(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("lottery");
        for (String org : new String[]{"cwl", "sporttery"}) {
            for (JsonElement e : c.getAsJsonArray(org)) {
                JsonObject t = e.getAsJsonObject();
                settle("lottery:" + str(t, "code"), c, lotteryDrawer(t), str(t, "name"), this::lotteryPay);
            }
        }
        long round = round(c);
        int close = c.get("close_seconds").getAsInt();
        String code = str(in, "lottery_code").isEmpty() ? str(in, "code") : str(in, "lottery_code");
        JsonObject t = lotteryType(code);
        switch (route) {
            case "types": return ok(c, "彩种");
            case "current": {
                if (t == null) return refuse("彩种不存在");
                JsonObject d = new JsonObject();
                d.addProperty("target_date", roundNo(c, round));
                d.addProperty("remain_seconds", Math.max(0, remainDraw(c, round) - close));
                d.add("max_bets", c.get("max_bets"));
                d.add("latest", draw("lottery:" + code, round - 1, lotteryDrawer(t)));
                JsonArray my = new JsonArray();
                for (JsonObject b : mine("lottery:" + code, me)) if (b.get("round").getAsLong() == round) my.add(b);
                d.add("my_bets", my);
                return ok(d, "第 " + roundNo(c, round) + " 期");
            }
            case "random": {
                if (t == null) return refuse("彩种不存在");
                JsonObject d = new JsonObject();
                d.addProperty("numbers", lotteryPick(t, picks(t, str(in, "play_type"))));
                return ok(d, "机选一注");
            }
            case "bet": {
                if (t == null) return refuse("彩种不存在");
                String play = str(in, "play_type");
                JsonArray plays = t.getAsJsonArray("play_types");
                if (!plays.contains(new com.google.gson.JsonPrimitive(play))) return refuse("玩法不存在");
                if (remainDraw(c, round) <= close) return refuse("本期已截止，请等待下一期");
                String numbers = str(in, "numbers");
                if (picks(t, play) > 0 && numbers.split(",").length != picks(t, play)) return refuse(t.getAsJsonObject("play_type_names").get(play).getAsString() + "需选 " + play + " 个号码");
                long n = tickets(t, numbers, play);
                if (n == 0) return refuse("号码格式不正确");
                long count = n > 1 ? n : intOf(in, "bets_count");
                if (count < 1 || (n == 1 && count > c.get("max_bets").getAsLong())) return refuse("注数需在 1～" + c.get("max_bets").getAsLong() + " 之间");
                long amount = count * t.get("price").getAsLong();
                if (!spend(me, "silver", amount, str(t, "name") + "购买 " + roundNo(c, round) + " 期")) return refuse("银两不足，本次需 " + amount + " 银两");
                JsonObject b = new JsonObject();
                b.addProperty("lottery_code", code);
                b.add("lottery_name", t.get("name"));
                b.addProperty("play_type", play);
                b.addProperty("play_type_name", t.getAsJsonObject("play_type_names").get(play).getAsString());
                b.addProperty("target_date", roundNo(c, round));
                b.addProperty("numbers", numbers);
                b.addProperty("bets_count", count);
                b.addProperty("amount", amount);
                return ok(bet(me, "lottery:" + code, round, b), "购买成功");
            }
            case "my_bets": {
                List<JsonObject> all = new ArrayList<>();
                for (Map.Entry<String, List<JsonObject>> e : bets.entrySet()) {
                    if (e.getKey().startsWith("lottery:")) all.addAll(mine(e.getKey(), me));
                }
                all.sort((x, y) -> str(y, "create_time").compareTo(str(x, "create_time")));
                return ok(page(all, in), "我的彩票");
            }
            case "history": {
                JsonObject h = lotteryType(str(in, "current_type"));
                if (h == null) return ok(page(new ArrayList<>(), in), "暂无开奖");
                return ok(page(history("lottery:" + str(h, "code"), c, 20, lotteryDrawer(h)), in), "开奖记录");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 新能源赛车场 (drawn at the bet)

    private static String coin(JsonObject in) {
        return "gold".equals(str(in, "coin_type")) ? "gold" : "silver";
    }

    private static String coinName(String coin) {
        return "gold".equals(coin) ? "金币" : "银两";
    }

    /** The stake's checks: the hall's limits, then the wallet; null when it is taken. */
    private static JsonObject stake(GameServer.Account me, JsonObject c, String coin, long amount, String what) {
        if (amount < c.get("min_bet").getAsLong()) return refuse("下注金额不能低于 " + c.get("min_bet").getAsLong() + " " + coinName(coin));
        if (amount > c.get("max_bet").getAsLong()) return refuse("下注金额不能超过 " + c.get("max_bet").getAsLong() + " " + coinName(coin));
        if (!spend(me, coin, amount, what)) return refuse(coinName(coin) + "不足");
        return null;
    }

    private JsonObject carRace(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("car_race");
        JsonArray cars = c.getAsJsonArray("cars");
        String coin = coin(in);
        switch (route) {
            case "config": return ok(c, "赛车配置");
            case "bet": {
                int car = intOr(in, "car", -1);
                if (car < 0 || car >= cars.size()) return refuse("请先选择一辆车");
                long amount = in.has("bet") ? in.get("bet").getAsLong() : 0;
                JsonObject no = stake(me, c, coin, amount, "赛车押 " + cars.get(car).getAsString());
                if (no != null) return no;
                int winner = random.nextInt(cars.size());
                long payout = winner == car ? amount * (c.get("odds").getAsLong() + 1) : 0; // 1赔odds, the stake returned
                if (payout > 0) earn(me, coin, payout, "赛车中奖");
                JsonObject r = new JsonObject();
                r.addProperty("coin_type", coin);
                r.add("car_name", cars.get(car));
                r.add("winning_car_name", cars.get(winner));
                r.addProperty("bet", amount);
                r.addProperty("win", payout > 0);
                r.addProperty("payout", payout);
                r.addProperty("balance", balance(me, coin));
                bet(me, "car_race", 0, r).addProperty("status", 1);
                return ok(r, payout > 0 ? "恭喜中奖" : "未中奖");
            }
            case "records": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject b : mine("car_race", me)) if (str(b, "coin_type").equals(coin)) l.add(b);
                return ok(page(l, in), "赛车记录");
            }
            default: return null;
        }
    }

    /** A pick by the weights: index i with chance weights[i] / their sum. */
    private int weighted(JsonArray weights) {
        int sum = 0;
        for (JsonElement w : weights) sum += w.getAsInt();
        int r = random.nextInt(sum);
        for (int i = 0; ; i++) if ((r -= weights.get(i).getAsInt()) < 0) return i;
    }

    private List<JsonObject> records(String hall, GameServer.Account me, String coin) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject b : mine(hall, me)) if (str(b, "coin_type").equals(coin)) l.add(b);
        return l;
    }

    // ------------------------------------------------------------------ 欢乐大转盘, 猜五行生肖: solo and hall

    /** account id + hall (game + coin, or a 压大小 hall or room) -> when the account last asked for its round (it is in the hall). */
    private final Map<String, Long> inHall = new HashMap<>();

    /** 房间人员: the accounts that asked for the hall's or room's round in the last 30 s, and the room's banker. */
    private JsonObject members(String key, int bankerId) {
        JsonArray l = new JsonArray();
        for (GameServer.Account a : server.accounts()) {
            Long seen = inHall.get(a.id + key);
            if (a.id != bankerId && (seen == null || System.currentTimeMillis() - seen > 30000)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", a.username);
            o.addProperty("is_banker", a.id == bankerId ? 1 : 0);
            l.add(o);
        }
        JsonObject d = new JsonObject();
        d.addProperty("count", l.size());
        d.add("list", l);
        return ok(d, "房间人员");
    }

    /** A draw of the game: the turntable's zone by its weights, a zodiac and an element by their probabilities. */
    private JsonObject drawOf(String game) {
        JsonObject c = cfg.getAsJsonObject(game);
        JsonObject r = new JsonObject();
        if (game.equals("turntable")) {
            r.addProperty("zone", weighted(c.getAsJsonArray("weights")));
        } else if (game.equals("fruit")) {
            // A light by the lights' weights; a light of no gate (射灯, 幸运灯) lights two gated ones more.
            JsonArray lights = c.getAsJsonArray("lights");
            JsonArray w = new JsonArray();
            for (JsonElement l : lights) w.add(l.getAsJsonObject().get("weight"));
            JsonObject l = lights.get(weighted(w)).getAsJsonObject();
            r.add("light", l.get("light"));
            JsonArray on = new JsonArray();
            on.add(l.get("light"));
            while (!l.has("gate") && on.size() < 3) {
                JsonObject x = lights.get(random.nextInt(lights.size())).getAsJsonObject();
                if (x.has("gate") && !on.contains(x.get("light"))) on.add(x.get("light"));
            }
            r.add("lights_on", on);
        } else {
            for (String k : new String[]{"zodiac", "element"}) {
                JsonArray opts = c.getAsJsonArray(k.equals("zodiac") ? "zodiac" : "elements");
                JsonArray w = new JsonArray();
                for (JsonElement o : opts) w.add((int) Math.round(o.getAsJsonObject().get("probability").getAsDouble() * 10000));
                r.add(k, opts.get(weighted(w)).getAsJsonObject().get(k));
            }
        }
        return r;
    }

    /** The bet's pick as the screens send it, or null when it names nothing of the game. */
    private JsonObject pickOf(String game, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject(game);
        JsonObject d = new JsonObject();
        if (game.equals("turntable")) {
            int zone = intOr(in, "zone", -1);
            if (zone < 0 || zone >= c.getAsJsonArray("zones").size()) return null;
            d.addProperty("zone", zone);
            return d;
        }
        if (game.equals("fruit")) {
            if (!in.has("bets") || !in.get("bets").isJsonObject()) return null;
            JsonObject bets = new JsonObject();
            for (JsonElement g : c.getAsJsonArray("gates")) {
                String key = str(g.getAsJsonObject(), "key");
                long v = in.getAsJsonObject("bets").has(key) ? in.getAsJsonObject("bets").get(key).getAsLong() : 0;
                if (v < 0) return null;
                bets.addProperty(key, v);
            }
            d.add("bets", bets);
            return d;
        }
        String mode = str(in, "mode");
        if (!Arrays.asList("zodiac", "element", "both").contains(mode)) return null;
        d.addProperty("mode", mode);
        for (String k : new String[]{"zodiac", "element"}) {
            if (mode.equals(k.equals("zodiac") ? "element" : "zodiac")) continue;
            boolean known = false;
            for (JsonElement o : c.getAsJsonArray(k.equals("zodiac") ? "zodiac" : "elements")) known |= str(o.getAsJsonObject(), k).equals(str(in, k));
            if (!known) return null;
            d.addProperty(k, str(in, k));
        }
        return d;
    }

    /** The payout of a pick against a draw: stake x the multiplier of what it hit (0 if nothing). */
    private long payOf(String game, JsonObject pick, JsonObject draw, long amount) {
        JsonObject c = cfg.getAsJsonObject(game);
        if (game.equals("turntable")) {
            int zone = intOf(pick, "zone");
            return zone == intOf(draw, "zone") ? (long) (amount * c.getAsJsonArray("multipliers").get(zone).getAsDouble()) : 0;
        }
        if (game.equals("fruit")) {
            long pay = 0;
            for (JsonElement on : draw.getAsJsonArray("lights_on")) {
                JsonObject l = fruitLight(on.getAsInt());
                if (l.has("gate")) pay += pick.getAsJsonObject("bets").get(str(l, "gate")).getAsLong() * intOf(l, "multiple");
            }
            return pay;
        }
        boolean z = str(pick, "zodiac").equals(str(draw, "zodiac"));
        boolean e = str(pick, "element").equals(str(draw, "element"));
        switch (str(pick, "mode")) {
            case "zodiac": return z ? amount * intOf(c, "zodiac_multiplier") : 0;
            case "element": return e ? amount * intOf(c, "element_multiplier") : 0;
            default:
                if (z && e) return amount * intOf(c, "both_multiplier");
                if (intOf(c, "both_strict") == 1) return 0;
                return amount * (z ? intOf(c, "zodiac_multiplier") : e ? intOf(c, "element_multiplier") : 0);
        }
    }

    private static String gameName(String game) {
        return game.equals("turntable") ? "大转盘" : game.equals("fruit") ? "水果机" : "五行生肖";
    }

    private JsonObject fruitLight(int light) {
        for (JsonElement l : cfg.getAsJsonObject("fruit").getAsJsonArray("lights")) if (intOf(l.getAsJsonObject(), "light") == light) return l.getAsJsonObject();
        return new JsonObject();
    }

    /** A light's name as the fruit machine shows it: 大/小 and the gate's name, 射灯 or 幸运灯. */
    private String fruitName(int light) {
        JsonObject l = fruitLight(light);
        if (!l.has("gate")) return light == 9 || light == 21 ? "射灯" : "幸运灯";
        String name = str(l, "gate");
        for (JsonElement g : cfg.getAsJsonObject("fruit").getAsJsonArray("gates")) if (str(g.getAsJsonObject(), "key").equals(name)) name = str(g.getAsJsonObject(), "name");
        return ("big".equals(str(l, "size")) ? "大" : "small".equals(str(l, "size")) ? "小" : "") + name;
    }

    private JsonObject betHall(GameServer.Account me, String game, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject(game);
        JsonObject h = cfg.getAsJsonObject("hall");
        // The solo zodiac screen names the coin "currency", the halls "coin_type".
        String coin = in.has("currency") ? ("gold".equals(str(in, "currency")) ? "gold" : "silver") : coin(in);
        String hall = "hall:" + game + ":" + coin;
        long round = round(h);
        int drawSeconds = intOf(h, "draw_seconds");
        boolean betting = remainDraw(h, round) > drawSeconds;
        // A hall round is drawn when its betting time is over; its bets are settled then.
        for (JsonObject b : bets(hall)) {
            long r = b.get("round").getAsLong();
            if (intOf(b, "settled") != 0 || (r == round && betting)) continue;
            JsonObject d = draw(hall, r, x -> drawOf(game));
            long payout = payOf(game, b.getAsJsonObject("detail"), d, b.get("amount").getAsLong());
            b.addProperty("settled", 1);
            b.addProperty("win", payout > 0);
            b.addProperty("payout", payout);
            GameServer.Account a = server.account(intOf(b, "user_id"));
            if (payout > 0 && a != null) earn(a, coin, payout, gameName(game) + "大厅中奖");
            // Drawn, the hall bet is listed in the game's 记录 beside the solo rounds.
            describe(game, c, b, d, payout, coin);
            bets(game).add(0, b);
        }
        switch (route) {
            case "config": case "info": return ok(c, gameName(game) + "配置");
            case "members": return members(game + coin, 0);
            case "records": return ok(game.equals("fruit") ? list(records(game, me, coin), in) : page(in.has("coin_type") ? records(game, me, coin) : mine(game, me), in), gameName(game) + "记录");
            case "round": {
                inHall.put(me.id + game + coin, System.currentTimeMillis());
                JsonObject d = new JsonObject();
                d.addProperty("round_no", round);
                d.addProperty("phase", betting ? "betting" : "drawing");
                d.addProperty("bet_remaining", remainDraw(h, round) - drawSeconds);
                d.addProperty("draw_remaining", remainDraw(h, round));
                JsonArray my = new JsonArray();
                for (JsonObject b : mine(hall, me)) if (b.get("round").getAsLong() == round) my.add(b);
                d.add("my_bets", my);
                d.add("config", c);
                if (!betting) d.add("result", draw(hall, round, x -> drawOf(game)));
                JsonArray hist = new JsonArray();
                for (JsonObject r : history(hall, h, 10, x -> drawOf(game))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("round_no", round - 1 - hist.size());
                    o.addProperty("time", drawTime(h, round - 1 - hist.size()).substring(11));
                    o.add("result", r);
                    hist.add(o);
                }
                d.add("history", hist);
                return ok(d, betting ? "下注时间" : "等待开奖");
            }
            case "bet": {
                JsonObject pick = pickOf(game, in);
                if (pick == null) return refuse(game.equals("turntable") ? "请先选择一个区" : game.equals("fruit") ? "请先点门按钮输入下注" : "请选择生肖或五行");
                long amount = in.has("bet") ? in.get("bet").getAsLong() : 0;
                if (game.equals("fruit")) for (Map.Entry<String, JsonElement> e : pick.getAsJsonObject("bets").entrySet()) amount += e.getValue().getAsLong();
                Long seen = inHall.get(me.id + game + coin);
                boolean inTheHall = !in.has("currency") && seen != null && System.currentTimeMillis() - seen < 5000;
                if (inTheHall) {
                    if (!betting) return refuse("本局已停止下注，等待开奖");
                    for (JsonObject b : mine(hall, me)) if (b.get("round").getAsLong() == round) return refuse("本局已下注，一局只能下一注");
                }
                JsonObject no = stake(me, c, coin, amount, gameName(game) + (inTheHall ? "大厅" : "") + "下注");
                if (no != null) return no;
                JsonObject b = new JsonObject();
                b.addProperty("coin_type", coin);
                b.addProperty("currency", coin);
                b.addProperty("amount", amount);
                b.addProperty("bet", amount);
                b.add("detail", pick);
                if (inTheHall) {
                    b.addProperty("settled", 0);
                    bet(me, hall, round, b);
                    return ok(b, "下注成功，等待大厅统一开奖");
                }
                JsonObject d = drawOf(game);
                long payout = payOf(game, pick, d, amount);
                if (payout > 0) earn(me, coin, payout, gameName(game) + "中奖");
                describe(game, c, b, d, payout, coin);
                b.addProperty("win", payout > 0);
                b.addProperty("payout", payout);
                b.addProperty("balance", balance(me, coin));
                bet(me, game, 0, b).addProperty("status", 1);
                return ok(b, payout > 0 ? "恭喜中奖" : "未中奖");
            }
            default: return null;
        }
    }

    /** Writes the draw into a bet as the game's 记录 reads it: the fruit machine's lights, the turntable's zones, the zodiac's picks. */
    private void describe(String game, JsonObject c, JsonObject b, JsonObject d, long payout, String coin) {
        JsonObject pick = b.getAsJsonObject("detail");
        long amount = b.get("amount").getAsLong();
        if (game.equals("fruit")) {
            int light = intOf(d, "light");
            StringBuilder m = new StringBuilder("停在第" + light + "灯" + fruitName(light));
            for (int i = 1; i < d.getAsJsonArray("lights_on").size(); i++) {
                int on = d.getAsJsonArray("lights_on").get(i).getAsInt();
                m.append(i == 1 ? "，加开" : "、").append("第").append(on).append("灯").append(fruitName(on));
            }
            b.addProperty("message", m + (payout > 0 ? "，返还 " + payout + " " + coinName(coin) : "，未中"));
            b.add("light", d.get("light"));
            b.add("lights_on", d.get("lights_on"));
            b.addProperty("number", fruitName(light));
            b.addProperty("net", payout - amount);
            b.addProperty("time", now());
        } else if (game.equals("turntable")) {
            JsonArray zones = c.getAsJsonArray("zones");
            b.add("zone_name", zones.get(intOf(pick, "zone")));
            b.add("result_zone", d.get("zone"));
            b.add("result_zone_name", zones.get(intOf(d, "zone")));
        } else {
            b.add("mode", pick.get("mode"));
            b.addProperty("bet_zodiac", str(pick, "zodiac"));
            b.addProperty("bet_element", str(pick, "element"));
            b.add("result_zodiac", d.get("zodiac"));
            b.add("result_element", d.get("element"));
        }
    }

    // ------------------------------------------------------------------ 足篮球竞猜

    /** The matches by id: each round of the clock opens the data file's fixtures anew, kicking off at its end. */
    private final Map<Integer, JsonObject> matches = new HashMap<>();
    private final Map<Long, List<Integer>> roundMatches = new HashMap<>();

    private List<Integer> guessRound(long round) {
        JsonObject c = cfg.getAsJsonObject("guess");
        return roundMatches.computeIfAbsent(round, r -> {
            List<Integer> ids = new ArrayList<>();
            for (String sport : new String[]{"football", "basketball"}) {
                for (JsonElement e : c.getAsJsonObject("fixtures").getAsJsonArray(sport)) {
                    JsonObject m = e.getAsJsonObject().deepCopy();
                    int id = matches.size() + 1;
                    m.addProperty("id", id);
                    m.addProperty("sport", sport);
                    m.addProperty("round", r);
                    m.addProperty("match_num_str", roundNo(c, r) + "-" + (ids.size() + 1));
                    m.addProperty("match_time", drawTime(c, r));
                    matches.put(id, m);
                    ids.add(id);
                }
            }
            return ids;
        });
    }

    /** The final score, drawn at kick-off: football 0-4 goals a side, basketball 80-120 points and no tie. */
    private int[] score(JsonObject m) {
        if (!m.has("home_score")) {
            boolean football = str(m, "sport").equals("football");
            int h = football ? random.nextInt(5) : 80 + random.nextInt(41);
            int a = football ? random.nextInt(5) : 80 + random.nextInt(41);
            if (!football && h == a) h += 1 + random.nextInt(10);
            m.addProperty("home_score", h);
            m.addProperty("away_score", a);
        }
        return new int[]{intOf(m, "home_score"), intOf(m, "away_score")};
    }

    private static String outcome(double home, double away) {
        return home > away ? "w" : home < away ? "l" : "d";
    }

    private JsonObject guess(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("guess");
        long round = round(c);
        for (JsonObject b : bets("guess")) {
            JsonObject m = matches.get(intOf(b, "match_id"));
            if (intOf(b, "status") != 0 || m.get("round").getAsLong() >= round) continue;
            int[] sc = score(m);
            String play = str(b, "play_type");
            String hit = play.equals("crs") ? sc[0] + ":" + sc[1]
                : outcome(sc[0] + (play.equals("hhad") ? m.getAsJsonObject("odds").getAsJsonObject("hhad").get("goal_line").getAsDouble() : 0), sc[1]);
            boolean won = hit.equals(str(b, "pick"));
            b.addProperty("status", won ? 1 : 2);
            b.addProperty("prize", won ? b.get("win_amount").getAsLong() : 0);
            b.addProperty("result_desc", "终场比分 " + sc[0] + ":" + sc[1]);
            GameServer.Account a = server.account(intOf(b, "user_id"));
            if (won && a != null) earn(a, "silver", b.get("win_amount").getAsLong(), "足篮球竞猜中奖");
        }
        switch (route) {
            case "matches": {
                JsonObject d = new JsonObject();
                for (String k : new String[]{"unit_price", "max_times", "max_amount", "max_bets_match"}) d.add(k, c.get(k));
                JsonArray l = new JsonArray();
                for (int id : guessRound(round)) {
                    JsonObject m = matches.get(id).deepCopy();
                    if (!str(m, "sport").equals(str(in, "sport").isEmpty() ? "football" : str(in, "sport"))) continue;
                    int mine = 0;
                    for (JsonObject b : mine("guess", me)) if (intOf(b, "match_id") == id) mine++;
                    m.addProperty("my_count", mine);
                    l.add(m);
                }
                d.add("matches", l);
                return ok(d, "赛事列表");
            }
            case "bet": {
                JsonObject m = matches.get(intOf(in, "match_id"));
                if (m == null) return refuse("赛事不存在");
                if (m.get("round").getAsLong() != round) return refuse("该场已开赛，停止下注");
                String play = str(in, "play_type");
                String pick = str(in, "pick");
                JsonObject odds = m.getAsJsonObject("odds").has(play) ? m.getAsJsonObject("odds").getAsJsonObject(play) : null;
                if (odds == null || !odds.has(pick) || pick.equals("goal_line")) return refuse("该玩法暂无此选项");
                long times = in.has("times") ? in.get("times").getAsLong() : 0;
                if (times < 1 || times > c.get("max_times").getAsLong()) return refuse("倍数需在 1～" + c.get("max_times").getAsLong() + " 之间");
                long amount = times * c.get("unit_price").getAsLong();
                if (amount > c.get("max_amount").getAsLong()) return refuse("单笔最多 " + c.get("max_amount").getAsLong() + " 银两");
                int count = 0;
                for (JsonObject b : mine("guess", me)) if (intOf(b, "match_id") == intOf(m, "id")) count++;
                if (count >= c.get("max_bets_match").getAsInt()) return refuse("本场最多下注 " + c.get("max_bets_match").getAsInt() + " 笔");
                if (!spend(me, "silver", amount, "足篮球竞猜 " + str(m, "home_team") + " 对 " + str(m, "away_team"))) return refuse("银两不足，本注需 " + amount + " 银两");
                double o = odds.get(pick).getAsDouble();
                boolean football = str(m, "sport").equals("football");
                JsonObject b = new JsonObject();
                b.add("match_id", m.get("id"));
                for (String k : new String[]{"home_team", "away_team", "match_num_str"}) b.add(k, m.get(k));
                b.addProperty("play_type", play);
                b.addProperty("play_type_name", play.equals("crs") ? "正确比分" : play.equals("hhad") ? (football ? "让球胜平负" : "让分胜负") : (football ? "胜平负" : "胜负"));
                b.addProperty("pick", pick);
                b.addProperty("pick_name", play.equals("crs") ? pick : pick.equals("w") ? "主胜" : pick.equals("d") ? "平局" : "客胜");
                b.addProperty("odds", o);
                b.addProperty("times", times);
                b.addProperty("amount", amount);
                b.addProperty("win_amount", Math.round(amount * o));
                return ok(bet(me, "guess", round, b), "下注成功");
            }
            case "my_bets": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject b : mine("guess", me)) if (intOr(in, "status", -1) < 0 || intOf(b, "status") == intOf(in, "status")) l.add(b);
                JsonObject d = new JsonObject();
                d.add("bets", list(l, in));
                d.addProperty("total", l.size());
                return ok(d, "我的竞猜");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 赛事直播: the guess hall's matches, played out

    /** 授权会员 is bought, and the billing stand-in answers unpaid: no account is one here; only a test may add one. */
    static final Set<Integer> MEMBERS = new HashSet<>();
    /** account -> the ids of the matches it asked to be reminded of. */
    private final Map<Integer, Set<Integer>> reminders = new HashMap<>();
    /** account -> the ids of its reminders rung at kick-off; the clock that rings them. */
    private final Map<Integer, Set<Integer>> rung = new HashMap<>();
    private final java.util.Timer kickoffs = new java.util.Timer("stand-in-kickoffs", true);

    /**
     * At kick-off a booked match rings on the booker's broadcast channel (live_reminder, read by
     * LiveReminderAlert), and the mail (an outside service) is printed on the console instead of sent.
     */
    private void ring(GameServer.Account me, JsonObject m) {
        synchronized (server) {
            int id = intOf(m, "id");
            if (!reminders.get(me.id).contains(id) || !rung.computeIfAbsent(me.id, k -> new HashSet<>()).add(id)) return;
            String match = str(m, "league") + " " + str(m, "home_team") + " vs " + str(m, "away_team");
            JsonObject d = new JsonObject();
            d.addProperty("matchKey", String.valueOf(id));
            d.add("league", m.get("league"));
            d.add("home", m.get("home_team"));
            d.add("away", m.get("away_team"));
            d.add("kickoffAt", m.get("match_time"));
            d.addProperty("text", "您预约的比赛开赛了：" + match + "，开赛时间 " + str(m, "match_time"));
            JsonObject frame = new JsonObject();
            frame.addProperty("type", "live_reminder");
            frame.add("data", d);
            server.pushFrame("ws/broadcast-gw", user -> user == me.id, frame);
            System.out.println("[stand-in server] mail to " + str(me.profile, "email") + ": " + str(d, "text"));
        }
    }

    /** A match plays for one period after its kick-off (the end of its round), then is finished. */
    private String state(JsonObject m) {
        long len = cfg.getAsJsonObject("guess").get("period_seconds").getAsLong();
        long played = nowSec() - (m.get("round").getAsLong() + 1) * len;
        return played < 0 ? "pending" : played < len ? "live" : "finished";
    }

    /** The events so far, oldest first, each {at (share of the playing time), h, a, text, clock[, period]}; drawn with the final score. */
    private List<JsonObject> events(JsonObject m) {
        String st = state(m);
        if (st.equals("pending")) return new ArrayList<>();
        if (!m.has("events")) {
            int[] sc = score(m);
            String home = str(m, "home_team"), away = str(m, "away_team");
            JsonArray l = new JsonArray();
            if (str(m, "sport").equals("football")) {
                List<int[]> goals = new ArrayList<>(); // {minute, side}
                for (int i = 0; i < sc[0] + sc[1]; i++) goals.add(new int[]{1 + random.nextInt(90), i < sc[0] ? 0 : 1});
                goals.sort((x, y) -> x[0] - y[0]);
                int h = 0, a = 0;
                l.add(event(0, 0, 0, "开球", "0'", 0));
                for (int[] g : goals) {
                    if (g[1] == 0) h++; else a++;
                    l.add(event(g[0] / 90.0, h, a, "进球！" + (g[1] == 0 ? home : away) + " 破门", g[0] + "'", 0));
                }
                l.add(event(1, h, a, "全场结束", "90'", 0));
            } else {
                // 16 stretches of 3 minutes: each side's points split at 15 random cuts.
                int[][] cut = new int[2][17];
                for (int s = 0; s < 2; s++) {
                    for (int k = 1; k < 16; k++) cut[s][k] = random.nextInt(sc[s] + 1);
                    cut[s][16] = sc[s];
                    Arrays.sort(cut[s], 1, 16);
                }
                l.add(event(0, 0, 0, "比赛开始", "12:00", 1));
                for (int k = 1; k <= 16; k++) {
                    String text = home + " 得 " + (cut[0][k] - cut[0][k - 1]) + " 分，" + away + " 得 " + (cut[1][k] - cut[1][k - 1]) + " 分"
                        + (k == 16 ? "，全场结束" : k % 4 == 0 ? "，本节结束" : "");
                    l.add(event(k / 16.0, cut[0][k], cut[1][k], text, String.format("%02d:00", 12 - 3 * ((k - 1) % 4 + 1)), (k - 1) / 4 + 1));
                }
            }
            m.add("events", l);
        }
        long len = cfg.getAsJsonObject("guess").get("period_seconds").getAsLong();
        double played = st.equals("finished") ? 1 : (nowSec() - (m.get("round").getAsLong() + 1) * len) / (double) len;
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : m.getAsJsonArray("events")) if (e.getAsJsonObject().get("at").getAsDouble() <= played) l.add(e.getAsJsonObject());
        return l;
    }

    private static JsonObject event(double at, int h, int a, String text, String clock, int period) {
        JsonObject e = new JsonObject();
        e.addProperty("at", at);
        e.addProperty("h", h);
        e.addProperty("a", a);
        e.addProperty("text", text);
        e.addProperty("clock", clock);
        if (period > 0) e.addProperty("period", period);
        return e;
    }

    private JsonObject live(GameServer.Account me, String path, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("guess");
        Set<Integer> mine = reminders.computeIfAbsent(me.id, k -> new LinkedHashSet<>());
        JsonObject d = new JsonObject();
        switch (path) {
            case "api/guess/live": {
                JsonArray l = new JsonArray();
                Map<String, JsonObject> leagues = new LinkedHashMap<>();
                for (long r = round(c) - 2; r <= round(c); r++) {
                    for (int id : guessRound(r)) {
                        JsonObject m = matches.get(id), o = new JsonObject();
                        o.addProperty("id", id);
                        o.add("league", m.get("league"));
                        o.add("leagueId", m.get("league"));
                        o.add("sport", m.get("sport"));
                        o.add("home", m.get("home_team"));
                        o.add("away", m.get("away_team"));
                        o.addProperty("searchText", str(m, "league") + " " + str(m, "home_team") + " " + str(m, "away_team"));
                        o.add("kickoffAt", m.get("match_time"));
                        o.addProperty("status", state(m));
                        o.addProperty("reminded", mine.contains(id));
                        List<JsonObject> ev = events(m);
                        if (!ev.isEmpty()) {
                            JsonObject sc = new JsonObject();
                            sc.add("home", ev.get(ev.size() - 1).get("h"));
                            sc.add("away", ev.get(ev.size() - 1).get("a"));
                            o.add("score", sc);
                            o.addProperty("sourceMatchId", String.valueOf(id));
                        }
                        l.add(o);
                        JsonObject lg = leagues.computeIfAbsent(str(m, "league"), k -> new JsonObject());
                        lg.add("id", m.get("league"));
                        lg.add("name", m.get("league"));
                        lg.add("sport", m.get("sport"));
                        lg.addProperty("count", intOf(lg, "count") + 1);
                    }
                }
                d.addProperty("authorized", MEMBERS.contains(me.id));
                d.add("matches", l);
                JsonArray lgs = new JsonArray();
                leagues.values().forEach(lgs::add);
                d.add("leagues", lgs);
                return ok(d, "赛事列表");
            }
            case "api/guess/live_text": {
                if (!MEMBERS.contains(me.id)) return code(refuse("非授权会员用户无法观看"), 2);
                JsonObject m = matches.get(intOf(in, "match_id"));
                if (m == null) return refuse("赛事不存在");
                JsonArray l = new JsonArray();
                List<JsonObject> ev = events(m);
                for (int i = ev.size() - 1; i >= 0; i--) {
                    JsonObject e = ev.get(i), o = new JsonObject();
                    for (String k : new String[]{"text", "clock", "period"}) if (e.has(k)) o.add(k, e.get(k));
                    o.addProperty("score", intOf(e, "h") + "-" + intOf(e, "a"));
                    l.add(o);
                }
                d.add("events", l);
                return ok(d, "文字直播");
            }
            case "api/live/remind": {
                if (str(me.profile, "email").isEmpty()) return code(refuse("请先在个人资料里填写电子邮箱"), 2);
                JsonObject m = matches.get(intOf(in, "matchKey"));
                if (m == null) return refuse("赛事不存在");
                if (!state(m).equals("pending")) return refuse(state(m).equals("live") ? "该比赛已开赛，无法预约" : "该比赛已完场，无法预约");
                if (!mine.add(intOf(m, "id"))) return refuse("已预约过这场比赛");
                long kickoff = (m.get("round").getAsLong() + 1) * c.get("period_seconds").getAsLong() * 1000;
                kickoffs.schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        ring(me, m);
                    }
                }, new java.util.Date(kickoff));
                return ok(d, "预约成功，开赛提醒将发到 " + str(me.profile, "email"));
            }
            case "api/live/remind_mine": {
                JsonArray l = new JsonArray();
                for (int id : mine) {
                    JsonObject m = matches.get(id), o = new JsonObject();
                    o.addProperty("id", id);
                    o.addProperty("status", rung.getOrDefault(me.id, Set.of()).contains(id) ? "sent" : "pending");
                    o.add("kickoffAt", m.get("match_time"));
                    o.add("league", m.get("league"));
                    o.add("home", m.get("home_team"));
                    o.add("away", m.get("away_team"));
                    l.add(o);
                }
                d.addProperty("hasEmail", !str(me.profile, "email").isEmpty());
                d.addProperty("email", str(me.profile, "email"));
                d.add("reminders", l);
                return ok(d, "我的预约");
            }
            case "api/live/remind_cancel": {
                JsonObject m = matches.get(intOf(in, "schedule_id"));
                if (m == null || !mine.contains(intOf(m, "id"))) return refuse("没有这场比赛的预约");
                if (!state(m).equals("pending")) return refuse("比赛已开赛，不能取消");
                mine.remove(intOf(m, "id"));
                return ok(d, "已取消预约");
            }
            default: return null;
        }
    }

    private static JsonObject code(JsonObject reply, int code) {
        reply.addProperty("code", code);
        return reply;
    }

    // ------------------------------------------------------------------ 数字盘: a number 0-9 each round of the clock

    private static String plateLabel(String choice) {
        switch (choice) {
            case "big": return "大";
            case "small": return "小";
            case "odd": return "单";
            case "even": return "双";
            default: return "数字" + choice.substring(1);
        }
    }

    private JsonObject numberPlate(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("number_plate");
        String coin = coin(in);
        String hall = "plate:" + coin;
        long round = round(c);
        int drawSeconds = intOf(c, "draw_seconds");
        boolean betting = remainDraw(c, round) > drawSeconds;
        Function<Long, JsonObject> drawer = r -> {
            JsonObject d = new JsonObject();
            d.addProperty("round_no", r);
            d.addProperty("number", random.nextInt(10));
            return d;
        };
        // A round is drawn when its betting time is over: big 5-9, small 0-4, odd, even at 1:odds_simple, a number at 1:odds_number.
        for (JsonObject b : bets(hall)) {
            long r = b.get("round").getAsLong();
            if (intOf(b, "settled") != 0 || (r == round && betting)) continue;
            int n = intOf(draw(hall, r, drawer), "number");
            String ch = str(b, "choice");
            boolean won = ch.equals(n >= 5 ? "big" : "small") || ch.equals(n % 2 == 1 ? "odd" : "even") || ch.equals("n" + n);
            long payout = won ? b.get("bet").getAsLong() * (intOf(c, ch.startsWith("n") ? "odds_number" : "odds_simple") + 1) : 0;
            b.addProperty("settled", 1);
            b.addProperty("win", won ? 1 : 0);
            b.addProperty("payout", payout);
            GameServer.Account a = server.account(intOf(b, "user_id"));
            if (won && a != null) earn(a, coin, payout, "数字盘中奖");
        }
        switch (route) {
            case "round": {
                JsonObject d = new JsonObject();
                for (String k : new String[]{"min_bet", "max_bet", "odds_simple", "odds_number"}) d.add(k, c.get(k));
                d.addProperty("round_no", round);
                d.addProperty("phase", betting ? "betting" : "drawing");
                long end = (round + 1) * c.get("period_seconds").getAsLong();
                d.addProperty("bet_end", end - drawSeconds);
                d.addProperty("draw_end", end);
                d.addProperty("balance", balance(me, coin));
                if (!betting) d.add("number", draw(hall, round, drawer).get("number"));
                d.add("last", draw(hall, round - 1, drawer));
                long net = myRound(d, hall, round, me, betting, "number");
                if (d.has("my_last")) d.addProperty("round_system_net", net);
                return ok(d, betting ? "下注进行中" : "开奖展示");
            }
            case "bet": {
                String ch = str(in, "choice");
                if (!ch.matches("big|small|odd|even|n\\d")) return refuse("请先选择押注项");
                if (!betting) return refuse("本期已停止下注，请等下一期");
                long amount = in.has("bet") ? in.get("bet").getAsLong() : 0;
                if (amount < c.get("min_bet").getAsLong()) return refuse("单次下注不能低于 " + c.get("min_bet").getAsLong() + " " + coinName(coin));
                if (amount > c.get("max_bet").getAsLong()) return refuse("单次下注不能超过 " + c.get("max_bet").getAsLong() + " " + coinName(coin));
                if (!spend(me, coin, amount, "数字盘押" + plateLabel(ch))) return refuse(coinName(coin) + "不足");
                JsonObject b = new JsonObject();
                b.addProperty("choice", ch);
                b.addProperty("choice_label", plateLabel(ch));
                b.addProperty("bet", amount);
                b.addProperty("settled", 0);
                b.addProperty("win", 0);
                bet(me, hall, round, b);
                JsonObject d = b.deepCopy();
                d.addProperty("balance", balance(me, coin));
                return ok(d, "下注成功");
            }
            case "history": return drawRecords(hall, c, 50, drawer);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 赛马 (run at the bet)

    private JsonObject horse(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("horse");
        JsonArray horses = c.getAsJsonArray("horses");
        switch (route) {
            case "config": return ok(c, "赛马配置");
            case "records": return ok(page(mine("horse", me), in), "赛马记录");
            case "bet": {
                int horse = intOr(in, "horse", -1);
                int second = intOr(in, "second_horse", -1);
                String guess = str(in, "guess");
                if (horse < 0 || horse >= horses.size()) return refuse("请先选择一匹马");
                if (!Arrays.asList("champion", "top3", "combo").contains(guess)) return refuse("请选择猜冠军、前三名或冠亚军");
                if (guess.equals("combo") && (second < 0 || second >= horses.size() || second == horse)) return refuse("请选择一匹拿亚军的马");
                long amount = in.has("bet") ? in.get("bet").getAsLong() : 0;
                String name = str(horses.get(horse).getAsJsonObject(), "name");
                JsonObject no = stake(me, c, "silver", amount, "赛马押 " + name);
                if (no != null) return no;
                // The finishing order: the horses shuffled.
                List<Integer> order = new ArrayList<>();
                for (int i = 0; i < horses.size(); i++) order.add(i);
                java.util.Collections.shuffle(order, random);
                int place = order.indexOf(horse) + 1;
                int secondPlace = second >= 0 ? order.indexOf(second) + 1 : 0;
                JsonObject h = horses.get(horse).getAsJsonObject();
                long odds = guess.equals("champion") ? intOf(h, "champion_odds") : guess.equals("top3") ? intOf(h, "top3_odds") : intOf(c, "combo_odds");
                boolean win = guess.equals("champion") ? place == 1 : guess.equals("top3") ? place <= 3 : place == 1 && secondPlace == 2;
                long payout = win ? amount * odds : 0;
                if (win) earn(me, "silver", payout, "赛马中奖");
                String guessName = guess.equals("champion") ? "猜冠军" : guess.equals("top3") ? "猜前三名" : "猜冠亚军";
                StringBuilder ranking = new StringBuilder();
                for (int i = 0; i < Math.min(3, order.size()); i++) ranking.append(i == 0 ? "" : "、").append(str(horses.get(order.get(i)).getAsJsonObject(), "name"));
                JsonObject r = new JsonObject();
                r.addProperty("guess", guess);
                r.addProperty("guess_name", guessName);
                r.addProperty("horse_name", name);
                r.addProperty("second_horse_name", second >= 0 ? str(horses.get(second).getAsJsonObject(), "name") : "");
                r.addProperty("place", place);
                r.addProperty("second_place", secondPlace);
                r.addProperty("bet", amount);
                r.addProperty("win", win);
                r.addProperty("payout", payout);
                r.addProperty("balance", balance(me, "silver"));
                bet(me, "horse", 0, r).addProperty("status", 1);
                String msg = "比赛结束，前三名：" + ranking + "。你押" + name + (second >= 0 ? "和" + r.get("second_horse_name").getAsString() : "") + guessName + "，"
                    + name + "第" + place + "名" + (win ? "，中了 " + payout + " 银两" : "，没中");
                r.addProperty("message", msg);
                return ok(r, msg);
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 砸金蛋: the day's eggs, shared by every player

    private String eggDay = "";
    /** seq - 1 -> the egg's hidden prize (0 = empty), -1 once smashed. */
    private final List<Long> eggs = new ArrayList<>();

    private JsonObject smashEgg(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("smash_egg");
        String today = java.time.LocalDate.now().toString();
        if (!today.equals(eggDay)) {
            // A new day lays the eggs anew: the prizes of the data file hidden among total_eggs.
            eggDay = today;
            eggs.clear();
            for (JsonElement p : c.getAsJsonArray("prizes")) {
                for (int i = 0; i < intOf(p.getAsJsonObject(), "count"); i++) eggs.add(p.getAsJsonObject().get("amount").getAsLong());
            }
            while (eggs.size() < intOf(c, "total_eggs")) eggs.add(0L);
            java.util.Collections.shuffle(eggs, random);
        }
        List<JsonObject> todays = new ArrayList<>();
        for (JsonObject b : bets("egg")) if (str(b, "create_time").startsWith(today)) todays.add(b);
        int used = 0;
        for (JsonObject b : todays) if (intOf(b, "user_id") == me.id) used++;
        int remain = Math.max(0, intOf(c, "daily_limit") - used);
        switch (route) {
            case "_state": {
                JsonObject d = new JsonObject();
                d.addProperty("phase", eggs.stream().anyMatch(x -> x >= 0) ? "open" : "ended");
                d.addProperty("total_eggs", eggs.size());
                d.addProperty("remain", remain);
                d.add("daily_limit", c.get("daily_limit"));
                d.addProperty("end_hour", 24);
                return ok(d, "砸金蛋");
            }
            case "": {
                if (remain == 0) return refuse("今日免费砸蛋次数已用完，明天再来");
                List<Integer> left = new ArrayList<>();
                for (int i = 0; i < eggs.size(); i++) if (eggs.get(i) >= 0) left.add(i + 1);
                if (left.isEmpty()) return refuse("今天的金蛋已经砸完了");
                int seq = str(in, "mode").equals("seq") ? intOf(in, "seq") : left.get(random.nextInt(left.size()));
                if (seq < 1 || seq > eggs.size()) return refuse("金蛋编号需在 1～" + eggs.size() + " 之间");
                if (eggs.get(seq - 1) < 0) return refuse("金蛋 " + seq + " 已经被砸开了，换一个吧");
                long amount = eggs.get(seq - 1);
                eggs.set(seq - 1, -1L);
                if (amount > 0) earn(me, "silver", amount, "砸金蛋中奖");
                JsonObject b = new JsonObject();
                b.addProperty("seq", seq);
                b.addProperty("amount", amount);
                b.addProperty("hit", amount > 0);
                b.addProperty("time", now().substring(11));
                bet(me, "egg", 0, b);
                JsonObject d = b.deepCopy();
                d.addProperty("remain_after", remain - 1);
                return ok(d, amount > 0 ? "恭喜中奖" : "很遗憾是个空蛋");
            }
            case "_my_records": {
                JsonArray l = new JsonArray();
                for (JsonObject b : mine("egg", me)) l.add(b);
                return ok(l, "我的砸蛋记录");
            }
            case "_ranking": {
                Map<Integer, JsonObject> by = new HashMap<>();
                for (JsonObject b : todays) {
                    JsonObject r = by.computeIfAbsent(intOf(b, "user_id"), k -> {
                        JsonObject o = new JsonObject();
                        o.add("name", b.get("username"));
                        o.addProperty("total", 0);
                        o.addProperty("count", 0);
                        return o;
                    });
                    r.addProperty("total", intOf(r, "total") + intOf(b, "amount"));
                    r.addProperty("count", intOf(r, "count") + 1);
                }
                List<JsonObject> l = new ArrayList<>(by.values());
                l.sort((x, y) -> intOf(y, "total") - intOf(x, "total"));
                JsonArray a = new JsonArray();
                for (JsonObject r : l) a.add(r);
                return ok(a, "今日排行");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 斗兽场: a fight won by the beast's win rate

    private JsonObject arena(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("arena");
        String today = java.time.LocalDate.now().toString();
        int used = 0;
        for (JsonObject b : mine("arena", me)) if (str(b, "create_time").startsWith(today)) used++;
        int remain = Math.max(0, intOf(c, "daily_limit") - used);
        JsonObject beast = null;
        for (JsonElement e : c.getAsJsonArray("list")) if (intOf(e.getAsJsonObject(), "id") == intOf(in, "beast_id")) beast = e.getAsJsonObject();
        if (route.equals("beasts")) {
            JsonObject d = c.deepCopy();
            d.addProperty("balance", balance(me, "silver"));
            d.addProperty("remain", remain);
            return ok(d, "斗兽场");
        }
        if (!route.equals("challenge")) return null;
        if (beast == null) return refuse("没有这只猛兽");
        if (remain == 0) return refuse("今日挑战次数已用完，明天再来");
        long amount = in.has("bet") ? in.get("bet").getAsLong() : 0;
        if (amount < c.get("min_bet").getAsLong()) return refuse("单次下注不能低于 " + c.get("min_bet").getAsLong() + " 银两");
        if (amount > c.get("max_bet").getAsLong()) return refuse("单次下注不能超过 " + c.get("max_bet").getAsLong() + " 银两");
        if (!spend(me, "silver", amount, "斗兽场挑战" + str(beast, "name"))) return refuse("银两不足：你现有 " + balance(me, "silver") + " 两");
        boolean win = random.nextInt(100) < intOf(beast, "win_rate");
        long payout = win ? Math.round(amount * beast.get("odds").getAsDouble()) : 0;
        if (win) earn(me, "silver", payout, "斗兽场挑战胜利");
        JsonObject b = new JsonObject();
        b.add("beast_id", beast.get("id"));
        b.addProperty("bet", amount);
        b.addProperty("win", win ? 1 : 0);
        b.addProperty("payout", payout);
        bet(me, "arena", 0, b).addProperty("status", 1);
        JsonObject d = b.deepCopy();
        d.addProperty("report", win ? "你击败了" + str(beast, "name") + "，赢得 " + payout + " 银两！" : "你被" + str(beast, "name") + "击败，输掉 " + amount + " 银两");
        d.addProperty("balance", balance(me, "silver"));
        d.addProperty("remain", remain - 1);
        return ok(d, win ? "挑战胜利" : "挑战失败");
    }

    // ------------------------------------------------------------------ 才艺大舞台: works shared by every player

    private final List<JsonObject> works = new ArrayList<>();
    private final List<JsonObject> rewards = new ArrayList<>();

    private JsonObject talentWork(GameServer.Account me, JsonObject in, boolean own) {
        for (JsonObject w : works) if (intOf(w, "id") == intOf(in, "work_id") && (!own || intOf(w, "author_id") == me.id)) return w;
        return null;
    }

    private JsonObject talent(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("talent");
        long now = nowSec();
        for (JsonObject w : works) {
            w.addProperty("remain_seconds", Math.max(0, w.get("expire").getAsLong() - now));
            if (intOf(w, "status") == 0 && w.get("expire").getAsLong() <= now) w.addProperty("status", 3);
        }
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject w : works) if (intOf(w, "status") == 0) shown.add(w);
        String sortBy = route.equals("rank") ? str(in, "type") : "";
        shown.sort((x, y) -> sortBy.equals("silver") ? intOf(y, "silver_total") - intOf(x, "silver_total")
            : sortBy.equals("like") ? intOf(y, "like_count") - intOf(x, "like_count")
            : intOf(y, "gold_total") != intOf(x, "gold_total") ? intOf(y, "gold_total") - intOf(x, "gold_total")
            : intOf(y, "silver_total") != intOf(x, "silver_total") ? intOf(y, "silver_total") - intOf(x, "silver_total")
            : intOf(y, "like_count") - intOf(x, "like_count"));
        JsonObject d = new JsonObject();
        JsonArray l = new JsonArray();
        long cost = c.get("publish_cost").getAsLong();
        switch (route) {
            case "config": return ok(c, "才艺大舞台");
            case "works": case "rank": {
                for (JsonObject w : shown) l.add(w);
                d.add("works", l);
                d.addProperty("title", sortBy.equals("silver") ? "银两打赏榜" : sortBy.equals("like") ? "点赞人气榜" : "金币打赏榜");
                return ok(d, "舞台节目");
            }
            case "my_works": {
                for (JsonObject w : works) if (intOf(w, "author_id") == me.id) l.add(w);
                d.add("works", l);
                return ok(d, "我的作品");
            }
            case "my_rewards": {
                for (JsonObject r : rewards) if (intOf(r, "user_id") == me.id) l.add(r);
                d.add("records", l);
                return ok(d, "我的打赏");
            }
            case "publish": {
                int mine = 0;
                for (JsonObject w : shown) if (intOf(w, "author_id") == me.id) mine++;
                if (str(in, "title").isEmpty()) return refuse("请填写才艺标题");
                if (mine >= intOf(c, "max_works_per_user")) return refuse("一人最多同时上架 " + intOf(c, "max_works_per_user") + " 个作品");
                if (!spend(me, "silver", cost, "才艺登台《" + str(in, "title") + "》")) return refuse("银两不足，登台需要 " + cost + " 银两");
                JsonObject w = new JsonObject();
                w.addProperty("id", works.size() + 1);
                for (String k : new String[]{"title", "intro", "url"}) w.addProperty(k, str(in, k));
                w.addProperty("author_id", me.id);
                w.addProperty("author_name", me.username);
                w.addProperty("status", 0);
                w.addProperty("expire", now + intOf(c, "valid_days") * 86400L);
                w.addProperty("remain_seconds", intOf(c, "valid_days") * 86400L);
                for (String k : new String[]{"like_count", "gold_total", "silver_total"}) w.addProperty(k, 0);
                w.add("liked_by", new JsonArray());
                works.add(w);
                return ok(w, "登台成功，扣除 " + cost + " 银两");
            }
            case "like": {
                JsonObject w = talentWork(me, in, false);
                if (w == null || intOf(w, "status") != 0) return refuse("节目不存在或已下架");
                if (w.getAsJsonArray("liked_by").contains(new com.google.gson.JsonPrimitive(me.id))) return refuse("你已经点过赞了");
                w.getAsJsonArray("liked_by").add(me.id);
                w.addProperty("like_count", intOf(w, "like_count") + 1);
                return ok(w, "点赞成功");
            }
            case "reward": {
                JsonObject w = talentWork(me, in, false);
                if (w == null || intOf(w, "status") != 0) return refuse("节目不存在或已下架");
                if (intOf(w, "author_id") == me.id) return refuse("不能打赏自己的作品");
                String coin = "gold".equals(str(in, "currency")) ? "gold" : "silver";
                long amount = in.has("amount") ? in.get("amount").getAsLong() : 0;
                if (amount < 1) return refuse("请输入打赏数额");
                if (!spend(me, coin, amount, "打赏《" + str(w, "title") + "》")) return refuse(coinName(coin) + "不足");
                long toAuthor = amount * intOf(c, "author_ratio") / 100;
                GameServer.Account author = server.account(intOf(w, "author_id"));
                if (author != null) earn(author, coin, toAuthor, "《" + str(w, "title") + "》获得打赏");
                w.addProperty(coin + "_total", w.get(coin + "_total").getAsLong() + toAuthor);
                JsonObject r = new JsonObject();
                r.addProperty("user_id", me.id);
                r.add("work_title", w.get("title"));
                r.addProperty("currency", coin);
                r.addProperty("amount", amount);
                r.addProperty("author_amount", toAuthor);
                r.addProperty("system_amount", amount - toAuthor);
                r.addProperty("time", now());
                rewards.add(0, r);
                return ok(r, "打赏成功，作者实收 " + toAuthor + " " + coinName(coin));
            }
            case "renew": case "offline": case "edit_intro": case "delete": {
                JsonObject w = talentWork(me, in, true);
                if (w == null) return refuse("作品不存在");
                if (route.equals("offline")) w.addProperty("status", 1);
                if (route.equals("edit_intro")) w.addProperty("intro", str(in, "intro"));
                if (route.equals("delete")) works.remove(w);
                if (route.equals("renew")) {
                    if (!spend(me, "silver", cost, "才艺续期《" + str(w, "title") + "》")) return refuse("银两不足，续期需要 " + cost + " 银两");
                    w.addProperty("expire", Math.max(now, w.get("expire").getAsLong()) + intOf(c, "valid_days") * 86400L);
                    w.addProperty("status", 0);
                }
                return ok(w, route.equals("renew") ? "续期成功" : route.equals("offline") ? "已下架" : route.equals("delete") ? "已删除" : "简介已修改");
            }
            default: return null;
        }
    }

    // ------------------------------------------------------------------ 压大小: the system tables, one die (六点) or three (十八点)

    private JsonObject monkey(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("monkey");
        String mode = "three".equals(str(in, "game_mode")) || "three".equals(str(in, "mode")) ? "three" : "one";
        String coin = coin(in);
        String hall = "monkey:" + mode + ":" + coin;
        long round = round(c);
        int drawSeconds = intOf(c, "draw_seconds");
        boolean betting = remainDraw(c, round) > drawSeconds;
        Function<Long, JsonObject> drawer = r -> {
            JsonObject d = new JsonObject();
            int n = mode.equals("three") ? 3 : 1;
            int sum = 0;
            for (int i = 1; i <= n; i++) {
                int x = 1 + random.nextInt(6);
                sum += x;
                if (n == 3) d.addProperty("dice" + i, x);
            }
            boolean leopard = n == 3 && d.get("dice1").equals(d.get("dice2")) && d.get("dice2").equals(d.get("dice3"));
            d.addProperty("round_no", r);
            d.addProperty("dice", sum);
            d.addProperty("is_leopard", leopard ? 1 : 0);
            d.addProperty("big_small", sum >= (n == 3 ? 11 : 4) ? "big" : "small");
            return d;
        };
        // Big, small, odd and even pay 1:odds_big (not on a leopard), a point 1:its odds; settled when betting ends.
        for (JsonObject b : bets(hall)) {
            long r = b.get("round").getAsLong();
            if (intOf(b, "settled") != 0 || (r == round && betting)) continue;
            long payout = monkeyPay(c, mode, b, draw(hall, r, drawer));
            GameServer.Account a = server.account(intOf(b, "user_id"));
            if (payout > 0 && a != null) earn(a, coin, payout, "压大小中奖");
        }
        switch (route) {
            case "round": {
                JsonObject d = c.deepCopy();
                d.addProperty("mode", mode);
                d.addProperty("round_no", round);
                d.addProperty("phase", betting ? "betting" : "drawing");
                long end = (round + 1) * c.get("period_seconds").getAsLong();
                d.addProperty("bet_end", end - drawSeconds);
                d.addProperty("draw_end", end);
                d.addProperty("balance", balance(me, coin));
                inHall.put(me.id + hall, System.currentTimeMillis());
                if (!betting) for (Map.Entry<String, JsonElement> e : draw(hall, round, drawer).entrySet()) d.add(e.getKey(), e.getValue());
                d.addProperty("round_system_net", myRound(d, hall, round, me, betting, "dice"));
                return ok(d, betting ? "下注时间" : "开奖展示");
            }
            case "bet": {
                JsonObject refused = monkeyRefusal(c, mode, coin, betting, in, null);
                if (refused != null) return refused;
                JsonObject b = monkeyBet(me, hall, round, coin, in);
                return b == null ? refuse(coinName(coin) + "不足") : ok(b, "下注成功");
            }
            case "history": return drawRecords(hall, c, 30, drawer);
            default: return null;
        }
    }

    /** A bet's odds: big, small, odd and even 1:odds_big, a point 1:its odds. */
    private static long monkeyOdds(JsonObject c, String mode, String ch) {
        return !ch.startsWith("p") ? intOf(c, "odds_big") : mode.equals("one") ? intOf(c, "odds_point") : intOf(c.getAsJsonObject("three_odds"), ch.substring(1));
    }

    /** Settles a bet against its draw (big, small, odd and even lose on a leopard); returns the payout, stake included. */
    private static long monkeyPay(JsonObject c, String mode, JsonObject b, JsonObject d) {
        int sum = intOf(d, "dice");
        String ch = str(b, "choice");
        boolean won = ch.equals("p" + sum) || intOf(d, "is_leopard") == 0
            && (ch.equals(str(d, "big_small")) || ch.equals(sum % 2 == 1 ? "odd" : "even"));
        long payout = won ? b.get("bet").getAsLong() * (monkeyOdds(c, mode, ch) + 1) : 0;
        b.addProperty("settled", 1);
        b.addProperty("win", won ? 1 : 0);
        b.addProperty("payout", payout);
        return payout;
    }

    /** The refusal of a bet (the choice, the phase, the limits, what the banker can still pay), or null. */
    private JsonObject monkeyRefusal(JsonObject c, String mode, String coin, boolean betting, JsonObject in, Long cover) {
        String ch = str(in, "choice");
        if (!ch.matches(mode.equals("one") ? "big|small|odd|even|p[1-6]" : "big|small|odd|even|p([3-9]|1[0-8])")) return refuse("请先选择押注项");
        if (!betting) return refuse("本局已停止下注，请等下一局");
        long amount = in.has("bet") ? in.get("bet").getAsLong() : 0;
        if (amount < c.get("min_bet").getAsLong()) return refuse("单次下注不能低于 " + c.get("min_bet").getAsLong() + " " + coinName(coin));
        if (amount > c.get("max_bet").getAsLong()) return refuse("单次下注不能超过 " + c.get("max_bet").getAsLong() + " " + coinName(coin));
        if (cover != null && amount * monkeyOdds(c, mode, ch) > cover) return refuse("庄家可赔付额度不足，本局最多还能赔 " + Math.max(0, cover) + " " + coinName(coin));
        return null;
    }

    private JsonObject monkeyBet(GameServer.Account me, String hall, long round, String coin, JsonObject in) {
        String ch = str(in, "choice");
        long amount = in.get("bet").getAsLong();
        if (!spend(me, coin, amount, "压大小押" + ch)) return null;
        JsonObject b = new JsonObject();
        b.addProperty("choice", ch);
        b.addProperty("choice_label", ch.equals("big") ? "大" : ch.equals("small") ? "小" : ch.equals("odd") ? "单" : ch.equals("even") ? "双" : ch.substring(1) + "点");
        b.addProperty("bet", amount);
        b.addProperty("settled", 0);
        b.addProperty("win", 0);
        return bet(me, hall, round, b);
    }

    // ------------------------------------------------------------------ 压大小: the bankers' rooms (one die, on the system tables' clock)

    /** Every banker's room, shared: room_id, banker_id, banker_name, coin_type, mode (manual/system), max_bet (the stake), pool (what is left of it), max_rounds, open_round, status, create_time. */
    private final List<JsonObject> rooms = new ArrayList<>();
    /** room -> {round, point}: the point its banker set, kept from the players. */
    private final Map<Integer, long[]> points = new HashMap<>();

    private boolean pointSet(JsonObject room, long round) {
        long[] p = points.get(intOf(room, "room_id"));
        return p != null && p[0] == round;
    }

    private JsonObject room(int id) {
        return id >= 1 && id <= rooms.size() ? rooms.get(id - 1) : null;
    }

    /** The room's draw of a round: the banker's point if set for it, else a random die (banker_auto 1). */
    private JsonObject roomDraw(JsonObject room, long r) {
        return draw("monkey:room:" + intOf(room, "room_id"), r, x -> {
            boolean set = pointSet(room, x);
            int dice = set ? (int) points.get(intOf(room, "room_id"))[1] : 1 + random.nextInt(6);
            JsonObject d = new JsonObject();
            d.addProperty("round_no", x);
            d.addProperty("dice", dice);
            d.addProperty("is_leopard", 0);
            d.addProperty("big_small", dice >= 4 ? "big" : "small");
            d.addProperty("banker_auto", set ? 0 : 1);
            d.addProperty("banker_net", 0);
            return d;
        });
    }

    /** Settles the rooms' bets whose betting has ended (a loss goes to the pool, a win is paid from it), and closes the rooms past their rounds. */
    private void settleRooms(JsonObject c, long round, boolean betting) {
        for (JsonObject room : rooms) {
            if (!"open".equals(str(room, "status"))) continue;
            String hall = "monkey:room:" + intOf(room, "room_id");
            for (JsonObject b : bets(hall)) {
                long r = b.get("round").getAsLong();
                if (intOf(b, "settled") != 0 || (r == round && betting)) continue;
                JsonObject d = roomDraw(room, r);
                long payout = monkeyPay(c, "one", b, d);
                long net = b.get("bet").getAsLong() - payout;
                room.addProperty("pool", room.get("pool").getAsLong() + net);
                d.addProperty("banker_net", d.get("banker_net").getAsLong() + net);
                GameServer.Account a = server.account(intOf(b, "user_id"));
                if (payout > 0 && a != null) earn(a, str(room, "coin_type"), payout, "压大小房间中奖");
            }
            if (round >= room.get("open_round").getAsLong() + intOf(room, "max_rounds")) closeRoom(room);
        }
    }

    /** Closes a room: the unsettled stakes go back to their players (is_refund), the pool to the banker; returns what the banker got. */
    private long closeRoom(JsonObject room) {
        String coin = str(room, "coin_type");
        for (JsonObject b : bets("monkey:room:" + intOf(room, "room_id"))) {
            if (intOf(b, "settled") != 0) continue;
            b.addProperty("settled", 1);
            b.addProperty("is_refund", 1);
            GameServer.Account a = server.account(intOf(b, "user_id"));
            if (a != null) earn(a, coin, b.get("bet").getAsLong(), "压大小房间关闭退还注金");
        }
        room.addProperty("status", "closed");
        long pool = room.get("pool").getAsLong();
        GameServer.Account banker = server.account(intOf(room, "banker_id"));
        if (pool > 0 && banker != null) earn(banker, coin, pool, "压大小收房退还坐庄本金");
        return pool;
    }

    private JsonObject myRoom(GameServer.Account me) {
        for (JsonObject r : rooms) if (intOf(r, "banker_id") == me.id && "open".equals(str(r, "status"))) return r;
        return null;
    }

    private JsonObject monkeyRoom(GameServer.Account me, String route, JsonObject in) {
        JsonObject c = cfg.getAsJsonObject("monkey");
        long round = round(c);
        int drawSeconds = intOf(c, "draw_seconds");
        boolean betting = remainDraw(c, round) > drawSeconds;
        settleRooms(c, round, betting);
        JsonObject room = room(intOr(in, "room_id", intOf(in, "history_room_id")));
        switch (route) {
            case "settings": {
                JsonObject d = new JsonObject();
                d.add("max_rounds_cap", c.get("max_rounds_cap"));
                return ok(d, "坐庄设置");
            }
            case "room_open": {
                String coin = coin(in);
                long stake = in.has("max_bet") ? in.get("max_bet").getAsLong() : 0;
                if (myRoom(me) != null) return refuse("你已有开放中的房间，请先停止");
                if (stake < c.get("room_min_stake").getAsLong()) return refuse("最高赔付不能低于 " + c.get("room_min_stake").getAsLong() + " " + coinName(coin));
                if (!spend(me, coin, stake, "压大小坐庄开房")) return refuse(coinName(coin) + "不足，坐庄需要 " + stake + " " + coinName(coin));
                JsonObject r = new JsonObject();
                r.addProperty("room_id", rooms.size() + 1);
                r.addProperty("banker_id", me.id);
                r.addProperty("banker_name", me.username);
                r.addProperty("coin_type", coin);
                r.addProperty("mode", "manual".equals(str(in, "mode")) ? "manual" : "system");
                r.addProperty("max_bet", stake);
                r.addProperty("pool", stake);
                r.addProperty("max_rounds", Math.max(1, Math.min(intOf(c, "max_rounds_cap"), intOr(in, "max_rounds", intOf(c, "max_rounds_cap")))));
                r.addProperty("open_round", round);
                r.addProperty("status", "open");
                r.addProperty("create_time", now());
                rooms.add(r);
                server.announce(me.id, me.username + "在压大小发起了坐庄房间（" + intOf(r, "room_id") + "号房），快来一起玩！",
                    Minigames.obj("kind", "room", "game", "monkey", "room_id", intOf(r, "room_id"), "coin_type", coin));
                return ok(r, "开房成功，已冻结 " + stake + " " + coinName(coin));
            }
            case "room_close": {
                JsonObject r = myRoom(me);
                if (r == null) return refuse("你当前没有开放房间");
                return ok(r, "房间已关闭，退还 " + closeRoom(r) + " " + coinName(str(r, "coin_type")));
            }
            case "room_set_dice": {
                int dice = intOf(in, "dice");
                if (room == null || intOf(room, "banker_id") != me.id || !"open".equals(str(room, "status"))) return refuse("你不是该房间的庄家");
                if (!"manual".equals(str(room, "mode"))) return refuse("系统模式由系统开点");
                if (dice < 1 || dice > 6) return refuse("点数须为 1～6");
                if (!betting) return refuse("本局已停止下注，请等下一局");
                if (pointSet(room, round)) return refuse("本局已设置点数");
                points.put(intOf(room, "room_id"), new long[]{round, dice});
                roomDraw(room, round);
                JsonObject d = new JsonObject();
                d.addProperty("round_no", round);
                d.addProperty("dice", dice);
                return ok(d, "已设置 " + dice + " 点");
            }
            case "rooms": {
                JsonObject d = new JsonObject();
                JsonArray l = new JsonArray();
                for (JsonObject r : rooms) {
                    if (!"open".equals(str(r, "status")) || !str(r, "coin_type").equals(coin(in))) continue;
                    JsonObject x = r.deepCopy();
                    java.util.Set<Integer> players = new java.util.HashSet<>();
                    for (JsonObject b : bets("monkey:room:" + intOf(r, "room_id"))) if (b.get("round").getAsLong() == round) players.add(intOf(b, "user_id"));
                    x.addProperty("players", players.size());
                    x.addProperty("phase", betting ? "betting" : "drawing");
                    l.add(x);
                }
                JsonObject mine = myRoom(me);
                d.addProperty("my_room_id", mine == null ? 0 : intOf(mine, "room_id"));
                d.add("rooms", l);
                return ok(d, "房间列表");
            }
            case "banker_rooms": {
                JsonArray l = new JsonArray();
                long total = 0;
                for (int i = rooms.size() - 1; i >= 0; i--) {
                    JsonObject x = rooms.get(i).deepCopy();
                    if (intOf(x, "banker_id") != me.id) continue;
                    x.addProperty("net", x.get("pool").getAsLong() - x.get("max_bet").getAsLong());
                    total += x.get("net").getAsLong();
                    l.add(x);
                }
                JsonObject sum = new JsonObject();
                sum.addProperty("room_count", l.size());
                sum.addProperty("total_net", total);
                JsonObject d = new JsonObject();
                d.add("rooms", l);
                d.add("summary", sum);
                return ok(d, "坐庄记录");
            }
            case "round": {
                JsonObject d = c.deepCopy();
                d.addProperty("mode", "one");
                d.addProperty("round_no", round);
                d.addProperty("phase", betting ? "betting" : "drawing");
                long end = (round + 1) * c.get("period_seconds").getAsLong();
                d.addProperty("bet_end", end - drawSeconds);
                d.addProperty("draw_end", end);
                if (room == null) return ok(d, "房间不存在");
                inHall.put(me.id + "monkey:room:" + intOf(room, "room_id"), System.currentTimeMillis());
                JsonObject r = room.deepCopy();
                r.addProperty("is_banker", intOf(room, "banker_id") == me.id ? 1 : 0);
                d.add("room", r);
                d.addProperty("balance", balance(me, str(room, "coin_type")));
                d.addProperty("round_set", pointSet(room, round) ? 1 : 0);
                JsonArray my = new JsonArray();
                int count = 0;
                for (JsonObject b : bets("monkey:room:" + intOf(room, "room_id"))) {
                    if (b.get("round").getAsLong() != round) continue;
                    count++;
                    if (intOf(b, "user_id") == me.id) my.add(b);
                }
                d.add("my_bets", my);
                if (!betting) {
                    JsonObject dr = roomDraw(room, round);
                    for (Map.Entry<String, JsonElement> e : dr.entrySet()) d.add(e.getKey(), e.getValue());
                    d.add("round_system_net", dr.get("banker_net"));
                    if (count > 0) {
                        JsonObject last = new JsonObject();
                        last.addProperty("round_no", round);
                        last.add("net", dr.get("banker_net"));
                        d.add("banker_last", last);
                    }
                    if (my.size() > 0) {
                        JsonObject ml = new JsonObject();
                        ml.addProperty("round_no", round);
                        ml.add("dice", dr.get("dice"));
                        ml.add("bets", my);
                        d.add("my_last", ml);
                    }
                }
                return ok(d, betting ? "下注时间" : "开奖展示");
            }
            case "bet": {
                if (room == null || !"open".equals(str(room, "status"))) return refuse("房间已关闭");
                if (intOf(room, "banker_id") == me.id) return refuse("庄家不能在自己的房间下注");
                // What the pool can still pay this round: the pool less the winnings that the round's bets could take.
                long cover = room.get("pool").getAsLong();
                for (JsonObject b : bets("monkey:room:" + intOf(room, "room_id"))) {
                    if (intOf(b, "settled") == 0) cover -= b.get("bet").getAsLong() * monkeyOdds(c, "one", str(b, "choice"));
                }
                String coin = str(room, "coin_type");
                JsonObject refused = monkeyRefusal(c, "one", coin, betting, in, cover);
                if (refused != null) return refused;
                JsonObject b = monkeyBet(me, "monkey:room:" + intOf(room, "room_id"), round, coin, in);
                return b == null ? refuse(coinName(coin) + "不足") : ok(b, "下注成功");
            }
            case "history": {
                JsonArray l = new JsonArray();
                if (room != null) {
                    for (long r = round - (betting ? 1 : 0); r >= room.get("open_round").getAsLong() && l.size() < 30; r--) l.add(roomDraw(room, r));
                }
                JsonObject d = new JsonObject();
                d.add("records", l);
                return ok(d, "开奖记录");
            }
            default: return null;
        }
    }
}
