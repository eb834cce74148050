/*
 * Shows the signed-in user's incoming friend requests from the chat API and lets each pending one
 * be accepted or rejected. onCreate sets up the API service, the stored user id and the views.
 * onResume calls loadRequests, which switches between loading bar, list and status text and
 * refills the shared requests list that the inner adapter reads. Accept and reject buttons call
 * handleRequest, which posts the decision and reloads the list when the server reports success.
 * Every network callback returns early once the activity is finishing or destroyed, so views of a
 * closed screen are not touched.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class FriendRequestActivity extends AppCompatActivity {

    private ApiService apiService;
    private ListView requestList;
    private ProgressBar loadingBar;
    private TextView statusText;
    /**
     * Backing list for the adapter; each new adapter is built over this same list, so loadRequests
     * must clear and refill it before setting the adapter.
     */
    private final List<JsonObject> requests = new ArrayList<>();
    /**
     * Read from Prefs; a value of 0 or below is treated as signed out by loadRequests.
     */
    private int userId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_requests);

        apiService = ApiClient.get().create(ApiService.class);
        userId = Prefs.getUserId(FriendRequestActivity.this);

        requestList = findViewById(R.id.requestList);
        loadingBar = findViewById(R.id.loadingBar);
        statusText = findViewById(R.id.statusText);

        findViewById(R.id.backBtn).setOnClickListener(v -> onBackClick(v));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground as well as after onCreate, so decisions made
        // elsewhere show up when the screen comes back.
        loadRequests();
    }

    private void loadRequests() {
        // Without a valid id no request is sent, and the loading bar and list keep whatever
        // visibility they already had.
        if (userId <= 0) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("请先登录");
            return;
        }

        loadingBar.setVisibility(View.VISIBLE);
        requestList.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);

        // The query always sends the role string "user" and side 0.
        int side = 0;
        apiService.chatFriendRequests(userId, "user", side).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                // The array is read before the success check but only used after it passes.
                JsonArray arr = JsonUtils.getDataArray(data);
                if (!JsonUtils.isSuccess(data)) {
                    loadingBar.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("加载失败：" + JsonUtils.parseErrorMessage(data));
                    return;
                }
                // Clearing first makes a reload replace the rows instead of appending; each array
                // element must be a JSON object, since Gson's getAsJsonObject throws otherwise.
                requests.clear();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject o = arr.get(i).getAsJsonObject();
                    requests.add(o);
                }
                if (requests.isEmpty()) {
                    loadingBar.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("暂无好友申请");
                    // Dropping the adapter keeps stale rows from reappearing; the list itself
                    // stays hidden from the earlier GONE.
                    requestList.setAdapter(null);
                    return;
                }
                requestList.setAdapter(new FriendRequestAdapter());
                loadingBar.setVisibility(View.GONE);
                requestList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                loadingBar.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("加载失败：" + t.getMessage());
            }
        });
    }

    private void handleRequest(JsonObject request, int action) {
        JsonObject body = new JsonObject();
        // The request id comes from the row's "id" field; the adapter passes action 1 for accept
        // and 2 for reject.
        body.addProperty("request_id", JsonUtils.getInt(request, "id"));
        body.addProperty("action", action);

        apiService.chatFriendHandle(userId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                // On success the whole list is reloaded so the row shows the server's new status;
                // on failure only a toast appears and the list is unchanged.
                if (JsonUtils.isSuccess(data)) {
                    ToastUtil.showToast(FriendRequestActivity.this, JsonUtils.parseErrorMessage(data));
                    loadRequests();
                } else {
                    ToastUtil.showToast(FriendRequestActivity.this, JsonUtils.parseErrorMessage(data));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(FriendRequestActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private class FriendRequestAdapter extends ArrayAdapter<JsonObject> {
        FriendRequestAdapter() {
            super(FriendRequestActivity.this, R.layout.item_friend_request_a, requests);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled, so every field and listener below is set again on each bind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_friend_request_a, parent, false);
            }
            JsonObject item = getItem(position);

            TextView name = convertView.findViewById(R.id.reqName);
            TextView message = convertView.findViewById(R.id.reqMessage);
            Button acceptBtn = convertView.findViewById(R.id.acceptBtn);
            Button rejectBtn = convertView.findViewById(R.id.rejectBtn);

            name.setText(JsonUtils.getStringField(item, "from_name"));
            String text = JsonUtils.getStringField(item, "message");
            if (text.isEmpty()) text = "请求添加你为好友";
            message.setText(text);

            // Status 0 means still pending and gets live buttons; any other status disables both,
            // and the accept button's text carries the outcome, with 1 as accepted and every other
            // value as rejected.
            int status = JsonUtils.getInt(item, "status");
            if (status == 0) {
                acceptBtn.setEnabled(true);
                rejectBtn.setEnabled(true);
                acceptBtn.setText("同意");
                rejectBtn.setText("拒绝");
                // Each listener captures the item bound at this position, which is why they are
                // reassigned on every bind.
                acceptBtn.setOnClickListener(v -> handleRequest(item, 1));
                rejectBtn.setOnClickListener(v -> handleRequest(item, 2));
            } else {
                acceptBtn.setEnabled(false);
                rejectBtn.setEnabled(false);
                acceptBtn.setText(status == 1 ? "已同意" : "已拒绝");
            }
            return convertView;
        }
    }

    private void onBackClick(View v) {
        finish();
    }
}
