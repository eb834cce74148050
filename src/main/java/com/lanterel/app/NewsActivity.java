/*
 * Browses news in three levels held in the level field: sources, then a chosen source's
 * categories, then a paged list of titles for a chosen category. Network reads run on new threads
 * through fetchJson. Their results are posted back with runOnUiThread to handlers that only render
 * if the user is still at the matching level and selection. Lists built by showList call
 * onItemClick with the row position, and what a position means depends on level. At the title
 * level, items keeps news rows plus optional previous-page and next-page rows, and a news row
 * opens NewsDetailActivity.
 */
package com.lanterel.app;

import com.lanterel.app.api.ApiClient;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

/**
 * 新闻阅读页面。
 * <p>
 * 提供三级导航的新闻浏览功能：第一级为新闻网站列表，第二级为所选网站下的分类列表，
 * 第三级为具体新闻标题列表（含分页）。提供上一页、下一页和详情查看入口。
 * </p>
 */

public class NewsActivity extends AppCompatActivity {

    /** 页面层级枚举，用于导航管理。 */
    private enum Level { SOURCE, CATEGORY, TITLE }

    private ListView listView;
    private Button backButton;
    private TextView titleText;

    /**
     * Navigation starts at the source level; selectedIndex stays -1 until the first row click, and
     * onResume only restores focus once it is 0 or more.
     */
    private Level level = Level.SOURCE;
    private int selectedIndex = -1;

    private List<NewsSource> sources = new ArrayList<>();
    private NewsSource currentSource;
    private NewsCategory currentCategory;
    /**
     * Set only in onResourcesLoaded; the paging rows and their clicks compare against these two
     * values.
     */
    private int currentPage = 1;
    private int pageCount = 1;
    /**
     * Holds the rows of the title level in display order: news rows first, then the previous-page
     * row, then the next-page row, so a clicked position indexes this list directly.
     */
    private final List<NewsItem> items = new ArrayList<>();
    private boolean loading = false;

    /** 共享 HTTP 客户端实例，用于发起新闻 API 请求。 */
    private static final OkHttpClient httpClient =
        new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * 页面创建回调，初始化界面并加载新闻来源列表。
     *
     * @param savedInstanceState 之前保存的实例状态，首次创建时为 null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        listView = findViewById(R.id.listView);
        backButton = findViewById(R.id.backButton);
        titleText = findViewById(R.id.titleText);

        backButton.setOnClickListener(this::onBackButtonClick);

        titleText.setText("新闻阅读");
        // Fetching starts at once; the list shows a single loading row until onSourcesLoaded
        // replaces it.
        startLoadSources();
    }

    /**
     * 头部返回按钮的显式调用方法。
     * <p>将事件转发到通用的 goBack() 处理逻辑。</p>
     *
     * @param v 被点击的按钮视图，当前方法未直接使用
     */
    private void onBackButtonClick(View v) {
        this.goBack();
    }

    /**
     * 启动第一层数据加载，显示加载提示并异步拉取新闻来源列表。
     */
    private void startLoadSources() {
        showLoading("加载中...");
        new Thread(this::loadSources).start();
    }

    /**
     * 启动第三级标题列表的数据加载，显示加载提示并异步拉取具体新闻内容。
     *
     * @param page 要加载的页码，传 1 表示首次加载
     */
    private void startLoadResources(int page) {
        showLoading("加载中...");
        // The current source and category are copied so the thread requests them as they are now;
        // onResourcesLoaded later compares these same objects with the fields and drops the result
        // if the user has moved on.
        NewsSource s = currentSource;
        NewsCategory c = currentCategory;
        new Thread(() -> loadResources(s, c, page)).start();
    }

    /**
     * 列表项点击回调，根据当前导航层级分发不同的处理逻辑。
     * <p>
     * SOURCE 层级进入分类列表，CATEGORY 层级进入新闻标题列表，
     * TITLE 层级打开新闻详情页面或执行翻页操作。
     * </p>
     *
     * @param position 被点击条目的索引位置
     */
    private void onItemClick(int position) {
        // Recorded before any other check so onResume can move accessibility focus back to the row
        // last tapped, even when the click itself is ignored.
        selectedIndex = position;
        if (loading) return;

        if (level == Level.SOURCE) {
            if (position < 0 || position >= sources.size()) return;
            currentSource = sources.get(position);
            level = Level.CATEGORY;
            titleText.setText(currentSource.name);
            showCategories();

        } else if (level == Level.CATEGORY) {
            if (currentSource == null) return;
            // A source with no categories still shows one placeholder row through showList; its
            // position 0 has no category, so this check ignores the click.
            if (position < 0 || position >= currentSource.categories.size()) return;
            currentCategory = currentSource.categories.get(position);
            level = Level.TITLE;
            titleText.setText(currentSource.name + " · " + currentCategory.name);
            startLoadResources(1);

        } else {
            if (position < 0 || position >= items.size()) return;
            NewsItem it = items.get(position);
            // Type 0 opens the article; types 2 and 1 page forward and back, and only while
            // another page exists in that direction.
            if (it.type == 0) {
                Intent i = new Intent(this, NewsDetailActivity.class);
                i.putExtra("news_id", it.newsId);
                i.putExtra("title", it.title);
                // The source name is passed on for the read report; NewsDetailActivity skips that
                // report while its source is still empty.
                i.putExtra("source", currentSource == null ? "" : currentSource.name);
                startActivity(i);
            } else if (it.type == 2 && currentPage < pageCount) {
                startLoadResources(currentPage + 1);
            } else if (it.type == 1 && currentPage > 1) {
                startLoadResources(currentPage - 1);
            }
        }
    }

    /**
     * 将文本内容显示在 ListView 中，用作空状态的占位提示。
     *
     * @param text 需要显示的提示文本
     */
    private void showMessage(String text) {
        loading = false;
        // A plain adapter with no click listeners, so this message row does nothing when tapped,
        // unlike rows built by showList.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new CharSequence[]{text});
        listView.setAdapter(adapter);
    }

    /**
     * 在 ListView 中显示加载提示文本。
     *
     * @param text 需要显示的提示文本，为 null 时显示默认加载文字
     */
    private void showLoading(String text) {
        loading = text == null;
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new CharSequence[]{text == null ? "加载中..." : text});
        listView.setAdapter(adapter);
    }

    /**
     * 将关联列表转换为 ListView 的名称显示用的字符串列表。
     *
     * @param displays 需要显示的字符串元素列表
     */
    private void showList(List<String> displays) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, displays) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                // The listener is set on every getView call with the pos of that call, so a
                // recycled row view always reports the position it now shows; the ListView's own
                // item click listener is not used.
                View v = super.getView(pos, convertView, parent);
                v.setOnClickListener(view -> onRowClick(pos, view));
                return v;
            }

            /**
             * 列表项点击事件的显式回调。
             * <p>将事件转发到外部类的统一分发方法。</p>
             *
             * @param pos 点击的条目位置
             * @param v   被点击的视图
             */
            private void onRowClick(int pos, View v) {
                NewsActivity.this.onItemClick(pos);
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * 在后台线程拉取并解析新闻来源及其分类列表。
     */
    private void loadSources() {
        // The relative path is appended to the base URL inside fetchJson; a null result or a
        // response without success true leaves the list empty, and showSources then shows its
        // empty message.
        JsonObject resp = fetchJson("api/rs/source-categories");
        List<NewsSource> list = new ArrayList<>();
        if (resp != null && resp.has("success") && resp.get("success").getAsBoolean() && resp.has("data")) {
            JsonArray data = resp.getAsJsonArray("data");
            for (int i = 0; i < data.size(); i++) {
                JsonObject o = data.get(i).getAsJsonObject();
                NewsSource s = new NewsSource();
                s.name = o.has("source_name") ? o.get("source_name").getAsString() : "";
                s.url = o.has("source_url") ? o.get("source_url").getAsString() : "";
                s.totalCount = o.has("total_count") ? o.get("total_count").getAsInt() : 0;
                if (o.has("categories") && o.get("categories").isJsonArray()) {
                    JsonArray carr = o.getAsJsonArray("categories");
                    for (int j = 0; j < carr.size(); j++) {
                        JsonObject co = carr.get(j).getAsJsonObject();
                        NewsCategory c = new NewsCategory();
                        c.name = co.has("name") ? co.get("name").getAsString() : "";
                        c.categoryId = co.has("category_id") ? co.get("category_id").getAsInt() : 0;
                        c.count = co.has("count") ? co.get("count").getAsInt() : 0;
                        // Categories with an empty name or a count of 0 or less are dropped.
                        if (c.count <= 0 || c.name.isEmpty()) continue;
                        s.categories.add(c);
                    }
                }
                // A source is dropped when its name is empty or its total_count is 0 or less, even
                // if it has valid categories; for example total_count 0 with one category of count
                // 5 is not listed.
                if (s.name.isEmpty() || s.totalCount <= 0) continue;
                list.add(s);
            }
        }
        // The finished list is handed to the UI thread, so sources is only replaced there.
        runOnUiThread(() -> onSourcesLoaded(list));
    }

    /**
     * 显示当前新闻来源下的分类列表。
     */
    private void showCategories() {
        List<String> displays = new ArrayList<>();
        if (currentSource.categories.isEmpty()) {
            displays.add("该网站暂无分类数据");
        } else {
            for (NewsCategory c : currentSource.categories) {
                displays.add(c.name + "（" + c.count + "条）");
            }
        }
        showList(displays);
    }

    /**
     * 新闻来源加载完成回调，仍停留在第一级时刷新列表。
     *
     * @param list 加载到的新闻来源列表
     */
    private void onSourcesLoaded(List<NewsSource> list) {
        loading = false;
        // Sources are stored whatever the level, so a later goBack to the first level can render
        // them with showSources.
        sources = list;
        if (level != Level.SOURCE) return;
        showSources();
    }

    /**
     * 将新闻来源列表渲染到 ListView 中；若无数据则显示空提示文案。
     */
    private void showSources() {
        if (sources.isEmpty()) {
            showMessage("暂无新闻数据");
            return;
        }
        List<String> displays = new ArrayList<>();
        for (NewsSource s : sources) displays.add(s.name + "（" + s.totalCount + "条）");
        showList(displays);
    }

    /**
     * 在后台线程中从 API 获取指定分类下的新闻标题列表。
     *
     * @param src 目标新闻来源对象
     * @param cat 目标分类对象
     * @param page 要请求的页码
     */
    private void loadResources(NewsSource src, NewsCategory cat, int page) {
        String source = src.name;
        String categoryId = String.valueOf(cat.categoryId);
        // The source name is URL-encoded, while the category id is a plain number; sorting by
        // latest and 30 rows per page are fixed.
        String url = "api/rs/resources?source=" + urlEncode(source)
            + "&category_id=" + categoryId
            + "&sort=latest&page=" + page + "&page_size=30";
        JsonObject resp = fetchJson(url);
        List<NewsItem> list = new ArrayList<>();
        // total starts at the requested page, so a failed or malformed response gives pageCount
        // equal to page: requesting page 3 and failing shows no news and only the previous-page
        // row for page 2.
        int total = page;
        if (resp != null && resp.has("success") && resp.get("success").getAsBoolean() && resp.has("data")
            && resp.get("data").isJsonObject()) {
            JsonObject data = resp.getAsJsonObject("data");
            if (data.has("total_pages")) {
                // 总页数解析失败时回退为当前页码
                try { total = data.get("total_pages").getAsInt(); } catch (Exception e) { total = page; }
            } else {
                total = page;
            }
            if (data.has("list") && data.get("list").isJsonArray()) {
                JsonArray arr = data.getAsJsonArray("list");
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject o = arr.get(i).getAsJsonObject();
                    NewsItem it = new NewsItem();
                    it.type = 0;
                    // A missing id becomes 0; rows without a title are skipped, so no news row
                    // ever shows an empty title.
                    it.newsId = o.has("id") ? o.get("id").getAsLong() : 0;
                    it.title = o.has("title") ? o.get("title").getAsString() : "";
                    if (it.title.isEmpty()) continue;
                    list.add(it);
                }
            }
        }
        // Clamped to at least 1, so a total_pages of 0 still gives one page and no next-page row.
        int finalTotal = Math.max(1, total);
        runOnUiThread(() -> onResourcesLoaded(src, cat, list, page, finalTotal));
    }

    /**
     * 将资源加载的结果显示在列表中，同时重置分页状态与选项。
     *
     * @param source   所属的新闻来源
     * @param category 所属的分类
     * @param list     加载到的新闻条目
     * @param page     请求的页码
     * @param total    解析到的总页数
     */
    private void onResourcesLoaded(NewsSource source, NewsCategory category, List<NewsItem> list, int page, int total) {
        loading = false;
        // Results are dropped unless the user is still at the title level with the same source and
        // category objects that were requested, compared by identity.
        if (level != Level.TITLE || source != currentSource || category != currentCategory) return;

        // items is replaced wholesale, so rows from the previous page never remain.
        items.clear();
        items.addAll(list);
        currentPage = page;
        pageCount = total;

        // On page 2 of 5 the list ends with the previous-page row for page 1 and then the
        // next-page row for page 3; on page 1 of 1 neither row is added.
        if (currentPage > 1) {
            NewsItem prev = new NewsItem();
            prev.type = 1;
            prev.label = "上一页（第" + (currentPage - 1) + "页）";
            items.add(prev);
        }
        if (currentPage < pageCount) {
            NewsItem next = new NewsItem();
            next.type = 2;
            next.label = "下一页（第" + (currentPage + 1) + "页）";
            items.add(next);
        }
        List<String> displays = new ArrayList<>();
        // The empty message only appears with no news rows and no paging rows, that is page 1 of 1
        // with nothing; its click finds no item and is ignored.
        if (items.isEmpty()) displays.add("该分类暂无新闻");
        else for (NewsItem it : items) displays.add(it.label != null ? it.label : it.title);
        showList(displays);
        // Jumps back to the top after each page change.
        listView.setSelection(0);
    }

    /**
     * 通用 HTTP GET 请求封装，自动拼接基础 URL 并解析响应为 JSON 对象。
     *
     * @param relPath 相对于基础 URL 的接口路径
     * @return 解析成功返回 {@link JsonObject}，失败或异常时返回 null
     */
    private JsonObject fetchJson(String relPath) {
        try {
            Request request = new Request.Builder()
                    .url(ApiClient.url("https://api.example/newsapi/") + relPath)
                    .build();
            // try-with-resources closes the response; a body that is not a JSON object throws and
            // is caught below, giving null just like a network failure.
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.body() != null) {
                    return JsonParser.parseString(response.body().string()).getAsJsonObject();
                }
                return null;
            }
        } catch (Exception e) {
            // 网络异常统一降级为空数据，由 UI 展示"暂无数据"。
            return null;
        }
    }

    /**
     * 对字符串进行 URL 编码，编码失败时直接返回原字符串。
     *
     * @param s 待编码的原始字符串
     * @return URL 编码后的字符串
     */
    private static String urlEncode(String s) {
        // Uses UTF-8 form encoding, so a space becomes a plus sign.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * 处理 Android 物理返回键。SOURCE 层级使用系统默认行为（退出 Activity），
     * 其它层级改为执行页面内返回导航。
     */
    @Override
    public void onBackPressed() {
        // At the source level the default back action runs; otherwise goBack moves up one level.
        if (this.level != Level.SOURCE) { this.goBack(); } else { super.onBackPressed(); }
    }

    /**
     * 返回上一级导航；已在第一级时关闭页面。
     */
    private void goBack() {
        // Going up from titles keeps currentSource and currentCategory, and a load still in flight
        // is discarded by the level check in onResourcesLoaded; going up from categories clears
        // currentSource.
        if (level == Level.TITLE) {
            level = Level.CATEGORY;
            titleText.setText(currentSource != null ? currentSource.name : "新闻阅读");
            showCategories();
            return;
        }
        if (level == Level.CATEGORY) {
            level = Level.SOURCE;
            currentSource = null;
            titleText.setText("新闻阅读");
            showSources();
            return;
        }
        // Only reached from the source level.
        finish();
    }

    /**
     * 页面恢复前台时调用，恢复列表焦点。
     */
    @Override
    protected void onResume() {
        super.onResume();
        // selectedIndex is not reset when the level changes, so it refers to the last row tapped
        // at whatever level that was.
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusListItem(listView, selectedIndex);
        }
    }

    /** 新闻来源数据结构，包含网站名称、URL 和分类列表。 */
    static class NewsSource {
        /** 新闻网站名称。 */
        String name;
        /** 新闻网站的主页 URL。 */
        String url;
        /** 下属的所有新闻分类。 */
        List<NewsCategory> categories = new ArrayList<>();
        /** 该网站下新闻总条目数。 */
        int totalCount;
    }

    /** 新闻分类数据，映射自后端的分类 ID 和名称。 */
    static class NewsCategory {
        /** 分类的显示名称。 */
        String name;
        /** 分类在后端的唯一标识 ID。 */
        int categoryId;
        /** 属于该分类的新闻数量。 */
        int count;
    }

    /** 新闻列表项数据，支持普通新闻条目和翻页控制条目两种类型。 */
    static class NewsItem {
        /** 项目类型：0 为新闻条目，1 为上一页，2 为下一页。 */
        int type;
        /** 新闻条目在系统中的唯一 ID。 */
        long newsId;
        /** 新闻标题，controls 类型时可能为空。 */
        String title;
        /** 翻页控件上的显示文本，如"上一页（第1页）"。 */
        String label;
    }
}
