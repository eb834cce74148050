/*
 * Shows one news article whose id, title and source arrive as Intent extras, fetches its body on a
 * new thread and renders it as HTML with the source, category and publish time appended. It also
 * reports how long the user stayed. The time is counted from onCreate, and reportDwell, called
 * from both onPause and onDestroy, sends one read claim through the Retrofit ApiService once the
 * stay reaches 3 seconds. The claimed flag limits that report to at most once per page instance.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 新闻详情页面。
 * <p>
 * 展示单条新闻的完整内容，包括来源网站、发布时间、新闻分类和正文。
 * 支持在加载失败时显示错误提示，并提供返回按钮。
 * </p>
 */

public class NewsDetailActivity extends AppCompatActivity {

    private TextView titleText;
    private TextView sourceText;
    private TextView categoryText;
    private TextView timeText;
    private TextView contentText;

    /**
     * 0 when the news_id extra is missing; the detail request is still made, but no dwell report
     * is sent for an id of 0 or less.
     */
    private long newsId;

    /** 共享 HTTP 客户端实例，用于发起新闻详情 API 请求。 */
    private static final OkHttpClient httpClient =
        new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    // --- dwell 上报 ---
    /** 进入页面的时间戳，用于计算停留时长。 */
    private long enterTime = 0;
    /** 标记是否已经上报过阅读 claim，防止重复上报。 */
    private boolean claimed = false;
    /** 当前文章所属的来源网站名称。 */
    private String source = "";
    /** 当前文章的标题。 */
    private String title = "";

    /**
     * 向服务器上报文章阅读记录，包括阅读时长和文章元信息。
     *
     * @param dwellSeconds 用户在页面上停留的秒数，大于等于 3 才会触发上报
     */
    private void sendReadClaim(int dwellSeconds) {
        // Any throwable while building or queuing the call is only logged; claimed is already
        // true, so no retry follows.
        try {
            ApiService api = ApiClient.get().create(ApiService.class);
            JsonObject body = new JsonObject();
            body.addProperty("source", source);
            body.addProperty("news_id", newsId);
            body.addProperty("title", title);
            body.addProperty("dwell_seconds", dwellSeconds);
            // The call runs asynchronously and its response is ignored; a failure is logged only
            // while the activity is still alive.
            api.newsReadClaim(JsonUtils.buildAuthHeader(getApplicationContext()), body).enqueue(new Callback<JsonObject>() {
                @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {}
                @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                    if (!isFinishing() && !isDestroyed()) Log.w("NewsDetail", "news claim 失败: " + t.getMessage());
                }
            });
        } catch (Throwable e) {
            Log.w("NewsDetail", "news claim 异常: " + e.getMessage());
        }
    }

    /**
     * Binds the views, hides the separate source, category and time views, takes id, title and
     * source from the Intent, starts the dwell timer and then starts the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        titleText = findViewById(R.id.titleText);
        sourceText = findViewById(R.id.sourceText);
        categoryText = findViewById(R.id.categoryText);
        timeText = findViewById(R.id.timeText);
        contentText = findViewById(R.id.contentText);
        Button backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(this::onBackClick);

        // 来源/分类/时间不单独展示，合并到「正文」末尾。Title 仍留在标题行展示。
        sourceText.setVisibility(View.GONE);
        categoryText.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);

        Intent intent = getIntent();
        newsId = intent.getLongExtra("news_id", 0);
        String passedTitle = intent.getStringExtra("title");
        // Until the server answers, the passed title is shown and kept for the report; a missing
        // one shows a default heading and reports an empty title.
        titleText.setText(passedTitle != null ? passedTitle : "新闻详情");
        String intentSource = intent.getStringExtra("source");
        this.source = intentSource != null ? intentSource : "";
        this.title = passedTitle != null ? passedTitle : "";

        contentText.setText("加载中...");

        // The timer starts before loading, so time spent waiting for the body counts toward dwell.
        enterTime = System.currentTimeMillis();

        loadDetail();
    }

    /**
     * 页面销毁时调用，上报阅读停留时长。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause normally runs first, so this call usually finds claimed already true; it still
        // reports when the earlier pause came before 3 seconds.
        reportDwell();
    }

    /**
     * 页面暂停时调用，上报阅读停留时长。
     */
    @Override
    protected void onPause() {
        super.onPause();
        // enterTime is never reset, so dwell counts from creation: pausing at 2 s sends nothing,
        // and leaving at 10 s after returning reports 10 s, including the time away.
        reportDwell();
    }

    /**
     * 计算当前阅读停留时长，满足条件时触发阅读记录上报。
     * <p>仅在尚未上报且停留达到 3 秒时执行上报。</p>
     */
    private void reportDwell() {
        if (claimed) return;
        // An empty source blocks the report; showDetail can fill source from the server response
        // when the Intent gave none.
        if (enterTime <= 0 || newsId <= 0 || source.isEmpty()) return;
        // Integer division truncates, so 2999 ms gives 2 and no report.
        int dwell = (int) ((System.currentTimeMillis() - enterTime) / 1000L);
        if (dwell < 3) return;
        // Set before sending so a second pause or the destroy call cannot report again, whether or
        // not this one succeeds.
        claimed = true;
        sendReadClaim(dwell);
    }

    private void onBackClick(View v) { finish(); }

    /** 异步加载当前新闻的详细数据。 */
    private void loadDetail() {
        // The id is copied so the background thread uses the value current at launch.
        long id = newsId;
        new Thread(() -> fetchDetail(id)).start();
    }

    /**
     * 在后台线程发起 HTTP 请求，获取指定新闻的完整内容。
     *
     * @param id 要获取的新闻 ID
     */
    private void fetchDetail(long id) {
        JsonObject resp = null;
        try {
            Request request = new Request.Builder()
                    .url(ApiClient.url("https://api.example/newsapi/api/rs/resources/") + id)
                    .build();
            try (okhttp3.Response response = httpClient.newCall(request).execute()) {
                if (response.body() != null) {
                    // Only a data object from a response with success true is kept; anything else,
                    // including an exception, leaves resp null and showDetail shows the failure
                    // text.
                    JsonObject root = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    if (root.has("success") && root.get("success").getAsBoolean()
                            && root.has("data") && root.get("data").isJsonObject()) {
                        resp = root.getAsJsonObject("data");
                    }
                }
            }
        } catch (Exception e) {
            // 网络失败时 resp 保持 null，由 UI 展示"加载失败"。
        }
        JsonObject finalResp = resp;
        runOnUiThread(() -> showDetail(finalResp));
    }

    /**
     * 将新闻详情数据填充到各个 UI 控件中。
     *
     * @param data 包含来源、分类、时间、标题和正文的 JsonObject；
     *             为 null 时显示"加载失败"提示
     */
    private void showDetail(JsonObject data) {
        // Skips touching views when the thread finishes after the page has started closing.
        if (isFinishing() || isDestroyed()) return;
        if (data == null) {
            contentText.setText("加载失败，请返回重试");
            return;
        }
        // A non-empty server title replaces both the shown title and the reported one; the local
        // source below shadows the field and likewise replaces it only when non-empty.
        String t = data.has("title") ? data.get("title").getAsString() : "";
        if (!t.isEmpty()) {
            titleText.setText(t);
            this.title = t;
        }
        String source = data.has("source") ? data.get("source").getAsString() : "";
        if (!source.isEmpty()) this.source = source;
        String category = "";
        if (data.has("category") && data.get("category").isJsonObject()) {
            JsonObject catObj = data.getAsJsonObject("category");
            if (catObj.has("name")) category = catObj.get("name").getAsString();
        }
        StringBuilder sb = new StringBuilder();
        if (!source.isEmpty()) sb.append("来源：").append(source);
        if (!category.isEmpty()) sb.append("  分类：").append(category);
        if (data.has("publish_time")) {
            // The 'T' between date and time in the publish time is replaced with a space.
            String tTime = data.get("publish_time").getAsString().replace("T", " ");
            if (sb.length() > 0) sb.append("  ");
            sb.append(tTime);
        }
        String content = "";
        // Falls back to description when content is absent, JSON null or empty, and to a fixed
        // placeholder when that is empty too.
        if (data.has("content") && !data.get("content").isJsonNull()) {
            content = data.get("content").getAsString();
        }
        if (content == null || content.isEmpty()) {
            String desc = data.has("description") ? data.get("description").getAsString() : "";
            content = (desc == null || desc.isEmpty()) ? "（无正文）" : desc;
        }

        // 把来源/分类/时间追加到正文末尾。
        String meta = sb.toString();
        // 正文末尾可能带空白，先去掉再拼接来源，避免段落间多余空行。
        String merged = meta.isEmpty()
                ? content
                : content.replaceAll("\\s+$", "") + "<br/><br/>" + Html.escapeHtml(meta);
        contentText.setText(Html.fromHtml(merged));
        // Lets links inside the rendered HTML be tapped.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
