/*
 * Shows a paged list of blind-date call records for the current user, fetched 20 at a time from
 * the API, with one summary string per row. onCreate builds the layout in code, checks the "type"
 * extra and starts the first loadRecords call. The load-more button calls loadRecords again using
 * the running offset. Each fetched JSON object is kept in records at the same index as its text in
 * displayItems, so a tapped row position leads to the peer data used by the friend-request and
 * blacklist dialogs. Every network callback returns early once the activity is finishing or
 * destroyed.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** 对对碰记录页：按 intent 的 type 显示“我发出的 / 我收到的”对对碰记录。
 *  每条记录带对方名 / 模式 / 状态 / 通话时长 / 付费或佣金 / 时间；点记录可加为好友或拉黑。 */
public class BlindDateRecordsActivity extends AppCompatActivity {

    private ApiService apiService;
    /**
     * onCreate replaces a missing or unknown intent extra with "sent". This value picks the title,
     * filters the API request and decides whether charges or income are shown.
     */
    private String recordType = "sent"; // "sent" | "received"
    private ArrayAdapter<String> listAdapter;
    private TextView emptyView;
    private Button loadMoreButton;

    /**
     * Backing list of listAdapter. It stays index-aligned with records, so a row position maps
     * straight to its JSON object.
     */
    private final List<String> displayItems = new ArrayList<>();
    private final List<JsonObject> records = new ArrayList<>();

    /**
     * Number of records received so far, sent as the server offset for the next page. It grows by
     * each page's item count.
     */
    private int offset = 0;
    /**
     * Stops a second request from starting before the first returns, since both would fetch the
     * same offset and add duplicate rows.
     */
    private boolean loading = false;

    private String buildTitle() {
        if ("sent".equals(recordType)) return "我发出的对对碰记录";
        return "我收到的对对碰记录";
    }

    /**
     * Builds one row's text from the record's fields. The helpers read a missing or unreadable
     * field as "" or 0, so a blank peer name becomes a placeholder and a zero duration or amount
     * is left out. Any mode other than direct or condition, including a missing mode, is labelled
     * as a random match.
     */
    private String describeRecord(JsonObject obj) {
        StringBuilder sb = new StringBuilder();
        String peerName = readString(obj, "peer_name");
        sb.append("与").append(peerName.isEmpty() ? "未知用户" : peerName);

        String modeCn;
        String mode = readString(obj, "mode");
        if ("direct".equals(mode)) modeCn = "直接呼叫";
        else if ("condition".equals(mode)) modeCn = "条件查找";
        else modeCn = "随机速配";
        sb.append("；").append(modeCn);

        String statusCn = readString(obj, "status_cn");
        sb.append("；").append(statusCn);

        long duration = readLong(obj, "duration");
        // Splits the seconds into minutes and remainder, so 125 becomes 2 minutes 5 seconds.
        if (duration > 0) sb.append("，通话").append(duration / 60).append("分").append(duration % 60).append("秒");

        long chargeTotal = readLong(obj, "charge_total");
        long income = readLong(obj, "income");
        // Only the amount for this side is shown: the payment on sent records and the commission
        // on received ones.
        if ("sent".equals(recordType) && chargeTotal > 0) {
            sb.append("，付费").append(formatAmount(chargeTotal)).append("银两");
        }
        if ("received".equals(recordType) && income > 0) {
            sb.append("，获得佣金").append(formatAmount(income)).append("银两");
        }

        String createTime = readString(obj, "create_time");
        if (!createTime.isEmpty()) {
            sb.append("；时间：").append(createTime);
        }
        return sb.toString();
    }

    /**
     * Fetches up to 20 records starting at the current offset. The button is disabled while the
     * request runs and is re-enabled in both callbacks.
     */
    private void loadRecords() {
        if (loading) return;
        loading = true;
        loadMoreButton.setEnabled(false);

        apiService.blindDateRecords(recordType, offset, 20).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                loadMoreButton.setEnabled(true);
                JsonObject body = response.body();
                JsonArray items = null;
                // Checks each level in turn, so a missing or non-object data field leaves items
                // null. That case is then handled as a load failure instead of throwing.
                if (body != null && body.has("data") && body.get("data").isJsonObject() && body.getAsJsonObject("data").has("items")) {
                    items = body.getAsJsonObject("data").getAsJsonArray("items");
                }
                if (response.code() == 200 && items != null) {
                    // The empty-state text appears only when the first page is empty. An empty
                    // later page keeps the rows already shown.
                    if (items.size() == 0 && offset == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    if (offset == 0) records.clear();
                    for (JsonElement el : items) {
                        JsonObject rec = el.getAsJsonObject();
                        records.add(rec);
                        displayItems.add(describeRecord(rec));
                    }
                    listAdapter.notifyDataSetChanged();
                    offset += items.size();
                    // A page shorter than 20 means the end was reached, so the button is hidden. A
                    // full page keeps the button, even if the next page turns out to be empty.
                    loadMoreButton.setVisibility(items.size() < 20 ? View.GONE : View.VISIBLE);
                } else {
                    ToastUtil.showToast(BlindDateRecordsActivity.this, "记录加载失败");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                loadMoreButton.setEnabled(true);
                ToastUtil.showToast(BlindDateRecordsActivity.this, "记录加载失败：网络异常");
            }
        });
    }

    /**
     * Shortens large amounts with Chinese units. Exact multiples of 100000000 become whole 亿
     * (300000000 gives "3亿"). Other values at or above that get two decimals (150000000 gives
     * "1.50亿"). Exact multiples of 10000 become 万 (50000 gives "5万"). Anything else, such as
     * 15000, prints as the plain number.
     */
    private static String formatAmount(long v) {
        if (v >= 100000000L && v % 100000000L == 0) return (v / 100000000L) + "亿";
        if (v >= 100000000L) return String.format("%.2f亿", v / 100000000.0);
        if (v >= 10000L && v % 10000L == 0) return (v / 10000L) + "万";
        return String.valueOf(v);
    }

    // ---- 点记录：加为好友 / 拉黑 ----
    private void showUserActions(long peerId, String peerName, boolean isFriend) {
        // readLong returns 0 for a missing or unparseable peer_id, so such records get no actions.
        if (peerId <= 0) {
            ToastUtil.showToast(this, "无法对该用户操作");
            return;
        }
        String display = peerName == null || peerName.isEmpty() ? "用户" + peerId : peerName;
        List<String> actionList = new ArrayList<>();
        // The friend option is left out when is_friend is true, which moves the blacklist entry to
        // index 0.
        if (!isFriend) actionList.add("加为好友");
        actionList.add("加入黑名单");
        String[] actions = actionList.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(display)
                .setItems(actions, (dialog, which) -> {
                    // When the friend option is shown, index 0 means a friend request. Every other
                    // index, and index 0 when the friend option is absent, means blacklist.
                    if (!isFriend && which == 0) {
                        sendFriendRequest(peerId, display);
                    } else {
                        showBlacklistConfirm(peerId, display);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void sendFriendRequest(long friendId, String peerName) {
        int userId = Prefs.getUserId(this);
        JsonObject body = new JsonObject();
        body.addProperty("friend_id", friendId);
        apiService.chatFriendAdd(userId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                // Success needs both HTTP 200 and a body code of 0. Otherwise the server's message
                // is shown if present and not JSON null, or a generic failure text if not.
                if (response.code() == 200 && resp != null && resp.has("code") && resp.get("code").getAsInt() == 0) {
                    ToastUtil.showToast(BlindDateRecordsActivity.this, "已向" + peerName + "发送好友申请，等待对方同意");
                } else {
                    String msg = resp != null && resp.has("message") && !resp.get("message").isJsonNull()
                            ? resp.get("message").getAsString() : "好友申请发送失败";
                    ToastUtil.showToast(BlindDateRecordsActivity.this, msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(BlindDateRecordsActivity.this, "好友申请发送失败：网络异常");
            }
        });
    }

    private void showBlacklistConfirm(long peerId, String peerName) {
        if (peerId <= 0) {
            ToastUtil.showToast(this, "无法拉黑该用户");
            return;
        }
        String name = peerName == null || peerName.isEmpty() ? "用户" + peerId : peerName;
        // Asks for confirmation first; only the positive button sends the request.
        new AlertDialog.Builder(this)
                .setTitle("加入黑名单")
                .setMessage("把" + name + "加入对对碰黑名单？加入后对方将无法再速配到你。")
                .setPositiveButton("加入黑名单", (dialog, which) -> {
                    addToBlacklist(peerId, name);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void addToBlacklist(long peerId, String peerName) {
        JsonObject body = new JsonObject();
        body.addProperty("peer_id", peerId);
        apiService.blindDateBlacklistAdd(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                // Uses the same success test as the friend request, but a failure always shows a
                // generic text instead of the server's message.
                if (response.code() == 200 && resp != null && resp.has("code") && resp.get("code").getAsInt() == 0) {
                    ToastUtil.showToast(BlindDateRecordsActivity.this, "已将" + peerName + "加入黑名单，对方无法再速配到你");
                } else {
                    ToastUtil.showToast(BlindDateRecordsActivity.this, "加入黑名单失败");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(BlindDateRecordsActivity.this, "加入黑名单失败：网络异常");
            }
        });
    }

    /**
     * Returns 0 when the key is absent or JSON null, or when the value can't be converted to a
     * long. For example, an object or a non-numeric string throws, and the exception is swallowed.
     */
    private static long readLong(JsonObject obj, String key) {
        try {
            if (obj.has(key) && !obj.get(key).isJsonNull()) return obj.get(key).getAsLong();
        } catch (Exception ignored) {
        }
        return 0L;
    }

    /**
     * Returns "" when the key is absent or null, or when the value is an array or object that
     * can't be read as a string.
     */
    private static String readString(JsonObject obj, String key) {
        try {
            if (obj.has(key) && !obj.get(key).isJsonNull()) return obj.get(key).getAsString();
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns false when the key is absent or null, or when the conversion throws.
     */
    private static boolean readBoolean(JsonObject obj, String key) {
        try {
            return obj.has(key) && !obj.get(key).isJsonNull()
                    && obj.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordType = getIntent().getStringExtra("type");
        if (recordType == null || (!recordType.equals("sent") && !recordType.equals("received"))) {
            recordType = "sent";
        }
        apiService = ApiClient.get().create(ApiService.class);

        // Converts 16dp to pixels (48px at density 3). The result is used for the root padding,
        // the empty-view top padding and the list's top margin.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        root.addView(HeaderViewFactory.createHeader(this, buildTitle()));

        emptyView = new TextView(this);
        emptyView.setText("还没有记录");
        emptyView.setTextSize(15);
        emptyView.setPadding(0, padding, 0, 0);
        emptyView.setContentDescription("还没有对对碰记录");
        root.addView(emptyView);

        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, displayItems);
        ListView listView = new ListView(this);
        listView.setAdapter(listAdapter);
        listView.setContentDescription("对对碰记录列表");
        // The row position indexes records directly; the bounds check covers a tap that arrives
        // when the two lists are out of step.
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                if (position >= 0 && position < records.size()) {
                    JsonObject rec = records.get(position);
                    showUserActions(readLong(rec, "peer_id"), readString(rec, "peer_name"), readBoolean(rec, "is_friend"));
                }
            }
        });
        // A height of 0 with weight 1 lets the list fill the remaining vertical space, which keeps
        // the load-more button below it on screen.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        listParams.topMargin = padding;
        root.addView(listView, listParams);

        loadMoreButton = new Button(this);
        loadMoreButton.setText("加载更多");
        loadMoreButton.setContentDescription("加载更多记录");
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRecords();
            }
        });
        // Stays hidden until a full page suggests more records may exist.
        loadMoreButton.setVisibility(View.GONE);
        root.addView(loadMoreButton);

        setContentView(root);
        // The first fetch runs only after setContentView, because loadRecords and its callbacks
        // use loadMoreButton and emptyView.
        loadRecords();
    }
}
