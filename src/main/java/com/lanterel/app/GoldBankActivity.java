/*
 * Runs a gold-coin bank screen where the user deposits or withdraws gold coins that earn daily
 * silver interest, and can pledge gold for a silver loan repaid on a stepped interest scale.
 * loadState fetches one state snapshot from the server and copies it into the fields below.
 * renderContent then rebuilds the content area from those fields. Each button opens a dialog that
 * checks input against that cached snapshot and sends one request. Every response goes through
 * handleResult, which reports the message and calls loadState again, so the screen follows the
 * server's new state. All rates and amounts come from the server, and the screen only derives
 * display figures from them.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 金币银行页面：
 * - 存入：把当前金币转入银行，每天每金币获得服务器配置的银两利息
 * - 取出：把金币从银行取回金币余额
 * - 贷款 / 还贷：抵押金币换银两，按阶梯计息
 * 利息数字和状态都由服务器返回
 */
public class GoldBankActivity extends AppCompatActivity {

    /**
     * Authorization header value, built once in onCreate and sent with every request. An empty
     * value ends the activity before any request is made.
     */
    private String token;
    /**
     * Stays null when onCreate exits early because the user is not logged in, which is what the
     * guard in onResume checks.
     */
    private ApiService api;
    private TextView statusView;
    private LinearLayout contentLayout;

    /**
     * Snapshot fields, overwritten on each successful loadState. The dialogs validate against
     * them, so they can lag behind the server until the next reload finishes.
     */
    private long silverBalance = 0;
    private long goldBalance = 0;
    private boolean bankEnabled = true;
    private long depositedCoins = 0;
    private long dailySilverPerCoin = 0;
    private long totalInterest = 0;
    /**
     * Placeholder shown until the server supplies a next accrual time, and restored whenever it
     * sends none or JSON null.
     */
    private String nextAccrualAt = "—";
    /**
     * Defaults to 1 so that the deposit guard in showAmountDialog still needs at least one coin
     * when the server omits min_deposit.
     */
    private long minDeposit = 1;

    // ── 贷款状态（全部由服务器下发） ──
    private boolean loanEnabled = true;
    /**
     * Whether this is null decides two things: whether renderContent shows the active-loan card or
     * the borrowing terms, and whether the borrow or the repay dialog is allowed to open.
     */
    private JsonObject loan; // 当前一笔未还贷款（null=没有）
    private long silverPerGold = 0;          // 1 金币可贷银两
    /**
     * These start as defaults and are replaced by the server's values on each load. When a loan is
     * active, its own step and rate replace the global ones.
     */
    private int stepHours = 24;              // 阶梯周期（小时）
    private int interestPct = 10;            // 每周期新增利息 %
    private int expireHours = 720;           // 最晚期限（小时）
    private long maxGoldPerLoan = 0;         // 单笔上限
    /**
     * When this is zero or less, borrowing is refused. It also caps the amount the borrow dialog
     * accepts.
     */
    private long maxBorrowableGold = 0;      // 现在最多能贷多少金币

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gold_bank);

        // Returning before api is assigned keeps onResume's guard from starting a load for a
        // logged-out user.
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        api = ApiClient.get().create(ApiService.class);

        ((TextView) findViewById(R.id.tv_page_title)).setText("金币银行");
        statusView = findViewById(R.id.tv_status);
        contentLayout = findViewById(R.id.ll_content);

        // Withdraw and repay open their dialogs directly. Deposit and borrow go through named
        // handlers that end in the same dialogs.
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_deposit).setOnClickListener(this::onDepositClick);
        findViewById(R.id.btn_withdraw).setOnClickListener(v -> showAmountDialog(false));
        findViewById(R.id.btn_borrow).setOnClickListener(this::onBorrowClick);
        findViewById(R.id.btn_repay).setOnClickListener(v -> showRepayDialog());

        // onResume also calls loadState, so every return to the screen refreshes the snapshot.
        loadState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check skips loading when onCreate exited without a token.
        if (api != null) loadState();
    }

    /**
     * Shows a loading text, then on success fills every cached field before calling renderContent
     * once. On any failure only the status line changes, and the previous fields and views stay as
     * they were.
     */
    private void loadState() {
        statusView.setText("加载中...");
        api.bankState(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The callback can arrive after the user has left the screen, so work on a
                // finishing or destroyed activity is skipped.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("加载失败，请返回后重试");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                // A successful response without gold_bank is reported as a server lacking the
                // feature, which is a different case from a failed request.
                if (data == null || !data.has("gold_bank")) {
                    statusView.setText("服务器尚未支持金币银行，请稍后再试");
                    return;
                }
                silverBalance = JsonUtils.getLong(data, "silver_balance");
                goldBalance = JsonUtils.getLong(data, "gold_balance");
                JsonObject bank = data.getAsJsonObject("gold_bank");
                // A missing enabled flag counts as disabled and overrides the field's initial
                // true.
                bankEnabled = bank.has("enabled") && bank.get("enabled").getAsBoolean();
                depositedCoins = JsonUtils.getLong(bank, "coins");
                dailySilverPerCoin = JsonUtils.getLong(bank, "daily_silver_per_coin");
                totalInterest = JsonUtils.getLong(bank, "total_interest");
                nextAccrualAt = bank.has("next_accrual_at") && !bank.get("next_accrual_at").isJsonNull()
                        ? bank.get("next_accrual_at").getAsString()
                        : "—";
                minDeposit = JsonUtils.getLongOrDefault(bank, "min_deposit", 1);

                // A missing or non-object loan section becomes an empty object. The reads below
                // then fall back to their defaults and loanEnabled becomes false, instead of
                // failing on a null object.
                JsonObject loanObj = data.has("loan") && data.get("loan").isJsonObject()
                        ? data.getAsJsonObject("loan") : new JsonObject();
                loanEnabled = loanObj.has("enabled") && loanObj.get("enabled").getAsBoolean();
                silverPerGold = JsonUtils.getLong(loanObj, "silver_per_gold");
                stepHours = JsonUtils.getIntOrDefault(loanObj, "step_hours", 24);
                interestPct = JsonUtils.getIntOrDefault(loanObj, "interest_pct", 10);
                expireHours = JsonUtils.getIntOrDefault(loanObj, "expire_hours", 720);
                maxGoldPerLoan = JsonUtils.getLong(loanObj, "max_gold");
                loan = loanObj.has("active") && loanObj.get("active").isJsonObject()
                        ? loanObj.getAsJsonObject("active")
                        : null;
                // 有进行中的贷款时，以其自身的阶梯参数为准
                if (loan != null) {
                    // For example, if the global rate is 10% but the active loan carries 8%, the
                    // card and the repay figures use 8% for this loan.
                    stepHours = JsonUtils.getIntOrDefault(loan, "step_hours", stepHours);
                    interestPct = JsonUtils.getIntOrDefault(loan, "interest_pct", interestPct);
                }
                // Used only while no loan is active, to gate and cap new borrowing.
                maxBorrowableGold = JsonUtils.getLong(loanObj, "max_borrowable_gold");
                renderContent();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // Some throwables carry no message, so a fixed word is shown instead of "null".
                statusView.setText("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }
        });
    }

    /**
     * Clearing first keeps repeated calls from stacking duplicate views. Views are appended in
     * call order, so the order below is the order on screen.
     */
    private void renderContent() {
        contentLayout.removeAllViews();

        statusView.setText("当前余额：" + JsonUtils.toChineseNumber(silverBalance)
                + " 银两，" + JsonUtils.toChineseNumber(goldBalance) + " 金币");

        addLine("金币银行", 16, parseColor("#FFD54F"), true, 0);
        if (!bankEnabled) {
            addLine("金币银行暂未开启，请联系管理员在后台开启。", 15, Color.WHITE, false, 8);
        } else {
            // 存入卡片
            LinearLayout depositCard = createCard(6);
            addTextView(depositCard, "已存入金币", 15, parseColor("#B0A8C0"), false, 0);
            addTextView(depositCard, JsonUtils.toChineseNumber(depositedCoins) + " 金币",
                    26, parseColor("#FFD54F"), true, 6);
            // Example: 5 coins deposited at 20 silver per coin shows 100 silver per day. With
            // nothing deposited, the card explains the rate instead.
            if (depositedCoins > 0) {
                addTextView(depositCard,
                        "每天利息：" + JsonUtils.toChineseNumber(depositedCoins * dailySilverPerCoin)
                                + " 银两（每金币每天 " + JsonUtils.toChineseNumber(dailySilverPerCoin)
                                + " 银两），直接打进当前余额",
                        15, Color.WHITE, false, 10);
                addTextView(depositCard, "下次发息时间：" + nextAccrualAt, 15, parseColor("#FFE0B2"), false, 8);
            } else {
                addTextView(depositCard,
                        "存入金币后，每天（满 24 小时）每金币得 "
                                + JsonUtils.toChineseNumber(dailySilverPerCoin) + " 银两利息，直接打进余额。",
                        15, Color.WHITE, false, 10);
            }
            addTextView(depositCard, "累计已获利息：" + JsonUtils.toChineseNumber(totalInterest) + " 银两",
                    15, parseColor("#FFE0B2"), false, 8);
            addTextView(depositCard,
                    "最低存入 " + JsonUtils.toChineseNumber(minDeposit) + " 金币，随时可以取出金币。",
                    14, parseColor("#8E86A8"), false, 8);
        }

        // 贷款区
        addLine("贷款", 16, parseColor("#FFD54F"), true, 16);
        // Returning here skips the loan card entirely, so neither the terms nor an active loan are
        // shown while lending is disabled.
        if (!loanEnabled) {
            addLine("贷款功能暂未开启。", 15, Color.WHITE, false, 8);
            return;
        }

        LinearLayout loanCard = createCard(6);
        if (loan != null) {
            // The active loan's amounts are shown exactly as the server sent them. Only totalPct
            // is computed locally, and only when interest_total_pct is absent.
            long goldCoins = JsonUtils.getLong(loan, "gold_coins");
            long silverAmount = JsonUtils.getLong(loan, "silver_amount");            // 到账
            long repayAmount = JsonUtils.getLong(loan, "repay_amount");             // 现在应还
            int period = JsonUtils.getIntOrDefault(loan, "period", 1);
            // Fallback example: period 3 at 10% gives 30%.
            int totalPct = JsonUtils.getIntOrDefault(loan, "interest_total_pct",
                    interestPct * period);                                            // 累计利息 %
            String dueAt = loan.has("due_at") && !loan.get("due_at").isJsonNull()
                    ? loan.get("due_at").getAsString() : "—";
            long remainSecs = JsonUtils.getLong(loan, "remain_seconds");

            addTextView(loanCard, "当前贷款：抵押 " + JsonUtils.toChineseNumber(goldCoins)
                            + " 金币，到账 " + JsonUtils.toChineseNumber(silverAmount) + " 银两",
                    16, Color.WHITE, false, 0);
            addTextView(loanCard,
                    "现在应还：" + JsonUtils.toChineseNumber(repayAmount) + " 银两"
                            + "（第 " + period + " 期，利息 " + totalPct + "%）",
                    18, parseColor("#FFD54F"), true, 6);
            // The next-step line appears only when the server sends a non-null next_period_at.
            if (loan.has("next_period_at") && !loan.get("next_period_at").isJsonNull()) {
                String nextAt = loan.get("next_period_at").getAsString();
                long nextRemain = JsonUtils.getLong(loan, "next_period_remain_seconds");
                long nextRepay = JsonUtils.getLong(loan, "next_repay_amount");
                addTextView(loanCard,
                        "下一档：" + nextAt + "（还有 " + formatRemaining(nextRemain)
                                + "）起需还 " + JsonUtils.toChineseNumber(nextRepay) + " 银两",
                        15, parseColor("#FFE0B2"), false, 8);
            }
            addTextView(loanCard, "最晚还款：" + dueAt + "（还有 " + formatRemaining(remainSecs) + "）",
                    15, parseColor("#FFE0B2"), false, 8);
            addTextView(loanCard,
                    "超过最晚时间未还，贷款自动作废，抵押的金币被回收、无法赎回。",
                    15, parseColor("#FF8A80"), false, 8);
        } else {
            // 阶梯利息说明：先看"1 金币可贷多少 + 单笔上限"，再讲每档利息和政策
            String scale = "1 金币可贷 " + JsonUtils.toChineseNumber(silverPerGold) + " 银两";
            if (maxGoldPerLoan > 0) {
                scale += "，单笔最多 " + JsonUtils.toChineseNumber(maxGoldPerLoan) + " 金币";
            }
            // This is integer arithmetic and truncates. For example, 1000 silver per gold at 10%
            // gives 1000*110/100 = 1100 due in the first period, while 15 silver at 10% gives
            // 1650/100 = 16.
            long firstTotal = silverPerGold * (interestPct + 100) / 100;
            addTextView(loanCard, scale + "。", 15, Color.WHITE, false, 0);
            // Each later period adds silverPerGold*interestPct/100. With 1000 and 10%, that is 100
            // more each time, so period 2 shows 1200 and period 3 shows 1300.
            addTextView(loanCard,
                    "阶梯利息：" + stepHours + " 小时内还 "
                            + JsonUtils.toChineseNumber(firstTotal) + " 银两，之后每超 "
                            + stepHours + " 小时多还 "
                            + JsonUtils.toChineseNumber(silverPerGold * interestPct / 100)
                            + " 银两（第 2 期 "
                            + JsonUtils.toChineseNumber(silverPerGold * (100 + interestPct * 2) / 100)
                            + "，第 3 期 " + JsonUtils.toChineseNumber(silverPerGold * (100 + interestPct * 3) / 100)
                            + "……）",
                    15, parseColor("#FFE0B2"), false, 8);
            // Hours are shown as whole days by integer division, so 720 shows 30 days and 36 would
            // show 1.
            addTextView(loanCard,
                    "最长期限 " + (expireHours / 24) + " 天：超过未还 → 自动作废、金币回收、无法赎回。",
                    14, parseColor("#8E86A8"), false, 8);
            // These totals scale the per-coin figures. For example, 3 coins at 1000 silver each
            // with 1100 due per coin show 3000 received and 3300 due.
            if (maxBorrowableGold > 0) {
                addTextView(loanCard,
                        "你现在最多可贷 " + JsonUtils.toChineseNumber(maxBorrowableGold)
                                + " 金币（到账 " + JsonUtils.toChineseNumber(maxBorrowableGold * silverPerGold)
                                + " 银两，" + stepHours + " 小时内需还 "
                                + JsonUtils.toChineseNumber(maxBorrowableGold * firstTotal) + " 银两）",
                        15, parseColor("#FFE0B2"), false, 8);
            } else {
                addTextView(loanCard, "当前金币余额为 0 或已达上限，暂不能贷款。",
                        15, parseColor("#FF8A80"), false, 8);
            }
        }
    }

    private void onBorrowClick(View v) {
        showBorrowDialog();
    }

    /** 贷款抵押弹窗 */
    private void showBorrowDialog() {
        // These guards match what renderContent displays. They refuse before any dialog opens when
        // lending is off, a loan is outstanding, or nothing can be borrowed.
        if (!loanEnabled) {
            speak("贷款功能暂未开启");
            return;
        }
        if (loan != null) {
            speak("你有一笔贷款尚未还清，应还 "
                    + JsonUtils.toChineseNumber(JsonUtils.getLong(loan, "repay_amount"))
                    + " 银两，请先还贷");
            return;
        }
        if (maxBorrowableGold <= 0) {
            speak("当前金币余额为 0 或已达上限，暂不能贷款");
            return;
        }

        // Same per-coin first-period repayment as renderContent, recomputed from the current
        // fields.
        long firstTotal = silverPerGold * (interestPct + 100) / 100;

        // 抵押金币输入框
        EndCursorEditText input = new EndCursorEditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("请输入抵押金币数");
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(parseColor("#8E86A8"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(20), dpToPx(8), dpToPx(20), dpToPx(8));
        input.setLayoutParams(lp);

        // The null positive listener only creates the button; its click handling is replaced in
        // onShow.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("贷款")
                .setMessage("当前金币 " + JsonUtils.toChineseNumber(goldBalance)
                        + "，最多可贷 " + JsonUtils.toChineseNumber(maxBorrowableGold) + " 金币。\n"
                        + "每 1 金币到账 " + JsonUtils.toChineseNumber(silverPerGold) + " 银两，"
                        + stepHours + " 小时内需还 " + JsonUtils.toChineseNumber(firstTotal) + " 银两，"
                        + "之后每超 " + stepHours + " 小时多还 "
                        + JsonUtils.toChineseNumber(silverPerGold * interestPct / 100) + " 银两；\n"
                        + "最晚 " + (expireHours / 24) + " 天内还清，超期金币回收、无法赎回。")
                .setView(input)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();

        // 确定按钮自行处理点击，输入有误时不关闭弹窗
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, which is why the
                // listener is attached here. Replacing it removes the automatic dismiss, so each
                // early return keeps the dialog open with the user's text.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String val = input.getText().toString().trim();
                    if (val.isEmpty()) {
                        ToastUtil.showToast(GoldBankActivity.this, "请输入抵押金币数");
                        return;
                    }
                    long goldCoins;
                    try {
                        // parseLong rejects non-digits and values beyond the long range, such as a
                        // 20-digit entry.
                        goldCoins = Long.parseLong(val);
                    } catch (NumberFormatException e) {
                        ToastUtil.showToast(GoldBankActivity.this, "请输入正确的金币数");
                        return;
                    }
                    if (goldCoins <= 0) {
                        ToastUtil.showToast(GoldBankActivity.this, "抵押金币数必须大于 0");
                        return;
                    }
                    // Compared with maxBorrowableGold as cached by the last load.
                    if (goldCoins > maxBorrowableGold) {
                        ToastUtil.showToast(GoldBankActivity.this,
                                "最多可贷 " + JsonUtils.toChineseNumber(maxBorrowableGold) + " 金币");
                        return;
                    }
                    // The dialog is dismissed only after every check has passed, just before the
                    // request is sent.
                    dialog.dismiss();
                    borrow(goldCoins);
                });
            }
        });
        dialog.show();
    }

    /**
     * Sends the pledged coin count. Both success and error replies go to handleResult, which
     * refreshes the state.
     */
    private void borrow(long goldCoins) {
        JsonObject body = new JsonObject();
        body.addProperty("coins", goldCoins);
        api.bankLoan(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                handleResult(response.body());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showNetworkError();
            }
        });
    }

    /** 还贷确认弹窗 */
    private void showRepayDialog() {
        JsonObject current = loan;
        // Returning early when no loan is active means the reads below always have an object to
        // read from.
        if (current == null) {
            speak("当前没有进行中的贷款");
            return;
        }
        long repayAmount = JsonUtils.getLong(current, "repay_amount");
        long goldCoins = JsonUtils.getLong(loan, "gold_coins");
        int period = JsonUtils.getIntOrDefault(loan, "period", 1);
        // Compared with the cached balance. When the balance is short, no dialog opens, and the
        // message also warns of the next step's higher amount if the server sent one.
        if (silverBalance < repayAmount) {
            String nextHint = loan.has("next_period_at") && !loan.get("next_period_at").isJsonNull()
                    ? "。注意：" + loan.get("next_period_at").getAsString()
                            + " 起应还额将涨到 " + JsonUtils.toChineseNumber(JsonUtils.getLong(loan, "next_repay_amount"))
                            + " 银两"
                    : "";
            speak("银两余额不足，需还 " + JsonUtils.toChineseNumber(repayAmount)
                    + " 银两，当前余额 " + JsonUtils.toChineseNumber(silverBalance) + nextHint);
            return;
        }
        // Confirming calls repay, which sends no amount; repayAmount here is only shown to the
        // user.
        new AlertDialog.Builder(this)
                .setTitle("还贷")
                .setMessage("确认还贷 " + JsonUtils.toChineseNumber(repayAmount) + " 银两（第 " + period
                        + " 期）？还清后抵押的 " + JsonUtils.toChineseNumber(goldCoins) + " 金币退回。")
                .setPositiveButton("确认还贷", this::onRepayConfirm)
                .setNegativeButton("取消", null)
                .show();
    }

    private void onRepayConfirm(DialogInterface dialog, int which) {
        repay();
    }

    private void onDepositClick(View v) {
        showAmountDialog(true);
    }

    /** 存入 / 取出金币弹窗 */
    private void showAmountDialog(boolean isDeposit) {
        // One dialog serves both directions. isDeposit selects the hint, the prefill, the message,
        // the rule for empty input and which request is sent.
        if (!bankEnabled) {
            ToastUtil.showToast(this, "金币银行暂未开启");
            speak("金币银行暂未开启");
            return;
        }
        // 存入：校验金币余额是否足够 | 取出：校验是否有存入的金币
        if (isDeposit) {
            // Before opening, only the cached balance is compared with the minimum. For example,
            // with minDeposit 10 and 7 coins the dialog does not open.
            if (goldBalance < minDeposit) {
                speak("当前金币余额 " + JsonUtils.toChineseNumber(goldBalance) + "，不够存入");
                return;
            }
        } else if (depositedCoins <= 0) {
            speak("金币银行里没有存入的金币");
            return;
        }

        EndCursorEditText input = new EndCursorEditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(isDeposit ? "请输入存入金币数" : "请输入取出金币数（默认全部）");
        // Prefilling the full deposit means confirming unchanged withdraws everything.
        if (!isDeposit) input.setText(String.valueOf(depositedCoins));
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(parseColor("#8E86A8"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(20), dpToPx(8), dpToPx(20), dpToPx(8));
        input.setLayoutParams(lp);

        String tip = isDeposit
                ? "当前金币余额 " + JsonUtils.toChineseNumber(goldBalance) + " 金币（从金币余额转出）"
                : "当前存 " + JsonUtils.toChineseNumber(depositedCoins) + " 金币，留空或填 0 表示全部取出";
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(isDeposit ? "存入金币" : "取出金币")
                .setMessage(tip)
                .setView(input)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String text = input.getText().toString().trim();
                    long amount;
                    // Empty input is an error for deposits, but for withdrawals it means take out
                    // everything.
                    if (text.isEmpty()) {
                        if (isDeposit) { ToastUtil.showToast(GoldBankActivity.this, "请输入存入金币数"); return; }
                        amount = depositedCoins;
                    } else {
                        try { amount = Long.parseLong(text); }
                        catch (NumberFormatException e) { ToastUtil.showToast(GoldBankActivity.this, "请输入正确的金币数"); return; }
                    }
                    // Example: with 50 coins deposited, entering 0 for a withdrawal sends 50. For
                    // a deposit, zero is rejected and the dialog stays open.
                    if (amount <= 0) {
                        if (isDeposit) { ToastUtil.showToast(GoldBankActivity.this, "存入金币数必须大于 0"); return; }
                        amount = depositedCoins; // 取出填 0 或更小 = 全部取出
                    }
                    dialog.dismiss();
                    // Only positivity is checked for the amount sent; the result comes back
                    // through handleResult either way.
                    if (isDeposit) deposit(amount);
                    else withdraw(amount);
                });
            }
        });
        dialog.show();
    }

    /**
     * Deposit and withdraw send the same coins body to different endpoints and share the same
     * response handling.
     */
    private void deposit(long coins) {
        JsonObject body = new JsonObject();
        body.addProperty("coins", coins);
        api.goldBankDeposit(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                handleResult(response.body());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showNetworkError();
            }
        });
    }

    private void withdraw(long coins) {
        JsonObject body = new JsonObject();
        body.addProperty("coins", coins);
        api.goldBankWithdraw(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                handleResult(response.body());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showNetworkError();
            }
        });
    }

    /**
     * The repay request carries an empty body, so it names neither a loan nor an amount.
     */
    private void repay() {
        api.bankLoanRepay(token, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                handleResult(response.body());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showNetworkError();
            }
        });
    }

    /**
     * Called from each request's onFailure. Unlike handleResult, it does not reload the state.
     */
    private void showNetworkError() {
        ToastUtil.showToast(this, "网络错误，操作失败");
        speak("网络错误，操作失败");
    }

    /**
     * Prefers the server's own message, and falls back on the success flag when none is found. The
     * reload runs after every response, successful or not.
     */
    private void handleResult(JsonObject resp) {
        String msg = JsonUtils.parseErrorMessage(resp);
        if (msg == null || msg.isEmpty()) msg = JsonUtils.isSuccess(resp) ? "操作成功" : "操作失败";
        ToastUtil.showToast(this, msg);
        speak(msg);
        loadState();
    }

    /** 把秒数换成"X天X小时"、"X小时X分"等中文时长 */
    private String formatRemaining(long seconds) {
        // Worked examples: 3900 s gives 1小时5分, 3600 s gives 1小时, 45 s gives 45秒, and zero or
        // negative reads as about to expire. 93784 s gives 1天2小时, because minutes are dropped once
        // a whole day is reached.
        if (seconds <= 0) return "即将到期";
        long h = seconds / 3600;
        long min = (seconds % 3600) / 60;
        if (h >= 24) {
            long d = h / 24;
            long hh = h % 24;
            return d + "天" + hh + "小时";
        }
        if (h > 0) return h + "小时" + (min > 0 ? min + "分" : "");
        if (min > 0) return min + "分";
        return seconds + "秒";
    }

    // ── UI 辅助 ──

    private LinearLayout createCard(int marginTopDp) {
        // The card is attached to contentLayout at once, so its place on screen is fixed by when
        // it is created, before the caller fills it.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(parseColor("#241F33"));
        card.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dpToPx(marginTopDp), 0, 0);
        card.setLayoutParams(lp);
        contentLayout.addView(card);
        return card;
    }

    /**
     * Headings and notices outside any card go straight into contentLayout.
     */
    private void addLine(String text, int textSizeSp, int color, boolean bold, int marginTopDp) {
        addTextView(contentLayout, text, textSizeSp, color, bold, marginTopDp);
    }

    /**
     * Only the top margin is set, in dp, which spaces each view from the one above it inside its
     * parent.
     */
    private void addTextView(LinearLayout parent, String text, int textSizeSp, int color, boolean bold, int marginTopDp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dpToPx(marginTopDp), 0, 0);
        tv.setLayoutParams(lp);
        parent.addView(tv);
    }

    private int dpToPx(int dp) {
        // The float result is cast to int, which truncates toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int parseColor(String hex) {
        // An invalid color string gives gray instead of throwing.
        try { return Color.parseColor(hex); } catch (Exception e) { return Color.GRAY; }
    }

    private void onBackClick(View v) { finish(); }

    /**
     * Every spoken message is also shown as a toast. Text-to-speech failures are swallowed so they
     * never interrupt the calling flow.
     */
    private void speak(String text) {
        ToastUtil.showToast(this, text);
        try { TtsManager.getInstance(this).speakQueued(text); } catch (Exception ignored) { }
    }
}
