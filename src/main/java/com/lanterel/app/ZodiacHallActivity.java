/*
 * Runs a betting screen where the player stakes silver or gold on one zodiac sign, one element, or
 * a zodiac-and-element pair in dual mode. loadConfig fills the name lists, probabilities,
 * multipliers and bet limits from the server, then refreshButtons rebuilds both grids. An option
 * click goes through pickZodiac or pickElement to showBetDialog, then confirmBet validates the
 * amount and placeBet sends it. With a HallSession (the "hall" extra), a bet is only submitted for
 * the shared round, and syncSettledState allows one zodiac and one element per round. Without a
 * session, the server draws at once, and playResultSound leads to showResult. The betInFlight flag
 * blocks new picks, toggles and repeats while a request or result display is pending.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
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
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ZodiacHallActivity extends AppCompatActivity {
  // === 配置字段 ===
  private int zodiacMultiplier = 12; // 猜生肖倍数（服务端可改）
  /**
   * These starting values only show until loadConfig succeeds; if the response omits a field,
   * loadConfig writes its own fallback (10, 4, 50), not these numbers.
   */
  private int elementMultiplier = 5; // 猜五行倍数（服务端可改）
  private int bothMultiplier = 60; // 生肖+五行都中倍数（服务端配置）
  /**
   * In this class bothStrict is read only to choose the rule text in showDualPreview; whether a
   * bet wins and what it pays come from the server response.
   */
  private boolean bothStrict = false; // true=必须五行、生肖同时命中才中奖；只中一个不赔
  /**
   * A maxBet of zero or below means no upper limit: the dialog hint shows 不限 and confirmBet skips
   * the maximum check.
   */
  private long minBet = 1, maxBet = 100000;
  /**
   * The list order from the config response is the order of the buttons in each grid.
   */
  private final List<String> zodiacNames = new ArrayList<>(); // 生肖
  private final List<String> elementNames = new ArrayList<>(); // 五行
  /**
   * Probabilities are keyed by display name; a name without an entry is shown as 0.0%.
   */
  private final Map<String, Double> zodiacProbabilities = new HashMap<>();
  private final Map<String, Double> elementProbabilities = new HashMap<>();

  // === 状态字段 ===
  private boolean dualMode = false; // 双压模式开关
  /**
   * Dual-mode picks; toggleDualMode and clearSelections null all four, so a stale button reference
   * is never highlighted after a mode change.
   */
  private String selectedZodiac = null; // 已选生肖
  private String selectedElement = null; // 已选五行
  private Button selectedZodiacButton = null; // 已选生肖按钮
  private Button selectedElementButton = null; // 已选五行按钮
  /** 大厅模式：记录本局已下注的生肖/五行，防止同一局重复下注（新局清空） */
  private int lastRoundId = -1;

  /**
   * Hall-mode picks already accepted for the current round, set on a successful hall bet or read
   * back from the session's bet list; syncSettledState clears them when the round number changes.
   */
  private String settledZodiac = null;
  private String settledElement = null;
  private Button settledZodiacButton = null;
  private Button settledElementButton = null;
  /**
   * Last successful bet per mode key, overwritten by each new bet of that mode; repeatBet reads
   * the "zodiac" and "element" entries.
   */
  private final HashMap<String, JsonObject> lastBets = new HashMap<>();
  // === UI 组件 ===
  private TextView statusView;
  private GridLayout elementGrid, zodiacGrid;
  private Button dualButton, backButton, recordsButton;
  /**
   * These lists hold only the option buttons, not the trailing repeat button, so highlighting and
   * prefix lookup never touch the repeat button.
   */
  private final List<Button> zodiacButtons = new ArrayList<>();
  private final List<Button> elementButtons = new ArrayList<>();

  // === 基础组件 ===
  private ApiService api;
  private String token;

  // 大厅模式
  private boolean hallMode = false;
  /**
   * Stays "silver" unless the launching intent passes coin_type "gold".
   */
  private String coinType = "silver";
  private String currencyLabel = "银两";
  private long pendingBet = 0;
  /**
   * Set just before a bet request is enqueued. It is cleared on any failure and on a hall-mode
   * success. After a direct draw it is cleared only in showResult, once the result sound has
   * finished.
   */
  private boolean betInFlight = false;
  /**
   * Created in onCreate only when hallMode is true, so a null session means the direct-draw flow
   * everywhere in this class.
   */
  private HallSession session;

  /** 按钮背景主色（深色，白字清晰） */
  private static final int BTN_NORMAL = 0xFF2E2940;

  /** 已选按钮颜色 */
  private static final int BTN_SELECTED = 0xFF7A3FB0;

  /**
   * Tint is used for the dual toggle, while option buttons are recolored with setBackgroundColor
   * in highlightButtons.
   */
  private void setButtonTint(Button b, int color) {
    b.setBackgroundTintList(ColorStateList.valueOf(color));
  }

  // === 业务逻辑 ===
  /** 双压模式开关（下注进行中不可切换） */
  private void toggleDualMode() {
    // Switching mode while a bet is pending would clear picks that the pending bet's result
    // display still relies on.
    if (betInFlight) return;
    dualMode = !dualMode;
    selectedZodiac = null;
    selectedElement = null;
    selectedZodiacButton = null;
    selectedElementButton = null;
    // With both selected buttons now null, this returns every option to the normal color and tints
    // the dual button to show the new mode.
    clearHighlights();
    speak(dualMode ? "双压模式，请点一个生肖和一个五行，不分先后" : "已取消双压");
  }

  /** 双压模式下两个都选好时自动弹金额面板（下注金额窗口，点确定压注） */
  private void showDualPreview() {
    // After the first pick of a pair this returns quietly; the dialog opens only when the second
    // pick arrives, in either order.
    if (selectedZodiac == null || selectedElement == null) return;
    String rule =
        bothStrict
            ? "（必须五行、生肖同时命中才中" + bothMultiplier + "倍，只中一个不赔）"
            : "（都中" + bothMultiplier + "倍·只中生肖" + zodiacMultiplier + "倍·只中五行" + elementMultiplier + "倍）";
    // No trigger button is passed for a pair bet, so placeBet's hall-mode branch would highlight
    // nothing.
    showBetDialog(
        "both",
        selectedZodiac,
        selectedElement,
        "押 " + selectedZodiac + " + " + selectedElement + rule,
        null);
  }

  /**
   * Text is the title alone when subTitle is empty, otherwise title and subtitle on separate
   * lines.
   */
  private Button createOptionButton(GridLayout grid, String title, String subTitle) {
    Button button = new Button(this);
    button.setText(title + (subTitle.isEmpty() ? "" : "\n" + subTitle));
    button.setAllCaps(false);
    button.setBackgroundColor(BTN_NORMAL);
    button.setTextColor(Color.WHITE);
    button.setPadding(8, 18, 8, 18);
    button.setGravity(Gravity.CENTER);
    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
    // Width 0 with a column weight of 1 makes every column in the grid share the row width
    // equally.
    params.width = 0;
    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
    params.setMargins(6, 6, 6, 6);
    button.setLayoutParams(params);
    grid.addView(button);
    return button;
  }

  private void showBetDialog(
      String selectionType,
      String zodiacName,
      String elementName,
      String title,
      Button selectedButton) {
    final EditText betInput = new EditText(this);
    // Number-only input keeps out letters, but confirmBet still parses defensively because text
    // such as an oversized number can fail Long.parseLong.
    betInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    betInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    betInput.setHint(
        "输入下注" + currencyLabel + "（" + minBet + " ~ " + (maxBet > 0 ? String.valueOf(maxBet) : "不限") + "）");
    betInput.setTextColor(Color.WHITE);
    betInput.setBackgroundColor(0xFF241F33);
    betInput.setPadding(20, 16, 20, 16);

    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(
                hallMode
                    ? "输入下注" + currencyLabel + "，点「确定」等待大厅统一开奖"
                    : "输入下注" + currencyLabel + "，点「确定」或「回车」即摇奖")
            .setView(betInput)
            .setPositiveButton("确定", null)
            .setNegativeButton("取消", null)
            .create();
    // The dialog's buttons exist only after show(). A positive listener set here replaces the
    // builder's default, which would dismiss the dialog even on invalid input; confirmBet
    // dismisses it only after validation passes.
    dialog.show();

    Button confirmBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    confirmBtn.setOnClickListener(
        v -> confirmBet(betInput, dialog, selectionType, zodiacName, elementName, selectedButton));
    betInput.setOnEditorActionListener(
        (tv, actionId, event) -> {
          // Both DONE and UNSPECIFIED count as submit, so pressing Enter runs the same validation
          // as tapping OK.
          if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            confirmBtn.performClick();
            return true;
          }
          return false;
        });
  }

  /**
   * Clearing views and lists together keeps each list in step with its grid, so a config reload
   * cannot leave highlight targets pointing at removed buttons.
   */
  private void refreshButtons() {
    elementGrid.removeAllViews();
    elementButtons.clear();
    zodiacGrid.removeAllViews();
    zodiacButtons.clear();

    for (String element : elementNames) {
      // For example, a probability of 0.083 gives a subtitle of "5倍\n8.3%" when elementMultiplier
      // is 5.
      double probability = elementProbabilities.getOrDefault(element, 0.0D);
      Button button =
          createOptionButton(
              elementGrid, element, elementMultiplier + "倍\n" + formatPercent(probability));
      button.setOnClickListener(
          v -> onElementOptionClicked(element, button, v));
      elementButtons.add(button);
    }
    // The repeat button is added after the loop and kept out of elementButtons, so it always sits
    // last in the grid.
    createOptionButton(elementGrid, "再来一局相同下注", "")
        .setOnClickListener(this::onRepeatElementClicked);

    for (String zodiac : zodiacNames) {
      double probability = zodiacProbabilities.getOrDefault(zodiac, 0.0D);
      Button button =
          createOptionButton(
              zodiacGrid, zodiac, zodiacMultiplier + "倍\n" + formatPercent(probability));
      button.setOnClickListener(
          v -> onZodiacOptionClicked(zodiac, button, v));
      zodiacButtons.add(button);
    }
    createOptionButton(zodiacGrid, "再来一局相同下注", "")
        .setOnClickListener(this::onRepeatZodiacClicked);
  }

  /** 详细提示：按选项生成（如 恭喜你，本局开了猴，你压了猴，中了XXXX银两） */
  private String buildResultMessage(
      String selectionType,
      String selectedZodiacName,
      String selectedElementName,
      String resultZodiac,
      String resultElement,
      boolean isWin,
      long bet,
      long payout) {
    // The branch is chosen by selectionType: "element", then "both", and any other value
    // (including "zodiac") falls through to the zodiac wording at the end.
    if ("element".equals(selectionType)) {
      if (isWin) {
        return "恭喜你，本局开了"
            + resultElement
            + "，你压了"
            + selectedElementName
            + "，中了"
            + JsonUtils.toChineseNumber(payout)
            + currencyLabel;
      } else {
        return "很遗憾，本局开了"
            + resultElement
            + "，你压了"
            + selectedElementName
            + "，输了"
            + JsonUtils.toChineseNumber(bet)
            + currencyLabel;
      }
    }
    if ("both".equals(selectionType)) {
      // Hits are found by comparing names locally, while isWin from the server decides between the
      // win and loss messages. For a pick of 猴+金 and a result of 猴+木, zodiacHit is true and
      // elementHit is false.
      boolean zodiacHit = resultZodiac.equals(selectedZodiacName);
      boolean elementHit = resultElement.equals(selectedElementName);
      if (isWin) {
        if (zodiacHit && elementHit) {
          return "恭喜你，本局开了"
              + resultZodiac
              + "和"
              + resultElement
              + "，你压了"
              + selectedZodiacName
              + "和"
              + selectedElementName
              + "，两个都中，中了"
              + JsonUtils.toChineseNumber(payout)
              + currencyLabel;
        }
        if (zodiacHit) {
          return "恭喜你，本局开了"
              + resultZodiac
              + "和"
              + resultElement
              + "，你压了"
              + selectedZodiacName
              + "和"
              + selectedElementName
              + "，只中生肖，中了"
              + JsonUtils.toChineseNumber(payout)
              + currencyLabel;
        }
        return "恭喜你，本局开了"
            + resultZodiac
            + "和"
            + resultElement
            + "，你压了"
            + selectedZodiacName
            + "和"
            + selectedElementName
            + "，只中五行，中了"
            + JsonUtils.toChineseNumber(payout)
            + currencyLabel;
      } else {
        // With the 猴+金 versus 猴+木 case above and isWin false, this picks 只中生肖没中五行.
        String missDesc =
            zodiacHit && !elementHit
                ? "只中生肖没中五行"
                : (!zodiacHit && elementHit) ? "只中五行没中生肖" : "生肖五行都没中";
        return "很遗憾，本局开了"
            + resultZodiac
            + "和"
            + resultElement
            + "，你压了"
            + selectedZodiacName
            + "和"
            + selectedElementName
            + "，"
            + missDesc
            + "，未中奖，输了"
            + JsonUtils.toChineseNumber(bet)
            + currencyLabel;
      }
    }
    if (isWin) {
      return "恭喜你，本局开了"
          + resultZodiac
          + "，你压了"
          + selectedZodiacName
          + "，中了"
          + JsonUtils.toChineseNumber(payout)
          + currencyLabel;
    } else {
      return "很遗憾，本局开了"
          + resultZodiac
          + "，你压了"
          + selectedZodiacName
          + "，输了"
          + JsonUtils.toChineseNumber(bet)
          + currencyLabel;
    }
  }

  /**
   * 下注：大厅模式只提交下注，等待大厅统一开奖；否则直接摇奖。
   *
   * @param triggerButton 下注的按钮（可为 null）
   */
  private void placeBet(
      String selectionType,
      String zodiacName,
      String elementName,
      long betAmount,
      Button triggerButton) {
    // A second tap while a request is pending is dropped without any message.
    if (betInFlight) return;
    if (TextUtils.isEmpty(token)) {
      ToastUtil.showToast(this, "未登录，请先登录");
      return;
    }

    if (session != null) {
      // A non-null waiting message from the session blocks the bet; the player is told why, and
      // betInFlight is not set.
      String wait = session.getWaitingMessage();
      if (wait != null) {
        ToastUtil.showToast(this, wait);
        speak(wait);
        return;
      }
      betInFlight = true;
      JsonObject body = new JsonObject();
      body.addProperty("mode", selectionType);
      // For "zodiac", only zodiac is sent; for "element", only element; for "both", both fields.
      // The same rule is used in the direct-draw body below.
      if (!"element".equals(selectionType)) body.addProperty("zodiac", zodiacName);
      if (!"zodiac".equals(selectionType)) body.addProperty("element", elementName);
      body.addProperty("bet", betAmount);
      // The hall endpoint takes the currency under "coin_type", while the direct-draw body uses
      // "currency".
      body.addProperty("coin_type", coinType);
      api.zonePost("api/bethall/zodiac/bet", token, body)
          .enqueue(
              new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                  // Callbacks that arrive after the activity is finishing or destroyed are
                  // ignored, so no view is touched then.
                  if (isFinishing() || isDestroyed()) return;
                  JsonObject respBody = resp.body();
                  if (respBody == null || !JsonUtils.isSuccess(respBody)) {
                    betInFlight = false;
                    String msg =
                        respBody != null
                            ? JsonUtils.parseErrorMessage(respBody)
                            : "下注失败，请稍后再试";
                    // A parsed error that is empty still falls back to the generic failure text.
                    if (TextUtils.isEmpty(msg)) msg = "下注失败，请稍后再试";
                    statusView.setText(msg);
                    speak(msg);
                    return;
                  }
                  // A hall bet has no immediate result, so the guard is released as soon as the
                  // server accepts the bet.
                  betInFlight = false;
                  // Any mode other than "zodiac" marks the element pick as settled for the round.
                  if ("zodiac".equals(selectionType)) {
                    settledZodiac = zodiacName;
                    settledZodiacButton = triggerButton;
                    highlightButtons(zodiacButtons, triggerButton);
                  } else {
                    settledElement = elementName;
                    settledElementButton = triggerButton;
                    highlightButtons(elementButtons, triggerButton);
                  }
                  // Only accepted bets are recorded, so repeatBet never replays a rejected amount.
                  recordBet(selectionType, zodiacName, elementName, betAmount);
                  statusView.setText("下注成功，等待大厅统一开奖");
                  speak("下注成功，等待大厅统一开奖");
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                  if (isFinishing() || isDestroyed()) return;
                  betInFlight = false;
                  statusView.setText("网络错误：" + t.getMessage());
                  speak("网络错误，下注失败");
                }
              });
      // The hall path ends here, so the direct-draw request below is never also sent.
      return;
    }

    betInFlight = true;
    JsonObject body = new JsonObject();
    body.addProperty("mode", selectionType);
    if (!"element".equals(selectionType)) body.addProperty("zodiac", zodiacName);
    if (!"zodiac".equals(selectionType)) body.addProperty("element", elementName);
    body.addProperty("bet", betAmount);
    body.addProperty("currency", coinType);

    // The status is shown before the request so the player sees progress while the draw runs.
    statusView.setText("摇奖中……");

    api.zodiacBet(token, body)
        .enqueue(
            new Callback<JsonObject>() {
              @Override
              public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject respBody = resp.body();
                if (respBody == null || !JsonUtils.isSuccess(respBody)) {
                  betInFlight = false;
                  String msg = JsonUtils.parseErrorMessage(respBody);
                  if (TextUtils.isEmpty(msg)) msg = "摇奖失败，请稍后再试";
                  statusView.setText(msg);
                  speak(msg);
                  return;
                }

                JsonObject detail = JsonUtils.getDataObject(respBody);
                // The bet is recorded as soon as the server reports success, before the result
                // fields are read.
                recordBet(selectionType, zodiacName, elementName, betAmount);
                String resultZodiac = JsonUtils.getStringField(detail, "result_zodiac");
                String resultElement = JsonUtils.getStringField(detail, "result_element");
                boolean isWin = JsonUtils.getBoolean(detail, "win");
                long payout = JsonUtils.getLong(detail, "payout");
                long balance = JsonUtils.getLong(detail, "balance");

                // 详细提示：生肖模式=对应生肖，五行模式=对应属性，如「恭喜你，本局开了猴，你压了猴，中了XXXX银两」
                String speechText =
                    buildResultMessage(
                        selectionType,
                        zodiacName,
                        elementName,
                        resultZodiac,
                        resultElement,
                        isWin,
                        betAmount,
                        payout);
                // Example: a losing bet of 100 with a balance of 900 shows the loss sentence, then
                // 当前银两：九百 formatted by toChineseNumber on the next line.
                String statusText =
                    speechText
                        + "\n当前"
                        + currencyLabel
                        + "："
                        + JsonUtils.toChineseNumber(balance);

                // betInFlight is not cleared here; it stays set until showResult runs after the
                // sound or straight away when sound is off.
                playResultSound(isWin, speechText, statusText);
              }

              @Override
              public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                betInFlight = false;
                statusView.setText("网络错误：" + t.getMessage());
                speak("网络错误，摇奖失败");
              }
            });
  }

  /** 按文字前缀查找选项按钮（忽略「已押 」「押 」前缀） */
  private Button findButtonByPrefix(List<Button> buttons, String prefix) {
    // A null or empty prefix returns null instead of matching every button through startsWith("").
    if (prefix == null || prefix.isEmpty()) return null;
    for (Button b : buttons) {
      String t = String.valueOf(b.getText());
      // Strips a leading 已押 followed by a space (3 chars) or 押 followed by a space (2 chars). A
      // button reading 猴 on its first line then matches the prefix 猴.
      if (t.startsWith("已押 ")) t = t.substring(3);
      else if (t.startsWith("押 ")) t = t.substring(2);
      if (t.startsWith(prefix)) return b;
    }
    return null;
  }

  /** 全部恢复正常色，仅选中项高亮 */
  private void highlightButtons(List<Button> buttons, Button selected) {
    // All buttons in the list are reset first; passing null leaves the whole group unhighlighted.
    for (Button b : buttons) b.setBackgroundColor(BTN_NORMAL);
    if (selected != null) {
      selected.setBackgroundColor(BTN_SELECTED);
    }
  }

  private void confirmBet(
      EditText betInput,
      AlertDialog dialog,
      String selectionType,
      String zodiacName,
      String elementName,
      Button selectedButton) {
    // Checks run in order: empty input, parse, the config minimum, the config maximum (if
    // positive), then the session limits (each only if positive). Any failure shows a toast and
    // keeps the dialog open.
    String input = betInput.getText().toString().trim();
    if (TextUtils.isEmpty(input)) {
      ToastUtil.showToast(this, "请输入下注金额");
      return;
    }
    long bet;
    try {
      bet = Long.parseLong(input);
    } catch (Exception e) {
      ToastUtil.showToast(this, "下注金额无效");
      return;
    }
    if (bet < minBet) {
      ToastUtil.showToast(this, "下注金额不能低于 " + minBet + " " + currencyLabel);
      return;
    }
    if (maxBet > 0 && bet > maxBet) {
      ToastUtil.showToast(this, "下注金额不能超过 " + maxBet + " " + currencyLabel);
      return;
    }
    // Example: with config limits 1 to 100000 and a session maximum of 5000, an input of 8000
    // passes the config checks and is rejected here.
    if (session != null) {
      long mn = session.getMinBet();
      long mx = session.getMaxBet();
      if (mn > 0 && bet < mn) {
        ToastUtil.showToast(this, "下注金额不能低于 " + mn + " " + currencyLabel);
        return;
      }
      if (mx > 0 && bet > mx) {
        ToastUtil.showToast(this, "下注金额不能超过 " + mx + " " + currencyLabel);
        return;
      }
    }
    pendingBet = bet;
    // The dialog is dismissed before placeBet so it is gone whether the request succeeds or fails.
    dialog.dismiss();
    placeBet(selectionType, zodiacName, elementName, bet, selectedButton);
  }

  private void onElementOptionClicked(String name, Button button, View v) {
    pickElement(name, button);
  }

  private void onRepeatElementClicked(View v) {
    repeatBet("element");
  }

  private void onZodiacOptionClicked(String name, Button button, View v) {
    pickZodiac(name, button);
  }

  private void onRepeatZodiacClicked(View v) {
    repeatBet("zodiac");
  }

  /**
   * Passed as a supplier to HallSession, so the session reads the label chosen in onCreate.
   */
  private String getCurrencyLabelText() {
    return currencyLabel;
  }

  private void onDualClicked(View v) {
    toggleDualMode();
  }

  private void onRecordsClicked(View v) {
    startActivity(new Intent(this, ZodiacRecordsActivity.class));
  }

  private void onMembersClicked(View v) {
    // The member list is requested for the current coin type only.
    MemberListLauncher.fetchRoomMembers(this, api, token, "api/bethall/zodiac/members?coin_type=" + coinType, "五行生肖大厅·房间人员");
  }

  private void showResultLater(String statusText, String speechText) {
    postOnUi(statusText, speechText);
  }

  /**
   * Always runs on the UI thread through postOnUi. Releases the bet guard and resets the picks and
   * dual mode in one step, so the next bet starts fresh.
   */
  private void showResult(String statusText, String speechText) {
    statusView.setText(statusText);
    betInFlight = false;
    clearSelections();
    speak(speechText);
  }

  /**
   * Each array replaces its list only when it is present in the response; entries whose name field
   * is empty are skipped. refreshButtons then rebuilds the grids.
   */
  private void loadConfig() {
    api.zodiacConfig(token)
        .enqueue(
            new Callback<JsonObject>() {
              @Override
              public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = r.body();
                if (b == null || !JsonUtils.isSuccess(b)) return;
                final JsonObject d = JsonUtils.getDataObject(b);
                zodiacMultiplier = JsonUtils.getIntOrDefault(d, "zodiac_multiplier", 10);
                elementMultiplier = JsonUtils.getIntOrDefault(d, "element_multiplier", 4);
                bothMultiplier = JsonUtils.getIntOrDefault(d, "both_multiplier", 50);
                // Only the integer 1 turns strict mode on; any other value or a missing field
                // turns it off.
                bothStrict = JsonUtils.getIntOrDefault(d, "both_strict", 0) == 1;
                minBet = JsonUtils.getLongOrDefault(d, "min_bet", 1L);
                maxBet = JsonUtils.getLongOrDefault(d, "max_bet", 100000L);
                JsonArray zodiacArr =
                    d.has("zodiac") && d.get("zodiac").isJsonArray()
                        ? d.getAsJsonArray("zodiac")
                        : null;
                JsonArray elementArr =
                    d.has("elements") && d.get("elements").isJsonArray()
                        ? d.getAsJsonArray("elements")
                        : null;
                // When the response has no zodiac array, the previous names and probabilities are
                // kept as they were.
                if (zodiacArr != null) {
                  zodiacNames.clear();
                  zodiacProbabilities.clear();
                  for (int i = 0; i < zodiacArr.size(); i++) {
                    JsonObject it = zodiacArr.get(i).getAsJsonObject();
                    String zodiac = JsonUtils.getStringField(it, "zodiac");
                    if (!zodiac.isEmpty()) {
                      zodiacNames.add(zodiac);
                      zodiacProbabilities.put(zodiac, parseProbability(it));
                    }
                  }
                }
                if (elementArr != null) {
                  elementNames.clear();
                  elementProbabilities.clear();
                  for (int i = 0; i < elementArr.size(); i++) {
                    JsonObject it = elementArr.get(i).getAsJsonObject();
                    String element = JsonUtils.getStringField(it, "element");
                    if (!element.isEmpty()) {
                      elementNames.add(element);
                      elementProbabilities.put(element, parseProbability(it));
                    }
                  }
                }
                ZodiacHallActivity.this.runOnUiThread(
                    () -> ZodiacHallActivity.this.refreshButtons());
              }

              @Override
              public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // refreshButtons is not called on failure, so on a first load the grids stay empty
                // and there is nothing to click.
                ToastUtil.showToast(ZodiacHallActivity.this, "配置加载失败");
              }
            });
  }

  /**
   * In hall mode this checks the round's settled element first and opens the dialog directly. In
   * dual mode it stores the pick and waits for the pair. Otherwise it highlights the button and
   * opens a single-element dialog.
   */
  private void pickElement(String e, Button b) {
    if (betInFlight) return;
    // In hall mode the local dual-mode picks are not used at all.
    if (session != null) {
      syncSettledState();
      if (settledElement != null) {
        String msg = "本局已压五行" + settledElement + "，一局只能压一个五行，等下一局再压";
        ToastUtil.showToast(this, msg);
        speak(msg);
        return;
      }
      showBetDialog("element", "", e, "押 " + e + "（" + elementMultiplier + "倍）", b);
      return;
    }
    if (dualMode) {
      selectedElement = e;
      selectedElementButton = b;
      // clearHighlights re-highlights whichever of the zodiac and element buttons are currently
      // selected, so a pair shows both.
      clearHighlights();
      speak("已选五行" + e);
      showDualPreview();
      return;
    }
    selectedElement = e;
    selectedElementButton = b;
    highlightButtons(elementButtons, b);
    showBetDialog("element", "", e, "押 " + e + "（" + elementMultiplier + "倍）", b);
  }

  /**
   * Mirrors pickElement for zodiac signs, including the hall-mode check for one zodiac per round.
   */
  private void pickZodiac(String z, Button b) {
    if (betInFlight) return;
    if (session != null) {
      syncSettledState();
      if (settledZodiac != null) {
        String msg = "本局已压生肖" + settledZodiac + "，一局只能压一个生肖，等下一局再压";
        ToastUtil.showToast(this, msg);
        speak(msg);
        return;
      }
      showBetDialog("zodiac", z, "", "押 " + z + "（" + zodiacMultiplier + "倍）", b);
      return;
    }
    if (dualMode) {
      selectedZodiac = z;
      selectedZodiacButton = b;
      clearHighlights();
      speak("已选生肖" + z);
      showDualPreview();
      return;
    }
    selectedZodiac = z;
    selectedZodiacButton = b;
    highlightButtons(zodiacButtons, b);
    showBetDialog("zodiac", z, "", "押 " + z + "（" + zodiacMultiplier + "倍）", b);
  }

  // === 工具方法 ===
  private String formatPercent(double probability) {
    // Input is a fraction: 0.0833 becomes "8.3%" and 1.0 becomes "100.0%".
    return String.format("%.1f%%", probability * 100);
  }

  private void playResultSound(boolean isWin, String speechText, String statusText) {
    int soundResId = isWin ? R.raw.bet_win : R.raw.bet_lose;
    // With bet sounds turned off, the result is shown at once; otherwise it is shown from the
    // playback callback after the sound.
    if (!Prefs.getBetSfxAudible(this)) {
      postOnUi(statusText, speechText);
      return;
    }
    SoundEffectPlayer.playSound(
        this, soundResId, () -> showResultLater(statusText, speechText));
  }

  private void speak(String text) {
    try {
      // Speech failures are swallowed so a text-to-speech problem cannot interrupt betting.
      TtsEngineManager.getInstance(this).speakQueued(text);
    } catch (Exception ignored) {
    }
  }

  /**
   * A missing, JSON-null or non-numeric probability becomes 0, which the button shows as 0.0%.
   */
  private double parseProbability(JsonObject item) {
    if (!item.has("probability") || item.get("probability").isJsonNull()) return 0;
    try {
      return item.get("probability").getAsDouble();
    } catch (Exception ignored) {
      return 0;
    }
  }

  private void recordBet(String mode, String zodiac, String element, long amount) {
    JsonObject b = new JsonObject();
    b.addProperty("mode", mode);
    // Empty names are left out, so repeatBet reads a missing field back as "".
    if (zodiac != null && !zodiac.isEmpty()) b.addProperty("zodiac", zodiac);
    if (element != null && !element.isEmpty()) b.addProperty("element", element);
    b.addProperty("amount", amount);
    lastBets.put(mode, b);
  }

  /**
   * Recolors both option groups from the current selections and tints the dual button to match
   * dualMode.
   */
  private void clearHighlights() {
    highlightButtons(zodiacButtons, selectedZodiacButton);
    highlightButtons(elementButtons, selectedElementButton);
    setButtonTint(dualButton, dualMode ? BTN_SELECTED : BTN_NORMAL);
  }

  private void repeatBet(String mode) {
    if (betInFlight) return;
    JsonObject last = lastBets.get(mode);
    if (last == null) {
      ToastUtil.showToast(this, "还没有上一局的下注记录，请先点选项下注");
      speak("还没有上一局的下注记录，请先点选项下注");
      return;
    }
    String zodiac =
        last.has("zodiac") && !last.get("zodiac").isJsonNull()
            ? last.get("zodiac").getAsString()
            : "";
    String element =
        last.has("element") && !last.get("element").isJsonNull()
            ? last.get("element").getAsString()
            : "";
    // A record without an amount, or with zero, is treated the same as having no record.
    long amount = last.has("amount") ? last.get("amount").getAsLong() : 0L;
    if (amount <= 0) {
      ToastUtil.showToast(this, "还没有上一局的下注记录，请先点选项下注");
      speak("还没有上一局的下注记录，请先点选项下注");
      return;
    }
    // Hall mode applies the same one-per-round rule as a fresh pick, checked against the latest
    // round state.
    if (session != null) {
      syncSettledState();
      if ("zodiac".equals(mode) && settledZodiac != null) {
        String msg = "本局已压生肖" + settledZodiac + "，一局只能压一个生肖，等下一局再压";
        ToastUtil.showToast(this, msg);
        speak(msg);
        return;
      }
      if ("element".equals(mode) && settledElement != null) {
        String msg = "本局已压五行" + settledElement + "，一局只能压一个五行，等下一局再压";
        ToastUtil.showToast(this, msg);
        speak(msg);
        return;
      }
    }
    speak("继续相同下注");
    // No trigger button is passed, so a successful repeated hall bet leaves the settled button
    // reference null and clears the group's highlight.
    placeBet(mode, zodiac, element, amount, null);
  }

  private void clearSelections() {
    selectedZodiac = null;
    selectedElement = null;
    selectedZodiacButton = null;
    selectedElementButton = null;
    dualMode = false;
    // In hall mode, highlights are left alone so buttons marked as settled for the round stay
    // visible.
    if (session == null) {
      highlightButtons(zodiacButtons, null);
      highlightButtons(elementButtons, null);
    }
    setButtonTint(dualButton, BTN_NORMAL);
  }

  private void postOnUi(String statusText, String speechText) {
    runOnUiThread(() -> showResult(statusText, speechText));
  }

  /**
   * Needs a non-null session, and is called only from the hall-mode branches of pickElement,
   * pickZodiac and repeatBet.
   */
  private void syncSettledState() {
    int rid = session.getRoundNo();
    // A new round number clears the settled picks and all highlights, so the player can bet again.
    if (rid != lastRoundId) {
      lastRoundId = rid;
      settledZodiac = null;
      settledElement = null;
      settledZodiacButton = null;
      settledElementButton = null;
      highlightButtons(zodiacButtons, null);
      highlightButtons(elementButtons, null);
    }
    // Once both settled picks are known for this round, the server list is not scanned again.
    if (settledZodiac != null && settledElement != null) return;
    // Scans the session's own bets, taking entries whose settled field is 0, and reads the pick
    // from each entry's detail object.
    JsonArray arr = session.getMyBets();
    for (int i = 0; i < arr.size(); i++) {
      JsonObject b = arr.get(i).getAsJsonObject();
      if (JsonUtils.getInt(b, "settled") != 0) continue;
      JsonObject detail = null;
      if (b.has("detail") && b.get("detail").isJsonObject()) {
        detail = b.getAsJsonObject("detail");
      }
      String mode = JsonUtils.getStringField(b, "mode");
      if ("zodiac".equals(mode) && detail != null) {
        String z = JsonUtils.getStringField(detail, "zodiac");
        if (!z.isEmpty()) {
          settledZodiac = z;
          // The button is located by its text prefix, because the server list holds names, not
          // views.
          settledZodiacButton = findButtonByPrefix(zodiacButtons, z);
          highlightButtons(zodiacButtons, settledZodiacButton);
        }
      } else if ("element".equals(mode) && detail != null) {
        String e = JsonUtils.getStringField(detail, "element");
        if (!e.isEmpty()) {
          settledElement = e;
          settledElementButton = findButtonByPrefix(elementButtons, e);
          highlightButtons(elementButtons, settledElementButton);
        }
      }
      // The method returns once both a zodiac and an element pick are known.
      if (settledZodiac != null && settledElement != null) return;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_zodiac_hall);
    // The token and api must be set before loadConfig and HallSession use them below.
    token = JsonUtils.buildAuthHeader(this);
    api = ApiClient.get().create(ApiService.class);
    if ("gold".equals(getIntent().getStringExtra("coin_type"))) {
      coinType = "gold";
      currencyLabel = "金币";
    }
    hallMode = getIntent().getBooleanExtra("hall", false);
    if (hallMode) {
      // The currency label is passed as a supplier rather than a fixed string.
      session =
          new HallSession(this, "zodiac", coinType, token, () -> getCurrencyLabelText());
    }

    statusView = findViewById(R.id.tv_status);
    zodiacGrid = findViewById(R.id.zodiac_grid);
    elementGrid = findViewById(R.id.element_grid);
    dualButton = findViewById(R.id.btn_dual);
    backButton = findViewById(R.id.btn_back);
    recordsButton = findViewById(R.id.btn_records);

    if (TextUtils.isEmpty(token)) ToastUtil.showToast(this, "未登录，请先登录");
    TtsEngineManager.getInstance(this);

    // Dual mode is not offered in hall mode; pickZodiac and pickElement ignore it there anyway.
    if (hallMode) dualButton.setVisibility(View.GONE);

    dualButton.setOnClickListener(this::onDualClicked);
    backButton.setOnClickListener(v -> finish());
    recordsButton.setOnClickListener(this::onRecordsClicked);
    findViewById(R.id.btn_chat)
        .setOnClickListener(
            v ->
                ChatLauncher.openRoomChat(
                    this, "bethall_zodiac", "五行生肖大厅·房间聊天"));
    findViewById(R.id.btn_members).setOnClickListener(this::onMembersClicked);

    // Runs after the grids are looked up, because its success path rebuilds them through
    // refreshButtons.
    loadConfig();
    KaixinApplication.logTrace("ZODIAC_CREATE");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stopping here also covers the case where onPause left the session running because chat was
    // open.
    if (session != null) session.stop();
    PresenceTracker.stop();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // When ChatLauncher.chatOpened is set, pausing keeps the session and speech running while the
    // room chat is in front.
    if (session != null && !ChatLauncher.chatOpened) {
      session.stop();
      TtsEngineManager.getInstance(this).stopSpeaking();
    }
    PresenceTracker.stop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // onResume also runs after onCreate, so this first start of the session happens here too.
    if (session != null) session.start();
    PresenceTracker.start(this, "bethall_zodiac");
  }
}
