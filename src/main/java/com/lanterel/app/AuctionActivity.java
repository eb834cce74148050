/*
 * Shows a two-tab auction screen: a hall of auctions (ongoing first, then finished) and the user's
 * own bids, each fetched through Retrofit into its own list and adapter, with both sharing one
 * ListView. switchTab records currentTab, retints the tab buttons, swaps the adapter and starts
 * that tab's load. On success each callback refills its list and notifies its adapter, but it
 * changes the status text or list visibility only if its tab is still current. The hall also
 * reloads on a 15-second timer and on every socket message while the page is visible. Tapping a
 * row opens the detail screen for that auction, and on return accessibility focus goes back to the
 * tapped row.
 */
package com.lanterel.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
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

public class AuctionActivity extends AppCompatActivity {

    private ApiService apiService;
    private String token;
    private Button hallTabButton;
    private Button myBidsTabButton;
    private ListView listView;
    private TextView statusText;
    private AuctionListAdapter hallAdapter;
    private AuctionListAdapter myBidsAdapter;
    /**
     * Backing lists shared with the adapters; they are cleared and refilled in place so each
     * adapter keeps seeing the same list object.
     */
    private final List<JsonObject> hallItems = new ArrayList<>();
    private final List<JsonObject> myBidsItems = new ArrayList<>();
    /**
     * Either "hall" or "mybids"; async callbacks check it so a late response for the other tab
     * never overwrites what is on screen.
     */
    private String currentTab = "hall";
    /**
     * True between onResume and onPause; gates both timer and socket-triggered reloads.
     */
    private boolean pageVisible = false;
    /**
     * Stays -1 until a row is tapped; onResume only restores focus for a non-negative position.
     */
    private int selectedPosition = -1;
    /**
     * Created with the activity on the main thread, so refreshTask runs there and may touch views.
     */
    private final Handler handler = new Handler();
    private BizSocketClient auctionSocket;

    // Reloads the hall every 15 seconds while the page is visible on the hall tab.
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // When hidden or on the mybids tab the task returns without reposting, ending the
            // chain; only onResume posts it again.
            if (pageVisible && "hall".equals(currentTab)) {
                loadHallAuctions();
                handler.postDelayed(this, 15000);
            }
        }
    };

    /**
     * The message body is ignored: any socket message causes a full hall reload, but only while
     * visible on the hall tab.
     */
    private void handleAuctionUpdate(JsonObject json) {
        Log.d("Auction", "WS auction_update 收到");
        if (pageVisible && "hall".equals(currentTab)) {
            loadHallAuctions();
        }
    }

    private void loadHallAuctions() {
        if ("hall".equals(currentTab)) {
            showStatus("加载中...");
        }
        apiService.auctionList(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Responses can arrive after the activity is closing, so views are left alone
                // then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    hallItems.clear();
                    // A missing or non-array key counts as empty; for example ongoing [a, b] with
                    // finished null gives hallItems [a, b]. Elements that are not objects are
                    // skipped.
                    JsonArray ongoing = (data.has("ongoing") && data.get("ongoing").isJsonArray())
                            ? data.getAsJsonArray("ongoing") : new JsonArray();
                    JsonArray finished = (data.has("finished") && data.get("finished").isJsonArray())
                            ? data.getAsJsonArray("finished") : new JsonArray();
                    for (int i = 0; i < ongoing.size(); i++) {
                        if (ongoing.get(i).isJsonObject()) {
                            hallItems.add(ongoing.get(i).getAsJsonObject());
                        }
                    }
                    for (int i = 0; i < finished.size(); i++) {
                        if (finished.get(i).isJsonObject()) {
                            hallItems.add(finished.get(i).getAsJsonObject());
                        }
                    }
                    // The adapter is notified before the tab check so its rows stay in sync even
                    // if the user switched tabs meanwhile.
                    hallAdapter.notifyDataSetChanged();
                    if (!"hall".equals(currentTab)) {
                        return;
                    }
                    if (hallItems.isEmpty()) {
                        showStatus("暂无拍卖商品，等待管理员上架～");
                    } else {
                        showListViewContent();
                    }
                } else if ("hall".equals(currentTab)) {
                    showStatus("加载失败，请重试");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if ("hall".equals(currentTab)) {
                    showStatus("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
                }
            }
        });
    }

    private void loadMyBids() {
        // No tab check here, since the only caller is switchTab with "mybids".
        showStatus("加载中...");
        apiService.auctionMyBids(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    if ("mybids".equals(currentTab)) {
                        showStatus("加载失败，请重试");
                    }
                    return;
                }
                // These rows are opened by their "auction_id" field, not "id" as hall rows are.
                JsonArray items = JsonUtils.getDataArray(response.body());
                myBidsItems.clear();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isJsonObject()) {
                        myBidsItems.add(items.get(i).getAsJsonObject());
                    }
                }
                myBidsAdapter.notifyDataSetChanged();
                if (!"mybids".equals(currentTab)) {
                    return;
                }
                if (myBidsItems.isEmpty()) {
                    showStatus("你还没有出过价");
                } else {
                    showListViewContent();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if ("mybids".equals(currentTab)) {
                    showStatus("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
                }
            }
        });
    }

    private void openAuctionDetail(int auctionId) {
        // Non-positive ids are ignored, so tapping a row without a usable id does nothing.
        if (auctionId <= 0) {
            return;
        }
        Intent intent = new Intent(this, AuctionDetailActivity.class);
        intent.putExtra("auction_id", auctionId);
        startActivity(intent);
    }

    /**
     * Paired with showListViewContent: exactly one of statusText and listView is visible at a
     * time.
     */
    private void showStatus(String text) {
        statusText.setText(text);
        statusText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Reselecting the current tab reloads it again. An unknown value still sets currentTab and
     * gives both buttons the unselected tint, but changes no adapter and loads nothing.
     */
    private void switchTab(String tab) {
        currentTab = tab;
        hallTabButton.setBackgroundTintList(ColorStateList.valueOf("hall".equals(tab) ? 0xFF7A3FB0 : 0xFF2E2940));
        myBidsTabButton.setBackgroundTintList(ColorStateList.valueOf("mybids".equals(tab) ? 0xFF7A3FB0 : 0xFF2E2940));
        if ("hall".equals(tab)) {
            listView.setAdapter(hallAdapter);
            loadHallAuctions();
        } else if ("mybids".equals(tab)) {
            listView.setAdapter(myBidsAdapter);
            loadMyBids();
        }
    }

    private void showListViewContent() {
        statusText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onHallTabClick(View view) {
        switchTab("hall");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.resourceIdSmallB);
        // An empty header means there is no login; returning right after finish leaves the rest
        // uninitialised, including auctionSocket.
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        apiService = ApiClient.get().create(ApiService.class);
        hallTabButton = findViewById(ResourceIds.resourceId2131363408);
        myBidsTabButton = findViewById(ResourceIds.resourceId2131363415);
        listView = findViewById(ResourceIds.resourceId2131362725);
        statusText = findViewById(ResourceIds.resourceId2131363560);
        hallAdapter = new AuctionListAdapter(this, hallItems);
        myBidsAdapter = new AuctionListAdapter(this, myBidsItems);
        // Set here so the list has an adapter before the first switchTab call, which sets it again
        // and loads.
        listView.setAdapter(hallAdapter);
        findViewById(ResourceIds.resourceId2131361924).setOnClickListener(v -> onBackClick(v));
        hallTabButton.setOnClickListener(v -> onHallTabClick(v));
        myBidsTabButton.setOnClickListener(v -> switchTab("mybids"));
        // The socket runs from here until onDestroy, so it stays open while paused; pageVisible
        // makes messages during that time do nothing.
        auctionSocket = new BizSocketClient(this, "/ws/auction-gw");
        auctionSocket.setMessageListener(json -> handleAuctionUpdate(json));
        auctionSocket.startConnection();
        // One listener serves both adapters; getPositionForView gives a negative value for a view
        // not in the list, and the current tab decides which adapter and id field to use.
        View.OnClickListener listener = v -> {
            int position = listView.getPositionForView(v);
            if (position < 0) {
                return;
            }
            selectedPosition = position;
            if ("hall".equals(currentTab)) {
                JsonObject item = hallAdapter.getItem(position);
                if (item != null) {
                    openAuctionDetail(JsonUtils.getInt(item, "id"));
                    return;
                }
                return;
            }
            if ("mybids".equals(currentTab)) {
                JsonObject item = myBidsAdapter.getItem(position);
                if (item != null) {
                    openAuctionDetail(JsonUtils.getInt(item, "auction_id"));
                }
            }
        };
        hallAdapter.setItemClickListener(listener);
        myBidsAdapter.setItemClickListener(listener);
        // This call does the first hall load; the periodic refresh only starts in onResume.
        switchTab("hall");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early return in onCreate when there is no login.
        if (auctionSocket != null) {
            auctionSocket.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pageVisible = false;
        // Cancels the pending refresh so nothing reloads while the page is hidden.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (selectedPosition >= 0) {
            // Puts accessibility focus back on the row tapped before the detail screen opened.
            AccessibilityFocusHelper.focusListItem(listView, selectedPosition);
        }
        pageVisible = true;
        // The first timed reload comes 15 seconds after resume; the initial data comes from
        // switchTab in onCreate.
        handler.postDelayed(refreshTask, 15000);
    }
}
