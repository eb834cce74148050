/*
 * Shows the user's silver balance and their stock of money-tree wood, and lets them spend that
 * wood on shakes that return silver. onCreate builds the text block and two buttons, then loadInfo
 * fetches the cost, stock and reward range; updateView turns that state into text and enables both
 * buttons only when one shake is affordable. The single-shake confirm dialog and the batch input
 * dialog both end in shake(times), which posts the count and applies the returned stock and
 * balance. The requesting flag is shared by every entry point so only one shake request is in
 * flight at a time.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 摇钱树页面。
 *
 * 展示“我的银两”和仓库里的摇钱树数量，摇钱会消耗摇钱树木材换取银两。
 * 接口：info、open_by_fruit（请求体 times=N）。
 */
public class MoneyTreeActivity extends AppCompatActivity {
    /**
     * Comes from the shared page layout; it shows either the fixed hint set by updateView or the
     * server message when loading info fails.
     */
    private TextView tipText;
    private LinearLayout container;
    private TextView infoText;
    private Button startButton;
    private Button batchButton;

    /**
     * Built once in onCreate; an empty value makes loadInfo stop with a not-logged-in toast and
     * send no request.
     */
    private String token;

    private long silverBalance = 0;
    /**
     * Zero or below means shaking is closed: maxShakes returns 0, checkTreesEnough refuses, and
     * updateView disables the buttons.
     */
    private int costPerShake = 0;
    private int stock = 0;
    private String cropName = "摇钱树";
    private long rewardMin = 0;
    private long rewardMax = 0;
    private long sellPerTree = 0;
    /**
     * Becomes true when the info response holds a fruit object or a shake succeeds with data, and
     * false when an info response lacks that object.
     */
    private boolean loaded;
    /**
     * True from the start of shake until its callback runs; while it is set, both dialogs and
     * shake return at once and the buttons stay disabled.
     */
    private boolean requesting;

    private ApiService apiService;


    /**
     * Shows the reason in a dialog and returns false. The closed-state check runs first, then the
     * stock check; for example, cost 10 and stock 7 gives "need 10, you have only 7".
     */
    private boolean checkTreesEnough() {
        if (!loaded || costPerShake <= 0) {
            new AlertDialog.Builder(this)
                    .setTitle("开始摇钱")
                    .setMessage("摇钱暂未开放，请稍后再来。")
                    .setPositiveButton("确定", null)
                    .show();
            return false;
        }
        if (stock < costPerShake) {
            new AlertDialog.Builder(this)
                    .setTitle("摇钱树不足")
                    .setMessage("摇钱树数量不足，摇一次需要 " + costPerShake
                            + " 根，你当前只有 " + stock + " 根。\n"
                            + "到林场种树，有一定概率长出摇钱树，收获后就能来摇钱。")
                    .setPositiveButton("确定", null)
                    .show();
            return false;
        }
        return true;
    }

    private int maxShakes() {
        // Integer division rounds down, so stock 25 and cost 10 gives 2 shakes. The guard on
        // costPerShake avoids dividing by zero.
        return loaded && costPerShake > 0 ? stock / costPerShake : 0;
    }

    private void showShakeConfirm() {
        if (requesting) {
            return;
        }
        if (!checkTreesEnough()) {
            return;
        }
        // Only shown in the message; the positive button always shakes exactly once.
        int max = maxShakes();
        String message = "摇钱一次要消耗摇钱树 " + costPerShake + " 根，"
                + "可获得银两 " + rewardMin + " 到 " + rewardMax + "。\n"
                + "你仓库里有 " + stock + " 根，最多能摇 " + max + " 次。\n"
                + "确定开始摇钱吗？";
        new AlertDialog.Builder(this)
                .setTitle("开始摇钱")
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> shake(1))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds the dialog view in code: a message followed by a number field that starts at the
     * current maximum.
     */
    private void showBatchDialog() {
        if (requesting) {
            return;
        }
        if (!checkTreesEnough()) {
            return;
        }
        int max = maxShakes();
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // Turns 16 dp into pixels using the screen density, so the padding looks the same size on
        // every screen.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad, pad, 0);

        TextView msg = new TextView(this);
        msg.setText("摇一次消耗 " + costPerShake + " 根，可得银两 " + rewardMin + " 到 "
                + rewardMax + "。\n仓库有 " + stock + " 根，最多能摇 " + max
                + " 次。\n摇几次（1 到 " + max + "，默认全部）：");
        msg.setTextSize(15f);
        wrap.addView(msg);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(max));
        input.setTextSize(18f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 2;
        input.setLayoutParams(lp);
        wrap.addView(input);

        // The positive button is given a null listener here, because the button only exists after
        // show(); its real handler is attached in the show listener below.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("批量摇钱")
                .setView(wrap)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        // 替换确定按钮的点击处理，输入无效时不关闭对话框
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int times;
            try {
                // Empty text, non-digits or a number too large for an int all throw, and the field
                // shows an error instead.
                times = Integer.parseInt(input.getText().toString().trim());
            } catch (Exception e) {
                input.setError("请输入数字");
                input.requestFocus();
                input.setSelection(input.getText().length());
                return;
            }
            // Zero is rejected here. The field only accepts digits, so a typed minus sign is not
            // expected.
            if (times < 1) {
                input.setError("至少摇 1 次");
                input.requestFocus();
                input.setSelection(input.getText().length());
                return;
            }
            // max was captured when the dialog opened, so typing 8 when at most 3 shakes fit sends
            // 3.
            if (times > max) {
                times = max;
            }
            dlg.dismiss();
            shake(times);
        }));
        dlg.show();
        input.requestFocus();
        input.setSelection(input.getText().length());
    }

    /**
     * Sends one request for the whole count, and the server's reply sets the new stock and
     * balance.
     */
    private void shake(int times) {
        if (requesting) {
            return;
        }
        requesting = true;
        // Runs after the flag is set, so updateView disables both buttons before the network call
        // starts.
        updateView();
        JsonObject body = new JsonObject();
        // Clamps to at least 1, even though both callers already pass a positive count.
        body.addProperty("times", Math.max(1, times));
        apiService.moneytreeOpenByFruit(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Returns early when the activity is going away, so no dialog is shown and no view
                // is touched after teardown.
                if (isFinishing() || isDestroyed()) return;
                requesting = false;
                JsonObject json = response.body();
                // The server message is read before the code check, so it can serve as either the
                // success heading or the failure text.
                String msg = json != null && json.has("message") ? json.get("message").getAsString() : "";
                if (json != null && json.has("code") && json.get("code").getAsInt() == 0) {
                    JsonObject data = json.getAsJsonObject("data");
                    long got = 0;
                    // If the reply has no data, the old stock stands and the silver gained stays
                    // 0.
                    int leftFruits = stock;
                    if (data != null) {
                        got = optLong(data, "silver", 0);
                        leftFruits = optInt(data, "fruit_left", stock);
                        stock = leftFruits;
                        loaded = true;
                        if (data.has("crop_name")) {
                            cropName = data.get("crop_name").getAsString();
                        }
                        // The old balance is kept when the reply leaves this key out.
                        silverBalance = optLong(data, "silver_balance", silverBalance);
                    }
                    // 摇钱成功音效
                    try { SoundManager.getInstance(MoneyTreeActivity.this).playById(EventCodes.MONEY_TREE_SHAKE); } catch (Exception ignored) {}
                    StringBuilder sb = new StringBuilder(msg.isEmpty() ? "摇钱成功" : msg);
                    sb.append("\n共获得银两 ").append(got);
                    // With 25 left and a cost of 10 this adds "can shake 2 more times". When the
                    // cost is 0, no count is given.
                    if (leftFruits <= 0) {
                        sb.append("，仓库里已经没有摇钱树了");
                    } else if (costPerShake > 0) {
                        sb.append("，还能摇 ").append(leftFruits / costPerShake).append(" 次");
                    }
                    showAlert("摇钱结果", sb.toString());
                    updateView();
                    return;
                }
                // A null body, a missing code or a non-zero code all end up here. The stock is
                // left as it was.
                String error = msg.isEmpty() ? "摇钱失败" : msg;
                showAlert("摇钱失败", error);
                updateView();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // The flag is cleared here as well as on any response, so the buttons can come
                // back after a network error.
                requesting = false;
                showAlert("摇钱失败", "网络错误");
                updateView();
            }
        });
    }

    private void onStartClick(View v) {
        showShakeConfirm();
    }

    private void onBatchClick(View v) {
        showBatchDialog();
    }


    /**
     * Reads the shop state once, from onCreate; nothing else calls it.
     */
    private void loadInfo() {
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        apiService.moneytreeInfo(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject json = response.body();
                if (json != null && json.has("code") && json.get("code").getAsInt() == 0) {
                    JsonObject data = json.getAsJsonObject("data");
                    if (data != null) {
                        // If fruit is missing or not an object, loaded goes false and the page
                        // shows shaking as not open, while the old numeric fields are left as they
                        // were.
                        JsonObject f = data.has("fruit") && data.get("fruit").isJsonObject()
                                ? data.getAsJsonObject("fruit") : null;
                        loaded = f != null;
                        if (f != null) {
                            // Reset to the default name whenever the key is missing, unlike shake,
                            // which keeps the current name.
                            cropName = f.has("crop_name") ? f.get("crop_name").getAsString() : "摇钱树";
                            costPerShake = optInt(f, "cost", 0);
                            stock = optInt(f, "have", 0);
                            rewardMin = optLong(f, "reward_min", 0);
                            rewardMax = optLong(f, "reward_max", 0);
                            sellPerTree = optLong(f, "sell_per_tree", 0);
                        }
                        // Defaults to 0 here, whereas a shake reply without a balance keeps the
                        // previous value.
                        silverBalance = optLong(data, "silver_balance", 0);
                        updateView();
                    }
                } else {
                    // A null body, for example from an HTTP error status, falls back to the
                    // generic load-failure text.
                    String msg = json != null && json.has("message") ? json.get("message").getAsString() : "加载失败";
                    ToastUtil.showToast(MoneyTreeActivity.this, msg);
                    tipText.setText(msg);
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MoneyTreeActivity.this, "网络错误");
            }
        });
    }

    /**
     * The margins are raw pixels, not dp, unlike the padding in the batch dialog.
     */
    private Button createButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(18);
        button.setTextColor(android.graphics.Color.WHITE);
        button.setBackgroundColor(0xFF2E2940);
        button.setAllCaps(false);
        android.view.ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 8, 0, 8);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Returns def for a missing key, a JSON null, or a value Gson cannot read as an int, such as
     * an object or a non-numeric string.
     */
    private static int optInt(JsonObject json, String key, int def) {
        try {
            JsonElement e = json.get(key);
            if (e != null && !e.isJsonNull()) return e.getAsInt();
        } catch (Exception ignored) {
        }
        return def;
    }

    /**
     * Works like optInt, but reads a long.
     */
    private static long optLong(JsonObject json, String key, long def) {
        try {
            JsonElement e = json.get(key);
            if (e != null && !e.isJsonNull()) return e.getAsLong();
        } catch (Exception ignored) {
        }
        return def;
    }

    /**
     * Rebuilds the whole text from the fields each time, so it can be called after any state
     * change. For example, cost 10 and stock 7 shows "3 more needed".
     */
    private void updateView() {
        int maxShakes = maxShakes();
        StringBuilder info = new StringBuilder();
        info.append("我的银两：").append(silverBalance).append("\n");
        info.append("\n摇钱树不出售，只能靠林场种树得到。\n");
        info.append("到林场种树，有一定概率长出摇钱树，收获后得到摇钱树木材。\n\n");
        if (loaded && costPerShake > 0) {
            info.append("仓库").append(cropName).append("：").append(stock).append(" 根\n");
            info.append("摇一次消耗 ").append(costPerShake).append(" 根，可得银两 ")
                    .append(rewardMin).append(" 到 ").append(rewardMax).append("\n");
            if (stock >= costPerShake) {
                info.append("当前最多可摇 ").append(maxShakes).append(" 次\n");
            } else {
                info.append("还差 ").append(costPerShake - stock).append(" 根才能摇钱\n");
            }
        } else {
            info.append("摇钱暂未开放\n");
        }
        infoText.setText(info.toString());
        tipText.setText("摇钱消耗摇钱树木材，摇几次扣几次");
        // The same condition that checkTreesEnough checks, plus the in-flight flag.
        boolean canShake = loaded && costPerShake > 0 && stock >= costPerShake && !requesting;
        startButton.setEnabled(canShake);
        batchButton.setEnabled(canShake);
    }

    private void showAlert(String title, String message) {
        // Skips the dialog while the activity is finishing, since the network callbacks can arrive
        // late.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The common page layout supplies the tip text, the content container and the back button
        // that are looked up below.
        setContentView(R.layout.activity_common_page);

        tipText = findViewById(R.id.tip_text);
        container = findViewById(R.id.content_container);
        // Must be set before loadInfo, which checks it for emptiness.
        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        infoText = new TextView(this);
        infoText.setTextColor(0xFFFFFFFF);
        infoText.setTextSize(16f);
        infoText.setPadding(8, 8, 8, 16);
        container.addView(infoText);

        startButton = createButton("开始摇钱");
        startButton.setOnClickListener(v -> onStartClick(v));
        container.addView(startButton);

        batchButton = createButton("批量摇钱");
        batchButton.setOnClickListener(v -> onBatchClick(v));
        container.addView(batchButton);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        // Called last, because its callback calls updateView, which needs infoText and both
        // buttons to exist.
        loadInfo();
    }
}
