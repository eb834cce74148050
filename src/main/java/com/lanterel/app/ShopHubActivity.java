/*
 * Shows a fixed list of four shop entries and opens the matching screen when one is tapped. The
 * tapped position is kept in selectedIndex so that onResume can move accessibility focus back to
 * that row when the user returns from the opened screen.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

public class ShopHubActivity extends AppCompatActivity {
    private TextView titleView;
    /**
     * -1 means no shop has been opened yet, so onResume skips refocusing on first display.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_activity_shop_hub);

        titleView = findViewById(R.id.shop_hub_title);
        
        List<String> shops = Arrays.asList(
                "玩家仓库（查看持有的种子 / 道具 / 机器猫 / 守护犬 / 宝物 / 产物）",
                "种子商店（所有种子，可选数量购买）",
                "道具商店（化肥 / 农药）",
                "宠物商店（守护犬 / 机器猫）"
        );

        ListView listView = findViewById(R.id.shop_hub_list);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.small_item_shop_hub, shops) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The listener is set again on every bind, so a recycled row opens its current
                // position rather than the one it was first created for.
                view.setOnClickListener(v -> {
                    openShop(position);
                });
                return view;
            }
        });

        findViewById(R.id.shop_hub_close).setOnClickListener(v -> finish());
        findViewById(R.id.shop_hub_share).setVisibility(View.GONE);
        titleView.setText("选择要进入的商店");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从子页面返回时定位到上次进入的条目
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusListItem(findViewById(R.id.shop_hub_list), selectedIndex);
        }
    }

    private void openShop(int index) {
        // Indices 0 to 3 match the four list entries in order; any other value is ignored and
        // leaves selectedIndex unchanged.
        if (index < 0 || index > 3) return;
        selectedIndex = index;
        Intent intent;
        if (index == 0) {
            intent = new Intent(ShopHubActivity.this, PlayerWarehouseActivity.class);
        } else if (index == 1) {
            intent = new Intent(ShopHubActivity.this, CropShopActivity.class);
        } else if (index == 2) {
            intent = new Intent(ShopHubActivity.this, ItemShopActivity.class);
        } else {
            intent = new Intent(ShopHubActivity.this, PetActivity.class);
        }
        startActivity(intent);
    }
}
