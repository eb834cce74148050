package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 共享大地图（采集·斗法）：所有修仙玩家共用一张地图，可在各地之间往来、看到同处的修士、
 * 在此地采集（消耗行动点），并与同处的修士斗法。
 */
public class XiuxianWorldActivity extends AppCompatActivity {

    private ApiService apiService;
    private String userToken;
    private TextView headerView;        // 顶部：位置/灵力/灵石/行动点
    private TextView mainText;          // 主显示：此地介绍或操作结果
    private LinearLayout panel;         // 采集、斗法、前往、刷新、返回按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiuxian_world);
        setTitle("共享大地图（采集·斗法）");
        apiService = ApiClient.get().create(ApiService.class);
        userToken = JsonUtils.buildAuthHeader(this);
        headerView = findViewById(R.id.xiuxian_world_header);
        mainText = findViewById(R.id.xiuxian_world_text);
        panel = findViewById(R.id.xiuxian_world_panel);
        loadWorld(true);
    }

    /** 拉取地图；showPlace 为 true 时主显示换成此地的介绍与修士，否则保留上次的结果。 */
    private void loadWorld(final boolean showPlace) {
        enqueueRequest(apiService.xiuxianWorld(userToken), data -> render(data, showPlace));
    }

    private void render(JsonObject data, boolean showPlace) {
        String header = "当前位置：" + JsonUtils.getStringField(data, "place_name") + "　灵力 " + JsonUtils.getInt(data, "power")
                + "　灵石 " + JsonUtils.getInt(data, "spirit_stone") + "　行动点 " + JsonUtils.getInt(data, "action_points");
        headerView.setText(header);
        headerView.setContentDescription(header);
        panel.removeAllViews();
        addButton("在此采集" + JsonUtils.getStringField(data, "yield_name") + "（消耗 1 行动点）", v -> gather());
        StringBuilder here = new StringBuilder();
        for (JsonElement el : data.getAsJsonArray("players")) {
            JsonObject p = el.getAsJsonObject();
            String who = JsonUtils.getStringField(p, "username") + "（" + JsonUtils.getStringField(p, "realm_name")
                    + "　灵力 " + JsonUtils.getInt(p, "power") + "）";
            here.append(here.length() > 0 ? "、" : "").append(who);
            final int id = JsonUtils.getInt(p, "user_id");
            addButton("与" + who + "斗法", v -> duel(id));
        }
        for (JsonElement el : data.getAsJsonArray("places")) {
            JsonObject p = el.getAsJsonObject();
            final int id = JsonUtils.getInt(p, "id");
            if (id != JsonUtils.getInt(data, "place_id")) {
                addButton("前往" + JsonUtils.getStringField(p, "name") + "（产" + JsonUtils.getStringField(p, "yield_name")
                        + "，" + JsonUtils.getInt(p, "players") + " 人）", v -> move(id));
            }
        }
        addButton("刷新此地", v -> loadWorld(true));
        addButton("返回", v -> finish());
        if (showPlace) {
            showMessageText(JsonUtils.getStringField(data, "place_name") + "：" + JsonUtils.getStringField(data, "desc") + "\n"
                    + (here.length() == 0 ? "此地暂无其他修士" : "此地修士：" + here));
        }
    }

    private void move(int placeId) {
        JsonObject req = new JsonObject();
        req.addProperty("place_id", placeId);
        enqueueRequest(apiService.xiuxianWorldMove(userToken, req), data -> render(data, true));
    }

    private void gather() {
        enqueueRequest(apiService.xiuxianWorldGather(userToken, new JsonObject()), this::showResult);
    }

    private void duel(int targetId) {
        JsonObject req = new JsonObject();
        req.addProperty("target_id", targetId);
        enqueueRequest(apiService.xiuxianWorldDuel(userToken, req), this::showResult);
    }

    /** 结果：文本 + 斗法分 + 变化 + 剩余行动点，随后刷新顶部与按钮。 */
    private void showResult(JsonObject data) {
        StringBuilder sb = new StringBuilder(JsonUtils.getStringField(data, "text"));
        String content = JsonUtils.getStringField(data, "content");
        if (!content.isEmpty()) {
            sb.append("\n").append(content);
        }
        for (JsonElement el : data.getAsJsonArray("effect_cn")) {
            int delta = JsonUtils.getInt(el.getAsJsonObject(), "delta");
            sb.append("\n变化：").append(JsonUtils.getStringField(el.getAsJsonObject(), "name")).append(delta < 0 ? " " : " +").append(delta);
        }
        sb.append("\n剩余行动点：").append(JsonUtils.getInt(data, "action_points"));
        showMessageText(sb.toString());
        loadWorld(false);
    }

    private void addButton(String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setContentDescription(text);
        b.setAllCaps(false);
        b.setOnClickListener(listener);
        panel.addView(b);
    }

    private void showMessageText(String message) {
        mainText.setText(message);
        mainText.setContentDescription(message);
        mainText.announceForAccessibility(message);
    }

    private interface ObjectCallback {
        void onResult(JsonObject data);
    }

    /** 发起请求：成功时把 data 交给回调，失败时在主显示与提示中给出原因。 */
    private void enqueueRequest(Call<JsonObject> call, final ObjectCallback callback) {
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = resp.body();
                if (resp.isSuccessful() && body != null && JsonUtils.isSuccess(body)) {
                    callback.onResult(JsonUtils.getData(body));
                    return;
                }
                String msg = JsonUtils.getResponseErrorMessage(resp);
                showMessageText(msg);
                ToastUtil.showToastWithAnnounce(XiuxianWorldActivity.this, msg, false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    showMessageText("网络错误：" + (t.getMessage() == null ? "" : t.getMessage()));
                }
            }
        });
    }
}
