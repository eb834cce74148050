/*
 * Lists lottery games from the server, optionally limited to one organisation passed in the "org"
 * extra, and lets the user buy bets on a tapped game. Three lists stay index-aligned, holding the
 * shown text, the game code and the game JSON for each row. Header rows carry an empty code and
 * null JSON. A tap fetches the current draw, then builds a bet dialog in code whose number fields,
 * bet count and play type feed a live cost line and, on confirm, a validated bet request. Static
 * parsers turn typed numbers into comma lists, with "|" between the primary and secondary zones,
 * and count compound-bet combinations.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 彩种选择与购买。
 */
public class LotteryBuyActivity extends AppCompatActivity {

    /**
     * Auth header value built in onCreate and passed to every request; an empty value means not
     * logged in.
     */
    private String token, orgCode;
    private ApiService api;
    private RecyclerView recyclerView;
    private ItemAdapter optionAdapter;
    private TextView statusView;
    private TextView drawInfoView;
    /**
     * Entry i of each of these three lists describes adapter row i. The adapter was built over
     * displayItems, which is why it is cleared and refilled in place before notifyDataSetChanged
     * instead of being replaced.
     */
    private final List<String> displayItems = new ArrayList<>();
    private final List<String> itemCodes = new ArrayList<>();
    private final List<com.google.gson.JsonObject> itemJsons = new ArrayList<>();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_buy);

        // A missing or empty "org" extra becomes null, meaning both organisations are listed with
        // section headers; "sporttery" or "cwl" restrict the list, title and intro text to that
        // one.
        orgCode = getIntent() != null ? getIntent().getStringExtra("org") : null;
        if (orgCode != null && orgCode.isEmpty()) orgCode = null;
        TextView tvTitle = findViewById(R.id.tvLotteryTitle);
        if ("sporttery".equals(orgCode)) tvTitle.setText("购买体育彩票");
        else if ("cwl".equals(orgCode)) tvTitle.setText("购买福利彩票");
        else tvTitle.setText("购买彩票");
        drawInfoView = findViewById(R.id.tvDrawInfo);
        drawInfoView.setVisibility(View.VISIBLE);
        drawInfoView.setText("官方真实开奖 · " + (
                "sporttery".equals(orgCode) ? "大乐透/排列3/排列5/七星彩"
                        : "cwl".equals(orgCode) ? "双色球/七乐彩/福彩3D/快乐8"
                        : "双色球等8种") + " · 2银两一注（大乐透追加3银两一注）\n"
                + "开奖日 21:00 截止购买，开奖后按官方号码自动结算");

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        recyclerView = findViewById(R.id.optionsList);
        statusView = findViewById(R.id.tvStatus);
        findViewById(R.id.btnBackLottery).setOnClickListener(this::onCloseClick);
        // Row taps arrive here with the adapter position, which indexes the three aligned lists.
        optionAdapter = ItemAdapter.attachWithListener(recyclerView, displayItems, this::onOptionClick);

        // Without a token no request can succeed, so the screen closes before any load is started.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        loadLotteryTypes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries the list load when returning to a screen that shows nothing, for example after
        // the first request failed or returned an error.
        if (!token.isEmpty() && displayItems.isEmpty()) loadLotteryTypes();
    }

    private void loadLotteryTypes() {
        api.lotteryTypes(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                // Callbacks can arrive after the activity is finishing or destroyed; returning
                // early avoids touching its views or showing toasts for a dead screen.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = resp.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("加载失败：" + JsonUtils.parseErrorMessage(body));
                    statusView.setVisibility(View.VISIBLE);
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                // The lists are cleared only after a successful response, so a failed reload keeps
                // the rows already shown.
                displayItems.clear();
                itemCodes.clear();
                itemJsons.clear();
                // 指定了机构时只显示该机构，不加分组标题
                boolean hasOrg = orgCode != null;
                // With no org both sections are added, welfare first, each under a header row;
                // with an org only the matching section is added and a null label suppresses its
                // header.
                if (orgCode == null || "cwl".equals(orgCode)) {
                    addLotterySection(hasOrg ? null : "中国福利彩票", data, "cwl");
                }
                if (orgCode == null || "sporttery".equals(orgCode)) {
                    addLotterySection(hasOrg ? null : "中国体育彩票", data, "sporttery");
                }
                if (optionAdapter != null) optionAdapter.notifyDataSetChanged();
                statusView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + t.getMessage());
                statusView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Appends an optional header row, then one row per element of data[key]; a missing or
     * non-array key adds only the header. Row text is name, price per bet, optional append price
     * and an indented description, e.g. name X, price 2, append_price 3 gives "X（2银两一注，追加 3
     * 银两一注）".
     */
    private void addLotterySection(String label, JsonObject data, String key) {
        if (label != null) {
            // Header rows get an empty code and null JSON so all three lists keep the same length
            // and onOptionClick ignores them.
            displayItems.add("—— " + label + " ——");
            itemCodes.add("");
            itemJsons.add(null);
        }
        JsonArray arr = data.has(key) && data.get(key).isJsonArray()
                ? data.getAsJsonArray(key) : new JsonArray();
        for (int i = 0; i < arr.size(); i++) {
            JsonObject item = arr.get(i).getAsJsonObject();
            itemJsons.add(item);
            itemCodes.add(JsonUtils.getStringField(item, "code"));

            StringBuilder sb = new StringBuilder(JsonUtils.getStringField(item, "name"));
            sb.append("（").append(JsonUtils.getLong(item, "price")).append("银两一注");
            // A JSON null append_price is treated like an absent one, so only games with a real
            // value show the append cost.
            if (item.has("append_price") && !item.get("append_price").isJsonNull()) {
                sb.append("，追加 ").append(JsonUtils.getLong(item, "append_price")).append(" 银两一注");
            }
            sb.append("）");
            String desc = JsonUtils.getStringField(item, "desc");
            if (!desc.isEmpty()) {
                sb.append("\n    ").append(desc);
            }
            displayItems.add(sb.toString());
        }
    }

    /**
     * Header rows and out-of-range positions do nothing. A game row first fetches its current
     * draw, because the dialog needs the draw's deadline, bet limit, previous result and the
     * user's bets.
     */
    private void onOptionClick(int pos, String label) {
        if (pos < 0 || pos >= itemCodes.size()) return;
        String code = itemCodes.get(pos);
        if (code == null || code.isEmpty()) return;
        // The size check tolerates the JSON list being shorter than the code list; a null game
        // JSON still opens a dialog with default play type and name.
        com.google.gson.JsonObject lottery = (itemJsons.size() > pos) ? itemJsons.get(pos) : null;
        loadCurrentDraw(code, lottery);
    }

    private void onCloseClick(View v) { finish(); }

    private void loadCurrentDraw(String code, com.google.gson.JsonObject lottery) {
        // On success the draw data and the listed game JSON go to openBetDialog; errors are only
        // toasted and no dialog opens.
        api.lotteryCurrent(token, code).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = resp.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(LotteryBuyActivity.this, JsonUtils.parseErrorMessage(body));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                openBetDialog(code, lottery, data);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(LotteryBuyActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /** 打开购买弹窗 */
    private void openBetDialog(String code, com.google.gson.JsonObject lottery,
                               com.google.gson.JsonObject draw) {
        // The dialog title falls back to the game code when the game JSON is missing or has no
        // name.
        String lotName = getNameOrDefault(lottery, code);

        List<String> playTypes = new ArrayList<>();
        List<String> playNames = new ArrayList<>();
        // Play types come from the game's play_types array. Each label is taken from its
        // play_type_names object, then PLAY_TYPE_NAMES, then the raw code. A game without a usable
        // array gets the single type "single".
        if (lottery != null && lottery.has("play_types") && lottery.get("play_types").isJsonArray()) {
            com.google.gson.JsonObject pn = lottery.has("play_type_names")
                    && lottery.get("play_type_names").isJsonObject()
                    ? lottery.getAsJsonObject("play_type_names") : null;
            JsonArray arr = lottery.getAsJsonArray("play_types");
            for (int i = 0; i < arr.size(); i++) {
                String pt = arr.get(i).getAsString();
                playTypes.add(pt);
                String name = pn != null && pn.has(pt) && !pn.get(pt).isJsonNull()
                        ? JsonUtils.getStringField(pn, pt) : PLAY_TYPE_NAMES.get(pt);
                playNames.add(name != null ? name : pt);
            }
        }
        if (playTypes.isEmpty()) {
            playTypes.add("single");
            playNames.add("单式");
        }

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        int pad = 40;
        ll.setPadding(pad, 16, pad, 0);

        // 期号信息
        TextView info = new TextView(this);
        info.setTextColor(0xFFCFCFCF);
        info.setTextSize(13);
        info.setLineSpacing(4, 1);
        ll.addView(info);

        StringBuilder infoText = new StringBuilder();
        // 上期开奖结果预览
        if (draw.has("latest") && draw.get("latest").isJsonObject()
                && !draw.get("latest").isJsonNull()) {
            com.google.gson.JsonObject latest = draw.getAsJsonObject("latest");
            infoText.append("上期开奖（").append(JsonUtils.getStringField(latest, "issue"))
                    .append(" 期）：")
                    .append(JsonUtils.getStringField(latest, "red"));
            String blue = JsonUtils.getStringField(latest, "blue");
            if (!blue.isEmpty()) {
                infoText.append(" + ").append(blue);
            }
            infoText.append("\n");
        }
        // Deadline line uses remain_seconds from the draw, formatted by formatCountdown.
        infoText.append("购买 ").append(JsonUtils.getStringField(draw, "target_date")).append(" 期")
                .append("，距截止 ").append(formatCountdown(JsonUtils.getInt(draw, "remain_seconds")))
                .append("（21:00 截止）\n");

        // 已购数量
        long totalBought = 0;
        // Sums bets_count over the user's bets in this draw; the line is shown only when the total
        // is positive.
        if (draw.has("my_bets") && draw.get("my_bets").isJsonArray()) {
            JsonArray myBets = draw.getAsJsonArray("my_bets");
            for (int i = 0; i < myBets.size(); i++) {
                totalBought += JsonUtils.getLong(myBets.get(i).getAsJsonObject(), "bets_count");
            }
        }
        if (totalBought > 0) {
            infoText.append("本期已购 ").append(totalBought).append(" 注\n");
        }
        info.setText(infoText.toString());

        // Single-element arrays act as mutable holders: the lambdas and watchers below can only
        // capture effectively final locals, yet must see the currently chosen play type and views
        // created later in this method. The selection starts at the first play type, matching the
        // button's first label.
        final String[] selectedPlayType = {playTypes.get(0)};
        final EditText[] betCountInputRef = {null};
        final TextView[] priceViewRef = {null};
        final EditText[] primaryInputRef = {null};
        final EditText[] secondaryInputRef = {null};

        // 玩法选择（仅多玩法彩种显示）
        if (playTypes.size() > 1) {
            Button btnPlayType = new Button(this);
            btnPlayType.setTextColor(0xFFFFFFFF);
            btnPlayType.setText("玩法：" + playNames.get(0) + "（点击切换）");
            btnPlayType.setOnClickListener(bv -> showPlayTypeDialog(playNames, selectedPlayType,
                    playTypes, btnPlayType, betCountInputRef, priceViewRef,
                    code, primaryInputRef, secondaryInputRef, bv));
            ll.addView(btnPlayType);
        }

        // 主号码输入框
        EditText primaryInput = new EditText(this);
        primaryInput.setHint(getNumberHint(code));
        primaryInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        primaryInput.setTextColor(0xFFFFFFFF);
        primaryInput.setHintTextColor(0xFF9A9A9A);
        ll.addView(primaryInput);
        primaryInputRef[0] = primaryInput;

        // 副号码（仅双色球/大乐透有蓝球/后区）
        final EditText[] secondaryRef = {null};
        // getFormatHint is empty for games without a secondary zone, so only ssq and dlt get a
        // second field and secondaryRef stays null for all others; code below null-checks it.
        String secondaryHint = getFormatHint(code);
        if (!secondaryHint.isEmpty()) {
            EditText secondInput = new EditText(this);
            secondInput.setHint(secondaryHint);
            secondInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            secondInput.setTextColor(0xFFFFFFFF);
            secondInput.setHintTextColor(0xFF9A9A9A);
            ll.addView(secondInput);
            secondaryRef[0] = secondInput;
            secondaryInputRef[0] = secondInput;
        }

        // 机选按钮
        Button quickBtn = new Button(this);
        quickBtn.setText("机选一注");
        quickBtn.setTextColor(0xFFFFFFFF);
        // Machine pick fills the fields asynchronously; setting their text fires the watchers
        // below, so the cost line follows.
        quickBtn.setOnClickListener(qv -> quickPick(code, selectedPlayType,
                primaryInput, secondaryRef, qv));
        ll.addView(quickBtn);

        // 购买注数
        EditText betInput = new EditText(this);
        // The hint shows the draw's max_bets, the same limit confirmBet enforces for non-compound
        // bets.
        betInput.setHint("购买注数（1～" + JsonUtils.getInt(draw, "max_bets") + "）");
        betInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        betInput.setTextColor(0xFFFFFFFF);
        betInput.setHintTextColor(0xFF9A9A9A);
        betInput.setText("1");
        ll.addView(betInput);

        // 费用预估
        TextView priceText = new TextView(this);
        priceText.setTextColor(0xFFFFD54F);
        priceText.setTextSize(14);
        priceText.setPadding(0, 12, 0, 0);
        ll.addView(priceText);
        // Every change to count, primary or secondary numbers recomputes the cost, because a
        // compound selection takes its bet count from the numbers rather than the count field.
        betInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                refreshPrice(code, selectedPlayType, primaryInput, secondaryRef,
                        betInput, priceText);
            }
        });
        primaryInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                refreshPrice(code, selectedPlayType, primaryInput, secondaryRef,
                        betInput, priceText);
            }
        });
        if (secondaryRef[0] != null) {
            secondaryRef[0].addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(android.text.Editable s) {
                    refreshPrice(code, selectedPlayType, primaryInput, secondaryRef,
                            betInput, priceText);
                }
            });
        }
        // Fills the cost line before any typing, using the default count of 1.
        refreshPrice(code, selectedPlayType, primaryInput, secondaryRef,
                betInput, priceText);
        // Set before the dialog is shown, so the play-type dialog, reachable only from the visible
        // button, finds them set.
        betCountInputRef[0] = betInput;
        priceViewRef[0] = priceText;

        // The positive button reads the fields at click time. AlertDialog dismisses on its
        // buttons, so invalid input closes the dialog after the toast.
        new AlertDialog.Builder(this)
                .setTitle("购买" + lotName)
                .setView(ll)
                .setPositiveButton("确认购买", (d, w) -> confirmBet(code, primaryInput, secondaryRef,
                        betInput, lotName, selectedPlayType, draw, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Picking an item updates the shared selection in place and the button label. No text changes,
     * so no watcher fires; the cost is therefore recomputed here from the current field values.
     */
    private void showPlayTypeDialog(List<String> playNames, String[] selected,
                                    List<String> playTypes, Button btn,
                                    EditText[] betInputRef, TextView[] priceViewRef,
                                    String lotteryCode,
                                    EditText[] primaryRef, EditText[] secondaryRef, View v) {
        new AlertDialog.Builder(this)
                .setTitle("选择玩法")
                .setItems(playNames.toArray(new String[0]), (pd, pi) -> {
                    selected[0] = playTypes.get(pi);
                    btn.setText("玩法：" + playNames.get(pi) + "（点击切换）");
                    if (betInputRef[0] != null && priceViewRef[0] != null) {
                        long cnt = readLongField(betInputRef[0]);
                        String pn = selected[0];
                        String tmpMain = primaryRef[0] == null ? "" : primaryRef[0].getText().toString();
                        String tmpSec = secondaryRef[0] == null ? "" : secondaryRef[0].getText().toString();
                        updatePriceText(lotteryCode, pn, tmpMain, tmpSec, cnt, priceViewRef[0]);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Asks the server for random numbers; only kl8 also sends the selected play type.
     * LotteryRandomCallback writes the result into the given fields.
     */
    private void quickPick(String code, String[] playType,
                           EditText primaryInput, EditText[] secondaryRef, View v) {
            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("lottery_code", code);
        if ("kl8".equals(code)) body.addProperty("play_type", playType[0]);
        api.lotteryRandom(token, body).enqueue(new LotteryRandomCallback(this, primaryInput, secondaryRef));
    }

    private void refreshPrice(String code, String[] playType,
                              EditText primaryInput, EditText[] secondaryRef,
                              EditText betInput, TextView priceText) {
        String pn = playType[0];
        String primary = primaryInput.getText().toString();
        String secondary = secondaryRef[0] == null ? "" : secondaryRef[0].getText().toString();
        // An empty or non-numeric count reads as 0.
        long cnt = readLongField(betInput);
        updatePriceText(code, pn, primary, secondary, cnt, priceText);
    }

    private void updatePriceText(String code, String pn, String primary, String secondary,
                                 long cnt, TextView priceText) {
        // Unit cost is fixed here: 3 for single_append and 2 for every other play type.
        long unit = "single_append".equals(pn) ? 3 : 2;
        String formatted = formatNumbers(code, primary, secondary);
        // Numbers that do not parse count as 0 combinations, so the text falls back to unit ×
        // count.
        long combos = formatted == null ? 0 : countBetCombinations(code, formatted);
        // E.g. ssq with 7 red and 1 blue gives C(7,6)×1 = 7 bets, shown as 7 × 2 = 14; exactly 6
        // red and 1 blue gives 0 here and uses the count field.
        if (combos > 0) {
            priceText.setText("复式共 " + combos + " 注 × " + unit + " 银两 = "
                    + unit * combos + " 银两（复式注数由号码组合自动决定，"
                    + "下方注数框不生效；下注后不可撤销）");
        } else {
            priceText.setText("单价 " + unit + " 银两一注 × " + cnt + " 注 = "
                    + Math.max(0, cnt) * unit + " 银两（下注后不可撤销）");
        }
    }

    /**
     * Checks in order: numbers must parse; a compound selection is submitted at once; otherwise
     * the count must lie in 1..max_bets from the draw data.
     */
    private void confirmBet(String code, EditText primaryInput, EditText[] secondaryRef,
                            EditText betInput, String lotName,
                            String[] playType, com.google.gson.JsonObject draw,
                            DialogInterface d, int w) {
        String primary = primaryInput.getText().toString();
        String secondary = secondaryRef[0] == null ? "" : secondaryRef[0].getText().toString();
        String formatted = formatNumbers(code, primary, secondary);
        if (formatted == null) {
            // The secondary hint is appended only when the game has a secondary field.
            ToastUtil.showToast(this, "号码格式不对：" + getNumberHint(code)
                    + (secondaryRef[0] != null ? "；" + getFormatHint(code) : ""));
            return;
        }
        long cnt;
        try { cnt = readLongField(betInput); } catch (Exception e) { cnt = 0; }
        // 复式：注数由号码组合决定，按 1 提交，不校验注数框
        long combos = countBetCombinations(code, formatted);
        // Compound bets skip the count field and the max_bets check and are sent with bets_count
        // 1.
        if (combos > 0) {
            placeBet(code, lotName, playType[0], formatted, 1);
            return;
        }
        long maxBets = JsonUtils.getLong(draw, "max_bets");
        if (cnt < 1 || cnt > maxBets) {
            // At or above this threshold the message says the count is unlimited instead of
            // quoting the range.
            ToastUtil.showToast(this, maxBets >= 999999999999999L
                    ? "注数不限制，请输入有效数字（银两足够即可）"
                    : "注数需在 1～" + maxBets + " 之间");
            return;
        }
        placeBet(code, lotName, playType[0], formatted, cnt);
    }

    /**
     * Trims before parsing; empty, non-numeric or out-of-range text yields 0, which confirmBet
     * then rejects as below 1.
     */
    private static long readLongField(EditText input) {
        try { return Long.parseLong(input.getText().toString().trim()); }
        catch (Exception e) { return 0; }
    }

    /**
     * Sends code, play type, the normalised number string and the count; the success toast shows
     * bets_count, amount and target_date from the response, not the submitted values.
     */
    private void placeBet(String code, String lotName, String playType,
                          String numbers, long betsCount) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("lottery_code", code);
        body.addProperty("play_type", playType);
        body.addProperty("numbers", numbers);
        body.addProperty("bets_count", betsCount);
        api.lotteryBet(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = resp.body();
                if (b != null && JsonUtils.isSuccess(b)) {
                    JsonObject data = JsonUtils.getDataObject(b);
                    ToastUtil.showToast(LotteryBuyActivity.this,
                            "购买成功：" + lotName + " " + JsonUtils.getLong(data, "bets_count")
                            + " 注共 " + JsonUtils.getLong(data, "amount") + " 银两，"
                            + JsonUtils.getStringField(data, "target_date") + " 期开奖后自动结算");
                } else {
                    ToastUtil.showToast(LotteryBuyActivity.this, JsonUtils.parseErrorMessage(b));
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(LotteryBuyActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Hours and minutes when at least an hour remains, e.g. 3725 → 1小时2分; minutes and seconds
     * under an hour, e.g. 125 → 2分5秒; plain seconds under a minute; zero or negative reads as
     * closed.
     */
    private static String formatCountdown(int seconds) {
        if (seconds <= 0) return "已截止";
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) return h + "小时" + m + "分";
        if (m > 0) return m + "分" + s + "秒";
        return s + "秒";
    }

    /**
     * Returns the request number format or null when invalid. ssq takes 6–20 red and 1–16 blue,
     * dlt 5–12 front and 2–12 back, both joined as primary|secondary. qlc takes exactly 7 numbers
     * and kl8 up to 10. Any other code only strips commas and spaces, e.g. "9,0,7" → "907".
     */
    private static String formatNumbers(String code, String primary, String secondary) {
        switch (code) {
            case "qlc":
                return formatFixedNumbers(primary, 7);
            case "dlt":
                String front = formatNumberRange(primary, 5, 12);
                String back = formatNumberRange(secondary, 2, 12);
                return front == null || back == null ? null : front + "|" + back;
            case "ssq":
                String red = formatNumberRange(primary, 6, 20);
                String blue = formatNumberRange(secondary, 1, 16);
                return red == null || blue == null ? null : red + "|" + blue;
            case "kl8":
                return formatKl8Numbers(primary);
            default:
                String s = primary.trim().replace("，", "").replace(",", "").replace(" ", "");
                return s.isEmpty() ? null : s;
        }
    }

    /**
     * Returns 0 for anything but a compound ssq or dlt selection, which callers treat as a plain
     * bet. Only strings containing "|" qualify, so qlc, kl8 and digit games always give 0.
     */
    private static long countBetCombinations(String code, String numbers) {
        if (numbers == null || !numbers.contains("|")) return 0;
        String[] parts = numbers.split("\\|");
        String[] front = parts[0].split(",");
        String[] back = parts.length > 1 ? parts[1].split(",") : new String[0];
        if ("ssq".equals(code)) {
            // Exactly 6 red and 1 blue is one plain bet; otherwise C(red,6) per blue, e.g. 8 red,
            // 2 blue → 28 × 2 = 56.
            if (front.length <= 6 && back.length <= 1) return 0;
            return combinations(front.length, 6) * back.length;
        }
        if ("dlt".equals(code)) {
            // Exactly 5 front and 2 back is plain; otherwise C(front,5)×C(back,2), e.g. 6 front, 3
            // back → 6 × 3 = 18.
            if (front.length <= 5 && back.length <= 2) return 0;
            return combinations(front.length, 5) * combinations(back.length, 2);
        }
        return 0;
    }

    /**
     * Multiplicative binomial coefficient. After step i, result equals C(n,i), so result×(n−i+1)
     * is divisible by i and the division is exact. Using min(k, n−k) shortens the loop, e.g.
     * C(7,6) runs once: 1×7/1 = 7.
     */
    private static long combinations(int n, int k) {
        if (k < 0 || k > n) return 0;
        k = Math.min(k, n - k);
        long result = 1;
        for (int i = 1; i <= k; i++) {
            result = result * (n - i + 1) / i;
        }
        return result;
    }

    private static String formatFixedNumbers(String input, int count) {
        return formatNumberRange(input, count, count);
    }

    /**
     * Accepts three forms: comma-separated (ASCII or full-width, spaces ignored), one 1–2 digit
     * value, or an even-length run read as two-digit pairs. Each number must be 1–2 digits and at
     * least 1, and is zero-padded. The count must lie in min..max. E.g. "010512222833" →
     * "01,05,12,22,28,33", "7" → "07", "123" → null.
     */
    private static String formatNumberRange(String input, int min, int max) {
        if (input == null) return null;
        String compact = input.trim().replace("，", ",").replace(" ", "");
        if (compact.isEmpty()) return null;
        List<String> nums = new ArrayList<>();
        if (compact.contains(",")) {
            String[] parts = compact.split(",");
            for (String p : parts) if (!p.isEmpty()) nums.add(p);
        } else if (compact.length() <= 2) {
            nums.add(compact);
        } else if (compact.length() % 2 == 0 && compact.length() <= max * 2) {
            for (int i = 0; i < compact.length(); i += 2) nums.add(compact.substring(i, i + 2));
        } else return null;
        if (nums.size() < min || nums.size() > max) return null;
        StringBuilder sb = new StringBuilder();
        for (String n : nums) {
            if (!n.matches("\\d{1,2}")) return null;
            int v = Integer.parseInt(n);
            if (v < 1) return null;
            if (sb.length() > 0) sb.append(",");
            sb.append(String.format(Locale.US, "%02d", v));
        }
        return sb.toString();
    }

    /**
     * Same parsing as formatNumberRange, but 1 to 10 numbers each in 1..80, e.g. "0580" → "05,80".
     */
    private static String formatKl8Numbers(String input) {
        if (input == null) return null;
        String compact = input.trim().replace("，", ",").replace(" ", "");
        if (compact.isEmpty()) return null;
        List<String> nums = new ArrayList<>();
        if (compact.contains(",")) {
            for (String p : compact.split(",")) if (!p.isEmpty()) nums.add(p);
        } else if (compact.length() <= 2) {
            nums.add(compact);
        } else if (compact.length() % 2 == 0 && compact.length() <= 20) {
            for (int i = 0; i < compact.length(); i += 2) nums.add(compact.substring(i, i + 2));
        } else return null;
        if (nums.isEmpty() || nums.size() > 10) return null;
        StringBuilder sb = new StringBuilder();
        for (String n : nums) {
            if (!n.matches("\\d{1,2}")) return null;
            int v = Integer.parseInt(n);
            if (v < 1 || v > 80) return null;
            if (sb.length() > 0) sb.append(",");
            sb.append(String.format(Locale.US, "%02d", v));
        }
        return sb.toString();
    }

    /**
     * Falls back to the given default, the game code here, when there is no JSON or no name field.
     */
    private static String getNameOrDefault(com.google.gson.JsonObject lottery, String def) {
        return lottery == null || !lottery.has("name")
                ? def : JsonUtils.getStringField(lottery, "name");
    }

    /** 各彩种主号码输入框提示 */
    private static String getNumberHint(String code) {
        // Hints for ssq and dlt describe the ranges formatNumbers enforces; digit games are
        // checked only for being non-empty.
        switch (code) {
            case "ssq": return "红球6~20个(01-33)，6个单式、7个起复式，连着输入如 010512222833";
            case "dlt": return "前区5~12个(01-35)，5个单式、6个起复式，连着输入如 0311192534";
            case "qlc": return "7个号码(01-30)，直接连着输入，如 01051219222830";
            case "pl3": return "3位数字(每位0-9)，如 907";
            case "pl5": return "5位数字(每位0-9)，如 10987";
            case "qxc": return "7位数字(每位0-9)，如 1234567";
            case "3d": return "3位数字(每位0-9)，如 123";
            case "kl8": return "快乐8：选1~10个号码(01-80)，逗号分隔或连着输入，如 0519334256617280";
            default: return "输入号码";
        }
    }

    /** 副号码格式提示（仅双色球/大乐透有蓝球/后区）；无副号码的彩种返回空串 */
    private static String getFormatHint(String code) {
        if ("ssq".equals(code)) return "蓝球1~16个(01-16)，1个单式、2个起复式，如 07 或 07,09";
        if ("dlt".equals(code)) return "后区2~12个(01-12)，2个单式、3个起复式，连着输入如 0509";
        return "";
    }

    // === 包访问器 ===

    static ItemAdapter getOptionAdapter(LotteryBuyActivity a) { return a.optionAdapter; }
    /**
     * Static accessors give other classes in this package access to private state and methods;
     * fillSelectedBet is how LotteryRandomCallback writes picked numbers.
     */
    static List<String> getItemCodes(LotteryBuyActivity a) { return a.itemCodes; }
    static List<String> getDisplayItems(LotteryBuyActivity a) { return a.displayItems; }
    static List<com.google.gson.JsonObject> getItemJsons(LotteryBuyActivity a) { return a.itemJsons; }
    static String getOrgCode(LotteryBuyActivity a) { return a.orgCode; }
    static TextView getStatusView(LotteryBuyActivity a) { return a.statusView; }

    static void fillSelectedBet(LotteryBuyActivity a, String numbers, EditText primary, EditText secondary) {
        a.fillNumberFields(numbers, primary, secondary);
    }

    static void addSection(LotteryBuyActivity a, String label, JsonObject data, String key) {
        a.addLotterySection(label, data, key);
    }

    static void openBetDialog(LotteryBuyActivity a, String code, JsonObject lottery, JsonObject draw) {
        a.openBetDialog(code, lottery, draw);
    }

    /**
     * Strips commas and splits at "|", e.g. "01,05|07" → "0105" and "07", a pair run
     * formatNumberRange reads back. With no secondary field, or no "|" after the first character,
     * the whole cleaned string goes into the primary field.
     */
    private void fillNumberFields(String numbers, EditText primary, EditText secondary) {
        String cleaned = numbers == null ? "" : numbers.replace(",", "");
        int split = cleaned.indexOf('|');
        if (secondary != null && split > 0) {
            primary.setText(cleaned.substring(0, split));
            secondary.setText(cleaned.substring(split + 1));
        } else {
            primary.setText(cleaned);
        }
    }

    /**
     * Fallback labels for play types that the game JSON does not name.
     */
    private static final Map<String, String> PLAY_TYPE_NAMES = new HashMap<String, String>() {{
        put("single", "单式");
        put("single_append", "单式追加");
        put("zhi", "直选");
        put("zu3", "组选3");
        put("zu6", "组选6");
    }};
}
