/*
 * Shows one stock's daily history, passed in as a JSON array string, as text rows with open,
 * close, high, low and average prices plus the change from the previous day's close. Rows are
 * built once in `onCreate` into a read-only list with no click handling.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StockHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.resourceIdSmallI1);

        String stockName = getIntent().getStringExtra("stock_name");
        String dailiesJson = getIntent().getStringExtra("dailies_json");

        TextView title = findViewById(ResourceIds.resourceId2131363675);
        title.setText((stockName != null ? stockName : "") + " 历史走势");

        findViewById(ResourceIds.resourceId2131361924).setOnClickListener(v -> onBackClicked(v));

        ListView list = findViewById(ResourceIds.resourceId2131362740);
        List<String> lines = new ArrayList<>();
        try {
            // A missing or empty extra parses as an empty array. Any parse or type error stops the
            // loop, keeping the rows already built.
            JsonArray arr = JsonParser.parseString(dailiesJson != null && !dailiesJson.isEmpty() ? dailiesJson : "[]").getAsJsonArray();
            long prevClose = 0;
            for (int i = 0; i < arr.size(); i++) {
                JsonObject d = arr.get(i).getAsJsonObject();
                String day = d.has("day") ? d.get("day").getAsString() : "";
                long open = d.has("open") ? d.get("open").getAsLong() : 0;
                long close = d.has("close") ? d.get("close").getAsLong() : 0;
                long high = d.has("high") ? d.get("high").getAsLong() : 0;
                long low = d.has("low") ? d.get("low").getAsLong() : 0;
                long avg = d.has("avg") ? d.get("avg").getAsLong() : 0;
                String changeStr = "";
                // The first day and any day after a zero close get no change text. For example, a
                // previous close of 1000 and a close of 1050 give 500 basis points, shown as a
                // rise of 5.00%. The integer division truncates toward zero.
                if (prevClose > 0) {
                    long chg = (close - prevClose) * 10000 / prevClose;
                    changeStr = chg > 0 ? ("　涨" + String.format(Locale.CHINA, "%.2f", chg / 100.0) + "%") : chg < 0 ? ("　跌" + String.format(Locale.CHINA, "%.2f", -chg / 100.0) + "%") : "　平";
                }
                lines.add(day + "　开" + formatPrice(open) + "　收" + formatPrice(close) + "　高" + formatPrice(high) + "　低" + formatPrice(low) + "　均" + formatPrice(avg) + changeStr);
                prevClose = close;
            }
        } catch (Exception ignored) {}
        if (lines.isEmpty()) lines.add("（暂无历史数据，开盘交易后有）");

        // Resource 0 is passed because `getView` inflates its own row layout, fills the first text
        // view and hides the second.
        list.setAdapter(new ArrayAdapter<String>(this, 0, lines) {
            @Override
            public View getView(int pos, View cv, ViewGroup p) {
                if (cv == null) cv = getLayoutInflater().inflate(ResourceIds.resourceIdSmallT2, p, false);
                ((TextView) cv.findViewById(ResourceIds.resourceId2131363592)).setText(getItem(pos));
                cv.findViewById(ResourceIds.resourceId2131363669).setVisibility(View.GONE);
                return cv;
            }
        });
        list.setOnItemClickListener(null);
    }

    private void onBackClicked(View v) { finish(); }

    /**
     * Prices are in cents: 1200 shows as "12", and 1234 shows as "12.34".
     */
    private static String formatPrice(long cent) {
        double v = cent / 100.0;
        if (v == Math.floor(v)) return String.valueOf((long) v);
        return String.format(Locale.CHINA, "%.2f", v);
    }
}
