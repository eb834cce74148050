/*
 * Shows one daily task's details, all taken from intent extras, and offers the single action that
 * fits its status. onCreate fills the text views and picks the action button's label and
 * visibility from the status. It then joins the same facts into one content description on the
 * page root, so they are read aloud in one pass. onActionClick dispatches on the status field: a
 * claimable task calls claimReward, a not-accepted task calls acceptTask, and an in-progress task
 * gets a hint toast. Successful accept or claim calls set RESULT_OK and finish the page, which
 * lets the caller know something changed.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 每日任务详情页：展示任务详情（名称/描述/进度/奖励），并根据 status 执行对应逻辑。
 * 正文与状态汇总为内容区的无障碍描述，便于一次播报。
 */
public class DailyTaskDetailActivity extends AppCompatActivity {

    /**
     * Status codes carried in the "status" extra. A missing extra reads as 0, which is treated as
     * in progress.
     */
    private static final int STATUS_IN_PROGRESS = 0;
    private static final int STATUS_CAN_CLAIM = 1;
    private static final int STATUS_CLAIMED = 2;
    private static final int STATUS_NOT_ACCEPTED = -1;

    private String userToken;
    private ApiService apiService;
    private int taskDefId;
    /**
     * Mutable copy of the status extra. The network callbacks update it, and onActionClick reads
     * it.
     */
    private int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_task_detail);

        // Defaults to 0 when the extra is missing; sent as task_def_id in both requests.
        taskDefId = getIntent().getIntExtra("def_id", 0);
        String name = getIntent().getStringExtra("name");
        String desc = getIntent().getStringExtra("desc");
        String reward = getIntent().getStringExtra("reward");
        int progress = getIntent().getIntExtra("progress", 0);
        int target = getIntent().getIntExtra("target", 0);
        status = getIntent().getIntExtra("status", 0);

        TextView titleView = findViewById(R.id.id_tv_title_detail);
        TextView nameView = findViewById(R.id.id_tv_name);
        TextView descView = findViewById(R.id.id_tv_desc);
        TextView progressView = findViewById(R.id.id_tv_progress);
        TextView rewardView = findViewById(R.id.id_tv_reward);
        TextView statusTextView = findViewById(R.id.id_tv_status);
        Button closeButton = findViewById(R.id.btn_close);
        Button actionButton = findViewById(R.id.idBtnc_daily_task_action);

        titleView.setText("任务详情");
        nameView.setText(name != null ? name : "");
        // A null or empty description falls back to a placeholder; the reward text does the same.
        String descText = desc != null && !desc.isEmpty() ? desc : "暂无任务说明";
        descView.setText(descText);
        // A missing target shows as "进度：0 / 0".
        progressView.setText("进度：" + progress + " / " + target);
        String rewardText = reward != null && !reward.isEmpty() ? reward : "无";
        rewardView.setText(rewardText);

        if (status == STATUS_CLAIMED) {
            actionButton.setVisibility(View.GONE);
            statusTextView.setText("状态：已完成（奖励已领取）");
        } else if (status == STATUS_CAN_CLAIM) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText("领取奖励");
            statusTextView.setText("状态：待领取（任务已达成，点击下方按钮领取奖励）");
        } else if (status == STATUS_IN_PROGRESS) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText("去完成");
            statusTextView.setText("状态：进行中（进度 " + progress + "/" + target + "），完成对应玩法后变为待领取状态再来领取奖励。");
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText("领取任务");
            statusTextView.setText("状态：未领取，点击下方按钮领取任务后开始累计进度。");
        }

        closeButton.setOnClickListener(this::onCloseClick);
        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        // The spoken text repeats the visible fields. The progress is read with a word rather than
        // "/", for example "3 除以 5". The description placeholder wording differs slightly from the
        // visible one.
        StringBuilder detailBuilder = new StringBuilder();
        detailBuilder.append("任务详情：").append(name != null ? name : "").append("。");
        detailBuilder.append("描述：").append(desc != null && !desc.isEmpty() ? desc : "暂无说明").append("。");
        detailBuilder.append("进度：").append(progress).append(" 除以 ").append(target).append("。");
        detailBuilder.append("奖励：").append(reward != null && !reward.isEmpty() ? reward : "无").append("。");
        if (status == STATUS_CLAIMED) {
            detailBuilder.append("任务已完成，奖励已领取。");
        } else if (status == STATUS_CAN_CLAIM) {
            detailBuilder.append("任务待领取，点击下方领取奖励按钮即可领取奖励。");
        } else if (status == STATUS_IN_PROGRESS) {
            detailBuilder.append("任务进行中。完成对应玩法后变为待领取，再来领取奖励。");
        } else {
            detailBuilder.append("任务未领取。点击底部领取任务按钮开始任务，之后完成对应玩法。");
        }
        String description = detailBuilder.toString();
        ((ViewGroup) findViewById(android.R.id.content)).setContentDescription(description);
        // progress and target are locals of onCreate, so the lambda captures them for the
        // in-progress toast.
        actionButton.setOnClickListener(v -> onActionClick(progress, target, v));
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onActionClick(int progress, int target, View v) {
        // Any status matched by none of these checks, such as STATUS_CLAIMED, makes a tap do
        // nothing.
        if (status == STATUS_CAN_CLAIM) {
            claimReward();
            return;
        }
        if (status == STATUS_NOT_ACCEPTED) {
            acceptTask();
            return;
        }
        if (status == STATUS_IN_PROGRESS) {
            ToastUtil.showToast(this, "任务进行中，请先完成对应玩法（进度 " + progress + "/" + target + "）");
        }
    }

    /** 领取任务：成功后本页 status 置为进行中并关闭本页。 */
    private void acceptTask() {
        // Unlike the check-in page, a missing token here only blocks the action; the page stays
        // open.
        if (userToken == null || userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        // The request body is {"task_def_id": taskDefId}.
        JsonObject body = new JsonObject();
        body.addProperty("task_def_id", taskDefId);
        apiService.taskAccept(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(DailyTaskDetailActivity.this, "任务已领取，开始进行吧！");
                    // RESULT_OK lets the opening screen know the task list changed before this
                    // page closes.
                    status = STATUS_IN_PROGRESS;
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // On failure the status is unchanged, so the same button can be tapped again
                    // to retry.
                    ToastUtil.showToast(DailyTaskDetailActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(DailyTaskDetailActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void claimReward() {
        if (userToken == null || userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("task_def_id", taskDefId);
        apiService.taskClaim(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    // Set before the dialog shows. A further tap on the action button while the
                    // page is still open then matches no branch in onActionClick and sends
                    // nothing.
                    status = STATUS_CLAIMED;
                    JsonObject dataObj = JsonUtils.getDataObject(response.body());
                    // The page sets its result and finishes only when RewardDialog runs the
                    // callback passed here, not immediately on success.
                    RewardDialog.showRewardDialog(DailyTaskDetailActivity.this, dataObj, () -> {
                        setResult(RESULT_OK);
                        finish();
                    });
                } else {
                    ToastUtil.showToast(DailyTaskDetailActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // As with the other callbacks, a closing page gets no toast.
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(DailyTaskDetailActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }
}
