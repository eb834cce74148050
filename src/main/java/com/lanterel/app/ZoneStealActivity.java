/*
 * Lists the stealable plots in one zone, fetched from api/{zone}/steal-targets. The user can steal
 * from a single plot after confirming, or run a one-key steal and/or help pass over every distinct
 * owner in that list. The display rows in items and the raw JSON in targets are rebuilt together
 * on each load, with an extra header row at index 0, so a list position maps to a target by
 * subtracting one. Results arrive through Retrofit callbacks on the main thread and are ignored
 * once the activity is finishing or destroyed. A finished single steal or a dismissed one-key
 * summary triggers a reload.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 通用"串门偷菜"入口：载入 {zone}/steal-targets，展示可偷目标和"一键操作"，
 * 调用 {zone}/steal 偷取指定地块，以及 {zone}/onekey 一键偷取/帮忙（浇水/施肥/打药）。
 * 通过 Intent extra "zone" 区分区域，默认 "orchard"。
 */
public class ZoneStealActivity extends AppCompatActivity {

    private String zone;   // 默认 "orchard"
    private String tag;    // 默认 "果园"
    private String token;
    private ApiService apiService;

    private ListView listView;
    private TextView statusView;
    private TextView titleView;
    private ArrayAdapter<String> adapter;

    /**
     * Row labels bound to the adapter. Whenever targets is non-empty, this list holds one more
     * entry than targets: the one-key header at index 0.
     */
    private final List<String> items = new ArrayList<>();
    /**
     * Raw target objects in server order, kept so a tapped row can be turned back into victim_id
     * and slot for the steal request.
     */
    private final List<JsonObject> targets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_list);

        zone = getIntent().getStringExtra("zone");
        if (zone == null) zone = "orchard";
        tag = getIntent().getStringExtra("tag");
        if (tag == null) tag = "果园";

        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.zoneListView);
        statusView = findViewById(R.id.zoneStatusText);
        titleView = findViewById(R.id.zoneTitle);
        titleView.setText(tag + "·串门偷菜");

        findViewById(R.id.zoneBackBtn).setOnClickListener(v -> finish());

        adapter = new ArrayAdapter<>(this, R.layout.item_zone_cell, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::handleItemClick);

        // An empty auth header closes the screen before any request is sent.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        loadStealTargets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate and on every return to the foreground. The token check
        // matches the one in onCreate.
        if (!token.isEmpty()) {
            loadStealTargets();
        }
    }

    /** 第一项是"一键操作"；其余项是每个（偷取目标 = 朋友的一块地）单独一行。 */
    private void handleItemClick(AdapterView<?> parent, View view, int position,
                                 long id) {
        // Row 0 is the header only when targets is non-empty; an empty result produces no rows at
        // all.
        if (position == 0) {
            if (targets.isEmpty()) return;
            showOneKeyDialog();
            return;
        }
        // Rows after the header are offset by one. With 3 targets there are 4 rows, and tapping
        // row 2 opens the confirmation for targets.get(1).
        int idx = position - 1;
        if (idx < 0 || idx >= targets.size()) return;
        showStealConfirm(targets.get(idx));
    }

    private void handleActionChoice(DialogInterface dialog, int which) {
        // which is the index into the actions array in showOneKeyDialog: 0 steals only, 1 helps
        // only, and 2 (or any other value) does both.
        if (which == 0) {
            startOneKey(true, false);
        } else if (which == 1) {
            startOneKey(false, true);
        } else {
            startOneKey(true, true);
        }
    }

    /**
     * The dialog and button arguments are unused; the captured target is simply passed on.
     */
    private void confirmSteal(JsonObject target, DialogInterface dialog, int which) {
        stealFrom(target);
    }

    private void loadStealTargets() {
        statusView.setText("加载中...");
        statusView.setVisibility(View.VISIBLE);

        apiService.zoneGet("api/" + zone + "/steal-targets", token)
                .enqueue(new Callback<JsonObject>() {
                    @Override public void onResponse(Call<JsonObject> call,
                                                     Response<JsonObject> response) {
                        // Responses that arrive after the screen is closing are dropped before
                        // they touch views or lists.
                        if (isFinishing() || isDestroyed()) return;
                        JsonObject body = response.body();
                        // Both lists are cleared together on any HTTP response, so items and
                        // targets stay aligned. onFailure leaves their previous contents in place.
                        items.clear();
                        targets.clear();
                        statusView.setVisibility(View.GONE);
                        if (body != null && JsonUtils.isSuccess(body)) {
                            JsonArray data = JsonUtils.getDataArray(body);
                            if (data == null || data.size() == 0) {
                                statusView.setText("暂无可偷的" + tag + "作物，过会儿再来看看");
                                statusView.setVisibility(View.VISIBLE);
                            } else {
                                for (int i = 0; i < data.size(); i++) {
                                    JsonElement el = data.get(i);
                                    // Non-object elements are skipped for both lists at once, so
                                    // each row stays paired with its target.
                                    if (!el.isJsonObject()) continue;
                                    JsonObject obj = el.getAsJsonObject();
                                    targets.add(obj);
                                    String victim = JsonUtils.getStringField(obj, "victim_name");
                                    String crop = JsonUtils.getStringField(obj, "crop_name");
                                    // The slot is shown one-based, so server slot 0 appears as
                                    // 1号地. stealFrom sends the raw value instead.
                                    int slot = JsonUtils.getInt(obj, "slot") + 1;
                                    int amount = JsonUtils.getInt(obj, "steal_amount");
                                    items.add(victim + " 的 " + crop + "（" + slot + "号地）" +
                                            "· 可偷 " + amount);
                                }
                                // The header is inserted only after the loop, so its count is the
                                // number of targets actually parsed, not data.size().
                                if (!targets.isEmpty()) {
                                    items.add(0, "一键操作（偷取、浇水、施肥、打药）共 "
                                            + targets.size() + " 块地");
                                }
                            }
                        } else {
                            statusView.setText("加载失败：" + JsonUtils.parseErrorMessage(body));
                            statusView.setVisibility(View.VISIBLE);
                        }
                        // Called in every response branch so the adapter redraws the cleared or
                        // rebuilt list.
                        adapter.notifyDataSetChanged();
                    }

                    @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        // The lists are not touched here, so rows from the last successful load
                        // stay visible under the error.
                        statusView.setText("网络错误：" + t.getMessage());
                        statusView.setVisibility(View.VISIBLE);
                    }
                });
    }

    /** 一键操作：先选动作，后续对当前 targets 中每个好友调用 {zone}/onekey（自动去重好友列表）。 */
    private void showOneKeyDialog() {
        String[] actions = {"一键偷取（偷走所有成熟作物）",
                "一键帮忙（浇水 + 施肥 + 打药）",
                "偷取并且帮忙"};
        DialogHelper.createFocusedDialog(new AlertDialog.Builder(this)
                .setTitle("一键操作")
                .setItems(actions, this::handleActionChoice)
                .setNegativeButton("取消", null));
    }

    private void showStealConfirm(JsonObject target) {
        String victim = JsonUtils.getStringField(target, "victim_name");
        String crop = JsonUtils.getStringField(target, "crop_name");
        int amount = JsonUtils.getInt(target, "steal_amount");
        DialogHelper.createFocusedDialog(new AlertDialog.Builder(this)
                .setTitle("偷取确认")
                .setMessage("确定从「" + victim + "」的 " + crop + " 偷走 " + amount + " 份吗？\n" +
                        "（对方有守护精灵可能会被发现并罚款）")
                .setPositiveButton("偷取", (dialog, which) -> confirmSteal(target, dialog, which))
                .setNegativeButton("取消", null));
    }

    /** 循环调用 {zone}/onekey，每个好友依次处理并汇总结果。 */
    private void startOneKey(boolean doSteal, boolean doHelp) {
        if (targets.isEmpty()) return;

        // 去重好友 id（同一个好友可能有多块可偷地）
        Set<Integer> uniqueIds = new LinkedHashSet<>();
        // Deduplicates victim_id in first-seen order. Targets owned by ids 5, 5 and 8 give victims
        // [5, 8], so two onekey calls are made. Ids of zero or below are left out.
        for (JsonObject t : targets) {
            int vid = JsonUtils.getInt(t, "victim_id");
            if (vid > 0) uniqueIds.add(vid);
        }
        List<Integer> victims = new ArrayList<>(uniqueIds);
        // Happens when no target carries a positive victim_id; nothing is then sent or shown.
        if (victims.isEmpty()) return;

        // These lists are shared by the whole chain of calls below and are only read once the last
        // victim is done.
        final List<String> successes = new ArrayList<>();
        final List<String> failures = new ArrayList<>();

        ToastUtil.showToast(this, "正在一键处理，共 " + victims.size() + " 位玩家的" + tag + "…");
        // Starts at index 0. Each later step is issued from the previous response callback, so
        // requests run one at a time in list order.
        processVictims(victims, 0, doSteal, doHelp, successes, failures);
    }

    private void processVictims(List<Integer> victims, int index, boolean doSteal, boolean doHelp,
                                List<String> successes, List<String> failures) {
        // Ending case after every victim is handled: the message lists the success lines, then a
        // failure count and the failure lines, all joined by newlines.
        if (index >= victims.size()) {
            StringBuilder sb = new StringBuilder();
            if (!successes.isEmpty()) {
                sb.append(joinLines(successes));
            }
            if (!failures.isEmpty()) {
                if (sb.length() > 0) sb.append("\n");
                sb.append("没做成 ").append(failures.size()).append(" 位：")
                        .append(joinLines(failures));
            }
            if (sb.length() == 0) sb.append("没有可做的操作");
            DialogHelper.createFocusedDialog(new AlertDialog.Builder(ZoneStealActivity.this)
                    .setTitle("一键操作结果")
                    .setMessage(sb.toString())
                    .setPositiveButton("知道了", this::onResultDismissed));
            return;
        }

        final int victimId = victims.get(index);
        // The same doSteal and doHelp flags are sent for every victim in this pass.
        JsonObject body = new JsonObject();
        body.addProperty("victim_id", victimId);
        body.addProperty("do_steal", doSteal);
        body.addProperty("do_help", doHelp);

        apiService.zonePost("api/" + zone + "/onekey", token, body)
                .enqueue(new Callback<JsonObject>() {
                    @Override public void onResponse(Call<JsonObject> call,
                                                     Response<JsonObject> response) {
                        if (isFinishing() || isDestroyed()) return;
                        JsonObject result = response.body();
                        // parseErrorMessage supplies the server message for successes as well as
                        // failures. A null or empty message falls back to a fixed text naming the
                        // player id.
                        String msg = JsonUtils.parseErrorMessage(result);
                        if (result != null && JsonUtils.isSuccess(result)) {
                            successes.add(msg == null || msg.isEmpty() ? "玩家" + victimId + " 已处理" : msg);
                        } else {
                            failures.add("玩家" + victimId + "（" + (msg == null || msg.isEmpty() ? "失败" : msg) + "）");
                        }
                        // Advancing inside the callback keeps the calls sequential. If the
                        // activity finishes mid-chain, the guard above stops the chain and no
                        // summary appears.
                        processVictims(victims, index + 1, doSteal, doHelp, successes, failures);
                    }

                    @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        // A network failure is recorded against this victim only; the remaining
                        // victims are still processed.
                        failures.add("玩家" + victimId + "（网络错误）");
                        processVictims(victims, index + 1, doSteal, doHelp, successes, failures);
                    }
                });
    }

    private void stealFrom(JsonObject target) {
        JsonObject body = new JsonObject();
        // victim_id and slot are copied from the target unchanged, so the slot is the raw server
        // value, not the one-based number shown in the row.
        body.addProperty("victim_id", JsonUtils.getInt(target, "victim_id"));
        body.addProperty("slot", JsonUtils.getInt(target, "slot"));

        apiService.zonePost("api/" + zone + "/steal", token, body)
                .enqueue(new Callback<JsonObject>() {
                    @Override public void onResponse(Call<JsonObject> call,
                                                     Response<JsonObject> response) {
                        if (isFinishing() || isDestroyed()) return;
                        JsonObject result = response.body();
                        // The server's message is shown for success and failure alike. Only a
                        // missing body falls back to a fixed text.
                        String msg = result != null
                                ? JsonUtils.parseErrorMessage(result)
                                : "偷取失败";
                        ToastUtil.showToast(ZoneStealActivity.this, msg);
                        // Reloads after any HTTP response so the list reflects the steal. A
                        // network failure below does not reload.
                        loadStealTargets();
                    }

                    @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        ToastUtil.showToast(ZoneStealActivity.this, "网络错误：" + t.getMessage());
                    }
                });
    }

    /**
     * Puts a newline between entries only, with no trailing newline. [a, b] becomes a, newline, b,
     * and an empty list gives an empty string.
     */
    private static String joinLines(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(lines.get(i));
        }
        return sb.toString();
    }

    /**
     * Reloads targets once the summary is acknowledged, so the list matches the server after the
     * one-key pass.
     */
    private void onResultDismissed(DialogInterface dialog, int which) {
        loadStealTargets();
    }
}
