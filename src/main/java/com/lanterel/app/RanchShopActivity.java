/*
 * Shows the ranch shop's animal list, lets the player pick a quantity of one animal and sends the
 * purchase. loadShop fetches the catalogue into two parallel lists, then loadRanchState fetches
 * the free slot count and silver balance into fields. purchase reads those fields to cap the
 * quantity offered in a dialog, and buyAnimal posts the order and reloads the shop on success.
 * Every network callback first checks whether the activity is finishing or destroyed before
 * touching views or fields.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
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

public class RanchShopActivity extends AppCompatActivity {

    private String token;
    private ApiService apiService;
    private ListView listView;
    private TextView emptyView;
    /**
     * Keeps the layout's own empty-list text so it can be shown again after an error message has
     * replaced it.
     */
    private CharSequence emptyText;

    /**
     * items and animals are filled together in loadShop, so the label at index i describes the
     * JSON object at index i, and a clicked list position picks the matching animal.
     */
    private final List<String> items = new ArrayList<>();
    private final List<JsonObject> animals = new ArrayList<>();

    /**
     * These three values are filled by callbacks. Until the responses arrive they stay false or
     * zero, so a purchase attempted before then is refused as if the ranch were full.
     */
    private boolean authorized = false;
    private int freeSlots = 0;
    private long balance = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranch_shop);
        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.list_ranch_shop);
        emptyView = findViewById(R.id.tv_ranch_shop_empty);
        emptyText = emptyView.getText();
        findViewById(R.id.btn_purchase_time_right).setVisibility(View.GONE);

        findViewById(R.id.iv_back_notice).setOnClickListener(this::onBackClicked);

        listView.setAdapter(new ArrayAdapter<>(this, R.layout.item_small_p, items));
        listView.setOnItemClickListener(this::onItemClicked);

        // Checked after the views are wired, so the screen is fully set up even when it closes at
        // once.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        loadShop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so returning to this screen refreshes the list
        // and the slot and balance values.
        if (!token.isEmpty()) {
            loadShop();
        }
    }

    private void loadShop() {
        apiService.ranchShop(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Stops the callback from updating views of a closing activity.
                if (isFinishing() || isDestroyed()) return;

                JsonObject body = response.body();

                // Both lists are cleared before the success check, so a failed load shows an empty
                // list with the error instead of stale rows.
                items.clear();
                animals.clear();

                if (body == null || !JsonUtils.isSuccess(body)) {
                    String msg = JsonUtils.parseErrorMessage(body);
                    emptyView.setText("加载失败：" + msg);
                    emptyView.setVisibility(View.VISIBLE);
                    ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
                    return;
                }

                JsonObject data = JsonUtils.getDataObject(body);
                authorized = JsonUtils.getBoolean(data, "is_authorized");

                JsonArray arr;
                // A missing or non-array "animals" is treated as an empty catalogue rather than an
                // error.
                if (data.has("animals") && data.get("animals").isJsonArray()) {
                    arr = data.getAsJsonArray("animals");
                } else {
                    arr = new JsonArray();
                }

                for (int i = 0; i < arr.size(); i++) {
                    JsonObject a = arr.get(i).getAsJsonObject();
                    animals.add(a);

                    // Builds a three-line label: name, an exclusive marker when "exclusive" is 1,
                    // price and ranch level, then output timing and sale price, then feed and
                    // clean costs.
                    String line = JsonUtils.getStringField(a, "name") +
                            (JsonUtils.getInt(a, "exclusive") == 1 ? "（授权专属）" : "") +
                            " · 售价 " + JsonUtils.getInt(a, "buy_price") + " 银两（需牧场 " + JsonUtils.getInt(a, "level_req") + "级）" +
                            "\n    产出：" + JsonUtils.getInt(a, "produce_minutes") + "分钟×" + JsonUtils.getInt(a, "produce_amount") + "（卖 " + JsonUtils.getInt(a, "produce_price") + "两/个）" +
                            "\n    喂食 " + JsonUtils.getInt(a, "feed_cost") + "两 · 打扫 " + JsonUtils.getInt(a, "clean_cost") + "两";
                    items.add(line);
                }

                if (animals.isEmpty()) {
                    emptyView.setText(emptyText);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();

                // 拉取当前空栏位与银两
                loadRanchState();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On network failure the lists and adapter are left as they were; only the message
                // is shown.
                if (isFinishing() || isDestroyed()) return;
                String errorMsg = "网络错误：" + t.getMessage();
                emptyView.setText(errorMsg);
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadRanchState() {
        apiService.ranchState(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Any failed or empty response leaves freeSlots at its previous value.
                if (!response.isSuccessful() || response.body() == null) return;
                JsonObject data = JsonUtils.getDataObject(response.body());

                // Free slots are the owned slots minus the JSON objects in the ranch's "animals"
                // array. For example, 5 owned slots and 3 objects give 2, and 3 slots with 4
                // objects gives 0 because of the max.
                int slotsOwned = JsonUtils.getInt(data, "slots_owned");

                JsonArray ranchAnimals = null;
                if (data.has("animals") && data.get("animals").isJsonArray()) {
                    ranchAnimals = data.getAsJsonArray("animals");
                }

                int occupied = 0;
                if (ranchAnimals != null) {
                    for (JsonElement el : ranchAnimals) {
                        if (el.isJsonObject()) occupied++;
                    }
                }
                freeSlots = Math.max(0, slotsOwned - occupied);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) { }
        });

        apiService.silverBalance(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // If "balance" is missing, the old value is kept as the default.
                    balance = JsonUtils.getLongOrDefault(data, "balance", balance);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) { }
        });
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a position with no matching animal object.
        if (position < animals.size()) {
            JsonObject target = animals.get(position);
            purchase(target);
        }
    }

    private void purchase(JsonObject a) {
        // Exclusive animals need authorization, which comes from the last loadShop result.
        if (JsonUtils.getInt(a, "exclusive") == 1 && !authorized) {
            ToastUtil.showToast(this, "「" + JsonUtils.getStringField(a, "name") +
                    "」为授权（钻石会员）专属动物，请先购买授权");
            return;
        }

        int price = JsonUtils.getInt(a, "buy_price");
        String animalName = JsonUtils.getStringField(a, "name");
        int animalId = JsonUtils.getInt(a, "id");

        // byMoney is how many the balance covers. For example, a balance of 250 at price 60 gives
        // 4, and with 3 free slots the cap becomes 3. A price of 0 or less skips the division and
        // allows 9999.
        int byMoney = price > 0 ? (int) Math.min(Integer.MAX_VALUE, balance / price) : 9999;
        int maxByCapacity = Math.min(freeSlots, byMoney);

        // The messages tell a full ranch apart from too little silver. Slots are checked first, so
        // a player with no slots and no money is told the ranch is full.
        if (maxByCapacity <= 0) {
            if (freeSlots <= 0) {
                ToastUtil.showToast(this, "牧场栏位已满，请先放养动物再购买");
            } else {
                ToastUtil.showToast(this, "银两不足，无法购买「" + animalName + "」");
            }
            return;
        }

        // Copied into a final local so the lambdas below can capture it.
        final int finalMaxQty = maxByCapacity;

        View qtyView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_qty, null);
        TextView tvTitle = qtyView.findViewById(R.id.tv_qty_title);
        EditText edtQty = qtyView.findViewById(R.id.edt_qty);
        TextView tvTotal = qtyView.findViewById(R.id.tv_qty_total);
        TextView tvBalance = qtyView.findViewById(R.id.tv_qty_balance);

        // The title shows the free slot count fetched earlier, not a fresh value.
        tvTitle.setText("购买 " + animalName + "（空栏位 " + freeSlots + " 个）");

        // Recomputes the total from the clamped quantity, so a typed 10 with a cap of 3 shows the
        // price for 3.
        Runnable updateTotal = () -> {
            int q = parseQuantity(edtQty, finalMaxQty);
            tvTotal.setText("合计：" + (price * q) + " 银两");
            tvBalance.setText("当前银两：" + balance + "（最多可买 " + finalMaxQty + " 只）");
        };

        // Prefills the largest allowed quantity.
        edtQty.setText(String.valueOf(Math.min(freeSlots, byMoney)));
        edtQty.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Refreshes the total on every edit.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateTotal.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        updateTotal.run();

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        // Cancel only closes the dialog; Buy reads the field once more when pressed.
        dlgBuilder.setTitle("选择购买数量")
                .setView(qtyView)
                .setPositiveButton("购买", (dialog, which) -> onPurchaseConfirmed(edtQty, finalMaxQty, a, animalId, price, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onPurchaseConfirmed(
            EditText edtQty,
            int finalMaxQty,
            JsonObject a,
            int animalId,
            int price,
            DialogInterface dialog,
            int which
    ) {
        // The final quantity goes through the same clamp as the displayed total, so the order
        // matches what the dialog showed, with at least 1.
        int qty = parseQuantity(edtQty, finalMaxQty);
        buyAnimal(a, animalId, price, qty < 1 ? 1 : qty);
    }

    private void buyAnimal(JsonObject a, int animalId, int price, int quantity) {
        JsonObject body = new JsonObject();
        // The request carries only the animal id and quantity; the price stays on the client for
        // display.
        body.addProperty("animal_id", animalId);
        body.addProperty("quantity", quantity);
        apiService.ranchBuy(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject result = response.body();
                if (result != null && JsonUtils.isSuccess(result)) {
                    JsonObject data = JsonUtils.getDataObject(result);
                    // If the response omits "bought", the requested quantity is shown instead.
                    int bought = JsonUtils.getIntOrDefault(data, "bought", quantity);
                    ToastUtil.showToast(RanchShopActivity.this,
                            "购买成功，已放入 " + bought + " 只「" + JsonUtils.getStringField(a, "name") + "」");
                    // Reloading the shop also runs loadRanchState, so free slots and balance
                    // reflect the purchase before the next dialog.
                    loadShop();
                } else {
                    // Covers both a null body and a body that reports failure; both go to
                    // parseErrorMessage.
                    String msg = JsonUtils.parseErrorMessage(result);
                    ToastUtil.showToast(RanchShopActivity.this, msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RanchShopActivity.this,
                        "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Turns the field text into a quantity from 1 to maxQty. For example, "0" or "-2" becomes 1,
     * "7" with max 3 becomes 3, and empty or non-numeric text such as "abc" throws inside the
     * parse and also becomes 1.
     */
    private int parseQuantity(EditText edtQty, int maxQty) {
        try {
            int value = Integer.parseInt(edtQty.getText().toString().trim());
            if (value < 1) return 1;
            return Math.min(value, maxQty);
        } catch (Exception ignored) {
            return 1;
        }
    }

}
