/*
 * Robolectric tests that open the voice-match menu, BlindDateActivity, and follow its rows into
 * the match, settings, records and blacklist screens. Where server state is needed, calls or
 * blacklist entries are first created with HallsTestServer.call. The screen opened by a tap is
 * then taken with ScreenUi.next or rebuilt from the started intent, and its text and server data
 * are checked. findList finds the menu's ListView so that rows can be clicked by position.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Voice match menu and its screens: settings (members only), records, the match blacklist. */
@RunWith(RobolectricTestRunner.class)
public class BlindDateActivityTest {

    @Test
    public void menuOpensSettingsWhichStayMembersOnly() throws Exception {
        ChatActivityTest.login();
        BlindDateActivity menu = Robolectric.buildActivity(BlindDateActivity.class).setup().get();
        // findList searches the content view for the menu list, so that rows can be clicked by
        // position.
        ListView list = findList(menu.findViewById(android.R.id.content));
        list.getAdapter().getView(0, null, list).performClick();
        Intent match = shadowOf(menu).getNextStartedActivity();
        assertEquals(BlindDateMatchActivity.class.getName(), match.getComponent().getClassName());
        // Row 0 starts the match screen in random mode.
        assertEquals("random", match.getStringExtra("mode"));

        list.getAdapter().getView(5, null, list).performClick();
        Intent settings = shadowOf(menu).getNextStartedActivity();
        // The intent from row 5 is not launched by Robolectric, so it is replayed into a built
        // settings activity.
        BlindDateSettingsActivity screen = Robolectric.buildActivity(BlindDateSettingsActivity.class, settings).setup().get();
        HallsTestServer.await(() -> ChatActivityTest.findText(screen.findViewById(android.R.id.content), "仅会员可修改") != null);
        // For a user who is not a member, the save button carries the text 仅会员可修改 and is disabled.
        Button save = (Button) ChatActivityTest.findText(screen.findViewById(android.R.id.content), "仅会员可修改");
        assertFalse(save.isEnabled());
        // The switch shows the data file's default, as the text says: 当前默认接受邀请.
        assertTrue(((android.widget.Switch) ChatActivityTest.findText(screen.findViewById(android.R.id.content), "接受对对碰邀请")).isChecked());
    }

    @Test
    public void recordShowsTheDirectCallAndBlacklistsThePeer() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        // bob's Peer is opened before the direct call and closed by try-with-resources once the
        // test ends.
        try (VoiceCallTest.Peer bobPhone = new VoiceCallTest.Peer(bob)) {
            ChatActivityTest.User me = ChatActivityTest.login();
            JsonObject call = HallsTestServer.call("POST", "api/blind/date_direct", me.auth, "{\"query\":\"" + bob.name + "\"}")
                    .getAsJsonObject("data").getAsJsonObject("call");
            // Cancelling the call right away is why the record must read 已取消.
            HallsTestServer.call("POST", "api/call/cancel", me.auth, "{\"call_id\":" + call.get("call_id") + "}");

            BlindDateActivity menu = Robolectric.buildActivity(BlindDateActivity.class).setup().get();
            ScreenUi.tap(menu, "我发出的对对碰记录");
            BlindDateRecordsActivity records = ScreenUi.next(menu, BlindDateRecordsActivity.class);
            ScreenUi.await(records, "与" + bob.name + "；直接呼叫；已取消；时间：");
            ScreenUi.tap(records, "与" + bob.name);
            // 加入黑名单 is tapped twice: first in the record's menu, then in the confirmation dialog
            // that warns the peer can no longer match this user.
            ScreenUi.dialogTap("加入黑名单");
            ScreenUi.awaitDialog("对方将无法再速配到你");
            ScreenUi.dialogTap("加入黑名单");
            ScreenUi.await(records, "已将" + bob.name + "加入黑名单，对方无法再速配到你");
            // The server's match blacklist must now list bob as its first item.
            assertEquals(bob.name, HallsTestServer.call("GET", "api/blind/date_blacklist", me.auth, "")
                    .getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString());
        }
    }

    @Test
    public void receivedRecordSendsTheCallerAFriendRequest() throws Exception {
        ChatActivityTest.User me = ChatActivityTest.login();
        try (VoiceCallTest.Peer myPhone = new VoiceCallTest.Peer(me)) {
            ChatActivityTest.User caller = ChatActivityTest.login();
            // Here the peer is queried by user id, while the previous test queried by name.
            HallsTestServer.call("POST", "api/blind/date_direct", caller.auth, "{\"query\":\"" + me.id + "\"}");
            // caller logged in last, so the current user is switched back to me before opening the
            // menu.
            ChatActivityTest.use(me);
            BlindDateActivity menu = Robolectric.buildActivity(BlindDateActivity.class).setup().get();
            ScreenUi.tap(menu, "我收到的对对碰记录");
            BlindDateRecordsActivity records = ScreenUi.next(menu, BlindDateRecordsActivity.class);
            // The call was never cancelled, so the received record still reads 呼叫中.
            ScreenUi.tap(records, "与" + caller.name + "；直接呼叫；呼叫中");
            ScreenUi.dialogTap("加为好友");
            ScreenUi.await(records, "已向" + caller.name + "发送好友申请，等待对方同意");
            // Asked with side=0 as caller, the friend-request list must show one from me.
            assertEquals(me.name, HallsTestServer.call("GET", "api/chat/friend_requests?side=0", caller.auth, "")
                    .getAsJsonArray("data").get(0).getAsJsonObject().get("from_name").getAsString());
        }
    }

    @Test
    public void blacklistRemovesThePeer() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User me = ChatActivityTest.login();
        // The entry is added through the API, so the blacklist screen opens with bob already
        // listed.
        HallsTestServer.call("POST", "api/blind/date_blacklist_add", me.auth, "{\"peer_id\":" + bob.id + "}");
        BlindDateActivity menu = Robolectric.buildActivity(BlindDateActivity.class).setup().get();
        ScreenUi.tap(menu, "黑名单管理");
        BlindDateBlacklistActivity blacklist = ScreenUi.next(menu, BlindDateBlacklistActivity.class);
        ScreenUi.tap(blacklist, bob.name);
        ScreenUi.awaitDialog("把" + bob.name + "移出对对碰黑名单？");
        ScreenUi.dialogTap("移出黑名单");
        ScreenUi.await(blacklist, "已将" + bob.name + "移出黑名单");
        // After the only entry is removed, the screen shows its empty message.
        ScreenUi.await(blacklist, "黑名单是空的");
    }

    /**
     * A depth-first search that returns the view itself if it is a ListView, and otherwise the
     * first ListView found among its children in order. It returns null when there is none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
