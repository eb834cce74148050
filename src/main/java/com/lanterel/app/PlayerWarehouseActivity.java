/*
 * Shows the player's inventory grouped into categories and lets the player sell items back to the
 * server. A reload increments a request counter, clears the item list and asks one combined
 * endpoint for everything. If that reply lacks the expected shape or the call fails, seven
 * separate endpoints are queried instead, and each callback sets its own loaded flag. Only when
 * all eight flags are set does refreshIfReady redraw the list, either as category rows with counts
 * or as the rows of the selected category. Tapping an item row opens a quantity dialog, the sale
 * is routed to an endpoint by the item's type, and a successful sale triggers another reload.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.text.InputType;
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

public class PlayerWarehouseActivity extends AppCompatActivity {

    /**
     * Display order of the top-level list; showCategories walks only this array, so an item whose
     * type is not listed here never appears under any category.
     */
    private static final String[] categoryOrder = new String[]{
            "process","pill","artifact","material",
            "produce","seed","farm_item",
            "pet_food","pet_medicine","cat","pet","gift","trade"
    };

    private ListView listView;
    private TextView statusView;
    private ArrayAdapter<String> adapter;
    private String userToken;
    private ApiService apiService;

    /**
     * Flat list of entries from every source, in arrival order; row positions in the category view
     * are mapped back to entries by filtering this list in that same order.
     */
    private final List<WarehouseItem> items = new ArrayList<>();
    private final List<String> visibleCategories = new ArrayList<>();


    /**
     * One flag per data source; reload resets all of them to false, and refreshIfReady redraws
     * only once every one is true again.
     */
    private boolean arenaBagLoaded  = false;
    private boolean produceLoaded   = false;
    private boolean cropsLoaded     = false;
    private boolean itemsLoaded     = false;
    private boolean catsLoaded      = false;
    private boolean petsLoaded      = false;
    private boolean warehouseLoaded = false;
    private boolean shopLoaded      = false;
    // Incremented on every reload; callbacks from older reloads are ignored
    private int requestId = 0;

    // 0 = category list, 1 = items of the selected category
    private int viewMode = 0;
    private String selectedCategory = null;


    /**
     * Returns null when the object is null, lacks the key or holds a non-array there; every add
     * method treats a null array as nothing to add.
     */
    private static JsonArray getArray(JsonObject d, String key) {
        if (d == null ||!d.has(key)
                ||!d.get(key).isJsonArray()) return null;
        return d.getAsJsonArray(key);
    }



    /**
     * One inventory row built from a server record: type picks both the category and the sell
     * endpoint, source keeps the raw record for fields sellItem reads later, and itemId or refKey
     * hold the identifier sent for sales that use it.
     */
    private static class WarehouseItem {
        String    name;
        int       count;
        String    type;
        boolean   sellable;
        long      unitPrice;
        /**
         * Only gift entries replace this default label, based on the record's currency field.
         */
        String    currency = "银两";
        /**
         * Set only for trade entries, and shown in place of the price while the entry is not
         * sellable.
         */
        String    waitText;
        JsonObject source;
        int       itemId;
        String    refKey;
    }

    /**
     * Prefills the quantity with the full held count and shows what selling everything would
     * yield, e.g. 12 units at unit price 45 give 540. Trade entries state that they sell back at
     * their buy price, while the others mention the 90% rate.
     */
    private void showSellDialog(final WarehouseItem item) {
        final int avail = item.count;
        // The product is computed in long arithmetic, so a large count times a large price does
        // not wrap around as an int would.
        final long subtotal = (long) item.count * item.unitPrice;

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(avail));
        // Puts the cursor after the prefilled number so the player can edit it directly.
        input.setSelection(input.getText().length());

        String msg;
        if ("trade".equals(item.type)) {
            msg = "卖回系统单价 "+item.unitPrice+" 银两/件（按买入价原价）"
                    +"\n全部卖出可得 "+subtotal+" 银两"
                    +"\n请输入卖出数量";
        } else {
            msg = "持有 "+avail+" 个，回收单价 "+item.unitPrice+" "+item.currency
                    +"\n全部出售可得约 "+subtotal+" "+item.currency
                    +"\n（九折回收）"
                    +"\n请输入出售数量";
        }

        new AlertDialog.Builder(this)
                .setTitle("出售 "+item.name)
                .setMessage(msg)
                .setView(input)
                .setPositiveButton("出售", (d, w) -> onSellConfirmed(input, avail, item, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Unknown keys fall through and are shown as the raw key.
     */
    private static String categoryLabel(String key) {
        switch (key) {
            case "process":      return "加工品";
            case "pill":         return "丹药";
            case "artifact":     return "炼器";
            case "material":     return "原材料";
            case "produce":      return "家园产物";
            case "seed":         return "种子";
            case "farm_item":    return "道具（化肥/农药）";
            case "pet_food":     return "狗粮";
            case "pet_medicine": return "药品";
            case "pet":          return "守护犬";
            case "cat":          return "机器猫";
            case "gift":         return "收到的礼物";
            case "trade":        return "商贸货存";
            default:             return key;
        }
    }

    /**
     * Linear scan; showCategories calls this once per category, so a redraw costs categories times
     * entries.
     */
    private int countItems(String type) {
        int n = 0; for (WarehouseItem it: items) if (type.equals(it.type)) n++; return n;
    }
    /**
     * Chooses the endpoint and payload by type. The four bag types send the record id from source,
     * produce sends crop_id from source, and gift and trade send itemId. Every other type goes to
     * sellHome with kind set to the type. Cat and pet entries are never sellable, so onItemClicked
     * never passes them here. All replies go to SellCallback.
     */
    private void sellItem(WarehouseItem item, int qty) {
        switch (item.type) {
            case "process":
            case "pill":
            case "artifact":
            case "material": {
                JsonObject p = new JsonObject();
                // These types are built only by addBagItems, which always sets source, so the id
                // lookup has a record to read.
                p.addProperty("user_item_id", JsonUtils.getInt(item.source, "id"));
                p.addProperty("quantity", qty);
                apiService.arenaSell(userToken, p).enqueue(new SellCallback());
                break;
            }
            case "produce": {
                JsonObject p = new JsonObject();
                // addProduceItems always sets source, so crop_id comes straight from the produce
                // record.
                p.addProperty("crop_id", JsonUtils.getInt(item.source, "crop_id"));
                p.addProperty("quantity", qty);
                apiService.sell(userToken, p).enqueue(new SellCallback());
                break;
            }
            case "gift": {
                JsonObject p = new JsonObject();
                p.addProperty("id", item.itemId);
                p.addProperty("count", qty);
                apiService.giftSell(userToken, p).enqueue(new SellCallback());
                break;
            }
            case "trade": {
                JsonObject p = new JsonObject();
                p.addProperty("holding_id", item.itemId);
                p.addProperty("quantity", qty);
                apiService.shopHoldingSell(userToken, p).enqueue(new SellCallback());
                break;
            }
            default: {
                JsonObject p = new JsonObject();
                p.addProperty("kind", item.type);
                // Farm items are identified by their type string held in refKey, while pet food,
                // pet medicine and seeds send the numeric itemId.
                if ("farm_item".equals(item.type)) p.addProperty("ref_id", item.refKey);
                else p.addProperty("ref_id", item.itemId);
                p.addProperty("quantity", qty);
                apiService.sellHome(userToken, p).enqueue(new SellCallback());
                break;
            }
        }
    }
    /**
     * Counts only entries of the selected category, in list order, which matches the rows
     * showCategoryItems builds. For example, with entries [seed A, gift B, seed C], category seed
     * and pos 1, this returns C. It returns null for the placeholder row of an empty category or
     * for an out-of-range position.
     */
    private WarehouseItem getSelectedItem(int pos) {
        int idx = 0;
        for (WarehouseItem it: items) {
            if (!it.type.equals(selectedCategory)) continue;
            if (idx == pos) return it;
            idx++;
        }
        return null;
    }


    // Fallback when the combined warehouse endpoint is unavailable
    private void loadAllSeparately(int req) {
        loadArenaBag(req);
        loadProduce(req);
        loadCrops(req);
        loadItems(req);
        loadCats(req);
        loadPets(req);
        loadShopGoods(req);
        // The combined source counts as done because its data is being replaced by the calls
        // above. Retrofit delivers these callbacks later on the main thread, so none can check the
        // flags before this assignment.
        warehouseLoaded = true;
    }
    /**
     * Only three labels are recognized; any other label, including a missing one, is filed as
     * material.
     */
    private static String categoryFromLabel(String cat) {
        if ("加工品".equals(cat)) return "process";
        if ("丹药".equals(cat)) return "pill";
        if ("器物".equals(cat)) return "artifact";
        return "material";
    }
    /**
     * Empty or non-numeric text leaves qty at 0. Only 1 through avail is accepted: with avail 5,
     * entering 0 or 6 shows the invalid toast and sends nothing, while 3 sells 3.
     */
    private void onSellConfirmed(EditText input, int avail, WarehouseItem item, android.content.DialogInterface d, int w) {
        int qty = 0;
        try { qty = Integer.parseInt(input.getText().toString().trim()); } catch (Exception e) {}
        if (qty <= 0 || qty > avail) {
            ToastUtil.showToast(this, "数量无效");
            return;
        }
        sellItem(item, qty);
    }
    /**
     * Same two-level behaviour as onBackPressed: leave the item view first, and close the screen
     * only from the category list.
     */
    private void onBackClicked(View v) {
        if (viewMode == 1) {
            viewMode = 0;
            selectedCategory = null;
            showCategories();
        } else {
            finish();
        }
    }
    private void onItemClicked(AdapterView<?> parent, View v, int pos, long id) {
        if (viewMode == 0) {
            // The placeholder row of an empty inventory has no matching category, so it is
            // rejected here.
            if (pos < 0 || pos >= visibleCategories.size()) return;
            // visibleCategories is rebuilt together with the rows in showCategories, so the row
            // position indexes it directly.
            selectedCategory = visibleCategories.get(pos);
            viewMode = 1;
            showCategoryItems();
        } else {
            WarehouseItem target = getSelectedItem(pos);
            if (target == null) return;
            // Trade entries explain when they become sellable using the server's wait text, and
            // the others just say they cannot be sold.
            if (!target.sellable) {
                String tip = "trade".equals(target.type)
                        ? "「"+target.name+"」还没到可卖时间："+target.waitText
                        : "「"+target.name+"」不可出售";
                ToastUtil.showToast(PlayerWarehouseActivity.this, tip);
                return;
            }
            showSellDialog(target);
        }
    }
    /**
     * Incrementing requestId first makes callbacks still pending from an earlier reload drop their
     * results, so they cannot append to the freshly cleared list. The old rows stay on screen
     * until the new round finishes and refreshIfReady redraws.
     */
    private void reload() {
        final int req = ++requestId;
        warehouseLoaded = itemsLoaded = cropsLoaded =
                catsLoaded = petsLoaded = produceLoaded = arenaBagLoaded = shopLoaded = false;
        items.clear();
        statusView.setText("加载中...");
        loadWarehouse(req);
    }

    /**
     * The combined reply is used only when its data object holds "treasure". In that case all
     * eight categories are filled from its arrays, and a missing array simply adds nothing. Any
     * other reply, including an error status, switches to the separate loaders.
     */
    private void loadWarehouse(final int req) {
        apiService.playerWarehouse(userToken).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                // Drops replies that arrive after the screen is closing or after a newer reload
                // began.
                if (isFinishing() || isDestroyed() || req != requestId) return;

                JsonObject d = (r.isSuccessful() && r.body() != null)
                        ? JsonUtils.getDataObject(r.body()) : null;
                if (d != null && d.has("treasure")) {
                    addBagItems(getArray(d, "treasure"));
                    addProduceItems(getArray(d, "produce"));
                    addSeedItems(getArray(d, "seeds"));
                    addItemRecords(getArray(d, "farm_items"));
                    addCatItems(getArray(d, "cats"));
                    addPetItems(getArray(d, "pets"));
                    addGiftItems(getArray(d, "received_gifts"));
                    addTradeItems(getArray(d, "trade_goods"));
                    // All flags are set before refreshIfReady so the screen redraws at once from
                    // this single reply.
                    shopLoaded      = true;
                    warehouseLoaded = true;
                    petsLoaded    = true;
                    catsLoaded    = true;
                    itemsLoaded   = true;
                    cropsLoaded   = true;
                    produceLoaded = true;
                    arenaBagLoaded = true;
                    refreshIfReady();
                } else {
                    loadAllSeparately(req);
                }
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed() || req != requestId) return;
                loadAllSeparately(req);
            }
        });
    }

    /**
     * Each separate loader sets its flag on success, on an error status and on network failure
     * alike. A failing source therefore never blocks the redraw; it only contributes no entries.
     */
    private void loadCats(final int req) {
        apiService.myCats(userToken).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed() || req != requestId) return;
                catsLoaded = true;
                if (r.isSuccessful() && r.body() != null) {
                    JsonArray list = JsonUtils.getDataArray(r.body());
                    if (list != null) addCatItems(list);
                }
                refreshIfReady();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (req != requestId) return;
                catsLoaded = true;
                refreshIfReady();
            }
        });
    }

    /**
     * Feeds farm items, pet food and pet medicine through addItemRecords.
     */
    private void loadItems(final int req) {
        apiService.myItems(userToken).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed() || req != requestId) return;
                itemsLoaded = true;
                if (r.isSuccessful() && r.body() != null) {
                    JsonArray list = JsonUtils.getDataArray(r.body());
                    if (list != null) addItemRecords(list);
                }
                refreshIfReady();

            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (req != requestId) return;
                itemsLoaded = true;
                refreshIfReady();

            }
        });
    }

    /**
     * Pet entries are display-only; addPetItems marks them unsellable.
     */
    private void loadPets(final int req) {
        apiService.myPets(userToken).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed() || req != requestId) return;
                petsLoaded = true;
                if (r.isSuccessful() && r.body() != null) {
                    JsonArray list = JsonUtils.getDataArray(r.body());
                    if (list != null) addPetItems(list);
                }
                refreshIfReady();

            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (req != requestId) return;
                petsLoaded = true;
                refreshIfReady();

            }
        });
    }

    /**
     * Fills the produce category.
     */
    private void loadProduce(final int req) {
        apiService.produce(userToken).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed() || req != requestId) return;
                produceLoaded = true;
                if (r.isSuccessful() && r.body() != null) {
                    JsonArray list = JsonUtils.getDataArray(r.body());
                    if (list != null) addProduceItems(list);
                }
                refreshIfReady();

            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (req != requestId) return;
                produceLoaded = true;
                refreshIfReady();

            }
        });
    }

    /**
     * Fills the seed category from the crop list requested with the "farm" argument.
     */
    private void loadCrops(final int req) {
        apiService.cropList(userToken, "farm").enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed() || req != requestId) return;
                cropsLoaded = true;
                if (r.isSuccessful() && r.body() != null) {
                    JsonArray list = JsonUtils.getDataArray(r.body());
                    if (list != null) addSeedItems(list);
                }
                refreshIfReady();

            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (req != requestId) return;
                cropsLoaded = true;
                refreshIfReady();

            }
        });
    }

    /**
     * Unlike the array-style sources, trade goods sit under data.goods.
     */
    private void loadShopGoods(final int req) {
        apiService.shopTradeGoods(userToken).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed() || req != requestId) return;
                shopLoaded = true;
                if (r.isSuccessful() && r.body() != null) {
                    JsonObject d = JsonUtils.getDataObject(r.body());
                    // An absent or non-array goods field becomes an empty array, so nothing is
                    // added.
                    JsonArray goods = d != null && d.has("goods") && d.get("goods").isJsonArray()
                            ? d.getAsJsonArray("goods") : new JsonArray();
                    addTradeItems(goods);
                }
                refreshIfReady();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (req != requestId) return;
                shopLoaded = true;
                refreshIfReady();
            }
        });
    }
    /**
     * Bag records sit under data.list and feed the four categories that categoryFromLabel picks.
     */
    private void loadArenaBag(final int req) {
        apiService.arenaBag(userToken).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed() || req != requestId) return;
                arenaBagLoaded = true;
                if (r.isSuccessful() && r.body() != null) {
                    JsonObject d = JsonUtils.getDataObject(r.body());
                    JsonArray arr = d != null && d.has("list") && d.get("list").isJsonArray()
                            ? d.getAsJsonArray("list") : new JsonArray();
                    addBagItems(arr);
                }
                refreshIfReady();
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (req != requestId) return;
                arenaBagLoaded = true;
                refreshIfReady();
            }
        });
    }


    /**
     * Each cat is one unsellable row with count 1, named from its food_name field.
     */
    private void addCatItems(JsonArray list) {
        if (list == null) return;
        for (JsonElement e : list) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            WarehouseItem w = new WarehouseItem();
            w.name     = JsonUtils.getStringField(c, "food_name");
            w.count    = 1;
            w.sellable = false;
            w.type     = "cat";
            items.add(w);
        }
    }
    /**
     * Records with a quantity of 0 or less are skipped. The unit price is 90% of price, rounded
     * down by integer division: price 25 gives 25*9/10 = 22. Sellable follows the raw price being
     * positive.
     */
    private void addItemRecords(JsonArray list) {
        if (list == null) return;
        for (JsonElement e: list) {
            if (!e.isJsonObject()) continue;
            JsonObject r = e.getAsJsonObject();
            int qty = JsonUtils.getInt(r, "quantity");
            if (qty <= 0) continue;
            long p = JsonUtils.getLong(r, "price");

            // Pet food and medicine are referenced by id, other farm items by their type key
            String itemType = JsonUtils.getStringField(r, "item_type");
            String cat = "farm_item";
            int itemId = 0;
            String key = "";
            // Pet food and pet medicine get their own categories and numeric ids, and every other
            // item_type stays in farm_item with its type string as the key.
            if ("pet_food".equals(itemType)) { cat = "pet_food"; itemId = JsonUtils.getInt(r, "item_id"); }
            else if ("pet_medicine".equals(itemType)) { cat = "pet_medicine"; itemId = JsonUtils.getInt(r, "item_id"); }
            else key = itemType;

            WarehouseItem w = new WarehouseItem();
            w.name      = JsonUtils.getStringField(r, "name");
            w.count     = qty;
            w.unitPrice = p * 9L / 10L;
            w.sellable  = p > 0;
            w.type      = cat;
            w.itemId    = itemId;
            w.refKey    = key;
            items.add(w);
        }
    }

    /**
     * Pets are listed one per row and are never sellable.
     */
    private void addPetItems(JsonArray list) {
        if (list == null) return;
        for (JsonElement e: list) {
            if (!e.isJsonObject()) continue;
            JsonObject d = e.getAsJsonObject();
            WarehouseItem w = new WarehouseItem();
            w.name     = JsonUtils.getStringField(d, "name");
            w.count    = 1;
            w.sellable = false;
            w.type     = "pet";
            items.add(w);
        }

    }
    /**
     * Quantities of 0 or less are skipped, and sellability follows the discounted price, so a
     * sell_price of 1 gives unitPrice 0 and the entry is not sellable.
     */
    private void addProduceItems(JsonArray list) {
        if (list == null) return;
        for (JsonElement e: list) {
            if (!e.isJsonObject()) continue;
            JsonObject d = e.getAsJsonObject();
            int qty = JsonUtils.getInt(d, "quantity");
            if (qty <= 0) continue;
            WarehouseItem w = new WarehouseItem();
            w.name         = JsonUtils.getStringField(d, "name");
            w.count        = qty;
            w.unitPrice    = JsonUtils.getLong(d,"sell_price") * 9L / 10L;
            w.sellable     = w.unitPrice > 0;
            w.type         = "produce";
            w.source       = d;
            items.add(w);
        }
    }

    /**
     * Keeps gifts with a positive count. The gift's own id is what sellItem sends, and a currency
     * of "gold" switches the label shown in the sell dialog.
     */
    private void addGiftItems(JsonArray list) {
        if (list == null) return;
        for (JsonElement e : list) {
            if (!e.isJsonObject()) continue;
            JsonObject d = e.getAsJsonObject();
            int cnt = JsonUtils.getInt(d, "count");
            if (cnt <= 0) continue;
            WarehouseItem w = new WarehouseItem();
            w.name = JsonUtils.getStringField(d, "name");
            w.count = cnt;
            long price = JsonUtils.getLong(d, "price");
            w.currency = "gold".equals(JsonUtils.getStringField(d, "currency"))
                    ? "金币" : "银两";
            w.unitPrice = price * 9L / 10L;
            w.sellable = w.unitPrice > 0;
            w.type = "gift";
            w.itemId = JsonUtils.getInt(d, "id");
            w.source = d;
            items.add(w);
        }
    }

    /**
     * The held amount comes from my_seed, and rows with none are skipped. The price is seed_price
     * at 90%, and sellable follows the raw seed_price being positive.
     */
    private void addSeedItems(JsonArray list) {
        if (list == null) return;
        for (JsonElement e: list) {
            if (!e.isJsonObject()) continue;
            JsonObject d = e.getAsJsonObject();
            int qty = JsonUtils.getInt(d, "my_seed");
            if (qty <= 0) continue;
            WarehouseItem w = new WarehouseItem();
            w.name      = JsonUtils.getStringField(d, "name");
            w.count     = qty;
            long sp     = JsonUtils.getLong(d, "seed_price");
            w.unitPrice = sp * 9L / 10L;
            w.sellable  = sp > 0;
            w.type      = "seed";
            w.itemId    = JsonUtils.getInt(d, "id");
            items.add(w);
        }
    }

    /**
     * Trade goods keep the server's sell_unit undiscounted. Both sellable and the wait text come
     * from the record, so the server decides when a holding may be sold.
     */
    private void addTradeItems(JsonArray list) {
        if (list == null) return;
        for (JsonElement e : list) {
            if (!e.isJsonObject()) continue;
            JsonObject d = e.getAsJsonObject();
            int qty = JsonUtils.getInt(d, "quantity");
            if (qty <= 0) continue;
            WarehouseItem w = new WarehouseItem();
            w.name = JsonUtils.getStringField(d, "name");
            w.count = qty;
            w.unitPrice = JsonUtils.getLong(d, "sell_unit");
            w.sellable = JsonUtils.getBoolean(d, "sellable");
            w.waitText = JsonUtils.getStringField(d, "wait_text");
            w.type = "trade";
            w.itemId = JsonUtils.getInt(d, "holding_id");
            w.source = d;
            items.add(w);
        }
    }

    /**
     * Bag records use item_name and count, take a 90% price, and get their category from the
     * record's label via categoryFromLabel.
     */
    private void addBagItems(JsonArray list) {
        if (list == null) return;
        for (JsonElement e: list) {
            if (!e.isJsonObject()) continue;
            JsonObject d = e.getAsJsonObject();
            int cnt = JsonUtils.getInt(d, "count");
            if (cnt <= 0) continue;
            WarehouseItem w = new WarehouseItem();
            w.name      = JsonUtils.getStringField(d, "item_name");
            w.count     = cnt;
            w.unitPrice = JsonUtils.getLong(d, "price") * 9L / 10L;
            w.sellable  = w.unitPrice > 0;
            w.type      = categoryFromLabel(JsonUtils.getStringField(d, "category"));
            w.source    = d;
            items.add(w);
        }
    }

    /**
     * Redraws whichever level is showing, so a reload triggered after a sale keeps the player
     * inside the current category.
     */
    private void refreshIfReady() {
        if (arenaBagLoaded && produceLoaded && cropsLoaded
                && itemsLoaded && catsLoaded && petsLoaded &&
                warehouseLoaded && shopLoaded) {
            if (viewMode == 0) showCategories();
            else showCategoryItems();
        }
    }
    /**
     * Rebuilds visibleCategories and the rows together, so row i always names
     * visibleCategories[i]. Empty categories are left out. The status total is items.size(), which
     * counts entries, not units held.
     */
    private void showCategories() {
        List<String> display = new ArrayList<>();
        visibleCategories.clear();
        for (String c: categoryOrder) {
            int n = countItems(c);
            if (n > 0) {
                visibleCategories.add(c);
                display.add(categoryLabel(c) + "（" + n + "）");
            }
        }
        adapter.clear();
        if (display.isEmpty()) {
            display.add("仓库里还没有东西");
            statusView.setText("玩家仓库 · 仓库是空的，收货或加工后会出现在这里");
        } else {
            statusView.setText("玩家仓库 · 共 " + items.size()
                    + " 种物品，点分类进入查看（可出售按 9 折卖回）");
        }
        adapter.addAll(display);
        adapter.notifyDataSetChanged();
    }
    /**
     * Trade rows show the sell-back price or the wait text, and other rows show the 90% price or
     * an unsellable marker. sub counts entries in the category, not units.
     */
    private void showCategoryItems() {
        List<String> display = new ArrayList<>();
        int sub = 0;
        boolean isTrade = "trade".equals(selectedCategory);
        for (WarehouseItem it: items) {
            if (!it.type.equals(selectedCategory)) continue;
            sub++;
            if (isTrade) {
                if (it.sellable) {
                    display.add(it.name + "  ×" + it.count + "   （卖回单价 " + it.unitPrice + "/件，现在可卖）");
                } else {
                    display.add(it.name + "  ×" + it.count + "   （" + it.waitText + "）");
                }
            } else {
                if (it.sellable) {
                    display.add(it.name + "  ×" + it.count + "   （回收价 " + it.unitPrice + "/个）");
                } else {
                    display.add(it.name + "  ×" + it.count + "   （不可出售）");
                }
            }
        }
        // The placeholder row added here matches no entry, so getSelectedItem returns null for it.
        if (display.isEmpty()) {
            display.add("（该类暂无物品）");
            statusView.setText(categoryLabel(selectedCategory) + " · 暂无物品");
        } else if (isTrade) {
            statusView.setText(categoryLabel(selectedCategory) + " · 共 " + sub
                    + " 种，点可卖的按买入价卖回系统；没到时间的购满24小时后再来");
        } else {
            statusView.setText(categoryLabel(selectedCategory) + " · 共 " + sub
                    + " 种，点击可出售的单个按 9 折卖回系统");
        }

        adapter.clear();
        adapter.addAll(display);
        adapter.notifyDataSetChanged();
    }


    /**
     * In the item view, back returns to the category list instead of closing the screen.
     */
    @Override public void onBackPressed() {
        if (viewMode == 1) {
            viewMode = 0;
            selectedCategory = null;
            showCategories();
        } else {
            super.onBackPressed();
        }
    }
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_player_warehouse);

        statusView  = findViewById(R.id.tv_status);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("玩家仓库");
        listView    = findViewById(R.id.list_view);
        // An empty header means there is no login, and the screen closes before the adapter and
        // listeners are set up.
        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        adapter = new ArrayAdapter<>(this, R.layout.item_warehouse_text, new ArrayList<String>());
        listView.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        listView.setOnItemClickListener(this::onItemClicked);

        // Android calls onResume right after onCreate, which reloads again. The second reload's
        // higher requestId makes this first round's replies be ignored.
        reload();
    }
    /**
     * Reloads each time the screen returns to the foreground, e.g. after another screen. The
     * checks skip the reload when onCreate exited early without an adapter.
     */
    @Override protected void onResume() {
        super.onResume();
        if (!userToken.isEmpty() && adapter != null) reload();
    }


    /**
     * Sale replies are not tied to requestId, because a completed sale matters whatever reload is
     * current. Success shows the text JsonUtils.parseErrorMessage reads from the reply and reloads
     * so the counts reflect the sale. An error status or a reply not marked as success shows the
     * error message, and a network failure shows the exception text.
     */
    private class SellCallback implements Callback<JsonObject> {
        @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
            if (isFinishing() || isDestroyed()) return;
            if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
                ToastUtil.showToast(PlayerWarehouseActivity.this, JsonUtils.parseErrorMessage(r.body()));
                reload();
            } else {
                ToastUtil.showToast(PlayerWarehouseActivity.this, JsonUtils.getResponseErrorMessage(r));
            }
        }
        @Override public void onFailure(Call<JsonObject> c, Throwable t) {
            if (isFinishing() || isDestroyed()) return;
            ToastUtil.showToast(PlayerWarehouseActivity.this, "网络错误：" + t.getMessage());
        }
    }

}
