/*
 * Shows the administrators the server reports as online and opens a chat session with the one the
 * user taps. onCreate reads the stored user id; if it is not positive, it first asks the server
 * for the current user and saves the id it gets back, then loads the admin list whether or not
 * that lookup worked. The admins list and the ListView labels are filled in the same order, so a
 * tapped row position picks the matching admin object. A tap requests a session; on success
 * ChatActivity opens with the session id and admin name, and this screen closes.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Contact administrator: shows online admin list. */
public class ContactAdminActivity extends AppCompatActivity {

    private ApiService apiService;
    private int userId;
    /**
     * Raw admin objects in row order; tap handling indexes into this list by row position.
     */
    private final List<JsonObject> admins = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_admin);
        apiService = ApiClient.get().create(ApiService.class);
        listView = findViewById(R.id.lv_admins);
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        listView.setOnItemClickListener(this::onAdminItemClick);

        userId = Prefs.getUserId(this);
        // A positive stored id skips the server lookup and goes straight to loading the list.
        if (userId > 0) {
            loadOnlineAdmins();
        } else {
            fetchUserThen(this::loadOnlineAdmins);
        }
    }

    /**
     * Runs next after the user lookup on every path, whether the auth header is empty, the
     * response arrives or the call fails, except when the activity is already finishing or
     * destroyed as the response comes back.
     */
    private void fetchUserThen(Runnable next) {
        String auth = JsonUtils.buildAuthHeader(this);
        // With an empty header there is nothing to authenticate with, so the call is skipped and
        // userId keeps its non-positive value.
        if (auth.isEmpty()) {
            next.run();
            return;
        }
        apiService.me(auth).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = r.body();
                // userId and the stored id change only when the body holds a "user" object;
                // otherwise the earlier value stays.
                if (body != null && body.has("user") && body.get("user").isJsonObject()) {
                    JsonObject user = body.getAsJsonObject("user");
                    userId = JsonUtils.getInt(user, "user_id");
                    Prefs.setUserId(ContactAdminActivity.this, userId);
                }
                // The list loads even if no user was found, and a later tap is then stopped by the
                // login check in onAdminItemClick.
                next.run();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                next.run();
            }
        });
    }

    private void loadOnlineAdmins() {
        apiService.chatOnlineAdmins().enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonArray list = JsonUtils.getDataArray(r.body());
                // Cleared before refilling so positions line up with the labels built from this
                // response.
                admins.clear();
                List<String> labels = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    JsonObject item = list.get(i).getAsJsonObject();
                    admins.add(item);
                    String name = JsonUtils.getStringField(item, "username");
                    // Each label is the username followed by a fixed online marker in full-width
                    // parentheses.
                    labels.add(name + "（在线）");
                }
                runOnUiThread(() -> showAdmins(labels));
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                runOnUiThread(() -> showLoadError(t));
            }
        });
    }

    private void showAdmins(List<String> labels) {
        if (labels.isEmpty()) {
            // The placeholder row is added to labels only, not to admins, so tapping it falls
            // outside admins and is ignored.
            labels.add("当前没有在线客服，请稍后再试");
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    private void showLoadError(Throwable t) {
        List<String> labels = new ArrayList<>();
        labels.add("加载失败：" + t.getMessage());
        // This error row likewise has no admin behind it, so a tap on it is ignored by the
        // position check.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    private void onAdminItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= admins.size()) return;
        // userId can still be zero or less here if the lookup in fetchUserThen was skipped or
        // failed.
        if (userId <= 0) {
            ToastUtil.showToast(this, "请先登录后再联系客服");
            return;
        }
        JsonObject admin = admins.get(position);
        int adminId = JsonUtils.getInt(admin, "id");
        String adminName = JsonUtils.getStringField(admin, "username");
        apiService.chatAdminSession(userId, "user", adminId).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = JsonUtils.getDataObject(r.body());
                int sessionId = JsonUtils.getInt(data, "id");
                // A session id of zero or less counts as failure, and the error text is taken from
                // the same response body.
                if (sessionId <= 0) {
                    String err = JsonUtils.parseErrorMessage(r.body());
                    ToastUtil.showToast(ContactAdminActivity.this, "建立会话失败：" + err);
                    return;
                }
                Intent intent = new Intent(ContactAdminActivity.this, ChatActivity.class);
                intent.putExtra("session_id", sessionId);
                intent.putExtra("title", adminName);
                startActivity(intent);
                // Closing this screen takes it off the back stack, so leaving the chat returns to
                // whatever came before the admin list.
                finish();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ContactAdminActivity.this, "建立会话失败：" + t.getMessage());
            }
        });
    }

    private void onBackClick(View v) {
        finish();
    }
}
