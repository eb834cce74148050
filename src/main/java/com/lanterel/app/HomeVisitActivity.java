/*
 * Shows a player's neighbours in farm or ranch mode, searches players, opens one player's home to
 * act on its plots or animals, and sends friend requests. Two views share one ListView: a
 * neighbour list that NeighborAdapter draws from players, and a visit view that an ArrayAdapter
 * draws from items. A non-null visitedUser marks the visit view. Each Retrofit callback returns
 * early once the activity is finishing or destroyed. After an action on a home, reloadVisitData
 * fetches the home again and renderVisit rebuilds its rows, while countdownTicker counts local
 * timers down once a second between fetches.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeVisitActivity extends AppCompatActivity {

    private ApiService api;
    private String authToken;
    /**
     * Server mode sent with every home request; code below tests it against "farm" and "ranch",
     * and onCreate replaces it with the intent extra, defaulting back to "farm" when that is
     * absent.
     */
    private String mode = "farm";

    private TextView infoText;
    private EditText searchInput;
    private LinearLayout neighborLayout;
    private LinearLayout visitLayout;
    private ListView listView;
    private Button addFriendButton;
    private Button backButton;

    /**
     * Row texts for the visit view, backing listAdapter; renderVisit clears and refills it on
     * every redraw.
     */
    private final List<String> items = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private NeighborAdapter neighborAdapter;

    /**
     * Players shown in the neighbour list, read live by NeighborAdapter; loadNeighbors,
     * searchUsers, showNeighborList and renderVisit all clear or replace it.
     */
    private final List<JsonObject> players = new ArrayList<>();

    /**
     * Data object of the home being visited; null means the neighbour list is showing, which back
     * handling, the ticker and reloadVisitData all check.
     */
    private JsonObject visitedUser = null;
    /**
     * Set when a visit starts and kept after returning to the list; 0 means no visit has started
     * yet, and reloadVisitData and runOneKey use that to skip their calls.
     */
    private int visitedUserId = 0;
    private String visitedUsername = "";

    // Local countdowns in seconds, keyed by "plot:<slot>" or "animal:<pa_id>"
    private final Map<String, Integer> countdowns = new HashMap<>();
    /**
     * Bound to the main looper so the ticker's renderVisit calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Lets FriendRequestCallback redraw the neighbour rows after it marks a player as a friend.
     */
    static NeighborAdapter getNeighborAdapter(HomeVisitActivity activity) {
        return activity.neighborAdapter;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the visit view and goes back to the neighbour list; only from the list
        // does it close the activity.
        if (visitedUser != null) {
            visitedUser = null;
            showNeighborList();
        } else {
            super.onBackPressed();
        }
    }

    // Ticks the countdowns once per second and redraws the visited home when any changed
    private final Runnable countdownTicker = new Runnable() {
        @Override
        public void run() {
            // Ticks only while a home is open; on the list the countdowns are left as they are.
            if (visitedUser != null && !countdowns.isEmpty()) {
                boolean changed = false;
                // Each positive entry loses one second and stops at 0. For example, {plot:0=3,
                // animal:7=0} becomes {plot:0=2, animal:7=0}.
                for (Map.Entry<String, Integer> entry : countdowns.entrySet()) {
                    if (entry.getValue() > 0) {
                        entry.setValue(entry.getValue() - 1);
                        changed = true;
                    }
                }
                // No redraw is done when JsonUtils.isTalkBackActive returns true, so the list is
                // not rebuilt each second in that state; the counts still drop and show at the
                // next redraw.
                if (changed && !JsonUtils.isTalkBackActive(HomeVisitActivity.this)) {
                    renderVisit();
                }
            }
            // Reposts itself, so the loop runs until onStop removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_visit);

        // The token is read before the login check below; an empty token closes the activity
        // before any request is made.
        authToken = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        mode = getIntent().getStringExtra("mode");
        if (mode == null) mode = "farm";

        infoText = findViewById(R.id.farm_info);
        searchInput = findViewById(R.id.home_search_input);
        neighborLayout = findViewById(R.id.layout_neighbor_list);
        searchInput.setHint("输入玩家昵称搜索全服");
        listView = findViewById(R.id.home_visit_list);
        visitLayout = findViewById(R.id.layout_visit_detail);
        addFriendButton = findViewById(R.id.btn_apply_friend);
        listAdapter = new ArrayAdapter<>(this, R.layout.item_visit_line, items);
        neighborAdapter = new NeighborAdapter();
        listView.setAdapter(listAdapter);

        // The view found under btn_sell_crop serves as the back button on this screen.
        backButton = findViewById(R.id.btn_sell_crop);
        backButton.setText("返回");
        backButton.setOnClickListener(this::onBackClicked);

        addFriendButton.setOnClickListener(this::onAddFriendClicked);

        // The view found under btn_sell_all starts the player search.
        findViewById(R.id.btn_sell_all).setOnClickListener(v -> searchUsers());

        if (authToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        showNeighborList();
    }

    private void onBackClicked(View v) {
        if (visitedUser != null) {
            visitedUser = null;
            showNeighborList();
        } else {
            finish();
        }
    }

    private void onAddFriendClicked(View v) {
        showFriendRequestPrompt(visitedUserId, visitedUsername, addFriendButton, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing any pending tick before posting keeps a single ticker running when onStart is
        // called again.
        handler.removeCallbacks(countdownTicker);
        handler.postDelayed(countdownTicker, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(countdownTicker);
    }

    /**
     * Resets the shared ListView to the neighbour view, then loads fresh data from the server.
     */
    private void showNeighborList() {
        infoText.setVisibility(View.GONE);
        neighborLayout.setVisibility(View.VISIBLE);
        visitLayout.setVisibility(View.GONE);
        backButton.setText("返回");
        items.clear();
        players.clear();
        // The adapter is swapped back from listAdapter, which renderVisit left in place.
        listView.setAdapter(neighborAdapter);
        neighborAdapter.notifyDataSetChanged();
        // Clicks stay off until refreshList installs them after the reply, so a tap cannot index
        // into the emptied players list.
        listView.setOnItemClickListener(null);
        loadNeighbors();
    }

    private void loadNeighbors() {
        api.homeNeighbors(authToken, mode).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                // A reply that is not a success leaves the list empty and shows no message.
                if (data != null && JsonUtils.isSuccess(data)) {
                    // Takes data.players when it is a JSON array and uses an empty array
                    // otherwise, so a missing or wrong-typed field gives an empty list instead of
                    // an exception.
                    JsonArray arr = JsonUtils.getDataObject(data).has("players") &&
                            JsonUtils.getDataObject(data).get("players").isJsonArray() ?
                            JsonUtils.getDataObject(data).getAsJsonArray("players") : new JsonArray();
                    players.clear();
                    for (int i = 0; i < arr.size(); i++) {
                        players.add(arr.get(i).getAsJsonObject());
                    }
                    // Sorting happens before refreshList, so the first draw already shows the
                    // sorted order.
                    sortPlayerList();
                    if (players.isEmpty()) {
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText("暂无邻居，可用上方搜索框找玩家串门");
                    }
                    refreshList();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText("网络错误：" + t.getMessage());
                }
            }
        });
    }

    /**
     * Redraws the neighbour rows and reinstalls the row click, which showNeighborList removed.
     */
    private void refreshList() {
        neighborAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener((parent, view, position, id) -> onNeighborClick(parent, view, position, id));
    }

    private void onNeighborClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a position that no longer exists in players, for example when a reload
        // cleared the list.
        if (position >= 0 && position < players.size()) {
            visitUser(players.get(position));
        }
    }

    private void visitUser(JsonObject user) {
        // The id is stored before the request, but visitedUser changes only on a successful reply,
        // so a failed visit stays on the list.
        visitedUserId = JsonUtils.getInt(user, "user_id");
        infoText.setText("加载「" + JsonUtils.getStringField(user, "username") + "」的家园...");
        api.homeVisit(authToken, visitedUserId, mode).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data != null && JsonUtils.isSuccess(data)) {
                    visitedUser = JsonUtils.getDataObject(data);
                    visitedUsername = JsonUtils.getStringField(visitedUser, "username");
                    neighborLayout.setVisibility(View.GONE);
                    visitLayout.setVisibility(View.VISIBLE);
                    addFriendButton.setText("加「" + visitedUsername + "」为好友");
                    backButton.setText("返回邻居列表");
                    // Switches the shared ListView to the visit rows in items.
                    listView.setAdapter(listAdapter);
                    // Clears the countdowns so formatPlot and formatAnimal seed them again from
                    // this reply's server values instead of another home's timers.
                    countdowns.clear();
                    renderVisit();
                } else {
                    ToastUtil.showToast(HomeVisitActivity.this, JsonUtils.parseErrorMessage(data));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtil.showToast(HomeVisitActivity.this, "网络错误：" + t.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the current home again after an action and redraws it, without changing the views or
     * the friend button.
     */
    private void reloadVisitData() {
        if (visitedUserId == 0) return;
        api.homeVisit(authToken, visitedUserId, mode).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Also returns if the user went back to the list while the request was in flight,
                // so the reply does not open the visit view again.
                if (isFinishing() || isDestroyed() || visitedUser == null) return;
                JsonObject data = response.body();
                if (data != null && JsonUtils.isSuccess(data)) {
                    visitedUser = JsonUtils.getDataObject(data);
                    countdowns.clear();
                    renderVisit();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                }
            }
        });
    }

    /**
     * Rebuilds the header and every visit row from visitedUser. Row 0 is always the one-key entry;
     * then one row per plot in farm mode, or per animal in any other mode, or one placeholder row
     * when that array is empty.
     */
    private void renderVisit() {
        items.clear();
        // Empties the neighbour data while visiting; showNeighborList loads it again on return.
        players.clear();
        infoText.setVisibility(View.VISIBLE);
        String username = JsonUtils.getStringField(visitedUser, "username");
        JsonObject home = visitedUser.has("home") && visitedUser.get("home").isJsonObject() ?
                visitedUser.getAsJsonObject("home") : new JsonObject();
        // Level shows as 1 when the home has no level field.
        int level = JsonUtils.getIntOrDefault(home, "level", 1);
        int plotsCount = JsonUtils.getInt(home, "plots_count");
        int animalsCount = JsonUtils.getInt(home, "animals_count");
        int readyCount = JsonUtils.getInt(visitedUser, "ready_count");

        if ("farm".equals(mode)) {
            infoText.setText(username + " · 等级" + level + " · " + plotsCount + "块地 · " + readyCount + "块可收取");
        } else {
            infoText.setText(username + " · 等级" + level + " · " + animalsCount + "只动物 · " + readyCount + "只可收取");
        }

        items.add(oneKeyLabel());

        if ("farm".equals(mode)) {
            JsonArray plots = visitedUser.has("plots") && visitedUser.get("plots").isJsonArray() ?
                    visitedUser.getAsJsonArray("plots") : new JsonArray();
            if (plots.size() == 0) {
                items.add("（该玩家还没种地）");
            } else {
                for (int i = 0; i < plots.size(); i++) {
                    items.add(formatPlot(plots.get(i).getAsJsonObject()));
                }
            }
            listAdapter.notifyDataSetChanged();
            // Only one of the two arrays has items here, which matches the row layout
            // bindCombinedClicks expects.
            bindCombinedClicks(plots, new JsonArray());
        } else {
            JsonArray animals = visitedUser.has("animals") && visitedUser.get("animals").isJsonArray() ?
                    visitedUser.getAsJsonArray("animals") : new JsonArray();
            if (animals.size() == 0) {
                items.add("（该玩家还没养动物）");
            } else {
                for (int i = 0; i < animals.size(); i++) {
                    items.add(formatAnimal(animals.get(i).getAsJsonObject()));
                }
            }
            listAdapter.notifyDataSetChanged();
            bindCombinedClicks(new JsonArray(), animals);
        }
    }

    private String oneKeyLabel() {
        return "ranch".equals(mode) ? "一键操作（偷取、帮喂食、帮打扫）" : "一键操作（偷取、浇水、施肥、打药）";
    }

    /**
     * Builds a row with three lines: crop name with a 1-based plot number and growth state, then
     * the soonest care timer if there is one, then the actions this player may take.
     */
    private String formatPlot(JsonObject p) {
        StringBuilder sb = new StringBuilder();
        sb.append(JsonUtils.getStringField(p, "crop_name")).append("  ").append(JsonUtils.getInt(p, "slot") + 1).append("号地");
        String key = "plot:" + JsonUtils.getInt(p, "slot");
        // Reads the ticking local value when one exists, else the server remain_sec. For example,
        // remain_sec 125 shows "2分5秒" on the first render and "2分0秒" five ticks later.
        int remain = countdowns.containsKey(key) ? countdowns.get(key) : JsonUtils.getInt(p, "remain_sec");
        // Seeds the countdown only on the first render after a clear, so later redraws keep the
        // decremented value.
        countdowns.putIfAbsent(key, JsonUtils.getInt(p, "remain_sec"));
        if (JsonUtils.getBoolean(p, "mature")) {
            sb.append(" 已成熟");
        } else {
            sb.append(" 成熟还需 ").append(formatDuration(remain));
        }
        String timers = describePlotTimers(p);
        if (!timers.isEmpty()) {
            sb.append("\n    ").append(timers);
        }
        sb.append("\n    ");
        List<String> actions = new ArrayList<>();
        if (JsonUtils.getBoolean(p, "can_steal")) actions.add("偷");
        if (JsonUtils.getBoolean(p, "can_water")) actions.add("浇水");
        if (JsonUtils.getBoolean(p, "can_fertilize")) actions.add("施肥");
        if (JsonUtils.getBoolean(p, "can_pesticide")) actions.add("打药");
        sb.append(actions.isEmpty() ? "已完成护理" : "可做：" + String.join(" / ", actions));
        return sb.toString();
    }

    // Returns the text of the care step (water, fertilize, pesticide) that is due soonest
    private String describePlotTimers(JsonObject p) {
        boolean glueApplied = JsonUtils.getBoolean(p, "glue_applied");
        String soonestText = "";
        int soonest = Integer.MAX_VALUE;
        if (!glueApplied) {
            boolean ready = JsonUtils.getBoolean(p, "water_ready");
            // minutesUntil returns whole minutes, so this text always shows 0 seconds, such as
            // "30分0秒".
            int wl = ready ? 0 : minutesUntil(JsonUtils.getStringField(p, "water_due_at")) * 60;
            soonestText = ready ? "该浇水了" : "距离浇水还剩余 " + formatDuration(wl);
            if (wl < soonest) soonest = wl; else soonestText = "";
        }
        String fed = "";
        if (!JsonUtils.getBoolean(p, "fertilizer_applied")) {
            boolean ready = JsonUtils.getBoolean(p, "fertilize_ready");
            int fl = ready ? 0 : minutesUntil(JsonUtils.getStringField(p, "fertilize_due_at")) * 60;
            fed = ready ? "该施肥了" : "距离施肥还剩余 " + formatDuration(fl);
            if (fl < soonest) { soonestText = fed; soonest = fl; }
        }
        if (JsonUtils.getBoolean(p, "pest_active") && !JsonUtils.getBoolean(p, "pesticide_applied")) {
            boolean ready = JsonUtils.getBoolean(p, "medicine_ready");
            int ml = ready ? 0 : minutesUntil(JsonUtils.getStringField(p, "medicine_due_at")) * 60;
            String s = ready ? "该打药了（有虫害）" : "距离打药还剩余 " + formatDuration(ml) + "（有虫害）";
            if (ml < soonest) { soonestText = s; soonest = ml; }
        }
        return soonestText;
    }

    /**
     * Builds a row showing hunger, cleanliness and production state, then timer text, then the
     * actions this player may take.
     */
    private String formatAnimal(JsonObject a) {
        StringBuilder sb = new StringBuilder();
        sb.append(JsonUtils.getStringField(a, "name"))
                .append("  饥饿").append(JsonUtils.getInt(a, "hunger"))
                .append(" 清洁").append(JsonUtils.getInt(a, "clean"));
        if (JsonUtils.getBoolean(a, "producing")) {
            sb.append(" 产出中");
            String key = "animal:" + JsonUtils.getInt(a, "pa_id");
            // Same countdown seeding as formatPlot, keyed by pa_id.
            int remain = countdowns.containsKey(key) ? countdowns.get(key) : JsonUtils.getInt(a, "produce_remain");
            countdowns.putIfAbsent(key, JsonUtils.getInt(a, "produce_remain"));
            if (remain > 0) sb.append("（剩").append(formatDuration(remain)).append("）");
        } else {
            sb.append(" 暂停产出");
        }
        String timers = describeAnimalTimers(a);
        if (!timers.isEmpty()) {
            sb.append("  ").append(timers);
        }
        sb.append("\n    ");
        List<String> actions = new ArrayList<>();
        if (JsonUtils.getBoolean(a, "need_feed")) actions.add("喂食");
        if (JsonUtils.getBoolean(a, "need_clean")) actions.add("打扫");
        if (JsonUtils.getBoolean(a, "can_steal")) actions.add("偷取×" + JsonUtils.getInt(a, "steal_amount"));
        sb.append(actions.isEmpty() ? "状态良好" : "可做：" + String.join(" / ", actions));
        return sb.toString();
    }

    /**
     * Returns the production countdown while producing, a due message when a paused animal's
     * hunger or clean is 0 or below, and otherwise an estimate of the time left.
     */
    private String describeAnimalTimers(JsonObject a) {
        if (JsonUtils.getBoolean(a, "producing")) {
            // This reads produce_remain from the data object, so this text changes only when the
            // home is fetched again.
            int remain = JsonUtils.getInt(a, "produce_remain");
            if (remain > 0) {
                return "产出还需 " + formatDuration(remain);
            }
        } else {
            if (JsonUtils.getInt(a, "hunger") <= 0) return "该喂食了";
            if (JsonUtils.getInt(a, "clean") <= 0) return "该打扫了";
        }
        int hunger = JsonUtils.getInt(a, "hunger");
        int hungerMin = JsonUtils.getInt(a, "hunger_minutes");
        int clean = JsonUtils.getInt(a, "clean");
        int cleanMin = JsonUtils.getInt(a, "clean_minutes");
        int soonest = Integer.MAX_VALUE;
        String text = "";
        if (hunger > 0 && hungerMin > 0) {
            // Treats hunger as a percentage of hunger_minutes. For example, hunger 50 with
            // hunger_minutes 120 gives 0.5 × 120 × 60 = 3600 seconds, shown as "1时0分".
            int hl = (int) (hunger / 100.0 * hungerMin * 60);
            if (hl < soonest) { soonest = hl; text = "饥饿还需 " + formatDuration(hl); }
        }
        if (clean > 0 && cleanMin > 0) {
            // The cleanliness estimate replaces the hunger text when it is shorter. For example,
            // clean 25 with clean_minutes 60 gives 900 seconds, which is under 3600, so the
            // cleanliness text is returned.
            int cl = (int) (clean / 100.0 * cleanMin * 60);
            if (cl < soonest) { text = "清洁还需 " + formatDuration(cl); }
        }
        return text;
    }

    // Row 0 is the one-key entry; plots follow, then animals
    private void bindCombinedClicks(JsonArray plots, JsonArray animals) {
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                showOneKeyMenu();
                return;
            }
            int plotIndex = position - 1;
            if (plotIndex >= 0 && plotIndex < plots.size()) {
                JsonObject p = plots.get(plotIndex).getAsJsonObject();
                showPlotActions(p);
                return;
            }
            int animalIndex = plotIndex - plots.size();
            if (animalIndex >= 0 && animalIndex < animals.size()) {
                JsonObject a = animals.get(animalIndex).getAsJsonObject();
                showAnimalActions(a);
            }
        });
    }

    private void showOneKeyMenu() {
        // The option order must match the which values handled in onOneKeySelected.
        String[] options;
        if ("ranch".equals(mode)) {
            options = new String[]{"一键偷取（偷走所有产出物）", "一键帮忙（帮喂食 + 帮打扫）", "偷取并且帮忙"};
        } else {
            options = new String[]{"一键偷取（偷走所有成熟作物）", "一键帮忙（浇水 + 施肥 + 打药）", "偷取并且帮忙"};
        }
        com.lanterel.app.DialogHelper.createFocusedDialog(new AlertDialog.Builder(this)
                .setTitle("一键操作")
                .setItems(options, (dialog, which) -> onOneKeySelected(dialog, which))
                .setNegativeButton("取消", null));
    }

    private void onOneKeySelected(DialogInterface dialog, int which) {
        // 0 steals only, 1 helps only, and any other index (the third option) does both.
        if (which == 0) {
            runOneKey(true, false);
        } else if (which == 1) {
            runOneKey(false, true);
        } else {
            runOneKey(true, true);
        }
    }

    private void showPlotActions(JsonObject p) {
        // Options appear only for flags the server set, so the dialog never offers an action it
        // did not allow.
        List<String> options = new ArrayList<>();
        if (JsonUtils.getBoolean(p, "can_steal")) options.add("偷取");
        if (JsonUtils.getBoolean(p, "can_water")) options.add("浇水（得经验）");
        if (JsonUtils.getBoolean(p, "can_fertilize")) options.add("施肥（得经验）");
        if (JsonUtils.getBoolean(p, "can_pesticide")) options.add("打药（得经验）");
        if (options.isEmpty()) {
            ToastUtil.showToast(HomeVisitActivity.this, "该地块已无可做操作");
            return;
        }
        String[] opts = options.toArray(new String[0]);
        com.lanterel.app.DialogHelper.createFocusedDialog(new AlertDialog.Builder(this)
                .setTitle(JsonUtils.getStringField(p, "crop_name") + "（" + (JsonUtils.getInt(p, "slot") + 1) + "号地）")
                .setItems(opts, (dialog, which) -> onPlotActionSelected(opts, p, dialog, which))
                .setNegativeButton("取消", null));
    }

    private void onPlotActionSelected(String[] opts, JsonObject p, DialogInterface dialog, int which) {
        // Maps the label back to an action by substring, so each label must keep the words tested
        // here. Any label that matches none of them is sent as pesticide.
        String choice = opts[which];
        if (choice.contains("偷取")) sendPlotHelp(p, "steal");
        else if (choice.contains("浇水")) sendPlotHelp(p, "water");
        else if (choice.contains("施肥")) sendPlotHelp(p, "fertilize");
        else sendPlotHelp(p, "pesticide");
    }

    /**
     * Stealing goes to the steal endpoint with victim_id and slot only; water, fertilize and
     * pesticide go to farmHelp with an extra action field.
     */
    private void sendPlotHelp(JsonObject p, String action) {
        JsonObject body = new JsonObject();
        body.addProperty("victim_id", visitedUserId);
        body.addProperty("slot", JsonUtils.getInt(p, "slot"));
        Call<JsonObject> call;
        if ("steal".equals(action)) {
            call = api.steal(authToken, body);
        } else {
            body.addProperty("action", action);
            call = api.farmHelp(authToken, body);
        }
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject data = response.body();
                if (isFinishing() || isDestroyed()) return;
                if (data != null) { JsonUtils.isSuccess(data); }
                // The same toast is used for both outcomes: it shows the message
                // JsonUtils.parseErrorMessage takes from the reply. The home is then fetched again
                // so the flags and timers match the server.
                ToastUtil.showToast(HomeVisitActivity.this, JsonUtils.parseErrorMessage(data));
                reloadVisitData();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtil.showToast(HomeVisitActivity.this, "网络错误：" + t.getMessage());
                }
            }
        });
    }

    private void showAnimalActions(JsonObject a) {
        List<String> options = new ArrayList<>();
        if (JsonUtils.getBoolean(a, "need_feed")) options.add("帮喂食（得经验）");
        if (JsonUtils.getBoolean(a, "need_clean")) options.add("帮打扫（得经验）");
        if (JsonUtils.getBoolean(a, "can_steal")) options.add("偷取产出物×" + JsonUtils.getInt(a, "steal_amount"));
        if (options.isEmpty()) {
            ToastUtil.showToast(HomeVisitActivity.this, "该动物状态良好，无需操作");
            return;
        }
        String[] opts = options.toArray(new String[0]);
        com.lanterel.app.DialogHelper.createFocusedDialog(new AlertDialog.Builder(this)
                .setTitle(JsonUtils.getStringField(a, "name"))
                .setItems(opts, (dialog, which) -> onAnimalActionSelected(opts, a, dialog, which))
                .setNegativeButton("取消", null));
    }

    private void onAnimalActionSelected(String[] opts, JsonObject a, DialogInterface dialog, int which) {
        String choice = opts[which];
        if (choice.contains("喂食")) sendAnimalHelp(a, "feed");
        else if (choice.contains("打扫")) sendAnimalHelp(a, "clean");
        else sendAnimalHelp(a, "steal");
    }

    /**
     * The ranch endpoints receive the visited player as user_id, unlike the farm calls, which use
     * victim_id.
     */
    private void sendAnimalHelp(JsonObject a, String action) {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", visitedUserId);
        // Uses pa_id when it is non-zero and falls back to the id field when pa_id reads as 0.
        int animalId = JsonUtils.getInt(a, JsonUtils.getInt(a, "pa_id") == 0 ? "id" : "pa_id");
        body.addProperty("animal_id", animalId);
        // Routes feed and clean to their help endpoints; every other action goes to ranchSteal.
        Call<JsonObject> call = "feed".equals(action)
                ? api.ranchHelpFeed(authToken, body)
                : ("clean".equals(action) ? api.ranchHelpClean(authToken, body) : api.ranchSteal(authToken, body));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject data = response.body();
                if (isFinishing() || isDestroyed()) return;
                if (data != null) { JsonUtils.isSuccess(data); }
                ToastUtil.showToast(HomeVisitActivity.this, JsonUtils.parseErrorMessage(data));
                reloadVisitData();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtil.showToast(HomeVisitActivity.this, "网络错误：" + t.getMessage());
                }
            }
        });
    }

    private void runOneKey(boolean doSteal, boolean doHelp) {
        // Returns without any message when no visit has set an id.
        if (visitedUserId <= 0) return;
        JsonObject body = new JsonObject();
        body.addProperty("victim_id", visitedUserId);
        // The same id is sent under both victim_id and user_id, the field names the farm and ranch
        // calls above use.
        body.addProperty("user_id", visitedUserId);
        body.addProperty("do_steal", doSteal);
        body.addProperty("do_help", doHelp);
        // The toast appears before the call is queued, so it shows while the request is pending.
        ToastUtil.showToast(this, "正在一键处理，请稍候…");
        Call<JsonObject> call = "ranch".equals(mode)
                ? api.ranchOnekey(authToken, body)
                : api.farmOnekey(authToken, body);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject data = response.body();
                if (isFinishing() || isDestroyed()) return;
                String message = JsonUtils.parseErrorMessage(data);
                // A reply with no message, including a null body, shows a default text in the
                // result dialog.
                if (message == null || message.isEmpty()) message = "已完成";
                com.lanterel.app.DialogHelper.createFocusedDialog(new AlertDialog.Builder(HomeVisitActivity.this)
                        .setTitle("一键操作结果")
                        .setMessage(message)
                        .setPositiveButton("知道了", null));
                // Fetches the home again after showing the result, so the rows match what the
                // batch action did.
                reloadVisitData();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtil.showToast(HomeVisitActivity.this, "网络错误：" + t.getMessage());
                }
            }
        });
    }

    private void searchUsers() {
        // The keyword is trimmed, so input made only of spaces counts as empty and is rejected
        // before any request.
        String keyword = searchInput.getText().toString().trim();
        if (keyword.isEmpty()) {
            ToastUtil.showToast(this, "请输入玩家昵称");
            return;
        }
        infoText.setText("搜索中...");
        api.homeSearchUsers(authToken, keyword).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                // Clearing before the success check means a failed search leaves an empty list
                // with the error shown in infoText.
                players.clear();
                if (data != null && JsonUtils.isSuccess(data)) {
                    JsonArray arr = JsonUtils.getDataObject(data).has("players") &&
                            JsonUtils.getDataObject(data).get("players").isJsonArray() ?
                            JsonUtils.getDataObject(data).getAsJsonArray("players") : new JsonArray();
                    infoText.setText("搜索「" + keyword + "」：找到 " + arr.size() + " 位玩家");
                    for (int i = 0; i < arr.size(); i++) {
                        players.add(arr.get(i).getAsJsonObject());
                    }
                    // Search results keep server order; only loadNeighbors sorts. Results without
                    // a level field are drawn as the short clickable row in NeighborAdapter.
                    refreshList();
                } else {
                    neighborAdapter.notifyDataSetChanged();
                    infoText.setText("搜索失败：" + JsonUtils.parseErrorMessage(data));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    infoText.setText("网络错误：" + t.getMessage());
                }
            }
        });
    }

    // Non-VIP players first, then by stealable amount descending
    private void sortPlayerList() {
        // Sorts by is_vip ascending, then by steal_amount descending. For example, A(vip 0, steal
        // 5), B(vip 0, steal 12) and C(vip 1, steal 30) sort as B, A, C.
        players.sort((a, b) -> {
            int aVip = JsonUtils.getInt(a, "is_vip");
            int bVip = JsonUtils.getInt(b, "is_vip");
            if (aVip != bVip) {
                return Integer.compare(aVip, bVip);
            }
            int aSteal = JsonUtils.getInt(a, "steal_amount");
            int bSteal = JsonUtils.getInt(b, "steal_amount");
            return Integer.compare(bSteal, aSteal);
        });
    }

    /**
     * Used by the visit page's button, where targetPlayer is null, and by neighbour rows, where it
     * is the row's player object so the reply can mark that player as a friend.
     */
    private void showFriendRequestPrompt(int targetId, String targetName, Button actionButton, JsonObject targetPlayer) {
        // An unknown target id returns without feedback.
        if (targetId <= 0) return;
        int userId = Prefs.getUserId(this);
        if (userId <= 0) {
            ToastUtil.showToast(this, "请先登录");
            return;
        }
        final EditText input = new EditText(this);
        input.setHint("填写好友申请内容（可选）");
        input.setSingleLine(false);
        input.setMinLines(2);
        com.lanterel.app.DialogHelper.createFocusedDialog(new AlertDialog.Builder(this)
                .setTitle("申请加「" + targetName + "」为好友")
                .setView(input)
                .setPositiveButton("发送申请", (dialog, which) -> sendFriendRequest(input, targetId, actionButton, userId, targetPlayer, dialog, which))
                .setNegativeButton("取消", null));
    }

    /**
     * Disables the button before the request so a second send cannot start; FriendRequestCallback
     * enables it again on any reply or failure.
     */
    private void sendFriendRequest(EditText input, int targetId, Button actionButton, int userId, JsonObject targetPlayer, DialogInterface dialog, int which) {
        String message = input.getText().toString().trim();
        JsonObject body = new JsonObject();
        body.addProperty("friend_id", targetId);
        body.addProperty("message", message);
        if (actionButton != null) actionButton.setEnabled(false);
        // The sender id comes from Prefs rather than authToken, and FriendRequestCallback receives
        // the row's player so it can set is_friend and redraw the list.
        api.chatFriendAdd(userId, "user", body).enqueue(new FriendRequestCallback(this, actionButton, targetPlayer));
    }

    /**
     * Draws neighbour or search rows straight from players, so every change to that list needs
     * notifyDataSetChanged.
     */
    class NeighborAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        NeighborAdapter() { inflater = LayoutInflater.from(HomeVisitActivity.this); }

        @Override
        public int getCount() { return players.size(); }

        @Override
        public Object getItem(int position) { return players.get(position); }

        /**
         * Row position doubles as the id, since player objects carry no stable id here.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled rows through the ViewHolder tag, so finding child views happens only
            // on inflate.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_neighbor, parent, false);
                holder = new ViewHolder();
                holder.label = convertView.findViewById(R.id.neighbor_label);
                holder.actionButton = convertView.findViewById(R.id.btn_neighbor_action);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Returns a recycled view unchanged if players shrank under a pending redraw.
            if (position < 0 || position >= players.size()) {
                return convertView;
            }

            JsonObject p = players.get(position);
            String username = JsonUtils.getStringField(p, "username");
            // The level field marks a full neighbour record; records without it get the short row
            // with no friend button.
            if (p.has("level")) {
                int level = JsonUtils.getIntOrDefault(p, "level", 1);
                int ready = JsonUtils.getInt(p, "ready_count");
                int steal = JsonUtils.getInt(p, "steal_amount");
                boolean vip = JsonUtils.getInt(p, "is_vip") == 1;
                boolean needHelp = JsonUtils.getInt(p, "need_help") == 1;
                String tag = "";
                // A VIP tag takes priority over a steal tag, which takes priority over a help tag;
                // only one tag is shown.
                if (vip) {
                    tag = " · 会员(不可偷)";
                } else if (steal > 0) {
                    tag = " · 可偷" + steal;
                } else if (needHelp) {
                    tag = " · 可帮忙";
                }

                if ("farm".equals(mode)) {
                    int count = JsonUtils.getInt(p, "plots_count");
                    holder.label.setText(username + "\n等级" + level + " · " + count + "块地 · " + ready + "块可收取" + tag);
                } else {
                    int count = JsonUtils.getInt(p, "animals_count");
                    holder.label.setText(username + "\n等级" + level + " · " + count + "只动物 · " + ready + "只可收取" + tag);
                }

                boolean isFriend = JsonUtils.getBoolean(p, "is_friend");
                holder.actionButton.setVisibility(isFriend ? View.GONE : View.VISIBLE);
                // The listener is set on every bind because a recycled row may have shown another
                // player.
                holder.actionButton.setOnClickListener(v -> onFriendButtonClick(p, username, holder, v));
            } else {
                holder.label.setText(username + "（点击串门）");
                holder.actionButton.setVisibility(View.GONE);
                // Clears any listener left from the row's earlier full-record use.
                holder.actionButton.setOnClickListener(null);
            }
            return convertView;
        }

        private void onFriendButtonClick(JsonObject p, String username, ViewHolder holder, View v) {
            showFriendRequestPrompt(JsonUtils.getInt(p, "user_id"), username, holder.actionButton, p);
        }
    }

    private static class ViewHolder {
        TextView label;
        Button actionButton;
    }

    /**
     * Returns whole minutes from now until an ISO-style local time, rounded down and clamped at 0.
     * A null, empty or unparsable value also gives 0. For example, a time 90 seconds ahead gives
     * 1.
     */
    private int minutesUntil(String datetime) {
        if (datetime == null || datetime.isEmpty()) return 0;
        try {
            // Cuts any fractional-second suffix, which this pattern cannot parse.
            String clean = datetime.contains(".") ? datetime.substring(0, datetime.indexOf('.')) : datetime;
            // The pattern has no zone, so the text is read in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date target = sdf.parse(clean);
            long diff = target.getTime() - System.currentTimeMillis();
            return (int) Math.max(0, diff / 60000L);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Turns seconds into at most two units, dropping the smallest when hours are present. For
     * example, 3725 gives "1时2分", 125 gives "2分5秒" and 45 gives "45秒". Zero or less gives a fixed
     * word instead of a time.
     */
    private static String formatDuration(int seconds) {
        if (seconds <= 0) return "即将";
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) return hours + "时" + minutes + "分";
        if (minutes > 0) return minutes + "分" + secs + "秒";
        return secs + "秒";
    }
}
