/*
 * Shows a fixed list of leaderboard entries and opens the chosen board, with a long press toggling
 * a favorite flag that moves the board to the top. Three parallel static arrays hold each board's
 * key, name and description. rebuildBoards turns them into the boards list, with favorites first,
 * and the adapter renders that same list. openBoard records the clicked position, and onResume
 * uses it to prepare a focus action that runs on the next touch.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜入口列表页。
 *
 * 展示所有排行榜的入口，点击进入对应榜单，长按切换收藏（收藏的榜单排在最前）。
 */
public class RankActivity extends AppCompatActivity {

    /** 排行榜入口列表（共 29 个榜单），"cat" 走独立的猫咪排行页 */
    public static final String[] boardKeys = {
            "all", "wealth", "bank", "income", "games", "trade", "home",
            "farm_level", "ranch_level", "fishpond_level",
            "quiz", "tower", "smash", "task",
            "couple", "male", "female", "referrer",
            "cat",
            "outfit", "gift_send", "gift_recv",
            "officials", "house", "shop",
            "craft_star", "craft_grain", "craft_beast", "craft_fruit"
    };
    /**
     * Must have the same length and order as boardKeys, because rebuildBoards reads all three
     * arrays with the same index i. A shorter array would throw while the list is being built.
     */
    public static final String[] boardNames = {
            "综合排行榜", "财富榜", "银行榜", "今日收益榜", "今日对局榜", "商贸营收榜", "家园收益榜", "农场等级榜",
            "牧场等级榜", "渔场等级榜",
            "今日答题榜", "昊天塔榜", "砸金蛋榜", "每日任务榜",
            "情侣排行榜", "男生综合榜", "女生综合榜", "推荐榜",
            "猫咪排行榜",
            "穿搭榜", "赠送礼物榜", "收到礼物榜",
            "官员榜", "家园房屋榜", "店铺排行榜",
            "璀璨星空合成榜", "五谷原穗合成榜", "九霄神兽合成榜", "万象圣果合成榜"
    };
    public static final String[] boardDescriptions = {
            "聚合财富/收益/对局/商贸/家园/答题/塔/砸蛋/任务九大榜单，按综合实力分排名",
            "按当前持有银两总额排名，每日0点更新",
            "按银两银行存款总额排名（银行存款最多排前面），实时更新",
            "当日净盈利（收入−消费），实时更新",
            "当日完成对局总次数，实时更新",
            "今日九州商贸赚取银两，实时更新",
            "今日牧场/农场/渔场产出换银两，实时更新",
            "按农场等级（player_farms.level）从高到低排名，实时更新",
            "按牧场等级（player_farms.ranch_level）从高到低排名，实时更新",
            "按渔场等级（fishpond_state.level）从高到低排名，实时更新",
            "今日趣味答题获得银两，实时更新",
            "今日昊天塔达到的最高层数，实时更新",
            "今日砸金蛋获得银两，实时更新",
            "今日每日任务累计积分，实时更新",
            "按情侣等级（couple_level）从高到低排名",
            "仅男生，按综合实力分排名",
            "仅女生，按综合实力分排名",
            "按成功推荐人数排名（被推荐人注册即绑定，每人仅计一次）",
            "全服猫咪排行：最年长/最健康/最招财，每只猫显示主人与共养伴侣、养了多久、健康状态",
            "周穿搭榜：按本周累计穿戴时长排名，显示用户名、称号与衣服名称（第1锦衣仙尊/第2华裳仙卿/第3罗衣雅士/第4到10名锦衣游人）",
            "赠送礼物榜：按累计送出礼物总数排名（全服送礼最多的人排前面），全时段实时统计",
            "收到礼物榜：按累计收到礼物总数排名（全服收礼最多的人排前面），全时段实时统计",
            "官员榜：按官职品级排名（一品最高、七品最低），显示玩家官职称号",
            "家园房屋榜：按家园房屋档位排名（最高档排前面），显示房屋名称",
            "店铺排行榜：按商业街店铺营业额/成交排名（与商业街排名一致），显示店名与店主",
            "璀璨星空合成榜：按累计成功合成花束「璀璨星空」的数量排名（谁合得多谁排前面），全时段实时统计",
            "五谷原穗合成榜：按累计成功合成「五谷原穗」的数量排名（谁合得多谁排前面），全时段实时统计",
            "九霄神兽合成榜：按累计成功合成「九霄神兽」的数量排名（谁合得多谁排前面），全时段实时统计",
            "万象圣果合成榜：按累计成功合成「万象圣果」的数量排名（谁合得多谁排前面），全时段实时统计"
    };

    /**
     * 排行榜入口列表项。
     */
    static class BoardItem {
        /**
         * Position in the static arrays, not in the displayed list, so favorited[index] stays
         * correct after favorites reorder the list.
         */
        int index;
        String boardKey;
        String name;
        String description;
        boolean favorite;
        BoardItem(int i, String key, String name, String desc, boolean fav) {
            index = i; boardKey = key; this.name = name; description = desc; favorite = fav;
        }
    }

    // 收藏状态保存在静态数组中，随应用进程存在；rebuildBoards 每次都从该数组重建列表
    private static final boolean[] favorited = new boolean[boardKeys.length];

    private ListView listView;
    private TextView emptyView;
    private ApiService api;
    private String authHeader;
    private List<BoardItem> boards = new ArrayList<>();
    /**
     * Position in boards of the last opened entry, or -1 if none has been opened yet. It is only
     * used when the activity resumes.
     */
    private int selectedIndex = -1;
    /**
     * Built in onResume and run once by the list's touch listener on the next finger-down, then
     * cleared.
     */
    private Runnable pendingAction;

    /** 根据 favorited 数组重建 boards（收藏放最前） */
    private void rebuildBoards() {
        // Clears and refills the same list object rather than replacing it, because the adapter
        // holds this exact list. Two passes keep array order inside each group. For example, after
        // favoriting "cat" (index 18), cat moves to position 0 and "all" to position 1.
        boards.clear();
        for (int i = 0; i < boardKeys.length; i++) {
            if (favorited[i]) boards.add(new BoardItem(i, boardKeys[i], boardNames[i], boardDescriptions[i], true));
        }
        for (int i = 0; i < boardKeys.length; i++) {
            if (!favorited[i]) boards.add(new BoardItem(i, boardKeys[i], boardNames[i], boardDescriptions[i], false));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);

        api = ApiClient.get().create(ApiService.class);
        authHeader = JsonUtils.buildAuthHeader(this);
        // An empty header is treated as not logged in. The activity finishes before any view is
        // looked up, so listView stays null on this path.
        if (authHeader.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        listView = findViewById(R.id.listView);
        emptyView = findViewById(R.id.emptyView);

        findViewById(R.id.backBtn).setOnClickListener(v -> onBackClick(v));

        rebuildBoards();
        // Resource id 0 is never inflated because getView is overridden and always inflates
        // item_rank_board itself.
        ArrayAdapter<BoardItem> adapter = new ArrayAdapter<BoardItem>(this, 0, boards) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_rank_board, parent, false);
                }
                BoardItem item = getItem(position);
                // A null item leaves the row unfilled, without text or listeners.
                if (item == null) return convertView;
                TextView favView = convertView.findViewById(R.id.favView);
                TextView nameView = convertView.findViewById(R.id.nameView);
                TextView descView = convertView.findViewById(R.id.descView);

                favView.setText(item.favorite ? "已收藏" : "");
                // Favorites and ordinary rows get different text colors. The label above is empty
                // for ordinary rows.
                favView.setTextColor(item.favorite ? 0xFFFFD54F : 0xFF8A8298);
                nameView.setText(item.name);
                descView.setText(item.description);

                convertView.setContentDescription(item.name + "，" + item.description + "，点击查看该排行榜");
                // Listeners are reassigned each time a row is bound, so a recycled row always acts
                // on the item it currently shows.
                convertView.setOnClickListener(v -> openItem(item, v));
                convertView.setOnLongClickListener(v -> toggleItemFavorite(item, v));

                return convertView;
            }

            private void openItem(BoardItem item, View v) {
                openBoard(item);
            }

            private boolean toggleItemFavorite(BoardItem item, View v) {
                toggleFavorite(item);
                // Returning true consumes the long press, so a normal click does not also fire.
                return true;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnTouchListener((v, event) -> {
            // Returning false lets the ListView handle the touch as usual; the pending action only
            // piggybacks on the first touch.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && pendingAction != null) { pendingAction.run(); pendingAction = null; }
            return false;
        });

        emptyView.setVisibility(boards.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** 根据 boardKey 分发到对应入口：猫咪榜走独立页面，其余走通用详情页 */
    private void openBoard(BoardItem item) {
        // indexOf uses identity, since BoardItem does not override equals. The item always comes
        // from the current boards list, so it is found.
        selectedIndex = boards.indexOf(item);
        if ("cat".equals(item.boardKey)) {
            startActivity(new Intent(this, CatRankActivity.class));
        } else {
            Intent intent = new Intent(this, RankDetailActivity.class);
            // The board key travels under "board" and the display name under "name".
            intent.putExtra("board", item.boardKey);
            intent.putExtra("name", item.name);
            startActivity(intent);
        }
    }

    private void toggleFavorite(BoardItem item) {
        favorited[item.index] = !favorited[item.index];
        // The notify call works because the adapter wraps this same boards list, which
        // rebuildBoards just refilled.
        rebuildBoards();
        ((ArrayAdapter<BoardItem>) listView.getAdapter()).notifyDataSetChanged();
        // Reads the flag after it was flipped, so the message states the new state.
        ToastUtil.showToast(this, favorited[item.index] ? "已收藏：" + item.name : "已取消收藏：" + item.name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped until a board has been opened. The returned action is stored and deferred to the
        // next touch rather than run here.
        if (selectedIndex >= 0) pendingAction = AccessibilityFocusHelper.focusListItem(listView, selectedIndex);
        BackgroundMusicManager.get(this).setScene("rank");
    }

    private void onBackClick(View view) {
        finish();
    }
}
