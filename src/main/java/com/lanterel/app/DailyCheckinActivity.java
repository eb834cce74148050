/*
 * Shows the user's daily check-in status and lets them check in. onCreate reads the auth header
 * and closes the page if it is empty; otherwise it wires the buttons and loads the status.
 * loadCheckinStatus and performCheckin each disable the button and call captureFocus before
 * enqueuing a request. Every completion path of loadCheckinStatus, and every failure path of
 * performCheckin, re-enables the button and calls restoreFocusAfterPost. A successful check-in
 * instead chains into loadCheckinStatus, which does both. The restoreFocus flag is the state that
 * connects captureFocus to restoreFocusAfterPost across these asynchronous steps.
 */
package com.lanterel.app;

import android.os.Bundle;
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

/**
 * 每日签到页：显示签到状态并执行签到。
 *
 * <p><strong>无障碍与焦点：</strong>加载或签到期间若焦点在签到按钮上，先把焦点移到状态区，
 * 请求结束后由 {@link #restoreFocusAfterPost()} 还给签到按钮。</p>
 */
public class DailyCheckinActivity extends AppCompatActivity {

    private String userToken;
    private ApiService apiService;

    private TextView statusView;
    private Button checkinButton;
    /**
     * Set from either of two response keys, and used only to choose the status text and button
     * label. The button is re-enabled even when this is true.
     */
    private boolean checkedInToday = false;
    /**
     * True from the moment the check-in button held focus when a request started, until
     * restoreFocusAfterPost hands focus back to the button.
     */
    private boolean restoreFocus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_checkin);

        statusView = findViewById(R.id.tv_checkin_status);
        checkinButton = findViewById(R.id.btn_checkin);
        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        // A missing login ends the page before any listener is bound or request is sent.
        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        findViewById(R.id.btn_close).setOnClickListener(this::onCloseClick);
        checkinButton.setOnClickListener(this::onCheckinClick);

        // Posted so the focus request runs after onCreate returns and the layout is attached.
        statusView.post(this::focusStatusView);
        loadCheckinStatus();
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onCheckinClick(View v) {
        performCheckin();
    }

    private void focusStatusView() {
        statusView.setFocusable(true);
        statusView.setFocusableInTouchMode(true);
        statusView.requestFocus();
        statusView.performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    private void focusCheckinButton() {
        checkinButton.requestFocus();
        checkinButton.performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    private void loadCheckinStatus() {
        // Entered both from onCreate and after a successful check-in.
        statusView.setText("加载中...");
        captureFocus();
        checkinButton.setEnabled(false);
        apiService.checkinStatus(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A callback can arrive after the page is closing; its views are then no longer
                // updated.
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // Counts as checked in if either key is true, so both key names in the
                    // response are accepted.
                    checkedInToday = JsonUtils.getBoolean(data, "checked_in")
                            || JsonUtils.getBoolean(data, "checked_in_today");
                    int consecutiveDays = JsonUtils.getInt(data, "consecutive_days");
                    int totalCheckins = JsonUtils.getInt(data, "total_checkins");
                    // A missing balance is shown as 0.
                    long balance = JsonUtils.getLongOrDefault(data, "balance", 0L);
                    statusView.setText("连续签到：" + consecutiveDays + " 天\n" +
                        "累计签到：" + totalCheckins + " 天\n" +
                        "当前银两：" + balance + "\n" +
                        (checkedInToday ? "今日已签到" : "今日尚未签到"));
                    // Enabled in both states; a tap when already checked in still sends a check-in
                    // request and shows the server's reply.
                    checkinButton.setEnabled(true);
                    checkinButton.setText(checkedInToday ? "今日已签到" : "立即签到");
                    restoreFocusAfterPost();
                } else {
                    String detail = JsonUtils.getResponseErrorMessage(response);
                    statusView.setText("获取签到状态失败：" + detail);
                    checkinButton.setEnabled(true);
                    restoreFocusAfterPost();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + t.getMessage());
                checkinButton.setEnabled(true);
                restoreFocusAfterPost();
            }
        });
    }

    private void performCheckin() {
        captureFocus();
        checkinButton.setEnabled(false);
        apiService.checkin(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    int rewardSilver = JsonUtils.getInt(data, "reward_silver");
                    int consecutiveDays = JsonUtils.getInt(data, "consecutive_days");
                    long balance = JsonUtils.getLongOrDefault(data, "balance", 0L);
                    int authExtra = JsonUtils.getInt(data, "auth_extra");
                    // For example, reward_silver 10 and consecutive_days 3 give the plain message;
                    // a positive auth_extra replaces it with a version that also names the extra
                    // amount.
                    String msg = "签到成功！获得 " + rewardSilver + " 银两（连续 " + consecutiveDays + " 天）";
                    if (authExtra > 0) {
                        msg = "签到成功！获得 " + rewardSilver + " 银两"
                                + "（含授权用户额外赠送 " + authExtra + " 银两，连续 " + consecutiveDays + " 天）";
                    }
                    ToastUtil.showToast(DailyCheckinActivity.this, msg);
                    // Reloading refreshes the counters and balance. That path re-enables the
                    // button and restores focus, so neither is done here.
                    loadCheckinStatus();
                } else {
                    ToastUtil.showToast(DailyCheckinActivity.this, JsonUtils.getResponseErrorMessage(response));
                    checkinButton.setEnabled(true);
                    restoreFocusAfterPost();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(DailyCheckinActivity.this, "网络错误：" + t.getMessage());
                checkinButton.setEnabled(true);
                restoreFocusAfterPost();
            }
        });
    }

    private void captureFocus() {
        // Checks both input focus and accessibility focus, so a screen-reader user who triggered
        // the action is covered. The flag is never cleared here. When performCheckin chains into
        // loadCheckinStatus, a true flag therefore survives the second capture, and focus stays on
        // the status view until the reload ends.
        if (checkinButton.isFocused() || checkinButton.isAccessibilityFocused()) {
            restoreFocus = true;
        }
        if (restoreFocus) {
            statusView.setFocusable(true);
            statusView.setFocusableInTouchMode(true);
            statusView.requestFocus();
            statusView.performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
    }

    private void restoreFocusAfterPost() {
        // Clearing the flag first means a later request started without button focus will not pull
        // focus back to the button.
        if (!restoreFocus) return;
        restoreFocus = false;
        // Posted so focus moves after the callback's enable and text changes have been applied.
        checkinButton.post(this::focusCheckinButton);
    }
}
