/*
 * Shows the signed-in user's guard dogs fetched from the server and lets the user feed, cure or
 * abandon one through chained dialogs. Each reloadAll fires three independent async requests: one
 * fills the pet list and redraws the rows, and two fetch the whole inventory and keep only food or
 * only medicine items. Tapping a row records its index and opens an action menu. Each action leads
 * to an item picker or a confirmation, posts one request, and on success reloads everything. The
 * dialogs read the item lists as they stand when opened, so they reflect the last load that
 * completed.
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 宠物管理：显示已购买的守护犬、给宠物喂食/治疗/弃养。
 * 喂食用背包狗粮、治疗用背包药品。
 *
 * 喂食 → 弹出背包狗粮列表 → 选中后调用 feedPet。
 */
public class PetActivity extends AppCompatActivity {
    private TextView headerText;
    private TextView titleText;
    private ListView petList;

    /**
     * Holds one display string per entry of pets, in the same order, so a row position is also an
     * index into pets.
     */
    private ArrayAdapter<String> petAdapter;
    /**
     * Cleared and refilled by each pet response, so indices stay aligned with the rows only
     * because renderPets runs right after every refill.
     */
    private final List<JsonObject> pets = new ArrayList<>();
    private final List<JsonObject> foodItems = new ArrayList<>();     // 背包里的宠物食物道具
    private boolean foodLoadFailed;                                    // 最近一次读取背包狗粮是否网络失败
    private final List<JsonObject> medicineItems = new ArrayList<>(); // 背包里的宠物药品道具

    /**
     * Only ever set from a row tap and never cleared, so onResume keeps refocusing the last tapped
     * row.
     */
    private int selectedPetIndex = -1;  // 当前选中宠物索引，-1=未选中

    /**
     * Empty means there is no login; onCreate and onResume both check this before making any
     * request.
     */
    private String sessionToken;
    private ApiService apiService;

    // =========================  生命周期  =========================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet);

        headerText = findViewById(R.id.header_text);
        titleText = findViewById(R.id.title_text);
        petList = findViewById(R.id.pet_list);

        sessionToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        // Finishing inside onCreate skips the rest of the lifecycle, so onResume never runs with a
        // null adapter.
        if (sessionToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // The click listener is attached in getView rather than on the ListView, so each bound row
        // captures its own position.
        petAdapter = new ArrayAdapter<String>(this, R.layout.item_pet, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                v.setOnClickListener(vv -> {
                    // The bounds check also covers the placeholder row shown when there are no
                    // pets: position 0 is not less than pets.size() 0, so the tap is ignored.
                    if (position < 0 || position >= pets.size()) return;
                    selectedPetIndex = position;
                    showPetMenu(pets.get(position));
                });
                return v;
            }
        };
        petList.setAdapter(petAdapter);

        // The dot view acts as back and the arrow view as refresh.
        findViewById(R.id.dot).setOnClickListener(this::onBackClick);
        findViewById(R.id.arrow).setOnClickListener(this::onRefreshClick);

        // onResume follows onCreate, so on a fresh start both of them issue the three requests.
        reloadAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every return to the screen picks up pets or items changed while it was in
        // the background.
        if (!sessionToken.isEmpty()) reloadAll();
        // Focus is restored immediately, before the reload responses have rebuilt the rows.
        if (selectedPetIndex >= 0) {
            AccessibilityFocusHelper.focusListItem(petList, selectedPetIndex);
        }
    }

    // =========================  点击事件  =========================

    private void onBackClick(View v) { finish(); }

    private void onRefreshClick(View v) { reloadAll(); }

    // =========================  网络请求  =========================

    private void reloadAll() {
        // The loading text stays until renderPets replaces it, which happens on both success and
        // failure of the pet request.
        headerText.setText("加载中...");
        // The three calls may complete in any order; only the pet response redraws the list, and
        // the item lists are read only when a dialog opens.
        loadPets();
        loadFoodItems();
        loadMedicineItems();
    }

    /**
     * Fetches the full inventory and keeps only entries whose item_type is "pet_food"; a
     * non-object element is skipped.
     */
    private void loadFoodItems() {
        apiService.myItems(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                foodItems.clear();
                // Any response, including an HTTP error, clears the failure flag, so an error
                // response shows the no-food prompt rather than the network one.
                foodLoadFailed = false;
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray arr = JsonUtils.getDataArray(response.body());
                    if (arr != null) {
                        for (JsonElement el : arr) {
                            if (!el.isJsonObject()) continue;
                            JsonObject it = el.getAsJsonObject();
                            // Calling equals on the literal keeps a missing item_type from
                            // throwing.
                            if ("pet_food".equals(JsonUtils.getStringField(it, "item_type"))) {
                                foodItems.add(it);
                            }
                        }
                    }
                }
            }

            // The list is left as it was, so food from an earlier successful load stays
            // selectable.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 静默失败，不影响宠物列表展示。
                foodLoadFailed = true;
            }
        });
    }

    /**
     * Same filtering as loadFoodItems, for "pet_medicine". There is no failure flag, so a failed
     * first load shows the no-medicine prompt.
     */
    private void loadMedicineItems() {
        apiService.myItems(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                medicineItems.clear();
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray arr = JsonUtils.getDataArray(response.body());
                    if (arr != null) {
                        for (JsonElement el : arr) {
                            if (!el.isJsonObject()) continue;
                            JsonObject it = el.getAsJsonObject();
                            if ("pet_medicine".equals(JsonUtils.getStringField(it, "item_type"))) {
                                medicineItems.add(it);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 静默失败，不影响宠物列表展示。
            }
        });
    }

    /**
     * Every JSON object in the data array is kept in server order, so the list of pets matches the
     * rendered rows one to one.
     */
    private void loadPets() {
        apiService.myPets(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                pets.clear();
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray arr = JsonUtils.getDataArray(response.body());
                    if (arr != null) {
                        for (JsonElement el : arr) {
                            if (el.isJsonObject()) pets.add(el.getAsJsonObject());
                        }
                    }
                }
                refreshPetView();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The pet list is not cleared here, so the previous pets are redrawn and the
                // loading header is replaced.
                refreshPetView();
            }
        });
    }

    private void refreshPetView() {
        renderPets();
    }

    // =========================  渲染列表  =========================

    private void renderPets() {
        // Builds the row strings; with no pets, a single hint row stands in and taps on it are
        // ignored.
        List<String> data = new ArrayList<>();
        if (pets.isEmpty()) {
            data.add("    还没有守护犬，去「家园商店 → 购买宠物」购买看家护院");
        } else {
            for (JsonObject p : pets) {
                StringBuilder row = new StringBuilder("    ");
                row.append(JsonUtils.getStringField(p, "name"));
                // Hunger is checked first, so a dog that is both hungry and sick gets the combined
                // message and no defense value.
                if (JsonUtils.getBoolean(p, "hungry")) {
                    if (JsonUtils.getBoolean(p, "sick")) {
                        row.append("  [又饿又病，现在完全不看门，请先喂食再买药治疗]");
                    } else {
                        row.append("  [已经饿了，现在完全不看门，别人来偷不会被抓，请马上喂食]");
                    }
                } else if (JsonUtils.getBoolean(p, "sick")) {
                    // A sick dog that is not hungry shows effective_defense as a percentage.
                    int eff = JsonUtils.getInt(p, "effective_defense");
                    row.append("  [生病中，防御只剩 ").append(eff)
                            .append("%，不会自己好，请买宠物药治疗]");
                } else {
                    // 正在看门：有剩余保护时间时一并显示。
                    int eff = JsonUtils.getInt(p, "effective_defense");
                    row.append("  [正在看门，防御 ").append(eff).append("%");
                    // Remaining fed time is shown only when positive; for example 135 becomes
                    // "2小时15分钟".
                    int rem = JsonUtils.getInt(p, "fed_remaining");
                    if (rem > 0) {
                        row.append(" · 保护剩 ").append(formatSatiety(rem));
                    }
                    row.append("]");
                }
                data.add(row.toString());
            }
        }

        // The explanatory header is the same on every render and replaces the loading text.
        headerText.setText("守护犬看家护院：饿了就完全不看门（防御归零，别人来偷不会被抓），生病防御只剩一点点且不会自己好（要买宠物药）。想保证有人看家，就得一直喂饱它、生病马上治。点击守护犬可喂养 / 治疗 / 弃养；购买新守护犬请到「家园商店 → 购买宠物」");
        titleText.setText("守护犬");
        // Replacing the whole contents keeps row positions aligned with the freshly loaded pets.
        petAdapter.clear();
        petAdapter.addAll(data);
        petAdapter.notifyDataSetChanged();
    }

    // =========================  选择宠物弹菜单  =========================

    private void showPetMenu(JsonObject pet) {
        // The title checks sick before hungry, the reverse of the row text, so a hungry and sick
        // dog is titled as sick.
        boolean sick = JsonUtils.getBoolean(pet, "sick");
        boolean hungry = JsonUtils.getBoolean(pet, "hungry");

        // The options and actions lists are parallel: the tapped index selects the runnable at the
        // same position. All three actions are offered whatever the dog's status.
        List<String> options = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();

        options.add("喂食（保持饱腹·恢复防御）");
        actions.add(() -> feedPetAction(pet));

        options.add("治疗（治愈生病·恢复防御）");
        actions.add(() -> cureAction(pet));

        options.add("弃养（放弃当前宠物，才能买新的）");
        actions.add(() -> abandonAction(pet));

        new AlertDialog.Builder(this)
                .setTitle(JsonUtils.getStringField(pet, "name") +
                        (sick ? " · 生病中" : hungry ? " · 饥饿" : " · 健康"))
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    if (which < actions.size()) actions.get(which).run();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // =========================  喂食（弹出背包食物选择）  =========================

    private void feedPetAction(JsonObject pet) {
        showFeedDialog(pet);
    }

    /**
     * Order matters: an empty list after a failed load gives the network message, and an empty
     * list otherwise gives the buy prompt.
     */
    private void showFeedDialog(JsonObject pet) {
        if (foodItems.isEmpty() && foodLoadFailed) {
            ToastUtil.showToast(this, "网络错误：无法读取背包，请刷新后重试");
            return;
        }
        if (foodItems.isEmpty()) {
            ToastUtil.showToast(this, "背包里没有狗粮，请先到道具商店购买");
            return;
        }
        List<String> options = new ArrayList<>();
        for (JsonObject item : foodItems) {
            // Each label shows name, quantity and satiety minutes, in the same order as foodItems
            // so the dialog index maps back to the item.
            options.add(JsonUtils.getStringField(item, "name") +
                    "  ×" + JsonUtils.getInt(item, "quantity") +
                    " · 饱腹 " + JsonUtils.getInt(item, "satiety_minutes") + " 分钟");
        }
        new AlertDialog.Builder(this)
                .setTitle("给「" + JsonUtils.getStringField(pet, "name") + "」喂食（选择背包狗粮）")
                .setItems(options.toArray(new String[0]), (dialog, which) -> onFoodSelected(pet, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onFoodSelected(JsonObject pet, int which) {
        // A reload may shrink foodItems while the dialog is open; an out-of-range index is then
        // ignored.
        if (which >= foodItems.size()) return;
        feedWithFood(pet, foodItems.get(which));
    }

    private void feedWithFood(JsonObject pet, JsonObject foodItem) {
        // Missing fields read as 0 here, which is what the item_id fallback below relies on.
        int petId = JsonUtils.getInt(pet, "id");
        int foodId = JsonUtils.getInt(foodItem, "item_id");
        // item_id 缺失（为 0）时回退到道具自身 id。
        if (foodId == 0) foodId = JsonUtils.getInt(foodItem, "id");
        // The request sends the pet id as pet_pp_id together with the chosen food's id.
        JsonObject body = new JsonObject();
        body.addProperty("pet_pp_id", petId);
        body.addProperty("food_id", foodId);
        apiService.feedPet(sessionToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Success needs an HTTP success, a body and a success flag in that body. The
                // server's message is shown, then every list is reloaded so quantities and status
                // update.
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(PetActivity.this, JsonUtils.getFirstString(response.body(), "message"));
                    reloadAfterAction();
                } else {
                    // Covers both HTTP errors and bodies whose success check fails.
                    ToastUtil.showToast(PetActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // String concatenation prints "null" when the throwable carries no message.
                ToastUtil.showToast(PetActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // =========================  治疗（弹出背包药品选择）  =========================

    private void cureAction(JsonObject pet) {
        showCureDialog(pet);
    }

    /**
     * Unlike feeding, only emptiness is checked here, with one message for every empty case.
     */
    private void showCureDialog(JsonObject pet) {
        if (medicineItems.isEmpty()) {
            ToastUtil.showToast(this, "背包里没有药品，请先到道具商店购买");
            return;
        }
        List<String> options = new ArrayList<>();
        for (JsonObject item : medicineItems) {
            // Labels show name and quantity only, in medicineItems order so the index maps back.
            options.add(JsonUtils.getStringField(item, "name") +
                    "  ×" + JsonUtils.getInt(item, "quantity"));
        }
        new AlertDialog.Builder(this)
                .setTitle("给「" + JsonUtils.getStringField(pet, "name") + "」治疗（选择背包药品）")
                .setItems(options.toArray(new String[0]), (dialog, which) -> onMedicineSelected(pet, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onMedicineSelected(JsonObject pet, int which) {
        // Ignores an index that no longer fits after a reload shrank the list.
        if (which >= medicineItems.size()) return;
        cureWithMedicine(pet, medicineItems.get(which));
    }

    private void cureWithMedicine(JsonObject pet, JsonObject medicineItem) {
        int petId = JsonUtils.getInt(pet, "id");
        // item_id 缺失（为 0）时回退到道具自身 id。
        int medicineId = JsonUtils.getInt(medicineItem, "item_id");
        if (medicineId == 0) medicineId = JsonUtils.getInt(medicineItem, "id");
        // Same body shape as feeding, with the item id sent as medicine_id.
        JsonObject body = new JsonObject();
        body.addProperty("pet_pp_id", petId);
        body.addProperty("medicine_id", medicineId);
        apiService.curePet(sessionToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Same success rule as feeding: show the server message, then reload pets and both
                // item lists.
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(PetActivity.this, JsonUtils.getFirstString(response.body(), "message"));
                    reloadAfterAction();
                } else {
                    ToastUtil.showToast(PetActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(PetActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Shared by feed, cure and release success paths; it refetches all three lists rather than
     * patching local state.
     */
    private void reloadAfterAction() {
        reloadAll();
    }

    /** 把剩余分钟数格式化为「X小时Y分钟」。 */
    private String formatSatiety(int minutes) {
        if (minutes <= 0) return "即将结束";
        // Splits minutes into hours and remainder, for example 135 gives 2 and 15, and 120 gives
        // "2小时0分钟". Below 60 only minutes are shown: 45 gives "45分钟".
        int h = minutes / 60;
        int m = minutes % 60;
        if (h > 0) return h + "小时" + m + "分钟";
        return m + "分钟";
    }

    // =========================  弃养  =========================

    private void abandonAction(JsonObject pet) {
        // Only the positive button sends the request; cancelling leaves everything untouched.
        new AlertDialog.Builder(this)
                .setTitle("弃养「" + JsonUtils.getStringField(pet, "name") + "」")
                .setMessage("弃养后将失去这只守护犬的看护，且不可找回。确定弃养？（弃养后才能购买新的宠物）")
                .setPositiveButton("确定弃养", (dialog, which) -> onAbandonConfirmed(pet))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onAbandonConfirmed(JsonObject pet) {
        releasePet(pet);
    }

    private void releasePet(JsonObject pet) {
        // Only the pet id is sent; no item is involved in abandoning.
        int petId = JsonUtils.getInt(pet, "id");
        JsonObject body = new JsonObject();
        body.addProperty("pet_pp_id", petId);
        apiService.releasePet(sessionToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // On success the message is shown and the full reload redraws the list from the
                // server's answer.
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(PetActivity.this, JsonUtils.getFirstString(response.body(), "message"));
                    reloadAfterAction();
                } else {
                    ToastUtil.showToast(PetActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // As in the other actions, a network failure after the screen is closing is
                // dropped silently.
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(PetActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }
}
