/*
 * GiftSuppression.loadGiftable opens a dialog listing gifts for a chat partner, and send drives
 * it: pick a row, type a quantity, confirm. The first test covers the not-logged-in prompt, the
 * refusal to gift oneself, a quantity of 150 cut to 99, the cooldown stamp, and a refusal for lack
 * of silver. The second resets the speech singletons, starts text-to-speech under Robolectric, and
 * checks that of a rose and a broadcast car gift only the car is spoken on a third player's home
 * screen, and only once.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanterel.app.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Gifts: pick a shop gift for a chat partner, the quantity is kept within 1..99, and it is paid for and sent. */
@RunWith(RobolectricTestRunner.class)
public class GiftSuppressionTest {

    @Test
    public void sendsAShopGiftWithTheQuantityClampedAndRefusesPastTheWallet() throws Exception {
        AppCompatActivity screen = host();
        // An empty token stops at the login prompt.
        GiftSuppression.loadGiftable(screen, ApiClient.get().create(com.lanterel.app.api.ApiService.class), "", "chat", 7, "Bob");
        assertTrue(ChatActivityTest.shown(screen, "请先登录"));

        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User me = ChatActivityTest.login();
        long before = System.currentTimeMillis();
        // Row 1 is the broadcast car that costs gold; sending it to oneself is refused.
        assertEquals("【礼物】跑车（金币30）·全服广播", send(screen, me, me.id, 1, "1"));
        HallsTestServer.await(() -> HallsTestServer.toast(screen).equals("不能给自己送礼物"));
        // 150 is cut to 99, so 99 roses at 100 cost 9900.
        assertEquals("【礼物】玫瑰（银两100）", send(screen, me, bob.id, 0, "150"));
        HallsTestServer.await(() -> HallsTestServer.toast(screen).equals("赠送成功：玫瑰 ×99 已送给 " + bob.name + "，花费 9900 银两"));
        // A successful gift moves the cooldown end past the start of the test.
        assertTrue(GiftSuppression.lastGiftCooldownUntil > before);
        send(screen, me, bob.id, 0, "2");
        // 10000 − 9900 leaves 100, less than the 200 that two roses need.
        HallsTestServer.await(() -> HallsTestServer.toast(screen).equals("银两不足，赠送需要 200 银两"));
    }

    @Test
    public void aBroadcastGiftIsAnnouncedOnceOnAThirdPlayersHomeScreen() throws Exception {
        ChatActivityTest.User alice = ChatActivityTest.login(), bob = ChatActivityTest.login(), carol = ChatActivityTest.login();
        // Clearing each static instance field makes the singletons build again for this test's
        // application.
        for (Class<?> single : new Class<?>[]{BroadcastTts.class, TtsManager.class}) { // no earlier test's app
            java.lang.reflect.Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        TtsManager.getInstance(app).setEngine("");
        // The TextToSpeech just created is completed by hand with SUCCESS through its shadow, so
        // speaking can take place.
        ShadowTextToSpeech speech = org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Carol's home screen pulls once and only takes the cursor.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Carol's first home screen stores a broadcast mark; gifts sent after it count as new.
        HallsTestServer.await(() -> Prefs.hasBroadcastMark(app));

        AppCompatActivity screen = host();
        // The rose is not a broadcast gift, the car is; both have to succeed before Carol looks.
        send(screen, alice, bob.id, 0, "1");
        HallsTestServer.await(() -> HallsTestServer.toast(screen).startsWith("赠送成功：玫瑰 ×1"));
        send(screen, alice, bob.id, 1, "2");
        HallsTestServer.await(() -> HallsTestServer.toast(screen).startsWith("赠送成功：跑车 ×2"));
        ChatActivityTest.use(carol);
        Robolectric.buildActivity(MainActivity.class).setup();
        HallsTestServer.await(() -> !speech.getSpokenTextList().isEmpty());
        // A second home screen must not speak the same broadcast again.
        Robolectric.buildActivity(MainActivity.class).setup();
        HallsTestServer.settle();
        // The names' digits are read out as words.
        assertEquals(1, speech.getSpokenTextList().size());
        // The quantity 2 is spoken as 二.
        assertTrue(speech.getSpokenTextList().get(0), speech.getSpokenTextList().get(0).matches("hall\\S+ 送给 hall\\S+ 跑车 ×二"));
    }

    static AppCompatActivity host() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup, so the dialogs built on it use the app
        // theme.
        host.get().setTheme(R.style.AppTheme);
        return host.setup().get();
    }

    /** Opens the gift list for player to, picks the row, types the quantity and sends; returns the row's text. */
    static String send(AppCompatActivity screen, ChatActivityTest.User me, int to, int row, String quantity) throws Exception {
        GiftSuppression.loadGiftable(screen, ApiClient.get().create(com.lanterel.app.api.ApiService.class), me.auth, "chat", to, "对方");
        // The gift list counts as open only when the latest dialog is a showing AlertDialog with a
        // list.
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
                && ShadowDialog.getLatestDialog().isShowing());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String shown = items.getAdapter().getItem(row).toString();
        // Clicking the row opens the quantity dialog, which becomes the latest dialog.
        items.performItemClick(items.getAdapter().getView(row, null, items), row, 0);
        AlertDialog count = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(count.getWindow().getDecorView()).setText(quantity);
        count.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shown;
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree holds
     * none.
     */
    static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
