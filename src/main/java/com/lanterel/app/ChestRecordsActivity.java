/*
 * Shows a paged list of chest blind-box records fetched from a server API. onCreate wires the
 * views and buttons, reads the auth header and, only when it is non-empty, requests page one.
 * loadPage clamps the target page, uses the loading flag to block overlapping requests, and
 * enqueues a call for 20 rows. A successful response goes to showRecords, which updates page and
 * totalPages, refills the shared items list with numbered lines from formatRecord, refreshes the
 * adapter and sets the prev/next buttons.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

public class ChestRecordsActivity extends AppCompatActivity {
    /**
     * Holds the page number the server reported, not the one requested, so prev and next step from
     * the last page actually shown.
     */
    private int page = 1;
    /**
     * Starts at 1 so the first call, loadPage(1), passes the upper clamp.
     */
    private int totalPages = 1;
    /**
     * Set before each request and cleared in both callbacks, so a click during a request is
     * dropped rather than queued.
     */
    private boolean loading = false;
    private String token;
    private ApiService apiService;
    /**
     * The adapter receives this same list, so showRecords clears and refills it in place and then
     * notifies the adapter.
     */
    private final List<String> items = new ArrayList<>();

    private TextView summaryView;
    private RecyclerView recordsView;
    private Button prevButton;
    private Button nextButton;
    private ItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chest_records);

        TextView title = findViewById(R.id.rsText);
        title.setText("盲盒记录");


        summaryView = findViewById(R.id.rsText2);
        recordsView = findViewById(R.id.rsRecords);
        prevButton = findViewById(R.id.rsPrev);
        nextButton = findViewById(R.id.rsNext);

        token = JsonUtils.buildAuthHeader(this);

        apiService = ApiClient.get().create(ApiService.class);
        adapter = ItemAdapter.attachTo(recordsView, items);

        findViewById(R.id.rsBack).setOnClickListener(this::onBackClicked);
        prevButton.setOnClickListener(this::onPrevClicked);
        nextButton.setOnClickListener(v -> loadPage(page + 1));

        // The listeners are already wired when this check runs; with no token the activity closes
        // without sending any request.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        loadPage(1);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onPrevClicked(View view) {
        loadPage(page - 1);
    }


    private String formatRecord(JsonObject row) {
        String presetName = JsonUtils.getStringField(row, "name");
        if (presetName.isEmpty()) presetName = "宝箱盲盒";
        String sourceText = JsonUtils.getStringField(row, "source_text");
        if (sourceText.isEmpty()) sourceText = "官方赠送";
        String coinName = JsonUtils.getStringField(row, "coin_name");
        if (coinName.isEmpty()) coinName = "银两";
        long baseAmount = JsonUtils.getLongOrDefault(row, "amount", 0L);
        long openAmount = JsonUtils.getLongOrDefault(row, "open_amount", 0L);
        int floatEnabled = JsonUtils.getInt(row, "float_percent");
        // Missing range bounds fall back to the base amount, so a floating row without bounds
        // shows the base value at both ends.
        long rangeLow = JsonUtils.getLongOrDefault(row, "range_low", baseAmount);
        long rangeHigh = JsonUtils.getLongOrDefault(row, "range_high", baseAmount);

        StringBuilder builder = new StringBuilder();
        builder.append(presetName).append("，").append(sourceText).append("，").append(coinName)
                .append(" 基准 ").append(JsonUtils.toChineseNumber(baseAmount));
        // The random-range clause is added only when float_percent is positive; a zero or missing
        // value leaves it out.
        if (floatEnabled > 0) {
            builder.append("（开箱 ").append(JsonUtils.toChineseNumber(rangeLow))
                    .append(" 到 ").append(JsonUtils.toChineseNumber(rangeHigh))
                    .append(" 之间随机）");
        }
        // For example, amount 500 with open_amount 0 reports 500 as gained, while open_amount 320
        // reports 320.
        long gainAmount = openAmount > 0 ? openAmount : baseAmount;
        builder.append("，已开启，开出 ").append(coinName).append(" ").append(JsonUtils.toChineseNumber(gainAmount));
        String openTime = JsonUtils.getStringField(row, "open_time");
        if (!openTime.isEmpty()) builder.append("，开启于 ").append(openTime);
        return builder.toString();
    }

    private void loadPage(int targetPage) {
        if (loading) return;
        if (targetPage < 1) {
            targetPage = 1;
        }
        // For example, with totalPages 3 a request for page 5 becomes 3, and page 0 has already
        // become 1.
        if (totalPages > 0 && targetPage > totalPages) {
            targetPage = totalPages;
        }
        loading = true;
        summaryView.setText("加载中...");
        apiService.chestRecords(token, targetPage, 20).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The callback can arrive after the activity has started closing, so it returns
                // before touching any views.
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                JsonObject body = response.body();
                // A null body, for example from an HTTP error, or a non-success body keeps the
                // previous page and list; only the summary text changes.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    summaryView.setText("读取盲盒记录失败");
                    ToastUtil.showToast(ChestRecordsActivity.this, "读取盲盒记录失败：" + JsonUtils.parseErrorMessage(body));
                    return;
                }
                showRecords(JsonUtils.getDataObject(body));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                summaryView.setText("网络错误，请重试");
                ToastUtil.showToast(ChestRecordsActivity.this, "网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }
        });
    }

    private void showRecords(JsonObject data) {
        // A missing data object is treated as empty, so the defaults apply: page 1, one page, and
        // the empty-list message.
        if (data == null) {
            data = new JsonObject();
        }
        page = JsonUtils.getIntOrDefault(data, "page", 1);
        // Math.max keeps totalPages at least 1 even when the server sends 0 or a negative count.
        totalPages = Math.max(1, JsonUtils.getIntOrDefault(data, "total_pages", 1));
        // Numbering follows the server's start_index; for example, a start_index of 21 numbers the
        // rows 21, 22 and so on.
        int start = JsonUtils.getIntOrDefault(data, "start_index", 1);
        String summary = JsonUtils.getStringField(data, "summary");
        summaryView.setText(summary.isEmpty() ? "盲盒记录" : summary);

        List<JsonObject> rows = new ArrayList<>();
        if (data.has("list") && data.get("list").isJsonArray()) {
            JsonArray array = data.getAsJsonArray("list");
            for (int i = 0; i < array.size(); i++) {
                // Entries that are not objects are skipped and do not use up a number.
                if (array.get(i).isJsonObject()) {
                    rows.add(array.get(i).getAsJsonObject());
                }
            }
        }

        items.clear();

        if (rows.isEmpty()) {
            items.add("    还没有开启过宝箱盲盒");
        } else {
            for (JsonObject row : rows) {
                items.add("    " + start + "、" + formatRecord(row));
                start++;
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Both buttons follow the server's page count, so page 1 of 1 disables both.
        prevButton.setEnabled(page > 1);
        nextButton.setEnabled(page < totalPages);
    }
}
