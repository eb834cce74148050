/*
 * Drives the egg-smashing screen: it loads the current round state from the server, shows a status
 * line and summary text, and lets the user smash either a random egg or one chosen by number.
 * fetchState runs from onCreate only when an auth token exists. It stores the returned data in
 * currentState and enables or disables the two smash buttons according to the phase. Each smash
 * request goes through smashEgg, which shows the outcome in a dialog, plays a sound and then calls
 * fetchState again so the remaining count and phase stay current. The mine and ranking buttons
 * open SmashEggListActivity with a mode extra.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmashEggActivity extends AppCompatActivity {

    private TextView statusView;
    private TextView resultView;
    private Button randomButton;
    private Button seqButton;
    private Button backButton;
    private Button mineButton;
    private Button rankingButton;

    private String token;
    private ApiService apiService;
    /**
     * Holds the last successful state payload. It is null until the first fetchState succeeds and
     * is left unchanged when a later fetch fails; only the number dialog reads it, for its hint.
     */
    private JsonObject currentState = null;

    /**
     * Asks for an egg number and sends a seq-mode smash. No range check against total_eggs is done
     * here; the hint only shows it, e.g. "1 ~ 30" when total_eggs is 30, or a generic hint while
     * no state is loaded.
     */
    private void showSeqDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("输入金蛋编号");
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        int total = currentState != null ? JsonUtils.getInt(currentState, "total_eggs") : 0;
        input.setHint(total > 0 ? "1 ~ " + total : "1 ~ 金蛋总数");
        builder.setView(input);
        builder.setPositiveButton("砸蛋", (dialog, which) -> {
            String idx = input.getText().toString().trim();
            if (android.text.TextUtils.isEmpty(idx)) {
                ToastUtil.showToast(this, "请输入编号");
                return;
            }
            int seq;
            // Integer.parseInt rejects digit strings beyond int range, so an entry like
            // 99999999999 ends in the invalid-number toast and no request is sent.
            try {
                seq = Integer.parseInt(idx);
            } catch (NumberFormatException e) {
                ToastUtil.showToast(this, "编号无效");
                return;
            }
            JsonObject body = new JsonObject();
            body.addProperty("mode", "seq");
            body.addProperty("seq", seq);
            smashEgg(body);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Only the random and number buttons are toggled; back, mine and ranking stay usable in every
     * phase.
     */
    private void setButtonsEnabled(boolean enabled) {
        randomButton.setEnabled(enabled);
        seqButton.setEnabled(enabled);
    }

    private void smashRandom() {
        JsonObject body = new JsonObject();
        body.addProperty("mode", "random");
        smashEgg(body);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smash_egg);

        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        statusView = findViewById(R.id.tv_smash_status);
        resultView = findViewById(R.id.tv_smash_result);
        randomButton = findViewById(R.id.btn_random);
        seqButton = findViewById(R.id.btn_seq);
        backButton = findViewById(R.id.btn_back);
        mineButton = findViewById(R.id.btn_mine);
        rankingButton = findViewById(R.id.btn_ranking);

        backButton.setOnClickListener(v -> finish());

        randomButton.setOnClickListener(v -> smashRandom());

        seqButton.setOnClickListener(v -> showSeqDialog());

        mineButton.setOnClickListener(v -> openList("mine"));

        rankingButton.setOnClickListener(v -> openList("ranking"));

        // Listeners are already attached, but with an empty auth header the screen closes at once
        // and fetchState is never called, so no request goes out without a token.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        fetchState();
    }

    private void fetchState() {
        apiService.smashEggState(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Callbacks can arrive after the user has left, and returning here keeps the code
                // from touching views of a finishing or destroyed activity.
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (resp != null && JsonUtils.isSuccess(resp)) {
                    JsonObject data = JsonUtils.getDataObject(resp);
                    currentState = data;
                    String phase = JsonUtils.getStringField(data, "phase");
                    int totalEggs = JsonUtils.getInt(data, "total_eggs");
                    int remain = JsonUtils.getInt(data, "remain");
                    int level = JsonUtils.getInt(data, "farm_level");
                    int limit = JsonUtils.getInt(data, "daily_limit");
                    // end_hour falls back to 12 when absent, so the ended message then names 12:00
                    // as the end time.
                    int endHour = JsonUtils.getIntOrDefault(data, "end_hour", 12);

                    StringBuilder sb = new StringBuilder();

                    // Only the three named phases lock the smash buttons. Any other phase value,
                    // including a missing one, is treated as an active round and enables them.
                    if ("stopped".equals(phase)) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText("砸金蛋活动已停止");
                        sb.append("活动已停止，等待管理员开启。");
                        setButtonsEnabled(false);
                    } else if ("preparing".equals(phase)) {
                        statusView.setVisibility(View.VISIBLE);
                        String hint = JsonUtils.getStringField(data, "next_refresh_hint");
                        statusView.setText(TextUtils.isEmpty(hint) ? "金蛋准备中…" : hint);
                        sb.append("本轮尚未开始，请耐心等待刷新时间。");
                        setButtonsEnabled(false);
                    } else if ("ended".equals(phase)) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText("本轮已结束");
                        sb.append("本轮已于今天 ").append(endHour).append(":00 结束，等待下次刷新。");
                        setButtonsEnabled(false);
                    } else {
                        statusView.setVisibility(View.GONE);
                        setButtonsEnabled(true);
                        sb.append("金蛋总数：").append(totalEggs).append(" 个\n");
                        sb.append("你今日还可砸：").append(remain).append(" 次");
                    }

                    resultView.setText(sb.toString());
                } else {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText("加载失败：" + JsonUtils.parseErrorMessage(resp));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure likewise leaves the buttons and result text as they were and
                // only reports the error in the status line.
                if (isFinishing() || isDestroyed()) return;
                statusView.setVisibility(View.VISIBLE);
                statusView.setText("网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Shared by smashRandom and the number dialog. The body carries the mode and, in seq mode, the
     * chosen number.
     */
    private void smashEgg(JsonObject body) {
        apiService.smashEgg(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (resp != null && JsonUtils.isSuccess(resp)) {
                    JsonObject data = JsonUtils.getDataObject(resp);
                    long amount = JsonUtils.getLong(data, "amount");
                    int seq = JsonUtils.getInt(data, "seq");
                    boolean hit = JsonUtils.getBoolean(data, "hit");
                    // A hit formats the amount through toChineseNumber, while a miss ignores the
                    // amount entirely.
                    String msg = "金蛋 " + seq + (hit ? "，恭喜中奖 " + JsonUtils.toChineseNumber(amount) + " 银两！" : "，很遗憾是个空蛋");
                    new androidx.appcompat.app.AlertDialog.Builder(SmashEggActivity.this)
                            .setTitle(hit ? "中奖啦" : "没中")
                            .setMessage(msg + "\n你今日剩余次数：" + JsonUtils.getInt(data, "remain_after"))
                            .setPositiveButton("好的", null)
                            .show();
                    SoundManager.getInstance(SmashEggActivity.this).playById(hit ? R.raw.smash_hit : R.raw.smash_miss);
                    // Reloading state after a successful smash refreshes the remaining-count text
                    // and disables the buttons if the phase has moved on.
                    fetchState();
                } else {
                    // A null body also reaches this branch. An empty parsed message is replaced
                    // with a generic retry text so the dialog is never blank.
                    String msg = JsonUtils.parseErrorMessage(resp);
                    if (TextUtils.isEmpty(msg)) msg = "操作失败，请稍后再试";
                    new androidx.appcompat.app.AlertDialog.Builder(SmashEggActivity.this)
                            .setTitle("提示")
                            .setMessage(msg)
                            .setPositiveButton("好的", null)
                            .show();
                    // No alert sound when the daily free smashes are used up
                    if (!msg.contains("已用完") && !msg.contains("免费砸蛋次数")) {
                        SoundManager.getInstance(SmashEggActivity.this).playAlert();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failures only toast; the status and result text are left untouched.
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(SmashEggActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * mode is "mine" or "ranking" from the two buttons, and SmashEggListActivity picks its request
     * and title from it.
     */
    private void openList(String mode) {
        Intent intent = new Intent(this, SmashEggListActivity.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
    }
}
