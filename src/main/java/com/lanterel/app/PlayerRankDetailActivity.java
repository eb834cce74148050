/*
 * Shows one player's ranking profile, looked up by the user id in the launching intent, and lets
 * the signed-in viewer send that player a friend request or open chat. onCreate checks the auth
 * header, wires the views and then calls loadPlayerRank. Only a successful load runs
 * checkFriendStatus, which decides whether the add-friend button is shown. The dialog built by
 * showAddFriendDialog hands off to sendFriendRequest, and FriendRequestCallback handles the reply
 * through the static getAddFriendButton accessor. Every network callback returns early once the
 * activity is finishing or destroyed, so no view is touched after teardown.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayerRankDetailActivity extends AppCompatActivity {

    private ApiService apiService;
    /**
     * Auth header value built once in onCreate and sent with rankPlayer. An empty value means not
     * logged in, and the activity closes at once.
     */
    private String userToken;

    /**
     * Player being shown. It is 0 when the intent carries no "user_id" extra.
     */
    private int targetUserId;
    /**
     * Viewer's own id from Prefs. The chat, friend-status and dialog checks all treat a value of 0
     * or less as not logged in.
     */
    private int selfUserId;

    private Button addFriendButton;
    private Button chatButton;
    private TextView nameView;
    private TextView compositeScoreView;
    private TextView compositeRankView;
    private TextView wealthView;
    private TextView incomeView;
    private TextView gamesView;
    private TextView farmView;
    private TextView tradeView;
    private TextView quizView;
    private TextView towerView;
    private TextView smashView;
    private TextView taskView;
    private TextView errorView;
    /**
     * Fallback display name from the intent. It stays "" when no extra is given, so loadPlayerRank
     * may fall back to a generated name.
     */
    private String username = "";

    /**
     * Package-level accessor that lets FriendRequestCallback, a separate class, enable and hide
     * this private button.
     */
    static Button getAddFriendButton(PlayerRankDetailActivity activity) {
        return activity.addFriendButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_rank_detail);

        apiService = ApiClient.get().create(ApiService.class);
        userToken = JsonUtils.buildAuthHeader(this);

        // The return stops setup here, so no views are wired and no request is sent after
        // finish().
        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        targetUserId = getIntent().getIntExtra("user_id", 0);
        String intentUsername = getIntent().getStringExtra("username");
        if (intentUsername != null) username = intentUsername;

        selfUserId = Prefs.getUserId(this);

        addFriendButton = findViewById(R.id.btnAddFriend);
        // The listener is attached here, but the button's visibility is settled later, either by
        // checkFriendStatus or by the load failure paths.
        addFriendButton.setOnClickListener(this::onAddFriendClick);
        chatButton = findViewById(R.id.btnChat);
        // Chat is offered only to a logged-in viewer looking at someone else. For example,
        // selfUserId 5 with targetUserId 5 hides it.
        if (selfUserId > 0 && selfUserId != targetUserId) {
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(this::onChatClick);
        } else {
            chatButton.setVisibility(View.GONE);
        }
        nameView = findViewById(R.id.tvName);
        compositeScoreView = findViewById(R.id.tvCompositeScore);
        compositeRankView = findViewById(R.id.tvCompositeRank);
        wealthView = findViewById(R.id.tvWealth);
        incomeView = findViewById(R.id.tvIncome);
        gamesView = findViewById(R.id.tvGames);
        farmView = findViewById(R.id.tvFarm);
        tradeView = findViewById(R.id.tvTrade);
        quizView = findViewById(R.id.tvQuiz);
        towerView = findViewById(R.id.tvTower);
        smashView = findViewById(R.id.tvSmash);
        taskView = findViewById(R.id.tvTask);
        errorView = findViewById(R.id.tvError);

        TextView tv = findViewById(R.id.tvListTitle);
        tv.setText("玩家详情");

        // The intent name is shown at once so the name is not blank while the request runs.
        // loadPlayerRank overwrites it on success.
        if (intentUsername != null && !intentUsername.isEmpty()) {
            nameView.setText(intentUsername);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // This is the only request started from onCreate. The friend-status check is chained from
        // its success path.
        loadPlayerRank();
    }

    private void onAddFriendClick(View v) {
        showAddFriendDialog();
    }

    private void onChatClick(View v) {
        // Passes "rank" along with the fallback username, which may be the intent value rather
        // than the name the server returned.
        GiftSuppression.loadGiftable(this, apiService, userToken, "rank", targetUserId, username);
    }

    private void checkFriendStatus() {
        // On the viewer's own profile, or with no logged-in user, the button is hidden without a
        // network call.
        if (selfUserId <= 0 || selfUserId == targetUserId) {
            addFriendButton.setVisibility(View.GONE);
            return;
        }

        // Fetches the viewer's own friend list with type "user" and scans it for targetUserId.
        apiService.chatFriends(selfUserId, "user").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                boolean isFriend = false;
                JsonObject body = response.body();
                if (JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    // The friend list may be the data itself or wrapped in a "data" field
                    JsonArray items;
                    if (data != null && data.isJsonArray()) {
                        items = data.getAsJsonArray();
                    } else if (data != null && data.has("data") && data.get("data").isJsonArray()) {
                        items = data.getAsJsonArray("data");
                    } else {
                        items = new JsonArray();
                    }
                    // Linear scan that stops at the first matching "friend_id". An empty list
                    // leaves isFriend false.
                    for (int i = 0; i < items.size(); i++) {
                        if (JsonUtils.getInt(items.get(i).getAsJsonObject(), "friend_id") == targetUserId) {
                            isFriend = true;
                            break;
                        }
                    }
                }
                // An unsuccessful reply also leaves isFriend false, so the button is shown in that
                // case too.
                addFriendButton.setVisibility(isFriend ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // On a network failure the button is still shown so the viewer can try. A
                // redundant request is then handled by the server's error reply in
                // FriendRequestCallback.
                addFriendButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showAddFriendDialog() {
        // Also catches targetUserId 0, which comes from a missing intent extra.
        if (selfUserId <= 0 || targetUserId <= 0) {
            ToastUtil.showToast(this, "请先登录");
            return;
        }

        EditText input = new EditText(this);
        input.setHint("填写好友申请内容（可选）");
        input.setSingleLine(false);
        input.setMinLines(2);

        // The title reads nameView's current text. That is the server name after a successful
        // load, or the intent name or empty before it.
        new AlertDialog.Builder(this)
                .setTitle("申请加「" + nameView.getText().toString() + "」为好友")
                .setView(input)
                .setPositiveButton("发送申请", (d, w) -> sendFriendRequest(input, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    private void sendFriendRequest(EditText input, DialogInterface dialog, int which) {
        // The message is trimmed and may be empty, since the hint marks it optional.
        String msg = input.getText().toString().trim();
        JsonObject params = new JsonObject();
        params.addProperty("friend_id", targetUserId);
        params.addProperty("message", msg);

        // Disabled to block repeated taps. FriendRequestCallback enables it again whether the call
        // succeeds or fails.
        addFriendButton.setEnabled(false);
        apiService.chatFriendAdd(selfUserId, "user", params).enqueue(new FriendRequestCallback(this));
    }

    private void loadPlayerRank() {
        errorView.setVisibility(View.GONE);

        apiService.rankPlayer(userToken, targetUserId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;

                // The code needs both an HTTP success and a non-null body. Anything else falls
                // through to the shared error block below.
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = response.body();
                    if (JsonUtils.isSuccess(body)) {
                        JsonObject data = JsonUtils.getDataObject(body);

                        int compositeScore = JsonUtils.getInt(data, "composite_score");
                        int compositeRank = JsonUtils.getInt(data, "composite_rank");
                        long wealth = JsonUtils.getLong(data, "wealth");
                        long income = JsonUtils.getLong(data, "income");
                        int games = JsonUtils.getInt(data, "games");
                        long farm = JsonUtils.getLong(data, "farm");
                        long trade = JsonUtils.getLong(data, "trade");
                        long quiz = JsonUtils.getLong(data, "quiz");
                        long tower = JsonUtils.getLong(data, "tower");
                        long smash = JsonUtils.getLong(data, "smash");
                        long task = JsonUtils.getLong(data, "task");

                        String dataUsername = JsonUtils.getStringField(data, "username");
                        // Name precedence is the server username, then the intent username, then a
                        // generated name. For example, both empty with targetUserId 42 gives
                        // "玩家42".
                        String finalUsername = dataUsername.isEmpty() ? username : dataUsername;
                        if (finalUsername.isEmpty()) {
                            finalUsername = "玩家" + targetUserId;
                        }

                        nameView.setText(finalUsername);
                        // Friend status is checked only after a profile loads, so a failed load
                        // never reveals the add button.
                        checkFriendStatus();
                        compositeScoreView.setText("综合分 " + compositeScore);
                        // A rank of 0 or less is shown as not ranked instead of "第 0 名".
                        compositeRankView.setText(compositeRank > 0 ? "综合排名第 " + compositeRank + " 名" : "综合排名 未上榜");
                        wealthView.setText(wealth + " 银两");
                        incomeView.setText(income + " 银两");
                        gamesView.setText(games + " 次");
                        farmView.setText(farm + " 银两");
                        tradeView.setText(trade + " 银两");
                        quizView.setText(quiz + " 银两");
                        towerView.setText(tower + " 层");
                        smashView.setText(smash + " 银两");
                        taskView.setText(task + " 积分");
                        // Returning here skips the error block that follows.
                        return;
                    }
                }

                String msg = JsonUtils.getResponseErrorMessage(response);
                if (msg == null || msg.isEmpty()) {
                    // Used when no server message can be extracted, for example "接口返回异常 (HTTP
                    // 500)".
                    msg = "接口返回异常 (HTTP " + response.code() + ")";
                }
                errorView.setVisibility(View.VISIBLE);
                errorView.setText("加载失败：" + msg);
                // The add button is hidden on failure because checkFriendStatus never ran.
                addFriendButton.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                errorView.setVisibility(View.VISIBLE);
                errorView.setText("网络错误：" + t.getMessage());
                addFriendButton.setVisibility(View.GONE);
            }
        });
    }
}
