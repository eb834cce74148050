/*
 * Shows recent draw records, one text row per period with its drawn number and draw time. onCreate
 * reads the auth header and attaches the records list to ItemAdapter. loadRecords fetches the
 * records asynchronously, and its callback refills the list in place, sets the empty-state text
 * and notifies the adapter. Without a token the screen closes before any request is made.
 */
package com.lanterel.app;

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
 * 时时彩开奖记录。
 */
public class SscWinsActivity extends AppCompatActivity {

    private ApiService api;
    private String token;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ItemAdapter adapter;
    /**
     * Passed to the adapter once, then only cleared and refilled, with each change followed by
     * notifyDataSetChanged.
     */
    private final List<String> records = new ArrayList<>();

    private void onBackClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numbers_list);

        ((TextView) findViewById(R.id.tv_title)).setText("时时彩开奖记录");
        findViewById(R.id.btn_refresh).setVisibility(View.GONE);

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        recyclerView = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.tv_empty);
        
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        adapter = ItemAdapter.attachTo(recyclerView, records);

        // The history call also sends the auth header, so when there is no header the screen
        // closes instead of making the request.
        if (token.isEmpty()) {
            ToastUtil.showToast(SscWinsActivity.this, "未登录，请先登录");
            finish();
            return;
        }
        loadRecords();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so records load again each time the screen returns to
        // the foreground.
        if (!token.isEmpty()) loadRecords();
    }

    private void loadRecords() {
        // The arguments 1 and 30 are fixed. Each load replaces the rows with the list from a
        // single response.
        api.sscHistory(token, 1, 30).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject o = r.body();
                // Cleared first so that both the success branch and the error branch start from an
                // empty list.
                records.clear();
                if (o != null && JsonUtils.isSuccess(o)) {
                    JsonObject data = JsonUtils.getDataObject(o);
                    JsonArray list = data.has("list") && data.get("list").isJsonArray()
                            ? data.getAsJsonArray("list") : new JsonArray();
                    for (int i = 0; i < list.size(); i++) {
                        JsonObject row = list.get(i).getAsJsonObject();
                        // Each record becomes one three-line string. An empty response list adds
                        // no rows and leads to the empty-state message below.
                        records.add("第 " + JsonUtils.getStringField(row, "period_no")
                                + " 期\n    开奖号码 " + JsonUtils.getStringField(row, "draw_num")
                                + "\n    开奖时间 " + JsonUtils.getStringField(row, "draw_time"));
                    }
                    if (records.isEmpty()) {
                        emptyView.setText("暂无开奖记录");
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    // A null body or a non-success reply lands here, and parseErrorMessage
                    // receives the body even when it is null.
                    emptyView.setText("加载失败：" + JsonUtils.parseErrorMessage(o));
                    emptyView.setVisibility(View.VISIBLE);
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                // Skipped for a closing activity, since its views may already be gone.
                if (isFinishing() || isDestroyed()) return;
                records.clear();
                emptyView.setText("网络错误：" + t.getMessage());
                emptyView.setVisibility(View.VISIBLE);
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }
}
