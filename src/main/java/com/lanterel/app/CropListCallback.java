/*
 * Handles the crop-list response for batch planting. It turns each crop object in the returned
 * data array into a label showing the crop's name and seed price, then shows those labels in a
 * list dialog on the LandActivity. When a crop is picked, it checks the local seed stock and the
 * cached silver against the per-plot service fee, then asks for confirmation. Confirming posts one
 * batch-plant request whose result goes to PlantCallback, which refreshes the activity. The
 * activity and the empty-plot count are fixed at construction and used by every later step.
 */
package com.lanterel.app;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CropListCallback implements Callback<JsonObject> {
    final LandActivity activity;
    /**
     * Number of status-0 plots that confirmBatchPlant counted when the crop list was requested. It
     * is both the number of seeds required and the multiplier for the service fee.
     */
    final int emptySlots;

    CropListCallback(LandActivity activity, int emptySlots) {
        this.activity = activity;
        this.emptySlots = emptySlots;
    }

    @Override
    public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
        // A response can arrive after the screen has closed; returning here keeps toasts and
        // dialogs off a finishing or destroyed activity.
        if (activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        if (!r.isSuccessful() || r.body() == null) {
            ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(r));
            return;
        }
        JsonArray crops = JsonUtils.getDataArray(r.body());
        // 格式化作物选择列表（名称 + 种子价格）
        List<String> labels = new ArrayList<>();
        // Filled in the same order as labels, so the dialog's index maps straight back to the crop
        // object; non-object elements are skipped in both lists together.
        List<JsonObject> cropList = new ArrayList<>();
        if (crops != null) {
            for (JsonElement e : crops) {
                if (e.isJsonObject()) {
                    JsonObject crop = e.getAsJsonObject();
                    cropList.add(crop);
                    String seedPrice = JsonUtils.getInt(crop, "seed_price") + " 银两";
                    labels.add(JsonUtils.getStringField(crop, "name") + "（种子价 " + seedPrice + "）");
                }
            }
        }
        // An empty label list can come from a missing data array or from no object entries; either
        // way no dialog is shown.
        if (labels.isEmpty()) { ToastUtil.showToast(activity, "暂无可种作物"); return; }
        LandActivity.showListDialogFor(activity, "批量种植：选择作物（将种到所有空闲土地）",
            labels, (dialog, which) -> onCropPicked(cropList, emptySlots, dialog, which));
    }

    @Override
    public void onFailure(Call<JsonObject> c, Throwable t) {
        if (activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }

    private void onCropPicked(List<JsonObject> cropList, int count, DialogInterface dialog, int which) {
        // Guards the index before any list access.
        if (which >= cropList.size()) return;
        int cropId = JsonUtils.getInt(cropList.get(which), "id");
        JsonObject crop = cropList.get(which);
        String cropName = JsonUtils.getStringField(crop, "name");
        int seedPrice = JsonUtils.getInt(crop, "seed_price");
        int mySeed = JsonUtils.getInt(crop, "my_seed");
        // 本地预校验种子库存
        int shortfall = Math.max(0, count - mySeed);
        if (shortfall > 0) {
            ToastUtil.showToast(activity, "背包「" + cropName + "」种子不足：现有 " + mySeed + " 颗，需 " + count + " 颗，请先到种子商店购买");
            return;
        }
        // 构建确认文本：含服务费 + 银两预检查
        int perPlot = LandActivity.getBatchPlantCost(activity);
        // Fee per plot times plot count, e.g. 10 × 5 = 50; when batchPlantCost is 0 the fee text
        // and the silver check are both skipped.
        int totalCost = perPlot * count;
        String msg = "将种「" + cropName + "」到 " + count + " 块空闲土地（消耗背包种子 " + count + " 颗）";
        if (totalCost > 0) {
            msg += "，每块额外收取 " + perPlot + " 银两，共 " + totalCost + " 银两";
        }
        msg += "。确定吗？";
        // Uses the silver value cached at the last refresh, so the check reflects the balance as
        // of that refresh.
        if (totalCost > 0 && LandActivity.getSilver(activity) < totalCost) {
            ToastUtil.showToast(activity, "银两不足，批量种植服务费共需 " + totalCost + " 银两（当前 " + LandActivity.getSilver(activity) + "）");
            return;
        }
        new AlertDialog.Builder(activity).setTitle("批量种植")
            .setMessage(msg)
            .setPositiveButton("确定", (d, w) -> plantCrop(cropId, d, w))
            .setNegativeButton("取消", null).show();
    }

    private void plantCrop(int cropId, DialogInterface d, int w) {
        JsonObject req = new JsonObject();
        req.addProperty("crop_id", cropId);
        // The request names only the crop, not the plots, and sends auto_buy_seed as false, in
        // line with the seed check above that stops when seeds are short.
        req.addProperty("auto_buy_seed", false);
        LandActivity.getApi(activity).zonePost("api/" + LandActivity.getZone(activity) + "/batch-plant", LandActivity.getToken(activity), req).enqueue(new PlantCallback(this));
    }
}
