/*
 * Runs a horse-race betting screen. On create it requires a login header, then loads the race
 * config and the silver balance in parallel. The config builds one button per horse plus a repeat
 * button. Tapping a horse opens a dialog that picks the guess type, the amount and, for combo
 * bets, a second horse; confirmBet validates these and placeBet posts them. The server's reply
 * goes to showSettlement, which shows the result, optionally after a sound. The racing flag gates
 * new bets and the records view from placeBet until settlement or failure. The last* fields
 * remember the most recent accepted bet so repeatBet can resend it.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HorseRaceActivity extends AppCompatActivity {

    private Button backButton;
    private Button recordsButton;
    private Button rulesButton;
    private TextView statusText;
    private TextView hintText;
    private TextView balanceText;
    private LinearLayout horseListLayout;

    /**
     * Built once in onCreate and shared by every request method below, each of which sends
     * authHeader.
     */
    private ApiService api;
    private String authHeader;

    /**
     * horseNames, championOdds and top3Odds are parallel lists indexed by horse position.
     * parseHorses refills all three together, so one index addresses the same horse in each.
     */
    private final List<String> horseNames = new ArrayList<>();
    private final List<Integer> championOdds = new ArrayList<>();
    private final List<Integer> top3Odds = new ArrayList<>();
    /**
     * Filled alongside the horse list by buildHorseButtons. Repeat button excluded.
     */
    private final List<Button> horseButtons = new ArrayList<>();
    // 猜冠亚军的赔率，由服务端 config 下发
    private int comboOdds = 30;
    // 后台下发的下注范围，启动时拉取
    private long minBet = 1;
    private long maxBet = 10000;
    // 比赛进行中锁，比完才能再押
    private boolean racing = false;

    /**
     * Set in onDestroy so showStatusAndSpeak can skip view updates when its callback arrives after
     * the screen is gone.
     */
    private boolean destroyed = false;

    /**
     * Updated only after the server accepts a bet, so repeatBet resends the last accepted bet, not
     * the last attempted one. lastSecondHorse is -1 for champion and top3 bets.
     */
    private int lastHorse = -1;
    private String lastGuess = null;
    private long lastBet = 0;
    private int lastSecondHorse = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horse_race);

        api = ApiClient.get().create(ApiService.class);
        authHeader = JsonUtils.buildAuthHeader(this);

        backButton = findViewById(R.id.backButton);
        recordsButton = findViewById(R.id.recordsButton);
        rulesButton = findViewById(R.id.rulesButton);
        statusText = findViewById(R.id.statusText);
        hintText = findViewById(R.id.hintText);
        balanceText = findViewById(R.id.balanceText);
        horseListLayout = findViewById(R.id.horseListLayout);

        // Checked after the views are bound but before any listener or request is set up.
        // Finishing here means no config or balance call is ever made without a header.
        if (TextUtils.isEmpty(authHeader)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // Called only for its side effect; the returned instance is discarded and fetched again
        // inside speak and speakQueued.
        TtsManager.getInstance(this);

        backButton.setOnClickListener(v -> onBackClicked());
        recordsButton.setOnClickListener(v -> onRecordsClicked());
        rulesButton.setOnClickListener(v -> showRules());

        loadConfig();
        loadBalance();
    }

    /**
     * The rules text is fixed in the client. The view is wrapped in a ScrollView so long text can
     * scroll inside the dialog.
     */
    private void showRules() {
        String rulesText =
                "赛马玩法说明\n\n"
                + "一、怎么下注\n"
                + "1、马场共 6 匹马：追风、闪电、流星、乌云、白雪、雷霆。\n"
                + "2、点任意一匹马，弹出选择框：选「猜冠军」「猜前三名」或「猜冠亚军」，输入下注银两，点确定即开跑。\n"
                + "3、猜冠军、猜前三名是单马玩法：只押你点的这一匹马。猜冠亚军是双马玩法：押这匹马拿冠军，再另选一匹马拿亚军（亚军选择框里不会出现冠军马），两匹马名次全对才算中。\n"
                + "4、单次下注至少 1 银两，最多 10000 银两（后台可调）。\n"
                + "5、点确定后服务端先扣下注额，再开跑；比赛过程中不能再押注，要比完才能押下一场。\n\n"
                + "二、怎么算输赢\n"
                + "6、6 匹马完全等概率赛跑，每匹马跑每个名次的概率都是一样的（各 1/6）。\n"
                + "7、猜冠军：你押的马跑了第 1 名才算猜中，赔率默认 1赔5。\n"
                + "8、猜前三名：你押的马跑了第 1、第 2 或第 3 名都算猜中，赔率默认 1赔2；跑了第 4 名及以后算没猜中。\n"
                + "9、猜冠亚军（双马）：你押的马拿第 1 名、你另选的一匹马拿第 2 名，两匹马名次全对才算中，赔率默认 1赔30。\n"
                + "10、押中按赔率返还（含本金）：返还 = 下注额 × 赔率。例如冠军赔率 5，押 100 银两猜中，返还 500 银两，净赢 400 银两。\n"
                + "11、没猜中：下注额不返还，净输等于下注额。";
        TextView rulesView = new TextView(this);
        rulesView.setText(rulesText);
        rulesView.setTextSize(15);
        rulesView.setTextColor(0xFFE8E2F5);
        rulesView.setLineSpacing(6, 1.0f);
        rulesView.setTextIsSelectable(true);
        rulesView.setPadding(36, 28, 36, 28);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(rulesView);

        new AlertDialog.Builder(this)
                .setTitle("赛马玩法说明")
                .setView(scrollView)
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * Fetches the game config. If it fails or is disabled, no horse buttons are built and betting
     * cannot start.
     */
    private void loadConfig() {
        api.horseConfig(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Skips all view work if the activity is closing or destroyed by the time the
                // reply arrives.
                if (isFinishing() || isDestroyed()) return;
                JsonObject root = response.body();
                if (root != null && JsonUtils.isSuccess(root)) {
                    JsonObject data = JsonUtils.getDataObject(root);
                    // A missing enabled field counts as open. Only an explicit false shows the
                    // closed notice and returns before handleConfig.
                    boolean enabled = JsonUtils.getBooleanOrDefault(data, "enabled", true);
                    if (!enabled) {
                        runOnUiThread(() -> {
                            statusText.setText("赛马暂未开放，请留意后续公告。");
                            speak("赛马暂未开放");
                        });
                        return;
                    }
                    // 下注范围由服务端下发，用于输入框提示
                    minBet = JsonUtils.getLongOrDefault(data, "min_bet", 1);
                    maxBet = JsonUtils.getLongOrDefault(data, "max_bet", 10000);
                    runOnUiThread(() -> handleConfig(data));
                } else {
                    runOnUiThread(() -> {
                        hintText.setText("配置加载失败，请返回重试");
                        speak("配置加载失败，请返回重试");
                    });
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                runOnUiThread(() -> {
                    hintText.setText("配置加载失败，请返回重试");
                    ToastUtil.showToast(HorseRaceActivity.this, "配置加载失败");
                });
            }
        });
    }

    private void handleConfig(JsonObject data) {
        parseHorses(data);
    }

    /**
     * Rebuilds the horse lists from the config's horses array. With no usable entries it shows the
     * load-failure hint and builds no buttons.
     */
    private void parseHorses(JsonObject data) {
        horseNames.clear();
        championOdds.clear();
        top3Odds.clear();
        JsonArray horses = null;
        // A missing or non-array horses field leaves horses null. The lists then stay empty and
        // the isEmpty branch below reports failure.
        if (data.has("horses") && data.get("horses").isJsonArray()) {
            horses = data.getAsJsonArray("horses");
        }
        if (horses != null) {
            for (int i = 0; i < horses.size(); i++) {
                // Each element must be a JSON object or Gson throws. Absent odds default to 5 for
                // champion and 2 for top three, narrowed from long to int.
                JsonObject h = horses.get(i).getAsJsonObject();
                horseNames.add(JsonUtils.getStringField(h, "name"));
                championOdds.add((int) JsonUtils.getLongOrDefault(h, "champion_odds", 5));
                top3Odds.add((int) JsonUtils.getLongOrDefault(h, "top3_odds", 2));
            }
        }
        if (horseNames.isEmpty()) {
            hintText.setText("配置加载失败，请返回重试");
            return;
        }
        hintText.setVisibility(View.GONE);
        // combo_odds 是服务端定的赔率，没下发就沿用默认 30
        comboOdds = (int) JsonUtils.getLongOrDefault(data, "combo_odds", 30);
        buildHorseButtons();
    }

    /**
     * Clears old buttons and views first, so calling this again does not duplicate rows. The
     * repeat button is added last, below all horses.
     */
    private void buildHorseButtons() {
        horseButtons.clear();
        horseListLayout.removeAllViews();
        for (int i = 0; i < horseNames.size(); i++) {
            Button btn = new Button(this);
            String label = horseNames.get(i)
                    + "\n冠军 " + championOdds.get(i) + " 倍   前三名 " + top3Odds.get(i) + " 倍";
            btn.setText(label);
            btn.setAllCaps(false);
            btn.setBackgroundColor(0xFF2E2940);
            btn.setTextColor(0xFFFFFFFF);
            btn.setPadding(8, 18, 8, 18);
            btn.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(6, 6, 6, 6);
            btn.setLayoutParams(lp);
            // Copies the loop index into a final local so each click listener captures its own
            // horse number.
            final int horse = i;
            btn.setOnClickListener(v -> onHorseClicked(horse));
            horseListLayout.addView(btn);
            horseButtons.add(btn);
        }
        // 再来一局，沿用上一局的下注条件直接开跑
        Button repeatBtn = new Button(this);
        repeatBtn.setText("再来一局相同下注");
        repeatBtn.setAllCaps(false);
        repeatBtn.setBackgroundColor(0xFF2E2940);
        repeatBtn.setTextColor(0xFFFFFFFF);
        repeatBtn.setPadding(8, 18, 8, 18);
        repeatBtn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpRepeat = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpRepeat.setMargins(6, 6, 6, 6);
        repeatBtn.setLayoutParams(lpRepeat);
        repeatBtn.setOnClickListener(v -> repeatBet());
        horseListLayout.addView(repeatBtn);
        statusText.setText("点一匹马，选猜冠军/猜前三名/猜冠亚军，输入下注金额后开跑");
    }

    private void onHorseClicked(int horse) {
        if (racing) {
            ToastUtil.showToast(this, "比赛正在进行，请比完再押下一场");
            speak("比赛正在进行，请比完再押下一场");
            return;
        }
        // Bounds check keeps horseNames.get in showBetDialog from throwing on a stale index.
        if (horse < 0 || horse >= horseNames.size()) return;
        showBetDialog(horse);
    }
    private void showBetDialog(int horse) {
        final String horseName = horseNames.get(horse);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(28, 18, 28, 8);

        // 单选：猜冠军 / 猜前三名 / 猜冠亚军（双马）
        RadioGroup guessGroup = new RadioGroup(this);
        guessGroup.setOrientation(RadioGroup.VERTICAL);
        RadioButton rbChamp = new RadioButton(this);
        rbChamp.setText("猜冠军（第 1 名）");
        // Ids 0, 1 and 2 are set by hand and are the values updateHint and confirmBet compare
        // against. Champion starts checked, so the dialog opens with that guess selected.
        rbChamp.setId(0);
        rbChamp.setChecked(true);
        RadioButton rbTop3 = new RadioButton(this);
        rbTop3.setText("猜前三名（第 1~3 名）");
        rbTop3.setId(1);
        RadioButton rbCombo = new RadioButton(this);
        rbCombo.setText("猜冠亚军（1赔" + comboOdds + "）");
        rbCombo.setId(2);
        guessGroup.addView(rbChamp);
        guessGroup.addView(rbTop3);
        guessGroup.addView(rbCombo);
        container.addView(guessGroup);

        // 猜冠亚军时多出一个下拉框：第二匹马（不能和冠军相同）
        final TextView secondLabel = new TextView(this);
        secondLabel.setText("选一匹拿亚军的马（不含冠军马）：");
        secondLabel.setTextColor(0xFFC9C2DA);
        secondLabel.setTextSize(14);
        secondLabel.setPadding(0, 12, 0, 4);
        secondLabel.setVisibility(View.GONE);
        container.addView(secondLabel);

        // secondHorseIndices maps spinner position back to horse index because the tapped horse is
        // left out. For example, with six horses and horse 2 tapped, position 2 holds horse 3.
        final List<String> secondHorseNames = new ArrayList<>();
        final List<Integer> secondHorseIndices = new ArrayList<>();
        for (int i = 0; i < horseNames.size(); i++) {
            if (i != horse) {
                secondHorseNames.add(horseNames.get(i));
                secondHorseIndices.add(i);
            }
        }
        final Spinner secondHorseSpinner = new Spinner(this);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, secondHorseNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secondHorseSpinner.setAdapter(spinnerAdapter);
        secondHorseSpinner.setVisibility(View.GONE);
        container.addView(secondHorseSpinner);

        final TextView hint = new TextView(this);
        hint.setTextColor(0xFFC9C2DA);
        hint.setTextSize(14);
        hint.setPadding(0, 10, 0, 6);
        container.addView(hint);

        // Rebuilds the payout hint for the current guess and shows the second-horse picker only
        // for id 2. Any id other than 0 or 1 falls into the combo text.
        Runnable updateHint = () -> {
            int checked = guessGroup.getCheckedRadioButtonId();
            if (checked == 0) {
                hint.setText("押 " + horseName + " 猜冠军，赔率 " + championOdds.get(horse) + " 倍：押中返还 " + championOdds.get(horse) + " 倍本金，没中不返还");
            } else if (checked == 1) {
                hint.setText("押 " + horseName + " 猜前三名，赔率 " + top3Odds.get(horse) + " 倍：跑进前 3 名返还 " + top3Odds.get(horse) + " 倍本金，没中不返还");
            } else {
                hint.setText("押 " + horseName + " 拿冠军、再另选一匹马拿亚军，全中按 "
                        + comboOdds + " 倍返还本金，任一没中都不返还");
            }
            boolean showSecond = (checked == 2);
            secondLabel.setVisibility(showSecond ? View.VISIBLE : View.GONE);
            secondHorseSpinner.setVisibility(showSecond ? View.VISIBLE : View.GONE);
        };
        // Run once now so the hint matches the default selection before any change event fires.
        updateHint.run();
        guessGroup.setOnCheckedChangeListener((g, c) -> updateHint.run());

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // A maxBet of zero or below is shown as unlimited instead of a number.
        input.setHint("输入下注银两（" + minBet + " ~ " + (maxBet > 0 ? maxBet : "不限") + "）");
        input.setTextColor(0xFFFFFFFF);
        input.setBackgroundColor(0xFF241F33);
        input.setPadding(20, 16, 20, 16);
        container.addView(input);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("押 " + horseName)
                .setView(container)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();

        dialog.show();
        // The positive button exists only after show(). Replacing its click listener here bypasses
        // the dialog's automatic dismiss, so confirmBet decides when to close. Invalid input keeps
        // the dialog open.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(v -> confirmBet(input, guessGroup, secondHorseSpinner, secondHorseIndices, dialog, horse, v));

        // Pressing done, or an unspecified action from some keyboards, goes through the same
        // validation as tapping the confirm button.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                positive.performClick();
                return true;
            }
            return false;
        });
    }

    /**
     * Validates the amount and guess, then dismisses the dialog only when a bet is actually being
     * sent. Each rejection shows a toast and leaves the dialog up for correction.
     */
    private void confirmBet(final EditText input,
                            final RadioGroup guessGroup,
                            final Spinner secondHorseSpinner,
                            final List<Integer> secondHorseIndices,
                            final AlertDialog dialog,
                            final int horse,
                            View v) {
        String amountStr = input.getText().toString().trim();
        if (TextUtils.isEmpty(amountStr)) {
            ToastUtil.showToast(HorseRaceActivity.this, "请输入下注金额");
            return;
        }
        long amount;
        try {
            // Input allows digits only, so parsing fails mainly on overflow, such as a 20-digit
            // number beyond the long range. That shows the invalid-amount toast.
            amount = Long.parseLong(amountStr);
        } catch (Exception e) {
            ToastUtil.showToast(HorseRaceActivity.this, "下注金额无效");
            return;
        }
        if (amount <= 0) {
            ToastUtil.showToast(HorseRaceActivity.this, "下注金额必须大于 0");
            return;
        }
        // Id 2 needs a valid spinner position mapped through secondHorseIndices. Any other id
        // becomes champion when 0 and top3 otherwise, with -1 for no second horse.
        int checked = guessGroup.getCheckedRadioButtonId();
        if (checked == 2) {
            int idx = secondHorseSpinner.getSelectedItemPosition();
            if (idx < 0 || idx >= secondHorseIndices.size()) {
                ToastUtil.showToast(HorseRaceActivity.this, "请选择一匹拿亚军的马");
                return;
            }
            dialog.dismiss();
            placeBet(horse, "combo", amount, secondHorseIndices.get(idx));
        } else {
            String guess = (checked == 0) ? "champion" : "top3";
            dialog.dismiss();
            placeBet(horse, guess, amount, -1);
        }
    }

    /**
     * Sends the bet and holds the racing lock until the reply is handled. Only combo bets carry
     * second_horse, because -1 is skipped.
     */
    private void placeBet(int horse, String guess, long amount, int secondHorse) {
        // racing is set synchronously before the request, so a second tap or repeat press while a
        // bet is in flight returns here without sending.
        if (racing) return;
        racing = true;
        JsonObject body = new JsonObject();
        body.addProperty("horse", horse);
        body.addProperty("guess", guess);
        body.addProperty("bet", amount);
        if (secondHorse >= 0) body.addProperty("second_horse", secondHorse);
        statusText.setText("正在进入跑道…");
        api.horseBet(authHeader, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject root = response.body();
                // A null body or unsuccessful result releases the lock at once and shows the
                // server's error, or a generic message if none is given.
                if (root == null || !JsonUtils.isSuccess(root)) {
                    racing = false;
                    String err = JsonUtils.parseErrorMessage(root);
                    if (TextUtils.isEmpty(err)) err = "下注失败，请稍后再试";
                    statusText.setText(err);
                    speak(err);
                    return;
                }
                // Recorded only on success; the lambda captured these values when placeBet was
                // called.
                lastHorse = horse;
                lastGuess = guess;
                lastBet = amount;
                lastSecondHorse = secondHorse;
                // Passes the whole response. showSettlement reads message from the top level and
                // balance and win from its data object. racing stays true until settlement
                // finishes.
                runOnUiThread(() -> showSettlement(root));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                racing = false;
                statusText.setText("网络错误，开跑失败");
                speak("网络错误，开跑失败");
            }
        });
    }

    /**
     * Re-sends the last accepted bet without a dialog, after the same racing check as a horse tap.
     */
    private void repeatBet() {
        if (racing) {
            ToastUtil.showToast(this, "比赛正在进行，请比完再押下一场");
            speak("比赛正在进行，请比完再押下一场");
            return;
        }
        // Any of these defaults still in place means no bet has been accepted yet on this screen.
        if (lastHorse < 0 || lastGuess == null || lastBet <= 0) {
            ToastUtil.showToast(this, "还没有上一局的下注记录，请先点马下注");
            speak("还没有上一局的下注记录，请先点马下注");
            return;
        }
        // Rejects a stored index outside the current horse list.
        if (lastHorse >= horseNames.size()) {
            ToastUtil.showToast(this, "上一局押的马已不在当前盘面，请重新下注");
            speak("上一局押的马已不在当前盘面，请重新下注");
            return;
        }
        speak("继续相同下注");
        placeBet(lastHorse, lastGuess, lastBet, lastSecondHorse);
    }

    private void onBackClicked() {
        finish();
    }

    /**
     * Blocked while racing. Otherwise it fetches records and shows them in a dialog.
     */
    private void onRecordsClicked() {
        if (racing) {
            ToastUtil.showToast(this, "比赛正在进行，请比完再查看记录");
            return;
        }
        // Passes 1 and 20 to horseRecords. The dialog header counts the entries actually returned,
        // not the requested size.
        api.horseRecords(authHeader, 1, 20).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject root = response.body();
                StringBuilder sb = new StringBuilder();
                if (root != null && JsonUtils.isSuccess(root)) {
                    JsonObject data = JsonUtils.getDataObject(root);
                    JsonArray list = null;
                    if (data != null && data.has("list") && data.get("list").isJsonArray()) {
                        list = data.getAsJsonArray("list");
                    }
                    // Both a missing list and an empty one show the no-records line.
                    if (list == null || list.size() == 0) {
                        sb.append("（暂无对局记录）");
                    } else {
                        sb.append("最近 ").append(list.size()).append(" 条对局\n\n");
                        for (JsonElement element : list) {
                            JsonObject r = element.getAsJsonObject();
                            String time = JsonUtils.getStringField(r, "create_time");
                            String guessName = JsonUtils.getStringField(r, "guess_name");
                            String horseName = JsonUtils.getStringField(r, "horse_name");
                            String secondHorseName = JsonUtils.getStringField(r, "second_horse_name");
                            int place = JsonUtils.getInt(r, "place");
                            int secondPlace = JsonUtils.getInt(r, "second_place");
                            long bet = JsonUtils.getLong(r, "bet");
                            long payout = JsonUtils.getLong(r, "payout");
                            boolean win = JsonUtils.getBooleanOrDefault(r, "win", false);
                            sb.append(time)
                                    .append("\n  猜")
                                    .append(guessName)
                                    .append("·")
                                    .append(horseName);
                            // A non-empty second_horse_name marks a combo record; only then are
                            // the second horse and its place appended.
                            if (!TextUtils.isEmpty(secondHorseName)) {
                                sb.append("冠 + ").append(secondHorseName).append("亚");
                            }
                            sb.append("，下注 ").append(JsonUtils.toChineseNumber(bet))
                                    .append(" 银两，跑了第 ").append(place).append(" 名");
                            if (!TextUtils.isEmpty(secondHorseName)) {
                                sb.append("、亚军马第 ").append(secondPlace).append(" 名");
                            }
                            sb.append("，")
                                    .append(win ? "猜中，返还 " + JsonUtils.toChineseNumber(payout) + " 银两" : "未猜中")
                                    .append("\n\n");
                        }
                    }
                } else {
                    sb.append("加载记录失败");
                }
                new AlertDialog.Builder(HorseRaceActivity.this)
                        .setTitle("我的赛马记录")
                        .setMessage(sb.toString())
                        .setPositiveButton("关闭", null)
                        .show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(HorseRaceActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Updates the balance line once on entry. A failed call, an error status or a missing balance
     * leaves the existing text unchanged.
     */
    private void loadBalance() {
        api.silverBalance(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject root = response.body();
                if (!response.isSuccessful() || root == null || balanceText == null) return;
                JsonObject data = JsonUtils.getDataObject(root);
                // -1 is the missing-value marker; only values of zero or above are shown.
                long balance = JsonUtils.getLongOrDefault(data, "balance", -1);
                if (balance >= 0 && balanceText != null) {
                    balanceText.setText("当前银两：" + JsonUtils.toChineseNumber(balance));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 余额加载失败时保持原样
            }
        });
    }

    /**
     * Writes the new balance at once, then either shows the result text directly or defers it
     * until the win or lose sound finishes.
     */
    private void showSettlement(JsonObject data) {
        String message = JsonUtils.getStringField(data, "message");
        if (TextUtils.isEmpty(message)) message = "比赛结束";
        // balance comes from the data object. -1 marks a missing balance, so a real zero still
        // displays.
        long balance = JsonUtils.getLongOrDefault(JsonUtils.getDataObject(data), "balance", -1);
        final String text = message + (balance >= 0 ? "\n当前银两：" + JsonUtils.toChineseNumber(balance) : "");
        if (balanceText != null && balance >= 0) {
            balanceText.setText("当前银两：" + JsonUtils.toChineseNumber(balance));
        }
        // With bet sounds turned off, status and speech happen immediately and racing is released
        // here.
        if (!Prefs.getBetSfxAudible(this)) {
            showStatusAndSpeak(text, message);
            return;
        }
        JsonObject payload = JsonUtils.getDataObject(data);
        // 服务端返回 win 决定播哪种音效
        boolean win = JsonUtils.getBooleanOrDefault(payload, "win", false);
        // A missing win field counts as a loss for choosing the sound.
        int eventId = win ? EventCodes.WIN_SOUND : EventCodes.LOSE_SOUND;
        final String finalMessage = message;
        // racing is released only when SoundEffectPlayer runs this callback, so no new bet can
        // start during playback.
        SoundEffectPlayer.playSound(this, eventId, () -> showResultText(text, finalMessage));
    }

    /**
     * Single exit point of settlement. Both paths end here, and racing is cleared even when the
     * screen is already destroyed.
     */
    private void showStatusAndSpeak(String text, String speakText) {
        if (destroyed) {
            racing = false;
            return;
        }
        statusText.setText(text);
        speakQueued(speakText);
        // Cleared last, after the result text and speech are issued.
        racing = false;
    }

    private void showResultText(String text, String speakText) {
        showStatusAndSpeak(text, speakText);
    }

    /**
     * Sends text to TtsManager.speakQueued. Exceptions are swallowed so a speech failure never
     * interrupts betting flow.
     */
    private void speak(String text) {
        try {
            TtsManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends text to TtsManager.speakNow and is used for the settlement line. Exceptions are
     * swallowed like in speak.
     */
    private void speakQueued(String text) {
        try {
            TtsManager.getInstance(this).speakNow(text);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so any later settlement callback sees the flag and skips its
        // view updates.
        destroyed = true;
        super.onDestroy();
    }
}
