package com.lanterel.stub.server;

import static com.lanterel.stub.server.GameServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * STAND-IN of the game server (which can't be had): profile edits, book sources, guess the song and the novel listening rewards.
 * Plain and in memory, answered from the data file's section "media" and the wallet.
 * <ul>
 * <li>Profile: api/update/profile_v2 writes name, email, gender and age into the account; the pat text is kept
 * (api/world/pat_text); a pat needs another player.</li>
 * <li>Book sources: saveBookSource answers the data file's list bare (BookSourceSync reads a bare list).</li>
 * <li>Guess the song: a round draws a song and three other titles, shuffled; a right answer pays the reward; a day
 * has daily_limit answers. The clip is not served (the stand-in answers JSON only): audio_url points at the
 * stand-in, which says there is no clip.</li>
 * <li>Novels: a listening session counts the played seconds of the day against the free quota (no one is a member:
 * that is bought) and pays per full minute; a chapter read pays once a day, up to the day's cap.</li>
 * </ul>
 */
final class Media extends Area {
    private final JsonObject song = data("media").getAsJsonObject("guess_song");
    private final JsonObject novel = data("media").getAsJsonObject("novel");
    private final Random random = new Random();
    private int nextRound = 1;
    private int nextSession = 1;
    /** account id -> its open round {round_id, answer, title, artist}. */
    private final Map<Integer, JsonObject> rounds = new HashMap<>();
    /** account id -> today's counts: guessed, listened (seconds), listen_silver, read_silver, and the day. */
    private final Map<Integer, JsonObject> days = new HashMap<>();
    /** session id -> account id. */
    private final Map<Integer, Integer> sessions = new HashMap<>();
    /** account id -> the chapters read today ("book|chapter"). */
    private final Map<Integer, Set<String>> chapters = new HashMap<>();

    Media(GameServer server) {
        super(server);
    }

    @Override
    JsonObject handle(GameServer.Account me, String method, String path, JsonObject in, int[] status) {
        switch (path) {
            case "saveBookSource": {
                JsonObject r = new JsonObject();
                r.add("bare", data("media").get("book_sources"));
                return r;
            }
            case "api/update/profile_v2": return profile(me, in, status);
            case "api/world/pat_text": {
                String text = str(in, "text");
                if (text.length() > 20) return refuse("拍一拍内容最多 20 个字");
                if (text.isEmpty()) me.profile.remove("pat_text");
                else me.profile.addProperty("pat_text", text);
                return ok(new JsonObject(), text.isEmpty() ? "已恢复默认拍一拍内容" : "拍一拍内容已保存");
            }
            case "api/world/pat": {
                GameServer.Account to = server.account(intOf(in, "target_id"));
                if (to == null) return refuse("用户不存在");
                if (to.id == me.id) return refuse("不能拍自己");
                String part = str(me.profile, "pat_text");
                JsonObject d = new JsonObject();
                d.addProperty("content", me.username + " 拍了拍 " + to.username + " 的" + (part.isEmpty() ? "肩膀" : part));
                d.addProperty("extra", "{\"pat_to\":" + to.id + "}");
                server.worldSend(me, d);
                return ok(d, "已拍一拍 " + to.username);
            }
            case "api/guess/song_start": return songStart(me);
            case "api/guess/song_answer": return songAnswer(me, in);
            case "api/guess/song_state": return ok(songState(me), "猜歌名");
            case "api/novel/listen_start": {
                int id = nextSession++;
                sessions.put(id, me.id);
                JsonObject d = listenState(me);
                d.addProperty("session_id", id);
                return ok(d, "听书开始计时");
            }
            case "api/novel/listen_heartbeat": return heartbeat(me, in, status);
            case "api/novel/listen_stop": {
                if (!Integer.valueOf(me.id).equals(sessions.remove(intOf(in, "session_id")))) return error(status, 404, "听书会话不存在");
                return ok(listenState(me), "听书已停止");
            }
            case "api/novel/read_claim": return readClaim(me, in);
            default: break;
        }
        if (path.startsWith("media/clip/")) return error(status, 404, "歌曲片段不可用");
        return null;
    }

    private JsonObject profile(GameServer.Account me, JsonObject in, int[] status) {
        String name = in.has("username") ? str(in, "username") : me.username;
        if (name.isEmpty()) return error(status, 400, "用户名不能为空");
        for (GameServer.Account a : server.accounts()) if (a.id != me.id && a.username.equals(name)) return error(status, 400, "用户名已存在");
        server.rename(me, name);
        for (String k : new String[]{"email", "gender", "age"}) if (in.has(k)) me.profile.add(k, in.get(k));
        return ok(server.userJson(me), "资料修改成功");
    }

    /** Today's counts of the account, started anew each day. */
    private JsonObject today(GameServer.Account me) {
        JsonObject d = days.get(me.id);
        if (d == null || !LocalDate.now().toString().equals(str(d, "day"))) {
            d = new JsonObject();
            d.addProperty("day", LocalDate.now().toString());
            days.put(me.id, d);
            chapters.remove(me.id);
        }
        return d;
    }

    private void add(JsonObject o, String k, int n) {
        o.addProperty(k, intOf(o, k) + n);
    }

    // ---------------------------------------------------------------- guess the song

    private JsonObject songState(GameServer.Account me) {
        JsonObject d = new JsonObject();
        for (String k : new String[]{"reward", "daily_limit", "play_seconds", "answer_seconds"}) d.add(k, song.get(k));
        d.addProperty("used_today", intOf(today(me), "guessed"));
        d.addProperty("silver", balance(me, "silver"));
        return d;
    }

    private JsonObject songStart(GameServer.Account me) {
        if (intOf(today(me), "guessed") >= intOf(song, "daily_limit")) return refuse("今日猜歌次数已用完，明天再来");
        List<JsonObject> songs = new ArrayList<>();
        for (JsonElement e : song.getAsJsonArray("songs")) songs.add(e.getAsJsonObject());
        Collections.shuffle(songs, random);
        List<JsonObject> picked = songs.subList(0, 4);
        JsonObject answer = picked.get(0);
        Collections.shuffle(picked, random);
        JsonObject round = new JsonObject();
        round.addProperty("round_id", nextRound++);
        round.addProperty("answer", picked.indexOf(answer));
        round.add("title", answer.get("title"));
        round.add("artist", answer.get("artist"));
        rounds.put(me.id, round);
        JsonArray options = new JsonArray();
        for (JsonObject s : picked) options.add(s.get("title"));
        JsonObject d = new JsonObject();
        d.add("round_id", round.get("round_id"));
        d.add("options", options);
        d.addProperty("audio_url", server.url() + "media/clip/" + round.get("round_id").getAsInt() + ".mp3");
        d.add("ttl", song.get("answer_seconds"));
        d.add("play_seconds", song.get("play_seconds"));
        return ok(d, "出题成功");
    }

    private JsonObject songAnswer(GameServer.Account me, JsonObject in) {
        JsonObject round = rounds.get(me.id);
        if (round == null || intOf(round, "round_id") != intOf(in, "round_id")) return refuse("本题已失效，请重新出题");
        rounds.remove(me.id);
        add(today(me), "guessed", 1);
        int picked = intOr(in, "picked", -1);
        boolean correct = picked == intOf(round, "answer");
        int reward = correct ? intOf(song, "reward") : 0;
        if (correct) earn(me, "silver", reward, "我爱猜歌名答对奖励");
        JsonObject d = new JsonObject();
        d.addProperty("correct", correct);
        d.addProperty("timeout", picked < 0);
        d.addProperty("reward", reward);
        d.add("answer_title", round.get("title"));
        d.add("answer_artist", round.get("artist"));
        d.addProperty("silver", balance(me, "silver"));
        return ok(d, correct ? "回答正确" : picked < 0 ? "作答超时" : "回答错误");
    }

    // ---------------------------------------------------------------- novels

    /** The day's listening: free seconds left, whether they are used up, the silver earned. */
    private JsonObject listenState(GameServer.Account me) {
        JsonObject t = today(me);
        int free = intOf(novel, "free_daily_seconds");
        int left = Math.max(0, free - intOf(t, "listened"));
        JsonObject d = new JsonObject();
        d.addProperty("is_paid", false);
        d.addProperty("free_daily_seconds", free);
        d.addProperty("free_remaining_seconds", left);
        d.addProperty("free_quota_reached", left == 0);
        d.addProperty("today_silver", intOf(t, "listen_silver"));
        return d;
    }

    /** Counts the played seconds (within the free quota) and pays the full minutes. */
    private JsonObject heartbeat(GameServer.Account me, JsonObject in, int[] status) {
        if (!Integer.valueOf(me.id).equals(sessions.get(intOf(in, "session_id")))) return error(status, 404, "听书会话不存在");
        JsonObject t = today(me);
        int free = intOf(novel, "free_daily_seconds");
        add(t, "listened", Math.min(Math.max(0, intOf(in, "played_seconds")), Math.max(0, free - intOf(t, "listened"))));
        int due = intOf(t, "listened") / 60 * intOf(novel, "listen_silver_per_minute");
        if (due > intOf(t, "listen_silver")) {
            earn(me, "silver", due - intOf(t, "listen_silver"), "听书奖励");
            t.addProperty("listen_silver", due);
        }
        return ok(listenState(me), "听书计时");
    }

    /** A chapter read pays once a day, until the day's cap. */
    private JsonObject readClaim(GameServer.Account me, JsonObject in) {
        JsonObject t = today(me);
        int cap = intOf(novel, "read_daily_cap");
        String key = str(in, "book_key") + "|" + intOf(in, "chapter_index");
        int awarded = 0;
        if (intOf(t, "read_silver") < cap && chapters.computeIfAbsent(me.id, k -> new HashSet<>()).add(key)) {
            awarded = Math.min(intOf(novel, "chapter_silver"), cap - intOf(t, "read_silver"));
            add(t, "read_silver", awarded);
            earn(me, "silver", awarded, "看小说奖励：" + str(in, "book_name"));
        }
        JsonObject d = new JsonObject();
        d.addProperty("awarded", awarded);
        d.addProperty("cap_reached", intOf(t, "read_silver") >= cap);
        return ok(d, awarded > 0 ? "看小说奖励获得 " + awarded + " 银两" : "本章奖励已领取");
    }
}
