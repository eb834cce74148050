/*
 * Binds a new phone number to the signed-in account in two steps. requestSmsCode checks the number
 * and asks the server to send a code for the bind scene, then submitBind sends the number with the
 * entered code. Each step disables its own button while its request runs and enables it again on
 * failure or when a response arrives. A successful send starts a 60-second countdown that keeps
 * the send button disabled, and a successful bind closes the screen.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;
import com.lanterel.app.api.SignKey;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 绑定手机号页面。
 */
public class BindPhoneActivity extends AppCompatActivity {
    /**
     * Eleven digits, starting with 1 and then a digit from 3 to 9, with nothing before or after.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private Button submitButton;
    /**
     * Kept so a new countdown can cancel the old one and onDestroy can stop it.
     */
    private CountDownTimer countDownTimer;

    private ApiService api;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);

        phoneInput = findViewById(R.id.phoneInput);
        codeInput = findViewById(R.id.codeInput);
        sendCodeButton = findViewById(R.id.sendCodeButton);
        submitButton = findViewById(R.id.submitButton);

        findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        sendCodeButton.setOnClickListener(this::onSendCodeClicked);
        submitButton.setOnClickListener(v -> submitBind());

        // Checked after the listeners are set; an empty value closes the screen before api is
        // created.
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录");
            finish();
            return;
        }

        api = ApiClient.get().create(ApiService.class);
    }

    private void onBackClicked(View v) { finish(); }

    private void onSendCodeClicked(View v) { requestSmsCode(); }

    /** 校验后调用接口发送短信验证码 */
    private void requestSmsCode() {
        String phone = phoneInput.getText().toString().trim();
        if (!PHONE_PATTERN.matcher(phone).matches()) {
            ToastUtil.showToast(this, "请先输入正确的 11 位新手机号");
            phoneInput.requestFocus();
            return;
        }
        // Disabled before the request so repeated taps send one request; a failed response or the
        // end of the countdown enables it again.
        sendCodeButton.setEnabled(false);
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("device_id", SignKey.getDeviceId(this));
        body.addProperty("scene", "bind");
        api.smsSend(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                String msg;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject root = response.body();
                    // Success here means a primitive code field equal to 0, while submitBind uses
                    // JsonUtils.isSuccess instead.
                    boolean ok = root.has("code") && root.get("code").isJsonPrimitive()
                            && root.get("code").getAsInt() == 0;
                    msg = ok ? "验证码已发送，请查收短信" : JsonUtils.parseErrorMessage(root);
                    if (ok) startCountdown(); else sendCodeButton.setEnabled(true);
                } else {
                    // A non-2xx or empty response takes its message from the HTTP response, not
                    // from the body.
                    msg = JsonUtils.getResponseErrorMessage(response);
                    sendCodeButton.setEnabled(true);
                }
                ToastUtil.showToast(BindPhoneActivity.this, msg);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                sendCodeButton.setEnabled(true);
                ToastUtil.showToast(BindPhoneActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void submitBind() {
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        if (!PHONE_PATTERN.matcher(phone).matches()) {
            ToastUtil.showToast(this, "请输入正确的 11 位新手机号");
            phoneInput.requestFocus();
            return;
        }
        // Only emptiness is checked; the server validates the code itself.
        if (code.isEmpty()) {
            ToastUtil.showToast(this, "请先获取并填写短信验证码");
            codeInput.requestFocus();
            return;
        }

        submitButton.setEnabled(false);
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("sms_code", code);
        api.bindPhone(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Enabled again before the result is checked, so the user can retry after an
                // error.
                submitButton.setEnabled(true);
                JsonObject root = response.body();
                if (response.isSuccessful() && root != null && JsonUtils.isSuccess(root)) {
                    ToastUtil.showToast(BindPhoneActivity.this, "手机号绑定成功");
                    finish();
                    return;
                }
                // When there is a body its error message is shown, otherwise one derived from the
                // HTTP response.
                ToastUtil.showToast(BindPhoneActivity.this, root != null
                        ? JsonUtils.parseErrorMessage(root)
                        : JsonUtils.getResponseErrorMessage(response));
            }

            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                submitButton.setEnabled(true);
                ToastUtil.showToast(BindPhoneActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void startCountdown() {
        if (countDownTimer != null) countDownTimer.cancel();
        // Runs 60 s, ticking once per second; ms / 1000 truncates, so 45500 ms remaining shows 45.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override public void onTick(long ms) { sendCodeButton.setText(ms / 1000 + "秒后重发"); }
            @Override public void onFinish() { sendCodeButton.setText("获取验证码"); sendCodeButton.setEnabled(true); }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its callbacks no longer update the button after the activity is
        // destroyed.
        if (countDownTimer != null) countDownTimer.cancel();
    }
}
