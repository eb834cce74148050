/*
 * Shows a help screen for a card game by choosing one of three static rule tables from the "game"
 * intent extra and rendering each row as a TextView in a vertical container. onCreate wires the
 * close button, picks the table and title, then calls populateRules, which reads the shared
 * currentRules field, so the table must be assigned before that call. Each row is a two-element
 * array: display text at index 0 and a kind marker at index 1, where "title" selects heading
 * styling and any other value renders as a paragraph.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 卡牌游戏手势帮助页面。
 *
 * <p>根据 intent 中的 "game" 参数，显示麻将、跑得快（经典16张）或跑得快和斗地主的手势与玩法说明。
 */
public class GestureHelpActivity extends AppCompatActivity {

    private LinearLayout contentLayout;
    /**
     * Points at one of the shared static tables rather than a copy; stays null until onCreate
     * assigns it, and populateRules would fail if run before then.
     */
    private String[][] currentRules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_help);

        // A method reference to onCloseClicked, so tapping close simply finishes this activity and
        // returns to the caller.
        findViewById(R.id.action_close).setOnClickListener(this::onCloseClicked);

        contentLayout = findViewById(R.id.help_content);
        TextView title = findViewById(R.id.help_title);
        // Returns null when the extra is absent; the constant-first equals calls below tolerate
        // null, so a missing or unknown value falls through to the default table.
        String game = getIntent().getStringExtra("game");
        boolean isMahjong = "mahjong".equals(game);
        // Branch order matters: for example "paodekuai" takes this branch, "mahjong" takes the
        // next, and null or any other string such as "doudizhu" lands in the final else.
        if ("paodekuai".equals(game)) {
            currentRules = paodekuaiRules;
            title.setText("\u8dd1\u5f97\u5feb\uff08\u7ecf\u517816\u5f20\uff09\u73a9\u6cd5\u8bf4\u660e");
        } else if (isMahjong) {
            currentRules = mahjongRules;
            title.setText("\u9ebb\u5c06\u624b\u52bf\u5e2e\u52a9");
        } else {
            currentRules = doudizhuRules;
            title.setText("\u8dd1\u5f97\u5feb\u00b7\u6597\u5730\u4e3b\u624b\u52bf\u5e2e\u52a9");
        }
        // Runs only after the branches above have assigned currentRules, which every path does.
        populateRules();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /** 每条说明一个可获得焦点的 TextView；"title" 条目用大字号且无背景色。 */
    private void populateRules() {
        // Clears earlier children so a repeated call rebuilds the list instead of appending
        // duplicate rows.
        contentLayout.removeAllViews();
        // Converts dp-style constants to pixels; at density 2.0 the padding becomes 20 px, extra
        // line spacing 8 px and the bottom margin 16 px.
        float density = getResources().getDisplayMetrics().density;
        for (String[] entry : currentRules) {
            // Every row must have at least two elements or this index throws; all rows in the
            // three tables shown do.
            boolean isTitle = "title".equals(entry[1]);
            TextView tv = new TextView(this);
            tv.setText(entry[0]);
            // The float overload interprets sizes as sp, so headings at 18 and paragraphs at 15
            // scale with the user's font setting.
            tv.setTextSize(isTitle ? 18f : 15f);
            tv.setTextColor(isTitle ? 0xFF9BE7C4 : 0xFFE8F3EC);
            tv.setLineSpacing(4f * density, 1.0f);
            // The int cast truncates: density 1.5 gives 15 px, while 2.625 gives 26.25, which
            // becomes 26.
            int pad = (int) (10f * density);
            tv.setPadding(pad, pad, pad, pad);
            // Headings keep the default background, so only paragraphs appear as filled blocks,
            // which sets them apart visually.
            if (!isTitle) {
                tv.setBackgroundColor(0xFF1E4632);
            }
            // Focusable plus forced accessibility importance lets a screen reader stop on each row
            // separately instead of merging them.
            tv.setFocusable(true);
            tv.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Gap between rows so adjacent filled paragraph blocks do not touch.
            lp.bottomMargin = (int) (8f * density);
            contentLayout.addView(tv, lp);
        }
    }

    /** 麻将 手势说明。 */
    private static final String[][] mahjongRules = {
            {"麻将手势说明（进入房间前请先阅读）", "title"},
            {"使用列表模式桌面请到「我的」里的「棋牌桌面选择」进行修改。", "p"},
            {"进入房间以后，保益和点明用户需要关闭读屏软件，或者关闭触摸浏览才能操作。",
                    "p"},
            {"单指右滑上桌，单指左滑下桌。", "p"},
            {"底部左右触摸，查看手牌。", "p"},
            {"触摸到自己想出的手牌，屏幕中间单指上滑，拿出触摸到的一张手牌。", "p"},
            {"单指下滑，放下刚才拿出的这一张手牌。", "p"},
            {"单指右滑，出牌。", "p"},
            {"单指左滑不要，过牌。", "p"},
            {"托管：摸到屏幕顶部的「托管」按钮，单击开启托管；开启后这个按钮会变成"
                    + "「取消托管」，再单击就取消托管。", "p"},
            {"摸到牌、拿出牌、出牌、吃碰杠胡都会有震动反馈；轮到你出牌和有人等你响应时是长震动。", "p"},
            {"屏幕中间单指单击，朗读当前状态：该谁出牌，还剩多长时间。", "p"},
            {"屏幕顶部触摸，可以触摸到玩家的信息。", "p"},
            {"所有的出牌手势都要在屏幕中上半部分执行，底部是摸牌区域。", "p"},
    };

    /** 跑得快（经典16张）玩法与手势说明。 */
    private static final String[][] paodekuaiRules = {
            {"跑得快（经典16张）玩法说明", "title"},
            {"使用列表模式桌面请到「我的」里的「棋牌桌面选择」进行修改。", "p"},
            {"【牌组】去掉大小王，再去掉 3 张 2（留 ♦2）和 1 张 A（留 ♥A♣A♦A），共 48 张；"
                    + "2 人各 24 张 / 3 人各 16 张 / 4 人各 12 张，无底牌。", "p"},
            {"【牌型】单张 / 对子 / 三张 / 三带一 / 三带二（三张+一对，或三张+两单）"
                    + " / 顺子(≥5 连续,不含2) / 连对(≥2 连续对) / 飞机(≥2 连续三张,可带翼)"
                    + " / 四带二 / 炸弹(4 张,可压任意非炸弹)。", "p"},
            {"【出牌】自由领出或压过上家同牌型；压不过方可『过』。", "p"},
            {"【能管必管】非领出且有牌能压上家时禁止『过』，必须出牌（含仅炸弹可压的情形）。", "p"},
            {"【首手含3】持有任意一张3者首出，且首手必须含一张3（后台可关）。", "p"},
            {"【结算】先出完者上游，其余按剩牌排名。底分银两下注——赢家收每人"
                    + "『底分×其剩牌数』，系统抽水。全关（末名整局0出牌）翻倍；"
                    + "仅剩1张(报单)的输家由其座位上家『放走包赔』（代付其欠额）。",
                    "p"},
            {"—— 手势（进入房间前请先阅读）——", "title"},
            {"进入房间以后，保益和点明用户需要关闭读屏软件，或者关闭触摸浏览才能操作。",
                    "p"},
            {"单指右滑上桌，单指左滑下桌。", "p"},
            {"底部左右触摸，查看手牌。", "p"},
            {"触摸到自己想出的手牌，屏幕中间单指上滑，拿出触摸到的一张手牌。", "p"},
            {"双指上滑，拿出这一组手牌。在底部摸牌区原地双指上滑也生效。", "p"},
            {"单指下滑，放下刚才拿出的这一张手牌。", "p"},
            {"双指下滑，放下所有拿出的手牌。", "p"},
            {"单指右滑，出牌。", "p"},
            {"单指左滑不要，过牌（能管必管时该手势无效）。", "p"},
            {"托管：摸到屏幕顶部的「托管」按钮，单击开启托管；开启后这个按钮会变成"
                    + "「取消托管」，再单击就取消托管。", "p"},
            {"摸到牌、拿出牌、出牌都会震动；轮到你出牌是长震动。", "p"},
            {"屏幕中间单指单击，朗读当前状态：该谁出牌，还剩多长时间。", "p"},
            {"屏幕顶部触摸，可以触摸到玩家的信息。", "p"},
            {"出牌和过牌在屏幕中上半部分执行：单指右滑出牌，单指左滑不要；底部左右滑只用来摸牌，永远不会出牌或过牌。",
                    "p"},
            {"底部摸牌区也支持拿放：单指上滑拿出一张，单指下滑放回一张，双指上滑拿出整组，双指下滑放回全部。",
                    "p"},
            {"双指双击开启智能出牌。需要压别人牌的时候，下区自动列出可压过桌牌的牌组；轮到你领出时，下区显示正常手牌，压牌时自动切回智能列表。",
                    "p"},
            {"单指在屏幕下部左右触摸牌组。", "p"},
            {"智能模式下单指上滑拿出这一组，下滑放下这一组；右滑出牌、左滑不要要在屏幕中间执行，底部左右滑只用来摸牌。双指双击返回普通手牌模式。",
                    "p"},
    };

    /** 默认（跑得快和斗地主）手势说明。 */
    private static final String[][] doudizhuRules = {
            {"跑得快和斗地主手势帮助（进入房间前请先阅读）", "title"},
            {"使用列表模式桌面请到「我的」里的「棋牌桌面选择」进行修改。", "p"},
            {"进入房间以后，保益和点明用户需要关闭读屏软件，或者关闭触摸浏览才能操作。",
                    "p"},
            {"单指右滑上桌，单指左滑下桌。", "p"},
            {"底部左右触摸，查看手牌。", "p"},
            {"触摸到自己想出的手牌，屏幕中间单指上滑，拿出触摸到的一张手牌。", "p"},
            {"双指上滑，拿出这一组手牌。在底部摸牌区原地双指上滑也生效。", "p"},
            {"单指下滑，放下刚才拿出的这一张手牌。", "p"},
            {"双指下滑，放下所有拿出的手牌。", "p"},
            {"单指右滑，出牌。", "p"},
            {"单指左滑不要，过牌。", "p"},
            {"托管：摸到屏幕顶部的「托管」按钮，单击开启托管；开启后这个按钮会变成"
                    + "「取消托管」，再单击就取消托管。", "p"},
            {"摸到牌、拿出牌、出牌、叫分都会震动；轮到你出牌和轮到你叫地主是长震动。", "p"},
            {"屏幕中间单指单击，朗读当前状态：该谁出牌，还剩多长时间。", "p"},
            {"屏幕顶部触摸，可以触摸到玩家的信息。", "p"},
            {"出牌和过牌在屏幕中上半部分执行：单指右滑出牌，单指左滑不要；底部左右滑只用来摸牌，永远不会出牌或过牌。",
                    "p"},
            {"底部摸牌区也支持拿放：单指上滑拿出一张，单指下滑放回一张，双指上滑拿出整组，双指下滑放回全部。",
                    "p"},
            {"双指双击开启智能出牌。需要压别人牌的时候，下区自动列出可压过桌牌的牌组；轮到你领出时，下区显示正常手牌，压牌时自动切回智能列表。",
                    "p"},
            {"单指在屏幕下部左右触摸牌组。", "p"},
            {"智能模式下单指上滑拿出这一组，下滑放下这一组；右滑出牌、左滑不要要在屏幕中间执行，底部左右滑只用来摸牌。双指双击返回普通手牌模式。",
                    "p"},
    };
}
