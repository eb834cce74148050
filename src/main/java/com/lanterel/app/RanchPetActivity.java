/*
 * Lists the user's ranch guard dogs, fetched from the ranch pets endpoint into a JSON array and
 * rendered as one text row per dog. Each row shows the dog's hunger or sickness, its defense, its
 * trigger and penalty percentages and its remaining fed time. Tapping a row that stands for a real
 * dog records selectedIndex and opens an action menu. Feeding and curing first fetch the backpack
 * and hand the result to FeedCallback or CureCallback, while releasing posts directly. Every
 * action that gets a response ends in loadPets, which rebuilds the rows. The token is read once at
 * creation, and an empty token closes the screen before any load.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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

public class RanchPetActivity extends AppCompatActivity {

    private ApiService apiService;
    private String token;
    private TextView hintView;
    private ListView petList;
    /**
     * Backs the adapter and also holds placeholder rows such as the loading or empty text, so its
     * size does not always match pets.
     */
    private final List<String> listItems = new ArrayList<>();
    /**
     * Replaced as a whole on each successful load; it starts empty, so taps before the first load
     * do nothing.
     */
    private JsonArray pets = new JsonArray();
    /**
     * Stays -1 until a real row is tapped; onResume uses it to restore focus.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranch_pet);

        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        TextView title = findViewById(R.id.title_text);
        if (title != null) {
            title.setText("守护犬");
        }

        hintView = findViewById(R.id.text_hint);
        hintView.setText("牧场守护犬：防止别人偷你的产出物。饿了就完全不看门（防御归零，别人来偷不会被抓），生病防御只剩一点点且不会自己好（要买宠物药）。购买新守护犬请到「家园商店 → 购买宠物」");

        petList = findViewById(R.id.list_pets);
        findViewById(R.id.back_icon).setOnClickListener(this::onBackClicked);

        // Each getView call rebinds the click listener, so the position it captures always matches
        // the row currently shown.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_small_p2, listItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Only rows that stand for a real pet open the action menu
                v.setOnClickListener(view -> {
                    // While pets is empty, the row at position 0 is placeholder text, and this
                    // check ignores taps on it.
                    if (pets.size() == 0 || position < 0 || position >= pets.size()) return;
                    selectedIndex = position;
                    showPetActions();
                });
                return v;
            }
        };
        petList.setAdapter(adapter);

        // The adapter is set before this check; with no token the screen finishes and no request
        // is sent.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        loadPets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the first showing loads twice, and each return to
        // this screen refreshes the list.
        if (!token.isEmpty()) loadPets();
        // Restore focus to the last tapped row
        if (selectedIndex >= 0) AccessibilityFocusHelper.focusListItem(petList, selectedIndex);
    }

    ApiService getApiService() {
        return apiService;
    }

    String getToken() {
        return token;
    }

    private void onBackClicked(View v) { finish(); }

    /**
     * Shows a single loading row at once, then replaces every row when the response or failure
     * arrives.
     */
    void loadPets() {
        listItems.clear();
        listItems.add("加载中...");
        ((ArrayAdapter<?>) petList.getAdapter()).notifyDataSetChanged();

        apiService.ranchMyPets(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                listItems.clear();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject payload = JsonUtils.getDataObject(body);
                    // A missing or non-array pets field is treated as having no dogs.
                    pets = payload.has("pets") && payload.get("pets").isJsonArray()
                            ? payload.getAsJsonArray("pets") : new JsonArray();
                    if (pets.size() == 0) {
                        listItems.add("你还没有牧场守护犬，去「家园商店 → 购买宠物」购买");
                    } else {
                        for (int i = 0; i < pets.size(); i++) {
                            JsonObject p = pets.get(i).getAsJsonObject();
                            boolean hungry = JsonUtils.getBoolean(p, "hungry");
                            boolean sick = JsonUtils.getBoolean(p, "sick");
                            int defense = JsonUtils.getInt(p, "effective_defense");
                            String status;
                            // Hunger is checked before sickness, so a hungry dog never shows its
                            // defense figure.
                            if (hungry) {
                                status = sick
                                        ? "（又饿又病，现在完全不看门，请先喂食再买宠物药治疗）"
                                        : "（已经饿了，现在完全不看门，别人来偷不会被抓，请马上喂食）";
                            } else if (sick) {
                                status = "（生病中，防偷概率只剩 " + defense + "%，不会自己好，请买宠物药治疗 · 保护剩 "
                                        + formatFedRemaining(JsonUtils.getInt(p, "fed_remaining")) + "）";
                            } else {
                                status = "（正在看门，防偷概率 " + defense + "% · 保护剩 "
                                        + formatFedRemaining(JsonUtils.getInt(p, "fed_remaining")) + "）";
                            }
                            listItems.add(JsonUtils.getStringField(p, "name") + status + "\n    触发概率 "
                                    + JsonUtils.getInt(p, "trigger_prob") + "% · 罚款 "
                                    + JsonUtils.getInt(p, "penalty_pct") + "%\n    点击喂养/治疗/放养");
                        }
                    }
                    ((ArrayAdapter<?>) petList.getAdapter()).notifyDataSetChanged();
                } else {
                    // A null or non-success body becomes a single failure row, and pets keeps
                    // whatever it held before.
                    listItems.add("加载失败：" + JsonUtils.parseErrorMessage(body));
                    ((ArrayAdapter<?>) petList.getAdapter()).notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                listItems.clear();
                listItems.add("网络错误：" + t.getMessage());
                ((ArrayAdapter<?>) petList.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Formats minutes as hours and minutes, for example 135 gives "2小时15分钟", 45 gives "45分钟" and
     * 60 gives "1小时0分钟"; zero or negative values give "即将结束".
     */
    private String formatFedRemaining(int minutes) {
        if (minutes <= 0) return "即将结束";
        int h = minutes / 60;
        int m = minutes % 60;
        if (h > 0) return h + "小时" + m + "分钟";
        return m + "分钟";
    }

    private void showPetActions() {
        // Menu index 0 feeds, 1 cures, and any other index opens the release confirmation.
        String[] options = new String[]{"喂养（用背包狗粮）", "治疗（用背包药品）", "放养（放弃，才能买新狗）"};
        new AlertDialog.Builder(this)
                .setTitle("我的守护犬")
                .setItems(options, (d, which) -> {
                    if (which == 0) feedPet();
                    else if (which == 1) showCureDialog();
                    else showReleaseDialog();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showReleaseDialog() {
        new AlertDialog.Builder(this)
                .setTitle("放养守护犬")
                .setMessage("放养后将失去这只狗的看护，且不可找回。确定放养？（放养后才能购买新的守护犬）")
                .setPositiveButton("确定放养", (d, w) -> releasePet())
                .setNegativeButton("取消", null)
                .show();
    }

    private void showCureDialog() {
        if (pets.size() == 0) {
            ToastUtil.showToast(this, "没有可治疗的宠物");
            return;
        }
        // The dog handed to the cure flow is the first entry of pets.
        JsonObject p = pets.get(0).getAsJsonObject();

        // The backpack is fetched fresh each time; CureCallback filters it down to medicines.
        apiService.myItems(token).enqueue(new CureCallback(this, p));
    }

    private void releasePet() {
        if (pets.size() == 0) {
            ToastUtil.showToast(this, "没有可放养的宠物");
            return;
        }
        // The release request names the first entry of pets.
        JsonObject p = pets.get(0).getAsJsonObject();
        JsonObject body = new JsonObject();
        body.addProperty("pet_id", JsonUtils.getInt(p, "id"));
        // Handles the release reply the same way as the feed and cure results: a toast, then a
        // reload.
        apiService.ranchReleasePet(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                ToastUtil.showToast(RanchPetActivity.this,
                        b != null && JsonUtils.isSuccess(b)
                                ? JsonUtils.parseErrorMessage(b) : JsonUtils.getResponseErrorMessage(response));
                // Reloads after any response, so the list shows whatever the server now holds.
                loadPets();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RanchPetActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void feedPet() {
        if (pets.size() == 0) {
            ToastUtil.showToast(this, "没有可喂养的宠物");
            return;
        }
        // Feeding uses the first entry of pets.
        showFoodPicker(pets.get(0).getAsJsonObject());
    }

    private void showFoodPicker(JsonObject p) {
        // The backpack is fetched fresh each time; FeedCallback filters it down to pet food.
        apiService.myItems(token).enqueue(new FeedCallback(this, p));
    }

}
