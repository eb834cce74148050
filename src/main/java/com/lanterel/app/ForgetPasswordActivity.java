/*
 * Handles password reset by SMS. The user asks for a code for a phone number, then submits the
 * code with a new password entered twice. Sending a code disables the button until the request
 * fails or a 60-second countdown ends; the timer is kept so onDestroy can cancel it. Submitting
 * validates the inputs locally before calling the reset endpoint, and closes the screen shortly
 * after a reported success. A separate action opens a QQ group card or shows its number as a
 * fallback.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPasswordActivity extends AppCompatActivity {
    /**
     * Requires exactly 11 digits, starting with 1 and a second digit from 3 to 9; "13800000000"
     * matches and "12000000000" does not.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    private ApiService api;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private Button sendCodeButton;
    /**
     * Set only after a code is sent successfully; stays null until then.
     */
    private CountDownTimer countDownTimer;

    private boolean isValidPhone(String phone) {
        return PHONE_PATTERN.matcher(phone).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        api = ApiClient.get().create(ApiService.class);
        phoneInput = findViewById(R.id.forgotPhoneInput);
        codeInput = findViewById(R.id.forgotCodeInput);
        passwordInput = findViewById(R.id.forgotPasswordInput);
        confirmInput = findViewById(R.id.forgotConfirmInput);
        sendCodeButton = findViewById(R.id.forgotSendCodeButton);

        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
        findViewById(R.id.forgotSendCodeButton).setOnClickListener(this::onSendCodeClick);
        findViewById(R.id.forgotSubmitButton).setOnClickListener(v -> submitReset());
        findViewById(R.id.forgotContactQq).setOnClickListener(this::onContactQqClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSendCodeClick(View view) {
        requestSmsCode();
    }

    private void onContactQqClick(View view) {
        openQqGroup();
    }

    private void openQqGroup() {
        joinQqGroup(this);
    }

    /**
     * Static so other screens can call it with any Context. FLAG_ACTIVITY_NEW_TASK allows starting
     * from a non-activity context. Any exception, such as no app handling the URI, falls back to a
     * toast with the group number.
     */
    public static void joinQqGroup(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=123456789&card_type=group"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showToast(context, "无法打开QQ，请手动添加群：123456789");
        }
    }

    private void submitReset() {
        // All fields are trimmed, so the password length check and the comparison ignore
        // surrounding spaces.
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        String newPassword = passwordInput.getText().toString().trim();
        String confirm = confirmInput.getText().toString().trim();

        // Checks run in a fixed order (phone empty, phone format, code empty, password length,
        // confirmation match), and the first one that fails shows its toast and stops.
        if (phone.isEmpty()) {
            ToastUtil.showToast(this, "请输入注册时的手机号");
            return;
        }
        if (!isValidPhone(phone)) {
            ToastUtil.showToast(this, "请输入正确的 11 位手机号");
            return;
        }
        if (code.isEmpty()) {
            ToastUtil.showToast(this, "请输入验证码");
            return;
        }
        // At least 6 characters after trimming; "12345" fails and "123456" passes.
        if (newPassword.length() < 6) {
            ToastUtil.showToast(this, "新密码至少6位");
            return;
        }
        if (!newPassword.equals(confirm)) {
            ToastUtil.showToast(this, "两次输入的密码不一致");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("sms_code", code);
        body.addProperty("new_password", newPassword);
        api.resetPasswordBySms(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject result = response.body();
                // Success comes from a boolean "success" field in the body. When Retrofit reports
                // a non-2xx status, body() is null, so the else branch runs.
                if (result != null && result.has("success") && result.get("success").getAsBoolean()) {
                    ToastUtil.showToast(ForgetPasswordActivity.this, "密码重置成功，请使用新密码登录");
                    // Finishing 1200 ms later lets the success toast appear before the screen
                    // closes.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> finishActivity(), 1200);
                } else {
                    // Uses the server's "message" when present, otherwise the generic "重置失败".
                    String msg = result != null && result.has("message") ? result.get("message").getAsString() : "重置失败";
                    ToastUtil.showToast(ForgetPasswordActivity.this, msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ForgetPasswordActivity.this, "网络错误：" + t.getMessage());
            }

            // A helper on the anonymous callback that closes the enclosing activity.
            private void finishActivity() {
                finish();
            }
        });
    }

    private void requestSmsCode() {
        String phone = phoneInput.getText().toString().trim();

        if (phone.isEmpty()) {
            ToastUtil.showToast(this, "请输入注册时的手机号");
            return;
        }

        if (!isValidPhone(phone)) {
            ToastUtil.showToast(this, "请输入正确的 11 位手机号（1 开头的 11 位数字）");
            return;
        }

        sendSmsRequest(phone);
    }

    private void sendSmsRequest(String phone) {
        // Disabled before the request to block repeat sends; every path below either re-enables it
        // or leaves that to the countdown's onFinish.
        sendCodeButton.setEnabled(false);

        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        // The "reset" scene is sent with the phone in the request body.
        body.addProperty("scene", "reset");

        api.smsSend(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;

                // Counts as sent only if the HTTP call succeeded and the body has a primitive
                // "code" equal to 0; a 2xx reply with any other code is an error.
                boolean success = response.isSuccessful() && response.body() != null
                        && response.body().has("code") && response.body().get("code").isJsonPrimitive()
                        && response.body().get("code").getAsInt() == 0;

                if (success) {
                    ToastUtil.showToast(ForgetPasswordActivity.this, "验证码已发送，请查收短信");
                    // Runs 60 s with 1 s ticks. The label shows whole seconds left, so 59400 ms
                    // shows "59秒后重发".
                    countDownTimer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            sendCodeButton.setText((millisUntilFinished / 1000) + "秒后重发");
                        }

                        @Override
                        public void onFinish() {
                            sendCodeButton.setText("发送验证码");
                            sendCodeButton.setEnabled(true);
                        }
                    }.start();
                } else {
                    sendCodeButton.setEnabled(true);
                    // With a 2xx body, the message is taken from that body; otherwise it is
                    // derived from the raw error response.
                    String errMsg = response.isSuccessful() && response.body() != null
                            ? JsonUtils.parseErrorMessage(response.body())
                            : JsonUtils.getResponseErrorMessage(response);
                    ToastUtil.showToast(ForgetPasswordActivity.this, errMsg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                sendCodeButton.setEnabled(true);
                ToastUtil.showToast(ForgetPasswordActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks from updating the button after the activity is destroyed;
        // the null check covers screens where no code was sent.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
