/*
 * Lists the guardian pets on sale, grouped by five zones, and buys one when its row is tapped.
 * Loading sends one request per zone in parallel; each reply fills that zone's list and marks it
 * loaded, and the screen rows are rebuilt only after every zone has answered. The rows, rowZoneIds
 * and rowPets lists run in parallel by position, so a tapped row maps back to its zone and pet.
 * Confirming the dialog posts the purchase, and its callback reloads all zones.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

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
 * 宠物店：按园区列出可购买的守护者，点击即可购买。
 */
public class PetShopActivity extends AppCompatActivity {

    private static final int BTN_RIGHT_HIDDEN = View.GONE;

    /**
     * The zone keys form the request paths and set the index of every per-zone array here, so
     * petLabels and the zone names in refreshRows must keep the same order and length.
     */
    private static final String[] zoneKeys = { "farm", "ranch", "orchard", "garden", "forest" };
    private static final String[] petLabels = {
            "农场守护犬（看家护院）",
            "牧场守护犬（防偷产出物）",
            "果园守护精灵（防偷水果）",
            "花园守护精灵（防偷鲜花）",
            "林场守护精灵（防偷木材）"
    };

    private TextView statusText;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;

    private final List<String> rows = new ArrayList<>();
    /**
     * One list per zone, indexed like zoneKeys and created in onCreate so loadZone can reach each
     * slot by index.
     */
    private final List<List<JsonObject>> petsByZone = new ArrayList<>();
    /**
     * One flag per zone, set when that zone replies; refreshRows waits until all are true.
     */
    private final List<Boolean> zoneLoaded = new ArrayList<>();
    /**
     * Zone for each row, 1-based (index + 1), with 0 for header and placeholder rows so taps on
     * them are ignored.
     */
    private final List<Integer> rowZoneIds = new ArrayList<>();
    /**
     * Pet for each row, or null for non-pet rows, at the same positions as rows and rowZoneIds.
     */
    private final List<JsonObject> rowPets = new ArrayList<>();

    private String token;
    private ApiService apiService;

    static void reloadAll(PetShopActivity activity) {
        activity.loadAllZones();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_small_a1);

        statusText = findViewById(R.id.placeholder_text);
        TextView title = findViewById(R.id.title);
        title.setText("购买宠物");
        recyclerView = findViewById(R.id.item_list);

        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);
        // Without an auth header no request can succeed, so the screen closes before the lists or
        // the adapter are set up.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // The slots must exist before loadAllZones, because replies call get and set on them by
        // zone index.
        for (int i = 0; i < zoneKeys.length; i++) {
            petsByZone.add(new ArrayList<>());
            zoneLoaded.add(false);
        }

        adapter = ItemAdapter.attachWithListener(recyclerView, rows, this::onRowClick);
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_right).setVisibility(BTN_RIGHT_HIDDEN);

        loadAllZones();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen comes back into view; the checks skip it when onCreate
        // closed the screen before setup.
        if (!token.isEmpty() && adapter != null) {
            loadAllZones();
        }
    }

    private boolean allZonesLoaded() {
        for (Boolean loaded : zoneLoaded) {
            if (!loaded) return false;
        }
        return true;
    }

    private void showBuyDialog(String zoneKey, String zoneName, JsonObject pet) {
        int price = JsonUtils.getInt(pet, "price");
        int petId = JsonUtils.getInt(pet, "id");
        String msg = "花费 " + price + " 银两，购买「" + JsonUtils.getStringField(pet, "name") + "」看家护院？\n"
                + "购买后即生效，可阻止邻居偷菜；记得喂食保持防御，会不定期生病需治疗。\n"
                + "（若已有该园区守护者，需先弃养才能购买）";
        new AlertDialog.Builder(this)
                .setTitle("购买 - " + zoneName)
                .setMessage(msg)
                .setPositiveButton("购买", (dialog, which) -> buyPet(petId, zoneKey, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void buyPet(int petId, String zoneKey, DialogInterface dialog, int which) {
        JsonObject body = new JsonObject();
        body.addProperty("pet_id", petId);
        // Posts {"pet_id": id} to the zone's path, for example api/orchard/buy-pet; on success
        // BuyCallback reloads all zones.
        apiService.zonePost("api/" + zoneKey + "/buy-pet", token, body)
                .enqueue(new BuyCallback(this));
    }

    // ---------- 点击行处理（点击即购买）----------

    /** 列表行点击：直接弹出购买确认 */
    private void onRowClick(int position, String text) {
        handleRowClick(position);
    }

    private void handleRowClick(int position) {
        if (position < 0 || position >= rowZoneIds.size()) return;
        int zoneId = rowZoneIds.get(position);
        JsonObject pet = position < rowPets.size() ? rowPets.get(position) : null;
        // Header and placeholder rows carry zone 0 and a null pet, so they fail this check and
        // open nothing.
        if (zoneId < 1 || zoneId > zoneKeys.length || pet == null) return;
        // Turns the 1-based zone id back into an index; for example, zone 3 gives index 2, which
        // is orchard with the third label.
        int zi = zoneId - 1;
        showBuyDialog(zoneKeys[zi], petLabels[zi], pet);
    }

    private void onBackClick(View v) {
        finish();
    }

    // ---------- 请求 ----------

    private void loadAllZones() {
        // Clearing every flag first makes refreshRows wait for the whole new round, instead of
        // rebuilding from one fresh zone and four old ones.
        for (int i = 0; i < zoneLoaded.size(); i++) {
            zoneLoaded.set(i, false);
        }
        statusText.setText("加载中...");
        for (int i = 0; i < zoneKeys.length; i++) {
            loadZone(i, zoneKeys[i]);
        }
    }

    private void loadZone(int zoneIndex, String zoneKey) {
        apiService.zoneGet("api/" + zoneKey + "/pets", token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                List<JsonObject> list = petsByZone.get(zoneIndex);
                // The old list is cleared on any reply, so an HTTP error or an unknown body shape
                // leaves the zone empty.
                list.clear();
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject root = response.body();
                    JsonArray arr = null;
                    // Accepts three shapes: data as an array, or data as an object holding a pets
                    // array or a list array; elements that are not objects are skipped.
                    if (root.has("data")) {
                        if (root.get("data").isJsonArray()) {
                            arr = root.getAsJsonArray("data");
                        } else if (root.get("data").isJsonObject()) {
                            JsonObject data = root.getAsJsonObject("data");
                            if (data.has("pets") && data.get("pets").isJsonArray()) {
                                arr = data.getAsJsonArray("pets");
                            } else if (data.has("list") && data.get("list").isJsonArray()) {
                                arr = data.getAsJsonArray("list");
                            }
                        }
                    }
                    if (arr != null) {
                        for (JsonElement e : arr) {
                            if (e.isJsonObject()) {
                                list.add(e.getAsJsonObject());
                            }
                        }
                    }
                }
                zoneLoaded.set(zoneIndex, true);
                refreshRows();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // A network failure still marks the zone loaded so the other zones can render, but
                // its list is not cleared and keeps any pets from an earlier load.
                zoneLoaded.set(zoneIndex, true);
                refreshRows();
            }
        });
    }

    private void refreshRows() {
        if (!allZonesLoaded()) return;
        List<String> newRows = new ArrayList<>();
        rowZoneIds.clear();
        rowPets.clear();
        String[] zoneNames = { "农场", "牧场", "果园", "花园", "林场" };
        // Each zone adds a header row plus either one placeholder row or one row per pet; for
        // example, two orchard pets add three rows with zone ids 0, 3 and 3.
        for (int i = 0; i < zoneKeys.length; i++) {
            newRows.add(petLabels[i]);
            rowZoneIds.add(0);
            rowPets.add(null);
            List<JsonObject> list = petsByZone.get(i);
            if (list.isEmpty()) {
                newRows.add("    暂无可购买的守护者（后台可添加）");
                rowZoneIds.add(0);
                rowPets.add(null);
            } else {
                for (JsonObject p : list) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("    ").append(JsonUtils.getStringField(p, "name")).append("  ");
                    sb.append(JsonUtils.getInt(p, "price")).append(" 银两");
                    // A level requirement that is 0 or missing is left out; with price 500, level
                    // 3 and 30 in the orchard, the row reads "    name  500 银两 · 需果园 3 级 · 防偷 30%
                    // [点击购买]".
                    int req = JsonUtils.getIntOrDefault(p, "level_req", 0);
                    if (req > 0) {
                        sb.append(" · 需").append(zoneNames[i]).append(" ").append(req).append(" 级");
                    }
                    sb.append(" · 防偷 ").append(JsonUtils.getIntOrDefault(p, "trigger_prob", 0)).append("%");
                    sb.append("  [点击购买]");
                    newRows.add(sb.toString());
                    rowZoneIds.add(i + 1);
                    rowPets.add(p);
                }
            }
        }
        statusText.setText("购买宠物：点击即可购买（农场/牧场守护犬，果园/花园/林场守护精灵；各园区限养一只，已有需先弃养）");
        rows.clear();
        rows.addAll(newRows);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
