package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Couples: the relationship page for a single player, and the couple tree's help. */
@RunWith(RobolectricTestRunner.class)
public class CoupleParkActivityTest {

    @Test
    public void singlePlayerOpensTheRelationshipPage() throws Exception {
        ChatActivityTest.login();
        CoupleParkActivity park = Robolectric.buildActivity(CoupleParkActivity.class).setup().get();
        TextView status = park.findViewById(R.id.tvStatus);
        HallsTestServer.await(() -> "你还没有情侣".equals(status.getText().toString()));
        ((View) ChatActivityTest.findText(park.findViewById(R.id.containerParent), "关系设置").getParent()).performClick();
        Intent sub = shadowOf(park).getNextStartedActivity();
        assertEquals("relationship", sub.getStringExtra("mode"));

        CoupleSubActivity page = Robolectric.buildActivity(CoupleSubActivity.class, sub).setup().get();
        View content = page.findViewById(R.id.ll_content);
        HallsTestServer.await(() -> ChatActivityTest.findText(content, "你还没有情侣。") != null);
        assertNotNull(ChatActivityTest.findText(content, "搜索玩家"));
        assertNotNull(ChatActivityTest.findText(content, "收到的申请"));
    }

    @Test
    public void treeHelpOpensFromTheGuidesAndReadsASectionAloud() throws Exception {
        ChatActivityTest.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.tap(main, "玩法说明");
        GuideActivity guides = ScreenUi.next(main, GuideActivity.class);
        ScreenUi.tap(guides, "同心树玩法说明");
        CoupleTreeHelpActivity help = ScreenUi.next(guides, CoupleTreeHelpActivity.class);
        assertEquals("同心树 · 玩法说明", ((TextView) help.findViewById(R.id.tv_title)).getText().toString());
        ScreenUi.tap(help, "三、倒计时规则");
        // The speech framework's part: the engine reports that it is bound, then speaks what waited.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        HallsTestServer.await(() -> "三、倒计时规则".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
    }
}
