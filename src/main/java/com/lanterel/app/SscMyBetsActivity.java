/*
 * Shows the signed-in user's bets as a list of formatted text rows. onCreate reads the auth
 * header, sets up the shared list layout and hands the bets list to ItemAdapter. loadBets then
 * fetches the bets asynchronously, and its callback refills that list in place, sets the
 * empty-state text and notifies the adapter. Without a token the screen closes before any request,
 * and onResume repeats the fetch each time the screen returns.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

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
 * 时时彩我的注单。
 */
public class SscMyBetsActivity extends AppCompatActivity {

    private ApiService api;
    private String token;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ItemAdapter adapter;
    /**
     * Passed to the adapter once and final, so loadBets clears and refills it in place rather than
     * replacing it.
     */
    private final List<String> bets = new ArrayList<>();

    private void onBackClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numbers_list);

        ((TextView) findViewById(R.id.tv_title)).setText("时时彩我的注单");
        // The shared layout has a refresh button that this screen hides; reloading happens through
        // onResume instead.
        findViewById(R.id.btn_refresh).setVisibility(View.GONE);

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        recyclerView = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.tv_empty);
        
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        adapter = ItemAdapter.attachTo(recyclerView, bets);

        // An empty header means no login. Finishing here skips loadBets, and the same check in
        // onResume stops a request from being sent.
        if (token.isEmpty()) {
            ToastUtil.showToast(SscMyBetsActivity.this, "未登录，请先登录");
            finish();
            return;
        }
        loadBets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well as on every return to the foreground, so the list is fetched
        // again each time it becomes visible.
        if (!token.isEmpty()) loadBets();
    }

    private void loadBets() {
        api.sscMyBets(token, 1, 50).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                // The reply can arrive after the user has left, and skipping it avoids touching
                // the views of a closing activity.
                if (isFinishing() || isDestroyed()) return;
                JsonObject o = r.body();
                // Cleared before the success check so that a failed reply also leaves no stale
                // rows.
                bets.clear();
                if (o != null && JsonUtils.isSuccess(o)) {
                    JsonObject data = JsonUtils.getDataObject(o);
                    // A missing or non-array list is treated as empty, which leads to the
                    // empty-state text instead of an exception.
                    JsonArray list = data.has("list") && data.get("list").isJsonArray()
                            ? data.getAsJsonArray("list") : new JsonArray();
                    for (int i = 0; i < list.size(); i++) {
                        JsonObject b = list.get(i).getAsJsonObject();
                        int status = JsonUtils.getInt(b, "status");
                        StringBuilder sb = new StringBuilder();
                        sb.append("第 ").append(JsonUtils.getStringField(b, "period_no")).append(" 期 · ")
                                .append(JsonUtils.getStringField(b, "play_type_name")).append("\n");
                        sb.append("    号码 ").append(JsonUtils.getStringField(b, "numbers"))
                                .append(" × ").append(JsonUtils.getInt(b, "times")).append(" 倍 / ")
                                .append(JsonUtils.getInt(b, "amount")).append(" 银两\n");
                        // Status 0 means not yet settled, and any other status counts as settled,
                        // with the prize deciding win or loss. For example, status 1 with prize 0
                        // gives the no-win line, while prize 40 gives the prize name and 40.
                        if (status == 0) {
                            sb.append("    待开奖（本期结束后自动结算）");
                        } else {
                            long prize = JsonUtils.getLong(b, "prize");
                            if (prize > 0) {
                                sb.append("    中奖：").append(JsonUtils.getStringField(b, "prize_name"))
                                        .append(" · 派奖 ").append(prize).append(" 银两");
                            } else {
                                sb.append("    未中奖");
                            }
                        }
                        bets.add(sb.toString());
                    }
                    if (bets.isEmpty()) {
                        emptyView.setText("暂无注单，去「下注时时彩」试试");
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    emptyView.setText("加载失败：" + JsonUtils.parseErrorMessage(o));
                    emptyView.setVisibility(View.VISIBLE);
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            // On a network failure the rows are emptied and the exception message is shown in the
            // empty view.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                bets.clear();
                emptyView.setText("网络错误：" + t.getMessage());
                emptyView.setVisibility(View.VISIBLE);
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }
}
