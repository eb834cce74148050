/*
 * Lets a signed-in user place a bet on one match, which arrives as a JSON string intent extra, by
 * choosing a play type and a pick from two spinners and typing a multiplier. onCreate parses the
 * match and reads the sport, unit price and maximum multiplier, then fills the match summary,
 * loadScores and initPlayTypes. initPlayTypes picks the first play type and calls
 * refreshPickOptions, which fills the pick spinner and sets pick. A change of play type, pick or
 * multiplier reruns updatePreview. Every odds lookup reads the shared match object's "odds" map
 * through getOddsObject and getOddsValue. submitBet checks pick and multiplier, posts them with
 * the match id, and keeps the submit button disabled until a callback runs.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuessBetActivity extends AppCompatActivity {
    private String token;
    private ApiService apiService;

    /**
     * After onCreate passes its null check this is non-null, because a parse failure finishes the
     * activity before any view is set up.
     */
    private JsonObject match;
    /**
     * Any value other than "football" is treated as the two-outcome sport: no draw pick, no
     * correct-score play, and points instead of goals in the handicap text.
     */
    private String sport = "football";

    private Spinner playTypeSpinner;
    private Spinner pickSpinner;
    private Button submitButton;
    private EditText timesEdit;
    private TextView hintText;
    private TextView statusText;

    /**
     * An empty pick means the current play type has no priced option; it blocks submitBet and
     * switches the preview to the no-option hint.
     */
    private String playType = "had";
    private String pick = "";
    /**
     * Filled only by loadScores, which must run before initPlayTypes because "crs" is offered only
     * when this list is non-empty.
     */
    private final List<String> scores = new ArrayList<>();
    /**
     * Each list is built in step with a spinner label list, so a spinner position indexes the key
     * sent to the server.
     */
    private final List<String> playTypeValues = new ArrayList<>();
    private final List<String> pickValues = new ArrayList<>();

    private long unitPrice = 2L;
    private long maxTimes = 50000L;

    /**
     * Returns 0 for a missing, null or non-numeric entry, and callers treat odds <= 0 as
     * unavailable. onCreate also uses it to read the numeric "goal_line" from the "hhad" object.
     */
    private double getOddsValue(String playType, String pick) {
        JsonObject oddsObj = getOddsObject(playType);
        if (oddsObj == null) {
            return 0D;
        }
        if (!oddsObj.has(pick) || oddsObj.get(pick).isJsonNull()) {
            return 0D;
        }
        try {
            return oddsObj.get(pick).getAsDouble();
        } catch (Exception e) {
            return 0D;
        }
    }

    /**
     * Returns null when the match has no "odds" map or no entry for this play type, which makes
     * every odds value for that type 0.
     */
    private JsonObject getOddsObject(String playType) {
        if (match == null || !match.has("odds")) {
            return null;
        }
        JsonObject odds = match.getAsJsonObject("odds");
        if (!odds.has(playType)) {
            return null;
        }
        return odds.getAsJsonObject(playType);
    }

    /**
     * Empty, non-numeric or out-of-range text parses to 0, and negatives clamp to 0. So "-3" gives
     * 0, which submitBet then rejects as below 1.
     */
    private long getTimes() {
        String timesText = timesEdit.getText().toString().trim();
        long times = 0L;
        try {
            times = Long.parseLong(timesText);
        } catch (Exception ignored) {
        }
        return Math.max(0L, times);
    }

    /**
     * Skips options priced at 0 or less. For example, if football "had" has prices only for w and
     * l, pickValues becomes [w, l] and spinner position 1 maps to "l".
     */
    private void refreshPickOptions() {
        pickValues.clear();
        List<String> labels = new ArrayList<>();
        boolean isFootball = "football".equals(sport);

        if ("crs".equals(playType)) {
            for (String score : scores) {
                double odds = getOddsValue("crs", score);
                if (odds <= 0) {
                    continue;
                }
                pickValues.add(score);
                labels.add("比分 " + score + "（赔率 " + formatOdds(odds) + "）");
            }
        } else {
            // Only football has a draw option. "had" and "hhad" use the same w/d/l keys.
            String[][] opts = isFootball
                    ? new String[][]{{"w", "主胜"}, {"d", "平局"}, {"l", "客胜"}}
                    : new String[][]{{"w", "主胜"}, {"l", "客胜"}};
            for (String[] opt : opts) {
                double odds = getOddsValue(playType, opt[0]);
                if (odds <= 0) {
                    continue;
                }
                pickValues.add(opt[0]);
                labels.add(opt[1] + "（赔率 " + formatOdds(odds) + "）");
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pickSpinner.setAdapter(adapter);
        pickSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The bounds check guards a callback arriving while the adapter is empty.
                if (position >= 0 && position < pickValues.size()) {
                    pick = pickValues.get(position);
                    updatePreview();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Sets pick to the first option directly, so the preview and submit state are correct
        // without waiting for the spinner listener.
        pick = pickValues.isEmpty() ? "" : pickValues.get(0);
        updatePreview();
    }

    private void submitBet() {
        if (pick.isEmpty()) {
            ToastUtil.showToast(this, "请先选择玩法和选项");
            return;
        }
        long times = getTimes();
        if (times < 1) {
            ToastUtil.showToast(this, "请输入倍数（1 起步）");
            return;
        }
        // Accepted multipliers run from 1 to maxTimes inclusive.
        if (times > maxTimes) {
            // A very large maximum means the server does not cap the multiplier
            String cap = maxTimes >= 999999999999999L ? "倍数不限制，银两足够即可" : "倍数最大 " + maxTimes;
            ToastUtil.showToast(this, cap);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("match_id", JsonUtils.getInt(match, "id"));
        body.addProperty("play_type", playType);
        body.addProperty("pick", pick);
        body.addProperty("times", times);
        // Disabled so repeated taps can't send duplicate bets while the request is in flight.
        submitButton.setEnabled(false);
        statusText.setText("正在提交下注...");
        apiService.guessBet(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A response can arrive after the activity has closed; views are then left
                // untouched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                submitButton.setEnabled(true);
                JsonObject json = response.body();
                // Retrofit leaves body() null for non-2xx responses, so HTTP errors also land
                // here.
                if (json == null) {
                    statusText.setText("网络错误，请稍后再试");
                    return;
                }
                if (JsonUtils.isSuccess(json)) {
                    JsonObject data = JsonUtils.getDataObject(json);
                    long amount = JsonUtils.getLong(data, "amount");
                    long winAmount = JsonUtils.getLong(data, "win_amount");
                    // Shows the odds the server locked in, which may differ from the preview; a
                    // missing value displays as 0.
                    double lockedOdds = data.has("odds") && !data.get("odds").isJsonNull()
                            ? data.get("odds").getAsDouble() : 0D;
                    statusText.setText("下注成功：费用 " + amount + " 银两，锁定赔率 " + formatOdds(lockedOdds)
                            + "，若中派奖 " + winAmount + " 银两。可在「我的注单」查看进度。");
                    ToastUtil.showToast(GuessBetActivity.this, "下注成功");
                    return;
                }
                statusText.setText(JsonUtils.parseErrorMessage(json));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                submitButton.setEnabled(true);
                statusText.setText("网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * cost = unitPrice × times and payout = round(cost × odds). For example, a price of 2, times
     * 10 and odds 1.85 give cost 20 and payout 37. It runs on every keystroke, so invalid text
     * previews a cost of 0.
     */
    private void updatePreview() {
        if (pick.isEmpty()) {
            hintText.setText("该玩法暂无可选选项，请换其它玩法");
            return;
        }
        long times = getTimes();
        long cost = unitPrice * times;
        double odds = getOddsValue(playType, pick);
        long potentialWin = Math.round(cost * odds);
        hintText.setText("倍数 " + times + "，费用 " + cost + " 银两，若中预计派奖 "
                + potentialWin + " 银两（赔率 " + formatOdds(odds) + "）");
    }

    /**
     * Keeps only keys containing ":" as exact scores. The catch-all outcomes are appended
     * afterwards in a fixed order.
     */
    private void loadScores() {
        scores.clear();
        JsonObject crs = getOddsObject("crs");
        if (!"football".equals(sport) || crs == null) {
            return;
        }
        List<String> sortedScores = new ArrayList<>();
        for (String key : crs.keySet()) {
            if (key == null || !key.contains(":")) {
                continue;
            }
            sortedScores.add(key);
        }
        // Order "home:away" scores by home goals, then away goals; fall back to text order
        sortedScores.sort((a, b) -> {
            String[] pa = a.split(":");
            String[] pb = b.split(":");
            try {
                // Encodes home×100+away, so "1:3" becomes 103 and "2:1" becomes 201, and 1:3 sorts
                // first. If either key fails to parse, the comparison falls back to plain string
                // order.
                int ga = Integer.parseInt(pa[0]) * 100 + Integer.parseInt(pa[1]);
                int gb = Integer.parseInt(pb[0]) * 100 + Integer.parseInt(pb[1]);
                return ga - gb;
            } catch (Exception e) {
                return a.compareTo(b);
            }
        });
        scores.addAll(sortedScores);
        // These keys contain no ":", so the sorted list skipped them; each is added only if it has
        // odds.
        String[] others = new String[]{"胜其他", "平其他", "负其他"};
        for (String key : others) {
            if (crs.has(key)) {
                scores.add(key);
            }
        }
    }

    /**
     * "had" is always offered first. "hhad" is offered only with a non-zero goal line, and "crs"
     * only for football with at least one score.
     */
    private void initPlayTypes() {
        playTypeValues.clear();
        List<String> playTypeLabels = new ArrayList<>();
        boolean isFootball = "football".equals(sport);

        playTypeValues.add("had");
        playTypeLabels.add(isFootball ? "胜平负（猜主胜/平局/客胜）" : "胜负（猜主胜/客胜）");

        JsonObject hhad = getOddsObject("hhad");
        if (hhad != null && hhad.has("goal_line") && !hhad.get("goal_line").isJsonNull()) {
            double line = hhad.get("goal_line").getAsDouble();
            // A zero handicap is treated as no handicap market.
            if (line != 0) {
                playTypeValues.add("hhad");
                playTypeLabels.add(isFootball ? "让球胜平负（让分为主队口径）" : "让分胜负（让分为主队口径，无平局）");
            }
        }
        if (isFootball && !scores.isEmpty()) {
            playTypeValues.add("crs");
            playTypeLabels.add("正确比分（猜终场精确比分）");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, playTypeLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        playTypeSpinner.setAdapter(adapter);
        playTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                if (position < 0 || position >= playTypeValues.size()) {
                    return;
                }
                String newType = playTypeValues.get(position);
                // Reselecting the current type does nothing, so the spinner's own report of
                // position 0 after setup does not rebuild the picks a second time.
                if (!newType.equals(playType)) {
                    playType = newType;
                    pick = "";
                    refreshPickOptions();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Matches the spinner's initial position 0, so the equality check above skips a duplicate
        // refresh.
        playType = playTypeValues.get(0);
        refreshPickOptions();
    }

    /**
     * Whole values print without decimals: 2.0 becomes "2" and 1.85 stays "1.85". The handicap
     * text uses it too.
     */
    private String formatOdds(double odds) {
        return odds == Math.rint(odds) ? String.valueOf((long) odds) : String.valueOf(odds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guess_bet);

        // Sent as the auth header with guessBet. An empty value means not logged in, which is
        // checked near the end of onCreate.
        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        String matchRaw = getIntent().getStringExtra("match");
        sport = getIntent().getStringExtra("sport");
        if (sport == null || sport.isEmpty()) {
            sport = "football";
        }
        unitPrice = getIntent().getLongExtra("unit_price", 2L);
        maxTimes = getIntent().getLongExtra("max_times", 50000L);
        try {
            // Malformed text, or a value that isn't a JSON object, throws here and is caught.
            match = JsonParser.parseString(matchRaw).getAsJsonObject();
        } catch (Exception e) {
            match = null;
        }
        if (match == null) {
            ToastUtil.showToast(this, "比赛数据异常，请返回重进");
            finish();
            return;
        }

        playTypeSpinner = findViewById(R.id.spinner_bet_play);
        pickSpinner = findViewById(R.id.spinner_bet_pick);
        submitButton = findViewById(R.id.btn_submit_bet);
        timesEdit = findViewById(R.id.edit_bet_times);
        hintText = findViewById(R.id.txt_bet_hint);
        statusText = findViewById(R.id.txt_bet_status);

        // Must come before initPlayTypes, which offers correct score only when scores is
        // non-empty.
        loadScores();

        StringBuilder info = new StringBuilder();
        String matchViewSport = "football".equals(sport) ? "足球" : "篮球";
        info.append(JsonUtils.getStringField(match, "match_num_str"))
                .append(" · ").append(JsonUtils.getStringField(match, "league"))
                .append("（").append(matchViewSport).append("）\n")
                .append(JsonUtils.getStringField(match, "home_team")).append(" 对 ")
                .append(JsonUtils.getStringField(match, "away_team")).append("\n")
                .append("开赛时间：").append(JsonUtils.getStringField(match, "match_time")).append("\n");
        // 0 when there is no "hhad" entry or no goal line. A negative line means the home team
        // gives the handicap, shown as its absolute value, so -1.5 displays 1.5.
        double handicap = getOddsValue("hhad", "goal_line");
        if (handicap != 0) {
            String unit = "football".equals(sport) ? " 球" : " 分";
            String handicapText = handicap < 0
                    ? "让球盘：主队让 " + formatOdds(-handicap) + unit
                    : "让球盘：主队受让 " + formatOdds(handicap) + unit;
            info.append(handicapText).append("\n");
        }
        info.append("单价 ").append(unitPrice).append(" 银两×倍数，倍数最大 ").append(maxTimes);
        TextView infoView = findViewById(R.id.txt_bet_match);
        infoView.setText(info.toString());

        timesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the cost and payout preview in step with the typed multiplier.
                updatePreview();
            }
        });

        submitButton.setOnClickListener(v -> submitBet());
        findViewById(R.id.btn_bet_close).setOnClickListener(v -> finish());

        // Returning here skips initPlayTypes, so both spinners stay empty while the activity
        // closes.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        initPlayTypes();
    }
}
