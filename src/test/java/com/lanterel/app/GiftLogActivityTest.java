package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Gift log: lists the received gifts from the server and switches to the (empty) sent tab. */
@RunWith(RobolectricTestRunner.class)
public class GiftLogActivityTest {

    @Test
    public void showsReceivedThenSentGifts() throws Exception {
        String me = ChatActivityTest.login().auth;
        HallsTestServer.call("POST", "api/gift/logs", me, "{\"received\":[{\"direction\":\"received\",\"item_name\":\"玫瑰\","
                + "\"peer_name\":\"小明\",\"scene_label\":\"聊天赠送\",\"create_time\":\"2026-12-16 08:00:00\"}],\"sent\":[]}");
        GiftLogActivity screen = Robolectric.buildActivity(GiftLogActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.tv_gift_status);
        HallsTestServer.await(() -> status.getText().toString().startsWith("收到的礼物 · 共显示 1 条"));
        screen.findViewById(R.id.btn_tab_sent).performClick();
        HallsTestServer.await(() -> "暂无送出的礼物记录".equals(status.getText().toString()));
        assertEquals("礼物收支查询", ((TextView) screen.findViewById(R.id.tv_page_title)).getText().toString());
    }
}
