package com.lanterel.app;

import android.app.Activity;
import android.content.Intent;

public final class ChatLauncher {

    /** openRoomChat 调用时置为 true */
    public static volatile boolean chatOpened = false;

    /**
     * The flag is set before logging and launching, so it is true even if startActivity throws.
     */
    public static void openRoomChat(Activity from, String channel, String title) {
        chatOpened = true;
        KaixinApplication.logTrace("ROOMCHAT_OPEN " + channel);
        Intent intent = new Intent(from, RoomChatActivity.class);
        intent.putExtra("channel", channel);
        intent.putExtra("title", title);
        from.startActivity(intent);
    }
}
