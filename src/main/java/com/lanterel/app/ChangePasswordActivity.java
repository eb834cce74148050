/*
 * Collects the old password and a new one typed twice, checks them locally, then posts all three
 * values to the server's password-change call. The submit button is disabled while the request is
 * pending and re-enabled when it ends. The activity closes only when the server confirms the
 * change. Without a non-empty auth header the activity closes during creation.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmInput;
    private Button submitButton;

    private ApiService api;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        oldPasswordInput = findViewById(R.id.oldPasswordInput);
        newPasswordInput = findViewById(R.id.newPasswordInput);
        confirmInput = findViewById(R.id.confirmInput);
        submitButton = findViewById(R.id.btnSubmit);

        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);

        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录");
            finish();
            return;
        }
        // api is created only after the token check, and the submit listener that uses it is
        // attached only in that same path.
        api = ApiClient.get().create(ApiService.class);

        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onSubmitClick(View v) {
        submit();
    }

    private void submit() {
        String oldPwd = oldPasswordInput.getText().toString();
        String newPwd = newPasswordInput.getText().toString();
        String confirm = confirmInput.getText().toString();
        // Checks run in order and stop at the first failure: empty old password, then a new
        // password shorter than six characters (for example "12345"), then a confirmation that
        // differs from the new password.
        if (oldPwd.isEmpty()) {
            ToastUtil.showToast(this, "请输入原密码");
            return;
        }
        if (newPwd.length() < 6) {
            ToastUtil.showToast(this, "新密码至少6位");
            return;
        }
        if (!newPwd.equals(confirm)) {
            ToastUtil.showToast(this, "两次输入的新密码不一致");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("old_password", oldPwd);
        body.addProperty("new_password", newPwd);
        // The confirmation is sent too, even though it has already been checked equal to the new
        // password.
        body.addProperty("confirm_password", confirm);

        submitButton.setEnabled(false);
        api.changePassword(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                submitButton.setEnabled(true);
                JsonObject resp = response.body();
                // Success needs an HTTP 2xx status, a non-null body and the body's own success
                // flag; anything else shows the response's error and keeps the form open for
                // another try.
                if (response.isSuccessful() && resp != null && JsonUtils.isSuccess(resp)) {
                    ToastUtil.showToast(ChangePasswordActivity.this, "密码修改成功");
                    finish();
                } else {
                    ToastUtil.showToast(ChangePasswordActivity.this,
                            JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // Re-enabled on network failure so the user can retry.
                submitButton.setEnabled(true);
                ToastUtil.showToast(ChangePasswordActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }
}
