/*
 * Shows the text play-by-play for one match, with the sport, id, team names and scores read from
 * the launching Intent. loadEvents fetches events through guessLiveText and replaces the whole
 * list on each good reply, and refreshTask repeats this every ten seconds on the main looper. The
 * loading flag keeps at most one request in flight, so a tick that finds one pending does nothing.
 * A reply code of 2 sets forbidden, after which ticks still fire but send no request; onDestroy
 * stops both the loop and the pending call.
 */
package com.lanterel.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 文字直播页：进页即请求 guessLiveText 接口，之后每 10 秒自动刷新。
 */
public class LiveTextActivity extends AppCompatActivity {

    /**
     * Ten seconds in milliseconds, used for the first delay after onCreate and for every
     * reschedule.
     */
    private static final int REFRESH_INTERVAL = 10 * 1000;
    /**
     * Index 0 is unused so that a period number maps straight to its name; 5 is overtime.
     */
    private static final String[] PERIOD_NAMES = {"", "第一节", "第二节", "第三节", "第四节", "加时"};

    /** 一条文字直播事件。*/
    static class LiveEvent {
        String text;
        /** 比赛时钟。*/
        String clock;
        /** 事件发生时的比分。*/
        String score;
        /** 节序（1-4 为第一至第四节，5 为加时）；缺省为 -1。*/
        int period = -1;
    }

    private final List<LiveEvent> eventList = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ApiService apiService;
    private String authHeader;
    private String sport;
    private String matchId;
    private String homeTeam;
    private String awayTeam;
    /**
     * Scores come only from the Intent and replies never update them; -1 means unknown and hides
     * the score in the status line.
     */
    private int homeScore = -1;
    private int awayScore = -1;
    /**
     * Set when a request starts and cleared in either callback.
     */
    private boolean loading;
    /** The request in flight, cancelled at destroy so that no reply lands on a closed screen. */
    private Call<JsonObject> call;
    /** 无权限（非授权会员）后不再刷新。 */
    private boolean forbidden;

    private EventAdapter adapter;
    private TextView title;
    private TextView status;
    private TextView emptyView;

    /**
     * Reschedules itself after every run, even when loadEvents returns early, so it keeps running
     * until onDestroy removes it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadEvents();
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_text);

        Intent intent = getIntent();
        sport = intent.getStringExtra("sport");
        matchId = intent.getStringExtra("id");
        homeTeam = intent.getStringExtra("home");
        awayTeam = intent.getStringExtra("away");
        homeScore = intent.getIntExtra("scoreHome", -1);
        awayScore = intent.getIntExtra("scoreAway", -1);

        title = findViewById(R.id.title);
        status = findViewById(R.id.status);
        setTitle("文字直播 · " + (homeTeam == null ? "" : homeTeam) + " vs "
                + (awayTeam == null ? "" : awayTeam));
        title.setText((homeTeam == null ? "" : homeTeam) + " vs " + (awayTeam == null ? "" : awayTeam));

        findViewById(R.id.btnTeam).setOnClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EventAdapter();
        recyclerView.setAdapter(adapter);

        emptyView = findViewById(R.id.emptyView);
        if (emptyView != null) {
            emptyView.setText((homeTeam == null ? "" : homeTeam) + " vs " + (awayTeam == null ? "" : awayTeam)
                    + "\n\n数据源暂未提供这场比赛的文字直播。"
                    + "\n\n不是所有比赛都有文字直播（低级别联赛常没有）；比赛刚开始时也可能要等几分钟才有。"
                    + "\n\n本页面每 10 秒自动刷新，一旦有事件会自动显示出来，不需要重新打开。");
        }

        apiService = ApiClient.get().create(ApiService.class);
        authHeader = JsonUtils.buildAuthHeader(this);

        // Without a match id nothing is requested and no refresh is scheduled, so the empty-state
        // explanation stays on screen.
        if (matchId == null || matchId.isEmpty()) {
            status.setText("该比赛暂无文字直播");
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            return;
        }

        // One load right away, then the first refresh ten seconds later.
        loadEvents();
        handler.postDelayed(refreshTask, REFRESH_INTERVAL);
    }

    @Override
    protected void onDestroy() {
        // Stops the refresh loop, which would otherwise keep rescheduling itself, and the request in flight.
        handler.removeCallbacksAndMessages(null);
        if (call != null) call.cancel();
        super.onDestroy();
    }

    private void loadEvents() {
        // Skips when a request is pending, access was refused or there is no match id; for
        // example, a reply that takes 12 seconds makes the tick at 10 seconds do nothing and the
        // tick at 20 seconds load again.
        if (loading || forbidden || matchId == null) return;
        loading = true;
        // The sport defaults to football when the Intent gives none.
        String sportType = sport == null ? "football" : sport;
        // Kept in the field so onDestroy can cancel it; the loading guard means each new request
        // overwrites only a call that has already finished.
        call = apiService.guessLiveText(authHeader, sportType, matchId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply that was already on its way when the screen was destroyed is dropped.
                if (call.isCanceled()) return;
                loading = false;
                JsonObject body = response.body();
                int code = JsonUtils.getIntOrDefault(body, "code", -1);
                // Success needs both an HTTP success status and code 0 in the body; any other code
                // except 2 is treated as a passing failure and retried on the next tick.
                if (response.isSuccessful() && code == 0) {
                    JsonObject data = JsonUtils.getJsonObject(body, "data");
                    JsonArray events = JsonUtils.getJsonArray(data, "events");
                    // Each good reply replaces the list entirely and keeps the server's order
                    // unchanged.
                    eventList.clear();
                    if (events != null) {
                        for (JsonElement element : events) {
                            JsonObject obj = element.getAsJsonObject();
                            LiveEvent event = new LiveEvent();
                            event.text = JsonUtils.getStringField(obj, "text");
                            event.clock = JsonUtils.getStringField(obj, "clock");
                            event.score = JsonUtils.getStringField(obj, "score");
                            event.period = JsonUtils.getIntOrDefault(obj, "period", -1);
                            eventList.add(event);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Scores 3 and 1 from the Intent give · 比分 3:1; with homeScore at -1 this part
                    // is left out.
                    String scoreText = homeScore >= 0 ? " · 比分 " + homeScore + ":" + awayScore : "";
                    String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                    boolean empty = eventList.isEmpty();
                    emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                    status.setText((empty
                            ? "暂无文字事件（数据源未提供），每 10 秒自动重试"
                            : "共 " + eventList.size() + " 条事件 · 最新在前 · 每 10 秒刷新" + scoreText)
                            + " · 更新于 " + time);
                } else if (code == 2) {
                    // Setting forbidden stops further requests for the life of this screen, so the
                    // dialog appears only once because later ticks return early.
                    forbidden = true;
                    new androidx.appcompat.app.AlertDialog.Builder(LiveTextActivity.this)
                            .setTitle("文字直播")
                            .setMessage("非授权会员用户无法观看，请开通授权会员后再来观看精彩赛事。")
                            .setPositiveButton("知道了", null)
                            .show();
                    status.setText("非授权会员用户无法观看");
                } else {
                    status.setText("更新失败，稍后自动重试");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable error) {
                // Network or parsing failures keep the current list on screen and change only the
                // status; the next tick retries.
                loading = false;
                status.setText("更新失败，稍后自动重试");
            }
        });
    }

    /** 节序中文名；超出表范围时返回"第 N 节"。*/
    static String periodName(int period) {
        // For example, 2 gives 第二节, 5 gives 加时 and 7 gives 第7节; 0 and negative values also fall to
        // the numbered form, though the adapter calls this only for positive periods.
        return period >= 1 && period < PERIOD_NAMES.length ? PERIOD_NAMES[period] : "第" + period + "节";
    }

    /** 事件列表适配器（前三条高亮）。*/
    private class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {
        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_live_text, parent, false);
            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            LiveEvent event = eventList.get(position);
            StringBuilder info = new StringBuilder();
            // Builds the info line from the parts present, so period 2, clock 05:12 and score
            // 88-80 give 第二节 05:12  88-80; the line is hidden when all three are absent.
            if (event.period > 0) {
                info.append(LiveTextActivity.periodName(event.period)).append(" ");
            }
            if (!event.clock.isEmpty()) {
                info.append(event.clock);
            }
            if (!event.score.isEmpty()) {
                info.append("  ").append(event.score);
            }
            holder.infoView.setText(info.toString());
            holder.infoView.setVisibility(info.length() == 0 ? View.GONE : View.VISIBLE);
            holder.eventText.setText(event.text);
            // Rows at positions 0 to 2 get the highlight color and the rest the muted one; the
            // color is set on every bind because row views are recycled.
            holder.eventText.setTextColor(Color.parseColor(position < 3 ? "#ff5d5d" : "#d8d8e0"));
        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }

        class EventViewHolder extends RecyclerView.ViewHolder {
            TextView infoView;
            TextView eventText;

            EventViewHolder(View itemView) {
                super(itemView);
                infoView = itemView.findViewById(R.id.tvInfo);
                eventText = itemView.findViewById(R.id.tvText);
            }
        }
    }
}
