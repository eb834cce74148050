/*
 * Shows which players stole from the user's farm, in two modes chosen by selectedThiefId: a
 * summary with one row per thief, and the crops taken by one chosen thief. Both modes fetch the
 * same visitRecords call. The summary groups the returned records by thief_id, while detail mode
 * filters them to one id on the client. Results go into records, which backs the list adapter, and
 * in summary mode thiefIds holds the thief id for each row so that a tap can switch to detail.
 * Back returns from detail to summary before it closes the page, and a response is dropped if the
 * page is closing or the mode has changed.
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 被偷明细页 — 查看谁偷了我的菜。
 * 默认显示被偷汇总（哪些玩家偷过我，每人一行，点击进入该玩家偷菜明细）；
 * 点击某玩家后显示"我被此人偷了哪些作物"明细。
 */
public class VisitRecordActivity extends AppCompatActivity {

    private String token;
    private ApiService apiService;
    private ListView listView;
    private TextView emptyText;
    private TextView headerText;

    /**
     * records backs the adapter directly; callbacks change this list and then call
     * notifyDataSetChanged.
     */
    private final List<String> records = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /** 当前点击的 thiefId（0=汇总模式，非0=查看某人偷我明细） */
    private int selectedThiefId = 0;
    /**
     * Filled from thief_name in loadVictimRecords; while it is empty the header falls back to 玩家
     * followed by the id.
     */
    private String selectedThiefName = "";
    /** 汇总模式下每条汇总项对应的 thiefId */
    private final List<Integer> thiefIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_x1);

        // An empty header value marks a missing login; it is checked below and again in onResume.
        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.small_x1_list);
        emptyText = findViewById(R.id.small_x1_empty);
        headerText = findViewById(R.id.small_x1_header_title);

        findViewById(R.id.back_btn).setOnClickListener(v -> onBackClick(v));
        listView.setOnItemClickListener((p, v, pos, id) -> onItemClick(p, v, pos, id));

        adapter = new ArrayAdapter<>(this, R.layout.small_p2, records);
        listView.setAdapter(adapter);

        // The check comes after the adapter is set, so the views are ready even though finish()
        // then skips loading.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        loadContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first open the summary is requested from
        // both places.
        if (!token.isEmpty()) {
            // 只有在无详情页时才刷新，避免覆盖详情
            if (selectedThiefId == 0) {
                loadContent();
            }
        }
    }

    private void onBackClick(View v) {
        goBack();
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // thiefIds still holds the summary ids while detail rows are shown, so without this return
        // a tap on a detail row would switch to another thief.
        if (selectedThiefId != 0) return; // 已在详情页
        if (position >= 0 && position < thiefIds.size()) {
            selectedThiefId = thiefIds.get(position);
            // The name is cleared, so the header shows 玩家 plus the id (for example 玩家42 for id 42)
            // until the response supplies thief_name.
            selectedThiefName = "";
            loadContent();
        }
    }

    /** 根据 selectedThiefId 决定加载汇总还是详情 */
    private void loadContent() {
        if (selectedThiefId == 0) {
            loadVisitorSummary();
        } else {
            loadVictimRecords();
        }
    }

    /** 加载"我被此人偷了哪些作物" — selectedThiefId != 0 时使用 */
    private void loadVictimRecords() {
        if (headerText != null) {
            String name = selectedThiefName.isEmpty() ? ("玩家" + selectedThiefId) : selectedThiefName;
            headerText.setText("返回 ← " + name + " 偷菜记录");
        }
        // The id at request time is captured, so a response that arrives after Back or after
        // another selection is dropped at the check below.
        final int requestedThiefId = selectedThiefId;
        apiService.visitRecords(token, 0).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The response can arrive after the page is closing or another page is shown; the
                // UI is left untouched then.
                if (isFinishing() || isDestroyed()) return;
                if (requestedThiefId != selectedThiefId) return;
                JsonObject result = response.body();
                // records is cleared before the success check, so a failed response leaves an
                // empty list under the error text.
                records.clear();
                if (result != null && JsonUtils.isSuccess(result)) {
                    JsonObject data = JsonUtils.getDataObject(result);
                    // A missing or non-array records field counts as an empty list, which leads to
                    // the no-records message.
                    JsonArray arr = (data != null && data.has("records") && data.get("records").isJsonArray())
                            ? data.getAsJsonArray("records") : new JsonArray();
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject obj = arr.get(i).getAsJsonObject();
                        int tid = JsonUtils.getInt(obj, "thief_id");
                        // Filtering happens here on the client; when several records match, the
                        // last one's thief_name is kept.
                        if (tid == selectedThiefId) {
                            selectedThiefName = JsonUtils.getStringField(obj, "thief_name");
                            String cropName = JsonUtils.getStringField(obj, "crop_name");
                            int amount = JsonUtils.getInt(obj, "amount");
                            String time = JsonUtils.getStringField(obj, "time");
                            records.add("偷走了「" + cropName + "」×" + amount + "\n    " + time);
                        }
                    }
                    // The header is set again because the real name is known only once a matching
                    // record has been read.
                    if (headerText != null) {
                        String name = selectedThiefName.isEmpty() ? ("玩家" + selectedThiefId) : selectedThiefName;
                        headerText.setText("返回 ← " + name + " 偷菜记录");
                    }
                    if (records.isEmpty()) {
                        emptyText.setText("该玩家没有偷菜记录");
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    emptyText.setText("记录加载失败：" + JsonUtils.parseErrorMessage(result));
                    emptyText.setVisibility(View.VISIBLE);
                    // The adapter must still be notified because records was cleared above.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (requestedThiefId != selectedThiefId) return;
                records.clear();
                emptyText.setText("网络错误：" + t.getMessage());
                emptyText.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 加载汇总：谁偷过我（每人一行，显示次数和最新时间），点击进入该玩家偷菜明细。
     * 按 thief_id 聚合。
     */
    private void loadVisitorSummary() {
        if (headerText != null) {
            headerText.setText("被偷记录（点击查看被偷明细）");
        }
        apiService.visitRecords(token, 0).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // If the user entered detail mode while this request was in flight, the summary
                // result no longer applies.
                if (selectedThiefId != 0) return;
                JsonObject body = response.body();
                records.clear();
                // thiefIds is cleared together with records so that row positions and ids stay
                // index-aligned.
                thiefIds.clear();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    JsonArray arr = (data != null && data.has("records") && data.get("records").isJsonArray())
                            ? data.getAsJsonArray("records") : new JsonArray();
                    // thief_id → 最新 time / 总次数 / 名字
                    LinkedHashMap<Integer, String> latestTime = new LinkedHashMap<>();
                    // Insertion-ordered maps keep thieves in the order of their first record, and
                    // putting an existing key again does not move it. For example, records from
                    // thieves 7, 9, 7, 7 give rows for 7 then 9, with counts 3 and 1.
                    LinkedHashMap<Integer, String> tidToName = new LinkedHashMap<>();
                    LinkedHashMap<Integer, Integer> tidToCount = new LinkedHashMap<>();
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject obj = arr.get(i).getAsJsonObject();
                        int tid = JsonUtils.getInt(obj, "thief_id");
                        // Records without a thief_id are skipped; 0 is also the summary-mode
                        // marker, so it could not be selected as a thief.
                        if (tid == 0) continue;
                        String thiefName = JsonUtils.getStringField(obj, "thief_name");
                        String time = JsonUtils.getStringField(obj, "time");
                        // The name is overwritten on each record, so the last record's thief_name
                        // is the one shown.
                        tidToName.put(tid, thiefName);
                        int recvFromThis = tidToCount.getOrDefault(tid, 0);
                        tidToCount.put(tid, recvFromThis + 1);
                        String prev = latestTime.get(tid);
                        // The latest time is chosen by plain string comparison, so it follows the
                        // lexical order of the time text.
                        if (prev == null || time.compareTo(prev) > 0) {
                            latestTime.put(tid, time);
                        }
                    }
                    // Ids and rows are appended together, keeping thiefIds index-aligned with the
                    // list.
                    for (int tid : latestTime.keySet()) {
                        thiefIds.add(tid);
                        records.add(tidToName.get(tid) + "\n    最后偷过 " + latestTime.get(tid)
                                + "（" + tidToCount.get(tid) + " 次）");
                    }
                    // An empty list here also covers a successful response whose records were all
                    // skipped for having no thief_id.
                    if (records.isEmpty()) {
                        emptyText.setText("还没有人来偷过你的农场");
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    emptyText.setText("记录加载失败：" + JsonUtils.parseErrorMessage(body));
                    emptyText.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // As in onResponse, a switch to detail mode while the request was pending leaves
                // the detail view untouched.
                if (selectedThiefId != 0) return;
                records.clear();
                thiefIds.clear();
                emptyText.setText("网络错误：" + t.getMessage());
                emptyText.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void goBack() {
        // From detail mode, Back resets to summary and reloads it instead of closing, and that
        // load rebuilds thiefIds.
        if (selectedThiefId != 0) {
            // 从详情页返回汇总页
            selectedThiefId = 0;
            loadContent();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
