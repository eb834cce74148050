package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Gifts: pick a shop gift for a chat partner, the quantity is kept within 1..99, and it is sent. */
@RunWith(RobolectricTestRunner.class)
public class GiftSuppressionTest {

    @Test
    public void sendsAShopGiftWithTheQuantityClamped() throws Exception {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme);
        AppCompatActivity screen = host.setup().get();
        HallsTestServer.get();
        ApiService api = ApiClient.get().create(ApiService.class);
        GiftSuppression.loadGiftable(screen, api, "", "chat", 7, "Bob");
        assertTrue(ChatActivityTest.shown(screen, "请先登录"));

        String me = ChatActivityTest.login().auth;
        HallsTestServer.call("POST", "api/gift/giftable", me,
                "{\"catalog\":[{\"gift_id\":3,\"name\":\"玫瑰\",\"currency\":\"gold\",\"price\":10,\"broadcast\":1}]}");
        GiftSuppression.loadGiftable(screen, api, me, "chat", 7, "Bob");
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = list.getListView();
        assertEquals("【礼物】玫瑰（金币10）·全服广播", items.getAdapter().getItem(0).toString());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);

        AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText count = findEdit(quantity.getWindow().getDecorView());
        count.setText("150");
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long before = System.currentTimeMillis();
        HallsTestServer.await(() -> GiftSuppression.lastGiftCooldownUntil > before);
        JsonObject sent = HallsTestServer.call("GET", "api/gift/giftable", me, "").getAsJsonObject("data")
                .getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals(99, sent.get("count").getAsInt());
        assertEquals(3, sent.get("catalog_gift_id").getAsInt());
        assertEquals(7, sent.get("target_ref").getAsInt());
        assertTrue(GiftSuppression.lastGiftCooldownUntil <= System.currentTimeMillis() + 6000L);
    }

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
