/*
 * Runs a betting screen where the user stakes coins on a zodiac sign, an element, or both, against
 * server-supplied multipliers, bet limits and per-option probabilities. The config loaded at
 * start-up fills name lists and rate maps, from which the option buttons are built. Tapping an
 * option opens an amount dialog; a validated amount goes to the bet endpoint. The reply becomes a
 * result sentence that is shown, optionally after a win or lose sound, and spoken. The busy flag
 * spans request to displayed result, and each successful bet is stored per mode so the "again"
 * buttons can resend it.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ZodiacActivity extends AppCompatActivity {

    /**
     * Both are set once in onCreate. An empty token only triggers a warning there; the config
     * request still goes out with it, while placeBet refuses to send a bet without it.
     */
    private ApiService apiService;
    private String authToken;

    private Button zodiacModeButton;
    private Button elementModeButton;
    private Button bothModeButton;
    private View zodiacPanel;
    private View elementPanel;
    private View bothPanel;
    private TextView resultText;
    private TextView balanceText;
    private TextView hintText;
    private TextView statusText;
    private GridLayout zodiacBetGrid;
    private GridLayout elementBetGrid;
    private GridLayout elementOddsGrid;
    private GridLayout zodiacOddsGrid;
    private Button resetButton;

    /**
     * Buttons exist only after a successful config load, which always overwrites these. A missing
     * key then yields the call's fallback (10, 4, 50), not these initial values.
     */
    private int zodiacMultiplier = 12;
    private int elementMultiplier = 5;
    private int bothMultiplier = 60;
    /**
     * True only when the server's both_strict is 1. It changes only the hint in the combined-mode
     * dialog title; the client sends no multiplier, and the reply supplies the payout.
     */
    private boolean bothStrict = false;
    /**
     * Checked in confirmBetInput. A maxBet of zero or less means no upper limit, both in the
     * dialog hint and in the check.
     */
    private long minBet = 1;
    private long maxBet = 100000;
    /**
     * Names keep server order and drive button order. Rates are keyed by name, so a duplicate name
     * gets two buttons that both show the last rate read.
     */
    private final List<String> zodiacNames = new ArrayList<>();
    private final List<String> elementNames = new ArrayList<>();
    private final Map<String, Double> zodiacRates = new HashMap<>();
    private final Map<String, Double> elementRates = new HashMap<>();

    /**
     * The single-mode choices only drive highlighting. selectedElementOdds gates
     * pickZodiacForBoth, which ignores a zodiac tap until an element is chosen.
     */
    private String selectedZodiacBet = null;
    private String selectedElementBet = null;
    private String selectedElementOdds = null;
    private String selectedZodiacOdds = null;
    private long pendingBet = 0;
    /**
     * Set by placeBet before the request. It is cleared at once on an error reply or network
     * failure, but on success only in postResult, after any result sound. While set, new and
     * repeated bets return without feedback.
     */
    private boolean busy = false;
    /**
     * Keyed by mode string ("zodiac", "element" or "both"), holding the last successful bet of
     * that mode. It is filled only in the success branch of placeBet and lives only as long as
     * this activity.
     */
    private final java.util.HashMap<String, JsonObject> lastBets = new java.util.HashMap<>();
    /**
     * Sent as the bet's "currency" field; coinLabel is appended to prompts and results.
     */
    private String coinType = "silver";
    private String coinLabel = "银两";

    /**
     * These lists hold only the per-option buttons. The "again" buttons are added to the grids but
     * not here, so highlighting and enabling never touch them.
     */
    private final List<Button> zodiacBetButtons = new ArrayList<>();
    private final List<Button> elementBetButtons = new ArrayList<>();
    private final List<Button> elementOddsButtons = new ArrayList<>();
    private final List<Button> zodiacOddsButtons = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zodiac);
        // Built before any request is made, since both network calls pass it as their auth header.
        authToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        String ct = getIntent().getStringExtra("coin_type");
        // Any extra other than exactly "gold", including a missing one, keeps the silver defaults.
        if ("gold".equals(ct)) {
            coinType = "gold";
            coinLabel = "\u91D1\u5E01";
        }

        zodiacModeButton = findViewById(R.id.zodiacModeButton);
        elementModeButton = findViewById(R.id.elementModeButton);
        bothModeButton = findViewById(R.id.bothModeButton);
        zodiacPanel = findViewById(R.id.zodiacPanel);
        elementPanel = findViewById(R.id.elementPanel);
        bothPanel = findViewById(R.id.bothPanel);
        resultText = findViewById(R.id.resultText);
        balanceText = findViewById(R.id.balanceText);
        hintText = findViewById(R.id.hintText);
        statusText = findViewById(R.id.statusText);
        zodiacBetGrid = findViewById(R.id.zodiacBetGrid);
        elementBetGrid = findViewById(R.id.elementBetGrid);
        elementOddsGrid = findViewById(R.id.elementOddsGrid);
        zodiacOddsGrid = findViewById(R.id.zodiacOddsGrid);
        resetButton = findViewById(R.id.resetButton);
        Button backButton = findViewById(R.id.backButton);
        Button recordsButton = findViewById(R.id.recordsButton);

        // Only warns. The screen still opens and loadConfig still runs.
        if (TextUtils.isEmpty(authToken)) {
            ToastUtil.showToast(this, "\u672A\u767B\u5f55\uff0C\u8BF7\u5148\u767B\u5f55");
        }

        // Obtains the shared TTS manager once at start-up, before any speak call uses it.
        TtsManager.getInstance(this);

        zodiacModeButton.setOnClickListener(this::onZodiacModeClick);
        elementModeButton.setOnClickListener(this::onElementModeClick);
        bothModeButton.setOnClickListener(v -> switchBetMode("both"));
        resetButton.setOnClickListener(this::resetSelection);
        backButton.setOnClickListener(v -> finish());
        recordsButton.setOnClickListener(this::openRecords);

        // Panels switch immediately, but the grids stay empty until loadConfig's callback rebuilds
        // the buttons.
        switchBetMode("zodiac");
        loadConfig();
    }

    private void onZodiacModeClick(View v) {
        switchBetMode("zodiac");
    }

    private void onElementModeClick(View v) {
        switchBetMode("element");
    }

    private void resetSelection(View v) {
        resetSelectionState();
    }

    private void openRecords(View v) {
        startActivity(new Intent(this, ZodiacRecordsActivity.class));
    }

    /**
     * Asynchronous. An unsuccessful or empty reply is ignored without any message, leaving the
     * lists and buttons as they were; only a network failure shows a toast.
     */
    private void loadConfig() {
        apiService.zodiacConfig(authToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The reply can arrive after the user has left the screen; touching fields and
                // views then is skipped.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    zodiacMultiplier = JsonUtils.getIntOrDefault(data, "zodiac_multiplier", 10);
                    elementMultiplier = JsonUtils.getIntOrDefault(data, "element_multiplier", 4);
                    bothMultiplier = JsonUtils.getIntOrDefault(data, "both_multiplier", 50);
                    bothStrict = JsonUtils.getIntOrDefault(data, "both_strict", 0) == 1;
                    minBet = JsonUtils.getLongOrDefault(data, "min_bet", 1L);
                    maxBet = JsonUtils.getLongOrDefault(data, "max_bet", 100000L);

                    // A missing or non-array key keeps the previous list, while an empty array
                    // clears it and leaves that grid with only its "again" button.
                    JsonArray zodiacArray = data.has("zodiac") && data.get("zodiac").isJsonArray()
                            ? data.getAsJsonArray("zodiac") : null;
                    JsonArray elementArray = data.has("elements") && data.get("elements").isJsonArray()
                            ? data.getAsJsonArray("elements") : null;

                    if (zodiacArray != null) {
                        zodiacNames.clear();
                        zodiacRates.clear();
                        for (int i = 0; i < zodiacArray.size(); i++) {
                            // Each array entry is read as an object; getAsJsonObject throws if an
                            // entry is not one.
                            JsonObject item = zodiacArray.get(i).getAsJsonObject();
                            String name = JsonUtils.getStringField(item, "zodiac");
                            // Entries without a name are skipped, so they get no button and no
                            // rate.
                            if (!name.isEmpty()) {
                                zodiacNames.add(name);
                                zodiacRates.put(name, readProbability(item));
                            }
                        }
                    }
                    if (elementArray != null) {
                        elementNames.clear();
                        elementRates.clear();
                        for (int i = 0; i < elementArray.size(); i++) {
                            JsonObject item = elementArray.get(i).getAsJsonObject();
                            String name = JsonUtils.getStringField(item, "element");
                            if (!name.isEmpty()) {
                                elementNames.add(name);
                                elementRates.put(name, readProbability(item));
                            }
                        }
                    }
                    // Rebuilds on the UI thread whichever thread delivers the callback, because it
                    // replaces views.
                    runOnUiThread(ZodiacActivity.this::rebuildBetButtons);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ZodiacActivity.this, "\u914D\u7F6E\u52A0\u8F7D\u5931\u8D25");
            }
        });
    }

    /**
     * Any mode other than "zodiac" or "element" selects the combined panel. Only visibility and
     * tints change; selections and highlights in the hidden panels are kept.
     */
    private void switchBetMode(String mode) {
        boolean zodiac = "zodiac".equals(mode);
        boolean element = "element".equals(mode);
        boolean both = !zodiac && !element;

        zodiacPanel.setVisibility(zodiac ? View.VISIBLE : View.GONE);
        elementPanel.setVisibility(element ? View.VISIBLE : View.GONE);
        bothPanel.setVisibility(both ? View.VISIBLE : View.GONE);

        setButtonTint(zodiacModeButton, zodiac ? 0xFF7A3FB0 : 0xFF2E2940);
        setButtonTint(elementModeButton, element ? 0xFF7A3FB0 : 0xFF2E2940);
        setButtonTint(bothModeButton, both ? 0xFF7A3FB0 : 0xFF2E2940);
    }

    private void setButtonTint(Button button, int color) {
        button.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Turns a probability fraction into a one-decimal percent, e.g. 0.0833 gives "8.3%" and 0.25
     * gives "25.0%".
     */
    private String formatRate(double rate) {
        return String.format("%.1f%%", rate * 100);
    }

    /**
     * Clears all four grids and their lists before re-adding, so a repeated config load does not
     * duplicate buttons.
     */
    private void rebuildBetButtons() {
        zodiacBetGrid.removeAllViews();
        zodiacBetButtons.clear();
        elementBetGrid.removeAllViews();
        elementBetButtons.clear();
        elementOddsGrid.removeAllViews();
        elementOddsButtons.clear();
        zodiacOddsGrid.removeAllViews();
        zodiacOddsButtons.clear();

        for (String z : zodiacNames) {
            double rate = zodiacRates.getOrDefault(z, 0.0);
            // The subtitle is the multiplier plus a suffix, then the rate. With multiplier 12 and
            // rate 0.0833, the second line ends in "8.3%".
            Button b = addOptionButton(zodiacBetGrid, z, zodiacMultiplier + "\u500D\n" + formatRate(rate), true);
            b.setOnClickListener(v -> onZodiacBetClicked(z, b, v));
            zodiacBetButtons.add(b);
        }
        // Appended after the option buttons and not tracked in zodiacBetButtons, so it is never
        // highlighted.
        Button lastZodiacAgain = addOptionButton(zodiacBetGrid, "\u518D\u6765\u4E00\u5C40\u76F8\u540C\u4E0B\u6CE8", "", true);
        lastZodiacAgain.setOnClickListener(v -> betZodiacAgain(v));

        for (String e : elementNames) {
            double rate = elementRates.getOrDefault(e, 0.0);
            Button b = addOptionButton(elementBetGrid, e, elementMultiplier + "\u500D\n" + formatRate(rate), true);
            b.setOnClickListener(v -> onElementBetClicked(e, b, v));
            elementBetButtons.add(b);
        }
        Button lastElementAgain = addOptionButton(elementBetGrid, "\u518D\u6765\u4E00\u5C40\u76F8\u540C\u4E0B\u6CE8", "", true);
        lastElementAgain.setOnClickListener(v -> betElementAgain(v));

        // The combined-mode element grid shows rates only, because the combined payout depends on
        // both picks.
        for (String e : elementNames) {
            double rate = elementRates.getOrDefault(e, 0.0);
            Button b = addOptionButton(elementOddsGrid, e, formatRate(rate), true);
            b.setOnClickListener(v -> onElementOddsClicked(e, b, v));
            elementOddsButtons.add(b);
        }

        for (String z : zodiacNames) {
            double rate = zodiacRates.getOrDefault(z, 0.0);
            // Created disabled; pickElement enables them once an element is chosen.
            Button b = addOptionButton(zodiacOddsGrid, z, formatRate(rate), false);
            b.setOnClickListener(v -> onZodiacOddsClicked(z, b, v));
            zodiacOddsButtons.add(b);
        }
        Button lastBothAgain = addOptionButton(zodiacOddsGrid, "\u518D\u6765\u4E00\u5C40\u76F8\u540C\u4E0B\u6CE8", "", true);
        lastBothAgain.setOnClickListener(v -> betBothAgain(v));

        // Ends by disabling the zodiac odds buttons and resetting the status text, so the combined
        // flow always starts at the element step.
        resetSelectionState();
    }

    /**
     * Width 0 with column weight 1 makes the buttons share each grid row's width equally. The 0.45
     * alpha for disabled buttons matches the value resetSelectionState uses.
     */
    private Button addOptionButton(GridLayout grid, String title, String subtitle, boolean enabled) {
        Button button = new Button(this);
        button.setText(title + (subtitle.isEmpty() ? "" : "\n" + subtitle));
        button.setAllCaps(false);
        button.setBackgroundColor(0xFF2E2940);
        button.setTextColor(0xFFFFFFFF);
        button.setPadding(8, 18, 8, 18);
        button.setGravity(android.view.Gravity.CENTER);
        button.setEnabled(enabled);
        if (!enabled) {
            button.setAlpha(0.45f);
        }

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(6, 6, 6, 6);
        button.setLayoutParams(params);
        grid.addView(button);
        return button;
    }

    private void pickZodiacBet(String zodiac, Button button) {
        selectedZodiacBet = zodiac;
        highlightButtons(zodiacBetButtons, button);
        // The element argument is empty because placeBet omits the element field in zodiac mode.
        showBetDialog("zodiac", zodiac, "", "\u62BC " + zodiac + "\uFF08" + zodiacMultiplier + "\u500D\uFF09");
    }

    private void pickElementBet(String element, Button button) {
        selectedElementBet = element;
        highlightButtons(elementBetButtons, button);
        showBetDialog("element", "", element, "\u62BC " + element + "\uFF08" + elementMultiplier + "\u500D\uFF09");
    }

    /**
     * First step of combined mode: it enables every zodiac odds button. Choosing another element
     * later leaves the earlier zodiac highlighted, but the dialog opens only on a new zodiac tap.
     */
    private void pickElement(String element, Button button) {
        selectedElementOdds = element;
        highlightButtons(elementOddsButtons, button);
        for (Button zodiacButton : zodiacOddsButtons) {
            zodiacButton.setEnabled(true);
            zodiacButton.setAlpha(1.0f);
        }
        statusText.setText("\u2461 \u8BF7\u9009\u62E9\u751F\u8096");

        speak("\u4F60\u5DF2\u9009\u62E9\u4E86" + element + "\uFF0C\u8BF7\u9009\u62E9\u751F\u8096");
    }

    private void pickZodiacForBoth(String zodiac, Button button) {
        // Normally unreachable, since the zodiac buttons stay disabled until an element is picked.
        if (selectedElementOdds == null) {
            return;
        }
        selectedZodiacOdds = zodiac;
        highlightButtons(zodiacOddsButtons, button);
        statusText.setText("\u5DF2\u9009 \u4E94\u884C" + selectedElementOdds + " + \u751F\u8096" + zodiac + "\uFF0C\u8BF7\u8F93\u5165\u4E0B\u6CE8" + coinLabel);
        // The hint depends on bothStrict. In strict mode it names only the full-match multiplier.
        // Otherwise it lists all three: the combined multiplier for a double hit, the zodiac
        // multiplier for a zodiac-only hit, and the element multiplier for an element-only hit.
        String hint = bothStrict
            ? "\uFF08\u5FC5\u987B\u4E94\u884C\u3001\u751F\u8096\u540C\u65F6\u547D\u4E2D\u624D\u4E2D" + bothMultiplier + "\u500D\uFF0C\u53EA\u4E2D\u4E00\u4E2A\u4E0D\u8D54\u4ED8\uFF09"
            : "\uFF08\u90FD\u4E2D" + bothMultiplier + "\u500D\u00B7\u53EA\u4E2D\u751F\u8096" + zodiacMultiplier + "\u500D\u00B7\u53EA\u4E2D\u4E94\u884C" + elementMultiplier + "\u500D\uFF09";
        showBetDialog("both", zodiac, selectedElementOdds, "\u62BC " + zodiac + " + " + selectedElementOdds + hint);
    }

    private void showBetDialog(final String mode, final String zodiac, final String element, String title) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setHint("\u8F93\u5165\u4E0B\u6CE8" + coinLabel + "\uFF08" + minBet + " ~ " + (maxBet > 0 ? maxBet : "\u4E0D\u9650") + "\uFF09");
        input.setTextColor(0xFFFFFFFF);
        input.setBackgroundColor(0xFF241F33);
        input.setPadding(20, 16, 20, 16);

        // The positive button gets a null listener here and a real one after show(), because
        // getButton returns a button only once the dialog is shown. Overriding that listener also
        // stops the automatic dismiss, so invalid input keeps the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage("\u8F93\u5165\u4E0B\u6CE8" + coinLabel + "\uFF0C\u70B9\u300C\u786E\u5B9A\u300D\u6216\u300C\u56DE\u8F66\u300D\u5373\u6447\u5956")
            .setView(input)
            .setPositiveButton("\u786E\u5B9A", null)
            .setNegativeButton("\u53D6\u6D88", null)
            .create();
        dialog.show();

        final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(v -> confirmBetInput(input, dialog, mode, zodiac, element, v));
        // A soft keyboard Done action and a hardware Enter (IME_NULL) both go through
        // performClick, so they run the same validation as the button.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                positive.performClick();
                return true;
            }
            return false;
        });
    }

    /**
     * The dialog closes only after every check passes. For example, with limits 1 to 100000,
     * "250000" shows the upper-limit toast and the dialog stays open. A number too large for a
     * long fails parseLong and shows the invalid-amount toast.
     */
    private void confirmBetInput(EditText input, AlertDialog dialog, String mode, String zodiac, String element, View v) {
        String value = input.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            ToastUtil.showToast(this, "\u8BF7\u8F93\u5165\u4E0B\u6CE8\u91D1\u989D");
            return;
        }
        long bet;
        try {
            bet = Long.parseLong(value);
        } catch (Exception e) {
            ToastUtil.showToast(this, "\u4E0B\u6CE8\u91D1\u989D\u65E0\u6548");
            return;
        }
        if (bet < minBet) {
            ToastUtil.showToast(this, "\u4E0B\u6CE8\u91D1\u989D\u4E0D\u80FD\u4F4E\u4E8E " + minBet + " " + coinLabel);
            return;
        }
        if (maxBet > 0 && bet > maxBet) {
            ToastUtil.showToast(this, "\u4E0B\u6CE8\u91D1\u989D\u4E0D\u80FD\u8D85\u8FC7 " + maxBet + " " + coinLabel);
            return;
        }
        pendingBet = bet;
        dialog.dismiss();
        placeBet(mode, zodiac, element, bet);
    }

    /**
     * Shared by dialog bets and repeats. Neither a busy flag nor a missing token lets a request be
     * sent.
     */
    private void placeBet(String mode, String zodiac, String element, long bet) {
        if (busy) return;
        if (TextUtils.isEmpty(authToken)) {
            ToastUtil.showToast(this, "\u672A\u767B\u5f55\uFF0C\u8BF7\u5148\u767B\u5f55");
            return;
        }
        busy = true;

        JsonObject body = new JsonObject();
        body.addProperty("mode", mode);
        // Zodiac mode sends only zodiac, element mode only element, and combined mode both. For
        // example, combined mode with bet 100 sends mode, zodiac, element, bet 100 and currency.
        if (!"element".equals(mode)) {
            body.addProperty("zodiac", zodiac);
        }
        if (!"zodiac".equals(mode)) {
            body.addProperty("element", element);
        }
        body.addProperty("bet", bet);
        body.addProperty("currency", coinType);

        resultText.setText("\u6447\u5956\u4E2D\u2026\u2026");
        apiService.zodiacBet(authToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();

                // The bet is recorded before the reply is rendered. Non-null arguments are stored
                // even when empty, which repeatBet reads back as the same empty string.
                if (resp != null && JsonUtils.isSuccess(resp)) {
                    JsonObject lastBet = new JsonObject();
                    lastBet.addProperty("mode", mode);
                    if (zodiac != null) lastBet.addProperty("zodiac", zodiac);
                    if (element != null) lastBet.addProperty("element", element);
                    lastBet.addProperty("amount", bet);
                    lastBets.put(mode, lastBet);

                    JsonObject data = JsonUtils.getDataObject(resp);
                    String resultZodiac = JsonUtils.getStringField(data, "result_zodiac");
                    String resultElement = JsonUtils.getStringField(data, "result_element");
                    boolean win = JsonUtils.getBoolean(data, "win");
                    long payout = JsonUtils.getLong(data, "payout");
                    long balance = JsonUtils.getLong(data, "balance");

                    String summary = buildResultText(mode, zodiac, element, resultZodiac, resultElement, win, bet, payout);
                    String full = summary + "\n\u5F53\u524D" + coinLabel + "\uFF1A" + JsonUtils.toChineseNumber(balance);
                    showResultWithSound(win, summary, full);
                    // Returns with busy still set; postResult clears it once the result is
                    // displayed.
                    return;
                }

                // On an error reply busy is cleared at once. The server message is shown and
                // spoken, with a fixed fallback when it is empty.
                busy = false;
                String message = JsonUtils.parseErrorMessage(resp);
                if (TextUtils.isEmpty(message)) {
                    message = "\u6447\u5956\u5931\u8D25\uFF0C\u8BF7\u7A0D\u540E\u518D\u8BD5";
                }
                resultText.setText(message);
                speak(message);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                resultText.setText("\u7F51\u7EDC\u9519\u8BEF\uFF1A" + t.getMessage());
                speak("\u7F51\u7EDC\u9519\u8BEF\uFF0C\u6447\u5956\u5931\u8D25");
            }
        });
    }

    /**
     * Picks the sentence by mode; any mode other than "element" or "both" gets the zodiac-only
     * sentences. Wins report the payout from the reply and losses report the stake.
     */
    private String buildResultText(
        String mode,
        String zodiac,
        String element,
        String resultZodiac,
        String resultElement,
        boolean win,
        long bet,
        long payout
    ) {
        if ("element".equals(mode)) {
            if (win) {
                return "\u606D\u559C\u4F60\uFF0C\u672C\u5C40\u5F00\u4E86" + resultElement + "\uFF0C\u4F60\u538B\u4E86" + element + "\uFF0C\u4E2D\u4E86" + JsonUtils.toChineseNumber(payout) + coinLabel;
            }
            return "\u5F88\u9057\u61BE\uFF0C\u672C\u5C40\u5F00\u4E86" + resultElement + "\uFF0C\u4F60\u538B\u4E86" + element + "\uFF0C\u8F93\u4E86" + JsonUtils.toChineseNumber(bet) + coinLabel;
        }

        if ("both".equals(mode)) {
            // The match flags come from comparing the picks with the drawn values, not from the
            // server. On a win with one match, zMatch is checked first; otherwise the win is
            // reported as element-only.
            boolean zMatch = resultZodiac.equals(zodiac);
            boolean eMatch = resultElement.equals(element);
            if (win) {
                if (zMatch && eMatch) {
                    return "\u606D\u559C\u4F60\uFF0C\u672C\u5C40\u5F00\u4E86" + resultZodiac + "\u548C" + resultElement + "\uFF0C\u4F60\u538B\u4E86" + zodiac + "\u548C" + element + "\uFF0C\u4E24\u4E2A\u90FD\u4E2D\uFF0C\u4E2D\u4E86" + JsonUtils.toChineseNumber(payout) + coinLabel;
                }
                if (zMatch) {
                    return "\u606D\u559C\u4F60\uFF0C\u672C\u5C40\u5F00\u4E86" + resultZodiac + "\u548C" + resultElement + "\uFF0C\u4F60\u538B\u4E86" + zodiac + "\u548C" + element + "\uFF0C\u53EA\u4E2D\u751F\u8096\uFF0C\u4E2D\u4E86" + JsonUtils.toChineseNumber(payout) + coinLabel;
                }
                return "\u606D\u559C\u4F60\uFF0C\u672C\u5C40\u5F00\u4E86" + resultZodiac + "\u548C" + resultElement + "\uFF0C\u4F60\u538B\u4E86" + zodiac + "\u548C" + element + "\uFF0C\u53EA\u4E2D\u4E94\u884C\uFF0C\u4E2D\u4E86" + JsonUtils.toChineseNumber(payout) + coinLabel;
            }
            String reason;
            // A lost combined bet names which part missed. A loss with both parts matching falls
            // into the final branch.
            if (zMatch && !eMatch) {
                reason = "\u53EA\u4E2D\u751F\u8096\u6CA1\u4E2D\u4E94\u884C";
            } else if (!zMatch && eMatch) {
                reason = "\u53EA\u4E2D\u4E94\u884C\u6CA1\u4E2D\u751F\u8096";
            } else {
                reason = "\u751F\u8096\u4E94\u884C\u90FD\u6CA1\u4E2D";
            }
            return "\u5F88\u9057\u61BE\uFF0C\u672C\u5C40\u5F00\u4E86" + resultZodiac + "\u548C" + resultElement + "\uFF0C\u4F60\u538B\u4E86" + zodiac + "\u548C" + element + "\uFF0C" + reason + "\uFF0C\u672A\u4E2D\u5956\uFF0C\u8F93\u4E86" + JsonUtils.toChineseNumber(bet) + coinLabel;
        }

        if (win) {
            return "\u606D\u559C\u4F60\uFF0C\u672C\u5C40\u5F00\u4E86" + resultZodiac + "\uFF0C\u4F60\u538B\u4E86" + zodiac + "\uFF0C\u4E2D\u4E86" + JsonUtils.toChineseNumber(payout) + coinLabel;
        }
        return "\u5F88\u9057\u61BE\uFF0C\u672C\u5C40\u5F00\u4E86" + resultZodiac + "\uFF0C\u4F60\u538B\u4E86" + zodiac + "\uFF0C\u8F93\u4E86" + JsonUtils.toChineseNumber(bet) + coinLabel;
    }

    /**
     * Resends the stored bet for this mode without reopening the dialog or rechecking the limits.
     * The amount already passed those checks when entered, and the limits are loaded only once.
     */
    private void repeatBet(String mode) {
        if (busy) return;
        JsonObject last = lastBets.get(mode);
        if (last == null) {
            String msg = "\u8FD8\u6CA1\u6709\u4E0A\u4E00\u5C40\u7684\u4E0B\u6CE8\u8BB0\u5F55\uFF0C\u8BF7\u5148\u9009\u597D\u73A9\u6CD5\u4E0B\u6CE8";
            ToastUtil.showToast(this, msg);
            speak(msg);
            return;
        }

        // Missing or JSON-null fields become empty strings, which placeBet sends as-is for the
        // fields the mode uses.
        String repeatZodiac = last.has("zodiac") && !last.get("zodiac").isJsonNull()
            ? last.get("zodiac").getAsString() : "";
        String repeatElement = last.has("element") && !last.get("element").isJsonNull()
            ? last.get("element").getAsString() : "";
        long bet = last.has("amount") ? last.get("amount").getAsLong() : 0;
        // A missing amount reads as 0 and gets the same no-previous-bet message as a missing
        // record.
        if (bet <= 0) {
            String msg = "\u8FD8\u6CA1\u6709\u4E0A\u4E00\u5C40\u7684\u4E0B\u6CE8\u8BB0\u5F55\uFF0C\u8BF7\u5148\u9009\u597D\u73A9\u6CD5\u4E0B\u6CE8";
            ToastUtil.showToast(this, msg);
            speak(msg);
            return;
        }
        speak("\u7EE7\u7EED\u76F8\u540C\u4E0B\u6CE8");
        placeBet(mode, repeatZodiac, repeatElement, bet);
    }

    /**
     * Resets only combined-mode state: both odds selections are cleared and zodiac buttons are
     * disabled again until an element is picked.
     */
    private void resetSelectionState() {
        selectedElementOdds = null;
        selectedZodiacOdds = null;
        highlightButtons(elementOddsButtons, null);
        highlightButtons(zodiacOddsButtons, null);
        for (Button zodiacButton : zodiacOddsButtons) {
            zodiacButton.setEnabled(false);
            zodiacButton.setAlpha(0.45f);
        }
        if (statusText != null) {
            statusText.setText("\u2460 \u8BF7\u5148\u9009\u62E9\u4E94\u884C");
        }
    }

    /**
     * Runs after every displayed result, clearing highlights in all three modes, not only the one
     * just played.
     */
    private void clearSelection() {
        selectedZodiacBet = null;
        selectedElementBet = null;
        highlightButtons(zodiacBetButtons, null);
        highlightButtons(elementBetButtons, null);
        resetSelectionState();
    }

    /**
     * Resets every button to the base colour, then highlights the one passed in; null leaves none
     * highlighted.
     */
    private void highlightButtons(List<Button> buttons, Button selected) {
        for (Button button : buttons) {
            button.setBackgroundColor(0xFF2E2940);
        }
        if (selected != null) {
            selected.setBackgroundColor(0xFF7A3FB0);
        }
    }

    /**
     * When bet sounds are turned off, the result posts immediately. Otherwise it waits for the
     * player's completion callback, so busy stays set during playback.
     */
    private void showResultWithSound(boolean win, String actionMessage, String fullMessage) {
        int soundId = win ? EventCodes.winSound : EventCodes.loseSound;
        if (!Prefs.getBetSfxAudible(this)) {
            postResult(fullMessage, actionMessage);
        } else {
            SoundEffectPlayer.playSound(this, soundId, () -> postResultAfterSound(fullMessage, actionMessage));
        }
    }

    private void postResultAfterSound(String fullMessage, String actionMessage) {
        postResult(fullMessage, actionMessage);
    }

    /**
     * Runs on the UI thread whichever thread calls it. busy is cleared only together with the
     * displayed text and cleared selection, then the short summary is spoken instead of the
     * balance line.
     */
    private void postResult(String fullMessage, String ttsMessage) {
        runOnUiThread(() -> {
            resultText.setText(fullMessage);
            busy = false;
            clearSelection();
            speak(ttsMessage);
        });
    }

    /**
     * Any TTS exception is swallowed, so speech problems never interrupt the betting flow.
     */
    private void speak(String text) {
        try {
            TtsManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing, JSON-null or unparsable probability becomes 0.0, which its button shows as
     * "0.0%".
     */
    private double readProbability(JsonObject item) {
        if (!item.has("probability") || item.get("probability").isJsonNull()) {
            return 0.0;
        }
        try {
            return item.get("probability").getAsDouble();
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * These click handlers ignore the view and forward to repeatBet with a fixed mode key,
     * matching the keys placeBet stores.
     */
    private void betZodiacAgain(View v) {
        repeatBet("zodiac");
    }

    private void betElementAgain(View v) {
        repeatBet("element");
    }

    private void betBothAgain(View v) {
        repeatBet("both");
    }

    /**
     * These wrappers let the lambdas in rebuildBetButtons pass the option name and its button; the
     * view argument is ignored.
     */
    private void onZodiacBetClicked(String zodiac, Button button, View v) {
        pickZodiacBet(zodiac, button);
    }

    private void onElementBetClicked(String element, Button button, View v) {
        pickElementBet(element, button);
    }

    private void onElementOddsClicked(String element, Button button, View v) {
        pickElement(element, button);
    }

    private void onZodiacOddsClicked(String zodiac, Button button, View v) {
        pickZodiacForBoth(zodiac, button);
    }
}
