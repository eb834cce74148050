/*
 * A Robolectric test in which one user blocks another through the server API and then uses
 * BlacklistActivity to list and remove that block.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.assertTrue;

/** Blacklist: shows the blocked players and takes one off the list. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {

    @Test
    public void listsAndRemovesABlockedPlayer() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User alice = ChatActivityTest.login();
        // alice, who logs in last, blocks bob through the API, and the screen built next shows
        // alice's list.
        HallsTestServer.call("POST", "api/chat/blacklist_add", alice.auth, "{\"blocked_id\":" + bob.id + "}");

        BlacklistActivity screen = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.blacklistList);
        // The adapter is set after a server reply, so the test waits for it to exist and hold
        // exactly the one blocked row.
        HallsTestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(bob.name, ((TextView) row.findViewById(R.id.itemName)).getText().toString());
        row.findViewById(R.id.itemRemoveButton).performClick();
        TextView message = screen.findViewById(R.id.blacklistMessage);
        // Removing the only row leaves the empty-list message 黑名单为空 in the message view.
        HallsTestServer.await(() -> "黑名单为空".equals(message.getText().toString()));
        assertTrue(ChatActivityTest.shown(screen, "已移出黑名单"));
    }
}
