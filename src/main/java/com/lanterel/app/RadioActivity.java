/*
 * Browses a tree of radio categories and stations and hands the chosen station to the shared
 * MusicPlayer. List loads and stream lookups run on plain threads and post their results back to
 * the main thread. A list result is dropped unless navStack still equals the snapshot taken when
 * its load began. A 25-second watchdog on mainHandler ends the loading state if a list load gives
 * no result. navStack holds only category levels, entries holds the rows now shown, and recordMode
 * swaps the list for saved listening history. A failed start gets one automatic retry, found again
 * by station name, before an error is shown.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class RadioActivity extends AppCompatActivity {

    private TextView titleView, statusView, nowPlayingView, progressView;
    private SeekBar progressBar;
    private ListView listView;

    /**
     * Cleared in onDestroy; player callbacks, ticker ticks and background result handlers check it
     * first so they do not touch the views of a destroyed activity.
     */
    private volatile boolean active = true;
    /**
     * While true, the ticker still polls the player but leaves the progress bar and text
     * untouched.
     */
    private volatile boolean suppressProgress = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 导航栈：只记分类层
    private final List<RadioSourceLoader.StationEntry> navStack = new ArrayList<>();
    // 当前列表渲染的条目
    private final List<ListRow> entries = new ArrayList<>();
    // 列表行：条目（分类或可播）或"收听记录"入口
    private static class ListRow {
        /**
         * Rows of type 2 carry a null station, so the handlers check type before using station.
         */
        int type; // 0=条目 2=收听记录入口
        String label;
        RadioSourceLoader.StationEntry station;
    }
    /**
     * True while a list load or a stream lookup is pending; entry clicks are refused while it is
     * set, and the finish handlers and the watchdog clear it.
     */
    private volatile boolean loading = false;
    /**
     * The one pending watchdog; showLoading replaces it, and the finish paths and showRecords
     * remove it.
     */
    private Runnable timeoutTask;
    /**
     * True while the history list is shown; back then returns to the root categories instead of
     * popping navStack, and long-press delete works only here.
     */
    private boolean recordMode = false;

    /**
     * Name of the station last started; retries look the row up again by this name, so a retry
     * works only while that station is still in entries.
     */
    private volatile String currentStation = null;
    /**
     * Allows one automatic retry per start: startPlayback sets it to isRetry, the first failure
     * sets it true and schedules a retry, and a playing status clears it.
     */
    private volatile boolean retried = false;
    /**
     * Stream URL index for single-station play; each retry moves to the next URL and wraps, e.g.
     * with 3 URLs it goes 0, 1, 2, 0.
     */
    private volatile int sourceIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.resourceIdSmallD);

        titleView = findViewById(ResourceIds.resourceId2131363675);
        statusView = findViewById(ResourceIds.resourceId2131363580);
        nowPlayingView = findViewById(ResourceIds.resourceId2131363613);
        progressView = findViewById(ResourceIds.resourceId2131363673);
        progressBar = findViewById(ResourceIds.resourceId2131363257);
        listView = findViewById(ResourceIds.resourceId2131362754);

        findViewById(ResourceIds.resourceId2131361924).setOnClickListener(this::onBackClick);
        listView.setOnItemClickListener(this::onEntryClick);
        listView.setOnItemLongClickListener(this::onEntryLongClick);
        View hp = findViewById(ResourceIds.resourceId2131361970);
        // The null check keeps this working when the layout has no such view.
        if (hp != null) hp.setVisibility(View.GONE);

        setupPlayer();
        titleView.setText("广播世界");
        loadCategories();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // active goes false before the handler is cleared, so a ticker or retry that is already
        // running stops; removeCallbacksAndMessages(null) drops every pending tick, retry and
        // watchdog, and clearing the listener stops the shared player calling back into this
        // activity.
        active = false;
        mainHandler.removeCallbacksAndMessages(null);
        MusicPlayer.getInstance(this).setListener(null);
    }

    @Override
    public void onBackPressed() {
        // History mode exits to the root first; with an empty stack the activity closes as usual;
        // otherwise one category level is popped.
        if (recordMode) {
            recordMode = false;
            loadCategories();
        } else if (navStack.isEmpty()) {
            super.onBackPressed();
        } else {
            goBackInNav();
        }
    }

    // ==================== 后退（只看导航栈）====================

    private void goBackInNav() {
        if (recordMode) {
            recordMode = false;
            loadCategories();
            return;
        }
        // Pops the current level and reloads the new top with pushCategory false, so it is not
        // pushed again. Example: stack [A, B] becomes [A] and A's children are reloaded.
        if (!navStack.isEmpty()) navStack.remove(navStack.size() - 1);
        if (navStack.isEmpty()) {
            titleView.setText("广播世界");
            loadCategories();
        } else {
            openCategory(navStack.get(navStack.size() - 1), false);
        }
    }

    // ==================== 播放器 ====================

    private void setupPlayer() {
        // The player is a shared instance; setting this listener replaces whichever listener it
        // had before.
        MusicPlayer player = MusicPlayer.getInstance(this);
        // UI 回调都受 active 门控
        player.setListener(new MusicPlayer.PlayerListener() {
            @Override
            public void onPlayStatus(String name, boolean playing) {
                if (!active) return;
                nowPlayingView.setText(name);
                updatePlayIcon(playing);
                if (playing) retried = false; // 起播成功，清重试标记
            }
            @Override
            public void onStatus(String msg) {
                if (!active) return;
                // 首次异常：自动再试一次，不闪错误 UI；二次失败才提示
                if (currentStation != null && !retried) {
                    retried = true;
                    MusicApi.reportDebug("radio_retry", currentStation);
                    // The retry goes through mainHandler so that onDestroy's
                    // removeCallbacksAndMessages cancels it.
                    mainHandler.postDelayed(() -> retryFromTimer(), 900);
                    return;
                }
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(msg);
                ToastUtil.showToast(RadioActivity.this, msg);
            }
        });

        findViewById(ResourceIds.resourceId2131362080).setOnClickListener(v -> player.togglePlay());
        findViewById(ResourceIds.resourceId2131362067).setOnClickListener(v -> player.playNext());
        findViewById(ResourceIds.resourceId2131362023).setOnClickListener(v -> player.playPrevious());
        findViewById(ResourceIds.resourceId2131362009).setOnClickListener(v -> player.stop());

        ImageButton loopBtn = findViewById(ResourceIds.resourceId2131361993);
        // Restores the loop mode saved under the radio key, falling back to 0, before the icon is
        // drawn from it.
        player.loadLoopMode("radio", 0);
        updateLoopIcon(loopBtn, player.getLoopMode());
        loopBtn.setOnClickListener(v -> cycleLoopMode(player, loopBtn, v));
        updatePlayIcon(player.isPlaying());

        ImageButton sleepBtn = findViewById(ResourceIds.resourceId2131362079);
        sleepBtn.setOnClickListener(v -> showSleepMenu(sleepBtn, v));

        // Polls the player every 500 ms for position and duration. A duration of zero or less
        // resets the bar and blanks the text.
        Runnable progressTicker = new Runnable() {
            @Override public void run() {
                if (!active) return;
                player.queryProgress((pos, dur) -> {
                    if (!active || suppressProgress) return;
                    if (dur > 0) {
                        progressBar.setMax(dur);
                        progressBar.setProgress(pos);
                        progressView.setText(MusicPlayer.formatTime(pos) + " / " + MusicPlayer.formatTime(dur));
                    } else {
                        progressBar.setProgress(0);
                        progressView.setText("");
                    }
                });
                // Reposts itself without waiting for the query to answer; the chain ends only when
                // active is false or onDestroy removes it.
                mainHandler.postDelayed(this, 500);
            }
        };
        mainHandler.post(progressTicker);
    }

    private void updatePlayIcon(boolean playing) {
        ImageButton btn = findViewById(ResourceIds.resourceId2131362080);
        btn.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        btn.setContentDescription(playing ? "暂停" : "继续播放");
    }

    // ==================== 列表 ====================

    private void refreshList() {
        List<String> labels = new ArrayList<>();
        for (ListRow r : entries) labels.add(r.label);
        // A fresh adapter built from the labels in entries order, so a list position maps straight
        // to the entries index the click handlers use.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setSelection(0);
        listView.announceForAccessibility("已加载" + labels.size() + "项");
    }

    private void updateLoopIcon(ImageButton btn, int mode) {
        btn.setImageResource(R.drawable.ic_loop);
        btn.setContentDescription("循环模式：" + MusicPlayer.loopModeName(mode));
    }

    private void cycleLoopMode(MusicPlayer player, ImageButton btn, View anchor) {
        // The new mode is saved under the radio key at once, so the next loadLoopMode restores it.
        int mode = player.cycleLoopMode();
        player.saveLoopMode("radio");
        updateLoopIcon(btn, mode);
        ToastUtil.showToast(this, "循环模式：" + MusicPlayer.loopModeName(mode));
    }

    private void showSleepMenu(ImageButton btn, View anchor) { SleepTimer.toggleTimer(this, btn); }

    /**
     * Redraws the list from entries, then shows msg in the status line, or hides the line when msg
     * is null or empty.
     */
    private void updateEmptyState(String msg) {
        refreshList();
        if (msg != null && !msg.isEmpty()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(msg);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    // ---------- 列表点击 ----------

    private void onBackClick(View v) { goBackInNav(); }

    private void onEntryClick(AdapterView<?> parent, View view, int position, long id) {
        // Refused while a load or stream lookup is pending, because entries may be replaced when
        // it finishes.
        if (loading) { ToastUtil.showToast(this, "正在读取，请稍等"); return; }
        // After the watchdog clears entries, the placeholder row at position 0 is still on screen,
        // and this check ignores clicks on it.
        if (position < 0 || position >= entries.size()) return;
        ListRow row = entries.get(position);
        if (row.type == 2) { showRecords(); return; } // "收听记录"入口
        if (row.type == 0 && row.station != null) {
            playEntry(row.station, position);
        }
    }

    private boolean onEntryLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only history rows can be deleted; returning false leaves the long press unconsumed.
        if (!recordMode || position < 0 || position >= entries.size()) return false;
        ListRow row = entries.get(position);
        if (row.type != 0 || row.station == null) return false;
        new AlertDialog.Builder(this)
                .setTitle("删除收听记录")
                .setMessage("把「" + row.station.name + "」从收听记录里删掉？")
                .setPositiveButton("删除", (d, w) -> {
                    RadioHistory.removeItem(this, row.station.name);
                    ToastUtil.showToast(this, "已删除");
                    // Reloads history from storage, so the deleted row disappears and list
                    // positions stay aligned with entries.
                    showRecords();
                })
                .setNegativeButton("取消", null)
                .show();
        return true;
    }

    // ==================== 加载 ====================

    // ---------- 播放 ----------

    private void playFromList(int position) {
        startPlayback(position, false);
    }

    // 按名字在当前列表里找回正在播的台并重试
    private void retryFromTimer() {
        if (!active || currentStation == null) return;
        for (int i = 0; i < entries.size(); i++) {
            ListRow row = entries.get(i);
            // Only playable rows with the same name match, and the first match wins, so with
            // duplicate names the earlier row is retried.
            if (row.type == 0 && row.station != null && row.station.isStation() && currentStation.equals(row.station.name)) {
                startPlayback(i, true);
                return;
            }
        }
        // After the user has moved to another list the station is gone from entries, and the miss
        // is only reported.
        MusicApi.reportDebug("radio_retry_miss", currentStation);
    }

    private void startPlayback(int position, boolean isRetry) {
        // Callers pass a position already checked against entries.
        RadioSourceLoader.StationEntry entry = entries.get(position).station;
        currentStation = entry.name;
        retried = isRetry; // 重试本身失败直接提示，不再循环自救
        // Blocks clicks until playbackReady clears it.
        loading = true;
        // 回听节目单：后台拼出整表播单，一选即「从本期起自动播完」
        final boolean playAll = !recordMode && "programs".equals(entry.originKind);
        // The worker gets its own copy of the rows, since the list may change on this thread.
        final List<ListRow> rows = new ArrayList<>(entries);
        // resolvePlayback runs on its own thread and hands its result to playbackReady through
        // runOnUiThread.
        new Thread(() -> resolvePlayback(playAll, entry, isRetry, rows)).start();
    }

    /**
     * In playAll mode each playable row is resolved in list order into one playlist, each row
     * using its first URL. startIndex is the chosen entry's place among the rows that resolved.
     * Example: rows [A, B, C] with B chosen and A unresolved gives tracks [B, C] and startIndex 0.
     * Other rows that fail are skipped; only the chosen row's failure sets err.
     */
    private void resolvePlayback(boolean playAll, RadioSourceLoader.StationEntry entry, boolean isRetry, List<ListRow> rows) {
        List<MusicPlayer.Track> tracks = new ArrayList<>();
        int startIndex = 0;
        String err = null;
        try {
            if (playAll) {
                for (int i = 0; i < rows.size(); i++) {
                    ListRow r = rows.get(i);
                    if (r.type != 0 || !r.station.isStation()) continue;
                    List<String> urls = RadioSourceLoader.resolveStations(r.station);
                    if (!urls.isEmpty()) {
                        // An identity check is enough because rows is a copy of entries holding
                        // the same StationEntry objects.
                        if (r.station == entry) startIndex = tracks.size();
                        tracks.add(new MusicPlayer.Track("radio", r.station.name, r.station.name, false, null, null, urls.get(0)));
                    } else if (r.station == entry) {
                        err = "这个台暂时取不到可用音源，请换一个台";
                    }
                }
            } else {
                List<String> urls = RadioSourceLoader.resolveStations(entry);
                if (urls.isEmpty()) { err = "这个台暂时取不到可用音源，请换一个台"; }
                else {
                    // 换线：重试时换下一条线路，否则用第一条
                    sourceIndex = isRetry ? (sourceIndex + 1) % urls.size() : 0;
                    MusicApi.reportDebug("radio_url_pick", entry.name + "#" + sourceIndex + "/" + urls.size());
                    tracks.add(new MusicPlayer.Track("radio", entry.name, entry.name, false, null, null, urls.get(sourceIndex)));
                }
            }
        } catch (Throwable t) { err = t.getMessage() == null ? "取音源失败" : t.getMessage(); MusicApi.reportDebug("radio_play", t.toString()); }
        final String ferr = err;
        final List<MusicPlayer.Track> fTracks = tracks;
        final int fStart = startIndex;
        runOnUiThread(() -> playbackReady(ferr, fTracks, entry, fStart));
    }

    /**
     * Runs on the main thread. loading and the watchdog are cleared before the active check.
     */
    private void playbackReady(String err, List<MusicPlayer.Track> tracks, RadioSourceLoader.StationEntry entry, int startIndex) {
        loading = false;
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
        if (!active) return;
        if (err != null && !err.isEmpty()) {
            // 取音源失败：先自动重试一次
            if (currentStation != null && !retried) {
                retried = true;
                MusicApi.reportDebug("radio_src_retry", currentStation + "|" + err);
                mainHandler.postDelayed(() -> retryPlayback(), 900);
                return;
            }
            ToastUtil.showToast(this, err);
            return;
        }
        if (tracks.isEmpty()) { ToastUtil.showToast(this, "这一层没有可播的内容"); return; }
        // Saved only once URLs have resolved, so failed stations are not recorded; in playAll mode
        // only the chosen entry is saved.
        RadioHistory.saveItem(this, entry.name, entry.provider, entry.live, entry.originKind, entry.originUrl, entry.urls);
        // The player starts at startIndex, so in playAll mode it can go on to the rows after the
        // chosen one.
        MusicPlayer.getInstance(this).setPlaylist(tracks, startIndex);
        statusView.setVisibility(View.GONE);
    }

    private void retryPlayback() { retryFromTimer(); }

    private void onLoadTimeout(String loadingText) {
        // This does nothing if the load already finished. It clears the flag and the stale rows
        // and shows a toast; the background thread keeps running.
        if (!active || !loading) return;
        loading = false;
        entries.clear();
        MusicApi.reportDebug("radio_watchdog", "fired msg=" + loadingText);
        ToastUtil.showToast(this, "读取超时，请检查网络后重试");
    }

    /**
     * Drops a result if the user has navigated since the load began: a root load started with []
     * is ignored once category [A] is open. loading and the watchdog are cleared even for a
     * dropped result.
     */
    private void finishWorldLoad(List<RadioSourceLoader.StationEntry> rows, String err, List<RadioSourceLoader.StationEntry> expectedStack) {
        loading = false;
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
        if (!active || !expectedStack.equals(navStack)) return;
        showEntries(rows, err);
    }

    /**
     * Fetches the root entries. On failure rows stay empty and err holds the exception message, or
     * its class name when the message is null.
     */
    private void loadWorldInBackground(List<RadioSourceLoader.StationEntry> expectedStack) {
        List<RadioSourceLoader.StationEntry> rows = new ArrayList<>();
        String err = null;
        try { rows = RadioSourceLoader.getDefaultEntries(); } catch (Throwable t) {
            err = t.getMessage() == null ? "加载出错:" + t.getClass().getSimpleName() : t.getMessage();
            MusicApi.reportDebug("radio_world", t.toString());
        }
        final List<RadioSourceLoader.StationEntry> fRows = rows;
        final String fErr = err;
        runOnUiThread(() -> finishWorldLoad(fRows, fErr, expectedStack));
    }

    /**
     * Handles category loads the same way finishWorldLoad handles root loads, including the stack
     * check.
     */
    private void finishNavLoad(List<RadioSourceLoader.StationEntry> rows, String err, List<RadioSourceLoader.StationEntry> expectedStack) {
        loading = false;
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
        if (!active || !expectedStack.equals(navStack)) return;
        showEntries(rows, err);
    }

    private void loadCategories() {
        // Clears the stack before the snapshot, so the expected stack for a root load is empty.
        navStack.clear();
        showLoading("正在读取广播分类…");
        final List<RadioSourceLoader.StationEntry> expectedStack = copyNav();
        new Thread(() -> loadWorldInBackground(expectedStack)).start();
    }

    /**
     * Loads one category's children off the main thread, with the same error handling as
     * loadWorldInBackground.
     */
    private void loadChildrenInBackground(RadioSourceLoader.StationEntry category, List<RadioSourceLoader.StationEntry> expectedStack) {
        List<RadioSourceLoader.StationEntry> rows = new ArrayList<>();
        String err = null;
        try { rows = RadioSourceLoader.loadEntries(category); } catch (Throwable t) {
            err = t.getMessage() == null ? "加载出错:" + t.getClass().getSimpleName() : t.getMessage();
            MusicApi.reportDebug("radio_load", t.toString());
        }
        final List<RadioSourceLoader.StationEntry> fRows = rows;
        final String fErr = err;
        runOnUiThread(() -> finishNavLoad(fRows, fErr, expectedStack));
    }

    // 渲染：rows 既是分类(下钻)也是可播(回听节目单)；此层是根 → 置顶"收听记录"
    private void showEntries(List<RadioSourceLoader.StationEntry> rows, String err) {
        entries.clear();
        for (RadioSourceLoader.StationEntry e : rows) {
            ListRow row = new ListRow();
            row.type = 0; // 分类与可播同列，点击统一处理
            row.station = e;
            row.label = e.name;
            entries.add(row);
        }
        // 根层才置顶"收听记录"
        if (navStack.isEmpty()) {
            ListRow rec = new ListRow();
            rec.type = 2;
            rec.label = "收听记录";
            // Inserted at index 0, so at the root each entry's list position is one more than its
            // index in rows.
            entries.add(0, rec);
        }
        String msg = err != null ? err : "";
        // At the root the history row keeps entries non-empty, so this hint only appears inside a
        // category.
        if (entries.isEmpty() && msg.isEmpty()) msg = "这里暂时没有可用内容，退格换一个分类";
        if (!msg.isEmpty()) ToastUtil.showToast(this, msg);
        titleView.setText(currentTitle());
        updateEmptyState(msg);
    }

    // 点击任一行：可播条目当场起播，否则下钻
    private void playEntry(RadioSourceLoader.StationEntry entry, int position) {
        if (entry.isStation()) {
            playFromList(position);
            return;
        }
        // Entries that are not playable are treated as categories and pushed onto navStack.
        openCategory(entry, true);
    }

    /**
     * pushCategory is false when going back, where the category is already on top of the stack.
     */
    private void openCategory(RadioSourceLoader.StationEntry category, boolean pushCategory) {
        if (pushCategory) navStack.add(category);
        showLoading("正在读取" + category.name + "…");
        final List<RadioSourceLoader.StationEntry> expectedStack = copyNav();
        new Thread(() -> loadChildrenInBackground(category, expectedStack)).start();
    }

    /**
     * The snapshot lets a finished background load check whether navigation changed meanwhile.
     */
    private List<RadioSourceLoader.StationEntry> copyNav() { return new ArrayList<>(navStack); }

    // ---------- UI ----------

    private String currentTitle() {
        return navStack.isEmpty() ? "广播世界" : navStack.get(navStack.size() - 1).name;
    }

    private void showRecords() {
        // Switching to history clears loading, navStack and the watchdog without waiting for any
        // load in progress.
        recordMode = true;
        navStack.clear();
        loading = false;
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
        titleView.setText("收听记录");
        entries.clear();
        for (RadioHistory.HistoryItem hItem : RadioHistory.loadItems(this)) {
            // History items are rebuilt as StationEntry objects, so clicks go through the same
            // playEntry path as browsed stations.
            RadioSourceLoader.StationEntry e = new RadioSourceLoader.StationEntry("station", hItem.title, "", hItem.provider, hItem.live, hItem.originKind, hItem.originUrl, hItem.urls);
            ListRow row = new ListRow();
            row.type = 0;
            row.station = e;
            // Items that are not live get a suffix marking them as replay.
            row.label = hItem.live ? hItem.title : hItem.title + "（回听）";
            entries.add(row);
        }
        String msg = entries.isEmpty() ? "收听记录还是空的：播过的电台和回听节目都会记在这里" : "";
        if (!msg.isEmpty()) ToastUtil.showToast(this, msg);
        updateEmptyState(msg);
    }

    /**
     * Shows msg in the status line and as a single placeholder row, then arms a 25-second
     * watchdog, replacing any earlier one, that calls onLoadTimeout with the same message.
     */
    private void showLoading(String msg) {
        loading = true;
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(msg);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{msg}));
        listView.announceForAccessibility(msg);
        // 看门狗：25 秒没有结果就结束读取状态并提示超时
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
        timeoutTask = () -> onLoadTimeout(msg);
        mainHandler.postDelayed(timeoutTask, 25000);
    }
}
