package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rock-paper-scissors against the system, opened from its game menu. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayActivityTest {

    @Test
    public void playsOneRoundAgainstTheSystem() throws Exception {
        HallsTestServer.login();
        GameMenuActivity menu = Robolectric.buildActivity(GameMenuActivity.class, new Intent()
                .putExtra("type", "rps").putExtra("title", "石头剪刀布")).setup().get();
        menu.findViewById(R.id.btnSystemMode).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals("system", next.getStringExtra("mode"));

        GamePlayActivity play = Robolectric.buildActivity(GamePlayActivity.class, next).setup().get();
        RadioGroup choices = play.findViewById(R.id.choice_group);
        HallsTestServer.await(() -> choices.getChildCount() == 3);
        ((EditText) play.findViewById(R.id.et_bet)).setText("10");
        choices.getChildAt(0).performClick();
        TextView status = play.findViewById(R.id.tv_status);
        HallsTestServer.await(() -> status.getText().toString().startsWith("你出石头，对方出"));
        String text = status.getText().toString();
        assertTrue(text, text.contains("你赢了十银两") || text.contains("你输了十银两") || text.contains("平局"));
    }
}
