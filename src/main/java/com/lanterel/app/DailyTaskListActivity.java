/*
 * Shows the signed-in user's daily tasks, fetched from the backend, and lets them accept a task or
 * collect its reward from the list. onCreate reads the auth header and builds the API service,
 * then calls loadTasks. loadTasks turns each JSON task into a TaskItem in the shared tasks list,
 * which TaskAdapter renders. A row's button is routed by claimReward according to status: it
 * either calls the accept or claim endpoint or shows a hint, and on success it edits the item in
 * place and redraws. Tapping a row opens the detail screen, and a RESULT_OK from it triggers a
 * full reload.
 */
package com.lanterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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
 * 每日任务列表页：
 * 1. 任务列表来自后端 taskDaily 接口；
 * 2. 领取任务（status=-1）：点击"领取任务"→ taskAccept（task_def_id）→ 成功后本地标记进行中；
 * 3. 领取奖励（status=1）：点击"领取奖励"→ taskClaim（task_def_id）→ 成功后显示奖励弹窗；
 * 4. 进行中（status=0）：点击"去完成"→ 提示先完成对应玩法；
 * 5. 已完成（status=2）：灰色"已完成"标记，隐藏按钮。
 */
public class DailyTaskListActivity extends AppCompatActivity {
    /**
     * Ties the request started in openDetail to the check in onActivityResult. Only this code
     * combined with RESULT_OK reloads the list.
     */
    private static final int REQUEST_TASK_DETAIL = 1001;

    private ListView listView;
    private TextView emptyView;
    private String token;
    private ApiService apiService;
    private TaskAdapter adapter;
    /**
     * Shared by loadTasks, which clears and refills it, by the adapter, which reads it on every
     * bind, and by the accept/claim callbacks, which change its items in place. The reference is
     * final, so the adapter always sees the same list object.
     */
    private final List<TaskItem> tasks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_task_list);

        // 标题由 Intent 传入，缺省为「每日任务」
        String title = getIntent().getStringExtra("title");
        // An empty extra is treated the same as a missing one, so the header never shows blank.
        if (title == null || title.isEmpty()) {
            title = "每日任务";
        }

        listView = findViewById(R.id.task_list_view);
        emptyView = findViewById(R.id.task_empty_view);
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(title);

        findViewById(R.id.back_btn).setOnClickListener(this::onBackClick);

        // 初始化 Token 和 API 服务
        token = JsonUtils.buildAuthHeader(this);
        // The service is created before the login check, but it is only used after the check
        // passes.
        apiService = ApiClient.get().create(ApiService.class);

        // 未登录：提示并关闭
        if (token.isEmpty()) {
            // Finishing here returns before the adapter is attached and before loadTasks runs, so
            // no task request is sent without a header.
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // The adapter must be attached before loadTasks, because the response callback calls
        // notifyDataSetChanged on it.
        adapter = new TaskAdapter();
        listView.setAdapter(adapter);
        loadTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scene is set again on every resume, including when returning from the detail screen.
        BackgroundMusicManager.get(this).setScene("dailytask");
    }

    /** 返回按钮点击事件 */
    private void onBackClick(View view) {
        finish();
    }

    /** 从后端加载每日任务列表 */
    private void loadTasks() {
        apiService.taskDaily(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The request may finish after the screen has been closed. Returning early avoids
                // updating views of a finished activity.
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null) {
                    ToastUtil.showToast(DailyTaskListActivity.this,
                            "任务加载失败：" + JsonUtils.getResponseErrorMessage(response));
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("加载失败：" + JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(response.body());
                // The list is cleared only after a successful response, so a reload replaces the
                // rows instead of appending to them. A failed load leaves the previous rows in
                // place.
                tasks.clear();
                // A missing or non-array "tasks" field is handled as an empty list, which ends in
                // the "暂无任务" empty view.
                JsonArray list = data.has("tasks") && data.get("tasks").isJsonArray()
                        ? data.getAsJsonArray("tasks") : new JsonArray();
                for (JsonElement el : list) {
                    // Entries that are not objects are skipped without any message, so the row
                    // count can be lower than the array length.
                    if (!el.isJsonObject()) continue;
                    JsonObject item = el.getAsJsonObject();
                    int status = JsonUtils.getInt(item, "status");
                    int needClaim = JsonUtils.getInt(item, "need_claim");
                    String name = JsonUtils.getStringField(item, "name");
                    String desc = JsonUtils.getStringField(item, "description");
                    int progress = JsonUtils.getInt(item, "progress");
                    int target = JsonUtils.getInt(item, "target");
                    // A missing rewards object is replaced by an empty one, so the text lookup
                    // always receives a JsonObject.
                    JsonObject rewards = item.has("rewards") && item.get("rewards").isJsonObject()
                            ? item.getAsJsonObject("rewards") : new JsonObject();
                    String rewardText = JsonUtils.getStringField(rewards, "text");

                    TaskItem taskItem = new TaskItem();
                    taskItem.title = name;
                    taskItem.description = desc;
                    taskItem.reward = rewardText;
                    taskItem.target = target;
                    taskItem.progress = progress;
                    taskItem.status = status;
                    taskItem.defId = JsonUtils.getInt(item, "task_def_id");
                    // claimable：status=1（已达成待领取）且 need_claim=1
                    taskItem.claimable = (status == 1 && needClaim == 1);
                    // 状态文本：根据 status 生成展示字符串
                    if (status == 2) {
                        taskItem.statusText = "已完成  奖励：" + rewardText;
                    } else if (status == 1) {
                        taskItem.statusText = "进度 " + progress + "/" + target + "（已达成，待领取）  奖励：" + rewardText;
                    } else if (status == 0) {
                        // For example, status 0 with progress 3 and target 5 gives "进度 3/5（进行中）
                        // 奖励：" followed by the reward text.
                        taskItem.statusText = "进度 " + progress + "/" + target + "（进行中）  奖励：" + rewardText;
                    } else {
                        // 其他状态（如 -1）：未领取
                        taskItem.statusText = "未领取（点击领取任务后开始计进度）  奖励：" + rewardText;
                    }
                    tasks.add(taskItem);
                }
                adapter.notifyDataSetChanged();
                // The empty view is hidden whenever at least one row was parsed. It is shown with
                // "暂无任务" when none were.
                emptyView.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
                if (tasks.isEmpty()) {
                    emptyView.setText("暂无任务");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(DailyTaskListActivity.this, "网络错误：" + t.getMessage());
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("网络错误：" + t.getMessage());
            }
        });
    }

    /** 按钮点击：按状态领取任务、提示进行中或调用 taskClaim 领取奖励 */
    private void claimReward(TaskItem item, int position) {
        if (item == null) return;
        if (item.status == 2) return; // 已完成不可重复领取
        // The token is checked again because this is a click handler and can be reached from any
        // bound row.
        if (token == null || token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }

        // 未领取任务（status=-1）：点击"领取任务"触发 accept
        if (item.status == -1) {
            acceptTask(item, position);
            return;
        }
        // 进行中任务（status=0）：提示先完成对应玩法
        if (item.status == 0) {
            ToastUtil.showToast(this, "任务进行中，请先完成对应玩法（进度 "
                    + item.progress + "/" + item.target + "）");
            return;
        }

        // 已达成待领取（status=1）：调 claim 接口
        JsonObject body = new JsonObject();
        body.addProperty("task_def_id", item.defId);
        apiService.taskClaim(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Success requires three things: an HTTP success, a non-null body, and a body that
                // passes isSuccess. On any failure the item is left unchanged, so its button stays
                // available to retry.
                if (!response.isSuccessful() || response.body() == null
                        || !JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(DailyTaskListActivity.this,
                            JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                // 本地标记为已完成
                item.status = 2;
                item.claimable = false;
                item.statusText = "已完成  奖励：" + item.reward;
                adapter.notifyDataSetChanged();
                // 弹出奖励弹窗
                JsonObject data = JsonUtils.getDataObject(response.body());
                // The response's data object is passed to the dialog, with null as the third
                // argument.
                RewardDialog.showRewardDialog(DailyTaskListActivity.this, data, null);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showToast(DailyTaskListActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /** 接单任务：未领取任务（status=-1）点击"领取任务"时调用 taskAccept */
    private void acceptTask(TaskItem item, int position) {
        if (item == null) return;
        if (token == null || token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("task_def_id", item.defId);
        apiService.taskAccept(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful() || response.body() == null
                        || !JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(DailyTaskListActivity.this,
                            JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                ToastUtil.showToast(DailyTaskListActivity.this, "任务已领取，开始进行吧！");
                // 接单成功，本地标记为进行中
                item.status = 0;
                item.claimable = false;
                item.statusText = "进度 " + item.progress + "/" + item.target
                        + "（进行中）  奖励：" + item.reward;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showToast(DailyTaskListActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /** 打开任务详情页 */
    private void openDetail(TaskItem item) {
        // The row's current fields are passed as extras under these keys. This includes any status
        // already changed locally by accept or claim.
        Intent i = new Intent(this, DailyTaskDetailActivity.class);
        i.putExtra("def_id", item.defId);
        i.putExtra("name", item.title);
        i.putExtra("desc", item.description);
        i.putExtra("reward", item.reward);
        i.putExtra("progress", item.progress);
        i.putExtra("target", item.target);
        i.putExtra("status", item.status);
        startActivityForResult(i, REQUEST_TASK_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 详情页返回 RESULT_OK 时重新加载列表
        if (requestCode == REQUEST_TASK_DETAIL && resultCode == RESULT_OK) {
            loadTasks();
        }
    }

    /** 任务项数据结构 */
    static class TaskItem {
        int defId;          // 任务定义 id（accept/claim 接口的 task_def_id）
        String title;       // 任务名称
        String statusText;  // 状态文字（进度/待领取/已完成/未领取）
        String description; // 任务描述
        String reward;      // 奖励文本（后端 rewards.text）
        int target;         // 进度目标值
        int progress;       // 当前进度
        int status;         // 0进行中 1已达成（待领取） 2已完成 -1未领取
        boolean claimable;  // status==1 且 need_claim==1
    }

    /** 任务列表适配器 */
    class TaskAdapter extends BaseAdapter {
        @Override
        public int getCount() { return tasks.size(); }
        @Override
        public Object getItem(int position) { return tasks.get(position); }
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled row views keep the state of the row they last showed. Every branch below
            // must therefore reset text, color, visibility and listeners.
            if (view == null) {
                view = LayoutInflater.from(DailyTaskListActivity.this)
                        .inflate(R.layout.item_daily_task, parent, false);
            }
            TaskItem item = tasks.get(position);

            TextView titleView = view.findViewById(R.id.title_text);
            TextView statusView = view.findViewById(R.id.tv_status);
            TextView descView = view.findViewById(R.id.tv_status_label);
            Button claimBtn = view.findViewById(R.id.btn_claim);

            titleView.setText(item.title != null ? item.title : "");
            statusView.setText(item.statusText != null ? item.statusText : "");

            // 无障碍：子 TextView 不单独朗读，由整行的内容描述统一播报
            titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            statusView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            descView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // 根据 status 决定状态标签和按钮：
            //   -1 未领取：按钮「领取任务」→ 调 taskAccept 接单
            //    0 进行中：按钮「去完成」→ 提示先完成对应玩法
            //    1 待领取：按钮「领取奖励」→ 调 taskClaim 领奖
            //    2 已完成：灰色「已完成」，隐藏按钮
            if (item.status == 2) {
                descView.setVisibility(View.VISIBLE);
                descView.setText("已完成");
                // This is an ARGB constant with full alpha, used as the grey for finished tasks.
                descView.setTextColor(0xFF8A8298);
                claimBtn.setVisibility(View.GONE);
            } else {
                descView.setVisibility(View.VISIBLE);
                if (item.status == 1) {
                    descView.setText("待领取");
                    descView.setTextColor(0xFFFFD54F);
                } else if (item.status == 0) {
                    descView.setText("进行中");
                    descView.setTextColor(0xFF6FB1FF);
                } else {
                    descView.setText("未领取");
                    descView.setTextColor(0xFF6FB1FF);
                }
                // The button is made visible again explicitly, because a view recycled from a
                // finished row arrives with it set to GONE.
                claimBtn.setVisibility(View.VISIBLE);
                // 按钮文案按 status 区分
                String btnText = (item.status == 1) ? "领取奖励"
                        : (item.status == 0) ? "去完成" : "领取任务";
                claimBtn.setText(btnText);
                // The lambda captures this row's item at bind time. Rebinding the view replaces
                // the listener, so a recycled button never acts on an old item.
                claimBtn.setOnClickListener(v -> claimReward(item, position));
            }

            // 行点击打开任务详情页
            // The whole row opens the details in every status, including finished tasks that have
            // no button.
            view.setOnClickListener(v -> openDetail(item));

            // 按钮保持可单独聚焦操作
            claimBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            // 无障碍：整行内容描述包含标题、状态文字、状态标签和可执行操作
            view.setContentDescription(
                    (item.title != null ? item.title : "")
                    + "，" + (item.statusText != null ? item.statusText : "")
                    + (item.status == 2 ? "，状态：已完成" : (item.status == 1 ? "，状态：待领取" : (item.status == 0 ? "，状态：进行中" : "，状态：未领取")))
                    + (item.status == 2 ? "，点击查看任务详情"
                    : (item.status == 1 ? "，可点击领取奖励，或点击查看任务详情"
                    : (item.status == 0 ? "，进行中，可点击查看任务详情"
                    : "，可点击领取任务开始任务，或点击查看任务详情"))));

            return view;
        }
    }
}
