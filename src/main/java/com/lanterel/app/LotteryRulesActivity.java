/*
 * A rules screen that reuses one list for two views: the game titles, and the rule lines of one
 * chosen game. The flag showingList records which view is shown. Tapping a title fills the list
 * with that game's rules. The header back button and the system back both return from rules to
 * titles, and close the screen only when titles are already showing. gameTitles and gameRules are
 * parallel arrays read with the same position.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 彩票游戏规则说明页。
 *
 * 显示各彩种的详细规则与赔率。
 */
public class LotteryRulesActivity extends AppCompatActivity {

    /**
     * Row i here names the game whose rules sit in gameRules[i], so both arrays must keep the same
     * order and length (four each).
     */
    private static final String[] gameTitles = {
            "福利彩票",
            "体育彩票",
            "时时彩",
            "足篮球竞猜",

    };

    /**
     * Each string becomes one list row, with the first string of each game acting as its heading
     * line.
     */
    private static final String[][] gameRules = {

            { "【福利彩票】双色球 / 七乐彩 / 福彩3D / 快乐8",
              "· 开奖日：双色球（周二四日）、七乐彩（周一三五）、福彩3D（每天）、快乐8（每天）",
              "1. 2银两一注，与官方2元一注对齐。",
              "2. 号码可自选或机选，号码直接连着输入即可自动分开（如双色球红球输 010512222833）。",
              "3. 开奖日 21:00 截止当期购买，21:00 前购买自动归入下一期。",
              "4. 官方每晚开奖后自动采集官方号码与各奖级奖金并结算；浮动奖随官方奖池变化，官方开奖号缺失时该注单自动退款。",
              "主要奖级：双色球6+1一等奖（浮动）、蓝球中即有奖；福彩3D 直选1040、组选3=346、组选6=173。",
              "快乐8：1~80选1~10个号（玩法=选号个数）。选1中1=4.5、选2中2=19、选3中3=52、选4中4=93、选5中5=1000、选6中6=2880、选7中7=8500、选8中8=50000、选9中9（浮动最高25万）、选10中10（浮动最高500万）；选7~选10中0也返2银两。" },

            { "【体育彩票】大乐透 / 排列3 / 排列5 / 七星彩",
              "· 开奖日：大乐透（周一三六）、排列3/排列5（每天）、七星彩（周二五日）",
              "1. 2银两一注，与官方2元一注对齐；大乐透追加3银两一注。",
              "2. 号码可自选或机选，大乐透前区/后区分开各一个输入框。",
              "3. 开奖日 21:00 截止当期购买，21:00 前购买自动归入下一期。",
              "4. 官方每晚开奖后自动采集官方号码与各奖级奖金并结算；浮动奖随官方奖池变化，官方开奖号缺失时该注单自动退款。",
              "大乐透（2026新规）主要奖级：一等奖=5+2（浮动）、二等奖=5+1（浮动）、三等=5+0或4+2（5000）、四等=4+1（300）、五等=4+0或3+2（150）、六等=3+1或2+2（15）、七等=3+0/2+1/1+2/0+2（5），追加仅一二等奖有效（加80%）。",
              "排列3/排列5：直选1040、组选3=346、组选6=173；排列5五位全中 100000。" },

            { "【时时彩】10 分钟一期实时开奖",
              "· 开奖号码共 5 位，依次是：万位、千位、百位、十位、个位（如 3,7,0,1,9）。",
              "1. 10 分钟一期，最后 60 秒封盘停止下注，2银两一注×倍数。",
              "2. 单笔金额上限：普通用户 10 万银两 / 授权用户更高（以下注页提示为准）；每人每期购买笔数也有上限。",
              "3. 13 种玩法与取位明细（赔率对齐原重庆时时彩）：",
              "· 大小单双 ×4：取全部 5 位号码总和判定——总和 ≥23 为大、≤22 为小；总和为奇数是单、偶数是双。可一次同时买大/小/单/双中多项，各算一注。",
              "· 一星 ×8：只取个位（第 5 位），买 1 个 0-9 数字，与个位相同即中。",
              "· 前二直选 ×104：取万位+千位（第 1、2 位），两位按顺序全对，如买 3,7 开 3,7,x,x,x。",
              "· 前二组选 ×55：取万位+千位，两位不限顺序全对（对子不可买组选）。",
              "· 后二直选 ×104：取十位+个位（第 4、5 位），两位按顺序全对。",
              "· 后二组选 ×55：取十位+个位，两位不限顺序全对（对子不可买组选）。",
              "· 前三直选 ×1040：取万位+千位+百位（第 1~3 位），三位按顺序全对。",
              "· 前三组选3 ×346：取前三位，所买号码须含一对相同数字，与开奖前三位集合相同（不限顺序）即中。",
              "· 前三组选6 ×173：取前三位，所买三位互不相同，集合相同即中。",
              "· 后三直选 ×1040：取百位+十位+个位（第 3~5 位），三位按顺序全对。",
              "· 后三组选3 ×346：取后三位，须含一对相同数字，集合相同即中。",
              "· 后三组选6 ×173：取后三位，三位互不相同，集合相同即中。",
              "· 五星直选 ×100000：取全部 5 位，五位按顺序全对。",
              "4. 组选不含豹子（三同号），豹子只能走直选兑付（官方规则）；二星组选两位也不能相同。",
              "5. 开奖由后台随机开号，期终自动结算，中奖银两自动到账。",
              "6. 下注立即扣银两，封盘后不可撤销；历史开奖见「开奖记录」。" },

            { "【足篮球竞猜】竞彩官方真实赛程 · 锁定赔率",
              "1. 赛程与赔率来自中国竞彩网官方开售数据，服务端每分钟自动同步；联赛以竞彩当日实际开售为准（足球如英超/意甲/西甲/德甲/法甲/中超等，篮球为 NBA/CBA，官方休赛期可能无场次）。",
              "2. 玩法（足球）：胜平负、让球胜平负（让分为主队口径）、正确比分（28 个精确比分 + 胜/平/负其他）；篮球：胜负、让分胜负（无平局）。",
              "3. 2银两×倍数下注，下注即锁定买入时赔率；开赛前 5 分钟停止销售。",
              "4. 派奖 = 赔率 × 2 × 倍数，赛果确认后自动结算到账。",
              "5. 赛果自动采集：足球/篮球比分赛后自动核对并结算；开赛较久（足球3小时/篮球4小时）仍未出比分的场次转人工处理。",
              "6. 下注立即扣银两，停售后不可撤销；注单状态见「我的注单」。" },

    };

    private TextView titleView;
    private ItemAdapter adapter;
    /**
     * True while displayItems holds the titles; the tap handler and both back handlers branch on
     * it.
     */
    private boolean showingList = true;
    /**
     * The only data the adapter is given; the show methods clear and refill it in place, then
     * notify the adapter.
     */
    private final List<String> displayItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);

        titleView = findViewById(R.id.title);
        titleView.setText("游戏规则");

        View refreshBtn = findViewById(R.id.refreshBtn);
        // The refresh control and empty view are hidden because the content is fixed text that
        // never loads or comes back empty.
        refreshBtn.setVisibility(View.GONE);

        RecyclerView list = findViewById(R.id.list);
        TextView empty = findViewById(R.id.empty);
        empty.setVisibility(View.GONE);

        // The adapter is attached before showGameList runs, so that method's notify call reaches a
        // live adapter.
        adapter = ItemAdapter.attachWithListener(list, displayItems, this::onGameSelected);

        findViewById(R.id.backBtn).setOnClickListener(this::onNavigationClick);

        showGameList();
    }

    private void onGameSelected(int position, String text) {
        // Taps are ignored on the rules view, where a position indexes a rule line rather than a
        // game. The bounds check also keeps gameRules[position] in range: tapping row 2 on the
        // titles opens gameRules[2].
        if (!showingList || position < 0 || position >= gameTitles.length) return;
        showGameRules(position);
    }

    /**
     * The header back button follows the same rule as the system back: close only from the titles,
     * otherwise return to them.
     */
    private void onNavigationClick(View view) {
        if (showingList) {
            finish();
        } else {
            showGameList();
        }
    }

    private void showGameList() {
        showingList = true;
        titleView.setText("游戏规则");
        displayItems.clear();
        for (String title : gameTitles) {
            displayItems.add(title);
        }
        // The null check covers a call made before the adapter exists; in onCreate it is already
        // set.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void showGameRules(int position) {
        showingList = false;
        // Position 2, for example, gives the header "游戏规则 · 时时彩".
        titleView.setText("游戏规则 · " + gameTitles[position]);
        displayItems.clear();
        for (String line : gameRules[position]) {
            displayItems.add(line);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Only the title view lets the default back behaviour close the activity.
        if (showingList) {
            super.onBackPressed();
        } else {
            showGameList();
        }
    }
}
