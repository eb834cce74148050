/*
 * Shows the couple-feature hub screen. It fetches the player's couple status from the server when
 * the screen is created and again on each resume. The network callback stores the response's data
 * object in coupleStatus, or null on any failure, and then always calls renderCoupleInfo. That
 * method rebuilds the container in one of three forms (not loaded, no couple, full couple stats)
 * and then appends the same seven entry rows. Six entries open CoupleSubActivity with a "mode"
 * extra, and the cat entry opens CatHomeActivity. All content views are built in code through
 * helpers that convert dp to pixels and fall back to gray for colors that fail to parse.
 */
package com.lanterel.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CoupleParkActivity extends AppCompatActivity {
  private ApiService apiService;
  private String token;

  /**
   * Holds the data object of the last successful coupleMe response, or null after a failed or
   * unsuccessful request; renderCoupleInfo reads only this field.
   */
  private JsonObject coupleStatus;

  private TextView statusText;
  private LinearLayout container;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_couple_park);

    // An empty header ends the activity before apiService is assigned, so apiService stays null in
    // that case.
    token = JsonUtils.buildAuthHeader(this);
    if (token.isEmpty()) {
      ToastUtil.showToast(this, "未登录，请先登录");
      finish();
      return;
    }

    apiService = ApiClient.get().create(ApiService.class);

    TextView title = findViewById(R.id.tvTitle);
    title.setText("情侣乐园");

    statusText = findViewById(R.id.tvStatus);
    container = findViewById(R.id.containerParent);

    findViewById(R.id.btnBack).setOnClickListener(v -> onBackClick(v));

    loadCoupleStatus();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // onResume also runs right after onCreate, so a fresh launch sends two coupleMe requests. The
    // null check skips loading when onCreate bailed out without a token.
    if (apiService != null) {
      loadCoupleStatus();
    }
  }

  private void onBackClick(View v) {
    finish();
  }

  private void loadCoupleStatus() {
    // This placeholder is always overwritten, because every callback path ends in
    // renderCoupleInfo, which sets statusText again.
    statusText.setText("加载中...");
    apiService.coupleMe(token).enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // The response can arrive after the user has left the screen, so the callback returns
        // before touching the views of a finishing or destroyed activity.
        if (isFinishing() || isDestroyed()) return;
        JsonObject json = response.body();
        if (json != null && JsonUtils.isSuccess(json)) {
          coupleStatus = JsonUtils.getDataObject(json);
          renderCoupleInfo();
        } else {
          coupleStatus = null;
          // Because coupleStatus is null here, the renderCoupleInfo call below sets statusText to
          // the not-loaded text, replacing this message.
          statusText.setText("状态加载失败：" + JsonUtils.parseErrorMessage(json));
          renderCoupleInfo();
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        if (isFinishing() || isDestroyed()) return;
        coupleStatus = null;
        statusText.setText("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
        renderCoupleInfo();
      }
    });
  }

  private void renderCoupleInfo() {
    // Clearing first is required because this runs after every load, including each resume;
    // without it, sections and entry rows would pile up.
    container.removeAllViews();

    if (coupleStatus == null) {
      statusText.setText("情侣状态未加载");
      addInfoText("（点下方功能进入子页即可操作；返回本页会自动重试）",
          14, parseColor("#B0A8C0"), false, 0);
    } else if (!hasCouple()) {
      statusText.setText("你还没有情侣");
      addInfoText("你还没有情侣。先去「关系设置」搜索玩家、发起情侣申请吧。",
          15, parseColor("#FFE0B2"), false, 0);
      addInfoText("（没有情侣也能进入下方所有功能，看看有什么好玩的～）",
          13, parseColor("#B0A8C0"), false, 10);
    } else {
      // Missing sub-objects become empty objects, so the field lookups below still run against
      // them. level_info alone stays null, which hides the sell-rate line.
      JsonObject couple = coupleStatus.has("couple") ? coupleStatus.getAsJsonObject("couple") : new JsonObject();
      JsonObject partner = couple.has("partner") ? couple.getAsJsonObject("partner") : new JsonObject();

      JsonObject caps = coupleStatus.has("caps") ? coupleStatus.getAsJsonObject("caps") : new JsonObject();
      JsonObject today = coupleStatus.has("today_progress") ? coupleStatus.getAsJsonObject("today_progress") : new JsonObject();

      JsonObject levelInfo = coupleStatus.has("level_info") ? coupleStatus.getAsJsonObject("level_info") : null;

      int level = JsonUtils.getInt(couple, "couple_level");
      int days = JsonUtils.getInt(couple, "couple_day");
      int intimacy = JsonUtils.getInt(couple, "intimacy_val");
      int romance = JsonUtils.getInt(couple, "romance_val");
      int sweet = JsonUtils.getInt(couple, "sweet_val");
      int capIntimacy = JsonUtils.getInt(caps, "intimacy");
      int capRomance = JsonUtils.getInt(caps, "romance");
      int capSweet = JsonUtils.getInt(caps, "sweet");

      statusText.setText("情侣等级 Lv." + level + " · 相伴 " + days + " 天");

      // 双方信息
      LinearLayout partnerBox = addSectionLayout(0);
      addTextView(partnerBox, "我方：" + Prefs.getUsername(this) + "（ID " + Prefs.getUserId(this) + "）",
          15, parseColor("#B0A8C0"), false, 0);
      // Shows online only when the key exists, is not JSON null and is true; any other case shows
      // offline.
      String partnerOnline = partner.has("online") && !partner.get("online").isJsonNull() && partner.get("online").getAsBoolean()
          ? "（在线）" : "（离线）";
      addTextView(partnerBox, "伴侣：" + JsonUtils.getStringField(partner, "username") + partnerOnline
              + "（ID " + JsonUtils.getStringField(partner, "user_id") + "）",
          15, parseColor("#B0A8C0"), false, 4);

      // 三项数值
      LinearLayout valBox = addSectionLayout(14);
      addTextView(valBox, "亲密值：" + intimacy, 18, parseColor("#FFD54F"), true, 6);
      addTextView(valBox, "浪漫值：" + romance, 18, parseColor("#FF8FB0"), true, 4);
      addTextView(valBox, "甜蜜值：" + sweet, 18, parseColor("#7AE0C8"), true, 4);

      // 今日礼物进度
      LinearLayout progressBox = addSectionLayout(14);
      addTextView(progressBox, "—— 今日进度（礼物贡献）——", 14, parseColor("#8E86A8"), false, 0);
      String progressLine = "亲密+" + JsonUtils.getInt(today, "intimacy")
          + "  浪漫+" + JsonUtils.getInt(today, "romance")
          + "  甜蜜+" + JsonUtils.getInt(today, "sweet");
      addTextView(progressBox, progressLine, 16, Color.WHITE, false, 6);
      // The cap line is hidden when all three caps are zero or non-positive, which includes a
      // response with no caps object.
      if (capIntimacy > 0 || capRomance > 0 || capSweet > 0) {
        String capLine = "每日礼物上限：亲密 " + capIntimacy + " · 浪漫 " + capRomance + " · 甜蜜 " + capSweet;
        addInfoText(capLine, 13, parseColor("#8E86A8"), false, 10);
      }

      if (levelInfo != null) {
        // Falls back to 0.4 when the rate is missing. Math.round rounds half up, so 0.4 shows 40%
        // and 0.875 shows 88%.
        double rate = JsonUtils.getDoubleOrDefault(levelInfo, "current_sell_rate", 0.4);
        int pct = (int) Math.round(rate * 100.0);
        addInfoText("当前出售折扣率：" + pct + "%（等级越高，背包礼物卖出越保值）",
            13, parseColor("#8E86A8"), false, 10);
      }
    }

    // 7 个入口，整行可点
    addEntryButton("同心树", () -> openTree());
    addEntryButton("情侣猫咪", () -> openCatHome());
    addEntryButton("情侣任务", () -> openTasks());
    addEntryButton("礼物商城", () -> openGifts());
    addEntryButton("情侣背包", () -> openBackpack());
    addEntryButton("情侣排行", () -> openLeaderboard());
    addEntryButton("关系设置", () -> openRelationshipSettings());
  }

  /**
   * False both when nothing is loaded and when the has_couple flag is false. The null case is
   * checked earlier in renderCoupleInfo, so it never reaches the no-couple branch.
   */
  private boolean hasCouple() {
    return coupleStatus != null && JsonUtils.getBoolean(coupleStatus, "has_couple");
  }

  // === 入口动作：猫咪跳 CatHomeActivity，其余跳 CoupleSubActivity ===

  private void openTree() {
    openSubPage("tree");
  }

  private void openCatHome() {
    startActivity(new Intent(this, CatHomeActivity.class));
  }

  private void openTasks() {
    openSubPage("tasks");
  }

  private void openGifts() {
    openSubPage("gifts");
  }

  private void openBackpack() {
    openSubPage("backpack");
  }

  private void openLeaderboard() {
    openSubPage("leaderboard");
  }

  private void openRelationshipSettings() {
    openSubPage("relationship");
  }

  /**
   * CoupleSubActivity picks its content from the "mode" extra, so the strings passed by the open
   * methods above must match the values it handles.
   */
  private void openSubPage(String mode) {
    Intent intent = new Intent(this, CoupleSubActivity.class);
    intent.putExtra("mode", mode);
    startActivity(intent);
  }

  // === UI 构建工具 ===

  private void addEntryButton(String label, Runnable onClick) {
    // Each entry is a full-width row with a 10dp top gap. The click listener is set on the row
    // rather than the label, so tapping anywhere in the row triggers it.
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setBackgroundColor(parseColor("#3A2E55"));
    int pad = dpToPx(14);
    row.setPadding(pad, dpToPx(12), pad, dpToPx(12));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dpToPx(10), 0, 0);
    row.setLayoutParams(lp);

    TextView tv = new TextView(this);
    tv.setText(label);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    tv.setTextColor(Color.WHITE);
    tv.setTypeface(null, Typeface.BOLD);
    row.addView(tv);

    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClick.run();
      }
    });
    container.addView(row);
  }

  /**
   * Sections are appended to the container at once, so the order of calls in renderCoupleInfo is
   * their order on screen. The returned box is meant to be filled with addTextView.
   */
  private LinearLayout addSectionLayout(int marginTopDp) {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setBackgroundColor(parseColor("#241F33"));
    int pad = dpToPx(14);
    box.setPadding(pad, pad, pad, pad);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dpToPx(marginTopDp), 0, 0);
    box.setLayoutParams(lp);
    container.addView(box);
    return box;
  }

  /**
   * marginTopDp becomes a top margin inside the parent, which spaces consecutive lines within one
   * section.
   */
  private void addTextView(LinearLayout parent, String text, int sizeSp, int color, boolean bold, int marginTopDp) {
    TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    tv.setTextColor(color);
    if (bold) tv.setTypeface(null, Typeface.BOLD);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dpToPx(marginTopDp), 0, 0);
    tv.setLayoutParams(lp);
    parent.addView(tv);
  }

  /**
   * Unlike section text, this places the line directly in the container, between sections and the
   * entry rows, with no background box.
   */
  private void addInfoText(String text, int sizeSp, int color, boolean bold, int marginTopDp) {
    addTextView(container, text, sizeSp, color, bold, marginTopDp);
  }

  private int dpToPx(int dp) {
    // applyDimension returns a float and the cast truncates it. For example, 14dp at a density of
    // 2.625 gives 36.75, which becomes 36px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  private int parseColor(String hex) {
    try {
      // Color.parseColor throws on a malformed string; the catch returns gray so a bad color never
      // stops the screen from rendering.
      return Color.parseColor(hex);
    } catch (Exception ignored) {
      return Color.GRAY;
    }
  }
}
