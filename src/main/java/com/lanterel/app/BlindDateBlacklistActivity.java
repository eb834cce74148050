/*
 * Shows the user's voice-match blacklist and lets a person be removed after confirming in a
 * dialog. The layout is built in code. loadBlacklist fills two lists: entries holds the raw JSON
 * and names holds the display text bound to the list view. Tapping a row looks up the same
 * position in entries and reads user_id and name. showRemoveDialog then asks for confirmation
 * before removeFromBlacklist posts the peer_id. A successful removal reloads the whole list, and
 * callbacks that arrive after the activity is finishing or destroyed are ignored.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class BlindDateBlacklistActivity extends AppCompatActivity {

    private ApiService apiService;
    private TextView emptyView;
    /**
     * This adapter is bound to names, so the list redraws only after notifyDataSetChanged is
     * called following a change to names.
     */
    private ArrayAdapter<String> nameAdapter;

    /**
     * names and entries stay index-aligned, so row i shows names.get(i) and acts on
     * entries.get(i); only loadBlacklist changes them, and it always changes both together.
     */
    private final List<String> names = new ArrayList<>();
    private final List<JsonObject> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = ApiClient.get().create(ApiService.class);

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        root.addView(HeaderViewFactory.createHeader(this, "对对碰黑名单"));

        TextView tvTip = new TextView(this);
        tvTip.setText("黑名单里的人无法再速配到你。点击名单中的人可移出黑名单。");
        tvTip.setTextSize(14);
        tvTip.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(tvTip);

        emptyView = new TextView(this);
        emptyView.setText("黑名单是空的");
        emptyView.setTextSize(15f);
        emptyView.setPadding(0, pad, 0, 0);
        // The description matches the visible text so screen readers announce the empty state.
        emptyView.setContentDescription("黑名单是空的");
        root.addView(emptyView);

        nameAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        ListView lv = new ListView(this);
        lv.setAdapter(nameAdapter);
        lv.setContentDescription("黑名单列表");
        // A height of 0 with weight 1 lets the list fill all the vertical space left below the
        // header, the tip and the empty text.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        lp.topMargin = pad;
        root.addView(lv, lp);

        setContentView(root);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions outside entries are ignored.
                if (position < 0 || position >= entries.size()) return;
                JsonObject entry = entries.get(position);
                // A missing or JSON-null user_id becomes 0, which showRemoveDialog rejects as
                // invalid.
                long userId = entry.has("user_id") && !entry.get("user_id").isJsonNull() ? entry.get("user_id").getAsLong() : 0;
                String name = getJsonString(entry, "name");
                showRemoveDialog(userId, name);
            }
        });

        // The list loads once here; later reloads happen only after a successful removal.
        loadBlacklist();
    }

    private void showRemoveDialog(long userId, String name) {
        // An entry with no usable id stops here with a toast and no dialog.
        if (userId <= 0) { ToastUtil.showToast(this, "参数无效"); return; }
        // An empty name falls back to "用户" plus the id, so id 42 gives "用户42", the same label
        // loadBlacklist shows in the row.
        final String displayName = (name == null || name.isEmpty()) ? "用户" + userId : name;

        new AlertDialog.Builder(this)
                .setTitle("移出黑名单")
                .setMessage("把" + displayName + "移出对对碰黑名单？移出后对方将可以重新速配到你。")
                .setPositiveButton("移出黑名单", (dialog, which) ->
                        removeFromBlacklist(userId, displayName))
                .setNegativeButton("取消", null)
                .show();
    }

    private void removeFromBlacklist(long userId, String name) {
        JsonObject body = new JsonObject();
        // The id is sent under peer_id in a JSON body.
        body.addProperty("peer_id", userId);

        apiService.blindDateBlacklistRemove(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Success requires HTTP 200 and a body whose code field is 0; any other case,
                // including a missing body or missing code, falls through to the generic failure
                // toast.
                if (response.code() == 200) {
                    JsonObject resp = response.body();
                    if (resp != null && resp.has("code") && resp.get("code").getAsInt() == 0) {
                        ToastUtil.showToast(BlindDateBlacklistActivity.this, "已将" + name + "移出黑名单");
                        loadBlacklist();
                        return;
                    }
                }
                ToastUtil.showToast(BlindDateBlacklistActivity.this, "移出失败");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(BlindDateBlacklistActivity.this, "移出失败：网络异常");
            }
        });
    }

    private void loadBlacklist() {
        apiService.blindDateBlacklist().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                JsonArray items = null;
                // items is accepted only when the status is 200 and data is an object that
                // contains items; otherwise a toast is shown and the current list stays as it was.
                if (response.code() == 200 && body != null && body.has("data") && body.get("data").isJsonObject()
                        && body.getAsJsonObject("data").has("items")) {
                    items = body.getAsJsonObject("data").getAsJsonArray("items");
                }
                if (items == null) {
                    ToastUtil.showToast(BlindDateBlacklistActivity.this, "黑名单加载失败");
                    return;
                }

                // Both lists are cleared together so their indexes stay aligned.
                names.clear();
                entries.clear();
                for (JsonElement el : items) {
                    JsonObject entry = el.getAsJsonObject();
                    entries.add(entry);
                    String name = getJsonString(entry, "name");
                    long userId = entry.has("user_id") && !entry.get("user_id").isJsonNull() ? entry.get("user_id").getAsLong() : 0;
                    // This uses the same fallback label as showRemoveDialog, so a nameless entry
                    // reads "用户" plus its id in both places.
                    names.add(name.isEmpty() ? "用户" + userId : name);
                }
                // The empty message is hidden once any entry exists and shown again when the
                // server returns none.
                emptyView.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
                nameAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(BlindDateBlacklistActivity.this, "黑名单加载失败：网络异常");
            }
        });
    }

    /**
     * Returns "" for a missing key, a JSON null, or a value that getAsString cannot convert, so
     * callers can test isEmpty without checking for null.
     */
    private static String getJsonString(JsonObject obj, String key) {
        try {
            if (obj.has(key) && !obj.get(key).isJsonNull()) return obj.get(key).getAsString();
        } catch (Exception ignored) {}
        return "";
    }
}
