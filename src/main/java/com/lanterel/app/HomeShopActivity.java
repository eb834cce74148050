/*
 * Shows the home shop menu of seven purchase categories and routes a tap to the matching shop
 * screen. The four seed categories share CropShopActivity and differ only by the zone extra, while
 * items, animals and pets each have their own activity.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeShopActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_shop);
        ((TextView) findViewById(R.id.roomTitle)).setText("家园商店");
        findViewById(R.id.tvRecord).setVisibility(View.GONE);
        // Arrays.asList gives a fixed-size list. The binder receives a copy, while the click
        // lambda captures this original list for its bounds check.
        List<LotteryItem> shopItems = Arrays.asList(
                new LotteryItem("购买农场种子", "crop_farm"),
                new LotteryItem("购买花园种子", "crop_garden"),
                new LotteryItem("购买水果种子", "crop_orchard"),
                new LotteryItem("购买树苗", "crop_forest"),
                new LotteryItem("购买道具", "item"),
                new LotteryItem("购买动物", "animal"),
                new LotteryItem("购买宠物", "pet")
        );
        ListBinder.attach(findViewById(R.id.shopList), new ArrayList(shopItems), (position, item) -> onItemClick(shopItems, position, item));
        findViewById(R.id.btnBack).setOnClickListener(this::onBackClicked);
        // Hidden, so this menu offers no coin top-up.
        findViewById(R.id.btnAddCoin).setVisibility(View.GONE);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onItemClick(List<LotteryItem> items, int position, LotteryItem item) {
        // Rejects a position outside the list before the key is used.
        if (position < 0 || position >= items.size()) {
            return;
        }
        String itemKey = item.key;
        // Any key not matched above, not only pet, falls through to PetShopActivity. For example,
        // crop_garden opens CropShopActivity with zone garden.
        Intent intent = "crop_farm".equals(itemKey)
                ? new Intent(this, CropShopActivity.class).putExtra("zone", "farm")
                : "crop_garden".equals(itemKey)
                ? new Intent(this, CropShopActivity.class).putExtra("zone", "garden")
                : "crop_orchard".equals(itemKey)
                ? new Intent(this, CropShopActivity.class).putExtra("zone", "orchard")
                : "crop_forest".equals(itemKey)
                ? new Intent(this, CropShopActivity.class).putExtra("zone", "forest")
                : "item".equals(itemKey)
                ? new Intent(this, ItemShopActivity.class)
                : "animal".equals(itemKey)
                ? new Intent(this, RanchShopActivity.class)
                : new Intent(this, PetShopActivity.class);
        startActivity(intent);
    }
}
