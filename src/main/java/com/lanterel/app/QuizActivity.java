/*
 * Runs the quiz against the backend one question at a time. A summary call fills the progress
 * line, and quizNext returns either a question or an end state. Options are drawn as buttons for
 * single choice, or as checkboxes when the type is "multiple". A single-choice tap submits at
 * once, while multiple choice collects indices in selectedIndices until the submit button is
 * pressed. submitAnswer locks input and posts the chosen indices; on success it sets submitted,
 * colours the options against the returned correct_answer and shows a result dialog. loadQuestion
 * resets all per-question state and is reached from the next button or from the dialog's continue
 * action.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuizActivity extends AppCompatActivity {

    private ApiService apiService;
    /**
     * Auth header value from JsonUtils.buildAuthHeader, passed as the first argument of every API
     * call; onCreate finishes the screen when it is empty.
     */
    private String sessionToken;
    private TextView progressText;
    private TextView questionText;
    private TextView resultText;
    private LinearLayout optionsContainer;
    private Button submitButton;
    private Button nextButton;
    private Button exitButton;

    /**
     * Id of the question on screen; submitAnswer refuses to send while it is below zero, which
     * holds until the first question is parsed.
     */
    private int questionId = -1;
    /**
     * Type string from the question payload; only the exact value "multiple" switches
     * renderOptions to checkboxes, and an empty type falls back to "single".
     */
    private String questionType = "single";
    private long reward = 0;
    /** 用户已选选项 index */
    private final Set<Integer> selectedIndices = new HashSet<>();
    /** 单选情况下：选项按钮引用，锁定时禁用 */
    private final List<Button> optionButtons = new ArrayList<>();
    /** 正确答案索引数组（用于高亮反馈） */
    @Nullable
    private JsonArray correctAnswer = null;
    /** 已提交 */
    private boolean submitted = false;

    /**
     * Labels for option positions; optionLabel clamps any index past the end to the last entry.
     */
    private static final String[] CHINESE_NUMERALS = {"一", "二", "三", "四", "五", "六"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        // The token is read before view setup but checked only after the listeners are bound, so
        // an empty value still closes the screen before any request is made.
        sessionToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        progressText = findViewById(R.id.tv_progress);
        questionText = findViewById(R.id.tv_question);
        resultText = findViewById(R.id.tv_result);
        optionsContainer = findViewById(R.id.ll_options);
        submitButton = findViewById(R.id.btn_submit);
        nextButton = findViewById(R.id.btn_next);
        exitButton = findViewById(R.id.btn_exit);

        exitButton.setOnClickListener(v -> onExitClick(v));
        submitButton.setOnClickListener(v -> onSubmitClick(v));
        nextButton.setOnClickListener(v -> loadQuestion());

        if (TextUtils.isEmpty(sessionToken)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // Both requests start at once, and the summary reply and the stats inside the quizNext
        // reply each call updateProgress, so whichever arrives last sets the progress line.
        loadSummary();
        loadQuestion();
    }

    private void onExitClick(View v) {
        finish();
    }

    private void onSubmitClick(View v) {
        submitIfSelected();
    }

    /**
     * A null stats object leaves the current progress text unchanged; otherwise the four counts
     * are read by key through JsonUtils.getInt and fill the four %d slots in order.
     */
    private void updateProgress(@Nullable JsonObject stats) {
        if (stats == null) return;
        progressText.setText(String.format(
                "今日进度  已答 %d / 答对 %d / 得银 %d  |  答题次数 %d",
                JsonUtils.getInt(stats, "answered_today"),
                JsonUtils.getInt(stats, "correct_today"),
                JsonUtils.getInt(stats, "earned_today"),
                JsonUtils.getInt(stats, "quiz_count")));
    }

    /**
     * Failed calls and unsuccessful replies are ignored silently, leaving the progress line as it
     * was.
     */
    private void loadSummary() {
        apiService.quizSummary(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Replies can arrive after the user has left; view updates for a finishing or
                // destroyed activity are skipped here and in the other callbacks.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) return;
                JsonObject data = JsonUtils.getDataObject(body);
                runOnUiThread(() -> applyStats(data));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    private void applyStats(@Nullable JsonObject data) {
        updateProgress(data);
    }

    /**
     * Clears per-question state and the options area before the request, so nothing from the
     * previous question stays selectable or highlighted while loading; questionId is replaced only
     * once a new question is parsed.
     */
    private void loadQuestion() {
        submitted = false;
        correctAnswer = null;
        selectedIndices.clear();
        resultText.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        // Re-enabled here because a successful submitAnswer leaves it disabled.
        submitButton.setEnabled(true);
        nextButton.setVisibility(View.GONE);
        questionText.setText("加载中...");
        optionsContainer.removeAllViews();

        apiService.quizNext(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // A null body is passed to parseErrorMessage as is, so the text after the prefix
                // comes from JsonUtils.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    questionText.setText("加载失败：" + JsonUtils.parseErrorMessage(body));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                // Stats come with the quizNext reply and are applied before the no-quota and
                // finished checks below, so progress updates in those cases too.
                updateProgress(data.has("stats") ? data.getAsJsonObject("stats") : null);

                // Out-of-quota is checked first; a non-empty server message wins over the fixed
                // hint, and both action buttons stay hidden so nothing can be submitted.
                if (data.has("no_quota") && data.get("no_quota").getAsBoolean()) {
                    questionText.setText(TextUtils.isEmpty(JsonUtils.getStringField(data, "message"))
                            ? "答题次数不足（签到配额/PK胜利/任务奖励均已用尽）"
                            : JsonUtils.getStringField(data, "message"));
                    submitButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    return;
                }
                // A finished flag, a missing question or a JSON null question all end the round
                // the same way; the next button keeps the hidden state loadQuestion gave it.
                if ((data.has("finished") && data.get("finished").getAsBoolean())
                        || !data.has("question") || data.get("question").isJsonNull()) {
                    questionText.setText(TextUtils.isEmpty(JsonUtils.getStringField(data, "message"))
                            ? "今日题目已全部答完，明天再来吧！"
                            : JsonUtils.getStringField(data, "message"));
                    submitButton.setVisibility(View.GONE);
                    return;
                }

                JsonObject question = data.getAsJsonObject("question");
                questionId = JsonUtils.getInt(question, "id");
                questionType = JsonUtils.getStringField(question, "type");
                if (TextUtils.isEmpty(questionType)) questionType = "single";
                reward = JsonUtils.getLong(question, "reward");

                questionText.setText(JsonUtils.getStringField(question, "question"));
                // A missing options array leaves the area empty with submit hidden; see
                // renderOptions.
                renderOptions(question.getAsJsonArray("options"));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                questionText.setText("网络错误：" + t.getMessage());
            }
        });
    }

    /** 把选项索引转成中文数字标签（一/二/三…），超出部分取最后一个 */
    private static String optionLabel(int index) {
        // Negative indices come back as plain digits; others are clamped, e.g. index 7 gives
        // min(7, 5) = 5, the sixth label, the same as index 5.
        if (index < 0) return String.valueOf(index);
        return CHINESE_NUMERALS[Math.min(index, CHINESE_NUMERALS.length - 1)];
    }

    /**
     * Adds one view per option in array order, so a child's position in optionsContainer equals
     * its option index, which highlightResult relies on. Single-choice buttons are also kept in
     * optionButtons so submitAnswer can disable them; checkboxes are not added there.
     */
    private void renderOptions(@Nullable JsonArray options) {
        optionsContainer.removeAllViews();
        optionButtons.clear();
        selectedIndices.clear();
        if (options == null) return;
        boolean multi = "multiple".equals(questionType);
        // Only multiple choice needs an explicit submit button, because single choice submits on
        // tap.
        submitButton.setVisibility(multi ? View.VISIBLE : View.GONE);

        for (int i = 0; i < options.size(); i++) {
            // A JSON null option is shown with an empty label but still takes its position and
            // index.
            String label = options.get(i).isJsonNull() ? "" : options.get(i).getAsString();
            String chineseIndex = optionLabel(i);
            if (multi) {
                CheckBox box = new CheckBox(this);
                box.setText("选项" + chineseIndex + "：" + label);
                box.setTextSize(16);
                box.setTextColor(getResources().getColor(android.R.color.white));
                box.setPadding(8, 12, 8, 12);
                box.setContentDescription("选项" + chineseIndex + "：" + label);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 6, 0, 6);
                box.setLayoutParams(lp);
                // A separate final copy of the loop index for each view, so each listener reports
                // its own option.
                final int optionIndex = i;
                box.setOnCheckedChangeListener((v, checked) -> onOptionChecked(optionIndex, v, checked));
                optionsContainer.addView(box);
            } else {
                Button btn = new Button(this);
                btn.setText("选项" + chineseIndex + "：" + label);
                btn.setTextSize(17);
                btn.setTextColor(0xFFFFFFFF);
                btn.setBackgroundColor(0xFF2E2940);
                btn.setAllCaps(false);
                btn.setPadding(8, 12, 8, 12);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 6, 0, 6);
                btn.setLayoutParams(lp);
                final int optionIndex = i;
                btn.setOnClickListener(v -> onOptionClick(optionIndex, v));
                optionsContainer.addView(btn);
                optionButtons.add(btn);
            }
        }
    }

    private void onOptionClick(int optionIndex, View v) {
        selectSingleOption(optionIndex);
    }

    private void onOptionChecked(int optionIndex, CompoundButton v, boolean checked) {
        // highlightResult returns early without correct_answer and leaves checkboxes enabled after
        // submission. This undoes any toggle made then, or while the answer is in flight (submit
        // is disabled), so the visible state keeps matching what was sent.
        if (submitted || !submitButton.isEnabled()) {
            v.setChecked(!checked);
            return;
        }
        // Indices are kept in a set, so checking the same box again cannot add a duplicate.
        if (checked) {
            selectedIndices.add(optionIndex);
        } else {
            selectedIndices.remove(optionIndex);
        }
    }

    /**
     * Replaces any earlier selection with the tapped option, so exactly one index is sent; the
     * submitted guard drops taps that arrive after a successful answer.
     */
    private void selectSingleOption(int optionIndex) {
        if (submitted) return;
        // 单选：点选即提交
        selectedIndices.clear();
        selectedIndices.add(optionIndex);
        submitAnswer();
    }

    /**
     * Used by the submit button in multiple-choice mode; an empty selection is reported here
     * before anything is locked.
     */
    private void submitIfSelected() {
        if (submitted) return;
        if (selectedIndices.isEmpty()) {
            ToastUtil.showToast(this, "请至少选择一个选项");
            return;
        }
        submitAnswer();
    }

    /**
     * Shared by both modes. All three guards run before any UI change, so a rejected call leaves
     * the buttons as they were.
     */
    private void submitAnswer() {
        if (submitted) return;
        if (questionId < 0) {
            ToastUtil.showToast(this, "暂无题目");
            return;
        }
        if (selectedIndices.isEmpty()) {
            ToastUtil.showToast(this, "请至少选择一个选项");
            return;
        }
        // 提交期间锁定按钮
        submitButton.setEnabled(false);
        // Only single-choice buttons are in this list, so checkboxes stay enabled during the
        // request; onOptionChecked blocks them by checking whether submit is disabled.
        for (Button btn : optionButtons) {
            btn.setEnabled(false);
        }

        JsonObject body = new JsonObject();
        body.addProperty("question_id", questionId);
        JsonArray selected = new JsonArray();
        // Indices are sent in the set's iteration order, not in the order they were picked.
        for (int idx : selectedIndices) selected.add(idx);
        body.add("selected", selected);

        apiService.quizAnswer(sessionToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                // A failed or unsuccessful reply undoes the lock so the user can retry; submitted
                // stays false.
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    // 失败时恢复按钮
                    submitButton.setEnabled(true);
                    for (Button btn : optionButtons) btn.setEnabled(true);
                    String message = JsonUtils.parseErrorMessage(resp);
                    // The quota case is told apart by a no_quota flag inside the reply's data
                    // object and gets its own dialog explaining where attempts come from; any
                    // other failure shows the server message or a generic one.
                    if (resp != null && resp.has("data")
                            && JsonUtils.getBoolean(resp.getAsJsonObject("data"), "no_quota")) {
                        // 答题次数不足：弹框提示
                        String msg = TextUtils.isEmpty(message) ? "答题次数不足" : message;
                        new AlertDialog.Builder(QuizActivity.this)
                                .setTitle("答题次数不足")
                                .setMessage(msg + "\n\n答题次数来自连续签到配额与PK胜利/完成任务奖励，均已用尽。")
                                .setPositiveButton("知道啦", null)
                                .show();
                        return;
                    }
                    new AlertDialog.Builder(QuizActivity.this)
                            .setTitle("提示")
                            .setMessage(TextUtils.isEmpty(message) ? "提交失败" : message)
                            .setPositiveButton("好的", null)
                            .show();
                    return;
                }

                JsonObject data = JsonUtils.getDataObject(resp);
                // Set only after a successful reply; from here on, every select and submit path
                // returns early until loadQuestion clears it.
                submitted = true;
                boolean correct = JsonUtils.getBoolean(data, "correct");
                boolean alreadyRewarded = JsonUtils.getBoolean(data, "already_rewarded");
                // Kept in a field because highlightResult reads it; when it is absent,
                // highlighting is skipped and the answer line shows a dash.
                correctAnswer = data.has("correct_answer") ? data.getAsJsonArray("correct_answer") : null;
                long gain = JsonUtils.getLong(data, "reward");

                // 高亮：正确答案绿色，用户选错的选项红色，其余保持默认
                highlightResult();

                StringBuilder sb = new StringBuilder();
                sb.append(correct ? "回答正确！" : "回答错误。");
                sb.append("\n正确答案：").append(formatAnswer(correctAnswer));
                // The reward line needs both a correct answer and a positive reward; a correct
                // answer with no positive reward and the already_rewarded flag gets a note
                // instead. Example: correct, reward 20, correct_answer [0] gives the lines
                // "回答正确！", "正确答案：选项一" and "获得银两 +20".
                if (correct && gain > 0) {
                    sb.append("\n获得银两 +").append(gain);
                } else if (correct && alreadyRewarded) {
                    sb.append("\n（本题今日奖励已领取）");
                }
                resultText.setText(sb.toString());
                resultText.setVisibility(View.VISIBLE);

                if (data.has("stats")) updateProgress(data.getAsJsonObject("stats"));

                // 结果弹框：继续答题 / 退出
                final String tip = sb.toString();
                // The dialog cannot be cancelled by back or outside taps, so the user must pick
                // continue, which calls loadQuestion, or exit, which dismisses it and finishes the
                // screen.
                new AlertDialog.Builder(QuizActivity.this)
                        .setTitle(correct ? "答对了" : "答错了")
                        .setMessage(tip)
                        .setPositiveButton("继续答题", (dlg, i) -> loadQuestion())
                        .setNegativeButton("退出", (dlg, i) -> {
                            dlg.dismiss();
                            finish();
                        })
                        .setCancelable(false)
                        .show();

                // These run right after show() returns, so the next button is already visible
                // behind the dialog as a second way to continue.
                submitButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // A network failure undoes the lock just like an unsuccessful reply, but reports
                // through a toast instead of a dialog.
                submitButton.setEnabled(true);
                for (Button btn : optionButtons) btn.setEnabled(true);
                ToastUtil.showToast(QuizActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private String formatAnswer(@Nullable JsonArray arr) {
        // Null or empty input gives a dash; otherwise each index is labelled through optionLabel
        // and joined with an enumeration comma, e.g. [0, 2] gives "选项一、选项三".
        if (arr == null || arr.size() == 0) return "—";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.size(); i++) {
            String ch = "选项" + optionLabel(arr.get(i).getAsInt());
            sb.append(ch);
            if (i < arr.size() - 1) sb.append("、");
        }
        return sb.toString();
    }

    /** 高亮判题结果：正确选项绿色、用户错选红色 */
    private void highlightResult() {
        // Without correct_answer nothing is disabled or coloured here.
        if (correctAnswer == null) return;
        Set<Integer> correctIdx = new HashSet<>();
        for (int i = 0; i < correctAnswer.size(); i++) correctIdx.add(correctAnswer.get(i).getAsInt());
        // 锁定所有按钮 + 在颜色上标记
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            // Child position i is the option index because renderOptions adds the views in order.
            // A correct option turns green even when it was selected, a selected wrong option
            // turns red, and all other options keep their colour.
            View child = optionsContainer.getChildAt(i);
            if (child instanceof Button) {
                Button b = (Button) child;
                b.setEnabled(false);
                if (correctIdx.contains(i)) {
                    b.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                } else if (selectedIndices.contains(i)) {
                    b.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                }
            } else if (child instanceof CompoundButton) {
                CompoundButton cb = (CompoundButton) child;
                cb.setEnabled(false);
                if (correctIdx.contains(i)) {
                    cb.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                } else if (selectedIndices.contains(i)) {
                    cb.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                }
            }
        }
    }
}
