/*
 * Shows the signed-in user's red packet history in one list that switches between packets the user
 * sent and packets the user grabbed. Switching a tab recolours the two buttons, sets currentTab
 * and sends the matching Retrofit request. That request's callback rebuilds the shared items
 * strings and the matching parallel record list, so a row position indexes straight into that
 * list. Each callback first drops responses that arrive after the activity is finishing or after
 * the user has changed tab. Tapping a row requests that packet's grab list, and GrabCallback
 * passes it, with the row's record, to RedPacketActivity's result dialog.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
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
 * 红包记录页 · 简单列表版
 *
 * 两个 Tab：
 *  · "我发的"
 *  · "我抢的"
 *
 * 每行做成一段文本。点击行拉取该红包的领取列表并交给 RedPacketActivity 展示。
 */
public class RedPacketRecordsActivity extends AppCompatActivity {

    private ApiService api;
    /**
     * Authorization header value built once in onCreate and passed as the first argument of every
     * API call; an empty value means no login, and the screen closes before anything loads.
     */
    private String token;

    // UI
    private ListView listView;
    private TextView statusText;
    private Button sentButton;
    private Button grabbedButton;
    /**
     * Backed directly by items, which is final and edited in place, so the callbacks only need
     * notifyDataSetChanged for the adapter to pick up new rows.
     */
    private ArrayAdapter<String> adapter;

    // 当前 tab：sent / grabbed
    private String currentTab = "sent";

    // 渲染用的展示字符串列表
    private final List<String> items = new ArrayList<>();
    // 平行数据列表（用于点击显示详情）
    private final List<JsonObject> grabbedRecords = new ArrayList<>();  // 我抢的记录
    /**
     * Each record list holds the parsed JSON objects in the same order as items, so the row at
     * position n shows the record at index n of the list for the current tab.
     */
    private final List<JsonObject> sentRecords = new ArrayList<>();     // 我发的记录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet_records);

        // Checked before the API client or any view is set up; on an empty header the activity
        // toasts, finishes and returns, so none of the remaining setup runs.
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        api = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.listRecords);
        statusText = findViewById(R.id.txtRecordsStatus);
        sentButton = findViewById(R.id.btnTabSent);
        grabbedButton = findViewById(R.id.btnTabGrabbed);
        adapter = new ArrayAdapter<>(this, R.layout.item_red_packet_record_simple, items);
        listView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnRefresh).setOnClickListener(v -> reload());
        sentButton.setOnClickListener(v -> switchTab("sent"));
        grabbedButton.setOnClickListener(v -> switchTab("grabbed"));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // position 对应 items / 平行数据 record 列表
            List<JsonObject> records = "sent".equals(currentTab) ? sentRecords : grabbedRecords;
            // Bounds check keeps a stale position from indexing past the record list for the
            // current tab.
            if (position >= 0 && position < records.size()) {
                JsonObject record = records.get(position);
                int packetId = JsonUtils.getIntOrDefault(record, "packet_id", 0);
                // packet_id defaults to 0 when it is missing, so records without a positive id are
                // ignored and no request is made.
                if (packetId > 0) {
                    // 点击任意一行都去拉抢红包列表详情
                    api.redpacketGrabs(token, packetId).enqueue(new GrabCallback(this, record));
                }
            }
        });

        // 默认进"我发的"
        switchTab("sent");
    }

    /** 切 tab + 重新拉列表 */
    private void switchTab(String tab) {
        // currentTab is set before reload so the load picks the right endpoint, and so its
        // callback can later compare its own tab against this value.
        currentTab = tab;
        sentButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                "sent".equals(tab) ? 0xFF6750A4 : 0xFF2E2940));
        grabbedButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                "grabbed".equals(tab) ? 0xFF6750A4 : 0xFF2E2940));
        sentButton.setTextColor("sent".equals(tab) ? 0xFFFFFFFF : 0xFFB0A8C0);
        grabbedButton.setTextColor("grabbed".equals(tab) ? 0xFFFFFFFF : 0xFFB0A8C0);
        reload();
    }

    /**
     * Dispatches on currentTab; any value other than sent loads the grabbed list. The refresh
     * button reuses this without changing tab.
     */
    private void reload() {
        if ("sent".equals(currentTab)) {
            loadSent();
        } else {
            loadGrabbed();
        }
    }

    // ==================== 我抢的记录 ====================

    private void loadGrabbed() {
        // Hides the list until the response arrives, so the old tab's rows are not shown under the
        // new tab's button.
        showLoading();
        api.redpacketMyGrabbed(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // A grabbed-list response that lands after the user moved to the sent tab is
                // dropped, so it cannot overwrite items that now belong to the other tab.
                if (!"grabbed".equals(currentTab)) return;
                if (!response.isSuccessful() || response.body() == null) {
                    showStatus("加载失败");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(response.body());
                List<JsonObject> list = InvitePacketAdapter.parsePacketList(data);

                // items and grabbedRecords are cleared together and refilled from the same parsed
                // list, which keeps their indexes aligned.
                items.clear();
                grabbedRecords.clear();
                grabbedRecords.addAll(list);

                if (list.isEmpty()) {
                    showStatus("还没抢到红包");
                    return;
                }
                for (JsonObject r : list) {
                    long amount = JsonUtils.getLongOrDefault(r, "amount", 0);
                    String senderName = JsonUtils.getStringField(r, "sender_name");
                    String blessing = JsonUtils.getStringField(r, "blessing");
                    String time = JsonUtils.getStringField(r, "create_time");

                    StringBuilder sb = new StringBuilder();
                    sb.append("抢到 ").append(amount).append(" 银两\n");
                    // A missing or empty sender_name is shown as 系统; the blessing and create_time
                    // parts are added only when they are non-empty.
                    sb.append("来自 ").append(senderName.isEmpty() ? "系统" : senderName);
                    if (!blessing.isEmpty()) sb.append(" 「").append(blessing).append("」");
                    if (!time.isEmpty()) sb.append("\n").append(time);
                    items.add(sb.toString());
                }
                // The list is made visible only after the rows are built; the empty case returns
                // earlier with a status message instead.
                adapter.notifyDataSetChanged();
                statusText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (!"grabbed".equals(currentTab)) return;
                showStatus("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }
        });
    }

    // ==================== 我发的红包 ====================

    private void loadSent() {
        showLoading();
        api.redpacketMySent(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Same stale-tab guard as the grabbed load, here for the sent list.
                if (!"sent".equals(currentTab)) return;
                if (!response.isSuccessful() || response.body() == null) {
                    showStatus("加载失败");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(response.body());
                List<JsonObject> list = InvitePacketAdapter.parsePacketList(data);

                sentRecords.clear();
                sentRecords.addAll(list);
                items.clear();

                if (list.isEmpty()) {
                    showStatus("还没有发过红包");
                    return;
                }
                for (JsonObject p : list) {
                    int packetId = JsonUtils.getIntOrDefault(p, "packet_id", 0);
                    // Missing mode and status both default to 1, which render as 拼手气 and 待抢.
                    int mode = JsonUtils.getIntOrDefault(p, "mode", 1);
                    String blessing = JsonUtils.getStringField(p, "blessing");
                    long total = JsonUtils.getLongOrDefault(p, "total_amount", 0);
                    int count = JsonUtils.getIntOrDefault(p, "total_count", 0);
                    long grabbed = JsonUtils.getLongOrDefault(p, "grabbed_amount", 0);
                    long returned = JsonUtils.getLongOrDefault(p, "returned_amount", 0);
                    int status = JsonUtils.getIntOrDefault(p, "status", 1);

                    // Status 1 maps to 待抢, 2 to 已抢完, and every other value, such as 0 or 3, to
                    // 已过期; mode 2 is 均分 and any other value is 拼手气.
                    String statusStr = status == 1 ? "待抢" : (status == 2 ? "已抢完" : "已过期");
                    String modeStr = mode == 2 ? "均分" : "拼手气";

                    StringBuilder sb = new StringBuilder();
                    // Example: packet_id 7, mode 2, empty blessing, total_amount 100, total_count
                    // 5, grabbed_amount 60, returned_amount 0 and status 1 give three lines: #7
                    // 均分, 总额 100 / 5 份, 已抢 60 · 退回 0 · 待抢.
                    sb.append("#").append(packetId).append(" ").append(modeStr).append("\n");
                    if (!blessing.isEmpty()) sb.append("「").append(blessing).append("」\n");
                    sb.append("总额 ").append(total).append(" / ").append(count).append(" 份\n");
                    sb.append("已抢 ").append(grabbed).append(" · 退回 ").append(returned).append(" · ").append(statusStr);
                    items.add(sb.toString());
                }
                adapter.notifyDataSetChanged();
                statusText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (!"sent".equals(currentTab)) return;
                showStatus("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }
        });
    }

    /**
     * Shows a message in place of the list for failures and empty results; it leaves items and the
     * adapter untouched.
     */
    private void showStatus(String text) {
        statusText.setText(text);
        statusText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Same visibility switch as showStatus but with a fixed loading text; it is called at the
     * start of each load.
     */
    private void showLoading() {
        statusText.setText("加载中...");
        statusText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /** 拉取红包领取列表的回调 */
    private static class GrabCallback implements Callback<JsonObject> {
        /**
         * Strong reference to the activity; each callback checks isFinishing and isDestroyed
         * before using it.
         */
        final RedPacketRecordsActivity activity;
        final JsonObject record;
        final boolean isSender;

        GrabCallback(RedPacketRecordsActivity activity, JsonObject record) {
            this.activity = activity;
            this.record = record;
            this.isSender = "sent".equals(activity.currentTab);
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            JsonObject body = response.body();
            // Unlike the list loads, this also requires the body to report success through
            // JsonUtils.isSuccess.
            if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                ToastUtil.showToast(activity, "加载领取记录失败");
                return;
            }
            JsonObject data = JsonUtils.getDataObject(body);
            // grabbers stays null when data is missing or when its list field is absent or not an
            // array, and the dialog is still shown in that case.
            JsonArray grabbers = (data != null && data.has("list") && data.get("list").isJsonArray())
                    ? data.getAsJsonArray("list") : null;
            // The tab is read when the row was clicked, not when the response arrives. In the sent
            // tab no own share is shown, so 0 is passed as the amount. In the grabbed tab the
            // record's amount is used.
            boolean isSender = this.isSender;
            long amount = isSender ? 0 : JsonUtils.getLongOrDefault(record, "amount", 0);
            String blessing = JsonUtils.getStringField(record, "blessing");
            // The blessing comes from the clicked row's record, not from the grab-list response,
            // and an empty string is passed as the fifth argument.
            RedPacketActivity.showGrabResultDialog(activity, !isSender, amount, blessing, "", grabbers);
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            // A network failure only shows a toast; the list and its status text stay as they
            // were.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            ToastUtil.showToast(activity, "网络错误，加载失败");
        }
    }
}
