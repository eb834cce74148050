/*
 * Shows a fixed list of lottery entries and opens the activity matching the tapped entry's key.
 * ListBinder renders the list and reports each tap with its position and item, and openLotteryGame
 * maps that item's key to an Intent.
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

/** 彩票销售中心：各彩种入口 + 我的注单/开奖查询/游戏规则。 */
public class LotteryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery);
        ((TextView) findViewById(R.id.tv_title)).setText("彩票销售中心");
        // The title bar's extra button and close button are hidden, leaving Back as the only way
        // out.
        findViewById(R.id.btn_more).setVisibility(View.GONE);

        List<LotteryItem> list = new ArrayList<>(Arrays.asList(
                new LotteryItem("购买时时彩（10分钟一期）", "ssc"),
                new LotteryItem("足篮球竞猜（胜平负·让球盘·锁定赔率）", "guess"),
                new LotteryItem("购买福利彩票（双色球·七乐彩·福彩3D）", "cwl"),
                new LotteryItem("购买体育彩票（大乐透·排列3·排列5·七星彩）", "sporttery"),
                new LotteryItem("我的注单", "mybets"),
                new LotteryItem("开奖查询", "wins"),
                new LotteryItem("游戏规则", "rules")));
        // The same list instance is passed to the click handler, so the tapped position can be
        // bounds-checked against it.
        ListBinder.attach(findViewById(R.id.rv_list), list, (pos, it) -> openLotteryGame(list, pos, it));
        findViewById(R.id.btn_back).setOnClickListener(this::onCloseClick);
        findViewById(R.id.btn_close).setVisibility(View.GONE);
    }

    private void onCloseClick(View v) { finish(); }

    private void openLotteryGame(List list, int pos, LotteryItem it) {
        // An out-of-range position opens nothing.
        if (pos < 0 || pos >= list.size()) return;
        Intent si;
        String code = it.key;
        // The chain is matched on the item key, not its label. cwl and sporttery share one
        // purchase screen and pass their key as the org extra, while rules and any unmatched key
        // fall through to the rules screen.
        if ("ssc".equals(code)) si = new Intent(this, SscActivity.class);
        else if ("guess".equals(code)) si = new Intent(this, GuessActivity.class);
        else if ("cwl".equals(code) || "sporttery".equals(code)) { si = new Intent(this, LotteryBuyActivity.class); si.putExtra("org", code); }
        else if ("wins".equals(code)) si = new Intent(this, LotteryWinsActivity.class);
        else if ("mybets".equals(code)) si = new Intent(this, LotteryMyBetsActivity.class);
        else si = new Intent(this, LotteryRulesActivity.class);
        startActivity(si);
    }
}
