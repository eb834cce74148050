/*
 * Shows the orchard menu as a five-row list. Row 0 is a progress line built from level, xp and
 * xpNext, and the other four rows open zone screens with "orchard" as the zone extra. onCreate
 * fills the list with default progress and attaches the adapter. Each onResume with a non-empty
 * auth header fetches the plots asynchronously. The callback stores the returned level and
 * experience in the fields and then replaces row 0, so the text stays current after returning from
 * a sub-screen.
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

public class OrchardActivity extends AppCompatActivity {
    private RecyclerView listView;
    private TextItemAdapter adapter;
    private List<LotteryItem> items;

    private ApiService apiService;
    private String token;

    private TextView tipView;

    // 进度信息
    private int level = 1;
    /**
     * xp and xpNext start at 0 and level at 1, so the first row reads level 1 with 0 experience
     * until a response arrives.
     */
    private int xp = 0;
    private int xpNext = 0;

    /**
     * Taps on position 0, the progress row, are ignored. Any key other than land, steal or visit,
     * such as "pet", falls through to ZonePetActivity.
     */
    private void openZoneItem(int position, LotteryItem item) {
        if (position == 0) {
            return;
        }
        Intent intent;
        if ("land".equals(item.key)) {
            intent = new Intent(this, LandActivity.class);
            intent.putExtra("zone", "orchard");
        } else if ("steal".equals(item.key)) {
            intent = new Intent(this, ZoneStealActivity.class);
            intent.putExtra("zone", "orchard");
            intent.putExtra("tag", "果园");
        } else if ("visit".equals(item.key)) {
            intent = new Intent(this, ZoneVisitRecordActivity.class);
            intent.putExtra("zone", "orchard");
            intent.putExtra("tag", "果园");
        } else {
            intent = new Intent(this, ZonePetActivity.class);
            intent.putExtra("zone", "orchard");
            intent.putExtra("tag", "果园");
        }
        startActivity(intent);
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orchard);

        tipView = findViewById(R.id.action_tip);
        tipView.setVisibility(View.GONE);
        TextView titleView = findViewById(R.id.toolbar_title);
        titleView.setText("我的果园");

        listView = findViewById(R.id.list);

        // The header is built once here and reused by every later fetch in onResume.
        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        items = new ArrayList<>();
        items.add(new LotteryItem(buildProgressText(), "level", true));
        items.add(new LotteryItem("我的土地", "land"));
        items.add(new LotteryItem("串门偷菜", "steal"));
        items.add(new LotteryItem("拜访记录", "visit"));
        items.add(new LotteryItem("守护精灵", "pet"));

        adapter = TextItemAdapter.attach(listView, items, (pos, it) -> openZoneItem(pos, it));

        findViewById(R.id.btn_back).setOnClickListener(v -> onBackClicked(v));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With an empty header no request is sent, and the progress row keeps whatever values it
        // last showed.
        if (!token.isEmpty()) {
            loadPlots();
        }
    }

    private void loadPlots() {
        Call<com.google.gson.JsonObject> call = apiService.zoneGet("api/orchard/plots", token);
        call.enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> resp) {
                // The response can arrive after the activity has closed, so UI state is left
                // untouched in that case.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (!resp.isSuccessful() || resp.body() == null) {
                    return;
                }
                // The progress fields may be nested inside an "orchard" object or sit directly in
                // the data object, and both shapes are accepted.
                com.google.gson.JsonObject root = JsonUtils.getDataObject(resp.body());
                com.google.gson.JsonObject data = root;
                if (root.has("orchard") && root.get("orchard").isJsonObject()) {
                    data = root.getAsJsonObject("orchard");
                }
                // Any missing key falls back to a default, for example level 1, so a sparse
                // response resets the values instead of keeping the old ones.
                level = JsonUtils.getIntOrDefault(data, "level", 1);
                xp = JsonUtils.getIntOrDefault(data, "xp", 0);
                xpNext = JsonUtils.getIntOrDefault(data, "xp_next", 0);
                if (items != null && items.size() > 0) {
                    // Row 0 is swapped for a new item rather than edited in place, and the whole
                    // list is then refreshed.
                    items.set(0, new LotteryItem(buildProgressText(), "level", true));
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                // A failed request changes nothing, so the previously shown progress stays on
                // screen.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
            }
        });
    }

    /**
     * With level 3, xp 40 and xpNext 100, the text reads "当前果园等级3级，经验 40，升级所需经验100".
     */
    private String buildProgressText() {
        return "当前果园等级" + level + "级，经验 " + xp + "，升级所需经验" + xpNext;
    }
}
