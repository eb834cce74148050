package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StockScreensTest {

    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_game_text)).getText().toString();
    }

    @Test
    public void historyShowsEachDayWithItsChangeFromThePreviousClose() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockHistoryActivity.class)
                .putExtra("stock_name", "丝绸")
                .putExtra("dailies_json", "[{\"day\":\"1日\",\"open\":1000,\"close\":1000,\"high\":1200,\"low\":900,\"avg\":1050},"
                        + "{\"day\":\"2日\",\"open\":1000,\"close\":950,\"high\":1000,\"low\":950,\"avg\":975}]");
        StockHistoryActivity activity = Robolectric.buildActivity(StockHistoryActivity.class, intent).setup().get();

        assertEquals("丝绸 历史走势", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        ListView list = activity.findViewById(R.id.stock_history_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1日　开10　收10　高12　低9　均10.50", row(list, 0));
        assertEquals("2日　开10　收9.50　高10　低9.50　均9.75　跌5.00%", row(list, 1));
    }

    @Test
    public void ticksGetAHeaderAndAnEmptyDayAPlaceholder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockTicksActivity.class)
                .putExtra("stock_name", "茶叶").putExtra("day_tag", "今日")
                .putExtra("ticks_json", "[{\"time\":\"09:30\",\"price\":1250}]");
        ListView list = Robolectric.buildActivity(StockTicksActivity.class, intent).setup().get()
                .findViewById(R.id.stock_ticks_list);
        assertEquals("茶叶 今日全天分时，共1点", row(list, 0));
        assertEquals(2, list.getAdapter().getCount());

        Intent empty = new Intent(RuntimeEnvironment.getApplication(), StockTicksActivity.class);
        ListView none = Robolectric.buildActivity(StockTicksActivity.class, empty).setup().get()
                .findViewById(R.id.stock_ticks_list);
        assertEquals("（暂无分时数据，开盘后才有行情）", row(none, 0));
    }
}
