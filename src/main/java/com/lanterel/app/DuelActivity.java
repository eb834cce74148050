/*
 * Drives the duel screen: a single list view that swaps between a menu and five server-backed
 * views (hero list, two rankings, robbery records, talisman status), plus a header line with
 * silver, talisman and cooldown state. Every view change goes through loadCurrentTab, which clears
 * the shared labels and dataItems lists, bumps requestSeq, refreshes the header and starts the
 * loader for currentTab. Each loader's Retrofit callback fills labels and dataItems in step and
 * calls applyTitle to redraw. Clicks look up dataItems by list position to start a duel or open
 * the talisman purchase dialog. After a duel, a purchase or a result dialog, the current view is
 * reloaded.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
 * 豪杰切磋页面（多视图）。
 * <p>
 * 使用说明：
 * <ul>
 * <li>首页展示菜单（豪杰榜/切磋排行榜/被劫排行榜/被抢记录/我的护身符/游戏规则）。</li>
 * <li>选择"游戏规则"跳转到 {@link DuelRulesActivity}，其余入口在本页切换视图。</li>
 * <li>点击"豪杰榜"中的用户可发起切磋；点击"我的护身符"可购买护身符。</li>
 * </ul>
 */
public class DuelActivity extends AppCompatActivity {

    /**
     * Shows the entries of labels; clicks are routed by position through handleItemClick.
     */
    private ListView listView;
    /**
     * Header line written by loadHomeInfo with silver, talisman and cooldown text; refreshed on
     * every view load.
     */
    private TextView silverView;
    /**
     * Made visible by renderItems only when labels is empty after a load.
     */
    private TextView emptyView;
    /**
     * Built in onCreate over the labels list itself, so loaders change labels and then call
     * notifyDataSetChanged instead of adding through the adapter.
     */
    private ArrayAdapter<String> adapter;

    /**
     * Display strings for the current view; must stay the same length as dataItems because clicks
     * index both by the same position.
     */
    private final List<String> labels = new ArrayList<>();
    /** 与 labels 平行的原始数据字段，用于点击事件使用（如 duel 目标 user_id）。 */
    private final List<JsonObject> dataItems = new ArrayList<>();

    /**
     * Retrofit service created once in onCreate and used by every loader and action.
     */
    private ApiService api;
    /**
     * Auth header passed to every request; onCreate finishes the activity when it is empty, so the
     * callbacks never run without one.
     */
    private String token;

    /** 当前显示的视图：menu | heroes | rank_attack | rank_robbed | records | talisman */
    private String currentTab = "menu";

    /**
     * Set while a duel request is in flight so repeated confirms do not send a second attack;
     * cleared in both duel callbacks.
     */
    private boolean loading = false;

    /** 发起请求的自增序号，用于在快速切换视图时丢弃过期回调（竞态保护）。 */
    private int requestSeq = 0;

    /**
     * Menu rows in display order; index i must match tabKeys[i], since a menu click maps its
     * position straight into tabKeys.
     */
    private static final String[] tabTitles = {
            "豪杰榜",
            "切磋排行",
            "被劫排行",
            "被抢记录",
            "我的护身符",
            "游戏规则"
    };

    /**
     * Values assigned to currentTab from menu clicks; "rules" is never stored, because
     * handleItemClick opens a separate activity for it instead.
     */
    private static final String[] tabKeys = {
            "heroes", "rank_attack", "rank_robbed",
            "records", "talisman", "rules"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duel);

        // 初始化 API 和 Token
        api = ApiClient.get().create(ApiService.class);
        // The return after finish is needed: finish does not stop onCreate, and without it the
        // view binding and the first load would still run.
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // 绑定控件
        listView = findViewById(R.id.duel_list);
        silverView = findViewById(R.id.tv_silver_balance);
        emptyView = findViewById(R.id.empty_view);
        TextView titleView = findViewById(R.id.tv_title);

        // Styles each row as white, centered 16sp text with padding, and copies the row text into
        // the content description so screen readers read the label.
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                if (tv != null) {
                    tv.setTextColor(Color.WHITE);
                    tv.setTextSize(16);
                    tv.setGravity(android.view.Gravity.CENTER);
                    tv.setPadding(16, 20, 16, 20);
                    tv.setContentDescription(getItem(position));
                }
                return v;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this::onItemClick);
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        titleView.setText("豪杰切磋");

        // currentTab starts as "menu", so the first load takes the default branch and shows the
        // local menu without a list request.
        loadCurrentTab();
    }

    /**
     * Hardware back follows the same rule as the on-screen back button: from a sub-view it returns
     * to the menu, from the menu it closes.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        if (!"menu".equals(currentTab)) {
            currentTab = "menu";
            loadCurrentTab();
        } else {
            finish();
        }
    }

    // ==================== 点击事件 ====================

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleItemClick(position);
    }

    private void onBackClick(View view) {
        goBack();
    }

    /**
     * Dispatches on currentTab. Menu positions index tabKeys; hero rows open the attack
     * confirmation; talisman rows either open the buy dialog (marker row) or toast their text. Any
     * other view just toasts the clicked label. The bounds check guards against a click that
     * arrives after a reload has shrunk the lists.
     */
    private void handleItemClick(int position) {
        if (position < 0 || position >= labels.size()) return;
        if ("menu".equals(currentTab)) {
            // Guards the tabKeys lookup; with the six titles and six keys every menu row passes.
            if (position < tabKeys.length) {
                String key = tabKeys[position];
                // 游戏规则使用独立页展示
                if ("rules".equals(key)) {
                    startActivity(new Intent(this, DuelRulesActivity.class));
                    return;
                }
                currentTab = key;
                loadCurrentTab();
            }
        } else if ("heroes".equals(currentTab)) {
            JsonObject target = dataItems.get(position);
            if (target != null) {
                showAttackDialog(target);
            }
        } else if ("talisman".equals(currentTab)) {
            JsonObject it = dataItems.get(position);
            if (it != null && it.has("__buy")) {
                showBuyDialog();
            } else {
                ToastUtil.showToast(this, labels.get(position));
            }
        } else {
            ToastUtil.showToast(this, labels.get(position));
        }
    }

    // ==================== 工具方法 ====================

    /** Activity 是否仍处于可用状态（未销毁且未结束）。 */
    private boolean isAlive() {
        // Checked before touching views or showing dialogs, since network callbacks and dialog
        // buttons can fire after the activity is closing.
        return !isFinishing() && !isDestroyed();
    }

    /**
     * 展示结果对话框，确定后刷新当前视图；Activity 已结束时静默忽略。
     */
    private void showAlert(String title, String message) {
        // On dismissal with OK the current view is reloaded, which also refreshes the header
        // balance, so duel results show up right away.
        if (!isAlive()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (isAlive()) {
                        loadCurrentTab();
                    }
                })
                .show();
    }

    /**
     * 统一渲染完成后的收尾：设置标题、刷新列表、更新空态提示。
     *
     * @param title 当前标签标题
     */
    private void renderItems(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        // The adapter reads labels directly, so this one notify is enough to show whatever the
        // loader appended.
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(labels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** 设置当前标签的标题并刷新列表。 */
    private void applyTitle(String title) {
        // Thin alias of renderItems used by the network loaders; both set the title, redraw the
        // list and toggle the empty view.
        renderItems(title);
    }

    /**
     * 格式化时长。
     *
     * @param seconds 秒数
     * @return 可读字符串
     */
    private static String formatDuration(int seconds) {
        // Negatives are clamped to 0. Below one hour only whole minutes show and leftover seconds
        // are dropped: 3725 gives 1小时2分, 3600 gives 1小时, 125 gives 2分, 45 gives 45秒, and -5 gives
        // 0秒.
        int s = Math.max(0, seconds);
        int h = s / 3600;
        int m = (s % 3600) / 60;
        if (h > 0) {
            return h + "小时" + (m > 0 ? m + "分" : "");
        }
        if (m > 0) return m + "分";
        return s + "秒";
    }

    // ==================== 视图加载 ====================

    private void loadCurrentTab() {
        // Every pending loader captured the old value, so their callbacks now fail the seq check
        // and cannot add rows into this view.
        requestSeq++;
        labels.clear();
        dataItems.clear();
        // Clearing the display right away keeps stale rows from being shown or clicked while the
        // new request is pending.
        adapter.notifyDataSetChanged();
        // The header is refreshed on every view change, including return to the menu; this request
        // carries no sequence check, because it only writes silverView.
        loadHomeInfo();
        switch (currentTab) {
            case "heroes":
                loadHeroes();
                break;
            case "rank_attack":
                loadRank("attack");
                break;
            case "rank_robbed":
                loadRank("robbed");
                break;
            case "records":
                loadRecords();
                break;
            case "talisman":
                loadTalisman();
                break;
            // Covers "menu" and any unknown value: the menu is built locally with a null data
            // entry per row, keeping both lists the same length.
            default:
                for (String t : tabTitles) {
                    labels.add(t);
                    dataItems.add(null);
                }
                renderItems("豪杰切磋");
                break;
        }
    }

    /**
     * Combines silver, talisman state and cooldown into one header string. When the response has
     * no talisman object, an empty one is used so the field reads below still have an object to
     * work on. Failures leave the previous header text in place.
     */
    private void loadHomeInfo() {
        api.duelHome(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || !isAlive()) return;
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) return;
                JsonObject data = JsonUtils.getDataObject(resp);
                long silver = JsonUtils.getLongOrDefault(data, "silver", 0);
                JsonObject talisman = data.has("talisman")
                        ? data.getAsJsonObject("talisman") : new JsonObject();
                boolean active = JsonUtils.getInt(talisman, "active") == 1;
                int cooldownSeconds = JsonUtils.getInt(data,
                        "cooldown_seconds");

                String talismanText = active
                        ? "护身符有效，剩余" + formatDuration(JsonUtils.getInt(talisman, "remain_seconds"))
                        : "无护身符";
                String cooldownText = cooldownSeconds > 0
                        ? "冷却" + formatDuration(cooldownSeconds)
                        : "可切磋";
                silverView.setText("我的银两：" + silver + "　" + talismanText + "　" + cooldownText);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 首页失败不影响主流程，静默
            }
        });
    }

    /**
     * 加载豪杰榜（data.list）。
     */
    private void loadHeroes() {
        // Captures the sequence for this load; if the user changes view before the reply, seq no
        // longer equals requestSeq and the reply is dropped.
        final int seq = requestSeq;
        api.duelHeroes(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || !isAlive() || seq != requestSeq) return;
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    ToastUtil.showToast(DuelActivity.this, "加载失败：" + JsonUtils.parseErrorMessage(resp));
                    applyTitle("豪杰榜");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(resp);
                JsonArray list = data.has("list") && data.get("list").isJsonArray()
                        ? data.getAsJsonArray("list") : new JsonArray();
                // Each hero row keeps its full JSON object in dataItems at the same index, so a
                // click can read user_id and username for the duel.
                for (int i = 0; i < list.size(); i++) {
                    JsonObject item = list.get(i).getAsJsonObject();
                    labels.add(JsonUtils.getStringField(item, "username") + "　银两 "
                            + JsonUtils.getLongOrDefault(item, "silver", 0));
                    dataItems.add(item);
                }
                applyTitle("豪杰切磋 · 豪杰榜");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || !isAlive() || seq != requestSeq) return;
                ToastUtil.showToast(DuelActivity.this, "网络错误：" + t.getMessage());
                applyTitle("豪杰榜");
            }
        });
    }

    /**
     * 加载排行榜（data.list）。
     *
     * @param type attack 或 robbed
     */
    private void loadRank(String type) {
        // type picks both the endpoint and, further down, the row format and title; any value
        // other than "attack" is treated as the robbed ranking.
        final int seq = requestSeq;
        Call<JsonObject> call = "attack".equals(type)
                ? api.duelRankAttack(token) : api.duelRankRobbed(token);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || !isAlive() || seq != requestSeq) return;
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    ToastUtil.showToast(DuelActivity.this, "加载失败：" + JsonUtils.parseErrorMessage(resp));
                    applyTitle("排行");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(resp);
                JsonArray list = data.has("list") && data.get("list").isJsonArray()
                        ? data.getAsJsonArray("list") : new JsonArray();
                for (int i = 0; i < list.size(); i++) {
                    JsonObject it = list.get(i).getAsJsonObject();
                    String line;
                    // Attack rows show wins, losses and net gain; robbed rows show times attacked,
                    // counter-wins and net loss, with money run through toChineseNumber.
                    if ("attack".equals(type)) {
                        line = JsonUtils.getStringField(it, "username") + "　成功" + JsonUtils.getInt(it, "win")
                                + "次　失手" + JsonUtils.getInt(it, "lose") + "次　净赚"
                                + JsonUtils.toChineseNumber(JsonUtils.getLong(it, "net"));
                    } else {
                        line = JsonUtils.getStringField(it, "username") + "　被切磋"
                                + JsonUtils.getInt(it, "total") + "次　反胜"
                                + JsonUtils.getInt(it, "counter_win") + "次　净亏"
                                + JsonUtils.toChineseNumber(JsonUtils.getLong(it, "net_loss"));
                    }
                    labels.add(line);
                    dataItems.add(it);
                }
                applyTitle("attack".equals(type) ? "豪杰切磋 · 切磋排行" : "豪杰切磋 · 被劫排行");
            }

            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed() || !isAlive() || seq != requestSeq) return;
                ToastUtil.showToast(DuelActivity.this, "网络错误：" + t.getMessage());
                applyTitle("排行");
            }
        });
    }

    /**
     * 加载被抢记录（data.list）。
     */
    private void loadRecords() {
        final int seq = requestSeq;
        api.duelRecords(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || !isAlive() || seq != requestSeq) return;
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    ToastUtil.showToast(DuelActivity.this, "加载失败：" + JsonUtils.parseErrorMessage(resp));
                    applyTitle("被抢记录");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(resp);
                JsonArray list = data.has("list") && data.get("list").isJsonArray()
                        ? data.getAsJsonArray("list") : new JsonArray();
                for (int i = 0; i < list.size(); i++) {
                    JsonObject it = list.get(i).getAsJsonObject();
                    // success equal to 1 marks the attacker's win, shown as money taken; any other
                    // value is shown as a successful counter-win.
                    String outcome = JsonUtils.getInt(it, "success") == 1 ? "被抢走" : "反胜成功";
                    String line = JsonUtils.getStringField(it, "attacker_name") + "　"
                            + outcome + "　"
                            + JsonUtils.toChineseNumber(JsonUtils.getLong(it, "amount"))
                            + "　" + JsonUtils.getStringField(it, "create_time");
                    labels.add(line);
                    dataItems.add(it);
                }
                applyTitle("豪杰切磋 · 被抢记录");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || !isAlive() || seq != requestSeq) return;
                ToastUtil.showToast(DuelActivity.this, "网络错误：" + t.getMessage());
                applyTitle("被抢记录");
            }
        });
    }

    /**
     * 加载我的护身符（data 含 price_gold / active / remain_seconds）。
     * <p>
     * source=auth 时显示授权会员自动生效；金币购买时展示到期/剩余时长。
     * need_buy 为 1 时追加"购买护身符"入口。
     */
    private void loadTalisman() {
        // The status rows are info only and get null data entries; only the optional last row
        // carries the buy marker.
        final int seq = requestSeq;
        api.duelTalisman(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || !isAlive() || seq != requestSeq) return;
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    ToastUtil.showToast(DuelActivity.this, "加载失败：" + JsonUtils.parseErrorMessage(resp));
                    applyTitle("我的护身符");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(resp);
                boolean active = JsonUtils.getInt(data, "active") == 1;
                String source = JsonUtils.getStringField(data, "source");
                boolean isAuth = "auth".equals(source);

                // Member-granted talismans show a single line with no expiry; bought talismans
                // also show expiry time and remaining duration.
                if (active) {
                    if (isAuth) {
                        // 授权会员自动生效，不展示到期时间
                        labels.add("护身符：有效（授权会员自动生效，无需购买）");
                    } else {
                        labels.add("护身符：有效（金币购买）");
                        labels.add("到期时间：" + JsonUtils.getStringField(data, "expire_at"));
                        labels.add("剩余时长：" + formatDuration(JsonUtils.getInt(data, "remain_seconds")));
                    }
                } else {
                    labels.add("护身符：无（可被他人切磋）");
                }
                labels.add("累计购买：" + JsonUtils.getInt(data, "total_bought") + " 个");
                labels.add("单价：" + JsonUtils.getInt(data, "price_gold") + " 金币 / " + JsonUtils.getInt(data, "hours_each") + " 小时");
                while (dataItems.size() < labels.size()) dataItems.add(null);
                // need_buy 缺失时默认显示购买入口
                boolean needBuy = JsonUtils.getIntOrDefault(data, "need_buy", 1) == 1;
                // The padding loop just above gave each info row a null entry, so the marker added
                // here lands at the same index as the "购买护身符" label that handleItemClick checks.
                if (needBuy) {
                    labels.add("购买护身符");
                    JsonObject marker = new JsonObject();
                    marker.addProperty("__buy", true);
                    dataItems.add(marker);
                }
                applyTitle("豪杰切磋 · 我的护身符");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || !isAlive() || seq != requestSeq) return;
                ToastUtil.showToast(DuelActivity.this, "网络错误：" + t.getMessage());
                applyTitle("我的护身符");
            }
        });
    }

    // ==================== 操作 ====================

    /**
     * 切磋前二次确认。
     *
     * @param target 目标豪杰
     */
    private void showAttackDialog(JsonObject target) {
        // Only asks for confirmation; the request is sent by startDuel once the positive button is
        // pressed, and cancel does nothing.
        if (!isAlive()) return;
        String username = JsonUtils.getStringField(target, "username");
        new AlertDialog.Builder(this)
                .setTitle("发起切磋")
                .setMessage("向" + username + "发起豪杰切磋，争夺银两！")
                .setNegativeButton("取消", null)
                .setPositiveButton("开始切磋", (dialog, which) ->
                        onConfirmAttack(target, dialog, which))
                .show();
    }

    /** 确认切磋回调。 */
    private void onConfirmAttack(JsonObject target, DialogInterface dialog, int which) {
        startDuel(target);
    }

    /**
     * 发起切磋。
     *
     * @param target 目标豪杰
     */
    private void startDuel(JsonObject target) {
        // The loading check drops repeat confirms while an attack is outstanding; the flag is
        // cleared again in whichever callback runs.
        if (!isAlive()) return;
        if (loading) return;
        loading = true;
        JsonObject body = new JsonObject();
        // The server receives the target's user_id from the hero list entry under the key
        // target_uid.
        body.addProperty("target_uid", JsonUtils.getInt(target, "user_id"));
        api.duelAttack(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || !isAlive()) return;
                loading = false;
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    showAlert("切磋失败", JsonUtils.parseErrorMessage(resp));
                    return;
                }
                JsonObject result = JsonUtils.getDataObject(resp);
                // The win message shows amount taken, tax and net gain; the loss message shows the
                // winner and amount lost. Both end in a result dialog whose OK reloads the view.
                boolean win = JsonUtils.getInt(result, "win") == 1;
                String message;
                if (win) {
                    message = "切磋成功！从" + JsonUtils.getStringField(result, "loser_name")
                            + "夺取" + JsonUtils.toChineseNumber(JsonUtils.getLong(result, "amount"))
                            + "，系统扣税" + JsonUtils.toChineseNumber(JsonUtils.getLong(result, "tax"))
                            + "，实得" + JsonUtils.toChineseNumber(JsonUtils.getLong(result, "gain")) + "。";
                } else {
                    message = "切磋失败，被" + JsonUtils.getStringField(result, "winner_name")
                            + "反胜，失去" + JsonUtils.toChineseNumber(JsonUtils.getLong(result, "amount")) + "。";
                }
                // 服务端标记本次必胜（护身符生效）时，追加可读说明
                if (JsonUtils.getInt(result, "talisman_forced_win") == 1) {
                    message += "（持有护身符，必胜）";
                }
                // Picks the win or lose sound cue to play before the result dialog.
                int eventCode = win
                        ? EventCodes.WIN_CUE : EventCodes.LOSE_CUE;
                SoundManager.getInstance(DuelActivity.this).playById(eventCode);
                showAlert("切磋结果", message);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || !isAlive()) return;
                loading = false;
                ToastUtil.showToast(DuelActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * 购买护身符对话框：输入购买个数，金币购买（每个 24 小时，时间累加）。
     */
    private void showBuyDialog() {
        // The number-only input blocks most bad text, but the value is still checked in
        // onBuyConfirm; the hint gives 24 hours per talisman, added to the time already held.
        if (!isAlive()) return;
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("购买个数（每个 24 小时，时间累加）");

        LinearLayout container = new LinearLayout(this);
        container.setPadding(48, 24, 48, 0);
        container.addView(input);

        new AlertDialog.Builder(this)
                .setTitle("购买护身符")
                .setView(container)
                .setNegativeButton("取消", null)
                .setPositiveButton("购买", (dialog, which) -> onBuyConfirm(input, dialog, which))
                .show();
    }

    /**
     * 提交购买护身符请求。
     *
     * @param input 输入框
     */
    private void onBuyConfirm(EditText input, DialogInterface dialog, int which) {
        // Empty text, or a value too large for an int such as 3000000000, makes parseInt throw; it
        // becomes 0, so the count <= 0 check rejects it along with 0.
        String raw = input.getText().toString().trim();
        int count;
        try {
            count = Integer.parseInt(raw);
        } catch (Exception e) {
            count = 0;
        }
        if (count <= 0) {
            ToastUtil.showToast(this, "请输入正确的个数");
            return;
        }
        buyTalisman(count);
    }

    /**
     * 购买护身符。
     *
     * @param count 购买个数
     */
    private void buyTalisman(int count) {
        // Purchase has no in-flight flag, unlike startDuel, so each confirm sends its own request.
        JsonObject body = new JsonObject();
        body.addProperty("count", count);
        api.duelBuyTalisman(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || !isAlive()) return;
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    ToastUtil.showToast(DuelActivity.this, JsonUtils.parseErrorMessage(resp));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(resp);
                ToastUtil.showToast(DuelActivity.this, "购买成功：" + JsonUtils.getInt(data, "count") + "个，花费"
                        + JsonUtils.getInt(data, "cost_gold") + "金币，有效期至 "
                        + JsonUtils.getStringField(data, "expire_at") + "。");
                // On success the view is forced to the talisman page and reloaded, which also
                // refreshes the header with the new talisman state.
                currentTab = "talisman";
                loadCurrentTab();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || !isAlive()) return;
                ToastUtil.showToast(DuelActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }
}
