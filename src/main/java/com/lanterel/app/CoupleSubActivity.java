/*
 * Shows one couple feature in a single screen, chosen by the Intent's "mode" extra, with the task
 * list used when no mode is given. onCreate reads the saved token, and loadCoupleStatus then
 * fetches the couple summary into coupleStatus before dispatchMode sends control to the loader for
 * that mode. Each loader calls the server through Retrofit and, where needed, caches the returned
 * array in a field. A show method then clears contentLayout and rebuilds it from addText and
 * addMenuItem rows. User actions (task interaction, selling, gifting, breakup, tree care,
 * applications) post a request, toast the server's message, and reload the matching view on
 * success. Every callback returns early once the activity is finishing or destroyed, so no view is
 * touched after teardown.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 情侣子功能页
 * 通过 Intent 的 "mode" 控制显示哪块功能：
 *  tree(同心树) / tasks(情侣任务) / gifts(礼物商城) / backpack(情侣背包)
 *  romance(浪漫约会，从背包赠礼) / relationship(关系设置) / leaderboard(排行榜)
 */
public class CoupleSubActivity extends AppCompatActivity {

    /**
     * Built in onCreate from ApiClient's Retrofit instance. It stays null when onCreate finishes
     * early for a missing token, so no request method may run before onCreate has passed the token
     * check.
     */
    private ApiService api;
    /**
     * Login token read once from Prefs and passed as the first argument of every API call in this
     * class.
     */
    private String token;
    /**
     * Fixed for the life of the activity. It picks both the title (titleForMode) and the content
     * (dispatchMode). Any value neither method knows shows the task list under the default title.
     */
    private String mode;

    /** 当前用户的情侣状态 */
    private JsonObject coupleStatus;

    /**
     * Shows "加载中..." while a request is in flight. Each show method clears it, and showLoadError
     * sets it to the failure text.
     */
    private TextView statusText;
    /**
     * Every render calls removeAllViews before appending rows, so at any moment it holds exactly
     * one view's content.
     */
    private LinearLayout contentLayout;

    /** 当前排行榜类型：intimacy / romance / sweet / gold / silver */
    private String rankType = "intimacy";
    /** 缓存的礼物商城列表 */
    private JsonArray shopGifts;
    /** 缓存的情侣背包列表 */
    private JsonArray backpackItems;
    /** 缓存的排行榜列表（用于显示数据） */
    private JsonArray rankList;

    /**
     * The order matters here. The token check must come before the ApiService and the views are
     * set up, because an empty token ends the activity and nothing after the return runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_couple_sub);
        token = Prefs.getToken(this);
        // With no token the activity finishes right away. The return keeps the rest of onCreate
        // from running, so api, mode and the view fields stay unset.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        api = ApiClient.get().create(ApiService.class);
        Intent intent = getIntent();
        // A missing Intent and a missing "mode" extra both fall back to "tasks", the same view
        // dispatchMode uses for unknown values.
        mode = intent != null && intent.getStringExtra("mode") != null ? intent.getStringExtra("mode") : "tasks";
        ((TextView) findViewById(R.id.tv_title)).setText(titleForMode(mode));
        statusText = findViewById(R.id.tv_status);
        contentLayout = findViewById(R.id.ll_content);
        // The back button only finishes this activity; any requests still in flight are dropped by
        // their lifecycle guards.
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackClick(v));
        // The couple status is fetched before any feature view. dispatchMode only runs from this
        // call's success path, and the task, tree, backpack and gifting views all read
        // hasCouple(), which depends on coupleStatus.
        loadCoupleStatus();
    }

    /**
     * Fetches the couple summary. On success it stores the data object and re-dispatches the
     * current mode; on any failure it clears the status and shows an error page whose retry button
     * calls this method again. The breakup, cancel, confirm and application-response actions also
     * call it on success, so the current view is rebuilt with fresh status.
     */
    private void loadCoupleStatus() {
        statusText.setText("加载中...");
        api.coupleMe(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                // The response can arrive after the user has left, and touching views or showing
                // dialogs on a finished activity is unsafe. Every callback in this class starts
                // with the same guard.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    // 服务器返回的是个汇总JSON，包含 has_couple / couple / break_* 等字段
                    coupleStatus = JsonUtils.getDataObject(body);
                    // dispatchMode re-runs on every successful status load, so reloading the
                    // status also reloads the mode's own data. In relationship mode this is how
                    // showRelationship gets called again after an action.
                    dispatchMode();
                } else {
                    // Clearing the status makes hasCouple() false and makes showRelationship
                    // request a reload instead of rendering stale data.
                    coupleStatus = null;
                    showLoadError("状态加载失败：" + JsonUtils.parseErrorMessage(body), () -> loadCoupleStatus());
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                coupleStatus = null;
                showLoadError("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()), () -> loadCoupleStatus());
            }
        });
    }

    /**
     * Routes the current mode to its loader once the couple status is known. Most branches issue a
     * second request; the leaderboard branch shows a menu first, and no request is made until a
     * board is picked.
     */
    private void dispatchMode() {
        switch (mode) {
            case "tree":
                showTree();
                break;
            case "tasks":
                loadTasks();
                break;
            case "gifts":
                loadGifts();
                break;
            case "backpack":
                loadBackpack();
                break;
            // Romance mode reads the same backpack endpoint as the backpack view but renders it as
            // a list of gifts to give, not to sell.
            case "romance":
                loadBackpackForGive();
                break;
            case "relationship":
                showRelationship();
                break;
            case "leaderboard":
                showRankMenu();
                break;
            // Unknown modes fall back to the task list, matching the default mode chosen in
            // onCreate.
            default:
                loadTasks();
        }
    }

    /** 随机匹配，匹配成功后可直接发送情侣申请 */
    private void randomMatch() {
        // The first match request excludes nobody; each "换一个" press sends a longer exclude list.
        requestRandomMatch(new JsonArray());
    }

    /** 情侣任务互动：coupleInteract(key)，成功后刷新任务列表 */
    private void sendInteraction(String key) {
        // Posts the task key. On success the task list is reloaded so the done marks and statuses
        // update; a failed interaction leaves the current list on screen.
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        api.coupleInteract(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                // Whatever text parseErrorMessage pulls from the body is toasted as-is, whether or
                // not the call succeeded. Only a null or empty result is replaced by the fixed
                // "互动完成" text.
                String msg = JsonUtils.parseErrorMessage(body);
                if (msg == null || msg.isEmpty()) msg = "互动完成";
                ToastUtil.showToast(CoupleSubActivity.this, msg);
                if (body != null && JsonUtils.isSuccess(body)) loadTasks();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，操作失败");
            }
        });
    }


    /**
     * Asks the server for one candidate, skipping the user IDs in exclude. The candidate dialog
     * offers three choices: send a couple application, roll again with this candidate added to the
     * exclusions, or cancel.
     */
    private void requestRandomMatch(JsonArray exclude) {
        JsonObject body = new JsonObject();
        body.add("exclude", exclude);
        api.coupleRandom(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    // A null or field-less data object means no candidate is left, so the user
                    // gets a toast and no dialog.
                    if (data == null || data.entrySet().isEmpty()) {
                        ToastUtil.showToast(CoupleSubActivity.this, "暂时没有匹配到合适的玩家");
                        return;
                    }
                    String username = JsonUtils.getStringField(data, "username");
                    // Captured for both button lambdas below: it is the application target and the
                    // next exclusion.
                    int targetUid = JsonUtils.getInt(data, "user_id");
                    String gender = JsonUtils.getStringField(data, "gender");
                    new AlertDialog.Builder(CoupleSubActivity.this)
                            .setTitle("随机匹配")
                            .setMessage("系统为你匹配到：" + username + "（ID " + targetUid + "，性别：" + gender + "）。要向 TA 发送情侣申请吗？")
                            .setPositiveButton("发送申请", (d, w) -> {
                                // The application carries only target_uid. The dialog has already
                                // closed when the user tapped, and the result is reported only as
                                // a toast.
                                JsonObject apply = new JsonObject();
                                apply.addProperty("target_uid", targetUid);
                                api.coupleApply(token, apply).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                                        if (isFinishing() || isDestroyed()) return;
                                        String msg = JsonUtils.parseErrorMessage(res.body());
                                        if (msg == null || msg.isEmpty()) msg = "申请已发送";
                                        ToastUtil.showToast(CoupleSubActivity.this, msg);
                                    }
                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {
                                        if (isFinishing() || isDestroyed()) return;
                                        ToastUtil.showToast(CoupleSubActivity.this, "网络错误，操作失败");
                                    }
                                });
                            })
                            .setNeutralButton("换一个", (d, w) -> {
                                // Copies the previous exclusions instead of mutating the array
                                // already sent as this request's body, so each request keeps its
                                // own list. Example: exclude [12] plus candidate 34 gives a new
                                // request with [12, 34].
                                JsonArray newExclude = new JsonArray();
                                for (int i = 0; i < exclude.size(); i++) newExclude.add(exclude.get(i));
                                // Only positive IDs are appended, so a candidate without a usable
                                // user_id is not added to the exclusions.
                                if (targetUid > 0) newExclude.add(targetUid);
                                requestRandomMatch(newExclude);
                            })
                            .setNegativeButton("取消", null)
                            .create()
                            .show();
                } else {
                    // Both a null body and a body that is not a success end here; the toast shows
                    // whatever message parseErrorMessage gives.
                    ToastUtil.showToast(CoupleSubActivity.this, "随机匹配失败：" + JsonUtils.parseErrorMessage(body));
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，随机匹配失败");
            }
        });
    }

    /**
     * Selling always goes through the price-detail confirmation first; nothing is sold by a direct
     * tap.
     */
    private void sellItem(int id) {
        showSellDialog(id);
    }

    /**
     * Linear search of the cached backpack by the row's "id" field, which is the backpack entry id
     * and not gift_id. It returns null when the cache was never filled or nothing matches, so it
     * only finds items after loadBackpack or loadBackpackForGive has run.
     */
    private JsonObject findBackpackItem(int id) {
        if (backpackItems == null) return null;
        for (int i = 0; i < backpackItems.size(); i++) {
            JsonObject item = backpackItems.get(i).getAsJsonObject();
            if (JsonUtils.getInt(item, "id") == id) return item;
        }
        return null;
    }

    /** 出售前展示价格明细并确认 */
    private void showSellDialog(int id) {
        JsonObject item = findBackpackItem(id);
        // The tapped row can be missing from the cache if the cache was replaced between render
        // and tap; the user then gets a toast instead of a dialog.
        if (item == null) {
            ToastUtil.showToast(this, "背包物品不存在");
            return;
        }
        String name = JsonUtils.getStringField(item, "name");
        // Any currency value other than exactly "gold", including a missing one, is shown as
        // silver (银两).
        String cur = "gold".equals(JsonUtils.getStringField(item, "currency")) ? "金币" : "银两";
        int count = JsonUtils.getInt(item, "count");
        long price = JsonUtils.getLong(item, "price");
        int level = JsonUtils.getInt(item, "level");
        // When sell_rate is absent, 0.4 is used. The rate is displayed only, as a rounded
        // percentage: 0.4 becomes 40%, 0.375 becomes 37.5 and rounds to 38%.
        double rate = JsonUtils.getDoubleOrDefault(item, "sell_rate", 0.4);
        // The per-unit refund comes ready-made from the server; the rate shown above plays no part
        // in any amount computed here.
        long unit = JsonUtils.getLong(item, "sell_unit");
        // int count times long unit is computed in long, so large totals do not overflow int. For
        // example 3 × 40 = 120.
        long total = count * unit;
        // The message lists name, original price, couple level, refund rate, per-unit refund,
        // count and total. The confirm button repeats the per-unit amount, because confirming
        // sells one item, not the whole stack.
        showConfirmDialog("礼物：" + name + "\n原价：" + price + cur + "\n当前情侣等级：" + level
                        + " 级\n售卖返还比例：" + (int) Math.round(rate * 100.0) + "%\n单个可卖：" + unit + cur
                        + "\n数量：" + count + "\n合计可卖：" + total + cur,
                "卖出礼物（可卖" + unit + cur + "）", () -> sellFromDialog(id));
    }

    /**
     * Gift-shop taps go through the count dialog, which checks the quantity before anything is
     * sent.
     */
    private void sendGiftDialog(int giftId, String giftName) {
        showGiftCountDialog(giftId, giftName);
    }

    /**
     * Each of these five loads one board type and is wired to the switch buttons under a rendered
     * leaderboard.
     */
    private void showIntimacyRank() { loadLeaderboard("intimacy"); }
    private void showRomanceRank() { loadLeaderboard("romance"); }
    private void showSweetRank() { loadLeaderboard("sweet"); }
    private void showGoldRank() { loadLeaderboard("gold"); }
    private void showSilverRank() { loadLeaderboard("silver"); }

    /**
     * Backpack gifts are confirmed in a dialog before one of them is sent to the partner.
     */
    private void giveGift(int giftId) {
        confirmGiftToPartner(giftId);
    }

    /**
     * Task buttons go straight to the interaction request, with no confirmation.
     */
    private void doTask(String key) {
        sendInteraction(key);
    }

    private void plantAction() {
        plantTree();
    }

    private void treeActionAt(String action) {
        treeAction(action);
    }

    /**
     * Passes true so the reload also toasts the current stage and time-left text.
     */
    private void refreshTreeStatus() {
        loadTreeStatus(true);
    }

    /**
     * Opens the separate tree help screen; this activity stays underneath.
     */
    private void openHelp() {
        startActivity(new Intent(this, CoupleTreeHelpActivity.class));
    }

    /**
     * Sends the trimmed keyword from the search dialog. The response is handled by
     * PlayerSearchCallback, which is given this activity.
     */
    private void searchUsers(String keyword) {
        JsonObject body = new JsonObject();
        body.addProperty("keyword", keyword);
        api.coupleSearch(token, body).enqueue(new PlayerSearchCallback(this));
    }

    /**
     * Always sends count 1, from the giving list. On success the backpack is reloaded for giving,
     * so the shown counts drop and used-up gifts disappear.
     */
    private void sendGiftToPartner(int giftId) {
        JsonObject body = new JsonObject();
        body.addProperty("gift_id", giftId);
        body.addProperty("count", 1);
        api.coupleGiftSend(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                String msg = JsonUtils.parseErrorMessage(body);
                if (msg == null || msg.isEmpty()) msg = "赠送成功";
                ToastUtil.showToast(CoupleSubActivity.this, msg);
                if (body != null && JsonUtils.isSuccess(body)) loadBackpackForGive();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，操作失败");
            }
        });
    }

    /**
     * Reached only from the confirm button of showSellDialog.
     */
    private void sellFromDialog(int id) {
        sellBackpackItem(id);
    }

    /**
     * Sells one unit of the backpack row. On success loadBackpack replaces backpackItems and
     * re-renders, so counts and totals stay current.
     */
    private void sellBackpackItem(int id) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("count", 1);
        api.coupleBackpackSell(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                String msg = JsonUtils.parseErrorMessage(body);
                if (msg == null || msg.isEmpty()) msg = "卖出成功";
                ToastUtil.showToast(CoupleSubActivity.this, msg);
                if (body != null && JsonUtils.isSuccess(body)) loadBackpack();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，操作失败");
            }
        });
    }

    /**
     * The parameter is the breakup type ("agreement" or "single") and hides the mode field inside
     * this method. On success the status reload re-renders the current mode, so the relationship
     * view shows the pending breakup.
     */
    private void requestBreakup(String mode) {
        JsonObject body = new JsonObject();
        body.addProperty("type", mode);
        api.coupleBreakup(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                String msg = JsonUtils.parseErrorMessage(body);
                if (msg == null || msg.isEmpty()) msg = "操作完成";
                ToastUtil.showToast(CoupleSubActivity.this, msg);
                if (body != null && JsonUtils.isSuccess(body)) loadCoupleStatus();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，操作失败");
            }
        });
    }

    /**
     * Takes no body; the server works out which breakup to cancel from the token. On success the
     * status reload redraws the relationship view.
     */
    private void cancelBreakup() {
        api.coupleBreakupCancel(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                String msg = JsonUtils.parseErrorMessage(body);
                if (msg == null || msg.isEmpty()) msg = "操作完成";
                ToastUtil.showToast(CoupleSubActivity.this, msg);
                if (body != null && JsonUtils.isSuccess(body)) loadCoupleStatus();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，操作失败");
            }
        });
    }

    /**
     * Agrees to the partner's pending breakup. On success the status reload makes the view switch
     * to the no-partner layout.
     */
    private void confirmBreakup() {
        api.coupleBreakupConfirm(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                String msg = JsonUtils.parseErrorMessage(body);
                if (msg == null || msg.isEmpty()) msg = "操作完成";
                ToastUtil.showToast(CoupleSubActivity.this, msg);
                if (body != null && JsonUtils.isSuccess(body)) loadCoupleStatus();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，操作失败");
            }
        });
    }

    /**
     * Sends the application's id with "accept" or "reject". On success the status reload redraws
     * the relationship view, so accepting shows the new partner.
     */
    private void sendApplicationResponse(JsonObject app, String action) {
        JsonObject body = new JsonObject();
        body.addProperty("application_id", JsonUtils.getInt(app, "id"));
        body.addProperty("action", action);
        api.coupleRespond(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                String msg = JsonUtils.parseErrorMessage(body);
                if (msg == null || msg.isEmpty()) msg = "处理完成";
                ToastUtil.showToast(CoupleSubActivity.this, msg);
                if (body != null && JsonUtils.isSuccess(body)) loadCoupleStatus();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，操作失败");
            }
        });
    }

    // ========== 排行榜 ==========

    private void showLeaderboard() {
        // Draws the cached rankList rows, then always appends the five board buttons, so the user
        // can switch boards from the results page.
        statusText.setText("");
        contentLayout.removeAllViews();
        if (rankList != null && rankList.size() != 0) {
            for (int i = 0; i < rankList.size(); i++) {
                JsonObject row = rankList.get(i).getAsJsonObject();
                // A missing or non-object user entry becomes an empty object, so the username
                // lookups below have an object to read.
                JsonObject userA = row.has("uid_a") && row.get("uid_a").isJsonObject()
                        ? row.getAsJsonObject("uid_a") : new JsonObject();
                JsonObject userB = row.has("uid_b") && row.get("uid_b").isJsonObject()
                        ? row.getAsJsonObject("uid_b") : new JsonObject();
                StringBuilder line = new StringBuilder();
                line.append(row.get("rank").getAsString()).append(". ")
                        .append(JsonUtils.getStringField(userA, "username")).append(" ♥ ")
                        .append(JsonUtils.getStringField(userB, "username"))
                        .append("  Lv.").append(JsonUtils.getInt(row, "couple_level")).append("\n");
                // A row with a non-empty currency belongs to a spending board and shows the amount
                // spent; any other row shows the three couple values.
                if (row.has("currency") && !JsonUtils.getStringField(row, "currency").isEmpty()) {
                    String cur = "gold".equals(JsonUtils.getStringField(row, "currency")) ? "金币" : "银两";
                    line.append("    消费").append(cur).append("：").append(JsonUtils.getLong(row, "spent")).append(cur);
                } else {
                    line.append("    亲密").append(JsonUtils.getInt(row, "intimacy_val"))
                            .append(" 浪漫").append(JsonUtils.getInt(row, "romance_val"))
                            .append(" 甜蜜").append(JsonUtils.getInt(row, "sweet_val"));
                }
                // The first row gets a smaller top margin (8dp) than the ones below it (12dp); -1
                // is white text.
                addText(line.toString(), 14, -1, false, i == 0 ? 8 : 12);
            }
        } else {
            // Shown for a null or empty list, including when the response had no "list" array.
            addText("（暂无排行数据）", 14, parseColorSafe("#B0A8C0"), false, 8);
        }
        addMenuItem("亲密榜", () -> showIntimacyRank());
        addMenuItem("浪漫榜", () -> showRomanceRank());
        addMenuItem("甜蜜榜", () -> showSweetRank());
        addMenuItem("金币消费榜", () -> showGoldRank());
        addMenuItem("银两消费榜", () -> showSilverRank());
    }

    /**
     * Plant and other tree actions share handleTreeActionResult, so both toast the outcome and
     * reload the tree on success.
     */
    private void plantTree() {
        api.coupleTreePlant(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                handleTreeActionResult(res.body());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，操作失败");
            }
        });
    }

    /**
     * The action name is taken from the server's "actions" list, never built from user input.
     */
    private void treeAction(String act) {
        JsonObject body = new JsonObject();
        body.addProperty("act", act);
        api.coupleTreeAction(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                handleTreeActionResult(res.body());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，操作失败");
            }
        });
    }

    /** API 错误时展示失败页，并提供重新加载按钮 */
    private void showLoadError(String msg, Runnable reload) {
        // The status line and the first row both state the failure. The retry row appears only
        // when a reload Runnable is given, and every caller in this class passes one.
        statusText.setText("加载失败");
        contentLayout.removeAllViews();
        addText("加载失败：" + msg, 15, -1, false, 0);
        if (reload != null) {
            addMenuItem("重新加载", reload);
        }
    }

    /**
     * Stores the board type before the request, so both retry lambdas reload the same board. The
     * list is capped at 20 entries by the third argument.
     */
    private void loadLeaderboard(String type) {
        rankType = type;
        statusText.setText("加载中...");
        api.coupleLeaderboard(token, type, 20).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    // A success body without a "list" array still renders, with the empty-board
                    // placeholder.
                    rankList = data.has("list") && data.get("list").isJsonArray()
                            ? data.getAsJsonArray("list") : new JsonArray();
                    showLeaderboard();
                } else {
                    showLoadError(JsonUtils.parseErrorMessage(body), () -> loadLeaderboard(rankType));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showLoadError("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()), () -> loadLeaderboard(rankType));
            }
        });
    }

    private void openAgreementBreakup() {
        confirmBreakupAction("agreement");
    }

    private void openSingleBreakup() {
        confirmBreakupAction("single");
    }

    /**
     * A final confirmation before cancelling a breakup the user started.
     */
    private void confirmCancelBreakup() {
        showConfirmDialog("取消分手，继续这段感情？", "取消分手", () -> cancelBreakup());
    }

    private void confirmBreakupAction(String mode) {
        // Only "agreement" gets the agreement title and text; any other value is described as a
        // single-sided breakup with the 7-day cooling-off period.
        String title = "agreement".equals(mode) ? "协议分手" : "单方分手";
        String desc = "agreement".equals(mode)
                ? "将向对方发起协议分手，需对方同意后才解除。"
                : "将进入 7 天冷静期，期间对方可同意立即解除，否则 7 天后自动解除。";
        showConfirmDialog("确定" + title + "？" + desc, title, () -> requestBreakup(mode));
    }

    private void confirmGiftToPartner(int giftId) {
        showConfirmDialog("确定把这份礼物赠给伴侣吗？", "赠送礼物", () -> sendGiftToPartner(giftId));
    }

    /**
     * The action runs only on the positive button; "取消" and dismissing the dialog do nothing.
     */
    private void showConfirmDialog(String message, String confirmText, Runnable action) {
        new AlertDialog.Builder(this)
                .setTitle("请确认")
                .setMessage(message)
                .setPositiveButton(confirmText, (d, w) -> action.run())
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    /**
     * A dialog with one text field; the callback gets the trimmed text only when it is not empty.
     */
    private void showInputDialog(String title, String hint, InputCallback callback) {
        EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setHint(hint);
        et.setTextColor(Color.WHITE);
        et.setHintTextColor(parseColorSafe("#8E86A8"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(20), dpToPx(8), dpToPx(20), dpToPx(8));
        et.setLayoutParams(lp);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(et)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        // 自行处理确定按钮，输入为空时不关闭弹窗
        dialog.setOnShowListener(d -> {
            // The positive button only exists once the dialog is shown, so it is rewired here.
            // Replacing its click listener also stops the dialog from closing by itself, which
            // lets empty input keep it open.
            Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okBtn.setOnClickListener(v -> {
                // Trimming means whitespace-only input counts as empty and is refused.
                String value = et.getText().toString().trim();
                if (value.isEmpty()) {
                    ToastUtil.showToast(CoupleSubActivity.this, "请输入内容");
                    return;
                }
                // The dialog is dismissed before the callback runs, so a callback that opens
                // another dialog is not stacked over this one.
                dialog.dismiss();
                callback.onInput(value);
            });
        });
        dialog.show();
    }

    private void showSearchDialog() {
        // The keyword is sent as typed after trimming; what it matches is decided by the server.
        showInputDialog("输入用户名 / 联系方式搜索", "用户名 / ID / 手机 / 邮箱", keyword -> searchUsers(keyword));
    }

    /**
     * The field starts with "1" and the cursor at its end. The positive button keeps the builder's
     * default close behaviour, so an out-of-range count closes the dialog after the toast and
     * nothing is sent.
     */
    private void showGiftCountDialog(int giftId, String giftName) {
        final android.widget.EditText et = new android.widget.EditText(this);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et.setText("1");
        et.setSelection(et.getText().length());
        new AlertDialog.Builder(this)
                .setTitle("赠送礼物")
                .setMessage("确定把【" + giftName + "】赠送给伴侣吗？请输入赠送数量（1-999）：")
                .setView(et)
                .setPositiveButton("赠送", (d, w) -> onGiftCountConfirmed(et, giftId, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Text that does not parse as an int, such as an empty field, becomes 1, and one gift is sent.
     * Parsed values outside 1–999 are refused: "0" and "1000" both only show the range toast.
     */
    private void onGiftCountConfirmed(EditText et, int giftId, DialogInterface d, int w) {
        int count = 1;
        try {
            count = Integer.parseInt(et.getText().toString().trim());
        } catch (Exception e) {
            count = 1;
        }
        if (count < 1 || count > 999) {
            ToastUtil.showToast(CoupleSubActivity.this, "赠送数量需在 1-999 之间");
            return;
        }
        sendGiftWithCount(giftId, count);
    }

    /**
     * Uses the same applications endpoint as the received list but reads its "sent" array; the
     * result is a read-only dialog.
     */
    private void showSentApplications() {
        api.coupleApplications(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    JsonArray arr = data.has("sent") && data.get("sent").isJsonArray() ? data.getAsJsonArray("sent") : new JsonArray();
                    if (arr.size() == 0) {
                        ToastUtil.showToast(CoupleSubActivity.this, "你还没有发起过情侣申请");
                        return;
                    }
                    StringBuilder sb = new StringBuilder("我发出的申请：\n");
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject s = arr.get(i).getAsJsonObject();
                        String toName = JsonUtils.getStringField(s, "to_name");
                        // When the target's name is missing or empty, the label falls back to "用户"
                        // followed by the target uid.
                        if (toName == null || toName.isEmpty()) toName = "用户" + JsonUtils.getStringField(s, "to_uid");
                        sb.append("→ ").append(toName).append("（ID ").append(JsonUtils.getStringField(s, "to_uid")).append("）：")
                          .append(JsonUtils.getStringField(s, "status_text")).append("\n");
                    }
                    new AlertDialog.Builder(CoupleSubActivity.this)
                            .setTitle("我的申请")
                            .setMessage(sb.toString())
                            .setPositiveButton("确定", null)
                            .create()
                            .show();
                } else {
                    ToastUtil.showToast(CoupleSubActivity.this, "加载失败：" + JsonUtils.parseErrorMessage(body));
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，加载失败");
            }
        });
    }

    /**
     * Lists received applications as dialog items. The items list is filled in the same order as
     * labels, so the tapped index w picks the matching application.
     */
    private void showReceivedApplications() {
        api.coupleApplications(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    JsonArray arr = data.has("received") && data.get("received").isJsonArray() ? data.getAsJsonArray("received") : new JsonArray();
                    if (arr.size() == 0) {
                        ToastUtil.showToast(CoupleSubActivity.this, "暂时没有收到情侣申请");
                        return;
                    }
                    final List<JsonObject> items = new ArrayList<>();
                    String[] labels = new String[arr.size()];
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject s = arr.get(i).getAsJsonObject();
                        items.add(s);
                        String fromName = JsonUtils.getStringField(s, "from_name");
                        if (fromName == null || fromName.isEmpty()) fromName = "用户" + JsonUtils.getStringField(s, "from_uid");
                        labels[i] = "来自 " + fromName + "（ID " + JsonUtils.getStringField(s, "from_uid") + "）：" + JsonUtils.getStringField(s, "status_text");
                    }
                    new AlertDialog.Builder(CoupleSubActivity.this)
                            .setTitle("收到的申请")
                            .setItems(labels, (d, w) -> {
                                JsonObject app = items.get(w);
                                String status = JsonUtils.getStringField(app, "status");
                                // An application counts as pending when its status reads as the
                                // string "0" or as the int 0. Anything else gets the "已处理" toast
                                // and no accept/reject dialog.
                                if (!"0".equals(status) && JsonUtils.getInt(app, "status") != 0) {
                                    ToastUtil.showToast(CoupleSubActivity.this, "该申请已处理");
                                    return;
                                }
                                String fromName = JsonUtils.getStringField(app, "from_name");
                                if (fromName == null || fromName.isEmpty()) fromName = "用户" + JsonUtils.getStringField(app, "from_uid");
                                new AlertDialog.Builder(CoupleSubActivity.this)
                                        .setTitle("处理申请")
                                        .setMessage("来自 " + fromName + "（ID " + JsonUtils.getStringField(app, "from_uid") + "）的申请：同意还是拒绝？")
                                        .setPositiveButton("同意", (dd, ww) -> sendApplicationResponse(app, "accept"))
                                        .setNegativeButton("拒绝", (dd, ww) -> sendApplicationResponse(app, "reject"))
                                        .setNeutralButton("取消", null)
                                        .create()
                                        .show();
                            })
                            .setNegativeButton("关闭", null)
                            .create()
                            .show();
                } else {
                    ToastUtil.showToast(CoupleSubActivity.this, "加载失败：" + JsonUtils.parseErrorMessage(body));
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CoupleSubActivity.this, "网络错误，加载失败");
            }
        });
    }

    // ========== 加载 ==========

    private void loadTasks() {
        // Reads data.tasks; a missing or non-array field becomes an empty list, which renders the
        // no-task text if the user has a partner.
        statusText.setText("加载中...");
        api.coupleTasks(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    JsonArray tasks = data.has("tasks") && data.get("tasks").isJsonArray()
                            ? data.getAsJsonArray("tasks") : new JsonArray();
                    showTasks(tasks);
                } else {
                    showLoadError(JsonUtils.parseErrorMessage(body), () -> loadTasks());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showLoadError("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()), () -> loadTasks());
            }
        });
    }

    /**
     * Caches the data array in shopGifts before rendering. handleGiftSent calls this again after a
     * successful send.
     */
    private void loadGifts() {
        statusText.setText("加载中...");
        api.coupleGifts(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonArray arr = JsonUtils.getDataArray(body);
                    shopGifts = arr;
                    showGiftShop();
                } else {
                    showLoadError(JsonUtils.parseErrorMessage(body), () -> loadGifts());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showLoadError("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()), () -> loadGifts());
            }
        });
    }

    /**
     * Replaces backpackItems, which findBackpackItem and showSellDialog read later, and renders
     * the sell view.
     */
    private void loadBackpack() {
        statusText.setText("加载中...");
        api.coupleBackpack(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonArray arr = JsonUtils.getDataArray(body);
                    backpackItems = arr;
                    showBackpack();
                } else {
                    showLoadError(JsonUtils.parseErrorMessage(body), () -> loadBackpack());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showLoadError("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()), () -> loadBackpack());
            }
        });
    }

    /**
     * Same endpoint as loadBackpack, and it also refreshes backpackItems, but it renders the
     * giving list instead of the sell list.
     */
    private void loadBackpackForGive() {
        statusText.setText("加载中...");
        api.coupleBackpack(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonArray arr = JsonUtils.getDataArray(body);
                    backpackItems = arr;
                    showGiftGiveList();
                } else {
                    showLoadError(JsonUtils.parseErrorMessage(body), () -> loadBackpackForGive());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showLoadError("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()), () -> loadBackpackForGive());
            }
        });
    }

    /**
     * The non-silent load: it renders without the extra stage toast. Retries and post-action
     * reloads come through here.
     */
    private void showTree() {
        loadTreeStatus(false);
    }

    /**
     * The flag only adds a toast after a successful render. Both retry paths go through showTree,
     * so a retried refresh is not silent.
     */
    private void loadTreeStatus(boolean silentRefresh) {
        statusText.setText("加载中...");
        api.coupleTreeStatus(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = res.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    showTreeStatus(data);
                    if (silentRefresh) {
                        String leftText = JsonUtils.getStringField(data, "left_text");
                        // When left_text is empty, only the stage name is toasted, with no
                        // trailing separator.
                        ToastUtil.showToast(CoupleSubActivity.this, "已刷新。当前阶段：" + JsonUtils.getStringField(data, "stage_name") + (leftText.isEmpty() ? "" : "。" + leftText));
                    }
                } else {
                    showLoadError(JsonUtils.parseErrorMessage(body), () -> showTree());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showLoadError("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()), () -> showTree());
            }
        });
    }

    /**
     * Without a partner only a hint is shown. Otherwise it shows a header with the round, stage,
     * texts and harvest reward; then seed progress; then one button per server-listed action; then
     * refresh and help.
     */
    private void showTreeStatus(JsonObject data) {
        statusText.setText("");
        contentLayout.removeAllViews();
        if (!hasCouple()) {
            addText("你还没有情侣，先去「关系设置」结为情侣吧。", 15, -1, false, 0);
            return;
        }

        StringBuilder header = new StringBuilder();
        // round_no falls back to 1 when absent.
        header.append("第 ").append(JsonUtils.getIntOrDefault(data, "round_no", 1)).append(" 轮培育\n");
        header.append("当前阶段：").append(JsonUtils.getStringField(data, "stage_name")).append("\n");
        String text = JsonUtils.getStringField(data, "text");
        if (!text.isEmpty()) header.append(text).append("\n");
        String leftText = JsonUtils.getStringField(data, "left_text");
        if (!leftText.isEmpty()) header.append(leftText).append("\n");
        String waitText = JsonUtils.getStringField(data, "wait_text");
        if (!waitText.isEmpty()) header.append(waitText).append("\n");
        // data is null-checked here, and a missing preview becomes an empty object, so the four
        // reward lookups still have an object to read.
        JsonObject reward = data != null && data.has("reward_preview") && data.get("reward_preview").isJsonObject()
                ? data.getAsJsonObject("reward_preview") : new JsonObject();
        header.append("采摘奖励：银两+").append(JsonUtils.getLong(reward, "silver_each")).append("（每人）")
                .append("  亲密+").append(JsonUtils.getInt(reward, "intimacy"))
                .append("  浪漫+").append(JsonUtils.getInt(reward, "romance"))
                .append("  甜蜜+").append(JsonUtils.getInt(reward, "sweet"));
        addText(header.toString(), 15, -1, false, 0);

        // 花种进度
        int flowerSeed = JsonUtils.getIntOrDefault(data, "flower_seed", 0);
        // The seed gain is shown only when the preview promises a positive number.
        int seedGain = JsonUtils.getIntOrDefault(reward, "flower_seed", 0);
        StringBuilder seedText = new StringBuilder();
        seedText.append("🌸 你们已一起收集 ").append(flowerSeed).append(" 朵花种");
        if (seedGain > 0) {
            seedText.append("（本次采摘 +").append(seedGain).append("）");
        }
        seedText.append("\n");
        // Three message tiers: 0 seeds, under 10, and 10 or more. For example, 7 seeds gives the
        // middle message.
        if (flowerSeed == 0) {
            seedText.append("同心树刚发芽，花种还在路上。一起浇水、除草、许愿、采摘，攒够花种就能兑换刻着你们名字的专属铭牌——情意如花，愈养愈美。");
        } else if (flowerSeed < 10) {
            seedText.append("花种渐成圃，情谊正抽枝。再陪 TA 走几轮同心树，专属铭牌就近在眼前啦。");
        } else {
            seedText.append("满圃花种，情比金坚。你们用一次次同心培育，养出了只属于两个人的浪漫印记。");
        }
        addText(seedText.toString(), 15, Color.parseColor("#FFD700"), false, 0);

        JsonArray actions = data != null && data.has("actions") && data.get("actions").isJsonArray()
                ? data.getAsJsonArray("actions") : new JsonArray();
        // Only string entries with a known label become buttons; an unknown action name or a
        // non-string entry is skipped.
        for (int i = 0; i < actions.size(); i++) {
            JsonElement el = actions.get(i);
            if (el == null || !el.isJsonPrimitive()) continue;
            String act = el.getAsString();
            String label = actionLabel(act);
            if (label.isEmpty()) continue;
            if ("plant".equals(act)) {
                // Planting shows its silver cost from plant_cost on the button itself.
                addMenuItem("播种（消耗 " + JsonUtils.getLong(data, "plant_cost") + " 银两）", () -> plantAction());
            } else {
                // act is a fresh local in each pass, so each button's lambda keeps its own action
                // name.
                addMenuItem(label, () -> treeActionAt(act));
            }
        }
        addMenuItem("刷新", () -> refreshTreeStatus());
        addMenuItem("玩法说明", () -> openHelp());
    }

    /**
     * An empty string marks an action this screen does not render; showTreeStatus skips those.
     */
    private String actionLabel(String act) {
        switch (act) {
            case "water":
                return "浇水";
            case "weed":
                return "除草";
            case "bug":
                return "除虫";
            case "pick":
                return "共同采摘";
            case "plant":
                return "播种";
            case "dew":
                return "浇灌甘露";
            case "wish":
                return "许下心愿";
            case "loose":
                return "松土";
            default:
                return "";
        }
    }

    /**
     * First toasts the server message, or "操作完成" when there is none. On success, a harvest adds a
     * second toast with the reward, and the tree is then reloaded through showTree.
     */
    private void handleTreeActionResult(JsonObject body) {
        String msg = JsonUtils.parseErrorMessage(body);
        if (msg == null || msg.isEmpty()) msg = "操作完成";
        ToastUtil.showToast(this, msg);
        if (body != null && JsonUtils.isSuccess(body)) {
            JsonObject data = JsonUtils.getDataObject(body);
            // harvested is read only from a non-null data object; the reward falls back to an
            // empty object when absent.
            if (data != null && JsonUtils.getBoolean(data, "harvested")) {
                JsonObject reward = data.has("reward") && data.get("reward").isJsonObject()
                        ? data.getAsJsonObject("reward") : new JsonObject();
                ToastUtil.showToast(this, "同心树收获成功，花种加 " + JsonUtils.getInt(reward, "flower_gain") + "，亲密值加 " + JsonUtils.getInt(reward, "intimacy") + "，浪漫值加 " + JsonUtils.getInt(reward, "romance"));
            }
            showTree();
        }
    }

    /**
     * The content is cleared before the null check. If no status is loaded, a reload is started;
     * its success path runs dispatchMode, which calls this method again with data.
     */
    private void showRelationship() {
        contentLayout.removeAllViews();
        if (coupleStatus == null) {
            statusText.setText("加载中...");
            loadCoupleStatus();
            return;
        }
        statusText.setText("");
        if (hasCouple()) {
            // couple and partner fall back to empty objects when absent, so the username and day
            // lookups below still have an object to read.
            JsonObject couple = coupleStatus.has("couple") ? coupleStatus.getAsJsonObject("couple") : new JsonObject();
            JsonObject partner = couple.has("partner") ? couple.getAsJsonObject("partner") : new JsonObject();
            addText("当前状态：已结为情侣", 16, parseColorSafe("#7AE0C8"), true, 0);
            addText("伴侣：" + JsonUtils.getStringField(partner, "username") + "（ID " + JsonUtils.getStringField(partner, "user_id") + "）", 15, -1, false, 6);
            addText("相伴：" + JsonUtils.getInt(couple, "couple_day") + " 天 · 等级 Lv." + JsonUtils.getInt(couple, "couple_level"), 15, -1, false, 4);
            // break_status 1 is treated as a pending breakup. The user who started it is offered
            // only "取消分手"; the partner is offered only "同意解除".
            if (JsonUtils.getInt(couple, "break_status") == 1) {
                boolean iInitiated = JsonUtils.getBoolean(couple, "break_initiator_is_me");
                String mode = JsonUtils.getStringField(couple, "break_mode");
                if (iInitiated) {
                    // The agreement and single-sided texts differ: both show break_expire_at as
                    // the deadline for cancelling.
                    String hint = "agreement".equals(mode)
                            ? "⚠ 已发起协议分手，等待对方同意。" + JsonUtils.getStringField(couple, "break_expire_at") + " 前可取消。"
                            : "⚠ 已发起单方分手，进入 7 天冷静期，" + JsonUtils.getStringField(couple, "break_expire_at") + " 前可取消。";
                    addText(hint, 14, parseColorSafe("#FFB0B0"), false, 10);
                    addMenuItem("取消分手", () -> confirmCancelBreakup());
                } else {
                    String hint = "agreement".equals(mode)
                            ? "⚠ 对方发起协议分手，等你同意。点「同意解除」立即解除关系。"
                            : "⚠ 对方发起单方分手，进入 7 天冷静期。你可点「同意解除」立即解除，或等待 " + JsonUtils.getStringField(couple, "break_expire_at") + " 后自动解除。";
                    addText(hint, 14, parseColorSafe("#FFB0B0"), false, 10);
                    addMenuItem("同意解除", () -> askAgreeUnbind());
                }
            } else {
                // With no breakup pending, both breakup types are offered, each behind a confirm
                // dialog.
                addMenuItem("协议分手（需对方同意）", () -> openAgreementBreakup());
                addMenuItem("单方分手（7天冷静期）", () -> openSingleBreakup());
            }
        } else {
            // Without a partner the view offers search, random match and the two application lists
            // instead.
            addText("你还没有情侣。", 16, -1, false, 0);
            addText("搜索玩家并发起情侣申请，或让系统随机匹配，也可查看申请列表。", 14, parseColorSafe("#B0A8C0"), false, 8);
            addMenuItem("搜索玩家", () -> showSearchDialog());
            addMenuItem("随机匹配", () -> randomMatch());
            addMenuItem("我的申请", () -> showSentApplications());
            addMenuItem("收到的申请", () -> showReceivedApplications());
        }
    }

    /** 对方发起分手时，同意解除前再次确认 */
    private void askAgreeUnbind() {
        // Confirming calls the breakup-confirm endpoint, which takes no body.
        showConfirmDialog("同意解除情侣关系？此操作不可撤销。", "同意解除", () -> confirmBreakup());
    }

    // ========== 渲染 ==========

    private void showTasks(JsonArray tasks) {
        // The first loop writes every task's text block; the second adds every task's button. The
        // buttons are therefore grouped below all the descriptions, in the same order.
        statusText.setText("");
        contentLayout.removeAllViews();
        if (!hasCouple()) {
            addText("你还没有情侣，先去「关系设置」结为情侣吧。", 15, -1, false, 0);
            return;
        }
        if (tasks.size() == 0) addText("（暂无情侣任务）", 15, -1, false, 0);
        for (int i = 0; i < tasks.size(); i++) {
            JsonObject t = tasks.get(i).getAsJsonObject();
            JsonObject reward = t.has("reward") && t.get("reward").isJsonObject() ? t.getAsJsonObject("reward") : new JsonObject();
            // completed wins; otherwise a positive my_done gives "可领奖", else "待完成". my_done is
            // read as an int here and as a boolean for the ✓ mark below.
            String status = JsonUtils.getBoolean(t, "completed") ? "已完成" : (JsonUtils.getInt(t, "my_done") > 0 ? "可领奖" : "待完成");
            StringBuilder line = new StringBuilder();
            line.append("· ").append(JsonUtils.getStringField(t, "name")).append("：").append(status).append("\n");
            line.append("    奖励 亲密+").append(JsonUtils.getInt(reward, "intimacy"))
                    .append(" 浪漫+").append(JsonUtils.getInt(reward, "romance"))
                    .append(" 甜蜜+").append(JsonUtils.getInt(reward, "sweet")).append("\n");
            line.append("    我:").append(JsonUtils.getBoolean(t, "my_done") ? "✓" : "✗").append(" 伴侣:").append(JsonUtils.getBoolean(t, "partner_done") ? "✓" : "✗");
            // daily_limit falls back to 1 when absent.
            line.append("  每日上限").append(JsonUtils.getIntOrDefault(t, "daily_limit", 1));
            // The first block gets no top margin and later blocks get 12dp.
            addText(line.toString(), 14, -1, false, i == 0 ? 0 : 12);
        }
        for (int i = 0; i < tasks.size(); i++) {
            final int idx = i;
            JsonObject t = tasks.get(idx).getAsJsonObject();
            // The key is read here so that each button's lambda sends its own task key.
            String key = JsonUtils.getStringField(t, "key");
            addMenuItem(JsonUtils.getStringField(t, "name"), () -> doTask(key));
        }
    }

    private void showGiftShop() {
        statusText.setText("");
        contentLayout.removeAllViews();
        // A null cache (never loaded) and an empty list both show the "nothing listed" text.
        if (shopGifts == null || shopGifts.size() == 0) {
            addText("商城暂未上架礼物。", 15, -1, false, 0);
            return;
        }
        addText("（点按礼物即可赠送给伴侣）：", 14, parseColorSafe("#8E86A8"), false, 0);
        for (int i = 0; i < shopGifts.size(); i++) {
            JsonObject g = shopGifts.get(i).getAsJsonObject();
            // id and name are captured per row, so the count dialog sends the right gift_id and
            // shows the right name.
            int id = JsonUtils.getInt(g, "gift_id");
            String gName = JsonUtils.getStringField(g, "name");
            // As elsewhere, any currency other than "gold" is shown as silver.
            String cur = "gold".equals(JsonUtils.getStringField(g, "currency")) ? "金币" : "银两";
            StringBuilder line = new StringBuilder();
            line.append(JsonUtils.getStringField(g, "name")).append("  ")
                    .append(JsonUtils.getLong(g, "price")).append(cur).append("（")
                    .append("亲密+").append(JsonUtils.getInt(g, "intimacy_val"))
                    .append(" 浪漫+").append(JsonUtils.getInt(g, "romance_val"))
                    .append(" 甜蜜+").append(JsonUtils.getInt(g, "sweet_val"))
                    .append(" 经验+").append(JsonUtils.getInt(g, "level_exp")).append("）");
            addMenuItem(line.toString(), () -> sendGiftDialog(id, gName));
        }
    }

    /**
     * Posts gift_id and count to the buy endpoint and reports through the callback. A network
     * failure gives success false, a null body and a fixed message.
     */
    private void buyGiftRequest(int id, int count, ActionCallback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("gift_id", id);
        body.addProperty("count", count);
        api.coupleGiftBuy(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = res.body();
                // success requires both a body and JsonUtils.isSuccess; the message is passed on
                // even on success.
                cb.onResult(b != null && JsonUtils.isSuccess(b), b, JsonUtils.parseErrorMessage(b));
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                cb.onResult(false, null, "网络错误，操作失败");
            }
        });
    }

    /**
     * Same request and callback shape as buyGiftRequest, aimed at the send endpoint; both feed an
     * ActionCallback.
     */
    private void sendGiftRequest(int id, int count, ActionCallback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("gift_id", id);
        body.addProperty("count", count);
        api.coupleGiftSend(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = res.body();
                cb.onResult(b != null && JsonUtils.isSuccess(b), b, JsonUtils.parseErrorMessage(b));
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                cb.onResult(false, null, "网络错误，操作失败");
            }
        });
    }

    /**
     * A send refused for want of the gift in the backpack buys it first, then sends again
     * (PurchaseCallback).
     */
    private void sendGiftWithCount(int id, int count) {
        // The callback gets this activity and the same id and count, so it can retry the send with
        // the original quantity.
        sendGiftRequest(id, count, new PurchaseCallback(this, id, count));
    }

    /** 赠送结果提示，成功后刷新商城 */
    private void handleGiftSent(JsonObject body, String msg) {
        // Falls back to "赠送成功" when there is no message. A failed send still shows the server's
        // message.
        ToastUtil.showToast(this, msg == null || msg.isEmpty() ? "赠送成功" : msg);
        if (body != null && JsonUtils.isSuccess(body)) {
            // Success reloads the shop list. A failure keeps the current list on screen.
            loadGifts();
        }
    }

    /**
     * Uses gift_id, not the row id, because the send endpoint takes gift_id. Without a partner or
     * without items only a hint is shown.
     */
    private void showGiftGiveList() {
        statusText.setText("");
        contentLayout.removeAllViews();
        if (!hasCouple()) {
            addText("你还没有情侣，无法赠送礼物。", 15, -1, false, 0);
            return;
        }
        if (backpackItems == null || backpackItems.size() == 0) {
            addText("背包里还没有礼物。去「礼物商城」买一份，回来这里赠给伴侣吧！", 15, -1, false, 0);
            return;
        }
        addText("已拥有的礼物（点按即赠给伴侣）：", 14, parseColorSafe("#8E86A8"), false, 0);
        for (int i = 0; i < backpackItems.size(); i++) {
            JsonObject item = backpackItems.get(i).getAsJsonObject();
            int gid = JsonUtils.getInt(item, "gift_id");
            String name = JsonUtils.getStringField(item, "name");
            StringBuilder line = new StringBuilder();
            line.append(name).append(" ×").append(JsonUtils.getInt(item, "count"));
            line.append("（经验+").append(JsonUtils.getInt(item, "level_exp")).append("）");
            // gid is a fresh local in each pass, so each row gives its own gift.
            addMenuItem(line.toString(), () -> giveGift(gid));
        }
    }

    /**
     * Uses the row "id" for selling, which is the key findBackpackItem looks up. The no-partner
     * check comes before the empty-backpack check.
     */
    private void showBackpack() {
        statusText.setText("");
        contentLayout.removeAllViews();
        if (!hasCouple()) {
            addText("你还没有情侣，背包为空。", 15, -1, false, 0);
            return;
        }
        if (backpackItems == null || backpackItems.size() == 0) {
            addText("背包空空如也，去「礼物商城」买点礼物吧。", 15, -1, false, 0);
        } else {
            addText("（点按礼物可查看能卖多少钱并出售）：", 14, parseColorSafe("#8E86A8"), false, 0);
            for (int i = 0; i < backpackItems.size(); i++) {
                JsonObject item = backpackItems.get(i).getAsJsonObject();
                int id = JsonUtils.getInt(item, "id");
                String cur = "gold".equals(JsonUtils.getStringField(item, "currency")) ? "金币" : "银两";
                int count = JsonUtils.getInt(item, "count");
                long unit = JsonUtils.getLong(item, "sell_unit");
                // This is the same long arithmetic as the sell dialog. For example 2 × 15 = 30.
                long sell = count * unit;
                StringBuilder line = new StringBuilder();
                line.append(JsonUtils.getStringField(item, "name"))
                        .append(" ×").append(count)
                        .append("  可卖 ").append(sell).append(cur)
                        .append("（单个").append(unit).append(cur).append("）");
                addMenuItem(line.toString(), () -> sellItem(id));
            }
        }
    }

    // ========== 小部件 ==========

    private void addMenuItem(String text, Runnable action) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setBackgroundColor(parseColorSafe("#3A2E55"));
        item.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dpToPx(10), 0, 0);
        item.setLayoutParams(lp);
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(null, Typeface.BOLD);
        item.addView(tv);
        item.setOnClickListener(v -> action.run());
        contentLayout.addView(item);
    }

    /**
     * Adds a TextView with the given size, colour, weight and top margin. Callers pass -1 for
     * colour, which as an ARGB int is opaque white, the same value as Color.WHITE.
     */
    private void addTextTo(LinearLayout parent, String text, int sizeSp, int color, boolean bold, int topMarginDp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dpToPx(topMarginDp), 0, 0);
        tv.setLayoutParams(lp);
        parent.addView(tv);
    }

    /**
     * All content goes into contentLayout, so removeAllViews in the show methods clears everything
     * this adds.
     */
    private void addText(String text, int sizeSp, int color, boolean bold, int topMarginDp) {
        addTextTo(contentLayout, text, sizeSp, color, bold, topMarginDp);
    }

    /**
     * Only calls super. Requests already queued are not cancelled here, which is why every
     * callback checks isFinishing and isDestroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void openIntimacyRank() { loadLeaderboard("intimacy"); }
    private void openRomanceRank() { loadLeaderboard("romance"); }
    private void openSweetRank() { loadLeaderboard("sweet"); }
    private void openGoldRank() { loadLeaderboard("gold"); }
    private void openSilverRank() { loadLeaderboard("silver"); }

    /**
     * The first leaderboard screen: just the five buttons, each loading one board type.
     */
    private void showRankMenu() {
        statusText.setText("");
        contentLayout.removeAllViews();
        addMenuItem("亲密榜", () -> openIntimacyRank());
        addMenuItem("浪漫榜", () -> openRomanceRank());
        addMenuItem("甜蜜榜", () -> openSweetRank());
        addMenuItem("金币消费榜", () -> openGoldRank());
        addMenuItem("银两消费榜", () -> openSilverRank());
    }

    /**
     * Color.parseColor throws IllegalArgumentException on malformed input; this returns gray
     * instead, so a bad colour string cannot crash a render.
     */
    private int parseColorSafe(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.GRAY;
        }
    }

    /**
     * The result is cast to int, which truncates. For example, 14dp at density 2.625 gives 36.75
     * and becomes 36px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * False while the status is unloaded, after a failed load, or when has_couple is not true.
     */
    private boolean hasCouple() {
        return coupleStatus != null && JsonUtils.getBoolean(coupleStatus, "has_couple");
    }

    /**
     * Unknown modes get "情侣乐园", even though dispatchMode shows the task list for them.
     */
    private String titleForMode(String m) {
        switch (m) {
            case "tree":
                return "同心树";
            case "tasks":
                return "情侣任务";
            case "gifts":
                return "礼物商城";
            case "backpack":
                return "情侣背包";
            case "romance":
                return "浪漫约会";
            case "relationship":
                return "关系设置";
            case "leaderboard":
                return "情侣排行";
            default:
                return "情侣乐园";
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * These package-level static helpers let other classes in the package call private members of
     * a given instance and read its api and token.
     */
    static void refreshStatus(CoupleSubActivity a) { a.loadCoupleStatus(); }
    static void refreshBackpackView(CoupleSubActivity a) { a.loadBackpack(); }
    static void handleGiftResult(CoupleSubActivity a, JsonObject body, String msg) { a.handleGiftSent(body, msg); }
    static void buyGift(CoupleSubActivity a, int id, int count, ActionCallback cb) { a.buyGiftRequest(id, count, cb); }
    static void sendGift(CoupleSubActivity a, int id, int count, ActionCallback cb) { a.sendGiftRequest(id, count, cb); }
    static void showConfirm(CoupleSubActivity a, String message, String confirmText, Runnable action) { a.showConfirmDialog(message, confirmText, action); }
    static ApiService getApi(CoupleSubActivity a) { return a.api; }
    static String getToken(CoupleSubActivity a) { return a.token; }

    /**
     * The body is null when the request failed at the network level, and msg is then the fixed
     * network error text.
     */
    interface ActionCallback {
        void onResult(boolean success, JsonObject body, String msg);
    }

    /**
     * Receives only trimmed, non-empty text; the dialog has already been dismissed when it is
     * called.
     */
    private interface InputCallback {
        void onInput(String text);
    }
}
