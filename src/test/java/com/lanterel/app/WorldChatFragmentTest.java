/*
 * Checks world chat across users. open hosts a WorldChatFragment in a bare AppCompat activity.
 * Each login or use switches which account the next fragment acts as. Tests cover sending, the
 * player card, recall by the author and by staff with a mute, voice lines and their playback, and
 * removal before a reply arrives. Messages persist on the server between opens, so a second user
 * sees what the first sent.
 */
package com.lanterel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** World chat: a message sent by one user shows in another user's world chat. */
@RunWith(RobolectricTestRunner.class)
public class WorldChatFragmentTest {

    /**
     * Returns the fragment's view, which exists once the commit has run.
     */
    static View open(androidx.fragment.app.Fragment fragment) {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because the AppCompat host needs an AppCompat theme when
        // its views are created.
        host.get().setTheme(R.style.AppTheme);
        host.setup();
        // commitNow attaches the fragment synchronously, so requireView has a view at once.
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return fragment.requireView();
    }

    @Test
    public void messageShowsForEveryone() throws Exception {
        ChatActivityTest.login();
        View mine = open(new WorldChatFragment());
        View myList = mine.findViewById(R.id.recycler_world);
        // Without waiting, the late history load would overwrite the line sent next.
        HallsTestServer.settle(); // the history replaces the list when it comes
        ((EditText) mine.findViewById(R.id.edit_world_input)).setText("大家好，我是新来的");
        mine.findViewById(R.id.button_world_send).performClick();
        HallsTestServer.await(() -> ChatActivityTest.findText(myList, "大家好，我是新来的") != null);

        // A fresh login makes the second fragment act as another user.
        ChatActivityTest.login();
        View theirs = open(new WorldChatFragment()).findViewById(R.id.recycler_world);
        HallsTestServer.await(() -> ChatActivityTest.findText(theirs, "大家好，我是新来的") != null);
        assertNotNull(ChatActivityTest.findText(theirs, "大家好，我是新来的"));
    }

    static void say(ChatActivityTest.User who, String line) throws Exception {
        // Sends through the API as the given user. The line is URL-encoded into the query.
        HallsTestServer.call("GET", "api/world/chat_send?type=text&content=" + java.net.URLEncoder.encode(line, "UTF-8"), who.auth, "");
    }

    /** 查看资料 on another player's line shows his gender, age, silver and presence. */
    @Test
    public void playerCardShowsTheSender() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        HallsTestServer.call("POST", "api/update/profile_v2", bob.auth, "{\"gender\":\"男\",\"age\":25}");
        say(bob, "有人一起玩吗");
        ChatActivityTest.login();
        RecyclerView list = open(new WorldChatFragment()).findViewById(R.id.recycler_world);
        HallsTestServer.await(() -> ChatActivityTest.findText(list, "有人一起玩吗") != null);
        ChatActivityTest.longPress(list, "有人一起玩吗");
        ScreenUi.dialogTap("查看资料");
        ScreenUi.awaitDialog("用户名：" + bob.name);
        // A new account starts with 10000 silver and no deposit. Bob has no open socket here, so
        // he shows as offline.
        assertTrue(ScreenUi.dialogText().contains("ID：" + bob.id + "\n银两：10000\n银行存款：0\n性别：男\n年龄：25岁\n会员：无\n在线状态：离线"));
    }

    /** 撤回 of my own line takes it away from the other player's world chat too. */
    @Test
    public void recalledLineIsGoneForEveryone() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        say(bob, "先到先得");
        ChatActivityTest.login();
        View mine = open(new WorldChatFragment());
        RecyclerView myList = mine.findViewById(R.id.recycler_world);
        HallsTestServer.await(() -> ChatActivityTest.findText(myList, "先到先得") != null);
        ((EditText) mine.findViewById(R.id.edit_world_input)).setText("说错话了");
        mine.findViewById(R.id.button_world_send).performClick();
        HallsTestServer.await(() -> ChatActivityTest.findText(myList, "说错话了") != null);
        ChatActivityTest.longPress(myList, "说错话了");
        ScreenUi.dialogTap("撤回");
        // The line disappears from the author's own list first.
        HallsTestServer.await(() -> ChatActivityTest.findText(myList, "说错话了") == null);

        // Switches to bob, whose fresh fragment must not show the recalled line.
        ChatActivityTest.use(bob);
        RecyclerView theirs = open(new WorldChatFragment()).findViewById(R.id.recycler_world);
        HallsTestServer.await(() -> ChatActivityTest.findText(theirs, "先到先得") != null);
        assertNull(ChatActivityTest.findText(theirs, "说错话了"));
    }

    /** A staff account (the data file's) mutes a player, whose next line is refused with the reason, and recalls his line for everyone. */
    @Test
    public void staffMutesAndRecalls() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        say(bob, "加我领银两");
        // The staff account comes from the server's own data, so its user is built by hand from
        // the login reply.
        ChatActivityTest.User staff = new ChatActivityTest.User();
        com.google.gson.JsonObject in = HallsTestServer.call("POST", "api/auth/login", "", "{\"username\":\"客服小蓝\",\"password\":\"kefu2026\"}").getAsJsonObject("data");
        staff.auth = "Bearer " + in.get("token").getAsString();
        staff.name = "客服小蓝";
        staff.id = in.get("user_id").getAsInt();
        ChatActivityTest.use(staff);
        WorldChatFragment tools = new WorldChatFragment();
        RecyclerView list = open(tools).findViewById(R.id.recycler_world);
        HallsTestServer.await(() -> ChatActivityTest.findText(list, "加我领银两") != null);
        // The staff tools appear on long-press only once the admin info has loaded.
        HallsTestServer.settle(); // admin_info is in
        ChatActivityTest.longPress(list, "加我领银两");
        ScreenUi.dialogTap("禁言");
        ScreenUi.dialogTap("确认");
        ScreenUi.await(tools.requireActivity(), "操作成功");
        ChatActivityTest.longPress(list, "加我领银两");
        ScreenUi.dialogTap("撤回该消息");
        ScreenUi.dialogTap("确认");
        HallsTestServer.settle();

        ChatActivityTest.use(bob);
        WorldChatFragment his = new WorldChatFragment();
        View view = open(his);
        HallsTestServer.settle();
        // Bob's line was recalled, so his new view no longer shows it.
        assertNull(ChatActivityTest.findText(view.findViewById(R.id.recycler_world), "加我领银两"));
        ((EditText) view.findViewById(R.id.edit_world_input)).setText("我没发广告");
        view.findViewById(R.id.button_world_send).performClick();
        ScreenUi.await(his.requireActivity(), "你已被禁言（永久），原因：世界聊天违规");
    }

    /** A voice line recorded in world chat reaches another player, whose screen downloads the same clip. */
    @Test
    public void voiceLineReachesAnotherPlayer() throws Exception {
        WorldChatFragment theirs = voiceLinesSeenByAnother(1);
        RecyclerView list = theirs.requireView().findViewById(R.id.recycler_world);
        ScreenUi.await(theirs.requireActivity(), "🎤 语音 1″");
        ChatActivityTest.tapRow(list, "🎤 语音 1″");
        ChatActivityTest.awaitDownload();
    }

    /** Records voice lines as one player, then opens world chat as another. */
    private static WorldChatFragment voiceLinesSeenByAnother(int lines) throws Exception {
        ChatActivityTest.login();
        Prefs.setVoiceInputMode(RuntimeEnvironment.getApplication(), true);
        WorldChatFragment mine = new WorldChatFragment();
        View view = open(mine);
        HallsTestServer.settle();
        for (int i = 0; i < lines; i++) {
            // "recordFile" names the fragment's field for the recording, which holdToTalk is
            // given.
            ChatActivityTest.holdToTalk(view.findViewById(R.id.button_world_voice), mine, "recordFile");
            ScreenUi.await(mine.requireActivity(), "🎤 语音 1″");
        }
        ChatActivityTest.login();
        WorldChatFragment theirs = new WorldChatFragment();
        open(theirs);
        return theirs;
    }

    /**
     * Counts, through the whole view tree, the TextViews whose text equals the given text exactly.
     */
    static int showing(View v, String text) {
        if (v instanceof TextView) return text.equals(((TextView) v).getText().toString()) ? 1 : 0;
        int n = 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += showing(((ViewGroup) v).getChildAt(i), text);
        }
        return n;
    }

    /** Tapping a second voice line while the first plays stops the first: its row no longer shows 播放中. */
    @Test
    public void secondVoiceLineStopsTheFirst() throws Exception {
        // Every clip reports 60 s, so the first is still playing when the second is tapped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        WorldChatFragment theirs = voiceLinesSeenByAnother(2);
        RecyclerView list = theirs.requireView().findViewById(R.id.recycler_world);
        // Both one-second lines must be on screen before either is tapped.
        HallsTestServer.await(() -> showing(list, "🎤 语音 1″") == 2);
        ChatActivityTest.tapRow(list, "🎤 语音 1″");
        // The player field turns non-null once playback starts. Waiting on it keeps the second tap
        // from coming before the first clip plays.
        java.lang.reflect.Field player = WorldChatFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        HallsTestServer.await(() -> {
            try {
                return player.get(theirs) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // This taps a row still labelled 语音 1″, which is the second line because the first now
        // shows 播放中.
        ChatActivityTest.tapRow(list, "🎤 语音 1″");
        // Exactly one row plays and one has reverted to its duration, so the first playback
        // stopped.
        HallsTestServer.await(() -> showing(list, "🎤 播放中…") == 1 && showing(list, "🎤 语音 1″") == 1);
    }

    /** Leaving world chat before the reply that gives a not yet known user id comes does not crash the app. */
    @Test
    public void leavingBeforeTheUserIdComes() throws Exception {
        ChatActivityTest.login();
        // With the stored user id zeroed, the fragment has to ask the server for it.
        Prefs.setUserId(RuntimeEnvironment.getApplication(), 0);
        WorldChatFragment chat = new WorldChatFragment();
        open(chat);
        // Removes the fragment before that reply comes.
        chat.getParentFragmentManager().beginTransaction().remove(chat).commitNow();
        // Lets the late reply arrive after the fragment is gone. The test passes as long as
        // nothing throws.
        HallsTestServer.settle();
    }
}
