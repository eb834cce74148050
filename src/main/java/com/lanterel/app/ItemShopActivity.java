/*
 * Shows one purchase list that merges three server catalogues (farm items, pet food and medicines)
 * and lets the user buy a chosen quantity of a single entry. Loading runs as a chain of callbacks.
 * loadFarmItems clears the shared row lists, then loadPetFoods and loadMedicines each append to
 * the same display list, and only the last step pushes that list into the adapter. Three parallel
 * lists, items plus two flag lists, hold one entry per adapter row, so a click can open the right
 * dialog. Each dialog caps the quantity against the cached balance, and a successful purchase
 * reloads both the catalogue and the balance.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
 * 道具商店：农场道具（化肥/农药）+ 狗粮 + 药品。
 */
public class ItemShopActivity extends AppCompatActivity {

    /**
     * Status text for loading progress. onCreate hides it, but the load callbacks still write to
     * it.
     */
    private TextView titleView;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * Backing object for each adapter row, in row order. Farm items come first, then pet foods,
     * then medicines, as the load chain appends them; the list is cleared only in loadFarmItems'
     * response.
     */
    private final List<JsonObject> items = new ArrayList<>();
    private final List<JsonObject> petFoods = new ArrayList<>();
    private final List<JsonObject> medicines = new ArrayList<>();

    /**
     * Authorization header value built in onCreate and passed to every API call; empty means not
     * logged in.
     */
    private String token;
    private ApiService apiService;
    /**
     * Last known silver balance from loadBalance, starting at 0. Each dialog reads it once, when
     * it opens, to work out how many units can be afforded.
     */
    private long balance = 0;

    /** items 与 adapter 一一对应：是否狗粮 */
    private final List<Boolean> petFoodFlags = new ArrayList<>();
    /** items 与 adapter 一一对应：是否药品 */
    private final List<Boolean> medicineFlags = new ArrayList<>();

    /**
     * Builds the quantity dialog for a farm item. The running total updates as the user types, and
     * the purchase is sent with the whole item object.
     */
    private void showFarmItemDialog(JsonObject item) {
        int price = JsonUtils.getInt(item, "price");
        String name = JsonUtils.getStringField(item, "name");
        // Affordable count is the balance divided by the price, capped at Integer.MAX_VALUE before
        // the int cast; for example, balance 250 and price 30 give 8. A zero or negative price
        // skips the division and allows 9999. The value is fixed for the life of the dialog.
        int maxCanBuy = price > 0 ? (int) Math.min(Integer.MAX_VALUE, balance / (long) price) : 9999;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.item_purchase_dialog, null);
        TextView tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle);
        EditText etQuantity = dialogView.findViewById(R.id.etQuantity);
        TextView tvTotal = dialogView.findViewById(R.id.tvTotal);
        TextView tvBalance = dialogView.findViewById(R.id.tvBalance);

        tvDialogTitle.setText("购买 " + name);

        Runnable updateTotal = () -> updateFarmTotal(etQuantity, tvTotal, price, tvBalance, maxCanBuy);
        android.text.TextWatcher watcher = new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateTotal.run(); }
            @Override public void afterTextChanged(android.text.Editable s) { }
        };
        // The field is cleared before the watcher is attached, so this reset does not trigger it.
        // The explicit run below then shows the starting total, which is for quantity 1.
        etQuantity.setText("");
        etQuantity.addTextChangedListener(watcher);
        updateTotal.run();

        // The quantity is read and capped only when the positive button is pressed, not while
        // typing.
        new AlertDialog.Builder(this)
                .setTitle("选择购买数量")
                .setView(dialogView)
                .setPositiveButton("购买", (dialog, which) -> confirmFarmPurchase(etQuantity, maxCanBuy, item, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Same flow as the farm dialog, but the purchase is keyed by the food's numeric id rather than
     * the whole item object.
     */
    private void showPetFoodDialog(JsonObject item) {
        int price = JsonUtils.getInt(item, "price");
        int foodId = JsonUtils.getInt(item, "id");
        String name = JsonUtils.getStringField(item, "name");
        int maxCanBuy = price > 0 ? (int) Math.min(Integer.MAX_VALUE, balance / (long) price) : 9999;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.item_purchase_dialog, null);
        TextView tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle);
        EditText etQuantity = dialogView.findViewById(R.id.etQuantity);
        TextView tvTotal = dialogView.findViewById(R.id.tvTotal);
        TextView tvBalance = dialogView.findViewById(R.id.tvBalance);

        tvDialogTitle.setText("购买狗粮 " + name);

        Runnable updateTotal = () -> updatePetFoodTotal(etQuantity, tvTotal, price, tvBalance, maxCanBuy);
        android.text.TextWatcher watcher = new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateTotal.run(); }
            @Override public void afterTextChanged(android.text.Editable s) { }
        };
        etQuantity.setText("");
        etQuantity.addTextChangedListener(watcher);
        updateTotal.run();

        new AlertDialog.Builder(this)
                .setTitle("选择购买数量")
                .setView(dialogView)
                .setPositiveButton("购买", (dialog, which) -> confirmPetFoodPurchase(etQuantity, maxCanBuy, foodId, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Same flow as the farm dialog, but the purchase is keyed by the medicine's numeric id.
     */
    private void showMedicineDialog(JsonObject item) {
        int price = JsonUtils.getInt(item, "price");
        int medId = JsonUtils.getInt(item, "id");
        String name = JsonUtils.getStringField(item, "name");
        int maxCanBuy = price > 0 ? (int) Math.min(Integer.MAX_VALUE, balance / (long) price) : 9999;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.item_purchase_dialog, null);
        TextView tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle);
        EditText etQuantity = dialogView.findViewById(R.id.etQuantity);
        TextView tvTotal = dialogView.findViewById(R.id.tvTotal);
        TextView tvBalance = dialogView.findViewById(R.id.tvBalance);

        tvDialogTitle.setText("购买药品 " + name);

        Runnable updateTotal = () -> updateMedicineTotal(etQuantity, tvTotal, price, tvBalance, maxCanBuy);
        android.text.TextWatcher watcher = new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateTotal.run(); }
            @Override public void afterTextChanged(android.text.Editable s) { }
        };
        etQuantity.setText("");
        etQuantity.addTextChangedListener(watcher);
        updateTotal.run();

        new AlertDialog.Builder(this)
                .setTitle("选择购买数量")
                .setView(dialogView)
                .setPositiveButton("购买", (dialog, which) -> confirmMedicinePurchase(etQuantity, maxCanBuy, medId, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Posts the item's item_type string together with the quantity. On success it toasts the
     * response message, or a default text when that is empty, and reloads both the catalogue and
     * the balance. An unsuccessful HTTP status, or a body that JsonUtils.isSuccess rejects, shows
     * the server error text instead.
     */
    private void buyFarmItem(JsonObject item, int quantity) {
        JsonObject body = new JsonObject();
        body.addProperty("item_type", JsonUtils.getStringField(item, "item_type"));
        body.addProperty("quantity", quantity);
        apiService.buyItem(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Skips all UI work if the activity closed while the request was in flight.
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (response.isSuccessful() && resp != null && JsonUtils.isSuccess(resp)) {
                    // The server's message field is reused as the success text.
                    String msg = JsonUtils.parseErrorMessage(resp);
                    ToastUtil.showToast(ItemShopActivity.this, msg.isEmpty() ? "购买成功" : msg);
                    loadFarmItems();
                    loadBalance();
                } else {
                    ToastUtil.showToast(ItemShopActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ItemShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Same request and response handling as buyFarmItem, but it sends food_id. After success it
     * reruns the whole catalogue chain, not just the pet food list.
     */
    private void buyPetFood(int foodId, int quantity) {
        JsonObject body = new JsonObject();
        body.addProperty("food_id", foodId);
        body.addProperty("quantity", quantity);
        apiService.buyPetFood(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (response.isSuccessful() && resp != null && JsonUtils.isSuccess(resp)) {
                    String msg = JsonUtils.parseErrorMessage(resp);
                    ToastUtil.showToast(ItemShopActivity.this, msg.isEmpty() ? "购买成功" : msg);
                    loadFarmItems();
                    loadBalance();
                } else {
                    ToastUtil.showToast(ItemShopActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ItemShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Same request and response handling as buyFarmItem, but it sends medicine_id and posts to the
     * medicine endpoint.
     */
    private void buyPetMedicine(int medId, int quantity) {
        JsonObject body = new JsonObject();
        body.addProperty("medicine_id", medId);
        body.addProperty("quantity", quantity);
        apiService.buyPetMedicine(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (response.isSuccessful() && resp != null && JsonUtils.isSuccess(resp)) {
                    String msg = JsonUtils.parseErrorMessage(resp);
                    ToastUtil.showToast(ItemShopActivity.this, msg.isEmpty() ? "购买成功" : msg);
                    loadFarmItems();
                    loadBalance();
                } else {
                    ToastUtil.showToast(ItemShopActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ItemShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Never returns less than 1. Empty text, non-numeric text or a number too large for int hits
     * the catch and gives 1, and "0" or "-3" is raised to 1.
     */
    private int parseQuantity(EditText etQuantity) {
        try {
            return Math.max(1, Integer.parseInt(etQuantity.getText().toString().trim()));
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * This is only a preview. The total uses the parsed quantity without the maxCanBuy cap, so
     * typing 20 at price 30 shows 600 even when only 8 are affordable.
     */
    private void updateFarmTotal(EditText etQuantity, TextView tvTotal, int price, TextView tvBalance, int maxCanBuy) {
        int qty = parseQuantity(etQuantity);
        int total = price * qty;
        tvTotal.setText("合计：" + total + " 银两");
        tvBalance.setText("当前银两：" + balance + "（最多买 " + maxCanBuy + " 个）");
    }

    /**
     * Clamps the quantity into 1..maxCanBuy, applying the floor last. If maxCanBuy is 0 (for
     * example balance 20, price 30), min gives 0 and the floor lifts it back to 1, so a one-unit
     * request is still sent.
     */
    private void confirmFarmPurchase(EditText etQuantity, int maxCanBuy, JsonObject item, android.content.DialogInterface dialog, int which) {
        int qty = parseQuantity(etQuantity);
        qty = Math.min(qty, maxCanBuy);
        if (qty < 1) qty = 1;
        buyFarmItem(item, qty);
    }

    private void updatePetFoodTotal(EditText etQuantity, TextView tvTotal, int price, TextView tvBalance, int maxCanBuy) {
        int qty = parseQuantity(etQuantity);
        int total = price * qty;
        tvTotal.setText("合计：" + total + " 银两");
        tvBalance.setText("当前银两：" + balance + "（最多买 " + maxCanBuy + " 个）");
    }

    /**
     * Applies the same clamping as confirmFarmPurchase, then buys by food id.
     */
    private void confirmPetFoodPurchase(EditText etQuantity, int maxCanBuy, int foodId, android.content.DialogInterface dialog, int which) {
        int qty = parseQuantity(etQuantity);
        qty = Math.min(qty, maxCanBuy);
        if (qty < 1) qty = 1;
        buyPetFood(foodId, qty);
    }

    private void updateMedicineTotal(EditText etQuantity, TextView tvTotal, int price, TextView tvBalance, int maxCanBuy) {
        int qty = parseQuantity(etQuantity);
        int total = price * qty;
        tvTotal.setText("合计：" + total + " 银两");
        tvBalance.setText("当前银两：" + balance + "（最多买 " + maxCanBuy + " 个）");
    }

    /**
     * Applies the same clamping as confirmFarmPurchase, then buys by medicine id.
     */
    private void confirmMedicinePurchase(EditText etQuantity, int maxCanBuy, int medId, android.content.DialogInterface dialog, int which) {
        int qty = parseQuantity(etQuantity);
        qty = Math.min(qty, maxCanBuy);
        if (qty < 1) qty = 1;
        buyPetMedicine(medId, qty);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_shop);
        titleView = findViewById(R.id.tv_title);
        // 道具商店主页面：不显示顶部标题
        titleView.setVisibility(View.GONE);
        listView = findViewById(R.id.list_view);
        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);
        // An empty header means there is no stored login. The activity then closes before the list
        // is set up or anything is loaded, even though apiService was already created.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        // The adapter starts empty; rows arrive only when the load chain reaches loadMedicines.
        adapter = new ArrayAdapter<>(this, R.layout.simple_list_item_4line, new ArrayList<>());
        listView.setAdapter(adapter);
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.btn_refresh).setOnClickListener(this::onRefreshClicked);
        listView.setOnItemClickListener(this::onItemClicked);
        // The catalogue and the balance load in parallel, and their callbacks may finish in either
        // order.
        loadFarmItems();
        loadBalance();
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onRefreshClicked(View v) {
        // Refresh reruns only the catalogue chain; the balance is reloaded on start and after
        // successful purchases.
        loadFarmItems();
    }

    private void onItemClicked(android.widget.AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past items.size() are ignored. This covers the single placeholder row
        // shown when all three catalogues are empty, because items is then empty. Medicine is
        // tested before pet food, and the load code never sets both flags on one row.
        if (position >= 0 && position < items.size()) {
            if (medicineFlags.get(position)) {
                showMedicineDialog(items.get(position));
            } else if (petFoodFlags.get(position)) {
                showPetFoodDialog(items.get(position));
            } else {
                showFarmItemDialog(items.get(position));
            }
        }
    }

    /**
     * Fetches the balance. A failed request or a non-success status leaves the previous value, so
     * until the first reply arrives, dialogs compute maxCanBuy from 0.
     */
    private void loadBalance() {
        apiService.silverBalance(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // The current balance is passed as the default, so a reply without a balance
                    // field keeps it.
                    balance = JsonUtils.getLongOrDefault(data, "balance", balance);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) { }
        });
    }

    /**
     * Second step of the chain. It appends pet food rows, flagged as pet food, to the shared lists
     * and the display list, then hands off to loadMedicines. A non-success response adds nothing
     * but still continues. A network failure ends the chain, so the adapter keeps its previous
     * rows.
     */
    private void loadPetFoods(List<String> displayList) {
        petFoods.clear();
        apiService.petFoods(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = response.body();
                    JsonArray list = JsonUtils.getDataArray(body);
                    if (list != null) {
                        for (JsonElement el : list) {
                            if (!el.isJsonObject()) continue;
                            JsonObject f = el.getAsJsonObject();
                            petFoods.add(f);
                            items.add(f);
                            petFoodFlags.add(true);
                            medicineFlags.add(false);
                            // Pet food rows also show satiety minutes alongside the name, price
                            // and description that other rows show.
                            displayList.add(JsonUtils.getStringField(f, "name") + "   价格 " + JsonUtils.getInt(f, "price") + "  · 饱腹 " + JsonUtils.getInt(f, "satiety_minutes") + " 分钟  （" + JsonUtils.getStringField(f, "description") + "）");
                        }
                    }
                }
                loadMedicines(displayList);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                titleView.setText("道具商店");
                ToastUtil.showToast(ItemShopActivity.this, "狗粮加载失败：" + t.getMessage());
            }
        });
    }

    /**
     * First step of the chain. The row lists are cleared only when the response arrives, so the
     * old rows stay clickable while loading.
     */
    private void loadFarmItems() {
        titleView.setText("加载中...");
        apiService.farmItems(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Clearing here, before the later steps append, keeps items and both flag lists
                // the same length as displayList.
                items.clear();
                petFoodFlags.clear();
                medicineFlags.clear();
                List<String> displayList = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = response.body();
                    JsonArray list = JsonUtils.getDataArray(body);
                    if (list != null) {
                        for (JsonElement el : list) {
                            if (!el.isJsonObject()) continue;
                            JsonObject item = el.getAsJsonObject();
                            items.add(item);
                            petFoodFlags.add(false);
                            medicineFlags.add(false);
                            displayList.add(JsonUtils.getStringField(item, "name") + "   价格 " + JsonUtils.getInt(item, "price") + "  （" + JsonUtils.getStringField(item, "description") + "）");
                        }
                    }
                } else {
                    // An error response is reported, but the chain still goes on to load pet foods
                    // and medicines.
                    ToastUtil.showToast(ItemShopActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
                // Passes the same displayList on, and each later step appends to it in place.
                loadPetFoods(displayList);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                titleView.setText("道具商店");
                ToastUtil.showToast(ItemShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Last step of the chain. It appends medicine rows and only then replaces the adapter contents
     * with the accumulated list, so rows and items line up by index.
     */
    private void loadMedicines(List<String> displayList) {
        medicines.clear();
        apiService.petMedicines(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = response.body();
                    JsonArray list = JsonUtils.getDataArray(body);
                    if (list != null) {
                        for (JsonElement el : list) {
                            if (!el.isJsonObject()) continue;
                            JsonObject m = el.getAsJsonObject();
                            medicines.add(m);
                            items.add(m);
                            petFoodFlags.add(false);
                            medicineFlags.add(true);
                            displayList.add(JsonUtils.getStringField(m, "name") + "   价格 " + JsonUtils.getInt(m, "price") + "  （" + JsonUtils.getStringField(m, "description") + "）");
                        }
                    }
                }
                // With no rows from any catalogue, one placeholder row is shown. It has no
                // matching entry in items, so clicks on it are ignored.
                if (displayList.isEmpty()) {
                    displayList.add("商店暂无可购买道具");
                }
                titleView.setText("道具商店 · 点击购买（化肥/农药 · 狗粮 · 药品）；狗粮/药品购买后排进背包");
                adapter.clear();
                adapter.addAll(displayList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                titleView.setText("道具商店");
                ToastUtil.showToast(ItemShopActivity.this, "药品加载失败：" + t.getMessage());
            }
        });
    }
}
