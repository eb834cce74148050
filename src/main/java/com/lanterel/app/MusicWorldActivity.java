/*
 * Drives a music browser screen: a home list of favourites, history, the local library and one row
 * per MusicApi platform, then for each platform a category, subcategory, book and song hierarchy
 * fetched page by page. Each remote load calls showBusy, copies the current selection into final
 * locals, runs the request on a new thread and posts the result to a UI-thread callback. That
 * callback drops the result if the site, category, book or keyword has changed since. The shared
 * items list mirrors the ListView rows by position, level records which screen is shown, and
 * loading blocks taps until a callback or the 25-second watchdog clears it. Tapping a track hands
 * all track rows to the MusicPlayer singleton, whose listener and 500 ms progress polling keep the
 * controls current.
 */
package com.lanterel.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicWorldActivity extends AppCompatActivity {

    /**
     * Row kinds stored in ListItem.kind; activateItem and onItemLongClick switch on them, and
     * startPlayback treats only KIND_SONG and KIND_LOCAL_TRACK rows as tracks.
     */
    private static final int KIND_SEARCH = 0;
    private static final int KIND_CATE = 1;
    private static final int KIND_SUBCATE = 2;
    private static final int KIND_BOOK = 3;
    private static final int KIND_SONG = 4;
    private static final int KIND_NEXT_PAGE = 5;
    private static final int KIND_PREV_PAGE = 6;
    private static final int KIND_FAVS = 7;
    private static final int KIND_HIST = 8;
    private static final int KIND_LOCAL = 9;
    private static final int KIND_SCAN_LOCAL = 10;
    private static final int KIND_LOCAL_TRACK = 11;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the audio permission
     * prompt started by requestLocalScan.
     */
    private static final int REQ_SCAN_AUDIO = 4201;
    /**
     * Watchdog delay armed by showBusy: after 25,000 ms a load that has not called back stops
     * blocking taps.
     */
    private static final long LOAD_TIMEOUT_MS = 25000L;
    /**
     * Scope passed to both loadLoopMode and saveLoopMode, so this screen reads and writes its loop
     * mode under the same key.
     */
    private static final String SCOPE_MUSIC = "music";

    private TextView titleView;
    private TextView hintView;
    private TextView statusView;
    private TextView timeView;
    private ImageButton favButton;
    private ListView listView;
    private SeekBar seekBar;
    /**
     * Main-looper handler shared by the load watchdog and the 500 ms progress poll; onDestroy
     * removes both with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Data behind the visible rows, index for index: refreshList builds one adapter title per
     * entry, so click positions index straight into this list.
     */
    private final List<ListItem> items = new ArrayList<>();

    /**
     * Current screen; goBack, startPlayback, activateItem, onItemLongClick and currentTitle all
     * branch on it.
     */
    private Level level = Level.HOME;
    /**
     * Platform chosen on the home screen, null at HOME; background loads capture it, and callbacks
     * compare by reference to drop results for a site the user has since left.
     */
    private MusicApi.Platform site;
    private String cateId;
    private String cateName;
    private String bookId;
    private String bookName;
    /**
     * Non-null only for search results; it makes fetchSongs search instead of listing a book, and
     * it sends goBack to the site home.
     */
    private String keyword;
    /**
     * page is the page on screen and pageCount its total, never below 1; showBookPage sets both
     * before it builds the paging rows.
     */
    private int page = 1;
    private int pageCount = 1;
    /**
     * Set by showBusy or startLocalScan and cleared by a load callback, the watchdog or opening a
     * local screen; item clicks and long presses are refused while it is true.
     */
    private boolean loading = false;
    /**
     * active turns false in onDestroy and stops the progress poll and late scan callbacks; seeking
     * stays true while the user drags the seek bar, so polled progress does not move the thumb
     * under the finger.
     */
    private volatile boolean active = true;
    private volatile boolean seeking = false;
    /**
     * Pending watchdog from the latest showBusy, kept so it can be cancelled when a page is shown
     * or a local screen opens.
     */
    private Runnable timeoutTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        titleView = findViewById(R.id.titleText);
        hintView = findViewById(R.id.hintText);
        statusView = findViewById(R.id.statusText);
        timeView = findViewById(R.id.timeText);
        seekBar = findViewById(R.id.seekBar);
        listView = findViewById(R.id.songList);

        // Both the on-screen back button and the system back key end in goBack, except that at
        // HOME the system key goes through onBackPressed instead.
        findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        listView.setOnItemClickListener(this::onItemClick);
        listView.setOnItemLongClickListener(this::onItemLongClick);

        // bindControls assigns favButton before the player listener below can call
        // updateFavButton.
        bindControls();
        // Installs the seek bar listener and starts the self-reposting progress poll.
        startSeekBarUpdates();

        // The player is a shared instance and this listener is replaced with null in onDestroy.
        // onStatus shows messages in the hint line and as a toast; onPlayStatus refreshes the
        // status text, the play icon and the favourite icon.
        MusicPlayer.getInstance(this).setListener(new MusicPlayer.PlayerListener() {
            @Override
            public void onStatus(String message) {
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(message);
                ToastUtil.showToast(MusicWorldActivity.this, message);
            }

            @Override
            public void onPlayStatus(String message, boolean playing) {
                statusView.setText(message);
                updatePlayButton(playing);
                updateFavButton();
            }
        });
        // Brings the play icon in line with whatever the player is already doing when the screen
        // opens.
        updatePlayButton(MusicPlayer.getInstance(this).isPlaying());

        titleView.setText("音乐世界12");
        showHome();
        MusicApi.reportDebug("create", "build8 enter");
        // Cache trimming runs off the UI thread.
        new Thread(this::prepareSites).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so any runnable or scan callback that still runs sees the activity as gone
        // and returns early.
        active = false;
        handler.removeCallbacksAndMessages(null);
        MusicPlayer.getInstance(this).setListener(null);
    }

    /**
     * Runs on a background thread and passes a cache limit of 512 * 1024 * 1024 = 536,870,912
     * bytes.
     */
    private void prepareSites() {
        MusicApi.trimCache(this, 512L * 1024 * 1024);
    }

    /**
     * Enters a platform's top level; keyword is cleared so later song loads and goBack are not
     * treated as a search.
     */
    private void goSiteHome() {
        level = Level.SITE_HOME;
        keyword = null;
        titleView.setText(currentSiteName());
        loadSites();
    }

    /**
     * Builds the home rows synchronously: three fixed rows, then one KIND_CATE row per platform
     * that carries only its label, which activateItem matches back to the platform.
     */
    private void showHome() {
        items.clear();
        ListItem favs = new ListItem();
        favs.kind = KIND_FAVS;
        favs.title = "歌曲收藏";
        items.add(favs);

        ListItem hist = new ListItem();
        hist.kind = KIND_HIST;
        hist.title = "收听历史";
        items.add(hist);

        ListItem local = new ListItem();
        local.kind = KIND_LOCAL;
        local.title = "本地音乐";
        items.add(local);
        for (MusicApi.Platform platform : MusicApi.platforms) {
            ListItem item = new ListItem();
            item.kind = KIND_CATE;
            item.title = platform.label;
            items.add(item);
        }
        refreshList();
    }

    /**
     * The site is copied into a final local before the thread starts, so onHomeLoaded can tell
     * whether the user switched site in the meantime.
     */
    private void loadSites() {
        showBusy("正在读取" + currentSiteName() + "…");
        final MusicApi.Platform selectedSite = site;
        new Thread(() -> fetchHome(selectedSite)).start();
    }

    /**
     * Runs on a worker thread and touches no views: it builds a private snapshot and hands it to
     * onHomeLoaded through runOnUiThread. Entries that are not objects or have a blank cateId are
     * skipped, and a blank name becomes the placeholder title.
     */
    private void fetchHome(final MusicApi.Platform selectedSite) {
        List<ListItem> snapshot = new ArrayList<>();
        String error = null;
        try {
            ListItem search = new ListItem();
            search.kind = KIND_SEARCH;
            search.title = "搜索";
            snapshot.add(search);

            JSONArray cates = MusicApi.getSongList(MusicApi.callApi("cate", selectedSite.key));
            for (int i = 0; i < cates.length(); i++) {
                JSONObject cate = cates.optJSONObject(i);
                if (cate == null) {
                    continue;
                }
                String id = cate.optString("cateId", "").trim();
                if (id.isEmpty()) {
                    continue;
                }
                ListItem item = new ListItem();
                item.kind = KIND_CATE;
                item.cateId = id;
                item.title = cate.optString("cateName", "未命名分类").trim();
                if (item.title.isEmpty()) item.title = "未命名分类";
                snapshot.add(item);
            }
        } catch (Throwable e) {
            // An exception without a message is reported by its class name, for example the prefix
            // followed by NullPointerException. Rows gathered before the failure, at least the
            // search row, are still delivered.
            error = e.getMessage() == null ? "加载出错:" + e.getClass().getSimpleName() : e.getMessage();
            MusicApi.reportDebug("th_home", e.toString());
        }
        final String finalError = error;
        runOnUiThread(() -> onHomeLoaded(selectedSite, snapshot, finalError));
    }

    private void onHomeLoaded(final MusicApi.Platform selectedSite, List<ListItem> snapshot, String error) {
        // Clearing loading also disarms the pending watchdog, because onLoadTimeout returns while
        // loading is false.
        loading = false;
        MusicApi.reportDebug("cb_home", "siteMatch=" + (site == selectedSite)
                + " rows=" + snapshot.size() + " err=" + error);
        // Reference comparison: the result belongs to the platform captured in loadSites and is
        // dropped if the user has since picked another site or gone back home.
        if (site != selectedSite) {
            return;
        }
        String message = error == null ? "" : error;
        // Only the search entry means the site returned no categories
        if (error == null && snapshot.size() <= 1) {
            message = "这里暂时没有内容";
        }
        // showItems copies the snapshot into items and shows the message in the hint line; an
        // empty message hides the hint.
        showItems(snapshot, message);
        if (!message.isEmpty()) {
            ToastUtil.showToast(this, message);
        }
    }

    private void selectSite(MusicApi.Platform selected) {
        site = selected;
        goSiteHome();
    }

    /**
     * Book pages always come from the current cateId, and level switches to BOOKS at once, before
     * any result arrives.
     */
    private void loadBooks(final int targetPage) {
        level = Level.BOOKS;
        showBusy("正在读取" + (cateName == null ? "列表" : cateName) + "…");
        final MusicApi.Platform selectedSite = site;
        final String selectedCateId = cateId;
        new Thread(() -> fetchBooks(selectedSite, selectedCateId, targetPage)).start();
    }

    /**
     * Worker-thread step of openCategory. A failure is only reported, so an error yields an empty
     * snapshot and onSubcategoriesLoaded falls through to a plain book list, just as when the
     * category has no subcategories.
     */
    private void loadSubcategories(final MusicApi.Platform selectedSite, final String selectedCateId) {
        final List<ListItem> snapshot = new ArrayList<>();
        try {
            JSONObject resp = MusicApi.callApi("subcate", selectedSite.key, "cateid", selectedCateId);
            JSONArray subcates = MusicApi.getSongList(resp);
            for (int i = 0; i < subcates.length(); i++) {
                JSONObject subcate = subcates.optJSONObject(i);
                if (subcate == null) {
                    continue;
                }
                String id = subcate.optString("cateId", "").trim();
                if (id.isEmpty()) {
                    continue;
                }
                ListItem item = new ListItem();
                item.kind = KIND_SUBCATE;
                item.cateId = id;
                item.title = subcate.optString("cateName", "未命名分类").trim();
                if (item.title.isEmpty()) item.title = "未命名分类";
                snapshot.add(item);
            }
        } catch (Throwable e) {
            MusicApi.reportDebug("th_cate", e.toString());
        }
        runOnUiThread(() -> onSubcategoriesLoaded(selectedSite, snapshot));
    }

    /**
     * When subcategories exist they replace the list as page 1 of 1 with no paging rows; otherwise
     * the category is listed as books.
     */
    private void onSubcategoriesLoaded(final MusicApi.Platform selectedSite, final List<ListItem> snapshot) {
        loading = false;
        MusicApi.reportDebug("cb_cate", "siteMatch=" + (site == selectedSite)
                + " subs=" + snapshot.size());
        if (site != selectedSite) {
            return;
        }
        if (!snapshot.isEmpty()) {
            level = Level.BOOKS;
            page = 1;
            pageCount = 1;
            items.clear();
            items.addAll(snapshot);
            titleView.setText(cateName == null ? "列表" : cateName);
            // items itself is passed as the snapshot; showItems detects this and skips clearing
            // it.
            showItems(items, "");
            return;
        }
        // No subcategories: loadBooks calls showBusy again and requests page 1 of the books for
        // the same cateId.
        loadBooks(1);
    }

    /**
     * Worker-thread fetch of one page of a category. totalPages stays 1 when the request throws,
     * so an error page gets no next-page row. Each entry goes through parseItem, so songs, books
     * or nested categories can all appear.
     */
    private void fetchBooks(final MusicApi.Platform selectedSite, final String selectedCateId, final int targetPage) {
        List<ListItem> snapshot = new ArrayList<>();
        String error = null;
        int totalPages = 1;
        try {
            JSONObject resp = MusicApi.callApi("list", selectedSite.key, "cateid", selectedCateId, "page", targetPage);
            JSONArray books = MusicApi.getSongList(resp);
            totalPages = MusicApi.getPageCount(resp);
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.optJSONObject(i);
                if (book == null) {
                    continue;
                }
                ListItem item = parseItem(book);
                if (item != null) {
                    snapshot.add(item);
                }
            }
        } catch (Throwable e) {
            error = e.getMessage() == null ? "加载出错:" + e.getClass().getSimpleName() : e.getMessage();
            MusicApi.reportDebug("th_books", e.toString());
        }
        final String finalError = error;
        final int finalPageCount = totalPages;
        runOnUiThread(() -> onBooksLoaded(selectedSite, selectedCateId, snapshot, finalError, targetPage, finalPageCount));
    }

    /**
     * The page is dropped unless both the site and the category still match; a null captured
     * cateId never matches.
     */
    private void onBooksLoaded(MusicApi.Platform selectedSite, String selectedCateId, List<ListItem> snapshot,
                               String error, int targetPage, int totalPages) {
        loading = false;
        MusicApi.reportDebug("cb_books", "siteMatch=" + (site == selectedSite)
                + " cateMatch=" + (selectedCateId != null && selectedCateId.equals(cateId))
                + " rows=" + snapshot.size() + " err=" + error);
        if (site != selectedSite || selectedCateId == null || !selectedCateId.equals(cateId)) {
            return;
        }
        showBookPage(snapshot, error, targetPage, totalPages);
    }

    /**
     * Subcategories are probed first; the book list is requested only later, from
     * onSubcategoriesLoaded.
     */
    private void openCategory(String selectedCateId, String selectedCateName) {
        cateId = selectedCateId;
        cateName = selectedCateName;
        keyword = null;
        showBusy("正在读取" + selectedCateName + "…");
        final MusicApi.Platform selectedSite = site;
        new Thread(() -> loadSubcategories(selectedSite, selectedCateId)).start();
    }

    /**
     * keyword is cleared so fetchSongs requests the book's chapter list rather than a search.
     */
    private void openBook(String selectedBookId, String selectedBookName) {
        bookId = selectedBookId;
        bookName = selectedBookName;
        keyword = null;
        loadSongs(1);
    }

    private void showSearchDialog() {
        final EditText input = new EditText(this);
        input.setHint("输入歌曲名关键字");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(currentSiteName() + " 搜索")
                .setView(input)
                .setPositiveButton("确定", (dialogInterface, which) -> onSearchConfirmed(input, dialogInterface, which))
                .setNegativeButton("取消", null)
                .show();
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        // getWindow is called after show(), and SOFT_INPUT_STATE_VISIBLE asks the window to open
        // the keyboard for the focused field.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Input is trimmed, so whitespace-only text counts as empty and is rejected with a toast.
     */
    private void onSearchConfirmed(final EditText input,
                                   android.content.DialogInterface dialogInterface,
                                   int which) {
        String query = input.getText().toString().trim();
        if (query.isEmpty()) {
            ToastUtil.showToast(this, "没有输入关键字");
            return;
        }
        search(query);
    }

    /**
     * bookName is overwritten with the search heading so the busy message names the search;
     * keyword switches fetchSongs into search mode.
     */
    private void search(String query) {
        keyword = query;
        bookName = "搜索「" + query + "」";
        loadSongs(1);
    }

    /**
     * Every field the fetch needs is captured into a final local here; onSongsLoaded compares
     * these copies with the live fields to discard stale pages.
     */
    private void loadSongs(final int targetPage) {
        level = Level.SONGS;
        showBusy("正在读取" + (bookName == null ? "歌曲" : bookName) + "…");
        final MusicApi.Platform selectedSite = site;
        final String selectedKeyword = keyword;
        final String selectedBookId = bookId;
        final String selectedBookName = bookName;
        new Thread(() -> fetchSongs(selectedKeyword, selectedSite, targetPage, selectedBookId, selectedBookName)).start();
    }

    /**
     * Worker-thread song fetch. With a keyword it searches; otherwise it requests the book's
     * chapter list and, if that throws, searches by a cleaned book name instead. Only KIND_SONG
     * rows are kept, so book or category entries in the response are dropped.
     */
    private void fetchSongs(final String selectedKeyword, final MusicApi.Platform selectedSite,
                            final int targetPage, final String selectedBookId,
                            final String selectedBookName) {
        List<ListItem> snapshot = new ArrayList<>();
        String error = null;
        int totalPages = 1;
        try {
            JSONObject resp;
            if (selectedKeyword != null) {
                resp = MusicApi.callApi("search", selectedSite.key, "kw", selectedKeyword, "page", targetPage);
            } else {
                try {
                    resp = MusicApi.callApi("chapter", selectedSite.key, "bookid", selectedBookId, "page", targetPage);
                } catch (Throwable fallbackError) {
                    // The chapter request failed: search by the book name instead
                    String stripped = "";
                    if (selectedBookName != null) {
                        // Removes full-width parenthesised parts and a trailing count: for
                        // example, Hits（Live） 30首 becomes Hits 30首 after the first pattern, then
                        // Hits after the second.
                        stripped = selectedBookName.replaceAll("（[^）]*）", "").replaceAll("\\s*\\d+\\s*首$", "").trim();
                    }
                    if (stripped.isEmpty()) {
                        // With nothing left to search for, the original chapter error goes on to
                        // the outer catch.
                        throw fallbackError;
                    }
                    JSONObject searchResp = MusicApi.callApi("search", selectedSite.key, "kw", stripped, "page", targetPage);
                    JSONArray searchSongs = MusicApi.getSongList(searchResp);
                    totalPages = MusicApi.getPageCount(searchResp);
                    List<ListItem> parsed = new ArrayList<>();
                    for (int i = 0; i < searchSongs.length(); i++) {
                        JSONObject song = searchSongs.optJSONObject(i);
                        if (song == null) {
                            continue;
                        }
                        ListItem item = parseItem(song);
                        if (item != null && item.kind == KIND_SONG) {
                            parsed.add(item);
                        }
                    }
                    // Prefers songs whose name contains the cleaned book name; if none match, all
                    // parsed songs are kept rather than showing an empty page.
                    List<ListItem> exact = new ArrayList<>();
                    for (ListItem item : parsed) {
                        if (item.songName != null && item.songName.contains(stripped)) {
                            exact.add(item);
                        }
                    }
                    snapshot.addAll(exact.isEmpty() ? parsed : exact);
                    MusicApi.reportDebug("songs_fallback", "web=" + selectedSite.key + " kw=" + stripped
                            + " n=" + snapshot.size());
                    // A null resp tells the block below that the fallback has already filled
                    // snapshot and totalPages.
                    resp = null;
                }
            }
            if (resp != null) {
                JSONArray songs = MusicApi.getSongList(resp);
                totalPages = MusicApi.getPageCount(resp);
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject song = songs.optJSONObject(i);
                    if (song == null) {
                        continue;
                    }
                    ListItem item = parseItem(song);
                    if (item != null && item.kind == KIND_SONG) {
                        snapshot.add(item);
                    }
                }
            }
        } catch (Throwable e) {
            // Catches both search failures and a rethrown chapter failure; rows already added to
            // snapshot are still shown alongside the error.
            error = e.getMessage() == null ? "加载出错:" + e.getClass().getSimpleName() : e.getMessage();
            MusicApi.reportDebug("th_songs", e.toString());
        }
        final String finalError = error;
        final int finalPageCount = totalPages;
        runOnUiThread(() -> onSongsLoaded(selectedSite, selectedKeyword, selectedBookId, snapshot, finalError, targetPage, finalPageCount));
    }

    private void onSongsLoaded(MusicApi.Platform selectedSite, String selectedKeyword, String selectedBookId,
                               List<ListItem> snapshot, String error,
                               int targetPage, int totalPages) {
        loading = false;
        MusicApi.reportDebug("cb_songs", "siteMatch=" + (site == selectedSite)
                + " bookMatch=" + (selectedKeyword != null || (selectedBookId != null && selectedBookId.equals(bookId)))
                + " kw=" + selectedKeyword + " rows=" + snapshot.size() + " err=" + error);
        // Search results need the same site and the same current keyword. Book results also need
        // the same bookId, so a late page from a previously opened book is not shown.
        if (site != selectedSite || (selectedKeyword != null ? !selectedKeyword.equals(keyword)
                : (selectedBookId == null || !selectedBookId.equals(bookId)))) {
            return;
        }
        showBookPage(snapshot, error, targetPage, totalPages);
    }

    /**
     * Shared by book and song pages, and it cancels the watchdog because the load has finished.
     * Paging rows follow the data rows, previous before next. For example, targetPage 3 with
     * totalPages 5 adds a previous row for page 2 and a next row for page 4 of 5. totalPages 0 is
     * raised to 1, so that page gets no next row.
     */
    private void showBookPage(List<ListItem> snapshot, String error, int targetPage, int totalPages) {
        loading = false;
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        page = targetPage;
        pageCount = Math.max(1, totalPages);
        items.clear();
        items.addAll(snapshot);
        if (page > 1) {
            ListItem prev = new ListItem();
            prev.kind = KIND_PREV_PAGE;
            prev.pageNumber = page - 1;
            prev.title = "上一页（第" + prev.pageNumber + "页）";
            items.add(prev);
        }
        // Paging forward stops at page 200
        if (page < pageCount && page < 200) {
            ListItem next = new ListItem();
            next.kind = KIND_NEXT_PAGE;
            next.pageNumber = page + 1;
            next.title = "下一页（第" + next.pageNumber + "页，共" + pageCount + "页）";
            items.add(next);
        }
        if (error == null) error = "";
        // An empty page without an error still gets a message, so the hint line is never blank for
        // an empty list.
        if (items.isEmpty() && error.isEmpty()) error = "这里暂时没有内容";
        if (!error.isEmpty()) ToastUtil.showToast(this, error);
        // currentTitle reads page and pageCount, so it must run after they are set above.
        titleView.setText(currentTitle());
        MusicApi.reportDebug("accept", "rows=" + items.size() + " err=" + error + " page=" + targetPage);
        showItems(items, error);
    }

    /**
     * Dispatch for a tapped row; position is the row index, which startPlayback needs to find the
     * selected track.
     */
    private void activateItem(ListItem item, int position) {
        switch (item.kind) {
            case KIND_SEARCH:
                showSearchDialog();
                break;
            case KIND_CATE:
                // At HOME, KIND_CATE rows are platforms, matched by label; on other screens they
                // are categories that carry a cateId.
                if (level == Level.HOME) {
                    MusicApi.Platform selected = null;
                    for (MusicApi.Platform platform : MusicApi.platforms) {
                        if (platform.label.equals(item.title)) {
                            selected = platform;
                            break;
                        }
                    }
                    // A label that matches no platform does nothing.
                    if (selected != null) selectSite(selected);
                } else {
                    openCategory(item.cateId, item.title);
                }
                break;
            case KIND_SUBCATE:
                // A subcategory replaces the current cateId and cateName, so the book list and its
                // callback work against the subcategory.
                cateId = item.cateId;
                cateName = item.title;
                loadBooks(1);
                break;
            case KIND_BOOK:
                openBook(item.bookId, item.title);
                break;
            case KIND_SONG:
            case KIND_LOCAL_TRACK:
                startPlayback(position);
                break;
            case KIND_FAVS:
                showFavorites();
                break;
            case KIND_HIST:
                showHistory();
                break;
            case KIND_LOCAL:
                showLocalLibrary();
                break;
            case KIND_SCAN_LOCAL:
                requestLocalScan();
                break;
            case KIND_NEXT_PAGE:
            case KIND_PREV_PAGE:
                // Paging rows reuse the loader of the current level with the page number stored in
                // the row.
                if (level == Level.SONGS) loadSongs(item.pageNumber);
                else loadBooks(item.pageNumber);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the playlist from every track row on screen, skipping search, scan and paging rows,
     * and turns the list position into a playlist index. For example, in the local library row 0
     * is the scan entry, so tapping row 2 gives index 1.
     */
    private void startPlayback(int selectedPosition) {
        List<MusicPlayer.Track> tracks = new ArrayList<>();
        int selectedIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            ListItem entry = items.get(i);
            if (entry.kind != KIND_SONG && entry.kind != KIND_LOCAL_TRACK) {
                continue;
            }
            if (i == selectedPosition) selectedIndex = tracks.size();
            if (entry.kind == KIND_LOCAL_TRACK) {
                // For local tracks, songId holds the file path.
                tracks.add(new MusicPlayer.Track(entry.songName, entry.songId));
            } else {
                // Favourite and history rows carry their own site key; on other screens every song
                // belongs to the current site.
                String trackSite = (level == Level.FAVS || level == Level.HIST) && entry.siteKey != null
                        ? entry.siteKey : site.key;
                tracks.add(new MusicPlayer.Track(trackSite, entry.songId, entry.songName));
            }
        }
        if (tracks.isEmpty()) return;
        MusicPlayer.getInstance(this).setPlaylist(tracks, selectedIndex);
        hintView.setVisibility(View.GONE);
    }

    /**
     * Wires the transport buttons straight to the shared player instance.
     */
    private void bindControls() {
        final MusicPlayer player = MusicPlayer.getInstance(this);
        favButton = findViewById(R.id.favButton);
        favButton.setOnClickListener(v -> toggleFavorite(player, v));
        findViewById(R.id.playButton).setOnClickListener(v -> player.togglePlay());
        findViewById(R.id.stopButton).setOnClickListener(v -> player.stop());
        findViewById(R.id.prevButton).setOnClickListener(v -> player.playPrevious());
        findViewById(R.id.nextButton).setOnClickListener(v -> player.playNext());

        final ImageButton loopButton = findViewById(R.id.loopButton);
        // The stored loop mode is loaded before getLoopMode is read, so the button describes the
        // persisted mode.
        player.loadLoopMode(SCOPE_MUSIC, 0);
        updateLoopButton(loopButton, player.getLoopMode());
        loopButton.setOnClickListener(v -> toggleLoopMode(player, loopButton, v));

        final ImageButton soundButton = findViewById(R.id.effectButton);
        // Same order for the equaliser preset: load it first, then describe it.
        player.loadEqPreset();
        updateEffectButton(soundButton, player.getEqPreset());
        soundButton.setOnClickListener(v -> cycleEffect(player, soundButton, v));

        final ImageButton moreButton = findViewById(R.id.moreButton);
        moreButton.setOnClickListener(v -> showMoreMenu(moreButton, v));
    }

    /**
     * Registers the seek bar listener and a polling Runnable on the main handler; the Runnable is
     * an anonymous class so it can repost itself through this.
     */
    private void startSeekBarUpdates() {
        final MusicPlayer player = MusicPlayer.getInstance(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags update the label here; during a drag it previews the target time
                // against the bar's maximum.
                if (fromUser) {
                    String total = bar.getMax() > 0 ? MusicPlayer.formatTime(bar.getMax()) : "";
                    timeView.setText(MusicPlayer.formatTime(progress) + (total.isEmpty() ? "" : " / " + total));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the poll from moving the bar until the user lets go.
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // seeking is cleared only after the seek has been issued.
                player.seekTo(bar.getProgress());
                seeking = false;
            }
        });

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Once the activity is destroyed the task returns without reposting, which ends
                // the loop.
                if (!active) return;
                player.queryProgress((position, duration) -> {
                    // The same checks are repeated inside the callback, which may run after
                    // onDestroy or while a drag has started.
                    if (!active || seeking) return;
                    // A non-positive duration is treated as no usable length, so the bar and time
                    // label are reset.
                    if (duration > 0) {
                        seekBar.setMax(duration);
                        seekBar.setProgress(position);
                        timeView.setText(MusicPlayer.formatTime(position) + " / " + MusicPlayer.formatTime(duration));
                    } else {
                        seekBar.setProgress(0);
                        timeView.setText("");
                    }
                });
                // Reposts itself every 500 ms whether or not a track is playing.
                handler.postDelayed(this, 500);
            }
        };
        handler.post(task);
    }

    /**
     * Swaps the icon and the accessibility description together, so both match the playing state.
     */
    private void updatePlayButton(boolean playing) {
        ImageButton playButton = findViewById(R.id.playButton);
        playButton.setImageResource(playing
                ? R.drawable.player_pause_profile_xml
                : R.drawable.player_play_profile_xml);
        playButton.setContentDescription(playing ? "暂停" : "继续播放");
    }

    private void updateLoopButton(ImageButton button, int mode) {
        button.setImageResource(R.drawable.player_loop_profile_xml);
        button.setContentDescription("循环模式：" + MusicPlayer.loopModeName(mode));
    }

    private void updateEffectButton(ImageButton button, int preset) {
        button.setImageResource(R.drawable.player_volume_profile_xml);
        // preset indexes EQ_PRESETS directly and must lie within its bounds.
        button.setContentDescription("音效均衡：" + MusicPlayer.EQ_PRESETS[preset]);
    }

    /**
     * Local files cannot be favourited; for other tracks the store toggles by source and id, and
     * its boolean result chooses the toast.
     */
    private void toggleFavorite(MusicPlayer player, View button) {
        MusicPlayer.Track track = player.getCurrentTrack();
        if (track == null) {
            ToastUtil.showToast(this, "当前没有在播放的歌曲");
            return;
        }
        if ("local".equals(track.source)) {
            ToastUtil.showToast(this, "本地歌曲不支持收藏");
            return;
        }
        // siteNameOf turns the source key into a platform label for the stored entry.
        boolean nowFav = FavoriteSongStore.toggle(this, track.source, siteNameOf(track.source), track.id, track.title);
        ToastUtil.showToast(this, nowFav ? "已收藏" : "已取消收藏");
        updateFavButton();
    }

    private void toggleLoopMode(MusicPlayer player, ImageButton button, View view) {
        // The returned mode is saved under SCOPE_MUSIC, so bindControls restores it the next time
        // the screen opens.
        int mode = player.cycleLoopMode();
        player.saveLoopMode(SCOPE_MUSIC);
        updateLoopButton(button, mode);
        ToastUtil.showToast(this, "循环模式：" + MusicPlayer.loopModeName(mode));
    }

    private void cycleEffect(MusicPlayer player, ImageButton button, View view) {
        // Wraps around: from the last preset index the next preset is 0.
        int next = (player.getEqPreset() + 1) % MusicPlayer.EQ_PRESETS.length;
        player.setEqPreset(next);
        String effect = MusicPlayer.EQ_PRESETS[next];
        updateEffectButton(button, next);
        String desc = "音效：" + effect;
        ToastUtil.showToast(this, desc);
        listView.announceForAccessibility(desc);
    }

    private void showMoreMenu(ImageButton button, View view) {
        SleepTimer.toggleTimer(this, button);
    }

    /**
     * Returns early if called before bindControls has assigned the button. Shows the filled icon
     * only for a non-local current track that the favourites store contains.
     */
    private void updateFavButton() {
        if (favButton == null) return;
        MusicPlayer.Track track = MusicPlayer.getInstance(this).getCurrentTrack();
        if (track == null) {
            favButton.setImageResource(R.drawable.ic_favorite_off);
            favButton.setContentDescription("收藏这首歌");
            return;
        }
        if ("local".equals(track.source)) {
            favButton.setImageResource(R.drawable.ic_favorite_off);
            favButton.setContentDescription("本地歌曲不支持收藏");
            return;
        }
        boolean on = FavoriteSongStore.contains(this, track.source, track.id);
        favButton.setImageResource(on ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        favButton.setContentDescription(on ? "取消收藏这首歌" : "收藏这首歌");
    }

    /**
     * Lists favourites straight from local storage, so any pending load is abandoned: loading is
     * cleared and the watchdog cancelled. Rows reuse KIND_SONG, so the tap and long-press paths
     * handle them, and they carry their own siteKey for playback and removal.
     */
    private void showFavorites() {
        level = Level.FAVS;
        loading = false;
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        titleView.setText("歌曲收藏");
        items.clear();
        for (FavoriteSongStore.FavoriteSong item : FavoriteSongStore.getFavorites(this)) {
            ListItem entry = new ListItem();
            entry.kind = KIND_SONG;
            entry.songId = item.songId;
            entry.songName = item.title;
            // The title shows the song plus its site name in full-width parentheses; songName
            // keeps the bare title for dialogs.
            entry.title = item.title + "（" + item.site + "）";
            entry.siteKey = item.web;
            entry.siteName = item.site;
            items.add(entry);
        }
        refreshList();
        if (items.isEmpty()) {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText("收藏夹是空的：播放歌曲时点底部「收藏」就能收进来");
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as showFavorites, reading from SongHistory instead.
     */
    private void showHistory() {
        level = Level.HIST;
        loading = false;
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        titleView.setText("收听历史");
        items.clear();
        for (SongHistory.SongEntry entry : SongHistory.loadHistory(this)) {
            ListItem item = new ListItem();
            item.kind = KIND_SONG;
            item.songId = entry.songId;
            item.songName = entry.title;
            item.title = entry.title + "（" + entry.site + "）";
            item.siteKey = entry.web;
            item.siteName = entry.site;
            items.add(item);
        }
        refreshList();
        if (items.isEmpty()) {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText("还没有收听记录：播过的歌都会自动记在这里，最多留 50 首");
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * The scan row is always row 0, so the empty hint tests the track list rather than items.
     */
    private void showLocalLibrary() {
        level = Level.LOCAL;
        loading = false;
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        titleView.setText("本地音乐");
        items.clear();

        ListItem scan = new ListItem();
        scan.kind = KIND_SCAN_LOCAL;
        scan.title = "扫描本机音乐";
        items.add(scan);

        List<LocalMusic.LocalTrack> local = LocalMusic.loadLocalTracks(this);
        for (LocalMusic.LocalTrack track : local) {
            ListItem entry = new ListItem();
            entry.kind = KIND_LOCAL_TRACK;
            entry.songId = track.path;
            entry.songName = track.title;
            entry.title = track.title;
            items.add(entry);
        }
        refreshList();
        if (local.isEmpty()) {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText("本地曲库是空的：点「扫描本机音乐」把手机里的歌曲收进来");
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * On API 33 and later the scan needs READ_MEDIA_AUDIO, on older versions
     * READ_EXTERNAL_STORAGE. If the permission is already granted the scan starts at once;
     * otherwise the answer arrives through onRequestPermissionsResult.
     */
    private void requestLocalScan() {
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            startLocalScan();
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQ_SCAN_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_SCAN_AUDIO) {
            // An empty grantResults array, as after an interrupted prompt, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocalScan();
            } else {
                ToastUtil.showToast(this, "没有拿到音频读取权限，扫描不了本机音乐（可到系统设置的应用权限里手动允许）");
            }
        }
    }

    private void startLocalScan() {
        // loading blocks a second scan and list taps until onScanDone or onScanFailed runs.
        if (loading) return;
        loading = true;
        hintView.setVisibility(View.VISIBLE);
        hintView.setText("正在扫描本机音乐，请稍候……");
        new Thread(this::scanLocal).start();
    }

    private void scanLocal() {
        // added is assigned only inside the try, so the catch must return for it to be definitely
        // assigned and usable in the lambda.
        int added;
        try {
            added = LocalMusic.scanMediaLibrary(this);
        } catch (Exception e) {
            runOnUiThread(() -> onScanFailed(e));
            return;
        }
        runOnUiThread(() -> onScanDone(added));
    }

    private void onScanFailed(Exception error) {
        // loading is reset before the active check, so the flag is cleared even when the activity
        // is gone.
        loading = false;
        if (!active) return;
        hintView.setVisibility(View.GONE);
        ToastUtil.showToast(this, "扫描失败：" + error.getMessage());
    }

    private void onScanDone(int added) {
        loading = false;
        if (!active) return;
        // The library total is read again from the store after the scan, and then the screen is
        // rebuilt from it.
        ToastUtil.showToast(this, "扫描完成：新收入 " + added + " 首，曲库共 "
                + LocalMusic.loadLocalTracks(this).size() + " 首");
        showLocalLibrary();
    }

    private void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps during any load or scan only get a wait message.
        if (loading) {
            ToastUtil.showToast(this, "正在读取，请稍等");
            return;
        }
        // While busy the adapter shows one message row but items is empty, so the bounds check
        // keeps positions in range.
        if (position >= 0 && position < items.size()) {
            activateItem(items.get(position), position);
        }
    }

    private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // Returning false leaves the long press unhandled; true means a dialog was opened.
        if (loading || position < 0 || position >= items.size()) return false;
        final ListItem item = items.get(position);
        // Checked before the KIND_SONG test because local tracks have their own kind.
        if (level == Level.LOCAL && item.kind == KIND_LOCAL_TRACK) {
            new AlertDialog.Builder(this)
                    .setTitle("移出本地曲库")
                    .setMessage("把「" + item.songName + "」从本地曲库移除？\n（只从列表移除，不删除手机里的音乐文件）")
                    .setPositiveButton("移除", (dialogInterface, which) -> onLocalRemoveConfirmed(item, dialogInterface, which))
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        }
        if (item.kind != KIND_SONG) {
            return false;
        }
        if (level == Level.FAVS) {
            new AlertDialog.Builder(this)
                    .setTitle("取消收藏")
                    .setMessage("把「" + item.songName + "」从收藏里移除？")
                    .setPositiveButton("移除", (dialogInterface, which) -> onFavRemoveConfirmed(item, dialogInterface, which))
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        }
        if (level == Level.HIST) {
            new AlertDialog.Builder(this)
                    .setTitle("删除记录")
                    .setMessage("把「" + item.songName + "」从收听历史里删除？")
                    .setPositiveButton("删除", (dialogInterface, which) -> onHistRemoveConfirmed(item, dialogInterface, which))
                    .setNegativeButton("取消", null)
                    .show();
            return true;
        }
        return false;
    }

    private void onLocalRemoveConfirmed(final ListItem item,
                                        android.content.DialogInterface dialogInterface,
                                        int which) {
        // songId is the file path for local tracks; the list is then rebuilt from the store.
        LocalMusic.removeLocalTrack(this, item.songId);
        ToastUtil.showToast(this, "已移出本地曲库");
        showLocalLibrary();
    }

    private void onFavRemoveConfirmed(final ListItem item,
                                      android.content.DialogInterface dialogInterface,
                                      int which) {
        // Favourites are removed by site key and song id, the pair stored on the row.
        FavoriteSongStore.remove(this, item.siteKey, item.songId);
        ToastUtil.showToast(this, "已移除收藏");
        showFavorites();
    }

    private void onHistRemoveConfirmed(final ListItem item,
                                       android.content.DialogInterface dialogInterface,
                                       int which) {
        SongHistory.removeHistory(this, item.siteKey, item.songId);
        ToastUtil.showToast(this, "已删除这条记录");
        showHistory();
    }

    private void onBackClicked(View view) {
        goBack();
    }

    @Override
    public void onBackPressed() {
        // Only the home screen passes the system back key to default handling, which closes the
        // screen.
        if (level == Level.HOME) {
            super.onBackPressed();
        } else {
            goBack();
        }
    }

    /**
     * Maps each level to its parent. SONGS returns to the site home after a search and otherwise
     * reloads page 1 of the category; BOOKS goes to the site home; SITE_HOME clears the site; the
     * local screens return home; and HOME finishes the activity.
     */
    private void goBack() {
        switch (level) {
            case SONGS:
                level = Level.BOOKS;
                if (keyword != null) {
                    goSiteHome();
                } else {
                    titleView.setText(currentSiteName());
                    loadBooks(1);
                }
                break;
            case BOOKS:
                goSiteHome();
                break;
            case SITE_HOME:
                level = Level.HOME;
                // site becomes null, so callbacks still in flight fail their site match.
                site = null;
                titleView.setText("音乐世界");
                showHome();
                break;
            case LOCAL:
            case FAVS:
            case HIST:
                level = Level.HOME;
                titleView.setText("音乐世界");
                showHome();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Marks a load in progress and replaces the visible rows with a single message row. items
     * is emptied to match, and taps are refused while loading is true. A new watchdog
     * replaces any earlier one, so only the latest load can time out.
     */
    private void showBusy(String message) {
        loading = true;
        items.clear();
        hintView.setVisibility(View.VISIBLE);
        hintView.setText(message);
        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, new CharSequence[]{message}));
        listView.announceForAccessibility(message);
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        // The busy message is captured so the watchdog's debug report names the load that timed
        // out.
        timeoutTask = () -> onLoadTimeout(message);
        handler.postDelayed(timeoutTask, LOAD_TIMEOUT_MS);
        MusicApi.reportDebug("busy", message);
    }

    /**
     * Acts only if this load is still pending: it unblocks taps and warns, but the request keeps
     * running and its callback can still fill the list later.
     */
    private void onLoadTimeout(String message) {
        if (!active || !loading) return;
        loading = false;
        MusicApi.reportDebug("watchdog", "fired msg=" + message);
        ToastUtil.showToast(this, "读取超时，请检查网络后重试");
    }

    private void showItems(List<ListItem> snapshot, String status) {
        // Identity check: when snapshot is items itself, clearing first would empty both.
        if (snapshot != items) {
            items.clear();
            items.addAll(snapshot);
        }
        MusicApi.reportDebug("show", "n=" + items.size() + " hint=" + status);
        refreshList();
        if (status == null || status.isEmpty()) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(status);
        }
    }

    /**
     * Rebuilds the adapter from the titles in items and scrolls back to the first row.
     */
    private void refreshList() {
        List<String> titles = new ArrayList<>();
        for (ListItem item : items) {
            titles.add(item.title);
        }
        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, titles));
        listView.setSelection(0);
        listView.announceForAccessibility("已加载" + titles.size() + "项");
    }

    /**
     * Classifies a JSON entry by the first non-blank id among songId, bookId and cateId, in that
     * order; an entry with none yields null, and callers skip it.
     */
    private ListItem parseItem(JSONObject object) {
        String id = object.optString("songId", "").trim();
        if (!id.isEmpty()) {
            ListItem item = new ListItem();
            item.kind = KIND_SONG;
            item.songId = id;
            item.title = MusicApi.buildSongTitle(object);
            item.songName = item.title;
            return item;
        }
        id = object.optString("bookId", "").trim();
        if (!id.isEmpty()) {
            ListItem item = new ListItem();
            item.kind = KIND_BOOK;
            item.bookId = id;
            item.title = MusicApi.cleanBookName(object);
            return item;
        }
        id = object.optString("cateId", "").trim();
        if (!id.isEmpty()) {
            ListItem item = new ListItem();
            item.kind = KIND_SUBCATE;
            item.cateId = id;
            item.title = object.optString("cateName", "未命名分类").trim();
            return item;
        }
        return null;
    }

    /**
     * On a song list with more than one page a suffix naming the current page is appended, for
     * example page 2 of 3; a single page gets no suffix.
     */
    private String currentTitle() {
        if (level == Level.SONGS) {
            String base = keyword != null
                    ? "搜索「" + keyword + "」"
                    : (bookName == null ? "歌曲" : bookName);
            if (pageCount > 1) {
                base += "（第" + page + "页）";
            }
            return base;
        }
        if (level == Level.BOOKS) {
            return cateName == null ? "列表" : cateName;
        }
        return currentSiteName();
    }

    private String currentSiteName() {
        return site == null ? "音乐世界" : site.label;
    }

    /**
     * Unknown keys are returned unchanged and null becomes an empty string.
     */
    private static String siteNameOf(String siteKey) {
        if (siteKey != null) {
            for (MusicApi.Platform platform : MusicApi.platforms) {
                if (siteKey.equals(platform.key)) return platform.label;
            }
        }
        return siteKey == null ? "" : siteKey;
    }

    /**
     * HOME and the three local lists sit at the top level; SITE_HOME, BOOKS and SONGS lead down
     * into a platform.
     */
    private enum Level {
        HOME,
        FAVS,
        HIST,
        LOCAL,
        SITE_HOME,
        BOOKS,
        SONGS
    }

    /**
     * One list row, where kind decides which fields are set: cateId for categories, bookId for
     * books, and songId with songName for tracks (songId is a file path for local tracks). siteKey
     * and siteName are set only on favourite and history rows, and pageNumber only on paging rows.
     */
    static class ListItem {
        int kind;
        String title;
        String cateId;
        String bookId;
        String songId;
        String songName;
        String siteKey;
        String siteName;
        int pageNumber;
    }
}
