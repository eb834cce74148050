package com.lanterel.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * STAND-IN of the game server's round games (part of the CardTables stand-in, which can't be had):
 * Niuniu, Sangong, Shidianban, Blackjack, Jinhua and guess-number. Plain, in memory: a round starts as soon as
 * two players are seated, and after it everyone but the owner leaves the table.
 * <ul>
 * <li>Niuniu deals five cards, Sangong three; a player looks at his cards and shows them ("ready");
 * when all have shown, the best hand takes the others' stakes (Niuniu: three cards that make a ten,
 * then the rest's last digit, 牛牛 best; Sangong: three face cards, else the sum's last digit; equal
 * hands go to the earlier seat). Robots show at once. Past the deadline (ready_end_time, the room's
 * play seconds) the players who have not shown are readied and the hand settles.</li>
 * <li>Shidianban deals two cards each; in seat order each player draws ("hit"; A is 1, J/Q/K half a
 * point) until he stands, passes 10.5 (bust) or holds 10.5; the most points not over 10.5 take the
 * stakes (equal points share, all bust is a refund). Robots stand. Blackjack (21点) plays the same
 * way to 21: A is 1 or 11, J/Q/K ten. Each decision has a deadline (the room's play seconds, from
 * the data file's "cards" section); once it has passed, the next call on the room stands for him.</li>
 * <li>Jinhua deals three cards each and takes the 底牌 (the first bet, round_min) from each seated
 * player into the pot, not refunded on a fold; in seat order each player bets the current bet ("call", at
 * first the data file's first bet; "raise" sets a new one from its tiers, "raise_max" the top one;
 * who has looked pays double) or folds, and may look at any time; robots fold; the last one left
 * takes the pot. Bets are taken from the wallet, the pot is paid into it. A turn has a deadline
 * (round_end, the room's play seconds); past it the server calls for the player (folds him when he
 * can't pay). On his turn a player may ask another to compare (比牌, "pk") or, when two are left, to
 * a capped showdown (全押, "allin": each fills his stake up to the room's pot cap); the one asked
 * accepts or refuses ("pk_response"/"allin_response", pushed as jinhua_pk_* / jinhua_allin_* on
 * ws/game-gw/jinhua, robots accept, no answer by the deadline is a refusal). Accepted, the hands
 * are compared (豹子, 同花顺, 金花, 顺子, 对子, high card, then the ranks; a 235 of mixed suits beats
 * 豹子; the asker must beat the other) and the loser is out.</li>
 * <li>Guess-number draws a number from 1 to 100; each player has five guesses, told higher or lower;
 * once each has found it or spent his guesses, the first right guess takes the pot, else a draw.</li>
 * </ul>
 * The other games' results (each player's net) move the players' wallets.
 */
final class RoundGames {
    private static final int MAX_GUESSES = 5;
    private static final JsonObject JINHUA = GameServer.data("cards").getAsJsonObject("jinhua");
    private static final long FIRST_BET = JINHUA.get("first_bet").getAsLong();
    private final CardTables tables;
    private final Random random = new Random();
    private final Map<Integer, Round> rounds = new HashMap<>();
    private int nextGame = 1;

    static final class Round {
        int gameNo;
        final List<Integer> order = new ArrayList<>();
        final Map<Integer, List<String>> hands = new HashMap<>();
        final Set<Integer> looked = new HashSet<>();
        final Set<Integer> ready = new HashSet<>();
        int answer;
        final Map<Integer, Integer> guessesLeft = new HashMap<>();
        final Map<Integer, String> hints = new HashMap<>();
        int firstRight = -1;
        int turn = -1;
        final Set<Integer> stood = new HashSet<>();
        final Set<Integer> busted = new HashSet<>();
        final List<String> deck = new ArrayList<>();
        final Set<Integer> folded = new HashSet<>();
        final Map<Integer, Long> totalIn = new HashMap<>();
        long currentBet;
        long pot;
        /** Epoch seconds by which the player on turn must act (Niuniu and Sangong: everyone show). */
        long deadline;
        /** Jinhua: the 比牌 or 全押 asked and not yet answered ("pk", "allin"), by whom, of whom. */
        String asked;
        int asker;
        int askee;
    }

    RoundGames(CardTables tables) {
        this.tables = tables;
    }

    private static boolean plays(String game) {
        return "niuniu".equals(game) || "sangong".equals(game) || "shidianban".equals(game) || "blackjack".equals(game) || "jinhua".equals(game)
            || "guessnumber".equals(game);
    }

    /** Starts a round once two are seated; true when the room's game is one of these. */
    boolean start(CardTables.Room r) {
        if (!plays(r.game)) return false;
        if (rounds.containsKey(r.id) || r.seated.size() < 2) return true;
        Round round = new Round();
        round.gameNo = nextGame++;
        round.order.addAll(r.seated);
        if ("guessnumber".equals(r.game)) {
            round.answer = 1 + random.nextInt(100);
            for (int uid : round.order) round.guessesLeft.put(uid, MAX_GUESSES);
        } else {
            List<String> deck = new ArrayList<>();
            for (char s : new char[]{'♠', '♥', '♦', '♣'}) {
                for (String rank : new String[]{"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"}) deck.add(s + rank);
            }
            Collections.shuffle(deck, random);
            int each = "niuniu".equals(r.game) ? 5 : drawing(r.game) ? 2 : 3;
            for (int i = 0; i < round.order.size(); i++) {
                round.hands.put(round.order.get(i), new ArrayList<>(deck.subList(i * each, (i + 1) * each)));
            }
            round.deck.addAll(deck.subList(round.order.size() * each, deck.size()));
            // Robots show their cards at once and stand on their turn; two cards over 10.5 are bust.
            for (int uid : round.order) {
                if (uid >= CardTables.ROBOT_BASE) round.ready.add(uid);
                if (drawing(r.game) && points(r.game, round.hands.get(uid)).doubleValue() > limit(r.game)) round.busted.add(uid);
            }
        }
        rounds.put(r.id, round);
        round.deadline = System.currentTimeMillis() / 1000 + r.playSeconds;
        if (drawing(r.game)) advance(r, round, 0);
        if ("jinhua".equals(r.game)) {
            // 底牌: at the deal each seated player pays the first bet into the pot (who can't, is out).
            for (int uid : round.order) if (uid < CardTables.ROBOT_BASE && !pay(r, round, uid, FIRST_BET, "金花底牌")) round.folded.add(uid);
            nextBettor(r, round, round.order.get(round.order.size() - 1));
        }
        return true;
    }

    /** Adds the round in play (status and game) and the game's fixed rules to a room reply. */
    void describe(CardTables.Room r, int me, JsonObject o) {
        if (!plays(r.game)) return;
        if ("guessnumber".equals(r.game)) {
            o.addProperty("num_min", 1);
            o.addProperty("num_max", 100);
            o.addProperty("max_guesses", MAX_GUESSES);
            o.addProperty("win_mode", 0);
        }
        JsonArray tiers = JINHUA.getAsJsonArray("raise_tiers");
        if ("jinhua".equals(r.game)) {
            o.addProperty("round_min", FIRST_BET);
            o.addProperty("round_max", tiers.get(tiers.size() - 1).getAsLong());
        }
        Round round = rounds.get(r.id);
        if (round == null) return;
        o.addProperty("status", "playing");
        JsonObject g = new JsonObject();
        g.addProperty("game_no", round.gameNo);
        g.addProperty("status", "jinhua".equals(r.game) ? "betting" : "playing");
        g.addProperty("pot", round.pot);
        g.addProperty("current_bet", round.currentBet);
        g.addProperty("turn_user_id", round.turn);
        g.addProperty("is_my_turn", round.turn == me);
        if (drawing(r.game)) g.addProperty("turn_end_time", round.deadline);
        if ("jinhua".equals(r.game)) g.addProperty("round_end", round.deadline);
        if ("niuniu".equals(r.game) || "sangong".equals(r.game)) g.addProperty("ready_end_time", round.deadline);
        // Jinhua: a 比牌 or 全押 that waits for an answer, as the two players see it.
        if (round.asked != null && (me == round.asker || me == round.askee)) {
            o.addProperty(round.asked + "_state", me == round.asker ? "initiator" : "target");
            o.addProperty(round.asked + "_from_uid", round.asker);
            o.addProperty(round.asked + "_from_seat", round.order.indexOf(round.asker));
        }
        JsonArray players = new JsonArray();
        for (int uid : round.order) {
            JsonObject p = player(r, round, uid, uid == me || round.ready.contains(uid));
            players.add(p);
            if (uid != me) continue;
            // The screens read a player's "ready" as a flag, their own as 0/1.
            JsonObject self = player(r, round, uid, true);
            self.addProperty("ready", round.ready.contains(uid) ? 1 : 0);
            JsonArray raises = new JsonArray();
            int times = round.looked.contains(uid) ? 2 : 1;
            for (com.google.gson.JsonElement t : tiers) if (t.getAsLong() > round.currentBet) raises.add(t.getAsLong() * times);
            self.add("raise_options", raises);
            g.add("self", self);
        }
        g.add("players", players);
        o.add("game", g);
    }

    private JsonObject player(CardTables.Room r, Round round, int uid, boolean open) {
        JsonObject p = new JsonObject();
        p.addProperty("user_id", uid);
        p.addProperty("seat", round.order.indexOf(uid) + 1);
        p.addProperty("name", r.members.getOrDefault(uid, ""));
        if ("guessnumber".equals(r.game)) {
            p.addProperty("guesses_left", round.guessesLeft.get(uid));
            p.addProperty("last_hint", round.hints.getOrDefault(uid, "none"));
            return p;
        }
        List<String> hand = round.hands.get(uid);
        if ("jinhua".equals(r.game)) {
            // Jinhua counts seats from 0 and reads its flags as 0/1; cards show once looked, and
            // all of them in the result.
            p.addProperty("seat", round.order.indexOf(uid));
            p.addProperty("looked", round.looked.contains(uid) ? 1 : 0);
            p.addProperty("folded", round.folded.contains(uid) ? 1 : 0);
            p.addProperty("is_turn", round.turn == uid);
            p.addProperty("total_in", round.totalIn.getOrDefault(uid, 0L));
            p.addProperty("round_in", round.totalIn.getOrDefault(uid, 0L));
            if (open && (round.looked.contains(uid) || !rounds.containsKey(r.id))) p.add("cards", strings(hand));
            return p;
        }
        if (drawing(r.game)) {
            if ("blackjack".equals(r.game)) p.addProperty("seat", round.order.indexOf(uid));
            p.addProperty("stood", round.stood.contains(uid));
            p.addProperty("busted", round.busted.contains(uid));
            p.addProperty("is_turn", round.turn == uid);
            if (open) p.addProperty("points", points(r.game, hand));
        }
        p.addProperty("looked", round.looked.contains(uid));
        p.addProperty("ready", round.ready.contains(uid));
        p.addProperty("card_count", hand.size());
        if (open) p.add("cards", strings(hand));
        if (open && !drawing(r.game)) p.addProperty("hand_type", handName(r.game, hand));
        return p;
    }

    /** A move in a round ("action" with look/ready, or "room_guess"); null when it is not one. */
    JsonObject act(CardTables.Room r, int me, String action, JsonObject in) {
        if (!plays(r.game) || !("action".equals(action) || "room_guess".equals(action))) return null;
        Round round = rounds.get(r.id);
        if (round == null) return CardTables.error(null, 400, "本局尚未开始");
        if (!round.order.contains(me)) return CardTables.error(null, 400, "你没有参与本局");
        JsonObject d = new JsonObject();
        if ("room_guess".equals(action)) {
            if (round.guessesLeft.get(me) <= 0 || "correct".equals(round.hints.get(me))) return CardTables.error(null, 400, "你已不能再猜");
            int guess = in.get("guess").getAsInt();
            round.guessesLeft.merge(me, -1, Integer::sum);
            String hint = guess > round.answer ? "higher" : guess < round.answer ? "lower" : "correct";
            round.hints.put(me, hint);
            d.addProperty("hint", hint);
            if ("correct".equals(hint) && round.firstRight < 0) round.firstRight = me;
            boolean done = true;
            for (int uid : round.order) done &= round.guessesLeft.get(uid) <= 0 || "correct".equals(round.hints.get(uid));
            if (done) finish(r, round, round.firstRight);
            return CardTables.ok(d);
        }
        String move = in.has("action") ? in.get("action").getAsString() : "";
        if ("look".equals(move)) {
            if (!round.looked.add(me)) return CardTables.error(null, 400, "你已经看过牌了");
            d.add("cards", strings(round.hands.get(me)));
            if (drawing(r.game)) d.addProperty("points", points(r.game, round.hands.get(me)));
            else if (!"jinhua".equals(r.game)) d.addProperty("hand_type", handName(r.game, round.hands.get(me)));
        } else if ("jinhua".equals(r.game) && ("call".equals(move) || move.startsWith("raise") || "fold".equals(move))) {
            if (round.turn != me) return CardTables.error(null, 400, "还没轮到你");
            if ("fold".equals(move)) {
                round.folded.add(me);
            } else {
                long bet = round.currentBet == 0 ? FIRST_BET : round.currentBet;
                JsonArray tiers = JINHUA.getAsJsonArray("raise_tiers");
                if ("raise_max".equals(move)) bet = tiers.get(tiers.size() - 1).getAsLong();
                if ("raise".equals(move)) {
                    bet = (in.has("bet") ? in.get("bet").getAsLong() : 0) / (round.looked.contains(me) ? 2 : 1);
                    if (bet <= round.currentBet || !tiers.contains(new com.google.gson.JsonPrimitive(bet))) {
                        return CardTables.error(null, 400, "加注须高于当前注");
                    }
                }
                if (!stake(r, round, me, bet)) return CardTables.error(null, 400, notEnough(r));
                d.addProperty("bet", bet * (round.looked.contains(me) ? 2 : 1));
            }
            nextBettor(r, round, me);
            return message(d, "fold".equals(move) ? "已弃牌" : "call".equals(move) ? "已跟注" : "已加注");
        } else if ("jinhua".equals(r.game) && ("pk".equals(move) || "allin".equals(move))) {
            int target = in.has("target_user_id") ? in.get("target_user_id").getAsInt() : 0;
            String what = "pk".equals(move) ? "比牌" : "封顶开牌";
            if (round.turn != me) return CardTables.error(null, 400, "还没轮到你");
            if (round.asked != null) return CardTables.error(null, 400, "请等待对方回应");
            List<Integer> still = new ArrayList<>(round.order);
            still.removeAll(round.folded);
            if (target == me || !still.contains(target)) return CardTables.error(null, 400, "不能与该玩家" + what);
            if ("allin".equals(move) && still.size() != 2) return CardTables.error(null, 400, "封顶开牌仅剩两人时可用");
            GameServer.Account a = tables.server.account(me);
            if ("allin".equals(move) && (a == null || GameServer.balance(a, r.coinType) < fill(r, round, me))) {
                return CardTables.error(null, 400, notEnough(r));
            }
            round.asked = move;
            round.asker = me;
            round.askee = target;
            round.deadline = System.currentTimeMillis() / 1000 + r.playSeconds;
            if (target >= CardTables.ROBOT_BASE) {
                compare(r, round);
                return message(d, "对方同意" + what);
            }
            JsonObject ask = new JsonObject();
            ask.addProperty("from_user_id", me);
            ask.addProperty("from_seat", round.order.indexOf(me));
            ask.addProperty("game_no", round.gameNo);
            if ("allin".equals(move)) {
                ask.addProperty("cap", r.baseScore);
                ask.addProperty("fill", fill(r, round, target));
            }
            push(r, target, "jinhua_" + move + "_request", ask);
            JsonObject sent = new JsonObject();
            sent.addProperty("target_user_id", target);
            push(r, me, "jinhua_" + move + "_sent", sent);
            return message(d, "已发起" + what + "，等待对方回应");
        } else if ("jinhua".equals(r.game) && ("pk_response".equals(move) || "allin_response".equals(move))) {
            String kind = move.substring(0, move.indexOf('_'));
            String what = "pk".equals(kind) ? "比牌" : "封顶开牌";
            int from = in.has("target_user_id") ? in.get("target_user_id").getAsInt() : 0;
            if (!kind.equals(round.asked) || round.askee != me || round.asker != from) return CardTables.error(null, 400, "没有待回应的" + what + "请求");
            if (!"agree".equals(in.has("response") ? in.get("response").getAsString() : "")) {
                refuse(r, round, "对方拒绝了" + what + "，请继续操作");
                return message(d, "已拒绝" + what);
            }
            GameServer.Account a = tables.server.account(me);
            if ("allin".equals(kind) && (a == null || GameServer.balance(a, r.coinType) < fill(r, round, me))) {
                return CardTables.error(null, 400, notEnough(r));
            }
            compare(r, round);
            return message(d, "已同意" + what);
        } else if (drawing(r.game) && ("hit".equals(move) || "stand".equals(move))) {
            if (round.turn != me) return CardTables.error(null, 400, "还没轮到你");
            List<String> hand = round.hands.get(me);
            if ("hit".equals(move)) {
                String card = round.deck.remove(0);
                hand.add(card);
                d.addProperty("card", card);
                double pts = points(r.game, hand).doubleValue();
                d.addProperty("points", points(r.game, hand));
                d.addProperty("busted", pts > limit(r.game));
                d.addProperty("full", pts == limit(r.game));
                if (pts > limit(r.game)) round.busted.add(me);
            }
            if ("stand".equals(move) || points(r.game, hand).doubleValue() >= limit(r.game)) pass(r, round, me);
            else round.deadline = System.currentTimeMillis() / 1000 + r.playSeconds;
        } else if ("ready".equals(move)) {
            round.ready.add(me);
            showdown(r, round);
        } else {
            return CardTables.error(null, 400, "无效的操作");
        }
        return CardTables.ok(d);
    }

    /** Niuniu and Sangong: once everyone has shown, the best hand wins. */
    private void showdown(CardTables.Room r, Round round) {
        if (!round.ready.containsAll(round.order)) return;
        int best = round.order.get(0);
        for (int uid : round.order) {
            if (score(r.game, round.hands.get(uid)) > score(r.game, round.hands.get(best))) best = uid;
        }
        finish(r, round, best);
    }

    private static JsonObject message(JsonObject d, String message) {
        JsonObject res = CardTables.ok(d);
        res.addProperty("message", message);
        return res;
    }

    private static String notEnough(CardTables.Room r) {
        return "gold".equals(r.coinType) ? "金币不足" : "银两不足";
    }

    /** Jinhua: bets the bet (doubled for who has looked); false when the wallet can't pay it. */
    private boolean stake(CardTables.Room r, Round round, int uid, long bet) {
        if (!pay(r, round, uid, bet * (round.looked.contains(uid) ? 2 : 1), "金花下注")) return false;
        round.currentBet = bet;
        return true;
    }

    /** Jinhua: takes the amount from the player's wallet into the pot; false when he can't pay it. */
    private boolean pay(CardTables.Room r, Round round, int uid, long amount, String what) {
        GameServer.Account a = tables.server.account(uid);
        if (a == null || !GameServer.spend(a, r.coinType, amount, what)) return false;
        round.totalIn.merge(uid, amount, Long::sum);
        round.pot += amount;
        return true;
    }

    /** Jinhua's 全押: what the player still puts in to reach the room's pot cap. */
    private static long fill(CardTables.Room r, Round round, int uid) {
        return Math.max(0, r.baseScore - round.totalIn.getOrDefault(uid, 0L));
    }

    /** Jinhua: the one asked refuses (or let the deadline pass); the asker goes on with his turn. */
    private void refuse(CardTables.Room r, Round round, String message) {
        String type = "jinhua_" + round.asked + "_rejected";
        for (int uid : new int[]{round.asker, round.askee}) {
            JsonObject m = new JsonObject();
            m.addProperty("role", uid == round.asker ? "initiator" : "target");
            m.addProperty("message", message);
            push(r, uid, type, m);
        }
        round.asked = null;
        round.deadline = System.currentTimeMillis() / 1000 + r.playSeconds;
    }

    /** Jinhua: the asked 比牌 or 全押 is accepted: (全押: both fill up to the cap) the hands are compared, the loser is out. */
    private void compare(CardTables.Room r, Round round) {
        String kind = round.asked;
        round.asked = null;
        if ("allin".equals(kind)) {
            for (int uid : new int[]{round.asker, round.askee}) {
                long fill = fill(r, round, uid);
                if (fill > 0 && uid < CardTables.ROBOT_BASE) pay(r, round, uid, fill, "金花封顶开牌");
            }
        }
        boolean askerWins = beats(round.hands.get(round.asker), round.hands.get(round.askee));
        round.folded.add(askerWins ? round.askee : round.asker);
        for (int uid : new int[]{round.asker, round.askee}) {
            boolean won = askerWins == (uid == round.asker);
            JsonObject m = new JsonObject();
            m.addProperty("user_id", round.asker);
            m.addProperty("target_user_id", round.askee);
            m.addProperty("result", won ? "win" : "lose");
            m.addProperty("message", ("pk".equals(kind) ? "比牌" : "封顶开牌") + (won ? "，你赢了" : "，你输了"));
            push(r, uid, "jinhua_" + kind + "_result", m);
        }
        nextBettor(r, round, round.asker);
    }

    /** Jinhua pushes go to the player's connections of the room's channel, fields beside the type. */
    private void push(CardTables.Room r, int uid, String type, JsonObject m) {
        m.addProperty("type", type);
        tables.server.sendTo("ws/game-gw/jinhua", String.valueOf(r.id), uid, m);
    }

    /** Settles the round: the winner takes every other player's stake (guess-number: the pot). */
    private void finish(CardTables.Room r, Round round, int winner) {
        rounds.remove(r.id);
        JsonObject res = new JsonObject();
        res.addProperty("game_no", round.gameNo);
        JsonArray players = new JsonArray();
        for (int uid : round.order) {
            JsonObject p = player(r, round, uid, true);
            p.addProperty("win", uid == winner);
            long stake = round.totalIn.getOrDefault(uid, 0L);
            long net = "jinhua".equals(r.game) ? (uid == winner ? round.pot : 0) - stake
                : uid == winner ? r.baseScore * (round.order.size() - 1) : winner > 0 ? -r.baseScore : 0;
            p.addProperty("net", net);
            // Jinhua's bets have left the wallet already: only the pot comes back.
            tables.settle(r, uid, "jinhua".equals(r.game) ? (uid == winner ? round.pot : 0) : net);
            players.add(p);
        }
        res.add("players", players);
        if (winner > 0) {
            res.addProperty("winner_id", winner);
            res.addProperty("winner_user_id", winner);
            res.addProperty("winner_name", r.members.getOrDefault(winner, ""));
        }
        if ("jinhua".equals(r.game) && winner > 0) {
            res.addProperty("winner_seat", round.order.indexOf(winner));
            res.add("winner_cards", strings(round.hands.get(winner)));
            res.addProperty("winner_net", round.pot - round.totalIn.getOrDefault(winner, 0L));
        }
        if ("guessnumber".equals(r.game)) {
            res.addProperty("answer", round.answer);
            res.addProperty("result", winner > 0 ? "win" : "draw");
            res.addProperty("pot", r.baseScore * round.order.size());
            res.addProperty("rake", 0);
        }
        r.lastResult = res;
        tables.history.computeIfAbsent(r.game, k -> new ArrayList<>()).add(0, res);
        r.seated.retainAll(Collections.singleton(r.ownerId));
    }

    /** Jinhua: the turn goes to the next player still in (robots fold); the last one left wins. */
    private void nextBettor(CardTables.Room r, Round round, int after) {
        int at = round.order.indexOf(after);
        for (int i = 1; i <= round.order.size(); i++) {
            List<Integer> still = new ArrayList<>(round.order);
            still.removeAll(round.folded);
            if (still.size() <= 1) {
                finish(r, round, still.isEmpty() ? -1 : still.get(0));
                return;
            }
            int uid = round.order.get((at + i) % round.order.size());
            if (round.folded.contains(uid)) continue;
            if (uid < CardTables.ROBOT_BASE) {
                round.turn = uid;
                round.deadline = System.currentTimeMillis() / 1000 + r.playSeconds;
                return;
            }
            round.folded.add(uid);
        }
    }

    /**
     * Once the deadline has passed: Shidianban and Blackjack stand for the player on turn, Jinhua
     * takes an unanswered 比牌 or 全押 as refused, else calls for him (folds him when he can't pay),
     * Niuniu and Sangong show everyone's cards.
     */
    void overdue(CardTables.Room r) {
        Round round = rounds.get(r.id);
        if (round == null || round.deadline >= System.currentTimeMillis() / 1000 || "guessnumber".equals(r.game)) return;
        if (drawing(r.game)) {
            pass(r, round, round.turn);
        } else if ("jinhua".equals(r.game) && round.asked != null) {
            refuse(r, round, "对方超时未回应，请继续操作");
        } else if ("jinhua".equals(r.game)) {
            if (!stake(r, round, round.turn, round.currentBet == 0 ? FIRST_BET : round.currentBet)) round.folded.add(round.turn);
            nextBettor(r, round, round.turn);
        } else {
            round.ready.addAll(round.order);
            showdown(r, round);
        }
    }

    /** Ends a Shidianban player's turn. */
    private void pass(CardTables.Room r, Round round, int uid) {
        if (!round.busted.contains(uid)) round.stood.add(uid);
        advance(r, round, round.order.indexOf(uid) + 1);
    }

    /** Gives the turn to the next seat from the index that can act (robots stand); settles after the last. */
    private void advance(CardTables.Room r, Round round, int from) {
        for (int i = from; i < round.order.size(); i++) {
            int uid = round.order.get(i);
            if (round.busted.contains(uid)) continue;
            if (uid < CardTables.ROBOT_BASE) {
                round.turn = uid;
                round.deadline = System.currentTimeMillis() / 1000 + r.playSeconds;
                return;
            }
            round.stood.add(uid);
        }
        settleTenAndHalf(r, round);
    }

    private void settleTenAndHalf(CardTables.Room r, Round round) {
        double best = -1;
        List<Integer> winners = new ArrayList<>();
        for (int uid : round.order) {
            double p = points(r.game, round.hands.get(uid)).doubleValue();
            if (p > limit(r.game) || p < best) continue;
            if (p > best) winners.clear();
            best = p;
            winners.add(uid);
        }
        finish(r, round, winners.size() == 1 ? winners.get(0) : -1);
        if (winners.size() != 1) r.lastResult.addProperty(winners.isEmpty() ? "refund" : "split", true);
        for (com.google.gson.JsonElement e : r.lastResult.getAsJsonArray("players")) {
            JsonObject p = e.getAsJsonObject();
            p.addProperty("draw", winners.size() > 1 && winners.contains(p.get("user_id").getAsInt()));
        }
    }

    /** Shidianban and Blackjack: the games where each player draws in turn. */
    private static boolean drawing(String game) {
        return "shidianban".equals(game) || "blackjack".equals(game);
    }

    private static double limit(String game) {
        return "blackjack".equals(game) ? 21 : 10.5;
    }

    /** A drawing game's points: Shidianban's, or Blackjack's (A is 11 unless that busts, J/Q/K ten). */
    static Number points(String game, List<String> hand) {
        if (!"blackjack".equals(game)) return tenAndHalf(hand);
        int sum = 0;
        boolean ace = false;
        for (String c : hand) {
            sum += points(c, false);
            ace |= c.endsWith("A");
        }
        return ace && sum + 10 <= 21 ? sum + 10 : sum;
    }

    /** Shidianban points: A is 1, 2-10 their number, J/Q/K half a point. */
    static double tenAndHalf(List<String> hand) {
        double sum = 0;
        for (String c : hand) sum += points(c, true) == 0 ? 0.5 : points(c, true);
        return sum;
    }

    /** 1 for A, the number for 2-10, 10 for J/Q/K (Sangong: 0 for J/Q/K). */
    private static int points(String card, boolean faceIsZero) {
        String rank = card.substring(1);
        if ("A".equals(rank)) return 1;
        if ("J".equals(rank) || "Q".equals(rank) || "K".equals(rank)) return faceIsZero ? 0 : 10;
        return Integer.parseInt(rank);
    }

    /** Niuniu: 0 无牛, 1-9 牛一..牛九, 10 牛牛. Sangong: 0-9 the last digit, 10 三公. */
    static int score(String game, List<String> hand) {
        if ("sangong".equals(game)) {
            int sum = 0;
            boolean allFaces = true;
            for (String c : hand) {
                sum += points(c, true);
                allFaces &= points(c, true) == 0;
            }
            return allFaces ? 10 : sum % 10;
        }
        int total = 0;
        for (String c : hand) total += points(c, false);
        for (int i = 0; i < hand.size(); i++) {
            for (int j = i + 1; j < hand.size(); j++) {
                int rest = points(hand.get(i), false) + points(hand.get(j), false);
                if ((total - rest) % 10 == 0) return rest % 10 == 0 ? 10 : rest % 10;
            }
        }
        return 0;
    }

    /** Jinhua: whether hand a beats hand b (equal hands go to b). */
    static boolean beats(List<String> a, List<String> b) {
        int ra = jinhua(a), rb = jinhua(b);
        if (ra / 10000 == 5 && mixed235(b)) return false;
        if (rb / 10000 == 5 && mixed235(a)) return true;
        return ra > rb;
    }

    /** Jinhua's rank: kind (5 豹子, 4 同花顺, 3 金花, 2 顺子, 1 对子, 0 high card) then the ranks, highest first. */
    private static int jinhua(List<String> hand) {
        List<Integer> v = new ArrayList<>();
        for (String c : hand) v.add(rankOf(c));
        v.sort(Collections.reverseOrder());
        boolean flush = hand.get(0).charAt(0) == hand.get(1).charAt(0) && hand.get(1).charAt(0) == hand.get(2).charAt(0);
        boolean straight = v.get(0) - v.get(1) == 1 && v.get(1) - v.get(2) == 1;
        if (v.get(0) == 14 && v.get(1) == 3 && v.get(2) == 2) {
            straight = true;
            v = java.util.Arrays.asList(3, 2, 1);
        }
        if (v.get(1).equals(v.get(2)) && !v.get(0).equals(v.get(1))) v = java.util.Arrays.asList(v.get(1), v.get(2), v.get(0));
        int kind = v.get(0).equals(v.get(2)) ? 5 : straight && flush ? 4 : flush ? 3 : straight ? 2 : v.get(0).equals(v.get(1)) ? 1 : 0;
        return kind * 10000 + v.get(0) * 225 + v.get(1) * 15 + v.get(2);
    }

    private static boolean mixed235(List<String> hand) {
        List<Integer> v = new ArrayList<>();
        for (String c : hand) v.add(rankOf(c));
        Collections.sort(v);
        return v.equals(java.util.Arrays.asList(2, 3, 5)) && jinhua(hand) / 10000 == 0;
    }

    /** 2-10 their number, J 11, Q 12, K 13, A 14. */
    private static int rankOf(String card) {
        String rank = card.substring(1);
        return "A".equals(rank) ? 14 : "K".equals(rank) ? 13 : "Q".equals(rank) ? 12 : "J".equals(rank) ? 11 : Integer.parseInt(rank);
    }

    static String handName(String game, List<String> hand) {
        int s = score(game, hand);
        String[] digits = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        if ("sangong".equals(game)) return s == 10 ? "三公" : digits[s] + "点";
        return s == 0 ? "无牛" : s == 10 ? "牛牛" : "牛" + digits[s];
    }

    private static JsonArray strings(List<String> l) {
        JsonArray a = new JsonArray();
        for (String s : l) a.add(s);
        return a;
    }
}
