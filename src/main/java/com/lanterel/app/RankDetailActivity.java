/*
 * Shows one server-ranked leaderboard chosen by the "board" intent extra, fetched 50 rows at a
 * time through ApiService and appended to a shared list that backs an ArrayAdapter. The first page
 * is requested from onCreate, and each later page is requested when scrolling reaches the last
 * row; the loading flag and the page counter keep one request in flight and roll the page back if
 * a request fails. Tapping a row opens a player detail screen, or, on the couple board, shows a
 * dialog built from a separately fetched couple map. The tapped position is remembered so onResume
 * can hand it to AccessibilityFocusHelper.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RankDetailActivity extends AppCompatActivity {
    private String kind, title, valueLabel = "数值", userToken;
    private ListView listView;
    private TextView emptyView, statusView, rankView;
    private LinearLayout listLayout;
    private ArrayAdapter<JsonObject> adapter;
    /**
     * Position of the last tapped row, or -1 when none has been tapped; onResume only acts when it
     * is 0 or more.
     */
    private int selectedIndex = -1;
    /**
     * Runnable returned by AccessibilityFocusHelper in onResume; it is run and cleared by the next
     * touch-down on the list.
     */
    private Runnable pendingAction;
    private List<JsonObject> items = new ArrayList<>();
    /**
     * Last page requested; it runs ahead of what has loaded only while a request for it is
     * pending.
     */
    private int page = 1;
    /**
     * loading is true from the start of loadRank until its callback runs, so scroll events cannot
     * start a second request.
     */
    private boolean hasMore = false, loading = false;
    /**
     * Caller's own rank from the last page response; 0 or less means the caller is unranked.
     */
    private int selfRank = 0;
    private ApiService apiService;
    /**
     * Couple records keyed by couple_id; a repeated id keeps the record seen last.
     */
    private final Map<Integer, JsonObject> coupleMap = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    // A touch on the list cancels the pending focus restore scheduled in onResume.
    private boolean onListTouch(View view, MotionEvent e) {
        // Only the first touch-down after onResume runs the action; it is cleared so later touches
        // do nothing.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        // Returning false leaves the touch to the ListView, so scrolling and row clicks still
        // work.
        return false;
    }

    private void onBackClick(View view) { finish(); }

    private void loadCoupleData() {
        // Fetched alongside the rank list; until it arrives, taps on couple rows show a toast and
        // request it again.
        apiService.coupleLeaderboard(userToken, "intimacy", 200).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body == null || !JsonUtils.isSuccess(body)) return;
                JsonObject data = JsonUtils.getDataObject(body);
                // A missing or non-array "list" leaves the map as it was.
                JsonArray list = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : null;
                if (list == null) return;
                for (JsonElement e : list) {
                    if (!e.isJsonObject()) continue;
                    JsonObject item = e.getAsJsonObject();
                    int coupleId = JsonUtils.getInt(item, "couple_id");
                    // Ids of 0 or less are skipped, so rows without a valid couple_id never match
                    // a record.
                    if (coupleId > 0) coupleMap.put(coupleId, item);
                }
            }
            // A failure leaves the map empty, so the next couple row tap requests it again.
            @Override public void onFailure(Call<JsonObject> call, Throwable anyError) {}
        });
    }

    private void loadNextPage() {
        // The page is advanced before the request; loadRank lowers it again on failure, so page 2
        // failing drops back to 1 and the next scroll asks for 2 again.
        page++;
        loadRank(false);
    }

    private void loadRank(boolean first) {
        if (loading) return;
        loading = true;
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("加载中...");
        // A first load always asks for page 1, whatever the page field holds.
        apiService.rankList(userToken, kind, (first ? 1 : page), 50).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                // Once the activity is finishing, the callback returns before touching views or
                // resetting loading.
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                statusView.setVisibility(View.GONE);
                JsonObject body = res.body();
                if (res.isSuccessful() && body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    // The board's label replaces the default only when the response carries one;
                    // otherwise the previous label stays.
                    valueLabel = data.has("value_label") ? JsonUtils.getStringField(data, "value_label") : valueLabel;
                    JsonArray list = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : null;
                    // Rows are appended, not replaced, so pages build up in order; elements that
                    // are not objects are skipped.
                    if (list != null) for (JsonElement e : list) { if (e.isJsonObject()) items.add(e.getAsJsonObject()); }
                    // Only the value 1 counts as more pages; a missing field ends paging.
                    hasMore = JsonUtils.getInt(data, "has_more") == 1;
                    selfRank = JsonUtils.getInt(data, "self_rank");
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    updateSelfRank();
                    // After a success the status line becomes the load-more hint, shown only while
                    // more pages remain.
                    statusView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
                    statusView.setText("上拉加载更多");
                } else {
                    if (!first) page--;
                    String msg = JsonUtils.getResponseErrorMessage(res);
                    // With no server message, the HTTP status is shown instead, e.g. a 500 reply
                    // gives a message ending "(HTTP 500)".
                    if (msg == null || msg.isEmpty()) msg = "接口返回异常 (HTTP " + res.code() + ")";
                    statusView.setVisibility(View.GONE);
                    // When nothing is listed yet, the error fills the empty view; otherwise it
                    // goes to a toast so the rows already loaded stay on screen.
                    if (items.isEmpty()) { emptyView.setVisibility(View.VISIBLE); emptyView.setText("加载失败：" + msg); }
                    else ToastUtil.showToast(RankDetailActivity.this, msg);
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                statusView.setVisibility(View.GONE);
                if (!first) page--;
                String msg = "网络错误：" + t.getMessage();
                if (items.isEmpty()) { emptyView.setVisibility(View.VISIBLE); emptyView.setText(msg); }
                else ToastUtil.showToast(RankDetailActivity.this, msg);
            }
        });
    }

    private void openItem(JsonObject it) {
        // The position is stored even if the tap leads nowhere, so onResume can return focus to
        // this row.
        int idx = items.indexOf(it);
        if (idx >= 0) selectedIndex = idx;
        if ("couple".equals(kind)) {
            int coupleId = JsonUtils.getInt(it, "couple_id");
            JsonObject coupleData = coupleMap.get(coupleId);
            if (coupleData == null) {
                // The couple list is re-requested only when nothing has arrived; if it has arrived
                // but this id is absent, the user just sees the toast.
                if (coupleMap.isEmpty()) loadCoupleData();
                ToastUtil.showToast(this, "情侣数据加载中，请稍候重试");
                return;
            }
            showCoupleDialog(coupleData);
            return;
        }
        int uid = JsonUtils.getInt(it, "user_id");
        String username = JsonUtils.getStringField(it, "username");
        // Either a positive user_id or a non-empty username is enough; both extras are passed so
        // the detail screen can use whichever it has.
        if (uid > 0 || (username != null && !username.isEmpty())) {
            Intent i = new Intent(this, PlayerRankDetailActivity.class);
            i.putExtra("user_id", uid);
            i.putExtra("username", username);
            startActivity(i);
        } else {
            ToastUtil.showToast(this, "该玩家数据异常，无法查看");
        }
    }

    private void showCoupleDialog(JsonObject couple) {
        // A missing or non-object member falls back to an empty object, so the name lookups below
        // still run.
        JsonObject userA = couple.has("uid_a") && couple.get("uid_a").isJsonObject() ? couple.getAsJsonObject("uid_a") : new JsonObject();
        JsonObject userB = couple.has("uid_b") && couple.get("uid_b").isJsonObject() ? couple.getAsJsonObject("uid_b") : new JsonObject();
        String nameA = JsonUtils.getStringField(userA, "username");
        String nameB = JsonUtils.getStringField(userB, "username");
        int level = JsonUtils.getInt(couple, "couple_level");
        int intimacy = JsonUtils.getInt(couple, "intimacy_val");
        int romance = JsonUtils.getInt(couple, "romance_val");
        int sweet = JsonUtils.getInt(couple, "sweet_val");
        new AlertDialog.Builder(this).setTitle("情侣数据")
                .setMessage(nameA + " ♥ " + nameB + "\n\n情侣等级：Lv." + level + "\n亲密值：" + intimacy + "\n浪漫值：" + romance + "\n甜蜜值：" + sweet)
                .setPositiveButton("关闭", null).show();
    }

    private void updateSelfRank() {
        // The bar is shown in both branches; only the text depends on whether the caller is
        // ranked.
        if (selfRank > 0) {
            listLayout.setVisibility(View.VISIBLE);
            rankView.setText("你的排名：第 " + selfRank + " 名（" + valueLabel + "）");
        } else {
            listLayout.setVisibility(View.VISIBLE);
            rankView.setText("你暂未进入前100名，继续加油！");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_detail);
        apiService = ApiClient.get().create(ApiService.class);
        userToken = JsonUtils.buildAuthHeader(RankDetailActivity.this);
        // An empty auth header ends the activity before any view or request is set up.
        if (userToken.isEmpty()) { ToastUtil.showToast(RankDetailActivity.this, "未登录，请先登录"); finish(); return; }
        kind = getIntent().getStringExtra("board");
        if (kind == null) kind = "wealth";
        title = getIntent().getStringExtra("name");
        if (title == null) title = "榜单";
        listView = findViewById(R.id.listView);
        emptyView = findViewById(R.id.emptyView);
        statusView = findViewById(R.id.statusView);
        listLayout = findViewById(R.id.selfRankBar);
        rankView = findViewById(R.id.tvSelfRank);
        ((TextView) findViewById(R.id.title)).setText(title);
        // Resource id 0 is never used to inflate, because getView below inflates item_rank itself.
        adapter = new ArrayAdapter<JsonObject>(RankDetailActivity.this, 0, items) {
            @Override
            public View getView(int pos, View cv, ViewGroup parent) {
                // Recycled row views are reused; every field is set again below, so nothing from
                // the previous row survives.
                if (cv == null) {
                    cv = LayoutInflater.from(getContext()).inflate(R.layout.item_rank, parent, false);
                }
                JsonObject it = getItem(pos);
                if (it == null) return cv;
                int rank = JsonUtils.getInt(it, "rank");
                String username = JsonUtils.getStringField(it, "username");
                long value = JsonUtils.getLong(it, "value");
                // A row's own value_label overrides the board-wide label.
                String vl = it.has("value_label") ? JsonUtils.getStringField(it, "value_label") : valueLabel;
                String outfit = it.has("outfit") ? JsonUtils.getStringField(it, "outfit") : "";
                String titleText = it.has("title") ? JsonUtils.getStringField(it, "title") : "";
                String nameLine = username;
                if (!titleText.isEmpty()) nameLine += "｜" + titleText;
                if (!outfit.isEmpty()) nameLine += "｜" + outfit;
                // accessible is built from the same parts as nameLine so the spoken description
                // matches the visible text.
                String accessible = username + (titleText.isEmpty() ? "" : "｜" + titleText) + (outfit.isEmpty() ? "" : "｜" + outfit);
                String extra = it.has("extra") ? JsonUtils.getStringField(it, "extra") : "";
                if (!extra.isEmpty()) {
                    nameLine += "｜" + extra;
                    accessible += "｜" + extra;
                }
                TextView tvR = cv.findViewById(R.id.tvRank);
                TextView tvN = cv.findViewById(R.id.tvName);
                TextView tvVal = cv.findViewById(R.id.tvValue);
                tvR.setText(String.valueOf(rank));
                tvN.setText(nameLine);
                String valueText = it.has("value_text") ? JsonUtils.getStringField(it, "value_text") : "";
                // value_text, when present, takes the place of the raw number, e.g. value 1200
                // with label "pts" shows "1200 pts".
                String formattedValue = valueText.isEmpty() ? (value + " " + vl) : (valueText + " " + vl);
                tvVal.setText(formattedValue);
                String cd = "couple".equals(kind) ? ("第 " + rank + " 名，" + accessible + "，" + formattedValue + "，点击查看情侣数据") : ("第 " + rank + " 名，" + accessible + "，" + formattedValue + "，点击查看综合数据");
                ((ViewGroup) cv).setContentDescription(cd);
                // The listener captures this row's object, so a recycled view always opens the
                // item it currently shows.
                cv.setOnClickListener(v -> openItem(it));
                return cv;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnTouchListener(this::onListTouch);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView v, int s) {}
            @Override public void onScroll(AbsListView v, int fv, int vc, int tc) {
                // Fires once the last row is visible, e.g. first visible 45 plus 5 visible reaches
                // 50 total; tc > 0 keeps an empty list from paging.
                if (!loading && hasMore && fv + vc >= tc && tc > 0) loadNextPage();
            }
        });
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        // State is reset before the first request, since loadRank appends to items.
        page = 1; items.clear(); adapter.notifyDataSetChanged();
        listLayout.setVisibility(View.GONE);
        loadRank(true);
        // On the couple board the couple data is fetched alongside the first page so row taps can
        // be answered without waiting.
        if ("couple".equals(kind)) loadCoupleData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (selectedIndex >= 0) pendingAction = AccessibilityFocusHelper.focusListItem(listView, selectedIndex);
    }
}
