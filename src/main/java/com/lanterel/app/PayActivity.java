/*
 * Lets a signed-in user buy a membership, a treasure chest or gold coins on one screen built
 * entirely in code, with the "mode" intent extra deciding which kinds are listed. After the layout
 * is built, loadProducts fetches the products, the page-wide payment channels and the monthly
 * quota. Selecting a product, channel and quantity feeds placeOrder, which checks local limits,
 * creates an order, then opens Alipay, a WeChat link or a QR dialog. It then polls the order
 * status on the main-thread handler until the order succeeds, is refunded or closed, or five
 * minutes pass. The fields products, selectedIndex, selectedChannel, polling and pendingCall are
 * shared across these steps, and every async callback checks whether the activity is finishing
 * before touching the views.
 */
package com.lanterel.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every callback and handler task in this activity runs on the main thread, apart from the QR
 * image download. Because of that, the fields below are read and written without locking.
 */
public class PayActivity extends AppCompatActivity {

    private ApiService apiService;
    private String token;
    /**
     * "chest", "gold" or "member" limits the page to one product kind. Any other value, including
     * the empty default, shows all three kinds together.
     */
    private String mode = "";
    /**
     * Set by showQrDialog and read by the share and copy buttons. It stays empty when an order
     * returned no payment URL.
     */
    private String payUrl = "";
    /**
     * Holds only the most recent list, create or order-status request, and onDestroy cancels only
     * this one. Quota refreshes are not stored here.
     */
    private Call<JsonObject> pendingCall;

    /**
     * The list currently shown. Row positions, selectedIndex and buildChannelList all index into
     * this list.
     */
    private final List<JsonObject> products = new ArrayList<>();
    /**
     * -1 means nothing is selected. It is reset to -1 every time the list is rebuilt, and set to 0
     * automatically when exactly one product is shown.
     */
    private int selectedIndex = -1;
    /**
     * Filled only in chest mode. It keeps every chest so that refreshProducts can filter products
     * by chestType without a new request.
     */
    private final List<JsonObject> allProducts = new ArrayList<>();
    private String chestType = "silver";
    /**
     * Channel codes from the product payload, with duplicates removed. They are used only when the
     * selected product lists no channels of its own.
     */
    private final List<String> channels = new ArrayList<>();
    private String defaultChannel = "qr";
    /**
     * "alipay", "wechat" or "" when no method is open. These are UI choices; placeOrder maps them
     * to server channel codes.
     */
    private String selectedChannel = "alipay";
    private boolean purchaseEnabled = true;
    /**
     * When true, orders are blocked unless the page is in member mode. freezeReason is appended to
     * the message when it is non-empty.
     */
    private boolean frozen = false;
    /**
     * remain caps chest quantities in placeOrder. limit and used appear only in the quota hint
     * text.
     */
    private int limit = 100, used = 0, remain = 0;
    private String freezeReason = "";

    /**
     * Bound to the main looper, so pollRunnable and everything it triggers run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While true, placeOrder refuses a new order and poll callbacks keep rescheduling. onDestroy
     * and stopPolling set it to false to end the chain.
     */
    private boolean polling = false;
    /**
     * Timestamp of the current poll chain's start; pollRunnable measures the five-minute limit
     * from it.
     */
    private long pollStart = 0;
    private String orderNo = "";

    private TextView statusView, quotaView;
    private LinearLayout productList;
    private EditText quantityInput;
    private Button backButton, alipayButton, wechatButton, submitButton;
    private Dialog qrDialog, successDialog;
    private Button goldChestTab, silverChestTab;
    private ImageView qrImage;
    private TextView qrStatusView;
    /**
     * The decoded QR image, which saveQrToGallery needs. It stays null until the download finishes
     * and is cleared whenever the QR dialog is dismissed.
     */
    private Bitmap qrBitmap;
    private LinearLayout chestTabLayout;

    /**
     * 3000 ms between status queries and a 300000 ms cap. The status texts divide these by 1000
     * and 60000, so they read "3" seconds and "5" minutes.
     */
    private static final long POLL_INTERVAL_MS = 3000;
    private static final long POLL_MAX_MS = 300000;

    private boolean isChestMode() { return "chest".equals(mode); }
    private boolean isGoldMode() { return "gold".equals(mode); }
    private boolean isMemberMode() { return "member".equals(mode); }

    /* ---- 二维码加载 ---- */

    private void showQrImage(Bitmap bitmap) {
        // Called through runOnUiThread after the background download. If the dialog was dismissed
        // in the meantime, qrImage is null and the result is dropped.
        if (isFinishing() || isDestroyed()) return;
        if (qrImage == null) return;
        // A null bitmap means the download or decode failed. The image view is hidden and a toast
        // points the user to the copy-URL button instead.
        if (bitmap == null) {
            qrImage.setVisibility(View.GONE);
            ToastUtil.showToast(this, "二维码图片加载失败，请点击复制网址后粘贴到微信里打开付款");
        } else {
            qrBitmap = bitmap;
            qrImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Runs on the "PayQrFetch" worker thread. Any exception, including a timeout (10 s to connect,
     * 15 s to read), leaves the bitmap null, so the UI side only ever sees a bitmap or null.
     */
    private void loadQrBitmap(String imageUrl) {
        Bitmap b = null;
        InputStream in = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) bos.write(buf, 0, len);
            byte[] data = bos.toByteArray();
            // An empty body skips decoding. decodeByteArray itself returns null for bytes it
            // cannot decode, which showQrImage treats as a failure.
            if (data.length > 0) b = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception ignored) {
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
        final Bitmap result = b;
        // View changes must happen on the UI thread, so the result is posted there even when it is
        // null.
        runOnUiThread(() -> showQrImage(result));
    }

    /* ---- 生命周期 ---- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiService = ApiClient.get().create(ApiService.class);
        // An empty auth header means no login. The activity finishes before any view is built, so
        // nothing below runs in that case.
        token = JsonUtils.buildAuthHeader(this);
        // A missing intent or missing extra both become "", which selects the mixed mode showing
        // all product kinds.
        String rawMode = getIntent() == null ? "" : getIntent().getStringExtra("mode");
        mode = rawMode != null ? rawMode : "";
        if (token.isEmpty()) { ToastUtil.showToast(this, "未登录，请先登录"); finish(); return; }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        root.setBackgroundColor(0xFF15131C);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        backButton = new Button(this);
        backButton.setText("返回");
        backButton.setTextSize(14);
        backButton.setTextColor(0xFFFFFFFF);
        backButton.setBackgroundColor(0xFF2E2940);
        backButton.setContentDescription("返回上一页");
        backButton.setOnClickListener(v -> goBack());
        header.addView(backButton);

        TextView titleView = new TextView(this);
        titleView.setText(getPurchaseTitle());
        titleView.setTextSize(20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMargins(0, 0, dp(48), 0);
        titleView.setLayoutParams(titleParams);
        titleView.setContentDescription(getPurchaseTitle() + "页面");
        header.addView(titleView);
        root.addView(header);

        quotaView = new TextView(this);
        quotaView.setTextSize(16);
        quotaView.setTextColor(0xFF80CBC4);
        quotaView.setPadding(0, dp(10), 0, dp(10));
        // Placeholder text until the loadProducts response calls applyQuota. Member mode never
        // shows a quota.
        if (isMemberMode()) { quotaView.setVisibility(View.GONE); }
        else if (isGoldMode()) { setQuotaHint("正在读取金币兑换比例…"); }
        else { setQuotaHint("正在读取本月购买额度…"); }
        root.addView(quotaView);

        chestTabLayout = new LinearLayout(this);
        chestTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        goldChestTab = createChestTab("gold");
        silverChestTab = createChestTab("silver");
        chestTabLayout.addView(goldChestTab);
        chestTabLayout.addView(silverChestTab);
        // The tabs get their labels only from updateChestTabs, which refreshProducts calls once
        // chest products have loaded.
        chestTabLayout.setVisibility(isChestMode() ? View.VISIBLE : View.GONE);
        root.addView(chestTabLayout);

        ScrollView productScroll = new ScrollView(this);
        // Height 0 with weight 1 makes the product list take the leftover height, so the quantity,
        // channel and submit rows below it stay on screen.
        LinearLayout.LayoutParams productScrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        productScroll.setLayoutParams(productScrollParams);
        productList = new LinearLayout(this);
        productList.setOrientation(LinearLayout.VERTICAL);
        productScroll.addView(productList);
        root.addView(productScroll);

        LinearLayout quantityRow = new LinearLayout(this);
        quantityRow.setOrientation(LinearLayout.HORIZONTAL);
        quantityRow.setPadding(0, dp(6), 0, dp(6));
        TextView quantityLabel = new TextView(this);
        quantityLabel.setText("购买数量：");
        quantityLabel.setTextSize(16);
        quantityLabel.setTextColor(0xFFFFFFFF);
        quantityRow.addView(quantityLabel);
        quantityInput = new EditText(this);
        quantityInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        quantityInput.setSingleLine(true);
        // The quantity starts at "1". Member products force it back to 1 and disable the field in
        // updateQuantityField.
        resetQuantityToOne();
        // The cursor is moved to the end once immediately and again after the focus change
        // finishes, so it ends after the digits wherever the tap placed it.
        quantityInput.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) { resetQuantityCursor(); quantityInput.post(this::resetQuantityCursor); } });
        quantityInput.setTextSize(16);
        quantityInput.setTextColor(0xFFFFFFFF);
        quantityInput.setHintTextColor(0xFFB0A8C0);
        quantityInput.setBackgroundColor(0xFF221E2E);
        quantityInput.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams quantityParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        quantityInput.setLayoutParams(quantityParams);
        // A starting description based on the page mode. updateQuantityField replaces it once a
        // product is selected, adding the real gold rate or the remaining chest count.
        quantityInput.setContentDescription(isMemberMode() ? "购买数量，会员每次固定购买 1 个，无需修改" : isGoldMode() ? "购买金额输入框，请输入要购买的金额（元），1元兑换100个金币" : "购买数量输入框，宝箱盲盒请输入整数，不超过本月剩余可购买数量");
        quantityRow.addView(quantityInput);
        // Member mode hides the quantity row entirely; placeOrder sends quantity 1 for member
        // products without reading this field.
        if (isMemberMode()) { quantityRow.setVisibility(View.GONE); }
        root.addView(quantityRow);

        TextView channelTitle = new TextView(this);
        channelTitle.setText("选择支付方式：");
        channelTitle.setTextSize(16);
        channelTitle.setTextColor(0xFFFFFFFF);
        channelTitle.setPadding(0, dp(6), 0, dp(4));
        root.addView(channelTitle);

        LinearLayout channelRow = new LinearLayout(this);
        channelRow.setOrientation(LinearLayout.HORIZONTAL);
        // The two channel buttons get their text and enabled state only from updatePayButtons,
        // after products load.
        alipayButton = new Button(this);
        alipayButton.setTextSize(15);
        alipayButton.setTextColor(0xFFFFFFFF);
        alipayButton.setBackgroundColor(0xFF2E2940);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        alipayButton.setLayoutParams(alp);
        alipayButton.setOnClickListener(v -> selectChannel("alipay"));
        channelRow.addView(alipayButton);
        wechatButton = new Button(this);
        wechatButton.setTextSize(15);
        wechatButton.setTextColor(0xFFFFFFFF);
        wechatButton.setBackgroundColor(0xFF2E2940);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        wechatButton.setLayoutParams(wlp);
        wechatButton.setOnClickListener(v -> selectChannel("wechat"));
        channelRow.addView(wechatButton);
        root.addView(channelRow);

        submitButton = new Button(this);
        submitButton.setTextSize(16);
        submitButton.setTextColor(0xFFFFFFFF);
        submitButton.setBackgroundColor(0xFF6750A4);
        submitButton.setOnClickListener(v -> placeOrder());
        root.addView(submitButton);

        statusView = new TextView(this);
        statusView.setTextSize(16);
        statusView.setTextColor(0xFFFFFFFF);
        statusView.setPadding(0, dp(12), 0, dp(8));
        statusView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        showStatus("状态：等待选择商品", false);
        root.addView(statusView);

        setContentView(root);

        // The system back action goes through goBack, so a first back press only closes an open
        // keyboard.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });

        // The request is asynchronous. Until it answers, products is empty and placeOrder refuses
        // with "select a product first".
        loadProducts();
    }

    @Override
    protected void onDestroy() {
        // polling is cleared first, so any callback already on its way sees polling false and
        // stops. The handler then drops the queued poll, and the last request is cancelled.
        polling = false;
        handler.removeCallbacksAndMessages(null);
        if (pendingCall != null && !pendingCall.isCanceled()) pendingCall.cancel();
        // Open dialogs are dismissed so their windows are not left attached to a destroyed
        // activity.
        dismissQrDialog();
        dismissSuccessDialog();
        super.onDestroy();
    }

    /* ---- 返回处理 ---- */

    /** 若当前焦点在输入框上，先收起键盘；已收起则返回 true，调用方应直接 return */
    private boolean hideKeyboard() {
        // Returns false, and does nothing, unless the focused view is an EditText.
        View focus = getCurrentFocus();
        if (!(focus instanceof EditText)) return false;
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        } catch (Exception ignored) {}
        focus.clearFocus();
        if (backButton != null) backButton.requestFocus(); // 键盘收起后焦点落在返回按钮上
        return true;
    }

    private void goBack() {
        if (hideKeyboard()) return; // 键盘开着时只收键盘，不退出页面
        finish();
    }

    /* ---- UI 辅助 ---- */

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /**
     * The same text is used for the header and, with a suffix, for its accessibility description.
     * An unknown mode gets the mixed-purchase title.
     */
    private String getPurchaseTitle() {
        if (isMemberMode()) return "购买授权会员";
        if (isChestMode()) return "购买宝箱盲盒";
        if (isGoldMode()) return "购买金币";
        return "自助购买（会员 / 宝箱盲盒 / 金币）";
    }

    /** 额度提示显示在标题下方（会员模式不显示） */
    private void setQuotaHint(String message) {
        // Guards calls made before quotaView exists. Member mode hides the view instead of setting
        // text.
        if (quotaView == null) return;
        if (isMemberMode()) { quotaView.setVisibility(View.GONE); return; }
        quotaView.setVisibility(View.VISIBLE);
        quotaView.setText(message);
        quotaView.setContentDescription(message);
    }

    /**
     * Each tab takes an equal share of the row. Clicks pass the fixed type string to
     * switchChestType, which ignores a click on the tab already selected.
     */
    private Button createChestTab(String type) {
        Button tab = new Button(this);
        tab.setTextSize(15);
        tab.setTextColor(0xFFFFFFFF);
        tab.setBackgroundColor(0xFF2E2940);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tab.setLayoutParams(lp);
        tab.setOnClickListener(v -> switchChestType(type));
        return tab;
    }

    /**
     * Puts the selected marker on whichever tab matches chestType. Any value other than "gold" or
     * "silver" would mark neither tab.
     */
    private void updateChestTabs() {
        if (goldChestTab == null || silverChestTab == null) return;
        String goldText = (("gold".equals(chestType) ? "【已选择】" : "") + "金币宝箱");
        String silverText = (("silver".equals(chestType) ? "【已选择】" : "") + "银两宝箱");
        goldChestTab.setText(goldText);
        silverChestTab.setText(silverText);
        goldChestTab.setContentDescription(goldText + "，点击只显示可买的金币宝箱");
        silverChestTab.setContentDescription(silverText + "，点击只显示可买的银两宝箱");
    }

    /**
     * Works from the channels of the selected product, or from the page-wide list when it has
     * none. If only one method is open it is forced as the choice; if both are open the user's
     * choice stays. For example, a list holding only "wx_h5" disables Alipay, selects "wechat" and
     * labels submit to open WeChat.
     */
    private void updatePayButtons() {
        List<String> merged = buildChannelList();
        boolean alipayOn = hasAlipay(merged);
        String wechat = pickWeChatChannel(merged);
        boolean wechatOn = !wechat.isEmpty();
        if (!alipayOn && wechatOn) selectedChannel = "wechat";
        else if (alipayOn && !wechatOn) selectedChannel = "alipay";
        else if (!alipayOn && !wechatOn) selectedChannel = "";

        alipayButton.setEnabled(alipayOn);
        wechatButton.setEnabled(wechatOn);
        String aliText = (("alipay".equals(selectedChannel) ? "【已选择】" : "") + "支付宝支付" + (alipayOn ? "" : "（未开放）"));
        String wxText = (("wechat".equals(selectedChannel) ? "【已选择】" : "") + "微信支付" + (wechatOn ? "" : "（未开放）"));
        alipayButton.setText(aliText);
        wechatButton.setText(wxText);
        alipayButton.setContentDescription(aliText + "，点击选择用支付宝付款");
        // The WeChat description depends on which code pickWeChatChannel returned: "wx_h5" jumps
        // straight to WeChat, while "qr" produces a scannable code.
        wechatButton.setContentDescription(wxText + "，点击选择用微信付款" + ("wx_h5".equals(wechat) ? "，将直接跳到微信" : "，将生成微信可扫的聚合收款码"));
        if (selectedChannel.isEmpty()) submitButton.setText("当前没有可用的支付方式");
        else if ("wechat".equals(selectedChannel)) submitButton.setText("wx_h5".equals(wechat) ? "确认下单并打开微信付款" : "确认下单并生成微信收款码");
        else submitButton.setText("确认下单并打开支付宝付款");
        submitButton.setContentDescription(submitButton.getText());
    }

    /**
     * Rebuilds every row from scratch, so callers must set selectedIndex before calling it for the
     * marker to land on the right row.
     */
    private void renderProducts() {
        productList.removeAllViews();
        if (products.isEmpty()) {
            TextView empty = new TextView(this);
            // The empty-list text follows the page mode, and in chest mode it names the current
            // chest type.
            String emptyText = isMemberMode() ? "（当前没有可购买的授权会员）" : isGoldMode() ? "（金币购买暂未开放）" : isChestMode() ? "（当前没有可购买的" + ("gold".equals(chestType) ? "金币" : "银两") + "宝箱）" : "（当前没有可购买的宝箱盲盒）";
            empty.setText(emptyText);
            empty.setTextSize(16);
            empty.setTextColor(0xFFFFFFFF);
            empty.setContentDescription(emptyText);
            productList.addView(empty);
            return;
        }
        // With a single product the caller has already set selectedIndex to 0. The row shows no
        // selected marker and is not clickable, because there is nothing else to choose.
        boolean singleAutoSelected = products.size() == 1;
        for (int i = 0; i < products.size(); i++) {
            JsonObject item = products.get(i);
            String baseText = describeProduct(item);
            String choiceText = (!singleAutoSelected && i == selectedIndex) ? "【已选择】" : "";
            String text = choiceText + baseText;
            TextView row = new TextView(this);
            row.setText(text);
            row.setTextSize(16);
            row.setTextColor(0xFFFFFFFF);
            row.setBackgroundColor(0xFF221E2E);
            row.setPadding(dp(12), dp(12), dp(12), dp(12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dp(4), 0, dp(4));
            row.setLayoutParams(lp);
            row.setFocusable(true);
            if (singleAutoSelected) {
                row.setClickable(false);
                row.setContentDescription(text + "，已自动选择");
            } else {
                row.setClickable(true);
                row.setContentDescription(text + "，双击选择该商品");
                // i changes on every pass, so each listener needs its own final copy of the row
                // index.
                final int idx = i;
                row.setOnClickListener(v -> selectProduct(idx));
            }
            productList.addView(row);
        }
    }

    private void resetQuantityCursor() {
        // Also runs from a posted task, which may execute after the activity has started
        // finishing.
        if (isFinishing() || isDestroyed()) return;
        int len = quantityInput.getText().length();
        // Only moves the selection when it is not already a collapsed cursor at the end of the
        // text.
        if (quantityInput.getSelectionStart() != len || quantityInput.getSelectionEnd() != len) {
            quantityInput.setSelection(len);
        }
    }

    /* ---- 购买/下单逻辑 ---- */

    private static String chestTypeOf(JsonObject p) {
        return "gold".equals(JsonUtils.getStringField(p, "coin_type")) ? "gold" : "silver";
    }

    /**
     * Fills the channels, quota and product lists from one response, then picks the first
     * selection and sets the status text. Every later step depends on the state set here.
     */
    private void loadProducts() {
        showStatus("状态：正在读取商品列表…", false);
        pendingCall = apiService.payProducts(token);
        pendingCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null) { showStatus("状态：读取商品失败，服务器无返回", true); return; }
                if (!JsonUtils.isSuccess(body)) { showStatus("状态：读取商品失败，" + JsonUtils.parseErrorMessage(body), true); return; }
                JsonObject payload = JsonUtils.getDataObject(body);
                // A payload without "enabled" allows purchasing.
                purchaseEnabled = JsonUtils.getBooleanOrDefault(payload, "enabled", true);
                channels.clear();
                // Keeps non-empty string entries in order and drops duplicates, so ["qr","qr",""]
                // becomes ["qr"].
                if (payload.has("channels") && payload.get("channels").isJsonArray()) {
                    JsonArray arr = payload.getAsJsonArray("channels");
                    for (int i = 0; i < arr.size(); i++) {
                        if (arr.get(i).isJsonPrimitive()) {
                            String ch = arr.get(i).getAsString();
                            if (!ch.isEmpty() && !channels.contains(ch)) channels.add(ch);
                        }
                    }
                }
                String rawDefault = JsonUtils.getStringField(payload, "default_channel");
                // A missing default_channel is stored as "qr".
                defaultChannel = rawDefault.isEmpty() ? "qr" : rawDefault;
                // Quota is applied only when it is a JSON object; otherwise the current limit,
                // used and remain values stay.
                applyQuota(payload.has("quota") && payload.get("quota").isJsonObject() ? payload.getAsJsonObject("quota") : null);
                products.clear();
                allProducts.clear();
                // Each mode loads only its own array. Mixed mode appends members, then chests,
                // then golds, which is the display order.
                if (!isChestMode() && !isGoldMode()) addProducts(payload, "members", "member");
                if (!isMemberMode() && !isGoldMode()) addProducts(payload, "chests", "chest");
                if (!isMemberMode() && !isChestMode()) addProducts(payload, "golds", "gold");
                selectedIndex = -1;
                // Chest mode keeps the full list in allProducts and starts on silver. It switches
                // to gold only when no silver chest exists and at least one gold chest does.
                if (isChestMode()) {
                    allProducts.addAll(products);
                    if (!hasChestType("silver") && hasChestType("gold")) chestType = "gold";
                    refreshProducts();
                } else if (products.size() == 1) {
                    selectedIndex = 0;
                    updateQuantityField();
                } else {
                    renderProducts();
                    updatePayButtons();
                }
                // Lists and buttons are drawn before these checks, so a disabled or frozen page
                // still shows what exists but only a blocking status message.
                if (!purchaseEnabled) { showStatus("状态：自助购买当前未开放，暂不能下单", true); return; }
                if (frozen && !isMemberMode()) {
                    String reason = freezeReason.isEmpty() ? "" : "原因：" + freezeReason;
                    showStatus("状态：本月购买已冻结，无法下单。" + reason, true);
                    return;
                }
                // Gold mode's hint shows the rate from the first gold product that has a positive
                // rate, or 100 if none does.
                if (isGoldMode()) setQuotaHint("充值比例：1 元 = " + computeGoldPerYuan() + " 金币。购买金额填元数，支付成功后按下单时的比例发放金币");
                // Counts the list after any chest filtering, so one remaining chest gives the
                // prompt to pick a payment method.
                showStatus(products.size() == 1 ? "状态：请选择支付方式后点击下单" : "状态：请点击商品标题选择一项，再点击下单", false);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showStatus("状态：读取商品网络错误，" + t.getMessage(), true);
            }
        });
    }

    /**
     * Entries that are not objects are skipped. A missing product_type is written into the item
     * itself, so later reads of product_type see the array's default kind.
     */
    private void addProducts(JsonObject payload, String field, String defaultType) {
        if (!payload.has(field) || !payload.get(field).isJsonArray()) return;
        JsonArray arr = payload.getAsJsonArray(field);
        for (int i = 0; i < arr.size(); i++) {
            if (!arr.get(i).isJsonObject()) continue;
            JsonObject item = arr.get(i).getAsJsonObject();
            if (JsonUtils.getStringField(item, "product_type").isEmpty()) item.addProperty("product_type", defaultType);
            products.add(item);
        }
    }

    /**
     * Re-filters allProducts by chestType and clears the selection. A single match is selected
     * automatically, just as in loadProducts.
     */
    private void refreshProducts() {
        products.clear();
        for (JsonObject p : allProducts) if (chestType.equals(chestTypeOf(p))) products.add(p);
        selectedIndex = -1;
        updateChestTabs();
        if (products.size() == 1) { selectedIndex = 0; updateQuantityField(); }
        else { renderProducts(); updatePayButtons(); }
    }

    /**
     * Ignored outside chest mode and when the type is already shown, so repeated taps on the
     * active tab change nothing.
     */
    private void switchChestType(String type) {
        if (!isChestMode() || type.equals(chestType)) return;
        chestType = type;
        refreshProducts();
        String typeName = "gold".equals(type) ? "金币宝箱" : "银两宝箱";
        showStatus("状态：已切换到" + typeName + "，请点击商品标题选择一项，再点击下单", false);
    }

    /**
     * Checks the unfiltered allProducts, so it still works after products has been narrowed to one
     * type.
     */
    private boolean hasChestType(String type) {
        for (JsonObject p : allProducts) if (type.equals(chestTypeOf(p))) return true;
        return false;
    }

    /**
     * The index refers to the current products list. Out-of-range values, for example from a stale
     * row, are ignored.
     */
    private void selectProduct(int index) {
        if (index < 0 || index >= products.size()) return;
        selectedIndex = index;
        updateQuantityField();
        showStatus("状态：已选择「" + JsonUtils.getStringField(products.get(index), "name") + "」，点击下单按钮继续", false);
    }

    private void resetQuantityToOne() {
        quantityInput.setText("1");
        quantityInput.setSelection(quantityInput.getText().length());
    }

    /**
     * Member products force quantity 1 and lock the field. Other products keep whatever the user
     * typed. The rows and channel buttons are redrawn because the selection marker and per-product
     * channels may change.
     */
    private void updateQuantityField() {
        JsonObject selected = selectedIndex >= 0 && selectedIndex < products.size() ? products.get(selectedIndex) : null;
        if (selected == null) return;
        boolean member = "member".equals(JsonUtils.getStringField(selected, "product_type"));
        if (member) resetQuantityToOne();
        quantityInput.setEnabled(!member);
        quantityInput.setContentDescription(member ? "购买数量，会员每次固定购买 1 个，无需修改"
                : isGoldMode() ? "购买金额输入框，请输入要购买的金额（元），1元兑换" + computeGoldPerYuan() + "个金币"
                : "购买数量输入框，宝箱盲盒请输入整数，不超过本月剩余可购买数量 " + remain + " 个");
        renderProducts();
        updatePayButtons();
    }

    /**
     * Each number falls back to its current value when its key is missing. The hint is shown only
     * for chest and mixed pages. For example, limit 100, used 30, remain 70 produces the text "上限
     * 100 个…已经购买 30 个…还可以购买 70 个".
     */
    private void applyQuota(JsonObject quota) {
        if (quota == null) return;
        limit = JsonUtils.getIntOrDefault(quota, "limit", limit);
        used = JsonUtils.getIntOrDefault(quota, "used", used);
        remain = JsonUtils.getIntOrDefault(quota, "remain", remain);
        frozen = JsonUtils.getBoolean(quota, "frozen");
        freezeReason = JsonUtils.getStringField(quota, "freeze_reason");
        if (!isMemberMode() && !isGoldMode()) {
            String msg = "本月购买上限 " + limit + " 个，本月已经购买 " + used + " 个，还可以购买 " + remain + " 个";
            if (frozen) msg += "；本月购买已冻结" + (freezeReason.isEmpty() ? "" : "，原因：" + freezeReason);
            setQuotaHint(msg);
        }
    }

    /**
     * Called after an order ends so that remain and frozen reflect the new purchase. Failures and
     * error replies are ignored, and the call is not kept in pendingCall.
     */
    private void fetchQuota() {
        apiService.payQuota(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) return;
                JsonObject data = JsonUtils.getDataObject(body);
                // Accepts the quota either nested under "quota" or as the data object itself.
                JsonObject quota = data.has("quota") && data.get("quota").isJsonObject() ? data.getAsJsonObject("quota") : data;
                applyQuota(quota);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { if (isFinishing() || isDestroyed()) return; }
        });
    }

    /**
     * Refuses in order: while a poll is running, when frozen outside member mode, when purchasing
     * is disabled, and when nothing is selected. The frozen check looks at the page mode, not the
     * selected product's type.
     */
    private void placeOrder() {
        if (polling) { showStatus("状态：已有订单正在等待支付结果，请稍候或等待超时后再下单", true); return; }
        if (frozen && !isMemberMode()) { showStatus("状态：本月购买已冻结，无法下单。" + (freezeReason.isEmpty() ? "" : "原因：" + freezeReason), true); return; }
        if (!purchaseEnabled) { showStatus("状态：自助购买当前未开放，无法下单", true); return; }
        if (selectedIndex < 0 || selectedIndex >= products.size()) { showStatus("状态：请先点击选择一个商品", true); return; }

        JsonObject selected = products.get(selectedIndex);
        String productType = JsonUtils.getStringField(selected, "product_type");
        int productId = JsonUtils.getInt(selected, "product_id");
        boolean isMember = "member".equals(productType);
        boolean isGold = "gold".equals(productType);
        // Member products always send 1. For others the typed text is parsed, and empty,
        // non-numeric or out-of-int-range text becomes 0, which then fails the range check.
        int quantity = 1;
        if (!isMember) {
            String qtyText = quantityInput.getText().toString().trim();
            try { quantity = Integer.parseInt(qtyText); } catch (NumberFormatException ignored) { quantity = 0; }
            // max_quantity defaults to 100, and any value below 1 is also treated as 100.
            int dynamicMax = JsonUtils.getIntOrDefault(selected, "max_quantity", 100);
            if (dynamicMax < 1) dynamicMax = 100;
            // For gold the number is an amount in yuan, bounded only by max_quantity. For chests
            // it must also not exceed remain; with remain 5, a quantity of 8 is rejected even
            // under a max of 100.
            if (isGold) {
                if (quantity < 1 || quantity > dynamicMax) { showStatus("状态：金币购买金额必须是 1 到 " + dynamicMax + " 之间的整数（元），1元=" + computeGoldPerYuan() + "金币", true); return; }
            } else {
                if (quantity < 1 || quantity > dynamicMax) { showStatus("状态：宝箱盲盒购买数量必须是 1 到 " + dynamicMax + " 之间的整数", true); return; }
                if (quantity > remain) { showStatus("状态：购买数量不能超过本月剩余可购买数量 " + remain + " 个", true); return; }
            }
        }

        // Maps the UI choice to a server code: "wechat" becomes "qr" when offered, else "wx_h5",
        // and "alipay" becomes "alipay_native" only when offered. A choice of "" or an unavailable
        // method ends here with an error status.
        List<String> merged = buildChannelList();
        String channel = "";
        if ("wechat".equals(selectedChannel)) channel = pickWeChatChannel(merged);
        else if ("alipay".equals(selectedChannel) && hasAlipay(merged)) channel = "alipay_native";
        if (channel.isEmpty()) { showStatus("状态：该商品当前没有可用的支付方式，请联系客服或稍后再试", true); return; }

        JsonObject form = new JsonObject();
        form.addProperty("product_type", productType);
        form.addProperty("product_id", productId);
        form.addProperty("quantity", quantity);
        form.addProperty("channel", channel);

        // Submit stays disabled until the request answers. Any QR dialog from an earlier order is
        // closed so it cannot be mistaken for the new one.
        submitButton.setEnabled(false);
        showStatus("状态：正在创建订单…", false);
        dismissQrDialog();

        pendingCall = apiService.payCreate(token, form);
        pendingCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Re-enabled on every reply; startPolling disables it again once an order exists.
                submitButton.setEnabled(true);
                JsonObject body = response.body();
                if (body == null) { showStatus("状态：下单失败，服务器无返回", true); return; }
                if (!JsonUtils.isSuccess(body)) { showStatus("状态：下单失败，" + JsonUtils.parseErrorMessage(body), true); return; }
                JsonObject order = JsonUtils.getDataObject(body);
                String no = JsonUtils.getStringField(order, "order_no");
                String msg = JsonUtils.getStringField(order, "message");
                // Without an order number there is nothing to poll, so the flow stops before any
                // payment page opens.
                if (no.isEmpty()) { showStatus("状态：下单失败，未返回订单号", true); return; }
                orderNo = no;
                String tip = msg.isEmpty() ? "订单已创建，请在 15 分钟内完成支付" : msg;
                showStatus("状态：订单 " + no + " 已创建。" + tip, true);
                String returnedChannel = JsonUtils.getStringField(order, "channel");
                String alipayScheme = JsonUtils.getStringField(order, "alipay_scheme");
                String payUrlValue = JsonUtils.getStringField(order, "pay_url");
                String wxH5Url = JsonUtils.getStringField(order, "wx_h5_url");
                boolean degraded = JsonUtils.getBoolean(order, "degraded");
                // Follows the channel the server returned, not the one requested. If the server
                // answers "qr" to a "wx_h5" request, the QR dialog is shown. degrade_note is shown
                // only when degraded is true.
                if ("alipay_native".equals(returnedChannel)) {
                    openPaymentUrl(alipayScheme, payUrlValue);
                } else if ("wx_h5".equals(returnedChannel) && !wxH5Url.isEmpty()) {
                    openWeChatUrl(wxH5Url);
                } else {
                    String qrImgUrl = JsonUtils.getStringField(order, "qr_img_url");
                    showQrDialog(qrImgUrl, payUrlValue, degraded ? JsonUtils.getStringField(order, "degrade_note") : "");
                }
                // Polling starts whichever payment path was taken, including when Alipay or WeChat
                // could not be opened.
                startPolling();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                submitButton.setEnabled(true);
                showStatus("状态：下单网络错误，" + t.getMessage(), true);
            }
        });
    }

    /* ---- 支付弹窗 ---- */

    private void startQrFetch(String imgUrl) {
        new Thread(() -> loadQrBitmap(imgUrl), "PayQrFetch").start();
    }

    /**
     * Replaces any open QR dialog, which also clears the old qrImage and qrBitmap. payUrl is
     * stored here, and it is the only place the share and copy buttons read from.
     */
    private void showQrDialog(String qrImgUrl, String playUrl, String noteText) {
        dismissQrDialog();
        payUrl = playUrl == null ? "" : playUrl;

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(20), dp(16), dp(20), dp(16));
        wrap.setBackgroundColor(0xFF15131C);

        boolean hasImg = qrImgUrl != null && !qrImgUrl.isEmpty();
        // A non-empty note from the server or a fallback takes priority. Otherwise the hint
        // depends on whether a QR image will be shown.
        String fallback = (noteText != null && !noteText.isEmpty()) ? noteText
                : hasImg ? "可以使用另外一台手机进行扫码支付，或者保存二维码，打开微信扫一扫进行识别"
                : "请点击下方复制网址按钮，粘贴到微信或浏览器里打开完成付款";
        TextView tip = new TextView(this);
        tip.setText(fallback);
        tip.setTextSize(15);
        tip.setTextColor(0xFF80CBC4);
        tip.setPadding(0, dp(4), 0, dp(8));
        tip.setContentDescription(fallback);
        wrap.addView(tip);

        // showStatus mirrors every status message into this view while the dialog is open, so poll
        // progress is visible inside it.
        qrStatusView = new TextView(this);
        qrStatusView.setTextSize(15);
        qrStatusView.setTextColor(0xFFFFFFFF);
        qrStatusView.setPadding(0, 0, 0, dp(8));
        qrStatusView.setText("状态：等待支付");
        qrStatusView.setContentDescription("状态：等待支付");
        wrap.addView(qrStatusView);

        // The download starts after qrImage is assigned, so showQrImage always finds this dialog's
        // view unless it has been dismissed.
        if (hasImg) {
            qrImage = new ImageView(this);
            qrImage.setBackgroundColor(0xFFFFFFFF);
            qrImage.setPadding(dp(6), dp(6), dp(6), dp(6));
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(dp(264), dp(264));
            qp.gravity = Gravity.CENTER_HORIZONTAL;
            qp.setMargins(0, dp(4), 0, dp(8));
            qrImage.setLayoutParams(qp);
            qrImage.setContentDescription("收款二维码图片，可以用另一台手机扫码支付，或保存到相册后打开微信扫一扫识别");
            wrap.addView(qrImage);
            startQrFetch(qrImgUrl);
        }

        if (hasImg) {
            Button save = new Button(this);
            save.setText("保存二维码到相册");
            save.setTextSize(15);
            save.setTextColor(0xFFFFFFFF);
            save.setBackgroundColor(0xFF2E2940);
            save.setContentDescription("保存二维码到相册，保存后打开微信扫一扫，从相册选择这张二维码识别付款");
            save.setOnClickListener(v -> saveQrToGallery());
            wrap.addView(save);
        }

        // Sharing and copying appear only when there is a URL to hand over.
        if (!payUrl.isEmpty()) {
            Button share = new Button(this);
            share.setText("把支付链接发送到微信");
            share.setTextSize(15);
            share.setTextColor(0xFFFFFFFF);
            share.setBackgroundColor(0xFF2E2940);
            share.setContentDescription("把支付链接发送到微信，在微信里点开链接即可完成付款");
            share.setOnClickListener(v -> shareOrderLink());
            wrap.addView(share);
            Button copy = new Button(this);
            copy.setText("复制网址");
            copy.setTextSize(15);
            copy.setTextColor(0xFFFFFFFF);
            copy.setBackgroundColor(0xFF2E2940);
            copy.setContentDescription("复制网址，复制后可粘贴到微信或浏览器里打开付款");
            copy.setOnClickListener(v -> copyPayUrl());
            wrap.addView(copy);
        }

        Button closeBtn = new Button(this);
        closeBtn.setText("关闭");
        closeBtn.setTextSize(15);
        closeBtn.setTextColor(0xFFFFFFFF);
        closeBtn.setBackgroundColor(0xFF2E2940);
        closeBtn.setContentDescription("关闭付款窗口，订单仍会继续等待支付结果");
        // Closing only hides the dialog; polling continues, as the button's description says.
        closeBtn.setOnClickListener(v -> dismissQrDialog());
        wrap.addView(closeBtn);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(wrap);

        qrDialog = new Dialog(this);
        qrDialog.setTitle("微信扫码支付");
        qrDialog.setContentView(scroll);
        Window w = qrDialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0xFF15131C));
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        qrDialog.setCancelable(true);
        qrDialog.show();
        tip.requestFocus();
    }

    /**
     * Nulling the view references makes a late showQrImage or showStatus skip the old dialog.
     * qrBitmap is cleared even when no dialog is open.
     */
    private void dismissQrDialog() {
        if (qrDialog != null) {
            try { qrDialog.dismiss(); } catch (Exception ignored) {}
            qrDialog = null;
            qrImage = null;
            qrStatusView = null;
        }
        qrBitmap = null;
    }

    /* ---- 通用辅助 ---- */

    private void saveQrToGallery() {
        // The save action needs the downloaded bitmap, so it is refused until showQrImage has
        // stored one.
        if (qrBitmap == null) { ToastUtil.showToast(this, "二维码还没加载好，请稍等图片显示后再保存"); return; }
        try {
            // insertImage returns the new image's URI string, or null when saving fails. The title
            // includes orderNo so saved codes can be told apart.
            String saved = MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, "pay_qr_" + orderNo, "付款二维码-星河乐园自助购买");
            if (saved != null && !saved.isEmpty()) {
                ToastUtil.showToast(this, "二维码已保存到相册，打开微信扫一扫，从相册选择这张二维码即可付款");
            } else {
                ToastUtil.showToast(this, "保存失败，请截图保存");
            }
        } catch (Exception e) {
            ToastUtil.showToast(this, "保存失败，请截图保存");
        }
    }

    /**
     * Offers the payment URL as plain text through the system chooser. Failure to start the
     * chooser points the user to the copy button instead.
     */
    private void shareOrderLink() {
        String link = payUrl;
        if (link.isEmpty()) { showStatus("状态：当前没有可发送的支付链接", true); return; }
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(share, "把支付链接发送到微信"));
        } catch (Exception e) {
            showStatus("状态：未能打开发送界面，可点击复制网址按钮复制后自行粘贴", true);
        }
    }

    /**
     * stopPolling first removes any queued runnable, so only one poll chain exists. The first
     * query runs after 3 s, not immediately.
     */
    private void startPolling() {
        stopPolling();
        polling = true;
        pollStart = System.currentTimeMillis();
        submitButton.setEnabled(false);
        showStatus("状态：订单 " + orderNo + " 已创建，正在每 " + (POLL_INTERVAL_MS / 1000) + " 秒查询支付结果，最长等待 " + (POLL_MAX_MS / 60000) + " 分钟…", false);
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    /**
     * Also re-enables submit, so a new order can be placed after success, failure or timeout.
     */
    private void stopPolling() {
        polling = false;
        handler.removeCallbacks(pollRunnable);
        if (submitButton != null) submitButton.setEnabled(true);
    }

    /**
     * Each run checks the five-minute limit, then sends one query. The next run is scheduled only
     * from that query's callback, so at most one status request is in flight and gaps are 3 s plus
     * the network time.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!polling || isFinishing() || isDestroyed()) return;
            // Elapsed time is measured from pollStart, so the limit counts the wait for payment,
            // not the number of queries.
            if (System.currentTimeMillis() - pollStart >= POLL_MAX_MS) {
                stopPolling();
                showStatus("状态：支付结果等待超时，已超过 " + (POLL_MAX_MS / 60000) + " 分钟仍未确认发货。如已完成付款，请稍后到会员中心或宝物仓库查看，或凭订单号 " + orderNo + " 联系客服核对。", true);
                return;
            }
            queryOrderStatus();
        }
    };

    /**
     * Status 2 ends polling with the success dialog, 3 and 4 end it as refunded or closed, and
     * anything else, including a missing status read as -1, keeps polling.
     */
    private void queryOrderStatus() {
        if (!polling || isFinishing() || isDestroyed()) return;
        pendingCall = apiService.payOrder(token, orderNo);
        pendingCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (!polling || isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // Server errors are treated as temporary: the status says so and the next query is
                // scheduled.
                if (body == null || !JsonUtils.isSuccess(body)) { showStatus("状态：查询支付结果暂时失败，将稍后重试…", false); schedulePoll(); return; }
                JsonObject data = JsonUtils.getDataObject(body);
                int status = JsonUtils.getIntOrDefault(data, "status", -1);
                String message = JsonUtils.getStringField(data, "message");
                String statusText = JsonUtils.getStringField(data, "status_text");
                if (status == 2) {
                    stopPolling(); dismissQrDialog();
                    showStatus("状态：购买成功。" + (message.isEmpty() ? "已发放" : message), true);
                    showPurchaseSuccess(JsonUtils.getStringField(data, "product_name"), JsonUtils.getIntOrDefault(data, "quantity", 1), JsonUtils.getStringField(data, "amount"), message);
                    // The quota is refreshed after success so that remain reflects the purchase
                    // before the next order is validated.
                    fetchQuota(); return;
                }
                if (status == 3 || status == 4) {
                    stopPolling(); dismissQrDialog();
                    String label = status == 3 ? "订单已退款" : "订单已关闭";
                    showStatus("状态：" + label + "，本次购买未完成。" + (message.isEmpty() ? "" : message), true);
                    fetchQuota(); return;
                }
                // Shows the server's status_text when present, otherwise a generic waiting
                // message, then schedules the next query.
                showStatus("状态：" + (statusText.isEmpty() ? "等待支付结果" : statusText) + "（订单 " + orderNo + "，继续每 " + (POLL_INTERVAL_MS / 1000) + " 秒查询，最长 " + (POLL_MAX_MS / 60000) + " 分钟）", false);
                schedulePoll();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (!polling || isFinishing() || isDestroyed()) return;
                showStatus("状态：查询支付结果网络异常，将稍后重试…", false);
                schedulePoll();
            }
        });
    }

    /**
     * The only place the poll chain is continued. It stops once polling is false or the activity
     * is closing.
     */
    private void schedulePoll() {
        if (polling && !isFinishing() && !isDestroyed()) handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    /**
     * Missing values get defaults: the name becomes "商品", the amount "0", and the quantity at
     * least 1. Any earlier success dialog is replaced.
     */
    private void showPurchaseSuccess(String productName, int quantity, String amount, String message) {
        if (isFinishing() || isDestroyed()) return;
        dismissSuccessDialog();
        String title = "购买成功";
        String name = (productName == null || productName.isEmpty()) ? "商品" : productName;
        String amt = (amount == null || amount.isEmpty()) ? "0" : amount;
        int qty = Math.max(1, quantity);
        StringBuilder detail = new StringBuilder();
        detail.append("商品：").append(name).append("\n");
        detail.append("数量：").append(qty).append(" 个\n");
        detail.append("花费：").append(amt).append(" 元");
        if (message != null && !message.isEmpty()) detail.append("\n\n").append(message);
        String content = detail.toString();
        // Builds a one-line spoken version of the body. The double newline is replaced first;
        // otherwise it would become two commas. "商品：X\n数量：2 个\n花费：10 元" becomes "购买成功。商品：X，数量：2
        // 个，花费：10 元".
        String announcement = title + "。" + content.replace("\n\n", "。").replace("\n", "，");

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(20), dp(16), dp(20), dp(16));
        wrap.setBackgroundColor(0xFF15131C);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(0xFF66BB6A);
        titleView.setPadding(0, 0, 0, dp(10));
        titleView.setContentDescription(title);
        wrap.addView(titleView);

        TextView body = new TextView(this);
        body.setText(content);
        body.setTextSize(16);
        body.setTextColor(0xFFFFFFFF);
        body.setPadding(0, 0, 0, dp(12));
        body.setContentDescription(announcement);
        wrap.addView(body);

        Button okBtn = new Button(this);
        okBtn.setText("知道了");
        okBtn.setTextSize(15);
        okBtn.setTextColor(0xFFFFFFFF);
        okBtn.setBackgroundColor(0xFF2E2940);
        okBtn.setContentDescription("知道了，关闭购买成功提示");
        okBtn.setOnClickListener(v -> onSuccessOkClick(v));
        wrap.addView(okBtn);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(wrap);

        successDialog = new Dialog(this);
        successDialog.setTitle(title);
        successDialog.setContentView(scroll);
        Window w = successDialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0xFF15131C));
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        successDialog.setCancelable(true);
        successDialog.show();
        titleView.requestFocus();
    }

    /**
     * Clearing the field lets repeated calls, including the one in onDestroy, do nothing.
     */
    private void dismissSuccessDialog() {
        if (successDialog != null) {
            try { successDialog.dismiss(); } catch (Exception ignored) {}
            successDialog = null;
        }
    }

    private void onSuccessOkClick(View v) {
        dismissSuccessDialog();
    }

    /**
     * If no app accepts the URL or starting it throws, the same URL goes into a QR dialog without
     * an image. That dialog offers the share and copy buttons instead.
     */
    private void openWeChatUrl(String wxUrl) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wxUrl))); }
        catch (ActivityNotFoundException ignored) { showQrDialog("", wxUrl, "未能直接打开微信，请点击复制网址后粘贴到微信或浏览器中打开付款"); }
        catch (Exception ignored) { showQrDialog("", wxUrl, "未能直接打开微信，请点击复制网址后粘贴到微信或浏览器中打开付款"); }
    }

    /**
     * Tries the app scheme first, and any failure falls through to the web page. With neither
     * value the user gets the order number to quote. Polling runs in every case.
     */
    private void openPaymentUrl(String schemeUrl, String fallbackUrl) {
        if (!schemeUrl.isEmpty()) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl))); return; }
            catch (Exception ignored) {}
        }
        if (!fallbackUrl.isEmpty()) {
            // The fallback URL is passed to WebViewActivity in the "path" extra.
            Intent web = new Intent(this, WebViewActivity.class);
            web.putExtra("title", "支付宝付款");
            web.putExtra("path", fallbackUrl);
            startActivity(web);
        } else {
            showStatus("状态：未能拉起支付宝，且订单未返回付款链接，请凭订单号 " + orderNo + " 联系客服核对", true);
        }
    }

    /**
     * Uses the first gold product in the current list with a positive gold_per_yuan. A missing
     * rate counts as 100, and zero or negative values move on to the next gold product. The final
     * default is also 100.
     */
    private int computeGoldPerYuan() {
        for (JsonObject p : products) {
            if ("gold".equals(JsonUtils.getStringField(p, "product_type"))) {
                int rate = JsonUtils.getIntOrDefault(p, "gold_per_yuan", 100);
                if (rate > 0) return rate;
            }
        }
        return 100;
    }

    /**
     * Builds the row text and its spoken description. Members show their duration and gold shows
     * the rate. Chests show either a fixed coin amount, when float_percent is zero or less, or a
     * face value with a percent range. The amount is written out through
     * JsonUtils.toChineseNumber.
     */
    private String describeProduct(JsonObject item) {
        String name = JsonUtils.getStringField(item, "name");
        String amount = JsonUtils.getStringField(item, "price");
        if (name.isEmpty()) name = "商品";
        // A missing price is shown as "未知" rather than left blank.
        if (amount.isEmpty()) amount = "未知";
        if ("member".equals(JsonUtils.getStringField(item, "product_type"))) {
            int days = JsonUtils.getInt(item, "duration_days");
            return name + "，价格 " + amount + " 元，会员时长 " + days + " 天";
        }
        if ("gold".equals(JsonUtils.getStringField(item, "product_type"))) {
            return name + "，价格 " + amount + " 元，兑换 " + computeGoldPerYuan() + " 金币";
        }
        String coinType = JsonUtils.getStringField(item, "coin_type");
        String coinName = coinTypeLabel(coinType);
        long baseAmount = JsonUtils.getLongOrDefault(item, "amount", 0L);
        int floatPercent = JsonUtils.getInt(item, "float_percent");
        if (floatPercent <= 0) return name + "，价格 " + amount + " 元，固定开出" + coinName + " " + JsonUtils.toChineseNumber(baseAmount);
        return name + "，价格 " + amount + " 元，" + coinName + " 面额 " + JsonUtils.toChineseNumber(baseAmount) + "，上下浮动百分之 " + floatPercent;
    }

    /**
     * Unknown non-empty coin codes are shown as they are; an empty or null code becomes the
     * generic "货币".
     */
    private String coinTypeLabel(String coinType) {
        if ("silver".equals(coinType)) return "银两";
        if ("gold".equals(coinType)) return "金币";
        if (coinType != null && !coinType.isEmpty()) return coinType;
        return "货币";
    }

    /**
     * "qr" wins when both WeChat codes are offered, so ["wx_h5","qr"] gives "qr"; "" means WeChat
     * is not available.
     */
    private String pickWeChatChannel(List<String> merged) {
        if (merged.contains("qr")) return "qr";
        if (merged.contains("wx_h5")) return "wx_h5";
        return "";
    }

    private boolean hasAlipay(List<String> merged) {
        return merged.contains("alipay_native");
    }

    /**
     * A selected product's own non-empty channel list replaces the page list entirely. With no
     * selection, or an empty per-product list, the page-wide channels are used.
     */
    private List<String> buildChannelList() {
        List<String> merged = new ArrayList<>();
        JsonObject selected = selectedIndex >= 0 && selectedIndex < products.size() ? products.get(selectedIndex) : null;
        if (selected != null && selected.has("channels") && selected.get("channels").isJsonArray()) {
            JsonArray channelArray = selected.getAsJsonArray("channels");
            for (int i = 0; i < channelArray.size(); i++) {
                if (channelArray.get(i).isJsonPrimitive()) {
                    String ch = channelArray.get(i).getAsString();
                    if (!ch.isEmpty() && !merged.contains(ch)) merged.add(ch);
                }
            }
        }
        if (merged.isEmpty()) merged.addAll(channels);
        return merged;
    }

    /**
     * Refuses methods the current channel list does not offer and leaves the previous choice in
     * place. updatePayButtons then refreshes the labels.
     */
    private void selectChannel(String channel) {
        List<String> merged = buildChannelList();
        if ("alipay".equals(channel) && !hasAlipay(merged)) { showStatus("状态：该商品当前未开放支付宝支付，请选择微信支付", true); return; }
        if ("wechat".equals(channel) && pickWeChatChannel(merged).isEmpty()) { showStatus("状态：该商品当前未开放微信支付，请选择支付宝支付", true); return; }
        selectedChannel = channel;
        updatePayButtons();
        String label = "alipay".equals(channel) ? "支付宝支付" : "微信支付";
        showStatus("状态：已选择「" + label + "」，点击下单按钮继续", false);
    }

    /**
     * Does nothing once the activity is finishing. The message also goes to the QR dialog's status
     * line when that dialog is open, and to a toast when shortToast is true.
     */
    private void showStatus(String message, boolean shortToast) {
        if (isFinishing() || isDestroyed()) return;
        statusView.setText(message);
        statusView.setContentDescription(message);
        if (qrStatusView != null) { qrStatusView.setText(message); qrStatusView.setContentDescription(message); }
        if (shortToast) ToastUtil.showToast(this, message);
    }

    /**
     * Copies the same payUrl that the share button uses, under the clip label "pay_url".
     */
    private void copyPayUrl() {
        if (payUrl.isEmpty()) { showStatus("状态：当前没有可复制的支付网址", true); return; }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) { showStatus("状态：未能访问剪贴板，请稍后再试", true); return; }
        cm.setPrimaryClip(ClipData.newPlainText("pay_url", payUrl));
        showStatus("状态：支付网址已复制，可粘贴到微信或浏览器里打开付款", true);
    }
}
