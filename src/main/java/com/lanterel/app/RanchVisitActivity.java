/*
 * Lists ranch visitors and lets the user open one visitor's farm, pick an animal, and then steal
 * its produce or pay to feed or clean it. A list click calls loadFarm, whose response builds an
 * animal dialog. A choice there opens showAnimalActionDialog, and onAnimalActionChosen routes the
 * picked action to stealFromAnimal or performHelpAction. itemLabels and players are filled
 * together, so a row position indexes the same visitor's JSON object. Each callback returns early
 * once the activity is finishing or destroyed, so it touches no UI after closing.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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

public class RanchVisitActivity extends AppCompatActivity {
    private ApiService api;
    private ListView listView;
    private TextView statusView;
    private final List<String> itemLabels = new ArrayList<>();
    /**
     * players.get(i) is the raw visitor object labelled by itemLabels.get(i); loadFarm reads
     * user_id from the clicked one.
     */
    private final List<JsonObject> players = new ArrayList<>();
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranch_list_page);
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        listView = findViewById(R.id.listView);
        statusView = findViewById(R.id.statusText);
        findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.ranch_list_item, itemLabels));
        listView.setOnItemClickListener(this::onItemClicked);
        // Without an auth token the activity closes before loading anything.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        loadVisitors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch onCreate and the following onResume both start a load; each response
        // clears and rebuilds both lists, so the last response to arrive decides what is shown.
        if (!token.isEmpty()) loadVisitors();
    }

    private void onBackClicked(View v) { finish(); }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // A click position beyond the current players list is ignored.
        if (position < players.size()) loadFarm(players.get(position));
    }

    private void loadVisitors() {
        api.ranchVisitors(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = resp.body();
                itemLabels.clear(); players.clear();
                if (res == null || !JsonUtils.isSuccess(res)) {
                    statusView.setText("加载失败：" + JsonUtils.parseErrorMessage(res));
                    statusView.setVisibility(View.VISIBLE);
                    ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged(); return;
                }
                JsonObject data = JsonUtils.getDataObject(res);
                // A missing or non-array players field yields an empty list and the no-visitors
                // message.
                JsonArray plist = data.has("players") && data.get("players").isJsonArray() ? data.getAsJsonArray("players") : new JsonArray();
                for (int i = 0; i < plist.size(); i++) {
                    JsonObject p = plist.get(i).getAsJsonObject();
                    players.add(p);
                    itemLabels.add(JsonUtils.getStringField(p, "username") + "（点击串门）");
                }
                if (players.isEmpty()) { statusView.setText("暂无访客"); statusView.setVisibility(View.VISIBLE); }
                else statusView.setVisibility(View.GONE);
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            }
            // Unlike a failed response, a network failure leaves the previous list in place and
            // only shows the error.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + t.getMessage());
                statusView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadFarm(JsonObject player) {
        // uid is read once and passed down through both dialogs, so every later action targets
        // this farm's owner.
        int uid = JsonUtils.getInt(player, "user_id");
        api.ranchVisit(token, uid).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = resp.body();
                if (res == null || !JsonUtils.isSuccess(res)) {
                    ToastUtil.showToast(RanchVisitActivity.this, JsonUtils.parseErrorMessage(res));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(res);
                String username = JsonUtils.getStringField(data, "username");
                JsonArray animals = data.has("animals") && data.get("animals").isJsonArray() ? data.getAsJsonArray("animals") : new JsonArray();
                // An empty farm ends with a toast and no dialog.
                if (animals.size() == 0) {
                    ToastUtil.showToast(RanchVisitActivity.this, username + " 的牧场是空的");
                    return;
                }
                List<String> labels = new ArrayList<>();
                for (int i = 0; i < animals.size(); i++) {
                    JsonObject a = animals.get(i).getAsJsonObject();
                    labels.add(JsonUtils.getStringField(a, "emoji") + " " + JsonUtils.getStringField(a, "name")
                            + "（饥饿" + JsonUtils.getInt(a, "hunger") + " 清洁" + JsonUtils.getInt(a, "clean") + "）");
                }
                // The tapped row index picks the animal at the same index in animals, because
                // labels were built in that order.
                DialogHelper.createFocusedDialog(
                    new AlertDialog.Builder(RanchVisitActivity.this)
                        .setTitle(username + " 的牧场")
                        .setItems(labels.toArray(new String[0]), (d, which) -> showAnimalActionDialog(animals.get(which).getAsJsonObject(), uid))
                        .setNegativeButton("取消", null));
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RanchVisitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void showAnimalActionDialog(JsonObject animal, int userId) {
        // Item order is fixed as steal, feed, clean (indexes 0, 1, 2), and onAnimalActionChosen
        // depends on it; the feed and clean rows show the animal's feed_cost and clean_cost.
        String[] items = new String[]{
                "偷取产出物",
                "帮投喂（" + JsonUtils.getInt(animal, "feed_cost") + "两）",
                "帮打扫（" + JsonUtils.getInt(animal, "clean_cost") + "两）"
        };
        DialogHelper.createFocusedDialog(
            new AlertDialog.Builder(this)
                .setTitle(JsonUtils.getStringField(animal, "emoji") + " " + JsonUtils.getStringField(animal, "name"))
                .setItems(items, (d, which) -> onAnimalActionChosen(animal, userId, d, which))
                .setNegativeButton("取消", null));
    }

    private void onAnimalActionChosen(JsonObject animal, int userId, DialogInterface dialog, int which) {
        // Any index other than 0 or 1 falls through to clean.
        if (which == 0) {
            stealFromAnimal(animal, userId);
        } else if (which == 1) {
            performHelpAction("feed", animal, userId);
        } else {
            performHelpAction("clean", animal, userId);
        }
    }

    private void stealFromAnimal(JsonObject animal, int userId) {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", userId);
        // 优先使用 pa_id，为 0 时退回 id
        body.addProperty("animal_id", JsonUtils.getInt(animal, JsonUtils.getInt(animal, "pa_id") == 0 ? "id" : "pa_id"));
        api.ranchSteal(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = resp.body();
                if (res != null) JsonUtils.isSuccess(res);
                // Success and failure share this one toast, whose text comes from
                // parseErrorMessage(res) even when res is null.
                ToastUtil.showToast(RanchVisitActivity.this, JsonUtils.parseErrorMessage(res));
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RanchVisitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void performHelpAction(String action, JsonObject animal, int userId) {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", userId);
        // 优先使用 pa_id，为 0 时退回 id
        body.addProperty("animal_id", JsonUtils.getInt(animal, JsonUtils.getInt(animal, "pa_id") != 0 ? "pa_id" : "id"));
        // Any action other than "feed" goes to the clean endpoint, and both endpoints get the same
        // body shape.
        Call<JsonObject> callApi = "feed".equals(action) ? api.ranchHelpFeed(token, body) : api.ranchHelpClean(token, body);
        callApi.enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = resp.body();
                if (res != null) JsonUtils.isSuccess(res);
                ToastUtil.showToast(RanchVisitActivity.this, JsonUtils.parseErrorMessage(res));
            }
            // A network failure shows the exception message in a toast and leaves the dialogs and
            // list unchanged.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RanchVisitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }
}
