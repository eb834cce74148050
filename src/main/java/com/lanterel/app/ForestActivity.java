/*
 * Shows the forest menu screen, which has the same structure as the farm screen but talks to
 * forest endpoints. On each resume with a non-empty auth header, it fetches plots and rewrites the
 * status row at index 0 from level and xp fields. Most rows open zone screens and pass "zone" and
 * "tag" extras. The events row instead fetches an event list and shows it in a dialog, falling
 * back to a default hint when the list is empty.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForestActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextItemAdapter adapter;
    private List<LotteryItem> items;
    private ApiService api;
    private String token;
    private int level = 1;
    private int xp = 0;
    private int xpNext = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the farm layout; only the title and rows differ.
        setContentView(R.layout.activity_farm);

        emptyView = findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tvTitle)).setText("我的林场");
        recyclerView = findViewById(R.id.recyclerView);
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        items = new ArrayList<>();
        items.add(new LotteryItem(buildStatusText(), "level", true));
        items.add(new LotteryItem("我的林地", "land"));
        items.add(new LotteryItem("串门偷菜", "steal"));
        items.add(new LotteryItem("拜访记录", "visit"));
        items.add(new LotteryItem("守护精灵", "pet"));
        // The only row that opens no screen; its click triggers loadEvents.
        items.add(new LotteryItem("林场事件记录", "events"));

        adapter = TextItemAdapter.attach(recyclerView, items, this::onItemClick);

        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
    }

    private void onItemClick(int position, LotteryItem item) {
        if (position == 0) {
            return;
        }
        // Handled before the Intent is built because this row stays on the current screen.
        if ("events".equals(item.key)) {
            loadEvents();
            return;
        }
        Intent intent;
        if ("land".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.LandActivity.class);
            // The "zone" extra selects forest data in the shared land screen.
            intent.putExtra("zone", "forest");
        } else if ("steal".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.ZoneStealActivity.class);
            intent.putExtra("zone", "forest");
            intent.putExtra("tag", "林场");
        } else if ("visit".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.ZoneVisitRecordActivity.class);
            intent.putExtra("zone", "forest");
            intent.putExtra("tag", "林场");
        } else {
            intent = new Intent(this, com.lanterel.app.ZonePetActivity.class);
            intent.putExtra("zone", "forest");
            intent.putExtra("tag", "林场");
        }
        startActivity(intent);
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!token.isEmpty()) {
            loadPlots();
        }
    }

    private void loadPlots() {
        // The endpoint is given as a relative path to the generic zoneGet call rather than a
        // dedicated method.
        Call<JsonObject> call = api.zoneGet("api/forest/plots", token);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null) return;
                JsonObject root = response.body();
                JsonObject data = JsonUtils.getDataObject(root);
                // Unwraps an optional nested "forest" object; otherwise fields are read from data
                // itself.
                if (data.has("forest") && data.get("forest").isJsonObject()) {
                    data = data.getAsJsonObject("forest");
                }
                level = JsonUtils.getIntOrDefault(data, "level", 1);
                xp = JsonUtils.getIntOrDefault(data, "xp", 0);
                xpNext = JsonUtils.getIntOrDefault(data, "xp_next", 0);
                if (items != null && items.size() > 0) {
                    // Rebuilds row 0 with the new values and refreshes the whole list.
                    items.set(0, new LotteryItem(buildStatusText(), "level", true));
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure the status row is left unchanged.
                if (isFinishing() || isDestroyed()) return;
            }
        });
    }

    private String buildStatusText() {
        // For example, level 2, xp 15 and xpNext 50 give "当前林场等级2级，经验 15，升级所需经验50".
        return "当前林场等级" + level + "级，经验 " + xp + "，升级所需经验" + xpNext;
    }

    /**
     * Fetches recent forest events and shows them in a modal dialog; any failure shows a short
     * toast instead.
     */
    private void loadEvents() {
        Call<JsonObject> call = api.zoneGet("api/forest/events", token);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null) {
                    showMessage("网络异常，请稍后再试");
                    return;
                }
                JsonObject root = response.body();
                List<String> messages = new ArrayList<>();
                // Only a "data" array is read. Elements that are not objects, and objects with an
                // empty "message", are skipped.
                if (root.has("data") && root.get("data").isJsonArray()) {
                    for (JsonElement element : root.getAsJsonArray("data")) {
                        if (!element.isJsonObject()) continue;
                        JsonObject obj = element.getAsJsonObject();
                        String msg = JsonUtils.getStringField(obj, "message");
                        if (!msg.isEmpty()) {
                            messages.add(msg);
                        }
                    }
                }
                String text;
                if (messages.isEmpty()) {
                    // With no event messages, the top-level message is shown. An empty message or
                    // the generic "获取成功" text is replaced by a hint about how events appear.
                    text = JsonUtils.getStringField(root, "message");
                    if (text.isEmpty() || "获取成功".equals(text)) {
                        text = "最近没有林场事件。种下树苗后，林场会随机出现春雨、山参、干旱等事件";
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < messages.size(); i++) {
                        // Numbers the lines from 1; ["春雨", "干旱"] becomes "1. 春雨\n2. 干旱\n", and
                        // trim drops the final newline.
                        sb.append(i + 1).append(". ").append(messages.get(i)).append("\n");
                    }
                    text = sb.toString().trim();
                }
                // This is reached only after the finishing and destroyed check above, so the
                // dialog is not built for a closing activity.
                new androidx.appcompat.app.AlertDialog.Builder(ForestActivity.this)
                        .setTitle("林场事件记录")
                        .setMessage(text)
                        .setPositiveButton("关闭", null)
                        .show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showMessage("网络异常，请稍后再试");
            }
        });
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
