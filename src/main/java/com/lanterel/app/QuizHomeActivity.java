/*
 * Entry screen for the quiz. It shows how many quiz attempts remain, read as quiz_count from the
 * summary endpoint and refreshed on every resume. It opens either the quiz screen or the ranking
 * screen, and it switches colour and hint once the count drops to zero or below.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuizHomeActivity extends AppCompatActivity {

    private ApiService apiService;
    private String sessionToken;

    private TextView remainingText;
    private TextView noQuotaHint;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_home);

        String token = JsonUtils.buildAuthHeader(this);
        // Checked before apiService is created; calling finish() inside onCreate skips onStart and
        // onResume, so loadSummary never runs with a null service.
        if (TextUtils.isEmpty(token)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        sessionToken = token;
        apiService = ApiClient.get().create(ApiService.class);

        findViewById(R.id.btn_quiz_home_back).setOnClickListener(v -> onBackClick(v));
        LinearLayout btnAnswerQuestion = findViewById(R.id.btn_answer_question);
        LinearLayout btnDailyRank = findViewById(R.id.btn_daily_answer_rank_home);
        remainingText = findViewById(R.id.tv_remaining);
        noQuotaHint = findViewById(R.id.tv_no_quota_hint);

        btnAnswerQuestion.setOnClickListener(v -> onQuizClick(v));
        btnDailyRank.setOnClickListener(v -> onRankClick(v));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded on every resume, so the count is refreshed when returning from the quiz screen.
        loadSummary();
    }

    private void loadSummary() {
        apiService.quizSummary(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) return;
                JsonObject data = JsonUtils.getDataObject(body);
                // Read here and passed as a plain value into the UI runnable; a failed or
                // unsuccessful reply leaves the last shown count in place.
                int remaining = JsonUtils.getInt(data, "quiz_count");
                runOnUiThread(() -> showRemaining(remaining));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    private void showRemaining(int remaining) {
        remainingText.setText("剩余答题次数：" + remaining);
        // Zero or a negative count turns the text orange and shows the hint, e.g. 0 gives orange
        // with the hint and 3 gives white without it; both branches set colour and visibility, so
        // a later refresh undoes an earlier state.
        if (remaining <= 0) {
            remainingText.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            noQuotaHint.setVisibility(View.VISIBLE);
        } else {
            remainingText.setTextColor(getResources().getColor(android.R.color.white));
            noQuotaHint.setVisibility(View.GONE);
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onQuizClick(View v) {
        startActivity(new Intent(this, QuizActivity.class));
    }

    private void onRankClick(View v) {
        // These extras select the quiz board and its title on the ranking screen.
        Intent intent = new Intent(this, RankDetailActivity.class);
        intent.putExtra("board", "quiz");
        intent.putExtra("name", "今日答题排行");
        startActivity(intent);
    }
}
