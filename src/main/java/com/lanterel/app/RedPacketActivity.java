/*
 * Shows a square of red packets loaded from the server, lets the signed-in user grab one or send a
 * new one, and shows grab results with a ranking of who got how much. The square is reloaded on
 * three paths: the first load in onCreate, a Handler loop every 15 seconds while in the
 * foreground, and WebSocket update messages. The resumed flag, set in onResume and cleared in
 * onPause, is the shared state that gates both background paths. Every network callback returns
 * early once the activity is finishing or destroyed, so no view or dialog is touched after
 * teardown.
 */
package com.lanterel.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
 * 拼手气红包广场
 * - 客户端：进入/发包/抢包/后台轮询后自动刷新广场。
 * - 每 15 秒后台拉取广场，检测过期红包。
 * - 抢包成功 / 已领取时弹出显示排行与手气最佳的 grabs 列表。
 */
public class RedPacketActivity extends AppCompatActivity {
    // 每 15 秒后台拉取一次广场（过期红包自动检测）
    private static final int POLL_INTERVAL_MS = 15000;

    /**
     * Created in onCreate only after the auth check passes, so every request method assumes both
     * this and authHeader are set.
     */
    private ApiService api;
    private String authHeader;
    private ListView listView;
    private TextView statusText;

    /**
     * Backing list owned by this activity and shared by reference with the adapter; loadSquare
     * refills it in place and then notifies the adapter, so the list object itself is never
     * replaced.
     */
    private final List<JsonObject> packets = new ArrayList<>();
    private InvitePacketAdapter adapter;
    /**
     * Stays null when onCreate finishes early for a missing login, which is why onDestroy
     * null-checks it.
     */
    private BizSocketClient wsClient;

    // 用 Handler + Runnable 轮询。
    // Activity 不在前台（onPause 后）时停止 post 新任务，onResume 重启。
    private final Handler handler = new Handler();
    /**
     * Shared gate for the poll loop and the WebSocket listener; while false, neither of them
     * triggers loadSquare.
     */
    private boolean resumed = false;
    /**
     * Each run reloads and then re-posts itself, so at most one pending post exists as long as
     * onPause removes it and onResume adds exactly one.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the chain if a post is already running when onPause clears the flag, so the
            // loop is not re-armed in the background.
            if (!resumed) return;
            loadSquare();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    // 配置（缓存）：min_level 至今未用于 UI 拦截，保留供 loadSettings 解析
    @SuppressWarnings("unused")
    private int minLevel = 1;
    /**
     * Defaults used until loadSettings succeeds; of these cached values, only perPacketMax,
     * dailyLimit and dailyUsed are read, all in the send dialog hint.
     */
    private int perPacketMin = 100;
    private int perPacketMax = 0;
    private int minCount = 1;
    private int dailyLimit = 0;
    private int dailyUsed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redpacket);
        authHeader = JsonUtils.buildAuthHeader(this);
        // An empty header means no login; the activity closes before any view is wired or any
        // request is sent.
        if (authHeader.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        api = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.listPackets);
        statusText = findViewById(R.id.statusText);
        adapter = new InvitePacketAdapter(this, packets);
        listView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSend).setOnClickListener(v -> showSendDialog());
        // 领取记录入口
        findViewById(R.id.btnRecords).setOnClickListener(v -> {
            startActivity(new Intent(this, RedPacketRecordsActivity.class));
        });

        listView.setOnItemClickListener((parent, v, position, id) -> {
            JsonObject packet = adapter.getItem(position);
            if (packet == null) return;
            onPacketClicked(packet);
        });

        // Immediate first load, because onResume only schedules the next load 15 seconds later.
        loadSquare();
        loadSettings();

        // WebSocket 推送 redpacket_update 事件时，在前台则刷新广场
        wsClient = new BizSocketClient(this, "/ws/redpacket-gw");
        // Push updates only reload when the screen is in the foreground; while paused they are
        // dropped and the next onResume poll catches up.
        wsClient.setMessageListener(update -> {
            Log.d("RedPacket", "WS redpacket_update 收到");
            if (resumed) loadSquare();
        });
        wsClient.startConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭 WebSocket 连接（仅 wsClient 非 null 时）
        if (wsClient != null) wsClient.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag and removing the pending callback together stop the loop both before
        // and during a run of pollRunnable.
        resumed = false;
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundMusicManager.get(this).setScene("redpacket");
        resumed = true;
        // Delayed rather than immediate: the first resume follows onCreate, which has already
        // loaded the square.
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    // ============ 加载 ============

    private void loadSettings() {
        // Failures are silent and leave the previous or default values in place, so the send
        // dialog still opens with a generic hint.
        api.redpacketSettings(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject s = JsonUtils.getDataObject(response.body());
                    minLevel = JsonUtils.getIntOrDefault(s, "min_level", 1);
                    perPacketMin = JsonUtils.getIntOrDefault(s, "per_packet_min", 100);
                    perPacketMax = JsonUtils.getIntOrDefault(s, "per_packet_max", 0);
                    minCount = JsonUtils.getIntOrDefault(s, "min_count", 1);
                    dailyLimit = JsonUtils.getIntOrDefault(s, "daily_total_limit", 0);
                    dailyUsed = JsonUtils.getIntOrDefault(s, "daily_used_total", 0);
                }
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {}
        });
    }

    /**
     * Any HTTP success with a body replaces the whole list with what parsePacketList returns; the
     * filter argument is always "all".
     */
    private void loadSquare() {
        api.redpacketSquare(authHeader, "all").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // HTTP errors and empty bodies hide the list and show a retry message instead of
                // keeping stale entries.
                if (!response.isSuccessful() || response.body() == null) {
                    showEmptyStatus("加载失败，请重试");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(response.body());
                List<JsonObject> list = InvitePacketAdapter.parsePacketList(data);
                packets.clear();
                packets.addAll(list);
                adapter.notifyDataSetChanged();
                // An empty result is shown as a status line, not an empty ListView, so the user
                // sees why nothing is listed.
                if (packets.isEmpty()) {
                    showEmptyStatus("暂无红包，点「发红包」试试吧");
                } else {
                    statusText.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showEmptyStatus("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }
        });
    }

    /**
     * Used by load failures and by an empty square alike; the next non-empty load swaps the
     * visibility back.
     */
    private void showEmptyStatus(String msg) {
        statusText.setText(msg);
        statusText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    // ============ 抢包 ============

    /**
     * 点击红包：未领取时弹框提示，点「抢」后再调服务端 API；已领取或已过期直接拉 grabs 列表。
     */
    private void onPacketClicked(JsonObject packet) {
        // Missing fields default to 0 and false, so a packet with no seconds_left counts as
        // expired and goes to the records view.
        int packetId = JsonUtils.getIntOrDefault(packet, "packet_id", 0);
        int secondsLeft = JsonUtils.getIntOrDefault(packet, "seconds_left", 0);
        boolean grabbed = JsonUtils.getBooleanOrDefault(packet, "grabbed", false);

        // Expired or already grabbed packets skip the confirm dialog and show the ranking instead;
        // loadGrabRecords rejects a packet id of 0 with a toast.
        if (secondsLeft <= 0 || grabbed) {
            // 已过期或已领取：查看领取记录
            loadGrabRecords(packetId, JsonUtils.getStringField(packet, "blessing"));
            return;
        }

        // 未领取：弹框
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_grab_confirm, null);
        b.setView(view);

        int packetType = JsonUtils.getIntOrDefault(packet, "packet_type", 1);
        String senderName = JsonUtils.getStringField(packet, "sender_name");
        // An empty sender name falls back on packet_type: type 1 shows the system label, any other
        // type the player label.
        String senderLabel = !senderName.isEmpty()
                ? senderName : (packetType == 1 ? "系统" : "玩家");
        int mode = JsonUtils.getIntOrDefault(packet, "mode", 1);
        String blessing = JsonUtils.getStringField(packet, "blessing");

        TextView senderTextView = view.findViewById(R.id.senderText);
        TextView modeTextView = view.findViewById(R.id.modeText);
        TextView blessingTextView = view.findViewById(R.id.blessingText);
        TextView timeTextView = view.findViewById(R.id.timeText);
        Button grabButton = view.findViewById(R.id.btnGrab);

        senderTextView.setText("来自 " + senderLabel + " 的红包");
        modeTextView.setText(mode == 2 ? "均分红包" : "拼手气红包");
        blessingTextView.setText(blessing.isEmpty() ? "恭喜发财，大吉大利" : blessing);
        // Splits the remaining seconds for display, e.g. 135 gives 2 and 15, shown as "剩余 2分15秒";
        // 45 gives 0 minutes, so only "剩余 45秒" is shown.
        int minutes = secondsLeft / 60, seconds = secondsLeft % 60;
        timeTextView.setText("剩余 " + (minutes > 0 ? minutes + "分" : "") + seconds + "秒");

        AlertDialog dialog = b.create();
        if (dialog.getWindow() != null) {
            // A colour of 0 is fully transparent, so the rounded background of the inflated layout
            // shows instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        // The custom layout has its own button, so the dialog is dismissed by hand before the grab
        // request is sent.
        grabButton.setOnClickListener(v -> {
            dialog.dismiss();
            grabPacket(packet);
        });
        dialog.show();
    }

    private void grabPacket(JsonObject packet) {
        int packetId = JsonUtils.getIntOrDefault(packet, "packet_id", 0);
        // Guards against packets without an id, which would otherwise be sent to the server as 0.
        if (packetId <= 0) return;
        // Whatever the server answers, onResponse reloads the square afterwards so grabbed counts
        // and expired packets are refreshed; a network failure does not reload.
        api.redpacketGrab(authHeader, packetId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                    String msg = body != null ? JsonUtils.parseErrorMessage(body) : "抢红包失败";
                    // 已经领过：改为查看领取记录
                    if (msg.contains("已经抢过") || msg.contains("已抢过")) {
                        int packetId = JsonUtils.getIntOrDefault(packet, "packet_id", 0);
                        String blessing = JsonUtils.getStringField(packet, "blessing");
                        loadGrabRecords(packetId, blessing);
                    } else {
                        showGrabResult(false, 0, "", msg, null);
                    }
                } else {
                    JsonObject data = JsonUtils.getDataObject(body);
                    long amount = JsonUtils.getLongOrDefault(data, "amount", 0);
                    String blessing = JsonUtils.getStringField(data, "blessing");
                    JsonArray grabs = null;
                    // grabs is read as an object with a list array inside; if either level is
                    // missing or has the wrong type, the dialog shows no ranking.
                    if (data != null && data.has("grabs") && data.get("grabs").isJsonObject()) {
                        JsonObject grabsObj = data.getAsJsonObject("grabs");
                        if (grabsObj.has("list") && grabsObj.get("list").isJsonArray()) {
                            grabs = grabsObj.getAsJsonArray("list");
                        }
                    }
                    // 抢到 → 播放硬币音效
                    SoundManager.getInstance(RedPacketActivity.this).playCoinDrop();
                    showGrabResult(true, amount, blessing, "", grabs);
                }
                // 抢完刷新广场
                loadSquare();
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showGrabResult(false, 0, "", "网络错误，抢红包失败", null);
            }
        });
    }

    /**
     * 拉取该包 grabs 列表 → 弹"领取记录"给用户看。
     * 抢包时服务端返回已经领过也走这里。
     */
    private void loadGrabRecords(int packetId, String blessing) {
        // An id of 0 or less means the packet JSON lacked packet_id, so no request is made.
        if (packetId <= 0) {
            ToastUtil.showToast(this, "红包信息缺失");
            return;
        }
        api.redpacketGrabs(authHeader, packetId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(RedPacketActivity.this, "加载领取记录失败");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                JsonArray list = null;
                long myAmount = 0;
                // Scans the ranking for the entry flagged is_self and takes its amount; the first
                // match wins and the scan stops there.
                if (data != null && data.has("list") && data.get("list").isJsonArray()) {
                    list = data.getAsJsonArray("list");
                    // 找自己
                    for (int i = 0; i < list.size(); i++) {
                        if (!list.get(i).isJsonObject()) continue;
                        JsonObject item = list.get(i).getAsJsonObject();
                        if (JsonUtils.getBoolean(item, "is_self")) {
                            myAmount = JsonUtils.getLongOrDefault(item, "amount", 0);
                            break;
                        }
                    }
                }
                // Success depends only on finding a positive own amount: if the user is not in the
                // list, the dialog reads as a miss with an empty reason, but still shows the full
                // ranking.
                showGrabResult(myAmount > 0, myAmount, blessing, "", list);
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RedPacketActivity.this, "网络错误，加载失败");
            }
        });
    }

    // ============ 抢包结果/排行弹框 ============

    /**
     * 显示抢包结果：成功 + grabs 排行 / 已领完排行。
     */
    private void showGrabResult(boolean success, long amount, String blessing, String message, JsonArray grabs) {
        // Thin instance wrapper so callbacks in this activity can use the static dialog builder.
        RedPacketActivity.showGrabResultDialog(this, success, amount, blessing, message, grabs);
    }

    /**
     * 抢包结果弹框：标题 + 祝福语/失败原因 + 领取排行（含"你"与手气最佳标记）。
     */
    public static void showGrabResultDialog(Context context, boolean success, long amount, String blessing,
                                            String message, JsonArray grabs) {
        // Static and given a Context, so other screens can show the same result dialog without
        // this activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_grab_result, null);
        builder.setView(view);

        TextView titleText = view.findViewById(R.id.resultTitleText);
        TextView subText = view.findViewById(R.id.resultSubText);
        View grabsHeader = view.findViewById(R.id.grabsHeaderText);
        ListView grabsList = view.findViewById(R.id.listGrabs);
        View closeButton = view.findViewById(R.id.btnClose);

        // Three titles: a positive amount shows what was won; success with amount 0 shows a plain
        // ranking title; failure shows the passed-in reason.
        if (success && amount > 0) {
            titleText.setText("抢到 " + amount + " 银两！");
            subText.setText(blessing.isEmpty() ? "手气不错，下次再来～" : blessing);
        } else if (success) {
            titleText.setText("红包领取榜");
            subText.setText(blessing.isEmpty() ? "" : blessing);
        } else {
            titleText.setText("没有抢到");
            subText.setText(message);
        }

        // Non-object entries are skipped, so an array of only such entries ends with no lines and
        // hides the ranking section like a null array does.
        if (grabs != null && grabs.size() > 0) {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < grabs.size(); i++) {
                if (!grabs.get(i).isJsonObject()) continue;
                JsonObject item = grabs.get(i).getAsJsonObject();
                long grabAmount = JsonUtils.getLongOrDefault(item, "amount", 0);
                String username = JsonUtils.getStringField(item, "username");
                boolean best = JsonUtils.getBoolean(item, "is_best");
                // Builds one text row per grab, e.g. a user A who is the caller and best grabber
                // with 88 yields "A（你）：88 银两  ★手气最佳".
                lines.add(username + (JsonUtils.getBoolean(item, "is_self") ? "（你）" : "") + "：" + grabAmount
                        + " 银两" + (best ? "  ★手气最佳" : ""));
            }
            if (lines.isEmpty()) {
                grabsHeader.setVisibility(View.GONE);
                grabsList.setVisibility(View.GONE);
            } else {
                grabsList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, lines));
            }
        } else {
            grabsHeader.setVisibility(View.GONE);
            grabsList.setVisibility(View.GONE);
        }

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        // The layout's own close button is the only dismiss control added here; the dialog has no
        // builder buttons.
        closeButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // ============ 发红包 ============

    /**
     * 发送确认按钮的实际功能：读输入 → 基础校验 → 组 body → POST → 成功后刷新。
     * 返回 null 表示校验通过并已提交；非 null 为校验错误提示，由调用方 toast。
     */
    @SuppressWarnings("SameParameterValue")
    private String sendPacket(EditText amountEdit, EditText countEdit, EditText minPerEdit,
                              EditText durationEdit, EditText blessingEdit, RadioGroup modeGroup,
                              RadioButton modePingshou) {
        // Both totals are parsed together, so an empty or non-numeric value in either field
        // returns one shared message.
        long amount, count;
        try {
            amount = Long.parseLong(amountEdit.getText().toString().trim());
            count = Long.parseLong(countEdit.getText().toString().trim());
        } catch (Exception e) {
            return "请填写有效的金额和份数";
        }
        if (amount <= 0) return "金额必须大于 0";
        if (count <= 0) return "份数必须大于 0";

        long minPerShare = 0;
        // The minimum share applies only while this button is checked; a missing or non-positive
        // value becomes 1.
        if (modePingshou.isChecked()) {
            try { minPerShare = Long.parseLong(minPerEdit.getText().toString().trim()); } catch (Exception ignored) {}
            if (minPerShare <= 0) minPerShare = 1;
            // Each share must be able to get its minimum: amount 50, count 10, minimum 6 gives 60
            // > 50 and is rejected, while minimum 5 gives 50 and passes.
            if (minPerShare * count > amount) {
                return "单份下限 " + minPerShare + " × 份数 " + count + " 超过总金额，请提高金额或降低份数";
            }
        }

        int dur;
        try {
            String s = durationEdit.getText().toString().trim();
            // Duration is in minutes; empty or unparsable input becomes 5.
            dur = s.isEmpty() ? 5 : Integer.parseInt(s);
        } catch (Exception e) { dur = 5; }
        // Zero or negative also falls back to 5, while anything above 30 is rejected rather than
        // clamped, e.g. 31 returns an error.
        if (dur <= 0) dur = 5;
        if (dur > 30) return "红包有效时间最多 30 分钟";

        JsonObject body = new JsonObject();
        // Mode 1 is sent when the passed button is checked, mode 2 otherwise; min_per_share is
        // always sent, as 0 for mode 2.
        body.addProperty("mode", modePingshou.isChecked() ? 1 : 2);
        body.addProperty("total_amount", amount);
        body.addProperty("total_count", count);
        body.addProperty("min_per_share", minPerShare);
        body.addProperty("duration_min", dur);
        String blessing = blessingEdit.getText().toString().trim();
        // Blessings longer than 120 characters are cut to their first 120.
        body.addProperty("blessing", blessing.length() > 120 ? blessing.substring(0, 120) : blessing);

        // Sent without waiting; server-side rejections arrive later as a toast after the dialog
        // has already closed.
        api.redpacketSend(authHeader, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                if (!response.isSuccessful() || b == null || !JsonUtils.isSuccess(b)) {
                    String msg = b != null ? JsonUtils.parseErrorMessage(b) : "发布失败";
                    ToastUtil.showToast(RedPacketActivity.this, msg);
                    return;
                }
                ToastUtil.showToast(RedPacketActivity.this, "红包已发布！");
                // Reloads the square to show the new packet and the settings so that the daily
                // usage count in the next hint is current.
                loadSquare();
                loadSettings();
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RedPacketActivity.this, "网络错误，发布失败");
            }
        });
        // Null means local checks passed and the request was queued, not that the server accepted
        // it.
        return null;
    }

    // 弹一个对话框让用户填写参数。校验失败时 Toast 不关窗（方便重填）。
    @SuppressLint("SetTextI18n")
    private void showSendDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("发红包");

        View view = getLayoutInflater().inflate(R.layout.dialog_redpacket_send, null);
        b.setView(view);

        final EditText totalAmount = view.findViewById(R.id.editTotalAmount);
        final EditText totalCount = view.findViewById(R.id.editTotalCount);
        final EditText minPerShare = view.findViewById(R.id.editMinPerShare);
        final EditText duration = view.findViewById(R.id.editDuration);
        final EditText blessing = view.findViewById(R.id.editBlessing);
        final RadioGroup mode = view.findViewById(R.id.radioGroupMode);
        final RadioButton modeSplit = view.findViewById(R.id.modeSplit);
        TextView hint = view.findViewById(R.id.textHintConfig);

        // With, say, perPacketMax 5000, dailyLimit 3 and dailyUsed 1, the hint reads "金额、份数不限额，最高
        // 5000（填正整数即可）；今日已发 1/3"; zero limits leave their parts out.
        StringBuilder hintText = new StringBuilder("金额、份数不限额");
        if (perPacketMax > 0) hintText.append("，最高 ").append(perPacketMax);
        hintText.append("（填正整数即可）");
        if (dailyLimit > 0) hintText.append("；今日已发 ").append(dailyUsed).append("/").append(dailyLimit);
        hint.setText(hintText.toString());

        // A null listener here only makes the builder create the button; its click behaviour is
        // replaced once the dialog is shown.
        b.setPositiveButton("发布", null);
        b.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());

        // The modeSplit button is what sendPacket receives as modePingshou, so its checked state
        // decides mode and the minimum-share check.
        AlertDialog dialog = b.create();

        // 发布按钮点击不立即关窗，只有校验通过才关（由 sendPacket 返回 null 触发）
        dialog.setOnShowListener(d -> bindSendDialogButtons(dialog, totalAmount, totalCount, minPerShare,
                duration, blessing, mode, modeSplit, d));
        // Until show runs the listener above, a tap on the positive button would close the dialog;
        // after it, only a passing check closes it.
        dialog.show();
    }

    // ============ 点击事件处理 ============

    /**
     * 发红包弹框"发布"按钮：
     * 调 sendPacket 校验并提交：通过 → 关窗；
     * 校验失败 → toast 提示，不关窗留给用户改。
     */
    private void onSendConfirmed(EditText edtTotalAmount, EditText edtTotalCount, EditText edtMinPerShare,
                                 EditText edtDuration, EditText edtBlessing, RadioGroup modeGroup,
                                 RadioButton modePingshou, AlertDialog dialog, View v) {
        // A null result closes the dialog; any message is toasted and the dialog stays open with
        // the input kept for correction.
        String err = sendPacket(edtTotalAmount, edtTotalCount, edtMinPerShare, edtDuration,
                edtBlessing, modeGroup, modePingshou);
        if (err == null) {
            dialog.dismiss();
        } else {
            ToastUtil.showToast(this, err);
        }
    }

    /**
     * 定制【发红包】Dialog 两按钮：发布（校验通过才关窗）+ 取消
     *
     * <p>OnShowListener 回调已在 Dialog 显示后触发，按钮已构造完毕，
     * 此处对按钮做 style（背景 / 字色 / 粗体）+ 绑定"发布"的特殊点击行为。
     */
    private void bindSendDialogButtons(AlertDialog dialog,
                                       EditText edtTotalAmount, EditText edtTotalCount, EditText edtMinPerShare,
                                       EditText edtDuration, EditText edtBlessing,
                                       RadioGroup modeGroup, RadioButton modePingshou,
                                       DialogInterface d) {
        // getButton can return null before the dialog is shown; the null checks keep a missing
        // button from crashing the styling.
        android.widget.Button posBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (posBtn != null) {
            posBtn.setBackgroundResource(R.drawable.btn_primary);
            posBtn.setTextColor(Color.WHITE);
            posBtn.setTypeface(null, Typeface.BOLD);
            // Only horizontal padding is set; top and bottom are zeroed, and the height comes from
            // the btn_primary background and the button layout.
            posBtn.setPadding(24, 0, 24, 0);
        }
        android.widget.Button negBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negBtn != null) {
            // Grey text in ARGB form, which makes cancel look secondary next to the bold white
            // confirm button.
            negBtn.setTextColor(0xFF9E9E9E);
        }
        if (posBtn != null) {
            // Replacing the button's own listener skips the dialog's automatic dismiss, which is
            // what lets a failed check keep the dialog open.
            posBtn.setOnClickListener(v -> onSendConfirmed(edtTotalAmount, edtTotalCount, edtMinPerShare,
                    edtDuration, edtBlessing, modeGroup, modePingshou, dialog, v));
        }
    }

}
