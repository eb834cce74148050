/*
 * Shows a fixed, multi-section guide to the trading game in one text view, with a back button that
 * closes the screen.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** 九州商贸玩法介绍页。 */
public class TradeIntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_intro);

        // The back button only finishes this activity and saves no state.
        findViewById(R.id.backButton).setOnClickListener(this::onCloseClick);

        TextView introContent = findViewById(R.id.introContent);
        // The whole guide is one constant string, with section breaks made by blank lines, so
        // editing it means changing this literal.
        introContent.setText("【九州商贸 · 玩法介绍】\n\n"
                + "九州商贸是一个跨城跑商、低买高卖赚取银两的系统。\n\n"
                + "一、多城池与统一行情\n"
                + "· 全服有多座独立城池（如长安、洛阳、临安、成都、广州），每座城池有自己独立的市场、价格与上架状态。\n"
                + "· 全服所有城池在【同一时刻统一刷新】行情，刷新间隔由后台设置（1 / 2 / 3 小时）。\n"
                + "· 行情只在刷新时间点重新判定，平时进出、切换城市不会重新摇号。\n\n"
                + "二、商品与价格\n"
                + "· 每个商品（丝绸、茶叶、瓷器等）在全服只有一份配置：上架概率、价格区间、数量、数量波动。\n"
                + "· 每次刷新，系统按配置把商品铺到所有城池，每座城池各自独立随机生成市价——所以同一商品在不同城市价格不同，这正是低买高卖的基础。\n"
                + "· 若某城某轮概率未中，则该商品在该城【缺货】，双向禁止交易（市场列表不显示）。\n\n"
                + "三、贸易市场\n"
                + "· 顶部显示你所在的城池、当前总银两，以及【距离下次全服刷新的倒计时】。\n"
                + "· 列表按价格从低到高排列可交易货物（名称 / 价格 / 库存）。\n"
                + "· 点货物 → 选「买入」或「卖出」：\n"
                + "  - 买入：弹出数量框（默认填好当前市场库存），花钱买入，进入背包。\n"
                + "  - 卖出：弹出数量框（默认填好你持有的数量，没有则 0），按当前市价卖出换银两。\n"
                + "· 「我的商品」：查看背包里持有的商品与数量。\n\n"
                + "四、飞往其他城市\n"
                + "· 点「飞往其他贸易城市」可在城池间移动。\n"
                + "· 飞城会消耗银两，金额为【你当前总银两的固定百分比】（后台可调，例如 1% 或 0.5%）。\n"
                + "· 飞城确认弹窗会先告诉你本次需要多少银两，确认后才扣除并切换。\n\n"
                + "五、贸易排行\n"
                + "· 按【今日盈利】从高到低排列：用户名 + 今日净赚银两。\n"
                + "· 盈利 = 今日所有卖出收入 − 今日所有买入花费。\n\n"
                + "六、交易记录\n"
                + "· 列出你买过 / 卖过的物品、数量、花费 / 收入银两。\n\n"
                + "小贴士：在 A 城低价买入，飞到 B 城高价卖出，是赚取银两的核心玩法。留意倒计时，行情刷新后价格会重新生成！");
    }

    /**
     * Closing calls finish, which returns to whichever screen launched the guide.
     */
    private void onCloseClick(View v) {
        finish();
    }
}
