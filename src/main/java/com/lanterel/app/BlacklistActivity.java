/*
 * Shows the logged-in user's chat blacklist and lets each entry be removed. onResume calls
 * loadBlacklist, which fetches the entries for the stored user id into the shared blacklist list
 * and switches between the progress bar, the list and a message. Each row's remove button calls
 * removeFromBlacklist, which reloads the whole list when the removal succeeds. Responses that
 * arrive after the activity is finishing or destroyed are dropped.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

/**
 * 聊天黑名单 Activity：加载当前用户拉黑的对象，并可逐项移出黑名单。
 */
public class BlacklistActivity extends AppCompatActivity {

    private ListView listView;
    private ProgressBar progressBar;
    private TextView messageView;

    private ApiService apiService;
    /**
     * 0 means no logged-in user; loadBlacklist treats any value of 0 or below as not logged in.
     */
    private int userId = 0;

    /**
     * This is the backing data for BlacklistAdapter, and it is cleared and refilled in place on
     * each successful load.
     */
    private List<JsonObject> blacklist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);

        apiService = ApiClient.get().create(ApiService.class);
        // The user id is read once in onCreate, so a login change is not seen until the activity
        // is recreated.
        userId = Prefs.getUserId(this);

        listView = findViewById(R.id.blacklistList);
        progressBar = findViewById(R.id.blacklistProgress);
        messageView = findViewById(R.id.blacklistMessage);

        findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list on the first show and every time
        // the screen comes back to the foreground.
        loadBlacklist();
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void loadBlacklist() {
        // With no user, only the "please log in" message is shown and no request is made; the
        // progress bar and list keep their current visibility.
        if (userId <= 0) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText("请先登录");
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);

        apiService.chatBlacklist(userId, "user").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The callback can arrive after the user has left, so views of a finishing or
                // destroyed activity are not touched.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                JsonArray data = JsonUtils.getDataArray(body);
                // Clearing first makes a reload replace the old rows instead of appending to them.
                blacklist.clear();
                for (int i = 0; i < data.size(); i++) {
                    blacklist.add(data.get(i).getAsJsonObject());
                }
                if (blacklist.isEmpty()) {
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText("黑名单为空");
                    // Detaching the adapter drops rows left from an earlier load, for example
                    // after the last entry was removed; the list is already hidden from the GONE
                    // set before the request.
                    listView.setAdapter(null);
                } else {
                    // A new adapter is created on every non-empty load, but it wraps the same
                    // blacklist list.
                    listView.setAdapter(new BlacklistAdapter());
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // On a network failure the spinner is hidden and the error text is shown, while
                // the list stays hidden.
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText("加载失败：" + t.getMessage());
            }
        });
    }

    private void removeFromBlacklist(JsonObject item) {
        // The removal is keyed by blocked_id and blocked_type read from the row's own JSON.
        int blockedId = JsonUtils.getInt(item, "blocked_id");
        String blockedType = JsonUtils.getStringField(item, "blocked_type");
        // An entry without a blocked_type falls back to "user".
        if (blockedType.isEmpty()) blockedType = "user";

        apiService.chatBlacklistRemove(userId, "user", blockedId, blockedType)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (isFinishing() || isDestroyed()) return;
                        JsonObject body = response.body();
                        if (JsonUtils.isSuccess(body)) {
                            ToastUtil.showToast(BlacklistActivity.this, "已移出黑名单");
                            // The whole list is fetched again instead of the row being dropped
                            // locally, so the screen matches the server.
                            loadBlacklist();
                        } else {
                            // For a non-success response, the toast shows the error text that
                            // JsonUtils extracts from the body.
                            ToastUtil.showToast(BlacklistActivity.this,
                                    JsonUtils.parseErrorMessage(body));
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        ToastUtil.showToast(BlacklistActivity.this,
                                "网络错误：" + t.getMessage());
                    }
                });
    }

    /** 黑名单列表适配器：每项显示名称和移出按钮。 */
    private class BlacklistAdapter extends ArrayAdapter<JsonObject> {
        BlacklistAdapter() {
            // The activity's blacklist list is passed as the adapter data, so getCount and getItem
            // read from it.
            super(BlacklistActivity.this, R.layout.item_blacklist, blacklist);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled row views are reused, and a row is inflated only when none is supplied.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_blacklist, parent, false);
            }
            final JsonObject item = getItem(position);
            TextView nameView = view.findViewById(R.id.itemName);
            nameView.setText(JsonUtils.getStringField(item, "name"));

            Button removeBtn = view.findViewById(R.id.itemRemoveButton);
            // The listener is set again on every bind because a recycled row may have shown a
            // different item before.
            removeBtn.setOnClickListener(v -> onRemoveClick(item, v));
            return view;
        }

        private void onRemoveClick(JsonObject item, View v) {
            removeFromBlacklist(item);
        }
    }
}
