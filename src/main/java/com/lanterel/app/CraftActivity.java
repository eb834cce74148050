/*
 * Builds the craft screen for one of three kinds chosen by the "kind" intent extra, and lists
 * recipes fetched from the server as cards with craft buttons. For kind 2 the list has two levels:
 * with selectedZone empty it shows category sections, and picking one reloads with that zone id. A
 * craft runs in a fixed order: button, then material check, then quantity dialog, then progress
 * dialog and sound, then the craftDo request. On success the list reloads and returns to the
 * scroll offset saved in scrollRestoreY. Every async callback checks isFinishing/isDestroyed
 * before it touches views.
 */
package com.lanterel.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 合成界面：炼丹/炼器/产物加工。
 * 产物加工先展示所有加工分类，再进入分类显示该园区的加工配方。
 * 合成完成后先记下滚动位置，重新加载列表后再滚回原位置。
 */
public class CraftActivity extends AppCompatActivity {

    /**
     * Created in onCreate only after a non-empty token is found, so every request path can assume
     * it is non-null.
     */
    private ApiService apiService;
    /**
     * Auth header sent with every request; an empty value makes onCreate close the screen before
     * anything loads.
     */
    private String token;

    private LinearLayout listLayout;
    private TextView statusView;

    /**
     * 1 selects 炼器, 2 selects 产物加工, and any other value falls back to 炼丹; it is sent unchanged as
     * the server's kind parameter and to the sound player.
     */
    private int kind = 0;
    private String kindCn = "炼丹";
    /**
     * Differs from kindCn only for kind 2, where titles say 产物加工 but buttons, dialogs and speech
     * say 加工.
     */
    private String actionCn = "炼丹";
    /**
     * Pixel offset to scroll back to after the next list load; -1 means "don't restore", and it is
     * reset to -1 once used.
     */
    private int scrollRestoreY = -1;
    /**
     * Balance from the latest list response; renderRecipe compares each recipe's cost_silver
     * against it to decide whether the craft button counts as usable.
     */
    private long silverOwned = 0;
    // 产物加工分两层：分类列表 / 某分类的配方；空串表示停在分类列表。
    private String selectedZone = "";
    /**
     * Category entries (zone, name, count, hint) from the latest response; both renderZones and
     * zoneName read them.
     */
    private JsonArray zones = new JsonArray();
    /**
     * Total recipe count across all categories, shown only in the category-level status text.
     */
    private int zoneTotal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_craft);

        // A missing extra gives 0, so the screen defaults to 炼丹.
        kind = getIntent().getIntExtra("kind", 0);
        if (kind == 1) {
            kindCn = "炼器";
        } else if (kind == 2) {
            kindCn = "产物加工";
        } else {
            kindCn = "炼丹";
        }
        // 按钮、提示与播报用的动作名：产物加工叫“加工”，炼丹/炼器沿用原称。
        actionCn = (kind == 2) ? "加工" : kindCn;

        // Returns straight after finish() so no views are bound and no request is made without a
        // token.
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        apiService = ApiClient.get().create(ApiService.class);

        TextView title = findViewById(R.id.tv_title);
        title.setText(kindCn);

        statusView = findViewById(R.id.tv_status);
        listLayout = findViewById(R.id.ll_list);

        findViewById(R.id.btn_back).setOnClickListener(this::onCloseClick);

        // The first load uses selectedZone "", so kind 2 always opens at the category level.
        loadRecipes();
    }

    /**
     * Handles only one case: kind 2 inside a category, where Back returns to the category list.
     * Every other case leaves the screen normally.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // 加工在配方层按返回，先回到“选择加工分类”，避免一返回就离开合成页。
        if (kind == 2 && !selectedZone.isEmpty()) {
            selectedZone = "";
            // Clears any pending offset so the category list starts at the top and does not reuse
            // a recipe-list position.
            scrollRestoreY = -1;
            loadRecipes();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Clears the list at once, so stale cards never stay visible while the request is in flight.
     * The callback stores silver, zones and zone_total first, because renderList and renderRecipe
     * read those fields.
     */
    private void loadRecipes() {
        statusView.setText("加载中...");
        listLayout.removeAllViews();

        apiService.craftList(token, kind, selectedZone)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The activity may have closed while the request was in flight; touching
                        // its views then would act on a dead screen.
                        if (isFinishing() || isDestroyed()) return;
                        JsonObject body = response.body();
                        if (body == null || !JsonUtils.isSuccess(body)) {
                            statusView.setText("加载失败，请返回后重试");
                            return;
                        }
                        JsonObject data = JsonUtils.getDataObject(body);
                        silverOwned = JsonUtils.getLong(data, "silver");
                        // A missing or non-array "zones" becomes an empty array, so renderZones
                        // falls into its "no recipes" message and never fails on null.
                        zones = data.has("zones") && data.get("zones").isJsonArray()
                                ? data.getAsJsonArray("zones") : new JsonArray();
                        zoneTotal = JsonUtils.getInt(data, "zone_total");
                        JsonArray list = data.has("list") && data.get("list").isJsonArray()
                                ? data.getAsJsonArray("list") : new JsonArray();
                        renderList(list);

                        // Tells accessibility services the content changed, because the whole list
                        // was just replaced.
                        triggerScrollEvent();

                        ScrollView sv = getScrollView();
                        if (sv != null && scrollRestoreY >= 0) {
                            final int y = scrollRestoreY;
                            // Posted so the scroll runs after the new children have been laid out;
                            // scrolling at once could be clamped to the still-empty content
                            // height.
                            sv.post(() -> {
                                sv.scrollTo(0, y);
                                triggerScrollEvent();
                            });
                            // Reset at once so a later reload (zone change, Back) does not jump to
                            // this old position again.
                            scrollRestoreY = -1;
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        statusView.setText("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
                    }
                });
    }

    /**
     * Any exception while reading the JSON, such as a list element that is not an object, is
     * caught and reported, so one bad entry does not crash the screen; cards added before the
     * failure stay visible.
     */
    private void renderList(JsonArray list) {
        try {
            listLayout.removeAllViews();

            // The category level ignores the passed list and draws from the zones field.
            if (kind == 2 && selectedZone.isEmpty()) {
                renderZones();
                return;
            }

            if (kind == 2) {
                statusView.setText("当前：" + zoneName(selectedZone) + "，共 " + list.size() + " 个配方。\n按返回键可以重新选择加工分类。");
            } else {
                statusView.setText("共 " + list.size() + " 个" + kindCn + "配方");
            }
            // An empty list still shows the count line above, followed by a hint to add recipes in
            // the admin config.
            if (list.size() == 0) {
                addTextToList("暂无" + kindCn + "配方，请到后台「" + kindCn + "配置」中添加。",
                        15,
                        parseHexColor("#B0A8C0"),
                        false,
                        10);
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                JsonObject recipe = list.get(i).getAsJsonObject();
                renderRecipe(recipe);
            }
        } catch (Exception e) {
            reportError("renderList", e);
        }
    }

    /**
     * Each category becomes a section with a heading (name, count, hint) and a button. The
     * button's callback captures the category's count, name and zone id, so no index lookup
     * happens when it is tapped.
     */
    private void renderZones() {
        statusView.setText("加工配方共 " + zoneTotal + " 条，已按园区分成 " + zones.size()
                + " 类。\n先选一个分类，进去就是这个园区的加工配方；进去后按返回键可以重新选分类。");

        if (zones.size() == 0) {
            addTextToList("暂无加工配方，请到后台「产物加工配置」中添加。", 15,
                    parseHexColor("#B0A8C0"), false, 10);
            return;
        }
        for (int i = 0; i < zones.size(); i++) {
            JsonObject z = zones.get(i).getAsJsonObject();
            String zoneId = JsonUtils.getStringField(z, "zone");
            String name = JsonUtils.getStringField(z, "name");
            int count = JsonUtils.getInt(z, "count");
            String hint = JsonUtils.getStringField(z, "hint");

            LinearLayout section = addSection(10);
            TextView nameView = addTextToLayout(section, name + "（" + count + " 项）\n" + hint,
                    14,
                    -1,
                    true,
                    0);
            markAsHeading(nameView);
            String label = count > 0 ? "进入" + name : name + "暂无配方";
            Button button = addButton(section, label,
                    parseHexColor(count > 0 ? "#7A3FB0" : "#555555"),
                    () -> onZoneSelected(count, name, zoneId));
            // Empty categories stay enabled and are only dimmed, so a tap reaches onZoneSelected
            // and shows a toast instead of doing nothing.
            button.setEnabled(true);
            button.setAlpha(count > 0 ? 1f : 0.6f);
        }
    }

    /**
     * Rejects empty categories with a toast. Otherwise it stores the zone id and reloads, and
     * renderList then takes the recipe branch because selectedZone is no longer empty.
     */
    private void onZoneSelected(int count, String name, String zoneId) {
        if (count <= 0) {
            ToastUtil.showToast(this, name + "暂时没有加工配方");
            return;
        }
        selectedZone = zoneId;
        loadRecipes();
    }

    /**
     * Draws one card. A recipe with materials gets a text block, a shortage check and a craft
     * button; a recipe without materials gets only a note and no button.
     */
    private void renderRecipe(JsonObject recipe) {
        try {
            int rid = JsonUtils.getInt(recipe, "id");
            String name = JsonUtils.getStringField(recipe, "name");
            int costSilver = JsonUtils.getInt(recipe, "cost_silver");
            int resultQty = JsonUtils.getInt(recipe, "result_quantity");

            JsonArray materials = recipe.has("materials") && recipe.get("materials").isJsonArray()
                    ? recipe.getAsJsonArray("materials") : new JsonArray();

            LinearLayout card = addSection(12);

            if (materials.size() > 0) {
                StringBuilder content = new StringBuilder();
                content.append(name).append("\n");
                content.append("所需材料：");
                List<String> lacking = new ArrayList<>();
                // A material is short when owned < need, and silver is short when cost_silver >
                // silverOwned. Every shortfall is collected with its numbers, so the toast can
                // list them all at once.
                boolean enoughMaterials = true;
                for (int i = 0; i < materials.size(); i++) {
                    JsonObject material = materials.get(i).getAsJsonObject();
                    String materialName = JsonUtils.getStringField(material, "item_name");
                    int need = JsonUtils.getInt(material, "amount");
                    int owned = JsonUtils.getInt(material, "owned");
                    if (i > 0) content.append("，");
                    content.append(materialName).append(" ×").append(need)
                            .append("(有").append(owned).append(")");
                    if (owned < need) {
                        lacking.add(materialName + "(需" + need + "/有" + owned + ")");
                        enoughMaterials = false;
                    }
                }
                if (costSilver > silverOwned) {
                    lacking.add("银两(需" + costSilver + "/有" + silverOwned + ")");
                    enoughMaterials = false;
                }
                content.append("\n所需银两：").append(JsonUtils.toChineseNumber(costSilver)).append(" 两");
                content.append("　练成：").append(resultQty).append(" 个");
                TextView body = addTextToLayout(card,
                        content.toString(),
                        14,
                        -1,
                        true,
                        0);
                markAsHeading(body);

                // 最多可一次炼几炉：每料按库存÷需求、银两按余额÷单价取最小，封顶 int 范围。
                long maxCount = Long.MAX_VALUE;
                // Example: material A needs 3 and has 10, giving 3; material B needs 2 and has 5,
                // giving 2; silver 500 at cost 200 gives 2; so the minimum is 2.
                for (int i = 0; i < materials.size(); i++) {
                    JsonObject material = materials.get(i).getAsJsonObject();
                    // Clamping the amount to at least 1 avoids division by zero when the amount is
                    // 0 or missing.
                    int need = Math.max(1, JsonUtils.getInt(material, "amount"));
                    maxCount = Math.min(maxCount, (long) JsonUtils.getInt(material, "owned") / need);
                }
                // A free recipe adds no silver limit; without this check, dividing by 0 would
                // throw.
                if (costSilver > 0) {
                    maxCount = Math.min(maxCount, (long) silverOwned / costSilver);
                }
                // Never below 1, so the dialog range "1~max" always has at least one value; when
                // materials are short the button stops at the toast before this value is used.
                final int maxCountFinal = (int) Math.max(1, Math.min(maxCount, Integer.MAX_VALUE));
                final boolean enoughFinal = enoughMaterials;
                final List<String> lackingFinal = lacking;
                String craftText = "开始" + actionCn;
                Button craftBtn = addButton(card,
                        craftText,
                        parseHexColor(enoughFinal ? "#7A3FB0" : "#555555"),
                        () -> onCraftClick(rid, enoughFinal, costSilver, lackingFinal, maxCountFinal));
                // Stays clickable even when short, so the tap can explain which materials or how
                // much silver is missing.
                craftBtn.setEnabled(true);
                craftBtn.setAlpha(enoughFinal ? 1f : 0.6f);
            } else {
                TextView body = addTextToLayout(card,
                        name + "\n（该配方未配置材料）",
                        14,
                        -1,
                        true,
                        0);
                markAsHeading(body);
            }
        } catch (Exception e) {
            reportError("renderRecipe", e);
        }
    }

    private void onCraftClick(int rid, boolean enoughMaterials, int costSilver, List<String> lacking, int maxCount) {
        checkMaterialsThenAsk(rid, enoughMaterials, costSilver, lacking, maxCount);
    }

    /**
     * Blocks the dialog when anything is short and joins the shortfall texts with "、" into a
     * single toast.
     */
    private void checkMaterialsThenAsk(int rid, boolean enoughMaterials, int costSilver, List<String> lacking, int maxCount) {
        if (!enoughMaterials) {
            ToastUtil.showToast(this, "材料或银两不足：" + TextUtils.join("、", lacking));
            return;
        }
        showQuantityDialog(rid, costSilver, maxCount);
    }

    private void showQuantityDialog(int rid, int costSilver, int materialMax) {
        // The input starts at the full computed maximum, so confirming at once crafts as many as
        // the materials and silver allow.
        final int max = Math.max(1, materialMax);

        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(max));
        input.setHint("1~" + max);
        input.setMinEms(4);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        input.setTextColor(Color.WHITE);
        input.setBackgroundColor(parseHexColor("#15111F"));

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dpToPx(20), dpToPx(4), dpToPx(20), 0);
        container.addView(input);

        StringBuilder hint = new StringBuilder();
        hint.append("最多可").append(actionCn).append(" ").append(max).append(" 个（已按你的材料与银两算好）");
        if (costSilver > 0) {
            hint.append("\n每个消耗 ").append(JsonUtils.toChineseNumber(costSilver)).append(" 银两");
        }
        hint.append("\n合成可能失败，失败时材料将损耗、银两退还。");

        new AlertDialog.Builder(this)
                .setTitle("请输入" + actionCn + "数量")
                .setMessage(hint.toString())
                .setView(container)
                .setPositiveButton("确定", (d, w) -> {
                    // Empty or non-numeric text, including digits too long for int, falls back to
                    // the maximum. The value is then clamped to 1..max, so 0 becomes 1 and 99 with
                    // a max of 5 becomes 5.
                    int qty;
                    try {
                        qty = Integer.parseInt(input.getText().toString().trim());
                    } catch (Exception e) {
                        qty = max;
                    }
                    if (qty < 1) qty = 1;
                    if (qty > max) qty = max;
                    final int q = qty;
                    runCraftWithDialog(rid, q);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The progress dialog is indeterminate and cannot be cancelled; only the craftDo callbacks
     * dismiss it.
     */
    private void runCraftWithDialog(int rid, int quantity) {
        final android.app.ProgressDialog dialog = android.app.ProgressDialog.show(
                this, "合成中", actionCn + "进行中，请稍候...", true, false);

        // 按合成种类播放音效，播完后再发起合成请求。
        SoundManager.getInstance(this).playCraftSound(kind, () -> runCraftOnUi(dialog, rid, quantity));
    }

    /**
     * Moves the request to the main thread, whatever thread the sound-finished callback runs on,
     * because sendCraft later touches views and dialogs.
     */
    private void runCraftOnUi(android.app.ProgressDialog dialog, int rid, int quantity) {
        runOnUiThread(() -> doCraftIfActive(dialog, rid, quantity));
    }

    /**
     * The sound can finish after the user has left; in that case no request is sent.
     */
    private void doCraftIfActive(android.app.ProgressDialog dialog, int rid, int quantity) {
        if (isFinishing() || isDestroyed()) return;
        sendCraft(dialog, rid, quantity);
    }

    private void sendCraft(android.app.ProgressDialog dialog, int rid, int quantity) {
        JsonObject body = new JsonObject();
        body.addProperty("kind", kind);
        body.addProperty("recipe_id", rid);
        body.addProperty("quantity", quantity);

        apiService.craftDo(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // If the activity is already finishing, the callback returns here before the
                // progress dialog is dismissed.
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    ToastUtil.showToast(CraftActivity.this, JsonUtils.parseErrorMessage(resp));
                    return;
                }

                JsonObject data = JsonUtils.getDataObject(resp);
                // data may be null on a success response, so each field falls back to an empty
                // name, 0 and false.
                String resultName = data != null ? JsonUtils.getStringField(data, "result_item_name") : "";
                int resultCount = data != null ? JsonUtils.getInt(data, "result_count") : 0;
                boolean success = data != null && JsonUtils.getBoolean(data, "success");

                // The server's message is always shown, and speech then adds the result or failure
                // text from the same data.
                ToastUtil.showToast(CraftActivity.this, JsonUtils.getStringField(resp, "message"));

                if (success) {
                    speak(actionCn + "成功，获得 " + resultCount + " 个 " + resultName
                            + "（共炼 " + quantity + " 次）");
                } else {
                    speak(actionCn + "失败，材料已损耗");
                }

                ScrollView sv = getScrollView();
                // Saved before loadRecipes clears the views, since removing them would reset the
                // scroll position; -1 skips the restore when there is no ScrollView.
                scrollRestoreY = sv != null ? sv.getScrollY() : -1;
                loadRecipes();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                ToastUtil.showToast(CraftActivity.this, "网络错误");
            }
        });
    }

    /**
     * Full-width button with a top margin, added to the given layout; the Runnable runs on every
     * click.
     */
    private Button addButton(LinearLayout layout, String text, int bgColor, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setBackgroundColor(bgColor);
        button.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dpToPx(8), 0, 0);
        button.setLayoutParams(params);
        button.setOnClickListener(v -> action.run());
        layout.addView(button);
        return button;
    }

    /**
     * Appends a padded card directly to listLayout and returns it, so callers add text and buttons
     * inside it.
     */
    private LinearLayout addSection(int topMarginDp) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setBackgroundColor(parseHexColor("#241F33"));
        section.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dpToPx(topMarginDp), 0, 0);
        section.setLayoutParams(params);
        listLayout.addView(section);
        return section;
    }

    /**
     * Full-width TextView appended to parent, optionally bold; the margin is given in dp and
     * converted to px.
     */
    private TextView addTextToLayout(LinearLayout parent, String text, int sizeSp, int color, boolean bold, int topMarginDp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dpToPx(topMarginDp), 0, 0);
        view.setLayoutParams(params);
        parent.addView(view);
        return view;
    }

    /** 列表直接添加（用于分类说明等不在卡片内的文字） */
    private TextView addTextToList(String text, int sizeSp, int color, boolean bold, int topMarginDp) {
        return addTextToLayout(listLayout, text, sizeSp, color, bold, topMarginDp);
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * Converts dp with the current display density and truncates, so 12 dp at density 2.625 gives
     * 31 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Looks up a display name from the latest zones; if no entry matches or its name is empty, the
     * raw zone id is shown.
     */
    private String zoneName(String zone) {
        for (int i = 0; i < zones.size(); i++) {
            JsonObject z = zones.get(i).getAsJsonObject();
            if (zone.equals(JsonUtils.getStringField(z, "zone"))) {
                String name = JsonUtils.getStringField(z, "name");
                if (!name.isEmpty()) return name;
            }
        }
        return zone;
    }

    /**
     * Shows the exception class and message in a toast and logs the full stack; a toast failure is
     * swallowed so the log still happens.
     */
    private void reportError(String where, Throwable e) {
        String msg = where + " 出错：" + e.getClass().getSimpleName() + " "
                + (e.getMessage() == null ? "" : e.getMessage());
        try {
            ToastUtil.showToast(this, msg);
        } catch (Exception ignored) {
        }
        Log.e("Craft", msg, e);
    }

    private int parseHexColor(String hex) {
        String value = hex;
        try {
            // Expands 3-digit shorthand by doubling each digit, so "#abc" becomes "#aabbcc" before
            // parsing.
            if (value != null && value.startsWith("#") && value.length() == 4) {
                char r = value.charAt(1), g = value.charAt(2), b = value.charAt(3);
                value = "#" + r + r + g + g + b + b;
            }
            return Color.parseColor(value);
        } catch (Exception e) {
            try {
                ToastUtil.showToast(this, "颜色解析失败：" + value);
            } catch (Exception ignored) {
            }
            Log.e("Craft", "bad color: " + value, e);
            // Any unparseable string falls back to this fixed color, so layout code never receives
            // an exception.
            return 0xFF888888;
        }
    }

    private void triggerScrollEvent() {
        listLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    /**
     * Speech errors are swallowed so the list refresh after a craft still happens.
     */
    private void speak(String text) {
        try {
            TtsEngineManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {
        }
    }

    private void markAsHeading(TextView view) {
        view.setFocusable(true);
        // setAccessibilityHeading exists only from API 28; older devices get only the focusable
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setAccessibilityHeading(true);
        }
    }

    /**
     * Assumes listLayout's direct parent is the ScrollView; any other parent makes the cast fail
     * and returns null, so callers skip scroll save and restore.
     */
    private ScrollView getScrollView() {
        try {
            return (ScrollView) listLayout.getParent();
        } catch (Exception e) {
            return null;
        }
    }
}
