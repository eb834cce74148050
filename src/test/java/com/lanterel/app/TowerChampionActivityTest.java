package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TowerChampionActivityTest {

    @Test
    public void listsTheDailyChampions() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/tower/all_records", auth, "{\"champions\":[{\"settle_date\":\"2026-12-15\","
                + "\"winner_name\":\"甲\",\"winner_spent\":300,\"reward\":0,\"max_tower\":7}]}");
        TowerChampionActivity a = Robolectric.buildActivity(TowerChampionActivity.class).setup().get();
        ListView list = a.findViewById(R.id.tower_champion_list);
        HallsTestServer.await(() -> list.getAdapter().getCount() == 1);
        String row = (String) list.getAdapter().getItem(0);
        assertTrue(row, row.contains("\n冠军 甲 消耗银两"));
        assertTrue(row, !row.contains("奖励"));
        assertEquals(View.GONE, a.findViewById(R.id.tower_champion_empty).getVisibility());
    }
}
