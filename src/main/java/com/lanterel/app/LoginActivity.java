/*
 * Decides at startup whether to skip this screen, show the login form, run an automatic session
 * check behind a spinner, or submit the prefilled credentials at once. onCreate sets
 * autoLoginBlocked from a pending kick notice or the session_lost extra before bindViews reads it,
 * so that order must hold. Manual login goes login → buildLoginParams → Retrofit callback, which
 * persists the token, refresh token, password and switches, then passes through the disclaimer
 * gate to enterMainScreen. The spinner view is shared state: showLoadingOverlay stores it in
 * loadingLayout, and both showSessionError and enterMainScreen remove it.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private EditText usernameInput, passwordInput;
    private CheckBox rememberPasswordBox, autoLoginBox;

    /**
     * These static accessors are used from the Retrofit callback in login, and the callers there
     * check each box for null before reading it.
     */
    static CheckBox getRememberBox(LoginActivity activity) {
        return activity.rememberPasswordBox;
    }

    static CheckBox getAutoLoginBox(LoginActivity activity) {
        return activity.autoLoginBox;
    }

    static void notifySessionError(LoginActivity activity, String msg) {
        activity.showSessionError(msg);
    }

    static void notifyEnterMain(LoginActivity activity) {
        activity.enterMainScreen();
    }
    private CheckBox showPasswordBox;
    // 自动登录失败时重新显示的视图
    private View overlayView;
    // 程序化创建的覆盖层根视图（仅"正在自动登录"转圈时非 null）
    private View loadingLayout;
    // 有被踢下线提示或会话失效时为 true，阻止显式登出后的自动登录
    private boolean autoLoginBlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 若有待显示的被踢下线提示，不走自动登录
        String pendingKick = null;
        // Any exception here leaves pendingKick null, so a failed lookup counts as no kick notice.
        try { pendingKick = ConnectionEpochs.consumePendingKick(this); } catch (Throwable ignore) {}
        // autoLoginBlocked must be set before bindViews runs further down, because the
        // explicit-logout auto-login branch there reads it.
        autoLoginBlocked = (pendingKick != null);

        boolean sessionLost = getIntent() != null && getIntent().getBooleanExtra("session_lost", false);
        if (sessionLost) autoLoginBlocked = true;

        boolean switchDirectLogin = getIntent() != null && getIntent().getBooleanExtra("switch_direct_login", false);
        
        // The shortcut runs only with no kick notice, no lost session and no direct-switch
        // request. Any of those three keeps the user on this screen.
        if (pendingKick == null && !sessionLost && !switchDirectLogin) {
            try {
                // 未显式登出、开启自动登录且有凭据时直接进入主页面
                if (!Prefs.isExplicitLogout(this)
                        && Prefs.getBoolean(this, "auto_login", true)
                        && (Prefs.hasCredentials(this) || Prefs.hasRefreshToken(this) || !Prefs.getToken(this).isEmpty())) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // Clearing the task means Back from MainActivity cannot return to this screen.
                    // finish and return stop the layout from ever being inflated.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    return;
                }
            } catch (Throwable ignore) {}
        }

        setContentView(R.layout.activity_login);
        StatusBarHelper.apply(this);

        bindViews();

        // 若有被踢下线的待显示提示，进入本页时立即弹出
        if (pendingKick != null) showForcedLogoutDialog(pendingKick);

        // 会话失效进入登录页时提示
        if (getIntent() != null && getIntent().getBooleanExtra("session_lost", false)) {
            String lostMsg = getIntent().getStringExtra("session_lost_msg");
            // Only a message containing that exact substring gets the clock-skew explanation.
            // Every other message, including null, gets the generic text.
            String toast = (lostMsg != null && lostMsg.contains("签名已过期"))
                    ? "登录失效，原因是您本机的时间与服务器不一致（偏差超过60秒）。请先校准您手机的系统时间（日期、时间和时区），再重新登录。"
                    : "登录已失效，请重新登录";
            ToastUtil.showToast(this, toast);
        }

        // 登录页暂停背景音乐
        com.lanterel.app.BackgroundMusicManager.get(this).pauseForLogin();
    }

    private void bindViews() {
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        rememberPasswordBox = findViewById(R.id.cb_remember);
        showPasswordBox = findViewById(R.id.cb_show_password);

        // 密码框获焦时朗读已输入位数
        passwordInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) return;
            int len = passwordInput.getText().length();
            passwordInput.setSelection(len);
            String announce = len > 0
                    ? "密码框，已输入 " + len + " 位密码"
                    + (showPasswordBox.isChecked() ? "：" + passwordInput.getText().toString() : "（勾选显示密码可听读内容）")
                    : "密码框，未输入密码";
            passwordInput.announceForAccessibility(announce);
        });
        showPasswordBox.setOnCheckedChangeListener((btn, checked) -> {
            if (checked) {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordInput.setContentDescription("密码输入框（明文可见）");
            } else {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordInput.setContentDescription("密码输入框");
            }
            // 切换后光标回到末尾
            passwordInput.setSelection(passwordInput.getText().length());
        });

        Button btnLogin = findViewById(R.id.btn_login);
        Button btnRegister = findViewById(R.id.btn_register);

        Intent intent = getIntent();
        // A switch_account launch starts with blank fields and focus on the username. Otherwise
        // the last stored username and any stored password are filled in.
        boolean switchaccount = intent != null && getIntent().getBooleanExtra("switch_account", false);
        String lastUser = Prefs.getUsername(this);
        String lastPwd = Prefs.getPassword(this);

        if (switchaccount) {
            usernameInput.setText("");
            passwordInput.setText("");
            usernameInput.requestFocus();
        } else {
            usernameInput.setText(lastUser);
            if (!lastPwd.isEmpty()) passwordInput.setText(lastPwd);
        }
        // The box is checked if the preference is true (default true) or if a password is stored,
        // so a stored password always shows it ticked.
        rememberPasswordBox.setChecked(Prefs.getBoolean(this, "remember_pwd", true) || !lastPwd.isEmpty());
        // autoLoginBox is bound here, and the login callback later reads it back through
        // getAutoLoginBox.
        autoLoginBox = findViewById(R.id.cb_auto_login);
        autoLoginBox.setChecked(Prefs.getBoolean(this, "auto_login", true));

        btnLogin.setOnClickListener(v -> onLoginClick());
        btnRegister.setOnClickListener(this::openRegister);
        findViewById(R.id.tv_forget_password).setOnClickListener(this::openForgetPassword);
        findViewById(R.id.tv_forget_password_qq).setOnClickListener(this::openPasswordRecovery);

        // A lost session leaves the form shown with no automatic path, including the direct-switch
        // login below.
        if (getIntent() != null && getIntent().getBooleanExtra("session_lost", false)) {
            return; // 留在登录页，不启动自动登录
        }

        boolean switchDirectLogin = getIntent() != null && getIntent().getBooleanExtra("switch_direct_login", false);

        // 未显式登出、开启自动登录且有凭据时自动登录
        if (!switchDirectLogin && !Prefs.isExplicitLogout(this)
                && Prefs.getBoolean(this, "auto_login", true)
                && (Prefs.hasCredentials(this) || Prefs.hasRefreshToken(this) || !Prefs.getToken(this).isEmpty())) {
            startAutoLogin();
            return;
        }

        // 显式登出后，开启自动登录且保存了账号密码时也自动登录
        boolean noAutoLogin = getIntent() != null && getIntent().getBooleanExtra("no_autologin", false);
        // After an explicit logout, auto login needs both a stored username and a stored password.
        // It is skipped when autoLoginBlocked is set or the caller passed no_autologin.
        if (!autoLoginBlocked && !noAutoLogin && Prefs.isExplicitLogout(this)
                && Prefs.getBoolean(this, "auto_login", true)
                && !Prefs.getUsername(this).isEmpty() && !Prefs.getPassword(this).isEmpty()) {
            startAutoLogin();
            return;
        }

        // 直接用已填入的账号密码登录
        if (switchDirectLogin) {
            // Runs only when neither auto-login branch fired, submitting the fields prefilled
            // above with failure toasts enabled.
            login(true);
        }
    }

    private void onLoginClick() {
        login(true);
    }

    private void openRegister(View v) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    private void openForgetPassword(View v) {
        startActivity(new Intent(this, ForgetPasswordActivity.class));
    }

    private void openPasswordRecovery(View v) {
        ForgetPasswordActivity.joinQqGroup(this);
    }

    /**
     * 自动登录：盖上转圈遮罩，按会话检查结果进入主页面或提示登录失效。
     */
    private void startAutoLogin() {
        // The overlay goes up first, so the form stays covered while the forced session check
        // runs.
        showLoadingOverlay();
        AuthManager.resolveSessionStatusAsyncForced(this, new AuthManager.SessionStatusCallback() {
            // The callback may arrive off the main thread, so both outcomes are posted with
            // runOnUiThread. Results 1 and 2 count as failure, and every other value enters the
            // main screen.
            @Override public void onResult(int result) {
                // 结果为 2 或 1 时自动登录失败
                if (result == 2 || result == 1) {
                    runOnUiThread(() -> reportSessionExpired()); // 转圈遮罩退掉 + 提示
                    return;
                }
                runOnUiThread(() -> enterMainFromCallback());
            }
        }, true);
    }

    /** 自动登录失败：退掉转圈遮罩并提示 */
    private void reportSessionExpired() {
        notifySessionError(this, "登录已失效，请重新登录");
    }

    /** 自动登录成功：进入主页面 */
    private void enterMainFromCallback() {
        notifyEnterMain(this);
    }

    /** 构建一套登录 params */
    public static com.google.gson.JsonObject buildLoginParams(android.content.Context ctx,
                                                              String username, String password) {
        // Delegates with silent set to false, so interactive logins always report false in that
        // field.
        return buildLoginParamsSilent(ctx, username, password, false);
    }

    public static com.google.gson.JsonObject buildLoginParamsSilent(android.content.Context ctx,
                                                                    String username,
                                                                    String password,
                                                                    boolean silent) {
        // Apart from the two credentials, every field is filled from device helpers on each call.
        // The tamper flag is computed again each time.
        com.google.gson.JsonObject params = new com.google.gson.JsonObject();
        params.addProperty("username", username);
        params.addProperty("password", password);
        params.addProperty("software_key", "100010");
        String deviceId = com.lanterel.app.api.SignKey.getDeviceId(ctx);
        params.addProperty("device_id", deviceId);
        params.addProperty("device_secret_hash", com.lanterel.app.api.SignKey.getDeviceSecretHash());
        // 上报设备篡改检测结果
        params.addProperty("tampered", com.lanterel.app.RootDetector.isTamperedWithContext(ctx, false));
        // 上报设备信息
        params.addProperty("platform", com.lanterel.app.RootDetector.getOsName());
        params.addProperty("model", com.lanterel.app.RootDetector.getDeviceModel());
        params.addProperty("os_version", com.lanterel.app.RootDetector.getOsVersion());
        params.addProperty("brand", com.lanterel.app.RootDetector.getDeviceBrand());
        params.addProperty("hardware_serial", DeviceIds.getSystemSerial(ctx));
        params.addProperty("silent", silent);
        return params;
    }

    /**
     * 手动登录：校验输入后请求登录接口，成功后保存登录信息并进入主页面。
     */
    private void login(boolean showTips) {
        // Both fields are trimmed, so leading or trailing spaces in a password are never sent.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if (username.isEmpty() || password.isEmpty()) {
            if (showTips) ToastUtil.showToast(this, "请输入用户名和密码");
            return;
        }
        // 存在安全风险的设备禁止登录
        if (RootDetector.isTamperedWithContext(this, false)) {
            if (showTips) ToastUtil.showToast(this, "设备存在安全风险（被调试/注入），禁止登录");
            return;
        }
        com.google.gson.JsonObject params = buildLoginParams(this, username, password);

        ApiService api = ApiClient.get().create(ApiService.class);
        api.login(params).enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call,
                                   Response<com.google.gson.JsonObject> response) {
                // Guards against touching an activity that closed while the request was in flight.
                // Both callbacks check this.
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null) {
                    if (showTips) {
                        ToastUtil.showToast(LoginActivity.this, com.lanterel.app.JsonUtils.getResponseErrorMessage(response));
                    }
                    return;
                }
                com.google.gson.JsonObject body = response.body();
                // Takes the first non-empty value of access_token or token. An otherwise
                // successful body with neither is treated as a failed login, and the server's
                // message is shown if it has one.
                String token = com.lanterel.app.JsonUtils.getFirstString(body, "access_token", "token");
                if (token.isEmpty()) {
                    if (showTips) {
                        String msg = com.lanterel.app.JsonUtils.parseErrorMessage(body);
                        ToastUtil.showToast(LoginActivity.this, msg.isEmpty() ? "登录失败，请检查账号或密码" : msg);
                    }
                    return;
                }
                String serverUsername = com.lanterel.app.JsonUtils.getFirstString(body, "username");
                // Falls back to the trimmed typed username when the response omits it. This name
                // is what gets saved and what the disclaimer check keys on.
                if (serverUsername.isEmpty()) serverUsername = username;

                Prefs.save(LoginActivity.this, token, serverUsername);
                Prefs.setExplicitLogout(LoginActivity.this, false);
                // 保存刷新 token，没有则清除本地的
                String rt = com.lanterel.app.JsonUtils.getFirstString(body, "refresh_token");
                // A response without a refresh token clears the stored one, so an older token
                // cannot outlive this login.
                if (!rt.isEmpty()) {
                    Prefs.saveRefreshToken(LoginActivity.this, rt);
                } else {
                    Prefs.clearRefreshToken(LoginActivity.this);
                }
                // 保存密码以及记住密码、自动登录开关
                boolean rememberPwd = getRememberBox(LoginActivity.this) != null
                        && getRememberBox(LoginActivity.this).isChecked();
                // With remember unchecked an empty string is stored, which overwrites any earlier
                // saved password.
                Prefs.savePassword(LoginActivity.this, rememberPwd ? password : "");
                Prefs.setBoolean(LoginActivity.this, "remember_pwd", rememberPwd);
                boolean autoLogin = getAutoLoginBox(LoginActivity.this) != null
                        && getAutoLoginBox(LoginActivity.this).isChecked();
                Prefs.setBoolean(LoginActivity.this, "auto_login", autoLogin);
                // Reading the password back as empty right after saving it means it did not
                // persist. Auto login after an explicit logout needs a stored password, so the
                // user is warned.
                if (rememberPwd && Prefs.getPassword(LoginActivity.this).isEmpty()) {
                    ToastUtil.showToast(LoginActivity.this, "提示：本机加密不可用，密码未能记住，将无法自动登录");
                }
                // 从响应内嵌的 user 对象中取 user_id
                com.google.gson.JsonObject userObj = null;
                // user_id is stored only when user is a JSON object. Otherwise the previous stored
                // id is left untouched.
                if (body.has("user") && body.get("user").isJsonObject()) {
                    userObj = body.getAsJsonObject("user");
                }
                if (userObj != null) {
                    Prefs.setUserId(LoginActivity.this,
                            com.lanterel.app.JsonUtils.getInt(userObj, "user_id"));
                }
                // 登录成功：确保拿到签名密钥
                com.lanterel.app.api.SignKey.ensureSignKeyAsync(LoginActivity.this);
                KeyAttestation.startAttestation(LoginActivity.this, null);
                // Declining the disclaimer runs the empty callback, which leaves the user on the
                // login form.
                if (DisclaimerManager.isAgreed(LoginActivity.this, serverUsername)) {
                    notifyEnterMain(LoginActivity.this);
                } else {
                    DisclaimerManager.showDisclaimer(LoginActivity.this, serverUsername, () -> notifyEnterMain(LoginActivity.this), () -> {
                    });
                }
            }

            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (showTips) {
                    // Network failures show the exception message, which may read null when the
                    // throwable carries none.
                    ToastUtil.showToast(LoginActivity.this, "网络错误：" + t.getMessage());
                }
            }
        });
    }

    private void showForcedLogoutDialog(String serverMsg) {
        // 按服务器消息选择提示文字
        String displayMsg;
        // The substring match takes priority. A null or empty message gets the default text, and
        // any other server text is shown verbatim.
        if (serverMsg != null && serverMsg.contains("密码已修改")) {
            displayMsg = "您的密码已被修改，请用新密码重新登录。";
        } else if (serverMsg == null || serverMsg.isEmpty()) {
            displayMsg = "您的账号已在其他设备登录，您已被强制下线。";
        } else {
            displayMsg = serverMsg;
        }
        // The dialog cannot be cancelled, so the user must press the button to dismiss it.
        new AlertDialog.Builder(this)
                .setTitle("账号下线")
                .setMessage(displayMsg)
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** 自动登录失败：退掉转圈遮罩、显示视图并提示。 */
    private void showSessionError(String msg) {
        removeLoadingOverlay();
        if (overlayView != null) overlayView.setVisibility(View.VISIBLE);
        ToastUtil.showToast(this, msg);
    }

    /** 进入主页面：重置连接状态 + 拉起推送 service + 跳转 MainActivity */
    private void enterMainScreen() {
        // The connection state is reset and the epoch bumped before MainActivity or the push
        // service starts.
        com.lanterel.app.ConnectionEpochs.resetHandling();
        com.lanterel.app.ConnectionEpochs.bumpEpoch();
        com.lanterel.app.Prefs.setExplicitLogout(this, false);
        // 记住已登录账号，供切换账号使用
        com.lanterel.app.Prefs.addSwitchAccount(this,
                com.lanterel.app.Prefs.getUsername(this),
                com.lanterel.app.Prefs.getPassword(this));
        removeLoadingOverlay();
        try {
            Intent si = new Intent(LoginActivity.this, ChatPushService.class);
            // From API 26 a service must be started with startForegroundService. Any start failure
            // is swallowed so navigation still proceeds.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(si); else startService(si);
        } catch (Exception ignore) {}
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    /** 移除程序化创建的 loading 覆盖层。覆盖层是 addView(root)，按引用从父布局移除。 */
    private void removeLoadingOverlay() {
        // loadingLayout is nulled after removal, so later calls do nothing.
        if (loadingLayout != null) {
            ViewGroup decor = findViewById(android.R.id.content);
            if (decor != null) decor.removeView(loadingLayout);
            loadingLayout = null;
        }
    }

    /**
     * 显示"正在自动登录"转圈提示，直接在 content 容器上构建，盖住登录表单。
     */
    private void showLoadingOverlay() {
        ViewGroup decor = findViewById(android.R.id.content);
        if (decor == null) return;
        // 构建根布局：竖向居中、深色背景
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF15131C);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 转圈条
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        pb.setIndeterminate(true);
        LinearLayout.LayoutParams pblp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This margin is in raw pixels, not dp, while setTextSize below defaults to sp.
        pblp.bottomMargin = 24;
        pb.setLayoutParams(pblp);
        // 提示文字（白色 16sp）
        TextView tv = new TextView(this);
        tv.setText("正在自动登录…");
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        root.addView(pb);
        root.addView(tv);
        // 记下引用，供 removeLoadingOverlay 移除
        decor.addView(root);
        loadingLayout = root;
    }
}
