/*
 * Shows a paged, date-bounded list of gold, silver or bank transactions for the signed-in user.
 * Every change of account type, filter or date range goes through submitQuery, which validates the
 * two yyyyMMdd inputs, clears the list and resets paging before loadPage fetches page one. The
 * load-more button then calls loadNextPage to append later pages. The page, loading and hasMore
 * fields are shared between these steps and the async callback, which builds one row view per
 * returned item and uses the server total to decide whether more pages remain.
 */
package com.lanterel.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 流水查询页：分页按日期查询金币/银两/银行流水。
 */
public class BillQueryActivity extends AppCompatActivity {
    /**
     * Items requested per page; the shown-count formula in loadPage assumes every earlier page
     * returned exactly this many items.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Value from JsonUtils.buildAuthHeader, passed as the first argument of every list request; an
     * empty value closes the screen in onCreate.
     */
    private String token;
    private ApiService api;

    private TextView statusText;
    private LinearLayout listContainer;
    private Button loadMoreButton;

    // 账户类型切换
    private Button goldButton, silverButton, bankButton;
    // 日期查询
    private EditText startDateInput, endDateInput;
    private Button queryButton;
    /**
     * Selects which endpoint loadPage calls and which balance field and label each row uses; any
     * value other than gold or silver is handled as bank.
     */
    private String accountType = "gold"; // gold, silver, bank

    /**
     * 1-based page index; submitQuery resets it to 1 and loadNextPage increments it before each
     * further request.
     */
    private int page = 1;
    /**
     * Set when a request is enqueued and cleared in either callback and by submitQuery; loadPage
     * and loadNextPage return early while it is set.
     */
    private boolean loading = false;
    private Call<JsonObject> pendingCall;
    /**
     * Becomes false when the loaded count reaches the server total or page one is empty;
     * loadNextPage does nothing while it is false.
     */
    private boolean hasMore = true;

    private Button filterButton;
    /**
     * Index 0 to 4 into the silver category filters; cycleFilter wraps it with modulo 5, and
     * getFilterLabel and getCategoryFilter map it to text and a request value.
     */
    private int filterIndex = 0;

    // 日期查询条件
    private String startDate = "";
    /**
     * Copied from the inputs only in submitQuery, so later pages keep using the last validated
     * range even if the fields are edited without querying again.
     */
    private String endDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_query);
        // The auth value doubles as the login check: when it is empty the screen closes before any
        // view or API is set up.
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        api = ApiClient.get().create(ApiService.class);

        TextView titleText = findViewById(R.id.titleText);
        titleText.setText("流水查询");
        statusText = findViewById(R.id.statusText);
        listContainer = findViewById(R.id.listContainer);
        loadMoreButton = findViewById(R.id.loadMoreButton);
        goldButton = findViewById(R.id.goldButton);
        silverButton = findViewById(R.id.silverButton);
        bankButton = findViewById(R.id.bankButton);

        findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        goldButton.setOnClickListener(this::selectGold);
        silverButton.setOnClickListener(v -> setAccountType("silver"));
        bankButton.setOnClickListener(this::selectBank);
        loadMoreButton.setOnClickListener(v -> loadNextPage());

        // 日期查询控件
        startDateInput = findViewById(R.id.startDateInput);
        endDateInput = findViewById(R.id.endDateInput);
        queryButton = findViewById(R.id.queryButton);
        // 获得焦点时把光标移到末尾
        View.OnFocusChangeListener selectOnFocus = (v, hasFocus) -> {
            if (hasFocus && v instanceof EditText) {
                EditText et = (EditText) v;
                et.setSelection(et.getText().length());
            }
        };
        startDateInput.setOnFocusChangeListener(selectOnFocus);
        endDateInput.setOnFocusChangeListener(selectOnFocus);
        // 默认今天
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        startDateInput.setText(today);
        endDateInput.setText(today);
        queryButton.setOnClickListener(v -> submitQuery());

        filterButton = findViewById(R.id.filterButton);
        filterButton.setText(getFilterLabel());
        filterButton.setOnClickListener(this::cycleFilter);

        // Runs last because setAccountType calls submitQuery, which reads the date inputs and
        // filterButton set up above; this issues the first request.
        setAccountType("gold");
    }

    private void onBackClicked(View v) { finish(); }

    private void selectGold(View v) { setAccountType("gold"); }

    private void selectBank(View v) { setAccountType("bank"); }

    private void loadNextPage() {
        // Skipped while a request is pending or once the total is reached, so page is not advanced
        // past the data.
        if (loading || !hasMore) return;
        page++;
        loadPage();
    }

    /** 按当前账户类型和日期条件请求当前页流水 */
    private void loadPage() {
        if (loading) return;
        loading = true;
        // Page one shows a loading message; later pages keep the previous count text while the
        // next page loads.
        statusText.setText(page == 1 ? "加载中..." : statusText.getText());

        Call<JsonObject> call;
        if ("gold".equals(accountType)) {
            call = api.goldTransactions(token, page, PAGE_SIZE, startDate, endDate);
        } else if ("silver".equals(accountType)) {
            // Only the silver endpoint takes the category filter; the all option passes null from
            // getCategoryFilter.
            call = api.silverTransactions(token, page, PAGE_SIZE, startDate, endDate, getCategoryFilter());
        } else {
            call = api.bankRecords(token, page, PAGE_SIZE, startDate, endDate);
        }

        pendingCall = call;
        call.enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> response) {
                // The response may arrive after the activity has closed, in which case no view is
                // touched.
                if (isFinishing() || isDestroyed() || c.isCanceled()) return;
                loading = false;
                JsonObject root = response.body();
                // Retrofit leaves the body null for non-2xx responses, so those end here with a
                // generic failure message.
                if (root == null) { if (page > 1) page--; statusText.setText("加载失败"); return; }
                JsonObject data = root.has("data") && root.get("data").isJsonObject()
                        ? root.getAsJsonObject("data") : null;
                // A body without a data object is treated as an error and its message is shown.
                if (data == null) { statusText.setText(JsonUtils.parseErrorMessage(root)); return; }

            // A missing or non-array list becomes empty, so the empty-page branch below handles
            // it.
            JsonArray list = data.has("list") && data.get("list").isJsonArray()
                ? data.getAsJsonArray("list") : new JsonArray();
            int total = JsonUtils.getInt(data, "total");
                // Rows are appended before the checks below, so each page adds to the rows already
                // shown.
                addTransactions(list);

                // Only an empty first page means no records; an empty later page falls through and
                // sets hasMore from the count.
                if (list.size() == 0 && page == 1) {
                    statusText.setText("暂无流水记录");
                    hasMore = false;
                    loadMoreButton.setVisibility(View.GONE);
                    return;
                }
                // Assumes earlier pages were full: on page 3 with 7 items, (3-1)*20+7 gives 47
                // shown; with a total of 47, hasMore becomes false and the button hides.
                int loadedCount = (page - 1) * PAGE_SIZE + list.size();
                statusText.setText(String.format(Locale.CHINA, "共 %d 条，已显示 %d 条", total, loadedCount));
                hasMore = loadedCount < total;
                loadMoreButton.setVisibility(hasMore ? View.VISIBLE : View.GONE);
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed() || c.isCanceled()) return;
                loading = false;
                if (page > 1) page--;
                // getMessage can be null, so a fallback text is shown instead.
                statusText.setText("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }
        });
    }

    private void addTransactions(JsonArray list) {
        // Each element must be a JSON object; Gson's getAsJsonObject throws otherwise.
        for (int i = 0; i < list.size(); i++) addTransactionRow(list.get(i).getAsJsonObject());
    }

    private void addTransactionRow(JsonObject item) {
        // 依次取 description、tx_type、type 作为描述
        String desc = JsonUtils.getStringField(item, "description");
        if (desc.isEmpty()) desc = JsonUtils.getStringField(item, "tx_type");
        if (desc.isEmpty()) desc = JsonUtils.getStringField(item, "type");
        long amount = JsonUtils.getLong(item, "amount");
        // Bank rows read bank_balance_after, while gold and silver rows read balance_after.
        long balance = "bank".equals(accountType) ? JsonUtils.getLong(item, "bank_balance_after") : JsonUtils.getLong(item, "balance_after");
        String time = JsonUtils.getStringField(item, "create_time");

        String balLabel = "bank".equals(accountType) ? "银行余额" : "gold".equals(accountType) ? "金币余额" : "银两余额";

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundColor(parseColorSafe("#241F33"));
        row.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dpToPx(8));
        row.setLayoutParams(lp);

        // 第一行：描述 + 金额
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        TextView descView = new TextView(this);
        descView.setText(desc);
        descView.setTextSize(14);
        descView.setTextColor(Color.WHITE);
        // Zero width with weight 1 gives the description all remaining width, leaving the amount
        // at its natural size on the right.
        descView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView amountView = new TextView(this);
        // Zero counts as positive; the sign is prefixed here and the magnitude is formatted from
        // the absolute value.
        amountView.setText((amount >= 0 ? "+" : "-") + JsonUtils.toChineseNumber(Math.abs(amount)));
        amountView.setTextSize(16);
        amountView.setTypeface(null, Typeface.BOLD);
        amountView.setTextColor(parseColorSafe(amount >= 0 ? "#FF6B6B" : "#4CAF50"));
        amountView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        top.addView(descView);
        top.addView(amountView);
        row.addView(top);

        // 第二行：时间 + 余额
        TextView balView = new TextView(this);
        balView.setText(time + "　" + balLabel + " " + JsonUtils.toChineseNumber(balance));
        balView.setTextSize(12);
        balView.setTextColor(parseColorSafe("#B0A8C0"));
        row.addView(balView);

        // TalkBack 合并朗读
        row.setFocusable(true);
        // The children are hidden from accessibility so the focusable row is read once, through
        // the content description built below.
        top.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        balView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.setContentDescription(desc + "，"
                + (amount >= 0 ? "增加 " : "减少 ") + JsonUtils.toChineseNumber(Math.abs(amount)) + "，"
                + time + "，" + balLabel + " " + JsonUtils.toChineseNumber(balance));

        listContainer.addView(row);
    }

    private void setAccountType(String type) {
        accountType = type;
        updateTypeButtons();
        // The category filter applies only to silver, so its button is shown only for that type.
        if (filterButton != null) filterButton.setVisibility("silver".equals(type) ? View.VISIBLE : View.GONE);
        // Every type switch restarts from page one with a cleared list.
        submitQuery();
    }

    private void updateTypeButtons() {
        int on = parseColorSafe("#7A3FB0");
        int off = parseColorSafe("#2E2940");
        goldButton.setBackgroundTintList(ColorStateList.valueOf("gold".equals(accountType) ? on : off));
        silverButton.setBackgroundTintList(ColorStateList.valueOf("silver".equals(accountType) ? on : off));
        bankButton.setBackgroundTintList(ColorStateList.valueOf("bank".equals(accountType) ? on : off));
    }

    /**
     * Expands #RGB shorthand, so #abc becomes #aabbcc, then parses with Color.parseColor; null or
     * any parse failure yields Color.GRAY instead of throwing.
     */
    private int parseColorSafe(String hex) {
        try {
            // 将 #RGB 简写展开为 #RRGGBB
            if (hex != null && hex.startsWith("#") && hex.length() == 4) {
                char r = hex.charAt(1);
                char g = hex.charAt(2);
                char b = hex.charAt(3);
                hex = "#" + r + r + g + g + b + b;
            }
            return Color.parseColor(hex);
        } catch (Exception e) { return Color.GRAY; }
    }
    /**
     * Converts dp to pixels with the screen density, truncating the fraction.
     */
    private int dpToPx(int dp) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()); }

    /**
     * Steps the index 0, 1, 2, 3, 4 and back to 0, then re-queries, so every filter change
     * restarts paging.
     */
    private void cycleFilter(android.view.View v) { filterIndex = (filterIndex + 1) % 5; filterButton.setText(getFilterLabel()); submitQuery(); }
    private String getFilterLabel() { switch (filterIndex) { case 1: return "流水筛选：仅小说"; case 2: return "流水筛选：仅在线时长"; case 3: return "流水筛选：仅机器猫"; case 4: return "流水筛选：全部"; default: return "流水筛选：不含自动"; } }
    /**
     * Index 4 returns null for the all option; each other index maps to the category that matches
     * its label in getFilterLabel.
     */
    private String getCategoryFilter() { switch (filterIndex) { case 1: return "novel"; case 2: return "online"; case 3: return "cat"; case 4: return null; default: return "exclude"; } }

    /** 校验 8 位数字 yyyyMMdd 格式 */
    private boolean isValidDate(String d) {
        // Rejects null and wrong length before the regex runs.
        if (d == null || d.length() != 8) return false;
        // 纯数字
        if (!d.matches("\\d{8}")) return false;
        // 简单月日合理性校验
        try {
            int y = Integer.parseInt(d.substring(0, 4));
            int m = Integer.parseInt(d.substring(4, 6));
            int day = Integer.parseInt(d.substring(6, 8));
            // Field ranges only: year 2000 or later, month 1 to 12, day 1 to 31.
            return y >= 2000 && m >= 1 && m <= 12 && day >= 1 && day <= 31;
        } catch (NumberFormatException e) { return false; }
    }

    /** 校验日期后重置列表并请求 */
    private void submitQuery() {
        // Trimmed so surrounding spaces do not fail the length check.
        String s = startDateInput.getText().toString().trim();
        String e = endDateInput.getText().toString().trim();
        // On invalid input nothing is reset: the previous list, page and range stay in place.
        if (!isValidDate(s) || !isValidDate(e)) {
            ToastUtil.showToast(this, "日期格式应为 8 位数字（如 20260926）");
            return;
        }
        startDate = s; endDate = e;
        // loading is cleared too, so loadPage is not blocked by a request from the previous query.
        if (pendingCall != null) pendingCall.cancel();
        page = 1; hasMore = true; loading = false;
        listContainer.removeAllViews();
        loadMoreButton.setVisibility(View.GONE);
        statusText.setText("加载中...");
        loadPage();
    }
}
