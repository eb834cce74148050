/*
 * Shows a game menu in one of two modes chosen by the launching intent: a flat list built from
 * parallel label and action arrays, or a tree whose contents depend on a server betting switch and
 * on the coin type. In tree mode a placeholder row is shown until the switch call returns, then
 * buildMenuItems rebuilds the root list and updateAdapter pushes it into the single ListBinder.
 * Opening a group pushes the current list, title and index onto three stacks that goBack pops
 * together. Opening a leaf, or tapping any flat row, goes through startGameAction, which checks
 * the placeholder, the betting switch and sign-in before mapping the numeric action to an
 * activity. Group navigation and onResume also pick a background music scene from the opened label
 * or the visible title.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import io.legado.app.help.config.ZwAccountManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupActivity extends AppCompatActivity {

    /**
     * Created on the first updateAdapter call and reused afterwards; flat mode sets its own
     * adapter on the list and leaves this null.
     */
    private ListBinder adapter;
    /**
     * Rows currently shown in tree mode; replaced wholesale on navigation and when the betting
     * switch result arrives.
     */
    private List<GroupItem> items;
    private TextView titleView;
    private RecyclerView recyclerView;
    private ApiService apiService;
    /**
     * Only the exact extra "gold" changes this; any other or missing value keeps silver, which
     * also shows the silver-only entries.
     */
    private String coinType = "silver";
    /**
     * Stays false until the switch call succeeds with an enabled value, so betting entries are
     * hidden and refused in the meantime.
     */
    private boolean bettingEnabled = false;
    /**
     * -1 means nothing chosen yet; otherwise the row that onResume and goBack return accessibility
     * focus to.
     */
    private int selectedIndex = -1;

    // 导航栈：支持多层级
    private final Deque<List<GroupItem>> navStack = new ArrayDeque<>();
    /**
     * Pushed and popped together with navStack, holding the title text to restore on the way back.
     */
    private final Deque<String> titleStack = new ArrayDeque<>();
    /**
     * Kept in step with navStack. Each push saves the index of the group that was opened.
     */
    private final Deque<Integer> indexStack = new ArrayDeque<>();

    private String rootTitle = "";
    /**
     * Read once in onCreate from the "tree" extra; decides which click handler and back behaviour
     * apply.
     */
    private boolean treeMode = false;

    /**
     * A row is either a leaf carrying an action id or a group carrying child rows; the field that
     * does not apply is -1 or null.
     */
    private static class GroupItem {
        final String label;
        final boolean isGroup;
        final int actionId;
        final List<GroupItem> children;

        GroupItem(String label, int actionId) {
            this.label = label;
            this.isGroup = false;
            this.actionId = actionId;
            this.children = null;
        }

        GroupItem(String label, List<GroupItem> children) {
            this.label = label;
            this.isGroup = true;
            this.actionId = -1;
            this.children = children;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_small_a1);

        String title = getIntent().getStringExtra("title");
        String selectedCoinType = getIntent().getStringExtra("coin_type");
        // Any value other than "gold", including null, leaves the silver default.
        if ("gold".equals(selectedCoinType)) {
            coinType = "gold";
        }
        if (title == null) title = "";

        titleView = findViewById(R.id.title);
        titleView.setText(title);
        findViewById(R.id.search).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.list);

        treeMode = getIntent().getBooleanExtra("tree", false);
        if (treeMode) {
            rootTitle = title;
            // 先显示一个临时列表，等待 enabled 结果
            List<GroupItem> tmp = new ArrayList<GroupItem>();
            // The -999 id is a sentinel that startGameAction answers with a wait message, so
            // tapping this row before the switch returns starts nothing.
            tmp.add(new GroupItem("正在检查下注游戏开关…", -999));
            items = tmp;
            // Starts at root level, so back leaves the activity until a group is opened.
            navStack.clear();
            titleStack.clear();
            updateAdapter();

            // 异步拉取开关
            fetchBettingSwitch();
        } else {
            // 扁平模式：由 labels / actions 直接给出列表
            String[] labels = getIntent().getStringArrayExtra("labels");
            int[] actions = getIntent().getIntArrayExtra("actions");
            List<LotteryItem> listItems = new ArrayList<LotteryItem>();
            if (labels != null) {
                for (int i = 0; i < labels.length; i++) {
                    // A label with no matching action gets 0, which reaches the default case in
                    // startGameAction and launches nothing; e.g. three labels with two actions
                    // give the third row the key "0".
                    int action = actions != null && i < actions.length ? actions[i] : 0;
                    listItems.add(new LotteryItem(labels[i], String.valueOf(action)));
                }
            }
            // Clicks here go to onListItemClick, which parses the action id back out of each row
            // key.
            recyclerView.setAdapter(new ListBinder(this, listItems, (i, w) -> onListItemClick(i, w)));
        }

        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
        findViewById(R.id.hero).setVisibility(View.GONE);
    }

    // ================= Tree 模式 =================

    @Override
    public void onBackPressed() {
        // Only tree mode with an opened group pops a level; otherwise the default back handling
        // runs.
        if (treeMode && !navStack.isEmpty()) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void onTreeItemClick(int i, LotteryItem w) {
        openItem(i);
    }

    private void openItem(int index) {
        if (index < 0 || index >= items.size()) return;
        selectedIndex = index;
        GroupItem item = items.get(index);
        TextView title = findViewById(R.id.title);

        if (item.isGroup) {
            // The three pushes must happen before items is replaced so goBack can restore the
            // parent list, its title and the opened row's index. In the menu built here every
            // group holds only leaves, so at most one level is ever pushed.
            navStack.push(items);
            titleStack.push(title.getText().toString());
            indexStack.push(index);
            items = item.children;
            // E.g. root title "Games" and label "麻将游戏" give "Games > 麻将游戏"; onResume later reads
            // the end of this text to pick the music scene.
            String newTitle = title.getText().toString() + " > " + item.label;
            title.setText(newTitle);
            // Groups other than these two keep the current scene.
            if ("下注游戏".equals(item.label)) {
                BackgroundMusicManager.get(this).setScene("bet");
            } else if ("冒险游戏".equals(item.label)) {
                BackgroundMusicManager.get(this).setScene("adventure");
            }
            updateAdapter();
        } else {
            startGameAction(item.actionId);
        }
    }

    private void goBack() {
        // Callers check navStack is non-empty first; pop on an empty ArrayDeque throws
        // NoSuchElementException.
        items = navStack.pop();
        titleView.setText(titleStack.pop());
        selectedIndex = indexStack.pop();
        // Any return to the parent resets the scene to chess, whichever group was left.
        BackgroundMusicManager.get(this).setScene("chess");
        updateAdapter();
        // selectedIndex is now the index of the group that was opened in the restored list.
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusRecyclerItem(recyclerView, selectedIndex);
        }
    }

    private void onBackClick(View v) {
        if (treeMode && !navStack.isEmpty()) {
            goBack();
        } else {
            finish();
        }
    }

    // ================= 下注开关处理 =================

    private void fetchBettingSwitch() {
        try {
            // The service is created lazily and kept for later calls.
            if (apiService == null) {
                apiService = ApiClient.get().create(ApiService.class);
            }
            Call<JsonObject> call = apiService.bettingSwitch();
            // Retrofit on Android delivers these callbacks on the main thread, so they may update
            // the list directly.
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // The activity may have closed while the request was pending; returning here
                    // avoids rebuilding views that are gone.
                    if (isFinishing() || isDestroyed()) return;
                    bettingEnabled = parseBettingEnabled(response.body());
                    // Replaces the placeholder with the full root menu; the navigation stacks need
                    // no reset because the placeholder row is not a group and cannot have been
                    // opened.
                    items = buildMenuItems();
                    updateAdapter();
                    // A toast appears only when the switch could not be read at all; an explicit
                    // enabled=false hides betting silently.
                    if (!bettingEnabled && isBettingSwitchMissing(response.body())) {
                        ToastUtil.showToast(GroupActivity.this, "下注游戏入口暂时不可用，请稍后重试");
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    // 出错时默认关闭下注游戏
                    bettingEnabled = false;
                    items = buildMenuItems();
                    updateAdapter();
                    ToastUtil.showToast(GroupActivity.this, "网络异常，下注游戏入口暂不显示");
                }
            });
        } catch (Exception ex) {
            // Exceptions thrown while building or enqueueing the call fall back to the menu
            // without betting, with no toast.
            bettingEnabled = false;
            items = buildMenuItems();
            updateAdapter();
        }
    }

    /**
     * Looks for a primitive "enabled" on the top-level object first, then inside the object from
     * JsonUtils.getDataObject; a failed success check, a missing or non-primitive value, or any
     * conversion exception yields false. Gson's getAsBoolean parses string primitives, so "true"
     * counts but the number 1 does not.
     */
    private boolean parseBettingEnabled(JsonObject body) {
        if (body == null || !JsonUtils.isSuccess(body)) {
            return false;
        }
        try {
            if (body.has("enabled") && body.get("enabled").isJsonPrimitive()) {
                return body.get("enabled").getAsBoolean();
            }
        } catch (Exception ex) {
            // ignore
        }
        try {
            JsonObject data = JsonUtils.getDataObject(body);
            if (data != null && data.has("enabled") && data.get("enabled").isJsonPrimitive()) {
                return data.get("enabled").getAsBoolean();
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private void updateAdapter() {
        List<LotteryItem> listItems = new ArrayList<LotteryItem>();
        for (GroupItem item : items) {
            // Groups get the key "cat" and leaves their action id as text; tree clicks are
            // resolved by position through onTreeItemClick, so these keys are not parsed.
            listItems.add(new LotteryItem(item.label, item.isGroup ? "cat" : String.valueOf(item.actionId)));
        }
        if (adapter == null) {
            adapter = new ListBinder(this, listItems, (i, w) -> onTreeItemClick(i, w));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(listItems);
        }
    }

    // ================= 构建菜单树 =================

    private List<GroupItem> buildMenuItems() {
        // Betting entries appear only when bettingEnabled is true, and gold hides the scene,
        // adventure and competitive entries plus two betting games. Silver with betting on gives
        // 13 top-level rows and a betting group of 7; gold with betting off gives 4 rows: the
        // number guessing game and the three card-game groups.
        List<GroupItem> result = new ArrayList<GroupItem>();

        if (bettingEnabled) {
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list and more
            // entries are added below.
            List<GroupItem> bettingGames = new ArrayList<GroupItem>(Arrays.asList(
                new GroupItem("压大小游戏", 3),
                new GroupItem("数字盘游戏", 11),
                new GroupItem("猜五行生肖", 32),
                new GroupItem("欢乐大转盘", 34)
            ));
            bettingGames.add(new GroupItem("水果机", 42));
            // Gold hides the car race and horse race even when betting is on.
            if (!"gold".equals(coinType)) {
                bettingGames.add(new GroupItem("新能源赛车场", 33));
                bettingGames.add(new GroupItem("赛马", 43));
            }
            result.add(new GroupItem("下注游戏", bettingGames));
        }

        if (!"gold".equals(coinType)) {
            result.add(new GroupItem("场景游戏", 52));
            result.add(new GroupItem("冒险游戏", Arrays.asList(
                new GroupItem("斗兽场", 24),
                new GroupItem("秘境寻宝", 25),
                new GroupItem("遗迹探索", 26),
                new GroupItem("修仙", 35)
            )));
        }

        if (!"gold".equals(coinType)) {
            result.add(new GroupItem("竞技游戏", Arrays.asList(
                new GroupItem("里程冲刺", 44),
                new GroupItem("打鬼子", 45)
            )));
        }

        result.add(new GroupItem("猜数字游戏", 15));

        // These card games sit at top level rather than in the betting group, yet still appear
        // only when betting is on.
        if (bettingEnabled) {
            result.add(new GroupItem("金花游戏", 4));
            result.add(new GroupItem("21点游戏", 5));
            result.add(new GroupItem("十点半游戏", 14));
            result.add(new GroupItem("牛牛游戏", 12));
            result.add(new GroupItem("三公游戏", 13));
        }

        result.add(new GroupItem("斗地主游戏", Arrays.asList(
            new GroupItem("二人斗地主", 19),
            new GroupItem("三人斗地主", 17),
            new GroupItem("四人斗地主", 39)
        )));
        result.add(new GroupItem("跑得快游戏", Arrays.asList(
            new GroupItem("二人跑得快", 23),
            new GroupItem("三人跑得快", 18),
            new GroupItem("四人跑得快", 20)
        )));
        result.add(new GroupItem("麻将游戏", Arrays.asList(
            new GroupItem("二人麻将", 21),
            new GroupItem("四人麻将", 22)
        )));
        return result;
    }

    /** 按动作编号启动对应游戏 */
    private void startGameAction(int actionId) {
        // The checks run in this order, so the placeholder row gets its wait message rather than a
        // betting or login message.
        if (actionId == -999) {
            ToastUtil.showToast(this, "正在检查下注游戏开关，请稍候");
            return;
        }
        if (!bettingEnabled && isBettingGame(actionId)) {
            ToastUtil.showToast(this, "下注游戏已关闭");
            return;
        }
        // An empty auth header is treated as not signed in, and no game opens.
        if (JsonUtils.buildAuthHeader(this).isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }

        // These three ids go to a mode picker instead of the switch below.
        if (actionId == 32 || actionId == 34 || actionId == 42) {
            openGameMode(actionId);
            return;
        }

        Intent intent;
        switch (actionId) {
            case 5:
                intent = new Intent(this, BlackjackActivity.class);
                break;
            case 4:
                intent = new Intent(this, JinhuaActivity.class);
                break;
            case 3:
                intent = new Intent(this, MonkeyActivity.class);
                break;
            case 12:
                intent = new Intent(this, NiuniuActivity.class);
                break;
            case 13:
                intent = new Intent(this, SangongActivity.class);
                break;
            case 14:
                intent = new Intent(this, ShidianbanActivity.class);
                break;
            case 6:
                intent = new Intent(this, SmashEggActivity.class);
                break;
            case 7:
                intent = new Intent(this, TowerActivity.class);
                break;
            case 10:
                intent = new Intent(this, LotteryActivity.class);
                break;
            case 9:
                intent = new Intent(this, RedPacketActivity.class);
                break;
            case 8:
                intent = new Intent(this, AuctionActivity.class);
                break;
            case 11:
                intent = new Intent(this, NumberPlateActivity.class);
                break;
            case 32:
                intent = new Intent(this, ZodiacActivity.class);
                break;
            case 33:
                intent = new Intent(this, CarRaceActivity.class);
                break;
            case 34:
                intent = new Intent(this, TurntableActivity.class);
                break;
            case 28:
                intent = new Intent(this, CraftActivity.class);
                intent.putExtra("kind", 1);
                break;
            case 29:
                intent = new Intent(this, CraftActivity.class);
                intent.putExtra("kind", 2);
                break;
            case 27:
                intent = new Intent(this, CraftActivity.class);
                intent.putExtra("kind", 0);
                break;
            case 1:
                intent = new Intent(this, GameMenuActivity.class);
                intent.putExtra("type", "rps");
                intent.putExtra("title", "石头剪刀布");
                break;
            case 2:
                intent = new Intent(this, GameMenuActivity.class);
                intent.putExtra("type", "tiger");
                intent.putExtra("title", "老虎杠子鸡");
                break;
            case 16:
                intent = new Intent(this, QuizHomeActivity.class);
                break;
            case 15:
                intent = new Intent(this, GuessNumberActivity.class);
                break;
            case 24:
                intent = new Intent(this, BeastArenaActivity.class);
                break;
            case 25:
                intent = new Intent(this, SecretRealmActivity.class);
                break;
            case 26:
                intent = new Intent(this, RuinsExploreActivity.class);
                break;
            case 17:
                intent = new Intent(this, DouDizhuActivity.class);
                intent.putExtra("player_count", 3);
                break;
            case 19:
                intent = new Intent(this, DouDizhuActivity.class);
                intent.putExtra("player_count", 2);
                break;
            case 39:
                intent = new Intent(this, DouDizhuActivity.class);
                intent.putExtra("player_count", 4);
                break;
            case 18:
                intent = new Intent(this, PaoDeKuaiActivity.class);
                intent.putExtra("player_count", 3);
                break;
            case 23:
                intent = new Intent(this, PaoDeKuaiActivity.class);
                intent.putExtra("player_count", 2);
                break;
            case 20:
                intent = new Intent(this, PaoDeKuaiActivity.class);
                intent.putExtra("player_count", 4);
                break;
            case 21:
                intent = new Intent(this, MahjongActivity.class);
                intent.putExtra("player_count", 2);
                break;
            case 22:
                intent = new Intent(this, MahjongActivity.class);
                intent.putExtra("player_count", 4);
                break;
            case 30:
                intent = new Intent(this, MineActivity.class);
                break;
            case 36:
                // Copies the stored token, username and user id into ZwAccountManager only when
                // the token is non-empty, then opens that package's MainActivity either way.
                String token = Prefs.getToken(this);
                if (token != null && !token.isEmpty()) {
                    ZwAccountManager.INSTANCE.saveAccount(
                        this, token, Prefs.getUsername(this), Prefs.getUserId(this)
                    );
                }
                intent = new Intent(this, io.legado.app.ui.main.MainActivity.class);
                break;
            case 31:
                intent = new Intent(this, BankActivity.class);
                break;
            case 37:
                intent = new Intent(this, TradeActivity.class);
                break;
            case 46:
                intent = new Intent(this, NewsActivity.class);
                break;
            case 40:
                intent = new Intent(this, ShopMarketActivity.class);
                break;
            case 38:
                intent = new Intent(this, TalentStageActivity.class);
                break;
            case 35:
                intent = new Intent(this, XiuxianActivity.class);
                break;
            case 41:
                intent = new Intent(this, StockActivity.class);
                break;
            case 42:
                intent = new Intent(this, FruitMachineActivity.class);
                break;
            case 43:
                intent = new Intent(this, HorseRaceActivity.class);
                break;
            case 45:
                intent = new Intent(this, DevilHuntActivity.class);
                break;
            case 44:
                intent = new Intent(this, MileageActivity.class);
                break;
            case 47:
                intent = new Intent(this, MusicWorldActivity.class);
                break;
            case 48:
                intent = new Intent(this, AudioBookActivity.class);
                break;
            case 50:
                intent = new Intent(this, GuessSongActivity.class);
                break;
            case 49:
                intent = new Intent(this, RadioActivity.class);
                break;
            case 51:
                intent = new Intent(this, SscActivity.class);
                break;
            case 52:
                intent = new Intent(this, SceneGameActivity.class);
                break;
            case 60:
                intent = new Intent(this, LiveActivity.class);
                break;
            case 61:
                intent = new Intent(this, GoldBankActivity.class);
                break;
            default:
                // Unknown ids, including the 0 given to flat rows without an action, start
                // nothing.
                return;
        }
        // Every screen launched from the switch receives the current coin type.
        intent.putExtra("coin_type", coinType);
        startActivity(intent);
    }

    private void openGameMode(int actionId) {
        String gameName;
        String hallGame;
        String soloClass;
        String hallClass;
        // Id 32 has separate solo and hall screens, while 34 and any other id (here only 42
        // arrives) use one class for both. solo_hidden is true for gold, e.g. gold with 42 sends
        // hall_game "fruit", solo and hall class both FruitMachineActivity, and solo_hidden true.
        if (actionId == 32) {
            gameName = "五行生肖";
            hallGame = "zodiac";
            soloClass = ZodiacActivity.class.getName();
            hallClass = ZodiacHallActivity.class.getName();
        } else if (actionId == 34) {
            gameName = "欢乐大转盘";
            hallGame = "turntable";
            soloClass = TurntableActivity.class.getName();
            hallClass = soloClass;
        } else {
            gameName = "水果机";
            hallGame = "fruit";
            soloClass = FruitMachineActivity.class.getName();
            hallClass = soloClass;
        }
        Intent intent = new Intent(this, GameModeSelectActivity.class);
        intent.putExtra("game_name", gameName);
        intent.putExtra("hall_game", hallGame);
        intent.putExtra("solo_class", soloClass);
        intent.putExtra("hall_class", hallClass);
        intent.putExtra("coin_type", coinType);
        intent.putExtra("solo_hidden", "gold".equals(coinType));
        startActivity(intent);
    }

    private boolean isBettingSwitchMissing(JsonObject body) {
        // Uses the same two-level lookup as parseBettingEnabled but only checks presence: an
        // "enabled" key counts as found even when not primitive, while a null body, a failed
        // success check, absence at both levels or an exception counts as missing.
        if (body == null || !JsonUtils.isSuccess(body)) {
            return true;
        }
        try {
            if (body.has("enabled")) {
                return false;
            }
            JsonObject data = JsonUtils.getDataObject(body);
            if (data != null && data.has("enabled")) {
                return false;
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * With betting off, these are refused in the flat list too.
     */
    private boolean isBettingGame(int actionId) {
        switch (actionId) {
            case 3: // 压大小游戏
            case 4: // 金花游戏
            case 5: // 21点
            case 11: // 数字盘游戏
            case 42: // 水果机
            case 43: // 赛马
            case 12: // 牛牛
            case 13: // 三公
            case 14: // 十点半
                return true;
            // The three ids routed through openGameMode are listed too, so the gate in
            // startGameAction refuses them before any mode picker opens.
            case 32: // 猜五行生肖
            case 33: // 新能源赛车场
            case 34: // 欢乐大转盘
                return true;
            default:
                return false;
        }
    }

    /** 扁平模式点击 */
    private void onListItemClick(int i, LotteryItem w) {
        // Remembered so onResume can return focus to this row after the launched screen closes.
        selectedIndex = i;
        try {
            // Flat keys come from String.valueOf in onCreate, so they parse as integers.
            int actionId = Integer.parseInt(w.key);
            startGameAction(actionId);
        } catch (NumberFormatException e) {
            // ignore
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a launched game puts accessibility focus back on the last tapped or
        // reopened row.
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusRecyclerItem(recyclerView, selectedIndex);
        }
        String title = getIntent().getStringExtra("title");
        String scene = "main";
        // In tree mode the scene follows the last title segment: "… > 下注游戏" gives bet, "… > 冒险游戏"
        // gives adventure, and anything else, the root included, gives chess. Flat mode matches
        // the whole launch title against fixed lists and falls back to main.
        if (treeMode) {
            String currentTitle = titleView == null ? "" : titleView.getText().toString();
            if (currentTitle.endsWith("下注游戏")) {
                scene = "bet";
            } else if (currentTitle.endsWith("冒险游戏")) {
                scene = "adventure";
            } else {
                scene = "chess";
            }
        } else if ("银两游戏".equals(title) || "金币游戏".equals(title)
            || "游戏世界".equals(title) || "游戏大世界".equals(title)
            || "银两游戏世界".equals(title) || "金币游戏世界".equals(title)) {
            scene = "chess";
        } else if ("财富广场".equals(title) || "万象乐坊".equals(title)
            || "休闲广场".equals(title)) {
            scene = "wealth";
        } else if ("商业市场".equals(title)) {
            scene = "trade";
        }
        BackgroundMusicManager.get(this).setScene(scene);
    }
}
