/*
 * Lists system notices fetched through the Retrofit ApiService and opens one in
 * NoticeDetailActivity when its row is tapped. onCreate creates the service and calls loadNotices.
 * Its asynchronous callback rebuilds the shared notices list from the response's data array and
 * binds NoticeAdapter to it. If the array is empty or the call fails, it binds a one-row
 * placeholder instead. Each row's click listener calls openDetail with its position, which records
 * selectedIndex so onResume can hand accessibility focus back to that row after the detail screen
 * closes.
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

public class NoticeListActivity extends AppCompatActivity {

    private ApiService apiService;
    private ListView listView;
    private Button backButton;
    private TextView titleView;
    /**
     * -1 means no row has been opened yet, so onResume skips refocusing.
     */
    private int selectedIndex = -1;
    /**
     * NoticeAdapter wraps this same list object, so positions in getView and openDetail index
     * directly into it.
     */
    private List<NoticeItem> notices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);

        apiService = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.noticeListView);
        backButton = findViewById(R.id.backBtn);
        titleView = findViewById(R.id.titleText);

        titleView.setText("系统公告");
        backButton.setOnClickListener(v -> onBackClick(v));

        loadNotices();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void loadNotices() {
        apiService.notices().enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                // The reply can arrive after the user has left, so views of a finishing or
                // destroyed activity are left alone.
                if (isFinishing() || isDestroyed()) return;
                JsonArray arr = JsonUtils.getDataArray(response.body());
                // The list is cleared before the emptiness check, so an empty reply leaves no
                // stale items behind.
                notices.clear();
                if (arr != null && arr.size() != 0) {
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject o = arr.get(i).getAsJsonObject();
                        NoticeItem item = new NoticeItem();
                        item.title = JsonUtils.getStringField(o, "title");
                        item.content = JsonUtils.getStringField(o, "content");
                        // The images member is kept as its JSON text, for example
                        // ["a.png","b.png"], which the detail screen parses back into an array.
                        // Notices without it get "[]".
                        item.images = o.has("images") ? o.get("images").toString() : "[]";
                        item.createTime = JsonUtils.getStringField(o, "create_time");
                        item.displayTime = formatTime(item.createTime);
                        notices.add(item);
                    }
                    // A fresh adapter is bound on each load; it sees the refilled notices list.
                    listView.setAdapter(new NoticeAdapter());
                } else {
                    showEmptyAdapter();
                }
            }

            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showEmptyAdapter();
            }
        });
    }

    private void showEmptyAdapter() {
        // This placeholder row has no click listener, so tapping it opens nothing.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new CharSequence[]{"暂无公告"}));
    }

    private String formatTime(String isoTime) {
        // Example: "…T10:20:30.500" becomes "… 10:20:30". The T is replaced and everything from
        // the first dot is cut. A dot at index 0 or no dot keeps the whole string.
        if (isoTime == null || isoTime.isEmpty()) return "";
        String dateTime = isoTime.replace("T", " ");
        int dot = dateTime.indexOf(".");
        return dot > 0 ? dateTime.substring(0, dot) : dateTime;
    }

    private void openDetail(int position) {
        // Out-of-range positions and null items return early, before selectedIndex changes.
        if (position < 0 || position >= notices.size()) return;
        NoticeItem item = notices.get(position);
        if (item == null) return;
        selectedIndex = position;
        Intent intent = new Intent(this, NoticeDetailActivity.class);
        intent.putExtra("title", item.title);
        // The raw createTime is sent, not displayTime; the detail screen does its own T
        // replacement.
        intent.putExtra("time", item.createTime);
        intent.putExtra("content", item.content);
        intent.putExtra("images", item.images);
        startActivity(intent);
    }

    static class NoticeItem {
        String title;
        String content;
        String images;
        String createTime;
        String displayTime;
    }

    private class NoticeAdapter extends ArrayAdapter<NoticeItem> {
        NoticeAdapter() {
            super(NoticeListActivity.this, 0, notices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_notice, parent, false);
            }
            final int pos = position;
            // The listener is set again on every bind, because a recycled convertView still holds
            // a listener capturing its old position.
            view.setOnClickListener(v -> onItemClick(pos, v));
            NoticeItem item = getItem(position);
            TextView title = view.findViewById(R.id.titleText);
            TextView time = view.findViewById(R.id.noticeTime);
            if (item != null) {
                title.setText(item.title);
                time.setText(item.displayTime);
            }
            return view;
        }

        private void onItemClick(int position, View view) {
            openDetail(position);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refocuses the row last opened, so an accessibility user returns to where they left off.
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusListItem(listView, selectedIndex);
        }
    }
}
