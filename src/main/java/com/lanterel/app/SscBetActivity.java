/*
 * Drives a betting screen for a timed lottery round. It loads the current period, countdowns, unit
 * price, multiplier cap and play-type table from the server, then shows them. It lets the user
 * pick a play type, enter numbers or tick options, request a random pick and submit a bet.
 * fetchSscInfo fills the shared fields that updateHeaderText, updateCostText and placeBet read. A
 * once-per-second countdown counts down locally between refreshes and fetches again when the draw
 * time runs out. Every server call carries the auth token, and the screen closes before any call
 * if that token is empty.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

public class SscBetActivity extends AppCompatActivity {
    private TextView headerText;
    private Spinner playSpinner;
    private TextView playDescText;
    private Button selectButton;
    private EditText numberInput;
    private Button randomButton;
    private EditText multiplierInput;
    private TextView costText;
    private Button betButton;

    private String token;
    private ApiService api;

    /**
     * These four lists run side by side and are indexed by selectedIndex. fetchSscInfo clears and
     * refills them together, so they always have the same length.
     */
    private final List<String> playCodes = new ArrayList<>();
    private final List<String> playNames = new ArrayList<>();
    private final List<String> playDescs = new ArrayList<>();
    private final List<Long> prizes = new ArrayList<>();
    /**
     * Holds the options ticked for the "dxds" play, with no duplicates because every add checks
     * contains first. Its size is the bet count used in updateCostText.
     */
    private final List<String> selectedItems = new ArrayList<>();

    /**
     * Index into the play lists. fetchSscInfo resets it to 0 when a refreshed table is shorter.
     */
    private int selectedIndex = 0;
    /**
     * unitPrice and maxTimes keep these defaults only until the first successful info response
     * overwrites them.
     */
    private long unitPrice = 2;
    private long maxTimes = 50000;
    private String periodNo = "";
    /**
     * Seconds until betting closes and until the draw. The countdown lowers them locally and
     * fetchSscInfo sets them again from the server.
     */
    private int remainClose = 0;
    private int remainDraw = 0;
    /**
     * Empty until a play table has loaded, and again after an empty table arrives. The random and
     * bet actions refuse to run while it is empty.
     */
    private String playType = "";
    /**
     * Comma-joined "dxds" selection sent as the bet numbers. updatePlayView clears it on every
     * play change or refresh.
     */
    private String numbers = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    // Ticks the close/draw countdown once per second while the screen is visible
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Once remainDraw is 0, a tick does nothing but reschedule, so only the step from 1 to
            // 0 triggers a refresh. Example: close 1 and draw 61 become 0 and 60, and the header
            // switches to its closed branch.
            if (remainDraw > 0) {
                remainClose = Math.max(0, remainClose - 1);
                remainDraw = Math.max(0, remainDraw - 1);
                updateHeaderText();
                if (remainDraw == 0) {
                    fetchSscInfo();
                }
            }
            // The task reposts itself every time, so the loop runs until onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssc_bet);

        TextView title = findViewById(R.id.title);
        title.setText("下注时时彩");
        headerText = findViewById(R.id.headerText);
        playSpinner = findViewById(R.id.playSpinner);
        playDescText = findViewById(R.id.playDescText);
        selectButton = findViewById(R.id.selectButton);
        numberInput = findViewById(R.id.numberInput);
        randomButton = findViewById(R.id.randomButton);
        multiplierInput = findViewById(R.id.multiplierInput);
        costText = findViewById(R.id.costText);
        betButton = findViewById(R.id.betButton);

        findViewById(R.id.backButton).setOnClickListener(this::closeScreen);

        // api is created before the token check. onResume checks the token again before it
        // fetches.
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        // An empty auth header means no login. The screen closes before any listener is attached
        // or any request is sent.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        playSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions outside the current lists, which can happen while the adapter
                // is being replaced.
                if (position >= 0 && position < playCodes.size()) {
                    selectedIndex = position;
                    updatePlayView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        selectButton.setOnClickListener(this::showPlayOptionsDialog);
        randomButton.setOnClickListener(v -> {
            if (playType.isEmpty()) {
                ToastUtil.showToast(this, "玩法未就绪，请稍候再试");
                return;
            }
            JsonObject body = new JsonObject();
            body.addProperty("play_type", playType);
            api.sscRandom(token, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // The response may arrive after the screen has closed, so it is dropped rather
                    // than touching views.
                    if (isFinishing() || isDestroyed()) return;
                    JsonObject body = response.body();
                    if (body != null && JsonUtils.isSuccess(body)) {
                        JsonObject data = JsonUtils.getDataObject(body);
                        String rnd = JsonUtils.getStringField(data, "numbers");
                        // For "dxds" the random result is split on commas into the tick list, with
                        // duplicates skipped, and the cost is recomputed. Other plays only fill
                        // the text field, whose cost is always one bet.
                        if ("dxds".equals(playType)) {
                            selectedItems.clear();
                            for (String item : rnd.split(",")) {
                                if (!selectedItems.contains(item)) {
                                    selectedItems.add(item);
                                }
                            }
                            numbers = rnd;
                            selectButton.setText("已选：" + numbers);
                            updateCostText();
                        } else {
                            numberInput.setText(rnd);
                        }
                    } else {
                        ToastUtil.showToast(SscBetActivity.this, JsonUtils.parseErrorMessage(body));
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    ToastUtil.showToast(SscBetActivity.this, "网络错误：" + t.getMessage());
                }
            });
        });

        // Only the after-change hook is used, so the cost line follows each edit of the
        // multiplier.
        multiplierInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCostText();
            }
        });
        betButton.setOnClickListener(this::onBetClicked);

        // onResume also calls fetchSscInfo, so a first launch sends two info requests.
        fetchSscInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting at once starts ticking on resume. The removal in onPause keeps two loops from
        // running together.
        handler.post(countdownTask);
        if (!token.isEmpty()) {
            fetchSscInfo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(countdownTask);
    }

    private void closeScreen(View view) {
        finish();
    }

    private void showPlayOptionsDialog(View view) {
        // The checked array is rebuilt from selectedItems so the dialog opens showing the current
        // picks.
        String[] options = new String[]{"大", "小", "单", "双"};
        boolean[] checked = new boolean[options.length];
        for (int i = 0; i < options.length; i++) {
            checked[i] = selectedItems.contains(options[i]);
        }

        new AlertDialog.Builder(this)
                .setTitle("大小单双（可多选，每选一项算一注）")
                .setMultiChoiceItems(options, checked, (dialog, which, isChecked) -> {
                    if (isChecked) {
                        if (!selectedItems.contains(options[which])) {
                            selectedItems.add(options[which]);
                        }
                    } else {
                        selectedItems.remove(options[which]);
                    }
                })
                .setPositiveButton("确定", (dialog, which) -> {
                    // Confirming copies the ticks into numbers. An empty selection leaves numbers
                    // empty, so placeBet rejects it.
                    numbers = String.join(",", selectedItems);
                    selectButton.setText(selectedItems.isEmpty() ? "选择：点击后可同时买大/小/单/双" : "已选：" + numbers);
                    updateCostText();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void onBetClicked(View v) {
        placeBet();
    }

    private void fetchSscInfo() {
        api.sscInfo(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // On a missing or failed response, the error goes into the header and the previous
                // period data and play lists stay as they were.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    headerText.setText(JsonUtils.parseErrorMessage(body));
                    return;
                }

                JsonObject data = JsonUtils.getDataObject(body);
                periodNo = JsonUtils.getStringField(data, "period_no");
                remainClose = JsonUtils.getInt(data, "remain_close");
                remainDraw = JsonUtils.getInt(data, "remain_draw");
                unitPrice = JsonUtils.getLong(data, "unit_price");
                maxTimes = JsonUtils.getLong(data, "max_times");

                playCodes.clear();
                playNames.clear();
                playDescs.clear();
                prizes.clear();

                // A missing or non-array play_types is treated as an empty table.
                JsonArray playList = data.has("play_types") && data.get("play_types").isJsonArray()
                        ? data.getAsJsonArray("play_types") : new JsonArray();
                for (int i = 0; i < playList.size(); i++) {
                    JsonObject item = playList.get(i).getAsJsonObject();
                    playCodes.add(JsonUtils.getStringField(item, "code"));
                    playNames.add(JsonUtils.getStringField(item, "name"));
                    playDescs.add(JsonUtils.getStringField(item, "desc"));
                    prizes.add(JsonUtils.getLong(item, "prize"));
                }

                if (selectedIndex >= playCodes.size()) {
                    selectedIndex = 0;
                }

                // A new adapter is built over playNames on every refresh, so the spinner shows the
                // refilled list.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(SscBetActivity.this, android.R.layout.simple_spinner_item, playNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                playSpinner.setAdapter(adapter);
                // With no plays, playType is cleared, which blocks random picks and bets. The
                // header is left unchanged.
                if (playCodes.isEmpty()) {
                    playDescText.setText("玩法表未加载，请返回后重试");
                    playType = "";
                } else {
                    // updatePlayView runs on every successful refresh, including after each bet
                    // and draw. It clears the current "dxds" ticks and numbers, but not the text
                    // field.
                    playSpinner.setSelection(selectedIndex);
                    updatePlayView();
                    updateHeaderText();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                headerText.setText("网络错误：" + t.getMessage());
            }
        });
    }

    private void updatePlayView() {
        if (selectedIndex < 0 || selectedIndex >= playCodes.size()) {
            return;
        }

        playType = playCodes.get(selectedIndex);
        // Switching play discards any earlier "dxds" numbers so they cannot be sent under another
        // play.
        numbers = "";
        playDescText.setText("玩法说明：" + playNames.get(selectedIndex) + "（单注奖金 " + prizes.get(selectedIndex) + " 银两）\n" + playDescs.get(selectedIndex));

        boolean isDxdsPlay = "dxds".equals(playType);
        // "dxds" is chosen through the dialog button. Every other play uses the free-text number
        // field.
        selectButton.setVisibility(isDxdsPlay ? View.VISIBLE : View.GONE);
        numberInput.setVisibility(isDxdsPlay ? View.GONE : View.VISIBLE);
        if (isDxdsPlay) {
            selectedItems.clear();
            selectButton.setText("选择：点击后可同时买大/小/单/双");
        } else {
            numberInput.setHint(hintForPlay(playType));
        }
        updateCostText();
    }

    private void placeBet() {
        if (playType.isEmpty()) {
            ToastUtil.showToast(this, "玩法未就绪，请稍候再试");
            return;
        }

        // Betting is blocked once the close countdown reaches 0 for a known period. The countdown
        // refresh then loads the next period.
        if (remainClose <= 0 && periodNo != null && !periodNo.isEmpty()) {
            ToastUtil.showToast(this, "本期已封盘（最后60秒不可下注），稍后自动进入下一期");
            return;
        }

        String number = "dxds".equals(playType) ? numbers : numberInput.getText().toString().trim();
        // Empty, non-numeric or overflowing input parses to 0, which fails the range check below.
        long multiplier = parseMultiplier(multiplierInput);

        if (number.isEmpty()) {
            ToastUtil.showToast(this, "请先选择号码或点击机选一注");
            return;
        }

        // Both ends are inclusive. With maxTimes 50000, values 1 to 50000 are sent and 0 or 50001
        // get a toast.
        if (multiplier >= 1 && multiplier <= maxTimes) {
            submitBet(playType, playNames.get(selectedIndex), number, multiplier);
            return;
        }

        // A max of 999999999999999 or more means the multiplier is effectively unlimited
        if (maxTimes >= 999999999999999L) {
            ToastUtil.showToast(this, "倍数不限制，请输入有效数字（银两足够即可）");
        } else {
            ToastUtil.showToast(this, "倍数需在 1～" + maxTimes + " 之间");
        }
    }

    private void submitBet(String playType, String playName, String number, long multiplier) {
        JsonObject body = new JsonObject();
        body.addProperty("play_type", playType);
        body.addProperty("numbers", number);
        // The multiplier is sent as a JSON number, not text.
        body.addProperty("times", multiplier);
        api.sscBet(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject payload = response.body();
                if (payload != null && JsonUtils.isSuccess(payload)) {
                    JsonObject data = JsonUtils.getDataObject(payload);
                    // The multiplier appears in the message only for "dxds" bets above 1×. The
                    // charged amount and period come from the server response.
                    ToastUtil.showToast(SscBetActivity.this, "下注成功：" + playName + " " + number + ("dxds".equals(playType) && multiplier > 1 ? " " + multiplier + "倍" : "") + " 共 " + JsonUtils.getLong(data, "amount") + " 银两，" + JsonUtils.getStringField(data, "period_no") + " 期开奖自动结算");
                    // Refreshes after a successful bet so the header and countdown match the
                    // server.
                    fetchSscInfo();
                } else {
                    ToastUtil.showToast(SscBetActivity.this, JsonUtils.parseErrorMessage(payload));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(SscBetActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void updateHeaderText() {
        StringBuilder header = new StringBuilder();
        // "…" stands in for the period number until the first info response arrives.
        header.append("第 ").append(periodNo.isEmpty() ? "…" : periodNo).append(" 期 · ");
        // The header shows the close countdown while betting is open, and the draw countdown after
        // close.
        if (remainClose > 0) {
            header.append("距封盘 ").append(remainClose).append(" 秒（最后60秒封盘）\n");
        } else {
            header.append("已封盘，距开奖 ").append(remainDraw).append(" 秒\n");
        }
        header.append(unitPrice).append("银两一注 · ");
        // Uses the same threshold as placeBet to show the cap as unlimited.
        if (maxTimes >= 999999999999999L) {
            header.append("倍数不限制，银两足够即可");
        } else {
            header.append("倍数1～").append(maxTimes);
        }
        headerText.setText(header.toString());
    }

    private void updateCostText() {
        long multiplier = parseMultiplier(multiplierInput);
        // For "dxds" each ticked option is one bet, with a minimum of 1 so an empty selection
        // still prices one. Example: three ticks at unit 2 and 10× cost 2×3×10 = 60.
        int betCount = "dxds".equals(playType) ? Math.max(1, selectedItems.size()) : 1;
        if (multiplier <= 0) {
            // Any value of 0 or below reaches this branch, including blank, non-numeric, negative
            // and overflowing input. A long holds every 18-digit value, so only input longer than
            // 18 characters gets the range message. Example: 20 digits overflow to 0 and show it.
            if (multiplierInput.getText().toString().trim().length() > 0 && multiplierInput.getText().toString().trim().length() > 18) {
                costText.setText("倍数超出可输入范围（最长 18 位数字）");
            } else {
                costText.setText("单价 " + unitPrice + " × " + betCount + " 注 × ? 倍 = ? 银两（输入有效倍数后自动计算）");
            }
            return;
        }

        // Example: unit 2, one bet and 5× gives 10.
        long total = unitPrice * betCount * Math.max(0, multiplier);
        costText.setText("单价 " + unitPrice + " × " + betCount + " 注 × " + multiplier + " 倍 = " + total + " 银两（下注后不可撤销）");
    }

    /**
     * Any parse failure, such as blank text, letters or overflow past the long range, returns 0.
     * Callers treat 0 as invalid.
     */
    private static long parseMultiplier(EditText editText) {
        try {
            return Long.parseLong(editText.getText().toString().trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns the input hint for each play code, and a generic hint for unknown codes.
     */
    private static String hintForPlay(String playType) {
        switch (playType) {
            case "yx":
                return "买个位 1 个数字 0-9，如 7";
            case "h3zh":
            case "q3zh":
                return "3位数字逗号分隔（顺序一致），如 3,7,9";
            case "h3zu3":
            case "q3zu3":
                return "3位数字含对子（不限顺序），如 3,3,7";
            case "h3zu6":
            case "q3zu6":
                return "3位互不相同数字（不限顺序），如 3,7,9";
            case "h2zh":
            case "q2zh":
                return "2位数字逗号分隔（顺序一致），如 3,7";
            case "h2zu":
            case "q2zu":
                return "2位数字逗号分隔（不限顺序），如 3,7";
            case "wxzh":
                return "5位数字逗号分隔（顺序一致），如 3,7,9,1,5";
            default:
                return "按所选玩法输入号码";
        }
    }
}
