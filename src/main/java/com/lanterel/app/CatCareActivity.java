/*
 * Shows a cat's stats and sends care or outing actions to the server, refreshing the stats after
 * each reply. loadCatInfo fetches the cat, writes a summary into statusView and resets the last*
 * baseline fields. Each button posts a care or outing request, and its ActionCallback toasts the
 * server message with per-stat deltas against that baseline, plays a sound on success, then calls
 * loadCatInfo again. Every callback returns early once the activity is finishing or destroyed.
 * onCreate sets token and apiService before any request and closes the screen when token is empty.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CatCareActivity extends AppCompatActivity {

    private ApiService apiService;
    /**
     * Auth header value from JsonUtils.buildAuthHeader, passed to every request; an empty value
     * makes onCreate finish and onResume skip loading.
     */
    private String     token;
    private TextView   statusView;

    // Track previous stats for delta display
    private int lastMood   = 0;
    private int lastHealth = 0;
    private int lastClean  = 0;

    /**
     * Appends one delta per stat measured against the stored baseline, then moves the baseline to
     * the new values, so the next action's deltas start from here; e.g. lastMood 40 and a new mood
     * of 55 give "心情+15→55 ".
     */
    private String buildStatusText(String baseInfo, com.google.gson.JsonObject cat) {
        int m = JsonUtils.getInt(cat, "mood");
        int h = JsonUtils.getInt(cat, "health");
        int c = JsonUtils.getInt(cat, "clean");
        StringBuilder sb = new StringBuilder(baseInfo);
        sb.append("\n");
        sb.append(formatDelta("心情", lastMood, m));
        sb.append(formatDelta("健康", lastHealth, h));
        sb.append(formatDelta("清洁", lastClean, c));
        lastMood   = m;
        lastHealth = h;
        lastClean  = c;
        return sb.toString();
    }

    /**
     * The "+" sign is added only for positive diffs because %d already prints the minus; e.g.
     * before 70, after 62 gives "健康-8→62 ". The trailing space keeps the three entries apart on
     * one line.
     */
    private String formatDelta(String label, int before, int after) {
        int diff = after - before;
        if (diff == 0) return String.format(Locale.CHINA, "%s%d（不变） ", label, after);
        String sign = diff > 0 ? "+" : "";
        return String.format(Locale.CHINA, "%s%s%d→%d ", label, sign, diff, after);
    }

    private void sendCareAction(String action) {
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        // The label "养护" is used in failure toasts, and the type "care" selects the care sound
        // table in performAction.
        apiService.catCare(token, body).enqueue(
                new ActionCallback("养护", "care", action));
    }

    private void sendOutingAction(String outingType) {
        JsonObject body = new JsonObject();
        body.addProperty("outing_type", outingType);
        // Outings send their kind under "outing_type"; the type "outing" sends performAction to
        // its second switch.
        apiService.catOuting(token, body).enqueue(
                new ActionCallback("外出", "outing", outingType));
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onRefreshClicked(View view) {
        loadCatInfo();
    }

    private void onOutingPlayClicked(View view) {
        sendOutingAction("play");
    }

    private void onCarePlayClicked(View view) {
        sendCareAction("play");
    }

    private void onFeedClicked(View view) {
        sendCareAction("feed");
    }

    private void onWaterClicked(View view) {
        sendCareAction("water");
    }

    private void onWorkClicked(View view) {
        sendOutingAction("work");
    }

    /**
     * Shared by care and outing requests; label, type and action only change the failure toast
     * text and which sound is played.
     */
    private class ActionCallback implements Callback<JsonObject> {
        private final String label;
        private final String type;
        private final String action;

        ActionCallback(String label, String type, String action) {
            this.label = label;
            this.type = type;
            this.action = action;
        }

        @Override
        public void onResponse(@NonNull Call<JsonObject> call,
                               @NonNull Response<JsonObject> resp) {
            // A reply can arrive after the user has left, and touching views or toasting then
            // would act on a dead screen.
            if (isFinishing() || isDestroyed()) return;
            JsonObject body = resp.body();
            if (body != null && JsonUtils.isSuccess(body)) {
                JsonObject data = JsonUtils.getDataObject(body);
                // A missing or non-object "cat" gives null, so the toast then shows only the
                // server message, without deltas.
                JsonObject cat = data.has("cat") && data.get("cat").isJsonObject()
                        ? data.getAsJsonObject("cat") : null;
                // The server's message text serves as the first line of the success toast.
                String msg = JsonUtils.parseErrorMessage(body);
                String display = cat != null
                        ? buildStatusText(msg, cat)
                        : msg;
                ToastUtil.showToast(CatCareActivity.this, display);
                // The sound plays only on a successful reply.
                performAction(type, action);
            } else {
                ToastUtil.showToast(CatCareActivity.this, JsonUtils.getResponseErrorMessage(resp));
            }
            // Reloads after both success and error replies, so the status line matches the server
            // even when an action was rejected; transport failures in onFailure do not reload.
            loadCatInfo();
        }

        @Override
        public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
            if (isFinishing() || isDestroyed()) return;
            // Network failure only toasts; the status text is left as it was.
            ToastUtil.showToast(CatCareActivity.this, label + "失败：" + t.getMessage());
        }
    }

    private void loadCatInfo() {
        // The placeholder stays until the reply replaces it with the summary or an error message.
        statusView.setText("加载中…");
        apiService.catInfo(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call,
                                   @NonNull Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = resp.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("加载失败：" + JsonUtils.getResponseErrorMessage(resp));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                JsonObject cat  = data.has("cat") && data.get("cat").isJsonObject()
                        ? data.getAsJsonObject("cat") : new JsonObject();
                String name    = JsonUtils.getStringField(cat, "name");
                int mood   = JsonUtils.getInt(cat, "mood");
                int health = JsonUtils.getInt(cat, "health");
                int clean  = JsonUtils.getInt(cat, "clean");
                // Initialise deltas baseline
                lastMood   = mood;
                lastHealth = health;
                lastClean  = clean;

                // A positive illness_state adds a line naming the illness via illness_label.
                int illness = JsonUtils.getInt(cat, "illness_state");
                String illLabel = JsonUtils.getStringField(cat, "illness_label");
                boolean outingUsed = JsonUtils.getBoolean(data, "outing_used_today");

                // The separator after the name is a full-width space.
                String base = String.format(Locale.CHINA,
                        "%s　心情%d 健康%d 清洁%d", name, mood, health, clean);
                if (illness > 0) {
                    base = base + String.format(Locale.CHINA, "\n生病（%s）", illLabel);
                }
                // outing_used_today is read from data, not from the cat object.
                base = base + (outingUsed ? "\n今日已外出" : "\n今日可外出");
                statusView.setText(base);
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Maps the request kind and action to a sound. Any type other than "care" uses the outing
     * table, so "play" gives crowd for care but ding for outing; unknown actions play nothing.
     */
    private void performAction(String type, String action) {
        SoundManager sm = SoundManager.getInstance(this);
        if (type.equals("care")) {
            switch (action) {
                case "play":  sm.playCrowd();   break;
                case "feed":  sm.playClick();   break;
                case "water": sm.playThud();    break;
                case "bath":  sm.playThud();    break;
                case "brush": sm.playSwap();    break;
                case "sleep": sm.playPulse();   break;
                case "talk":  sm.playCrowd();   break;
            }
        } else {
            switch (action) {
                case "work": sm.playRing();  break;
                case "fish": sm.playTap();   break;
                case "play": sm.playDing();  break;
            }
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_care);

        statusView = findViewById(R.id.tv_cat_status);
        token      = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        // Returning here leaves every button without a listener and skips the first load.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        findViewById(R.id.btn_back).setOnClickListener(view -> onBackClicked(view));
        findViewById(R.id.btn_refresh).setOnClickListener(view -> onRefreshClicked(view));

        // Some buttons call the send methods directly and others go through on*Clicked helpers;
        // both reach the same request code, and the action string must match performAction's cases
        // to get a sound.
        findViewById(R.id.btn_talk).setOnClickListener(view -> sendCareAction("talk"));
        findViewById(R.id.btn_play).setOnClickListener(view -> onCarePlayClicked(view));
        findViewById(R.id.btn_brush).setOnClickListener(view -> sendCareAction("brush"));
        findViewById(R.id.btn_feed).setOnClickListener(view -> onFeedClicked(view));
        findViewById(R.id.btn_sleep).setOnClickListener(view -> sendCareAction("sleep"));
        findViewById(R.id.btn_water).setOnClickListener(view -> onWaterClicked(view));
        findViewById(R.id.btn_bath).setOnClickListener(view -> sendCareAction("bath"));

        findViewById(R.id.btn_work).setOnClickListener(view -> onWorkClicked(view));
        findViewById(R.id.btn_fish).setOnClickListener(view -> sendOutingAction("fish"));
        findViewById(R.id.btn_outing_play).setOnClickListener(view -> onOutingPlayClicked(view));

        // onResume follows onCreate and also calls loadCatInfo, so a fresh start sends two info
        // requests.
        loadCatInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the foreground, so changes made on other screens
        // show up; the empty-token check mirrors onCreate.
        if (!token.isEmpty()) loadCatInfo();
    }
}
