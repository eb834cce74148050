/*
 * Shows one stock's intraday price points as a read-only list, built only from the launching
 * intent's extras with no network call. The ticks JSON array becomes one text line per point,
 * preceded by a summary line. A placeholder line stands in when nothing could be read.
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

public class StockTicksActivity extends AppCompatActivity {

    /**
     * Turns whole cents into a yuan string and drops the decimals when the amount is whole: 1200
     * gives "12", while 1250 gives 12.5 and so "12.50".
     */
    private static String formatPrice(long priceCents) {
        double yuan = priceCents / 100.0;
        if (yuan == Math.floor(yuan)) {
            return String.valueOf((long) yuan);
        }
        return String.format(Locale.CHINA, "%.2f", yuan);
    }

    /**
     * 全天分时：逐条展示每个价位点。
     * 入参：stock_name, ticks_json（JSON 数组，每项含 time、price），day_tag。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_ticks);
        String name = getIntent().getStringExtra("stock_name");
        String ticksJson = getIntent().getStringExtra("ticks_json");
        String dayTag = getIntent().getStringExtra("day_tag");
        if (dayTag == null) {
            dayTag = "";
        }
        // With no name and no day tag, the title is " 全天分时" and keeps its leading space.
        String title = (name == null ? "" : name) + " " + (dayTag.isEmpty() ? "" : dayTag) + "全天分时";
        ((TextView) findViewById(R.id.stock_ticks_title)).setText(title);
        findViewById(R.id.common_back_btn).setOnClickListener(this::onBackClick);
        ListView list = findViewById(R.id.stock_ticks_list);
        List<String> lines = new ArrayList<>();
        try {
            // A null or empty extra is parsed as an empty array, so it ends in the placeholder
            // line instead of an exception.
            JsonArray arr = JsonParser.parseString(ticksJson == null || ticksJson.isEmpty() ? "[]" : ticksJson).getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                JsonObject o = arr.get(i).getAsJsonObject();
                String t = o.has("time") ? o.get("time").getAsString() : "";
                // A missing time or price field falls back to an empty time and a price of 0,
                // which formatPrice shows as "0".
                long p = o.has("price") ? o.get("price").getAsLong() : 0;
                lines.add(t + "　价" + formatPrice(p) + "两");
            }
            // The count header goes in at index 0 only after the loop finishes. A parse failure
            // partway through therefore leaves the lines already built, with no header.
            if (!lines.isEmpty()) {
                lines.add(0, title + "，共" + arr.size() + "点");
            }
        } catch (Exception e) {
            // 解析出错则停止，已解析的行保留；为空时下面会填提示
        }
        if (lines.isEmpty()) {
            lines.add("（暂无分时数据，开盘后才有行情）");
        }
        // Resource id 0 is passed because getView inflates row_game itself instead of using the
        // adapter's default row.
        list.setAdapter(new ArrayAdapter<String>(StockTicksActivity.this, 0, lines) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.row_game, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.row_game_text)).setText(getItem(position));
                // The row layout's arrow is hidden because these rows open nothing.
                convertView.findViewById(R.id.row_game_arrow).setVisibility(View.GONE);
                return convertView;
            }
        });
        list.setOnItemClickListener(null);
    }

    private void onBackClick(View v) {
        finish();
    }
}
