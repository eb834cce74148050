/*
 * Shows four narration switches, restores each one from Prefs when the page is created, and saves
 * every change back to Prefs with a toast. A row click only flips its switch. The switch's change
 * listener then does the saving, so tapping the row and tapping the switch go through the same
 * handler. Each listener is attached after the restored value is set, so opening the page does not
 * save or toast anything.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 朗读开关设置页。
 *
 * <p>每行整行可点，点击即整体切换行内开关；开关切换后持久化到 Prefs 并弹出提示。
 */

public class NarrateSettingsActivity extends AppCompatActivity {

    /**
     * The four switches are bound in onCreate; the row and change handlers read them and assume
     * onCreate has already run.
     */
    private Switch worldChatSwitch;
    private Switch chatMsgSwitch;
    private Switch chatScopeSwitch;
    private Switch friendOnlineSwitch;

    /**
     * 标题栏返回按钮点击回调，关闭页面。
     * @param v 点击的返回按钮视图
     */
    private void onBackClick(View v) {
        finish();
    }

    /**
     * 世界聊天行点击回调，切换开关状态。
     * @param v 点击的世界聊天行视图
     */
    private void onWorldChatRowClick(View v) {
        // Flipping the switch here fires onWorldChatChanged, which does the saving; this method
        // never writes Prefs itself.
        worldChatSwitch.setChecked(!worldChatSwitch.isChecked());
    }

    /**
     * 世界聊天开关切换回调，持久化设置。
     * @param buttonView 开关视图
     * @param isChecked 是否开启
     */
    private void onWorldChatChanged(CompoundButton buttonView, boolean isChecked) {
        Prefs.setWorldChatReadAloud(this, isChecked);
        if (!isChecked) {
            // Only the world chat switch stops speech that is already playing when it is turned
            // off; the other three handlers just save and toast.
            TtsManager.getInstance(this).stopSpeaking();
        }
        ToastUtil.showToast(this, isChecked ? "已开启世界聊天朗读" : "已关闭世界聊天朗读");
    }

    /**
     * 好友聊天消息行点击回调，切换开关状态。
     * @param v 点击的好友聊天消息行视图
     */
    private void onChatMsgRowClick(View v) {
        chatMsgSwitch.setChecked(!chatMsgSwitch.isChecked());
    }

    /**
     * 好友聊天消息开关切换回调，持久化设置。
     * @param buttonView 开关视图
     * @param isChecked 是否开启
     */
    private void onChatMsgChanged(CompoundButton buttonView, boolean isChecked) {
        Prefs.setChatMsgNarrate(this, isChecked);
        ToastUtil.showToast(this, isChecked ? "已开启好友聊天朗读" : "已关闭好友聊天朗读");
    }

    /**
     * App全局朗读范围行点击回调，切换开关状态。
     * @param v 点击的App全局朗读范围行视图
     */
    private void onChatScopeRowClick(View v) {
        chatScopeSwitch.setChecked(!chatScopeSwitch.isChecked());
    }

    /**
     * App全局朗读范围开关切换回调，持久化设置。
     * @param buttonView 开关视图
     * @param isChecked 是否开启
     */
    private void onChatScopeChanged(CompoundButton buttonView, boolean isChecked) {
        // The scope is stored as an int, 1 for the whole app and 0 for the chat window only;
        // onCreate treats only 1 as on, so any other stored value shows the switch as off.
        Prefs.setChatMsgNarrateScope(this, isChecked ? 1 : 0);
        ToastUtil.showToast(this, isChecked
                ? "已开启App全局朗读：整个App任意界面都朗读聊天消息"
                : "已关闭App全局朗读：仅在聊天窗口内朗读");
    }

    /**
     * 好友上线朗读行点击回调，切换开关状态。
     * @param v 点击的好友上线朗读行视图
     */
    private void onFriendOnlineRowClick(View v) {
        friendOnlineSwitch.setChecked(!friendOnlineSwitch.isChecked());
    }

    /**
     * 好友上线朗读开关切换回调，持久化设置。
     * @param buttonView 开关视图
     * @param isChecked 是否开启
     */
    private void onFriendOnlineChanged(CompoundButton buttonView, boolean isChecked) {
        Prefs.setFriendOnlineNarrate(this, isChecked);
        ToastUtil.showToast(this, isChecked ? "已开启好友上线朗读" : "已关闭好友上线朗读");
    }

    /**
     * 页面创建初始化，绑定各朗读开关，读取并恢复保存的开关状态。
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_narrate_settings);

        worldChatSwitch = findViewById(R.id.switch_world_chat_read_aloud);
        chatMsgSwitch = findViewById(R.id.switch_chat_msg_narrate);
        chatScopeSwitch = findViewById(R.id.switch_chat_msg_narrate_scope);
        friendOnlineSwitch = findViewById(R.id.switch_friend_online_narrate);

        findViewById(R.id.backButton).setOnClickListener(this::onBackClick);

        // 读取 Prefs，将开关状态恢复。
        boolean readAloud = Prefs.getWorldChatReadAloud(this);
        // Restored before the listener below is attached, so this setChecked does not reach
        // onWorldChatChanged and nothing is saved again or toasted on open.
        worldChatSwitch.setChecked(readAloud);

        // 行整体可点
        findViewById(R.id.row_world_chat_read_aloud).setOnClickListener(this::onWorldChatRowClick);

        // 切换时持久化。
        // isChecked 表示切换**之后**的目标状态，无论来自 setChecked 还是用户点击都会触发。
        worldChatSwitch.setOnCheckedChangeListener(this::onWorldChatChanged);

        // 好友聊天消息朗读开关
        chatMsgSwitch.setChecked(Prefs.getChatMsgNarrate(this));
        findViewById(R.id.row_chat_msg_narrate).setOnClickListener(this::onChatMsgRowClick);
        // Same order as above, value first and then listener, so the restored state is not written
        // back or announced.
        chatMsgSwitch.setOnCheckedChangeListener(this::onChatMsgChanged);

        // App全局朗读范围开关
        boolean chatScopeGlobal = Prefs.getChatMsgNarrateScope(this) == 1;
        chatScopeSwitch.setChecked(chatScopeGlobal);
        findViewById(R.id.row_chat_msg_narrate_scope).setOnClickListener(this::onChatScopeRowClick);
        chatScopeSwitch.setOnCheckedChangeListener(this::onChatScopeChanged);

        // 好友上线朗读开关
        friendOnlineSwitch.setChecked(Prefs.getFriendOnlineNarrate(this));
        findViewById(R.id.row_friend_online_narrate).setOnClickListener(this::onFriendOnlineRowClick);
        friendOnlineSwitch.setOnCheckedChangeListener(this::onFriendOnlineChanged);
    }
}
