/*
 * Runs a multi-page agent console, built in code without layout XML, for finding players, topping
 * up silver or gold, granting membership packages, issuing chest boxes and browsing the resulting
 * orders and records. Each page is a PageState that showState draws into one shared container.
 * pushState saves the page being left on stateHistory, and onBackPressed pops it back. Every page
 * loads its data through an enqueued ApiService call whose callback returns early if the activity
 * is finishing or destroyed. Permission flags from loadAdminInfo filter the menu, and rate data
 * from loadRechargeRate only feeds the preview shown before a recharge.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayDeque;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用户充值授权（代理功能）。
 *
 * <p>一个多步骤 Activity，通过“状态”切换浏览：<br>
 * 0 = 主菜单（功能列表）<br>
 * 1 = 用户查找器（搜索）<br>
 * 2 = 充值表单（输入金额）<br>
 * 3 = 会员套餐选择器 <br>
 * 4 = 银两订单列表<br>
 * 5 = 金币订单列表<br>
 * 6 及其他 = 授权记录列表（会员授权记录）<br>
 * 7 = 宝箱发放的用户查找（选中用户后进入宝箱模板选择）<br>
 * 8 = 宝箱模板选择器（发放宝箱盲盒）<br>
 * 9 = 宝箱发放记录列表<br>
 */
public class RechargeConfirmActivity extends AppCompatActivity {

    /**
     * 页面状态。step: 页面类型；mode: 所选菜单项（-1=主菜单 0=银两充值 1=金币充值 2=会员授权 3=银两订单
     * 4=金币订单 5=授权订单 6=发放宝箱 7=宝箱发放记录）；data: 选中的用户。
     */
    private static class PageState {
        final int step;
        final int mode;
        final JsonObject data;
        PageState(int step, int mode, JsonObject data) {
            this.step = step;
            this.mode = mode;
            this.data = data;
        }
    }

    /**
     * Built in onCreate after the login check passes; when that check fails the activity finishes
     * before this is set and no page is drawn.
     */
    private ApiService api;

    /**
     * Holds the body of the current page; showState and showUserResults clear it before drawing,
     * and list callbacks append cards to it.
     */
    private LinearLayout container;
    private TextView statusView;
    /**
     * Recreated by each showUserSearch call. showUserResults re-adds this same instance after
     * clearing the container, so the typed keyword stays visible; onSearchClick reads its text.
     */
    private EditText searchInput;
    /** 当前页状态，返回键按历史栈退回上一页。 */
    private PageState currentState;
    /** 后台授权开关：充值授权（银两/金币充值页可见性）。 */
    private boolean hasRechargeAuth = true;
    /** 后台授权开关：套餐授权（会员授权入口可见性）。 */
    private boolean hasPackageAuth = true;
    /** 后台授权开关：宝箱发放（宝箱发放入口可见性）。 */
    private boolean hasChestAuth = true;

    // --- 导航栈：返回键退回真正的上一页 ---
    private final ArrayDeque<PageState> stateHistory = new ArrayDeque<>();
    /** Bumped on every page draw; callbacks started on an earlier page compare against it and stop. */
    private int pageGeneration = 0;

    // --- 充值比例：手输金额后客户端自动换算 ---
    private long goldPerYuan = 0;          // 金币充值比例（金币/元）
    /**
     * Null means no successful rate response yet, which lets loadRechargeRate send its request.
     * After a successful response it is at least an empty array, so the request is not repeated.
     */
    private JsonArray silverTiers = null;  // 银两充值档位，用于手输金额换算银两

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty auth header is treated as logged out; the toast and finish happen before any
        // view or API object is created.
        String authHeader = JsonUtils.buildAuthHeader(this);
        if (authHeader.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        api = ApiClient.get().create(ApiService.class);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(parseColorOrDefault("#1C1826"));
        rootLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        // 标题
        TextView titleView = new TextView(this);
        titleView.setText("用户充值授权管理");
        titleView.setTextSize(20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.WHITE);
        rootLayout.addView(titleView);

        // 状态文本
        statusView = new TextView(this);
        statusView.setTextSize(14);
        statusView.setTextColor(parseColorOrDefault("#B0A8C0"));
        statusView.setPadding(0, dpToPx(8), 0, dpToPx(8));
        rootLayout.addView(statusView);

        // 可滚动的内容区域
        ScrollView scrollView = new ScrollView(this);
        // Zero height with weight 1 lets the scroll area fill the space left under the title and
        // status text, so only the page body scrolls.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        scrollView.setLayoutParams(scrollParams);

        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);
        rootLayout.addView(scrollView);

        setContentView(rootLayout);

        // The menu is the bottom of navigation. It reaches stateHistory only when another page is
        // opened, so back from here closes the activity.
        currentState = new PageState(0, -1, null);
        showState(currentState);
        // Permissions load after the first menu render. Until the response arrives all three flags
        // are true and every entry shows; the callback then redraws the menu if it is still
        // showing.
        loadAdminInfo();
    }

    // --- 解析助手（共享 JSON 包装形态）---

    /** 提取 {data: {list}} 响应中的列表数组。 */
    private JsonArray extractList(JsonObject body) {
        // Used for the order lists, whose rows are nested under data.list. A missing or non-object
        // data, or a missing or non-array list, yields an empty array, which callers show as the
        // empty-list note.
        JsonObject dataObj = body.has("data") && body.get("data").isJsonObject()
                ? body.getAsJsonObject("data") : null;
        if (dataObj != null && dataObj.has("list") && dataObj.get("list").isJsonArray()) {
            return dataObj.getAsJsonArray("list");
        }
        return new JsonArray();
    }

    // --- 解析颜色（解析失败时为灰色）---

    private int parseColorOrDefault(String colorStr) {
        // Any parse failure of the string falls back to gray, so view setup does not throw on a
        // bad color.
        try {
            return Color.parseColor(colorStr);
        } catch (Exception e) {
            return Color.GRAY;
        }
    }

    // --- UI 创建助手（提升可访问性：可聚焦 + contentDescription）---

    private int dpToPx(int dp) {
        // Converts dp to pixels with the current display metrics and truncates with the int cast;
        // for example 16 dp at density 2.0 gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * 将列表项容器创建为可聚焦、可点击、可访问的卡片。
     * contentDescription 通过每个调用点的 setContentDescription 单独设置。
     */
    private LinearLayout createCardLayout() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(parseColorOrDefault("#241F33"));
        card.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dpToPx(8));
        card.setLayoutParams(lp);
        // 可聚焦 + 可点击，以便 TalkBack / 键盘导航可以到达。
        card.setFocusable(true);
        card.setClickable(true);
        return card;
    }

    /**
     * 创建卡片文本子项。该卡片自己的 contentDescription 会宣告整行，
     * 因此此 TextView 是 importantForAccessibility="noHideDescendants"，避免 TalkBack 宣告两次。
     */
    private TextView createCardText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(14);
        tv.setTextColor(Color.WHITE);
        // Hiding the text leaves the card's contentDescription as the only spoken label, which is
        // why every caller sets that description to the same line.
        tv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        return tv;
    }

    /**
     * Appends a muted note after whatever the container already holds, so list loaders call it
     * after their cards or instead of them.
     */
    private void addInfoText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(14);
        tv.setTextColor(parseColorOrDefault("#B0A8C0"));
        tv.setPadding(0, dpToPx(8), 0, dpToPx(8));
        container.addView(tv);
    }

    private String errorText(Throwable t) {
        // Falls back to a fixed placeholder when the throwable has no message, so the status line
        // never reads null.
        return t.getMessage() == null ? "未知" : t.getMessage();
    }

    /** 解析“操作成功”或失败的响应正文，用于统一提示信息。 */
    private String resultMessage(Response<JsonObject> response, String successMsg) {
        // A successful body shows its own message when one is present and successMsg otherwise.
        // Any other body is shown as a failure, and a null body gets a fixed no-response reason.
        // confirmOrder is the caller.
        JsonObject b = response.body();
        if (JsonUtils.isSuccess(b)) {
            return JsonUtils.parseErrorMessage(b).isEmpty() ? successMsg : JsonUtils.parseErrorMessage(b);
        }
        return "操作失败：" + (b == null ? "无响应" : JsonUtils.parseErrorMessage(b));
    }

    // --- 主菜单 ---

    private void showMenu() {
        statusView.setText("充值/授权管理：点击项目进入对应页面");

        // navigateTo receives indices[i], so hiding an entry leaves the remaining buttons bound to
        // their own targets instead of shifting them.
        int[] indices = {0, 1, 2, 3, 4, 5, 6, 7};
        String[] labels = {"1. 银两充值", "2. 金币充值", "3. 用户授权（开通会员）", "4. 银两订单", "5. 金币订单",
                "6. 授权订单", "7. 发放宝箱盲盒", "8. 宝箱发放记录"};
        // 按权限过滤入口：充值相关入口按充值权限，套餐相关入口按套餐权限，宝箱相关入口按宝箱权限。
        boolean[] visible = {
                hasRechargeAuth, hasRechargeAuth, hasPackageAuth, hasRechargeAuth,
                hasRechargeAuth, hasPackageAuth, hasChestAuth, hasChestAuth
        };
        // Counts the entries that passed the filter; with all three flags false the page body is
        // only the notice below.
        int count = 0;
        // The bound 8 matches the length of indices, labels and visible, so a new entry means
        // extending all three arrays together.
        for (int i = 0; i < 8; i++) {
            if (!visible[i]) continue;
            count++;
            // Copied into a local because the lambda cannot capture the loop variable i.
            int index = indices[i];
            Button btn = new Button(this);
            btn.setText(labels[i]);
            btn.setOnClickListener(v -> onMenuItemClick(index, v));
            container.addView(btn);
        }
        // 所有功能均无权限时给出提示
        if (count == 0) {
            addInfoText("未获得充值、授权或宝箱发放权限，无法使用本页功能");
        }
    }

    private void onMenuItemClick(int index, View v) {
        navigateTo(index);
    }

    // --- 导航 ---

    private void navigateTo(int index) {
        // Maps a menu index to the page it opens. Indices 0 to 2 start with a user search (step 1)
        // and 6 with the chest search (step 7), each carrying the index as mode. The rest open
        // record lists directly; for example index 4 pushes step 5 with mode 4, the gold order
        // list. Unknown indices fall back to the grant records.
        switch (index) {
            case 0: pushState(new PageState(1, 0, null)); break;
            case 1: pushState(new PageState(1, 1, null)); break;
            case 2: pushState(new PageState(1, 2, null)); break;
            case 3: pushState(new PageState(4, 3, null)); break;
            case 4: pushState(new PageState(5, 4, null)); break;
            case 5: pushState(new PageState(6, 5, null)); break;
            case 6: pushState(new PageState(7, 6, null)); break;   // 宝箱：先搜索用户
            case 7: pushState(new PageState(9, 7, null)); break;   // 宝箱发放记录
            default: pushState(new PageState(6, 5, null)); break;
        }
    }

    /**
     * Every forward move comes through here. Successful recharge, grant and chest issues also push
     * their record list, which leaves the form or list they came from underneath on the stack.
     */
    private void pushState(PageState next) {
        // 记录当前页状态，以便返回键退回上一页。
        stateHistory.push(currentState);
        currentState = next;
        showState(next);
    }

    // --- 状态渲染 ---

    private void showState(PageState state) {
        // Clears the whole page body first, so the earlier page's views, including an old
        // searchInput, are dropped before the new page draws.
        container.removeAllViews();
        pageGeneration++;

        // 非主菜单页显示返回按钮
        if (state.step != 0) {
            Button backBtn = new Button(this);
            backBtn.setText("返回上一页");
            backBtn.setOnClickListener(v -> onBackButtonClick(v));
            container.addView(backBtn);
        }

        // Step 6 has no case, so it and any unknown step fall to default and render grant records.
        // Steps 1 and 7 share the search page, and showUserSearch tells them apart by mode. Pages
        // that load over the network show only the back button until their callback appends
        // content.
        switch (state.step) {
            case 0: showMenu(); break;
            case 1: showUserSearch(state); break;
            case 2: showRechargeForm(state); break;
            case 3: showPackages(state); break;
            case 4: loadOrders(state, true); break;
            case 5: loadOrders(state, false); break;
            case 7: showUserSearch(state); break;          // 宝箱：自定义搜索分支
            case 8: showChestTemplates(state); break;      // 宝箱：盲盒模板列表
            case 9: loadChestRecords(); break;             // 宝箱发放记录
            default: showGrantRecords(state); break;
        }
    }

    // --- 第一步：用户搜索 ---

    private void showUserSearch(PageState state) {
        // Mode picks the heading; any mode other than 2, 6 or 0 is labelled gold recharge, which
        // covers mode 1.
        String modeDesc = state.mode == 2 ? "用户授权（开通会员）"
                : state.mode == 6 ? "发放宝箱盲盒"
                : state.mode == 0 ? "银两充值" : "金币充值";
        statusView.setText(modeDesc + "：第一步，输入用户ID、用户名、手机号或邮箱任一项查找玩家");

        // A fresh input is made each time this page is drawn, so returning here with back starts
        // with an empty keyword.
        searchInput = new EditText(this);
        searchInput.setHint("输入用户ID、用户名、手机号或邮箱（任一项）");
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setTextSize(15);
        searchInput.setTextColor(Color.WHITE);
        searchInput.setContentDescription("用户查找输入框");
        container.addView(searchInput);

        Button searchBtn = new Button(this);
        searchBtn.setText("查找用户");
        // The state captured at render time decides which lookup endpoint and which next step are
        // used.
        searchBtn.setOnClickListener(v -> onSearchClick(state, v));
        container.addView(searchBtn);
    }

    private void onSearchClick(PageState currentState, View v) {
        // The keyword is trimmed, and an empty one stops with a toast before any request is sent.
        String keyword = searchInput.getText().toString().trim();
        if (keyword.isEmpty()) {
            ToastUtil.showToast(this, "请输入用户ID、用户名、手机号或邮箱");
            return;
        }
        searchUser(keyword, currentState);
    }

    private void searchUser(String keyword, PageState currentState) {
        statusView.setText("正在查找 " + keyword + " ...");
        final int generation = pageGeneration;
        // 宝箱发放：走宝箱专用的用户搜索接口
        if (currentState.mode == 6) {
            api.worldAdminChestSearchUser(keyword).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Skips all view work when the response arrives while the activity is closing
                    // or after another page has been drawn.
                    if (isFinishing() || isDestroyed() || generation != pageGeneration) return;
                    JsonObject body = response.body();
                    if (body == null || !JsonUtils.isSuccess(body)) {
                        statusView.setText("查找失败：" + (body == null ? "无响应（服务暂不可用）" : JsonUtils.parseErrorMessage(body)));
                        return;
                    }
                    // A data value that is not an array counts as no matches, which
                    // showUserResults reports as user not found.
                    JsonArray list = body.has("data") && body.get("data").isJsonArray()
                            ? body.getAsJsonArray("data") : new JsonArray();
                    showUserResults(list, keyword, currentState);
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    statusView.setText("网络错误：" + errorText(t));
                }
            });
            // Returning here keeps the recharge lookup below from also running in chest mode.
            return;
        }
        api.rechargeAgentLookup(keyword).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || generation != pageGeneration) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("查找失败：" + (body == null ? "无响应（服务暂不可用）" : JsonUtils.parseErrorMessage(body)));
                    return;
                }
                JsonArray list = body.has("data") && body.get("data").isJsonArray()
                        ? body.getAsJsonArray("data") : new JsonArray();
                showUserResults(list, keyword, currentState);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + errorText(t));
            }
        });
    }

    private void showUserResults(JsonArray list, String keyword, PageState state) {
        // No matches only updates the status text and leaves the search page as it is, so the
        // keyword can be edited and searched again.
        if (list.size() == 0) {
            statusView.setText("未找到用户 " + keyword + "，请检查输入（可输用户ID/用户名/手机号/邮箱）");
            return;
        }
        // Results replace the page body without pushing a state. currentState still points at the
        // search page, so back from this list pops to the page before the search, normally the
        // menu.
        container.removeAllViews();
        Button backBtn = new Button(this);
        backBtn.setText("返回上一页");
        backBtn.setOnClickListener(v -> onBackClick(v));
        container.addView(backBtn);
        // 重新添加搜索输入框，原有搜索文本保留。
        container.addView(searchInput);
        statusView.setText("找到 " + list.size() + " 个用户，点击用户进入下一步");
        for (int i = 0; i < list.size(); i++) {
            // Each element is read as an object. The suffix of the line names the next step for
            // the mode: packages for 2, chest templates for 6, otherwise the recharge amount.
            JsonObject user = list.get(i).getAsJsonObject();
            String username = JsonUtils.getStringField(user, "username");
            int userId = JsonUtils.getInt(user, "user_id");
            String line = username + "（ID " + userId + "），点击进入"
                    + (state.mode == 2 ? "套餐选择" : state.mode == 6 ? "宝箱模板选择" : "充值金额");
            LinearLayout card = createCardLayout();
            card.addView(createCardText(line));
            card.setContentDescription(line); // 为 TalkBack 宣告完整项目
            // The whole user object becomes the data of the next PageState; the form, package and
            // template pages read user_id and username from it.
            card.setOnClickListener(v -> onOrderClick(user, state, v)); // 选中用户后进入下一步
            container.addView(card);
        }
    }

    // --- 第二步：充值表单（银两/金币）---

    private void showRechargeForm(PageState state) {
        // state.data is the user object chosen in showUserResults; mode 0 means silver and any
        // other mode here means gold.
        int userId = JsonUtils.getInt(state.data, "user_id");
        String username = JsonUtils.getStringField(state.data, "username");
        boolean isSilver = state.mode == 0;
        String currencyName = isSilver ? "银两" : "金币";

        statusView.setText("第二步：给 " + username + "（ID " + userId
                + "）充值。输入人民币金额（元），按游戏充值比例自动换算成" + currencyName + "到账，生成正式充值订单流水。");

        // The request is sent at most once per activity after a success. The preview in
        // onRechargeClick uses whatever has arrived by the time the button is tapped.
        loadRechargeRate(); // 金额换算比例：从服务器拉取；未到达前显示通用提示文字

        EditText amountInput = new EditText(this);
        amountInput.setHint("输入充值金额（元，可带一位小数）");
        // Decimals are allowed. onRechargeClick parses the text as a double, and that double is
        // what goes to the server.
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setTextSize(15);
        amountInput.setTextColor(Color.WHITE);
        amountInput.setContentDescription("充值金额输入框，单位元");
        container.addView(amountInput);

        Button confirmBtn = new Button(this);
        confirmBtn.setText("确认充值");
        // User, coin and name are captured at render time, so the dialog and the request use the
        // user shown on this form.
        confirmBtn.setOnClickListener(v -> onRechargeClick(amountInput, isSilver, username, userId, currencyName, v));
        container.addView(confirmBtn);
    }

    private void onBackButtonClick(View v) {
        // Sends the in-page button through the same history pop as the system back key.
        onBackPressed();
    }

    /** 校验手输金额，显示换算预览并弹出充值确认对话框。 */
    private void onRechargeClick(EditText amountInput, boolean isSilver,
                                  String username, int userId, String currencyName, View v) {
        // Starts at 0, so both unparseable text and zero or negative input fall into the rejection
        // below.
        double amount = 0;
        try {
            amount = Double.parseDouble(amountInput.getText().toString().trim());
        } catch (Exception ignored) {}
        if (amount <= 0) {
            ToastUtil.showToast(this, "请输入有效的充值金额（元）");
            return;
        }

        // 即时换算预览：银两按档位换算；金币按 goldPerYuan 换算。
        // 最终到账以服务端为准，换算值仅为提示。
        String conversionHint;
        if (isSilver) {
            // The amount is turned into tenths of a yuan before tier matching; for example 6.0
            // becomes 60, and 12.34 becomes Math.round(123.4) = 123.
            long sv = computeSilverAmount(Math.round(amount * 10)); // 金额按角传入
            conversionHint = sv > 0 ? "约 " + sv + " 银两（按充值档位比例）"
                    : "到账银两由服务端按充值档位比例换算";
        } else {
            // With goldPerYuan 100 and amount 2.5 the preview reads about 250 gold. A rate of 0
            // means nothing loaded and shows generic wording instead.
            conversionHint = goldPerYuan > 0
                    ? "约 " + Math.round(goldPerYuan * amount) + " 金币（" + goldPerYuan + "金币/元）"
                    : "到账金币按充值比例换算";
        }

        // Copied into a final local because amount is reassigned above and the lambda can only
        // capture effectively final values.
        final double finalAmount = amount;
        // Nothing is sent until the positive button is pressed; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("确认充值")
                .setMessage("确认给 " + username + "（ID " + userId + "）充值 " + amount + " 元吗？"
                        + "到账" + conversionHint + "，并生成充值订单流水。")
                .setPositiveButton("确认", (dialog, which) -> confirmRechargeAction(userId, username, isSilver, currencyName, finalAmount, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmRechargeAction(int userId, String username, boolean isSilver, String currencyName,
                                       double amount, DialogInterface dialog, int which) {
        // Maps the boolean to the coin type strings the recharge endpoint takes.
        doRecharge(userId, username, isSilver ? "silver" : "gold", currencyName, amount);
    }

    private void doRecharge(int userId, String username, String coinType, String currencyName, double amount) {
        // Sends the yuan amount and coin type rather than the preview value, so the credited
        // amount is whatever the server computes.
        api.rechargeAgentDirect(userId, coinType, amount).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // On success a non-empty server message takes priority over the local text, the
                // same rule resultMessage applies.
                ToastUtil.showToast(RechargeConfirmActivity.this,
                        JsonUtils.isSuccess(body)
                                ? (JsonUtils.parseErrorMessage(body).isEmpty() ? "已为 " + username + " 充值 " + amount + " 元" : JsonUtils.parseErrorMessage(body))
                                : "充值失败：" + JsonUtils.parseErrorMessage(body));
                // 充值成功后，显示订单流水
                if (JsonUtils.isSuccess(body)) {
                    // Silver success opens the silver order list (step 4, mode 3) and gold opens
                    // the gold list (step 5, mode 4), with the form left beneath on the history
                    // stack.
                    pushState(new PageState("silver".equals(coinType) ? 4 : 5, "silver".equals(coinType) ? 3 : 4, null));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RechargeConfirmActivity.this, "网络错误：" + errorText(t));
            }
        });
    }

    // --- 第二步：授权套餐选择器 ---

    private void showPackages(PageState state) {
        // Read before the request so the dialog and the grant use the user chosen on the search
        // page.
        int userId = JsonUtils.getInt(state.data, "user_id");
        String username = JsonUtils.getStringField(state.data, "username");

        statusView.setText("第二步：给 " + username + "（ID " + userId + "）开通会员，点击套餐确认开通");

        final int generation = pageGeneration;
        api.rechargeAgentPackages().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || generation != pageGeneration) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("获取套餐失败：" + (body == null ? "无响应" : JsonUtils.parseErrorMessage(body)));
                    return;
                }
                // Packages arrive as an array directly under data; each card carries package_id,
                // name and duration_days into the confirmation dialog.
                JsonArray list = body.has("data") && body.get("data").isJsonArray()
                        ? body.getAsJsonArray("data") : new JsonArray();
                if (list.size() == 0) {
                    addInfoText("暂无可开通的会员套餐");
                    return;
                }
                for (int i = 0; i < list.size(); i++) {
                    JsonObject pkg = list.get(i).getAsJsonObject();
                    int packageId = JsonUtils.getInt(pkg, "package_id");
                    String name = JsonUtils.getStringField(pkg, "name");
                    int days = JsonUtils.getInt(pkg, "duration_days");
                    String line = name + "（" + days + " 天），点击确认开通";
                    LinearLayout card = createCardLayout();
                    card.addView(createCardText(line));
                    card.setContentDescription(line); // 为 TalkBack 宣告完整项目
                    card.setOnClickListener(v -> showGrantDialog(username, userId, name, days, packageId, v));
                    container.addView(card);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + errorText(t));
            }

            // Defined inside the anonymous callback, so the dialog is built with
            // RechargeConfirmActivity.this as its context.
            private void showGrantDialog(String username, int userId, String packageName, int days,
                                         int packageId, View v) {
                new AlertDialog.Builder(RechargeConfirmActivity.this)
                        .setTitle("确认开通")
                        .setMessage("确认给 " + username + "（ID " + userId + "）开通 " + packageName
                                + "（" + days + " 天）会员吗？时长在对方现有到期时间上累加。")
                        .setPositiveButton("确认开通", (dialog, which) -> confirmGrant(userId, username, packageId, packageName, dialog, which))
                        .setNegativeButton("取消", null)
                        .show();
            }

            // Passes the chosen user and package on to doGrant once the dialog is confirmed.
            private void confirmGrant(int userId, String username, int packageId, String packageName,
                                      DialogInterface dialog, int which) {
                doGrant(userId, username, packageId, packageName);
            }
        });
    }

    private void doGrant(int userId, String username, int packageId, String packageName) {
        // Only the user and package ids are sent; the names are kept for the toast.
        api.rechargeAgentGrantPackage(userId, packageId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                ToastUtil.showToast(RechargeConfirmActivity.this,
                        JsonUtils.isSuccess(body)
                                ? (JsonUtils.parseErrorMessage(body).isEmpty() ? "已给 " + username + " 开通 " + packageName : JsonUtils.parseErrorMessage(body))
                                : "开通失败：" + JsonUtils.parseErrorMessage(body));
                if (JsonUtils.isSuccess(body)) {
                    // 开通成功后进入授权订单列表
                    pushState(new PageState(6, 5, null));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RechargeConfirmActivity.this, "网络错误：" + errorText(t));
            }
        });
    }

    // --- 充值订单流水列表 ---

    private void loadOrders(PageState state, boolean isSilver) {
        // Both lists ask for page 1 with 50 rows, and no further pages are requested.
        statusView.setText((isSilver ? "银两" : "金币") + "充值记录（待确认的可点击确认发放）");
        Call<JsonObject> call = isSilver
                ? api.rechargeAgentSilverOrders(1, 50)
                : api.rechargeAgentOrders(1, 50);
        final int generation = pageGeneration;
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || generation != pageGeneration) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("加载失败：" + (body == null ? "无响应" : JsonUtils.parseErrorMessage(body)));
                    return;
                }
                // Order payloads nest their rows under data.list, hence extractList instead of
                // reading data as an array.
                showOrderList(extractList(body), isSilver);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + errorText(t));
            }
        });
    }

    // --- 授权记录（会员授权记录）---

    private void showGrantRecords(PageState state) {
        statusView.setText("会员授权记录（最近 50 条）");
        // Unlike the other list loaders this call takes no page arguments, and records arrive as
        // an array directly under data.
        final int generation = pageGeneration;
        api.rechargeAgentGrantRecords().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || generation != pageGeneration) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("加载失败：" + (body == null ? "无响应" : JsonUtils.parseErrorMessage(body)));
                    return;
                }
                JsonArray list = body.has("data") && body.get("data").isJsonArray()
                        ? body.getAsJsonArray("data") : new JsonArray();
                if (list.size() == 0) {
                    addInfoText("暂无会员授权记录");
                    return;
                }
                for (int i = 0; i < list.size(); i++) {
                    JsonObject rec = list.get(i).getAsJsonObject();
                    String username = JsonUtils.getStringField(rec, "username");
                    String packageName = JsonUtils.getStringField(rec, "package_name");
                    int status = JsonUtils.getInt(rec, "status");
                    // Status 1 is shown as active, 0 as expired, and any other value as cancelled.
                    String statusText = status == 1 ? "生效中" : status == 0 ? "已过期" : "已取消";
                    String start = JsonUtils.getStringField(rec, "start_time");
                    String expire = JsonUtils.getStringField(rec, "expire_time");
                    String line = statusText + "，用户：" + username + "，套餐：" + packageName
                            + "，开始 " + start + "，到期 " + expire;
                    LinearLayout card = createCardLayout();
                    card.addView(createCardText(line));
                    card.setContentDescription(line); // 为 TalkBack 宣告完整项目
                    container.addView(card);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + errorText(t));
            }
        });
    }

    // ---- 宝箱盲盒发放 ---

    /** 加载宝箱发放记录。 */
    private void loadChestRecords() {
        statusView.setText("宝箱发放记录（官方发放，最近 100 条）");
        // Asks for page 1 with 100 rows; the rows come back under data.list, with a total beside
        // them.
        final int generation = pageGeneration;
        api.worldAdminChestRecords(1, 100, 0).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || generation != pageGeneration) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("加载失败：" + (body == null ? "无响应" : JsonUtils.parseErrorMessage(body)));
                    return;
                }
                // Falls back to an empty object so the list and total reads below never work on a
                // null.
                JsonObject dataObj = body.has("data") && body.get("data").isJsonObject()
                        ? body.getAsJsonObject("data") : new JsonObject();
                JsonArray list = dataObj.has("list") && dataObj.get("list").isJsonArray()
                        ? dataObj.getAsJsonArray("list") : new JsonArray();
                if (list.size() == 0) { addInfoText("暂无宝箱发放记录"); return; }
                for (int i = 0; i < list.size(); i++) {
                    JsonObject rec = list.get(i).getAsJsonObject();
                    String owner = JsonUtils.getStringField(rec, "owner_name");
                    String name = JsonUtils.getStringField(rec, "name")
                            + "（" + JsonUtils.getStringField(rec, "coin_name") + " " + JsonUtils.getLong(rec, "amount") + "）";
                    String line = name + "，发放给 " + owner + "，状态：" + JsonUtils.getStringField(rec, "status_text")
                            + "，发放人：" + JsonUtils.getStringField(rec, "from_name")
                            + "，时间：" + JsonUtils.getStringField(rec, "create_time");
                    LinearLayout card = createCardLayout();
                    card.addView(createCardText(line));
                    card.setContentDescription(line);
                    container.addView(card);
                }
                // The server's total can exceed the rows shown, which is why both counts are
                // printed.
                long total = JsonUtils.getLong(dataObj, "total");
                addInfoText("共 " + total + " 条发放记录，当前显示最近 " + list.size() + " 条");
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + errorText(t));
            }
        });
    }

    /** 加载宝箱盲盒模板并列出模板卡片。 */
    private void showChestTemplates(PageState state) {
        // state.data is the user picked on the chest search page.
        int userId = JsonUtils.getInt(state.data, "user_id");
        String username = JsonUtils.getStringField(state.data, "username");
        statusView.setText("第二步：给 " + username + "（ID " + userId + "）发放宝箱盲盒，点击模板确认发放");
        final int generation = pageGeneration;
        api.worldAdminChestTemplates().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || generation != pageGeneration) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("获取宝箱模板失败：" + (body == null ? "无响应" : JsonUtils.parseErrorMessage(body)));
                    return;
                }
                JsonArray list = body.has("data") && body.get("data").isJsonArray()
                        ? body.getAsJsonArray("data") : new JsonArray();
                if (list.size() == 0) { addInfoText("暂无可发放的宝箱盲盒模板（由官方在后台配置）"); return; }
                for (int i = 0; i < list.size(); i++) {
                    JsonObject t = list.get(i).getAsJsonObject();
                    String name = JsonUtils.getStringField(t, "name");
                    String coin = JsonUtils.getStringField(t, "coin_name");
                    long amount = JsonUtils.getLong(t, "amount");
                    // A positive float_percent adds the template's range_low to range_high span to
                    // the line; zero or less is shown as not floating.
                    int floatPercent = JsonUtils.getInt(t, "float_percent");
                    StringBuilder lineBuilder = new StringBuilder();
                    lineBuilder.append(name).append("，").append(coin).append(" ").append(amount);
                    if (floatPercent > 0) {
                        lineBuilder.append("（开箱浮动 ±").append(floatPercent).append("%，")
                                .append(JsonUtils.getLong(t, "range_low")).append(" ~ ").append(JsonUtils.getLong(t, "range_high")).append("）");
                    } else {
                        lineBuilder.append("（不浮动）");
                    }
                    lineBuilder.append("，点击发放");
                    LinearLayout card = createCardLayout();
                    card.addView(createCardText(lineBuilder.toString()));
                    card.setContentDescription(lineBuilder.toString());
                    // The whole template object is passed on; showQuantityDialog reads its id and
                    // name.
                    card.setOnClickListener(v -> showQuantityDialog(userId, username, t));
                    container.addView(card);
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + errorText(t));
            }
        });
    }

    /** 显示发放数量输入对话框。 */
    private void showQuantityDialog(int userId, String username, JsonObject template) {
        // The template id is sent as the item id when issuing.
        int itemId = JsonUtils.getInt(template, "id");
        String templateName = JsonUtils.getStringField(template, "name");

        EditText editText = new EditText(this);
        // Prefilled with 1, so confirming without typing issues a single box.
        editText.setText("1");
        editText.setHint("1~1000");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setTextSize(15);
        editText.setTextColor(Color.WHITE);
        editText.setContentDescription("发放数量输入框");

        new AlertDialog.Builder(this)
                .setTitle("发放数量")
                .setMessage("给 " + username + "（ID " + userId + "）发放「" + templateName + "」，请输入数量（1~1000）。")
                .setView(editText)
                .setPositiveButton("下一步", (dialog, which) -> onQuantityEntered(editText, username, userId, templateName, itemId, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onQuantityEntered(EditText editText, String username, int userId, String templateName, int itemId, DialogInterface dialog, int which) {
        // Clamps the quantity to 1 through 1000. Unparseable text, including digit strings too
        // long for an int, leaves 1; 0 becomes 1; 5000 becomes 1000.
        int quantity = 1;
        try {
            quantity = Integer.parseInt(editText.getText().toString().trim());
        } catch (Exception ignored) {
        }
        if (quantity < 1) {
            quantity = 1;
        }
        if (quantity > 1000) {
            quantity = 1000;
        }
        final int finalQuantity = quantity;
        // A second confirmation shows the clamped quantity, so the value displayed is the one that
        // will be sent.
        new AlertDialog.Builder(this)
                .setTitle("确认发放")
                .setMessage("确认给 " + username + "（ID " + userId + "）发放「" + templateName + "」共 "
                        + finalQuantity + " 个吗？发放后对方在家园宝物仓库领取。")
                .setPositiveButton("确认发放", (dialog2, which2) -> grantChest(userId, username, itemId, templateName, finalQuantity, dialog2, which2))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Bridges the dialog listener signature to the request method.
     */
    private void grantChest(int userId, String username, int itemId, String templateName, int quantity, DialogInterface dialog, int which) {
        grantChestRequest(userId, username, itemId, templateName, quantity);
    }

    /** 发放宝箱盲盒。 */
    private void grantChestRequest(int userId, String username, int itemId, String templateName, int quantity) {
        // On success the chest record list (step 9, mode 7) is pushed on top of the template page.
        api.worldAdminGrantChest(userId, itemId, quantity).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                ToastUtil.showToast(RechargeConfirmActivity.this,
                        JsonUtils.isSuccess(body)
                                ? (JsonUtils.parseErrorMessage(body).isEmpty() ? "已给 " + username + " 发放 " + templateName + "×" + quantity : JsonUtils.parseErrorMessage(body))
                                : "发放失败：" + JsonUtils.parseErrorMessage(body));
                if (JsonUtils.isSuccess(body)) {
                    pushState(new PageState(9, 7, null)); // 发放成功后跳转至宝箱发放记录
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RechargeConfirmActivity.this, "网络错误：" + errorText(t));
            }
        });
    }

    // --- 事件处理器 ---

    private void onBackClick(View v) {
        // Same as onBackButtonClick; used by the back button drawn on the search results.
        onBackPressed();
    }

    private void onOrderClick(JsonObject user, PageState state, View v) {
        openOrder(user, state);
    }

    /**
     * Picks the second step from the search mode: 2 goes to packages (step 3), 6 to chest
     * templates (step 8), and 0 or 1 to the recharge form (step 2). The mode is carried forward so
     * the form still knows silver from gold.
     */
    private void openOrder(JsonObject user, PageState state) {
        if (state.mode == 2) {
            // 授权套餐选择
            pushState(new PageState(3, state.mode, user));
        } else if (state.mode == 6) {
            // 宝箱发放：搜到用户后进入盲盒模板选择
            pushState(new PageState(8, state.mode, user));
        } else {
            // 金币 / 银两充值——输入人民币金额并自动换算
            pushState(new PageState(2, state.mode, user));
        }
    }

    private void showOrderList(JsonArray list, boolean isSilver) {
        if (list.size() == 0) {
            addInfoText(isSilver ? "暂无银两充值记录" : "暂无金币充值记录");
            return;
        }
        // Counts unconfirmed rows so the summary note appears only when something is still
        // waiting.
        int pendingCount = 0;
        for (int i = 0; i < list.size(); i++) {
            JsonObject order = list.get(i).getAsJsonObject();
            int orderId = JsonUtils.getInt(order, "id");
            String orderNo = JsonUtils.getStringField(order, "order_no");
            String username = JsonUtils.getStringField(order, "username");
            // The credited amount is read from silver_amount for silver orders and from
            // gold_amount for gold ones.
            long amount = JsonUtils.getLong(order, isSilver ? "silver_amount" : "gold_amount");
            String payAmount = JsonUtils.getStringField(order, "pay_amount");
            String createTime = JsonUtils.getStringField(order, "create_time");
            // Only pay_status 1 counts as confirmed; every other value is shown as pending and
            // made tappable.
            boolean confirmed = JsonUtils.getInt(order, "pay_status") == 1;
            String status = confirmed ? "已确认" : "待确认";
            String line = status + "，用户：" + username + "，" + amount + (isSilver ? " 银两" : " 金币")
                    + "，支付 " + payAmount + " 元，" + createTime
                    + "，订单号 " + orderNo + (confirmed ? "" : "，点击确认发放");

            LinearLayout card = createCardLayout();
            card.addView(createCardText(line));
            card.setContentDescription(line); // 为 TalkBack 宣告完整项目

            // Confirmed cards get no listener, so tapping them does nothing.
            if (!confirmed) {
                // 可点击：确认发放
                pendingCount++;
                card.setOnClickListener(v ->
                        showConfirmOrderDialog(username, amount, isSilver, orderNo, orderId, v));
            }
            container.addView(card);
        }
        if (pendingCount > 0) {
            addInfoText("以上共 " + list.size() + " 条记录，其中 " + pendingCount + " 条待确认（点击卡片确认发放）");
        }
    }

    private void showConfirmOrderDialog(String username, long amount, boolean isSilver,
                                        String orderNo, int orderId, View v) {
        // Amount and order number are shown only for checking; the confirm request itself carries
        // just orderId.
        new AlertDialog.Builder(this)
                .setTitle("确认充值订单")
                .setMessage("确认向 " + username + " 发放 " + amount + (isSilver ? " 银两" : " 金币")
                        + " 吗？（订单 " + orderNo + "）")
                .setPositiveButton("确认发放", (dialog, which) -> confirmOrderClicked(orderId, isSilver, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmOrderClicked(int orderId, boolean isSilver, DialogInterface dialog, int which) {
        confirmOrder(orderId, isSilver);
    }

    private void confirmOrder(int orderId, boolean isSilver) {
        // Silver and gold orders use separate confirm endpoints keyed by the order id.
        Call<JsonObject> call = isSilver
                ? api.rechargeAgentSilverConfirm(orderId)
                : api.rechargeAgentConfirm(orderId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // The toast and the reload run for success and failure responses alike; only a
                // network failure skips the reload.
                ToastUtil.showToast(RechargeConfirmActivity.this, resultMessage(response, "已确认发放"));
                // 重新渲染当前页以反映确认变化。
                showState(currentState);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RechargeConfirmActivity.this, "网络错误：" + errorText(t));
            }
        });
    }

    // --- 充值比例：手输金额自动按比例换算 ---
    // 银两按 silver_tiers 档位换算，金额单位为角。
    private long computeSilverAmount(long payFen) {
        // Works in tenths of a yuan. A tier whose pay times 10 is within 0.5 of payFen returns its
        // get as is; otherwise the first tier with positive pay sets the ratio. With one tier pay
        // 6 get 600, payFen 60 gives 600, and payFen 100 gives round(100 * 600 / 60) = 1000. No
        // tiers, or none with positive pay, gives 0, which makes the preview use generic text.
        JsonArray tiers = silverTiers;
        if (tiers == null || tiers.size() == 0) return 0;
        // 按输入金额精确匹配 pay 档位；否则按首个有效档位比例折算。
        long target = payFen;
        long minPay = 0, minGet = 0;
        for (int i = 0; i < tiers.size(); i++) {
            JsonObject t = tiers.get(i).getAsJsonObject();
            double pay = t.has("pay") ? t.get("pay").getAsDouble() : 0;
            long get = t.has("get") ? t.get("get").getAsLong() : 0;
            // Tiers are scanned in order, so the first exact match wins even if a later tier has
            // the same pay.
            if (Math.abs(pay * 10 - target) < 0.5) return get; // 精确匹配档位
            if (minPay == 0 && pay > 0) { minPay = Math.round(pay * 10); minGet = get; }
        }
        // target * minGet is computed in long before the division, then rounded to the nearest
        // whole unit.
        if (minPay > 0) return Math.round((double) (target * minGet) / minPay);
        return 0;
    }

    private void loadRechargeRate() {
        // Either value being set means a successful response was handled, since the callback
        // writes both together.
        if (goldPerYuan > 0 || silverTiers != null) return; // 比例已加载过则不再请求
        api.rechargeAgentRate().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) return;
                JsonObject data = body.has("data") && body.get("data").isJsonObject()
                        ? body.getAsJsonObject("data") : null;
                if (data == null) return;
                // Both fields are written only when the body is successful and data is an object;
                // anything else leaves them unchanged, so a later form visit asks again.
                goldPerYuan = JsonUtils.getLong(data, "gold_per_yuan");
                silverTiers = data.has("silver_tiers") && data.get("silver_tiers").isJsonArray()
                        ? data.getAsJsonArray("silver_tiers") : new JsonArray();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 失败时忽略，换算提示使用通用文案。
            }
        });
    }

    // --- 权限状态（按权限显隐）---

    /** 拉取后台授权开关，决定哪些功能入口可见。 */
    private void loadAdminInfo() {
        api.worldAdminInfo().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)
                        || !body.has("data") || !body.get("data").isJsonObject()) {
                    return; // 获取不到授权信息：保持默认（全部显示），不阻塞主流程。
                }
                JsonObject data = body.getAsJsonObject("data");
                // Each flag is true only when its field equals 1; any other value hides the
                // related menu entries the next time the menu is drawn.
                hasRechargeAuth = JsonUtils.getInt(data, "recharge_auth") == 1;
                hasPackageAuth = JsonUtils.getInt(data, "package_auth") == 1;
                hasChestAuth = JsonUtils.getInt(data, "chest_grant") == 1;
                // 若主菜单已显示，用最新权限重绘入口可见性。
                if (currentState != null && currentState.step == 0) showState(currentState);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 保持默认权限全部显示
            }
        });
    }

    // --- 返回按钮处理 ---

    @Override
    public void onBackPressed() {
        // The menu state is never on the stack, so an empty stack means the menu is showing and
        // back closes the activity.
        if (stateHistory.isEmpty()) {
            super.onBackPressed();
            return;
        }
        // The earlier page is redrawn from its state, which reloads its list or recreates its form
        // with empty inputs.
        currentState = stateHistory.pop();
        showState(currentState);
    }
}
