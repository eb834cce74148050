/*
 * Runs the cultivation game's text-menu screen: each button sends a request through ApiService
 * with the stored auth header, and enqueueRequest hands the response's data object to an
 * ObjectCallback or shows the error. Seven LinearLayout panels share the content area. showPanel
 * makes one visible and records its name in currentPage, pushPanel also pushes the previous name
 * onto pageStack, and handleBack pops it. Shop, mail, rank, sign-in and secret-realm lists are
 * rebuilt into dynPanel by showListMenu from parallel label and Runnable lists. renderStatus keeps
 * the latest status in playerStatus and reparses tier prices that later menus read, while battle
 * fields are saved to the Bundle so the HUD survives recreation.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 仙魔大世界：修仙玩法的文字菜单界面，各项操作均请求后端接口。
 */
public class XiuxianActivity extends AppCompatActivity {

    // ===== UI =====
    private TextView mainText;          // 主显示：状态/事件文本
    /**
     * Header line rebuilt by renderStatus on every status response; setHeader leaves it unchanged
     * when the text is null or empty.
     */
    private TextView headerView;        // 顶部境界/资源行
    /**
     * Shown only while a fight is on screen; updateBattleHud fills it and hideBattleHud sets it to
     * GONE, and handleBack and resetToMain both hide it.
     */
    private TextView battleStatusView;  // 对战血量与回合
    /**
     * Filled by fetchSects with one button per sect that can be joined; onCreate leaves it empty,
     * so it stays blank until a status response reports code 404.
     */
    private LinearLayout sectPanel;     // 拜入门派列表
    /**
     * Its buttons are removed and re-added by resetToMain on every return to the main menu, not
     * only once in onCreate.
     */
    private LinearLayout menuPanel;     // 主菜单（动作列表）
    /**
     * Holds the five fixed sect-task buttons and a back button, built once by addSectMenu.
     */
    private LinearLayout taskPanel;     // 门派任务
    /**
     * Built once by addBattleButtons; the same three strategy buttons serve both arena and beast
     * fights, and currentBattleKind decides which endpoint receives the choice.
     */
    private LinearLayout battlePanel;   // 战斗：3策略按钮
    /**
     * Rebuilt from scratch by showTribulationMenu each time status arrives, so the silver price
     * shown on each strategy follows the latest tier data.
     */
    private LinearLayout tribulationPanel; // 天劫：3策略按钮
    /**
     * Shared by every list screen; showListMenu clears and refills it, so only the most recent
     * list's buttons exist at any time.
     */
    private LinearLayout dynPanel;      // 动态列表菜单
    /**
     * In collapsed mode this view holds only the current round's report, while mainText holds the
     * accumulated log; toggleBattleDetail swaps which of the two is visible.
     */
    private TextView battleDetailView;  // 对战详情（可折叠）
    private Button toggleDetailButton;  // 对战信息折叠/展开按钮
    /**
     * Made visible only when showPanel targets battlePanel and hidden by every other showPanel
     * call.
     */
    private LinearLayout battleFooter;  // 对战期间的底部条

    // ===== 状态/路由 =====
    private ApiService apiService;
    /**
     * Built once in onCreate by JsonUtils.buildAuthHeader and passed as the first argument of
     * every ApiService call; only onResume checks it for null or empty before sending.
     */
    private String userToken;
    /**
     * May be null; every sound call in this class checks it first.
     */
    private SoundManager soundManager;

    /**
     * Written by showListMenu with the key of the list being shown; nothing in this class reads it
     * back.
     */
    private String currentListKey = "";
    // 当前进入的战斗类型，"arena"(擂台)/"beast"(妖兽)
    private String currentBattleKind = "";
    /**
     * Holds page names (sect, menu, task, battle, trib, dyn), not views; navigateTo turns a popped
     * name back into a panel, and resetToMain clears the whole stack.
     */
    private final ArrayDeque<String> pageStack = new ArrayDeque<>();
    // 当前页面：sect/menu/task/battle/trib/dyn
    private String currentPage = "sect";
    /**
     * Cached status text from fetchStatus; showPanel writes it back into mainText when the menu is
     * re-entered from a page other than menu or sect.
     */
    private String statusText = "";
    // 是否处于回合制战斗
    private boolean inBattle = false;
    /**
     * Kept only so onSaveInstanceState can write the HP and round values; it is replaced on each
     * round response and set to null when a fight ends or is exited.
     */
    private JsonObject battleState = null; // {round, player_hp, player_max_hp, enemy_hp, enemy_max_hp}
    // 为 true 时下一次状态拉取不覆盖主显示
    private boolean suppressStatus = false;
    // 对战详情是否已展开
    private boolean detailExpanded = false;

    // 最近一次拉取的状态
    private JsonObject playerStatus = null;
    /**
     * Refilled by applyActionCosts on each status, one long per key of the action_silver object;
     * entries that are not numbers are dropped.
     */
    private final Map<String, Long> actionSilverCosts = new HashMap<>();
    /**
     * Nested as action key, then tier number as a string, then an object with cost, name and desc;
     * null when status has no action_silver_tiers object, which makes every price lookup return 0.
     */
    private JsonObject silverTiers = null;
    /**
     * Page last requested by openMailPage; collectMail reopens this page after a claim so the list
     * refreshes in place.
     */
    private int mailPage = 1;

    /**
     * Wires views and menus, then starts the first status request. The menus are built before any
     * status exists, so the tribulation buttons first appear without prices and are rebuilt once
     * renderStatus parses silver tiers. A recreated activity that was mid-fight gets its battle
     * HUD back from the Bundle before fetchStatus runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiuxian);
        setTitle("仙魔大世界");

        // Order matters here: apiService and userToken must be set before any button can fire a
        // request, and every panel lookup must finish before addMainMenu, addSectMenu,
        // addBattleButtons and showTribulationMenu add views to them.
        apiService = ApiClient.get().create(ApiService.class);
        userToken = JsonUtils.buildAuthHeader(this);
        soundManager = SoundManager.getInstance(this);

        mainText = findViewById(R.id.xiuxian_main_text);
        headerView = findViewById(R.id.xiuxian_header);
        battleStatusView = findViewById(R.id.xiuxian_battle_status);
        sectPanel = findViewById(R.id.xiuxian_sect_panel);
        menuPanel = findViewById(R.id.xiuxian_menu_panel);
        taskPanel = findViewById(R.id.xiuxian_task_panel);
        battlePanel = findViewById(R.id.xiuxian_battle_panel);
        tribulationPanel = findViewById(R.id.xiuxian_trib_panel);
        dynPanel = findViewById(R.id.xiuxian_dyn_panel);
        battleDetailView = findViewById(R.id.xiuxian_battle_detail);
        toggleDetailButton = findViewById(R.id.btn_toggle_battle_detail);
        battleFooter = findViewById(R.id.xiuxian_battle_footer);
        toggleDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBattleDetail();
            }
        });
        addMainMenu();
        addSectMenu();
        addBattleButtons();
        refreshTribulationMenu();
        // 返回键/手势统一走 handleBack，次级页等效返回上一级
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });
        // Activity 重建后恢复对战 HUD
        if (savedInstanceState != null && savedInstanceState.getBoolean("x_battle", false)
                && !"".equals(savedInstanceState.getString("x_bkind", ""))) {
            // The restore runs only when the saved flag is true and a battle kind was stored.
            // Pushing "menu" lets back leave the fight for the main menu, and the HP values
            // default to 0 and the round to 1 when a key is missing, such as when battleState was
            // null at save time.
            currentBattleKind = savedInstanceState.getString("x_bkind", "");
            currentPage = "battle";
            inBattle = true;
            pageStack.push("menu");
            JsonObject hud = new JsonObject();
            hud.addProperty("player_hp", savedInstanceState.getInt("x_php", 0));
            hud.addProperty("player_max_hp", savedInstanceState.getInt("x_pmax", 0));
            hud.addProperty("enemy_hp", savedInstanceState.getInt("x_ehp", 0));
            hud.addProperty("enemy_max_hp", savedInstanceState.getInt("x_emax", 0));
            hud.addProperty("round", savedInstanceState.getInt("x_round", 1));
            battleState = hud;
            showPanel(battlePanel);
            updateBattleHud(hud);
            // 恢复的 HUD 已是对战场景，首次状态拉取不覆盖主显示
            suppressStatus = true;
        }
        // Runs whether or not a battle was restored; with suppressStatus set, the first response
        // only updates the header and leaves the battle panel and text in place.
        fetchStatus();
    }

    /**
     * Runs after onCreate and again on each return to this screen, for example from
     * XiuxianWorldActivity. It refreshes the header and, if the main menu is showing, rebuilds it;
     * failures are ignored and leave the screen as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (userToken != null && !userToken.isEmpty()) {
            apiService.xiuxianStatus(userToken).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                    // Retrofit delivers callbacks after the request, so a response can arrive
                    // after the activity has started finishing; touching views then is skipped.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    JsonObject body = resp.body();
                    if (body != null && JsonUtils.isSuccess(body)) {
                        renderStatus(JsonUtils.getData(body));
                        if ("menu".equals(currentPage)) {
                            resetToMain();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Stores the page name, battle kind and battle flag, and stores the five HUD numbers only
     * while battleState exists. onCreate restores a fight only when x_battle is true and x_bkind
     * is non-empty; x_page is written here but onCreate does not read it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("x_page", currentPage);
        outState.putString("x_bkind", currentBattleKind);
        outState.putBoolean("x_battle", inBattle);
        if (battleState != null) {
            outState.putInt("x_php", JsonUtils.getIntOrDefault(battleState, "player_hp", 0));
            outState.putInt("x_pmax", JsonUtils.getIntOrDefault(battleState, "player_max_hp", 0));
            outState.putInt("x_ehp", JsonUtils.getIntOrDefault(battleState, "enemy_hp", 0));
            outState.putInt("x_emax", JsonUtils.getIntOrDefault(battleState, "enemy_max_hp", 0));
            outState.putInt("x_round", JsonUtils.getIntOrDefault(battleState, "round", 1));
        }
    }

    /**
     * Forwards to handleBack, the same path the dispatcher callback uses.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * 返回：有上级页面时按栈返回，否则弹框确认退出。
     */
    private void handleBack() {
        // Any back press clears currentBattleKind and hides the HUD before popping. From a fight
        // (stack holds "menu") the menu comes back; from a list opened from another list, "dyn" is
        // popped and navigateTo only makes dynPanel visible again with whatever buttons it last
        // held. An empty stack means the main menu is the root, so the exit dialog appears.
        if (!pageStack.isEmpty()) {
            currentBattleKind = "";
            hideBattleHud();
            String parentKey = pageStack.pop();
            navigateTo(parentKey);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("退出仙魔大世界")
                    .setMessage("确定要离开修仙界面吗？修为与进度都会保留。")
                    .setPositiveButton("确定退出", (d, w) -> finish())
                    .setNegativeButton("继续修炼", null)
                    .show();
        }
    }

    /**
     * Display names for attribute keys, used only by the formatEffects fallback; a key missing
     * from this map is shown as the raw key.
     */
    private static final Map<String, String> ATTR_LABELS = new HashMap<>();
    static {
        ATTR_LABELS.put("power", "灵力");
        ATTR_LABELS.put("body", "肉身");
        ATTR_LABELS.put("mindset", "心境");
        ATTR_LABELS.put("comprehension", "悟性");
        ATTR_LABELS.put("fortune", "气运");
        ATTR_LABELS.put("immortal_fate", "仙缘");
        ATTR_LABELS.put("demon_sin", "魔孽");
        ATTR_LABELS.put("heart_demon", "心魔");
        ATTR_LABELS.put("dao_wound", "道伤");
        ATTR_LABELS.put("spirit_stone", "灵石");
        ATTR_LABELS.put("contribution", "宗门贡献");
        ATTR_LABELS.put("sect_repute", "门派声望");
        ATTR_LABELS.put("world_repute", "大世界名望");
    }

    // ===== 对战 HUD / 折叠详情 =====

    /** 更新对战 HUD：双方血量与回合。 */
    private void updateBattleHud(JsonObject st) {
        if (battleStatusView == null || st == null) {
            return;
        }
        String line = "我方气血 " + JsonUtils.getInt(st, "player_hp") + "/" + JsonUtils.getInt(st, "player_max_hp")
                    + "　对手 " + JsonUtils.getInt(st, "enemy_hp") + "/" + JsonUtils.getInt(st, "enemy_max_hp")
                    + "　第 " + JsonUtils.getIntOrDefault(st, "round", 1) + " 回合";
        battleStatusView.setText(line);
        // The content description copies the text so a screen reader reads the same HP line.
        battleStatusView.setContentDescription(line);
        battleStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Only changes visibility; battle fields such as inBattle and battleState are left as they
     * are.
     */
    private void hideBattleHud() {
        if (battleStatusView != null) {
            battleStatusView.setVisibility(View.GONE);
        }
    }

    /** 进入战斗面板时显示折叠状态的对战详情。 */
    private void showBattleDetail() {
        // Called from showPanel each time battlePanel is shown. It starts in collapsed mode, with
        // an empty detail view visible and mainText hidden, so the first round report written
        // after this call lands in both views.
        detailExpanded = false;
        battleDetailView.setVisibility(View.VISIBLE);
        battleDetailView.setText("");
        mainText.setVisibility(View.GONE);
        if (toggleDetailButton != null) {
            toggleDetailButton.setText("查看对战信息 ▼");
        }
    }

    /**
     * Flips detailExpanded. Expanding (it was false) shows mainText, which carries the full
     * appended battle log, and hides the one-round detail view; collapsing does the reverse. The
     * button label always names the action the next tap will perform.
     */
    private void toggleBattleDetail() {
        boolean wasExpanded = detailExpanded;
        detailExpanded = !wasExpanded;
        if (!wasExpanded) {
            battleDetailView.setVisibility(View.GONE);
            mainText.setVisibility(View.VISIBLE);
            toggleDetailButton.setText("收起对战详情 ▲");
            return;
        }
        battleDetailView.setVisibility(View.VISIBLE);
        mainText.setVisibility(View.GONE);
        toggleDetailButton.setText("查看对战信息 ▼");
    }

    /**
     * The tournament tier is chosen through showTierMenu with the "tournament" price key; without
     * tier data it runs at tier 1 at once.
     */
    private void startTournament() {
        showTierMenu("tournament", tier -> runTournament(tier));
    }

    /**
     * Sends the chosen tier and, on success, returns to the main menu before showing the result
     * text. resetToMain comes first because showPanel would otherwise replace mainText with
     * statusText when leaving the tier list. Rank 1 plays one sound and any other rank plays
     * another.
     */
    private void runTournament(int tier) {
        JsonObject req = jsonWithInt("tier", tier);
        enqueueRequest(apiService.xiuxianTournament(userToken, req), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                int rank = JsonUtils.getInt(data, "rank");
                String text = formatEvent(data);
                resetToMain();
                showMessageText("大比名次：第" + rank + "名\n" + text);
                if (soundManager != null) {
                    if (JsonUtils.getInt(data, "rank") == 1) {
                        soundManager.playChime();
                    } else {
                        soundManager.playTick();
                    }
                }
                reloadStatus();
            }
        });
    }

    /**
     * Returns to the root main menu. It drops the whole back stack, clears the battle detail view
     * and expanded flag, and rebuilds the menu buttons. It also starts a status reload, so callers
     * that call reloadStatus afterwards send a second request. Callers that want a message to
     * survive must call showMessageText after this when the previous page was not menu or sect,
     * because showPanel then restores statusText.
     */
    private void resetToMain() {
        pageStack.clear();
        hideBattleHud();
        battleDetailView.setVisibility(View.GONE);
        battleDetailView.setText("");
        mainText.setVisibility(View.VISIBLE);
        detailExpanded = false;
        menuPanel.removeAllViews();
        addMainMenu();
        showPanel(menuPanel);
        reloadStatus();
    }

    // ===== 效果/属性 文本化 =====

    /** 格式化效果 */
    private String formatEffects(JsonObject data) {
        // Builds a comma-separated change list. Each effect_cn item uses its value string, or else
        // name plus a signed delta. Example: [{"name":"灵力","delta":5},{"name":"灵石","delta":-3}]
        // gives "灵力 +5，灵石 -3". Items with an empty name or a zero delta add nothing.
        StringBuilder sb = new StringBuilder();
        if (data.has("effect_cn") && data.get("effect_cn").isJsonArray()) {
            JsonArray arr = data.getAsJsonArray("effect_cn");
            for (int i = 0; i < arr.size(); i++) {
                if (!arr.get(i).isJsonObject()) continue;
                JsonObject e = arr.get(i).getAsJsonObject();
                String value = JsonUtils.getStringField(e, "value");
                if (value.isEmpty()) {
                    String attr = JsonUtils.getStringField(e, "name");
                    int delta = JsonUtils.getInt(e, "delta");
                    if (!attr.isEmpty() && delta != 0) {
                        value = attr + " " + (delta > 0 ? "+" : "") + delta;
                    }
                }
                if (!value.isEmpty()) {
                    if (sb.length() > 0) sb.append("，");
                    sb.append(value);
                }
            }
        }
        // 回退：effect 对象（属性键 → 数值）
        if (sb.length() == 0 && data.has("effect") && data.get("effect").isJsonObject()) {
            JsonObject m = data.getAsJsonObject("effect");
            for (Map.Entry<String, JsonElement> en : m.entrySet()) {
                int v;
                try { v = en.getValue().getAsInt(); } catch (Exception ex) { continue; }
                if (v == 0) continue;
                String name = ATTR_LABELS.get(en.getKey());
                if (name == null) name = en.getKey();
                if (sb.length() > 0) sb.append("，");
                sb.append(name).append(" ").append(v > 0 ? "+" : "").append(v);
            }
        }
        return sb.toString();
    }

    /**
     * currentBattleKind is set before the request so fightAction knows to use the arena endpoints.
     * On success pushPanel records the current page, so back from the fight returns to the tier
     * list or menu that launched it.
     */
    private void startArena(int tier) {
        currentBattleKind = "arena";
        enqueueRequest(apiService.xiuxianArenaStart(userToken, jsonWithInt("tier", tier)), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                inBattle = true;
                battleState = data;
                // pushPanel runs before showEventPlain because showPanel, through
                // showBattleDetail, clears the detail view; writing the round text first would
                // lose it.
                pushPanel(battlePanel);
                showEventPlain(data);
                updateBattleHud(data);
            }
        });
    }

    /**
     * A fresh empty JSON object, used as the body of POST calls that take no parameters.
     */
    private JsonObject emptyRequest() {
        return new JsonObject();
    }

    /**
     * Same flow as startArena, with the "beast" kind and an empty body instead of a tier.
     */
    private void startBeast() {
        currentBattleKind = "beast";
        enqueueRequest(apiService.xiuxianBeastStart(userToken, emptyRequest()), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                inBattle = true;
                battleState = data;
                pushPanel(battlePanel);
                showEventPlain(data);
                updateBattleHud(data);
            }
        });
    }

    /** 战斗出招：按当前战斗类型提交到擂台或妖兽战接口。 */
    private void fightAction(int action) {
        // The action code is the button number: 1, 2 or 3. A response without finished=true
        // continues the fight: the round text is appended to the log, and the HUD and battle panel
        // are refreshed.
        JsonObject req = jsonWithInt("action", action);
        enqueueRequest("arena".equals(currentBattleKind) ? apiService.xiuxianArenaAction(userToken, req)
                : apiService.xiuxianBeastAction(userToken, req), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                if (!JsonUtils.getBooleanOrDefault(data, "finished", false)) {
                    inBattle = true;
                    battleState = data;
                    showEventAccessible(data);
                    updateBattleHud(data);
                    battlePanel.setVisibility(View.VISIBLE);
                    return;
                }
                // When the fight ends, local battle state is cleared and the menu is rebuilt
                // before the result is shown, so the menu's statusText restore cannot overwrite
                // it. Only the result values "win" and "lose" play a sound; any other value plays
                // nothing.
                inBattle = false;
                battleState = null;
                hideBattleHud();
                resetToMain();
                String result = JsonUtils.getStringField(data, "text");
                String body = formatEvent(data);
                showMessageText(result + "\n" + body);
                if (soundManager != null) {
                    String r = JsonUtils.getStringField(data, "result");
                    if ("win".equals(r)) {
                        soundManager.playSwipe();
                    } else if ("lose".equals(r)) {
                        soundManager.playStart();
                    }
                }
                reloadStatus();
            }
        });
    }

    /**
     * 格式化事件对象：标题 + 内容 + 文本 + 效果 + 晋升 + 剩余行动点。
     */
    private String formatEvent(JsonObject data) {
        // Joins the non-empty parts in a fixed order, each ending with a newline. Example: title
        // "T", text "X", effects "灵力 +5", action_points 3 gives "T\nX\n变化：灵力 +5\n剩余行动点：3\n". The
        // points line appears whenever the key exists, even when its value is 0.
        StringBuilder sb = new StringBuilder();
        String title = JsonUtils.getStringField(data, "title");
        String content = JsonUtils.getStringField(data, "content");
        String gameText = JsonUtils.getStringField(data, "text");
        if (!title.isEmpty()) {
            sb.append(title).append("\n");
        }
        if (!content.isEmpty()) {
            sb.append(content).append("\n");
        }
        if (!gameText.isEmpty()) {
            sb.append(gameText).append("\n");
        }
        String fx = formatEffects(data);
        if (!fx.isEmpty()) {
            sb.append("变化：").append(fx).append("\n");
        }
        String promote = JsonUtils.getStringField(data, "promote");
        if (!promote.isEmpty()) {
            sb.append(promote).append("\n");
        }
        if (data.has("action_points")) {
            sb.append("剩余行动点：").append(JsonUtils.getInt(data, "action_points")).append("\n");
        }
        return sb.toString();
    }

    /**
     * Example: 15000 gives "1.5万" and 123456789 gives "1.2亿", while 9999 is printed as is.
     * Formatting uses one decimal place and the device's default locale.
     */
    private static String formatSilver(long v) {
        if (v >= 100_000_000L)  return String.format("%.1f亿", v / 1.0e8);
        if (v >= 10_000)       return String.format("%.1f万", v / 1.0e4);
        return String.valueOf(v);
    }

    /** 秘境推进一步；持有破障法宝时带 guard */
    private void secretStep(int choiceIndex) {
        // guard=1 is sent only when the most recent status lists a po_zhang artifact with count
        // above 0; a stale or missing playerStatus means no guard.
        boolean hasPoZhang = hasArtifact("po_zhang");
        JsonObject req = jsonWithInt("choice_index", choiceIndex);
        if (hasPoZhang) {
            req.addProperty("guard", 1);
        }
        enqueueRequest(apiService.xiuxianSecretStep(userToken, req), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                // When the realm ends, the menu is reset before the summary is shown. The step
                // came from the "dyn" list page, and showPanel would otherwise replace mainText
                // with statusText.
                if (JsonUtils.getBooleanOrDefault(data, "finished", false)) {
                    resetToMain();
                    showMessageText(formatEvent(data));
                    reloadStatus();
                    return;
                }
                // 进入下一节点
                showSecretNode(data);
            }
        });
    }

    /**
     * Posts to the same encounter endpoint that fetchEncounter calls with an empty body; here the
     * body carries the chosen option's index, and any response is treated as the final outcome.
     */
    private void chooseEncounterOption(int choiceIndex) {
        enqueueRequest(apiService.xiuxianEncounter(userToken, jsonWithInt("choice_index", choiceIndex)),
                new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                resetToMain();
                showMessageText(formatEvent(data));
                reloadStatus();
            }
        });
    }

    // ===== 格式化/解析文本 =====

    private String formatRankEntry(String rankKey, JsonObject item, int idx) {
        // The three layouts are chosen by rankKey. Sect and sect_war entries use sect fields;
        // every other key is treated as a personal entry.
        if ("sect".equals(rankKey)) {
            return idx + ". " + JsonUtils.getStringField(item, "name")
                + "（" + JsonUtils.getStringField(item, "faction_name") + "）"
                + "　成员 " + JsonUtils.getInt(item, "members")
                + "　总战力 " + JsonUtils.getLong(item, "total_power")
                + "　总贡献 " + JsonUtils.getLong(item, "total_contribution");
        }
        if ("sect_war".equals(rankKey)) {
            return idx + ". " + JsonUtils.getStringField(item, "name")
                + "（" + JsonUtils.getStringField(item, "faction_name") + "）"
                + "　宗门战积分 " + JsonUtils.getLong(item, "sect_war_points");
        }
        String name = JsonUtils.getStringField(item, "username");
        String sect = JsonUtils.getStringField(item, "sect_name");
        String realm = JsonUtils.getStringField(item, "realm_name");
        String role = JsonUtils.getStringField(item, "position_name");
        StringBuilder sb = new StringBuilder();
        sb.append(idx).append(". ");
        if (!name.isEmpty()) sb.append(name);
        StringBuilder tag = new StringBuilder();
        if (!sect.isEmpty()) tag.append(sect);
        if (!realm.isEmpty()) {
            if (tag.length() > 0) tag.append("·");
            tag.append(realm);
        }
        if (!role.isEmpty()) {
            tag.append("（").append(role).append("）");
        }
        if (tag.length() > 0) {
            sb.append("（").append(tag).append("）");
        }
        sb.append("　战力 ").append(JsonUtils.getLong(item, "power"));
        return sb.toString();
    }

    /**
     * Called from renderStatus, so each status response replaces both the flat cost map and the
     * tier table. Both become empty or null when the status lacks them.
     */
    private void applyActionCosts(JsonObject data) {
        actionSilverCosts.clear();
        silverTiers = (data != null && data.has("action_silver_tiers") && data.get("action_silver_tiers").isJsonObject())
                ? data.getAsJsonObject("action_silver_tiers") : null;
        if (data != null && data.has("action_silver") && data.get("action_silver").isJsonObject()) {
            JsonObject obj = data.getAsJsonObject("action_silver");
            for (Map.Entry<String, JsonElement> en : obj.entrySet()) {
                try {
                    actionSilverCosts.put(en.getKey(), en.getValue().getAsLong());
                } catch (Exception ignored) {}
            }
        }
        // 拿到银两档位后重建天劫按钮，显示各策略价格
        if (tribulationPanel != null) {
            showTribulationMenu();
        }
    }

    /**
     * Looks up silverTiers[key][tier].cost and clamps it at zero. Example:
     * {"tribulation":{"2":{"cost":15000}}} with key "tribulation" and tier 2 gives 15000. A
     * missing level, a wrong type or a missing cost throws or returns null, and every such case
     * falls back to 0, which callers show as no price.
     */
    private long actionSilverCost(String key, int tier) {
        if (silverTiers == null) return 0L;
        try {
            JsonObject per = silverTiers.getAsJsonObject(key);
            if (per == null) return 0L;
            JsonObject tb = per.getAsJsonObject(String.valueOf(tier));
            if (tb == null) return 0L;
            return Math.max(0L, tb.get("cost").getAsLong());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Exceptions from ToastUtil are swallowed so that a toast failure does not interrupt the flow
     * that called it.
     */
    private void toastMessage(String msg) {
        try {
            ToastUtil.showToastWithAnnounce(this, msg, false);
        } catch (Exception ignored) {}
    }

    /**
     * 拉取修仙状态：刷新顶部境界/资源并显示状态文本；code=404 时进入门派选择。
     */
    private void fetchStatus() {
        // On success it updates the header, stores the returned text as statusText, with "境界：未知"
        // when the text is empty, and rebuilds the main menu. When suppressStatus is set, the flag
        // is cleared and only the header changes, so a restored battle stays on screen.
        enqueueRequest(apiService.xiuxianStatus(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                renderStatus(data);
                if (suppressStatus) {
                    suppressStatus = false;
                    return;
                }
                String content = JsonUtils.getStringField(data, "text");
                statusText = content.isEmpty() ? "境界：未知" : content;
                showMessageText(statusText);
                resetToMain();
            }
        });
        // An independent second status request reads the raw body. A top-level code of 404 opens
        // sect selection through fetchSects, and failures are ignored. The two responses can
        // arrive in either order.
        apiService.xiuxianStatus(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = resp.body();
                if (body != null && body.has("code") && JsonUtils.getInt(body, "code") == 404) {
                    fetchSects();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) { }
        });
    }

    /**
     * 拉取状态：刷新顶部并显示返回的状态文本。
     */
    private void fetchStatusText() {
        // Unlike fetchStatus, this keeps statusText unchanged, shows the returned text only when
        // it is non-empty, and does not check for code 404. It is used by the status button and
        // after joining a sect.
        enqueueRequest(apiService.xiuxianStatus(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                renderStatus(data);
                if (suppressStatus) {
                    suppressStatus = false;
                    return;
                }
                String text = JsonUtils.getStringField(data, "text");
                if (!text.isEmpty()) {
                    showMessageText(text);
                }
                resetToMain();
            }
        });
    }

    /**
     * The action number is captured per button, so each of the three strategy buttons always posts
     * its own value.
     */
    private void addActionButton(String label, final int action) {
        Button b = createButton(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                fightAction(action);
            }
        });
        battlePanel.addView(b);
    }

    /**
     * Shared factory for every generated button: full width, 6-pixel top and bottom margins, no
     * forced upper case, and a content description equal to the label for screen readers.
     */
    private Button createButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setContentDescription(text);
        b.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 6, 0, 6);
        b.setLayoutParams(lp);
        return b;
    }

    /** 主菜单按钮 */
    private void addButton(String text, View.OnClickListener listener) {
        // Appends to menuPanel only; addMainMenu relies on resetToMain clearing the panel first,
        // or the buttons would double.
        Button b = createButton(text);
        b.setOnClickListener(listener);
        menuPanel.addView(b);
    }

    /**
     * The page being left is pushed, so a single handleBack returns to it. Pushing also happens
     * when target and current page are the same, as when one list opens another.
     */
    private void pushPanel(LinearLayout target) {
        // 记下当前页面名，返回时按名回到该面板
        pageStack.push(currentPage);
        showPanel(target);
    }

    /**
     * Each task button gets its own SectTaskClickListener built with this activity and the task
     * key; the request and result handling live in that listener.
     */
    private void addTaskButton(String label, final String taskKey) {
        Button b = createButton(label);
        b.setOnClickListener(new SectTaskClickListener(this, taskKey));
        taskPanel.addView(b);
    }

    /**
     * Builds a one-field JSON body, such as {"tier":2} or {"choice_index":0}.
     */
    private JsonObject jsonWithInt(String key, int value) {
        JsonObject obj = new JsonObject();
        obj.addProperty(key, value);
        return obj;
    }

    /**
     * Posts the strategy number. The result goes to the main menu first, then lists the
     * tribulation name, rate as a percentage, text, current realm and any promotion line. A result
     * of "success" plays one sound and any other value plays another.
     */
    private void addTribulationButton(String label, final int strategy) {
        Button b = createButton(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                enqueueRequest(apiService.xiuxianTribulation(userToken, jsonWithInt("strategy", strategy)),
                        new ObjectCallback() {
                    @Override
                    public void onResult(JsonObject data) {
                        resetToMain();
                        StringBuilder sb = new StringBuilder();
                        sb.append("天劫：").append(JsonUtils.getStringField(data, "tribulation")).append("\n");
                        sb.append("成功率：").append(JsonUtils.getInt(data, "rate")).append("%\n");
                        sb.append(JsonUtils.getStringField(data, "text")).append("\n");
                        sb.append("当前境界：").append(JsonUtils.getStringField(data, "realm_name")).append("\n");
                        String promote = JsonUtils.getStringField(data, "promote");
                        if (!promote.isEmpty()) {
                            sb.append(promote).append("\n");
                        }
                        showMessageText(sb.toString());
                        if (soundManager != null) {
                            if ("success".equals(JsonUtils.getStringField(data, "result"))) {
                                soundManager.playApplause();
                            } else {
                                soundManager.playCheer();
                            }
                        }
                        reloadStatus();
                    }
                });
            }
        });
        tribulationPanel.addView(b);
    }

    private JsonObject jsonWithString(String key, String value) {
        JsonObject obj = new JsonObject();
        obj.addProperty(key, value);
        return obj;
    }

    /**
     * Null data is ignored, and playerStatus is not replaced. The realm falls back to the numeric
     * realm field, the sect to "散修" and the position to "—". The "/max" part of the action points
     * appears only when action_points_max is above 0, for example "行动点 5/10" versus "行动点 5".
     */
    private void renderStatus(JsonObject data) {
        if (data == null) {
            return;
        }
        playerStatus = data;
        String realm = JsonUtils.getStringField(data, "realm_name");
        if (realm.isEmpty()) {
            realm = String.valueOf(JsonUtils.getInt(data, "realm"));
        }
        int spirit = JsonUtils.getInt(data, "power");
        int ap = JsonUtils.getInt(data, "action_points");
        int apMax = JsonUtils.getInt(data, "action_points_max");
        String sect = JsonUtils.getStringField(data, "sect_name");
        if (sect.isEmpty()) sect = "散修";
        String pos = JsonUtils.getStringField(data, "position_name");
        if (pos.isEmpty()) pos = "—";
        int spiritStone = JsonUtils.getInt(data, "spirit_stone");
        long silver = JsonUtils.getLong(data, "silver");
        setHeader("境界：" + realm + "　灵力 " + spirit + "　行动点 " + ap
                + (apMax > 0 ? "/" + apMax : "") + "　灵石 " + spiritStone
                        + "　银两 " + formatSilver(silver)
                + "　" + sect + "·" + pos);
        // Parsing costs here, on every status render, keeps tier menus and tribulation prices in
        // step with the newest status.
        applyActionCosts(data);
    }

    /**
     * Empty text is ignored so that a partly filled status cannot blank the header.
     */
    private void setHeader(String text) {
        if (headerView != null && text != null && !text.isEmpty()) {
            headerView.setText(text);
            headerView.setContentDescription(text);
        }
    }

    /**
     * Each artifact row requires name and key fields; desc, count and cost are read with the
     * JsonUtils helpers. Labels and buy keys are built in the same order, so tapping row i buys
     * buyKeys[i]. Buying refreshes this list.
     */
    private void fetchArtifacts() {
        enqueueRequest(apiService.xiuxianArtifacts(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                List<String> labels = new ArrayList<>();
                List<String> buyKeys = new ArrayList<>();
                int spiritStone = JsonUtils.getInt(data, "spirit_stone");
                if (data.has("artifacts") && data.get("artifacts").isJsonArray()) {
                    for (JsonElement el : data.getAsJsonArray("artifacts")) {
                        JsonObject it = el.getAsJsonObject();
                        int count = JsonUtils.getInt(it, "count");
                        labels.add(it.get("name").getAsString()
                            + "（持有 " + count + "）"
                            + "　" + JsonUtils.getStringField(it, "desc")
                            + "　购置需 " + JsonUtils.getInt(it, "cost") + " 灵石");
                        buyKeys.add(it.get("key").getAsString());
                    }
                }
                List<Runnable> callbacks = new ArrayList<>();
                for (final String k : buyKeys) {
                    callbacks.add(new Runnable() {
                        @Override public void run() {
                            buyArtifactItem(k);
                        }
                    });
                }
                showListMenu("art", "法宝阁　当前灵石 " + spiritStone + "（点击购置）", labels, callbacks);
            }
        });
    }

    /**
     * Every limit comes from the cached status, not a fresh request. Example: 230 stones at price
     * 50 gives maxByStone 4. With no buy_point_remain key, remain is -1 and the cap is 4, so the 1
     * and 3 presets are offered. With remain 2 the cap is min(4,2)=2, so only the 1 preset is
     * offered.
     */
    private void showExchangeDialog() {
        // 价格与每日剩余上限取自最近一次状态
        int spiritStone = playerStatus == null ? 0 : JsonUtils.getInt(playerStatus, "spirit_stone");
        // A missing or non-positive point_price falls back to 50, so the division below never
        // divides by zero.
        int price = playerStatus == null ? 50 : JsonUtils.getInt(playerStatus, "point_price");
        if (price <= 0) price = 50;
        int remain = (playerStatus != null && playerStatus.has("buy_point_remain"))
                ? JsonUtils.getInt(playerStatus, "buy_point_remain") : -1;
        // A remain of 0 blocks the dialog before any stone check; a negative remain, including the
        // -1 used when the key is absent, imposes no daily cap here.
        if (remain == 0) {
            String msg = "今日灵石兑换行动点已达上限（每日 20 点），明日再来。";
            showMessageText(msg);
            toastMessage(msg);
            return;
        }
        // 按当前价格最多能兑几个
        int maxByStone = spiritStone / price;
        if (maxByStone <= 0) {
            String msg = "灵石不足：兑换 1 点行动点需 " + price + " 灵石，你当前只有 " + spiritStone + " 灵石。灵石可通过打坐、奇遇、秘境等修行获得。";
            showMessageText(msg);
            toastMessage(msg);
            return;
        }
        int maxPerDay = (remain > 0) ? Math.min(maxByStone, remain) : maxByStone;
        List<Integer> countVals = new ArrayList<>();
        List<String> items = new ArrayList<>();
        int[] presets = {1, 3, 5, 10, 20};
        for (int v : presets) {
            if (v <= maxPerDay) {
                countVals.add(v);
                items.add("兑换 " + v + " 点（" + (v * price) + " 灵石）");
            }
        }
        // 没有可用档位时按上限兑换
        if (countVals.isEmpty()) {
            countVals.add(maxPerDay);
            items.add("兑换 " + maxPerDay + " 点（" + (price * maxPerDay) + " 灵石）");
        }
        // "取消" is the last item, at index countVals.size(); onExchangeChosen treats any index at
        // or past that size as cancel.
        items.add("取消");
        new AlertDialog.Builder(this)
            .setTitle("灵石兑换行动点（灵石 " + spiritStone + "，今日还可兑 " + maxPerDay + " 点）")
            .setItems(items.toArray(new String[0]), (d, which) -> onExchangeChosen(countVals, d, which))
            .setOnCancelListener(d -> onExchangeCancel(d))
            .show();
    }

    /**
     * Same numbers as the HUD line, with "对手气血" in place of "对手". This version is embedded in the
     * round text that mainText and the detail view show and announce.
     */
    private String formatBattleStatus(JsonObject st) {
        int php = JsonUtils.getInt(st, "player_hp");
        int pmax = JsonUtils.getInt(st, "player_max_hp");
        int ehp = JsonUtils.getInt(st, "enemy_hp");
        int emax = JsonUtils.getInt(st, "enemy_max_hp");
        int r = JsonUtils.getIntOrDefault(st, "round", 1);
        return "我方气血 " + php + "/" + pmax
                + "　对手气血 " + ehp + "/" + emax
                + "　第 " + r + " 回合";
    }

    /**
     * Appends the action prompt to the server's round text; an empty text yields just a newline
     * before the prompt.
     */
    private String formatEventPrompt(JsonObject data) {
        return JsonUtils.getStringField(data, "text") + "\n请选择你的行动：";
    }

    /** 追加本回合播报到主显示，详情区只放本回合。 */
    private void showEventAccessible(JsonObject data) {
        // Used for rounds after the first: the round text is appended to mainText, so the expanded
        // view keeps the whole fight, while the detail view holds only this round. The
        // announcement comes from whichever view is currently visible.
        String text = formatEventPrompt(data) + "\n" + formatBattleStatus(data);
        String current = mainText.getText().toString();
        String merged = current + "\n" + text;
        mainText.setText(merged);
        mainText.setContentDescription(merged);
        battleDetailView.setText(text);
        battleDetailView.setContentDescription(text);
        if (detailExpanded) {
            mainText.announceForAccessibility(text);
        } else {
            battleDetailView.announceForAccessibility(text);
        }
    }

    /**
     * Always starts at page 1; paging and re-opening after claims go through openMailPage
     * directly.
     */
    private void openMail() {
        openMailPage(1);
    }

    /** 只显示本回合播报。 */
    private void showEventPlain(JsonObject data) {
        // Used when a fight starts, so mainText is replaced rather than appended and the new
        // fight's log does not continue the previous one.
        String text = formatEventPrompt(data) + "\n" + formatBattleStatus(data);
        mainText.setText(text);
        mainText.setContentDescription(text);
        battleDetailView.setText(text);
        battleDetailView.setContentDescription(text);
        if (detailExpanded) {
            mainText.announceForAccessibility(text);
        } else {
            battleDetailView.announceForAccessibility(text);
        }
    }

    /** 显示一页邮件，当前页号记在 mailPage，领取后按原页重开。 */
    private void openMailPage(int page) {
        // Page numbers below 1 are raised to 1 and requested with page size 50. The response's own
        // page and page_size drive the display. Example: total 120 with page_size 50 gives
        // (120+49)/50 = 3 pages, and total 0 gives 0, raised to 1.
        if (page < 1) page = 1;
        mailPage = page;
        enqueueRequest(apiService.xiuxianMail(userToken, page, 50), new ObjectCallback() {
            @Override public void onResult(JsonObject data) {
                List<String> labels = new ArrayList<>();
                List<Integer> mailIds = new ArrayList<>();
                int unread = JsonUtils.getInt(data, "unread");
                int total = JsonUtils.getInt(data, "total");
                int curPage = JsonUtils.getInt(data, "page");
                int pageSize = JsonUtils.getInt(data, "page_size");
                if (curPage < 1) curPage = 1;
                if (pageSize < 1) pageSize = 50;
                int totalPages = pageSize > 0 ? ((total + pageSize - 1) / pageSize) : 1;
                if (totalPages < 1) totalPages = 1;
                if (data.has("list") && data.get("list").isJsonArray()) {
                    for (JsonElement el : data.getAsJsonArray("list")) {
                        if (!el.isJsonObject()) continue;
                        JsonObject e = el.getAsJsonObject();
                        String title = JsonUtils.getStringField(e, "title");
                        int claimed = JsonUtils.getInt(e, "claimed");
                        labels.add(title + (claimed == 1 ? "（已领取）" : "（未领取）"));
                        mailIds.add(JsonUtils.getInt(e, "id"));
                    }
                }
                List<Runnable> callbacks = new ArrayList<>();
                for (final int mid : mailIds) {
                    callbacks.add(new Runnable() { @Override public void run() { collectMail(mid); } });
                }
                // Rows are inserted at index 0 in the same order for labels and callbacks, keeping
                // both lists aligned. The final order is: previous page, claim all, the mails,
                // then next page. "Claim all" appears only when unread is above 0 and calls
                // collectMail(-1).
                if (unread > 0) {
                    labels.add(0, "一键领取全部（" + unread + "封）");
                    callbacks.add(0, new Runnable() { @Override public void run() { collectMail(-1); } });
                }
                // 翻页：上一页/下一页
                if (curPage > 1) {
                    final int prevPage = curPage - 1;
                    labels.add(0, "← 上一页（第 " + curPage + "/" + totalPages + " 页）");
                    callbacks.add(0, new Runnable() { @Override public void run() { openMailPage(prevPage); } });
                }
                if (curPage < totalPages) {
                    final int nextPage = curPage + 1;
                    labels.add("下一页 →（第 " + curPage + "/" + totalPages + " 页）");
                    callbacks.add(new Runnable() { @Override public void run() { openMailPage(nextPage); } });
                }
                String header = "离线收益邮箱　未读 " + unread + " 封　（第 " + curPage + "/" + totalPages + " 页，共 " + total + " 封）";
                // An empty list still opens the list menu, so the user sees the header and the
                // back button after the message.
                if (labels.isEmpty()) {
                    showMessageText("邮箱空空如也。离线收益会在你离线期间累积，常回来看看～");
                    toastMessage("邮箱暂无邮件");
                }
                showListMenu("mail", header, labels, callbacks);
            }
        });
    }

    /** 领取邮件；mailId <= 0 时全部领取。 */
    private void collectMail(int mailId) {
        // A positive id claims that mail; 0 or a negative id sends all=true. The result lists the
        // claimed count and any effects, then reloads status and reopens the page stored in
        // mailPage.
        JsonObject body = new JsonObject();
        if (mailId > 0) {
            body.addProperty("id", mailId);
        } else {
            body.addProperty("all", Boolean.TRUE);
        }
        enqueueRequest(apiService.xiuxianMailCollect(userToken, body), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                String ef = formatEffects(data);
                String msg = "领取 " + JsonUtils.getInt(data, "count") + " 封";
                if (!ef.isEmpty()) {
                    msg += "，获得：" + ef;
                }
                showMessageText(msg);
                toastMessage(msg);
                reloadStatus();
                openMailPage(mailPage);
            }
        });
    }

    /**
     * The daily limit defaults to 5 and remaining to the limit when the server omits them. Items
     * without afford=true are still listed and clickable, marked "（银两不足）", so the server decides
     * whether the purchase goes through.
     */
    private void fetchLingyu() {
        enqueueRequest(apiService.xiuxianLingyu(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                List<String> labels = new ArrayList<>();
                List<String> itemKeys = new ArrayList<>();
                long silver = JsonUtils.getLong(data, "silver");
                int limit = JsonUtils.getIntOrDefault(data, "limit", 5);
                int remain = JsonUtils.getIntOrDefault(data, "remain", limit);
                if (data.has("items") && data.get("items").isJsonArray()) {
                    for (JsonElement el : data.getAsJsonArray("items")) {
                        JsonObject it = el.getAsJsonObject();
                        long itemSilver = JsonUtils.getLong(it, "silver");
                        String lab = JsonUtils.getStringField(it, "name") + "　"
                            + JsonUtils.getStringField(it, "desc") + "　"
                            + formatSilver(itemSilver) + " 银两";
                        if (!JsonUtils.getBooleanOrDefault(it, "afford", false)) {
                            lab += "（银两不足）";
                        }
                        labels.add(lab);
                        itemKeys.add(it.get("key").getAsString());
                    }
                }
                List<Runnable> callbacks = new ArrayList<>();
                for (final String k : itemKeys) {
                    callbacks.add(new Runnable() {
                        @Override public void run() {
                            buyLingyu(k);
                        }
                    });
                }
                String header = "灵玉阁　你的银两 " + formatSilver(silver)
                        + "　今日还可购 " + remain + "/" + limit + " 件（点击购置）";
                // The list opens even when the daily quota is used up; the message and toast only
                // explain why purchases will fail.
                if (remain <= 0) {
                    showMessageText("灵玉阁今日限购已用完，明日再来。银两不会白白浪费，明天仍可继续购物。");
                    toastMessage("灵玉阁今日已购满");
                }
                showListMenu("lingyu", header, labels, callbacks);
            }
        });
    }

    /**
     * The result is shown before resetToMain. Meditation starts from the main menu, so currentPage
     * is already "menu" and showPanel does not replace the text with statusText.
     */
    private void meditate() {
        enqueueRequest(apiService.xiuxianMeditate(userToken, emptyRequest()), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                showMessageText(formatEvent(data));
                if (soundManager != null) {
                    soundManager.playWhoosh();
                }
                resetToMain();
                reloadStatus();
            }
        });
    }

    /**
     * Every message path goes through here: the text is set, copied into the content description
     * and announced for screen readers, then passed to onMessageShown.
     */
    private void showMessageText(String message) {
        mainText.setText(message);
        mainText.setContentDescription(message);
        mainText.announceForAccessibility(message);
        onMessageShown(message);
    }

    /**
     * Starts or resumes the secret realm with an empty body. A response marked finished is shown
     * as a final event; otherwise its node choices open as a list.
     */
    private void fetchSecret() {
        enqueueRequest(apiService.xiuxianSecret(userToken, emptyRequest()), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                if (JsonUtils.getBooleanOrDefault(data, "finished", false)) {
                    showMessageText(formatEvent(data));
                    resetToMain();
                    reloadStatus();
                    return;
                }
                showSecretNode(data);
            }
        });
    }

    /**
     * 切换主内容区面板，并记下当前页面名。
     */
    private void showPanel(LinearLayout target) {
        // Hides every panel and the battle footer, then maps the target view to its page name. An
        // unknown or null target leaves currentPage unchanged and everything hidden. previous is
        // kept because the statusText restore below depends on where the user came from.
        String previous = currentPage;
        sectPanel.setVisibility(View.GONE);
        menuPanel.setVisibility(View.GONE);
        taskPanel.setVisibility(View.GONE);
        battlePanel.setVisibility(View.GONE);
        tribulationPanel.setVisibility(View.GONE);
        dynPanel.setVisibility(View.GONE);
        battleFooter.setVisibility(View.GONE);

        if (target == sectPanel) currentPage = "sect";
        else if (target == menuPanel) currentPage = "menu";
        else if (target == taskPanel) currentPage = "task";
        else if (target == battlePanel) currentPage = "battle";
        else if (target == tribulationPanel) currentPage = "trib";
        else if (target == dynPanel) currentPage = "dyn";

        if (target != null) {
            target.setVisibility(View.VISIBLE);
            // 焦点跟随当前面板，便于读屏播报
            target.requestFocus();
            // The battle panel takes a separate path: the footer appears and showBattleDetail puts
            // mainText and the detail view into collapsed mode, so the non-battle branch below,
            // which clears the detail view, is skipped.
            if (target == battlePanel) {
                battleFooter.setVisibility(View.VISIBLE);
                showBattleDetail();
                return;
            }
            mainText.setVisibility(View.VISIBLE);
            battleDetailView.setVisibility(View.GONE);
            battleDetailView.setText("");
            // Coming back to the menu from a task, battle, tribulation or list page restores the
            // cached status text. Arriving from the menu itself or from sect selection keeps
            // whatever mainText already shows.
            if (target == menuPanel && !"menu".equals(previous) && !"sect".equals(previous)) {
                mainText.setText(statusText);
                mainText.setContentDescription(statusText);
            }
        }
    }

    /**
     * The exit button clears local battle state and returns to the menu without sending any action
     * to the server; the only network call is the status reload inside resetToMain.
     */
    private void addBattleButtons() {
        addActionButton("1 功法强攻", 1);
        addActionButton("2 固守防御", 2);
        addActionButton("3 灵巧闪避", 3);
        Button exit = createButton("退出战斗（返回主菜单）");
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inBattle = false;
                battleState = null;
                currentBattleKind = "";
                resetToMain();
            }
        });
        battlePanel.addView(exit);
    }

    /**
     * 拉取榜单；subBoard 非空时请求对应子榜（1 为圣人榜）。
     */
    private void showRank(final String rankKey, final Integer subBoard) {
        // subBoard is passed through as a sub-board selector; a null value requests the plain
        // board.
        enqueueRequest(apiService.xiuxianRank(userToken, rankKey, subBoard), new ObjectCallback() {
            // Rows that are not objects are skipped without using up a number, so the displayed
            // positions stay consecutive. The whole board goes to mainText, while the list menu
            // only holds a way back to board selection.
            @Override
            public void onResult(JsonObject data) {
                int count = JsonUtils.getInt(data, "count");
                StringBuilder sb = new StringBuilder();
                // Only a subBoard value of exactly 1 gives the 圣人榜 title.
                sb.append(rankTitle(rankKey, subBoard != null && subBoard == 1))
                    .append("（共 ").append(count).append(" 名）\n");
                if (data.has("rank") && data.get("rank").isJsonArray()) {
                    int idx = 1;
                    for (JsonElement el : data.getAsJsonArray("rank")) {
                        if (!el.isJsonObject()) {
                            continue;
                        }
                        sb.append(formatRankEntry(rankKey, el.getAsJsonObject(), idx)).append("\n");
                        idx++;
                    }
                }
                showMessageText(sb.toString());
                List<String> labels = new ArrayList<>();
                List<Runnable> callbacks = new ArrayList<>();
                labels.add("返回榜单选择");
                callbacks.add(new Runnable() { @Override public void run() { showRankMenu(); } });
                // The list key gets an "_s" suffix for any sub-board value, but the title says 圣人榜
                // only when the value is exactly 1.
                showListMenu("rank_" + rankKey + (subBoard != null ? "_s" : ""), rankTitle(rankKey, subBoard != null && subBoard == 1), labels, callbacks);
            }
        });
    }

    /**
     * Labels and callbacks are added in pairs. The sage board is requested as the realm board with
     * sub-board 1.
     */
    private void showRankMenu() {
        List<String> labels = new ArrayList<>();
        List<Runnable> callbacks = new ArrayList<>();
        labels.add("个人榜（按战力 / 境界 / 贡献 …）");
        callbacks.add(new Runnable() { @Override public void run() { showPersonalRank(); } });
        labels.add("门派风云榜");
        callbacks.add(new Runnable() { @Override public void run() { showRank("sect", null); } });
        labels.add("宗门战榜");
        callbacks.add(new Runnable() { @Override public void run() { showRank("sect_war", null); } });
        labels.add("圣人榜（已飞升）");
        callbacks.add(new Runnable() { @Override public void run() { showRank("realm", 1); } });
        showListMenu("rank_menu", "仙魔榜 · 选择榜单", labels, callbacks);
    }

    /**
     * Called from onCreate and from every resetToMain, always after menuPanel is emptied. Each
     * button only starts a request or opens a panel; the world map opens XiuxianWorldActivity as a
     * separate screen.
     */
    private void addMainMenu() {
        addButton("打坐修炼", new View.OnClickListener() {
            @Override public void onClick(View v) {
                meditate();
            }
        });
        addButton("门派专属任务", new View.OnClickListener() {
            @Override public void onClick(View v) {
                pushPanel(taskPanel);
            }
        });
        addButton("山野历练妖兽战", new View.OnClickListener() {
            @Override public void onClick(View v) {
                startBeast();
            }
        });
        addButton("宗门擂台决斗", new View.OnClickListener() {
            @Override public void onClick(View v) {
                showTierMenu("arena", new IntCallback() {
                    @Override public void onResult(int tier) {
                        startArena(tier);
                    }
                });
            }
        });
        addButton("全仙魔门派大比", new View.OnClickListener() {
            @Override public void onClick(View v) {
                startTournament();
            }
        });
        addButton("上古秘境试炼", new View.OnClickListener() {
            @Override public void onClick(View v) {
                fetchSecret();
            }
        });
        addButton("大世界随机奇遇", new View.OnClickListener() {
            @Override public void onClick(View v) {
                fetchEncounter();
            }
        });
        addButton("天劫渡劫突破", new View.OnClickListener() {
            @Override public void onClick(View v) {
                pushPanel(tribulationPanel);
            }
        });
        addButton("双修结缘", new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDualMenu();
            }
        });
        addButton("每日签到（连续领奖）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                showSignin();
            }
        });
        addButton("离线收益邮箱", new View.OnClickListener() {
            @Override public void onClick(View v) {
                openMail();
            }
        });
        addButton("修仙图鉴收集", new View.OnClickListener() {
            @Override public void onClick(View v) {
                fetchCodex();
            }
        });
        addButton("赛季·周榜·宗门战", new View.OnClickListener() {
            @Override public void onClick(View v) {
                showSeason();
            }
        });
        addButton("查看境界地位势力", new View.OnClickListener() {
            @Override public void onClick(View v) {
                fetchStatusText();
            }
        });
        addButton("灵玉阁（银两购物）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                fetchLingyu();
            }
        });
        addButton("功法阁（灵石修习）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                showTechniques();
            }
        });
        addButton("法宝阁（灵石购置）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                fetchArtifacts();
            }
        });
        addButton("灵石拍卖行", new View.OnClickListener() {
            @Override public void onClick(View v) {
                fetchAuctionList();
            }
        });
        addButton("灵石兑换行动点", new View.OnClickListener() {
            @Override public void onClick(View v) {
                showExchangeDialog();
            }
        });
        addButton("仙魔榜（个人/门派/宗门战）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                showRankMenu();
            }
        });
        addButton("我的门派特色", new View.OnClickListener() {
            @Override public void onClick(View v) {
                showMySect();
            }
        });
        addButton("共享大地图（采集·斗法）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(XiuxianActivity.this, XiuxianWorldActivity.class));
            }
        });
        addButton("退出仙魔大世界", new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmExitDialog();
            }
        });
    }

    /**
     * Same wording as the exit dialog in handleBack. "继续修炼" passes a null listener, so that button
     * only closes the dialog.
     */
    private void confirmExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle("退出仙魔大世界")
                .setMessage("确定要离开修仙界面吗？修为与进度都会保留。")
                .setPositiveButton("确定退出", (d, w) -> finishActivity(d, w))
                .setNegativeButton("继续修炼", null)
                .show();
    }

    /** 根据最近一次状态判断是否持有指定法宝。 */
    private boolean hasArtifact(String key) {
        // Reads the artifacts array from the last status, not from the artifact shop response. It
        // returns true only for an entry whose key matches and whose count is above 0.
        if (playerStatus == null) return false;
        if (playerStatus.has("artifacts") && playerStatus.get("artifacts").isJsonArray()) {
            for (JsonElement el : playerStatus.getAsJsonArray("artifacts")) {
                JsonObject it = el.getAsJsonObject();
                if (key.equals(JsonUtils.getStringField(it, "key"))
                        && JsonUtils.getInt(it, "count") > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Listing rows are added first and counted. The "sell" row is appended last, so it is present
     * even when there are no listings, and count stays 0 for the header.
     */
    private void fetchAuctionList() {
        enqueueRequest(apiService.xiuxianAuctionList(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                List<String> labels = new ArrayList<>();
                List<Runnable> callbacks = new ArrayList<>();
                int count = 0;
                if (data.has("list") && data.get("list").isJsonArray()) {
                    for (JsonElement el : data.getAsJsonArray("list")) {
                        if (!el.isJsonObject()) {
                            continue;
                        }
                        final JsonObject item = el.getAsJsonObject();
                        String lab = "挂单#" + JsonUtils.getInt(item, "id")
                                + (JsonUtils.getBooleanOrDefault(item, "mine", false) ? "（我的）" : "") + "："
                                + JsonUtils.getInt(item, "qty") + " 灵石";
                        int buyout = JsonUtils.getInt(item, "buyout");
                        if (buyout > 0) {
                            lab += "　一口价 " + buyout;
                        }
                        labels.add(lab + "　当前最高 " + JsonUtils.getInt(item, "highest_bid"));
                        callbacks.add(new Runnable() {
                            @Override public void run() {
                                showAuctionDetail(item);
                            }
                        });
                        count++;
                    }
                }
                labels.add("我要挂单出售灵石");
                callbacks.add(new Runnable() {
                    @Override public void run() {
                        createAuction();
                    }
                });
                String header = "灵石拍卖行（点击挂单可出价/一口价）"
                        + (count > 0 ? "（在售 " + count + " 单）" : "（暂无挂单）");
                showListMenu("auction", header, labels, callbacks);
            }
        });
    }

    /** 拍卖行 - 挂单详情：出价 / 一口价 / 返回。 */
    private void showAuctionDetail(JsonObject item) {
        // The detail menu is built from the listing snapshot taken when the list was fetched, so
        // the minimum bid uses that highest_bid value. Listings marked mine show a message and
        // reload the list instead.
        final int auctionId = JsonUtils.getInt(item, "id");
        int buyout = JsonUtils.getInt(item, "buyout");
        final int highestBid = JsonUtils.getInt(item, "highest_bid");
        if (JsonUtils.getBooleanOrDefault(item, "mine", false)) {
            showMessageText("这是你自己挂的单，等待买家出价即可，成交后自动结算。");
            toastMessage("这是你自己的挂单");
            fetchAuctionList();
            return;
        }
        List<String> labels = new ArrayList<>();
        List<Runnable> callbacks = new ArrayList<>();
        labels.add("出价（需高于当前最高 " + highestBid + "）");
        callbacks.add(new Runnable() { @Override public void run() { bidOnAuction(auctionId, highestBid); } });
        if (buyout > 0) {
            labels.add("一口价 " + buyout + " 灵石直购");
            callbacks.add(new Runnable() { @Override public void run() { buyoutAuction(auctionId); } });
        }
        labels.add("返回拍卖行");
        callbacks.add(new Runnable() { @Override public void run() { fetchAuctionList(); } });
        showListMenu("auction_detail", "挂单#" + auctionId, labels, callbacks);
    }

    /** 拍卖行 - 出价，需高于当前最高价。 */
    private void bidOnAuction(final int auctionId, final int highestBid) {
        // The input starts at highest_bid+1. Example: with a highest bid of 1200 the field shows
        // 1201, and 1200 is rejected on the device before any request. Text that is not a number
        // only produces a toast.
        promptInputDialog("出价", "灵石数（需≥" + (highestBid + 1) + "）", String.valueOf(highestBid + 1),
                new StringCallback() {
                    @Override public void onResult(String bidStr) {
                        int bid = 0;
                        try { bid = Integer.parseInt(bidStr); } catch (Exception e) { toastMessage("请输入数字"); return; }
                        if (bid < highestBid + 1) { toastMessage("出价需≥" + (highestBid + 1)); return; }
                        JsonObject body = new JsonObject();
                        body.addProperty("auction_id", auctionId);
                        body.addProperty("bid", bid);
                        enqueueRequest(apiService.xiuxianAuctionBid(userToken, body), new ObjectCallback() {
                            @Override public void onResult(JsonObject data) {
                                showMessageText("出价成功，当前最高 " + JsonUtils.getInt(data, "highest_bid"));
                                toastMessage("出价成功");
                                fetchAuctionList();
                            }
                        });
                    }
                });
    }

    /** 拍卖行 - 挂单出售灵石：依次输入数量、起拍价、一口价。 */
    private void createAuction() {
        // The stone count comes from the cached status and caps the quantity; 0 or less stops at
        // once. Three dialogs follow in order, quantity, starting price and buyout, and each one
        // opens only after the previous value parses.
        int spiritStone = playerStatus == null ? 0 : JsonUtils.getInt(playerStatus, "spirit_stone");
        if (spiritStone <= 0) {
            showMessageText("你没有灵石可挂单");
            toastMessage("灵石不足");
            return;
        }
        final int maxQty = spiritStone;
        promptInputDialog("挂单出售灵石", "出售数量（你的灵石 " + spiritStone + "）", "1000", new StringCallback() {
            @Override public void onResult(String qtyStr) {
                int qty;
                try { qty = Integer.parseInt(qtyStr); } catch (Exception e) { toastMessage("请输入数字"); return; }
                // The quantity must be 1 to maxQty. Example: with 500 stones, 600 or 0 ends with
                // "数量无效"; the nested dialogs end with a return so that message is not shown.
                if (qty > 0 && qty <= maxQty) {
                    promptInputDialog("起拍价", "灵石（最低 1000）", "1000", new StringCallback() {
                        @Override public void onResult(String minStr) {
                            int minBid;
                            try { minBid = Integer.parseInt(minStr); } catch (Exception e) { toastMessage("请输入数字"); return; }
                            promptInputDialog("一口价（0=不设置）", "灵石，0 表示不要一口价", "0", new StringCallback() {
                                @Override public void onResult(String buyoutStr) {
                                    int buyout = 0;
                                    // A buyout that does not parse is sent as 0, which the prompt
                                    // describes as no buyout.
                                    try { buyout = Integer.parseInt(buyoutStr); } catch (Exception ignored) {}
                                    JsonObject body = new JsonObject();
                                    body.addProperty("item_type", "stone");
                                    body.addProperty("qty", qty);
                                    body.addProperty("min_bid", minBid);
                                    body.addProperty("buyout", buyout);
                                    enqueueRequest(apiService.xiuxianAuctionCreate(userToken, body), new ObjectCallback() {
                                        @Override public void onResult(JsonObject data) {
                                            showMessageText(JsonUtils.getStringField(data, "message"));
                                            toastMessage("已挂单");
                                            reloadStatus();
                                            fetchAuctionList();
                                        }
                                    });
                                }
                            });
                        }
                    });
                    return;
                }
                showMessageText("数量无效或超出你的灵石");
                toastMessage("数量无效");
            }
        });
    }

    /** 通用输入弹框：确定时把非空输入交给 onResult。 */
    private void promptInputDialog(String title, String hint, String initial, final StringCallback onResult) {
        // The value is trimmed before the check, so blank input closes the dialog without calling
        // onResult. Cancel goes through cancelInput, which returns to the main menu.
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setMaxLines(1);
        if (initial != null && !initial.isEmpty()) {
            input.setText(initial);
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("确定", (d, w) -> {
                    String v = input.getText().toString().trim();
                    if (!v.isEmpty()) {
                        onResult.onResult(v);
                    }
                })
                .setNegativeButton("取消", (d, w) -> cancelInput())
                .show();
    }

    /** 拍卖行 - 一口价直购。 */
    private void buyoutAuction(final int auctionId) {
        // The message shows the server's text and the paid amount; status is reloaded so the
        // header stone count follows the purchase.
        JsonObject body = new JsonObject();
        body.addProperty("auction_id", auctionId);
        enqueueRequest(apiService.xiuxianAuctionBuyout(userToken, body), new ObjectCallback() {
            @Override public void onResult(JsonObject data) {
                showMessageText(JsonUtils.getStringField(data, "message")
                        + "，已付 " + JsonUtils.getInt(data, "paid") + " 灵石");
                toastMessage("一口价购得");
                reloadStatus();
                fetchAuctionList();
            }
        });
    }

    /**
     * A true sageBoard wins over any key. Keys not listed fall back to the generic "仙魔榜".
     */
    private String rankTitle(String key, boolean sageBoard) {
        if (sageBoard) return "圣人榜（已飞升）";
        switch (key) {
            case "power":
                return "个人战力榜";
            case "realm":
                return "个人境界榜";
            case "sect":
                return "门派风云榜";
            case "sect_war":
                return "宗门战榜";
            case "contribution":
                return "个人贡献榜";
            case "world_repute":
                return "个人世界声望榜";
            case "sect_repute":
                return "个人宗门声望榜";
            default:
                return "仙魔榜";
        }
    }

    /**
     * Clears and rebuilds the panel with strategies 1 to 3. Each label gets a silver price suffix
     * from the "tribulation" tier with the same number, and only when that price is above 0.
     * Called from onCreate and from every applyActionCosts.
     */
    private void showTribulationMenu() {
        tribulationPanel.removeAllViews();
        String[] labels = {
            "1 硬扛天劫，霸道突破",
            "2 丹药护体，稳扎稳打",
            "3 静心悟道，化解天罚"
        };
        for (int i = 0; i < 3; i++) {
            int idx = i + 1;
            long tierCost = actionSilverCost("tribulation", idx);
            String label = labels[i];
            if (tierCost > 0) {
                label += "（" + formatSilver(tierCost) + "银两）";
            }
            addTribulationButton(label, idx);
        }
        Button back = createButton("返回主菜单");
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                resetToMain();
            }
        });
        tribulationPanel.addView(back);
    }

    /** 选择档位（1~9 档，价格来自 action_silver_tiers）；无档位信息时直接按 1 档。 */
    private void showTierMenu(String actionKey, final IntCallback callback) {
        // Tiers 1 to 9 are probed by string key, and absent tiers are skipped. A tier with no cost
        // shows "免费", and a missing name becomes "第N档". The tiers list records the real tier
        // numbers, so a table holding only tiers 2 and 5 maps button 0 to tier 2.
        List<String> labels = new ArrayList<>();
        List<Integer> tiers = new ArrayList<>();
        if (silverTiers != null && silverTiers.has(actionKey) && silverTiers.get(actionKey).isJsonObject()) {
            JsonObject per = silverTiers.getAsJsonObject(actionKey);
            for (int i = 1; i <= 9; i++) {
                JsonObject tb = per.getAsJsonObject(String.valueOf(i));
                if (tb != null) {
                    String name = tb.has("name") ? tb.get("name").getAsString() : "第" + i + "档";
                    String desc = tb.has("desc") ? tb.get("desc").getAsString() : "";
                    long cost = tb.has("cost") ? tb.get("cost").getAsLong() : 0L;
                    String price = cost > 0L ? formatSilver(cost) + "银两" : "免费";
                    labels.add(name + "　" + price + (desc.isEmpty() ? "" : "（" + desc + "）"));
                    tiers.add(i);
                }
            }
        }
        // With no tier data for this action, the callback runs at once with tier 1 and no menu is
        // shown.
        if (labels.isEmpty()) {
            callback.onResult(1);
            return;
        }
        List<Runnable> callbacks = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            final int tier = tiers.get(i);
            callbacks.add(new Runnable() {
                @Override public void run() {
                    callback.onResult(tier);
                }
            });
        }
        showListMenu("tier", "请选择档位（价格随境界变化）", labels, callbacks);
    }

    /**
     * The message is content, or else the formatted event, or else "兑换完成。" when both are blank.
     * The exchange dialog opens over the main menu, so resetToMain after the message does not
     * replace it.
     */
    private void buyPoints(int count) {
        enqueueRequest(apiService.xiuxianBuyPoints(userToken, jsonWithInt("count", count)),
                new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                String text = JsonUtils.getStringField(data, "content");
                if (text.isEmpty()) {
                    text = formatEvent(data);
                }
                if (text.trim().isEmpty()) {
                    text = "兑换完成。";
                }
                showMessageText(text);
                toastMessage(text);
                resetToMain();
                reloadStatus();
            }
        });
    }

    /**
     * Updates only the header, playerStatus and tier prices. It reads the data object directly
     * from the raw body without the success check used by enqueueRequest, and network failures are
     * silent.
     */
    private void reloadStatus() {
        apiService.xiuxianStatus(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = resp.body();
                if (body != null && body.has("data") && body.get("data").isJsonObject()) {
                    renderStatus(body.getAsJsonObject("data"));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Sends an empty body that claims every pending codex reward, then reloads status and reopens
     * the codex, so the claim button disappears once nothing is left to claim.
     */
    private void claimCodexAll() {
        enqueueRequest(apiService.xiuxianCodexClaim(userToken, emptyRequest()), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                String ef = formatEffects(data);
                int count = JsonUtils.getInt(data, "count");
                String msg = "领取 " + count + " 项图鉴奖励";
                if (!ef.isEmpty()) {
                    msg += "，获得：" + ef;
                }
                showMessageText(msg);
                toastMessage(msg);
                reloadStatus();
                fetchCodex();
            }
        });
    }

    /**
     * 显示列表菜单：可选标题 + 各项按钮 + "返回主菜单"。
     */
    private void showListMenu(String listKey, String promptText, List<String> labels, List<Runnable> callbacks) {
        // labels drives the loop, so callbacks needs at least as many entries, in the same order.
        // A "返回主菜单" button is always added last, so an empty label list still leaves a way out.
        // The prompt header is a plain TextView and is omitted when empty.
        currentListKey = listKey;
        dynPanel.removeAllViews();
        if (promptText != null && !promptText.isEmpty()) {
            TextView header = new TextView(this);
            header.setText(promptText);
            header.setTextSize(16);
            header.setPadding(0, 4, 0, 8);
            dynPanel.addView(header);
        }
        for (int i = 0; i < labels.size(); i++) {
            Button b = createButton(labels.get(i));
            final int index = i;
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    callbacks.get(index).run();
                }
            });
            dynPanel.addView(b);
        }
        Button back = createButton("返回主菜单");
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                resetToMain();
            }
        });
        dynPanel.addView(back);
        // Pushing here means handleBack returns to whatever page opened the list. Chained lists
        // stack up one "dyn" entry per list.
        pushPanel(dynPanel);
    }

    /**
     * Empty hook run after every message shown through showMessageText.
     */
    private void onMessageShown(String text) {}

    /**
     * Shows streak, cycle (default 7) and each reward day. A day missing its reward object reads
     * from an empty one. The claim button is offered only when today_signed is false; otherwise
     * the list holds only the back button.
     */
    private void showSignin() {
        enqueueRequest(apiService.xiuxianSignin(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                int cycle = JsonUtils.getIntOrDefault(data, "cycle", 7);
                int streak = JsonUtils.getIntOrDefault(data, "streak", 0);
                boolean todaySigned = JsonUtils.getBooleanOrDefault(data, "today_signed", false);
                StringBuilder sb = new StringBuilder();
                sb.append("连续签到 ").append(streak).append(" 天（周期 ").append(cycle).append(" 天）")
                    .append(todaySigned ? "　今日已签" : "　今日未签")
                    .append("\n奖励梯度：");
                if (data.has("rewards") && data.get("rewards").isJsonArray()) {
                    for (JsonElement el : data.getAsJsonArray("rewards")) {
                        if (!el.isJsonObject()) {
                            continue;
                        }
                        JsonObject item = el.getAsJsonObject();
                        JsonObject rw = item.has("reward") ? item.getAsJsonObject("reward") : new JsonObject();
                        String line = "第" + JsonUtils.getInt(item, "day") + "天：灵力+"
                            + JsonUtils.getInt(rw, "power") + " 灵石+"
                            + JsonUtils.getInt(rw, "spirit_stone");
                        if (JsonUtils.getBooleanOrDefault(item, "bonus", false)) {
                            line += "（循环大奖）";
                        }
                        sb.append("\n").append(line);
                    }
                }
                showMessageText(sb.toString());
                List<String> labels = new ArrayList<>();
                List<Runnable> callbacks = new ArrayList<>();
                if (!todaySigned) {
                    labels.add("立即签到领奖");
                    callbacks.add(new Runnable() { @Override public void run() { claimSignin(); } });
                }
                showListMenu("signin", "每日签到", labels, callbacks);
            }
        });
    }

    /**
     * After claiming, status is reloaded and the sign-in screen is fetched again, so the claim
     * button disappears.
     */
    private void claimSignin() {
        enqueueRequest(apiService.xiuxianSigninClaim(userToken, emptyRequest()), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                String ef = formatEffects(data);
                String msg = !ef.isEmpty() ? "签到成功，获得：" + ef : "签到成功";
                showMessageText(msg);
                toastMessage("签到成功");
                reloadStatus();
                showSignin();
            }
        });
    }

    /**
     * A next_cost of 0 or less marks a technique as maxed, but the row stays clickable and the
     * server decides the outcome. Rows need name and key fields, and row i learns techKeys[i].
     */
    private void showTechniques() {
        enqueueRequest(apiService.xiuxianTechniques(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                List<String> labels = new ArrayList<>();
                List<String> techKeys = new ArrayList<>();
                int spiritStone = JsonUtils.getInt(data, "spirit_stone");
                if (data.has("techniques") && data.get("techniques").isJsonArray()) {
                    for (JsonElement el : data.getAsJsonArray("techniques")) {
                        JsonObject it = el.getAsJsonObject();
                        int lv = JsonUtils.getInt(it, "level");
                        int max = JsonUtils.getInt(it, "max_level");
                        int cost = JsonUtils.getInt(it, "next_cost");
                        String lab = it.get("name").getAsString()
                            + "（" + lv + "/" + max + "阶）"
                            + "　" + JsonUtils.getStringField(it, "desc");
                        if (cost > 0) {
                            lab += "　修习需 " + cost + " 灵石";
                        } else {
                            lab += "（已满）";
                        }
                        labels.add(lab);
                        techKeys.add(it.get("key").getAsString());
                    }
                }
                List<Runnable> callbacks = new ArrayList<>();
                for (final String k : techKeys) {
                    callbacks.add(new Runnable() {
                        @Override public void run() {
                            learnTechnique(k);
                        }
                    });
                }
                showListMenu("tech", "功法阁　当前灵石 " + spiritStone + "（点击修习）", labels, callbacks);
            }
        });
    }

    /**
     * Reopens the shop after each purchase so that remaining quota and affordability are fetched
     * again; an empty message becomes "购买成功".
     */
    private void buyLingyu(final String key) {
        enqueueRequest(apiService.xiuxianLingyuBuy(userToken, jsonWithString("item_key", key)), new ObjectCallback() {
            @Override public void onResult(JsonObject data) {
                String msg = JsonUtils.getStringField(data, "message");
                if (msg.isEmpty()) msg = "购买成功";
                showMessageText(msg);
                toastMessage(msg);
                fetchLingyu();
            }
        });
    }

    /** 门派任务音效 */
    private void playSectTaskSound(String key) {
        // Each of the five task keys set up in addSectMenu plays its own sound. Any other key
        // plays nothing.
        if (soundManager == null) {
            return;
        }
        switch (key) {
            case "guard":
                soundManager.playRise();
                break;
            case "herb":
                soundManager.playBuzz();
                break;
            case "scripture":
                soundManager.playSparkle();
                break;
            case "hunt":
                soundManager.playTwinkle();
                break;
            case "escort":
                soundManager.playSlide();
                break;
            default:
                break;
        }
    }

    // Package-level accessors for SectTaskClickListener and SectTaskCallback.
    static ApiService apiOf(XiuxianActivity a) { return a.apiService; }
    static String userTokenOf(XiuxianActivity a) { return a.userToken; }
    static JsonObject jsonWithStringFor(XiuxianActivity a, String key, String value) { return a.jsonWithString(key, value); }
    /**
     * Routes a call from outside this class through enqueueRequest, so the same lifecycle check,
     * success check and error display apply.
     */
    static void enqueueCall(XiuxianActivity a, Call<JsonObject> call, ObjectCallback callback) { a.enqueueRequest(call, callback); }
    static void showMessage(XiuxianActivity a, String message) { a.showMessageText(message); }
    static String formatEventOf(XiuxianActivity a, JsonObject data) { return a.formatEvent(data); }
    static void playSectTaskSoundOf(XiuxianActivity a, String key) { a.playSectTaskSound(key); }
    /**
     * Resets to the main menu exactly as resetToMain does, including clearing the back stack and
     * reloading status.
     */
    static void returnToMainOf(XiuxianActivity a) { a.resetToMain(); }
    static void refreshStatus(XiuxianActivity a) { a.reloadStatus(); }

    /**
     * Receives only the unwrapped data object of a successful response; errors never reach it.
     */
    interface ObjectCallback {
        void onResult(JsonObject data);
    }

    /**
     * Receives the tier chosen in showTierMenu, or 1 when no tier data exists.
     */
    private interface IntCallback {
        void onResult(int value);
    }

    /**
     * Receives the trimmed, non-empty text from promptInputDialog.
     */
    private interface StringCallback {
        void onResult(String text);
    }

    /**
     * which is the tapped item index. Indices inside vals buy that many points, and the trailing
     * "取消" index returns to the menu.
     */
    private void onExchangeChosen(List<Integer> vals, DialogInterface d, int which) {
        if (which >= vals.size()) {
            resetToMain();
        } else {
            buyPoints(vals.get(which));
        }
    }

    /**
     * Dismissing the exchange dialog by back or an outside tap also returns to the main menu.
     */
    private void onExchangeCancel(DialogInterface d) {
        resetToMain();
    }

    /**
     * Positive-button handler of the exit dialog: closes the activity.
     */
    private void finishActivity(DialogInterface d, int w) {
        finish();
    }

    /**
     * Both entries collect input through dialogs; cancelling either dialog returns to the main
     * menu rather than to this list.
     */
    private void showDualMenu() {
        List<String> labels = new ArrayList<>();
        List<Runnable> callbacks = new ArrayList<>();
        labels.add("邀请道友双修（用户名/手机号/邮箱/ID，须异性）");
        callbacks.add(new Runnable() { @Override public void run() { inviteDual(); } });
        labels.add("结算进行中的双修（输入双修 ID）");
        callbacks.add(new Runnable() { @Override public void run() { settleDual(); } });
        showListMenu("dual", "双修结缘（须异性道友，双方各得灵力加成）", labels, callbacks);
    }

    /**
     * Every cancelled input dialog lands on the main menu, whatever list or page opened it.
     */
    private void cancelInput() {
        resetToMain();
    }

    /**
     * Maps a stored page name back to its panel through showPanel, which does not push. "menu" and
     * any unknown name fall through to the main menu.
     */
    private void navigateTo(String page) {
        if ("task".equals(page)) {
            showPanel(taskPanel);
        } else if ("battle".equals(page)) {
            showPanel(battlePanel);
        } else if ("trib".equals(page)) {
            showPanel(tribulationPanel);
        } else if ("dyn".equals(page)) {
            showPanel(dynPanel);
        } else if ("sect".equals(page)) {
            showPanel(sectPanel);
        } else {
            showPanel(menuPanel);
        }
    }

    /**
     * Each pair holds the label and the rank key sent to the server. The loop variable is final,
     * so each Runnable keeps its own pair.
     */
    private void showPersonalRank() {
        String[][] items = {
            {"战力榜", "power"}, {"境界榜", "realm"}, {"贡献榜", "contribution"},
            {"世界声望榜", "world_repute"}, {"宗门声望榜", "sect_repute"},
        };
        List<String> labels = new ArrayList<>();
        List<Runnable> callbacks = new ArrayList<>();
        for (final String[] p : items) {
            labels.add(p[0]);
            callbacks.add(new Runnable() { @Override public void run() { showRank(p[1], null); } });
        }
        labels.add("返回榜单选择");
        callbacks.add(new Runnable() { @Override public void run() { showRankMenu(); } });
        showListMenu("rank_personal", "个人榜 · 选择排序维度", labels, callbacks);
    }

    /**
     * Built once from onCreate, so the task panel keeps these buttons for the life of the
     * activity.
     */
    private void addSectMenu() {
        addTaskButton("山门值守", "guard");
        addTaskButton("灵药园养护", "herb");
        addTaskButton("藏经阁抄经", "scripture");
        addTaskButton("山脚除妖", "hunt");
        addTaskButton("宗门物资护送", "escort");
        Button back = createButton("返回主菜单");
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                resetToMain();
            }
        });
        taskPanel.addView(back);
    }

    /**
     * The season summary goes to mainText, and the list menu only holds the back button, since no
     * callbacks are added.
     */
    private void showSeason() {
        enqueueRequest(apiService.xiuxianSeason(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                StringBuilder sb = new StringBuilder();
                sb.append("赛季 ").append(JsonUtils.getInt(data, "season_id"))
                    .append("（").append(JsonUtils.getInt(data, "season_days")).append(" 天）\n");
                sb.append("我的赛季积分 ").append(JsonUtils.getInt(data, "my_season_points"))
                    .append("　我的周积分 ").append(JsonUtils.getInt(data, "my_weekly_points"))
                    .append("　宗门战排名 ").append(JsonUtils.getInt(data, "my_sect_war_rank")).append("\n");
                sb.append("宗门战榜：\n");
                if (data.has("sect_war") && data.get("sect_war").isJsonArray()) {
                    int idx = 1;
                    for (JsonElement el : data.getAsJsonArray("sect_war")) {
                        if (!el.isJsonObject()) continue;
                        JsonObject it = el.getAsJsonObject();
                        sb.append(idx).append(". ").append(JsonUtils.getStringField(it, "name"))
                            .append("　").append(JsonUtils.getInt(it, "points")).append(" 分\n");
                        idx++;
                    }
                }
                showMessageText(sb.toString());
                List<String> labels = new ArrayList<>();
                List<Runnable> callbacks = new ArrayList<>();
                showListMenu("season", "赛季·周榜·宗门战", labels, callbacks);
            }
        });
    }

    /**
     * Wrapper kept for onCreate's first build of the tribulation panel.
     */
    private void refreshTribulationMenu() {
        showTribulationMenu();
    }

    /**
     * An empty or missing sect list shows a message and leaves the current panel. Otherwise the
     * sect panel is cleared and refilled with one button per sect, capturing each sect's id for
     * joinSect.
     */
    private void fetchSects() {
        enqueueRequest(apiService.xiuxianSects(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                JsonArray sects = data.has("sects") && data.get("sects").isJsonArray()
                        ? data.getAsJsonArray("sects") : new JsonArray();
                if (sects.size() == 0) {
                    showMessageText("暂无可拜入的门派");
                    return;
                }
                showMessageText("选择你要拜入的门派：");
                sectPanel.removeAllViews();
                for (JsonElement el : sects) {
                    JsonObject it = el.getAsJsonObject();
                    final int sectId = JsonUtils.getInt(it, "id");
                    String name = JsonUtils.getStringField(it, "name");
                    String faction = JsonUtils.getStringField(it, "faction_name");
                    String desc = JsonUtils.getStringField(it, "desc");
                    Button b = createButton(faction + "·" + name + "（" + desc + "）");
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            joinSect(sectId);
                        }
                    });
                    sectPanel.addView(b);
                }
                showPanel(sectPanel);
            }
        });
    }

    /**
     * After joining, fetchStatusText fetches the new status, which updates the header and rebuilds
     * the main menu in place of the sect list.
     */
    private void joinSect(int sectId) {
        enqueueRequest(apiService.xiuxianJoin(userToken, jsonWithInt("sect_id", sectId)), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                showMessageText("拜入成功，仙途自此开启。");
                fetchStatusText();
            }
        });
    }

    /**
     * The sect name comes from the cached status; with no status or an empty name, no request is
     * sent. The full sect list is fetched, and the first entry whose name equals it exactly is
     * shown.
     */
    private void showMySect() {
        final String sectName = playerStatus != null ? JsonUtils.getStringField(playerStatus, "sect_name") : "";
        if (sectName.isEmpty()) {
            showMessageText("你尚未拜入宗门，无法查看门派特色。");
            return;
        }
        enqueueRequest(apiService.xiuxianSects(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                JsonArray sects = data.has("sects") && data.get("sects").isJsonArray()
                        ? data.getAsJsonArray("sects") : new JsonArray();
                StringBuilder sb = new StringBuilder();
                boolean found = false;
                for (JsonElement el : sects) {
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    JsonObject it = el.getAsJsonObject();
                    if (!JsonUtils.getStringField(it, "name").equals(sectName)) {
                        continue;
                    }
                    sb.append("门派：").append(JsonUtils.getStringField(it, "name")).append("\n");
                    sb.append("阵营：").append(JsonUtils.getStringField(it, "faction_name")).append("\n");
                    String desc = JsonUtils.getStringField(it, "desc");
                    if (!desc.isEmpty()) {
                        sb.append("简介：").append(desc).append("\n");
                    }
                    sb.append("门派特色：\n").append(JsonUtils.getStringField(it, "passive")).append("\n");
                    found = true;
                    break;
                }
                if (!found) {
                    sb.append("未找到你的门派信息（").append(sectName).append("）。");
                }
                showMessageText(sb.toString());
                showListMenu("my_sect", "我的门派特色", new ArrayList<>(), new ArrayList<>());
            }
        });
    }

    /**
     * The partner is sent as whatever identifier was typed. On success the returned dual_id is
     * shown, because settleDual needs that number typed back in later.
     */
    private void inviteDual() {
        promptInputDialog("邀请双修", "对方的用户名 / 手机号 / 邮箱 / ID 任一即可（须为异性道友）", "", new StringCallback() {
            @Override public void onResult(String target) {
                String t = target == null ? "" : target.trim();
                if (t.isEmpty()) { toastMessage("请输入对方标识"); return; }
                JsonObject body = new JsonObject();
                body.addProperty("partner", t);
                enqueueRequest(apiService.xiuxianDualInvite(userToken, body), new ObjectCallback() {
                    @Override public void onResult(JsonObject data) {
                        String partnerName = JsonUtils.getStringField(data, "partner_name");
                        showMessageText(JsonUtils.getStringField(data, "message")
                                + (partnerName.isEmpty() ? "" : "　道友 " + partnerName)
                                + "　双修ID " + JsonUtils.getInt(data, "dual_id"));
                        toastMessage("已发出邀请");
                        showDualMenu();
                    }
                });
            }
        });
    }

    /**
     * The entered text must parse as an integer; otherwise only a toast appears and nothing is
     * sent. Success reloads status and returns to the dual menu.
     */
    private void settleDual() {
        promptInputDialog("结算双修", "双修 ID（邀请成功返回的 ID）", "", new StringCallback() {
            @Override public void onResult(String idStr) {
                int id = 0;
                try { id = Integer.parseInt(idStr); } catch (Exception e) { toastMessage("请输入数字 ID"); return; }
                JsonObject body = new JsonObject();
                body.addProperty("dual_id", id);
                enqueueRequest(apiService.xiuxianDualComplete(userToken, body), new ObjectCallback() {
                    @Override public void onResult(JsonObject data) {
                        showMessageText(JsonUtils.getStringField(data, "message"));
                        toastMessage("双修圆满");
                        reloadStatus();
                        showDualMenu();
                    }
                });
            }
        });
    }

    /** 奇遇选项列表 */
    private void showEncounterChoices(JsonObject data) {
        // Each choice carries its own index, and that index is sent back rather than the row
        // position, so the server's numbering is kept even if it is not 0-based.
        String title = "【" + JsonUtils.getStringField(data, "title") + "】\n"
                + JsonUtils.getStringField(data, "prompt");
        List<String> labels = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        if (data.has("choices") && data.get("choices").isJsonArray()) {
            for (JsonElement el : data.getAsJsonArray("choices")) {
                JsonObject c = el.getAsJsonObject();
                labels.add(JsonUtils.getStringField(c, "label"));
                indices.add(c.get("index").getAsInt());
            }
        }
        List<Runnable> callbacks = new ArrayList<>();
        for (final int idx : indices) {
            callbacks.add(new Runnable() {
                @Override public void run() { chooseEncounterOption(idx); }
            });
        }
        showListMenu("enc", title, labels, callbacks);
    }

    /** 秘境节点选项列表 */
    private void showSecretNode(JsonObject node) {
        List<String> labels = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        if (node.has("choices") && node.get("choices").isJsonArray()) {
            for (JsonElement el : node.getAsJsonArray("choices")) {
                JsonObject c = el.getAsJsonObject();
                labels.add(JsonUtils.getStringField(c, "label"));
                indices.add(c.get("index").getAsInt());
            }
        }
        String title = "【" + JsonUtils.getStringField(node, "node_type") + "】"
                + JsonUtils.getStringField(node, "node_title")
                + "\n气血 " + JsonUtils.getInt(node, "hp") + "/" + JsonUtils.getInt(node, "max_hp")
                + "　进度 " + JsonUtils.getInt(node, "pos") + "/" + JsonUtils.getInt(node, "depth");
        List<Runnable> callbacks = new ArrayList<>();
        for (final int idx : indices) {
            callbacks.add(new Runnable() {
                @Override public void run() { secretStep(idx); }
            });
        }
        showListMenu("secret", title, labels, callbacks);
    }

    /**
     * The empty-body request either returns a finished event, which is shown before returning to
     * the menu, or sets waiting_choice, which opens the option list for chooseEncounterOption.
     */
    private void fetchEncounter() {
        enqueueRequest(apiService.xiuxianEncounter(userToken, emptyRequest()), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                if (JsonUtils.getBooleanOrDefault(data, "waiting_choice", false)) {
                    showEncounterChoices(data);
                    return;
                }
                showMessageText(formatEvent(data));
                resetToMain();
                reloadStatus();
            }
        });
    }

    /**
     * Shows the server message and reopens the artifact shop so the owned count and stone balance
     * are fetched again.
     */
    private void buyArtifactItem(String key) {
        enqueueRequest(apiService.xiuxianBuyArtifact(userToken, jsonWithString("art_key", key)),
                new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                showMessageText(JsonUtils.getStringField(data, "message"));
                fetchArtifacts();
            }
        });
    }

    /**
     * Shows the server message and reopens the technique list so the new level and next cost
     * appear.
     */
    private void learnTechnique(String key) {
        enqueueRequest(apiService.xiuxianLearnTechnique(userToken, jsonWithString("tech_key", key)),
                new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                showMessageText(JsonUtils.getStringField(data, "message"));
                showTechniques();
            }
        });
    }

    /**
     * Marks each entry ✓ when unlocked and claimed, ★ when unlocked and unclaimed, and · when
     * locked. The claim-all button appears only when unclaimed is above 0.
     */
    private void fetchCodex() {
        enqueueRequest(apiService.xiuxianCodex(userToken), new ObjectCallback() {
            @Override
            public void onResult(JsonObject data) {
                int unlocked = JsonUtils.getInt(data, "unlocked");
                int total = JsonUtils.getInt(data, "total");
                int unclaimed = JsonUtils.getInt(data, "unclaimed");
                int pct = JsonUtils.getInt(data, "percent");
                StringBuilder sb = new StringBuilder();
                sb.append("图鉴收集 ").append(unlocked).append("/").append(total)
                    .append("（").append(pct).append("%）　可领奖励 ").append(unclaimed).append(" 项\n");
                if (data.has("list") && data.get("list").isJsonArray()) {
                    for (JsonElement el : data.getAsJsonArray("list")) {
                        if (!el.isJsonObject()) {
                            continue;
                        }
                        JsonObject it = el.getAsJsonObject();
                        boolean unlockedIt = JsonUtils.getBooleanOrDefault(it, "unlocked", false);
                        boolean claimed = JsonUtils.getBooleanOrDefault(it, "claimed", false);
                        sb.append(unlockedIt ? (claimed ? "✓" : "★") : "·").append(" ")
                            .append(JsonUtils.getStringField(it, "name")).append("　")
                            .append(JsonUtils.getStringField(it, "category")).append("\n");
                    }
                }
                showMessageText(sb.toString());
                List<String> labels = new ArrayList<>();
                List<Runnable> callbacks = new ArrayList<>();
                if (unclaimed > 0) {
                    labels.add("领取全部图鉴奖励（" + unclaimed + "项）");
                    callbacks.add(new Runnable() {
                        @Override public void run() {
                            claimCodexAll();
                        }
                    });
                }
                showListMenu("codex", "修仙图鉴收集", labels, callbacks);
            }
        });
    }

    /** 发起请求：成功时把 data 交给回调，失败时显示并提示错误。 */
    private void enqueueRequest(Call<JsonObject> call, final ObjectCallback callback) {
        // Any ApiService call can be passed here. Both callbacks are skipped once the activity is
        // finishing or destroyed. Success requires an HTTP 2xx, a body and JsonUtils.isSuccess,
        // and only then does the callback receive JsonUtils.getData. Every other case shows the
        // message from JsonUtils.getResponseErrorMessage, and network failures show "网络错误：" with
        // the exception message, both as screen text and as a toast.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    String msg = "网络错误：" + (t.getMessage() == null ? "" : t.getMessage());
                    showMessageText(msg);
                    toastMessage(msg);
                }
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (!isFinishing() && !isDestroyed()) {
                    JsonObject body = resp.body();
                    if (resp.isSuccessful() && body != null && JsonUtils.isSuccess(body)) {
                        callback.onResult(JsonUtils.getData(body));
                        return;
                    }
                    String msg = JsonUtils.getResponseErrorMessage(resp);
                    showMessageText(msg);
                    toastMessage(msg);
                }
            }
        });
    }
}
