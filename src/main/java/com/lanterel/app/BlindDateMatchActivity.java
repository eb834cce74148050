/*
 * Runs one matchmaking request in random or condition mode, chosen by the intent's mode extra, and
 * turns a successful match into a call. onCreate builds the layout in code and adds the gender
 * choice and the two age fields only in condition mode; the click handler captures their values.
 * Both buttons pass through buildMatchRequest and then requestMatch. requestMatch locks
 * actionButton and posts to blindDateStart. On a 200 carrying data.call it passes the call fields
 * and a peer label built from name, gender and age to CallManager, then finishes. Other statuses
 * and network failures leave the screen open with the reason shown and spoken.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 速配页，承担两种模式：
 *   mode = "random"    ：发起对对碰（随机速配）；
 *   mode = "condition" ：条件查找；显示性别 + 年龄段输入。
 * 不论哪种模式，点击开始 → apiService.blindDateStart → 200 后
 * 交给 CallManager 发起通话，finish。
 *
 * 界面要点：
 *   - 用 RadioButton 选性别；
 *   - 年龄用两个数字输入框，可直接键盘输入；
 *   - 两个按钮都带 contentDescription；
 *   - 状态区在按钮下方，TTS 把每一步的提示播报出来。
 */
public class BlindDateMatchActivity extends AppCompatActivity {

    /**
     * Created once in onCreate before any button exists, so requestMatch can assume it is set.
     */
    private ApiService apiService;
    /**
     * Read only in onCreate to pick the title, intro and controls; buildMatchRequest takes its
     * mode as a parameter, which shadows this field.
     */
    private String mode = "random";

    private Button   actionButton;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        // intent 没给 mode 时兜底为 random
        mode = getIntent().getStringExtra("mode");
        // Any value other than "condition", unknown ones included, ends up with the random layout,
        // because every branch tests equality with "condition".
        if (mode == null || mode.isEmpty()) mode = "random";

        apiService = ApiClient.get().create(ApiService.class);

        // 20 dp in pixels, truncated; a density of 2.75 gives 55.
        int pad20 = (int) (20 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad20, pad20, pad20, pad20);

        root.addView(HeaderViewFactory.createHeader(this,
                "condition".equals(mode) ? "条件查找" : "发起对对碰（随机速配）"));

        TextView intro = new TextView(this);
        intro.setText("condition".equals(mode)
                ? "选择想速配的性别和年龄段，服务器从在线用户中随机分配一位，直接发起语音通话。"
                : "点击开始后，服务器立即为你随机分配一位在线异性朋友，并直接发起语音通话。\n\n"
                + "通话费：一分钟一亿银两（不足一分钟按一分钟计）。\n"
                + "对方接听后每分钟获得九千万佣金。");
        intro.setTextSize(15f);
        intro.setPadding(0, pad20, 0, pad20);
        root.addView(intro);

        // 性别 + 年龄只在条件模式下显示
        if ("condition".equals(mode)) {
            TextView section = new TextView(this);
            section.setText("想速配的性别");
            section.setTextSize(16f);
            root.addView(section);

            RadioGroup genderRg = new RadioGroup(this);
            genderRg.setOrientation(RadioGroup.HORIZONTAL);
            final RadioButton femaleRb = new RadioButton(this);
            femaleRb.setText("女");
            // Fixed ids give the RadioGroup distinct ids for tracking which button is checked; the
            // click handler reads femaleRb directly instead of asking the group.
            femaleRb.setId(1001);
            // Female is preselected, so one option is always checked and gender is never blank in
            // condition mode.
            femaleRb.setChecked(true);
            femaleRb.setContentDescription("速配性别女");
            final RadioButton maleRb = new RadioButton(this);
            maleRb.setText("男");
            maleRb.setId(1002);
            maleRb.setContentDescription("速配性别男");
            genderRg.addView(femaleRb);
            genderRg.addView(maleRb);
            root.addView(genderRg);

            LinearLayout ageRow = new LinearLayout(this);
            ageRow.setOrientation(LinearLayout.HORIZONTAL);

            final EditText ageStart = new EditText(this);
            ageStart.setHint("起始年龄");
            ageStart.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            ageStart.setContentDescription("起始年龄");
            final EditText ageEnd = new EditText(this);
            ageEnd.setHint("结束年龄");
            ageEnd.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            ageEnd.setContentDescription("结束年龄");
            // Width 0 with weight 1 splits the row evenly between the two age fields.
            ageRow.addView(ageStart, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ageRow.addView(ageEnd, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            root.addView(ageRow);

            actionButton = new Button(this);
            actionButton.setText("发起速配");
            actionButton.setContentDescription("发起速配");
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String gender = femaleRb.isChecked() ? "女" : "男";
                    // Blank or non-numeric text parses as 0, so the single check below rejects
                    // empty fields as well as zero or negative ages.
                    int startAge = parseIntText(ageStart);
                    int endAge   = parseIntText(ageEnd);
                    // 两个年龄都须填写且大于 0
                    if (startAge <= 0 || endAge <= 0) {
                        ToastUtil.showToast(BlindDateMatchActivity.this,
                                "请填写起始和结束年龄");
                        return;
                    }
                    // For example 女, 20 and 30 yield
                    // {"mode":"condition","gender":"女","age_start":20,"age_end":30}.
                    requestMatch(buildMatchRequest("condition", gender, startAge, endAge));
                }
            });
            root.addView(actionButton);
        } else {
            // random：直接一个按钮即可
            actionButton = new Button(this);
            actionButton.setText("开始速配");
            actionButton.setContentDescription("开始速配");
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // buildMatchRequest ignores gender and ages outside condition mode, so this
                    // sends only {"mode":"random"}.
                    requestMatch(buildMatchRequest("random", "", 0, 0));
                }
            });
            root.addView(actionButton);
        }

        statusView = new TextView(this);
        statusView.setTextSize(15f);
        statusView.setPadding(0, pad20, 0, 0);
        statusView.setContentDescription("速配状态");
        root.addView(statusView);

        setContentView(root);
    }

    /** 把 mode/gender/age 拼成请求的 JSON 体。 */
    private JsonObject buildMatchRequest(String mode, String gender,
                                          int ageStart, int ageEnd) {
        JsonObject body = new JsonObject();
        body.addProperty("mode", mode);
        // Only condition mode adds the filter fields; any other mode string sends the mode alone.
        if ("condition".equals(mode)) {
            body.addProperty("gender", gender);
            body.addProperty("age_start", ageStart);
            body.addProperty("age_end", ageEnd);
        }
        return body;
    }

    /** 发请求；200 时把 call 信息交给 CallManager，自己 finish。 */
    private void requestMatch(JsonObject body) {
        // Stays disabled until a callback fires, so a second tap cannot start another match while
        // one is pending.
        actionButton.setEnabled(false);
        statusView.setText("正在为你速配，请稍候…");
        TtsEngineManager.getInstance(this).speakNow("正在为你速配，请稍候");

        apiService.blindDateStart(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call,
                                   Response<JsonObject> response) {
                // Skips all UI work if the user left while the request was in flight.
                if (isFinishing() || isDestroyed()) return;
                // Re-enabled on every response that arrives while the screen is alive; on success
                // the screen finishes right after, so this matters only for failures.
                actionButton.setEnabled(true);

                // Falls back to the parsed error body, so non-2xx replies can still supply a
                // message.
                JsonObject json = readResponseJson(response);
                JsonObject data = (json != null && json.has("data")
                        && json.get("data").isJsonObject())
                        ? json.getAsJsonObject("data") : null;

                // A 200 status, a data object and a call object are all required; anything else,
                // including a 200 without call, takes the failure branch.
                if (response.code() == 200 && data != null && data.has("call")
                        && data.get("call").isJsonObject()) {
                    JsonObject callObj = data.getAsJsonObject("call");
                    JsonObject peerObj = (data.has("peer")
                            && data.get("peer").isJsonObject())
                            ? data.getAsJsonObject("peer") : new JsonObject();

                    // Absent fields default to 0, an empty token and port 0 instead of stopping
                    // the call setup.
                    long callId = callObj.has("call_id")
                            ? callObj.get("call_id").getAsLong() : 0L;
                    String token = callObj.has("token")
                            ? callObj.get("token").getAsString() : "";
                    int relayPort = callObj.has("relay_port")
                            ? callObj.get("relay_port").getAsInt() : 0;

                    String peerName = (peerObj.has("name")
                            && !peerObj.get("name").isJsonNull())
                            ? peerObj.get("name").getAsString() : "对方";
                    // Explicit JSON nulls are handled like missing fields for all three peer
                    // values.
                    int peerAge = (peerObj.has("age")
                            && !peerObj.get("age").isJsonNull())
                            ? peerObj.get("age").getAsInt() : 0;
                    String peerGender = (peerObj.has("gender")
                            && !peerObj.get("gender").isJsonNull())
                            ? peerObj.get("gender").getAsString() : "";
                    // Age decides the format: a peer A, 女, 25 shows as "A（女 25岁）", while an age of
                    // 0 or no age shows only the name, even when gender is known.
                    String peerDisplay = peerAge > 0
                            ? peerName + "（" + peerGender + " " + peerAge + "岁）"
                            : peerName;

                    // 交给 CallManager 发起通话
                    CallManager.getInstance(BlindDateMatchActivity.this)
                            .startMatchedCall(callId, token, relayPort, peerDisplay);
                    // 关闭匹配页
                    finish();
                } else {
                    // Prefers detail, then message, then "HTTP <code>"; for example "HTTP 500"
                    // when the server sent no JSON.
                    String detail = extractErrorMessage(json,
                            response.code());
                    statusView.setText("速配失败：" + detail);
                    TtsEngineManager.getInstance(BlindDateMatchActivity.this)
                            .speakNow("速配失败，" + detail);
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Retrofit calls onFailure for transport problems such as no connection or a body
                // that could not be converted; HTTP error statuses go to onResponse instead.
                if (isFinishing() || isDestroyed()) return;
                actionButton.setEnabled(true);
                statusView.setText("速配失败：网络异常");
                TtsEngineManager.getInstance(BlindDateMatchActivity.this)
                        .speakNow("速配失败，网络异常");
            }
        });
    }

    // ----- 工具方法 -----

    private static int parseIntText(EditText et) {
        try {
            // The text is trimmed first, so " 25 " parses as 25; "-5" returns -5, which the
            // caller's check still rejects.
            return Integer.parseInt(et.getText().toString().trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * 读响应 JSON：成功用 body；body 为 null 时解析 errorBody。
     */
    private static JsonObject readResponseJson(Response<JsonObject> response) {
        // Retrofit sets body only for 2xx responses; otherwise the raw error body is read once as
        // a string.
        JsonObject body = response.body();
        if (body != null) return body;
        try {
            if (response.errorBody() != null) {
                String raw = response.errorBody().string();
                if (raw != null && !raw.isEmpty()) {
                    // Text that is not a JSON object, and any read error, fall through the catch
                    // to null, which callers treat as no usable JSON.
                    return JsonParser.parseString(raw).getAsJsonObject();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** 从错误 JSON 里取后端 detail/message，缺省给 HTTP 状态码兜底。 */
    private static String extractErrorMessage(JsonObject json, int httpCode) {
        if (json != null) {
            String[] keys = {"detail", "message"};
            for (String k : keys) {
                // JSON null values are skipped, so a null detail lets message be used instead.
                if (json.has(k) && !json.get(k).isJsonNull()) {
                    return json.get(k).getAsString();
                }
            }
        }
        return "HTTP " + httpCode;
    }
}
