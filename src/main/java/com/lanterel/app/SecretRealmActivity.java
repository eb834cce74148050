/*
 * Drives a multi-floor treasure-hunt screen whose whole content area is rebuilt in code from
 * server JSON. refresh loads the info endpoint, fills the shared fields (remaining entries, entry
 * costs, potion, reward list) and then draws either the idle screen or the live session. Each
 * successful enter, next-floor, choose, trade or potion reply is passed to renderSession unless it
 * marks the run as ended, and renderSession replaces every view under contentLayout. A run ends
 * through one of three dialogs (defeat after a choice, clear after the last floor, or withdrawal),
 * and each of them calls refresh to reload state. Every Retrofit callback returns first if the
 * activity is finishing or destroyed, so no view is touched after teardown.
 */
package com.lanterel.app;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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

/**
 * 【秘境寻宝】界面：内容区全部由代码动态构建，数据来自 secretInfo 等接口。
 */
public class SecretRealmActivity extends AppCompatActivity {

    /**
     * Built once in onCreate. Each request passes token, which comes from
     * JsonUtils.buildAuthHeader, as its first argument.
     */
    private ApiService api;
    /**
     * Set once in onCreate. An empty value ends the activity before any request is made.
     */
    private String token;

    /**
     * Single status line. It shows the loading text, a load error, the idle text or the hp and
     * floor summary from showProgress.
     */
    private TextView statusText;
    /**
     * Host for all dynamic views. renderIdle and renderSession clear it with removeAllViews before
     * redrawing, so every builder below only ever appends.
     */
    private LinearLayout contentLayout;
    /**
     * Enter button from the XML layout. setActionsVisible always hides it, so entry normally goes
     * through the button that renderIdle adds to the content area.
     */
    private Button enterButton;

    /**
     * Replaced by a new Button on every addActionButtons call, so continueDeeper and nextFloor act
     * on the most recently drawn instance. It stays null until the first session is drawn, and
     * only that drawn button can call continueDeeper.
     */
    private Button continueButton;
    /**
     * Recreated on each render together with continueButton. confirmWithdraw reads its enabled
     * state, which addActionButtons sets to the same value as continueButton's.
     */
    private Button leaveButton;

    // 今日剩余进入次数
    private int remainingEntries = 0;
    // 进入消耗的道具名（显示用）
    private String costItemName = "";
    /**
     * Silver cost of one entry, taken from global.enter_cost_silver. At zero or below, the cost
     * clause is left out of both the confirm text and the idle intro.
     */
    private int enterCostSilver = 0;

    /**
     * Reward rows from the info response. It starts as an empty array so renderIdle can read it
     * before refresh. An empty array prints the not-configured hint instead of rows.
     */
    private JsonArray rewards = new JsonArray();

    private void showIdleStatus() {
        statusText.setText(" 当前没有进行中的秘境");
    }

    /**
     * Example: hp 80, floorIndex 3 and floorCount 10 give "血量：80 · 层数：3/10".
     */
    private void showProgress(int hp, int floorIndex, int floorCount) {
        statusText.setText(" 血量：" + hp + "　·　层数：" + floorIndex + "/" + floorCount);
    }

    // 内容区追加「继续深入」「主动撤离」两个并排按钮
    private void addActionButtons(boolean allowNext) {
        // Both buttons get width 0 and weight 1, so they split the row equally, and the 8dp right
        // margin on the first one is the gap between them. renderSession passes allowNext as false
        // only on an unresolved event floor.
        try {
            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            barLp.setMargins(0, toPx(12), 0, 0);
            bar.setLayoutParams(barLp);

            // 继续深入
            continueButton = new Button(this);
            LinearLayout.LayoutParams lpCont = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lpCont.setMargins(0, 0, toPx(8), 0);
            continueButton.setLayoutParams(lpCont);
            continueButton.setText("⏬ 继续深入");
            continueButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            continueButton.setBackgroundColor(parseColor("#1E88E5"));
            continueButton.setTextColor(Color.WHITE);
            continueButton.setOnClickListener(v -> continueDeeper());
            // 主动撤离
            leaveButton = new Button(this);
            LinearLayout.LayoutParams lpLv = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            leaveButton.setLayoutParams(lpLv);
            leaveButton.setText(" 主动撤离");
            leaveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            leaveButton.setBackgroundColor(parseColor("#7A3FB0"));
            leaveButton.setTextColor(Color.WHITE);
            leaveButton.setOnClickListener(v -> confirmWithdraw());

            bar.addView(continueButton);
            bar.addView(leaveButton);
            contentLayout.addView(bar);

            // 两个按钮同时可用或同时禁用
            continueButton.setEnabled(allowNext);
            leaveButton.setEnabled(allowNext);
            // The alpha change marks the disabled state, because the flat background colour set
            // above does not change when a button is disabled.
            continueButton.setAlpha(allowNext ? 1.0f : 0.4f);
            leaveButton.setAlpha(allowNext ? 1.0f : 0.4f);
        } catch (Exception e) {
            // A failure while building is toasted and logged through reportError. Because it is
            // caught here, renderSession still goes on to add the potion button and the bag
            // sections.
            reportError("addActionButtons", e);
        }
    }

    // 向容器追加一个整行按钮
    private Button addButton(LinearLayout parent, String text, int bg, Runnable action) {
        // Adds a full-width button with an 8dp top margin to parent. It returns the button so
        // callers can disable it afterwards, as the potion and trade code does. action runs from
        // the click listener on each tap.
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setBackgroundColor(bg);
        b.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, toPx(8), 0, 0);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> action.run());
        parent.addView(b);
        return b;
    }

    // 向内容区追加一个卡片容器
    private LinearLayout addCard(int marginTopDp) {
        // Always appends to contentLayout rather than to a caller-chosen parent. Callers then fill
        // the card with addLabel and addButton. At density 2, a marginTopDp of 12 becomes a 24px
        // top margin.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(parseColor("#241F33"));
        card.setPadding(toPx(12), toPx(12), toPx(12), toPx(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, toPx(marginTopDp), 0, 0);
        card.setLayoutParams(lp);
        contentLayout.addView(card);
        return card;
    }

    /**
     * Example: label "A" with name X, hp_min 5, hp_max 20 and rate 30 gives "A. X（扣血 5~20，掉宝率
     * 30%）". rate is shown as given, followed by a percent sign.
     */
    private void addOptionButton(LinearLayout parent, String label, JsonObject opt, Runnable action) {
        String name = JsonUtils.getStringField(opt, "name");
        int hpMin = JsonUtils.getInt(opt, "hp_min");
        int hpMax = JsonUtils.getInt(opt, "hp_max");
        int rate = JsonUtils.getInt(opt, "rate");
        String text = label + ". " + name + "（扣血 " + hpMin + "~" + hpMax + "，掉宝率 " + rate + "%）";
        addButton(parent, text, parseColor("#7A3FB0"), action);
    }

    /**
     * Potion summary (name, count, restore) from the info or potion reply. When null, the potion
     * button is left out and usePotion's toast uses a fixed default name.
     */
    private JsonObject potion = null;

    /**
     * Appends the potion button below the action row. With count 3 and restore 50 the label ends
     * "× 3，回 50）". A restore of 0 or less drops that clause, and a count of 0 keeps the button
     * visible but disabled and dimmed.
     */
    private void addPotionButton() {
        try {
            if (potion == null) return;
            int count = JsonUtils.getInt(potion, "count");
            String name = JsonUtils.getStringField(potion, "name");
            int restore = JsonUtils.getInt(potion, "restore");
            String text = "\ud83d\udc8a 吃药补充（" + name + " × " + count + (restore > 0 ? "，回 " + restore : "") + "）";
            View b = addButton(contentLayout, text, parseColor("#43A047"), this::usePotion);
            b.setEnabled(count > 0);
            b.setAlpha(count > 0 ? 1.0f : 0.4f);
        } catch (Exception e) {
            reportError("addPotionButton", e);
        }
    }

    /**
     * Bold yellow heading appended straight to contentLayout.
     */
    private void addSectionTitle(String text, int marginTopDp) {
        addText(text, 15, parseColor("#FFD54F"), true, marginTopDp);
    }

    /**
     * Appends a styled TextView to contentLayout. The size is in sp and the top margin is in dp.
     */
    private TextView addText(String text, int sp, int color, boolean bold, int marginTopDp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, toPx(marginTopDp), 0, 0);
        tv.setLayoutParams(lp);
        contentLayout.addView(tv);
        return tv;
    }

    /**
     * Same styling as addText, but the text goes into the given parent, such as a card, instead of
     * contentLayout.
     */
    private void addLabel(LinearLayout parent, String text, int sp, int color, boolean bold, int marginTopDp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, toPx(marginTopDp), 0, 0);
        tv.setLayoutParams(lp);
        parent.addView(tv);
    }

    // 进入
    private void confirmEnter() {
        // The idle screen still shows the enter button when no entries remain, so this check is
        // what stops the request in that case.
        if (remainingEntries <= 0) {
            ToastUtil.showToast(this, "今日进入次数已用完");
            return;
        }
        // Example: with 2 entries left, the message starts "确定进入秘境？今日剩余 2 次". The silver clause
        // and the item clause follow only when their values are above zero or non-empty, and a
        // full stop ends it.
        StringBuilder msg = new StringBuilder();
        msg.append("确定进入秘境？今日剩余 ").append(remainingEntries).append(" 次");
        if (enterCostSilver > 0) {
            msg.append("，将消耗 ").append(JsonUtils.toChineseNumber(enterCostSilver)).append(" 银两");
        }
        if (!costItemName.isEmpty()) {
            msg.append("，及 1 个【").append(costItemName).append("】");
        }
        msg.append("。");
        // Only the positive button calls enterSecret. The negative button has no listener and just
        // closes the dialog.
        new AlertDialog.Builder(this)
            .setTitle(" 进入秘境")
            .setMessage(msg)
            .setPositiveButton("进入", (d, w) -> enterSecret())
            .setNegativeButton("取消", null)
            .show();
    }

    // 主动撤离二次确认
    private void confirmWithdraw() {
        // 撤离按钮不可用时忽略
        if (!leaveButton.isEnabled()) return;
        // The leave request is sent only from this dialog's positive button, so every withdrawal
        // needs a second confirmation.
        new AlertDialog.Builder(this)
            .setTitle(" 主动撤离")
            .setMessage("撤离将把本局临时背包的宝物转入正式背包（秘境道具不转移）。确定撤离？")
            .setPositiveButton("撤离", (d, w) -> leaveSecret())
            .setNegativeButton("再想想", null)
            .show();
    }

    /**
     * Shows an indeterminate, non-cancelable spinner while the enter request runs, and every path
     * that does not return early dismisses it.
     */
    private void enterSecret() {
        final ProgressDialog pd = ProgressDialog.show(this, "进入中", "请稍候...", true, false);
        api.secretEnter(token, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                // Once the activity is finishing or destroyed, the callback does nothing at all,
                // including dismissing the spinner.
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                JsonObject obj = resp.body();
                if (obj != null && JsonUtils.isSuccess(obj)) {
                    // 进入成功：本地扣减一次剩余次数
                    remainingEntries = Math.max(0, remainingEntries - 1);
                    // The data object of the enter reply is treated as the session itself. If it
                    // is null, renderSession falls back to the idle screen.
                    renderSession(JsonUtils.getDataObject(obj));
                    speak("进入秘境，祝你探索顺利");
                    return;
                }
                // Also reached when Retrofit gives a null body, for example for a non-2xx status,
                // in which case parseErrorMessage receives null.
                ToastUtil.showToast(SecretRealmActivity.this, JsonUtils.parseErrorMessage(obj));
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                ToastUtil.showToast(SecretRealmActivity.this, "网络错误");
            }
        });
    }

    // 主动撤离
    private void leaveSecret() {
        // Uses the same spinner pattern as enterSecret. A successful leave is not redrawn here; it
        // goes to showWithdrawDialog, which refreshes the screen.
        final ProgressDialog pd = ProgressDialog.show(this, "撤离中", "请稍候...", true, false);
        api.secretLeave(token, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                JsonObject obj = resp.body();
                if (obj != null && JsonUtils.isSuccess(obj)) {
                    showWithdrawDialog(obj);
                    return;
                }
                ToastUtil.showToast(SecretRealmActivity.this, JsonUtils.parseErrorMessage(obj));
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                ToastUtil.showToast(SecretRealmActivity.this, "网络错误");
            }
        });
    }

    // 继续深入
    private void continueDeeper() {
        // Ignores taps while the button is disabled, whether by an unresolved event or by an
        // earlier tap whose request has not yet been answered.
        if (!continueButton.isEnabled()) return;
        // 先禁用按钮避免连点，回调后再请求下一层
        continueButton.setEnabled(false);
        continueButton.setAlpha(0.4f);
        // The request waits until the sound manager runs this callback, and the button stays
        // disabled until then.
        SoundManager.getInstance(this).playBetStart(() -> postNextFloor());
    }

    private void postNextFloor() {
        // runOnUiThread moves the work to the main thread whichever thread the sound callback
        // arrives on. The finishing check covers the activity closing while the sound played.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            // 前进到下一层
            // The button stays disabled until nextFloor's response arrives. A successful response
            // rebuilds both action buttons through renderSession; a failure re-enables it.
            nextFloor();
        });
    }

    private void nextFloor() {
        // An ended flag in the data means the run is over and opens the clear dialog. Otherwise
        // the new floor is drawn and then announced.
        api.secretNext(token, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject obj = resp.body();
                if (obj == null || !JsonUtils.isSuccess(obj)) {
                    // Only continueButton is restored, since continueDeeper never disabled
                    // leaveButton.
                    continueButton.setEnabled(true);
                    continueButton.setAlpha(1.0f);
                    ToastUtil.showToast(SecretRealmActivity.this, JsonUtils.parseErrorMessage(obj));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(obj);
                // The ended flag is read from data, but showClearDialog receives the whole reply
                // so it can read both the top-level message and the data.
                if (data != null && JsonUtils.getBoolean(data, "ended")) {
                    showClearDialog(obj);
                    return;
                }
                int idx = JsonUtils.getInt(data, "floor_index");
                renderSession(data);
                JsonObject cur = data.has("current") && data.get("current").isJsonObject()
                    ? data.getAsJsonObject("current") : null;
                String floorName = cur != null ? JsonUtils.getStringField(cur, "floor_name") : "";
                // Speaks the floor name when one exists. Otherwise it falls back to the index, so
                // idx 4 gives "第4层".
                speak("你已成功进入下一层" + (floorName.isEmpty() ? "第" + idx + "层" : floorName));
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                continueButton.setEnabled(true);
                continueButton.setAlpha(1.0f);
                ToastUtil.showToast(SecretRealmActivity.this, "网络错误");
            }
        });
    }

    // 选择事件选项 A / B
    private void chooseOptionA() { chooseOption("a"); }
    /**
     * Method references for the two option buttons. The server receives option "a" or "b" in
     * lowercase.
     */
    private void chooseOptionB() { chooseOption("b"); }

    /**
     * Posts the chosen option. A reply whose data is marked ended opens the defeat dialog.
     * Otherwise the event is redrawn as resolved, and the same loss-and-drop summary the card
     * shows is also spoken.
     */
    private void chooseOption(String option) {
        JsonObject body = new JsonObject();
        body.addProperty("option", option);
        api.secretChoose(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject obj = resp.body();
                if (obj == null || !JsonUtils.isSuccess(obj)) {
                    ToastUtil.showToast(SecretRealmActivity.this, JsonUtils.parseErrorMessage(obj));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(obj);
                if (data != null && JsonUtils.getBoolean(data, "ended")) {
                    showDefeatDialog(obj);
                    return;
                }
                renderSession(data);
                int loss = JsonUtils.getInt(data, "last_hp_loss");
                // A missing or non-object last_drop switches the sentence to the no-treasure
                // ending. Example: loss 12 with no drop gives "你已做出选择，损失 12 点血量。但没有获得宝物。".
                JsonObject drop = data.has("last_drop") && data.get("last_drop").isJsonObject()
                    ? data.getAsJsonObject("last_drop") : null;
                StringBuilder t = new StringBuilder("你已做出选择，损失 " + loss + " 点血量。");
                if (drop != null) {
                    t.append("获得了【").append(JsonUtils.getStringField(drop, "item_name")).append("】！");
                } else {
                    t.append("但没有获得宝物。");
                }
                speak(t.toString());
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(SecretRealmActivity.this, "网络错误");
            }
        });
    }

    /**
     * Sends the offer id and redraws from the reply. The merchant card then marks the offer as
     * done if its id is in the current floor's traded list.
     */
    private void tradeOffer(int offerId) {
        JsonObject body = new JsonObject();
        body.addProperty("offer_id", offerId);
        api.secretTrade(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject obj = resp.body();
                if (obj == null || !JsonUtils.isSuccess(obj)) {
                    ToastUtil.showToast(SecretRealmActivity.this, JsonUtils.parseErrorMessage(obj));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(obj);
                renderSession(data);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(SecretRealmActivity.this, "网络错误");
            }
        });
    }

    /**
     * Checks the cached potion first, so no request is sent when it is null or its count is 0 or
     * less. In that case the toast names the potion, or a fixed default name when there is no
     * potion object.
     */
    private void usePotion() {
        if (potion == null || JsonUtils.getInt(potion, "count") <= 0) {
            ToastUtil.showToast(this, "背包里没有【" + (potion != null ? JsonUtils.getStringField(potion, "name") : "大还丹") + "】，无法补充气血");
            return;
        }
        final ProgressDialog pd = ProgressDialog.show(this, "用药中", "请稍候...", true, false);
        api.secretUsePotion(token, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                JsonObject obj = resp.body();
                if (obj == null || !JsonUtils.isSuccess(obj)) {
                    ToastUtil.showToast(SecretRealmActivity.this, JsonUtils.parseErrorMessage(obj));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(obj);
                // potion is updated before renderSession so the redrawn potion button shows the
                // new count. If the reply has no potion object, the previous one is kept.
                if (data != null && data.has("potion") && data.get("potion").isJsonObject()) {
                    potion = data.getAsJsonObject("potion");
                }
                renderSession(data);
                // Speaks the reply's top-level message, not a field inside data.
                speak(JsonUtils.getStringField(obj, "message"));
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                pd.dismiss();
                ToastUtil.showToast(SecretRealmActivity.this, "网络错误");
            }
        });
    }

    /**
     * Reached from chooseOption when the reply marks the run ended. The three end handlers differ
     * only in title, cleared flag and spoken line, and each one refreshes so the screen behind the
     * dialog matches the server's state.
     */
    private void showDefeatDialog(JsonObject obj) {
        String msg = JsonUtils.getStringField(obj, "message");
        JsonObject data = JsonUtils.getDataObject(obj);
        showEndDialog(" 探索失败", msg, data, false);
        speak("你倒在了秘境之中");
        refresh();
    }

    /**
     * Reached only after a successful leave, using that reply's message and data.
     */
    private void showWithdrawDialog(JsonObject obj) {
        String msg = JsonUtils.getStringField(obj, "message");
        JsonObject data = JsonUtils.getDataObject(obj);
        showEndDialog(" 主动撤离", msg, data, false);
        speak("你带着宝物撤离了秘境");
        refresh();
    }

    /**
     * Reached from nextFloor when the reply marks the run ended. It is the only end handler that
     * passes cleared as true.
     */
    private void showClearDialog(JsonObject obj) {
        String msg = JsonUtils.getStringField(obj, "message");
        JsonObject data = JsonUtils.getDataObject(obj);
        showEndDialog(" 通关秘境", msg, data, true);
        speak("恭喜你通关秘境");
        refresh();
    }

    // 拉取秘境信息并刷新界面
    private void refresh() {
        // If the load fails, the old content views stay in place and only the status line changes.
        statusText.setText("加载中...");
        api.secretInfo(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject obj = resp.body();
                if (obj == null || !JsonUtils.isSuccess(obj)) {
                    statusText.setText("加载失败，请返回后重试");
                    setActionsVisible(false);
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(obj);
                // Every shared field is overwritten on each successful refresh, and empty
                // containers stand in for missing keys. This keeps entry costs, rewards and the
                // potion from an earlier load from carrying over.
                rewards = data.has("rewards") && data.get("rewards").isJsonArray()
                    ? data.getAsJsonArray("rewards") : new JsonArray();
                JsonObject globalConfig = data.has("global") && data.get("global").isJsonObject()
                    ? data.getAsJsonObject("global") : new JsonObject();
                // Replaces the count that enterSecret decremented locally.
                remainingEntries = JsonUtils.getInt(globalConfig, "remain");
                JsonObject costItem = globalConfig.has("cost_item") && globalConfig.get("cost_item").isJsonObject()
                    ? globalConfig.getAsJsonObject("cost_item") : null;
                costItemName = costItem != null ? JsonUtils.getStringField(costItem, "item_name") : "";
                enterCostSilver = JsonUtils.getInt(globalConfig, "enter_cost_silver");
                potion = data.has("potion") && data.get("potion").isJsonObject()
                    ? data.getAsJsonObject("potion") : null;
                JsonObject session = data.has("session") && data.get("session").isJsonObject()
                    ? data.getAsJsonObject("session") : null;

                // A session object means a run is still in progress, for example when the screen
                // is reopened mid-run. Without one, the idle screen with the enter button is
                // drawn.
                if (session != null) {
                    renderSession(session);
                } else {
                    renderIdle();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // Shows the throwable's message, or a fixed unknown-error text when it has none.
                statusText.setText("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
                setActionsVisible(false);
            }
        });
    }

    // 语音播报，失败时忽略
    private void speak(String text) {
        // Queues the speech and swallows any exception, so a failing TTS call cannot interrupt the
        // UI update that comes after it.
        try {
            TtsManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {}
    }
    /**
     * Wired to the layout's back button in onCreate.
     */
    private void onBackClick(View v) { finish(); }

    /**
     * The layout enter button and the in-content one (onEnterAction) both end in confirmEnter, so
     * the remaining-entries check applies to both.
     */
    private void onEnterClick(View v) { confirmEnter(); }

    private void onEnterAction() { confirmEnter(); }

    // =========== 渲染：空闲 UI（介绍 + 进入秘境） ===========

    private void renderIdle() {
        // Rebuilds the idle screen from the fields refresh filled: the intro, the entry count and
        // cost, the enter button, and then one card per reward. When rewards is empty it prints
        // the hint and returns early.
        try {
        contentLayout.removeAllViews();
        setActionsVisible(false);
        showIdleStatus();

        // 活动介绍
        addText(" 秘境寻宝", 20, Color.WHITE, true, 0);
        addText("深入神秘秘境，每层随机遭遇事件。击败危险、收集宝物，活着带出来才是赢家！", 14, parseColor("#B0A8C0"), false, 10);

        // 次数
        if (remainingEntries <= 0) {
            addText("今日进入次数已用完，明天再来吧。", 14, parseColor("#FF8A80"), false, 12);
        } else {
            // Example: with 3 entries left and no costs, the text is "今日还可进入 3 次。点击下方按钮开始探险。".
            // Each cost clause is inserted only when its value is set.
            StringBuilder sb = new StringBuilder();
            sb.append("今日还可进入 ").append(remainingEntries).append(" 次");
            if (enterCostSilver > 0) sb.append("，进入将消耗 ").append(JsonUtils.toChineseNumber(enterCostSilver)).append(" 银两");
            if (!costItemName.isEmpty()) sb.append("，及 1 个【").append(costItemName).append("】");
            sb.append("。点击下方按钮开始探险。");
            addText(sb.toString(), 14, parseColor("#FFE0B2"), false, 12);
        }

        // ==主要操作按钮 ======
        addButton(contentLayout, " 进入秘境", parseColor("#7A3FB0"), this::onEnterAction);

        // 奖励列表
        addSectionTitle(" 秘境可能得到的奖励", 16);
        if (rewards.size() == 0) {
            addText("尚未配置秘境奖励规则（后台「秘境寻宝配置 → 奖励规则」中添加）。", 13, parseColor("#888888"), false, 6);
            return;
        }
        for (int i = 0; i < rewards.size(); i++) {
            // A non-object entry makes getAsJsonObject throw. The outer catch then reports
            // renderIdle, and no further rewards are drawn.
            addRewardRow(rewards.get(i).getAsJsonObject());
        }
        } catch (Exception e) { reportError("renderIdle", e); }
    }

    /**
     * Draws a card that holds only the item name. Errors are reported under the label
     * renderReward.
     */
    private void addRewardRow(JsonObject row) {
        try {
        String name = JsonUtils.getStringField(row, "item_name");
        JsonUtils.getInt(row, "count");
        LinearLayout card = addCard(8);
        addLabel(card, " " + name, 15, Color.WHITE, true, 0);
        } catch (Exception e) { reportError("renderReward", e); }
    }

    // =========== 渲染：进行中 UI（当前层事件 / 商人 / 休息） ===========

    private void renderSession(JsonObject s) {
        // A null session, such as a successful reply without data, falls back to the idle screen
        // instead of leaving the content area empty.
        if (s == null) {
            renderIdle();
            return;
        }
        try {
        contentLayout.removeAllViews();
        // Even with true, the layout bar stays hidden, because the action buttons are drawn inside
        // the content below.
        setActionsVisible(true);

        int hp = JsonUtils.getInt(s, "hp");
        int floorIndex = JsonUtils.getInt(s, "floor_index");
        int floorCount = JsonUtils.getInt(s, "floor_count");
        showProgress(hp, floorIndex, floorCount);

        JsonObject cur = s.has("current") && s.get("current").isJsonObject()
            ? s.getAsJsonObject("current") : null;
        // type picks the floor layout: event, rest or merchant. Any other value shows a warning
        // but still allows going deeper.
        String type = cur != null ? JsonUtils.getStringField(cur, "type") : "";
        String floorName = cur != null ? JsonUtils.getStringField(cur, "floor_name") : "";

        addText("【第 " + floorIndex + " 层】", 16, Color.WHITE, true, 0);
        if (!floorName.isEmpty()) {
            addText(" " + floorName, 13, parseColor("#B0A8C0"), false, 4);
        }

        // 当前层内容
        boolean nextEnabled;
        if ("event".equals(type)) {
            String eventName = JsonUtils.getStringField(cur, "event_name");
            String eventDesc = JsonUtils.getStringField(cur, "event_desc");
            LinearLayout card = addCard(12);
            addLabel(card, eventName.isEmpty() ? "神秘事件" : eventName, 18, Color.WHITE, true, 0);
            addLabel(card, eventDesc, 13, parseColor("#B0A8C0"), false, 8);

            // 未选择时显示 A/B 选项，已选择时显示结果
            boolean resolved = JsonUtils.getBoolean(cur, "resolved");
            if (!resolved) {
                JsonObject optA = cur.has("opt_a") && cur.get("opt_a").isJsonObject() ? cur.getAsJsonObject("opt_a") : null;
                JsonObject optB = cur.has("opt_b") && cur.get("opt_b").isJsonObject() ? cur.getAsJsonObject("opt_b") : null;
                if (optA != null) addOptionButton(card, "A", optA, this::chooseOptionA);
                if (optB != null) addOptionButton(card, "B", optB, this::chooseOptionB);
                // 做出选择前不能继续深入
                nextEnabled = false;
            } else {
                // Resolved events read last_hp_loss and last_drop from the session rather than
                // from current. The resulting text matches what chooseOption speaks.
                int loss = JsonUtils.getInt(s, "last_hp_loss");
                JsonObject drop = s.has("last_drop") && s.get("last_drop").isJsonObject()
                    ? s.getAsJsonObject("last_drop") : null;
                StringBuilder t = new StringBuilder("你已做出选择，损失 " + loss + " 点血量。");
                if (drop != null) {
                    t.append("获得了【").append(JsonUtils.getStringField(drop, "item_name")).append("】！");
                } else {
                    t.append("但没有获得宝物。");
                }
                addLabel(card, t.toString(), 13, parseColor("#A5D6A7"), false, 8);
                nextEnabled = true;
            }
        } else if ("rest".equals(type)) {
            LinearLayout card = addCard(12);
            addLabel(card, " 安全之地", 18, Color.WHITE, true, 0);
            addLabel(card, JsonUtils.getStringField(cur, "desc"), 13, parseColor("#B0A8C0"), false, 8);
            nextEnabled = true;
        } else if ("merchant".equals(type)) {
            LinearLayout card = addCard(12);
            addLabel(card, " 神秘商人", 18, Color.WHITE, true, 0);
            addLabel(card, "商人收购你在本局获得的宝物，兑换为仅本局有效的秘境道具。", 13, parseColor("#B0A8C0"), false, 8);
            JsonArray offers = cur.has("offers") && cur.get("offers").isJsonArray()
                ? cur.getAsJsonArray("offers") : new JsonArray();
            // Ids of offers already traded on this floor. Each offer whose id is in this list gets
            // a grey, disabled button labelled as done.
            List<Integer> traded = new ArrayList<>();
            if (cur.has("traded") && cur.get("traded").isJsonArray()) {
                for (int i = 0; i < cur.getAsJsonArray("traded").size(); i++) {
                    traded.add(cur.getAsJsonArray("traded").get(i).getAsInt());
                }
            }
            if (offers.size() == 0) {
                addLabel(card, "（商人这次没有可兑换的货品）", 13, parseColor("#888888"), false, 8);
            }
            for (int i = 0; i < offers.size(); i++) {
                JsonObject o = offers.get(i).getAsJsonObject();
                // Copied into a final local so each button's lambda sends its own id.
                final int offerId = JsonUtils.getInt(o, "offer_id");
                boolean done = traded.contains(offerId);
                // Example: consume_num 2, consume_name X, get_num 1 and get_name Y give "2×【X】 →
                // 1×【Y】".
                String desc = JsonUtils.getInt(o, "consume_num") + "×【" + JsonUtils.getStringField(o, "consume_name")
                    + "】 → " + JsonUtils.getInt(o, "get_num") + "×【" + JsonUtils.getStringField(o, "get_name") + "】";
                addLabel(card, "· " + desc, 14, parseColor("#FFE0B2"), false, 8);
                Button btn = addButton(card, done ? "已兑换" : "兑换", parseColor(done ? "#555555" : "#7A3FB0"),
                    () -> tradeOffer(offerId));
                if (done) btn.setEnabled(false);
            }
            // 商人层：继续深入 可用
            nextEnabled = true;
        } else {
            addText("（当前层状态异常，请尝试继续深入）", 14, parseColor("#FF8A80"), false, 12);
            nextEnabled = true;
        }

        // 操作按钮与用药按钮
        addActionButtons(nextEnabled);
        // Added after the action row so the potion button sits below it. It adds nothing when
        // potion is null.
        addPotionButton();

        // 本局秘境道具
        JsonArray secretItems = s.has("secret_items") && s.get("secret_items").isJsonArray()
            ? s.get("secret_items").getAsJsonArray() : new JsonArray();
        // The secret item section appears only when the list is non-empty. The temporary bag
        // section below is always shown, with a placeholder line when the bag is empty.
        if (secretItems.size() > 0) {
            addSectionTitle(" 秘境道具（仅本局有效）", 12);
            for (int i = 0; i < secretItems.size(); i++) {
                JsonObject it = secretItems.get(i).getAsJsonObject();
                addText("· " + JsonUtils.getStringField(it, "item_name") + " × " + JsonUtils.getInt(it, "count"),
                    14, parseColor("#CE93D8"), false, 4);
            }
        }

        addSectionTitle(" 本局临时背包物品", 16);
        JsonArray bag = s.has("temp_bag") && s.get("temp_bag").isJsonArray()
            ? s.getAsJsonArray("temp_bag") : new JsonArray();
        if (bag.size() > 0) {
            for (int i = 0; i < bag.size(); i++) {
                JsonObject it = bag.get(i).getAsJsonObject();
                addText("· " + JsonUtils.getStringField(it, "item_name") + " × " + JsonUtils.getInt(it, "count"),
                    14, parseColor("#A5D6A7"), false, 4);
            }
        } else {
            addText("（暂无宝物，做出选择或探索有概率获得）", 13, parseColor("#888888"), false, 4);
        }
        } catch (Exception e) { reportError("renderSession", e); }
    }

    /**
     * Toasts and logs under the tag SecretRealm. For example, where "renderIdle" with a
     * message-less NullPointerException gives "renderIdle 出错：NullPointerException ". The toast is
     * wrapped in its own try so a failing toast does not skip the log call.
     */
    private void reportError(String where, Throwable t) {
        String msg = where + " 出错：" + t.getClass().getSimpleName() + " " + (t.getMessage() == null ? "" : t.getMessage());
        try { ToastUtil.showToast(this, msg); } catch (Exception ignored) {}
        Log.e("SecretRealm", msg, t);
    }

    // === 动态视图辅助 ===

    // 解析颜色，支持 #RGB 简写；失败时返回灰色
    private int parseColor(String hex) {
        // Expands three-digit shorthand before calling Color.parseColor, so "#5a3" becomes
        // "#55aa33"; any other length is passed through unchanged. On any parse failure it toasts,
        // logs and returns grey, so a bad colour does not abort a render.
        try {
            if (hex != null && hex.startsWith("#") && hex.length() == 4) {
                char r = hex.charAt(1), g = hex.charAt(2), b = hex.charAt(3);
                hex = "#" + r + r + g + g + b + b;
            }
            return Color.parseColor(hex);
        } catch (Exception e) {
            try { ToastUtil.showToast(this, "颜色解析失败：" + hex); } catch (Exception ignored) {}
            Log.e("SecretRealm", "bad color: " + hex, e);
            return Color.GRAY;
        }
    }

    /**
     * Converts dp to pixels using the display density and truncates the result. At density 1.5,
     * 8dp gives 12px and 5dp gives 7px (7.5 cut down).
     */
    private int toPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Both branches hide the layout's enter button and action bar, so on-screen controls come only
     * from the content area.
     */
    private void setActionsVisible(boolean visible) {
        View bar = findViewById(R.id.action_bar);
        if (visible) {
            // 操作按钮已放在内容区内
            enterButton.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
        } else {
            enterButton.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the end-of-run text in order: the message (or the first non-empty of text, content
     * and reason in data), the reward silver, the reward item, and one "  - name × count" line per
     * transferred item. trim drops the trailing newlines. Errors are reported instead of thrown.
     */
    private void showEndDialog(String title, String reason, JsonObject data, boolean cleared) {
        try {
        StringBuilder sb = new StringBuilder();
        String text = reason == null ? "" : reason;
        // 后端未给出 message 时，依次尝试 text / content / reason
        if (text.isEmpty() && data != null) {
            String fallback = JsonUtils.getStringField(data, "text");
            if (fallback == null || fallback.isEmpty()) fallback = JsonUtils.getStringField(data, "content");
            if (fallback == null || fallback.isEmpty()) fallback = JsonUtils.getStringField(data, "reason");
            if (fallback != null && !fallback.isEmpty()) text = fallback;
        }
        if (!text.isEmpty()) sb.append(text).append("\n\n");

        // 通关奖励银两、道具及转入正式背包的宝物
        long silver = JsonUtils.getLongOrDefault(data, "reward_silver", 0L);
        if (silver > 0) sb.append("通关奖励银两：").append(JsonUtils.toChineseNumber(silver)).append(" 两\n");
        JsonObject rewardItem = data.has("reward_item") && data.get("reward_item").isJsonObject()
            ? data.getAsJsonObject("reward_item") : null;
        if (rewardItem != null) sb.append("通关奖励道具：").append(JsonUtils.getStringField(rewardItem, "item_name")).append("\n");

        JsonArray transferred = data.has("transferred") && data.get("transferred").isJsonArray()
            ? data.getAsJsonArray("transferred") : null;
        if (transferred != null && transferred.size() > 0) {
            sb.append("\n转入正式背包的宝物：\n");
            for (int i = 0; i < transferred.size(); i++) {
                JsonObject t = transferred.get(i).getAsJsonObject();
                sb.append("  - ").append(JsonUtils.getStringField(t, "item_name"))
                  .append(" × ").append(JsonUtils.getInt(t, "count")).append("\n");
            }
        }

        // Reached only when there is no message, fallback text, silver, reward item or transferred
        // item.
        if (sb.length() == 0) sb.append("本次探索已结束。");

        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(sb.toString().trim())
            .setPositiveButton("知道了", null)
            .show();
        } catch (Exception e) {
            reportError("showEndDialog", e);
        }
    }

    /**
     * The login check runs before any view lookup, and finish plus return stops the rest, so no
     * request runs without a token. refresh comes last because its callbacks write to statusText
     * and contentLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_realm);

        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        api = ApiClient.get().create(ApiService.class);
        statusText = findViewById(R.id.tv_status);
        contentLayout = findViewById(R.id.content_layout);
        enterButton = findViewById(R.id.btn_enter);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        enterButton.setOnClickListener(this::onEnterClick);

        refresh();
    }
}
