/*
 * Runs the fruit-machine betting screen in one of two modes. It loads the gate and light
 * configuration from the server, builds one button per gate, and collects at most one positive bet
 * per gate each round. In solo mode the bet response carries the draw, which is animated on the
 * wheel, followed by a win or lose clip and then the status text. In hall mode only the bets are
 * posted, and the draw arrives later through the hall session listener. Several lists indexed by
 * gate position share state, and a single `spinning` flag blocks new input while a round is in
 * flight.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity owns all round state itself; nothing is saved across recreation, so a new instance
 * reloads configuration and starts with empty bets.
 */
public class FruitMachineActivity extends AppCompatActivity {
    /**
     * Built once in onCreate; every request below passes `authHeader` explicitly rather than
     * relying on the client.
     */
    private ApiService apiService;
    /**
     * If this is empty, onCreate finishes the activity before any request is sent.
     */
    private String authHeader;
    /**
     * Starts as silver and switches to gold only when the intent extra is exactly "gold"; it is
     * sent with the info, bet and record requests.
     */
    private String coinType = "silver";
    /**
     * Used in every displayed and spoken amount, and swapped into the rules text when it differs
     * from the silver name.
     */
    private String coinName = "银两";
    /**
     * Set to true when a submission starts. It is cleared on a failed submit, on a successful hall
     * submit, or by setStatus once a solo result has been shown. Clear, gate taps, records, repeat
     * and submit all return early while it is true.
     */
    private boolean spinning = false;
    private TextView statusView;
    private TextView hallHint;
    private TextView balanceView;
    private FruitWheelView wheelView;
    private GridLayout betGrid;
    private Button backButton;
    private Button clearButton;
    private Button startButton;
    private Button repeatButton;
    private Button recordsButton;
    private Button helpButton;

    /**
     * Parallel lists in the order of the config "gates" array: key, display name, hint, button and
     * bet all share one index after rebuildGates.
     */
    private final List<String> gateKeys = new ArrayList<>();
    private final List<String> gateNames = new ArrayList<>();
    /**
     * After applyGateConfig these always hold 24 entries, with index = light id - 1.
     */
    private final List<String> lightPrizes = new ArrayList<>();
    private final List<String> lightPrizeHints = new ArrayList<>();
    /**
     * One text per gate built from its big and small multiples, shown on the button whenever that
     * gate has no bet.
     */
    private final List<String> gateHints = new ArrayList<>();
    private final List<Button> gateButtons = new ArrayList<>();
    /**
     * A value of 0 means no bet on that gate; the list is resized only in rebuildGates, so
     * clearing sets zeros instead of removing entries.
     */
    private final List<Long> bets = new ArrayList<>();
    /**
     * Copy of the bets from the last submission the server accepted; repeatLastBet replays it.
     */
    private final List<Long> lastBets = new ArrayList<>();
    /**
     * Defaults that are replaced by the config response; a maxBet of 0 or less turns off the upper
     * limit in submitBets.
     */
    private long minBet = 1;
    private long maxBet = 10000;

    /**
     * Non-null only when the intent asks for hall mode; submitBets and the lifecycle methods
     * branch on it.
     */
    private HallSession hallGame;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both belong to the single result clip in flight; the finish runnable in playResultThenShow
     * or onDestroy resets them to null.
     */
    private MediaPlayer sfxPlayer;
    private Runnable timeoutRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fruit);

        apiService = ApiClient.get().create(ApiService.class);
        // Views are looked up before the login check, so the early finish below never leaves a
        // half-initialised field that a later callback could use.
        authHeader = JsonUtils.buildAuthHeader(this);

        backButton = findViewById(R.id.backButton);
        clearButton = findViewById(R.id.clearButton);
        startButton = findViewById(R.id.startButton);
        repeatButton = findViewById(R.id.repeatButton);
        recordsButton = findViewById(R.id.recordsButton);
        helpButton = findViewById(R.id.helpButton);
        statusView = findViewById(R.id.statusView);
        hallHint = findViewById(R.id.hallHint);
        balanceView = findViewById(R.id.balanceView);
        wheelView = findViewById(R.id.wheelView);
        betGrid = findViewById(R.id.betGrid);

        // Without a login nothing else is set up: no session, listeners or requests.
        if (TextUtils.isEmpty(authHeader)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        TtsManager.getInstance(this); // ensure TTS initialized

        // Any value other than "gold", including a missing extra, keeps the silver defaults.
        String c = getIntent().getStringExtra("coin_type");
        if ("gold".equals(c)) {
            coinType = "gold";
            coinName = "金币";
        }
        boolean hall = getIntent().getBooleanExtra("hall", false);
        if (hall) {
            // In hall mode the session delivers the hall draw through this listener; the activity
            // only renders the lights.
            hallGame = new HallSession(this, "fruit", coinType, authHeader, new HallSession.ResultListener() {
                @Override
                public String getCoinName() { return coinName; }

                @Override
                public void onFruitLights(int prizeLightId, List<Integer> lightsOn, int type) {
                    // With bet sound effects off, the wheel jumps straight to its final state
                    // instead of animating.
                    if (!Prefs.getBetSfxAudible(FruitMachineActivity.this)) {
                        runOnUiThread(() -> wheelView.showResult(prizeLightId, lightsOn));
                        return;
                    }
                    // The duration depends only on type: type 1 gives 4200 + 1750 = 5950 ms, and
                    // any other type gives 2500 + 2930 = 5430 ms.
                    long fireDurMs = type == 1 ? 4200L + 1750L : 2500L + 2930L;
                    runOnUiThread(() -> wheelView.spin(prizeLightId, lightsOn, null, fireDurMs));
                }
            });
            // In hall mode the start button only confirms bets, and the balance view is hidden, so
            // loadBalance is skipped.
            startButton.setText("确认下注");
            balanceView.setVisibility(View.GONE);
        } else {
            loadBalance();
        }

        backButton.setOnClickListener(v -> {
            finish();
        });
        View hallLabel = findViewById(R.id.hallLabel);
        View chatButton = findViewById(R.id.chatButton);
        // Chat and member buttons are shown and wired only in hall mode; otherwise they keep the
        // visibility set in the layout.
        if (hall) {
            hallLabel.setVisibility(View.VISIBLE);
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(v -> ChatLauncher.openRoomChat(this, "bethall_fruit", "水果机大厅·房间聊天"));
        }
        View membersButton = findViewById(R.id.membersButton);
        if (hall) {
            membersButton.setVisibility(View.VISIBLE);
            // The member list path carries the coin type, so silver and gold halls list different
            // rooms.
            membersButton.setOnClickListener(v -> MemberListLauncher.fetchRoomMembers(this, apiService, authHeader, "api/bethall/fruit/members?coin_type=" + coinType, "水果机大厅·房间人员"));
        }
        // Resets every amount to 0 while keeping the list size, so gate indexes stay aligned, then
        // redraws each button so it shows its hint again.
        clearButton.setOnClickListener(v -> {
            if (spinning) return;
            for (int i = 0; i < bets.size(); i++) {
                bets.set(i, 0L);
            }
            for (int i = 0; i < gateButtons.size(); i++) {
                updateGateButton(i);
            }
            statusView.setText("已清空所有下注输入。");
            speak("已清空所有下注输入");
        });
        startButton.setOnClickListener(v -> submitBets());
        repeatButton.setOnClickListener(v -> repeatLastBet());
        recordsButton.setOnClickListener(v -> loadRecords());
        helpButton.setOnClickListener(v -> showRules());
        // Configuration loads last. Until it arrives, `bets` is empty, so submitBets totals 0,
        // which is below the default minimum of 1, and the submission is refused.
        loadConfig();
        KaixinApplication.logTrace("FRUIT_CREATE hall=" + hall);
    }

    /**
     * Chooses the balance endpoint from the coin type. A missing balance reads as -1 and leaves
     * the text unchanged, and network failures are ignored.
     */
    private void loadBalance() {
        if (balanceView == null) return;
        if ("gold".equals(coinType)) {
            loadGoldBalance();
            return;
        }
        apiService.silverBalance(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null) return;
                if (balanceView == null) return;
                JsonObject data = JsonUtils.getDataObject(body);
                // The default of -1 marks a missing field; only a value of 0 or more is shown.
                long balance = JsonUtils.getLongOrDefault(data, "balance", -1);
                if (balance >= 0) {
                    balanceView.setText("当前" + coinName + "：" + JsonUtils.toChineseNumber(balance));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) { }
        });
    }

    private void loadGoldBalance() {
        apiService.goldMe(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null) return;
                if (balanceView == null) return;
                JsonObject data = JsonUtils.getDataObject(body);
                // Unlike the silver path, a missing data object is checked here and treated as -1.
                long balance = data != null ? JsonUtils.getLongOrDefault(data, "balance", -1) : -1;
                if (balance >= 0) {
                    balanceView.setText("当前" + coinName + "：" + JsonUtils.toChineseNumber(balance));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) { }
        });
    }

    /**
     * Reads the gate and light configuration for this coin type and applies it only while the
     * activity is still alive.
     */
    private void loadConfig() {
        apiService.fruitInfo(authHeader, coinType).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) return;
                JsonObject data = JsonUtils.getDataObject(body);
                // A missing "enabled" field counts as enabled; only an explicit false stops setup,
                // which leaves the gates empty.
                if (!JsonUtils.getBooleanOrDefault(data, "enabled", true)) {
                    runOnUiThread(() -> {
                        statusView.setText("水果机暂未开放，请留意后续公告。");
                        speak("水果机暂未开放");
                    });
                    return;
                }
                // The limits are stored before the gates are rebuilt, so they already apply to the
                // first submission.
                minBet = JsonUtils.getLongOrDefault(data, "min_bet", 1);
                maxBet = JsonUtils.getLongOrDefault(data, "max_bet", 10000);
                runOnUiThread(() -> applyGateConfig(data));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(FruitMachineActivity.this, "配置加载失败");
            }
        });
    }

    /**
     * Works in three steps: gates fix the order and names; lights fill 24 label and multiple slots
     * and gather each gate's big and small multiples; those pairs become the gate hints before the
     * buttons are rebuilt.
     */
    private void applyGateConfig(JsonObject data) {
        gateKeys.clear();
        gateNames.clear();
        // A missing or non-array "gates" field leaves the lists empty, and rebuildGates then shows
        // the load-failed hint.
        JsonArray gates = data.has("gates") && data.get("gates").isJsonArray() ? data.getAsJsonArray("gates") : null;
        if (gates != null) {
            for (JsonElement el : gates) {
                JsonObject g = el.getAsJsonObject();
                gateKeys.add(JsonUtils.getStringField(g, "key"));
                gateNames.add(JsonUtils.getStringField(g, "name"));
            }
        }

        lightPrizes.clear();
        lightPrizeHints.clear();
        String[] names = new String[24];
        String[] mults = new String[24];
        List<String[]> big = new ArrayList<>();
        // One pair per gate: slot 0 holds the big multiple (or the labelled multiple of a sizeless
        // light), and slot 1 holds the small multiple.
        for (int i = 0; i < gateKeys.size(); i++) big.add(new String[]{null, null});

        JsonArray lights = data.has("lights") && data.get("lights").isJsonArray() ? data.getAsJsonArray("lights") : null;
        if (lights != null) {
            for (JsonElement el : lights) {
                JsonObject l = el.getAsJsonObject();
                int light = JsonUtils.getInt(l, "light");
                // Ids outside 1 to 24 are skipped, so `light - 1` always falls within the 24-slot
                // arrays.
                if (light < 1 || light > 24) continue;
                // A missing or JSON-null gate becomes an empty string, which takes the no-gate
                // branch below.
                String gateKey = l.has("gate") && !l.get("gate").isJsonNull() ? l.get("gate").getAsString() : "";
                String size = JsonUtils.getStringField(l, "size");
                long mult = JsonUtils.getLong(l, "multiple");
                if (TextUtils.isEmpty(gateKey)) {
                    // Lights without a gate: 9 and 21 are "射灯", the rest "幸运灯".
                    names[light - 1] = (light == 9 || light == 21) ? "射灯" : "幸运灯";
                    mults[light - 1] = "";
                } else {
                    // Size "big" or "small" adds the matching prefix; any other size adds none.
                    String prefix = "big".equals(size) ? "大" : "small".equals(size) ? "小" : "";
                    // gateLabel looks up the names filled in above; a gate key not in the gates
                    // list is shown as the raw key.
                    names[light - 1] = prefix + gateLabel(gateKey);
                    // For example, a multiple of 10 gives "10倍", while 0 or less gives no multiple
                    // text.
                    mults[light - 1] = mult > 0 ? mult + "倍" : "";
                    // Only known gates feed the hints. A big light with multiple 10 and a small
                    // one with 2 give {"10", "2"}, and a sizeless light with 5 gives {"5倍", null}.
                    // When a gate has several lights of one size, the last one read wins.
                    int gi = gateKeys.indexOf(gateKey);
                    if (gi >= 0) {
                        String[] b = big.get(gi);
                        if ("big".equals(size)) b[0] = String.valueOf(mult);
                        else if ("small".equals(size)) b[1] = String.valueOf(mult);
                        else b[0] = mult + "倍";
                    }
                }
            }
        }
        // Slots that no light filled fall back to their number; for example, an unset index 23
        // shows "24" with an empty hint.
        for (int i = 0; i < 24; i++) {
            lightPrizes.add(names[i] != null ? names[i] : String.valueOf(i + 1));
            lightPrizeHints.add(mults[i] != null ? mults[i] : "");
        }

        gateHints.clear();
        for (int i = 0; i < gateKeys.size(); i++) {
            String[] b = big.get(i);
            // With a small multiple the hint joins both values, so {"10", "2"} gives "大10 小2";
            // without one it is slot 0 alone, and with neither it is empty.
            gateHints.add(b[1] == null ? (b[0] != null ? b[0] : "") : ("大" + b[0] + " 小" + b[1]));
        }
        rebuildGates();
    }

    /**
     * Rebuilding drops the buttons and every bet, so bets placed before a reload are lost. An
     * empty gate list stops here and leaves `bets` empty.
     */
    private void rebuildGates() {
        gateButtons.clear();
        bets.clear();
        betGrid.removeAllViews();
        if (gateKeys.isEmpty()) {
            hallHint.setText("配置加载失败，请返回重试");
            return;
        }
        // Bets are sized to the gate count before the buttons exist, so updateGateButton can read
        // any index once they are built.
        for (int i = 0; i < gateKeys.size(); i++) bets.add(0L);
        wheelView.setLabels(lightPrizes, lightPrizeHints);
        for (int i = 0; i < gateKeys.size(); i++) {
            Button button = createGateButton(gateNames.get(i), gateHints.get(i));
            // A per-iteration copy gives each click handler its own gate index.
            int idx = i;
            button.setOnClickListener(v -> onGateTapped(idx, button));
            gateButtons.add(button);
        }
        hallHint.setText("");
    }

    private String gateLabel(String key) {
        int idx = gateKeys.indexOf(key);
        return idx >= 0 ? gateNames.get(idx) : key;
    }

    /**
     * The button is added to the grid here, so call order sets grid order. A width of 0 with
     * column weight 1 shares each row's width equally among its cells.
     */
    private Button createGateButton(String title, String hint) {
        Button button = new Button(this);
        button.setText(title + (TextUtils.isEmpty(hint) ? "" : "\n" + hint));
        button.setAllCaps(false);
        button.setBackgroundColor(0xFF2E2940);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setPadding(4, 6, 4, 6);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setGravity(android.view.Gravity.CENTER);
        android.widget.GridLayout.LayoutParams params = new android.widget.GridLayout.LayoutParams();
        params.width = 0;
        params.columnSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f);
        params.setMargins(4, 4, 4, 4);
        button.setLayoutParams(params);
        betGrid.addView(button);
        return button;
    }

    /**
     * Allows one bet per gate per round: a gate that already has an amount only repeats the
     * warning, and only clearing all bets allows a different amount.
     */
    private void onGateTapped(int index, Button button) {
        if (spinning) return;
        long existing = bets.get(index);
        if (existing > 0) {
            String warn = gateNames.get(index) + " 本局已下注 " + JsonUtils.toChineseNumber(existing)
                    + " " + coinName + "。每个门每局只能下注一次，不能追加。"
                    + "要更换金额，请先点「清空所有下注」。";
            ToastUtil.showToast(this, warn);
            speak(warn);
            return;
        }
        showBetDialog(index);
    }

    private void showBetDialog(int index) {
        String name = gateNames.get(index);
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setHint("输入下注" + coinName);
        input.setTextColor(Color.WHITE);
        input.setBackgroundColor(0xFF241F33);
        input.setPadding(20, 16, 20, 16);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("押 " + name)
                .setMessage("输入下注" + coinName + "，点「确定」或「回车」下注。每个门每局只能下注一次。")
                .setView(input)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
        // The listener is attached after show because the dialog's buttons only exist once it is
        // shown. Replacing the default handler keeps the dialog open when the input is rejected.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(v -> onBetConfirmed(input, dialog, index, v));
        // Both the Done action and an unspecified action go through the positive button, so the
        // keyboard path gets the same checks.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_UNSPECIFIED) {
                return false;
            }
            positive.performClick();
            return true;
        });
    }

    /**
     * Checks run in order: blank, not a parseable long (this also catches values beyond the long
     * range), then 0 or less. The dialog closes only after all three pass, and limits on the total
     * are checked later, at submit.
     */
    private void onBetConfirmed(EditText input, AlertDialog dialog, int index, View v) {
        String value = input.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            ToastUtil.showToast(FruitMachineActivity.this, "请输入下注金额");
            return;
        }
        long amount;
        try {
            amount = Long.parseLong(value);
        } catch (Exception e) {
            ToastUtil.showToast(FruitMachineActivity.this, "下注金额无效");
            return;
        }
        if (amount <= 0) {
            ToastUtil.showToast(FruitMachineActivity.this, "下注金额必须大于 0");
            return;
        }
        dialog.dismiss();
        bets.set(index, amount);
        updateGateButton(index);
        statusView.setText(buildBetSummary());
        speakNow(gateNames.get(index)
                + " " + JsonUtils.toChineseNumber(amount)
                + " " + coinName);
    }

    /**
     * A gate with a bet shows its amount; otherwise it shows the configured hint. The name is
     * always the first line.
     */
    private void updateGateButton(int index) {
        Button button = gateButtons.get(index);
        long amount = bets.get(index);
        String tail = amount > 0 ? ("已押 " + JsonUtils.toChineseNumber(amount)) : gateHints.get(index);
        button.setText(gateNames.get(index) + "\n" + tail);
    }

    /**
     * Lists each gate with a positive bet, separated by "、". The round total is added only when
     * more than one gate has a bet, and with no bets the method returns the cleared-inputs text
     * instead.
     */
    private String buildBetSummary() {
        StringBuilder builder = new StringBuilder("你已下注 ");
        long total = 0;
        boolean any = false;
        int parts = 0;
        for (int i = 0; i < gateKeys.size(); i++) {
            // Guards against `bets` being shorter than `gateKeys`, which would happen if gates
            // were added without a rebuild.
            long amount = i < bets.size() ? bets.get(i) : 0L;
            if (amount <= 0) continue;
            if (any) builder.append("、");
            builder.append(gateNames.get(i)).append(" ").append(JsonUtils.toChineseNumber(amount)).append(" ").append(coinName);
            total += amount;
            any = true;
            parts++;
        }
        if (!any) return "已清空所有下注输入。";
        if (parts > 1) builder.append("，本局共 ").append(JsonUtils.toChineseNumber(total)).append(" ").append(coinName);
        builder.append("。");
        return builder.toString();
    }

    /**
     * Checks the total against both limits, locks the screen, and sends every gate's amount. With
     * min 1 and max 10000, totals of 0 and 10001 are refused and 10000 is sent.
     */
    private void submitBets() {
        if (spinning) return;
        if (TextUtils.isEmpty(authHeader)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        long total = 0;
        for (Long b : bets) total += b;
        if (total < minBet) {
            ToastUtil.showToast(this, "本局总下注至少 " + minBet + " " + coinName + "，请先点门按钮输入下注");
            speak("本局总下注至少" + minBet + coinName + "，请先点门按钮输入下注");
            return;
        }
        if (maxBet > 0 && total > maxBet) {
            ToastUtil.showToast(this, "本局总下注最多 " + maxBet + " " + coinName);
            speak("本局总下注最多" + maxBet + coinName);
            return;
        }
        // The lock is taken before any request is sent, so a second tap cannot send the same bets
        // twice.
        spinning = true;
        // A snapshot is taken because `bets` is zeroed after a successful response, but lastBets
        // must hold what was actually sent.
        List<Long> betSnapshot = new ArrayList<>(bets);
        JsonObject body = new JsonObject();
        JsonObject betsJson = new JsonObject();
        // Every gate appears in the body under its key, including gates with 0.
        for (int i = 0; i < gateKeys.size(); i++) betsJson.addProperty(gateKeys.get(i), bets.get(i));
        body.add("bets", betsJson);

        if (hallGame != null) {
            // A non-null message means the hall is not taking bets right now, so the lock is
            // released and nothing is sent.
            String wait = hallGame.getWaitingMessage();
            if (wait != null) {
                spinning = false;
                ToastUtil.showToast(this, wait);
                speak(wait);
                return;
            }
            body.addProperty("coin_type", coinType);
            // Hall mode: the bet is only submitted here; the draw happens for the whole hall.
            statusView.setText("已提交下注，等待大厅统一开奖");
            apiService.zonePost("api/bethall/fruit/bet", authHeader, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (isFinishing() || isDestroyed()) return;
                    JsonObject respBody = response.body();
                    // A failed body falls back to a generic message when no error text can be
                    // parsed from it.
                    if (respBody == null || !JsonUtils.isSuccess(respBody)) {
                        spinning = false;
                        String msg = respBody != null ? JsonUtils.parseErrorMessage(respBody) : "下注失败，请稍后再试";
                        if (TextUtils.isEmpty(msg)) msg = "下注失败，请稍后再试";
                        statusView.setText(msg);
                        speak(msg);
                        return;
                    }
                    // Success — clear inputs and show confirmation
                    lastBets.clear();
                    // lastBets changes only on an accepted bet, so a rejected bet keeps the
                    // previous repeatable round.
                    lastBets.addAll(betSnapshot);
                    spinning = false;
                    // The lock is released right away because the hall draw arrives later through
                    // the session listener, not through this response.
                    for (int i = 0; i < bets.size(); i++) bets.set(i, 0L);
                    for (int i = 0; i < gateButtons.size(); i++) updateGateButton(i);
                    statusView.setText("下注成功，等待大厅统一开奖");
                    speak("下注成功，等待大厅统一开奖");
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    spinning = false;
                    statusView.setText("网络错误：" + t.getMessage());
                    speak("网络错误，下注失败");
                }
            });
            return;
        }

        // Solo mode: the bet response carries the draw result
        body.addProperty("coin_type", coinType);
        statusView.setText("开奖中，请您耐心等待");
        apiService.fruitBet(authHeader, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // In solo mode the lock stays set on success; it is released only after the result
                // sound ends, in setStatus.
                if (isFinishing() || isDestroyed()) return;
                JsonObject respBody = response.body();
                if (respBody == null || !JsonUtils.isSuccess(respBody)) {
                    spinning = false;
                    String msg = JsonUtils.parseErrorMessage(respBody);
                    if (TextUtils.isEmpty(msg)) msg = "下注失败，请稍后再试";
                    statusView.setText(msg);
                    speak(msg);
                    return;
                }
                // lastBets is replaced only after the server accepts the bet.
                lastBets.clear();
                lastBets.addAll(betSnapshot);
                JsonObject data = JsonUtils.getDataObject(respBody);
                String resultMessage = JsonUtils.getStringField(data, "message");
                if (TextUtils.isEmpty(resultMessage)) resultMessage = "开奖完成";
                // "lights_on" is optional; without it the wheel gets an empty list of extra lit
                // lights.
                long payout = JsonUtils.getLong(data, "payout");
                final long balance = JsonUtils.getLong(data, "balance");
                int prizeLightId = JsonUtils.getInt(data, "light");
                List<Integer> lightsOn = new ArrayList<>();
                if (data.has("lights_on") && data.get("lights_on").isJsonArray()) {
                    for (JsonElement el : data.getAsJsonArray("lights_on")) lightsOn.add(el.getAsInt());
                }
                final String msg = resultMessage;
                final long win = payout;
                // The same display choice as in hall mode, except that a positive payout picks the
                // duration: 5950 ms for a win and 5430 ms otherwise.
                if (!Prefs.getBetSfxAudible(FruitMachineActivity.this)) {
                    wheelView.showResult(prizeLightId, lightsOn);
                } else {
                    long fireDurMs = win > 0 ? 4200L + 1750L : 2500L + 2930L;
                    wheelView.spin(prizeLightId, lightsOn, null, fireDurMs);
                }
                // Clear bet inputs
                for (int i = 0; i < bets.size(); i++) bets.set(i, 0L);
                // Zeroing the bets above does not redraw the buttons; this refresh makes them show
                // their hints again.
                runOnUiThread(() -> {
                    for (int i = 0; i < gateButtons.size(); i++) updateGateButton(i);
                });
                // The balance line is added to the message only when the balance or the payout is
                // positive; for example, balance 0 with payout 0 shows the message alone.
                String fullMsg = msg + (balance > 0 || win > 0 ? "\n当前" + coinName + "：" + JsonUtils.toChineseNumber(balance) : "");
                if (balanceView != null && balance >= 0)
                    balanceView.setText("当前" + coinName + "：" + JsonUtils.toChineseNumber(balance));
                // Hands the final text to the sound step, which decides when the status appears
                // and the lock is released.
                playResultThenShow(fullMsg, msg, win > 0);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                spinning = false;
                statusView.setText("网络错误：" + t.getMessage());
                speak("网络错误，开奖失败");
            }
        });
    }

    /**
     * Sends setStatus to the UI thread because it runs from media player callbacks and the timeout
     * runnable.
     */
    private void postStatus(String statusText, String speech) {
        runOnUiThread(() -> setStatus(statusText, speech));
    }

    /**
     * This is where a solo round ends: the result text appears and `spinning` is cleared together.
     */
    private void setStatus(String statusText, String speech) {
        statusView.setText(statusText);
        spinning = false;
        speak(speech);
    }

    /**
     * Speech errors are swallowed so that a speech failure never interrupts the betting flow.
     */
    private void speak(String text) {
        try { TtsManager.getInstance(this).speakQueued(text); } catch (Exception ignored) {}
    }

    private void speakNow(String text) {
        try { TtsManager.getInstance(this).speakNow(text); } catch (Exception ignored) {}
    }

    /**
     * Requests the last 20 rounds for this coin type, with the array read directly from "data".
     * Each entry shows the time, the stop light, the payout with any pool bonus, and the net
     * result; for example, a net of -300 uses the loss wording with 300.
     */
    private void loadRecords() {
        if (spinning) return;
        apiService.fruitRecords(authHeader, 20, coinType).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                StringBuilder builder = new StringBuilder();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    builder.append("加载记录失败");
                } else {
                    JsonElement dataEl = body.has("data") ? body.get("data") : null;
                    JsonArray items = dataEl != null && dataEl.isJsonArray() ? dataEl.getAsJsonArray() : null;
                    if (items == null || items.size() == 0) {
                        builder.append("（暂无对局记录）");
                    } else {
                        builder.append("最近 ").append(items.size()).append(" 条对局\n\n");
                        for (JsonElement el : items) {
                            JsonObject item = el.getAsJsonObject();
                            int prizeLightId = JsonUtils.getInt(item, "light");
                            String prizeName = JsonUtils.getStringField(item, "number");
                            long payout = JsonUtils.getLong(item, "payout");
                            long net = JsonUtils.getLong(item, "net");
                            long bonus = JsonUtils.getLongOrDefault(item, "pool_bonus", 0);
                            builder.append(JsonUtils.getStringField(item, "time")).append("\n")
                                    .append("  停 第").append(prizeLightId).append("灯")
                                    .append(TextUtils.isEmpty(prizeName) ? "" : "（" + prizeName + "）")
                                    .append("，返还 ").append(JsonUtils.toChineseNumber(payout))
                                    .append(bonus > 0 ? "（含彩金池 " + JsonUtils.toChineseNumber(bonus) + "）" : "")
                                    .append("，净").append(net >= 0 ? "赢 " : "输 ").append(JsonUtils.toChineseNumber(Math.abs(net))).append(" ").append(coinName)
                                    .append("\n\n");
                        }
                    }
                }
                // The same dialog shows the failure text, the empty-state text or the formatted
                // list.
                new AlertDialog.Builder(FruitMachineActivity.this)
                        .setTitle("我的水果机记录")
                        .setMessage(builder.toString())
                        .setPositiveButton("关闭", null)
                        .show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(FruitMachineActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Copies the previous accepted bets into place by index and runs the normal submission, so the
     * usual checks still apply. A total of 0 or less means no bet has been accepted since the
     * activity started.
     */
    private void repeatLastBet() {
        if (spinning) return;
        if (TextUtils.isEmpty(authHeader)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        long total = 0;
        for (Long b : lastBets) total += b;
        if (total <= 0) {
            ToastUtil.showToast(this, "还没有上一局的下注记录，请先点门按钮下注");
            speak("还没有上一局的下注记录，请先点门按钮下注");
            return;
        }
        for (int i = 0; i < bets.size(); i++) {
            // If the gate count changed after a reload, positions beyond the old snapshot get 0.
            bets.set(i, i < lastBets.size() ? lastBets.get(i) : 0L);
            if (i < gateButtons.size()) updateGateButton(i);
        }
        speak("继续相同下注");
        // submitBets checks the limits again, because the configuration may have changed since the
        // snapshot was taken.
        submitBets();
    }

    private void showRules() {
        String rules = (
                "水果机玩法说明\n\n"
                        + "一、怎么下注\n"
                        + "1、盘面共八门：苹果、橘子、芒果、铃铛、西瓜、双星、七七、总机。\n"
                        + "2、八门分别下注，没下注的门按 0 算。本局总下注至少 1 银两。\n"
                        + "3、每个门每局只能下注一次，下注后不能在同一门追加；要改金额，先点「清空所有下注」再重新下注。\n"
                        + "4、下完注点「开始游戏」开奖；点「再来一局相同下注」按上一局的下注额原样再开一局。\n\n"
                        + "二、普通开奖\n"
                        + "5、灯盘一圈共 24 格。停在哪一格，就只按这一格的倍率，返还这一格对应那门的注。\n"
                        + "6、返还 = 该门下注额 × 该格倍率。这一门没下注，就没有返还。\n"
                        + "7、各格倍率：\n"
                        + "苹果：第 5、10、16、22 格，都是 5 倍；\n"
                        + "橘子：第 1 格大橘子 10 倍、第 12 格大橘子 10 倍、第 11 格小橘子 2 倍；\n"
                        + "芒果：第 6 格大芒果 10 倍、第 18 格大芒果 10 倍、第 17 格小芒果 2 倍；\n"
                        + "铃铛：第 2 格大铃铛 10 倍、第 13 格大铃铛 10 倍、第 23 格小铃铛 2 倍；\n"
                        + "西瓜：第 7 格大西瓜 20 倍、第 8 格小西瓜 2 倍；\n"
                        + "双星：第 19 格大双星 20 倍、第 20 格小双星 2 倍；\n"
                        + "七七：第 15 格大七七 20 倍、第 14 格小七七 2 倍；\n"
                        + "总机：第 3 格大总机 120 倍、第 4 格小总机 60 倍。\n\n"
                        + "三、射灯和幸运灯（第 9、21、24 格）\n"
                        + "8、停在第 9 格（射灯）、第 21 格（射灯）或第 24 格（幸运灯）时，会摇出四位数字。\n"
                        + "9、四个数字不一样：本局没有任何奖励。\n"
                        + "10、四个数字完全一样才算中组合：\n"
                        + "0000、1111、2222、3333、4444 是「开火车」：从停灯这一格开始顺时针连续亮灯，0000 亮 2 格、1111 亮 3 格、2222 亮 4 格、3333 亮 6 格、4444 亮 8 格；\n"
                        + "5555 是「大四喜」：四格苹果同时亮；\n"
                        + "6666 是「小三元」：大橘子、大芒果、大铃铛同时亮；\n"
                        + "7777 是「大三元」：大西瓜、大七七、大双星同时亮；\n"
                        + "8888 是「中彩金」：直接按本局总下注返还 5 到 15 倍（倍数后台可调）；\n"
                        + "9999 是「大满贯」：外圈 24 格全部亮起。\n"
                        + "11、组合奖每一格单独算：亮起的格子里，哪一格对应的门你下了注，就按那一格的倍率返还这一门的注；没下注的门不返还。\n\n"
                        + "四、结算规则\n"
                        + "12、开奖时先从银两里扣掉本局总下注，中奖返还直接退回银两。\n"
                        + "13、单局最多返还本局总下注的 180 倍，超过部分按封顶算。\n"
                        + "14、本局净输赢 = 返回 − 本局总下注。\n"
                        + "15、开奖结果会语音朗读；「我的对局记录」可以查看最近 20 局结果。\n\n"
                        + "五、彩金池（新增）\n"
                        + "16、每局总下注的 3% 自动进入彩金池，全服玩家共一个池；电脑版水果机顶栏会显示当前池子金额。\n"
                        + "17、开出 8888 中彩金或 9999 大满贯时，除了正常返还，再独享整个彩金池，全服广播恭喜。\n"
                        + "18、彩金池由玩家下注自筹、全部返还玩家，平台不从中抽成。\n\n"
                        + "六、幸运时刻与灯盘效果（2026-11-23 新增）\n"
                        + "19、开出大三元、六灯火车、八灯火车、中彩金、大满贯时触发「幸运时刻」，以及压中总机（大总机/小总机）时，都会发全服文字喜报（纯文字广播，无图形）；小火车、大四喜、小三元不广播，防止刷屏。\n"
                        + "20、灯盘为现实街机同款方形盘面：边框彩灯常转（红黄绿灯效），开奖时跑圈减速停灯，组合灯逐格点亮并伴随提示音。\n\n"
                        + "七、大厅对战（房间大厅模式）\n"
                        + "21、从「房间大厅」进入水果机是多人同场的大厅对战：全服玩家共用同一期，顶部显示「下注时间还剩 X 秒」或「等待开奖还剩 X 秒」，到点统一开奖。\n"
                        + "22、大厅模式下下注方式不变（点门输金额），「开始游戏」变为「确认下注」；提交后等待统一开奖，开奖结果由大厅自动语音播报（开出什么 + 你赢/输多少）。\n"
                        + "23、大厅模式专属按钮：房间聊天（和大厅里的人聊天）、房间人员（看谁在大厅）、系统开奖记录（看大厅近 10 期开出什么）。\n"
                        + "24、只有下注时间能下注；等待开奖时提交会被拒绝，开奖后下一期再下。"
        );
        // The rules are written with the silver name; for other coins every occurrence is
        // replaced, including in the minimum-bet line.
        if (!"银两".equals(coinName)) {
            // Other coin types use the same rules with the coin name swapped in
            rules = rules.replace("银两", coinName);
        }

        TextView tv = new TextView(this);
        tv.setText(rules);
        tv.setTextSize(15);
        tv.setTextColor(0xFFE8E2F5);
        tv.setLineSpacing(6f, 1f);
        tv.setTextIsSelectable(true);
        tv.setPadding(36, 28, 36, 28);
        // The text goes in a scroll view because it is far longer than a dialog message area.
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);

        new AlertDialog.Builder(this)
                .setTitle("水果机玩法说明")
                .setView(sv)
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * Plays the win or lose clip and then shows the status. Completion, a playback error, a failed
     * create, an exception or the 12-second timeout all end through one finish runnable that runs
     * at most once; for example, a clip that ends after 3 s cancels the timeout, so nothing
     * happens at 12 s.
     */
    private void playResultThenShow(String fullMsg, String speechText, boolean win) {
        int resId = win ? R.raw.fruit_win : R.raw.fruit_lose;
        // Respect the bet sound-effect switch.
        if (!Prefs.getBetSfxAudible(this)) {
            postStatus(fullMsg, speechText);
            return;
        }
        long maxWait = 12000;
        // A one-element array gives the lambdas a mutable flag, so whichever of completion, error
        // or timeout comes second does nothing.
        final boolean[] done = new boolean[]{false};
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (done[0]) return;
                done[0] = true;
                // Removing the pending timeout keeps a finished clip from triggering the timeout
                // path later.
                if (timeoutRunnable != null) {
                    mainHandler.removeCallbacks(timeoutRunnable);
                    timeoutRunnable = null;
                }
                if (sfxPlayer != null) {
                    // Listeners are removed before release, so the released player cannot call
                    // back into this activity.
                    try { sfxPlayer.setOnCompletionListener(null); } catch (Throwable ignored) {}
                    try { sfxPlayer.setOnErrorListener(null); } catch (Throwable ignored) {}
                    try { sfxPlayer.release(); } catch (Throwable ignored) {}
                    sfxPlayer = null;
                }
                postStatus(fullMsg, speechText);
            }
        };
        // Stored in a field so that onDestroy can cancel it if the activity goes away while the
        // clip is playing.
        timeoutRunnable = finish;
        mainHandler.postDelayed(finish, maxWait);
        try {
            // The attributes are given to create, since they take effect only when set before
            // prepare.
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            MediaPlayer mp = MediaPlayer.create(this, resId, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(), am.generateAudioSessionId());
            if (mp == null) {
                // MediaPlayer.create returns null if the player could not be created
                finish.run();
                return;
            }
            sfxPlayer = mp;
            // The volume preference is a percentage scaled to the 0 to 1 range MediaPlayer
            // expects: 75 gives 0.75, 150 is clamped to 1, and -5 to 0.
            float vol = Math.max(0f, Math.min(1f, Prefs.getSoundVolume(this) / 100f));
            try { mp.setVolume(vol, vol); } catch (Exception ignored) {}
            mp.setOnCompletionListener(player -> finish.run());
            // Returning true marks the error as handled, and finish has already shown the status.
            mp.setOnErrorListener((player, what, extra) -> {
                finish.run();
                return true;
            });
            mp.start();
        } catch (Exception e) {
            finish.run();
        }
    }

    /**
     * The hall session restarts on every resume. Presence is tracked for the hall room only in
     * hall mode; otherwise any earlier tracking is stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (hallGame != null) hallGame.start();
        if (hallGame != null) PresenceTracker.start(this, "bethall_fruit"); else PresenceTracker.stop();
    }

    /**
     * While the room chat is open on top, the hall session and speech keep running; in any other
     * pause they stop. Presence is stopped in both cases.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (hallGame != null && !ChatLauncher.chatOpened) {
            hallGame.stop();
            TtsManager.getInstance(this).stopSpeaking();
        }
        PresenceTracker.stop();
    }

    /**
     * The pending timeout is removed first, so the finish runnable cannot update views after the
     * activity is destroyed; then the clip player is released.
     */
    @Override
    protected void onDestroy() {
        try {
            if (timeoutRunnable != null) {
                mainHandler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
            if (sfxPlayer != null) {
                try { sfxPlayer.release(); } catch (Throwable ignored) {}
                sfxPlayer = null;
            }
        } catch (Throwable ignored) {}
        if (hallGame != null) hallGame.stop();
        PresenceTracker.stop();
        super.onDestroy();
    }
}
