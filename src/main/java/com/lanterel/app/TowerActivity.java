/*
 * Runs the tower-building screen. It fetches the player's tower state from the server, shows it as
 * multi-line status text, and lets the player spend silver on a build once they confirm a dialog.
 * loadTowerState fills active, buildCost and rankPrize, which the build dialog and the rules
 * button read later, so these keep their defaults until a load succeeds. A build goes from
 * onBuildRequested through the dialog to doBuild. The response shows a toast, plays a sound chosen
 * by the result code, and reloads the state.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 昊天塔主界面：显示活动状态、塔层、奖金池与银两余额。
 * 用户点击"开始筑塔"按钮确认后执行筑塔。
 */
public class TowerActivity extends AppCompatActivity {
    private String token;
    private ApiService api;
    private TextView statusText;
    private Button buildButton;
    private Button myRecordButton;
    private Button rankButton;
    private Button rulesButton;
    private Button championButton;
    /**
     * Starts false, so builds are refused until a load reports the event as enabled.
     */
    private boolean active = false;
    private int buildCost = 0;
    /**
     * Passed to the rules screen as it stands, and stays empty if no state load has succeeded yet.
     */
    private String rankPrize = "";
    private SoundManager soundManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tower);

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        soundManager = SoundManager.getInstance(this);

        statusText = findViewById(R.id.tower_status_text);
        buildButton = findViewById(R.id.tower_btn_build);
        rulesButton = findViewById(R.id.tower_btn_rules);
        rankButton = findViewById(R.id.tower_btn_rank);
        myRecordButton = findViewById(R.id.tower_btn_my_record);
        championButton = findViewById(R.id.tower_btn_champion);

        findViewById(R.id.common_back_btn).setOnClickListener(this::onBackClick);
        buildButton.setOnClickListener(this::onBuildClick);
        rulesButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, TowerRulesActivity.class);
            intent.putExtra("rank_prize", rankPrize);
            startActivity(intent);
        });
        rankButton.setOnClickListener(this::onRankClick);
        myRecordButton.setOnClickListener(v -> startActivity(new Intent(this, TowerMyRecordActivity.class)));
        championButton.setOnClickListener(this::onChampionClick);

        // The listeners are attached before this check, but finishing here leaves the screen
        // before any request is sent.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        loadTowerState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen comes back to the foreground, for example from the rules or
        // record screens, so figures changed there are shown.
        if (!token.isEmpty()) {
            loadTowerState();
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onBuildClick(View v) {
        onBuildRequested();
    }

    private void onRankClick(View v) {
        Intent i = new Intent(this, RankDetailActivity.class);
        i.putExtra("board", "tower");
        i.putExtra("name", "昊天塔榜");
        startActivity(i);
    }

    private void onChampionClick(View v) {
        startActivity(new Intent(this, TowerChampionActivity.class));
    }

    private void loadTowerState() {
        api.towerState(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The reply can arrive after the user has left, so the callback returns early
                // instead of touching views of a finishing or destroyed activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                // On failure, active, buildCost and rankPrize keep their previous values, and so does
                // the button state.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusText.setText("加载失败：" + JsonUtils.parseErrorMessage(body));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                active = JsonUtils.getBoolean(data, "enabled");
                buildCost = JsonUtils.getInt(data, "per_build_cost");
                // Balance is read as a long that defaults to 0, while the other counts are read as
                // int.
                long balance = JsonUtils.getLongOrDefault(data, "balance", 0L);
                int myTower = JsonUtils.getInt(data, "my_tower");
                int spent = JsonUtils.getInt(data, "my_spent");
                int poolBalance = JsonUtils.getInt(data, "pool");
                int todayMax = JsonUtils.getInt(data, "today_max_tower");
                int todayTopCount = JsonUtils.getInt(data, "today_top_count");
                int historyMax = JsonUtils.getInt(data, "history_max_tower");
                String date = JsonUtils.getStringField(data, "date");
                rankPrize = JsonUtils.getStringField(data, "rank_prize");

                StringBuilder sb = new StringBuilder();
                sb.append("比赛日：").append(date).append(active ? "（进行中）" : "（已停止）").append("\n");
                sb.append("我的塔层：").append(JsonUtils.toChineseNumber(myTower))
                        .append("   历史最高：").append(JsonUtils.toChineseNumber(historyMax))
                        .append("\n");
                sb.append("我今日已消耗：").append(JsonUtils.toChineseNumber(spent)).append(" 银两\n");
                sb.append("当日奖金池：").append(JsonUtils.toChineseNumber(poolBalance)).append(" 银两\n");
                sb.append("今日最高塔层：").append(JsonUtils.toChineseNumber(todayMax))
                        .append("（").append(JsonUtils.toChineseNumber(todayTopCount)).append(" 人并列）\n");
                sb.append("我的银两余额：").append(JsonUtils.toChineseNumber(balance));
                statusText.setText(sb.toString());
                // The button follows the latest successful load only, and disabling it keeps the
                // build path closed while the event is stopped.
                buildButton.setEnabled(active);
                if (!active) {
                    buildButton.setText("活动已停止");
                } else {
                    buildButton.setText("开始筑塔");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                statusText.setText("网络错误：" + t.getMessage());
            }
        });
    }

    private void onBuildRequested() {
        // Checks the cached flag from the last successful load; no fresh request is made before
        // the dialog opens.
        if (!active) {
            ToastUtil.showToast(this, "活动已停止");
            return;
        }
        // The dialog shows the cached per_build_cost, and the amount actually charged comes back
        // in the build response's cost field.
        String costText = JsonUtils.toChineseNumber(buildCost);
        new AlertDialog.Builder(TowerActivity.this)
        .setTitle("开始筑塔")
        .setMessage("本次筑塔将消耗 " + costText + " 银两，确定筑塔？")
        .setPositiveButton("确定筑塔", (dialog, which) -> doBuild()).setNegativeButton("取消", null).show();
    }

    private void doBuild() {
        // The build request carries an empty JSON object, so the token is the only thing that
        // identifies the player.
        JsonObject req = new JsonObject();
        api.towerBuild(token, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    String msg = JsonUtils.parseErrorMessage(body);
                    // A generic message is used when the server gives no usable error text.
                    if (msg == null || msg.isEmpty()) {
                        msg = "筑塔失败，请稍后再试";
                    }
                    ToastUtil.showToast(TowerActivity.this, msg);
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                String result = JsonUtils.getStringField(data, "result");
                JsonUtils.getInt(data, "before_tower");
                int after = JsonUtils.getInt(data, "after_tower");
                int cost = JsonUtils.getInt(data, "cost");

                String resultText = describeResult(result);
                String msg = resultText + "，当前塔层" + JsonUtils.toChineseNumber(after)
                        + "层，本次消耗：" + JsonUtils.toChineseNumber(cost) + " 银两";
                ToastUtil.showToast(TowerActivity.this, msg);

                // Order matters here. "up1" is tested before the startsWith("up") branch, so up1
                // gets the normal win cue and "up3" reaches playBigWin. "stay" plays the lose cue,
                // and any other code, including "drop2", plays the highlight.
                if ("success".equals(result)) {
                    soundManager.playWinCue();
                } else if ("up1".equals(result)) {
                    soundManager.playWinCue();
                } else if (result.startsWith("up")) {
                    soundManager.playBigWin();
                } else if ("stay".equals(result)) {
                    soundManager.playLoseCue();
                } else {
                    soundManager.playHighlight();
                }
                // Reloading makes the status text show the new tower level, balance and pool.
                loadTowerState();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                ToastUtil.showToast(TowerActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Maps a result code to its message. Null or any unknown code gives "筑塔完成", because each
     * comparison calls equals on the literal and not on the argument.
     */
    private static String describeResult(String result) {
        if ("success".equals(result)) {
            return "筑塔成功，塔层加1";
        } else if ("up1".equals(result)) {
            return "直升一层，塔层加1";
        } else if ("up2".equals(result)) {
            return "直升二层，塔层加2";
        } else if ("up3".equals(result)) {
            return "直升三层，塔层加3";
        } else if ("up4".equals(result)) {
            return "直升四层，塔层加4";
        } else if ("up5".equals(result)) {
            return "直升五层，塔层加5";
        } else if ("stay".equals(result)) {
            return "原地不动";
        } else if ("drop1".equals(result)) {
            return "跌落一层";
        } else if ("drop2".equals(result)) {
            return "跌落二层";
        } else if ("drop3".equals(result)) {
            return "跌落三层";
        } else if ("drop4".equals(result)) {
            return "跌落四层";
        } else if ("drop5".equals(result)) {
            return "跌落五层";
        }
        return "筑塔完成";
    }
}
