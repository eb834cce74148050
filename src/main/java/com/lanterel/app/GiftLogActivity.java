/*
 * Shows the signed-in user's gift history on two tabs, one for received gifts and one for sent
 * gifts. onCreate checks for a login header, wires the views, then selects the received tab. Each
 * call to giftLogs uses the current limit, and its response fills both cached arrays at once.
 * renderList then draws only the array for the current direction. Load more raises the limit by 50
 * and refetches both lists. The loading flag stops requests from overlapping, and hasMore decides
 * whether more rows may be requested.
 */
package com.lanterel.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GiftLogActivity extends AppCompatActivity {

    private ApiService apiService;
    private String authHeader;

    private TextView statusText;
    private LinearLayout listContainer;
    private Button loadMoreButton;
    private Button receivedTab;
    private Button sentTab;

    /**
     * Holds "received" or "sent". It picks which cached array renderList draws and which tab is
     * tinted as active.
     */
    private String direction = "received";
    /**
     * Row count requested from the server for each list. It starts at 50 and grows by 50 each time
     * load more is used.
     */
    private int limit = 50;
    /**
     * True from the moment a request is sent until its callback runs. loadLogs and loadMore both
     * return early while it is set.
     */
    private boolean loading = false;
    /**
     * Recomputed by renderList from the size of the list currently shown.
     */
    private boolean hasMore = true;

    /**
     * Both caches are replaced together on each successful response, so neither tab ever holds
     * data from a different request.
     */
    private JsonArray receivedLogs = new JsonArray();
    private JsonArray sentLogs = new JsonArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_log);

        authHeader = JsonUtils.buildAuthHeader(this);
        // An empty header means there is no login, so the activity closes. The return skips view
        // and service setup that would otherwise run on a finishing activity.
        if (authHeader.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        apiService = ApiClient.get().create(ApiService.class);

        ((TextView) findViewById(R.id.tv_page_title)).setText("礼物收支查询");
        statusText = findViewById(R.id.tv_gift_status);
        listContainer = findViewById(R.id.ll_gift_list);
        loadMoreButton = findViewById(R.id.btn_load_more);
        receivedTab = findViewById(R.id.btn_tab_received);
        sentTab = findViewById(R.id.btn_tab_sent);

        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        receivedTab.setOnClickListener(this::onReceivedTabClick);
        sentTab.setOnClickListener(v -> switchDirection("sent"));
        loadMoreButton.setOnClickListener(this::onLoadMoreClick);

        // Both caches are empty at this point, so this first selection triggers the initial fetch.
        switchDirection("received");
    }

    private void onBackClick(View v) { finish(); }
    private void onReceivedTabClick(View v) { switchDirection("received"); }
    private void onLoadMoreClick(View v) { loadMore(); }

    private void switchDirection(String d) {
        direction = d;
        updateTabColors();
        // A fetch happens only when both caches are empty, because one response fills both tabs.
        // Switching tabs after a load just redraws from the cache. If a response returned both
        // lists empty, each tab switch fetches again.
        if (receivedLogs.size() <= 0 && sentLogs.size() <= 0) {
            loadLogs();
        } else {
            renderList();
        }
    }

    private void updateTabColors() {
        int active = parseColor("#7A3FB0");
        int inactive = parseColor("#2E2940");
        receivedTab.setBackgroundTintList(android.content.res.ColorStateList.valueOf("received".equals(direction) ? active : inactive));
        sentTab.setBackgroundTintList(android.content.res.ColorStateList.valueOf("sent".equals(direction) ? active : inactive));
    }

    private void loadMore() {
        // hasMore is false once the shown list came back shorter than the limit.
        if (loading || !hasMore) return;
        // For example, 50 becomes 100. The whole list is fetched again with the larger limit
        // rather than asking for the next page only.
        limit += 50;
        loadLogs();
    }

    private void loadLogs() {
        if (loading) return;
        loading = true;
        // The loading status is shown only on the first load, so the current rows stay labelled
        // while load more runs.
        if (limit <= 50) {
            statusText.setText("加载中...");
        }

        apiService.giftLogs(authHeader, limit).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Callbacks arriving after the activity closes touch no views. In that case
                // loading is never reset, which has no effect because the screen is gone.
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                // Retrofit returns a null body for non-2xx responses. These failure branches leave
                // the cached arrays and the visible list unchanged.
                JsonObject body = response.body();
                if (body == null) {
                    statusText.setText("加载失败");
                    return;
                }
                if (!JsonUtils.isSuccess(body)) {
                    statusText.setText(JsonUtils.parseErrorMessage(body));
                    return;
                }
                JsonObject data = body.has("data") && body.get("data").isJsonObject()
                        ? body.getAsJsonObject("data") : null;
                if (data == null) {
                    statusText.setText("暂无数据");
                    return;
                }
                // A missing or non-array field becomes an empty array, so renderList never
                // receives null from here.
                receivedLogs = data.has("received") && data.get("received").isJsonArray()
                        ? data.getAsJsonArray("received") : new JsonArray();
                sentLogs = data.has("sent") && data.get("sent").isJsonArray()
                        ? data.getAsJsonArray("sent") : new JsonArray();
                renderList();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                statusText.setText("网络错误：" + (t.getMessage() != null ? t.getMessage() : "未知"));
            }
        });
    }

    private void renderList() {
        JsonArray src = "received".equals(direction) ? receivedLogs : sentLogs;
        listContainer.removeAllViews();

        // With no rows, the tab shows its own empty message and load more is hidden.
        if (src == null || src.size() == 0) {
            statusText.setText("received".equals(direction) ? "暂无收到的礼物记录" : "暂无送出的礼物记录");
            hasMore = false;
            loadMoreButton.setVisibility(View.GONE);
            return;
        }

        for (int i = 0; i < src.size(); i++) {
            JsonObject r = src.get(i).getAsJsonObject();
            addLogRow(r);
        }
        // A full list suggests older rows may exist. For example, with limit 100, 100 rows gives
        // true and 73 rows gives false. Only the current tab's size is used.
        hasMore = src.size() >= limit;
        String t = "received".equals(direction) ? "收到的礼物" : "送出的礼物";
        statusText.setText(String.format(Locale.CHINA, "%s · 共显示 %d 条（可点加载更多查更早）", t, src.size()));
        loadMoreButton.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    }

    private void addLogRow(JsonObject r) {
        // Wording follows each row's own direction field, not the selected tab.
        boolean sent = "sent".equals(JsonUtils.getStringField(r, "direction"));
        String sceneLabel = JsonUtils.getStringField(r, "scene_label");
        // When there is no readable scene label, the raw scene value is shown instead.
        if (sceneLabel.isEmpty()) sceneLabel = JsonUtils.getStringField(r, "scene");
        String itemName = JsonUtils.getStringField(r, "item_name");
        if (itemName.isEmpty()) itemName = "礼物";
        // Sent rows show count_sent, and received rows show count_arrived. The arrived count also
        // appears in the commission note.
        long countSent = JsonUtils.getLong(r, "count_sent");
        long countArrived = JsonUtils.getLong(r, "count_arrived");
        long commission = JsonUtils.getLong(r, "commission");
        // peer_name 为空时回退到 peer
        String peer = JsonUtils.getStringField(r, "peer_name");
        if (peer.isEmpty()) peer = JsonUtils.getStringField(r, "peer");
        String time = JsonUtils.getStringField(r, "create_time");

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundColor(parseColor("#241F33"));
        row.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 0, 0, dpToPx(8));
        row.setLayoutParams(rowParams);

        // 主标题
        TextView primary = new TextView(this);
        String primaryText;
        if (sent) {
            primaryText = String.format(Locale.CHINA, "送给 %s：%s ×%s",
                    peer, itemName, JsonUtils.formatCount(countSent));
        } else {
            primaryText = String.format(Locale.CHINA, "%s 送我：%s ×%s",
                    peer, itemName, JsonUtils.formatCount(countArrived));
        }
        primary.setText(primaryText);
        primary.setTextSize(15);
        primary.setTextColor(0xFFFFFFFF);
        row.addView(primary);

        // 副标题
        TextView secondary = new TextView(this);
        StringBuilder sb = new StringBuilder();
        sb.append(sceneLabel).append("　").append(time);
        // The commission note appears only on sent rows with a positive commission. It shows the
        // amount deducted and what the peer received.
        if (sent && commission > 0) {
            sb.append("　扣佣金 ").append(JsonUtils.formatCount(commission))
              .append("，对方到账 ").append(JsonUtils.formatCount(countArrived));
        }
        secondary.setText(sb.toString());
        secondary.setTextSize(12);
        secondary.setTextColor(parseColor("#B0A8C0"));
        row.addView(secondary);

        // 无障碍：合并 primary + secondary 语义到 row.contentDescription（父容器整合）
        String primaryDescription = sent
                ? String.format(Locale.CHINA, "送给 %s：%s ×%s。", peer, itemName, JsonUtils.formatCount(countSent))
                : String.format(Locale.CHINA, "%s 送我：%s ×%s。", peer, itemName, JsonUtils.formatCount(countArrived));
        // The row announces the primary text followed by a full stop, then the secondary text.
        // Both child views are excluded from accessibility, so a screen reader reads each row once
        // as a single item.
        row.setContentDescription(primaryDescription + sb.toString());
        row.setFocusable(true);
        primary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        secondary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        listContainer.addView(row);
    }

    /**
     * Converts using the screen density and truncates the result. For example, 12dp at density 2.0
     * gives 24px.
     */
    private int dpToPx(int dp) {
        return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Expands three-digit shorthand before calling Color.parseColor, which accepts only 6- or
     * 8-digit forms. For example, "#abc" becomes "#aabbcc". Null or malformed input falls back to
     * opaque grey.
     */
    private int parseColor(String hex) {
        try {
            if (hex != null && hex.startsWith("#") && hex.length() == 4) {
                char r = hex.charAt(1), g = hex.charAt(2), b = hex.charAt(3);
                hex = "#" + r + r + g + g + b + b;
            }
            return Color.parseColor(hex);
        } catch (Exception e) {
            return 0xFF888888;
        }
    }
}
