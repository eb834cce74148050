/*
 * Lets a logged-in user claim a free machine cat and switch its automatic work on or off.
 * fetchMyCats pulls the cat list into cats, sets loaded and calls renderList. renderList turns
 * cats into display strings plus the parallel rowTypes and rowCats lists, and sets the toggle
 * label and the settings button state. Row clicks look up rowTypes to open the claim dialog;
 * claiming goes through BuyCatCallback and toggling through catToggle, and both reload via
 * fetchMyCats. The list is also reloaded on creation, on every resume and on refresh.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
 * 免费领取机器猫页（非购买页）：展示免费领取机器猫，开启后自动代管干活。
 *
 * <ul>
 *   <li>无机器猫时展示「免费领取机器猫」列表项，点击后领取一台</li>
 *   <li>有机器猫时展示已拥有机器猫列表 + 自动工作提示</li>
 *   <li>调 myCats 加载机器猫</li>
 *   <li>调 buyCat 免费领取机器猫 / catToggle 开关自动工作</li>
 *   <li>「挂机设置」按钮跳转到 {@link MachineCatSettingsActivity}</li>
 * </ul>
 */
public class MachineCatActivity extends AppCompatActivity {

    private String token;
    private ApiService api;

    private TextView statusText;
    private ListView listView;
    private Button toggleButton;
    private Button settingsButton;

    private ArrayAdapter<String> adapter;
    private final List<JsonObject> cats = new ArrayList<>();
    /**
     * False while a myCats request is in flight; renderList does nothing until a reply or a
     * failure sets it back to true.
     */
    private boolean loaded = false;

    /** 渲染条目类型：0=说明文字，1=机器猫，2=可领取提示。 */
    private final List<Integer> rowTypes = new ArrayList<>();
    /** 与 rowTypes 同序：机器猫条目对应 cat，非机器猫为 null。 */
    private final List<JsonObject> rowCats = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_cat);

        statusText = findViewById(R.id.tv_subtitle);
        listView = findViewById(R.id.rv_records);
        toggleButton = findViewById(R.id.btn_toggle);
        settingsButton = findViewById(R.id.btn_settings);
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        // Runs before the adapter is created, so after this early finish the adapter stays null
        // and the guard in onResume skips fetching.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        adapter = new ArrayAdapter<>(this, R.layout.item_lottery_record, new ArrayList<>());
        listView.setAdapter(adapter);

        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        // 刷新按钮
        findViewById(R.id.btn_refresh).setOnClickListener(this::onRefreshClick);
        // 机器猫自动工作开关
        findViewById(R.id.btn_toggle).setOnClickListener(v -> toggleWorking());
        // 挂机设置按钮
        settingsButton.setOnClickListener(this::onSettingsClick);
        // 列表项点击
        listView.setOnItemClickListener((parent, v, position, id) -> onRowClick(parent, v, position, id));

        // 加载机器猫
        fetchMyCats();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so first opening the page sends myCats twice; coming
        // back from another activity, such as the settings page, reloads the state.
        if (!token.isEmpty() && adapter != null) fetchMyCats();
    }

    // ==================== 点击处理 ====================

    private void onBackClick(View v) { finish(); }
    private void onRefreshClick(View v) { fetchMyCats(); }
    private void onSettingsClick(View v) { openSettings(); }

    /** 点击列表项：免费领取提示项触发领取弹窗。 */
    private void onRowClick(AdapterView<?> parent, View v, int position, long id) {
        // Positions outside the rows built by the last renderList are ignored.
        if (position < 0 || position >= rowTypes.size()) return;
        // 无机器猫时列表项为免费领取提示，点击免费领取一台
        if (rowTypes.get(position) == 2) {
            showClaimDialog();
        }
        // 有机器猫时点击列表项不跳转，保持原状；跳转由「挂机设置」按钮触发
    }

    // ==================== 加载机器猫 ====================

    void fetchMyCats() {
        // Marks the list as loading; the status text shows 加载中 until the reply re-renders.
        loaded = false;
        statusText.setText("加载中...");
        api.myCats(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                // cats is emptied on any reply, so an unsuccessful reply, or one without a data
                // array, renders the claim prompt as if no cat existed.
                cats.clear();
                if (resp.isSuccessful() && resp.body() != null) {
                    JsonArray arr = JsonUtils.getDataArray(resp.body());
                    if (arr != null) {
                        for (JsonElement el : arr) {
                            if (el.isJsonObject()) cats.add(el.getAsJsonObject());
                        }
                    }
                }
                loaded = true;
                renderList();
            }
            // On a network failure cats keeps its previous contents and is rendered again,
            // replacing the loading text.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                loaded = true;
                renderList();
            }
        });
    }

    /** 渲染机器猫 / 领取提示列表（点击处理在 onRowClick）。 */
    private void renderList() {
        if (!loaded) return;
        List<String> rows = new ArrayList<>();
        rowTypes.clear();
        rowCats.clear();

        // rows, rowTypes and rowCats are appended in lockstep, so index i in the ListView maps to
        // the same entry in all three; onRowClick depends on this.
        if (cats.isEmpty()) {
            // 无机器猫：展示免费领取机器猫列表项，点击领取一台
            rows.add("    还没有机器猫，免费领取一台即可（无需购买、无需猫粮）");
            rowTypes.add(0); rowCats.add(null);
            rows.add("领取机器猫（免费）  [点击领取]");
            rowTypes.add(2); rowCats.add(null);
        } else {
            // 有机器猫：列表展示各机器猫，标注自动工作状态
            for (JsonObject c : cats) {
                String name = JsonUtils.getStringField(c, "food_name");
                // A missing working field counts as 1, so a cat without it is shown as working.
                int working = JsonUtils.getIntOrDefault(c, "working", 1);
                String state = working == 1 ? "  · 自动工作中" : "  · 已暂停";
                rows.add("    " + name + state);
                rowTypes.add(1); rowCats.add(c);
            }
        }

        statusText.setText("机器猫为授权会员专属：免费领取，无需购买、无需猫粮。\n"
            + "开启后自动干活：农场（收获 / 浇水 / 施肥 / 打药 / 补种）+ 牧场（喂食 / 打扫）+ 宠物照料 + 鱼塘，无需手动点击。\n"
            + "会员到期机器猫自动停止，续期后可再次开启。");

        // 开关状态取首台机器猫的 working；无机器猫时视为未开启
        boolean working = !cats.isEmpty() && JsonUtils.getIntOrDefault(cats.get(0), "working", 1) == 1;
        // Alpha is reset to full on each render; the settings button below uses 0.6 to look
        // disabled.
        toggleButton.setAlpha(1f);
        if (working) {
            toggleButton.setText("机器猫自动工作中（点击暂停）");
            toggleButton.setBackgroundTintList(ColorStateList.valueOf(0xFF5B8C5A));
        } else {
            toggleButton.setText("机器猫未开启（点击开启）");
            toggleButton.setBackgroundTintList(ColorStateList.valueOf(0xFFC9883B));
        }
        // 挂机设置：有机器猫才可用
        settingsButton.setEnabled(!cats.isEmpty());
        settingsButton.setAlpha(cats.isEmpty() ? 0.6f : 1f);

        // The adapter was created over its own list, so that list is cleared and refilled rather
        // than replaced.
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
    }

    // ==================== 自动工作开关 ====================

    private void toggleWorking() {
        // Only the first cat's state drives the toggle. With no cats cur is 0, so newWorking
        // becomes 1; a first cat with working 1, or with no working field, sends 0.
        int cur = cats.isEmpty() ? 0 : JsonUtils.getIntOrDefault(cats.get(0), "working", 1);
        int newWorking = cur == 1 ? 0 : 1;

        JsonObject body = new JsonObject();
        body.addProperty("working", newWorking);

        api.catToggle(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (resp.isSuccessful() && resp.body() != null && JsonUtils.isSuccess(resp.body())) {
                    ToastUtil.showToast(MachineCatActivity.this, JsonUtils.parseErrorMessage(resp.body()));
                } else {
                    ToastUtil.showToast(MachineCatActivity.this, JsonUtils.getResponseErrorMessage(resp));
                }
                // Reloads after both success and error replies, so the button reflects the
                // server's actual state.
                fetchMyCats(); // 刷新状态
            }
            // A network failure only shows a toast and leaves the displayed state unchanged.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MachineCatActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // ==================== 免费领取机器猫 ====================

    /** 跳转挂机设置页（无机器猫时提示先领取）。 */
    private void openSettings() {
        // Repeats the disabled state of the button for any other path into openSettings.
        if (cats.isEmpty()) {
            ToastUtil.showToast(this, "还没有机器猫，请先领取后再设置开关");
            return;
        }
        startActivity(new Intent(this, MachineCatSettingsActivity.class));
    }

    /** 弹窗确认免费领取机器猫。 */
    private void showClaimDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("领取机器猫")
            .setMessage("免费领取一台机器猫？\n授权会员可开启自动工作；会员到期自动停止，续期后可再次开启。")
            .setPositiveButton("领取", this::claimCat)
            .setNegativeButton("取消", null)
            .show();
    }

    /** 调 buyCat 免费领取机器猫。 */
    private void claimCat(DialogInterface dialog, int which) {
        // The claim request carries an empty JSON object as its body.
        JsonObject body = new JsonObject();
        // BuyCatCallback holds this activity and calls the package-private fetchMyCats on success
        // to show the new cat.
        api.buyCat(token, body).enqueue(new BuyCatCallback(this));
    }
}
