/*
 * Drives the chat menu, profile screen, add-friend form, chat screen and profile menu through
 * Robolectric with accounts from ChatActivityTest.login. It checks that chat and profile settings
 * persist when the screens are reopened, that a second account sees them, and that a referrer
 * binds only once. The row, on and chatMenu helpers find a menu row by its text after forcing a
 * phone-sized layout, read the switch inside that row, and reopen the chat list on its 菜单 tab. The
 * order of the login and use calls decides whose session each screen acts for.
 * HallsTestServer.settle follows each click that sends a request, so later reads see its result.
 */
package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Chat and profile settings kept per account and seen by the other player; 绑定推荐人 once. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

    /** The row of a list (laid out as on a phone) that shows text. */
    private static View row(RecyclerView list, String text) {
        // Measures and lays out at exactly 1080 by 9000 pixels. A RecyclerView has no children
        // until it is laid out, and only rows inside that height become children, so a row further
        // down ends in the AssertionError below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 9000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatActivityTest.shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Reads the first Switch among the row's direct children. A row that is not a ViewGroup fails
     * the cast, and a row with no Switch fails the test.
     */
    private static boolean on(RecyclerView menu, String title) {
        ViewGroup r = (ViewGroup) row(menu, title);
        for (int i = 0; i < r.getChildCount(); i++) if (r.getChildAt(i) instanceof Switch) return ((Switch) r.getChildAt(i)).isChecked();
        throw new AssertionError("no switch in " + title);
    }

    /** Opens the chat list and its 菜单 tab, once the sessions tab's load (which would replace it) has landed. */
    private static RecyclerView chatMenu() {
        View view = WorldChatFragmentTest.open(new ChatListFragment());
        HallsTestServer.settle();
        view.findViewById(R.id.tab_menu).performClick();
        HallsTestServer.settle();
        return view.findViewById(R.id.chat_list_view);
    }

    /** 资产 off and 状态 离开 stay after reopening; the friend sees 已隐藏 on the card and 离开 in his friends list. */
    @Test
    public void profileSettingsStayAndTheFriendSeesThem() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User alice = ChatActivityTest.login();
        ChatListFragmentTest.befriend(bob, alice);
        ProfileDetailActivity screen = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
        ScreenUi.await(screen, "在线状态：真实状态");
        HallsTestServer.settle();
        screen.findViewById(R.id.btn_show_assets).performClick();
        ScreenUi.await(screen, "已关闭：他人查看我的资料时资产显示已隐藏");
        screen.findViewById(R.id.btn_status_mode).performClick();
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the third entry (index 2) of the status dialog, which the next line expects to be
        // saved as 离开.
        modes.performItemClick(modes.getAdapter().getView(2, null, modes), 2, 2);
        ScreenUi.await(screen, "已保存：离开（他人看到离开）");

        // A second, fresh screen shows that both choices came back from storage and not from the
        // first screen's views.
        ProfileDetailActivity again = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
        ScreenUi.await(again, "银两/银行存款展示：关闭（点击开启）");
        ScreenUi.await(again, "在线状态：离开");

        ChatActivityTest.use(bob);
        // The card opens after the session is switched to bob, so the hidden assets and 离开 status
        // checked below are what the other player sees of alice.
        PlayerCardDialog.showPlayerCard(screen, alice.id, alice.name);
        ScreenUi.awaitDialog("用户名：" + alice.name);
        assertTrue(ScreenUi.dialogText().contains("银两：已隐藏\n银行存款：已隐藏\n"));
        assertTrue(ScreenUi.dialogText().contains("在线状态：离开"));
        View chats = WorldChatFragmentTest.open(new ChatListFragment());
        HallsTestServer.settle();
        chats.findViewById(R.id.tab_friends).performClick();
        HallsTestServer.await(() -> ChatActivityTest.findText(chats, alice.name) != null && ChatActivityTest.findText(chats, "离开") != null);
    }

    /** The two chat switches stay off after reopening; then a friend request and a stranger's message are refused. */
    @Test
    public void chatSwitchesStayOffAndRefuseStrangers() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User alice = ChatActivityTest.login();
        RecyclerView menu = chatMenu();
        row(menu, "允许别人添加好友").performClick();
        row(menu, "允许临时会话").performClick();
        HallsTestServer.settle();
        RecyclerView again = chatMenu();
        // One click on each row turned it off. 新消息语音播报 was not clicked and must still read on, so
        // each click changed only its own setting.
        assertTrue(!on(again, "允许别人添加好友") && !on(again, "允许临时会话") && on(again, "新消息语音播报"));

        ChatActivityTest.use(bob);
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        // Finds the form by position: child 1 of the content root is the name field and child 2 is
        // the button that submits it. Reordering that layout breaks this test.
        LinearLayout root = (LinearLayout) ((ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText(alice.name);
        root.getChildAt(2).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenUi.await(add, "对方已设置不允许别人添加好友");

        // bob is not alice's friend here, so this chat is a temporary session, which alice's
        // switch now refuses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("target_id", alice.id).putExtra("title", alice.name);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        HallsTestServer.settle();
        ((EditText) chat.findViewById(R.id.edit_input)).setText("交个朋友");
        chat.findViewById(R.id.btn_send).performClick();
        ScreenUi.await(chat, "对方不接受陌生人的临时会话");
        // The refused message must not be left on bob's screen either.
        assertTrue(!ScreenUi.text(chat).contains("交个朋友"));
    }

    /** A tap on a chat switch itself, not on its row, is kept too. */
    @Test
    public void aTapOnTheSwitchItselfIsKept() throws Exception {
        ChatActivityTest.login();
        // Clicks menu_switch directly, so the tap goes to the switch's own listener instead of the
        // row's.
        row(chatMenu(), "允许别人添加好友").findViewById(R.id.menu_switch).performClick();
        HallsTestServer.settle();
        assertTrue(!on(chatMenu(), "允许别人添加好友"));
    }

    /** 绑定推荐人 refuses an unknown name and oneself, binds by phone with the referrer named, and refuses a second binding. */
    @Test
    public void referrerBindsOnce() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        String bobPhone = HallsTestServer.call("GET", "api/me", bob.auth, "").getAsJsonObject("data").get("phone").getAsString();
        ChatActivityTest.User alice = ChatActivityTest.login();
        ProfileMenuFragment fragment = new ProfileMenuFragment();
        RecyclerView menu = WorldChatFragmentTest.open(fragment).findViewById(R.id.rv);
        // Order matters. The first two tries are refused, the third binds bob by phone, and the
        // fourth, bob's id as text, must then be refused as a second binding.
        String[][] tries = {{"无此人", "推荐人不存在"}, {alice.name, "不能绑定自己为推荐人"},
            {bobPhone, "绑定成功，推荐人：" + bob.name}, {String.valueOf(bob.id), "已绑定过推荐人，不可更改"}};
        for (String[] t : tries) {
            row(menu, "绑定推荐人").performClick();
            ScreenUi.dialogType(t[0]);
            ScreenUi.dialogTap("绑定");
            ScreenUi.await(fragment.requireActivity(), t[1]);
        }
    }
}
