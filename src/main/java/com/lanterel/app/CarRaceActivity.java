/*
 * Runs a car-race betting screen for one coin kind, gold when the coin_type extra says so and
 * silver otherwise. onCreate wires the views, then starts two independent requests: the race
 * config (odds, bet limits, car list) and the current balance. The config builds one button per
 * car plus a repeat button. Tapping a car opens an amount dialog, and a valid amount goes to
 * placeBet, which posts the car index, amount and coin kind and shows the server's outcome, after
 * a sound effect if that preference is on. The betting flag blocks new bets from send until the
 * result is shown, and lastCar/lastBet feed the repeat button.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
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

public class CarRaceActivity extends AppCompatActivity {

    private ApiService apiService;
    /**
     * Sent to the server as coin_type, chooses which balance endpoint loadBalance calls, and is
     * forwarded to the records screen; kindName is only the label shown and spoken with amounts.
     */
    private String kind = "silver";
    private String kindName = "\u94f6\u4e24";
    /**
     * Auth header built from stored login data; when empty the screen still opens, but placeBet
     * refuses to send a bet.
     */
    private String userToken;

    private Button backButton, recordsButton;
    private TextView resultView, messageView, balanceView, summaryView;
    private GridLayout carGrid;

    /**
     * carNames and carButtons share indexes: position i is both the button and the car index sent
     * in the bet body, so the two lists must be rebuilt together.
     */
    private final List<String> carNames = new ArrayList<>();
    private final List<Button> carButtons = new ArrayList<>();

    /**
     * selectedCar is -1 when nothing is chosen and goes back to -1 after each result, while
     * lastCar keeps the index of the last bet the server accepted, so the repeat button still
     * works.
     */
    private int selectedCar = -1;
    private int lastCar = -1;
    private long lastBet = 0;
    /**
     * Defaults used until the config arrives, and also when the config omits a field; a maxBet of
     * zero or less removes the upper limit in the dialog check.
     */
    private long minBet = 1;
    private long maxBet = 100000;
    private int odds = 5;
    /**
     * True from the moment a bet request is sent until its result is shown or it fails; selectCar,
     * placeBet and repeatLastBet all return early while it is set, so only one bet is in flight.
     */
    private boolean betting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_race);

        apiService = ApiClient.get().create(ApiService.class);
        userToken = JsonUtils.buildAuthHeader(this);
        // Any value other than exactly "gold", including a missing extra, keeps the silver
        // defaults.
        if ("gold".equals(getIntent().getStringExtra("coin_type"))) {
            kind = "gold";
            kindName = "\u91d1\u5e01";
        }

        initializeViews();
        ((TextView) findViewById(R.id.tv_car_race_title)).setText("\u65b0\u80fd\u6e90\u8d5b\u8f66\u573a\uff08" + kindName + "\uff09");
        if (TextUtils.isEmpty(userToken)) {
            ToastUtil.showToast(this, "\u672a\u767b\u5f55\uff0c\u8bf7\u5148\u767b\u5f55");
        }
        // Obtains the shared speech instance up front; the return value is not used here.
        TtsManager.getInstance(this);

        backButton.setOnClickListener(this::onBackClicked);
        recordsButton.setOnClickListener(this::onRecordsClicked);

        loadConfig();
        loadBalance();
    }

    private void initializeViews() {
        backButton = findViewById(R.id.btn_car_back);
        recordsButton = findViewById(R.id.btn_car_records);
        resultView = findViewById(R.id.tv_car_result);
        messageView = findViewById(R.id.tv_car_message);
        balanceView = findViewById(R.id.tv_car_balance);
        summaryView = findViewById(R.id.tv_car_summary);
        carGrid = findViewById(R.id.gl_car_list);
    }

    // ══════════════════════════════════════════════════════════════════
    //  Config loading
    // ══════════════════════════════════════════════════════════════════

    private void loadConfig() {
        apiService.carRaceConfig(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Guards every callback so no view is touched after the activity has started
                // finishing or was destroyed.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) return;
                JsonObject data = JsonUtils.getDataObject(body);
                odds = JsonUtils.getIntOrDefault(data, "odds", 5);
                minBet = JsonUtils.getLongOrDefault(data, "min_bet", 1);
                maxBet = JsonUtils.getLongOrDefault(data, "max_bet", 100000);
                // A missing or non-array "cars" field becomes null, which applyCars treats as an
                // empty list and reports with a load-failed message.
                JsonArray cars = data.has("cars") && data.get("cars").isJsonArray()
                        ? data.getAsJsonArray("cars") : null;
                runOnUiThread(() -> applyCars(cars));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CarRaceActivity.this, "\u914d\u7f6e\u52a0\u8f7d\u5931\u8d25");
            }
        });
    }

    /**
     * Clears both lists and the grid first, so a repeated config load replaces the buttons rather
     * than appending to them. Non-primitive array entries are skipped, so they get no button and
     * later entries shift down one index.
     */
    private void applyCars(JsonArray cars) {
        carNames.clear();
        carButtons.clear();
        carGrid.removeAllViews();
        if (cars != null) {
            for (JsonElement el : cars) {
                if (el.isJsonPrimitive()) carNames.add(el.getAsString());
            }
        }
        if (carNames.isEmpty()) {
            messageView.setText("\u8f66\u578b\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5");
            return;
        }
        // With the default odds of 5 the summary reads 1 to 5 and a return of 6 times, the stake
        // included.
        summaryView.setText("\u5171 " + carNames.size() + " \u8f86\u8f66\u7b49\u6982\u7387\u5f00\u5956\uff0c\u62bc\u4e2d 1\u8d54" + odds + "\uff08\u8fd4 " + (odds + 1) + " \u500d\uff0c\u542b\u672c\u91d1\uff09");
        for (int i = 0; i < carNames.size(); i++) {
            Button btn = createCarButton(carGrid, carNames.get(i), "");
            final int idx = i;
            btn.setOnClickListener(v -> onCarClicked(idx, btn, v));
            carButtons.add(btn);
        }
        // "Repeat same bet" button as last item
        Button repeat = createCarButton(carGrid, "\u518d\u6765\u4e00\u5c40\u76f8\u540c\u4e0b\u6ce8", "");
        repeat.setOnClickListener(this::onRepeatClicked);
    }

    // ══════════════════════════════════════════════════════════════════
    //  Click handlers (onXxx pattern)
    // ══════════════════════════════════════════════════════════════════

    private void onCarClicked(int index, Button btn, View v) {
        selectCar(index, btn);
    }

    private void onRepeatClicked(View v) {
        repeatLastBet();
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onRecordsClicked(View v) {
        Intent intent = new Intent(CarRaceActivity.this, CarRaceRecordsActivity.class);
        intent.putExtra("coin_type", kind);
        startActivity(intent);
    }

    // ══════════════════════════════════════════════════════════════════
    //  Car selection + bet dialog
    // ══════════════════════════════════════════════════════════════════

    private void selectCar(int index, Button btn) {
        if (betting) return;
        selectedCar = index;
        highlightSelected(btn);
        // An out-of-range index still opens the dialog, but with an empty car name in the title.
        String carName = index >= 0 && index < carNames.size() ? carNames.get(index) : "";
        showBetDialog(carName);
    }

    private void showBetDialog(String carName) {
        final EditText etAmount = new EditText(this);
        etAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
        etAmount.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etAmount.setHint("输入下注" + kindName + "（" + minBet + " ~ " + (maxBet > 0 ? maxBet : "不限") + "）");
        etAmount.setTextColor(0xFFFFFFFF);
        etAmount.setBackgroundColor(0xFF241F33);
        int pad = 20;
        etAmount.setPadding(pad, pad - 4, pad, pad - 4);

        // The positive button is given a null listener here and a real one after show(), because
        // getButton returns the button only once the dialog is shown. Replacing the listener also
        // keeps the dialog open when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("押 " + carName)
                .setMessage("输入下注" + kindName + "，点「确定」或「回车」即开奖")
                .setView(etAmount)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.show();

        Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnOk.setOnClickListener(v -> onBetConfirmed(etAmount, dialog, v));

        // IME_NULL covers the Enter key of a hardware keyboard; both routes go through the same
        // button click and the same validation.
        etAmount.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                btnOk.performClick();
                return true;
            }
            return false;
        });
    }

    private void onBetConfirmed(EditText etAmount, AlertDialog dialog, View btnOk) {
        String amountStr = etAmount.getText().toString().trim();
        if (TextUtils.isEmpty(amountStr)) {
            ToastUtil.showToast(this, "请输入下注金额");
            return;
        }
        long amount;
        // Text that is not a number, or too long to fit in a long, lands here instead of crashing.
        try { amount = Long.parseLong(amountStr); } catch (Exception e) {
            ToastUtil.showToast(this, "下注金额无效");
            return;
        }
        // Example with the defaults 1 and 100000: an entry of 0 is rejected as too low, 250000 as
        // too high, and 500 passes. The dialog is dismissed only on this valid path.
        if (amount < minBet) {
            ToastUtil.showToast(this, "下注金额不能低于 " + minBet + " " + kindName);
            return;
        }
        if (maxBet > 0 && amount > maxBet) {
            ToastUtil.showToast(this, "下注金额不能超过 " + maxBet + " " + kindName);
            return;
        }
        dialog.dismiss();
        placeBet(amount);
    }

    private void placeBet(long amount) {
        if (betting) return;
        if (selectedCar < 0) {
            ToastUtil.showToast(this, "请先选择一辆车");
            return;
        }
        if (TextUtils.isEmpty(userToken)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        // Set before the request is sent, so a second tap during the network round trip is
        // ignored.
        betting = true;

        JsonObject body = new JsonObject();
        body.addProperty("car", selectedCar);
        body.addProperty("bet", amount);
        body.addProperty("coin_type", kind);

        resultView.setText("开奖中……");
        apiService.carRaceBet(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    // Server-side rejection clears the flag right away, and lastCar/lastBet stay
                    // unchanged, so a failed bet never becomes the one the repeat button sends.
                    betting = false;
                    String err = JsonUtils.parseErrorMessage(resp);
                    if (TextUtils.isEmpty(err)) err = "开奖失败，请稍后再试";
                    resultView.setText(err);
                    speak(err);
                    return;
                }
                // Recorded only after the server reports success.
                lastCar = selectedCar;
                lastBet = amount;

                JsonObject data = JsonUtils.getDataObject(resp);
                String winningName = JsonUtils.getStringField(data, "winning_car_name");
                String carName = JsonUtils.getStringField(data, "car_name");
                boolean win = JsonUtils.getBoolean(data, "win");
                long payout = JsonUtils.getLong(data, "payout");
                long balance = JsonUtils.getLong(data, "balance");

                // The balance label is updated at once, while the result text may wait for the
                // sound effect.
                if (balanceView != null) {
                    balanceView.setText("当前" + kindName + "：" + JsonUtils.toChineseNumber(balance));
                }

                String spoken = buildResultMessage(carName, winningName, win, amount, payout);
                String display = spoken + "\n当前" + kindName + "：" + JsonUtils.toChineseNumber(balance);
                showResultWithSound(win, spoken, display);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                betting = false;
                resultView.setText("网络错误：" + t.getMessage());
                speak("网络错误，开奖失败");
            }
        });
    }

    /**
     * A win reports the payout returned by the server; a loss reports the stake the user entered.
     */
    private String buildResultMessage(String carName, String winningName, boolean win, long bet, long payout) {
        if (win) {
            return "恭喜你，本局获胜车是" + winningName + "，你押了" + carName + "，中了" + JsonUtils.toChineseNumber(payout) + kindName;
        }
        return "很遗憾，本局获胜车是" + winningName + "，你押了" + carName + "，输了" + JsonUtils.toChineseNumber(bet) + kindName;
    }

    private void showResultOnUi(String display, String spoken) {
        postResult(display, spoken);
    }

    /**
     * With the bet sound turned off in Prefs the result shows at once. Otherwise showing the
     * result, and with it clearing betting, waits for the completion callback given to playSound.
     */
    private void showResultWithSound(boolean win, String spoken, String display) {
        int soundResId = R.raw.bet_sound;
        if (!Prefs.getBetSfxAudible(this)) {
            showResultOnUi(display, spoken);
            return;
        }
        SoundEffectPlayer.playSound(this, soundResId,
                () -> showResultOnUi(display, spoken));
    }

    // ══════════════════════════════════════════════════════════════════
    //  Repeat bet
    // ══════════════════════════════════════════════════════════════════

    private void repeatLastBet() {
        if (betting) return;
        // A lastBet of 0 or less means no accepted bet yet in this activity instance, since
        // lastBet is only set on success.
        if (lastCar < 0 || lastBet <= 0) {
            ToastUtil.showToast(this, "还没有上一局的下注记录，请先点车下注");
            speak("还没有上一局的下注记录，请先点车下注");
            return;
        }
        // Guards the carButtons lookup below after a config reload that returned fewer cars than
        // before.
        if (lastCar >= carNames.size()) {
            ToastUtil.showToast(this, "上一局押的车已不在当前盘面，请重新下注");
            speak("上一局押的车已不在当前盘面，请重新下注");
            return;
        }
        selectedCar = lastCar;
        highlightSelected(carButtons.get(lastCar));
        speak("继续相同下注");
        // Goes through the same checks as a manual bet, including the login check, but skips the
        // amount dialog and its limit checks, reusing an amount that already passed them.
        placeBet(lastBet);
    }

    // ══════════════════════════════════════════════════════════════════
    //  Balance
    // ══════════════════════════════════════════════════════════════════

    private void loadBalance() {
        // Gold and silver balances come from different endpoints with different shapes: gold reads
        // gold.balance from the top level, silver reads balance inside the data object.
        Call<JsonObject> call = "gold".equals(kind)
                ? apiService.goldMe(userToken)
                : apiService.silverBalance(userToken);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null || balanceView == null) return;
                // -1 marks a balance that could not be read; the label is only changed for values
                // of 0 or more.
                long balance = -1;
                if ("gold".equals(kind)) {
                    JsonObject goldObj = (body.has("gold") && body.get("gold").isJsonObject())
                            ? body.getAsJsonObject("gold") : null;
                    if (goldObj != null) {
                        balance = JsonUtils.getLongOrDefault(goldObj, "balance", -1);
                    }
                } else {
                    JsonObject data = JsonUtils.getDataObject(body);
                    balance = JsonUtils.getLongOrDefault(data, "balance", -1);
                }
                if (balance >= 0 && balanceView != null) {
                    balanceView.setText("当前" + kindName + "：" + JsonUtils.toChineseNumber(balance));
                }
            }

            // A failed balance request leaves the balance label as it was.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    // ══════════════════════════════════════════════════════════════════
    //  Helpers
    // ══════════════════════════════════════════════════════════════════

    private void postResult(String display, String spoken) {
        // The single place where a successful bet ends: it shows the text, clears betting and the
        // selection, removes the highlight, then speaks the result.
        runOnUiThread(() -> {
            resultView.setText(display);
            betting = false;
            selectedCar = -1;
            highlightSelected(null);
            speak(spoken);
        });
    }

    /**
     * Resets every car button to the normal colour before marking the chosen one; null just clears
     * all highlights.
     */
    private void highlightSelected(Button selected) {
        int normalColor = 0xFF2E2940;
        int selectedColor = 0xFF7A3FB0;
        for (Button btn : carButtons) {
            btn.setBackgroundColor(normalColor);
        }
        if (selected != null) {
            selected.setBackgroundColor(selectedColor);
        }
    }

    private Button createCarButton(GridLayout grid, String headline, String trend) {
        Button b = new Button(this);
        // An empty trend gives a one-line label with only the headline; all current callers pass
        // an empty trend.
        String label = headline + (TextUtils.isEmpty(trend) ? "" : "\n" + trend);
        b.setText(label);
        b.setAllCaps(false);
        b.setBackgroundColor(0xFF2E2940);
        b.setTextColor(0xFFFFFFFF);
        b.setPadding(8, 18, 8, 18);
        b.setGravity(Gravity.CENTER);

        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // A width of 0 together with a column weight of 1 makes the grid share its width equally
        // among the buttons in a row.
        lp.width = 0;
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.setMargins(6, 6, 6, 6);
        b.setLayoutParams(lp);
        grid.addView(b);
        return b;
    }

    /**
     * Any exception from text-to-speech is swallowed, so a speech failure never interrupts the bet
     * flow or the state changes around it.
     */
    private void speak(String text) {
        try {
            TtsManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {
        }
    }
}
