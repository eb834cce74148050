/*
 * Shows the ruins-exploration screen and runs one exploration through the server endpoints on the
 * api field, each call authorized with the token read in onCreate. loadInfo fetches the day's
 * state into shared fields (rewards, remaining, silverCost, costItemName, potion) and then builds
 * either the idle view or, when a session exists, the session view. Every render clears the
 * content container and rebuilds it from views made in code. Entering, choosing an event option,
 * moving to the next floor, using a potion and leaving each post a request and re-render from the
 * returned data. An ended run instead shows a summary dialog and calls loadInfo again, and every
 * callback returns early once the activity is finishing or destroyed.
 */
package com.lanterel.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 遗迹探索
 */
public class RuinsExploreActivity extends AppCompatActivity {

    /**
     * Top status line; the idle view and showStatus overwrite its text on each render, while load
     * and network failures write their messages here.
     */
    private TextView statusText;
    /**
     * Parent for every view built in code; renderIdle and renderSession call removeAllViews on it
     * first, so nothing survives from one render to the next.
     */
    private LinearLayout container;
    /**
     * Button from the layout; setControlsVisible hides it, so entering normally goes through the
     * button that renderIdle adds.
     */
    private Button enterButton;

    /**
     * Auth header value passed as the first argument of every api call; it is never empty past
     * onCreate, because an empty value finishes the activity there.
     */
    private String token;
    /**
     * Created in onCreate before loadInfo runs, so every later request can use it.
     */
    private ApiService api;

    // onCreate 初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruins_explore);

        // The login check must come before anything else: an empty header toasts, finishes and
        // returns, so no views are looked up and no request is sent.
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        // Must be created before loadInfo at the end of this method, which uses it right away.
        api = ApiClient.get().create(ApiService.class);

        statusText = findViewById(R.id.status_text);
        container = findViewById(R.id.content_container);
        enterButton = findViewById(R.id.enter_button);

        findViewById(R.id.back_button).setOnClickListener(this::onBackClick);
        enterButton.setOnClickListener(this::onEnterButtonClick);

        // The first render happens only when this request returns; until then the screen shows
        // just the loading text.
        loadInfo();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onEnterButtonClick(View view) {
        confirmEnter();
    }

    /**
     * Converts density-independent pixels to real pixels with the display density and drops the
     * fraction in the int cast, e.g. 12 dp at density 2.0 gives 24 px and 5 dp at 1.5 gives 7 px.
     */
    private int toPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Accepts #RRGGBB and the other forms Color.parseColor takes, plus the short #RGB form, which
     * is expanded first. Any exception, including one from a null or malformed string, shows a
     * toast, logs, and returns opaque gray instead of throwing.
     */
    private int parseColor(String color) {
        try {
            if (color != null && color.startsWith("#") && color.length() == 4) {
                char r = color.charAt(1);
                char g = color.charAt(2);
                char b = color.charAt(3);
                // Doubles each digit, e.g. "#FA0" becomes "#FFAA00", because Color.parseColor has
                // no three-digit form.
                color = "#" + r + r + g + g + b + b;
            }
            return Color.parseColor(color);
        } catch (Exception e) {
            // The toast is wrapped on its own so the log line below still runs if showing the
            // toast fails.
            try {
                com.lanterel.app.ToastUtil.showToast(this, "颜色解析失败：" + color);
            } catch (Exception ignored) {
            }
            android.util.Log.e("RuinsExplore", "bad color: " + color, e);
            return 0xFF888888;
        }
    }

    /**
     * Shared failure reporter for the render and dialog methods. It builds a message from the
     * calling spot, the exception's simple class name and its message (empty when null), shows it
     * as a toast and logs it with the stack trace.
     */
    private void logError(String where, Throwable e) {
        String msg = where + " 出错：" + e.getClass().getSimpleName() + " "
                + (e.getMessage() == null ? "" : e.getMessage());
        try {
            com.lanterel.app.ToastUtil.showToast(this, msg);
        } catch (Exception ignored) {
        }
        android.util.Log.e("RuinsExplore", msg, e);
    }

    /**
     * Section headings all share the same 15 sp bold amber style and differ only in text and top
     * gap.
     */
    private void addSectionTitle(String text, int topPadDp) {
        addTextView(text, 15, parseColor("#FFD54F"), true, topPadDp);
    }

    /**
     * Appends a full-width text line to the main container, with the top margin given in dp and
     * the size in sp. It returns the view so callers could adjust it later.
     */
    private TextView addTextView(String text, int sp, int color, boolean bold, int topPadDp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, toPx(topPadDp), 0, 0);
        tv.setLayoutParams(lp);
        container.addView(tv);
        return tv;
    }

    /**
     * Same styling as addTextView, but it adds to the given panel (usually one returned by
     * addSection) rather than to the main container, and returns nothing.
     */
    private void addTextTo(LinearLayout parent, String text, int sp, int color, boolean bold, int topPadDp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, toPx(topPadDp), 0, 0);
        tv.setLayoutParams(lp);
        parent.addView(tv);
    }

    /**
     * Adds a dark full-width vertical panel with 12 dp padding on all sides to the container. The
     * caller fills it through addTextTo, addButton or addOptionButton.
     */
    private LinearLayout addSection(int topPadDp) {
        LinearLayout sec = new LinearLayout(this);
        sec.setOrientation(LinearLayout.VERTICAL);
        sec.setBackgroundColor(parseColor("#241F33"));
        sec.setPadding(toPx(12), toPx(12), toPx(12), toPx(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, toPx(topPadDp), 0, 0);
        sec.setLayoutParams(lp);
        container.addView(sec);
        return sec;
    }

    /**
     * Builds a full-width button with white 15 sp text and an 8 dp top gap. The Runnable runs on
     * every click, with no guard against repeated taps.
     */
    private Button addButton(LinearLayout parent, String text, int bgColor, Runnable action) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btn.setBackgroundColor(bgColor);
        btn.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, toPx(8), 0, 0);
        btn.setLayoutParams(lp);
        btn.setOnClickListener(v -> action.run());
        parent.addView(btn);
        return btn;
    }

    /**
     * Fetches the exploration info and re-renders. It runs at start and again after each clear,
     * failure or leave, so that the remaining count and the session state come from the server
     * rather than from local guesses.
     */
    private void loadInfo() {
        statusText.setText("加载中...");
        api.ruinsInfo(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                // The response can arrive after the user has closed the screen; touching its views
                // then is avoided by returning early.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = resp.body();
                // A missing body (for example a non-2xx reply) and a body that JsonUtils does not
                // judge successful are handled the same way: failure text, and both layout buttons
                // hidden.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusText.setText("加载失败，请返回后重试");
                    setControlsVisible(false);
                    return;
                }
                JsonObject d = JsonUtils.getDataObject(body);
                // data 含 rewards / global / potion / session
                rewards = d.has("rewards") && d.get("rewards").isJsonArray()
                        ? d.getAsJsonArray("rewards") : new JsonArray();
                // A missing or non-object global falls back to an empty object, so the lookups
                // below read from an object with no fields rather than from null.
                JsonObject global = (d.has("global") && d.get("global").isJsonObject())
                        ? d.getAsJsonObject("global") : new JsonObject();
                remaining = JsonUtils.getInt(global, "remain");
                JsonObject costItem = (global.has("cost_item") && global.get("cost_item").isJsonObject())
                        ? global.getAsJsonObject("cost_item") : null;
                // Stays an empty string when there is no cost_item object; renderIdle and
                // confirmEnter test isEmpty to decide whether to mention an item cost.
                costItemName = (costItem != null) ? JsonUtils.getStringField(costItem, "item_name") : "";
                silverCost = JsonUtils.getInt(global, "enter_cost_silver");
                // Stays null when absent; addPotionButtonSection then adds no potion button at
                // all.
                potion = (d.has("potion") && d.get("potion").isJsonObject())
                        ? d.getAsJsonObject("potion") : null;

                JsonObject sessionData = (d.has("session") && d.get("session").isJsonObject())
                        ? d.getAsJsonObject("session") : null;
                // The presence of a session object decides the view: a run still in progress
                // resumes straight into its floor, otherwise the idle screen with the enter button
                // is shown.
                if (sessionData != null) {
                    renderSession(sessionData);
                } else {
                    renderIdle();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusText.setText("网络错误：" + (t.getMessage() != null ? t.getMessage() : "未知"));
                setControlsVisible(false);
            }
        });
    }

    /**
     * In both branches the layout's enter and start buttons end up GONE, so every action the user
     * sees comes from buttons built in code inside the container.
     */
    private void setControlsVisible(boolean loggedIn) {
        View startButton = findViewById(R.id.start_button);
        if (!loggedIn) {
            enterButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
        } else {
            enterButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
        }
    }

    private void showNoSession() {
        statusText.setText(" 当前没有进行中的遗迹探索");
    }

    private void showStatus(int stamina, int floor, int total) {
        // Formats the status line, e.g. stamina 8, floor 3, total 10 shows stamina 8 and floor
        // 3/10.
        statusText.setText(" 体力：" + stamina + "　·　层数：" + floor + "/" + total);
    }

    /**
     * Rebuilds the idle screen from the fields that loadInfo filled: title and description,
     * today's entry hint, the enter button and the list of possible rewards. Any exception stops
     * the build where it happens and is reported through logError.
     */
    private void renderIdle() {
        try {
            container.removeAllViews();
            setControlsVisible(false);
            showNoSession();

            // 顶部说明
            addTextView(" 遗迹探索", 20, 0xFFFFFFFF, true, 0);
            addTextView("深入古老遗迹，逐层探索。每深入一层都要消耗体力，体力耗尽则探索失败；"
                    + "事件抉择关乎收获，活着把宝物带出来才是赢家！",
                    14, parseColor("#B0A8C0"), false, 10);

            if (remaining <= 0) {
                addTextView("今日进入次数已用完，明天再来吧。", 14, parseColor("#FF8A80"), false, 12);
            } else {
                // The hint gains a clause only for each cost that applies. With remaining 2,
                // silverCost 0 and no cost item, it holds just the count clause followed by the
                // closing sentence.
                StringBuilder hint = new StringBuilder();
                hint.append("今日还可进入 ").append(remaining).append(" 次");
                if (silverCost > 0) {
                    hint.append("，进入将消耗 ").append(JsonUtils.toChineseNumber(silverCost)).append(" 银两");
                }
                if (!costItemName.isEmpty()) {
                    hint.append("，及 1 个【").append(costItemName).append("】");
                }
                hint.append("。点击下方按钮开始探险。");
                addTextView(hint.toString(), 14, parseColor("#FFE0B2"), false, 12);
            }
            // The enter button is added even when no entries remain; confirmEnter checks remaining
            // again and refuses with a toast.
            addButton(container, " 进入遗迹", parseColor("#7A3FB0"), () -> {
                confirmEnter();
            });

            // 奖励规则
            addSectionTitle(" 遗迹可能得到的奖励", 16);
            if (rewards.size() == 0) {
                addTextView("尚未配置遗迹奖励规则（后台「遗迹探索配置 → 奖励规则」中添加）。",
                        13, parseColor("#888888"), false, 6);
            } else {
                // Each entry must be a JSON object, because getAsJsonObject throws otherwise and
                // the catch below then ends the whole idle render.
                for (int i = 0; i < rewards.size(); i++) {
                    JsonObject r = rewards.get(i).getAsJsonObject();
                    renderReward(r);
                }
            }
        } catch (Exception e) {
            logError("renderIdle", e);
        }
    }

    /**
     * Draws one reward as its own panel showing only the item name. Errors are caught here, so one
     * bad entry does not stop the later ones.
     */
    private void renderReward(JsonObject r) {
        try {
            String name = JsonUtils.getStringField(r, "item_name");
            JsonUtils.getInt(r, "count");
            LinearLayout sec = addSection(8);
            addTextTo(sec, " " + name, 15, 0xFFFFFFFF, true, 0);
        } catch (Exception e) {
            logError("renderReward", e);
        }
    }

    /**
     * Asks for confirmation before spending an entry. The message repeats the remaining count and
     * lists only the costs that apply: silver when silverCost is above zero and the item when
     * costItemName is set.
     */
    private void confirmEnter() {
        if (remaining <= 0) {
            com.lanterel.app.ToastUtil.showToast(this, "今日进入次数已用完");
            return;
        }
        StringBuilder tip = new StringBuilder();
        tip.append("确定进入遗迹？今日剩余 ").append(remaining).append(" 次");
        if (silverCost > 0) {
            tip.append("，将消耗 ")
                    .append(JsonUtils.toChineseNumber(silverCost)).append(" 银两");
        }
        if (!costItemName.isEmpty()) {
            tip.append("，及 1 个【").append(costItemName).append("】");
        }
        tip.append("。");
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(" 进入遗迹")
                .setMessage(tip)
                .setPositiveButton("进入", (d, w) -> enterRuins())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Sends the enter request behind a blocking, non-cancelable progress dialog. On success the
     * returned data is treated as a session object and drawn right away, without another info
     * request.
     */
    private void enterRuins() {
        android.app.ProgressDialog pd = android.app.ProgressDialog.show(this, "进入中", "请稍候...", true, false);
        api.ruinsEnter(token, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                JsonObject body = resp.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    // 剩余次数 -1
                    remaining = Math.max(0, remaining - 1);
                    renderSession(JsonUtils.getDataObject(body));
                    speak("进入遗迹，祝你好运");
                } else {
                    // Shows whatever JsonUtils.parseErrorMessage extracts; a null body is passed
                    // to it unchanged.
                    com.lanterel.app.ToastUtil.showToast(RuinsExploreActivity.this,
                            JsonUtils.parseErrorMessage(body));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                com.lanterel.app.ToastUtil.showToast(RuinsExploreActivity.this, "网络错误");
            }
        });
    }

    /**
     * Leaving is always confirmed first, because it ends the run and moves the temporary bag into
     * the main bag.
     */
    private void confirmEnd() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(" 结束探索，带走收获")
                .setMessage("结束探索将把本局临时背包的宝物转入正式背包。确定结束？")
                .setPositiveButton("结束并带走", (d, w) -> leaveRuins())
                .setNegativeButton("再想想", null)
                .show();
    }

    /**
     * Sends the leave request behind a non-cancelable progress dialog; on success showLeave
     * presents the summary and reloads the info.
     */
    private void leaveRuins() {
        android.app.ProgressDialog pd = android.app.ProgressDialog.show(this, "结束中", "请稍候...", true, false);
        api.ruinsLeave(token, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                JsonObject body = resp.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    showLeave(body);
                } else {
                    com.lanterel.app.ToastUtil.showToast(RuinsExploreActivity.this,
                            JsonUtils.parseErrorMessage(body));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                com.lanterel.app.ToastUtil.showToast(RuinsExploreActivity.this, "网络错误");
            }
        });
    }

    /**
     * Reward rules from the last info load; never null, since a missing array is replaced by an
     * empty one.
     */
    private JsonArray rewards = new JsonArray();

    /**
     * Entries left today. It is set by loadInfo, lowered locally after a successful enter, and
     * checked before any enter request is sent.
     */
    private int remaining = 0;

    private String costItemName = "";

    /**
     * Silver charged to enter; the silver clause appears in the hints only when it is above zero.
     */
    private int silverCost = 0;
    /**
     * Draws a session-shaped object, which can come from info, enter, choose, next or potion
     * responses. It shows the status line, the current floor, the floor's event or rest content,
     * the action and potion buttons and the temporary bag. A null session falls back to the idle
     * view.
     */
    private void renderSession(JsonObject session) {
        if (session == null) { renderIdle(); return; }
        try {
            container.removeAllViews();
            setControlsVisible(true);
            // 服务端字段：stamina / floor_index / floor_count
            int stamina = JsonUtils.getInt(session, "stamina");
            int floor = JsonUtils.getInt(session, "floor_index");
            int totalFloors = JsonUtils.getInt(session, "floor_count");
            showStatus(stamina, floor, totalFloors);

            // 当前层结构在 session.current 里：type / floor_name / event_name / opt_a / opt_b / resolved ...
            JsonObject current = (session.has("current") && session.get("current").isJsonObject())
                    ? session.getAsJsonObject("current") : null;
            String type = current != null ? JsonUtils.getStringField(current, "type") : "";
            String floorName = current != null ? JsonUtils.getStringField(current, "floor_name") : "";

            // 1. 当前层显示
            addTextView("【第 " + floor + " 层】", 16, 0xFFFFFFFF, true, 0);
            if (!floorName.isEmpty()) addTextView(" " + floorName, 13, parseColor("#B0A8C0"), false, 4);

            // 2. 当前层内容
            boolean showNextFloorBtn = true;
            // type can only equal "event" when current exists, so current is not null inside this
            // branch.
            if ("event".equals(type)) {
                String eventName = JsonUtils.getStringField(current, "event_name");
                String eventDesc = JsonUtils.getStringField(current, "event_desc");
                boolean resolved = JsonUtils.getBoolean(current, "resolved");

                LinearLayout eb = addSection(12);
                addTextTo(eb, eventName.isEmpty() ? "神秘事件" : eventName,
                        18, 0xFFFFFFFF, true, 0);
                addTextTo(eb, eventDesc, 13, parseColor("#B0A8C0"), false, 8);

                // Each option button appears only when its object is present; if neither exists,
                // the event shows no choices and continue stays disabled.
                if (!resolved) {
                    showNextFloorBtn = false; // 未做选择前禁用「继续探索」
                    JsonObject optA = (current.has("opt_a") && current.get("opt_a").isJsonObject())
                            ? current.getAsJsonObject("opt_a") : null;
                    JsonObject optB = (current.has("opt_b") && current.get("opt_b").isJsonObject())
                            ? current.getAsJsonObject("opt_b") : null;
                    if (optA != null) addOptionButton(eb, "A", optA, () -> chooseOptionA());
                    if (optB != null) addOptionButton(eb, "B", optB, () -> chooseOptionB());
                } else {
                    // A resolved event reports its result from current.last_drop: the item name
                    // when present, otherwise a line saying nothing was found.
                    JsonObject ldp = (current.has("last_drop") && current.get("last_drop").isJsonObject())
                            ? current.getAsJsonObject("last_drop") : null;
                    StringBuilder sb = new StringBuilder();
                    sb.append("你已做出选择。");
                    if (ldp != null) sb.append("获得了【").append(JsonUtils.getStringField(ldp, "item_name")).append("】！");
                    else sb.append("但没有获得宝物。");
                    addTextTo(eb, sb.toString(), 13, parseColor("#A5D6A7"), false, 8);
                    showNextFloorBtn = true;
                }
            } else if ("rest".equals(type)) {
                LinearLayout eb = addSection(12);
                addTextTo(eb, " 安全之地", 18, 0xFFFFFFFF, true, 0);
                String restDesc = JsonUtils.getStringField(current, "desc");
                addTextTo(eb, restDesc, 13, parseColor("#B0A8C0"), false, 8);
            } else {
                // 兜底：未知层类型
                addTextView("（当前层状态异常，请尝试继续探索）", 14, parseColor("#FF8A80"), false, 12);
                showNextFloorBtn = true;
            }

            // 3. 按钮区：继续探索 / 吃药补充 / 结束
            addActionButtons(showNextFloorBtn);
            addPotionButtonSection();

            // 4. 本次临时收获
            addSectionTitle(" 本局临时背包物品", 16);
            // Items collected in this run and not yet moved to the main bag. Each entry must be an
            // object, otherwise getAsJsonObject throws and the render stops here.
            JsonArray tempBag = (session.has("temp_bag") && session.get("temp_bag").isJsonArray())
                    ? session.getAsJsonArray("temp_bag") : new JsonArray();
            if (tempBag.size() > 0) {
                for (int i = 0; i < tempBag.size(); i++) {
                    JsonObject item = tempBag.get(i).getAsJsonObject();
                    addTextView("· " + JsonUtils.getStringField(item, "item_name")
                            + " × " + JsonUtils.getInt(item, "count"),
                            14, parseColor("#A5D6A7"), false, 4);
                }
            } else {
                addTextView("（暂无宝物，做出选择或探索有概率获得）", 13, parseColor("#888888"), false, 4);
            }
        } catch (Exception e) {
            logError("renderSession", e);
        }
    }

    /** 底部操作按钮：继续探索 / 结束 */
    private Button continueButton;
    private Button endButton;

    /**
     * Builds a row with continue and end buttons, each with width 0 and weight 1 so they split the
     * row evenly; continue carries an 8 dp right margin as the gap. Both fields are replaced on
     * every render.
     */
    private void addActionButtons(boolean enabled) {
        try {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, toPx(12), 0, 0);
            row.setLayoutParams(lp);

            continueButton = new Button(this);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            wp.setMargins(0, 0, toPx(8), 0);
            continueButton.setLayoutParams(wp);
            continueButton.setText("⏬ 继续探索");
            continueButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            continueButton.setBackgroundColor(parseColor("#1E88E5"));
            continueButton.setTextColor(0xFFFFFFFF);
            continueButton.setOnClickListener(v -> continueExplore());

            endButton = new Button(this);
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            endButton.setLayoutParams(ep);
            endButton.setText(" 结束探索，带走收获");
            endButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            endButton.setBackgroundColor(parseColor("#7A3FB0"));
            endButton.setTextColor(0xFFFFFFFF);
            endButton.setOnClickListener(v -> confirmEnd());

            row.addView(continueButton);
            row.addView(endButton);
            container.addView(row);

            // The enabled state is applied after the buttons are built; the 0.4 alpha is the only
            // visual sign of the disabled state, since the buttons use a flat background color.
            continueButton.setEnabled(enabled);
            continueButton.setAlpha(enabled ? 1.0f : 0.4f);
            // Ending is always allowed, even with an unresolved event.
            endButton.setEnabled(true);
            endButton.setAlpha(1.0f);
        } catch (Exception e) {
            logError("addActionButtons", e);
        }
    }

    /** 继续探索：先禁用按钮，回调后请求下一层 */
    private void continueExplore() {
        // Guards against repeated taps: the button is disabled here and enabled again only when
        // the next-floor request fails; a successful reply rebuilds the buttons.
        if (!continueButton.isEnabled()) return;
        continueButton.setEnabled(false);
        continueButton.setAlpha(0.4f);
        // The next-floor request waits until the start sound reports through its callback, so the
        // sound plays before the floor changes.
        com.lanterel.app.SoundManager.getInstance(this).playBetStart(this::postResume);
    }

    /**
     * The sound callback is routed back to the UI thread because resumeNextFloor changes views;
     * runOnUiThread runs it at once if already on that thread.
     */
    private void postResume() {
        runOnUiThread(this::resumeNextFloor);
    }

    /**
     * Asks for the next floor while the continue button stays disabled; the response re-renders
     * the screen, which builds new buttons anyway.
     */
    private void resumeNextFloor() {
        if (isFinishing() || isDestroyed()) return;
        nextFloor();
    }

    /**
     * Potion info (count, name, restore) from the last info load or potion response; null means no
     * potion button is drawn.
     */
    private JsonObject potion = null;

    /** 底部吃药按钮：使用药品补充体力 */
    private void addPotionButtonSection() {
        try {
            if (potion == null) return;
            int pCount = JsonUtils.getInt(potion, "count");
            String pName = JsonUtils.getStringField(potion, "name");
            int pRestore = JsonUtils.getInt(potion, "restore");
            StringBuilder sb = new StringBuilder();
            sb.append("💊 吃药补充（").append(pName).append(" × ").append(pCount);
            if (pRestore > 0) sb.append("，回 ").append(pRestore);
            sb.append("）");
            Button potBtn = addButton(container, sb.toString(), parseColor("#43A047"),
                    () -> usePotion());
            potBtn.setEnabled(pCount > 0);
            potBtn.setAlpha(pCount > 0 ? 1.0f : 0.4f);
        } catch (Exception e) {
            logError("addPotionButton", e);
        }
    }

    /**
     * The local count is checked first, so no request is sent when the last known count is zero.
     * The toast falls back to a fixed item name when potion is null.
     */
    private void usePotion() {
        if (potion == null || JsonUtils.getInt(potion, "count") <= 0) {
            com.lanterel.app.ToastUtil.showToast(this,
                    "背包里没有【" + (potion != null ? JsonUtils.getStringField(potion, "name") : "大还丹") + "】，无法补充体力");
            return;
        }
        android.app.ProgressDialog pd = android.app.ProgressDialog.show(this,
                "用药中", "请稍候...", true, false);
        api.ruinsUsePotion(token, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                JsonObject body = resp.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject d = JsonUtils.getDataObject(body);
                    // The stored potion is replaced only when the response includes a new potion
                    // object; otherwise the old count is kept for the next render.
                    if (d != null && d.has("potion") && d.get("potion").isJsonObject()) {
                        potion = d.getAsJsonObject("potion");
                    }
                    // The potion response data is also drawn as the session, so it must carry the
                    // session fields for the floor and status to show.
                    renderSession(d);
                    String msg = JsonUtils.getStringField(body, "message");
                    speak(msg);
                } else {
                    com.lanterel.app.ToastUtil.showToast(RuinsExploreActivity.this,
                            JsonUtils.parseErrorMessage(body));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                com.lanterel.app.ToastUtil.showToast(RuinsExploreActivity.this, "网络错误");
            }
        });
    }

    /**
     * Labels an event option with its letter, name and drop rate as a whole-number percent, e.g.
     * letter B, rate 30 gives "B. name（掉宝率 30%）".
     */
    private void addOptionButton(LinearLayout parent, String letter, JsonObject opt, Runnable action) {
        String name = JsonUtils.getStringField(opt, "name");
        int rate = JsonUtils.getInt(opt, "rate");
        addButton(parent, letter + ". " + name + "（掉宝率 " + rate + "%）",
                parseColor("#7A3FB0"), action);
    }

    private void chooseOptionA() {
        sendChoice("a");
    }

    private void chooseOptionB() {
        sendChoice("b");
    }

    /**
     * Posts {"option": "a"} or {"option": "b"}. On success it re-renders from the returned data
     * and speaks the result, built from last_drop at the top level of the data, while
     * renderSession reads last_drop inside current.
     */
    private void sendChoice(String option) {
        JsonObject body = new JsonObject();
        body.addProperty("option", option);
        api.ruinsChoose(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = resp.body();
                if (b != null && JsonUtils.isSuccess(b)) {
                    JsonObject d = JsonUtils.getDataObject(b);
                    renderSession(d);
                    JsonObject lastDrop = (d.has("last_drop") && d.get("last_drop").isJsonObject())
                            ? d.getAsJsonObject("last_drop") : null;
                    StringBuilder sb = new StringBuilder();
                    sb.append("你已做出选择。");
                    if (lastDrop != null) {
                        sb.append("获得了【").append(JsonUtils.getStringField(lastDrop, "item_name")).append("】！");
                    } else {
                        sb.append("但没有获得宝物。");
                    }
                    speak(sb.toString());
                } else {
                    com.lanterel.app.ToastUtil.showToast(RuinsExploreActivity.this,
                            JsonUtils.parseErrorMessage(b));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                com.lanterel.app.ToastUtil.showToast(RuinsExploreActivity.this, "网络错误");
            }
        });
    }

    /**
     * 下一层入口。
     * ended 时：带 reward_silver / reward_item / transferred 任一字段为通关，否则为失败。
     */
    private void nextFloor() {
        // Posts an empty body. A reply without ended true is a step forward and is drawn and
        // announced; an ended reply is routed to the clear or failure dialog.
        api.ruinsNext(token, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = resp.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    com.lanterel.app.ToastUtil.showToast(RuinsExploreActivity.this,
                            JsonUtils.parseErrorMessage(body));
                    continueButton.setEnabled(true);
                    continueButton.setAlpha(1.0f);
                    return;
                }
                JsonObject d = JsonUtils.getDataObject(body);
                // A null data object counts as not ended.
                boolean ended = d != null && JsonUtils.getBoolean(d, "ended");
                if (!ended) {
                    // 推进成功
                    int newFloor = JsonUtils.getInt(d, "floor_index");
                    int staminaLoss = JsonUtils.getInt(d, "stamina_loss");
                    renderSession(d);
                    // 播报进入下一层
                    JsonObject cur = (d.has("current") && d.get("current").isJsonObject())
                            ? d.getAsJsonObject("current") : null;
                    String floorName = (cur != null) ? JsonUtils.getStringField(cur, "floor_name") : "";
                    // Names the floor by floor_name when it has one, otherwise by number, e.g.
                    // floor_index 4 without a name gives a floor-4 announcement. The stamina part
                    // is added only when the loss is above zero.
                    String announce = "你已成功进入下一层" + (floorName.isEmpty() ? ("第" + newFloor + "层") : floorName)
                            + (staminaLoss > 0 ? "，消耗体力 " + staminaLoss : "");
                    speak(announce);
                    return;
                }
                // 结束（通关 或 失败）
                boolean isReward = d.has("reward_silver")
                        || d.has("reward_item") || d.has("transferred");
                if (isReward) {
                    showClear(body);
                } else {
                    showFailure(body);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                com.lanterel.app.ToastUtil.showToast(RuinsExploreActivity.this, "网络错误");
                continueButton.setEnabled(true);
                continueButton.setAlpha(1.0f);
            }
        });
    }

    /**
     * Shows the clear summary, speaks it, then reloads the info so the idle screen and the counts
     * come from the server.
     */
    private void showClear(JsonObject body) {
        JsonObject d = JsonUtils.getDataObject(body);
        String title = " 遗迹通关";
        String msg = JsonUtils.getStringField(body, "message");
        showEndDialog(title, msg, d, true);
        speak("恭喜你通关遗迹");
        loadInfo();
    }

    /**
     * Same flow as showClear, but with the failure title and voice line; rewards still print if
     * the data carries them.
     */
    private void showFailure(JsonObject body) {
        JsonObject d = JsonUtils.getDataObject(body);
        String title = " 探索失败";
        String msg = JsonUtils.getStringField(body, "message");
        showEndDialog(title, msg, d, false);
        speak("你倒在了遗迹深处");
        loadInfo();
    }

    /**
     * Used after a voluntary leave. It passes false like showFailure and differs only in title and
     * voice line.
     */
    private void showLeave(JsonObject body) {
        JsonObject d = JsonUtils.getDataObject(body);
        String title = " 探索结束";
        String msg = JsonUtils.getStringField(body, "message");
        showEndDialog(title, msg, d, false);
        speak("你带着宝物离开了遗迹");
        loadInfo();
    }

    /**
     * 通用结束探索弹窗。
     */
    private void showEndDialog(String title, String msg, JsonObject d, boolean isClearMode) {
        try {
            StringBuilder sb = new StringBuilder();
            // message 字段
            String m = msg == null ? "" : msg;
            // When the top-level message is empty, the first non-empty field among text, content
            // and reason in the data is used instead.
            if (m.isEmpty() && d != null) {
                String t = JsonUtils.getStringField(d, "text");
                if (t == null || t.isEmpty()) t = JsonUtils.getStringField(d, "content");
                if (t == null || t.isEmpty()) t = JsonUtils.getStringField(d, "reason");
                if (t != null && !t.isEmpty()) m = t;
            }
            if (!m.isEmpty()) {
                sb.append(m).append("\n\n");
            }
            // 奖励银两
            long rs = JsonUtils.getLongOrDefault(d, "reward_silver", 0);
            if (rs > 0) {
                sb.append("通关奖励银两：").append(JsonUtils.toChineseNumber(rs)).append(" 两\n");
            }
            // 奖励 item
            JsonObject ri = (d.has("reward_item") && d.get("reward_item").isJsonObject())
                    ? d.getAsJsonObject("reward_item") : null;
            if (ri != null) {
                sb.append("通关奖励道具：").append(JsonUtils.getStringField(ri, "item_name")).append("\n");
            }
            // 转入正式背包的临时物品
            JsonArray tr = (d.has("transferred") && d.get("transferred").isJsonArray())
                    ? d.getAsJsonArray("transferred") : null;
            if (tr != null && tr.size() > 0) {
                sb.append("\n转入正式背包的宝物：\n");
                for (int i = 0; i < tr.size(); i++) {
                    JsonObject it = tr.get(i).getAsJsonObject();
                    sb.append("  - ").append(JsonUtils.getStringField(it, "item_name"))
                      .append(" × ").append(JsonUtils.getInt(it, "count")).append("\n");
                }
            }
            // Falls back to a fixed line when nothing else was added; trim then removes the
            // trailing newlines left by the parts above.
            if (sb.length() == 0) sb.append("本次探索已结束。");

            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(sb.toString().trim())
                    .setPositiveButton("知道了", null)
                    .show();
        } catch (Exception e) {
            logError("showEndDialog", e);
        }
    }

    // ===== 本地语音播报封装 =====
    private void speak(String text) {
        try {
            com.lanterel.app.TtsManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {
        }
    }
}
