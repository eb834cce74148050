package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalentStageActivityTest {

    private static String row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString();
    }

    @Test
    public void theMenuOpensTheStageListAndBackReturnsToIt() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/talent/works", auth, "{\"works\":[{\"title\":\"古筝独奏\",\"author_name\":\"乙\","
                + "\"intro\":\"高山流水\",\"gold_total\":3,\"silver_total\":500,\"like_count\":9}]}");
        TalentStageActivity a = Robolectric.buildActivity(TalentStageActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rvLottery);
        HallsTestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        assertEquals("浏览舞台节目", row(list, 0));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        HallsTestServer.await(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(row(list, 0), row(list, 0).startsWith("古筝独奏｜登台人：乙\n简介：高山流水\n金币打赏：3｜银两打赏：500｜点赞：9"));
        assertEquals("共 1 个节目（实时排序：金币→银两→点赞）", ((TextView) a.findViewById(R.id.tvLotteryStatus)).getText().toString());

        a.onBackPressed();
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("浏览舞台节目", row(list, 0));
    }
}
