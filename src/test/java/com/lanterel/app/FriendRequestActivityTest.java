/*
 * Sends a friend request from the second logged-in user to the first through AddFriendActivity. It
 * checks the prompt for empty input and the refusal of a repeated request. It then switches to the
 * first user, accepts the single request in FriendRequestActivity, and confirms through the
 * friends API that each user now lists the other. The add screen's views are found by child
 * position in its content layout, with the input at index 1 and the send button at index 2.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Adding a friend: one user sends a request by name, the other accepts it in the request list. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestActivityTest {

    @Test
    public void requestIsSentAndAccepted() throws Exception {
        ChatActivityTest.User alice = ChatActivityTest.login();
        ChatActivityTest.User bob = ChatActivityTest.login();

        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        // The first child of the content frame is the screen's own layout; the lookups below
        // depend on its child order.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
        Button send = (Button) root.getChildAt(2);
        send.performClick();
        // An empty name is refused before any request or dialog.
        assertTrue(ChatActivityTest.shown(add, "请输入对方的用户名或 ID"));
        ((EditText) root.getChildAt(1)).setText(alice.name);
        send.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> ChatActivityTest.shown(add, "已向「" + alice.name + "」发送好友申请"));
        // A second request to the same user is refused while the first is pending.
        send.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> ChatActivityTest.shown(add, "已发送过好友申请，请等待对方处理"));

        ChatActivityTest.use(alice);
        FriendRequestActivity requests = Robolectric.buildActivity(FriendRequestActivity.class).setup().get();
        ListView list = requests.findViewById(R.id.requestList);
        // The adapter is set only after the list loads, so the wait checks both that it exists and
        // that it holds exactly one row.
        HallsTestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals(bob.name, ((TextView) row.findViewById(R.id.reqName)).getText().toString());
        row.findViewById(R.id.acceptBtn).performClick();
        HallsTestServer.await(() -> !friends(alice.auth).isEmpty());
        assertEquals(bob.name, friends(alice.auth).get(0).getAsJsonObject().get("name").getAsString());
        // The row is rebuilt from the adapter on each check so that the refreshed, disabled accept
        // button is seen.
        HallsTestServer.await(() -> !((Button) list.getAdapter().getView(0, null, list).findViewById(R.id.acceptBtn)).isEnabled());
        // Accepting adds the friendship on both sides.
        assertTrue(friends(bob.auth).size() == 1);
    }

    /**
     * Fetches the friend list for the given token; checked exceptions become AssertionError so the
     * helper can be used inside await lambdas.
     */
    private static JsonArray friends(String auth) {
        try {
            return HallsTestServer.call("GET", "api/chat/friends", auth, "").getAsJsonArray("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
