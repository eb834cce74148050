/*
 * Runs the flow for giving unopened chests to another user. startGift checks the login token and
 * target, then fetches the giftable list. A non-empty list goes through showChestList to a
 * selection dialog. Picking an entry opens a confirmation dialog with a quantity field, and
 * confirming posts the gift. Every step is driven by an asynchronous callback or a dialog click,
 * so the same context, token, scene and target are passed down the chain. A successful gift stamps
 * a six-second cooldown into GiftSuppression.lastGiftCooldownUntil.
 */
package com.lanterel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.InputType;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** 宝箱赠送相关逻辑。 */
public class ChestGiftHelper {

  // 流程：读取可赠送的宝箱 → 选一个 → 输入数量 → 赠送。
  static void showChestList(final Context ctx, final ApiService api, final String userToken, final String scene, final int targetRef, final String targetName, final List<JsonObject> boxes) {
    // Within this class, startGift only reaches this call after it has rejected an empty list.
    showChestChoice(ctx, api, userToken, scene, targetRef, targetName, boxes);
  }

  /**
   * 选定宝箱后二次确认，同时让用户输入赠送数量。
   * 数量上限 = 用户拥有且与选中箱子「名字 + 币种 + 固定金额 + 浮动比例」完全相同的箱子数。
   */
  private static void showGiftConfirm(final Context ctx, final ApiService api, final String userToken,
                                      final String scene, final int targetRef, final String targetName, final JsonObject box, final List<JsonObject> allBoxes) {
    final int boxId = JsonUtils.getInt(box, "id");
    final String name = JsonUtils.getStringField(box, "name");
    // The fallback label is for display only; countMatchingChests still compares the raw, possibly
    // empty name.
    final String boxName = name.isEmpty() ? "宝箱盲盒" : name;
    final String coinName = JsonUtils.getStringField(box, "coin_name");
    final long amount = JsonUtils.getLongOrDefault(box, "amount", 0L);
    // 浮动说明：只展示后端返回的范围
    final int floatPct = JsonUtils.getInt(box, "float_percent");
    final String rangeDesc;
    if (floatPct > 0) {
      // When the server omits a bound it falls back to the fixed amount, so a missing range shows
      // as amount to amount.
      final long lo = JsonUtils.getLongOrDefault(box, "range_low", amount);
      final long hi = JsonUtils.getLongOrDefault(box, "range_high", amount);
      rangeDesc = "，开箱金额在 " + JsonUtils.toChineseNumber(lo) + " 到 " + JsonUtils.toChineseNumber(hi) + " 之间随机（浮动上下百分之" + floatPct + "）";
    } else {
      rangeDesc = "";
    }
    // 同款占有数 = 与选中箱子完全相同的箱子数，即最多一次能赠送的数量
    final int sameCount = countMatchingChests(allBoxes, box);
    // The chosen box is itself an entry of allBoxes, so the count is normally at least 1. The
    // floor keeps the 1 ~ maxQty hint and the clamp valid regardless.
    final int maxQty = Math.max(1, sameCount);

    final android.widget.LinearLayout qtyContainer = new android.widget.LinearLayout(ctx);
    qtyContainer.setOrientation(android.widget.LinearLayout.VERTICAL);
    qtyContainer.setPadding(40, 8, 40, 0);
    final EditText qtyInput = new EditText(ctx);
    qtyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    qtyInput.setText("1");
    qtyInput.setHint("1 ~ " + maxQty);
    qtyInput.setTextSize(16); qtyInput.setTextColor(0xFFFFFFFF); qtyInput.setBackgroundColor(0xFF15111F);
    // The cursor sits after the prefilled "1", so typing a digit appends to it; e.g. typing 2
    // gives 12 unless the user deletes first.
    moveCursorToEnd(qtyInput);
    // 获焦/点击时强制光标归位到末尾
    qtyInput.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) moveCursorToEnd(qtyInput); });
    qtyInput.setOnClickListener(v -> moveCursorToEnd(qtyInput));
    qtyContainer.addView(qtyInput);

    final String message = "把「" + boxName + "」（" + coinName + " " + amount + rangeDesc + "）赠送给 " + targetName + "。\n"
        + "这个宝箱盲盒你共有 " + maxQty + " 个，可一次送多个（输入数量，1 ~ " + maxQty + "）。\n"
        + "赠送后就归对方所有，由对方在宝物仓库里开启，你不能撤回。";
    final AlertDialog confirmDialog = new AlertDialog.Builder(ctx)
        .setTitle("赠送宝箱盲盒")
        .setMessage(message)
        .setView(qtyContainer)
        .setPositiveButton("赠送", (d, w) -> {
          // Empty, non-numeric or int-overflowing input falls back to 1, and the result is clamped
          // into 1..maxQty. For example, 0 sends 1, and 50 with maxQty 3 sends 3.
          int qty = 1;
          try { qty = Integer.parseInt(qtyInput.getText().toString().trim()); } catch (Exception ignored) {}
          if (qty < 1) qty = 1;
          if (qty > maxQty) qty = maxQty;
          giveChest(ctx, api, userToken, scene, targetRef, boxId, qty);
        })
        .setNegativeButton("取消", null)
        .create();
    // Focus starts on Cancel so an irreversible gift needs a deliberate tap. The
    // accessibility-focused event makes screen readers land there too.
    confirmDialog.setOnShowListener(dlg -> {
      try { confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus(); confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED); } catch (Throwable ignored) {}
    });
    confirmDialog.show();
  }

  /** 统计用户持有的盲盒里与所选箱子「名字 + 币种 + 固定金额 + 浮动比例」完全相同的箱子数（= 最多一次能送的数量） */
  private static int countMatchingChests(List<JsonObject> boxes, JsonObject box) {
    String name = JsonUtils.getStringField(box, "name");
    String coin = JsonUtils.getStringField(box, "coin_name");
    long amount = JsonUtils.getLongOrDefault(box, "amount", 0L);
    int floatPct = JsonUtils.getInt(box, "float_percent");
    int count = 0;
    // All four fields must be equal, and id is not compared. Distinct chests with identical
    // attributes therefore all count toward one batch.
    for (JsonObject b : boxes) {
      if (JsonUtils.getStringField(b, "name").equals(name)
          && JsonUtils.getStringField(b, "coin_name").equals(coin)
          && JsonUtils.getLongOrDefault(b, "amount", 0L) == amount
          && JsonUtils.getInt(b, "float_percent") == floatPct) {
        count++;
      }
    }
    return count;
  }

  private static void giveChest(final Context ctx, final ApiService api, final String userToken, final String scene, final int targetRef,
                                final int boxId, final int quantity) {
    // The progress dialog cannot be cancelled, which blocks further taps until a callback
    // dismisses it; both callbacks dismiss it first.
    final ProgressDialog pd = ProgressDialog.show(ctx, "赠送中", "正在赠送宝箱盲盒...", true, false);
    com.google.gson.JsonObject body = new com.google.gson.JsonObject();
    body.addProperty("chest_id", boxId);
    body.addProperty("target_ref", targetRef);
    body.addProperty("scene", scene);
    // count is the already clamped quantity from the confirm dialog, sent alongside the single
    // chosen chest id.
    body.addProperty("count", quantity);
    api.chestGive(userToken, body).enqueue(new Callback<JsonObject>() {
      @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
        pd.dismiss();
        JsonObject res = r.body();
        // The server's message is shown on success and failure alike; an empty one is replaced by
        // a generic completion text.
        String msg = JsonUtils.parseErrorMessage(res);
        if (msg == null || msg.isEmpty()) msg = "赠送完成";
        ToastUtil.showToast(ctx, msg);
        // The 6-second cooldown is set only on success and is stored in GiftSuppression.
        if (res != null && JsonUtils.isSuccess(res)) GiftSuppression.lastGiftCooldownUntil = System.currentTimeMillis() + 6000;
      }
      @Override public void onFailure(Call<JsonObject> call, Throwable t) {
        pd.dismiss(); ToastUtil.showToast(ctx, "网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
      }
    });
  }


  /** 强制光标归位到文本末尾：立即设置一次，并在下一帧再设置一次 */
  private static void moveCursorToEnd(final EditText et) {
    // The second call is posted to run after the current queue work, such as the focus or touch
    // handling that can move the cursor again.
    try { et.setSelection(et.getText().length()); } catch (Throwable ignored) {}
    et.post(() -> { try { et.setSelection(et.getText().length()); } catch (Throwable ignored) {} });
  }

  // 赠送入口：先读取你拥有的可赠送宝箱，再进入选择列表。
  public static void startGift(final Context ctx, final ApiService api, final String userToken,
                               final String scene, final int targetRef, final String targetName) {
    // Both guards run before any network call, and targetRef must be positive.
    if (userToken == null || userToken.isEmpty()) { ToastUtil.showToast(ctx, "请先登录"); return; }
    if (targetRef <= 0) { ToastUtil.showToast(ctx, "未能识别赠送对象，请重试"); return; }
    // An empty target name is replaced by a generic label in every later dialog.
    final String tn = (targetName == null || targetName.isEmpty()) ? "对方" : targetName;
    final ProgressDialog pd = ProgressDialog.show(ctx, "准备赠送", "正在读取可赠送的宝箱盲盒...", true, false);
    api.chestGiftable(userToken).enqueue(new Callback<JsonObject>() {
      @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
        pd.dismiss();
        JsonObject res = r.body();
        // A missing body or a non-success code ends the flow with the server's error text; no list
        // is shown.
        if (res == null || !JsonUtils.isSuccess(res)) {
          ToastUtil.showToast(ctx, "读取宝箱盲盒失败：" + JsonUtils.parseErrorMessage(res)); return;
        }
        JsonObject data = JsonUtils.getDataObject(res);
        List<JsonObject> boxes = new ArrayList<>();
        if (data != null && data.has("list") && data.get("list").isJsonArray()) {
          JsonArray arr = data.getAsJsonArray("list");
          // Entries that are not JSON objects are dropped. The list keeps server order, which also
          // becomes the order of the choice dialog.
          for (int i = 0; i < arr.size(); i++) if (arr.get(i).isJsonObject()) boxes.add(arr.get(i).getAsJsonObject());
        }
        if (boxes.isEmpty()) { ToastUtil.showToast(ctx, "你没有可赠送的宝箱盲盒（只有未开启的才能赠送）"); return; }
        showChestList(ctx, api, userToken, scene, targetRef, tn, boxes);
      }
      @Override public void onFailure(Call<JsonObject> call, Throwable t) {
        pd.dismiss(); ToastUtil.showToast(ctx, "网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
      }
    });
  }

  private static void showChestChoice(final Context ctx, final ApiService api, final String userToken,
                                      final String scene, final int targetRef, final String targetName, final List<JsonObject> boxes) {
    // Labels are index-aligned with boxes, so the clicked position maps straight back to the same
    // JsonObject.
    String[] items = new String[boxes.size()];
    for (int i = 0; i < boxes.size(); i++) {
      JsonObject b = boxes.get(i);
      String nm = JsonUtils.getStringField(b, "name"); if (nm.isEmpty()) nm = "宝箱盲盒";
      String src = JsonUtils.getStringField(b, "source_text");
      // The default coin label affects only this list text; the confirm dialog and the match count
      // use the raw value.
      String cn = JsonUtils.getStringField(b, "coin_name"); if (cn.isEmpty()) cn = "银两";
      long amt = JsonUtils.getLongOrDefault(b, "amount", 0L); String amtStr = JsonUtils.toChineseNumber(amt);
      String floatStr = "";
      int pct = JsonUtils.getInt(b, "float_percent");
      if (pct > 0) {
        long lo = JsonUtils.getLongOrDefault(b, "range_low", amt);
        long hi = JsonUtils.getLongOrDefault(b, "range_high", amt);
        floatStr = "，开箱 " + JsonUtils.toChineseNumber(lo) + " 到 " + JsonUtils.toChineseNumber(hi) + " 之间随机";
      }
      items[i] = nm + "，" + (src.isEmpty() ? "官方赠送" : src) + "，" + cn + " " + amtStr + floatStr;
    }
    new AlertDialog.Builder(ctx)
        .setTitle("赠送「" + targetName + "」：选择宝箱盲盒")
        .setItems(items, (d, which) -> showGiftConfirm(ctx, api, userToken, scene, targetRef, targetName, boxes.get(which), boxes))
        .setNegativeButton("取消", null)
        .show();
  }
}
