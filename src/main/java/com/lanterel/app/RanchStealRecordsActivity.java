/*
 * Shows who has stolen from the user's ranch, using one list in two modes: a summary with one row
 * per thief, and a detail view of one thief's records. selectedPlayerId is the mode switch.
 * refresh() dispatches on it, onItemClicked sets it from playerIds, and navigateBack clears it or
 * closes the activity. Both modes fetch the same full record list and filter it on the device.
 * Each callback writes into the shared items list that backs the adapter, clearing it before
 * refilling and then notifying the adapter.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RanchStealRecordsActivity extends AppCompatActivity {
    private ApiService api;
    private ListView listView;
    private TextView statusView;
    private TextView titleView;
    private final List<String> items = new ArrayList<>();
    /**
     * Holds one entry per summary row, so playerIds.get(i) is the thief behind row i and a click
     * position maps straight to an id.
     */
    private final List<Integer> playerIds = new ArrayList<>();
    private String token;
    private int selectedPlayerId = 0; // 非 0 表示在查看某个玩家的明细

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranch_list_page);
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        listView = findViewById(R.id.listView);
        statusView = findViewById(R.id.statusText);
        titleView = findViewById(R.id.titleText);

        findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        listView.setOnItemClickListener(this::onItemClicked);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.ranch_list_item, items));

        // With no auth token the activity closes before any request is sent; the listeners and
        // adapter above are still attached first.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the summary is reloaded on resume, so coming back while in detail mode leaves the
        // detail list as it was.
        if (!token.isEmpty() && selectedPlayerId == 0) refresh();
    }

    private void refresh() {
        if (selectedPlayerId == 0) {
            loadVictimSummary();
        } else {
            loadPlayerRecords();
        }
    }

    // ── 按玩家加载偷取记录 ──────────────────────────────────────────
    private void loadPlayerRecords() {
        if (titleView != null) {
            // selectedPlayerName is emptied on every selection, so at first the title falls back
            // to the word for player plus the id (for id 42, "玩家42") until the response supplies a
            // name.
            String name = selectedPlayerName.isEmpty() ? "玩家" + selectedPlayerId : selectedPlayerName;
            titleView.setText("返回 ← " + name + " 的操作记录");
        }
        // Captures the id this request was made for. If the user goes back or picks another thief
        // before the reply arrives, selectedPlayerId no longer matches and the stale result is
        // dropped instead of overwriting the current list.
        final int requestedId = selectedPlayerId;
        api.ranchStealRecords(token, 0).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (selectedPlayerId != requestedId) return;
                JsonObject res = resp.body();
                items.clear();
                if (res == null || !JsonUtils.isSuccess(res)) {
                    statusView.setText("加载失败：" + JsonUtils.parseErrorMessage(res));
                    statusView.setVisibility(View.VISIBLE);
                    ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged(); return;
                }
                JsonObject data = JsonUtils.getDataObject(res);
                // A missing or non-array records field becomes an empty array, which ends in the
                // empty-state message rather than an exception.
                JsonArray records = data.has("records") && data.get("records").isJsonArray() ? data.getAsJsonArray("records") : new JsonArray();
                for (int i = 0; i < records.size(); i++) {
                    JsonObject r = records.get(i).getAsJsonObject();
                    int thiefId = JsonUtils.getInt(r, "thief_id");
                    // Keeps only rows whose thief_id equals the selected id; the name is taken
                    // from the last matching record.
                    if (thiefId == selectedPlayerId) {
                        selectedPlayerName = JsonUtils.getStringField(r, "thief_name");
                        items.add("偷走了「" + JsonUtils.getStringField(r, "animal_name") + "」产物 ×" + JsonUtils.getInt(r, "amount") + "\n    " + JsonUtils.getStringField(r, "time"));
                    }
                }
                // The title is set a second time because the name may only now be known from the
                // records.
                if (titleView != null) {
                    String nm = selectedPlayerName.isEmpty() ? "玩家" + selectedPlayerId : selectedPlayerName;
                    titleView.setText("返回 ← " + nm + " 的操作记录");
                }
                if (items.isEmpty()) {
                    statusView.setText("该玩家没有操作记录");
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (selectedPlayerId != requestedId) return;
                items.clear();
                statusView.setText("网络错误：" + t.getMessage());
                statusView.setVisibility(View.VISIBLE);
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Name of the thief shown in detail mode; it is reset on each selection so an earlier thief's
     * name never labels a new one.
     */
    private String selectedPlayerName = "";

    // ── 被偷汇总页：按玩家分组 ──────────────────────────────────────
    private void loadVictimSummary() {
        if (titleView != null) titleView.setText("被偷记录（点击查看被偷明细）");
        api.ranchStealRecords(token, 0).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = resp.body();
                items.clear(); playerIds.clear();
                if (res == null || !JsonUtils.isSuccess(res)) {
                    statusView.setText("加载失败：" + JsonUtils.parseErrorMessage(res));
                    statusView.setVisibility(View.VISIBLE);
                    ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged(); return;
                }
                JsonObject data = JsonUtils.getDataObject(res);
                JsonArray records = data.has("records") && data.get("records").isJsonArray() ? data.getAsJsonArray("records") : new JsonArray();
                // 按 thief_id 聚合 → {uid → {name, lastTime, count}}
                Map<Integer, String> nameMap = new LinkedHashMap<>();
                // LinkedHashMap keeps thieves in the order they first appear in records, and that
                // becomes the row order; latestMap's keys drive the output loop.
                Map<Integer, String> latestMap = new LinkedHashMap<>();
                Map<Integer, Integer> countMap = new LinkedHashMap<>();
                for (int i = 0; i < records.size(); i++) {
                    JsonObject r = records.get(i).getAsJsonObject();
                    int uid = JsonUtils.getInt(r, "thief_id");
                    // A thief_id of 0 is skipped, because 0 is the summary-mode value of
                    // selectedPlayerId and such a row could never open a detail view.
                    if (uid == 0) continue;
                    String name = JsonUtils.getStringField(r, "thief_name");
                    String time = JsonUtils.getStringField(r, "time");
                    // The stored name is the one from this thief's last record in array order.
                    nameMap.put(uid, name);
                    countMap.put(uid, countMap.getOrDefault(uid, 0) + 1);
                    String prev = latestMap.get(uid);
                    // The latest time is picked by string comparison, which follows chronological
                    // order only when the time strings share one fixed, zero-padded format (for
                    // same-length strings "10:05" beats "09:59").
                    if (prev == null || time.compareTo(prev) > 0) latestMap.put(uid, time);
                }
                // Each thief yields one row, with its id added to playerIds at the same index as
                // its label; records from thieves 7, 9, 7 give a row for 7 (2 times), then a row
                // for 9 (1 time).
                for (Integer uid : latestMap.keySet()) {
                    playerIds.add(uid);
                    items.add(nameMap.get(uid) + "\n    最后偷过 " + latestMap.get(uid) + "（" + countMap.get(uid) + " 次）");
                }
                if (items.isEmpty()) {
                    statusView.setText("还没有人来偷过你的牧场");
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // Clears both lists together so playerIds never holds ids for rows that are no
                // longer shown.
                items.clear(); playerIds.clear();
                statusView.setText("网络错误：" + t.getMessage());
                statusView.setVisibility(View.VISIBLE);
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    // ── 点击 item → 汇总页展开明细，明细页返回 ───────────────────────
    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // Only summary rows react to clicks; the bounds check ignores any position without a
        // matching id.
        if (selectedPlayerId == 0 && position >= 0 && position < playerIds.size()) {
            selectedPlayerId = playerIds.get(position);
            selectedPlayerName = "";
            refresh();
        }
    }

    private void onBackClicked(View v) { navigateBack(); }

    /**
     * The system back key follows the same two-level navigation as the on-screen button.
     */
    @Override public void onBackPressed() { navigateBack(); }

    private void navigateBack() {
        // From detail mode, back returns to the summary and reloads it; from the summary it closes
        // the activity.
        if (selectedPlayerId != 0) {
            selectedPlayerId = 0;
            refresh();
        } else {
            finish();
        }
    }
}
