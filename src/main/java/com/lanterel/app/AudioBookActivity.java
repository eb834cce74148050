/*
 * Runs an audiobook browser and player screen that moves through a HOME, site home, book list and
 * episode list hierarchy, plus favourites and listening-history pages, all drawn from one shared
 * items list. Network reads through AudioApi run on plain background threads, then post back with
 * runOnUiThread. Each result callback compares the site, keyword, category or album it captured
 * when the request started against the current fields, and drops stale results. A 30-second
 * watchdog and a 500 ms progress poll both run on one main-thread Handler, which onDestroy clears.
 * Playback, favourites, history and saved progress go through the shared MusicPlayer instance and
 * the store classes.
 */
package com.lanterel.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioBookActivity extends AppCompatActivity {
    /**
     * One list row; type selects the meaning: 0 search, 1 site on HOME or category on the site
     * home, 2 category, 3 book, 4 episode, 5 next page, 6 previous page, 7 favourites entry, 8
     * history entry. Only the fields that type needs are filled, so the others stay null or 0.
     */
    static class ListItem {
        int type; String label;
        String cateId; String albumId; String trackId; String trackName;
        String siteKey; String siteName; String albumTitle;
        int pageNum;
    }

    /**
     * goBack picks the parent page from this value, and onCatesLoaded checks it to detect that the
     * user has left the page.
     */
    private enum Level { HOME, FAVS, HISTORY, SITE_HOME, BOOKS, EPISODES }

    private Level level = Level.HOME;
    private AudioApi.Provider currentSite = null;
    /**
     * keyword non-null means the BOOKS page shows search results instead of the cateId category;
     * request methods copy these fields before starting a thread so callbacks can detect later
     * changes.
     */
    private String cateId, cateName, albumId, albumName, keyword;
    private boolean openedFromFavs = false;  // 当前书是否从书籍收藏打开
    private boolean openedFromHistory = false; // 当前书是否从收听记录打开
    /**
     * Written only by showPage; pageCount is kept at least 1, and buildTitle shows the page number
     * only when pageCount is above 1.
     */
    private int currentPage = 1, pageCount = 1;
    /**
     * Backs the ListView row for row, so a click position indexes straight into it; every change
     * must be followed by refreshList or the rows and positions drift apart.
     */
    private final List<ListItem> items = new ArrayList<>();
    /**
     * Set by openAlbum and cleared by the next EPISODES showPage, so the marker and hint appear
     * once, on the first page shown after opening a book.
     */
    private AudioProgressStore.AudioProgress lastListened;  // 上次听到（单集列表标注用）

    /**
     * True from showLoading until a result, the watchdog, or a page switch clears it; while true,
     * clicks and long clicks are refused.
     */
    private boolean loading = false;
    /**
     * At most one timeout is pending; showLoading removes the old one before posting a new one.
     */
    private Runnable watchdog;
    /**
     * Cleared in onDestroy; the progress loop and watchdog check it so they stop touching views
     * after the activity is gone.
     */
    private volatile boolean active = true;
    private TextView titleView, statusView, subtitleView, progressView;
    private SeekBar seekBar;
    private ListView listView;
    private ImageButton favButton;
    /**
     * True while the user drags the seek bar, so polled progress does not move the thumb back
     * under their finger.
     */
    private volatile boolean userSeeking = false;
    /**
     * Main-thread handler that runs both the watchdog and the progress loop; onDestroy removes
     * everything on it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_book);
        titleView = findViewById(R.id.audio_title);
        statusView = findViewById(R.id.audio_status);
        subtitleView = findViewById(R.id.audio_now_playing);
        progressView = findViewById(R.id.audio_time);
        seekBar = findViewById(R.id.audio_seek);
        listView = findViewById(R.id.audio_list);

        findViewById(R.id.audio_back).setOnClickListener(v -> onBackClick(v));
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
        // setupControls assigns favButton; until then updateFavButton returns early, so player
        // callbacks before this point cannot fail.
        setupControls();
        setupSeekBar();

        // The player is a shared instance; this screen installs itself as listener here, and
        // onDestroy sets it back to null.
        MusicPlayer.getInstance(this).setListener(new MusicPlayer.PlayerListener() {
            @Override public void onStatus(String stage) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(stage);
                ToastUtil.showToast(AudioBookActivity.this, stage);
            }

            @Override public void onPlayStatus(String text, boolean playing) {
                subtitleView.setText(text);
                setPlayIcon(playing);
                updateFavButton();
            }
        });
        // The shared player may already be playing from an earlier screen, so the icon is synced
        // now instead of waiting for the first status callback.
        setPlayIcon(MusicPlayer.getInstance(this).isPlaying());

        titleView.setText("听书世界" + "6");
        showHome();

        // 启动日志
        MusicApi.reportDebug("audio_create", "build1 enter");
        // 后台整理缓存
        new Thread(() -> initCache()).start();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cleared before the handler is emptied, so a progress callback already in flight returns
        // without touching views.
        active = false;
        handler.removeCallbacksAndMessages(null);
        MusicPlayer.getInstance(this).setListener(null);
    }

    @Override public void onBackPressed() {
        // At HOME the system back finishes the activity; on every other page it moves up one
        // level.
        if (level == Level.HOME) super.onBackPressed();
        else goBack();
    }

    // ---------- 初始化缓存 ----------
    private void initCache() {
        // The limit is 1024L * 1024 * 1024 = 1,073,741,824, computed in long arithmetic.
        AudioApi.trimCache(this, 1024L * 1024 * 1024);
    }

    /**
     * Reflects the book of the track now playing, not the selected list row; tracks that are not
     * books, or have no bookId, show the off icon.
     */
    private void updateFavButton() {
        if (favButton == null) return;
        MusicPlayer.Track t = MusicPlayer.getInstance(this).getCurrentTrack();
        if (t == null || !t.isBook || t.bookId == null) {
            favButton.setImageResource(R.drawable.ic_fav_off);
            favButton.setContentDescription("收藏本书");
            return;
        }
        boolean fav = AudioFavorites.isFavorite(this, t.source, t.bookId);
        favButton.setImageResource(fav ? R.drawable.ic_fav_on : R.drawable.ic_fav_off);
        favButton.setContentDescription(fav ? "取消收藏本书" : "收藏本书");
    }

    private void enterSiteHome() {
        // Clearing keyword here means the next book list after the site home is category browsing,
        // not the old search.
        level = Level.SITE_HOME; keyword = null;
        titleView.setText(currentTitle());
        showSiteHome();
    }

    /**
     * EPISODES returns to history, favourites or the book list, depending on where the book was
     * opened; BOOKS returns to the site home, which reloads categories; SITE_HOME drops the
     * current site and shows HOME; FAVS and HISTORY go to HOME.
     */
    private void goBack() {
        switch (level) {
            case EPISODES:
                // 从收听记录打开的书，返回直接回收听记录
                if (openedFromHistory) {
                    openedFromHistory = false;
                    showHistory();
                } else if (openedFromFavs) showFavorites();
                else {
                    level = Level.BOOKS;
                    // With a keyword, going back reloads page 1 of the search results; without
                    // one, page 1 of the current category.
                    if (keyword != null) requestBooks(1);
                    else { titleView.setText(currentTitle()); requestBooks(1); }
                }
                break;
            case BOOKS:
                enterSiteHome();
                break;
            case SITE_HOME:
                level = Level.HOME;
                currentSite = null;
                titleView.setText("听书世界");
                showHome();
                break;
            case FAVS:
            case HISTORY:
                level = Level.HOME;
                titleView.setText("听书世界");
                showHome();
                break;
            default:
                // Only HOME reaches here, through the on-screen back button, because onBackPressed
                // handles HOME itself.
                finish();
        }
    }

    private String currentTitle() {
        return currentSite == null ? "听书世界" : currentSite.displayName;
    }

    /**
     * When passed items itself, the copy is skipped; clearing and then adding the same list would
     * leave it empty.
     */
    private void showItems(List<ListItem> newList, String statusText) {
        if (newList != items) {
            items.clear();
            items.addAll(newList);
        }
        refreshList();
        if (statusText == null || statusText.isEmpty()) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(statusText);
        }
    }

    /**
     * Rebuilds the adapter from labels on each call, scrolls to the top and announces the row
     * count, for example "已加载3项" for three rows.
     */
    private void refreshList() {
        List<String> labels = new ArrayList<>();
        for (ListItem item : items) labels.add(item.label);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setSelection(0);
        listView.announceForAccessibility("已加载" + labels.size() + "项");
    }

    /** 显示读取中提示；30 秒内没读完就提示超时 */
    private void showLoading(String message) {
        loading = true;
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(message);
        // The list shows one message row while items still holds the previous page; clicks are
        // refused while loading, so that mismatch is never read.
        listView.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, new CharSequence[]{message}));
        listView.announceForAccessibility(message);
        // Cancelling the previous timer means only the newest request can time out.
        if (watchdog != null) handler.removeCallbacks(watchdog);
        watchdog = () -> onWatchdog(message);
        handler.postDelayed(watchdog, 30000L);
    }

    /**
     * Runs 30 s after showLoading; it does nothing if a result already cleared loading or the
     * activity is destroyed.
     */
    private void onWatchdog(String message) {
        // The watchdog clears the loading flag and the stale rows, and warns. A late result still
        // gets shown if it matches the current view.
        if (active && loading) {
            loading = false;
            MusicApi.reportDebug("audio_watchdog", "fired msg=" + message);
            // With items empty, the leftover message row maps to nothing, so onItemClick's bounds
            // check ignores taps on it.
            items.clear();
            ToastUtil.showToast(this, "读取超时，请检查网络后重试");
        }
    }

    private void setupSeekBar() {
        MusicPlayer player = MusicPlayer.getInstance(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // While dragging, the text previews the target time against the bar maximum,
                    // which the poll sets to the duration; if max is 0 only the position is shown.
                    String totalText = seekBar.getMax() > 0 ? MusicPlayer.formatTime(seekBar.getMax()) : "";
                    progressView.setText(MusicPlayer.formatTime(progress) + (totalText.isEmpty() ? "" : " / " + totalText));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { userSeeking = true; }
            // The seek is sent only when the finger lifts, then polling updates resume.
            @Override public void onStopTrackingTouch(SeekBar seekBar) { player.seekTo(seekBar.getProgress()); userSeeking = false; }
        });
        // Self-rescheduling poll every 500 ms on the main handler; it ends when active is false or
        // onDestroy removes it.
        Runnable refresh = new Runnable() {
            @Override public void run() {
                if (!active) return;
                player.queryProgress((p, d) -> {
                    if (!active || userSeeking) return;
                    // A positive duration becomes the bar maximum, so position and maximum are in
                    // the same units queryProgress reports; otherwise the bar and text reset.
                    if (d > 0) { seekBar.setMax(d); seekBar.setProgress(p); progressView.setText(MusicPlayer.formatTime(p) + " / " + MusicPlayer.formatTime(d)); }
                    else { seekBar.setProgress(0); progressView.setText(""); }
                });
                handler.postDelayed(this, 500);
            }
        };
        handler.post(refresh);
    }

    // ---------- 循环与倍速按钮 ----------

    private void updateLoopButton(ImageButton btn, int mode) {
        // The icon never changes; the mode is conveyed only through the content description read
        // by screen readers.
        btn.setImageResource(R.drawable.ic_loop);
        btn.setContentDescription("循环模式：" + MusicPlayer.loopModeName(mode));
    }

    private void updateSpeedButton(ImageButton btn, float speed) {
        btn.setImageResource(R.drawable.ic_speed);
        btn.setContentDescription("播放倍速：" + MusicPlayer.formatSpeed(speed));
    }

    private void setPlayIcon(boolean playing) {
        ImageButton play = findViewById(R.id.audio_play);
        play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        play.setContentDescription(playing ? "暂停" : "继续播放");
    }

    // 首页：收听记录、书籍收藏和各站点
    private void showHome() {
        // Row order is fixed: history entry (type 8 with null trackId), favourites (type 7), then
        // one type 1 row per provider in AudioApi.providers order. Level is set by the caller, not
        // here.
        items.clear();
        ListItem histItem = new ListItem();
        histItem.type = 8; histItem.label = "收听记录";
        items.add(histItem);
        ListItem favItem = new ListItem();
        favItem.type = 7; favItem.label = "书籍收藏";
        items.add(favItem);
        for (AudioApi.Provider provider : AudioApi.providers) {
            ListItem item = new ListItem();
            item.type = 1;
            item.label = provider.displayName;
            items.add(item);
        }
        refreshList();
        statusView.setVisibility(View.GONE);
    }

    private void setupControls() {
        MusicPlayer player = MusicPlayer.getInstance(this);
        favButton = findViewById(R.id.audio_fav);
        favButton.setOnClickListener(v -> onFavClick(player, v));
        findViewById(R.id.audio_play).setOnClickListener(v -> player.togglePlay());
        findViewById(R.id.audio_stop).setOnClickListener(v -> player.stop());
        findViewById(R.id.audio_prev).setOnClickListener(v -> player.playPrevious());
        findViewById(R.id.audio_next).setOnClickListener(v -> player.playNext());

        ImageButton loopBtn = findViewById(R.id.audio_loop);
        // Loop mode is restored under the key "audio", default 0, and speed is restored before the
        // buttons are drawn, so they show the stored values.
        player.loadLoopMode("audio", 0);
        updateLoopButton(loopBtn, player.getLoopMode());
        loopBtn.setOnClickListener(v -> onLoopClick(player, loopBtn, v));

        ImageButton speedBtn = findViewById(R.id.audio_speed);
        player.loadSpeed();
        updateSpeedButton(speedBtn, player.getSpeed());
        speedBtn.setOnClickListener(v -> onSpeedClick(player, speedBtn, v));

        setupMoreButton();
    }

    private void onBackClick(View v) { goBack(); }

    private void onFavClick(MusicPlayer player, View v) {
        MusicPlayer.Track cur = player.getCurrentTrack();
        if (cur == null || !cur.isBook || cur.bookId == null) {
            ToastUtil.showToast(this, "先播一集书，再收藏它所属的书");
            return;
        }
        // siteNameByKey turns the track's source key into a display name, falling back to the key
        // itself.
        boolean nowFav = AudioFavorites.toggleFavorite(this, cur.source, siteNameByKey(cur.source), cur.bookId, cur.author);
        ToastUtil.showToast(this, nowFav ? "已收藏这本书" : "已取消收藏");
        updateFavButton();
    }

    private void onLoopClick(MusicPlayer player, ImageButton btn, View v) {
        int mode = player.cycleLoopMode();
        // Saved under the same "audio" key that setupControls loads from.
        player.saveLoopMode("audio");
        updateLoopButton(btn, mode);
        ToastUtil.showToast(this, "循环模式：" + MusicPlayer.loopModeName(mode));
    }

    private void onSpeedClick(MusicPlayer player, ImageButton btn, View v) {
        // Finds the current speed in SPEEDS with a 0.01 tolerance because it is a float, then
        // picks the next entry with wraparound. With four entries and a match at index 3, 4 % 4 =
        // 0 selects SPEEDS[0]; with no match, next stays SPEEDS[0].
        float current = player.getSpeed();
        int index = 0;
        float next = MusicPlayer.SPEEDS[0];
        for (int i = 0; i < MusicPlayer.SPEEDS.length; i++) {
            if (Math.abs(MusicPlayer.SPEEDS[i] - current) < 0.01f) {
                index = i + 1;
                next = MusicPlayer.SPEEDS[index % MusicPlayer.SPEEDS.length];
                break;
            }
        }
        player.setSpeed(next);
        String message = "已切换到" + MusicPlayer.formatSpeed(next);
        updateSpeedButton(btn, next);
        ToastUtil.showToast(this, message);
        listView.announceForAccessibility(message);
    }

    private void onMoreClick(ImageButton more, View v) {
        SleepTimer.toggleTimer(this, more);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bounds check also covers the loading message row and the list the watchdog emptied.
        if (loading) { ToastUtil.showToast(this, "正在读取，请稍等"); return; }
        if (position < 0 || position >= items.size()) return;
        onEntryClick(items.get(position), position);
    }

    private void onEntryClick(ListItem item, int position) {
        // Type 1 means a site only on HOME, where it is matched by its display name against the label. On
        // the site home it means a category loaded by loadCates.
        switch (item.type) {
            case 0: showSearchDialog(); break;
            // Siblings on HOME are matched by display name, so the first provider whose
            // displayName equals the label is chosen.
            case 1:
                if (level == Level.HOME) {
                    AudioApi.Provider provider = null;
                    for (AudioApi.Provider p : AudioApi.providers) {
                        if (p.displayName.equals(item.label)) { provider = p; break; }
                    }
                    if (provider != null) selectSite(provider);
                } else openCate(item.cateId, item.label);
                break;
            case 2:
                cateId = item.cateId; cateName = item.label;
                requestBooks(1);
                break;
            case 3:
                // 书籍：从收藏或收听记录进来时，切到记录里的源站
                if ((level == Level.FAVS || level == Level.HISTORY) && item.siteKey != null) {
                    AudioApi.Provider site = findSiteByKey(item.siteKey);
                    if (site != null) currentSite = site;
                }
                // 单集列表标题：收听记录里的书优先用 albumTitle，其余用 label
                String openTitle = item.label;
                if (level == Level.HISTORY && item.albumTitle != null && !item.albumTitle.isEmpty()) {
                    openTitle = item.albumTitle;
                }
                // Recorded so goBack from the episode list returns to history; favourites origin
                // travels through openAlbum's flag.
                openedFromHistory = (level == Level.HISTORY);
                openAlbum(item.albumId, openTitle, level == Level.FAVS);
                break;
            case 4: playAlbumTracks(position); break;
            // Page rows use the same types on both paginated pages; the current level decides
            // which loader gets the page number.
            case 5:
            case 6:
                if (level == Level.EPISODES) requestEpisodes(item.pageNum);
                else requestBooks(item.pageNum);
                break;
            case 7: showFavorites(); break;      // 书籍收藏
            case 8:
                // 收听记录：首页入口（trackId 为空）打开记录页，单集则直接播放
                if (item.trackId == null) {
                    showHistory();
                } else {
                    playSingleTrack(item);
                }
                break;
        }
    }

    private void selectSite(AudioApi.Provider provider) {
        currentSite = provider;
        enterSiteHome();
    }

    private void openCate(String targetCateId, String targetCateName) {
        // Clearing keyword makes requestBooks and onBooksLoaded treat this as category browsing
        // even after a search.
        cateId = targetCateId; cateName = targetCateName; keyword = null;
        requestBooks(1);
    }

    /**
     * Saved progress is looked up by (site name, album id), with "" as the site when none is
     * selected. A saved page above 1 opens that page directly; for example page 3 calls
     * requestEpisodes(3), while page 0 or 1 opens page 1.
     */
    private void openAlbum(String targetAlbumId, String targetAlbumName, boolean fromFavs) {
        albumId = targetAlbumId; albumName = targetAlbumName;
        openedFromFavs = fromFavs;
        lastListened = AudioProgressStore.getProgress(this,
                currentSite == null ? "" : currentSite.name, targetAlbumId);  // 上次听到的这本书
        int pageNum = lastListened != null && lastListened.page > 1 ? lastListened.page : 1;
        requestEpisodes(pageNum);
    }

    private void startSearch(String kw) {
        // openedFromFavs is reset so that backing out of a book opened from these results returns
        // to the results.
        keyword = kw; cateName = "搜索「" + kw + "」"; openedFromFavs = false;
        requestBooks(1);
    }

    private void requestBooks(int pageNum) {
        level = Level.BOOKS;
        String what = keyword != null ? "搜索结果" : (cateName == null ? "书目" : cateName);
        showLoading("正在读取" + what + "…");
        // These copies are what onBooksLoaded compares with the live fields; the live fields may
        // change while the thread runs.
        final AudioApi.Provider site = currentSite;
        final String targetCateId = cateId;
        final String targetKeyword = keyword;
        new Thread(() -> loadBooks(targetKeyword, site, pageNum, targetCateId)).start();
    }

    /** 后台读取书目，出错时把错误信息带回界面 */
    private void loadBooks(String targetKeyword, AudioApi.Provider site, int pageNum, String targetCateId) {
        List<ListItem> newItems = new ArrayList<>();
        int newPageCount = 1;
        String fail = null;
        try {
        JSONObject resp;
        if (targetKeyword != null) {
            // A search ignores the category, and its result is paginated by the server response.
            resp = AudioApi.callApi("search", site.name, "kw", targetKeyword, "page", pageNum);
        } else if ("ximalaya".equals(site.name) && targetCateId != null && !AudioApi.isEncodedQuery(targetCateId)) {
            // 喜马拉雅分类先取子分类；没有子分类时再取书目
            JSONArray cates = AudioApi.optTrackList(AudioApi.callApi("subcate", site.name, "cateid", targetCateId));
            // Each child becomes a type 2 row; entries without an id are skipped, and a blank name
            // gets the default label.
            for (int i = 0; i < cates.length(); i++) {
                JSONObject o = cates.optJSONObject(i); if (o == null) continue;
                String childId = o.optString("cateId", "").trim(); if (childId.isEmpty()) continue;
                ListItem childEntry = new ListItem();
                childEntry.type = 2; childEntry.cateId = childId;
                childEntry.label = o.optString("cateName", "").trim();
                if (childEntry.label.isEmpty()) childEntry.label = "未命名分类";
                newItems.add(childEntry);
            }
            // The book list is fetched only when there are no child categories; otherwise resp is
            // null, so only the children are shown and the page count stays 1.
            if (newItems.isEmpty()) resp = AudioApi.callApi("list", site.name, "cateid", targetCateId, "page", pageNum);
            else resp = null;
        } else {
            resp = AudioApi.callApi("list", site.name, "cateid", targetCateId, "page", pageNum);
        }
        if (resp != null) {
            JSONArray tracks = AudioApi.optTrackList(resp);
            newPageCount = AudioApi.getPageCount(resp);
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject o = tracks.optJSONObject(i); if (o == null) continue;
                ListItem entry = parseItem(o);
                // Only book rows are kept; episode or category objects that parseItem recognises
                // are dropped from this page.
                if (entry != null && entry.type == 3) newItems.add(entry);
            }
        }
        } catch (Throwable t) {
            // The message is the exception text, or "加载出错:" plus the class name when it has none;
            // rows added before the failure are still delivered with it.
            fail = t.getMessage() == null ? ("加载出错:" + t.getClass().getSimpleName()) : t.getMessage();
            MusicApi.reportDebug("audio_th_books", t.toString());
        }
        final int fPageCount = newPageCount;
        final String fFail = fail;
        runOnUiThread(() -> onBooksLoaded(site, targetKeyword, targetCateId, newItems, fFail, pageNum, fPageCount));
    }

    private void onBooksLoaded(AudioApi.Provider site, String targetKeyword, String targetCateId, List<ListItem> newItems, String fail, int pageNum, int newPageCount) {
        // Loading and the timer are cleared before the staleness check, so a late result also ends
        // the loading state.
        loading = false;
        if (watchdog != null) handler.removeCallbacks(watchdog);
        // Sites are compared by identity; a search result needs an equal keyword, and a category
        // result needs a non-null cateId equal to the current one. For example, after searching
        // "A" then "B", a late "A" result is dropped.
        if (currentSite != site) return;
        if (targetKeyword != null) {
            if (!targetKeyword.equals(keyword)) return;
        } else {
            if (!(targetCateId != null && targetCateId.equals(cateId))) return;
        }
        showPage(newItems, fail, pageNum, newPageCount);
    }

    private void requestEpisodes(int pageNum) {
        level = Level.EPISODES;
        showLoading("正在读取" + (albumName == null ? "单集" : albumName) + "…");
        // Site, album and origin are captured so onEpisodesLoaded can reject results for a book
        // the user has left.
        final AudioApi.Provider site = currentSite;
        final String targetAlbumId = albumId;
        final boolean targetFromFavs = openedFromFavs;
        new Thread(() -> loadEpisodes(site, targetAlbumId, pageNum, targetFromFavs)).start();
    }

    /** 后台读取一本书的单集列表 */
    private void loadEpisodes(AudioApi.Provider site, String targetAlbumId, int pageNum, boolean targetFromFavs) {
        List<ListItem> newItems = new ArrayList<>();
        int newPageCount = 1;
        String fail = null;
        try {
            // The album id goes through AudioApi.buildFileParam before being sent.
            JSONObject resp = AudioApi.callApi("album", site.name, "albumid", AudioApi.buildFileParam(targetAlbumId), "page", pageNum);
            JSONArray tracks = AudioApi.optTrackList(resp);
            newPageCount = AudioApi.getPageCount(resp);
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject o = tracks.optJSONObject(i); if (o == null) continue;
                ListItem entry = parseItem(o);
                // Only episode rows are kept from the album response.
                if (entry != null && entry.type == 4) newItems.add(entry);
            }
        } catch (Throwable t) {
            fail = t.getMessage() == null ? ("加载出错:" + t.getClass().getSimpleName()) : t.getMessage();
            MusicApi.reportDebug("audio_th_eps", t.toString());
        }
        final int fPageCount = newPageCount;
        final String fFail = fail;
        runOnUiThread(() -> onEpisodesLoaded(site, targetFromFavs, targetAlbumId, newItems, fFail, pageNum, fPageCount));
    }

    private void onEpisodesLoaded(AudioApi.Provider site, boolean targetFromFavs, String targetAlbumId, List<ListItem> newItems, String fail, int pageNum, int newPageCount) {
        loading = false;
        if (watchdog != null) handler.removeCallbacks(watchdog);
        // A result is shown only for the same site object, the same favourites origin and an equal
        // non-null album id.
        if (currentSite != site || openedFromFavs != targetFromFavs) return;
        if (!(targetAlbumId != null && targetAlbumId.equals(albumId))) return;
        showPage(newItems, fail, pageNum, newPageCount);
    }

    private void loadCates(AudioApi.Provider site) {
        List<ListItem> cateEntries = new ArrayList<>();
        String fail = null;
        try {
            JSONArray cates = AudioApi.optTrackList(AudioApi.callApi("cate", site.name));
            for (int i = 0; i < cates.length(); i++) {
                JSONObject o = cates.optJSONObject(i); if (o == null) continue;
                String rawCat = o.optString("cateId", "").trim(); if (rawCat.isEmpty()) continue;
                ListItem entry = new ListItem();
                // Categories are type 1 here because on the site home that type opens a category
                // through openCate, which also clears any search keyword.
                entry.type = 1; entry.cateId = rawCat;
                // A missing name gets the default, and a name that trims to blank gets it too.
                entry.label = o.optString("cateName", "未命名分类").trim();
                if (entry.label.isEmpty()) entry.label = "未命名分类";
                cateEntries.add(entry);
            }
        } catch (Throwable t) {
            fail = t.getMessage() == null ? ("加载出错:" + t.getClass().getSimpleName()) : t.getMessage();
            MusicApi.reportDebug("audio_th_cates", t.toString());
        }
        final String fFail = fail;
        runOnUiThread(() -> onCatesLoaded(site, cateEntries, fFail));
    }

    private void onCatesLoaded(AudioApi.Provider site, List<ListItem> cateEntries, String fail) {
        // The site must be the same object and the screen still on its home page, otherwise the
        // rows are discarded.
        if (currentSite != site || level != Level.SITE_HOME) return;  // 已切走
        if (!cateEntries.isEmpty()) {
            // Appended rather than replaced, so the search row added by showSiteHome stays first;
            // a failure with no rows is only logged and the list keeps just search.
            items.addAll(cateEntries);
            refreshList();
        } else if (fail != null) {
            MusicApi.reportDebug("audio_cate_empty", fail);
        }
    }

    private void showSiteHome() {
        // Any pending load is abandoned here, so its later result fails its staleness check and
        // the watchdog cannot fire.
        level = Level.SITE_HOME; loading = false;
        if (watchdog != null) handler.removeCallbacks(watchdog);
        items.clear();
        ListItem entry = new ListItem();
        entry.type = 0; entry.label = "搜索";
        items.add(entry);
        refreshList();
        titleView.setText(currentTitle());
        statusView.setVisibility(View.GONE);
        final AudioApi.Provider site = currentSite;
        // With no site, only the search row is shown and no categories are requested.
        if (site == null) return;
        new Thread(() -> loadCates(site)).start();
    }

    private void showPage(List<ListItem> newItems, String warn, int pageNum, int newPageCount) {
        loading = false;
        if (watchdog != null) handler.removeCallbacks(watchdog);
        currentPage = pageNum;
        // Counts of 0 or below from the response are treated as a single page.
        pageCount = Math.max(1, newPageCount);
        items.clear();
        items.addAll(newItems);
        // Result rows come first, then the previous-page row, then the next-page row. For example,
        // pageNum 2 with pageCount 5 adds "上一页（第1页）" and "下一页（第3页，共5页）".
        if (pageNum > 1) {
            ListItem page = new ListItem();
            page.type = 6; page.pageNum = pageNum - 1; page.label = "上一页（第" + page.pageNum + "页）";
            items.add(page);
        }
        // No next-page row is offered past page 200, whatever pageCount says.
        if (pageNum < pageCount && pageNum < 200) {
            ListItem page = new ListItem();
            page.type = 5; page.pageNum = pageNum + 1; page.label = "下一页（第" + page.pageNum + "页，共" + pageCount + "页）";
            items.add(page);
        }
        String statusText = warn == null ? "" : warn;
        // An empty page with no error gets a message chosen by level: episode lists suggest paid
        // content, other pages a generic notice.
        if (items.isEmpty() && statusText.isEmpty()) statusText = level == Level.EPISODES ? "这本书暂时没有可听的单集，可能是付费内容，退格换一本或换一站" : "这里暂时没有内容";
        if (!statusText.isEmpty()) ToastUtil.showToast(this, statusText);
        titleView.setText(buildTitle());

        // 上次听到：标注那一集，选中并朗读提醒
        int hintIdx = -1; String hint = null;
        if (level == Level.EPISODES && lastListened != null) {
            // Consumed immediately, so later pages of the same book show no hint.
            AudioProgressStore.AudioProgress lp = lastListened; lastListened = null;
            for (int i = 0; i < items.size(); i++) {
                ListItem it = items.get(i);
                // The first episode whose trackId equals the saved fileId gets the suffix added to
                // its label in items, which then shows on screen.
                if (it.type == 4 && lp.fileId.equals(it.trackId)) { it.label = it.label + "（上次听到）"; hintIdx = i; break; }
            }
            // The hint depends on whether the episode was found on this page and whether the saved
            // page is above 1.
            if (hintIdx >= 0) hint = "上次听到：" + lp.title + "，回车就从这集播";
            else if (lp.page > 1 && pageNum == 1) hint = "上次听到：" + lp.title + "（在第" + lp.page + "页附近），翻页找一下";
            else if (lp.page > 1) hint = "上次听到：" + lp.title + "，翻页找（上次听到）标注的那集";
            else hint = "上次听到：" + lp.title;
        } else if (level != Level.EPISODES) {
            // Leaving for a non-episode page drops any pending marker so it cannot attach to a
            // different book.
            lastListened = null;
        }
        MusicApi.reportDebug("audio_accept", "rows=" + items.size() + " err=" + statusText + " page=" + pageNum);
        // items itself is passed, so showItems redraws it without copying.
        showItems(items, statusText);
        if (hint != null) {
            // Selection is set after showItems because refreshList resets it to the top.
            if (hintIdx >= 0) listView.setSelection(hintIdx);
            listView.announceForAccessibility(hint);
            ToastUtil.showToast(this, hint);
        }
    }

    private String buildTitle() {
        // For example, album "某书" on page 2 of several pages gives "某书（第2页）"; a single page gives
        // just the name.
        if (level == Level.EPISODES) {
            String s = albumName == null ? "单集" : albumName;
            if (pageCount > 1) s += "（第" + currentPage + "页）";
            return s;
        }
        if (level == Level.BOOKS) {
            String s = keyword != null ? "搜索「" + keyword + "」" : (cateName == null ? "书目" : cateName);
            if (pageCount > 1) s += "（第" + currentPage + "页）";
            return s;
        }
        return currentTitle();
    }

    /**
     * Checked in priority order: fileId or songId makes an episode, albumId or bookId makes a
     * book, and cateId makes a category; an object with none returns null. For the two id checks,
     * the text "null" counts as missing.
     */
    private ListItem parseItem(JSONObject jo) {
        String rawFile = jo.optString("fileId", "").trim();
        if (rawFile.isEmpty()) rawFile = jo.optString("songId", "").trim();
        if (!rawFile.isEmpty() && !"null".equals(rawFile)) {
            ListItem entry = new ListItem();
            entry.type = 4; entry.trackId = rawFile;
            entry.trackName = AudioApi.extractFileName(jo);
            entry.label = entry.trackName;
            return entry;
        }
        String rawAlbum = jo.optString("albumId", "").trim();
        if (rawAlbum.isEmpty()) rawAlbum = jo.optString("bookId", "").trim();
        if (!rawAlbum.isEmpty() && !"null".equals(rawAlbum)) {
            ListItem entry = new ListItem();
            entry.type = 3; entry.albumId = rawAlbum;
            entry.label = AudioApi.buildAlbumTitle(jo);
            return entry;
        }
        String rawCat = jo.optString("cateId", "").trim();
        if (!rawCat.isEmpty()) {
            ListItem entry = new ListItem();
            entry.type = 2; entry.cateId = rawCat;
            entry.label = jo.optString("cateName", "未命名分类").trim();
            return entry;
        }
        return null;
    }

    /**
     * The more button hands itself to SleepTimer on each tap.
     */
    private void setupMoreButton() {
        ImageButton moreButton = findViewById(R.id.audio_more);
        moreButton.setOnClickListener(v -> onMoreClick(moreButton, v));
    }

    private void showSearchDialog() {
        EditText input = new EditText(this);
        input.setHint("输入书名关键字");
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(currentTitle() + " 搜索")
                .setView(input)
                .setPositiveButton("确定", (dialogInterface, which) -> onSearchConfirm(input, dialogInterface, which))
                .setNegativeButton("取消", null)
                .show();
        // Focus and the soft keyboard are requested after show(), so the dialog window exists for
        // getWindow.
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void onSearchConfirm(EditText input, DialogInterface di, int which) {
        // The keyword is trimmed; an empty one only shows a toast.
        String kw = input.getText().toString().trim();
        if (kw.isEmpty()) { ToastUtil.showToast(this, "没有输入关键字"); return; }
        startSearch(kw);
    }

    /**
     * Matches the provider's internal name, not its display name; returns null for null or unknown
     * keys.
     */
    private AudioApi.Provider findSiteByKey(String key) {
        if (key == null) return null;
        for (AudioApi.Provider p : AudioApi.providers) if (key.equals(p.name)) return p;
        return null;
    }

    private static String siteNameByKey(String key) {
        if (key == null) return "";
        // Returns the display name for a site name, or the key itself when no provider matches,
        // and "" for null.
        for (AudioApi.Provider p : AudioApi.providers) if (key.equals(p.name)) return p.displayName;
        return key;
    }

    /** 书籍收藏页 */
    private void showFavorites() {
        level = Level.FAVS; loading = false;
        if (watchdog != null) handler.removeCallbacks(watchdog);
        titleView.setText("书籍收藏");
        items.clear();
        // Each favourite becomes a book row labelled "title（site）", plus "，上次：" and the episode
        // title when saved progress exists; siteKey lets onEntryClick switch to that site.
        for (AudioFavorites.FavoriteItem f : AudioFavorites.getFavorites(this)) {
            ListItem entry = new ListItem();
            entry.type = 3;
            entry.albumId = f.albumId;
            entry.label = f.title + "（" + f.site + "）";
            AudioProgressStore.AudioProgress p = AudioProgressStore.getProgress(this, f.web, f.albumId);
            if (p != null && p.title != null && !p.title.isEmpty()) entry.label += "，上次：" + p.title;
            entry.siteKey = f.web;
            entry.siteName = f.site;
            items.add(entry);
        }
        refreshList();
        if (items.isEmpty()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("收藏夹是空的：长按一本书就能收进来");
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    // ---------- 收听记录 ----------

    /** 收听记录页：有书的记录按书聚合，没有书的单集原样单列。点单集播放，点书进单集列表，长按删除。 */
    private void showHistory() {
        level = Level.HISTORY; loading = false;
        if (watchdog != null) handler.removeCallbacks(watchdog);
        titleView.setText("收听记录");
        items.clear();
        List<AudioHistory.HistoryItem> histList = AudioHistory.getHistory(this);
        // 按 web+albumId 聚合书，每本书只显示一条；没有书的单集先收集、最后统一产出
        List<AudioHistory.HistoryItem> singles = new ArrayList<>();
        // The first record for each site and album wins, so a book row reflects whichever record
        // comes first in getHistory's order.
        List<String> seen = new ArrayList<>();
        for (AudioHistory.HistoryItem h : histList) {
            if (h.albumId != null && !h.albumId.trim().isEmpty()) {
                String k = h.web + "|" + h.albumId;  // 按 web+albumId 聚合：同书不同站不互覆盖
                if (seen.contains(k)) continue;
                seen.add(k);
                ListItem bookEntry = new ListItem();
                bookEntry.type = 3;
                bookEntry.albumId = h.albumId;
                // The book title falls back to the record's track title when albumTitle is null or
                // empty.
                bookEntry.albumTitle = (h.albumTitle != null && !h.albumTitle.isEmpty()) ? h.albumTitle : h.title;
                bookEntry.siteKey = h.web; bookEntry.siteName = h.siteName;
                String lastTitle = bookEntry.albumTitle;
                StringBuilder bookLabel = new StringBuilder(lastTitle);
                if (h.siteName != null && !h.siteName.isEmpty()) bookLabel.append("（").append(h.siteName).append("）");
                // 把这本书上次听到的单集补进标签（没有该书进度时沿用记录里的标题）
                AudioProgressStore.AudioProgress p = AudioProgressStore.getProgress(this, h.web, h.albumId);
                // Saved progress beats the record's own title for the "上次" part; if both are
                // empty, that part is left off.
                String lastTrackTitle = (p != null && p.title != null && !p.title.isEmpty()) ? p.title : h.title;
                if (lastTrackTitle != null && !lastTrackTitle.isEmpty()) bookLabel.append("，上次：").append(lastTrackTitle);
                bookEntry.label = bookLabel.toString();
                items.add(bookEntry);
            } else {
                singles.add(h);  // 无 albumId 的记录：原样单列
            }
        }
        // Records without a book come after all book rows, as type 8 rows that play directly. For
        // example, a title with album "书" and site "站" reads "title（书），站".
        for (AudioHistory.HistoryItem s : singles) {
            ListItem e = new ListItem();
            e.type = 8; e.trackId = s.fileId;
            e.trackName = s.title;
            e.label = s.title == null ? "" : s.title;
            e.siteKey = s.web; e.siteName = s.siteName;
            e.albumId = s.albumId; e.albumTitle = s.albumTitle;
            StringBuilder sb = new StringBuilder(e.label);
            if (s.albumTitle != null && !s.albumTitle.isEmpty()) sb.append("（").append(s.albumTitle).append("）");
            if (s.siteName != null && !s.siteName.isEmpty()) sb.append("，").append(s.siteName);
            e.label = sb.toString();
            items.add(e);
        }
        refreshList();
        if (items.isEmpty()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("收听记录还是空的：播过的单集都会记在这里");
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    /** 把当前单集列表排成播放列表，从点中的那集开始播，并记下进度 */
    private void playAlbumTracks(int position) {
        List<MusicPlayer.Track> playlist = new ArrayList<>();
        int startIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item.type == 4) {
                // startIndex counts only episode rows, so a tap maps to its playlist slot. For
                // example, with rows [epA, epB, epC, 上一页], position 2 gives startIndex 2. The
                // playlist covers only the episodes on this page.
                if (i == position) startIndex = playlist.size();
                playlist.add(new MusicPlayer.Track(currentSite.name, item.trackId, item.trackName, true, albumId, albumName));
            }
        }
        if (playlist.isEmpty()) return;
        ListItem picked = items.get(position);
        if (picked != null && picked.type == 4) {
            // currentPage is saved with the track so openAlbum can reopen this same page next
            // time.
            AudioProgressStore.saveProgress(this, currentSite.name, albumId, picked.trackId, picked.trackName, currentPage);
        }
        MusicPlayer.getInstance(this).setPlaylist(playlist, startIndex);
        statusView.setVisibility(View.GONE);
    }

    private void playSingleTrack(ListItem item) {
        // The current site is switched only when the key matches a provider, but the track keeps
        // the raw siteKey as its source either way.
        AudioApi.Provider site = findSiteByKey(item.siteKey);
        if (site != null) currentSite = site;
        List<MusicPlayer.Track> oneTrack = new ArrayList<>();
        oneTrack.add(new MusicPlayer.Track(item.siteKey, item.trackId, item.trackName, true, item.albumId, item.albumTitle));
        MusicPlayer.getInstance(this).setPlaylist(oneTrack, 0);
        statusView.setVisibility(View.GONE);
    }

    /** 从书籍收藏里移除这本书后刷新 */
    private void removeFavorite(ListItem item, DialogInterface di, int w) {
        AudioFavorites.removeFavorite(this, item.siteKey, item.albumId);
        ToastUtil.showToast(this, "已移除收藏");
        showFavorites();
    }

    /** 删除收听记录里的单集后刷新收听记录 */
    private void deleteHistoryTrack(ListItem item, DialogInterface di, int w) {
        AudioHistory.removeHistoryItem(this, item.siteKey, item.trackId);
        ToastUtil.showToast(this, "已删除");
        showHistory();
    }

    /** 删除收听记录里的整书后刷新收听记录 */
    private void deleteHistoryAlbum(ListItem item, DialogInterface di, int w) {
        AudioHistory.removeAlbumHistory(this, item.siteKey, item.albumId);
        ToastUtil.showToast(this, "已删除");
        showHistory();
    }

    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false while loading or out of range leaves the long press unhandled; each
        // branch below returns true once it acts.
        if (loading || position < 0 || position >= items.size()) return false;
        ListItem item = items.get(position);
        // 书籍收藏里的书：确认后移除
        if (level == Level.FAVS && item.type == 3) {
            new AlertDialog.Builder(this)
                    .setTitle("取消收藏")
                    .setMessage("把「" + item.label + "」从收藏里移除？")
                    .setPositiveButton("移除", (d, w) -> removeFavorite(item, d, w))
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        }
        // 收听记录里的单集：确认后删除
        if (level == Level.HISTORY && item.type == 8 && item.trackId != null) {
            new AlertDialog.Builder(this)
                    .setTitle("删除收听记录")
                    .setMessage("把「" + item.label + "」从收听记录里删掉？")
                    .setPositiveButton("删除", (d, w) -> deleteHistoryTrack(item, d, w))
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        }
        if (level == Level.HISTORY && item.type == 3 && item.albumId != null) {
            new AlertDialog.Builder(this)
                    .setTitle("删除收听记录")
                    .setMessage("把「" + item.albumTitle + "」的整本收听记录删掉？")
                    .setPositiveButton("删除", (d, w) -> deleteHistoryAlbum(item, d, w))
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        }
        // 书目长按：收藏/取消收藏
        if (level == Level.BOOKS && item.type == 3 && currentSite != null) {
            // Long-pressing a book in the list toggles its favourite at once, without a dialog,
            // using the row label as the stored title.
            boolean nowFav = AudioFavorites.toggleFavorite(this, currentSite.name, currentSite.displayName, item.albumId, item.label);
            ToastUtil.showToast(this, nowFav ? "已收藏这本书" : "已取消收藏");
            return true;
        }
        return false;
    }
}
