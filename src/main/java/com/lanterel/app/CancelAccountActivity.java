/*
 * Runs a two-step account deletion screen. First, the password is sent to request an SMS code.
 * Only after that request succeeds and a six-character code is entered does a confirmation dialog
 * allow the deletion call. Both network calls use the auth header and ApiService set up in
 * onCreate, and each callback returns early if the activity is finishing or destroyed. The
 * codeSent flag links the two steps, while a 60-second CountDownTimer paces resends. After a
 * successful deletion, local login settings are cleared, connections and the push service are
 * stopped, and the login screen replaces the whole task.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 注销账户页面。
 * <p>
 * 流程概要：
 * <ol>
 *   <li>用户输入登录密码；点「获取手机验证码」时带上密码请求发送短信验证码
 *       （cancelAccountSendCode）。</li>
 *   <li>收到短信后输入「短信验证码」，点击底部「确认注销」时弹出风险提示
 *       AlertDialog，用户二次确认后才真正调用注销接口（cancelAccount）。</li>
 *   <li>注销成功后清理本地登录态，跳转 LoginActivity 并清空返回栈。</li>
 * </ol>
 */
public class CancelAccountActivity extends AppCompatActivity {
    /**
     * Assigned only after the auth header check in onCreate passes, so it stays null when that
     * method returns early.
     */
    private ApiService apiService;
    private String authHeader;

    private EditText etCancelPassword;
    private EditText etCancelSmsCode;
    private Button btnCancelGetCode;
    private Button btnCancelConfirm;

    /**
     * Keeps the running resend countdown so a new one can replace it and onDestroy can cancel it.
     */
    private CountDownTimer codeCountdownTimer;
    // 标记是否已经成功发送过短信验证码，发送过才允许确认注销。
    private boolean codeSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_account);

        etCancelPassword = findViewById(R.id.etCancelPassword);
        etCancelSmsCode = findViewById(R.id.etCancelSmsCode);
        btnCancelGetCode = findViewById(R.id.btnCancelGetCode);
        btnCancelConfirm = findViewById(R.id.btnCancelConfirm);

        findViewById(R.id.btnCancelAccountClose).setOnClickListener(this::onCloseClick);
        btnCancelGetCode.setOnClickListener(this::onCancelSendCodeClick);
        btnCancelConfirm.setOnClickListener(v -> confirmCancelAccount());

        // An empty header means there is no stored login, so the screen closes at once and
        // apiService is never created.
        authHeader = JsonUtils.buildAuthHeader(this);
        if (authHeader.isEmpty()) {
            ToastUtil.showToast(this, "未登录");
            finish();
            return;
        }
        apiService = ApiClient.get().create(ApiService.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks, which would otherwise keep writing to the button after
        // the activity is gone.
        if (codeCountdownTimer != null) {
            codeCountdownTimer.cancel();
        }
    }

    /**
     * 点击「获取手机验证码」：带上登录密码请求发送注销短信验证码。
     */
    private void onCancelSendCodeClick(View v) {
        requestCancelSmsCode();
    }

    private void requestCancelSmsCode() {
        String password = etCancelPassword.getText().toString();
        if (password.isEmpty()) {
            ToastUtil.showToast(this, "请输入登录密码");
            etCancelPassword.requestFocus();
            return;
        }
        // Disabled before the call so repeated taps cannot send several requests. It is enabled
        // again on failure, or by the countdown finishing after a success.
        btnCancelGetCode.setEnabled(false);

        JsonObject req = new JsonObject();
        req.addProperty("password", password);

        apiService.cancelAccountSendCode(authHeader, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Returns before touching any view if the user has left the screen while the
                // request was in flight.
                if (isFinishing() || isDestroyed()) return;
                // runOnUiThread runs the block immediately when already on the main thread and
                // posts it otherwise.
                runOnUiThread(() -> {
                    JsonObject body = response.body();
                    // The request counts as failed when the HTTP status is not successful, the
                    // body is missing, or JsonUtils.isSuccess rejects it. When a body exists, its
                    // own message is shown in preference to the generic response error.
                    if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                        btnCancelGetCode.setEnabled(true);
                        ToastUtil.showToast(CancelAccountActivity.this,
                                body != null ? JsonUtils.parseErrorMessage(body) : JsonUtils.getResponseErrorMessage(response));
                        return;
                    }
                    // Set only here, so confirmCancelAccount accepts a deletion only after at
                    // least one successful send. It is never reset, so a later failed resend
                    // leaves it true.
                    codeSent = true;
                    // The body's message text becomes the success toast. When the body holds a
                    // non-empty primitive phone, "，发送至 " plus that value is appended.
                    String msg = JsonUtils.parseErrorMessage(body);
                    if (body.has("phone") && body.get("phone").isJsonPrimitive()) {
                        String phone = body.get("phone").getAsString();
                        if (!phone.isEmpty()) {
                            msg = msg + "，发送至 " + phone;
                        }
                    }
                    ToastUtil.showToast(CancelAccountActivity.this, msg);
                    startCancelCountdown();
                });
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                runOnUiThread(() -> {
                    btnCancelGetCode.setEnabled(true);
                    ToastUtil.showToast(CancelAccountActivity.this, "网络错误：" + t.getMessage());
                });
            }
        });
    }

    private void startCancelCountdown() {
        if (codeCountdownTimer != null) {
            codeCountdownTimer.cancel();
        }
        // Runs 60000 ms with 1000 ms ticks. Each label uses integer division, so 59850 ms
        // remaining displays as 59.
        codeCountdownTimer = new CountDownTimer(60_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnCancelGetCode.setText((millisUntilFinished / 1_000) + "秒后可重新获取");
            }

            @Override
            public void onFinish() {
                btnCancelGetCode.setText("重新获取手机验证码");
                btnCancelGetCode.setEnabled(true);
            }
        }.start();
    }

    /**
     * 点击底部「确认注销」：先做本地非空校验，再弹一个风险提示 AlertDialog，
     * 用户点「确认注销」才真正调用注销接口；点「取消」什么都不做。
     */
    private void confirmCancelAccount() {
        String password = etCancelPassword.getText().toString();
        // Only the SMS code is trimmed; the password is sent exactly as typed, spaces included.
        String smsCode = etCancelSmsCode.getText().toString().trim();

        if (password.isEmpty()) {
            ToastUtil.showToast(this, "请输入登录密码");
            etCancelPassword.requestFocus();
            return;
        }
        // Checks run in the order password, code sent, code empty, code length, so only the first
        // problem found is reported and focused.
        if (!codeSent) {
            ToastUtil.showToast(this, "请先点击「获取手机验证码」，收到短信后再确认注销");
            btnCancelGetCode.requestFocus();
            return;
        }
        if (smsCode.isEmpty()) {
            ToastUtil.showToast(this, "请输入短信验证码");
            etCancelSmsCode.requestFocus();
            return;
        }
        // Only the length of the trimmed code is checked here; for example, " 123456 " trims to
        // six characters and passes.
        if (smsCode.length() != 6) {
            ToastUtil.showToast(this, "短信验证码为 6 位数字，请核对后重新输入");
            etCancelSmsCode.requestFocus();
            return;
        }

        // The dialog captures the password and code as read at this moment, so edits made while it
        // is open are not sent. The null negative listener simply dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("确认注销账户")
                .setMessage("注销后账号不可恢复，该手机号和本设备将永久无法再次注册新账户。确定要永久注销当前账户吗？")
                .setPositiveButton("确认注销", (dialog, which) -> submitCancelAccount(password, smsCode))
                .setNegativeButton("取消", null)
                .show();
    }

    private void submitCancelAccount(String password, String smsCode) {
        // Disabled to block duplicate deletion requests. It is enabled again only on failure,
        // because success leaves the screen.
        btnCancelConfirm.setEnabled(false);

        JsonObject req = new JsonObject();
        req.addProperty("password", password);
        req.addProperty("sms_code", smsCode);

        apiService.cancelAccount(authHeader, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                runOnUiThread(() -> {
                    JsonObject body = response.body();
                    if (response.isSuccessful() && body != null && JsonUtils.isSuccess(body)) {
                        String msg = JsonUtils.parseErrorMessage(body);
                        // A successful body with no usable message, or with the text 操作失败, falls
                        // back to "账户已注销".
                        if (msg == null || msg.isEmpty() || "操作失败".equals(msg)) {
                            msg = "账户已注销";
                        }
                        ToastUtil.showToast(CancelAccountActivity.this, msg);
                        clearSessionAndOpenLogin();
                        return;
                    }
                    btnCancelConfirm.setEnabled(true);
                    String err = body != null ? JsonUtils.parseErrorMessage(body) : JsonUtils.getResponseErrorMessage(response);
                    ToastUtil.showToast(CancelAccountActivity.this, err);
                });
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                runOnUiThread(() -> {
                    btnCancelConfirm.setEnabled(true);
                    ToastUtil.showToast(CancelAccountActivity.this, "网络错误：" + t.getMessage());
                });
            }
        });
    }

    /**
     * 注销成功后清理本地登录态，断开相关连接并停止推送服务，
     * 然后跳转登录页并清空返回栈。
     */
    private void clearSessionAndOpenLogin() {
        // Clears the stored session and password and turns off remember-password and auto-login,
        // so the login screen cannot sign the deleted account back in.
        Prefs.clearSession(this);
        Prefs.clearPassword(this);
        Prefs.setBoolean(this, "remember_pwd", false);
        Prefs.setBoolean(this, "auto_login", false);
        BroadcastSoundClient.getInstance(this).stop();
        // Each disconnect and the service stop have their own try block, so a throw from one still
        // lets the others run and the navigation below happen.
        try {
            WorldWebSocket.getInstance(this).disconnect();
        } catch (Throwable ignored) {
        }
        try {
            ChatSocketManager.getInstance(this).disconnect();
        } catch (Throwable ignored) {
        }
        try {
            stopService(new Intent(this, ChatPushService.class));
        } catch (Throwable ignored) {
        }

        Intent cancelIntent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
        // return to screens of the deleted account. The extras signal LoginActivity to skip auto
        // login and treat this as an account switch.
        cancelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cancelIntent.putExtra("no_autologin", true);
        cancelIntent.putExtra("switch_account", true);
        startActivity(cancelIntent);
        finish();
    }

    /**
     * Leaves without any request; a countdown still running is cancelled afterwards by onDestroy.
     */
    private void onCloseClick(View v) {
        finish();
    }
}
