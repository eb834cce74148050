/*
 * Keeps a client-side model of one mahjong room and turns each room snapshot into table state,
 * speech and sound cues. Updates arrive through onRoomUpdate. With no game object it resets to the
 * waiting state and tracks who sits down or leaves. Otherwise it drops stale snapshots by an
 * ordering key, then refreshes phase, seats, hand, pending actions and the countdown before
 * notifying the TableListener. Player actions go out through the RoomSession with callbacks that
 * ask it to refresh. The play log is compared against a set of seen keys so each new event is
 * announced once, and a main-thread Handler drives a one-second timer and the announcements that
 * wait for a spoken name.
 */
package com.lanterel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * MahjongTable holds the mahjong table state for one room and implements
 * {@link RoomSession.RoomListener}.  It tracks the player's hand, seats and
 * pending actions from the room updates, forwards player actions to a
 * {@link RoomSession} and announces game events through speech and sound cues.
 */
public class MahjongTable implements RoomSession.RoomListener {

    /** Listener for table state changes. */
    public interface TableListener {
        /**
         * Called after each applied room update, and by the timer only when the whole-second
         * remainder changes.
         */
        void onStateChanged();
        /**
         * Receives every error message passed to onError, including repeats that are not spoken
         * again.
         */
        void onMessage(String message);
    }

    /**
     * Tick period of timerTask; remainingSeconds works in whole seconds, so one tick per second
     * catches each change.
     */
    private static final int TIMER_INTERVAL_MS = 1000;

    private final Context context;
    /**
     * Bound to the main looper, so timer ticks and deferred announcements all run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final RoomSession connection;
    final SoundPlayer soundEffects;

    private TableListener listener;
    private final TtsManager tts;

    /** Room JSON from the server. */
    public JsonObject roomInfo;
    /** Game information from the server. */
    public JsonObject gameInfo;
    /** Phase of the current game. */
    public String phase = "waiting";
    /** Current action state (turn, response). */
    public String actionState = "";
    /** ID of the local user. */
    public int selfUserId = -1;
    /** Tiles in the player's hand. */
    public List<String> handTiles = new ArrayList<>();
    /** Whether it is the player's turn. */
    public boolean myTurn = false;
    /** Whether the player needs to respond. */
    public boolean awaitingResponse = false;
    /** Pending actions for the player. */
    public List<String> pendingActions = new ArrayList<>();
    /** ID of the user whose turn it is. */
    public int turnUserId = -1;
    /** Tile id of the last discard available to claim. */
    public int lastDiscardTile = -1;
    /** ID of the player who discarded last. */
    public int lastDiscardUserId = -1;
    /** Last drawn tile, or -1 if it is not in the hand. */
    public int lastDrawnTile = -1;
    /** Current game number. */
    public int gameNo = 0;
    /** Whether trusteeship is enabled. */
    public boolean trusteeship = false;

    /**
     * Per-seat snapshot rebuilt by updatePlayers or updateSeats. In updatePlayers seatIndex is the
     * list position and cardCount is -1 (unknown); in updateSeats both come from the player
     * objects.
     */
    public static class SeatInfo {
        public int userId;
        public int seatIndex;
        public int cardCount;
        public int meldCount;
        public boolean isSelf;
        public String name = "";
        public String gender = "";
    }

    /**
     * Kept sorted by seat number; selfSeat is an index into this list, or -1 when the local user
     * has no seat.
     */
    public final List<SeatInfo> seats = new ArrayList<>();
    public int selfSeat = -1;

    /**
     * Keys built by actionKey for play-log entries already handled; cleared when the game number
     * changes and cut back to 400 entries after each pass.
     */
    private final Set<String> seenActions = new HashSet<>();
    private String currentGameKey = "";
    /**
     * False until the first play log arrives; that log is marked as seen without any announcement,
     * so joining mid-game does not replay history.
     */
    private boolean actionsInitialized = false;
    /**
     * Count of the player's own actions sent but not yet seen in the play log; each matching own
     * log entry consumes one so the player's move is not announced twice.
     */
    private int skipCount = 0;
    private long lastActionTime = 0L;
    /**
     * Tile and time of the last local discard; processPlayLog skips an own discard of this tile
     * within 20 seconds.
     */
    private int lastPlayedTile = -1;
    private long lastPlayTime = 0L;
    /**
     * Per opponent, the last low card count (1 or 2) that was announced, so each count is warned
     * only once.
     */
    private final Map<Integer,Integer> warnedCardCounts = new HashMap<>();
    /**
     * Makes startDiscardTurn run once per turn; cleared whenever an update is not the player's
     * turn.
     */
    private boolean autoDrawDone = false;
    /**
     * Optimistic discard state: the tile, how many copies should remain, the draw sequence and the
     * time when it was sent. All are reset together by clearPending.
     */
    private int pendingDiscardTile = -1;
    private int pendingFrequency = -1;
    private int pendingDrawSeq = -1;
    private long pendingSince = 0L;
    /**
     * lastGameId and lastTimestamp hold the game and the highest ordering key applied for it;
     * maxTimestamp holds the key at the last turn start.
     */
    private String lastGameId = "";
    private long lastTimestamp = -1L;
    private long maxTimestamp = -1L;
    /**
     * Last positive game number seen; handleLastResult compares against it and announceResult uses
     * it as the default key.
     */
    private int lastRoundNo = 0;
    /**
     * Game number of the last announced result; resultSeen makes restoreLastResult prime it only
     * once.
     */
    private String lastResultKey = "";
    private boolean resultSeen = false;
    /**
     * The first updatePlayers call only records a baseline, so players already seated are not
     * announced as arriving.
     */
    private boolean seatsInitialized = false;
    /**
     * Game number whose start was already announced, so the new-game speech runs once per game.
     */
    private int lastStartedGameNo = -1;
    /**
     * Mirrors awaitingResponse after each update, so the response prompt is spoken once per
     * response window.
     */
    private boolean roundNoticeSent = false;
    private String lastMessage = "";
    public boolean destroyed = false;
    /**
     * Seat list and names from the previous updatePlayers call, used to detect arrivals and
     * departures.
     */
    private final List<Integer> previousSeatUsers = new ArrayList<>();
    private final Map<Integer,String> previousSeatNames = new HashMap<>();
    /**
     * Time and value of the last local trusteeship request; for 3 seconds afterwards the requested
     * value overrides the server flag.
     */
    private long trusteeshipChangedAt = 0L;
    private boolean trusteeshipRequested = false;

    /**
     * countdownNotified is -1 until the current start countdown has been announced.
     */
    private int countdownRemaining = 0;
    private int countdownNotified = -1;
    private boolean joinNotified = false;
    /**
     * Turn or response deadline in epoch seconds; 0 or less means no deadline.
     */
    private long deadline = 0L;
    private boolean timerRunning = false;
    /**
     * Last remainder sent to the listener; -1 forces a notification on the first tick.
     */
    private int timerRemaining = -1;
    /**
     * Reschedules itself every second while running and the phase is playing. Listener exceptions
     * are swallowed so the loop continues, and it stops once the remainder reaches zero.
     */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            if (!timerRunning) return;
            if (!"playing".equals(phase)) { cancelTimer(); return; }
            int remain = remainingSeconds();
            if (remain != timerRemaining && listener != null) {
                timerRemaining = remain;
                try { listener.onStateChanged(); } catch (Throwable ignored) {}
            }
            if (remain <= 0) { cancelTimer(); return; }
            mainHandler.postDelayed(this, TIMER_INTERVAL_MS);
        }
    };

    /**
     * Registers this table as the session's listener; a failure while preloading sounds is
     * ignored.
     */
    public MahjongTable(Context ctx, int roomId) {
        this.context = ctx;
        this.tts = TtsManager.getInstance(ctx);
        this.soundEffects = new SoundPlayer(ctx);
        try { this.soundEffects.preloadInBackground(); } catch (Throwable ignored) {}
        this.connection = new RoomSession(ctx, roomId);
        this.connection.setListener(this);
    }

    /**
     * A missing or null field counts as zero. Only the first positive value of a countdown is
     * spoken: 10 then 9 speaks at 10 only. A zero resets countdownNotified so the next countdown
     * is announced.
     */
    private void updateStartCountdown(JsonObject roomObj) {
        int remaining = 0;
        if (roomObj != null && roomObj.has("start_countdown_remaining") && !roomObj.get("start_countdown_remaining").isJsonNull()) {
            remaining = JsonUtils.getInt(roomObj, "start_countdown_remaining");
        }
        countdownRemaining = remaining;
        if (remaining > 0) {
            if (countdownNotified < 0) { showMessage("开始倒计时，还有" + remaining + "秒开局。"); countdownNotified = remaining; }
        } else { countdownNotified = -1; }
    }

    /** Ordering key used to ignore game snapshots older than the last one applied. */
    private long computeActionSortKey(JsonObject gameObj) {
        try {
            if (gameObj.has("play_log") && gameObj.get("play_log").isJsonArray()) {
                JsonArray arr = gameObj.getAsJsonArray("play_log");
                int len = arr.size();
                long maxTsAll = maxTimestamp(gameObj);
                int seq = connection.getLastDrawSeq();
                // Packs time, log length and draw sequence so the latest timestamp decides first.
                // Example: max ts 5, 12 entries, seq 3 gives 5*1000000 + 12*1000 + 3 = 5012003.
                // The fields stay separate only while the length and sequence are below 1000.
                if (maxTsAll > 0) { return maxTsAll * 1000000L + (long) len * 1000L + Math.max(0, seq); }
                // Without any positive timestamp, only the draw sequence orders snapshots.
                return Math.max(0, seq);
            }
        } catch (Throwable ignored) {}
        // Reached when play_log is absent or reading it throws.
        int seq = connection.getLastDrawSeq();
        return Math.max(0, seq);
    }

    /**
     * Announces the room's last result only when it belongs to the last game played here; game
     * number 0 is ignored and announceResult removes repeats.
     */
    private void handleLastResult(JsonObject roomObj) {
        if (roomObj != null && roomObj.has("last_result") && roomObj.get("last_result").isJsonObject()) {
            JsonObject result = roomObj.getAsJsonObject("last_result");
            int gameNum = JsonUtils.getInt(result, "game_no");
            if (gameNum > 0 && gameNum == lastRoundNo) { announceResult(result); }
        }
    }

    @Override
    public void onRoomUpdate(JsonObject roomObj, JsonObject gameObj) {
        if (destroyed) return;
        this.roomInfo = roomObj;
        this.gameInfo = gameObj;

        // Only a positive id from the session replaces the known one.
        if (connection.getSelfUserId() > 0) { selfUserId = connection.getSelfUserId(); }

        // No game: everything returns to waiting. restoreLastResult runs before handleLastResult,
        // so a result already present on the first load is marked as seen and not spoken.
        // updatePlayers relies on phase being reset to waiting so it rebuilds the seats.
        if (gameObj == null) {
            this.lastGameId = "";
            this.lastTimestamp = -1L;
            this.phase = "waiting";
            this.actionState = "";
            this.gameNo = 0;
            this.handTiles = new java.util.ArrayList<String>();
            myTurn = false;
            awaitingResponse = false;
            this.pendingActions.clear();
            this.turnUserId = -1;
            this.lastDiscardTile = -1;
            lastDiscardUserId = -1;
            lastDrawnTile = -1;
            autoDrawDone = false;
            this.roundNoticeSent = false;
            this.lastStartedGameNo = -1;
            clearPending();
            cancelTimer();
            try { BackgroundMusicManager.get(context).setScene("mahjong"); } catch (Throwable ignored) {}
            restoreLastResult(roomObj);
            updatePlayers(roomObj);
            handleLastResult(roomObj);
            updateStartCountdown(roomObj);
            notifyJoined();
            if (listener != null) { listener.onStateChanged(); }
            return;
        }

        String gameIdStr = String.valueOf(JsonUtils.getInt(gameObj, "game_no"));
        // Game number 0 counts as no game id, which turns off the stale check and leaves
        // lastGameId unchanged.
        if (gameIdStr.isEmpty() || "0".equals(gameIdStr)) { gameIdStr = ""; }
        long orderKey = computeActionSortKey(gameObj);
        // Within the same game, a snapshot whose key is below the highest applied key is dropped.
        // It is kept only when it shows the player's own turn in play with a key above the
        // turn-start key, so a newer turn is not lost.
        if (!gameIdStr.isEmpty() && gameIdStr.equals(lastGameId) && orderKey < lastTimestamp && orderKey >= 0 && lastTimestamp >= 0) {
            String ph = JsonUtils.getStringField(gameObj, "phase");
            String state = JsonUtils.getStringField(gameObj, "action_state");
            boolean myTurnFlag = JsonUtils.getBoolean(gameObj, "my_turn");
            if (!("playing".equals(ph) && "turn".equals(state) && myTurnFlag && orderKey > maxTimestamp)) { return; }
        }

        phase = JsonUtils.getStringField(gameObj, "phase");
        actionState = JsonUtils.getStringField(gameObj, "action_state");
        int gn = JsonUtils.getInt(gameObj, "game_no");
        gameNo = gn;
        if (!gameIdStr.isEmpty() && gn > 0) { lastRoundNo = gn; }
        // lastTimestamp only moves forward.
        if (!gameIdStr.isEmpty()) { lastGameId = gameIdStr; if (orderKey > lastTimestamp) { lastTimestamp = orderKey; } }
        myTurn = JsonUtils.getBoolean(gameObj, "my_turn");
        turnUserId = JsonUtils.getInt(gameObj, "turn_user_id");

        boolean backendTrusteeship = JsonUtils.getBoolean(gameObj, "my_trusteeship");
        // Within 3 seconds of setTrusteeship, the locally requested value is shown instead of the
        // server flag.
        trusteeship = (System.currentTimeMillis() - trusteeshipChangedAt < 3000L) ? trusteeshipRequested : backendTrusteeship;

        // updateSeats refills pendingActions, so it must run before awaitingResponse is computed.
        updateSeats(gameObj);
        awaitingResponse = "response".equals(actionState) && !pendingActions.isEmpty();

        // The session's hand replaces the local one; checkPendingDiscard then removes the
        // optimistic discard again if the server has not caught up.
        handTiles = connection.getHandTiles();
        checkPendingDiscard();

        lastDrawnTile = connection.getLastDrawTile();
        // A drawn tile that is no longer in the hand is reported as -1.
        if (lastDrawnTile >= 0 && !handTiles.contains(String.valueOf(lastDrawnTile))) { lastDrawnTile = -1; }

        lastDiscardTile = connection.getLastDiscard();
        lastDiscardUserId = findLastPlayerId(gameObj);

        // The start of each game is announced once, with fresh music and a spoken hand.
        if ("playing".equals(phase) && gameNo > 0 && gameNo != lastStartedGameNo) {
            lastStartedGameNo = gameNo;
            try {
                BackgroundMusicManager.get(context).playSceneFresh("mahjong");
            } catch (Throwable ignored) {}
            try { soundEffects.reportSecondEvent(); } catch (Throwable ignored) {}
            tts.speakCritical("新一局开始，你的手牌是" + TileUtils.describeHand(handTiles) + "。");
        }

        // Both end phases announce the result; announceResult skips it if this game was already
        // announced.
        if ("finished".equals(phase) || "over".equals(phase)) {
            JsonObject resultObj = gameObj.has("result") && gameObj.get("result").isJsonObject() ? gameObj.getAsJsonObject("result") : null;
            if (resultObj != null) { announceResult(resultObj); }
        }

        announceResponseChoices();
        processPlayLog(gameObj);

        // Turn handling runs once per turn. Any other state resets autoDrawDone so the next turn
        // triggers again, and stops the current sound.
        if ("playing".equals(phase) && myTurn && "turn".equals(actionState)) {
            startDiscardTurn();
        } else {
            autoDrawDone = false;
            try { soundEffects.stopCurrent(); } catch (Throwable ignored) {}
        }

        updateTimer(gameObj);
        if (listener != null) { listener.onStateChanged(); }
    }

    /**
     * Marks the result present on the first room load as already announced, so joining after a
     * game does not replay it; runs only once per table.
     */
    private void restoreLastResult(JsonObject roomObj) {
        if (!resultSeen && roomObj != null && roomObj.has("last_result") && roomObj.get("last_result").isJsonObject()) {
            JsonObject res = roomObj.getAsJsonObject("last_result");
            String key = JsonUtils.getStringField(res, "game_no");
            resultSeen = true;
            lastResultKey = key;
        }
    }

    @Override
    public void onError(String message) {
        if (destroyed) return;
        if (listener != null) { listener.onMessage(message); }
        // Identical consecutive errors are spoken only once.
        if (!message.equals(lastMessage)) { lastMessage = message; showMessage(message + "。"); }
    }

    /**
     * Spoken once per table instance.
     */
    private void notifyJoined() {
        if (joinNotified) return;
        joinNotified = true;
        showMessage("你已进入房间，等待开局。");
    }

    /**
     * Announces new play-log entries with sound or speech, skipping passes, already-seen entries
     * and echoes of the player's own moves.
     */
    private void processPlayLog(JsonObject gameObj) {
        if (gameObj == null || !gameObj.has("play_log") || !gameObj.get("play_log").isJsonArray()) return;
        JsonArray log = gameObj.getAsJsonArray("play_log");
        String g = String.valueOf(JsonUtils.getInt(gameObj, "game_no"));
        // A new game number starts a fresh set of seen keys.
        if (!g.equals(currentGameKey)) { seenActions.clear(); currentGameKey = g; }
        // The first log seen is only recorded.
        if (!actionsInitialized) {
            for (int i = 0; i < log.size(); i++) { seenActions.add(actionKey(log.get(i).getAsJsonObject(), i)); }
            actionsInitialized = true; return;
        }
        // After 15 seconds without an own action, unconsumed skips are dropped so later own moves
        // are not silenced.
        if (skipCount > 0 && lastActionTime > 0 && (System.currentTimeMillis() - lastActionTime > 15000)) { skipCount = 0; }
        for (int i = 0; i < log.size(); i++) {
            JsonObject act = log.get(i).getAsJsonObject();
            String key = actionKey(act, i);
            // add returns false for keys already handled, so each entry is processed once.
            if (seenActions.add(key)) {
                int actor = JsonUtils.getInt(act, "user_id");
                String action = JsonUtils.getStringField(act, "action");
                int tile = JsonUtils.getInt(act, "tile");
                // Claims and wins switch the music scene even when the entry is not announced.
                if ("peng".equals(action) || "gang".equals(action) || "chow".equals(action) || "angang".equals(action) || "hu".equals(action) || "zimo".equals(action)) {
                    try { BackgroundMusicManager.get(context).setScene("mahjong2"); } catch (Throwable ignored) {}
                }
                if (actor == selfUserId) {
                    // Each own entry uses up one skip left by markActivity; the discard check then
                    // catches a repeated own discard once the skips are gone.
                    if (skipCount > 0) { skipCount--; continue; }
                    if ("play".equals(action) && TileUtils.isValidTile(tile)) {
                        if (tile == lastPlayedTile && System.currentTimeMillis() - lastPlayTime < 20000) continue;
                    }
                }
                if ("pass".equals(action)) continue;
                int seatIdx = seatIndexOf(actor);
                // rel is 0 for self, 1 previous seat, 2 next seat, 3 otherwise; see
                // relativeSeatOf.
                int rel = relativeSeatOf(seatIdx);
                String label = (actor == selfUserId) ? "你 " : seatLabel(rel);
                SeatInfo seatInfo = null;
                if (seatIdx >= 0 && seatIdx < seats.size()) { seatInfo = seats.get(seatIdx); }
                String name = null;
                // Only other players' names are spoken before their actions.
                if (seatInfo != null && actor != selfUserId) { name = seatInfo.name; }
                if ("play".equals(action)) {
                    String message = label + "打出" + (TileUtils.isValidTile(tile) ? TileUtils.tileToString(tile) : "牌");
                    int cards = seatInfo != null ? seatInfo.cardCount : -1;
                    // Warns when an opponent is down to 1 or 2 cards, once per count: warned at 2,
                    // another discard at 2 stays silent, a later 1 warns again. Any other count
                    // clears the record.
                    boolean needWarning = actor != selfUserId && (cards == 1 || cards == 2);
                    Integer lastAlerted = warnedCardCounts.get(actor);
                    boolean warn = needWarning && (lastAlerted == null || lastAlerted != cards);
                    if (warn) { warnedCardCounts.put(actor, cards); } else if (!needWarning) { warnedCardCounts.remove(actor); }
                    String suffix = warn ? ("，还剩" + TileUtils.formatCountWithUnit(cards) + "牌") : "";
                    final String msg = message;
                    final int relFinal = rel;
                    List<String> soundList = new ArrayList<>();
                    if (TileUtils.isValidTile(tile)) { soundList.add(String.valueOf(tile)); }
                    Runnable announce = () -> announceDiscard(relFinal, soundList, msg, suffix);
                    // With a known name, the name is spoken first and the announcement is posted
                    // to the main thread from the speech callback; otherwise it plays at once.
                    if (name != null && !name.isEmpty()) {
                        final String nameFinal = name;
                        mainHandler.post(() -> runAfterNotice(nameFinal, announce));
                    } else { announce.run(); }
                    continue;
                }
                if ("peng".equals(action) || "gang".equals(action) || "chow".equals(action) || "angang".equals(action) || "hu".equals(action) || "zimo".equals(action)) {
                    // Another player's kong is announced without its tile, and -1 is passed as the
                    // tile to the sound player.
                    boolean concealed = actor != selfUserId && ("gang".equals(action) || "angang".equals(action));
                    String msg = label + TileUtils.translateAction(action) + (!concealed && TileUtils.isValidTile(tile) ? TileUtils.tileToString(tile) : "");
                    Runnable announce = () -> announceAction(action, rel, concealed ? -1 : tile, msg);
                    if (name != null && !name.isEmpty()) {
                        final String nameFinal = name; mainHandler.post(() -> runAfterNoticeAction(nameFinal, announce));
                    } else { announce.run(); }
                    continue;
                }
            }
        }
        // Keeps the seen-key set from growing past 400 entries.
        while (seenActions.size() > 400) {
            Iterator<String> it = seenActions.iterator();
            if (!it.hasNext()) break;
            it.next(); it.remove();
        }
    }

    public int getSelfMeldCount() {
        // Zero when the local user has no seat in the list.
        if (selfSeat >= 0 && selfSeat < seats.size()) { return seats.get(selfSeat).meldCount; }
        return 0;
    }

    public List<Integer> getHandQuads() { return TileUtils.findQuads(handTiles); }

    public void standUp() {
        // On success, the settle sound plays before the success message.
        connection.standUp(createCallback("您已下桌", () -> onStandUp()));
    }

    /**
     * Records the request and its time so onRoomUpdate shows it for 3 seconds regardless of the
     * server flag.
     */
    public void setTrusteeship(boolean enable) {
        trusteeshipRequested = enable;
        trusteeshipChangedAt = System.currentTimeMillis();
        connection.setTrusteeship(enable, callbackFor(enable ? "托管已开启" : "托管已取消"));
    }

    public boolean isTrusteeship() { return trusteeship; }

    /**
     * Converts the epoch-second deadline into whole seconds left, and returns 0 when unset or
     * past.
     */
    public int remainingSeconds() {
        if (deadline <= 0) return 0;
        long now = System.currentTimeMillis() / 1000L;
        long rem = deadline - now; return rem > 0 ? (int) rem : 0;
    }

    /**
     * The hand must hold three tiles per missing set plus a pair: with 1 meld, 3 sets give 11
     * tiles. Tile ids outside 0..33 are not counted.
     */
    public boolean canWinWithHand() {
        if (selfSeat < 0 || selfSeat >= seats.size()) return false;
        int setsInHand = 4 - seats.get(selfSeat).meldCount;
        if (setsInHand < 0) return false;
        int desiredSize = setsInHand * 3 + 2; if (handTiles.size() != desiredSize) return false;
        int[] counts = new int[34];
        for (String s : handTiles) { int id = TileUtils.parseTile(s); if (id >= 0 && id < 34) { counts[id]++; } }
        return canFormWin(counts, false);
    }

    /** Recursively checks whether the tile counts split into triplets and sequences plus one pair. */
    private boolean canFormWin(int[] counts, boolean havePair) {
        // The lowest tile still present must belong to a triplet, a pair or the start of a run, so
        // trying those three covers every split. Counts are restored after each try.
        int idx = 0; while (idx < 34 && counts[idx] == 0) idx++;
        // All tiles used up is a win only when the pair has been taken.
        if (idx >= 34) return havePair;
        if (counts[idx] >= 3) { counts[idx] -= 3; if (canFormWin(counts, havePair)) { counts[idx] += 3; return true; } counts[idx] += 3; }
        if (counts[idx] >= 2 && !havePair) { counts[idx] -= 2; if (canFormWin(counts, true)) { counts[idx] += 2; return true; } counts[idx] += 2; }
        // Runs are tried only for ids 0..26, treated as three runs of nine; idx % 9 <= 6 keeps
        // idx+2 in the same nine. Id 7 (7 % 9 = 7) cannot start a run.
        if (idx <= 26 && idx % 9 <= 6 && counts[idx + 1] > 0 && counts[idx + 2] > 0) {
            counts[idx]--; counts[idx + 1]--; counts[idx + 2]--;
            if (canFormWin(counts, havePair)) { counts[idx]++; counts[idx + 1]++; counts[idx + 2]++; return true; }
            counts[idx]++; counts[idx + 1]++; counts[idx + 2]++;
        }
        return false;
    }

    public List<List<Integer>> getClaimOptions() { return TileUtils.findSequences(handTiles, lastDiscardTile); }

    public void drawTile() {
        // Counts as an own action for echo skipping, plays the self-draw win cue, then sends
        // declareWin.
        markActivity();
        Haptics.vibrateGameAction(context);
        try { soundEffects.tryPlayAction("zimo", 0, -1); } catch (Throwable ignored) {}
        connection.declareWin(createActionCallback());
    }

    public void performAction(String action) {
        markActivity();
        Haptics.vibrateGameAction(context);
        // Only the hu action gets an immediate local cue.
        if ("hu".equals(action)) {
            try { soundEffects.tryPlayAction("hu", 0, -1); } catch (Throwable ignored) {}
        }
        connection.doAction(action, createActionCallback());
    }

    /**
     * Like the other actions, marks activity so the log echo is skipped.
     */
    public void concealedKong(int tile) {
        markActivity();
        Haptics.vibrateGameAction(context);
        try { soundEffects.tryPlayAction("angang", 0, tile); } catch (Throwable ignored) {}
        connection.concealedKong(tile, createActionCallback());
    }

    /**
     * firstTwo is passed to the session unchanged.
     */
    public void claimChow(List<Integer> firstTwo) {
        markActivity();
        Haptics.vibrateGameAction(context);
        connection.chow(firstTwo, createActionCallback());
    }

    public void loadHand() { connection.loadUser(); }

    public void sitDown() {
        connection.takeSeat(createCallback("您已上桌", () -> onSitDown()));
    }

    /**
     * Labels are numbered from 1 in list order, with a fallback name built from the user id.
     */
    public List<String> getSeatLabels() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < seats.size(); i++) {
            SeatInfo seat = seats.get(i);
            String name = seat.name != null && !seat.name.isEmpty() ? seat.name : "玩家" + seat.userId;
            list.add((i + 1) + "号 " + name);
        }
        return list;
    }

    /**
     * Setting destroyed makes later updates and errors no-ops before the session and timer stop.
     */
    public void destroy() {
        destroyed = true; connection.stop(); cancelTimer();
        try { soundEffects.stopAll(); } catch (Throwable ignored) {}
    }

    public int getBaseScore() { return connection.getBaseScore(); }
    public int getRoomId() { return connection.getRoomId(); }

    /**
     * Returns the list position, not the server seat number, or -1.
     */
    public int seatIndexOf(int userId) {
        for (int i = 0; i < seats.size(); i++) { if (seats.get(i).userId == userId) return i; }
        return -1;
    }

    public boolean isOwner() { return connection.isOwner(); }

    /**
     * Uses the seat list when it has entries and asks the session only when it is empty.
     */
    public boolean isSeated() {
        if (!seats.isEmpty()) { for (SeatInfo s : seats) { if (s.userId == selfUserId) return true; } return false; }
        return connection.isSeated();
    }

    /**
     * after runs whether leaving succeeds or fails.
     */
    public void refreshTable(Runnable after) {
        connection.leaveRoom(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) { if (after != null) after.run(); }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { if (after != null) after.run(); }
        });
    }

    public void addRobot() { connection.addAi(callbackFor("已邀请一个机器人，等待入座")); }

    public void setListener(TableListener tableListener) { this.listener = tableListener; }

    /**
     * Looks for the local id in the room's seated array; false when the id is not yet known or the
     * array is missing.
     */
    public boolean isSeatedAtTable() {
        try {
            int self = selfUserId;
            if (self <= 0) return false;
            if (connection == null) return false;
            JsonObject room = connection.getRoom();
            if (room == null) return false;
            if (!room.has("seated") || !room.get("seated").isJsonArray()) return false;
            JsonArray arr = room.getAsJsonArray("seated");
            for (int i = 0; i < arr.size(); i++) { if (arr.get(i).getAsInt() == self) return true; }
            return false;
        } catch (Throwable e) { return true; }
    }

    public int getCountdownSeconds() { return countdownRemaining; }

    /**
     * Builds the seated users from the players array, or from seated plus names, then speaks
     * arrivals and departures against the previous call.
     */
    private void updatePlayers(JsonObject roomObj) {
        List<Integer> currentUsers = new ArrayList<>();
        Map<Integer, String> currentNames = new HashMap<>();
        if (roomObj != null && roomObj.has("players") && roomObj.get("players").isJsonArray()) {
            JsonArray playersArr = roomObj.getAsJsonArray("players");
            for (JsonElement pe : playersArr) {
                if (!pe.isJsonObject()) continue;
                JsonObject po = pe.getAsJsonObject(); int uid = JsonUtils.getInt(po, "user_id");
                String name = JsonUtils.getStringField(po, "name"); if (name.isEmpty()) { name = (uid == selfUserId) ? "自己" : ("玩家" + uid); }
                currentUsers.add(uid); currentNames.put(uid, name);
            }
        } else if (roomObj != null && roomObj.has("seated") && roomObj.get("seated").isJsonArray()) {
            JsonObject names = roomObj.has("names") && roomObj.get("names").isJsonObject() ? roomObj.getAsJsonObject("names") : new JsonObject();
            JsonArray seated = roomObj.getAsJsonArray("seated");
            for (JsonElement el : seated) {
                int uid = el.getAsInt(); String name = JsonUtils.getStringField(names, String.valueOf(uid)); if (name.isEmpty()) { name = (uid == selfUserId) ? "自己" : ("玩家" + uid); }
                currentUsers.add(uid); currentNames.put(uid, name);
            }
        }
        // Nothing is announced on the first call; it only sets the baseline.
        if (seatsInitialized) {
            for (int i = 0; i < currentUsers.size(); i++) {
                int uid = currentUsers.get(i); if (uid == selfUserId) continue; if (!previousSeatUsers.contains(uid)) {
                    String name = currentNames.get(uid); int currentCount = currentUsers.size();
                    // Four or more seated users give the full-table notice; fewer report the
                    // current count.
                    String suffix = currentCount >= 4 ? "，人已齐，马上开始发牌。" : ("，当前共" + TileUtils.formatNumber(currentCount) + "人在座。");
                    playRevealSound(); showMessage((i + 1) + "号 " + name + " 已上桌" + suffix);
                }
            }
            // Departures are numbered by their position in the previous list.
            for (int i = 0; i < previousSeatUsers.size(); i++) {
                int uid = previousSeatUsers.get(i); if (uid == selfUserId) continue; if (!currentUsers.contains(uid)) {
                    String name = previousSeatNames.get(uid); if (name == null) { name = "玩家" + uid; }
                    playSettleSound(); showMessage((i + 1) + "号 " + name + " 已下桌。");
                }
            }
        }
        seatsInitialized = true; previousSeatUsers.clear(); previousSeatUsers.addAll(currentUsers);
        previousSeatNames.clear(); previousSeatNames.putAll(currentNames);
        // The seat list is rebuilt only when it grows or while waiting, so during play updateSeats
        // keeps control of the seat data.
        if (currentUsers.size() > seats.size() || "waiting".equals(phase)) {
            seats.clear(); selfSeat = -1; for (int i = 0; i < currentUsers.size(); i++) {
                SeatInfo info = new SeatInfo(); int uid = currentUsers.get(i); info.userId = uid; info.seatIndex = i; info.isSelf = (uid == selfUserId); info.cardCount = -1; info.name = currentNames.get(uid);
                seats.add(info); if (info.isSelf) selfSeat = i;
            }
        }
    }

    /**
     * Rebuilds seats from the session's player objects and replaces pendingActions with the
     * entries stored under the local user id in pending. It then passes each seat's gender to the
     * sound player by relative seat.
     */
    private void updateSeats(JsonObject gameObj) {
        List<SeatInfo> list = new ArrayList<>(); JsonArray players = connection.getPlayers();
        for (JsonElement el : players) {
            if (!el.isJsonObject()) continue; JsonObject po = el.getAsJsonObject();
            SeatInfo info = new SeatInfo(); info.userId = JsonUtils.getInt(po, "user_id"); info.seatIndex = JsonUtils.getInt(po, "seat"); info.isSelf = (info.userId == selfUserId); info.gender = JsonUtils.getStringField(po, "gender");
            // The local hand is counted from its cards array; other players report card_count, and
            // a missing field gives 0.
            if (info.isSelf) { info.cardCount = po.has("cards") && po.get("cards").isJsonArray() ? po.getAsJsonArray("cards").size() : 0; } else { info.cardCount = po.has("card_count") ? po.get("card_count").getAsInt() : 0; }
            info.meldCount = po.has("melds") && po.get("melds").isJsonArray() ? po.getAsJsonArray("melds").size() : 0; String name = JsonUtils.getStringField(po, "name"); if (name.isEmpty()) { name = info.isSelf ? "自己" : ("玩家" + info.userId); }
            info.name = name; list.add(info);
        }
        Collections.sort(list, (a, b) -> Integer.compare(a.seatIndex, b.seatIndex)); seats.clear(); seats.addAll(list); selfSeat = seatIndexOf(selfUserId); pendingActions.clear();
        if (gameObj.has("pending") && gameObj.get("pending").isJsonObject()) {
            JsonObject pending = gameObj.getAsJsonObject("pending"); JsonElement el = pending.get(String.valueOf(selfUserId));
            if (el != null && el.isJsonArray()) { for (JsonElement a : el.getAsJsonArray()) pendingActions.add(a.getAsString()); }
        }
        // The relative seat matches the one used when announcing actions, so each voice follows
        // its seat.
        for (int i = 0; i < seats.size(); i++) { int rel = relativeSeatOf(i); try { soundEffects.setSeatGender(rel, seats.get(i).gender); } catch (Throwable ignored) {} }
    }

    /**
     * Checks phase, turn and hand, sends the discard, then removes one copy locally until the
     * server agrees. pendingFrequency is the number of copies expected afterwards: holding two 5s
     * gives 1.
     */
    public void discardTile(int tile) {
        if (!"playing".equals(phase) || !myTurn) { showMessage("现在不能出牌"); return; }
        String tileKey = String.valueOf(tile);
        if (!handTiles.contains(tileKey)) { showMessage("你手里没有这张牌"); return; }
        markActivity();
        try { soundEffects.stopCurrent(); } catch (Throwable ignored) {}
        Haptics.vibrateGameAction(context);
        connection.play(tile, createActionCallback());
        pendingDiscardTile = tile;
        pendingFrequency = Collections.frequency(handTiles, tileKey) - 1;
        pendingDrawSeq = connection.getLastDrawSeq();
        pendingSince = System.currentTimeMillis();
        List<String> list = new ArrayList<>(handTiles); list.remove(tileKey); handTiles = list;
        lastDrawnTile = -1;
        boolean playedOk = false;
        List<String> soundList = new ArrayList<>(); soundList.add(tileKey);
        try { playedOk = soundEffects.playSoundList(0, soundList); } catch (Throwable ignored) {}
        // Falls back to speech when the tile sound does not play.
        if (!playedOk) { showMessage("你打出" + TileUtils.tileToString(tile)); }
        // Read by processPlayLog to skip the echo of this discard.
        lastPlayedTile = tile; lastPlayTime = System.currentTimeMillis();
    }

    public String nameOf(int userId) {
        if (userId == selfUserId) return "你";
        // Only a seat with a non-empty name is used; otherwise a fallback name is built from the
        // user id.
        for (SeatInfo s : seats) { if (s.userId == userId && s.name != null && !s.name.isEmpty()) return s.name; }
        return "玩家" + userId;
    }

    /**
     * Maps a list index to 0 self, 2 next seat, 1 previous seat, 3 otherwise. With 4 seats and
     * self at 1: seat 2 gives diff 1 and 2, seat 0 gives diff 3 and 1, seat 3 gives diff 2 and 3.
     * An unknown index, no own seat or two seats or fewer give 3.
     */
    public int relativeSeatOf(int actualSeat) {
        if (actualSeat < 0 || actualSeat >= seats.size() || selfSeat < 0) return 3;
        if (actualSeat == selfSeat) return 0;
        int seatCount = seats.size();
        if (seatCount <= 2) return 3;
        int diff = (actualSeat - selfSeat + seatCount) % seatCount;
        if (diff == 1) return 2;
        if (diff == seatCount - 1) return 1;
        return 3;
    }

    /**
     * Labels end with a space so they join the action text directly; 0 (self) gives an empty
     * label.
     */
    public String seatLabel(int rel) {
        if (rel == 1) return "上家 ";
        if (rel == 2) return "下家 ";
        if (rel == 3) return "对家 ";
        return "";
    }

    /**
     * Speaks the message only when the seat's sound list does not play.
     */
    private void announceDiscard(int actor, List<String> soundList, String message, String suffix) {
        boolean played = false;
        try { played = soundEffects.playSoundList(actor, soundList); } catch (Throwable ignored) {}
        if (!played) { showMessage(message + suffix); }
    }

    private void announceAction(String action, int actor, int tile, String message) {
        boolean played = false;
        try { played = soundEffects.tryPlayAction(action, actor, tile); } catch (Throwable ignored) {}
        if (!played) { showMessage(message + "。"); }
    }

    /**
     * Prompts once per response window, listing the offered actions and adding the pass option
     * when pass is not among them. roundNoticeSent follows awaitingResponse, so it resets when the
     * window ends.
     */
    private void announceResponseChoices() {
        if (awaitingResponse && !roundNoticeSent) {
            Haptics.vibrateGameTurn(context); try { soundEffects.reportFirstEvent(); } catch (Throwable ignored) {}
            StringBuilder sb = new StringBuilder("轮到你响应："); boolean first = true;
            for (String action : pendingActions) { if (!first) sb.append("、"); sb.append(TileUtils.translateAction(action)); first = false; }
            if (!containsString(pendingActions, "pass")) { sb.append("、过"); }
            sb.append("。"); showMessage(sb.toString());
        }
        this.roundNoticeSent = awaitingResponse;
    }

    private static boolean containsString(List<String> list, String target) {
        for (String s : list) { if (s.equals(target)) return true; }
        return false;
    }

    /**
     * Raising maxTimestamp to the current key means only later turn snapshots can bypass the stale
     * check. The drawn tile is passed only while it is still in the hand, otherwise -1. The
     * discard prompt is spoken after the cue, or at once if the call throws.
     */
    private void startDiscardTurn() {
        if (autoDrawDone) return; autoDrawDone = true;
        if (lastTimestamp > maxTimestamp) { maxTimestamp = lastTimestamp; }
        Haptics.vibrateGameTurn(context);
        int tile = connection.getLastDrawTile();
        if (tile >= 0) { String ts = String.valueOf(tile); if (!connection.getHandTiles().contains(ts)) { tile = -1; } }
        try { soundEffects.playGncp(tile, () -> promptDiscard()); } catch (Throwable ex) { showMessage("请出牌"); }
    }

    private void onSitDown() { playRevealSound(); }
    private void onStandUp() { playSettleSound(); }

    private void promptDiscard() { showMessage("请出牌"); }

    /** Keeps a just-discarded tile out of the hand until the server state reflects the discard. */
    private void checkPendingDiscard() {
        // The optimistic removal ends when the tile count drops to the expected value, a newer
        // draw appears, or 8 seconds pass. Example: discarding one of two 3s sets the expected
        // count to 1; while the server still shows two, one is removed again.
        final int TIMEOUT_MS = 8000;
        if (pendingDiscardTile < 0) return;
        int currentFreq = Collections.frequency(handTiles, String.valueOf(pendingDiscardTile));
        int seq = connection.getLastDrawSeq();
        boolean freqCleared = pendingFrequency >= 0 && currentFreq == pendingFrequency;
        boolean drawnSince = pendingDrawSeq >= 0 && seq > pendingDrawSeq;
        boolean expired = System.currentTimeMillis() - pendingSince > TIMEOUT_MS;
        if (freqCleared || drawnSince || expired) { clearPending(); }
        else { String ts = String.valueOf(pendingDiscardTile); List<String> list = new ArrayList<>(handTiles); list.remove(ts); handTiles = list; }
    }

    /**
     * Called on success, on a failed action and on resetting to waiting, so a rejected discard
     * reappears at the next update.
     */
    private void clearPending() { pendingDiscardTile = -1; pendingFrequency = -1; pendingDrawSeq = -1; pendingSince = 0L; }

    /**
     * Scans backwards for the latest play entry; -1 when there is none or the log is unreadable.
     */
    private int findLastPlayerId(JsonObject gameObj) {
        try {
            JsonArray log = gameObj.getAsJsonArray("play_log");
            for (int i = log.size() - 1; i >= 0; i--) {
                JsonObject act = log.get(i).getAsJsonObject();
                if ("play".equals(JsonUtils.getStringField(act, "action"))) { return JsonUtils.getInt(act, "user_id"); }
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Uses the timestamp when positive, otherwise the log index, so entries without time stay
     * apart: index 3, user 12, play, tile 5 gives #3|12|play|5.
     */
    private static String actionKey(JsonObject entry, int index) {
        long time = entry != null && entry.has("ts") ? entry.get("ts").getAsLong() : 0L;
        int actor = JsonUtils.getInt(entry, "user_id");
        String action = JsonUtils.getStringField(entry, "action");
        int tile = JsonUtils.getInt(entry, "tile");
        return (time > 0 ? String.valueOf(time) : "#" + index) + "|" + actor + "|" + action + "|" + tile;
    }

    /**
     * Each sent action adds one skip for its coming log echo and restarts the 15-second idle
     * reset.
     */
    private void markActivity() { skipCount++; lastActionTime = System.currentTimeMillis(); }

    /**
     * Entries without ts count as 0; an empty log gives -1.
     */
    private static long maxTimestamp(JsonObject gameObj) {
        long max = -1; JsonArray log = gameObj.getAsJsonArray("play_log");
        for (JsonElement el : log) {
            JsonObject po = el.getAsJsonObject(); long ts = po.has("ts") ? po.get("ts").getAsLong() : 0L; if (ts > max) max = ts;
        }
        return max;
    }

    /**
     * During a response the deadline is now plus the session's remaining seconds; otherwise it
     * comes from play_end_time. A running loop is not restarted, so repeated updates only move the
     * deadline.
     */
    private void updateTimer(JsonObject gameObj) {
        if (gameObj == null || !"playing".equals(phase)) { cancelTimer(); return; }
        if ("response".equals(actionState)) { long now = System.currentTimeMillis() / 1000L; deadline = now + connection.getResponseRemaining(); }
        else { String end = JsonUtils.getStringField(gameObj, "play_end_time"); deadline = parseIsoTime(end); }
        if (deadline <= 0) { cancelTimer(); return; }
        if (!timerRunning) { timerRunning = true; timerRemaining = -1; mainHandler.postDelayed(timerTask, TIMER_INTERVAL_MS); }
    }

    private static long parseIsoTime(String iso) {
        if (iso == null || iso.isEmpty()) return 0L; String s = iso.trim();
        TimeZone zone = null; int t = s.indexOf('T');
        if (s.endsWith("Z")) { zone = TimeZone.getTimeZone("UTC"); s = s.substring(0, s.length() - 1); }
        else { int sign = Math.max(s.lastIndexOf('+'), s.lastIndexOf('-')); if (t > 0 && sign > t) { zone = TimeZone.getTimeZone("GMT" + s.substring(sign)); s = s.substring(0, sign); } }
        int dot = s.indexOf('.'); if (dot >= 0) { s = s.substring(0, dot); }
        // The trailing Z or offset sets the time zone and is stripped along with the fraction.
        // Without a zone, SimpleDateFormat parses in the device default. Unparsable input gives 0,
        // which cancels the timer.
        try { SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US); if (zone != null) { fmt.setTimeZone(zone); } Date date = fmt.parse(s); return date != null ? date.getTime() / 1000L : 0L; } catch (Throwable ignored) { return 0L; }
    }

    /**
     * Clears the flag first so a tick already queued stops on its own check.
     */
    private void cancelTimer() { timerRunning = false; mainHandler.removeCallbacks(timerTask); timerRemaining = -1; }

    // ---- Sound cue helpers ----
    private void playSettleSound() {
        // Sound failures here are ignored so the announcement that follows still runs.
        try { SoundManager.getInstance(context).playSettle(); } catch (Throwable ignored) {}
    }

    private void playRevealSound() {
        try { SoundManager.getInstance(context).playReveal(); } catch (Throwable ignored) {}
    }

    // ---- Callback helpers ----
    private Callback<JsonObject> createActionCallback() {
        // Both outcomes refresh the session. A rejected reply or network failure clears the
        // pending discard and speaks the server message or a fallback.
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    MahjongTable.this.clearPending();
                    String message = resp != null && resp.has("message") ? JsonUtils.getStringField(resp, "message") : "操作失败";
                    showMessage(message);
                }
                connection.refresh();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                MahjongTable.this.clearPending();
                showMessage("网络错误，操作失败");
                connection.refresh();
            }
        };
    }

    private Callback<JsonObject> callbackFor(String successMsg) {
        return createCallback(successMsg, null);
    }

    /**
     * On success afterSuccess runs before the message, and its errors are ignored. A rejected
     * reply speaks the server message or the action text with a failure suffix. Network failures
     * do not refresh.
     */
    private Callback<JsonObject> createCallback(String successMsg, Runnable afterSuccess) {
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject resp = response.body();
                if (resp != null && JsonUtils.isSuccess(resp)) {
                    if (afterSuccess != null) { try { afterSuccess.run(); } catch (Throwable ignored) {} }
                    showMessage(successMsg);
                } else {
                    String message = resp != null && resp.has("message") ? JsonUtils.getStringField(resp, "message") : (successMsg + "失败");
                    showMessage(message);
                }
                connection.refresh();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showMessage("网络错误");
            }
        };
    }

    // ---- Delayed announcement helpers ----
    private void runAfterNotice(String name, Runnable act) {
        // The name is spoken first and the announcement is posted back to the main thread when
        // speech calls back.
        tts.speakNowWithCallback(name, () -> postToMain(act));
    }

    private void runAfterNoticeAction(String name, Runnable act) {
        tts.speakNowWithCallback(name, () -> postToUi(act));
    }

    private void postToMain(Runnable act) { mainHandler.post(act); }
    private void postToUi(Runnable act) { mainHandler.post(act); }

    // ---- Speech helpers ----
    public void showMessage(String message) {
        // Empty messages are dropped; other messages are queued behind current speech.
        if (message == null || message.isEmpty()) return;
        if (tts != null) { tts.speakQueued(message); }
    }

    public void showOtherMessage(String message) {
        if (message == null || message.isEmpty()) return;
        // Uses speakNow instead of the queue used by showMessage.
        if (tts != null) { tts.speakNow(message); }
    }

    // ---- Result announcement ----
    private void announceResult(JsonObject result) {
        // Each game's result is spoken once, keyed by game number with lastRoundNo as the default.
        // A draw lists every non-zero net. A win names winner and loser or the self-draw, then
        // each non-zero net and the local user's own total, with a cue and vibration chosen by its
        // sign.
        String resultId = String.valueOf(JsonUtils.getIntOrDefault(result, "game_no", lastRoundNo));
        if (lastResultKey.equals(resultId)) return; lastResultKey = resultId;
        String type = JsonUtils.getStringField(result, "type"); StringBuilder msg = new StringBuilder();
        if ("draw".equals(type)) {
            msg.append("流局，无人胡牌。");
            if (result.has("players") && result.get("players").isJsonArray()) {
                for (JsonElement el : result.getAsJsonArray("players")) {
                    if (!el.isJsonObject()) continue; JsonObject po = el.getAsJsonObject(); long net = JsonUtils.getLong(po, "net"); if (net == 0) continue;
                    msg.append(playerName(JsonUtils.getInt(po, "user_id"))).append(net > 0 ? "赢" : "输").append(JsonUtils.toChineseNumber(Math.abs(net))).append("两，");
                }
            }
        } else {
            int winner = JsonUtils.getInt(result, "winner_id"); int loser = JsonUtils.getInt(result, "loser_id"); boolean flower = JsonUtils.getIntOrDefault(result, "gang_bloom", 0) == 1;
            if ("zimo".equals(type)) { msg.append(playerName(winner)).append(flower ? "杠上开花！" : "自摸胡牌。"); }
            else { msg.append(playerName(winner)).append("胡牌，").append(playerName(loser)).append("点炮。"); }
            List<long[]> nets = new ArrayList<>(); long selfNet = 0;
            if (result.has("players") && result.get("players").isJsonArray()) {
                for (JsonElement el : result.getAsJsonArray("players")) {
                    if (!el.isJsonObject()) continue; JsonObject po = el.getAsJsonObject(); int uid = JsonUtils.getInt(po, "user_id"); long net = JsonUtils.getLong(po, "net"); nets.add(new long[]{uid, net}); if (uid == selfUserId) selfNet = net;
                }
            }
            for (long[] entry : nets) { if (entry[1] == 0) continue; msg.append(playerName((int) entry[0])).append(entry[1] > 0 ? "赢" : "输").append(JsonUtils.toChineseNumber(Math.abs(entry[1]))).append("两，"); }
            if (selfNet > 0) { msg.append("你赢了").append(JsonUtils.toChineseNumber(selfNet)).append("两。"); }
            else if (selfNet < 0) { msg.append("你输了").append(JsonUtils.toChineseNumber(Math.abs(selfNet))).append("两。"); }
            else { msg.append("你不输不赢。"); }
            long selfChange = 0; for (long[] entry : nets) { if (entry[0] == selfUserId) { selfChange = entry[1]; } }
            if (selfChange > 0) { try { soundEffects.reportFourthEvent(); } catch (Throwable ignored) {} Haptics.vibrateGameResult(context, true); }
            else if (selfChange < 0) { try { soundEffects.reportThirdEvent(); } catch (Throwable ignored) {} Haptics.vibrateGameResult(context, false); }
        }
        // All sounds stop before the result is spoken.
        try { soundEffects.stopAll(); } catch (Throwable ignored) {}
        tts.speakCritical(msg.toString());
    }

    private String playerName(int userId) {
        // Same name rules as nameOf, including the local user's own label.
        return nameOf(userId);
    }
}
