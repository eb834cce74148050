/*
 * Shows the signed-in user's cat and lets them name it or adopt a new one. Each screen load goes
 * through loadCatInfo, whose async callback unwraps the cat object and hands it to renderCat.
 * renderCat fills the four cached TextViews, shows the re-adopt button only for a cat not marked
 * alive, and opens the naming dialog for a living unnamed cat. Both dialogs post to the server
 * through ApiService with the auth header built in onCreate, and each successful path ends by
 * calling loadCatInfo again so the screen shows the server's updated cat. The remaining buttons
 * only launch sibling screens.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CatHomeActivity extends AppCompatActivity {

    /**
     * Breed names in spinner order; index i here pairs with index i in BREED_BONUSES, and the
     * chosen name itself is sent as the breed field.
     */
    private static final String[] BREEDS          = { "中华田园", "橘猫", "狸花猫", "布偶猫", "英国短毛猫", "奶牛猫" };
    private static final String[] BREED_BONUSES   = {
        "加成：各项均衡，没有特殊加成（新手友好）",
        "加成：招财 —— 外出打工 / 捕鱼收益 +30%",
        "加成：铁骨 —— 每日健康衰减 -20%（更抗造）",
        "加成：黏人 —— 亲密度增长 +50%",
        "加成：佛系 —— 每日心情衰减 -20%（更省心）",
        "加成：活泼 —— 每天随机事件概率 +50%（惊喜更多）"
    };
    /**
     * Personality names are sent as the personality field; PERSONALITY_DESCS must keep the same
     * length and order because the hint listener indexes it by spinner position.
     */
    private static final String[] PERSONALITIES   = { "粘人", "高冷", "贪吃", "傲娇" };
    private static final String[] PERSONALITY_DESCS = {
        "喜欢撒娇，陪伴收益更高",
        "独立自主，状态更稳",
        "胃口好，喂养回复更多",
        "偶尔任性，小惊喜更多"
    };

    private ApiService apiService;
    /**
     * Auth header value passed as the first argument to every ApiService call; an empty value
     * means nobody is signed in.
     */
    private String userToken;

    // 关键视图引用（用于后续更新）
    private TextView nameView;
    private TextView statsView;
    private TextView statusView;
    private TextView detailsView;

    // 当前显示中的首次领养弹窗（避免重复弹出）
    private AlertDialog adoptDialog;

    // ── onCreate ──────────────────────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_home);

        // Looked up once here; renderCat and the load callbacks only write to these cached views.
        nameView    = findViewById(R.id.tv_name);
        statsView   = findViewById(R.id.tv_stats);
        statusView  = findViewById(R.id.tv_status);
        detailsView = findViewById(R.id.tv_details);

        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        // Every request needs the header, so without it the screen closes before any button is
        // bound or any load starts.
        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // ── 绑定按钮 ──────────────────────────────────────────────────────────
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackClick(v));
        findViewById(R.id.btn_refresh).setOnClickListener(v -> onRefreshClick(v));
        // Care, bag, rank and help go straight to their screens; the other buttons route through
        // the handlers below.
        findViewById(R.id.btn_care).setOnClickListener(v -> startActivity(new Intent(this, CatCareActivity.class)));
        findViewById(R.id.btn_shop).setOnClickListener(v -> onShopClick(v));
        findViewById(R.id.btn_bag).setOnClickListener(v -> startActivity(new Intent(this, CatBagActivity.class)));
        findViewById(R.id.btn_treat).setOnClickListener(v -> onTreatClick(v));
        findViewById(R.id.btn_rank).setOnClickListener(v -> startActivity(new Intent(this, CatRankActivity.class)));
        findViewById(R.id.btn_archive).setOnClickListener(v -> onArchiveClick(v));
        findViewById(R.id.btn_help).setOnClickListener(v -> startActivity(new Intent(this, CatHelpActivity.class)));
        findViewById(R.id.btn_adopt).setOnClickListener(v -> onAdoptClick(v));

        // First load; its result decides whether the naming dialog or the re-adopt button appears.
        loadCatInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again whenever the user comes back from a launched
        // screen, so changes made there show up here; the guard skips loading without a token.
        if (!userToken.isEmpty()) {
            loadCatInfo(); // 每次回到首页都刷新一下猫猫状态
        }
    }

    // ── 按钮回调 ──────────────────────────────────────────────────────────────

    private void onBackClick(View v) { finish(); }

    private void onRefreshClick(View v) { loadCatInfo(); }

    private void onShopClick(View v) {
        startActivity(new Intent(this, CatShopActivity.class));
    }

    private void onTreatClick(View v) {
        startActivity(new Intent(this, CatTreatActivity.class));
    }

    private void onArchiveClick(View v) {
        startActivity(new Intent(this, CatArchiveActivity.class));
    }

    private void onAdoptClick(View v) {
        // renderCat hides btn_adopt while is_alive is 1 and shows it otherwise, which is how this
        // dialog becomes reachable.
        showReadoptDialogAsync();
    }

    // ── 领养弹窗 ──────────────────────────────────────────────────────────────

    private void showAdoptDialogAsync() {
        // runOnUiThread runs the action at once when already on the main thread, as it is from the
        // Retrofit callback that reaches this through renderCat, and posts it otherwise.
        runOnUiThread(this::showAdoptDialog);
    }

    private void showAdoptDialog() {
        // renderCat can run again while this dialog is up (refresh, onResume, the reload after a
        // naming call), and this check keeps a second copy from stacking on top.
        if (adoptDialog != null && adoptDialog.isShowing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("领养你的第一只猫咪");
        builder.setMessage("先选一个品种，再给它起个名字，点击「确定」即可创建成功～");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 12);

        TextView breedLabel = new TextView(this);
        breedLabel.setText("选择品种");
        layout.addView(breedLabel);

        Spinner breedSpinner = new Spinner(this);
        ArrayAdapter<String> breedAdapter = new ArrayAdapter<>(
            this, android.R.layout.simple_spinner_item, BREEDS);
        breedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        breedSpinner.setAdapter(breedAdapter);
        layout.addView(breedSpinner);

        TextView breedBonusHint = new TextView(this);
        // Seeded with the first breed's bonus to match the spinner's initial position 0.
        breedBonusHint.setText(BREED_BONUSES[0]);
        breedBonusHint.setTextSize(13);
        breedBonusHint.setPadding(0, 8, 0, 12);
        layout.addView(breedBonusHint);
        breedSpinner.setOnItemSelectedListener(new BreedHintListener(this, breedBonusHint));

        TextView nameLabel = new TextView(this);
        nameLabel.setText("猫咪名称（必填）");
        layout.addView(nameLabel);

        EditText nameInput = new EditText(this);
        nameInput.setHint("如：咪咪 / 团子 / 旺财");
        nameInput.setMaxLines(1);
        layout.addView(nameInput);

        builder.setView(layout);
        // AlertDialog dismisses itself after a button click, so an empty name closes it with only
        // a toast; the cat stays unnamed and the next load opens it again.
        builder.setPositiveButton("确定", (dialog, which) -> onAdoptDialogConfirm(nameInput, breedSpinner, dialog, which));
        // Back press and outside taps cannot close it, leaving the confirm button as the only way
        // out.
        builder.setCancelable(false);
        // Kept in the field so the isShowing check above can see the live dialog.
        adoptDialog = builder.show();
    }

    /** 领养弹窗「确定」：校验名字，调用命名接口 */
    private void onAdoptDialogConfirm(EditText nameInput, Spinner breedSpinner, DialogInterface dialog, int which) {
        // Trimmed first, so input of only spaces is rejected like an empty field.
        String name  = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            ToastUtil.showToast(this, "请先给猫咪起个名字");
            return;
        }
        // Spinner position maps straight into BREEDS because the adapter was built from that
        // array.
        String breed = BREEDS[breedSpinner.getSelectedItemPosition()];
        nameCat(name, breed);
    }

    // ── 重新领养 ──────────────────────────────────────────────────────────────

    private void showReadoptDialogAsync() {
        runOnUiThread(this::showReadoptDialog);
    }

    private void showReadoptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("重新领养新猫咪");
        builder.setMessage("你的猫咪已经去喵星了，可以重新领养一只新的小伙伴～先选品种和性格，再给它起个名字。");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 12);

        TextView breedLabel = new TextView(this);
        breedLabel.setText("选择品种");
        layout.addView(breedLabel);

        Spinner breedSpinner = new Spinner(this);
        ArrayAdapter<String> breedAdapter = new ArrayAdapter<>(
            this, android.R.layout.simple_spinner_item, BREEDS);
        breedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        breedSpinner.setAdapter(breedAdapter);
        layout.addView(breedSpinner);

        TextView breedBonusHint = new TextView(this);
        breedBonusHint.setText(BREED_BONUSES[0]);
        breedBonusHint.setTextSize(13);
        breedBonusHint.setPadding(0, 8, 0, 12);
        layout.addView(breedBonusHint);
        // Same behaviour as the first dialog's breed hint, through its own listener class.
        breedSpinner.setOnItemSelectedListener(new ReadoptBreedHintListener(this, breedBonusHint));

        TextView personalityLabel = new TextView(this);
        personalityLabel.setText("选择性格");
        layout.addView(personalityLabel);

        Spinner personalitySpinner = new Spinner(this);
        ArrayAdapter<String> personalityAdapter = new ArrayAdapter<>(
            this, android.R.layout.simple_spinner_item, PERSONALITIES);
        personalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        personalitySpinner.setAdapter(personalityAdapter);
        layout.addView(personalitySpinner);

        TextView personalityHint = new TextView(this);
        personalityHint.setText(PERSONALITY_DESCS[0]);
        personalityHint.setTextSize(13);
        personalityHint.setPadding(0, 8, 0, 12);
        layout.addView(personalityHint);
        // The personality hint follows this second spinner the same way, starting from the first
        // description.
        personalitySpinner.setOnItemSelectedListener(new PersonalityHintListener(this, personalityHint));

        TextView nameLabel = new TextView(this);
        nameLabel.setText("猫咪名称（必填）");
        layout.addView(nameLabel);

        EditText nameInput = new EditText(this);
        nameInput.setHint("如：咪咪 / 团子 / 旺财");
        nameInput.setMaxLines(1);
        layout.addView(nameInput);

        builder.setView(layout);
        // Unlike the first dialog, which names an existing cat, this one creates a new cat with
        // breed and personality.
        builder.setPositiveButton("领养", (dialog, which) ->
            onReadoptConfirm(nameInput, breedSpinner, personalitySpinner, dialog, which));
        // Cancel is given as an explicit button because back press and outside taps are disabled
        // just below.
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.setCancelable(false);
        builder.show();
    }

    /** 重新领养弹窗「领养」：校验名字，调用创建接口 */
    private void onReadoptConfirm(EditText nameInput, Spinner breedSpinner,
                                  Spinner personalitySpinner, DialogInterface dialog, int which) {
        // Same trim-and-reject rule as the first dialog; on the toast path the dialog still
        // closes.
        String name        = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            ToastUtil.showToast(this, "请先给猫咪起个名字");
            return;
        }
        String breed        = BREEDS[breedSpinner.getSelectedItemPosition()];
        // Personality position indexes PERSONALITIES just as the breed position indexes BREEDS.
        String personality  = PERSONALITIES[personalitySpinner.getSelectedItemPosition()];
        createCat(name, breed, personality);
    }

    // ── 猫咪操作 ──────────────────────────────────────────────────────────────

    private void nameCat(String name, String breed) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("breed", breed);

        // Reloads on any HTTP response without checking its body; the refreshed cat shows whether
        // naming took, and a still-unnamed cat reopens the dialog.
        apiService.catName(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Callbacks can arrive after the user has left; views of a finishing or destroyed
                // activity are not touched.
                if (isActivityDead()) return;
                loadCatInfo(); // 刷新主界面
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isActivityDead()) return;
                // Only transport failures reach onFailure, so the toast carries the exception's
                // message.
                ToastUtil.showToast(CatHomeActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void createCat(String name, String breed, String personality) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("breed", breed);
        body.addProperty("personality", personality);

        apiService.catNew(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isActivityDead()) return;
                JsonObject json = response.body();
                // A null body or one JsonUtils does not judge successful both go to the error
                // toast, with text from getResponseErrorMessage.
                if (json != null && JsonUtils.isSuccess(json)) {
                    ToastUtil.showToast(CatHomeActivity.this, "欢迎新成员加入家庭！");
                    // Reload so the new cat replaces the departed one on screen and the re-adopt
                    // button hides.
                    loadCatInfo();
                } else {
                    String msg = JsonUtils.getResponseErrorMessage(response);
                    ToastUtil.showToast(CatHomeActivity.this, "领养失败：" + msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isActivityDead()) return;
                ToastUtil.showToast(CatHomeActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // ── 加载猫咪信息 ──────────────────────────────────────────────────────────

    private void loadCatInfo() {
        // Placeholder until the callback overwrites nameView with the cat name or an error word.
        nameView.setText("加载中…");
        apiService.catInfo(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isActivityDead()) return;
                JsonObject json = response.body();
                if (json != null && JsonUtils.isSuccess(json)) {
                    // A missing or non-object cat falls back to an empty object, so renderCat
                    // still runs with whatever values the JsonUtils getters give for absent
                    // fields.
                    JsonObject data = JsonUtils.getDataObject(json);
                    // data.cat 才是猫咪数据，需要解包一次
                    JsonObject cat = data.has("cat") && data.get("cat").isJsonObject()
                            ? data.getAsJsonObject("cat") : new JsonObject();
                    renderCat(cat);
                } else {
                    // On failure only name and details change; the stats and status lines keep
                    // their previous text.
                    nameView.setText("加载失败");
                    detailsView.setText(JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isActivityDead()) return;
                nameView.setText("网络错误");
                detailsView.setText("网络错误：" + t.getMessage());
            }
        });
    }

    // ── 渲染猫咪信息 ──────────────────────────────────────────────────────────

    private void renderCat(JsonObject cat) {
        String name        = JsonUtils.getStringField(cat, "name");
        String breed       = JsonUtils.getStringField(cat, "breed");
        String personality = JsonUtils.getStringField(cat, "personality");
        int    mood        = JsonUtils.getInt(cat, "mood");
        int    health      = JsonUtils.getInt(cat, "health");
        int    clean       = JsonUtils.getInt(cat, "clean");
        String ageLabel    = JsonUtils.getStringField(cat, "age_label");
        int    level       = JsonUtils.getInt(cat, "level");
        int    illness     = JsonUtils.getInt(cat, "illness_state");
        String illnessLabel = JsonUtils.getStringField(cat, "illness_label");
        int    bond        = JsonUtils.getInt(cat, "bond");
        // total_earned is read as a long and shown through JsonUtils.formatCount in both living
        // status lines.
        long   totalEarned = JsonUtils.getLong(cat, "total_earned");
        int    isAlive     = JsonUtils.getIntOrDefault(cat, "is_alive", 1);

        // 名字 + 品种行
        nameView.setText(name);
        statsView.setText(String.format(Locale.CHINA, "%s · %s　|　%s　Lv.%d", breed, personality, ageLabel, level));

        // 品种加成说明行（如有）
        String breedBonusText = JsonUtils.getStringField(cat, "breed_bonus_text");
        // Empty bonus text adds nothing; otherwise another full-width bar segment is appended to
        // the line just set.
        if (!breedBonusText.isEmpty()) {
            statsView.setText(statsView.getText() + "　|　" + breedBonusText);
        }

        // 状态行
        String statusText;
        // Death takes precedence over illness: any is_alive other than 1 shows the departed text
        // even if illness_state is positive, while a missing is_alive counts as 1.
        if (isAlive != 1) {
            statusText = "状态：已离世（可在「猫咪档案」缅怀，或重新领养）";
        } else if (illness > 0) {
            statusText = String.format(Locale.CHINA, "状态：生病（%s）　亲密度：%d　累计赚取：%s 银两",
                    illnessLabel, bond, JsonUtils.formatCount(totalEarned));
        } else {
            statusText = String.format(Locale.CHINA, "状态：健康　亲密度：%d　累计为你赚取：%s 银两",
                    bond, JsonUtils.formatCount(totalEarned));
        }
        statusView.setText(statusText);

        // 离世时显示「重新领养」按钮
        View btnAdopt = findViewById(R.id.btn_adopt);
        // Shown only when is_alive is not 1, opening the re-adopt path.
        btnAdopt.setVisibility(isAlive == 1 ? View.GONE : View.VISIBLE);

        // 详细数据区
        StringBuilder sb = new StringBuilder();
        // Lists the name and three stats out of 100, then a summary sentence and a health sentence
        // matching the status line.
        sb.append(String.format(Locale.CHINA, "猫咪名称：%s\n", name));
        sb.append(String.format(Locale.CHINA, "心情：%d/100\n", mood));
        sb.append(String.format(Locale.CHINA, "健康：%d/100\n", health));
        sb.append(String.format(Locale.CHINA, "清洁：%d/100\n", clean));
        sb.append(String.format(Locale.CHINA, "你的猫咪「%s」是一只%s，性格%s，现在%s（%d级）。\n",
                name, breed, personality, ageLabel, level));
        if (illness > 0) {
            sb.append(String.format(Locale.CHINA,
                    "⚠️ 它生病了（%s），请到「治疗疾病」尽快处理，否则会逐日加重。\n", illnessLabel));
        } else {
            sb.append("它现在状态不错，记得常来陪它玩～\n");
        }

        detailsView.setText(sb.toString());

        // 未命名 → 弹起领养对话框
        if (isAlive == 1 && JsonUtils.getIntOrDefault(cat, "is_named", 1) == 0) {
            showAdoptDialogAsync();
        }
    }

    // ── 辅助方法 ──────────────────────────────────────────────────────────────

    /** 品种加成说明，供品种下拉框的提示使用 */
    static String[] getBreedBonuses() {
        // Returns the array itself, read by position from the breed spinner listeners.
        return BREED_BONUSES;
    }

    /** 性格说明，供性格下拉框的提示使用 */
    static String[] getPersonalityDescs() {
        // Read by position from the personality spinner listener.
        return PERSONALITY_DESCS;
    }

    /**
     * 判断 Activity 是否已销毁（网络异步回调里防止操作已销毁的 UI）。
     */
    private boolean isActivityDead() {
        // isFinishing covers an already-called finish(); isDestroyed covers teardown such as a
        // configuration change.
        return isFinishing() || isDestroyed();
    }
}
