/*
 * Shows the duel rules screen by reusing a rules layout: it sets a fixed title and subtitle, hides
 * two hint views, then fills the content view from one asynchronous request. onCreate has to build
 * the service and the auth header before loadRules runs, because the request uses both. The
 * callback writes one of three things into the same TextView: the rules text, a placeholder when
 * the rules are empty, or an error message.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 豪杰切磋 · 游戏规则页：从后端拉取规则文本并显示。
 */
public class DuelRulesActivity extends AppCompatActivity {

    private ApiService apiService;
    private String authHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with another rules screen, which is why its two hint views are
        // hidden further down.
        setContentView(R.layout.activity_world_rules);

        apiService = ApiClient.get().create(ApiService.class);
        // authHeader holds the auth header value that is sent with the rules request.
        authHeader = com.lanterel.app.JsonUtils.buildAuthHeader(this);

        TextView tvTitle = findViewById(R.id.tv_rules_title);
        TextView tvSubtitle = findViewById(R.id.tv_rules_subtitle);
        TextView tvSoftHint = findViewById(R.id.tv_rules_soft_hint);
        TextView tvMarkHint = findViewById(R.id.tv_rules_mark_hint);
        TextView tvContent = findViewById(R.id.tv_rules_content);
        Button btnClose = findViewById(R.id.btn_back);
        tvTitle.setText("游戏规则");
        tvSubtitle.setText("豪杰切磋 · 玩法规则");
        tvSoftHint.setVisibility(View.GONE);
        tvMarkHint.setVisibility(View.GONE);
        tvContent.setText("加载中...");

        btnClose.setOnClickListener(v -> finish());
        // The view is passed in, so the callback writes straight into it without keeping a field.
        loadRules(tvContent);
    }

    private void loadRules(TextView tvContent) {
        apiService.duelRules(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                // The response can arrive after the screen has started closing; returning here
                // keeps the callback from touching views of a finished activity.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = resp.body();
                if (body != null && com.lanterel.app.JsonUtils.isSuccess(body)) {
                    JsonObject d = com.lanterel.app.JsonUtils.getDataObject(body);
                    String rules = com.lanterel.app.JsonUtils.getStringField(d, "rules");
                    // A missing or empty "rules" field shows a placeholder rather than a blank
                    // area.
                    tvContent.setText((rules == null || rules.isEmpty()) ? "（暂无规则内容）" : rules);
                    // The content description is copied from the displayed text, so accessibility
                    // services read the same rules.
                    tvContent.setContentDescription(tvContent.getText());
                } else {
                    // The body may be null here, as with an HTTP error, and it is passed to
                    // parseErrorMessage as it is.
                    tvContent.setText("加载失败：" + com.lanterel.app.JsonUtils.parseErrorMessage(body));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // A throwable with no message shows "未知" instead of the word null.
                tvContent.setText("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }
        });
    }
}
