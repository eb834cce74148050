/*
 * Drives one list screen for outfits. It has a four-row main menu and three data views: the
 * current outfit with owned suits, the suit shop, and the purchase history. The data views are
 * filled from authenticated server calls, and a dialog lets the user make a named suit. The fields
 * viewState and category record which view is showing, and the three list callbacks check them so
 * that a late reply cannot overwrite a different view. Each view writes display strings into
 * items, while parallel id lists plus an offset map a tapped row back to an id. Buying, switching,
 * discarding or crafting sends one request and, on success, reloads the wardrobe through
 * loadCategory(0).
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class OutfitActivity extends AppCompatActivity {

    private TextView titleText;
    private ListView listView;
    private Button btn1, btn2, btn3;
    /**
     * The adapter is built over the items list itself, so the code edits items in place and then
     * calls notifyDataSetChanged rather than handing the adapter new data.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Row strings for whichever view is showing; header rows, placeholders and data rows all share
     * it, which is why the id lists need an offset to line up with row positions.
     */
    private final List<String> items = new ArrayList<>();
    // 商店模式下套装列表各条目对应的 suit_id（从 shopOffset 起按顺序）
    private final List<Integer> suitIds = new ArrayList<>();
    // 衣橱模式下已拥有套装各条目对应的 own_id（从 ownedOffset 起按顺序）
    private final List<Integer> ownIds = new ArrayList<>();
    /**
     * Created once in onCreate; every request below goes through it and passes userToken as the
     * auth header.
     */
    private ApiService apiService;
    private String userToken;

    private int category = -1; // 0=我的穿搭，1=套装商店，2=穿搭记录
    private int viewState = 0; // 0=主菜单，1=展示数据
    private int shopOffset = 0;   // 商店模式下 listView 中套装列表的起始位置
    private int ownedOffset = 0;  // 衣橱模式下「已拥有穿搭」列表的起始位置

    /**
     * The order matters: the token check comes first, then views and adapter are set up, and
     * showMainMenu runs last because it writes to titleText and the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_items);

        apiService = ApiClient.get().create(ApiService.class);
        userToken = JsonUtils.buildAuthHeader(this);
        // With no auth header the activity finishes before any findViewById, so none of the view
        // fields are set and showMainMenu never runs.
        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        titleText = findViewById(R.id.title_text);
        listView = findViewById(R.id.list_view);
        btn1 = findViewById(R.id.btn_1);
        btn2 = findViewById(R.id.btn_2);
        btn3 = findViewById(R.id.btn_3);

        // The shared layout's three buttons stay hidden; this screen works only through list rows
        // and the back button.
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);

        View backButton = findViewById(R.id.back_button);
        // The on-screen back arrow follows the same menu-or-leave rule as onBackPressed, but on
        // the menu it leaves with finish() instead of the system back path.
        backButton.setOnClickListener(v -> handleBack());

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);

        // A row means different things per state: on the menu the position picks a category (0 to
        // 2) or crafting (3); in a data view the position minus that view's offset indexes the
        // matching id list. Rows in the records view (category 2) have no branch, so taps there do
        // nothing.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (viewState == 0) {
                // The craft row changes neither viewState nor category; the config reply opens a
                // dialog on top of the menu.
                if (position == 3) {
                    loadCraftConfig();
                    return;
                }
                if (position >= 0 && position <= 2) {
                    loadCategory(position);
                }
            } else {
                if (category == 1) {
                    // Example: with the balance row and the gender hint, shopOffset is 2, so
                    // tapping position 3 gives suitIndex 1 and suitIds.get(1). Header rows give a
                    // negative index, and the placeholder row of an empty shop gives 0 against an
                    // empty list, so both are ignored.
                    int suitIndex = position - shopOffset;
                    if (suitIndex >= 0 && suitIndex < suitIds.size()) {
                        int suitId = suitIds.get(suitIndex);
                        showBuyConfirm(suitId, items.get(position));
                    }
                } else if (category == 0) {
                    // Status rows and the separator sit above ownedOffset and give negative
                    // indexes; when nothing is owned ownIds is empty, so no row maps to an id even
                    // though ownedOffset is 0.
                    int ownIndex = position - ownedOffset;
                    if (ownIndex >= 0 && ownIndex < ownIds.size()) {
                        int ownId = ownIds.get(ownIndex);
                        // own_id falls back to 0 when the field is missing, so entries without a
                        // usable id open no dialog.
                        if (ownId > 0) {
                            showWardrobeActions(ownId, items.get(position));
                        }
                    }
                }
            }
        });

        showMainMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just on creation, so the music scene is set
        // again after coming back from another screen.
        BackgroundMusicManager.get(this).setScene("rank");
    }

    @Override
    public void onBackPressed() {
        // In a data view, back returns to the menu instead of closing; on the menu it uses the
        // default behaviour.
        if (viewState == 1) {
            showMainMenu();
        } else {
            super.onBackPressed();
        }
    }

    private void handleBack() {
        if (viewState == 1) {
            showMainMenu();
        } else {
            finish();
        }
    }

    private void showMainMenu() {
        viewState = 0;
        // Setting category to -1 makes any list reply still in flight fail its view check and be
        // dropped.
        category = -1;
        items.clear();
        suitIds.clear();
        // The id lists are cleared together with items so an old id can never line up with a menu
        // row.
        ownIds.clear();
        titleText.setText("衣装阁");
        items.add("我的穿搭");
        items.add("套装商店");
        items.add("穿搭记录");
        items.add("制作套装（自己起名，做一套属于自己的衣服）");
        adapter.notifyDataSetChanged();
    }

    /**
     * type is a menu position 0 to 2, or 0 from the action callbacks; any value other than 0 or 1
     * shows the records view.
     */
    private void loadCategory(int type) {
        category = type;
        viewState = 1;

        items.clear();
        suitIds.clear();
        ownIds.clear();
        // Notifying while the lists are empty blanks the screen during the request, and with no
        // rows there is nothing to tap that could map to an old id.
        adapter.notifyDataSetChanged();

        if (type == 0) {
            titleText.setText("我的穿搭");
            loadWardrobe();
        } else if (type == 1) {
            titleText.setText("套装商店");
            loadShop();
        } else {
            titleText.setText("穿搭记录");
            loadRecords();
        }
    }

    private void loadRecords() {
        apiService.outfitRecords(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // A reply for a view the user has already left is ignored.
                if (viewState != 1 || category == 0 || category == 1) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // A reply without a data object leaves the list as loadCategory cleared it,
                    // with no toast.
                    if (data == null) return;
                    items.clear();
                    // A missing or non-array items field is treated as an empty array, which
                    // produces the placeholder row.
                    JsonArray arr = data.has("items") && data.get("items").isJsonArray()
                            ? data.getAsJsonArray("items") : new JsonArray();
                    if (arr.size() == 0) {
                        items.add("暂无穿搭记录");
                    }
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject it = arr.get(i).getAsJsonObject();
                        String name = JsonUtils.getStringField(it, "suit_name");
                        String currency = JsonUtils.getStringField(it, "currency_name");
                        long price = JsonUtils.getLongOrDefault(it, "price", 0);
                        int durationDays = JsonUtils.getIntOrDefault(it, "duration_days", 0);
                        String boughtAt = JsonUtils.getStringField(it, "bought_at");
                        int expired = JsonUtils.getIntOrDefault(it, "expired", 0);
                        // Example: suit 青衫, currency 银两, price 300, 30 days, bought_at X, expired
                        // 1 gives "青衫｜银两 300｜30天｜购买于 X｜已过期"; with expired 0 the last part is left
                        // off.
                        String line = name + "｜" + currency + " " + price + "｜" + durationDays + "天｜购买于 " + boughtAt + (expired > 0 ? "｜已过期" : "");
                        items.add(line);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(OutfitActivity.this, "加载失败");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(OutfitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void loadShop() {
        apiService.outfitShop(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Only the shop view (category 1) accepts this reply.
                if (viewState != 1 || category != 1) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    if (data == null) return;
                    long silver = JsonUtils.getLongOrDefault(data, "silver", 0);
                    long gold = JsonUtils.getLongOrDefault(data, "gold", 0);

                    items.clear();
                    suitIds.clear();
                    // The balance row always takes position 0, so shopOffset is at least 1, or 2
                    // when the gender hint is added.
                    items.add("我的银两：" + silver + "｜金币：" + gold);
                    int genderUnknown = JsonUtils.getIntOrDefault(data, "gender_unknown", 0);
                    if (genderUnknown > 0) {
                        items.add("提示：未设置性别，暂按男款展示，可在个人资料中补全");
                    }
                    // Taken after the header rows and before any suit row, so suitIds.get(i)
                    // matches items.get(shopOffset + i).
                    shopOffset = items.size();

                    JsonArray arr = data.has("items") && data.get("items").isJsonArray()
                            ? data.getAsJsonArray("items") : new JsonArray();
                    if (arr.size() == 0) {
                        items.add("暂无可购买的套装");
                    }
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject it = arr.get(i).getAsJsonObject();
                        int suitId = JsonUtils.getIntOrDefault(it, "suit_id", 0);
                        String name = JsonUtils.getStringField(it, "name");
                        String currency = JsonUtils.getStringField(it, "currency_name");
                        long price = JsonUtils.getLongOrDefault(it, "price", 0);
                        int durationDays = JsonUtils.getIntOrDefault(it, "duration_days", 0);
                        // A missing affordable field counts as not affordable and adds the 余额不足
                        // tag.
                        boolean affordable = it.has("affordable") && it.get("affordable").getAsBoolean();
                        String priceText = JsonUtils.getStringField(it, "price_text");
                        // When price_text is present it replaces the plain number in the row.
                        if (priceText.isEmpty()) priceText = String.valueOf(price);
                        String line = name + "｜" + priceText + currency + "｜穿戴 " + durationDays + "天" + (affordable ? "" : "｜余额不足");
                        items.add(line);
                        // Added in the same iteration as its row, which keeps the two lists
                        // aligned one to one.
                        suitIds.add(suitId);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(OutfitActivity.this, "加载失败");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(OutfitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Positive switches to this suit, negative discards it, neutral just closes; both actions
     * reload the wardrobe on success.
     */
    private void showWardrobeActions(int ownId, String label) {
        new AlertDialog.Builder(this)
                .setTitle("衣橱操作")
                .setMessage(label)
                .setPositiveButton("切换穿戴", (d, w) -> switchSuit(ownId))
                .setNegativeButton("抛弃", (d, w) -> discardSuit(ownId))
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * label is the tapped shop row, shown back to the user; only suitId goes into the request.
     */
    private void showBuyConfirm(int suitId, String label) {
        new AlertDialog.Builder(this)
                .setTitle("购买套装")
                .setMessage("确定购买并加入衣橱、立即穿戴吗？\n" + label + "\n\n（旧套装会保留在衣橱中，各自独立计时，不会销毁。）")
                .setPositiveButton("购买", (d, w) -> buySuit(suitId))
                .setNegativeButton("取消", null)
                .show();
    }

    private void buySuit(int suitId) {
        JsonObject body = new JsonObject();
        body.addProperty("suit_id", suitId);
        // This reply has no view check; on success it always moves to the wardrobe view, whatever
        // is showing at that point.
        apiService.outfitBuy(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = response.body();
                    String msg = data.has("message") ? data.get("message").getAsString() : "";
                    // The outcome is read from the top-level body, not through getDataObject;
                    // isSuccess decides, and a non-empty message replaces the default toast text.
                    if (JsonUtils.isSuccess(data)) {
                        ToastUtil.showToast(OutfitActivity.this, msg.isEmpty() ? "购买成功，已穿戴" : msg);
                        loadCategory(0); // 购买成功后回到衣橱刷新
                    } else {
                        ToastUtil.showToast(OutfitActivity.this, msg.isEmpty() ? "购买失败" : msg);
                    }
                } else {
                    ToastUtil.showToast(OutfitActivity.this, "购买失败");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(OutfitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void loadWardrobe() {
        apiService.outfitState(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Only the wardrobe view (category 0) accepts this reply.
                if (viewState != 1 || category != 0) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    if (data == null) return;
                    // wearing chooses between two sets of status rows, and their count decides
                    // where the owned list starts.
                    boolean wearing = JsonUtils.getBoolean(data, "wearing");

                    items.clear();
                    ownIds.clear();
                    // Reset before any row is added; it moves only when there are owned suits.
                    ownedOffset = 0;

                    if (wearing) {
                        String suitName = JsonUtils.getStringField(data, "suit_name");
                        String remainText = JsonUtils.getStringField(data, "remain_text");
                        String expireAt = JsonUtils.getStringField(data, "expire_at");
                        items.add("我的穿搭：" + (suitName.isEmpty() ? "未知套装" : suitName));
                        items.add("剩余穿戴时间：" + (remainText.isEmpty() ? "--" : remainText));
                        if (!expireAt.isEmpty()) items.add("到期时间：" + expireAt);
                    } else {
                        items.add("我的穿搭：裸奔");
                        String nakedText = JsonUtils.getStringField(data, "naked_text");
                        items.add("未穿戴时长：" + (nakedText.isEmpty() ? "0天" : nakedText));
                        boolean nakedUnlocked = JsonUtils.getBoolean(data, "naked_title_unlocked");
                        items.add("赤足散修称号：" + (nakedUnlocked ? "已解锁" : "未解锁（未穿戴满7天解锁）"));
                    }

                    // 已拥有的套装：可抛弃 / 切换
                    JsonArray arr = data.has("owned") && data.get("owned").isJsonArray()
                            ? data.getAsJsonArray("owned") : new JsonArray();
                    if (arr.size() > 0) {
                        // Example: wearing with an expire time adds three status rows and this
                        // separator is row 3, so ownedOffset is 4; without expire_at it is 3. Not
                        // wearing always adds three rows, so it is 4.
                        items.add("———— 已拥有的套装（点击切换 / 抛弃）————");
                        ownedOffset = items.size(); // 已拥有穿搭列表起始位置
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject it = arr.get(i).getAsJsonObject();
                            int ownId = JsonUtils.getIntOrDefault(it, "own_id", 0);
                            String name = JsonUtils.getStringField(it, "suit_name");
                            String currency = JsonUtils.getStringField(it, "currency_name");
                            long buy = JsonUtils.getLongOrDefault(it, "price", 0);
                            String remain = JsonUtils.getStringField(it, "remain_text");
                            boolean active = JsonUtils.getBoolean(it, "is_active");
                            String activeTag = active ? "【穿戴中】" : "";
                            // Example: an active suit 青衫 in 银两 at 300 with 5天 left gives
                            // "【穿戴中】青衫｜银两300｜剩 5天｜点击可抛弃"; here the currency and price are joined
                            // without a space.
                            String line = activeTag + name + "｜" + currency + buy + "｜剩 " + remain + (active ? "｜点击可抛弃" : "｜点击切换/抛弃");
                            items.add(line);
                            // Added with its row so ownIds.get(i) matches items.get(ownedOffset +
                            // i).
                            ownIds.add(ownId);
                        }
                    } else {
                        items.add("（暂无已拥有的套装，可去「套装商店」购买）");
                        // ownedOffset 保持 0，不会触发任何交互
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(OutfitActivity.this, "加载失败");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(OutfitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * On success the wardrobe is reloaded so the status rows and the 穿戴中 tag reflect the server.
     */
    private void switchSuit(int ownId) {
        JsonObject body = new JsonObject();
        body.addProperty("own_id", ownId);
        apiService.outfitSwitch(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = response.body();
                    String msg = data.has("message") ? data.get("message").getAsString() : "";
                    if (JsonUtils.isSuccess(data)) {
                        ToastUtil.showToast(OutfitActivity.this, msg.isEmpty() ? "已切换穿戴" : msg);
                        loadCategory(0);
                    } else {
                        ToastUtil.showToast(OutfitActivity.this, msg.isEmpty() ? "切换失败" : msg);
                    }
                } else {
                    ToastUtil.showToast(OutfitActivity.this, "切换失败");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(OutfitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Same flow as switchSuit against the discard endpoint; the reload drops the discarded suit
     * from the owned list.
     */
    private void discardSuit(int ownId) {
        JsonObject body = new JsonObject();
        body.addProperty("own_id", ownId);
        apiService.outfitDiscard(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = response.body();
                    String msg = data.has("message") ? data.get("message").getAsString() : "";
                    if (JsonUtils.isSuccess(data)) {
                        ToastUtil.showToast(OutfitActivity.this, msg.isEmpty() ? "已抛弃该套装" : msg);
                        loadCategory(0);
                    } else {
                        ToastUtil.showToast(OutfitActivity.this, msg.isEmpty() ? "抛弃失败" : msg);
                    }
                } else {
                    ToastUtil.showToast(OutfitActivity.this, "抛弃失败");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(OutfitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // ===== 制作套装（自己起名，做一套属于自己的衣服）=====

    private void loadCraftConfig() {
        // Called only from menu row 3; the reply has no view check and the dialog opens over
        // whatever is showing.
        apiService.outfitCraftConfig(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // Unlike the list loaders, a missing data object here shows an error toast.
                    if (data == null) { ToastUtil.showToast(OutfitActivity.this, "加载失败"); return; }
                    // Server fields fall back to 5 characters, price 0 and 30 days when they are
                    // absent.
                    int maxChars = JsonUtils.getIntOrDefault(data, "max_chars", 5);
                    long price = JsonUtils.getLongOrDefault(data, "price", 0);
                    int duration = JsonUtils.getIntOrDefault(data, "duration_days", 30);
                    String priceText = JsonUtils.getStringField(data, "price_text");
                    if (priceText.isEmpty()) priceText = String.valueOf(price);
                    long silver = JsonUtils.getLongOrDefault(data, "silver", 0);
                    boolean affordable = JsonUtils.getBoolean(data, "affordable");
                    showCraftDialog(maxChars, priceText, duration, silver, affordable);
                } else {
                    // For a failed status or a null body, the helper's error text is appended to
                    // the toast.
                    ToastUtil.showToast(OutfitActivity.this, "加载失败：" + JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(OutfitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void showCraftDialog(int maxChars, String priceText, int duration, long silver, boolean affordable) {
        final EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setTextSize(16);
        edit.setHint("套装名称，最多" + maxChars + "个字");
        // LengthFilter cuts input while the user types; with maxChars 5 a sixth character is
        // refused.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
        edit.setContentDescription("套装名称输入框，最多" + maxChars + "个字");
        // Converts 16dp to pixels: at density 2.0, pad is 32 px, giving 16 px at the top and none
        // at the bottom.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(this);
        container.setPadding(pad, pad / 2, pad, 0);
        container.addView(edit, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // affordable only changes this message; the 制作 button stays active and the server decides
        // the outcome.
        String msg = "自己做一套衣服：\n最多 " + maxChars + " 个字，花 " + priceText + " 银两，做好立即穿上，可穿 " + duration + " 天。\n我的银两：" + silver + (affordable ? "" : "\n（银两不足，暂时做不了）");
        new AlertDialog.Builder(this)
                .setTitle("制作套装")
                .setMessage(msg)
                .setView(container)
                .setPositiveButton("制作", (d, w) -> craftSuit(edit.getText().toString()))
                .setNegativeButton("取消", null)
                .show();
    }

    private void craftSuit(String raw) {
        // Removes every whitespace run, including inner ones: " 青 衫 " becomes "青衫", and that
        // stripped name is what the server gets.
        String name = raw == null ? "" : raw.replaceAll("\\s+", "");
        // A name that is all whitespace stops here with a toast and sends no request.
        if (name.isEmpty()) { ToastUtil.showToast(this, "请填写套装名称"); return; }
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        apiService.outfitCraft(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = response.body();
                    // message is read through getStringField here; the other action callbacks
                    // check has("message") themselves.
                    String msg = JsonUtils.getStringField(data, "message");
                    if (JsonUtils.isSuccess(data)) {
                        ToastUtil.showToast(OutfitActivity.this, msg.isEmpty() ? "制作成功" : msg);
                        loadCategory(0); // 制作即穿上，回到衣橱刷新
                    } else {
                        ToastUtil.showToast(OutfitActivity.this, msg.isEmpty() ? "制作失败" : msg);
                    }
                } else {
                    // On a failed status or null body, the toast shows only the helper's error
                    // text.
                    ToastUtil.showToast(OutfitActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(OutfitActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }
}
