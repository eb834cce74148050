/*
 * Shows the recent system draw results for one betting hall game and coin type, read from intent
 * extras with fallbacks. onCreate fixes the game, coin type, auth header and views once. Every
 * onResume then calls loadRecords, whose Retrofit callback hands the round data to showRecords or
 * a message to showError, and both of these clear the list before filling it. describeResult turns
 * one draw's result object into text, choosing the format by game key, and is static and public so
 * it works without an activity instance.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HallRecordsActivity extends AppCompatActivity {
    /**
     * Indexed by the values in lightFruitIndex, so these 8 entries make 0 to 7 the only usable
     * indices.
     */
    private static final String[] fruitNames = {"苹果", "橘子", "芒果", "铃铛", "西瓜", "双星", "七七", "总机"};
    // Maps each light position to an index into fruitNames; -1 means no fruit at that light.
    private static final int[] lightFruitIndex = {-1, 1, 4, 7, 7, 0, 2, 5, 5, -1, 0, 1, 1, 4, 6, 6, 0, 2, 2, 5, 5, -1, 0, 4, -1};

    /**
     * Chooses both the request path and the describeResult branch, and falls back to zodiac when
     * the extra is missing or empty.
     */
    private String gameKey;
    private String coinType;
    private String userToken;
    private ApiService apiService;
    private LinearLayout historyContainer;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hall_records);
        gameKey = getIntent().getStringExtra("game");
        if (TextUtils.isEmpty(gameKey)) {
            gameKey = "zodiac";
        }
        coinType = getIntent().getStringExtra("coin_type");
        if (TextUtils.isEmpty(coinType)) {
            coinType = "silver";
        }
        String gameName = getIntent().getStringExtra("game_name");
        if (TextUtils.isEmpty(gameName)) {
            gameName = "大厅";
        }
        // Computed once here and reused by every loadRecords call.
        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);
        historyContainer = findViewById(R.id.historyList);
        titleView = findViewById(R.id.roomTitle);
        titleView.setText(gameName + " · 系统开奖记录");
        findViewById(R.id.btnBack).setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume refreshes the list each time the user comes back to this screen.
        loadRecords();
    }

    private void loadRecords() {
        // For example, game turntable with coin type silver requests
        // api/bethall/turntable/round?coin_type=silver.
        apiService.zoneGet("api/bethall/" + gameKey + "/round?coin_type=" + coinType, userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The callback can arrive after the user has left, and skipping it then avoids
                // touching the views of a finishing or destroyed activity.
                if (!isFinishing() && !isDestroyed()) {
                    JsonObject body = response.body();
                    if (response.isSuccessful() && body != null && JsonUtils.isSuccess(body)) {
                        showRecords(JsonUtils.getDataObject(body));
                    } else if (body != null) {
                        showError(JsonUtils.parseErrorMessage(body));
                    } else {
                        showError("加载开奖记录失败，请稍后再试");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    showError("网络错误，加载开奖记录失败");
                }
            }
        });
    }

    private TextView createRecordView(String text, int color) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(17.0F);
        textView.setTextColor(color);
        textView.setPadding(0, 16, 0, 16);
        textView.setFocusable(true);
        return textView;
    }

    private void showRecords(JsonObject data) {
        // Clearing first keeps repeated loads from stacking old rows under new ones.
        historyContainer.removeAllViews();
        JsonArray history = data.has("history") && data.get("history").isJsonArray() ? data.getAsJsonArray("history") : null;
        if (history == null || history.size() == 0) {
            historyContainer.addView(createRecordView("暂无开奖记录", -4473925));
            return;
        }
        int shownCount = 0;
        // Stops after 10 shown rows. Entries with a missing or null result are skipped and do not
        // count, so more than 10 entries may be scanned.
        for (int i = 0; i < history.size() && shownCount < 10; i++) {
            JsonObject item = history.get(i).getAsJsonObject();
            if (item.has("result") && !item.get("result").isJsonNull()) {
                int round = JsonUtils.getInt(item, "round_no");
                String time = JsonUtils.getStringField(item, "time");
                String result = describeResult(gameKey, item.getAsJsonObject("result"));
                historyContainer.addView(createRecordView("第" + round + "期（" + time + "）：开出" + result, -2236963));
                shownCount++;
            }
        }
        // Reached when history had entries but none of them carried a result, and it gives the
        // same placeholder as an empty list.
        if (shownCount == 0) {
            historyContainer.addView(createRecordView("暂无开奖记录", -4473925));
        }
    }

    private void showError(String message) {
        historyContainer.removeAllViews();
        // A null or empty message falls back to the default failure text.
        historyContainer.addView(createRecordView(TextUtils.isEmpty(message) ? "加载开奖记录失败" : message, -18611));
    }

    public static String describeResult(String game, JsonObject result) {
        if (result == null) {
            return "";
        }
        if ("zodiac".equals(game)) {
            return "五行" + JsonUtils.getStringField(result, "element") + "生肖" + JsonUtils.getStringField(result, "zodiac");
        } else if ("turntable".equals(game)) {
            int zone = JsonUtils.getInt(result, "zone");
            String[] zoneNames = {"红", "黄", "绿", "蓝", "紫"};
            // For example, zone 2 gives the third name plus 区, while zone 7 or -1 is out of range
            // and gives 第7区 or 第-1区.
            String zoneName = zone >= 0 && zone < zoneNames.length ? zoneNames[zone] : "第" + zone;
            return zoneName + "区";
        } else {
            // Any game key other than zodiac or turntable, including null, is read as a light
            // index.
            int light = JsonUtils.getInt(result, "light");
            // Index 0 is excluded, so light 0 and any value of 25 or more fall through to the
            // plain label. For example, light 3 maps to index 7 and yields the eighth fruit name
            // with （第3灯）, while light 9 maps to -1 and yields 第9灯.
            if (light >= 1 && light < lightFruitIndex.length) {
                int fruitIndex = lightFruitIndex[light];
                if (fruitIndex >= 0 && fruitIndex < fruitNames.length) {
                    return fruitNames[fruitIndex] + "（第" + light + "灯）";
                }
            }
            return "第" + light + "灯";
        }
    }
}
