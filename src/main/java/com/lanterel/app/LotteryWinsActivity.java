/*
 * Shows the latest draw results for one lottery type, fetched from lotteryHistory as page 1 with
 * 20 rows. The subtitle view doubles as the type switch: tapping it opens a picker over
 * LOTTERY_TYPES, and picking a different id updates currentType, relabels the subtitle and
 * reloads. Each reply rebuilds the shared records list that the adapter reads, then notifies the
 * adapter. Replies sent for an older type are dropped, so only the latest selection fills the
 * list.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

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
 * 开奖查询页：展示彩种最新开奖记录。
 *
 * <ul>
 *   <li>顶部选择按钮，切换彩种（ssq/qlc/3d/kl8/dlt/pl3/pl5/qxc）</li>
 *   <li>调 lotteryHistory 按彩种查询第 1 页、每页 20 条</li>
 *   <li>列表展示：期号 / 开奖号码 / 开奖时间</li>
 *   <li>空状态提示「暂无开奖记录」</li>
 * </ul>
 */
public class LotteryWinsActivity extends AppCompatActivity {

    /** 彩种列表（id 与后端一致）。 */
    private static final String[][] LOTTERY_TYPES = {
        {"ssq", "双色球"},
        {"qlc", "七乐彩"},
        {"3d", "福彩3D"},
        {"kl8", "快乐8"},
        {"dlt", "大乐透"},
        {"pl3", "排列3"},
        {"pl5", "排列5"},
        {"qxc", "七星彩"},
    };

    /**
     * Authorization header built once in onCreate; an empty value means not logged in and closes
     * the page.
     */
    private String token;
    private ApiService api;

    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * Row texts the adapter displays; cleared and refilled in place on each load, so the adapter
     * keeps the same list instance.
     */
    private final List<String> records = new ArrayList<>();
    private TextView emptyView;
    private TextView typeView;

    /** 当前选中彩种。 */
    private String currentType = "ssq";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_wins);

        TextView title = findViewById(R.id.tv_title);
        title.setText("开奖查询");

        typeView = findViewById(R.id.tv_subtitle);
        typeView.setVisibility(View.VISIBLE);
        typeView.setOnClickListener(this::onSwitchClick);

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        recyclerView = findViewById(R.id.rv_records);
        emptyView = findViewById(R.id.tv_empty);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);

        adapter = ItemAdapter.attachTo(recyclerView, records);

        // The login check runs after the adapter is attached, so an empty header finishes the page
        // without sending any request.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        updateTypeLabel();
        loadHistory();
    }

    // ==================== 点击处理 ====================

    private void onBackClick(View v) { finish(); }

    private void onSwitchClick(View v) {
        showTypePicker();
    }

    // ==================== 彩种选择 ====================

    private void showTypePicker() {
        final String[] names = new String[LOTTERY_TYPES.length];
        for (int i = 0; i < LOTTERY_TYPES.length; i++) {
            names[i] = LOTTERY_TYPES[i][1];
        }
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("选择彩种")
            .setItems(names, (dialog, which) -> onTypeSelected(dialog, which))
            .setNegativeButton("取消", null)
            .show();
    }

    /** 选择彩种回调。 */
    private void onTypeSelected(DialogInterface dialog, int which) {
        // Picking the type already shown does nothing, which avoids a redundant reload.
        if (!LOTTERY_TYPES[which][0].equals(currentType)) {
            currentType = LOTTERY_TYPES[which][0];
            updateTypeLabel();
            loadHistory();
        }
    }

    /** 更新按钮标签。 */
    private void updateTypeLabel() {
        String name = findTypeName(currentType);
        typeView.setText("当前彩种：" + name + "（点击切换彩种）");
    }

    /** 根据 id 查找彩种名称。 */
    private static String findTypeName(String id) {
        for (String[] lt : LOTTERY_TYPES) {
            if (lt[0].equals(id)) return lt[1];
        }
        // An unknown id falls back to the id itself, so "abc" is labelled "abc".
        return id;
    }

    // ==================== 加载历史 ====================

    private void loadHistory() {
        // Captures the type at send time. If the user switches type before this reply arrives,
        // both callbacks compare it with currentType and discard the stale result, so it cannot
        // overwrite the newer list.
        final String requestType = currentType;
        api.lotteryHistory(token, currentType, 1, 20).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (!requestType.equals(currentType)) return;
                JsonObject body = resp.body();
                // Cleared before parsing, so a failed or empty reply leaves no rows from the
                // previous load.
                records.clear();

                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    // A missing or non-array "list" field is treated as an empty array, which ends
                    // in the empty-state text.
                    JsonArray arr = data.has("list") && data.get("list").isJsonArray()
                        ? data.getAsJsonArray("list") : new JsonArray();

                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject rec = arr.get(i).getAsJsonObject();
                        StringBuilder rowText = new StringBuilder();
                        // Builds a three-line row. For example, issue "001", red "01 02 03" and
                        // blue "04" give "双色球 · 第 001 期", then "开奖号码 01 02 03 + 04", then the
                        // open-time line.
                        rowText.append(findTypeName(currentType))
                                .append(" · 第 ").append(JsonUtils.getStringField(rec, "issue")).append(" 期")
                                .append("\n    开奖号码 ").append(JsonUtils.getStringField(rec, "red"));
                        // The " + blue" part is added only when blue is non-empty, so a record
                        // without a blue value shows only the red numbers.
                        if (!JsonUtils.getStringField(rec, "blue").isEmpty()) {
                            rowText.append(" + ").append(JsonUtils.getStringField(rec, "blue"));
                        }
                        rowText.append("\n    开奖时间 ").append(JsonUtils.getStringField(rec, "open_time"));

                        records.add(rowText.toString());
                    }

                    if (records.isEmpty()) {
                        emptyView.setText("暂无开奖记录，等官方开奖后自动采集入库");
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    // Any reply without a success body lands here with the list already cleared,
                    // so the error text in the empty view replaces the rows.
                    emptyView.setText("加载失败：" + JsonUtils.parseErrorMessage(body));
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (!requestType.equals(currentType)) return;
                // A network failure also empties the list, so rows from an earlier load do not
                // remain beside the error.
                records.clear();
                emptyView.setText("网络错误：" + t.getMessage());
                emptyView.setVisibility(View.VISIBLE);
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }

}
