/*
 * Drives a talent-stage screen that swaps one status line and one RecyclerView between a home
 * menu, the public works list, the user's own works, reward history, a ranking menu with its lists
 * and a rules page, all fed by JSON calls through ApiService with the auth header built in
 * onCreate. Config is fetched first and the home menu appears only once that call returns, so the
 * cost and length limits used in dialogs and checks hold server values when the call succeeds and
 * the field defaults otherwise. Each list page refills the parallel works and itemLabels lists so
 * a clicked row position indexes the matching JSON object. Going deeper pushes a Runnable that
 * rebuilds the previous page onto navStack; back pops and runs it, and showHomeMenu empties the
 * stack, which list callbacks check so late replies after returning home are dropped. Like and
 * reward replies reload the browse list, while renew, offline, intro edits and deletes reload my
 * works.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 才艺大舞台
 *
 * 功能：浏览他人节目、发布登台才艺（付费 + 外部链接）、点赞、打赏（银两/金币）、我的登台作品、我的打赏记录、舞台榜单、玩法说明。
 *
 * 界面结构：
 *  - statusText 显示提示信息或列表标题
 *  - recyclerView 显示列表（首页菜单用 ListBinder，其余用 ItemAdapter）
 *
 * 导航：返回按钮与系统返回键均返回上一层，没有上一层时退出。
 */
public class TalentStageActivity extends AppCompatActivity {

    /**
     * Shared by every page: statusText carries a page title, a hint or the whole rules text, and
     * recyclerView gets a fresh adapter each time a page is drawn.
     */
    private TextView statusText;
    private RecyclerView recyclerView;

    // ApiService 实例
    private ApiService api;
    // currentMode：当前显示模式（首页菜单 / 浏览节目 / 我的节目 / 打赏记录 / 榜单菜单 / 榜单列表 / 规则）
    private int currentMode = MODE_HOME;

    /**
     * An empty value means not logged in and closes the screen in onCreate; every api call in this
     * class takes it as its first argument.
     */
    private String token;
    /**
     * Also refilled with the three ranking choices while the ranking menu is shown, so its
     * contents depend on which menu was built last.
     */
    private final List<LotteryItem> homeMenu = new ArrayList<>();         // 菜单项（含 label 和 key）
    private final List<String> itemLabels = new ArrayList<>();            // 当前显示的列表文案
    /**
     * Kept index-aligned with itemLabels on the browse, my-works and ranking pages, so a row
     * position picks that work's JSON; emptied on pages whose rows are not works.
     */
    private final List<JsonObject> works = new ArrayList<>();             // 缓存 works 数据，用于点击弹窗

    /**
     * Set from the ranking menu key just before loadRank, which receives the type as an argument;
     * this field only records the last choice.
     */
    private String rankType = "gold";   // 当前选中的榜单类型：gold / silver / like
    /**
     * Each entry rebuilds the page one level up; goBack removes the last entry and runs it. List
     * callbacks read an empty stack as the user being back on the home menu and discard their
     * result.
     */
    private final List<Runnable> navStack = new ArrayList<>();            // 导航栈，用于返回上一层

    // currentMode 常量
    private static final int MODE_HOME = 0;       // 首页菜单
    private static final int MODE_BROWSE = 1;     // 浏览节目列表
    private static final int MODE_MY = 2;         // 我的节目
    private static final int MODE_REWARDS = 3;    // 我的打赏记录
    private static final int MODE_RANK = 4;       // 榜单菜单
    private static final int MODE_RANK_LIST = 5;  // 榜单列表
    private static final int MODE_RULES = 6;      // 玩法规则

    // ===== 配置参数，从服务端加载，提供默认值 =====

    // publishCost：发布才艺所需银两数
    private int publishCost = 1000;
    // validDays：作品有效天数
    private int validDays = 7;
    // authorRatio：作者打赏分成比例（%）
    private int authorRatio = 90;
    // maxWorksPerUser：单人同时上架作品数上限
    private int maxWorksPerUser = 2;
    // titleMax：标题最多字数
    private int titleMax = 20;
    // introMax：简介最多字数
    private int introMax = 50;

    // 返回按钮点击处理
    private void onBackButtonClick(View v) {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses activity_lottery; its draw button has no role on this screen and is hidden
        // further down.
        setContentView(R.layout.activity_lottery);

        /* 设置标题为"才艺大舞台"，绑定视图 */
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("才艺大舞台");
        statusText = findViewById(R.id.tvLotteryStatus);
        recyclerView = findViewById(R.id.rvLottery);

        // 构建鉴权 header、获取 API 实例
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        // "返回"按钮点击处理
        findViewById(R.id.btnLotteryBack).setOnClickListener(this::onBackButtonClick);
        // 隐藏本页不用的按钮
        findViewById(R.id.btnLotteryDraw).setVisibility(View.GONE);

        // 未登录检查
        if (token.isEmpty()) {
            // The return matters: without it loadConfig would still send a request with an empty
            // header after finish() has been called.
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        // 加载服务端配置参数
        loadConfig();
    }

    @Override
    public void onBackPressed() {
        // System back follows the same in-screen stack as the on-screen back button instead of
        // closing the activity at once.
        goBack();
    }

    // 返回：有上级页面则 pop 导航栈，否则退出
    private void goBack() {
        if (!navStack.isEmpty()) {
            // remove returns the popped Runnable, so the previous page is rebuilt in one step;
            // e.g. stack [home, rankMenu] on a ranking list pops rankMenu and leaves [home].
            navStack.remove(navStack.size() - 1).run();
        } else {
            finish();
        }
    }

    // 作品操作的网络回调：提示结果后刷新我的作品列表
    private Callback<JsonObject> actionCallback() {
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                // Every callback in this class opens with this guard so no toast or view update
                // runs once the activity is closing.
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = resp.body();
                // Both accepted and rejected replies are toasted through parseErrorMessage and my
                // works is reloaded either way; a network failure only toasts and reloads nothing.
                ToastUtil.showToast(TalentStageActivity.this, b == null ? "操作失败" : JsonUtils.parseErrorMessage(b));
                // 重新加载我的作品列表
                loadMyWorks();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TalentStageActivity.this, "网络错误：" + t.getMessage());
            }
        };
    }

    // ==================== 加载配置 ====================

    // 从服务端加载配置参数（发布费用、有效天数、分成比例等）
    // 失败时使用默认值，仍然展示首页
    private void loadConfig() {
        api.talentConfig(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject r = resp.body();
                // Only a non-null body that JsonUtils.isSuccess accepts updates the six limits;
                // otherwise the field initialisers stay in force. The fallback arguments repeat
                // those initial values.
                if (r != null && JsonUtils.isSuccess(r)) {
                    JsonObject o = JsonUtils.getDataObject(r);
                    publishCost = JsonUtils.getIntOrDefault(o, "publish_cost", 1000);
                    validDays = JsonUtils.getIntOrDefault(o, "valid_days", 7);
                    authorRatio = JsonUtils.getIntOrDefault(o, "author_ratio", 90);
                    maxWorksPerUser = JsonUtils.getIntOrDefault(o, "max_works_per_user", 2);
                    titleMax = JsonUtils.getIntOrDefault(o, "title_max", 20);
                    introMax = JsonUtils.getIntOrDefault(o, "intro_max", 50);
                }
                // 显示首页菜单
                showHomeMenu();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showHomeMenu();
            }
        });
    }

    // ==================== 首页菜单 ====================

    // homeMenu：恢复首页菜单显示，并设置 ListBinder 处理选择事件
    private void showHomeMenu() {
        currentMode = MODE_HOME;
        // Clearing the stack makes home the root, so back from here finishes the activity, and
        // list requests still in flight see an empty stack and drop their results.
        navStack.clear();
        works.clear();
        homeMenu.clear();
        // The key strings are what onMenuSelected switches on; labels may change but keys must
        // match those case labels.
        homeMenu.add(new LotteryItem("浏览舞台节目", "browse"));
        homeMenu.add(new LotteryItem("发布登台才艺", "publish"));
        homeMenu.add(new LotteryItem("我的登台作品", "myworks"));
        homeMenu.add(new LotteryItem("我的打赏记录", "myrewards"));
        homeMenu.add(new LotteryItem("舞台榜单查询", "rank"));
        homeMenu.add(new LotteryItem("玩法说明", "rules"));
        statusText.setText("四海仙友登台献艺，可提交才艺链接，访客观赏、点赞、打赏");
        statusText.setVisibility(View.VISIBLE);
        ListBinder.attach(recyclerView, homeMenu, (pos, item) -> onMenuSelected(pos, item));
    }

    // onMenuSelected：菜单项被点击时的回调
    // 根据 item.key 跳转到对应页面
    private void onMenuSelected(int pos, LotteryItem item) {
        // homeMenu also backs the ranking menu, so the position is checked against its current
        // size before item.key is read.
        if (pos < 0 || pos >= homeMenu.size()) return;
        switch (item.key) {
            case "browse":
                // Pushing before loading gives back a target and lets the load callback pass its
                // empty-stack check.
                navStack.add(() -> showHomeMenu());
                loadBrowse();
                break;
            // Publishing opens a dialog over the home menu without changing page, so nothing is
            // pushed onto navStack.
            case "publish":
                showPublishDialog();
                break;
            case "myworks":
                navStack.add(() -> showHomeMenu());
                loadMyWorks();
                break;
            case "myrewards":
                navStack.add(() -> showHomeMenu());
                loadMyRewards();
                break;
            case "rank":
                navStack.add(() -> showHomeMenu());
                showRankMenu();
                break;
            case "rules":
                navStack.add(() -> showHomeMenu());
                loadRules();
                break;
        }
    }

    // loadRules：加载玩法规则
    private void loadRules() {
        api.talentRules(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                // If the user returned home before the reply arrived, showHomeMenu has cleared the
                // stack and this page is not drawn.
                if (navStack.isEmpty()) return;
                JsonObject r = resp.body();
                String rules = "";
                if (r != null && JsonUtils.isSuccess(r)) {
                    JsonObject o = JsonUtils.getDataObject(r);
                    rules = JsonUtils.getStringField(o, "rules");
                }
                // Falls back to built-in text when the server reply is not a success or its rules
                // field is empty; the built-in figures are written in and do not follow
                // publishCost or the other loaded fields.
                if (rules.isEmpty()) {
                    rules = "1. 登台发布才艺需要消耗1000银两，作品有效时长7天，一人最多同时上架2个作品。\n"
                            + "2. 填入外部才艺链接，他人点击查看即可跳转观赏内容，本系统不保存音视频文件。\n"
                            + "3. 访客可以点赞、自定义数额打赏银两或金币；作者获得打赏的90%，剩余10%由系统回收。\n"
                            + "4. 浏览节目列表、全部榜单均为实时排序，打赏点赞后名次即时变动。\n"
                            + "5. 禁止发布违规内容，违规作品直接下架，并限制登台权限。\n"
                            + "6. 全部银两、金币均为游戏虚拟货币，不存在现实金钱交易。";
                }
                currentMode = MODE_RULES;
                works.clear();
                itemLabels.clear();
                statusText.setText(rules);
                statusText.setVisibility(View.VISIBLE);
                // Attaching an empty list clears rows left by the previous page, leaving only the
                // rules text on screen.
                ItemAdapter.attachWithListener(recyclerView, itemLabels, null);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TalentStageActivity.this, "网络错误：" + t.getMessage());
                showHomeMenu();
            }
        });
    }

    // ==================== 我的登台作品 ====================

    // loadMyWorks：加载当前用户的登台作品列表
    // 展示每条作品的状态、剩余时间、累计互动数据
    // 点击后由 showWorkMenu 处理续期/下架/改简介/删除操作
    private void loadMyWorks() {
        // The status line shows loading at once while old rows stay until the reply replaces them;
        // this method is also the refresh step after each work action.
        statusText.setText("加载中...");
        api.talentMyWorks(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (navStack.isEmpty()) return;
                JsonObject r = resp.body();
                if (r == null || !JsonUtils.isSuccess(r)) {
                    ToastUtil.showToast(TalentStageActivity.this, "加载失败：" + JsonUtils.parseErrorMessage(r));
                    showHomeMenu();
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(r);
                // A missing or non-array works field becomes an empty array, which leads to the
                // empty-state text rather than an exception.
                JsonArray arr = data.has("works") && data.get("works").isJsonArray() ? data.getAsJsonArray("works") : new JsonArray();
                currentMode = MODE_MY;
                itemLabels.clear();
                works.clear();
                // Row i of itemLabels and works.get(i) describe the same work, which showWorkMenu
                // relies on when a row is clicked.
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject o = arr.get(i).getAsJsonObject();
                    works.add(o);
                    // Status goes through statusLabel and remain_seconds through formatRemain;
                    // e.g. status 1 with 7200 seconds reads （已手动下架） and 2小时0分.
                    itemLabels.add("《" + JsonUtils.getStringField(o, "title") + "》 " + statusLabel(JsonUtils.getInt(o, "status"))
                            + "\n剩余有效时间：" + formatRemain(JsonUtils.getInt(o, "remain_seconds"))
                            + "\n总点赞：" + JsonUtils.getInt(o, "like_count")
                            + "｜累计实收银两：" + JsonUtils.getInt(o, "silver_total") + "｜累计实收金币：" + JsonUtils.getInt(o, "gold_total")
                            + "\n（点击可续期 / 下架 / 修改简介）");
                }
                // With no works the adapter is still replaced, so rows from an earlier page do not
                // stay on screen.
                if (itemLabels.isEmpty()) {
                    statusText.setText("你还没有登台作品");
                    ItemAdapter.attachWithListener(recyclerView, itemLabels, null);
                } else {
                    showTitledList("我的登台作品（共 " + itemLabels.size() + " 个）", (pos, label) -> showWorkMenu(pos));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TalentStageActivity.this, "网络错误：" + t.getMessage());
                showHomeMenu();
            }
        });
    }

    // 点击我的某个作品后，弹出操作菜单
    private void showWorkMenu(int pos) {
        // The work is captured as w before the dialog opens, so the chosen action uses this object
        // even if works is refilled while the dialog is up.
        if (pos < 0 || pos >= works.size()) return;
        final JsonObject w = works.get(pos);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("《" + JsonUtils.getStringField(w, "title") + "》")
                .setItems(new String[]{
                        "续期登台（" + publishCost + "银两）",
                        "手动下架",
                        "修改简介",
                        "删除作品"
                }, (d, which) -> onWorkActionSelected(w, d, which))
                .setNegativeButton("取消", null)
                .show();
    }

    // onWorkActionSelected：作品操作菜单项被点击
    private void onWorkActionSelected(JsonObject w, DialogInterface d, int which) {
        // which is the index into the items array of showWorkMenu: 0 renew, 1 offline, 2 edit
        // intro, 3 delete; both orders must stay in step.
        switch (which) {
            case 0:
                renewWork(w);
                break;
            case 1:
                confirmOffline(w);
                break;
            case 2:
                editIntro(w);
                break;
            case 3:
                confirmDelete(w);
                break;
        }
    }

    /**
     * Renewal is sent at once with no confirmation step, unlike offline and delete; actionCallback
     * reports the reply and reloads my works.
     */
    private void renewWork(JsonObject w) {
        JsonObject body = new JsonObject();
        body.addProperty("work_id", JsonUtils.getInt(w, "id"));
        api.talentRenew(token, body).enqueue(actionCallback());
    }

    private void confirmOffline(JsonObject w) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("下架确认")
                .setMessage("确定下架《" + JsonUtils.getStringField(w, "title") + "》？下架后将不再展示。")
                .setPositiveButton("确定下架", (dialog, which) -> {
                    // The request is built only on the positive button, so cancelling leaves the
                    // work untouched.
                    JsonObject body = new JsonObject();
                    body.addProperty("work_id", JsonUtils.getInt(w, "id"));
                    api.talentOffline(token, body).enqueue(actionCallback());
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void editIntro(JsonObject w) {
        final EditText et = new EditText(this);
        et.setHint("新简介（最多" + introMax + "字）");
        // Prefilled with the current intro so the user edits it rather than retyping it.
        et.setText(JsonUtils.getStringField(w, "intro"));
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(48, 24, 48, 0);
        layout.addView(et);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("修改简介")
                .setView(layout)
                .setPositiveButton("保存", (dialog, which) -> {
                    // Trimmed before the length check, so surrounding spaces don't count and an
                    // empty intro is sent as an empty string; length() counts UTF-16 units, so a
                    // character outside the Basic Multilingual Plane counts as two.
                    String intro = et.getText().toString().trim();
                    if (intro.length() > introMax) {
                        ToastUtil.showToast(this, "简介最多" + introMax + "字");
                        return;
                    }
                    JsonObject body = new JsonObject();
                    body.addProperty("work_id", JsonUtils.getInt(w, "id"));
                    body.addProperty("intro", intro);
                    api.talentEditIntro(token, body).enqueue(actionCallback());
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 删除作品
    private void confirmDelete(JsonObject w) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("删除确认")
                .setMessage("确定删除《" + JsonUtils.getStringField(w, "title") + "》？删除后不可恢复（该作品的打赏流水会保留用于对账）。")
                .setPositiveButton("删除", (dialog, which) -> {
                    // As with the other work actions, the body holds only the numeric id read from
                    // the cached JSON.
                    JsonObject body = new JsonObject();
                    body.addProperty("work_id", JsonUtils.getInt(w, "id"));
                    api.talentDelete(token, body).enqueue(actionCallback());
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ==================== 浏览节目列表 ====================

    // loadBrowse：加载全部节目列表（实时排序）
    // 每条显示作者、标题、简介、打赏/点赞数据
    // 点击后弹出操作选项
    private void loadBrowse() {
        statusText.setText("加载中...");
        // Passes 50 and 0 to talentWorks; no further page is requested anywhere in this screen.
        api.talentWorks(token, 50, 0).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (navStack.isEmpty()) return;
                JsonObject r = resp.body();
                if (r == null || !JsonUtils.isSuccess(r)) {
                    ToastUtil.showToast(TalentStageActivity.this, "加载失败：" + JsonUtils.parseErrorMessage(r));
                    showHomeMenu();
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(r);
                JsonArray arr = data.has("works") && data.get("works").isJsonArray() ? data.getAsJsonArray("works") : new JsonArray();
                currentMode = MODE_BROWSE;
                itemLabels.clear();
                works.clear();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject o = arr.get(i).getAsJsonObject();
                    works.add(o);
                    itemLabels.add(JsonUtils.getStringField(o, "title")
                            + "｜登台人：" + JsonUtils.getStringField(o, "author_name")
                            + "\n简介：" + JsonUtils.getStringField(o, "intro")
                            + "\n金币打赏：" + JsonUtils.getInt(o, "gold_total") + "｜银两打赏：" + JsonUtils.getInt(o, "silver_total")
                            + "｜点赞：" + JsonUtils.getInt(o, "like_count")
                            + "\n（点击可查看链接 / 点赞 / 金币打赏 / 银两打赏）");
                }
                if (itemLabels.isEmpty()) {
                    statusText.setText("当前暂无节目，快去发布你的才艺吧");
                    ItemAdapter.attachWithListener(recyclerView, itemLabels, null);
                } else {
                    // The header states the server's order (gold, then silver, then likes); the
                    // rows keep the array order as received.
                    showTitledList("共 " + itemLabels.size() + " 个节目（实时排序：金币→银两→点赞）", (pos, label) -> showWorkOptions(pos));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TalentStageActivity.this, "网络错误：" + t.getMessage());
                showHomeMenu();
            }
        });
    }

    // showWorkOptions：点击一个作品后弹出的操作选项
    // 自己的作品以外的可以打赏
    private void showWorkOptions(int pos) {
        if (pos < 0 || pos >= works.size()) return;
        final JsonObject w = works.get(pos);
        final String title = JsonUtils.getStringField(w, "title");
        // isOwn decides how many options are offered and, in onWorkOptionSelected, whether the
        // reward and gift actions may run.
        final boolean isOwn = JsonUtils.getInt(w, "author_id") == Prefs.getUserId(this);
        String[] options;
        if (isOwn) {
            // Own works get only the first two entries, so which can only be 0 or 1 for them.
            options = new String[]{"查看才艺内容", "点赞（每日3次）"};
        } else {
            options = new String[]{"查看才艺内容", "点赞（每日3次）", "银两打赏", "金币打赏", "赠送礼物"};
        }
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(options, (d, which) -> onWorkOptionSelected(w, isOwn, d, which))
                .setNegativeButton("取消", null)
                .show();
    }

    // onWorkOptionSelected：作品操作选项被点击
    private void onWorkOptionSelected(JsonObject w, boolean isOwn, DialogInterface d, int which) {
        switch (which) {
            case 0:
                openLink(JsonUtils.getStringField(w, "url"));
                break;
            case 1:
                likeWork(w);
                break;
            case 2:
                // The !isOwn checks repeat the menu rule, so a reward or gift never runs for the
                // user's own work.
                if (!isOwn) rewardDialog(w, "silver");
                break;
            case 3:
                if (!isOwn) rewardDialog(w, "gold");
                break;
            case 4:
                // Gifting is handed to GiftSuppression with the source tag stage and the author's
                // id and name from the work JSON.
                if (!isOwn) GiftSuppression.loadGiftable(this, api, token, "stage", JsonUtils.getInt(w, "author_id"), JsonUtils.getStringField(w, "author_name"));
                break;
        }
    }

    // openLink：打开才艺外部链接，调用系统浏览器 Intent
    private void openLink(String url) {
        // A null or empty url gets a toast instead of an intent.
        if (url != null && !url.isEmpty()) {
            try {
                // Uri.parse does no validation, and startActivity throws ActivityNotFoundException
                // when no app can handle the intent; the catch turns any such error into a toast.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                ToastUtil.showToast(this, "无法打开链接：" + e.getMessage());
            }
        } else {
            ToastUtil.showToast(this, "该作品没有有效链接");
        }
    }

    // likeWork：为一个作品点赞，完成后刷新节目列表
    private void likeWork(JsonObject w) {
        JsonObject body = new JsonObject();
        body.addProperty("work_id", JsonUtils.getInt(w, "id"));
        api.talentLike(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = resp.body();
                ToastUtil.showToast(TalentStageActivity.this, b == null ? "点赞失败" : JsonUtils.parseErrorMessage(b));
                // Reloads only while the browse page is still shown, so liking and then pressing
                // back to home before the reply leaves the home menu in place.
                if (currentMode == MODE_BROWSE) loadBrowse();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TalentStageActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // rewardDialog：打赏弹窗，输入打赏数额（货币类型由调用方决定：currency=silver/gold）
    private void rewardDialog(JsonObject w, String currency) {
        // Any currency other than gold is labeled as 银两.
        final String kindName = "gold".equals(currency) ? "金币" : "银两";
        // Number input restricts the keyboard to digits, but the text is still parsed and checked
        // on submit.
        final EditText et = new EditText(this);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et.setHint("输入打赏" + kindName + "数额（≥1）");
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(48, 24, 48, 0);
        layout.addView(et);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("打赏《" + JsonUtils.getStringField(w, "title") + "》")
                .setView(layout)
                .setPositiveButton("打赏", (d, which) -> {
                    long amt;
                    try {
                        // Empty text and values too large for long both throw
                        // NumberFormatException and end here with the invalid-amount toast.
                        amt = Long.parseLong(et.getText().toString().trim());
                    } catch (Exception e) {
                        ToastUtil.showToast(this, "请输入有效数额");
                        return;
                    }
                    // Input such as 0 or 000 parses fine and is rejected here, so only amounts of
                    // 1 or more reach rewardWork.
                    if (amt < 1) {
                        ToastUtil.showToast(this, "打赏数额至少为1");
                        return;
                    }
                    rewardWork(w, currency, amt);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // rewardWork：提交打赏给服务端，货币类型由 currency 指定
    private void rewardWork(JsonObject w, String currency, long amt) {
        JsonObject body = new JsonObject();
        body.addProperty("work_id", JsonUtils.getInt(w, "id"));
        // currency is sent as given, silver or gold from onWorkOptionSelected, and amount as the
        // parsed long.
        body.addProperty("currency", currency);
        body.addProperty("amount", amt);
        api.talentReward(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = resp.body();
                ToastUtil.showToast(TalentStageActivity.this, b == null ? "打赏失败" : JsonUtils.parseErrorMessage(b));
                // Same mode check as likeWork: the browse list refreshes to show new totals only
                // if the user is still on it.
                if (currentMode == MODE_BROWSE) loadBrowse();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TalentStageActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // ==================== 发布登台才艺 ====================

    // showPublishDialog：弹窗展示发布才艺表单（标题、简介、链接）
    // 显示当前发布规则提示（费用、有效期等）
    private void showPublishDialog() {
        // 构建弹窗内 LinearLayout
        LinearLayout layout = new LinearLayout(this);
        // Vertical so the three inputs stack; the limits in their hints come from the loaded
        // config.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        final EditText etTitle = new EditText(this);
        etTitle.setHint("才艺标题（最多" + titleMax + "字）");
        final EditText etIntro = new EditText(this);
        etIntro.setHint("才艺简介（最多" + introMax + "字）");
        final EditText etUrl = new EditText(this);
        etUrl.setHint("才艺外部链接（http:// 开头）");
        // 链接输入框增加实时净化：当检测到超链接时自动提取有效链接
        etUrl.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Replaces the field with the extracted link whenever it differs from the trimmed
            // text, e.g. a pasted sentence with a link ending in 。 keeps only the link. setText
            // fires this watcher again, but the text then already equals cleanUrl's result, so the
            // loop stops; text with no http link yields null and stays as typed.
            @Override public void afterTextChanged(Editable s) {
                String raw = s.toString();
                if (raw.isEmpty()) return;
                String cleaned = cleanUrl(raw);
                String trimmed = raw.trim();
                if (cleaned != null && !cleaned.equals(trimmed)) {
                    etUrl.setText(cleaned);
                    etUrl.setSelection(cleaned.length());
                }
            }
        });
        layout.addView(etTitle);
        layout.addView(etIntro);
        layout.addView(etUrl);
        // showPublishDialog：构建发布弹窗
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("登台投稿")
                .setMessage("登台费用：" + publishCost + " 银两，作品有效期 " + validDays + " 天\n"
                        + "单人最多同时上架 " + maxWorksPerUser + " 个\n"
                        + "链接仅跳转，平台不存储音视频文件")
                .setView(layout)
                .setPositiveButton("提交", (d, which) -> submitPublish(etTitle, etIntro, etUrl))
                .setNegativeButton("取消", null)
                .show();
    }

    // submitPublish：提交发布才艺到服务端
    // 先做本地校验（标题非空、字数限制、链接格式），再调用 talentPublish 接口
    private void submitPublish(EditText etTitle, EditText etIntro, EditText etUrl) {
        // Checks run in order and the first failure toasts and returns, so at most one message
        // appears per submit.
        final String title = etTitle.getText().toString().trim();
        final String intro = etIntro.getText().toString().trim();
        final String url = etUrl.getText().toString().trim();
        // 本地校验
        if (title.isEmpty()) {
            ToastUtil.showToast(this, "请填写才艺标题");
            return;
        }
        if (title.length() > titleMax) {
            ToastUtil.showToast(this, "标题最多" + titleMax + "字");
            return;
        }
        if (intro.length() > introMax) {
            ToastUtil.showToast(this, "简介最多" + introMax + "字");
            return;
        }
        // An empty url also fails here since it starts with neither scheme; startsWith is case
        // sensitive, so only lower-case schemes pass.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            ToastUtil.showToast(this, "请填写以 http:// 或 https:// 开头的链接");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("intro", intro);
        body.addProperty("url", url);
        api.talentPublish(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = resp.body();
                // No list is reloaded after publishing because the dialog was opened over the home
                // menu.
                ToastUtil.showToast(TalentStageActivity.this, b == null ? "发布失败" : JsonUtils.parseErrorMessage(b));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TalentStageActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // ==================== 排行榜 ====================

    // showRankMenu：显示榜单菜单（金币/银两/点赞）
    private void showRankMenu() {
        // homeMenu is refilled with the three ranking keys; navStack is not cleared, so back from
        // here reaches home through the entry pushed in onMenuSelected.
        currentMode = MODE_RANK;
        works.clear();
        homeMenu.clear();
        homeMenu.add(new LotteryItem("金币打赏榜单", "gold"));
        homeMenu.add(new LotteryItem("银两打赏榜单", "silver"));
        homeMenu.add(new LotteryItem("点赞人气榜单", "like"));
        statusText.setText("舞台榜单：全部实时刷新，名次即时变动");
        statusText.setVisibility(View.VISIBLE);
        ListBinder.attach(recyclerView, homeMenu, (pos, item) -> onRankMenuSelected(pos, item));
    }

    // onRankMenuSelected：排行榜菜单项被点击
    private void onRankMenuSelected(int pos, LotteryItem item) {
        if (pos < 0 || pos >= homeMenu.size()) return;
        // Pushing showRankMenu before loading makes back from a ranking list land on this menu
        // rather than home.
        rankType = item.key;
        navStack.add(() -> showRankMenu());
        loadRank(rankType);
    }

    // loadRank：加载对应榜单数据
    // 每条显示标题、作者、金币/银两/点赞数据
    // 点击榜单中的作品可查看链接
    private void loadRank(String type) {
        statusText.setText("加载中...");
        api.talentRank(token, type, 50).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (navStack.isEmpty()) return;
                JsonObject r = resp.body();
                if (r == null || !JsonUtils.isSuccess(r)) {
                    ToastUtil.showToast(TalentStageActivity.this, "加载失败：" + JsonUtils.parseErrorMessage(r));
                    // The entry just pushed for this list is dropped because the menu is rebuilt
                    // directly; the size check keeps the home entry, e.g. [home, rankMenu] becomes
                    // [home] so back still reaches home.
                    if (navStack.size() > 1) navStack.remove(navStack.size() - 1);
                    showRankMenu();
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(r);
                String rankTitle = JsonUtils.getStringField(data, "title");
                JsonArray arr = data.has("works") && data.get("works").isJsonArray() ? data.getAsJsonArray("works") : new JsonArray();
                currentMode = MODE_RANK_LIST;
                itemLabels.clear();
                works.clear();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject o = arr.get(i).getAsJsonObject();
                    works.add(o);
                    // The server's title is tagged onto the first row only; with a title X, row 1
                    // ends in 【X】 and the other rows carry no tag.
                    String typeTag = (i == 0 && !rankTitle.isEmpty()) ? "  【" + rankTitle + "】" : "";
                    itemLabels.add("第" + (i + 1) + "名：" + JsonUtils.getStringField(o, "title")
                            + "｜" + JsonUtils.getStringField(o, "author_name") + typeTag
                            + "\n金币：" + JsonUtils.getInt(o, "gold_total") + "｜银两：" + JsonUtils.getInt(o, "silver_total")
                            + "｜点赞：" + JsonUtils.getInt(o, "like_count"));
                }
                if (itemLabels.isEmpty()) {
                    statusText.setText("榜单暂无数据");
                    ItemAdapter.attachWithListener(recyclerView, itemLabels, null);
                } else {
                    String title;
                    // Any type other than gold or silver is headed as the like ranking.
                    if ("gold".equals(type)) title = "金币打赏榜";
                    else if ("silver".equals(type)) title = "银两打赏榜";
                    else title = "点赞人气榜";
                    // Ranking rows only open the link; liking and rewarding are offered on the
                    // browse page.
                    showTitledList(title + "（实时）", (pos, label) -> {
                        if (pos >= 0 && pos < works.size()) {
                            openLink(JsonUtils.getStringField(works.get(pos), "url"));
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // An empty stack means the user already went home, so the ranking menu is not
                // redrawn over it.
                if (navStack.isEmpty()) return;
                ToastUtil.showToast(TalentStageActivity.this, "网络错误：" + t.getMessage());
                if (navStack.size() > 1) navStack.remove(navStack.size() - 1);
                showRankMenu();
            }
        });
    }

    // ==================== 我的打赏记录 ====================

    // loadMyRewards：加载打赏流水记录
    // 每条显示节目名、打赏金额、作者实收、系统抽成、时间
    private void loadMyRewards() {
        statusText.setText("加载中...");
        // talentMyRewards receives 50, and rows come from a records array rather than works.
        api.talentMyRewards(token, 50).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (navStack.isEmpty()) return;
                JsonObject r = resp.body();
                if (r == null || !JsonUtils.isSuccess(r)) {
                    ToastUtil.showToast(TalentStageActivity.this, "加载失败：" + JsonUtils.parseErrorMessage(r));
                    showHomeMenu();
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(r);
                JsonArray arr = data.has("records") && data.get("records").isJsonArray() ? data.getAsJsonArray("records") : new JsonArray();
                currentMode = MODE_REWARDS;
                itemLabels.clear();
                // works is emptied because reward rows are not works, and the list is bound with
                // no click listener.
                works.clear();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject o = arr.get(i).getAsJsonObject();
                    String currency = JsonUtils.getStringField(o, "currency");
                    // As in rewardDialog, any currency other than gold reads as 银两.
                    String kindName = "gold".equals(currency) ? "金币" : "银两";
                    itemLabels.add("节目：" + JsonUtils.getStringField(o, "work_title")
                            + "\n打赏：" + JsonUtils.toChineseNumber(JsonUtils.getLong(o, "amount")) + " " + kindName
                            + "（作者实收 " + JsonUtils.toChineseNumber(JsonUtils.getLong(o, "author_amount"))
                            + "，系统抽成 " + JsonUtils.toChineseNumber(JsonUtils.getLong(o, "system_amount")) + "）"
                            + "\n时间：" + JsonUtils.getStringField(o, "time"));
                }
                if (itemLabels.isEmpty()) {
                    statusText.setText("你还没有打赏过任何节目");
                    ItemAdapter.attachWithListener(recyclerView, itemLabels, null);
                } else {
                    showTitledList("我的打赏记录（共 " + itemLabels.size() + " 条）", null);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TalentStageActivity.this, "网络错误：" + t.getMessage());
                showHomeMenu();
            }
        });
    }

    // ==================== 内部通用工具方法 ====================

    // showTitledList：statusText 显示标题，用 ItemAdapter 显示列表
    private void showTitledList(String title, ItemAdapter.OnItemClickListener listener) {
        // Binds itemLabels itself, so callers fill that list before calling.
        statusText.setText(title);
        statusText.setVisibility(View.VISIBLE);
        ItemAdapter.attachWithListener(recyclerView, itemLabels, listener);
    }

    // cleanUrl：清洗文本中的超链接提取有效链接
    // 当用户粘贴含链接的分享文本时，自动提取其中的 http/https 链接
    private static String cleanUrl(String raw) {
        if (raw == null) return null;
        // Matches http or https in any case up to the first whitespace, so only the first link is
        // taken and any words after a space are cut off.
        Matcher m = Pattern.compile("https?://[^\\s]+", Pattern.CASE_INSENSITIVE).matcher(raw);
        if (m.find()) {
            String url = m.group().trim();
            // 去除 URL 末尾常见的中文标点和多余字符
            url = url.replaceAll("[。，,；：）】』'\"’]+$", "");
            return url;
        }
        return null;
    }

    // statusLabel：作品状态文字
    private static String statusLabel(int s) {
        // Only 0, 1 and 2 have their own text; any other code, negatives included, shows as
        // expired.
        switch (s) {
            case 0:
                return "（展示中）";
            case 1:
                return "（已手动下架）";
            case 2:
                return "（违规下架）";
            default:
                return "（已过期下架）";
        }
    }

    // formatRemain：剩余时间格式化（秒→天/小时/分钟）
    private static String formatRemain(int sec) {
        // Zero or negative seconds read 已结束.
        if (sec <= 0) return "已结束";
        // At most two units are shown: e.g. 90061 s gives d=1, h=1 and returns 1天1小时 with the
        // minute dropped; 3700 s gives 1小时1分; 59 s gives 0分钟.
        int d = sec / 86400;
        int h = (sec % 86400) / 3600;
        int m = (sec % 3600) / 60;
        if (d > 0) return d + "天" + h + "小时";
        if (h > 0) return h + "小时" + m + "分";
        return m + "分钟";
    }
}
