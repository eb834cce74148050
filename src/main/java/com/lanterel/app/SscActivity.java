/*
 * Runs the lottery lobby: it loads the current period, countdowns and up to five recent draws from
 * the sscInfo API, shows them as a status line, and offers a four-item menu that opens the
 * betting, history, my-bets and rules screens. A Runnable on the main looper counts both
 * countdowns down once a second between fetches. When the draw countdown reaches zero it starts
 * polling the API until a new period number shows up. Spoken announcements go through a
 * text-to-speech manager, and only while the activity is resumed. onPause stops the ticker and
 * onResume restarts it and fetches again, so the countdown is corrected by the server whenever the
 * screen comes back.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SscActivity extends AppCompatActivity {

    private TextView periodInfoText, statusText;
    private RecyclerView menuList;

    private ItemAdapter menuAdapter;
    private final List<String> menuTitles = new ArrayList<>();
    private final List<String> menuActions = new ArrayList<>();
    private final List<String> recentDraws = new ArrayList<>();

    private String token;
    private ApiService apiService;

    /**
     * Set from the server's period_no on each successful fetch; while it is empty the status line
     * shows an ellipsis in its place.
     */
    private String currentPeriod = "";
    /**
     * lastPeriod and lastDrawNum are recovered from the first formatted entry in recentDraws and
     * feed the status line.
     */
    private String lastPeriod = "";
    private String lastDrawNum = "";
    /**
     * Both are seconds. Each fetch overwrites them and tickTask lowers them by one each second in
     * between; remainClose counts to the betting cutoff and remainDraw to the draw.
     */
    private int remainClose = 0;
    private int remainDraw = 0;

    private boolean resumed = false;
    private boolean initialLoaded = false;
    /**
     * Stays null until the first successful fetch that returns draws, so that first load only
     * records the newest period and announces nothing.
     */
    private String lastPeriodNo = null;
    /**
     * True from the moment the draw countdown hits zero until a new period arrives, polling gives
     * up, or the activity pauses; retryCount counts the polls made while waiting.
     */
    private boolean waitingForDraw = false;
    private int retryCount = 0;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One tick per second. The counters change only while a draw is still ahead, and each is kept
     * at zero or more.
     */
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (remainDraw > 0) {
                boolean wasCloseWindow = remainClose > 0;
                remainClose = Math.max(0, remainClose - 1);
                remainDraw = Math.max(0, remainDraw - 1);
                updateStatusLine();

                // Detects the moment betting closes: for example remainClose 1 and remainDraw 61
                // become 0 and 60, and the announcement says 1分0秒 until the draw.
                if (wasCloseWindow && remainClose == 0) {
                    speak("现在是封盘时间，本期下注已截止，距离开奖还有 " + formatSeconds(remainDraw));
                }

                // At zero the first refetch waits 4 seconds; if the draw is still missing,
                // handleDrawResults then schedules retries itself.
                if (remainDraw == 0) {
                    waitingForDraw = true;
                    retryCount = 0;
                    uiHandler.postDelayed(() -> fetchSscInfo(), 4000);
                }
            }
            // The tick always reposts itself, even when idle at zero, so counting resumes as soon
            // as a fetch sets a new remainDraw.
            uiHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssc);

        ((TextView) findViewById(R.id.title_text)).setText("时时彩大厅");
        periodInfoText = findViewById(R.id.draw_period);
        periodInfoText.setVisibility(View.VISIBLE);
        periodInfoText.setTextColor(0xFFCFCFCF);
        periodInfoText.setTextSize(13);
        periodInfoText.setLineSpacing(4, 1.0f);
        menuList = findViewById(R.id.ssc_menu_list);
        statusText = findViewById(R.id.ssc_status_text);

        findViewById(R.id.back_btn).setOnClickListener(v -> finish());

        // Setup adapter with listener
        menuAdapter = ItemAdapter.attachWithListener(menuList, menuTitles,
                (pos, text) -> onMenuItemClick(pos, text));

        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        TtsEngineManager.getInstance(this);

        // The TTS manager is created before this check, but without a login header the screen
        // closes before any request is sent.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        fetchSscInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        waitingForDraw = false;
        // This removes only tickTask; fetches posted as separate lambdas can still run, but once
        // paused, handleDrawResults will not queue more retries.
        uiHandler.removeCallbacks(tickTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        uiHandler.post(tickTask);
        if (!token.isEmpty()) {
            // On first start this is a second fetch right after the one in onCreate; on later
            // resumes it corrects countdowns that stopped while paused.
            fetchSscInfo();
        }
    }

    private void onMenuItemClick(int position, String title) {
        // menuActions runs parallel to menuTitles by index, so a position is valid only once
        // populateMenu has filled both lists.
        if (position < 0 || position >= menuActions.size()) return;
        String action = menuActions.get(position);
        if (action.isEmpty()) return;
        Intent intent;
        if ("bet".equals(action)) {
            intent = new Intent(this, SscBetActivity.class);
        } else if ("wins".equals(action)) {
            intent = new Intent(this, SscWinsActivity.class);
        } else if ("mybets".equals(action)) {
            intent = new Intent(this, SscMyBetsActivity.class);
        } else {
            intent = new Intent(this, SscRulesActivity.class);
        }
        startActivity(intent);
    }

    // ---- API ----

    private void fetchSscInfo() {
        apiService.sscInfo(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The response can arrive after the activity has closed, and touching its views
                // then is skipped.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusText.setText("加载失败：" + JsonUtils.parseErrorMessage(body));
                    statusText.setVisibility(View.VISIBLE);
                    return;
                }

                JsonObject data = JsonUtils.getDataObject(body);
                currentPeriod = JsonUtils.getStringField(data, "period_no");
                remainClose = JsonUtils.getInt(data, "remain_close");
                remainDraw = JsonUtils.getInt(data, "remain_draw");

                recentDraws.clear();
                // A missing latest field, or one that is not an array, is treated as empty, so the
                // list is cleared and nothing is announced.
                JsonArray latest = data.has("latest") && data.get("latest").isJsonArray()
                        ? data.getAsJsonArray("latest") : new JsonArray();
                // At most five draws are kept, newest first, as given by the server.
                for (int i = 0; i < Math.min(latest.size(), 5); i++) {
                    JsonObject item = latest.get(i).getAsJsonObject();
                    recentDraws.add("第 " + JsonUtils.getStringField(item, "period_no") + " 期\n    开奖号码 " + JsonUtils.getStringField(item, "draw_num"));
                }

                if (!recentDraws.isEmpty()) {
                    String first = recentDraws.get(0);
                    int newlineIdx = first.indexOf('\n');
                    // The period and number are parsed back out of the display string: "第 88 期\n
                    // 开奖号码 3,5,7" gives lastPeriod "88" and lastDrawNum "3,5,7".
                    lastPeriod = first.substring(0, newlineIdx)
                            .replace("第 ", "")
                            .replace(" 期", "");
                    lastDrawNum = first.substring(newlineIdx + 1).replace("    开奖号码 ", "").trim();
                }

                populateMenu();
                updateStatusLine();
                statusText.setVisibility(View.GONE);
                // This runs after the status line has been updated, so the first announcement
                // below uses the countdowns that were just received.
                handleDrawResults(latest);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusText.setText("网络错误：" + t.getMessage());
                statusText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void handleDrawResults(JsonArray latest) {
        String latestPeriodNo = "";
        JsonObject latestItem = null;
        if (!latest.isEmpty()) {
            latestItem = latest.get(0).getAsJsonObject();
            latestPeriodNo = JsonUtils.getStringField(latestItem, "period_no");
        }

        // 新期号开出
        if (!latestPeriodNo.isEmpty() && lastPeriodNo != null && !latestPeriodNo.equals(lastPeriodNo)) {
            if (resumed) {
                speak("第 " + latestPeriodNo + " 期开奖号码 " + JsonUtils.getStringField(latestItem, "draw_num"));
                lastPeriodNo = latestPeriodNo;
            }
            waitingForDraw = false;
            retryCount = 0;
        } else if (!latestPeriodNo.isEmpty() && lastPeriodNo == null) {
            lastPeriodNo = latestPeriodNo;
        } else if (waitingForDraw && resumed && !latestPeriodNo.isEmpty() && latestPeriodNo.equals(lastPeriodNo)) {
            retryCount++;
            // Up to 12 retries 5 seconds apart, about one minute after the first 4-second fetch;
            // after that, waiting stops until the next countdown reaches zero.
            if (retryCount <= 12) {
                uiHandler.postDelayed(() -> fetchSscInfo(), 5000);
            } else {
                waitingForDraw = false;
            }
        }

        // 首次进入自动播报状态
        if (!initialLoaded) {
            initialLoaded = true;
            if (remainClose > 0) {
                speak("现在是下注时间，当前第 " + currentPeriod + " 期，距离开奖还有 " + formatSeconds(remainDraw));
            } else {
                speak("现在不是下注时间，已封盘，距离开奖还有 " + formatSeconds(remainDraw));
            }
        }
    }

    // ---- Helpers ----

    private static String formatSeconds(int seconds) {
        // Zero or negative gives 0秒; 125 gives 2分5秒; 45 gives 45秒, with no minutes part.
        if (seconds <= 0) return "0秒";
        int m = seconds / 60;
        int s = seconds % 60;
        if (m > 0) return m + "分" + s + "秒";
        return s + "秒";
    }

    private void populateMenu() {
        // The menu is rebuilt on every successful fetch; clearing both lists first keeps titles
        // and actions at matching indexes.
        menuTitles.clear();
        menuActions.clear();
        menuTitles.add("下注时时彩（10分钟一期，最后60秒封盘）");
        menuActions.add("bet");
        menuTitles.add("开奖记录（全部历史开奖）");
        menuActions.add("wins");
        menuTitles.add("我的注单");
        menuActions.add("mybets");
        menuTitles.add("游戏规则");
        menuActions.add("rules");
        if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
    }

    private void updateStatusLine() {
        StringBuilder sb = new StringBuilder();
        sb.append("当前第 ").append(currentPeriod.isEmpty() ? "…" : currentPeriod).append(" 期 · ");

        // Before the cutoff the line counts to the cutoff; after it, the line counts to the draw.
        if (remainClose > 0) {
            sb.append("距封盘 ").append(formatSeconds(remainClose)).append("（最后60秒封盘）\n");
        } else {
            sb.append("已封盘，距开奖 ").append(formatSeconds(remainDraw)).append("\n");
        }

        if (!lastPeriod.isEmpty()) {
            sb.append("上一期 ").append(lastPeriod)
              .append(" 开奖号码 ").append(lastDrawNum).append("\n");
        }

        sb.append("10 分钟一期，2 银两一注，点击下方菜单操作");
        periodInfoText.setText(sb.toString());
    }

    private void speak(String text) {
        if (!resumed) return;
        // Any exception from the TTS engine is swallowed so speech problems cannot break the UI.
        try {
            TtsEngineManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {}
    }
}
