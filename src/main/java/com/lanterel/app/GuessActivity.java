/*
 * Loads the match list for one sport from the API and shows each match as a multi-line text row,
 * with an optional league filter. Control flows from loadMatches to the response callback, which
 * fills allMatches and the betting limits, then to setupLeagueSpinner, which builds league
 * choices, then to filterMatches, which rebuilds visibleMatches and matchLabels in the same order
 * before notifying the adapter. A tapped row's position is looked up in visibleMatches, and that
 * match is sent as JSON to GuessBetActivity. Toggling the sport or resuming the screen starts a
 * fresh load, and only the newest request may change the lists.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
 * 竞彩主界面，只显示比赛列表。
 * 足球：胜平负 + 让球胜平负 | 篮球：胜负 + 让分胜负
 */
public class GuessActivity extends AppCompatActivity {

    /**
     * An empty token means not logged in: onCreate then closes the screen and onResume skips
     * loading.
     */
    private String userToken;
    private ApiService api;

    private ItemAdapter adapter;
    private TextView statusText;
    private TextView toggleText;
    private Spinner leagueSpinner;

    private String sport = "football";
    /**
     * Holds the most recently started request; both callbacks compare against it so a late reply
     * for an earlier sport or load is dropped.
     */
    private Call<JsonObject> matchesCall;

    /**
     * Row texts shown by the adapter; entry i always describes visibleMatches entry i, because
     * filterMatches builds both lists in one order.
     */
    private final List<String> matchLabels = new ArrayList<>();
    /**
     * Every match from the last successful response for the current sport; filtering only reads
     * it, so changing the league never needs a reload.
     */
    private final List<JsonObject> allMatches = new ArrayList<>();
    /**
     * Null means all leagues are shown; any other value keeps only matches whose league field
     * equals it exactly.
     */
    private String selectedLeague = null;

    /**
     * Matches that passed the league filter, indexed by adapter position for openMatch.
     */
    private final List<JsonObject> visibleMatches = new ArrayList<>();

    /**
     * These defaults stand until a successful response overwrites them; unitPrice and maxTimes are
     * forwarded to the bet screen.
     */
    private long unitPrice = 2;
    private long maxTimes = 50000;
    private long maxAmount = 0;
    /**
     * Used only as a switch: when above zero, rows also show how many bets the user already placed
     * on that match.
     */
    private long maxBetsMatch = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_list_page);

        ((TextView) findViewById(R.id.text_list_title)).setText("足篮球竞猜");

        toggleText = findViewById(R.id.text_list_toggle);
        toggleText.setText("当前查看：足球比赛，点击切换篮球");
        toggleText.setOnClickListener(v -> onToggleSport(v));
        toggleText.setVisibility(View.VISIBLE);
        toggleText.setClickable(true);

        statusText = findViewById(R.id.text_list_status);
        leagueSpinner = findViewById(R.id.text_list_league_spinner);
        userToken = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        adapter = ItemAdapter.attachWithListener(findViewById(R.id.text_list_recycler), matchLabels, (position, label) -> openMatch(position, label));

        findViewById(R.id.text_list_back).setOnClickListener(v -> finish());
        Button myBetsBtn = findViewById(R.id.text_list_back_home);
        myBetsBtn.setText("我的注单");
        myBetsBtn.setOnClickListener(v -> openMyBets(v));

        // Views and the adapter are set up before this check, and the early return skips
        // loadMatches when there is no token.
        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        loadMatches();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!userToken.isEmpty()) {
            loadMatches();
        }
    }

    /**
     * Clearing before the request makes the old sport's rows disappear at once instead of
     * lingering until the reply arrives.
     */
    private void loadMatches() {
        statusText.setText("加载中...");
        statusText.setVisibility(View.VISIBLE);
        matchLabels.clear();
        allMatches.clear();
        visibleMatches.clear();
        if (adapter != null) adapter.notifyDataSetChanged();

        // The sport is read when the call is built, so a toggle afterwards needs its own request.
        Call<JsonObject> request = api.guessMatches(userToken, sport);
        matchesCall = request;
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The activity may have closed while the request was running; its views must not
                // be touched then.
                if (isFinishing() || isDestroyed()) return;
                if (request != matchesCall) return;
                JsonObject body = response.body();
                // onCreate and onResume both call loadMatches on first launch, so two requests can
                // be in flight. Only the most recently started request is applied, and it clears the
                // lists before filling them, so the rows are not doubled.
                matchLabels.clear();
                allMatches.clear();
                visibleMatches.clear();

                // A missing body or an unsuccessful status hides the league picker and leaves the
                // list empty with the error text shown.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    leagueSpinner.setVisibility(View.GONE);
                    statusText.setText("加载失败：" + JsonUtils.parseErrorMessage(body));
                    statusText.setVisibility(View.VISIBLE);
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                }

                JsonObject data = JsonUtils.getDataObject(body);
                unitPrice = JsonUtils.getLong(data, "unit_price");
                maxTimes = JsonUtils.getLong(data, "max_times");
                maxAmount = JsonUtils.getLong(data, "max_amount");
                maxBetsMatch = JsonUtils.getLong(data, "max_bets_match");

                // A missing or non-array matches field becomes an empty array, so filterMatches
                // shows the no-matches message.
                JsonArray matches = data.has("matches") && data.get("matches").isJsonArray()
                        ? data.getAsJsonArray("matches") : new JsonArray();

                for (int i = 0; i < matches.size(); i++) {
                    JsonObject m = matches.get(i).getAsJsonObject();
                    allMatches.add(m);
                }

                setupLeagueSpinner();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (request != matchesCall) return;
                matchLabels.clear();
                allMatches.clear();
                visibleMatches.clear();
                leagueSpinner.setVisibility(View.GONE);
                statusText.setText("网络错误：" + t.getMessage());
                statusText.setVisibility(View.VISIBLE);
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }

    private void setupLeagueSpinner() {
        // Without a spinner view every match is listed unfiltered.
        if (leagueSpinner == null) {
            filterMatches();
            return;
        }

        // Reset on each reload so a league picked for the other sport cannot hide every match.
        selectedLeague = null;
        List<String> tabs = new ArrayList<>();
        // Listed leagues come first in this fixed order, but only if some match has them; other
        // leagues follow in order of first appearance, e.g. matches in 意甲, a league X, then 英超
        // give tabs 英超, 意甲, X.
        String[] priority = "basketball".equals(sport)
                ? new String[]{"NBA", "CBA"}
                : new String[]{"英超", "意甲", "西甲", "德甲", "法甲", "中超"};
        for (String p : priority) {
            for (JsonObject m : allMatches) {
                if (p.equals(JsonUtils.getStringField(m, "league"))) {
                    tabs.add(p);
                    break;
                }
            }
        }
        for (JsonObject m : allMatches) {
            String league = JsonUtils.getStringField(m, "league");
            if (league != null && !league.isEmpty() && !tabs.contains(league)) {
                tabs.add(league);
            }
        }

        // With one league or none, a picker adds nothing, so it is hidden and all matches are
        // listed.
        if (allMatches.isEmpty() || tabs.size() <= 1) {
            leagueSpinner.setVisibility(View.GONE);
            filterMatches();
            return;
        }

        // Item 0 stands for all leagues, so the item at position p is tabs entry p minus one.
        List<String> spinnerItems = new ArrayList<>();
        spinnerItems.add("全部联赛");
        spinnerItems.addAll(tabs);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leagueSpinner.setAdapter(spinnerAdapter);
        leagueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0, or a negative position, clears the filter.
                selectedLeague = position <= 0 ? null : spinnerItems.get(position);
                filterMatches();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        leagueSpinner.setVisibility(View.VISIBLE);
        // Filters right away so the list fills without waiting for a selection event.
        filterMatches();
    }

    private void filterMatches() {
        matchLabels.clear();
        visibleMatches.clear();
        for (JsonObject m : allMatches) {
            if (selectedLeague != null && !selectedLeague.equals(JsonUtils.getStringField(m, "league"))) {
                continue;
            }
            visibleMatches.add(m);
        }
        for (JsonObject m : visibleMatches) {
            matchLabels.add(buildMatchLabel(m));
        }

        // The empty message tells apart a league with no matches from a sport with no matches at
        // all.
        if (matchLabels.isEmpty()) {
            statusText.setText(selectedLeague != null
                    ? "该联赛暂无在售比赛"
                    : ("basketball".equals(sport)
                    ? "暂无在售篮球比赛（竞彩休赛期可能无场次）"
                    : "暂无在售足球比赛（竞彩休赛期可能无场次）"));
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void openMatch(int position, String label) {
        // A stale position from a list that was rebuilt in the meantime is ignored instead of
        // throwing.
        if (position < 0 || position >= visibleMatches.size()) return;
        JsonObject match = visibleMatches.get(position);
        Intent intent = new Intent(this, GuessBetActivity.class);
        // The match is passed as a JSON string, together with the sport and the two limits the bet
        // screen needs.
        intent.putExtra("match", match.toString());
        intent.putExtra("sport", sport);
        intent.putExtra("unit_price", unitPrice);
        intent.putExtra("max_times", maxTimes);
        startActivity(intent);
    }

    private void onToggleSport(View v) {
        // Flipping the sport and reloading also replaces matchesCall, so a reply still pending for
        // the previous sport is dropped.
        sport = "basketball".equals(sport) ? "football" : "basketball";
        toggleText.setText("当前查看：" + ("basketball".equals(sport) ? "篮球比赛，点击切换足球" : "足球比赛，点击切换篮球"));
        loadMatches();
    }

    private void openMyBets(View v) {
        startActivity(new Intent(this, LotteryMyBetsActivity.class));
    }

    /** 构建比赛列表展示文字（含胜负+让球胜负赔率）*/
    private String buildMatchLabel(JsonObject match) {
        // Rows read: header with number and league, teams, start time, the straight odds line, an
        // optional handicap line, an optional bet count, then a tap hint.
        StringBuilder sb = new StringBuilder();
        boolean isFootball = "football".equals(sport);

        sb.append(JsonUtils.getStringField(match, "match_num_str")).append(" · ")
          .append(JsonUtils.getStringField(match, "league"))
          .append("（").append(isFootball ? "足球" : "篮球").append("）\n");
        sb.append("    ").append(JsonUtils.getStringField(match, "home_team"))
          .append(" 对 ").append(JsonUtils.getStringField(match, "away_team")).append("\n");
        sb.append("    开赛：").append(JsonUtils.getStringField(match, "match_time")).append("\n");

        // 胜负/胜平负赔率行
        JsonObject had = match.has("odds") && match.getAsJsonObject("odds").has("had")
                ? match.getAsJsonObject("odds").getAsJsonObject("had") : new JsonObject();
        // A missing odds object or missing market becomes an empty object, so formatOdds prints
        // its placeholder for each outcome.
        JsonObject hhad = match.has("odds") && match.getAsJsonObject("odds").has("hhad")
                ? match.getAsJsonObject("odds").getAsJsonObject("hhad") : new JsonObject();

        if (isFootball) {
            sb.append("    胜平负赔率：主胜 ").append(formatOdds(had, "w"))
              .append("，平局 ").append(formatOdds(had, "d"))
              .append("，客胜 ").append(formatOdds(had, "l")).append("\n");
        } else {
            sb.append("    胜负赔率：主胜 ").append(formatOdds(had, "w"))
              .append("，客胜 ").append(formatOdds(had, "l")).append("\n");
        }

        // 让球/让分
        double goalLine = hhad.has("goal_line") && !hhad.get("goal_line").isJsonNull()
                ? hhad.get("goal_line").getAsDouble() : 0;
        // A line of zero, or a missing one, hides the handicap row; -1 reads as home gives 1.0 and
        // 1.5 as home receives 1.5, since doubles print with a decimal point.
        if (goalLine != 0) {
            String glStr = (goalLine < 0 ? "主队让" + (-goalLine) : "主队受让" + goalLine) + "球";
            if (isFootball) {
                sb.append("    让球盘（").append(glStr).append("）：主胜 ")
                  .append(formatOdds(hhad, "w"))
                  .append("，平 ").append(formatOdds(hhad, "d"))
                  .append("，客胜 ").append(formatOdds(hhad, "l")).append("\n");
            } else {
                sb.append("    让分盘（").append(glStr).append("）：主胜 ")
                  .append(formatOdds(hhad, "w"))
                  .append("，客胜 ").append(formatOdds(hhad, "l")).append("\n");
            }
        }

        // 本场已下注数（仅在设有单场注数限制时显示）
        int myCount = JsonUtils.getInt(match, "my_count");
        // Shown only when a per-match limit exists and the user has at least one bet here.
        if (maxBetsMatch > 0 && myCount > 0) {
            sb.append("    本场已下 ").append(myCount).append(" 笔\n");
        }

        sb.append("    点击本场进入下注");
        return sb.toString();
    }

    /**
     * Missing, JSON null, zero or negative odds print the placeholder; 1.85 prints as 1.85.
     */
    private String formatOdds(JsonObject odds, String key) {
        if (odds == null || !odds.has(key) || odds.get(key).isJsonNull()) return "无";
        double val = odds.get(key).getAsDouble();
        return val > 0 ? String.valueOf(val) : "无";
    }
}
