/*
 * Screen listing the player's plots for one zone (farm, orchard, garden or forest, taken from the
 * "zone" intent extra) and sending every plot action to the zone-prefixed API. refreshAll starts
 * three independent requests for plots, silver balance and item stock, and renderFrom rebuilds the
 * list only once all three loaded flags are set. A one-second ticker counts down per-slot grow
 * timers locally between refreshes. Taps open per-plot menus or the batch menu; each action builds
 * its prompt from cached costs, posts a request, and calls refreshAll afterwards, so the cached
 * fields and rows are rebuilt from the server.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LandActivity extends AppCompatActivity {

    private String token;
    private ApiService api;
    private SoundManager soundManager;

    private ListView landList;
    private ArrayAdapter<String> listAdapter;
    private TextView hintView;
    private Button buyButton;
    private Button batchButton;
    /**
     * Row last tapped, -1 until then; onResume uses it to put accessibility focus back on that
     * row.
     */
    private int selectedIndex = -1;

    /**
     * Bound to the main looper, so the ticker runs on the UI thread and can redraw the adapter
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Slot number → remaining grow seconds. renderFrom or showPlotMenu seeds an entry from a
     * plot's "remaining" value the first time they meet a growing plot, the ticker decrements it,
     * and a successful plots response clears the map so countdowns resync from the server.
     */
    private final Map<Integer, Integer> growTimers = new HashMap<>();
    private String zone = "farm";
    /**
     * Plot objects in server order; a list row index equals the index here, which selectSlot
     * relies on.
     */
    private final List<JsonObject> plots = new ArrayList<>();

    // 背包道具库存
    private final Map<String, Integer> items = new HashMap<>();

    // 服务端返回的土地信息
    private long silver = 0;
    private int level = 1;
    private int owned = 0;
    private int nextPlotCost = 0;
    private int baseSlots = 0;
    private int plotsPerLevel = 1;
    private int xp = 0;
    private int xpNext = 0;
    private int fertilizerCost = 0;
    private int pesticideCost = 0;
    private int batchPlantCost = 0;
    private int batchHarvestCost = 0;
    private int glueCost = 0;
    private int maxPlots = 0; // 0=无上限
    /**
     * These three flags are reset to false by refreshAll and set to true by each request's
     * response or failure; renderFrom draws nothing until all three are true.
     */
    private boolean plotsLoaded = false;
    private boolean balanceLoaded = false;
    private boolean itemsLoaded = false;

    // 黑土地授权状态（由服务端 plots 接口下发）
    private boolean authorized = false;
    private int blackLandUpgradeCost = 0;
    private int blackLandGrowthMult = 0;   // 成熟速度倍数 = 100 / 该值
    private int blackLandYieldMult = 0;    // 产量倍数 = 该值 / 100
    /**
     * Replaced in onCreate with the zone's premium land name from getLandTypeName before any text
     * uses it.
     */
    private String blackLandName = "黑土地";

    // 本地倒计时：每秒把各地块剩余生长秒数减一，并刷新列表
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Only entries above 0 are decremented, so a timer stops at 0 and formatDuration then
            // shows the ripening text. Once every timer is at 0, changed stays false and the list
            // is no longer redrawn each second.
            if (!growTimers.isEmpty()) {
                boolean changed = false;
                for (Map.Entry<Integer, Integer> e : growTimers.entrySet()) {
                    if (e.getValue() > 0) {
                        e.setValue(e.getValue() - 1);
                        changed = true;
                    }
                }
                // When JsonUtils.isTalkBackActive reports true, the per-second redraw is skipped;
                // the timers still decrease and show at the next render.
                if (changed && !JsonUtils.isTalkBackActive(LandActivity.this)) {
                    renderFrom();      // 刷新列表 UI（剩余时间实时变化）
                }
            }
            // Reposts itself every time, so the loop keeps going until onStop removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_land);

        // 我的土地页面：列表视图
        hintView = findViewById(R.id.tvLandHint);
        hintView.setVisibility(View.GONE);
        landList = findViewById(R.id.lvLands);
        buyButton = findViewById(R.id.btnBuyPlot);
        batchButton = findViewById(R.id.btnBatchMenu);
        batchButton.setOnClickListener(this::onBatchClick);

        // The token is read before the zone and title setup but checked only after the title and
        // theme are applied.
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        soundManager = SoundManager.getInstance(this);

        // A missing or empty extra falls back to "farm", which also selects the farm title,
        // colours and names.
        zone = getIntent().getStringExtra("zone");
        if (zone == null || zone.isEmpty()) zone = "farm";

        // 设置页面标题
        String title = "farm".equals(zone) ? "我的农场" : "orchard".equals(zone) ? "我的果园" : "garden".equals(zone) ? "我的花园" : "我的林场";
        TextView titleView = findViewById(R.id.tvLandTitle);
        if (titleView != null) titleView.setText(title);
        try {
            setTitle(title);
        } catch (Exception ignored) {}

        // 按界面区域赋予不同主题色（农场绿 / 果园橙 / 花园粉 / 林场棕）
        blackLandName = getLandTypeName();
        applyTheme();

        // With no token the screen closes and returns before the adapter and listeners are set up.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // Starts empty; renderFrom fills it once all three loads finish.
        listAdapter = new LandAdapter(this, R.layout.item_land_row, new ArrayList<>());
        landList.setAdapter(listAdapter);

        findViewById(R.id.btnLandBack).setOnClickListener(this::onBackClick);
        buyButton.setOnClickListener(v -> buyPlot());

        refreshAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 恢复上次选中项的焦点
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusListItem(landList, selectedIndex);
        }
        // 从其他页面返回时刷新数据（如购买道具后）
        if (!token.isEmpty()) {
            refreshAll();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing the ticker first ensures that repeated onStart calls never leave two tickers
        // posting.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the countdown while the screen is not visible; onStart restarts it.
        handler.removeCallbacks(ticker);
    }

    /**
     * 地块列表适配器：点击行时打开对应地块菜单
     */
    private class LandAdapter extends ArrayAdapter<String> {
        public LandAdapter(android.content.Context context, int resource, List<String> items) {
            super(context, resource, items);
        }

        /** 选中土地 → 弹出地块菜单 */
        protected void onListItemClicked(int position, View view) {
            // Goes through selectSlot, so a placeholder row past the end of plots opens nothing.
            selectSlot(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The listener is set on the row view itself and reassigned on each getView, because
            // recycled views may now show a different position.
            view.setOnClickListener(v -> onListItemClicked(position, v));
            return view;
        }
    }

    /**
     * These package-level static accessors let CropListCallback and PlantCallback read this
     * activity's private state and call its private methods. Each value is read at call time, so
     * batchPlantCost, for example, reflects the latest plots response.
     */
    static ApiService getApi(LandActivity activity) {
        return activity.api;
    }

    static String getToken(LandActivity activity) {
        return activity.token;
    }

    static long getSilver(LandActivity activity) {
        return activity.silver;
    }

    static int getBatchPlantCost(LandActivity activity) {
        return activity.batchPlantCost;
    }

    static SoundManager getSoundManager(LandActivity activity) {
        return activity.soundManager;
    }

    static String getZone(LandActivity activity) {
        return activity.zone;
    }

    static void showListDialogFor(LandActivity activity, String title, List<String> items,
            DialogInterface.OnClickListener listener) {
        activity.showListDialog(title, items, listener);
    }

    static void refresh(LandActivity activity) {
        activity.refreshAll();
    }

    private void onBackClick(View view) { finish(); }

    private void onBatchClick(View view) { showBatchMenu(); }

    // ==================== 弹窗列表通用辅助 ====================

    private void showListDialog(String title, List<String> items, DialogInterface.OnClickListener listener) {
        // The listener receives the index in the same order as the passed list; a cancel button is
        // added to every such dialog.
        new AlertDialog.Builder(this).setTitle(title).setItems(items.toArray(new String[0]), listener).setNegativeButton("取消", null).show();
    }

    private void selectSlot(int position) {
        // The index is stored before the bounds check, so focus restore still targets the tapped
        // row. With no plots, the single hint row has index 0, which equals plots.size(), so
        // nothing opens.
        selectedIndex = position;
        if (position >= plots.size()) return;
        JsonObject plot = plots.get(position);
        showPlotMenu(plot);
    }

    // ==================== 刷新 ====================

    /** 并发拉取地块 + 余额 + 背包库存 */
    private void refreshAll() {
        // The flags are cleared before sending, so renderFrom waits for this round rather than
        // drawing with a mix of old and new data.
        itemsLoaded = false;
        balanceLoaded = false;
        plotsLoaded = false;
        loadPlots();
        loadBalance();
        loadItems();
    }

    private void loadBalance() {
        api.silverBalance(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                // The flag is set even when the response is unsuccessful, leaving silver at its
                // previous value so rendering is not blocked.
                balanceLoaded = true;
                if (r.isSuccessful() && r.body() != null) {
                    JsonObject data = JsonUtils.getDataObject(r.body());
                    // A missing balance field gives 0, which disables paid actions through the
                    // local checks.
                    silver = JsonUtils.getLongOrDefault(data, "balance", 0);
                }
                renderFrom();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                // A failure also counts as loaded, so one failed request does not block rendering.
                balanceLoaded = true;
                renderFrom();
            }
        });
    }

    private void loadItems() {
        api.myItems(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                itemsLoaded = true;
                // The map is cleared before the success check, so an unsuccessful response leaves
                // stock empty and menus show 0 items. A network failure keeps the previous counts.
                items.clear();
                if (r.isSuccessful() && r.body() != null) {
                    JsonArray arr = JsonUtils.getDataArray(r.body());
                    if (arr != null) {
                        for (JsonElement e : arr) {
                            if (e.isJsonObject()) {
                                JsonObject o = e.getAsJsonObject();
                                // A repeated item_type overwrites the earlier quantity; the last
                                // entry wins.
                                items.put(JsonUtils.getStringField(o, "item_type"), JsonUtils.getInt(o, "quantity"));
                            }
                        }
                    }
                }
                renderFrom();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                itemsLoaded = true;
                renderFrom();
            }
        });
    }

    private void loadPlots() {
        api.zoneGet("api/" + zone + "/plots", token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                plotsLoaded = true;
                if (r.isSuccessful() && r.body() != null) {
                    JsonObject data = JsonUtils.getDataObject(r.body());
                    // The zone summary sits under a key equal to the zone name. If it is absent,
                    // every cached cost, level and authorization keeps its previous value.
                    if (data.has(zone) && data.get(zone).isJsonObject()) {
                        JsonObject zo = data.getAsJsonObject(zone);
                        // Defaults are level 1 and plots_per_level 1, with other values 0; a 0
                        // cost makes menus show free and skip silver checks.
                        level = JsonUtils.getIntOrDefault(zo, "level", 1);
                        owned = JsonUtils.getIntOrDefault(zo, "owned", 0);
                        maxPlots = JsonUtils.getIntOrDefault(zo, "max_plots", 0);
                        nextPlotCost = JsonUtils.getIntOrDefault(zo, "next_plot_cost", 0);
                        baseSlots = JsonUtils.getIntOrDefault(zo, "base_plots", 0);
                        plotsPerLevel = JsonUtils.getIntOrDefault(zo, "plots_per_level", 1);
                        xp = JsonUtils.getIntOrDefault(zo, "xp", 0);
                        xpNext = JsonUtils.getIntOrDefault(zo, "xp_next", 0);
                        fertilizerCost = JsonUtils.getIntOrDefault(zo, "fertilizer_cost", 0);
                        pesticideCost = JsonUtils.getIntOrDefault(zo, "pesticide_cost", 0);
                        batchPlantCost = JsonUtils.getIntOrDefault(zo, "batch_plant_cost", 0);
                        batchHarvestCost = JsonUtils.getIntOrDefault(zo, "batch_harvest_cost", 0);
                        glueCost = JsonUtils.getIntOrDefault(zo, "glue_cost", 0);
                        authorized = JsonUtils.getBoolean(zo, "is_authorized");
                        blackLandUpgradeCost = JsonUtils.getIntOrDefault(zo, "black_land_upgrade_cost", 0);
                        blackLandGrowthMult = JsonUtils.getIntOrDefault(zo, "black_land_growth_mult", 0);
                        blackLandYieldMult = JsonUtils.getIntOrDefault(zo, "black_land_yield_mult", 0);
                    }

                    // Plots and timers are replaced only on a successful response; on error the
                    // old rows stay and only a toast appears.
                    plots.clear();
                    growTimers.clear();
                    // A missing or non-array "plots" field yields an empty array, which produces
                    // the no-plots placeholder row.
                    JsonArray arr = data.has("plots") && data.get("plots").isJsonArray()
                        ? data.getAsJsonArray("plots") : new JsonArray();
                    if (arr != null) {
                        for (JsonElement e : arr) {
                            if (e.isJsonObject()) {
                                plots.add(e.getAsJsonObject());
                            }
                        }
                    }
                } else {
                    ToastUtil.showToast(LandActivity.this, JsonUtils.getResponseErrorMessage(r));
                }
                renderFrom();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // Marks plots as loaded after a network failure so the balance and items results
                // can still render.
                plotsLoaded = true;
                ToastUtil.showToast(LandActivity.this, "网络错误：" + t.getMessage());
                renderFrom();
            }
        });
    }

    private String getZoneName() {
        // Unknown zones get the farm name here.
        return "orchard".equals(zone) ? "果园" : "garden".equals(zone) ? "花园" : "forest".equals(zone) ? "林场" : "农场";
    }

    /** 各区域高级土地名称 */
    private String getLandTypeName() {
        return "orchard".equals(zone) ? "灵泉古树" : "garden".equals(zone) ? "蜜源花圃" : "forest".equals(zone) ? "沃野林地" : "沃土";
    }

    /** 全部数据都加载完成后才统一渲染 */
    private void renderFrom() {
        // Any load still pending means no drawing; the last of the three responses to arrive
        // triggers the actual render.
        if (!plotsLoaded || !balanceLoaded || !itemsLoaded) return;
        hintView.setVisibility(View.GONE);

        // 只显示服务端返回的地块信息

        // 购买地块按钮
        int maxAllowed = baseSlots + plotsPerLevel * level;
        buyButton.setVisibility(View.VISIBLE);
        if (owned >= maxAllowed || (maxPlots > 0 && owned >= maxPlots)) {
            buyButton.setText("购买土地（已达 Lv." + level + " 上限 " + maxAllowed + " 块，升级解锁更多）");
            buyButton.setEnabled(false);
        } else if (nextPlotCost > 0) {
            buyButton.setText("购买土地（下一块 " + nextPlotCost + " 银两）");
            buyButton.setEnabled(silver >= nextPlotCost);
        } else {
            buyButton.setText("购买土地（已达上限）");
            buyButton.setEnabled(false);
        }

        // 构建土地列表文本行：每块地一行
        List<String> lines = new ArrayList<>();
        for (JsonObject plot : plots) {
            int slot = JsonUtils.getInt(plot, "slot");
            int status = JsonUtils.getInt(plot, "status");
            String cropName = JsonUtils.getStringField(plot, "crop_name");

            // Status 0 is an empty plot and 1 is planted; any other value is shown as its raw
            // number with no action text.
            if (status == 0) {
                // 空地：利用 is_black_land 字段判断空地类型
                String blackTag = JsonUtils.getBoolean(plot, "is_black_land") ? blackLandName + " · " : "";
                lines.add("土地" + slot + "  ·  " + blackTag + "空闲（点击种植/升级）");
            } else if (status == 1) {
                // Planted plots show either as harvestable or as growing with a countdown and care
                // hints.
                if (JsonUtils.getBoolean(plot, "ready")) {
                    // 1. 可收获
                    String orchardTag = "orchard".equals(zone) ? getHarvestProgress(plot) : "";
                    String blackTag = JsonUtils.getBoolean(plot, "is_black_land") ? blackLandName + " · " : "";
                    lines.add("土地" + slot + "  ·  " + blackTag + cropName + "  可收获（点击收获）" + orchardTag);
                } else {
                    // 2. 生长中
                    int remain = growTimers.containsKey(JsonUtils.getInt(plot, "slot"))
                        ? growTimers.get(JsonUtils.getInt(plot, "slot"))
                        : JsonUtils.getInt(plot, "remaining");
                    if (!growTimers.containsKey(JsonUtils.getInt(plot, "slot")))
                        growTimers.put(JsonUtils.getInt(plot, "slot"), JsonUtils.getInt(plot, "remaining"));
                    // The pest, forest event and orchard round tags are appended in that order
                    // after the countdown.
                    String pestTag = JsonUtils.getBoolean(plot, "pest_active") ? "  虫害" : "";
                    String eventTag = getEventText(plot);
                    String orchardTag = "orchard".equals(zone) ? getHarvestProgress(plot) : "";
                    String blackTag = JsonUtils.getBoolean(plot, "is_black_land") ? blackLandName + " · " : "";
                    String line = "土地" + slot + "  ·  " + blackTag + cropName + "  生长中（还需 "
                        + formatDuration(remain) + "）" + pestTag + eventTag + orchardTag;
                    // 操作提示（浇水/施肥/打药中最早到期的一项）
                    String hint = nextActionHint(plot);
                    // The care hint goes on an indented second line of the same row, so each row
                    // still maps to one plot.
                    if (!hint.isEmpty()) line += "\n      " + hint;
                    lines.add(line);
                }
            } else {
                lines.add("土地" + slot + "  ·  状态" + status);
            }
        }
        // The placeholder row is added only when there are no plots; tapping it opens nothing
        // because its index is not a plot index.
        if (plots.isEmpty()) {
            lines.add("🌱 暂无土地，去「购买土地」或升级" + getZoneName() + "解锁更多");
        }

        // The adapter is fully rebuilt on every render, including the once-per-second ticker
        // redraws.
        listAdapter.clear();
        listAdapter.addAll(lines);
        listAdapter.notifyDataSetChanged();
    }

    // ==================== 倒计时 ====================

    /** 将秒数转换为中文时长字符串，最小粒度为分钟。 */
    private String formatDuration(int totalSeconds) {
        // Seconds are truncated to whole minutes. For example, 3725 s → 62 min → 1 hour 2 minutes;
        // 45 s gives the under-one-minute text; 0 or less gives the about-to-ripen text.
        if (totalSeconds <= 0) return "即将成熟";
        int totalMinutes = totalSeconds / 60;
        if (totalMinutes <= 0) return "不到1分钟";
        int totalHours = totalMinutes / 60;
        int mins = totalMinutes % 60;
        if (totalHours > 0) return totalHours + "小时" + mins + "分钟";
        return mins + "分钟";
    }

    /** 下一步养护提示：取浇水/施肥/打药中最早到期的一项 */
    private String nextActionHint(JsonObject plot) {
        // Picks the soonest care step among watering (unless glue_applied), fertilizing (unless
        // fertilizer_applied) and spraying (only with an active pest and no pesticide applied),
        // with a ready step counting as 0 s. Because the later steps need a strictly smaller time
        // to win, ties go to watering, then fertilizing. For example, water due in 30 min and
        // fertilizer ready gives the fertilize hint; when every step is already applied the result
        // is empty.
        int pestSeconds = 0;
        int best = Integer.MAX_VALUE;
        String hint;
        if (!JsonUtils.getBoolean(plot, "glue_applied")) {
            boolean ready = JsonUtils.getBoolean(plot, "water_ready");
            // minutesUntil returns 0 for a missing or unparsable due time, so a step that is not
            // ready but has no due date shows its remaining-time text with formatDuration(0).
            int seconds = ready ? 0 : minutesUntil(JsonUtils.getStringField(plot, "water_due_at")) * 60;
            hint = ready ? "该浇水了" : "距离浇水还剩余 " + formatDuration(seconds);
            if (seconds < Integer.MAX_VALUE) {
                best = seconds;
            } else {
                hint = "";
            }
        } else {
            hint = "";
        }
        if (!JsonUtils.getBoolean(plot, "fertilizer_applied")) {
            boolean ready = JsonUtils.getBoolean(plot, "fertilize_ready");
            int seconds = ready ? 0 : minutesUntil(JsonUtils.getStringField(plot, "fertilize_due_at")) * 60;
            String fertHint = ready ? "该施肥了" : "距离施肥还剩余 " + formatDuration(seconds);
            if (seconds < best) {
                hint = fertHint;
                best = seconds;
            }
        }
        if (JsonUtils.getBoolean(plot, "pest_active") && !JsonUtils.getBoolean(plot, "pesticide_applied")) {
            boolean ready = JsonUtils.getBoolean(plot, "medicine_ready");
            if (!ready) {
                pestSeconds = minutesUntil(JsonUtils.getStringField(plot, "medicine_due_at")) * 60;
            }
            String pestHint = ready ? "该打药了（有虫害）"
                : "距离打药还剩余 " + formatDuration(pestSeconds) + "（有虫害）";
            // Spraying is the last candidate, so it returns immediately when it is sooner;
            // otherwise the watering or fertilizing hint stands.
            if (pestSeconds < best) return pestHint;
        }
        return hint;
    }

    // ==================== 地块操作 ====================

    private void waterSlot(int slot) {
        // Watering from the plot menu always goes through the cost confirmation first.
        confirmWater(slot);
    }

    private void sendRescue(int slot) {
        JsonObject req = new JsonObject();
        req.addProperty("slot", slot);
        // Forest drought rescue for one slot; success plays the grow sound and refreshes.
        api.zonePost("api/" + zone + "/event/rescue", token, req)
                .enqueue(createActionCallback("救苗成功", true, EventCodes.GROW));
    }

    private void sendHarvest(int slot) {
        JsonObject req = new JsonObject();
        req.addProperty("slot", slot);
        api.zonePost("api/" + zone + "/harvest", token, req)
                .enqueue(createActionCallback("收获成功", true, EventCodes.HARVEST));
    }

    private void sendUproot(int slot) {
        JsonObject req = new JsonObject();
        req.addProperty("slot", slot);
        api.zonePost("api/" + zone + "/uproot", token, req)
                .enqueue(createActionCallback("已铲除", true, EventCodes.UPROOT));
    }

    /**
     * Success requires an HTTP success, a body and JsonUtils.isSuccess; only then does the toast,
     * optional sound and refresh happen. A soundId of 0 means no sound, as upgradePlot passes.
     * Errors and failures only show a toast without refreshing.
     */
    private Callback<JsonObject> createActionCallback(String successMsg, boolean refreshAfter, int soundId) {
        return new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
                    ToastUtil.showToast(LandActivity.this, successMsg);
                    // 仅在实际操作成功后播放音效（施肥、浇水等）
                    if (soundId != 0) soundManager.playById(soundId);
                    if (refreshAfter) refreshAll();
                } else {
                    ToastUtil.showToast(LandActivity.this, JsonUtils.getResponseErrorMessage(r));
                }
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(LandActivity.this, "网络错误：" + t.getMessage());
            }
        };
    }

    // ==================== 地块与升级 ====================

    private void buyPlot() {
        // 服务端未给出下一块价格时视为已达上限
        if (nextPlotCost <= 0) {
            ToastUtil.showToast(this, "已达购买上限");
            return;
        }
        if (silver < nextPlotCost) {
            ToastUtil.showToast(this, "银两不足（需 " + nextPlotCost + "，当前 " + silver + "）");
            return;
        }
        // The button is disabled while the purchase is in flight so it cannot be sent twice. Every
        // outcome re-enables it, and after a successful purchase the refreshed render sets its
        // final state.
        buyButton.setEnabled(false);
        api.zonePost("api/" + zone + "/buy-plot", token, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null) {
                    // The server's message is shown for both successful and refused purchases;
                    // only a success triggers refreshAll.
                    ToastUtil.showToast(LandActivity.this, JsonUtils.getFirstString(r.body(), "message"));
                    buyButton.setEnabled(true);
                    if (JsonUtils.isSuccess(r.body())) refreshAll();
                } else {
                    ToastUtil.showToast(LandActivity.this, JsonUtils.getResponseErrorMessage(r));
                    buyButton.setEnabled(true);
                }
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(LandActivity.this, "网络错误：" + t.getMessage());
                buyButton.setEnabled(true);
            }
        });
    }

    // ==================== 地块选项菜单 ====================

    private void showPlotMenu(JsonObject plot) {
        // Opens one of three menus by plot state. For an empty plot, it either goes straight to
        // the crop shop (already black land) or offers plant and upgrade. For a growing plot, the
        // title holds the countdown and hints and the items come from buildActionItems. For a
        // ready plot, it offers harvest, uproot and possibly upgrade. Any other status ends at the
        // no-actions toast.
        int slot = JsonUtils.getInt(plot, "slot");
        int status = JsonUtils.getInt(plot, "status");
        List<String> items = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (status == 0) {
            // 空地：利用 is_black_land 区分空地类型
            if (!JsonUtils.getBoolean(plot, "is_black_land")) {
                new AlertDialog.Builder(this).setTitle("土地" + slot)
                    .setItems(new String[]{"种植", "升级" + blackLandName + "（花费 " + blackLandUpgradeCost + " 银两，成熟更快/产量更高）"}, (d, w) -> {
                        if (w == 0) {
                            // The crop shop receives the slot and zone; when the user returns,
                            // onResume refreshes the list to show the planted crop.
                            Intent i = new Intent(this, CropShopActivity.class);
                            i.putExtra("slot", slot); i.putExtra("zone", zone); startActivity(i);
                        } else confirmUpgrade(plot);
                    }).setNegativeButton("取消", null).show();
            } else {
                Intent i = new Intent(this, CropShopActivity.class);
                i.putExtra("slot", slot); i.putExtra("zone", zone); startActivity(i);
            }
            return;
        } else if (status == 1) {
            if (JsonUtils.getBoolean(plot, "ready")) {
                items.add("收获"); actions.add(() -> harvestSlot(plot));
                items.add("铲除（清空土地，不可恢复）"); actions.add(() -> uprootFromMenu(plot));
                if (!JsonUtils.getBoolean(plot, "is_black_land")) {
                    items.add("升级" + blackLandName + "（花费 " + blackLandUpgradeCost + " 银两，成熟更快/产量更高）");
                    actions.add(() -> upgradeSlotFromMenu(plot));
                }
            } else {
                // Same timer seeding as renderFrom, so opening a menu for a plot not yet rendered
                // also starts its countdown.
                int remain = growTimers.containsKey(JsonUtils.getInt(plot, "slot"))
                    ? growTimers.get(JsonUtils.getInt(plot, "slot"))
                    : JsonUtils.getInt(plot, "remaining");
                if (!growTimers.containsKey(JsonUtils.getInt(plot, "slot")))
                    growTimers.put(JsonUtils.getInt(plot, "slot"), JsonUtils.getInt(plot, "remaining"));
                String pestHint = JsonUtils.getBoolean(plot, "pest_active") ? "\n该作物有虫害，请用农药治愈" : "";
                // The event text carries leading double spaces for the list row; they are stripped
                // for the dialog title.
                String eventHint = getEventText(plot).isEmpty() ? "" : "\n" + getEventText(plot).replace("  ", "");
                String actionHint = nextActionHint(plot);
                String hintLine = actionHint.isEmpty() ? "" : "\n" + actionHint;
                new AlertDialog.Builder(this).setTitle("土地" + slot + " · 生长中（还需 " + formatDuration(remain) + "）" + pestHint + eventHint + hintLine)
                    .setItems(buildActionItems(plot, slot, items, actions),
                        (d, w) -> { if (w < actions.size()) actions.get(w).run(); })
                    .setNegativeButton("取消", null).show();
                return;
            }
        }
        // Only reached for ready plots (at least two items) or non-0/1 statuses (no items).
        if (items.isEmpty()) { ToastUtil.showToast(this, "该土地暂无可执行操作"); return; }
        new AlertDialog.Builder(this).setTitle("土地" + slot + " 管理")
            .setItems(items.toArray(new String[0]), (d, w) -> actions.get(w).run())
            .setNegativeButton("取消", null).show();
    }

    /** 根据 event_extra 获取事件文字展示 */
    private String getEventText(JsonObject plot) {
        // Events apply only in the forest zone: 1 is the drought that enables rescue watering, 2
        // is the ancient-tree bonus, and any other value shows nothing.
        if (!"forest".equals(zone)) return "";
        int extra = JsonUtils.getIntOrDefault(plot, "event_extra", 0);
        if (extra == 1) return "  干旱（可浇水救苗）";
        if (extra == 2) return "  古树加持（砍伐木材翻倍）";
        return "";
    }

    /** 获取果园多年生作物收获进度提示 */
    private String getHarvestProgress(JsonObject plot) {
        // Shows the upcoming round capped at the maximum, e.g. max 5 with 2 done gives round 3/5,
        // and 5 done stays at 5/5; a plot without max_harvests shows nothing.
        if (!"orchard".equals(zone)) return "";
        int maxH = JsonUtils.getIntOrDefault(plot, "max_harvests", 0);
        if (maxH <= 0) return "";
        int done = JsonUtils.getIntOrDefault(plot, "harvests_done", 0);
        return "（多年生 第" + Math.min(done + 1, maxH) + "/" + maxH + "轮）";
    }

    private void harvestSlot(JsonObject plot) {
        sendHarvest(JsonUtils.getInt(plot, "slot"));
    }

    private void upgradeSlotFromMenu(JsonObject plot) {
        confirmUpgrade(plot);
    }

    private void uprootFromMenu(JsonObject plot) {
        int slot = JsonUtils.getInt(plot, "slot");
        String cropName = JsonUtils.getStringField(plot, "crop_name");
        confirmUproot(slot, cropName);
    }

    /**
     * Watering posts to apply-glue; glue_applied is the flag the menus and batch filter read to
     * decide whether watering is still offered.
     */
    private void applyGlueSlot(int slot, DialogInterface d, int w) {
        JsonObject req = new JsonObject();
        req.addProperty("slot", slot);
        api.zonePost("api/" + zone + "/apply-glue", token, req)
                .enqueue(createActionCallback("已浇水", true, EventCodes.GROW));
    }

    private void uprootSlot(int slot, DialogInterface d, int w) { sendUproot(slot); }

    // ==================== 弹窗确认 ====================

    private void confirmUpgrade(JsonObject plot) {
        int slot = JsonUtils.getInt(plot, "slot");
        // Checks run in a fixed order (authorization, already black land, then silver), and the
        // first one that fails shows its toast.
        if (!authorized) {
            ToastUtil.showToast(this, "升级" + blackLandName + "为授权（钻石会员）专属功能，请先购买授权");
            return;
        }
        if (JsonUtils.getBoolean(plot, "is_black_land")) {
            ToastUtil.showToast(this, "该地块已是" + blackLandName);
            return;
        }
        // An upgrade cost of 0 skips the silver check.
        if (blackLandUpgradeCost > 0 && silver < blackLandUpgradeCost) {
            ToastUtil.showToast(this, "银两不足，升级" + blackLandName + "需 " + blackLandUpgradeCost + " 银两（当前 " + silver + "）");
            return;
        }
        // The growth value is a divisor of 100 with integer division, e.g. 50 → 2× speed and 30 →
        // 3×. The yield value is divided by 100.0, e.g. 150 → 1.5×. A value of 0 falls back to
        // generic wording.
        String growthDesc = blackLandGrowthMult > 0 ? (100 / blackLandGrowthMult) + " 倍速" : "更快";
        String yieldDesc = blackLandYieldMult > 0 ? (blackLandYieldMult / 100.0) + " 倍产量" : "更高产量";
        new AlertDialog.Builder(this).setTitle("升级" + blackLandName)
            .setMessage("确定花 " + blackLandUpgradeCost + " 银两把土地" + slot + " 升级为" + blackLandName + "吗？\n"
                + "成熟速度提升至 " + growthDesc + "，产量提升至 " + yieldDesc + "。")
            .setPositiveButton("升级", (d, w) -> upgradePlot(slot, d, w))
            .setNegativeButton("取消", null).show();
    }

    private void upgradePlot(int slot, DialogInterface d, int w) {
        JsonObject req = new JsonObject();
        req.addProperty("slot", slot);
        // Sound id 0, so a successful upgrade only toasts and refreshes.
        api.zonePost("api/" + zone + "/upgrade-plot", token, req)
                .enqueue(createActionCallback("已升级为" + blackLandName, true, 0));
    }

    // ==================== 批量操作 ====================

    private void showBatchMenu() {
        // Costs come from the last plots response; a cost of 0 or less is labelled free.
        String plantCost = batchPlantCost > 0 ? "每块额外 " + batchPlantCost + " 银两" : "免费";
        String harvestCost = batchHarvestCost > 0 ? "每块额外 " + batchHarvestCost + " 银两" : "免费";
        String glueCostText = glueCost > 0 ? "每块 " + glueCost + " 银两" : "免费";
        String fertCost = fertilizerCost > 0 ? "每块 " + fertilizerCost + " 银两" : "免费";
        String pestCost = pesticideCost > 0 ? "每块 " + pesticideCost + " 银两" : "免费";
        // The order of these seven labels must match the indices handled in onMenuSelected.
        showListDialog("批量操作",
            Arrays.asList(
                "批量种植（" + plantCost + "）",
                "批量收获（" + harvestCost + "）",
                "批量浇水（" + glueCostText + "）",
                "批量施肥（" + fertCost + "）",
                "批量打药（" + pestCost + "）",
                "批量删除（清空所有种植中的土地）",
                "批量升级" + blackLandName + "（授权专属，升级价逐块等比上涨）"
            ),
            this::onMenuSelected);
    }

    private void onMenuSelected(DialogInterface d, int w) {
        if (w == 0) confirmBatchPlant();           // 批量种植
        else if (w == 1) confirmBatchHarvest();    // 批量收获
        else if (w == 2) confirmBatchGlue();      // 批量浇水
        else if (w == 3) confirmBatchFertilize();  // 批量施肥
        else if (w == 4) confirmBatchPesticide();  // 批量打药
        else if (w == 5) confirmBatchUproot();     // 批量删除
        else if (w == 6) confirmBatchUpgrade();    // 批量升级黑土地
    }

    /**
     * The local scan only decides whether any plot is ready. The request body is empty, so the
     * server picks the plots, and no confirmation is shown. Any response triggers a refresh; a
     * network failure does not.
     */
    private void confirmBatchHarvest() {
        List<JsonObject> targets = new ArrayList<>();
        for (JsonObject p : plots) {
            if (JsonUtils.getInt(p, "status") == 1 && JsonUtils.getBoolean(p, "ready")) targets.add(p);
        }
        if (targets.isEmpty()) { ToastUtil.showToast(this, "没有已成熟可收获的土地"); return; }
        JsonObject req = new JsonObject();
        api.zonePost("api/" + zone + "/batch-harvest", token, req).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
                    ToastUtil.showToast(LandActivity.this, JsonUtils.getFirstString(r.body(), "message"));
                    soundManager.playBetPlaced();
                } else { ToastUtil.showToast(LandActivity.this, JsonUtils.getResponseErrorMessage(r)); }
                refreshAll();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(LandActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void confirmBatchGlue() {
        List<JsonObject> targets = new ArrayList<>();
        for (JsonObject p : plots) {
            // Targets planted plots without glue_applied, ready or not. Only the count is used:
            // for cost, e.g. 4 plots × 20 = 80 silver, and for the message.
            if (JsonUtils.getInt(p, "status") == 1 && !JsonUtils.getBoolean(p, "glue_applied")) targets.add(p);
        }
        if (targets.isEmpty()) { ToastUtil.showToast(this, "没有需要浇水的土地"); return; }
        int totalCost = targets.size() * glueCost;
        if (totalCost > 0 && silver < totalCost) {
            ToastUtil.showToast(this, "银两不足，批量浇水需 " + totalCost + " 银两（当前 " + silver + "）");
            return;
        }
        String paidMsg = "将花费 " + totalCost + " 银两，给 " + targets.size() + " 块土地浇水，确定吗？";
        String msg = totalCost <= 0 ? "将给 " + targets.size() + " 块土地免费浇水，确定吗？" : paidMsg;
        new AlertDialog.Builder(this).setTitle("批量浇水")
            .setMessage(msg + "（实际处理数量由服务器根据地块状态判定）")
            .setPositiveButton("确定", (d, w) -> batchApply("glue", "批量浇水", EventCodes.GROW))
            .setNegativeButton("取消", null).show();
    }

    // ==================== 地块操作菜单项 ====================

    /** 构建地块操作菜单项（浇水/施肥/打药/铲除/升级） */
    private String[] buildActionItems(JsonObject plot, int slot, List<String> items, List<Runnable> actions) {
        // 干旱事件救苗（仅 forest）
        if ("forest".equals(zone) && JsonUtils.getIntOrDefault(plot, "event_extra", 0) == 1) {
            // The drought rescue item comes first, and only for forest plots with event 1.
            items.add("浇水救苗（免费，解除干旱恢复生长）"); actions.add(() -> rescueSlot(slot));
        }
        // 浇水（未浇水时，确认后执行）
        if (!JsonUtils.getBoolean(plot, "glue_applied")) {
            // Watering stays offered before it is due, with a not-yet-time note.
            String hint = JsonUtils.getBoolean(plot, "water_ready") ? "" : "（未到浇水时间）";
            items.add("浇水（花费 " + glueCost + " 银两，缩短时间）" + hint); actions.add(() -> waterSlot(slot));
        }
        // 施肥（未施肥时）
        if (!JsonUtils.getBoolean(plot, "fertilizer_applied")) {
            String hint = JsonUtils.getBoolean(plot, "fertilize_ready") ? "" : "（未到施肥时间）";
            // Shows the backpack count from the items map loaded with the plots.
            items.add("施肥（背包化肥 ×" + this.items.getOrDefault("fertilizer", 0) + "，缩短时间+增产）" + hint);
            actions.add(() -> applyFertilizer(slot));
        }
        // 打药（未打药时；有虫害、未到时间时加提示）
        if (!JsonUtils.getBoolean(plot, "pesticide_applied")) {
            String hint = JsonUtils.getBoolean(plot, "pest_active") ? "（有虫害急需）" : "";
            String timeHint = JsonUtils.getBoolean(plot, "medicine_ready") ? "" : "（未到打药时间）";
            items.add("打药（背包农药 ×" + this.items.getOrDefault("pesticide", 0) + "，治虫害+增产）" + hint + timeHint);
            actions.add(() -> applyPesticide(slot));
        }
        // 铲除
        items.add("铲除（清空土地，不可恢复）"); actions.add(() -> confirmUprootSlot(slot, plot));
        // 升级黑土地
        if (!JsonUtils.getBoolean(plot, "is_black_land")) {
            items.add("升级" + blackLandName + "（花费 " + blackLandUpgradeCost + " 银两，成熟更快/产量更高）");
            actions.add(() -> upgradeFromMenu(plot));
        }
        return items.toArray(new String[0]);
    }

    private void applyFertilizer(int slot) { applyItem(slot, "fertilizer"); }
    private void applyPesticide(int slot) { applyItem(slot, "pesticide"); }
    private void confirmUprootSlot(int slot, JsonObject plot) {
        String name = JsonUtils.getStringField(plot, "crop_name");
        confirmUproot(slot, name);
    }
    private void upgradeFromMenu(JsonObject plot) { confirmUpgrade(plot); }
    private void rescueSlot(int slot) { sendRescue(slot); }

    interface PlotRequestFactory {
        /**
         * Builds one request per plot for runBatch; it is called once per plot, just before that
         * plot's request is sent.
         */
        Call<JsonObject> buildRequest(JsonObject plot);
    }

    /**
     * 批量操作逐块循环：每块请求完成后再发下一块
     */
    private class BatchRunner implements Runnable {
        /**
         * The cursor and counters are single-element arrays, so the runner and its response
         * callbacks update the same values.
         */
        private final int[] cursor;
        private final int total;
        private final String label;
        private final int[] successCount;
        private final int[] failCount;
        private final StringBuilder errors;
        private final int eventCode;
        private final List<JsonObject> items;
        private final PlotRequestFactory factory;
        /**
         * Holds the runner itself; each response calls next[0].run() to send the following plot,
         * so requests go strictly one at a time in list order.
         */
        private final Runnable[] next;

        BatchRunner(int[] cursor, int total, String label, int[] successCount, int[] failCount,
                StringBuilder errors, int eventCode, List<JsonObject> items,
                PlotRequestFactory factory, Runnable[] next) {
            this.cursor = cursor;
            this.total = total;
            this.label = label;
            this.successCount = successCount;
            this.failCount = failCount;
            this.errors = errors;
            this.eventCode = eventCode;
            this.items = items;
            this.factory = factory;
            this.next = next;
        }

        @Override
        public void run() {
            // After the last plot, it shows the totals, e.g. 2 succeeded and 1 failed, plus the
            // first error. It plays the sound only if at least one plot succeeded, then refreshes.
            if (cursor[0] >= total) {
                String msg = label + "完成：成功 " + successCount[0] + " 块，失败 " + failCount[0] + " 块";
                if (failCount[0] > 0 && errors.length() > 0) {
                    msg += "\n原因：" + errors;
                }
                ToastUtil.showToast(LandActivity.this, msg);
                if (successCount[0] > 0 && eventCode != 0) {
                    soundManager.playById(eventCode);
                }
                refreshAll();
                return;
            }
            // The cursor is advanced before sending, so the next run moves on even if this plot
            // fails.
            JsonObject plot = items.get(cursor[0]++);
            Call<JsonObject> call = factory.buildRequest(plot);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                    // If the screen is closing, the chain stops here without calling next, so the
                    // remaining plots are never sent.
                    if (isFinishing() || isDestroyed()) return;
                    if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
                        successCount[0]++;
                    } else {
                        failCount[0]++;
                        // Only the first error message is kept so the final toast stays short.
                        if (errors.length() == 0) {
                            errors.append(JsonUtils.getResponseErrorMessage(r));
                        }
                    }
                    next[0].run();
                }

                @Override
                public void onFailure(Call<JsonObject> c, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    failCount[0]++;
                    if (errors.length() == 0) {
                        errors.append("网络错误：" + t.getMessage());
                    }
                    next[0].run();
                }
            });
        }
    }

    private void confirmWater(int slot) {
        // A cost of 0 skips the silver check and uses the free prompt.
        if (glueCost > 0 && silver < glueCost) {
            ToastUtil.showToast(this, "银两不足，浇水需 " + glueCost + " 银两（当前 " + silver + "）");
            return;
        }
        String msg = glueCost > 0
            ? "浇水将花费 " + glueCost + " 银两，缩短该土地作物生长时间。确定吗？"
            : "确定浇水（免费）吗？";
        new AlertDialog.Builder(this).setTitle("浇水")
            .setMessage(msg)
            .setPositiveButton("确定", (d, w) -> applyGlueSlot(slot, d, w))
            .setNegativeButton("取消", null).show();
    }

    /** 计算距离到期时间还剩多少分钟 */
    private int minutesUntil(String dueAt) {
        // A null or empty due time returns 0, which callers treat as no time left.
        if (dueAt == null || dueAt.isEmpty()) return 0;
        try {
            // 去掉小数秒部分后再解析
            String ts = dueAt.contains(".") ? dueAt.substring(0, dueAt.indexOf('.')) : dueAt;
            // Parsed in the device's default time zone, because SimpleDateFormat uses it unless
            // told otherwise.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            java.util.Date due = sdf.parse(ts);
            // Whole minutes, truncated toward zero, e.g. 150 s ahead → 2. Past times are clamped
            // to 0, and callers multiply by 60 to get seconds again.
            long diff = (due.getTime() - System.currentTimeMillis()) / 60000;
            return (int) Math.max(0, diff);
        } catch (Exception e) { return 0; }
    }

    private void applyItem(int slot, String itemType) {
        JsonObject req = new JsonObject();
        req.addProperty("slot", slot);
        req.addProperty("item_type", itemType);
        // 施肥与打药使用不同音效
        int soundId = "fertilizer".equals(itemType) ? EventCodes.GROW : EventCodes.PESTICIDE;
        api.zonePost("api/" + zone + "/apply-item", token, req)
                .enqueue(createActionCallback("操作成功", true, soundId));
    }

    /** 施肥/打药 二次确认：显示当前背包库存，确认后执行 */
    private void confirmBatchApply(String itemType, String itemName, DialogInterface d, int w) {
        // The stock shown is the cached count; the server decides how many plots are treated.
        int stock = items.getOrDefault(itemType, 0);
        String msg = "fertilizer".equals(itemType)
                ? "将使用背包化肥给需要施肥的土地（实际处理数量由服务器判定，现有 " + stock + " 个）"
                : "将使用背包农药给有虫害的土地（实际处理数量由服务器判定，现有 " + stock + " 个）";
        new AlertDialog.Builder(this).setTitle("批量" + itemName)
            .setMessage(msg + "，确定吗？")
            .setPositiveButton("确定", (dd, ww) -> {
                // The confirm button routes by item type, so only "fertilizer" goes to fertilizing
                // and anything else to spraying.
                if ("fertilizer".equals(itemType)) batchFertilize(dd, ww);
                else batchPesticide(dd, ww);
            })
            .setNegativeButton("取消", null).show();
    }

    private void confirmBatchFertilize() {
        List<JsonObject> targets = new ArrayList<>();
        for (JsonObject p : plots) {
            if (JsonUtils.getInt(p, "status") == 1 && !JsonUtils.getBoolean(p, "fertilizer_applied"))
                targets.add(p);
        }
        if (targets.isEmpty()) { ToastUtil.showToast(this, "没有需要施肥的土地"); return; }
        // 背包不足时提前预警
        int stock = items.getOrDefault("fertilizer", 0);
        int needCount = targets.size();
        // Stops early when stock is below the target count, e.g. 3 fertilizer for 5 unfertilized
        // planted plots.
        if (stock < needCount) {
            ToastUtil.showToast(this, "背包化肥不足：需 " + needCount + " 个，现有 " + stock + " 个，请先到道具商店购买");
            return;
        }
        confirmBatchApply("fertilizer", "施肥", null, 0);
    }

    private void confirmBatchPesticide() {
        List<JsonObject> targets = new ArrayList<>();
        for (JsonObject p : plots) {
            // Only planted plots with an active pest and no pesticide count as targets.
            if (JsonUtils.getInt(p, "status") == 1
                    && JsonUtils.getBoolean(p, "pest_active")
                    && !JsonUtils.getBoolean(p, "pesticide_applied"))
                targets.add(p);
        }
        if (targets.isEmpty()) { ToastUtil.showToast(this, "没有需要打药的土地（仅对发生虫害的地块打药）"); return; }
        // 背包不足时提前预警
        int stock = items.getOrDefault("pesticide", 0);
        int needCount = targets.size();
        if (stock < needCount) {
            ToastUtil.showToast(this, "背包农药不足：需 " + needCount + " 个，现有 " + stock + " 个，请先到道具商店购买");
            return;
        }
        confirmBatchApply("pesticide", "打药", null, 0);
    }

    /** 批量施肥 */
    private void batchFertilize(DialogInterface d, int w) {
        batchApply("fertilizer", "批量施肥", EventCodes.GROW);
    }

    /** 批量打药 */
    private void batchPesticide(DialogInterface d, int w) {
        batchApply("pesticide", "批量打药", EventCodes.PESTICIDE);
    }

    /** 批量使用道具（浇水/施肥/打药） */
    private void batchApply(String itemType, String label, int soundId) {
        JsonObject req = new JsonObject();
        req.addProperty("item_type", itemType);
        api.zonePost("api/" + zone + "/batch-apply", token, req).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = r.body();
                if (r.isSuccessful() && body != null && JsonUtils.isSuccess(body)) {
                    int count = 0;
                    if (body.has("data") && body.get("data").isJsonObject()) {
                        JsonObject data = body.getAsJsonObject("data");
                        // count defaults to 0 when data or count is missing.
                        if (data.has("count")) count = data.get("count").getAsInt();
                    }
                    String msg = label + "完成：处理 " + count + " 块地";
                    // A message field replaces the count text, but the sound still depends on
                    // count being positive.
                    if (body.has("message")) msg = label + "完成：" + body.get("message").getAsString();
                    ToastUtil.showToast(LandActivity.this, msg);
                    if (count > 0 && soundId != 0) soundManager.playById(soundId);
                } else {
                    ToastUtil.showToast(LandActivity.this, JsonUtils.getResponseErrorMessage(r));
                }
                // Refreshes after any response and after network failures too, since some plots
                // may have changed.
                refreshAll();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(LandActivity.this, label + "网络错误：" + t.getMessage());
                refreshAll();
            }
        });
    }

    private void confirmBatchUpgrade() {
        if (!authorized) {
            ToastUtil.showToast(this, "升级" + blackLandName + "为授权（钻石会员）专属功能，请先购买授权");
            return;
        }
        // Counts every non-black plot regardless of status, skipping null entries; cost is not
        // checked locally because the price rises with each upgraded plot.
        int eligible = 0;
        for (JsonObject p : plots) {
            if (p == null) continue;
            if (JsonUtils.getBoolean(p, "is_black_land")) continue;
            eligible++;
        }
        if (eligible == 0) {
            ToastUtil.showToast(this, "没有可升级的土地（全部已是" + blackLandName + "）");
            return;
        }
        new AlertDialog.Builder(this).setTitle("批量升级" + blackLandName)
            .setMessage("共 " + eligible + " 块地将升级为" + blackLandName + "（成熟更快、产量更高）。\n"
                + "升级价按已升级块数等比上涨；银两不足时服务端自动停止。确定继续吗？")
            .setPositiveButton("升级", (d, w) -> requestBatchUpgradeBlackLand())
            .setNegativeButton("取消", null).show();
    }

    private void requestBatchUpgradeBlackLand() {
        JsonObject req = new JsonObject();
        api.zonePost("api/" + zone + "/batch-upgrade-black-land", token, req)
                .enqueue(new Callback<JsonObject>() {
                    @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                        if (isFinishing() || isDestroyed()) return;
                        if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
                            // Missing data gives 0 upgraded and 0 cost in the toast.
                            JsonObject inner = r.body().has("data") ? r.body().getAsJsonObject("data") : null;
                            int upgraded = inner != null ? JsonUtils.getInt(inner, "upgraded") : 0;
                            int totalCost = inner != null ? JsonUtils.getInt(inner, "total_cost") : 0;
                            ToastUtil.showToast(LandActivity.this,
                                "批量升级" + blackLandName + "完成：成功 " + upgraded + " 块，花费 " + totalCost + " 银两");
                        } else {
                            ToastUtil.showToast(LandActivity.this,
                                "批量升级" + blackLandName + "失败：" + JsonUtils.getResponseErrorMessage(r));
                        }
                        refreshAll();
                    }
                    @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        ToastUtil.showToast(LandActivity.this, "批量升级" + blackLandName + "网络错误：" + t.getMessage());
                        refreshAll();
                    }
                });
    }

    private void confirmBatchUproot() {
        // 过滤出所有种植中地块
        List<JsonObject> targets = new ArrayList<>();
        // Status 1 covers both growing and ready plots.
        for (JsonObject p : plots) {
            if (JsonUtils.getInt(p, "status") == 1) targets.add(p);
        }
        if (targets.isEmpty()) { ToastUtil.showToast(this, "没有正在种植的土地可铲除"); return; }
        new AlertDialog.Builder(this).setTitle("批量删除")
            .setMessage("将铲除 " + targets.size() + " 块土地上正在种植的作物，不可恢复且不会获得收获，确定吗？")
            .setPositiveButton("确定铲除", (d, w) -> batchUproot(targets, d, w))
            .setNegativeButton("取消", null).show();
    }

    /** 批量铲除：逐块发送 uproot 请求 */
    private void batchUproot(List<JsonObject> targets, DialogInterface d, int w) {
        runBatch(targets, plot -> {
            JsonObject req = new JsonObject();
            req.addProperty("slot", JsonUtils.getInt(plot, "slot"));
            return api.zonePost("api/" + zone + "/uproot", token, req);
        }, "批量删除", EventCodes.UPROOT);
    }

    /** 通用批量操作逐块循环：每块发一次 POST，全部完成后刷新 */
    private void runBatch(List<JsonObject> items, PlotRequestFactory factory, String label, int soundId) {
        // The message drops "批量" from the label; callers shown here already pass a non-empty list.
        if (items.isEmpty()) { ToastUtil.showToast(this, "没有可" + label.replace("批量", "") + "的土地"); return; }
        int total = items.size();
        int[] cursor = {0};
        int[] successCount = {0};
        int[] failCount = {0};
        StringBuilder errors = new StringBuilder();
        // The array gives the runner a way to reference itself; run() on the first runner sends
        // the first plot.
        Runnable[] next = new Runnable[1];
        next[0] = new BatchRunner(cursor, total, label, successCount, failCount, errors,
                soundId, items, factory, next);
        next[0].run();
    }

    /** 批量种植：显示作物列表 → 选中后统一种植到所有空闲土地 */
    private void confirmBatchPlant() {
        // 检查空地数量
        List<JsonObject> empty = new ArrayList<>();
        for (JsonObject p : plots) {
            // Only the number of empty plots is passed on; CropListCallback uses it for the seed
            // and fee checks.
            if (JsonUtils.getInt(p, "status") == 0) empty.add(p);
        }
        if (empty.isEmpty()) { ToastUtil.showToast(this, "没有空闲土地可种植"); return; }
        int needCount = empty.size();
        // 拉取可种植的作物列表
        api.cropList(token, zone).enqueue(new CropListCallback(this, needCount));
    }

    private void confirmUproot(int slot, String cropName) {
        new AlertDialog.Builder(this).setTitle("铲除确认")
            .setMessage("确定铲除「" + cropName + "」吗？\n铲除后不可恢复，也不会获得收获，土地将清空可重新种植。")
            .setPositiveButton("确定铲除", (d, w) -> uprootSlot(slot, d, w))
            .setNegativeButton("取消", null).show();
    }

    // ==================== 主题色 ====================

    /** 页面背景色 */
    private int getThemeColor() {
        return "orchard".equals(zone) ? 0xFF1E160C    // 深棕
             : "garden".equals(zone)  ? 0xFF1E0F18    // 深紫红
             : "forest".equals(zone)  ? 0xFF151009    // 深褐
             : 0xFF0F1A10;                             // 深绿
    }

    /** 按钮强调色 */
    private int getThemeTint() {
        return "orchard".equals(zone) ? 0xFFF57C00    // 橙
             : "garden".equals(zone)  ? 0xFFE91E63    // 粉
             : "forest".equals(zone)  ? 0xFF795548    // 棕
             : 0xFF43A047;                             // 绿
    }

    private void applyTheme() {
        // Null views are skipped and any exception is swallowed, so theming never stops onCreate.
        try {
            View bg = findViewById(R.id.landRoot);
            if (bg != null) bg.setBackgroundColor(getThemeColor());
            int tint = getThemeTint();
            if (batchButton != null) batchButton.setBackgroundTintList(ColorStateList.valueOf(tint));
            if (buyButton != null) buyButton.setBackgroundTintList(ColorStateList.valueOf(tint));
        } catch (Exception ignored) {}
    }
}
