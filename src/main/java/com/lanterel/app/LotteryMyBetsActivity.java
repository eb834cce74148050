/*
 * Shows the signed-in user's bet history from three sources as one text list with a category
 * filter: numbered draw lotteries, the 时时彩 lottery and match guessing. loadMyBets sends three
 * requests in parallel. Each request stores its array in its own field and then calls
 * onRequestFinished, and that call runs refreshList once the shared pendingRequests counter
 * reaches zero. Picking a category in the dialog only re-runs refreshList over the cached arrays,
 * with no new request. Each row is a single multi-line string built by the format method for its
 * source.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 我的注单 —— 汇总福利彩票、体育彩票、时时彩与足篮球竞猜的投注记录。
 *
 * <p>分类：全部 / 福利彩票（双色球·七乐彩·福彩3D·快乐8）/ 体育彩票（大乐透·排列3·排列5·七星彩）/
 * 时时彩 / 足篮球竞猜，点击顶栏分类文字弹窗切换。
 */
public class LotteryMyBetsActivity extends AppCompatActivity {

    /**
     * Codes counted as welfare lottery for category 1, matched against each draw bet's
     * lottery_code; a code found in neither set shows only under category 0.
     */
    private static final Set<String> WELFARE_LOTTERY_CODES = new HashSet<>(Arrays.asList("ssq", "qlc", "3d", "kl8"));
    /**
     * Codes counted as sports lottery for category 2, matched the same way as the welfare set.
     */
    private static final Set<String> SPORTS_LOTTERY_CODES = new HashSet<>(Arrays.asList("dlt", "pl3", "pl5", "qxc"));

    private String authHeader;
    private ApiService apiService;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView categoryLabel;
    private ItemAdapter adapter;

    private final List<String> items = new ArrayList<>();
    /**
     * Index of the selected category, in the same order as the dialog options: 0 all, 1 welfare, 2
     * sports, 3 时时彩, 4 match guessing.
     */
    private int category = 0;
    /**
     * Cached results of the latest load, one array per source; refreshList reads only these
     * fields, so switching category reuses them.
     */
    private JsonArray lotteryBets = new JsonArray();
    private JsonArray sscBets = new JsonArray();
    private JsonArray guessBets = new JsonArray();
    /**
     * Number of the three bet requests in the current load that have not yet reported back; the
     * list is rebuilt when it reaches zero.
     */
    private int pendingRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_myorders);

        ((TextView) findViewById(R.id.title)).setText("我的注单");
        categoryLabel = findViewById(R.id.header_right_text);
        categoryLabel.setVisibility(View.VISIBLE);
        categoryLabel.setOnClickListener(this::onCategoryClick);

        authHeader = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);
        recyclerView = findViewById(R.id.cart_recyclerview);
        emptyView = findViewById(R.id.empty_text);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        // The items field is handed to the adapter here, and refreshList later clears and refills
        // that same field before calling notifyDataSetChanged.
        adapter = ItemAdapter.attachTo(recyclerView, items);

        // Without a stored login the page closes at once; the views and adapter above are already
        // set up, but no request is sent.
        if (authHeader.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        updateCategoryLabel();
        loadMyBets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the page comes back to the foreground, so bets placed on other screens
        // show up; the same empty-header check as onCreate keeps a logged-out page from sending
        // requests.
        if (!authHeader.isEmpty()) {
            loadMyBets();
        }
    }

    private void showCategoryDialog() {
        String[] options = new String[]{
                "全部记录",
                "福利彩票（双色球·七乐彩·福彩3D·快乐8）",
                "体育彩票（大乐透·排列3·排列5·七星彩）",
                "时时彩",
                "足篮球竞猜",
        };
        new AlertDialog.Builder(this)
                .setTitle("选择记录分类")
                .setItems(options, (dialog, which) -> {
                    // Choosing the category already shown does nothing; any other choice relabels
                    // the header and rebuilds the list from cached data.
                    if (which != category) {
                        category = which;
                        updateCategoryLabel();
                        refreshList();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void loadMyBets() {
        // Hides the empty hint while loading; refreshList decides again once all three requests
        // have reported back.
        emptyView.setVisibility(View.GONE);
        // The counter and arrays are reset before any request is sent. A source whose request
        // fails, or returns an unsuccessful body, then adds no rows, rather than repeating data
        // from an earlier load.
        pendingRequests = 3;
        lotteryBets = new JsonArray();
        sscBets = new JsonArray();
        guessBets = new JsonArray();
        // Every callback below counts down through onRequestFinished on success and failure alike,
        // so one failed source still lets the list render from the other two.
        apiService.lotteryMyBets(authHeader, 1, 50).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A response that arrives after the page has started closing touches no fields or
                // views and does not count down.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    // A data object without a list array leaves this source as an empty array.
                    lotteryBets = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : new JsonArray();
                }
                onRequestFinished();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                onRequestFinished();
            }
        });
        apiService.sscMyBets(authHeader, 1, 50).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    sscBets = data.has("list") && data.get("list").isJsonArray() ? data.getAsJsonArray("list") : new JsonArray();
                }
                onRequestFinished();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                onRequestFinished();
            }
        });
        // Match-guess results are read from the key bets, not list as for the other two sources.
        apiService.guessMyBets(authHeader, 1, -1).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    guessBets = data.has("bets") && data.get("bets").isJsonArray() ? data.getAsJsonArray("bets") : new JsonArray();
                }
                onRequestFinished();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                onRequestFinished();
            }
        });
    }

    private void onRequestFinished() {
        // Responses can arrive in any order. The counter goes 3, 2, 1, 0, and refreshList runs on
        // the call that brings it to zero.
        pendingRequests--;
        if (pendingRequests <= 0) {
            refreshList();
        }
    }

    private void refreshList() {
        items.clear();
        // Categories 3 and 4 show only their own source. Categories 0 to 2 walk the draw-lottery
        // bets, and categories 1 and 2 skip codes outside their set.
        if (category == 3) {
            for (int i = 0; i < sscBets.size(); i++) {
                items.add(formatSscBet(sscBets.get(i).getAsJsonObject()));
            }
        } else if (category == 4) {
            for (int i = 0; i < guessBets.size(); i++) {
                items.add(formatGuessBet(guessBets.get(i).getAsJsonObject()));
            }
        } else {
            for (int i = 0; i < lotteryBets.size(); i++) {
                JsonObject bet = lotteryBets.get(i).getAsJsonObject();
                String code = JsonUtils.getStringField(bet, "lottery_code");
                if (category == 1 && !WELFARE_LOTTERY_CODES.contains(code)) {
                    continue;
                }
                if (category == 2 && !SPORTS_LOTTERY_CODES.contains(code)) {
                    continue;
                }
                items.add(formatLotteryBet(bet));
            }
            // Under category 0, 时时彩 rows and then guessing rows follow the draw-lottery rows, so
            // rows are grouped by source in that order rather than interleaved.
            if (category == 0) {
                for (int i = 0; i < sscBets.size(); i++) {
                    items.add(formatSscBet(sscBets.get(i).getAsJsonObject()));
                }
                for (int i = 0; i < guessBets.size(); i++) {
                    items.add(formatGuessBet(guessBets.get(i).getAsJsonObject()));
                }
            }
        }
        // The empty message names where bets of the chosen category are placed; category 0 uses
        // the default branch.
        if (items.isEmpty()) {
            String emptyText;
            switch (category) {
                case 1:
                    emptyText = "暂无福利彩票注单，去「购买福利彩票」试试";
                    break;
                case 2:
                    emptyText = "暂无体育彩票注单，去「购买体育彩票」试试";
                    break;
                case 3:
                    emptyText = "暂无时时彩注单，去「时时彩」选个玩法试试";
                    break;
                case 4:
                    emptyText = "暂无足篮球竞猜注单，去「足篮球竞猜」试试";
                    break;
                default:
                    emptyText = "暂无注单，去「彩票销售中心」选个彩种试试";
                    break;
            }
            emptyView.setText(emptyText);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the same index mapping as the dialog options, with the default branch covering category
     * 0.
     */
    private void updateCategoryLabel() {
        String label;
        switch (category) {
            case 1:
                label = "福利彩票";
                break;
            case 2:
                label = "体育彩票";
                break;
            case 3:
                label = "时时彩";
                break;
            case 4:
                label = "足篮球竞猜";
                break;
            default:
                label = "全部记录";
                break;
        }
        categoryLabel.setText("当前分类：" + label + "（点击切换分类）");
    }

    /**
     * Builds a three-part row: lottery name, play type and draw date; then numbers, bet count and
     * amount; then the outcome. For example, bets_count 2 and amount 4 give "号码 … × 2 注 / 4 银两".
     */
    private String formatLotteryBet(JsonObject bet) {
        long betsCount = JsonUtils.getLong(bet, "bets_count");
        long amount = JsonUtils.getLong(bet, "amount");
        int status = JsonUtils.getInt(bet, "status");
        long prize = JsonUtils.getLong(bet, "prize");
        String numbers = JsonUtils.getStringField(bet, "numbers");
        String prizeName = JsonUtils.getStringField(bet, "prize_name");
        String resultDesc = JsonUtils.getStringField(bet, "result_desc");
        String playTypeName = JsonUtils.getStringField(bet, "play_type_name");
        StringBuilder sb = new StringBuilder();
        // 彩种 · 玩法 · 开奖日
        sb.append(JsonUtils.getStringField(bet, "lottery_name")).append(" · ").append(playTypeName)
                .append(" · ").append(JsonUtils.getStringField(bet, "target_date")).append(" 期\n");
        // 所选号码、注数与金额
        sb.append("    号码 ").append(numbers).append(" × ").append(betsCount).append(" 注").append(" / ").append(amount).append(" 银两\n");
        // Status 0 is not yet drawn and status 2 is refunded; every other status is treated as
        // settled.
        if (status == 0) {
            // 待开奖：提示截止与结算时间
            sb.append("    ").append("待官方开奖（开奖日 21:00 截止，开奖后自动结算）");
        } else if (status == 2) {
            sb.append("    ").append("已退款：").append(resultDesc);
        } else {
            // A settled bet counts as won only when prize is positive. With prize 0 the row reads
            // 未中奖, followed by result_desc when that is non-empty.
            if (prize > 0) {
                sb.append("    ").append("中奖：").append(prizeName).append(" · 共派奖 ").append(prize).append(" 银两\n");
            } else {
                sb.append("    ").append("未中奖\n");
            }
            if (!resultDesc.isEmpty()) {
                sb.append("    ").append(resultDesc);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a row from the match number and play type, the home and away teams, and then the pick
     * with its odds, multiplier and amount.
     */
    private String formatGuessBet(JsonObject bet) {
        long amount = JsonUtils.getLong(bet, "amount");
        long times = JsonUtils.getLong(bet, "times");
        int status = JsonUtils.getInt(bet, "status");
        long prize = JsonUtils.getLong(bet, "prize");
        String odds = JsonUtils.getStringField(bet, "odds");
        String pickName = JsonUtils.getStringField(bet, "pick_name");
        String playTypeName = JsonUtils.getStringField(bet, "play_type_name");
        String homeTeam = JsonUtils.getStringField(bet, "home_team");
        String awayTeam = JsonUtils.getStringField(bet, "away_team");
        String matchNumStr = JsonUtils.getStringField(bet, "match_num_str");
        String resultDesc = JsonUtils.getStringField(bet, "result_desc");
        StringBuilder sb = new StringBuilder();
        // 竞猜 · 场次 · 玩法
        sb.append("足篮球竞猜").append(" · ").append(matchNumStr).append(" · ").append(playTypeName).append("\n");
        // 对阵、所选结果、赔率、倍数与金额
        sb.append("    ").append(homeTeam).append(" 对 ").append(awayTeam).append("\n");
        // odds is read as a string and shown unchanged; prize is not computed from it here.
        sb.append("    ").append("选择 ").append(pickName).append("（赔率 ").append(odds).append("）× ").append(times).append(" 倍").append(" / ").append(amount).append(" 银两\n");
        // Only status 1 counts as a win, whatever the prize value, and any status other than 0 or
        // 1 reads as not won. result_desc is appended for every status, pending included.
        if (status == 0) {
            // 待开赛：提示开赛后自动结算
            sb.append("    ").append("待开赛（开赛后自动采集比分结算）");
        } else if (status == 1) {
            sb.append("    ").append("中奖").append(" · ").append("派奖 ").append(prize).append(" 银两\n");
        } else {
            sb.append("    ").append("未中奖\n");
        }
        if (!resultDesc.isEmpty()) {
            sb.append("    ").append(resultDesc);
        }
        return sb.toString();
    }

    /**
     * Builds a row from the period number and play type, then the numbers, multiplier and amount,
     * then the outcome.
     */
    private String formatSscBet(JsonObject bet) {
        long times = JsonUtils.getLong(bet, "times");
        long amount = JsonUtils.getLong(bet, "amount");
        int status = JsonUtils.getInt(bet, "status");
        long prize = JsonUtils.getLong(bet, "prize");
        String numbers = JsonUtils.getStringField(bet, "numbers");
        String playTypeName = JsonUtils.getStringField(bet, "play_type_name");
        String periodNo = JsonUtils.getStringField(bet, "period_no");
        String resultDesc = JsonUtils.getStringField(bet, "result_desc");
        StringBuilder sb = new StringBuilder();
        // 时时彩 · 期号 · 玩法
        sb.append("时时彩").append(" · 第 ").append(periodNo).append(" 期 · ").append(playTypeName).append("\n");
        // 所选号码、倍数与金额
        sb.append("    ").append("号码 ").append(numbers).append(" × ").append(times).append(" 倍").append(" / ").append(amount).append(" 银两\n");
        // Status 0 is pending and any other status is settled, where a positive prize marks a win;
        // unlike draw-lottery bets there is no refund branch.
        if (status == 0) {
            // 待开奖：提示开奖周期与自动结算
            sb.append("    ").append("待开奖（10 分钟一期，开奖后自动结算）");
        } else {
            if (prize > 0) {
                sb.append("    ").append("中奖").append(" · ").append("派奖 ").append(prize).append(" 银两\n");
            } else {
                sb.append("    ").append("未中奖\n");
            }
            if (!resultDesc.isEmpty()) {
                sb.append("    ").append(resultDesc);
            }
        }
        return sb.toString();
    }

    private void onCategoryClick(View v) {
        showCategoryDialog();
    }

    private void onBackClick(View v) {
        finish();
    }
}
