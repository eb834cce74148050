/*
 * Shows the player's guardian pets for one zone and lets them buy, feed, cure and release them
 * through the zone's server endpoints. The zone key and display name come from the launching
 * intent, and default to the orchard. reloadAll starts three independent async requests. One loads
 * the owned pets, which fill pets and redraw the list; the other two read the bag, filling
 * foodItems and medicineItems by item_type. Tapping a row opens dialogs built from these lists,
 * and each successful buy, feed, cure or release calls reloadAll so the list and bag show server
 * state. Each callback returns early once the activity is finishing or destroyed.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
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

/**
 * 分区守护精灵看家页面：查看、购买、喂食、治疗、弃养守护精灵。
 * 饿了完全不看门；生病防御降低且不会自己好，需要买药治疗。弃养后才能买新的。
 */
public class ZonePetActivity extends AppCompatActivity {

    /**
     * Auth header built once in onCreate; empty means not logged in, and every request passes it
     * unchanged.
     */
    private String sessionToken;
    private ApiService apiService;

    /**
     * Zone key used as the path segment in every api/<zone>/... endpoint; for example "orchard"
     * gives api/orchard/my-pets.
     */
    private String zone;
    /**
     * Display name used in the title, the buy row, the summary text and the catalog labels.
     */
    private String areaName;

    private TextView summaryView, titleView;
    private ListView petList;
    private ArrayAdapter<String> listAdapter;

    /**
     * Owned pets in server order; list row i+1 shows pets.get(i) because row 0 is always the buy
     * row.
     */
    private final List<JsonObject> pets = new ArrayList<>();
    private final List<JsonObject> foodItems = new ArrayList<>();     // 背包里的宠物食物
    /**
     * Set only by the food request; showFeedDialog reads it to tell a network error apart from an
     * empty bag.
     */
    private boolean foodLoadFailed;                                    // 最近一次读取背包狗粮是否网络失败
    private final List<JsonObject> medicineItems = new ArrayList<>(); // 背包里的宠物药品
    /**
     * Adapter position of the last tapped row, counting the buy row; -1 until the first tap.
     * onResume uses it to put accessibility focus back on that row.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_pet);

        // Missing extras fall back to the orchard zone, so endpoint paths and labels are never
        // built from null.
        zone = getIntent().getStringExtra("zone");
        if (zone == null) zone = "orchard";
        areaName = getIntent().getStringExtra("tag");
        if (areaName == null) areaName = "果园";

        summaryView = findViewById(R.id.summary_text);
        titleView = findViewById(R.id.top_bar_title);
        petList = findViewById(R.id.pet_list);

        sessionToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        // Without a token no request can succeed, so the page closes before the adapter and
        // listeners are set up.
        if (sessionToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // Click listeners are attached in getView, so each row captures its current position. The
        // listener records that position in selectedIndex before dispatching.
        listAdapter = new ArrayAdapter<String>(this, R.layout.item_simple_list, new ArrayList<String>()) {
            @Override
            public View getView(final int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.view.View view = super.getView(position, convertView, parent);
                view.setOnClickListener(v -> {
                    selectedIndex = position;
                    onItemClicked(position);
                });
                return view;
            }
        };
        petList.setAdapter(listAdapter);

        findViewById(R.id.top_bar_back).setOnClickListener(v -> finish());
        View refreshButton = findViewById(R.id.top_bar_action);
        refreshButton.setVisibility(View.VISIBLE);
        // The top bar's action button is made visible and used as a manual refresh.
        refreshButton.setOnClickListener(v -> reloadAll());

        reloadAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the page comes back to the foreground, so bag and pet state are
        // current; skipped when there is no token.
        if (!sessionToken.isEmpty()) {
            reloadAll();
        }
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusListItem(petList, selectedIndex);
        }
    }

    /**
     * The three loads run in parallel and can finish in any order. Only loadPets redraws the list,
     * which also replaces the loading text in summaryView.
     */
    private void reloadAll() {
        summaryView.setText("加载中...");
        loadPets();
        loadFoodItems();
        loadMedicineItems();
    }

    /** 加载背包里的宠物食物（用于投喂）。 */
    private void loadFoodItems() {
        // Fetches the whole bag and keeps only pet_food entries, skipping non-object elements. A
        // non-2xx response or a missing body leaves foodItems empty with foodLoadFailed false, so
        // the feed dialog reports an empty bag rather than a network error.
        apiService.myItems(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                foodItems.clear();
                foodLoadFailed = false;
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray arr = JsonUtils.getDataArray(response.body());
                    if (arr != null) {
                        for (int i = 0; i < arr.size(); i++) {
                            if (!arr.get(i).isJsonObject()) continue;
                            JsonObject item = arr.get(i).getAsJsonObject();
                            if ("pet_food".equals(JsonUtils.getStringField(item, "item_type"))) {
                                foodItems.add(item);
                            }
                        }
                    }
                }
            }

            // The list is not cleared here, so items from the last successful load stay. The
            // network-error toast therefore appears only when there were no items before.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 静默失败：无食物时投喂会提示
                foodLoadFailed = true;
            }
        });
    }

    /** 加载背包里的宠物药品（用于治疗）。 */
    private void loadMedicineItems() {
        // Same bag request as loadFoodItems, but filtered to pet_medicine. The two calls are
        // independent, so one can succeed while the other fails.
        apiService.myItems(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                medicineItems.clear();
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray arr = JsonUtils.getDataArray(response.body());
                    if (arr != null) {
                        for (int i = 0; i < arr.size(); i++) {
                            if (!arr.get(i).isJsonObject()) continue;
                            JsonObject item = arr.get(i).getAsJsonObject();
                            if ("pet_medicine".equals(JsonUtils.getStringField(item, "item_type"))) {
                                medicineItems.add(item);
                            }
                        }
                    }
                }
            }

            // Failures are ignored and medicineItems keeps its previous contents; with no items,
            // the cure dialog reports an empty bag.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    private void loadPets() {
        // Rebuilds pets from the response's data array. An unsuccessful response leaves it empty,
        // so the list shows the placeholder row.
        apiService.zoneGet("api/" + zone + "/my-pets", sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                pets.clear();
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray arr = JsonUtils.getDataArray(response.body());
                    if (arr != null) {
                        for (int i = 0; i < arr.size(); i++) {
                            if (arr.get(i).isJsonObject()) {
                                pets.add(arr.get(i).getAsJsonObject());
                            }
                        }
                    }
                }
                renderPetList();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On network failure, pets keeps its previous contents and the list is redrawn
                // from them, which also replaces the loading text.
                renderPetList();
            }
        });
    }

    /**
     * Builds one string per row: the buy row first, then either a placeholder or one row per pet.
     * Status is chosen in priority order: hungry (with or without sick), then sick, then normal. A
     * healthy pet with effective_defense 80 and fed_remaining 125 reads name [正在看门，防御 80% · 保护剩
     * 2小时5分钟].
     */
    private void renderPetList() {
        List<String> rows = new ArrayList<>();
        rows.add("    ＋ 购买守护精灵（" + areaName + "）");
        if (pets.isEmpty()) {
            rows.add("    还没有守护精灵，点击下方「购买守护精灵」领养看家护院");
        } else {
            for (JsonObject pet : pets) {
                StringBuilder row = new StringBuilder();
                row.append("    ");
                row.append(JsonUtils.getStringField(pet, "name"));

                // Hunger is checked first because a hungry pet does not guard at all, so its
                // defense is not shown even when it is also sick.
                if (JsonUtils.getBoolean(pet, "hungry")) {
                    // 饿了：完全不看门
                    if (JsonUtils.getBoolean(pet, "sick")) {
                        row.append("  [又饿又病，现在完全不看门，请先喂食再买药治疗]");
                    } else {
                        row.append("  [已经饿了，现在完全不看门，别人来偷不会被抓，请马上喂食]");
                    }
                } else if (JsonUtils.getBoolean(pet, "sick")) {
                    // 生病：防御降低，需买药治疗
                    row.append("  [生病中，防御只剩 ");
                    row.append(JsonUtils.getInt(pet, "effective_defense"));
                    row.append("%，不会自己好，请买宠物药治疗]");
                } else {
                    // 正常看门：显示防御与保护剩余时间
                    row.append("  [正在看门，防御 ");
                    row.append(JsonUtils.getInt(pet, "effective_defense"));
                    row.append("%");
                    int fedRemaining = JsonUtils.getInt(pet, "fed_remaining");
                    // A zero or negative remaining time leaves out the protection part entirely.
                    if (fedRemaining > 0) {
                        row.append(" · 保护剩 ");
                        row.append(formatMinutes(fedRemaining));
                    }
                    row.append("]");
                }
                rows.add(row.toString());
            }
        }

        summaryView.setText(areaName + "守护精灵看家护院：饿了就完全不看门（防御归零，别人来偷不会被抓），生病防御只剩一点点且不会自己好（要买宠物药）。"
            + "想保证有人看家，就得一直喂饱它、生病马上治。点击守护精灵可喂养 / 治疗 / 弃养；点击顶部「购买守护精灵」可领养新的");
        titleView.setText(areaName + "守护精灵");
        // Replacing the adapter's contents keeps row positions aligned with pets for
        // onItemClicked.
        listAdapter.clear();
        listAdapter.addAll(rows);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Splits minutes into hours and remainder: 125 gives 2小时5分钟, 60 gives 1小时0分钟 and 45 gives
     * 45分钟. Zero or less gives 即将结束.
     */
    private String formatMinutes(int minutes) {
        if (minutes <= 0) return "即将结束";
        int hours = minutes / 60;
        int mins = minutes % 60;
        if (hours > 0) return hours + "小时" + mins + "分钟";
        return mins + "分钟";
    }

    /**
     * Maps an adapter position to an action: position 0 opens the catalog and position n shows
     * pets.get(n-1). With no pets, position 1 is the placeholder row; its index 0 fails the bounds
     * check, so the tap does nothing.
     */
    private void onItemClicked(int position) {
        if (position == 0) {
            showBuyPetDialog();
            return;
        }
        int petIndex = position - 1;
        if (petIndex < 0 || petIndex >= pets.size()) return;
        showPetOptions(pets.get(petIndex));
    }

    /**
     * Labels and actions are kept in parallel lists so the dialog's which index selects the
     * matching Runnable. All three options are offered whatever the pet's state, since no
     * client-side check filters them.
     */
    private void showPetOptions(final JsonObject pet) {
        List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        labels.add("喂食（保持饱腹·恢复防御）");
        actions.add(() -> showFeedDialog(pet));
        labels.add("治疗（治愈生病·恢复防御）");
        actions.add(() -> showMedicineDialog(pet));
        labels.add("弃养（放弃当前守护精灵，才能买新的）");
        actions.add(() -> showReleaseDialog(pet));
        // The title shows sick ahead of hungry, the reverse of the list row, which puts hunger
        // first.
        new AlertDialog.Builder(this)
            .setTitle(JsonUtils.getStringField(pet, "name")
                + (JsonUtils.getBoolean(pet, "sick") ? " · 生病中" : JsonUtils.getBoolean(pet, "hungry") ? " · 饥饿" : " · 健康"))
            .setItems(labels.toArray(new String[0]), (d, which) -> {
                if (which < actions.size()) actions.get(which).run();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** 选择背包里的狗粮给该守护精灵喂食。 */
    private void showFeedDialog(final JsonObject pet) {
        // The network-error check must come before the empty check, or a failed load would be
        // reported as an empty bag.
        if (foodItems.isEmpty() && foodLoadFailed) {
            ToastUtil.showToast(this, "网络错误：无法读取背包，请刷新后重试");
            return;
        }
        if (foodItems.isEmpty()) {
            ToastUtil.showToast(this, "背包里没有狗粮，请先到道具商店购买");
            return;
        }
        List<String> labels = new ArrayList<>();
        // Labels are built in foodItems order, so the tapped index picks the same entry; each
        // shows name, quantity and satiety_minutes.
        for (JsonObject it : foodItems) {
            labels.add(JsonUtils.getStringField(it, "name") + "  ×" + JsonUtils.getInt(it, "quantity")
                + " · 饱腹 " + JsonUtils.getInt(it, "satiety_minutes") + " 分钟");
        }
        new AlertDialog.Builder(this)
            .setTitle("给「" + JsonUtils.getStringField(pet, "name") + "」喂食（选择背包狗粮）")
            .setItems(labels.toArray(new String[0]), (d, which) -> {
                // The bounds check covers the list shrinking while the dialog is open, since async
                // callbacks clear and refill foodItems.
                if (which < foodItems.size()) {
                    feedPet(pet, foodItems.get(which));
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** 选择背包里的药品给该守护精灵治疗。 */
    private void showMedicineDialog(final JsonObject pet) {
        // Medicine has no network-failure flag, so a failed load and an empty bag give the same
        // toast.
        if (medicineItems.isEmpty()) {
            ToastUtil.showToast(this, "背包里没有药品，请先到道具商店购买");
            return;
        }
        List<String> labels = new ArrayList<>();
        for (JsonObject it : medicineItems) {
            labels.add(JsonUtils.getStringField(it, "name") + "  ×" + JsonUtils.getInt(it, "quantity"));
        }
        new AlertDialog.Builder(this)
            .setTitle("给「" + JsonUtils.getStringField(pet, "name") + "」治疗（选择背包药品）")
            .setItems(labels.toArray(new String[0]), (d, which) -> {
                if (which < medicineItems.size()) {
                    cureWithMedicine(pet, medicineItems.get(which));
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** 弃养二次确认：弃养后说明失去看护、才能买新的。 */
    private void showReleaseDialog(final JsonObject pet) {
        // Release asks for a second confirmation because the message states that the pet cannot be
        // recovered.
        new AlertDialog.Builder(this)
            .setTitle("弃养「" + JsonUtils.getStringField(pet, "name") + "」")
            .setMessage("弃养后将失去这只守护精灵的看护，且不可找回。确定弃养？（弃养后才能购买新的守护精灵）")
            .setPositiveButton("确定弃养", (d, w) -> releasePet(pet))
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Sends the owned pet's id and the medicine id. The medicine id falls back to the bag entry's
     * id field when item_id reads as 0.
     */
    private void cureWithMedicine(final JsonObject pet, final JsonObject medicine) {
        final int petPPId = JsonUtils.getInt(pet, "id");
        // For example, an entry with item_id 7 sends 7, while one with item_id 0 and id 12 sends
        // 12.
        final int medicineId = JsonUtils.getInt(medicine, "item_id") == 0
            ? JsonUtils.getInt(medicine, "id") : JsonUtils.getInt(medicine, "item_id");
        JsonObject body = new JsonObject();
        body.addProperty("pet_pp_id", petPPId);
        body.addProperty("medicine_id", medicineId);
        apiService.zonePost("api/" + zone + "/cure-pet", sessionToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                // Success needs a 2xx status, a body and the success flag as judged by
                // JsonUtils.isSuccess. Only then is the server message shown and all data
                // reloaded, so the pet's sick state and the medicine count update.
                if (response.isSuccessful() && res != null && JsonUtils.isSuccess(res)) {
                    ToastUtil.showToast(ZonePetActivity.this, JsonUtils.getFirstString(res, "message"));
                    reloadAll();
                    return;
                }
                // Any other outcome shows the error text extracted from the response.
                ToastUtil.showToast(ZonePetActivity.this, JsonUtils.getResponseErrorMessage(response));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ZonePetActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /** 拉取本区可购买的守护精灵目录并弹出选择。 */
    private void showBuyPetDialog() {
        // The catalog is fetched fresh on each tap of the buy row and is not kept between taps.
        apiService.zoneGet("api/" + zone + "/pets", sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                // This handler does not check the HTTP status; it relies on the body's success
                // flag, and a null body also lands here.
                if (res == null || !JsonUtils.isSuccess(res)) {
                    ToastUtil.showToast(ZonePetActivity.this, "获取守护精灵目录失败：" + JsonUtils.parseErrorMessage(res));
                    return;
                }
                JsonArray arr = JsonUtils.getDataArray(res);
                if (arr == null || arr.size() == 0) {
                    ToastUtil.showToast(ZonePetActivity.this, "暂无可购买的" + areaName + "守护精灵");
                    return;
                }
                final List<JsonObject> candidates = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                // candidates and labels skip the same non-object elements, so label index which
                // maps to candidates.get(which).
                for (int i = 0; i < arr.size(); i++) {
                    if (!arr.get(i).isJsonObject()) continue;
                    JsonObject pet = arr.get(i).getAsJsonObject();
                    candidates.add(pet);
                    // Each label shows price and the required zone level; for example, price 500
                    // and level_req 3 in the orchard read as （500 银两，需 果园3 级）.
                    labels.add(JsonUtils.getStringField(pet, "name")
                        + "（" + JsonUtils.getInt(pet, "price") + " 银两，需 " + areaName + JsonUtils.getInt(pet, "level_req") + " 级）");
                }
                new AlertDialog.Builder(ZonePetActivity.this)
                    .setTitle("购买" + areaName + "守护精灵")
                    .setItems(labels.toArray(new String[0]), (d, which) -> {
                        if (which < candidates.size()) {
                            buyPet(candidates.get(which));
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ZonePetActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Sends the catalog pet's id as pet_id, whereas cure, feed and release send an owned pet's id
     * as pet_pp_id.
     */
    private void buyPet(JsonObject pet) {
        final int petId = JsonUtils.getInt(pet, "id");
        JsonObject body = new JsonObject();
        body.addProperty("pet_id", petId);
        apiService.zonePost("api/" + zone + "/buy-pet", sessionToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                if (response.isSuccessful() && res != null && JsonUtils.isSuccess(res)) {
                    ToastUtil.showToast(ZonePetActivity.this, JsonUtils.getFirstString(res, "message"));
                    reloadAll();
                    return;
                }
                ToastUtil.showToast(ZonePetActivity.this, JsonUtils.getResponseErrorMessage(response));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ZonePetActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Release sends only the owned pet's id; on success, reloadAll redraws the list without that
     * pet.
     */
    private void releasePet(JsonObject pet) {
        final int petPPId = JsonUtils.getInt(pet, "id");
        JsonObject body = new JsonObject();
        body.addProperty("pet_pp_id", petPPId);
        apiService.zonePost("api/" + zone + "/release-pet", sessionToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                if (response.isSuccessful() && res != null && JsonUtils.isSuccess(res)) {
                    ToastUtil.showToast(ZonePetActivity.this, JsonUtils.getFirstString(res, "message"));
                    reloadAll();
                    return;
                }
                ToastUtil.showToast(ZonePetActivity.this, JsonUtils.getResponseErrorMessage(response));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ZonePetActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Uses the same item_id-then-id fallback as cureWithMedicine and sends pet_pp_id and food_id.
     * A successful reload refreshes hunger, defense and the food quantity shown in the bag.
     */
    private void feedPet(JsonObject pet, JsonObject item) {
        final int petId = JsonUtils.getInt(pet, "id");
        final int itemId = JsonUtils.getInt(item, "item_id") == 0 ? JsonUtils.getInt(item, "id") : JsonUtils.getInt(item, "item_id");
        JsonObject body = new JsonObject();
        body.addProperty("pet_pp_id", petId);
        body.addProperty("food_id", itemId);
        apiService.zonePost("api/" + zone + "/feed-pet", sessionToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                if (response.isSuccessful() && res != null && JsonUtils.isSuccess(res)) {
                    ToastUtil.showToast(ZonePetActivity.this, JsonUtils.getFirstString(res, "message"));
                    reloadAll();
                    return;
                }
                ToastUtil.showToast(ZonePetActivity.this, JsonUtils.getResponseErrorMessage(response));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ZonePetActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }
}
