package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 玩法说明（主菜单 "guides"）：列出各玩法的说明页，点击打开对应页面。
 */
public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("玩法说明");
        RecyclerView list = new RecyclerView(this);
        setContentView(list);
        List<LotteryItem> items = new ArrayList<>();
        items.add(new LotteryItem("斗地主手势帮助", "doudizhu"));
        items.add(new LotteryItem("跑得快（经典16张）玩法说明", "paodekuai"));
        items.add(new LotteryItem("麻将手势帮助", "mahjong"));
        items.add(new LotteryItem("决斗规则", "duel"));
        items.add(new LotteryItem("彩票规则", "lottery"));
        items.add(new LotteryItem("时时彩规则", "ssc"));
        items.add(new LotteryItem("爬塔规则", "tower"));
        items.add(new LotteryItem("猫咪玩法说明", "cat"));
        items.add(new LotteryItem("同心树玩法说明", "couple_tree"));
        items.add(new LotteryItem("贸易玩法介绍", "trade"));
        TextItemAdapter.attach(list, items, (index, item) -> openGuide(item.key));
    }

    private void openGuide(String key) {
        Intent intent;
        if ("duel".equals(key)) intent = new Intent(this, DuelRulesActivity.class);
        else if ("lottery".equals(key)) intent = new Intent(this, LotteryRulesActivity.class);
        else if ("ssc".equals(key)) intent = new Intent(this, SscRulesActivity.class);
        else if ("tower".equals(key)) intent = new Intent(this, TowerRulesActivity.class);
        else if ("cat".equals(key)) intent = new Intent(this, CatHelpActivity.class);
        else if ("couple_tree".equals(key)) intent = new Intent(this, CoupleTreeHelpActivity.class);
        else if ("trade".equals(key)) intent = new Intent(this, TradeIntroActivity.class);
        else intent = new Intent(this, GestureHelpActivity.class).putExtra("game", key);
        startActivity(intent);
    }
}
