/*
 * Lists the cities where one trade good is on sale and lets the player fly to one of them.
 * onCreate reads the auth token, good id, name and unit, and ends the screen early if there is no
 * token or the id is not positive. loadTradeCities fills the shared cities list that backs the
 * adapter. A tap on a row leads to showTravelDialog, then travelToCity, which posts the move. On
 * success it opens TradeMarketActivity and closes this screen.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

/** 贸易：某商品有货的城市列表 + 点击飞往。 */
public class TradeGoodCitiesActivity extends AppCompatActivity {

    private ListView cityListView;
    private TextView summaryView;
    private TextView emptyView;

    private ApiService apiService;
    private String token;
    private int goodId;
    private String goodName = "";
    private String goodUnit = "";

    /**
     * Backing list of the adapter, refilled only in loadTradeCities; list positions from clicks
     * index straight into it.
     */
    private final List<JsonObject> cities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_good_cities);

        apiService = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);
        // An empty header means no login, so the screen closes before any extras are read or a
        // request is sent.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // A missing extra yields 0, which the check before loading rejects.
        goodId = getIntent().getIntExtra("good_id", 0);
        goodName = getIntent().getStringExtra("good_name");
        goodUnit = getIntent().getStringExtra("unit");
        // Null extras become empty strings, so the title reads " · 各城市行情" instead of starting with
        // "null".
        if (goodName == null) goodName = "";
        if (goodUnit == null) goodUnit = "";

        cityListView = findViewById(R.id.cityListView);
        summaryView = findViewById(R.id.summaryView);
        emptyView = findViewById(R.id.emptyView);

        TextView titleView = findViewById(R.id.titleView);
        titleView.setText(goodName + " · 各城市行情");

        findViewById(R.id.backButton).setOnClickListener(this::onBackClick);

        // The resource id 0 is never used because getView inflates item_trade_city itself; the
        // adapter wraps the cities list, so changing that list and notifying refreshes the rows.
        cityListView.setAdapter(new ArrayAdapter<JsonObject>(this, 0, cities) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one and inflates a new row only when
                // it does not.
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext())
                            .inflate(R.layout.item_trade_city, parent, false);
                }

                JsonObject row = getItem(position);
                if (row == null) return view;

                TextView tvName = view.findViewById(R.id.tvCityName);
                TextView tvPrice = view.findViewById(R.id.tvCityPrice);
                TextView tvQty = view.findViewById(R.id.tvCityQty);
                TextView tvCurrent = view.findViewById(R.id.tvCurrentTag);

                tvName.setText(JsonUtils.getStringField(row, "city_name"));
                // Each row shows the unit sent with that row, while the travel dialog uses
                // goodUnit from the intent.
                tvPrice.setText(JsonUtils.getInt(row, "price") + " 银两/" + JsonUtils.getStringField(row, "unit"));
                tvQty.setText("可交易量 " + JsonUtils.getInt(row, "quantity"));

                // Both branches set visibility, because a recycled row may still carry the tag
                // from an earlier city.
                if (JsonUtils.getBoolean(row, "is_current")) {
                    tvCurrent.setVisibility(View.VISIBLE);
                } else {
                    tvCurrent.setVisibility(View.GONE);
                }
                return view;
            }
        });

        cityListView.setOnItemClickListener(this::onCityClick);

        // The id check runs after the views are bound, so an id of 0 closes the screen without a
        // request.
        if (goodId <= 0) {
            ToastUtil.showToast(this, "商品参数错误");
            finish();
            return;
        }
        loadTradeCities();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onCityClick(AdapterView<?> parent, View view, int position, long id) {
        JsonObject city = cities.get(position);
        if (city != null) {
            showTravelDialog(city);
        }
    }

    private void loadTradeCities() {
        apiService.tradeGoodCities(token, goodId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply may arrive after the screen is closing, and then it must not touch the
                // views.
                if (isFinishing() || isDestroyed()) return;
                // An HTTP error, an empty body and a server-reported failure all end in the same
                // error toast.
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(TradeGoodCitiesActivity.this, JsonUtils.getResponseErrorMessage(response));
                    return;
                }

                JsonObject data = JsonUtils.getDataObject(response.body());
                // A missing "cities" key leaves the list empty, and array entries that are not
                // objects are skipped below.
                JsonArray cityArray = data.has("cities") ? data.getAsJsonArray("cities") : null;

                // Clearing first keeps a reload from adding duplicate rows.
                cities.clear();
                if (cityArray != null) {
                    for (JsonElement e : cityArray) {
                        if (e.isJsonObject()) cities.add(e.getAsJsonObject());
                    }
                }
                ((ArrayAdapter<?>) cityListView.getAdapter()).notifyDataSetChanged();

                // For example, listed 3 and total 5 give "共 3 城有货（总 5 城）".
                int listed = JsonUtils.getInt(data, "listed_cities");
                int total = JsonUtils.getInt(data, "total_cities");
                summaryView.setText("共 " + listed + " 城有货（总 " + total + " 城）· 按市价从高到低 · 点城市可飞往");
                // The empty view appears only when no rows remain after the refill.
                emptyView.setVisibility(cities.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TradeGoodCitiesActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void showTravelDialog(JsonObject city) {
        // The values are captured as finals for the button lambda.
        final int cityId = JsonUtils.getInt(city, "city_id");
        final String cityName = JsonUtils.getStringField(city, "city_name");
        // Tapping the player's current city only shows a toast, with no dialog and no request.
        if (JsonUtils.getBoolean(city, "is_current")) {
            ToastUtil.showToast(this, "你当前就在「" + cityName + "」");
            return;
        }

        int price = JsonUtils.getInt(city, "price");
        int qty = JsonUtils.getInt(city, "quantity");
        // The negative button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("飞往 " + cityName)
                .setMessage("「" + cityName + "」的「" + goodName + "」市价 " + price + " 银两/" + goodUnit
                        + "，可交易量 " + qty + "。\n确定要飞往该城出售吗？")
                .setPositiveButton("飞往", (dialog, which) -> onTravelConfirmed(cityId, cityName, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The dialog and which arguments are there only to match the click listener shape.
     */
    private void onTravelConfirmed(int cityId, String cityName, DialogInterface dialog, int which) {
        travelToCity(cityId, cityName);
    }

    private void travelToCity(int cityId, String cityName) {
        JsonObject body = new JsonObject();
        // Only city_id is sent, and the cost shown afterwards comes from the response data.
        body.addProperty("city_id", cityId);

        apiService.tradeTravel(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(TradeGoodCitiesActivity.this, JsonUtils.getResponseErrorMessage(response));
                    return;
                }

                JsonObject data = JsonUtils.getDataObject(response.body());
                playTravelSound();
                ToastUtil.showToast(TradeGoodCitiesActivity.this,
                        "已飞往" + JsonUtils.getStringField(data, "city_name")
                                + "，消耗 " + JsonUtils.getInt(data, "cost") + " 银两");

                // The market screen opens and this one finishes, so Back does not return to the
                // old city list.
                Intent intent = new Intent(TradeGoodCitiesActivity.this, TradeMarketActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TradeGoodCitiesActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void playTravelSound() {
        // Any Throwable from the sound is swallowed, so a sound problem cannot stop the travel
        // flow.
        try {
            SoundManager.getInstance(this).playWinTick();
        } catch (Throwable ignored) {
        }
    }

}
