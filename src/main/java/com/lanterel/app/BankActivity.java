/*
 * Shows the signed-in user's in-app silver bank account and lets them deposit or withdraw.
 * onCreate requires an auth token, builds the API service and wires the buttons, then loadState
 * fetches the account. loadState's callback copies the response into the activity fields, and
 * renderState rebuilds the content area from them. showAmountDialog reads the same fields to
 * validate input, then calls requestDeposit or requestWithdraw. Each of those reports the server
 * message by toast and speech, then calls loadState again, so the fields always follow the last
 * server reply.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 银两银行界面。
 *
 * <p>显示当前余额、总存储银两、累计利息、利率、下次结息时间和规则说明。
 * 用户可以存入或取出银两。数据通过 {@link ApiService#bankState} 接口加载。</p>
 */
public class BankActivity extends AppCompatActivity {

    /**
     * Created only after the token check passes, so it stays null when onCreate finishes early;
     * onResume relies on that.
     */
    private ApiService api;
    /**
     * Header value from JsonUtils.buildAuthHeader, sent as the first argument of every bank call.
     */
    private String userToken;

    private TextView statusView;
    private LinearLayout contentLayout;

    /**
     * When false, renderState shows only the closed notice and showAmountDialog refuses both
     * actions. Starts true, but loadState sets it false unless the response carries "enabled" as
     * true.
     */
    private boolean enabled = true;
    /**
     * Filled from "amount". Besides being displayed, it is the default withdraw amount and
     * replaces blank or zero withdraw input.
     */
    private long availableBalance = 0;    // 总存储银两
    private long walletBalance = 0;       // 当前余额（可支配）
    private int dailyRate = 0;            // 当前实际日利率（%）
    /**
     * Only chooses the user-type label in the status line; the rate shown there is dailyRate.
     */
    private boolean authorized = false;
    /**
     * Displayed in the rate line together with vipRate.
     */
    private int normalRate = 1;
    private int vipRate = 2;
    private int withdrawFeePct = 1;       // 取现手续费（%）
    private long totalInterest = 0;       // 已获利息
    private long totalDeposit = 0;        // 总额
    private String nextSettleAt = "—";    // 下次结息时间
    private JsonArray deposits;
    /**
     * Shown in the rules text; the dialog itself only checks that a deposit is above 0.
     */
    private long minDeposit = 1;
    /**
     * A value of 0 or less leaves the account-limit clause out of the rules text.
     */
    private long maxAmount = 0;

    /**
     * 页面创建，初始化 Token 和视图控件。
     *
     * @param savedInstanceState 页面状态保存包
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);
        // An empty header means no login, so the activity closes before any network object exists.
        userToken = JsonUtils.buildAuthHeader(this);

        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        api = ApiClient.get().create(ApiService.class);

        ((TextView) findViewById(R.id.bankTitle)).setText("银两银行");
        statusView = findViewById(R.id.bankStatus);
        contentLayout = findViewById(R.id.bankContent);

        findViewById(R.id.bankBackBtn).setOnClickListener(v -> finish());
        findViewById(R.id.btnDeposit).setOnClickListener(v -> onDepositClicked(v));
        findViewById(R.id.btnWithdraw).setOnClickListener(v -> showAmountDialog(false));

        // Runs last because it writes to statusView, which must already be bound.
        loadState();
    }

    /** 页面返回前台时重新加载数据 */
    @Override
    protected void onResume() {
        super.onResume();
        // Skips reloading when onCreate finished early, since api would be null.
        if (api != null) loadState();
    }

    /**
     * 从银行接口加载状态数据。
     */
    private void loadState() {
        // Placeholder that the callback replaces with the rate line or an error.
        statusView.setText("加载中...");
        api.bankState(userToken).enqueue(new Callback<JsonObject>() {
            /**
             * 网络请求失败，显示错误信息。
             */
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The callback can arrive after the screen is closing, so views are not touched
                // then.
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }

            /**
             * 接收银行状态响应，解析后渲染页面。
             */
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // Retrofit gives a null body for non-2xx responses, so HTTP errors and
                // server-reported failures both end here.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("加载失败，请返回后重试");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);

                // A missing key counts as disabled, so the server must send true explicitly.
                enabled = data.has("enabled") && data.get("enabled").getAsBoolean();
                availableBalance = JsonUtils.getLong(data, "amount");
                walletBalance = JsonUtils.getLong(data, "silver_balance");
                dailyRate = JsonUtils.getInt(data, "rate");
                authorized = data.has("is_authorized") && data.get("is_authorized").getAsBoolean();
                normalRate = JsonUtils.getInt(data, "normal_rate");
                vipRate = JsonUtils.getInt(data, "vip_rate");
                withdrawFeePct = JsonUtils.getInt(data, "withdraw_fee_pct");
                totalInterest = JsonUtils.getLong(data, "total_interest");
                totalDeposit = JsonUtils.getLong(data, "total");
                // Fallback when "total" is absent or not positive, e.g. amount 1000 plus interest
                // 25 gives 1025.
                if (totalDeposit <= 0) {
                    totalDeposit = availableBalance + totalInterest;
                }
                // A missing key or JSON null both show the dash placeholder.
                nextSettleAt = data.has("next_settle_at") && !data.get("next_settle_at").isJsonNull()
                        ? data.get("next_settle_at").getAsString() : "—";
                deposits = data.has("deposits") && data.get("deposits").isJsonArray()
                        ? data.getAsJsonArray("deposits") : null;
                minDeposit = JsonUtils.getLongOrDefault(data, "min_deposit", 1);
                maxAmount = JsonUtils.getLong(data, "max_amount");

                // Called only after every field is assigned, so the render never mixes old and new
                // values.
                renderState();
            }
        });
    }

    /**
     * 渲染银行页面内容，包括余额、总存储、累计利息、下次结息时间和规则说明。
     */
    private void renderState() {
        // Clears the previous render so each reload does not stack duplicate cards.
        contentLayout.removeAllViews();
        if (!enabled) {
            statusView.setText("银两银行暂未开启");
            addTextToContent("银两银行暂未开启，请联系管理员在后台开启。", 15, Color.WHITE, false, 8);
            return;
        }
        statusView.setText("当前日利率：每天 " + dailyRate + "%" + (authorized ? "（授权用户）" : "（普通用户）"));

        // 当前余额卡片
        LinearLayout walletCard = addCard(0);
        addStyledText(walletCard, "当前余额", 15, parseColor("#B0A8C0"), false, 0);
        addStyledText(walletCard, JsonUtils.formatCount(walletBalance) + " 银两", 22, parseColor("#A5D6A7"), true, 6);

        // 总存储银两卡片
        LinearLayout depositCard = addCard(14);
        addStyledText(depositCard, "总存储银两", 15, parseColor("#B0A8C0"), false, 0);
        addStyledText(depositCard, JsonUtils.formatCount(availableBalance) + " 银两", 26, parseColor("#FFD54F"), true, 6);

        // 已获利息卡片
        LinearLayout interestCard = addCard(14);
        addStyledText(interestCard, "累计已获利息", 15, parseColor("#B0A8C0"), false, 0);
        addStyledText(interestCard, JsonUtils.formatCount(totalInterest) + " 银两", 18, Color.WHITE, true, 6);

        // 结息信息
        if (availableBalance > 0) {
            addStyledText(interestCard, "下次结息时间：" + nextSettleAt, 15, parseColor("#FFE0B2"), false, 10);
        }

        StringBuilder rules = new StringBuilder();
        rules.append("规则说明：\n");
        rules.append("1. 每满 24 小时结算一次利息，利息自动滚入存储金额（利滚利）。\n");
        rules.append("2. 不满 24 小时就取出，这段时间不给利息。\n");
        rules.append("3. 最低存入 ").append(JsonUtils.formatCount(minDeposit)).append(" 银两");
        if (maxAmount > 0) {
            rules.append("，账户上限 ").append(JsonUtils.formatCount(maxAmount)).append(" 银两");
        }
        rules.append("。");
        addTextToContent(rules.toString(), 14, parseColor("#8E86A8"), false, 16);
        addTextToContent("利率：普通用户每天 " + normalRate + "% · 授权会员每天 " + vipRate + "%", 14, parseColor("#FFE0B2"), false, 14);
        addTextToContent("取钱手续费：" + withdrawFeePct + "%（取出时按此扣除，实际到账 = 取出 − 手续费）", 14, parseColor("#FF8A80"), false, 14);
    }

    /**
     * 处理存入按钮点击事件，弹出输入金额对话框。
     *
     * @param v 被点击的视图
     */
    private void onDepositClicked(View v) {
        showAmountDialog(true);
    }

    /**
     * 显示存入或取出金额输入对话框，包含输入验证和结果回调。
     *
     * @param isDeposit true 为存入，false 为取出
     */
    private void showAmountDialog(boolean isDeposit) {
        // These checks use the last loaded state, which can be stale until the next loadState
        // finishes.
        if (!enabled) {
            ToastUtil.showToast(this, "银两银行暂未开启");
            return;
        }
        // With nothing stored, the withdraw dialog is never opened.
        if (!isDeposit && availableBalance <= 0) {
            ToastUtil.showToast(this, "账户中没有可取的银两");
            speak("账户中没有可取的银两");
            return;
        }
        EditText input = new EndCursorEditText(this);
        // Digits only, but very long input can still exceed the long range, which the parse below
        // rejects.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint(isDeposit ? "请输入存入金额" : "请输入取出金额（默认全部）");
        if (!isDeposit) {
            // Prefills the full stored amount, so confirming without edits withdraws everything.
            input.setText(String.valueOf(availableBalance));
        }
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(parseColor("#8E86A8"));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(toPx(20), toPx(8), toPx(20), toPx(8));
        input.setLayoutParams(p);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(isDeposit ? "存钱" : "取钱")
                .setMessage(isDeposit
                        ? "当前可存入：从你的银两余额中转出"
                        : "当前存储 " + JsonUtils.formatCount(availableBalance) + " 银两，留空或填 0 表示全部取出")
                .setView(input)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        // 接管确定按钮的点击，校验失败时不关闭对话框
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Blank input behaves differently per mode: a deposit is rejected, while a
                    // withdraw takes the whole stored amount.
                    String numStr = input.getText().toString().trim();
                    long amount;
                    if (numStr.isEmpty()) {
                        if (isDeposit) {
                            ToastUtil.showToast(this, "请输入存入金额");
                            return;
                        }
                        amount = availableBalance; // 取出留空=全部
                    } else {
                        try {
                            amount = Long.parseLong(numStr);
                        } catch (NumberFormatException ex) {
                            ToastUtil.showToast(this, "请输入正确的金额");
                            return;
                        }
                    }
                    // For example, withdrawing "0" with 500 stored sends 500, while depositing "0"
                    // keeps the dialog open. A withdraw above the stored amount is sent unchanged.
                    if (amount <= 0) {
                        if (isDeposit) {
                            ToastUtil.showToast(this, "存入金额必须大于 0");
                            return;
                        }
                        amount = availableBalance; // 取出填 0=全部
                    }
                    // The dialog closes before the request; the outcome is reported only by toast
                    // and speech.
                    dialog.dismiss();
                    if (isDeposit) {
                        requestDeposit(amount);
                    } else {
                        requestWithdraw(amount);
                    }
                }));
        dialog.show();
    }

    /** 发起存入请求 */
    private void requestDeposit(long amount) {
        JsonObject payload = new JsonObject();
        // The request body is a single field, for example {"amount": 300}.
        payload.addProperty("amount", amount);
        api.bankDeposit(userToken, payload).enqueue(new Callback<JsonObject>() {
            /**
             * 网络请求失败，提示操作失败。
             */
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(BankActivity.this, "网络错误，操作失败");
                speak("网络错误，操作失败");
            }

            /**
             * 接收存入响应，解析提示信息并刷新数据。
             */
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body != null) JsonUtils.isSuccess(body);
                // The same message path serves success and failure. A null or empty message falls
                // back to a generic completion text.
                String msg = JsonUtils.parseErrorMessage(body);
                if (msg == null || msg.isEmpty()) msg = "操作完成";
                ToastUtil.showToast(BankActivity.this, msg);
                speak(msg);
                // Reloads whatever the outcome, so the displayed balances match the server.
                loadState();
            }
        });
    }

    /** 发起取出请求 */
    private void requestWithdraw(long amount) {
        JsonObject payload = new JsonObject();
        payload.addProperty("amount", amount);
        api.bankWithdraw(userToken, payload).enqueue(new Callback<JsonObject>() {
            /**
             * 网络请求失败，提示操作失败。
             */
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(BankActivity.this, "网络错误，操作失败");
                speak("网络错误，操作失败");
            }

            /**
             * 接收取出响应，解析提示信息并刷新数据。
             */
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // Same handling as the deposit reply; the body may be null here and is passed on
                // as is.
                String msg = JsonUtils.parseErrorMessage(body);
                if (msg == null || msg.isEmpty()) msg = "操作完成";
                ToastUtil.showToast(BankActivity.this, msg);
                speak(msg);
                loadState();
            }
        });
    }

    /**
     * 添加一张卡片视图到内容区域。
     *
     * @param topMarginDp 顶部外边距（dp）
     * @return 卡片的 LinearLayout 容器
     */
    private LinearLayout addCard(int topMarginDp) {
        // Each card is appended as soon as it is created, so cards appear in call order below
        // earlier content.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(parseColor("#241F33"));
        card.setPadding(toPx(14), toPx(14), toPx(14), toPx(14));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, toPx(topMarginDp), 0, 0);
        card.setLayoutParams(p);
        contentLayout.addView(card);
        return card;
    }

    /** 添加文本到卡片容器 */
    private void addStyledText(LinearLayout cont, String text, int sizeSp, int color, boolean bold, int topDp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        // A null family with BOLD uses the default typeface in bold.
        if (bold) tv.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, toPx(topDp), 0, 0);
        tv.setLayoutParams(p);
        cont.addView(tv);
    }

    /** 添加文本到内容区域 */
    private void addTextToContent(String text, int sizeSp, int color, boolean bold, int topDp) {
        // Appends directly to the content area instead of a card, after any cards already added.
        addStyledText(contentLayout, text, sizeSp, color, bold, topDp);
    }

    /**
     * 将 dp 值转换为像素值。
     *
     * @param dp 密度无关像素值
     * @return 像素值
     */
    private int toPx(int dp) {
        // For example, 14 dp at density 2.0 gives 28 px; the cast truncates fractions.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * 将十六进制颜色字符串解析为颜色整数。
     *
     * @param hex 十六进制颜色字符串（如 "#FFFFFF"）
     * @return 可用于 setTextColor 等方法的颜色整型值；解析失败时返回 Color.GRAY
     */
    private int parseColor(String hex) {
        // Color.parseColor throws on malformed strings; gray is used instead so rendering
        // continues.
        try { return Color.parseColor(hex); } catch (Exception e) { return Color.GRAY; }
    }

    /**
     * 语音播报指定文本。
     *
     * @param text 要播报的文本
     */
    private void speak(String text) {
        // Speech errors are ignored so toasts and reloads still run.
        try {
            TtsManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {
        }
    }
}
