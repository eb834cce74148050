/*
 * Shows neighbours' farm plots that the signed-in player can steal from or tend (water, fertilize,
 * spray), and sends those actions to the server. A visit-targets request returns a flat array of
 * plot objects, which is grouped by victim id into `neighbors`. `refreshList` then renders either
 * the neighbour list or one neighbour's plots, depending on `selectedNeighborId`. Tapping a
 * neighbour drills in, and tapping a plot opens an action dialog. Each action request is followed
 * by `reloadTargets`, which rebuilds the groups while keeping the current drill-in when that
 * neighbour is still present.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StealActivity extends AppCompatActivity {

    /**
     * Groups all plot objects that share one victim id, so a neighbour appears once in the list
     * however many plots it has.
     */
    private static class NeighborFarm {
        String name;
        final List<JsonObject> plots = new ArrayList<>();
    }

    private TextView statusText;
    private ListView listView;
    private ArrayAdapter<String> listAdapter;
    private String token;
    private ApiService apiService;
    private SoundManager soundManager;

    /**
     * Insertion order matters: `onItemClicked` maps a list position to a neighbour by walking this
     * map, and that must match the order `refreshList` rendered.
     */
    private final Map<Integer, NeighborFarm> neighbors = new LinkedHashMap<>();
    private final List<String> displayItems = new ArrayList<>();
    /**
     * Null means the neighbour list is shown; otherwise it holds the victim id whose plots are
     * shown.
     */
    private Integer selectedNeighborId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.resourceIdSmallG1);

        statusText = findViewById(ResourceIds.resourceId2131363580);
        listView = findViewById(ResourceIds.resourceId2131362749);
        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);
        soundManager = SoundManager.getInstance(this);

        // An empty auth header is treated as not logged in, so the screen closes before any
        // adapter or request is set up.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        listAdapter = new ArrayAdapter<>(this, ResourceIds.resourceIdSmallP2, new ArrayList<>());
        listView.setAdapter(listAdapter);

        findViewById(ResourceIds.resourceId2131361924).setOnClickListener(v -> onBackClicked(v));
        findViewById(ResourceIds.resourceId2131362037).setOnClickListener(v -> onRefreshClicked(v));
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));

        fetchVisitTargets();
    }

    /**
     * Back works as a two-level navigation: from a plot view it returns to the neighbour list;
     * only from the neighbour list does it close the screen.
     */
    private void onBackClicked(View v) {
        if (selectedNeighborId != null) {
            selectedNeighborId = null;
            refreshList();
        } else {
            finish();
        }
    }

    private void onRefreshClicked(View v) {
        fetchVisitTargets();
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // Placeholder rows ("no neighbours" / "no plots") fill position 0 with no backing entry.
        // This guard, the loop finding nothing, or the plot-size check then makes such taps do
        // nothing.
        if (position >= displayItems.size()) return;
        if (selectedNeighborId == null) {
            int i = 0;
            for (Map.Entry<Integer, NeighborFarm> entry : neighbors.entrySet()) {
                if (i == position) {
                    selectedNeighborId = entry.getKey();
                    refreshList();
                    return;
                }
                i++;
            }
        } else {
            NeighborFarm n = neighbors.get(selectedNeighborId);
            if (n != null && position < n.plots.size()) {
                showPlotActions(n, n.plots.get(position));
            }
        }
    }

    /**
     * Full reload used on open and on refresh. It resets any drill-in, shows a loading status and
     * toasts server errors. On network failure the previous `neighbors` stay in place and are
     * re-rendered.
     */
    private void fetchVisitTargets() {
        statusText.setText("加载中...");
        apiService.farmVisitTargets(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Callbacks can arrive after the activity is closing; touching views or showing
                // toasts then is skipped.
                if (isFinishing() || isDestroyed()) return;
                neighbors.clear();
                selectedNeighborId = null;
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray data = JsonUtils.getDataArray(response.body());
                    if (data != null) {
                        // Every element becomes one plot entry. The first occurrence of a victim
                        // id creates the group and fixes its display name from that element. For
                        // example, three elements with victim ids 7, 9, 7 give two neighbours: 7
                        // with two plots and 9 with one.
                        for (JsonElement el : data) {
                            if (!el.isJsonObject()) continue;
                            JsonObject t = el.getAsJsonObject();
                            int victimId = JsonUtils.getInt(t, "victim_id");
                            NeighborFarm n = neighbors.get(victimId);
                            if (n == null) {
                                n = new NeighborFarm();
                                n.name = JsonUtils.getStringField(t, "victim_name");
                                neighbors.put(victimId, n);
                            }
                            n.plots.add(t);
                        }
                    }
                } else {
                    ToastUtil.showToast(StealActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
                refreshList();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StealActivity.this, "网络错误：" + t.getMessage());
                refreshList();
            }
        });
    }

    /**
     * Quiet reload after an action: it does not show the loading text, does not toast errors and
     * does not reset the selection up front.
     */
    private void reloadTargets() {
        apiService.farmVisitTargets(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                neighbors.clear();
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray data = JsonUtils.getDataArray(response.body());
                    if (data != null) {
                        for (JsonElement el : data) {
                            if (!el.isJsonObject()) continue;
                            JsonObject t = el.getAsJsonObject();
                            int victimId = JsonUtils.getInt(t, "victim_id");
                            NeighborFarm n = neighbors.get(victimId);
                            if (n == null) {
                                n = new NeighborFarm();
                                n.name = JsonUtils.getStringField(t, "victim_name");
                                neighbors.put(victimId, n);
                            }
                            n.plots.add(t);
                        }
                    }
                }
                // Keeps the user inside the neighbour's farm after acting on a plot, unless that
                // neighbour no longer has any returned plots, for example after the last plot was
                // stolen.
                if (selectedNeighborId != null && !neighbors.containsKey(selectedNeighborId)) {
                    selectedNeighborId = null;
                }
                refreshList();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                refreshList();
            }
        });
    }

    /**
     * Rebuilds `displayItems` from `neighbors` for the current level and pushes it into the
     * adapter. Rows are built in the same order that `onItemClicked` relies on.
     */
    private void refreshList() {
        displayItems.clear();
        if (selectedNeighborId == null) {
            statusText.setText("串门 · 共 " + neighbors.size() + " 位邻居的农场");
            if (neighbors.isEmpty()) {
                displayItems.add("当前没有可串门的邻居");
            } else {
                for (NeighborFarm n : neighbors.values()) {
                    displayItems.add(n.name + "   （" + n.plots.size() + " 块地可操作）");
                }
            }
        } else {
            NeighborFarm n = neighbors.get(selectedNeighborId);
            // A selected id that has vanished falls back to the neighbour list. The recursive call
            // runs once, since the selection is then null.
            if (n == null) {
                selectedNeighborId = null;
                refreshList();
                return;
            }
            statusText.setText(n.name + " 的农场（点击地块操作）");
            if (n.plots.isEmpty()) {
                displayItems.add("该邻居无可操作的地块");
            } else {
                for (JsonObject t : n.plots) {
                    displayItems.add(describePlot(t));
                }
            }
        }
        listAdapter.clear();
        listAdapter.addAll(displayItems);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the dialog items only from the plot's capability flags, so the menu never offers an
     * action the server did not mark as allowed.
     */
    private void showPlotActions(NeighborFarm n, JsonObject t) {
        List<String> actions = new ArrayList<>();
        if (JsonUtils.getBoolean(t, "can_steal")) actions.add("偷取产物");
        if (JsonUtils.getBoolean(t, "can_water")) actions.add("浇水（缩短时间，得经验）");
        if (JsonUtils.getBoolean(t, "can_fertilize")) actions.add("施肥（缩短时间+增产，得经验）");
        if (JsonUtils.getBoolean(t, "can_pesticide")) actions.add("打药（治虫+增产，得经验）");

        if (actions.isEmpty()) {
            ToastUtil.showToast(this, "该地块无可做操作");
            return;
        }
        String[] arr = actions.toArray(new String[0]);
        // Slot numbers are zero-based in the data and shown one-based, so slot 0 appears as plot
        // 1.
        new AlertDialog.Builder(this)
                .setTitle(JsonUtils.getStringField(t, "crop_name") + "（" + (JsonUtils.getInt(t, "slot") + 1) + "号地）")
                .setItems(arr, (dialog, idx) -> {
                    // The chosen action is recognised by a keyword in its label, so these checks
                    // must stay in step with the label texts above. Any item that is none of the
                    // first three falls to pesticide.
                    String act = arr[idx];
                    if (act.contains("偷取")) sendSteal(n, t);
                    else if (act.contains("浇水")) sendHelp(t, "water");
                    else if (act.contains("施肥")) sendHelp(t, "fertilize");
                    else sendHelp(t, "pesticide");
                })
                .setNegativeButton("取消", null).show();
    }

    private void sendSteal(NeighborFarm n, JsonObject t) {
        // The dialog is only reachable from a drilled-in plot view, so normally the selected id is
        // used; the plot's own victim id is the fallback.
        int victimId = selectedNeighborId != null ? selectedNeighborId : JsonUtils.getInt(t, "victim_id");
        JsonObject body = new JsonObject();
        body.addProperty("victim_id", victimId);
        body.addProperty("slot", JsonUtils.getInt(t, "slot"));
        apiService.steal(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    // On success the server's message field is shown as the steal result, with a
                    // default text when it is empty.
                    String msg = JsonUtils.parseErrorMessage(response.body());
                    showStealResult(true, msg.isEmpty() ? "偷取成功" : msg);
                    soundManager.playRoundEnd();
                } else {
                    String errMsg = JsonUtils.getResponseErrorMessage(response);
                    showStealResult(false, errMsg);
                    // Failure messages that mention the dog or a bite get an extra sound cue on
                    // top of the dialog.
                    if (errMsg != null && (errMsg.contains("狗") || errMsg.contains("咬"))) {
                        soundManager.playCountdown();
                    }
                }
                // Reloads after both success and failure, so the plot's flags and counts reflect
                // the server state. After a network failure no reload happens.
                reloadTargets();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showStealResult(false, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Unlike stealing, helping takes the victim id from the plot object itself and names the care
     * action in the body.
     */
    private void sendHelp(JsonObject t, String action) {
        JsonObject body = new JsonObject();
        body.addProperty("victim_id", JsonUtils.getInt(t, "victim_id"));
        body.addProperty("slot", JsonUtils.getInt(t, "slot"));
        body.addProperty("action", action);
        apiService.farmHelp(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(StealActivity.this, JsonUtils.parseErrorMessage(response.body()));
                } else {
                    ToastUtil.showToast(StealActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
                reloadTargets();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StealActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void showStealResult(boolean success, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(success ? "偷菜结果" : "偷菜失败")
                .setMessage(msg)
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Builds a list row of up to three lines: crop name with growth state and one-based plot
     * number, then the soonest care due (when there is one), then the allowed actions.
     */
    private String describePlot(JsonObject t) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(JsonUtils.getStringField(t, "crop_name"));
        if (JsonUtils.getBoolean(t, "mature")) {
            sb.append("（已成熟）");
        } else {
            sb.append("（种植中）");
        }
        sb.append("  ").append(JsonUtils.getInt(t, "slot") + 1).append("号地");

        String cd = describeNextDue(t);
        if (!cd.isEmpty()) {
            sb.append("\n    ").append(cd);
        }

        // `ac` is the same builder as `sb`, so the action line is appended onto the text built so
        // far.
        StringBuilder ac = sb.append("\n    ");
        List<String> actions = new ArrayList<>();
        if (JsonUtils.getBoolean(t, "can_steal")) actions.add("偷取");
        if (JsonUtils.getBoolean(t, "can_water")) actions.add("浇水");
        if (JsonUtils.getBoolean(t, "can_fertilize")) actions.add("施肥");
        if (JsonUtils.getBoolean(t, "can_pesticide")) actions.add("打药");

        if (actions.isEmpty()) {
            ac.append("无可做操作");
        } else {
            ac.append("可做：").append(String.join(" / ", actions));
        }
        return ac.toString();
    }

    // Picks the care action (water, fertilize, pesticide) that is due soonest.
    private String describeNextDue(JsonObject t) {
        String nextText = "";
        int nextMin = Integer.MAX_VALUE;
        // A plot with glue applied is left out of the watering countdown entirely.
        boolean glueApplied = JsonUtils.getBoolean(t, "glue_applied");

        if (!glueApplied) {
            boolean waterReady = JsonUtils.getBoolean(t, "water_ready");
            int remain;
            if (waterReady) {
                remain = 0;
            } else {
                // `minutesUntil` yields whole minutes, converted here to seconds because
                // `formatMinutes` expects seconds; for example, 90 minutes becomes 5400, which
                // formats as 1 hour 30 minutes.
                remain = minutesUntil(JsonUtils.getStringField(t, "water_due_at")) * 60;
            }
            String txt = waterReady ? "该浇水了" : "距离浇水还剩余 " + formatMinutes(remain);
            // Strict less-than means that on a tie the earlier check wins, in the order water,
            // fertilize, pesticide. For example, if both water and fertilizer are ready (both 0),
            // the watering text is kept.
            if (remain < nextMin) {
                nextMin = remain;
                nextText = txt;
            }
        }

        if (!JsonUtils.getBoolean(t, "fertilizer_applied")) {
            boolean readyFert = JsonUtils.getBoolean(t, "fertilize_ready");
            int remain;
            if (readyFert) {
                remain = 0;
            } else {
                remain = minutesUntil(JsonUtils.getStringField(t, "fertilize_due_at")) * 60;
            }
            String txt = readyFert ? "该施肥了" : "距离施肥还剩余 " + formatMinutes(remain);
            if (remain < nextMin) {
                nextMin = remain;
                nextText = txt;
            }
        }

        // Pesticide only counts while pests are active and no pesticide has been applied yet.
        if (JsonUtils.getBoolean(t, "pest_active") && !JsonUtils.getBoolean(t, "pesticide_applied")) {
            boolean medReady = JsonUtils.getBoolean(t, "medicine_ready");
            int remain;
            if (medReady) {
                remain = 0;
            } else {
                remain = minutesUntil(JsonUtils.getStringField(t, "medicine_due_at")) * 60;
            }
            String txt = medReady ? "该打药了（有虫害）" : "距离打药还剩余 " + formatMinutes(remain) + "（有虫害）";
            if (remain < nextMin) {
                nextMin = remain;
                nextText = txt;
            }
        }

        return nextText;
    }

    /**
     * Returns whole minutes from now until the timestamp, floored and clamped at 0. A null, empty
     * or unparsable value also gives 0, which callers then format as already due.
     */
    private int minutesUntil(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return 0;
        try {
            String parsed = dateStr;
            // Fractional seconds and anything after them (such as a zone suffix) are cut off, so
            // the remaining text is read in the device's default time zone.
            if (parsed.contains(".")) parsed = parsed.substring(0, parsed.indexOf('.'));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            long due = sdf.parse(parsed).getTime();
            long now = System.currentTimeMillis();
            // Integer division floors. For example, a due time 150 s away gives 2, and 59 s away
            // gives 0.
            return (int) Math.max(0, (due - now) / 60000);
        } catch (Exception e) {
            return 0;
        }
    }

    // Formats a duration given in seconds as hours and minutes.
    private String formatMinutes(int totalSeconds) {
        // A duration of zero or less, including every unparsable or past due time, gets the same
        // text.
        if (totalSeconds <= 0) return "即将成熟";
        int minutes = totalSeconds / 60;
        if (minutes <= 0) return "不到1分钟";
        int hours = minutes / 60;
        int remMinutes = minutes % 60;
        // Example: 5400 seconds gives 90 minutes, which splits into 1 hour and 30 minutes.
        if (hours > 0) return hours + "小时" + remMinutes + "分钟";
        return remMinutes + "分钟";
    }
}
