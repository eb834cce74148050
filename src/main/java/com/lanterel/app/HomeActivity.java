/*
 * Builds the home-area menu as a fixed list of label and key pairs, binds it to a RecyclerView
 * through ListBinder, and opens a matching screen when an entry is tapped. onItemClick first
 * requires a non-empty auth header, then picks the target activity by comparing the entry's key
 * against a chain of string constants. A key with no branch starts nothing. onResume sets the home
 * background music scene again each time the screen comes back to the foreground.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.tvRecord).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.roomTitle)).setText("欢乐家园");
        recyclerView = findViewById(R.id.recyclerView);
        // The order of additions here is the order shown on screen and the position passed to
        // onItemClick. Each key needs a branch in onItemClick, or tapping that entry does nothing.
        List<LotteryItem> list = new ArrayList<>();
        list.add(new LotteryItem("我的住宅", "house"));
        list.add(new LotteryItem("我的农场", "farm"));
        list.add(new LotteryItem("我的牧场", "ranch"));
        list.add(new LotteryItem("我的果园", "orchard"));
        list.add(new LotteryItem("我的花园", "garden"));
        list.add(new LotteryItem("我的林场", "forest"));
        list.add(new LotteryItem("开心鱼塘", "fishpond"));
        list.add(new LotteryItem("我的店铺", "my_shop"));
        list.add(new LotteryItem("情侣乐园", "couple"));
        list.add(new LotteryItem("衣装阁", "outfit"));
        list.add(new LotteryItem("家园摇钱树", "moneytree"));

        list.add(new LotteryItem("灵脉矿场", "mine"));

        list.add(new LotteryItem("玄冶工坊", "forge_workshop"));

        list.add(new LotteryItem("玩家仓库", "warehouse"));
        list.add(new LotteryItem("宝物仓库(宝箱盲盒)", "chest"));

        list.add(new LotteryItem("家园商店", "shop"));
        list.add(new LotteryItem("机器猫(自动)", "cat"));
        ListBinder.attach(recyclerView, list, this::onItemClick);
        findViewById(R.id.btnBack).setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only in onCreate, so the home scene is set again after
        // returning from any screen this menu opens.
        BackgroundMusicManager.get(this).setScene("home");
    }

    private void onItemClick(int position, LotteryItem item) {
        // An empty auth header is treated as logged out. The check runs on each tap, so the list
        // itself is still shown to logged-out users.
        if (JsonUtils.buildAuthHeader(this).isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        Intent intent;
        // Each key is compared with the constant first, so a null key matches no branch and the
        // method returns instead of throwing.
        if ("farm".equals(item.key)) {
            intent = new Intent(this, FarmActivity.class);
        } else if ("ranch".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.RanchActivity.class);
        } else if ("orchard".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.OrchardActivity.class);
        } else if ("garden".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.GardenActivity.class);
        } else if ("forest".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.ForestActivity.class);
        } else if ("fishpond".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.FishPondActivity.class);
        } else if ("house".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.HouseActivity.class);
        } else if ("my_shop".equals(item.key)) {
            intent = new Intent(this, ShopActivity.class);
        } else if ("moneytree".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.MoneyTreeActivity.class);
        } else if ("mine".equals(item.key)) {
            intent = new Intent(this, MineActivity.class);
        } else if ("forge_workshop".equals(item.key)) {
            // Opens a generic screen set up through extras: a title, three labels and three action
            // codes, given in the same order.
            intent = new Intent(this, GroupActivity.class);
            intent.putExtra("title", "玄冶工坊");
            intent.putExtra("labels", new String[]{"加工", "炼丹", "炼器"});
            intent.putExtra("actions", new int[]{29, 27, 28});
        } else if ("raisecat".equals(item.key)) {
            intent = new Intent(this, CatHomeActivity.class);
        } else if ("cat".equals(item.key)) {
            intent = new Intent(this, MachineCatActivity.class);
        } else if ("shop".equals(item.key)) {
            intent = new Intent(this, HomeShopActivity.class);
        } else if ("warehouse".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.PlayerWarehouseActivity.class);
        } else if ("chest".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.ChestWarehouseActivity.class);
        } else if ("couple".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.CoupleParkActivity.class);
        } else if ("outfit".equals(item.key)) {
            intent = new Intent(this, com.lanterel.app.OutfitActivity.class);
        } else {
            return;
        }
        startActivity(intent);
    }
}
