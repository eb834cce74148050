/*
 * Keeps a client-side model of one card-game room for both game types, turns each room/game
 * snapshot into spoken, sound and vibration cues, and sends the player's own actions to the
 * server. Snapshots arrive through onRoomLoaded, which filters out stale frames by game id,
 * play-log timestamps and phase rank, then updates seats, hands, turn flags and the play log in
 * that order before it notifies the UI listener. The player's own plays and passes are voiced at
 * once and marked with selfActionPending and pendingCards, so the matching log entry and the
 * server's lagging hand do not repeat or undo them. A main-looper countdown task and several
 * delayed posts read the same mutable fields, so all of this state is touched from the main
 * thread.
 */
package com.lanterel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 游戏房间控制器：斗地主 / 跑得快 共用。
 */
public class GameRoomController implements GameRoom.RoomListener {

    /**
     * UI-facing callbacks: onRefresh fires after each accepted snapshot and whenever the whole
     * seconds left on the local turn timer change; onNotice receives error text from the room
     * client.
     */
    public interface RoomListener {
        void onRefresh();
        void onNotice(String message);
    }

    private final Context context;
    /**
     * Every delayed speech, queued voice callback and countdown tick is posted here, so they run
     * on the main thread alongside the snapshot callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Any game type other than the two known strings leaves both flags false, which makes the code
     * follow the non-paodekuai paths.
     */
    private final boolean isDoudizhu;
    private final boolean isPaodekuai;
    private final String gameType;

    private final TtsManager speaker;
    /**
     * Package-private so that code in the same package can reach the voice player and the room
     * client directly.
     */
    final VoiceHandle voiceEngine;
    private final FourVoicePlayer pdkVoiceEngine;
    final GameRoom apiClient;

    private RoomListener listener;

    // ===== 房间状态 =====
    public JsonObject roomState;
    /**
     * The last accepted game frame; it is null between games, which isTrusteeActive and
     * getBottomCards both handle.
     */
    public JsonObject gameState;
    /**
     * Recomputed in updatePlayers; when true and the mode is not paodekuai, every voice,
     * description and pattern check switches to the four-player engine and CardRules.
     */
    private boolean fullTable = false;
    /**
     * Only ever raised through updateMaxPlayers, so a room once seen at four players stays a full
     * table.
     */
    private int maxPlayers = 0;
    public String phase = "waiting";
    public int myUserId = -1;

    /**
     * Replaced with the server hand on each frame, minus any pending own cards that are still
     * inside their grace window.
     */
    public List<String> myHand = new ArrayList<>();
    public List<String> lastPlayedCards = null;
    public int lastPlayUserId = -1;
    public boolean myTurnToPlay = false;
    public boolean myTurnToBid = false;
    public boolean canPass = false;
    public int turnUserId = -1;
    public int landlordUserId = -1;
    /**
     * Seating order taken from the frame's bid_order; whenever it is non-empty, it wins over
     * seatOrder for seat and role lookups.
     */
    public final List<Integer> bidOrder = new ArrayList<>();

    private final Map<Integer, String> playerNames = new HashMap<>();
    private final Map<Integer, String> playerGenders = new HashMap<>();
    /**
     * Card count per user as last reported in the players array; -1 means that the frame carried
     * neither card_count nor cards.
     */
    private final Map<Integer, Integer> cardCounts = new HashMap<>();
    /**
     * User ids in the order of the frame's players array; it is the fallback order when bid_order
     * is empty.
     */
    private final List<Integer> seatOrder = new ArrayList<>();
    /**
     * The low-card count last announced for each opponent, so that a warning for one or two cards
     * plays once per distinct count.
     */
    private final Map<Integer, Integer> lastWarnedCounts = new HashMap<>();

    /**
     * game_no of the last deal whose hand was read aloud; it is reset to -1 when the game frame
     * goes away, so the next deal is announced.
     */
    private int lastGameNo = -1;

    /**
     * For three seconds after a toggle, the local trustee choice is reported instead of the server
     * flag, which may not yet reflect the request.
     */
    private long trusteeToggleTime = 0;
    private boolean trusteeOn = false;
    private long lastCardsPlayedTime = 0;
    /**
     * Turn deadline in epoch seconds, compared with currentTimeMillis()/1000; 0 or less means
     * there is no timer.
     */
    private long playEndTime = 0;
    private boolean countdownRunning = false;
    /**
     * Guards that let the countdown beep at most once per remaining second and refresh the UI only
     * when the whole-second value changes.
     */
    private int lastAnnouncedSecond = -1;
    private int lastAnnouncedLeft = -1;

    /**
     * One-second ticker that reschedules itself while countdownRunning is set, and stops as soon
     * as the phase leaves playing or bidding.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (!countdownRunning) return;
            // The phase can change between ticks through onRoomLoaded, so each tick re-checks it
            // instead of trusting the state at start.
            if (!"playing".equals(phase) && !"bidding".equals(phase)) {
                stopCountdown();
                return;
            }
            // The bidding phase uses the bid-turn flag, so beeps and refreshes only happen while
            // it is this player's turn in the current phase.
            boolean myTurn = "playing".equals(phase) ? myTurnToPlay : myTurnToBid;
            if (myTurn && playEndTime > 0) {
                // Example: playEndTime 1000 and a current time of 997 s gives left 3, which beeps
                // once and records 3; the next tick at 998 s beeps again for 2.
                long left = playEndTime - System.currentTimeMillis() / 1000;
                if (left > 0 && left <= 5 && left != lastAnnouncedSecond) {
                    lastAnnouncedSecond = (int) left;
                    try {
                        SoundManager.getInstance(context).playBeep();
                    } catch (Throwable ignored) {}
                }
                // Once the deadline has passed, left is clamped to 0, so a single final refresh
                // shows zero and later ticks change nothing.
                int leftInt = left > 0 ? (int) left : 0;
                if (leftInt != lastAnnouncedLeft && listener != null) {
                    lastAnnouncedLeft = leftInt;
                    try {
                        listener.onRefresh();
                    } catch (Throwable ignored) {}
                }
            }
            // The task re-posts itself even when it is not this player's turn, so it keeps running
            // through other players' turns until stopCountdown removes it.
            mainHandler.postDelayed(this, 1000);
        }
    };

    // 座位信息
    private final List<Integer> tableSeats = new ArrayList<>();
    /**
     * Names by seat for the current snapshot, rebuilt on each updateSeats call; seatDisplayNames
     * instead keeps the last known name per user across calls.
     */
    private final Map<Integer, String> seatNames = new HashMap<>();
    private final Map<Integer, String> seatDisplayNames = new HashMap<>();
    /**
     * When each seated user was first seen missing; an entry stays until the departure is
     * announced or the user reappears.
     */
    private final Map<Integer, Long> seatLeaveTimes = new HashMap<>();
    /**
     * False until the first seat snapshot, which is taken in silently so that players already
     * seated are not announced as arrivals.
     */
    private boolean tableInitialized = false;

    /**
     * Cards this player just played; onRoomLoaded keeps them out of the server hand for up to five
     * seconds until the server drops them.
     */
    private final List<String> pendingCards = new ArrayList<>();
    private long myPlayStartTime = 0;
    /**
     * Set while this player's own pass or play is in flight, so the next own play or pass entry in
     * the log is skipped instead of being voiced a second time.
     */
    private boolean selfActionPending = false;
    public boolean waitingBid = false;
    public long bidRequestTime = 0;

    /**
     * Stale-frame filter: the current game id, the newest play timestamp and the highest phase
     * rank seen for it, plus the id of the game that ended last.
     */
    private String lastGameId = "";
    private long lastRoundTs = -1L;
    private String previousGameId = "";
    private int lastPhaseRank = -1;
    /**
     * The newest play-log timestamp at which a "your turn" cue fired; an older-timestamp frame
     * that says it is my turn is accepted only when it is newer than this.
     */
    private long maxPlayTs = -1L;

    /**
     * Keys in gameId:roundTs form, so each turn prompt fires once per game and log position.
     */
    private String lastSeenKey = "";
    private String lastBidKey = "";
    private String announcedGameId = "";
    /**
     * Set once the landlord is announced and cleared only when the game frame goes away, so each
     * game gets one landlord announcement.
     */
    private boolean landlordAnnounced = false;

    private boolean playLogInitialized = false;
    /**
     * Number of play-log entries already handled; entries from this index on are new.
     */
    private int playLogIndex = 0;

    /**
     * Intermission end in epoch seconds as last announced; a new value triggers a fresh "next game
     * in N seconds" message.
     */
    private long intermissionUntil = 0;
    private long lastIntermissionCountdown = 0;
    private int startCountdownRemaining = 0;
    private int lastStartCountdown = -1;

    /**
     * The last error text spoken, so an error repeated on each refresh is spoken only once until a
     * different one arrives.
     */
    private String lastChatMessage = "";
    /**
     * Once set by leaveRoom, refreshRoom, onRoomLoaded and onError all return at once.
     */
    public boolean disposed = false;

    /**
     * Landlord announcement waiting for its delayed post; the UI may take it earlier with
     * takePendingSpeech, which stops the delayed speech.
     */
    private String pendingSpeech = "";
    private long pendingSpeechTime = 0;
    /**
     * Becomes true after the first accepted game frame; until then a finished result seen on the
     * table is marked as announced but not spoken.
     */
    private boolean gameFrameSeen = false;
    private boolean joinAnnounced = false;

    /**
     * A null game type falls back to doudizhu; the room client gets the same resolved type and
     * reports back to this controller as its listener.
     */
    public GameRoomController(Context context, int roomId, String gameType) {
        this.context = context;
        if (gameType == null) gameType = "doudizhu";
        this.gameType = gameType;
        this.isDoudizhu = "doudizhu".equals(gameType);
        this.isPaodekuai = "paodekuai".equals(gameType);
        speaker = TtsManager.getInstance(context);
        voiceEngine = new VoiceHandle(context);
        try {
            // Voice durations load in the background, and any failure here is ignored so that the
            // room still opens.
            voiceEngine.loadDurationsAsync();
        } catch (Throwable ignored) {
        }
        pdkVoiceEngine = new FourVoicePlayer(context);
        apiClient = new GameRoom(context, roomId, this.gameType);
        apiClient.setListener(this);
    }

    public void setListener(RoomListener l) {
        listener = l;
    }

    /**
     * Builds the callback for seat and AI requests: on success it runs onSuccess and speaks the
     * success text; otherwise it speaks the server message or the text with the failure suffix.
     */
    private Callback<JsonObject> createAckCallback(final String successMessage, final Runnable onSuccess) {
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject res = response.body();
                if (res != null && JsonUtils.isSuccess(res)) {
                    if (onSuccess != null) {
                        try {
                            onSuccess.run();
                        } catch (Throwable ignored) {
                        }
                    }
                    showMessage(successMessage);
                } else {
                    String msg = res != null && res.has("message") ? JsonUtils.getStringField(res, "message") : successMessage + "失败";
                    showMessage(msg);
                }
                // A refresh follows every HTTP response, success or not, so the seat list catches
                // up at once; a network failure only speaks an error.
                apiClient.refreshRoom();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showMessage("网络错误");
            }
        };
    }

    private Callback<JsonObject> createActionCallback(String successMessage) {
        return createAckCallback(successMessage, null);
    }

    /**
     * Success stays silent because passTurn already voiced the pass; failure clears
     * selfActionPending so a later own log entry is not skipped.
     */
    private Callback<JsonObject> passCallback() {
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject res = response.body();
                if (res == null || !JsonUtils.isSuccess(res)) {
                    selfActionPending = false;
                    String msg = res != null && res.has("message") ? JsonUtils.getStringField(res, "message") : "操作失败";
                    showMessage(msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                selfActionPending = false;
                showMessage("网络错误，操作失败");
            }
        };
    }

    /**
     * On failure it also forgets the pending cards, so the next snapshot shows the full server
     * hand again.
     */
    private Callback<JsonObject> playCallback() {
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject res = response.body();
                if (res == null || !JsonUtils.isSuccess(res)) {
                    pendingCards.clear();
                    selfActionPending = false;
                    String msg = res != null && res.has("message") ? JsonUtils.getStringField(res, "message") : "出牌失败";
                    showMessage(msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pendingCards.clear();
                selfActionPending = false;
                showMessage("网络错误，出牌失败");
            }
        };
    }

    // ===== 玩家身份 =====

    // 角色：0 自己，1 上家，2 下家，3 对家
    public int roleOf(int targetUserId) {
        if (targetUserId == myUserId) return 0;
        // bid_order is tried first, and the players order is used only if either user is missing
        // from it.
        int dist = seatDistance(bidOrder, targetUserId);
        if (dist < 0) dist = seatDistance(seatOrder, targetUserId);
        if (dist < 0) return 3;
        // Example: order [5,8,3] with self 8; target 3 gives distance (2-1+3)%3 = 1, which is role
        // 2, and target 5 gives 2 = players-1, which is role 1. At a two-player table every other
        // user is role 3.
        int players = bidOrder.size() > 0 ? bidOrder.size() : seatOrder.size();
        if (players == 2) return 3;
        if (dist == 1) return 2;
        if (dist == players - 1) return 1;
        return 3;
    }

    /**
     * Returns the user id sitting `position` seats after this player in the active order, or -1
     * when the order is empty or this player is not in it.
     */
    public int getSeatAt(int position) {
        List<Integer> order = bidOrder.size() > 0 ? bidOrder : seatOrder;
        if (order.isEmpty() || position < 0) return -1;
        int selfIndex = order.indexOf(myUserId);
        if (selfIndex < 0) return -1;
        int size = order.size();
        // Example: order [5,8,3,9] with self 8 at index 1 and position 3 gives (1+3)%4 = 0, which
        // is user 5; position 0 returns this player.
        int idx = ((selfIndex + position) % size + size) % size;
        return order.get(idx);
    }

    public int seatDistanceTo(int targetUserId) {
        int dist = seatDistance(bidOrder, targetUserId);
        if (dist < 0) dist = seatDistance(seatOrder, targetUserId);
        return dist;
    }

    public String roleLabel(int role) {
        if (role == 1) return "上家 ";
        if (role == 2) return "下家 ";
        if (role == 3) return "对家 ";
        return "";
    }

    /**
     * Distance is counted forward from this player and wraps around the table, so the result is
     * between 0 and size-1, or -1 when either user is absent.
     */
    private int seatDistance(List<Integer> order, int targetUserId) {
        if (order == null || order.isEmpty()) return -1;
        int selfIdx = order.indexOf(myUserId);
        int targetIdx = order.indexOf(targetUserId);
        if (selfIdx < 0 || targetIdx < 0) return -1;
        return ((targetIdx - selfIdx) + order.size()) % order.size();
    }

    // ===== 行为 =====

    public void refreshRoom() {
        if (disposed) return;
        apiClient.refreshRoom();
    }

    public void connect() {
        apiClient.connect();
    }

    /**
     * The own bid sound plays before the request goes out; waitingBid stays set after success and
     * is cleared only on failure or by the next cleared game frame.
     */
    public void bid(int bidValue) {
        waitingBid = true;
        bidRequestTime = System.currentTimeMillis();
        // Own bids are not skipped in the play log, so processPlayLog will still announce them
        // when they appear.
        selfActionPending = false;
        try {
            if (useRemoteVoice()) pdkVoiceEngine.playCallSound(bidValue);
            else voiceEngine.playBid(bidValue);
        } catch (Throwable ignored) {
        }
        apiClient.bid(bidValue, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject res = response.body();
                if (res == null || !JsonUtils.isSuccess(res)) {
                    waitingBid = false;
                    showMessage(res != null && res.has("message") ? JsonUtils.getStringField(res, "message") : "叫分失败");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                waitingBid = false;
                showMessage("网络错误，叫分失败");
            }
        });
    }

    public boolean isBidPending() {
        // A bid counts as pending for at most eight seconds after it was sent, even when no
        // response arrives.
        return waitingBid && bidRequestTime > 0 && System.currentTimeMillis() - bidRequestTime <= 8000;
    }

    /**
     * The start time lets processPlayLog drop selfActionPending after six seconds if the pass
     * never shows up in the log.
     */
    public void passTurn() {
        myPlayStartTime = System.currentTimeMillis();
        selfActionPending = true;
        apiClient.passTurn(passCallback());
        boolean spoke = false;
        try {
            if (useRemoteVoice()) spoke = pdkVoiceEngine.playPassSound(0);
            else spoke = voiceEngine.playPass(0);
        } catch (Throwable ignored) {
        }
        Log.d("DdzVoice", "self pass voice ok=" + spoke);
        // A text fallback is queued only when the voice engine reports that it could not play the
        // pass.
        if (!spoke) showMessage("你不出。");
    }

    /**
     * An empty or null selection is treated as a pass.
     */
    public void playCards(List<String> cards) {
        if (cards == null || cards.isEmpty()) {
            passTurn();
            return;
        }
        myPlayStartTime = System.currentTimeMillis();
        selfActionPending = true;
        apiClient.playCards(cards, playCallback());
        pendingCards.clear();
        pendingCards.addAll(cards);
        lastCardsPlayedTime = System.currentTimeMillis();
        // The cards leave the local hand at once; pendingCards keeps them hidden if the next
        // snapshot still lists them.
        myHand.removeAll(cards);
        boolean special = isSpecialPattern(cards);
        boolean spoke = false;
        try {
            if (useRemoteVoice()) spoke = pdkVoiceEngine.playCards(0, cards, 0);
            else spoke = voiceEngine.playPlay(0, cards, 0);
        } catch (Throwable ignored) {
        }
        if (!spoke) showMessage("你出牌，" + describeCards(cards) + "。");
        // Bombs, rockets or multiplier patterns also vibrate and switch the music scene.
        if (special) {
            Haptics.vibrateGameResult(context, true);
            playCardSound(cards);
        }
    }

    public void standUp() {
        // The stand sound plays only after the server confirms, through the ack callback's
        // onSuccess hook.
        apiClient.standUp(createAckCallback("下桌", this::onStandUpDone));
    }

    public void sitDown() {
        apiClient.takeSeat(createAckCallback("上桌", this::onSitDownDone));
    }

    public void inviteRobot() {
        apiClient.addAi(createActionCallback("已邀请一个机器人，等待入座"));
    }

    // ===== 聊天 / 语音 =====

    public void showSpeech(String text) {
        if (text == null || text.isEmpty() || speaker == null) return;
        speaker.speakNow(text);
    }

    /**
     * Uses the speaker's queue, while showSpeech speaks at once; both ignore null or empty text.
     */
    public void showMessage(String text) {
        if (text == null || text.isEmpty() || speaker == null) return;
        speaker.speakQueued(text);
    }

    /**
     * Hands the delayed landlord announcement to the caller and clears it, which makes the pending
     * delayed post skip its own speech.
     */
    public String takePendingSpeech() {
        String s = pendingSpeech;
        pendingSpeech = "";
        return s;
    }

    public void setTrustee(boolean enable) {
        trusteeOn = enable;
        trusteeToggleTime = System.currentTimeMillis();
        apiClient.setTrusteeship(enable, createActionCallback(enable ? "托管已开启" : "托管已取消"));
    }

    public boolean isTrusteeActive() {
        // Example: toggled 1.2 s ago, so the local value is returned; after 3 s the frame's
        // my_trusteeship flag decides, or false when there is no frame.
        if (System.currentTimeMillis() - trusteeToggleTime < 3000) return trusteeOn;
        return gameState != null && JsonUtils.getBoolean(gameState, "my_trusteeship");
    }

    /**
     * Stops the countdown and voices and disconnects; leaving on the server is a separate call in
     * leaveRoomThen.
     */
    public void leaveRoom() {
        disposed = true;
        stopCountdown();
        apiClient.disconnect();
        try {
            voiceEngine.stopAll();
        } catch (Throwable ignored) {
        }
    }

    // ===== 座位查询 =====

    public int getSeatedCount() {
        // Counts from the same order that role lookups use.
        return bidOrder.size() > 0 ? bidOrder.size() : seatOrder.size();
    }

    public boolean isSeated() {
        try {
            if (myUserId <= 0 || apiClient == null) return false;
            JsonObject info = apiClient.getRoomInfo();
            if (info == null || !info.has("seated") || !info.get("seated").isJsonArray()) return false;
            for (JsonElement e : info.getAsJsonArray("seated")) {
                if (e.getAsInt() == myUserId) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Labels follow tableSeats, which can still hold players whose departure is waiting for its
     * 1.5 s confirmation.
     */
    public List<String> getSeatLabels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tableSeats.size(); i++) {
            String seatName = seatNames.get(tableSeats.get(i));
            if (seatName == null) seatName = "玩家" + tableSeats.get(i);
            labels.add((i + 1) + "号 " + seatName);
        }
        return labels;
    }

    public String getSeatName(int userId) {
        // Unknown or empty names fall back to the generic player prefix plus the user id.
        if (userId == myUserId) return "你";
        String name = playerNames.get(userId);
        return (name == null || name.isEmpty()) ? "玩家" + userId : name;
    }

    // ===== 房间回调 =====

    @Override
    public void onRoomLoaded(JsonObject tableState, JsonObject curGameFrame) {
        if (disposed) return;
        this.roomState = tableState;
        this.gameState = curGameFrame;
        // The user id is taken from the client whenever it reports one, so later comparisons with
        // myUserId use the logged-in user.
        if (apiClient.getUserId() > 0) myUserId = apiClient.getUserId();
        updateSeats(tableState);

        // With no game frame the room is between games: per-game state is reset and only lobby
        // announcements run.
        if (curGameFrame == null) {
            // Keeping the ended game's id lets late frames for that game be dropped by the check
            // below.
            if (!lastGameId.isEmpty()) previousGameId = lastGameId;
            lastGameId = "";
            lastRoundTs = -1L;
            lastPhaseRank = -1;
            phase = "waiting";
            landlordAnnounced = false;
            lastGameNo = -1;
            stopCountdown();
            playLogInitialized = false;
            playLogIndex = 0;
            lastWarnedCounts.clear();
            pendingCards.clear();
            myHand = new ArrayList<>();
            lastPlayedCards = null;
            lastPlayUserId = -1;
            myTurnToPlay = false;
            myTurnToBid = false;
            canPass = false;
            turnUserId = -1;
            landlordUserId = -1;
            waitingBid = false;
            try {
                BackgroundMusicManager.get(context).setScene("card_lobby");
            } catch (Throwable ignored) {
            }
            announcePendingResult(tableState);
            announceIntermission(tableState);
            announceStartCountdown(tableState);
            announceJoined();
            if (listener != null) listener.onRefresh();
            return;
        }

        String gameId = JsonUtils.getStringField(curGameFrame, "game_id");
        if (gameId == null || gameId.isEmpty()) gameId = String.valueOf(JsonUtils.getInt(curGameFrame, "game_no"));
        long roundTs = maxPlayTimestamp(curGameFrame);

        // A frame for the game that has just been cleared is ignored, so a late snapshot cannot
        // revive a finished hand.
        if (!previousGameId.isEmpty() && gameId.equals(previousGameId)) return;

        String phase = JsonUtils.getStringField(curGameFrame, "phase");
        int phaseRank = phaseRank(phase);

        // Example: lastRoundTs 120 and a bidding frame with roundTs 110 returns; a playing,
        // my-turn frame at 110 is still accepted if maxPlayTs is below 110.
        if (gameId.equals(lastGameId)) {
            if (roundTs >= 0 && lastRoundTs >= 0) {
                if (roundTs < lastRoundTs) {
                    if (!"playing".equals(phase) || !JsonUtils.getBoolean(curGameFrame, "my_turn")) return;
                    if (roundTs <= maxPlayTs) return;
                }
                // At the same timestamp, a frame whose phase ranks lower than one already seen is
                // treated as stale.
                if (roundTs == lastRoundTs && phaseRank < lastPhaseRank) return;
            }
        } else {
            // A new game id resets the filter so that the new game's first timestamps are
            // accepted.
            previousGameId = "";
            lastRoundTs = -1L;
            lastPhaseRank = -1;
        }
        lastGameId = gameId;
        if (roundTs > lastRoundTs) lastRoundTs = roundTs;
        lastPhaseRank = Math.max(lastPhaseRank, phaseRank);
        // After the end of a game, later frames of that game with a finite timestamp fall into the
        // stale branch above.
        if ("finished".equals(phase) || "over".equals(phase)) lastRoundTs = Long.MAX_VALUE;
        this.phase = phase;
        gameFrameSeen = true;

        myTurnToPlay = JsonUtils.getBoolean(curGameFrame, "my_turn");
        myTurnToBid = JsonUtils.getBoolean(curGameFrame, "is_my_turn_to_bid");
        canPass = JsonUtils.getBoolean(curGameFrame, "can_pass");
        turnUserId = JsonUtils.getInt(curGameFrame, "turn_user_id");
        landlordUserId = JsonUtils.getInt(curGameFrame, "landlord_user_id");

        // Rebuilt on each frame; if the frame has no bid_order, role lookups fall back to
        // seatOrder.
        bidOrder.clear();
        if (curGameFrame.has("bid_order") && curGameFrame.get("bid_order").isJsonArray()) {
            for (JsonElement e : curGameFrame.getAsJsonArray("bid_order")) bidOrder.add(e.getAsInt());
        }

        updatePlayers(curGameFrame);

        lastPlayedCards = null;
        lastPlayUserId = -1;
        // lastPlayedCards stays null when last_play is present but has no cards, yet the user id
        // is still read from the frame.
        if (curGameFrame.has("last_play") && !curGameFrame.get("last_play").isJsonNull()) {
            JsonObject lastPlay = curGameFrame.getAsJsonObject("last_play");
            JsonArray cards = lastPlay.has("cards") && lastPlay.get("cards").isJsonArray()
                    ? lastPlay.getAsJsonArray("cards") : null;
            if (cards != null && cards.size() > 0) {
                lastPlayedCards = new ArrayList<>();
                for (JsonElement e : cards) lastPlayedCards.add(e.getAsString());
            }
            lastPlayUserId = JsonUtils.getInt(curGameFrame, "last_play_user_id");
        }

        // The client's card list becomes the new hand, and this controller may then remove pending
        // cards from it.
        myHand = apiClient.getMyCards();

        // 服务器手牌仍含刚出的牌时，短时间内先在本地扣除
        if (!pendingCards.isEmpty()) {
            // Set when the server hand still contains at least one card that this player has just
            // played.
            boolean serverConfirmed = false;
            for (String c : pendingCards) {
                if (myHand.contains(c)) {
                    serverConfirmed = true;
                    break;
                }
            }
            // Example: played 3 s ago and still listed, so the cards are removed locally; after
            // more than 5 s the pending list is dropped and the server hand is shown as is.
            if (serverConfirmed) {
                long elapsed = System.currentTimeMillis() - lastCardsPlayedTime;
                if (elapsed > 5000) pendingCards.clear();
                else myHand.removeAll(pendingCards);
            } else pendingCards.clear();
        }

        int gameNo = JsonUtils.getInt(curGameFrame, "game_no");
        // Reads the new hand once per game_no, and only once cards are present, so a deal frame
        // without a hand waits for the next one.
        if (gameNo > 0 && gameNo != lastGameNo && !myHand.isEmpty()) {
            lastGameNo = gameNo;
            try {
                BackgroundMusicManager.get(context).playSceneFresh("card_normal");
            } catch (Throwable ignored) {
            }
            try {
                voiceEngine.stopAll();
            } catch (Throwable ignored) {
            }
            List<String> sorted = new ArrayList<>(myHand);
            DoudizhuTouchLogic.sortHand(sorted);
            speaker.speakCritical("新一局，你的手牌是" + DoudizhuTouchLogic.handCn(sorted) + "。");
        }

        // The result comes from the frame, or else from the table's last_result; announceResult
        // skips result ids it has already spoken.
        if ("finished".equals(phase) || "over".equals(phase)) {
            JsonObject result = curGameFrame.has("result") && curGameFrame.get("result").isJsonObject()
                    ? curGameFrame.getAsJsonObject("result") : null;
            if (result == null && tableState != null && tableState.has("last_result")
                    && tableState.get("last_result").isJsonObject()) {
                result = tableState.getAsJsonObject("last_result");
            }
            announceResult(result, gameId);
            announceIntermission(tableState);
        }

        if ("playing".equals(phase)) announceLandlord(curGameFrame);

        // The play log is processed before the turn prompt, so opponent moves are queued ahead of
        // "your turn".
        processPlayLog(curGameFrame);

        if ("playing".equals(phase) && myTurnToPlay) announcePlayTurn(gameId, roundTs);
        else if ("bidding".equals(phase) && myTurnToBid) announceBidTurn(gameId, roundTs);

        // A bidding or playing frame starts or retimes the countdown, and any other phase stops
        // it.
        startCountdown(curGameFrame, phase);

        if (listener != null) listener.onRefresh();
    }

    @Override
    public void onError(String msg) {
        if (disposed) return;
        if (listener != null) listener.onNotice(msg);
        // The listener gets every error, but the same text is spoken only once in a row.
        if (!msg.equals(lastChatMessage)) {
            lastChatMessage = msg;
            showMessage(msg + "。");
        }
    }

    // ===== 内部 =====

    private void updatePlayers(JsonObject state) {
        // A frame without a players array leaves seatOrder and the card counts as they were.
        if (!state.has("players") || !state.get("players").isJsonArray()) return;
        seatOrder.clear();
        for (JsonElement e : state.getAsJsonArray("players")) {
            if (!e.isJsonObject()) continue;
            JsonObject p = e.getAsJsonObject();
            int uid = JsonUtils.getInt(p, "user_id");
            String name = JsonUtils.getStringField(p, "name");
            // Empty names do not overwrite known ones, while a gender is stored even when empty as
            // long as the key is present.
            if (uid > 0 && !name.isEmpty()) playerNames.put(uid, name);
            if (uid > 0 && p.has("gender")) {
                String gender = JsonUtils.getStringField(p, "gender");
                playerGenders.put(uid, gender);
                // Only this player's own gender configures both voice engines; other players'
                // genders are applied per line in applyVoiceGender.
                if (uid == myUserId) {
                    try {
                        voiceEngine.setGender(gender);
                    } catch (Throwable ignored) {
                    }
                    try {
                        pdkVoiceEngine.setGender(gender);
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (uid > 0) {
                int cardCount = -1;
                // card_count wins over the length of cards; a player with neither is recorded as
                // -1 and still added to seatOrder.
                if (p.has("card_count")) cardCount = p.get("card_count").getAsInt();
                else if (p.has("cards") && p.get("cards").isJsonArray()) {
                    cardCount = p.getAsJsonArray("cards").size();
                }
                cardCounts.put(uid, cardCount);
                seatOrder.add(uid);
            }
        }
        // Either four seated players in this frame or a room size of four reported earlier marks a
        // full table.
        fullTable = seatOrder.size() >= 4 || maxPlayers >= 4;
    }

    private void updateSeats(JsonObject state) {
        List<Integer> newSeats = new ArrayList<>();
        Map<Integer, String> newNames = new HashMap<>();
        if (state != null && state.has("seated") && state.get("seated").isJsonArray()) {
            JsonObject names = state.has("names") && state.get("names").isJsonObject()
                    ? state.getAsJsonObject("names") : new JsonObject();
            for (JsonElement e : state.getAsJsonArray("seated")) {
                int uid = e.getAsInt();
                newSeats.add(uid);
                String displayName = JsonUtils.getStringField(names, String.valueOf(uid));
                // Name falls back from the snapshot's names map to the last display name, then to
                // a self label or the player prefix plus the id.
                if (displayName.isEmpty()) displayName = seatDisplayNames.get(uid);
                if (displayName == null || displayName.isEmpty()) {
                    displayName = uid == myUserId ? "自己" : "玩家" + uid;
                }
                seatDisplayNames.put(uid, displayName);
                newNames.put(uid, displayName);
                // A seat display name fills in playerNames only when no name is known, so names
                // from game frames take priority.
                if (!playerNames.containsKey(uid) || playerNames.get(uid).isEmpty()) {
                    playerNames.put(uid, displayName);
                }
            }
        }
        // The first snapshot only records seats, with no arrival or departure messages.
        if (!tableInitialized) {
            tableInitialized = true;
        } else {
            long now = System.currentTimeMillis();
            for (int i = 0; i < newSeats.size(); i++) {
                int uid = newSeats.get(i);
                if (uid == myUserId) continue;
                // A user who reappears while a departure is pending was only briefly missing, so
                // the pending entry is dropped and nothing is announced.
                if (seatLeaveTimes.containsKey(uid)) {
                    seatLeaveTimes.remove(uid);
                    continue;
                }
                if (!tableSeats.contains(uid)) {
                    // Three or more seated users produce the "table full, dealing soon" message;
                    // otherwise the current count is spoken.
                    String text = newSeats.size() >= 3
                            ? "，人已齐，马上开始发牌。"
                            : "，当前共" + newSeats.size() + "人在座。";
                    playRevealSound();
                    showMessage((i + 1) + "号 " + newNames.get(uid) + " 已上桌" + text);
                }
            }
            // 离座需持续 1.5 秒才播报
            for (int i = 0; i < tableSeats.size(); i++) {
                int uid = tableSeats.get(i);
                if (uid == myUserId || newSeats.contains(uid)) continue;
                Long leftTime = seatLeaveTimes.get(uid);
                // The first missing snapshot only records the time; a later snapshot at least 1.5
                // s on announces the departure and clears the entry.
                if (leftTime == null) {
                    seatLeaveTimes.put(uid, now);
                } else if (now - leftTime >= 1500) {
                    String name = seatNames.get(uid);
                    if (name == null) name = "玩家" + uid;
                    playStandSound();
                    showMessage((i + 1) + "号 " + name + " 已下桌。");
                    seatLeaveTimes.remove(uid);
                }
            }
        }
        // tableSeats is rebuilt from the new snapshot; users with a pending departure are then put
        // back.
        List<Integer> previousSeats = new ArrayList<>(tableSeats);
        tableSeats.clear();
        tableSeats.addAll(newSeats);
        seatNames.clear();
        seatNames.putAll(newNames);
        // Players whose leave is still being confirmed stay listed until it is announced.
        for (int i = 0; i < previousSeats.size(); i++) {
            int uid = previousSeats.get(i);
            if (seatLeaveTimes.containsKey(uid) && !tableSeats.contains(uid)) {
                // Example: previous [4,7,9], new [4,9] and user 7 pending gives index min(1,2) =
                // 1, so [4,7,9]; this keeps the label numbers stable and lets the next call check
                // 7 again.
                tableSeats.add(Math.min(i, tableSeats.size()), uid);
                seatNames.put(uid, seatDisplayNames.get(uid));
            }
        }
    }

    private void announceBidTurn(String gameId, long roundTs) {
        // The key changes when the game or the newest log timestamp changes, so a fresh bidding
        // turn prompts again.
        String key = gameId + ":" + roundTs;
        if (key.equals(lastBidKey)) return;
        lastBidKey = key;
        try {
            SoundManager.getInstance(context).playBet(null);
        } catch (Throwable ignored) {
        }
        showMessage("轮到你叫地主了");
        Haptics.vibrateGameTurn(context);
    }

    private void announcePlayTurn(String gameId, long roundTs) {
        String key = gameId + ":" + roundTs;
        if (key.equals(lastSeenKey)) return;
        lastSeenKey = key;
        // Records the turn's timestamp for the stale-frame filter, which accepts older-timestamp
        // my-turn frames only above it.
        maxPlayTs = Math.max(maxPlayTs, roundTs);
        Haptics.vibrateGameTurn(context);
        Runnable fire = this::cueMyTurn;
        try {
            // The spoken cue waits for the current voice to finish; if scheduling throws, the cue
            // runs at once.
            if (useRemoteVoice()) pdkVoiceEngine.runAfterPlayback(fire);
            else voiceEngine.runWhenQuiet(fire);
        } catch (Throwable ignored) {
            fire.run();
        }
    }

    private void cueMyTurn() {
        Log.d("DdzVoice", "cueMyTurn fire gncp");
        showMessage("请出牌");
        try {
            SoundManager.getInstance(context).playTurnCue(EventCodes.TURN_CUE);
        } catch (Throwable ignored) {
        }
    }

    private void announceLandlord(JsonObject state) {
        // Only in doudizhu and only once per game, once a landlord id above zero is known.
        if (!isDoudizhu || landlordAnnounced || landlordUserId <= 0) return;
        landlordAnnounced = true;
        StringBuilder msg = new StringBuilder();
        msg.append(landlordUserId == myUserId ? "你是地主。" : getSeatName(landlordUserId) + "是地主。");
        if (state.has("bottom_cards") && state.get("bottom_cards").isJsonArray()) {
            List<String> bottom = new ArrayList<>();
            for (JsonElement e : state.getAsJsonArray("bottom_cards")) bottom.add(e.getAsString());
            if (!bottom.isEmpty()) {
                msg.append("底牌是");
                for (int i = 0; i < bottom.size(); i++) {
                    if (i > 0) msg.append("、");
                    msg.append(DoudizhuTouchLogic.cardRankOnly(bottom.get(i)));
                }
                msg.append("。");
            }
        }
        if (turnUserId > 0) {
            // Turn holders other than this player are named by seat role, not by name.
            msg.append(turnUserId == myUserId ? "你出牌。" : roleLabel(roleOf(turnUserId)) + "出牌。");
        }
        String text = msg.toString();
        try {
            SoundManager.getInstance(context).playById(EventCodes.LANDLORD_CUE);
        } catch (Throwable ignored) {
        }
        // The text is kept for six seconds; if the UI takes it first, the delayed check finds no
        // match and stays silent.
        pendingSpeech = text;
        pendingSpeechTime = System.currentTimeMillis();
        mainHandler.postDelayed(() -> speakPendingIfMatch(text), 6000);
    }

    private void speakPendingIfMatch(String text) {
        // A different or cleared pendingSpeech means that the text has been taken or replaced, so
        // nothing is spoken.
        if (text.equals(pendingSpeech)) {
            pendingSpeech = "";
            showMessage(text);
        }
    }

    public long getLastRoundTs() {
        return lastRoundTs;
    }

    /**
     * Returns a new list each call, empty when there is no frame or no bottom_cards array.
     */
    public List<String> getBottomCards() {
        List<String> bottom = new ArrayList<>();
        if (gameState == null || !gameState.has("bottom_cards") || !gameState.get("bottom_cards").isJsonArray()) {
            return bottom;
        }
        for (JsonElement e : gameState.getAsJsonArray("bottom_cards")) bottom.add(e.getAsString());
        return bottom;
    }

    private void announceStartCountdown(JsonObject state) {
        // A missing or null field counts as 0, which ends the countdown and re-arms the opening
        // announcement.
        int left = state != null && state.has("start_countdown_remaining") && !state.get("start_countdown_remaining").isJsonNull()
                ? JsonUtils.getInt(state, "start_countdown_remaining") : 0;
        startCountdownRemaining = left;
        if (left <= 0) {
            lastStartCountdown = -1;
            return;
        }
        // Only the first positive value after a reset is spoken; later values only update the
        // number shown through getStartCountdown.
        if (lastStartCountdown < 0) {
            showMessage("开始倒计时，还有" + left + "秒开局。");
            lastStartCountdown = left;
        }
    }

    public int getStartCountdown() {
        return startCountdownRemaining;
    }

    private void announceJoined() {
        if (joinAnnounced) return;
        joinAnnounced = true;
        showMessage("你已进入房间，等待开局。");
    }

    /**
     * Same whole-second arithmetic as the ticker, clamped at 0.
     */
    public int getPlayCountdownSeconds() {
        if (playEndTime <= 0) return 0;
        long left = playEndTime - System.currentTimeMillis() / 1000;
        return left > 0 ? (int) left : 0;
    }

    private void startCountdown(JsonObject state, String currentPhase) {
        // The countdown runs only in the bidding or playing phase of a present frame.
        if (state == null || (!"playing".equals(currentPhase) && !"bidding".equals(currentPhase))) {
            stopCountdown();
            return;
        }
        // The deadline is re-read on each frame, so a new turn moves it without restarting the
        // ticker.
        playEndTime = JsonUtils.getInt(state, "bidding".equals(currentPhase)
                ? "bid_end_time" : "play_end_time");
        // The first tick is scheduled only when the ticker is not already running, which keeps one
        // task per controller.
        if (!countdownRunning) {
            countdownRunning = true;
            lastAnnouncedSecond = -1;
            lastAnnouncedLeft = -1;
            mainHandler.postDelayed(countdownTask, 1000);
        }
    }

    private void stopCountdown() {
        countdownRunning = false;
        mainHandler.removeCallbacks(countdownTask);
        lastAnnouncedLeft = -1;
    }

    private void processPlayLog(JsonObject state) {
        if (state == null || !state.has("play_log") || !state.get("play_log").isJsonArray()) return;
        JsonArray log = state.getAsJsonArray("play_log");
        // The first log seen only sets the index to its end, so history that exists on joining is
        // never read aloud.
        if (!playLogInitialized) {
            playLogInitialized = true;
            playLogIndex = log.size();
            return;
        }
        // If the own action never appears within six seconds, the flag is dropped so later own
        // entries are announced.
        if (selfActionPending && myPlayStartTime > 0) {
            long elapsed = System.currentTimeMillis() - myPlayStartTime;
            if (elapsed > 6000) selfActionPending = false;
        }
        // A shorter non-empty log is treated as stale and skipped without moving the index; an
        // empty log resets the index to 0.
        if (log.size() < playLogIndex) {
            if (!log.isEmpty()) return;
            playLogIndex = 0;
        }
        for (int i = playLogIndex; i < log.size(); i++) {
            JsonObject item = log.get(i).getAsJsonObject();
            int uid = JsonUtils.getInt(item, "user_id");
            String action = JsonUtils.getStringField(item, "action");
            if ("bid".equals(action)) {
                // This skip consumes the flag, which is only set by an own pass or play; bid()
                // clears it, so own bids are announced here.
                if (uid == myUserId && selfActionPending) {
                    selfActionPending = false;
                    continue;
                }
                int bid = JsonUtils.getInt(item, "bid");
                if (uid == myUserId) showMessage(bid == 0 ? "你不叫。" : "你叫地主。");
                else {
                    int role = roleOf(uid);
                    applyVoiceGender(role, uid);
                    String who = (uid == landlordUserId ? "地主" : "") + roleLabel(role);
                    showMessage(who + (bid == 0 ? "不叫。" : "叫地主。"));
                }
                continue;
            }
            if (!"play".equals(action) && !"pass".equals(action)) continue;
            List<String> cards = new ArrayList<>();
            if ("play".equals(action) && item.has("cards") && item.get("cards").isJsonArray()) {
                for (JsonElement e : item.getAsJsonArray("cards")) cards.add(e.getAsString());
            }
            boolean isPass = cards.isEmpty();
            // The own pass or play was already voiced when it was sent, so its log entry is
            // skipped once.
            if (uid == myUserId && selfActionPending) {
                selfActionPending = false;
                continue;
            }
            if (!isPass) playCardSound(cards);
            int role = roleOf(uid);
            applyVoiceGender(role, uid);
            String who = uid == myUserId ? "你 " : roleLabel(role);
            if (isPass) {
                Log.d("DdzVoice", "opp pass uid=" + uid + " role=" + role);
                // Opponents are introduced by name on the main thread and the pass voice follows
                // after the name is spoken; own entries play the voice at once.
                String name = uid == myUserId ? null : getSeatName(uid);
                Runnable speak = () -> speakOppPass(role, who);
                if (name != null && !name.isEmpty()) mainHandler.post(() -> speakThenRun(name, speak));
                else speak.run();
                continue;
            }
            // 对手剩一两张牌时提醒，同一张数只提醒一次
            int count = cardCountOf(uid);
            // Card counts come from this same frame's players array, so they already reflect the
            // play being announced.
            boolean shouldAnnounce = uid != myUserId && (count == 1 || count == 2);
            Integer lastCount = lastWarnedCounts.get(uid);
            // Example: opponent 9 plays down to 2 with no earlier warning, so 2 is stored and
            // spoken; a later play down to 1 warns again, and a count of 3 clears the entry.
            boolean countChanged = !shouldAnnounce || lastCount == null || lastCount != count;
            if (shouldAnnounce && countChanged) lastWarnedCounts.put(uid, count);
            else if (!shouldAnnounce) lastWarnedCounts.remove(uid);
            // 0 tells the voice engines that no remaining-card warning should be attached.
            int remainingForVoice = shouldAnnounce && countChanged ? count : 0;
            String text = who + "出了" + describeCards(cards);
            Runnable speak = () -> speakOppPlay(role, cards, remainingForVoice, text);
            String name = uid == myUserId ? null : getSeatName(uid);
            if (name != null && !name.isEmpty()) mainHandler.post(() -> speakThenRunAfter(name, speak));
            else speak.run();
        }
        // All entries up to the current end count as handled, including skipped ones.
        playLogIndex = log.size();
    }

    /**
     * Orders phases for the stale-frame check, in the order waiting/unknown, bidding, playing,
     * then finished/over.
     */
    private static int phaseRank(String phase) {
        if (phase == null) return 0;
        switch (phase) {
            case "finished":
            case "over":
                return 3;
            case "playing":
                return 2;
            case "bidding":
                return 1;
            default:
                return 0;
        }
    }

    private static long maxPlayTimestamp(JsonObject state) {
        try {
            if (state == null || !state.has("play_log") || !state.get("play_log").isJsonArray()) return -1L;
            long maxTs = -1L;
            for (JsonElement e : state.getAsJsonArray("play_log")) {
                JsonObject item = e.getAsJsonObject();
                // Entries without ts count as 0; a malformed entry makes the whole call return -1,
                // which turns off the timestamp checks in onRoomLoaded.
                long ts = item.has("ts") ? item.get("ts").getAsLong() : 0L;
                if (ts > maxTs) maxTs = ts;
            }
            return maxTs;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    private void playCardSound(List<String> cards) {
        // Only special patterns change anything here, by switching the background music to the
        // exciting scene.
        if (isSpecialPattern(cards)) {
            try {
                BackgroundMusicManager.get(context).setScene("card_exciting");
            } catch (Throwable ignored) {
            }
        }
    }

    private void playStandSound() {
        try {
            SoundManager.getInstance(context).playSettle();
        } catch (Throwable ignored) {
        }
    }

    private void playRevealSound() {
        try {
            SoundManager.getInstance(context).playReveal();
        } catch (Throwable ignored) {
        }
    }

    private void onSitDownDone() {
        playRevealSound();
    }

    private void onStandUpDone() {
        playStandSound();
    }

    private String describeCards(List<String> cards) {
        if (useRemoteVoice()) return CardRules.describeCards(cards);
        return DoudizhuTouchLogic.describeCards(cards);
    }

    private boolean isSpecialPattern(List<String> cards) {
        try {
            // With the four-player voices, any pattern that carries a multiplier counts; otherwise
            // only a bomb or rocket under the current game's rules.
            if (useRemoteVoice()) {
                CardRules.Combo combo = CardRules.analyzePattern(cards);
                return combo != null && combo.hasMultiplier;
            }
            DoudizhuTouchLogic.Play play = DoudizhuTouchLogic.analyze(cards, isPaodekuai);
            return play != null && (play.bomb || play.rocket);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void applyVoiceGender(int role, int userId) {
        try {
            // The gender is looked up per user, so it may be null for players whose frames never
            // carried one.
            voiceEngine.setGenderAt(role, playerGenders.get(userId));
        } catch (Throwable ignored) {
        }
    }

    private int cardCountOf(int userId) {
        Integer count = cardCounts.get(userId);
        return count == null ? -1 : count;
    }

    private void speakOppPass(int role, String who) {
        boolean spoke = false;
        try {
            if (useRemoteVoice()) spoke = pdkVoiceEngine.playPassSound(role);
            else spoke = voiceEngine.playPass(role);
        } catch (Throwable ignored) {
        }
        Log.d("DdzVoice", "opp pass voice ok=" + spoke);
        if (!spoke) showMessage(who + "不出。");
    }

    private void speakOppPlay(int role, List<String> cards, int remaining, String text) {
        boolean spoke = false;
        try {
            if (useRemoteVoice()) spoke = pdkVoiceEngine.playCards(role, cards, remaining);
            else spoke = voiceEngine.playPlay(role, cards, remaining);
        } catch (Throwable ignored) {
        }
        if (!spoke) showMessage(text + "。");
    }

    private void speakThenRun(String name, Runnable play) {
        speaker.speakNowWithCallback(name, () -> mainHandler.post(play));
    }

    private void speakThenRunAfter(String name, Runnable play) {
        speaker.speakNowWithCallback(name, () -> mainHandler.post(play));
    }

    private boolean useRemoteVoice() {
        // The four-player engine is used only at a full table in a mode other than paodekuai.
        return fullTable && !isPaodekuai;
    }

    private void announceIntermission(JsonObject state) {
        if (state == null || !state.has("intermission_until") || state.get("intermission_until").isJsonNull()) return;
        long until = state.get("intermission_until").getAsLong();
        if (until <= 0) return;
        // A changed end time is spoken once with the seconds left, clamped to 0.
        if (until != intermissionUntil) {
            intermissionUntil = until;
            long left = until - System.currentTimeMillis() / 1000;
            if (left < 0) left = 0;
            showMessage(left + "秒后开始下一局。");
        }
        long now = System.currentTimeMillis() / 1000;
        long left = until - now;
        // Extra reminders fire only if a refresh arrives exactly at 10 or 5 seconds left; each
        // value is spoken once.
        if (left > 0 && (left == 10 || left == 5) && left != lastIntermissionCountdown) {
            lastIntermissionCountdown = left;
            showMessage("距离开局还有" + left + "秒。");
        }
    }

    private void announceResult(JsonObject result, String gameId) {
        if (result == null) return;
        String rgid = JsonUtils.getStringField(result, "game_id");
        // Result id falls back from the result's game_id to the frame's id, then to a game_no key;
        // an id already announced returns.
        if (rgid.isEmpty()) rgid = gameId;
        if (rgid.isEmpty()) rgid = "_gn_" + JsonUtils.getInt(result, "game_no");
        if (rgid.isEmpty() || rgid.equals(announcedGameId)) return;
        announcedGameId = rgid;
        Log.d("DdzList", "announceResult rgid=" + rgid + " hasBidding=" + isDoudizhu);
        if (!isDoudizhu) {
            announcePdkResult(result);
            return;
        }
        String landlordName = JsonUtils.getStringField(result, "landlord_name");
        boolean landlordWin = JsonUtils.getBoolean(result, "landlord_wins");
        int multiplier = JsonUtils.getInt(result, "multiplier");
        boolean isLandlord = landlordUserId == myUserId;
        long myNet = 0;
        if (result.has("players") && result.get("players").isJsonArray()) {
            for (JsonElement e : result.getAsJsonArray("players")) {
                if (!e.isJsonObject()) continue;
                JsonObject p = e.getAsJsonObject();
                if (JsonUtils.getInt(p, "user_id") == myUserId) {
                    myNet = JsonUtils.getLong(p, "net");
                    isLandlord = JsonUtils.getBoolean(p, "is_landlord");
                    break;
                }
            }
        }
        // A nonzero net amount decides the outcome; otherwise the player won if being landlord
        // matches the landlord's result, e.g. a farmer wins when landlord_wins is false.
        boolean iWon = myNet != 0 ? myNet > 0 : (isLandlord == landlordWin);
        StringBuilder msg = new StringBuilder();
        msg.append("本局结束：地主").append(landlordName).append(landlordWin ? "获胜" : "失败");
        msg.append("，倍数 ").append(multiplier).append("。");
        if (myNet != 0) {
            if (iWon) {
                msg.append("恭喜你赢了 ").append(JsonUtils.toChineseNumber(myNet)).append(" 两！");
            } else {
                msg.append("很遗憾你输了 ").append(JsonUtils.toChineseNumber(Math.abs(myNet))).append(" 两。");
            }
        }
        if (iWon) {
            try {
                SoundManager.getInstance(context).playWin(null);
            } catch (Throwable ignored) {
            }
            Haptics.vibrateGameResult(context, true);
        } else {
            try {
                SoundManager.getInstance(context).playLose(null);
            } catch (Throwable ignored) {
            }
            Haptics.vibrateGameResult(context, false);
        }
        speaker.speakCritical(msg.toString());
    }

    private void announcePendingResult(JsonObject tableState) {
        if (tableState == null || !tableState.has("last_result") || !tableState.get("last_result").isJsonObject()) return;
        JsonObject result = tableState.getAsJsonObject("last_result");
        String rgid = JsonUtils.getStringField(result, "game_id");
        if (rgid.isEmpty()) rgid = "_gn_" + JsonUtils.getInt(result, "game_no");
        Log.d("DdzList", "announcePendingResult rgid=" + rgid + " sawGameFrame=" + gameFrameSeen + " announced=" + announcedGameId);
        // With no game frame seen yet, this player did not take part, so the result is only marked
        // as announced.
        if (!gameFrameSeen) {
            if (!rgid.isEmpty()) announcedGameId = rgid;
            return;
        }
        if (rgid.equals(announcedGameId)) return;
        announceResult(result, rgid);
    }

    private void announcePdkResult(JsonObject result) {
        JsonArray ps = result.has("players") && result.get("players").isJsonArray()
                ? result.getAsJsonArray("players") : null;
        if (ps == null) {
            speaker.speakCritical("本局结束。");
            return;
        }
        // rank and net stay 0 when this player is missing from the result, which leaves a bare
        // "game over" with no sound or vibration.
        int myRank = 0;
        long myNet = 0;
        boolean found = false;
        for (JsonElement e : ps) {
            if (!e.isJsonObject()) continue;
            JsonObject p = e.getAsJsonObject();
            if (JsonUtils.getInt(p, "user_id") == myUserId) {
                myRank = JsonUtils.getInt(p, "rank");
                myNet = JsonUtils.getLong(p, "net");
                found = true;
                break;
            }
        }
        StringBuilder msg = new StringBuilder("本局结束。");
        if (found) {
            msg.append("你第").append(DoudizhuTouchLogic.cnNum(myRank)).append("名。");
            if (myNet > 0) {
                msg.append("赢").append(JsonUtils.toChineseNumber(myNet)).append("两。");
            } else if (myNet < 0) {
                msg.append("输").append(JsonUtils.toChineseNumber(-myNet)).append("两。");
            }
        }
        // A net of zero plays neither the win nor the lose sound and gives no vibration.
        if (myNet > 0) {
            try {
                SoundManager.getInstance(context).playWin(null);
            } catch (Throwable ignored) {
            }
            Haptics.vibrateGameResult(context, true);
        } else if (myNet < 0) {
            try {
                SoundManager.getInstance(context).playLose(null);
            } catch (Throwable ignored) {
            }
            Haptics.vibrateGameResult(context, false);
        }
        Log.d("DdzList", "announcePdkResult speak=" + msg);
        speaker.speakCritical(msg.toString());
    }

    public int getBaseScore() {
        return apiClient.getBaseScore();
    }

    public void updateMaxPlayers(int n) {
        if (n > maxPlayers) maxPlayers = n;
    }

    public int getRoomId() {
        return apiClient.getRoomId();
    }

    public String getModeCode() {
        // paodekuai maps to its short code; any other type is returned as given.
        if ("paodekuai".equals(gameType)) return "pdk";
        return gameType;
    }

    public boolean isPdkMode() {
        return isPaodekuai;
    }

    public boolean isOwner() {
        return roomState != null && JsonUtils.getInt(roomState, "owner_id") == myUserId;
    }

    public boolean isFullTable() {
        return fullTable;
    }

    public boolean isSeatedInOrder() {
        // The seat list from snapshots decides when there is one; before the first snapshot the
        // client's own flag is used.
        if (!tableSeats.isEmpty()) return tableSeats.contains(myUserId);
        return apiClient.isSelfSeated();
    }

    public long getIntermissionLeft() {
        if (intermissionUntil <= 0) return 0;
        return Math.max(0, intermissionUntil - System.currentTimeMillis() / 1000);
    }

    public int cardCountFor(int userId) {
        return cardCountOf(userId);
    }

    public void leaveRoomThen(Runnable done) {
        // done runs once the server answers, whether the call succeeded, failed or hit a network
        // error.
        apiClient.leaveRoom(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (done != null) done.run();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (done != null) done.run();
            }
        });
    }
}
