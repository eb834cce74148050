/*
 * Holds fixed data for the activity: sound resource ids, a garage of cars, a track table, and two
 * sets of guide texts, one for a fruit-cutting mode and one for a racing mode. Every field is
 * static and final, so all instances share the same tables and none of them changes at run time.
 */
package com.lanterel.app;

import androidx.appcompat.app.AppCompatActivity;

public class SceneGameActivity extends AppCompatActivity {
    /**
     * Has twenty-seven entries drawn from only three raw resources, in a fixed order. An index
     * outside 0 to 26 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] durationTable = new int[]{
            R.raw.duration_half, R.raw.duration_quarter, R.raw.duration_half, R.raw.duration_quarter, R.raw.duration_dotted, R.raw.duration_quarter, R.raw.duration_dotted, R.raw.duration_quarter, R.raw.duration_quarter,
            R.raw.duration_quarter, R.raw.duration_dotted, R.raw.duration_dotted, R.raw.duration_half, R.raw.duration_quarter, R.raw.duration_half, R.raw.duration_half, R.raw.duration_dotted, R.raw.duration_quarter,
            R.raw.duration_half, R.raw.duration_half, R.raw.duration_quarter, R.raw.duration_half, R.raw.duration_dotted, R.raw.duration_dotted, R.raw.duration_dotted, R.raw.duration_quarter, R.raw.duration_half};

    private static final int CUT_SOUND_ID = R.raw.cut_sound;
    private static final int bombSoundId = R.raw.bomb_sound;
    /**
     * Holds the same resource id as bombSoundId, so both names resolve to one raw resource.
     */
    private static final int fallbackLimit = bombSoundId;
    /**
     * This is a raw resource id, like the sound constants above, not a numeric level.
     */
    private static final int DEFAULT_DIFFICULTY = R.raw.difficulty_default;
    // Garage cars; the second column is the car's top speed.
    private static final Object[][] DEFAULT_OPTIONS = new Object[][]{
            {"小奔奔", 80, 20, 26},
            {"疾风号", 120, 16, 22},
            {"闪电侠", 160, 12, 18},
            {"小钢炮", 100, 24, 26},
            {"猎豹GT", 140, 16, 20},
            {"王者战神", 200, 10, 14},
            {"赤焰S", 240, 12, 14},
            {"幻影猎手", 270, 10, 12},
            {"极光300", 300, 8, 10}
    };

    /**
     * Fruit-mode guide, one page per entry. The three screen bands map to sound position: left
     * sound goes to the top band, centre to the middle and right to the bottom. Prices come in
     * tiers of 1000, 2000 and 3000, and a round ends after a hundred fruits.
     */
    private static final String[] guideLines = new String[]{
            "水果从三块区域独立出现，听声音位置点屏幕：左边的声音点屏幕上面那一块，正中间的声音点屏幕正中间，右边的声音点屏幕下面那一块。按下在哪一横条就切哪一块，先挪好手指再按。",
            "在正确的区域里，任意方向滑一刀或者轻点一下就能切中，反应2秒内都有奖励，切得越快倍数越高，最慢也有一个保底价。",
            "水果价格分三档：龙眼、香蕉、葡萄这些1000银两，苹果、雪梨、西瓜这些2000银两，菠萝榴莲3000银两，越贵越少见。",
            "切中是汁水加切刀声，切空是闷咚一声，一听就知道有没有切到。",
            "一局共一百个水果，全部切完就结算发银两。",
            "切到炸弹立刻输，这一局的银两就没有了。炸弹和水果一个规则：声音真的响了、你点它那一横条才会炸；没听到嗡嗡声怎么切都不会炸。左边的嗡嗡声点屏幕上面、右边的嗡嗡声点屏幕下面、中间的嗡嗡声点正中间，别点错横条。",
            "长按屏幕不动，对局就暂停，不来水果也不响飞行音；菜单里能听进度、能退出，点返回继续切。"
    };

    // Tracks, numbered from 1 in the first column.
    private static final Object[][] STAGE_TABLE = new Object[][]{
            {1, "环湖公路", 2000, 2, 3000},
            {2, "山路十八弯", 2400, 3, 8000},
            {3, "高速大道", 4000, 2, 15000},
            {4, "沙漠戈壁", 2800, 2, 20000},
            {5, "雪山盘道", 3050, 3, 26000},
            {6, "极速环形", 5000, 3, 35000},
            {7, "轻松·晨风小镇", 3000, 2, 2000},
            {8, "进阶·雾谷绕桩", 3300, 3, 12000},
            {9, "地狱·绝壁回旋", 3700, 3, 42000},
            {10, "千里环湖·十倍", 22000, 10, 80000},
            {11, "万里极速·十倍", 50000, 10, 150000},
            {12, "万重山·十倍", 27000, 10, 120000},
            {13, "冰峰盘道·十倍", 30500, 10, 160000},
            {14, "绝壁炼狱·十倍", 37000, 10, 200000}
    };
    /**
     * Racing guide, one page per entry. By its rule, speed is gear times 20, so gear 7 means 140.
     * The engine tone changes every 20 up to 300, and the five lanes pan from fully left to fully
     * right.
     */
    private static final String[] GUIDE_ITEMS = new String[]{
            "先在车库挑一辆车，再挑一条赛道。上滑踩油门，时速越来越高；一档就是20码，第几档就是时速几乘20；引擎声从0码到300码一共16个音色，每20码换一个，档位越高声音越亢，听声音就知道速度，跟开什么车无关；下滑踩刹车，双指一起下滑是快速刹车，一下就减100码；双指一起上滑是快速提速，一下就加50码；双指单击按喇叭。所有赛道限速都是20的倍数，弯道播报限速多少，开到那个档位就能安心过弯。",
            "路面一共五条车道：最左、左边、中间、右边、最右边。每条车道的引擎声位置都不一样——最左纯左声道、中间居中、最右纯右声道，听声音就知道在哪条道。",
            "左右滑打方向，每滑一下换一条车道，换道的声音会从新车道的方向响起来。弯道会提前播报左转还是右转、限速多少，弯点前120米就开始有车被甩的感觉，时间足够反应。",
            "进了弯道车会被往外推，弯道里超速推得更狠——但只要照着弯道打方向就一定拉得回来，画面上车在轨道内就是在轨道内。第一次被甩会明确提示车往哪边甩、该往哪边打；朝弯道方向打方向最多贴到中间道内侧，放心连按不会切进弯心。只有车真的滑到路边（路缘）才算冲出赛道，回到中间车道重来。",
            "弯点前120米只要超速就会一直报『超速！限速多少，刹车！』，速度表也变红闪烁——超速不会被瞬间判撞，只是车被往外推得更狠、更难拉，看到提示提前刹车最稳。冲出赛道速度掉到很低，很费时间。高速车极速高但刹车慢，弯道前要提前减速。",
            "冲线按用时结算：比基准用时快10%拿5倍奖励，快一成拿4倍，接近基准拿3倍，慢一点也有2倍和1倍。每冲出赛道一次，倍数减一。极速越高的车越难开，奖励加成越高：疾风号、猎豹GT、闪电侠倍数加1，王者战神、赤焰S、幻影猎手加2，极光300加3，最高6倍。",
            "轻点上半屏播报路况：距离下一个弯道还有多远、弯道限速多少、距离终点还有多远；轻点下半屏报实时车速。长按屏幕不动弹菜单，菜单里能听完整进度、能退出。"
    };

    /**
     * Index 0 is an empty string, and 1 to 4 name up, down, left and right, so a direction code of
     * 1 reads "up".
     */
    private static final String[] directionNames = new String[]{"", "up", "down", "left", "right"};
}
