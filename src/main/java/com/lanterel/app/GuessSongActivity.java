/*
 * Runs a timed song-guessing round: it asks the server for a question, downloads a short audio
 * clip on a single background thread, plays it for a limited number of seconds and shows up to
 * four answer buttons. A click, or the countdown reaching zero, sends the picked index (or -1) to
 * the server, and the verdict appears in a result text and a dialog that leads to the next round
 * or closes the activity. Round state lives in fields: round id, answered, audio-ready, countdown
 * and retry runnables. Work from the download thread is posted back with runOnUiThread, and the
 * captured round id and the closed flag are checked before it touches that state. Failed downloads
 * or playback retry automatically with a new question until three failures occur without a
 * successful prepare in between, after which the user retries by hand.
 */
package com.lanterel.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 猜歌名小游戏页面。
 *
 * 核心流程：
 * 1. 进入页面先获取游戏状态（额度、奖励等）
 * 2. 用户点击"开始猜歌名"发起 GuessSongStart 请求，获取题目
 * 3. 加载歌曲片段（播放前 N 秒）并显示 4 个选项
 * 4. 启动倒计时作答，用户选择后提交 GuessSongAnswer
 * 5. 提交后显示结果，用户可继续猜歌或退出
 *
 * 关键状态管理：
 * - roundId：当前题目 ID，>=0 表示有有效题目可作答
 * - answered：是否已提交答案，防止重复点击
 * - audioReady：歌曲片段是否已下载到本地
 * - countingDown：是否在倒计时中
 */
public class GuessSongActivity extends AppCompatActivity {

    // ---- UI 组件引用 ----
    /** 状态统计文字，显示今日局数、奖励金额等 */
    private TextView statsView;
    /** 提示文字，显示当前操作状态（加载中/作答中/错误等） */
    private TextView hintView;
    /** 倒计时文字，显示剩余作答秒数 */
    private TextView countdownView;
    /** 结果文字，显示答题结果（答对/答错/超时） */
    private TextView resultView;
    /** 选项容器，存放 4 个答案按钮 */
    private LinearLayout optionsLayout;
    /** "开始猜歌名"按钮，点击后发起 GuessSongStart 请求获取题目 */
    private Button startButton;
    /** "重新播放"按钮，答题前可播放歌曲片段（未就绪时重新加载） */
    private Button replayButton;
    /** "换一首"按钮，不想做这首时可切换 */
    private Button nextButton;
    /** 返回按钮 */
    private Button backButton;

    /** 主线程 Handler，用于倒计时、播放超时和自动重试 */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 后台单线程池，用于下载音频文件 */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** HTTP API 客户端 */
    private ApiService api;
    /** 登录凭证 */
    private String token;

    /** 当前轮次 ID，-1 表示无有效题目 */
    private int roundId = -1;
    /** 当前题目的歌曲音频 URL */
    private String audioUrl = null;
    /** 每局奖励的银两数 */
    private long reward = 0;
    /** 每轮播放歌曲片段的秒数（默认 15 秒） */
    private int playSeconds = 15;
    /** 每轮作答允许的最大秒数（默认 30 秒，超时判负） */
    private int answerSeconds = 30;
    /** 当前倒计时剩余秒数 */
    private int remainingSeconds = 0;
    /** 是否正在倒计时中 */
    private boolean countingDown = false;
    /** 当前轮次是否已提交答案 */
    private boolean answered = false;
    /** 本地音频文件是否已下载就绪 */
    private boolean audioReady = false;
    /** 已下载的本地音频文件引用 */
    private File audioFile = null;
    /** 游戏是否已开始过（控制按钮文字：开始 / 继续） */
    private boolean started = false;
    /** 播放/加载失败计数，连续 3 次失败后停止自动重试 */
    private int failCount = 0;

    /** 待执行的自动重试 Runnable，用于在启动新一轮时取消旧的重试 */
    private Runnable pendingRetry = null;

    /** Activity 是否已销毁，销毁后回调不再更新 UI */
    private volatile boolean closed = false;
    /** 音频播放器实例，每次 playAudio 新建，stopAudio 释放 */
    private MediaPlayer player;
    /** 音频焦点请求，首次播放时创建 */
    private AudioFocusRequest audioFocusRequest;

    /**
     * 播放超时回调：播放 playSeconds 秒后停止音频播放。
     * 停止后提示"片段播完了"，用户仍可作答。
     */
    private final Runnable playTimeout = this::stopAudio;

    /**
     * 倒计时 Runnable：每 1 秒递减 remainingSeconds 并更新显示。
     * 归零时触发 onAnswerTimeout 自动判超时失败。
     */
    private final Runnable countdownTick = new Runnable() {
        // Each run either ends the chain or reposts itself one second later. With answerSeconds
        // 30, the 30th tick (about 30 s after startCountdown) brings remainingSeconds to 0 and
        // submits the timeout.
        @Override
        public void run() {
            // A tick already dequeued when cancelCountdown runs still stops here, and closed stops
            // ticks after onDestroy.
            if (!countingDown || closed) return;
            remainingSeconds--;
            if (remainingSeconds <= 0) {
                // Cleared before onAnswerTimeout so no further tick is posted; onAnswerTimeout
                // then locks the round and submits -1.
                countingDown = false;
                if (countdownView != null) countdownView.setText("作答时间到");
                onAnswerTimeout();
            } else {
                if (countdownView != null) {
                    countdownView.setText("作答剩余 " + remainingSeconds + " 秒");
                }
                // Reposting this same Runnable lets removeCallbacks(countdownTick) cancel
                // whichever tick is pending.
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Views and listeners are wired before the login check. Without a token the activity finishes
     * without requesting state or calling resetGame.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guess_song);
        // This header value goes with every API call; TextUtils.isEmpty below treats both null and
        // empty as not logged in.
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        statsView = findViewById(R.id.tv_stats);
        hintView = findViewById(R.id.tv_hint);
        countdownView = findViewById(R.id.tv_countdown);
        resultView = findViewById(R.id.tv_result);
        optionsLayout = findViewById(R.id.ll_options);
        startButton = findViewById(R.id.btn_start);
        replayButton = findViewById(R.id.btn_replay);
        nextButton = findViewById(R.id.btn_next);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this::onBackClicked);

        startButton.setOnClickListener(this::onStartClicked);
        // Replay plays the downloaded clip when it is ready. Otherwise, while the round's URL is
        // still known (for example after three failed loads relabelled the button), it downloads
        // again for the same round.
        replayButton.setOnClickListener(v -> {
            if (audioReady) playAudio();
            else if (audioUrl != null) loadSong(audioUrl);
        });
        nextButton.setOnClickListener(this::onNextClicked);

        if (TextUtils.isEmpty(token)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        // loadGameState is asynchronous. resetGame right after sets roundId to -1, so its response
        // can apply the server's play and answer seconds.
        loadGameState();
        resetGame(); // 初始化按钮状态
    }

    /** 返回按钮：直接关闭页面 */
    private void onBackClicked(View view) {
        finish();
    }

    /**
     * "开始猜歌名"按钮点击回调。
     * 隐藏自身，调用 startRound(0, false) 发起出题请求。
     */
    private void onStartClicked(View view) {
        // startRound hides it as well, and its failure paths show it again so the user can retry.
        startButton.setVisibility(View.GONE);
        startRound(0, false);
    }

    /**
     * "换一首"按钮点击回调。
     * 仅当按钮可用且当前有有效题目且未答题时生效。
     * 调用 startRound(1, false) 请求一首新歌。
     */
    private void onNextClicked(View view) {
        // The enabled check also covers the period before audio is ready, when startRound and
        // showLoadingState keep the button disabled; after an answer, answered blocks it.
        if (!nextButton.isEnabled() || roundId < 0 || answered) return;
        stopAudio();
        setStatusText("正在换一首...");
        // skipKind 1 marks a swap; startRound resets all round state, including the countdown,
        // before asking the server.
        startRound(1, false);
    }

    /** MediaPlayer prepare 完成回调。重置失败计数、开始播放、安排 playSeconds 秒后超时停止。 */
    private void onPrepared(MediaPlayer mp) {
        // Only a successful prepare resets the failure streak, so failures counted without one in
        // between lead to the three-strike stop.
        failCount = 0;
        mp.start();
        // With playSeconds 15 the clip is cut after 15000 ms. A shorter file ends earlier through
        // onPlaybackCompleted, and stopAudio removes this timeout either way.
        mainHandler.postDelayed(playTimeout, playSeconds * 1000L);
    }

    /** MediaPlayer 播放完成回调。调用 stopAudio 释放资源。 */
    private void onPlaybackCompleted(MediaPlayer mp) {
        stopAudio();
    }

    /** MediaPlayer 播放错误回调。停止播放并提示"播放出错"。 */
    private boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener. showLoadError then counts the failure toward the three-strike limit.
        stopAudio();
        showLoadError("播放出错");
        return true;
    }

    /** 设置提示文字 */
    private void setHintText(String text) {
        hintView.setText(text);
    }

    // ============ 业务方法 ============

    /**
     * 在后台线程中下载歌曲片段到本地，完成后回到主线程回调。
     *
     * 下载完成后会调用 onAudioReady → 播放 → 自动触发倒计时。
     *
     * @param rid 发起下载时的题目 ID，下载完成时与当前最新 roundId 比对以过滤过期题目
     * @param url 歌曲音频 URL
     */
    private void loadAudio(int rid, String url) {
        // Runs on the executor thread. onDestroy can set closed at any time, so it is checked
        // before and after the blocking download.
        if (closed) return;
        try {
            // The byte budget grows with clip length but never drops below 1 MiB: 15 s gives
            // 15*48*960 = 691200, so 1048576 is used; 30 s gives 1382400.
            long bytes = Math.max(1L * 1024 * 1024, (long) playSeconds * 48L * 960L);
            // The key built from the round id is passed along with the URL. The call blocks and
            // either returns the local file or throws into the catch below.
            File clip = MusicApi.downloadClip(this, "gs|" + rid, bytes, url);
            // The result carries the captured rid, not the live roundId, so onAudioReady can drop
            // a clip whose round was replaced meanwhile.
            if (!closed) runOnUiThread(() -> onAudioReady(rid, clip));
        } catch (Exception e) {
            if (!closed) {
                // The message is built on the worker thread; onAudioFailed still checks the round
                // id before showing it.
                final String msg = "歌曲加载失败：" + e.getMessage();
                runOnUiThread(() -> onAudioFailed(rid, msg));
            }
        }
    }

    /**
     * 音频下载完成回调（在主线程执行）。
     *
     * 步骤：
     * 1. 绑定本地音频文件，标记 audioReady = true
     * 2. 启用"重新播放"和"换一首"按钮
     * 3. 若尚未开始倒计时，启动倒计时
     * 4. 自动播放歌曲片段
     *
     * @param rid   下载时的题目 ID，用于与当前 roundId 比对
     * @param clip  下载好的本地音频文件
     */
    private void onAudioReady(int rid, File clip) {
        // Drops stale clips from a replaced round, clips arriving after an answer or timeout, and
        // anything after destroy.
        if (closed || rid != roundId || answered) return;
        audioFile = clip;
        audioReady = true;
        replayButton.setEnabled(true);
        replayButton.setText("重新播放");
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        setStatusText("歌曲已就绪，正在播放，请仔细听");
        // Reloading the same round (replay after failures) keeps the running countdown instead of
        // restarting it at answerSeconds; startRound cancels it for new rounds.
        if (!countingDown) startCountdown();
        playAudio();
    }

    /**
     * 音频下载失败回调（在主线程执行）。
     * 调用 showLoadError 记录失败计数并决定是否重试。
     *
     * @param rid    下载时的题目 ID
     * @param status 失败原因文本
     */
    private void onAudioFailed(int rid, String status) {
        // Failures from a download for an older round are ignored, so they cannot count against or
        // retry the current one.
        if (closed || rid != roundId) return;
        showLoadError(status);
    }

    /**
     * 显示加载错误信息。
     *
     * 失败策略：连续失败 ≥3 次时停止自动重试，让用户主动点"重试加载"或"换一首"；
     * 否则延迟 1200ms 自动换下一首，用 pendingRetry 保存引用以便取消。
     * 若答题已提交则不处理（已答题的题目不再重试）。
     */
    private void showLoadError(String status) {
        // Once answered, audio errors no longer affect the round: neither the counter nor a retry
        // changes.
        if (closed || answered) return;
        failCount++;
        // Example: the first and second failures schedule a retry. The third leaves both buttons
        // enabled for manual action instead.
        if (failCount >= 3) {
            replayButton.setEnabled(true);
            replayButton.setText("重试加载");
            nextButton.setEnabled(true);
            nextButton.setVisibility(View.VISIBLE);
            setStatusText(status + "，请点「重试加载」或「换一首」");
            return;
        }
        // 取消旧的重试 handler，避免多个重试链叠加
        if (pendingRetry != null) {
            mainHandler.removeCallbacks(pendingRetry);
        }
        // The retry fetches a new question in silent mode rather than reloading the same clip.
        pendingRetry = this::retryRound;
        mainHandler.postDelayed(pendingRetry, 1200);
    }

    /** 延迟重试回调：重置 pendingRetry 后自动发起新一轮出题。 */
    private void retryRound() {
        // Cleared first so startRound does not try to remove the Runnable that is currently
        // running.
        pendingRetry = null;
        if (closed || answered) return;
        startRound(0, true);
    }

    /** 选项按钮点击回调 */
    private void onOptionClicked(int option, String title, View view) {
        selectOption(option, title);
    }

    /**
     * 处理用户选择答案。
     *
     * 步骤：
     * 1. 校验：不处于重复点击（answered 锁）、有有效题目
     * 2. 锁定 UI：标记 answered=true，停止倒计时，禁用所有选项按钮
     * 3. 隐藏"换一首"按钮，停止音频播放
     * 4. 构造 GuessSongAnswer 请求提交给服务器判定
     *
     * @param option 选项序号 0~3
     * @param title  选项文字（仅用于状态栏显示）
     */
    private void selectOption(int option, String title) {
        // answered is set synchronously before the request, so a second click returns here;
        // roundId < 0 means no round is loaded.
        if (answered || roundId < 0) return;
        answered = true;
        // Stops the countdown display. onAnswerTimeout also returns on answered, so only one
        // submit goes out.
        cancelCountdown();
        stopAudio();
        // Options are disabled rather than removed, so the labels stay visible until the verdict.
        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
            optionsLayout.getChildAt(i).setEnabled(false);
        }
        nextButton.setVisibility(View.GONE);
        setStatusText("已选「" + title + "」，正在判定...");
        // option is the zero-based index the button was created with in showOptions.
        submitAnswer(option);
    }

    /**
     * 构造选项按钮并添加到 optionsLayout 中。
     * 每次调用会先清空旧按钮，然后为每个选项创建一个深色背景、白色文字的按钮。
     *
     * @param options JSON 数组，元素为选项文字（如歌曲名）
     */
    private void showOptions(JsonArray options) {
        // Cleared even when the new list is null or empty, so a bad question leaves no stale
        // buttons.
        optionsLayout.removeAllViews();
        if (options == null || options.size() == 0) return;
        String[] labels = {"一", "二", "三", "四"};
        // At most four buttons are built, one per label; extra options are ignored and a JSON null
        // becomes empty text. Example: i = 2 labels the button 选项三 and submits picked = 2.
        for (int i = 0; i < options.size() && i < 4; i++) {
            final int option = i;
            String text = options.get(i).isJsonNull() ? "" : options.get(i).getAsString();
            Button b = new Button(this);
            b.setText("选项" + labels[i] + "：" + text);
            b.setTextSize(17);
            b.setTextColor(0xFFFFFFFF);
            b.setBackgroundColor(0xFF2E2940);
            b.setAllCaps(false);
            b.setPadding(8, 12, 8, 12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 6, 0, 6);
            b.setLayoutParams(lp);
            // option and text are captured per iteration, so each button reports its own index and
            // title.
            b.setOnClickListener(v -> onOptionClicked(option, text, v));
            optionsLayout.addView(b);
        }
    }

    /**
     * 设置状态栏文字（通过 runOnUiThread 保证线程安全）。
     * closed 时不更新。
     *
     * @param status 要显示的文字
     */
    private void setStatusText(String status) {
        // runOnUiThread runs at once when already on the main thread and posts otherwise, so
        // callers on either thread can use this.
        if (closed) return;
        runOnUiThread(() -> setHintText(status));
    }

    /**
     * 重置游戏到初始状态，用于页面初始化或判定失败后回到初始界面。
     * 清空所有题目相关状态，停止播放，显示"开始/继续猜歌名"按钮。
     */
    private void resetGame() {
        // Cancelling and stopping first keeps any tick or playback cut-off from firing against the
        // cleared round.
        cancelCountdown();
        stopAudio();
        answered = false;
        audioReady = false;
        audioFile = null;
        audioUrl = null;
        // -1 blocks answering and lets the next state response apply the server's timing values.
        roundId = -1;
        // started is set by startRound, so after any round the button reads as continue.
        startButton.setText(started ? "继续猜歌名" : "开始猜歌名");
        startButton.setVisibility(View.VISIBLE);
        replayButton.setVisibility(View.GONE);
        replayButton.setEnabled(false);
        replayButton.setText("播放歌曲");
        nextButton.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        optionsLayout.removeAllViews();
        setStatusText("");
    }

    /**
     * 启动作答倒计时。
     * 从 answerSeconds 开始递减，每秒触发 countdownTick。
     */
    private void startCountdown() {
        // remainingSeconds restarts at answerSeconds on every call; callers avoid a second chain
        // by checking countingDown or cancelling first.
        countingDown = true;
        remainingSeconds = answerSeconds;
        countdownView.setVisibility(View.VISIBLE);
        countdownView.setText("作答剩余 " + remainingSeconds + " 秒（须在时限内作答，超时判失败）");
        // The first tick comes after one second, so the text set above shows the full count during
        // that second.
        mainHandler.postDelayed(countdownTick, 1000);
    }

    /**
     * 发起/重发一轮出题请求。
     *
     * 步骤：
     * 1. 取消旧的重试任务和倒计时
     * 2. 重置答题状态（answered、audioReady 等）
     * 3. 重置 UI：隐藏开始按钮，禁用播放/换一首，清空选项和结果
     * 4. 调用 GuessSongStart API 获取题目、选项和音频 URL
     * 5. 成功后：渲染选项按钮、加载游戏状态、开始下载歌曲片段
     *
     * @param skipKind 0=正常出新题；1=换一首
     * @param silent   true=因加载失败自动换下一首
     */
    private void startRound(int skipKind, boolean silent) {
        // A scheduled auto-retry would start yet another round on top of this one, so it is
        // removed here.
        if (pendingRetry != null) {
            mainHandler.removeCallbacks(pendingRetry);
            pendingRetry = null;
        }
        cancelCountdown();
        answered = false;
        audioReady = false;
        audioFile = null;
        audioUrl = null;
        // With roundId reset before the request, late download results and a state response
        // arriving meanwhile see no active round.
        roundId = -1;
        startButton.setVisibility(View.GONE);
        replayButton.setVisibility(View.VISIBLE);
        replayButton.setEnabled(false);
        replayButton.setText("重新播放");
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        resultView.setVisibility(View.GONE);
        countdownView.setVisibility(View.GONE);
        optionsLayout.removeAllViews();
        setStatusText(silent ? "这首歌取不到，正在自动换下一首..." : "正在出题...");
        // From here on, resetGame labels the start button as continue.
        started = true;
        // skipKind and the silent flag (sent as 1 or 0) go to the server; the callback discards
        // the response if the activity is closing.
        api.guessSongStart(token, skipKind, silent ? 1 : 0).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed() || closed) return;
                JsonObject body = resp.body();
                // A null body or a failure flag both end here, showing the server message if there
                // is one and bringing back the start button.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    String msg = JsonUtils.parseErrorMessage(body);
                    setStatusText(TextUtils.isEmpty(msg) ? "出题失败" : msg);
                    startButton.setVisibility(View.VISIBLE);
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                // Stored before the URL check below; onAudioReady later compares each downloaded
                // clip's id with this value.
                roundId = JsonUtils.getInt(data, "round_id");
                String url = JsonUtils.getStringField(data, "audio_url");
                // A positive ttl or play_seconds overrides the round's limits; the state request
                // below leaves both fields alone while a round is active.
                if (JsonUtils.getInt(data, "ttl") > 0) answerSeconds = JsonUtils.getInt(data, "ttl");
                if (JsonUtils.getInt(data, "play_seconds") > 0) playSeconds = JsonUtils.getInt(data, "play_seconds");
                // Gson returns null for a missing array, and showOptions then just clears the
                // container.
                showOptions(data.getAsJsonArray("options"));
                if (roundId < 0 || TextUtils.isEmpty(url)) {
                    setStatusText("出题数据异常，请返回重进");
                    startButton.setVisibility(View.VISIBLE);
                    return;
                }
                audioUrl = url;
                // Sent after roundId is set, so its response updates stats and reward but keeps
                // this round's timing.
                loadGameState();
                loadSong(url);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || closed) return;
                setStatusText("网络错误：" + t.getMessage());
                startButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 加载歌曲片段并开始播放。
     *
     * 在后台线程下载音频文件，下载完成后回到主线程初始化 MediaPlayer。
     */
    private void loadSong(String url) {
        // Guarded because replay can reach here after resetGame cleared the round.
        if (roundId < 0 || closed) return;
        audioReady = false;
        audioFile = null;
        // Called on the main thread, so the loading UI is in place before the download is queued.
        runOnUiThread(() -> showLoadingState());
        // Captured on the main thread; the worker never reads roundId itself.
        int rid = roundId;
        setStatusText("歌曲加载中...");
        // The single-thread executor runs downloads one at a time in submission order, so a new
        // round's download waits for an older one to finish or fail.
        executor.execute(() -> loadAudio(rid, url));
    }

    /** 在下载开始前更新 UI 为"加载中"状态 */
    private void showLoadingState() {
        replayButton.setEnabled(false);
        replayButton.setText("歌曲加载中...");
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
    }

    /** 加载游戏状态（额度、奖励等）并更新统计文本 */
    private void loadGameState() {
        api.guessSongState(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                // closed is not checked here; updateStats checks it before touching views.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = resp.body();
                if (body == null || !JsonUtils.isSuccess(body)) return;
                JsonObject data = JsonUtils.getDataObject(body);
                reward = JsonUtils.getLong(data, "reward");
                // 游戏参数以服务器为准（play_seconds 默认 15 秒）
                if (roundId < 0) {
                    // Applied only between rounds, with floors. Play seconds: 3 becomes 5, a
                    // non-positive value becomes 15, 20 stays 20. Answer seconds: 8 becomes 10 and
                    // a non-positive value becomes 30.
                    playSeconds = Math.max(5, JsonUtils.getInt(data, "play_seconds") > 0
                            ? JsonUtils.getInt(data, "play_seconds") : 15);
                    answerSeconds = Math.max(10, JsonUtils.getInt(data, "answer_seconds") > 0
                            ? JsonUtils.getInt(data, "answer_seconds") : 30);
                }
                // Posted with the same data object, read after reward has been stored in its
                // field.
                runOnUiThread(() -> updateStats(data));
            }

            // A network failure leaves the stats text and the timing values unchanged.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * 开始播放下载好的歌曲本地文件。
     *
     * 步骤：
     * 1. 停止旧播放器（stopAudio）
     * 2. 请求短暂音频焦点
     * 3. 创建 MediaPlayer，设置为 USAGE_MEDIA + CONTENT_TYPE_MUSIC
     * 4. 异步准备 + 播放，注册完成/错误回调
     */
    private void playAudio() {
        // Plays only with a downloaded file for the current round and no submitted answer.
        if (!audioReady || audioFile == null || answered) return;
        // Releases any previous player first; stopAudio also abandons focus, which is requested
        // again below.
        stopAudio();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // Built once and reused for every play; stopAudio abandons it.
            if (audioFocusRequest == null) {
                // AUDIOFOCUS_GAIN_TRANSIENT asks other audio to yield only for the short clip.
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .build();
            }
            am.requestAudioFocus(audioFocusRequest);
        }
        try {
            // A fresh player for each play. prepareAsync returns at once, and onPrepared later
            // starts playback and the cut-off timer.
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(audioFile.getAbsolutePath());
            player.setOnPreparedListener(this::onPrepared);
            player.setOnCompletionListener(this::onPlaybackCompleted);
            player.setOnErrorListener(this::onPlaybackError);
            player.prepareAsync();
        } catch (Exception e) {
            // Errors while creating or configuring the player release it and count as a load
            // failure, which may auto-retry with a new question.
            stopAudio();
            showLoadError("播放失败：" + e.getMessage());
        }
    }

    /**
     * 停止音频播放并释放 MediaPlayer 资源。
     *
     * 取消 playTimeout 回调，停止并释放播放器。
     * 若题目尚未被作答，提示用户"片段播完了，请从四个选项里选出歌名"。
     */
    private void stopAudio() {
        // Removed first so a pending cut-off cannot call stopAudio after a new player has started.
        mainHandler.removeCallbacks(playTimeout);
        if (player != null) {
            // stop and release are guarded separately, so release still runs if stop throws.
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            // Nulling the field marks the player released, so repeated calls skip this block.
            player = null;
            // Focus is abandoned only when a player existed; onDestroy abandons it
            // unconditionally.
            if (audioFocusRequest != null) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am != null) am.abandonAudioFocusRequest(audioFocusRequest);
            }
        }
        // The prompt appears on any stop while an unanswered round has its clip ready, including
        // the stop that playAudio does before replaying; later status texts overwrite it.
        if (!answered && roundId > 0 && audioReady && !closed) {
            setStatusText("片段播完了，请从四个选项里选出歌名（剩余时间见上方倒计时）");
        }
    }

    /** 取消倒计时：停止递归 Handler 任务并标记 countingDown=false */
    private void cancelCountdown() {
        countingDown = false;
        mainHandler.removeCallbacks(countdownTick);
    }

    /**
     * 提交答案到服务器（或提交超时通知）。
     *
     * @param answer 用户选项 0~3；若 <0 表示超时未答
     */
    private void submitAnswer(final int answer) {
        // The request carries the round id and the zero-based pick, or -1 when the countdown ran
        // out.
        JsonObject req = new JsonObject();
        req.addProperty("round_id", roundId);
        req.addProperty("picked", answer);
        api.guessSongAnswer(token, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed() || closed) return;
                JsonObject body = resp.body();
                // A rejected answer is not resubmitted: the non-cancelable dialog only leads back
                // to the start screen through resetGame.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    String msg = JsonUtils.parseErrorMessage(body);
                    setStatusText(TextUtils.isEmpty(msg) ? "判定失败" : msg);
                    new AlertDialog.Builder(GuessSongActivity.this)
                            .setTitle("提示").setMessage(TextUtils.isEmpty(msg) ? "判定失败" : msg)
                            .setPositiveButton("返回", (d, w) -> {
                                resetGame();
                            }).setCancelable(false).show();
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                boolean correct = JsonUtils.getBoolean(data, "correct");
                boolean timeout = JsonUtils.getBoolean(data, "timeout");
                long earnedReward = JsonUtils.getLong(data, "reward");
                String answerTitle = JsonUtils.getStringField(data, "answer_title");
                String answerArtist = JsonUtils.getStringField(data, "answer_artist");
                long silver = JsonUtils.getLong(data, "silver");
                String status;
                // timeout is checked first, so a timed-out round reads as a failure even if
                // correct is also set.
                if (timeout) status = "作答超时，判为失败。";
                else if (correct) status = "回答正确！";
                else status = "回答错误。";
                // Only a correct answer shows reward and balance. Example: reward 50 and silver
                // 1200 give the line +50 with balance 1200.
                String rewardLine = correct
                        ? "\n获得银两 +" + earnedReward + "  当前余额 " + silver
                        : "\n不扣银两，再接再厉";
                String text = status + "\n正确答案：" + answerTitle + " - " + answerArtist + rewardLine;
                resultView.setText(text);
                resultView.setVisibility(View.VISIBLE);
                setStatusText(status + " 正确答案是 " + answerTitle);
                // Refreshes counts and balance; roundId still holds the finished round, so the
                // timing values stay as they are.
                loadGameState();
                // Non-cancelable, so the user must choose: continue starts a new normal round, and
                // exit closes the activity.
                new AlertDialog.Builder(GuessSongActivity.this)
                        .setTitle(timeout ? "超时失败" : (correct ? "答对了" : "答错了"))
                        .setMessage(text)
                        .setPositiveButton("继续猜歌", (d, w) -> {
                            startRound(0, false);
                        })
                        .setNegativeButton("退出", (d, w) -> {
                            finish();
                        })
                        .setCancelable(false).show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || closed) return;
                // A failed timeout submit has no option to reselect, so the screen returns to the
                // start state.
                if (answer < 0) {
                    setStatusText("网络错误：" + t.getMessage());
                    resetGame();
                    return;
                }
                // A failed user answer unlocks the options and the swap button, so the same round
                // can be answered again.
                answered = false;
                for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                    optionsLayout.getChildAt(i).setEnabled(true);
                }
                nextButton.setEnabled(true);
                nextButton.setVisibility(View.VISIBLE);
                setStatusText("网络错误：" + t.getMessage() + "，可重新选择");
            }
        });
    }

    /**
     * 作答超时回调。
     * 在 countdownTick 归零时调用，锁定 UI 并提交 answer=-1（表示超时判负）。
     */
    private void onAnswerTimeout() {
        // Returns if a user answer already went out, no round is loaded, or the activity is
        // destroyed. The tick has already cleared countingDown, so there is no countdown to
        // cancel.
        if (answered || roundId < 0 || closed) return;
        answered = true;
        stopAudio();
        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
            optionsLayout.getChildAt(i).setEnabled(false);
        }
        nextButton.setVisibility(View.GONE);
        setStatusText("作答超时，正在结算...");
        // -1 sends submitAnswer's failure path to reset rather than reopen the options.
        submitAnswer(-1);
    }

    /**
     * 更新状态统计文字，显示今日局数、奖励、银两余额。
     * 在加载游戏状态后调用。
     */
    private void updateStats(JsonObject data) {
        // reward comes from the field set just before this runs; used, limit and silver come from
        // the same data.
        if (data == null || closed) return;
        int used = JsonUtils.getInt(data, "used_today");
        int limit = JsonUtils.getInt(data, "daily_limit");
        long silver = JsonUtils.getLong(data, "silver");
        statsView.setText(String.format("今日已猜 %d/%d 局  答对奖 %d 银两  银两余额 %d",
                used, limit, reward, silver));
    }

    /**
     * closed is set first so download results, network callbacks and status updates arriving later
     * do nothing.
     */
    @Override
    protected void onDestroy() {
        closed = true;
        cancelCountdown();
        stopAudio();
        // Abandoned again here because stopAudio only does so when a player still exists.
        if (audioFocusRequest != null) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.abandonAudioFocusRequest(audioFocusRequest);
        }
        // shutdownNow attempts to interrupt a running download and drops queued ones; loadAudio
        // also checks closed before posting.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Playback stops when the activity leaves the foreground. The countdown is not cancelled, so
     * its main-looper ticks keep running and can time the round out while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAudio();
    }
}
