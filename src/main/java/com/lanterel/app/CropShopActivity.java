/*
 * Shows the seeds for one zone and lets the player either buy a chosen quantity (slot 0) or plant
 * directly into a plot (slot > 0). onCreate reads the slot and zone extras and the auth header,
 * then starts two independent requests. fetchPlots reads the zone level and always continues to
 * fetchCropList, which fills seedList and refreshes the adapter. fetchSilverBalance sets the
 * silver balance that the buy dialog uses for its cap. A click passes through onSeedClicked's
 * exclusive and level gates to showBuyDialog, to plant, or to buySeed followed by plant.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * 种子商店：
 *   - 默认（slot=0）：点击种子弹出购买框，选数量购买
 *   - 进入土地选种（slot>0）：
 *       - 已持有种子 → 点击直接种植（api/{zone}/plant）
 *       - 未持有 → 先买一粒再种植
 *   - 未满足等级 → 提示"需要 N 级才能种"
 *   - 从 crop/list 拉取数据，并显示每粒种子对应的成熟时间 / 用途
 */
public class CropShopActivity extends AppCompatActivity {

    /**
     * Zero means plain shop mode. A positive value is the plot number to plant into, and it is
     * sent as "slot" in the plant request.
     */
    private int          slot  = 0;
    /**
     * Builds the request paths ("api/" + zone + "/...") and picks the labels and usage fallbacks.
     * onCreate replaces a null or empty extra with "farm".
     */
    private String       zone  = "farm";
    private String       token;
    private ApiService   api;
    private ListView     listView;
    private SeedAdapter  adapter;
    private TextView     tvHint;
    private SoundManager sm;

    /**
     * Stays 1 until the plots response arrives. onSeedClicked and the row rendering both compare
     * level_req against it.
     */
    private int    level    = 1;
    private long   silver   = 0L;
    /**
     * Separates an unknown balance from a real balance of zero. The buy dialog caps the quantity
     * only once this is true.
     */
    private boolean silverLoaded = false;
    /**
     * Read from the top-level is_authorized of the crop list response. It gates crops whose
     * exclusive field is 1.
     */
    private boolean authorized = false;

    /**
     * Shared by the adapter and the item click listener, so a list position maps directly to an
     * index here.
     */
    private final List<JsonObject> seedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_crop_shop);

        slot     = getIntent().getIntExtra("slot", 0);
        zone     = getIntent().getStringExtra("zone");
        if (zone == null || zone.isEmpty()) zone = "farm";
        token    = JsonUtils.buildAuthHeader(this);
        api      = ApiClient.get().create(ApiService.class);
        sm       = SoundManager.getInstance(this);

        TextView tvTitle = findViewById(R.id.tvPageTitle);
        if (tvTitle != null) tvTitle.setText(getZoneLabel() + "种子商店");

        // An empty auth header closes the activity before any view is wired or any request is
        // sent.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        tvHint   = findViewById(R.id.tvShopHint);
        listView = findViewById(R.id.listViewShop);
        adapter  = new SeedAdapter();
        listView.setAdapter(adapter);

        if (slot > 0) {
            tvHint.setText("正在为 「土地" + slot + "」选择种子 · 点击即可种植");
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Refresh reruns the whole chain: plots, then the crop list. The silver balance is not
        // refetched here.
        findViewById(R.id.btnRefresh).setOnClickListener(v -> fetchPlots());

        listView.setOnItemClickListener((p, v, pos, id) -> {
            // Guards against a position the current list no longer holds.
            if (pos >= seedList.size()) return;
            onSeedClicked(seedList.get(pos));
        });

        // 先拿土地（含等级），再走作物列表渲染
        fetchPlots();
        // 钱包余额同步拉，弹购买框时 max 计算要用
        fetchSilverBalance();
    }

    /** 玩家银两余额（用于购买框预估上限） */
    private void fetchSilverBalance() {
        api.silverBalance(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null) {
                    JsonObject d = JsonUtils.getDataObject(r.body());
                    // The current silver is passed as the default, so a missing key keeps the old
                    // value. silverLoaded flips only when the key is actually present.
                    silver = JsonUtils.getLongOrDefault(d, "balance", silver);
                    if (d.has("balance")) silverLoaded = true;
                }
            }
            // On failure, silver and silverLoaded keep their values, so the dialog stays uncapped
            // if nothing has loaded yet.
            @Override public void onFailure(Call<JsonObject> c, Throwable t) { /* ignore */ }
        });
    }

    private void fetchPlots() {
        // The hint is reset here because fetchCropList may have hidden it or switched it to the
        // empty-list text.
        if (slot > 0) {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setText("正在为 「土地" + slot + "」选择种子 · 点击即可种植");
        } else {
            tvHint.setVisibility(View.GONE);
        }
        api.zoneGet("api/" + zone + "/plots", token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null) {
                    JsonObject data = JsonUtils.getDataObject(r.body());
                    // Reads data[zone].level. For example, {"orchard":{"level":3}} with zone
                    // "orchard" sets level to 3; if the key is absent, the previous level is kept.
                    if (data.has(zone) && data.get(zone).isJsonObject()) {
                        level = JsonUtils.getIntOrDefault(data.getAsJsonObject(zone), "level", 1);
                    }
                }
                // The crop list loads whether or not the plots call succeeds, so rows still
                // render, using the last known level.
                fetchCropList();
            }

            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                fetchCropList();
            }
        });
    }

    private void fetchCropList() {
        api.cropList(token, zone).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                // The list is cleared before the response is checked, so an unsuccessful response
                // leaves it empty and shows the no-seeds hint.
                seedList.clear();
                if (r.isSuccessful() && r.body() != null) {
                    authorized = JsonUtils.getBoolean(r.body(), "is_authorized");
                    JsonArray list = JsonUtils.getDataArray(r.body());
                    if (list != null) {
                        for (JsonElement el : list) {
                            if (!el.isJsonObject()) continue;
                            seedList.add(el.getAsJsonObject());
                        }
                    }
                } else {
                    ToastUtil.showToast(CropShopActivity.this, JsonUtils.getResponseErrorMessage(r));
                }

                if (seedList.isEmpty()) {
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText("暂无可购买的种子");
                } else if (slot > 0) {
                    tvHint.setVisibility(View.VISIBLE);
                    tvHint.setText("正在为 「土地" + slot + "」选择种子 · 点击即可种植");
                } else {
                    tvHint.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // A network failure leaves seedList and the adapter with their previous contents.
                tvHint.setVisibility(View.GONE);
                ToastUtil.showToast(CropShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void onSeedClicked(JsonObject s) {
        // The exclusive check runs before the level check, so a locked exclusive crop shows the
        // authorization message instead of the level one.
        int is = JsonUtils.getInt(s, "exclusive");
        if (is == 1 && !authorized) {
            ToastUtil.showToast(this, "「" + JsonUtils.getStringField(s, "name") + "」为授权（钻石会员）专属作物，请先购买授权");
            return;
        }

        int cropId = JsonUtils.getInt(s, "id");
        int mySeed = JsonUtils.getInt(s, "my_seed");
        int need = JsonUtils.getInt(s, "level_req");

        // Example: need 5 with level 3 shows a toast naming both numbers and stops.
        if (need > level) {
            ToastUtil.showToast(this, "需要" + getZoneLabel() + " " + need + " 级才能种「" + JsonUtils.getStringField(s, "name") + "」（当前 " + level + " 级）");
            return;
        }

        // Shop mode opens the quantity dialog. Plot mode plants a seed already held, or buys
        // exactly one and then plants it.
        if (slot <= 0) {
            // 从商店页面进来：显示购买框
            showBuyDialog(s);
        } else if (mySeed > 0) {
            plant(cropId);
        } else {
            // 先买种子，再种植
            buySeed(cropId);
        }
    }

    private void buySeed(int cropId) {
        JsonObject b = new JsonObject();
        b.addProperty("crop_id", cropId);
        b.addProperty("quantity", 1);

        api.buySeed(token, b).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
                    // Planting is chained only after a successful purchase. On failure the error
                    // is shown and the activity stays open.
                    plant(cropId);
                } else {
                    ToastUtil.showToast(CropShopActivity.this, JsonUtils.getResponseErrorMessage(r));
                }
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CropShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void showBuyDialog(JsonObject s) {
        int seedPrice = JsonUtils.getInt(s, "seed_price");
        String cropName = JsonUtils.getStringField(s, "name");
        int cropId = JsonUtils.getInt(s, "id");

        // 粗略预估可买数量（silver 来自独立接口 fetchSilverBalance）
        int maxQty = seedPrice > 0 ? (int) Math.min(Integer.MAX_VALUE, silver / seedPrice) : 9999;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_buy_seed, null);
        TextView tvTitle = dialogView.findViewById(R.id.tv_buy_title);
        EditText etQty = dialogView.findViewById(R.id.et_quantity);
        TextView tvTotal = dialogView.findViewById(R.id.tv_total_price);
        TextView tvSilver = dialogView.findViewById(R.id.tv_my_silver);

        tvTitle.setText("购买 " + cropName + " 种子");

        // Recomputes the total on every text change. Empty or invalid input counts as 1, so typing
        // "3" at price 30 shows 90.
        Runnable updateTotal = () -> {
            int qty = parseQuantity(etQty);
            int total = qty * seedPrice;
            tvTotal.setText("合计：" + total + " 银两");
            tvSilver.setText("当前银两：" + silver + "（最多买 " + maxQty + " 颗）");
        };

        // Starts empty, and parseQuantity turns that into 1, so the first total shows one seed's
        // price.
        etQty.setText("");

        etQty.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateTotal.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Fills both texts once before the user types anything.
        updateTotal.run();

        new AlertDialog.Builder(this)
            .setTitle("选择购买数量")
            .setView(dialogView)
            .setPositiveButton("购买", (dlg, which) -> {
                int qty = parseQuantity(etQty);
                // The cap is applied first and the floor of 1 second. Example: silver 20 at price
                // 30 gives maxQty 0, which becomes qty 1, so the server decides.
                if (silverLoaded && qty > maxQty) qty = maxQty;
                if (qty < 1) qty = 1;
                buySeedQuantity(cropId, qty);
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Returns 1 for empty, non-numeric, out-of-int-range or below-1 input. For example, "abc"
     * gives 1, "-2" gives 1 and " 5 " gives 5.
     */
    private int parseQuantity(EditText etQty) {
        String input = etQty.getText().toString().trim();
        int qty = 1;
        try {
            qty = Integer.parseInt(input);
            if (qty < 1) qty = 1;
        } catch (Exception e) {}
        return qty;
    }

    private void buySeedQuantity(int cropId, int qty) {
        JsonObject b = new JsonObject();
        b.addProperty("crop_id", cropId);
        b.addProperty("quantity", qty);

        api.buySeed(token, b).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
                    // On success the message text comes from parseErrorMessage on the body, which
                    // is also the source of the success toast.
                    ToastUtil.showToast(CropShopActivity.this, JsonUtils.parseErrorMessage(r.body()));
                    // 刷新余额和种子列表
                    fetchSilverBalance();
                    // The activity stays open. The balance and list are refetched so the held
                    // counts and the next dialog's cap reflect the purchase.
                    fetchCropList();
                } else {
                    ToastUtil.showToast(CropShopActivity.this, JsonUtils.getResponseErrorMessage(r));
                }
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CropShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void plant(int cropId) {
        JsonObject b = new JsonObject();
        // plant is reached only from plot mode, so slot here is a positive plot number.
        b.addProperty("slot", slot);
        b.addProperty("crop_id", cropId);

        api.zonePost("api/" + zone + "/plant", token, b).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
                    ToastUtil.showToast(CropShopActivity.this, JsonUtils.parseErrorMessage(r.body()));
                    if (sm != null) sm.playDealStart();
                    // RESULT_OK tells the caller a crop was planted, and then the shop closes.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.showToast(CropShopActivity.this, JsonUtils.getResponseErrorMessage(r));
                }
            }
            @Override public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CropShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /** 把成熟时间格式化成"9分钟"/"4小时9分钟" */
    private String formatGrowthTime(int minutes) {
        // Examples: 9 gives "9分钟", 249 gives "4小时9分钟" and 120 gives "2小时". The adapter calls this
        // only when growth_time is above 0.
        if (minutes <= 0)        return "即将成熟";
        if (minutes < 60)        return minutes + "分钟";
        int h = minutes / 60;
        int m = minutes % 60;
        return m > 0 ? (h + "小时" + m + "分钟") : (h + "小时");
    }

    /**
     * Renders each seedList entry using the current level and slot, so the rows change after
     * notifyDataSetChanged once the level loads.
     */
    private class SeedAdapter extends BaseAdapter {
        @Override public int getCount()                  { return seedList.size(); }
        @Override public Object getItem(int pos)         { return seedList.get(pos); }
        @Override public long getItemId(int pos)         { return pos; }
        @Override public View getView(int pos, View cv, ViewGroup p) {
            ViewHolder h;
            // Inflates only when there is no recycled view. Otherwise it reuses the holder stored
            // in the view's tag.
            if (cv == null) {
                cv = LayoutInflater.from(CropShopActivity.this).inflate(R.layout.item_crop_shop, p, false);
                h  = new ViewHolder();
                h.tvName   = cv.findViewById(R.id.tvSeedName);
                h.tvPrice  = cv.findViewById(R.id.tvSeedPrice);
                h.tvStatus = cv.findViewById(R.id.tvSeedStatus);
                cv.setTag(h);
            } else h = (ViewHolder) cv.getTag();

            JsonObject s = seedList.get(pos);
            String name       = JsonUtils.getStringField(s, "name");
            if (JsonUtils.getInt(s, "exclusive") == 1) name += "（授权专属）";

            int seedPrice = JsonUtils.getInt(s, "seed_price");
            int mySeed    = JsonUtils.getInt(s, "my_seed");
            int levelReq  = JsonUtils.getInt(s, "level_req");

            h.tvName.setText(name);

            // 第二行：种子价 + 成熟时间 + 用途
            StringBuilder info = new StringBuilder();
            info.append("种子价 ").append(seedPrice).append(" 银两");
            int growthTime = JsonUtils.getInt(s, "growth_time");
            // The maturity part is left out when growth_time is 0 or absent.
            if (growthTime > 0) {
                info.append("  ·  成熟 ").append(formatGrowthTime(growthTime));
            }
            info.append("  ·  ").append(describeUsage(s));
            // A level lock replaces the held-count note, so "already held" appears only for crops
            // the player can plant.
            if (levelReq > level) {
                info.append("（需 Lv.").append(levelReq).append(" 才能种植）");
            } else if (mySeed > 0) {
                info.append("（已持有 ").append(mySeed).append(" 颗）");
            }
            h.tvPrice.setText(info.toString());

            // Status priority: level lock first, then plot mode (plant, or buy and plant), then
            // shop mode.
            if (levelReq > level) {
                h.tvStatus.setText("需Lv." + levelReq + getZoneLabel());
                h.tvStatus.setTextColor(0xFF8A8298);
            } else if (slot > 0) {
                h.tvStatus.setText(mySeed > 0 ? "点击种植" : "点击购买种植");
                h.tvStatus.setTextColor(0xFF80CBC4);
            } else {
                h.tvStatus.setText("选数量购买");
                h.tvStatus.setTextColor(0xFF80CBC4);
            }
            return cv;
        }
        class ViewHolder {
            TextView tvName, tvPrice, tvStatus;
        }
    }

    /**
     * 描述一种作物的用途。优先用服务端返回的 usage_label / usage_hint；
     * 没下发时按 zone 兜底。
     */
    private String describeUsage(JsonObject s) {
        // A null object or a missing usage_label falls through to the zone-based fallback text.
        String label = (s == null) ? "" : JsonUtils.getStringField(s, "usage_label");
        String hint = (s == null) ? "" : JsonUtils.getStringField(s, "usage_hint");
        if (label.isEmpty()) {
            if ("orchard".equals(zone)) return "水果（高价·多年生）";
            if ("garden".equals(zone)) return "鲜花（可送礼·集花色图鉴）";
            return "食材（可加工成二级产物）";
        }
        // Only the orchard marks crops as perennial. For example, label "水果" with hint "高价" in the
        // orchard gives "水果（高价·多年生）".
        boolean perennial = "orchard".equals(zone);
        if (hint.isEmpty()) {
            return perennial ? (label + "（多年生）") : label;
        }
        return label + "（" + hint + (perennial ? "·多年生" : "") + "）";
    }

    /**
     * Any zone other than orchard, garden or forest, including "farm", gets the farm label.
     */
    private String getZoneLabel() {
        if ("orchard".equals(zone)) return "果园";
        if ("garden".equals(zone)) return "花园";
        if ("forest".equals(zone)) return "林场";
        return "农场";
    }
}
