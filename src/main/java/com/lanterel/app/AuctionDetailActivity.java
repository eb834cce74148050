/*
 * Shows one auction's details to a logged-in user and lets them place a bid. onCreate checks the
 * login token and auction id, wires the views, runs the first detail load and opens a socket whose
 * messages trigger further loads, while onResume and onPause start and stop a 15-second refresh
 * task. Every load goes through loadAuctionDetail, which an atomic flag guards against overlap; a
 * successful load stores the item in auctionData and renders it, setting canBid and bidBlockReason
 * from the response. The bid dialog takes its minimum from auctionData, or shows a refusal when
 * canBid is false, and a successful bid triggers another load.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 拍卖详情页（轮询 15s + WebSocket auction_update 推送）
 */
public class AuctionDetailActivity extends AppCompatActivity {

    /**
     * Authorization header value built in onCreate and sent with every detail and bid request; if
     * it is empty, the activity finishes before anything else is set up.
     */
    private String token;
    private ApiService apiService;
    /**
     * Stays null when onCreate returns early for a missing login or an invalid id, which is why
     * onDestroy checks it before stopping.
     */
    private BizSocketClient webSocket;
    /**
     * Read from the intent extra, defaulting to 0; any value of 0 or below shows an error instead
     * of loading.
     */
    private int auctionId;

    // 视图
    private TextView titleView;
    private TextView descriptionView;
    private TextView statusView;
    private TextView endTimeView;
    private TextView currentPriceView;
    private TextView nextBidView;
    private TextView depositView;
    private TextView leaderView;
    private TextView errorView;
    private TextView ruleView;
    private TextView blockReasonView;
    private LinearLayout contentLayout;
    private LinearLayout bidsLayout;
    private Button bidButton;

    // 数据
    private JsonObject auctionData = null;
    /**
     * Starts true until the first render replaces it with the response's can_bid; showBidDialog
     * reads it to choose between the input dialog and the refusal.
     */
    private boolean canBid = true;
    /**
     * An empty string means no reason was given, so callers fall back to a default message.
     */
    private String bidBlockReason = "";

    // 页面是否处于前台：onPause 后不再刷新
    private boolean resumed = false;

    // 自动刷新
    private final Handler handler = new Handler();
    /**
     * Set by compareAndSet when a load starts and cleared in both response callbacks, so only one
     * detail request runs at a time.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Covers a run that was already dequeued when onPause removed the callbacks.
            if (!resumed) {
                return;
            }
            // 已结束的拍卖不再轮询
            if (auctionData != null &&
                "ongoing".equals(JsonUtils.getStringField(auctionData, "status"))) {
                loadAuctionDetail();
                // The task reposts itself only in this branch, so polling stops for good until the
                // next onResume if nothing has loaded yet or the status is anything other than
                // "ongoing".
                handler.postDelayed(this, 15000L);
            }
        }
    };

    // ============ 事件处理 ============

    private void onBackClick(View v) {
        finish();
    }

    private void onBidClick(View v) {
        showBidDialog();
    }

    private void onAuctionUpdate(JsonObject data) {
        // The payload is ignored; any pushed message simply reloads the whole detail for this
        // auction.
        Log.d("AuctionDetail", "WS auction_update auctionId=" + auctionId);
        // Pushes that arrive while paused are dropped; the refresh task scheduled by onResume
        // catches up later.
        if (resumed && auctionId > 0) {
            loadAuctionDetail();
        }
    }

    private void onBidConfirmed(EditText amountInput, long minBid,
            AlertDialog dialog, View v) {
        String inputStr = amountInput.getText().toString().trim();
        long amount;
        try {
            // Empty input or a value beyond the long range throws here, for example "" or a
            // 20-digit number, and the dialog stays open with a toast.
            amount = Long.parseLong(inputStr);
        } catch (Exception e) {
            ToastUtil.showToast(this, "请输入有效的出价金额");
            return;
        }

        // The minimum is the one computed when the dialog opened; with price 100 and increment 10,
        // minBid is 110, so 105 is rejected and 110 passes.
        if (amount < minBid) {
            ToastUtil.showToast(this, "出价须 ≥ " + minBid + " 银两");
            return;
        }

        // Dismissed only after validation, so invalid input leaves the dialog open for correction.
        dialog.dismiss();
        placeBid(amount);
    }

    private void onBidDialogShow(AlertDialog dialog, EditText amountInput, long minBid,
            DialogInterface dialogInterface) {
        // The positive button exists only once the dialog is shown, which is why this runs in the
        // show listener; replacing its click listener prevents the automatic dismiss.
        Button confirmBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (confirmBtn != null) {
            confirmBtn.setBackgroundResource(0);
            confirmBtn.setTextColor(0xFFFFFFFF);
            confirmBtn.setOnClickListener(v -> onBidConfirmed(amountInput, minBid, dialog, v));
        }
    }

    // ============ 核心方法 ============

    private void loadAuctionDetail() {
        // A second call while a request is pending returns without sending anything.
        if (!loading.compareAndSet(false, true)) {
            return;
        }

        apiService.auctionDetail(token, auctionId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Skips all view updates once the activity is closing.
                if (isFinishing() || isDestroyed()) return;
                // Cleared before the result checks so the error paths also allow the next load.
                loading.set(false);

                JsonObject body = response.body();
                // An HTTP error, a missing body or a body that fails the success check all show an
                // error; only a present body supplies a server message.
                if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                    String errMsg = body != null ? JsonUtils.parseErrorMessage(body) : "请重试";
                    displayError("加载失败：" + errMsg);
                    return;
                }

                JsonObject data = JsonUtils.getDataObject(body);
                // 取详情对象
                JsonObject item = null;
                // A missing or non-object "item" is treated as a nonexistent auction.
                if (data.has("item") && data.get("item").isJsonObject()) {
                    item = data.getAsJsonObject("item");
                }

                if (item == null) {
                    displayError("商品不存在");
                    return;
                }

                // Kept for the refresh task's status check and the bid dialog's minimum price.
                auctionData = item;
                // Reverses any earlier displayError so a later successful load brings the content
                // back.
                errorView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);

                // Item fields describe the auction, while deposit, bid permission and bid history
                // come from the outer data object.
                renderAuction(item, data);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                loading.set(false);
                // Throwables can carry a null message, so a fixed word is shown instead.
                String msg = t.getMessage() != null ? t.getMessage() : "未知";
                displayError("网络错误：" + msg);
            }
        });
    }

    private void renderAuction(JsonObject item, JsonObject data) {
        String title = JsonUtils.getStringField(item, "title");
        String description = JsonUtils.getStringField(item, "description");
        long currentPrice = JsonUtils.getLong(item, "current_price");
        long increment = JsonUtils.getLong(item, "increment");
        long startPrice = JsonUtils.getLong(item, "start_price");
        String status = JsonUtils.getStringField(item, "status");
        String endTime = JsonUtils.getStringField(item, "end_time");
        // Read from the outer data object, with 0 shown when absent.
        long deposit = JsonUtils.getLongOrDefault(data, "my_deposit", 0L);
        boolean isMyLead = JsonUtils.getBoolean(item, "is_my_lead");

        // 基础信息
        titleView.setText(title);
        descriptionView.setText(description.isEmpty() ? "（无描述）" : description);
        currentPriceView.setText(currentPrice + " 银两");
        depositView.setText(deposit + " 银两");

        // 参与规则
        String rule = JsonUtils.getStringField(item, "participant_rule_text");
        ruleView.setText(rule.isEmpty() ? "允许所有人拍卖" : rule);

        // 出价权限（服务端给出 can_bid + bid_block_reason）
        canBid = JsonUtils.getBooleanOrDefault(data, "can_bid", true);
        bidBlockReason = JsonUtils.getStringField(data, "bid_block_reason");
        // The block reason is shown only for ongoing auctions; finished ones hide it even when
        // bidding is denied.
        if (!canBid && "ongoing".equals(status)) {
            blockReasonView.setVisibility(View.VISIBLE);
            blockReasonView.setText(bidBlockReason.isEmpty() ? "你不符合本拍品的参与规则，无法出价" : bidBlockReason);
        } else {
            blockReasonView.setVisibility(View.GONE);
        }

        // 状态
        if ("ongoing".equals(status)) {
            // Same formula as the dialog's minimum, e.g. 100 + 10 shows 110.
            long nextBid = currentPrice + increment;
            nextBidView.setText(nextBid + " 银两");
            statusView.setText("进行中");
            statusView.setTextColor(0xFFFFD54F);
            statusView.setBackgroundColor(0xFF3A2E12);
            endTimeView.setTextColor(0xFF8FB4FF);
            endTimeView.setText(AuctionListAdapter.formatRemaining(endTime));

            if (isMyLead) {
                leaderView.setText("你当前领先");
                leaderView.setTextColor(0xFFFFD54F);
            } else {
                String bidder = JsonUtils.getStringField(item, "current_bidder_name");
                // With no current bidder the start price is shown, e.g. start_price 50 gives a
                // prompt with 50.
                leaderView.setText(bidder.isEmpty() ? "起拍价 " + startPrice + " 银两，抢首单！" : "领先：" + bidder);
                leaderView.setTextColor(0xFFC9C2D6);
            }

            // The button stays visible even when bidding is denied; tapping it then shows the
            // refusal dialog.
            bidButton.setVisibility(View.VISIBLE);
            if (canBid) {
                bidButton.setText("我要出价（≥ " + nextBid + "）");
            } else {
                bidButton.setText("无法出价（不符合参与规则）");
            }
        } else if ("settled".equals(status)) {
            nextBidView.setText("已结束");
            statusView.setText("已成交");
            statusView.setTextColor(0xFFA5D6A7);
            statusView.setBackgroundColor(0xFF1B3A1F);
            endTimeView.setText("截止 " + endTime);
            endTimeView.setTextColor(0xFF9E9E9E);
            String winner = JsonUtils.getStringField(item, "winner_name");
            // For a settled auction is_my_lead marks the current user as the winner.
            leaderView.setText(isMyLead ? "恭喜，你拍得此商品！" : "得主：" + (winner.isEmpty() ? "—" : winner));
            leaderView.setTextColor(isMyLead ? 0xFFFFD54F : 0xFFC9C2D6);
            bidButton.setVisibility(View.GONE);
        } else {
            nextBidView.setText("已结束");
            statusView.setText("流拍");
            statusView.setTextColor(0xFFB0A8C0);
            statusView.setBackgroundColor(0xFF2A2733);
            endTimeView.setText("截止 " + endTime);
            endTimeView.setTextColor(0xFF9E9E9E);
            leaderView.setText("无人出价，流拍");
            leaderView.setTextColor(0xFF9E9E9E);
            bidButton.setVisibility(View.GONE);
        }

        // 出价记录
        bidsLayout.removeAllViews();
        // A missing or non-array "bids" field is treated as an empty history.
        JsonArray bids = data.has("bids") && data.get("bids").isJsonArray()
                ? data.getAsJsonArray("bids") : new JsonArray();
        if (bids.size() == 0) {
            TextView emptyView = new TextView(this);
            emptyView.setText("暂无出价记录");
            emptyView.setTextColor(0xFF9E9E9E);
            emptyView.setTextSize(13);
            emptyView.setPadding(4, 6, 4, 6);
            bidsLayout.addView(emptyView);
        } else {
            for (int i = 0; i < bids.size(); i++) {
                JsonObject bid = bids.get(i).getAsJsonObject();
                bidsLayout.addView(createBidRow(bid));
            }
        }
    }

    /** 出价记录行 */
    private View createBidRow(JsonObject bid) {
        TextView row = new TextView(this);
        String userNameStr = JsonUtils.getStringField(bid, "user_name");
        long amount = JsonUtils.getLong(bid, "amount");
        String time = JsonUtils.getStringField(bid, "time");
        boolean isMe = JsonUtils.getBoolean(bid, "is_me");
        boolean isWinner = JsonUtils.getBoolean(bid, "is_winner");

        StringBuilder sb = new StringBuilder();
        sb.append(userNameStr).append(" 出价 ").append(amount).append(" 银两");
        if (!time.isEmpty()) {
            sb.append("  ·  ").append(time);
        }
        // Suffixes follow a fixed order: time, then the winner mark, then the self mark.
        if (isWinner) {
            sb.append("  成交");
        }
        if (isMe) {
            sb.append("  （我）");
        }
        row.setText(sb.toString());
        // Colour priority is winner, then the current user, then everyone else.
        row.setTextColor(isWinner ? 0xFFFFD54F : (isMe ? 0xFF8FB4FF : 0xFFC9C2D6));
        row.setTextSize(13);
        row.setPadding(4, 6, 4, 6);
        return row;
    }

    /** 出价输入弹窗 */
    private void showBidDialog() {
        // Taps before the first successful load do nothing.
        if (auctionData == null) {
            return;
        }

        if (!canBid) {
            new AlertDialog.Builder(this)
                    .setTitle("无法出价")
                    .setMessage(bidBlockReason.isEmpty() ? "你不符合本拍品的参与规则，无法出价" : bidBlockReason)
                    .setPositiveButton("好的", null)
                    .show();
            return;
        }

        long currentPrice = JsonUtils.getLong(auctionData, "current_price");
        long increment = JsonUtils.getLong(auctionData, "increment");
        // Uses the last loaded price, so the minimum can be one refresh out of date.
        long minBid = currentPrice + increment;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("我要出价");

        // 构建自定义布局
        LinearLayout dialogView = new LinearLayout(this);
        dialogView.setOrientation(LinearLayout.VERTICAL);
        dialogView.setPadding(40, 30, 40, 10);

        TextView hintView = new TextView(this);
        hintView.setText("当前最高价 " + currentPrice + " 银两，加价幅度 " + increment + "。\n你的出价须 ≥ " + minBid + " 银两。\n出价将冻结对应银两作为保证金，被反超则全额返还，竞得则抵扣货款不退还。");
        hintView.setTextColor(0xFFC9C2D6);
        hintView.setTextSize(13);
        dialogView.addView(hintView);

        final EditText amountInput = new EditText(this);
        // Restricts the keyboard to digits, though the text is still checked when confirmed.
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput.setHint("出价金额（≥ " + minBid + "）");
        dialogView.addView(amountInput);

        builder.setView(dialogView);
        // No listener here, because the real handler is attached in the show listener so that
        // failed validation can keep the dialog open.
        builder.setPositiveButton("确认出价", null);
        builder.setNegativeButton("取消", (d, which) -> d.dismiss());

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> onBidDialogShow(dialog, amountInput, minBid, dialogInterface));
        dialog.show();
    }

    /**
     * Hides both the content and the bid button; a later render decides the button's visibility
     * again.
     */
    private void displayError(String msg) {
        errorView.setText(msg);
        errorView.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        bidButton.setVisibility(View.GONE);
    }

    private void placeBid(long amount) {
        JsonObject body = new JsonObject();
        body.addProperty("auction_id", auctionId);
        body.addProperty("amount", amount);

        apiService.auctionBid(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                // A success reloads the detail to show the new price, though the reload is skipped
                // if another load is already pending.
                if (response.isSuccessful() && resp != null && JsonUtils.isSuccess(resp)) {
                    ToastUtil.showToast(AuctionDetailActivity.this, "出价成功！保证金已冻结");
                    loadAuctionDetail();
                } else {
                    // Without a body there is no server message, so a generic failure text is
                    // used.
                    String msg = resp != null ? JsonUtils.parseErrorMessage(resp) : "出价失败";
                    new AlertDialog.Builder(AuctionDetailActivity.this)
                            .setTitle("出价失败")
                            .setMessage(msg)
                            .setPositiveButton("好的", null)
                            .show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Unlike the other callbacks, this one returns nothing and just guards the toast.
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtil.showToast(AuctionDetailActivity.this, "网络错误，出价失败");
                }
            }
        });
    }

    // ============ onCreate/onDestroy/onPause/onResume ============

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auction_detail);

        // An empty header is taken to mean no login.
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        apiService = ApiClient.get().create(ApiService.class);

        // The id arrives under the "auction_id" extra and is 0 when the extra is absent.
        auctionId = getIntent().getIntExtra("auction_id", 0);

        // 视图
        titleView = findViewById(R.id.auction_title);
        descriptionView = findViewById(R.id.auction_description);
        statusView = findViewById(R.id.auction_status);
        endTimeView = findViewById(R.id.auction_end_time);
        currentPriceView = findViewById(R.id.auction_current_price);
        nextBidView = findViewById(R.id.auction_next_bid);
        depositView = findViewById(R.id.auction_deposit);
        leaderView = findViewById(R.id.auction_leader);
        errorView = findViewById(R.id.auction_error);
        ruleView = findViewById(R.id.auction_rule);
        blockReasonView = findViewById(R.id.auction_block_reason);
        contentLayout = findViewById(R.id.auction_content);
        bidsLayout = findViewById(R.id.auction_bids);
        bidButton = findViewById(R.id.btn_bid);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);

        bidButton.setOnClickListener(this::onBidClick);

        // Checked after the listeners are set so the back button still works on the error screen.
        if (auctionId <= 0) {
            displayError("商品不存在");
            return;
        }

        loadAuctionDetail();

        // 启动 WebSocket 接收该拍卖的实时推送（15s 轮询仍保留）
        webSocket = new BizSocketClient(this, "/ws/auction-gw");
        webSocket.setMessageListener(this::onAuctionUpdate);
        webSocket.startConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webSocket != null) {
            webSocket.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Removes the pending refresh so no polling runs in the background.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The first poll comes 15 seconds after resuming, since onCreate already performed the
        // initial load.
        handler.postDelayed(refreshTask, 15000L);
    }
}
