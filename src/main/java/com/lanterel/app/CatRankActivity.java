/*
 * Shows a cat leaderboard in two modes chosen by the "kind" intent extra. With no extra it lists
 * the three categories as tappable rows, and tapping one starts a new instance of this same
 * activity carrying that key. In ranking mode loadRank asks the server for that board and renders
 * each entry as one numbered line of text in listContainer. The menu mode draws its rows locally
 * without any request. Both modes need a non-empty auth header from JsonUtils, otherwise the
 * activity closes during creation.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 猫咪排行榜。先展示一组排行分类（最年长/最健康/最富有），点进任一分类展示该榜单。
 */
public class CatRankActivity extends AppCompatActivity {

    /**
     * Parallel to KIND_LABELS: the key at index i is sent to the server and the label at the same
     * index is shown, so both arrays must keep the same length and order.
     */
    private static final String[] KIND_KEYS = {"oldest", "healthiest", "richest"};
    private static final String[] KIND_LABELS = {"最年长", "最健康", "最富有（累计赚得）"};

    private LinearLayout listContainer;
    private ApiService api;
    private String token;
    private String kind; // null => 分类选择界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_rank);
        listContainer = findViewById(R.id.listContainer);
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        // Leaves before kind and the listeners are set up; onResume repeats the token check so no
        // request is sent without a header.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        kind = getIntent().getStringExtra("kind");
        TextView tvTitle = findViewById(R.id.tvTitle);
        if (kind == null) {
            tvTitle.setText("猫咪排行榜");
        } else {
            tvTitle.setText("猫咪排行榜 · " + labelForKind(kind));
        }
        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
        findViewById(R.id.btnRefresh).setOnClickListener(this::onRefreshClick);
        loadRank();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the ranking mode reloads when the screen comes back to the front, because the menu
        // built in onCreate needs no data; on first launch this runs right after the load already
        // started in onCreate.
        if (!token.isEmpty() && kind != null) loadRank();
    }

    /**
     * Linear lookup in KIND_KEYS: for example "healthiest" matches index 1 and returns "最健康",
     * while any key not in the array falls back to the generic "排行榜".
     */
    private static String labelForKind(String k) {
        for (int i = 0; i < KIND_KEYS.length; i++) {
            if (KIND_KEYS[i].equals(k)) return KIND_LABELS[i];
        }
        return "排行榜";
    }

    private void onBackClick(View v) {
        if (kind == null) {
            finish();
        } else {
            // 回到分类选择界面
            Intent i = new Intent(this, CatRankActivity.class);
            startActivity(i);
            // Finishing after starting the menu replaces this ranking screen instead of leaving it
            // on the stack beneath the new menu.
            finish();
        }
    }

    private void onRefreshClick(View v) {
        loadRank();
    }

    private void openKind(String key, View v) {
        Intent i = new Intent(this, CatRankActivity.class);
        i.putExtra("kind", key);
        // The menu activity is not finished here, so it stays below the ranking screen.
        startActivity(i);
    }

    private void loadRank() {
        if (kind == null) {
            showKindMenu();
            return;
        }

        api.catRank(token, kind).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The reply can arrive after the user has left; views of a finishing or destroyed
                // activity are not touched.
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    renderText("加载失败：" + JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(resp);
                // A missing or non-array "list" is treated the same as an empty one and shows the
                // no-data text.
                JsonArray list = data.has("list") && data.get("list").isJsonArray()
                        ? data.getAsJsonArray("list") : null;
                if (list == null || list.size() == 0) {
                    renderText("暂无猫咪数据");
                    return;
                }

                StringBuilder sb = new StringBuilder();
                // Only the "richest" board adds the earnings column; other kinds pass an empty
                // string as a seventh argument, which their six-placeholder format simply ignores.
                boolean showTotal = "richest".equals(kind);
                for (int i = 0; i < list.size(); i++) {
                    JsonObject it = list.get(i).getAsJsonObject();
                    // Ranks are 1-based and follow the server's array order, so the first element
                    // is shown as "1. ".
                    sb.append(i + 1).append(". ");
                    sb.append(String.format(Locale.CHINA,
                            showTotal
                                    ? "%s%s　养了%s月(%s)　健康%s/100%s　累计%s银两"
                                    : "%s%s　养了%s月(%s)　健康%s/100%s",
                            JsonUtils.getStringField(it, "name"),
                            buildOwnerText(it),
                            JsonUtils.getInt(it, "age_months"),
                            JsonUtils.getStringField(it, "age_label"),
                            JsonUtils.getInt(it, "health"),
                            formatIllness(it),
                            showTotal ? JsonUtils.formatCount(JsonUtils.getLong(it, "total_earned")) : ""));
                    sb.append("\n");
                }
                // trim drops the newline appended after the last entry.
                renderText(sb.toString().trim());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                renderText("网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Returns "" when "owners" is absent, not an array or empty; one name gives "（主人：A）" and
     * ["A","B"] gives "（A 与 B 共养）". Each element is read with getAsString, so the array must hold
     * plain strings.
     */
    private static String buildOwnerText(JsonObject it) {
        if (!it.has("owners") || !it.get("owners").isJsonArray()) return "";
        JsonArray owners = it.getAsJsonArray("owners");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < owners.size(); i++) {
            names.add(owners.get(i).getAsString());
        }
        if (names.isEmpty()) return "";
        if (names.size() == 1) return "（主人：" + names.get(0) + "）";
        return "（" + String.join(" 与 ", names) + " 共养）";
    }

    /**
     * An illness_state of zero or below counts as healthy and adds nothing; a positive state
     * appends the server's illness_label.
     */
    private static String formatIllness(JsonObject it) {
        int ill = JsonUtils.getInt(it, "illness_state");
        if (ill <= 0) return "";
        return "　生病：" + JsonUtils.getStringField(it, "illness_label");
    }

    /** 展示排行分类选择菜单 */
    private void showKindMenu() {
        // Clears earlier content first, so a refresh in menu mode rebuilds the rows instead of
        // appending a second copy.
        listContainer.removeAllViews();
        for (int i = 0; i < KIND_KEYS.length; i++) {
            final String key = KIND_KEYS[i];
            TextView tv = new TextView(this);
            tv.setText("▶ " + KIND_LABELS[i]);
            tv.setTextSize(18);
            tv.setTextColor(0xFFE0B85B);
            tv.setPadding(8, 26, 8, 26);
            tv.setClickable(true);
            tv.setBackgroundResource(android.R.drawable.list_selector_background);
            // key is a per-iteration final copy, so each row opens its own category.
            tv.setOnClickListener(v -> openKind(key, v));
            listContainer.addView(tv);

            View divider = new View(this);
            divider.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(0xFF3A3550);
            listContainer.addView(divider);
        }

        TextView hint = new TextView(this);
        hint.setText("点上面的分类，查看对应完整榜单");
        hint.setTextSize(13);
        hint.setTextColor(0xFF8A85A0);
        hint.setPadding(8, 18, 8, 8);
        listContainer.addView(hint);
    }

    /**
     * Replaces everything in the container with one text view; used for the board, the no-data
     * text and both kinds of error.
     */
    private void renderText(String text) {
        listContainer.removeAllViews();
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(14);
        tv.setTextColor(0xFFCFC9E0);
        tv.setLineSpacing(3, 1.0f);
        tv.setPadding(8, 8, 8, 8);
        listContainer.addView(tv);
    }
}
