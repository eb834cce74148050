/*
 * Collects a registration form, checks it locally, and then calls the server in two steps:
 * requesting an SMS code, then submitting the registration with that code. Both request paths
 * first run validateInput, which returns the first failing rule's message or an empty string, so
 * the later parse of the age text cannot throw. The send-code button stays disabled from the
 * moment a code is requested until an error re-enables it or the 60-second countdown ends; the
 * shared countDownTimer field is cancelled on restart and on destroy. A registration response with
 * a token stores the session and shows a summary dialog, while a success without a token sends the
 * user to the login screen.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;
import com.lanterel.app.api.SignKey;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {

    // 正则：手机（1[3-9]开头的11位）、用户名（中文+英文）、密码（中文+英文+数字）
    private static final Pattern phonePattern = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern usernamePattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z]+$");
    private static final Pattern passwordPattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9]+$");

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText phoneInput;
    private EditText ageInput;
    private EditText smsCodeInput;
    private Button sendSmsButton;
    private RadioGroup genderGroup;
    private Button registerButton;
    private LinearLayout formLayout;
    /**
     * Holds the one running resend countdown, or null before the first successful code request; a
     * new countdown replaces it rather than running beside it.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);
        phoneInput = findViewById(R.id.phone_input);
        ageInput = findViewById(R.id.age_input);
        smsCodeInput = findViewById(R.id.sms_code_input);
        sendSmsButton = findViewById(R.id.send_sms_button);
        formLayout = findViewById(R.id.form_layout);
        genderGroup = findViewById(R.id.gender_group);
        registerButton = findViewById(R.id.register_button);
        TextView backToLogin = findViewById(R.id.back_to_login_text);

        sendSmsButton.setOnClickListener(this::onSendSmsClick);
        registerButton.setOnClickListener(this::onRegisterClick);
        // Opens the login screen with no_autologin set to true, as the token-less success path
        // also does, and finishes this screen so Back does not return to the form.
        backToLogin.setOnClickListener(v -> {
            Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
            intent.putExtra("no_autologin", true);
            startActivity(intent);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops pending onTick and onFinish calls from writing to the button after
        // the screen is gone.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    private void onSendSmsClick(View v) {
        requestSmsCode();
    }

    private void onRegisterClick(View v) {
        submitRegistration();
    }

    private void submitRegistration() {
        String validation = validateInput();
        if (!validation.isEmpty()) {
            showMessage(validation);
            return;
        }

        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        // validateInput has already proved that the age text parses to a value from 18 to 100, so
        // this parse cannot throw.
        int age = Integer.parseInt(ageInput.getText().toString().trim());

        // 检测设备是否被调试/注入，存在风险则禁止注册
        boolean tampered = RootDetector.isTamperedWithContext(this, false);
        // The device check runs after local validation but before the SMS-code check, and a
        // positive result stops here, so the tampered value passed on below is always false.
        if (tampered) {
            showMessage("设备存在安全风险（被调试/注入），禁止注册");
            return;
        }

        // 注册必须填写短信验证码
        String smsCode = smsCodeInput.getText().toString().trim();
        // Only emptiness is checked here; whether the code is correct is decided by the server.
        if (smsCode.isEmpty()) {
            showMessage("请先点击「获取验证码」，填写收到的短信验证码");
            smsCodeInput.requestFocus();
            return;
        }
        sendRegisterRequest(username, password, phone, getGenderText(), age, tampered, smsCode);
    }

    private String getGenderText() {
        // validateInput rejects an unchecked group (id -1), so one button is checked by the time
        // this runs; any id other than gender_male maps to the female text.
        int checkedId = genderGroup.getCheckedRadioButtonId();
        return checkedId == R.id.gender_male ? "男" : "女";
    }

    private void sendRegisterRequest(String username, String password, String phone, String gender, int age, boolean tampered, String smsCode) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        body.addProperty("phone", phone);
        body.addProperty("sms_code", smsCode);
        body.addProperty("gender", gender);
        body.addProperty("age", age);
        // software_key and app_version are fixed literals sent with every registration, next to
        // device fields read from SignKey, RootDetector and DeviceIds.
        body.addProperty("software_key", "100010");
        body.addProperty("device_id", SignKey.getDeviceId(this));
        body.addProperty("device_secret_hash", SignKey.getDeviceSecretHash());
        body.addProperty("tampered", tampered);
        body.addProperty("platform", RootDetector.getOsName());
        body.addProperty("model", RootDetector.getDeviceModel());
        body.addProperty("os_version", RootDetector.getOsVersion());
        body.addProperty("brand", RootDetector.getDeviceBrand());
        body.addProperty("hardware_serial", DeviceIds.getSystemSerial(this));
        body.addProperty("app_version", String.valueOf(205));

        ApiClient.get().create(ApiService.class).register(body)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Retrofit runs this callback when the request completes, which may be
                        // after the user has left; the guard keeps it from showing toasts or
                        // starting activities for a finished screen.
                        if (isFinishing() || isDestroyed()) return;
                        if (!response.isSuccessful() || response.body() == null) {
                            ToastUtil.showToast(RegisterActivity.this, JsonUtils.getResponseErrorMessage(response));
                            return;
                        }
                        JsonObject result = response.body();
                        // There are three outcomes: a non-empty token under access_token or token
                        // logs the user in directly, no token with a success result sends them to
                        // login, and anything else shows the parsed error.
                        String token = JsonUtils.getFirstString(result, "access_token", "token");
                        if (!token.isEmpty()) {
                            String actualUsername = JsonUtils.getFirstString(result, "username");
                            // The server's username is preferred and the typed one is used only
                            // when the response has none.
                            if (actualUsername.isEmpty()) actualUsername = username;
                            Prefs.save(RegisterActivity.this, token, actualUsername);
                            String refresh = JsonUtils.getFirstString(result, "refresh_token");
                            // A refresh token is stored only when the server sends one; the access
                            // token and username were already saved just above.
                            if (!refresh.isEmpty()) Prefs.saveRefreshToken(RegisterActivity.this, refresh);
                            SignKey.ensureSignKeyAsync(RegisterActivity.this);
                            showRegisterSuccessDialog(result, actualUsername);
                        } else if (JsonUtils.isSuccess(result)) {
                            ToastUtil.showToast(RegisterActivity.this, "注册成功，请登录");
                            Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                            intent.putExtra("no_autologin", true);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtil.showToast(RegisterActivity.this, JsonUtils.parseErrorMessage(result));
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        ToastUtil.showToast(RegisterActivity.this, "网络错误：" + t.getMessage());
                    }
                });
    }

    private void requestSmsCode() {
        // The whole form is checked, not only the phone, so a code is requested only when every
        // field, the age included, is valid, which also makes the age parse below safe.
        String validation = validateInput();
        if (!validation.isEmpty()) {
            showMessage(validation);
            return;
        }
        String phone = phoneInput.getText().toString().trim();

        // The button is disabled before the call so repeated taps cannot send several requests;
        // every failure path below re-enables it, while success leaves it to the countdown.
        sendSmsButton.setEnabled(false);

        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("device_id", SignKey.getDeviceId(this));
        body.addProperty("username", usernameInput.getText().toString().trim());
        body.addProperty("password", passwordInput.getText().toString().trim());
        body.addProperty("gender", getGenderText());
        body.addProperty("age", Integer.parseInt(ageInput.getText().toString().trim()));

        ApiClient.get().create(ApiService.class).smsSend(body)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (isFinishing() || isDestroyed()) return;
                        String message;
                        boolean ok = false;

                        if (!response.isSuccessful() || response.body() == null) {
                            message = JsonUtils.getResponseErrorMessage(response);
                            sendSmsButton.setEnabled(true);
                        } else {
                            JsonObject data = response.body();
                            // Success needs an HTTP success and a primitive code field equal to 0:
                            // a body of {"code":0} starts the countdown, while {"code":1} or a
                            // body without code re-enables the button and shows the parsed error.
                            ok = data.has("code") && data.get("code").isJsonPrimitive()
                                    && data.get("code").getAsInt() == 0;
                            message = ok ? "验证码已发送，请查收短信"
                                    : JsonUtils.parseErrorMessage(data);
                            if (ok) {
                                startCountdown();
                            } else {
                                sendSmsButton.setEnabled(true);
                            }
                        }

                        // A single toast reports whichever outcome set the message.
                        ToastUtil.showToast(RegisterActivity.this, message);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        sendSmsButton.setEnabled(true);
                        ToastUtil.showToast(RegisterActivity.this, "网络错误：" + t.getMessage());
                    }
                });
    }

    private void showRegisterSuccessDialog(JsonObject response, String defaultUsername) {
        JsonObject user = null;
        // The user object is optional; when it is missing, the dialog shows only the username line
        // and the closing reminder.
        if (response.has("user") && response.get("user").isJsonObject()) {
            user = response.getAsJsonObject("user");
        }
        StringBuilder message = new StringBuilder();
        String username = defaultUsername;
        // A non-null, non-empty username from the server overrides the one passed in.
        if (user != null && user.has("username") && !user.get("username").isJsonNull()
                && !user.get("username").getAsString().isEmpty()) {
            username = user.get("username").getAsString();
        }
        message.append("用户名：").append(username).append("\n");

        if (user != null && user.has("user_id") && !user.get("user_id").isJsonNull()) {
            message.append("用户 ID：").append(user.get("user_id").getAsString()).append("\n");
        }
        if (user != null) {
            // Each pair is a JSON key and its display label, and a key is shown only when it is
            // present, non-null and non-empty as a string; for example an age of 25 becomes the
            // line 年龄：25.
            String[][] fields = {{"gender", "性别"}, {"age", "年龄"}, {"phone", "手机号"}};
            for (String[] field : fields) {
                if (user.has(field[0]) && !user.get(field[0]).isJsonNull()) {
                    String value = user.get(field[0]).getAsString();
                    if (!value.isEmpty()) {
                        message.append(field[1]).append("：").append(value).append("\n");
                    }
                }
            }
        }

        message.append("\n请牢记您的用户名和密码。\n忘记密码可在登录页点击「找回密码」，\n手机号注册的用户可用短信验证码找回。");

        // The dialog cannot be cancelled, so the only way on is its button, which opens the main
        // screen and finishes the registration screen.
        new AlertDialog.Builder(this)
                .setTitle("注册成功")
                .setMessage(message.toString())
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> {
                    startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                    finish();
                })
                .show();
    }

    private void startCountdown() {
        // Any earlier timer is cancelled first so two countdowns never update the button at once.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(60_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks come about once a second over 60 seconds, and integer division truncates,
                // so with 59,400 ms left the button reads 59秒后重发.
                sendSmsButton.setText((millisUntilFinished / 1000) + "秒后重发");
            }

            @Override
            public void onFinish() {
                // Restores the label and re-enables the button, ending the lock that began when
                // the code request was sent.
                sendSmsButton.setText("获取验证码");
                sendSmsButton.setEnabled(true);
            }
        }.start();
    }

    private void showMessage(String msg) {
        ToastUtil.showToast(this, msg);
    }

    /**
     * Checks run in a fixed order and the first failure wins, so the username Tom1 reports the
     * character rule before any length rule; an empty result means every field is valid.
     */
    private String validateInput() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String ageText = ageInput.getText().toString().trim();

        if (username.isEmpty()) return "请输入用户名";
        if (!usernamePattern.matcher(username).matches()) return "用户名只能包含中文和英文字母，不能包含数字、符号或空格";
        // Length counts UTF-16 chars, and each character in the pattern's Chinese range is one
        // char, so 张三 passes with length 2.
        if (username.length() < 2 || username.length() > 20) return "用户名长度须为 2~20 个字符";
        if (password.isEmpty()) return "请输入密码";
        if (password.length() < 6) return "密码长度不够 6 位，请修改密码";
        if (!passwordPattern.matcher(password).matches()) return "密码只能包含中文、英文字母或数字，不能包含符号（如逗号、句号等）";
        // Both fields were trimmed, so spaces at either end of only one of them do not cause a
        // mismatch.
        if (!password.equals(confirmPassword)) return "两次输入的密码不一致，请重新输入";
        if (genderGroup.getCheckedRadioButtonId() == -1) return "请选择性别";

        int age;
        try {
            age = Integer.parseInt(ageText);
        } catch (Exception e) {
            return "请输入正确的年龄";
        }
        // Both bounds are inclusive, so 18 and 100 pass while 17 and 101 fail.
        if (age < 18 || age > 100) return "年龄须在 18~100 之间";
        // The phone must be exactly 11 digits, starting with 1 and then a digit from 3 to 9; a
        // number whose second digit is 2 fails.
        if (!phonePattern.matcher(phone).matches()) return "请输入正确的 11 位手机号";

        return "";
    }
}
