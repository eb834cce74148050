/*
 * Builds, entirely in code, a dark-themed exchange screen with four tab panels: converting gold to
 * silver at a server-supplied rate, buying authorization packages, using the user's own listed
 * codes, and typing a redemption code. onCreate assembles every view, shows the first tab and
 * starts three independent asynchronous loads (rate config, my codes, packages) whose callbacks
 * may arrive in any order. Each callback returns early if the activity is finishing or destroyed,
 * then fills an adapter or text view. The lists myCodes and serverPackages stay index-aligned with
 * their adapter rows, so a tapped position maps back to its JSON object. rateConfig drives both
 * the live preview and the range check before sending. The exchange reply is handled by
 * RedeemExchangeCallback, which reaches back through getGoldResultText and refreshRateConfig.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * RedeemActivity
 *
 * 暗色主题 + 4 个 Tab（兑换银两/兑换授权/我的兑换券/兑换码）
 */
public class RedeemActivity extends AppCompatActivity {
    /**
     * Palette values are assigned at the start of onCreate and read by createTabButton,
     * createListAdapter and showTab, so they must be set before any view is built.
     */
    private int backgroundColor;
    private int surfaceColor;
    private int buttonColor;
    private int accentColor;
    private int textColor;
    private int hintColor;
    private int rateColor;

    /**
     * Tabs and panels are paired by index in showTab: 0 gold, 1 package, 2 coupon, 3 code.
     */
    private Button goldTab;
    private Button packageTab;
    private Button couponTab;
    private Button codeTab;
    private LinearLayout goldPanel;
    private LinearLayout packagePanel;
    private LinearLayout couponPanel;
    private LinearLayout codePanel;

    private EditText goldInput;
    private TextView rateText;
    private TextView balanceHintText;
    private TextView goldResultText;

    private ListView codeListView;
    private ListView packageListView;
    private EditText codeInput;
    private TextView redeemResultText;

    private ArrayAdapter<String> myCodesAdapter;
    private ArrayAdapter<String> packagesAdapter;
    /**
     * Holds one JSON object per real row of myCodesAdapter, in the same order, so a list position
     * indexes straight into it; placeholder rows have no entry here.
     */
    private final List<JsonObject> myCodes = new ArrayList<>();
    /**
     * Parallel to packagesAdapter rows in the same way as myCodes.
     */
    private final List<JsonObject> serverPackages = new ArrayList<>();

    /**
     * Null until the rate request succeeds or after it fails; a non-null value may still carry
     * enabled=false, which blocks the preview and the exchange.
     */
    private JsonObject rateConfig; // 汇率配置接口返回的 data
    private ApiService apiService;
    /**
     * Built once here and passed as the first argument of every API call on this screen.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service must exist before the load calls at the end of onCreate.
        apiService = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);

        // 暗色调色板
        backgroundColor = parseColor("#15131C");
        surfaceColor = parseColor("#221E2E");
        buttonColor = parseColor("#2E2940");
        accentColor = parseColor("#6750A4");
        // Opaque white written as an ARGB literal, so it needs no parsing.
        textColor = 0xFFFFFFFF;
        hintColor = parseColor("#B0A8C0");
        rateColor = parseColor("#80CBC4");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp converts density-independent units to pixels; on a density of 2.0 this pads by 32 px
        // per side.
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        root.setBackgroundColor(backgroundColor);

        // 标题
        TextView title = new TextView(this);
        title.setText("兑换中心");
        title.setTextSize(22);
        title.setTextColor(textColor);
        title.setPadding(0, 0, 0, dp(12));
        root.addView(title);

        // 4 个 Tab 导航栏
        LinearLayout tabHeader = new LinearLayout(this);
        tabHeader.setOrientation(LinearLayout.HORIZONTAL);
        tabHeader.setPadding(0, 0, 0, dp(12));
        goldTab = createTabButton("兑换银两");
        goldTab.setContentDescription("金币兑换银两，第一个页签");
        packageTab = createTabButton("兑换授权");
        couponTab = createTabButton("我的兑换券");
        codeTab = createTabButton("兑换码");
        // The indices passed here must match the panel order checked in showTab.
        goldTab.setOnClickListener(v -> showTab(0));
        packageTab.setOnClickListener(v -> showTab(1));
        couponTab.setOnClickListener(v -> showTab(2));
        codeTab.setOnClickListener(v -> showTab(3));
        tabHeader.addView(goldTab);
        tabHeader.addView(packageTab);
        tabHeader.addView(couponTab);
        tabHeader.addView(codeTab);
        root.addView(tabHeader);

        // All four panels are added to one scrolling column; showTab hides all but one with GONE,
        // so hidden panels take no space.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(backgroundColor);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        // ===== 面板 1：兑换银两 =====
        goldPanel = new LinearLayout(this);
        goldPanel.setOrientation(LinearLayout.VERTICAL);
        rateText = new TextView(this);
        rateText.setText("汇率：加载中…");
        rateText.setTextSize(16);
        rateText.setTextColor(rateColor);
        rateText.setPadding(0, 0, 0, dp(10));
        goldPanel.addView(rateText);

        goldInput = new EditText(this);
        goldInput.setHint("输入要花费的金币数");
        goldInput.setSingleLine(true);
        goldInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        goldInput.setTextSize(16);
        goldInput.setBackgroundColor(surfaceColor);
        goldInput.setTextColor(textColor);
        goldInput.setHintTextColor(hintColor);
        goldInput.setPadding(dp(12), dp(12), dp(12), dp(12));
        goldInput.setContentDescription("兑换金币数输入框");
        // The preview is recalculated on every keystroke; before rateConfig arrives it does
        // nothing.
        goldInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateExchangePreview();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        goldPanel.addView(goldInput);

        balanceHintText = new TextView(this);
        balanceHintText.setTextSize(15);
        balanceHintText.setTextColor(textColor);
        balanceHintText.setPadding(0, dp(10), 0, 0);
        goldPanel.addView(balanceHintText);

        Button goldBtn = new Button(this);
        goldBtn.setText("确定兑换");
        goldBtn.setTextSize(16);
        goldBtn.setTextColor(textColor);
        goldBtn.setBackgroundColor(accentColor);
        goldBtn.setPadding(dp(12), dp(12), dp(12), dp(12));
        goldBtn.setOnClickListener(v -> exchangeGold());
        LinearLayout.LayoutParams gbp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        gbp.setMargins(0, dp(12), 0, 0);
        goldBtn.setLayoutParams(gbp);
        goldPanel.addView(goldBtn);

        goldResultText = new TextView(this);
        goldResultText.setTextSize(15);
        goldResultText.setTextColor(textColor);
        goldResultText.setPadding(0, dp(12), 0, 0);
        goldPanel.addView(goldResultText);
        content.addView(goldPanel);

        // ===== 面板 2：我的兑换券（第3页签，点击=使用） =====
        couponPanel = new LinearLayout(this);
        couponPanel.setOrientation(LinearLayout.VERTICAL);
        // The list gets a fixed 260dp height because it sits inside the ScrollView rather than
        // sizing itself.
        codeListView = new ListView(this);
        codeListView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(260)));
        codeListView.setBackgroundColor(surfaceColor);
        codeListView.setCacheColorHint(surfaceColor);
        myCodesAdapter = createListAdapter();
        codeListView.setAdapter(myCodesAdapter);
        couponPanel.addView(codeListView);
        // Panels are added in the order gold, coupon, code, package, which differs from the tab
        // order; only visibility from showTab decides what appears.
        content.addView(couponPanel);

        // ===== 面板 3：兑换码 =====
        codePanel = new LinearLayout(this);
        codePanel.setOrientation(LinearLayout.VERTICAL);
        codeInput = new EditText(this);
        codeInput.setHint("请输入兑换码");
        codeInput.setSingleLine(true);
        codeInput.setTextSize(16);
        codeInput.setBackgroundColor(surfaceColor);
        codeInput.setTextColor(textColor);
        codeInput.setHintTextColor(hintColor);
        codeInput.setPadding(dp(12), dp(12), dp(12), dp(12));
        // The Done action and a hardware Enter key both submit; returning true consumes the event
        // so the default handling does not also run.
        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                redeemCode();
                return true;
            }
            return false;
        });
        codePanel.addView(codeInput);

        Button redeemBtn = new Button(this);
        redeemBtn.setText("确定兑换");
        redeemBtn.setTextSize(16);
        redeemBtn.setTextColor(textColor);
        redeemBtn.setBackgroundColor(accentColor);
        redeemBtn.setPadding(dp(12), dp(12), dp(12), dp(12));
        redeemBtn.setOnClickListener(v -> redeemCode());
        codePanel.addView(redeemBtn);

        redeemResultText = new TextView(this);
        redeemResultText.setTextSize(15);
        redeemResultText.setTextColor(textColor);
        redeemResultText.setPadding(0, dp(12), 0, 0);
        codePanel.addView(redeemResultText);
        content.addView(codePanel);

        // ===== 面板 4：兑换授权（第2页签，点击列表项=购买授权，确认弹窗） =====
        packagePanel = new LinearLayout(this);
        packagePanel.setOrientation(LinearLayout.VERTICAL);
        packageListView = new ListView(this);
        packageListView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(260)));
        packageListView.setBackgroundColor(surfaceColor);
        packageListView.setCacheColorHint(surfaceColor);
        packagesAdapter = createListAdapter();
        packageListView.setAdapter(packagesAdapter);
        packagePanel.addView(packageListView);
        content.addView(packagePanel);

        scrollView.addView(content);
        root.addView(scrollView);

        setContentView(root);

        // Row clicks pass the adapter position, which the handlers bound-check against myCodes and
        // serverPackages.
        codeListView.setOnItemClickListener((parent, view, position, id) -> redeemMyCodeAt(position));
        packageListView.setOnItemClickListener((parent, view, position, id) -> confirmPackagePurchase(position));

        // Every panel starts visible when added, so this call is what hides the other three and
        // highlights the first tab.
        showTab(0);
        loadRateConfig();
        loadMyCodes();
        loadServerPackages();
    }

    /**
     * 构建 ListView 适配器（暗色主题）
     */
    private ArrayAdapter<String> createListAdapter() {
        // Resource id 0 is passed because getView is overridden and never inflates a layout from
        // it.
        return new ArrayAdapter<String>(this, 0, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views already have padding and size; text and colors are reset on every
                // call so a reused row never shows stale content.
                TextView tv = (TextView) convertView;
                if (tv == null) {
                    tv = new TextView(RedeemActivity.this);
                    tv.setPadding(dp(14), dp(12), dp(14), dp(12));
                    tv.setTextSize(16);
                }
                tv.setText(getItem(position));
                tv.setTextColor(textColor);
                tv.setBackgroundColor(surfaceColor);
                return tv;
            }
        };
    }

    /**
     * 创建 Tab 按钮（暗色主题）
     */
    private Button createTabButton(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(14);
        btn.setTextColor(textColor);
        btn.setPadding(dp(8), dp(10), dp(8), dp(10));
        btn.setBackgroundColor(buttonColor);
        // Width 0 with weight 1 splits the header row equally among the four buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(4), 0, dp(4), 0);
        btn.setLayoutParams(lp);
        return btn;
    }

    /**
     * 切换 Tab 显示（暗色主题：选中 accentColor，未选 buttonColor）
     * @param tab 0=兑换银两, 1=兑换授权, 2=我的兑换券, 3=兑换码
     */
    private void showTab(int tab) {
        // Exactly one panel is shown for tab 0 to 3; any other value hides all four and highlights
        // none.
        goldPanel.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        packagePanel.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        couponPanel.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        codePanel.setVisibility(tab == 3 ? View.VISIBLE : View.GONE);

        goldTab.setBackgroundColor(tab == 0 ? accentColor : buttonColor);
        packageTab.setBackgroundColor(tab == 1 ? accentColor : buttonColor);
        couponTab.setBackgroundColor(tab == 2 ? accentColor : buttonColor);
        codeTab.setBackgroundColor(tab == 3 ? accentColor : buttonColor);

        // 切到「兑换银两」页签时自动聚焦兑换金币数输入框
        if (tab == 0 && goldInput != null) {
            // Posted so the focus request runs on a later pass of the UI thread, after the
            // visibility change has taken effect.
            goldInput.post(this::focusGoldInput);
        }
    }

    /**
     * 让兑换金币数输入框获得焦点
     */
    private void focusGoldInput() {
        goldInput.requestFocus();
        // Puts the caret after any text already typed.
        goldInput.setSelection(goldInput.getText().length());
    }

    /**
     * 根据输入框的金币数实时计算可兑换银两并更新提示
     */
    private void updateExchangePreview() {
        // A missing enabled flag counts as on; when disabled or unloaded the previous texts are
        // left untouched.
        if (rateConfig == null || (rateConfig.has("enabled") && !rateConfig.get("enabled").getAsBoolean())) {
            return;
        }
        long rate = JsonUtils.getLong(rateConfig, "rate");
        long inputGold = 0;
        try {
            // Empty, non-numeric, or beyond-long-range input throws NumberFormatException and
            // leaves 0.
            inputGold = Long.parseLong(goldInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            // 输入为空或非数字，按 0 处理
        }
        // Passes -1 as the fallback so the balance suffix is omitted when the config has no gold
        // balance.
        long gold = JsonUtils.getLongOrDefault(rateConfig, "gold_balance", -1);
        String balanceTip = gold >= 0 ? "，我的金币 " + gold : "";
        rateText.setText("当前汇率：1 金币 = " + rate + " 银两" + balanceTip);
        // An empty box shows a prompt instead of a preview of 0 gold.
        if (goldInput.getText().toString().trim().isEmpty()) {
            balanceHintText.setText("请输入要花费的金币数");
        } else {
            long cost = inputGold;
            // Example: rate 100 and input 25 give "花费 25 金币，获得 2500 银两".
            long silver = cost * rate;
            balanceHintText.setText("本次：花费 " + cost + " 金币，获得 " + silver + " 银两");
        }
    }

    /** 兑换结果文本，供兑换回调更新 */
    TextView getGoldResultText() {
        return goldResultText;
    }

    /** 重新加载汇率配置，供兑换回调调用 */
    static void refreshRateConfig(RedeemActivity activity) {
        activity.loadRateConfig();
    }

    // ==================== API 调用 ====================

    /** 加载汇率配置（data 含 rate、min_gold、max_gold、gold_balance） */
    private void loadRateConfig() {
        // Runs from onCreate and again after each successful exchange.
        apiService.redeemG2sConfig(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // data is used only when it is a JSON object; an array or primitive counts as
                // failure.
                JsonObject data = (body != null && body.has("data") && body.get("data").isJsonObject())
                    ? body.getAsJsonObject("data") : null;
                if (JsonUtils.isSuccess(body) && data != null) {
                    // Stored even when the feature is disabled, so exchangeGold can report it as
                    // closed rather than as not yet loaded.
                    rateConfig = data;
                    if (data.has("enabled") && !data.get("enabled").getAsBoolean()) {
                        rateText.setText("金币兑换银两已关闭");
                        balanceHintText.setText("");
                        return;
                    }
                    updateExchangePreview();
                } else {
                    // Cleared on failure so exchangeGold refuses to send with an outdated config.
                    rateConfig = null;
                    String msg = (body != null && body.has("message"))
                        ? body.get("message").getAsString() : "服务器无返回";
                    rateText.setText("（汇率加载失败：" + msg + "）");
                    balanceHintText.setText("");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                rateConfig = null;
                rateText.setText("（汇率加载失败：" + t.getMessage() + "）");
                balanceHintText.setText("");
            }
        });
    }

    /** 加载我的兑换券列表 */
    private void loadMyCodes() {
        apiService.redeemMyCodes(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                List<String> items = new ArrayList<>();
                // myCodes is rebuilt in the same loop that builds the rows, keeping positions
                // aligned.
                myCodes.clear();
                if (body != null && body.has("data") && body.get("data").isJsonArray()) {
                    JsonArray arr = body.getAsJsonArray("data");
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject item = arr.get(i).getAsJsonObject();
                        myCodes.add(item);
                        // The label falls back to reward_type when reward_name is empty; a note is
                        // appended in full-width parentheses only if present, e.g. name A, amount
                        // 3, note B gives "A ×3（B）".
                        String rewardName = JsonUtils.getStringField(item, "reward_name");
                        if (rewardName.isEmpty()) {
                            rewardName = JsonUtils.getStringField(item, "reward_type");
                        }
                        String note = JsonUtils.getStringField(item, "note");
                        String amount = String.valueOf(JsonUtils.getInt(item, "amount"));
                        String row = rewardName + " ×" + amount + (note.isEmpty() ? "" : "（" + note + "）");
                        items.add(row);
                    }
                }
                // The placeholder row has no myCodes entry, so tapping it fails the bound check in
                // redeemMyCodeAt.
                if (items.isEmpty()) {
                    items.add("（暂无专属兑换券）");
                }
                myCodesAdapter.clear();
                myCodesAdapter.addAll(items);
                myCodesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // Clearing myCodes with the adapter keeps the error row from mapping to an old
                // coupon.
                myCodes.clear();
                myCodesAdapter.clear();
                myCodesAdapter.add("（加载失败：" + t.getMessage() + "）");
                myCodesAdapter.notifyDataSetChanged();
            }
        });
    }

    /** 加载服务器授权套餐列表 */
    private void loadServerPackages() {
        apiService.getServerPackages(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                List<String> items = new ArrayList<>();
                serverPackages.clear();
                if (body != null && body.has("data") && body.get("data").isJsonArray()) {
                    JsonArray arr = body.getAsJsonArray("data");
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject pkg = arr.get(i).getAsJsonObject();
                        serverPackages.add(pkg);
                        String name = JsonUtils.getStringField(pkg, "name");
                        // The price shown is gold_price, or silver_price when gold_price reads 0.
                        int price = JsonUtils.getInt(pkg, "gold_price");
                        if (price == 0) {
                            price = JsonUtils.getInt(pkg, "silver_price");
                        }
                        int days = JsonUtils.getInt(pkg, "duration_days");
                        // Duration appears only when positive, e.g. 30 gives "（30天）"; 0 shows
                        // nothing.
                        String row = name + " · " + price + "金币" + (days > 0 ? "（" + days + "天）" : "");
                        items.add(row);
                    }
                }
                // The placeholder row lies past the end of serverPackages, so
                // confirmPackagePurchase ignores taps on it.
                if (items.isEmpty()) {
                    items.add("（后台暂无授权套餐）");
                }
                packagesAdapter.clear();
                packagesAdapter.addAll(items);
                packagesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                packagesAdapter.clear();
                packagesAdapter.add("（加载失败：" + t.getMessage() + "）");
                packagesAdapter.notifyDataSetChanged();
            }
        });
    }

    /** 金币兑换银两 */
    private void exchangeGold() {
        // Checks run in order: config loaded, feature enabled, amount within range; only then is
        // the confirmation dialog shown.
        if (rateConfig == null) {
            ToastUtil.showToast(this, "汇率尚未加载完成，请稍后再试");
            return;
        }
        // 检查开关（data 中 enabled 缺失或 true 均视为开启）
        if (rateConfig.has("enabled") && !rateConfig.get("enabled").getAsBoolean()) {
            ToastUtil.showToast(this, "金币兑换银两已关闭");
            return;
        }
        long gold = 0;
        try {
            // Invalid input becomes 0, which always fails the range check because the minimum is
            // at least 1.
            gold = Long.parseLong(goldInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            gold = 0;
        }
        // 范围预校验（min_gold/max_gold 由 data 返回）
        long minGold = Math.max(1, JsonUtils.getLongOrDefault(rateConfig, "min_gold", 1));
        long maxGold = JsonUtils.getLongOrDefault(rateConfig, "max_gold", 100);
        if (gold < minGold || gold > maxGold) {
            ToastUtil.showToast(this, "单次可兑换 " + minGold + " 到 " + maxGold + " 金币");
            return;
        }

        // gold is reassigned in the catch block, so this copy exists to give the dialog lambda an
        // effectively final value.
        long confirmGold = gold;
        long rate = JsonUtils.getLong(rateConfig, "rate");
        // Only an estimate for the dialog; the request sends just the gold amount and the reply
        // reports the actual balances.
        long estimatedSilver = confirmGold * rate;
        new AlertDialog.Builder(this)
            .setTitle("确认兑换")
            .setMessage("确定花费 " + confirmGold + " 金币兑换 " + estimatedSilver + " 银两吗？\n兑换后不可撤销。")
            .setPositiveButton("确定", (d, w) -> {
                JsonObject body = new JsonObject();
                body.addProperty("gold", confirmGold);
                goldResultText.setText("兑换中…");
                // The request is sent only after the user confirms; the callback keeps a reference
                // to this activity.
                apiService.redeemGoldToSilver(token, body).enqueue(new RedeemExchangeCallback(this));
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** 点击「我的兑换券」列表项：直接使用该兑换码 */
    private void redeemMyCodeAt(int position) {
        // Rejects positions outside myCodes, which includes the placeholder or error row.
        if (position < 0 || position >= myCodes.size()) {
            return;
        }
        JsonObject item = myCodes.get(position);
        String code = JsonUtils.getStringField(item, "code");
        // Entries without a code are ignored with no message.
        if (code.isEmpty()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        apiService.redeemExchange(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject rb = response.body();
                if (rb == null) {
                    ToastUtil.showToast(RedeemActivity.this, "服务器无返回");
                    return;
                }
                // A missing code field becomes -1, so only an explicit 0 counts as success.
                int code = rb.has("code") ? rb.get("code").getAsInt() : -1;
                String msg = rb.has("message") ? rb.get("message").getAsString() : "未知结果";
                if (code == 0) {
                    new AlertDialog.Builder(RedeemActivity.this)
                        .setTitle("兑换成功")
                        .setMessage(msg)
                        .setPositiveButton("好的", null)
                        .show();
                    // The list is reloaded so it reflects the server's state after use.
                    loadMyCodes();
                } else {
                    ToastUtil.showToast(RedeemActivity.this, "❌ " + msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RedeemActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /** 点击「兑换授权」列表项：弹出选中套餐确认购买弹窗 */
    private void confirmPackagePurchase(int position) {
        // Rejects positions past serverPackages, such as the placeholder row.
        if (position < 0 || position >= serverPackages.size()) {
            return;
        }
        JsonObject pkg = serverPackages.get(position);
        int packageId = JsonUtils.getInt(pkg, "package_id");
        // A package id of 0 ends the flow without a dialog.
        if (packageId == 0) {
            return;
        }
        String name = JsonUtils.getStringField(pkg, "name");
        int price = JsonUtils.getInt(pkg, "gold_price");
        if (price == 0) {
            price = JsonUtils.getInt(pkg, "silver_price");
        }
        // The dialog repeats the same price fallback and duration text used for the list row.
        int days = JsonUtils.getInt(pkg, "duration_days");
        String daysText = days > 0 ? "（" + days + "天）" : "";
        new AlertDialog.Builder(this)
            .setTitle("确认兑换授权")
            .setMessage("确定花费 " + price + " 金币购买「" + name + "」" + daysText + " 吗？\n购买后立即开通授权。")
            .setPositiveButton("确定", (d, w) -> purchasePackage(packageId))
            .setNegativeButton("取消", null)
            .show();
    }

    /** 下单（金币支付） */
    private void purchasePackage(int packageId) {
        JsonObject body = new JsonObject();
        body.addProperty("package_id", packageId);
        // Payment method is always sent as gold from this screen.
        body.addProperty("pay_method", "gold");
        apiService.buyServerPackage(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject rb = response.body();
                if (rb == null) {
                    ToastUtil.showToast(RedeemActivity.this, "服务器无返回");
                    return;
                }
                // Same success rule as the other calls: only code 0 succeeds.
                int code = rb.has("code") ? rb.get("code").getAsInt() : -1;
                String msg = rb.has("message") ? rb.get("message").getAsString() : "未知结果";
                if (code == 0) {
                    JsonObject data = (rb.has("data") && rb.get("data").isJsonObject())
                        ? rb.getAsJsonObject("data") : null;
                    // Name and expiry are empty if data is absent; the expiry line is dropped when
                    // empty.
                    String pkgName = data != null ? JsonUtils.getStringField(data, "package_name") : "";
                    String expire = data != null ? JsonUtils.getStringField(data, "expire_time") : "";
                    new AlertDialog.Builder(RedeemActivity.this)
                        .setTitle("购买成功")
                        .setMessage("已开通：" + pkgName + (expire.isEmpty() ? "" : "\n有效期至 " + expire))
                        .setPositiveButton("好的", null)
                        .show();
                    // Reloads the package list after a purchase.
                    loadServerPackages();
                } else {
                    ToastUtil.showToast(RedeemActivity.this, "❌ " + msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RedeemActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /** 使用兑换码 */
    private void redeemCode() {
        // Input is trimmed and upper-cased before sending, so " abc" is sent as "ABC".
        String code = codeInput.getText().toString().trim().toUpperCase();
        if (code.isEmpty()) {
            ToastUtil.showToast(this, "请输入兑换码");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        redeemResultText.setText("兑换中...");
        // 收起键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
        }
        apiService.redeemExchange(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject rb = response.body();
                if (rb == null) {
                    redeemResultText.setText("兑换失败：服务器无返回");
                    return;
                }
                int code = rb.has("code") ? rb.get("code").getAsInt() : -1;
                String msg = rb.has("message") ? rb.get("message").getAsString() : "未知结果";
                if (code == 0) {
                    redeemResultText.setText("✅ " + msg);
                    // The input is cleared only on success, so a rejected code stays in the box
                    // for editing.
                    codeInput.setText("");
                    // The coupon list is reloaded because it may include the code just used.
                    loadMyCodes();
                } else {
                    redeemResultText.setText("❌ " + msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                redeemResultText.setText("网络错误：" + t.getMessage());
            }
        });
    }

    // ==================== 工具 ====================

    private int parseColor(String hex) {
        // Any parse exception yields opaque gray, so a bad hex string never stops screen setup.
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return 0xFF888888;
        }
    }

    private int dp(int value) {
        // The cast truncates: at density 1.5, dp(3) is 4.5 and becomes 4 px.
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }
}
