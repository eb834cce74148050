/*
 * Shows a list of sports matches from a backend and lets the user narrow it by sport, by a single
 * league and by a local keyword search. A tap on a match leads to video playback, a
 * text-commentary screen or a kickoff-reminder booking. loadGuessLive fetches the data on create,
 * on every resume and every 60 seconds through the main-thread handler. applyMatchData parses the
 * result into allMatches and leagues, rebuilds the spinner with updateSportSpinner and calls
 * applyFilters, which copies the matching entries into visibleMatches for MatchAdapter to render.
 * sportIndex, leagueId and searchQuery are shared filter state, and updateSportSpinner must keep
 * sportIndex consistent with the spinner layout of three fixed items, a separator, then one item
 * per league.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 赛事直播：列表接口返回 {authorized, matches, leagues}，线路随比赛一起下发。
 * 点击比赛：播放视频线路（多线路弹选择）、进入文字直播或预约开赛提醒。
 */
public class LiveActivity extends AppCompatActivity {

    /**
     * Created in onCreate before the first loadGuessLive; every request method dereferences it, so
     * none may run earlier.
     */
    private ApiService apiService;
    /**
     * Auth header built once in onCreate and sent with every request; it is not rebuilt while the
     * activity lives.
     */
    private String userToken;

    private MatchAdapter matchAdapter;
    private TextView statusText;
    private Spinner sportSpinner;
    private ArrayAdapter<String> sportAdapter;

    /**
     * Set from each successful load; it gates openMatch, and in the list it decides whether a
     * match with lines gets the streaming label.
     */
    private boolean authorized = false;
    /**
     * Every match from the last successful load, sorted by kickoff string; cleared at the start of
     * each applyMatchData, failures included.
     */
    private final List<Match> allMatches = new ArrayList<>();
    /** 当前展示（经本地搜索筛选）的比赛 */
    private final List<Match> visibleMatches = new ArrayList<>();
    /** 联赛列表（接口返回，带场次） */
    private final List<League> leagues = new ArrayList<>();
    /** Spinner 选中位置：0=全部 1=足球 2=篮球 3=分隔符 4+=联赛 */
    private int sportIndex = 0;
    /** 单个联赛筛选（点了分类下的某条联赛）；为 null 表示不按联赛过滤 */
    private String leagueId = null;
    /** 写 Spinner 选中值时抑制回调，避免重进互相触发 */
    private boolean updatingSpinner = false;
    /** 本地搜索关键词（空=不过滤） */
    private String searchQuery = "";

    /**
     * Delay between automatic reloads in milliseconds (60 s); also the wait before the first
     * scheduled reload after onCreate.
     */
    private static final int AUTO_REFRESH_INTERVAL_MS = 60000;
    /**
     * Bound to the main looper so the refresh Runnable runs on the UI thread and can touch views
     * and lists directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One playable stream entry; url may be null, which openStream checks before starting the
     * player.
     */
    static class StreamLine {
        String url;
        String label;
        String title;
    }

    /**
     * League entry; id is compared with leagueId and with Match.leagueKey, while count is only
     * shown in the spinner label.
     */
    static class League {
        String id;
        String name;
        String sport;   // basketball / football
        int count;
    }

    /**
     * Row parsed by parseMatch; homeScore and awayScore stay -1 when the payload has no score, and
     * hasStreams is true exactly when lines is non-empty.
     */
    static class Match {
        String matchId;
        String leagueKey;
        String league;
        String homeTeam;
        String awayTeam;
        String kickoffAt;
        String status;
        String sport;            // football / basketball（分类 + 角标）
        String sourceMatchId;    // 文字直播的源 ID
        String searchText;       // 可搜索串（小写），本地过滤用
        int homeScore = -1;
        int awayScore = -1;
        boolean reminded;        // 已预约开赛提醒
        boolean hasStreams;
        boolean searchOnly;      // 仅搜索时展示（点了只提示已完场）
        List<StreamLine> lines = new ArrayList<>();
    }

    /**
     * Renders visibleMatches, so every change to that list must be followed by
     * notifyDataSetChanged, as applyFilters and applyMatchData do.
     */
    private class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.MatchViewHolder> {

        class MatchViewHolder extends RecyclerView.ViewHolder {
            TextView leagueText;
            TextView statusText;
            TextView teamsText;
            TextView scoreText;
            TextView timeText;
            TextView tagText;

            MatchViewHolder(View itemView) {
                super(itemView);
                leagueText = itemView.findViewById(R.id.matchLeague);
                statusText = itemView.findViewById(R.id.matchStatus);
                teamsText = itemView.findViewById(R.id.matchTeams);
                scoreText = itemView.findViewById(R.id.matchScore);
                timeText = itemView.findViewById(R.id.matchTime);
                tagText = itemView.findViewById(R.id.matchTag);
            }
        }

        @Override
        public MatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_match, parent, false);
            return new MatchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MatchViewHolder holder, int position) {
            // position indexes visibleMatches, not allMatches, which is why the filters must
            // rebuild that list before notifying.
            Match item = visibleMatches.get(position);
            holder.leagueText.setText(item.league == null ? "" : item.league);
            // Status precedence: a match with lines reads as streaming only for authorized users;
            // otherwise status "live" gets the in-progress label, and every other status,
            // "finished" included, gets the not-started label.
            if (item.hasStreams && authorized) {
                holder.statusText.setText("直播中");
                holder.statusText.setTextColor(Color.parseColor("#ff5d5d"));
            } else if ("live".equals(item.status)) {
                holder.statusText.setText("比赛中");
                holder.statusText.setTextColor(Color.parseColor("#5b8cff"));
            } else {
                holder.statusText.setText("未开赛");
                holder.statusText.setTextColor(Color.parseColor("#8a8a94"));
            }
            holder.teamsText.setText((item.homeTeam == null ? "" : item.homeTeam) + " vs " + (item.awayTeam == null ? "" : item.awayTeam));
            // The score shows only for live matches whose home score was parsed; -1 means no score
            // was sent.
            if ("live".equals(item.status) && item.homeScore >= 0) {
                holder.scoreText.setText(item.homeScore + " : " + item.awayScore);
            } else {
                holder.scoreText.setText("-");
            }
            holder.timeText.setText(formatKickoff(item.kickoffAt));
            String tag;
            // Tag order is line count, then text-commentary availability, then no lines; a
            // finished or search-only match overrides all of these.
            if (item.hasStreams) tag = item.lines.size() + " 条线路";
            else if (hasTextLive(item)) tag = "文字直播";
            else tag = "无线路";
            if (item.searchOnly || "finished".equals(item.status)) tag = "已完场";
            // 已预约开赛提醒的标一下角标
            holder.tagText.setText(item.reminded ? tag + " · 已预约" : tag);
            holder.itemView.setOnClickListener(v -> openMatch(item));
        }

        @Override
        public int getItemCount() {
            return visibleMatches.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        setTitle("赛事直播");

        statusText = findViewById(R.id.liveStatus);
        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.liveList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        matchAdapter = new MatchAdapter();
        recyclerView.setAdapter(matchAdapter);

        // 运动分类 Spinner：全部 / 足球 / 篮球 / 各联赛，切换即重过滤
        sportSpinner = findViewById(R.id.liveSportSpinner);
        // Starts empty; updateSportSpinner fills it after each successful load, so the spinner has
        // no items until data arrives.
        sportAdapter = new ArrayAdapter<>(this, R.layout.item_spinner, new ArrayList<>());
        sportAdapter.setDropDownViewResource(R.layout.item_spinner);
        sportSpinner.setAdapter(sportAdapter);
        sportSpinner.setContentDescription("赛事分类筛选");
        sportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips callbacks raised while updateSportSpinner rewrites the items and the
                // selection.
                if (updatingSpinner) return;
                // Comparing with sportIndex also ignores a callback for the position
                // updateSportSpinner just stored, so reporting the same selection back does not
                // re-filter.
                if (sportIndex != position) {
                    sportIndex = position;
                    // For example, position 4 picks leagues[0] and sets leagueId to its id;
                    // positions 0–3 clear it, so choosing a sport drops any league filter.
                    leagueId = leagueIdForPosition(position); // 联赛项 → 按该联赛过滤；分类/全部项 → 解除
                    applyFilters();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 本地搜索：查可搜索串，与分类筛选取交集
        EditText searchInput = findViewById(R.id.liveSearchInput);
        // The button is optional in the layout, hence the null check; both it and the IME action
        // re-run applyFilters with the query the text watcher already stored.
        View btnSearch = findViewById(R.id.liveSearchButton);
        if (btnSearch != null) {
            btnSearch.setOnClickListener(v -> {
                applyFilters();
                hideKeyboard(searchInput);
            });
        }
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action is consumed; returning false leaves other actions to default
            // handling.
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                applyFilters();
                hideKeyboard(searchInput);
                return true;
            }
            return false;
        });
        // 实时过滤（输入中即刷新）
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Trimmed and lower-cased so it compares with searchText, which parseMatch also
                // lower-cases.
                String q = (s == null) ? "" : s.toString().trim().toLowerCase();
                // An edit that leaves the normalized query unchanged, such as a trailing space,
                // does not re-filter.
                if (q.equals(searchQuery)) return;
                searchQuery = q;
                applyFilters();
            }
        });

        View btnReminders = findViewById(R.id.liveMyReminders);
        if (btnReminders != null) btnReminders.setOnClickListener(v -> showMyReminders());

        apiService = ApiClient.get().create(ApiService.class);
        userToken = JsonUtils.buildAuthHeader(this);
        // First load; onResume, which follows onCreate, also calls loadGuessLive, and the Runnable
        // below re-posts itself after each run to keep a 60-second cycle.
        loadGuessLive();
        // 赛事直播一分钟自动刷新一次
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadGuessLive();
                // Re-posting from inside run keeps the cycle going until onDestroy removes it.
                handler.postDelayed(this, AUTO_REFRESH_INTERVAL_MS);
            }
        }, AUTO_REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending Runnable and message on this handler, which ends the
        // self-reposting refresh loop so it stops calling into this activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到页面时刷新列表
        loadGuessLive();
    }

    /** 加载赛事列表；失败时把错误信息交给 applyMatchData 显示。 */
    private void loadGuessLive() {
        // Retrofit delivers these callbacks on the main thread on Android, so applyMatchData can
        // update views and lists directly.
        apiService.guessLive(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                // A response counts as success only with an HTTP 2xx status and a body whose code
                // field is 0; a missing code reads as -1 and fails.
                if (!response.isSuccessful() || JsonReader.getInt(body, "code", -1) != 0) {
                    // Retrofit leaves body() null for non-2xx responses, so in that case the HTTP
                    // status code becomes the message.
                    String msg = body == null ? "HTTP " + response.code()
                            : JsonReader.getString(body, "message", "接口错误");
                    applyMatchData(null, msg);
                    return;
                }
                applyMatchData(JsonReader.getJsonObject(body, "data"), null);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // throwing.
                applyMatchData(null, String.valueOf(t.getMessage()));
            }
        });
    }

    /** 解析 {authorized, matches, leagues}，按时间排序，重建分类。 */
    private void applyMatchData(JsonObject data, String errorMsg) {
        // Cleared before the error check, so after a failure allMatches is empty while
        // visibleMatches keeps the rows from the last filter pass until applyFilters runs again.
        allMatches.clear();
        if (errorMsg != null) {
            statusText.setText("加载失败：" + errorMsg + "（稍后自动重试）");
            statusText.setTextColor(Color.parseColor("#e05a5a"));
        } else {
            authorized = JsonReader.getBoolean(data, "authorized", false);
            JsonArray matchesJson = JsonReader.getJsonArray(data, "matches");
            if (matchesJson != null) {
                for (JsonElement e : matchesJson) {
                    // Entries that are not JSON objects are skipped silently.
                    if (e.isJsonObject()) allMatches.add(parseMatch(e.getAsJsonObject()));
                }
            }
            // 联赛列表（带场次，从接口直接拿）
            leagues.clear();
            JsonArray leaguesJson = JsonReader.getJsonArray(data, "leagues");
            if (leaguesJson != null) {
                for (JsonElement e : leaguesJson) {
                    if (!e.isJsonObject()) continue;
                    JsonObject l = e.getAsJsonObject();
                    League lv = new League();
                    lv.id = JsonReader.getStringOrNull(l, "id");
                    lv.name = JsonReader.getString(l, "name", "");
                    lv.sport = JsonReader.getString(l, "sport", "football");
                    lv.count = JsonReader.getInt(l, "count", 0);
                    // A league with an empty name gets a generic label, so the spinner never shows
                    // a blank item.
                    if (lv.name.isEmpty()) lv.name = "其他";
                    leagues.add(lv);
                }
            }
            // 选中的联赛不在新列表里 → 解除单联赛过滤
            if (leagueId != null) {
                boolean found = false;
                for (League lv : leagues) if (leagueId.equals(lv.id)) { found = true; break; }
                // Resetting sportIndex to 0 points the spinner back at the all-matches item;
                // updateSportSpinner then computes the same position.
                if (!found) { leagueId = null; sportIndex = 0; }
            }
            // Must run after leagues is rebuilt and leagueId checked, because it maps leagueId to
            // a spinner position.
            updateSportSpinner();
            // Plain string comparison; it orders kickoff times chronologically only while all
            // values share one fixed-width format, and empty values sort first.
            Collections.sort(allMatches, (a, b) -> {
                String timeA = a.kickoffAt == null ? "" : a.kickoffAt;
                String timeB = b.kickoffAt == null ? "" : b.kickoffAt;
                return timeA.compareTo(timeB);
            });
            // applyFilters notifies the adapter itself; the notify after this branch covers the
            // error path, where applyFilters does not run.
            applyFilters();
        }
        matchAdapter.notifyDataSetChanged();
    }

    /** 按“运动分类 ∩ 联赛 ∩ 本地搜索”过滤，并刷新列表 + 顶部统计。 */
    private void applyFilters() {
        String sport = currentSportFilter();
        boolean searching = !searchQuery.isEmpty();
        // searchQuery is already trimmed, so a non-empty query always yields at least one token;
        // "a  b" splits into two tokens.
        String[] tokens = searching ? searchQuery.split("\\s+") : new String[0];

        visibleMatches.clear();
        // A match must pass every check to show: search-only entries need a non-empty query, then
        // the sport, the league and every search token must match; the order does not change the
        // result.
        for (Match m : allMatches) {
            // 正常浏览：历史只进搜索不进正常列表；搜索：没搜词就不显示历史
            if (m.searchOnly && (!searching || tokens.length == 0)) continue;
            if (sport != null && !sport.equals(m.sport)) continue;
            if (leagueId != null && !leagueId.equals(m.leagueKey)) continue;
            if (!matchesSearch(m, tokens)) continue;
            visibleMatches.add(m);
        }
        // 统计有视频线路的场次
        int liveCount = 0;
        // The count covers only visible matches and does not consider authorization.
        for (Match m : visibleMatches) if (m.hasStreams) liveCount++;

        String title = "全部赛事";
        if (leagueId != null) {
            // The loop keeps the name of the last league whose id matches; if none matches, the
            // title stays at the all-matches text.
            for (League lv : leagues) if (leagueId.equals(lv.id)) title = lv.name;
        } else if (sportIndex == 1) {
            title = "足球 · 全部联赛";
        } else if (sportIndex == 2) {
            title = "篮球 · 全部联赛";
        }
        if (searchQuery.length() > 0) {
            title = title + " · 搜“" + searchQuery + "”";
        }
        String hint = "";
        // The empty-result hint appears only when data exists; with no data at all, the status
        // shows just the zero count.
        if (visibleMatches.isEmpty() && !allMatches.isEmpty()) {
            hint = tokens.length > 0
                    ? "（没有符合条件的比赛，换个关键字试试，如：英超、皇马、湖人）"
                    : "（暂无比赛）";
        }
        statusText.setText(title + " · 共 " + visibleMatches.size() + " 场 · " + liveCount + " 场可看直播" + hint);
        statusText.setTextColor(Color.parseColor("#8a8a94"));
        matchAdapter.notifyDataSetChanged();
    }

    /** 联赛项 → 该联赛 id（分类项/全部/分隔符为 null） */
    private String leagueIdForPosition(int pos) {
        // Positions 0–2 are the fixed items and 3 is the separator; for example, pos 5 maps to
        // leagues.get(1), and an index past the list yields null.
        if (pos < 4) return null;
        int i = pos - 4;
        return i < leagues.size() ? leagues.get(i).id : null;
    }

    /** 比赛是否支持"文字直播"（比赛中且有数据源） */
    private static boolean hasTextLive(Match m) {
        // Needs status "live" and a non-empty source id; a finished match with a source id does
        // not qualify.
        return "live".equals(m.status) && m.sourceMatchId != null && !m.sourceMatchId.isEmpty();
    }

    /** 接口 status 非 live 即视为未开赛；预约开赛提醒另需排除已完场（finished）。 */
    private static boolean isNotLive(Match m) {
        // An empty or unknown status counts as not live, so callers that mean "not started" must
        // also exclude "finished".
        return !"live".equals(m.status);
    }

    /** 赛事时间 YYYY-MM-DD HH:mm（预约对话框用） */
    private static String kickoffTime(Match m) {
        // A value of 16 or more characters is cut to its first 16 with a 'T' separator replaced by
        // a space; shorter values come back unchanged.
        String t = m.kickoffAt == null ? "" : m.kickoffAt;
        if (t.length() >= 16) return t.substring(0, 16).replace('T', ' ');
        return t;
    }

    /** 未开赛预约：说明提醒方式 → 确认 → 提交预约 */
    private void showBookingDialog(final Match m) {
        // Without a match id there is nothing to send as matchKey, so no dialog is offered.
        if (m.matchId == null || m.matchId.isEmpty()) {
            Toast.makeText(this, "该比赛暂无直播线路", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("预约开赛提醒")
                .setMessage(m.league + " " + m.homeTeam + " vs " + m.awayTeam
                        + "\n开赛时间：" + kickoffTime(m)
                        + "\n\n该比赛暂无直播线路。是否预约开赛提醒？"
                        + "\n开赛前 5 分钟客户端将弹窗并播放提醒音乐（锁屏也响），同时发邮件到您资料里的电子邮箱，请准时收看。")
                .setPositiveButton("预约", (d, w) -> bookRemind(m))
                .setNegativeButton("不预约", null)
                .show();
    }

    /** 取消预约，成功后刷新列表；请求有响应时再执行 onDone */
    private void cancelRemind(String scheduleId, Runnable onDone) {
        apiService.liveRemindCancel(userToken, scheduleId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                // A null body or missing code reads as -1 and counts as failure; a server message,
                // when present, replaces the default toast text either way.
                int rc = JsonReader.getInt(body, "code", -1);
                Toast.makeText(LiveActivity.this,
                        JsonReader.getString(body, "message", rc == 0 ? "已取消预约" : "取消失败"),
                        Toast.LENGTH_SHORT).show();
                // Reloads only on success, so the list picks up the changed reminder flags.
                if (rc == 0) loadGuessLive();
                // onDone runs after any HTTP response, success or not, but not from onFailure;
                // showMyReminders uses it to reopen its list.
                if (onDone != null) onDone.run();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(LiveActivity.this, "取消失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 已预约的比赛点开：再次点击 → 确认取消 */
    private void showCancelDialog(final Match m) {
        new AlertDialog.Builder(this)
                .setTitle("取消预约")
                .setMessage("已预约该比赛的开赛提醒，是否取消？")
                .setPositiveButton("取消预约", (d, w) -> cancelRemind(m.matchId, null))
                .setNegativeButton("保留", null)
                .show();
    }

    /**
     * 预约开赛提醒。
     * rc 回包：0=成功；2=未填邮箱 → 引导去个人资料填邮箱；其他直接提示后端 message。
     */
    private void bookRemind(final Match m) {
        // The request body carries only the match id, under matchKey.
        JsonObject body = new JsonObject();
        body.addProperty("matchKey", m.matchId);
        apiService.liveRemind(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject b = response.body();
                int rc = JsonReader.getInt(b, "code", -1);
                String msg = JsonReader.getString(b, "message", "");
                // Code 2 opens the email prompt and returns before the toast, so the server
                // message is not shown in that case.
                if (rc == 2) { promptEmail(); return; }   // 未填邮箱 → 提示去填
                // The local flag marks this object as booked until the reload replaces allMatches;
                // the toast below shows the server message for success and for every other code,
                // and that message may be empty.
                if (rc == 0) { m.reminded = true; loadGuessLive(); }  // 已预约 → 重载列表
                Toast.makeText(LiveActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(LiveActivity.this, "预约失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 未填邮箱：提示去完善个人资料的电子邮箱 */
    private void promptEmail() {
        // The positive button only opens the profile editor through openProfile; nothing here
        // retries the booking afterwards.
        new AlertDialog.Builder(this)
                .setTitle("需要电子邮箱")
                .setMessage("预约开赛提醒是通过电子邮件通知您的，您的个人资料还没有填写电子邮箱。\n请先在个人资料里完善电子邮箱后再预约。")
                .setPositiveButton("去完善", (d, w) -> openProfile(d, w))
                .setNegativeButton("以后再说", null)
                .show();
    }

    /** 查看当前用户的预约，点击待提醒的预约可取消 */
    private void showMyReminders() {
        apiService.liveRemindMine(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (!response.isSuccessful() || JsonReader.getInt(body, "code", -1) != 0) {
                    Toast.makeText(LiveActivity.this, JsonReader.getString(body, "message", "加载失败"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JsonObject data = JsonReader.getJsonObject(body, "data");
                // Without an email on file the reminder list is never shown, even when reminders
                // exist; the email prompt appears instead.
                if (!JsonReader.getBoolean(data, "hasEmail", false)) { promptEmail(); return; }
                JsonArray arr = JsonReader.getJsonArray(data, "reminders");
                List<JsonObject> list = new ArrayList<>();
                List<String> titles = new ArrayList<>();
                if (arr != null) {
                    for (JsonElement e : arr) {
                        if (!e.isJsonObject()) continue;
                        JsonObject r = e.getAsJsonObject();
                        String st = JsonReader.getString(r, "status", "");
                        if ("cancelled".equals(st) || "expired".equals(st)) continue; // 已取消/已过期不展示
                        // list and titles are appended together, so the row index the dialog
                        // returns addresses both.
                        list.add(r);
                        // Any status other than sent or failed, an empty one included, is shown as
                        // waiting.
                        String tag = "sent".equals(st) ? "已提醒" : "failed".equals(st) ? "发送失败" : "待提醒";
                        titles.add("[" + tag + "] " + JsonReader.getString(r, "kickoffAt", "") + "  "
                                + JsonReader.getString(r, "league", "") + " " + JsonReader.getString(r, "home", "")
                                + " vs " + JsonReader.getString(r, "away", ""));
                    }
                }
                String email = JsonReader.getString(data, "email", "");
                String title = "我的预约" + (email.isEmpty() ? "" : "（提醒到 " + email + "）");
                // Empty after filtering, for example when every reminder was cancelled or expired.
                if (list.isEmpty()) {
                    new AlertDialog.Builder(LiveActivity.this)
                            .setTitle(title).setMessage("暂无预约。点击还没有直播线路的比赛即可预约开赛提醒。")
                            .setPositiveButton("知道了", null).show();
                    return;
                }
                new AlertDialog.Builder(LiveActivity.this)
                        .setTitle(title)
                        .setItems(titles.toArray(new String[0]), (d, w) -> {
                            JsonObject r = list.get(w);
                            // Only pending reminders can be cancelled; sent and failed ones just
                            // get a toast.
                            if (!"pending".equals(JsonReader.getString(r, "status", ""))) {
                                Toast.makeText(LiveActivity.this, "该预约已处理，不能取消", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The reminder id is read as an int and sent as text, so a missing id
                            // becomes "0"; the onDone callback reopens this list with fresh data
                            // after the cancel response.
                            new AlertDialog.Builder(LiveActivity.this)
                                    .setTitle("取消预约")
                                    .setMessage("是否取消这场比赛的开赛提醒？\n" + titles.get(w))
                                    .setPositiveButton("取消预约", (dd, ww) -> cancelRemind(String.valueOf(JsonReader.getInt(r, "id", 0)), () -> showMyReminders()))
                                    .setNegativeButton("保留", null).show();
                        })
                        .setPositiveButton("关闭", null).show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(LiveActivity.this, "加载失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The signature matches the dialog click listener so promptEmail can pass it on; the dialog
     * and button arguments are ignored.
     */
    private void openProfile(DialogInterface dialog, int which) {
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    /**
     * 点比赛：有视频线路 → 线路弹框（只有单条线路且无其他选项时直接播）；
     * 否则比赛中有文字直播 → 文字直播页；未开赛 → 预约开赛提醒。
     */
    private void openMatch(Match match) {
        // 非授权会员：点击直接提示开通授权会员（列表仍展示，便于了解有哪些赛事）
        if (!authorized) {
            // Unauthorized users are stopped before any other check, so the search-only notice and
            // the booking paths never run for them.
            new AlertDialog.Builder(this)
                    .setTitle("赛事直播")
                    .setMessage("非授权会员用户无法观看，请开通授权会员后再来观看精彩赛事。")
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }
        // 仅搜索时展示的比赛：点了只提示已完场
        if (match.searchOnly) {
            new AlertDialog.Builder(this)
                    .setTitle("赛事直播")
                    .setMessage("该比赛已完场（" + (match.kickoffAt != null ? match.kickoffAt : "") + " 开赛），无法观看和预约。")
                    .setPositiveButton("知道了", null).show();
            return;
        }
        // ① 有现成视频线路 → 弹框选，单线路且无其他选项时直接播
        if (match.hasStreams && !match.lines.isEmpty()) {
            // Plays directly only for a single line on a match whose status is "live" and that has
            // no text source; a finished match with one line still gets the chooser, with that
            // line as its only item.
            if (match.lines.size() == 1 && !hasTextLive(match) && !isNotLive(match)) {
                openStream(match, match.lines.get(0));
                return;
            }
            // 选项 = 视频线路 + 文字直播(如有) + 预约/已预约(仅未开赛)
            boolean offerText = hasTextLive(match);   // 仅"比赛中"才列出文字直播
            // Any status other than "live" or "finished", including an empty string, counts as
            // not started here.
            boolean offerRemind = isNotLive(match) && !"finished".equals(match.status);     // 仅未开赛才列出预约
            // offerText needs status "live" and offerRemind needs a status that is neither "live"
            // nor "finished", so at most one of them is true. n is therefore the line count plus 0 or 1.
            int n = match.lines.size() + (offerText ? 1 : 0) + (offerRemind ? 1 : 0);
            // Labels are the lines in server order, then the optional extra at the last index; two
            // lines plus offerRemind give n = 3 with the reminder at index 2, and two lines plus
            // offerText put the text item at index 2, since offerRemind adds no offset.
            String[] labels = new String[n];
            for (int i = 0; i < match.lines.size(); i++) {
                StreamLine l = match.lines.get(i);
                labels[i] = l.label + " · " + (l.title == null ? "" : l.title);
            }
            if (offerText) labels[n - 1 - (offerRemind ? 1 : 0)] = "文字直播";
            if (offerRemind) labels[n - 1] = match.reminded ? "已预约开赛提醒（点击取消）" : "预约开赛提醒";
            // Copied into a final local so the click lambda can read it.
            final boolean hasNotice = offerRemind;
            new AlertDialog.Builder(this)
                    .setTitle(match.league + " " + match.homeTeam + " vs " + match.awayTeam)
                    .setItems(labels, (d, w) -> {
                        // Routing mirrors the label layout: indices below the line count play that
                        // line, the last index is the reminder when offered, and any index left
                        // over can only be the text-commentary item.
                        if (w < match.lines.size()) {
                            openStream(match, match.lines.get(w));
                        } else if (hasNotice && w == labels.length - 1) {
                            // 已预约 → 再次点击给取消；未预约 → 弹提示窗
                            if (match.reminded) showCancelDialog(match);
                            else showBookingDialog(match);
                        } else {
                            openTextLive(match); // 文字直播
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        // ② 无视频线路：比赛中 → 文字直播；未开赛 → 预约开赛提醒；其余 → 提示无线路
        if (hasTextLive(match)) {
            // Without lines, text commentary wins for live matches; not-started matches go to
            // booking, and live matches without a source, like finished ones, fall through to the
            // toast.
            openTextLive(match);
        } else if (isNotLive(match) && !"finished".equals(match.status)) {
            showBookingDialog(match);
        } else {
            Toast.makeText(this, "该比赛暂无直播线路", Toast.LENGTH_SHORT).show();
        }
    }

    private void openStream(Match match, StreamLine line) {
        // A line without a stream URL cannot be played, so the player is not started.
        if (line.url == null || line.url.isEmpty()) {
            Toast.makeText(this, "该线路暂无播放地址", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, LivePlayerActivity.class);
        // The player gets a title built from league, teams and line label, plus the URL, as the
        // string extras "title" and "url".
        intent.putExtra("title", match.league + " " + match.homeTeam + " vs " + match.awayTeam + " · " + line.label);
        intent.putExtra("url", line.url);
        startActivity(intent);
    }

    /** 跳文字直播页 */
    private void openTextLive(Match m) {
        // Scores are passed as ints and can be -1 when parseMatch found none.
        Intent i = new Intent(this, LiveTextActivity.class);
        i.putExtra("sport", m.sport);         // 接口的 sport 字段（basketball/football）
        i.putExtra("id", m.sourceMatchId);    // 文字直播的源 ID
        i.putExtra("home", m.homeTeam);
        i.putExtra("away", m.awayTeam);
        i.putExtra("scoreHome", m.homeScore);
        i.putExtra("scoreAway", m.awayScore);
        startActivity(i);
    }

    private static boolean isBasketball(String sport) {
        // Any other sport value, football included, adds no suffix to the spinner label.
        return "basketball".equals(sport);
    }

    /** 开赛时间显示：今天只显示时刻，明天/后天/昨天加前缀，其余显示 MM-DD HH:mm；无法解析时原样返回。 */
    static String formatKickoff(String value) {
        if (value == null) return "";
        // Expects the date in the first 10 characters and the time at 11–15, as in an ISO-like
        // date-time; values shorter than 16 use the whole string as the time.
        String date = value.length() >= 10 ? value.substring(0, 10) : "";
        String time = value.length() >= 16 ? value.substring(11, 16) : value;
        // A value under 10 characters has no date part and is returned as given, as is an empty
        // string.
        if (date.isEmpty() || time.isEmpty()) return value;
        try {
            // LocalDate.parse throws for text not in yyyy-MM-dd form, and the catch below then
            // returns the raw value.
            LocalDate matchDay = LocalDate.parse(date);
            LocalDate today = LocalDate.now();
            // Whole days from the device's current date in its default zone: +1 gets the tomorrow
            // prefix, +2 the day-after prefix, -1 the yesterday prefix.
            long diff = ChronoUnit.DAYS.between(today, matchDay);
            if (diff == 0) return time;
            if (diff == 1) return "明天 " + time;
            if (diff == 2) return "后天 " + time;
            if (diff == -1) return "昨天 " + time;
            // Any other day drops the year: substring(5) keeps month and day ahead of the time.
            return date.substring(5) + " " + time;
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * 本地搜索匹配：空格分词，全部 token 都命中才算匹配，所以敲
     * "英超 皇马" = 英超 AND 皇马。
     */
    private static boolean matchesSearch(Match m, String[] tokens) {
        for (String tk : tokens) {
            // Empty tokens are skipped and every other token must match, so an empty token array
            // matches every match.
            if (!tk.isEmpty() && !fuzzyContains(m.searchText, tk)) return false;
        }
        return true;
    }

    /**
     * 单 token 匹配：先看原串是否包含；否则仅对 3 字及以上的纯中文 token 容错：
     * 把候选串按空格切词成集合，token 的每个 2 字子串若是其中一个词就计一次命中，
     * 命中数 ≥ max(2, round((L-1)*0.6)) 即算匹配。
     */
    private static boolean fuzzyContains(String hay, String tk) {
        if (hay.contains(tk)) return true;
        final int L = tk.length();
        if (L < 3) return false;                          // 短词不容错
        for (int i = 0; i < L; i++) {
            char c = tk.charAt(i);                        // 仅纯中文 token 容错
            // Any character outside the CJK Unified Ideographs block U+4E00–U+9FFF, letters and
            // digits included, turns fuzzy matching off for this token.
            if (c < '\u4E00' || c > '\u9FFF') return false;
        }
        java.util.Set<String> words = new HashSet<>();
        // Splits on single spaces, so a pair hits only when it equals a whole space-separated word
        // of hay.
        for (String w : hay.split(" ")) {
            if (!w.isEmpty()) words.add(w);
        }
        int hits = 0;
        // A token of length L has L-1 overlapping two-character pairs to test.
        for (int i = 0; i + 2 <= L; i++) {
            if (words.contains(tk.substring(i, i + 2))) hits++;
        }
        // Worked values: L=3 gives round(1.2)=1, raised to 2, so both pairs must hit; L=4 needs
        // round(1.8)=2 of 3; L=5 needs round(2.4)=2 of 4; L=6 needs round(3.0)=3 of 5.
        int need = Math.max(2, (int) Math.round((L - 1) * 0.6));
        return hits >= need;
    }

    private void hideKeyboard(View v) {
        // Any exception while hiding the keyboard is swallowed; failing to hide it is not treated
        // as an error.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    private static Match parseMatch(JsonObject o) {
        Match m = new Match();
        // id and leagueId may be null; a null leagueKey never passes a single-league filter.
        m.matchId = JsonReader.getStringOrNull(o, "id");
        m.league = JsonReader.getString(o, "league", "");
        m.leagueKey = JsonReader.getStringOrNull(o, "leagueId");
        // Lower-cased to compare with the lower-cased query; search relies only on this server
        // field, since team and league names are not added to it here.
        m.searchText = JsonReader.getString(o, "searchText", "").toLowerCase();
        m.homeTeam = JsonReader.getString(o, "home", "");
        m.awayTeam = JsonReader.getString(o, "away", "");
        m.kickoffAt = JsonReader.getString(o, "kickoffAt", "");
        m.status = JsonReader.getString(o, "status", "");
        m.sport = JsonReader.getString(o, "sport", "football");
        // A missing or empty sport counts as football, both for filtering and for the
        // text-commentary screen.
        if (m.sport.isEmpty()) m.sport = "football";
        m.sourceMatchId = JsonReader.getStringOrNull(o, "sourceMatchId");
        m.reminded = JsonReader.getBoolean(o, "reminded", false);   // 该用户是否已预约开赛提醒
        m.searchOnly = JsonReader.getBoolean(o, "searchOnly", false); // 仅搜索时展示
        JsonObject score = JsonReader.getJsonObject(o, "score");
        // The score is read only when the object has a home field; if away is then missing,
        // awayScore stays -1.
        if (score != null && score.has("home")) {
            m.homeScore = JsonReader.getInt(score, "home", -1);
            m.awayScore = score.has("away") ? JsonReader.getInt(score, "away", -1) : -1;
        }
        JsonArray lines = JsonReader.getJsonArray(o, "lines");
        if (lines != null) {
            for (JsonElement e : lines) {
                if (!e.isJsonObject()) continue;
                JsonObject l = e.getAsJsonObject();
                StreamLine line = new StreamLine();
                line.label = JsonReader.getString(l, "label", "线路");
                // An empty label falls back to the generic one, so the chooser never shows a blank
                // line name.
                if (line.label.isEmpty()) line.label = "线路";
                line.title = JsonReader.getString(l, "title", "");
                line.url = JsonReader.getStringOrNull(l, "streamUrl");
                m.lines.add(line);
            }
        }
        // hasStreams is derived from the parsed lines rather than read from the payload.
        m.hasStreams = !m.lines.isEmpty();
        return m;
    }

    /** 重建运动分类 Spinner：全部 / 足球 / 篮球 / 每联赛(一级)。点顶级项切运动，点联赛项切单联赛。 */
    private void updateSportSpinner() {
        // Layout: 0 all, 1 football, 2 basketball, and only when leagues exist a separator at 3
        // with leagues from 4 in list order, matching leagueIdForPosition.
        List<String> labels = new ArrayList<>();
        labels.add("全部赛事");
        labels.add("足球");
        labels.add("篮球");
        if (!leagues.isEmpty()) {
            labels.add("— 联赛 —");   // 分隔符
            for (League lv : leagues) {
                labels.add(lv.name + " " + lv.count + (isBasketball(lv.sport) ? " · 篮球" : ""));
            }
        }
        // sportIndex：0 全部 1 足球 2 篮球 3=分隔符(不选中) 4+=联赛
        int selPos;
        // For example, a leagueId equal to leagues[2].id selects position 6.
        if (leagueId != null) {
            int found = -1;
            for (int i = 0; i < leagues.size(); i++) if (leagueId.equals(leagues.get(i).id)) { found = i; break; }
            if (found < 0) { selPos = 0; leagueId = null; } // 联赛已不在列表里则回全部
            else selPos = 4 + found;
            sportIndex = selPos;
        } else {
            selPos = sportIndex;
            if (selPos == 3) selPos = 0;   // 曾停在分隔符则回全部
            // With no league chosen, only the three fixed positions are used, so the stored index
            // is kept within 0–2.
            selPos = Math.min(selPos, 2);
            sportIndex = selPos;
        }
        // The flag brackets clear, addAll and setSelection so onItemSelected ignores callbacks
        // these calls raise synchronously.
        updatingSpinner = true;   // 抑制 setSelection 触发的 onItemSelected
        sportAdapter.clear();
        sportAdapter.addAll(labels);
        sportSpinner.setSelection(selPos);
        updatingSpinner = false;
    }

    /** 分类筛选：1=足球 2=篮球，选了单个联赛则按该联赛的运动，其余(含全部)=不过滤 */
    private String currentSportFilter() {
        // With a league chosen, sportIndex is 4 or more, so control reaches the league lookup;
        // that league's sport then narrows the list together with the leagueKey check in
        // applyFilters.
        if (sportIndex == 1) return "football";
        if (sportIndex == 2) return "basketball";
        // 选了单个联赛 → 按该联赛过滤运动
        if (leagueId != null) {
            for (League lv : leagues) if (leagueId.equals(lv.id)) return lv.sport;
        }
        return null; // 全部赛事 → 不过滤
    }
}
