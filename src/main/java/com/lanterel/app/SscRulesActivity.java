/*
 * Shows a static page of game rules as one block of text, with no network call or list data.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 游戏规则：时时彩（与重庆时时彩玩法 / 赔率对齐）。
 */
public class SscRulesActivity extends AppCompatActivity {

    private void onBackClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the list layout, but only its title, back button and empty-state text view are
        // used; the recycler gets no adapter.
        setContentView(R.layout.activity_numbers_list);

        ((TextView) findViewById(R.id.tv_title)).setText("游戏规则");
        findViewById(R.id.btn_refresh).setVisibility(View.GONE);

        TextView tip = findViewById(R.id.tv_empty);
        // Made visible explicitly, since this screen never loads a list whose emptiness would
        // reveal it.
        tip.setVisibility(View.VISIBLE);
        // Aligns the multi-line text to the start edge so the numbered lines read like a list.
        tip.setGravity(android.view.Gravity.START);
        tip.setText(
                "时时彩规则（10分钟一期，玩法赔率对齐原重庆时时彩）\n\n"
                + "开奖节奏：\n"
                + "1. 每天 0 点起每 10 分钟一期，全天 144 期，期号如 20261110001。\n"
                + "2. 每期最后 60 秒封盘，封盘后不可下注。\n"
                + "3. 期终由平台开出 5 个 0-9 随机数字，自动结算当期全部注单。\n\n"
                + "下注规则：\n"
                + "1. 2 银两一注，大小单双可同时买多项（每选一项算一注）。\n"
                + "2. 数字玩法可选倍数 1～50000，费用 = 单价 × 注数 × 倍数。\n"
                + "3. 下注立即扣除银两，不可撤销。\n\n"
                + "玩法与单注奖金（大小单双按5位总和判定，≥23为大，≤22为小，总和奇为单、偶为双）：\n"
                + "· 大小单双：奖金 4\n"
                + "· 一星（买个位1个号码）：奖金 8\n"
                + "· 前二直选 / 后二直选（两位顺序全中）：奖金 104\n"
                + "· 前二组选 / 后二组选（两位不限顺序）：奖金 55\n"
                + "· 前三直选 / 后三直选（三位顺序全中）：奖金 1040\n"
                + "· 前三组选3 / 后三组选3（含对子不限顺序）：奖金 346\n"
                + "· 前三组选6 / 后三组选6（互不相同不限顺序）：奖金 173\n"
                + "· 五星直选（5位顺序全中）：奖金 100000\n\n"
                + "组选不含豹子（三同号），豹子只能直选兑付。结果在「我的注单」查看，中奖奖金自动发放。"
        );

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
    }
}
