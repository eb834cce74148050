/*
 * Runs a betting-hall session by adding a balance line and a status line to the host activity's
 * layout, then polling the server each second for the current round and about every five seconds
 * for the player's balance. Each round reply sets a local deadline, and a separate one-second tick
 * turns that deadline into countdown text. When a new round opens for betting, a prompt is spoken;
 * when a round leaves betting, a result summary with the net win or loss is spoken. Callers start
 * and halt both loops with start() and stop(), and the getters expose the latest round's limits,
 * bets and number.
 */
package com.lanterel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 大厅会话：余额 / 下注时间 / 上局开奖提示（UI 叠加与轮询）。
 */
public class HallSession {

    /**
     * Gives the coin name used in spoken results; the fruit-lights hook is optional and does
     * nothing unless overridden.
     */
    public interface ResultListener {
        String getCoinName();

        /** 水果机开奖：light 为 1–24 的命中灯位，lightsOn 为亮起的灯位，winState 为 -1 未下注、1 赢、0 未赢。 */
        default void onFruitLights(int light, List<Integer> lightsOn, int winState) {
        }
    }

    private final Activity activity;
    private final ApiService apiService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String token;
    private final String gameType;
    private final String coinType;
    private final ResultListener resultListener;

    /**
     * A pending round request blocks new ones for only 2.5 s, so a reply that never arrives cannot
     * stall polling for good.
     */
    private boolean fetchingRound = false;
    private long lastRoundFetch = 0L;
    /**
     * Highest round number and draw phase applied so far; replies older than this mark are
     * dropped.
     */
    private int lastRoundNo = -1;
    private int lastDrawingPhase = -1;
    /**
     * Stays true until the first round reply is applied, so state found on joining is shown but
     * not announced.
     */
    private boolean firstUpdate = true;
    /**
     * Each round is announced once for betting and once for its result, keyed on these round
     * numbers.
     */
    private int lastBetRound = -1;
    private int lastResultRound = -1;

    private long lastBalanceFetch = 0L;
    private boolean fetchingBalance = false;

    private long minBet = 0L;
    private long maxBet = 0L;
    private boolean betting = false;
    private int roundNo = 0;
    private int secondsLeft = 0;
    private JsonArray myBets = new JsonArray();

    /**
     * Epoch second at which the current phase ends; 0 means no round has been applied yet, so the
     * countdown text is left alone.
     */
    private int deadlineSeconds = 0;
    private boolean countdownRunning = false;
    private final Handler tickHandler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself each second only while countdownRunning is true; stop() clears the flag
     * and removes the pending tick.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            updateCountdownText();
            if (countdownRunning) {
                tickHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Despite its name, this polls the round on every tick and the balance at most every 5 s;
     * lastBalanceFetch starts at 0, so the first tick also fetches the balance.
     */
    private final Runnable pollBalance = new Runnable() {
        @Override
        public void run() {
            loadRound();
            if (System.currentTimeMillis() - lastBalanceFetch >= 5000) {
                loadBalance();
            }
            mainHandler.postDelayed(this, 1000);
        }
    };

    private TextView balanceView;
    private TextView statusView;
    /**
     * Starts true, so the first countdown after a reply uses whichever phase that reply sets.
     */
    private boolean bettingPhase = true;

    public HallSession(Activity activity, String game, String coinType, String token,
                       ResultListener resultListener) {
        this.activity = activity;
        this.apiService = ApiClient.get().create(ApiService.class);
        this.token = token;
        this.gameType = game;
        this.coinType = coinType;
        this.resultListener = resultListener;
        // Runs in the constructor, so the activity's content view must already be set; otherwise
        // both views stay null, balance polling returns early and status updates are skipped.
        createOverlayViews();
    }

    private void showMessage(String text) {
        speak(text);
    }

    private void openRecords(View v) {
        Intent i = new Intent(activity, HallRecordsActivity.class);
        i.putExtra("game", gameType);
        i.putExtra("coin_type", coinType);
        i.putExtra("game_name", getGameName());
        activity.startActivity(i);
    }

    /**
     * Unlike the round fetch, the in-flight flag here has no timeout and is cleared only by a
     * callback. A missing balance becomes -1, and any negative value leaves the previous text on
     * screen.
     */
    private void loadBalance() {
        if (fetchingBalance || balanceView == null) {
            return;
        }
        fetchingBalance = true;
        lastBalanceFetch = System.currentTimeMillis();

        // Gold balances are read from body.gold.balance; any other coin type is read from the data
        // object's balance field.
        Call<JsonObject> call = "gold".equals(coinType)
                ? apiService.goldMe(token)
                : apiService.silverBalance(token);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                fetchingBalance = false;
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null) {
                    return;
                }

                long balance;
                if ("gold".equals(coinType)) {
                    JsonObject gold = body.has("gold") && body.get("gold").isJsonObject()
                            ? body.getAsJsonObject("gold") : null;
                    balance = gold != null ? JsonUtils.getLongOrDefault(gold, "balance", -1) : -1;
                } else {
                    JsonObject data = JsonUtils.getDataObject(body);
                    balance = JsonUtils.getLongOrDefault(data, "balance", -1);
                }

                if (balance >= 0 && balanceView != null) {
                    balanceView.setText("玩家" + getCoinLabel() + " "
                            + JsonUtils.toChineseNumber(balance));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                fetchingBalance = false;
            }
        });
    }

    /**
     * Example: a request sent at t=0 gets no reply; the ticks at 1 s and 2 s skip, and at 3 s
     * (3000 ≥ 2500) a new request goes out. Whichever callback returns first clears the flag.
     */
    private void loadRound() {
        long now = System.currentTimeMillis();
        if (fetchingRound && now - lastRoundFetch < 2500) {
            return;
        }
        fetchingRound = true;
        lastRoundFetch = now;
        String url = "api/bethall/" + gameType + "/round?coin_type=" + coinType;
        apiService.zoneGet(url, token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                fetchingRound = false;
                JsonObject body = response.body();
                if (response.isSuccessful() && body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    applyRoundState(data);
                } else if (body != null && !JsonUtils.isSuccess(body) && statusView != null) {
                    String msg = JsonUtils.parseErrorMessage(body);
                    statusView.setText(TextUtils.isEmpty(msg) ? "大厅暂不可用" : msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                fetchingRound = false;
                if (statusView != null) {
                    // Once a round has been applied, the next countdown tick replaces this text
                    // and colour within a second.
                    statusView.setText("大厅连接不稳定，正在重试……");
                    statusView.setTextColor(0xFFFF8A80);
                }
            }
        });
    }

    /**
     * Replies can arrive out of order. Example: with last state (5, drawing=1), a reply of round 5
     * in betting (phase 0) is dropped, while round 6 is accepted. A round number of 0 or less
     * skips this check and is applied as is.
     */
    private void applyRoundState(JsonObject data) {
        int no = JsonUtils.getInt(data, "round_no");
        String phase = JsonUtils.getStringField(data, "phase");
        int drawPhase = "drawing".equals(phase) ? 1 : 0;

        if (no > 0) {
            if (no < lastRoundNo || (no == lastRoundNo && drawPhase < lastDrawingPhase)) {
                return;
            }
            lastRoundNo = no;
            lastDrawingPhase = drawPhase;
        }

        roundNo = no;
        // Any phase other than "betting", including "drawing", is treated as waiting for the draw.
        betting = "betting".equals(JsonUtils.getStringField(data, "phase"));
        myBets = data.has("my_bets") && data.get("my_bets").isJsonArray()
                ? data.getAsJsonArray("my_bets") : new JsonArray();

        JsonObject cfg = data.has("config") && data.get("config").isJsonObject()
                ? data.getAsJsonObject("config") : null;
        // A reply without config keeps the previous bet limits.
        if (cfg != null) {
            minBet = JsonUtils.getLongOrDefault(cfg, "min_bet", 0L);
            maxBet = JsonUtils.getLongOrDefault(cfg, "max_bet", 0L);
        }

        int sec = betting
                ? JsonUtils.getInt(data, "bet_remaining")
                : JsonUtils.getInt(data, "draw_remaining");
        // secondsLeft only matters while waiting for the draw, so it is kept at 0 during betting.
        secondsLeft = betting ? 0 : Math.max(0, sec);
        bettingPhase = betting;
        long epochNow = System.currentTimeMillis() / 1000;
        // Example: epoch second 1000 with 12 seconds remaining gives a deadline of 1012, and a
        // tick at 1005 shows 7.
        deadlineSeconds = (int) epochNow + Math.max(0, sec);
        updateCountdownText();

        // The spoken prompt uses the remaining seconds from this reply, while the on-screen text
        // keeps counting down from the deadline.
        if (betting) {
            if (roundNo != lastBetRound) {
                lastBetRound = roundNo;
                if (!firstUpdate) {
                    speak("下注时间，开局还剩"
                            + Math.max(0, sec) + "秒");
                }
            }
        } else {
            if (roundNo != lastResultRound) {
                lastResultRound = roundNo;
                if (!firstUpdate) {
                    // Uses the first non-betting reply seen for this round; if it has no result
                    // object, the result is spoken as "已开奖".
                    showResult(data, roundNo);
                }
            }
        }

        firstUpdate = false;
    }

    /**
     * Text-to-speech errors are swallowed so that announcing cannot break the polling callbacks.
     */
    private void speak(String text) {
        try {
            TtsManager tts = TtsManager.getInstance(activity);
            tts.speakQueued(text);
        } catch (Exception ignored) {
        }
    }

    /**
     * The listener's name, if a listener is set, is used even for gold sessions; the balance line
     * instead uses getCoinLabel, which depends on coinType.
     */
    private String getCoinName() {
        if (resultListener != null) {
            return resultListener.getCoinName();
        }
        return "银两";
    }

    /** 刷新下注 / 等待开奖倒计时文字，每秒调用。 */
    private void updateCountdownText() {
        if (statusView == null || deadlineSeconds <= 0) {
            return;
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        int remain = Math.max(0, deadlineSeconds - now);
        if (bettingPhase) {
            statusView.setText(String.format(Locale.CHINA, "下注时间，开局还剩 %d 秒", remain));
            statusView.setTextColor(0xFF7CFC9B);
        } else {
            statusView.setText(String.format(Locale.CHINA, "等待开奖，剩 %d 秒", remain));
            statusView.setTextColor(0xFFFFB74D);
        }
    }

    /**
     * Only bets with settled == 1 count. A won bet adds payout minus amount and a lost bet
     * subtracts its amount. Example: a 100 bet that won with payout 300 and a lost 50 bet give 200
     * - 50 = 150, which is spoken as a win. With no settled bets, the round is spoken as "no bet".
     */
    private void showResult(JsonObject data, int drawnRound) {
        JsonObject result = data.has("result") && data.get("result").isJsonObject()
                ? data.getAsJsonObject("result") : null;
        String resultText = result != null ? formatResult(result) : "已开奖";

        JsonArray myBets = data.has("my_bets") && data.get("my_bets").isJsonArray()
                ? data.getAsJsonArray("my_bets") : null;

        boolean settled = false;
        long net = 0;
        if (myBets != null) {
            for (int i = 0; i < myBets.size(); i++) {
                JsonObject bet = myBets.get(i).getAsJsonObject();
                if (JsonUtils.getInt(bet, "settled") != 1) {
                    continue;
                }
                settled = true;
                long amount = JsonUtils.getLongOrDefault(bet, "amount", 0L);
                long payout = JsonUtils.getLongOrDefault(bet, "payout", 0L);
                boolean won = bet.has("win") && bet.get("win").isJsonPrimitive()
                        && bet.get("win").getAsBoolean();
                net += won ? payout - amount : -amount;
            }
        }

        if (!settled) {
            notifyFruitLights(result, -1);
            speak("本期开出" + resultText + "。你没有下注。");
            return;
        }

        // winState is 1 only for a positive net; a net of zero or less reports 0.
        notifyFruitLights(result, net > 0 ? 1 : 0);
        boolean won = net > 0;
        final String resultMsg;
        if (won) {
            resultMsg = "本期开出" + resultText + "，你赢了"
                    + JsonUtils.toChineseNumber(net) + getCoinName() + "。";
        } else if (net < 0) {
            resultMsg = "本期开出" + resultText + "，你输了"
                    + JsonUtils.toChineseNumber(-net) + getCoinName() + "。";
        } else {
            resultMsg = "本期开出" + resultText + "，你" + getCoinName() + "不变。";
        }
        // A net of zero is spoken at once, with no win or lose sound.
        if (net == 0) {
            speak(resultMsg);
            return;
        }
        // The message is spoken from the sound's completion callback, so the effect plays before
        // the speech.
        playDrawSound(won, () -> showMessage(resultMsg));
    }

    /**
     * Fires only for the fruit game with a listener. A missing result gives light 0, and any light
     * outside 1–24 skips the callback. Any exception while reading lights_on is swallowed, and the
     * callback is then skipped.
     */
    private void notifyFruitLights(JsonObject result, int winState) {
        if (!"fruit".equals(gameType) || resultListener == null) {
            return;
        }
        try {
            int light = result != null ? JsonUtils.getInt(result, "light") : 0;
            if (light < 1 || light > 24) {
                return;
            }
            List<Integer> lightsOn = new ArrayList<>();
            if (result != null && result.has("lights_on") && result.get("lights_on").isJsonArray()) {
                JsonArray arr = result.getAsJsonArray("lights_on");
                for (JsonElement el : arr) {
                    lightsOn.add(el.getAsInt());
                }
            }
            resultListener.onFruitLights(light, lightsOn, winState);
        } catch (Exception ignored) {
        }
    }

    /**
     * The sound is picked per game, and any game other than zodiac or turntable uses the default
     * pair. When the bet sound preference is off, onDone runs at once so the message is still
     * spoken.
     */
    private void playDrawSound(boolean won, Runnable onDone) {
        KaixinApplication.logTrace("DRAW_SFX game=" + gameType + " win=" + won);
        int resId;
        if ("zodiac".equals(gameType)) {
            resId = won ? EventCodes.ZODIAC_WIN : EventCodes.ZODIAC_LOSE;
        } else if ("turntable".equals(gameType)) {
            resId = won ? EventCodes.TURNTABLE_WIN : EventCodes.TURNTABLE_LOSE;
        } else {
            resId = won ? EventCodes.DEFAULT_WIN : EventCodes.DEFAULT_LOSE;
        }
        if (!Prefs.getBetSfxAudible(activity)) {
            onDone.run();
            return;
        }
        SoundEffectPlayer.playSound(activity, resId, onDone);
    }

    private String getCoinLabel() {
        return "gold".equals(coinType) ? "金币" : "银两";
    }

    private String formatResult(JsonObject result) {
        return HallRecordsActivity.describeResult(gameType, result);
    }

    /**
     * Any game type other than turntable or fruit is named as the zodiac game.
     */
    private String getGameName() {
        if ("turntable".equals(gameType)) {
            return "欢乐大转盘";
        }
        if ("fruit".equals(gameType)) {
            return "水果机";
        }
        return "五行生肖";
    }

    /**
     * Expects the content root to be a LinearLayout; any other root leaves both overlay views
     * null. An existing history button from the layout is reused, and otherwise a new one is
     * appended at the bottom.
     */
    private void createOverlayViews() {
        try {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null || content.getChildCount() == 0) {
                return;
            }
            View root = content.getChildAt(0);
            if (!(root instanceof LinearLayout)) {
                return;
            }
            LinearLayout rootLayout = (LinearLayout) root;

            balanceView = new TextView(activity);
            balanceView.setText("玩家" + getCoinLabel() + " …");
            balanceView.setTextSize(16);
            balanceView.setTextColor(0xFFFFFFFF);
            balanceView.setBackgroundColor(0xFF241F33);
            balanceView.setPadding(24, 12, 24, 4);
            balanceView.setFocusable(true);

            statusView = new TextView(activity);
            statusView.setText("正在连接大厅……");
            statusView.setTextSize(15);
            statusView.setTextColor(0xFFFFD27A);
            statusView.setBackgroundColor(0xFF241F33);
            statusView.setPadding(24, 4, 24, 14);
            statusView.setFocusable(true);

            // With two or more children, the lines go just below the first child. Example: with
            // three children, balance goes to index 1, status to 2, and the old second child moves
            // to 3.
            int insertIndex = rootLayout.getChildCount() >= 2 ? 1 : 0;
            rootLayout.addView(balanceView, insertIndex);
            rootLayout.addView(statusView, insertIndex + 1);

            Button loadBtn = activity.findViewById(R.id.load_history_btn);
            if (loadBtn != null) {
                loadBtn.setVisibility(View.VISIBLE);
            } else {
                loadBtn = new Button(activity);
                loadBtn.setText("系统开奖记录");
                loadBtn.setTextSize(15);
                loadBtn.setTextColor(0xFFFFFFFF);
                loadBtn.setBackgroundTintList(
                        ColorStateList.valueOf(0xFF2E2940));
                loadBtn.setPadding(24, 14, 24, 14);
                rootLayout.addView(loadBtn);
            }
            loadBtn.setOnClickListener(v -> openRecords(v));
        } catch (Exception e) {
            // Only statusView is cleared here, so balanceView can stay set if the exception came
            // after it was created.
            statusView = null;
        }
    }

    public void start() {
        // Removing the callback first keeps repeated start() calls from running two poll loops.
        mainHandler.removeCallbacks(pollBalance);
        mainHandler.post(pollBalance);
        if (!countdownRunning) {
            countdownRunning = true;
            tickHandler.post(countdownTick);
        }
    }

    /**
     * Requests already in flight are not cancelled, so a reply that arrives after stop() still
     * updates the views and can still speak.
     */
    public void stop() {
        mainHandler.removeCallbacks(pollBalance);
        countdownRunning = false;
        tickHandler.removeCallbacks(countdownTick);
    }

    /**
     * Returns null during betting. Otherwise it uses secondsLeft from the last reply rather than
     * the live countdown; for example, 8 gives "…约 8 秒后统一开奖…".
     */
    public String getWaitingMessage() {
        if (!betting) {
            return "现在是等待开奖时间" + (secondsLeft > 0 ? "约 " + secondsLeft + " 秒后" : "")
                    + "统一开奖，开奖后下一期再下注";
        }
        return null;
    }

    public long getMinBet() {
        return minBet;
    }

    public long getMaxBet() {
        return maxBet;
    }

    /**
     * Returns the array held from the last round reply, not a copy.
     */
    public JsonArray getMyBets() {
        return myBets == null ? new JsonArray() : myBets;
    }

    /**
     * This is 0 before the first round reply and when a reply has no round number.
     */
    public int getRoundNo() {
        return roundNo;
    }
}
