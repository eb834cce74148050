/*
 * Lists past tower champions fetched from the server, with one multi-line row per settled day. The
 * champions list is the adapter's backing store, so each response clears and refills it in place
 * and then notifies the adapter. A separate empty-state view shows the layout's default wording, a
 * server error or a network error, and is hidden when rows exist. Loading runs on create and again
 * on each resume while a login token exists.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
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
 * 昊天塔冠军记录。
 */
public class TowerChampionActivity extends AppCompatActivity {
    private String token;
    private ApiService api;
    private ListView championList;
    private TextView emptyText;
    /**
     * Taken from the layout at startup, so the default wording can be put back after an error
     * message has overwritten the same view.
     */
    private CharSequence emptyDefaultText;
    /**
     * Final and shared with the adapter: the code changes it in place, which keeps it the same
     * list the adapter displays.
     */
    private final List<String> champions = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tower_champion);

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        championList = findViewById(R.id.tower_champion_list);
        emptyText = findViewById(R.id.tower_champion_empty);
        emptyDefaultText = emptyText.getText();

        findViewById(R.id.common_back_btn).setOnClickListener(this::onBackClick);

        // ArrayAdapter is given no field id, so it binds each string straight into row_record,
        // which it expects to be a TextView.
        adapter = new ArrayAdapter<>(this, R.layout.row_record, champions);
        championList.setAdapter(adapter);

        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        loadChampions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!token.isEmpty()) {
            loadChampions();
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private void loadChampions() {
        api.towerAllRecords(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                // The list is cleared before the success check, so a failed reload shows the error
                // without stale rows.
                champions.clear();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    emptyText.setText("记录加载失败：" + JsonUtils.parseErrorMessage(body));
                    emptyText.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                // A missing or non-array champions field is treated as empty, which brings back
                // the default empty text.
                JsonArray arr = data.has("champions") && data.get("champions").isJsonArray()
                        ? data.getAsJsonArray("champions") : new JsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject it = arr.get(i).getAsJsonObject();
                    String date = JsonUtils.getStringField(it, "settle_date");
                    String name = JsonUtils.getStringField(it, "winner_name");
                    int spent = JsonUtils.getInt(it, "winner_spent");
                    int reward = JsonUtils.getInt(it, "reward");
                    int best = JsonUtils.getInt(it, "max_tower");
                    // An empty or null winner name shows as "无". The reward part is added only
                    // when reward is above 0, so a reward of 0 leaves the line going straight from
                    // spent silver to tower height.
                    String line = JsonUtils.formatRelativeDate(date) + "\n冠军 "
                            + (name != null && !name.isEmpty() ? name : "无")
                            + " 消耗银两" + JsonUtils.toChineseNumber(spent) + " 两"
                            + (reward > 0 ? "（奖励" + JsonUtils.toChineseNumber(reward) + "两）" : "")
                            + "，塔层 " + JsonUtils.toChineseNumber(best);
                    champions.add(line);
                }
                if (champions.isEmpty()) {
                    emptyText.setText(emptyDefaultText);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A network failure also empties the list, and the error text takes its place.
                champions.clear();
                emptyText.setText("网络错误：" + t.getMessage());
                emptyText.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
