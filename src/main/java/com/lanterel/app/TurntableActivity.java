/*
 * Runs a wheel-betting screen. It loads zones, weights and multipliers from the server, draws them
 * on the wheel view and builds one grid button per zone plus a repeat button. A bet goes zone
 * click → amount dialog → validation → placeBet. The small-room path gets the landing zone in the
 * bet response, turns the pointer, plays a sound, then shows and speaks the result. The hall path
 * only posts the bet and records it as pending for the current round, with round state coming from
 * HallSession. selectedZone, the betInProgress lock, lastZone/lastBetAmount and pendingZones are
 * shared by every step and reset at set points.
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

public class TurntableActivity extends AppCompatActivity {

    private TurntableView turntableView;
    private GridLayout zoneGrid;
    private TextView statusText;
    private Button backButton;
    private Button recordsButton;
    private ApiService apiService;
    private String userToken;
    /**
     * Only a "gold" extra switches this. The value is sent as coin_type in every bet body, in the
     * records intent and in the members path.
     */
    private String coinType = "silver"; // "silver" or "gold"
    private String coinName = "银两";   // 中文名，用于 UI 提示

    // 房间事件状态机（仅大厅进入时非 null）
    private HallSession roundState;

    /**
     * These three lists are filled independently from parallel config arrays, so their lengths can
     * differ. A zone's list index is the zone id sent to the server.
     */
    private final List<String> zoneNames = new ArrayList<>();
    private final List<Integer> weights = new ArrayList<>();
    // 每区倍率（索引对齐 zoneNames）
    private final List<Double> multipliers = new ArrayList<>();
    /**
     * Holds zone buttons only, never the repeat button, so index i here matches zoneNames index i.
     */
    private final List<Button> zoneButtons = new ArrayList<>();
    /**
     * A value of -1 means no zone is chosen, and placeBet refuses to send in that state.
     */
    private int selectedZone = -1;
    // 上一局玩家下注的区和金额，供"再来一局相同下注"使用
    private int lastZone = -1;
    /**
     * A value of 0 means there is no previous bet, and repeatLastBet requires it to be greater
     * than 0.
     */
    private long lastBetAmount = 0;
    // 本局已下注区集合，防止一局重复下注；换局时清空
    private final java.util.Set<Integer> pendingZones = new java.util.HashSet<>();
    /**
     * The round number pendingZones was last synced to. Starting at -1 makes the first refresh
     * clear the set unless the room reports round -1.
     */
    private int pendingRound = -1;

    /**
     * These defaults are replaced by the config response. A maxBet of 0 or less is treated as no
     * upper limit in the hint and in validation.
     */
    private long minBet = 1;
    private long maxBet = 100000;

    // 交易锁：一次只处理一笔下注，期间屏蔽点区，防止连点
    private boolean betInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_t1);

        apiService = ApiClient.get().create(ApiService.class);
        // The token may be empty. onCreate only warns, and placeBet is what actually blocks
        // betting without it.
        userToken = JsonUtils.buildAuthHeader(this);

        // Determine coin type from intent (default: silver)
        String ct = getIntent().getStringExtra("coin_type");
        if ("gold".equals(ct)) {
            coinType = "gold";
            coinName = "金币";
        }

        // 大厅入口才启动房间事件状态机
        boolean isHall = getIntent().getBooleanExtra("hall", false);
        // The coin name is passed as a method reference, so the session reads coinName when it
        // needs it instead of copying it now.
        if (isHall) roundState = new HallSession(this, "turntable", coinType, userToken, this::getCoinName);

        backButton = findViewById(R.id.xiaoting_fanhui);
        recordsButton = findViewById(R.id.s117);
        statusText = findViewById(R.id.xiaojiemian_t4);
        turntableView = findViewById(R.id.turntable_canvas);
        zoneGrid = findViewById(R.id.turntable_result_canvas);

        // Update title with coin type
        TextView titleText = findViewById(R.id.title_t1);
        titleText.setText("欢乐大转盘（" + coinName + "）");

        if (TextUtils.isEmpty(userToken)) {
            ToastUtil.showToast(this, "未登录，请先登录");
        }

        // 预初始化 TTS
        com.lanterel.app.TtsManager.getInstance(this);

        backButton.setOnClickListener(this::onBackButtonClick);

        // 大厅房间聊天入口
        View chatLabel = findViewById(R.id.s129);
        View chatButton = findViewById(R.id.s118);
        if (isHall) {
            chatLabel.setVisibility(View.VISIBLE);
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(v -> com.lanterel.app.ChatLauncher.openRoomChat(this, "bethall_turntable", "大转盘大厅·房间聊天"));
        }
        // 查看房间人员（仅大厅显示入口）
        View membersButton = findViewById(R.id.s115);
        if (isHall) {
            membersButton.setVisibility(View.VISIBLE);
            membersButton.setOnClickListener(this::onMembersButtonClick);
        }
        recordsButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, TurntableRecordsActivity.class);
            intent.putExtra("coin_type", coinType);
            startActivity(intent);
        });

        // Asynchronous: the zone grid stays empty and no zone can be chosen until this response
        // arrives.
        loadTurntableConfig();
        KaixinApplication.logTrace("TURN_CREATE hall=" + isHall);
    }

    private void showBetDialog(String zoneName) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // 数字键盘 OK 相当于点「确定」
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Example: with minBet 1 and maxBet 0 the hint reads "1 ~ 不限".
        input.setHint("输入下注" + coinName + "（" + minBet + " ~ " + (maxBet > 0 ? String.valueOf(maxBet) : "不限") + "）");
        input.setTextColor(0xFFFFFFFF);
        input.setBackgroundColor(0xFF241F33);
        input.setPadding(20, 16, 20, 16);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("押 " + zoneName + "区")
                .setMessage("输入下注" + coinName + "，点「确定」或「回车」即开奖")
                .setView(input)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();

        dlg.show();
        // The positive button exists only after show(). Giving it its own click listener replaces
        // the dialog's automatic dismiss, so invalid input leaves the dialog open and only
        // validateBetInput dismisses it.
        final Button positiveBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        // 校验 → 关闭 dialog → 触发下注
        positiveBtn.setOnClickListener(v -> validateBetInput(input, dlg, v));

        // 数字键盘 OK/回车 → 走一样的确认逻辑
        input.setOnEditorActionListener((v, actionId, event) -> {
            // UNSPECIFIED is also accepted because some keyboards and hardware Enter keys report
            // that action instead of DONE.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                positiveBtn.performClick();
                return true;
            }
            return false;
        });
    }

    private void loadTurntableConfig() {
        apiService.turntableConfig(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return; // 页面已销毁，丢弃回调
                JsonObject body = response.body();
                // Only a network failure shows a toast. An unsuccessful body leaves the current
                // zones and limits untouched.
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    minBet = JsonUtils.getLongOrDefault(data, "min_bet", 1);
                    maxBet = JsonUtils.getLongOrDefault(data, "max_bet", 100000);
                    // 获取到 zones + weights + multipliers，重建区列表
                    JsonArray zArr = data.has("zones") && data.get("zones").isJsonArray() ? data.getAsJsonArray("zones") : null;
                    JsonArray wArr = data.has("weights") && data.get("weights").isJsonArray() ? data.getAsJsonArray("weights") : null;
                    JsonArray mArr = data.has("multipliers") && data.get("multipliers").isJsonArray() ? data.getAsJsonArray("multipliers") : null;
                    runOnUiThread(() -> populateZones(zArr, wArr, mArr));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TurntableActivity.this, "配置加载失败");
            }
        });
    }

    private void populateZones(JsonArray zArr, JsonArray wArr, JsonArray mArr) {
        // Everything is cleared first so that a reload rebuilds the grid instead of appending
        // duplicate buttons.
        zoneNames.clear();
        weights.clear();
        multipliers.clear();
        zoneButtons.clear();
        zoneGrid.removeAllViews();

        // Non-primitive elements are skipped, which would shift later indices relative to the
        // other two arrays.
        if (zArr != null) for (JsonElement e : zArr) {
            if (e.isJsonPrimitive()) zoneNames.add(e.getAsString());
        }
        if (wArr != null) for (JsonElement e : wArr) {
            if (e.isJsonPrimitive()) weights.add(e.getAsInt());
        }
        if (mArr != null) for (JsonElement e : mArr) {
            if (e.isJsonPrimitive()) multipliers.add(e.getAsDouble());
        }

        if (zoneNames.isEmpty()) {
            statusText.setText("区加载失败，请返回重试");
            return;
        }

        turntableView.setData(zoneNames, weights, multipliers);

        // 每区两行：区名 + 倍率（如 "5区\n5倍"）
        for (int i = 0; i < zoneNames.size(); i++) {
            // A missing multiplier counts as 0 and is labelled "未中". Example: zones [A,B,C] with
            // multipliers [2.0,0] gives "2倍", "未中", "未中".
            double mult = i < multipliers.size() ? multipliers.get(i) : 0;
            String multText = mult == 0 ? "未中" : formatMultiplier(mult) + "倍";
            Button b = createZoneButton(zoneGrid, zoneNames.get(i) + "区", multText);
            final int zi = i;
            b.setOnClickListener(v -> onZoneButtonClick(zi, b, v));
            zoneButtons.add(b);
        }

        // 最后一格：再来一局相同下注（纯文字，不显示上一局内容）
        createZoneButton(zoneGrid, "再来一局相同下注", "").setOnClickListener(this::onRepeatButtonClick);
    }

    /** 结果文案（文字 + 语音同源）：中奖 / 输了；输赢都带上转盘落区 */
    private String buildResultText(String zoneName, String resultZone, boolean win, long bet, long payout) {
        // A win reports the payout, and a loss reports the stake that was lost.
        if (win)
            return "恭喜你，转盘停在" + resultZone + "区，你押了" + zoneName + "区，命中，中" +
                    JsonUtils.toChineseNumber(payout) + getCoinName();
        return "很遗憾，转盘停在" + resultZone + "区，你押了" + zoneName + "区，输了" +
                JsonUtils.toChineseNumber(bet) + getCoinName();
    }

    /**
     * 区按钮点击
     */
    private void onZoneButtonClick(int zi, Button b, View v) {
        selectZone(zi, b);
    }

    /**
     * "再来一局相同下注" 按钮
     */
    private void onRepeatButtonClick(View v) {
        repeatLastBet();
    }

    private void placeBet(long amount) {
        // 锁：已有下注在处理中，拒绝新下注，防止重复请求
        if (betInProgress) return;

        if (selectedZone < 0) {
            ToastUtil.showToast(this, "请先选择一个区");
            return;
        }

        if (TextUtils.isEmpty(userToken)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }

        // 房间状态不允许下注时给出提示
        if (roundState != null) {
            // A non-null message means the room is not taking bets right now, so the bet is
            // refused with that text.
            String m = roundState.getWaitingMessage();
            if (m != null) {
                com.lanterel.app.ToastUtil.showToast(this, m);
                speak(m);
                return;
            }
        }

        // Set before the request is queued so that a second tap during the round trip is ignored.
        betInProgress = true;

        // 大厅走 bethall 房间路径：后台统一开奖，前端只下注后等事件
        if (roundState != null) {
            JsonObject body = new JsonObject();
            body.addProperty("zone", selectedZone);
            body.addProperty("bet", amount);
            body.addProperty("coin_type", coinType); // Add coin_type to request
            apiService.zonePost("api/bethall/turntable/bet", userToken, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                    if (isFinishing() || isDestroyed()) return; // 页面已销毁，丢弃回调
                    JsonObject r = resp.body();
                    if (r == null || !com.lanterel.app.JsonUtils.isSuccess(r)) {
                        betInProgress = false;
                        String em = r != null ? com.lanterel.app.JsonUtils.parseErrorMessage(r) : "下注失败，请稍后再试";
                        if (TextUtils.isEmpty(em)) em = "下注失败，请稍后再试";
                        statusText.setText(em);
                        speak(em);
                        return;
                    }
                    betInProgress = false;
                    // Recording the zone here makes selectZone and repeatLastBet refuse another
                    // bet until refreshPendingZones sees a new round number.
                    pendingZones.add(selectedZone);
                    lastZone = selectedZone;
                    lastBetAmount = amount;
                    // Only the selection is cleared. The highlight stays on the bet zone until
                    // refreshPendingZones detects a round change.
                    selectedZone = -1;
                    statusText.setText("下注成功，等待大厅统一开奖");
                    speak("下注成功，等待大厅统一开奖");
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    betInProgress = false;
                    statusText.setText("网络错误：" + t.getMessage());
                    speak("网络错误，下注失败");
                }
            });
            return;
        }

        // 小厅：下注 → 响应 → 显示结果
        JsonObject body = new JsonObject();
        body.addProperty("zone", selectedZone);
        body.addProperty("bet", amount);
        body.addProperty("coin_type", coinType); // Add coin_type to request

        // The status is changed before sending so the user sees progress during the request.
        statusText.setText("开奖中……");
        apiService.turntableBet(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return; // 页面已销毁，丢弃回调
                JsonObject resp = response.body();

                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    betInProgress = false;
                    String error = JsonUtils.parseErrorMessage(resp);
                    if (TextUtils.isEmpty(error)) error = "开奖失败，请稍后再试";
                    statusText.setText(error);
                    speak(error);
                    return;
                }

                JsonObject data = JsonUtils.getDataObject(resp);
                // The previous-bet memory is updated only after a successful response, so a failed
                // bet cannot be repeated.
                lastZone = selectedZone; lastBetAmount = amount;
                String resultZone = JsonUtils.getStringField(data, "result_zone_name");
                String playerZone = JsonUtils.getStringField(data, "zone_name");
                boolean win = JsonUtils.getBoolean(data, "win");
                long payout = JsonUtils.getLong(data, "payout");
                long balance = JsonUtils.getLong(data, "balance");
                // Defaults to -1 when the field is absent, and is passed to the wheel view
                // unchanged.
                int resultIdx = JsonUtils.getIntOrDefault(data, "result_zone", -1);

                // resultZone holds the landing zone, while playerZone is the zone the player bet
                // on.
                String fullText = buildResultText(playerZone, resultZone, win, amount, payout);
                String displayText = fullText + "\n当前" + coinName + "：" + JsonUtils.toChineseNumber(balance);

                // 指针转到落区，再播音效并显示结果
                turntableView.setResultZone(resultIdx);
                // betInProgress stays true here; showStatusOnUi releases it once the sound has
                // finished, or at once when sound is off.
                playBetSoundThenShow(win, displayText, fullText);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                betInProgress = false;
                statusText.setText("网络错误：" + t.getMessage());
                speak("网络错误，开奖失败");
            }
        });
    }

    /**
     * 倍率数字显示：2.00 → "2"；3.50 → "3.5"
     */
    private static String formatMultiplier(double m) {
        // Example: 2.0 equals its floor and gives "2", while 3.5 falls through and gives "3.5".
        // Infinity is excluded because it equals its own floor but cannot be shown as a long.
        if (m == Math.floor(m) && !Double.isInfinite(m)) {
            return String.valueOf((long) m);
        }
        return String.valueOf(m);
    }

    /** 创建上下两行按钮 */
    private Button createZoneButton(GridLayout parent, String line1, String line2) {
        Button b = new Button(this);
        // An empty second line produces a one-line button, as used for the repeat button.
        b.setText(line1 + (TextUtils.isEmpty(line2) ? "" : "\n" + line2));
        b.setAllCaps(false);
        b.setBackgroundColor(0xFF2E2940);
        b.setTextColor(0xFFFFFFFF);
        b.setPadding(8, 18, 8, 18);
        b.setGravity(Gravity.CENTER);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // A zero width with column weight 1 makes the buttons in a row share the grid width
        // equally.
        lp.width = 0;
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.setMargins(6, 6, 6, 6);
        b.setLayoutParams(lp);
        parent.addView(b);
        return b;
    }

    private void highlightZoneButton(Button selectedButton) {
        for (Button b : zoneButtons) {
            // Every zone button is reset first, so at most one stays highlighted, and passing null
            // clears them all.
            b.setBackgroundColor(0xFF2E2940);
        }
        // Highlight only the currently selected zone
        if (selectedButton != null) {
            selectedButton.setBackgroundColor(0xFF7A3FB0);
        }
    }

    /**
     * 点确定后校验输入：
     *  - 输入空 / 解析失败 / 超 min/max / 超房间 min/max → 留在弹窗 + Toast 提示
     *  - 通过 → dismiss + 触发下注
     */
    private void validateBetInput(EditText input, AlertDialog dlg, View v) {
        String t = input.getText().toString().trim();
        if (TextUtils.isEmpty(t)) { ToastUtil.showToast(this, "请输入下注金额"); return; }
        long amt;
        // Text too long for a long fails parsing and gets the same "invalid" toast as non-digits.
        try { amt = Long.parseLong(t); }
        catch (Exception e) { ToastUtil.showToast(this, "下注金额无效"); return; }
        if (amt < minBet) { ToastUtil.showToast(this, "下注金额不能低于 " + minBet + " " + coinName); return; }
        // Example: with limits 1 to 100000, an input of 200000 shows a toast and the dialog stays
        // open.
        if (maxBet > 0 && amt > maxBet) { ToastUtil.showToast(this, "下注金额不能超过 " + maxBet + " " + coinName); return; }
        if (roundState != null) {
            // Room limits of 0 or less are ignored. The amount must pass both the config and the
            // room checks, so config 1–100000 with room 10–5000 accepts 10 to 5000.
            long rmin = roundState.getMinBet(), rmax = roundState.getMaxBet();
            if (rmin > 0 && amt < rmin) { ToastUtil.showToast(this, "下注金额不能低于 " + rmin + " " + coinName); return; }
            if (rmax > 0 && amt > rmax) { ToastUtil.showToast(this, "下注金额不能超过 " + rmax + " " + coinName); return; }
        }
        // The dialog is dismissed before placeBet so it is gone even if placeBet then refuses the
        // bet.
        dlg.dismiss();
        placeBet(amt);
    }

    private void speak(String text) {
        try {
            // Speech errors are swallowed so that text-to-speech can never interrupt the betting
            // flow.
            com.lanterel.app.TtsManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {}
    }

    /**
     * 结果表现：win 走中奖音效，lose 走未中音效；音效关闭时直接显示结果
     */
    private void playBetSoundThenShow(boolean win, String displayText, String fullText) {
        // 都尊重「下注音效」开关
        int sfxActionId = win ? EventCodes.BET_WIN : EventCodes.BET_LOSE;
        // With bet sounds off the result appears immediately; otherwise it appears only after the
        // sound's completion callback.
        if (!Prefs.getBetSfxAudible(this)) {
            showStatusOnUi(displayText, fullText);
        } else {
            SoundEffectPlayer.playSound(this, sfxActionId, () -> {
                // Whatever thread the player uses for this callback, showStatusOnUi posts the
                // update to the UI thread.
                presentStatus(displayText, fullText);
            });
        }
    }

    /**
     * 音效播放完后显示结果并播报。
     */
    private void presentStatus(String displayText, String fullText) {
        showStatusOnUi(displayText, fullText);
    }

    /** 在主线程：显示结果 + 重置选中（恢复可再下注）+ 语音播报 */
    private void showStatusOnUi(String displayText, String fullText) {
        runOnUiThread(() -> {
            statusText.setText(displayText);
            // This is where the small-room path releases the bet lock and returns the screen to a
            // state that can bet again.
            betInProgress = false;
            selectedZone = -1;
            highlightZoneButton(null);
            speak(fullText);
        });
    }

    /** 点区：大厅一局只能押一个区，已押则提示；否则选中并弹出下注框 */
    private void selectZone(int zone, Button button) {
        if (betInProgress) return;
        // In the hall, one bet per round is allowed. The check syncs with the room first, so a bet
        // made elsewhere in this round also blocks.
        if (roundState != null) {
            refreshPendingZones();
            if (!pendingZones.isEmpty()) {
                // The message names one zone from the set. The range check keeps a stale index
                // from breaking the lookup.
                int pz = pendingZones.iterator().next();
                String msg = "本局已押"
                        + (pz >= 0 && pz < zoneNames.size() ? zoneNames.get(pz) : "")
                        + "区，一局只能压一个区，等下一局再押";
                ToastUtil.showToast(this, msg);
                speak(msg);
                return;
            }
        }
        selectedZone = zone;
        highlightZoneButton(button);
        // An out-of-range zone gives an empty name instead of an exception.
        showBetDialog(zone >= 0 && zone < zoneNames.size() ? zoneNames.get(zone) : "");
    }

    /** 按上一局的区和金额再下注一次 */
    private void repeatLastBet() {
        if (betInProgress) return;
        if (lastZone >= 0 && lastBetAmount > 0) {
            // The zones may have been reloaded with fewer entries since the last bet, so the
            // stored index is checked against the current list.
            if (lastZone >= zoneNames.size()) {
                ToastUtil.showToast(this, "上一局押的区已不在当前盘面，请重新下注");
                speak("上一局押的区已不在当前盘面，请重新下注");
                return;
            }
            if (roundState != null) {
                refreshPendingZones();
                if (!pendingZones.isEmpty()) {
                    int pz = pendingZones.iterator().next();
                    String msg = "本局已押"
                            + (pz >= 0 && pz < zoneNames.size() ? zoneNames.get(pz) : "")
                            + "区，一局只能压一个区，等下一局再押";
                    ToastUtil.showToast(this, msg);
                    speak(msg);
                    return;
                }
            }
            selectedZone = lastZone;
            // Safe to index because lastZone is below zoneNames.size(), and each zone name gets
            // one button.
            highlightZoneButton(zoneButtons.get(lastZone));
            speak("继续相同下注");
            // The stored amount goes straight to placeBet without reopening the dialog, so the
            // dialog's range checks do not run here.
            placeBet(lastBetAmount);
            return;
        }
        ToastUtil.showToast(this, "还没有上一局的下注记录，请先点区下注");
        speak("还没有上一局的下注记录，请先点区下注");
    }

    /** 同步本局已下注的区：换局时清空，并从房间里自己未结算的注单恢复 */
    private void refreshPendingZones() {
        if (roundState == null) return;
        // A round change is detected only by the round number differing from the one last synced.
        int rd = roundState.getRoundNo();
        if (rd != pendingRound) {
            pendingRound = rd;
            pendingZones.clear();
            // On a new round the highlight left from the previous round's bet is cleared.
            highlightZoneButton(null);
        }
        // An existing entry is kept as is, so the room bets are read only when nothing is recorded
        // for this round.
        if (!pendingZones.isEmpty()) return;
        for (int i = 0; i < roundState.getMyBets().size(); i++) {
            JsonObject b = roundState.getMyBets().get(i).getAsJsonObject();
            // A settled value of 0 marks an open bet, and its detail.zone gives the zone index.
            // The first in-range one is adopted and the loop stops, so at most one zone is added
            // here.
            if (JsonUtils.getInt(b, "settled") == 0) {
                JsonObject det = b.has("detail") && b.get("detail").isJsonObject() ? b.getAsJsonObject("detail") : null;
                int z = (det != null) ? JsonUtils.getIntOrDefault(det, "zone", -1) : -1;
                if (z >= 0 && z < zoneNames.size()) {
                    pendingZones.add(z);
                    if (z < zoneButtons.size()) highlightZoneButton(zoneButtons.get(z));
                    return;
                }
            }
        }
    }

    /**
     * 大转盘返回按钮点击处理
     */
    private void onBackButtonClick(View v) {
        finish();
    }

    private String getCoinName() { return coinName; }

    /**
     * 查看房间人员
     */
    private void onMembersButtonClick(View v) {
        MemberListLauncher.fetchRoomMembers(this, apiService, userToken,
                "api/bethall/turntable/members?coin_type=" + coinType, "大转盘大厅·房间人员");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The room session and presence heartbeat stop together with the screen.
        if (roundState != null) roundState.stop();
        PresenceTracker.stop();
    }

    /** 进入聊天子 Activity 时不 stop —— 从聊天返回还能继续看房间语音内容 */
    @Override protected void onPause() {
        super.onPause();
        // The session and speech keep running while the chat screen is open, which
        // ChatLauncher.chatOpened signals. Otherwise both stop when the screen leaves the
        // foreground.
        if (roundState != null && !ChatLauncher.chatOpened) { roundState.stop(); com.lanterel.app.TtsManager.getInstance(this).stopSpeaking(); }
        // on_line 心跳（仅大厅）：与 HallSession 同生命周期，退后台 stop、回前台 start
        PresenceTracker.stop();
    }

    @Override protected void onResume() {
        super.onResume();
        // This restarts the session stopped in onPause. The presence heartbeat runs only for the
        // hall and is stopped explicitly otherwise.
        if (roundState != null) roundState.start();
        if (roundState != null) PresenceTracker.start(this, "bethall_turntable"); else PresenceTracker.stop();
    }
}
