/*
 * Shows up to 50 world broadcasts fetched from the server in a list and opens a detail screen for
 * the tapped one. onCreate binds the views and starts loadBroadcasts. Its callback rebuilds the
 * shared items list and sets a BroadcastAdapter, or swaps in a one-row placeholder adapter when
 * the list is empty or the request fails. openDetail records the tapped position so onResume can
 * move accessibility focus back to that row when the user returns.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

/**
 * 世界广播列表
 * 布局 activity_world_broadcast_list2
 */
public class WorldBroadcastListActivity extends AppCompatActivity {

    private ListView listView;
    private Button closeButton;
    private TextView titleView;
    private ApiService apiService;
    /**
     * Backing list for BroadcastAdapter; it is cleared at the start of each response and refilled,
     * and openDetail reads it by position.
     */
    private List<BroadcastItem> items = new ArrayList<>();
    /**
     * Position last opened in detail, or -1 until a row is opened; onResume uses it to restore
     * focus.
     */
    private int selectedIndex = -1;

    static class BroadcastItem {
        String title, content, senderName, createTime, senderType;
        String displayTime;
    }

    /**
     * Builds display text by replacing every "T" with a space, so "yyyy-MM-ddTHH:mm:ss" reads
     * "yyyy-MM-dd HH:mm:ss"; null or empty input gives an empty string.
     */
    private String formatTime(String isoTime) {
        if (isoTime == null || isoTime.isEmpty()) return "";
        return isoTime.replace("T", " ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_broadcast_list2);

        apiService = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.lv_broadcast_list);
        closeButton = findViewById(R.id.btn_broadcast_close);
        titleView = findViewById(R.id.tv_broadcast_title);

        titleView.setText("世界广播");
        closeButton.setOnClickListener(this::onBackClicked);

        loadBroadcasts();
    }

    private void onBackClicked(View v) { finish(); }

    private void loadBroadcasts() {
        apiService.worldBroadcasts(50).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Callbacks can arrive after the screen has closed; returning here keeps views of
                // a finishing or destroyed activity from being touched.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                JsonArray list = JsonUtils.getDataArray(body);
                // Cleared before the empty check so openDetail cannot find an entry left over from
                // an earlier load.
                items.clear();
                if (list == null || list.size() == 0) {
                    showEmptyState();
                    return;
                }
                for (int i = 0; i < list.size(); i++) {
                    JsonObject item = list.get(i).getAsJsonObject();
                    BroadcastItem bi = new BroadcastItem();
                    bi.title = JsonUtils.getStringField(item, "title");
                    bi.content = JsonUtils.getStringField(item, "content");
                    bi.createTime = JsonUtils.getStringField(item, "create_time");
                    // displayTime is derived once here for the row text, while createTime stays
                    // raw and is what openDetail passes on as "time".
                    bi.displayTime = formatTime(bi.createTime);
                    bi.senderName = JsonUtils.getStringField(item, "sender_name");
                    bi.senderType = JsonUtils.getStringField(item, "sender_type");
                    items.add(bi);
                }
                // A new adapter over items is set on each load instead of notifying an earlier
                // one, which also replaces the placeholder adapter if one was showing.
                listView.setAdapter(new BroadcastAdapter());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showEmptyState();
            }
        });
    }

    private void openDetail(int position) {
        if (position < 0 || position >= items.size()) return;
        BroadcastItem item = items.get(position);
        if (item == null) return;
        selectedIndex = position;
        Intent intent = new Intent(this, WorldBroadcastDetailActivity.class);
        intent.putExtra("title", item.title);
        intent.putExtra("time", item.createTime);
        intent.putExtra("content", item.content);
        intent.putExtra("sender", item.senderName);
        intent.putExtra("senderType", item.senderType);
        startActivity(intent);
    }

    private class BroadcastAdapter extends ArrayAdapter<BroadcastItem> {
        BroadcastAdapter() {
            // Resource id 0 is never used, because getView inflates item_broadcast_list2 itself.
            super(WorldBroadcastListActivity.this, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_broadcast_list2, parent, false);
            }
            // Row views are recycled, so the listener is set again on every bind to capture the
            // current position rather than the one the view first showed.
            convertView.setOnClickListener(v -> onItemClick(position, v));

            BroadcastItem item = getItem(position);
            TextView tvTitle = convertView.findViewById(R.id.tv_broadcast_item_title);
            TextView tvMeta = convertView.findViewById(R.id.tv_broadcast_item_meta);

            if (item != null) {
                tvTitle.setText(item.title);
                String time = item.displayTime != null ? item.displayTime : "";
                // The meta line is the display time alone, or the time, two spaces and the
                // publisher when a non-empty sender name exists, e.g. "time  发布人：name".
                String meta = item.senderName != null && !item.senderName.isEmpty()
                    ? time + "  发布人：" + item.senderName : time;
                tvMeta.setText(meta);
            }
            return convertView;
        }

        private void onItemClick(int position, View v) {
            openDetail(position);
        }
    }

    private void showEmptyState() {
        // Replaces the list adapter with one text row saying there are no broadcasts, and no click
        // handling is attached to it.
        listView.setAdapter(new ArrayAdapter<>(this,
            android.R.layout.simple_list_item_1, new CharSequence[]{"暂无广播"}));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after a row has been opened; the first onResume after onCreate sees -1 and
        // does nothing.
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusListItem(listView, selectedIndex);
        }
    }
}
