/*
 * Shows the farm menu screen: a status row followed by four entries that each open another screen.
 * Each time the screen resumes, and only if an auth header could be built, it fetches the farm
 * plots. It reads level and experience from the response and rewrites the status row in place. The
 * level, xp and xpNext fields are shared between the network callback and buildStatusText, and the
 * list passed to the adapter is mutated directly.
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

public class FarmActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextItemAdapter adapter;
    /**
     * Index 0 always holds the status row, which loadPlots replaces; the other rows are fixed at
     * creation.
     */
    private List<LotteryItem> items;
    private ApiService api;
    private String token;
    private int level = 1;
    private int xp = 0;
    private int xpNext = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farm);

        emptyView = findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tvTitle)).setText("我的农场");
        recyclerView = findViewById(R.id.recyclerView);
        // An empty header makes onResume skip the network load, so the status row keeps its
        // defaults.
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        items = new ArrayList<>();
        // Built before any fetch, so it first reads the defaults: level 1, xp 0, xpNext 0.
        items.add(new LotteryItem(buildStatusText(), "level", true));
        items.add(new LotteryItem("我的土地", "land"));
        items.add(new LotteryItem("串门（偷取/帮忙）", "steal"));
        items.add(new LotteryItem("被偷记录", "visit"));
        items.add(new LotteryItem("守护犬", "pet"));

        adapter = TextItemAdapter.attach(recyclerView, items, this::onItemClick);

        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
    }

    private void onItemClick(int position, LotteryItem item) {
        // The status row at position 0 is not navigable.
        if (position == 0) {
            return;
        }
        Intent intent;
        if ("land".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.LandActivity.class);
        } else if ("steal".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.HomeVisitActivity.class);
            intent.putExtra("mode", "farm");
        } else if ("visit".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.VisitRecordActivity.class);
        } else {
            intent = new Intent(this, com.lanterel.app.PetActivity.class);
        }
        startActivity(intent);
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The load runs on every resume, so the status row refreshes after returning from a child
        // screen.
        if (!token.isEmpty()) {
            loadPlots();
        }
    }

    private void loadPlots() {
        Call<JsonObject> call = api.farmPlots(token);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null) return;
                JsonObject root = response.body();
                JsonObject data = JsonUtils.getDataObject(root);
                // Level data may sit directly under data or inside a nested "farm" object; the
                // nested one wins when present.
                if (data.has("farm") && data.get("farm").isJsonObject()) {
                    data = data.getAsJsonObject("farm");
                }
                // Missing fields fall back to 1, 0 and 0, the same values the fields start with.
                level = JsonUtils.getIntOrDefault(data, "level", 1);
                xp = JsonUtils.getIntOrDefault(data, "xp", 0);
                xpNext = JsonUtils.getIntOrDefault(data, "xp_next", 0);
                if (items != null && items.size() > 0) {
                    // Replaces the status row with a new object rather than editing it, then
                    // redraws the whole list.
                    items.set(0, new LotteryItem(buildStatusText(), "level", true));
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure the status row keeps its previous values, and no message is shown.
                if (isFinishing() || isDestroyed()) return;
            }
        });
    }

    private String buildStatusText() {
        // For example, level 3, xp 40 and xpNext 100 give "当前农场等级3级，经验 40，升级所需经验100".
        return "当前农场等级" + level + "级，经验 " + xp + "，升级所需经验" + xpNext;
    }

}
