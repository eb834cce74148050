/*
 * Offers feeding for a pet: it reads the backpack listing that the server returns, keeps only pet
 * food that is in stock, and shows a picker titled with the pet's name. Each choice in the picker
 * shows the item's quantity and how many minutes of satiety it gives. Picking one posts the pet id
 * and the food id to the ranch feed endpoint, using the held activity's API service and token.
 * FeedResultCallback handles the reply and refreshes the pets.
 */
package com.lanterel.app;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FeedCallback implements Callback<JsonObject> {
    final RanchPetActivity activity;
    final JsonObject pet;

    FeedCallback(RanchPetActivity activity, JsonObject pet) { this.activity = activity; this.pet = pet; }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // The response can arrive after the screen has closed, so nothing is shown on a finishing
        // or destroyed activity.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JsonObject body = response.body();
        // A null body, a non-success status and a data field that is not an array are all shown as
        // the same backpack load failure.
        if (body == null || !JsonUtils.isSuccess(body) || !body.has("data") || !body.get("data").isJsonArray()) {
            ToastUtil.showToast(activity, "背包加载失败");
            return;
        }
        JsonArray items = body.getAsJsonArray("data");
        List<JsonObject> foods = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            // Keeps only rows with item_type pet_food and a quantity above zero, so a food with
            // quantity 0 is hidden from the picker.
            if ("pet_food".equals(JsonUtils.getStringField(item, "item_type"))
                    && JsonUtils.getInt(item, "quantity") > 0) {
                foods.add(item);
            }
        }
        if (foods.isEmpty()) {
            ToastUtil.showToast(activity, "背包里没有狗粮，请先到道具商店购买");
            return;
        }
        // Labels line up index for index with foods, so which maps directly to an item; for
        // example "name  ×2 · 饱腹 30 分钟".
        String[] labels = new String[foods.size()];
        for (int i = 0; i < foods.size(); i++) {
            JsonObject item = foods.get(i);
            labels[i] = JsonUtils.getStringField(item, "name")
                    + "  ×" + JsonUtils.getInt(item, "quantity")
                    + " · 饱腹 " + JsonUtils.getInt(item, "satiety_minutes") + " 分钟";
        }
        new AlertDialog.Builder(activity)
                .setTitle("选择狗粮喂养「" + JsonUtils.getStringField(pet, "name") + "」")
                .setItems(labels, (d, which) -> onFoodChosen(foods, pet, d, which))
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }

    private void onFoodChosen(List<JsonObject> foods, JsonObject p, DialogInterface d, int which) {
        // Guards the index against the list before reading the item.
        if (which >= foods.size()) return;
        JsonObject item = foods.get(which);
        // Fall back to the inventory row id when no item id is present
        int foodId = JsonUtils.getInt(item, "item_id");
        // A zero item_id counts as absent, so any item whose item_id reads as 0 falls back to its
        // row id.
        if (foodId == 0) foodId = JsonUtils.getInt(item, "id");

        JsonObject body = new JsonObject();
        body.addProperty("pet_id", JsonUtils.getInt(p, "id"));
        body.addProperty("food_id", foodId);

        // FeedResultCallback receives this callback so it can reach the activity for the toast and
        // the reload.
        activity.getApiService().ranchFeedPet(activity.getToken(), body).enqueue(new FeedResultCallback(this));
    }
}
