/*
 * Builds a code-only form for one direct call and drives a single network round trip from it. The
 * call button, status text and speech output follow the request: placeCall disables the button
 * before sending, and each callback re-enables it only while the activity is still alive.
 * readResponseJson and extractErrorMessage give success and error responses one parsing path, so a
 * server error body with detail or message reaches the user word for word.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
 * 直接呼叫：输入对方用户名 / ID / 手机号，向服务器发一通直接呼叫。
 *
 * 流程：
 *   1. 校验输入非空；
 *   2. 调 apiService.blindDateDirect({query}) 把对方找出来并发起呼叫；
 *   3. 200：解析 data.call（含 call_id / token / relay_port），交给
 *      CallManager.startMatchedCall 接通，finish；
 *   4. 其他状态：把 detail / message 显示在状态区并播报。
 */
public class BlindDateDirectActivity extends AppCompatActivity {

    /**
     * Created once in onCreate, before the button exists, so placeCall can assume it is set.
     */
    private ApiService apiService;

    private EditText queryInput;
    private Button   callButton;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        apiService = ApiClient.get().create(ApiService.class);

        // Converts 20 dp to pixels for padding; a density of 2.0 gives 40 px, and at 1.5 the cast
        // yields 30.
        int pad20 = (int) (20 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad20, pad20, pad20, pad20);

        root.addView(HeaderViewFactory.createHeader(this, "直接呼叫"));

        TextView intro = new TextView(this);
        intro.setText("输入对方的用户名、ID 或手机号，直接发起语音通话。\n\n"
                + "通话费：一分钟一亿银两（不足一分钟按一分钟计）。\n"
                + "对方接听后每分钟获得九千万佣金。");
        intro.setTextSize(15f);
        intro.setPadding(0, pad20, 0, pad20);
        root.addView(intro);

        TextView queryLabel = new TextView(this);
        queryLabel.setText("对方用户名 / ID / 手机号");
        queryLabel.setTextSize(16f);
        root.addView(queryLabel);

        queryInput = new EditText(this);
        queryInput.setHint("输入用户名、ID 或手机号");
        queryInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        queryInput.setContentDescription("对方用户名、ID 或手机号");
        queryInput.setSingleLine(true);
        root.addView(queryInput);

        callButton = new Button(this);
        callButton.setText("发起呼叫");
        callButton.setContentDescription("发起呼叫");
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, so it is rejected with a
                // toast and no request is sent.
                String q = queryInput.getText().toString().trim();
                if (q.isEmpty()) {
                    ToastUtil.showToast(BlindDateDirectActivity.this,
                            "请输入对方的用户名、ID 或手机号");
                    return;
                }
                placeCall(q);
            }
        });
        root.addView(callButton);

        statusView = new TextView(this);
        statusView.setTextSize(15f);
        statusView.setPadding(0, pad20, 0, 0);
        statusView.setContentDescription("呼叫状态");
        root.addView(statusView);

        setContentView(root);
    }

    private void placeCall(final String query) {
        // Stays disabled until a callback runs, so repeated taps cannot queue several calls for
        // one query.
        callButton.setEnabled(false);
        statusView.setText("正在发起呼叫，请稍候…");
        TtsEngineManager.getInstance(this).speakNow("正在发起呼叫，请稍候");

        JsonObject body = new JsonObject();
        body.addProperty("query", query);
        apiService.blindDateDirect(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call,
                                   Response<JsonObject> response) {
                // Retrofit delivers callbacks on the main thread even after the user leaves the
                // screen; returning here avoids touching views of an activity that is closing or
                // gone.
                if (isFinishing() || isDestroyed()) return;
                callButton.setEnabled(true);

                // Merges success and error bodies, so an error status still yields the server's
                // JSON when it sent some; null means no parsable object.
                JsonObject json = readResponseJson(response);
                JsonObject data = (json != null && json.has("data")
                        && json.get("data").isJsonObject())
                        ? json.getAsJsonObject("data") : null;

                // Success needs a 200 status, a data object and a call object inside it. A 200
                // without data.call goes to the error branch and shows the server's message or
                // "HTTP 200".
                if (response.code() == 200 && data != null && data.has("call")
                        && data.get("call").isJsonObject()) {
                    JsonObject callObj = data.getAsJsonObject("call");
                    JsonObject peerObj = (data.has("peer")
                            && data.get("peer").isJsonObject())
                            ? data.getAsJsonObject("peer") : new JsonObject();

                    // Each missing field falls back to 0, an empty token or port 0 instead of
                    // stopping the call setup.
                    long callId = callObj.has("call_id")
                            ? callObj.get("call_id").getAsLong() : 0L;
                    String token = callObj.has("token")
                            ? callObj.get("token").getAsString() : "";
                    int relayPort = callObj.has("relay_port")
                            ? callObj.get("relay_port").getAsInt() : 0;
                    // An explicit JSON null name is handled like a missing one and shown as the
                    // generic 对方 label.
                    String peerName = (peerObj.has("name")
                            && !peerObj.get("name").isJsonNull())
                            ? peerObj.get("name").getAsString() : "对方";

                    CallManager.getInstance(BlindDateDirectActivity.this)
                            .startMatchedCall(callId, token, relayPort, peerName);
                    // Closes this screen once the call has been handed to CallManager.
                    finish();
                } else {
                    String detail = extractErrorMessage(json,
                            response.code());
                    statusView.setText("呼叫失败：" + detail);
                    TtsEngineManager.getInstance(BlindDateDirectActivity.this)
                            .speakNow("呼叫失败，" + detail);
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                callButton.setEnabled(true);
                statusView.setText("呼叫失败：网络异常");
                TtsEngineManager.getInstance(BlindDateDirectActivity.this)
                        .speakNow("呼叫失败，网络异常");
            }
        });
    }

    // ----- 工具方法 -----

    private static JsonObject readResponseJson(Response<JsonObject> response) {
        // A parsed success body wins. Retrofit leaves body null for non-2xx statuses, so the error
        // body is read as raw text next.
        JsonObject body = response.body();
        if (body != null) return body;
        try {
            if (response.errorBody() != null) {
                String raw = response.errorBody().string();
                if (raw != null && !raw.isEmpty()) {
                    // Any read or parse failure, or valid JSON that is not an object, is caught
                    // and results in null.
                    return JsonParser.parseString(raw).getAsJsonObject();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static String extractErrorMessage(JsonObject json, int httpCode) {
        if (json != null) {
            // detail is checked before message, so a body holding both reports detail.
            String[] keys = {"detail", "message"};
            for (String k : keys) {
                if (json.has(k) && !json.get(k).isJsonNull()) {
                    return json.get(k).getAsString();
                }
            }
        }
        // Used when no usable field exists; a 502 with an HTML body gives "HTTP 502".
        return "HTTP " + httpCode;
    }
}
