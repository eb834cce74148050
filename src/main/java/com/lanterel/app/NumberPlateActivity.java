/*
 * Runs the number-plate betting screen. It polls the current round once per second and on every
 * websocket update message, shows the phase, countdown, balance, last result and the player's
 * bets, places a bet as soon as a choice is tapped, and speaks draw and settlement results aloud.
 * fetchRound sends the request, and applyRoundState drops stale responses, refreshes the views and
 * decides what to announce. Announcing a draw waits for the table-start sound callback. A set of
 * round-number fields ties each prompt and announcement to a round not yet handled, and the first
 * accepted response only records those rounds without speaking.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
 * 数字盘游戏界面。
 *
 * <p>功能：轮询当前期信息、下注，并播报开奖与结算结果。</p>
 */
public class NumberPlateActivity extends AppCompatActivity {

    /**
     * Set in onCreate before polling starts; the token is the auth header built by JsonUtils and
     * is sent with every request.
     */
    private ApiService apiService;
    private String token;
    private SoundManager soundManager;

    private TextView phaseText;
    private TextView balanceText;
    private TextView lastResultText;
    private TextView myBetsText;
    private TextView countdownText;
    private EditText amountInput;
    private Button historyButton;

    /**
     * Indices 0–3 hold big, small, odd and even, and indices 4–13 hold the number buttons 0–9;
     * selectOption walks all of them to reset the tint.
     */
    private Button[] optionButtons = new Button[14];
    /**
     * Highest round whose betting prompt has been spoken, so each poll during one betting phase
     * doesn't repeat it.
     */
    private int lastNoticeRound = -1;
    /**
     * Round whose drawing phase has already started the table sound; a new sound starts only when
     * the drawn round number differs from this.
     */
    private int drawingRound = -1;
    /**
     * Highest round already announced, or marked as handled on the first load; the my_last path
     * announces only rounds above it.
     */
    private int settledRound = -1;
    private int lastMyRound = -1;
    /**
     * False from the moment a draw is detected until the table-start sound calls back; the my_last
     * settlement path waits while it is false.
     */
    private boolean resultReady = true;
    /**
     * latestRound and latestDrawing form the newest accepted (round, phase) pair, which orders the
     * responses that may arrive out of order.
     */
    private int latestRound = -1;
    private int latestDrawing = -1;
    /**
     * Together with lastRequestTime, this throttles fetchRound so the one-second polls don't pile
     * up requests.
     */
    private boolean requestInFlight = false;
    private long lastRequestTime = 0;
    /**
     * selectedChoice is the currently highlighted option, while lastChoice and lastBetAmount are
     * set only after a successful bet, for the repeat button.
     */
    private String selectedChoice = null;
    private String lastChoice = null;
    private long lastBetAmount = 0;
    /**
     * Defaults used until the first accepted response, after which each response overwrites these
     * from the server or falls back to the same defaults.
     */
    private long minBet = 1;
    private long maxBet = 100000;
    private int oddsSimple = 1;
    private int oddsNumber = 8;

    /**
     * Only "gold" or "silver"; onCreate maps any other intent extra to silver. It picks the
     * currency words and is sent with the round and bet requests.
     */
    private String coinType = "silver";
    private boolean firstUpdate = true;
    /**
     * Epoch seconds, compared against the current time divided by 1000.
     */
    private int countdownEnd = 0;
    private boolean betting = true;
    private boolean running = false;

    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Ticks once a second while running is true; the first tick is scheduled one second after
     * onCreate.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            updateCountdown();
            if (running) {
                countdownHandler.postDelayed(this, 1000);
            }
        }
    };

    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself unconditionally, so only removeCallbacks in onDestroy stops it;
     * fetchRound decides whether a request is really sent.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            fetchRound();
            pollHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Called when the table-start sound finishes; it unblocks the my_last path and then tries to
     * announce the round captured when the draw was detected.
     */
    private void deferShowResult(JsonObject round, int roundNo) {
        resultReady = true;
        showPendingResult(round, roundNo);
    }

    /**
     * Works on the response captured at draw time. If any bet in my_bets still has settled == 0,
     * it returns without speaking or touching settledRound, so a later poll's my_last data can
     * announce instead. For example, [{settled:1},{settled:0}] stays silent. With no bets, it
     * speaks only the number and the system result.
     */
    private void showPendingResult(JsonObject round, int roundNo) {
        int number = JsonUtils.getIntOrDefault(round, "number", -1);
        long systemNet = JsonUtils.getLong(round, "round_system_net");
        JsonArray rec = round.has("my_bets") && round.get("my_bets").isJsonArray() ? round.getAsJsonArray("my_bets") : null;
        if (rec != null && rec.size() > 0) {
            boolean all = true;
            for (JsonElement e : rec) {
                if (e.isJsonObject() && JsonUtils.getInt(e.getAsJsonObject(), "settled") == 0) {
                    all = false;
                    break;
                }
            }
            // 仍有未结算的押注时不播报
            if (!all) return;
            settledRound = roundNo;
            showSettlement(rec, number, systemNet);
        } else {
            settledRound = roundNo;
            String sysText = systemResult(systemNet);
            TtsManager.getInstance(this).speakNow("本期开点数是" + number + (sysText.isEmpty() ? "。" : "，" + sysText + "。"));
        }
    }

    /**
     * Number choices are "n" followed by digits, so "n7" becomes 数字7. An unparsable tail such as
     * "nx" falls through and returns the raw code, and null returns "".
     */
    private String choiceLabel(String choice) {
        if (choice == null) return "";
        switch (choice) {
            case "big":   return "大";
            case "small": return "小";
            case "odd":   return "单";
            case "even":  return "双";
            default:
                if (choice.startsWith("n") && choice.length() > 1) {
                    try {
                        int n = Integer.parseInt(choice.substring(1));
                        return "数字" + n;
                    } catch (Exception ignored) {}
                }
                return choice;
        }
    }

    /**
     * Gold uses the same word in both helpers; silver uses 两 after amounts but 银两 as the balance
     * label.
     */
    private String currencyName() {
        return "gold".equals(coinType) ? "金币" : "两";
    }

    private String balanceUnit() {
        return "gold".equals(coinType) ? "金币" : "银两";
    }

    /**
     * The player's net sums payout minus stake for each bet with win == 1 and subtracts the stake
     * otherwise. For example, 100 staked with a payout of 200 plus a 50 loss gives +100 − 50 =
     * +50, spoken as a win of 50. Non-object elements are skipped, and the settled flag is not
     * checked here.
     */
    private void showSettlement(JsonArray myBets, int number, long systemNet) {
        long playerNet = 0;
        for (JsonElement el : myBets) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            long bet = JsonUtils.getLong(o, "bet");
            int win = JsonUtils.getInt(o, "win");
            long payout = JsonUtils.getLong(o, "payout");
            if (win == 1) {
                playerNet += payout - bet;
            } else {
                playerNet -= bet;
            }
        }

        String sysText = systemResult(systemNet);
        StringBuilder msg = new StringBuilder();
        msg.append("本期开点数是").append(number);
        if (!sysText.isEmpty()) {
            msg.append("，").append(sysText);
        }

        if (playerNet > 0) {
            msg.append("，你赢了").append(JsonUtils.toChineseNumber(playerNet)).append(currencyName()).append("。");
        } else if (playerNet < 0) {
            msg.append("，你输了").append(JsonUtils.toChineseNumber(Math.abs(playerNet))).append(currencyName()).append("。");
        } else {
            msg.append("，你").append(balanceUnit()).append("不变。");
        }

        TtsManager.getInstance(this).speakNow(msg.toString());
    }


    private String systemResult(long systemNet) {
        return systemResultText(systemNet);
    }

    /**
     * A positive value means the system won; a negative value is negated so the spoken amount is
     * always positive.
     */
    private String systemResultText(long systemNet) {
        if (systemNet > 0) {
            return "系统赢了" + JsonUtils.toChineseNumber(systemNet) + currencyName();
        } else if (systemNet < 0) {
            return "系统输了" + JsonUtils.toChineseNumber(-systemNet) + currencyName();
        } else {
            return "系统不赢不输";
        }
    }

    /**
     * A one-off request, separate from polling. Each record object becomes one line with its round
     * and number, and the lines are shown in a dialog.
     */
    private void loadHistory() {
        apiService.gameNumberPlateHistory(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(NumberPlateActivity.this, "加载失败");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                JsonArray records = data.has("records") && data.get("records").isJsonArray()
                        ? data.getAsJsonArray("records") : null;
                List<String> lines = new ArrayList<>();
                if (records != null) {
                    for (JsonElement el : records) {
                        if (!el.isJsonObject()) continue;
                        JsonObject r = el.getAsJsonObject();
                        lines.add("第 " + JsonUtils.getInt(r, "round_no") + " 期：开 "
                                + JsonUtils.getInt(r, "number"));
                    }
                }
                // Keeps the dialog from opening empty when the server returns no records.
                if (lines.isEmpty()) lines.add("暂无开奖记录");
                StringBuilder sb = new StringBuilder();
                for (String l : lines) sb.append(l).append("\n");
                new androidx.appcompat.app.AlertDialog.Builder(NumberPlateActivity.this)
                        .setTitle("近 50 期开奖记录")
                        .setMessage(sb.toString().trim())
                        .setPositiveButton("关闭", null)
                        .show();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtil.showToast(NumberPlateActivity.this, "网络错误：" + t.getMessage());
                }
            }
        });
    }

    /**
     * While a request is pending, calls are skipped until 2.5 s have passed since the last send,
     * and then another request goes out anyway. For example, a request sent at t=0 with no reply
     * causes the polls at 1 s and 2 s to skip, and the one at 3 s to send. Duplicate replies are
     * filtered by applyRoundState.
     */
    private void fetchRound() {
        long now = System.currentTimeMillis();
        // 上一个请求未返回且不足 2.5 秒时跳过
        if (requestInFlight && now - lastRequestTime < 2500) return;
        requestInFlight = true;
        lastRequestTime = now;
        apiService.gameNumberPlateRound(token, coinType).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                requestInFlight = false;
                // A failed or unsuccessful response still clears the in-flight flag but leaves the
                // screen state unchanged.
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) return;
                applyRoundState(JsonUtils.getDataObject(response.body()));
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                requestInFlight = false;
            }
        });
    }

    /**
     * Runs on the main thread from the Retrofit callback; round is also captured by the sound
     * callback, so it is read again after a delay.
     */
    private void applyRoundState(JsonObject round) {
        String phase = JsonUtils.getStringField(round, "phase");
        int betEnd = JsonUtils.getInt(round, "bet_end");
        int drawEnd = JsonUtils.getInt(round, "draw_end");
        int roundNo = JsonUtils.getInt(round, "round_no");
        // The phase is encoded as 0 or 1 so that, within one round, a drawing state ranks after a
        // betting state.
        int drawing = "drawing".equals(phase) ? 1 : 0;
        // 忽略比已处理状态更旧的响应
        if (roundNo > 0) {
            if (roundNo < latestRound || (roundNo == latestRound && drawing < latestDrawing)) {
                return;
            }
            latestRound = roundNo;
            latestDrawing = drawing;
        }
        minBet = JsonUtils.getLongOrDefault(round, "min_bet", 1);
        maxBet = JsonUtils.getLongOrDefault(round, "max_bet", 100000);
        oddsSimple = JsonUtils.getIntOrDefault(round, "odds_simple", 1);
        oddsNumber = JsonUtils.getIntOrDefault(round, "odds_number", 8);
        // A missing balance gives −1 and leaves the balance view as it was.
        long bal = JsonUtils.getLongOrDefault(round, "balance", -1);
        if (bal >= 0) {
            String unit = balanceUnit();
            balanceText.setText(unit + " " + JsonUtils.toChineseNumber(bal));
        }

        int number = JsonUtils.getIntOrDefault(round, "number", -1);
        int ron = JsonUtils.getInt(round, "round_no");

        JsonObject last = round.has("last") && round.get("last").isJsonObject() ? round.getAsJsonObject("last") : null;
        if (last != null && JsonUtils.getIntOrDefault(last, "number", -1) >= 0) {
            lastResultText.setText("上一期开出：" + JsonUtils.getInt(last, "number"));
            lastResultText.setVisibility(View.VISIBLE);
        } else {
            lastResultText.setVisibility(View.GONE);
        }

        // Opening the screen in the middle of a draw marks that round as drawn and settled, so its
        // result is not replayed.
        if (firstUpdate && number >= 0 && "drawing".equals(phase)) {
            drawingRound = ron;
            if (ron > settledRound) settledRound = ron;
        }

        // On later updates, the first drawing response with a number for a new round starts the
        // table sound, and the announcement follows in its callback.
        if (!firstUpdate && number >= 0 && ron != drawingRound) {
            if ("drawing".equals(phase)) {
                drawingRound = ron;
                resultReady = false;
                soundManager.playTableStart(() -> deferShowResult(round, ron));
            }
        }

        if ("betting".equals(phase)) {
            betting = true;
            countdownEnd = betEnd;
            phaseText.setText("下注进行中");
            phaseText.setTextColor(0xFF66BB6A);
            // Spoken once per round and never on the first update. The remaining time is bet_end
            // minus the current second, floored at 0.
            if (!firstUpdate && ron > lastNoticeRound) {
                lastNoticeRound = ron;
                int sec = Math.max(0, betEnd - (int)(System.currentTimeMillis() / 1000));
                TtsManager.getInstance(this).speakQueued("下注时间，开局还剩" + sec + "秒");
            }
        } else {
            betting = false;
            // Outside betting, the countdown runs to draw_end and is labelled as time until the
            // next round.
            countdownEnd = drawEnd;
            if (number >= 0) {
                phaseText.setText(String.format(Locale.CHINA, "本期开出 %d", number));
            } else {
                phaseText.setText("开奖展示");
            }
            phaseText.setTextColor(0xFFFFB74D);
        }
        // Refreshes the countdown at once instead of waiting up to a second for the next tick.
        updateCountdown();

        JsonArray rawBets = round.has("my_bets") && round.get("my_bets").isJsonArray()
                ? round.getAsJsonArray("my_bets") : null;
        // Each bet shows as still settling until settled is non-zero, then as a win with its
        // payout or as not won.
        if (rawBets != null && rawBets.size() > 0) {
            StringBuilder sb = new StringBuilder("我的押注：\n");
            for (JsonElement be : rawBets) {
                if (!be.isJsonObject()) continue;
                JsonObject b = be.getAsJsonObject();
                String lab = JsonUtils.getStringField(b, "choice_label");
                long bet = JsonUtils.getLong(b, "bet");
                int settledFlag = JsonUtils.getInt(b, "settled");
                int win = JsonUtils.getInt(b, "win");
                String status;
                if (settledFlag == 0) status = "（结算中）";
                else if (win == 1) status = "中 " + JsonUtils.toChineseNumber(JsonUtils.getLong(b, "payout")) + " " + currencyName();
                else status = "未中";
                sb.append("· ").append(lab).append(" ").append(JsonUtils.toChineseNumber(bet)).append(" ")
                        .append(currencyName()).append(" ").append(status).append("\n");
            }
            myBetsText.setText(sb.toString().trim());
        } else {
            myBetsText.setText("暂无");
        }

        JsonObject myLast = round.has("my_last") && round.get("my_last").isJsonObject()
                ? round.getAsJsonObject("my_last") : null;
        // The first update only records the round. Later, a newer my_last round that equals the
        // drawn round, is above settledRound and arrives after the sound finished is announced
        // from my_last's bets. This covers the case where showPendingResult stayed silent because
        // bets were still unsettled.
        if (myLast != null && myLast.has("round_no")) {
            int myRound = JsonUtils.getInt(myLast, "round_no");
            if (firstUpdate) {
                lastMyRound = myRound;
            } else if (myRound > lastMyRound) {
                lastMyRound = myRound;
                if (myRound == drawingRound && myRound > settledRound && resultReady) {
                    JsonArray rec = myLast.has("bets") && myLast.get("bets").isJsonArray()
                            ? myLast.getAsJsonArray("bets") : new JsonArray();
                    int statNum = JsonUtils.getIntOrDefault(myLast, "number", -1);
                    settledRound = myRound;
                    showSettlement(rec, statNum, JsonUtils.getLong(round, "round_system_net"));
                }
            }
        }
        // Cleared only by a response that passes the staleness check; dropped responses leave it
        // set.
        firstUpdate = false;
    }

    /**
     * Clamps a past deadline to 0. For example, with countdownEnd 1000 and now 995, it shows 5
     * seconds.
     */
    private void updateCountdown() {
        long now = System.currentTimeMillis() / 1000;
        int remain = (int) (countdownEnd - now);
        if (remain < 0) remain = 0;
        if (betting) {
            countdownText.setText("剩余 " + remain + "秒");
        } else {
            countdownText.setText("距下期 " + remain + "秒");
        }
    }

    /**
     * Stops any previous client before creating a new one. Each numberplate_update message
     * triggers fetchRound, which is still subject to the throttle.
     */
    private void connectSocket() {
        if (socketClient != null) socketClient.stop();
        socketClient = new GameWebSocketClient(this, "numberplate", null, coinType);
        socketClient.setUpdateListener((type, data) -> {
            if ("numberplate_update".equals(type)) {
                fetchRound();
            }
        });
        socketClient.connect();
    }

    private GameWebSocketClient socketClient;

    /**
     * Checks in order: a choice is selected, the field parses as a long (empty text fails), and
     * minBet ≤ amount ≤ maxBet. Each failure shows a toast and sends nothing.
     */
    private void placeBet() {
        if (selectedChoice == null) {
            ToastUtil.showToast(this, "请先选择押注项");
            return;
        }
        String input = amountInput.getText().toString().trim();
        long amount;
        try {
            amount = Long.parseLong(input);
        } catch (NumberFormatException e) {
            ToastUtil.showToast(this, "请输入有效的下注金额");
            return;
        }
        if (amount < minBet) {
            ToastUtil.showToast(this, "单次下注不能低于 " + minBet + " " + balanceUnit());
            return;
        }
        if (amount > maxBet) {
            ToastUtil.showToast(this, "单次下注不能超过 " + maxBet + " " + balanceUnit());
            return;
        }

        // Captured so the spoken confirmation and the repeat record use the choice that was
        // actually sent, even if the selection changes before the reply.
        final String choice = selectedChoice;
        JsonObject body = new JsonObject();
        body.addProperty("choice", choice);
        body.addProperty("bet", amount);
        body.addProperty("coin_type", coinType);

        apiService.gameNumberPlateBet(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data != null && JsonUtils.isSuccess(data)) {
                    JsonObject d = JsonUtils.getDataObject(data);
                    long bal = JsonUtils.getLongOrDefault(d, "balance", 0);
                    // Takes the new balance from the bet reply, defaulting to 0 if the field is
                    // absent, without waiting for the next poll.
                    balanceText.setText(balanceUnit() + " " + JsonUtils.toChineseNumber(bal));
                    // 播报下注成功
                    TtsManager.getInstance(NumberPlateActivity.this)
                            .speakQueued("你已成功下注，压" + choiceLabel(choice)
                                    + "，" + JsonUtils.toChineseNumber(amount) + " " + currencyName());
                    lastChoice = choice;
                    lastBetAmount = amount;
                    // Refreshes the round at once so the new bet appears in the bet list.
                    fetchRound();
                } else {
                    ToastUtil.showToast(NumberPlateActivity.this, JsonUtils.parseErrorMessage(data));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(NumberPlateActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Views are bound before polling, the countdown and the socket start, because their callbacks
     * write to those views. The poll runs immediately, while the countdown starts after one
     * second.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_plate);

        apiService = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);
        soundManager = SoundManager.getInstance(this);

        String ct = getIntent().getStringExtra("coin_type");
        coinType = "gold".equals(ct) ? "gold" : "silver";

        phaseText = findViewById(R.id.phaseText);
        balanceText = findViewById(R.id.balanceText);
        lastResultText = findViewById(R.id.lastResultText);
        myBetsText = findViewById(R.id.myBetsText);
        countdownText = findViewById(R.id.countdownText);
        amountInput = findViewById(R.id.amountInput);
        historyButton = findViewById(R.id.historyButton);
        findViewById(R.id.exitButton).setOnClickListener(this::onExitClicked);

        optionButtons[0] = findViewById(R.id.bigButton);
        optionButtons[1] = findViewById(R.id.smallButton);
        optionButtons[2] = findViewById(R.id.oddButton);
        optionButtons[3] = findViewById(R.id.evenButton);
        // numIds and numChoices are parallel, so index i pairs a button with the code "n" + i.
        final int[] numIds = {
            R.id.number0Button, R.id.number1Button, R.id.number2Button,
            R.id.number3Button, R.id.number4Button, R.id.number5Button,
            R.id.number6Button, R.id.number7Button, R.id.number8Button,
            R.id.number9Button
        };
        final String[] numChoices = {"n0","n1","n2","n3","n4","n5","n6","n7","n8","n9"};
        for (int i = 0; i < 10; i++) {
            final Button btn = findViewById(numIds[i]);
            optionButtons[4 + i] = btn;
            final int idx = i;
            btn.setOnClickListener(v -> onOptionClicked(numChoices, idx, btn, v));
        }

        // Big and odd bind inline lambdas, while small and even go through method references; all
        // four end in selectOption.
        optionButtons[0].setOnClickListener(v -> selectOption("big", optionButtons[0]));
        optionButtons[1].setOnClickListener(this::onSmallClicked);
        optionButtons[2].setOnClickListener(v -> selectOption("odd", optionButtons[2]));
        optionButtons[3].setOnClickListener(this::onEvenClicked);

        historyButton.setOnClickListener(v -> loadHistory());
        findViewById(R.id.repeatButton).setOnClickListener(this::onRepeatClicked);

        running = true;
        countdownHandler.postDelayed(countdownTask, 1000);
        pollHandler.postDelayed(pollTask, 0);
        connectSocket();
    }

    /**
     * Clearing running and removing both callbacks stops the two loops. Network callbacks that are
     * already pending return early through their isDestroyed checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
        countdownHandler.removeCallbacks(countdownTask);
        pollHandler.removeCallbacks(pollTask);
        if (socketClient != null) socketClient.stop();
    }

    private void onOptionClicked(String[] choices, int idx, Button btn, View v) { selectOption(choices[idx], btn); }
    private void onSmallClicked(View v) { selectOption("small", optionButtons[1]); }
    private void onEvenClicked(View v) { selectOption("even", optionButtons[3]); }
    private void onRepeatClicked(View v) { repeatLastBet(); }
    private void onExitClicked(View v) { confirmExit(); }

    /**
     * Tapping an option highlights it and immediately calls placeBet, so every tap with a valid
     * amount sends a bet. Null slots in the button array are skipped when resetting tints.
     */
    private void selectOption(String choice, Button btn) {
        selectedChoice = choice;
        for (Button b : optionButtons) {
            if (b != null) b.setBackgroundTintList(getColorStateList(ResourceIds.secondaryResId));
        }
        btn.setBackgroundTintList(getColorStateList(ResourceIds.primaryResId));
        placeBet();
    }

    private void onExitConfirmed(DialogInterface d, int w) { finish(); }

    /**
     * The back key also routes here, so the screen closes only through the dialog's exit button.
     */
    private void confirmExit() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("退出数字盘")
            .setMessage("确定要退出数字盘游戏吗？")
            .setPositiveButton("退出", this::onExitConfirmed)
            .setNegativeButton("取消", null)
            .show();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Needs a previous successful bet. It writes the amount back into the field because placeBet
     * reads the amount from there and rechecks it against the current limits.
     */
    private void repeatLastBet() {
        if (lastChoice == null || lastBetAmount <= 0) {
            ToastUtil.showToast(this, "还没有上一局的下注记录，请先点押注项下注");
            TtsManager.getInstance(this).speakQueued("还没有上一局的下注记录，请先点押注项下注");
            return;
        }
        selectedChoice = lastChoice;
        amountInput.setText(String.valueOf(lastBetAmount));
        TtsManager.getInstance(this).speakQueued("继续相同下注");
        placeBet();
    }

    /**
     * Sets the music scene on every return to the foreground, not only on first launch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BackgroundMusicManager.get(this).setScene("bet");
    }
}
