package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The Dou Dizhu list table (chosen under 我的 · 棋牌桌面选择): call robots, bid from its menu, play a
 * rank group, hand the rest to the server, leave; a hand at two seats settles between the two wallets.
 */
@RunWith(RobolectricTestRunner.class)
public class DoudizhuListActivityTest {

    /** The rows of the list menu on top. */
    private static ViewGroup rows(DoudizhuListActivity table) {
        ViewGroup content = table.findViewById(android.R.id.content);
        ViewGroup panel = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        return (ViewGroup) ((ViewGroup) panel.getChildAt(1)).getChildAt(0);
    }

    /** Opens a room of that size from the lobby with a base score of 100 and enters its table. */
    private static DoudizhuListActivity openTable(int seats) throws Exception {
        CardDesktopPrefs.setDesktopStyle(RuntimeEnvironment.getApplication(), "list");
        DouDizhuActivity lobby = Robolectric.buildActivity(DouDizhuActivity.class,
                new Intent().putExtra("player_count", seats)).setup().get();
        ScreenUi.tap(lobby, "开房间");
        ScreenUi.dialogType("100");
        ScreenUi.dialogTap("开房");
        HallsTestServer.await(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals(DoudizhuListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DoudizhuListActivity.class, intent).setup().get();
    }

    /** The bid and outcome sounds among those played. */
    private static List<String> outcomeSounds(List<String> played) {
        return played.stream().filter(s -> s.startsWith("qdmj_")).collect(Collectors.toList());
    }

    @Test
    public void aTwoSeatHandThatTheLandlordLosesPaysTheFarmerOneStake() throws Exception {
        String farmer = HallsTestServer.login();
        String auth = HallsTestServer.login();
        List<String> played = CardRoomScreensTest.sounds();
        DoudizhuListActivity table = openTable(2);
        int room = table.getIntent().getIntExtra("room_id", 0);
        HallsTestServer.call("POST", "api/game/doudizhu_room_join", farmer, "{\"room_id\":" + room + "}");
        HallsTestServer.call("POST", "api/game/doudizhu_room_seat", farmer, "{\"room_id\":" + room + "}");
        ScreenUi.tap(table, "叫三分");
        ScreenUi.await(table, "你剩 28 张 · 该你出牌");
        ScreenUi.tap(table, "托管");
        ScreenUi.await(table, "你剩 27 张");
        // The farmer beats each lead with a higher single or passes, then leads his cards one by one;
        // the landlord in trusteeship passes them all.
        JsonObject game = HallsTestServer.call("GET", "api/game/doudizhu_room?room_id=" + room, farmer, "")
                .getAsJsonObject("data").getAsJsonObject("game");
        while (!"finished".equals(game.get("phase").getAsString())) {
            JsonArray hand = game.getAsJsonArray("players").get(1).getAsJsonObject().getAsJsonArray("cards");
            int beat = game.has("last_play") ? DoudizhuTouchLogic.cardValue(game.getAsJsonObject("last_play").getAsJsonArray("cards").get(0).getAsString()) : 0;
            JsonArray play = new JsonArray();
            for (JsonElement c : hand) if (play.isEmpty() && DoudizhuTouchLogic.cardValue(c.getAsString()) > beat) play.add(c);
            game = HallsTestServer.call("POST", "api/game/doudizhu_play", farmer, "{\"room_id\":" + room + ",\"cards\":" + play + "}")
                    .getAsJsonObject("data").getAsJsonObject("game");
        }
        ScreenUi.await(table, "本局结束");
        // The bidding turn sounds the bid cue, the lost hand the lose sound.
        assertEquals(List.of("qdmj_bet", "qdmj_lose"), outcomeSounds(played));
        // The landlord bid three: he pays 100 x 3 for his one farmer, and no silver leaves the table.
        assertEquals(9700, SscBetActivityTest.silver(auth));
        assertEquals(10300, SscBetActivityTest.silver(farmer));
    }

    @Test
    public void callsRobotsBidsPlaysAndLeavesFromTheMenu() throws Exception {
        String auth = HallsTestServer.login();
        List<String> played = CardRoomScreensTest.sounds();
        DoudizhuListActivity table = openTable(3);
        ScreenUi.tap(table, "呼叫机器人");
        ScreenUi.await(table, "等待玩家加入，当前两人在座");
        ScreenUi.tap(table, "呼叫机器人");
        ScreenUi.tap(table, "叫三分");
        ScreenUi.await(table, "你剩 20 张 · 该你出牌");
        ViewGroup menu = rows(table);
        assertTrue(((TextView) menu.getChildAt(0)).getText().toString().startsWith("你领出"));
        String group = ((TextView) menu.getChildAt(1)).getText().toString();
        menu.getChildAt(1).performClick();
        // A rank with one way to play is sent at once; with several, the single is picked from the list.
        if (((TextView) rows(table).getChildAt(0)).getText().toString().equals("返回")) {
            assertTrue(ScreenUi.text(table).contains("出法：" + group));
            ScreenUi.tap(table, "，共一张");
        }
        ScreenUi.await(table, "你剩 19 张 · 该你出牌");

        // In trusteeship the server plays on for the player; the robots let every lead pass.
        ScreenUi.tap(table, "托管");
        ScreenUi.await(table, "本局结束");
        assertEquals(List.of("qdmj_bet", "qdmj_win"), outcomeSounds(played));
        // The landlord bid three and every farmer passed: each pays 100 x 3 into the landlord's wallet.
        assertEquals(10600, SscBetActivityTest.silver(auth));
        assertTrue(ScreenUi.text(table).contains("\n取消托管\n"));

        ScreenUi.tap(table, "退出房间");
        ScreenUi.dialogTap("确定");
        HallsTestServer.await(table::isFinishing);
    }
}
