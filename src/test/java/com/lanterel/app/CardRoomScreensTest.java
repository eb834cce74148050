/*
 * Robolectric tests drive the five room-game screens (guess number, Niuniu, Sangong, Shidianban,
 * Jinhua) against HallsTestServer: other users open rooms through its HTTP calls, then the player
 * logs in and works the real activities by clicking views and answering dialogs. Conditions are
 * handed to HallsTestServer.await, and the screens' UI state is checked against what the server
 * reports for the same room. The speech() and sounds() hooks record what is spoken and which sound
 * resources play, so results can be checked as heard as well as shown. Because the app acts as the
 * last login, each test opens the other users' rooms first and logs the player in afterwards.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The room games of the hall (guess number, Niuniu, Sangong, Shidianban, Jinhua): each lobby opens
 * a room after checking the stake (the owner leaves it again, or plays a robot); another player
 * joins a room from the list, takes a seat and plays the round the stand-in deals, and the screen
 * shows and reads out what it computes of it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardRoomScreensTest {

    /** Makes the speech engine ready; the screens speak many of their messages and results. */
    private static ShadowTextToSpeech speech() {
        // Sets up the app's speech engine first so that a TextToSpeech instance exists; the shadow
        // of the last one created is the one the screens speak through.
        TtsManager.getInstance(RuntimeEnvironment.getApplication()).setEngine("");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow keeps the init listener without calling it; firing it with SUCCESS makes the
        // engine ready, so lines spoken after this call are recorded in getSpokenTextList.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    /** Keeps the resource name of each sound that is played from now on. */
    static List<String> sounds() {
        // A copy-on-write list lets the test read and search the names while the player shadows
        // keep adding to it.
        List<String> played = new CopyOnWriteArrayList<>();
        // The provider runs once for each data source a MediaPlayer is given and must return the
        // media's info, or that player cannot prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The data source's private dataSource field holds its URI; the text after the last
            // slash is parsed as the raw resource id and mapped back to its entry name, which is
            // what the tests compare against.
            String uri = ReflectionHelpers.getField(source, "dataSource");
            played.add(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1))));
            // Every sound is reported as lasting 1000 ms with no preparation delay, so playback
            // starts at once.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        return played;
    }

    /** Waits for a spoken line that starts so and returns it. */
    private static String spoken(ShadowTextToSpeech engine, String start) throws Exception {
        // A one-element array is used because the lambda cannot assign a local; the loop keeps the
        // last matching line, so the most recent line with that start is returned.
        String[] line = {null};
        HallsTestServer.await(() -> {
            for (String s : engine.getSpokenTextList()) if (s.startsWith(start)) line[0] = s;
            return line[0] != null;
        });
        return line[0];
    }

    /** Types into the latest dialog's first field and presses its positive button. */
    private static void answerDialog(String text) {
        // Precondition: the latest dialog is an AlertDialog that holds an EditText; the field is
        // found by walking its decor view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        firstEdit(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search in child order: returns the view itself if it is an EditText, otherwise
     * the first EditText found in any child subtree, or null when there is none.
     */
    private static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Waits for the list row that matches and taps it. */
    private static void tapRow(ListView list, Predicate<Object> row) throws Exception {
        // Starts at -1 so "not found yet" keeps the wait going; the adapter may still be null
        // before the first room list arrives, so each pass checks it again.
        int[] at = {-1};
        HallsTestServer.await(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // The last matching row wins if several match.
                if (row.test(list.getAdapter().getItem(i))) at[0] = i;
            }
            return at[0] >= 0;
        });
        // A row view is built from the adapter for the click; the index is passed as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
    }

    /** Another player opens a room of the game on the stand-in: its name, auth and room_id. */
    private static JsonObject othersRoom(String game, String body) throws Exception {
        // Logs in a separate user whose auth token is kept, so the test can later act for the room
        // owner through the API while the app is logged in as the player.
        String auth = HallsTestServer.login();
        JsonObject owner = HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user");
        owner.addProperty("auth", auth);
        // Opens the room with the given JSON body; the room_id from the response is attached to
        // the user object, so one object carries name, user_id, auth and room id.
        owner.addProperty("room_id", HallsTestServer.call("POST", "api/game/" + game + "_room_open", auth, body)
                .getAsJsonObject("data").get("room_id").getAsInt());
        return owner;
    }

    /** The room as the stand-in shows it to the player. */
    private static JsonObject roomOf(String game, String auth, JsonObject owner) {
        try {
            // Reads the room as seen with the given auth token, which is the player's, so
            // game.self describes the player's seat.
            return HallsTestServer.call("GET", "api/game/" + game + "_room?room_id=" + owner.get("room_id").getAsInt(), auth, "")
                    .getAsJsonObject("data");
        } catch (Exception e) {
            // Any failure of the call becomes an unchecked IllegalStateException, so the method
            // can be used inside the conditions given to await without handling checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static int lastGameNo(JsonObject room) {
        // 0 while no round has settled yet, so any settled round's game_no compares as newer.
        return room.has("last_result") ? room.getAsJsonObject("last_result").get("game_no").getAsInt() : 0;
    }

    /**
     * In the owner's room: sits down (two seated deal a round), sees the dealt hand worded on its
     * own row, looks at it (it is read out), shows it; the owner shows his, the settlement is read
     * out and the round is listed in the history.
     */
    private static void playRound(android.app.Activity lobby, String game, String auth, JsonObject owner, int rowsId) throws Exception {
        // The label checked here is the seat button's "sit down" state, which shows only once the
        // room has loaded.
        Button seat = lobby.findViewById(R.id.seatButton);
        HallsTestServer.await(() -> "上桌参与".equals(seat.getText().toString()));
        seat.performClick();
        // The toast confirms the seat; with the owner already seated, two seats are filled and the
        // round is dealt.
        HallsTestServer.await(() -> "上桌成功，等待开局".equals(HallsTestServer.toast(lobby)));
        TextView status = lobby.findViewById(R.id.statusText);
        HallsTestServer.await(() -> text(status).startsWith("已发牌！看牌后点“准备亮牌”"));
        // The player's own seat data is read from the server so the screen's text can be checked
        // against its hand_type and user_id.
        JsonObject self = roomOf(game, auth, owner).getAsJsonObject("game").getAsJsonObject("self");
        ViewGroup rows = lobby.findViewById(rowsId);
        // Row 1 is the player's own row; child 1 of that row holds the hand text, which must name
        // cards without suit symbols and end with the server's hand type.
        HallsTestServer.await(() -> rows.getChildCount() == 2);
        String hand = text(((ViewGroup) rows.getChildAt(1)).getChildAt(1));
        assertTrue(hand, hand.matches("手牌：[^♠♥♦♣]+，" + self.get("hand_type").getAsString()));

        // Speech and sound recording start only here, after dealing, so the first matching lines
        // come from looking and settling.
        ShadowTextToSpeech engine = speech();
        List<String> played = sounds();
        lobby.findViewById(R.id.lookButton).performClick();
        // Looking at the cards speaks "you are <type>, your cards are ..."; the part after the
        // cards marker must equal the cards shown in the row, followed by the type.
        String looked = spoken(engine, "你是" + self.get("hand_type").getAsString() + "，你的牌面是");
        assertTrue(looked, hand.endsWith(looked.substring(looked.indexOf("牌面是") + 3) + "，" + self.get("hand_type").getAsString()));
        // The player readies first and the owner second through the API; once both have shown, the
        // round settles and the status returns to the one-seated waiting text.
        lobby.findViewById(R.id.readyButton).performClick();
        HallsTestServer.call("POST", "api/game/" + game + "_action", owner.get("auth").getAsString(),
                "{\"room_id\":" + owner.get("room_id").getAsInt() + ",\"action\":\"ready\"}");
        HallsTestServer.await(() -> "等待中（已上桌 1 人，满 2 人开局）".equals(text(status)));
        // The settlement is read out: the winner's seat, hand and gain, then the player's own.
        JsonObject room = roomOf(game, auth, owner);
        // The winner is the player entry with win set; the spoken result must name its seat and
        // hand type.
        JsonObject winner = null;
        for (JsonElement p : room.getAsJsonObject("last_result").getAsJsonArray("players")) {
            if (p.getAsJsonObject().get("win").getAsBoolean()) winner = p.getAsJsonObject();
        }
        String result = spoken(engine, "本局结束");
        assertTrue(result, result.startsWith("本局结束，本局获胜者是" + winner.get("seat").getAsInt() + "号玩家，" + winner.get("hand_type").getAsString() + "，牌面是"));
        // The stake is spoken in Chinese numerals plus the silver unit, e.g. a bet_amount of 1500
        // becomes one thousand five hundred followed by the unit.
        String stake = JsonUtils.toChineseNumber(room.get("bet_amount").getAsLong()) + "两";
        // Winning is decided by comparing user ids, which also picks the expected ending of the
        // spoken line and the sound.
        boolean won = winner.get("user_id").getAsInt() == self.get("user_id").getAsInt();
        assertTrue(result, result.endsWith("，赢了" + stake + "。" + (won ? "恭喜本局你赢了" : "很遗憾，本局你输了") + stake));
        // The winner hears the win sound, the loser the lose sound.
        assertTrue(played.toString(), played.contains(won ? "qdmj_win" : "qdmj_lose"));
        lobby.findViewById(R.id.historyButton).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String history = text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
        // The history dialog starts with a header line and then one line per round naming its
        // number and winner, whose name follows the hall prefix pattern.
        assertTrue(history, history.matches("最近开牌记录：\n第\\d+局 赢家:hall\\d+\n(.|\n)*"));
    }

    /** The owner leaves his waiting room: he is warned that it closes, and it is gone. */
    private static void leaveAsOwner(android.app.Activity lobby, String game, String auth, int lobbyId) throws Exception {
        // The room list that opening the room reloads shows the lobby, until the room's next poll shows the room again.
        HallsTestServer.settle();
        // Waits for the lobby panel to be hidden again, which means the room view is back.
        HallsTestServer.await(() -> lobby.findViewById(lobbyId).getVisibility() != View.VISIBLE);
        lobby.findViewById(R.id.exitButton).performClick();
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        // As owner, leaving first shows a confirmation that the room will close at once.
        assertTrue(text(leave.findViewById(android.R.id.message)).startsWith("你是房主，退出后房间将立即关闭"));
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> lobby.findViewById(lobbyId).getVisibility() == View.VISIBLE);
        // After leaving, the server reports a my_room_id of 0, so the room no longer belongs to
        // this user.
        assertEquals(0, HallsTestServer.call("GET", "api/game/" + game + "_rooms", auth, "").getAsJsonObject("data").get("my_room_id").getAsInt());
    }

    /** Opens the Jinhua lobby, joins the banker's room from the list and sits down: two seated deal a round. */
    private static JinhuaActivity sitAtJinhua(JsonObject banker) throws Exception {
        // Jinhua room list items are JSON objects, so rows are matched by banker_name rather than
        // by their text.
        JinhuaActivity lobby = Robolectric.buildActivity(JinhuaActivity.class).setup().get();
        tapRow(lobby.findViewById(R.id.roomListView), r -> ((JsonObject) r).get("banker_name").getAsString().equals(banker.get("username").getAsString()));
        Button seat = lobby.findViewById(R.id.seatToggleButton);
        HallsTestServer.await(() -> lobby.findViewById(R.id.tableLayout).getVisibility() == View.VISIBLE && "上桌参与".equals(seat.getText().toString()));
        seat.performClick();
        // The status starting with the turn marker means the round has been dealt and someone is
        // on turn.
        HallsTestServer.await(() -> text(lobby.findViewById(R.id.statusText)).startsWith("轮到 "));
        return lobby;
    }

    /** Joins the owner's Niuniu or Sangong room from the list and sits; nobody shows, and past the deadline the hand settles. */
    private static void idleRound(android.app.Activity lobby, int listId, JsonObject owner) throws Exception {
        // Niuniu and Sangong list rows are plain text that start with the owner's name.
        tapRow(lobby.findViewById(listId), r -> r.toString().startsWith("房主:" + owner.get("username").getAsString()));
        Button seat = lobby.findViewById(R.id.seatButton);
        HallsTestServer.await(() -> "上桌参与".equals(seat.getText().toString()));
        // Speech is recorded before sitting, so the settlement line of this round is captured.
        ShadowTextToSpeech engine = speech();
        seat.performClick();
        TextView status = lobby.findViewById(R.id.statusText);
        // The countdown in the status stays within 1 to 4 seconds because the room was opened with
        // play_seconds of 4.
        HallsTestServer.await(() -> text(status).matches("已发牌！看牌后点“准备亮牌”（剩余 [1-4] 秒）"));
        String result = spoken(engine, "本局结束");
        // Neither side shows, yet the round still settles after the deadline: a winner in seat 1
        // or 2 takes one thousand, the room's bet_amount of 1000.
        assertTrue(result, result.matches("本局结束，本局获胜者是[12]号玩家，.*赢了一千两。.*"));
        HallsTestServer.await(() -> "等待中（已上桌 1 人，满 2 人开局）".equals(text(status)));
    }

    /**
     * Casts to TextView, so it is only used on views that are text views.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void guessNumberOpensARoomWithinTheStakeLimitsAndClosesItOnLeaving() throws Exception {
        // The player logs in before the activity is built, so the screen acts as this user.
        String auth = HallsTestServer.login();
        GuessNumberActivity lobby = Robolectric.buildActivity(GuessNumberActivity.class).setup().get();
        lobby.findViewById(R.id.createButton).performClick();
        // 200000 is above the stake limit, and the toast names the limit of 100000.
        answerDialog("200000");
        assertEquals("押注金额不能超过 " + JsonUtils.toChineseNumber(100000), HallsTestServer.toast(lobby));

        lobby.findViewById(R.id.createButton).performClick();
        // 5000 is within the limit; the room opens with only the owner seated, and the owner-only
        // controls are shown.
        answerDialog("5000");
        TextView status = lobby.findViewById(R.id.statusText);
        HallsTestServer.await(() -> lobby.findViewById(R.id.roomLayout).getVisibility() == View.VISIBLE
                && "等待中（已上桌 1 人，满 2 人开局）".equals(text(status)));
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.ownerLayout).getVisibility());
        leaveAsOwner(lobby, "guessnumber", auth, R.id.lobbyLayout);
    }

    @Test
    public void guessNumberJoinsALockedRoomSitsAndGuesses() throws Exception {
        // Two other users open rooms: one locked with a password and one in gold; only the silver
        // lobby is built afterwards.
        String owner = othersRoom("guessnumber", "{\"bet_amount\":3000,\"password\":\"7788\"}").get("username").getAsString();
        String gold = othersRoom("guessnumber", "{\"bet_amount\":3000,\"coin_type\":\"gold\"}").get("username").getAsString();
        HallsTestServer.login();
        GuessNumberActivity lobby = Robolectric.buildActivity(GuessNumberActivity.class).setup().get();
        ListView rooms = lobby.findViewById(R.id.roomList);
        // A locked room's row carries a lock prefix before the owner, stake, seat count and state.
        tapRow(rooms, r -> r.toString().equals("【加密】房主:" + owner + " | 每人押注:3000 | 上桌:1人 | 等待中"));
        // The silver lobby lists no gold room.
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) assertFalse(rooms.getAdapter().getItem(i).toString().contains(gold));
        // A wrong password is rejected by the server with an error toast, and the room is not
        // entered.
        answerDialog("1234");
        HallsTestServer.await(() -> "房间密码错误".equals(HallsTestServer.toast(lobby)));

        // Tapping the same row again asks for the password once more; the right one enters the
        // room.
        tapRow(rooms, r -> r.toString().contains(owner));
        answerDialog("7788");
        Button seat = lobby.findViewById(R.id.seatButton);
        HallsTestServer.await(() -> "上桌参与".equals(seat.getText().toString()));
        seat.performClick();
        TextView hint = lobby.findViewById(R.id.guessHintText);
        // After sitting, the hint shows the 1 to 100 range and five guesses left.
        HallsTestServer.await(() -> "请输入 1-100 的数字（你还剩 5 次机会）".equals(text(hint)));
        assertEquals("对局进行中", text(lobby.findViewById(R.id.statusText)));
        EditText guess = lobby.findViewById(R.id.guessInput);
        guess.setText("150");
        lobby.findViewById(R.id.submitButton).performClick();
        // An out-of-range guess is rejected by the screen itself, so the toast is checked at once
        // without waiting.
        assertEquals("请输入 1-100 之间的数字", HallsTestServer.toast(lobby));

        ShadowTextToSpeech engine = speech();
        guess.setText("50");
        lobby.findViewById(R.id.submitButton).performClick();
        ViewGroup rows = lobby.findViewById(R.id.playerContainer);
        // After a valid guess the player's row shows four guesses left; its second line tells
        // whether the guess was too high, too low or right.
        HallsTestServer.await(() -> rows.getChildCount() >= 2 && text(((ViewGroup) rows.getChildAt(1)).getChildAt(0)).endsWith("（你）：剩 4 次"));
        String told = text(((ViewGroup) rows.getChildAt(1)).getChildAt(1));
        // The expected spoken line is chosen from the hint: e.g. the too-high hint must be
        // followed by the too-high phrase being spoken.
        String said = told.equals("（上次偏大）") ? "您输入的数字大了" : told.equals("（上次偏小）") ? "您输入的数字小了" : "恭喜你猜中了";
        assertTrue(told, told.matches("（上次偏大）|（上次偏小）|（已猜中，等倒计时结束比拼）"));
        assertEquals(said, spoken(engine, said));
    }

    @Test
    public void anInviteOpensItsRoomAskingForTheLockedRoomsPassword() throws Exception {
        // Three rooms are opened by other users; only the Jinhua room has a password.
        JsonObject guess = othersRoom("guessnumber", "{\"bet_amount\":2000}");
        JsonObject jinhua = othersRoom("jinhua", "{\"pot_cap\":6000,\"password\":\"42\"}");
        JsonObject shidianban = othersRoom("shidianban", "{\"bet_amount\":2000}");
        HallsTestServer.login();
        // The auto_room_id extra makes the guess-number screen enter that room directly; the seat
        // button's label shows the room is loaded.
        Intent invite = new Intent().putExtra("auto_room_id", guess.get("room_id").getAsInt());
        GuessNumberActivity guessRoom = Robolectric.buildActivity(GuessNumberActivity.class, invite).setup().get();
        HallsTestServer.await(() -> guessRoom.findViewById(R.id.roomLayout).getVisibility() == View.VISIBLE
                && "上桌参与".contentEquals(((Button) guessRoom.findViewById(R.id.seatButton)).getText()));

        // With auto_has_password set, the Jinhua screen asks for the password before entering the
        // room.
        invite = new Intent().putExtra("auto_room_id", jinhua.get("room_id").getAsInt()).putExtra("auto_has_password", true);
        JinhuaActivity jinhuaRoom = Robolectric.buildActivity(JinhuaActivity.class, invite).setup().get();
        answerDialog("42");
        HallsTestServer.await(() -> jinhuaRoom.findViewById(R.id.tableLayout).getVisibility() == View.VISIBLE
                && "上桌参与".contentEquals(((Button) jinhuaRoom.findViewById(R.id.seatToggleButton)).getText()));

        invite = new Intent().putExtra("auto_room_id", shidianban.get("room_id").getAsInt());
        ShidianbanActivity shidianbanRoom = Robolectric.buildActivity(ShidianbanActivity.class, invite).setup().get();
        // Shidianban shows the owner's name and one of six seats taken once it is in the room.
        HallsTestServer.await(() -> text(shidianbanRoom.findViewById(R.id.room_info_text))
                .equals("房主：" + shidianban.get("username").getAsString() + "  上桌 1/6 人"));
    }

    @Test
    public void niuniuOpensARoomAfterTheStakeIsGivenAndClosesItOnLeaving() throws Exception {
        String auth = HallsTestServer.login();
        NiuniuActivity lobby = Robolectric.buildActivity(NiuniuActivity.class).setup().get();
        lobby.findViewById(R.id.createRoomButton).performClick();
        // An empty stake is refused with a toast that asks for the amount, shown at once.
        answerDialog("");
        assertEquals("请输入押注金额", HallsTestServer.toast(lobby));

        lobby.findViewById(R.id.createRoomButton).performClick();
        answerDialog("2000");
        TextView owner = lobby.findViewById(R.id.ownerText);
        // The in-room panel and "1/6 seated" mark the room as opened with only the owner seated.
        HallsTestServer.await(() -> lobby.findViewById(R.id.inRoomPanel).getVisibility() == View.VISIBLE
                && text(owner).endsWith("上桌 1/6 人"));
        assertEquals("等待中（已上桌 1 人，满 2 人开局）", text(lobby.findViewById(R.id.statusText)));
        leaveAsOwner(lobby, "niuniu", auth, R.id.roomListPanel);
    }

    @Test
    public void niuniuJoinsARoomFromTheListAndPlaysARound() throws Exception {
        JsonObject owner = othersRoom("niuniu", "{\"bet_amount\":1500}");
        String auth = HallsTestServer.login();
        NiuniuActivity lobby = Robolectric.buildActivity(NiuniuActivity.class).setup().get();
        // The row must show the owner, the stake of 1500, one seated player and the waiting state.
        tapRow(lobby.findViewById(R.id.roomList), r -> r.toString().equals("房主:" + owner.get("username").getAsString() + " | 每人押注:1500 | 上桌:1人 | 等待中"));
        playRound(lobby, "niuniu", auth, owner, R.id.seatList);
    }

    @Test
    public void sangongOpensARoomOnlyForANumericStakeAndClosesItOnLeaving() throws Exception {
        String auth = HallsTestServer.login();
        SangongActivity lobby = Robolectric.buildActivity(SangongActivity.class).setup().get();
        lobby.findViewById(R.id.createButton).performClick();
        // "1e3" is rejected as an invalid stake although it would read as 1000 in floating-point
        // notation, so only plain digits are taken.
        answerDialog("1e3");
        assertEquals("押注金额无效", HallsTestServer.toast(lobby));

        lobby.findViewById(R.id.createButton).performClick();
        answerDialog("3000");
        TextView owner = lobby.findViewById(R.id.ownerInfoText);
        HallsTestServer.await(() -> lobby.findViewById(R.id.roomLayout).getVisibility() == View.VISIBLE
                && text(owner).endsWith("上桌 1/6 人"));
        // The invite button shows only in the room, so it also marks that the room is open.
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.inviteButton).getVisibility());
        leaveAsOwner(lobby, "sangong", auth, R.id.lobbyLayout);
    }

    @Test
    public void sangongJoinsARoomFromTheListAndPlaysARound() throws Exception {
        JsonObject owner = othersRoom("sangong", "{\"bet_amount\":2500}");
        String auth = HallsTestServer.login();
        SangongActivity lobby = Robolectric.buildActivity(SangongActivity.class).setup().get();
        // Same row format as Niuniu, here with a stake of 2500.
        tapRow(lobby.findViewById(R.id.roomListView), r -> r.toString().equals("房主:" + owner.get("username").getAsString() + " | 每人押注:2500 | 上桌:1人 | 等待中"));
        playRound(lobby, "sangong", auth, owner, R.id.playerListLayout);
    }

    @Test
    public void shidianbanOpensARoomOnceAStakeIsGivenAndInvitesARobot() throws Exception {
        HallsTestServer.login();
        ShidianbanActivity lobby = Robolectric.buildActivity(ShidianbanActivity.class).setup().get();
        ShadowTextToSpeech engine = speech();
        lobby.findViewById(R.id.create_room_button).performClick();
        // An empty stake is answered by speech asking for the amount rather than by a toast.
        answerDialog("");
        spoken(engine, "请输入押注金额");
        lobby.findViewById(R.id.create_room_button).performClick();
        answerDialog("4000");
        TextView info = lobby.findViewById(R.id.room_info_text);
        HallsTestServer.await(() -> lobby.findViewById(R.id.game_layout).getVisibility() == View.VISIBLE
                && text(info).endsWith("上桌 1/6 人"));
        // With the room open and only the owner seated, a robot can be invited and the screen
        // confirms it with a toast.
        lobby.findViewById(R.id.invite_bot_button).performClick();
        HallsTestServer.await(() -> "已邀请一个机器人".equals(HallsTestServer.toast(lobby)));
    }

    @Test
    public void shidianbanJoinsARoomSitsAndPlaysItsTurn() throws Exception {
        JsonObject owner = othersRoom("shidianban", "{\"bet_amount\":1200}");
        String auth = HallsTestServer.login();
        ShidianbanActivity lobby = Robolectric.buildActivity(ShidianbanActivity.class).setup().get();
        String name = owner.get("username").getAsString();
        // Shidianban rows begin with the room's name built from the owner's name before the same
        // fields as the other lists.
        tapRow(lobby.findViewById(R.id.room_list_view), r -> r.toString().equals(name + "的房间(房主:" + name + ") | 每人押注:1200 | 上桌:1人 | 等待中"));
        ShadowTextToSpeech engine = speech();
        List<String> played = sounds();
        Button seat = lobby.findViewById(R.id.seat_button);
        // Two seated deal two cards each; when both hands are bust at once the round is over at
        // once (a refund), and the player sits down again.
        for (int deals = 0; !roomOf("shidianban", auth, owner).has("game"); deals++) {
            // Bounds the retries at ten deals, so a run of all-bust refunds cannot loop forever.
            assertTrue(deals < 10);
            // The last settled game number is taken before sitting, so a round that settles at
            // once shows up as a newer game_no.
            int before = lastGameNo(roomOf("shidianban", auth, owner));
            HallsTestServer.await(() -> "上桌参与".equals(seat.getText().toString()));
            seat.performClick();
            // Stops waiting when a game is live or a new round has already settled; in the second
            // case the loop sits down again.
            HallsTestServer.await(() -> roomOf("shidianban", auth, owner).has("game") || lastGameNo(roomOf("shidianban", auth, owner)) > before);
        }
        ViewGroup rows = lobby.findViewById(R.id.players_layout);
        HallsTestServer.await(() -> rows.getChildCount() == 2 && ((ViewGroup) rows.getChildAt(1)).getChildCount() == 2
                && text(((ViewGroup) rows.getChildAt(1)).getChildAt(1)).startsWith("手牌："));
        String hand = text(((ViewGroup) rows.getChildAt(1)).getChildAt(1));
        // Two cards are dealt, followed by a point total in Chinese numerals, with an optional
        // half point, e.g. seven and a half.
        assertTrue(hand, hand.matches("手牌：[^♠♥♦♣，]+，[^♠♥♦♣，]+，总点数 [零一二三四五六七八九十]+(点五)? 点"));

        TextView status = lobby.findViewById(R.id.status_text);
        String wait = "等待中（已上桌 1 人，满 2 人开局）";
        // Until the status is back to waiting, whoever is on turn stands: the player through the
        // stand button, the owner through the API.
        while (!wait.equals(text(status))) {
            JsonObject game = roomOf("shidianban", auth, owner).getAsJsonObject("game");
            // Whether it is the player's turn is taken from the server's view of the room, not
            // from the screen.
            if (game != null && game.get("is_my_turn").getAsBoolean()) {
                HallsTestServer.await(() -> lobby.findViewById(R.id.stand_button).isEnabled());
                lobby.findViewById(R.id.stand_button).performClick();
            } else if (game != null) {
                HallsTestServer.call("POST", "api/game/shidianban_action", owner.get("auth").getAsString(),
                        "{\"room_id\":" + owner.get("room_id").getAsInt() + ",\"action\":\"stand\"}");
            }
            // Each pass waits for the turn to move to another user or for the game to end; with no
            // game it returns at once.
            HallsTestServer.await(() -> {
                JsonObject now = roomOf("shidianban", auth, owner).getAsJsonObject("game");
                return now == null || game == null || now.get("turn_user_id").getAsInt() != game.get("turn_user_id").getAsInt();
            });
        }
        // The settlement is read out: a refund when all are bust, a shared pot, or the winner.
        JsonObject last = roomOf("shidianban", auth, owner).getAsJsonObject("last_result");
        // The expected opening is picked from the last result: refund when all were bust, split
        // when the points tie, otherwise a player win or a seat-1 owner win.
        String expected = last.has("refund") ? "本局结束，全员爆牌，本金退回" : last.has("split") ? "本局结束，平分，你与其他玩家点数相同，奖池平分"
                : last.get("winner_id").getAsInt() != owner.get("user_id").getAsInt() ? "本局结束，你赢了，牌面是，"
                : "本局结束，1号玩家 " + name + " 获胜，牌面是，";
        String result = spoken(engine, "本局结束");
        // Only a single winner's line must end with the stake of 1200 won.
        assertTrue(result, result.startsWith(expected) && (last.has("refund") || last.has("split") || result.endsWith("，赢得 一千二百两")));
        // Sounds are checked only when winner_id is positive; a win sound is expected if the
        // winner is not the owner, that is the player.
        if (last.get("winner_id").getAsInt() > 0) {
            assertTrue(played.toString(), played.contains(last.get("winner_id").getAsInt() != owner.get("user_id").getAsInt() ? "qdmj_win" : "qdmj_lose"));
        }
        lobby.findViewById(R.id.history_button).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String history = text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
        // The history accepts either a named winner or the refund marker for rounds where all were
        // bust.
        assertTrue(history, history.matches("最近开牌记录：\n第\\d+局 赢家:(hall\\d+|无\\(退款\\))\n(.|\n)*"));
    }

    @Test
    public void jinhuaOpensARoomAsTheBankerWithinThePotCapAndPlaysARobot() throws Exception {
        HallsTestServer.login();
        JinhuaActivity lobby = Robolectric.buildActivity(JinhuaActivity.class).setup().get();
        ShadowTextToSpeech engine = speech();
        // The screen reads its room limits from the server; the cap of 5 is then refused as below
        // the minimum of ten.
        HallsTestServer.settle(); // the room limits come from the server
        lobby.findViewById(R.id.createRoomButton).performClick();
        answerDialog("5");
        // The refusal is spoken, not shown as a toast.
        spoken(engine, "彩池封顶不能低于 十两");
        lobby.findViewById(R.id.createRoomButton).performClick();
        // 5000 is within the limits, and the player opens the room as its banker.
        answerDialog("5000");
        TextView status = lobby.findViewById(R.id.statusText);
        HallsTestServer.await(() -> lobby.findViewById(R.id.tableLayout).getVisibility() == View.VISIBLE
                && text(status).startsWith("等待玩家上桌（当前 1 人上桌"));
        // A robot sits down; the banker opens the betting and the robot folds.
        lobby.findViewById(R.id.inviteBotButton).performClick();
        HallsTestServer.await(() -> "已邀请一个机器人".equals(HallsTestServer.toast(lobby)));
        Button call = lobby.findViewById(R.id.callButton);
        // Once the robot is seated the call button becomes the one-key ante action, which is the
        // banker's opening move.
        HallsTestServer.await(() -> call.isEnabled() && "一键下底".contentEquals(call.getText()));
        call.performClick();
        String won = spoken(engine, "你已获胜");
        // The robot folds after the opening, and the spoken win reports a gain of zero silver.
        assertTrue(won, won.endsWith("，获得了 零银两"));
    }

    @Test
    public void jinhuaJoinsABankersRoomLooksCallsAndWinsWhenTheBankerFolds() throws Exception {
        JsonObject banker = othersRoom("jinhua", "{\"pot_cap\":8000}");
        // Prefix of the banker's action body; each move appends the action name and closes the
        // JSON.
        String bankerMove = "{\"room_id\":" + banker.get("room_id").getAsInt() + ",\"action\":\"";
        // The player's username is needed to match the history line at the end.
        String me = HallsTestServer.call("GET", "api/me", HallsTestServer.login(), "").getAsJsonObject("user").get("username").getAsString();
        JinhuaActivity lobby = Robolectric.buildActivity(JinhuaActivity.class).setup().get();
        tapRow(lobby.findViewById(R.id.roomListView), r -> ((JsonObject) r).get("banker_name").getAsString().equals(banker.get("username").getAsString()));
        Button seat = lobby.findViewById(R.id.seatToggleButton);
        HallsTestServer.await(() -> lobby.findViewById(R.id.tableLayout).getVisibility() == View.VISIBLE
                && "上桌参与".equals(seat.getText().toString()));
        seat.performClick();
        Button look = lobby.findViewById(R.id.lookButton);
        ViewGroup rows = lobby.findViewById(R.id.playersLayout);
        // The look button shows before a round; the player's row tells that the cards are dealt.
        HallsTestServer.await(() -> look.isEnabled() && "看牌".contentEquals(look.getText()) && rows.getChildCount() == 2
                && text(((ViewGroup) rows.getChildAt(1)).getChildAt(1)).matches("本轮已投.*|正在操作"));
        look.performClick();
        HallsTestServer.await(() -> rows.getChildCount() == 2 && "已看牌".contentEquals(look.getText()));
        // After looking, child 2 of the row lists three cards, each as a suit word and a rank,
        // separated by commas.
        String cards = text(((ViewGroup) rows.getChildAt(1)).getChildAt(2));
        assertTrue(cards, cards.matches("([黑红][桃]|方块|梅花)[^，♠♥♦♣]+(，([黑红][桃]|方块|梅花)[^，♠♥♦♣]+){2}"));

        // The banker calls 10; the player, having looked, calls double, so with the ante of 10 the
        // player has 30 in.
        HallsTestServer.call("POST", "api/game/jinhua_action", banker.get("auth").getAsString(), bankerMove + "call\"}");
        Button call = lobby.findViewById(R.id.callButton);
        HallsTestServer.await(() -> call.isEnabled() && "跟住".contentEquals(call.getText()));
        call.performClick();
        HallsTestServer.await(() -> "本轮已投 30两（看牌×2）".equals(text(((ViewGroup) rows.getChildAt(1)).getChildAt(1))));
        // The raise tiers above the bet of 10, doubled for a player who has looked.
        HallsTestServer.call("POST", "api/game/jinhua_action", banker.get("auth").getAsString(), bankerMove + "call\"}");
        Button raise = lobby.findViewById(R.id.raiseButton);
        HallsTestServer.await(raise::isEnabled);
        raise.performClick();
        ScreenUi.awaitDialog("四百两（顶分）");
        // The raise choices are forty, one hundred, two hundred and four hundred, the last marked
        // as the cap.
        assertTrue(ScreenUi.dialogText(), ScreenUi.dialogText().contains("四十两\n一百两\n二百两\n四百两（顶分）"));
        ScreenUi.dialogTap("四十两");
        // Raising forty brings the player's total to 70 (10 ante + 20 call + 40), and the balance
        // to 10000 − 70 = 9930.
        HallsTestServer.await(() -> "本轮已投 70两（看牌×2）".equals(text(((ViewGroup) rows.getChildAt(1)).getChildAt(1))));
        ScreenUi.await(lobby, "当前银两: 9930");

        ShadowTextToSpeech engine = speech();
        HallsTestServer.call("POST", "api/game/jinhua_action", banker.get("auth").getAsString(), bankerMove + "fold\"}");
        // The pot of the two 底牌 of 10 and 10 + 20 + 10 + 40, less the player's 70.
        String won = spoken(engine, "你已获胜");
        // The hand type must be one of the listed Jinhua types, followed by the same three cards
        // shown after looking; the gain is 100 − 70 = 30.
        assertTrue(won, won.matches("你已获胜，牌面是(豹子|同花顺|金花|顺子|对子|235\\(克豹子\\)|杂牌)，" + cards + "，获得了 三十银两"));
        // 10000 − 70 + 100 = 10030 once the banker's fold settles the round.
        ScreenUi.await(lobby, "当前银两: 10030");
        TextView status = lobby.findViewById(R.id.statusText);
        HallsTestServer.await(() -> text(status).startsWith("等待玩家上桌（当前 1 人上桌"));
        // After the round the player stands again, so the seat button is back to its sit-down
        // label.
        assertEquals("上桌参与", seat.getText().toString());

        lobby.findViewById(R.id.historyButton).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.historyListView) != null);
        ListView history = ShadowDialog.getLatestDialog().findViewById(R.id.historyListView);
        // The newest round is the first row of the history list; it names the player's seat 2,
        // name, cards and win of thirty.
        String line = text(history.getAdapter().getView(0, null, history).findViewById(R.id.historyResultText));
        assertTrue(line, line.matches("第\\d+局 ｜ 2号玩家 " + me + " " + cards + " 赢三十两"));
    }

    @Test
    public void jinhuaCompareIsAskedRefusedOnceThenAcceptedAndSettles() throws Exception {
        JsonObject banker = othersRoom("jinhua", "{\"pot_cap\":8000}");
        String bankerMove = "{\"room_id\":" + banker.get("room_id").getAsInt() + ",\"action\":\"";
        String auth = HallsTestServer.login();
        // The player's user_id is the target of the banker's compare request and of his reply.
        int me = HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("user_id").getAsInt();
        JinhuaActivity lobby = sitAtJinhua(banker);
        ShadowTextToSpeech engine = speech();
        // The banker, first on turn, asks the player to compare; the player refuses.
        HallsTestServer.call("POST", "api/game/jinhua_action", banker.get("auth").getAsString(), bankerMove + "pk\",\"target_user_id\":" + me + "}");
        ScreenUi.awaitDialog("1号玩家想与您比牌，您是否同意比牌？");
        ScreenUi.dialogTap("拒绝比牌");
        spoken(engine, "您已拒绝比牌");
        // Once refused, the request is gone, so the banker's agree is answered with "no compare
        // request pending".
        String answer = bankerMove + "pk_response\",\"response\":\"agree\",\"target_user_id\":" + me + "}";
        assertEquals("没有待回应的比牌请求", HallsTestServer.call("POST", "api/game/jinhua_action", banker.get("auth").getAsString(), answer).get("message").getAsString());

        // The banker goes on and calls; the player asks him, and he accepts: the hands are compared.
        HallsTestServer.call("POST", "api/game/jinhua_action", banker.get("auth").getAsString(), bankerMove + "call\"}");
        Button compare = lobby.findViewById(R.id.compareButton);
        HallsTestServer.await(compare::isEnabled);
        compare.performClick();
        // The compare dialog lists opponents by seat and name; tapping the banker sends the
        // request.
        ScreenUi.dialogTap("1号玩家 " + banker.get("username").getAsString());
        ScreenUi.awaitDialog("已发起比牌，等待对方回应");
        // The banker's agree settles the round at once, so the last result can be read right after
        // it.
        HallsTestServer.call("POST", "api/game/jinhua_action", banker.get("auth").getAsString(), answer);
        JsonObject last = roomOf("jinhua", auth, banker).getAsJsonObject("last_result");
        boolean won = last.get("winner_id").getAsInt() == me;
        for (JsonElement p : last.getAsJsonArray("players")) {
            // In a settled compare the loser is marked folded and the winner is not.
            assertEquals(p.getAsJsonObject().get("win").getAsBoolean() ? 0 : 1, p.getAsJsonObject().get("folded").getAsInt());
        }
        // The pot of the two 底牌 of 10 and the banker's 10: the winner takes it.
        String result = spoken(engine, won ? "你已获胜" : "本局结束");
        // Pot 10 + 10 + 10 = 30: if the player wins he nets 30 − 10 = 20; if the banker wins he
        // nets 30 − 20 = 10 and the player loses his 10.
        assertTrue(result, won ? result.endsWith("，获得了 二十银两") : result.matches("本局结束，1号玩家 " + banker.get("username").getAsString() + " 获胜，.*，赢了 十两，你输了 十银两"));
        HallsTestServer.await(() -> text(lobby.findViewById(R.id.statusText)).startsWith("等待玩家上桌（当前 1 人上桌"));
    }

    @Test
    public void jinhuaAllInFillsBothStakesUpToThePotCapAndSettles() throws Exception {
        // A pot cap of 500 keeps the all-in small.
        JsonObject banker = othersRoom("jinhua", "{\"pot_cap\":500}");
        String bankerMove = "{\"room_id\":" + banker.get("room_id").getAsInt() + ",\"action\":\"";
        String auth = HallsTestServer.login();
        int me = HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("user_id").getAsInt();
        JinhuaActivity lobby = sitAtJinhua(banker);
        HallsTestServer.call("POST", "api/game/jinhua_action", banker.get("auth").getAsString(), bankerMove + "call\"}");
        Button allIn = lobby.findViewById(R.id.allInButton);
        HallsTestServer.await(allIn::isEnabled);
        allIn.performClick();
        // After the banker's call the player has only his ante of 10 in, so reaching the cap of
        // 500 needs 490 more.
        ScreenUi.awaitDialog("（你还需补 490）");
        ScreenUi.dialogTap("申请");
        ScreenUi.awaitDialog("已发起封顶开牌申请，等待对方回应");
        HallsTestServer.call("POST", "api/game/jinhua_action", banker.get("auth").getAsString(),
                bankerMove + "allin_response\",\"response\":\"agree\",\"target_user_id\":" + me + "}");
        // Both have 500 in: the winner takes the pot of 1000.
        boolean won = roomOf("jinhua", auth, banker).getAsJsonObject("last_result").get("winner_id").getAsInt() == me;
        ScreenUi.await(lobby, won ? "当前银两: 10500" : "当前银两: 9500");
    }

    @Test
    public void jinhuaNiuniuAndSangongMoveAnIdlePlayerOnPastTheirDeadlines() throws Exception {
        // Each room is opened with play_seconds of 4, so every turn or round runs out within four
        // seconds.
        JsonObject banker = othersRoom("jinhua", "{\"pot_cap\":500,\"play_seconds\":4}");
        JsonObject niuniu = othersRoom("niuniu", "{\"bet_amount\":1000,\"play_seconds\":4}");
        JsonObject sangong = othersRoom("sangong", "{\"bet_amount\":1000,\"play_seconds\":4}");
        String auth = HallsTestServer.login();
        String me = HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("username").getAsString();
        JinhuaActivity jinhua = sitAtJinhua(banker);
        TextView status = jinhua.findViewById(R.id.statusText);
        // The countdown names the banker first, with at most four seconds left and a default call
        // on timeout.
        HallsTestServer.await(() -> text(status).matches("轮到 " + banker.get("username").getAsString() + "（剩 [1-4] 秒，超时默认跟）"));
        // Past the deadline the banker is called for, then the player's own turn runs out and he is called for.
        HallsTestServer.await(() -> text(status).matches("轮到 " + me + "（剩 [1-4] 秒，超时默认跟）"));
        // When the player's turn begins the pot is 30: two antes of 10 and the banker's timed-out
        // call of 10.
        assertEquals(30, roomOf("jinhua", auth, banker).getAsJsonObject("game").get("pot").getAsInt());
        // Balance 9980 = 10000 − 10 ante − 10 for the player's own timed-out call.
        ScreenUi.await(jinhua, "当前银两: 9980");

        // The same deadline rule is checked in Niuniu and then Sangong, each in its own freshly
        // built screen.
        idleRound(Robolectric.buildActivity(NiuniuActivity.class).setup().get(), R.id.roomList, niuniu);
        idleRound(Robolectric.buildActivity(SangongActivity.class).setup().get(), R.id.roomListView, sangong);
    }

    @Test
    public void jinhuaTakesEachPlayersAnteAtTheDealKeepsItOnAFoldAndSpeaksOpeningAndLeaving() throws Exception {
        JsonObject banker = othersRoom("jinhua", "{\"pot_cap\":8000}");
        HallsTestServer.login();
        JinhuaActivity lobby = Robolectric.buildActivity(JinhuaActivity.class).setup().get();
        ShadowTextToSpeech engine = speech();
        tapRow(lobby.findViewById(R.id.roomListView), r -> ((JsonObject) r).get("banker_name").getAsString().equals(banker.get("username").getAsString()));
        Button seat = lobby.findViewById(R.id.seatToggleButton);
        HallsTestServer.await(() -> "上桌参与".equals(seat.getText().toString()));
        // Before sitting down the player still has the full 10000.
        ScreenUi.await(lobby, "当前银两: 10000");
        // Sitting down deals: each pays the 底牌 of 10 into the pot before the banker opens.
        seat.performClick();
        TextView status = lobby.findViewById(R.id.statusText);
        HallsTestServer.await(() -> text(status).startsWith("轮到 "));
        // Two antes of 10 make the pot 20, and the player's balance drops by his 10 to 9990.
        ScreenUi.await(lobby, "当前奖池 20两");
        ScreenUi.await(lobby, "当前银两: 9990");
        HallsTestServer.call("POST", "api/game/jinhua_action", banker.get("auth").getAsString(),
                "{\"room_id\":" + banker.get("room_id").getAsInt() + ",\"action\":\"call\"}");
        // The banker's call of 10 brings the pot to 30.
        ScreenUi.await(lobby, "当前奖池 30两");
        Button call = lobby.findViewById(R.id.callButton);
        HallsTestServer.await(() -> call.isEnabled() && "跟住".contentEquals(call.getText()));
        // The player folds: his 底牌 stays in the pot, which the banker takes (30 less his 20).
        lobby.findViewById(R.id.foldButton).performClick();
        String result = spoken(engine, "本局结束");
        // The banker takes the pot of 30, netting 10 over his 20, and the player loses his ante of
        // 10.
        assertTrue(result, result.matches("本局结束，1号玩家 " + banker.get("username").getAsString() + " 获胜，.*，赢了 十两，你输了 十银两"));
        HallsTestServer.await(() -> text(status).startsWith("等待玩家上桌"));
        // Folding costs nothing more, so the balance stays at 9990.
        ScreenUi.await(lobby, "当前银两: 9990");

        // Leaving the banker's room, then opening one's own and leaving it, are spoken in the app's words.
        lobby.findViewById(R.id.leaveRoomButton).performClick();
        ScreenUi.dialogTap("确定退出");
        // Leaving another's room speaks the "left the room" line.
        assertEquals("已退出房间", spoken(engine, "已退出房间"));
        HallsTestServer.await(() -> lobby.findViewById(R.id.lobbyLayout).getVisibility() == View.VISIBLE);
        lobby.findViewById(R.id.createRoomButton).performClick();
        answerDialog("5000");
        // Opening the player's own room speaks "room opened", and leaving it as banker speaks
        // "room closed".
        assertEquals("开房成功", spoken(engine, "开房成功"));
        HallsTestServer.await(() -> text(status).startsWith("等待玩家上桌（当前 1 人上桌"));
        lobby.findViewById(R.id.leaveRoomButton).performClick();
        ScreenUi.dialogTap("确定退出");
        assertEquals("房间已关闭", spoken(engine, "房间已关闭"));
    }

    /** my_room_id is the room the player opened: a spectator in another's silver room opens the gold lobby and stays there. */
    @Test
    public void aSpectatorOpeningTheGoldJinhuaLobbyIsNotPulledIntoTheSilverRoomHeWatches() throws Exception {
        JsonObject banker = othersRoom("jinhua", "{\"pot_cap\":8000}");
        HallsTestServer.login();
        JinhuaActivity silver = Robolectric.buildActivity(JinhuaActivity.class).setup().get();
        // The player only joins the silver room to watch and does not sit down.
        tapRow(silver.findViewById(R.id.roomListView), r -> ((JsonObject) r).get("banker_name").getAsString().equals(banker.get("username").getAsString()));
        HallsTestServer.await(() -> silver.findViewById(R.id.tableLayout).getVisibility() == View.VISIBLE
                && "上桌参与".equals(((Button) silver.findViewById(R.id.seatToggleButton)).getText().toString()));
        // The gold lobby is selected by the coin_type extra.
        JinhuaActivity gold = Robolectric.buildActivity(JinhuaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JinhuaActivity.class).putExtra("coin_type", "gold")).setup().get();
        ListView rooms = gold.findViewById(R.id.roomListView);
        // Waits until the gold screen has either loaded its room list or entered a room, whichever
        // comes first.
        HallsTestServer.await(() -> rooms.getAdapter() != null || gold.findViewById(R.id.tableLayout).getVisibility() == View.VISIBLE);
        // It must have stayed in the lobby, because the watched silver room is not the player's
        // own my_room_id.
        assertEquals(View.GONE, gold.findViewById(R.id.tableLayout).getVisibility());
        assertEquals(View.VISIBLE, gold.findViewById(R.id.lobbyLayout).getVisibility());
    }
}
