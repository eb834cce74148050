package com.lanterel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 赠送弹窗：读取可赠送礼物 → 选择礼物 → 输入数量 → 发送。
 */
public class GiftSuppression {

    /**
     * Scene keys compared with equals() against the caller's scene; any other value gets the
     * generic title and skips the backpack list.
     */
    private static final String SCENE_COUPLE = "couple";
    private static final String SCENE_RANK = "rank";
    private static final String SCENE_STAGE = "stage";
    private static final String SCENE_CHAT = "chat";

    /** 商城礼物赠送成功后的冷却截止时间（ms）。 */
    public static volatile long lastGiftCooldownUntil = 0L;

    /** 入口：load 可送礼物 → 弹下拉列表。 */
    public static void loadGiftable(Context context, ApiService api, String token, String scene, int zoneId, String targetName) {
        // A null or empty token stops here before any dialog or request.
        if (token == null || token.isEmpty()) { ToastUtil.showToast(context, "请先登录"); return; }
        final String sceneTitle = sceneTitle(scene);
        // 情侣场景固定称呼"伴侣"；其它场景没有名字时称"对方"
        final String receiverName = SCENE_COUPLE.equals(scene) ? "伴侣" : ((targetName == null || targetName.isEmpty()) ? "对方" : targetName);
        // Indeterminate and not cancelable, so both callbacks must dismiss it.
        final ProgressDialog loading = ProgressDialog.show(context, "准备赠送", "正在读取礼物...", true, false);
        api.giftGiftable(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                loading.dismiss();
                JsonObject body = response.body();
                // A null body covers HTTP errors and unparsable replies, so both report through
                // parseErrorMessage.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(context, "读取礼物失败：" + JsonUtils.parseErrorMessage(body)); return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                JsonArray list = (data != null && data.has("list") && data.get("list").isJsonArray())
                        ? data.getAsJsonArray("list") : new JsonArray();
                JsonArray catalog = (data != null && data.has("catalog") && data.get("catalog").isJsonArray())
                        ? data.getAsJsonArray("catalog") : new JsonArray();
                // 可赠送列表：
                //   - couple（情侣）：先列出背包中 count >= 10 的物品
                //   - 所有场景：再列出全部商城礼物（catalog）
                List<JsonObject> items = new ArrayList<>();
                // Backpack entries are offered only in the couple scene. The count >= 10 filter
                // guarantees a later lower bound of 10 never exceeds what is held.
                if (SCENE_COUPLE.equals(scene)) {
                    for (int i = 0; i < list.size(); i++) {
                        JsonObject it = list.get(i).getAsJsonObject();
                        // The "__kind" tag is written into the response object itself. Every item
                        // passed on must carry it, because the later getAsString() calls read it
                        // without a presence check.
                        if (JsonUtils.getInt(it, "count") >= 10) { it.addProperty("__kind", "product"); items.add(it); }
                    }
                }
                // Catalog entries are appended after backpack entries, so in the couple scene
                // backpack items always come first in the list.
                for (int i = 0; i < catalog.size(); i++) { JsonObject it = catalog.get(i).getAsJsonObject(); it.addProperty("__kind", "catalog"); items.add(it); }
                // Both arrays may be missing or empty, so an empty list ends the flow with a
                // scene-specific hint.
                if (items.isEmpty()) {
                    ToastUtil.showToast(context, SCENE_COUPLE.equals(scene) ? "暂无可赠送内容：背包需持有 ≥10 个加工品，或商城礼物列表为空。" : "商城礼物列表为空，暂无可赠送的礼物。");
                    return;
                }
                openGiftList(context, api, token, scene, zoneId, sceneTitle, receiverName, items);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                loading.dismiss(); ToastUtil.showToast(context, "网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }
        });
    }

    private static String sceneTitle(String scene) {
        if (SCENE_COUPLE.equals(scene)) return "情侣赠送";
        if (SCENE_RANK.equals(scene)) return "风云榜打赏";
        if (SCENE_STAGE.equals(scene)) return "舞台打赏";
        if (SCENE_CHAT.equals(scene)) return "聊天赠送";
        return "赠送";
    }

    private static void openGiftList(final Context context, final ApiService api, final String token, final String scene, final int zoneId, final String sceneTitle, final String receiverName, final List<JsonObject> items) {
        final String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            JsonObject it = items.get(i);
            // The tag set in loadGiftable decides the label format. Anything not "catalog" is
            // treated as a backpack item.
            if ("catalog".equals(it.get("__kind").getAsString())) {
                final String cur = JsonUtils.getStringField(it, "currency");
                final long price = JsonUtils.getLong(it, "price");
                final String broadcast = JsonUtils.getInt(it, "broadcast") == 1 ? "·全服广播" : "";
                names[i] = "【礼物】" + JsonUtils.getStringField(it, "name") + "（" + currencyName(cur) + price + "）" + broadcast;
            } else {
                names[i] = "【背包】" + JsonUtils.getStringField(it, "item_name") + " ×" + JsonUtils.getInt(it, "count");
            }
        }
        new AlertDialog.Builder(context)
                .setTitle("赠送「" + receiverName + "」：选择礼物")
                .setItems(names, new DialogInterface.OnClickListener() {
                    // `which` indexes items directly because names was built in the same order.
                    @Override public void onClick(DialogInterface d, int which) { openQuantityDialog(context, api, token, scene, zoneId, sceneTitle, receiverName, items.get(which)); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void openQuantityDialog(final Context context, final ApiService api, final String token, final String scene, final int zoneId, final String sceneTitle, final String receiverName, final JsonObject item) {
        final boolean isCatalog = "catalog".equals(item.get("__kind").getAsString());
        final String name = JsonUtils.getStringField(item, isCatalog ? "name" : "item_name");
        // Catalog gifts have no held count; 0 is never used for them because their bounds are
        // fixed.
        final int itemCount = isCatalog ? 0 : JsonUtils.getInt(item, "count");
        final int itemId = JsonUtils.getInt(item, isCatalog ? "gift_id" : "item_id");
        final String currency = isCatalog ? JsonUtils.getStringField(item, "currency") : "";
        final long price = isCatalog ? JsonUtils.getLong(item, "price") : 0L;
        // 背包礼物按名称映射 effect；catalog 用自身 sound/broadcast
        final String effectName = isCatalog ? JsonUtils.getStringField(item, "sound") : effectNameFor(name);
        final int broadcast = isCatalog ? JsonUtils.getInt(item, "broadcast") : 0;

        final EditText edt = new EditText(context);
        edt.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The prefilled value equals the lower bound of the range enforced on submit.
        edt.setText(isCatalog ? "1" : "10");
        edt.setHint(isCatalog ? "1 ~ 99" : "10 ~ " + itemCount);
        edt.setMinEms(4); edt.setTextSize(16); edt.setTextColor(0xFFFFFFFF); edt.setBackgroundColor(0xFF15111F);
        LinearLayout input = new LinearLayout(context);
        input.setOrientation(LinearLayout.VERTICAL); input.setPadding(40, 8, 40, 0); input.addView(edt);

        final String msg = isCatalog
                ? "「" + name + "」为商城礼物，单价 " + price + " " + currencyName(currency) + "。本次赠送 1 ~ 99 个，按数量 × 单价扣" + currencyName(currency) + "，无佣金。"
                : "每赠送 10 个，系统收取 1 个佣金（送 10 到账 9，送 100 到账 90）。\n你持有 " + itemCount + " 个「" + name + "」，本次可赠送 10 ~ " + itemCount + " 个。";
        new AlertDialog.Builder(context)
                .setTitle("赠送数量（给 " + receiverName + "）")
                .setMessage(msg)
                .setView(input)
                .setPositiveButton("赠送", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // An empty or non-numeric entry falls back to the lower bound.
                        int qty = isCatalog ? 1 : 10;
                        try { qty = Integer.parseInt(edt.getText().toString().trim()); } catch (Exception ignored) {}
                        // The lower bound is applied before the upper bound. For backpack items
                        // itemCount is at least 10, so e.g. entering 5 with 30 held sends 10, and
                        // entering 50 sends 30.
                        if (isCatalog) { if (qty < 1) qty = 1; if (qty > 99) qty = 99; }
                        else { if (qty < 10) qty = 10; if (qty > itemCount) qty = itemCount; }
                        postGiftSend(context, api, token, scene, zoneId, itemId, name, qty, receiverName, isCatalog, currency, price, effectName, broadcast);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void postGiftSend(final Context context, final ApiService api, final String token, final String scene, final int zoneId, final int itemId, final String name, final int count, final String receiverName, boolean isCatalog, String currency, long price, String effectName, int broadcast) {
        final ProgressDialog loading = ProgressDialog.show(context, "赠送中", "正在赠送...", true, false);
        JsonObject body = new JsonObject();
        body.addProperty("scene", scene);
        // The id key depends on the source: catalog_gift_id for shop gifts, item_id for backpack
        // items.
        if (isCatalog) body.addProperty("catalog_gift_id", itemId); else body.addProperty("item_id", itemId);
        body.addProperty("count", count);
        // A zoneId of 0 or below omits target_ref entirely.
        if (zoneId > 0) body.addProperty("target_ref", zoneId);   // 仅在有目标时传 target_ref
        api.giftSend(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                loading.dismiss();
                JsonObject b = response.body();
                // The server's message is shown even on success; the fixed text is used only when
                // there is none.
                String msg = JsonUtils.parseErrorMessage(b);
                if (msg == null || msg.isEmpty()) msg = "赠送完成";
                ToastUtil.showToast(context, msg);
                // 商城礼物赠送成功后记录 6 秒冷却
                if (b != null && JsonUtils.isSuccess(b) && isCatalog) lastGiftCooldownUntil = System.currentTimeMillis() + 6000L;
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { loading.dismiss(); ToastUtil.showToast(context, "网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage())); }
        });
    }

    /** 币种名：gold=金币，其余=银两。 */
    private static String currencyName(String currency) { return "gold".equals(currency) ? "金币" : "银两"; }

    /** 背包礼物按名称映射特效名：含"花"为 gift_flower，其余为 gift_jelly。 */
    private static String effectNameFor(String name) { return (name != null && name.contains("花")) ? "gift_flower" : "gift_jelly"; }
}
