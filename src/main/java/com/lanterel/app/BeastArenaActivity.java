/*
 * Runs the beast-challenge betting screen: it loads the beast list and the player's betting limits
 * from the server, lets the player pick a beast and a stake, sends the challenge, and shows the
 * outcome. The fields balance, remainCount, dailyLimit, minBet and maxBet are shared state. Both
 * server responses overwrite them, and the bet dialog checks input against whatever they held
 * after the latest response. After each challenge response the list is fetched again, so the rows
 * and status text follow the server.
 */
package com.lanterel.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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
 * Implementing BetAdapter.BetClickListener lets each adapter row hand its beast JSON back to
 * onBetClick.
 */
public class BeastArenaActivity extends AppCompatActivity implements BetAdapter.BetClickListener {

    private TextView statusText;
    private ListView listView;

    private String token;
    private ApiService apiService;

    private final List<JsonObject> beasts = new ArrayList<>();
    private BetAdapter adapter;

    /**
     * These defaults apply only until the first list response arrives, and dailyLimit is used only
     * in the status text.
     */
    private int dailyLimit = 10;
    private int remainCount = 0;
    private long minBet = 100;
    private long maxBet = 0;    // 0 = 不限
    /**
     * A cached copy of the server balance; the bet dialog rejects stakes above it, so it is only
     * as fresh as the last list or challenge response.
     */
    private long balance = 0;

    private void onCloseClicked(View v) { finish(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beast_arena);

        // With no auth header the screen closes, and the return stops views and requests from
        // being set up.
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        apiService = ApiClient.get().create(ApiService.class);

        statusText = findViewById(R.id.status_text);
        listView = findViewById(R.id.bet_list_view);

        // The adapter holds the same beasts list that loadArenaBeasts clears and refills in place,
        // so notifyDataSetChanged is enough to redraw the rows.
        adapter = new BetAdapter(this, beasts, this);
        listView.setAdapter(adapter);

        findViewById(R.id.btn_close).setOnClickListener(this::onCloseClicked);

        loadArenaBeasts();
    }

    @Override
    public void onBetClick(JsonObject beast) {
        int id = JsonUtils.getInt(beast, "id");
        String name = JsonUtils.getStringField(beast, "name");
        double odds = JsonUtils.getDouble(beast, "odds");
        showBetDialog(id, name, odds);
    }

    // ========== 拉取围猎列表 ==========
    private void loadArenaBeasts() {
        statusText.setText("加载中...");
        apiService.arenaBeasts(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The request can finish after the screen has closed, so the callback touches no
                // views once the activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = response.body();
                    if (JsonUtils.isSuccess(body)) {
                        // 围猎列表从 data 里取
                        JsonObject data = JsonUtils.getDataObject(body);
                        if (data != null) {
                            balance = JsonUtils.getLongOrDefault(data, "balance", 0);
                            // Unlike the other fields, remain is read without an explicit default.
                            remainCount = JsonUtils.getInt(data, "remain");
                            dailyLimit = JsonUtils.getIntOrDefault(data, "daily_limit", 10);
                            minBet = JsonUtils.getLongOrDefault(data, "min_bet", 100);
                            maxBet = JsonUtils.getLongOrDefault(data, "max_bet", 0);
                            updateStatus(balance);

                            beasts.clear();
                            // A missing or non-array "list" becomes an empty array, so stale rows
                            // are cleared instead of kept; elements that are not objects are
                            // skipped.
                            com.google.gson.JsonArray arr = data.has("list") && data.get("list").isJsonArray()
                                ? data.getAsJsonArray("list") : new com.google.gson.JsonArray();
                            for (int i = 0; i < arr.size(); i++) {
                                if (arr.get(i).isJsonObject()) {
                                    beasts.add(arr.get(i).getAsJsonObject());
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            statusText.setText("暂无数据");
                        }
                    } else {
                        statusText.setText("加载失败，请返回后重试");
                    }
                } else {
                    statusText.setText("加载失败，请返回后重试");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusText.setText("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }
        });
    }

    // ========== 点击“下注”时弹出下注金额 Dialog（仅需 beast_id、bet） ==========
    private void showBetDialog(final int beastId, final String beastName, final double odds) {
        // Whole odds print without decimals and others with two: 2.0 gives "2" and 1.5 gives
        // "1.50".
        final String oddsStr = (odds == (long) odds)
                ? String.valueOf((long) odds)
                : String.format(Locale.CHINA, "%.2f", odds);

        EditText input = new EditText(this);
        // A plain number input type accepts digits only, so negative or fractional stakes cannot
        // be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // 显示最小/最大下注提示
        String betHint = maxBet > 0 ? (minBet + " ~ " + maxBet) : (minBet + " ~ 不限");
        input.setHint("输入下注银两（" + betHint + "）");
        input.setTextColor(0xFFFFFFFF);
        input.setBackgroundColor(0xFF241F33);
        input.setPadding(20, 16, 20, 16);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("挑战 " + beastName + "（赔率 " + oddsStr + " 倍）")
                .setMessage("输入下注银两：赢了拿回 下注×" + oddsStr + "（含本金），输了下注不退还。")
                .setView(input)
                .setPositiveButton("开始挑战", null)
                .setNegativeButton("取消", null)
                .create();

        // AlertDialog creates its buttons only when shown, so show() must run before getButton
        // returns the positive button.
        dialog.show();

        // 自定义确认逻辑，避免点击确定自动关闭 Dialog（校验失败时需要保持打开）
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        positive.setOnClickListener(v -> {
            String betStr = input.getText().toString().trim();
            if (TextUtils.isEmpty(betStr)) {
                ToastUtil.showToast(this, "请输入下注金额");
                return;
            }
            long bet;
            try {
                // Parsing can still fail on digit strings too large for a long, and that case
                // shows the "invalid amount" toast.
                bet = Long.parseLong(betStr);
            } catch (Exception e) {
                ToastUtil.showToast(this, "下注金额无效");
                return;
            }
            // Checks run in the order minimum, maximum, then balance. With minBet 100, maxBet 0
            // and balance 500: 50 fails the minimum, 800 passes the maximum but fails the balance
            // check, and 300 passes.
            if (bet < minBet) {
                ToastUtil.showToast(this, "单次下注不能低于 " + minBet + " 银两");
                return;
            }
            if (maxBet > 0 && bet > maxBet) {
                ToastUtil.showToast(this, "单次下注不能超过 " + maxBet + " 银两");
                return;
            }
            if (bet > balance) {
                ToastUtil.showToast(this, "银两不足：你现有 " + balance + " 两");
                return;
            }

            // 校验通过，关闭弹窗并请求挑战接口
            dialog.dismiss();
            // 开始挑战时播报语音
            try {
                // A speech failure is swallowed so the challenge request is still sent.
                TtsManager.getInstance(this).speakQueued("开始挑战" + beastName);
            } catch (Exception ignored) {}
            challenge(beastId, beastName, bet);
        });

        // 输入框回车快捷确认（与 IME_ACTION_DONE 对应）
        input.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL covers a hardware Enter key; performClick sends both keys through the same
            // validation as the button.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                positive.performClick();
                return true;
            }
            return false;
        });
    }

    // ========== 发起挑战：body 为 beast_id、bet ==========
    private void challenge(final int beastId, final String beastName, final long bet) {
        // The progress dialog cannot be cancelled and is dismissed in whichever callback runs.
        final ProgressDialog pd = ProgressDialog.show(this, "挑战中", "请稍候...", true, false);
        JsonObject body = new JsonObject();
        body.addProperty("beast_id", beastId);
        body.addProperty("bet", bet);

        apiService.arenaChallenge(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                JsonObject body = response.body();
                if (body != null && response.isSuccessful()) {
                    if (JsonUtils.isSuccess(body)) {
                        JsonObject data = JsonUtils.getDataObject(body);
                        if (data != null) {
                            int win = JsonUtils.getInt(data, "win");
                            String report = JsonUtils.getStringField(data, "report");
                            // When the server sends no report text, the message is chosen from the
                            // win flag.
                            if (report.isEmpty()) report = win == 1 ? "挑战胜利！" : "挑战失败";
                            balance = JsonUtils.getLongOrDefault(data, "balance", 0);
                            remainCount = JsonUtils.getInt(data, "remain");
                            updateStatus(balance);
                            // 挑战结果弹窗：由提示音回调或 10 秒后触发，只弹一次
                            final boolean won = (win == 1);
                            final String resultMsg = report;
                            // A one-element array gives the lambda a mutable flag. Whichever
                            // trigger runs first, the applause callback or the 10-second timer,
                            // shows the dialog, and the other returns.
                            final boolean[] shown = new boolean[]{false};
                            Runnable r = () -> {
                                if (shown[0]) return;
                                if (isFinishing() || isDestroyed()) {
                                    shown[0] = true;
                                    return;
                                }
                                shown[0] = true;
                                BeastArenaActivity.this.showResult(won, resultMsg, beastName);
                            };
                            // 1) 播提示音
                            // 2) 10 秒后弹窗
                            com.lanterel.app.SoundManager.getInstance(BeastArenaActivity.this).playArenaApplause(r);
                            // This is the fallback trigger, posted to the main thread so
                            // showResult builds the dialog on the UI thread.
                            new Handler(Looper.getMainLooper()).postDelayed(r, 10000L);
                            // 重新拉取围猎列表
                            BeastArenaActivity.this.loadArenaBeasts();
                        } else {
                            BeastArenaActivity.this.showResult(false, "返回数据异常", beastName);
                        }
                    } else {
                        // On a server-side failure the message comes from parseError, and the list
                        // is reloaded so limits and remaining count stay current.
                        BeastArenaActivity.this.showResult(false, BeastArenaActivity.this.parseError(body), beastName);
                        // 失败后也重新拉取列表
                        BeastArenaActivity.this.loadArenaBeasts();
                    }
                } else {
                    // A non-2xx status or an empty body lands here, and the list is not reloaded.
                    BeastArenaActivity.this.showResult(false, "网络异常，请重试", beastName);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                BeastArenaActivity.this.showResult(false, "网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()), beastName);
            }
        });
    }

    // ========== 挑战结果弹窗 ==========
    private void showResult(boolean win, String report, String beastName) {
        String title = win ? " 挑战胜利" : " 挑战失败";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(report)
                .setPositiveButton("知道了", null)
                .show();
    }

    // ========== 解析错误信息 ==========
    private String parseError(JsonObject body) {
        // The message lookup order is the top-level "message", then data.message, then a fixed
        // fallback, so the caller always gets a non-empty string.
        String msg = JsonUtils.getStringField(body, "message");
        if (msg.isEmpty()) {
            JsonObject data = JsonUtils.getDataObject(body);
            if (data != null) msg = JsonUtils.getStringField(data, "message");
        }
        if (msg.isEmpty()) msg = "挑战失败，请稍后重试";
        return msg;
    }

    private void updateStatus(long balance) {
        // With balance 500, remain 3 and limit 10 this shows "当前银两：500 两 · 今日剩余挑战 3/10 次", with
        // ideographic spaces around the dot.
        statusText.setText("当前银两：" + balance + " 两\u3000·\u3000今日剩余挑战 " + remainCount + "/" + dailyLimit + " 次");
    }
}
