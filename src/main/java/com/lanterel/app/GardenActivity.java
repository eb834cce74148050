/*
 * Shows the garden hub: a list whose first row shows garden level and experience and whose other
 * rows open garden features. onCreate builds a fixed item list and binds it through ListBinder.
 * onResume refreshes the level row from the plots endpoint when an auth header exists. Clicks
 * either start an activity with zone "garden" or call an endpoint and show the result in a dialog,
 * and the beehive dialog can lead to a purchase. Callbacks return early once the activity is
 * finishing or destroyed.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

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
 * 我的花园：顶部展示花园等级与经验（由 {@code /api/garden/plots} 的 garden.level/xp/xp_next 填充），
 * 下方为功能入口：我的土地 / 串门偷菜 / 拜访记录 / 守护精灵 / 蜂箱 / 杂交图鉴 / 鲜花好感。
 */
public class GardenActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ListBinder adapter;
    private TextView emptyHint;
    /**
     * Position 0 holds the level row: loadGardenInfo replaces it in place, and onItemClick ignores
     * clicks on it.
     */
    private List<LotteryItem> items;
    private ApiService api;
    private String authHeader;

    // 园圃等级/经验，由 /api/garden/plots 返回后填充、供等级那一项展示
    private int gardenLevel = 1;
    private int gardenXp = 0;
    private int xpNext = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garden);

        emptyHint = findViewById(R.id.tvEmpty);
        emptyHint.setVisibility(View.GONE);

        TextView title = findViewById(R.id.tvTitle);
        title.setText("我的花园");

        recyclerView = findViewById(R.id.recyclerView);

        // An empty header only skips the level refresh in onResume; the click handlers still send
        // it.
        authHeader = JsonUtils.buildAuthHeader(this);

        api = ApiClient.get().create(ApiService.class);

        // The level row is built from the field defaults, so it reads level 1, experience 0,
        // needed 0 until loadGardenInfo succeeds.
        items = new ArrayList<>();
        // 等级入口（第一项，展示园圃等级与经验）
        items.add(new LotteryItem(buildLevelText(), "level", true));
        items.add(new LotteryItem("我的土地", "land"));
        items.add(new LotteryItem("串门偷菜", "steal"));
        items.add(new LotteryItem("拜访记录", "visit"));
        items.add(new LotteryItem("守护精灵", "pet"));
        items.add(new LotteryItem("蜂箱（授粉增产）", "beehive"));
        items.add(new LotteryItem("杂交图鉴", "hybrids"));
        items.add(new LotteryItem("鲜花好感", "affinity"));
        // Dispatch uses the position and the item key, not the row text.
        adapter = ListBinder.attach(recyclerView, items, (pos, item) -> onItemClick(pos, item));

        findViewById(R.id.btnBack).setOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到本页时刷新等级显示
        if (!authHeader.isEmpty()) {
            // Runs on every resume, so returning from a land or steal page shows updated level and
            // experience.
            loadGardenInfo();
        }
    }

    /** 返回按钮点击 */
    private void onBackClicked(View v) {
        finish();
    }

    /** 项点击分发：等级项不处理；蜂箱/杂交图鉴/鲜花好感弹窗展示；土地/偷菜/拜访/守护进入对应页面（zone=garden）。 */
    private void onItemClick(int pos, LotteryItem item) {
        // The position check comes first, so the level row never reaches the final else branch.
        if (pos == 0) {
            // 等级信息只展示，点击不处理
            return;
        } else if ("beehive".equals(item.key)) {
            loadBeehive();
        } else if ("hybrids".equals(item.key)) {
            loadHybrids();          // 杂交图鉴
        } else if ("affinity".equals(item.key)) {
            loadAffinity();         // 鲜花好感
        } else if ("land".equals(item.key)) {
            Intent i = new Intent(this, LandActivity.class);
            i.putExtra("zone", "garden");
            startActivity(i);
        } else if ("steal".equals(item.key)) {
            // 串门偷菜：zone 通用偷菜页，指定 zone=garden
            Intent i = new Intent(this, ZoneStealActivity.class);
            i.putExtra("zone", "garden");
            i.putExtra("tag", "花园");
            startActivity(i);
        } else if ("visit".equals(item.key)) {
            Intent i = new Intent(this, ZoneVisitRecordActivity.class);
            i.putExtra("zone", "garden");
            i.putExtra("tag", "花园");
            startActivity(i);
        } else {
            // 其余（守护精灵）→ 通用精灵入口
            Intent i = new Intent(this, ZonePetActivity.class);
            // Any key not matched above lands here; in the list built in onCreate, that is only
            // "pet".
            i.putExtra("zone", "garden");
            i.putExtra("tag", "花园");
            startActivity(i);
        }
    }

    /** 查询蜂箱状态并弹窗展示，未购买时可直接购买 */
    private void loadBeehive() {
        api.gardenBeehive(authHeader).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                // Prevents a dialog from being shown on an activity that is already gone.
                if (isFinishing() || isDestroyed()) return;
                // A non-2xx status or an empty body gets the same toast as a transport failure.
                if (!r.isSuccessful() || r.body() == null) { showNetworkError(); return; }
                JsonObject root = r.body();
                JsonObject d = JsonUtils.getDataObject(root);
                boolean owned = JsonUtils.getBoolean(d, "owned");
                // yield_mult defaults to 100 and cost to 0 when absent. For example, owned with
                // yield_mult 120 reads "…产量 120%".
                int ym = JsonUtils.getIntOrDefault(d, "yield_mult", 100);
                int cost = JsonUtils.getIntOrDefault(d, "cost", 0);
                String msg = JsonUtils.getStringField(root, "message");
                // A non-empty server message replaces both locally built texts.
                if (msg.isEmpty()) {
                    msg = owned ? ("蜂箱已生效，花园收获产量 " + ym + "%") : ("尚未购买蜂箱，售价 " + cost + " 银两");
                }
                androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(GardenActivity.this)
                        .setTitle("蜂箱（授粉增产）").setMessage(msg).setNegativeButton("关闭", null);
                // Only an unowned beehive gets a purchase button, which calls buyBeehiveItem().
                if (!owned) {
                    // 未购买时提供购买按钮
                    b.setPositiveButton("购买", (di, w) -> buyBeehiveItem());
                } else {
                    b.setPositiveButton("知道了", null);
                }
                b.show();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                showNetworkError();
            }
        });
    }

    /** 购买蜂箱，结果以 Toast 提示 */
    private void buyBeehiveItem() {
        // Posts an empty JSON object. The toast shows the server message or "已处理", and the beehive
        // dialog is not reopened or refreshed.
        api.gardenBeehiveBuy(authHeader, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (!r.isSuccessful() || r.body() == null) { showNetworkError(); return; }
                String msg = JsonUtils.getStringField(r.body(), "message");
                showToast(msg.isEmpty() ? "已处理" : msg);
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                showNetworkError();
            }
        });
    }

    /** 查询鲜花好感列表并弹窗展示 */
    private void loadAffinity() {
        api.gardenAffinity(authHeader).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (!r.isSuccessful() || r.body() == null) { showNetworkError(); return; }
                JsonObject root = r.body();
                JsonObject d = JsonUtils.getDataObject(root);
                List<String> rows = new ArrayList<>();
                // A missing list or non-object entries simply give fewer rows.
                if (d.has("list") && d.get("list").isJsonArray()) {
                    for (JsonElement e : d.getAsJsonArray("list")) {
                        if (!e.isJsonObject()) continue;
                        JsonObject o = e.getAsJsonObject();
                        String nm = JsonUtils.getStringField(o, "target_name");
                        int val = JsonUtils.getInt(o, "value");
                        rows.add("对 " + nm + " 的好感 " + val);
                    }
                }
                String msg;
                if (rows.isEmpty()) {
                    // With no rows, the server message is shown, or a default hint when that is
                    // empty too.
                    msg = JsonUtils.getStringField(root, "message");
                    if (msg.isEmpty()) msg = "还没有送过鲜花，赠送鲜花可增加好感";
                } else {
                    StringBuilder sb = new StringBuilder();
                    // Rows are numbered from 1, and trim drops the last newline. For example,
                    // entries A=5 and B=3 give "1. 对 A 的好感 5\n2. 对 B 的好感 3".
                    for (int i = 0; i < rows.size(); i++) sb.append(i + 1).append(". ").append(rows.get(i)).append("\n");
                    msg = sb.toString().trim();
                }
                new androidx.appcompat.app.AlertDialog.Builder(GardenActivity.this).setTitle("鲜花好感").setMessage(msg).setPositiveButton("关闭", null).show();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                showNetworkError();
            }
        });
    }

    /** 加载杂交图鉴并弹窗展示 */
    private void loadHybrids() {
        api.gardenHybrids(authHeader).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (!r.isSuccessful() || r.body() == null) { showNetworkError(); return; }
                JsonObject root = r.body();
                JsonObject d = JsonUtils.getDataObject(root);
                List<String> names = new ArrayList<>();
                if (d.has("list") && d.get("list").isJsonArray()) {
                    for (JsonElement e : d.getAsJsonArray("list")) {
                        if (!e.isJsonObject()) continue;
                        JsonObject o = e.getAsJsonObject();
                        names.add(JsonUtils.getStringField(o, "hybrid_name"));
                    }
                }
                String msg;
                if (names.isEmpty()) {
                    msg = JsonUtils.getStringField(root, "message");
                    if (msg.isEmpty()) msg = "杂交图鉴还是空的，试试在相邻两块地种不同的花";
                } else {
                    StringBuilder sb = new StringBuilder();
                    // The header counts the collected names. For example, three names give "共 3
                    // 种新花色：" followed by three numbered lines.
                    sb.append("共 ").append(names.size()).append(" 种新花色：\n");
                    for (int i = 0; i < names.size(); i++) {
                        sb.append(i + 1).append(". ").append(names.get(i)).append("\n");
                    }
                    msg = sb.toString().trim();
                }
                new androidx.appcompat.app.AlertDialog.Builder(GardenActivity.this).setTitle("杂交图鉴").setMessage(msg).setPositiveButton("关闭", null).show();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                showNetworkError();
            }
        });
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void showNetworkError() {
        showToast("网络异常，请稍后再试");
    }

    /** 拼接"当前花园等级N级，经验…，升级所需经验…" */
    private String buildLevelText() {
        // For example, level 2, xp 40 and xp_next 100 give "当前花园等级2级，经验 40，升级所需经验100".
        return "当前花园等级" + gardenLevel + "级，经验 " + gardenXp + "，升级所需经验" + xpNext;
    }

    /** 从 /api/garden/plots 读取园圃等级/经验并刷新首项文案 */
    private void loadGardenInfo() {
        api.zoneGet("api/garden/plots", authHeader).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                // Failures stay silent, so the level row keeps its previous values.
                if (!r.isSuccessful() || r.body() == null) return;
                JsonObject d = JsonUtils.getDataObject(r.body());
                JsonObject g = d;
                // A nested garden object is preferred; otherwise level and xp are read straight
                // from the data object, with defaults 1, 0 and 0.
                if (d.has("garden") && d.get("garden").isJsonObject()) g = d.getAsJsonObject("garden");
                gardenLevel = JsonUtils.getIntOrDefault(g, "level", 1);
                gardenXp = JsonUtils.getIntOrDefault(g, "xp", 0);
                xpNext = JsonUtils.getIntOrDefault(g, "xp_next", 0);
                if (items != null && items.size() > 0) {
                    // The row object is replaced rather than edited, then the whole list is
                    // redrawn so the new text appears.
                    items.set(0, new LotteryItem(buildLevelText(), "level", true));
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                // A transport failure leaves the level row unchanged and shows nothing.
                if (isFinishing() || isDestroyed()) return;
            }
        });
    }
}
