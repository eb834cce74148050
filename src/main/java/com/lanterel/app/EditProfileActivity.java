/*
 * Lets a signed-in user edit username, email, gender and age, and set a custom pat text, all
 * through asynchronous server calls. onCreate reads the auth value and closes the screen if it is
 * empty. Otherwise it enqueues the edit rules request and the current profile request without
 * waiting for either, and their callbacks fill the rule fields, the rules panel and the form.
 * Pressing save opens a dialog built from the rule fields. That dialog blocks when required
 * authorization is missing or silver is short, and otherwise leads to submitProfile, which
 * validates the input before sending. A rejected submit reloads the rules so the panel shows the
 * server's current state.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileActivity extends AppCompatActivity {
    private EditText etUsername, etEmail, etAge;
    private Spinner spinnerGender;
    private Button btnSave;
    private ApiService apiService;
    /**
     * Holds the value from buildAuthHeader and is passed as the first argument of each profile
     * request.
     */
    private String userId;
    /**
     * One or more CJK ideographs or ASCII letters; length is checked separately in submitProfile.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z]+$");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    // 资料修改规则状态
    private int requireAuth = 0;
    /**
     * Until loadProfileSettings succeeds these keep their defaults, so showRulesDialog lists no
     * requirement and blocks nothing.
     */
    private int requireSilver = 0;
    private int silverCost = 0;
    private boolean hasAuth = false;
    private long silverBalance = 0;

    // 拍一拍自定义文本：空=默认"肩膀"
    private String patText = "";

    private Button btnPatSetting;
    private TextView tvRules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editprofile);
        etUsername = findViewById(R.id.et_username);
        etEmail = findViewById(R.id.et_email);
        spinnerGender = findViewById(R.id.spinner_gender);
        etAge = findViewById(R.id.et_age);
        tvRules = findViewById(R.id.tv_rules);
        btnSave = findViewById(R.id.btn_save);
        btnPatSetting = findViewById(R.id.btn_pat_setting);
        // The pat button may be absent from the layout; refreshPatSettingButton makes the same
        // null check.
        if (btnPatSetting != null) {
            btnPatSetting.setOnClickListener(v -> showPatTextDialog());
        }

        // 性别下拉框初始化
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, new String[]{"未知", "男", "女"});
        // The item order, 0 未知, 1 男, 2 女, must match the index mapping in loadUserProfile.
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderAdapter);

        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 获取登录凭据
        userId = JsonUtils.buildAuthHeader(this);
        // With no credential the activity closes, and the return skips creating apiService and
        // both loads.
        if (userId.isEmpty()) {
            ToastUtil.showToast(this, "未登录");
            finish();
            return;
        }
        apiService = ApiClient.get().create(ApiService.class);

        // 先加载资料修改规则，再加载用户资料
        loadProfileSettings();
        // Both calls are only enqueued, so their responses can arrive in either order; each
        // callback writes its own fields.
        loadUserProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (btnSave != null) {
            // Save opens the rules dialog instead of submitting; submitProfile runs only from that
            // dialog's confirm button.
            btnSave.setOnClickListener(v -> showRulesDialog());
        }
    }

    // 提交前先弹出规则说明，让用户确认当前规则
    private void showRulesDialog() {
        StringBuilder msg = new StringBuilder();
        msg.append("修改个人资料规则说明：\n");
        // Only the value 1 counts as required; any other number is treated as not required.
        if (requireAuth == 1) {
            msg.append("· 需要账户授权（当前：")
               .append(hasAuth ? "已授权 " : "未授权 ")
               .append("）\n");
        }
        if (requireSilver == 1) {
            msg.append("· 需扣除 ").append(silverCost).append(" 银两\n");
        }

        // Authorization is checked before silver, so at most one blocking dialog appears and the
        // confirm path is never reached.
        if (requireAuth == 1 && !hasAuth) {
            msg.append("\n您未获得账户授权，无法修改用户资料。");
            styleDialogButtons(new AlertDialog.Builder(this)
                    .setTitle("无法修改资料")
                    .setMessage(msg.toString())
                    .setPositiveButton("知道了", null)
                    .show());
            return;
        }
        // With a cost of 100 and a balance of 30 the message says 70 more silver is needed; the
        // difference is computed as a long.
        if (requireSilver == 1 && silverBalance < silverCost) {
            msg.append("\n银两不足，修改资料需要 ")
               .append(silverCost)
               .append(" 银两，你还差 ")
               .append(silverCost - silverBalance)
               .append(" 银两。");
            styleDialogButtons(new AlertDialog.Builder(this)
                    .setTitle("无法修改资料")
                    .setMessage(msg.toString())
                    .setPositiveButton("知道了", null)
                    .show());
            return;
        }

        msg.append("\n确认按以上规则提交修改？");
        styleDialogButtons(new AlertDialog.Builder(this)
                .setTitle("修改个人资料")
                .setMessage(msg.toString())
                .setPositiveButton("确认修改", (dialog, which) -> submitProfile())
                .setNegativeButton("取消", null)
                .show());
    }

    // 用户资料加载
    private void loadUserProfile() {  // void：无返回值
        // 调用接口拉取当前用户资料
        Call<JsonObject> call = apiService.me(userId);
        // 异步请求（等待服务器返回，不阻塞界面）
        call.enqueue(new Callback<JsonObject>() {  // 接口回调
            // 请求失败（网络错误、服务器宕机等）
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failed load leaves the form empty and shows nothing.
                if (isFinishing() || isDestroyed()) return;
            }

            // 服务器返回响应（成功/失败均会触发）
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = response.body();
                    JsonObject userObj = null;
                    // The user object is read from a top-level "user" object when present,
                    // otherwise from the data object.
                    if (body.has("user") && body.get("user").isJsonObject()) {
                        userObj = body.getAsJsonObject("user");
                    } else {
                        userObj = JsonUtils.getDataObject(body);
                    }

                    // 安全读取字段
                    String username = JsonUtils.getStringField(userObj, "username");
                    String email = JsonUtils.getStringField(userObj, "email");
                    String gender = JsonUtils.getStringField(userObj, "gender");
                    int age = JsonUtils.getIntOrDefault(userObj, "age", 0);

                    // 回填到输入框
                    etUsername.setText(username);
                    etEmail.setText(email);
                    // Any gender other than 男 or 女, null included, selects index 0 (未知).
                    int genderPos = "男".equals(gender) ? 1 : "女".equals(gender) ? 2 : 0;
                    spinnerGender.setSelection(genderPos);
                    // An age of 0 or less leaves the field empty instead of showing 0.
                    etAge.setText(age > 0 ? String.valueOf(age) : "");

                    // 回填拍一拍自定义文本
                    patText = JsonUtils.getStringField(userObj, "pat_text");
                    // patText is replaced by the server value and the button label is rebuilt from
                    // it.
                    refreshPatSettingButton();
                }
            }
        });
    }

    // 提交个人资料
    private void submitProfile() {
        String username = etUsername.getText().toString().trim();
        String email = etEmail.getText().toString().trim();

        // The pattern runs first: "张三1" fails on the digit, while "A" passes the pattern but fails
        // the 2 to 20 length check.
        if (!USERNAME_PATTERN.matcher(username).matches()) {
            ToastUtil.showToast(this, "用户名只能包含中文和英文字母，不能包含数字、符号或空格");
            return;
        }
        if (username.length() < 2 || username.length() > 20) {
            ToastUtil.showToast(this, "用户名长度须为 2~20 个字符");
            return;
        }
        // An empty email is allowed and sent as an empty string.
        if (!email.isEmpty() && !EMAIL_PATTERN.matcher(email).matches()) {
            ToastUtil.showToast(this, "邮箱格式不正确（示例：name@example.com）");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("email", email);
        body.addProperty("gender", spinnerGender.getSelectedItem() != null
                ? spinnerGender.getSelectedItem().toString() : "未知");
        String ageText = etAge.getText().toString().trim();
        int age = 0;
        // An empty or non-numeric age is sent as 0.
        try { age = Integer.parseInt(ageText); } catch (Exception ignored) {}
        body.addProperty("age", age);

        // Save stays disabled while the request is in flight so it cannot be sent twice; both
        // callbacks enable it again.
        btnSave.setEnabled(false);
        Call<JsonObject> call = apiService.updateProfileV2(userId, body);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                btnSave.setEnabled(true);
                JsonObject respBody = response.body();
                if (response.isSuccessful() && respBody != null && JsonUtils.isSuccess(respBody)) {
                    ToastUtil.showToast(EditProfileActivity.this, "资料修改成功");
                    // 同步用户名到Prefs
                    Prefs.saveUsername(EditProfileActivity.this, etUsername.getText().toString().trim());
                    finish();
                } else {
                    // On failure the rules are fetched again, because the rejection may come from
                    // rules or a balance that changed after the last load.
                    String msg = com.lanterel.app.JsonUtils.getResponseErrorMessage(response);
                    ToastUtil.showToast(EditProfileActivity.this, msg);
                    // 重新拉取规则并刷新规则面板
                    loadProfileSettings();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                btnSave.setEnabled(true);
                ToastUtil.showToast(EditProfileActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // 拍一拍内容入口：点「设置拍一拍内容」弹输入框
    private void showPatTextDialog() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // The field starts with the current pat text, and the cursor is placed at its end.
        input.setText(patText == null ? "" : patText);
        input.setSelection(input.getText().length());
        input.setHint("例如：肩膀、脑袋、小脸");
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFFB0A8C0);
        input.setBackgroundColor(0xFF211C30);
        input.setContentDescription("拍一拍内容输入框");

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("拍一拍内容")
                .setMessage("你拍一拍别人时，世界聊天会显示「拍了拍 对方 的（这里填的内容）」。" +
                        "留空恢复默认「肩膀」，最多 20 个字。")
                .setView(input)
                .setPositiveButton("保存", (d, w) -> savePatText(input.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .show();
        // Buttons are styled after show(), because AlertDialog.getButton returns them only once
        // the dialog has been created.
        styleDialogButtons(dialog);
    }

    private void styleDialogButtons(AlertDialog dialog) {  // void：无返回值
        if (dialog == null) return;
        TextView btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        TextView btnNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The blocking dialogs have only a positive button, so each button is null-checked on its
        // own.
        if (btnPos != null) {
            btnPos.setTextColor(0xFF81D4FA);
            btnPos.setTextSize(16f);
        }
        if (btnNeg != null) {
            btnNeg.setTextColor(0xFFFFB74D);
            btnNeg.setTextSize(16f);
        }
    }

    // 保存拍一拍内容
    private void savePatText(String text) {
        // apiService stays null when onCreate closed the screen early for lack of a login.
        if (apiService == null) {
            ToastUtil.showToast(this, "未登录");
            return;
        }
        // An empty string asks the server to go back to the default "肩膀".
        Call<JsonObject> call = apiService.worldPatText(text);
        call.enqueue(new Callback<JsonObject>() {
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject respBody = response.body();
                if (JsonUtils.isSuccess(respBody)) {
                    // The local text and the button label change only after the server reports
                    // success.
                    patText = text;
                    refreshPatSettingButton();
                    ToastUtil.showToast(EditProfileActivity.this,
                            text.isEmpty() ? "已恢复默认「肩膀」" : "拍一拍内容已保存：" + text);
                } else {
                    ToastUtil.showToast(EditProfileActivity.this, com.lanterel.app.JsonUtils.getResponseErrorMessage(response));
                }
            }
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(EditProfileActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // 按钮文案随当前 patText 变化，提示用户当前状态
    private void refreshPatSettingButton() {
        if (btnPatSetting == null) return;
        // A null or empty patText is shown as the default "肩膀".
        String current = (patText == null || patText.isEmpty()) ? "肩膀（默认）" : patText;
        btnPatSetting.setText("设置拍一拍内容（当前：" + current + "）");
    }

    // 拉取资料修改规则，刷新规则面板文案
    private void loadProfileSettings() {
        Call<JsonObject> call = apiService.profileSettings(userId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // A failed or unsuccessful response leaves the rule fields and the panel as they
                // were.
                if (response.isSuccessful() && response.body() != null && com.lanterel.app.JsonUtils.isSuccess(response.body())) {
                    JsonObject d = com.lanterel.app.JsonUtils.getDataObject(response.body());
                    requireAuth = com.lanterel.app.JsonUtils.getIntOrDefault(d, "require_auth", 0);
                    requireSilver = com.lanterel.app.JsonUtils.getIntOrDefault(d, "require_silver", 0);
                    silverCost = com.lanterel.app.JsonUtils.getIntOrDefault(d, "silver_cost", 0);
                    // Only has_auth equal to 1 counts as authorized.
                    hasAuth = com.lanterel.app.JsonUtils.getIntOrDefault(d, "has_auth", 0) == 1;
                    silverBalance = com.lanterel.app.JsonUtils.getLongOrDefault(d, "silver_balance", 0L);
                    updateRulesView();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
            }
        });
    }

    /**
     * Unlike the dialog, the panel also lists the rules that are not required, so it always shows
     * two lines under its heading.
     */
    private void updateRulesView() {
        StringBuilder sb = new StringBuilder();
        sb.append("修改个人资料规则：\n");
        if (requireAuth == 1) {
            sb.append("· 需要账户授权（当前：").append(hasAuth ? "已授权" : "未授权").append("）\n");
        } else {
            sb.append("· 账户授权：不需要\n");
        }
        if (requireSilver == 1) {
            sb.append("· 需要扣除 ").append(silverCost).append(" 银两\n");
        } else {
            sb.append("· 扣除银两：不需要\n");
        }
        tvRules.setText(sb.toString());
    }
}
