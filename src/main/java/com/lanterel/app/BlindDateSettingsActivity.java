/*
 * Builds a settings screen in code where a user chooses whether to accept blind-date invitations
 * and during which daily time window, then loads and saves those settings through the server API.
 * onCreate builds the views and calls loadSettings last; its response fills the switch and time
 * fields, sets isMember and settingsLoaded, and disables every control for non-members.
 * saveSettings normalizes both times to four digits, checks them as 24-hour HHmm, and posts them
 * as HH:mm with the switch sent as 1 or 0. Every network callback returns early once the activity
 * is finishing or destroyed, so views of a closed screen are never touched.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 对对碰设置页：接受开关 + 生效时段 + 佣金说明。
 * - 时段输入为 4 位数 HHmm（兼容 HH:mm），保存时转换为 HH:mm；
 * - 非会员只能查看设置，不可修改。
 */
public class BlindDateSettingsActivity extends AppCompatActivity {

    private ApiService api;
    private Switch acceptSwitch;
    private EditText startTime;
    private EditText endTime;
    private Button saveBtn;
    private TextView descView;
    /**
     * Both flags start false and only a successful load changes them; until then the switch
     * listener lets any change stand.
     */
    private boolean isMember = false;
    private boolean settingsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ApiClient.get().create(ApiService.class);
        // Converts 20 dp to pixels for all padding; at density 2.0 this gives 40 px.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        root.addView(HeaderViewFactory.createHeader(this, "对对碰设置"));

        acceptSwitch = new Switch(this);
        acceptSwitch.setText("接受对对碰邀请");
        acceptSwitch.setTextSize(17);
        acceptSwitch.setContentDescription("是否接受对对碰邀请开关");
        acceptSwitch.setPadding(0, padding, 0, padding);
        root.addView(acceptSwitch);

        TextView timeLabel = new TextView(this);
        timeLabel.setText("生效时段（24小时制4位数字，如 0800 和 2200）");
        timeLabel.setTextSize(15);
        root.addView(timeLabel);

        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        startTime = new EditText(this);
        startTime.setHint("开始 0000");
        startTime.setContentDescription("生效开始时间，4位数字小时分钟");
        // A phone-style keypad puts digits first; whatever ends up in the field is still checked
        // by the pattern in saveSettings.
        startTime.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        endTime = new EditText(this);
        endTime.setHint("结束 2359");
        endTime.setContentDescription("生效结束时间，4位数字小时分钟");
        endTime.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        // 获得焦点时将光标移到末尾
        View.OnFocusChangeListener focus = new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && v instanceof EditText) {
                    EditText e = (EditText) v;
                    e.setSelection(e.getText().length());
                }
            }
        };
        startTime.setOnFocusChangeListener(focus);
        endTime.setOnFocusChangeListener(focus);
        // Zero width with weight 1 on both fields splits the row equally between start and end.
        timeRow.addView(startTime, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        timeRow.addView(endTime, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(timeRow);

        saveBtn = new Button(this);
        saveBtn.setText("保存设置");
        saveBtn.setContentDescription("保存对对碰设置");
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { saveSettings(); }
        });
        root.addView(saveBtn);

        descView = new TextView(this);
        descView.setTextSize(14);
        descView.setPadding(0, padding, 0, 0);
        descView.setContentDescription("设置说明");
        root.addView(descView);

        setContentView(root);

        // Once settings are loaded, a non-member's change is undone by setting the opposite state,
        // and a toast explains why. The setChecked call in loadSettings runs before settingsLoaded
        // becomes true, so the server's value is applied without being reverted.
        acceptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (settingsLoaded && !isMember) {
                    acceptSwitch.setChecked(!isChecked);
                    ToastUtil.showToast(BlindDateSettingsActivity.this, "对对碰设置仅会员可用");
                }
            }
        });

        // Called after setContentView because the response callback writes into the views created
        // above.
        loadSettings();
    }

    /** 将 "08:00" 或 "0800" 统一为 "0800" 格式 */
    private static String cleanTime(String raw) {
        // Only colons are removed and the ends trimmed: "08:00" becomes "0800", while "8:00"
        // becomes "800", which the pattern in saveSettings rejects.
        if (raw == null) return "";
        return raw.replace(":", "").trim();
    }

    /** 安全取字符串 */
    private static String getJsonString(JsonObject obj, String key) {
        // A missing key, a JSON null, or a value that cannot be read as a string (getAsString
        // throws for a JSON object) all yield "".
        try {
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** 大数格式化为“万”/“亿”（整除取整） */
    private static String formatPrice(long price) {
        // Integer division truncates: 250000000 gives "2亿", 15000 gives "1万", and 9999 stays
        // "9999".
        if (price >= 100000000L) {
            return price / 100000000L + "亿";
        }
        if (price >= 10000L) {
            return price / 10000L + "万";
        }
        return String.valueOf(price);
    }

    private void loadSettings() {
        api.blindDateGetSettings().enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (BlindDateSettingsActivity.this.isFinishing() || BlindDateSettingsActivity.this.isDestroyed()) return;
                JsonObject body = response.body();
                // data is null when the body is missing or "data" is not an object, which sends
                // even a 200 response to the failure toast.
                JsonObject data = (body != null && body.has("data") && body.get("data").isJsonObject()) ? body.getAsJsonObject("data") : null;
                if (response.code() == 200 && data != null) {
                    // A missing is_member counts as non-member; accept is on only when its value
                    // is exactly 1.
                    isMember = data.has("is_member") && data.get("is_member").getAsBoolean();
                    boolean accept = data.has("accept") && data.get("accept").getAsInt() == 1;
                    String timeStart = getJsonString(data, "time_start");
                    String timeEnd = getJsonString(data, "time_end");
                    acceptSwitch.setChecked(accept);
                    // Missing or empty times fall back to the whole day, 0000 to 2359, and
                    // cleanTime turns a stored "22:00" into "2200".
                    startTime.setText(cleanTime(timeStart.isEmpty() ? "0000" : timeStart));
                    endTime.setText(cleanTime(timeEnd.isEmpty() ? "2359" : timeEnd));
                    startTime.setSelection(startTime.getText().length());
                    endTime.setSelection(endTime.getText().length());
                    // Set only after setChecked above, so the switch listener does not treat the
                    // server's value as a user change.
                    settingsLoaded = true;
                    // Non-members get every input and the save button disabled, and the
                    // explanation is both shown and spoken; the return skips the commission text.
                    if (!isMember) {
                        descView.setText("对对碰设置仅会员可用：你不是会员，开关与时段暂不可修改（当前默认接受邀请、全天生效）。");
                        acceptSwitch.setEnabled(false);
                        startTime.setEnabled(false);
                        endTime.setEnabled(false);
                        saveBtn.setEnabled(false);
                        saveBtn.setText("仅会员可修改");
                        TtsManager.getInstance(BlindDateSettingsActivity.this).speakNow("对对碰设置仅会员可用，当前默认接受邀请，全天生效");
                        return;
                    }
                    long price = data.has("price_per_minute") ? data.get("price_per_minute").getAsLong() : 0;
                    // The commission shown is 90% of price_per_minute, rounded: a price of 20000
                    // gives 18000, which formatPrice shows as "1万".
                    descView.setText("会员可用。作为被叫每接通一分钟可获得" + formatPrice(Math.round(price * 0.9)) + "银两佣金（实际以后台配置为准）。");
                } else {
                    // Reached on any non-200 code or when data is missing.
                    ToastUtil.showToast(BlindDateSettingsActivity.this, "设置加载失败");
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (BlindDateSettingsActivity.this.isFinishing() || BlindDateSettingsActivity.this.isDestroyed()) return;
                ToastUtil.showToast(BlindDateSettingsActivity.this, "设置加载失败：网络异常");
            }
        });
    }

    private void saveSettings() {
        String st = startTime.getText().toString().trim();
        String et = endTime.getText().toString().trim();
        // 兼容：HH:mm 转换为 HHmm
        if (st.length() == 5 && st.charAt(2) == ':') {
            st = st.substring(0, 2) + st.substring(3);
        }
        if (et.length() == 5 && et.charAt(2) == ':') {
            et = et.substring(0, 2) + et.substring(3);
        }
        // The whole string must be hours 00–23 followed by minutes 00–59, so "2400" and "0860" are
        // rejected. Start and end are not compared, so a window such as 2200 to 0600 passes.
        if (!st.matches("([01]\\d|2[0-3])[0-5]\\d") || !et.matches("([01]\\d|2[0-3])[0-5]\\d")) {
            ToastUtil.showToast(this, "时间格式应为4位数字，例如 0800");
            return;
        }
        // 转换为 HH:mm 存
        String stStore = st.substring(0, 2) + ":" + st.substring(2);
        String etStore = et.substring(0, 2) + ":" + et.substring(2);
        JsonObject body = new JsonObject();
        body.addProperty("accept", acceptSwitch.isChecked() ? 1 : 0);
        body.addProperty("time_start", stStore);
        body.addProperty("time_end", etStore);
        // Disabled while the request runs so repeated taps do not send duplicates; both callbacks
        // enable it again unless the activity is gone.
        saveBtn.setEnabled(false);
        api.blindDateSaveSettings(body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (BlindDateSettingsActivity.this.isFinishing() || BlindDateSettingsActivity.this.isDestroyed()) return;
                saveBtn.setEnabled(true);
                if (response.code() == 200) {
                    ToastUtil.showToast(BlindDateSettingsActivity.this, "设置已保存");
                    TtsManager.getInstance(BlindDateSettingsActivity.this).speakNow("对对碰设置已保存");
                } else {
                    // Retrofit leaves body() null on a non-2xx response, so the error JSON is
                    // parsed from errorBody; if parsing throws, err stays null and the generic
                    // text is used.
                    JsonObject err = response.body();
                    if (err == null && response.errorBody() != null) {
                        try {
                            err = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                        } catch (Exception e) {
                            err = null;
                        }
                    }
                    String msg = "保存失败";
                    // A plain-value "detail" field replaces the generic failure text.
                    if (err != null && err.has("detail") && err.get("detail").isJsonPrimitive()) {
                        msg = err.get("detail").getAsString();
                    }
                    ToastUtil.showToast(BlindDateSettingsActivity.this, msg);
                }
            }
            // Covers requests that never got an HTTP response, such as a network error.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (BlindDateSettingsActivity.this.isFinishing() || BlindDateSettingsActivity.this.isDestroyed()) return;
                saveBtn.setEnabled(true);
                ToastUtil.showToast(BlindDateSettingsActivity.this, "保存失败：网络异常");
            }
        });
    }
}
