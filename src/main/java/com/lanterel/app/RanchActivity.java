/*
 * Shows a ranch menu whose first row summarises the level and experience fetched from the server,
 * while the other rows open detail screens. Each onResume requests the state with the stored auth
 * header. On success the summary row is replaced and the adapter refreshed; on failure a toast is
 * shown. Clicks on rows other than the summary require a non-empty session token.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RanchActivity extends AppCompatActivity {
    private TextView titleView;
    private RecyclerView recyclerView;
    private ListBinder adapter;
    private List<LotteryItem> items;

    private ApiService apiService;
    private String sessionToken;

    /**
     * Shown until the first state response arrives, and used again as defaults for missing JSON
     * fields.
     */
    private int ranchLevel = 1;
    private int xp = 0;
    private int xpToNextLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.resourceIdP);

        titleView = findViewById(ResourceIds.resourceId2131363580);
        titleView.setVisibility(View.GONE);
        ((TextView) findViewById(ResourceIds.resourceId2131363675)).setText("我的牧场");
        recyclerView = findViewById(ResourceIds.resourceId2131362751);

        // Read once in onCreate; each resume and click reuses this value.
        sessionToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        items = new ArrayList<>();
        // Row 0 is the summary, built with the extra true flag; it is replaced in place after each
        // state load.
        items.add(new LotteryItem(buildSummaryText(), "level", true));
        items.add(new LotteryItem("我的栏位", "animals"));
        items.add(new LotteryItem("串门（偷取/帮忙）", "visit"));
        items.add(new LotteryItem("被偷记录", "records"));
        items.add(new LotteryItem("守护犬", "pet"));
        adapter = ListBinder.attach(recyclerView, items, (pos, it) -> onItemClick(pos, it));

        findViewById(ResourceIds.resourceId2131361924).setOnClickListener(v -> onBackClick(v));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so values changed on the detail screens show on return.
        loadRanchState();
    }

    private void onItemClick(int pos, LotteryItem item) {
        // The summary row at position 0 opens nothing.
        if (pos == 0) return;
        if (sessionToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        Intent intent;
        if ("animals".equals(item.key)) intent = new Intent(this, RanchAnimalsActivity.class);
        else if ("visit".equals(item.key)) {
            intent = new Intent(this, HomeVisitActivity.class);
            intent.putExtra("mode", "ranch");
        }
        else if ("records".equals(item.key)) intent = new Intent(this, RanchStealRecordsActivity.class);
        else intent = new Intent(this, RanchPetActivity.class);
        startActivity(intent);
    }

    private void onBackClick(View v) { finish(); }

    private String buildSummaryText() {
        return "当前牧场等级" + ranchLevel + "级，经验 " + xp + "，升级所需经验" + xpToNextLevel;
    }

    private void loadRanchState() {
        apiService.ranchState(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Responses that arrive after the activity is finishing or destroyed are ignored.
                // An unsuccessful response or a null body leaves the old values with no message.
                if (!isFinishing() && !isDestroyed() && response.isSuccessful() && response.body() != null) {
                    JsonObject root = JsonUtils.getDataObject(response.body());
                    ranchLevel = JsonUtils.getIntOrDefault(root, "ranch_level", 1);
                    xp = JsonUtils.getIntOrDefault(root, "xp", 0);
                    xpToNextLevel = JsonUtils.getIntOrDefault(root, "xp_next", 0);

                    if (items != null && items.size() > 0) {
                        // Replaces the summary row with a freshly built one, then redraws the
                        // whole list.
                        items.set(0, new LotteryItem(buildSummaryText(), "level", true));
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) { ToastUtil.showToast(RanchActivity.this, "牧场信息加载失败，请稍后重试"); }
            }
        });
    }
}
